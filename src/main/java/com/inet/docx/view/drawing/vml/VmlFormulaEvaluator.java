/*
 * Resolves VML guide formulas to numbers for legacy shape geometry. The constructor turns the
 * coordsize and adj strings into int arrays and wraps each equation of the first formulas element
 * as a Formula. getValue then resolves operand tokens by reading adjust values, the coordinate
 * size or literals, and for an @n token it recurses into formula n. Formulas are evaluated again
 * on every reference, not cached. Any runtime exception while resolving a token, including a
 * circular reference, turns that token into 0.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.vml.CTF;
import com.microsoft.schemas.vml.CTFormulas;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Evaluates the VML guide formula tokens used by legacy shape geometry.
 */
final class VmlFormulaEvaluator
{
  /**
   * Angles are kept in units of 1/65536 degree: toRadians divides by this and atan2 multiplies its
   * degrees by it, so 90 degrees is 5898240.
   */
  private static final double ANGLE_UNIT = 65536d;
  private final int[] coordinates;
  private final int[] adjustValues;
  private final List<Formula> equations = new ArrayList<>();

  /**
   * Parses the VML value lists used by {@code coordsize}, {@code adj} and {@code formulas}.
   */
  VmlFormulaEvaluator( @Nullable String coordinateString, @Nullable String adjustValueString, @Nonnull List<CTFormulas> formulas )
  {
    coordinates = convertValues( coordinateString );
    adjustValues = convertValues( adjustValueString );
    // With no formulas element the list stays empty, so every @n reference fails its index lookup
    // and resolves to 0 in getValue.
    if( !formulas.isEmpty() )
    {
      List<CTF> formulaDefinitions = formulas.get( 0 ).getFList();
      for( CTF formulaDefinition : formulaDefinitions )
      {
        equations.add( new Formula( formulaDefinition.getEqn() ) );
      }
    }
  }

  /**
   * Parses a comma-separated VML number list.
   */
  static int[] convertValues( @Nullable String input )
  {
    // Empty items become 0, so "1,,3" gives [1,0,3], while String.split drops trailing empty
    // items, so "1,2," gives [1,2]. A non-numeric item throws NumberFormatException to the caller,
    // and null yields an empty array.
    if( input != null )
    {
      String[] parts = input.split( "," );
      int[] result = new int[parts.length];
      for( int i = 0; i < parts.length; i++ )
      {
        if( parts[i].trim().isEmpty() )
        {
          result[i] = 0;
        }
        else
        {
          result[i] = Integer.parseInt( parts[i].trim() );
        }
      }
      return result;
    }
    return new int[0];
  }

  /**
   * Parses a VML coordinate origin of the form {@code x,y}.
   */
  static @Nonnull Point2D convertOrigin( @Nullable String coordinateOrigin )
  {
    double x = 0;
    double y = 0;
    // Splits at the first comma only; without a comma both coordinates stay 0.
    if( coordinateOrigin != null && coordinateOrigin.indexOf( ',' ) > -1 )
    {
      x = ParseOperations.handleValues( coordinateOrigin.substring( 0, coordinateOrigin.indexOf( ',' ) ) );
      y = ParseOperations.handleValues( coordinateOrigin.substring( coordinateOrigin.indexOf( ',' ) + 1 ) );
    }
    return new Point2D.Double( x, y );
  }

  /**
   * Resolves one formula operand or literal.
   */
  double getValue( @Nonnull String param )
  {
    String trimmedParam = param.trim();
    if( trimmedParam.isEmpty() )
    {
      return 0;
    }
    try
    {
      // Token kinds are @n for the result of formula n, #n for adjust value n, width and height
      // for the first and second coordsize entries, and anything else as an integer literal; with
      // coordsize "21600,21600" both width and height give 21600.
      if( trimmedParam.charAt( 0 ) == '@' )
      {
        int formulaIndex = Integer.parseInt( trimmedParam.substring( 1 ) );
        return equations.get( formulaIndex ).getResult();
      }
      if( trimmedParam.charAt( 0 ) == '#' )
      {
        int adjustIndex = Integer.parseInt( trimmedParam.substring( 1 ) );
        return adjustValues[adjustIndex];
      }
      if( trimmedParam.equals( "height" ) )
      {
        return coordinates[1];
      }
      if( trimmedParam.equals( "width" ) )
      {
        return coordinates[0];
      }
      return Integer.parseInt( trimmedParam );
    }
    catch( RuntimeException ex )
    {
      VmlPathDiagnostics.warnUnsupportedSegment( "value", "Invalid VML numeric token '" + trimmedParam + "'. Fallback: 0" );
      return 0;
    }
  }

