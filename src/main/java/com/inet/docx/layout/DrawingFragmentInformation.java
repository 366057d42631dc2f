/*
 * Represents a drawing in a paragraph line as one fragment whose line height and top offset are
 * fixed by the caller. An anchored drawing has zero width, so it takes no room in the line, and it
 * is positioned with a NaN height. An inline drawing uses its element's width and its text field's
 * height. The fragment always reports one fixed character as its text and cannot be split.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;

import java.util.List;

/**
 * Inline or anchored drawing fragment with an explicit line box.
 */
final class DrawingFragmentInformation extends AbstractFragmentInformation {

  private final Positionable element;
  private final int indexInTextFragment;
  private final boolean anchor;
  private final double lineHeight;
  private final double lineTopOffset;

  DrawingFragmentInformation( ParagraphElement paragraphElement, int indexInTextFragment,
                              boolean anchor, double lineHeight, double lineTopOffset ) {
    super( paragraphElement );
    this.indexInTextFragment = indexInTextFragment;
    this.anchor = anchor;
    this.lineHeight = lineHeight;
    this.lineTopOffset = lineTopOffset;
    // The parent must be a Positionable; any other element makes this cast throw
    // ClassCastException.
    element = (Positionable)getParent();
  }

  @Override
  public double getWidth() {
    return anchor ? 0.0 : element.getWidth();
  }

  @Override
  public double getLineHeight() {
    return lineHeight;
  }

  double getLineTopOffset() {
    return lineTopOffset;
  }

  @Override
  public String getText() {
    return Character.toString( '\uf0ff' );
  }

  @Override
  public PositionedParagraphElement createPositionedElement( double position, Spacing spacing ) {
    return new PositionedParagraphElementImpl( PositionedParagraphElement.Type.OTHER, getParent(), element,
                                               indexInTextFragment, getTextField().getY(),
                                               anchor ? Double.NaN : getTextField().getHeight(),
                                               getSourceRange() );
  }

  @Override
  public List<FragmentInformation> splittFragment( double maxTextWidth ) {
    // Callers must place a drawing whole, so any split request throws.
    throw new IllegalStateException( "Graphic cann't be splitted" );
  }

  @Override
  public boolean isAnchor() {
    return anchor;
  }

  @Override
  public double getLastSignWidth() {
    return getWidth();
  }
}
