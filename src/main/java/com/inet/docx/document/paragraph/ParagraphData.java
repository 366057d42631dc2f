package com.inet.docx.document.paragraph;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.NumberingLevel;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.style.TextFrame;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.EmptyRow;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.NumberingInfo;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.layout.Layouter;
import com.inet.docx.layout.ParagraphLayouter;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.paragraph.ParagraphView;

import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextAlignment;

/**
 * Represents one instance of Paragraph
 */
public class ParagraphData implements DocumentElement {

  /**
   * Element order is render order. clone copies this list but shares the element objects, so
   * adding or removing on one copy leaves the other untouched.
   */
  private List<ParagraphElement> elements = new ArrayList<>();
  private PageProperties pageProperties;
  private Indent indent; // direct indent, but value can be null
  private NumberingInfo numbering;
  private Boolean contextualSpacing;
  private Boolean bidirectional;
  private Boolean snapToGrid;
  private Boolean suppressLineNumbers;
  private Boolean autoSpaceDE;
  private Boolean autoSpaceDN;
  private Boolean overflowPunctuation;
  private Boolean mirrorIndents;
  private Boolean suppressAutoHyphens;
  private Spacing spacing;

  private Color areaBackground;
  private TextFrame textFrame;
  /**
   * Set only by convertTextFrame. appendConsecutiveFrame uses it to decide whether a following
   * frame paragraph can join the same text box.
   */
  private TextFrame convertedTextFrame; // assigned explicitly in #convertTextFrame
  /**
   * The last paragraph whose content sits in this text box. It starts as the internal clone and
   * moves to each appended continuation, so contextual spacing is always checked against the
   * newest content.
   */
  private ParagraphData convertedFrameTail; // assigned explicitly in #convertTextFrame
  private boolean keepParagraphOnTheSamePage = false;
  private boolean keepParagraphTogetherWithNextParagraph = false;
  private boolean pageBreakBefore = false;
  private boolean isFirstContent = false;
  private boolean borderGroupJoinedWithPrevious;
  private boolean borderGroupJoinedWithNext;
  private Boolean paragraphControl; // widowControl, can be null

  private STJc.Enum horizontalAlign; // Center, Left, Right oder Block
  private STTextAlignment.Enum textAlignment; // align in line

  private ParagraphAndRunStyle style;

  /**
   * The resolved {@code w:styleId} of this paragraph's style or null if no named paragraph style
   * was applied.
   */
  private String styleName;

  /**
   * Indicates whether this paragraph-position can be empty, in this case the paragraph will be removed.
   */
  private boolean canBeEmpty = true;

  /**
   * The tabs of this paragraph.
   */
  private List<Tab> tabDataBuffer;

  /**
   * This paragraph's indent data depending on the numbering level (e.g. w:left). Can be
   * null, means no indent by numbering specified.
   */
  private Indent numberingIndent;

  /**
   * True if this paragraph has direct numbering and own numbering level is currently set. In that
   * case the indent has which is stored in this paragraph has higher priority then the indent that
   * comes from the styles.
   *
   * @see #setNumbering
   */
  private boolean directNumbering;


  /**
   * @return areaBackground
   */
  public Color getAreaBackground() {
    return areaBackground;
  }

  /**
   * @param areaBackground
   */
  public void setAreaBackground( Color areaBackground ) {
    this.areaBackground = areaBackground;
  }

  private BorderLines border;

  public BorderLines getBorder() {
    return border;
  }

  void setBorder( BorderLines border ) {
    this.border = border;
  }

  public boolean isFirstContent() {
    return isFirstContent;
  }

  public void setFirstContent( boolean firstContent ) {
    isFirstContent = firstContent;
  }

  /**
   * If this method returns {@code true}, this paragraph has the same border definition as the
   * preceding paragraph. So that paragraphs which are inside one border group must be written into
   * the same page
   *
   * @return true if this paragraph is part of a border group
   */
  public boolean isBorderGroupJoinedWithPrevious() {
    return borderGroupJoinedWithPrevious;
  }

  /**
   * If this method returns {@code true}, this paragraph has the same border definition as the
   * following paragraph. So that paragraphs which are inside one border group must be written into
   * the same page
   *
   * @return true if this paragraph is part of a border group
   */
  public boolean isBorderGroupJoinedWithNext() {
    return borderGroupJoinedWithNext;
  }


