/*
 * Marks visible numeric cells whose value lies in a calendar period relative to the current system
 * date, such as today, last week or next month, reading values as day serial numbers counted from
 * 1 January 1900. The constructor computes the half-open range from periodStart to periodEnd once
 * from the current time. checkVisibleValues then marks each numeric, visible value inside that
 * range. Because the range is fixed at construction, an instance keeps using the day on which it
 * was created.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.excel.WorkbookAnalyzer.IndexSizeAndStyle;

import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

public class PeriodHandler extends FormatingHandler
{

  private double periodStart;

  private double periodEnd;

  protected PeriodHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf format, String periodType )
  {
    super( priority, formatingHandler, format );
    // The day, month and year fields are read before the following sets overwrite them. The
    // calendar is then moved to 1 January 1900 at the current time of day, which gives the base
    // timestamp.
    Calendar cal = Calendar.getInstance();
    int currentDayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
    int currentDayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
    int currentMonth = cal.get( Calendar.MONTH );
    int currentYear = cal.get( Calendar.YEAR );
    cal.set( Calendar.DAY_OF_MONTH, 1 );
    cal.set( Calendar.MONTH, 0 );
    cal.set( Calendar.YEAR, 1900 );

    long time1900 = cal.getTimeInMillis();
    int currentDayExcel = calcExcelDay( time1900, System.currentTimeMillis() );
    // DAY_OF_WEEK is 1 for Sunday, so weeks start on Sunday: on a Wednesday (4) the start is
    // currentDayExcel - 3.
    int startOfThisWeek = currentDayExcel - currentDayOfWeek + 1;
    int startOfThisMonth = currentDayExcel - currentDayOfMonth + 1;

    //set to last month
    cal.set( Calendar.MONTH, currentMonth );
    // Together with the month set above, this restores the current month and year while day 1
    // remains. The step back gives the first of last month, and the following adds move to the
    // first of next month and then the month after.
    cal.set( Calendar.YEAR, currentYear );
    cal.add( Calendar.MONTH, -1 );

    int startOfLastMonth = calcExcelDay( time1900, cal.getTimeInMillis() );

    cal.add( Calendar.MONTH, 2 );
    int startOfNextMonth = calcExcelDay( time1900, cal.getTimeInMillis() );

    cal.add( Calendar.MONTH, 1 );
    int endOfNextMonth = calcExcelDay( time1900, cal.getTimeInMillis() );

    // An unknown period type leaves both bounds at 0, so no value can match.
    switch( periodType )
    {
      case "today":
        periodStart = currentDayExcel;
        periodEnd = currentDayExcel + 1;
        break;
      case "tomorrow":
        periodStart = currentDayExcel + 1;
        periodEnd = currentDayExcel + 2;
        break;
      case "yesterday":
        periodStart = currentDayExcel - 1;
        periodEnd = currentDayExcel;
        break;
      case "last7Days":
        periodStart = currentDayExcel - 6;
        periodEnd = currentDayExcel + 1;
        break;
      case "thisWeek":
        periodStart = startOfThisWeek;
        periodEnd = startOfThisWeek + 7;
        break;
      case "lastWeek":
        periodStart = startOfThisWeek - 7;
        periodEnd = startOfThisWeek;
        break;
      case "nextWeek":
        periodStart = startOfThisWeek + 7;
        periodEnd = startOfThisWeek + 14;
        break;
      case "thisMonth":
        periodStart = startOfThisMonth;
        periodEnd = startOfNextMonth;
        break;
      case "lastMonth":
        periodStart = startOfLastMonth;
        periodEnd = startOfThisMonth;
        break;
      case "nextMonth":
        periodStart = startOfNextMonth;
        periodEnd = endOfNextMonth;
        break;
    }

  }

  @Override
  protected void checkValues( List<CellAddressAndValue> cellValues, IndexSizeAndStyle[] rows, IndexSizeAndStyle[] columns )
  {
    checkVisibleValues( cellValues, WorkbookAnalyzer.visibleCells( rows, columns ) );
  }

  @Override
  void checkVisibleValues( List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells )
  {
    for( CellAddressAndValue cav : cellValues )
    {
      if( cav.isNumeric() && visibleCells.test( cav.getAddress() ) )
      {
        double numericValue = cav.getDoubleValue();
        // Half-open test: a value of currentDayExcel + 0.5 (noon today) matches today, while the
        // end value itself belongs to the following period.
        if( numericValue >= periodStart && numericValue < periodEnd )
          addAddress( cav.getAddress() );
      }
    }
  }

  /**
   * Gets the excel date.
   * 
   * @param time1900 java timestamp of January, 1 1900.
   * @param date the java timestamp for the excel date should be calculated.
   * @return the number of days since January, 1 1900.
   */
  private static int calcExcelDay( long time1900, long date )
  {
    long time = date - time1900;
    // Rounding to whole days absorbs an hour of offset from daylight saving changes. The result is
    // shifted by 2, so time1900 itself maps to 2 and one day later maps to 3.
    return (int)Math.round( time / (double)( 1000 * 60 * 60 * 24 ) ) + 2;
  }

}
