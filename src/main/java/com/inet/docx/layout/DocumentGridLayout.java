/*
 * Applies the page's document grid to paragraph layout. Line heights are rounded up to whole grid
 * pitches, grid-snapping text gets extra character spacing, and indents are resolved against a
 * grid character width and mirrored on some pages. The grid checks read the grid type and pitch
 * from PageProperties. resolveLineHeight and applyCharacterGrid fall back to the plain spacing
 * result or the source element when the grid or the snap setting does not apply. All methods are
 * static and keep no state.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STDocGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;

/**
 * Resolves the line metrics imported from {@code w:docGrid}.
 */
final class DocumentGridLayout {

  private static final double CHARACTER_SPACE_SCALE = 4096.0;

  private DocumentGridLayout() {
  }

  static double resolveLineHeight( double naturalLineHeight, Spacing spacing,
                                   ParagraphData paragraph,
                                   PageProperties pageProperties ) {
    // The spacing rule's line height is the starting point; snapping only ever rounds it up.
    double result = spacing.calcLineOffset( naturalLineHeight );
    // Exact line spacing is never snapped, and neither is a paragraph that opts out or a page
    // without a line grid.
    if( !paragraph.isSnapToGrid() || spacing.getLineRule() == STLineSpacingRule.EXACT
        || !hasLineGrid( pageProperties ) ) {
      return result;
    }
    double pitch = pageProperties.getDocumentGridLinePitch();
    // Rounds up to the next whole pitch; e.g. 15 with pitch 12 gives ceil(1.25) * 12 = 24.
    // hasLineGrid has already required a positive pitch.
    return Math.ceil( result / pitch ) * pitch;
  }

  static TextRowElement applyCharacterGrid( TextRowElement source, PageProperties pageProperties ) {
    RenderFont font = source.getRenderFont();
    int characterSpace = pageProperties.getDocumentGridCharacterSpace();
    // Only a grid-snapping font with a non-zero character space on a character grid gets extra
    // spacing.
    if( font == null || !font.isSnapToGrid() || characterSpace == 0 || !hasCharacterGrid( pageProperties ) ) {
      return source;
    }
    // E.g. a character space of 2048 adds 2048 / 4096 * 20 = 10 to the font's spacing value.
    double additionalSpacing = characterSpace / CHARACTER_SPACE_SCALE * 20;
    if( !Double.isFinite( additionalSpacing ) ) {
      return source;
    }
    RenderFont gridFont = font.resolveSpacing( font.getSpacingValue() + additionalSpacing );
    // Numbering markers are rebuilt as markers so their justification data survives; other
    // elements are wrapped so they keep their element type.
    if( source instanceof NumberingMarkerTextRowElement markerElement ) {
      return markerElement.withRenderFont( gridFont );
    }
    return new GridTextRowElement( source, gridFont );
  }

  static Indent resolveIndent( ParagraphData paragraph, RenderContext renderContext ) {
    PageProperties pageProperties = renderContext.getPageLayout();
    RenderFont markerFont = paragraph.getMarkerRenderFont();
    // Falls back to a size of 10 when the marker font is missing or has no positive size.
    double fontSize = markerFont != null && markerFont.getFontSize() > 0F ? markerFont.getFontSize() : 10.0;
    boolean characterGrid = hasCharacterGrid( pageProperties );
    double characterSpace = characterGrid ? pageProperties.getDocumentGridCharacterSpace() / CHARACTER_SPACE_SCALE : 0.0;
    // NaN is passed when there is no character grid; e.g. size 10 with character space 2048 gives
    // (10 + 0.5) * 20 = 210.
    double characterWidth = characterGrid ? ( fontSize + characterSpace ) * 20.0 : Double.NaN;
    boolean bidiPhysical = paragraph.isBidirectional();
    Indent result = paragraph.getIndent().resolveForLayout( bidiPhysical, characterWidth );
    // Mirroring applies only to mirror-indent paragraphs in single-column page, keep-together or
    // header/footer contexts, and only when the total page number is odd.
    if( paragraph.isMirrorIndents() && isFacingPageBodyContext( renderContext )
        && ( renderContext.getTotalPageNumber() & 1 ) == 1 ) {
      return result.mirrorPhysicalEdges( bidiPhysical );
    }
    return result;
  }

  private static boolean isFacingPageBodyContext( RenderContext renderContext ) {
    RenderContext.CONTEXT_TYPE contextType = renderContext.getContextType();
    boolean pageBody = contextType == RenderContext.CONTEXT_TYPE.page
        || contextType == RenderContext.CONTEXT_TYPE.keepTogetherCheck
        || contextType == RenderContext.CONTEXT_TYPE.headerFooter;
    return pageBody && renderContext.getPageLayout().getColumnCount() == 1;
  }

  private static boolean hasLineGrid( PageProperties pageProperties ) {
    STDocGrid.Enum type = pageProperties.getDocumentGridType();
    return pageProperties.getDocumentGridLinePitch() > 0
        && ( type == STDocGrid.LINES || type == STDocGrid.LINES_AND_CHARS );
  }

  private static boolean hasCharacterGrid( PageProperties pageProperties ) {
    STDocGrid.Enum type = pageProperties.getDocumentGridType();
    return type == STDocGrid.LINES_AND_CHARS || type == STDocGrid.SNAP_TO_CHARS;
  }

  private static final class GridTextRowElement extends TextRowElement {

    private final ParagraphElement.ParagraphElementType sourceType;

    /**
     * Copies every text attribute of the source except its font, which is replaced by the grid
     * font, and keeps the source's element type.
     */
    private GridTextRowElement( TextRowElement source, RenderFont gridFont ) {
      super( source.getText(), gridFont, source.getColor(), source.getBackgroundColor(),
             source.getFitTextWidth(), source.getFitTextId(), source.getLanguageTag(),
             source.getRightToLeft() );
      sourceType = source.getElementType();
    }

    @Override
    public ParagraphElement.ParagraphElementType getElementType() {
      return sourceType;
    }
  }
}
