/*
 * A TexturePaint whose paint context ignores the anchor given at construction and instead anchors
 * the texture image to the user-space bounds of whatever is being filled.
 */
package com.inet.docx.view.drawing;

import java.awt.Graphics;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public class ImagePaint extends TexturePaint {

    public ImagePaint(BufferedImage texture, Rectangle2D anchor) {
        super( texture, anchor );
    }

    /** {@inheritDoc}
     * @see java.awt.TexturePaint#createContext(java.awt.image.ColorModel, java.awt.Rectangle, java.awt.geom.Rectangle2D, java.awt.geom.AffineTransform, java.awt.RenderingHints)
     */
    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        // fill BufferedImage tmpImage
        BufferedImage tmpImage = new BufferedImage( (int)userBounds.getWidth(), (int)userBounds.getHeight(), BufferedImage.TYPE_INT_ARGB );
        Graphics g = tmpImage.getGraphics();
        g.drawImage( getImage(), 0, 0, null );
        g.dispose();
        // Anchoring to userBounds makes one tile exactly the size of the filled area, so the image
        // is stretched over the whole shape.
        return new TexturePaint( getImage(), userBounds ).createContext( cm, deviceBounds, userBounds, xform, hints );
    }

}
