package com.inet.docx.view;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.layout.LayoutElement;

import java.awt.geom.Rectangle2D;

/**
 * An element placed on a render page (a {@link PageDraft}) by the layout.
 */
public interface PageElement extends LayoutElement {

  /**
   * Returns the top margin of this element for page-top or non-page-top contexts.
   *
   * @param top <code>true</code> if the element is at the top of the current render area (column)
   * @return The margin height above this element
   */
  int getSpacingTop(boolean top);

  /**
   * Reports the bottom margin of this element.
   *
   * @return The margin height below this element
   */
  int getSpacingBottom();

  /**
   * Returns the current bounds of this element.
   *
   * @return bounds of this element
   */
  Rectangle2D getBounds();

  /**
   * Returns the document element that produced this page-relative layout snapshot.
   *
   * @return original source element
   */
  DocumentElement getSource();
}
