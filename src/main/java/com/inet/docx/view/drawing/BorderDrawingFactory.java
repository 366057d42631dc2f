package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.drawing.SimpleLine;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.AreaObjects;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates small drawings for borders.
 */
final class BorderDrawingFactory {

    private BorderDrawingFactory() {
        // util
    }

    /**
     * Creates lines around the bounds and adds them to the elements.
     */
    static void createBorderLines(BorderLines borders, Rectangle2D bounds, AreaObjects elements) {
        // The drawing is null when none of the four sides is printable.
        elements.addDrawing(createBorderLinesDrawing(borders, bounds));
    }

    /**
     * Creates a Drawing with simple lines for the borders.
     *
     * @param borders The borders to create.
     * @param bounds The bounds around which the borders are drawn.
     * @return Drawing containing shapes for the borders
     */
    static Drawing createBorderLinesDrawing(BorderLines borders, Rectangle2D bounds) {
        Point2D topLeft = new Point2D.Double(bounds.getX(), bounds.getY());
        Point2D topRight = new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY());
        Point2D bottomLeft = new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight());
        Point2D bottomRight =
            new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight());
        ArrayList<SimpleLine> lines = new ArrayList<SimpleLine>();
        // Adjacent sides share the same corner point objects, so the four lines meet exactly at
        // the corners.
        lines.add(new SimpleLine(borders.getTopLine(), topLeft, topRight));
        lines.add(new SimpleLine(borders.getBottomLine(), bottomLeft, bottomRight));
        lines.add(new SimpleLine(borders.getLeftLine(), topLeft, bottomLeft));
        lines.add(new SimpleLine(borders.getRightLine(), topRight, bottomRight));
        return createLines(lines);
    }

    /**
     * Create drawing out of a list of SimpleLine elements. Lines that cannot be printed are removed. This method
     * converts the coordinates of the lines from points to twips and creates a Drawing element with a ShapeGroup
     * inside.
     *
     * @param lines list of special simple line elements
     * @return new Drawing element, or null if no printable line remains
     */
    static Drawing createLines(ArrayList<SimpleLine> lines) {
        // remove lines that cannot be printed
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (!DrawingStyleResolver.isPrintable(lines.get(i).getLineProperty())) {
                lines.remove(i);
            }
        }
        if (lines.isEmpty()) {
            return null;
        }

        // These bounds are in points and only set the drawing size, e.g. a span from x=10 to x=110
        // gives 100 pt, which is 2000 twips.
        double minX = Double.MAX_VALUE;
        double maxX = 0;
        double minY = Double.MAX_VALUE;
        double maxY = 0;
        for (SimpleLine line : lines) {
            minX = Math.min(minX, line.getStartPoint().getX());
            maxX = Math.max(maxX, line.getStartPoint().getX());
            minY = Math.min(minY, line.getStartPoint().getY());
            maxY = Math.max(maxY, line.getStartPoint().getY());
            minX = Math.min(minX, line.getEndPoint().getX());
            maxX = Math.max(maxX, line.getEndPoint().getX());
            minY = Math.min(minY, line.getEndPoint().getY());
            maxY = Math.max(maxY, line.getEndPoint().getY());
        }

        Drawing drawing = new Drawing(Util.convertPointToTwips(Math.abs(minX - maxX)), Util
            .convertPointToTwips(Math.abs(minY - maxY)));
        List<DrawingElement> elements = new ArrayList<DrawingElement>();
        for (SimpleLine line : lines) {
            // line coordinates are in points, the shapes need twips
            Point2D start =
                new Point2D.Double(Util.convertPointToTwips(line.getStartPoint().getX()), Util
                    .convertPointToTwips(line.getStartPoint().getY()));
            Point2D end =
                new Point2D.Double(Util.convertPointToTwips(line.getEndPoint().getX()), Util
                    .convertPointToTwips(line.getEndPoint().getY()));
            elements.add(createLine(line.getLineProperty(), start, end));
        }
        // The group bounds are the union of the shapes' own twip bounds, not the min/max values
        // computed above.
        drawing.setContent(new ShapeGroup(calculateBounds(elements), elements));
        // The page position is 0 because the shapes carry their own absolute coordinates.
        drawing.setPageX(0);
        drawing.setPageY(0);
        return drawing;
    }

    /**
     * Calculates the union of the bounds of the elements.
     *
     * @param elements elements to compute the bounds for
     * @return bounds of the elements
     */
    static Rectangle2D calculateBounds(List<DrawingElement> elements) {
        // Returns null for an empty list; createLines never passes one because it returns early.
        Rectangle2D union = null;
        for (DrawingElement element : elements) {
            Rectangle2D bounds = new Rectangle2D.Double(element.getPosition().getX(), element.getPosition().getY(),
                element.getWidth(), element.getHeight());
            union = union == null ? bounds : union.createUnion(bounds);
        }
        return union;
    }

    /**
     * Creates a SimpleShape from LineProperties.
     *
     * @param lineProperties The style of the line.
     * @return The new line.
     */
    static SimpleShape createLine(LineProperties lineProperties, Point2D start, Point2D end) {
        return new SimpleShape(lineProperties, start, end);
    }

    /**
     * Create a small drawing that draws a rectangle.
     *
     * @param bounds the bounds of the rect
     * @param fillColor optional fill color
     * @return small drawing with a rectangle
     */
    static Drawing createRectangle(Rectangle2D bounds, Color fillColor) {
        // The bounds are used as given, with no unit conversion.
        Drawing drawing = new Drawing(bounds.getWidth(), bounds.getHeight());
        drawing.setContent(new SimpleShape(bounds, fillColor));
        drawing.setPageX(0);
        drawing.setPageY(0);
        return drawing;
    }
}
