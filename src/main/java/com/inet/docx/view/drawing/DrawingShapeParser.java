/*
 * Converts DrawingML shape properties into SimpleShape view objects. createFromProperties reads
 * the transform, then preset or custom geometry, outline, solid, gradient and picture fill, and
 * fills in one result. createSimpleShape builds on that result: it applies the shape style and
 * object defaults, then turns text body paragraphs into ParagraphData and wraps the shape in a
 * TextBoxShape when at least one paragraph has runs. Custom path points pass through convertPoint
 * and calculatePercentage, which divide each coordinate by the path or extent size. The class
 * keeps no state between calls.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.style.ShapeBodyProperties;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.ObjectSizeAndPosition;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.apache.poi.util.Dimension2DDouble;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTAdjPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTCustomGeometry2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGeomGuide;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStop;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLinearShadeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2DArcTo;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2DCubicBezierTo;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2DList;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2DMoveTo;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetGeometry2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraphProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTileInfoProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.main.impl.CTPath2DCloseImpl;
import org.openxmlformats.schemas.drawingml.x2006.main.impl.CTPath2DLineToImpl;

/**
 * Coordinator for reading OOXML drawing shape data into the view model.
 */
final class DrawingShapeParser {
    /**
     * Only static methods are offered, so the constructor is private and unused.
     */
    private DrawingShapeParser() {
    }

