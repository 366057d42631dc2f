/*
 * Adds a quarter-em advance where an East Asian run meets a Latin run (autoSpaceDE) or a
 * decimal-digit run (autoSpaceDN). apply walks each pair of neighbouring text fragments and
 * compares the last code point of the first with the first code point of the second. On a mixed
 * pair, it stores an advance sized from the East Asian side's font on the first fragment.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.paragraph.ParagraphData;

import java.util.List;

/**
 * Resolves automatic spacing between East Asian and Latin or decimal digit runs.
 */
final class EastAsianAutoSpacingResolver {

  void apply( List<FragmentInformation> fragments, ParagraphData paragraph ) {
    boolean autoSpaceDE = paragraph.isAutoSpaceDE();
    boolean autoSpaceDN = paragraph.isAutoSpaceDN();
    if( !autoSpaceDE && !autoSpaceDN ) {
      return;
    }
    // Only adjacent pairs are compared, so a non-text fragment between two runs suppresses the
    // spacing.
    for( int i = 0; i + 1 < fragments.size(); i++ ) {
      FragmentInformation current = fragments.get( i );
      FragmentInformation next = fragments.get( i + 1 );
      if( !( current instanceof TextFragmentInformation currentText )
          || !( next instanceof TextFragmentInformation ) ) {
        continue;
      }
      String currentValue = current.getText();
      String nextValue = next.getText();
      // Empty text has no code point to classify.
      if( currentValue.isEmpty() || nextValue.isEmpty() ) {
        continue;
      }
      int currentCp = currentValue.codePointBefore( currentValue.length() );
      int nextCp = nextValue.codePointAt( 0 );
      boolean currentEastAsian = isEastAsian( currentCp );
      boolean nextEastAsian = isEastAsian( nextCp );
      // Both sides East Asian, or both not, is no boundary.
      if( currentEastAsian == nextEastAsian ) {
        continue;
      }
      int otherCp = currentEastAsian ? nextCp : currentCp;
      boolean enabled = ( autoSpaceDE && isLatin( otherCp ) ) || ( autoSpaceDN && isDecimalDigit( otherCp ) );
      if( enabled ) {
        // The advance always goes to the left fragment, whichever side is East Asian.
        currentText.setEastAsianBoundaryAdvance( resolveQuarterEm( current, next, currentEastAsian ) );
      }
    }
  }

  private double resolveQuarterEm( FragmentInformation current, FragmentInformation next, boolean currentEastAsian ) {
    FragmentInformation east = currentEastAsian ? current : next;
    // The font size falls back from the East Asian fragment to the larger of both, then to 11;
    // e.g. size 12 gives 12 * 20 / 4 = 60.
    float fontSize = getFontSize( east );
    if( fontSize <= 0F ) {
      fontSize = Math.max( getFontSize( current ), getFontSize( next ) );
    }
    if( fontSize <= 0F ) {
      fontSize = 11F;
    }
    return fontSize * 20.0 / 4.0;
  }

  private float getFontSize( FragmentInformation fragment ) {
    if( fragment.getParent() instanceof TextRowElement textElement ) {
      RenderFont font = textElement.getRenderFont();
      return font == null ? 0F : font.getFontSize();
    }
    return 0F;
  }

  private boolean isEastAsian( int codePoint ) {
    Character.UnicodeScript script = Character.UnicodeScript.of( codePoint );
    if( script == Character.UnicodeScript.HAN
        || script == Character.UnicodeScript.HANGUL
        || script == Character.UnicodeScript.HIRAGANA
        || script == Character.UnicodeScript.KATAKANA
        || script == Character.UnicodeScript.BOPOMOFO ) {
      return true;
    }
    Character.UnicodeBlock block = Character.UnicodeBlock.of( codePoint );
    // Block checks catch characters in these blocks whose script is none of the five above, such
    // as CJK punctuation.
    return block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
        || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
        || block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
        || block == Character.UnicodeBlock.VERTICAL_FORMS;
  }

  private boolean isLatin( int codePoint ) {
    return Character.UnicodeScript.of( codePoint ) == Character.UnicodeScript.LATIN;
  }

  private boolean isDecimalDigit( int codePoint ) {
    // Digits that count as East Asian, such as full-width digits, are excluded, so they never
    // trigger autoSpaceDN.
    return Character.getType( codePoint ) == Character.DECIMAL_DIGIT_NUMBER && !isEastAsian( codePoint );
  }
}
