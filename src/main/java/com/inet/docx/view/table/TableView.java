/*
 * Lays out the part of a table that lands on one page: the repeating header rows, then the source
 * rows between an optional start and end break position. The constructor resolves the column
 * widths, builds one cell view per visible cell while filling the border model, and then settles
 * every row height, including the heights of cells that span rows. Later calls to move, setPageX
 * or setPageY place each cell and its background strips on a grid of column and row positions.
 * calculateNextBreak walks the rows against an available height to find where the next page must
 * cut, and it recurses into tables nested in cells.
 */
package com.inet.docx.view.table;

import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.layout.TableAutofitWidthResolver;
import com.inet.docx.view.PageElement;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.ParagraphView;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents a table view on one page.
 */
public class TableView extends Positionable implements PageElement {

    /**
     * Slack on both sides of the check in calculateNextBreak that decides whether a row with a
     * declared height moves whole to the next page instead of being split. It is in the same units
     * as the row heights.
     */
    private static final double                 MINIMUM_ROW_RETRY_TOLERANCE = 40;

    /**
     * The table data all rows, cells, spacing and heights are read from; a view of a nested table
     * also keeps it for its parent's break search.
     */
    private TableData                           source;
    /**
     * Null means the view starts at the top of the table; otherwise its break row and per-column
     * cell breaks decide the first content row and where cut cells resume.
     */
    private TablePageBreakPosition              startPosition;
    private TablePageBreakPosition              endPosition;
    /**
     * Computed once in the constructor; nothing later in this class recomputes it.
     */
    private double                              tableHeight;
    /**
     * Header rows come first, then content rows, each sorted by source row index; every row holds
     * one entry per column, null where no cell starts.
     */
    private List<TableRow>                      rows;
    private RenderContext                       context;
    /**
     * Built inside createViews, so it is null until then; calcTableViewHeight, setPageY and the
     * bounds methods read it.
     */
    private TableViewBorders                    borders;
    /**
     * One resolved width per column; their prefix sums form the x grid and their total is the
     * layout width.
     */
    private double[]                            columnWidths;

    @Override
    public @Nonnull Runnable captureLayoutState() {
        Runnable position = super.captureLayoutState();
        // Null entries mark covered or empty grid positions and are filtered out; distinct removes
        // repeats so each cell's state is captured only once.
        List<Runnable> cells = rows.stream()
                                   .flatMap(Collection::stream)
                                   .filter(cell -> cell != null)
                                   .distinct()
                                   .map(TableCellView::captureLayoutState)
                                   .toList();
        return () -> {
            position.run();
            cells.forEach(Runnable::run);
        };
    }

    /**
     * @return rows
     */
    public List<TableRow> getRows() {
        // The live list is returned, not a copy, so a caller that changes it changes this view.
        return rows;
    }

    /**
     * @return borders
     */
    public TableViewBorders getBorders() {
        return borders;
    }

    /**
     * Add a element to world space table allows ineffectual empty rows, tables consists a limited number of rows
     *
     * @param table can be a source table or intern virtual table
     * @param marginLeft
     * @param availableWidth layout available width for the table.
     * @param startPosition position in table
     * @param endPosition position in table
     * @param context the RenderContext to be used for rendering
     */
    public TableView( TableData table, double marginLeft, double availableWidth, TablePageBreakPosition startPosition, TablePageBreakPosition endPosition,
                      RenderContext context ) {
        this.source = table;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.context = context;
        // Must run before createViews, because getLayoutCellWidth reads columnWidths when the cell
        // views are built.
        columnWidths = TableAutofitWidthResolver.resolve(table, availableWidth, context);
        // Also fills borders, which the height calculation below reads for the half-line insets.
        rows = createViews();
        //calculate and set correct sizes
        tableHeight = calcTableViewHeight();
    }

    /**
     * Constructor for a virtual table
     *
     * @param table is a real table
     * @param marginLeft
     * @param availableWidth layout available width for the table.
     * @param startPosition position in table
     * @param endPosition position in table
     * @param context the RenderContext to be used for rendering
     */
    public TableView( TableView table, double marginLeft, double availableWidth, TablePageBreakPosition startPosition,
                      TablePageBreakPosition endPosition, RenderContext context ) {
        // Only the other view's source is reused; its rows, heights and borders are rebuilt from
        // the data for the new positions.
        this(table.source, marginLeft, availableWidth, startPosition, endPosition, context);
    }

    /**
     * @param startPosition start position to compare
     * @param endPosition end position to compare
     * @return true if this view shows the part of the table between the given positions
     */
    public boolean isSameSubtable( TablePageBreakPosition startPosition, TablePageBreakPosition endPosition ) {
        // Positions match when both are null or when they are equal; a null on one side only never
        // matches.
        if( startPosition != null ? !startPosition.equals( this.startPosition ) : this.startPosition != null ) {
            return false;
        }
        return endPosition != null ? endPosition.equals( this.endPosition ) : this.endPosition == null;
    }


