package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.HeaderFooter;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.layout.AnchorManager;
import com.inet.docx.layout.LayoutArea;
import com.inet.docx.layout.LayoutElement;
import com.inet.docx.view.table.CellPageBreakPosition;
import com.inet.docx.view.table.TableView;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STChapterSep;

/**
 * Mutable page composition state used during pagination and layout.
 *
 * <p>It owns the current columns, the header/footer content, and the page body geometry. Content is
 * inserted via {@link #addElement(PageElement)}.</p>
 */
final class PageDraft implements RenderContext {

  private DocumentProperties documentProperties;
  private PageProperties layout;

  private PageProperties sourcePageLayout;

  private List<List<Column>> columns = new ArrayList<>();

  private HeaderFooterView header;

  private HeaderFooterView footer;

  private int currentColumnNr;

  private Column currentColumn;

  private double currentYOffset;
  private double maxYOffset;
  private double sectionStartOffset = 0;

  private AnchorManager anchoredContent;

  private int inSectionPageNr;

  private int displayPageNr;

  private int totalPageNumber;
  private String chapterPagePrefix;
  private STChapterSep.Enum chapterPageSeparator;

  private PageFinalization.StyleReferences styleReferences;

  private CONTEXT_TYPE contextType = CONTEXT_TYPE.page;

  /**
   * Whether a relayout is currently in progress; elements can query this via {@link #isRelayout()}.
   */
  private boolean isRelayout = false;
  private boolean automaticTextWrappingAllowed = true;
  private boolean cellFitTextEnabled;
  /**
   * Keyed by instance identity, so two page elements that compare equal still get their own slice.
   */
  private final Map<PageElement, BodySlice> bodySlices = new IdentityHashMap<>();
  final PageNoteFlow notes = new PageNoteFlow(this);

  @Override
  public boolean isRelayout() {
    return isRelayout;
  }

  @Override
  public boolean isAutomaticTextWrappingAllowed() {
    return automaticTextWrappingAllowed;
  }

  @Override
  public boolean isCellFitTextEnabled() {
    return cellFitTextEnabled;
  }

  /**
   * Marks whether a relayout is currently in progress.
   */
  public void setRelayout(boolean relayout) {
    this.isRelayout = relayout;
  }

  public HeaderFooterView getHeader() {
    return header;
  }

  public HeaderFooterView getFooter() {
    return footer;
  }

  /**
   * Returns the current body columns for this page.
   *
   * @return section/column structure of the body area
   */
  public List<List<Column>> getColumns() {
    return columns;
  }

  PageDraft(RenderContext pageContext) {
    this(pageContext, 0);
  }

  /**
   * The shift is added to all three page counters, e.g. shift 1 turns total page 4 into 5.
   */
  PageDraft(RenderContext pageContext, int nextPageShift) {
    styleReferences = new PageFinalization.StyleReferences(this, pageContext);
    documentProperties = pageContext.getDocumentProperties();
    inSectionPageNr = pageContext.getInSectionPageNumber() + nextPageShift;
    displayPageNr = pageContext.getDisplayPageNumber() + nextPageShift;
    totalPageNumber = pageContext.getTotalPageNumber() + nextPageShift;
    chapterPagePrefix = pageContext.getChapterPagePrefix();
    chapterPageSeparator = pageContext.getChapterPageSeparator();
    automaticTextWrappingAllowed = pageContext.isAutomaticTextWrappingAllowed();
    cellFitTextEnabled = pageContext.isCellFitTextEnabled();

    PageDraft page = null;
    PageProperties sourceLayout;

    if (pageContext instanceof PageDraft sourcePage) {
      page = sourcePage;
      // A draft built from an earlier draft takes that draft's unresolved source layout, so
      // odd/even resolution below starts from the source and not from the previous page's resolved
      // copy.
      sourceLayout = page.sourcePageLayout;
    } else {
      sourceLayout = pageContext.getPageLayout();
    }

    this.sourcePageLayout = sourceLayout;
    // Odd total page numbers resolve with true, e.g. total page 3 gives true and page 4 gives
    // false.
    this.layout = sourceLayout.resolveForPage((totalPageNumber & 1) == 1);

    this.anchoredContent = new AnchorManager();

    // Header/footer selection reads the page numbers and the resolved layout, so they must be set
    // before this call.
    initHeaderAndFooter();

    // The first section starts at offset 0 with the resolved page layout.
    initNewSection(this.layout, 0);

    this.contextType = pageContext.getContextType();

    if (page != null) {
      // Notes continue only when the context is an earlier draft.
      notes.continueFrom(page.notes);
    }
  }

