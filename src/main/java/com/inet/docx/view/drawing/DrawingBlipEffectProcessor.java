/*
 * Turns the recolor effects listed under a DrawingML blip (duotone, color change and bi-level)
 * into pixel operations and runs them on a copy of an image. create walks the blip's children in
 * document order, resolves each effect's colors from the several DrawingML color forms, and keeps
 * only the effects that came out usable. apply then copies the image to ARGB once and lets each
 * effect rewrite that copy in place, in the same order, so every effect sees the output of the one
 * before it. A null blip, or one with nothing usable, gets one shared empty instance whose apply
 * returns the input unchanged.
 */
package com.inet.docx.view.drawing;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import org.apache.poi.sl.usermodel.PresetColor;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBiLevelEffect;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlip;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorChangeEffect;
import org.openxmlformats.schemas.drawingml.x2006.main.CTDuotoneEffect;
import org.openxmlformats.schemas.drawingml.x2006.main.CTHslColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTScRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSchemeColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSystemColor;

/**
 * Applies the picture color/effect operations attached to a DrawingML blip to an image.
 */
final class DrawingBlipEffectProcessor {

  /**
   * Shared empty instance for a null blip or a blip with no usable effects; its effect list is
   * empty and unmodifiable.
   */
  private static final @Nonnull DrawingBlipEffectProcessor NONE = new DrawingBlipEffectProcessor( List.of() );

  /**
   * Both cursor walks skip any child element whose namespace URI differs from this one.
   */
  private static final String DRAWINGML_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/main";

  private final @Nonnull List<BlipEffect> effects;

  private DrawingBlipEffectProcessor( @Nonnull List<BlipEffect> effects ) {
    // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not reach
    // the processor.
    this.effects = List.copyOf( effects );
  }

  static @Nonnull DrawingBlipEffectProcessor create(
                                                     @Nullable CTBlip blip,
                                                     @Nullable DocumentProperties documentProperties ) {
    if (blip == null) {
      return NONE;
    }

    List<BlipEffect> effects = new ArrayList<>();
    // One counter per kind is needed because getDuotoneArray, getClrChangeArray and
    // getBiLevelArray index only among children of their own kind, while the cursor visits all
    // kinds mixed; for children duotone, biLevel, duotone the calls are getDuotoneArray(0),
    // getBiLevelArray(0), getDuotoneArray(1).
    int duotoneIndex = 0;
    int clrChangeIndex = 0;
    int biLevelIndex = 0;
    // try-with-resources disposes the cursor even when a lookup inside the loop throws.
    try (XmlCursor cursor = blip.newCursor()) {
      // Direct children come back in document order, which keeps the effects in the order the
      // document lists them; any child not named duotone, clrChange or biLevel is ignored.
      cursor.selectPath( "./*" );
      while (cursor.toNextSelection()) {
        QName name = cursor.getName();
        if (name == null || !DRAWINGML_NAMESPACE.equals( name.getNamespaceURI() )) {
          continue;
        }

        if ("duotone".equals( name.getLocalPart() )) {
          CTDuotoneEffect duotoneEffect = blip.getDuotoneArray( duotoneIndex++ );
          BlipEffect effect = createDuotone( duotoneEffect, documentProperties );
          if (effect != null) {
            effects.add( effect );
          }
        } else if ("clrChange".equals( name.getLocalPart() )) {
          CTColorChangeEffect colorChangeEffect = blip.getClrChangeArray( clrChangeIndex++ );
          BlipEffect effect = createColorChange( colorChangeEffect, documentProperties );
          if (effect != null) {
            effects.add( effect );
          }
        } else if ("biLevel".equals( name.getLocalPart() )) {
          CTBiLevelEffect biLevelEffect = blip.getBiLevelArray( biLevelIndex++ );
          // A bi-level effect is always kept; percentage turns thresh into a 0..1 fraction, and 0
          // when it is absent or unreadable.
          effects.add( new BiLevelEffect( percentage( biLevelEffect.getThresh() ) ) );
        }
      }
    }

    // With no usable effect the shared empty instance is returned instead of a new one.
    return effects.isEmpty() ? NONE : new DrawingBlipEffectProcessor( effects );
  }