    /**
     * Builds the border model and the row list in one order: headers in view rows 0..header-1,
     * then the content rows. startRow is never below the header count, so a header row is never
     * shown twice. With 2 header rows, a missing start gives startRow 2, and a break at row 5
     * gives 5. When the start break has no displayable content, that break row is skipped by one.
     */
    private List<TableRow> createViews() {
        int header = source.getRepeatingHeaderRowCount();
        int startRow = Math.max( header, getStartPosition( startPosition ) );
        int endRow = getEndRow( endPosition );
        int startRowOffset = ( startPosition != null && !startPosition.hasDisplayableContent() ) ? 1 : 0;
        int firstContentRow = startRow + startRowOffset;
        // Clamped at zero so that an empty range, such as an empty table with endRow -1, still
        // gives a valid border count. Example: header 1, firstContentRow 4, endRow 6 gives 1 + 3 =
        // 4 view rows.
        borders = new TableViewBorders( source, header + Math.max( 0, endRow - firstContentRow + 1 ) );
        int viewRow = 0;
        //set source row-numbers in borders
        for( int row = 0; row < header; row++ ) {
            borders.setSourceRow( viewRow++, row );
        }
        for( int row = firstContentRow; row <= endRow; row++ ) {
            borders.setSourceRow( viewRow++, row );
        }
        //set TableCells to set bounds from borders
        for( int row = 0; row < header; row++ ) {
            for( int column = 0; column < source.getColumnCount(); column++ ) {
                TableCell tc = source.getCell( column, row );
                if( tc != null && tc.getStartColumn() == column && tc.getStartRow() == row ) {
                    borders.addTableCell( tc, 0/*because there are no cuts in the area of headers at multi-page table*/ );
                }
            }
        }
        for( int row = firstContentRow; row <= endRow; row++ ) {
            for( int column = 0; column < source.getColumnCount(); column++ ) {
                TableCell tc = source.getCell( column, row );
                if( tc != null && tc.getStartColumn() == column && tc.getStartRow() == row ) {
                    // For content rows the value passed equals source row minus view row. With 1
                    // header row and firstContentRow 4 it is 3, so source row 4 sits at view row
                    // 1.
                    borders.addTableCell( tc, firstContentRow - header );
                }
            }
        }

        // Each TableRow gets exactly getColumnCount entries, so row.get(column) is valid for every
        // column index used elsewhere.
        List<TableRow> viewModel = new ArrayList<>();
        //head-rows created
        for( int row = 0; row < header; row++ ) {
            TableRow rowModel = new TableRow( row, source.getCellSpacing( row ) );
            viewModel.add( rowModel );
            for( int column = 0; column < source.getColumnCount(); column++ ) {
                TableCell tc = source.getCell( column, row );
                if( tc != null && tc.getStartColumn() == column && tc.getStartRow() == row ) {
                    TableViewBorders.CellBorders cellBorder = borders.getCellBorders( tc, 0/*because there are no cuts in the area of headers*/, source.isExcelStyle() );
                    // Header cells get no start or end break, so their full content is laid out on
                    // every page.
                    rowModel.add( new TableCellView( tc, null, null, cellBorder, context, getLayoutCellWidth( tc ), source.isAutoFit() ) );
                } else {
                    rowModel.add( null );
                }
            }
        }

        //rows for page created
        for( int row = firstContentRow; row <= endRow; row++ ) {
            TableRow rowModel = new TableRow( row, source.getCellSpacing( row ) );
            viewModel.add( rowModel );
            for( int column = 0; column < source.getColumnCount(); column++ ) {
                TableCell tc = source.getCell( column, row );
                // This is true only for the break row itself and only when the start break holds
                // no cell break for this column. That means the column's cell ended on the
                // previous page. If the break row was skipped by startRowOffset, the loop never
                // sees startRow and this stays false.
                boolean cellOnLastPage = row == startRow && startPosition != null //cut at the top of the table
                    && startPosition.getCellBreak( column ) == null;//it means that the previous page has complet cell
                if( tc != null && tc.getStartColumn() == column && tc.getStartRow() == row ) {
                    TableViewBorders.CellBorders cellBorder = borders.getCellBorders( tc, firstContentRow - header, source.isExcelStyle() );
                    if( cellOnLastPage ) {
                        // The short constructor gets only the cell, its borders and its width,
                        // with no context or break positions.
                        rowModel.add( new TableCellView( tc, cellBorder, getLayoutCellWidth( tc ) ) );
                    } else {
                        // A start break applies only in the first row of the view and an end break
                        // only in the last row, so a cell cut at the page bottom resumes from that
                        // break on the next view.
                        CellPageBreakPosition cpdpStart = row == startRow && startPosition != null ? startPosition.getCellBreak( column ) : null;
                        CellPageBreakPosition cpdpEnd = row == endRow && endPosition != null ? endPosition.getCellBreak( column ) : null;
                        rowModel.add( new TableCellView( tc, cpdpStart, cpdpEnd, cellBorder, context, getLayoutCellWidth( tc ),
                                                         source.isAutoFit() ) );
                    }
                } else {
                    rowModel.add( null );
                }
            }
        }
        return viewModel;
    }

