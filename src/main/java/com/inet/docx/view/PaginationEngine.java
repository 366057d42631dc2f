package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.Section;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.layout.Layouter;
import com.inet.docx.layout.LayouterResult;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.table.CellPageBreakPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;

/**
 * Instance-free page splitting over the draft-based layouter contract.
 * <p>
 * The public methods return only completed {@link RenderPage} instances. All
 * mutable layout state remains in package-private {@link PageDraft} objects for
 * the duration of a layout operation.
 */
public final class PaginationEngine {

  /**
   * Retry budget shared by the recursive relayout in addToPages and by PaginationProgress;
   * exceeding 100 throws IllegalStateException instead of looping.
   */
  public static final int HARDKILLCOUNTER = 100;

  private PaginationEngine() {
  }

  /**
   * Splits a complete document snapshot into immutable view pages.
   */
  public static List<RenderPage> splitPages(List<Section> sections, DocumentProperties documentProperties) {
    // Sections are passed again because finishing the document needs them alongside the drafts.
    return PageFinalization.finishDocument(sections, splitDrafts(sections, documentProperties));
  }

  private static List<PageDraft> splitDrafts(List<Section> sections, DocumentProperties documentProperties) {
    checkCancellation();
    List<PageDraft> pages = new ArrayList<>();

    // displayCounter is the printed number and may be reset by a section's page-number offset;
    // totalCounter only ever counts physical pages.
    int displayCounter = 1;
    int totalCounter = 1;
    PageNoteFlow.Endnotes endnotes = new PageNoteFlow.Endnotes();
    for (Section section : sections) {
      checkCancellation();
      PageProperties pageProp = section.getDefaultProperties();
      STSectionMark.Enum breakType = pageProp.getSectionType();
      Integer pageNumberOffset = pageProp.getPageNumberOffset();
      boolean parityBreak = (breakType == STSectionMark.EVEN_PAGE || breakType == STSectionMark.ODD_PAGE);
      // Parity is checked against the physical count, not the printed one, and only matters when
      // parityBreak is set. After three pages totalCounter is 4, so an ODD_PAGE section sees a
      // mismatch and gets a blank page 4 before it starts on page 5.
      boolean matchingParity = (breakType == STSectionMark.EVEN_PAGE ? (totalCounter & 1) == 0 : (totalCounter & 1) == 1);

      // Add an empty page when the current page number does not match the required parity.
      if (parityBreak && !matchingParity && !pages.isEmpty()) {
        PageDraft previousPage = pages.get(pages.size() - 1);
        pages.add(new PageDraft(previousPage, 1));
        totalCounter++;
        // Without an offset the blank page also consumes a printed number; with one, the value is
        // overwritten just below.
        if (pageNumberOffset == null) {
          displayCounter++;
        }
      }

      // Use the configured page number, if available.
      if (pageNumberOffset != null) {
        // Only the printed number is replaced; totalCounter keeps counting physical pages.
        displayCounter = pageNumberOffset;
      }

      DefaultRenderContext context = new DefaultRenderContext(documentProperties, pageProp, 1, displayCounter, totalCounter, RenderContext.CONTEXT_TYPE.page);

      // A missing section type is handled like a next-page break.
      if (breakType == null || breakType == STSectionMark.NEXT_PAGE) {
        // Start a new page for a next-page section break.
        pages.add(new PageDraft(context));
        displayCounter++;
        totalCounter++;
      } else if (parityBreak) {
        pages.add(new PageDraft(context));
        displayCounter++;
        totalCounter++;
      } else if (breakType == STSectionMark.NEXT_COLUMN) {
        // With no pages yet, the original context is kept and addToPages creates the first page
        // itself.
        if (pages.size() > 0) {
          PageDraft recent = pages.get(pages.size() - 1);
          recent.nextColumn();
          // The in-section page number is 2 when the section continues on a page that still has
          // room, and 1 when the next content starts a fresh page.
          context = new DefaultRenderContext(documentProperties, pageProp, recent.isPageCompleted() ? 1 : 2, displayCounter, totalCounter, RenderContext.CONTEXT_TYPE.page);
        }
      } else if (pages.size() > 0) {
        // Continuous section: the new section starts on the last page, which takes over the new
        // page properties.
        PageDraft recent = pages.get(pages.size() - 1);
        recent.initNewSection(pageProp);
        if (pageNumberOffset != null && !recent.isPageCompleted()) {
          displayCounter++;
        }
        context = new DefaultRenderContext(documentProperties, pageProp, recent.isPageCompleted() ? 1 : 2, displayCounter, totalCounter, RenderContext.CONTEXT_TYPE.page);
      }

      List<DocumentElement> elements = section.getElements();
      if (elements.size() > 0) {
        // Pages already added above were counted there, so only pages appended during layout
        // advance the counters. For example, 5 drafts before and 8 after add 3 to both.
        int count = pages.size();
        // Identity comparison marks the last section, so trailing empty paragraphs there can be
        // dropped.
        layoutDrafts(elements, null, null, context, section == sections.get(sections.size() - 1), pages);
        // additional pages must increase the page number
        count = pages.size() - count;
        displayCounter += count;
        totalCounter += count;
      }
      // Runs for every section, even one without elements, so section-level endnotes are still
      // placed.
      endnotes.completeSection(pageProp, elements, pages);
    }

    // Adds pages until no note content is left waiting to continue; each new page follows the
    // previous one.
    while (!pages.isEmpty() && pages.get(pages.size() - 1).hasPendingNoteContinuation()) {
      checkCancellation();
      pages.add(new PageDraft(pages.get(pages.size() - 1), 1));
    }
    endnotes.completeDocument(pages);
    return pages;
  }

