package com.inet.docx.view.table;

import com.inet.docx.document.elements.style.CellBorder;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.subelements.drawing.SimpleLine;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;

import java.awt.Color;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance of this class is used by a whole table to calculate the cell positions and border sizes of a table.
 */
public class TableViewBorders {

    private int columns;

    private int rows;

    private LineProperties[][] lineMatrixHorizontal;

    private LineProperties[][] lineMatrixVertical;

    /** Matrix to indicate which horizontal borders are not allowed to change, when a cell claims them. */
    private boolean[][] claimedHorizontal;

    /** Matrix to indicate which vertical borders are not allowed to change, when a cell claims them. */
    private boolean[][] claimedVertical;

    private List<DiagonalLine> diagonalLines = new ArrayList<>();

    private List<SpacedCellBorder> spacedCellBorders = new ArrayList<>();

    private List<SpacedDiagonalLine> spacedDiagonalLines = new ArrayList<>();

    private TableData source;

    /** view row, starting at 0, to source row */
    private int[] sourceRows;

    /**
     * table line styles with the width ratios of their line and gap parts
     */
    private static final Map<LineStyle, double[]> BORDER_STYLE = new HashMap<>();
    static {
        double[] singleLine = { 1 };
        BORDER_STYLE.put(LineStyle.DASHDOTSTROKED, singleLine);
        BORDER_STYLE.put(LineStyle.DASHED, singleLine);
        BORDER_STYLE.put(LineStyle.DASHEDSMALL, singleLine);
        BORDER_STYLE.put(LineStyle.DASHLONG, singleLine);
        BORDER_STYLE.put(LineStyle.DASHSMALLGAP, singleLine);
        BORDER_STYLE.put(LineStyle.DOT, singleLine);
        BORDER_STYLE.put(LineStyle.DOTDASH, singleLine);
        BORDER_STYLE.put(LineStyle.DOTDASHLONG, singleLine);
        BORDER_STYLE.put(LineStyle.DOTDOTDASH, singleLine);
        BORDER_STYLE.put(LineStyle.DOTTED, singleLine);
        BORDER_STYLE.put(LineStyle.SINGLE, singleLine);
        BORDER_STYLE.put(LineStyle.THICK, singleLine);
        BORDER_STYLE.put(LineStyle.WAVE, singleLine);

        BORDER_STYLE.put(LineStyle.DOUBLE, new double[] { 1, 1, 1 });
        BORDER_STYLE.put(LineStyle.DOUBLEWAVE, new double[] { 1, 1, 1 });
        BORDER_STYLE.put(LineStyle.THICKTHINSMALLGAP, new double[] { 1, 1, 5 });
        BORDER_STYLE.put(LineStyle.THICKTHINMEDIUMGAP, new double[] { 1, 2, 4 });
        BORDER_STYLE.put(LineStyle.THICKTHINLARGEGAP, new double[] { 1, 3, 3 });
        BORDER_STYLE.put(LineStyle.THINTHICKSMALLGAP, new double[] { 5, 1, 1 });
        BORDER_STYLE.put(LineStyle.THINTHICKMEDIUMGAP, new double[] { 4, 2, 1 });
        BORDER_STYLE.put(LineStyle.THINTHICKLARGEGAP, new double[] { 3, 3, 1 });

        BORDER_STYLE.put(LineStyle.TRIPLE, new double[] { 1, 1, 1, 1, 1 });
        BORDER_STYLE.put(LineStyle.THINTHICKTHINLARGEGAP, new double[] { 1, 3, 3, 3, 1 });
        BORDER_STYLE.put(LineStyle.THINTHICKTHINMEDIUMGAP, new double[] { 1, 2, 5, 2, 1 });
        BORDER_STYLE.put(LineStyle.THINTHICKTHINSMALLGAP, new double[] { 1, 1, 7, 1, 1 });
    }

    /**
     * Without a source table there is no row mapping, no cell spacing and no outer table border.
     */
    public TableViewBorders(int columns, int rows) {
        this(null, columns, rows);
    }

    public TableViewBorders(TableData source, int rows) {
        this(source, source.getColumnCount(), rows);
    }

    private TableViewBorders(TableData source, int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        this.source = source;

        // Both matrices are indexed column first. There are rows + 1 horizontal lines per column
        // and columns + 1 vertical lines per row.
        this.lineMatrixHorizontal = new LineProperties[columns][rows + 1];
        this.lineMatrixVertical = new LineProperties[columns + 1][rows];
        this.claimedHorizontal = new boolean[columns][rows + 1];
        this.claimedVertical = new boolean[columns + 1][rows];
        this.sourceRows = new int[rows];
        // -1 marks a view row without a mapped source row. getSourceRow then falls back to the
        // view index.
        Arrays.fill(sourceRows, -1);
    }

    /**
     * Adds the view row, starting at 0, together with its matching source row.
     *
     * @param viewRow view row, starting at 0
     * @param sourceRow source row, starting at 0
     */
    public void setSourceRow(int viewRow, int sourceRow) {
        // Rows outside the view are ignored silently.
        if (viewRow >= 0 && viewRow < sourceRows.length) {
            sourceRows[viewRow] = sourceRow;
        }
    }

    /**
     * Gets the sizing information for a table cell. The cell borders give the space which is required for the borders on all four sides of the cell.
     *
     * @param tc the table cell
     * @param rowOffset the offset of the first row of this view.
     * @param isXLStable boolean, if true the top and bottom border sizes are zero.
     * @return the cell borders object which gives further information of the position of borders in a cell.
     */
    public CellBorders getCellBorders(TableCell tc, int rowOffset, boolean isXLStable) {
        // Without a source table, rows are shifted by rowOffset. With one, they come from the
        // sourceRows mapping, and rowOffset is ignored. endRow is exclusive here.
        int startRow = source == null ? tc.getStartRow() - rowOffset : getFirstViewRow(tc);
        int startCol = tc.getStartColumn();
        int endRow = source == null ? tc.getEndRow() + 1 - rowOffset : getLastViewRow(tc) + 1;
        int endCol = tc.getEndColumn() + 1;

        Insets separatedInsets = getMixedSpacingBorderInsets(tc, startRow, startCol, endRow, endCol);

        return new CellBorders(startRow, startCol, endRow - startRow, endCol - startCol, isXLStable, separatedInsets);
    }

