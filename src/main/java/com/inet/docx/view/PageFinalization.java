/*
 * Finishes page drafts after pagination and turns them into render pages. It numbers paragraph
 * rows section by section and records the current chapter heading numbers that prefix page
 * numbers. It then freezes each draft. finishDocument fixes the order: line numbers first, passing
 * the counter between sections, then chapter prefixes, then freezing. StyleReferences finds the
 * text of a styled paragraph on a page, then on earlier pages, then on later ones, and last in an
 * inherited render context.
 */
package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.Section;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.subelements.NumberingInfo;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.ParagraphView;
import com.inet.docx.view.table.TableCellView;
import com.inet.docx.view.table.TableView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineNumberRestart;

/**
 * Finialization logic after pagination, such as assigning line numbers and chapter page numbers.
 */
final class PageFinalization {

  private PageFinalization() {
  }

  /**
   * Finalize pages for the whole document.
   */
  static List<RenderPage> finishDocument( List<Section> sections, List<PageDraft> pages ) {
    // Null means no earlier section has numbered any lines yet, so a CONTINUOUS restart in the
    // first numbered section begins at that section's own start value.
    Long lineNumberCounter = null;
    for( Section section : sections ) {
      PaginationEngine.checkCancellation();
      // Each call returns the counter as it stands after its section; a section with numbering
      // disabled hands back the previous value unchanged, so continuous numbering carries across
      // it.
      lineNumberCounter = assignLineNumbers( pages, section.getElements(), section.getDefaultProperties(), lineNumberCounter );
    }
    // Chapter prefixes read headings across all pages, so this runs after every section is
    // numbered and before any draft is frozen.
    assignChapterPageNumbers( pages );
    return finishLocal( pages );
  }

  /**
   * Drafts are frozen in page order; List.copyOf makes the returned list unmodifiable.
   */
  static List<RenderPage> finishLocal( List<PageDraft> drafts ) {
    ArrayList<RenderPage> result = new ArrayList<>( drafts.size() );
    for( PageDraft draft : drafts ) {
      PaginationEngine.checkCancellation();
      result.add( draft.freeze() );
    }
    return List.copyOf( result );
  }

  /**
   * Assign line numbers to paragraph rows according to section properties.
   */
  private static @Nullable Long assignLineNumbers( List<PageDraft> pages, List<DocumentElement> sectionElements, PageProperties properties, @Nullable Long previousCounter ) {
    // An interval of zero or less disables numbering for the section, which also keeps floorMod
    // below from dividing by zero.
    int interval = properties.getLineNumberInterval();
    if( interval <= 0 ) {
      return previousCounter;
    }
    // Identity-based membership, so only these exact paragraph objects count, even if another
    // paragraph compares equal.
    Set<ParagraphData> sectionParagraphs = Collections.newSetFromMap( new IdentityHashMap<>() );
    for( DocumentElement element : sectionElements ) {
      if( element instanceof ParagraphData paragraph ) {
        sectionParagraphs.add( paragraph );
      }
    }
    STLineNumberRestart.Enum restart = properties.getLineNumberRestart();
    // A missing restart value is treated the same as restarting on every page.
    boolean restartOnPage = restart == null || restart == STLineNumberRestart.NEW_PAGE;
    long start = properties.getLineNumberStart();
    // The counter is raised before each row is tested, so the first numbered row gets start + 1;
    // with start 0 and interval 5, rows count 1 to 5 and only the fifth shows "5".
    long counter = restart == STLineNumberRestart.CONTINUOUS && previousCounter != null ? previousCounter.longValue() : start;
    for( PageDraft page : pages ) {
      List<RowPlacement> placements = collectRows( page, sectionParagraphs );
      // A page without rows from this section does not reset the counter.
      if( placements.isEmpty() ) {
        continue;
      }
      if( restartOnPage ) {
        counter = start;
      }
      for( RowPlacement placement : placements ) {
        ParagraphRow row = placement.row();
        // Suppressed rows get no number and do not advance the counter.
        if( row.getSource().isLineNumberSuppressed() ) {
          continue;
        }
        // The counter saturates at Long.MAX_VALUE instead of wrapping to a negative value.
        if( counter < Long.MAX_VALUE ) {
          counter++;
        }
        // floorMod stays non-negative for negative counters; for example, -5 with interval 5 gives
        // 0, so -5 is shown.
        if( Math.floorMod( counter, interval ) == 0 ) {
          row.setLineNumber( counter, properties.getLineNumberDistance(), placement.textStart() );
        }
      }
    }
    // Returned so that a following CONTINUOUS section can carry on from here.
    return counter;
  }

