package com.inet.docx.view.drawing;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.utilities.Util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRelativeRect;

/**
 * Container with information about 'pic:pic' elements. It also provides some additional data like srcRect and fillRect,
 *
 */
public class PictureElement extends AbstractDrawingElement {

  private final String referenceId;

  private final RelativeRect sourceRect;

  private final RelativeRect targetRect;

  private final boolean rotateWithShape;

  private final DrawingBlipEffectProcessor blipEffectProcessor;
  private SerializableImage effectSource;
  private SerializableImage effectImage;

  private AffineTransform renderTransform;

  private BasicStrokeData basicStrokeData = new BasicStrokeData();

  /**
   * @param bounds     the {@link Rectangle2D} that will store the bounds of the element.
   * @param rotation   the rotation angle in degrees
   * @param scaleX     the scale factor for x
   * @param scaleY     the scale factor for y
   * @param imageRefId id of the image that should be drawn.
   * @param blipFill   Provides fillRect, srcRect and other data. May be {@code null}.
   * @param reflection the element reflection or {@link DrawingReflection#NONE}.
   */
  public PictureElement(
                        Rectangle2D bounds,
                        double rotation,
                        double scaleX,
                        double scaleY,
                        String imageRefId,
                        CTBlipFillProperties blipFill,
                        DrawingReflection reflection) {
    this(bounds, rotation, scaleX, scaleY, imageRefId, blipFill, reflection, null);
  }

  PictureElement(
                 Rectangle2D bounds,
                 double rotation,
                 double scaleX,
                 double scaleY,
                 String imageRefId,
                 @Nullable CTBlipFillProperties blipFill,
                 DrawingReflection reflection,
                 @Nullable DocumentProperties documentProperties) {
    super(bounds, rotation, scaleX, scaleY, reflection);
    this.referenceId = imageRefId;
    // Missing srcRect leaves all four offsets at zero, so the source area is the whole image.
    this.sourceRect = blipFill != null && blipFill.getSrcRect() != null ? new RelativeRect(blipFill.getSrcRect())
                                                                        : new RelativeRect();
    // Only a fillRect inside a stretch element is read; without one the target area is the whole
    // element.
    this.targetRect = blipFill != null && blipFill.getStretch() != null && blipFill.getStretch().getFillRect() != null
                     ? new RelativeRect(blipFill.getStretch().getFillRect())
                     : new RelativeRect();
    // Rotating with the shape is the default: only an explicit rotWithShape of false turns it off,
    // including when blipFill is null.
    this.rotateWithShape = blipFill == null || !blipFill.isSetRotWithShape() || blipFill.getRotWithShape();
    // The blip is passed as null when there is no blipFill. applyImageEffects calls isEmpty on the
    // result without a null check.
    this.blipEffectProcessor = DrawingBlipEffectProcessor.create(blipFill != null ? blipFill.getBlip() : null,
                                                                 documentProperties);
  }

  /**
   * @param bounds     the {@link Rectangle2D} that will store the bounds of the element.
   * @param rotation   the rotation angle in degrees
   * @param scaleX     the scale factor for x
   * @param scaleY     the scale factor for y
   * @param imageRefId id of the image that should be drawn.
   * @param blipFill   Provides fillRect, srcRect and other data
   */
  public PictureElement(
                        Rectangle2D bounds,
                        double rotation,
                        double scaleX,
                        double scaleY,
                        String imageRefId,
                        CTBlipFillProperties blipFill) {
    this(bounds, rotation, scaleX, scaleY, imageRefId, blipFill, DrawingReflection.NONE);
  }

  /**
   * @return id of the image for the element.
   */
  public String getReferenceId() {
    return referenceId;
  }

  /**
   * Returns the source rect within the original image. The exported area might be distorted when using this
   * rectangle.
   *
   * @param origImageWidth  the original image width
   * @param origImageHeight the original image height
   * @return the (possibly distorted) source rect
   */
  public Rectangle2D getSourceImageBounds(double origImageWidth, double origImageHeight) {
    // Offsets are fractions of the image size. For example, srcRect l=10000 on a 200 px wide image
    // moves the left edge to x=20.
    return sourceRect.getTransformedRect(new Rectangle2D.Double(0, 0, origImageWidth, origImageHeight));
  }

