/*
 * Marks the highest or lowest N visible cells of a sorted value list. N is either a fixed count or
 * a percentage of valueCount, and it is at least one.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.excel.WorkbookAnalyzer.IndexSizeAndStyle;

import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

public class TopPercentHandler extends FormatingHandler
{

  private boolean isBottom;

  private int numberOfCells;

  protected TopPercentHandler( int priority,
                               ConditionalFormatingHandler formatingHandler,
                               CTDxf dfx,
                               int number,
                               boolean isPercent,
                               boolean isBottom,
                               int valueCount )
  {
    super( priority, formatingHandler, dfx );
    this.isBottom = isBottom;
    this.numberOfCells = number;
    // Integer division truncates: 10 percent of 25 values is 250 / 100 = 2, and 10 percent of 5
    // values is 0, which is raised to 1 below.
    if( isPercent )
      this.numberOfCells = ( numberOfCells * valueCount ) / 100;
    if( numberOfCells == 0 )
      numberOfCells = 1;
  }

  @Override
  protected void checkValues( List<CellAddressAndValue> cellValues, IndexSizeAndStyle[] rows, IndexSizeAndStyle[] columns )
  {
    checkVisibleValues( cellValues, WorkbookAnalyzer.visibleCells( rows, columns ) );
  }

  @Override
  void checkVisibleValues( List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells )
  {
    // Relies on cellValues being sorted ascending: bottom rules walk upward from index 0, and top
    // rules walk downward from the last index.
    int index = isBottom ? 0 : cellValues.size() - 1;
    // stop at the end of the list if there are fewer values than requested cells
    while( numberOfCells > 0 && index >= 0 && index < cellValues.size() )
    {
      final CellAddressAndValue cav = cellValues.get( index );
      // A hidden cell still uses up one of the N slots, so fewer than N cells may be marked.
      // Values tied with the Nth one further along the list are not marked.
      if( visibleCells.test( cav.getAddress() ) )
        addAddress( cav.getAddress() );

      if( isBottom )
        index++;
      else
        index--;
      numberOfCells--;

    }

  }

}