  /**
   * Sets the flag on both paragraphs, so one call links an adjacent pair in both directions. A
   * group of three needs two calls.
   */
  void joinBorderGroupWith( ParagraphData following ) {
    borderGroupJoinedWithNext = true;
    following.borderGroupJoinedWithPrevious = true;
  }

  public boolean isInField() {
    return Field.containsOpenMarker(elements);
  }

  /**
   * Shallow copy. Style, indent, spacing, render infos and the text frame definitions are shared.
   * Only the element list and the tab list get new containers. Because textFrame is copied too,
   * convertTextFrame must clear it on its clone.
   */
  @Override
  public DocumentElement clone() {
    ParagraphData theClone = new ParagraphData();
    theClone.elements = new ArrayList<>(elements);
    theClone.markerRenderFont = markerRenderFont;
    theClone.paraFontInfos = paraFontInfos;
    theClone.paragraphMarkRenderInfos = paragraphMarkRenderInfos;
    theClone.spacing = spacing;
    theClone.pageProperties = pageProperties;
    theClone.numbering = numbering;
    theClone.numberingIndent = numberingIndent;
    theClone.directNumbering = directNumbering;
    theClone.contextualSpacing = contextualSpacing;
    theClone.bidirectional = bidirectional;
    theClone.snapToGrid = snapToGrid;
    theClone.suppressLineNumbers = suppressLineNumbers;
    theClone.autoSpaceDE = autoSpaceDE;
    theClone.autoSpaceDN = autoSpaceDN;
    theClone.overflowPunctuation = overflowPunctuation;
    theClone.mirrorIndents = mirrorIndents;
    theClone.suppressAutoHyphens = suppressAutoHyphens;
    theClone.areaBackground = areaBackground;
    theClone.textFrame = textFrame;
    theClone.convertedTextFrame = convertedTextFrame;
    theClone.convertedFrameTail = convertedFrameTail;
    theClone.keepParagraphOnTheSamePage = keepParagraphOnTheSamePage;
    theClone.keepParagraphTogetherWithNextParagraph = keepParagraphTogetherWithNextParagraph;
    theClone.pageBreakBefore = pageBreakBefore;
    theClone.isFirstContent = isFirstContent;
    theClone.borderGroupJoinedWithPrevious = borderGroupJoinedWithPrevious;
    theClone.borderGroupJoinedWithNext = borderGroupJoinedWithNext;
    theClone.paragraphControl = paragraphControl;
    theClone.textAlignment = textAlignment;
    theClone.horizontalAlign = horizontalAlign;
    theClone.style = style;
    theClone.styleName = styleName;
    theClone.indent = indent;
    theClone.border = border;
    theClone.canBeEmpty = canBeEmpty;
    if( tabDataBuffer != null ) {
      theClone.tabDataBuffer = new ArrayList<>( tabDataBuffer );
    }
    return theClone;
  }

  @Override
  public Layouter<ParagraphView> getLayouter() {
    return new ParagraphLayouter(this);
  }

  /**
   * @return array of tabs which are customnize on paragraph or numbering level or an empty array.
   */
  public Tab[] getCustomnizeTabs() {
    // Returns a new array on every call, or an empty array when no tabs were ever set.
    return tabDataBuffer == null ? new Tab[0] : tabDataBuffer.toArray( new Tab[0] );
  }

  public PageProperties getPageProperties() {
    return pageProperties;
  }

  public void setPageProperties( PageProperties pageProperties ) {
    this.pageProperties = pageProperties;
  }

  private RenderFont markerRenderFont;
  private RunRenderInformations paraFontInfos;  //fallback for runs without formatting informations
  private RunRenderInformations paragraphMarkRenderInfos; //rPr information in w:pPr

  public void addElement( ParagraphElement element ) {
    elements.add( element );
    // The marker font comes from the first element that has a render font, and later elements
    // never replace it. appendAtHiddenParagraphMark decides on this font.
    if(markerRenderFont == null && element.getRenderFont() != null) {
      markerRenderFont = element.getRenderFont();
    }
  }

  public List<ParagraphElement> getElements() {
    // Read-only view. Change the list through addElement or removeElement.
    return Collections.unmodifiableList( elements );
  }

  public int getElementCount() {
    return elements.size();
  }

  public ParagraphElement getElement( int index ) {
    return elements.get( index );
  }

