/*
 * Lays out footnotes and endnotes for one page draft while the pagination engine fills it with
 * body slices. Each body slice passes through layoutBodySlice. It first tests, sometimes with a
 * trial layout on a copied page, whether the slice holds note references. If it does, it snapshots
 * this flow, assigns display numbers, and lays footnote content into space reserved at the page
 * bottom. After the real layout it restores the snapshot and prepares again up to the actual slice
 * end. Footnote pages that do not fit wait as continuations that continueFrom places on the next
 * page, and the nested Endnotes class appends collected endnote content after sections or the
 * document.
 */
package com.inet.docx.view;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.Footnote;
import com.inet.docx.document.elements.subelements.FootnoteEndReference;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.NumberFormating;
import com.inet.docx.layout.LayoutArea;
import com.inet.docx.layout.Layouter;
import com.inet.docx.layout.LayouterResult;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;
import com.inet.docx.view.table.CellPageBreakPosition;
import com.inet.docx.view.table.TablePageBreakPosition;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEdnPos;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFtnPos;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STRestartNumber;

/**
 * Owns footnote and endnote layout state for one page draft.
 *
 * <p>The class keeps note-specific content, separator state, numbering state, and continuation work
 * together.</p>
 */
final class PageNoteFlow {

    /**
     * Height of the body gap reserved above the first endnote content, in the same units as the
     * page heights used here; prepareEndnoteArea draws the separator at its middle.
     */
    private static final double ENDNOTE_SEPARATOR_GAP = 240d;

    /**
     * Supplies all geometry used for note placement: page height, top and end part heights, body
     * offset and column content height.
     */
    private final PageDraft page;

    /**
     * Footnote elements currently placed on this page, in placement order; addPreparedNotePage
     * stacks them upward from the bottom of the body area.
     */
    private final List<PageElement> noteElements = new ArrayList<>();
    /**
     * Footnotes and endnotes already handled on this page, so a second reference to the same note
     * neither takes a new number nor reserves its content again.
     */
    private final Set<Footnote> reservedFootnotes = new HashSet<>();
    /**
     * Laid-out footnote pages that did not fit on their page; continueFrom hands them to the next
     * page draft, oldest first.
     */
    private final List<PreparedNotePage> pendingNoteContinuations = new ArrayList<>();
    /**
     * Separator positions for endnote areas, from both the start of the area and each continuation
     * page.
     */
    private final List<Double> endnoteSeparatorYPositions = new ArrayList<>();

    /**
     * Stays null until the first footnote page is placed; addPreparedNotePage and getNoteElements
     * keep it aligned with the note block.
     */
    private Double footnoteSeparatorY;
    /**
     * Total height held at the page bottom for placed footnotes, including one separator gap added
     * with the first placed note page.
     */
    private double reservedNoteHeight;
    /**
     * A value of -1 means unset; under EACH_PAGE the first footnote numbered here reads the start
     * number from the page layout. continueFrom does not copy it, so a following page starts from
     * that start number again.
     */
    private int nextPageFootnoteNumber = -1;
    /**
     * Same -1 convention as the per-page counter, but continueFrom carries it across pages and
     * startSection resets it.
     */
    private int nextSectionFootnoteNumber = -1;
    /**
     * Endnote counterpart of the section footnote counter, used only under EACH_SECT restart.
     */
    private int nextSectionEndnoteNumber = -1;

    PageNoteFlow(PageDraft page) {
        this.page = page;
    }

    /**
     * Overwrites all state of copy except its page. The lists are copied shallowly, so PageElement
     * and PreparedNotePage objects stay shared, which is why captureState snapshots element
     * geometry separately.
     */
    void copyTo(PageNoteFlow copy) {
        copy.noteElements.clear();
        copy.reservedFootnotes.clear();
        copy.pendingNoteContinuations.clear();
        copy.endnoteSeparatorYPositions.clear();
        copy.noteElements.addAll(noteElements);
        copy.reservedFootnotes.addAll(reservedFootnotes);
        copy.pendingNoteContinuations.addAll(pendingNoteContinuations);
        copy.endnoteSeparatorYPositions.addAll(endnoteSeparatorYPositions);
        copy.footnoteSeparatorY = footnoteSeparatorY;
        copy.reservedNoteHeight = reservedNoteHeight;
        copy.nextPageFootnoteNumber = nextPageFootnoteNumber;
        copy.nextSectionFootnoteNumber = nextSectionFootnoteNumber;
        copy.nextSectionEndnoteNumber = nextSectionEndnoteNumber;
    }

    /**
     * Carries section numbering and every pending continuation from the previous page, then places
     * the oldest continuation at once. That page of note content takes its reserved height before
     * any body slice is laid out here.
     */
    void continueFrom(PageNoteFlow source) {
        nextSectionFootnoteNumber = source.nextSectionFootnoteNumber;
        nextSectionEndnoteNumber = source.nextSectionEndnoteNumber;
        pendingNoteContinuations.addAll(source.pendingNoteContinuations);
        addNextNoteContinuation();
    }

    /**
     * With both counters unset, the next note numbered under EACH_SECT restart starts again from
     * the configured start number.
     */
    void startSection() {
        nextSectionFootnoteNumber = -1;
        nextSectionEndnoteNumber = -1;
    }

