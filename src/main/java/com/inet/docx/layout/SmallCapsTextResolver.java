/*
 * Splits small-caps text into runs of reduced and full-size text before paragraph layout. Each
 * grapheme cluster is classified: clusters with lowercase letters are uppercased and set in a
 * reduced font, letters, digits and uppercase stay full size, and other clusters follow their
 * neighbour. Consecutive clusters of the same kind form one ResolvedSmallCapsText, which keeps the
 * source's element type, a full-size font for line height and a per-character map back to source
 * offsets, read through getSourceOffset and getLineHeightFont.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.TextRowElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts small-caps text into runs of reduced and full-size text before paragraph layout.
 */
final class SmallCapsTextResolver {

  /**
   * \X matches an extended grapheme cluster, so a base letter and its combining marks are
   * classified and transformed together.
   */
  private static final Pattern GRAPHEME = Pattern.compile( "\\X" );

  private SmallCapsTextResolver() {
  }

  static List<TextRowElement> resolve( TextRowElement source ) {
    RenderFont sourceFont = source.getRenderFont();
    // A missing font, non-small-caps font or empty text returns the source unchanged as a
    // single-element list.
    if( sourceFont == null || !sourceFont.isSmallCaps() || source.getText().isEmpty() ) {
      return List.of( source );
    }
    ArrayList<TextRowElement> result = new ArrayList<>();
    Matcher matcher = GRAPHEME.matcher( source.getText() );
    StringBuilder group = new StringBuilder();
    List<Integer> sourceOffsets = new ArrayList<>();
    // Null until the first cluster is classified, so the first cluster never flushes an empty
    // group.
    Boolean reducedGroup = null;
    while( matcher.find() ) {
      String cluster = matcher.group();
      Boolean clusterReduction = classify( cluster, reducedGroup );
      // A change of kind flushes the group; "Hello" gives the full-size run "H" and the reduced
      // run "ELLO".
      if( reducedGroup != null && !reducedGroup.equals( clusterReduction ) ) {
        result.add( createElement( source, group.toString(), reducedGroup, sourceOffsets ) );
        group.setLength( 0 );
        sourceOffsets.clear();
      }
      reducedGroup = clusterReduction;
      // Unicode can map one small scalar to several full-size scalars (for example ß -> SS).
      // Keep that expansion and retain an exact UTF-16 map back to the source.
      String transformed = clusterReduction ? cluster.toUpperCase( Locale.ROOT ) : cluster;
      // Every grapheme owns its source endpoints: the start belongs to the cluster and the
      // end belongs to the next cluster. Intermediate transformed glyphs collapse to the start.
      if( sourceOffsets.isEmpty() ) {
        // The first cluster of a group records its start, so the map has one more entry than the
        // group text; "ELLO" from source offset 1 maps to [1, 2, 3, 4, 5].
        sourceOffsets.add( matcher.start() );
      }
      for( int offset = 1; offset <= transformed.length(); offset++ ) {
        // When uppercasing keeps the length, offsets map one to one; otherwise inner characters
        // map to the cluster start and the last to its end, so "aß" becomes "ASS" with map [0, 1,
        // 1, 2].
        int originalOffset = transformed.length() == cluster.length()
            ? matcher.start() + offset
            : offset == transformed.length() ? matcher.end() : matcher.start();
        sourceOffsets.add( originalOffset );
      }
      group.append( transformed );
    }
    if( !group.isEmpty() ) {
      // The loop has run at least once here because the text is non-empty, so reducedGroup is set;
      // the equals call also maps null to full size.
      result.add( createElement( source, group.toString(), Boolean.TRUE.equals( reducedGroup ), sourceOffsets ) );
    }
    // The returned list cannot be modified.
    return List.copyOf( result );
  }

  static int getSourceOffset( TextRowElement resolved, int offset ) {
    // offset may range from 0 to the resolved text length inclusive; elements not produced here
    // map each offset to itself.
    return resolved instanceof ResolvedSmallCapsText text ? text.sourceOffsets[offset] : offset;
  }

  static RenderFont getLineHeightFont( TextRowElement source ) {
    if( source instanceof ResolvedSmallCapsText resolved ) {
      // Every run of one source shares the full-size font, so reduced runs do not lower the line
      // height.
      return resolved.lineHeightFont;
    }
    return source.getRenderFont();
  }

  private static boolean classify( String cluster, Boolean previous ) {
    boolean hasLowercase = cluster.codePoints().anyMatch( Character::isLowerCase );
    if( hasLowercase ) {
      return true;
    }
    boolean hasFullSizeCharacter = cluster.codePoints().anyMatch( codePoint -> Character.isUpperCase( codePoint )
        || Character.isTitleCase( codePoint )
        || Character.isLetter( codePoint )
        || Character.isDigit( codePoint ) );
    // Clusters without letters or digits, such as spaces or punctuation, join the previous run, so
    // "ab c" stays one reduced run; such a cluster at the very start counts as full size.
    return hasFullSizeCharacter ? false : previous == null ? false : previous;
  }

  private static TextRowElement createElement( TextRowElement source, String text, boolean reduced, List<Integer> sourceOffsets ) {
    // The run's render font comes from the source font's small-caps variant for the chosen kind.
    return new ResolvedSmallCapsText( source, text, source.getRenderFont().resolveSmallCapsFont( reduced ), sourceOffsets );
  }

  /** Keeps the element type of the source while carrying the exact map back to the source offsets. */
  private static final class ResolvedSmallCapsText extends TextRowElement {
    private final ParagraphElement.ParagraphElementType sourceType;
    private final RenderFont lineHeightFont;
    private final int[] sourceOffsets;

    private ResolvedSmallCapsText( TextRowElement source, String text, RenderFont font, List<Integer> sourceOffsets ) {
      super( text, font, source.getColor(), source.getBackgroundColor(), source.getFitTextWidth(), source.getFitTextId(), source.getLanguageTag(), source.getRightToLeft() );
      this.sourceType = source.getElementType();
      this.lineHeightFont = source.getRenderFont().resolveSmallCapsFont( false );
      // The offset list is copied into an array, so later clearing of the builder's list does not
      // affect it.
      this.sourceOffsets = sourceOffsets.stream().mapToInt( Integer::intValue ).toArray();
    }

    @Override
    public ParagraphElement.ParagraphElementType getElementType() {
      return sourceType;
    }
  }
}