  /** Lays out elements without section knowledge and finalizes every page. */
  public static List<RenderPage> layoutElements(List<DocumentElement> elements, RenderContext context) {
    return PageFinalization.finishLocal(layoutDrafts(elements, context));
  }

  /** Lays out elements without section knowledge and finalizes every page. */
  public static List<RenderPage> layoutElements(List<DocumentElement> elements, RenderContext context, boolean isLastContextSection) {
    return PageFinalization.finishLocal(layoutDrafts(elements, context, isLastContextSection));
  }

  /** Lays out elements without section knowledge and finalizes every page. */
  public static List<RenderPage> layoutElements(List<DocumentElement> elements, CellPageBreakPosition cellPageBreakStart, CellPageBreakPosition cellPageBreakEnd, RenderContext context, boolean isLastContextSection) {
    return PageFinalization.finishLocal(layoutDrafts(elements, cellPageBreakStart, cellPageBreakEnd, context, isLastContextSection));
  }

  static List<PageDraft> layoutDrafts(List<DocumentElement> elements, RenderContext context) {
    return layoutDrafts(elements, context, true);
  }

  static List<PageDraft> layoutDrafts(List<DocumentElement> elements, RenderContext context, boolean isLastContextSection) {
    return layoutDrafts(elements, null, null, context, isLastContextSection);
  }

  static List<PageDraft> layoutDrafts(List<DocumentElement> elements, CellPageBreakPosition cellPageBreakStart, CellPageBreakPosition cellPageBreakEnd, RenderContext context, boolean isLastContextSection) {
    return layoutDrafts(elements, cellPageBreakStart, cellPageBreakEnd, context, isLastContextSection, new ArrayList<>());
  }

  /**
   * Lays out elements into an explicitly supplied stack of mutable page drafts.
   *
   * @param elements source elements to paginate
   * @param cellPageBreakStart restart position for the first element, or {@code null}
   * @param cellPageBreakEnd end position in the last element, or {@code null}
   * @param context context used when the supplied drafts are empty
   * @param isLastContextSection whether the context describes the document's last section
   * @param pages mutable pages whose occupied regions are respected and to which
   *              generated pages are appended
   * @return the same mutable list supplied by the caller
   */
  static List<PageDraft> layoutDrafts(List<DocumentElement> elements, CellPageBreakPosition cellPageBreakStart, CellPageBreakPosition cellPageBreakEnd, RenderContext context, boolean isLastContextSection, List<PageDraft> pages) {
    // indexOf gives -1 for an unknown start element, which is clamped to 0. An unknown end element
    // gives endIndex 0 and therefore an empty range. The end is inclusive: an end element at index
    // 3 keeps elements 0 to 3.
    if (cellPageBreakStart != null || cellPageBreakEnd != null) {
      int startIndex = Math.max(cellPageBreakStart != null ? elements.indexOf(cellPageBreakStart.getBreakElement()) : 0, 0);
      int endIndex = cellPageBreakEnd != null ? elements.indexOf(cellPageBreakEnd.getBreakElement()) + 1 : elements.size();
      // subList is a view on the caller's list, not a copy.
      elements = elements.subList(startIndex, endIndex);
    }

    if (!elements.isEmpty()) {
      DocumentElement firstElement = elements.get(0);
      DocumentElement lastElement = elements.get(elements.size() - 1);
      // First and last element are matched by identity to attach the cell break positions.
      layoutDrafts(pages, elements, firstElement, lastElement, cellPageBreakStart, cellPageBreakEnd, context, isLastContextSection);
    }
    return pages;
  }

