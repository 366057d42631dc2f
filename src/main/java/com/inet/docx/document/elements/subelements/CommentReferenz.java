package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.Comment;
import com.inet.docx.document.elements.style.RenderFont;

/**
 * a comment as paragraph element
 */
public class CommentReferenz implements ParagraphElement
{

  /**
   * The comment is stored by reference, with no copy and no null check.
   */
  private Comment comment;

  /**
   * Create a new instance of a comment wrapper to allow a comment as paragraph element
   *
   * @param comment
   */
  public CommentReferenz( Comment comment )
  {
    this.comment = comment;
  }

  /* (non-Javadoc)
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#getRenderFont()
   */
  @Override
  public RenderFont getRenderFont()
  {
    // Callers must handle a missing font for this element.
    return null; // no own font
  }

  /* (non-Javadoc)
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#getElementType()
   */
  @Override
  public ParagraphElementType getElementType()
  {
    return ParagraphElementType.Comment;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return getElementType() + " " + comment;
  }

  /* (non-Javadoc)
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#isAnchored()
   */
  @Override
  public boolean isAnchored()
  {
    // A comment reference always flows inline.
    return false;
  }

  /* (non-Javadoc)
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#clone()
   */
  @Override
  public ParagraphElement clone()
  {
    // cloning is not supported
    return null;
  }

}
