package com.inet.docx.document.table;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.CellStyle;
import com.inet.docx.document.elements.style.StyleTable;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.utilities.Util;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;

/**
 * Reads the structural table definition that is independent of individual cell contents.
 */
final class TableDefinitionReader {

  /**
   * Percentage widths are in fiftieths of a percent, so 5000 is the full reference width. For
   * example, 2500 of a 9000 reference resolves to 4500.
   */
  private static final int FULL_WIDTH_PERCENTAGE = 5000;

  /**
   * Widths are in twentieth points, so 20 allows a difference of one point.
   */
  private static final int WIDTH_MATCH_TOLERANCE = 20;

  private final int[] columnSizes;

  private final int[] baselineGridColumnSizes;

  private final int[] maxSingleColumnWidths;

  private final boolean preserveAutoFitGrid;

  private final int explicitTableWidth;

  private final int preferredTableWidthPercentage;

  private final int preferredTableWidthPercentageReferenceAdjustment;

  private final int autoFitStoredGridReferenceAdjustment;

  private final int tableWidthReference;

  private final List<XWPFTableRow> rows;

  private final List<CellWidthConstraint> mergedCellWidths = new ArrayList<>();

  /**
   * Stores a merged-cell width constraint in logical column coordinates.
   */
  private static final class CellWidthConstraint {

    private final int startColumn;

    private final int endColumn;

    private final int width;

    /**
     * Creates a new merged-cell width constraint.
     *
     * @param startColumn the first logical column covered by the cell
     * @param endColumn the last logical column covered by the cell
     * @param width the resolved minimum width for the cell span
     */
    private CellWidthConstraint(int startColumn, int endColumn, int width) {
      this.startColumn = startColumn;
      this.endColumn = endColumn;
      this.width = width;
    }

    /**
     * Returns the number of logical columns covered by the cell.
     *
     * @return the span in columns
     */
    private int getSpan() {
      // Both ends are inclusive, so columns 2 to 4 span 3.
      return endColumn - startColumn + 1;
    }
  }

  /**
   * Creates a new table definition reader and initializes all width-related helpers.
   *
   * @param tableXml the low-level OOXML table definition
   * @param properties the resolved direct table properties
   * @param styleTable the resolved table style, if any
   * @param rows the logical rows of the table
   * @param documentProperties the active document properties
   * @param defaultMargins the resolved default cell margins
   * @param autoFit whether the table uses automatic layout
   */
  private TableDefinitionReader(CTTbl tableXml, CTTblPr properties, StyleTable styleTable,
                                List<XWPFTableRow> rows, DocumentProperties documentProperties,
                                Insets defaultMargins,
                                boolean autoFit) {
    int textAreaWidth = getDefaultTextAreaWidth(documentProperties);
    CTTblWidth tableWidth = TablePropertyResolver.getLastChild(properties, "tblW", CTTblWidth.class);
    int resolvedTableWidth = tableWidth != null
                                 ? resolveWidthFromTableWidth(tableWidth, textAreaWidth)
                                 : (styleTable != null ? styleTable.resolvePreferredTableWidth(textAreaWidth) : 0);
    // The raw percentage is kept separately from the resolved width, in fiftieths of a percent,
    // and is 0 for non-percentage widths.
    this.preferredTableWidthPercentage = tableWidth != null
                                             ? resolvePercentageWidth(tableWidth)
                                             : (styleTable != null
                                                    ? styleTable.getPreferredTableWidthPercentage() : 0);
    this.columnSizes = createInitialColumnSizes(tableXml, rows, resolvedTableWidth);
    // The copy is taken before finish mutates columnSizes in place, so later steps can still
    // compare against the stored grid.
    this.baselineGridColumnSizes = Arrays.copyOf(columnSizes, columnSizes.length);
    // This is evaluated on the freshly built sizes, before any collected width changes them.
    this.preserveAutoFitGrid = autoFit && hasCompleteStoredGrid(tableXml, columnSizes);
    this.preferredTableWidthPercentageReferenceAdjustment = resolvePercentageWidthReferenceAdjustment(tableXml, rows,
                                                                                                      baselineGridColumnSizes,
                                                                                                      preferredTableWidthPercentage,
                                                                                                      textAreaWidth,
                                                                                                      resolvedTableWidth,
                                                                                                      defaultMargins,
                                                                                                      autoFit);
    this.autoFitStoredGridReferenceAdjustment = resolveAutoFitStoredGridReferenceAdjustment(tableXml, rows,
                                                                                            baselineGridColumnSizes,
                                                                                            textAreaWidth,
                                                                                            resolvedTableWidth,
                                                                                            defaultMargins,
                                                                                            autoFit);
    // When the margin-box adjustment applies, the stored grid sum replaces the percentage width
    // resolved against the text area. This keeps the reconciled total equal to the grid rather
    // than shrinking it.
    this.explicitTableWidth = preferredTableWidthPercentageReferenceAdjustment > 0
                                  ? getTotalWidth(baselineGridColumnSizes) : resolvedTableWidth;
    // Percentage cell and omitted-column widths are resolved against this value. Without a table
    // width, the initial column sum is used, which is 0 when no grid exists.
    this.tableWidthReference = explicitTableWidth > 0 ? explicitTableWidth : getTotalWidth(columnSizes);
    this.maxSingleColumnWidths = new int[columnSizes.length];
    // -1 marks a column for which no width was collected, so the first collected width is taken as
    // is. Line 198 treats any non-positive value as unset.
    Arrays.fill(maxSingleColumnWidths, -1);
    this.rows = rows;
    // This must run last because it reads rows, tableWidthReference and the -1-initialised
    // maxSingleColumnWidths.
    collectOmittedColumnWidths();
  }

  /**
   * Extracts a percentage preferred width from a table width definition.
   *
   * @param width the table width definition
   * @return the preferred width percentage, or {@code 0} when no percentage was specified
   */
  private static int resolvePercentageWidth(CTTblWidth width) {
    if (width == null || width.getType() == null || !"pct".equalsIgnoreCase(width.getType().toString())) {
      return 0;
    }
    // Negative percentage values are clamped to 0.
    return Math.max(0, Util.getValueFromWidth(width));
  }