    /**
     * Converts custom- and preset geometries, path commands and fill data from {@link CTShapeProperties}.
     */
    static SimpleShape createFromProperties(CTShapeProperties shapeProperties, DocumentProperties documentProperties) {
        CTTransform2D transform = shapeProperties.getXfrm();
        ObjectSizeAndPosition geometry;
        // Stays empty when neither a preset nor a custom geometry is set.
        String type = "";
        // Collects preset adjustment guides as name to formula and, for straight connectors,
        // line-end entries; it is handed to the result at the very end.
        HashMap<String, String> parameters = new HashMap<>();
        List<Path2D.Double> shapes = new ArrayList<>();
        if (transform != null) {
            geometry = new ObjectSizeAndPosition(transform);
        } else {
            // Without a transform the shape has no extent of its own and lies at the origin.
            geometry = new ObjectSizeAndPosition(new Dimension2DDouble(0, 0), new Point2D.Double());
        }
        if (shapeProperties.isSetPrstGeom()) {
            CTPresetGeometry2D geometryStyle = shapeProperties.getPrstGeom();
            type = geometryStyle.xgetPrst().getStringValue();
            if (geometryStyle.isSetAvLst()) {
                List<CTGeomGuide> guides = geometryStyle.getAvLst().getGdList();
                for (CTGeomGuide guide : guides) {
                    // A repeated guide name overwrites the earlier formula, since the map keeps
                    // one value per key.
                    parameters.put(guide.getName(), guide.getFmla());
                }
            }
        } else if (shapeProperties.isSetCustGeom()) {
            // Every custom geometry becomes a multiline shape, with one Path2D per path element.
            type = SimpleShape.ShapeType.multiline.name();
            CTCustomGeometry2D customGeometry = shapeProperties.getCustGeom();
            CTPath2DList pathLists = customGeometry.getPathLst();
            for (CTPath2D path : pathLists.getPathList()) {
                // Path coordinates are divided by the path's own w/h, falling back to the shape
                // extent from xfrm. Every point therefore lands in a 0..1 frame. Without either,
                // the points stay as written.
                long x = path.isSetW() ? path.getW() : transform != null ? transform.getExt().getCx() : 1;
                long y = path.isSetH() ? path.getH() : transform != null ? transform.getExt().getCy() : 1;
                Path2D.Double shape = new Path2D.Double();
                XmlCursor cursor = path.newCursor();
                // Selecting all children walks the path commands in document order, which matters
                // because lineTo, curveTo and arcTo all continue from the current point left by
                // the previous command.
                cursor.selectPath("./*");
                while (cursor.toNextSelection()) {
                    XmlObject object = cursor.getObject();
                    if (object instanceof CTPath2DMoveTo moveTo) {
                        // Example: with a path w of 21600, a moveTo x of 10800 becomes 0.5.
                        Point2D movePoint = convertPoint(moveTo.getPt(), x, y);
                        shape.moveTo(movePoint.getX(), movePoint.getY());
                    } else if (object instanceof CTPath2DCubicBezierTo cubicBezier) {
                        List<CTAdjPoint2D> pointList = cubicBezier.getPtList();
                        // A cubic Bezier needs exactly two control points and an end point; any
                        // other count is logged and skipped, and the path goes on from the old
                        // current point.
                        if (pointList.size() == 3) {
                            Point2D[] points = new Point2D[3];
                            for (int i = 0; i < points.length; i++) {
                                points[i] = convertPoint(pointList.get(i), x, y);
                            }
                            shape.curveTo(points[0].getX(), points[0].getY(), points[1].getX(), points[1].getY(), points[2].getX(), points[2].getY());
                        } else {
                            Util.LOGGER.error("To few or much points for a CubicCurve2D. It was " + pointList.size() + " points available");
                        }
                    } else if (object instanceof CTPath2DCloseImpl) {
                        shape.closePath();
                    } else if (object instanceof CTPath2DLineToImpl lineTo) {
                        Point2D point = convertPoint(lineTo.getPt(), x, y);
                        shape.lineTo(point.getX(), point.getY());
                    } else if (object instanceof CTPath2DArcTo arcTo) {
                        // Example: swAng 5400000 gives -90, a clockwise sweep of 90 degrees in
                        // Java terms, and stAng 0 gives a start of 360, the same direction as 0.
                        float openingAngle = -((Number) arcTo.getSwAng()).floatValue() / 60000f; // OOXML angles are in 60000ths of a degree
                        float startAngle = 360f - ((Number) arcTo.getStAng()).floatValue() / 60000f; // OOXML angles run clockwise, Java's counterclockwise
                        // wR and hR are radii, so they are doubled for the ellipse bounds and
                        // divided by the same divisors as the points; wR 10800 with x 21600 gives
                        // a width of 1.0.
                        double rectangleWidth = ((Number) arcTo.getWR()).doubleValue() * 2 / x;
                        double rectangleHeight = ((Number) arcTo.getHR()).doubleValue() * 2 / y;
                        // connect=true joins the arc to the current point instead of starting a
                        // new subpath.
                        // The ellipse is placed so that its start angle lies on the current point.
                        Point2D current = shape.getCurrentPoint();
                        double startRadians = Math.toRadians(startAngle);
                        // Works back from the current point to the ellipse's top-left corner.
                        // Example: start 360, current (1, 0.5), width and height 1 give arcX 1 -
                        // 0.5 - 0.5 = 0 and arcY 0.5 - 0.5 + 0 = 0, so the arc starts at (1, 0.5).
                        double arcX = current.getX() - rectangleWidth / 2 - rectangleWidth / 2 * Math.cos(startRadians);
                        double arcY = current.getY() - rectangleHeight / 2 + rectangleHeight / 2 * Math.sin(startRadians);
                        // Closure type 0 is Arc2D.OPEN, so no chord or pie lines are added.
                        shape.append(new Arc2D.Double(arcX, arcY, rectangleWidth, rectangleHeight, startAngle, openingAngle, 0), true);
                    } else {
                        Util.LOGGER.error("Unknown path object: " + object.getClass().getName());
                    }
                }
                // The cursor is released after each path; the path is added even when none of its
                // commands produced a segment.
                cursor.dispose();
                shapes.add(shape);
            }
        }
        // Bounds, rotation, scaling and reflection all come from the transform, or from the
        // zero-size origin geometry when there is none.
        SimpleShape result = new SimpleShape(type, geometry.getBounds(), geometry.getRotation(), geometry.getScalingX(), geometry.getScalingY(), geometry.getReflection());
        for (Path2D.Double shape : shapes) {
            result.addMultiLine(shape);
        }
        // The no-fill flag is recorded before needsBackground is asked, and the solid fill colour
        // is read only when that check is true.
        result.setNoFill(shapeProperties.isSetNoFill());
        if (result.needsBackground()) {
            result.setBgColor(Util.getColorFromSolidFill(shapeProperties.getSolidFill(), documentProperties, null));
        }
        if (shapeProperties.isSetLn()) {
            CTLineProperties lineProperties = shapeProperties.getLn();
            DrawingStyleResolver.applyLineProperties(result.getBasicStrokeData(), lineProperties, documentProperties);
            // Arrowhead data is gathered only for the straightConnector1 preset; head and tail
            // entries go into the same map as the guides, kept apart by their prefixes.
            if ("straightConnector1".equals(type)) {
                DrawingStyleResolver.collectLineEnd(lineProperties.getHeadEnd(), parameters, "head_");
                DrawingStyleResolver.collectLineEnd(lineProperties.getTailEnd(), parameters, "tail_");
            }
        }
        if (shapeProperties.isSetGradFill()) {
            CTGradientFillProperties gradientFill = shapeProperties.getGradFill();
            CTLinearShadeProperties linear = gradientFill.getLin();
            if (linear != null) {
                // Only linear gradients are built; without a lin element no gradient is set.
                // Example: ang 5400000 gives 90 degrees, and a stop pos of 50000 gives 0.5.
                GradientData gradient = new GradientData(linear.getAng()/60000f, linear.getScaled());
                for (CTGradientStop stop : gradientFill.getGsLst().getGsList()) {
                    gradient.addGradientStop(Util.getColorFrom(stop.getSchemeClr(), stop.getSrgbClr(), stop.getPrstClr(), documentProperties, null), Util.getFloat(stop.getPos())/100000f);
                }
                result.setGradient(gradient);
            }
        }
        if (shapeProperties.isSetBlipFill()) {
            CTBlipFillProperties blipFill = shapeProperties.getBlipFill();
            // The key joins the embedded relationship id with the current part name, so the same
            // id used in different parts maps to different images.
            String referenceId = DocumentProperties.imageReferenceKey(blipFill.getBlip().getEmbed(), documentProperties.getCurrentPartName());
            PictureFillData.TileData tileData = null;
            if (blipFill.isSetTile()) {
                CTTileInfoProperties tile = blipFill.getTile();
                // Percent strings are scaled by 1000, so "50%" becomes 50000, while plain numbers
                // are returned unchanged.
                Function<Object, Double> parseValue = value -> {
                    String stringValue = String.valueOf(value);
                    if (stringValue.endsWith("%")) {
                        return Double.valueOf(stringValue.substring(0, stringValue.length() - 1)) * 1000;
                    }
                    return Double.valueOf(stringValue);
                };
                // A value that fails to parse is logged and leaves tileData null, so the picture
                // fill is still set, without tile data.
                try {
                    // Example: a tx of 6350 becomes 10, and an sx of "50%" becomes 50000 / 1000 =
                    // 50.
                    double tx = parseValue.apply(tile.getTx()) / 635;
                    double ty = parseValue.apply(tile.getTy()) / 635;
                    double sx = parseValue.apply(tile.getSx()) / 1000;
                    double sy = parseValue.apply(tile.getSy()) / 1000;
                    tileData = new PictureFillData.TileData(tx, ty, sx, sy);
                } catch (Exception ex) {
                    Util.LOGGER.error(ex);
                }
            }
            result.setPictureFillData(new PictureFillData(referenceId, tileData));
        }
        // Set last, so that the connector line-end entries added above are included.
        result.setGeometricParameters(parameters);
        return result;
    }

