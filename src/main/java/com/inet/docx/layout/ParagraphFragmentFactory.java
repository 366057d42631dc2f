/*
 * Turns a paragraph's source elements into a flat ParagraphFlow, and then turns a requested break
 * range of that flow into measured fragments. createElements runs first. It inserts the numbering
 * marker once, maps breaks, empty rows and tabs to control characters, strips line breaks from
 * text where pages cannot break, and passes text through character-grid and small-caps resolution
 * while keeping offsets back to the source text. createFragments then walks the flow between two
 * break positions and splits text into layout pieces. It computes line heights from font metrics,
 * emphasis marks, spacing and grid, applies fit-text scales, and finishes with East Asian
 * auto-spacing.
 */
package com.inet.docx.layout;

import static com.inet.docx.layout.ParagraphLayoutMarkers.COLUMN_BREAK;
import static com.inet.docx.layout.ParagraphLayoutMarkers.LINE_BREAK;
import static com.inet.docx.layout.ParagraphLayoutMarkers.PAGE_BREAK;
import static com.inet.docx.layout.ParagraphLayoutMarkers.TAB;
import static com.inet.docx.layout.ParagraphLayoutMarkers.WHITE_SPACE;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.style.TabStop;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.Break.BreakType;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.NumberingInfo;
import com.inet.docx.document.elements.subelements.OfficeMathElement;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.ParagraphElement.ParagraphElementType;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.paragraph.FontDimensionsTwips;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.SimpleShape;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEm;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLevelSuffix;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextAlignment;

/**
 * Expands paragraph source elements into positioned fragments for paragraph
 * layout.
 */
final class ParagraphFragmentFactory {

  /**
   * Colour with alpha zero, given to generated break and filler text.
   */
  private static final Color     EMPTY_COLOR               = new Color( 0, 0, 0, 0 );