  /**
   * @param element the element to be removed.
   */
  public void removeElement( ParagraphElement element ) {
    elements.remove( element );
  }

  /**
   * @param index index of element to remove
   */
  public void removeElement( int index ) {
    elements.remove( index );
  }

  public boolean isPageBreak() {
    // Only a paragraph made of exactly one page-type Break counts. A page break next to other
    // content returns false.
    if( elements.size() == 1 && elements.get( 0 ) instanceof Break br ) {
      return Break.BreakType.page == br.getType();
    }
    return false;
  }

  /**
   * Note: a {@link DocumentElement}-paragraph is empty if it is empty or contains exact one empty row <br/>
   *
   * @return true if paragraph is empty
   */
  @Override
  public boolean isEmpty() {
    // A paragraph marked as not removable is never empty unless it carries section properties.
    // With section properties it follows the element rules below.
    if(!canBeEmpty && pageProperties == null) {
      return false;
    }
    // A single EmptyRow counts as empty. Any other single element, or two or more elements, does
    // not.
    if( elements.size() == 1 ){
      return elements.get( 0 ) instanceof EmptyRow;
    }
    return elements.size() == 0;
  }

  /**
   * Returns the {@link Indent} for paragraph drawing. It consider the indentations
   * from paragraph style, numbering and direct indentation.
   *
   * @return a non-null Indent with everything set to {@code 0} by default
   */
  public Indent getIndent() {
    // Style indent is the base. With direct numbering the numbering indent is passed first, so it
    // has priority over the style. Otherwise the style has priority.
    Indent effectiveIndent = style == null ? null : style.getIndent();
    effectiveIndent = directNumbering ? Indent.mergeIndentInformations( numberingIndent, effectiveIndent ) : Indent.
      mergeIndentInformations( effectiveIndent, numberingIndent);
    // Direct indent is merged in last, on top of the style and numbering result. A paragraph with
    // nothing set gets an all-zero Indent, never null.
    effectiveIndent = Indent.mergeIndentInformations( indent, effectiveIndent );
    return effectiveIndent != null ? effectiveIndent : new Indent( 0, 0, 0, 0 );
  }

  /**
   * Sets up the {@link Indent} for this paragraph.
   *
   * @param indent direct indentation
   */
  public void setIndent( Indent indent ) {
    // Merged rather than replaced. The new indent is passed first, in the same priority order
    // getIndent uses, so repeated calls build on one another.
    this.indent = Indent.mergeIndentInformations( indent, this.indent );
  }

  @Override
  public Spacing getSpacing() {
    return spacing;
  }

  public void setSpacing( Spacing spacing ) {
    this.spacing = spacing;
  }

  /**
   * @return whether this paragraph should snap to the document grid. If not set, then the default is true, i.e. the paragraph should snap to grid.
   */
  public boolean isSnapToGrid() {
    // Resolution order is the direct value, then the style, then true. The other tri-state getters
    // below follow the same order, but their defaults differ: auto space DN and overflow
    // punctuation default to true, the rest to false.
    if( snapToGrid != null ) {
      return snapToGrid;
    }
    Boolean styleValue = style == null ? null : style.getParagraphSnapToGrid();
    return styleValue == null || styleValue;
  }

  /**
   * @param snapToGrid The snapToGrid is set.
   */
  void setSnapToGrid( Boolean snapToGrid ) {
    this.snapToGrid = snapToGrid;
  }

  /**
   * @return whether line numbering is suppressed for this paragraph, default is false.
   */
  public boolean isLineNumberSuppressed() {
    if( suppressLineNumbers != null ) {
      return suppressLineNumbers;
    }
    Boolean styleValue = style == null ? null : style.getSuppressLineNumbers();
    return styleValue != null && styleValue;
  }

  /**
   * @param suppress whether line numbering is suppressed
   */
  void setSuppressLineNumbers( Boolean suppress ) {
    this.suppressLineNumbers = suppress;
  }


  /**
   * @return whether the spacing between Latin and Asian text should be adjusted automatically. Default is false
   */
  public boolean isAutoSpaceDE() {
    Boolean setting = autoSpaceDE != null ? autoSpaceDE : style == null ? null : style.getAutoSpaceDE();
    return setting != null && setting;
  }

  /**
   * @param setting whether auto space DE is enabled
   */
  void setAutoSpaceDE( Boolean setting ) {
    this.autoSpaceDE = setting;
  }

