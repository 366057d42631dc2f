/*
 * Resolves a color by applying ECMA-376 color transforms to an already resolved base color; every
 * step maps the running color to a new one. applyTransforms walks the XML with a stream reader and
 * feeds each start element's local name to one of two dispatchers. Elements whose "val" parses to
 * a finite number go to apply(), which handles direct RGB/alpha channel edits, scRGB tint/shade
 * and HSL edits; all others go to applyWithoutValue(). applyLuminance and applyWordTintAndShade
 * are separate entry points for Word's split luminance values and tint/shade bytes. Every path
 * ends in clamp, so results stay within 0..255 per channel.
 */
package com.inet.docx.document.utilities;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.XmlObject;

/**
 * WordprocessingML theme color transform resolver.
 *
 */
final class ThemeColorResolver {

  /**
   * Compared with the attribute's local name, so any namespace prefix on "val" is ignored.
   */
  private static final String VALUE_ATTRIBUTE = "val";

  private ThemeColorResolver() {
    // utility class
  }

  /**
   * Applies all supported ECMA-376 color transform elements found in the supplied XML object.
   *
   * @param base
   *          the already resolved base color
   * @param transformations
   *          XML containing color transform descendants
   * @return transformed color
   */
  static @Nonnull Color applyTransforms(@Nonnull Color base, @Nullable XmlObject transformations ) {
    if( transformations == null ) {
      return base;
    }
    // Each transform receives the previous result, so document order matters; lumMod then lumOff
    // differs from lumOff then lumMod.
    Color result = base;
    try {
      XMLStreamReader reader = transformations.newXMLStreamReader();
      try {
        // The current event is inspected before next() is called, so the reader's first event is
        // not skipped; every START_ELEMENT the reader yields is treated as a possible transform.
        while( reader.hasNext() ) {
          if( reader.getEventType() == XMLStreamConstants.START_ELEMENT ) {
            String rawValue = readValueAttribute( reader );
            Double value = parseValue( rawValue );
            // A missing, unparsable or non-finite val goes to applyWithoutValue, where a name like
            // lumMod is unknown and leaves the color unchanged.
            if( value != null ) {
              result = apply( result, reader.getLocalName(), value.doubleValue() );
            } else {
              result = applyWithoutValue( result, reader.getLocalName() );
            }
          }
          reader.next();
        }
      } finally {
        reader.close();
      }
    } catch( @SuppressWarnings( "unused" ) XMLStreamException | RuntimeException e ) {
      // malformed transforms keep the color resolved so far
    }
    return result;
  }

  /**
   * Applies Word's split luminance attributes (`lumMod` first, then `lumOff`).
   *
   * @param base
   *          the base color
   * @param lumMod
   *          luminance modulation in 1/1000 percent, or 0
   * @param lumOff
   *          luminance offset in 1/1000 percent, or 0
   * @return transformed color
   */
  static @Nonnull Color applyLuminance(@Nonnull Color base, int lumMod, int lumOff ) {
    Color result = base;
    // Zero means the value is absent. Modulation runs before offset: lumMod 75000 and lumOff 25000
    // on lightness 0.4 give 0.4*0.75+0.25 = 0.55.
    if( lumMod != 0 ) {
      result = apply( result, "lumMod", lumMod );
    }
    if( lumOff != 0 ) {
      result = apply( result, "lumOff", lumOff );
    }
    return result;
  }

  /**
   * Applies the Word tint/shade bytes to a theme color.
   *
   * @param base
   *          the base color
   * @param tint
   *          tint byte, or {@code null}
   * @param shade
   *          shade byte, or {@code null}
   * @return transformed color
   */
  static @Nonnull Color applyWordTintAndShade(@Nonnull Color base, byte @Nullable [] tint, byte @Nullable [] shade ) {
    Color result = base;
    if( shade != null && shade.length > 0 ) {
      // The byte is read unsigned, so 0x80 gives 128/255 ≈ 0.502 rather than a negative factor.
      // Shade is applied before tint.
      double factor = ( shade[0] & 0xFF ) / 255.0;
      result = transformWordHslLuminance( result, factor, false );
    }
    if( tint != null && tint.length > 0 ) {
      double factor = ( tint[0] & 0xFF ) / 255.0;
      result = transformWordHslLuminance( result, factor, true );
    }
    return result;
  }

