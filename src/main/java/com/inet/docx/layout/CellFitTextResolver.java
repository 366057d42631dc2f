/*
 * Shrinks the text in a table cell until every line fits the given width. It does this by finding
 * one horizontal scale factor and multiplying it into each plain text fragment. apply calls
 * resolveScale, which binary-searches the factor through linesFit. linesFit cuts the fragment list
 * at explicit line boundaries, and lineFits walks each line's x position, including tab-stop
 * jumps. The same rule decides which fragments are scaled while measuring and in the final
 * multiply, so the measured fit matches the applied one; nothing changes when the text fits at
 * full scale.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.TabStop;

import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * Reduces the paragraph-local glyph scale for table cells without changing cell widths.
 */
final class CellFitTextResolver {

  /**
   * Lower bound of the search; when even this factor does not fit, it is still applied rather than
   * leaving the text at full size.
   */
  private static final double MINIMUM_SCALE = 0.01;

  /**
   * Slack added to the available width so rounding error in summed widths does not reject a line
   * that fits exactly.
   */
  private static final double FIT_TOLERANCE = 0.01;

  /**
   * Each step halves the interval between the current bounds, leaving a gap of about 0.99 / 2^48
   * after the loop.
   */
  private static final int BINARY_SEARCH_STEPS = 48;

  void apply( List<FragmentInformation> fragments, double startX, double maxWidth,
              TabStop tabStop, int textIndent, boolean firstLine ) {
    // There is nothing to fit when there are no fragments or the cell has no positive width.
    if( fragments.isEmpty() || maxWidth <= 0 ) {
      return;
    }
    double scale = resolveScale( fragments, startX, maxWidth, tabStop, textIndent, firstLine );
    // A factor of 1.0 means the text already fits unscaled; a non-finite factor is ignored instead
    // of being multiplied into widths.
    if( scale >= 1.0 || !Double.isFinite( scale ) ) {
      return;
    }
    for( FragmentInformation fragment : fragments ) {
      // Tabs and line breaks keep their width; only fragments that getFragmentWidth measures as
      // scalable are multiplied.
      if( fragment instanceof TextFragmentInformation textFragment && !isLayoutControl( fragment ) ) {
        textFragment.multiplyWidthScale( scale );
      }
    }
  }

  private double resolveScale( List<FragmentInformation> fragments, double startX, double maxWidth,
                               TabStop tabStop, int textIndent, boolean firstLine ) {
    if( linesFit( fragments, startX, maxWidth, tabStop, textIndent, firstLine, 1.0 ) ) {
      return 1.0;
    }
    if( !linesFit( fragments, startX, maxWidth, tabStop, textIndent, firstLine, MINIMUM_SCALE ) ) {
      return MINIMUM_SCALE;
    }
    // low always fits and high never does, since 1.0 failed above, so the loop converges on the
    // largest fitting factor; returning low keeps the result on the fitting side.
    double low = MINIMUM_SCALE;
    double high = 1.0;
    for( int i = 0; i < BINARY_SEARCH_STEPS; i++ ) {
      double candidate = ( low + high ) / 2;
      if( linesFit( fragments, startX, maxWidth, tabStop, textIndent, firstLine, candidate ) ) {
        low = candidate;
      } else {
        high = candidate;
      }
    }
    return low;
  }

  private boolean linesFit( List<FragmentInformation> fragments, double startX, double maxWidth,
                            TabStop tabStop, int textIndent, boolean firstLine, double scale ) {
    int lineStart = 0;
    // Only the first line of the range gets the first-line inset; every line after an explicit
    // boundary is treated as a following line.
    boolean isFirstLine = firstLine;
    for( int i = 0; i < fragments.size(); i++ ) {
      FragmentInformation fragment = fragments.get( i );
      // The boundary fragment itself is measured in neither line: the current line ends before it
      // and the next starts after it.
      if( isExplicitLineBoundary( fragment ) ) {
        if( !lineFits( fragments, lineStart, i, startX, maxWidth, tabStop, scale, resolveLineInset( textIndent, isFirstLine ) ) ) {
          return false;
        }
        lineStart = i + 1;
        isFirstLine = false;
      }
    }
    return lineFits( fragments, lineStart, fragments.size(), startX, maxWidth, tabStop, scale, resolveLineInset( textIndent, isFirstLine ) );
  }