    /**
     * The height the body must leave free at the page bottom for placed footnotes and their
     * separator gap.
     */
    double getReservedHeight() {
        return reservedNoteHeight;
    }

    /**
     * Lays out one slice of element inside a LayoutAttempt, preparing the notes the slice
     * references first and reconciling them with the slice end the real layout produced.
     */
    LayouterResult<?> layoutBodySlice(DocumentElement element, Layouter<?> layouter,
                                      @Nullable CellPageBreakPosition startPosition, @Nullable CellPageBreakPosition endPosition) {
        try (LayoutAttempt attempt = LayoutAttempt.begin(page, List.of(element))) {
            // The same spacing feeds both the trial layout in resolveNotePreparation and the real
            // area below, so the trial sees the same space.
            int spacing = getBodyTopSpacing(element, page.getContextType().canBreakPage());
            Runnable reservation = null;
            // No notes are prepared for a paragraph that startsOnNewPageBeforeLayout reports will
            // move to a new page before being placed here.
            NotePreparation preparation = startsOnNewPageBeforeLayout(
                    page, element, startPosition)
                    ? NotePreparation.NONE
                    : resolveNotePreparation(page, element, startPosition, endPosition, spacing);
            if (preparation.required()) {
                // The snapshot is taken before prepareNotes mutates numbering and reserved height,
                // so reconcilePreparedNotes can undo exactly this preparation.
                reservation = LayoutAttempt.captureNoteReservation(this, element);
                // The end used here may be the trial break, which is narrower than endPosition, so
                // only references expected to fit on this page reserve space before layout.
                prepareNotes(element, startPosition, preparation.endPosition());
            }
            // The area is requested after preparation has already changed reservedNoteHeight.
            LayoutArea area = page.getAvailableColumnSpace(spacing);
            LayouterResult<?> result = layouter.doLayouter(startPosition, endPosition, area, page,
                    page.getAnchorManager(), area.isFistAreaOnPage());
            // Reconciles only when notes were prepared. If neither a break nor an end position
            // exists, the slice ran to the element end and the preparation over the whole element
            // already matches it.
            if (reservation != null) {
                // Example: the trial ended the slice at paragraph element 8, but the real layout
                // broke at element 5. Reconciling restores the snapshot and prepares only
                // references before element 5.
                CellPageBreakPosition sliceEnd = result.getBreakPosition() != null
                        ? result.getBreakPosition()
                        : endPosition;
                if (sliceEnd != null) {
                    reconcilePreparedNotes(reservation, element, startPosition, sliceEnd);
                }
            }
            return attempt.complete(result);
        }
    }

    /**
     * Returns the spacing before an element; a page break paragraph gets none when the context can break pages.
     */
    static int getBodyTopSpacing(DocumentElement element, boolean canBreakPage) {
        // A missing spacing object counts as zero spacing before.
        int spacing = element.getSpacing() != null ? element.getSpacing().getBefore() : 0;
        // Example: a page break paragraph with 120 spacing before returns 0 where the context can
        // break pages, and 120 where it cannot.
        return canBreakPage && element instanceof ParagraphData paragraph && paragraph.isPageBreak() ? 0 : spacing;
    }

    /**
     * Prepares the notes referenced inside a body slice and reserves page space for its footnotes.
     *
     * <p>Only page contexts hold notes.</p>
     *
     * @param element the element selected for the current body slice
     * @param startPosition position where the body slice starts
     * @param endPosition position where the body slice ends, or {@code null} when the slice continues to the element end
     */
    private void prepareNotes(DocumentElement element, @Nullable CellPageBreakPosition startPosition,
                              @Nullable CellPageBreakPosition endPosition) {
        // Other context types return here, so no numbers are assigned and no space is reserved.
        if (page.getContextType() != RenderContext.CONTEXT_TYPE.page) {
            return;
        }
        // A fresh visited set per call means each table cell is walked once per preparation, even
        // when merged over several grid positions.
        visitNoteReferences(element, startPosition, endPosition, true, true, new HashSet<>());
    }

    /**
     * Materializes footnote markers and display numbers without reserving additional body height.
     *
     * <p>This is used by the layout preflight on a copied page.</p>
     */
    private void prepareNoteMarkers(DocumentElement element, @Nullable CellPageBreakPosition startPosition,
                                    @Nullable CellPageBreakPosition endPosition) {
        // Unlike prepareNotes, it does not check the context type. It adds notes to
        // reservedFootnotes and sets display text, but never calls addFootnote.
        visitNoteReferences(element, startPosition, endPosition, false, true, new HashSet<>());
    }

    private boolean supportsNoteSliceProbe(DocumentElement element) {
        // Starts the recursive probe with an empty visited set, so nested and merged cells are
        // checked once.
        return supportsNoteSliceProbe(element, new HashSet<>());
    }

    /**
     * Tests whether the slice contains any footnote or endnote reference without changing note state.
     */
    private boolean containsNoteReference(DocumentElement element, @Nullable CellPageBreakPosition startPosition,
                                          @Nullable CellPageBreakPosition endPosition) {
        // With both flags false, prepareNote is never reached, so this only reports whether a
        // reference lies inside the slice.
        return visitNoteReferences(element, startPosition, endPosition, false, false, new HashSet<>());
    }

