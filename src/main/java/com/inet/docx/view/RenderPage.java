/*
 * Holds one laid-out page as a fixed snapshot taken from a PageDraft and draws it to a Graphics2D.
 * The constructor copies page numbering, layout, note data, columns and anchored content out of
 * the draft, then resolves shape overlaps with the finished page as context. Rendering scales the
 * graphics from page points to the image size and hands the drawing to a RenderContainer, which is
 * built on first use and then reused. Column holds the element lines of one column with its width,
 * x position and separator flag, and getAllElements flattens every column of every group in order.
 */
package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.layout.AnchorManager;
import com.inet.docx.view.render.RenderBaseObject;
import com.inet.docx.view.render.RenderContainer;
import com.inet.docx.view.render.RenderUtil;
import com.inet.docx.view.render.TextOutput;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STChapterSep;

/**
 * A page consists of elements in columns. The columns are belonging to a part.
 */
public final class RenderPage extends RenderBaseObject implements RenderContext {

  private final DocumentProperties documentProperties;
  private final PageProperties layout;
  private final PageProperties sourcePageLayout;
  /**
   * Outer list groups columns, inner list holds that group's columns, as returned by the draft's
   * snapshotColumns.
   */
  private final List<List<Column>> columns;
  private final HeaderFooterView header;
  private final HeaderFooterView footer;
  private final int inSectionPageNumber;
  private final int displayPageNumber;
  private final int totalPageNumber;
  private final String chapterPagePrefix;
  private final STChapterSep.Enum chapterPageSeparator;
  private final CONTEXT_TYPE contextType;
  private final List<PageElement> noteElements;
  private final List<Double> noteSeparatorYPositions;
  /**
   * Subtracted in getRenderHeight so the flow content leaves room for the page's note elements.
   */
  private final double reservedNoteHeight;
  private final double currentColumnContentHeight;
  private final int renderWidth;
  private final int currentXPosition;
  private final int columnElementCount;
  private final boolean relayout;
  private final AnchorManager anchoredContent;

  /**
   * Built lazily in getContainer; volatile so the double-checked locking there hands other threads
   * a fully built container.
   */
  private volatile RenderContainer container;

  RenderPage(@Nonnull PageDraft pageBuilder) {
    this.documentProperties = pageBuilder.getDocumentProperties();
    // Both layouts are cloned so later changes to the draft's layout objects do not reach this
    // page; the getters clone again so callers cannot change the page's copy either.
    this.layout = pageBuilder.getPageLayout().clone();
    this.sourcePageLayout = pageBuilder.getSourcePageLayout().clone();
    this.columns = pageBuilder.snapshotColumns();
    this.header = pageBuilder.getHeader();
    this.footer = pageBuilder.getFooter();
    this.inSectionPageNumber = pageBuilder.getInSectionPageNumber();
    this.displayPageNumber = pageBuilder.getDisplayPageNumber();
    this.totalPageNumber = pageBuilder.getTotalPageNumber();
    this.chapterPagePrefix = pageBuilder.getChapterPagePrefix();
    this.chapterPageSeparator = pageBuilder.getChapterPageSeparator();
    this.contextType = pageBuilder.getContextType();
    // List.copyOf yields unmodifiable lists and throws on null entries, so the draft's note lists
    // must not contain nulls.
    this.noteElements = List.copyOf(pageBuilder.getNoteElements());
    this.noteSeparatorYPositions = List.copyOf(pageBuilder.getNoteSeparatorYPositions());
    this.reservedNoteHeight = pageBuilder.getReservedNoteHeight();
    this.currentColumnContentHeight = pageBuilder.getCurrentColumnContentHeight();
    this.renderWidth = pageBuilder.getRenderWidth();
    this.currentXPosition = pageBuilder.getCurrentXPos();
    this.columnElementCount = pageBuilder.getColumnElementCount();
    this.relayout = pageBuilder.isRelayout();
    this.anchoredContent = pageBuilder.copyAnchorManager();
    // Runs last, after every field is assigned, because this page itself is passed in as context
    // while overlaps are resolved.
    anchoredContent.resolveShapeOverlaps(this);
  }

  public @Nullable HeaderFooterView getHeader() {
    return header;
  }

  public @Nullable HeaderFooterView getFooter() {
    return footer;
  }

  public List<List<Column>> getColumns() {
    return this.columns;
  }

  @Override
  public DocumentProperties getDocumentProperties() {
    return this.documentProperties;
  }

  @Override
  public PageProperties getPageLayout() {
    return this.layout.clone();
  }

  /**
   * Converts the page through RenderUtil.convertToDrawobject on the first call and caches the
   * result; the second null check inside the lock stops two threads that both saw null from
   * converting twice.
   */
  public RenderContainer getContainer() {
    RenderContainer result = container;
    if (result == null) {
      synchronized (this) {
        result = container;
        if (result == null) {
          result = RenderUtil.convertToDrawobject(this);
          container = result;
        }
      }
    }
    return result;
  }

  /**
   * Gets the usable content height available for page elements.
   *
   * @return The usable content height.
   */
  public double getRenderHeight() {
    // In the layout's units, e.g. page height 15840, top part max(margin 1440, headerTop 720 +
    // header 500) = 1440, end part max(margin 1440, footerBottom 720 + footer 400) = 1440, no
    // reserved notes, gives 12960.
    return layout.getPageHeight() - getTopPartHeight() - getEndPartHeight() - reservedNoteHeight;
  }

