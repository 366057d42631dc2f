/*
 * Gathers the laid-out elements of one header or footer text and exposes their summed height and
 * their display elements.
 */
package com.inet.docx.view;

import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.layout.LayoutElement;
import com.inet.docx.view.paragraph.ParagraphBorderGroupResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent the LayoutElement for a text element of the header or footer
 */
public class HeaderFooterView implements LayoutElement
{

  private double height = 0;

  private List<LayoutElement> content = new ArrayList<>();

  /**
   * {@inheritDoc}
   */
  @Override
  public void collectElements( List<Positionable> displayElements )
  {
    // Border grouping is prepared over the whole content list before any element adds its display
    // elements.
    ParagraphBorderGroupResolver.prepare( content );
    content.forEach( ele -> ele.collectElements( displayElements ) );
  }

  /**
   * @return true if no layout element was added
   */
  public boolean isEmpty()
  {
    return content.isEmpty();
  }

  @Override
  public double getHeight()
  {
    // Zero means the height has not been summed yet. Once a nonzero sum is cached, elements added
    // later do not change it.
    if( height == 0 )
    {
      for( LayoutElement ele : content )
      {
        height += ele.getHeight();
      }
    }
    return height;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getMinKeepTogetherHeight()
  {
    return getHeight();
  }

  void addLayoutElement( LayoutElement curLayouted, RenderContext context )
  {
    // The context is unused, and elements keep their insertion order.
    content.add( curLayouted );
  }
}