    /**
     * Captures the note state together with the geometry of all prepared note elements.
     *
     * <p>The returned runnable restores both.</p>
     */
    Runnable captureState() {
        // A detached flow holding a copy of all counters, lists and the reserved height; the
        // restore copies it back into this flow.
        PageNoteFlow saved = new PageNoteFlow(page);
        copyTo(saved);
        List<Runnable> geometry = new ArrayList<>();
        // Identity-based, so an element reachable both from noteElements and from a continuation
        // has its geometry captured only once.
        Set<PageElement> captured = Collections.newSetFromMap(new IdentityHashMap<>());
        List<PageElement> prepared = new ArrayList<>(noteElements);
        // Pending continuation elements are captured too, because addPreparedNotePage moves them
        // when they are placed.
        pendingNoteContinuations.forEach(continuation -> prepared.addAll(continuation.elements()));
        for (PageElement element : prepared) {
            if (captured.add(element) && element instanceof Positionable positionable) {
                geometry.add(positionable.captureLayoutState());
            }
        }
        return () -> {
            // List state is restored first, then each element is moved back to its captured
            // position, undoing moves made by addPreparedNotePage and getNoteElements.
            saved.copyTo(this);
            geometry.forEach(Runnable::run);
        };
    }

    /**
     * Identifies source elements whose visual state is owned by this note flow.
     */
    void visitPreparedSources(Consumer<DocumentElement> visitor) {
        // Placed note elements are visited first, then those of each pending continuation in queue
        // order.
        noteElements.forEach(element -> visitor.accept(element.getSource()));
        pendingNoteContinuations.forEach(continuation -> continuation.elements()
                .forEach(element -> visitor.accept(element.getSource())));
    }

    /**
     * Rebuilds note preparation after positions were known to be intermediate.
     */
    private void reconcilePreparedNotes(Runnable snapshot, DocumentElement element,
                                        @Nullable CellPageBreakPosition startPosition, @Nullable CellPageBreakPosition endPosition) {
        // Preparation is speculative until the slice end is known; removing its note-flow effects
        // before the final preparation keeps the page from reserving the same footnote twice.
        snapshot.run();
        // Prepares again with the actual slice end, so references after the break are left for the
        // next page.
        prepareNotes(element, startPosition, endPosition);
    }

    /**
     * Extracts paragraph split data only when the position belongs to this exact paragraph.
     */
    private static @Nullable ParagraphPageBreakPosition getParagraphPosition(
            ParagraphData paragraph, @Nullable CellPageBreakPosition position) {
        // A position that belongs to another element, such as an enclosing table, means this
        // paragraph is unbounded on that side.
        if (position == null || position.getBreakElement() != paragraph) {
            return null;
        }
        ParagraphPageBreakPosition paragraphPosition = position.getParagraphBreakInfo();
        // The source position of the break info gives the element index and in-text offset used by
        // isInsideParagraphSlice.
        return paragraphPosition == null ? null : paragraphPosition.getSourcePosition();
    }

    /**
     * Tests a paragraph element against the body slice boundaries.
     */
    private static boolean isInsideParagraphSlice(int elementIndex, @Nullable ParagraphPageBreakPosition start,
                                                  @Nullable ParagraphPageBreakPosition end) {
        // Example start: continue index 3 with in-text index 0 includes element 3. An in-text
        // index of 4 excludes it, because that element began in the previous slice.
        boolean afterStart = start == null
                || elementIndex > start.getContinueIndex()
                || (elementIndex == start.getContinueIndex() && start.getInTextIndex() == 0);
        // Example end: continue index 7 with in-text index 0 excludes element 7, which starts on
        // the next slice. A positive in-text index includes it, since its text started here. A
        // split element is therefore counted only in the slice where it starts.
        boolean beforeEnd = end == null
                || elementIndex < end.getContinueIndex()
                || (elementIndex == end.getContinueIndex() && end.getInTextIndex() > 0);
        return afterStart && beforeEnd;
    }