  /**
   * Collects the fixed width of a rendered cell, either as a single-column width or as a
   * merged-cell constraint.
   *
   * @param tableCell the rendered cell model
   * @param sourceCell the source XWPF cell
   */
  void collectCellWidth(TableCell tableCell, XWPFTableCell sourceCell) {
    if (tableCell == null || sourceCell == null) {
      return;
    }
    int resolvedWidth = resolveEffectiveFixedCellWidth(tableCell, sourceCell);
    if (resolvedWidth <= 0) {
      return;
    }
    int startColumn = tableCell.getStartColumn();
    int endColumn = tableCell.getEndColumn();
    // A cell covering one column keeps the widest width seen for that column. Wider cells become
    // span constraints, and cells with columns outside the grid are dropped silently.
    if (startColumn == endColumn && startColumn >= 0 && startColumn < maxSingleColumnWidths.length) {
      int column = startColumn;
      int previous = maxSingleColumnWidths[column];
      maxSingleColumnWidths[column] = previous < 0 ? resolvedWidth : Math.max(previous, resolvedWidth);
    } else if (startColumn >= 0 && endColumn >= startColumn
            && endColumn < columnSizes.length) {
      mergedCellWidths.add(new CellWidthConstraint(startColumn, endColumn, resolvedWidth));
    }
  }

  /**
   * Applies collected width constraints and writes the final computed cell widths.
   *
   * @param tableData the target table data model
   */
  private void finish(TableData tableData) {
    boolean[] columnFixed = new boolean[columnSizes.length];
    for (int column = 0; column < columnSizes.length; column++) {
      if (maxSingleColumnWidths[column] > 0) {
        // For an autofit table with a complete stored grid, collected widths may only widen a grid
        // column. Otherwise the largest collected width replaces the grid value outright.
        columnSizes[column] = preserveAutoFitGrid ? Math.max(columnSizes[column],
                                                             maxSingleColumnWidths[column])
                                  : maxSingleColumnWidths[column];
        columnFixed[column] = true;
      }
    }
    // Narrow spans are resolved first, so columns they fix can leave wider spans with a single
    // unknown column in the same pass.
    mergedCellWidths.sort(Comparator.comparingInt(CellWidthConstraint::getSpan));
    // Each productive pass fixes at least one more column, so at most columnSizes.length passes
    // can report a change. The bound of length + 2 only caps the loop. Because
    // tryResolveMergedCellWidths is evaluated before the counter, one extra pass runs when the cap
    // is reached.
    for (int iterations = 0;
         tryResolveMergedCellWidths(columnFixed) && iterations < columnSizes.length + 2;
         iterations++) {
      // Repeat until no more merged-cell constraints can be resolved exactly.
    }
    distributeUnresolvedMergedCellWidths(columnFixed);
    tableData.setPreferredTableWidth(explicitTableWidth);
    int targetGridWidth = resolveTargetGridWidth(baselineGridColumnSizes, explicitTableWidth, columnSizes);
    reconcileColumnWidthsToTarget(columnSizes, columnFixed, targetGridWidth);
    applyCellWidths(tableData, columnSizes);
  }

  /**
   * Creates the initial logical column widths from the grid definition or row-derived fallback.
   *
   * @param tableXml the low-level OOXML table definition
   * @param rows the logical rows of the table
   * @param explicitTableWidth the explicit table width, if any
   * @return the initial logical column widths
   */
  private static int[] createInitialColumnSizes(CTTbl tableXml, List<XWPFTableRow> rows,
                                                int explicitTableWidth) {
    int requiredColumns = getRequiredColumnCount(rows);
    int[] sizes;
    if (tableXml.getTblGrid() != null && !tableXml.getTblGrid().getGridColList().isEmpty()) {
      CTTblGrid grid = tableXml.getTblGrid();
      List<CTTblGridCol> gridColumns = grid.getGridColList();
      // The grid is widened to the column count the rows need. Extra slots and grid columns
      // without w stay 0 until inferred or collected.
      sizes = new int[Math.max(gridColumns.size(), requiredColumns)];
      for (int index = 0; index < gridColumns.size(); index++) {
        if (gridColumns.get(index).isSetW()) {
          sizes[index] = Util.getInt(gridColumns.get(index).getW());
        }
      }
      inferMissingColumnWidths(sizes, explicitTableWidth);
    } else if (rows.isEmpty()) {
      sizes = new int[0];
    } else {
      sizes = new int[requiredColumns];
    }
    return sizes;
  }

  /**
   * Detects the specific case in which a percentage preferred table width should use a larger
   * page-margin box as its reference width.
   *
   * <p>This only applies to non-autofit tables whose stored {@code tblGrid} is complete and matches
   * a coherent full-width preferred-width row layout. Other non-autofit percentage tables keep the
   * default text-area reference width.</p>
   *
   * @param tableXml the low-level OOXML table definition
   * @param rows the logical rows of the table
   * @param gridColumnSizes the table-grid widths
   * @param percentage the resolved preferred-width percentage
   * @param textAreaWidth the document text-area width
   * @param resolvedTableWidth the direct or style-resolved preferred table width
   * @param defaultMargins the resolved default cell margins
   * @param autoFit whether the table uses automatic layout
   * @return the horizontal margin adjustment to add to the text-area reference width
   */
  private static int resolvePercentageWidthReferenceAdjustment(CTTbl tableXml,
                                                               List<XWPFTableRow> rows,
                                                               int[] gridColumnSizes, int percentage,
                                                               int textAreaWidth,
                                                               int resolvedTableWidth,
                                                               Insets defaultMargins,
                                                               boolean autoFit) {
    if (autoFit || percentage <= 0 || !hasCompleteStoredGrid(tableXml, gridColumnSizes)
            || !hasCoherentFullPreferredWidthRow(rows, gridColumnSizes)) {
      return 0;
    }
    final int outerMargins = defaultMargins == null
                                 ? 0
                                 : Math.max(0, defaultMargins.left) + Math.max(0, defaultMargins.right);
    if (outerMargins <= 0) {
      return 0;
    }
    final int gridWidth = getTotalWidth(gridColumnSizes);
    // A grid that already matches the plain percentage width (within one point) needs no wider
    // reference, so the margin box is not considered.
    if (Math.abs(gridWidth - resolvedTableWidth) <= WIDTH_MATCH_TOLERANCE) {
      return 0;
    }
    // The text-area width widened by both outer cell margins is tried as the percentage reference.
    // For example, text area 9000, margins 115 + 115 = 230 and pct 5000 give 9230, so a stored
    // grid of 9210 to 9250 yields an adjustment of 230.
    final int adjustedWidth = (int) Math.round((textAreaWidth + outerMargins)
                                                   * (percentage / (double) FULL_WIDTH_PERCENTAGE));
    return Math.abs(gridWidth - adjustedWidth) <= WIDTH_MATCH_TOLERANCE ? outerMargins : 0;
  }

