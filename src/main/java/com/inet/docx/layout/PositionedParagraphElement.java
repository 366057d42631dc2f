package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;

import javax.annotation.Nullable;

/**
 * Describes an element together with line and position information.
 */
interface PositionedParagraphElement {

  ParagraphElement getParent();

  /**
   * Null when the element has no source range. In that case getContinuationPosition is null too.
   */
  ParagraphFlow.@Nullable Range getSourceRange();

  /**
   * Returns the position at which layout continues for the source range, or null if there is no source range.
   */
  @Nullable ParagraphPageBreakPosition getContinuationPosition();

  Positionable getElement();

  int getIndexInTextFragmentInformation();

  double getLineTop();

  double getLineHeight();

  Type getType();

  enum Type {
    TEXT,
    SOFTBREAK,
    RELAYOUT,
    HARDCOLUMNBREAK,
    HARDPAGEBREAK,
    LINEBREAK,
    OTHER
  }
}