  boolean isEmpty() {
    return effects.isEmpty();
  }

  @Nonnull
  SerializableImage apply( @Nonnull SerializableImage image ) {
    // Nothing to do, so the very same SerializableImage instance goes back to the caller.
    if (isEmpty()) {
      return image;
    }
    // Otherwise a new SerializableImage wraps the processed copy; the input image is left as it
    // was.
    return new SerializableImage( apply( image.getBufferedImage() ), null );
  }

  @Nonnull
  BufferedImage apply( @Nonnull BufferedImage image ) {
    if (isEmpty()) {
      return image;
    }

    // Effects write pixels in place, so they run on an ARGB copy and the caller's image is never
    // written.
    BufferedImage copy = copy( image );
    for (BlipEffect effect : effects) {
      effect.apply( copy );
    }
    return copy;
  }

  private static @Nullable BlipEffect createDuotone(
                                                     CTDuotoneEffect duotoneEffect,
                                                     @Nullable DocumentProperties documentProperties ) {
    // The order of the resolved colors matters: the first becomes the dark end and the second the
    // light end of the duotone.
    List<Color> colors = resolveDuotoneColors( duotoneEffect, documentProperties );
    // A duotone effect needs exactly two colors; nothing to do for anything else
    return colors.size() == 2 ? new DuotoneEffect( colors.get( 0 ), colors.get( 1 ) ) : null;
  }

  private static List<Color> resolveDuotoneColors(
                                                   CTDuotoneEffect duotoneEffect,
                                                   @Nullable DocumentProperties documentProperties ) {
    ArrayList<Color> colors = new ArrayList<>( 2 );
    // One counter per color kind, for the same reason as in create: getXxxArray(i) indexes within
    // one kind only, while the cursor gives the mixed document order.
    int scrgbIndex = 0;
    int srgbIndex = 0;
    int hslIndex = 0;
    int sysIndex = 0;
    int schemeIndex = 0;
    int prstIndex = 0;
    // Walk the DrawingML color choices in document order
    try (XmlCursor cursor = duotoneEffect.newCursor()) {
      cursor.selectPath( "./*" );
      while (cursor.toNextSelection()) {
        QName name = cursor.getName();
        if (name == null || !DRAWINGML_NAMESPACE.equals( name.getNamespaceURI() )) {
          continue;
        }
        Color resolved = null;
        if ("scrgbClr".equals( name.getLocalPart() )) {
          resolved = resolveColor( duotoneEffect.getScrgbClrArray( scrgbIndex++ ) );
        } else if ("srgbClr".equals( name.getLocalPart() )) {
          resolved = resolveColor( duotoneEffect.getSrgbClrArray( srgbIndex++ ), documentProperties );
        } else if ("hslClr".equals( name.getLocalPart() )) {
          resolved = resolveColor( duotoneEffect.getHslClrArray( hslIndex++ ) );
        } else if ("sysClr".equals( name.getLocalPart() )) {
          resolved = resolveColor( duotoneEffect.getSysClrArray( sysIndex++ ) );
        } else if ("schemeClr".equals( name.getLocalPart() )) {
          resolved = resolveColor( duotoneEffect.getSchemeClrArray( schemeIndex++ ), documentProperties );
        } else if ("prstClr".equals( name.getLocalPart() )) {
          resolved = resolveColor( duotoneEffect.getPrstClrArray( prstIndex++ ), documentProperties );
        }
        // Colors that fail to resolve are dropped, so a duotone with one unresolvable color is
        // left with one color and is then discarded by createDuotone, as is one with more than
        // two.
        if (resolved != null) {
          colors.add( resolved );
        }
      }
    }
    return colors;
  }

