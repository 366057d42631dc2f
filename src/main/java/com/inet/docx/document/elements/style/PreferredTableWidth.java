package com.inet.docx.document.elements.style;

import com.inet.docx.document.utilities.Util;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;

/**
 * Typed preferred-width metadata of a table.
 */
final class PreferredTableWidth {

  private final int value;
  private final String type;

  private PreferredTableWidth(int value, String type) {
    this.value = value;
    this.type = type;
  }

  /**
   * Parse the document value.
   *
   * @param width the OOXML width
   * @return preferred width metadata
   */
  static PreferredTableWidth from(CTTblWidth width) {
    if (width == null) {
      return null;
    }
    String widthType = width.getType() != null ? width.getType().toString() : "dxa";
    return new PreferredTableWidth(Util.getValueFromWidth(width), widthType);
  }

  /**
   * Resolve this width against the available layout width.
   *
   * @param referenceWidth the available width, or a value of {@code 0} or less when unknown
   * @return the resolved width in twips, or {@code 0} when this width provides no table constraint
   */
  int resolve(int referenceWidth) {
    // A zero or negative value gives no constraint, whatever the type.
    if (value <= 0) {
      return 0;
    }
    if ("pct".equalsIgnoreCase(type)) {
      // pct is in fiftieths of a percent, so 5000 means 100 %. For example, 2500 against a
      // 9000-twip reference gives 4500.
      return referenceWidth > 0 ? (int) Math.round(referenceWidth * (value / 5000.0)) : 0;
    }
    // auto, nil and other types give no constraint.
    return "dxa".equalsIgnoreCase(type) ? value : 0;
  }

  /**
   * Expose a percentage width for fixed-layout grid fallback calculation.
   *
   * @return the percentage width in fiftieths of a percent, or {@code 0}
   */
  int getPercentage() {
    // Negative percentages clamp to 0. Other types return 0.
    return "pct".equalsIgnoreCase(type) ? Math.max(0, value) : 0;
  }
}
