package com.inet.docx.document.table;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.CellBorder;
import com.inet.docx.document.elements.style.CellStyle;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.style.StyleTable;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.layout.Layouter;
import com.inet.docx.layout.TableLayouter;
import com.inet.docx.view.drawing.BorderLineExternalWidths;
import com.inet.docx.view.table.TableView;

import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Entire table layout and representation of the Word table.
 */
public class TableData implements DocumentElement
{

    /**
     * Matrix [column][row] of table cells
     */
    private TableCell[][] matrix;

    /**
     * Direct border definitions of the complete table cell spans.
     */
    private CellBorder[][] rowDirectBorders;

    /**
     * Style settings from the document
     */
    private StyleTable styleTable;

    /**
     * Empty cell style as reference
     */
    private CellStyle defaultCellStyle;

    /**
     * Width of all displayed cell columns
     */
    private int[] columnSizes;

    /**
     * Table left indent.
     */
    private int tableIndent;

    private STJcTable.Enum tjc;

    /**
     * May be null; readers then use zero margins.
     */
    private Insets defaultMargins;

    /**
     * Vertical anchor of the table.
     */
    private Anchor verticalAnchor;

    /**
     * Horizontal anchor of the table.
     */
    private Anchor horizontalAnchor;

    /**
     * Number of header rows repeated, as passed to the constructor.
     */
    private int repeatingHeaderRow;

    /**
     * Complete borders.
     */
    private TableBorder borders;

    /**
     * Excel mode if interior borders of cells overrides interior borders of tables.
     */
    private boolean excelStyle = false;

    private boolean autoFit;

    private int preferredTableWidth;

    private int preferredTableWidthPercentage;

    private int preferredTableWidthPercentageReferenceAdjustment;

    private int autoFitStoredGridReferenceAdjustment;

    private boolean bidiVisual;

    /**
     * Per-row settings, indexed by row and sized once in the constructor. Setters throw for rows
     * outside the table, while getters return a default.
     */
    private boolean[] rowCantSplit;

    private int[] rowHeights;

    private int[] rowDirectVerticalMargins;

    private boolean[] rowExactHeights;

    private TableBorder[] rowBorders;

    private int[] rowCellSpacing;

    private int cellSpacing;

    /**
     * Identity-based, so owners are tracked per instance whatever equals or hashCode TableCell
     * defines. Only cells opened with vMerge restart are added.
     */
    private final Set<TableCell> verticalMergeOwners = Collections.newSetFromMap( new IdentityHashMap<>() );

    private TableData()
    {
    }

    /**
     * Creates a {@link TableData} with all basic informations
     * @param columnSizes widths of all columns
     * @param numberOfRows number of all rows of the table
     * @param repeatingHeaderRow the repeating header row count
     * @param horizontalAnchor horizontal position anchor
     * @param verticalAnchor vertical position anchor
     * @param tjc the table justification
     * @param defaultMargins the default margins for the cells
     * @param tableIndent the table indent
     * @param styleTable the style table
     * @param defaultCellStyle an empty default cell style
     */
    public TableData( int[] columnSizes, int numberOfRows, int repeatingHeaderRow, Anchor horizontalAnchor,
                      Anchor verticalAnchor, STJcTable.Enum tjc, Insets defaultMargins, int tableIndent,
                      StyleTable styleTable, CellStyle defaultCellStyle )
    {
        this.repeatingHeaderRow = repeatingHeaderRow;
        matrix = new TableCell[columnSizes.length][numberOfRows];
        rowDirectBorders = new CellBorder[columnSizes.length][numberOfRows];
        rowCantSplit = new boolean[numberOfRows];
        rowHeights = new int[numberOfRows];
        rowDirectVerticalMargins = new int[numberOfRows];
        rowExactHeights = new boolean[numberOfRows];
        rowBorders = new TableBorder[numberOfRows];
        rowCellSpacing = new int[numberOfRows];
        this.columnSizes = columnSizes;
        this.horizontalAnchor = horizontalAnchor;
        this.verticalAnchor = verticalAnchor;
        this.tjc = tjc;
        this.defaultMargins = defaultMargins;
        this.tableIndent = tableIndent;
        this.styleTable = styleTable;
        this.defaultCellStyle = defaultCellStyle;
    }

    /**
     * Sets the complete border of the table
     * @param borders the borders
     */
    public void setBorders( TableBorder borders )
    {
        this.borders = borders;
    }

    /**
     * Gets the complete border of the table
     * @return the border
     */
    public TableBorder getBorders()
    {
        return borders;
    }

    void setRowBorders( int row, TableBorder rowBorder )
    {
        rowBorders[row] = rowBorder;
    }

    /**
     * Overall table cell spacing.
     * @param cellSpacing table spacing or 0 for no spacing
     */
    void setCellSpacing( int cellSpacing )
    {
        // Negative values become 0. This overwrites every per-row spacing, so setRowCellSpacing
        // calls must come after it.
        this.cellSpacing = Math.max( 0, cellSpacing );
        for( int row = 0; row < rowCellSpacing.length; row++ )
        {
            rowCellSpacing[row] = this.cellSpacing;
        }
    }

