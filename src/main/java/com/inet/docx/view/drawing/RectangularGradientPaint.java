package com.inet.docx.view.drawing;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Extended {@link TexturePaint} especially for rectangular gradient fills.
 * <p>The rectangular gradient paint must be build in a way that it stretches along the whole stretched area.</p>
 */
public class RectangularGradientPaint extends TexturePaint {
  
  /**
   * TexturePaint repeats the image outside the anchor, so the anchor must span the whole filled
   * area to avoid tiling.
   */
  public RectangularGradientPaint ( BufferedImage image, Rectangle2D anchor ) {
    super( image, anchor );
  }

}