  /**
   * Collect rows for line numbers from one page, preserving reading order.
   */
  private static List<RowPlacement> collectRows( PageDraft page, Set<ParagraphData> sectionParagraphs ) {
    // Rows are gathered in the order the page stores its column groups, columns and lines. Whole
    // paragraph views are expanded into their rows, while loose rows are added directly. Table
    // contents are not entered, so rows inside cells are never numbered.
    List<RowPlacement> rows = new ArrayList<>();
    for( List<PageDraft.Column> sectionColumns : page.getColumns() ) {
      for( PageDraft.Column column : sectionColumns ) {
        for( PageElement element : column.getLines() ) {
          if( element instanceof ParagraphView paragraphView && sectionParagraphs.contains( paragraphView.getSource() ) ) {
            for( int index = 0; index < paragraphView.getRowCount(); index++ ) {
              rows.add( new RowPlacement( paragraphView.getRow( index ), column.getxPosition() ) );
            }
          } else if( element instanceof ParagraphRow paragraphRow && sectionParagraphs.contains( paragraphRow.getSource() ) ) {
            rows.add( new RowPlacement( paragraphRow, column.getxPosition() ) );
          }
        }
      }
    }
    return rows;
  }

  /**
   * Assign chapter page number labels to pages with a complete document context.
   */
  private static void assignChapterPageNumbers( List<PageDraft> pages ) {
    // One slot per heading level 0 to 8. The values persist across pages, so a page without
    // headings keeps the last chapter numbers seen. Lower levels are not cleared when a higher
    // level changes.
    String[] currentChapters = new String[9];
    // Every page gets the full list and its index before any header or footer is refreshed,
    // because style references may look at later pages.
    for( int i = 0; i < pages.size(); i++ ) {
      pages.get( i ).setStyleReferencePages( pages, i );
    }

    for( PageDraft page : pages ) {
      Integer chapterStyle = page.getPageLayout().getChapterStyle();

      for( List<PageDraft.Column> sectionColumns : page.getColumns() ) {
        for( PageDraft.Column column : sectionColumns ) {
          for( PageElement element : column.getLines() ) {
            ParagraphData paragraph = getParagraph( element );
            if( paragraph == null ) {
              continue;
            }

            int headingLevel = getLinkedHeadingLevel( paragraph );
            if( headingLevel >= 0 && headingLevel < currentChapters.length ) {
              // A later heading of the same level overwrites an earlier one, so the prefix
              // reflects the last heading reached by the end of this page.
              currentChapters[ headingLevel ] = paragraph.getNumbering().getFormattedValue();
            }
          }
        }
      }

      // chapterStyle is 1-based: a value of 1 selects currentChapters[0]. Values outside 1 to 9
      // leave the prefix unset. The prefix may be null if no heading of that level has appeared
      // yet.
      if( chapterStyle != null && chapterStyle.intValue() > 0 && chapterStyle.intValue() <= currentChapters.length ) {
        page.setChapterPagePrefix( currentChapters[ chapterStyle.intValue() - 1 ] );
      }

      // This runs after the prefix is set, so the refreshed header and footer see it.
      page.refreshPageDependentHeaderAndFooter();
    }
  }

  /**
   * Return the paragraph data represented by a page element, when available.
   */
  private static @Nullable ParagraphData getParagraph( PageElement element ) {
    if( element instanceof ParagraphView paragraphView ) {
      return paragraphView.getSource();
    }
    if( element instanceof ParagraphRow paragraphRow ) {
      return paragraphRow.getSource();
    }
    return null;
  }

  /**
   * Return the numbering heading level linked to the paragraph style, or -1 when the paragraph is not a heading.
   */
  private static int getLinkedHeadingLevel( ParagraphData paragraph ) {
    NumberingInfo numbering = paragraph.getNumbering();
    if( numbering == null ) {
      return -1;
    }

    String linkedStyle = numbering.getNumberingLevel().getParagraphStyleName();
    // A paragraph counts as a heading only when its numbering level's linked style equals its own
    // style name exactly, with case significant.
    return linkedStyle != null && linkedStyle.equals( paragraph.getStyleName() ) ? numbering.getNumberingLevel().getLevel() : -1;
  }

  /**
   * textStart is the x position of the column holding the row; it is passed to setLineNumber.
   */
  private record RowPlacement( ParagraphRow row, double textStart ) {
  }

  /**
   * Handles style reference lookups for the nearest valid paragraph text.
   */
  static final class StyleReferences {
    private final PageDraft page;
    private final RenderContext styleReferenceContext;

    private List<PageDraft> styleReferencePages;
    /**
     * Stays -1 until connect is called. While it is -1, resolve searches only the own page and the
     * inherited context.
     */
    private int styleReferencePageIndex = -1;

    StyleReferences( PageDraft page, RenderContext inherited ) {
      this.page = page;
      this.styleReferenceContext = inherited;
    }

    StyleReferences copyFor( PageDraft copy ) {
      StyleReferences references = new StyleReferences( copy, this.styleReferenceContext );
      // The copy shares the same page list reference and the same index, so it searches the same
      // neighbours.
      references.styleReferencePages = this.styleReferencePages;
      references.styleReferencePageIndex = this.styleReferencePageIndex;
      return references;
    }

    void connect( List<PageDraft> pages, int pageIndex ) {
      this.styleReferencePages = pages;
      this.styleReferencePageIndex = pageIndex;
    }