    void setRowCellSpacing( int row, int spacing )
    {
        rowCellSpacing[row] = Math.max( 0, spacing );
    }

    public int getCellSpacing( int row )
    {
        // Rows outside the table fall back to the table-wide spacing.
        return row >= 0 && row < rowCellSpacing.length ? rowCellSpacing[row] : cellSpacing;
    }

    public boolean hasCellSpacing()
    {
        for( int spacing : rowCellSpacing )
        {
            if( spacing > 0 )
                return true;
        }
        return false;
    }

    /**
     * Gets the border width for all directions.
     * @return the complete external border widths
     */
    public BorderLineExternalWidths getBorderLineExternalWidths()
    {
        // Without table borders every width is 0.
        if( borders == null )
        {
            return new BorderLineExternalWidths( 0.0 );
        }
        double left = getLineWidthFrom( borders.getLeftLine() );
        double right = getLineWidthFrom( borders.getRightLine() );
        double top = getLineWidthFrom( borders.getTopLine() );
        double bottom = getLineWidthFrom( borders.getBottomLine() );

        return new BorderLineExternalWidths( left, right, top, bottom );
    }

    private double getLineWidthFrom( LineProperties line )
    {
        return line == null ? 0.0 : Integer.valueOf( line.getWidth() ).doubleValue();
    }

    /**
     * Gets the excel border style mode
     * @return true if interior borders of cells overrides interior borders of tables
     */
    public boolean isExcelStyle()
    {
        return excelStyle;
    }

    /**
     * Sets the excel border style mode
     * @param excelStyle true sets cell interior borders override table interior borders, false the table border are used
     */
    public void setExcelStyle( boolean excelStyle )
    {
        this.excelStyle = excelStyle;
    }

    public boolean isAutoFit()
    {
        return autoFit;
    }

    void setAutoFit( boolean autoFit )
    {
        this.autoFit = autoFit;
    }

    /**
     * Gets the preferred table width percentage.
     * @return value
     */
    public int getPreferredTableWidthPercentage()
    {
        return preferredTableWidthPercentage;
    }

    void setPreferredTableWidthPercentage( int percentage )
    {
        preferredTableWidthPercentage = Math.max( 0, percentage );
    }

    public int getPreferredTableWidthPercentageReferenceAdjustment()
    {
        return preferredTableWidthPercentageReferenceAdjustment;
    }

    void setPreferredTableWidthPercentageReferenceAdjustment( int adjustment )
    {
        preferredTableWidthPercentageReferenceAdjustment = Math.max( 0, adjustment );
    }

    public int getAutoFitStoredGridReferenceAdjustment()
    {
        return autoFitStoredGridReferenceAdjustment;
    }

    void setAutoFitStoredGridReferenceAdjustment( int adjustment )
    {
        autoFitStoredGridReferenceAdjustment = Math.max( 0, adjustment );
    }

    public boolean isBidiVisual()
    {
        return bidiVisual;
    }

    void setBidiVisual( boolean bidiVisual )
    {
        this.bidiVisual = bidiVisual;
    }

    public int getRepeatingHeaderRowCount()
    {
        return repeatingHeaderRow;
    }

    @Override
    public boolean isKeepParagraphTogetherWithNextParagraph()
    {
        return false;
    }

    public STJcTable.Enum getTableJustification()
    {
        return tjc;
    }

    public int getTableIndent()
    {
        return tableIndent;
    }

    /**
     * Gets the default left cell margin.
     * @return the margin
     */
    public int getDefaultLeftCellMargin()
    {
        // Missing defaults and negative values both give 0.
        return defaultMargins == null ? 0 : Math.max( 0, defaultMargins.left );
    }

    Insets getDefaultCellMargins()
    {
        // Returns a copy so callers cannot change the shared defaults. Without defaults all four
        // margins are 0.
        return defaultMargins != null ? (Insets)defaultMargins.clone() : new Insets( 0, 0, 0, 0 );
    }

    /**
     * Gets the width of all columns.
     * @return the width of all columns.
     */
    public int getWidth()
    {
        int width = 0;
        for( int colWidth : columnSizes )
        {
            width += colWidth;
        }
        return width;
    }

    public int getPreferredTableWidth()
    {
        return preferredTableWidth;
    }

    void setPreferredTableWidth( int width )
    {
        preferredTableWidth = Math.max( 0, width );
    }

    /**
     * Gets the column count
     * @return the count
     */
    public int getColumnCount()
    {
        return columnSizes.length;
    }

    /**
     * Gets the displayed width of a column
     * @param column the number of the column (0..column count-1)
     * @return the width of the column
     */
    public int getColumnSize( int column )
    {
        return columnSizes[column];
    }

    public int getRowCount()
    {
        // Relies on at least one column. A table with no columns throws here.
        return matrix[0].length;
    }

    public boolean isRowCantSplit( int row )
    {
        return row >= 0 && row < rowCantSplit.length && rowCantSplit[row];
    }

    void setRowCantSplit( int row, boolean cantSplit )
    {
        rowCantSplit[row] = cantSplit;
    }

    public int getRowHeight( int row )
    {
        return row >= 0 && row < rowHeights.length ? rowHeights[row] : 0;
    }

