/*
 * Detects pagination that keeps continuing without moving forward. Each continuation is reduced to
 * a snapshot of its break position plus the pending note page count. A snapshot not seen before
 * resets the repeat counter, and one seen before increments it. More than HARDKILLCOUNTER repeats
 * in a row with no new snapshot throws.
 */
package com.inet.docx.view;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.table.TableData;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;
import com.inet.docx.view.table.CellPageBreakPosition;
import com.inet.docx.view.table.TablePageBreakPosition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

final class PaginationProgress {
  private final Set<Continuation> visited = new HashSet<>();
  private int repeatedContinuations;

  /**
   * Because the counter resets on every new snapshot, only the 101st consecutive already-visited
   * continuation throws, not the 101st repeat overall.
   */
  void continuing(CellPageBreakPosition nextPosition, int noteContinuations) {
    Continuation continuation = new Continuation(snapshot(nextPosition), noteContinuations);
    if (visited.add(continuation)) {
      repeatedContinuations = 0;
      return;
    }
    if (++repeatedContinuations > PaginationEngine.HARDKILLCOUNTER) {
      throw new IllegalStateException(
          "Pagination made no source or note progress before its retry budget was exhausted.");
    }
  }

  /**
   * A null position becomes a sentinel cursor with indices of -1. Paragraph breaks keep the
   * continue index and in-text offset. Table breaks keep the break row and restart flag, plus one
   * nested cursor per column when the break does not restart on the next page.
   */
  private static Cursor snapshot(@Nullable CellPageBreakPosition position) {
    if (position == null) {
      return new Cursor(null, -1, -1, false, List.of());
    }
    DocumentElement source = position.getBreakElement();
    ParagraphPageBreakPosition paragraph = position.getParagraphBreakInfo();
    if (paragraph != null) {
      return new Cursor(source, paragraph.getContinueIndex(), paragraph.getInTextIndex(), false, List.of());
    }
    TablePageBreakPosition table = position.getTableBreakInfo();
    List<Cursor> cells = new ArrayList<>();
    if (table != null && !table.isRestartOnNextPage() && source instanceof TableData data) {
      for (int column = 0; column < data.getColumnCount(); column++) {
        cells.add(snapshot(table.getCellBreak(column)));
      }
    }
    return new Cursor(source, table == null ? -1 : table.getBreakRow(), -1,
        table != null && table.isRestartOnNextPage(), List.copyOf(cells));
  }

  private record Continuation(Cursor cursor, int noteContinuations) {
  }

  private record Cursor(@Nullable DocumentElement source, int elementIndex, int textOffset,
                        boolean restart, List<Cursor> cells) {
    /**
     * The source is compared by reference, so distinct elements with equal content never match;
     * hashCode uses identityHashCode to stay consistent with this.
     */
    @Override
    public boolean equals(Object other) {
      return other instanceof Cursor cursor
          && source == cursor.source
          && elementIndex == cursor.elementIndex
          && textOffset == cursor.textOffset
          && restart == cursor.restart
          && cells.equals(cursor.cells);
    }

    @Override
    public int hashCode() {
      int hash = 31 * System.identityHashCode(source) + elementIndex;
      hash = 31 * hash + textOffset;
      hash = 31 * hash + Boolean.hashCode(restart);
      return 31 * hash + cells.hashCode();
    }
  }
}