  /**
   * Creates the paragraph flow for one paragraph.
   *
   * @param paragraphData paragraph input data and cached paragraph settings
   * @param context render context for this layout pass
   * @param maximumWidth largest available fragment width
   * @return paragraph flow prepared for fragment splitting
   */
  ParagraphFlow createElements( ParagraphData paragraphData, RenderContext context, double maximumWidth ) {
    ParagraphFlow elements = new ParagraphFlow();
    // Paragraphs without numbering count as already numbered. Otherwise the marker is inserted
    // before the first non-anchored element, or appended after the loop if there is none.
    boolean numberingAdded = !paragraphData.hasNumbering();
    for( int sourceIndex = 0; sourceIndex < paragraphData.getElementCount(); sourceIndex++ ) {
      ParagraphElement sourceElement = paragraphData.getElement( sourceIndex );
      ParagraphElement element = sourceElement;
      // Anchored elements are added before the numbering check, so a floating drawing at index 0
      // does not take the marker's place.
      if( element.isAnchored() ) {
        resolveParagraphFrameSize( element, context, maximumWidth );
        elements.add( element, sourceIndex );
        continue;
      }
      if( !numberingAdded ) {
        // A leading break (a line break always, page or column breaks only where pages can break)
        // tags the marker with source index 1 instead of 0; the break itself is then added with
        // the leading flag set.
        boolean leadingControl = sourceIndex == 0 && element instanceof Break control
            && (context.getContextType().canBreakPage() || control.getType() == BreakType.textWrapping);
        addNumberingElements( elements, paragraphData.getNumbering(), context, leadingControl ? sourceIndex + 1 : sourceIndex );
        numberingAdded = true;
      }
      if( element.getElementType() == ParagraphElementType.Break ) {
        Character breakCharacter = null;
        Break.BreakType breakType = ( (Break)element ).getType();
        switch( breakType ) {
          case page:
            breakCharacter = PAGE_BREAK;
            break;
          case column:
            breakCharacter = COLUMN_BREAK;
            break;
          case textWrapping:
            breakCharacter = LINE_BREAK;
            break;
          default:
            break; // nothing todo
        }
        // Where pages cannot break, page and column breaks lose their character, so the check
        // below adds no control element for them.
        if( !context.getContextType().canBreakPage()
            && ( breakType == BreakType.page || breakType == BreakType.column ) ) {
          Util.LOGGER.warn( "Unsupported OOXML break type '%s' in table-cell context. Fallback: line break", breakType.name() );
          breakCharacter = null;
        }
        // Only line breaks yield a control element when pages cannot break; with page breaking
        // every break type reaches this constructor.
        if( context.getContextType().canBreakPage() || ( breakCharacter != null && breakCharacter == LINE_BREAK) ) {
          TextRowElement textRowElement = new BreakTextRowElement( Character.toString( breakCharacter ), (Break)element, EMPTY_COLOR, EMPTY_COLOR );
          elements.addControl( textRowElement, sourceIndex, sourceIndex == 0 && paragraphData.hasNumbering() );
        }
        // A trailing line or column break gets a generated space in the break's font, tagged one
        // index past the last element, so the line after the break has an element to measure.
        if( sourceIndex == paragraphData.getElementCount() - 1 && breakCharacter != null && ( breakCharacter == LINE_BREAK || breakCharacter == COLUMN_BREAK ) ) {
          elements.addGenerated( new TextRowElement( " ", element.getRenderFont(), EMPTY_COLOR, EMPTY_COLOR ), sourceIndex + 1 );
        }
      } else if( element.getElementType() == ParagraphElementType.EmptyRow ) {
        // An empty row becomes a line break only in paragraphs without numbering.
        if( !paragraphData.hasNumbering() ) {
          elements.addControl(
              new TextRowElement( Character.toString( LINE_BREAK ), element.getRenderFont(), EMPTY_COLOR, EMPTY_COLOR ), sourceIndex, false );
        }
      } else if( element.getElementType() == ParagraphElementType.Tab ) {
        Tab tab = (Tab)element;
        // A tab without a placeholder is drawn black on white; otherwise the placeholder's colours
        // are used.
        if( tab.getPlaceholder() == null ) {
          elements.addControl( new TextRowElement( Character.toString( TAB ), element.getRenderFont(), Color.BLACK, Color.WHITE ),
              sourceIndex, false );
        } else {
          elements.addControl(
              new TextRowElement( Character.toString( TAB ), element.getRenderFont(), tab.getPlaceholder().getColor(),
                  tab.getPlaceholder().getBackgroundColor() ),
              sourceIndex, false );
        }
      } else {
        if( element.getElementType() == ParagraphElementType.Field ) {
          ( (Field)element ).checkFieldContent( context );
        }
        // Where pages cannot break, '\n' and '\r' are removed from plain text, so only explicit
        // line-break elements can wrap the line.
        if( !context.getContextType().canBreakPage() && element instanceof TextRowElement textRow ) {
          String text = textRow.getText();
          if( text.indexOf( LINE_BREAK ) >= 0 || text.indexOf( '\r' ) >= 0 ) {
            element = new TextRowElement( text.replace( "\n", "" ).replace( "\r", "" ), textRow.getRenderFont(),
                textRow.getColor(), textRow.getBackgroundColor(), textRow.getFitTextWidth(), textRow.getFitTextId(),
                textRow.getLanguageTag(), textRow.getRightToLeft() );
          }
        }
        if( element instanceof TextRowElement textElement ) {
          // Offsets are built from the unstripped source text with the same strip flag, so
          // positions in the stripped text can be traced back to the original element.
          IntUnaryOperator sourceOffsets = ParagraphFlow.textOffsets( ( (TextRowElement)sourceElement ).getText(),
              !context.getContextType().canBreakPage() );
          TextRowElement gridAdjusted = DocumentGridLayout.applyCharacterGrid( textElement, context.getPageLayout() );
          // Small caps may split one element into several pieces; each piece maps its offsets
          // through the small-caps mapping first, then through the source-text mapping.
          for( TextRowElement resolved : SmallCapsTextResolver.resolve( gridAdjusted ) ) {
            elements.addText( resolved, sourceIndex,
                offset -> sourceOffsets.applyAsInt( SmallCapsTextResolver.getSourceOffset( resolved, offset ) ) );
          }
        } else {
          elements.add( element, sourceIndex );
        }
      }
    }
    // Reached when every element was anchored or the paragraph had none; the marker is tagged with
    // the element count.
    if( !numberingAdded ) {
      addNumberingElements( elements, paragraphData.getNumbering(), context, paragraphData.getElementCount() );
    }
    return elements;
  }

