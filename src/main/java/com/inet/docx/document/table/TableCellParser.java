/*
 * Turns the visible rows and cells of a DOCX table into TableData entries: row borders, spacing,
 * margins, height and can't-split flags come first, then each row's cells. Cells are laid out on
 * grid columns that start after the row's gridBefore and advance by each cell's gridSpan. hMerge
 * restart and continue cells are joined through TableData. An ordinary cell gets its row height,
 * and its paragraphs and nested tables are read in order, with nested tables going back through
 * TableFactory. Instances share TableData, the conditional style resolver and the width reader,
 * and parseRows drives everything after the static resolveRows has ordered the rows.
 */
package com.inet.docx.document.table;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.StyleTable;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.ParagraphFactory;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.document.utilities.WordFinalRevisionFilter;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHeight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrEx;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

/**
 * Parses rows and cells of a DOCX table.
 */
final class TableCellParser {

  /**
   * Supplies the conditional style regions for a cell from its row, cell index and grid span.
   */
  private final TableConditionalStyleResolver conditionalStyleResolver;

  /**
   * Receives every row setting, cell and horizontal merge that this parser produces.
   */
  private final TableData tableData;

  private final DocumentProperties documentProperties;

  /**
   * Collects the declared width of each parsed cell, including merge continuation cells.
   */
  private final TableDefinitionReader definitionReader;

  /**
   * Creates a parser for DOCX table cells and rows.
   *
   * @param conditionalStyleResolver resolver for style table region flags
   * @param tableData object receiving parsed row and cell state
   * @param documentProperties document resources needed for paragraphs and nested tables
   * @param definitionReader grid and cell-width reader
   */
  TableCellParser( TableConditionalStyleResolver conditionalStyleResolver, TableData tableData, DocumentProperties documentProperties, TableDefinitionReader definitionReader ) {
    this.conditionalStyleResolver = conditionalStyleResolver;
    this.tableData = tableData;
    this.documentProperties = documentProperties;
    this.definitionReader = definitionReader;
  }

  /**
   * Resolves table rows in source order, preserving Apache POI's row objects when present.
   *
   * @param tableXml XML table definition
   * @param table high-level Apache POI table for the same XML object
   * @return visible table rows in document order
   */
  static List<XWPFTableRow> resolveRows( CTTbl tableXml, XWPFTable table ) {
    // Identity keys match POI's wrappers to the exact XML row objects, not to rows that merely
    // compare equal.
    Map<CTRow, XWPFTableRow> existingRows = new IdentityHashMap<>();
    for( XWPFTableRow row : table.getRows() ) {
      existingRows.put( row.getCtRow(), row );
    }
    List<XWPFTableRow> rows = new ArrayList<>();
    // Only rows left visible by the final-revision filter are returned; a row that POI has not
    // wrapped gets a new XWPFTableRow bound to the same table.
    for( XmlObject object : WordFinalRevisionFilter.readVisibleChildren( tableXml, WordFinalRevisionFilter.ContentKind.ROW ) ) {
      XWPFTableRow existing = existingRows.get( object );
      rows.add( existing != null ? existing : new XWPFTableRow( (CTRow)object, table ) );
    }
    return rows;
  }

