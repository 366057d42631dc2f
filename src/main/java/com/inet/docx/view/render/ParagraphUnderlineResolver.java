/*
 * Works out which trailing pieces of a paragraph's final row get no underline. This applies only
 * when trailing-space underlining is off. It walks backward from the last element, skips anchored
 * drawings, and collects pieces made only of ordinary space characters. It stops at the first
 * other element.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.RowTextPiece;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Resolves paragraph-specific underline suppression rules before rendering.
 */
final class ParagraphUnderlineResolver {

  private ParagraphUnderlineResolver() {
  }

  static Set<Positionable> findSuppressedTrailingSpaces( ParagraphRow row, boolean underlineTrailingSpaces ) {
    if( underlineTrailingSpaces || !row.isFinalParagraphRow() ) {
      return Set.of();
    }

    // Identity-based, so distinct pieces that compare equal are still told apart.
    final Set<Positionable> suppressed = Collections.newSetFromMap( new IdentityHashMap<>() );
    for( int index = row.getElementCount() - 1; index >= 0; index-- ) {
      final Positionable element = row.getElement( index );
      if( element instanceof Drawing drawing && drawing.isAnchored() ) {
        continue;
      }
      if( !(element instanceof RowTextPiece textPiece) || !isOrdinarySpaceOnly( textPiece.getText() ) ) {
        return suppressed;
      }
      suppressed.add( element );
    }
    return suppressed;
  }

  /**
   * Null or empty text returns false, and so does any character other than U+0020, such as a tab
   * or no-break space.
   */
  private static boolean isOrdinarySpaceOnly( String text ) {
    if( text == null || text.isEmpty() ) {
      return false;
    }
    for( int index = 0; index < text.length(); index++ ) {
      if( text.charAt( index ) != ' ' ) {
        return false;
      }
    }
    return true;
  }
}
