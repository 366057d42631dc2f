/*
 * Breaks a paragraph's ordered fragment list into lines and turns the placed fragments into
 * positioned elements, line-break markers and pending page, column, soft or relayout breaks.
 * calcTextLayout drives everything: an outer index marks the first fragment of each row and an
 * inner index fills that row's free horizontal segments, splitting, hyphenating, tab-aligning or
 * deferring fragments and recording each fragment's line Area and text field rectangle on the
 * fragment itself. A row whose placed fragments have a different line height is cleared and
 * retried at that height. After line breaking, fragments are grouped by line, aligned
 * horizontally, bidirectionally and by numbering justification, and given vertical positions from
 * font metrics. Keep-together and widow/orphan rules can then replace the whole result with one
 * soft break; the fragment list is mutated in place by splits, and anchors go through the shared
 * AnchorManager, so the free area is recomputed after each anchor.
 */
package com.inet.docx.layout;

import static com.inet.docx.document.utilities.Util.LOGGER;
import static com.inet.docx.document.utilities.Util.isDebugMode;

import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.style.TabStop;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.layout.PositionedParagraphElement.Type;
import com.inet.docx.view.AreaObjects;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.DrawingElement;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextAlignment;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated, and the
 * only shared state is the static hyphenator.
 */
final class ParagraphLineLayoutEngine {

  private static final char TAB = '\t';
  private static final char LINEBREAK = '\n';
  private static final char WHITESPACE = ' ';
  /**
   * Single-character markers carried in fragment text: isHardBreak looks for PAGEBREAK and
   * COLUMNBREAK anywhere in a fragment, while isLayoutMarker treats all four only when they are a
   * fragment's whole text.
   */
  private static final char PAGEBREAK = '\uF000';
  private static final char COLUMNBREAK = '\uF001';
  /**
   * One hyphenator instance serves every layout call, since it is a static final field.
   */
  private static final AutomaticHyphenator AUTOMATIC_HYPHENATOR = new AutomaticHyphenator();

  private ParagraphLineLayoutEngine() {
  }

  /**
   * Calculate the line for the lineheight and margins.
   * @param baseArea the left/right margins and anchors
   * @param textArea the base rectangle (margins for page width)
   */
  private static Area calcLine( Area baseArea, Rectangle2D textArea, double offsetY, double textHeight, double indent, boolean rightToLeft,
                                AnchorWrapExclusion.LineReference lineReference ) {

    // Delegates to a new ParagraphTextAreaResolver per call, handing it the free base area, the
    // row's offset and height, the indent, the reading direction and the anchor line reference;
    // callers compare the returned Area's bounds with textHeight to tell a full row from a cut
    // one.
    return new ParagraphTextAreaResolver().calculateLine( baseArea, textArea, offsetY, textHeight, indent, rightToLeft, lineReference );
  }

  /**
   * Adds below the text area a strip as tall as the smallest extra height that automatic line
   * spacing gives any fragment, so the free base area reaches past the bottom edge by that amount.
   * Example: a fragment with line height 18 and natural row height 12 gives 6, another with 20 and
   * 16 gives 4, so a 4-high strip is added.
   */
  private static void extendForTrailingAutomaticLineSpacing( Area baseArea, Rectangle2D textArea, List<FragmentInformation> fragments,
                                                             Spacing spacing, RenderContext context ) {

    // Only page-breakable contexts with the AUTO rule and a factor above 1 get a strip; with a
    // factor of 1 or less there is no extra spacing to allow for.
    if( !context.getContextType().canBreakPage() || spacing.getLineRule() != STLineSpacingRule.AUTO || spacing.getSpacingFactor() <= 1 ) {
      return;
    }

    double allowance = Double.POSITIVE_INFINITY;
    for( FragmentInformation fragment : fragments ) {
      StringLayouter layouter = fragment.getLayouter();
      // Fragments without a layouter have no natural row height and do not limit the strip.
      if( layouter == null ) {
        continue;
      }

      double naturalHeight = layouter.getFontDimensions().getRowHeight();
      double fragmentAllowance = fragment.getLineHeight() - naturalHeight;
      // Zero, negative and non-finite differences are ignored; if every fragment is ignored the
      // allowance stays infinite and nothing is added.
      if( fragmentAllowance > 0 && Double.isFinite( fragmentAllowance ) ) {
        allowance = Math.min( allowance, fragmentAllowance );
      }
    }

    if( Double.isFinite( allowance ) ) {
      baseArea.add( new Area( new Rectangle2D.Double( textArea.getX(), textArea.getMaxY(), textArea.getWidth(), allowance ) ) );
    }
  }

  private static double findNextAvailableLineOffset( Area baseArea, Rectangle2D textArea, double offsetY, double textHeight, double indent,
                                                     boolean rightToLeft, AnchorWrapExclusion.LineReference lineReference ) {

    return findNextAvailableLineOffset( baseArea, textArea, offsetY, textHeight, indent, rightToLeft, lineReference, false );
  }

  /**
   * Steps down from offsetY in whole textHeight increments while the row still ends inside the
   * text area (0.01 tolerance) and returns the first offset whose line has positive width and the
   * full row height; with requireCompleteLine it must also start at the expected Y and span the
   * whole width minus indent. Example: offset 0, height 12 and area height 40 try 0, 12 and 24; 36
   * would end at 48 and stops the search. Returns NaN when no row qualifies.
   */
  private static double findNextAvailableLineOffset( Area baseArea, Rectangle2D textArea, double offsetY, double textHeight, double indent,
                                                     boolean rightToLeft, AnchorWrapExclusion.LineReference lineReference,
                                                     boolean requireCompleteLine ) {

    double completeLineWidth = Math.max( 0, textArea.getWidth() - indent );
    for( double candidateOffset = offsetY; candidateOffset + textHeight <= textArea.getHeight() + 0.01; candidateOffset += textHeight ) {
      Area candidate = calcLine( baseArea, textArea, candidateOffset, textHeight, indent, rightToLeft, lineReference );
      Rectangle2D candidateBounds = candidate.getBounds2D();
      double expectedY = textArea.getY() + candidateOffset;
      if( candidateBounds.getWidth() > 0 &&
          ( !requireCompleteLine || Math.abs( candidateBounds.getY() - expectedY ) <= 0.01 &&
                                    Math.abs( candidateBounds.getWidth() - completeLineWidth ) <= 0.01 ) &&
          Math.abs( candidateBounds.getHeight() - textHeight ) <= 0.01 ) {
        return candidateOffset;
      }
    }
    return Double.NaN;
  }

  /**
   * Builds a SOFTBREAK for the fragment at indexInFragment with NaN top and height; the fragment
   * itself keeps no line or text field, so the assembly loop stops there and it starts the next
   * area. In debug mode the line is set only long enough to build a debug element and is then
   * cleared again.
   */
  private static PositionedParagraphElementImpl createSoftBreak( FragmentInformation fragmentInformation, Area line, Spacing spacing,
                                                                 int indexInFragment ) {

    Type breakPositionType = Type.SOFTBREAK;
    Positionable debug = null;
    if( isDebugMode ) {
      fragmentInformation.setLine( line );
      fragmentInformation.setTextField( line.getBounds2D() );
      debug = fragmentInformation.createPositionedElement( 0, spacing ).getElement();
      fragmentInformation.setLine( null );
      fragmentInformation.setTextField( null );
    }

    return new PositionedParagraphElementImpl( breakPositionType, fragmentInformation.getParent(), debug, indexInFragment, Double.NaN,
                                               Double.NaN, fragmentInformation.getSourceRange() );
  }

  /**
   * Hard breaks only count where the context can break a page; in any other context this returns
   * false for every fragment.
   */
  private static boolean isHardBreak( FragmentInformation fragmentInformation, RenderContext context ) {

    if( !context.getContextType().canBreakPage() ) {
      return false;
    }

    String text = fragmentInformation.getText();
    return text.indexOf( PAGEBREAK ) >= 0 || text.indexOf( COLUMNBREAK ) >= 0;
  }

  /**
   * Chooses HARDPAGEBREAK when the fragment contains PAGEBREAK and HARDCOLUMNBREAK otherwise, so
   * it relies on isHardBreak having matched first. Unlike createSoftBreak the element is marked
   * consumingSource. The debug element sits at the given text field, or at the text area's left
   * edge and offsetY when none is passed.
   */
  private static PositionedParagraphElementImpl createHardBreak( FragmentInformation fragmentInformation, Area line,
                                                                 @Nullable Rectangle2D textField, Rectangle2D textArea, double offsetY,
                                                                 Spacing spacing, int indexInFragment ) {

    Type breakPositionType = fragmentInformation.getText().indexOf( PAGEBREAK ) >= 0 ? Type.HARDPAGEBREAK : Type.HARDCOLUMNBREAK;
    Positionable debug = null;
    if( isDebugMode ) {
      Rectangle2D debugTextField = textField == null ? line.getBounds2D() : textField;
      fragmentInformation.setLine( line );
      fragmentInformation.setTextField( debugTextField );
      debug = fragmentInformation.createPositionedElement( 0, spacing ).getElement();
      debug.setPageX( textField == null ? textArea.getX() : textField.getX() );
      debug.setPageY( textField == null ? offsetY : textField.getY() );
      fragmentInformation.setLine( null );
      fragmentInformation.setTextField( null );
    }

    return new PositionedParagraphElementImpl( breakPositionType, fragmentInformation.getParent(), debug, indexInFragment, Double.NaN,
                                               Double.NaN, fragmentInformation.getSourceRange() ).consumingSource();
  }

