package com.inet.docx.document.paragraph;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves explicit Word font aliases to Java-family candidates that can be rendered when the document font is not installed.
 */
final class WordFontSubstitutionResolver {

  private static final Map<String, List<String>> SUBSTITUTIONS;

  static {
    SUBSTITUTIONS = createSubstitutions();
  }

  private WordFontSubstitutionResolver() {
    // utility class
  }

  /**
   * Gets ordered fallback family names for a Word or PostScript font name.
   *
   * @param fontName the requested font name
   * @return candidate family names in priority order
   */
  static @Nonnull List<String> getSubstitutions( @Nullable String fontName ) {
    // Null or blank names give an empty list, never null.
    if( fontName == null || fontName.isBlank() ) {
      return List.of();
    }
    // Input is trimmed and lowercased with Locale.ROOT, so map keys must be stored trimmed and
    // lowercase, or they can never match.
    List<String> result = SUBSTITUTIONS.get( fontName.trim().toLowerCase( Locale.ROOT ) );
    return result == null ? List.of() : result;
  }

  private static Map<String, List<String>> createSubstitutions() {
    Map<String, List<String>> result = new LinkedHashMap<>();
    result.put( "nimbussansnovust-medium", List.of( "Arial", "SansSerif" ) );
    result.put( "metabook-roman", List.of( "Times New Roman", "Serif" ) );
    result.put( "metanormal-roman", List.of( "Century Gothic", "Arial", "SansSerif" ) );
    result.put( "metabold-roman", List.of( "Century Gothic", "Arial", "SansSerif" ) );
    result.put( "akadora", List.of( "Calibri", "Arial", "SansSerif" ) );
    result.put( "!paulmaul", List.of( "Calibri", "Arial", "SansSerif" ) );
    result.put( "chopinscript", List.of( "Calibri", "Arial", "SansSerif" ) );
    result.put( "abadi extra light", List.of( "Calibri", "Arial", "SansSerif" ) );
    result.put( "helvetica", List.of( "Arial", "SansSerif" ) );
    result.put( "helvetica-bold", List.of( "Arial", "SansSerif" ) );
    result.put( "madame cosmetics", List.of( "Calibri", "Arial", "SansSerif" ) );
    result.put( "aparajita", List.of( "Nirmala UI", "Arial", "SansSerif" ) );
    result.put( "advlte50259", List.of( "Calibri", "Arial", "SansSerif" ) );
    // The list order is the priority order, and the escaped name and dfkai-sb share this same
    // list.
    List<String> kai = List.of( "Microsoft YaHei", "Microsoft JhengHei", "DengXian", "Yu Gothic", "Meiryo", "Noto Sans CJK TC", "Noto Sans CJK SC" );
    result.put( "\u6a19\u6977\u9ad4", kai );
    result.put( "dfkai-sb", kai );
    // The copy is immutable and does not keep insertion order. Only lookups use the map, so key
    // order does not matter.
    return Map.copyOf( result );
  }
}
