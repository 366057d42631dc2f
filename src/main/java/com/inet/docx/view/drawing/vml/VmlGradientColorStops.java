/*
 * Holds the color stops of a VML gradient fill as parallel color and fraction arrays and derives
 * them from the fill attributes. parse reads the raw colors list, calculate combines those stops
 * with the start color, end color and focus into a full 0..1 ramp, and applyMethod may then
 * resample that ramp through a smooth-step curve. sample and interpolateColor read colors back by
 * position. The fraction arrays built by calculate and reverse pass through checkFractions so that
 * each value lies above the one before it, which the segment search in sampleColorAtFraction
 * depends on.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;
import com.microsoft.schemas.vml.STFillMethod;

import java.awt.Color;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable VML gradient color stops with the most important fill methods.
 */
final class VmlGradientColorStops
{
  /**
   * Index i of colors and fractions describes one stop; every construction path here gives both
   * arrays the same length.
   */
  private final Color[] colors;
  private final float[] fractions;

  private VmlGradientColorStops( @Nonnull Color[] colors, float[] fractions )
  {
    this.colors = colors;
    this.fractions = fractions;
  }

  /**
   * Parses a VML {@code colors} attribute such as {@code 0 red,80.0% yellow}.
   */
  static @Nullable VmlGradientColorStops parse( @Nonnull String rawText )
  {
    // Each comma item is a fraction, a single space and a color, as in "0.3 red"; the first color
    // that DrawingFactory cannot resolve makes the whole result null so the caller can fall back.
    String[] splitValues = rawText.split( "," );
    float[] intermediateFractions = new float[splitValues.length];
    Color[] intermediateColors = new Color[splitValues.length];
    for( int i = 0; i < splitValues.length; i++ )
    {
      String[] rawColorData = splitValues[i].split( " " );
      intermediateFractions[i] = (float)ParseOperations.handleValues( rawColorData[0] );
      intermediateColors[i] = DrawingFactory.getColor( rawColorData[1], null );
      if( intermediateColors[i] == null )
      {
        Util.LOGGER.warn( "Color can not be parsed: " + splitValues[i] );
        return null;
      }
    }
    return splitValues.length == 0 ? null : new VmlGradientColorStops( intermediateColors, intermediateFractions );
  }

  /**
   * Builds the color stops shared by linear and radial VML gradients.
   *
   * @param intermediateColor explicit VML color stops from {@code v:fill/@colors}
   * @param color the VML fill start color
   * @param color2 the VML fill end color
   * @param focusSet whether {@code v:fill/@focus} was declared
   * @param focus the VML focus percentage normalized to {@code [-1..1]}
   */
  static @Nonnull VmlGradientColorStops calculate( @Nullable VmlGradientColorStops intermediateColor, @Nonnull Color color, @Nonnull Color color2, boolean focusSet, double focus )
  {
    // Focus is clamped first, so any declared focus of magnitude 1 or more takes the reverse path.
    focus = VmlFillValueParser.clamp( focus, -1, 1 );
    if( focusSet && Math.abs( focus ) >= 1 )
    {
      return reverse( intermediateColor, color, color2 );
    }

    float[] resultFractions;
    Color[] resultColors;
    if( intermediateColor == null )
    {
      // Without explicit stops a focus mirrors the ramp around it: focus 0.4 gives fractions 0,
      // 0.4, 1 with colors color, color2, color, and focus -0.4 swaps which color sits at the ends
      // and which in the middle.
      if( focusSet && Math.abs( focus ) < 1 )
      {
        resultFractions = new float[] { 0, (float)Math.abs( focus ), 1 };
        resultColors = focus > 0 ? new Color[] { color, color2, color } : new Color[] { color2, color, color2 };
      }
      else
      {
        resultFractions = new float[] { 0, 1 };
        resultColors = new Color[] { color, color2 };
      }
    }
    else
    {
      if( focusSet )
      {
        // Layout for n explicit stops: edge color at 0, the n stops scaled into [0, |focus|], the
        // other color at |focus|, the same n stops mirrored into [|focus|, 1], and the edge color
        // again at 1, giving 3 + 2n entries.
        resultFractions = new float[3 + intermediateColor.colors.length * 2];
        resultColors = new Color[3 + intermediateColor.colors.length * 2];
        resultFractions[0] = 0;
        resultFractions[intermediateColor.colors.length + 1] = (float)Math.abs( focus );
        resultFractions[resultFractions.length - 1] = 1;
        if( focus > 0 )
        {
          resultColors[0] = color;
          resultColors[intermediateColor.colors.length + 1] = color2;
          resultColors[resultColors.length - 1] = color;
          for( int i = 0; i < intermediateColor.colors.length; i++ )
          {
            // With one stop Y at 0.5 and focus 0.5 the fractions become 0, 0.25, 0.5, 0.75, 1 and
            // the colors color, Y, color2, Y, color.
            resultFractions[i + 1] = (float)(intermediateColor.fractions[i] * focus);
            resultColors[i + 1] = intermediateColor.colors[i];
            resultFractions[resultFractions.length - i - 2] = (float)(intermediateColor.fractions[(intermediateColor.colors.length) - i - 1] * focus + focus);
            resultColors[resultColors.length - i - 2] = intermediateColor.colors[i];
          }
        }
        else
        {
          resultColors[0] = color2;
          resultColors[intermediateColor.colors.length + 1] = color;
          resultColors[resultColors.length - 1] = color2;
          for( int i = 0; i < intermediateColor.colors.length; i++ )
          {
            // For a negative focus the stops are taken in reverse order and Math.abs turns the
            // negative products into positions; focus -0.5 with one stop at 0.5 also gives 0,
            // 0.25, 0.5, 0.75, 1, with color2 at both ends and color in the middle.
            resultFractions[i + 1] = (float)Math.abs( intermediateColor.fractions[i] * focus );
            resultColors[i + 1] = intermediateColor.colors[(intermediateColor.colors.length) - i - 1];
            resultFractions[resultFractions.length - i - 2] = (float)Math.abs( intermediateColor.fractions[(intermediateColor.colors.length) - i - 1] * focus + focus );
            resultColors[resultColors.length - i - 2] = intermediateColor.colors[(intermediateColor.colors.length) - i - 1];
          }
        }
      }
      else
      {
        // Without focus the ramp runs from color at 0 to color2 at 1: a stop strictly inside (0,1)
        // adds its fraction, with color inserted before the first such stop; a first stop at 0
        // supplies the start color itself; a stop at 1 or above is followed by color. Stops 0 red
        // and 0.5 yellow give fractions 0, 0.5, 1 with colors red, yellow, color2.
        ArrayList<Float> fractionList = new ArrayList<>();
        ArrayList<Color> colorList = new ArrayList<>();
        fractionList.add( 0f );
        for( int i = 0; i < intermediateColor.colors.length; i++ )
        {
          float fraction = intermediateColor.fractions[i];
          Color fractionColor = intermediateColor.colors[i];
          if( fraction > 0 && fraction < 1 && colorList.isEmpty() )
          {
            colorList.add( color );
          }
          colorList.add( fractionColor );
          if( fraction > 0 && fraction < 1 )
          {
            fractionList.add( fraction );
          }
          if( fraction >= 1 )
          {
            colorList.add( color );
          }
        }
        fractionList.add( 1f );
        colorList.add( color2 );
        // Both arrays are sized by the fraction count, and colors are read from colorList at the
        // same index.
        resultFractions = new float[fractionList.size()];
        resultColors = new Color[fractionList.size()];
        for( int i = 0; i < resultFractions.length; i++ )
        {
          resultFractions[i] = fractionList.get( i );
          resultColors[i] = colorList.get( i );
        }
      }
    }
    return new VmlGradientColorStops( resultColors, checkFractions( resultFractions ) );
  }