  private double resolveLineInset( int textIndent, boolean firstLine ) {
    // A positive indent moves only the first line, and a negative (hanging) one moves every
    // following line; e.g. -200 gives 0 for the first line and 200 for the rest.
    if( firstLine && textIndent > 0 ) {
      return textIndent;
    }
    if( !firstLine && textIndent < 0 ) {
      return -textIndent;
    }
    return 0;
  }

  private boolean lineFits( List<FragmentInformation> fragments, int fromInclusive, int toExclusive,
                            double startX, double maxWidth, TabStop tabStop, double scale, double lineInset ) {
    // The inset is capped at maxWidth so a large indent starts the line at the right edge rather
    // than beyond it.
    double x = startX + Math.min( lineInset, maxWidth );
    double maxX = startX + maxWidth;
    for( int i = fromInclusive; i < toExclusive; ) {
      FragmentInformation fragment = fragments.get( i );
      if( isTab( fragment ) ) {
        double nextTabStop = tabStop.getNextTabStopPosition( x );
        STTabJc.Enum alignment = tabStop.getAligmnent( x );
        // For right, center and decimal stops, the text after the tab up to the next tab or break
        // is placed as one group. Right and decimal stops end the group at the stop, and center
        // stops center it there. E.g. x 50, stop 400, group 100: right gives max(50, 300) + 100 =
        // 400, and center gives max(50, 350) + 100 = 450.
        if( alignment == STTabJc.RIGHT || alignment == STTabJc.CENTER || alignment == STTabJc.DECIMAL ) {
          int groupEnd = findTabGroupEnd( fragments, i + 1, toExclusive );
          double groupWidth = getRangeWidth( fragments, i + 1, groupEnd, scale );
          double reference = alignment == STTabJc.RIGHT ? groupWidth
                                                        : ( alignment == STTabJc.CENTER ? groupWidth / 2 : groupWidth );
          x = Math.max( x, nextTabStop - reference ) + groupWidth;
          i = groupEnd;
        } else {
          // Other stops only move x forward to the stop; Math.max keeps x from moving backward.
          x = Math.max( x, nextTabStop );
          i++;
        }
      } else {
        x += getFragmentWidth( fragment, scale );
        i++;
      }
      // Checked after every step, so an overflow fails the line as soon as it appears.
      if( x > maxX + FIT_TOLERANCE ) {
        return false;
      }
    }
    return true;
  }

  private int findTabGroupEnd( List<FragmentInformation> fragments, int startInclusive, int endExclusive ) {
    int i = startInclusive;
    // A group ends at the next tab or line boundary, or at the end of the line.
    while( i < endExclusive && !isLayoutControl( fragments.get( i ) ) ) {
      i++;
    }
    return i;
  }

  private double getRangeWidth( List<FragmentInformation> fragments, int fromInclusive, int toExclusive,
                                double scale ) {
    double width = 0;
    for( int i = fromInclusive; i < toExclusive; i++ ) {
      width += getFragmentWidth( fragments.get( i ), scale );
    }
    return width;
  }

  private double getFragmentWidth( FragmentInformation fragment, double scale ) {
    // Anchored fragments take no room in the line.
    if( fragment.isAnchor() ) {
      return 0;
    }
    if( fragment instanceof TextFragmentInformation textFragment && !isLayoutControl( fragment ) ) {
      return textFragment.getWidthAtAdditionalScale( scale );
    }
    return fragment.getWidth();
  }

  private boolean isTab( FragmentInformation fragment ) {
    return fragment.getText().indexOf( '\t' ) >= 0;
  }

  private boolean isExplicitLineBoundary( FragmentInformation fragment ) {
    String text = fragment.getText();
    return text.indexOf( '\n' ) >= 0
        || text.indexOf( 0xF000 ) >= 0
        || text.indexOf( 0xF001 ) >= 0;
  }

  private boolean isLayoutControl( FragmentInformation fragment ) {
    return isTab( fragment ) || isExplicitLineBoundary( fragment );
  }
}
