package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.utilities.Util;

import javax.annotation.Nonnull;

/**
 * An abstract class for positionable elements.
 */
public abstract class Positionable {


  private double relativeStart;
  private double pageX;
  private double pageY;
  /**
   * Both flags stay false until the matching setter runs; move() reads them, and
   * captureLayoutState() saves and restores them with the coordinates.
   */
  private boolean xSet = false;
  private boolean ySet = false;


  /**
   * Captures the current layout-relevant state and returns an undo operation that restores it.
   *
   * @return undo operation recreating the captured layout state
   */
  public @Nonnull Runnable captureLayoutState() {
    // All captured values are primitives, so later changes do not alter the snapshot, and the
    // returned undo can be run more than once.
    final double savedX = pageX;
    final double savedY = pageY;
    final double savedRelativeStart = relativeStart;
    final boolean savedXSet = xSet;
    final boolean savedYSet = ySet;

    return () -> {
      pageX = savedX;
      pageY = savedY;
      relativeStart = savedRelativeStart;
      xSet = savedXSet;
      ySet = savedYSet;
    };
  }


  /**
   * Set the relative start of this element.
   *
   * @param relativeStart the new relativeStart for this element
   */
  public void setRelativeStart(final double relativeStart) {
    this.relativeStart = relativeStart;
  }


  /**
   * The relative start of this element.
   *
   * @return the value of relative start Y
   */
  public double getRelativeStart() {
    return relativeStart;
  }


  /**
   * The page Y value of this element.
   *
   * @return the page Y
   */
  public double getPageY() {
    return pageY;
  }


  /**
   * Set the page Y value of this element and mark Y as been set.
   *
   * @param pageY The new page Y
   */
  public void setPageY(final double pageY) {
    this.pageY = pageY;
    ySet = true;
  }


  /**
   * The page X value of this element.
   *
   * @return the page X
   */
  public double getPageX() {
    return pageX;
  }


  /**
   * Set the page X value of this element and mark X as been set.
   *
   * @param pageX The new page X
   */
  public void setPageX(final double pageX) {
    this.pageX = pageX;
    xSet = true;
  }


  /**
   * move this element relative to the current position
   *
   * @param deltaX x move
   * @param deltaY y move
   */
  public void move(final double deltaX, final double deltaY) {
    // A missing position is only logged. The move below is still applied and starts from the
    // default 0.
    if (!xSet) {
      Util.LOGGER.error("Cannot move an element that has no X-position yet");
    }
    if (!ySet) {
      Util.LOGGER.error("Cannot move an element that has no Y-position yet");
    }

    // Deltas add to the current position, e.g. pageX 10 with deltaX 5 gives 15. The set flags are
    // left unchanged.
    pageX += deltaX;
    pageY += deltaY;
  }


  /**
   * Return the width of this object.
   *
   * @return the width of this object
   */
  public abstract double getWidth();


  /**
   * Return the height of this object.
   *
   * @return the height of this object
   */
  public abstract double getHeight();


  /**
   * Return the baseline of this object.
   *
   * @return the baseline of this object
   */
  public abstract double getBaseline();

}