    /**
     * Adds the widths of the columns the cell spans, ignoring span columns beyond the resolved
     * widths. It then takes off the spacing on both sides, with a floor of 1. Example: widths 1000
     * and 1500 with spacing 20 give 2500 - 40 = 2460.
     */
    private double getLayoutCellWidth( TableCell cell ) {
        double width = 0;
        for( int column = cell.getStartColumn(); column <= cell.getEndColumn() && column < columnWidths.length; column++ ) {
            width += columnWidths[column];
        }
        //reduce the slit between table cells the CellSpacing is right/left border and half of main-border -> 2 * CellSpacing
        return Math.max( 1, width - ( 2 * source.getCellSpacing( cell.getStartRow() ) ) );
    }

    /**
     * The sum of all column widths, with no border or spacing added; getBounds uses it as the
     * table width.
     */
    private double getLayoutWidth() {
        double width = 0;
        for( double columnWidth : columnWidths ) {
            width += columnWidth;
        }
        return width;
    }

    @Override
    public double getWidth() {
        //TODO remove this call and use full methods instead
        return getBounds().getWidth();
    }

    @Override
    public double getHeight() {
        return tableHeight;
    }

    @Override
    public double getBaseline() {
        return 0;
    }

    @Override
    public int getSpacingTop( boolean isFirstRow ) {
        return 0;
    }

    @Override
    public int getSpacingBottom() {
        return 0;
    }

    @Override
    public void collectElements( List<Positionable> elements ) {
        //add the table itself
        elements.add( this );
    }

    @Override
    public void move( double xOffset, double yOffset ) {
        super.move( xOffset, yOffset );
        updateCellPositions();
    }

    @Override
    public void setPageX( double pageX ) {
        super.setPageX( pageX );
        updateCellPositions();
    }

    @Override
    public void setPageY( double pageY ) {
        // Shifts the grid down by half of the first horizontal line. calcTableViewHeight adds the
        // same half to the height, so the two must stay in step. Excel-style tables skip both.
        if( !source.isExcelStyle() ) {
            //add half of the first horizontal line height
            pageY += borders.getHorizontalLineHeight( 0 ) / 2;
        }
        super.setPageY( pageY );
        updateCellPositions();
    }


    /**
     * Each non-null cell view is placed at its grid corner, offset by the row's cell spacing on
     * both axes. Example: grid x 100, grid y 400 and spacing 15 give position (115, 415).
     * Background strips are rebuilt from the source cell each time.
     */
    private void updateCellPositions() {
        double[] xPositions = getGridXPositions();
        double[] yPositions = getGridYPositions();
        for( int viewRow = 0; viewRow < rows.size(); viewRow++ ) {
            TableRow row = rows.get( viewRow );
            for( int column = 0; column < source.getColumnCount(); column++ ) {
                TableCellView cellView = row.get( column );
                if( cellView != null ) {
                    int spacing = row.getCellSpacing();
                    cellView.setComponentPosition( xPositions[column] + spacing, yPositions[viewRow] + spacing );
                    TableCell cell = source.getCell( column, row.getRowIndex() );
                    if( cell != null ) {
                        cellView.setBackgroundBounds( createBackgroundBounds( cell, viewRow, xPositions, yPositions ) );
                    }
                }
            }
        }
    }

    /**
     * Produces one rectangle for each view row the cell covers, starting at startViewRow. It stops
     * at the first row whose source cell at the start column is a different object. Left and right
     * are always inset by the spacing. The top is inset only on the cell's first source row and
     * the bottom only on its last, so the strips of a row-spanning cell join. Example: y grid 0,
     * 300, 500 with spacing 10 gives (top 10, height 290) and (top 300, height 190).
     */
    private List<Rectangle2D> createBackgroundBounds( TableCell cell, int startViewRow, double[] xPositions, double[] yPositions ) {
        ArrayList<Rectangle2D> result = new ArrayList<>();
        double gridLeft = xPositions[cell.getStartColumn()];
        double gridRight = xPositions[cell.getEndColumn() + 1];
        for( int viewRow = startViewRow; viewRow < rows.size(); viewRow++ ) {
            TableRow row = rows.get( viewRow );
            int sourceRow = row.getRowIndex();
            if( source.getCell( cell.getStartColumn(), sourceRow ) != cell ) {
                break;
            }
            int spacing = row.getCellSpacing();
            double topInset = sourceRow == cell.getStartRow() ? spacing : 0;
            double bottomInset = sourceRow == cell.getEndRow() ? spacing : 0;
            double left = gridLeft + spacing;
            double top = yPositions[viewRow] + topInset;
            double width = gridRight - gridLeft - ( 2 * spacing );
            double height = yPositions[viewRow + 1] - yPositions[viewRow] - topInset - bottomInset;
            // Strips with no width or height, for example when spacing eats a narrow column, are
            // dropped.
            if( width > 0 && height > 0 ) {
                result.add( new Rectangle2D.Double( left, top, width, height ) );
            }
        }
        return result;
    }

    /**
     * @return x position (contains left and right border) of columns
     */
    public double[] getGridXPositions() {
        // columns + 1 entries, running from pageX through the right edge of the last column.
        // Example: pageX 100 and widths 500 and 700 give 100, 600, 1300.
        double[] positions = new double[columnWidths.length + 1];
        positions[0] = getPageX();
        for( int column = 0; column < columnWidths.length; column++ ) {
            positions[column + 1] = positions[column] + columnWidths[column];
        }
        return positions;
    }

