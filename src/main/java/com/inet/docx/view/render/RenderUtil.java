package com.inet.docx.view.render;

import com.inet.docx.view.RenderPage;

/**
 * A utility class to access methods for rendering
 */
public class RenderUtil {

  /**
   * Convert all elements of the page to a {@link RenderContainer} object.
   *
   * @param renderPage The page
   * @return All elements of the page as a {@link RenderContainer}
   */
  public static RenderContainer convertToDrawobject( RenderPage renderPage ) {
    // Each call builds a fresh collector for the given page.
    return new RenderTraversalCollector().convert( renderPage );
  }
}
