/*
 * Lays out one paragraph, or a continuation slice of it, into a layout area. It narrows the area
 * by the paragraph's indents and builds a ParagraphView. It has ParagraphFragmentFactory cut the
 * text into fragments, and ParagraphLineLayoutEngine turns those into positioned elements. The
 * elements are fed one by one into a ParagraphLayoutState, which builds the rows. The loop stops
 * at the first element that leaves a continuation position, and that position becomes the
 * outcome's break position. Otherwise the state's final positioning decides whether the last row
 * still fits. Anchored drawings are registered with the AnchorManager, and an overflowing
 * paragraph-anchored drawing can turn the whole pass into a retry.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.TabStop;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;
import com.inet.docx.view.paragraph.ParagraphView;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Coordinates paragraph-level pagination and drawing flow around the line layout engine.
 */
final class ParagraphLayoutOrchestrator {

    /**
     * The layoutArea is modified in place by the indent steps, so the caller sees the narrowed
     * rectangle afterwards. The order matters: the start indent is applied before the end indent,
     * and the negative-width repair comes only after both.
     */
    ParagraphLayoutOutcome layout( ParagraphData paragraphData, ParagraphPageBreakPosition startPageBreakPosition,
                                   ParagraphPageBreakPosition endPageBreak, LayoutArea layoutArea, RenderContext context,
                                   AnchorManager activeAnchor, TabStop tabStop )
    {
        boolean rtl = paragraphData.isBidirectional();
        Indent indent = DocumentGridLayout.resolveIndent( paragraphData, context );
        // In right-to-left paragraphs a line starts at the right edge, so the right indent becomes
        // the start indent and the left indent becomes the end indent.
        int lineStartIndent = rtl ? indent.getRight() : indent.getLeft();
        int lineEndIndent = rtl ? indent.getLeft() : indent.getRight();

        // take indent into account
        if( lineStartIndent != 0 || ( !rtl && indent.getHanging() != 0 ) )
        {
            if( rtl && !paragraphData.hasNumbering() )
            {
                // For right-to-left paragraphs without numbering, only the width shrinks, by the
                // start indent minus the hanging indent, and x stays put. For example, a right
                // indent of 720 and a hanging indent of 360 take 360 off the width.
                double rightShift = lineStartIndent - indent.getHanging();
                layoutArea.setRect( layoutArea.getX(), layoutArea.getY(), layoutArea.getWidth() - rightShift,
                    layoutArea.getHeight() );
            }
            else
            {
                // Left-to-right text moves x by the left indent minus the hanging indent and
                // shrinks the width by the same amount. For example, left 720 and hanging 360 give
                // x + 360 and width - 360. For right-to-left text with numbering, the hanging
                // indent is ignored and the full start indent is used.
                double leftShift = lineStartIndent - indent.getHanging();
                if( rtl )
                {
                    leftShift = lineStartIndent;
                }
                layoutArea.setRect( layoutArea.getX() + leftShift, layoutArea.getY(), layoutArea.getWidth() - leftShift,
                    layoutArea.getHeight() );
            }
        }
        if( lineEndIndent != 0 )
        {
            // The end indent always shrinks the width. Only in right-to-left text, where the end
            // indent is the left indent, does x also move right by it.
            double l = rtl ? lineEndIndent : 0;
            layoutArea.setRect( layoutArea.getX() + l, layoutArea.getY(), layoutArea.getWidth() - lineEndIndent,
                layoutArea.getHeight() );
        }
        if( layoutArea.getWidth() < 0 )
        {
            // Indents wider than the area leave a negative width, so the rectangle is mirrored
            // around its x. For example, x=100 and width=-40 become x=60 and width=40.
            layoutArea.setRect( layoutArea.getX() + layoutArea.getWidth(), layoutArea.getY(), layoutArea.getWidth() * -1,
                layoutArea.getHeight() );
        }
        // calculate the position of the text

        ParagraphView view = new ParagraphView( paragraphData, layoutArea.x, layoutArea.y, layoutArea.getWidth() );

        view.setTabOrigin( tabStop.getStartPosition() );

        // A paragraph that must start on a new page requests an immediate page break unless it is
        // already the first content or is being continued.
        if( paragraphData.isStartOnNewPage() && startPageBreakPosition == null && !paragraphData.isFirstContent()
            && context.getContextType().canBreakPage() && !context.isRelayout() )
        {
            // The view covers the paragraph start but not its end. The break position (0,0) with
            // type page tells the caller to lay out the whole paragraph again on the next page.
            view.setSliceBoundaries( true, false );
            return new ParagraphLayoutOutcome( view, new ParagraphPageBreakPosition( 0, 0 ), Break.BreakType.page, false );
        }

        // This height is the minimum row height that ParagraphLayoutState gives to rows holding
        // only anchored drawings or nothing at all.
        double defaultLineHeight = DocumentGridLayout.resolveLineHeight(
            paragraphData.getMarkerRenderFont().getRenderDimensions().getRowHeight(), paragraphData.getSpacing(),
            paragraphData, context.getPageLayout() );
        ParagraphLayoutState layoutState =
            new ParagraphLayoutState( view, layoutArea, startPageBreakPosition, defaultLineHeight );
        // position all fragments to their line

        Rectangle2D.Double textArea = new Rectangle2D.Double( layoutState.xStart, layoutState.yStart, layoutState.maxWidth,
            layoutState.maxHeight );
        ParagraphFragmentFactory fragmentFactory = new ParagraphFragmentFactory();
        // Fragments are limited to the slice between startPageBreakPosition and endPageBreak, so a
        // continued paragraph resumes mid-text.
        ParagraphFlow flow = fragmentFactory.createElements( paragraphData, context, textArea.getWidth() );
        List<FragmentInformation> fi =
            fragmentFactory.createFragments( flow, context.getDocumentProperties(), startPageBreakPosition, endPageBreak,
                paragraphData.getSpacing(), paragraphData, context.getPageLayout() );
        // The first-line offset is relative to the hanging position. For example, a first-line
        // value of 0 with a hanging indent of 360 gives -360.
        int indentYpos = indent.getFirtsLine() - indent.getHanging();
        boolean isFirstLineOfCpParagraph = flow.isFirstLine( startPageBreakPosition );
        // Fitting the text to the cell width changes the fragments before line layout, so it must
        // run before ParagraphLineLayoutEngine.layout.
        if( context.isCellFitTextEnabled() )
        {
            fragmentFactory.fitCellTextToWidth( fi, textArea.getX(), textArea.getWidth(), tabStop, indentYpos,
                isFirstLineOfCpParagraph );
        }
        ParagraphLineLayoutContext lineLayoutContext =
            new ParagraphLineLayoutContext( context, textArea, activeAnchor, tabStop, indentYpos, isFirstLineOfCpParagraph,
                paragraphData );
        List<PositionedParagraphElement> itemList =
            ParagraphLineLayoutEngine.layout( fi, lineLayoutContext );

        // A retry drops every anchored drawing of this attempt from the AnchorManager. It returns
        // the start position it began from, or (0,0), with no break type, so the same content is
        // placed again elsewhere.
        if( handleOverflowingParagraphAnchor( itemList, layoutArea, context ) )
        {
            removeAttemptedAnchors( itemList, activeAnchor );
            ParagraphPageBreakPosition retry =
                startPageBreakPosition == null ? new ParagraphPageBreakPosition( 0, 0 ) : startPageBreakPosition;
            view.setSliceBoundaries( isParagraphStart( startPageBreakPosition ), false );
            return new ParagraphLayoutOutcome( view, retry, null, false );
        }

        // create ParagraphView with all the rows and word as filled in.
        ParagraphPageBreakPosition pPageBreakPosition = null;
        Break.BreakType breakType = null;
        boolean relayout = false;
        for( PositionedParagraphElement pTi2 : itemList )
        {
            switch( pTi2.getType() )
            {
                case OTHER:
                {
                    // Anchored drawings join the AnchorManager and the row without ending the
                    // loop. In fact ParagraphLayoutState.add always returns null, so only the
                    // break cases below can stop the loop.
                    if( pTi2.getParent().isAnchored() )
                    {
                        activeAnchor.addAnchoredElement( (Drawing)pTi2.getParent() );
                        layoutState.add( pTi2 );
                        break;
                    }
                    pPageBreakPosition = layoutState.add( pTi2 );
                    break;
                }
                case SOFTBREAK:
                {
                    // A soft break stops the loop only when content remains before endPageBreak.
                    // If the flow is already complete there, the position is cleared and layout
                    // goes on.
                    pPageBreakPosition = continuationOf( pTi2 );
                    if( flow.isComplete( pPageBreakPosition, endPageBreak ) )
                    {
                        pPageBreakPosition = null;
                    }
                    break;
                }
                case TEXT:
                {
                    pPageBreakPosition = layoutState.add( pTi2 );
                    break;
                }
                case RELAYOUT:
                {
                    relayout = true;
                    break;
                }
                case HARDCOLUMNBREAK:
                {
                    ParagraphPageBreakPosition breakPosition = continuationOf( pTi2 );
                    pPageBreakPosition = flow.isComplete( breakPosition, endPageBreak ) ? null : breakPosition;
                    // The break marker itself is added to the row only in debug mode. The
                    // breakType is still recorded even when the position is cleared because the
                    // flow is complete.
                    if( Util.isDebugMode )
                    {
                        layoutState.add( pTi2 );
                    }
                    breakType = Break.BreakType.column;
                    break;
                }
                case HARDPAGEBREAK:
                {
                    ParagraphPageBreakPosition breakPosition = continuationOf( pTi2 );
                    pPageBreakPosition = flow.isComplete( breakPosition, endPageBreak ) ? null : breakPosition;
                    if( Util.isDebugMode )
                    {
                        layoutState.add( pTi2 );
                    }
                    breakType = Break.BreakType.page;
                    break;
                }
                case LINEBREAK:
                {
                    // A line break closes the current row and opens a new one that starts at the
                    // marker's continuation position.
                    layoutState.insertLineBreak( continuationOf( pTi2 ) );
                    break;
                }
                default:
                {
                    // Unknown element types skip the stop check below.
                    continue;
                }
            }
            // The first non-null position wins, and any elements after it are left for the next
            // slice.
            if( pPageBreakPosition != null )
            {
                break;
            }
        }
        if( pPageBreakPosition == null )
        {
            // Without an explicit break, the last row is closed here. This may still return that
            // row's start when it overflows the area.
            pPageBreakPosition = layoutState.doFinalPositioning( layoutArea.isFistAreaOnPage() );
        }
        else
        {
            // The row filled so far is kept in the view. The fresh row that is opened at the break
            // position is never added.
            layoutState.insertLineBreak( pPageBreakPosition );
        }
        // The end boundary is set only when nothing remains and no end limit was given. For
        // example, a slice with endPageBreak set never claims to be the paragraph end.
        view.setSliceBoundaries( isParagraphStart( startPageBreakPosition ), pPageBreakPosition == null && endPageBreak == null );
        return new ParagraphLayoutOutcome( view, pPageBreakPosition, breakType, relayout );
    }