    /**
     * @return y position (contains borders) of rows
     */
    public double[] getGridYPositions() {
        // rows + 1 entries from pageY, which already includes the half-line shift of setPageY, so
        // index i is the top of view row i.
        double[] positions = new double[rows.size() + 1];
        positions[0] = getPageY();
        for( int row = 0; row < rows.size(); row++ ) {
            positions[row + 1] = positions[row] + rows.get( row ).getRowHeight();
        }
        return positions;
    }

    /**
     * @return bounds of the view
     */
    public Rectangle2D getBoundsInPoints() {
        // The same rectangle as getBounds, with each value passed through
        // Util.convertTwipsToPoint.
        int firstLine = startPosition != null ? startPosition.getBreakRow() : 0;
        int lastLine = endPosition != null ? endPosition.getBreakRow() : source.getRowCount();
        // Math.max guards against negative break rows, such as the -1 used for a nested table with
        // no break yet.
        int topOff = borders.getHorizontalLineHeight( Math.max( firstLine, 0 ) );
        int bottomOff = borders.getHorizontalLineHeight( Math.max( lastLine, 0 ) );
        int leftOff = borders.getVerticalLineWidth( 0 );

        double height = Util.convertTwipsToPoint( getHeight() + topOff + bottomOff );
        double width = Util.convertTwipsToPoint( getLayoutWidth() );
        double x = Util.convertTwipsToPoint( getPageX() - leftOff );
        double y = Util.convertTwipsToPoint( getPageY() - topOff );
        return new Rectangle2D.Double( x, y, width, height );
    }

    @Override
    public double getMinKeepTogetherHeight() {
        // The first view row is a header row when the table repeats headers; an empty view gives
        // 0.
        return rows.size() > 0 ? rows.get( 0 ).getRowHeight() : 0;
    }

    /*
     * List-order:
     * 0,0    1,0    2,0
     * 0,1    1,1    2,1
     * 0,2    1,2    2,2
     */
    private TableCellView getCell( int row, int column ) {
        // Binary search by source row index. It works because header indices 0..header-1 come
        // before content indices, which are at least header. The probe row carries only the index.
        // It returns null for a row not shown in this view.
        int index = Collections.binarySearch( rows, new TableRow( row ) );
        if( index < 0 ) {
            return null;
        }
        return rows.get( index ).get( column );
    }

    /**
     * Defaults to the last source row, which is -1 for an empty table and so yields no content
     * rows. A break row is used only if it lies inside the table. Example: 10 rows and break row 6
     * give 6; break row 12 gives 9.
     */
    private int getEndRow( TablePageBreakPosition endPosition ) {
        // for empty table
        int endRow = source.getRowCount() - 1;
        if( endPosition != null && endRow >= endPosition.getBreakRow() ) {
            endRow = endPosition.getBreakRow();
        }
        return endRow;
    }

    /**
     * Negative or zero break rows, including -1, map to row 0, and createViews then raises it to
     * the header count.
     */
    private int getStartPosition( TablePageBreakPosition startPosition ) {
        int startRow = 0;
        if( startPosition != null && startPosition.getBreakRow() > 0 ) {
            startRow = startPosition.getBreakRow();
        }
        return startRow;
    }

