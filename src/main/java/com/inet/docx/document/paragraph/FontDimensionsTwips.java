package com.inet.docx.document.paragraph;

/**
 * Specific font measurements in twips.
 */
public class FontDimensionsTwips {

  private double rowHeight;

  private double baselineHeight;

  private double descent;

  private double leading;

  /**
   * rowHeight is stored as given; it is not recomputed from ascent, descent and leading.
   */
  protected FontDimensionsTwips(double rowHeight, double ascent, double descent, double leading) {
    this.rowHeight = rowHeight;
    // Leading counts above the baseline and descent is left out, e.g. ascent 200 + leading 40
    // gives a baseline height of 240.
    this.baselineHeight = ascent + leading;
    this.descent = descent;
    this.leading = leading;
  }

  /**
   * The height of the row
   *
   * @return the rowheight
   */
  public double getRowHeight() {

    return rowHeight;
  }

  /**
   * The height of the row on a baseline. This includes {@link #getLeading()}
   * but not {@link #getDescent()}.
   *
   * @return baseline height (between baseline of line and start of line).
   */
  public double getBaselineHeight() {

    return baselineHeight;
  }

  /**
   * The descent
   *
   * @return descent
   */
  public double getDescent() {

    return descent;
  }

  /**
   * The leading
   *
   * @return leading
   */
  public double getLeading() {

    return leading;
  }

}