  /**
   * Gets the usable content width available for page elements.
   *
   * @return The usable content width.
   */
  public int getRenderWidth() {
    return this.renderWidth;
  }

  public int getCurrentXPos() {
    return currentXPosition;
  }

  public int getColumnElementCount() {
    return columnElementCount;
  }

  public double getCurrentColumnContentHeight() {
    return currentColumnContentHeight;
  }

  @Override
  public boolean isRelayout() {
    return relayout;
  }

  public List<PageElement> getNoteElements() {
    return noteElements;
  }

  public List<Double> getNoteSeparatorYPositions() {
    return noteSeparatorYPositions;
  }

  /**
   * Copies the page-anchored fragments to {@code target} if this page carries any.
   *
   * @param target rendered area object collector to append anchored elements to
   * @return {@code true} when anchored page objects existed and were copied
   */
  public boolean copyAnchoredElementsTo(AreaObjects target) {
    // Leaves target unchanged and reports false when there is no anchored content.
    if (!anchoredContent.hasElements()) {
      return false;
    }
    anchoredContent.getElements(target);
    return true;
  }

  /**
   * Flattens every flow element assigned to this immutable page snapshot for consumers that need element iteration.
   *
   * @return immutable flattened page elements assigned to this page
   */
  public List<PageElement> getAllElements() {
    // Walks the groups in order and each group's columns in order, appending their lines, then
    // returns an unmodifiable copy so callers cannot change the page's flow.
    List<PageElement> elements = new ArrayList<>();
    for (List<Column> section : columns) {
      for (Column column : section) {
        elements.addAll(column.lines);
      }
    }
    return List.copyOf(elements);
  }

  @Override
  public int getDisplayPageNumber() {
    return displayPageNumber;
  }

  @Override
  public int getInSectionPageNumber() {
    return inSectionPageNumber;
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
    // Falls back to the RenderContext default separator when the draft supplied none.
    return chapterPageSeparator == null ? RenderContext.super.getChapterPageSeparator() : chapterPageSeparator;
  }

  @Override
  public CONTEXT_TYPE getContextType() {
    return contextType;
  }

  /**
   * Renders this page to the given graphics output.
   *
   * @param graphicsOutput destination of the rendering process.
   * @param imageBounds    bounds of the image.
   */
  @Override
  public void renderPage(Graphics2D graphicsOutput, Rectangle2D imageBounds) {
    // Uses glyph text output when the caller does not choose one.
    renderPage(graphicsOutput, imageBounds, TextOutput.GLYPHS);
  }

  /**
   * Renders this page to the given graphics output.
   *
   * @param graphicsOutput destination of the rendering process.
   * @param imageBounds    bounds of the image.
   * @param textOutput     select the text output.
   */
  @Override
  public void renderPage(@Nonnull Graphics2D graphicsOutput, @Nonnull Rectangle2D imageBounds,
                         @Nonnull TextOutput textOutput) {
    graphicsOutput.setColor(Color.WHITE);

    // Width and height ratios are computed apart, so the page is stretched to fill imageBounds
    // even when the aspect ratios differ; e.g. a 12240-twip (612 pt) page drawn 1224 pixels wide
    // gives a ratio of 2.0.
    double imageRatio = imageBounds.getWidth() / (float)Util.convertTwipsToPoint(layout.getPageWidth());
    double imageRatioHeight = imageBounds.getHeight() / (float)Util.convertTwipsToPoint(layout.getPageHeight());
    // Filled before scaling, so the white background covers the image in its own pixel units
    // starting at the origin.
    graphicsOutput.fillRect(0, 0, (int)imageBounds.getWidth(), (int)imageBounds.getHeight());
    graphicsOutput.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphicsOutput.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphicsOutput.scale(imageRatio, imageRatioHeight);
    getContainer().renderPage(graphicsOutput, imageBounds, textOutput);
  }

  private double getTopPartHeight() {
    double headerHeight = header == null ? 0 : header.getHeight();
    // A header only pushes content down when it has positive height; the top part is then its
    // offset plus height, unless the top margin is larger.
    double computedHeaderHeight = headerHeight > 0 ? layout.getHeaderTop() + headerHeight : 0;
    return Math.max(layout.getMarginTop(), computedHeaderHeight);
  }

  private double getEndPartHeight() {
    // Any present footer counts, even with zero height, in which case its bottom offset alone
    // competes with the bottom margin.
    double footerHeight = footer == null ? 0 : (layout.getFooterBottom() + footer.getHeight());
    return Math.max(layout.getMarginBottom(), footerHeight);
  }

  PageProperties getSourcePageLayout() {
    return sourcePageLayout.clone();
  }

  @Override
  public String toString() {
    return "RenderPage{" + "documentProperties=" + documentProperties + ", props=" + layout + ", columns=" + columns
        + ", inSectionPageNr=" + inSectionPageNumber + ", totalPageNumber=" + totalPageNumber + "}";
  }

  /**
   * The page elements of one column, with its width, x position and whether a separator line precedes it.
   */
  public static final class Column {

    private final List<PageElement> lines;

    private final int width;

    private final int xPosition;

    private final boolean separatorBefore;

    /**
     * The elements are copied into an unmodifiable list, so the column cannot change after
     * construction.
     */
    Column(int width, int xPosition, boolean separatorBefore, @Nonnull List<PageElement> pageElements) {
      this.width = width;
      this.xPosition = xPosition;
      this.separatorBefore = separatorBefore;
      this.lines = List.copyOf(pageElements);
    }

    public List<PageElement> getLines() {
      return this.lines;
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
  }

}
