/*
 * Produces a cropped ARGB copy of a decoded picture with VML picture adjustments applied. The two
 * public-facing process overloads read attributes from a v:image or v:imagedata element, resolve
 * the booleans, colors and opacity, and pass everything to the private pipeline. That pipeline
 * crops first, then for each pixel adjusts gain, black level and gamma, optionally converts to
 * gray or black and white, recolors, and sets alpha from chromakey or opacity, and finally
 * embosses if an emboss color is given. applyChromakey runs the same pipeline with only a key
 * color, and compositeOver paints a background beneath a finished image.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.view.drawing.DrawingFactory;
import com.microsoft.schemas.vml.CTImage;
import com.microsoft.schemas.vml.CTImageData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies the applicable VML image-processing attributes to a decoded image.
 */
final class VmlImageProcessor {

	private VmlImageProcessor() {
	}

	/**
	 * The v:image variant parses and clamps opacity to 0..1 and passes no recolor target or emboss
	 * color. Grayscale and bilevel count only when the attribute is set and parses as true.
	 */
	static @Nonnull BufferedImage process( @Nonnull BufferedImage image, @Nonnull CTImage ctImage ) {
		boolean grayscale = ctImage.isSetGrayscale() && VmlFillValueParser.parseSTTrueFalse( ctImage.getGrayscale(), false );
		boolean bilevel = ctImage.isSetBilevel() && VmlFillValueParser.parseSTTrueFalse( ctImage.getBilevel(), false );
		double opacity = VmlFillValueParser.clamp(
			VmlFillValueParser.parseFraction( ctImage.getOpacity(), 1, "image.opacity" ),
			0,
			1 );
		// A key color that cannot be resolved stays null, which turns chromakey off in the
		// pipeline.
		Color chromakey = ctImage.isSetChromakey() ? DrawingFactory.getColor( ctImage.getChromakey(), null ) : null;
		return process( image, ctImage.getCropleft(), ctImage.getCroptop(), ctImage.getCropright(),
			ctImage.getCropbottom(), grayscale, bilevel, opacity, ctImage.getGain(), ctImage.getBlacklevel(),
			ctImage.getGamma(), chromakey, null, null );
	}

	static @Nonnull BufferedImage process( @Nonnull BufferedImage image, @Nonnull CTImageData ctImageData ) {
		return process( image, ctImageData, null );
	}

	/**
	 * The v:imagedata variant fixes opacity at 1 and uses the inherited key color only when the
	 * element sets none of its own. Recolor target and emboss color are used only when set.
	 */
	static @Nonnull BufferedImage process( @Nonnull BufferedImage image, @Nonnull CTImageData ctImageData,
			@Nullable String inheritedChromakey ) {
		boolean grayscale = ctImageData.isSetGrayscale()
			&& VmlFillValueParser.parseSTTrueFalse( ctImageData.getGrayscale(), false );
		boolean bilevel = ctImageData.isSetBilevel() && VmlFillValueParser.parseSTTrueFalse(
			ctImageData.getBilevel(), false );
		Color chromakey = ctImageData.isSetChromakey()
			? DrawingFactory.getColor( ctImageData.getChromakey(), null )
			: DrawingFactory.getColor( inheritedChromakey, null );
		Color recolorTarget = ctImageData.isSetRecolortarget()
			? DrawingFactory.getColor( ctImageData.getRecolortarget(), null )
			: null;
		Color embossColor = ctImageData.isSetEmbosscolor()
			? DrawingFactory.getColor( ctImageData.getEmbosscolor(), null )
			: null;
		return process( image, ctImageData.getCropleft(), ctImageData.getCroptop(), ctImageData.getCropright(),
			ctImageData.getCropbottom(), grayscale, bilevel, 1, ctImageData.getGain(), ctImageData.getBlacklevel(),
			ctImageData.getGamma(), chromakey, recolorTarget, embossColor );
	}

	/**
	 * Applies VML's key-color transparency semantics used by fill textures and pictures.
	 *
	 * @param image decoded source image.
	 * @param chromakey color whose exact RGB value becomes transparent.
	 * @return transformed image, or the source image when the value is invalid or unset.
	 */
	static @Nonnull BufferedImage applyChromakey( @Nonnull BufferedImage image, @Nullable String chromakey ) {
		Color colorChromakey = DrawingFactory.getColor( chromakey, null );
		if( colorChromakey == null ) {
			return image;
		}
		// No crop fractions, adjustments or flags are given, so apart from keying the result is a
		// full-size ARGB copy rather than the source object.
		return process( image, null, null, null, null, false, false, 1, null, null, null, colorChromakey,
			null, null );
	}

