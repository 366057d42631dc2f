package com.inet.docx.view.drawing.vml;

import com.inet.docx.view.drawing.ImagePaint;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Image paint for a VML image fill.
 */
public class VmlImagePaint extends ImagePaint {

    /**
     * Both flags are fixed at construction.
     */
    private final boolean rotateWithShape;

    private final boolean anchorInPoints;

    /**
     * Treats the anchor as given in points.
     */
    public VmlImagePaint( BufferedImage txtr, Rectangle2D anchor, boolean rotateWithShape ) {
        this( txtr, anchor, rotateWithShape, true );
    }

    public VmlImagePaint( BufferedImage txtr, Rectangle2D anchor, boolean rotateWithShape, boolean anchorInPoints ) {
        super( txtr, anchor );
        this.rotateWithShape = rotateWithShape;
        this.anchorInPoints = anchorInPoints;
    }

    /**
     * @return true, if the image texture rotates with the shape.
     */
    public boolean isRotateWithShape() {
        return rotateWithShape;
    }

    /**
     * @return true, if the anchor is given in points.
     */
    public boolean isAnchorInPoints() {
        return anchorInPoints;
    }

}