  /**
   * Applies the gradient method to the already prepared color stops.
   *
   * @param method the VML {@code v:fill/@method} value
   * @param baseStops the stops before method approximation
   * @return linear stops or a sigmoid-like approximation for method {@code sigma}
   */
  static @Nonnull VmlGradientColorStops applyMethod( STFillMethod.Enum method, @Nonnull VmlGradientColorStops baseStops )
  {
    // A missing method is treated as sigma; names are compared in lower case.
    String methodName = (method == null) ? "sigma" : method.toString().toLowerCase();
    if( "linear".equals( methodName ) )
    {
      return baseStops;
    }
    if( "sigma".equals( methodName ) || "any".equals( methodName ) || "linear sigma".equals( methodName ) )
    {
      // Five fixed output stops, each taking the base ramp's color at the smooth-stepped position:
      // the stop at 0.2 samples 0.104 and the one at 0.8 samples 0.896, which steepens the middle
      // of the gradient.
      float[] sampleFractions = new float[] { 0, 0.2f, 0.5f, 0.8f, 1f };
      Color[] sampledColors = new Color[sampleFractions.length];
      for( int i = 0; i < sampleFractions.length; i++ )
      {
        double eased = smoothStep( sampleFractions[i] );
        sampledColors[i] = sampleColorAtFraction( baseStops.fractions, baseStops.colors, eased );
      }
      return new VmlGradientColorStops( sampledColors, sampleFractions );
    }
    Util.LOGGER.warn( "Unknown VML gradient method '" + method + "'. Fallback: linear interpolation" );
    return baseStops;
  }

  /**
   * Swaps the ends: color2 at 0, the explicit stops in reverse order at 1 - fraction, and color at
   * 1, so one stop yellow at 0.3 lands at 0.7.
   */
  private static @Nonnull VmlGradientColorStops reverse( @Nullable VmlGradientColorStops intermediateColor, @Nonnull Color color, @Nonnull Color color2 )
  {
    if( intermediateColor == null )
    {
      return new VmlGradientColorStops( new Color[] { color2, color }, new float[] { 0, 1 } );
    }
    int intermediateCount = intermediateColor.colors.length;
    Color[] reversedColors = new Color[intermediateCount + 2];
    float[] reversedFractions = new float[intermediateCount + 2];
    reversedColors[0] = color2;
    reversedFractions[0] = 0;
    for( int i = 0; i < intermediateCount; i++ )
    {
      int sourceIndex = (intermediateCount) - i - 1;
      reversedColors[i + 1] = intermediateColor.colors[sourceIndex];
      reversedFractions[i + 1] = 1f - intermediateColor.fractions[sourceIndex];
    }
    reversedColors[reversedColors.length - 1] = color;
    reversedFractions[reversedFractions.length - 1] = 1;
    return new VmlGradientColorStops( reversedColors, checkFractions( reversedFractions ) );
  }

