/*
 * Builds a Paint for a VML stroke whose fill type refers to an image. resolve reads only the last
 * stroke in the list and returns null when its fill type is unset or 1. Otherwise it loads the
 * image through VmlFillImageResolver, scales its alpha by the stroke opacity and computes an
 * anchor rectangle from imagesize, imageaspect and imagealignshape. Fill types 4 and 5 become a
 * VmlTexturePaint, with type 5 first recoloured by VmlPatternImageColorizer, and type 6 becomes a
 * VmlImagePaint. Any other type is logged and gives null.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;
import com.microsoft.schemas.vml.CTStroke;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves embedded stroke images and applies their size and opacity semantics.
 */
final class VmlStrokeImagePaintResolver {

  /**
   * Only static methods; no instances are created.
   */
  private VmlStrokeImagePaintResolver() {
  }

  static @Nullable Paint resolve( @Nonnull List<CTStroke> strokes, @Nonnull Rectangle2D bounds,
                                  @Nullable DocumentProperties docProps,
                                  @Nullable String inheritedColor ) {
    if( strokes.isEmpty() ) {
      return null;
    }
    // When several strokes are given, the last one wins.
    CTStroke stroke = strokes.get( strokes.size() - 1 );
    if( !stroke.isSetFilltype() || stroke.getFilltype().intValue() == 1 ) { // NOSONAR
      return null;
    }

    SerializableImage imageData = VmlFillImageResolver.resolveStrokeImageData( stroke, docProps );
    // An unresolved image is logged and gives null instead of a paint.
    if( imageData == null ) {
      Util.LOGGER.warn( "VML stroke image could not be resolved for fill type '" +
                        stroke.getFilltype() + "'." );
      return null;
    }

    BufferedImage image = applyOpacity( imageData.getBufferedImage(), stroke.getOpacity() );
    Rectangle2D anchor = calculateAnchor( stroke, bounds, imageData );
    // An absent imagealignshape counts as true.
    boolean alignWithShape = !stroke.isSetImagealignshape() ||
                             VmlFillValueParser.parseSTTrueFalse( stroke.getImagealignshape(), true );
    return switch( stroke.getFilltype().intValue() ) {
      case 4 -> new VmlTexturePaint( image, anchor, alignWithShape );
      case 5 -> {
        // The primary colour falls back to the inherited colour, then to black; the secondary
        // falls back to white.
        Color inherited = DrawingFactory.getColor( inheritedColor, Color.BLACK );
        Color primary = DrawingFactory.getColor( stroke.getColor(), inherited );
        Color secondary = DrawingFactory.getColor( stroke.getColor2(), Color.WHITE );
        yield new VmlTexturePaint( VmlPatternImageColorizer.colorize( image, primary, secondary ), anchor, alignWithShape );
      }
      case 6 -> new VmlImagePaint( image, anchor, alignWithShape );
      default -> {
        Util.LOGGER.warn( "Unsupported VML stroke image fill type '" +
                          stroke.getFilltype() + "'." );
        yield null;
      }
    };
  }

  private static @Nonnull Rectangle2D calculateAnchor( @Nonnull CTStroke stroke, @Nonnull Rectangle2D bounds,
                                                       @Nonnull SerializableImage imageData ) {
    // Each pixel counts as 15 twips, one pixel at 96 dpi, so a 96 pixel wide image becomes 1440
    // twips, one inch.
    double nativeWidth = Util.convertTwipsToPoint( imageData.getWidth() * 15.0 );
    double nativeHeight = Util.convertTwipsToPoint( imageData.getHeight() * 15.0 );
    double width = nativeWidth;
    double height = nativeHeight;

    if( stroke.isSetImagesize() ) {
      // A value that does not split into exactly two parts is logged and the native size is kept;
      // parseSize trims each part.
      String[] components = stroke.getImagesize().split( "," );
      if( components.length == 2 ) {
        width = parseSize( components[ 0 ], bounds.getWidth(), nativeWidth, "stroke.imagesize.x" );
        height = parseSize( components[ 1 ], bounds.getHeight(), nativeHeight, "stroke.imagesize.y" );
      } else {
        Util.LOGGER.warn( "Invalid VML stroke imagesize '" + stroke.getImagesize() + "'." );
      }
    }

    double[] adjusted = applyAspectRatio( stroke, width, height, imageData );
    boolean alignWithShape = !stroke.isSetImagealignshape() ||
                             VmlFillValueParser.parseSTTrueFalse( stroke.getImagealignshape(), true );
    // Without shape alignment the anchor starts at the coordinate origin rather than at the shape
    // corner.
    double x = alignWithShape ? bounds.getX() : 0.0;
    double y = alignWithShape ? bounds.getY() : 0.0;
    return new Rectangle2D.Double( x, y, adjusted[ 0 ], adjusted[ 1 ] );
  }