  private static @Nullable BlipEffect createColorChange(
                                                         CTColorChangeEffect colorChangeEffect,
                                                         @Nullable DocumentProperties documentProperties ) {
    // clrFrom and clrTo are CTColor unions, so resolve them through the CTColor-based overload below
    Color from = resolveColor( colorChangeEffect.getClrFrom(), documentProperties );
    Color to = resolveColor( colorChangeEffect.getClrTo(), documentProperties );
    // A change that maps the color to itself is dropped
    if (from == null || to == null || from.equals( to )) {
      return null;
    }

    // The source alpha is only compared when the document explicitly asks for it
    boolean matchesAlpha = colorChangeEffect.isSetUseA() && colorChangeEffect.getUseA();
    return new ColorChangeEffect( from, to, matchesAlpha );
  }

  private static @Nullable Color resolveColor(
                                               @Nullable CTColor color,
                                               @Nullable DocumentProperties documentProperties ) {
    if (color == null) {
      return null;
    }

    // CTColor is a schema union over all DrawingML color choices; use the first one present
    if (color.getSchemeClr() != null) {
      return resolveColor( color.getSchemeClr(), documentProperties );
    }
    if (color.getSrgbClr() != null) {
      return resolveColor( color.getSrgbClr(), documentProperties );
    }
    if (color.getPrstClr() != null) {
      return resolveColor( color.getPrstClr(), documentProperties );
    }
    if (color.getScrgbClr() != null) {
      return resolveColor( color.getScrgbClr() );
    }
    if (color.getHslClr() != null) {
      return resolveColor( color.getHslClr() );
    }
    // Last fallback: getSysClr may be null here, which the system overload maps to null, so a
    // CTColor with no choice set yields null.
    return resolveColor( color.getSysClr() );
  }

  private static @Nullable Color resolveColor(
                                               CTSRgbColor color,
                                               @Nullable DocumentProperties documentProperties ) {
    // Goes through the shared color utility with only the sRGB slot filled; the scheme overload
    // below fills only the scheme slot instead.
    return Util.getColorFrom( null, color, null, documentProperties, null );
  }

  private static @Nullable Color resolveColor(
                                               CTSchemeColor color,
                                               @Nullable DocumentProperties documentProperties ) {
    return Util.getColorFrom( color, null, null, documentProperties, null );
  }

  private static @Nullable Color resolveColor(
                                               CTPresetColor color,
                                               @Nullable DocumentProperties documentProperties ) {
    // The value's XML text is looked up as a preset id; a missing value, an id with no preset, or
    // a preset without a color all give null, otherwise the preset color goes through the
    // element's transforms.
    PresetColor preset = color.getVal() == null ? null : PresetColor.valueOfOoxmlId( color.getVal().toString() );
    Color base = preset == null ? null : preset.color;
    return base == null ? null : Util.applyColorTransforms( base, color );
  }

  /**
   * Each channel goes percentage, then fromScRgb, then channel: an r of 100000 becomes 1.0, stays
   * 1.0 after encoding and ends as 255, while 0 stays 0.
   */
  private static Color resolveColor( CTScRgbColor color ) {
    // DrawingML scRGB channel values are fixed-point percentages of linear light, not raw channel amounts
    Color base = new Color( channel( fromScRgb( percentage( color.getR() ) ) ),
                    channel( fromScRgb( percentage( color.getG() ) ) ),
                    channel( fromScRgb( percentage( color.getB() ) ) ) );
    return Util.applyColorTransforms( base, color );
  }

  private static Color resolveColor( CTHslColor color ) {
    // DrawingML HSL hue is stored as an angle in 1/60000 degree units
    double hue = color.getHue2() / 60_000.0;
    double saturation = percentage( color.getSat2() );
    double luminance = percentage( color.getLum2() );
    // Saturation and luminance come from percentage, so 100000 gives 1.0; for example a hue of
    // 7200000 is 120 degrees, which with full saturation and luminance 0.5 gives pure green (0,
    // 255, 0).
    Color base = hsl( hue, saturation, luminance );
    return Util.applyColorTransforms( base, color );
  }

