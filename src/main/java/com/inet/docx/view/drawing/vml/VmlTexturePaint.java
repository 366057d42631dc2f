package com.inet.docx.view.drawing.vml;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Internal texture paint that records the VML rotate-with-shape setting.
 */
public class VmlTexturePaint extends TexturePaint {
  /**
   * Only recorded here; the image and anchor go to TexturePaint unchanged.
   */
  private final boolean rotateWithShape;

  public VmlTexturePaint( BufferedImage txtr, Rectangle2D anchor, boolean rotateWithShape ) {
    super( txtr, anchor );
    this.rotateWithShape = rotateWithShape;
  }

  /**
   * Whether the texture rotates with its shape.
   *
   * @return {@code true}, when the fill should rotate with its shape.
   */
  public boolean isRotateWithShape() {
    return rotateWithShape;
  }
}