  /**
   * split elements into pages
   *
   * @param pages the pages to which the elements are added
   * @param elements the List with all elements to put into Pages
   * @param firstElement first Element in the content
   * @param lastElement last Element in the content
   * @param cellPageBreakStart breakposition in cell, the elements starts
   * @param cellPageBreakEnd breakposition in cell, the elements ends
   * @param context the RenderContext with Informations about page count
   * @param isLastContextSection whether the context describes the document's last section
   */
  private static void layoutDrafts(List<PageDraft> pages, List<DocumentElement> elements, DocumentElement firstElement, DocumentElement lastElement, CellPageBreakPosition cellPageBreakStart, CellPageBreakPosition cellPageBreakEnd, RenderContext context, boolean isLastContextSection) {
    // Maps the first element of each keep-with-next run to the whole run, including the first
    // element without the flag that follows it. A(keep), B(keep), C gives A mapped to [A, B, C].
    HashMap<DocumentElement, LinkedList<DocumentElement>> firstKeepToAllKeepElements = new HashMap<>();
    LinkedList<DocumentElement> layoutDrafts = new LinkedList<>(elements);
    // we only need to calculate keepNext when not in a keep-together check
    if (context.getContextType() != RenderContext.CONTEXT_TYPE.keepTogetherCheck) {
      DocumentElement currentKeep = null;
      for (int i = 0; i < layoutDrafts.size(); i++) {
        DocumentElement element = layoutDrafts.get(i);
        if (currentKeep == null) {
          if (element.isKeepParagraphTogetherWithNextParagraph()) {
            currentKeep = element;
            LinkedList<DocumentElement> keepElements = new LinkedList<>();
            keepElements.add(currentKeep);
            firstKeepToAllKeepElements.put(currentKeep, keepElements);
          }
        } else {
          firstKeepToAllKeepElements.get(currentKeep).add(element);
          if (!element.isKeepParagraphTogetherWithNextParagraph()) {
            currentKeep = null; // last keep element has reached
          }
        }
      }
    }

    DocumentElement element;
    while ((element = layoutDrafts.poll()) != null) {
      checkCancellation();
      boolean isFirstElement = element == firstElement;
      boolean isLastElement = element == lastElement;
      CellPageBreakPosition startPageBreakInfo = isFirstElement && cellPageBreakStart != null ? cellPageBreakStart : null;
      CellPageBreakPosition endPageBreakInfo = isLastElement && cellPageBreakEnd != null ? cellPageBreakEnd : null;
      LinkedList<DocumentElement> keepTogetherElements = firstKeepToAllKeepElements.get(element);
      // A run of one element is a keep element with nothing after it, so there is no boundary to
      // protect.
      if (keepTogetherElements != null && keepTogetherElements.size() > 1) { // keep elements
        // With no page yet there is no current page to test against.
        if (!pages.isEmpty()) {
          keepNextBoundariesTogether(pages, keepTogetherElements, context);
        }
      }
      // Only the final element of the last section counts as the document's last element.
      addToPages(pages, element, startPageBreakInfo, endPageBreakInfo, context, isLastContextSection && isLastElement, 0);
    }
  }