  /**
   * Only text-box drawings whose frame size resolves are changed. They take the box's width and
   * height, and become inline paragraph frames only in table cells where both anchors are relative
   * to text.
   */
  private void resolveParagraphFrameSize( ParagraphElement element, RenderContext context, double maximumWidth ) {
    if( element instanceof Drawing drawing && drawing.getContent() instanceof TextBoxShape textBox
        && textBox.resolveParagraphFrameSize( context, maximumWidth ) ) {
      drawing.setWidth( textBox.getWidth() );
      drawing.setHeight( textBox.getHeight() );
      drawing.setInlineParagraphFrame( context.getContextType() == RenderContext.CONTEXT_TYPE.tableCell
          && usesTextAnchors( drawing ) );
    }
  }

  /**
   * True only when both anchors exist and both reference the text position.
   */
  private boolean usesTextAnchors( Drawing drawing ) {
    return drawing.getAnchorHorizontal() != null
        && drawing.getAnchorVertical() != null
        && drawing.getAnchorHorizontal().getReferencePosition() == Anchor.Reference.text
        && drawing.getAnchorVertical().getReferencePosition() == Anchor.Reference.text;
  }

  private void addNumberingElements( ParagraphFlow elements, NumberingInfo numberingInfo, RenderContext context,
      int sourceIndex ) {
    // A SPACE suffix appends a space to the displayed marker, and a TAB suffix adds a separate tab
    // element; any other suffix adds nothing. The bare marker text is kept for vertical metrics.
    STLevelSuffix.Enum suffix = numberingInfo.getSuffix();
    String markerText = numberingInfo.getDisplayText();
    String displayText = markerText;
    if( STLevelSuffix.SPACE.equals( suffix ) ) {
      displayText += WHITE_SPACE;
    }
    TextRowElement numberingElement = new NumberingMarkerTextRowElement( displayText, markerText,
        numberingInfo.getFont(), numberingInfo.getFontColor(), numberingInfo.getBgColor(),
        numberingInfo.getJustification(), numberingInfo.isJustificationExplicit() );
    elements.addGenerated( DocumentGridLayout.applyCharacterGrid( numberingElement, context.getPageLayout() ), sourceIndex );
    if( STLevelSuffix.TAB.equals( suffix ) ) {
      elements.addGenerated(
          new NumberingSuffixTabTextRowElement( markerText, numberingInfo.getFont(), numberingInfo.getFontColor(),
              numberingInfo.getBgColor() ),
          sourceIndex );
    }
  }

  /**
   * A tab that remembers its numbering marker text, so getVerticalMetricText measures it with the
   * marker's glyphs and it gets the marker's line metrics.
   */
  private static final class NumberingSuffixTabTextRowElement extends TextRowElement {
    private final String markerText;

    private NumberingSuffixTabTextRowElement( String markerText, RenderFont renderFont, Color color, Color backgroundColor ) {
      super( Character.toString( TAB ), renderFont, color, backgroundColor );
      this.markerText = markerText;
    }
  }

