/*
 * Holds the page geometry and section settings of one document section, built either from a
 * WordprocessingML sectPr node or from a plain size and margins, with lengths in twips. The
 * section constructor copies values from the node with fixed fallbacks, lays out columns from the
 * resolved margins and gutter, and builds border lines only when page borders are present. Margin
 * getters derive effective values from the raw margins, the gutter, mirror margins and the header
 * and footer sizes that callers set later. resolveForPage and clone make copies for rendering one
 * odd or even page, and mergeHeaderAndFooterData passes header and footer references on to the
 * next section.
 */
package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumns;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STChapterSep;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STDocGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEdnPos;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFtnPos;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineNumberRestart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageBorderDisplay;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageBorderOffset;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageBorderZOrder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STRestartNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Raw margins are stored as read. Gutter, mirroring and header or footer sizes are applied only
 * when the margin getters are called, so the fields and the getters can disagree.
 */
public class PageProperties {

  // see also this.clone()
  // @formatter:off
  private boolean useFirstPageHeaderAndFooter = false;
  /**
   * Nullable: stays null when neither the document properties nor the section's page numbering
   * give a start value.
   */
  private Integer pageNumberStart;
  private int pageWidth;
  private int pageHeight;
  private int marginTop;
  private int marginLeft;
  private int marginRight;
  private int marginBottom;
  private int headerTop;
  /**
   * Height of the laid-out header, set from outside through setHeaderSize. Zero means no header
   * enlarges the top margin.
   */
  private int headerSize = 0;
  private int footerBottom;
  /**
   * Counterpart of headerSize for the footer. Any non-zero value makes getMarginBottom consider
   * it.
   */
  private int footerSize = 0;
  private int columnCount = 1;
  /**
   * columnWidths[i] is the width of column i and columnSpaces[i] the gap after it. getColumnXPos
   * indexes both arrays by column number.
   */
  private int[] columnWidths;
  private int[] columnSpaces;
  /**
   * mergeData compares entries by the type string, and the constructor stores "default" when the
   * node has no type.
   */
  private List<String[]> headerReferences; // first = ID, second = TYPE
  private List<String[]> footerReferences;
  private BorderLines borders;
  /**
   * Defaults here apply when the section has no pgBorders element. The section constructor resets
   * them to the same values when pgBorders lacks the attribute.
   */
  private STPageBorderOffset.Enum pageBorderOffsetFrom = STPageBorderOffset.TEXT;
  private STPageBorderDisplay.Enum pageBorderDisplay = STPageBorderDisplay.ALL_PAGES;
  private STPageBorderZOrder.Enum pageBorderZOrder = STPageBorderZOrder.FRONT;
  private STNumberFormat.Enum numberFormat;
  private Integer chapterStyle;
  private STChapterSep.Enum chapterSeparator;
  private STSectionMark.Enum sectionType;
  private STPageOrientation.Enum orientation = STPageOrientation.PORTRAIT;
  private int gutter;
  private boolean mirrorMargins;
  private boolean gutterAtTop;
  private boolean rtlGutter;
  private boolean printTwoOnOne;
  private STVerticalJc.Enum verticalAlignment;
  private STTextDirection.Enum textDirection;
  private STDocGrid.Enum documentGridType;
  private int documentGridLinePitch;
  private int documentGridCharacterSpace;
  private int lineNumberStart;
  private int lineNumberInterval;
  private int lineNumberDistance;
  private STLineNumberRestart.Enum lineNumberRestart;
  private boolean equalWidthColumns = true;
  private boolean columnSeparator;
  private int firstPagePaperSource;
  private int otherPagePaperSource;
  private STFtnPos.Enum footnotePosition;
  private STNumberFormat.Enum footnoteNumberFormat;
  private int footnoteNumberStart = 1;
  private STRestartNumber.Enum footnoteNumberRestart;
  private STEdnPos.Enum endnotePosition;
  private STNumberFormat.Enum endnoteNumberFormat;
  private int endnoteNumberStart = 1;
  private STRestartNumber.Enum endnoteNumberRestart;
  private boolean sectionBidirectional;
  private boolean formProtection;
  private boolean endnoteSuppressed;
  private String printerSettingsRelationshipId;
  // @formatter:on