  /**
   * @return whether the spacing between Asian text and numbers should be adjusted automatically. Default is true.
   */
  public boolean isAutoSpaceDN() {
    Boolean setting = autoSpaceDN != null ? autoSpaceDN : style == null ? null : style.getAutoSpaceDN();
    return setting == null || setting;
  }

  /**
   * @param setting whether auto space DN is enabled
   */
  void setAutoSpaceDN( Boolean setting ) {
    this.autoSpaceDN = setting;
  }

  /**
   * @return whether punctuation may overflow the end of the line in narrow text. Default is true.
   */
  public boolean isOverflowPunctuation() {
    Boolean setting = overflowPunctuation != null ? overflowPunctuation : style == null ? null : style.getOverflowPunctuation();
    return setting == null || setting;
  }

  /**
   * @param setting whether punctuation overflow is enabled
   */
  void setOverflowPunctuation( Boolean setting ) {
    this.overflowPunctuation = setting;
  }

  /**
   * @return whether left and right indents should swap on odd pages. Default is false.
   */
  public boolean isMirrorIndents() {
    Boolean setting = mirrorIndents != null ? mirrorIndents : style == null ? null : style.getMirrorIndents();
    return setting != null && setting;
  }

  /**
   * @param setting whether indent mirroring is enabled
   */
  void setMirrorIndents( Boolean setting ) {
    this.mirrorIndents = setting;
  }

  /**
   * @return whether automatic hyphenation is suppressed. Default is false.
   */
  public boolean isSuppressAutoHyphens() {
    Boolean setting = suppressAutoHyphens != null ? suppressAutoHyphens : style == null ? null : style.getSuppressAutoHyphens();
    return setting != null && setting;
  }

  /**
   * @param setting whether auto hyphens are suppressed
   */
  void setSuppressAutoHyphens( Boolean setting ) {
    this.suppressAutoHyphens = setting;
  }

  /**
   * Converts the paragraph into a paragraph structure that represents the frame.
   * The original frame-paragraph is preserved and inserted into the new structure as field-parameter.
   */
  public void convertTextFrame(DocumentProperties documentProperties) {
    // Order matters here. The clone is taken before the elements are cleared, so the internal
    // paragraph keeps the content. Fields are resolved on the clone, which is what ends up inside
    // the drawing.
    var frameDefinition = this.textFrame;
    var internalObject = (ParagraphData)this.clone();
    Field.resolveStructure(List.of(internalObject), documentProperties);
    this.elements.clear();
    // After this the paragraph holds exactly one Drawing, which is the shape getConvertedTextBox
    // looks for.
    this.elements.add( DrawingFactory.convertToDrawing(internalObject, frameDefinition) );
    // Borders are cleared only after convertToDrawing has received the clone with its border still
    // set.
    internalObject.border = null;
    this.border = null;
    this.numbering = null; // numbering is already attached to the internalObject
    this.numberingIndent = null;

    this.convertedTextFrame = frameDefinition;
    this.convertedFrameTail = internalObject;
    // Cleared on both so hasTextFrame is false afterwards and a second conversion cannot run.
    internalObject.textFrame = null;
    this.textFrame = null;
  }

  /**
   * Merges the next paragraph's text box into this one. Both must come from frames with the same
   * properties, and neither may end a section. On false the caller adds the paragraph separately.
   */
  boolean appendConsecutiveFrame( ParagraphData continuation ) {
    if( convertedTextFrame == null || continuation == null ||
      !convertedTextFrame.hasSameProperties( continuation.convertedTextFrame) ||
      this.pageProperties != null || continuation.pageProperties != null ) {
      return false;
    }
    TextBoxShape textBox = getConvertedTextBox();
    TextBoxShape continuationTextBox = continuation.getConvertedTextBox();
    if( textBox == null || continuationTextBox == null ) {
      return false;
    }

    // Spacing is adjusted between the current tail and the new content before the tail advances.
    // For three frames, the third is compared with the second, not the first.
    applyContextualSpacing( convertedFrameTail, continuation.convertedFrameTail );
    textBox.appendTextContent( continuationTextBox );
    convertedFrameTail = continuation.convertedFrameTail;
    return true;
  }