  /**
   * Creates rendering fragments for a paragraph range.
   *
   * @param flow paragraph flow
   * @param properties resolved document layout properties
   * @param start inclusive start break position
   * @param end exclusive end break position
   * @param spacing resolved paragraph line spacing
   * @param paragraphData paragraph data and grid settings
   * @param pageProperties page properties
   * @return created fragments
   */
  List<FragmentInformation> createFragments( ParagraphFlow flow, DocumentProperties properties,
      ParagraphPageBreakPosition start, ParagraphPageBreakPosition end, Spacing spacing,
      ParagraphData paragraphData, PageProperties pageProperties ) {
    List<ParagraphElement> parents = flow.elements();
    List<FragmentInformation> fragments = new ArrayList<>();
    flow.validateRange( start, end );
    // The start element is inclusive. The end element is also included, clamped to the list size,
    // because its text is cut at the end's in-text index; for example, continue index 3 covers
    // elements up to 3.
    int startElement = start != null ? start.getContinueIndex() : 0;
    int endElement = end != null ? Math.min( end.getContinueIndex() + 1, parents.size() ) : parents.size();
    Map<TextRowElement, Double> fitTextScales = resolveFitTextScales( parents, properties );
    for( int textIndex = startElement; textIndex < endElement; textIndex++ ) {
      ParagraphElement paragraphElement = parents.get( textIndex );
      if( paragraphElement instanceof TextRowElement parent ) {
        String text = parent.getText();
        // The end is cut before the start is removed, so both indices refer to the original text
        // when they fall in one element. For example, "abcdefgh" with start 2 and end 5 becomes
        // "abcde" and then "cde".
        if( end != null && textIndex == end.getContinueIndex() ) {
          text = text.substring( 0, end.getInTextIndex() );
        }
        if( textIndex == startElement && start != null && start.getInTextIndex() > 0 ) {
          text = text.substring( start.getInTextIndex() );
        }
        String[] textFragments = new ParagraphTextSplitter().splitForLayout( text, parent.getLanguageTag() );
        StringLayouter layouter = properties.getLayouter( parent.getRenderFont() );
        // A missing font or a size of zero or less falls back to a 10-point Arial layouter.
        if( parent.getRenderFont() == null || parent.getRenderFont().getFontSize() <= 0.0f ) {
          // exception not neccessary => we can ignore this issues
          Util.LOGGER.debug( "ERROR: Font not set! Default font is used." );
          layouter = properties.getLayouter(
              new RenderFont( "Arial", 10f, 0, null, false, false, false, 0, 1, 0 ) );
        }
        RenderFont lineHeightFont = SmallCapsTextResolver.getLineHeightFont( parent );
        // Small caps may supply a separate font for line height; it is used only for the row
        // height, and an unusable size falls back to the text layouter.
        StringLayouter lineHeightLayouter = lineHeightFont != null && !( lineHeightFont.getFontSize() <= 0.0f )
            ? properties.getLayouter( lineHeightFont )
            : layouter;
        // Marker and suffix-tab elements measure the marker text. All-Latin text measures itself,
        // and other scripts use the font's general dimensions.
        String verticalMetricText = getVerticalMetricText( parent );
        FontDimensionsTwips fontDimensions = verticalMetricText == null
            ? layouter.getFontDimensions()
            : layouter.getFontDimensionsForText( verticalMetricText );
        FontDimensionsTwips lineBoxDimensions = lineHeightLayouter == layouter
            ? fontDimensions
            : lineHeightLayouter.getFontDimensions();
        double naturalLineBoxHeight = lineBoxDimensions.getRowHeight();
        STEm.Enum emphasisMark = parent.getRenderFont() != null ? parent.getRenderFont().getEmphasisMark() : null;
        // Emphasis marks other than none and under-dot add room for the mark. The diameter is
        // max(1.5, fontSize/10) points, and three diameters are converted to twips; font size 24
        // gives 3 × 2.4 × 20 = 144 twips.
        if( emphasisMark != null && emphasisMark != STEm.NONE && emphasisMark != STEm.UNDER_DOT ) {
          double markDiameter = Math.max( 1.5, parent.getRenderFont().getFontSize() / 10.0 );
          naturalLineBoxHeight += 3.0 * markDiameter * 20.0;
        }
        if( parent.getRenderFont() != null && parent.getRenderFont().isEastAsianVertical() ) {
          // Vertical East Asian text needs a line box at least as long as the text run.
          naturalLineBoxHeight = Math.max( naturalLineBoxHeight, layouter.getTextLength( text ) );
        }
        double lineHeight = DocumentGridLayout.resolveLineHeight( naturalLineBoxHeight, spacing, paragraphData, pageProperties );
        // The ratio is taken against the text layouter's own row height, not the small-caps
        // line-height font.
        double lineFactor = lineHeight / layouter.getFontDimensions().getRowHeight();
        // Only the first element of a continued range starts inside its text. fragmentOffset
        // advances by each piece's length, so every fragment binds its own slice of the source.
        int sourceOffset = textIndex == startElement && start != null ? start.getInTextIndex() : 0;
        int fragmentOffset = sourceOffset;
        for( int i = 0; i < textFragments.length; i++ ) {
          TextFragmentInformation fragment = new TextFragmentInformation( parent, layouter, textFragments, i,
              sourceOffset, fragments.size(), lineFactor, lineHeight );
          fragment.bindSourceRange( flow.range( textIndex, fragmentOffset, textFragments[i].length() ) );
          fragmentOffset += textFragments[i].length();
          // The scale is looked up by identity of the flow element, so every piece of a grouped
          // run shares its group's scale.
          Double fitTextScale = fitTextScales.get( parent );
          if( fitTextScale != null ) {
            fragment.setWidthScale( fitTextScale );
          }
          fragments.add( fragment );
        }
      } else if( paragraphElement instanceof OfficeMathElement mathElement ) {
        OfficeMathFragmentInformation fragment = new OfficeMathFragmentInformation( mathElement, fragments.size(),
            DocumentGridLayout.resolveLineHeight( mathElement.getHeight(), spacing, paragraphData, pageProperties ) );
        fragment.bindSourceRange( flow.range( textIndex, 0, 1 ) );
        fragments.add( fragment );
      } else if( paragraphElement instanceof Drawing drawing ) {
        boolean anchor = paragraphElement.isAnchored();
        FontDimensionsTwips markerDimensions = paragraphData.getMarkerRenderFont().getRenderDimensions();
        double naturalLineHeight = resolveDrawingNaturalLineHeight( parents, drawing, markerDimensions.getRowHeight() );
        STTextAlignment.Enum textAlignment = paragraphData.getTextAlignment();
        // Drawings align to the paragraph-mark baseline unless the line rule is exact or the text
        // alignment is top, center or bottom.
        boolean alignToParagraphBaseline = spacing.getLineRule() != STLineSpacingRule.EXACT
            && textAlignment != STTextAlignment.TOP
            && textAlignment != STTextAlignment.CENTER
            && textAlignment != STTextAlignment.BOTTOM;
        double lineTopOffset = resolveDrawingLineTopOffset( parents, drawing, markerDimensions.getBaselineHeight(),
            alignToParagraphBaseline );
        // Anchored drawings keep their own height, unaffected by line spacing or the grid.
        double lineHeight = anchor
            ? drawing.getHeight()
            : DocumentGridLayout.resolveLineHeight( naturalLineHeight, spacing, paragraphData, pageProperties );
        DrawingFragmentInformation fragment = new DrawingFragmentInformation( paragraphElement, fragments.size(),
            anchor, lineHeight, lineTopOffset );
        fragment.bindSourceRange( flow.range( textIndex, 0, 1 ) );
        fragments.add( fragment );
      } else {
        // Other element types produce no fragment and only log an error.
        Util.LOGGER.error( "Not implemented yet. " + paragraphElement.getClass() );
      }
    }
    // Auto-spacing runs once over the completed fragment list for the range.
    new EastAsianAutoSpacingResolver().apply( fragments, paragraphData );
    return fragments;
  }

