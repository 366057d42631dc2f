/*
 * Marks the numeric cells of a conditional-format range whose value lies above, or below, the mean
 * of all numeric values in that range, limited to cells that the visibility predicate accepts.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;

import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

public class AboveAverageHandler extends FormatingHandler {

  /**
   * True selects values strictly greater than the mean and false selects values strictly less, so
   * a value equal to the mean is never marked.
   */
  private boolean isAboveAverage;

  protected AboveAverageHandler(int priority, ConditionalFormatingHandler formatingHandler, CTDxf format,
                                boolean isAboveAverage) {
    super(priority, formatingHandler, format);
    this.isAboveAverage = isAboveAverage;
  }

  protected void checkValues(List<CellAddressAndValue> cellValues,
                             WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                             WorkbookAnalyzer.IndexSizeAndStyle[] columns) {
    checkVisibleValues(cellValues, WorkbookAnalyzer.visibleCells(rows, columns));
  }

  void checkVisibleValues(List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells) {
    double value = 0;
    int numericCount = 0;
    for(CellAddressAndValue nccv : cellValues) {
      if(nccv.isNumeric()) {
        value += nccv.getDoubleValue();
        numericCount++;
      }
    }
    // The mean includes hidden cells, and only the marking is limited to visible ones. With no
    // numeric values nothing is marked, because the second loop only looks at numeric cells.
    double average = value / numericCount;
    for(CellAddressAndValue nccv : cellValues) {
      if(nccv.isNumeric() && visibleCells.test(nccv.getAddress())) {
        if(isAboveAverage && nccv.getDoubleValue() > average) {
          addAddress(nccv.getAddress());
        } else if(!isAboveAverage && nccv.getDoubleValue() < average) {
          addAddress(nccv.getAddress());
        }
      }
    }
  }
}