    /**
     * When a page holds no match, the next search is the nearest earlier page, taking its last
     * match. After that comes the nearest later page, taking its first match. fromBottom only
     * affects the own page and the inherited context.
     */
    @Nullable String resolve( String styleName, boolean fromBottom ) {
      String currentPageValue = findStyleReferenceOnPage( this.page, styleName, fromBottom );
      if( currentPageValue != null ) {
        return currentPageValue;
      }

      if( this.styleReferencePages != null && this.styleReferencePageIndex >= 0 ) {
        for( int i = this.styleReferencePageIndex - 1; i >= 0; i-- ) {
          String previousPageValue = findStyleReferenceOnPage( this.styleReferencePages.get( i ), styleName, true );
          if( previousPageValue != null ) {
            return previousPageValue;
          }
        }

        for( int i = this.styleReferencePageIndex + 1; i < this.styleReferencePages.size(); i++ ) {
          String nextPageValue = findStyleReferenceOnPage( this.styleReferencePages.get( i ), styleName, false );
          if( nextPageValue != null ) {
            return nextPageValue;
          }
        }
      }

      // The inherited context may be null, in which case an unresolved reference yields null.
      return this.styleReferenceContext == null ? null : this.styleReferenceContext.getStyleReference( styleName, fromBottom );
    }

    /**
     * Return the text of the first or last paragraph with the requested style on the given page, or null if there is none.
     */
    private static @Nullable String findStyleReferenceOnPage( PageDraft page, String styleName, boolean fromBottom ) {
      ArrayList<ParagraphData> matches = new ArrayList<>();
      // A paragraph split over several rows or columns is collected once, at the position where it
      // first appears.
      Set<ParagraphData> visited = Collections.newSetFromMap( new IdentityHashMap<>() );

      for( List<PageDraft.Column> sectionColumns : page.getColumns() ) {
        for( PageDraft.Column column : sectionColumns ) {
          for( PageElement element : column.getLines() ) {
            collectStyleReferenceMatches( element, styleName, matches, visited, page.getDocumentProperties() );
          }
        }
      }
      if( matches.isEmpty() ) {
        return null;
      }

      // Only TextRowElement text is concatenated. A matched paragraph without text yields an empty
      // string rather than null, so the search stops at it.
      ParagraphData match = fromBottom ? matches.getLast() : matches.getFirst();
      StringBuilder result = new StringBuilder();
      for( ParagraphElement element : match.getElements() ) {
        if( element instanceof TextRowElement text ) {
          result.append( text.getText() );
        }
      }
      return result.toString();
    }

    private static void collectStyleReferenceMatches( PageElement element, String styleName, List<ParagraphData> matches, Set<ParagraphData> visited, DocumentProperties documentProperties ) {
      ParagraphData paragraph = getParagraph( element );
      if( paragraph != null ) {
        if( visited.add( paragraph ) && matchesStyle( paragraph, styleName, documentProperties ) ) {
          matches.add( paragraph );
        }
        return;
      }

      // Table cells are searched recursively; null cells are skipped.
      if( element instanceof TableView table ) {
        for( List<TableCellView> row : table.getRows() ) {
          for( TableCellView cell : row ) {
            if( cell == null ) {
              continue;
            }
            for( PageElement cellElement : cell.getContent() ) {
              collectStyleReferenceMatches( cellElement, styleName, matches, visited, documentProperties );
            }
          }
        }
      }
    }

    private static @Nullable ParagraphData getParagraph( PageElement element ) {
      if( element instanceof ParagraphView paragraphView ) {
        return paragraphView.getSource();
      }
      if( element instanceof ParagraphRow paragraphRow ) {
        return paragraphRow.getSource();
      }
      return null;
    }

    private static boolean matchesStyle( ParagraphData paragraph, String styleName, DocumentProperties documentProperties ) {
      // Null or blank names never match anything.
      if( styleName == null || styleName.isBlank() ) {
        return false;
      }
      // The comparison ignores case, against both the paragraph's style name and its style
      // object's name.
      if( styleName.equalsIgnoreCase( paragraph.getStyleName() )
          || ( paragraph.getStyle() != null && styleName.equalsIgnoreCase( paragraph.getStyle().getName() ) ) ) {
        return true;
      }
      // Falls back to the style the document declares under the paragraph's style name.
      ParagraphAndRunStyle declaredStyle = documentProperties.getStyleFont( paragraph.getStyleName() );
      if( declaredStyle != null && styleName.equalsIgnoreCase( declaredStyle.getName() ) ) {
        return true;
      }
      // A single digit from 1 to 9 matches a style named "Heading" plus that digit, ignoring case;
      // for example, "2" matches "heading2".
      return styleName.length() == 1 && styleName.charAt( 0 ) >= '1' && styleName.charAt( 0 ) <= '9'
          && ( "Heading" + styleName ).equalsIgnoreCase( paragraph.getStyleName() );
    }
  }
}
