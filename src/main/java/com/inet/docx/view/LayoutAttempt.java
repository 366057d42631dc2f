/*
 * Makes one page layout attempt reversible. Opening an attempt snapshots the worker page, its note
 * flow, each anchored drawing's position and the prepared note sources. It then becomes the
 * thread's current attempt, and sources watched during it are snapshotted in it and in every
 * enclosing attempt. complete decides from the layouter result whether the effects are kept, and
 * close either keeps them or replays every snapshot.
 */
package com.inet.docx.view;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.Footnote;
import com.inet.docx.document.elements.subelements.FootnoteEndReference;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.table.TableData;
import com.inet.docx.layout.Layouter;
import com.inet.docx.layout.LayouterResult;
import com.inet.docx.view.drawing.DrawingElement;
import com.inet.docx.view.drawing.ShapeGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Copies one worker page through a layout attempt and keeps its source mutations only when the layouter accepts that
 * page. Rejected attempts return the same queue entries and worker page to the pre-render state.
 */
final class LayoutAttempt implements AutoCloseable {

    /**
     * A per-thread chain of open attempts. Each attempt links to the one that was current when it
     * opened.
     */
    private static final ThreadLocal<LayoutAttempt> CURRENT = new ThreadLocal<>();

    private final LayoutAttempt parent;

    private final PageDraft page;

    private final Runnable checkpoint;

    private final Runnable notes;

    private final Snapshot effects = new Snapshot();

    private final List<Drawing> retainedAnchors = new ArrayList<>();

    private final Snapshot retainedGeometry = new Snapshot();

    private boolean accepted;

    private boolean closed;

    private LayoutAttempt(PageDraft page, List<? extends DocumentElement> sources) {
        // Read before CURRENT is replaced, so that close can reinstate the enclosing attempt.
        this.parent = CURRENT.get();
        this.page = page;
        this.checkpoint = page.captureAttemptState();
        this.notes = page.notes.captureState();
        AreaObjects anchors = new AreaObjects();
        page.getAnchorManager().getElements(anchors);
        anchors.getDrawingElements().forEach(effects::capturePosition);
        page.notes.visitPreparedSources(effects::captureSource);
        // Set before watchSources, so the initial sources land in this attempt as well as in its
        // parents.
        CURRENT.set(this);

        try {
            watchSources(sources);
        } catch (RuntimeException | Error e) {
            // accepted is still false here, so close replays the snapshots taken so far and resets
            // CURRENT before the error propagates.
            close();
            throw e;
        }
    }

    static LayoutAttempt begin(PageDraft page, List<? extends DocumentElement> sources) {
        return new LayoutAttempt(page, sources);
    }

    PageDraft copyPage() {
        return page.copyForAttempt();
    }

    static void watchSources(List<? extends DocumentElement> sources) {
        // Walks from the innermost attempt outward, so a rejected outer attempt can also undo
        // changes that an accepted inner attempt kept.
        for (LayoutAttempt current = CURRENT.get(); current != null; current = current.parent) {
            for (DocumentElement source : sources) {
                current.effects.captureSource(source);
            }
        }
    }

    /**
     * A standalone snapshot with notesOnly set, so only footnote display texts are recorded. The
     * returned action rewinds the note flow and then those texts.
     */
    static Runnable captureNoteReservation(PageNoteFlow notes, DocumentElement source) {
        Runnable flow = notes.captureState();
        Snapshot sourceSnapshot = new Snapshot();
        sourceSnapshot.captureSource(source, true);
        return () -> {
            flow.run();
            sourceSnapshot.restore();
        };
    }

    LayouterResult<?> complete(LayouterResult<?> result) {
        // On RETRY, drawings not tied to a paragraph are remembered with their current geometry.
        // accepted stays false, so close rolls the page back but re-adds these drawings
        // afterwards.
        if (result.getOutcome() == LayouterResult.Outcome.RETRY) {
            AreaObjects anchors = new AreaObjects();
            page.getAnchorManager().getElements(anchors);
            for (Drawing drawing : anchors.getDrawingElements()) {
                if (!drawing.isAnchorParagraphSpecific()) {
                    retainedAnchors.add(drawing);
                    retainedGeometry.capturePosition(drawing);
                }
            }
        } else {
            accepted = keepsEffects(result);
        }
        return result;
    }

