package com.inet.docx.layout;

import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.TabStop;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;
import com.inet.docx.view.paragraph.ParagraphView;
import com.inet.docx.view.table.CellPageBreakPosition;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Part of the layout process that is in charge to compute all information needed for a <code>ParagraphView</code>.
 */
public class ParagraphLayouter implements Layouter<ParagraphView>
{

    public static final char TAB = '\t';

    public static final char LINEBREAK = '\n';

    public static final char WHITESPACE = ' ';

    public static final char WORDBOUNDARYCHARACTER = '-';

    /**
     * These three lie in the Unicode private use area.
     */
    public static final char PAGEBREAK = 0xF000;

    public static final char COLUMNBREAK = 0xF001;

    public static final char DRAWINGOBJECT = 0xF0FF;

    private final ParagraphData paragraphData;

    /**
     * Constructs a paragraph layouter.
     *
     * @param paragraphData
     *            the paragraph to be processed.
     */
    public ParagraphLayouter( ParagraphData paragraphData )
    {
        this.paragraphData = paragraphData;
    }

    /**
     * Does the layout of a part of or a complete paragraph, depending on the given start- and endBreak. If the
     * startBreak is null the layout starts at the beginning of the paragraph. If endBreak is null the paragraph is
     * layouted as far as possible.
     *
     * @param startBreak pageBreak information containing the position of the first element to process. Can be null, if there is
     *                    no information where to start.
     * @param endBreak pageBreak information containing the position of the last element to process. Can be null, if there is no
     *                  information where to stop.
     * @param layoutArea area where the paragraph will be layouted.
     * @param context context containing information which effect the layout.
     * @param activeAnchor
     *            the object that will add the new anchored elements in the paragraph layout.
     * @param isFirstPageContent whether the paragraph is the first content on the page.
     * @return the paragraph layout result.
     */
    @Override
    public LayouterResult<ParagraphView> doLayouter( CellPageBreakPosition startBreak, CellPageBreakPosition endBreak,
                                                     LayoutArea layoutArea, RenderContext context, AnchorManager activeAnchor,
                                                     boolean isFirstPageContent )
    {
        // Resolved here only for the TabStop; the orchestrator resolves the indent again on its
        // own.
        Indent indent = DocumentGridLayout.resolveIndent( paragraphData, context );
        TabStop tabStop =
            new TabStop( context.getDocumentProperties(), context.getPageLayout(), paragraphData.getCustomnizeTabs(), indent,
                context.getContextType() == RenderContext.CONTEXT_TYPE.tableCell );

        ParagraphPageBreakPosition startBreakPosition = null;
        ParagraphPageBreakPosition endPageBreakPosition = null;
        if( startBreak != null )
        {
            startBreakPosition = startBreak.getParagraphBreakInfo();
        }
        if( endBreak != null )
        {
            endPageBreakPosition = endBreak.getParagraphBreakInfo();
        }
        // Must be set before the layout, because the start-on-new-page check reads it.
        paragraphData.setFirstContent( isFirstPageContent );
        ParagraphLayoutResult pLR =
            doParagraphLayout( paragraphData, startBreakPosition, endPageBreakPosition, layoutArea, context, activeAnchor,
                tabStop );

        return pLR;
    }

    /**
     * Do the paragraph layout.
     *
     * @param paragraphData paragraph that is layouted.
     * @param startPageBreakPosition position info for the start of this paragraph or null, if this paragraph start completely new.
     * @param endPageBreak position info for the end of this paragraph (regarding pagination) or null, if this paragraph will be
     *                      layouted as complete as possible.
     * @param layoutArea the area in which the paragraph will be layouted.
     * @param context context for this layout.
     * @param activeAnchor the object that will add the new anchored elements in the paragraph layout.
     * @param tabStop
     *            object that will place the tabs to their respective stops.
     * @return the paragraph layout result.
     */
    public static ParagraphLayoutResult doParagraphLayout( ParagraphData paragraphData,
                                                           ParagraphPageBreakPosition startPageBreakPosition,
                                                           ParagraphPageBreakPosition endPageBreak, LayoutArea layoutArea,
                                                           RenderContext context, AnchorManager activeAnchor, TabStop tabStop )
    {
        // A new orchestrator for each call, so no state carries over between paragraphs.
        ParagraphLayoutOutcome outcome =
            new ParagraphLayoutOrchestrator().layout( paragraphData, startPageBreakPosition, endPageBreak, layoutArea,
                context, activeAnchor, tabStop );
        return new ParagraphLayoutResult( outcome.getView(), outcome.getBreakPosition(), outcome.getBreakType(),
            outcome.isRelayoutRequired() );
    }

