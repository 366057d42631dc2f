/*
 * Paints a text outline and an outer shadow for one glyph shape. Each painter draws on a child
 * copy of the given Graphics2D, so the caller's color and stroke are left unchanged. The shadow
 * silhouette is the glyph, plus the outline's stroked area when the outline is visible. It is
 * offset by distance along direction, then sheared and scaled around an anchor point chosen from
 * the alignment. With no blur the silhouette is filled directly. Otherwise it is drawn into an
 * offscreen mask, blurred with a separable Gaussian, and drawn back in place, with the mask size
 * and kernel radius capped by the two constants.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.style.TextEffects;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Paints the supported DrawingML text outline and outer shadow as bounded glyph
 * silhouettes.
 */
final class TextEffectPainter {

  /**
   * Upper bound in pixels for either side of the blur mask; paintBlur lowers its scale until the
   * padded bounds fit within this.
   */
  private static final int MAX_MASK_SIDE = 2048;

  /**
   * Caps the Gaussian kernel half-width in gaussianWeights, and limits the mask scale so that 1.5
   * times the blur stays within this many pixels.
   */
  private static final int MAX_BLUR_RADIUS = 96;

  private TextEffectPainter() {
  }

  /**
   * Returns without painting when there is no shadow, its color is fully transparent, or the glyph
   * bounds are empty.
   */
  static void paintShadow( Graphics2D g, Shape glyph, TextEffects effects ) {
    TextEffects.Shadow shadow = effects.shadow();
    if( shadow == null || shadow.color().getAlpha() == 0 || glyph.getBounds2D().isEmpty() ) {
      return;
    }
    // The outline's stroked area is added so the shadow also lies under a visible outline; the
    // visibility test matches the one in paintOutline.
    Area shape = new Area( glyph );
    TextEffects.Outline outline = effects.outline();
    if( outline != null && outline.width() > 0 && outline.color().getAlpha() > 0 ) {
      shape.add( new Area( stroke( outline ).createStrokedShape( glyph ) ) );
    }
    // The anchor is taken from the bare glyph bounds, so outline width does not move it.
    Rectangle2D bounds = glyph.getBounds2D();
    String align = shadow.alignment();
    // An "l" or "r" in the alignment anchors scale and skew at that edge of the glyph bounds, and
    // a "t" or "b" at the top or bottom. Without them, and for "ctr", the center is used.
    double cx = "ctr".equals( align ) ? bounds.getCenterX() : align.contains( "l" ) ? bounds.getMinX() : align.contains( "r" ) ? bounds.getMaxX() : bounds.getCenterX();
    double cy = "ctr".equals( align ) ? bounds.getCenterY() : align.contains( "t" ) ? bounds.getMinY() : align.contains( "b" ) ? bounds.getMaxY() : bounds.getCenterY();
    // Applied to a point from right to left: move the anchor to the origin, scale, shear by the
    // tangent of the skew angles, move back, then offset. Example: distance 10 with direction 0
    // shifts the shadow 10 units along +x, and direction π/2 shifts it 10 units along +y.
    AffineTransform transform = AffineTransform.getTranslateInstance( shadow.distance() * Math.cos( shadow.direction() ), shadow.distance() * Math.sin( shadow.direction() ) );
    transform.translate( cx, cy );
    transform.shear( Math.tan( shadow.skewX() ), Math.tan( shadow.skewY() ) );
    transform.scale( shadow.scaleX(), shadow.scaleY() );
    transform.translate( -cx, -cy );
    Shape transformed = transform.createTransformedShape( shape );
    // The color is set on a disposable copy so it does not leak into later painting on g.
    Graphics2D shadowGraphics = (Graphics2D)g.create();
    try {
      shadowGraphics.setColor( shadow.color() );
      if( shadow.blur() <= 0 ) {
        shadowGraphics.fill( transformed );
      } else {
        paintBlur( shadowGraphics, transformed, shadow.blur() );
      }
    } finally {
      shadowGraphics.dispose();
    }
  }

  /**
   * Strokes the glyph path only, centered on it, and fills nothing; it returns early under the
   * same no-visible-outline test as the shadow.
   */
  static void paintOutline( Graphics2D g, Shape glyph, TextEffects effects ) {
    TextEffects.Outline outline = effects.outline();
    if( outline == null || outline.width() <= 0 || outline.color().getAlpha() <= 0 ) {
      return;
    }
    Graphics2D outlineGraphics = (Graphics2D)g.create();
    try {
      outlineGraphics.setColor( outline.color() );
      outlineGraphics.setStroke( stroke( outline ) );
      outlineGraphics.draw( glyph );
    } finally {
      outlineGraphics.dispose();
    }
  }