  // An inline horizontal rule in a paragraph holding only horizontal rules is
  // at least as high as the paragraph mark.
  static double resolveDrawingNaturalLineHeight( List<ParagraphElement> parents, Drawing drawing,
      double paragraphMarkHeight ) {
    if( !drawing.isAnchored() && isHorizontalRuleOnlyParagraph( parents ) ) {
      // A 20-twip rule with a 276-twip paragraph mark gets a 276-twip line.
      return Math.max( drawing.getHeight(), paragraphMarkHeight );
    }
    return drawing.getHeight();
  }

  // Moves an inline horizontal rule in a rule-only paragraph down so that it
  // aligns with the paragraph mark baseline.
  static double resolveDrawingLineTopOffset( List<ParagraphElement> parents, Drawing drawing,
      double paragraphMarkBaseline, boolean alignToParagraphBaseline ) {
    if( alignToParagraphBaseline && !drawing.isAnchored() && isHorizontalRuleOnlyParagraph( parents ) ) {
      // Clamped at zero so a rule is never shifted upward; a mark baseline of 220 and a rule
      // baseline of 30 give an offset of 190.
      return Math.max( 0.0, paragraphMarkBaseline - drawing.getBaseline() );
    }
    return 0.0;
  }

  /**
   * Anchored elements are ignored, and any other inline element ends the check with false. A
   * paragraph with no inline elements also yields false.
   */
  private static boolean isHorizontalRuleOnlyParagraph( List<ParagraphElement> parents ) {
    boolean horizontalRuleFound = false;
    for( ParagraphElement parent : parents ) {
      if( parent.isAnchored() ) {
        continue;
      }
      if( parent instanceof Drawing drawing && drawing.getContent() instanceof SimpleShape simpleShape
          && simpleShape.isHorizontalRule() ) {
        horizontalRuleFound = true;
      } else {
        return false;
      }
    }
    return horizontalRuleFound;
  }