  /**
   * layout a list of fragment informations to a list of row infromation
   *
   * @param textFragmentInformations The text List from List of fragment informations
   * @param textArea The text area (layout margins)
   * @param anchors the anchors that are place on this paragraph
   * @param indent the base line indent (sign as specified by caller; no additional negation)
   * @return the new rows (can be 0 element too)
   */
  static public List<PositionedParagraphElement> calcTextLayout( List<FragmentInformation> textFragmentInformations, RenderContext context,
                                                                 Rectangle2D textArea, AnchorManager anchors, TabStop tabStop, int indent,
                                                                 boolean paragraphHasFirstLine, ParagraphData pa ) {

    // The paragraph's spacing feeds the trailing AUTO strip, the anchor line reference, break
    // debug elements and the content-height divisor used for vertical placement further down.
    Spacing spacing = pa.getSpacing();
    List<PositionedParagraphElement> result = new ArrayList<>();
    // An empty list returns an empty result before any anchor or alignment work, which lets the
    // later code read element 0 without a size check.
    if( textFragmentInformations.isEmpty() ) {
      return result;
    }
    // Kashida minimums are prepared once on the unsplit fragment list, before the line loop starts
    // reading widths.
    new ParagraphAlignment().prepareKashidaMinimum( textFragmentInformations, pa.getHorizontalAlign() );
    // Anchors owned by this paragraph are collected once and passed to every getFreeTextArea call,
    // including the recalculations after each anchor is placed.
    Set<Drawing> paragraphAnchors = collectParagraphAnchors( textFragmentInformations );
    // Base line rect
    Area baseArea = getFreeTextArea( textArea, anchors, context, pa.isBidirectional(), paragraphAnchors );
    // Applies to the area just built; each later recomputation of baseArea from getFreeTextArea
    // replaces it with an area without the strip.
    extendForTrailingAutomaticLineSpacing( baseArea, textArea, textFragmentInformations, spacing, context );
    // The height for a full line
    double textHeight = -1;
    // offsetY is the top of the current row, measured from the top of the text area.
    double offsetY = 0;
    boolean firstLine = paragraphHasFirstLine;
    int numberingMarkerIndex = findNumberingMarkerIndex( textFragmentInformations, pa );
    // EXACT spacing measures anchor wrap against the row bottom, a paragraph with a numbering
    // marker against its top, and every other paragraph against the centre.
    AnchorWrapExclusion.LineReference anchorLineReference = spacing.getLineRule() == STLineSpacingRule.EXACT
        ? AnchorWrapExclusion.LineReference.BOTTOM
        : ( numberingMarkerIndex >= 0 ? AnchorWrapExclusion.LineReference.TOP : AnchorWrapExclusion.LineReference.CENTER );
    // Mirrored logical tab coordinates are used only for bidirectional paragraphs without a
    // numbering marker or own anchors that contain at least one tab; the free segments are then
    // mirrored per row and left and right paragraph alignment are swapped before alignment.
    boolean usesLogicalRtlTabCoordinates = pa.isBidirectional() && numberingMarkerIndex < 0 && paragraphAnchors.isEmpty() &&
                                           textFragmentInformations.stream().anyMatch( fragment -> fragment.getText().indexOf( '\t' ) >= 0 );
    ParagraphLayoutProgress progress = new ParagraphLayoutProgress();
    int consecutiveHyphenatedLines = 0;
    // An anchor-only paragraph starts on a first line, holds nothing but anchors, and is either in
    // a table cell or has a top-and-bottom wrapping drawing; its paragraph mark is then placed
    // below the anchors rather than on a regular row, and no LINEBREAK elements are emitted.
    boolean anchorOnlyParagraph = firstLine && textFragmentInformations.stream().allMatch( FragmentInformation::isAnchor ) &&
                                  ( context.getContextType() == RenderContext.CONTEXT_TYPE.tableCell ||
                                    textFragmentInformations.stream().map( FragmentInformation::getParent ).filter( Drawing.class::isInstance ).map(
                                        Drawing.class::cast ).anyMatch( drawing -> drawing.getTextWrapping() == TextWrapping.TOPANDBOTTOM ) );
    // anchorOnlyFlowBottom is an absolute Y that starts at the top of the text area and grows to
    // the lowest wrapping anchor bottom.
    FragmentInformation anchorOnlyParagraphMarkFragment = null;
    double anchorOnlyFlowBottom = textArea.getY();
    // Pending break elements are appended only after the placed fragments have been converted, so
    // they always close the result.
    PositionedParagraphElementImpl hasSoftPageBreak = null;
    PositionedParagraphElementImpl hasHardPageBreak = null;
    // Index of the first fragment of the row being filled; used to scan a finished row for
    // content, anchors and a trailing automatic hyphen.
    int lineStartIndex = 0;
    // Iterate all texts to row information
    loop1:
    for( int i = 0; i < textFragmentInformations.size(); i++ ) {
      FragmentInformation fragmentInformation = textFragmentInformations.get( i );
      progress.visit( fragmentInformation, i, offsetY );

      // A positive indent applies only to the first line; a negative indent applies as a positive
      // value to every later line. Example: indent 30 gives 30 then 0; indent -20 gives 0 then 20.
      double lineIndent = firstLine && indent > 0 ? indent : !firstLine && indent < 0 ? -1 * indent : 0;

      // Calc text Row height
      if( textHeight <= 0 ) {
        // Anchor has no line height
        textHeight = fragmentInformation.isAnchor() ? .001 : fragmentInformation.getLineHeight();
        // Use the line height of the first text fragment
        for( FragmentInformation textFragmentInformation : textFragmentInformations ) {
          if( textFragmentInformation.getLayouter() != null && !textFragmentInformation.isAnchor() ) {
            textHeight = textFragmentInformation.getLineHeight();
            break;
          }
        }
      }

      Area line = calcLine( baseArea, textArea, offsetY, textHeight, lineIndent, pa.isBidirectional(), anchorLineReference );
      if( isDebugMode ) {
        LOGGER.debug( "Zeile " + line.getBounds2D() );
      }
      // check if is text VS anchor
      if( isHardBreak( fragmentInformation, context ) ) {
        hasHardPageBreak = createHardBreak( fragmentInformation, line, null, textArea, offsetY, spacing, i );
        break;
      } else if( fragmentInformation.isAnchor() ) {
        //check for drawings above (because of multiline)
        AreaObjects objects = new AreaObjects();
        if( anchors != null ) {
          anchors.getElements( objects );
        }
        List<Drawing> interuptedText = objects.getDrawingElements();
        boolean needRelayout = !context.isRelayout() && !interuptedText.contains( fragmentInformation.getParent() );

        // Fix the fragmentInformation
        Rectangle2D fallback = line.getBounds2D();
        // A zero-height line, a row fully blocked, falls back to a rectangle at the top of the
        // text area so the anchor still gets a reference position.
        if( line.getBounds().getHeight() == 0 ) {
          fallback = new Rectangle2D.Double( fallback.getX(), textArea.getY(), fallback.getWidth(), fallback.getHeight() );
        }
        // Placing the drawing through the shared AnchorManager changes what is free, which is why
        // baseArea is rebuilt right after.
        anchorHandling( textFragmentInformations, i, line, fallback, textArea, anchors );

        // Recalculate textarea depending on anchors
        baseArea = getFreeTextArea( textArea, anchors, context, pa.isBidirectional(), paragraphAnchors );
        Drawing drawing = (Drawing) fragmentInformation.getParent();
        Rectangle2D drawingBounds = drawing.getCalcBoundsShape( context ).getBounds2D();
        if( anchorOnlyParagraph ) {
          // Track the bottom of the wrapping anchors and place the paragraph mark
          // on the next free complete line below them.
          if( spacing.getLineRule() == STLineSpacingRule.AT_LEAST && drawing.getTextWrapping() != TextWrapping.NONE &&
              drawing.getTextWrapping() != TextWrapping.NONEONTOP ) {
            int bottomDistance = drawing.getWrappingInsets().bottom;
            anchorOnlyFlowBottom = Math.max( anchorOnlyFlowBottom,
                                             drawingBounds.getMaxY() + ( bottomDistance == 0 ? 0 : Math.max( 20, bottomDistance ) ) );
          }
          // After the last anchor the mark gets its grid-resolved height and the first complete
          // free row at or below the flow bottom; when no such row exists, the fragment is not
          // recorded as the mark.
          if( i == textFragmentInformations.size() - 1 ) {
            double paragraphMarkHeight = DocumentGridLayout.resolveLineHeight(
                pa.getMarkerRenderFont().getRenderDimensions().getRowHeight(), spacing, pa, context.getPageLayout() );
            double paragraphMarkOffset =
                findNextAvailableLineOffset( baseArea, textArea, anchorOnlyFlowBottom - textArea.getY(), paragraphMarkHeight, lineIndent,
                                             pa.isBidirectional(), anchorLineReference, true );
            if( Double.isFinite( paragraphMarkOffset ) ) {
              Area paragraphMarkLine =
                  calcLine( baseArea, textArea, paragraphMarkOffset, paragraphMarkHeight, lineIndent, pa.isBidirectional(), anchorLineReference );
              fragmentInformation.setLine( paragraphMarkLine );
              fragmentInformation.setTextField( paragraphMarkLine.getBounds2D() );
              anchorOnlyParagraphMarkFragment = fragmentInformation;
            }
          }
        } else if( firstLine && textFragmentInformations.size() == 1 ) {
          // A single anchored object on the first line needs no further handling.
        } else if( needRelayout && drawingBounds.getY() < line.getBounds2D().getY() &&
                   drawingBounds.getWidth() < context.getPageLayout().getPageWidth() ) {
          result.add( new PositionedParagraphElementImpl( Type.RELAYOUT, null, null, 0 ) );
          return result;
        } else if( drawing.getTextWrapping() == TextWrapping.SQUARE &&
                   drawingBounds.getMinX() - drawing.getWrappingInsets().left <= textArea.getMinX() &&
                   drawingBounds.getMaxX() + drawing.getWrappingInsets().right >= textArea.getMaxX() ) {
          // continue wrapping below exclusion
          offsetY = Math.max( offsetY, drawingBounds.getMinY() - textArea.getY() );
        }
      } else if( offsetY > textArea.getY() + textArea.getHeight() ) {
        hasSoftPageBreak = createSoftBreak( fragmentInformation, line, spacing, textFragmentInformations.indexOf( fragmentInformation ) );
        break;
      } else if( !fragmentInformation.isAnchor() && Math.abs( line.getBounds2D().getHeight() - textHeight ) > 0.01 ) {
        if( line.getBounds().getMaxY() >= baseArea.getBounds2D().getMaxY() ) {
          hasSoftPageBreak = createSoftBreak( fragmentInformation, line, spacing, textFragmentInformations.indexOf( fragmentInformation ) );
          break;
        } else if( fragmentInformation.isAnchor() ) {
          line = calcLine( baseArea, textArea, offsetY, textHeight, lineIndent, pa.isBidirectional(), anchorLineReference );
        }
        offsetY += textHeight;
        if( line.getBounds2D().getWidth() == 0 ) {
          double nextLineOffset = findNextAvailableLineOffset( baseArea, textArea, offsetY, textHeight, lineIndent, pa.isBidirectional(),
                                                               anchorLineReference );
          // No usable row remains in the text area, so this fragment starts the next area.
          if( Double.isNaN( nextLineOffset ) ) {
            hasSoftPageBreak =
                createSoftBreak( fragmentInformation, line, spacing, textFragmentInformations.indexOf( fragmentInformation ) );
            break;
          }
          offsetY = nextLineOffset;
        }
        i--;
        continue;
      } else {
        // Left/Right Text area (if no anchors, the text area is a full rectangle the size of all width and height)
        boolean isRightToLeft = pa.isBidirectional();
        // Each free segment is its own rectangle; an anchor in the middle of a row produces two.
        List<Rectangle2D> lineTextAreas = getTextAreas( line );
        if( usesLogicalRtlTabCoordinates ) {
          lineTextAreas = createLogicalRtlTextAreas( lineTextAreas, tabStop.getStartPosition(), textArea.getMaxX() );
        }
        // Several fit heuristics below only apply when the row has one free segment.
        boolean lineHasSingleFreeSegment = lineTextAreas.size() == 1;
        Queue<Rectangle2D> textAreas = new LinkedList<>( lineTextAreas );
        // Right-to-left rows consume the segments from the right, so the queue order is reversed.
        if( isRightToLeft ) {
          // switch order of areas
          Collections.reverse( (LinkedList<Rectangle2D>) textAreas );
        }
        // currently only one text area is design
        // draw text maybe with tabs
        double newHeight = -1;
        // This is the index in the fragment informations instance
        double clearContinuationOffset = Double.NaN;
        // endIndex is the last fragment belonging to this row; it starts at i and is moved back
        // when a fragment must go to the next row.
        int endIndex = i;
        // Once a split or sequence fit forces a break, the loop condition stops the row just
        // before this index.
        int forcedSequenceBreakIndex = -1;
        loop3:
        for( int i2 = i; i2 < textFragmentInformations.size() && i2 != forcedSequenceBreakIndex; i2++ ) {
          FragmentInformation currentText = textFragmentInformations.get( i2 );
          if( !currentText.isAnchor() ) {
            // we can has more than one textAreas to one line depending on anchors
            // check if one line is complete stored
            if( isHardBreak( currentText, context ) ) {
              hasHardPageBreak = createHardBreak( currentText, line, textAreas.peek(), textArea, offsetY, spacing, i2 );
              break loop1;
            } else if( currentText.getText().contains( Character.toString( LINEBREAK ) ) ) {
              // LineBreak has ended the line
              endIndex = i2;
              newHeight = Math.max( newHeight, currentText.getLineHeight() );
              currentText.setLine( line );
              currentText.setTextField( textAreas.peek() );
              // A break with a clear setting yields an offset below the cleared anchors, measured
              // from the next row's top; it is applied after the row advance is added.
              if( currentText.getParent() instanceof BreakTextRowElement breakElement ) {
                clearContinuationOffset =
                    new ParagraphBreakClearResolver().resolve( breakElement.getClear(), isRightToLeft, offsetY + textHeight, textArea, anchors,
                                                               context );
              }
              break;
            }

            // Tries the fragment against the head segment; placing it continues with the next
            // fragment, while a misfit polls the segment and tries the next one until none remain.
            do {
              if( textAreas.peek() == null ) {
                continue loop3;
              }
              // Text area for one line
              Rectangle2D peek = textAreas.peek();
              // peekCopy keeps the segment as it was before this fragment, because aligned-tab
              // branches measure from its start and may restore it.
              Rectangle2D peekCopy = new Rectangle2D.Double();
              peekCopy.setFrame( peek );
              boolean hasTab = currentText.getText().contains( Character.toString( TAB ) );
              double textWidth = currentText.getWidth();
              // In right-to-left rows the numbering marker, and below the tab after it, get
              // zero-width fields at the segment start and consume no width.
              if( isRightToLeft && i2 == numberingMarkerIndex ) {
                currentText.setLine( line );
                currentText.setTextField( new Rectangle2D.Double( peek.getX(), peek.getY(), 0, peek.getHeight() ) );
                newHeight = Math.max( newHeight, currentText.getLineHeight() );
                endIndex = i2;
                continue loop3;
              }
              if( hasTab ) {
                if( isRightToLeft && i2 == numberingMarkerIndex + 1 ) {
                  currentText.setLine( line );
                  currentText.setTextField( new Rectangle2D.Double( peek.getX(), peek.getY(), 0, peek.getHeight() ) );
                  newHeight = Math.max( newHeight, currentText.getLineHeight() );
                  endIndex = i2;
                  continue loop3;
                }
                currentText.setLine( line );
                currentText.setTextField( peek.getBounds2D() );
                newHeight = Math.max( newHeight, currentText.getLineHeight() );
                // there is a tab flag in the text
                double nextTabStopPosition = tabStop.getNextTabStopPosition( peek.getX() );
                double tabStopPosition = tabStop.getNextTabStopPosition( textArea.getX() );
                STTabJc.Enum aligmnent = tabStop.getAligmnent( peek.getX() );
                if( currentText instanceof TextFragmentInformation textFragment ) {
                  // Text fragments remember the resolved alignment and target, which later tab
                  // handling reads.
                  textFragment.setResolvedTab( aligmnent, nextTabStopPosition );
                }
                boolean alignsAroundTabTarget =
                    aligmnent == STTabJc.RIGHT || aligmnent == STTabJc.CENTER || aligmnent == STTabJc.DECIMAL;

                endIndex = i2;
                // Without automatic wrapping the text after the tab is placed in one step with no
                // overflow checks; each placed non-anchor fragment raises the row height, and the
                // loop continues after the last placed one.
                if( !context.isAutomaticTextWrappingAllowed() ) {
                  int tabIndex = i2;
                  int lastPlacedIndex = placeUnwrappedTabContent( textFragmentInformations, tabIndex, line, peek, nextTabStopPosition, aligmnent );
                  for( int placedIndex = tabIndex + 1; placedIndex <= lastPlacedIndex; placedIndex++ ) {
                    FragmentInformation placed = textFragmentInformations.get( placedIndex );
                    if( !placed.isAnchor() ) {
                      newHeight = Math.max( newHeight, placed.getLineHeight() );
                    }
                  }
                  i2 = lastPlacedIndex;
                  endIndex = lastPlacedIndex;
                  continue loop3;
                } else if( alignsAroundTabTarget || tabStopPosition < textArea.getX() + textArea.getWidth() ) {
                  // this is a real tab (not need to check for text that crosses tab!)
                  if( i2 + 1 < textFragmentInformations.size() ) {
                    // Right-to-left tabs move the segment's left edge to the stop and keep its
                    // right edge; left-to-right aligned tabs leave the segment unchanged because
                    // their text is aligned separately below.
                    if( isRightToLeft || alignsAroundTabTarget ) {
                      if( isRightToLeft ) {
                        peek.setFrame( nextTabStopPosition, peek.getY(), peek.getX() + peek.getWidth() - nextTabStopPosition,
                                       peek.getHeight() );
                      }
                    } else {
                      // A left tab in a left-to-right row moves to the segment containing the stop
                      // and trims it to start there. If no segment does, the row ends; when the
                      // tab is not the row's first fragment and the stop lies past the right edge
                      // or the next fragment is no tab, the tab itself goes to the next row.
                      peek = moveToTabTarget( textAreas, nextTabStopPosition );
                      if( peek == null ) {
                        FragmentInformation nextFragment = textFragmentInformations.get( i2 + 1 );
                        boolean crossesLineEdge = nextTabStopPosition > textArea.getMaxX() + 0.01;
                        if( i2 > i && ( crossesLineEdge || !nextFragment.getText().contains( Character.toString( TAB ) ) ) ) {
                          // this is a special case for mutlicolumn
                          endIndex = i2 - 1;
                        }
                        break loop3;
                      }
                    }
                    FragmentInformation nextText = textFragmentInformations.get( i2 + 1 );
                    // next text has also some tabs
                    if( nextText.getText().contains( Character.toString( TAB ) ) ) {
                      if( !isRightToLeft && alignsAroundTabTarget ) {
                        peek = moveToTabTarget( textAreas, nextTabStopPosition );
                      }
                      if( peek == null || peek.getWidth() <= 0 ) {
                        // there is no more tab
                        break loop3;
                      }
                      continue loop3;
                    } else {
                      // From here textWidth is the width of the text after the tab, which is what
                      // has to fit.
                      textWidth = nextText.getWidth();
                    }
                    // For a segment starting at 50, stop 200 and a text area from 0 to 400:
                    // availableTabWidth is 150 (segment start to stop) and availableAfterTabWidth
                    // is 200 (stop to right edge). diffWidth is the tab's own field width for
                    // right and center stops and, for all others, the distance from the first stop
                    // to the right edge.
                    double availableLineWidth = currentText.getTextField().getWidth();

                    double availableTabWidth = nextTabStopPosition - peekCopy.getX();
                    double availableAfterTabWidth = textArea.getX() + textArea.getWidth() - nextTabStopPosition;
                    // this variable is correct if the next text has not more space then the page width
                    double diffWidth = aligmnent.intValue() == STTabJc.INT_RIGHT || aligmnent.intValue() == STTabJc.INT_CENTER ? availableLineWidth : textArea.getX() + textArea.getWidth() - tabStopPosition;

                    // i2 now points at the fragment after the tab; below, endIndex i2 - 1 ends the
                    // row after the tab and i2 - 2 ends it before the tab.
                    i2++;
                    // now we can travel all tabs elements
                    currentText = textFragmentInformations.get( i2 );
                    // The text after the tab is wider than diffWidth: a single character moves to
                    // the next row; otherwise automatic hyphenation may split it (i2 -= 2 makes
                    // the loop revisit the tab) or defer it, and failing both it is split at
                    // diffWidth and the row is forced to end after the first piece.
                    if( diffWidth < textWidth ) {
                      if( currentText.isSingleCharacter() ) {
                        // One word can width more then the page width
                        // we must create a special implementation for tab positions
                        endIndex = i2 - 1;
                        break loop3;
                      }
                      AutomaticHyphenationResult automaticHyphenationResult =
                          prepareAutomaticHyphenation( textFragmentInformations, i2, Math.abs( diffWidth ), pa, context,
                                                       consecutiveHyphenatedLines, true );
                      if( automaticHyphenationResult == AutomaticHyphenationResult.SPLIT ) {
                        i2 -= 2;
                        continue loop3;
                      }
                      if( automaticHyphenationResult == AutomaticHyphenationResult.DEFER_TO_NEXT_LINE ) {
                        break loop3;
                      }
                      List<FragmentInformation> splittedFragment = currentText.splittFragment( Math.abs( diffWidth ) );
                      textFragmentInformations.addAll( i2, splittedFragment );
                      textFragmentInformations.remove( currentText );
                      forcedSequenceBreakIndex = i2 + 1;
                      i2--;
                      continue loop3;
                    } else if( ( aligmnent.intValue() == STTabJc.INT_LEFT && peek.getWidth() < textWidth ) ||
                               ( ( aligmnent.intValue() == STTabJc.INT_RIGHT || aligmnent.intValue() == STTabJc.INT_CENTER ) &&
                                 diffWidth < textWidth ) ) {
                      // text does not fit between previous tab and tab that follows
                      endIndex = i2 - 2;
                      break loop3;
                    }
                    // this is the align mode for the next x texts
                    if( aligmnent.intValue() == STTabJc.INT_DECIMAL || aligmnent.intValue() == STTabJc.INT_CENTER ||
                        aligmnent.intValue() == STTabJc.INT_RIGHT ) {

                      ArrayList<FragmentInformation> tabsTextFragments = new ArrayList<>();
                      double textWidthForTab = 0;
                      for( int i3 = i2; i3 < textFragmentInformations.size(); i3++ ) {
                        FragmentInformation tabFragment = textFragmentInformations.get( i3 );
                        // tab or pagebreak or new line
                        if( tabFragment.getText().equals( Character.toString( TAB ) ) ||
                            tabFragment.getText().equals( Character.toString( PAGEBREAK ) ) ||
                            tabFragment.getText().equals( Character.toString( COLUMNBREAK ) ) ||
                            tabFragment.getText().equals( Character.toString( LINEBREAK ) ) ) {
                          break;
                        }
                        textWidthForTab += tabFragment.getWidth();
                        if( diffWidth >= textWidthForTab ) {
                          tabsTextFragments.add( tabFragment );
                          tabFragment.setLine( line );
                        } else {
                          textWidthForTab -= tabFragment.getWidth();
                          // The text width width in diff.specified
                          break;
                        }
                      }
                      // Nothing fits after the tab, so the row ends after it.
                      if( tabsTextFragments.isEmpty() ) {
                        endIndex = i2 - 1;
                        break loop3;
                      } else if( aligmnent.intValue() == STTabJc.INT_RIGHT && textWidthForTab < availableTabWidth ) {
                        // first text is fit the width
                        doAlignment( tabsTextFragments, STJc.RIGHT, false,
                                     new Area( new Rectangle2D.Double( peekCopy.getX(), peekCopy.getY(), availableTabWidth,
                                                                       peekCopy.getHeight() ) ) );
                        TabAnchorResult anchorResult =
                            reflowAlignedTab( textFragmentInformations, tabsTextFragments, line, baseArea, textArea, anchors, context,
                                              pa.isBidirectional(), paragraphAnchors, offsetY, textHeight, lineIndent, anchorLineReference,
                                              STTabJc.RIGHT, nextTabStopPosition );
                        baseArea = anchorResult.baseArea();
                        if( !tabsTextFragments.isEmpty() ) {
                          i2 = textFragmentInformations.indexOf( tabsTextFragments.get( tabsTextFragments.size() - 1 ) );
                        }
                        endIndex = i2;
                        double remainingWidth = Math.max( 0, peekCopy.getMaxX() - nextTabStopPosition );
                        peek.setFrame( nextTabStopPosition, peek.getY(), remainingWidth, peek.getHeight() );
                        continue loop3;
                      } else if( ( aligmnent.intValue() == STTabJc.INT_RIGHT && textWidthForTab > availableTabWidth ) ||
                                 ( aligmnent.intValue() == STTabJc.INT_CENTER && availableTabWidth <= availableAfterTabWidth &&
                                   textWidthForTab / 2d > availableTabWidth ) ) {
                        // content of line text width is greater then center or right tab position
                        // text does not fit in line, not need to peek the next tab
                        peek.setFrame( peekCopy );
                        i2--;
                        continue loop3;
                      } else if( ( aligmnent.intValue() == STTabJc.INT_CENTER &&
                                   availableTabWidth >= availableAfterTabWidth && ( textWidthForTab / 2d ) > availableAfterTabWidth ) ) {
                        // CENTER
                        // first text width of line text is greater then the rest
                        // right tab position (RIGHT position is not in analyse conext)
                        doAlignment( tabsTextFragments, STJc.RIGHT, false, new Area( peekCopy ) );
                        TabAnchorResult anchorResult =
                            reflowAlignedTab( textFragmentInformations, tabsTextFragments, line, baseArea, textArea, anchors, context,
                                              pa.isBidirectional(), paragraphAnchors, offsetY, textHeight, lineIndent, anchorLineReference,
                                              STTabJc.RIGHT, nextTabStopPosition );
                        baseArea = anchorResult.baseArea();
                        if( !tabsTextFragments.isEmpty() ) {
                          FragmentInformation lastFragment = tabsTextFragments.get( tabsTextFragments.size() - 1 );
                          i2 = textFragmentInformations.indexOf( lastFragment );
                          double x = ( lastFragment.getTextField() != null ? lastFragment.getTextField().getX() : peek.getX() ) +
                                     lastFragment.getWidth();
                          double width = Math.max( 0, peekCopy.getMaxX() - x );
                          peek.setFrame( x, peek.getY(), width, peek.getHeight() );
                        }
                        endIndex = i2;
                        continue loop3;
                      } else if( aligmnent.intValue() == STTabJc.INT_CENTER ) {
                        double widthLeftOrRight = Math.min( availableTabWidth, availableAfterTabWidth );
                        Area centerLine =
                            new Area( new Rectangle2D.Double( nextTabStopPosition - widthLeftOrRight, line.getBounds2D().getY(),
                                                              widthLeftOrRight * 2.0, line.getBounds2D().getHeight() ) );

                        // text fits in
                        doAlignment( tabsTextFragments, STJc.CENTER, false, centerLine );
                        TabAnchorResult anchorResult =
                            reflowAlignedTab( textFragmentInformations, tabsTextFragments, line, baseArea, textArea, anchors, context,
                                              pa.isBidirectional(), paragraphAnchors, offsetY, textHeight, lineIndent, anchorLineReference,
                                              STTabJc.CENTER, nextTabStopPosition );
                        baseArea = anchorResult.baseArea();
                        if( !tabsTextFragments.isEmpty() ) {
                          FragmentInformation lastFragment = tabsTextFragments.get( tabsTextFragments.size() - 1 );
                          i2 = textFragmentInformations.indexOf( lastFragment );
                          double x = ( lastFragment.getTextField() != null ? lastFragment.getTextField().getX() : peek.getX() ) +
                                     lastFragment.getWidth();
                          double width = peek.getX() + peek.getWidth() - x;
                          peek.setFrame( x, peek.getY(), width, peek.getHeight() );
                        }
                        endIndex = i2;
                        continue loop3;
                      } else if( aligmnent.intValue() == STTabJc.INT_DECIMAL ) {
                        double textEnd = alignDecimalTab( tabsTextFragments, nextTabStopPosition, line );
                        TabAnchorResult anchorResult =
                            reflowAlignedTab( textFragmentInformations, tabsTextFragments, line, baseArea, textArea, anchors, context,
                                              pa.isBidirectional(), paragraphAnchors, offsetY, textHeight, lineIndent, anchorLineReference,
                                              STTabJc.DECIMAL, nextTabStopPosition );
                        baseArea = anchorResult.baseArea();
                        if( Double.isFinite( anchorResult.textEnd() ) ) {
                          textEnd = anchorResult.textEnd();
                        }
                        if( !tabsTextFragments.isEmpty() ) {
                          i2 = textFragmentInformations.indexOf( tabsTextFragments.get( tabsTextFragments.size() - 1 ) );
                          double remainingWidth = peek.getMaxX() - textEnd;
                          peek.setFrame( textEnd, peek.getY(), remainingWidth, peek.getHeight() );
                        }
                        endIndex = i2;
                        continue loop3;
                      }
                    }

                  } else {
                    // the last text has also a tab
                    break loop3;
                  }
                } else {
                  // the tab stop is behind the line end
                  break loop3;
                }
              }
              // Without automatic wrapping every non-tab fragment is placed at the current X with
              // its own width, even past the segment end, and the segment shrinks to what is left,
              // never below zero.
              if( !context.isAutomaticTextWrappingAllowed() && !hasTab ) {
                if( currentText instanceof TextFragmentInformation textFragment ) {
                  textFragment.setOverflowPunctuationHanging( false );
                }
                double rightEdge = peek.getMaxX();
                double nextX = peek.getX() + textWidth;
                currentText.setLine( line );
                currentText.setTextField( new Rectangle2D.Double( peek.getX(), peek.getY(), textWidth, peek.getHeight() ) );
                endIndex = i2;
                newHeight = Math.max( newHeight, currentText.getLineHeight() );
                peek.setFrame( nextX, peek.getY(), Math.max( 0, rightEdge - nextX ), peek.getHeight() );
                continue loop3;
              } else if( currentText instanceof TextFragmentInformation ) {
                resolveSoftHyphenForRemainingLine( textFragmentInformations, i2, textAreas, pa, context );
                textWidth = currentText.getWidth();
              }
              // On a row with one free segment, a fragment wider than the segment that may be
              // followed by a break, or by hanging punctuation after East Asian text, first tries
              // to drop its East Asian boundary advance to fit.
              if( lineHasSingleFreeSegment && currentText instanceof TextFragmentInformation textFragment &&
                  i2 + 1 < textFragmentInformations.size() &&
                  ( hasLineBreakOpportunity( currentText, textFragmentInformations.get( i2 + 1 ), pa, context ) ||
                    ( supportsOverflowPunctuation( pa, context ) && isOverflowPunctuation( textFragmentInformations.get( i2 + 1 ) ) &&
                      hasEastAsianOverflowPredecessor( currentText ) ) ) && textWidth > peek.getWidth() &&
                  textFragment.trimEastAsianBoundaryAdvanceToFit( peek.getWidth() ) ) {
                textWidth = currentText.getWidth();
              }
              // A too-wide fragment ending in overflow punctuation after East Asian text is split
              // before that punctuation, and the loop retries the first piece.
              if( splitTerminalOverflowPunctuationFragment( textFragmentInformations, i2, pa, context, peek ) ) {
                i2--;
                continue loop3;
              }
              // The width that must fit is the whole unbreakable run from here, or the run up to a
              // pending forced break, minus the width of punctuation that may hang past the
              // segment end.
              double fullLineWidth = textArea.getWidth() - lineIndent;
              double requiredSegmentWidth = forcedSequenceBreakIndex > i2
                  ? getSequenceWidthUntil( textFragmentInformations, i2, forcedSequenceBreakIndex )
                  : getUnbreakableSequenceWidth( textFragmentInformations, i2, pa, context );
              double overflowPunctuationAllowance = getOverflowPunctuationAllowance( textFragmentInformations, i2, pa, context, line, peek );
              requiredSegmentWidth = Math.max( 0, requiredSegmentWidth - overflowPunctuationAllowance );
              boolean hangsCurrentPunctuation = overflowPunctuationAllowance > 0 && isOverflowPunctuation( currentText ) &&
                                                textWidth > peek.getWidth() + 0.01;
              // exceedsFullLine: the fragment alone is wider than a full row.
              // exceedsAnchorSegment: the run does not fit this segment, the segment starts at a
              // free edge, the row has one segment and no later one takes the run.
              // requiresPhysicalBreak: fragment or run overflows and no later segment fits.
              // anchorRestrictedSegment: the segment starts at a free edge but is narrower than a
              // full row.
              boolean exceedsFullLine = textWidth > fullLineWidth;
              boolean exceedsAnchorSegment = requiredSegmentWidth > peek.getWidth() && startsAtFreeSegment( line, peek ) && lineHasSingleFreeSegment && !laterSegmentFits( textAreas, requiredSegmentWidth );
              boolean requiresPhysicalBreak = ( textWidth > peek.getWidth() + 0.01 || requiredSegmentWidth > peek.getWidth() + 0.01 ) && !laterSegmentFits( textAreas, requiredSegmentWidth );
              boolean anchorRestrictedSegment = startsAtFreeSegment( line, peek ) && peek.getWidth() + 0.01 < fullLineWidth;
              // Automatic hyphenation is tried only when a break is needed and the segment is not
              // narrowed by an anchor; endIndex < i2 tells it whether earlier content already sits
              // on this row, which permits deferring the word.
              if( requiresPhysicalBreak && !anchorRestrictedSegment ) {
                AutomaticHyphenationResult automaticHyphenationResult =
                    prepareAutomaticHyphenation( textFragmentInformations, i2, peek.getWidth(), pa, context, consecutiveHyphenatedLines,
                                                 endIndex < i2 );
                if( automaticHyphenationResult == AutomaticHyphenationResult.SPLIT ) {
                  i2--;
                  continue loop3;
                }
                if( automaticHyphenationResult == AutomaticHyphenationResult.DEFER_TO_NEXT_LINE ) {
                  break loop3;
                }
              }
              // A run wider than the segment whose first fragment still fits is cut so its leading
              // part fills the segment: either a fragment in it is split and retried, or the row
              // is forced to end before the first fragment that does not fit.
              if( exceedsAnchorSegment && textWidth <= peek.getWidth() ) {
                UnbreakableSequenceFit sequenceFit =
                    prepareUnbreakableSequenceToFit( textFragmentInformations, i2, peek.getWidth(), pa, context );
                if( sequenceFit.fragmentSplit() ) {
                  i2--;
                  continue loop3;
                }
                if( sequenceFit.breakBeforeIndex() >= 0 ) {
                  forcedSequenceBreakIndex = sequenceFit.breakBeforeIndex();
                  requiredSegmentWidth = getSequenceWidthUntil( textFragmentInformations, i2, forcedSequenceBreakIndex );
                  exceedsAnchorSegment = false;
                }
              }
              // Hanging punctuation is placed with its full width past the segment end and closes
              // that segment; the row ends when no further segment remains.
              if( hangsCurrentPunctuation ) {
                TextFragmentInformation textFragment = (TextFragmentInformation) currentText;
                textFragment.setOverflowPunctuationHanging( true );
                currentText.setLine( line );
                currentText.setTextField( new Rectangle2D.Double( peek.getX(), peek.getY(), textWidth, peek.getHeight() ) );
                endIndex = i2;
                newHeight = Math.max( newHeight, currentText.getLineHeight() );
                textAreas.poll();
                if( textAreas.peek() == null ) {
                  break loop3;
                }
                continue loop3;
              } else if( ( exceedsFullLine || exceedsAnchorSegment ) && !currentText.isSingleCharacter() ) {
                // This fragment must be splitted (could be that the split is only 1 character but then it measn its a large character!)
                double splitWidth = exceedsFullLine ? fullLineWidth : peek.getWidth();
                List<FragmentInformation> splittedFragment = currentText.splittFragment( splitWidth );
                if( splittedFragment.size() == 1 ) {
                  // No need that the fragment has a width to the complete row width!
                  continue loop3;
                }
                textFragmentInformations.addAll( i2, splittedFragment );
                textFragmentInformations.remove( currentText );
                i2--;
                continue loop3;
              } else if( textArea.getWidth() == peek.getWidth() && textWidth > textArea.getWidth() && currentText.isSingleCharacter() ) {
                // It is not possible to create a split because the text is greater than the page width (this can only work if this is a single character!)
                currentText.setLine( line );
                currentText.setTextField( peek.getBounds2D() );
                endIndex = i2;
                // Try to give back all additional characters the same length (so overlapping textes can also used)
                for( int j = i2 + 1; j < textFragmentInformations.size(); j++ ) {
                  FragmentInformation nextElement = textFragmentInformations.get( j );
                  if( !nextElement.canOverlappedBorder() ) {
                    break;
                  }
                  nextElement.setLine( line );
                  nextElement.setTextField( new Rectangle2D.Double( line.getBounds2D().getX() + currentText.getWidth(),
                                                                    line.getBounds2D().getY(), nextElement.getWidth(),
                                                                    line.getBounds2D().getHeight() ) );
                  endIndex = j;
                }
                break loop3;
              } else if( peek.getWidth() >= requiredSegmentWidth || ( overflowPunctuationAllowance > 0 &&
                                                                      peek.getWidth() + 0.01 >= requiredSegmentWidth ) ||
                         ( currentText.isSingleCharacter() &&
                           ParagraphTextSplitter.isWordBreakableSpace( currentText.getText().codePointAt( 0 ) ) ) ) {
                // Fragment fits in this text area
                if( currentText instanceof TextFragmentInformation textFragment ) {
                  textFragment.setOverflowPunctuationHanging( false );
                }
                currentText.setLine( line );
                currentText.setTextField( peek.getBounds2D() );
                endIndex = i2;
                if( !currentText.isAnchor() ) {
                  newHeight = Math.max( newHeight, currentText.getLineHeight() );
                }
                // The segment's left edge advances by the fragment width so the next fragment
                // starts right after it.
                peek.setFrame( peek.getX() + textWidth, peek.getY(), peek.getWidth() - textWidth, peek.getHeight() );
                continue loop3;
              } else {
                // Check if a next text Area has more width, so that the rest fits better.
                textAreas.poll();
              }
            } while( textAreas.peek() != null );
            // The fragment fitted no remaining segment, so the row ends; if endIndex still points
            // at it, it is handed back to the next row.
            if( endIndex == i2 ) {
              // last check, that the end index is only in add mode, if the text is draw
              // Also a switch to the next line is necessary
              endIndex--;
            }
            // A footnote reference that did not fit also takes the fragment before it to the next
            // row.
            if( currentText.getParent().getElementType() == ParagraphElement.ParagraphElementType.FootnoteReference ) {
              endIndex--;
            }
            break;
          } else {
            AreaObjects objects = new AreaObjects();
            if( anchors != null ) {
              anchors.getElements( objects );
            }
            List<Drawing> interuptedText = objects.getDrawingElements();
            boolean needRelayout = !context.isRelayout() && !interuptedText.contains( currentText.getParent() );
            boolean isSet = anchorHandling( textFragmentInformations, i2, line, textAreas.peek(), textArea, anchors );
            if( !isSet ) {
              break;
            }
            // Recalculate textarea depending on anchors
            baseArea = getFreeTextArea( textArea, anchors, context, pa.isBidirectional(), paragraphAnchors );
            Drawing drawing = (Drawing) currentText.getParent();
            Rectangle2D drawingBounds = drawing.getCalcBoundsShape( context ).getBounds2D();
            // Same relayout rule as for an anchor at a row start: a new drawing above this row and
            // narrower than the page returns only a RELAYOUT element.
            if( needRelayout && drawingBounds.getY() < line.getBounds2D().getY() &&
                drawingBounds.getWidth() < context.getPageLayout().getPageWidth() ) {
              result.add( new PositionedParagraphElementImpl( Type.RELAYOUT, null, null, 0 ) );
              return result;
            }
          }
        }
        // Add some higher height for the line end
        if( newHeight != -1 && newHeight != textHeight ) {
          // @todo: Find a better (faster) way to do a recalculation of the previous line information
          for( int i2 = i; i2 <= endIndex; i2++ ) {
            FragmentInformation clearFragmentInfo = textFragmentInformations.get( i2 );
            clearFragmentInfo.setLine( null );
            clearFragmentInfo.setTextField( null );
          }
          textHeight = newHeight;
          i--;
          LOGGER.debug( "Line must recalculate!" );
          progress.recalculateLine();
          continue;
        } else {
          progress.acceptLine();
          // it is not correct to fix the textheight,
          // because a tabs with alignment can take a big height but the next line can also 0.20 height and not a 5 height
          // possible alternative logik can be change if all lines have not the same height
          double tmpHeight = endIndex > i ? textFragmentInformations.subList( i, endIndex + 1 ).stream()
              .mapToDouble( ti -> ti.isAnchor() ? 0.0 : ti.getLineHeight() )
              .max()
              .getAsDouble() : 0.0;
          double lineHeight = tmpHeight == 0 ? textHeight : tmpHeight;
          // Inline objects can raise the advance so text descent below their baseline still fits.
          lineHeight =
              resolveInlineObjectFlowHeight( lineHeight, textFragmentInformations, line, spacing, pa, context );
          // On the first line, a numbering marker whose body did not land on the same row or free
          // segment moves down with it: their fields are cleared, the row advances and layout
          // restarts at the marker.
          if( firstLine &&
              isDetachedNumberingPrefix( textFragmentInformations, numberingMarkerIndex, endIndex, line ) ) {
            for( int elemIndex = numberingMarkerIndex; elemIndex <= endIndex; elemIndex++ ) {
              FragmentInformation element = textFragmentInformations.get( elemIndex );
              element.setLine( null );
              element.setTextField( null );
            }
            offsetY += lineHeight;
            i = numberingMarkerIndex - 1;
            continue;
          }
          // Only rows that placed at least one non-anchor fragment end the first line and update
          // the hyphenated-row count.
          boolean lineContainsParagraphContent = false;
          for( int elemIndex = lineStartIndex; elemIndex <= endIndex; elemIndex++ ) {
            FragmentInformation element = textFragmentInformations.get( elemIndex );
            if( !element.isAnchor() && element.getTextField() != null ) {
              lineContainsParagraphContent = true;
              break;
            }
          }
          offsetY += lineHeight;
          // A clear break moves the next row down to the cleared offset when that is lower.
          if( Double.isFinite( clearContinuationOffset ) ) {
            offsetY = Math.max( offsetY, clearContinuationOffset );
          }

          // Move anchored objects by their distance to the text line-height, if they are inner in a text
          for( int elemIndex = lineStartIndex; elemIndex <= endIndex; elemIndex++ ) {
            FragmentInformation element = textFragmentInformations.get( elemIndex );
            if( ( element.isAnchor() ) ) {
              // Object is inner in text and need a move (if it has a distance to others
              Drawing drawingElement = (Drawing) element.getParent();
              DrawingElement content = drawingElement.getContent();
              // Only simple shapes contribute a border width; other drawings use 0.
              double borderLineWidth = content instanceof SimpleShape s ? s.getBasicStrokeData().getBorderLineWidth() : 0;
              // Odd and even pages are told apart by the page number within the section.
              boolean oddPage = context.getInSectionPageNumber() % 2 != 0;
              double drawingElementHeight = drawingElement.getHeightValue().calculateValue( context.getPageLayout(), oddPage );
              boolean lastLine = endIndex == textFragmentInformations.size() - 1;
              Anchor.LinePosition linePosition = Anchor.LinePosition.getLinePosition( firstLine, lastLine );
              double drawingElementOffsetY =
                  drawingElement.getAnchorVertical()
                      .calculateVerticalOffsetForElementAnchoredToLine( lineHeight, spacing, linePosition, drawingElementHeight,
                                                                        borderLineWidth, oddPage );
              if( drawingElementOffsetY != 0 ) {
                drawingElement.move( 0, drawingElementOffsetY );
              }
            }
          }

          if( lineContainsParagraphContent ) {
            // Counts consecutive rows ending in an automatic hyphen and resets on any other row;
            // prepareAutomaticHyphenation compares it with the document's limit.
            consecutiveHyphenatedLines = lineEndsWithAutomaticHyphenation( textFragmentInformations, lineStartIndex, endIndex ) ? consecutiveHyphenatedLines + 1 : 0;
            firstLine = false;
          }
          // Continue after the finished row; the loop increment moves i to endIndex + 1.
          i = endIndex;
          lineStartIndex = endIndex + 1;
        }
      }
    }
    // Runs after line breaking, once each fragment's final line is known.
    trimWrappedEastAsianBoundaryAdvances( textFragmentInformations );
    // here are all rows calculated, but not the alignment
    HashMap<Area, List<FragmentInformation>> lineToTextFragments = new HashMap<>();
    Area lastParagraphLine = null;
    // Grouping stops at the first fragment without a text field; it and every later fragment go to
    // the next area.
    for( FragmentInformation textFragmentInformation : textFragmentInformations ) {
      List<FragmentInformation> lineTexts = lineToTextFragments.computeIfAbsent( textFragmentInformation.getLine(), k -> new ArrayList<>() );
      if( textFragmentInformation.getTextField() != null ) {
        // this is not over the page border
        if( lastParagraphLine == null ) {
          lastParagraphLine = textFragmentInformation.getLine();
        } else if( lastParagraphLine.getBounds2D().getY() < textFragmentInformation.getLine().getBounds2D().getY() &&
                   !textFragmentInformation.getText().equals( "\uF000" ) ) {
          // PageBreaks must not set the lastParagraphLine wrong
          lastParagraphLine = textFragmentInformation.getLine();
        }
        lineTexts.add( textFragmentInformation );
      } else {
        // last fragment was not added
        // PageBreaks must not set the lastParagraphLine wrong
        if( !textFragmentInformation.getText().equals( "\uF000" ) ) {
          lastParagraphLine = null;
        }
        break;
      }
    }
    // The row holding the numbering marker is aligned as the numbered first row.
    Area numberingLine = numberingMarkerIndex >= 0 ? textFragmentInformations.get( numberingMarkerIndex ).getLine() : null;
    List<FragmentInformation> numberedParagraphLine = numberingLine == null ? null : lineToTextFragments.get( numberingLine );
    resolveSoftHyphenActivation( textFragmentInformations );
    // Rows ending in a manual line break stay unexpanded under distributed alignment unless all
    // rows are distributed, and otherwise as the compatibility setting says.
    boolean doNotExpandManualBreakLine = shouldNotExpandManualBreakLine( context );
    boolean distributedAlignment = "distribute".equalsIgnoreCase( pa.getHorizontalAlign().toString() );
    // Distributed alignment covers every row, the last one included, when the document has run
    // defaults.
    boolean distributeAllRows = distributedAlignment && context.getDocumentProperties().getStyleDefaults().hasDocumentRunDefaults();
    STJc.Enum paragraphAlignment =
        usesLogicalRtlTabCoordinates ? mirrorHorizontalAlignment( pa.getHorizontalAlign() ) : pa.getHorizontalAlign();
    // Each row is aligned once; the paragraph's final row and unexpanded manual-break rows are
    // passed as last rows.
    for( List<FragmentInformation> value : lineToTextFragments.values() ) {
      boolean terminalManualBreakLine = endsWithManualLineBreak( value ) &&
                                        ( distributedAlignment ? !distributeAllRows : doNotExpandManualBreakLine );
      boolean terminalParagraphLine = lineToTextFragments.get( lastParagraphLine ) == value && !distributeAllRows;
      doAlignment( value, paragraphAlignment, value == numberedParagraphLine && paragraphHasFirstLine, terminalParagraphLine || terminalManualBreakLine );
    }
    // Tab fill text is computed only outside debug mode, up to the text area's right edge.
    if( !isDebugMode ) {
      fillTabs( textFragmentInformations, tabStop, textArea.getX() + textArea.getWidth() );
    }
    // After horizontal alignment each row is adjusted for bidirectional order and the hanging
    // indent, then its numbering marker is shifted by its justification.
    Indent resolvedIndent = DocumentGridLayout.resolveIndent( pa, context );
    ParagraphAlignment bidirectionalAlignment = new ParagraphAlignment();
    for( List<FragmentInformation> value : lineToTextFragments.values() ) {
      boolean numberedFirstLine = value == numberedParagraphLine && paragraphHasFirstLine;
      bidirectionalAlignment.alignBidirectional( value, pa.isBidirectional(), numberedFirstLine, resolvedIndent.getHanging(),
                                                usesLogicalRtlTabCoordinates, tabStop.getStartPosition() );
      alignNumberingMarkerJustification( value, pa.isBidirectional() );
    }
    // hasLastElement tells whether the final fragment was placed; countLine counts emitted rows;
    // avaiableTextElements gathers unplaced fragments with a layouter for the widow/orphan trial
    // layout.
    boolean hasLastElement = false;
    HashMap<Double, Double> linePositionYToMaxDescend = new HashMap<>();
    Area lastLine = null;
    int countLine = 1;
    List<FragmentInformation> avaiableTextElements = new ArrayList<>();
    // Converts placed fragments to positioned elements in list order, inserting a LINEBREAK
    // between rows.
    for( int i = 0; i < textFragmentInformations.size(); i++ ) {
      FragmentInformation textFragmentInformation = textFragmentInformations.get( i );
      Rectangle2D textField = textFragmentInformation.getTextField();
      if( textField == null ) {
        if( textFragmentInformation.getLayouter() != null ) {
          // we need only fragments that has a layouter
          avaiableTextElements.add( textFragmentInformation );
        }
        continue;
      }
      Area currentLine = textFragmentInformation.getLine();
      // A LINEBREAK is emitted when the line instance changes and its bottom differs from the
      // previous one; anchor-only paragraphs get none.
      if( !anchorOnlyParagraph && lastLine != null && lastLine != currentLine &&
          lastLine.getBounds2D().getMaxY() != currentLine.getBounds2D().getMaxY() ) {
        PositionedParagraphElement breakElement = new PositionedParagraphElementImpl( Type.LINEBREAK, textFragmentInformation.getParent(), null, 0,
                                                                                      Double.NaN, Double.NaN,
                                                                                      textFragmentInformation.getSourceRange() );
        result.add( breakElement );
        countLine++;
      }
      lastLine = textFragmentInformation.getLine();
      PositionedParagraphElement rowTextPiece = textFragmentInformation.createPositionedElement( textArea.getX(), spacing );
      // The anchor-only paragraph mark is emitted as an OTHER element carrying its field's top and
      // height explicitly.
      if( textFragmentInformation == anchorOnlyParagraphMarkFragment ) {
        rowTextPiece = new PositionedParagraphElementImpl( Type.OTHER, rowTextPiece.getParent(), rowTextPiece.getElement(),
                                                           rowTextPiece.getIndexInTextFragmentInformation(), textField.getY(),
                                                           textField.getHeight(), rowTextPiece.getSourceRange() );
      }
      if( !( textFragmentInformation.isAnchor() ) ) {
        double lineYPosition = textField.getY();
        if( textFragmentInformation.getLayouter() != null ) {
          // text
          Double maxDescendForLine = linePositionYToMaxDescend.get( textField.getY() );
          if( maxDescendForLine == null ) {
            double maximumDescent = 0;
            double maximumContentDescent = 0;
            boolean hasDisplayableContent = false;
            for( int i2 = i; i2 < textFragmentInformations.size(); i2++ ) {
              FragmentInformation tmpFragmentInformation = textFragmentInformations.get( i2 );
              Rectangle2D tmpTextField = tmpFragmentInformation.getTextField();
              if( tmpTextField == null || textField.getY() != tmpTextField.getY() ) {
                break;
              }
              if( tmpFragmentInformation.getLayouter() != null ) {
                double descent = tmpFragmentInformation.getLayouter().getFontDimensions().getDescent();
                maximumDescent = Math.max( maximumDescent, descent );
                if( !tmpFragmentInformation.getText().trim().isEmpty() ) {
                  maximumContentDescent = Math.max( maximumContentDescent, descent );
                  hasDisplayableContent = true;
                }
              }
            }
            // Trailing tabs and explicit breaks can extend the fragment line to text that is never painted.
            // Such marker-only descents must not increase the visible baseline offset.
            maxDescendForLine = hasDisplayableContent ? maximumContentDescent : maximumDescent;
            linePositionYToMaxDescend.put( textField.getY(), maxDescendForLine );
          }
          // The field height includes line spacing, so dividing by the spacing factor gives the
          // content height. Example: field 24 and factor 1.5 give 16.
          double lineContentHeight = textField.getHeight() / spacing.getSpacingFactor();
          double inlineObjectBaseline = getInlineObjectBaseline( textFragmentInformations, currentLine );
          STTextAlignment.Enum textAlignment = pa.getTextAlignment();
          // TOP uses the field top, CENTER and BOTTOM place the fragment's line height within the
          // content height; otherwise an inline object baseline, or the content bottom minus
          // baseline height and row descent, fixes the text position.
          if( textAlignment == STTextAlignment.TOP ) {
            lineYPosition = textField.getY();
          } else if( textAlignment == STTextAlignment.CENTER ) {
            lineYPosition = textField.getY() + ( lineContentHeight - textFragmentInformation.getLineHeight() ) / 2;
          } else if( textAlignment == STTextAlignment.BOTTOM ) {
            lineYPosition = textField.getY() + lineContentHeight - textFragmentInformation.getLineHeight();
          } else if( inlineObjectBaseline > 0 ) {
            // Text shares the baseline of the tallest inline object on the row, and the element's
            // line height is raised when the flow height needs more.
            lineYPosition = textField.getY() + inlineObjectBaseline -
                            textFragmentInformation.getLayouter().getFontDimensions().getBaselineHeight();
            double flowLineHeight = resolveInlineObjectFlowHeight( rowTextPiece.getLineHeight(), textFragmentInformations, currentLine,
                                                                  spacing, pa, context );
            if( Double.isFinite( flowLineHeight ) &&
                ( !Double.isFinite( rowTextPiece.getLineHeight() ) || flowLineHeight > rowTextPiece.getLineHeight() ) ) {
              rowTextPiece = new PositionedParagraphElementImpl( rowTextPiece.getType(), rowTextPiece.getParent(), rowTextPiece.getElement(),
                                                                 rowTextPiece.getIndexInTextFragmentInformation(), rowTextPiece.getLineTop(),
                                                                 flowLineHeight, rowTextPiece.getSourceRange() );
            }
          } else {
            lineYPosition =
                textField.getY() + lineContentHeight - textFragmentInformation.getLayouter().getFontDimensions().getBaselineHeight() -
                maxDescendForLine;
          }
        } else if( textFragmentInformation instanceof DrawingFragmentInformation drawingFragment ) {
          lineYPosition += drawingFragment.getLineTopOffset();
        }
        Positionable rowElement = rowTextPiece.getElement();
        rowElement.setPageX( textField.getX() );
        rowElement.setPageY( lineYPosition );
      }

      result.add( rowTextPiece );
      // the following is true if the upper foreach was been interrupted
      hasLastElement = i + 1 == textFragmentInformations.size();
    }
    // A hard break is appended after everything placed before it.
    if( hasHardPageBreak != null ) {
      result.add( hasHardPageBreak );
    }

    // Nothing was emitted and the paragraph is the first content of its area: the first fragment
    // is forced onto a row at the top of the text area, using the whole text area as free area,
    // followed by a consuming soft break when more fragments exist.
    if( result.isEmpty() && pa.isFirstContent() ) {
      // Place the first fragment at the top of the text area
      FragmentInformation fragmentInformation = textFragmentInformations.get( 0 );
      double lineIndent = firstLine && indent > 0 ? indent : !firstLine && indent < 0 ? -1 * indent : 0;

      Area line = calcLine( new Area( textArea ), textArea, 0, fragmentInformation.getLineHeight(), lineIndent, pa.isBidirectional(),
                            anchorLineReference );
      fragmentInformation.setLine( line );
      fragmentInformation.setTextField( line.getBounds2D().getBounds2D() );
      PositionedParagraphElement rowTextPiece = fragmentInformation.createPositionedElement( textArea.getX(), spacing );
      rowTextPiece.getElement().setPageX( textArea.getX() );
      rowTextPiece.getElement().setPageY( textArea.getY() );
      result.add( rowTextPiece );
      if( textFragmentInformations.size() != 1 ) {
        result.add( new PositionedParagraphElementImpl( Type.SOFTBREAK, textFragmentInformations.get( 0 ).getParent(), null, 0, Double.NaN,
                                                        Double.NaN, fragmentInformation.getSourceRange() ).consumingSource() );
      }
      hasLastElement = true;
    } else if( hasSoftPageBreak != null ) {
      result.add( hasSoftPageBreak );
    }

    // Widow/orphan control, for a text paragraph that is not first content, does not start a new
    // page, lies in a page-breakable context and was not completely placed.
    if( pa.isParagraphControl() && isTextParagraph( pa ) && !pa.isStartOnNewPage() && !pa.isFirstContent() &&
        context.getContextType().canBreakPage() && !hasLastElement ) {
      // Only one row fit here, so the whole paragraph is replaced by a soft break at fragment 0.
      if( countLine == 1 ) {
        // we need to do nothing paragraph has no enough space on this page and has only one line
        result = new ArrayList<>();
        FragmentInformation first = textFragmentInformations.get( 0 );
        result.add( createSoftBreak( first, new Area(), spacing, 0 ) );
      } else {
        // calc how much lines we need if we do a change of pages
        List<PositionedParagraphElement> tmpElements =
            calcTextLayout( avaiableTextElements, context, textArea, null, tabStop, indent, true, pa );
        int countTmpLine = 0;
        double tmpY = 0;
        for( PositionedParagraphElement tmpElement : tmpElements ) {
          if( tmpElement.getElement() != null && tmpElement.getElement().getPageY() != tmpY ) {
            tmpY = tmpElement.getElement().getPageY();
            countTmpLine++;
          }
        }
        // At most one row would follow and at most two are here, so the paragraph moves whole.
        if( countTmpLine <= 1 && countLine <= 2 ) {
          // we need to do nothing paragraph has no enough space on this page (or this paragraph can not work with this space in total)
          // this should be solved with "Widows orphan control" (countLine==1)
          result = new ArrayList<>();
          FragmentInformation first = textFragmentInformations.get( 0 );
          result.add( createSoftBreak( first, new Area(), spacing, 0 ) );
        } else if( countTmpLine <= 1 ) {
          // remove last element and do a softbreak
          LinkedList<PositionedParagraphElement> resultRemoveElements = new LinkedList<>( result );
          while( resultRemoveElements.peekLast() != null ) {
            PositionedParagraphElement positionedParagraphElement = resultRemoveElements.pollLast();
            if( positionedParagraphElement.getType() == Type.LINEBREAK ) {
              resultRemoveElements.add( new PositionedParagraphElementImpl( Type.SOFTBREAK, positionedParagraphElement.getParent(),
                                                                            positionedParagraphElement.getElement(),
                                                                            positionedParagraphElement.getIndexInTextFragmentInformation(),
                                                                            Double.NaN, Double.NaN,
                                                                            positionedParagraphElement.getSourceRange() ) );
              break;
            }
          }
          result = resultRemoveElements;
        } else {
          // we can work with line breaks interpret "Widows Orphan Control"
        }
      }
    }

    // On page contexts, a keep-together paragraph without a hard break, or a single-row text
    // paragraph under widow control, that was not completely placed and is not first content moves
    // whole via one soft break.
    if( ( ( ( pa.isKeepParagraphOnTheSamePage() && hasHardPageBreak == null ) ||
            ( pa.isParagraphControl() && countLine == 1 && isTextParagraph( pa ) &&
              !pa.isStartOnNewPage() ) ) && // special case should be checked if this is a textBox (for table we should use the "context.getContextType().canBreakPage()" parameter
          !hasLastElement && ( context.getContextType() == RenderContext.CONTEXT_TYPE.page ) && // only check this for a page not for box's,cells,header/footer
          !pa.isFirstContent() ) ) {
      result = new ArrayList<>();
      FragmentInformation first = textFragmentInformations.get( 0 );
      result.add( createSoftBreak( first, new Area(), spacing, 0 ) );
    }
    return result;
  }

