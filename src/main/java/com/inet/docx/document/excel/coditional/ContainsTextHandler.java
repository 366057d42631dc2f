/*
 * Marks the visible cells of a range whose value, written as text, contains the rule's search
 * string.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;

import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

public class ContainsTextHandler extends FormatingHandler {

  private String searchText;

  protected ContainsTextHandler(int priority, ConditionalFormatingHandler formatingHandler, CTDxf dfx,
                                String searchText) {
    super(priority, formatingHandler, dfx);
    this.searchText = searchText;
  }

  protected void checkValues(List<CellAddressAndValue> cellValues,
                             WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                             WorkbookAnalyzer.IndexSizeAndStyle[] columns) {
    checkVisibleValues(cellValues, WorkbookAnalyzer.visibleCells(rows, columns));
  }

  @Override
  void checkVisibleValues(List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells){
    for(CellAddressAndValue cav : cellValues) {
      // Every kind of value is tested and the match is case-sensitive. A number is compared in its
      // Double.toString form, so 12 becomes "12.0" and the text "12" matches it.
      if(visibleCells.test(cav.getAddress()) && cav.valueAsString().contains(searchText)) {
        addAddress(cav.getAddress());
      }
    }
  }
}
