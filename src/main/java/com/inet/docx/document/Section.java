package com.inet.docx.document;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.view.PageProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a document. A document can consist of one or many sections.
 */
public class Section
{

  private PageProperties defaultProperties;
  private List<DocumentElement> elements;

  /**
   * Creates a new Section
   * 
   * @param defaultProperties default page properties
   * @param elements Children of the section.
   */
  public Section( PageProperties defaultProperties, List<DocumentElement> elements )
  {
    // The properties and elements are stored as passed; the getters below are what hand out
    // copies.
    this.defaultProperties = defaultProperties;
    this.elements = elements;
  }

  /**
   * @return the defaultProperties
   */
  public PageProperties getDefaultProperties()
  {
    // Hands out clone() of the stored properties rather than the stored instance itself.
    return defaultProperties.clone();
  }

  /**
   * @return the elements
   */
  public List<DocumentElement> getElements()
  {
    // A new list is returned, so adding or removing entries does not change this section. The
    // elements themselves are shared.
    return new ArrayList<DocumentElement>( elements );
  }
}