  private static @Nonnull Color transformWordHslLuminance(@Nonnull Color base, double factor, boolean tint ) {
    // Factor 1 (byte 0xFF) leaves the color unchanged; factor 0 yields pure white for tint or pure
    // black for shade, keeping alpha.
    if( factor >= 1.0 ) {
      return base;
    }
    if( factor <= 0.0 ) {
      return new Color( tint ? 255 : 0, tint ? 255 : 0, tint ? 255 : 0, base.getAlpha() );
    }
    double[] hsl = toHsl( base );
    // Tint blends lightness toward 1 and shade scales it toward 0: with L=0.4 and factor 0.5, tint
    // gives 0.7 and shade 0.2. fromWordHsl truncates the channels instead of rounding.
    hsl[2] = tint ? hsl[2] * factor + 1.0 - factor : hsl[2] * factor;
    return fromWordHsl( hsl[0], hsl[1], hsl[2], base.getAlpha() / 255.0 );
  }

  private static @Nullable String readValueAttribute(@Nonnull XMLStreamReader reader ) {
    // The first attribute named val wins; null when there is none.
    for( int i = 0; i < reader.getAttributeCount(); i++ ) {
      if( VALUE_ATTRIBUTE.equals( reader.getAttributeLocalName( i ) ) ) {
        return reader.getAttributeValue( i );
      }
    }
    return null;
  }

  private static @Nullable Double parseValue(@Nullable String value ) {
    if( value == null ) {
      return null;
    }
    try {
      double parsed = Double.parseDouble( value );
      // NaN and infinity parse without error but are rejected here, so they take the valueless
      // path.
      return Double.isFinite( parsed ) ? Double.valueOf( parsed ) : null;
    } catch( @SuppressWarnings( "unused" ) NumberFormatException e ) {
      return null;
    }
  }

  /**
   * Applies one value-bearing ECMA-376 color transform.
   */
  private static @Nonnull Color apply(@Nonnull Color base, @Nonnull String name, double value ) {
    // Values are in 1/1000 percent, so 100000 maps to 1.0 and 50000 to 0.5.
    double fraction = value / 100000.0;
    double red = base.getRed() / 255.0;
    double green = base.getGreen() / 255.0;
    double blue = base.getBlue() / 255.0;
    double alpha = base.getAlpha() / 255.0;
    switch( name ) {
      // Channel cases leave the switch and are rebuilt by color(), which clamps: redOff 30000 on
      // red 0.9 gives 1.2 and ends as 255.
      case "alpha" -> alpha = fraction;
      case "alphaMod" -> alpha *= fraction;
      case "alphaOff" -> alpha += fraction;
      case "red" -> red = fraction;
      case "redMod" -> red *= fraction;
      case "redOff" -> red += fraction;
      case "green" -> green = fraction;
      case "greenMod" -> green *= fraction;
      case "greenOff" -> green += fraction;
      case "blue" -> blue = fraction;
      case "blueMod" -> blue *= fraction;
      case "blueOff" -> blue += fraction;
      case "tint" -> {
        return transformScRgb( base, fraction, true );
      }
      case "shade" -> {
        return transformScRgb( base, fraction, false );
      }
      case "hue" -> {
        // Hue values are in 60000ths of a degree, so 5400000 becomes 90 degrees; hueMod instead
        // multiplies by the plain fraction.
        return transformHsl( base, value / 60000.0, null, null, HslOperation.SET_HUE );
      }
      case "hueMod" -> {
        return transformHsl( base, fraction, null, null, HslOperation.MOD_HUE );
      }
      case "hueOff" -> {
        return transformHsl( base, value / 60000.0, null, null, HslOperation.OFF_HUE );
      }
      case "sat" -> {
        return transformHsl( base, null, Double.valueOf( fraction ), null, HslOperation.SET_SATURATION );
      }
      case "satMod" -> {
        return transformHsl( base, null, Double.valueOf( fraction ), null, HslOperation.MOD_SATURATION );
      }
      case "satOff" -> {
        return transformHsl( base, null, Double.valueOf( fraction ), null, HslOperation.OFF_SATURATION );
      }
      case "lum" -> {
        return transformHsl( base, null, null, Double.valueOf( fraction ), HslOperation.SET_LUMINANCE );
      }
      case "lumMod" -> {
        return transformHsl( base, null, null, Double.valueOf( fraction ), HslOperation.MOD_LUMINANCE );
      }
      case "lumOff" -> {
        return transformHsl( base, null, null, Double.valueOf( fraction ), HslOperation.OFF_LUMINANCE );
      }
      default -> {
        return base; // Unknown transforms are ignored.
      }
    }
    return color( red, green, blue, alpha );
  }