  /** Used by {@link #clone()}. */
  private PageProperties() {
  }

  /**
   * Creates a global PageProperties element without a sectPr node.
   * 
   * @param width the page width
   * @param height the page height
   * @param margins the page margins
   */
  public PageProperties( int width, int height, Insets margins ) {
    // Builds one section with a single full-width column. Gutter, mirroring and header and footer
    // sizes stay at zero or false, so the effective margins equal the passed Insets.
    this.pageWidth = width;
    this.pageHeight = height;
    this.marginTop = margins.top;
    this.marginBottom = margins.bottom;
    this.marginLeft = margins.left;
    this.marginRight = margins.right;

    this.headerReferences = new ArrayList<>();
    this.footerReferences = new ArrayList<>();

    // The single column spans the page width minus both margins, for example 12240 - 1440 - 1440 =
    // 9360.
    this.columnWidths = new int[]{width - marginLeft - marginRight};
    this.columnSpaces = new int[]{0};
  }

  /**
   * Creates a page properties element from a passed SectPr node. The missing params are set to null
   * and only the bottom SectPr element for a single document section contains all the data.
   * 
   * @param section the sectPr node
   * @param props never null
   */
  @SuppressWarnings( "deprecation" )
  public PageProperties( CTSectPr section, DocumentProperties props ) {
    // Without a type element sectionType stays null, which getSectionType documents as possible.
    CTSectType secType = section.getType();
    if( secType != null ) {
      sectionType = secType.getVal();
    }

    // titlePg is read only when present. Otherwise the first page uses the same header and footer
    // as the others.
    if( section.isSetTitlePg() ) {
      this.useFirstPageHeaderAndFooter = SectionPropertyResolver.resolveBoolean( section.getTitlePg(), true );
    }
    // The document-wide start is the default, and a start attribute in the section's pgNumType
    // replaces it.
    this.pageNumberStart = props.getPageNumberStart();
    CTPageNumber pn = section.getPgNumType();
    if( pn != null ) {
      if( pn.getStart() != null ) {
        this.pageNumberStart = Integer.valueOf( pn.getStart().intValue() );
      }
      // These three values are set only when pgNumType exists. Without it they stay null, and
      // getChapterSeparator then reports HYPHEN.
      this.numberFormat = pn.isSetFmt() ? pn.getFmt() : null;
      this.chapterStyle = pn.isSetChapStyle() ? Integer.valueOf( pn.getChapStyle().intValue() ) : null;
      this.chapterSeparator = pn.isSetChapSep() ? pn.getChapSep() : STChapterSep.HYPHEN;
    }

    // Each reference becomes an {id, type} pair in document order. The list is always created, so
    // it is empty rather than null when the section has no references.
    List<CTHdrFtrRef> headers = section.getHeaderReferenceList();
    headerReferences = new ArrayList<>();
    for( int i = 0; i < headers.size(); i++ ) {
      String[] headerReference = new String[2];
      CTHdrFtrRef hdRef = headers.get( i );
      headerReference[0] = hdRef.getId();
      STHdrFtr.Enum type = hdRef.getType();
      // A reference without a type attribute is recorded as "default", so mergeData can match it
      // against explicitly typed defaults.
      headerReference[1] = type != null ? type.toString() : "default";
      headerReferences.add( headerReference );
    }

    // Same pairing as the header loop, kept in its own list so headers and footers merge
    // independently.
    List<CTHdrFtrRef> footers = section.getFooterReferenceList();
    footerReferences = new ArrayList<>();
    for( int i = 0; i < footers.size(); i++ ) {
      String[] footerReference = new String[2];
      CTHdrFtrRef ftRef = footers.get( i );
      footerReference[0] = ftRef.getId();
      STHdrFtr.Enum type = ftRef.getType();
      footerReference[1] = type != null ? type.toString() : "default";
      footerReferences.add( footerReference );
    }

    // These values must be assigned before the column layout below, because getContentWidth reads
    // gutter and gutterAtTop when it computes equal column widths.
    SectionPropertyResolver.Values extended = SectionPropertyResolver.resolve( section, props.getSettings() );
    this.orientation = extended.orientation();
    this.gutter = extended.gutter();
    this.mirrorMargins = extended.mirrorMargins();
    this.gutterAtTop = extended.gutterAtTop();
    this.rtlGutter = extended.rtlGutter();
    this.printTwoOnOne = extended.printTwoOnOne();
    this.verticalAlignment = extended.verticalAlignment();
    this.textDirection = extended.textDirection();
    this.documentGridType = extended.documentGridType();
    this.documentGridLinePitch = extended.documentGridLinePitch();
    this.documentGridCharacterSpace = extended.documentGridCharacterSpace();
    this.lineNumberStart = extended.lineNumberStart();
    this.lineNumberInterval = extended.lineNumberInterval();
    this.lineNumberDistance = extended.lineNumberDistance();
    this.lineNumberRestart = extended.lineNumberRestart();
    this.equalWidthColumns = extended.equalWidthColumns();
    this.columnSeparator = extended.columnSeparator();
    this.firstPagePaperSource = extended.firstPagePaperSource();
    this.otherPagePaperSource = extended.otherPagePaperSource();
    this.footnotePosition = extended.footnotePosition();
    this.footnoteNumberFormat = extended.footnoteNumberFormat();
    this.footnoteNumberStart = extended.footnoteNumberStart();
    this.footnoteNumberRestart = extended.footnoteNumberRestart();
    this.endnotePosition = extended.endnotePosition();
    this.endnoteNumberFormat = extended.endnoteNumberFormat();
    this.endnoteNumberStart = extended.endnoteNumberStart();
    this.endnoteNumberRestart = extended.endnoteNumberRestart();
    this.sectionBidirectional = extended.sectionBidirectional();
    this.formProtection = extended.formProtection();
    this.endnoteSuppressed = extended.endnoteSuppressed();
    this.printerSettingsRelationshipId = extended.printerSettingsRelationshipId();

    // Without a pgSz element the page falls back to fixed defaults of 12240 by 15840 twips.
    CTPageSz pageSize = section.getPgSz();
    this.pageWidth = pageSize == null ? 12240 : Util.getInt( pageSize.getW() );
    this.pageHeight = pageSize == null ? 15840 : Util.getInt( pageSize.getH() );

    CTPageMar pageMargins = section.getPgMar();
    // Each side falls back to 1440 only when the whole pgMar element is missing. If pgMar exists,
    // the value comes from Util.readIntAttribute.
    this.marginTop = pageMargins == null ? 1440 : Util.readIntAttribute( pageMargins, "top" ); // twips
    this.marginLeft = pageMargins == null ? 1440 : Util.readIntAttribute( pageMargins, "left" ); // twips
    this.marginRight = pageMargins == null ? 1440 : Util.readIntAttribute( pageMargins, "right" ); // twips
    // Bottom is read as a nullable Integer, so an absent bottom attribute also falls back to 1440,
    // not only an absent pgMar.
    Integer bottomMargin = pageMargins == null ? null : Util.readIntegerAttribute( pageMargins, "bottom" ); // twips
    this.marginBottom = bottomMargin == null ? 1440 : bottomMargin.intValue(); // twips
    // The header and footer distances from the page edge fall back to 720 when pgMar is missing.
    this.headerTop = pageMargins == null ? 720 : Util.readIntAttribute( pageMargins, "header" );
    this.footerBottom = pageMargins == null ? 720 : Util.readIntAttribute( pageMargins, "footer" );

    // --page layout---
    CTColumns cols = section.getCols();
    // Without a cols element columnCount keeps its initial 1, and the fallback below creates one
    // full-width column.
    if( cols != null ) {
      // An absent num attribute means one column. The shared space is the default gap for columns
      // that give none of their own.
      this.columnCount = Util.getValueIfNotNull( cols.getNum(), 1 );
      int columnSpace = Util.getInt( cols.getSpace() );
      // A count below 1 skips this block and leaves columnWidths null, so the fallback below still
      // produces one column while columnCount keeps the read value.
      if( this.columnCount >= 1 ) {
        List<CTColumn> colData = cols.getColList();
        this.columnWidths = new int[columnCount];
        this.columnSpaces = new int[columnCount];
        // Explicit col entries are used only when there are at least columnCount of them. Extra
        // entries are ignored, and too few entries switch to equal widths.
        if( colData != null && colData.size() >= this.columnCount ) {
          for( int i = 0; i < columnCount; i++ ) {
            this.columnWidths[i] = Util.getInt( colData.get( i ).getW() );
            Object spaceValue = colData.get( i ).getSpace();
            // A column without its own space attribute takes the section-wide space from cols.
            this.columnSpaces[i] = spaceValue != null ? Util.getInt( spaceValue ) : columnSpace;
          }
        } else {
          // spec indicates that the widths are calculated based on the assumption that all columns
          // have to have the same width and page width
          int sameWidth = (getContentWidth() - (columnCount - 1) * columnSpace) / columnCount;
          for( int i = 0; i < columnCount; i++ ) {
            this.columnWidths[i] = sameWidth;
            this.columnSpaces[i] = columnSpace;
          }
        }
      }
    }
    // Reached when cols is absent or its count is below 1. The single column fills the content
    // width, which already subtracts a side gutter.
    if( columnWidths == null ) {
      // Fallback
      this.columnWidths = new int[]{getContentWidth()};
      this.columnSpaces = new int[]{0};
    }

    // --page borders---
    CTPageBorders pgBor = section.getPgBorders();
    // borders is created only here, so getBorders returns null for a section without pgBorders.
    if( pgBor != null ) {
      this.pageBorderOffsetFrom = pgBor.isSetOffsetFrom() ? pgBor.getOffsetFrom() : STPageBorderOffset.TEXT;
      this.pageBorderDisplay = pgBor.isSetDisplay() ? pgBor.getDisplay() : STPageBorderDisplay.ALL_PAGES;
      this.pageBorderZOrder = pgBor.isSetZOrder() ? pgBor.getZOrder() : STPageBorderZOrder.FRONT;
      this.borders = new BorderLines();
      // Each side goes through Util.getLinePropertiesFromBorder with the document theme colours,
      // whether or not that side is set in the node.
      this.borders.setLeftLine( Util.getLinePropertiesFromBorder( pgBor.getLeft(), props.getThemeColors() ) );
      this.borders.setTopLine( Util.getLinePropertiesFromBorder( pgBor.getTop(), props.getThemeColors() ) );
      this.borders.setRightLine( Util.getLinePropertiesFromBorder( pgBor.getRight(), props.getThemeColors() ) );
      this.borders.setBottomLine( Util.getLinePropertiesFromBorder( pgBor.getBottom(), props.getThemeColors() ) );
    }
  }