    public int getRowDirectVerticalMargins( int row )
    {
        return row >= 0 && row < rowDirectVerticalMargins.length ? rowDirectVerticalMargins[row] : 0;
    }

    public boolean isExactRowHeight( int row )
    {
        return row >= 0 && row < rowExactHeights.length && rowExactHeights[row];
    }

    void setRowHeight( int row, int height, boolean exact )
    {
        rowHeights[row] = Math.max( 0, height );
        // A height of 0 or less is stored as 0 and is never exact.
        rowExactHeights[row] = exact && height > 0;
    }

    /**
     * Gets the table offset for shifting as anchor offset.
     * @return the anchor (the X value is the horizontal and the Y value is the vertical shift)
     */
    public Point2D getAnchorOffset()
    {
        // A missing anchor contributes an offset of 0.
        double x = horizontalAnchor != null ? horizontalAnchor.getOffsetValue() : 0;
        double y = verticalAnchor != null ? verticalAnchor.getOffsetValue() : 0;
        return new Point2D.Double( x, y );
    }

    /**
     * Adds a {@link TableCell} to the table. The cell will be added for the spanning columns and rows which are defined with
     * {@link TableCell#getStartColumn()}, {@link TableCell#getEndColumn()}, {@link TableCell#getStartRow()} and
     * {@link TableCell#getEndRow()}.
     * @param tableCell the table cell to add
     */
    public void addCell( TableCell tableCell )
    {
        // The span is clipped to the grid, and parts outside it are dropped.
        for( int column = Math.max( tableCell.getStartColumn(), 0 );
                column <= Math.min( tableCell.getEndColumn(), getColumnCount() - 1 ); column++ )
        {
            for( int row = Math.max( tableCell.getStartRow(), 0 );
                    row <= Math.min( tableCell.getEndRow(), getRowCount() - 1 ); row++ )
            {
                matrix[column][row] = tableCell;
            }
        }
        // The inherited border is copied from the style before resolveCellBorder replaces the
        // style border with the resolved one. This keeps the cell's own lines available for later
        // re-resolution.
        CellBorder styleBorder = tableCell.getCellStyle().getBorder();
        tableCell.setInheritedBorder( styleBorder != null ? styleBorder.clone() : null );
        resolveCellBorder( tableCell );
    }

    /**
     * Appends a {@link TableCell} to a row.
     * @param rowNumber row which is filled
     * @param tc the table cell of the Document
     * @param cellStyleTypes style-types of the table to receive the CellStyle.
     * @param themeColors theme colors of the theme
     * @return the recently added cell.
     */
    public TableCell addCell( int rowNumber, CTTc tc, List<StyleTable.CellType> cellStyleTypes,
            HashMap<String, Color> themeColors )
    {
        int currentColumnStart = -1;
        for( int column = 0; column < matrix.length; column++ )
        {
            // The cell goes into the first empty slot of the row. With no empty slot the start
            // column stays -1.
            if( matrix[column][rowNumber] == null )
            { // free cell
                currentColumnStart = column;
                break;
            }
        }
        // The table default margins are passed as the inherited margins.
        return addCell( rowNumber, currentColumnStart, tc, cellStyleTypes, defaultMargins, themeColors );
    }