    /**
     * Works in four passes. First, rows with only single-span cells get their height, and
     * row-spanning cells are set aside. Next, each spanning cell that lacks room grows the last
     * non-exact row of its span. Then single-span cells are resynced to their row height. Finally,
     * the spanning cells get their own heights. The result also includes the half border lines at
     * the top and bottom.
     */
    private double calcTableViewHeight() {

        // prepare row height
        List<CellMergeData> mergedRowCells = new ArrayList<>();
        for( int viewRow = 0; viewRow < rows.size(); viewRow++ ) {
            TableRow row = rows.get( viewRow );
            double requiredRowHeight = 0;
            double exactRowHeightInset = 0;
            for( int column = 0; column < row.size(); column++ ) {
                TableCellView tca = row.get( column );
                if( tca != null ) {
                    // Exact rows ignore the content height, but they still reserve the largest
                    // exact inset any of their cells reports.
                    exactRowHeightInset = Math.max( exactRowHeightInset, tca.getExactRowHeightInset() );
                    if( tca.getRowSpan() > 1 ) {
                        // cell with rowSpan must be resolved later
                        mergedRowCells.add( new CellMergeData( tca, row.getRowIndex(), column ) );
                    } else {
                        // min height of the row depend on required-cell height and CellSpacing
                        double cellHeight = source.isExcelStyle() ? tca.getHeight() : tca.getRequiredHeight();
                        requiredRowHeight = Math.max( requiredRowHeight, cellHeight + ( 2 * row.getCellSpacing() ) );
                    }
                }
            }
            // header depend on direct row height
            int declaredHeight = source.getRowHeight( row.getRowIndex() );
            boolean exactHeight = source.isExactRowHeight( row.getRowIndex() );
            double minimumHeight = declaredHeight + getMinimumRowHeightInset( viewRow, row, declaredHeight );
            // if exact height then: add spacing and inset
            // else: header-height can be lowest then: cell-size with spacing
            double resolvedHeight = exactHeight ? declaredHeight + exactRowHeightInset : Math.max( requiredRowHeight, minimumHeight );
            // setRowHeight also passes the new cell height to every single-span cell in the row.
            row.setRowHeight( resolvedHeight, exactHeight );
        }
        // resolve rowSpan
        boolean updateCellSizes = false;
        for( CellMergeData mergeCell : mergedRowCells ) {
            // Example: spanned rows of 200 and 250 give 450. A required 500 plus spacing of 10 at
            // each end gives 520, so the last non-exact row grows by 70.
            double colHeight = calculateRowHeight( mergeCell );
            // cell needs extra space to accommodate the contents of the cell,
            // an inset is included because the cellSpacing is the space between two cells
            double cellHeight = mergeCell.cell.getRequiredHeight() + source.getCellSpacing( mergeCell.startRow )
                + source.getCellSpacing( mergeCell.getEndRow() );
            if( colHeight < cellHeight ) {
                // need to add missing height to last row
                TableRow expandableRow = findLastExpandableRow( mergeCell );
                // When every spanned row is exact, nothing grows, and the last pass marks the cell
                // for clipping.
                if( expandableRow != null ) {
                    expandableRow.setRowHeight( expandableRow.getRowHeight() + ( cellHeight - colHeight ), false );
                    // rowset addiotional height then Resize all cells inside these rows to maximum
                    updateCellSizes = true;
                }
            }
        }
        if( updateCellSizes ) {
            for( TableRow row : rows ) {
                for( TableCellView cell : row ) {
                    // rowSpan == 1 is already resolved, but have not to be updated rowHeight
                    if( cell != null && cell.getRowSpan() == 1 && cell.getHeight() != row.getCellHeight() ) {
                        cell.setRowHeight( row.getCellHeight(), row.isExactHeight() );
                    }
                }
            }
        }
        // set row height into cell view
        for( CellMergeData mergeCell : mergedRowCells ) {
            // Read again after the growth above, so it includes any height added to the span's
            // rows. The spacing at the first and last spanned rows is taken off, floored at 0.
            double resolvedHeight = calculateRowHeight( mergeCell );
            // height with spacing
            double cellHeight = Math.max( 0, resolvedHeight - source.getCellSpacing( mergeCell.startRow ) - source.getCellSpacing( mergeCell.getEndRow() ) );
            // isExact if required height >> cell height
            boolean clipOverflow = cellHeight < mergeCell.cell.getRequiredHeight();
            mergeCell.cell.setRowHeight( cellHeight, clipOverflow );
        }
        // Index rows.size() is the horizontal line below the last row, and index 0 the line above
        // the first.
        double totalHeight = rows.stream().mapToDouble( r -> r.getRowHeight() ).sum();
        if( !source.isExcelStyle() ) {
            //add half of the first and last horizontal line height
            totalHeight += borders.getHorizontalLineHeight( 0 ) / 2;
            totalHeight += borders.getHorizontalLineHeight( rows.size() ) / 2;
        }
        return totalHeight;
    }

    /**
     * Only for rows with a declared height, no cell spacing and no Excel style. It adds half of
     * the line above, half of the line below rounded up, and the row's direct vertical margins.
     * Example: lines of 15 and 15 give 7 + 8 = 15 before margins.
     */
    private double getMinimumRowHeightInset( int viewRow, TableRow row, int declaredHeight ) {
        // Excel calculate last border in last table-row, therefore not take additional space
        return declaredHeight > 0 && row.getCellSpacing() <= 0 && !source.isExcelStyle()
            ? ( borders.getHorizontalLineHeight( viewRow ) / 2 )
                + ( ( borders.getHorizontalLineHeight( viewRow + 1 ) + 1 ) / 2 ) + source.getRowDirectVerticalMargins( row.getRowIndex() )
            : 0;
    }

    /**
     * Keeps overwriting the result, so the non-exact row with the highest position in the list
     * inside the span wins; it is null if all spanned rows are exact.
     */
    private TableRow findLastExpandableRow( CellMergeData mergeCell ) {
        TableRow result = null;
        for( TableRow row : rows ) {
            if( row.getRowIndex() < mergeCell.startRow || row.getRowIndex() > mergeCell.getEndRow() ) {
                continue;
            }
            // exact heights can't be changed later
            if( !row.isExactHeight() ) {
                result = row;
            }
        }
        return result;
    }

    /**
     * returns the height of a not null cell in the table that accommodate rows which contributes to merged row cell (row span)
     *
     * @param mergeCell cell in a table to merge height
     * @return height of cell
     */
    protected double calculateRowHeight( CellMergeData mergeCell ) {
        // With no breaks, view rows equal source rows, because startRow is the header count and
        // nothing is skipped, so rows can be indexed directly. With breaks, only spanned rows
        // present in this view are summed, so the part of the span on another page does not count.
        double colHeight = 0;
        if( startPosition == null && endPosition == null ) {
            // table not split across page
            for( int row = mergeCell.startRow; row <= mergeCell.getEndRow(); row++ ) {
                colHeight += rows.get( row ).rowHeight;
            }
        } else {
            for( TableRow row : rows ) {
                if( row.rowIndex >= mergeCell.startRow && row.rowIndex <= mergeCell.getEndRow() ) {
                    colHeight += row.rowHeight;
                }
            }
        }
        return colHeight;
    }