  public @Nullable BorderLines getBorders() {
    return borders;
  }

  public STPageBorderOffset.Enum getPageBorderOffsetFrom() {
    return pageBorderOffsetFrom;
  }

  public STPageBorderDisplay.Enum getPageBorderDisplay() {
    return pageBorderDisplay;
  }

  public STPageBorderZOrder.Enum getPageBorderZOrder() {
    return pageBorderZOrder;
  }

  /**
   * the section type can define the behavior of the next page for this section. A page break is
   * inserted when the new section must be on a new page.
   * 
   * @return section type. Can be null for the first entry.
   */
  public STSectionMark.Enum getSectionType() {
    return sectionType;
  }

  public STNumberFormat.Enum getNumberFormat() {
    return numberFormat;
  }

  public @Nullable Integer getChapterStyle() {
    return chapterStyle;
  }

  public STChapterSep.Enum getChapterSeparator() {
    // Maps a missing separator to HYPHEN, so callers get the same default whether pgNumType was
    // absent or had no chapSep.
    return chapterSeparator == null ? STChapterSep.HYPHEN : chapterSeparator;
  }

  /**
   * specifies if the first page has its own header and footer.
   * 
   * @return true if the first page uses its own header and footer
   */
  protected boolean useFirstPageHeaderAndFooter() {
    return useFirstPageHeaderAndFooter;
  }