  /**
   * Two trial layouts run on copies. If the run already keeps its boundaries on the current page,
   * nothing changes. If it would also break in the following column or page, moving gains nothing
   * and nothing changes either. Only when the following area keeps it together is the real page
   * advanced.
   */
  private static void keepNextBoundariesTogether(List<PageDraft> pages, List<DocumentElement> elements, RenderContext context) {
    // A cloned page layout and the keepTogetherCheck type keep the trial from changing the real
    // context and from recursing into keep checks.
    RenderContext contextCopy = new DefaultRenderContext(context.getDocumentProperties(), context.getPageLayout().clone(), context, RenderContext.CONTEXT_TYPE.keepTogetherCheck);
    PageDraft currentPage = pages.get(pages.size() - 1);
    try (LayoutAttempt attempt = LayoutAttempt.begin(currentPage, elements)) {
      List<PageDraft> currentContext = new ArrayList<>();
      currentContext.add(attempt.copyPage());
      List<PageDraft> currentPlacement = layoutDrafts(elements, null, null, contextCopy, true, currentContext);
      if (hasIntactKeepNextBoundaries(currentPlacement, elements)) {
        return;
      }
    }

    // only move on if the elements stay together in the following column or page
    try (LayoutAttempt attempt = LayoutAttempt.begin(currentPage, elements)) {
      PageDraft followingArea = attempt.copyPage();
      if (followingArea.hasNextColumn()) {
        followingArea.nextColumn();
      } else {
        followingArea = new PageDraft(followingArea, 1);
      }
      List<PageDraft> followingContext = new ArrayList<>();
      followingContext.add(followingArea);
      List<PageDraft> followingPlacement = layoutDrafts(elements, null, null, contextCopy, true, followingContext);
      if (!hasIntactKeepNextBoundaries(followingPlacement, elements)) {
        return;
      }
    }

    if (currentPage.hasNextColumn()) {
      currentPage.nextColumn();
    } else {
      pages.add(new PageDraft(currentPage, 1));
    }
  }

