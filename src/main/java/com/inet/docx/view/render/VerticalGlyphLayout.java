/*
 * Lays out text for vertical flow as a column of equal cells, one per grapheme cluster supplied by
 * the layouter, each one advance tall. fit picks the longest run of whole clusters that starts at
 * a source offset and fits a given height. It returns a new layout for that substring, whose
 * sourceEnd gives the next offset to resume from. draw walks the clusters from top to bottom,
 * changing fonts only when a cluster's font differs from the previous one. East Asian scripts and
 * CJK punctuation are drawn upright, and all other clusters are rotated a quarter turn.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.utilities.Util;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;

/**
 * Immutable geometry and drawing for vertical one-em text cells.
 */
final class VerticalGlyphLayout {

  private final StringLayouter layouter;

  private final String text;

  private final List<StringLayouter.FontRun> clusters;

  private final double glyphAdvanceTwips;

  /**
   * Text length for a layout built from full text; for a fitted layout, the end offset of its last
   * cluster in the text that fit was called on.
   */
  private final int sourceEnd;

  VerticalGlyphLayout( @Nonnull StringLayouter layouter, @Nonnull String text ) {
    this( layouter, text, layouter.getVerticalGlyphAdvance(), text.length() );
  }

  private VerticalGlyphLayout( @Nonnull StringLayouter layouter, @Nonnull String text, double glyphAdvanceTwips, int sourceEnd ) {
    this.layouter = layouter;
    this.text = text;
    this.clusters = layouter.getGlyphClusters( text );
    this.glyphAdvanceTwips = glyphAdvanceTwips;
    this.sourceEnd = sourceEnd;
  }

  /**
   * Throws unless sourceStart is exactly a cluster start, which also covers offsets past the end.
   * At least one cluster is always taken, even when the height is smaller than one advance, so
   * repeated calls always make progress. Example: 1000 twips at 240 per cell gives floor(4.17) = 4
   * clusters, or fewer if fewer remain.
   */
  @Nonnull VerticalGlyphLayout fit( int sourceStart, double availableHeightTwips ) {
    int first = 0;
    int last = clusters.size();
    // binary search for the first cluster starting at or after sourceStart
    while( first < last ) {
      int middle = (first + last) >>> 1;
      if( clusters.get( middle ).start() < sourceStart ) {
        first = middle + 1;
      } else {
        last = middle;
      }
    }
    if( first == clusters.size() || clusters.get( first ).start() != sourceStart ) {
      throw new IllegalArgumentException( "Vertical source offset must start a complete grapheme" );
    }
    int clusterIndex = first;
    int fitCount = Math.max( 1, (int)Math.floor( availableHeightTwips / glyphAdvanceTwips ) );
    int count = Math.min( fitCount, clusters.size() - clusterIndex );
    int end = clusters.get( clusterIndex + count - 1 ).end();
    // The private constructor computes clusters again from the substring.
    return new VerticalGlyphLayout( layouter, text.substring( sourceStart, end ), glyphAdvanceTwips, end );
  }

  @Nonnull String text() {
    return text;
  }

  int sourceEnd() {
    return sourceEnd;
  }

  double advanceTwips() {
    // Total column height: the cluster count times the per-cell advance.
    return clusters.size() * glyphAdvanceTwips;
  }

  double glyphAdvancePoints() {
    return Util.convertTwipsToPoint( glyphAdvanceTwips );
  }

  /**
   * The first cell's baseline is at 0, so the last one lies one advance lower for each further
   * cluster; this is 0 for an empty or single-cluster layout.
   */
  double lastBaselinePoints() {
    return Math.max( 0, clusters.size() - 1 ) * glyphAdvancePoints();
  }

  /**
   * The first cell is drawn at baseline y 0 and x 0, and each later cell is one advance in points
   * lower.
   */
  void draw( @Nonnull Graphics2D g, @Nonnull UnaryOperator<Font> fontMapper ) {
    double advance = glyphAdvancePoints();
    double yPoint = 0.0;
    Font active = null;
    for( StringLayouter.FontRun cluster : clusters ) {
      Font font = cluster.font();
      // active holds the unmapped cluster font, so fontMapper runs only when the source font
      // changes.
      if( !font.equals( active ) ) {
        g.setFont( fontMapper.apply( font ) );
        active = font;
      }
      // The first code point alone decides the orientation of the whole cluster.
      int codePoint = cluster.text().codePointAt( 0 );
      if( isUprightEastAsianGlyph( codePoint ) ) {
        g.drawString( cluster.text(), 0f, (float)yPoint );
      } else {
        Graphics2D rotated = (Graphics2D)g.create();
        try {
          // Rotated clusters use a child copy whose origin is moved to x equal to one advance at
          // the cell's y, then turned a quarter turn, so g's transform stays unchanged.
          rotated.translate( advance, yPoint );
          rotated.rotate( Math.PI / 2.0 );
          rotated.drawString( cluster.text(), 0f, 0f );
        } finally {
          rotated.dispose();
        }
      }
      yPoint += advance;
    }
  }

  /**
   * Besides the four scripts, the CJK Symbols and Punctuation block and the fullwidth forms from
   * U+FF01 to U+FF60 stay upright.
   */
  private static boolean isUprightEastAsianGlyph( int codePoint ) {
    Character.UnicodeScript script = Character.UnicodeScript.of( codePoint );
    return script == Character.UnicodeScript.HAN
        || script == Character.UnicodeScript.HIRAGANA
        || script == Character.UnicodeScript.KATAKANA
        || script == Character.UnicodeScript.HANGUL
        || codePoint >= 0x3000 && codePoint <= 0x303F
        || codePoint >= 0xFF01 && codePoint <= 0xFF60;
  }
}