    static Layouter<?> continueWith(DocumentElement source, Layouter<?> nextLayouter, LayouterResult<?> result) {
        // A rejected result discards nextLayouter and starts again from the source's layouter.
        return keepsEffects(result) ? nextLayouter : source.getLayouter();
    }

    private static boolean keepsEffects(LayouterResult<?> result) {
        if (result.getOutcome() == LayouterResult.Outcome.RETRY) {
            return false;
        }
        PageElement pageView = result.getPageView();
        // Outcomes other than RETRY and CONTINUE keep their effects. CONTINUE keeps them only with
        // a non-null page view whose height is above 0, so a CONTINUE with a 0 height is rolled
        // back.
        return result.getOutcome() != LayouterResult.Outcome.CONTINUE
                || pageView != null && pageView.getBounds().getHeight() > 0d;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }

        closed = true;
        // closed and CURRENT are updated before any restore runs, so a second close does nothing
        // and the parent is current again even if a restore throws.
        if (parent == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(parent);
        }
        if (!accepted) {
            checkpoint.run();
            notes.run();
            effects.restore();
            // Runs after effects, so drawings recorded on RETRY end at their positions from the
            // retry, not their pre-attempt positions.
            retainedGeometry.restore();
            retainedAnchors.forEach(page.getAnchorManager()::addAnchoredElement);
        }
    }

    /**
     * Restores the exact note references and layout-only mutations touched by failed page attempts.
     */
    private static final class Snapshot {

        /**
         * Identity-based, so each object is recorded once even when several paths reach it.
         */
        private final Set<Object> captured = Collections.newSetFromMap(new IdentityHashMap<>());

        private final List<Runnable> restore = new ArrayList<>();

        private void captureSource(DocumentElement source) {
            captureSource(source, false);
        }

        private void captureSource(DocumentElement source, boolean notesOnly) {
            if (source == null || !captured.add(source)) {
                return;
            }

            // With notesOnly, the first-content flag, fields and positioned elements are skipped.
            // Only footnote texts are recorded, and recursion follows note content.
            if (source instanceof ParagraphData paragraph) {
                if (!notesOnly) {
                    boolean firstContent = paragraph.isFirstContent();
                    restore.add(() -> paragraph.setFirstContent(firstContent));
                }
                for (ParagraphElement element : paragraph.getElements()) {
                    if (!notesOnly && element instanceof Field field && captured.add(field)) {
                        restore.add(field.captureLayoutState());
                    } else if (!notesOnly && element instanceof Positionable positionable) {
                        capturePosition(positionable);
                    } else if (element instanceof FootnoteEndReference reference) {
                        Footnote note = reference.getFootnote();
                        if (note != null && captured.add(note)) {
                            String displayText = note.getFootnoteDisplayText();
                            restore.add(() -> note.setFootnoteDisplayText(displayText));
                            note.getNoteContent().forEach(content -> captureSource(content, notesOnly));
                        }
                    }
                }
            } else if (source instanceof TableData table) {
                for (int row = 0; row < table.getRowCount(); row++) {
                    for (int column = 0; column < table.getColumnCount(); column++) {
                        // Null cells are skipped, and a cell returned for several grid positions
                        // is visited only once.
                        TableCell cell = table.getCell(column, row);
                        if (cell != null && captured.add(cell)) {
                            cell.getContent().forEach(element -> captureSource(element, notesOnly));
                        }
                    }
                }
            }
        }

        private void capturePosition(Positionable element) {
            if (!captured.add(element)) {
                return;
            }
            restore.add(element.captureLayoutState());
            if (element instanceof Drawing drawing) {
                captureDrawingContent(drawing.getContent());
            }
        }

        private void captureDrawingContent(DrawingElement content) {
            if (content instanceof Drawing drawing) {
                capturePosition(drawing);
            } else if (content != null && captured.add(content)) {
                if (content instanceof TextBoxShape textBox) {
                    // The text box hands its inner sources back through captureSource, so they are
                    // recorded in this same snapshot.
                    restore.add(textBox.captureLayoutState(this::captureSource));
                } else if (content instanceof ShapeGroup group) {
                    group.getElements().forEach(this::captureDrawingContent);
                }
            }
        }

        private void restore() {
            // Replays in reverse capture order, so later records are undone before earlier ones.
            for (int index = restore.size() - 1; index >= 0; index--) {
                restore.get(index).run();
            }
        }
    }
}
