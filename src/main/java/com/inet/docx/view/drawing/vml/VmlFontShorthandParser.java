/*
 * Splits a CSS font shorthand string into font-style, font-variant, font-weight, font-size and
 * font-family entries. It tries each combination of the three optional leading keywords and
 * returns the first whose remaining text parses as a size token followed by a family. It returns
 * an empty map when no combination fits.
 */
package com.inet.docx.view.drawing.vml;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Parser for CSS font shorthand values.
 */
final class VmlFontShorthandParser {

    /**
     * The order here is the required order in the input, and it matches the bits 4, 2 and 1 of the
     * mask.
     */
    private static final String[] FONT_PROPERTIES = { "font-style", "font-variant", "font-weight" };

    private VmlFontShorthandParser() {
    }

    static @Nonnull Map<String, String> parse( @Nonnull String value ) {
        // Masks run from 7 (all keywords) down to 0 (none), so longer matches win. For example,
        // "normal 12pt Arial" fails masks 7 to 5 and succeeds at 4, with "normal" as font-style.
        // "bold 12pt Arial" only succeeds at mask 1.
        for( int valueDataType = 7; valueDataType >= 0; valueDataType-- ) {
            String[] properties = new String[FONT_PROPERTIES.length];
            int startOffset = 0;
            int endOffset;
            boolean success = true;
            for( int i = 0; i < properties.length; i++ ) {
                if( ( valueDataType & ( 4 >> i ) ) != 0 ) {
                    endOffset = tokenEnd( value, startOffset );
                    // A keyword that is the last token fails, because a size and a family must
                    // still follow.
                    if( endOffset == value.length() ||
                        !isKeyword( value, startOffset, endOffset, i ) ) {
                        success = false;
                        break;
                    }
                    properties[i] = value.substring( startOffset, endOffset );
                    startOffset = skipWhitespace( value, endOffset );
                }
            }
            // If no text remains after the keywords, there is no size token, so the next mask is
            // tried.
            if( !success || startOffset == value.length() ) {
                continue;
            }
            endOffset = tokenEnd( value, startOffset );
            int size;
            // Scans the size token for a '/' that separates an optional line height.
            for( size = startOffset; size < endOffset && value.charAt( size ) != '/'; size++ ) {
                // find the font-size part
            }
            // Rejects a token that starts or ends with '/', and a size with no family after it. A
            // token without '/' is accepted whole.
            if( size == startOffset ||
                endOffset == value.length() ||
                size == endOffset - 1 ) {
                continue;
            }
            int familyOffset = skipWhitespace( value, endOffset );
            if( familyOffset == value.length() || containsLineTerminator( value, familyOffset ) ) {
                continue;
            }
            Map<String, String> result = new HashMap<>();
            for( int i = 0; i < properties.length; i++ ) {
                if( properties[i] != null ) {
                    result.put( FONT_PROPERTIES[i], properties[i] );
                }
            }
            // Only the part before '/' is kept, so "12pt/14pt" yields "12pt".
            result.put( "font-size", value.substring( startOffset, size ) );
            // The family is the rest of the string as is, which can include commas and trailing
            // spaces.
            result.put( "font-family", value.substring( familyOffset ) );
            return result;
        }
        return Map.of();
    }

    private static int tokenEnd( String value, int offset ) {
        while( offset < value.length() && !isWhitespace( value.charAt( offset ) ) ) {
            offset++;
        }
        return offset;
    }

    private static int skipWhitespace( String value, int offset ) {
        while( offset < value.length() && isWhitespace( value.charAt( offset ) ) ) {
            offset++;
        }
        return offset;
    }

    /**
     * Treats space and the control characters tab through carriage return as whitespace.
     */
    private static boolean isWhitespace( char c ) {
        return c == ' ' || ( c >= '\t' && c <= '\r' );
    }

    private static boolean containsLineTerminator( String value, int offset ) {
        while( offset < value.length() ) {
            char c = value.charAt( offset );
            // Besides LF and CR, NEL and the Unicode line and paragraph separators also reject the
            // family.
            if( c == '\n' || c == '\r' || c == '\u0085' || c == '\u2028' || c == '\u2029' ) {
                return true;
            }
            offset++;
        }
        return false;
    }

    private static boolean isKeyword( String value, int start, int end, int property ) {
        // No keyword is longer than 10 characters ("small-caps"), so longer tokens are rejected
        // before building a string.
        if( end - start > 10 ) {
            return false;
        }
        StringBuilder buffer = new StringBuilder( end - start );
        for( int i = start; i < end; i++ ) {
            char c = value.charAt( i );
            // Lowercases ASCII letters only, so keyword matching ignores case.
            buffer.append( c >= 'A' && c <= 'Z' ? (char)( c + 'a' - 'A' ) : c );
        }
        String keyword = buffer.toString();
        switch( property ) {
        case 0:
            return "italic".equals( keyword ) || "oblique".equals( keyword ) || "normal".equals( keyword );
        case 1:
            return "small-caps".equals( keyword ) || "normal".equals( keyword );
        default:
            // Numeric weights must be exactly three characters: a digit 1 to 9 followed by "00",
            // so 100 to 900.
            return "bold".equals( keyword ) || "bolder".equals( keyword ) ||
                   "lighter".equals( keyword ) || "normal".equals( keyword ) ||
                   ( keyword.length() == 3 &&
                     keyword.charAt( 0 ) >= '1' &&
                     keyword.charAt( 0 ) <= '9' &&
                     keyword.charAt( 1 ) == '0' &&
                     keyword.charAt( 2 ) == '0' );
        }
    }

}
