package com.inet.docx.view.render;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * this interface describes an element to convert a document into a image.
 *
 */
public interface RenderObject {

  /**
   * Render this object at the graphic context.
   *
   * @param graphics is the graphics context to render the object.
   * @param imgBounds The bounds to render the document. The value is the real view size of the document. 0,0 is the left upper corner of the document.
   */
  void renderPage( Graphics2D graphics, Rectangle2D imgBounds );

  /**
   * Render this object at the graphic context.
   *
   * @param graphics is the graphics context to render the object.
   * @param imgBounds The bounds to render the document. The value is the real view size of the document. 0,0 is the left upper corner of the document.
   * @param textOutput The output mode for text.
   */
  default void renderPage( @Nonnull Graphics2D graphics, @Nonnull Rectangle2D imgBounds, @Nonnull TextOutput textOutput ) {
    // Implementations that don't distinguish text output modes fall back to the two-argument
    // rendering and ignore textOutput.
    renderPage( graphics, imgBounds );
  }

  /**
   * Adds a z order to this object. The value is calculated by the document elements. Document elements are closer to the eye when the value is bigger. Objects with
   * the same z order value have no specified render order.
   *
   * @param zOrder The z order index (starting from 0.
   */
  void setzOrder( long zOrder );

  /**
   * Get the z order value. One object can have more than one value, by adding more objects to one container. The z order is relative in the scope of his container.
   *
   * @return the z order value.
   */
  long getzOrder();
}