    /**
     * Gets border insets for cells whose first or last source row has a cell spacing, otherwise null.
     */
    private Insets getMixedSpacingBorderInsets(TableCell cell, int startRow, int startColumn, int endRow, int endColumn) {
        if (source == null) {
            return null;
        }

        int startSpacing = source.getCellSpacing(cell.getStartRow());
        int endSpacing = source.getCellSpacing(cell.getEndRow());
        if (startSpacing == 0 && endSpacing == 0) {
            return null;
        }

        CellBorder startBorder = source.getSeparatedCellBorder(cell, cell.getStartRow());
        CellBorder endBorder = source.getSeparatedCellBorder(cell, cell.getEndRow());
        // A spaced row uses half of its own separated border, rounded up (for example, 5 gives 3).
        // A row without spacing uses half the shared grid line, with bottom and right rounded up,
        // so two neighbours sum to the full width (15 gives 7 + 8).
        int top = startSpacing > 0 ? halfWidth(startBorder.getTopLine()) : getHorizontalLineHeight(startRow) / 2;
        int left = startSpacing > 0 ? halfWidth(startBorder.getLeftLine()) : getVerticalLineWidth(startColumn) / 2;
        int bottom = endSpacing > 0 ? halfWidth(endBorder.getBottomLine()) : (getHorizontalLineHeight(endRow) + 1) / 2;
        int right = startSpacing > 0 ? halfWidth(startBorder.getRightLine()) : (getVerticalLineWidth(endColumn) + 1) / 2;

        return new Insets(top, left, bottom, right);
    }

    /**
     * Adds the borders of a table cell to the line matrices.
     *
     * @param tc the table cell of which all borders should be added
     * @param rowOffset the offset of the first row of this view
     */
    public void addTableCell(TableCell tc, int rowOffset) {
        CellBorder border = tc.getCellStyle().getBorder();

        LineProperties leftLine = border.getLeftLine();
        LineProperties topLine = border.getTopLine();
        LineProperties bottomLine = border.getBottomLine();
        LineProperties rightLine = border.getRightLine();
        int startRow = source == null ? tc.getStartRow() - rowOffset : getFirstViewRow(tc);
        // A cell none of whose source rows appear in this view gives -1 and adds nothing. Without
        // a source, a cell starting above rowOffset is skipped as well.
        if (startRow < 0) {
            return;
        }
        int startColumn = tc.getStartColumn();
        // endRow is exclusive, and without a source it is cut to the view's row count.
        int endRow = source == null ? Math.min(tc.getEndRow() + 1 - rowOffset, rows) : getLastViewRow(tc) + 1;
        int endColumn = tc.getEndColumn() + 1;
        int startSpacing = getCellSpacing(startRow);
        int endSpacing = getCellSpacing(endRow - 1);
        // A first row with cell spacing draws its top as part of a separate box, so it must not go
        // into the shared grid or claim it. The bottom edge follows the same rule for the last
        // row.
        if (startSpacing == 0) {
            // add all horizontal lines
            if (DrawingFactory.isPrintable(topLine)) {
                for (int i = startColumn; i < endColumn; i++) {
                    addBorder(topLine, lineMatrixHorizontal, i, startRow);
                }
            }
            claimHorizontal(topLine, startColumn, endColumn, startRow);
        }
        boolean hasSpacing = false;
        // Every row of the cell with spacing becomes its own inset box. Only the first box gets
        // the top line and only the last the bottom line, so the boxes of one cell join
        // vertically.
        for (int i = startRow; i < endRow; i++) {
            int spacing = getCellSpacing(i);
            if (spacing > 0) {
                hasSpacing = true;
                CellBorder segment = source.getSeparatedCellBorder(tc, getSourceRow(i));
                CellBorder visibleSegment = new CellBorder(i == startRow ? segment.getTopLine() : null, segment.getLeftLine(),
                        i == endRow - 1 ? segment.getBottomLine() : null, segment.getRightLine());
                spacedCellBorders.add(
                        new SpacedCellBorder(i, startColumn, i + 1, endColumn, spacing, i == startRow, i == endRow - 1, visibleSegment));
                continue;
            }
            // Vertical borders are looked up per view row, because a collapsed border can differ
            // between the source rows of one cell.
            LineProperties l = getVerticalCellLine(tc, i, leftLine, true);
            if (DrawingFactory.isPrintable(l)) {
                addBorder(l, lineMatrixVertical, startColumn, i);
            }
            claimVertical(l, i, i + 1, startColumn);
            l = getVerticalCellLine(tc, i, rightLine, false);
            if (DrawingFactory.isPrintable(l)) {
                addBorder(l, lineMatrixVertical, endColumn, i);
            }
            claimVertical(l, i, i + 1, endColumn);
        }
        if (endSpacing == 0) {
            // add all horizontal lines
            if (DrawingFactory.isPrintable(bottomLine)) {
                for (int i = startColumn; i < endColumn; i++) {
                    addBorder(bottomLine, lineMatrixHorizontal, i, endRow);
                }
            }
            claimHorizontal(bottomLine, startColumn, endColumn, endRow);
        }
        // add diagonal lines
        if (hasSpacing) {
            if (DrawingFactory.isPrintable(border.getTopLeft2BottomRightLine())) {
                spacedDiagonalLines.add(new SpacedDiagonalLine(startRow, startColumn, endRow, endColumn, startSpacing, endSpacing, false,
                        border.getTopLeft2BottomRightLine()));
            }
            if (DrawingFactory.isPrintable(border.getTopRight2BottomLeftLine())) {
                spacedDiagonalLines.add(new SpacedDiagonalLine(startRow, startColumn, endRow, endColumn, startSpacing, endSpacing, true,
                        border.getTopRight2BottomLeftLine()));
            }
            return;
        }
        if (DrawingFactory.isPrintable(border.getTopLeft2BottomRightLine())) {
            diagonalLines.add(new DiagonalLine(startRow, startColumn, endRow, endColumn, false, border.getTopLeft2BottomRightLine()));
        }
        if (DrawingFactory.isPrintable(border.getTopRight2BottomLeftLine())) {
            diagonalLines.add(new DiagonalLine(startRow, startColumn, endRow, endColumn, true, border.getTopRight2BottomLeftLine()));
        }
    }

