package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.view.PageElement;
import com.inet.docx.view.table.CellPageBreakPosition;

import javax.annotation.Nonnull;

/**
 * Result from the layout process {@link Layouter#doLayouter}.
 *
 * @param <T> implementation of {@link PageElement} which is produced by this layout process.
 */
public interface LayouterResult<T extends PageElement> {

  /**
   * @return element result, is never <code>null</code>
   */
  T getPageView();

  /**
   * @return new {@link CellPageBreakPosition} from the page break if <code>null</code> there is no new break position. Break positions are
   *         e.g. forced page breaks.
   */
  CellPageBreakPosition getBreakPosition();

  /**
   * @return {@link Break.BreakType}
   * @see Break
   */
  Break.BreakType getBreakType();

  /**
   * @return <code>true</code> if the page and the father of this page will be
   *         relayout
   */
  boolean needPageRelayout();

  /**
   * @return the typed layout result for the current layout pass
   */
  default @Nonnull Outcome getOutcome() {
    // A requested relayout wins over any break position. Otherwise a null break means COMPLETE and
    // a non-null break means CONTINUE.
    return needPageRelayout() ? Outcome.RETRY : getBreakPosition() == null ? Outcome.COMPLETE : Outcome.CONTINUE;
  }

  /**
   * Explicit layout progress state.
   */
  enum Outcome {
    /**
     * The element was laid out completely.
     */
    COMPLETE,
    /**
     * Layout must continue at the returned break position.
     */
    CONTINUE,
    /**
     * Layout must be retried.
     */
    RETRY
  }

}