  /**
   * When this paragraph's mark is hidden, the next paragraph's content is pulled into this one.
   * Section ends, page breaks before, text frames and converted frames on either side block the
   * merge.
   */
  boolean appendAtHiddenParagraphMark( ParagraphData continuation ) {
    if( continuation == null || markerRenderFont == null || !markerRenderFont.isInvisible() ||
        convertedTextFrame != null || continuation.convertedTextFrame != null || pageProperties != null ||
        continuation.pageProperties != null || continuation.pageBreakBefore || continuation.textFrame != null ) {
      return false;
    }

    // A lone EmptyRow is dropped so the merged paragraph does not begin with an empty line.
    if( elements.size() == 1 && elements.getFirst() instanceof EmptyRow ) {
      elements.clear();
    }
    elements.addAll( continuation.elements );
    // The continuation's mark now ends the merged paragraph, so its marker font and mark infos
    // take over. If that mark is hidden too, the next paragraph can be merged as well.
    markerRenderFont = continuation.markerRenderFont;
    paragraphMarkRenderInfos = continuation.paragraphMarkRenderInfos;
    // Keep-on-one-page holds if either part had it. Keep-with-next belongs to the final mark, so
    // it is replaced instead.
    keepParagraphOnTheSamePage |= continuation.keepParagraphOnTheSamePage;
    keepParagraphTogetherWithNextParagraph = continuation.keepParagraphTogetherWithNextParagraph;
    return true;
  }

  /**
   * Applies only when current has contextual spacing explicitly TRUE, both have spacing, and both
   * share the same style name. Two null names count as equal.
   */
  private static void applyContextualSpacing( ParagraphData preceding, ParagraphData current ) {
    if( preceding == null || current == null || preceding.spacing == null || current.spacing == null ||
        !Boolean.TRUE.equals( current.contextualSpacing ) || !Objects.equals( current.styleName, preceding.styleName ) ) {
      return;
    }
    current.spacing = current.spacing.getContextBefore();
    preceding.spacing = preceding.spacing.getContextAfter();
  }

  private TextBoxShape getConvertedTextBox() {
    if( elements.size() == 1 && elements.getFirst() instanceof Drawing drawing &&
      drawing.getContent() instanceof TextBoxShape textBox ) {
      return textBox;
    }
    return null;
  }

  public boolean hasTextFrame() {
    return textFrame != null;
  }

  public void setTextFrame(TextFrame textFrame) {
    this.textFrame = textFrame;
  }

  /**
   * Cascade and set given tabs. See {@link Tab#cascade}.
   *
   * @param tabs direct tabs, may be {@code null}
   */
  void setTabs( List<Tab> tabs ) {
    // Null leaves the tabs unchanged. Otherwise the new tabs are cascaded onto the existing ones,
    // so call order decides the result. setStyle binds numbering tabs before it applies style
    // tabs.
    if( tabs != null ) {
      this.tabDataBuffer = Tab.cascade( this.tabDataBuffer, tabs );
    }
  }

  /**
   * @see #setNumbering(DocumentProperties, BigInteger, int)
   */
  void setNumbering( DocumentProperties documentProperties, int key, int lvl ) {
    setNumbering( documentProperties, BigInteger.valueOf( key ), lvl );
  }

  /**
   * Bind numbering to this paragraph.
   * Affected are {@link #numbering}, {@link #numberingIndent} and {@link #tabDataBuffer}.
   *
   * @param key  the numbering key. If zero, no numbering will be set.
   * @param lvl  the numbering level in abstract-numbering.
   */
  void setNumbering( DocumentProperties documentProperties, BigInteger key, int lvl ) {
    setNumbering( documentProperties, key, lvl, false );
  }

  /**
   * Bind numbering to this paragraph.
   * Affected are {@link #numbering}, {@link #numberingIndent} and {@link #tabDataBuffer}.
   *
   * @param key  the numbering key. If zero, no numbering will be set.
   * @param lvl  the numbering level in abstract-numbering.
   * @param direct True if the numbering comes from direct document numbering, false if it comes from document styles
   */
  void setNumbering( DocumentProperties documentProperties, BigInteger key, int lvl, boolean direct ) {
    // Recorded even for key zero, when the numbering itself is cleared.
    directNumbering = direct;
    if( BigInteger.ZERO.equals( key ) ) {
      numbering = null;
      numberingIndent = null;
      return;
    }

    NumberingLevel abstractNumbering = documentProperties.getNumberingLevel( key, lvl );
    if( abstractNumbering != null ) {
      // The numbering marker uses the paragraph-mark run properties if set, otherwise the
      // paragraph fallback. Both must be set before this call to take effect.
      RunRenderInformations numberingRenderInfos = paragraphMarkRenderInfos != null ? paragraphMarkRenderInfos : paraFontInfos;
      numbering = new NumberingInfo( documentProperties, key, lvl, numberingRenderInfos );
      numberingIndent = abstractNumbering.getIndent();
      ArrayList<Tab> numberingTabs = abstractNumbering.getTabs();
      if( numberingTabs != null ) {
        // A copy is passed, so the level's own tab list is not handed to this paragraph.
        setTabs( (ArrayList<Tab>)numberingTabs.clone() );
      }
    } else {
      // no numbering level is defined for this numbering
      numbering = null;
      numberingIndent = null;
    }
  }