  static @Nonnull Color interpolateColor( @Nonnull Color from, @Nonnull Color to, double factor )
  {
    double clampedFactor = VmlFillValueParser.clamp( factor, 0, 1 );
    // Each channel, alpha included, moves linearly and is rounded: halfway from 0 to 255 gives 128
    // (127.5 rounded up).
    int red = (int)Math.round( from.getRed() + ((to.getRed() - from.getRed()) * clampedFactor) );
    int green = (int)Math.round( from.getGreen() + ((to.getGreen() - from.getGreen()) * clampedFactor) );
    int blue = (int)Math.round( from.getBlue() + ((to.getBlue() - from.getBlue()) * clampedFactor) );
    int alpha = (int)Math.round( from.getAlpha() + ((to.getAlpha() - from.getAlpha()) * clampedFactor) );
    return new Color( red, green, blue, alpha );
  }

  /**
   * This and getFractions return the stored arrays themselves, so writes by a caller change these
   * stops.
   */
  @Nonnull Color[] getColors()
  {
    return colors;
  }

  float[] getFractions()
  {
    return fractions;
  }

  @Nonnull Color sample( double position )
  {
    return sampleColorAtFraction( fractions, colors, position );
  }

  private static double smoothStep( double value )
  {
    double clamped = VmlFillValueParser.clamp( value, 0, 1 );
    // Smooth step 3t² - 2t³ on the clamped value: 0, 0.5 and 1 map to themselves while the ends
    // flatten.
    return clamped * clamped * (3d - 2d * clamped);
  }

  private static @Nonnull Color sampleColorAtFraction( float[] sourceFractions, @Nonnull Color[] sourceColors, double position )
  {
    // Empty arrays give black and arrays of different lengths give the first color, so lookup
    // needs no matching stop.
    if( sourceFractions.length == 0 || sourceColors.length == 0 )
    {
      return Color.BLACK;
    }
    if( sourceFractions.length != sourceColors.length )
    {
      Util.LOGGER.warn( "Invalid VML gradient stop array. Fallback: first color" );
      return sourceColors[0];
    }
    double clampedPosition = VmlFillValueParser.clamp( position, 0, 1 );
    // Positions before the first stop take its color and positions past the last take the last
    // color; otherwise the first stop at or beyond the position ends the segment, so fractions 0,
    // 0.5, 1 with position 0.25 mix the first two colors half and half.
    if( clampedPosition <= sourceFractions[0] )
    {
      return sourceColors[0];
    }
    for( int i = 1; i < sourceFractions.length; i++ )
    {
      if( clampedPosition <= sourceFractions[i] )
      {
        double span = sourceFractions[i] - sourceFractions[i - 1];
        // Equal neighbouring fractions form a zero-width segment, whose end color is used instead
        // of dividing by zero.
        if( span <= 0 )
        {
          return sourceColors[i];
        }
        double factor = (clampedPosition - sourceFractions[i - 1]) / span;
        return interpolateColor( sourceColors[i - 1], sourceColors[i], factor );
      }
    }
    return sourceColors[sourceColors.length - 1];
  }

  private static float[] checkFractions( float[] intermediateFractions )
  {
    float[] fixedFractions = new float[intermediateFractions.length];
    for( int i = 0; i < fixedFractions.length; i++ )
    {
      float intermediateFraction = intermediateFractions[i];
      // Forces increasing values: a fraction not above its predecessor is moved 0.0001 above it,
      // so 0, 0.5, 0.5, 1 becomes 0, 0.5, 0.5001, 1.
      if( i != 0 && fixedFractions[i - 1] >= intermediateFraction )
      {
        intermediateFraction = fixedFractions[i - 1] + 0.0001f;
      }
      fixedFractions[i] = intermediateFraction;
    }
    // If the nudging pushed the last value past 1, it is pinned to 1 and the preceding values are
    // pulled back to 0.0001 below their successor, walking backwards until one already lies at or
    // below its successor; index 0 is not changed here.
    if( fixedFractions[fixedFractions.length - 1] > 1 )
    {
      for( int i = fixedFractions.length - 1; i > 0; i-- )
      {
        if( i == fixedFractions.length - 1 )
        {
          fixedFractions[i] = 1;
        }
        else if( fixedFractions[i] > fixedFractions[i + 1] )
        {
          fixedFractions[i] = fixedFractions[i + 1] - 0.0001f;
        }
        else
        {
          break;
        }
      }
    }
    return fixedFractions;
  }
}
