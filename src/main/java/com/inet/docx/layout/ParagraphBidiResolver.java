/*
 * Reorders a line's fragments into visual order with ICU's Bidi and rewrites the x of their text
 * fields so they sit side by side. Fragment texts are joined into one logical string, run
 * directions from text row elements become explicit embedding levels, and each fragment is ranked
 * by the smallest visual index that any of its characters maps to. The ranked fragments are then
 * laid out from one start x. The two entry points differ only in whether positioning is forced and
 * whether the span is clamped to a paragraph area.
 */
package com.inet.docx.layout;

import com.ibm.icu.text.Bidi;
import com.inet.docx.document.elements.subelements.TextRowElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Resolves fragment text fields from logical text order to visual x positions.
 */
final class ParagraphBidiResolver
{

  /**
   * Does nothing unless some run sets a direction or some text holds bidi characters.
   */
  void resolve( List<FragmentInformation> fragments, boolean rightToLeft, Rectangle2D paragraphTextArea )
  {
    resolve( fragments, rightToLeft, paragraphTextArea, false );
  }

  /**
   * Always repositions, even for plain left-to-right text, and never clamps to a paragraph area.
   */
  void resolveTabGroup( List<FragmentInformation> fragments, boolean rightToLeft )
  {
    resolve( fragments, rightToLeft, null, true );
  }

  private void resolve( List<FragmentInformation> fragments, boolean rightToLeft, Rectangle2D paragraphTextArea, boolean forcePositioning )
  {
    if( fragments.size() < 2 )
    {
      return;
    }
    StringBuilder logicalText = new StringBuilder();
    List<LogicalFragment> logicalFragments = new ArrayList<>( fragments.size() );
    // Only the first run direction found is kept, and it alone helps decide the paragraph level.
    Boolean explicitDirection = null;
    boolean hasDirectionalRun = false;
    boolean hasBidiCharacter = false;
    for( int i = 0; i < fragments.size(); i++ )
    {
      FragmentInformation fragment = fragments.get( i );
      int start = logicalText.length();
      String text = fragment.getText();
      logicalText.append( text );
      Boolean runRightToLeft = getRunDirection( fragment );
      if( runRightToLeft != null )
      {
        hasDirectionalRun = true;
        if( explicitDirection == null )
        {
          explicitDirection = runRightToLeft;
        }
      }
      hasBidiCharacter |= containsBidiContent( text );
      logicalFragments.add( new LogicalFragment( fragment, start, logicalText.length(), runRightToLeft, i ) );
    }
    if( !forcePositioning && !hasDirectionalRun && !hasBidiCharacter )
    {
      return;
    }
    // The level is RTL only when the paragraph is right-to-left and its first directed run is
    // right-to-left too, so an RTL paragraph whose first run is LTR resolves at LTR level.
    byte paragraphLevel = rightToLeft && Boolean.TRUE.equals( explicitDirection ) ? Bidi.RTL : Bidi.LTR;
    // Without directed runs, ICU derives the levels from the characters alone.
    byte[] embeddingLevels = hasDirectionalRun ? createEmbeddingLevels( logicalText.length(), logicalFragments, paragraphLevel ) : null;
    Bidi bidi = new Bidi();
    bidi.setPara( logicalText.toString(), paragraphLevel, embeddingLevels );
    List<VisualFragment> visualFragments = new ArrayList<>( logicalFragments.size() );
    for( LogicalFragment logicalFragment : logicalFragments )
    {
      int visualIndex = findFirstVisualIndex( bidi, logicalFragment.start(), logicalFragment.end() );
      visualFragments.add( new VisualFragment( logicalFragment.fragment(), visualIndex, logicalFragment.logicalIndex() ) );
    }
    // Ties are broken by logical order, so fragments with equal rank keep their input order.
    visualFragments.sort( Comparator.comparingInt( VisualFragment::visualIndex ).thenComparingInt( VisualFragment::logicalIndex ) );
    positionVisually( visualFragments, rightToLeft, paragraphTextArea );
  }

  private Boolean getRunDirection( FragmentInformation information )
  {
    if( !( information.getParent() instanceof TextRowElement text ) )
    {
      return null;
    }
    return text.getRightToLeft();
  }