  private static @Nullable Color resolveColor( @Nullable CTSystemColor color ) {
    // Fewer than three lastClr bytes cannot give red, green and blue, so the choice resolves to
    // null.
    if (color == null || color.getLastClr() == null || color.getLastClr().length < 3) {
      return null;
    }
    // lastClr is the last color resolved for a system color choice
    byte[] bytes = color.getLastClr();
    // The first three bytes are taken as red, green and blue; & 0xFF turns Java's signed bytes
    // into 0..255, so byte -1 becomes 255.
    Color base = new Color( bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF );
    return Util.applyColorTransforms( base, color );
  }

  private static BufferedImage copy( BufferedImage image ) {
    // Pixels are copied one at a time through getRGB and setRGB, which converts any source type to
    // ARGB ints; the copy is always TYPE_INT_ARGB so effects can read and write alpha.
    BufferedImage copy = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB );
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        copy.setRGB( x, y, image.getRGB( x, y ) );
      }
    }
    return copy;
  }

  private static int luminance( int argb ) {
    int red = (argb >>> 16) & 0xFF;
    int green = (argb >>> 8) & 0xFF;
    int blue = argb & 0xFF;
    // The weights add up to 256, so >> 8 divides by 256 and the +128 rounds: white gives
    // (256*255+128)>>8 = 255, black gives 0, and the alpha byte is ignored.
    return (77 * red + 150 * green + 29 * blue + 128) >> 8;
  }

  private static int interpolate( int from, int to, double amount ) {
    // Linear blend, rounded and clamped to 0..255: from 0 to 255 at amount 0.5 gives 127.5,
    // rounded to 128.
    return Math.max( 0, Math.min( 255, (int) Math.round( from + (to - from) * amount ) ) );
  }

  /**
   * Accepts either text ending in % (divided by 100) or a plain number where 100000 means 100%
   * (divided by 100000), so "50%" and "50000" both give 0.5; the result is clamped to 0..1, and
   * null or unparseable text gives 0.
   */
  private static double percentage( @Nullable Object value ) {
    if (value == null) {
      return 0.0;
    }

    String text = value.toString().trim();
    try {
      double result;
      if (text.endsWith( "%" )) {
        result = Double.parseDouble( text.substring( 0, text.length() - 1 ) ) / 100.0;
      } else {
        result = Double.parseDouble( text ) / 100_000.0;
      }
      return clamp( result );
    } catch (NumberFormatException ignore) {
      return 0.0;
    }
  }

  private static double fromScRgb( double value ) {
    value = clamp( value );
    // Piecewise sRGB transfer curve from linear light to encoded values: a straight line below the
    // cutoff and a power curve above it, so 0 maps to 0 and 1 to 1.055 - 0.055 = 1.
    return value <= 0.0031308 ? value * 12.92 : 1.055 * Math.pow( value, 1.0 / 2.4 ) - 0.055;
  }

  private static Color hsl( double hueDegrees, double saturation, double luminance ) {
    // Wraps any hue, negative ones included, into 0..1: -90 degrees becomes 270, then 0.75.
    double hue = (((hueDegrees % 360.0) + 360.0) % 360.0) / 360.0;
    saturation = clamp( saturation );
    luminance = clamp( luminance );

    // With zero saturation every channel equals the luminance, so the hue math is skipped.
    if (saturation == 0.0) {
      int value = channel( luminance );
      return new Color( value, value, value );
    }

    // second is the upper and first the lower channel bound; each channel then reads hueChannel at
    // an offset of one third of the hue circle.
    double second = luminance < 0.5 ? luminance * (1.0 + saturation) : luminance + saturation - luminance * saturation;
    double first = 2.0 * luminance - second;
    return new Color( channel( hueChannel( first, second, hue + (1.0 / 3.0) ) ),
                    channel( hueChannel( first, second, hue ) ),
                    channel( hueChannel( first, second, hue - (1.0 / 3.0) ) ) );
  }

  private static double hueChannel( double first, double second, double value ) {
    // Hue is in 0..1 and the offsets are at most one third, so a single wrap brings the value back
    // into 0..1.
    if (value < 0.0) {
      value += 1.0;
    } else if (value > 1.0) {
      value -= 1.0;
    }
    // Ramp from first up to second over the first sixth, flat at second up to one half, back down
    // to first by two thirds, then flat at first.
    if (value < 1.0 / 6.0) {
      return first + (second - first) * 6.0 * value;
    }
    if (value < 1.0 / 2.0) {
      return second;
    }
    if (value < 2.0 / 3.0) {
      return first + (second - first) * (2.0 / 3.0 - value) * 6.0;
    }
    return first;
  }

  private static double clamp( double value ) {
    // NaN and infinities become 0; finite values are clamped to 0..1.
    return Double.isFinite( value ) ? Math.max( 0, Math.min( 1, value ) ) : 0.0;
  }

  private static int channel( double value ) {
    // Maps 0..1 to 0..255 with rounding, so 0.5 gives 127.5, rounded to 128.
    return (int) Math.round( clamp( value ) * 255.0 );
  }

  /**
   * Each effect rewrites the given image in place; apply runs them in list order on one shared
   * copy.
   */
  private interface BlipEffect {
    void apply( @Nonnull BufferedImage image );
  }

  /**
   * Replaces each pixel's color with a point on the line from dark (luminance 0) to light
   * (luminance 255).
   */
  private record DuotoneEffect(
                                @Nonnull Color dark,
                                @Nonnull Color light ) implements BlipEffect {

    @Override
    public void apply( @Nonnull BufferedImage image ) {
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          int source = image.getRGB( x, y );
          double amount = luminance( source ) / 255.0;
          // The blended duotone alpha is scaled by the source alpha so transparent pixels stay
          // transparent: with opaque colors and source alpha 128, 255*128/255 = 128.
          int alpha = interpolate( dark.getAlpha(), light.getAlpha(), amount ) * (source >>> 24) / 255;
          int red = interpolate( dark.getRed(), light.getRed(), amount );
          int green = interpolate( dark.getGreen(), light.getGreen(), amount );
          int blue = interpolate( dark.getBlue(), light.getBlue(), amount );
          image.setRGB( x, y, (alpha << 24) | (red << 16) | (green << 8) | blue );
        }
      }
    }
  }

  private record ColorChangeEffect(
                                    @Nonnull Color from,
                                    @Nonnull Color to,
                                    boolean useAlpha ) implements BlipEffect {

    @Override
    public void apply( @Nonnull BufferedImage image ) {
      // Only an exact RGB match is replaced, with no tolerance; alpha joins the comparison only
      // when useAlpha is set, and a match takes the full ARGB of to, alpha included.
      int colorMask = 0x00FFFFFF;
      int rgbFrom = from.getRGB() & colorMask;
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          int source = image.getRGB( x, y );
          boolean matches = (source & colorMask) == rgbFrom && (!useAlpha || (source >>> 24) == from.getAlpha());
          if (matches) {
            image.setRGB( x, y, to.getRGB() );
          }
        }
      }
    }
  }

  private record BiLevelEffect( double threshold ) implements BlipEffect {

    @Override
    public void apply( @Nonnull BufferedImage image ) {
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          int source = image.getRGB( x, y );
          // Luminance at or below the threshold goes black and above it white: with threshold 0.5,
          // luminance 127 (0.498) is black and 128 (0.502) is white; the source alpha byte is
          // kept.
          int gray = luminance( source ) / 255.0 <= threshold ? 0 : 255;
          image.setRGB( x, y, (source & 0xFF00_0000) | (gray << 16) | (gray << 8) | gray );
        }
      }
    }
  }
}