    TableCell addCell( int rowNumber, int currentColumnStart, CTTc tc, List<StyleTable.CellType> cellStyleTypes,
            Insets inheritedMargins, HashMap<String, Color> themeColors )
    {
        int currentColumnEnd = currentColumnStart;
        boolean verticalMergeContinuationRequested = false;
        boolean verticalMergeRestart = false;
        STTextDirection.Enum textDirection = null;
        CellStyle cellStyle = null;
        Color bgColor = null;
        CTTcPr tcpr = null;
        if( tc != null && tc.isSetTcPr() )
        {
            tcpr = tc.getTcPr();
            CTTextDirection textDirectionDefinition =
                TablePropertyResolver.getLastChild( tcpr, "textDirection", CTTextDirection.class );
            if( textDirectionDefinition != null )
                textDirection = textDirectionDefinition.getVal();
            CTDecimalNumber gridSpan = TablePropertyResolver.getLastChild( tcpr, "gridSpan", CTDecimalNumber.class );
            if( gridSpan != null && gridSpan.getVal() != null )
                currentColumnEnd += Math.max( 1, gridSpan.getVal().intValue() ) - 1;
            if( cellStyleTypes != null && styleTable != null )
                cellStyle = styleTable.getCellStyle( cellStyleTypes ).clone();
            else
                cellStyle = defaultCellStyle.clone();
            CTVMerge verticalMerge = TablePropertyResolver.getLastChild( tcpr, "vMerge", CTVMerge.class );
            if( verticalMerge != null )
            {
                verticalMergeRestart = STMerge.RESTART.equals( verticalMerge.getVal() );
                verticalMergeContinuationRequested = !verticalMergeRestart;
            }
            CTShd shd = TablePropertyResolver.getLastChild( tcpr, "shd", CTShd.class );
            if( shd != null )
            {
                STShd.Enum shdVal = shd.getVal();
                Object color = shd.getFill();
                // Clear shading with an auto fill means white. Otherwise the fill is used, falling
                // back to the color attribute when no fill is given.
                if( shdVal == STShd.CLEAR && "auto".equals( color ) )
                    bgColor = Color.WHITE;
                else
                {
                    if( color == null )
                        color = shd.getColor();
                    bgColor = Util.getColor( shdVal, color, color, shd.getThemeFill(), themeColors );
                }
            }
            CTVerticalJc vertAlign = TablePropertyResolver.getLastChild( tcpr, "vAlign", CTVerticalJc.class );
            if( vertAlign != null )
            {
                STVerticalJc.Enum vA = vertAlign.getVal();
                cellStyle.setVerticalAlign( vA );
            }
            applyDirectCellLayoutPolicies( tcpr, cellStyle );
        }
        else
        {
            if( cellStyleTypes != null && styleTable != null )
                cellStyle = styleTable.getCellStyle( cellStyleTypes ).clone();
            else
                cellStyle = defaultCellStyle.clone();
        }

        if( textDirection == null )
        {
            textDirection = cellStyle.getTextDirection();
        }

        CellBorder styleBorder = cellStyle.getBorder();
        if( styleBorder != null )
        {
            // bidiVisual is read here and again for the direct borders below, so setBidiVisual has
            // to run before cells are added. Cells added earlier keep unmirrored borders.
            cellStyle.setBorder( styleBorder.forBidiVisual( bidiVisual ) );
        }

        // Margins are layered: the inherited table defaults, then the cell style, then the direct
        // tcMar on top.
        Insets resolvedMargin = cellStyle.resolveMargin( inheritedMargins );
        CTTcMar directMargin = TablePropertyResolver.getLastChild( tcpr, "tcMar", CTTcMar.class );
        if( directMargin != null )
        {
            resolvedMargin = TableMarginResolver.resolve( resolvedMargin, directMargin );
            // Resolving against null gives only the cell's own tcMar. The row keeps the largest
            // direct top plus bottom of any of its cells, with negative parts counted as 0. For
            // example, top 100 and bottom 50 in one cell and 120 and 0 in another give 150.
            Insets directInsets = TableMarginResolver.resolve( null, directMargin );
            rowDirectVerticalMargins[rowNumber] = Math.max( rowDirectVerticalMargins[rowNumber],
                    Math.max( 0, directInsets.top ) + Math.max( 0, directInsets.bottom ) );
        }
        cellStyle.setMargin( resolvedMargin );

        TableCell previousCell =
            rowNumber > 0 && currentColumnStart >= 0 ? matrix[currentColumnStart][rowNumber - 1] : null;
        // A continuation joins the cell above only when that cell was opened by vMerge restart and
        // still reaches the previous row. A continuation in the first row, under a plain cell or
        // under an empty slot becomes a new cell of its own.
        boolean verticalMergeContinuation = verticalMergeContinuationRequested && previousCell != null
                && previousCell.getEndRow() >= rowNumber - 1 && verticalMergeOwners.contains( previousCell );
        TableCell tcInternal;
        if( verticalMergeContinuation )
        {
            // Only a cell started by vMerge val="restart" may be extended by
            // the following vMerge continuation cells.
            tcInternal = previousCell;
            // The merged cell keeps its inherited top, left and right edges but takes the bottom
            // line from the continuation cell's style, so the bottom edge always follows the
            // lowest merged row.
            CellBorder inheritedBorder = tcInternal.getInheritedBorder() != null
                    ? tcInternal.getInheritedBorder().clone()
                    : CellBorder.NO_BORDER.clone();
            CellBorder continuationBorder = cellStyle.getBorder();
            if( continuationBorder != null )
            {
                inheritedBorder.setBottomLine( continuationBorder.getBottomLine() );
            }
            tcInternal.setInheritedBorder( inheritedBorder );
        }
        else
        {
            tcInternal = new TableCell( this, currentColumnStart, rowNumber, cellStyle );
        }

        CellBorder rowDirectBorder = null;
        CTTcBorders directBorders = TablePropertyResolver.getLastChild( tcpr, "tcBorders", CTTcBorders.class );
        if ( directBorders != null )
        {
            rowDirectBorder = new CellBorder( null, directBorders, themeColors, bidiVisual );
        }

        // A continuation leaves the owner's direct border alone. Its own tcBorders only go into
        // rowDirectBorders for this row, where getSeparatedCellBorder,
        // getCollapsedVerticalCellBorder and the bottom edge in resolveCellBorder pick them up.
        if ( !verticalMergeContinuation )
        {
            tcInternal.setDirectBorder( rowDirectBorder );
        }

        int width = 0;
        // The width is the sum of the covered grid columns. Columns of 300 and 500 spanned by one
        // cell give 800.
        for( int i = currentColumnStart < 0 ? 0 : currentColumnStart; i <= currentColumnEnd; i++ )
        {
            matrix[i][rowNumber] = tcInternal;
            rowDirectBorders[i][rowNumber] = rowDirectBorder;
            width += columnSizes[i];
        }
        CTTblWidth directWidth = TablePropertyResolver.getLastChild( tcpr, "tcW", CTTblWidth.class );
        // The tcW width is used only when the covered grid columns sum to 0.
        if( width == 0 && directWidth != null )
        {
            width = Util.getInt( directWidth.getW() );
        }
        if( bgColor != null )
        {
            tcInternal.setBackgroundColor( bgColor );
        }
        tcInternal.setWidth( width );
        tcInternal.setTextDirection( textDirection );
        tcInternal.setEndColumn( currentColumnEnd );
        // Each continuation moves the owner's end row down to the current row, so a restart
        // followed by two continuations spans three rows.
        tcInternal.setEndRow( rowNumber );
        if( verticalMergeRestart )
        {
            verticalMergeOwners.add( tcInternal );
        }
        resolveCellBorder( tcInternal );
        return tcInternal;
    }

