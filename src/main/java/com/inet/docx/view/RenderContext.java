package com.inet.docx.view;

import com.inet.docx.document.DocumentProperties;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STChapterSep;

/**
 * the render context with all needed information for the pagination
 * process
 */
public interface RenderContext {

  /**
   * Only page and keepTogetherCheck allow page breaks; the keep check must see real page breaks to
   * judge placement.
   */
  enum CONTEXT_TYPE {
    page(true), tableCell(false), textBox(false), headerFooter(false), keepTogetherCheck(true),;

    private boolean canBreakPage;

    CONTEXT_TYPE(boolean canBreakPage) {
      this.canBreakPage = canBreakPage;
    }

    /**
     * A page break does not work for certain fields or is not usable in a cell for example
     * @return true if this contexttype allows page break
     */
    public boolean canBreakPage() {
      return canBreakPage;
    }
  }

  /**
   * get the document properties with sectionInfomaitons, fonts, bookmarks,...
   * @return the document properties
   */
  DocumentProperties getDocumentProperties();

  /**
   * get the page layout information
   * @return the pagelayout information from section begin
   */
  PageProperties getPageLayout();

  /**
   * get the page number of the current page with independent from section layout
   * @return the page number
   */
  int getDisplayPageNumber();

  /**
   * get the page number of the current page inside the section layout
   * @return the page number
   */
  int getInSectionPageNumber();

  /**
   * get the total page number of the document from the current position
   * @return the pagenumber
   */
  int getTotalPageNumber();

  /**
   * Resolve the page-number prefix from the current heading context.
   *
   * @return the prefix or {@code null} when no chapter heading is active
   */
  default @Nullable String getChapterPagePrefix() {
    // The default null means no chapter prefix is active.
    return null;
  }

  /**
   * Resolve a style-reference field for the current page.
   *
   * @param styleName the referenced style name
   * @param lastOnPage {@code true} for the last match, {@code false} for the first
   * @return the resolved heading text, or {@code null} when the style cannot be resolved yet
   */
  default @Nullable String getStyleReference(String styleName, boolean lastOnPage) {
    // The default null means unresolved, which callers must tolerate.
    return null;
  }

  /**
   * Separator used between chapter number and page number.
   *
   * @return the separator, defaulting to hyphen
   */
  default STChapterSep.Enum getChapterPageSeparator() {
    // A page layout without a chapter separator falls back to a hyphen.
    STChapterSep.Enum separator = getPageLayout().getChapterSeparator();
    return separator == null ? STChapterSep.HYPHEN : separator;
  }

  /**
   * Return {@code true} if this renderer currently performs a relayout.
   *
   * @return {@code true} for a relayout
   */
  default boolean isRelayout() {
    // The default reports normal layout; implementations return true during a relayout.
    return false;
  }

  /**
   * Return whether a line may be reflowed by automatic text wrapping.
   *
   * @return {@code true} for normal layout
   */
  default boolean isAutomaticTextWrappingAllowed() {
    // The default allows wrapping.
    return true;
  }

  /**
   * Return whether fit-text is enabled for this cell.
   *
   * @return {@code true} for an active fit-text cell context
   */
  default boolean isCellFitTextEnabled() {
    // The default disables fit-text; only cell contexts are meant to enable it.
    return false;
  }

  /**
   * get the context type
   * @return the context type
   */
  CONTEXT_TYPE getContextType();
}