  private PageDraft() {
  }

  /**
   * Creates a mutable copy of the current draft state.
   *
   * @return a copied draft suitable for one layout attempt
   */
  PageDraft copyForAttempt() {
    PageDraft copy = new PageDraft();
    copyStateTo(copy);
    // The header/footer preparation writes header and footer sizes into the layout, so the copy
    // gets its own clone and sizes measured during one attempt do not leak into this draft.
    copy.layout = this.layout.clone();
    return copy;
  }

  /**
   * Only the y offset and the anchors are restored. Lines added to columns, body slices and notes
   * after the capture are kept.
   */
  Runnable captureAttemptState() {
    final double savedYOffset = currentYOffset;
    final AnchorManager savedAnchors = anchoredContent.copy();
    return () -> {
      currentYOffset = savedYOffset;
      anchoredContent = savedAnchors;
    };
  }

  /**
   * Copies the complete mutable page state into the target instance, including header/footer views,
   * columns, and layout offsets.
   */
  private void copyStateTo(PageDraft copy) {
    copy.layout = getPageLayout();
    copy.sourcePageLayout = sourcePageLayout;
    copy.documentProperties = getDocumentProperties();
    copy.inSectionPageNr = getInSectionPageNumber();
    copy.displayPageNr = getDisplayPageNumber();
    copy.totalPageNumber = getTotalPageNumber();
    copy.chapterPagePrefix = chapterPagePrefix;
    copy.chapterPageSeparator = chapterPageSeparator;
    copy.styleReferences = styleReferences.copyFor(copy);
    copy.automaticTextWrappingAllowed = automaticTextWrappingAllowed;
    copy.cellFitTextEnabled = cellFitTextEnabled;
    copy.anchoredContent = anchoredContent.copy();
    // The map is copied, but the slices in it are shared immutable records.
    copy.bodySlices.putAll(bodySlices);
    // Header and footer views are shared with the copy, not duplicated.
    copy.header = header;
    copy.footer = footer;

    // Copy the column structure so that adding or removing lines in the copy does not
    // affect the columns of this draft. The line elements themselves are shared.
    copy.columns = new ArrayList<>();
    for (List<Column> col : columns) {
      List<Column> colCopy = new ArrayList<>();
      for (Column subCol : col) {
        Column subColCopy = new Column(subCol.width, subCol.xPosition, subCol.separatorBefore);
        subColCopy.lines.addAll(subCol.lines);
        colCopy.add(subColCopy);
      }
      copy.columns.add(colCopy);
    }

    copy.sectionStartOffset = sectionStartOffset;
    copy.currentYOffset = currentYOffset;
    copy.maxYOffset = maxYOffset;
    copy.isRelayout = isRelayout;
    List<Column> colPart = copy.columns.get(copy.columns.size() - 1);
    copy.currentColumnNr = currentColumnNr;
    // currentColumnNr may sit one past the last column after nextColumn(); clamping picks the last
    // column, e.g. two columns and number 2 give index 1.
    copy.currentColumn = colPart.get(Math.min(currentColumnNr, colPart.size() - 1));
    copy.contextType = this.contextType;
    notes.copyTo(copy.notes);
  }

