/*
 * Describes one measured piece of a paragraph line for layout. It gives the piece's width and line
 * height and the text field and line area it is placed in. It also turns the piece into a
 * positioned element and splits it at a given width.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.paragraph.StringLayouter;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.annotation.Nullable;

interface FragmentInformation {

  ParagraphElement getParent();

  /**
   * Returns the source range represented by this fragment.
   *
   * @return source range or {@code null} when the fragment has none.
   */
  @Nullable ParagraphFlow.Range getSourceRange();

  double getWidth();

  double getLineHeight();

  Rectangle2D getTextField();

  void setTextField( Rectangle2D textField );

  Area getLine();

  void setLine( Area line );

  boolean canOverlappedBorder();

  boolean isSingleCharacter();

  String getText();

  PositionedParagraphElement createPositionedElement( double startPositionX, Spacing spacing );

  List<FragmentInformation> splittFragment( double maxTextWidth );

  /**
   * Anchored fragments are measured as zero width when cell text is fitted.
   */
  boolean isAnchor();

  double getLastSignWidth();

  StringLayouter getLayouter();
}