  protected void handleNumberingText(DocumentProperties documentProperties) {
    if(numbering != null) {
      numbering.setDisplayText(documentProperties);
    }
  }

  public boolean hasNumbering() {
    return numbering != null ;
  }

  public NumberingInfo getNumbering() {
    return numbering;
  }

  public void setFontRenderInfos( RunRenderInformations renderInfos ) {
    this.paraFontInfos = renderInfos;
  }

  void setParagraphMarkRenderInfos( RunRenderInformations renderInfos ) {
    this.paragraphMarkRenderInfos = renderInfos;
  }

  RunRenderInformations getFontRenderInfos() {
    return this.paraFontInfos;
  }

  public RenderFont getMarkerRenderFont() {
    return markerRenderFont;
  }

  void setMarkerRenderFont( RenderFont markerRenderFont ) {
    this.markerRenderFont = markerRenderFont;
  }

  @Override
  @SuppressWarnings("nls")
  public String toString() {
    if(isEmpty()) {
      return "<Empty Paragraph>";
    }
    // Format is count, marker font, then the elements joined, e.g. two runs give 2 - <font>: "a,
    // b".
    return elements.size() + " - " + markerRenderFont + ": \"" + String.join( ", ", elements.stream().map( e -> e.toString() ).collect( Collectors.toList() ).toArray( new String[0] ) ) + "\"";
  }

  /**
   * @return contextualSpacing
   */
  public Boolean getContextualSpacing() {
    return contextualSpacing;
  }

  /**
   * @param contextualSpacing sets the contextual spacing
   */
  public void setContextualSpacing( Boolean contextualSpacing ) {
    this.contextualSpacing = contextualSpacing;
  }

  /**
   * How paragraph contents are alignment vertical. For example if there are inline images in it
   *
   * @return text alignment
   */
  public STTextAlignment.Enum getTextAlignment() {
    return textAlignment;
  }

  /**
   * @see #getTextAlignment()
   */
  void setTextAlignment( STTextAlignment.Enum textAlignment ) {
    this.textAlignment = textAlignment;
  }

  /**
   * @return bidirectional
   */
  public boolean isBidirectional() {
    // Unset means left to right. The style is not consulted here.
    return bidirectional != null && bidirectional;
  }

  /**
   * @param bidirectional sets whether the paragraph has right to left (Bidirectional) text orientation
   */
  public void setBidirectional( Boolean bidirectional ) {
    this.bidirectional = bidirectional;
  }

  /**
   * @return if marker is caps
   */
  public boolean isCaps() {
    RunRenderInformations renderInfos = paragraphMarkRenderInfos != null ? paragraphMarkRenderInfos : paraFontInfos;
    return renderInfos.getCaps() != null && renderInfos.getCaps();
  }

  /**
   * Returns whether this paragraph must be written into one page
   *
   * @return true if this paragraph must be written into one page
   */
  public boolean isKeepParagraphOnTheSamePage() {
    return keepParagraphOnTheSamePage;
  }

  /**
   * @param keepParagraphOnTheSamePage sets whether this paragraph must be written into one page
   */
  public void setKeepParagraphOnTheSamePage( boolean keepParagraphOnTheSamePage ) {
    this.keepParagraphOnTheSamePage = keepParagraphOnTheSamePage;
  }

  /**
   * Returns whether this paragraph and the next paragraph must be written into one page.
   *
   * @return true if following paragraph must be written into the same page as this paragraph
   */
  @Override
  public boolean isKeepParagraphTogetherWithNextParagraph() {
    return keepParagraphTogetherWithNextParagraph;
  }

