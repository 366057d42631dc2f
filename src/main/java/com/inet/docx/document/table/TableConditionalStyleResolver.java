/*
 * Works out which conditional table-style regions (first or last row or column, the four corner
 * cells, and horizontal or vertical bands) apply to one cell of a table. The constructor reads the
 * table's tblLook flags and band sizes once. resolve is then called for each cell. It builds an
 * EnumSet in a fixed order: edge types, then the single-row and single-column precedence rules,
 * then the corner removal for a lone spanning cell, then band types. It returns that set as a
 * list, or null.
 */
package com.inet.docx.document.table;

import com.inet.docx.document.elements.style.StyleTable;
import com.inet.docx.document.elements.style.StyleTable.CellType;
import com.inet.docx.document.utilities.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLook;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;

final class TableConditionalStyleResolver {

    /**
     * Used when tblPr has no tblLook: 0x04A0 is FIRST_ROW | FIRST_COLUMN | NO_VERTICAL_BANDS, so
     * the first row, the first column and horizontal bands are on, and vertical bands are off.
     */
    private static final int DEFAULT_LOOK = 0x04A0;
    private static final int FIRST_ROW = 0x0020;
    private static final int LAST_ROW = 0x0040;
    private static final int FIRST_COLUMN = 0x0080;
    private static final int LAST_COLUMN = 0x0100;
    /**
     * The two NO_ bits are negative flags: a set bit switches that banding off, which the
     * constructor inverts into horizontalBands and verticalBands.
     */
    private static final int NO_HORIZONTAL_BANDS = 0x0200;
    private static final int NO_VERTICAL_BANDS = 0x0400;

    private final StyleTable styleTable;
    /**
     * Only used to recognise the last row as rowIndex == rowCount - 1.
     */
    private final int rowCount;
    private final boolean firstRow;
    private final boolean lastRow;
    private final boolean firstColumn;
    private final boolean lastColumn;
    private final boolean horizontalBands;
    private final boolean verticalBands;
    /**
     * Rows or columns per band; 0 disables that banding in addBandTypes.
     */
    private final int rowBandSize;
    private final int columnBandSize;

    TableConditionalStyleResolver(StyleTable styleTable, CTTblPr tableProperties, int rowCount) {
        this.styleTable = styleTable;
        this.rowCount = rowCount;

        CTTblLook tableLook = TablePropertyResolver.getLastChild(tableProperties, "tblLook", CTTblLook.class);
        // Single attributes such as firstRow override the bits of val whenever they are set. A
        // tblLook without val yields val 0, so every flag without its own attribute reads as off.
        boolean individualFlags = tableLook != null;
        // toUnsignedInt joins the val bytes big-endian, so the bytes {0x04, 0xA0} give 0x04A0.
        int val = tableLook == null ? DEFAULT_LOOK : (tableLook.isSetVal() ? toUnsignedInt(tableLook.getVal()) : 0);

        // The individualFlags guard short-circuits, so the isSet calls never run on a null
        // tableLook; the null checks on the value arguments do the same for the getters.
        firstRow = getLookFlag(individualFlags && tableLook.isSetFirstRow(), tableLook != null ? tableLook.getFirstRow() : null, val, FIRST_ROW);
        lastRow = getLookFlag(individualFlags && tableLook.isSetLastRow(), tableLook != null ? tableLook.getLastRow() : null, val, LAST_ROW);
        firstColumn = getLookFlag(individualFlags && tableLook.isSetFirstColumn(), tableLook != null ? tableLook.getFirstColumn() : null, val, FIRST_COLUMN);
        lastColumn = getLookFlag(individualFlags && tableLook.isSetLastColumn(), tableLook != null ? tableLook.getLastColumn() : null, val, LAST_COLUMN);

        boolean noHorz = getLookFlag(individualFlags && tableLook.isSetNoHBand(), tableLook != null ? tableLook.getNoHBand() : null, val, NO_HORIZONTAL_BANDS);
        boolean noVert = getLookFlag(individualFlags && tableLook.isSetNoVBand(), tableLook != null ? tableLook.getNoVBand() : null, val, NO_VERTICAL_BANDS);
        horizontalBands = !noHorz;
        verticalBands = !noVert;

        // Without a style table both defaults are 0, which leaves banding off unless tblPr sets a
        // size.
        int defaultRowBandSize = styleTable != null ? styleTable.getRowBandSize() : 0;
        int defaultColumnBandSize = styleTable != null ? styleTable.getColumnBandSize() : 0;
        CTDecimalNumber rowBandSizeNode = TablePropertyResolver.getLastChild(tableProperties, "tblStyleRowBandSize", CTDecimalNumber.class);
        CTDecimalNumber columnBandSizeNode = TablePropertyResolver.getLastChild(tableProperties, "tblStyleColBandSize", CTDecimalNumber.class);
        // A size element without a val falls back to the style value; a negative val is clamped to
        // 0 and turns that banding off.
        rowBandSize = rowBandSizeNode != null && rowBandSizeNode.getVal() != null ? Math.max(0, rowBandSizeNode.getVal().intValue()) : defaultRowBandSize;
        columnBandSize = columnBandSizeNode != null && columnBandSizeNode.getVal() != null ? Math.max(0, columnBandSizeNode.getVal().intValue()) : defaultColumnBandSize;
    }