  /**
   * Parses rows and row-specific exceptions.
   *
   * @param rows visible source rows in document order
   * @param tableBorders resolved base table borders
   */
  void parseRows( List<XWPFTableRow> rows, TableBorder tableBorders ) {
    for( int rowNumber = 0; rowNumber < rows.size(); rowNumber++ ) {
      XWPFTableRow row = rows.get( rowNumber );
      // POI's height is only a starting value and is replaced when the row declares trHeight.
      int height = row.getHeight();
      int layoutHeight = height;
      boolean exact = false;
      CTRow rowXml = row.getCtRow();
      CTTrPr rowProperties = rowXml.getTrPr();

      CTTblPrEx exceptionProperties = rowXml.getTblPrEx();
      TableBorder rowBorders = tableBorders;
      // Each row starts from the table's default cell margins, and tblPrEx may override them for
      // that row only.
      Insets rowMargins = tableData.getDefaultCellMargins();
      if( exceptionProperties != null ) {
        CTTblBorders exceptionBorders = exceptionProperties.getTblBorders();
        if( exceptionBorders != null ) {
          // With no base borders, the exception borders become the row borders; otherwise they are
          // merged over the base, so the table's own border object is not replaced for later rows.
          rowBorders = rowBorders == null
                                          ? new TableBorder( exceptionBorders, documentProperties.getThemeColors(), tableData.isBidiVisual() )
                                          : rowBorders.mergeBorders( exceptionBorders, documentProperties.getThemeColors(), tableData.isBidiVisual() );
        }
        if( exceptionProperties.isSetTblCellSpacing() ) {
          tableData.setRowCellSpacing( rowNumber, Util.getValueFromWidth( exceptionProperties.getTblCellSpacing() ) );
        }
        // The last tblCellMar child wins, and TableMarginResolver layers it over the current row
        // margins.
        CTTblCellMar exceptionMargins = TablePropertyResolver.getLastChild( exceptionProperties, "tblCellMar", CTTblCellMar.class );
        rowMargins = TableMarginResolver.resolve( rowMargins, exceptionMargins );
      }

      // Borders are stored for every row, even when no exception changes them.
      tableData.setRowBorders( rowNumber, rowBorders );
      if( rowProperties != null ) {
        // row configuration
        List<CTOnOff> cantSplitList = rowProperties.getCantSplitList();
        if( !cantSplitList.isEmpty() ) {
          CTOnOff cantSplit = TablePropertyResolver.getLastDefinition( cantSplitList );
          // Only a result equal to TRUE marks the row; a null result counts as not set.
          tableData.setRowCantSplit( rowNumber, Boolean.TRUE.equals( Util.getBooleanForOnOff( cantSplit, true ) ) );
        }
        List<CTHeight> heightList = rowProperties.getTrHeightList();
        if( !heightList.isEmpty() ) {
          CTHeight heightDefinition = TablePropertyResolver.getLastDefinition( heightList );
          STHeightRule.Enum rule = heightDefinition.getHRule();
          exact = STHeightRule.EXACT == rule;
          height = Util.getInt( heightDefinition.getVal() );
          // For example trHeight 400 with hRule auto gives a row layout height of 0, while cells
          // still receive 400 as a non-exact height; with hRule exact both are 400; with no rule
          // the layout height is 400 and not exact.
          layoutHeight = STHeightRule.AUTO == rule ? 0 : height;
        }
      }
      tableData.setRowHeight( rowNumber, layoutHeight, exact );
      // Cells get the declared height, not the layout height, so an auto row still passes its
      // height to its cells.
      parseCells( row, rowNumber, height, exact, rowMargins );
    }
  }

  /**
   * Creates cells in source order for the visible cell definitions of a row.
   *
   * @param row table row
   * @return visible table cells in document order
   */
  static List<XWPFTableCell> resolveCells( XWPFTableRow row ) {
    List<XWPFTableCell> resolvedCells = new ArrayList<>();
    for( XmlObject object : WordFinalRevisionFilter.readVisibleChildren( row.getCtRow(), WordFinalRevisionFilter.ContentKind.CELL ) ) {
      // Each visible cell definition gets a new XWPFTableCell bound to the row's body, so
      // paragraphs read from it resolve against that body.
      resolvedCells.add( new XWPFTableCell( (CTTc)object, row, row.getTable().getBody() ) );
    }
    return resolvedCells;
  }

  private void parseCells( XWPFTableRow row, int rowNumber, int height, boolean exact, Insets rowMargins ) {
    List<XWPFTableCell> cells = resolveCells( row );
    // Cells start after the grid columns skipped by gridBefore, e.g. gridBefore 2 puts the first
    // cell on column 2.
    int nextColumn = TableDefinitionReader.getGridBefore( row );
    // A row counts as complete only when it skips no columns at its start or end; the style
    // resolver uses this when picking regions.
    boolean completeRow = nextColumn == 0 && TableDefinitionReader.getGridAfter( row ) == 0;
    TableCell horizontalMergeRestart = null;
    for( int cellIndex = 0; cellIndex < cells.size(); cellIndex++ ) {
      XWPFTableCell xwpfCell = cells.get( cellIndex );
      CTTc cellXml = xwpfCell.getCTTc();
      CTHMerge horizontalMerge = cellXml.isSetTcPr() ? TablePropertyResolver.getLastChild( cellXml.getTcPr(), "hMerge", CTHMerge.class ) : null;
      boolean hasHorizontalMerge = horizontalMerge != null;
      boolean startsHorizontalMerge = hasHorizontalMerge && STMerge.RESTART.equals( horizontalMerge.getVal() );
      boolean continuesHorizontalMerge = hasHorizontalMerge && !startsHorizontalMerge;
      // The end column comes from gridSpan, which matters for the style region and for where the
      // next cell starts.
      int endColumn = getEndColumn( nextColumn, cellXml );
      List<StyleTable.CellType> cellStyleTypes = conditionalStyleResolver.resolve( rowNumber, cellIndex, cells.size(), nextColumn, endColumn, completeRow );
      // A continuation cell with no open restart cell falls through to the else branch and is
      // parsed as an ordinary cell.
      if( continuesHorizontalMerge && horizontalMergeRestart != null ) {
        // Continuation cells are registered and measured, but their content is not parsed and they
        // get no height.
        TableCell continuationCell = tableData.addCell( rowNumber, nextColumn, cellXml, cellStyleTypes, rowMargins, documentProperties.getThemeColors() );
        definitionReader.collectCellWidth( continuationCell, xwpfCell );
        tableData.mergeHorizontalCells( horizontalMergeRestart, continuationCell );
        // The next column follows the restart cell's end column as read after the merge, not the
        // continuation cell's own span.
        nextColumn = horizontalMergeRestart.getEndColumn() + 1;
      } else {
        TableCell tableCell = handleCell( rowNumber, nextColumn, cellStyleTypes, height, exact, rowMargins, xwpfCell );
        definitionReader.collectCellWidth( tableCell, xwpfCell );
        nextColumn = tableCell.getEndColumn() + 1;
        // Only a restart cell opens a merge run; any other ordinary cell closes it, so later
        // continuation cells are not joined to an earlier restart.
        horizontalMergeRestart = startsHorizontalMerge ? tableCell : null;
      }
    }
  }