  /**
   * Detects the specific case in which an autofit table has no explicit preferred width, but its
   * stored {@code tblGrid} is a coherent full-width layout that must be preserved in the page-margin
   * box.
   *
   * <p>The relaxed text-area width is allowed only when the stored grid is meaningfully wider than
   * the text area and does not exceed the text area plus the combined left and right margins.</p>
   *
   * @param tableXml the low-level OOXML table definition
   * @param rows the logical rows of the table
   * @param gridColumnSizes the table-grid widths
   * @param textAreaWidth the document text-area width
   * @param resolvedTableWidth the direct or style-resolved preferred table width
   * @param defaultMargins the resolved default cell margins
   * @param autoFit whether the table uses automatic layout
   * @return the horizontal margin adjustment to add to the text-area reference width
   */
  private static int resolveAutoFitStoredGridReferenceAdjustment(CTTbl tableXml,
                                                                 List<XWPFTableRow> rows,
                                                                 int[] gridColumnSizes, int textAreaWidth,
                                                                 int resolvedTableWidth,
                                                                 Insets defaultMargins,
                                                                 boolean autoFit) {
    if (!autoFit || resolvedTableWidth > 0
            || !hasCompleteStoredGrid(tableXml, gridColumnSizes)
            || !hasCoherentFullPreferredWidthRow(rows, gridColumnSizes)) {
      return 0;
    }
    final int outerMargins = defaultMargins == null
                                 ? 0
                                 : Math.max(0, defaultMargins.left) + Math.max(0, defaultMargins.right);
    final int gridWidth = getTotalWidth(gridColumnSizes);
    // The grid must be wider than the text area by more than the tolerance, but no wider than text
    // area plus margins. For example, text area 9000 and margins 230 accept grid sums from 9021 to
    // 9250.
    return outerMargins > 0 && gridWidth > textAreaWidth + WIDTH_MATCH_TOLERANCE
               && gridWidth <= textAreaWidth + outerMargins + WIDTH_MATCH_TOLERANCE ? outerMargins
                                                                                     : 0;
  }

