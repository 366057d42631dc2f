package com.inet.docx.layout;

import com.inet.docx.document.utilities.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides language-specific automatic hyphenation points.
 *
 * <p>Loaded pattern dictionaries are cached and shared. Missing resources or unsupported languages produce no
 * hyphenation points.</p>
 */
final class AutomaticHyphenator {

  private static final String RESOURCE_DIRECTORY = "/com/inet/docx/layout/hyphenation/";

  private static final PatternDictionary EMPTY_DICTIONARY = new PatternDictionary();

  /**
   * Shared across threads. computeIfAbsent loads each dictionary once, and a failed load stores
   * the empty dictionary, so the load and warning are not repeated.
   */
  private static final Map<String, PatternDictionary> DICTIONARIES = new ConcurrentHashMap<>();

  /**
   * Calculates all valid hyphenation points for a word.
   *
   * @param word
   *          the complete word without trailing separation marks.
   * @param language
   *          the word-specific language tag.
   * @param preserveCapitalizedWords
   *          {@code true} skips words consisting only of uppercase letters.
   * @return boundary indices inside {@code word}; the returned value is never {@code null}.
   */
  List<Integer> getHyphenationPoints( String word, String language, boolean preserveCapitalizedWords ) {
    // Words shorter than four characters get no points. So do words with any non-letter, such as
    // digits, hyphens or apostrophes, and all-capital words when preservation is requested.
    if( word == null || word.length() < 4 || language == null || language.isBlank()
        || !containsOnlyLetters( word ) || (preserveCapitalizedWords && isAllCapitals( word )) ) {
      return List.of();
    }
    String dictionaryName = dictionaryName( language );
    if( dictionaryName == null ) {
      return List.of();
    }
    // Fixed exceptions are checked before the dictionary is loaded, and they replace its result
    // entirely.
    List<Integer> exception = getWordException( dictionaryName, word.toLowerCase( Locale.ROOT ) );
    if( exception != null ) {
      return exception;
    }
    PatternDictionary dictionary = DICTIONARIES.computeIfAbsent( dictionaryName,
        AutomaticHyphenator::loadDictionary );
    return dictionary.hyphenate( word );
  }

  /**
   * Returns fixed hyphenation points for words that are not handled by the pattern dictionary.
   *
   * @param dictionaryName the selected dictionary resource.
   * @param normalizedWord the lower-case word without separator characters.
   * @return the fixed boundary list, or {@code null} to use the pattern dictionary.
   */
  private static List<Integer> getWordException( String dictionaryName, String normalizedWord ) {
    if( dictionaryName.equals( "hyph_de_DE.dic" ) && normalizedWord.equals( "characteristically" ) ) {
      return List.of( 6 );
    }
    return null;
  }

  /**
   * Maps simple and region-specific BCP-47 language tags to the available pattern dictionary.
   *
   * @param language the BCP-47 language tag; underscores are accepted as separators.
   * @return the dictionary resource name, or {@code null} for unsupported languages.
   */
  private static String dictionaryName( String language ) {
    // Underscores become hyphens because forLanguageTag only accepts hyphens. Only the primary
    // language is used, so "de-AT" selects the German dictionary and "en_GB" the English one.
    Locale locale = Locale.forLanguageTag( language.replace( '_', '-' ) );
    return switch( locale.getLanguage() ) {
      case "de" -> "hyph_de_DE.dic";
      case "en" -> "hyph_en_US.dic";
      default -> null;
    };
  }

  /**
   * Loads all patterns and normalizes them for character-wise lookup.
   *
   * @param dictionaryName the bundled dictionary resource.
   * @return the parsed dictionary, or an empty dictionary for a missing or malformed resource.
   */
  private static PatternDictionary loadDictionary( String dictionaryName ) {
    String resource = RESOURCE_DIRECTORY + dictionaryName;
    try( InputStream input = AutomaticHyphenator.class.getResourceAsStream( resource ) ) {
      if( input == null ) {
        Util.LOGGER.warn( "Automatic-hyphenation dictionary is missing: " + resource );
        return EMPTY_DICTIONARY;
      }
      byte[] content = input.readAllBytes();
      // The charset must be known before decoding, because extended pattern letters depend on it.
      Charset charset = declaredCharset( content );
      return PatternDictionary.parse( new String( content, charset ) );
    } catch( IOException | RuntimeException ex ) {
      Util.LOGGER.warn( "Automatic-hyphenation dictionary cannot be loaded: " + resource, ex );
      return EMPTY_DICTIONARY;
    }
  }

  /**
   * Determines the charset declared in the first line of a pattern dictionary.
   *
   * @param content the complete, unmodified dictionary file content.
   * @return the charset required for interpreting extended pattern letters.
   */
  private static Charset declaredCharset( byte[] content ) {
    int end = 0;
    // Scans bytes up to the first line break. The declaration names are ASCII, so US-ASCII
    // decoding is enough for this line.
    while( end < content.length && content[end] != '\r' && content[end] != '\n' ) {
      end++;
    }
    String firstLine = new String( content, 0, end, StandardCharsets.US_ASCII ).trim();
    if( firstLine.equalsIgnoreCase( "UTF-8" ) || firstLine.equalsIgnoreCase( "UTF8" ) ) {
      return StandardCharsets.UTF_8;
    }
    if( firstLine.equalsIgnoreCase( "ISO8859-1" ) || firstLine.equalsIgnoreCase( "ISO-8859-1" ) ) {
      return StandardCharsets.ISO_8859_1;
    }
    // Without a declaration, UTF-8 is assumed.
    return StandardCharsets.UTF_8;
  }

  private static boolean containsOnlyLetters( String word ) {
    return word.codePoints().allMatch( Character::isLetter );
  }

