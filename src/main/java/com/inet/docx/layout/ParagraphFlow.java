/*
 * Keeps an ordered list of rendering elements, each tied to the index of the source element it
 * came from and to a mapping from its text positions to source text positions. Elements are
 * appended in order, and controls may be prepended. Ranges over one element then turn rendering
 * positions into page-break positions that also carry the matching source position. Non-text
 * elements and controls are atomic: they map to the start of their own source element or of the
 * next one. Positions passed back in are checked against the entry list.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maps the converted paragraph element stream back to Word source elements.
 * <p>
 * OMath and controls produce converted rendering content without matching WordprocessingML
 * content elements. This flow keeps their source indexes explicit.
 */
final class ParagraphFlow
{

  private final List<Entry> entries = new ArrayList<>();

  /**
   * Maps indexes of text with CR and LF removed to indexes in the raw text. Example: "a\r\nb"
   * builds [0,1], then [0,2], then [0,3], then [0,3,4], so index 1 (the b) maps to 3. When the
   * text is not single-line or has no line breaks, the mapping is the identity.
   */
  static IntUnaryOperator textOffsets( String text, boolean singleLine )
  {
    if( !singleLine || ( text.indexOf( '\r' ) < 0 && text.indexOf( '\n' ) < 0 ) )
    {
      return IntUnaryOperator.identity();
    }
    List<Integer> offsets = new ArrayList<>();
    offsets.add( 0 );
    for( int i = 0; i < text.length(); i++ )
    {
      char value = text.charAt( i );
      if( value == '\r' || value == '\n' )
      {
        offsets.set( offsets.size() - 1, i + 1 );
        continue;
      }
      offsets.add( i + 1 );
    }
    return index -> offsets.get( index );
  }

  /**
   * Add a rendering element and let it represent one source element.
   */
  void add( ParagraphElement element, int sourceIndex )
  {
    // Text rows map through the identity and are not atomic; every other element is atomic.
    add( element, sourceIndex, IntUnaryOperator.identity(), !( element instanceof TextRowElement ), false );
  }

  /**
   * Add a text carrier. Its logical text positions map to {@code sourceIndex}.
   */
  void addText( TextRowElement text, int sourceIndex, IntUnaryOperator textOffsets )
  {
    add( text, sourceIndex, textOffsets, false, false );
  }

  /**
   * Add a converted element or attribute that has no child in the WordprocessingML content list.
   */
  void addGenerated( ParagraphElement element, int sourceIndex )
  {
    // Every text index maps to source offset 0, but the element is not atomic, so it never
    // advances the source element.
    add( element, sourceIndex, index -> 0, false, false );
  }

  /**
   * Add a control indicator at the beginning or end of a paragraph.
   */
  void addControl( ParagraphElement element, int sourceIndex, boolean prepend )
  {
    add( element, sourceIndex, index -> 0, true, prepend );
  }

  private void add( ParagraphElement element, int sourceIndex, IntUnaryOperator textOffsets, boolean atomic, boolean prepend )
  {
    // A text row counts its text length; any other element counts as one.
    int length = element instanceof TextRowElement text ? text.getText().length() : 1;
    Entry entry = new Entry( element, sourceIndex, textOffsets, length, atomic );
    if( prepend )
    {
      // Inserting at the front moves every existing entry one index later.
      entries.add( 0, entry );
    }
    else
    {
      entries.add( entry );
    }
  }

  List<ParagraphElement> elements()
  {
    return entries.stream().map( Entry::element ).toList();
  }

  Range range( int elementIndex, int start, int length )
  {
    return new Range( this, elementIndex, start, length );
  }

  void validateRange( @Nullable ParagraphPageBreakPosition startPosition, @Nullable ParagraphPageBreakPosition endPosition )
  {
    validatePosition( startPosition );
    validatePosition( endPosition );
    // Positions are ordered by element index, then by in-text index; equal start and end are
    // accepted.
    if( startPosition != null && endPosition != null && ( startPosition.getContinueIndex() > endPosition.getContinueIndex()
        || ( startPosition.getContinueIndex() == endPosition.getContinueIndex()
            && startPosition.getInTextIndex() > endPosition.getInTextIndex() ) ) )
    {
      throw new IllegalArgumentException( "Paragraph continuation range ends before its start." );
    }
  }

