/*
 * Lays out a table into a given area and splits it across pages when it is taller than that area.
 * doLayouter keeps a TableView of the rows still to be placed in the field view. It rebuilds that
 * view when the requested start and end positions describe another subtable, cuts off the part
 * that fits, and stores the rest for the next call. applyPosition places the resulting piece
 * through the table's anchors or, without a horizontal anchor, through TablePositionResolver's
 * justification offset. The break position is returned as a CellPageBreakPosition inside a
 * TableLayouterResult, which asks for no page relayout and carries no break type.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.table.TableData;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.BorderLineExternalWidths;
import com.inet.docx.view.table.CellPageBreakPosition;
import com.inet.docx.view.table.TablePageBreakPosition;
import com.inet.docx.view.table.TableView;

/**
 * Layouter implementation for tables.
 */
public class TableLayouter implements Layouter<TableView> {

    /**
     * Table model being split; it is also used to build new views and to size break positions by
     * its column count.
     */
    private TableData tableData;

    /**
     * Cached view of the part of the table still to be placed. After each page break it is
     * replaced by the remainder, so the next call continues from there.
     */
    private TableView view;

    public TableLayouter( TableData tableData ) {
        this.tableData = tableData;
    }

    /**
     * Returns the piece of the table that fits into area, together with the position where the
     * next piece must start. There is no break position when no split is made. A null piece with
     * an empty break position means not even one row fits here.
     */
    @Override
    public LayouterResult<TableView> doLayouter( CellPageBreakPosition startPageBreakPosition,
                                                  CellPageBreakPosition pageBreakPosition,
                                                  LayoutArea area,
                                                  RenderContext renderContext,
                                                  AnchorManager anchorManager,
                                                  boolean isPageContent ) {
        CellPageBreakPosition tableBreakInfo = null;
        TablePageBreakPosition breakBefore = null;
        TablePageBreakPosition startTableBreakInfo = startPageBreakPosition != null ? startPageBreakPosition
                .getTableBreakInfo() : null;
        TablePageBreakPosition endTableBreakInfo = pageBreakPosition != null ? pageBreakPosition.getTableBreakInfo() : null;
        // The start position is used as the view's starting bound only when it is not marked to
        // restart on the next page.
        TablePageBreakPosition breakAfter = startTableBreakInfo != null && startTableBreakInfo.isRestartOnNextPage()
                ? null : startTableBreakInfo;
        // The cached view is reused only while it covers the same subtable; otherwise a new one is
        // built for the start and end bounds at the area's x and width.
        if( view == null || !view.isSameSubtable( startTableBreakInfo, endTableBreakInfo ) ) {
            view = new TableView( tableData, area.getX(), area.getWidth(), breakAfter, endTableBreakInfo, renderContext );
        }
        TableView pageElement = view;
        // floating tables can break only on text, if the table has an attached real text only then try page breaks
        if( !isVerticallyIndependentOfTextFlow() ) {
            // A split is tried only when the area is not taller than the remaining view and the
            // render context allows page breaks; otherwise the whole view is returned without a
            // break position.
            if( area.getHeight() <= view.getHeight() ) {
                if( renderContext.getContextType().canBreakPage() ) {
                    breakBefore = view.calculateNextBreak( area.getHeight(), startTableBreakInfo );
                    TablePageBreakPosition breakBefore2 = breakBefore;
                    // A break that would give a piece without displayable content is moved by one
                    // row: forward when the start restarts on the next page, otherwise back.
                    // Example: break row 5 becomes 4, unless row 4 equals the start bound, in
                    // which case row 5 is kept so the layout still advances.
                    if( breakBefore != null && !breakBefore.hasDisplayableContent() ) {
                        if( startTableBreakInfo != null && startTableBreakInfo.isRestartOnNextPage() ) {
                            // skip to the next row
                            breakBefore = new TablePageBreakPosition( tableData.getColumnCount(),
                                    breakBefore2.getBreakRow() + 1 );
                        } else {
                            // go back a row, unless that is the start position again
                            breakBefore = new TablePageBreakPosition( tableData.getColumnCount(),
                                    breakBefore2.getBreakRow() - 1 );
                            if( breakBefore.equals( breakAfter ) ) {
                                breakBefore = breakBefore2;
                            }
                        }
                    }
                    // A negative break row means no row fits, so this area gets no table piece and
                    // an empty break position is returned.
                    if( breakBefore != null && breakBefore.getBreakRow() < 0 ) {
                        pageElement = null;
                        breakBefore = new TablePageBreakPosition(); // no row fits into this area
                    } else {
                        // The page piece spans from the start bound to the break, and the cached
                        // view becomes the rest from the break to the end of the table.
                        pageElement = breakBefore != null && breakBefore.getBreakRow() < 0 ? null
                                : new TableView( view, area.getX(), area.getWidth(), breakAfter, breakBefore,
                                        renderContext );
                        view = new TableView( view, area.getX(), area.getWidth(), breakBefore, null, renderContext );
                    }
                }
            }
        }
        int countedPageNumber = renderContext.getInSectionPageNumber();
        // Odd or even is taken from the page number within the section, e.g. page 3 is odd, and is
        // passed on to anchor positioning.
        boolean isOddPage = ( countedPageNumber % 2 ) != 0;
        applyPosition( pageElement, area, renderContext.getPageLayout(), isOddPage, renderContext );
        if( breakBefore != null ) {
            // Without a computed break the result carries no break position, so nothing of this
            // table is left after this piece.
            tableBreakInfo = new CellPageBreakPosition( tableData, breakBefore, true );
        }
        return new TableLayouterResult( tableBreakInfo, pageElement );
    }