  private byte[] createEmbeddingLevels( int length, List<LogicalFragment> fragments, byte paragraphLevel )
  {
    byte[] embeddingLevels = new byte[length];
    Arrays.fill( embeddingLevels, paragraphLevel );
    for( LogicalFragment fragment : fragments )
    {
      if( fragment.direction() == null )
      {
        continue;
      }
      // Picks the lowest odd level at or above the paragraph level for RTL runs and the lowest
      // even one for LTR runs. Example: at paragraph level 0, RTL gives 1 and LTR gives 0; at
      // level 1, RTL gives 1 and LTR gives 2.
      byte level = fragment.direction()
          ? (byte)( paragraphLevel % 2 == 1 ? paragraphLevel : paragraphLevel + 1 )
          : (byte)( paragraphLevel % 2 == 0 ? paragraphLevel : paragraphLevel + 1 );
      Arrays.fill( embeddingLevels, fragment.start(), fragment.end(), level );
    }
    return embeddingLevels;
  }

  private int findFirstVisualIndex( Bidi bidi, int start, int end )
  {
    // Integer.MAX_VALUE stays for empty fragments or characters ICU maps to -1, so those fragments
    // sort last.
    int visualIndex = Integer.MAX_VALUE;
    for( int i = start; i < end; i++ )
    {
      int mapped = bidi.getVisualIndex( i );
      if( mapped != -1 )
      {
        visualIndex = Math.min( visualIndex, mapped );
      }
    }
    return visualIndex;
  }

  private void positionVisually( List<VisualFragment> fragments, boolean rightToLeft, Rectangle2D paragraphTextArea )
  {
    // The current text fields give the span the line covers; both ends fall back to 0 on an empty
    // list.
    double startX = fragments.stream().map( VisualFragment::fragment ).mapToDouble( fi -> fi.getTextField().getX() ).min().orElse( 0 );
    double endX = fragments.stream().map( VisualFragment::fragment ).mapToDouble( fi -> fi.getTextField().getX() + fi.getWidth() ).max().orElse(
        startX );
    if( paragraphTextArea != null )
    {
      startX = Math.max( startX, paragraphTextArea.getMinX() );
      endX = Math.min( endX, paragraphTextArea.getMaxX() );
    }
    double totalWidth = fragments.stream().map( VisualFragment::fragment ).mapToDouble( FragmentInformation::getWidth ).sum();
    // Right-to-left packs the fragments so that they end at endX. Example: with endX 300 and total
    // width 120, the first visual fragment starts at 180. Each field keeps its own width, but the
    // cursor advances by getWidth.
    double currentX = rightToLeft ? endX - totalWidth : Math.min( startX, endX );
    for( VisualFragment visualFragment : fragments )
    {
      FragmentInformation fragment = visualFragment.fragment();
      Rectangle2D textField = fragment.getTextField();
      fragment.setTextField( new Rectangle2D.Double( currentX, textField.getY(), textField.getWidth(), textField.getHeight() ) );
      currentX += fragment.getWidth();
    }
  }

  private boolean containsBidiContent( String text )
  {
    // Steps by code point so that a surrogate pair counts once, and stops at the first strong RTL
    // character or explicit embedding, override or isolate control.
    for( int i = 0; i < text.length(); )
    {
      int codePoint = text.codePointAt( i );
      byte direction = Character.getDirectionality( codePoint );
      if( direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
          || direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
          || direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
          || direction == Character.DIRECTIONALITY_POP_DIRECTIONAL_FORMAT || direction == Character.DIRECTIONALITY_LEFT_TO_RIGHT_ISOLATE
          || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ISOLATE || direction == Character.DIRECTIONALITY_FIRST_STRONG_ISOLATE
          || direction == Character.DIRECTIONALITY_POP_DIRECTIONAL_ISOLATE )
      {
        return true;
      }
      i += Character.charCount( codePoint );
    }
    return false;
  }

  private record LogicalFragment( FragmentInformation fragment, int start, int end, Boolean direction, int logicalIndex )
  {
  }

  private record VisualFragment( FragmentInformation fragment, int visualIndex, int logicalIndex )
  {
  }
}