  /**
   * nextProps inherits every header and footer type it does not define itself. Its own definitions
   * win, and this object's lists are left unchanged.
   */
  public void mergeHeaderAndFooterData( PageProperties nextProps ) {
    mergeData( headerReferences, nextProps.headerReferences );
    mergeData( footerReferences, nextProps.footerReferences );
  }

  /**
   * For each master entry, scans dependent for the same type string and appends the master entry
   * only when none is found. For example, master {default, first} and dependent {default} give
   * dependent {default, first}. The appended arrays are the same instances as in master, not
   * copies.
   */
  private void mergeData( List<String[]> master, List<String[]> dependent ) {
    for( String[] entry : master ) {
      boolean contains = false;
      for( String[] subEntry : dependent ) {
        if( entry[1].equals( subEntry[1] ) ) {
          // Important: handle other definitions because they have a higher priority
          contains = true;
          break;
        }
      }
      if( !contains ) {
        dependent.add( entry );
      }
    }
  }

  /**
   * Draws page borders into elements. It does nothing when the section had no pgBorders, and a
   * missing side counts as zero space.
   */
  protected void handleElementsFromProperties( AreaObjects elements ) {
    if( borders == null ) {
      return;
    }
    // Each side's space is converted from twips to points and measured inward from that page edge.
    // With a 12240-twip page and 480 on the left and right, x = 24 and width = 612 - 24 - 24 = 564
    // points.
    double y = Util.convertTwipsToPoint( borders.getTopLine() != null ? borders.getTopLine().getSpace() : 0.0 );
    double x = Util.convertTwipsToPoint( borders.getLeftLine() != null ? borders.getLeftLine().getSpace() : 0.0 );
    double height = Util.convertTwipsToPoint( pageHeight - (borders.getBottomLine() != null ? borders.getBottomLine().getSpace() : 0.0) ) - y;
    double width = Util.convertTwipsToPoint( pageWidth - (borders.getRightLine() != null ? borders.getRightLine().getSpace() : 0.0) ) - x;
    Rectangle2D bounds = new Rectangle2D.Double( x, y, width, height );

    DrawingFactory.createBorderLines( borders, bounds, elements );
  }

