package com.inet.docx.document.elements;

import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.layout.Layouter;

/**
 * This interface describes a minimal set of methods an elements within a document structure needs to implement.
 */
public interface DocumentElement
{
  /**
   * Returns whether the element is empty (i.e. has no true content).
   * 
   * @return <code>true</code> if the element is empty, otherwise <code>false</code>
   */
  public boolean isEmpty();

  /**
   * Returns a clone of this object
   * 
   * @return the clone
   */
  public DocumentElement clone();

  /**
   * The layouter of the object is responsible for rendering this element on the page.
   * 
   * @return layouter
   */
  public Layouter getLayouter();

  /**
   * All document elements have a <code>Spacing</code> instance describing the spacing for the element.
   * 
   * @return spacing
   */
  public Spacing getSpacing();

  /**
   * Returns whether to keep the two elements (this and the one after this element) together on the same page (for
   * multiple pages).
   * 
   * @return <code>true</code> if this paragrap and next must stay together in one page.
   */
  public boolean isKeepParagraphTogetherWithNextParagraph();
}
