/*
 * Declares the three corner styles NORMAL, ROUND and BEVEL for rectangles.
 */
package com.inet.docx.view.drawing;

public enum RectangleCornerStyle {

  NORMAL,
  ROUND,
  BEVEL

}