    /**
     * Creates a simple shape including optional text content and style defaults.
     */
    static SimpleShape createSimpleShape(CTShapeProperties shapeProperties, CTShapeStyle style, CTTextBody textBody, DocumentProperties documentProperties) {
        // The shape style is applied after the geometry and fills, and before the object defaults.
        // It returns the colour used for runs that carry none of their own.
        SimpleShape result = createFromProperties(shapeProperties, documentProperties);
        Color defaultFontColor = DrawingStyleResolver.applyShapeStyle(result, style, documentProperties);
        DrawingStyleResolver.applyObjectDefaults(result, documentProperties);
        if (textBody != null) {
            List<DocumentElement> textContent = new ArrayList<>();
            for (CTTextParagraph paragraph : textBody.getPList()) {
                // Paragraphs without any run are skipped entirely and add no element.
                if (!paragraph.getRList().isEmpty()) {
                    ParagraphData paragraphData = new ParagraphData();
                    XmlCursor cursor = paragraph.newCursor();
                    cursor.selectPath("./*");
                    CTTextParagraphProperties paragraphProperties = null;
                    double maxHeight = 0;
                    // Paragraph properties are remembered and regular runs are appended in order;
                    // any other child kind is ignored.
                    while (cursor.toNextSelection()) {
                        XmlObject object = cursor.getObject();
                        if (object instanceof CTTextParagraphProperties) {
                            paragraphProperties = (CTTextParagraphProperties) object;
                        } else if (object instanceof CTRegularTextRun textRun) {
                            // Run properties are resolved against the standard style font's render
                            // information as the base.
                            RunRenderInformations renderInformation = RunRenderInformations.getRenderInformations(textRun.getRPr(), null, documentProperties, documentProperties.getStandardStyleFont().getTextRenderInformations());
                            Color fontColor = renderInformation.getFontColor() != null ? renderInformation.getFontColor() : defaultFontColor;
                            RenderFont renderFont = renderInformation.createFont(documentProperties);
                            paragraphData.addElement(new TextRowElement(textRun.getT(), renderFont, fontColor, renderInformation.getFontBackgroundColor()));
                            // Tracks the tallest row height among the paragraph's runs for the
                            // spacing below.
                            maxHeight = Math.max(maxHeight, documentProperties.getLayouter(renderFont).getFontDimensions().getRowHeight());
                        }
                    }
                    cursor.dispose();
                    // Spacing is derived from the paragraph properties only when they exist and
                    // some run gave a positive height; otherwise the document default is used.
                    Spacing spacing = (paragraphProperties != null && maxHeight > 0) ? new Spacing(paragraphProperties, maxHeight) : documentProperties.getDefaultSpacing();
                    paragraphData.setSpacing(spacing);
                    // Alignment falls back to center both when there are no paragraph properties
                    // and when they carry no algn value; otherwise the value's string form is
                    // used.
                    Object alignment = (paragraphProperties != null) ? paragraphProperties.getAlgn() : "center";
                    paragraphData.setHorizontalAlign(alignment != null ? alignment.toString() : "center");
                    textContent.add(paragraphData);
                }
            }
            if (!textContent.isEmpty()) {
                // The styled shape is wrapped only when at least one paragraph had runs, and the
                // body properties are then taken from bodyPr.
                result = new TextBoxShape(result, textContent);
                result.setContentProperties(new ShapeBodyProperties(textBody.getBodyPr()));
            }
        }
        return result;
    }

    /**
     * Divides x by the width and y by the height, giving coordinates in the 0..1 frame when those
     * are the path or extent sizes.
     */
    private static Point2D convertPoint(CTAdjPoint2D point, long width, long height) {
        return new Point2D.Double(calculatePercentage(point.getX(), width), calculatePercentage(point.getY(), height));
    }

    private static float calculatePercentage(Object value, float base) {
        // A coordinate that is not a Number becomes 0, so a non-numeric value places the point on
        // that axis at 0. Example: 5000 over a base of 10000 gives 0.5.
        float calculated = value instanceof Number number ? number.longValue() : 0;
        return calculated/base;
    }
}