  private static String getVerticalMetricText( TextRowElement parent ) {
    if( parent instanceof NumberingMarkerTextRowElement marker ) {
      return marker.getMarkerText();
    }
    if( parent instanceof NumberingSuffixTabTextRowElement suffix ) {
      return suffix.markerText;
    }
    // Latin, Common and Inherited scripts all count as Latin, so "12 ab" qualifies and CJK text
    // returns null; empty or blank text is measured as a single space.
    boolean latinText = parent.getText().codePoints().allMatch( codePoint -> {
      Character.UnicodeScript script = Character.UnicodeScript.of( codePoint );
      return script == Character.UnicodeScript.LATIN || script == Character.UnicodeScript.COMMON
          || script == Character.UnicodeScript.INHERITED;
    } );
    return latinText ? ( parent.getText().isBlank() ? " " : parent.getText() ) : null;
  }

  /**
   * Delegates to CellFitTextResolver with all arguments unchanged.
   */
  void fitCellTextToWidth( List<FragmentInformation> fragments, double textStart, double availableWidth,
      TabStop tabStop, int lineIndent, boolean paragraphHasFirstLine ) {
    new CellFitTextResolver().apply( fragments, textStart, availableWidth, tabStop, lineIndent, paragraphHasFirstLine );
  }

  private Map<TextRowElement, Double> resolveFitTextScales( List<ParagraphElement> parents,
      DocumentProperties properties ) {
    // An identity map keeps text elements that compare equal as separate entries.
    Map<TextRowElement, Double> result = new IdentityHashMap<>();
    for( int index = 0; index < parents.size(); index++ ) {
      ParagraphElement element = parents.get( index );
      // A fit-text run starts at an element with a positive fit width. With a fit id, it also
      // absorbs following text elements that have a fit width and the same id; only the first
      // element's width sets the target.
      if( element instanceof TextRowElement first && first.getFitTextWidth() != null && first.getFitTextWidth() > 0 ) {
        List<TextRowElement> group = new ArrayList<>();
        group.add( first );
        int groupEnd = index;
        if( first.getFitTextId() != null ) {
          while( groupEnd + 1 < parents.size()
              && parents.get( groupEnd + 1 ) instanceof TextRowElement next
              && next.getFitTextWidth() != null
              && Objects.equals( first.getFitTextId(), next.getFitTextId() ) ) {
            group.add( next );
            groupEnd++;
          }
        }
        double naturalWidth = 0;
        for( TextRowElement fitted : group ) {
          naturalWidth += properties.getLayouter( fitted.getRenderFont() ).getTextLength( fitted.getText() );
        }
        // For example, a target of 1000 over a natural width of 800 gives a scale of 1.25 for the
        // whole group. A zero natural width gives an infinite or NaN scale, which is skipped.
        double scale = first.getFitTextWidth() / naturalWidth;
        if( Double.isFinite( scale ) && scale > 0 ) {
          for( TextRowElement fitted : group ) {
            result.put( fitted, scale );
          }
        }
        // Skips past the grouped elements so they are not treated as new groups.
        index = groupEnd;
      }
    }
    return result;
  }

}
