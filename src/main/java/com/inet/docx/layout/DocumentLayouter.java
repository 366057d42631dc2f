package com.inet.docx.layout;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.Section;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.view.PaginationEngine;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.table.CellPageBreakPosition;

import java.util.List;

/**
 * Public pagination entry point for document layout.
 */
public final class DocumentLayouter {

  /**
   * prevent infinite loop.
   */
  public static final int HARDKILLCOUNTER = 100;

  /**
   * Only static entry points; this class is never instantiated.
   */
  private DocumentLayouter() {
  }


  /**
   * @param sections the sections to convert
   * @param documentProperties the document properties
   * @return pages a list of render pages which contains the physical pages
   */
  public static List<RenderPage> splitPages( List<Section> sections, DocumentProperties documentProperties ) {
    // Every method only delegates to PaginationEngine.
    return PaginationEngine.splitPages( sections, documentProperties );
  }

  /**
   * @param elements the elements to layout
   * @param context the render context
   * @return pages a list of render pages which contains the physical pages
   */
  public static List<RenderPage> layoutElements( List<DocumentElement> elements, RenderContext context ) {
    return PaginationEngine.layoutElements( elements, context );
  }

  /**
   * @param elements the elements to layout
   * @param context the render context
   * @param isLastSection whether the elements belong to the last section
   * @return pages a list of render pages which contains the physical pages
   */
  public static List<RenderPage> layoutElements( List<DocumentElement> elements, RenderContext context,
                                      boolean isLastSection ) {
    return PaginationEngine.layoutElements( elements, context, isLastSection );
  }

  /**
   * Lay out a list of elements between two page break positions.
   *
   * @param elements the elements to layout
   * @param startPosition the index of last page break position
   * @param endPosition the index of this page break position
   * @param context the render context
   * @param isLastSection whether the elements belong to the last section
   * @return pages a list of render pages which contains the physical pages
   */
  public static List<RenderPage> layoutElements( List<DocumentElement> elements, CellPageBreakPosition startPosition,
                                       CellPageBreakPosition endPosition, RenderContext context,
                                       boolean isLastSection ) {
    return PaginationEngine.layoutElements( elements, startPosition, endPosition,
                                            context, isLastSection );
  }

  /**
   * Lay out a list of elements between two page break positions. Finalized render pages cannot be
   * continued, so the given page list has to be empty.
   *
   * @param elements the elements to layout
   * @param startPosition the index of last page break position
   * @param endPosition the index of this page break position
   * @param context the render context
   * @param isLastSection whether the elements belong to the last section
   * @param pages an empty list of previous pages
   * @return pages a list of render pages which contains the physical pages
   * @throws IllegalArgumentException when previous pages are supplied
   */
  public static List<RenderPage> layoutElements( List<DocumentElement> elements,
                                       CellPageBreakPosition startPosition,
                                       CellPageBreakPosition endPosition,
                                       RenderContext context,
                                       boolean isLastSection,
                                       List<RenderPage> pages ) {
    // The given list is only checked, never filled or passed on. Callers must use the returned
    // list.
    if( !pages.isEmpty() ) {
      throw new IllegalArgumentException( "Finalized render pages cannot be continued in place." );
    }
    // Apart from the empty check, this behaves exactly like the overload without a page list.
    return PaginationEngine.layoutElements( elements, startPosition, endPosition,
                                            context, isLastSection );
  }

}
