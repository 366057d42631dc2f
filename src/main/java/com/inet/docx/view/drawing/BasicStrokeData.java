package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.utilities.Util;
import com.inet.graphics.BasicStrokeStyle;

import java.awt.BasicStroke;
import java.awt.Paint;

/**
 * This class is used to collect styling information for line objects and convert them to a {@link BasicStroke}.
 */
public class BasicStrokeData {

    private Paint borderColor;

    private boolean borderLines = true;

    /**
     * Shared by setPaintBorders and setBorderColor, so an explicit call to either one blocks both
     * IfUnset variants.
     */
    private boolean borderDefinitionSet;

    /**
     * Default is 20 twips, which getBasicStroke converts to a 1 pt stroke width.
     */
    private double borderLineWidth = 20; // unit: Twips

    private boolean borderLineWidthSet;

    private String multiLineStyle;

    private boolean multiLineStyleSet;

    private LineStyle lineStyle = LineStyle.SINGLE;

    private boolean lineStyleSet;

    private int lineJoin = BasicStroke.JOIN_MITER;

    private boolean lineJoinSet;

    /**
     * setMiterLimit keeps this at 1 or more, because BasicStroke rejects a miter limit below 1 for
     * JOIN_MITER.
     */
    private float miterLimit = 10.0f;

    private int lineCap = BasicStroke.CAP_SQUARE;

    private boolean lineCapSet;

    private float[] relativeDashArray;

    private boolean insetPen;

    /**
     * @return border color of line.
     */
    public Paint getBorderColor() {
        // When borders are switched off this returns null, even if a color was set.
        return borderLines ? borderColor : null;
    }

    /**
     * @return <code>true</code> if this border needs color.
     */
    public boolean needsBorderColor() {
        return borderLines;
    }

    /**
     * @return border line width of line. Unit: Twips
     */
    public double getBorderLineWidth() {
        return borderLineWidth;
    }

    /**
     * Returns multi line style.
     */
    public String getMultiLineStyle() {
        return multiLineStyle;
    }

    /**
     * Returns line style.
     */
    public LineStyle getLineStyle() {
        return lineStyle;
    }

    /**
     * Set border line width of styled object. Unit: Twips
     */
    public void setBorderLineWidth(double borderLineWidth) {
        this.borderLineWidth = borderLineWidth;
        this.borderLineWidthSet = true;
    }

    /**
     * Set border width of styled object if not yet defined. Unit: Twips
     */
    void setDefaultBorderLineWidth(double borderLineWidth) {
        // This does not mark the width as set, so a later default or explicit width still replaces
        // it.
        if (!borderLineWidthSet) {
            this.borderLineWidth = borderLineWidth;
        }
    }

    boolean isBorderLineWidthSet() {
        return borderLineWidthSet;
    }

    /**
     * Set multi line style of styled object.
     */
    public void setMultiLineStyle(String multiLineStyle) {
        this.multiLineStyle = multiLineStyle;
        this.multiLineStyleSet = true;
    }

    /**
     * Set multi line style of styled object if not defined yet.
     */
    void setMultiLineStyleIfUnset(String multiLineStyle) {
        // This goes through the public setter, so the first IfUnset call locks the value and later
        // IfUnset calls are ignored.
        if (!multiLineStyleSet) {
            setMultiLineStyle(multiLineStyle);
        }
    }

