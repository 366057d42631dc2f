package com.inet.docx.document.elements.subelements.drawing;

/**
 * All kind of wrapping flags
 */
public enum TextWrapping
{
  /**
   * The constant names are part of the behaviour: renaming one changes name() and valueOf()
   * results.
   */
  NONE, NONEONTOP, POLYGON, SQUARE, THROUGH, TIGHT, TOPANDBOTTOM;
  
  /**
   * On which side of the shape the text is placed
   */
  public enum Side
  {
    /**
     * text on both sides of shape
     */
    BOTHSIDE,
    /**
     * text only on largest side of shape
     */
    LARGEST,
    /**
     * text only on left side of shape
     */
    LEFT,
    /**
     * text only on right side of shape
     */
    RIGHT;
  }
}