  /**
   * Checks whether the stored table grid contains a valid complete set of positive widths.
   *
   * @param tableXml the low-level OOXML table definition
   * @param gridColumnSizes the table-grid widths
   * @return {@code true} when all grid columns have positive twentieth-point widths
   */
  private static boolean hasCompleteStoredGrid(CTTbl tableXml, int[] gridColumnSizes) {
    if (tableXml.getTblGrid() == null || gridColumnSizes.length == 0
            || tableXml.getTblGrid().getGridColList().size() != gridColumnSizes.length) {
      return false;
    }
    List<CTTblGridCol> gridColumns = tableXml.getTblGrid().getGridColList();
    for (int column = 0; column < gridColumns.size(); column++) {
      CTTblGridCol gridColumn = gridColumns.get(column);
      if (!gridColumn.isSetW() || Util.getInt(gridColumn.getW()) <= 0 || gridColumnSizes[column] <= 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks whether any row expresses a coherent full-width preferred-width layout.
   *
   * @param rows the logical rows of the table
   * @param gridColumnSizes the table-grid widths
   * @return {@code true} when at least one row's cell widths match the grid over its full width
   */
  private static boolean hasCoherentFullPreferredWidthRow(List<XWPFTableRow> rows,
                                                          int[] gridColumnSizes) {
    int gridWidth = getTotalWidth(gridColumnSizes);
    if (gridWidth <= 0) {
      return false;
    }
    for (XWPFTableRow row : rows) {
      if (isCoherentFullPreferredWidthRow(row, gridColumnSizes, gridWidth)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks one row for a complete coherent layout of percentage or twentieth-point cell widths.
   *
   * @param row the table row to inspect
   * @param gridColumnSizes the table-grid widths
   * @param gridWidth the total table-grid width
   * @return {@code true} when all real cells cover the grid and their widths sum to the full width
   */
  private static boolean isCoherentFullPreferredWidthRow(XWPFTableRow row, int[] gridColumnSizes,
                                                         int gridWidth) {
    // Rows with omitted leading or trailing columns cannot describe the full width, so they never
    // qualify.
    if (getGridBefore(row) > 0 || getGridAfter(row) > 0) {
      return false;
    }
    List<XWPFTableCell> cells = TableCellParser.resolveCells(row);
    if (cells.isEmpty()) {
      return false;
    }
    CTTblWidth firstWidth = getCellWidthDefinition(cells.get(0).getCTTc());
    final boolean percentageWidths = isPercentageWidth(firstWidth);
    final boolean dxaWidths = isDxaWidth(firstWidth);
    if (!percentageWidths && !dxaWidths) {
      return false;
    }
    int column = 0;
    int widthSum = 0;
    for (XWPFTableCell cell : cells) {
      CTTc cellXml = cell.getCTTc();
      CTTblWidth cellWidth = getCellWidthDefinition(cellXml);
      // Every cell must use the same unit as the first cell. A width without a type counts as dxa,
      // as in resolveWidthFromTableWidth.
      if (percentageWidths != isPercentageWidth(cellWidth) || dxaWidths != isDxaWidth(cellWidth)) {
        return false;
      }
      int preferredWidth = Util.getValueFromWidth(cellWidth);
      int span = getGridSpan(cellXml);
      if (preferredWidth <= 0 || column + span > gridColumnSizes.length) {
        return false;
      }
      int spannedGridWidth = 0;
      for (int spanIndex = 0; spanIndex < span; spanIndex++) {
        spannedGridWidth += gridColumnSizes[column + spanIndex];
      }
      if (percentageWidths) {
        // The check works in fiftieths of a percent without dividing: the difference divided by
        // gridWidth is the cell's error in those units, so "difference * 2 > gridWidth" rejects an
        // error above half a unit. For example, grid 9000 and a cell spanning 4500 match only a
        // pct of 2500. The long arithmetic keeps spannedGridWidth * 5000 from overflowing int on
        // wide grids.
        long difference = Math.abs(spannedGridWidth * (long) FULL_WIDTH_PERCENTAGE
                                       - (long) gridWidth * preferredWidth);
        if (difference * 2L > gridWidth) {
          return false;
        }
      } else if (Math.abs(spannedGridWidth - preferredWidth) > WIDTH_MATCH_TOLERANCE) {
        return false;
      }
      widthSum += preferredWidth;
      column += span;
    }
    // The cells must cover every grid column. Percentages must total exactly 5000, which is 100%,
    // and dxa widths must match the grid sum within the tolerance.
    return column == gridColumnSizes.length
               && (percentageWidths ? widthSum == FULL_WIDTH_PERCENTAGE
                       : Math.abs(widthSum - gridWidth) <= WIDTH_MATCH_TOLERANCE);
  }

  /**
   * Determines how many logical columns are required by the rows.
   *
   * @param rows the logical rows of the table
   * @return the maximum logical column count across all rows
   */
  private static int getRequiredColumnCount(List<XWPFTableRow> rows) {
    int columns = 0;
    for (XWPFTableRow row : rows) {
      // Required columns are the omitted leading columns, plus the summed spans, plus the omitted
      // trailing columns, taking the widest row.
      columns = Math.max(columns,
                         getGridBefore(row) + getLogicalCellColumnCount(row) + getGridAfter(row));
    }
    return columns;
  }

  /**
   * Infers missing column widths from the explicit table width when only a partial grid exists.
   *
   * @param sizes the logical column widths to complete
   * @param explicitTableWidth the explicit table width, if any
   */
  private static void inferMissingColumnWidths(int[] sizes, int explicitTableWidth) {
    int definedWidth = 0;
    int missingColumns = 0;
    for (int size : sizes) {
      if (size > 0) {
        definedWidth += size;
      } else {
        missingColumns++;
      }
    }
    int remainingWidth = explicitTableWidth - definedWidth;
    if (missingColumns == 0 || remainingWidth <= 0) {
      return;
    }
    int assigned = 0;
    int seen = 0;
    for (int column = 0; column < sizes.length; column++) {
      if (sizes[column] <= 0) {
        // For example, sizes [3000, 0, 0] with a table width of 7001 leave 4001 to assign, giving
        // 2000 and then 2001 to the last missing column. Nothing changes when the table width does
        // not exceed the defined widths, including when no table width is given.
        int width = ++seen == missingColumns ? remainingWidth - assigned
                        : remainingWidth / missingColumns;
        sizes[column] = Math.max(1, width);
        assigned += sizes[column];
      }
    }
  }

  /**
   * Returns the number of omitted logical columns before the row cells start.
   *
   * @param row the table row
   * @return the omitted prefix column count
   */
  static int getGridBefore(XWPFTableRow row) {
    CTTrPr properties = row.getCtRow().getTrPr();
    return properties == null ? 0 : getOmittedColumnCount(properties.getGridBeforeList());
  }

  /**
   * Returns the number of omitted logical columns after the row cells end.
   *
   * @param row the table row
   * @return the omitted suffix column count
   */
  static int getGridAfter(XWPFTableRow row) {
    CTTrPr properties = row.getCtRow().getTrPr();
    return properties == null ? 0 : getOmittedColumnCount(properties.getGridAfterList());
  }

  /**
   * Reads the omitted-column count from a repeated decimal row property element.
   *
   * @param definitions the repeated decimal definitions
   * @return the omitted column count
   */
  private static int getOmittedColumnCount(List<CTDecimalNumber> definitions) {
    if (definitions.isEmpty()) {
      return 0;
    }
    CTDecimalNumber definition = TablePropertyResolver.getLastDefinition(definitions);
    // The last definition wins, and negative counts are clamped to 0.
    return definition.getVal() == null ? 0 : Math.max(0, definition.getVal().intValue());
  }

  /**
   * Returns the resolved logical column count occupied by a row's real cells.
   *
   * @param row the table row
   * @return the summed logical span of all real cells
   */
  private static int getLogicalCellColumnCount(XWPFTableRow row) {
    int columns = 0;
    for (XWPFTableCell cell : TableCellParser.resolveCells(row)) {
      columns += getGridSpan(cell.getCTTc());
    }
    return columns;
  }

  /**
   * Collects explicit widths for omitted logical columns before and after real table cells.
   */
  private void collectOmittedColumnWidths() {
    for (XWPFTableRow row : rows) {
      CTTrPr properties = row.getCtRow().getTrPr();
      if (properties == null) {
        continue;
      }
      int before = getGridBefore(row);
      if (before > 0 && !properties.getWBeforeList().isEmpty()) {
        collectOmittedColumnWidth(0, before,
                                  TablePropertyResolver.getLastDefinition(properties.getWBeforeList()));
      }
      int after = getGridAfter(row);
      if (after > 0 && !properties.getWAfterList().isEmpty()) {
        // Trailing omitted columns are aligned to the right edge of the whole table grid, not to
        // where this row's cells end.
        collectOmittedColumnWidth(columnSizes.length - after, after,
                                  TablePropertyResolver.getLastDefinition(properties.getWAfterList()));
      }
    }
  }

  /**
   * Applies an explicit omitted-column width by distributing it across the existing grid slots.
   *
   * @param startColumn the first logical prefix or suffix column
   * @param count the omitted column count
   * @param widthDefinition the width definition of the omitted columns
   */
  private void collectOmittedColumnWidth(int startColumn, int count, CTTblWidth widthDefinition) {
    int width = resolveWidthFromTableWidth(widthDefinition, tableWidthReference);
    if (width <= 0 || startColumn < 0 || startColumn + count > columnSizes.length) {
      return;
    }
    int baselineWidth = 0;
    for (int index = 0; index < count; index++) {
      baselineWidth += baselineGridColumnSizes[startColumn + index];
    }
    int assigned = 0;
    for (int index = 0; index < count; index++) {
      int column = startColumn + index;
      // The width is split in proportion to the stored grid, with the last column taking the
      // remainder. For example, 1000 over baseline [300, 100] gives 750 and 250; with no baseline
      // it splits equally. Math.max(1, ...) can push the total above width.
      int resolved = index == count - 1 ? width - assigned
                         : baselineWidth > 0
                               ? (int) Math.round(width * (baselineGridColumnSizes[column]
                                                               / (double) baselineWidth))
                                     : width / count;
      resolved = Math.max(1, resolved);
      int previous = maxSingleColumnWidths[column];
      maxSingleColumnWidths[column] = previous < 0 ? resolved : Math.max(previous, resolved);
      assigned += resolved;
    }
  }

  /**
   * Reads the horizontal grid span from a low-level cell definition.
   *
   * @param cellXml the low-level table cell
   * @return the resolved grid span, never lower than one
   */
  private static int getGridSpan(CTTc cellXml) {
    // The result is never below 1, so zero or negative gridSpan values count as one column.
    if (cellXml == null || !cellXml.isSetTcPr()) {
      return 1;
    }
    CTDecimalNumber gridSpan = TablePropertyResolver.getLastChild(cellXml.getTcPr(), "gridSpan",
                                                         CTDecimalNumber.class);
    return gridSpan != null && gridSpan.getVal() != null
               ? Math.max(1, gridSpan.getVal().intValue()) : 1;
  }

  /**
   * Reads a fixed logical cell width directly from the source cell.
   *
   * @param cellXml the low-level table cell
   * @return the explicit fixed width, or {@code 0} when no usable definition exists
   */
  private int resolveExplicitFixedCellWidth(CTTc cellXml) {
    CTTblWidth cellWidth = getCellWidthDefinition(cellXml);
    if (cellWidth == null) {
      return 0;
    }
    return resolveWidthFromTableWidth(cellWidth, tableWidthReference);
  }

  /**
   * Resolves the fixed cell width that should be merged into the shared logical column model.
   * Direct percentage cell widths are only used when every cell in the same row uses percentage
   * widths.
   *
   * @param tableCell the rendered cell model
   * @param sourceCell the source XWPF cell
   * @return the usable fixed width, or {@code 0} when none should be collected
   */
  private int resolveEffectiveFixedCellWidth(TableCell tableCell, XWPFTableCell sourceCell) {
    CTTc cellXml = sourceCell.getCTTc();
    if (getCellWidthDefinition(cellXml) != null) {
      // Direct percentage cell widths count only when the whole row is percentage-based. A present
      // tcW that resolves to 0 (for example an unsupported type) returns 0 and does not fall back
      // to the cell style width.
      if (isPercentageWidth(getCellWidthDefinition(cellXml))
                  && !hasPercentageOnlyCellWidths(sourceCell.getTableRow())) {
        return 0;
      }
      return resolveExplicitFixedCellWidth(cellXml);
    }
    return tableCell.getCellStyle() != null ? tableCell.getCellStyle().resolveFixedPreferredWidth() : 0;
  }

  /**
   * Checks whether every cell in the source row uses a percentage width definition.
   *
   * @param row the source row
   * @return {@code true} when all cells in the row are percentage-based
   */
  private static boolean hasPercentageOnlyCellWidths(XWPFTableRow row) {
    List<XWPFTableCell> cells = TableCellParser.resolveCells(row);
    if (cells.isEmpty()) {
      return false;
    }
    for (XWPFTableCell cell : cells) {
      if (!isPercentageWidth(getCellWidthDefinition(cell.getCTTc()))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks whether a width definition is expressed as a percentage.
   *
   * @param width the width definition to inspect
   * @return {@code true} for percentage widths
   */
  private static boolean isPercentageWidth(CTTblWidth width) {
    return width != null && width.getType() != null && "pct".equalsIgnoreCase(width.getType().toString());
  }

  /**
   * Checks whether a width definition is expressed in twentieth points.
   *
   * @param width the width definition to inspect
   * @return {@code true} for twentieth-point widths
   */
  private static boolean isDxaWidth(CTTblWidth width) {
    return width != null && (width.getType() == null || "dxa".equalsIgnoreCase(width.getType().toString()));
  }

  /**
   * Reads the low-level cell width definition from a table cell.
   *
   * @param cellXml the low-level table cell
   * @return the width definition, or {@code null} when absent
   */
  private static CTTblWidth getCellWidthDefinition(CTTc cellXml) {
    return cellXml != null && cellXml.isSetTcPr()
                   ? TablePropertyResolver.getLastChild(cellXml.getTcPr(), "tcW",
                                                        CTTblWidth.class) : null;
  }

  /**
   * Attempts to resolve merged-cell constraints that have exactly one unresolved column.
   *
   * @param columnFixed the per-column fixed state
   * @return {@code true} when at least one new column width was resolved
   */
  private boolean tryResolveMergedCellWidths(boolean[] columnFixed) {
    boolean changed = false;
    for (CellWidthConstraint constraint : mergedCellWidths) {
      int unknownColumn = -1;
      int nonFixedCount = 0;
      int otherWidth = 0;
      for (int column = constraint.startColumn; column <= constraint.endColumn; column++) {
        if (columnFixed[column]) {
          otherWidth += columnSizes[column];
        } else {
          unknownColumn = column;
          nonFixedCount++;
        }
      }
      // Only a constraint with exactly one open column is solved exactly. For example, width 5000
      // over columns 1 to 2 with column 1 fixed at 2000 sets column 2 to 3000. A remainder of zero
      // or less leaves the column open.
      if (nonFixedCount == 1) {
        int remainder = constraint.width - otherWidth;
        if (remainder > 0) {
          columnSizes[unknownColumn] = remainder;
          columnFixed[unknownColumn] = true;
          changed = true;
        }
      }
    }
    return changed;
  }

  /**
   * Distributes the remaining width of unresolved merged cells across their non-fixed columns.
   *
   * @param columnFixed the per-column fixed state
   */
  private void distributeUnresolvedMergedCellWidths(boolean[] columnFixed) {
    for (CellWidthConstraint constraint : mergedCellWidths) {
      int fixedWidth = 0;
      int flexibleWidth = 0;
      int flexibleCount = 0;
      for (int column = constraint.startColumn; column <= constraint.endColumn; column++) {
        if (columnFixed[column]) {
          fixedWidth += columnSizes[column];
        } else {
          flexibleWidth += Math.max(0, columnSizes[column]);
          flexibleCount++;
        }
      }
      int remaining = constraint.width - fixedWidth;
      if (flexibleCount == 0 || remaining <= 0) {
        continue;
      }
      int assigned = 0;
      int seen = 0;
      for (int column = constraint.startColumn; column <= constraint.endColumn; column++) {
        if (columnFixed[column]) {
          continue;
        }
        // The span's leftover width is split in proportion to the current widths of the open
        // columns, or equally when they are all zero. The last open column takes the rounding
        // remainder, and every open column becomes fixed, so later, wider constraints treat these
        // columns as settled.
        int width = ++seen == flexibleCount ? remaining - assigned
                        : flexibleWidth > 0
                              ? (int) Math.round(remaining * (columnSizes[column]
                                                                  / (double) flexibleWidth))
                                    : remaining / flexibleCount;
        width = Math.max(1, width);
        columnSizes[column] = width;
        columnFixed[column] = true;
        assigned += width;
      }
    }
  }

  /**
   * Parses one low-level table into the package-visible table data model.
   *
   * @param table the low-level XWPFTable
   * @param documentProperties the active document properties
   * @return the fully parsed table data
   */
  static TableData readTable(XWPFTable table, DocumentProperties documentProperties) {
    CTTbl tableXml = table.getCTTbl();
    CTTblPr tableProperties = tableXml.getTblPr();
    StyleTable styleTable = resolveStyle(table, tableProperties, documentProperties);
    List<XWPFTableRow> rows = TableCellParser.resolveRows(tableXml, table);
    boolean autoFit = isAutoFit(tableProperties);
    Insets defaultMargins = resolveDefaultMargins(tableProperties, styleTable);
    // The reader is created before the cell parser, which receives it.
    TableDefinitionReader reader = new TableDefinitionReader(tableXml, tableProperties, styleTable, rows,
                                                             documentProperties, defaultMargins, autoFit);
    CellStyle defaultCellStyle = createDefaultCellStyle(styleTable);

    CTOnOff bidiDefinition = TablePropertyResolver.getLastChild(tableProperties, "bidiVisual", CTOnOff.class);
    // A direct bidiVisual setting overrides the style's value.
    boolean bidiVisual = bidiDefinition != null ? Boolean.TRUE.equals(Util.getBooleanForOnOff(bidiDefinition, true))
                             : styleTable != null && Boolean.TRUE.equals(styleTable.getBidiVisual());
    TableBorder tableBorders = createTableBorders(tableProperties, styleTable, documentProperties,
                                                  bidiVisual);
    TablePositionParser.Position position = TablePositionParser.parse(tableProperties,
                                                                      styleTable != null
                                                                          ? styleTable.getTableJustification() : null);
    CTTblWidth indentDefinition = TablePropertyResolver.getLastChild(tableProperties, "tblInd", CTTblWidth.class);
    int tableIndent = indentDefinition != null ? Util.getValueFromWidth(indentDefinition)
                          : styleTable != null && styleTable.getTableIndent() != null
                                ? styleTable.getTableIndent().intValue() : 0;
    int repeatingHeaderRows = RepeatingHeaderDetector.count(rows);
    TableData tableData = new TableData(reader.columnSizes, rows.size(), repeatingHeaderRows,
                                        position.getHorizontalAnchor(),
                                        position.getVerticalAnchor(), position.getJustification(),
                                        defaultMargins, tableIndent, styleTable,
                                        defaultCellStyle);
    tableData.setAutoFit(autoFit);
    tableData.setPreferredTableWidthPercentage(reader.preferredTableWidthPercentage);
    tableData.setPreferredTableWidthPercentageReferenceAdjustment(reader
                                                                      .preferredTableWidthPercentageReferenceAdjustment);
    tableData.setAutoFitStoredGridReferenceAdjustment(reader.autoFitStoredGridReferenceAdjustment);
    tableData.setBidiVisual(bidiVisual);
    tableData.setBorders(tableBorders);
    tableData.setCellSpacing(resolveCellSpacing(tableProperties, styleTable));

    TableConditionalStyleResolver conditionalStyleResolver = new TableConditionalStyleResolver(styleTable,
                                                                                               tableProperties,
                                                                                               rows.size());
    TableCellParser cellParser = new TableCellParser(conditionalStyleResolver, tableData,
                                                     documentProperties, reader);
    cellParser.parseRows(rows, tableBorders);
    tableData.resolveCellBorders();
    // This runs last, after the rows are parsed into tableData, because it sizes the cells held
    // there.
    reader.finish(tableData);
    return tableData;
  }

  /**
   * Determines whether the table layout is automatic.
   *
   * @param tableProperties the low-level table properties
   * @return {@code true} when the table uses automatic layout
   */
  private static boolean isAutoFit(CTTblPr tableProperties) {
    CTTblLayoutType layout = TablePropertyResolver.getLastChild(tableProperties, "tblLayout",
                                                        CTTblLayoutType.class);
    // A missing layout, or any type other than fixed, means automatic layout.
    if (layout != null && layout.getType() != null) {
      return !"fixed".equalsIgnoreCase(layout.getType().toString());
    }
    return true;
  }

  /**
   * Resolves the table style from direct properties or the XWPF convenience accessor.
   *
   * @param table the low-level XWPFTable
   * @param tableProperties the low-level table properties
   * @param documentProperties the active document properties
   * @return the resolved table style, or the document's base table style as fallback
   */
  private static StyleTable resolveStyle(XWPFTable table, CTTblPr tableProperties,
                                         DocumentProperties documentProperties) {
    CTString styleDefinition = TablePropertyResolver.getLastChild(tableProperties, "tblStyle", CTString.class);
    // A direct tblStyle takes precedence. A style id that resolves to something other than a table
    // style falls back to the base table style.
    String tableStyle = styleDefinition != null ? styleDefinition.getVal() : table.getStyleID();
    if (tableStyle != null) {
      Object resolvedStyle = documentProperties.getStyle(tableStyle);
      if (resolvedStyle instanceof StyleTable) {
        return (StyleTable) resolvedStyle;
      }
    }
    return documentProperties.getBaseTableStyle();
  }

  /**
   * Creates the defensive default cell style used as the base for cell formatting resolution.
   *
   * @param styleTable the resolved table style, if any
   * @return a cloned default cell style
   */
  private static CellStyle createDefaultCellStyle(StyleTable styleTable) {
    if (styleTable != null) {
      return styleTable.getCellStyle(new ArrayList<>(StyleTable.DEFAULT_STYLE)).clone();
    }
    return new CellStyle(null, null);
  }

  /**
   * Creates the effective table borders by merging style and direct border definitions.
   *
   * @param tableProperties the low-level table properties
   * @param styleTable the resolved table style, if any
   * @param documentProperties the active document properties
   * @param bidiVisual whether bidirectional visual table order is active
   * @return the effective table border definition, or {@code null} when no borders exist
   */
  private static TableBorder createTableBorders(CTTblPr tableProperties, StyleTable styleTable,
                                                DocumentProperties documentProperties, boolean bidiVisual) {
    CTTblBorders directBorders = TablePropertyResolver.getLastChild(tableProperties, "tblBorders",
                                                            CTTblBorders.class);
    // Style borders are merged with the direct ones. Direct borders alone are used without a
    // style, and the result is null when neither exists.
    if (styleTable != null && styleTable.getTableBorders() != null) {
      return styleTable.getTableBorders().mergeBorders(directBorders,
                                                       documentProperties.getThemeColors(), bidiVisual);
    }
    if (directBorders != null) {
      return new TableBorder(directBorders, documentProperties.getThemeColors(), bidiVisual);
    }
    return null;
  }

  /**
   * Resolves the effective cell spacing in twentieth points.
   *
   * @param tableProperties the low-level table properties
   * @param styleTable the resolved table style, if any
   * @return the resolved cell spacing
   */
  private static int resolveCellSpacing(CTTblPr tableProperties, StyleTable styleTable) {
    CTTblWidth directSpacing = TablePropertyResolver.getLastChild(tableProperties, "tblCellSpacing",
                                                          CTTblWidth.class);
    if (directSpacing != null) {
      return Util.getValueFromWidth(directSpacing);
    }
    return styleTable != null ? styleTable.getCellSpacing() : 0;
  }

  /**
   * Resolves effective default cell margins from table style and direct table properties.
   *
   * @param tableProperties the low-level table properties
   * @param styleTable the resolved table style, if any
   * @return the effective default cell margins in twentieth points
   */
  private static Insets resolveDefaultMargins(CTTblPr tableProperties, StyleTable styleTable) {
    Insets styleMargins = styleTable != null ? styleTable.getCellMargin() : null;
    // Insets are top, left, bottom, right, so this fallback sets only horizontal margins. Direct
    // tblCellMar values are resolved on top of it.
    Insets margins = styleMargins != null ? styleMargins : new Insets(0, 115, 0, 115);
    CTTblCellMar directMargins = TablePropertyResolver.getLastChild(tableProperties, "tblCellMar",
                                                            CTTblCellMar.class);
    return TableMarginResolver.resolve(margins, directMargins);
  }

  /**
   * Converts a table width definition into twentieth points.
   *
   * @param width the XML width definition
   * @param referenceWidth the reference width for percentages
   * @return the resulting width in twentieth points, or {@code 0}
   */
  private static int resolveWidthFromTableWidth(CTTblWidth width, int referenceWidth) {
    if (width == null) {
      return 0;
    }
    String type = width.getType() != null ? width.getType().toString() : "dxa";
    int raw = Util.getValueFromWidth(width);
    if (raw <= 0) {
      return 0;
    }
    // Percentages need a positive reference width. A width without a type is read as dxa, and any
    // other type resolves to 0, just like non-positive raw values.
    if ("pct".equalsIgnoreCase(type)) {
      if (referenceWidth <= 0) {
        return 0;
      }
      return (int) Math.round(referenceWidth * (raw / (double) FULL_WIDTH_PERCENTAGE));
    }
    if ("dxa".equalsIgnoreCase(type)) {
      return raw;
    }
    return 0;
  }

  /**
   * Returns the default text-area width from the document page geometry.
   *
   * @param documentProperties the active document properties
   * @return the available default text-area width
   */
  private static int getDefaultTextAreaWidth(DocumentProperties documentProperties) {
    int width = documentProperties.getDefaultDocumentPageProperties().getPageWidth()
                    - documentProperties.getDefaultDocumentPageProperties().getMarginLeft()
                    - documentProperties.getDefaultDocumentPageProperties().getMarginRight();
    // Margins wider than the page give 0 rather than a negative width.
    return Math.max(0, width);
  }

  /**
   * Returns the sum of all logical column widths.
   *
   * @param columnSizes the logical column widths
   * @return the summed width
   */
  private static int getTotalWidth(int[] columnSizes) {
    int sum = 0;
    for (int columnSize : columnSizes) {
      sum += columnSize;
    }
    return sum;
  }

  /**
   * Resolves the target total grid width that the final column model should match.
   *
   * @param baselineGridColumnSizes the explicit tblGrid widths (may contain zeros)
   * @param explicitTableWidth the explicit table width, if any
   * @param columnSizes the current internal column widths
   * @return the target width to reconcile
   */
  private static int resolveTargetGridWidth(int[] baselineGridColumnSizes, int explicitTableWidth,
                                            int[] columnSizes) {
    // Precedence is the explicit table width, then the stored grid sum, then the current column
    // sum.
    if (explicitTableWidth > 0) {
      return explicitTableWidth;
    }
    int gridSum = getTotalWidth(baselineGridColumnSizes);
    if (gridSum > 0) {
      return gridSum;
    }
    return getTotalWidth(columnSizes);
  }

  /**
   * Reconciles the column widths against the final target width, first by adjusting non-fixed
   * columns and otherwise by scaling all columns.
   *
   * @param columnSizes the current internal column widths to adjust
   * @param columnFixed the fixed state of each internal column
   * @param targetWidth the target total grid width in twentieth points
   */
  private static void reconcileColumnWidthsToTarget(int[] columnSizes, boolean[] columnFixed,
                                                    int targetWidth) {
    if (targetWidth <= 0) {
      return;
    }
    int sum = getTotalWidth(columnSizes);
    // Totals within one point of the target are left untouched, so small rounding differences do
    // not reshuffle the columns.
    if (Math.abs(sum - targetWidth) <= WIDTH_MATCH_TOLERANCE) {
      return;
    }
    if (tryDistributeRemainingWidthToNonFixedColumns(columnSizes, columnFixed, targetWidth)) {
      sum = getTotalWidth(columnSizes);
      if (Math.abs(sum - targetWidth) <= WIDTH_MATCH_TOLERANCE) {
        return;
      }
    }
    // Scaling touches fixed columns too, so this is only reached when redistributing the flexible
    // columns could not hit the target.
    scaleColumnSizesToTargetWidth(columnSizes, targetWidth);
  }

  /**
   * Distributes the remaining target width across all non-fixed columns proportionally to their
   * current inferred widths.
   *
   * @param columnSizes the current internal column widths to adjust
   * @param columnFixed the fixed state of each internal column
   * @param targetWidth the target total grid width in twentieth points
   * @return {@code true} when the non-fixed columns were adjusted; {@code false} if no width remains
   *         or no non-fixed columns exist
   */
  private static boolean tryDistributeRemainingWidthToNonFixedColumns(int[] columnSizes,
                                                                       boolean[] columnFixed,
                                                                       int targetWidth) {
    int fixedSum = 0;
    for (int index = 0; index < columnSizes.length; index++) {
      if (columnFixed[index]) {
        fixedSum += columnSizes[index];
      }
    }
    int remaining = targetWidth - fixedSum;
    if (remaining <= 0) {
      return false;
    }
    int flexSum = 0;
    List<@Nonnull Integer> flexIndices = new ArrayList<>();
    for (int index = 0; index < columnSizes.length; index++) {
      if (!columnFixed[index]) {
        flexSum += columnSizes[index];
        flexIndices.add(Integer.valueOf(index));
      }
    }
    if (flexIndices.isEmpty()) {
      return false;
    }
    if (flexSum <= 0) {
      int base = Math.max(1, remaining / flexIndices.size());
      int assigned = 0;
      for (int listIndex = 0; listIndex < flexIndices.size(); listIndex++) {
        int columnIndex = flexIndices.get(listIndex).intValue();
        // Equal split, with the last flexible column taking the remainder. Math.max(1, ...) can
        // still overshoot: remaining 2 over three columns gives 1, 1 and 0, raised to 1, for a
        // total of 3. The correction below cannot go under 1 either, so
        // reconcileColumnWidthsToTarget rechecks the sum and falls back to scaling.
        int width = listIndex == flexIndices.size() - 1
                        ? remaining - assigned : base;
        width = Math.max(1, width);
        columnSizes[columnIndex] = width;
        assigned += width;
      }
      int difference = remaining - assigned;
      if (difference != 0) {
        int lastColumn = flexIndices.get(flexIndices.size() - 1).intValue();
        columnSizes[lastColumn] = Math.max(1, columnSizes[lastColumn] + difference);
      }
      return true;
    }
    int assigned = 0;
    for (int listIndex = 0; listIndex < flexIndices.size(); listIndex++) {
      int columnIndex = flexIndices.get(listIndex).intValue();
      int width = listIndex == flexIndices.size() - 1
                      ? remaining - assigned
                      : (int) Math.round(remaining * (columnSizes[columnIndex]
                                                                      / (double) flexSum));
      width = Math.max(1, width);
      columnSizes[columnIndex] = width;
      assigned += width;
    }
    int difference = remaining - assigned;
    if (difference != 0) {
      int lastColumn = flexIndices.get(flexIndices.size() - 1).intValue();
      columnSizes[lastColumn] = Math.max(1, columnSizes[lastColumn] + difference);
    }
    return true;
  }

  /**
   * Scales all internal column widths as a fallback when distribution alone does not reach the
   * target width.
   *
   * @param columnSizes the current internal column widths to adjust
   * @param targetWidth the target total grid width in twentieth points
   */
  private static void scaleColumnSizesToTargetWidth(int[] columnSizes, int targetWidth) {
    int sourceWidth = getTotalWidth(columnSizes);
    if (sourceWidth <= 0 || targetWidth <= 0) {
      return;
    }
    int maxColumnIndex = 0;
    for (int index = 1; index < columnSizes.length; index++) {
      if (columnSizes[index] > columnSizes[maxColumnIndex]) {
        maxColumnIndex = index;
      }
    }
    int assigned = 0;
    for (int index = 0; index < columnSizes.length; index++) {
      int scaled = (int) Math.round(columnSizes[index] * (targetWidth / (double) sourceWidth));
      scaled = Math.max(1, scaled);
      columnSizes[index] = scaled;
      assigned += scaled;
    }
    int difference = targetWidth - assigned;
    // Rounding error goes onto the widest column. For example, [100, 200] scaled to 301 rounds to
    // 101 and 201, for a total of 302, so the wider column drops to 200 and the sum is 301.
    columnSizes[maxColumnIndex] = Math.max(1, columnSizes[maxColumnIndex] + difference);
  }

  /**
   * Applies the final resolved column widths to each rendered cell.
   *
   * @param tableData the target table data model
   * @param columnSizes the logical column widths
   */
  private static void applyCellWidths(TableData tableData, int[] columnSizes) {
    for (int row = 0; row < tableData.getRowCount(); row++) {
      for (int column = 0; column < tableData.getColumnCount(); column++) {
        TableCell tableCell = tableData.getCell(column, row);
        // Only the top-left anchor of a merged cell is sized, so each cell is set once. Its width
        // is the sum of the columns it spans, clipped to the grid.
        if (tableCell == null || tableCell.getStartColumn() != column
                    || tableCell.getStartRow() != row) {
          continue;
        }
        int width = 0;
        for (int tableColumn = tableCell.getStartColumn();
             tableColumn <= tableCell.getEndColumn() && tableColumn < columnSizes.length;
             tableColumn++) {
          width += columnSizes[tableColumn];
        }
        tableCell.setWidth(width);
      }
    }
  }
}
