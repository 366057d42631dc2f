package com.inet.docx.view.drawing;

/**
 * The part of a border stroke that lies outside the bounds of a drawing, per side, in twips.
 */
public class BorderLineExternalWidths {

  private final double left;
  private final double right;
  private final double top;
  private final double bottom;

  /**
   * @param all the width on every side in twips
   */
  public BorderLineExternalWidths( double all ) {
    this( all, all, all, all );
  }

  public BorderLineExternalWidths( double left, double right, double top, double bottom ) {
    this.left = left;
    this.right = right;
    this.top = top;
    this.bottom = bottom;
  }

  public double getLeft() {
    return left;
  }

  public double getRight() {
    return right;
  }

  public double getTop() {
    return top;
  }

  public double getBottom() {
    return bottom;
  }
}