    /**
     * Applies the direct noWrap, tcFitText and hideMark settings of a cell to its style.
     * @param properties the cell properties
     * @param style the cell style to change
     */
    private static void applyDirectCellLayoutPolicies( CTTcPr properties, CellStyle style )
    {
        CTOnOff noWrap = TablePropertyResolver.getLastChild( properties, "noWrap", CTOnOff.class );
        if( noWrap != null )
        {
            // noWrap switched on means the text does not wrap. Results are compared with
            // Boolean.TRUE, so a null result counts as false.
            style.setTextWrapping( !Boolean.TRUE.equals( Util.getBooleanForOnOff( noWrap, true ) ) );
        }
        CTOnOff fitText = TablePropertyResolver.getLastChild( properties, "tcFitText", CTOnOff.class );
        if( fitText != null )
        {
            style.setFitText( Boolean.TRUE.equals( Util.getBooleanForOnOff( fitText, true ) ) );
        }
        CTOnOff hideMark = TablePropertyResolver.getLastChild( properties, "hideMark", CTOnOff.class );
        if( hideMark != null )
        {
            style.setHideMark( Boolean.TRUE.equals( Util.getBooleanForOnOff( hideMark, true ) ) );
        }
    }

    /**
     * Merge two horizontally consecutive table slots into the owner of the first slot.
     * The result occupies the complete source grid range.
     *
     * @param restartCell current owner of the first source slot
     * @param continuationCell source cell spanning the continued second slot
     */
    void mergeHorizontalCells( TableCell restartCell, TableCell continuationCell )
    {
        // Only cells with the same start row whose columns touch are merged. Any other pair is
        // left as it is.
        if( restartCell == null || continuationCell == null
                || restartCell.getStartRow() != continuationCell.getStartRow()
                || restartCell.getEndColumn() + 1 != continuationCell.getStartColumn() )
        {
            return;
        }

        int row = restartCell.getStartRow();
        // Only the start row's slots of the continuation cell are pointed at the restart cell.
        for( int column = continuationCell.getStartColumn(); column <= continuationCell.getEndColumn();
                column++ )
        {
            matrix[column][row] = restartCell;
        }
        restartCell.setEndColumn( continuationCell.getEndColumn() );
        restartCell.setWidth( restartCell.getWidth() + continuationCell.getWidth() );

        CellBorder restartInherited = restartCell.getInheritedBorder();
        CellBorder continuationInherited = continuationCell.getInheritedBorder();
        if( restartInherited != null && continuationInherited != null )
        {
            CellBorder mergedInherited = restartInherited.clone();
            // The merged inherited border keeps the first cell's top, bottom and left lines and
            // takes the right line from the continuation. When either cell has no inherited
            // border, the first cell's stays as it is.
            mergedInherited.setRightLine( continuationInherited.getRightLine() );
            restartCell.setInheritedBorder( mergedInherited );
        }

        // The merged direct border takes the right edge of the continuation cell
        // and keeps the other edges of the first cell.
        CellBorder continuationDirect = continuationCell.getDirectBorder();
        if( continuationDirect != null )
        {
            CellBorder restartDirect = restartCell.getDirectBorder();
            CellBorder mergedDirect = restartDirect != null
                    ? restartDirect.clone()
                    : new CellBorder( null, null, null, null );
            mergedDirect.setRightLine( continuationDirect.getRightLine() );
            restartCell.setDirectBorder( mergedDirect );
            // Stored at the restart cell's start column, the only column getRowDirectBorder reads.
            rowDirectBorders[restartCell.getStartColumn()][row] = mergedDirect;
        }

        resolveCellBorder( restartCell );
    }

    /**
     * Resolve border-collapse borders for all cell styles.
     */
    void resolveCellBorders()
    {
        // Border resolution reads cell spacing, row borders and neighbouring cells, so this pass
        // has to run again after any of them change. Each cell is resolved once, at its top-left
        // slot.
        for( int row = 0; row < getRowCount(); row++ )
        {
            for( int column = 0; column < getColumnCount(); column++ )
            {
                TableCell cell = matrix[column][row];
                if( cell != null && cell.getStartColumn() == column && cell.getStartRow() == row )
                {
                    resolveCellBorder( cell );
                }
            }
        }
    }