  private TableCell handleCell( int rowNumber, int startColumn, List<StyleTable.CellType> cellStyleTypes, int height, boolean exact, Insets rowMargins,
                                @Nonnull XWPFTableCell cell ) {
    TableCell parsedCell = tableData.addCell( rowNumber, startColumn, cell.getCTTc(), cellStyleTypes, rowMargins, documentProperties.getThemeColors() );
    // When the cell returned by addCell already holds content, it is returned without setting a
    // height, parsing the body or grouping fields.
    if( !parsedCell.getContent().isEmpty() ) {
      return parsedCell;
    }

    // cells take the height of the row
    if( height > 0 ) {
      // A height of 0, such as from an auto row, leaves the cell's height unset.
      parsedCell.setHeight( height, exact );
    }

    // The font style of the cell's style is passed to each paragraph read from the body.
    ParagraphAndRunStyle specificStyleFont = parsedCell.getCellStyle().getFontStyle();
    parseCellBody( parsedCell, cell, specificStyleFont );

    // handle cell groups
    handleCellGroups( parsedCell );
    return parsedCell;
  }

  private void parseCellBody( TableCell parsedCell, XWPFTableCell sourceCell, ParagraphAndRunStyle specificStyleFont ) {
    for( XmlObject object : WordFinalRevisionFilter.readVisibleChildren( sourceCell.getCTTc(), WordFinalRevisionFilter.ContentKind.BLOCK ) ) {
      // Blocks are read in document order after revision filtering; visible children that are
      // neither paragraphs nor tables are skipped.
      if( object instanceof CTP paragraph ) {
        specificStyleFont = addParagraph( parsedCell, new XWPFParagraph( paragraph, sourceCell ), specificStyleFont );
      } else if( object instanceof CTTbl table ) {
        // Nested tables are read recursively with the same document properties and added in place
        // among the paragraphs.
        parsedCell.addElement( TableFactory.readTable( new XWPFTable( table, sourceCell ), documentProperties ) );
      }
    }
  }

  private void handleCellGroups( TableCell parsedCell ) {
    // Field structure is resolved once, after all paragraphs of the cell are present, so fields
    // that span several paragraphs can be grouped.
    Field.resolveStructure( parsedCell.getContent(), documentProperties );
  }

  private ParagraphAndRunStyle addParagraph( TableCell cell, XWPFParagraph paragraph, ParagraphAndRunStyle specificStyleFont ) {
    ParagraphData paragraphData = ParagraphFactory.readParagraph( documentProperties, paragraph, false, specificStyleFont );
    // the color of the default style is automatic and not the set cell foreground
    Util.applyAutoColor( paragraphData, cell.getCellStyle().getCellBackground() );

    List<DocumentElement> content = cell.getContent();
    // Contextual spacing applies only when the new paragraph sets it to TRUE and has the same
    // style name as the paragraph just before it in the cell.
    if( !content.isEmpty() && content.getLast() instanceof ParagraphData previous && (Boolean.TRUE.equals( paragraphData.getContextualSpacing() )
                    && paragraphData.getStyleName().equals( previous.getStyleName() )) ) {
      // Both paragraphs switch to their contextual spacing, the new one on its before side and the
      // previous one on its after side, so the gap between same-style paragraphs shrinks.
      paragraphData.setSpacing( paragraphData.getSpacing().getContextBefore() );
      previous.setSpacing( previous.getSpacing().getContextAfter() );
    }
    cell.addElement( paragraphData );
    // The style is returned unchanged, so each paragraph of the cell gets the same value.
    return specificStyleFont;
  }

  private static int getEndColumn( int startColumn, CTTc cell ) {
    CTDecimalNumber gridSpan = cell.isSetTcPr() ? TablePropertyResolver.getLastChild( cell.getTcPr(), "gridSpan", CTDecimalNumber.class ) : null;
    if( gridSpan != null && gridSpan.getVal() != null ) {
      // For example gridSpan 3 starting at column 2 ends at column 4; a span of 0 or less is
      // clamped to 1, so the cell ends where it starts.
      return startColumn + Math.max( 1, gridSpan.getVal().intValue() ) - 1;
    }
    return startColumn;
  }
}
