package com.inet.docx.view.paragraph;

import com.inet.docx.document.elements.style.ShapeBodyProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.AreaObjects;
import com.inet.docx.view.drawing.DrawingFactory;

import java.awt.geom.Rectangle2D;

/**
 * Draws the border around a paragraph or one physical slice of it. Geometry is computed in twips
 * and converted to points only for the final rectangle.
 */
public class ParagraphBorder {

    private double paragraphTopPosition;
    private ShapeBodyProperties shapeContentProperties;
    private ParagraphView paragraphView;
    private final boolean firstSlice;
    private final boolean finalSlice;
    private final boolean joinedWithPrevious;
    private final boolean joinedWithNext;

    /**
     * Create a border for a complete paragraph.
     *
     * @param paragraphView a reference to the paragraph layout element, border has no bounds so bounds of paragraphView
     *                      is only used to determine the size of the border
     * @param yStartPosition a direct define yStartPosition is used to correctly calculate the border position if the elements change their y position
     */
    public ParagraphBorder( ParagraphView paragraphView, double yStartPosition, ShapeBodyProperties shapeProperties ) {
        // A complete paragraph is both its first and its final slice and is joined with no
        // neighbour, so it gets all four edges.
        this( paragraphView, yStartPosition, shapeProperties, true, true, false, false );
    }

    /**
     * Create a border for a physical paragraph slice.
     *
     * @param firstSlice true for the first slice of the paragraph
     * @param finalSlice true for the final slice of the paragraph
     * @param joinedWithPrevious true if this slice belongs to the same border group as the previous paragraph
     * @param joinedWithNext true if this slice belongs to the same border group as the next paragraph
     */
    ParagraphBorder( ParagraphView paragraphView, double yStartPosition, ShapeBodyProperties shapeProperties,
                     boolean firstSlice, boolean finalSlice, boolean joinedWithPrevious, boolean joinedWithNext ) {
        this.paragraphTopPosition = yStartPosition;
        this.paragraphView = paragraphView;
        this.shapeContentProperties = shapeProperties;
        this.firstSlice = firstSlice;
        this.finalSlice = finalSlice;
        this.joinedWithPrevious = joinedWithPrevious;
        this.joinedWithNext = joinedWithNext;
    }

    /**
     * Collect all border elements
     *
     * @param elements the result collection to add the border elements
     */
    public void collectElements( AreaObjects elements ) {
        BorderLines borderLines = paragraphView.getSource().getBorder();
        if( borderLines == null ) {
            return;
        }

        // The slice's own edge set must be chosen before the bounds are measured, because only
        // printable edges of that set enlarge the rectangle below.
        borderLines = getSliceBorders( borderLines );

        // calculate bounds for this physical slice; paragraph groups intentionally omit edges between fragments.
        Rectangle2D contentPosition = paragraphView.getBounds();
        double yPosition = paragraphTopPosition;
        double paragraphX = contentPosition.getX();
        double paragraphWidth = contentPosition.getWidth();
        double paragraphHeight = contentPosition.getHeight();


        // Each printable edge pushes the rectangle outward by its space plus the matching shape
        // margin. Top and left also move the origin; bottom and right only grow the size. For
        // example, y 1000 and height 400 with top space 60 and no shape properties give y 940 and
        // height 460.
        if( DrawingFactory.isPrintable( borderLines.getTopLine() ) ) {
            yPosition -= borderLines.getTopLine().getSpace();
            paragraphHeight += borderLines.getTopLine().getSpace();
            if( shapeContentProperties != null) {
                yPosition -= shapeContentProperties.getTopMargin();
                paragraphHeight += shapeContentProperties.getTopMargin();
            }
        }
        if( DrawingFactory.isPrintable( borderLines.getBottomLine() ) ) {
            paragraphHeight += borderLines.getBottomLine().getSpace();
            if( shapeContentProperties != null) {
                paragraphHeight += shapeContentProperties.getBottomMargin();
            }
        }
        if( DrawingFactory.isPrintable( borderLines.getLeftLine() ) ) {
            paragraphX -= borderLines.getLeftLine().getSpace();
            paragraphWidth += borderLines.getLeftLine().getSpace();
            if( shapeContentProperties != null) {
                paragraphX -= shapeContentProperties.getLeftMargin();
                paragraphWidth += shapeContentProperties.getLeftMargin();
            }
        }
        if( DrawingFactory.isPrintable( borderLines.getRightLine() ) ) {
            paragraphWidth += borderLines.getRightLine().getSpace();
            if( shapeContentProperties != null) {
                paragraphWidth += shapeContentProperties.getRightMargin();
            }
        }

        contentPosition = new Rectangle2D.Double( Util.convertTwipsToPoint( paragraphX ),
                Util.convertTwipsToPoint( yPosition ),
                Util.convertTwipsToPoint( paragraphWidth ),
                Util.convertTwipsToPoint( paragraphHeight ) );
        DrawingFactory.createBorderLines( borderLines, contentPosition, elements );
    }

    /**
     * The top edge appears only on a first slice that starts a group. The bottom edge appears only
     * on a final slice, and it becomes the between line when the group continues, so adjacent
     * grouped paragraphs share one separator. Left and right edges are drawn on every slice.
     */
    private BorderLines getSliceBorders( BorderLines borderLines ) {
        BorderLines sliceBorders = new BorderLines();
        if( firstSlice && !joinedWithPrevious ) {
            sliceBorders.setTopLine( borderLines.getTopLine() );
        }
        sliceBorders.setLeftLine( borderLines.getLeftLine() );
        if( finalSlice ) {
            sliceBorders.setBottomLine( joinedWithNext ? borderLines.getBetweenLine() : borderLines.getBottomLine() );
        }
        sliceBorders.setRightLine( borderLines.getRightLine() );
        return sliceBorders;
    }
}