    /**
     * Calculate the break-table-index for this virtual-table
     *
     * @param availableHeight available space for this table element (with cut if splitable: break must be Inside this available height)
     * @param modelToViewOffset offset as begin position for this (this constructor has realtive intern table-positions)
     * @return Break-position or null if all fit into available height.
     */
    public TablePageBreakPosition calculateNextBreak( double availableHeight, TablePageBreakPosition modelToViewOffset ) {
        // The fresh area is the page content height minus the header rows, which is the space a
        // row could get on a new page.
        return calculateNextBreak( availableHeight, modelToViewOffset, getFreshRowAreaHeight() );
    }

    /**
     * Uses up availableHeight row by row and returns at the first row that does not fit, so later
     * rows are never examined. It returns null when every row fits.
     */
    private TablePageBreakPosition calculateNextBreak( double availableHeight, TablePageBreakPosition modelToViewOffset, double freshRowAreaHeight ) {
        int cols = source.getColumnCount();
        for( int viewRow = 0; viewRow < rows.size(); viewRow++ ) {
            TableRow row = rows.get( viewRow );
            double rowHeight = row.getRowHeight();
            int currentRow = row.getRowIndex();
            // Accepts an unsplittable source row 0 even when it does not fit, but only when the
            // offset asks for a restart on the next page. The row is then taken rather than
            // breaking before it once more.
            boolean forcedProgressAfterRestart = modelToViewOffset != null
                && modelToViewOffset.isRestartOnNextPage()
                && currentRow == 0
                && ( row.isExactHeight() || source.isRowCantSplit( currentRow ) );
            if( availableHeight >= rowHeight || forcedProgressAfterRestart ) {
                // continue with next row
                availableHeight -= rowHeight;
                continue;
            }
            // True when no content row comes before this one in the view. The whole-row breaks
            // then return currentRow - 1 instead of currentRow.
            boolean firstNonRepeatingRowInView = isFirstNonRepeatingRowInView( currentRow );
            // With an offset, the first content row of the view skips the whole-row breaks below
            // and falls through to splitting its cells.
            boolean retriedOnFreshArea = modelToViewOffset != null && firstNonRepeatingRowInView;
            int declaredHeight = source.getRowHeight( currentRow );
            double minimumHeight = declaredHeight + getMinimumRowHeightInset( viewRow, row, declaredHeight );
            // Moves the row whole to the next page when its minimum height misses the current
            // space by more than the tolerance but fits a fresh area within it. Example: available
            // 200, minimum 300 and fresh 1000: 300 > 240 and 300 <= 1040, so it breaks. A minimum
            // of 1100 would fall through and split.
            if( !row.isExactHeight() && declaredHeight > 0 && minimumHeight > availableHeight + MINIMUM_ROW_RETRY_TOLERANCE 
                && minimumHeight <= freshRowAreaHeight + MINIMUM_ROW_RETRY_TOLERANCE && !retriedOnFreshArea ) {
                return new TablePageBreakPosition( cols, firstNonRepeatingRowInView ? currentRow - 1 : currentRow );
            }
            if( row.isExactHeight() && !retriedOnFreshArea ) {
                // exact row height cannot be split.
                if( firstNonRepeatingRowInView ) {
                    return new TablePageBreakPosition( cols, currentRow - 1 );
                }
                return new TablePageBreakPosition( cols, currentRow );
            }

            // check at least one object in row (paragraph or table)
            boolean atLeastOneRow = checkAtLeastOneObjetInRow( currentRow, availableHeight );
            if( !atLeastOneRow ) {
                // no othe content fits, break page
                return new TablePageBreakPosition( cols, firstNonRepeatingRowInView ? currentRow - 1 : currentRow );
            }

            // calculate cut in possible rows
            TablePageBreakPosition tableBreak = new TablePageBreakPosition( cols, currentRow );
            if( source.isRowCantSplit( currentRow ) && !retriedOnFreshArea ) {
                if( firstNonRepeatingRowInView ) {
                    return new TablePageBreakPosition( cols, currentRow - 1 );
                }
                return tableBreak;
            }
            // Only cells whose span ends in this row are handled, once each at their start column.
            // The space for a cell adds the heights of its earlier spanned rows in this view.
            // Example: span rows 3 to 5 at row 5, available 120, rows 3 and 4 of 200 and 150 give
            // 470. The search stops at the first spanned row not in the view.
            for( int column = 0; column < cols; column++ ) {
                CellMergeData tca = getView( currentRow, column );
                if( tca != null && tca.startCol == column && tca.getEndRow() == currentRow ) {
                    double availableForCell;
                    if( atLeastOneRow ) {
                        // row spans multi pages, then existing cell have to fit up to the first row. 
                        availableForCell = availableHeight;
                        for( int pos = currentRow - 1; pos >= tca.startRow; pos-- ) {
                            int index = Collections.binarySearch( rows, new TableRow( pos ) );
                            if( index < 0 ) {
                                // is a cell-merge with mismatching data
                                break;
                            }
                            availableForCell += rows.get( index ).getRowHeight();
                        }
                    } else {
                        availableForCell = 0;
                    }

                    // The break this cell resumed from on the previous page; only a nested table
                    // that is the first element continues from it.
                    CellPageBreakPosition inCellBreak = modelToViewOffset != null
                        ? modelToViewOffset.getCellBreak( column )
                        : null;
                    List<PageElement> elements = tca.cell.getContent();
                    double remaining = availableForCell;
                    // Walks the cell content while subtracting element heights, and cuts at the
                    // first element taller than what remains. The break call gets the space
                    // measured from that element's own top in the cell.
                    for( int i = 0; i < elements.size(); i++ ) {
                        PageElement element = elements.get( i );
                        Rectangle2D bounds = element.getBounds();
                        if( bounds.getHeight() > remaining ) {
                            CellPageBreakPosition cellBreak;
                            if( element instanceof ParagraphView paragraph ) {
                                ParagraphPageBreakPosition breakPosition =
                                    paragraph.getBreakPosition( availableForCell - bounds.getY(), !retriedOnFreshArea );
                                // The cell counts as having content before the cut when the
                                // element is not the first one or the paragraph break lies past
                                // its start.
                                cellBreak = breakPosition != null ? new CellPageBreakPosition(
                                    paragraph.getSource(),
                                    breakPosition,
                                    i > 0 ||
                                        breakPosition.getContinueIndex() > 0 ||
                                        breakPosition.getInTextIndex() > 0 ) : null;
                                // A cut before anything of the cell fits leaves the cell empty on
                                // this page, so the whole row moves instead.
                                if( cellBreak != null && !cellBreak.isCellHasContent() ) {
                                    // cell has no previous positions, then split the complete table.
                                    return new TablePageBreakPosition( cols, currentRow );
                                }
                            } else if( element instanceof TableView innerTable ) {
                                // A nested table that is not the first element, or has no earlier
                                // break, starts fresh with break row -1.
                                TablePageBreakPosition lastBreak = i == 0 && inCellBreak != null
                                    ? inCellBreak.getTableBreakInfo()
                                    : new TablePageBreakPosition( innerTable.source.getColumnCount(), -1 );
                                double innerFreshAreaHeight = Math.max( 0, freshRowAreaHeight - bounds.getY() );
                                TablePageBreakPosition breakPosition =
                                    innerTable.calculateNextBreak( availableForCell - bounds.getY(), lastBreak, innerFreshAreaHeight );
                                // A nested break with nothing to show steps back to the row before
                                // it; a break at row 0 becomes the default break position.
                                if( breakPosition != null && !breakPosition.hasDisplayableContent() ) {
                                    int precedingRow = breakPosition.getBreakRow() - 1;
                                    breakPosition = precedingRow < 0
                                        ? new TablePageBreakPosition()
                                        : new TablePageBreakPosition( innerTable.source.getColumnCount(), precedingRow );
                                }
                                cellBreak = breakPosition != null ? new CellPageBreakPosition(
                                    innerTable.getSource(),
                                    breakPosition,
                                    i > 0 || breakPosition.hasDisplayableContent() ) : null;
                            } else {
                                // Cell content here is only paragraphs or nested tables; any other
                                // element type is treated as an error.
                                throw new IllegalStateException( "Unsupported table-cell page element: " + element.getClass().getName() );
                            }
                            // The cut applies to every column the merged cell covers; the
                            // remaining elements of this cell are not examined.
                            tableBreak.setBreak( tca.startCol, tca.getEndColumn(), cellBreak );
                            break;
                        }
                        remaining -= bounds.getHeight();
                    }
                }
            }
            return tableBreak;
        }
        // all content fit into this view
        return null;
    }

