package com.inet.docx.document.utilities;

import java.util.Locale;

/**
 * Helper class to parse a number with an optional unit and to return it in twips and pt.
 */
public class UnitNumber {

  /** Possible units for the number in a string */
  public enum Unit {

    // @formatter:off
    /** no unit was used, use the default for the attribute */
    NONE("none", 1),
    /** pixel */
    PIXEL("px", 15),
    /** Points */
    POINTS("pt", 20),
    /** Millimeter */
    MM("mm", 56.69291338583),
    /** Centimeter */
    CM("cm", MM.twipsFactor * 10),
    /** Inch */
    INCH("in", 1440),
    /** English metric unit */
    EMU("emu", 1. / 635),
    /** percentage */
    PERCENTAGE("%", .01),
    /** fixed-point fraction (1/65536) */
    F("f", 0.0000152587890625),
    /** picas */
    PC("pc", 240);
    // @formatter:on



    private double twipsFactor;
    /**
     * findExplicitUnit tests suffixes in declaration order, so the first unit whose name ends the
     * string wins.
     */
    private String unit;

    Unit( String unit, double twipsFactor ) {
      this.unit = unit;
      this.twipsFactor = twipsFactor;
    }

    /**
     * Get the factor for this unit.
     *
     * @return the twips factor
     */
    public double getTwipsFactor() {
      return twipsFactor;
    }

    /**
     * Get the unit name
     *
     * @return a name, not null
     */
    public String getUnit() {
      return unit;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
      return "Unit{" + name() + " twipsFactor=" + twipsFactor + '}';
    }
  }



  private final double number;
  private final Unit unit;
  /**
   * Differs from 1 only when a value without a unit gets a default factor that matches no Unit.
   */
  private double defaultFactor = 1;

  /** Create a number without unit */
  public UnitNumber( double number ) {
    this( number, Unit.NONE );
  }

  /**
   * Create a number with the given unit
   *
   * @param number the number
   * @param unit the unit
   */
  public UnitNumber( double number, Unit unit ) {
    this.number = number;
    this.unit = unit;
  }

  /**
   * Create the number with the twipsFactor from the {@link Unit#NONE unit}
   *
   * @param value the number as string
   */
  public UnitNumber( String value ) {
    this( value, 1 );
  }

  /**
   * Create the number from a string with an optional unit
   *
   * @param value the number as string, can be null
   * @param defaultFactor the factor to use when the value has no unit
   */
  public UnitNumber( String value, double defaultFactor ) {
    double d = 0;
    Unit u = Unit.NONE;
    double df = 1;
    // Only the part before the first ';' is parsed, so "12pt;14pt" reads as 12 pt.
    value = firstValue( value );
    if( value != null && !value.isEmpty() ) {
      // Lowercasing lets "12PT" match the pt suffix.
      value = value.toLowerCase( Locale.ROOT );
      Unit unitFound = findExplicitUnit( value );
      final String possibleNumber = unitFound == null ? value : value.substring( 0, value.length() - unitFound.getUnit().length() );
      // This check keeps parseDouble from throwing. Exponents, "NaN", hex and ".5" are rejected,
      // leaving 0 with Unit.NONE after logging.
      if( isDecimalNumber( possibleNumber ) ) {
        d = Double.parseDouble( possibleNumber );
        if( unitFound != null ) {
          u = unitFound;
        } else {
          // use the defined default unit
          u = findDefaultUnit( defaultFactor, false );
          if( u == Unit.NONE && defaultFactor != Unit.NONE.getTwipsFactor() ) {
            // no matching unit -> use the given factor
            df = defaultFactor;
          }
        }
      } else {
        Util.LOGGER.error( "Not supported unit. The value is " + summarizeRejectedValue( value ) );
      }
    } else {
      // empty string -> just use the default
      u = findDefaultUnit( defaultFactor, true );
    }
    number = d;
    unit = u;
    this.defaultFactor = df;
  }

  private static String firstValue( String value ) {
    if( value == null ) {
      return null;
    }
    int separator = value.indexOf( ';' );
    return separator < 0 ? value : value.substring( 0, separator );
  }

  private static Unit findExplicitUnit( String value ) {
    for( Unit candidate : Unit.values() ) {
      if( value.endsWith( candidate.getUnit() ) ) {
        return candidate;
      }
    }
    return null;
  }

  private static Unit findDefaultUnit( double defaultFactor, boolean tolerant ) {
    for( Unit candidate : Unit.values() ) {
      double distance = Math.abs( candidate.getTwipsFactor() - defaultFactor );
      if( tolerant ? distance < 1.0e-7 : distance == 0 ) {
        return candidate;
      }
    }
    return Unit.NONE;
  }


  /**
   * Check if the later converted as double works without an exception.
   *
   * @param value the value to check, not null
   * @return true if this is a number as supported by {@link Double#parseDouble(String)}
   */
  static boolean isDecimalNumber( String value ) {
    return isDecimalNumber( value, false );
  }

  // Linear scanner for an optional sign, digits and an optional fraction. allowLeadingDecimalPoint
  // accepts values like ".5" but never a dot without digits such as '.'.
  static boolean isDecimalNumber( String value, boolean allowLeadingDecimalPoint ) {
    if( value == null || value.isEmpty() ) {
      return false;
    }

    int i = 0;
    char first = value.charAt( i );
    if( first == '+' || first == '-' ) {
      i++;
    }

    int integerStart = i;
    while( i < value.length() && isAsciiDigit( value.charAt( i ) ) ) {
      i++;
    }
    boolean hasIntegerDigits = i > integerStart;

    if( i < value.length() && value.charAt( i ) == '.' ) {
      if( !hasIntegerDigits && !allowLeadingDecimalPoint ) {
        return false;
      }
      i++;
      int fractionStart = i;
      while( i < value.length() && isAsciiDigit( value.charAt( i ) ) ) {
        i++;
      }
      // A dot must be followed by at least one digit, so "5." and "." are rejected.
      if( i == fractionStart ) {
        return false;
      }
    } else if( !hasIntegerDigits ) {
      return false;
    }

    // Trailing characters, including a second dot, make the value invalid.
    return i == value.length();
  }

  private static boolean isAsciiDigit( char value ) {
    return value >= '0' && value <= '9';
  }

  static String summarizeRejectedValue( String value ) {
    // Caps the logged value at 96 characters so a huge attribute does not flood the log.
    int maxLength = 96;
    if( value.length() <= maxLength ) {
      return value;
    }
    return value.substring( 0, maxLength ) + "... (length=" + value.length() + ")";
  }


  /**
   * Get this value in the original unit.
   *
   * @return the value, can be negative
   */
  public double getNumber() {
    return number;
  }

  /**
   * Get this value in twips.
   *
   * @return the value in twips, can be negative
   */
  public double getAsTwips() {
    // "2in" gives 2 * 1440 = 2880 twips, and getAsPoints divides that by 20 for 144 pt.
    return number * defaultFactor * unit.getTwipsFactor();
  }

  /**
   * Get this value in points.
   *
   * @return the value in points, can be negative
   */
  public double getAsPoints() {
    return number * defaultFactor * unit.getTwipsFactor() / Unit.POINTS.getTwipsFactor();
  }

  /**
   * Get the unit used by this value.
   *
   * @return a unit
   */
  public Unit getUnit() {
    return unit;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "UnitNumber{" + "number=" + number + ", unit=" + unit + ", defaultFactor=" + defaultFactor + '}';
  }
}
