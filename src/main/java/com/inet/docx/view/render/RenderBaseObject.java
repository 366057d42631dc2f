package com.inet.docx.view.render;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Implementation of a base class for objects to draw.
 */
public abstract class RenderBaseObject implements RenderObject {

  /**
   * Default value of the z-order field.
   */
  public static final int DEFAULT_ZORDER_VALUE = 0;
  /**
   * Objects start at DEFAULT_ZORDER_VALUE.
   */
  private long zOrder = 0;

  @Override
  public void setzOrder( long zOrder ) {
    this.zOrder = zOrder;
  }

  @Override
  public long getzOrder() {
    return zOrder;
  }

  /**
   * Render this object at the graphic context.
   *
   * @param graphics The graphics context to render the object.
   * @param imgBounds The target image bounds.
   * @param zOrder The z order to filter the render objects.
   */
  protected void renderPage( Graphics2D graphics, Rectangle2D imgBounds, long zOrder ) {
    // Draws only when this object's z order equals the requested one, so callers can draw layer by
    // layer.
    if( getzOrder() == zOrder ) {
      renderPage( graphics, imgBounds );
    }
  }
}