  public List<String[]> getFooterReferenceKeys() {
    return footerReferences;
  }

  public List<String[]> getHeaderReferenceKeys() {
    return headerReferences;
  }

  public int getPageWidth() {
    return pageWidth;
  }

  public int getPageHeight() {
    return pageHeight;
  }

  public STPageOrientation.Enum getOrientation() {
    return orientation;
  }

  public int getMarginTop() {
    int effectiveMarginTop = getMarginTopIgnoringHeader();
    // A header taller than the gap below it pushes the text down. With marginTop 1440, headerTop
    // 720 and headerSize 1000, the result is max(1440, 1720) = 1720.
    return headerSize > 0 ? Math.max( effectiveMarginTop, headerSize + headerTop ) : effectiveMarginTop;
  }

  public int getMarginTopIgnoringHeader() {
    // The gutter is added to the top only when gutterAtTop is set. Otherwise it goes to a side
    // margin.
    return gutterAtTop ? marginTop + gutter : marginTop;
  }

  public int getMarginLeft() {
    // Uses odd-page values, which also apply when mirror margins are off.
    return getMarginLeft( true );
  }

  public int getMarginLeft( boolean oddPage ) {
    // With mirror margins, even pages swap left and right. The gutter is added only on the side
    // isBindingEdgeLeft chooses. For example, marginLeft 1000, marginRight 1200 and gutter 300
    // give left 1300 on an odd page and 1200 on an even page.
    int effectiveMargin = mirrorMargins && !oddPage ? marginRight : marginLeft;
    return !gutterAtTop && isBindingEdgeLeft( oddPage ) ? effectiveMargin + gutter : effectiveMargin;
  }