    /**
     * Gets the first view row whose source row belongs to the given cell.
     */
    private int getFirstViewRow(TableCell cell) {
        for (int i = 0; i < sourceRows.length; i++) {
            int sourceRow = sourceRows[i];
            if (sourceRow >= cell.getStartRow() && sourceRow <= cell.getEndRow()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the last view row whose source row belongs to the given cell.
     */
    private int getLastViewRow(TableCell cell) {
        for (int i = sourceRows.length - 1; i >= 0; i--) {
            int sourceRow = sourceRows[i];
            if (sourceRow >= cell.getStartRow() && sourceRow <= cell.getEndRow()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the cell spacing for a view row.
     */
    private int getCellSpacing(int viewRow) {
        return source != null && viewRow >= 0 && viewRow < rows ? source.getCellSpacing(getSourceRow(viewRow)) : 0;
    }

    /**
     * Gets the left or right vertical border for a view row. Without a source table the given fallback is used, otherwise the view row is mapped to its
     * source row.
     */
    private LineProperties getVerticalCellLine(TableCell cell, int viewRow, LineProperties fallback, boolean leftSide) {
        if (source == null) {
            return fallback;
        }
        return source.getCollapsedVerticalCellBorder(cell, getSourceRow(viewRow), leftSide);
    }

    /**
     * Marks horizontal borders as already owned by a cell, so the outer table borders cannot override them.
     *
     * @param line border of the cell
     * @param startColumn first column covered by the cell
     * @param endColumn exclusive last column covered by the cell
     * @param row row index of the horizontal border
     */
    private void claimHorizontal(LineProperties line, int startColumn, int endColumn, int row) {
        if (!isBorderClaim(line) || row < 0 || row > rows) {
            return;
        }
        // Columns are clamped to the matrix, and a row outside 0..rows is ignored.
        for (int i = Math.max(0, startColumn); i < Math.min(columns, endColumn); i++) {
            claimedHorizontal[i][row] = true;
        }
    }

    /**
     * Marks vertical borders as already owned by a cell, so the outer table borders cannot override them.
     *
     * @param line border of the cell
     * @param startRow first row covered by the cell
     * @param endRow exclusive last row covered by the cell
     * @param column column index of the vertical border
     */
    private void claimVertical(LineProperties line, int startRow, int endRow, int column) {
        if (!isBorderClaim(line) || column < 0 || column > columns) {
            return;
        }
        for (int i = Math.max(0, startRow); i < Math.min(rows, endRow); i++) {
            claimedVertical[column][i] = true;
        }
    }

    private static boolean isBorderClaim(LineProperties line) {
        // An explicit NIL border also claims its position, so a cell can suppress an outer table
        // border without drawing one itself.
        return DrawingFactory.isPrintable(line) || line != null && line.isLineStyle(LineStyle.NIL);
    }

    private static int halfWidth(LineProperties line) {
        return DrawingFactory.isPrintable(line) ? (line.getWidth() + 1) / 2 : 0;
    }

    /**
     * Adds a new border style to the table matrix. Replace it if the new border style has higher priority.
     *
     * @param newBorder border which should be added
     * @param target matrix where the new border should be added
     * @param column first coordinate of the border
     * @param rowIndex second coordinate of the border
     */
    private void addBorder(LineProperties newBorder, LineProperties[][] target, int column, int rowIndex) {
        if (column < 0 || column >= target.length) {
            return;
        }
        LineProperties[] row = target[column];
        if (rowIndex < 0 || rowIndex >= row.length) {
            return;
        }
        // addBorder is only called here with printable lines, so resolveBorder never returns null
        // on this path. A resolved NIL style leaves the slot empty.
        LineProperties current = resolveBorder(newBorder, row[rowIndex]);
        row[rowIndex] = current.getStyle() != LineStyle.NIL ? current : null;
    }

    private static LineProperties resolveBorder(LineProperties first, LineProperties second) {
        boolean firstPrintable = DrawingFactory.isPrintable(first);
        boolean secondPrintable = DrawingFactory.isPrintable(second);
        if (!firstPrintable && !secondPrintable) {
            return null;
        }
        if (firstPrintable && secondPrintable) {
            int order = getBorderOrder(first, second);
            // On a tie the second argument wins. In addBorder that argument is the line already
            // stored, so the border added first keeps the slot.
            return order < 0 ? first : second;
        }
        return firstPrintable ? first : second;
    }

    /**
     * Computes the order of two table borders.
     *
     * @param l1 first line to be compared
     * @param l2 second line to be compared
     * @return -1 if the first line has the higher priority, 1 if the second line has the higher priority, 0 if both are equal.
     */
    private static int getBorderOrder(LineProperties l1, LineProperties l2) {
        boolean l1printable = DrawingFactory.isPrintable(l1);
        boolean l2printable = DrawingFactory.isPrintable(l2);
        if (!l1printable && !l2printable) {
            return 0;
        }
        if (l1printable && l2printable) {
            // Rules in order: the larger width times style weight wins, then the smaller style
            // weight, then the darker colour (R + B + 2G), then the smaller B + 2G, then the
            // smaller green. For example, width 8 with weight 1 (8) loses to width 4 with weight 3
            // (12), and black beats red at equal weight.
            int w1 = l1.getWidth() * l1.getStyle().getWeight();
            int w2 = l2.getWidth() * l2.getStyle().getWeight();
            if (w1 != w2) {
                return w2 > w1 ? 1 : -1;
            }
            w1 = l1.getStyle().getWeight();
            w2 = l2.getStyle().getWeight();
            if (w1 != w2) {
                return w2 < w1 ? 1 : -1;
            }
            Color c1 = l1.getColor();
            Color c2 = l2.getColor();
            int b1 = c1.getRed() + c1.getBlue() + c1.getGreen() * 2;
            int b2 = c2.getRed() + c2.getBlue() + c2.getGreen() * 2;
            if (b1 != b2) {
                return b1 < b2 ? -1 : 1;
            }
            b1 = c1.getBlue() + c1.getGreen() * 2;
            b2 = c2.getBlue() + c2.getGreen() * 2;
            if (b1 != b2) {
                return b1 < b2 ? -1 : 1;
            }
            if (c1.getGreen() != c2.getGreen()) {
                return c1.getGreen() < c2.getGreen() ? -1 : 1;
            }
            return 0;
        }
        // A printable line always outranks a non-printable one.
        return l1printable ? -1 : 1;
    }

    /**
     * Gets the width of a vertical line. The width is computed by searching the max value of all cells.
     *
     * @param lineNumber the number of the column in the table
     * @return the width, the minimum value of 0
     */
    public int getVerticalLineWidth(int lineNumber) {
        ensureOuterTableBorders();
        int maxWidth = 0;
        for (int i = 0; i < rows; i++) {
            if (lineMatrixVertical[lineNumber][i] != null) {
                maxWidth = Math.max(maxWidth, lineMatrixVertical[lineNumber][i].getWidth());
            }
        }
        return maxWidth;
    }

    /**
     * Gets the width of a horizontal line. The width is computed by searching the max value of all cells.
     *
     * @param lineNumber the number of the row in the table
     * @return the width, the minimum value of 0
     */
    public int getHorizontalLineHeight(int lineNumber) {
        ensureOuterTableBorders();
        // The bottom line index rows is valid, and anything beyond it counts as no line.
        if (lineNumber > rows) {
            return 0;
        }
        int maxWidth = 0;
        for (int i = 0; i < columns; i++) {
            if (lineMatrixHorizontal[i][lineNumber] != null) {
                maxWidth = Math.max(maxWidth, lineMatrixHorizontal[i][lineNumber].getWidth());
            }
        }
        return maxWidth;
    }

    /**
     * Sums the heights of the horizontal borders below each row of the cell, plus the top table border if the cell starts in the first row.
     *
     * @param tc the table cell
     * @param layoutOffset the offset for the start row
     * @return the summed border heights
     */
    public int getVerticalBorderOffset(TableCell tc, int layoutOffset) {
        // The top table line is counted only for cells starting in source row 0.
        int result = tc.getStartRow() == 0 ? getHorizontalLineHeight(0) : 0;
        for (int i = Math.max(tc.getStartRow(), layoutOffset - 1); i <= tc.getEndRow(); i++) {
            result += getHorizontalLineHeight(i + 1 - layoutOffset);
        }
        return result;
    }

    /**
     * Creates the grid lines which should be drawn.
     *
     * @param lines the array list which should be filled with lines.
     * @param xPositions array with a size of column count + 1. The values are absolute positions of the vertical lines.
     * @param yPositions array with a size of row count + 1. The values are absolute positions of the horizontal lines.
     */
    public void createGridLines(ArrayList<SimpleLine> lines, double[] xPositions, double[] yPositions) {
        ensureOuterTableBorders();

        // One vertex per grid intersection. Each holds the horizontal segments to its left and
        // right and the vertical ones above and below, so line ends can be fitted at junctions.
        TableVertex[][] vertices = new TableVertex[rows + 1][];
        for (int row = 0; row < vertices.length; row++) {
            vertices[row] = new TableVertex[columns + 1];
            for (int col = 0; col < columns + 1; col++) {
                LineProperties left = col > 0 ? lineMatrixHorizontal[col - 1][row] : null;
                LineProperties right = col < columns ? lineMatrixHorizontal[col][row] : null;
                LineProperties top = row > 0 ? lineMatrixVertical[col][row - 1] : null;
                LineProperties bottom = row < rows ? lineMatrixVertical[col][row] : null;
                vertices[row][col] = new TableVertex(top, right, bottom, left);
            }
        }

        // vertical lines
        for (int col = 0; col < xPositions.length; col++) {
            double posX = xPositions[col];
            for (int row = 0; row < yPositions.length - 1; row++) {// y position
                int yGridPos = row;
                LineProperties lineDef = lineMatrixVertical[col][yGridPos];
                if (DrawingFactory.isPrintable(lineDef)) {
                    double[] style = BORDER_STYLE.get(lineDef.getStyle());
                    if (style != null) {
                        TableVertex vertex1 = vertices[row][col];
                        TableVertex vertex2 = vertices[row + 1][col];
                        double yStart = yPositions[row];
                        double yEnd = yPositions[row + 1];
                        lines.addAll(addMultiLineV(lineDef, posX, yStart, yEnd, vertex1, vertex2, style));
                    } else {
                        Util.LOGGER.error("Table grid line style not implemented: " + lineDef.getStyle());
                    }
                }
            }
        }

        // horizontal lines
        for (int row = 0; row < yPositions.length; row++) {
            double posY = yPositions[row];
            for (int col = 0; col < xPositions.length - 1; col++) {
                LineProperties lineDef = lineMatrixHorizontal[col][row];
                if (DrawingFactory.isPrintable(lineDef)) {
                    double[] style = BORDER_STYLE.get(lineDef.getStyle());
                    if (style != null) {
                        TableVertex vertex1 = vertices[row][col];
                        TableVertex vertex2 = vertices[row][col + 1];
                        double xStart = xPositions[col];
                        double xEnd = xPositions[col + 1];
                        lines.addAll(addMultiLineH(lineDef, posY, xStart, xEnd, vertex1, vertex2, style));
                    } else {
                        Util.LOGGER.error("Table grid line style not implemented: " + lineDef.getStyle());
                    }
                }
            }
        }

        // diagonal lines
        for (DiagonalLine dl : diagonalLines) {
            double posX1 = Util.convertTwipsToPoint(xPositions[dl.leftLineNumber]);
            double posX2 = Util.convertTwipsToPoint(xPositions[dl.rightLineNumber]);
            double posY1;
            double posY2;
            // Ascending runs from the bottom-left corner to the top-right corner, and descending
            // from the top-left corner to the bottom-right corner.
            if (dl.ascendingLeftToRight) {
                posY1 = Util.convertTwipsToPoint(yPositions[dl.bottomLineNumber]);
                posY2 = Util.convertTwipsToPoint(yPositions[dl.topLineNumber]);
            } else {
                posY1 = Util.convertTwipsToPoint(yPositions[dl.topLineNumber]);
                posY2 = Util.convertTwipsToPoint(yPositions[dl.bottomLineNumber]);
            }
            lines.add(new SimpleLine(dl.lineDef, new Point2D.Double(posX1, posY1), new Point2D.Double(posX2, posY2)));
        }

        // spaced cell borders
        for (SpacedCellBorder cell : spacedCellBorders) {
            addSpacedCellLines(lines, xPositions, yPositions, cell);
        }
        for (SpacedDiagonalLine diagonal : spacedDiagonalLines) {
            addSpacedDiagonalLine(lines, xPositions, yPositions, diagonal);
        }
    }

    private void addSpacedDiagonalLine(ArrayList<SimpleLine> lines, double[] xPositions, double[] yPositions, SpacedDiagonalLine diagonal) {
        // Boxes that fall outside the positions or collapse to nothing after insetting are
        // dropped.
        if (diagonal.startColumn < 0 || diagonal.endColumn >= xPositions.length || diagonal.startRow < 0 || diagonal.endRow >= yPositions.length) {
            return;
        }
        double left = xPositions[diagonal.startColumn] + diagonal.startSpacing;
        double right = xPositions[diagonal.endColumn] - diagonal.startSpacing;
        double top = yPositions[diagonal.startRow] + diagonal.startSpacing;
        double bottom = yPositions[diagonal.endRow] - diagonal.endSpacing;
        if (right <= left || bottom <= top) {
            return;
        }
        double leftY = diagonal.ascendingLeftToRight ? bottom : top;
        double rightY = diagonal.ascendingLeftToRight ? top : bottom;
        lines.add(new SimpleLine(diagonal.lineDef, new Point2D.Double(Util.convertTwipsToPoint(left), Util.convertTwipsToPoint(leftY)),
                new Point2D.Double(Util.convertTwipsToPoint(right), Util.convertTwipsToPoint(rightY))));
    }

    /**
     * Puts the outer borders of the source table into all border positions at the table edges which no cell has claimed.
     */
    private void ensureOuterTableBorders() {
        // Repeated calls write the same lines. Claimed positions are never touched, and an
        // unclaimed edge simply takes the table line, with no priority comparison.
        if (source == null || rows == 0 || columns == 0) {
            return;
        }

        int firstSourceRow = getSourceRow(0);
        int lastSourceRow = getSourceRow(rows - 1);
        TableBorder firstBorders = source.getEffectiveBorders(firstSourceRow);
        TableBorder lastBorders = source.getEffectiveBorders(lastSourceRow);

        if (firstBorders != null) {
            int firstColumn = getFirstOccupiedColumn(firstSourceRow);
            int lastColumn = getLastOccupiedColumn(firstSourceRow);
            // When the view starts below the first source row, as in a split table, its top edge
            // uses the inside-horizontal line instead of the table's top line. The same applies at
            // the bottom. Only columns from the first to the last occupied cell get the line, and
            // a value of -1 skips the loop.
            for (int col = firstColumn; col >= 0 && col <= lastColumn; col++) {
                putTableLine(lineMatrixHorizontal, claimedHorizontal, col, 0,
                        firstSourceRow == 0 ? firstBorders.getTopLine() : firstBorders.getInsideHorizontal());
            }
        }

        if (lastBorders != null) {
            int firstColumn = getFirstOccupiedColumn(lastSourceRow);
            int lastColumn = getLastOccupiedColumn(lastSourceRow);
            for (int col = firstColumn; col >= 0 && col <= lastColumn; col++) {
                putTableLine(lineMatrixHorizontal, claimedHorizontal, col, rows,
                        lastSourceRow == source.getRowCount() - 1 ? lastBorders.getBottomLine() : lastBorders.getInsideHorizontal());
            }
        }

        for (int row = 0; row < rows; row++) {
            int sourceRow = getSourceRow(row);
            TableBorder rowBorders = source.getEffectiveBorders(sourceRow);
            int firstColumn = getFirstOccupiedColumn(sourceRow);
            int lastColumn = getLastOccupiedColumn(sourceRow);
            if (rowBorders == null || firstColumn < 0) {
                continue;
            }
            // Left and right edges are placed per row, next to the first occupied column and after
            // the last, so rows with fewer cells get their own edge.
            putTableLine(lineMatrixVertical, claimedVertical, firstColumn, row, rowBorders.getLeftLine());
            putTableLine(lineMatrixVertical, claimedVertical, lastColumn + 1, row, rowBorders.getRightLine());
        }
    }

    private int getFirstOccupiedColumn(int sourceRow) {
        for (int col = 0; col < columns; col++) {
            if (source.getCell(col, sourceRow) != null) {
                return col;
            }
        }
        return -1;
    }

    private int getLastOccupiedColumn(int sourceRow) {
        for (int col = columns - 1; col >= 0; col--) {
            if (source.getCell(col, sourceRow) != null) {
                return col;
            }
        }
        return -1;
    }

    private int getSourceRow(int viewRow) {
        int mapped = viewRow >= 0 && viewRow < sourceRows.length ? sourceRows[viewRow] : -1;
        // An unmapped view row falls back to the same index clamped into the source table. For
        // example, view row 7 in a 5-row source maps to 4. This needs a non-null source.
        return mapped >= 0 ? mapped : Math.min(Math.max(viewRow, 0), source.getRowCount() - 1);
    }

    private static void putTableLine(LineProperties[][] matrix, boolean[][] claimed, int firstIndex, int secondIndex, LineProperties line) {
        // A claimed or non-printable line leaves the slot unchanged.
        if (firstIndex < 0 || firstIndex >= matrix.length || secondIndex < 0 || secondIndex >= matrix[firstIndex].length
                || claimed[firstIndex][secondIndex] || !DrawingFactory.isPrintable(line)) {
            return;
        }
        matrix[firstIndex][secondIndex] = line;
    }

    private void addSpacedCellLines(ArrayList<SimpleLine> lines, double[] xPositions, double[] yPositions, SpacedCellBorder cell) {
        if (cell.startColumn < 0 || cell.endColumn >= xPositions.length || cell.startRow < 0 || cell.endRow >= yPositions.length) {
            return;
        }
        double left = xPositions[cell.startColumn] + cell.spacing;
        double right = xPositions[cell.endColumn] - cell.spacing;
        // Only the first and last row of a spaced cell are inset vertically, so the boxes of one
        // cell's rows touch. Left and right are always inset.
        double top = yPositions[cell.startRow] + (cell.insetTop ? cell.spacing : 0);
        double bottom = yPositions[cell.endRow] - (cell.insetBottom ? cell.spacing : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        LineProperties topLine = cell.border.getTopLine();
        LineProperties rightLine = cell.border.getRightLine();
        LineProperties bottomLine = cell.border.getBottomLine();
        LineProperties leftLine = cell.border.getLeftLine();

        // The corner vertices see only this box's own borders, so its lines fit each other and
        // ignore the grid.
        TableVertex topLeft = new TableVertex(null, topLine, leftLine, null);
        TableVertex topRight = new TableVertex(null, null, rightLine, topLine);
        TableVertex bottomLeft = new TableVertex(leftLine, bottomLine, null, null);
        TableVertex bottomRight = new TableVertex(rightLine, null, null, bottomLine);

        addIsolatedHorizontal(lines, topLine, top, left, right, topLeft, topRight);
        addIsolatedVertical(lines, rightLine, right, top, bottom, topRight, bottomRight);
        addIsolatedHorizontal(lines, bottomLine, bottom, left, right, bottomLeft, bottomRight);
        addIsolatedVertical(lines, leftLine, left, top, bottom, topLeft, bottomLeft);
    }

    private void addIsolatedHorizontal(ArrayList<SimpleLine> lines, LineProperties line, double y, double xStart, double xEnd, TableVertex start,
            TableVertex end) {
        if (!DrawingFactory.isPrintable(line)) {
            return;
        }
        double[] style = BORDER_STYLE.get(line.getStyle());
        if (style != null) {
            lines.addAll(addMultiLineH(line, y, xStart, xEnd, start, end, style));
        }
    }

    private void addIsolatedVertical(ArrayList<SimpleLine> lines, LineProperties line, double x, double yStart, double yEnd, TableVertex start,
            TableVertex end) {
        if (!DrawingFactory.isPrintable(line)) {
            return;
        }
        double[] style = BORDER_STYLE.get(line.getStyle());
        if (style != null) {
            lines.addAll(addMultiLineV(line, x, yStart, yEnd, start, end, style));
        }
    }

    /**
     * Creates a vertical multiple line. This can be a double, triple etc. line or a single line.
     *
     * @param lineDef the line definition of the current line part
     * @param posX The x-coordinate.
     * @param yStart The start y-coordinate of the line
     * @param yEnd The end y-coordinate of the line
     * @param start the table vertex at the start position
     * @param end the table vertex at the end position
     * @param ratios the ratios which could have the length 1 for simple lines, or 3 for double lines, or 5 for triple lines, etc.
     * @return the created lines
     */
    private List<SimpleLine> addMultiLineV(LineProperties lineDef, double posX, double yStart, double yEnd, TableVertex start, TableVertex end,
            double... ratios) {
        List<SimpleLine> lines = new ArrayList<>();
        int lineWidth = lineDef.getWidth();
        if (ratios.length == 1) {
            double lwStart = Math.max(start.getNextBorderWidth(DIRECTION.bottom, true, lineWidth), start.getNextBorderWidth(DIRECTION.bottom, false, lineWidth));
            double lwEnd = Math.max(end.getNextBorderWidth(DIRECTION.top, true, lineWidth), end.getNextBorderWidth(DIRECTION.top, false, lineWidth));
            double lineX = Util.convertTwipsToPoint(posX);
            // A single line moves its ends by half the difference to the crossing border. With a
            // width of 20 and a crossing width of 10, the start moves 5 twips inward. When
            // getNextBorderWidth falls back to lineWidth, the shift is 0.
            double posY1 = Util.convertTwipsToPoint(yStart + (lineWidth - lwStart) / 2.);
            double posY2 = Util.convertTwipsToPoint(yEnd - (lineWidth - lwEnd) / 2.);
            lines.add(new SimpleLine(lineDef, new Point2D.Double(lineX, posY1), new Point2D.Double(lineX, posY2)));
            return lines;
        }

        // Even indexes of the ratio array are drawn parts and odd indexes are gaps. Every drawn
        // part becomes its own SINGLE line at its centre across the width. For DOUBLE at width 30,
        // the parts are 10 wide at offsets -10 and +10 from posX.
        double ratioSum = Arrays.stream(ratios).sum();
        BorderOffset offsetStart = new BorderOffset(start.getVertexOffsets(DIRECTION.bottom));
        BorderOffset offsetEnd = new BorderOffset(end.getVertexOffsets(DIRECTION.top));
        double ratio = 0;
        for (int i = 0; i < ratios.length; i++) {
            double part = ratios[i] / ratioSum;
            if (i % 2 == 1) {
                ratio += part;
                continue;
            }
            double currentPosition = ratio + part / 2;
            // width of the adjacent border at the start and at the end
            double lwStart = start.getNextBorderWidth(DIRECTION.bottom, ratio < 0.5, lineWidth);
            double lwEnd = end.getNextBorderWidth(DIRECTION.top, ratio < 0.5, lineWidth);
            // The larger offset of the part's two edges is used, so a part never stops short of
            // the junction where either edge would reach.
            double totalOffsetStart = Math.max(offsetStart.getOffset(ratio), offsetStart.getOffset(ratio + part)) * lwStart;
            double totalOffsetEnd = Math.max(offsetEnd.getOffset(ratio), offsetEnd.getOffset(ratio + part)) * lwEnd;
            // The width is truncated to whole twips but kept at least 1. The start moves by
            // singleLineW/2 and the end by (singleLineW+1)/2, so an odd width such as 5 splits as
            // 2 + 3.
            int singleLineW = (int) Math.max(1, lineWidth * part);
            double posY1 = Util.convertTwipsToPoint(yStart - totalOffsetStart + singleLineW / 2);
            double posY2 = Util.convertTwipsToPoint(yEnd + totalOffsetEnd - (singleLineW + 1) / 2);
            LineProperties newLine = new LineProperties(lineDef.getColor(), LineStyle.SINGLE, lineDef.isHeavy(), singleLineW, lineDef.getSpace());
            double lineX = Util.convertTwipsToPoint(posX - lineWidth / 2 + currentPosition * lineWidth);
            lines.add(new SimpleLine(newLine, new Point2D.Double(lineX, posY1), new Point2D.Double(lineX, posY2)));
            ratio += part;
        }
        return lines;
    }

    /**
     * Creates a horizontal multiple line. This can be a double, triple etc. line or a single line.
     *
     * @param lineDef the line definition of the current line part
     * @param posY The y-coordinate.
     * @param xStart The start x-coordinate of the line
     * @param xEnd The end x-coordinate of the line
     * @param start the table vertex at the start position
     * @param end the table vertex at the end position
     * @param ratios the ratios which could have the length 1 for simple lines, or 3 for double lines, or 5 for triple lines, etc.
     * @return the created lines
     */
    private List<SimpleLine> addMultiLineH(LineProperties lineDef, double posY, double xStart, double xEnd, TableVertex start, TableVertex end,
            double... ratios) {
        List<SimpleLine> lines = new ArrayList<>();
        int lineWidth = lineDef.getWidth();
        if (ratios.length == 1) {
            double lwStart = Math.max(start.getNextBorderWidth(DIRECTION.right, true, lineWidth), start.getNextBorderWidth(DIRECTION.right, false, lineWidth));
            double lwEnd = Math.max(end.getNextBorderWidth(DIRECTION.left, true, lineWidth), end.getNextBorderWidth(DIRECTION.left, false, lineWidth));
            double lineY = Util.convertTwipsToPoint(posY);
            double posX1 = Util.convertTwipsToPoint(xStart + (lineWidth - lwStart) / 2.);
            double posX2 = Util.convertTwipsToPoint(xEnd - (lineWidth - lwEnd) / 2.);
            lines.add(new SimpleLine(lineDef, new Point2D.Double(posX1, lineY), new Point2D.Double(posX2, lineY)));
            return lines;
        }

        double ratioSum = Arrays.stream(ratios).sum();
        BorderOffset offsetStart = new BorderOffset(start.getVertexOffsets(DIRECTION.right));
        BorderOffset offsetEnd = new BorderOffset(end.getVertexOffsets(DIRECTION.left));
        double ratio = 0;
        for (int i = 0; i < ratios.length; i++) {
            double part = ratios[i] / ratioSum;
            if (i % 2 == 1) {
                ratio += part;
                continue;
            }
            double currentPosition = ratio + part / 2;
            // width of the adjacent border at the start and at the end
            double lwStart = start.getNextBorderWidth(DIRECTION.right, ratio < 0.5, lineWidth);
            double lwEnd = end.getNextBorderWidth(DIRECTION.left, ratio < 0.5, lineWidth);
            double totalOffsetStart = Math.max(offsetStart.getOffset(ratio), offsetStart.getOffset(ratio + part)) * lwStart;
            double totalOffsetEnd = Math.max(offsetEnd.getOffset(ratio), offsetEnd.getOffset(ratio + part)) * lwEnd;
            int singleLineW = (int) Math.max(1, lineWidth * part);
            double posX1 = Util.convertTwipsToPoint(xStart - totalOffsetStart + singleLineW / 2);
            double posX2 = Util.convertTwipsToPoint(xEnd + totalOffsetEnd - (singleLineW + 1) / 2);
            LineProperties newLine = new LineProperties(lineDef.getColor(), LineStyle.SINGLE, lineDef.isHeavy(), singleLineW, lineDef.getSpace());
            double lineY = Util.convertTwipsToPoint(posY - lineWidth / 2 + currentPosition * lineWidth);
            lines.add(new SimpleLine(newLine, new Point2D.Double(posX1, lineY), new Point2D.Double(posX2, lineY)));
            ratio += part;
        }
        return lines;
    }

    private enum DIRECTION {
        left, top, right, bottom
    }

    /**
     * Stores all the information about the vertices of a table. Can be used to derive the line offsets.
     */
    private static class TableVertex {

        /** true means, the border has the highest priority at this vertex. */
        private Map<DIRECTION, Boolean> prio = new HashMap<>();

        private Map<DIRECTION, LineProperties> lines = new HashMap<>();

        private long prioCount = 0;

        private static final double SHORT = -0.5;

        private static final double LONG = 0.5;

        private static final double CENTER = 0;

        public TableVertex(LineProperties borderTop, LineProperties borderRight, LineProperties borderBottom, LineProperties borderLeft) {
            LineProperties[] borders = new LineProperties[] { borderTop, borderRight, borderBottom, borderLeft };
            // Arrays.sort with getBorderOrder puts the highest-priority border first. A direction
            // gets prio true only when it ties with that border, so prioCount is the number of
            // borders sharing top priority. If all four are absent they all tie, which gives a
            // count of 4.
            Arrays.sort(borders, LinePropSorter.INSTANCE);
            LineProperties maxPrio = borders[0];
            prio.put(DIRECTION.top, getBorderOrder(maxPrio, borderTop) >= 0);
            prio.put(DIRECTION.bottom, getBorderOrder(maxPrio, borderBottom) >= 0);
            prio.put(DIRECTION.left, getBorderOrder(maxPrio, borderLeft) >= 0);
            prio.put(DIRECTION.right, getBorderOrder(maxPrio, borderRight) >= 0);
            lines.put(DIRECTION.top, borderTop);
            lines.put(DIRECTION.bottom, borderBottom);
            lines.put(DIRECTION.left, borderLeft);
            lines.put(DIRECTION.right, borderRight);
            prioCount = prio.values().stream().filter(b -> b).count();
        }

        /**
         * Return the relative offset values to the center for a given direction. All values are -0.5, 0 or 0.5. A value of -0.5 shortens the border,
         * 0.5 lengthens it and 0 means the border of the given direction ends centered on this vertex.
         *
         * @param direction the direction of the border
         * @return an array of size 3.
         */
        public double[] getVertexOffsets(DIRECTION direction) {
            // Index 0, 1 and 2 of the returned array apply at ratio 0, 0.5 and 1 across this
            // border's width, and BorderOffset interpolates between them. Each value is later
            // multiplied by the crossing border's width, so -0.5 pulls the end back by half that
            // width and 0.5 extends it over the junction.
            if (!prio.get(direction).booleanValue()) {
                return new double[] { SHORT, SHORT, SHORT };
            }
            // A sole winner runs through the junction on every part. With four equal borders, the
            // outer edges are pulled back and the centre meets in the middle.
            if (prioCount == 1) {
                return new double[] { LONG, LONG, LONG };
            }
            if (prioCount == 4) {
                return new double[] { SHORT, CENTER, SHORT };
            }

            double[] ratios = new double[3];
            DIRECTION left = DIRECTION.values()[(direction.ordinal() + 1) % 4];
            DIRECTION right = DIRECTION.values()[(direction.ordinal() + 3) % 4];
            DIRECTION opposite = DIRECTION.values()[(direction.ordinal() + 2) % 4];
            // For left and bottom the array is mirrored, so which end of the array faces which
            // neighbour stays consistent with the drawing direction of addMultiLineH/V.
            boolean reverse = direction != DIRECTION.right && direction != DIRECTION.top;

            ratios[1] = CENTER;
            boolean prioLeft = prio.get(left);
            boolean prioRight = prio.get(right);
            boolean prioOpposite = prio.get(opposite);

            // With three tied borders the mirroring flips again, and no part is lengthened. Each
            // side is either short or centred, depending on the neighbour on that side and the
            // opposite border.
            if (prioCount == 3) {
                reverse = !reverse;
                ratios[reverse ? 2 : 0] = prioLeft ? SHORT : prioOpposite ? CENTER : SHORT;
                ratios[reverse ? 0 : 2] = prioRight ? SHORT : prioOpposite ? CENTER : SHORT;
            }

            else {
                ratios[reverse ? 0 : 2] = prioLeft ? SHORT : prioOpposite ? CENTER : LONG;
                ratios[reverse ? 2 : 0] = prioRight ? SHORT : prioOpposite ? CENTER : LONG;
            }
            return ratios;
        }

        /**
         * Only the single top-priority border at a vertex adapts its length to a crossing border.
         * forward takes the next direction in the order left, top, right, bottom and falls back to
         * the previous one. Everything else uses the caller's own width, which gives no shift.
         */
        public int getNextBorderWidth(DIRECTION direction, boolean forward, int fallback) {
            if (prioCount == 1 && prio.get(direction)) {
                DIRECTION next = DIRECTION.values()[(direction.ordinal() + (forward ? 1 : 3)) % 4];
                LineProperties nextBorder = lines.get(next);
                if (nextBorder != null) {
                    return nextBorder.getWidth();
                }
                DIRECTION prev = DIRECTION.values()[(direction.ordinal() + (forward ? 3 : 1)) % 4];
                LineProperties prevBorder = lines.get(prev);
                return prevBorder != null ? prevBorder.getWidth() : fallback;
            }
            return fallback;
        }
    }

    private static class SpacedCellBorder {

        private final int startRow;

        private final int startColumn;

        private final int endRow;

        private final int endColumn;

        private final int spacing;

        private final boolean insetTop;

        private final boolean insetBottom;

        private final CellBorder border;

        SpacedCellBorder(int startRow, int startColumn, int endRow, int endColumn, int spacing, boolean insetTop, boolean insetBottom, CellBorder border) {
            this.startRow = startRow;
            this.startColumn = startColumn;
            this.endRow = endRow;
            this.endColumn = endColumn;
            this.spacing = spacing;
            this.insetTop = insetTop;
            this.insetBottom = insetBottom;
            this.border = border;
        }
    }

    private static class SpacedDiagonalLine {

        private final int startRow, startColumn, endRow, endColumn, startSpacing, endSpacing;

        private final boolean ascendingLeftToRight;

        private final LineProperties lineDef;

        SpacedDiagonalLine(int startRow, int startColumn, int endRow, int endColumn, int startSpacing, int endSpacing, boolean ascendingLeftToRight,
                LineProperties lineDef) {
            this.startRow = startRow;
            this.startColumn = startColumn;
            this.endRow = endRow;
            this.endColumn = endColumn;
            this.startSpacing = startSpacing;
            this.endSpacing = endSpacing;
            this.ascendingLeftToRight = ascendingLeftToRight;
            this.lineDef = lineDef;
        }
    }

    private class DiagonalLine {

        private int topLineNumber;

        private int leftLineNumber;

        private int bottomLineNumber;

        private int rightLineNumber;

        private boolean ascendingLeftToRight; // if false it descends left to right.

        private LineProperties lineDef;

        private DiagonalLine(int top, int left, int bottom, int right, boolean ascendingLeftToRight, LineProperties lineDef) {
            topLineNumber = top;
            leftLineNumber = left;
            bottomLineNumber = bottom;
            rightLineNumber = right;
            this.ascendingLeftToRight = ascendingLeftToRight;
            this.lineDef = lineDef;
        }
    }

    private static class LinePropSorter implements Comparator<LineProperties> {

        private static LinePropSorter INSTANCE = new LinePropSorter();

        @Override
        public int compare(LineProperties o1, LineProperties o2) {
            return getBorderOrder(o1, o2);
        }
    }

    private static class BorderOffset {

        private double[] offsets;

        public BorderOffset(double[] offsets) {
            this.offsets = offsets;
        }

        public double getOffset(double ratio) {
            // This is linear interpolation over 0..0.5..1. For example, with offsets {-0.5, 0,
            // -0.5} a ratio of 0.25 gives -0.25.
            if (ratio <= 0) {
                return offsets[0];
            }
            if (ratio == 0.5) {
                return offsets[1];
            }
            if (ratio >= 1) {
                return offsets[2];
            }
            if (ratio < 0.5) {
                return offsets[0] + (offsets[1] - offsets[0]) * ratio * 2;
            }
            else {
                return offsets[1] + (offsets[2] - offsets[1]) * (ratio - 0.5) * 2;
            }
        }
    }

    public class CellBorders {

        private int row, column, rowCount, colCount;

        private boolean isXLStable;

        private Insets separatedInsets;

        public CellBorders(int row, int column, int rowCount, int colCount, boolean isXLStable) {
            this(row, column, rowCount, colCount, isXLStable, null);
        }

        CellBorders(int row, int column, int rowCount, int colCount, boolean isXLStable, Insets separatedInsets) {
            this.row = row;
            this.column = column;
            this.rowCount = rowCount;
            this.colCount = colCount;
            this.isXLStable = isXLStable;
            this.separatedInsets = separatedInsets;
        }

        /**
         * Gets the insets which are required to keep enough space for the drawing of borders.
         *
         * @return the insets for the top, left, bottom and right border
         */
        public Insets getBorderSizes() {
            // A copy is returned because getContentInsets changes the result.
            if (separatedInsets != null) {
                return (Insets) separatedInsets.clone();
            }
            // Each cell takes half of every shared line: rounded down at top and left, rounded up
            // at bottom and right. A 15-twip line therefore gives 8 to the cell above and 7 to the
            // cell below.
            Insets insets = new Insets(getHorizontalLineHeight(row) / 2, getVerticalLineWidth(column) / 2,
                    (getHorizontalLineHeight(row + rowCount) + 1) / 2, (getVerticalLineWidth(column + colCount) + 1) / 2);
            // In XLS mode, horizontal borders take no space inside the cell.
            if (isXLStable) {
                insets.top = 0;
                insets.bottom = 0;
            }
            return insets;
        }

        /**
         * Gets the insets which are required between the cell content and the borders. In contrast to {@link #getBorderSizes()}, the left and right
         * values are 0 for cells without cell spacing.
         *
         * @return the insets for the top, left, bottom and right border
         */
        public Insets getContentInsets() {
            Insets insets = getBorderSizes();
            // Without spacing, borders take vertical space only. With spacing, the separated
            // insets apply on all sides.
            if (separatedInsets == null) {
                insets.left = 0;
                insets.right = 0;
            }
            return insets;
        }
    }
}