  /**
   * @return the parsed VML coordinate size.
   */
  int[] getCoordinates()
  {
    return coordinates;
  }

  /**
   * VML guide equation.
   */
  private final class Formula
  {
    private final String[] parts;
    private boolean evaluating;

    private Formula( @Nonnull String equation )
    {
      parts = equation.trim().split( "\\s+" );
    }

    private double getResult()
    {
      if( evaluating )
      {
        throw new IllegalStateException( "Circular VML formula reference" );
      }
      evaluating = true;
      try
      {
        return calculateResult();
      }
      finally
      {
        evaluating = false;
      }
    }

    private double calculateResult()
    {
      // parts[0] names the operation and parts[1..3] are its operands; a missing operand throws
      // ArrayIndexOutOfBoundsException, which the referencing getValue turns into 0, and an
      // unknown operation is logged and gives 0.
      switch( parts[0] )
      {
        case "val":
          return getValue( parts[1] );
        case "sum":
          return getValue( parts[1] ) + getValue( parts[2] ) - getValue( parts[3] );
        case "prod":
        case "product":
          return calculateProductValue( getValue( parts[1] ), getValue( parts[2] ), getValue( parts[3] ) );
        case "mid":
          return (getValue( parts[1] ) + getValue( parts[2] )) / 2d;
        case "abs":
          return Math.abs( getValue( parts[1] ) );
        case "min":
          return Math.min( getValue( parts[1] ), getValue( parts[2] ) );
        case "max":
          return Math.max( getValue( parts[1] ), getValue( parts[2] ) );
        case "if":
          // -> if x > 0 then y else z
          return getValue( parts[1] ) > 0 ? getValue( parts[2] ) : getValue( parts[3] );
        case "mod":
          // Length of the 3D vector, so mod 3 4 0 gives 5.
          return Math.hypot( Math.hypot( getValue( parts[1] ), getValue( parts[2] ) ), getValue( parts[3] ) );
        case "atan2":
          // parts[2] is the y and parts[1] the x argument, and the angle comes back in 1/65536
          // degree units: atan2 1 1 gives 45 * 65536 = 2949120.
          return Math.toDegrees( Math.atan2( getValue( parts[2] ), getValue( parts[1] ) ) ) * ANGLE_UNIT;
        case "sin":
          return getValue( parts[1] ) * Math.sin( toRadians( getValue( parts[2] ) ) );
        case "cos":
          return getValue( parts[1] ) * Math.cos( toRadians( getValue( parts[2] ) ) );
        case "cosatan2":
          return getValue( parts[1] ) * Math.cos( Math.atan2( getValue( parts[3] ), getValue( parts[2] ) ) );
        case "sinatan2":
          return getValue( parts[1] ) * Math.sin( Math.atan2( getValue( parts[3] ), getValue( parts[2] ) ) );
        case "sqrt":
          return Math.sqrt( Math.max( 0, getValue( parts[1] ) ) );
        case "sumangle":
          // Only the second and third operands are scaled, so they are read as whole degrees while
          // the first is already in angle units.
          return getValue( parts[1] ) + getValue( parts[2] ) * ANGLE_UNIT - getValue( parts[3] ) * ANGLE_UNIT;
        case "ellipse":
          // -> x * sqrt( 1 - z² / y² )
          return calculateEllipseValue( getValue( parts[1] ), getValue( parts[2] ), getValue( parts[3] ) );
        case "tan":
          return getValue( parts[1] ) * Math.tan( toRadians( getValue( parts[2] ) ) );
        default:
          Util.LOGGER.error( "Unhandled path function " + parts[0] );
      }
      return 0;
    }

    private double toRadians( double angle )
    {
      return Math.toRadians( angle / ANGLE_UNIT );
    }

    private double calculateEllipseValue( double x, double y, double z )
    {
      // Guards the division: ellipse 10 20 10 gives 10 * sqrt(1 - 0.25) ≈ 8.66, and |z| > |y| is
      // clamped to 0 instead of producing NaN.
      if( y == 0 )
      {
        return 0;
      }
      double ratio = z / y;
      return x * Math.sqrt( Math.max( 0, 1 - ratio * ratio ) );
    }

    private double calculateProductValue( double v, double m, double e )
    {
      // A zero divisor yields 0 instead of infinity; prod 10 3 2 gives 15.
      if( e == 0 )
      {
        return 0;
      }
      return v * m / e;
    }
  }
}