    /**
     * Splits the given text into its parts.
     *
     * @param textForSplit
     *            the String to be splitted
     * @return the split parts of the text
     */
    public static String[] getSplittedText( String textForSplit )
    {
        return new ParagraphTextSplitter().split( textForSplit );
    }

    /**
     * Lays out the given fragments within the text area and returns the positioned elements.
     *
     * @param fragmentList the fragments to lay out
     * @param context context
     * @param textArea the area available for the text
     * @param activeAnchor the manager of the anchored elements
     * @param tabStop tab stop information
     * @param indentYpos indent of the first line
     * @param isFirstLineOfCpParagraph whether the layout starts with the first line of the paragraph
     * @param paragraphData the paragraph that is layouted
     * @return the positioned elements
     */
    public static List<PositionedParagraphElement> calcTextLayout( List<com.inet.docx.layout.FragmentInformation> fragmentList,
                                                                   RenderContext context, Rectangle2D textArea,
                                                                   AnchorManager activeAnchor, TabStop tabStop, int indentYpos,
                                                                   boolean isFirstLineOfCpParagraph,
                                                                   ParagraphData paragraphData )
    {
        // Inside this class the private FragmentInformation and PositionedParagraphElement shadow
        // the package types of the same name, hence the fully qualified parameter type and the
        // raw-List cast of the result. The elements are not checked.
        return (List<PositionedParagraphElement>)(List)ParagraphLineLayoutEngine.calcTextLayout(
            fragmentList, context, textArea, activeAnchor, tabStop,
            indentYpos, isFirstLineOfCpParagraph, paragraphData );
    }

    /**
     * Fills the tab characters of the given fragments according to the tab stops.
     *
     * @param fragmentList
     *            contains only TAB dummy
     * @param tabStop
     *            tab info
     * @param defaultEndPosition
     *            end position
     */
    public static void fillTabs( List<com.inet.docx.layout.FragmentInformation> fragmentList, TabStop tabStop, double defaultEndPosition )
    {
        new ParagraphTabLayouter().fillTabs( fragmentList, tabStop, defaultEndPosition );
    }

    /**
     * Calculates the placeholder text for a tab of the given width.
     *
     * @param previousText the placeholder text.
     * @param tabStartPosition the width to fill.
     * @param fontForLayout StringLayouter handling this text.
     * @return the placeholder text for the tab.
     */
    public static String getPlaceHolderTextForTab( String previousText, double tabStartPosition, StringLayouter fontForLayout )
    {
        return new ParagraphTabLayouter().getPlaceholderText( previousText, tabStartPosition, fontForLayout );
    }

    /**
     * Delegates to a new ParagraphTextAreaResolver on each call.
     */
    public static List<Rectangle2D> getTextAreas( Area textLine )
    {
        return new ParagraphTextAreaResolver().getTextAreas( textLine );
    }

    /**
     * Result of a paragraph layout. It will contain the paragraphView, the breakPosition, the break type and whether a
     * page relayout is required.
     */
    public static class ParagraphLayoutResult implements LayouterResult<ParagraphView>
    {

        private final ParagraphView view;

        private final ParagraphPageBreakPosition paragraphBreak;

        private final Break.BreakType breakType;

        private final boolean relayoutRequired;

        /**
         * Constructs a result of a paragraph layout.
         */
        public ParagraphLayoutResult( ParagraphView view, ParagraphPageBreakPosition paragraphBreak, Break.BreakType breakType,
                                      boolean relayoutRequired )
        {
            this.view = view;
            this.paragraphBreak = paragraphBreak;
            this.breakType = breakType;
            this.relayoutRequired = relayoutRequired;
        }

        /**
         * Returns the view.
         *
         * @return the view.
         */
        public ParagraphView getView()
        {
            return view;
        }

        @Override
        public Break.BreakType getBreakType()
        {
            return breakType;
        }

        @Override
        public CellPageBreakPosition getBreakPosition()
        {
            // A null break means the paragraph is finished, so there is nothing to wrap.
            if( paragraphBreak == null )
            {
                return null;
            }
            // Builds a new wrapper on each call, tied to the view's source paragraph.
            return new CellPageBreakPosition( view.getSource(), paragraphBreak, true );
        }

        @Override
        public ParagraphView getPageView()
        {
            return view;
        }

        @Override
        public boolean needPageRelayout()
        {
            return relayoutRequired;
        }
    }

    /**
     * Empty marker types; inside this class they hide the package-level types of the same name.
     */
    private interface FragmentInformation
    {
    }

    private interface PositionedParagraphElement
    {
    }
}