  public void initNewSection(PageProperties sectionProperties) {
    notes.startSection();
    // A new section starts below the lowest point reached by any earlier column, including the
    // last line's bottom spacing.
    maxYOffset = Math.max(maxYOffset, currentYOffset + getRecentBottomSpacing());
    initNewSection(sectionProperties, maxYOffset);
  }

  private void initNewSection(PageProperties sectionProperties, double startYOffset) {
    sectionProperties = sectionProperties.resolveForPage((totalPageNumber & 1) == 1);
    List<Column> sectionColumns = new ArrayList<>();
    this.columns.add(sectionColumns);
    for (int i = 0; i < sectionProperties.getColumnCount(); i++) {
      // Only columns after the first can carry a separator.
      sectionColumns.add(new Column(sectionProperties.getColumnWidth(i), sectionProperties.getColumnXPos(i), i > 0 && sectionProperties.hasColumnSeparator()));
    }

    currentColumnNr = 0;
    sectionStartOffset = startYOffset;
    currentYOffset = startYOffset;
    // Requires at least one column; a column count of 0 fails here.
    currentColumn = sectionColumns.get(0);
  }

  @Override
  public DocumentProperties getDocumentProperties() {
    return documentProperties;
  }

  private void initHeaderAndFooter() {
    if (documentProperties != null) {
      this.header = prepareHeaderOrFooter(this, documentProperties, true);
      this.footer = prepareHeaderOrFooter(this, documentProperties, false);
    }
  }

  /**
   * Sets the chapter prefix dynamically during pagination.
   */
  public void setChapterPagePrefix(@Nullable String prefix) {
    this.chapterPagePrefix = prefix;
  }

  void refreshPageDependentHeaderAndFooter() {
    // Header/footer selection depends on the page number, for example
    // "first" vs. even/odd variants.
    initHeaderAndFooter();
  }

  void setStyleReferencePages(List<PageDraft> pages, int index) {
    styleReferences.connect(pages, index);
  }

  @Override
  public @Nullable String getStyleReference(String referenceStyle, boolean after) {
    return styleReferences.resolve(referenceStyle, after);
  }

  private static HeaderFooter getHeaderFooterForPage(Map<String, HeaderFooter> hfs, int pageNr, boolean useFirstPageSettings, boolean evenAndOddHeaders, boolean isFirstPageOfSection) {
    if (hfs == null || hfs.isEmpty()) {
      return null;
    }
    // The first page of a section uses only the "first" entry; if it is absent, no header or
    // footer is shown.
    if (useFirstPageSettings && isFirstPageOfSection) {
      return hfs.get("first");
    }
    // Any display page number whose remainder is not 1 counts as even, including negative odd
    // numbers, since -1 % 2 is -1. An "even" entry has no fallback.
    if (evenAndOddHeaders && (pageNr % 2) != 1) {
      return hfs.get("even");
    } else {
      // Odd pages prefer "odd" and fall back to "default".
      HeaderFooter hf = hfs.get("odd");
      if (hf == null) {
        hf = hfs.get("default");
      }
      return hf;
    }
  }

