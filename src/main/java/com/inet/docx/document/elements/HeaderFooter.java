package com.inet.docx.document.elements;

import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;

import java.util.List;

/**
 * Represents either a header or footer object. Both are implemented by this class, because they are a lot similar.
 */
public class HeaderFooter
{
  private boolean isHeader;

  private int baseline;

  private List<DocumentElement> elements;

  private HeaderFooter()
  {

  }

  /**
   * Creates a Header or Footer object.
   * 
   * @param elements
   * @param pageProps
   * @param isHeader
   */
  public HeaderFooter( List<DocumentElement> elements, PageProperties pageProps, boolean isHeader )
  {
    this.elements = elements;
    this.isHeader = isHeader;
    // A header is placed from its top distance. A footer baseline is measured from the page top:
    // page height minus footer bottom distance, e.g. 15840 - 720 = 15120.
    if( isHeader )
      baseline = pageProps.getHeaderTop();
    else
      baseline = pageProps.getPageHeight() - pageProps.getFooterBottom();
  }

  /**
   * @return the elements
   */
  public List<DocumentElement> getElements()
  {
    return elements;
  }

  /**
   * Returns whether this header or footer is empty, i.e. contains no useful content.
   * 
   * @return <code>true</code> if the header/footer does not contain any meaningful/visible data, otherwise
   *         <code>false</code>
   */
  public boolean isEmpty()
  {
    // A missing list and an empty list both count as empty.
    if( elements == null )
      return true;
    for( DocumentElement ele : elements )
    {
      // Only paragraphs are checked for content. Any other element type counts as visible content.
      if( ele instanceof ParagraphData pa )
      {
        if( !pa.isEmpty() )
          return false;
      }
      else
        return false;
    }
    return true;
  }

  /**
   * Gets the baseline used to position the content of the header.
   * 
   * @return baseline of the header
   */
  public int getBaseline()
  {
    return baseline;
  }

  /**
   * Returns if this instance represents a header.
   * 
   * @return <code>true</code> if the instance is for the header (as opposed to footer)
   */
  public boolean isHeader()
  {
    return isHeader;
  }

  @Override
  public HeaderFooter clone()
  {
    // The private constructor skips the baseline calculation, so the stored value is copied
    // directly. elements stays null if it was null here.
    HeaderFooter theClone = new HeaderFooter();
    theClone.isHeader = isHeader;
    theClone.baseline = baseline;
    if( elements != null )
      theClone.elements = Util.cloneData( elements );

    return theClone;
  }
}