    /**
     * Returns true only in a page-breaking context. It also needs a non-shape drawing, anchored
     * vertically to the paragraph, whose bounds end below the area, with legacy compatibility off
     * and the area not the first on its page. Overflowing wordprocessing shapes that wrap text,
     * and drawings in legacy mode, are shifted up instead and never cause a retry.
     */
    private boolean handleOverflowingParagraphAnchor( List<PositionedParagraphElement> positions, LayoutArea layoutArea,
                                                      RenderContext context )
    {
        if( !context.getContextType().canBreakPage() )
        {
            return false;
        }

        boolean legacyPositioning = usesLegacyAnchorCompatibility( context );
        for( PositionedParagraphElement pTi : positions )
        {
            ParagraphElement parent = pTi.getParent();
            if( !( parent instanceof Drawing ) )
            {
                continue;
            }

            Drawing drawing = (Drawing)parent;
            if( !drawing.isAnchored() || drawing.getAnchorVertical() == null
                || drawing.getAnchorVertical().getReferencePosition() != Anchor.Reference.paragraph )
            {
                continue;
            }

            Rectangle2D bounds = drawing.getCalcContentBoundsShape( context ).getBounds2D();
            if( bounds.getMaxY() <= layoutArea.getMaxY() )
            {
                continue;
            }

            if( drawing.isWordprocessingShape() )
            {
                TextWrapping wrapping = drawing.getTextWrapping();
                // Shapes without wrapping, or placed on top of the text, are left where they are,
                // even when they overflow.
                if( wrapping == TextWrapping.NONE || wrapping == TextWrapping.NONEONTOP )
                {
                    continue;
                }
                keepWordprocessingShapeInBody( drawing, bounds, layoutArea );
                continue;
            }

            if( legacyPositioning )
            {
                keepLegacyAnchorOnPhysicalPage( drawing, bounds, context );
                continue;
            }

            // On the first area of a page the overflowing drawing stays as it is and the scan goes
            // on.
            if( !layoutArea.isFistAreaOnPage() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the shape up by exactly the overflow, clamped at page y 0. For example, bounds ending
     * at 800 in an area ending at 750 move pageY from 500 to 450.
     */
    private void keepWordprocessingShapeInBody( Drawing drawing, Rectangle2D bounds, LayoutArea layoutArea )
    {
        double overflow = bounds.getMaxY() - layoutArea.getMaxY();
        if( overflow > 0 )
        {
            drawing.setPageY( Math.max( 0, drawing.getPageY() - overflow ) );
        }
    }

    /**
     * A missing or unparsable compatibilityMode setting counts as legacy, and so does any value
     * below 15.
     */
    private boolean usesLegacyAnchorCompatibility( RenderContext context )
    {
        String compatibilityMode = context.getDocumentProperties().getSettings().getCompatibilitySettings().get(
            "compatibilityMode" );
        if( compatibilityMode == null )
        {
            return true;
        }
        try
        {
            return Integer.parseInt( compatibilityMode ) < 15;
        }
        catch( NumberFormatException ex )
        {
            return true;
        }
    }

    /**
     * Unlike keepWordprocessingShapeInBody, the limit here is the page height rather than the
     * bottom of the layout area.
     */
    private void keepLegacyAnchorOnPhysicalPage( Drawing drawing, Rectangle2D bounds, RenderContext context )
    {
        double pageHeight = context.getPageLayout().getPageHeight();
        double overflow = bounds.getMaxY() - pageHeight;
        if( overflow > 0 )
        {
            drawing.setPageY( Math.max( 0, drawing.getPageY() - overflow ) );
        }
    }

    /**
     * Removes every anchored drawing in the list, including ones that did not overflow, from the
     * AnchorManager.
     */
    private void removeAttemptedAnchors( List<PositionedParagraphElement> positions, AnchorManager activeAnchor )
    {
        for( PositionedParagraphElement pTi : positions )
        {
            ParagraphElement parent = pTi.getParent();
            if( parent instanceof Drawing && ( (Drawing)parent ).isAnchored() )
            {
                activeAnchor.removeAnchoredElement( (Drawing)parent );
            }
        }
    }

    /**
     * Break and line-break elements must carry a continuation position. A missing one is an
     * internal inconsistency and fails fast.
     */
    private ParagraphPageBreakPosition continuationOf( PositionedParagraphElement pTi )
    {
        ParagraphPageBreakPosition position = pTi.getContinuationPosition();
        if( position == null )
        {
            throw new IllegalStateException( "A positioned paragraph marker has no source continuation." );
        }
        return position;
    }

    private boolean isParagraphStart( ParagraphPageBreakPosition startPageBreakPosition )
    {
        // Null means a fresh paragraph. A continuation at element 0 and text offset 0 also counts
        // as its start.
        return startPageBreakPosition == null
            || startPageBreakPosition.getContinueIndex() == 0 && startPageBreakPosition.getInTextIndex() == 0;
    }
}