  /**
   * @param keepParagraphTogetherWithNextParagraph sets whether this paragraph and the next paragraph must be written into one page
   */
  public void setKeepParagraphTogetherWithNextParagraph( boolean keepParagraphTogetherWithNextParagraph ) {
    this.keepParagraphTogetherWithNextParagraph = keepParagraphTogetherWithNextParagraph;
  }

  /**
   * Returns whether this paragraph must be written at a new page
   *
   * @return true if this paragraph must be at a new page
   */
  public boolean isStartOnNewPage() {
    return pageBreakBefore;
  }

  /**
   * @param pageBreakBefore sets whether this paragraph must be written at a new page
   */
  public void setPageBreakBefore( boolean pageBreakBefore ) {
    this.pageBreakBefore = pageBreakBefore;
  }

  /**
   * Whether orphans and widows are to be controlled on the paragraph
   * (Default - true)
   */
  public boolean isParagraphControl() {
    // Unset means widow and orphan control is on.
    return paragraphControl != null ? paragraphControl : true;
  }

  public Boolean getParagraphControl() {
    return paragraphControl;
  }

  public void setParagraphControl( Boolean paragraphControl ) {
    this.paragraphControl = paragraphControl;
  }

  /**
   * Resolves the field structure and returns the first element which is leaved from resolving.
   *
   * @see Field#resolveFirst(List, DocumentProperties)
   */
  public ParagraphElement handleFields(DocumentProperties documentProperties) {
    return Field.resolveFirst( elements, documentProperties );
  }

  public STJc.Enum getHorizontalAlign() {
    // Unset alignment reads as LEFT.
    return horizontalAlign != null ? horizontalAlign : STJc.LEFT;
  }

  /**
   * Sets horizontal alignment by id.
   *
   * @param horizontalAlign "left, center, right"
   */
  public void setHorizontalAlign( String horizontalAlign ) {
    // Accepts both the long names and the short forms "ctr", "r" and "l". Any other value,
    // including null, leaves the current alignment unchanged.
    if( "center".equals( horizontalAlign ) || "centerGroup".equals( horizontalAlign ) || "ctr".equals( horizontalAlign ) ) {
      setHorizontalAlign( STJc.CENTER );
    } else if( "right".equals( horizontalAlign ) || "r".equals( horizontalAlign ) ) {
      setHorizontalAlign( STJc.RIGHT );
    } else if( "left".equals( horizontalAlign ) || "l".equals( horizontalAlign ) ) {
      setHorizontalAlign( STJc.LEFT );
    } // else unsupported value
  }

  public void setHorizontalAlign( STJc.Enum horizontalAlign ) {
    this.horizontalAlign = horizontalAlign;
  }

  public ParagraphAndRunStyle getStyle() {
    return style;
  }

  public String getStyleName() {
    return styleName;
  }

  /**
   * Sets indent, numbering and spacing from styles. Run Document properties & numbering data are needed to set up numberingText.
   *
   * @see #setIndent(Indent)
   * @see #setNumbering(DocumentProperties, int, int)
   */
  public void setStyle( ParagraphAndRunStyle style, String styleName, DocumentProperties documentProperties ) {
    // style must not be null.
    this.style = style;
    this.styleName = styleName;

    BigInteger numberingId = style.getNumberingId();
    // Numbering is bound only when the style names a numbering id. A missing level defaults to 0.
    if(numberingId != null) {
      Integer numberingLevel = style.getNumberingLevelValue();
      setNumbering(documentProperties, numberingId, numberingLevel != null ? numberingLevel : 0);
    }
    setTabs( style.getTabData() );
    // Spacing, bidirectional, text alignment, border and background are overwritten, with null as
    // well. Any values set before this call are replaced, unlike tabs and indent, which are
    // merged.
    setSpacing( style.getParagraphSpacing( true ) );
    setBidirectional( style.getBidirectional() );
    setTextAlignment( style.getTextAlignment() );
    style.applyPaginationFlags( this );
    setBorder( style.getBorder() );
    setAreaBackground( style.getAreaBackground() );
  }

  /**
   * @param canBeEmpty Indicates that this paragraph can be TRUE or not FALSE removed when it's empty.
   */
  public void setCanBeEmpty(boolean canBeEmpty) {
     this.canBeEmpty = canBeEmpty;
  }
}
