package com.inet.docx.view.drawing;

/**
 * Possible reflection to apply while rendering a drawing.
 *
 */
public enum DrawingReflection {

    /**
     * No reflection; draw the drawing as no reflection was defined.
     */
    NONE,

    /**
     * Draw the drawing mirrored at the horizontal.
     */
    HORIZONTAL,

    /**
     * Draw the drawing mirrored at the vertical.
     */
    VERTICAL,

    /**
     * Draw the drawing mirrored at the horizontal and vertical.
     */
    BOTH
}