	private static @Nonnull BufferedImage process( @Nonnull BufferedImage image, String cropLeft, String cropTop,
			String cropRight, String cropBottom, boolean grayscale, boolean bilevel, double opacity, String gain,
			String blackLevel, String gamma, Color chromakey, Color recolorTarget, Color embossColor ) {
		// Crop fractions become pixel bounds: start indices come from the near edge and end
		// indices (exclusive) from the far edge.
		int left = cropStart( image.getWidth(), cropLeft );
		int top = cropStart( image.getHeight(), cropTop );
		int right = cropEnd( image.getWidth(), cropRight );
		int bottom = cropEnd( image.getHeight(), cropBottom );
		// Overlapping crops collapse to one column. On width 10 with left and right both 0.6, left
		// is 6 and right is 4, so right becomes 7 and left stays 6.
		if( right <= left ) {
			right = Math.min( image.getWidth(), left + 1 );
			left = Math.max( 0, right - 1 );
		}
		if( bottom <= top ) {
			bottom = Math.min( image.getHeight(), top + 1 );
			top = Math.max( 0, bottom - 1 );
		}
		BufferedImage result = new BufferedImage( right - left, bottom - top, BufferedImage.TYPE_INT_ARGB );
		// Gain is floored at 0 so channels never invert. A gamma of 0 or less leaves the gamma
		// curve out in adjustChannel.
		double gainValue = Math.max( 0, VmlFillValueParser.parseFraction( gain, 1, "image.gain" ) );
		double blackValue = VmlFillValueParser.parseFraction( blackLevel, 0, "image.blacklevel" );
		double gammaValue = VmlFillValueParser.parseFraction( gamma, 0, "image.gamma" );
		for( int y = top; y < bottom; y++ ) {
			for( int x = left; x < right; x++ ) {
				int argb = image.getRGB( x, y );
				int alpha = argb >>> 24;
				int red = (argb >>> 16) & 0xFF;
				int green = (argb >>> 8) & 0xFF;
				int blue = argb & 0xFF;
				// The key is matched against the source RGB before any adjustment, ignoring source
				// alpha, so later gain or recolor changes do not affect which pixels are keyed.
				boolean chromakeyHit = chromakey != null && red == chromakey.getRed()
					&& green == chromakey.getGreen() && blue == chromakey.getBlue();
				red = adjustChannel( red, gainValue, blackValue, gammaValue );
				green = adjustChannel( green, gainValue, blackValue, gammaValue );
				blue = adjustChannel( blue, gainValue, blackValue, gammaValue );
				if( grayscale || bilevel ) {
					// The weights sum to 256, so the shift divides by 256 and the +128 rounds.
					// Pure red 255 gives (19635+128)>>8 = 77.
					int luminance = (red * 77 + green * 150 + blue * 29 + 128) >> 8;
					if( bilevel ) {
						// Bilevel thresholds the gray value, so bilevel always implies grayscale
						// as well.
						luminance = luminance >= 128 ? 255 : 0;
					}
					red = luminance;
					green = luminance;
					blue = luminance;
				}
				if( recolorTarget != null ) {
					red = recolorChannel( red, recolorTarget.getRed() );
					green = recolorChannel( green, recolorTarget.getGreen() );
					blue = recolorChannel( blue, recolorTarget.getBlue() );
				}
				// Keyed pixels become fully transparent whatever the opacity. Other pixels scale
				// their alpha, for example 255 at opacity 0.5 rounds to 128.
				if( chromakeyHit ) {
					alpha = 0;
				} else {
					alpha = (int)Math.round( alpha * opacity );
				}
				result.setRGB( x - left, y - top, (alpha << 24) | (red << 16) | (green << 8) | blue );
			}
		}
		// Embossing works on the cropped and adjusted image.
		return embossColor == null ? result : emboss( result, embossColor );
	}