  public int getMarginRight() {
    return getMarginRight( true );
  }

  public int getMarginRight( boolean oddPage ) {
    // Mirror of getMarginLeft: the gutter lands here exactly when the binding edge is not on the
    // left. For the odd-page example above the right margin is 1200, and for the even page it is
    // 1000 + 300 = 1300.
    int effectiveMargin = mirrorMargins && !oddPage ? marginLeft : marginRight;
    return !gutterAtTop && !isBindingEdgeLeft( oddPage ) ? effectiveMargin + gutter : effectiveMargin;
  }

  public int getMarginBottom() {
    // The footer pushes the bottom margin up when footerBottom plus footerSize exceeds it. For
    // example, 720 + 900 = 1620 beats 1440.
    return footerSize != 0 ? Math.max( marginBottom, footerBottom + footerSize ) : marginBottom;
  }

  /**
   * The raw margin, without footer or gutter adjustment.
   */
  public int getMarginBottomIgnoringFooter() {
    return marginBottom;
  }

  public int getHeaderTop() {
    return headerTop;
  }

  public int getFooterBottom() {
    return footerBottom;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public int getColumnWidth( int colNr ) {
    // No range check: an index outside the column arrays throws ArrayIndexOutOfBoundsException.
    return columnWidths[colNr];
  }

  /**
   * Get the pagination start value for this page.
   * 
   * @return the start value, can be null.
   */
  public Integer getPageNumberOffset() {
    return pageNumberStart;
  }

  /**
   * Get given column x position.
   *
   * @param column the column index
   * @return x position of column
   */
  public int getColumnXPos( int column ) {
    // Bidirectional sections lay out columns from the right edge leftwards, and x is the left edge
    // of the requested column. With right edge 12240 - 1440 = 10800, widths 4000 and space 720,
    // column 0 starts at 6800 and column 1 at 2080.
    if( sectionBidirectional ) {
      int x = getPageWidth() - getMarginRight();
      for( int i = 0; i <= column; i++ ) {
        x -= getColumnWidth( i );
        if( i < column ) {
          x -= columnSpaces[i];
        }
      }
      return x;
    }
    // Left-to-right columns: start at the left margin and add each earlier column's width and
    // trailing gap. With margin 1440, width 4000 and space 720, column 1 starts at 6160. Both
    // branches use odd-page margins.
    int x = getMarginLeft();
    for( int i = 0; i < column; i++ ) {
      x += getColumnWidth( i ) + columnSpaces[i];
    }
    return x;
  }

  public boolean hasMirrorMargins() {
    return mirrorMargins;
  }

  public boolean hasGutterAtTop() {
    return gutterAtTop;
  }

  public boolean hasRightToLeftGutter() {
    return rtlGutter;
  }

  public int getGutter() {
    return gutter;
  }

  public boolean isPrintTwoOnOne() {
    return printTwoOnOne;
  }

  public STVerticalJc.@Nullable Enum getVerticalAlignment() {
    return verticalAlignment;
  }

  public STTextDirection.@Nullable Enum getTextDirection() {
    return textDirection;
  }

  public STDocGrid.@Nullable Enum getDocumentGridType() {
    return documentGridType;
  }

  public int getDocumentGridLinePitch() {
    return documentGridLinePitch;
  }

  public int getDocumentGridCharacterSpace() {
    return documentGridCharacterSpace;
  }

  public int getLineNumberStart() {
    return lineNumberStart;
  }

  public int getLineNumberInterval() {
    return lineNumberInterval;
  }

  public int getLineNumberDistance() {
    return lineNumberDistance;
  }

  public STLineNumberRestart.@Nullable Enum getLineNumberRestart() {
    return lineNumberRestart;
  }

  public boolean hasEqualWidthColumns() {
    return equalWidthColumns;
  }

  public boolean hasColumnSeparator() {
    return columnSeparator;
  }

  public int getFirstPagePaperSource() {
    return firstPagePaperSource;
  }

  public int getOtherPagePaperSource() {
    return otherPagePaperSource;
  }

  public STFtnPos.@Nullable Enum getFootnotePosition() {
    return footnotePosition;
  }

  public STNumberFormat.@Nullable Enum getFootnoteNumberFormat() {
    return footnoteNumberFormat;
  }

  public int getFootnoteNumberStart() {
    return footnoteNumberStart;
  }

  public STRestartNumber.@Nullable Enum getFootnoteNumberRestart() {
    return footnoteNumberRestart;
  }

  public STEdnPos.@Nullable Enum getEndnotePosition() {
    return endnotePosition;
  }

  public STNumberFormat.@Nullable Enum getEndnoteNumberFormat() {
    return endnoteNumberFormat;
  }

  public int getEndnoteNumberStart() {
    return endnoteNumberStart;
  }

  public STRestartNumber.@Nullable Enum getEndnoteNumberRestart() {
    return endnoteNumberRestart;
  }

  public boolean isSectionBidirectional() {
    return sectionBidirectional;
  }

  public boolean isFormProtectionEnabled() {
    return formProtection;
  }

  public boolean isEndnoteSuppressed() {
    return endnoteSuppressed;
  }

  public @Nullable String getPrinterSettingsRelationshipId() {
    return printerSettingsRelationshipId;
  }

  /**
   * Returns a clone of this element with gutter, mirror margins, rtlGutter, and gutterAtTop-options copied to marginLeft/Right/Top. Used to render
   * ODD/EVEN PageHeader/Footer-Elements, because their dimension calculation is done independent of mirror margins, rtl-gutter, and gutter-at-top.
   * 
   * @param oddPage the boolean to determine is the page is odd.
   * @return Clone of this PageProperties without any gutter-related options.
   */
  public PageProperties resolveForPage( boolean oddPage ) {
    // The clone's effective margins are frozen into its raw fields, and its gutter options are
    // cleared, so its getters return the same values with no further adjustment. headerSize and
    // footerSize are kept, so getMarginTop and getMarginBottom still account for them.
    PageProperties resolved = clone();
    resolved.marginTop = getMarginTopIgnoringHeader();
    resolved.marginLeft = getMarginLeft( oddPage );
    resolved.marginRight = getMarginRight( oddPage );
    resolved.gutter = 0;
    resolved.mirrorMargins = false;
    resolved.gutterAtTop = false;
    resolved.rtlGutter = false;
    return resolved;
  }

  private int getContentWidth() {
    // A top gutter does not narrow the text. The max keeps the width at zero when margins exceed
    // the page.
    int sideGutter = gutterAtTop ? 0 : gutter;
    return Math.max( 0, pageWidth - marginRight - marginLeft - sideGutter );
  }

  private boolean isBindingEdgeLeft( boolean oddPage ) {
    // Without mirror margins the binding edge is left unless the gutter is right-to-left. With
    // mirror margins, odd pages bind left and even pages right, and rtlGutter swaps that.
    if( !mirrorMargins ) {
      return !rtlGutter;
    }
    return oddPage != rtlGutter;
  }

  @Override
  public String toString() {
    // Lists only the geometry and section type, not the remaining settings.
    return "PageProperties{" + //
        "pageWidth=" + pageWidth + //
        ", pageHeight=" + pageHeight + //
        ", marginTop=" + marginTop + //
        ", marginLeft=" + marginLeft + //
        ", marginRight=" + marginRight + //
        ", marginBottom=" + marginBottom + //
        ", headerSize=" + headerSize + //
        ", footerSize=" + footerSize + //
        ", columnCount=" + columnCount + //
        ", columnWidths=" + Arrays.toString( columnWidths ) + //
        ", columnSpaces=" + Arrays.toString( columnSpaces ) +//
        ", sectionType=" + sectionType + //
        '}';
  }

  /**
   * Called after layout measures the header. Any positive value lets getMarginTop grow the top
   * margin.
   */
  public void setHeaderSize( int headerSize ) {
    this.headerSize = headerSize;
  }

  /**
   * Same for the footer, read by getMarginBottom.
   */
  public void setFooterSize( int footerSize ) {
    this.footerSize = footerSize;
  }

  @Override
  public PageProperties clone() {
    // Copies every field one by one. Arrays, reference lists and the borders object are shared
    // with the original, so mergeData appending to a list changes both objects.
    PageProperties theClone = new PageProperties();
    theClone.pageNumberStart = this.pageNumberStart;
    theClone.pageWidth = this.pageWidth;
    theClone.pageHeight = this.pageHeight;
    theClone.marginTop = this.marginTop;
    theClone.marginLeft = this.marginLeft;
    theClone.marginRight = this.marginRight;
    theClone.marginBottom = this.marginBottom;
    theClone.headerTop = this.headerTop;
    theClone.footerBottom = this.footerBottom;
    theClone.columnCount = this.columnCount;
    theClone.columnWidths = this.columnWidths;
    theClone.columnSpaces = this.columnSpaces;
    theClone.headerReferences = this.headerReferences;
    theClone.footerReferences = this.footerReferences;
    theClone.borders = this.borders;
    theClone.pageBorderOffsetFrom = this.pageBorderOffsetFrom;
    theClone.pageBorderDisplay = this.pageBorderDisplay;
    theClone.pageBorderZOrder = this.pageBorderZOrder;
    theClone.useFirstPageHeaderAndFooter = this.useFirstPageHeaderAndFooter;
    theClone.numberFormat = this.numberFormat;
    theClone.chapterStyle = this.chapterStyle;
    theClone.chapterSeparator = this.chapterSeparator;
    theClone.sectionType = this.sectionType;
    theClone.orientation = this.orientation;
    theClone.gutter = this.gutter;
    theClone.mirrorMargins = this.mirrorMargins;
    theClone.gutterAtTop = this.gutterAtTop;
    theClone.rtlGutter = this.rtlGutter;
    theClone.printTwoOnOne = this.printTwoOnOne;
    theClone.verticalAlignment = this.verticalAlignment;
    theClone.textDirection = this.textDirection;
    theClone.documentGridType = this.documentGridType;
    theClone.documentGridLinePitch = this.documentGridLinePitch;
    theClone.documentGridCharacterSpace = this.documentGridCharacterSpace;
    theClone.lineNumberStart = this.lineNumberStart;
    theClone.lineNumberInterval = this.lineNumberInterval;
    theClone.lineNumberDistance = this.lineNumberDistance;
    theClone.lineNumberRestart = this.lineNumberRestart;
    theClone.equalWidthColumns = this.equalWidthColumns;
    theClone.columnSeparator = this.columnSeparator;
    theClone.firstPagePaperSource = this.firstPagePaperSource;
    theClone.otherPagePaperSource = this.otherPagePaperSource;
    theClone.footnotePosition = this.footnotePosition;
    theClone.footnoteNumberFormat = this.footnoteNumberFormat;
    theClone.footnoteNumberStart = this.footnoteNumberStart;
    theClone.footnoteNumberRestart = this.footnoteNumberRestart;
    theClone.endnotePosition = this.endnotePosition;
    theClone.endnoteNumberFormat = this.endnoteNumberFormat;
    theClone.endnoteNumberStart = this.endnoteNumberStart;
    theClone.endnoteNumberRestart = this.endnoteNumberRestart;
    theClone.sectionBidirectional = this.sectionBidirectional;
    theClone.formProtection = this.formProtection;
    theClone.endnoteSuppressed = this.endnoteSuppressed;
    theClone.printerSettingsRelationshipId = this.printerSettingsRelationshipId;
    theClone.headerSize = this.headerSize;
    theClone.footerSize = this.footerSize;
    return theClone;
  }
}
