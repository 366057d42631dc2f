package com.inet.docx.layout;

import java.awt.geom.Rectangle2D;

/**
 * Represents one area on a page.
 */
public class LayoutArea extends Rectangle2D.Double {

  /**
   * Stays false when the four-argument constructor is used.
   */
  private boolean isFistAreaOnPage;

  /**
   * Create a layout area.
   *
   * @param x the x position
   * @param y the y position
   * @param width the area width
   * @param height the area height
   * @param isFistAreaOnPage if <code>true</code>, this is the first area on the page
   */
  public LayoutArea( double x, double y, double width, double height, boolean isFistAreaOnPage ) {
    this.isFistAreaOnPage = isFistAreaOnPage;
    setRect( x, y, width, height );
  }

  /**
   * Create a layout area.
   *
   * @param x the x position
   * @param y the y position
   * @param width the area width
   * @param height the area height
   */
  public LayoutArea( double x, double y, double width, double height ) {
    // Leaves isFistAreaOnPage false.
    setRect( x, y, width, height );
  }

  /**
   * Check if this is the first logical area on the page
   *
   * @return <code>true</code> if it is the first one, <code>false</code> if not
   */
  public boolean isFistAreaOnPage() {
    return isFistAreaOnPage;
  }

}
