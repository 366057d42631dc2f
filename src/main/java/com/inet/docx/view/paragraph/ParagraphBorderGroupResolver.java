/*
 * Marks neighbouring paragraph views that belong to one border group. prepare first clears every
 * paragraph's links, then walks adjacent pairs in list order and links both sides when canConnect
 * agrees. A non-paragraph element between two paragraphs therefore prevents a link. A link needs a
 * final slice followed by a first slice, both source paragraphs declaring the join, and a matching
 * left edge and width.
 */
package com.inet.docx.view.paragraph;

import com.inet.docx.layout.LayoutElement;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Detects paragraph border groups between adjacent paragraph views.
 */
public final class ParagraphBorderGroupResolver {

    /**
     * Allowed difference in x and width; for example, 1440.0 and 1440.005 still count as aligned.
     */
    private static final double GEOMETRY_TOLERANCE = 0.01;

    private ParagraphBorderGroupResolver() {
    }

    public static void prepare( List<? extends LayoutElement> elements ) {
        // Links are cleared first so that links from an earlier call do not remain for pairs that
        // no longer connect.
        for( LayoutElement element : elements ) {
            if( element instanceof ParagraphView paragraph ) {
                paragraph.resetBorderGroupConnections();
            }
        }

        for( int index = 0; index + 1 < elements.size(); index++ ) {
            LayoutElement first = elements.get( index );
            LayoutElement second = elements.get( index + 1 );
            if( first instanceof ParagraphView preceding
                    && second instanceof ParagraphView current
                    && canConnect( preceding, current ) ) {
                preceding.joinBorderGroupWithNext();
                current.joinBorderGroupWithPrevious();
            }
        }
    }

    private static boolean canConnect( ParagraphView preceding, ParagraphView current ) {
        if( !preceding.isFinalSlice() || !current.isFirstSlice() ) {
            return false;
        }
        if( !preceding.getSource().isBorderGroupJoinedWithNext()
                || !current.getSource().isBorderGroupJoinedWithPrevious() ) {
            return false;
        }
        Rectangle2D precedingBounds = preceding.getBounds();
        Rectangle2D currentBounds = current.getBounds();
        return Math.abs( precedingBounds.getX() - currentBounds.getX() ) <= GEOMETRY_TOLERANCE
                && Math.abs( precedingBounds.getWidth() - currentBounds.getWidth() ) <= GEOMETRY_TOLERANCE;
    }
}
