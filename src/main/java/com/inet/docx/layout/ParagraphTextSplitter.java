/*
 * Cuts paragraph text into tokens that line layout can place or break between. Breakable spaces
 * become one-character tokens of their own. The text between them is split after ASCII hyphens,
 * U+2010 and soft hyphens, and tokens in CJK, Hangul, Bopomofo or Southeast Asian scripts are
 * further split at ICU break opportunities plus a few extra kana and Hangul boundaries.
 * splitForLayout keeps Southeast Asian tokens whole, and the static helpers answer whether a break
 * exists where two strings meet.
 */
package com.inet.docx.layout;

import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits paragraph text into layout candidates without matching the input against {@code Character.isSpaceChar}.
 */
final class ParagraphTextSplitter {
  private static final char WORD_BOUNDARY = '-';
  private static final char UNICODE_HYPHEN_BOUNDARY = '\u2010';
  private static final char SOFT_HYPHEN_BOUNDARY = '\u00AD';

  String[] split( String input ) {
    return split( input, null );
  }

  String[] split( String input, String languageTag ) {
    return split( input, languageTag, false );
  }

  String[] splitForLayout( String input, String languageTag ) {
    return split( input, languageTag, true );
  }

  /**
   * For example "ab-cd ef" yields "ab-", "cd", " ", "ef"; an empty input yields an empty array,
   * and consecutive spaces each become a separate token.
   */
  private String[] split( String input, String languageTag, boolean preserveSoutheastAsianShaping ) {
    List<String> result = new ArrayList<>();
    int separatorPos;
    while( (separatorPos = indexOfBreakableWhitespace( input )) != -1 ) {
      // A separator at the start is emitted alone and dropped from the input, so the next search
      // begins right after it.
      if( separatorPos == 0 ) {
        result.add( Character.toString( input.charAt( 0 ) ) );
        input = input.substring( 1 );
      } else {
        result.addAll( splitOnHyphenThenLineBoundaries( input.substring( 0, separatorPos ), languageTag, preserveSoutheastAsianShaping ) );
        input = input.substring( separatorPos );
      }
    }
    if( !input.isEmpty() ) {
      result.addAll( splitOnHyphenThenLineBoundaries( input, languageTag, preserveSoutheastAsianShaping ) );
    }

    return result.toArray( new String[0] );
  }