    /**
     * Recursively visits note references inside a body slice.
     *
     * <p>When {@code prepare} is true, markers and display numbers are materialized. When {@code reserveSpace}
     * is also true, the corresponding footnote content is laid out into the reserved note flow. Pure probes
     * pass {@code false/false} to avoid mutating the current page.</p>
     */
    private boolean visitNoteReferences(DocumentElement element, @Nullable CellPageBreakPosition startPosition,
                                        @Nullable CellPageBreakPosition endPosition, boolean reserveSpace, boolean prepare, Set<TableCell> visitedCells) {
        if (element instanceof ParagraphData paragraph) {
            ParagraphPageBreakPosition paragraphStart = getParagraphPosition(paragraph, startPosition);
            ParagraphPageBreakPosition paragraphEnd = getParagraphPosition(paragraph, endPosition);
            boolean found = false;
            // All references in the slice are visited, not just the first, so each one gets its
            // own number.
            List<ParagraphElement> elements = paragraph.getElements();
            for (int index = 0; index < elements.size(); index++) {
                ParagraphElement paragraphElement = elements.get(index);
                if (paragraphElement instanceof FootnoteEndReference reference
                        && isInsideParagraphSlice(index, paragraphStart, paragraphEnd)) {
                    found = true;
                    if (prepare) {
                        // Every reference in the paragraph gets the same estimate of the whole
                        // paragraph's height, which addFootnote subtracts from the room left for
                        // the first note page.
                        prepareNote(reference, estimateUpcomingParagraphHeight(paragraph), reserveSpace);
                    }
                }
            }
            return found;
        }
        if (element instanceof TableData table) {
            TablePageBreakPosition tableStart = getTablePosition(table, startPosition);
            TablePageBreakPosition tableEnd = getTablePosition(table, endPosition);
            // A restart on the next page is treated as if the slice had no table start position.
            if (tableStart != null && tableStart.isRestartOnNextPage()) {
                tableStart = null;
            }
            int headerRows = table.getRepeatingHeaderRowCount();
            // Header rows are excluded from this range because they are visited separately.
            // Example: 2 header rows and a break at row 5 give startRow 5; with no start position,
            // startRow is 2.
            int startRow = Math.max(headerRows, tableStart != null ? Math.max(0, tableStart.getBreakRow()) : 0);
            // A start row without displayable content left is skipped.
            int startRowOffset = tableStart != null && !tableStart.hasDisplayableContent() ? 1 : 0;
            int firstContentRow = startRow + startRowOffset;
            // The last row is the table's final row or, when the slice breaks inside this table,
            // the break row.
            int endRow = table.getRowCount() - 1;
            if (tableEnd != null) {
                endRow = Math.min(endRow, tableEnd.getBreakRow());
            }
            // Header rows are visited on every slice with no start position, since they repeat. A
            // table without header rows gives the empty range 0 to -1.
            boolean found = visitTableRows(table, 0, Math.min(headerRows - 1, endRow), null, tableEnd,
                    reserveSpace, prepare, visitedCells);
            // Skipped when the offset moves past the end. Example: a start at row 5 with no
            // displayable content and endRow 5 give firstContentRow 6.
            if (firstContentRow <= endRow) {
                found |= visitTableRows(table, firstContentRow, endRow, tableStart, tableEnd,
                        reserveSpace, prepare, visitedCells);
            }
            return found;
        }
        return false;
    }