  private static HeaderFooterView prepareHeaderOrFooter(PageDraft renderPage, DocumentProperties documentProperties, boolean header) {
    PageProperties pageLayout = renderPage.layout;
    Map<String, HeaderFooter> hfs = documentProperties.getHeaderFooter(header, header ? pageLayout.getHeaderReferenceKeys() : pageLayout.getFooterReferenceKeys());

    // Even/odd selection uses the display page number, while layout resolution uses the total page
    // number.
    HeaderFooter hf = getHeaderFooterForPage(hfs, renderPage.getDisplayPageNumber(), pageLayout.useFirstPageHeaderAndFooter(), documentProperties.isUseOddAndEvenParts(), renderPage.getInSectionPageNumber() == 1);
    if (hf != null && !hf.isEmpty()) {
      // Lay out the header/footer on its own page and move the resulting elements to
      // their position on the real page.
      List<DocumentElement> data = hf.getElements();
      LayoutAttempt.watchSources(data);
      HeaderFooterView hfView = new HeaderFooterView();
      int marginTop = (header ? pageLayout.getHeaderTop() : pageLayout.getMarginTop());
      int marginBottom = (header ? pageLayout.getMarginBottom() : pageLayout.getFooterBottom());
      // The body of the mock page is the space between the two outer edges of the part. For a
      // header with a page height of 842, headerTop 36 and marginBottom 72, the body is 734 high.
      // The left and right margins are kept so that line widths match the real page.
      PageProperties mockLayout = new PageProperties(pageLayout.getPageWidth(),
          pageLayout.getPageHeight() - marginTop - marginBottom,
          new Insets(0, pageLayout.getMarginLeft(), 0, pageLayout.getMarginRight()));
      List<PageDraft> pages = PaginationEngine.layoutDrafts(data, new DefaultRenderContext(documentProperties, mockLayout, renderPage, CONTEXT_TYPE.headerFooter), false);
      // Only the first page of the nested layout is used. Content laid out onto further pages is
      // not placed.
      PageDraft hfPage = pages.get(0);
      List<PageElement> headerContent = hfPage.getAllElements();
      double sectionSize = hfPage.getCurrentColumnContentHeight();
      // A footer sits above footerBottom, e.g. page height 842, footerBottom 36 and height 50 give
      // y 756.
      double yOffset = header ? pageLayout.getHeaderTop() : (pageLayout.getPageHeight() - pageLayout.getFooterBottom() - sectionSize);
      for (LayoutElement de : headerContent) {
        if (de instanceof Positionable prd) {
          prd.move(0, yOffset);
        } else {
          // Elements that cannot be moved are logged and still added at their unmoved position.
          Util.LOGGER.error(de.getClass().getName());
        }
        hfView.addLayoutElement(de, renderPage);
      }
      if (header) {
        // Rounds up, e.g. 49.2 becomes 50.
        pageLayout.setHeaderSize((int)Math.ceil(sectionSize));
      } else {
        pageLayout.setFooterSize((int)Math.ceil(sectionSize));
      }
      return hfView;
    }
    return null;
  }

  /**
   * Returns the resolved page layout for this draft.
   *
   * @return page layout and geometry information
   */
  @Override
  public PageProperties getPageLayout() {
    return layout;
  }

  /**
   * Returns whether this draft still uses the given source page properties (clone) directly.
   *
   * @param pageProps source page properties
   * @return {@code true} when this draft reuses the same page layout instance
   */
  public boolean usesPageLayout(PageProperties pageProps) {
    return pageProps == layout || pageProps == sourcePageLayout;
  }

  /**
   * Checks if this page is completed and cannot contain more elements. This is due to the overall height.
   */
  public boolean isPageCompleted() {
    // The first condition covers the state after stepping past the last column.
    return currentColumnNr >= getCurrentSection().size()
        || (isCurrentColumnCompleted() && !hasNextColumn());
  }

  boolean isCurrentColumnCompleted() {
    return getRenderHeight() <= currentYOffset;
  }

  /**
   * @return the current columns data
   */
  private List<Column> getCurrentSection() {
    return columns.get(columns.size() - 1);
  }

  /**
   * @return Liefert die Hoehe des vorderen Teil (Header bzw. Margin-Top)
   */
  double getTopPartHeight() {
    double hh = 0;
    if (header != null) {
      hh = header.getHeight();
    }
    // A header counts only when its height is positive. With marginTop 72, headerTop 36 and header
    // height 50, the top part is 86.
    double minHeightTop = hh > 0 ? layout.getHeaderTop() + hh : 0;
    return Math.max(layout.getMarginTop(), minHeightTop);
  }

  /**
   * @return the height of the page end part (Footer bzw. Margin-Bottom)
   */
  double getEndPartHeight() {
    double minHeightBottom = footer == null ? 0 : layout.getFooterBottom() + footer.getHeight();
    return Math.max(layout.getMarginBottom(), minHeightBottom);
  }