    /**
     * Returns null when there is no style table or when no type applies, otherwise the types in
     * CellType declaration order (EnumSet iteration order); firstCol and lastCol are only used for
     * the spanning-cell check below.
     */
    List<CellType> resolve(int rowIndex, int cellIndex, int logicalCellCount, int firstCol, int lastCol, boolean includeExternalConditionalEdges) {
        if (styleTable == null) {
            return null;
        }
        EnumSet<CellType> result = EnumSet.noneOf(CellType.class);
        boolean firstRowCell = firstRow && rowIndex == 0;
        boolean lastRowCell = lastRow && rowIndex == rowCount - 1;
        boolean firstColumnCell = firstColumn && cellIndex == 0;
        // The last column is judged by the logical cell count of the row, not by grid columns.
        boolean lastColumnCell = lastColumn && cellIndex == logicalCellCount - 1;
        addEdgeTypes(result, firstRowCell, lastRowCell, firstColumnCell, lastColumnCell);
        applyDegenerateTablePrecedence(result, firstRowCell, lastRowCell, logicalCellCount, includeExternalConditionalEdges);
        // All four flags hold only when rowCount and logicalCellCount are both 1; if that cell
        // spans several grid columns (lastCol > firstCol), only swCell of the corners is kept.
        if (firstRowCell && lastRowCell && firstColumnCell && lastColumnCell && lastCol > firstCol) {
            result.remove(CellType.nwCell);
            result.remove(CellType.neCell);
            result.remove(CellType.seCell);
        }
        // Band types come last and skip cells already on an active edge row or column.
        addBandTypes(result, rowIndex, cellIndex, firstRowCell, lastRowCell, firstColumnCell, lastColumnCell);
        return result.isEmpty() ? null : new ArrayList<>(result);
    }

    /**
     * Does nothing unless the caller passes includeExternalConditionalEdges. Example: a 1x3 table
     * with firstRow, lastRow and firstColumn on gives cell 0 firstRow, lastRow, firstCol, nwCell
     * and swCell; this step leaves only firstCol.
     */
    private void applyDegenerateTablePrecedence(EnumSet<CellType> result, boolean firstRowCell, boolean lastRowCell, int logicalCellCount, boolean includeExternalConditionalEdges) {
        if (!includeExternalConditionalEdges) {
            return;
        }
        if (rowCount == 1 && logicalCellCount > 1) {
            // Single-row tables with several cells drop the row and corner types.
            result.remove(CellType.firstRow);
            result.remove(CellType.lastRow);
            result.remove(CellType.nwCell);
            result.remove(CellType.neCell);
            result.remove(CellType.swCell);
            result.remove(CellType.seCell);
        } else if (rowCount > 1 && logicalCellCount == 1 && firstRowCell && !lastRowCell && result.contains(CellType.firstCol) && result.contains(CellType.lastCol)) {
            // For multi-row single-column tables with firstColumn+lastColumn flags, firstCol/lastCol win over firstRow.
            result.remove(CellType.firstRow);
            result.remove(CellType.nwCell);
            result.remove(CellType.neCell);
        }
    }

    /**
     * A corner type is added only when both of its edges are active for the cell, so corners
     * depend on the look flags as well as on position.
     */
    private static void addEdgeTypes(EnumSet<CellType> result, boolean firstRowCell, boolean lastRowCell, boolean firstColumnCell, boolean lastColumnCell) {
        if (firstRowCell) {
            result.add(CellType.firstRow);
        }
        if (lastRowCell) {
            result.add(CellType.lastRow);
        }
        if (firstColumnCell) {
            result.add(CellType.firstCol);
        }
        if (lastColumnCell) {
            result.add(CellType.lastCol);
        }
        if (firstRowCell && firstColumnCell) {
            result.add(CellType.nwCell);
        }
        if (firstRowCell && lastColumnCell) {
            result.add(CellType.neCell);
        }
        if (lastRowCell && firstColumnCell) {
            result.add(CellType.swCell);
        }
        if (lastRowCell && lastColumnCell) {
            result.add(CellType.seCell);
        }
    }

    /**
     * Example with firstRow on and rowBandSize 2: rows 1 and 2 get band1Horz and rows 3 and 4 get
     * band2Horz. The last row is skipped when lastRow is on, but the count of the rows before it
     * is unchanged.
     */
    private void addBandTypes(EnumSet<CellType> result, int rowIndex, int cellIndex, boolean firstRowCell, boolean lastRowCell, boolean firstColumnCell, boolean lastColumnCell) {
        if (horizontalBands && rowBandSize > 0 && !firstRowCell && !lastRowCell) {
            // Subtracting the header row makes banding restart right after it; without a first
            // row, row 0 starts band1.
            int bandIndex = rowIndex - (firstRow ? 1 : 0);
            result.add(bandIndex / rowBandSize % 2 == 0 ? CellType.band1Horz : CellType.band2Horz);
        }
        if (verticalBands && columnBandSize > 0 && !firstColumnCell && !lastColumnCell) {
            int bandIndex = cellIndex - (firstColumn ? 1 : 0);
            result.add(bandIndex / columnBandSize % 2 == 0 ? CellType.band1Vert : CellType.band2Vert);
        }
    }

    /**
     * An attribute set on tblLook wins and is read through Util.getBool; otherwise the bit is
     * tested in val.
     */
    private static boolean getLookFlag(boolean individualSet, Object individualValue, int val, int bit) {
        if (individualSet) {
            return Util.getBool(individualValue);
        }
        return (val & bit) != 0;
    }

    /**
     * A null or empty array yields 0.
     */
    private static int toUnsignedInt(byte[] value) {
        int result = 0;
        if (value != null) {
            for (byte part : value) {
                result = (result << 8) | (part & 0xFF);
            }
        }
        return result;
    }
}