  /**
   * Returns the index of the first non-anchor fragment whose text equals the numbering display
   * text and is followed by a fragment that is exactly one tab; -1 without numbering or without
   * such a pair.
   */
  private static int findNumberingMarkerIndex( List<FragmentInformation> fragments, ParagraphData paragraph ) {

    if( !paragraph.hasNumbering() ) {
      return -1;
    }
    String marker = paragraph.getNumbering().getDisplayText();
    for( int index = 0; index + 1 < fragments.size(); index++ ) {
      FragmentInformation current = fragments.get( index );
      FragmentInformation next = fragments.get( index + 1 );
      if( !current.isAnchor() && marker.equals( current.getText() ) && Character.toString( TAB ).equals( next.getText() ) ) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Shifts every placed fragment of the row's first numbering marker element left by marker width
   * times the justification factor; nothing moves without a layouter or with a zero or non-finite
   * offset. Example: width 10 with explicit center, left-to-right, shifts by 5 to the left.
   */
  private static void alignNumberingMarkerJustification( List<FragmentInformation> lineElements, boolean rightToLeft ) {

    NumberingMarkerTextRowElement marker = null;
    FragmentInformation markerFragment = null;
    for( FragmentInformation fragment : lineElements ) {
      if( fragment.getTextField() != null && fragment.getParent() instanceof NumberingMarkerTextRowElement candidate ) {
        marker = candidate;
        markerFragment = fragment;
        break;
      }
    }
    if( marker == null || markerFragment == null || markerFragment.getLayouter() == null ) {
      return;
    }
    double alignmentFactor = numberingMarkerAlignmentFactor( marker.getJustification(), marker.isJustificationExplicit(), rightToLeft );
    double markerWidth = markerFragment.getLayouter().getTextLength( marker.getMarkerText() );
    double offset = markerWidth * alignmentFactor;
    if( !Double.isFinite( offset ) || offset == 0.0 ) {
      return;
    }
    for( FragmentInformation fragment : lineElements ) {
      if( fragment.getTextField() != null && fragment.getParent() == marker ) {
        Rectangle2D field = fragment.getTextField();
        fragment.setTextField( new Rectangle2D.Double( field.getX() - offset, field.getY(), field.getWidth(), field.getHeight() ) );
      }
    }
  }

  /**
   * Implicit justification gives 0 left-to-right and 1 right-to-left; explicit center, right and
   * left give 0.5, 1 and 0, each lowered by 1 right-to-left; other values give 0.
   */
  private static double numberingMarkerAlignmentFactor( STJc.Enum justification, boolean justificationExplicit, boolean rightToLeft ) {

    if( !justificationExplicit ) {
      return rightToLeft ? 1.0 : 0.0;
    }
    if( STJc.CENTER.equals( justification ) ) {
      return rightToLeft ? -0.5 : 0.5;
    }
    if( STJc.RIGHT.equals( justification ) ) {
      return rightToLeft ? 0.0 : 1.0;
    }
    if( STJc.LEFT.equals( justification ) ) {
      return rightToLeft ? -1.0 : 0.0;
    }
    return 0.0;
  }

  /**
   * The body is the first non-anchor fragment after the marker and its tab. The prefix is detached
   * when the body lies past this row or is unplaced, or when marker and body sit in different free
   * segments; a marker outside the row, a missing body or an unplaced marker give false.
   */
  private static boolean isDetachedNumberingPrefix( List<FragmentInformation> fragments, int markerIndex, int endIndex, Area line ) {

    if( markerIndex < 0 || markerIndex > endIndex ) {
      return false;
    }
    int bodyIndex = markerIndex + 2;
    while( bodyIndex < fragments.size() && fragments.get( bodyIndex ).isAnchor() ) {
      bodyIndex++;
    }
    if( bodyIndex >= fragments.size() ) {
      return false;
    }
    FragmentInformation body = fragments.get( bodyIndex );
    if( bodyIndex > endIndex || body.getTextField() == null ) {
      return true;
    }
    Rectangle2D markerField = fragments.get( markerIndex ).getTextField();
    return markerField != null && findFreeSegmentIndex( line, markerField ) != findFreeSegmentIndex( line, body.getTextField() );
  }

  /**
   * Index of the free segment whose X range contains the field's left edge, with 0.01 tolerance;
   * -1 if none.
   */
  private static int findFreeSegmentIndex( Area line, Rectangle2D textField ) {

    List<Rectangle2D> freeSegments = getTextAreas( line );
    double x = textField.getX();
    for( int index = 0; index < freeSegments.size(); index++ ) {
      Rectangle2D segment = freeSegments.get( index );
      if( x >= segment.getMinX() - 0.01 && x <= segment.getMaxX() + 0.01 ) {
        return index;
      }
    }
    return -1;
  }

  /**
   * True when the remaining area starts at a free segment's left edge on the same Y and does not
   * run past that segment's right edge.
   */
  private static boolean startsAtFreeSegment( Area line, Rectangle2D remainingArea ) {

    for( Rectangle2D freeSegment : getTextAreas( line ) ) {
      if( Math.abs( freeSegment.getY() - remainingArea.getY() ) < 0.01 && Math.abs( freeSegment.getX() - remainingArea.getX() ) < 0.01 &&
          remainingArea.getMaxX() <= freeSegment.getMaxX() + 0.01 ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Skips the queue head, the segment being filled, and asks whether any later segment is at least
   * textWidth wide.
   */
  private static boolean laterSegmentFits( Queue<Rectangle2D> textAreas, double textWidth ) {

    boolean currentSegment = true;
    for( Rectangle2D textArea : textAreas ) {
      if( currentSegment ) {
        currentSegment = false;
        continue;
      }
      if( textArea.getWidth() >= textWidth ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Places the group so its reference offset lands on the tab target and returns the X after the
   * last fragment. Example: target 200 with 14 of width before the separator starts the group at
   * 186.
   */
  private static double alignDecimalTab( List<FragmentInformation> fragments, double tabTarget, Area line ) {

    double start = tabTarget - getDecimalTabReferenceOffset( fragments );
    double position = start;
    Rectangle2D lineBounds = line.getBounds2D();
    for( FragmentInformation fragment : fragments ) {
      fragment.setLine( line );
      fragment.setTextField( new Rectangle2D.Double( position, lineBounds.getY(), fragment.getWidth(), lineBounds.getHeight() ) );
      position += fragment.getWidth();
    }
    return position;
  }

  /**
   * Left-type stops only move the remaining area's left edge to the target. Aligned stops gather
   * fragments up to an anchor or marker, start them at the target minus their reference offset but
   * not before the area's X, and move the area to after them. Returns the last placed index, or
   * tabIndex when nothing was placed.
   */
  private static int placeUnwrappedTabContent( List<FragmentInformation> fragments, int tabIndex, Area line, Rectangle2D remainingArea,
                                               double tabTarget, STTabJc.Enum alignment ) {

    double originalRightEdge = remainingArea.getMaxX();
    if( alignment != STTabJc.RIGHT && alignment != STTabJc.CENTER && alignment != STTabJc.DECIMAL ) {
      remainingArea.setFrame( tabTarget, remainingArea.getY(), Math.max( 0, originalRightEdge - tabTarget ), remainingArea.getHeight() );
      return tabIndex;
    }

    ArrayList<FragmentInformation> group = new ArrayList<>();
    for( int index = tabIndex + 1; index < fragments.size(); index++ ) {
      FragmentInformation fragment = fragments.get( index );
      if( fragment.isAnchor() || isLayoutMarker( fragment.getText() ) ) {
        break;
      }
      group.add( fragment );
    }

    if( group.isEmpty() ) {
      remainingArea.setFrame( tabTarget, remainingArea.getY(), Math.max( 0, originalRightEdge - tabTarget ), remainingArea.getHeight() );
      return tabIndex;
    }

    double groupWidth = group.stream().mapToDouble( FragmentInformation::getWidth ).sum();
    double referenceOffset = alignment == STTabJc.RIGHT ? groupWidth : ( alignment == STTabJc.CENTER ? groupWidth / 2.0
                                                                                                     : getDecimalTabReferenceOffset(
                                                                                                         group ) );
    // Example: a right stop at 200 with a 60-wide group starts it at 140 unless the area starts
    // further right.
    double position = Math.max( remainingArea.getX(), tabTarget - referenceOffset );
    for( FragmentInformation fragment : group ) {
      fragment.setLine( line );
      fragment.setTextField( new Rectangle2D.Double( position, remainingArea.getY(), fragment.getWidth(), remainingArea.getHeight() ) );
      position += fragment.getWidth();
    }
    remainingArea.setFrame( position, remainingArea.getY(), Math.max( 0, originalRightEdge - position ), remainingArea.getHeight() );
    return fragments.indexOf( group.getLast() );
  }

  /**
   * Among free segments at least as wide as the group, picks the one where the reference point
   * gets closest to the tab target while the group stays inside. Example: a 60-wide right group to
   * 200 with segments 0-150 and 250-400 clamps to 150 (distance 50) and 310 (distance 110), so the
   * first wins. Returns the end X, or NaN when no segment is wide enough.
   */
  private static double alignTabGroupWithinFreeSegments( List<FragmentInformation> fragments, STTabJc.Enum alignment, double tabTarget,
                                                         Area line ) {

    double totalWidth = fragments.stream().mapToDouble( FragmentInformation::getWidth ).sum();
    double referenceOffset;
    if( alignment == STTabJc.RIGHT ) {
      referenceOffset = totalWidth;
    } else if( alignment == STTabJc.CENTER ) {
      referenceOffset = totalWidth / 2.0;
    } else {
      referenceOffset = getDecimalTabReferenceOffset( fragments );
    }

    Rectangle2D selectedSegment = null;
    double selectedReference = Double.NaN;
    double smallestDisplacement = Double.POSITIVE_INFINITY;
    for( Rectangle2D segment : getTextAreas( line ) ) {
      if( segment.getWidth() + 0.01 < totalWidth ) {
        continue;
      }
      double minimumReference = segment.getMinX() + referenceOffset;
      double maximumReference = segment.getMaxX() - ( totalWidth - referenceOffset );
      double candidateReference = Math.max( minimumReference, Math.min( tabTarget, maximumReference ) );
      double displacement = Math.abs( candidateReference - tabTarget );
      if( displacement < smallestDisplacement ) {
        selectedSegment = segment;
        selectedReference = candidateReference;
        smallestDisplacement = displacement;
      }
    }
    if( selectedSegment == null ) {
      return Double.NaN;
    }

    double position = selectedReference - referenceOffset;
    for( FragmentInformation fragment : fragments ) {
      fragment.setLine( line );
      fragment.setTextField( new Rectangle2D.Double( position, selectedSegment.getY(), fragment.getWidth(), selectedSegment.getHeight() ) );
      position += fragment.getWidth();
    }
    return position;
  }

  /**
   * Width up to the default locale's decimal separator: fragments before the first one containing
   * it count fully, and that one counts up to the separator's caret position. Without a separator
   * the whole width is returned, so the group ends at the stop as a right-aligned group would.
   */
  private static double getDecimalTabReferenceOffset( List<FragmentInformation> fragments ) {

    char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    double widthBeforeSeparator = 0;
    double totalWidth = 0;
    boolean separatorFound = false;
    for( FragmentInformation fragment : fragments ) {
      totalWidth += fragment.getWidth();
      if( separatorFound ) {
        continue;
      }
      String text = fragment.getText();
      int separatorIndex = text.indexOf( decimalSeparator );
      if( separatorIndex >= 0 && fragment.getLayouter() != null ) {
        widthBeforeSeparator += fragment.getLayouter().getVisualCaretPosition( text, separatorIndex );
        separatorFound = true;
      } else {
        widthBeforeSeparator += fragment.getWidth();
      }
    }
    return separatorFound ? widthBeforeSeparator : totalWidth;
  }

  /**
   * Drops head segments ending at or before the target, then trims the first remaining one in
   * place to start at the target or its own start, whichever is later; null when no segment is
   * left or the trimmed one would be empty.
   */
  private static Rectangle2D moveToTabTarget( Queue<Rectangle2D> textAreas, double tabTarget ) {

    Rectangle2D targetArea = textAreas.peek();
    while( targetArea != null && tabTarget >= targetArea.getMaxX() - 0.01 ) {
      textAreas.poll();
      targetArea = textAreas.peek();
    }
    if( targetArea == null ) {
      return null;
    }

    double targetX = Math.max( tabTarget, targetArea.getX() );
    if( targetX >= targetArea.getMaxX() - 0.01 ) {
      return null;
    }
    targetArea.setFrame( targetX, targetArea.getY(), targetArea.getMaxX() - targetX, targetArea.getHeight() );
    return targetArea;
  }

  /**
   * Returns the width which must fit on the current line.
   */
  private static double getUnbreakableSequenceWidth( List<FragmentInformation> fragments, int startIndex, ParagraphData paragraph,
                                                     RenderContext context ) {

    FragmentInformation current = fragments.get( startIndex );
    double width = current.getWidth();
    // Adds neighbours until hasLineBreakOpportunity allows a break between two of them.
    for( int index = startIndex + 1; index < fragments.size(); index++ ) {
      FragmentInformation next = fragments.get( index );
      if( hasLineBreakOpportunity( current, next, paragraph, context ) ) {
        break;
      }
      width += next.getWidth();
      current = next;
    }
    return width;
  }

  /**
   * For a run ending in overflow punctuation, returns that punctuation's width as the amount that
   * may hang past the segment, provided the character before it is East Asian text and not
   * punctuation. If the run is just the punctuation, the preceding fragment must already be placed
   * on this same line. Otherwise 0.
   */
  private static double getOverflowPunctuationAllowance( List<FragmentInformation> fragments, int startIndex, ParagraphData paragraph,
                                                         RenderContext context, Area line, Rectangle2D segment ) {

    if( !supportsOverflowPunctuation( paragraph, context ) ) {
      return 0;
    }
    int terminalIndex = startIndex;
    FragmentInformation terminal = fragments.get( terminalIndex );
    while( terminalIndex + 1 < fragments.size() ) {
      FragmentInformation next = fragments.get( terminalIndex + 1 );
      if( hasLineBreakOpportunity( terminal, next, paragraph, context ) ) {
        break;
      }
      terminal = next;
      terminalIndex++;
    }
    if( !isOverflowPunctuation( terminal ) ) {
      return 0;
    }
    FragmentInformation preceding;
    if( terminalIndex > startIndex ) {
      preceding = fragments.get( terminalIndex - 1 );
    } else if( startIndex > 0 ) {
      preceding = fragments.get( startIndex - 1 );
      if( preceding.getTextField() == null || preceding.getLine() != line ) {
        return 0;
      }
    } else {
      return 0;
    }
    return isOverflowPunctuation( preceding ) || !hasEastAsianOverflowPredecessor( preceding ) ? 0 : terminal.getWidth();
  }

  private static boolean isOverflowPunctuation( FragmentInformation fragment ) {

    // Only a text fragment holding exactly one code point from the overflow set matches.
    if( !( fragment instanceof TextFragmentInformation ) || !fragment.isSingleCharacter() ) {
      return false;
    }
    String text = fragment.getText();
    if( text.codePointCount( 0, text.length() ) != 1 ) {
      return false;
    }
    int codePoint = text.codePointAt( 0 );
    return isOverflowPunctuationCodePoint( codePoint );
  }

  /**
   * Splits a fragment of two or more code points whose last one is overflow punctuation after East
   * Asian text and which is wider than the segment, but only if the part before the punctuation
   * fits; the list is updated in place.
   */
  private static boolean splitTerminalOverflowPunctuationFragment( List<FragmentInformation> fragments, int index, ParagraphData paragraph,
                                                                   RenderContext context, Rectangle2D segment ) {

    FragmentInformation fragment = fragments.get( index );
    if( !supportsOverflowPunctuation( paragraph, context ) || !( fragment instanceof TextFragmentInformation ) ) {
      return false;
    }
    String text = fragment.getText();
    if( text.codePointCount( 0, text.length() ) < 2 ) {
      return false;
    }
    int trailingIndex = text.offsetByCodePoints( text.length(), -1 );
    int punctuation = text.codePointBefore( text.length() );
    if( !isOverflowPunctuationCodePoint( punctuation ) || !isEastAsianOverflowPredecessor( text.codePointBefore( trailingIndex ) ) ||
        fragment.getWidth() <= segment.getWidth() + 0.01 ) {
      return false;
    }
    List<FragmentInformation> splitFragments = ( (TextFragmentInformation) fragment ).splitBeforeTrailingCodePoint();
    if( splitFragments.size() < 2 || splitFragments.getFirst().getWidth() > segment.getWidth() + 0.01 ||
        !isOverflowPunctuation( splitFragments.get( 1 ) ) ) {
      return false;
    }
    fragments.addAll( index, splitFragments );
    fragments.remove( fragment );
    return true;
  }

  private static boolean isOverflowPunctuationCodePoint( int codePoint ) {

    // The code points allowed to hang past the line end.
    return switch( codePoint ) {
      case 0x2C, 0x2E, 0x3001, 0x3002, 0xFF0C, 0xFF0E -> true;
      case 0x2019, 0x201D, 0x300D, 0x300F, 0x3011, 0xFF09, 0xFF3D, 0xFF5D, 0xFF61, 0xFF64 -> true;
      default -> false;
    };
  }

  private static boolean hasEastAsianOverflowPredecessor( FragmentInformation fragment ) {

    String text = fragment.getText();
    return !text.isEmpty() && isEastAsianOverflowPredecessor( text.codePointBefore( text.length() ) );
  }

  private static boolean isEastAsianOverflowPredecessor( int codePoint ) {

    // East Asian here means the Han, Hiragana, Katakana or Bopomofo script.
    Character.UnicodeScript script = Character.UnicodeScript.of( codePoint );
    return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA ||
           script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.BOPOMOFO;
  }

  private static boolean supportsOverflowPunctuation( ParagraphData paragraph, RenderContext context ) {

    // Hanging punctuation needs the paragraph setting, a paragraph that is not bidirectional, and
    // a context other than a table cell or text box.
    RenderContext.CONTEXT_TYPE contextType = context.getContextType();
    return paragraph.isOverflowPunctuation() && !paragraph.isBidirectional() && contextType != RenderContext.CONTEXT_TYPE.tableCell &&
           contextType != RenderContext.CONTEXT_TYPE.textBox;
  }

  /**
   * NONE lets normal splitting proceed, SPLIT means the list changed and the fragment must be
   * retried, DEFER_TO_NEXT_LINE ends the row before the word.
   */
  private enum AutomaticHyphenationResult {NONE, SPLIT, DEFER_TO_NEXT_LINE}

  /**
   * Splits the word starting at the given fragment at the last hyphenation point that fits into the
   * available width, or tells whether the word should move to the next line.
   */
  private static AutomaticHyphenationResult prepareAutomaticHyphenation( List<FragmentInformation> fragments, int startIndex,
                                                                         double availableWidth, ParagraphData paragraph,
                                                                         RenderContext context, int consecutiveHyphenatedLines,
                                                                         boolean hasEarlierLineContent ) {

    // Bidirectional paragraphs, suppressed paragraphs, documents without automatic hyphenation,
    // words right after a soft hyphen and non-text fragments are not hyphenated.
    if( paragraph.isBidirectional() || paragraph.isSuppressAutoHyphens() ||
        !context.getDocumentProperties().getSettings().isAutoHyphenation() || followsDiscretionaryHyphenBoundary( fragments, startIndex ) ||
        !( fragments.get( startIndex ) instanceof TextFragmentInformation first ) ) {
      return AutomaticHyphenationResult.NONE;
    }
    List<AutomaticWordFragment> wordFragments = collectAutomaticWordFragments( fragments, startIndex, paragraph, context );
    if( wordFragments.isEmpty() ) {
      return AutomaticHyphenationResult.NONE;
    }
    // The joined word and each fragment's offset in it are stored on the fragments, so a word
    // split earlier keeps the same hyphenation points; it is built only when the first fragment
    // has none yet.
    String word = first.getAutomaticHyphenationWord();
    if( word == null ) {
      StringBuilder sourceWord = new StringBuilder();
      for( AutomaticWordFragment wordFragment : wordFragments ) {
        wordFragment.fragment().setAutomaticHyphenationWord( "", sourceWord.length() );
        sourceWord.append( wordFragment.sourceText() );
      }
      word = sourceWord.toString();
      int wordOffset = 0;
      for( AutomaticWordFragment wordFragment : wordFragments ) {
        wordFragment.fragment().setAutomaticHyphenationWord( word, wordOffset );
        wordOffset += wordFragment.sourceText().length();
      }
    }
    // Boundaries at or before the first fragment's offset lie in the part already placed on an
    // earlier row.
    int firstWordOffset = first.getAutomaticHyphenationWordOffset();
    // The language of the word's last fragment selects the hyphenation rules.
    String languageTag = wordFragments.getLast().fragment().getParent().getLanguageTag();
    List<Integer> boundaries = AUTOMATIC_HYPHENATOR.getHyphenationPoints( word, languageTag,
                                                                                           context.getDocumentProperties().getSettings()
                                                                                               .isDoNotHyphenateCaps() );
    boolean hasRemainingBoundary = boundaries.stream().anyMatch( boundary -> boundary > firstWordOffset );
    int consecutiveLimit = context.getDocumentProperties().getSettings().getConsecutiveHyphenLimit();
    // At the consecutive-hyphen limit the word is not hyphenated; it is deferred only when the row
    // already has content and a boundary remains.
    if( consecutiveLimit > 0 && consecutiveHyphenatedLines >= consecutiveLimit ) {
      return hasEarlierLineContent && hasRemainingBoundary
             ? AutomaticHyphenationResult.DEFER_TO_NEXT_LINE : AutomaticHyphenationResult.NONE;
    }
    double hyphenationZone = context.getDocumentProperties().getSettings().getHyphenationZone();
    // When the available width is within the hyphenation zone, the word goes to the next row
    // instead of being hyphenated.
    if( hasEarlierLineContent && hyphenationZone > 0 && availableWidth <= hyphenationZone + 0.01 && hasRemainingBoundary ) {
      return AutomaticHyphenationResult.DEFER_TO_NEXT_LINE;
    }

    int selectedBoundary = -1;
    AutomaticWordFragment selectedFragment = null;
    int selectedLength = -1;
    // For each boundary the prefix width is the full width of fragments ending before it plus the
    // hyphenated width of the fragment containing it; a later fitting boundary replaces an earlier
    // one. Example: fragments at offsets 0 and 6 with lengths 6 and 5, boundary 8: the first
    // counts fully and the second adds its two-character hyphenated prefix.
    for( int boundary : boundaries ) {
      if( boundary <= firstWordOffset ) {
        continue;
      }
      double prefixWidth = 0;
      for( AutomaticWordFragment wordFragment : wordFragments ) {
        int fragmentOffset = wordFragment.fragment().getAutomaticHyphenationWordOffset();
        int fragmentEnd = fragmentOffset + wordFragment.sourceText().length();
        if( boundary >= fragmentEnd ) {
          prefixWidth += wordFragment.fragment().getWidth();
          // A boundary at a fragment's end uses that fragment's hyphenated width instead of its
          // plain width.
          if( boundary == fragmentEnd ) {
            prefixWidth -= wordFragment.fragment().getWidth();
            int prefixLength = wordFragment.sourceText().length();
            prefixWidth += wordFragment.fragment().getAutomaticHyphenatedPrefixWidth( prefixLength, word, fragmentOffset );
            if( prefixWidth <= availableWidth + 0.01 ) {
              selectedBoundary = boundary;
              selectedFragment = wordFragment;
              selectedLength = prefixLength;
            }
            break;
          }
        } else if( boundary > fragmentOffset ) {
          int prefixLength = boundary - fragmentOffset;
          prefixWidth +=
              wordFragment.fragment().getAutomaticHyphenatedPrefixWidth( prefixLength, word, fragmentOffset );
          if( prefixWidth <= availableWidth + 0.01 ) {
            selectedBoundary = boundary;
            selectedFragment = wordFragment;
            selectedLength = prefixLength;
          }
          break;
        } else {
          break;
        }
      }
    }
    // No boundary fits: defer when the row already has content and a boundary remains, otherwise
    // let normal splitting handle the word.
    if( selectedBoundary < 0 || selectedFragment == null ) {
      return hasEarlierLineContent && hasRemainingBoundary ? AutomaticHyphenationResult.DEFER_TO_NEXT_LINE : AutomaticHyphenationResult.NONE;
    }
    int fragmentIndex = selectedFragment.index();
    TextFragmentInformation terminal = selectedFragment.fragment();
    List<FragmentInformation> split =
        terminal.splitAtAutomaticHyphenation( selectedLength, word, terminal.getAutomaticHyphenationWordOffset() );
    // The fragment could not be split, so nothing changes.
    if( split.size() == 1 && split.getFirst() == terminal ) {
      return AutomaticHyphenationResult.NONE;
    }
    // The pieces replace the fragment at its index, so the caller retries from the first piece.
    fragments.addAll( fragmentIndex, split );
    fragments.remove( terminal );
    return AutomaticHyphenationResult.SPLIT;
  }

  /** A discretionary hyphen supplies its own visible boundary. */
  private static boolean followsDiscretionaryHyphenBoundary( List<FragmentInformation> fragments, int startIndex ) {

    // Looks only at the fragment directly before startIndex.
    return startIndex > 0 && fragments.get( startIndex - 1 ) instanceof TextFragmentInformation previous &&
           previous.endsWithSoftHyphen();
  }

  /**
   * Gathers the text fragments forming one word from startIndex; an already hyphenated fragment
   * loses its trailing hyphen character first. Collection stops at a non-text fragment, a fragment
   * without leading letters, a different stored word, a fragment with trailing punctuation, or a
   * break opportunity.
   */
  private static List<AutomaticWordFragment> collectAutomaticWordFragments( List<FragmentInformation> fragments, int startIndex,
                                                                            ParagraphData paragraph, RenderContext context ) {

    ArrayList<AutomaticWordFragment> result = new ArrayList<>();
    TextFragmentInformation first = (TextFragmentInformation) fragments.get( startIndex );
    String retainedWord = first.getAutomaticHyphenationWord();
    for( int index = startIndex; index < fragments.size() && fragments.get( index ) instanceof TextFragmentInformation current; index++ ) {
      String fragmentText = current.isAutomaticHyphenated() ? current.getText().substring( 0, current.getText().length() - 1 )
                                                            : current.getText();
      String sourceText = getAutomaticHyphenationWordText( fragmentText );
      if( sourceText.isEmpty() || retainedWord != null && !retainedWord.equals( current.getAutomaticHyphenationWord() ) ) {
        break;
      }
      result.add( new AutomaticWordFragment( index, current, sourceText ) );
      if( sourceText.length() < fragmentText.length() || index + 1 >= fragments.size() ||
          hasLineBreakOpportunity( current, fragments.get( index + 1 ), paragraph, context ) ) {
        break;
      }
    }
    return result;
  }

  /**
   * Returns the leading letters of a fragment if only closing or quotation punctuation follows them,
   * otherwise an empty value.
   */
  static String getAutomaticHyphenationWordText( String text ) {

    // Examples: "word," and "word)" give "word", while "12ab" and "ab-cd" give an empty value,
    // since a digit is not a letter and a dash is not one of the four accepted punctuation types.
    int index = 0;
    while( index < text.length() ) {
      int codePoint = text.codePointAt( index );
      if( !Character.isLetter( codePoint ) ) {
        break;
      }
      index += Character.charCount( codePoint );
    }
    if( index == 0 ) {
      return "";
    }
    for( int punctuationIndex = index; punctuationIndex < text.length(); ) {
      int codePoint = text.codePointAt( punctuationIndex );
      int type = Character.getType( codePoint );
      if( type != Character.END_PUNCTUATION && type != Character.INITIAL_QUOTE_PUNCTUATION && type != Character.FINAL_QUOTE_PUNCTUATION &&
          type != Character.OTHER_PUNCTUATION ) {
        return "";
      }
      punctuationIndex += Character.charCount( codePoint );
    }
    return text.substring( 0, index );
  }

  /**
   * Looks at the last placed non-anchor fragment of the row, walking back from endIndex, and
   * reports whether it carries an automatic hyphen.
   */
  private static boolean lineEndsWithAutomaticHyphenation( List<FragmentInformation> fragments, int startIndex, int endIndex ) {

    for( int index = Math.min( endIndex, fragments.size() - 1 ); index >= startIndex; index-- ) {
      FragmentInformation fragment = fragments.get( index );
      if( fragment.getTextField() == null || fragment.isAnchor() ) {
        continue;
      }
      return fragment instanceof TextFragmentInformation text && text.isAutomaticHyphenated();
    }
    return false;
  }

  private record AutomaticWordFragment(int index, TextFragmentInformation fragment, String sourceText) {}

  /**
   * Takes whole fragments of the run while they fit. The first that does not fit is split at the
   * remaining width when it is not a single character and the first piece fits (FRAGMENT_SPLIT);
   * otherwise its index is returned as the break point. A run that ends or reaches a break
   * opportunity while fitting gives NO_CHANGE. Example: width 100 with fragments 40 and 70 splits
   * the second at 60.
   */
  private static UnbreakableSequenceFit prepareUnbreakableSequenceToFit( List<FragmentInformation> fragments, int startIndex, double availableWidth,
                                                                         ParagraphData paragraph, RenderContext context ) {

    double remainingWidth = availableWidth;
    FragmentInformation previous = null;
    int index = startIndex;
    while( index < fragments.size() ) {
      FragmentInformation current = fragments.get( index );
      if( previous != null && hasLineBreakOpportunity( previous, current, paragraph, context ) ) {
        return UnbreakableSequenceFit.NO_CHANGE;
      }
      if( current.getWidth() <= remainingWidth + 0.01 ) {
        remainingWidth = Math.max( 0, remainingWidth - current.getWidth() );
        previous = current;
        index++;
      } else if( !current.isSingleCharacter() && !( remainingWidth <= 0.01 ) ) {
        List<FragmentInformation> splitFragments = current.splittFragment( remainingWidth );
        if( splitFragments.size() > 1 && !( splitFragments.get( 0 ).getWidth() > remainingWidth + 0.01 ) ) {
          fragments.addAll( index, splitFragments );
          fragments.remove( current );
          return UnbreakableSequenceFit.FRAGMENT_SPLIT;
        } else {
          return new UnbreakableSequenceFit( false, index );
        }
      } else {
        return new UnbreakableSequenceFit( false, index );
      }
    }
    return UnbreakableSequenceFit.NO_CHANGE;
  }

  /**
   * Sum of widths from startIndex up to but excluding endIndex; 0 when both are equal.
   */
  private static double getSequenceWidthUntil( List<FragmentInformation> fragments, int startIndex, int endIndex ) {

    double width = 0;
    for( int index = startIndex; index < endIndex; index++ ) {
      width += fragments.get( index ).getWidth();
    }
    return width;
  }

  /**
   * breakBeforeIndex is -1 when no forced break is needed.
   */
  private record UnbreakableSequenceFit(boolean fragmentSplit, int breakBeforeIndex) {

    private static final UnbreakableSequenceFit NO_CHANGE = new UnbreakableSequenceFit( false, -1 );
    private static final UnbreakableSequenceFit FRAGMENT_SPLIT = new UnbreakableSequenceFit( true, -1 );
  }

  /**
   * Returns whether the line may break between the two fragments.
   */
  static boolean hasLineBreakOpportunity( FragmentInformation current, FragmentInformation next, ParagraphData paragraph,
                                          RenderContext context ) {

    // Checks run in order: anchors or missing layouters allow a break; a listed quote or bracket
    // as next allows one; hanging punctuation after East Asian text or after such punctuation
    // forbids one, while such punctuation as current allows one; empty texts, markers, the same
    // parent and container-ignored breaks allow one.
    if( current.isAnchor() || next.isAnchor() || current.getLayouter() == null || next.getLayouter() == null ) {
      return true;
    }
    if( hasWordPunctuationBreakBefore( next ) ) {
      return true;
    }
    if( supportsOverflowPunctuation( paragraph, context ) && isOverflowPunctuation( next ) &&
        ( isOverflowPunctuation( current ) || hasEastAsianOverflowPredecessor( current ) ) ) {
      return false;
    }
    if( supportsOverflowPunctuation( paragraph, context ) && isOverflowPunctuation( current ) ) {
      return true;
    }
    String currentText = current.getText();
    String nextText = next.getText();
    if( currentText.isEmpty() || nextText.isEmpty() ) {
      return true;
    }
    if( isLayoutMarker( currentText ) || isLayoutMarker( nextText ) ) {
      return true;
    }
    if( current.getParent() == next.getParent() ) {
      return true;
    }
    if( hasIgnoredContainerBreakBetween( current, next, paragraph, context ) ) {
      return true;
    }
    // The language comes from the current element, or from the next one when the current has none.
    int lastCodePoint = currentText.codePointBefore( currentText.length() );
    int firstCodePoint = nextText.codePointAt( 0 );
    String languageTag = null;
    if( current.getParent() instanceof TextRowElement currentElement ) {
      languageTag = currentElement.getLanguageTag();
    }
    if( languageTag == null && next.getParent() instanceof TextRowElement nextElement ) {
      languageTag = nextElement.getLanguageTag();
    }
    // Breakable after a breakable space, '-' or the two other listed code points, or before a
    // breakable space; otherwise ParagraphTextSplitter decides for the two texts.
    return ParagraphTextSplitter.isWordBreakableSpace( lastCodePoint ) || lastCodePoint == '-' || lastCodePoint == 0x2010 || lastCodePoint == 0x00AD ||
           ParagraphTextSplitter.isWordBreakableSpace( firstCodePoint ) || ParagraphTextSplitter.hasLineBreakOpportunity( currentText, nextText, languageTag );
  }

  /**
   * Returns whether the fragment is a single quotation or bracket character before which the line may break.
   */
  private static boolean hasWordPunctuationBreakBefore( FragmentInformation fragment ) {

    // Matches only a whole one-code-point text fragment from the listed set.
    if( !( fragment instanceof TextFragmentInformation ) || !fragment.isSingleCharacter() ) {
      return false;
    }
    String text = fragment.getText();
    if( text.codePointCount( 0, text.length() ) != 1 ) {
      return false;
    }
    return switch( text.codePointAt( 0 ) ) {
      case 0x0022, 0x0027, 0x3017, 0x3019, 0x301B, 0x301E, 0x301F, 0xFF60 -> true;
      default -> false;
    };
  }

  /** Activates the soft hyphen of the current fragment if its continuation does not fit on the remaining line. */
  private static void resolveSoftHyphenForRemainingLine( List<FragmentInformation> fragments, int currentIndex,
                                                         Queue<Rectangle2D> textAreas, ParagraphData paragraph, RenderContext context ) {

    // The hyphen is first reset, then activated only when the fragment ends in a soft hyphen, a
    // continuation follows, and that continuation's run, measured without inactive hyphens, fits
    // neither in the rest of this segment nor in a later one. Example: segment 100, current 60 and
    // continuation 50 leave 40, so with no later segment the hyphen is shown.
    TextFragmentInformation current = (TextFragmentInformation) fragments.get( currentIndex );
    current.setSoftHyphenActivated( false );
    Rectangle2D currentArea = textAreas.peek();
    int continuationIndex = findSoftHyphenContinuation( fragments, currentIndex + 1 );
    if( !current.endsWithSoftHyphen() || currentArea == null || continuationIndex < 0 ) {
      return;
    }
    double remainingWidth = currentArea.getWidth() - current.getWidth();
    double continuationWidth =
        getInactiveUnbreakableSequenceWidth( fragments, continuationIndex, paragraph, context );
    boolean continuesOnPhysicalLine = remainingWidth + 0.01 >= continuationWidth || laterSegmentFits( textAreas, continuationWidth );
    current.setSoftHyphenActivated( !continuesOnPhysicalLine );
  }

  /** Measures the unbreakable sequence without the width of inactive soft hyphens. */
  private static double getInactiveUnbreakableSequenceWidth( List<FragmentInformation> fragments, int startIndex, ParagraphData paragraph,
                                                             RenderContext context ) {

    // Like getUnbreakableSequenceWidth, but text fragments count their width with inactive soft
    // hyphens.
    FragmentInformation current = fragments.get( startIndex );
    double width = getInactiveSoftHyphenWidth( current );
    for( int index = startIndex + 1; index < fragments.size(); index++ ) {
      FragmentInformation next = fragments.get( index );
      if( hasLineBreakOpportunity( current, next, paragraph, context ) ) {
        break;
      }
      width += getInactiveSoftHyphenWidth( next );
      current = next;
    }
    return width;
  }

  private static double getInactiveSoftHyphenWidth( FragmentInformation fragment ) {

    return fragment instanceof TextFragmentInformation text ? text.getInactiveSoftHyphenWidth() : fragment.getWidth();
  }

  /** Activates the soft hyphens whose continuation is not placed on the same line. */
  private static void resolveSoftHyphenActivation( List<FragmentInformation> fragments ) {

    // Final pass after line breaking: a placed soft hyphen is shown when its continuation is
    // unplaced or on another line; every other text fragment is set inactive.
    for( int index = 0; index < fragments.size(); index++ ) {
      FragmentInformation fragment = fragments.get( index );
      if( !( fragment instanceof TextFragmentInformation current ) ) {
        continue;
      }
      int continuationIndex = findSoftHyphenContinuation( fragments, index + 1 );
      FragmentInformation continuation = continuationIndex < 0 ? null : fragments.get( continuationIndex );
      boolean activated = current.endsWithSoftHyphen() && current.getTextField() != null && continuation != null &&
                          ( continuation.getTextField() == null || current.getLine() != continuation.getLine() );
      current.setSoftHyphenActivated( activated );
    }
  }

  private static int findSoftHyphenContinuation( List<FragmentInformation> fragments, int startIndex ) {

    // The continuation is the first non-anchor fragment from startIndex, but only if it has a
    // layouter, is neither empty nor a marker, and does not start with whitespace; otherwise -1.
    for( int index = startIndex; index < fragments.size(); index++ ) {
      FragmentInformation candidate = fragments.get( index );
      if( candidate.isAnchor() ) {
        continue;
      }
      String text = candidate.getText();
      if( candidate.getLayouter() == null || text.isEmpty() || isLayoutMarker( text ) ) {
        return -1;
      }
      int firstCodePoint = text.codePointAt( 0 );
      return Character.isWhitespace( firstCodePoint ) || Character.isSpaceChar( firstCodePoint ) ? -1 : index;
    }
    return -1;
  }

  private static boolean hasIgnoredContainerBreakBetween( FragmentInformation current, FragmentInformation next, ParagraphData paragraph,
                                                          RenderContext context ) {

    // In contexts that cannot break pages, a page or column break element between the two parents
    // in the paragraph's element list makes the gap breakable; adjacent or unknown parents do not.
    if( context.getContextType().canBreakPage() ) {
      return false;
    }

    List<ParagraphElement> elements = paragraph.getElements();
    int currentIndex = elements.indexOf( current.getParent() );
    int nextIndex = elements.indexOf( next.getParent() );
    if( currentIndex < 0 || nextIndex <= currentIndex + 1 ) {
      return false;
    }

    for( int index = currentIndex + 1; index < nextIndex; index++ ) {
      ParagraphElement element = elements.get( index );
      if( element instanceof Break sourceBreak &&
          ( sourceBreak.getType() == Break.BreakType.page || sourceBreak.getType() == Break.BreakType.column ) ) {
        return true;
      }
    }
    return false;
  }

  private static boolean isLayoutMarker( String text ) {

    // True only for a one-character text that is one of the four markers.
    return text.length() == 1 &&
           ( text.charAt( 0 ) == TAB || text.charAt( 0 ) == LINEBREAK || text.charAt( 0 ) == PAGEBREAK || text.charAt( 0 ) == COLUMNBREAK );
  }

  static List<PositionedParagraphElement> layout( List<FragmentInformation> fragments, ParagraphLineLayoutContext layoutContext ) {

    // Unpacks the layout context into calcTextLayout.
    return calcTextLayout( fragments, layoutContext.getRenderContext(), layoutContext.getTextArea(), layoutContext.getAnchors(),
                           layoutContext.getTabStop(), layoutContext.getIndent(), layoutContext.hasParagraphFirstLine(),
                           layoutContext.getParagraphData() );
  }

  private static boolean isTextParagraph( ParagraphData paragraphData ) {

    // True when the paragraph has a Text element and no page or column Break; such a break returns
    // false at once.
    boolean result = false;
    for( ParagraphElement element : paragraphData.getElements() ) {
      if( element.getElementType() == ParagraphElement.ParagraphElementType.Text ) {
        result = true;
      } else if( element.getElementType() == ParagraphElement.ParagraphElementType.Break ) {
        Break.BreakType type = ( (Break) element ).getType();
        if( type == Break.BreakType.page || type == Break.BreakType.column ) {
          return false;
        }
      }
    }
    return result;
  }

  private static boolean anchorHandling( List<FragmentInformation> fragments, int index, Area currentLine, Rectangle2D fallback,
                                         Rectangle2D paragraphTextArea, AnchorManager anchorManager ) {

    // Returns whether ParagraphAnchorPlacement placed the drawing; the row loop ends the row when
    // it did not.
    return new ParagraphAnchorPlacement().place( fragments, index, currentLine, fallback, paragraphTextArea, anchorManager );
  }

  private record TabAnchorResult(Area baseArea, double textEnd) {

  }

  private static TabAnchorResult reflowAlignedTab( List<FragmentInformation> allFragments, List<FragmentInformation> tabFragments, Area line,
                                                   Area baseArea, Rectangle2D textArea, AnchorManager anchors, RenderContext context,
                                                   boolean rightToLeft, Set<Drawing> paragraphAnchors, double offsetY, double textHeight,
                                                   double lineIndent, AnchorWrapExclusion.LineReference lineReference,
                                                   STTabJc.Enum alignment, double tabPosition ) {

    // If the aligned group contains anchors they are placed and the free area and row are
    // recomputed; when the row now has more than one free segment, the group is realigned within
    // one. Returns the new base area and the group's end X, or NaN when nothing was realigned.
    double textEnd = Double.NaN;
    if( placeAlignmentTabAnchors( allFragments, tabFragments, line, textArea, anchors ) ) {
      baseArea = getFreeTextArea( textArea, anchors, context, rightToLeft, paragraphAnchors );
      Area wrappedLine = calcLine( baseArea, textArea, offsetY, textHeight, lineIndent, rightToLeft, lineReference );
      if( getTextAreas( wrappedLine ).size() > 1 ) {
        // reset plus add changes the existing Area in place, so every fragment already referencing
        // this line sees the new shape.
        line.reset();
        line.add( wrappedLine );
        textEnd = alignTabGroupWithinFreeSegments( tabFragments, alignment, tabPosition, line );
      }
    }
    return new TabAnchorResult( baseArea, textEnd );
  }

  /**
   * Places the anchors inside an aligned tab group.
   * @return true if the group contains an anchor
   */
  private static boolean placeAlignmentTabAnchors( List<FragmentInformation> allFragments, List<FragmentInformation> tabFragments,
                                                   Area currentLine, Rectangle2D paragraphTextArea, AnchorManager anchorManager ) {

    boolean hasAnchor = false;
    for( FragmentInformation fragment : tabFragments ) {
      if( !fragment.isAnchor() ) {
        continue;
      }
      hasAnchor = true;
      // Each anchor is placed at the field the alignment just gave it.
      anchorHandling( allFragments, allFragments.indexOf( fragment ), currentLine, fragment.getTextField(), paragraphTextArea,
                      anchorManager );
    }
    return hasAnchor;
  }

  public static void fillTabs( List<FragmentInformation> textFragmentInformations, TabStop tabStop, double defaultEndPos ) {

    // Public entry for tab filling; delegates to ParagraphTabLayouter.
    new ParagraphTabLayouter().fillTabs( textFragmentInformations, tabStop, defaultEndPos );
  }

  public static String getPlaceHolderTextForTab( String placeHolder, double width, StringLayouter layouter ) {

    // Delegates to ParagraphTabLayouter to build the placeholder text for a tab of the given
    // width.
    return new ParagraphTabLayouter().getPlaceholderText( placeHolder, width, layouter );
  }

  private static void doAlignment( List<FragmentInformation> fullLineElements, STJc.Enum alignment, boolean isFirstLine, boolean isLastLine ) {

    // Aligns one whole row by the given alignment; the flags mark the numbered first row and a row
    // that must not be expanded.
    new ParagraphAlignment().align( fullLineElements, alignment, isFirstLine, isLastLine );
  }

  /**
   * Removes the East Asian boundary advance of text fragments that end a wrapped line.
   */
  private static void trimWrappedEastAsianBoundaryAdvances( List<FragmentInformation> fragments ) {

    // A text fragment followed by a text fragment on another line ends its line, so its East Asian
    // boundary advance is set to 0; unplaced fragments are skipped.
    for( int index = 0; index + 1 < fragments.size(); index++ ) {
      FragmentInformation current = fragments.get( index );
      FragmentInformation next = fragments.get( index + 1 );
      if( current instanceof TextFragmentInformation currentText && next instanceof TextFragmentInformation &&
          current.getLine() != next.getLine() && current.getLine() != null ) {
        currentText.setEastAsianBoundaryAdvance( 0 );
      }
    }
  }

  /**
   * Returns whether the line ends with a manual line break, ignoring trailing fragments without a layouter.
   */
  private static boolean endsWithManualLineBreak( List<FragmentInformation> lineElements ) {

    // Scans from the end: fragments without a layouter are skipped, and the first other fragment
    // decides, true only if it is the line-break marker.
    for( int index = lineElements.size() - 1; index >= 0; index-- ) {
      FragmentInformation fragment = lineElements.get( index );
      if( fragment.getText().equals( String.valueOf( LINEBREAK ) ) ) {
        return true;
      }
      if( fragment.getLayouter() != null ) {
        return false;
      }
    }
    return false;
  }

  /**
   * Returns whether a line ending with a manual line break must not be expanded by the alignment.
   */
  private static boolean shouldNotExpandManualBreakLine( RenderContext context ) {

    // An explicit compatibility flag wins; otherwise compatibility mode values of 15 or higher
    // keep manual-break rows unexpanded, and missing or non-numeric values do not.
    Boolean explicitValue = context.getDocumentProperties().getSettings().getCompatibilityFlags()
        .get( "doNotExpandShiftReturn" );
    if( explicitValue != null ) {
      return explicitValue;
    }
    String compatibilityMode = context.getDocumentProperties().getSettings().getCompatibilitySettings().get( "compatibilityMode" );
    if( compatibilityMode == null ) {
      return false;
    }
    try {
      return Integer.parseInt( compatibilityMode ) >= 15;
    }
    catch( NumberFormatException exception ) {
      return false;
    }
  }

  private static void doAlignment( List<FragmentInformation> fullLineElements, STJc.Enum alignment, boolean isLastLine, Area area ) {

    // Aligns a group within a given area instead of its whole row; used for tab groups.
    new ParagraphAlignment().align( fullLineElements, alignment, isLastLine, area );
  }

  /**
   * Calculate a free text area with text-width.
   * It checks if the baseline has anchors and will cut the width.
   * It is possible that the return rectangle has no width (0)
   *
   * @param textArea           the orginal text-area for row text
   * @param anchors if has anchors in the current line-height.
   * @param paragraphAnchors   the absolute paragraph anchors used only to resolve the vertical reference span
   * @return the free area
   */
  private static Area getFreeTextArea( Rectangle2D textArea, AnchorManager anchors, RenderContext context, boolean rightToLeft,
                                       Set<Drawing> paragraphAnchors ) {

    // Delegates to a new ParagraphTextAreaResolver; the result is the text area minus what the
    // anchors occupy.
    return new ParagraphTextAreaResolver().getFreeTextArea( textArea, anchors, context, rightToLeft, paragraphAnchors );
  }

  private static Set<Drawing> collectParagraphAnchors( List<FragmentInformation> fragments ) {

    // LinkedHashSet keeps first-seen order and holds a drawing listed twice only once.
    Set<Drawing> result = new LinkedHashSet<>();
    for( FragmentInformation fragment : fragments ) {
      if( fragment.isAnchor() && fragment.getParent() instanceof Drawing drawing ) {
        result.add( drawing );
      }
    }
    return result;
  }

  private static double getInlineObjectBaseline( List<FragmentInformation> fragments, Area line ) {

    // Largest baseline of non-anchor positionable fragments without a layouter on this exact line
    // instance; 0 when the row has no inline object.
    double baseline = 0;
    for( FragmentInformation fragment : fragments ) {
      if( fragment.getLine() == line && !fragment.isAnchor() && fragment.getLayouter() == null &&
          fragment.getParent() instanceof Positionable positionable ) {
        baseline = Math.max( baseline, positionable.getBaseline() );
      }
    }
    return baseline;
  }

  /**
   * Extends the line height so that the text descent below the baseline of an inline object fits into the line.
   */
  private static double resolveInlineObjectFlowHeight( double currentHeight, List<FragmentInformation> fragments, Area line,
                                                       Spacing spacing, ParagraphData paragraph,
                                                       RenderContext context ) {

    STTextAlignment.Enum textAlignment = paragraph.getTextAlignment();
    // EXACT spacing and explicit top, center or bottom alignment keep the current height.
    if( spacing.getLineRule() == STLineSpacingRule.EXACT || textAlignment == STTextAlignment.TOP ||
        textAlignment == STTextAlignment.CENTER || textAlignment == STTextAlignment.BOTTOM ) {
      return currentHeight;
    }

    double inlineObjectBaseline = getInlineObjectBaseline( fragments, line );
    if( inlineObjectBaseline <= 0 ) {
      return currentHeight;
    }

    // As in the assembly loop, descent of visible text is preferred over descent of
    // whitespace-only fragments.
    double maximumDescent = 0;
    double maximumContentDescent = 0;
    boolean hasDisplayableContent = false;
    for( FragmentInformation fragment : fragments ) {
      if( fragment.getLine() != line || fragment.getLayouter() == null ) {
        continue;
      }
      double descent = fragment.getLayouter().getFontDimensions().getDescent();
      maximumDescent = Math.max( maximumDescent, descent );
      if( !fragment.getText().trim().isEmpty() ) {
        maximumContentDescent = Math.max( maximumContentDescent, descent );
        hasDisplayableContent = true;
      }
    }
    double textDescent = hasDisplayableContent ? maximumContentDescent : maximumDescent;
    if( textDescent <= 0 ) {
      return currentHeight;
    }
    // The needed height is the inline baseline plus text descent, resolved through grid and
    // spacing; the larger of that and a finite current height is returned. Example: baseline 40
    // and descent 5 resolve a height for 45.
    double completeHeight =
        DocumentGridLayout.resolveLineHeight( inlineObjectBaseline + textDescent, spacing, paragraph, context.getPageLayout() );
    return Double.isFinite( currentHeight ) ? Math.max( currentHeight, completeHeight ) : completeHeight;
  }

  private static List<Rectangle2D> createLogicalRtlTextAreas( List<Rectangle2D> physicalAreas, double tabOrigin, double rightEdge ) {

    // Mirrors each free segment around tabOrigin + rightEdge so right-to-left tabs are measured
    // like left-to-right ones. Example: origin 0, right edge 400 and segment 300 to 380 give 20 to
    // 100.
    double mirrorAxis = tabOrigin + rightEdge;
    List<Rectangle2D> result = new ArrayList<>( physicalAreas.size() );
    for( Rectangle2D area : physicalAreas ) {
      result.add( new Rectangle2D.Double( mirrorAxis - area.getMaxX(), area.getY(), area.getWidth(), area.getHeight() ) );
    }
    return result;
  }

  private static STJc.Enum mirrorHorizontalAlignment( STJc.Enum alignment ) {

    // Swaps left and right and keeps every other alignment.
    if( alignment == STJc.LEFT ) {
      return STJc.RIGHT;
    }
    if( alignment == STJc.RIGHT ) {
      return STJc.LEFT;
    }
    return alignment;
  }

  /**
   * returns the free x/width areas for this line.
   * An anchor could devide the line into two parts. (Text width)
   *
   * @param textLine the free text line (probally with cut text areas).
   * @return The text area.
   */
  public static List<Rectangle2D> getTextAreas( Area textLine ) {

    // Delegates to a new ParagraphTextAreaResolver; callers treat each rectangle as one free
    // segment of the row.
    return new ParagraphTextAreaResolver().getTextAreas( textLine );
  }

}