  /** Applies tint or shade in linear scRGB space. */
  private static @Nonnull Color transformScRgb(@Nonnull Color base, double factor, boolean tint ) {
    // Channels are linearized before mixing and re-encoded afterwards. Shade 0.5 on 255 gives
    // linear 0.5, which encodes back to about 0.735, so about 188 rather than 128.
    double red = toScRgb( base.getRed() / 255.0 );
    double green = toScRgb( base.getGreen() / 255.0 );
    double blue = toScRgb( base.getBlue() / 255.0 );
    if( tint ) {
      // A tint factor of 1 keeps the channel and 0 reaches white. A shade factor of 1 keeps it and
      // 0 reaches black.
      red += ( 1.0 - red ) * ( 1.0 - factor );
      green += ( 1.0 - green ) * ( 1.0 - factor );
      blue += ( 1.0 - blue ) * ( 1.0 - factor );
    } else {
      red *= factor;
      green *= factor;
      blue *= factor;
    }
    return color( fromScRgb( red ), fromScRgb( green ), fromScRgb( blue ), base.getAlpha() / 255.0 );
  }

  private static double toScRgb(double channel ) {
    channel = clamp( channel );
    // sRGB transfer function: linear segment below 0.04045, power curve above; input is clamped
    // first.
    return channel <= 0.04045 ? channel / 12.92 : Math.pow( ( channel + 0.055 ) / 1.055, 2.4 );
  }

  private static double fromScRgb(double channel ) {
    channel = clamp( channel );
    return channel <= 0.0031308 ? channel * 12.92 : 1.055 * Math.pow( channel, 1.0 / 2.4 ) - 0.055;
  }

  /** Applies a named transform that takes no {@code val} attribute. */
  private static @Nonnull Color applyWithoutValue(@Nonnull Color base, @Nonnull String name ) {
    double red = base.getRed() / 255.0;
    double green = base.getGreen() / 255.0;
    double blue = base.getBlue() / 255.0;
    double alpha = base.getAlpha() / 255.0;
    switch( name ) {
      case "comp" -> {
        // Complement rotates hue by 180 degrees; a gray input has saturation 0, so it is
        // unchanged.
        return transformHsl( base, Double.valueOf( 180 ), null, null, HslOperation.OFF_HUE );
      }
      case "gray" -> {
        // Weighted luminance using 0.2126/0.7152/0.0722 applied directly to the encoded channels.
        double gray = clamp( 0.2126 * red + 0.7152 * green + 0.0722 * blue );
        return color( gray, gray, gray, alpha );
      }
      case "inv" -> {
        return color( 1.0 - red, 1.0 - green, 1.0 - blue, alpha );
      }
      case "gamma" -> {
        // Exponent 1/2.2 brightens midtones: 0.25 becomes about 0.533; invGamma's 2.2 darkens
        // them.
        return color( gamma( red, 1.0 / 2.2 ), gamma( green, 1.0 / 2.2 ), gamma( blue, 1.0 / 2.2 ), alpha );
      }
      case "invGamma" -> {
        return color( gamma( red, 2.2 ), gamma( green, 2.2 ), gamma( blue, 2.2 ), alpha );
      }
      default -> {
        return base; // Unknown transforms are ignored.
      }
    }
  }

  /** Applies one hue, saturation or luminance operation in HSL space; only the slot used by the operation is read. */
  private static @Nonnull Color transformHsl(@Nonnull Color base, @Nullable Double hueValue,
      @Nullable Double saturationValue, @Nullable Double luminanceValue, @Nonnull HslOperation operation ) {
    // Callers must fill the slot that matches the operation; the other slots are never unboxed.
    double[] hsl = toHsl( base );
    switch( operation ) {
      case SET_HUE -> hsl[0] = hueValue.doubleValue();
      case MOD_HUE -> hsl[0] *= hueValue.doubleValue();
      case OFF_HUE -> hsl[0] += hueValue.doubleValue();
      case SET_SATURATION -> hsl[1] = saturationValue.doubleValue();
      case MOD_SATURATION -> hsl[1] *= saturationValue.doubleValue();
      case OFF_SATURATION -> hsl[1] += saturationValue.doubleValue();
      case SET_LUMINANCE -> hsl[2] = luminanceValue.doubleValue();
      case MOD_LUMINANCE -> hsl[2] *= luminanceValue.doubleValue();
      case OFF_LUMINANCE -> hsl[2] += luminanceValue.doubleValue();
    }
    // Out-of-range results are normalized by fromHsl: hue wraps, saturation and lightness clamp,
    // so lightness 0.9 plus lumOff 0.25 becomes white.
    return fromHsl( hsl[0], hsl[1], hsl[2], base.getAlpha() / 255.0 );
  }