  /**
   * Only pairs whose first element carries the keep flag are checked; the last element has no
   * successor to test.
   */
  private static boolean hasIntactKeepNextBoundaries(List<PageDraft> pages, List<DocumentElement> elements) {
    for (int index = 0; index + 1 < elements.size(); index++) {
      DocumentElement source = elements.get(index);
      if (source.isKeepParagraphTogetherWithNextParagraph()
          && !sharePhysicalColumn(pages, source, elements.get(index + 1))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Lines whose height is not greater than zero, including NaN, are ignored, so empty placeholder
   * lines cannot make two elements look as if they share a column.
   */
  private static boolean sharePhysicalColumn(List<PageDraft> pages, DocumentElement first, DocumentElement second) {
    for (PageDraft page : pages) {
      for (List<PageDraft.Column> sectionColumns : page.getColumns()) {
        for (PageDraft.Column column : sectionColumns) {
          boolean containsFirst = false;
          boolean containsSecond = false;
          for (PageElement line : column.getLines()) {
            if (!(line.getBounds().getHeight() > 0.0)) {
              continue;
            }
            containsFirst |= line.getSource() == first;
            containsSecond |= line.getSource() == second;
          }
          if (containsFirst && containsSecond) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Layout the element and create pages if the page is full and the element
   * does not fit in the rest of the current page.
   *
   * @param pages the completed pages and the page that received the previous
   * section element
   * @param element the element that should be added
   * @param cellPagebreakStart If the start is a cell pagebreak, else {@code null}
   * @param cellPagebreakEnd If the end is a cell pagebreak, else {@code null}
   * @param context the initial render context
   * @param isLastElementOfLastSectionElement if true this is the last element and if the current page has empty space left
   * @param cancelCounter the counter interrupt endless loops
   */
  private static void addToPages(List<PageDraft> pages, DocumentElement element, CellPageBreakPosition cellPagebreakStart, CellPageBreakPosition cellPagebreakEnd, RenderContext context, boolean isLastElementOfLastSectionElement, int cancelCounter) {
    checkCancellation();
    // cancelCounter grows by one per nested relayout, so the 101st nested retry throws.
    if (cancelCounter > HARDKILLCOUNTER) {
      throw new IllegalStateException("Page relayout retry budget was exhausted before pagination stabilized.");
    }

    // The first page is created lazily from the initial context.
    if (pages.isEmpty()) {
      PageDraft currentPage = new PageDraft(context);
      pages.add(currentPage);
    }
    PageDraft currentPage = pages.get(pages.size() - 1);

    // When the layout matches, the current page itself serves as the context, so numbering follows
    // that page.
    if (currentPage.usesPageLayout(context.getPageLayout())) {
      context = currentPage;
    } else {
      // fork but with one page less, so special page numbers work
      context = new DefaultRenderContext(context.getDocumentProperties(), context.getPageLayout(), context.getInSectionPageNumber() - 1, context.getDisplayPageNumber() - 1, context.getTotalPageNumber() - 1, context.getContextType());
    }
    // Only an empty final element of the last section is dropped, and only on an unfinished page
    // that already has content.
    if (element.isEmpty() && isLastElementOfLastSectionElement && currentPage.getAllElements().size() > 0 && !currentPage.isPageCompleted()) {
      // Empty elements are required at the end of the paragraph to show
      // bottom border and tables within the paragraph.
      boolean keepForBorder = element instanceof ParagraphData pd && DrawingFactory.hasAnyPrintableSide(pd.getBorder());
      boolean keepAfterTable = element instanceof ParagraphData && currentPage.getAllElements().getLast().getSource() instanceof TableData;
      if (!keepForBorder && !keepAfterTable) {
        return;
      }
    }

    Util.LOGGER.debug("currentPage = " + pages.size());

    Layouter<?> layouter = element.getLayouter();
    // Tracks continuation states of this element to stop CONTINUE loops that make no progress.
    PaginationProgress progress = new PaginationProgress();
    do {
      checkCancellation();
      // The column switch must come before the page check; otherwise a full column would start a
      // new page although columns remain.
      if (currentPage.isCurrentColumnCompleted() && currentPage.hasNextColumn()) {
        currentPage.nextColumn();
      }
      if (currentPage.isPageCompleted()) {
        currentPage = new PageDraft(context, 1);
        context = currentPage;
        pages.add(currentPage);
      }
      LayouterResult<?> layouterResult = currentPage.notes.layoutBodySlice(element, layouter, cellPagebreakStart, cellPagebreakEnd);
      LayouterResult.Outcome outcome = layouterResult.getOutcome();
      // RETRY undoes the slices placed on this page and lays them out again through recursive
      // calls. Once those calls have placed everything, this invocation returns.
      if (outcome == LayouterResult.Outcome.RETRY) {
        currentPage.setRelayout(true);
        List<PageDraft.BodySlice> relayoutSlices = currentPage.getRelayoutSlices();
        if (!relayoutSlices.isEmpty()) {
          // find all elements that belongs to this element and remove them
          currentPage.removeElements(null);
        }
        currentPage.getAnchorManager().removeParagraphSpecificAnchorElements();
        for (PageDraft.BodySlice slice: relayoutSlices) {
          // Only the slice from this element inherits the last-element flag; the current page is
          // the context for the rerun.
          addToPages(pages, slice.source(), slice.start(), slice.end(), currentPage, slice.source() == element && isLastElementOfLastSectionElement, cancelCounter + 1);
        }
        // The element is laid out separately only when the slices did not already end with it.
        if (relayoutSlices.isEmpty() || relayoutSlices.getLast().source() != element) {
          // re-layout the element itself
          // all clean up is done before this, so we can start here
          addToPages(pages, element, cellPagebreakStart, cellPagebreakEnd, currentPage, isLastElementOfLastSectionElement, cancelCounter + 1);
        }
        return;
      }
      if (outcome == LayouterResult.Outcome.CONTINUE) {
        // Progress is recorded before the layouter is replaced by its continuation.
        progress.continuing(layouterResult.getBreakPosition(), currentPage.notes.getPendingPageCount());
        layouter = LayoutAttempt.continueWith(element, layouter, layouterResult);
      }
      PageElement view = layouterResult.getPageView();
      if (view != null) {
        currentPage.addElement(view, cellPagebreakStart, cellPagebreakEnd);
      }
      // The break position becomes the start of the next slice; the loop ends once the element
      // reports none.
      cellPagebreakStart = layouterResult.getBreakPosition();
      // A page break without a pending continuation fills the remaining columns, so the next
      // placement opens a new page. Otherwise the page is created here, because the continuation
      // must land on a new page.
      if (layouterResult.getBreakType() == Break.BreakType.page) {
        if (cellPagebreakStart == null && !isLastElementOfLastSectionElement) {
          // continue because table cell is done but not ended
          while (!currentPage.isPageCompleted()) {
            currentPage.nextColumn();
          }
        } else {
          // use next page directly without checking, because of special table cell handling
          currentPage = new PageDraft(context, 1);
          context = currentPage;
          pages.add(currentPage);
        }
      } else if (cellPagebreakStart != null || layouterResult.getBreakType() == Break.BreakType.column) {
        currentPage.nextColumn();
      }
    } while (cellPagebreakStart != null);
  }

  /**
   * isInterrupted leaves the interrupt flag set, so callers further up still see it.
   */
  static void checkCancellation() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("Document pagination was cancelled.");
    }
  }
}