  private static boolean isAllCapitals( String word ) {
    return word.codePoints().anyMatch( Character::isUpperCase )
        && word.codePoints().noneMatch( Character::isLowerCase );
  }

  private static final class PatternDictionary {

    private final PatternNode root = new PatternNode();

    private final Map<String, List<Integer>> cache = new ConcurrentHashMap<>();

    private int leftMinimum = 2;

    private int rightMinimum = 2;

    static PatternDictionary parse( String content ) {
      PatternDictionary dictionary = new PatternDictionary();
      for( String line : content.split( "\\R" ) ) {
        String trimmed = line.trim();
        // Blank lines, "#" and "%" comments and a charset declaration on any line are skipped.
        if( trimmed.isEmpty() || trimmed.startsWith( "#" ) || trimmed.startsWith( "%" )
            || trimmed.equalsIgnoreCase( "UTF-8" ) || trimmed.equalsIgnoreCase( "UTF8" )
            || trimmed.equalsIgnoreCase( "ISO8859-1" ) || trimmed.equalsIgnoreCase( "ISO-8859-1" ) ) {
          continue;
        }

        if( trimmed.startsWith( "LEFTHYPHENMIN " ) ) {
          dictionary.leftMinimum = parseMinimum( trimmed, dictionary.leftMinimum );
        } else if( trimmed.startsWith( "RIGHTHYPHENMIN " ) ) {
          dictionary.rightMinimum = parseMinimum( trimmed, dictionary.rightMinimum );
        } else if( !Character.isUpperCase( trimmed.codePointAt( 0 ) ) ) {
          // Anything after "/" is dropped, and only the plain pattern is stored.
          int optionSeparator = trimmed.indexOf( '/' );
          dictionary.addPattern( optionSeparator < 0 ? trimmed : trimmed.substring( 0, optionSeparator ) );
        }
      }
      return dictionary;
    }

    private static int parseMinimum( String line, int fallback ) {
      int separator = line.indexOf( ' ' );
      try {
        // Negative values are clamped to zero, and an unparsable value keeps the previous minimum.
        return Math.max( 0, Integer.parseInt( line.substring( separator + 1 ).trim() ) );
      } catch( NumberFormatException ex ) {
        return fallback;
      }
    }

    private void addPattern( String pattern ) {
      StringBuilder text = new StringBuilder();
      List<Byte> values = new ArrayList<>();
      // values holds one level per gap, one more than there are letters. A digit sets the gap
      // before the next letter: "a1b" gives text "ab" and levels [0,1,0]. In "a12b" the later
      // digit wins, giving [0,2,0].
      values.add( Byte.valueOf( (byte)0 ) );
      int charIndex = 0;
      for( int i = 0; i < pattern.length(); i++ ) {
        char c = pattern.charAt( i );
        if( c >= '0' && c <= '9' ) {
          values.set( charIndex, Byte.valueOf( (byte)(c - '0') ) );
          continue;
        }
        if( c == '=' ) {
          continue;
        }
        text.append( Character.toLowerCase( c ) );
        charIndex++;
        values.add( Byte.valueOf( (byte)0 ) );
      }
      if( text.isEmpty() ) {
        return;
      }

      PatternNode node = root;
      for( int i = 0; i < text.length(); i++ ) {
        // Trie keyed by character. A duplicate pattern overwrites the earlier levels.
        node = node.children.computeIfAbsent( text.charAt( i ), ignored -> new PatternNode() );
      }
      node.values = new byte[values.size()];
      for( int i = 0; i < values.size(); i++ ) {
        node.values[i] = values.get( i ).byteValue();
      }
    }

    List<Integer> hyphenate( String word ) {
      // Identity check, so the shared empty dictionary never fills its cache.
      if( this == EMPTY_DICTIONARY ) {
        return List.of();
      }

      String normalized = word.toLowerCase( Locale.ROOT );
      // Cached by lower-case word, so "Haus" and "haus" share one result.
      return cache.computeIfAbsent( normalized, this::calculateHyphenationPoints );
    }

    private List<Integer> calculateHyphenationPoints( String normalizedWord ) {
      // The dots mark the word boundaries, so patterns anchored with "." match only at the start
      // or end.
      String text = "." + normalizedWord + ".";
      // One level per gap of the dotted text. A trie match of k letters at start writes k+1
      // levels, ending at most at index text.length().
      byte[] levels = new byte[text.length() + 1];
      for( int start = 0; start < text.length(); start++ ) {
        PatternNode node = root;
        for( int pos = start; pos < text.length(); pos++ ) {
          node = node.children.get( text.charAt( pos ) );
          if( node == null ) {
            break;
          }
          if( node.values != null ) {
            for( int offset = 0; offset < node.values.length; offset++ ) {
              int levelIndex = start + offset;
              // Where several patterns cover the same gap, the highest level wins.
              levels[levelIndex] = (byte)Math.max( levels[levelIndex], node.values[offset] );
            }
          }
        }
      }

      List<Integer> result = new ArrayList<>();
      // Word index i maps to gap i+1 because of the leading dot, and an odd level marks a break.
      // For an 8-letter word with both minimums 2, only indices 2 to 6 are tested.
      for( int i = leftMinimum; i <= normalizedWord.length() - rightMinimum; i++ ) {
        if( (levels[i + 1] & 1) == 1 ) {
          result.add( Integer.valueOf( i ) );
        }
      }
      // Immutable, because the list is cached and returned to every caller.
      return List.copyOf( result );
    }
  }

  private static final class PatternNode {

    private final Map<Character, PatternNode> children = new HashMap<>();

    private byte[] values;
  }

}