  private enum HslOperation {
    SET_HUE, MOD_HUE, OFF_HUE,
    SET_SATURATION, MOD_SATURATION, OFF_SATURATION,
    SET_LUMINANCE, MOD_LUMINANCE, OFF_LUMINANCE
  }

  private static double[] toHsl(@Nonnull Color color ) {
    double red = color.getRed() / 255.0;
    double green = color.getGreen() / 255.0;
    double blue = color.getBlue() / 255.0;
    double max = Math.max( red, Math.max( green, blue ) );
    double min = Math.min( red, Math.min( green, blue ) );
    double delta = max - min;
    double lightness = ( max + min ) / 2.0;
    // Equal channels are achromatic, so hue and saturation are reported as 0.
    if( delta == 0 ) {
      return new double[] { 0, 0, lightness };
    }
    double hue;
    if( max == red ) {
      // The modulo keeps this within (-360, 360); a negative hue such as -60 for magenta-red is
      // lifted to 300 below.
      hue = 60.0 * ( ( ( green - blue ) / delta ) % 6.0 );
    } else if( max == green ) {
      hue = 60.0 * ( ( blue - red ) / delta + 2.0 );
    } else {
      hue = 60.0 * ( ( red - green ) / delta + 4.0 );
    }
    if( hue < 0 ) {
      hue += 360.0;
    }
    // The denominator is zero only at lightness 0 or 1, where all channels are equal and the
    // method has already returned.
    double saturation = delta / ( 1.0 - Math.abs( 2.0 * lightness - 1.0 ) );
    return new double[] { hue, saturation, lightness };
  }

  private static @Nonnull Color fromHsl(double hue, double saturation, double lightness, double alpha ) {
    return fromHsl( hue, saturation, lightness, alpha, false );
  }

  private static @Nonnull Color fromWordHsl(double hue, double saturation, double lightness, double alpha ) {
    return fromHsl( hue, saturation, lightness, alpha, true );
  }

  private static @Nonnull Color fromHsl(double hue, double saturation, double lightness, double alpha, boolean truncateRgb ) {
    // Wraps any hue into [0, 360): -30 becomes 330 and 450 becomes 90.
    hue = ( hue % 360.0 + 360.0 ) % 360.0;
    saturation = clamp( saturation );
    lightness = clamp( lightness );
    double chroma = ( 1.0 - Math.abs( 2.0 * lightness - 1.0 ) ) * saturation;
    // The middle-sized component for the current 60-degree sector; the smallest component is 0
    // before the shift below.
    double second = chroma * ( 1.0 - Math.abs( ( hue / 60.0 ) % 2.0 - 1.0 ) );
    double red;
    double green;
    double blue;
    if( hue < 60 ) {
      red = chroma;
      green = second;
      blue = 0;
    } else if( hue < 120 ) {
      red = second;
      green = chroma;
      blue = 0;
    } else if( hue < 180 ) {
      red = 0;
      green = chroma;
      blue = second;
    } else if( hue < 240 ) {
      red = 0;
      green = second;
      blue = chroma;
    } else if( hue < 300 ) {
      red = second;
      green = 0;
      blue = chroma;
    } else {
      red = chroma;
      green = 0;
      blue = second;
    }
    // Shifts all three components so that the average of the largest and smallest equals the
    // requested lightness.
    double match = lightness - chroma / 2.0;
    if( truncateRgb ) {
      return new Color( truncatedChannel( red + match ), truncatedChannel( green + match ), truncatedChannel( blue + match ), channel( alpha ) );
    }
    return color( red + match, green + match, blue + match, alpha );
  }

  private static int truncatedChannel(double value ) {
    // Truncates, so 0.999 becomes 254 where channel() would round it to 255.
    return (int)( clamp( value ) * 255.0 );
  }

  private static @Nonnull Color color(double red, double green, double blue, double alpha ) {
    return new Color( channel( red ), channel( green ), channel( blue ), channel( alpha ) );
  }

  private static int channel(double value ) {
    // Rounds to the nearest step: 0.5 becomes 127.5 and rounds to 128.
    return (int)Math.round( clamp( value ) * 255.0 );
  }

  private static double clamp(double value ) {
    // NaN and infinities map to 0 rather than propagating into Color, which accepts only 0..255.
    if( !Double.isFinite( value ) ) {
      return 0;
    }
    return Math.max( 0.0, Math.min( 1.0, value ) );
  }

  private static double gamma(double value, double exponent ) {
    return Math.pow( clamp( value ), exponent );
  }
}
