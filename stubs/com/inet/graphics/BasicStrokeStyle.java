// Stand-in for the maker's graphics library: line styles and the stroke that draws each of them.
package com.inet.graphics;

import java.awt.BasicStroke;

public enum BasicStrokeStyle {
    LINE_STYLE_NONE(null),
    LINE_STYLE_SINGLE(null),
    LINE_STYLE_DOTTED(new float[] {1, 1}),
    LINE_STYLE_DOTTED_SQUARE(new float[] {1, 2}),
    LINE_STYLE_DASHED(new float[] {3, 1}),
    LINE_STYLE_DASHEDPOINT(new float[] {3, 1, 1, 1}),
    LINE_STYLE_LONGDASHED(new float[] {6, 2}),
    LINE_STYLE_LONGDASHEDPOINT(new float[] {6, 2, 1, 2}),
    LINE_STYLE_LONGDASHEDPOINTPOINT(new float[] {6, 2, 1, 2, 1, 2});

    /** dash pattern in multiples of the line width; null for a solid line */
    private final float[] pattern;

    BasicStrokeStyle(float[] pattern) {
        this.pattern = pattern;
    }

    /**
     * @param style the line style
     * @param width the line width in points
     * @return a stroke of that width with the style's dash pattern scaled by the width, or null when
     *         the style draws no line
     */
    public static BasicStroke getBasicStrokeFromStyle(BasicStrokeStyle style, float width) {
        if (style == null || style == LINE_STYLE_NONE) {
            return null;
        }
        if (style.pattern == null) {
            return new BasicStroke(width);
        }
        float unit = Math.max(width, 0.1f);
        float[] dash = new float[style.pattern.length];
        for (int i = 0; i < dash.length; i++) {
            dash[i] = style.pattern[i] * unit;
        }
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
    }
}
