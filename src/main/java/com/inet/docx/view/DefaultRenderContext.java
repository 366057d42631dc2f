package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STChapterSep;

/**
 * Default {@link RenderContext} implementation for application into a page flow. See {@link #addPages(int)} for flow
 * aware number return methods.
 */
public class DefaultRenderContext implements RenderContext
{

  private DocumentProperties documentProperties;

  private PageProperties defaultPageProperties;

  /**
   * Pages added through addPages; they shift all three page numbers by the same amount.
   */
  private int counter;

  private int inSectionPageNumber;

  private int displayPageNumber;

  private int totalPageNumber;

  private CONTEXT_TYPE contextType;

  private RenderContext sourceContext;

  private String chapterPagePrefix;

  private STChapterSep.Enum chapterPageSeparator;

  /**
   * Create a new Default RenderContext as additional Layer to the source RenderContext
   * @param documentProperties properties to be used for render process
   * @param defaultPageProperties properties to be used for render process
   * @param sourceContext the source context
   * @param contextType the context type
 */
  public DefaultRenderContext( DocumentProperties documentProperties, PageProperties defaultPageProperties,
                               RenderContext sourceContext, CONTEXT_TYPE contextType )
  {
    // Page numbers and chapter data are copied once from the source, so later changes in the
    // source are not followed. Only style references are asked of the source at call time. The
    // source must not be null.
    this( documentProperties, defaultPageProperties, sourceContext.getInSectionPageNumber(),
          sourceContext.getDisplayPageNumber(), sourceContext.getTotalPageNumber(), contextType );
    this.sourceContext = sourceContext;
    this.chapterPagePrefix = sourceContext.getChapterPagePrefix();
    this.chapterPageSeparator = sourceContext.getChapterPageSeparator();
  }

  /**
   * Create a new Default RenderContext from individual values
   * @param documentProperties properties to be used for render process
   * @param defaultPageProperties properties to be used for render process
   * @param inSectionPageNumber the inSection Page number
   * @param displayPageNumber the displayPage number
   * @param totalPageNumber the total page number
   * @param contextType {@link RenderContext#getContextType()}
 */
  public DefaultRenderContext( DocumentProperties documentProperties, PageProperties defaultPageProperties,
                               int inSectionPageNumber, int displayPageNumber, int totalPageNumber,
                               CONTEXT_TYPE contextType )
  {
    this.documentProperties = documentProperties;
    this.defaultPageProperties = defaultPageProperties;
    this.inSectionPageNumber = inSectionPageNumber;
    this.displayPageNumber = displayPageNumber;
    this.totalPageNumber = totalPageNumber;
    this.contextType = contextType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DocumentProperties getDocumentProperties()
  {
    return documentProperties;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PageProperties getPageLayout()
  {
    return defaultPageProperties;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDisplayPageNumber()
  {
    // Example: with displayPageNumber 5 and addPages(2), this returns 7.
    return displayPageNumber + counter;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getInSectionPageNumber()
  {
    return inSectionPageNumber + counter;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTotalPageNumber()
  {
    return totalPageNumber + counter;
  }

  @Override
  public String getChapterPagePrefix()
  {
    // This is null when the context was built from individual values.
    return chapterPagePrefix;
  }

  /**
   * @see com.inet.docx.view.RenderContext#getStyleReference(java.lang.String, boolean)
   */
  @Override
  public @Nullable String getStyleReference( String styleName, boolean fromBottom )
  {
    // Without a source context there are no style references, so this yields null.
    return sourceContext == null ? null : sourceContext.getStyleReference( styleName, fromBottom );
  }
  
  /**
   * @see com.inet.docx.view.RenderContext#getChapterPageSeparator()
   */
  @Override
  public STChapterSep.Enum getChapterPageSeparator()
  {
    // The separator is null when built from individual values, and then the interface default is
    // used.
    return chapterPageSeparator == null ? RenderContext.super.getChapterPageSeparator() : chapterPageSeparator;
  }

  /**
   * Add the provides pages to fluent update the inSection, totalPage and displayPageNumbers.
   * @param pages number of pages to add
   */
  public void addPages( int pages )
  {
    // There is no range check, so a negative count moves the numbers back.
    this.counter += pages;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "DefaultRenderContext{" + "documentProperties=" + documentProperties + ", defaultPageProperties="
      + defaultPageProperties + ", counter=" + counter + ", inSectionPageNumber=" + inSectionPageNumber
      + ", displayPageNumber=" + displayPageNumber + ", totalPageNumber=" + totalPageNumber + '}';
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CONTEXT_TYPE getContextType()
  {
    return this.contextType;
  }

}