  private void validatePosition( @Nullable ParagraphPageBreakPosition position )
  {
    if( position == null )
    {
      return;
    }
    int elementIndex = position.getContinueIndex();
    int textIndex = position.getInTextIndex();
    // An index equal to the entry count marks the end of the flow and allows only text index 0
    // there.
    if( elementIndex > entries.size() || elementIndex == entries.size() && textIndex != 0 )
    {
      throw new IllegalArgumentException( "Paragraph continuation is outside the converted source flow: " + position );
    }
    if( elementIndex < entries.size() )
    {
      Entry entry = entries.get( elementIndex );
      // Non-text entries allow only text index 0; text rows allow up to their full length.
      int limit = entry.element() instanceof TextRowElement ? entry.length() : 0;
      if( textIndex > limit )
      {
        throw new IllegalArgumentException( "Paragraph continuation exceeds its converted element: " + position );
      }
    }
  }

  boolean isComplete( ParagraphPageBreakPosition position, @Nullable ParagraphPageBreakPosition endPosition )
  {
    // A position counts as complete when it is past all entries or at or after the end position.
    return position.getContinueIndex() >= entries.size() || endPosition != null && ( position.getContinueIndex() > endPosition.getContinueIndex() || (
        position.getContinueIndex() == endPosition.getContinueIndex() && position.getInTextIndex() >= endPosition.getInTextIndex() ) );
  }

  boolean isFirstLine( @Nullable ParagraphPageBreakPosition position )
  {
    if( position == null )
    {
      return true;
    }
    if( position.getInTextIndex() > 0 )
    {
      return false;
    }
    // With in-text index 0, the position still counts as the first line when only
    // BreakTextRowElement entries come before it.
    for( int i = 0; i < position.getContinueIndex() && i < entries.size(); i++ )
    {
      if( !( entries.get( i ).element() instanceof BreakTextRowElement ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * When textIndex reaches the entry's length, the rendering position moves to the start of the
   * next element. Example: text length 5 at index 5 becomes element+1 at 0. A zero-length entry
   * moves on only for after(), so before() stays on it. Atomic entries force source text 0 and
   * step the source element in the same case.
   */
  private ParagraphPageBreakPosition position( int elementIndex, int textIndex, boolean after )
  {
    Entry entry = entries.get( elementIndex );
    int sourceElementIndex = entry.sourceIndex();
    int sourceTextIndex = entry.sourceOffset().applyAsInt( textIndex );
    if( entry.atomic() )
    {
      sourceTextIndex = 0;
      if( textIndex >= entry.length() && ( entry.length() > 0 || after ) )
      {
        sourceElementIndex++;
      }
    }
    if( textIndex >= entry.length() && ( entry.length() > 0 || after ) )
    {
      return new SourcePosition( elementIndex + 1, 0, sourceElementIndex, sourceTextIndex );
    }
    return new SourcePosition( elementIndex, textIndex, sourceElementIndex, sourceTextIndex );
  }

  private record Entry( ParagraphElement element, int sourceIndex, IntUnaryOperator sourceOffset, int length, boolean atomic )
  {
  }

  record Range( ParagraphFlow flow, int elementIndex, int start, int length )
  {
    ParagraphPageBreakPosition before()
    {
      return flow.position( elementIndex, start, false );
    }

    ParagraphPageBreakPosition after()
    {
      return flow.position( elementIndex, start + length, true );
    }

    /**
     * Clamps both offset and length into the range. Example: a range of length 10 sliced at (8,5)
     * gives start+8 with length 2, and at (12,3) gives start+10 with length 0.
     */
    Range slice( int offset, int length )
    {
      int actualOffset = Math.min( offset, this.length );
      return new Range( flow, elementIndex, start + actualOffset, Math.min( length, this.length - actualOffset ) );
    }
  }

  /**
   * The superclass holds the rendering position; the source position is kept separately.
   */
  private static final class SourcePosition extends ParagraphPageBreakPosition
  {
    private final ParagraphPageBreakPosition source;

    SourcePosition( int elementIndex, int textIndex, int sourceElementIndex, int sourceTextIndex )
    {
      super( elementIndex, textIndex );
      source = new ParagraphPageBreakPosition( sourceElementIndex, sourceTextIndex );
    }

    @Override
    public @Nonnull ParagraphPageBreakPosition getSourcePosition()
    {
      return source;
    }
  }

}
