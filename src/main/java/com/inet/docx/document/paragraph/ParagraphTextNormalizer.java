package com.inet.docx.document.paragraph;

/**
 * Normalizes the whitespace and line breaks of run text.
 */
final class ParagraphTextNormalizer {

  private ParagraphTextNormalizer() {
  }

  /**
   * @return the text with CR LF and single CR turned into LF
   */
  static String normalizeLineBreaks( String text ) {
    return text.replace( "\r\n", "\n" ).replace( '\r', '\n' );
  }

  /**
   * Trims the whitespace at both ends that is not a line break, e.g. "  a " gives "a".
   */
  static String trimWhitespaceWithoutLineBreaks( String text ) {
    int start = 0;
    int end = text.length();
    while( start < end && isTrimmable( text.charAt( start ) ) ) {
      start++;
    }
    while( end > start && isTrimmable( text.charAt( end - 1 ) ) ) {
      end--;
    }
    return text.substring( start, end );
  }

  /**
   * @return true when the text is not empty and only whitespace without a line break
   */
  static boolean isWhitespaceOnlyWithoutLineBreaks( String text ) {
    return !text.isEmpty() && text.chars().allMatch( c -> isTrimmable( (char)c ) );
  }

  private static boolean isTrimmable( char c ) {
    return Character.isWhitespace( c ) && c != '\n' && c != '\r';
  }
}
