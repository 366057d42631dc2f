/*
 * Builds the rows of a ParagraphView as positioned elements arrive. add puts an element into the
 * current row and tracks its flow height and top. insertLineBreak closes the row and opens the
 * next one below it. doFinalPositioning closes the last row, or returns its start when it does not
 * fit. Rows without in-flow content fall back to the larger of the default line height and the
 * bottom of their anchored drawings. The Iterator methods walk the source paragraph's elements
 * with their own index and do not touch the rows.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.ParagraphView;

import java.util.Iterator;

/**
 * Mutable placement state shared by the line loop and the layout finalizer.
 */
final class ParagraphLayoutState implements Iterator<ParagraphElement>
{

    final double xStart;

    final double yStart;

    final double maxWidth;

    final double maxHeight;

    /**
     * Distance from yStart to the top of the next row.
     */
    private double yOffset;

    /**
     * Top of the current row: the largest line top among its in-flow elements, never above where
     * the row opened.
     */
    private double rowFlowTop;

    private ParagraphRow row;

    private int elementIndex;

    private final ParagraphView parent;

    private final double fallbackLineHeight;

    /**
     * Bottom of the lowest anchored drawing in the row, measured from yStart. It is used only when
     * the row has no in-flow content.
     */
    private double anchorOnlyFlowHeight;

    private boolean hasInFlowContent;

    ParagraphLayoutState( ParagraphView parent, LayoutArea layoutArea, ParagraphPageBreakPosition startPageBreakPosition,
                          double fallbackLineHeight )
    {
        this.parent = parent;
        this.fallbackLineHeight = fallbackLineHeight;
        xStart = layoutArea.getX();
        maxWidth = layoutArea.getWidth();
        yStart = layoutArea.getY();
        maxHeight = layoutArea.getHeight();

        ParagraphPageBreakPosition startPosition = startPageBreakPosition;
        if( startPosition == null )
        {
            startPosition = new ParagraphPageBreakPosition( 0, 0 );
        }

        row = new ParagraphRow( parent, startPosition );
        row.setPageX( xStart );
        row.setPageY( yStart );
        rowFlowTop = yStart;
    }

    /**
     * Accepts the line currently being filled and prepares the next one.
     */
    ParagraphPageBreakPosition insertLineBreak( ParagraphPageBreakPosition pPageBreakPosition )
    {
        applyEmptyFlowHeight();
        double lineTop = positionCurrentRow();
        // The next row starts below this row's height plus its bottom spacing. For example, a row
        // top of 100 with yStart 100, height 14 and spacing 6 gives a yOffset of 20, so the next
        // row starts at 120.
        yOffset =
            lineTop - yStart + row.getHeight() + row.getSpacingBottom();

        parent.addRow( row );
        row = new ParagraphRow( parent, pPageBreakPosition );
        row.setPageX( xStart );
        row.setPageY( yStart + yOffset );
        rowFlowTop = yStart + yOffset;
        hasInFlowContent = false;
        anchorOnlyFlowHeight = 0;
        return pPageBreakPosition;
    }

    /**
     * Accepts the final line if it fits; otherwise continues from its start on the next page.
     */
    ParagraphPageBreakPosition doFinalPositioning( boolean fistAreaOnPage )
    {
        applyEmptyFlowHeight();
        double lineTop = positionCurrentRow();
        // Bottom spacing is not counted for the last row. For example, with a maxHeight of 200, a
        // yOffset of 210 returns the row's start, unless this is the page's first area, where the
        // row is kept anyway.
        yOffset = lineTop - yStart + row.getHeight();

        if( ( yOffset > maxHeight ) && !fistAreaOnPage )
        {
            // the last row does not fit, so continue with it on the next page
            return row.getStartBreak();
        }
        parent.addRow( row );
        row = null;
        return null;
    }

    private double positionCurrentRow()
    {
        row.setPageY( rowFlowTop );
        return rowFlowTop;
    }

    private void applyEmptyFlowHeight()
    {
        if( !hasInFlowContent )
        {
            // For example, a fallback height of 14 and an anchor bottom of 70 give a row flow
            // height of 70.
            row.setFlowHeight( Math.max( fallbackLineHeight, anchorOnlyFlowHeight ) );
        }
    }

    /**
     * Adds a positioned element and updates the current line's content.
     *
     * @param element element that has been layed out
     *
     * @return always null, the layout continues with the next element.
     */
    ParagraphPageBreakPosition add( PositionedParagraphElement element )
    {
        Positionable pos = element.getElement();
        if( pos == null )
        {
            return null;
        }

        boolean anchoredObject = pos instanceof Drawing && ( (Drawing)pos ).isAnchored();
        if( anchoredObject )
        {
            // Anchored drawings only raise anchorOnlyFlowHeight. For example, a line top of 130
            // with yStart 100 and height 40 gives 70. Non-finite values are ignored.
            double elementY = element.getLineTop();
            double elementHeight = element.getLineHeight();
            if( Double.isFinite( elementY ) && Double.isFinite( elementHeight ) )
            {
                anchorOnlyFlowHeight = Math.max( anchorOnlyFlowHeight, elementY - yStart + elementHeight );
            }
        }
        else
        {
            hasInFlowContent = true;
            double elementHeight = element.getLineHeight();
            if( Double.isFinite( elementHeight ) )
            {
                // Each in-flow element overwrites the row's flow height, so the last finite line
                // height wins.
                row.setFlowHeight( elementHeight );
            }
            double elementY = element.getLineTop();
            if( Double.isFinite( elementY ) )
            {
                rowFlowTop = Math.max( rowFlowTop, elementY );
            }
            else
            {
                // Elements without a finite line top fall back to their own page y.
                rowFlowTop = Math.max( rowFlowTop, pos.getPageY() );
            }
        }
        row.addElement( pos );
        return null;
    }

    @Override
    public boolean hasNext()
    {
        // Independent of the rows: it counts through the source paragraph's elements once.
        return elementIndex < parent.getSource().getElementCount();
    }

    @Override
    public ParagraphElement next()
    {
        return parent.getSource().getElement( elementIndex++ );
    }
}
