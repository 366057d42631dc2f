/*
 * Finds, for a text string, the first installed font that can display every character of it and
 * returns that font restyled to the template's style, size, kerning, tracking and width. Fonts
 * from a fixed list of common families are tried first. Results are cached per text string and per
 * source font in concurrent maps, so later lookups skip the glyph scan.
 */
package com.inet.docx.document.paragraph;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Caches formatted system-font fallbacks for paragraph text clusters.
 */
final class SystemFontResolver {

  private final List<Font> systemFonts;

  private final Font       template;

  private final ConcurrentMap<Font, Font> formattedFonts = new ConcurrentHashMap<>();

  private final ConcurrentMap<String, Font> resolvedClusters = new ConcurrentHashMap<>();

  SystemFontResolver( @Nonnull Font template ) {
    this( template, FontResolution.getSystemFonts() );
  }

  SystemFontResolver( @Nonnull Font template, List<Font> systemFonts ) {
    this.template = template;
    List<Font> ordered = new ArrayList<>( systemFonts );
    // List.sort is stable, so fonts of equal rank keep their given order; every unlisted family
    // gets rank 12, the list size, and sorts after all listed ones.
    ordered.sort( Comparator.comparingInt( SystemFontResolver::fontRank ) );
    this.systemFonts = List.copyOf( ordered );
  }

  private static int fontRank( Font font ) {
    List<String> standard = List.of( "calibri", "arial", "cambria", "times new roman", "liberation sans", "noto sans", "dejavu sans", "liberation serif", "noto serif",
                                     "dejavu serif", "segoe ui", "tahoma" );
    // The family name is matched case-insensitively, e.g. "Arial" becomes "arial" and ranks 1.
    int rank = standard.indexOf( font.getFamily( Locale.ROOT ).toLowerCase( Locale.ROOT ) );
    return rank < 0 ? standard.size() : rank;
  }

  @Nullable
  Font resolve( @Nonnull String text ) {
    Font cached = resolvedClusters.get( text );
    if( cached != null ) {
      return cached;
    }
    for( Font font : systemFonts ) {
      // A result of -1 means that every character of the text can be displayed.
      if( font.canDisplayUpTo( text ) == -1 ) {
        // computeIfAbsent keeps a single formatted instance per source font, so texts resolved to
        // the same font share one Font object.
        Font resolved = formattedFonts.computeIfAbsent( font, this::formatFont );
        resolvedClusters.putIfAbsent( text, resolved );
        return resolved;
      }
    }
    // A miss is not cached, so each later call for that text scans all fonts again.
    return null;
  }

  private Font formatFont( Font font ) {
    // Style and size are applied first, and only the template's kerning, tracking and width
    // attributes that are set are then copied over.
    Font result = font.deriveFont( template.getStyle(), template.getSize2D() );
    Map<TextAttribute, Object> attributes = new HashMap<>( result.getAttributes() );
    copyAttribute( attributes, TextAttribute.KERNING );
    copyAttribute( attributes, TextAttribute.TRACKING );
    copyAttribute( attributes, TextAttribute.WIDTH );
    return result.deriveFont( attributes );
  }

  private void copyAttribute( Map<TextAttribute, Object> attributes, TextAttribute attribute ) {
    Object value = template.getAttributes().get( attribute );
    if( value != null ) {
      attributes.put( attribute, value );
    }
  }
}