  /**
   * @return The height of the projective area to fill for elements.
   */
  public double getRenderHeight() {
    // Height reserved for notes is taken from the body, so reserving notes can complete a column
    // early.
    return layout.getPageHeight() - getTopPartHeight() - getEndPartHeight() - notes.getReservedHeight();
  }

  public List<PageElement> getNoteElements() {
    return notes.getNoteElements();
  }

  public List<Double> getNoteSeparatorYPositions() {
    return notes.getNoteSeparatorYPositions();
  }

  public boolean hasPendingNoteContinuation() {
    return notes.hasPendingNoteContinuation();
  }

  double getCurrentBodyOffset() {
    return currentYOffset;
  }

  /**
   * Commits a vertical body-gap reservation.
   *
   * @param height height consumed by the encoded gap
   * @return absolute y position where the gap starts
   */
  double reserveBodyGap(double height) {
    // The returned y is page-absolute, whereas currentYOffset is relative to the top of the body.
    double top = getTopPartHeight() + currentYOffset;
    currentYOffset += height;
    return top;
  }

  /**
   * @return The width of the current render area (e.g. on resolved columns)
   */
  public int getRenderWidth() {
    return currentColumn.width;
  }

  /**
   * @return the X position of the current column on the current page
   */
  public int getCurrentXPos() {
    return currentColumn.xPosition;
  }

  /**
   * Moves the render area to the next column. Moving one step past the last column is allowed, so callers have to
   * check the number of columns or the height themselves.
   *
   * @throws IllegalStateException if the column nr exceeds the avaiable columns
   */
  public void nextColumn() throws IllegalStateException {
    currentColumnNr++;
    // Runs before currentColumn is switched, so it records the content height of the column being
    // left, including its last line's bottom spacing.
    maxYOffset = Math.max(maxYOffset, getCurrentColumnContentHeight());
    int columnCount = getCurrentSection().size();
    if (currentColumnNr > columnCount) {
      throw new IllegalStateException("Cannot switch to column index " + currentColumnNr + " since there are only " + columnCount + " columns available");
    }
    // Moving exactly one step past the last column is allowed: currentColumnNr then equals the
    // column count, currentColumn keeps the last column and isPageCompleted() reports true.
    if (currentColumnNr < columnCount) {
      currentColumn = getCurrentSection().get(currentColumnNr);
    }
    currentYOffset = sectionStartOffset;
  }

  boolean hasNextColumn() {
    return currentColumnNr + 1 < getCurrentSection().size();
  }

  /**
   * @return <code>true</code> if the reference area is the first one on the page.
   */
  boolean isFirstLayoutAreaOnPage() {
    // True only for an empty first column, regardless of which section is current.
    return currentColumnNr == 0 && currentColumn.lines.isEmpty();
  }

  /**
   * @return the amount of render elements in the current column
   */
  public int getColumnElementCount() {
    return currentColumn.lines.size();
  }

  /**
   * Returns the current filled height of this column to fill the next element.
   *
   * @return the height
   */
  public double getCurrentColumnContentHeight() {
    return currentYOffset + getRecentBottomSpacing();
  }

  /**
   * Places one already prepared element on the current page.
   *
   * @param pageElement page-relative element to add
   */
  public void addElement(PageElement pageElement) {
    addElement(pageElement, null, null);
  }

  /**
   * Places one already prepared element and records an optional table page-break slice for it.
   *
   * @param pageElement page-relative element to add
   * @param tableStartPageBreak table start position, or {@code null}
   * @param tableEndPageBreak table end position, or {@code null}
   */
  void addElement(PageElement pageElement, @Nullable CellPageBreakPosition tableStartPageBreak, @Nullable CellPageBreakPosition tableEndPageBreak) {
    bodySlices.put(pageElement, new BodySlice(pageElement.getSource(), tableStartPageBreak, tableEndPageBreak));
    currentColumn.lines.add(pageElement);
    // Anchored tables add their line but advance the offset by 0.
    currentYOffset += getFlowHeight(pageElement);
  }

