package com.inet.docx.layout;

import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.OfficeMathElement;

import java.util.List;

/**
 * Fragment information for an Office math element.
 */
final class OfficeMathFragmentInformation extends AbstractFragmentInformation
{

  /**
   * The width comes from the math element, not from the placeholder text that getText returns.
   */
  private final OfficeMathElement element;

  private final int indexInTextFragment;

  private final double lineHeight;

  /**
   * Create a fragment for the Office math element.
   *
   * @param element the Office math element, not {@code null}
   * @param indexInTextFragment logical index inside the text
   * @param lineHeight calculated height of the line
   */
  OfficeMathFragmentInformation( OfficeMathElement element, int indexInTextFragment, double lineHeight )
  {
    super( element );
    this.element = element;
    this.indexInTextFragment = indexInTextFragment;
    this.lineHeight = lineHeight;
  }

  @Override
  public double getWidth()
  {
    return element.getWidth();
  }

  @Override
  public double getLineHeight()
  {
    return lineHeight;
  }

  @Override
  public String getText()
  {
    // placeholder character from the private use area
    return Character.toString( (char)0xF0FF );
  }

  @Override
  public PositionedParagraphElement createPositionedElement( double startX, Spacing spacing )
  {
    // Reads y and height from the text field, so a text field must be set before this is called.
    return new PositionedParagraphElementImpl( PositionedParagraphElement.Type.OTHER, element, element,
                                               indexInTextFragment, getTextField().getY(), getTextField().getHeight(),
                                               getSourceRange() );
  }

  @Override
  public List<FragmentInformation> splittFragment( double maxWidth )
  {
    // A math element is never split. It comes back whole even when it is wider than maxWidth.
    return List.of( this );
  }

  @Override
  public double getLastSignWidth()
  {
    // The element is atomic, so its last sign is the whole element.
    return getWidth();
  }
}
