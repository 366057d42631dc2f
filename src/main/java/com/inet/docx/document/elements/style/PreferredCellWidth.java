package com.inet.docx.document.elements.style;

import com.inet.docx.document.utilities.Util;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;

/**
 * Typed preferred-width metadata used for grid and cell width resolution.
 */
final class PreferredCellWidth {

  private final int value;
  private final String type;

  private PreferredCellWidth(int value, String type) {
    this.value = value;
    this.type = type;
  }

  /**
   * Parse the document value.
   *
   * @param width the OOXML width
   * @return preferred width metadata
   */
  static PreferredCellWidth from(CTTblWidth width) {
    if (width == null) {
      return null;
    }
    // A width without a type is read as dxa (twips).
    String widthType = width.getType() != null ? width.getType().toString() : "dxa";
    return new PreferredCellWidth(Util.getValueFromWidth(width), widthType);
  }

  /**
   * Resolve this width when it expresses an absolute size.
   *
   * @return the fixed width in twips or {@code 0}
   */
  int resolveFixedWidth() {
    // Only dxa widths are absolute. Negative values clamp to 0, and pct, auto and other types
    // return 0.
    return "dxa".equalsIgnoreCase(type) ? Math.max(0, value) : 0;
  }
}