    /**
     * True only for tables with a vertical anchor that is not relative to text; doLayouter never
     * splits such floating tables.
     */
    private boolean isVerticallyIndependentOfTextFlow() {
        Anchor anchor = tableData.getVerticalAnchor();
        return anchor != null && anchor.getReferencePosition() != Anchor.Reference.text;
    }

    /**
     * Sets the page coordinates of the piece and does nothing for a null piece. An anchored axis
     * takes its coordinate from the anchor, using the piece's size, the area origin, the odd-page
     * flag and the border widths. An unanchored axis starts at the area origin.
     */
    private void applyPosition( TableView pageElement, LayoutArea area, PageProperties pageLayout, boolean isOddPage,
            RenderContext renderContext ) {
        if( pageElement == null ) {
            return;
        }
        TableData tableData = pageElement.getSource();
        Anchor hAnchor = tableData.getHorizontalAnchor();
        Anchor vAnchor = tableData.getVerticalAnchor();
        double areaX = area.getX();
        double areaY = area.getY();
        BorderLineExternalWidths borderState = tableData.getBorderLineExternalWidths();
        double pageX = hAnchor == null ? areaX
                : hAnchor.getPositionValue( pageLayout, pageElement.getWidth(), areaX, isOddPage, borderState );
        double pageY = vAnchor == null ? areaY
                : vAnchor.getPositionValue( pageLayout, pageElement.getHeight(), areaY, isOddPage, borderState );
        // Justification and indent offsets apply only without a horizontal anchor. Example: a
        // centred table 400 wide in an area 600 wide moves right by 100.
        if( hAnchor == null ) {
            pageX += TablePositionResolver.resolveHorizontalOffset( tableData, area.getWidth(),
                    pageElement.getWidth(), renderContext );
        }
        pageElement.setPageX( pageX );
        pageElement.setPageY( pageY );
    }

    /**
     * Immutable result of one doLayouter call.
     */
    private class TableLayouterResult implements LayouterResult<TableView> {

        private final CellPageBreakPosition cellPageBreakPosition;

        private final TableView pageElement;

        public TableLayouterResult( CellPageBreakPosition cellPageBreakPosition,
                                     TableView pageElement ) {
            this.cellPageBreakPosition = cellPageBreakPosition;
            this.pageElement = pageElement;
        }

        @Override
        public CellPageBreakPosition getBreakPosition() {
            return cellPageBreakPosition;
        }

        @Override
        public TableView getPageView() {
            return pageElement;
        }

        /**
         * Table layout never asks for the page to be laid out again.
         */
        @Override
        public boolean needPageRelayout() {
            return false;
        }

        @Override
        public Break.BreakType getBreakType() {
            return null;
        }
    }
}
