package com.inet.docx.view.render;

import com.inet.cache.image.SerializableImage;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * Implementation of a render element for images.
 *
 */
public class RenderImage extends RenderBaseObject {

  /**
   * The image frame is the unit square mapped through the transform.
   */
  private static final Rectangle2D UNIT_BOUNDS = new Rectangle2D.Double( 0, 0, 1, 1 );

  private final AffineTransform transform;
  private final AffineTransform fillTransform;
  private final SerializableImage image;
  private final Rectangle2D sourceBounds;
  private final Rectangle2D targetBounds;
  private final Paint strokePaint;
  private final BasicStroke stroke;
  /**
   * Get the transformation for this image.
   *
   * @return the transformation for this image.
   */
  public AffineTransform getTransform() {
    return transform;
  }

  /**
   * Get the image of this object.
   *
   * @return the image of this object.
   */
  public SerializableImage getImage() {
    return image;
  }

  /**
   * Create a new instance of this class.
   *
   * @param transform The transformation of the image.
   * @param image The image for this object.
   * @param strokePaint stroke paint for the border, can be null
   * @param stroke the stroke, can be null
   */
  public RenderImage( @Nonnull AffineTransform transform, @Nonnull SerializableImage image, Paint strokePaint,
                      BasicStroke stroke ) {
    // Maps the whole image onto the unit square.
    this( transform, image, new Rectangle2D.Double( 0, 0, image.getWidth(), image.getHeight() ), UNIT_BOUNDS,
          strokePaint, stroke );
  }

  /**
   * Create a new instance of this class.
   *
   * @param transform The transformation of the image.
   * @param image The image for this object.
   * @param sourceBounds The source bounds in image coordinates.
   * @param targetBounds The target bounds in the object's coordinate system.
   * @param strokePaint stroke paint for the border, can be null
   * @param stroke the stroke, can be null
   */
  public RenderImage( @Nonnull AffineTransform transform, @Nonnull SerializableImage image,
                      @Nonnull Rectangle2D sourceBounds, @Nonnull Rectangle2D targetBounds, Paint strokePaint,
                      BasicStroke stroke ) {
    this( transform, transform, image, sourceBounds, targetBounds, strokePaint, stroke );
  }

  /**
   * Create a new instance of this class with an image transform for the filled content.
   *
   * @param transform The transformation of the bounding shape.
   * @param fillTransform The transformation applied to the image section before drawing it.
   * @param image The image for this object.
   * @param sourceBounds The source bounds in image coordinates.
   * @param targetBounds The target bounds in the object's coordinate system.
   * @param strokePaint stroke paint for the border, can be null
   * @param stroke the stroke, can be null
   */
  public RenderImage( @Nonnull AffineTransform transform, @Nonnull AffineTransform fillTransform,
                      @Nonnull SerializableImage image, @Nonnull Rectangle2D sourceBounds,
                      @Nonnull Rectangle2D targetBounds, Paint strokePaint, BasicStroke stroke ) {
    // Transforms and bounds are copied so later changes to the arguments don't affect this object;
    // the image itself is kept as given.
    this.transform = new AffineTransform( transform );
    this.fillTransform = new AffineTransform( fillTransform );
    this.image = image;
    this.sourceBounds = copyBounds( sourceBounds );
    this.targetBounds = copyBounds( targetBounds );
    this.strokePaint = strokePaint;
    this.stroke = stroke;
  }

  @Override
  public void renderPage( Graphics2D graphics, Rectangle2D imgBounds ) {
    // Empty or non-finite bounds skip the image, which also avoids division by zero in the scale
    // below. The border is still drawn.
    if( isRenderable( sourceBounds ) && isRenderable( targetBounds ) ) {
      Graphics2D imageGraphics = (Graphics2D)graphics.create();
      try {
        // Order matters: the frame clip is in the caller's space, while the target clip is applied
        // after fillTransform, in fill space.
        imageGraphics.clip( transform.createTransformedShape( UNIT_BOUNDS ) );
        imageGraphics.transform( fillTransform );
        imageGraphics.clip( targetBounds );

        // Maps the source rectangle onto the target. For example, source (10,20,100,50) onto
        // target (0,0,1,1) scales by 0.01 and 0.02, so pixel (110,70) lands on (1,1).
        AffineTransform imageTransform = new AffineTransform();
        imageTransform.translate( targetBounds.getX(), targetBounds.getY() );
        imageTransform.scale( targetBounds.getWidth() / sourceBounds.getWidth(),
                              targetBounds.getHeight() / sourceBounds.getHeight() );
        imageTransform.translate( -sourceBounds.getX(), -sourceBounds.getY() );
        imageGraphics.drawImage( image.getBufferedImage(), imageTransform, null );
      } finally {
        imageGraphics.dispose();
      }
    }

    if( strokePaint != null ) {
      Graphics2D borderGraphics = (Graphics2D)graphics.create();
      try {
        borderGraphics.setPaint( strokePaint );
        // Without a positive stroke width, the graphics' current stroke is used for the border.
        if( stroke != null && stroke.getLineWidth() > 0 ) {
          borderGraphics.setStroke( stroke );
        }
        borderGraphics.draw( transform.createTransformedShape( UNIT_BOUNDS ) );
      } finally {
        borderGraphics.dispose();
      }
    }
  }

  private static Rectangle2D copyBounds( Rectangle2D bounds ) {
    return new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
  }

  /**
   * Both width and height must be positive and all four values finite.
   */
  private static boolean isRenderable( Rectangle2D bounds ) {
    return bounds.getWidth() > 0 && bounds.getHeight() > 0 && Double.isFinite( bounds.getX() ) &&
           Double.isFinite( bounds.getY() ) && Double.isFinite( bounds.getWidth() ) &&
           Double.isFinite( bounds.getHeight() );
  }
}