  private static double parseSize( @Nonnull String rawValue, double referenceSize, double nativeSize,
                                   @Nonnull String context ) {
    String normalized = rawValue.trim();
    double size;
    try {
      // A value ending in %, f or F is a fraction of the shape size; any other value is read as a
      // length in twips and converted to points.
      if( normalized.endsWith( "%" ) || normalized.endsWith( "f" ) ||
          normalized.endsWith( "F" ) ) {
        size = VmlFillValueParser.parseFraction( normalized, 0.0, context ) * referenceSize;
      } else {
        size = Util.convertTwipsToPoint( ParseOperations.handleValues( normalized ) );
      }
    } catch( IllegalArgumentException ex ) {
      Util.LOGGER.warn( "Invalid VML " + context + " value '" + rawValue +
                        "'. Fallback: native image size" );
      return nativeSize;
    }
    // Non-finite, zero or negative sizes fall back to the native image size, as a parse failure
    // does.
    if( !Double.isFinite( size ) || size <= 0 ) {
      Util.LOGGER.warn( "Invalid VML " + context + " value '" + rawValue +
                        "'. Fallback: native image size" );
      return nativeSize;
    }
    return size;
  }

  private static double[] applyAspectRatio( @Nonnull CTStroke stroke, double requestedWidth, double requestedHeight,
                                            @Nonnull SerializableImage imageData ) {
    // An unset aspect or value 1 returns the requested size unchanged, as do non-positive or
    // non-finite sizes and empty images.
    if( !stroke.isSetImageaspect() || stroke.getImageaspect().intValue() == 1 || /*ignore*/
        !Double.isFinite( requestedWidth ) || !Double.isFinite( requestedHeight ) ||
        requestedWidth <= 0 || requestedHeight <= 0 ||
        imageData.getWidth() <= 0 || imageData.getHeight() <= 0 ) {
      return new double[] { requestedWidth, requestedHeight };
    }

    // Worked example: a 200x100 image has ratio 2 and a 50x50 request has ratio 1. Aspect 3 then
    // gives 100x50, covering the area, while any other aspect gives 50x25, fitting inside it.
    double imageRatio = (double)imageData.getWidth() / imageData.getHeight();
    double requestedRatio = requestedWidth / requestedHeight;

    if( stroke.getImageaspect().intValue() == 3 ) { // cover the requested area
      if( imageRatio > requestedRatio ) {
        // The source is wider than the target. Preserve the requested height and let the width exceed it.
        return new double[] { requestedHeight * imageRatio, requestedHeight };
      }
      // The source is taller than the target. Preserve the requested width and let the height exceed it.
      return new double[] { requestedWidth, requestedWidth / imageRatio };
    }
    // Aspect values other than 1 and 3 fit the image inside the requested box while keeping its
    // ratio.
    if( imageRatio > requestedRatio ) {
      return new double[] { requestedWidth, requestedWidth / imageRatio };
    }
    return new double[] { requestedHeight * imageRatio, requestedHeight };
  }

  private static @Nonnull BufferedImage applyOpacity( @Nonnull BufferedImage source, @Nullable String rawOpacity ) {
    // Without an opacity the same image object is returned; otherwise a new ARGB copy is made,
    // even when the opacity is 1.
    if( rawOpacity == null ) {
      return source;
    }
    double opacity = VmlFillValueParser.clamp( VmlFillValueParser.parseFraction( rawOpacity, 1.0, "stroke opacity" ),
                                               0.0, 1.0 );
    BufferedImage result = new BufferedImage( source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB );
    for( int y = 0; y < source.getHeight(); y++ ) {
      for( int x = 0; x < source.getWidth(); x++ ) {
        int argb = source.getRGB( x, y );
        // Only the alpha byte is scaled and the colour bits are kept: alpha 200 at opacity 0.5
        // becomes 100.
        int alpha = (int)Math.round( ( argb >>> 24 ) * opacity );
        result.setRGB( x, y, ( alpha << 24 ) | ( argb & 0x00ffffff ) );
      }
    }
    return result;
  }

}