  List<BodySlice> getRelayoutSlices() {
    List<BodySlice> slices = new ArrayList<>();
    for (Column column : getCurrentSection()) {
      for (PageElement view : column.lines) {
        BodySlice slice = bodySlices.get(view);
        // Consecutive lines from the same source element collapse into the first slice. A table
        // split across two columns therefore yields only its starting slice.
        if (!slices.isEmpty() && slices.getLast().source() == slice.source()) {
          continue;
        }
        slices.add(slice);
      }
    }
    return slices;
  }

  /**
   * Source element of a placed page element together with its optional table page-break range.
   */
  record BodySlice(DocumentElement source, @Nullable CellPageBreakPosition start, @Nullable CellPageBreakPosition end) {}

  private double getFlowHeight(PageElement pageElement) {
    if (pageElement instanceof TableView table) {
      TableData source = table.getSource();
      // Anchored tables are positioned at their anchor and take no space in the text flow.
      if (source.getHorizontalAnchor() != null || source.getVerticalAnchor() != null) {
        return 0;
      }
    }
    return pageElement.getHeight();
  }

  /**
   * Removes all elements from the given one (including) and sets the same position in the column as being removed. Elements
   * can be only removed on a per line base, so no partial elements are allowed to exist.
   *
   * @param removePosition source element of the first element to remove, or {@code null} to clear the current section
   */
  public void removeElements(DocumentElement removePosition) {
    // With null, only the current section is cleared and the offset is reset to the section start;
    // earlier sections keep their lines.
    if (removePosition == null) {
      this.currentColumnNr = 0;
      this.currentColumn = getCurrentSection().get(0);
      this.currentYOffset = sectionStartOffset;
      for (Column column : getCurrentSection()) {
        column.lines.forEach(bodySlices::remove);
        column.lines.clear();
      }
      return;
    }
    PageElement startRemoveElement = null;
    for (Column column : getCurrentSection()) {
      // Once the start element is found, every later column in the section is cleared entirely.
      if (startRemoveElement != null) {
        column.lines.forEach(bodySlices::remove);
        column.lines.clear();
        continue;
      }

      boolean hasStarted = false;
      List<PageElement> removeElements = new ArrayList<>();
      for (PageElement line : column.lines) {
        // Matching is by source identity; the first match and every line after it in that column
        // are removed.
        if (line.getSource() == removePosition) {
          startRemoveElement = line;
          hasStarted = true;
          this.currentColumnNr = getCurrentSection().indexOf(column);
          this.currentColumn = column;
          this.currentYOffset = line.getBounds().getY() - getTopPartHeight();
        }
        if (hasStarted) {
          removeElements.add(line);
        }
      }
      removeElements.forEach(bodySlices::remove);
      column.lines.removeAll(removeElements);
    }
  }

  private double getRecentBottomSpacing() {
    // Only the last line of the current column supplies bottom spacing; an empty column gives 0.
    if (currentColumn.lines.size() > 0) {
      PageElement prev = currentColumn.lines.get(currentColumn.lines.size() - 1);
      return prev.getSpacingBottom();
    }
    return 0;
  }

  /**
   * Creates an area representing the remaining vertical space in the current column. The space before
   * should be added manually to this.
   *
   * @param upcommingTopSpacing This is the expected space above this area
   * @return THe render area
   */
  public LayoutArea getAvailableColumnSpace(double upcommingTopSpacing) {
    // When pages can break, an empty column other than the first column of a section's first page
    // drops the top spacing. Otherwise the larger of upcoming top spacing and previous bottom
    // spacing is used, e.g. 6 and 10 give 10, not 16.
    if (contextType.canBreakPage() && currentColumn.lines.size() <= 0 && (currentColumnNr != 0 || getInSectionPageNumber() != 1)) {
      upcommingTopSpacing = 0;
    } else {
      upcommingTopSpacing = Math.max(upcommingTopSpacing, getRecentBottomSpacing());
    }
    double contentSize = currentYOffset + upcommingTopSpacing;
    double y = getTopPartHeight() + contentSize;
    double h = getRenderHeight() - currentYOffset - upcommingTopSpacing;
    // This call also consumes the chosen spacing from the column, so calling it twice adds the
    // spacing twice.
    currentYOffset += upcommingTopSpacing;
    List<PageElement> lines = currentColumn.lines;
    if (lines.size() > 0) {
      return new LayoutArea(getCurrentXPos(), y, getRenderWidth(), h);
    } else {
      // Only the first column of an empty area gets the extra flag set to true.
      return new LayoutArea(getCurrentXPos(), y, getRenderWidth(), h, currentColumnNr == 0);
    }
  }

