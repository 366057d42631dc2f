package com.inet.docx.document.elements.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats a date with a date time pattern. Values that are not dates are interpreted as Excel serial date numbers.
 */
public class WindowsDateFormat extends Format
{

  private SimpleDateFormat formater;

  private Calendar cal;

  private String pattern;

  /**
   * Stores this formatting pattern and creates the formatter for it.
   * 
   * @param pattern The Datetime pattern.
   */
  public WindowsDateFormat( String pattern )
  {
    this.pattern = pattern;
    formater = new SimpleDateFormat( pattern );
    cal = Calendar.getInstance();
  }

  /**
   * @param obj the date to be formatted.
   * @param toAppendTo the string buffer for the returning time string.
   * @param pos not used.
   */
  @Override
  public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos )
  {
    if( obj instanceof Date )
    {
      // Dates are formatted directly. Any other non-empty value is read as a serial day number,
      // and null or "" appends nothing.
      toAppendTo.append( formater.format( obj ) );
    }
    else if( obj != null && obj.toString().length() > 0 )
    {
      try
      {
        // Text that is not a number throws NumberFormatException and is appended unchanged.
        obj = convertToDate( obj.toString() );
        toAppendTo.append( formater.format( obj ) );
      }
      catch( NumberFormatException ex )
      {
        // Value can not be converted to Time again
        toAppendTo.append( obj.toString() );
      }
    }
    return toAppendTo;
  }

  /**
   * Converts a date in Excel's numeric format to a Java Date.
   * 
   * @param value The time value of u date as a string.
   */
  public Date convertToDate( String value )
  {
    final int days1900 = 1900;
    final int lastDayBeforeFakeLeapDay = 59;
    double serialValue = Double.parseDouble( value );
    // get the double value for the date
    int wholeDays = (int)Math.floor( serialValue );
    // The fraction is the time of day, e.g. 12.5 gives 12 whole days plus 43,200,000 ms (noon).
    // Negative values floor, so -0.25 gives -1 day plus 0.75.
    int millisecondsInDay = convertFractionToMilliseconds( serialValue - wholeDays );

    // The calendar is reused between calls, so every field is reset before the date is built. The
    // result is in the default time zone.
    cal.setTimeInMillis( 0L );
    cal.set( Calendar.YEAR, days1900 );
    cal.set( Calendar.MONTH, 0 );
    cal.set( Calendar.DAY_OF_MONTH, 1 );
    cal.set( Calendar.HOUR_OF_DAY, 0 );
    cal.set( Calendar.MINUTE, 0 );
    cal.set( Calendar.SECOND, 0 );
    cal.set( Calendar.MILLISECOND, 0 );
    // Serial 1 is 1 January 1900, so wholeDays - 1 days are added.
    cal.add( Calendar.DAY_OF_MONTH, wholeDays - 1 );
    // Serials above 59 move back one day to skip the nonexistent 29 February 1900. 61 becomes 1
    // March, and both 59 and 60 end up on 28 February.
    if( wholeDays > lastDayBeforeFakeLeapDay )
    {
      /* Because of the "fake" leap year 1900 in excel */
      cal.add( Calendar.DAY_OF_MONTH, -1 );
    }
    cal.set( Calendar.HOUR_OF_DAY, millisecondsInDay / 3600000 );
    cal.set( Calendar.MINUTE, millisecondsInDay / 60000 % 60 );
    cal.set( Calendar.SECOND, millisecondsInDay / 1000 % 60 );
    cal.set( Calendar.MILLISECOND, millisecondsInDay % 1000 );
    return cal.getTime();
  }

  private int convertFractionToMilliseconds( double fraction )
  {
    // Multiplies by the milliseconds in a day, e.g. 0.25 * 86,400,000 = 21,600,000 (06:00).
    return (int)Math.round( fraction * 24 * 60 * 60 * 1000 );
  }

  @Override
  public Object parseObject( String source, ParsePosition pos )
  {
    // Parsing is not supported
    return null;
  }

}
