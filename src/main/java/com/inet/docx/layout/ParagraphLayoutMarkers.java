/*
 * Shared single-character constants for tabs, line, page and column breaks, spaces, word
 * boundaries and drawing objects in layout text; the private constructor prevents instances.
 */
package com.inet.docx.layout;

/**
 * Control and placeholder characters used by paragraph layout.
 */
final class ParagraphLayoutMarkers {
 
  static final char TAB = '\t';
  static final char LINE_BREAK = '\n';
  static final char WHITE_SPACE = ' ';
  static final char WORD_BOUNDARY = '\u002D';
  static final char PAGE_BREAK = (char)0xF000;
  static final char COLUMN_BREAK = (char)0xF001;
  static final char DRAWING_OBJECT = (char)0xF0FF;

  private ParagraphLayoutMarkers() {
  }
}
