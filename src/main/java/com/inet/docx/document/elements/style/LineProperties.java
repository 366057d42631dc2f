package com.inet.docx.document.elements.style;

import java.awt.Color;
import java.util.Objects;

/**
 * An immutable border or underline line: color, style, weight, width and the space to the content.
 */
public class LineProperties {

  /** The shared "no line"; callers compare it by identity. */
  public static final LineProperties EMPTY_LINE = new LineProperties(null, LineStyle.NONE, false, 0, 0);

  private final Color color;
  private final LineStyle style;
  private final boolean heavy;
  private final int width;
  private final double space;

  /**
   * @param color the color, null for an automatic color
   * @param style the line style
   * @param heavy true for a heavy (thick) underline
   * @param width the width in twips
   * @param space the space between line and content in twips
   */
  public LineProperties(Color color, LineStyle style, boolean heavy, int width, double space) {
    this.color = color;
    this.style = style;
    this.heavy = heavy;
    this.width = width;
    this.space = space;
  }

  /**
   * @param color the color, null for an automatic color
   * @param style the OOXML style value, e.g. "single", "double" or "dashedHeavy"; "thick" and the
   *          *Heavy values are heavy
   * @param width the width in twips
   * @param space the space between line and content in twips
   */
  public LineProperties(Color color, String style, int width, double space) {
    this(color, LineStyle.getStyle(style), style != null && (style.equals("thick") || style.endsWith("Heavy")), width,
         space);
  }

  /** @return the color, null for an automatic color */
  public Color getColor() {
    return color;
  }

  public LineStyle getStyle() {
    return style;
  }

  public boolean isHeavy() {
    return heavy;
  }

  /** @return the width in twips */
  public int getWidth() {
    return width;
  }

  /** @return the space between line and content in twips */
  public double getSpace() {
    return space;
  }

  public boolean isLineStyle(LineStyle lineStyle) {
    return style == lineStyle;
  }

  /** Lines are equal when they draw the same; the space is not compared. */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof LineProperties other && Objects.equals(color, other.color) && style == other.style
           && heavy == other.heavy && width == other.width;
  }

  @Override
  public int hashCode() {
    return Objects.hash(color, style, Boolean.valueOf(heavy), Integer.valueOf(width));
  }
}