	/**
	 * Returns a new image the size of the input with the background filled underneath it.
	 */
	static @Nonnull BufferedImage compositeOver( @Nonnull BufferedImage image, @Nonnull Paint background,
			@Nonnull Rectangle2D bounds ) {
		BufferedImage result = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB );
		Graphics2D graphics = result.createGraphics();
		try {
			AffineTransform oldTransform = graphics.getTransform();
			// The paint is laid out in bounds coordinates and mapped onto the pixel grid. Bounds
			// 50x25 at (10,5) on a 200x100 image scale by 4 and shift by (-10,-5), so the bounds
			// corner (60,30) lands on (200,100).
			if( bounds.getWidth() > 0 && bounds.getHeight() > 0 ) {
				graphics.scale( image.getWidth() / bounds.getWidth(), image.getHeight() / bounds.getHeight() );
				graphics.translate( -bounds.getX(), -bounds.getY() );
				graphics.setPaint( background );
				graphics.fill( bounds );
				// The transform is restored before drawImage so the image itself is drawn at pixel
				// size.
				graphics.setTransform( oldTransform );
			} else {
				graphics.setPaint( background );
				graphics.fillRect( 0, 0, image.getWidth(), image.getHeight() );
			}
			graphics.drawImage( image, 0, 0, null );
		} finally {
			// Disposing in finally frees the graphics context even if painting throws.
			graphics.dispose();
		}
		return result;
	}

	/**
	 * Scales by gain, adds black level, clamps to 0..1, and then raises to 1/gamma. With value
	 * 128, gain 1, black 0 and gamma 2, 0.502^0.5 = 0.708 gives 181.
	 */
	private static int adjustChannel( int value, double gain, double blackLevel, double gamma ) {
		double normalized = VmlFillValueParser.clamp( (value / 255.0) * gain + blackLevel, 0, 1 );
		if( gamma > 0 ) {
			normalized = Math.pow( normalized, 1 / gamma );
		}
		return (int)Math.round( VmlFillValueParser.clamp( normalized, 0, 1 ) * 255 );
	}

	/**
	 * Maps 0 to the target and 255 to 255 along a straight line. With target 100, a value of 128
	 * gives 100 + round(0.502 * 155) = 178.
	 */
	private static int recolorChannel( int value, int target ) {
		return target + (int)Math.round( (value / 255.0) * (255 - target) );
	}

	/**
	 * Each output pixel is the emboss color shifted by half the luminance difference between its
	 * upper-left and lower-right neighbors, with coordinates clamped at the edges. Before 200 and
	 * after 100 give +50. Source alpha is kept.
	 */
	private static @Nonnull BufferedImage emboss( @Nonnull BufferedImage image, @Nonnull Color embossColor ) {
		BufferedImage result = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB );
		for( int y = 0; y < image.getHeight(); y++ ) {
			for( int x = 0; x < image.getWidth(); x++ ) {
				int before = luminanceAt( image, Math.max( 0, x - 1 ), Math.max( 0, y - 1 ) );
				int after = luminanceAt( image, Math.min( image.getWidth() - 1, x + 1 ),
					Math.min( image.getHeight() - 1, y + 1 ) );
				int delta = (before - after) / 2;
				int alpha = image.getRGB( x, y ) >>> 24;
				int red = clampChannel( embossColor.getRed() + delta );
				int green = clampChannel( embossColor.getGreen() + delta );
				int blue = clampChannel( embossColor.getBlue() + delta );
				result.setRGB( x, y, (alpha << 24) | (red << 16) | (green << 8) | blue );
			}
		}
		return result;
	}

	private static int luminanceAt( @Nonnull BufferedImage image, int x, int y ) {
		int rgb = image.getRGB( x, y );
		int red = (rgb >>> 16) & 0xFF;
		int green = (rgb >>> 8) & 0xFF;
		int blue = rgb & 0xFF;
		return (red * 77 + green * 150 + blue * 29 + 128) >> 8;
	}

	private static int clampChannel( int value ) {
		return Math.max( 0, Math.min( 255, value ) );
	}

	/**
	 * Floors size times the clamped fraction and keeps the result within 0..size-1. Width 10 with
	 * 0.25 gives 2, and a fraction of 1 gives 9.
	 */
	private static int cropStart( int size, String value ) {
		double fraction = VmlFillValueParser.clamp( VmlFillValueParser.parseFraction( value, 0, "image crop start" ),
			0, 1 );
		return Math.min( size - 1, Math.max( 0, (int)Math.floor( size * fraction ) ) );
	}

	/**
	 * The fraction is measured from the far edge. The end index is the ceiling of
	 * size*(1-fraction), kept within 1..size, so width 10 with 0.25 gives 8.
	 */
	private static int cropEnd( int size, String value ) {
		double fraction = VmlFillValueParser.clamp( VmlFillValueParser.parseFraction( value, 0, "image crop end" ),
			0, 1 );
		return Math.max( 1, Math.min( size, (int)Math.ceil( size * (1 - fraction) ) ) );
	}
}
