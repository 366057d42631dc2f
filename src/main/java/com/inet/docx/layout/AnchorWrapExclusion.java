package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.drawing.TextWrapping;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * A rectangle or general shape that must be subtracted from each line of a text container.
 */
final class AnchorWrapExclusion {

  /** Tolerance for treating a line as flush with the top or bottom edge of the exclusion. */
  private static final double BOUNDARY_TOLERANCE = 1d;

  enum LineReference {
    TOP,
    CENTER,
    BOTTOM
  }

  private final Area shape;
  private final TextWrapping.Side side;
  private final boolean permitsInteriorOpenings;
  private final double contentMinY;
  private final double flushBottomY;
  private final boolean permitsFlushTop;
  private final boolean permitsFlushBottom;
  /**
   * Whether the flush-bottom check uses the line position given by the caller instead of the top of the line.
   */
  private final boolean flushBottomAtLineCenter;

  AnchorWrapExclusion( Area shape, TextWrapping.Side side, boolean permitsInteriorOpenings, double contentMinY,
      double flushBottomY, boolean permitsFlushTop, boolean permitsFlushBottom, boolean flushBottomAtLineCenter ) {
    // Copied, so later changes to the caller's area do not alter this exclusion.
    this.shape = new Area( shape );
    this.side = side;
    this.permitsInteriorOpenings = permitsInteriorOpenings;
    this.contentMinY = contentMinY;
    this.flushBottomY = flushBottomY;
    this.permitsFlushTop = permitsFlushTop;
    this.permitsFlushBottom = permitsFlushBottom;
    this.flushBottomAtLineCenter = flushBottomAtLineCenter;
  }

  /**
   * Subtracts or caps the exclusion from a line area.
   *
   * @param output the line area, reduced in place.
   * @param lineReference the line position compared with the bottom edge of the exclusion.
   */
  void applyTo( Area output, LineReference lineReference ) {
    Rectangle2D lineBounds = output.getBounds2D();
    // The caller's line position is used only when flushBottomAtLineCenter is set. Otherwise the
    // top of the line is compared.
    double bottomReferenceY = flushBottomAtLineCenter ? switch( lineReference ) {
      case TOP -> lineBounds.getMinY();
      case CENTER -> lineBounds.getCenterY();
      case BOTTOM -> lineBounds.getMaxY();
    } : lineBounds.getMinY();
    // Lines ending at or above the content top, or starting at or below the flush bottom, are left
    // untouched. There is a 1-unit tolerance: with contentMinY 100, a line ending at 100.8 still
    // passes.
    if( (permitsFlushTop && lineBounds.getMaxY() <= contentMinY + BOUNDARY_TOLERANCE)
        || (permitsFlushBottom && bottomReferenceY >= flushBottomY - BOUNDARY_TOLERANCE) ) {
      return;
    }

    Area overlap = new Area( shape );
    overlap.intersect( output );
    if( overlap.isEmpty() ) {
      return;
    }

    if( side == TextWrapping.Side.BOTHSIDE ) {
      // With interior openings only the exact overlap is removed, so text may fill gaps inside the
      // shape. Otherwise the whole line height across the overlap's horizontal extent is removed.
      if( permitsInteriorOpenings ) {
        output.subtract( overlap );
        return;
      }
      Rectangle2D overlapBounds = overlap.getBounds2D();
      output.subtract( new Area( new Rectangle2D.Double(
          overlapBounds.getMinX(), output.getBounds2D().getMinY(),
          overlapBounds.getWidth(), output.getBounds2D().getHeight() ) ) );
      return;
    }

    Rectangle2D overlapBounds = overlap.getBounds2D();
    // LEFT removes everything from the overlap's left edge to the end of the line. Any other side
    // removes everything from the start of the line to the overlap's right edge.
    Rectangle2D blocked = side == TextWrapping.Side.LEFT
                          ? new Rectangle2D.Double( overlapBounds.getMinX(), lineBounds.getMinY(),
                              lineBounds.getMaxX() - overlapBounds.getMinX(), lineBounds.getHeight() )
                          : new Rectangle2D.Double( lineBounds.getMinX(), lineBounds.getMinY(),
                              overlapBounds.getMaxX() - lineBounds.getMinX(), lineBounds.getHeight() );
    output.subtract( new Area( blocked ) );
  }
}