  /**
   * Scanning by char is enough because every breakable space listed is in the Basic Multilingual
   * Plane.
   */
  private int indexOfBreakableWhitespace( String input ) {
    for( int i = 0; i < input.length(); i++ ) {
      if( isWordBreakableSpace( input.charAt( i ) ) ) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Allows ASCII, en, em, four-per-em and ideographic spaces to separate, while leaving all other spaces unbroken.
   */
  static boolean isWordBreakableSpace( int codePoint ) {
    // A no-break space such as U+00A0 is not listed, so it stays inside its word token.
    return codePoint == ' ' // ASCII space
        || codePoint == '\u2002' // en space
        || codePoint == '\u2003' // em space
        || codePoint == '\u2005' // four-per-em space
        || codePoint == '\u3000'; // ideographic space
  }

  /**
   * Same as hasLineBreakOpportunity with no language tag, which selects the root locale.
   */
  static boolean hasCjkLineBreakOpportunity( String beforeText, String afterText ) {
    return hasLineBreakOpportunity( beforeText, afterText, null );
  }

  static boolean hasLineBreakOpportunity( String beforeText, String afterText, String languageTag ) {
    String sequence = beforeText + afterText;
    // Only scripts with dictionary or character based line breaking are checked with the break iterator.
    if( !containsDictionaryOrCharacterLineBreakScript( sequence ) ) {
      return false;
    }
    BreakIterator boundaries = createBoundaryIterator( sequence, languageTag );
    boundaries.setText( sequence );
    // The join point is measured in UTF-16 units, which is what isBoundary expects for the
    // concatenated text.
    int afterOffset = beforeText.length();

    // The tailored rule can add a break ICU does not report, for example before 'ー' after any
    // kana.
    return boundaries.isBoundary( afterOffset ) || isWordTailoredCjkBoundary( sequence, afterOffset );
  }

  /**
   * Splits after each delimiter. This preserves the delimiter at the end of the returned fragment.
   */
  List<String> splitAfter( String input, char splitChar ) {
    List<String> result = new ArrayList<>();

    int splitPos;
    while( input.indexOf( splitChar ) != -1 ) {
      splitPos = input.indexOf( splitChar );
      result.add( input.substring( 0, splitPos + 1 ) );
      input = input.substring( splitPos + 1 );
    }
    if( !input.isEmpty() ) {
      result.add( input );
    }

    return result;
  }

  List<String> splitOnHyphenThenCjk( String input ) {
    return splitOnHyphenThenLineBoundaries( input, null );
  }

  List<String> splitOnHyphenThenLineBoundaries( String input, String languageTag ) {
    return splitOnHyphenThenLineBoundaries( input, languageTag, false );
  }

  /**
   * Hyphens are applied in a fixed order (ASCII, then U+2010, then soft hyphen), and each token is
   * split further by the next kind.
   */
  private List<String> splitOnHyphenThenLineBoundaries( String input, String languageTag, boolean preserveSoutheastAsianShaping ) {
    List<String> hyphenReady = new ArrayList<>();
    for( String word : splitAfter( input, WORD_BOUNDARY ) ) {
      // The breaking hyphens stay at the end of their token.
      for( String token : splitAfter( word, UNICODE_HYPHEN_BOUNDARY ) ) {
        hyphenReady.addAll( splitAfter( token, SOFT_HYPHEN_BOUNDARY ) );
      }
    }

    // Preserve Thai/Khmer/Lao/Myanmar shaping units if requested.
    List<String> ready = new ArrayList<>( hyphenReady.size() );
    for( String token : hyphenReady ) {
      // The whole token is kept only when the caller asked for it and the token holds Thai, Khmer,
      // Lao or Myanmar text.
      if( preserveSoutheastAsianShaping && containsSoutheastAsianScript( token ) ) {
        ready.add( token );
      } else {
        ready.addAll( splitOnLineBoundaries( token, languageTag ) );
      }
    }
    return ready;
  }

  private List<String> splitOnLineBoundaries( String input, String languageTag ) {
    // An empty string also returns here, as the one-element list [""], so the code point read
    // below never sees empty input.
    if( !containsDictionaryOrCharacterLineBreakScript( input ) ) {
      return List.of( input );
    }
    BreakIterator boundaries = createBoundaryIterator( input, languageTag );
    boundaries.setText( input );
    List<String> result = new ArrayList<>();
    int start = 0;
    // Starting after the first code point and stepping by code point keeps the first token
    // non-empty and never splits a surrogate pair.
    for( int offset = Character.charCount( input.codePointAt( 0 ) ); offset < input.length(); offset += Character.charCount( input.codePointAt( offset ) ) ) {
      if( boundaries.isBoundary( offset ) || isWordTailoredCjkBoundary( input, offset ) ) {
        result.add( input.substring( start, offset ) );
        start = offset;
      }
    }
    result.add( input.substring( start ) );
    return result;
  }

  private static BreakIterator createBoundaryIterator( String sequence, String languageTag ) {
    // Underscores are turned into hyphens so tags like "th_TH" parse as "th-TH"; a null or blank
    // tag uses the root locale.
    ULocale locale = languageTag == null || languageTag.isBlank() ? ULocale.ROOT : ULocale.forLanguageTag( languageTag.replace( '_', '-' ) );
    // Southeast Asian text uses a character (grapheme) iterator, so every cluster boundary counts;
    // other text uses ICU line breaking.
    return containsSoutheastAsianScript( sequence ) ? BreakIterator.getCharacterInstance( locale ) : BreakIterator.getLineInstance( locale );
  }

  private static boolean isWordTailoredCjkBoundary( String sequence, int offset ) {
    // Offsets at either end of the string are never extra boundaries.
    if( offset <= 0 || offset >= sequence.length() ) {
      return false;
    }
    int before = sequence.codePointBefore( offset );
    int after = sequence.codePointAt( offset );
    // Adds break opportunities before the small kana and the prolonged sound mark,
    // and before the fullwidth closing paren after Hangul.
    return (after == 'ぁ' || after == 'ー') || (after == '）' && Character.UnicodeScript.of( before ) == Character.UnicodeScript.HANGUL);
  }

  /**
   * Checks whether the text contains a script whose line breaks are resolved with the break iterator.
   */
  private static boolean containsDictionaryOrCharacterLineBreakScript( String text ) {
    // Returns on the first matching code point, so one CJK character anywhere routes the whole
    // string to the break iterator.
    for( int i = 0; i < text.length(); ) {
      int codePoint = text.codePointAt( i );
      Character.UnicodeScript script = Character.UnicodeScript.of( codePoint );
      if( script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA
          || script == Character.UnicodeScript.HANGUL || script == Character.UnicodeScript.BOPOMOFO
          || script == Character.UnicodeScript.THAI || script == Character.UnicodeScript.KHMER
          || script == Character.UnicodeScript.LAO || script == Character.UnicodeScript.MYANMAR ) {
        return true;
      }
      i += Character.charCount( codePoint );
    }

    return false;
  }

  private static boolean containsSoutheastAsianScript( String text ) {
    for( int i = 0; i < text.length(); ) {
      int codePoint = text.codePointAt( i );
      Character.UnicodeScript script = Character.UnicodeScript.of( codePoint );
      if( script == Character.UnicodeScript.THAI || script == Character.UnicodeScript.KHMER
          || script == Character.UnicodeScript.LAO || script == Character.UnicodeScript.MYANMAR ) {
        return true;
      }
      i += Character.charCount( codePoint );
    }

    return false;
  }
}