    /**
     * Set line style of styled object.
     */
    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
        this.lineStyleSet = true;
    }

    /**
     * Set line style of styled object if not defined yet.
     */
    void setLineStyleIfUnset(LineStyle lineStyle) {
        if (!lineStyleSet) {
            setLineStyle(lineStyle);
        }
    }

    /**
     * Unlike setLineStyleIfUnset, this does not mark the style as set, so later defaults can still
     * replace it.
     */
    void setDefaultLineStyle(LineStyle lineStyle) {
        if (!lineStyleSet) {
            this.lineStyle = lineStyle;
        }
    }

    /**
     * Set cap line style of styled object.
     */
    public void setLineCap(int lineCap) {
        this.lineCap = lineCap;
        this.lineCapSet = true;
    }

    /**
     * Set cap line style of styled object if not defined yet.
     */
    void setLineCapIfUnset(int lineCap) {
        if (!lineCapSet) {
            setLineCap(lineCap);
        }
    }

    /**
     * Set line join style of styled object.
     */
    public void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
        this.lineJoinSet = true;
    }

    /**
     * Set line join style of styled object if not defined yet.
     */
    void setLineJoinIfUnset(int lineJoin) {
        if (!lineJoinSet) {
            setLineJoin(lineJoin);
        }
    }

    /**
     * Set miter limit of styled object.
     */
    public void setMiterLimit(float miterLimit) {
        this.miterLimit = Math.max(1, miterLimit);
    }

    /**
     * Defines the line dash array where each value is the relative value to line width.
     *
     * @param relativeDashArray dash array where each value is expected to be a relative value to line width. The
     *                              dash definitions specifies lengths of dashes with the first and third, number 0, 2,
     *                              4, .., and gaps with values number 1, 3, 5...
     */
    public void setRelativeDashArray(float[] relativeDashArray) {
        // The array is copied, so later changes to the caller's array do not affect the stroke;
        // null goes back to the style's own dashes.
        this.relativeDashArray = relativeDashArray == null ? null : relativeDashArray.clone();
    }

    /**
     * Defines if the pen should (mainly) be inside the shape or outside the shape.
     *
     * @param insetPen <code>true</code> creates a pen that is inset inside of the border shape
     */
    public void setInsetPen(boolean insetPen) {
        this.insetPen = insetPen;
    }

    /**
     * Gets the information if pen is inset.
     *
     * @return <code>true</code> if the pen should be drawn inside the shape.
     * @see #setInsetPen(boolean)
     */
    public boolean isInsetPen() {
        return insetPen;
    }

    /**
     * Set whether the borders of the styled object are painted.
     */
    public void setPaintBorders(boolean borderLines) {
        this.borderLines = borderLines;
        this.borderDefinitionSet = true;
    }

    /**
     * Set whether the borders of the styled object are painted if not defined yet.
     */
    void setPaintBordersIfUnset(boolean borderLines) {
        if (!borderDefinitionSet) {
            setPaintBorders(borderLines);
        }
    }

    /**
     * Set border color of styled object.
     */
    public void setBorderColor(Paint borderColor) {
        this.borderColor = borderColor;
        this.borderDefinitionSet = true;
    }

    /**
     * Set border color of styled object if not defined yet.
     */
    void setBorderColorIfUnset(Paint borderColor) {
        // A null color is ignored and leaves the unset state open for a later call.
        if (borderColor != null && !borderDefinitionSet) {
            setBorderColor(borderColor);
        }
    }

    /**
     * Create a BasicStroke with the line properties.
     *
     * @return basic stroke if the line should be drawn
     */
    public BasicStroke getBasicStroke() {
        BasicStrokeStyle ls;
        // Styles not listed here fall back to a single solid line.
        if (lineStyle == LineStyle.NONE) {
            ls = BasicStrokeStyle.LINE_STYLE_NONE;
        } else if (lineStyle == LineStyle.DOTTED || lineStyle == LineStyle.DOT) {
            ls = BasicStrokeStyle.LINE_STYLE_DOTTED;
        } else if (lineStyle == LineStyle.DASHSMALLGAP || lineStyle == LineStyle.DASHED) {
            ls = BasicStrokeStyle.LINE_STYLE_DASHED;
        } else if (lineStyle == LineStyle.DASHEDSMALL) {
            ls = BasicStrokeStyle.LINE_STYLE_DOTTED_SQUARE;
        } else if (lineStyle == LineStyle.DOTDASHLONG) {
            ls = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINT;
        } else if (lineStyle == LineStyle.DOTDASHLONG) {
            ls = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINT;
        } else if (lineStyle == LineStyle.DOTDASH) {
            ls = BasicStrokeStyle.LINE_STYLE_DASHEDPOINT;
        } else if (lineStyle == LineStyle.DASHLONG) {
            ls = BasicStrokeStyle.LINE_STYLE_LONGDASHED;
        } else if (lineStyle == LineStyle.DOTDOTDASH) {
            ls = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINTPOINT;
        } else {
            ls = BasicStrokeStyle.LINE_STYLE_SINGLE;
        }

        BasicStroke bs =
            BasicStrokeStyle.getBasicStrokeFromStyle(ls, (float)Util.convertTwipsToPoint(borderLineWidth));
        // A null stroke means the line is not drawn, so callers must handle a null result.
        if (bs == null) {
            return null;
        }
        float[] dashArray = bs.getDashArray();
        // Relative dashes replace the style's pattern and are scaled by the width in points, e.g.
        // {3, 1} at 2 pt gives {6, 2}.
        if (relativeDashArray != null) {
            dashArray = new float[relativeDashArray.length];
            for (int i = 0; i < relativeDashArray.length; i++) {
                dashArray[i] = relativeDashArray[i] * bs.getLineWidth();
            }
        }
        // Only the width and dash array come from the style stroke; cap, join and miter limit come
        // from this object, and the dash phase is 0.
        return new BasicStroke(bs.getLineWidth(), lineCap, lineJoin, miterLimit, dashArray, 0);
    }
}
