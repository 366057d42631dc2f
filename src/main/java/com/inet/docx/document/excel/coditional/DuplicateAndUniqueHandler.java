/*
 * Marks the visible cells of a range whose value occurs more than once, or exactly once. Both
 * modes rely on the list being sorted by VALUE_COMPARATOR, so equal values sit next to each other
 * as runs.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;

import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

public class DuplicateAndUniqueHandler extends FormatingHandler {

  /**
   * True marks duplicates and false marks unique values.
   */
  private boolean dublicate;

  protected DuplicateAndUniqueHandler(int priority, ConditionalFormatingHandler formatingHandler, CTDxf dfx,
                                      boolean dublicate) {
    super(priority, formatingHandler, dfx);
    this.dublicate = dublicate;
  }

  protected void checkValues(List<CellAddressAndValue> cellValues,
                             WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                             WorkbookAnalyzer.IndexSizeAndStyle[] columns) {
    checkVisibleValues(cellValues, WorkbookAnalyzer.visibleCells(rows, columns));
  }

  @Override
  void checkVisibleValues(List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells) {
    // Equality follows VALUE_COMPARATOR, so a number never equals text with the same digits.
    if(dublicate) {
      handleDuplicateValues(cellValues, visibleCells);
    } else {
      handleUniqueValues(cellValues, visibleCells);
    }
  }

  private void handleDuplicateValues(List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells) {
    for(int i = 0; i < cellValues.size() - 1; i++) {
      final CellAddressAndValue thisValue = cellValues.get(i);
      // When an entry equals the next one, the whole run is marked and i ends on the run's last
      // entry, which the loop's increment then skips past. For example, 1, 2, 2, 2, 3 marks the
      // three 2s.
      if(CellAddressAndValue.VALUE_COMPARATOR.compare(thisValue, cellValues.get(i + 1)) == 0) {
        if(visibleCells.test(thisValue.getAddress())) {
          addAddress(thisValue.getAddress());
        }
        while(i < cellValues.size() - 1 &&
              CellAddressAndValue.VALUE_COMPARATOR.compare(thisValue, cellValues.get(i + 1)) == 0) {
          if(visibleCells.test(cellValues.get(i + 1).getAddress())) {
            addAddress(cellValues.get(i + 1).getAddress());
          }
          i++;
        }
      }
    }
  }

  private void handleUniqueValues(List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells) {
    for(int i = 0; i < cellValues.size(); i++) {
      final CellAddressAndValue thisValue = cellValues.get(i);
      // The last entry is reached here only if it is not part of a run, so it is unique.
      if(i == cellValues.size() - 1) {
        if(visibleCells.test(thisValue.getAddress())) {
          addAddress(thisValue.getAddress());
        }
      } else {
        final CellAddressAndValue nextValue = cellValues.get(i + 1);
        if(CellAddressAndValue.VALUE_COMPARATOR.compare(thisValue, nextValue) != 0) {
          if(visibleCells.test(thisValue.getAddress())) {
            addAddress(thisValue.getAddress());
          }
        } else {
          // A run is skipped as a whole. For example, 1, 2, 2, 3 marks only 1 and 3.
          i++;
          while(i < cellValues.size() - 1 &&
                CellAddressAndValue.VALUE_COMPARATOR.compare(thisValue, cellValues.get(i + 1)) == 0) {
            i++;
          }
        }
      }
    }
  }
}
