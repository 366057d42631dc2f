/*
 * Reads a sheet's conditional formats into a prioritized list of rule handlers and applies them
 * while cells are rendered. init must run first. For each formatting whose ranges pass the
 * relevance test, it reads the range's values once in sorted order and gives that list to a
 * handler for each supported rule, which decides up front which visible addresses it will format.
 * handleConditionalFormating then walks the sorted handlers for one cell, sharing one update state
 * for that cell, and stops when a handler asks to.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.utilities.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFConditionalFormatting;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfRule;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTConditionalFormatting;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCfType;

/**
 * Collects one handler per supported rule of the sheet's conditional formats and applies them to
 * each rendered cell in ascending priority value.
 */
public class ConditionalFormatingHandler {

  /**
   * Kept for the handlers. The color scale, for example, resolves its colors against this theme
   * table.
   */
  private ThemesTable themesTable;

  private IndexedColorMap indexedColorMap;

  /**
   * Filled and sorted by init. Each entry has already computed its matching addresses.
   */
  List<FormatingHandler> formatingHandlerList = new ArrayList<>();

  public ConditionalFormatingHandler(ThemesTable themesTable, IndexedColorMap indexedColorMap) {
    this.themesTable = themesTable;
    this.indexedColorMap = indexedColorMap;
  }

  public ThemesTable getThemesTable() {
    return themesTable;
  }

  public IndexedColorMap getIndexedColorMap() {
    return indexedColorMap;
  }

  public void init(XSSFSheet activeSheet, XSSFFormulaEvaluator formulaEvaluator,
                   WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                   WorkbookAnalyzer.IndexSizeAndStyle[] columns) throws XmlException {
    // Convenience form: a formatting counts as relevant when its ranges intersect the visible rows
    // and columns, and the same rows and columns decide which cells may be marked.
    init(activeSheet, formulaEvaluator, ranges -> isRelevantCondition(ranges, rows, columns), WorkbookAnalyzer.visibleCells(rows, columns));
  }