    /**
     * Example: with 1 header row and view rows 0, 4 and 5, row 4 gives true and row 5 gives false,
     * because row 4 precedes it.
     */
    private boolean isFirstNonRepeatingRowInView( int currentRow ) {
        int repeatingHeaderRows = source.getRepeatingHeaderRowCount();
        for( TableRow row : rows ) {
            int rowIndex = row.getRowIndex();
            if( rowIndex >= repeatingHeaderRows && rowIndex < currentRow ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only cells that start in this row. A paragraph passes if its first line fits. A
     * nested table is checked recursively on its row 0. Cells with no content pass.
     */
    private boolean checkAtLeastOneObjetInRow( int currentRow, double availableHeight ) {
        int cols = source.getColumnCount();
        for( int column = 0; column < cols; column++ ) {
            CellMergeData tca = getView( currentRow, column );
            if( tca != null && tca.startCol == column && tca.startRow == currentRow ) {
                List<PageElement> elements = tca.cell.getContent();
                if( elements.size() > 0 ) {
                    PageElement element = elements.get( 0 );
                    if( element instanceof ParagraphView pv ) {
                        ParagraphRow pr = pv.getRow( 0 );
                        if( pr.getHeight() > availableHeight ) {
                            return false;
                        }
                    } else if( !( (TableView)element ).checkAtLeastOneObjetInRow( 0, availableHeight ) ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Example: page height 15000, top and bottom margins 1000 each, and one 500 header row give
     * 12500. The loop stops at the first content row, because header rows lead the list.
     */
    private double getFreshRowAreaHeight() {
        PageProperties page = context.getPageLayout();
        double available = Math.max( 0, page.getPageHeight() - page.getMarginTop() - page.getMarginBottom() );
        int repeatingHeaderRows = source.getRepeatingHeaderRowCount();
        for( TableRow row : rows ) {
            if( row.getRowIndex() >= repeatingHeaderRows ) {
                break;
            }
            available -= row.getRowHeight();
        }
        return Math.max( 0, available );
    }

    @Override
    public TableData getSource() {
        return source;
    }

    @Override
    public Rectangle2D getBounds() {
        // The same offsets as getBoundsInPoints, but the values stay in layout units. The top edge
        // sits one full first line above pageY, and x is shifted left by the first vertical line.
        int firstLine = startPosition != null ? startPosition.getBreakRow() : 0;
        int lastLine = endPosition != null ? endPosition.getBreakRow() : source.getRowCount();
        int topOff = borders.getHorizontalLineHeight( Math.max( firstLine, 0 ) );
        int bottomOff = borders.getHorizontalLineHeight( Math.max( lastLine, 0 ) );
        int leftOff = borders.getVerticalLineWidth( 0 );

        double height = getHeight() + topOff + bottomOff;
        double width = getLayoutWidth();
        double x = getPageX() - leftOff;
        double y = getPageY() - topOff;
        return new Rectangle2D.Double( x, y, width, height );
    }

    /**
     * Maps any grid position to the merged cell covering it. If no view starts there, the source
     * cell's top-left is looked up. This returns null when that top-left row is not in this view.
     */
    private CellMergeData getView( int row, int col ) {
        TableCellView cell = getCell( row, col );
        if( cell != null ) {
            return new CellMergeData( cell, row, col );
        }
        TableCell sourceCell = source.getCell( col, row );
        if( sourceCell != null ) {
            int startRow = sourceCell.getStartRow();
            int startColumn = sourceCell.getStartColumn();
            TableCellView root = getCell( startRow, startColumn );
            if( root != null ) {
                return new CellMergeData( root, startRow, startColumn );
            }
        }
        return null;
    }

    /**
     * Data for a "virtual" merged cell
     */
    private static class CellMergeData {
        private TableCellView cell;
        private int            startRow;
        private int            startCol;

        /**
         * @param cell
         * @param startRow
         * @param startCol
         */
        public CellMergeData( TableCellView cell, int startRow, int startCol ) {
            this.cell = cell;
            this.startRow = startRow;
            this.startCol = startCol;
        }

        /**
         * @return end row (included)
         */
        public int getEndRow() {
            return startRow + cell.getRowSpan() - 1;
        }

        /**
         * @return end column (included)
         */
        public int getEndColumn() {
            return startCol + cell.getColSpan() - 1;
        }
    }

    /**
     * Internal model for a row
     */
    private static class TableRow extends ArrayList<TableCellView> implements Comparable<TableRow> {
        private int     rowIndex;
        private double  rowHeight = 0;
        private boolean exactHeight;
        private int     cellSpacing;

        /**
         * @param rowIndex
         */
        public TableRow( int rowIndex ) {
            this( rowIndex, 0 );
        }

        /**
         * @param rowIndex
         * @param cellSpacing
         */
        public TableRow( int rowIndex, int cellSpacing ) {
            this.rowIndex = rowIndex;
            this.cellSpacing = cellSpacing;
        }

        /**
         * Set height of the row
         *
         * @param height the new height
         * @param exactHeight if true, then don't grow if the content requires more place
         */
        public void setRowHeight( double height, boolean exactHeight ) {
            // Row-spanning cells are skipped here; calcTableViewHeight sets their height from the
            // whole span.
            this.rowHeight = height;
            this.exactHeight = exactHeight;
            stream().filter( c -> c != null && c.getRowSpan() == 1 ).forEach( c -> c.setRowHeight( getCellHeight(), exactHeight ) );
        }

        /**
         * @return rowHeight
         */
        public double getRowHeight() {
            return rowHeight;
        }

        /**
         * @return row height without the cell spacing above and below
         */
        public double getCellHeight() {
            // Example: row height 300 with spacing 20 gives 260; spacing larger than half the row
            // gives 0.
            return Math.max( 0, rowHeight - ( 2 * cellSpacing ) );
        }

        /**
         * @return cellSpacing
         */
        public int getCellSpacing() {
            return cellSpacing;
        }

        /**
         * @return exactHeight
         */
        public boolean isExactHeight() {
            return exactHeight;
        }

        /**
         * @return rowIndex
         */
        public int getRowIndex() {
            return rowIndex;
        }

        @Override
        public String toString() {
            return "Row #" + rowIndex + ", height=" + rowHeight;
        }

        @Override
        public int compareTo( TableRow o ) {
            return rowIndex - o.rowIndex;
        }
    }

}