  private static BasicStroke stroke( TextEffects.Outline outline ) {
    return new BasicStroke( outline.width(), outline.cap(), outline.join() );
  }

  /**
   * Blurs by rasterizing the shape into a mask at roughly device resolution and drawing the result
   * back through the inverse mapping.
   */
  private static void paintBlur( Graphics2D g, Shape shape, double blur ) {
    Rectangle2D bounds = shape.getBounds2D();
    // Sigma is half the blur, so the kernel reaches 3 sigma, which is 1.5 times the blur; the
    // padding covers that reach plus one unit.
    double padding = blur * 1.5 + 1.0;
    double logicalWidth = bounds.getWidth() + 2 * padding;
    double logicalHeight = bounds.getHeight() + 2 * padding;
    if( !Double.isFinite( logicalWidth ) || !Double.isFinite( logicalHeight ) || logicalWidth <= 0 || logicalHeight <= 0 ) {
      return;
    }
    AffineTransform destination = g.getTransform();
    // Lengths of the transformed unit x and y vectors, so a rotation in g does not lower the mask
    // resolution.
    double scaleX = Math.hypot( destination.getScaleX(), destination.getShearY() );
    double scaleY = Math.hypot( destination.getShearX(), destination.getScaleY() );
    double logicalScale = Math.max( scaleX, scaleY );
    // Example: padded bounds of 500 by 100 at device scale 8 give 2047 / 500 ≈ 4.094, so the mask
    // is 2047 by 410 pixels.
    logicalScale = Math.min( logicalScale, (MAX_MASK_SIDE - 1) / Math.max( logicalWidth, logicalHeight ) );
    // Example: blur 32 gives 96 / 48 = 2, so the scale is at most 2.
    logicalScale = Math.min( logicalScale, MAX_BLUR_RADIUS / (blur * 1.5) );
    // A degenerate transform with zero scale ends here without painting.
    if( !Double.isFinite( logicalScale ) || logicalScale <= 0 ) {
      return;
    }
    int width = Math.max( 1, (int)Math.ceil( logicalWidth * logicalScale ) );
    int height = Math.max( 1, (int)Math.ceil( logicalHeight * logicalScale ) );
    double translateX = bounds.getX() - padding;
    double translateY = bounds.getY() - padding;
    // The shape is filled with g's current color, so after blurring the mask carries both the
    // shadow color and its alpha.
    BufferedImage mask = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB_PRE );
    Graphics2D maskGraphics = mask.createGraphics();
    try {
      maskGraphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      // Scaling first and then translating maps the logical point (translateX, translateY) to mask
      // pixel (0, 0).
      maskGraphics.scale( logicalScale, logicalScale );
      maskGraphics.translate( -translateX, -translateY );
      maskGraphics.setColor( g.getColor() );
      maskGraphics.fill( shape );
    } finally {
      maskGraphics.dispose();
    }
    // Sigma in mask pixels, with a floor of 0.25 so the kernel is never degenerate; sigma 0.25
    // gives radius 1, which is three taps.
    float[] blurKernel = gaussianWeights( Math.max( 0.25, blur * logicalScale / 2.0 ) );
    // A horizontal pass and then a vertical pass together form a 2D Gaussian; the zero-filled edge
    // rows and columns fall inside the transparent padding.
    BufferedImage blurred = new ConvolveOp( new Kernel( blurKernel.length, 1, blurKernel ), ConvolveOp.EDGE_ZERO_FILL, null ).filter( mask, null );
    blurred = new ConvolveOp( new Kernel( 1, blurKernel.length, blurKernel ), ConvolveOp.EDGE_ZERO_FILL, null ).filter( blurred, null );
    // Inverse of the mask mapping, so the image lands back at logical coordinates under g's own
    // transform.
    AffineTransform imageTransform = AffineTransform.getTranslateInstance( translateX, translateY );
    imageTransform.scale( 1 / logicalScale, 1 / logicalScale );
    g.drawImage( blurred, imageTransform, null );
  }

  /**
   * Weights are normalized to sum to 1, so blurring spreads alpha without changing its total. The
   * radius cap allows at most 193 taps. Example: sigma 1 gives radius 3 and seven weights, with a
   * raw sum of about 2.506 and a center weight of about 0.399.
   */
  private static float[] gaussianWeights( double sigma ) {
    int radius = Math.min( MAX_BLUR_RADIUS, (int)Math.ceil( sigma * 3 ) );
    float[] values = new float[radius * 2 + 1];
    double sum = 0;
    for( int i = -radius; i <= radius; i++ ) {
      double value = Math.exp( -(i * i) / (2 * sigma * sigma) );
      values[i + radius] = (float)value;
      sum += value;
    }
    for( int i = 0; i < values.length; i++ ) {
      values[i] /= (float)sum;
    }
    return values;
  }
}
