/*
 * Turns each tab fragment of a line into filler text that spans from the tab's x position to the
 * start of the next fragment, or to a default end when no positioned fragment follows. The leader
 * characters come from the tab stop. If the tab stop offers none, a single space is used when the
 * font can show it; otherwise the tab gets an empty placeholder. The filler itself is built by
 * measuring growing strings with the fragment's layouter until they cover the gap.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.TabStop;
import com.inet.docx.document.paragraph.StringLayouter;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Resolves tab-stop placeholders for the tab text fragments of a line.
 */
final class ParagraphTabLayouter {

  /**
   * Resolves tab placeholders, filling each tab up to the start of the following fragment.
   */
  void fillTabs( List<FragmentInformation> fragments, TabStop tabStop, double defaultEndPosition ) {
    for( int i = 0; i < fragments.size(); i++ ) {
      FragmentInformation fi = fragments.get( i );
      Rectangle2D r = fi.getTextField();
      // Only fragments that have a text field and whose text is exactly one tab character are
      // changed; all other fragments keep their placeholder.
      if( r != null && fi instanceof TextFragmentInformation tfi && tfi.getText().equals( Character.toString( '\t' ) ) ) {
        int index = fragments.indexOf( tfi );
        double endPosition = defaultEndPosition;
        // The gap ends at the next fragment's x when that fragment has a text field, otherwise at
        // defaultEndPosition; a tab at x=10 followed by a fragment at x=50 gets a filler 40 wide.
        if( index + 1 < fragments.size() && fragments.get( index + 1 ).getTextField() != null ) {
          endPosition = fragments.get( index + 1 ).getTextField().getX();
        }

        String placeholder = tabStop.getPlaceholder( tfi.getTextField().getX(), tfi.getParent().getRenderFont(), tfi.getParent().getColor(), tfi.getParent().getBackgroundColor() );
        if( placeholder == null && tfi.getLayouter().getFont().canDisplay( ' ' ) ) {
          placeholder = " ";
        }
        if( placeholder != null ) {
          tfi.setPlaceHolder( getPlaceholderText( placeholder, endPosition - tfi.getTextField().getX(), tfi.getLayouter() ) );
        } else {
          tfi.setPlaceHolder( "" );
        }
      }
    }
  }

  String getPlaceholderText( String placeholder, double lenght, StringLayouter layouter ) {
    StringBuilder newString = new StringBuilder();
    boolean firstBlankSet = false;
    boolean secondBlankSet = false;
    int phPos = 0;
    boolean canDisplaySpaces = layouter.getFont().canDisplay( ' ' );
    // Width is measured before each step, so the result is the first string at least as wide as
    // the gap, and a length of zero or less yields an empty string.
    while( layouter.getTextLength( newString.toString() ) < lenght ) {
      if( !firstBlankSet ) {
        if( canDisplaySpaces ) {
          newString.append( " " );
        }
        firstBlankSet = true;
      } else {
        if( !secondBlankSet ) {
          if( canDisplaySpaces ) {
            newString.append( " " );
          }
          secondBlankSet = true;
        } else {
          if( canDisplaySpaces ) {
            // Inserting before the last character keeps one space at each end, so a '.' leader
            // grows as ' ', '  ', ' . ', ' .. '; when spaces cannot be displayed the two blank
            // steps add nothing and leader characters are appended instead.
            newString.insert( newString.length() - 1, placeholder.charAt( phPos ) );
          } else {
            newString.append( placeholder.charAt( phPos ) );
          }
          // Multi-character placeholders are repeated cyclically, so "-." produces "-.-." and so
          // on.
          phPos = (phPos + 1) % placeholder.length();
        }
      }
    }
    return newString.toString();
  }
}