    /**
     * Visits each table cell once while honoring a table-row slice.
     */
    private boolean visitTableRows(TableData table, int firstRow, int lastRow, @Nullable TablePageBreakPosition start,
                                   @Nullable TablePageBreakPosition end, boolean reserveSpace, boolean prepare, Set<TableCell> visitedCells) {
        boolean found = false;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                TableCell cell = table.getCell(column, row);
                // Only the grid position where a cell begins is handled, so a cell merged over
                // several columns or rows is visited once.
                if (cell == null || cell.getStartColumn() != column) {
                    continue;
                }
                if (cell.getStartRow() != row || !visitedCells.add(cell)) {
                    continue;
                }
                // On the start break row, a cell continues from its recorded cell break; later
                // rows get no start and are visited in full.
                CellPageBreakPosition cellStart = start != null && row == start.getBreakRow()
                        ? start.getCellBreak(column)
                        : null;
                // On the start break row, a cell with no recorded break for its column is skipped,
                // so only cells with content still to continue are visited.
                if (start != null && row == start.getBreakRow() && cellStart == null) {
                    continue;
                }
                // On the end break row a missing cell break leaves the end null, so that cell is
                // visited to its end.
                CellPageBreakPosition cellEnd = end != null && row == end.getBreakRow()
                        ? end.getCellBreak(column)
                        : null;
                found |= visitCellContent(cell.getContent(), cellStart, cellEnd, reserveSpace, prepare, visitedCells);
            }
        }
        return found;
    }

    /**
     * Visits cell content between the cell slice boundaries without duplicating nested cells.
     */
    private boolean visitCellContent(List<DocumentElement> elements, @Nullable CellPageBreakPosition startPosition,
                                     @Nullable CellPageBreakPosition endPosition, boolean reserveSpace, boolean prepare, Set<TableCell> visitedCells) {
        // A break element that is not a direct child of this list gives index -1, which becomes 0.
        int startIndex = startPosition != null
                ? Math.max(0, elements.indexOf(startPosition.getBreakElement()))
                : 0;
        // The end index is inclusive. Example: four elements with the end break at index 2 visit
        // indices 0 to 2.
        int endIndex = endPosition != null
                ? elements.indexOf(endPosition.getBreakElement())
                : elements.size() - 1;
        // When the end break element is not a direct child, the whole rest of the list is visited.
        if (endPosition != null && endIndex < 0) {
            endIndex = elements.size() - 1;
        }
        boolean found = false;
        for (int index = startIndex; index <= endIndex && index < elements.size(); index++) {
            DocumentElement element = elements.get(index);
            // Only the element named by a break position receives it; every other element in range
            // is visited whole.
            CellPageBreakPosition elementStart = startPosition != null && element == startPosition.getBreakElement()
                    ? startPosition
                    : null;
            CellPageBreakPosition elementEnd = endPosition != null && element == endPosition.getBreakElement()
                    ? endPosition
                    : null;
            found |= visitNoteReferences(element, elementStart, elementEnd, reserveSpace, prepare, visitedCells);
        }
        return found;
    }

    /**
     * Extracts table split data only when the position belongs to this exact table.
     */
    private static @Nullable TablePageBreakPosition getTablePosition(TableData table,
                                                                     @Nullable CellPageBreakPosition position) {
        // Returns null for a position owned by any other element, meaning the table is unbounded
        // on that side.
        return position != null && position.getBreakElement() == table
                ? position.getTableBreakInfo()
                : null;
    }

    /**
     * Identifies content whose slice can be probed by a trial layout on a copied page.
     *
     * <p>Paragraphs qualify when they contain only text runs and text-wrapping breaks; tables qualify
     * when all their cell content does.</p>
     */
    private boolean supportsNoteSliceProbe(DocumentElement element, Set<TableCell> visitedCells) {
        // An empty paragraph qualifies. Any element other than a text run or a text-wrapping
        // break, such as a page break, disqualifies the paragraph.
        if (element instanceof ParagraphData paragraph) {
            for (ParagraphElement paragraphElement : paragraph.getElements()) {
                if (paragraphElement instanceof TextRowElement) {
                    continue;
                }
                if (paragraphElement instanceof Break paragraphBreak
                        && paragraphBreak.getType() == Break.BreakType.textWrapping) {
                    continue;
                }
                return false;
            }
            return true;
        }
        // The shared visited set carries into nested tables, so merged cells are checked once.
        // Element types other than paragraphs and tables never qualify.
        if (element instanceof TableData table) {
            for (int row = 0; row < table.getRowCount(); row++) {
                for (int column = 0; column < table.getColumnCount(); column++) {
                    TableCell cell = table.getCell(column, row);
                    if (cell == null || cell.getStartColumn() != column
                            || cell.getStartRow() != row || !visitedCells.add(cell)) {
                        continue;
                    }
                    for (DocumentElement cellElement : cell.getContent()) {
                        if (!supportsNoteSliceProbe(cellElement, visitedCells)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Prepares note display and layout output for one footnote or endnote reference.
     */
    private void prepareNote(FootnoteEndReference reference, double upcomingBodyHeight, boolean reserveSpace) {
        Footnote footnote = reference.getFootnote();
        // A reference without a footnote, or a note already handled on this page, changes nothing.
        if (footnote == null || !reservedFootnotes.add(footnote)) {
            return;
        }
        // Endnotes only receive a display number here; their content is never placed in the
        // footnote area, and Endnotes appends it later.
        if (footnote.isEndnote()) {
            int displayNumber;
            if (page.getPageLayout().getEndnoteNumberRestart() == STRestartNumber.EACH_SECT) {
                if (nextSectionEndnoteNumber < 0) {
                    nextSectionEndnoteNumber = page.getPageLayout().getEndnoteNumberStart();
                }
                // Under section restart numbers are assigned in reference order. Example: start
                // number 1 gives 1, 2, 3 within a section.
                displayNumber = nextSectionEndnoteNumber++;
            } else {
                // Continuous numbering offsets the note's display id by the start number. Example:
                // start 5 and display id 3 give 7.
                displayNumber = page.getPageLayout().getEndnoteNumberStart() + footnote.getFootnoteDisplayId() - 1;
            }
            footnote.setFootnoteDisplayText(NumberFormating.getFormatedValue(
                    page.getPageLayout().getEndnoteNumberFormat(), displayNumber));
            return;
        }
        int displayNumber;
        // Per-page restart: the first footnote prepared on this page takes the start number and
        // later ones count up from it.
        if (page.getPageLayout().getFootnoteNumberRestart() == STRestartNumber.EACH_PAGE) {
            if (nextPageFootnoteNumber < 0) {
                nextPageFootnoteNumber = page.getPageLayout().getFootnoteNumberStart();
            }
            displayNumber = nextPageFootnoteNumber++;
        } else if (page.getPageLayout().getFootnoteNumberRestart() == STRestartNumber.EACH_SECT) {
            if (nextSectionFootnoteNumber < 0) {
                nextSectionFootnoteNumber = page.getPageLayout().getFootnoteNumberStart();
            }
            displayNumber = nextSectionFootnoteNumber++;
        } else {
            // Continuous footnote numbering follows the same formula as endnotes: start number
            // plus display id minus 1.
            displayNumber = page.getPageLayout().getFootnoteNumberStart() + footnote.getFootnoteDisplayId() - 1;
        }
        footnote.setFootnoteDisplayText(NumberFormating.getFormatedValue(
                page.getPageLayout().getFootnoteNumberFormat(), displayNumber));
        // Markers-only preparation stops after the display text is set, so the copied trial page
        // reserves no note height.
        if (reserveSpace) {
            addFootnote(footnote, upcomingBodyHeight);
        }
    }

    /**
     * Returns the layouted note elements; footnotes placed beneath text are moved directly below the column content.
     */
    List<PageElement> getNoteElements() {
        // Only beneath-text placement moves the notes; otherwise they stay at the page bottom
        // where addPreparedNotePage put them.
        if (page.getPageLayout().getFootnotePosition() == STFtnPos.BENEATH_TEXT && !noteElements.isEmpty()) {
            double separatorGap = page.getDocumentProperties().getFootnoteSeparatorGap();
            double sourceTop = noteElements.stream()
                    .mapToDouble(pageElement -> pageElement.getBounds().getY())
                    .min()
                    .orElse(0d);
            // Example: top part 1440, column content 5000 and gap 200 give targetTop 6640 and a
            // separator at 6440. Because sourceTop is read from the current positions, repeated
            // calls move nothing unless the column height changed.
            double targetTop = page.getTopPartHeight() + page.getCurrentColumnContentHeight() + separatorGap;
            footnoteSeparatorY = targetTop - separatorGap;
            for (PageElement noteElement : noteElements) {
                if (noteElement instanceof Positionable positionable) {
                    positionable.move(0d, targetTop - sourceTop);
                }
            }
        }
        // The returned list is an unmodifiable copy, so callers cannot change the placed set.
        return List.copyOf(noteElements);
    }

    /**
     * Returns note separator positions for all page-local note areas.
     */
    List<Double> getNoteSeparatorYPositions() {
        ArrayList<Double> positions = new ArrayList<>();
        if (footnoteSeparatorY != null) {
            positions.add(footnoteSeparatorY);
        }
        // The footnote separator comes first when present, followed by the endnote separators in
        // the order they were recorded.
        positions.addAll(endnoteSeparatorYPositions);
        return List.copyOf(positions);
    }

    /**
     * Reserves the body gap for the endnote area on the page where endnote content starts and records its separator.
     */
    private void prepareEndnoteArea() {
        // Adds half the gap to the value reserveBodyGap returns. Example: a 240 gap puts the
        // separator 120 further down.
        endnoteSeparatorYPositions.add(page.reserveBodyGap(ENDNOTE_SEPARATOR_GAP) + ENDNOTE_SEPARATOR_GAP / 2d);
    }

    /**
     * Records a separator at the top of a page that continues the endnote area.
     */
    private void prepareEndnoteContinuationSeparator() {
        // A continuation page has no gap reserved, so its separator sits at the top of its body
        // area.
        endnoteSeparatorYPositions.add(page.getTopPartHeight());
    }

    boolean hasPendingNoteContinuation() {
        return !pendingNoteContinuations.isEmpty();
    }

    /**
     * The number of note pages still waiting; continueFrom places one per following page.
     */
    int getPendingPageCount() {
        return pendingNoteContinuations.size();
    }

    /**
     * Starts from 240, raises it to the largest row height among elements with render dimensions,
     * then applies line spacing and adds the spacing before and after. Example: rows of 276 with
     * 120 before and 0 after give calcLineOffset(276) + 120.
     */
    private double estimateUpcomingParagraphHeight(ParagraphData paragraph) {
        double height = 240d;
        for (ParagraphElement paragraphElement : paragraph.getElements()) {
            if (paragraphElement.getRenderFont() != null && paragraphElement.getRenderFont().getRenderDimensions() != null) {
                height = Math.max(height, paragraphElement.getRenderFont().getRenderDimensions().getRowHeight());
            }
        }
        if (paragraph.getSpacing() != null) {
            height = paragraph.getSpacing().calcLineOffset(height) + paragraph.getSpacing().getBefore()
                    + paragraph.getSpacing().getAfter();
        }
        return height;
    }

    private void addFootnote(Footnote footnote, double upcomingBodyHeight) {
        // Example: page height 15840 with top and end parts of 1440 each leaves 12960.
        double usablePageHeight = page.getPageLayout().getPageHeight()
                - page.getTopPartHeight() - page.getEndPartHeight();
        // The room below the current body offset, the upcoming paragraph and the separator gap,
        // but never less than 720. Example: 12960 - 10000 - 300 - 200 = 2460, while a body offset
        // of 12500 falls back to 720.
        double firstNoteHeight = Math.max(720d,
                usablePageHeight - page.getCurrentBodyOffset() - upcomingBodyHeight
                        - page.getDocumentProperties().getFootnoteSeparatorGap());
        // Full page width with only left and right margins, so the note text wraps like the body
        // column. The height is rounded up to whole units.
        PageProperties noteLayout = new PageProperties(
                page.getPageLayout().getPageWidth(),
                (int) Math.ceil(firstNoteHeight),
                new Insets(0, page.getPageLayout().getMarginLeft(), 0, page.getPageLayout().getMarginRight()));
        DefaultRenderContext noteContext = new DefaultRenderContext(
                page.getDocumentProperties(), noteLayout, page, RenderContext.CONTEXT_TYPE.page);
        List<DocumentElement> content = new ArrayList<>(footnote.getNoteContent());
        // Paginates the footnote content into pages of that height. The first page is placed now
        // and the rest queue as continuations in order.
        List<PageDraft> notePages = PaginationEngine.layoutDrafts(content, noteContext, true);
        // When no pages result, nothing is reserved, but the footnote stays in reservedFootnotes.
        if (notePages.isEmpty()) {
            return;
        }
        addPreparedNotePage(prepareNotePage(notePages.get(0)));
        for (int index = 1; index < notePages.size(); index++) {
            pendingNoteContinuations.add(prepareNotePage(notePages.get(index)));
        }
    }

    private PreparedNotePage prepareNotePage(PageDraft notePage) {
        // Keeps the column content height rather than the page height, so only the used part of
        // the note page is reserved.
        return new PreparedNotePage(notePage.getAllElements(), notePage.getCurrentColumnContentHeight());
    }

    private void addNextNoteContinuation() {
        if (!pendingNoteContinuations.isEmpty()) {
            // Takes the oldest continuation first, so a footnote that spans several pages keeps
            // its order.
            addPreparedNotePage(pendingNoteContinuations.remove(0));
        }
    }

    /**
     * Stacks a note page at the bottom of the body area and shifts everything already placed
     * upward by its height.
     */
    private void addPreparedNotePage(PreparedNotePage preparedNotePage) {
        List<PageElement> preparedElements = preparedNotePage.elements();
        double noteHeight = preparedNotePage.height();
        double separatorGap = page.getDocumentProperties().getFootnoteSeparatorGap();
        double oldReservedHeight = reservedNoteHeight;
        // The separator gap is added only with the first note page. Example: a first page of 600
        // with gap 200 reserves 800, and a second page of 400 raises it to 1200.
        reservedNoteHeight += noteHeight + (noteElements.isEmpty() ? separatorGap : 0d);
        // Continuing the example with a bottom of 14400: previousTop is 13600 and noteTop becomes
        // 13200, so the existing notes and the separator move up by 400.
        double previousTop = page.getPageLayout().getPageHeight() - page.getEndPartHeight() - oldReservedHeight;
        double noteTop = page.getPageLayout().getPageHeight() - page.getEndPartHeight() - reservedNoteHeight;
        if (noteElements.isEmpty()) {
            footnoteSeparatorY = noteTop;
        } else if (footnoteSeparatorY != null) {
            footnoteSeparatorY = footnoteSeparatorY + noteTop - previousTop;
        }
        for (PageElement existing : noteElements) {
            if (existing instanceof Positionable positionable) {
                positionable.move(0d, noteTop - previousTop);
            }
        }
        double sourceTop = preparedElements.stream()
                .mapToDouble(pageElement -> pageElement.getBounds().getY())
                .min()
                .orElse(0d);
        // For later pages, noteTop plus the old reserved height equals the bottom minus the new
        // page height. In the example the new content starts at 14000 and ends at 14400.
        double targetTop = noteTop + (noteElements.isEmpty() ? separatorGap : oldReservedHeight);
        for (PageElement preparedElement : preparedElements) {
            if (preparedElement instanceof Positionable positionable) {
                positionable.move(0d, targetTop - sourceTop);
            }
            noteElements.add(preparedElement);
        }
    }

    /**
     * Result of deciding whether notes must be prepared before a body slice is laid out.
     *
     * @param required whether notes must be prepared before layout
     * @param endPosition end position of the slice whose notes are prepared
     */
    private record NotePreparation(boolean required, @Nullable CellPageBreakPosition endPosition) {
        /**
         * Shared result for slices that need no note preparation.
         */
        private static final NotePreparation NONE = new NotePreparation(false, null);
    }

    /**
     * Laid-out note page content together with its height.
     */
    private record PreparedNotePage(List<PageElement> elements, double height) {
    }

    /**
     * Decides whether the given body slice must prepare footnote or endnote space before layout.
     *
     * <p>When the slice content can be probed, a trial layout on a copied page determines where the slice
     * ends and whether that part still contains note references.</p>
     */
    private static NotePreparation resolveNotePreparation(PageDraft page, DocumentElement element,
                                                          @Nullable CellPageBreakPosition startPosition, @Nullable CellPageBreakPosition endPosition, int spacing) {
        // A slice with no references needs no preparation, and no trial layout runs.
        if (!page.notes.containsNoteReference(element, startPosition, endPosition)) {
            return NotePreparation.NONE;
        }
        // Content that cannot be probed prepares notes for the whole requested slice.
        if (!page.notes.supportsNoteSliceProbe(element)) {
            return new NotePreparation(true, endPosition);
        }
        try (LayoutAttempt attempt = LayoutAttempt.begin(page, List.of(element))) {
            // The trial runs on a copy, so its markers and layout leave the real page untouched.
            PageDraft trialPage = attempt.copyPage();
            // Markers are set before the trial layout, so the trial lays out the same display text
            // the real layout will.
            trialPage.notes.prepareNoteMarkers(element, startPosition, endPosition);
            LayoutArea trialArea = trialPage.getAvailableColumnSpace(spacing);
            boolean isFirstPageContent = trialArea.isFistAreaOnPage();
            LayouterResult<?> trialResult = element.getLayouter().doLayouter(startPosition, endPosition,
                    trialArea, trialPage, trialPage.getAnchorManager(), isFirstPageContent);
            // When the trial needs a page relayout, its break is not used and the whole requested
            // slice is prepared.
            if (trialResult.needPageRelayout()) {
                return new NotePreparation(true, endPosition);
            }
            CellPageBreakPosition sliceEnd = trialResult.getBreakPosition() != null
                    ? trialResult.getBreakPosition()
                    : endPosition;
            // Searched on the trial page, using its break, so references beyond the trial break do
            // not trigger preparation.
            boolean required = trialPage.notes.containsNoteReference(element, startPosition, sliceEnd);
            return required ? new NotePreparation(true, sliceEnd) : NotePreparation.NONE;
        }
    }

    /**
     * Tests whether the paragraph will move to a new page before it is laid out on this one.
     */
    private static boolean startsOnNewPageBeforeLayout(
            PageDraft page, DocumentElement element, @Nullable CellPageBreakPosition startPosition) {
        // True only for a paragraph at its start that asks for a new page, in a context that can
        // break pages, outside a relayout, and not in the first layout area of the page.
        return startPosition == null
                && element instanceof ParagraphData paragraph
                && paragraph.isStartOnNewPage()
                && page.getContextType().canBreakPage()
                && !page.isRelayout()
                && !page.isFirstLayoutAreaOnPage();
    }

    /**
     * Collects referenced endnotes and appends them after the section or at the end of the document.
     */
    static final class Endnotes {
        /**
         * Endnotes placed at the document end, in first-reference order; the linked set drops
         * repeated references.
         */
        private final LinkedHashSet<Footnote> documentEndnotes = new LinkedHashSet<>();
        /**
         * Section-end endnotes from sections whose endnotes are suppressed, held until a later
         * unsuppressed section or the document end appends them.
         */
        private final LinkedHashSet<Footnote> deferredSectionEndnotes = new LinkedHashSet<>();

        /**
         * Under section-end placement, an unsuppressed section appends this section's endnotes
         * together with any held ones after its pages, then clears the held set. Otherwise its
         * endnotes wait for the document end.
         */
        void completeSection(PageProperties properties, List<DocumentElement> elements, List<PageDraft> pages) {
            LinkedHashSet<Footnote> referencedEndnotes = collectEndnotes(elements);
            if (properties.getEndnotePosition() == STEdnPos.SECT_END) {
                deferredSectionEndnotes.addAll(referencedEndnotes);
                if (!properties.isEndnoteSuppressed()) {
                    appendEndnotes(pages, deferredSectionEndnotes);
                    deferredSectionEndnotes.clear();
                }
            } else {
                documentEndnotes.addAll(referencedEndnotes);
            }
        }

        void completeDocument(List<PageDraft> pages) {
            // Held section endnotes that no later section appended are placed after the
            // document-level endnotes.
            documentEndnotes.addAll(deferredSectionEndnotes);
            appendEndnotes(pages, documentEndnotes);
        }

        private static void appendEndnotes(List<PageDraft> pages, Iterable<Footnote> endnotes) {
            PaginationEngine.checkCancellation();
            // Without a page to continue on, nothing is appended.
            if (pages.isEmpty()) {
                return;
            }
            List<DocumentElement> content = new ArrayList<>();
            for (Footnote endnote : endnotes) {
                PaginationEngine.checkCancellation();
                content.addAll(endnote.getNoteContent());
            }
            if (content.isEmpty()) {
                return;
            }
            // Remembers the page count before layout, so only pages added for the endnote content
            // receive continuation separators.
            int firstContinuationPage = pages.size();
            PageDraft lastPage = pages.get(pages.size() - 1);
            // The endnote separator is placed on the page where the endnote content starts.
            lastPage.notes.prepareEndnoteArea();
            PaginationEngine.layoutDrafts(content, null, null, lastPage, true, pages);
            // Every page added for the endnote content gets a separator at its top.
            for (int index = firstContinuationPage; index < pages.size(); index++) {
                pages.get(index).notes.prepareEndnoteContinuationSeparator();
            }
        }

        /**
         * Returns endnotes contained directly in or indirectly below document-body elements.
         */
        private static LinkedHashSet<Footnote> collectEndnotes(List<DocumentElement> elements) {
            // Checks for cancellation before each top-level element and keeps endnotes in
            // first-reference order.
            LinkedHashSet<Footnote> endnotes = new LinkedHashSet<>();
            for (DocumentElement element : elements) {
                PaginationEngine.checkCancellation();
                collectEndnotes(element, endnotes);
            }
            return endnotes;
        }

        private static void collectEndnotes(DocumentElement element, Set<Footnote> endnotes) {
            if (element instanceof ParagraphData paragraph) {
                for (ParagraphElement paragraphElement : paragraph.getElements()) {
                    if (paragraphElement instanceof FootnoteEndReference reference
                            && reference.getFootnote() != null && reference.getFootnote().isEndnote()) {
                        endnotes.add(reference.getFootnote());
                    }
                }
            } else if (element instanceof TableData table) {
                HashSet<TableCell> visited = new HashSet<>();
                for (int row = 0; row < table.getRowCount(); row++) {
                    for (int column = 0; column < table.getColumnCount(); column++) {
                        TableCell cell = table.getCell(column, row);
                        // Unlike visitTableRows, this does not check where a cell starts; the
                        // visited set alone keeps merged cells from being scanned twice.
                        if (cell != null && visited.add(cell)) {
                            for (DocumentElement cellElement : cell.getContent()) {
                                collectEndnotes(cellElement, endnotes);
                            }
                        }
                    }
                }
            }
        }
    }
}