    /**
     * Creates the {@link CellBorder} for a cell and store it into the style.
     * @param cell the cell for separated border creation.
     */
    private void resolveCellBorder( TableCell cell )
    {
        if( cell == null || cell.getCellStyle() == null )
        {
            return;
        }
        CellBorder inherited = cell.getInheritedBorder();
        CellBorder resolved =
            inherited != null ? inherited.clone() : CellBorder.NO_BORDER.clone();
        int startRow = cell.getStartRow();
        int endRow = cell.getEndRow();
        int startColumn = cell.getStartColumn();
        int endColumn = cell.getEndColumn();
        TableBorder topBorders = getEffectiveBorders( startRow );
        TableBorder bottomBorders = getEffectiveBorders( endRow );
        // Table and row borders are merged into the cell edges only when the start row has no cell
        // spacing. With spacing, cells keep their inherited and direct lines.
        if( getCellSpacing( startRow ) == 0 )
        {
            // Row 0 takes the table top line. A lower cell takes the inside horizontal line only
            // when a different cell sits above it, so an empty slot above leaves the inherited top
            // edge.
            if( topBorders != null && ( startRow == 0 || hasAdjacentCellAbove( cell ) ) )
            {
                LineProperties tableLine = startRow == 0 ? topBorders.getTopLine() : topBorders.getInsideHorizontal();
                resolved.setTopLine( resolveTableBorderLine( tableLine, resolved.getTopLine() ) );
            }
            // The last row takes the table bottom line. Any other row takes the inside horizontal
            // line only when a different cell sits below, read from the borders of the end row.
            if( bottomBorders != null && ( endRow == getRowCount() - 1 || hasAdjacentCellBelow( cell ) ) )
            {
                LineProperties tableLine =
                    endRow == getRowCount() - 1 ? bottomBorders.getBottomLine() : bottomBorders.getInsideHorizontal();
                resolved.setBottomLine( resolveTableBorderLine( tableLine, resolved.getBottomLine() ) );
            }
            // Outer left and right lines go to the first and last occupied slots of the start row,
            // not to the grid edge. A row that begins or ends with empty slots therefore still
            // gets its outer border. Left and right edges use the start row's borders even for
            // cells spanning several rows.
            boolean startsAtOccupiedBoundary = startColumn == getFirstOccupiedColumn( startRow );
            if( topBorders != null && ( startsAtOccupiedBoundary || hasAdjacentCellLeft( cell ) ) )
            {
                LineProperties tableLine =
                    startsAtOccupiedBoundary ? topBorders.getLeftLine() : topBorders.getInsideVertical();
                resolved.setLeftLine( resolveTableBorderLine( tableLine, resolved.getLeftLine() ) );
            }
            boolean endsAtOccupiedBoundary = endColumn == getLastOccupiedColumn( startRow );
            if( topBorders != null && ( endsAtOccupiedBoundary || hasAdjacentCellRight( cell ) ) )
            {
                LineProperties tableLine =
                    endsAtOccupiedBoundary ? topBorders.getRightLine() : topBorders.getInsideVertical();
                resolved.setRightLine( resolveTableBorderLine( tableLine, resolved.getRightLine() ) );
            }
        }
        CellBorder startDirect = getRowDirectBorder( cell, startRow );
        // Direct borders win over everything. The start row's entry, or else the cell's own direct
        // border, fills every edge it defines. The bottom line is then taken from the end row's
        // entry, so a vertically merged cell draws the bottom set on its last row.
        applyDirectBorder( resolved, startDirect != null ? startDirect : cell.getDirectBorder() );
        CellBorder endDirect = getRowDirectBorder( cell, endRow );
        if( endDirect != null && endDirect.getBottomLine() != null )
        {
            resolved.setBottomLine( endDirect.getBottomLine() );
        }
        cell.getCellStyle().setBorder( resolved );
    }

    /**
     * Resolves a cell edge against the effective table edge.
     *
     * @param tableLine effective table/row border line or {@code null}
     * @param cellStyleLine cell style border line
     * @return {@code cellStyleLine} when it is a real line and either the excel style is active or
     *         {@code tableLine} is missing or empty, otherwise {@code tableLine}
     */
    private LineProperties resolveTableBorderLine( LineProperties tableLine, LineProperties cellStyleLine )
    {
        // Lines are compared by identity with EMPTY_LINE. A cell line wins over the table line
        // only in excel style or when the table gives no real line. In every other case the table
        // line is returned, even when it is null.
        if( cellStyleLine != null && cellStyleLine != LineProperties.EMPTY_LINE
                && ( excelStyle || tableLine == null || tableLine == LineProperties.EMPTY_LINE ) )
        {
            return cellStyleLine;
        }
        return tableLine;
    }

    /**
     * Gets the TableBorders defined separately for the row. If no row separated border definition is available
     * the border definitions of the whole Table are returned.
     * See {@link #setRowBorders(int, TableBorder)}.
     * @param row row for which row horizontal border
     * @return TableBorders row separated row border definitions
     */
    public TableBorder getEffectiveBorders( int row )
    {
        return row >= 0 && row < rowBorders.length && rowBorders[row] != null ? rowBorders[row] : borders;
    }

