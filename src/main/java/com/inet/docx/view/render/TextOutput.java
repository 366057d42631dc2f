package com.inet.docx.view.render;

/**
 * Selects between glyph drawing and text-run drawing.
 */
public enum TextOutput {
  /**
   * Draw text as glyphs.
   */
  GLYPHS,
  /**
   * Draw measured text as text runs.
   */
  STRINGS
}
