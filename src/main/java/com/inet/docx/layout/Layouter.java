package com.inet.docx.layout;

import com.inet.docx.view.PageElement;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.table.CellPageBreakPosition;

/**
 * Interface which has to be implemented for layouting of an element.
 *
 * @param <T> PageELement type
 */
public interface Layouter<T extends PageElement> {

  /**
   * @param currentPos
   *          start position to continue with layout
   * @param pushBackBreakPosition
   *          if there is any break position inside this layout, it can be
   *          pushed back if this is not the position where the element
   *          display continue
   * @param layoutArea
   *          the area where to element can be placed
   * @param renderContext
   *          context for rendering
   * @param anchorManager
   *          the anchor manager
   * @param needSeparateFinalPageForFootnotes <code>true</code> when footnotes
   *          need to moved to a final page, <code>false</code> when footnotes
   *          are plain elements on the page to be displayed with same font
   *          sizes as other boxes on the page
   * @return the layout result
   */
  LayouterResult<T> doLayouter( CellPageBreakPosition currentPos, CellPageBreakPosition pushBackBreakPosition,
                                LayoutArea layoutArea, RenderContext renderContext, AnchorManager anchorManager,
                                boolean needSeparateFinalPageForFootnotes );

}