  /**
   * Returns the target rect within the displayed element for the image.
   *
   * @return the target rect within the displayed element for the image.
   */
  public Rectangle2D getTargetImageBounds() {
    // Uses the unit square, so the result is a fraction of the element size, not a size in pixels.
    return targetRect.getTransformedRect(new Rectangle2D.Double(0, 0, 1, 1));
  }

  /**
   * Returns true when the image should be rotated with the shape.
   *
   * @return true when the image should be rotated with the shape.
   * @see CTBlipFillProperties#getRotWithShape()
   */
  public boolean isRotateWithShape() {
    return rotateWithShape;
  }

  /**
   * Applies inserted DrawingML image effects to a resolved image.
   *
   * @param image the source image
   * @return the source image or a cached copy with applied effects
   */
  @Nonnull
  public synchronized SerializableImage applyImageEffects(@Nonnull SerializableImage image) {
    // With no effects the input is returned as is and nothing is cached.
    if (blipEffectProcessor.isEmpty()) {
      return image;
    }
    // The cache holds one result and is keyed on object identity. A different image instance is
    // always reprocessed, even if equal. The method is synchronized so the source and result
    // fields are always updated together.
    if (effectImage == null || effectSource != image) {
      effectSource = image;
      effectImage = blipEffectProcessor.apply(image);
    }
    return effectImage;
  }

  @Override
  public List<DrawingElement> getElements() {
    // A picture has no child elements. A new list is returned on every call, so callers may modify
    // it.
    return new ArrayList<>();
  }

  public AffineTransform getRenderTransform() {
    // Until a transform is stored, this warns and returns the identity transform.
    if (renderTransform == null) {
      Util.LOGGER.warn("getRenderTransform is not set yet!");
      return new AffineTransform();
    }
    // Returns a copy so callers cannot change the stored transform.
    return new AffineTransform(renderTransform);
  }

  @Override
  public BorderLineExternalWidths getBorderLineExternalWidths() {
    return new BorderLineExternalWidths(basicStrokeData.getBorderLineWidth());
  }

  /**
   * Returns the stored instance, not a copy. Changes made through it alter the widths reported by
   * getBorderLineExternalWidths.
   */
  public BasicStrokeData getBasicStrokeData() {
    return basicStrokeData;
  }

  /**
   * Immutable data class for a relative rectangle.
   */
  private static class RelativeRect {

    private double bottom;

    private double top;

    private double left;

    private double right;
    
    /**
     * All offsets are zero, so getTransformedRect returns the input bounds unchanged.
     */
    private RelativeRect() {
    }

    /**
     * Reads the edge offsets as fractions of the rectangle size.
     * 
     * @param relativeRect the relative rectangle with offsets in 1000th of a percent or as percent strings
     */
    private RelativeRect( CTRelativeRect relativeRect) {
      this.bottom = parsePercentage(relativeRect.getB());
      this.top = parsePercentage(relativeRect.getT());
      this.left = parsePercentage(relativeRect.getL());
      this.right = parsePercentage(relativeRect.getR());
    }

    /**
     * Each offset moves its edge inward by that fraction of the size; negative offsets move it
     * outward. For example, bounds 0,0,100,50 with left 0.1, right 0.2 and bottom 0.5 give x 10,
     * width 70, y 0, height 25.
     */
    private Rectangle2D getTransformedRect(Rectangle2D bounds) {
      double leftPx = bounds.getX() + bounds.getWidth() * left;
      double rightPx = bounds.getMaxX() - bounds.getWidth() * right;
      double topPx = bounds.getY() + bounds.getHeight() * top;
      double bottomPx = bounds.getMaxY() - bounds.getHeight() * bottom;
      return new Rectangle2D.Double(leftPx, topPx, rightPx - leftPx, bottomPx - topPx);
    }
    
    /**
     * Null means no offset. Strings ending in "%" go through Util.getDouble without the 100000
     * division. All other values are read as thousandths of a percent, so 25000 becomes 0.25.
     */
    private static double parsePercentage(Object value) { 
      if (value == null) {
        return 0.0;
      } else if (value instanceof String str && str.trim().endsWith("%")) {
        return Util.getDouble(str);
      } else {
        return Util.getDouble(value) / 100_000;
      }
    }

  }

}