    /**
     * Gets the CellBorder separated for only the row defined.
     * @param cell table cell which had applied the border
     * @param row row which defined borders separated for this cell
     * @return CellBorder the special borders
     */
    public CellBorder getSeparatedCellBorder( TableCell cell, int row )
    {
        CellBorder inherited = cell.getInheritedBorder();
        CellBorder result =
            inherited != null ? inherited.clone() : CellBorder.NO_BORDER.clone();
        if( row < cell.getStartRow() || row > cell.getEndRow() )
        {
            // The result still carries the inherited lines, without any direct border.
            return result; // do not add cell only separated row, cell does not belong to the row at all.
        }
        CellBorder direct = getRowDirectBorder( cell, row );
        // For rows other than the start row only the row entry counts. The cell's own direct
        // border applies to its start row alone.
        if( direct == null && row == cell.getStartRow() )
        {
            direct = cell.getDirectBorder();
        }
        applyDirectBorder( result, direct );

        return result;
    }

    /**
     * Gets the border line that draws a left/right cell edge in the given row when
     * collapsing is active.
     */
    public LineProperties getCollapsedVerticalCellBorder( TableCell cell, int row, boolean leftSide )
    {
        CellBorder resolved = cell.getCellStyle().getBorder();
        LineProperties fallback = leftSide ? resolved.getLeftLine() : resolved.getRightLine();
        // Outside the cell's row span, or with cell spacing in that row, the resolved edge is
        // returned unchanged.
        if( row < cell.getStartRow() || row > cell.getEndRow() || getCellSpacing( row ) > 0 )
        {
            return fallback;
        }

        CellBorder direct = getRowDirectBorder( cell, row );
        if( direct == null && row == cell.getStartRow() )
        {
            direct = cell.getDirectBorder();
        }
        LineProperties directLine =
            direct == null ? null : ( leftSide ? direct.getLeftLine() : direct.getRightLine() );
        // A direct line of style NONE does not count here and falls through to the row borders.
        if( directLine != null && !directLine.isLineStyle( LineStyle.NONE ) )
        {
            return directLine;
        }
        // Without a direct line, single row cells and rows without own borders keep the resolved edge.
        if( directLine == null && ( cell.getStartRow() == cell.getEndRow() || rowBorders[row] == null
                || rowBorders[row] == borders ) )
        {
            return fallback;
        }

        TableBorder rowBorder = getEffectiveBorders( row );
        if( rowBorder == null )
        {
            return fallback;
        }
        // The outer lines go to the first and last occupied slots of the row. An inner edge takes
        // the inside vertical line only when a different cell is next to it.
        if( leftSide && cell.getStartColumn() == getFirstOccupiedColumn( row ) )
        {
            return rowBorder.getLeftLine();
        }
        if( !leftSide && cell.getEndColumn() == getLastOccupiedColumn( row ) )
        {
            return rowBorder.getRightLine();
        }
        int adjacentColumn = leftSide ? cell.getStartColumn() - 1 : cell.getEndColumn() + 1;
        if( adjacentColumn >= 0 && adjacentColumn < getColumnCount() )
        {
            TableCell adjacent = matrix[adjacentColumn][row];
            if( adjacent != null && adjacent != cell )
            {
                return rowBorder.getInsideVertical();
            }
        }
        return fallback;
    }

    private int getFirstOccupiedColumn( int row )
    {
        if( row < 0 || row >= getRowCount() )
        {
            return -1;
        }
        for( int column = 0; column < getColumnCount(); column++ )
        {
            if( matrix[column][row] != null )
            {
                return column;
            }
        }
        return -1;
    }

    private int getLastOccupiedColumn( int row )
    {
        if( row < 0 || row >= getRowCount() )
        {
            return -1;
        }
        for( int column = getColumnCount() - 1; column >= 0; column-- )
        {
            if( matrix[column][row] != null )
            {
                return column;
            }
        }
        return -1;
    }

    private CellBorder getRowDirectBorder( TableCell cell, int row )
    {
        if( rowDirectBorders == null || row < 0 || row >= getRowCount() )
        {
            return null;
        }
        int column = cell.getStartColumn();
        return column >= 0 && column < rowDirectBorders.length ? rowDirectBorders[column][row] : null;
    }

    private boolean hasAdjacentCellAbove( TableCell cell )
    {
        if( cell.getStartRow() <= 0 )
        {
            return false;
        }
        for( int column = cell.getStartColumn(); column <= cell.getEndColumn(); column++ )
        {
            TableCell adjacent = matrix[column][cell.getStartRow() - 1];
            if( adjacent != null && adjacent != cell )
            {
                return true;
            }
        }
        return false;
    }

    private boolean hasAdjacentCellBelow( TableCell cell )
    {
        if( cell.getEndRow() >= getRowCount() - 1 )
        {
            return false;
        }
        for( int column = cell.getStartColumn(); column <= cell.getEndColumn(); column++ )
        {
            TableCell adjacent = matrix[column][cell.getEndRow() + 1];
            if( adjacent != null && adjacent != cell )
            {
                return true;
            }
        }
        return false;
    }