  public void init(XSSFSheet activeSheet, XSSFFormulaEvaluator formulaEvaluator,
                   Predicate<CellRangeAddress[]> relevantRanges,
                   Predicate<CellAddress> visibleCells) throws XmlException {
    // With no conditional formats the handler list stays empty, and rendering skips all rule
    // checks.
    int formatingCount = activeSheet.getSheetConditionalFormatting().getNumConditionalFormattings();
    if(formatingCount > 0) {
      final XSSFWorkbook wb = activeSheet.getWorkbook();
      StylesTable st = wb.getStylesSource();
      for(int i = 0; i < formatingCount; i++) {
        final XSSFConditionalFormatting cf = activeSheet.getSheetConditionalFormatting().getConditionalFormattingAt(i);
        final CellRangeAddress[] cra = cf.getFormattingRanges();
        if(relevantRanges.test(cra)) {
          // Values are read once per formatting and shared by all its rules, so every rule sees
          // the same sorted, unmodifiable list.
          final List<CellAddressAndValue> values = readCellValues(cra, activeSheet, formulaEvaluator);
          // The formatting's XML text is parsed back into the schema type to reach the raw rule
          // elements, which carry the priority, type and format id.
          final CTConditionalFormatting ctcf = CTConditionalFormatting.Factory.parse(
                                cf.toString(),
                                new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
          List<CTCfRule> rules = ctcf.getCfRuleList();
          for(CTCfRule rule : rules) {
            FormatingHandler fh = null;
            final int priority = rule.getPriority();
            // A rule without a format id gets a null format. The color scale builds its own colors
            // instead.
            final CTDxf dfx = rule.isSetDxfId() ?  st.getDxfAt((int)rule.getDxfId()) : null;
            if(STCfType.CELL_IS == rule.getType()) {
              fh = new ValueRuleHandler(priority, this, dfx, rule.getOperator().toString(), rule.getFormulaList());
            } else if(STCfType.DUPLICATE_VALUES == rule.getType() || STCfType.UNIQUE_VALUES == rule.getType()) {
              fh = new DuplicateAndUniqueHandler(priority, this, dfx, STCfType.DUPLICATE_VALUES == rule.getType());
            } else if(STCfType.COLOR_SCALE == rule.getType()) {
              fh = new ColorScaleHandler(priority, this, rule.getColorScale(), values);
            } else if(STCfType.TOP_10 == rule.getType()) {
              // The handler receives the count of all values read, including text and booleans.
              fh = new TopPercentHandler(priority, this, dfx, (int)rule.getRank(), rule.getPercent(), rule.getBottom(), values.size());
            } else if(STCfType.ABOVE_AVERAGE == rule.getType()) {
              fh = new AboveAverageHandler(priority, this, dfx, rule.getAboveAverage());
            } else if(STCfType.CONTAINS_TEXT == rule.getType()) {
              fh = new ContainsTextHandler(priority, this, dfx, rule.getText());
            } else if(STCfType.TIME_PERIOD == rule.getType()) {
              fh = new PeriodHandler(priority, this, dfx, rule.getTimePeriod().toString());
            } else {
              // Unsupported rule types are logged and get no handler, so they never format a cell.
              Util.LOGGER.error("Unhandeld condition type: " + rule.getType());
            }
            if(fh != null) {
              // Matching is done here, once per rule, so rendering only has to look up addresses.
              fh.checkVisibleValues(values, visibleCells);
              fh.setStopIfTrue(rule.getStopIfTrue());
              formatingHandlerList.add(fh);
            }
          }
        }
      }
      // Sorted by descending priority value and reversed below, so handlers run in ascending
      // priority value and the rule with the highest precedence runs first
      formatingHandlerList.sort(Comparator.comparingInt((FormatingHandler o) -> o.getPriority()).reversed());
      Collections.reverse(formatingHandlerList);
    }
  }

  private List<CellAddressAndValue> readCellValues(CellRangeAddress[] cellRanges,
                                                   XSSFSheet activeSheet,
                                                   XSSFFormulaEvaluator formulaEvaluator){
    final List<CellAddressAndValue> result = new ArrayList<>();
    for(CellRangeAddress cra : cellRanges) {
      // Cells are read column by column. Missing rows or cells are left out, and so are cells
      // whose value is not a number, text or boolean.
      for(int columnIndex = cra.getFirstColumn(); columnIndex <= cra.getLastColumn(); columnIndex++) {
        for(int rowIndex = cra.getFirstRow(); rowIndex <= cra.getLastRow(); rowIndex++) {
          final XSSFRow row = activeSheet.getRow(rowIndex);
          XSSFCell cell = row != null ? row.getCell(columnIndex) : null;
          if(cell != null) {
            final Object value = getCellValue(cell, formulaEvaluator);
            if(value instanceof Double) {
              result.add(new CellAddressAndValue(cell.getAddress(), (Double)value));
            } else if (value instanceof String) {
              result.add(new CellAddressAndValue(cell.getAddress(), (String)value));
            } else if (value instanceof Boolean) {
              result.add(new CellAddressAndValue(cell.getAddress(), (Boolean)value));
            }
          }
        }
      }
    }
    // Sorting puts numbers first in ascending order. The handlers depend on this for the minimum,
    // the maximum and runs of equal values.
    result.sort(CellAddressAndValue.VALUE_COMPARATOR);
    return Collections.unmodifiableList(result);
  }

  private Object getCellValue(XSSFCell cell, XSSFFormulaEvaluator formulaEvaluator) {
    switch(cell.getCellType()) {
      case STRING:
       return cell.getStringCellValue();
      case NUMERIC:
       return cell.getNumericCellValue();
      case BOOLEAN:
       return cell.getBooleanCellValue();
      case FORMULA:
       // A formula is evaluated and its result is mapped like a plain cell, so a formula that
       // yields text counts as text.
       return getValue(formulaEvaluator.evaluate(cell));
    }
    return null;
  }

  private Object getValue(CellValue cv) {
    switch(cv.getCellType()) {
      case STRING:
        return cv.getStringValue();
      case NUMERIC:
        return cv.getNumberValue();
      case BOOLEAN:
        return cv.getBooleanValue();
    }
    // Any other result type gives null, which readCellValues drops.
    return null;
  }

  public void handleConditionalFormating(TableCell tc, XSSFCell cell) {
    if(formatingHandlerList.size() > 0 && cell != null) {
      final CellAddress cellAddress = cell.getAddress();
      // A fresh state for each cell lets each handler see whether an earlier one already set a
      // style, such as the background.
      UpdateValueController updateFlags = new UpdateValueController();
      for(FormatingHandler fh : formatingHandlerList) {
        if(fh.handleFormating(tc, cellAddress, updateFlags)) {
          // Stop once a handler requests it
          break;
        }
      }
    }
  }

  private boolean isRelevantCondition(CellRangeAddress[] cras, WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                                      WorkbookAnalyzer.IndexSizeAndStyle[] columns){
    return WorkbookAnalyzer.intersectsVisibleRanges(cras, rows, columns);
  }

}
