package com.inet.docx.document.elements.style;

import java.awt.Color;
import java.awt.Insets;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * The style of a table cell. A value that the cell does not set falls back to the whole-table cell
 * defaults of its table style.
 */
public class CellStyle implements Cloneable {

  private ParagraphAndRunStyle fontStyle;
  private StyleTable tableStyle;
  private CellBorder border;
  private Color cellBackground;
  private Insets margin;
  private CellMargin marginDefinition;
  private PreferredCellWidth preferredWidth;
  private STTextDirection.Enum textDirection;
  private STVerticalJc.Enum verticalAlign;
  private Boolean textWrapping;
  private Boolean fitText;
  private Boolean hideMark;
  private boolean canGrowVertical = true;

  /**
   * @param fontStyle the paragraph and run style of the cell content, may be null
   * @param tableStyle the table style with the cell defaults, may be null
   */
  public CellStyle(ParagraphAndRunStyle fontStyle, StyleTable tableStyle) {
    this.fontStyle = fontStyle;
    this.tableStyle = tableStyle;
  }

  @Override
  public CellStyle clone() {
    try {
      CellStyle clone = (CellStyle)super.clone();
      if (margin != null) {
        clone.margin = (Insets)margin.clone();
      }
      return clone;
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Merges two cell styles; the primary wins for every value it sets, borders are merged per side.
   *
   * @param primary the style that wins, may be null
   * @param secondary the other style, may be null
   * @return a new merged style, or null when both are null
   */
  public static CellStyle merge(CellStyle primary, CellStyle secondary) {
    if (primary == null || secondary == null) {
      return primary != null ? primary.clone() : secondary != null ? secondary.clone() : null;
    }
    CellStyle result = primary.clone();
    result.fontStyle = first(primary.fontStyle, secondary.fontStyle);
    result.tableStyle = first(primary.tableStyle, secondary.tableStyle);
    result.border = CellBorder.merge(primary.border, secondary.border);
    result.cellBackground = first(primary.cellBackground, secondary.cellBackground);
    result.margin = primary.margin != null ? result.margin : secondary.margin != null ? (Insets)secondary.margin.clone() : null;
    result.marginDefinition = CellMargin.merge(primary.marginDefinition, secondary.marginDefinition);
    result.preferredWidth = first(primary.preferredWidth, secondary.preferredWidth);
    result.textDirection = first(primary.textDirection, secondary.textDirection);
    result.verticalAlign = first(primary.verticalAlign, secondary.verticalAlign);
    result.textWrapping = first(primary.textWrapping, secondary.textWrapping);
    result.fitText = first(primary.fitText, secondary.fitText);
    result.hideMark = first(primary.hideMark, secondary.hideMark);
    return result;
  }

  private static <T> T first(T primary, T secondary) {
    return primary != null ? primary : secondary;
  }

  /** @return the cell border, else the table style's cell border; null when neither is set */
  public CellBorder getBorder() {
    CellBorder tableDefault =
        (border == null || border == CellBorder.NO_BORDER) && tableStyle != null ? tableStyle.getCellDefaultBorder() : null;
    return tableDefault != null ? tableDefault : border;
  }

  public void setBorder(CellBorder border) {
    this.border = border;
  }

  /** @return the cell shading, else the table style's cell shading; may be null */
  public Color getCellBackground() {
    return cellBackground == null && tableStyle != null ? tableStyle.getCellDefaultBackground() : cellBackground;
  }

  public void setCellBackground(Color cellBackground) {
    this.cellBackground = cellBackground;
  }

  /** @return the style of the cell content, may be null */
  public ParagraphAndRunStyle getFontStyle() {
    return fontStyle;
  }

  public void setFontStyle(ParagraphAndRunStyle fontStyle) {
    this.fontStyle = fontStyle;
  }

  public void setTableStyle(StyleTable tableStyle) {
    this.tableStyle = tableStyle;
  }

  /** @return the resolved margins in twips, may be null */
  public Insets getMargin() {
    return margin;
  }

  public void setMargin(Insets margin) {
    this.margin = margin;
  }

  public void setMarginDefinition(CellMargin marginDefinition) {
    this.marginDefinition = marginDefinition;
  }

  /**
   * Layers the cell's margins over the inherited ones: first the table style's cell defaults, then
   * this style's own definition.
   *
   * @param inherited the table's default margins, may be null
   * @return the resolved margins in twips
   */
  public Insets resolveMargin(Insets inherited) {
    CellMargin definition =
        CellMargin.merge(marginDefinition, tableStyle != null ? tableStyle.getCellDefaultMargin() : null);
    if (definition != null) {
      return definition.resolve(inherited);
    }
    return inherited != null ? (Insets)inherited.clone() : new Insets(0, 0, 0, 0);
  }

  public void setPreferredWidth(PreferredCellWidth preferredWidth) {
    this.preferredWidth = preferredWidth;
  }

  /** @return the fixed preferred width in twips, 0 when the width is not absolute or not set */
  public int resolveFixedPreferredWidth() {
    PreferredCellWidth width =
        preferredWidth == null && tableStyle != null ? tableStyle.getCellDefaultWidth() : preferredWidth;
    return width != null ? width.resolveFixedWidth() : 0;
  }

  public STTextDirection.Enum getTextDirection() {
    return textDirection == null && tableStyle != null ? tableStyle.getCellDefaultTextDirection() : textDirection;
  }

  public void setTextDirection(STTextDirection.Enum textDirection) {
    this.textDirection = textDirection;
  }

  public STVerticalJc.Enum getVerticalAlign() {
    return verticalAlign == null && tableStyle != null ? tableStyle.getCellDefaultVerticalAlign() : verticalAlign;
  }

  public void setVerticalAlign(STVerticalJc.Enum verticalAlign) {
    this.verticalAlign = verticalAlign;
  }

  /** @return true when the text may wrap, which is the default */
  public boolean isTextWrapping() {
    return flag(textWrapping, tableStyle != null ? tableStyle.getCellDefaultTextWrapping() : null, true);
  }

  public void setTextWrapping(boolean textWrapping) {
    this.textWrapping = Boolean.valueOf(textWrapping);
  }

  public boolean isFitText() {
    return flag(fitText, tableStyle != null ? tableStyle.getCellDefaultFitText() : null, false);
  }

  public void setFitText(boolean fitText) {
    this.fitText = Boolean.valueOf(fitText);
  }

  public boolean isHideMark() {
    return flag(hideMark, tableStyle != null ? tableStyle.getCellDefaultHideMark() : null, false);
  }

  public void setHideMark(boolean hideMark) {
    this.hideMark = Boolean.valueOf(hideMark);
  }

  private static boolean flag(Boolean own, Boolean tableDefault, boolean defaultValue) {
    Boolean value = own != null ? own : tableDefault;
    return value != null ? value.booleanValue() : defaultValue;
  }

  public void setCanGrowVertical(boolean canGrowVertical) {
    this.canGrowVertical = canGrowVertical;
  }
}