    private boolean hasAdjacentCellLeft( TableCell cell )
    {
        if( cell.getStartColumn() <= 0 )
        {
            return false;
        }
        for( int row = cell.getStartRow(); row <= cell.getEndRow(); row++ )
        {
            TableCell adjacent = matrix[cell.getStartColumn() - 1][row];
            if( adjacent != null && adjacent != cell )
            {
                return true;
            }
        }
        return false;
    }

    private boolean hasAdjacentCellRight( TableCell cell )
    {
        if( cell.getEndColumn() >= getColumnCount() - 1 )
        {
            return false;
        }
        for( int row = cell.getStartRow(); row <= cell.getEndRow(); row++ )
        {
            TableCell adjacent = matrix[cell.getEndColumn() + 1][row];
            if( adjacent != null && adjacent != cell )
            {
                return true;
            }
        }
        return false;
    }

    private static void applyDirectBorder( CellBorder target, CellBorder direct )
    {
        if( direct == null )
        {
            return;
        }
        if( direct.getTopLine() != null )
        {
            target.setTopLine( direct.getTopLine() );
        }
        if( direct.getLeftLine() != null )
        {
            target.setLeftLine( direct.getLeftLine() );
        }
        if( direct.getBottomLine() != null )
        {
            target.setBottomLine( direct.getBottomLine() );
        }
        if( direct.getRightLine() != null )
        {
            target.setRightLine( direct.getRightLine() );
        }
        if( direct.getTopLeft2BottomRightLine() != null )
        {
            target.setTopLeft2BottomRightLine( direct.getTopLeft2BottomRightLine() );
        }
        if( direct.getTopRight2BottomLeftLine() != null )
        {
            target.setTopRight2BottomLeftLine( direct.getTopRight2BottomLeftLine() );
        }
    }

    /**
     * Gets a {@link TableCell} defined as column and row in the Table.
     * @param column the column (defined are covered columns as spanning also)
     * @param row the row (defined are covered rows as spanning also)
     * @return the table cell or null, if the cell is not defined
     */
    public TableCell getCell( int column, int row )
    {
        return matrix[column][row];
    }

    /**
     * Tables are never empty.
     */
    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * Clone the table.
     * @return the new object
     */
    @Override
    public DocumentElement clone()
    {
        TableData td = new TableData();
        td.repeatingHeaderRow = repeatingHeaderRow;
        td.excelStyle = excelStyle;
        td.verticalAnchor = verticalAnchor;
        td.horizontalAnchor = horizontalAnchor;
        td.tjc = tjc;
        td.defaultMargins = defaultMargins;
        td.tableIndent = tableIndent;
        td.autoFit = autoFit;
        td.preferredTableWidthPercentage = preferredTableWidthPercentage;
        td.preferredTableWidthPercentageReferenceAdjustment = preferredTableWidthPercentageReferenceAdjustment;
        td.autoFitStoredGridReferenceAdjustment = autoFitStoredGridReferenceAdjustment;
        td.preferredTableWidth = preferredTableWidth;
        td.bidiVisual = bidiVisual;
        td.rowCantSplit = rowCantSplit.clone();
        td.rowHeights = rowHeights.clone();
        td.rowDirectVerticalMargins = rowDirectVerticalMargins.clone();
        td.rowExactHeights = rowExactHeights.clone();
        // The row arrays are copied. The TableBorder objects, the table borders, style table,
        // default style, margins and the column width array are shared with the original.
        td.rowBorders = rowBorders.clone();
        td.rowCellSpacing = rowCellSpacing.clone();
        td.cellSpacing = cellSpacing;
        td.borders = borders;
        td.styleTable = styleTable;
        td.defaultCellStyle = defaultCellStyle;
        td.columnSizes = columnSizes;
        td.matrix = new TableCell[columnSizes.length][getRowCount()];
        td.rowDirectBorders = new CellBorder[columnSizes.length][getRowCount()];
        // Row-major order visits a cell's top-left slot before any slot it covers. Covered slots
        // can therefore look up the already cloned owner in the copy.
        for( int row = 0; row < getRowCount(); row++ )
        {
            for( int column = 0; column < columnSizes.length; column++ )
            {
                CellBorder rowDirectBorder = rowDirectBorders[column][row];
                // Row direct borders are cloned per slot, so a border that filled several slots
                // becomes separate copies.
                td.rowDirectBorders[column][row] = rowDirectBorder != null ? rowDirectBorder.clone() : null;
                TableCell tca = getCell( column, row );
                if( tca != null )
                {
                    if( tca.getStartRow() == row && tca.getStartColumn() == column )
                    {
                        tca = tca.clone( td );
                    }
                    else
                    {
                        tca = td.getCell( tca.getStartColumn(), tca.getStartRow() );
                    }
                    td.matrix[column][row] = tca;
                }
            }
        }
        return td;
    }

    /**
     * Gets the layouter for this element
     * @return the layouter
     */
    @Override
    public Layouter<TableView> getLayouter()
    {
        // A new layouter is created on every call.
        return new TableLayouter( this );
    }

    @Override
    public Spacing getSpacing()
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "Table " + getColumnCount() + "x" + getRowCount();
    }

    public Anchor getVerticalAnchor()
    {
        return verticalAnchor;
    }

    public Anchor getHorizontalAnchor()
    {
        return horizontalAnchor;
    }
}