  /**
   * Represents one page body column.
   */
  public class Column {

    private List<PageElement> lines = new ArrayList<>();

    private int width;

    private int xPosition;
    private final boolean separatorBefore;

    public List<PageElement> getLines() {
      return lines;
    }

    public int getWidth() {
      return width;
    }

    public int getxPosition() {
      return xPosition;
    }

    public boolean hasSeparatorBefore() {
      return separatorBefore;
    }

    public Column(int width, int xPosition) {
      this(width, xPosition, false);
    }

    /**
     * Only section setup and copies can set a separator; the public constructor always passes
     * false.
     */
    private Column(int width, int xPosition, boolean separatorBefore) {
      this.width = width;
      this.xPosition = xPosition;
      this.separatorBefore = separatorBefore;
    }
  }

  @Override
  public int getDisplayPageNumber() {
    return displayPageNr;
  }

  @Override
  public int getInSectionPageNumber() {
    return inSectionPageNr;
  }

  @Override
  public int getTotalPageNumber() {
    return totalPageNumber;
  }

  @Override
  public @Nullable String getChapterPagePrefix() {
    return chapterPagePrefix;
  }

  @Override
  public STChapterSep.Enum getChapterPageSeparator() {
    // Falls back to the interface default when no separator was inherited.
    return chapterPageSeparator == null ? RenderContext.super.getChapterPageSeparator() : chapterPageSeparator;
  }

  RenderPage freeze() {
    return new RenderPage(this);
  }

  List<List<RenderPage.Column>> snapshotColumns() {
    List<List<RenderPage.Column>> result = new ArrayList<>();
    for (List<Column> section : columns) {
      List<RenderPage.Column> sectionSnapshot = new ArrayList<>();
      for (Column column : section) {
        sectionSnapshot.add(new RenderPage.Column(column.width, column.xPosition, column.separatorBefore, column.lines));
      }
      // The outer lists are unmodifiable snapshots of the section structure at this moment.
      result.add(List.copyOf(sectionSnapshot));
    }
    return List.copyOf(result);
  }

  PageProperties getSourcePageLayout() {
    return sourcePageLayout;
  }

  double getReservedNoteHeight() {
    return notes.getReservedHeight();
  }

  AnchorManager copyAnchorManager() {
    return anchoredContent.copy();
  }

  @Override
  public String toString() {
    return "PageDraft{documentProperties=" + documentProperties + ", props=" + layout + ", columns=" + columns + ", currentColumn=" + currentColumn + ", inSectionPageNr=" + inSectionPageNr + ", totalPageNumber=" + totalPageNumber + ", currentYOffset=" + currentYOffset
        + '}';
  }

  /**
   * Returns the anchors currently tracked on this page.
   *
   * @return anchor manager for this page draft
   */
  public AnchorManager getAnchorManager() {
    return anchoredContent;
  }

  /**
   * Returns all elements currently stored on the page.
   *
   * @return flattened elements across all columns
   */
  public List<PageElement> getAllElements() {
    List<PageElement> elements = new ArrayList<>();
    // Elements are returned section by section, then column by column, in placement order.
    columns.forEach(list -> list.forEach(col -> elements.addAll(col.lines)));
    return elements;
  }

  @Override
  public RenderContext.CONTEXT_TYPE getContextType() {
    return contextType;
  }

}
