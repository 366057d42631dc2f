package com.inet.docx.view.drawing;

import java.awt.geom.Path2D;

/**
 * A rectangle whose corners are each square, round or bevelled (snipped).
 */
public final class CustomRectangle2D {

  /** Distance of the Bezier control points for a quarter ellipse, relative to the radius. */
  private static final double KAPPA = 0.5522847498;

  private CustomRectangle2D() {
  }

  /**
   * The rectangle as a path in double precision.
   */
  public static class Double extends Path2D.Double {

    /**
     * @param x the left edge
     * @param y the top edge
     * @param w the width
     * @param h the height
     * @param cornerW the horizontal size of each corner: top-left, top-right, bottom-right, bottom-left
     * @param cornerH the vertical size of each corner, in the same order
     * @param styles the style of each corner, in the same order
     */
    public Double( double x, double y, double w, double h, double[] cornerW, double[] cornerH,
                   RectangleCornerStyle[] styles ) {
      double right = x + w;
      double bottom = y + h;
      moveTo( x + cornerW[0], y );
      corner( right - cornerW[1], y, right, y, right, y + cornerH[1], styles[1] );
      corner( right, bottom - cornerH[2], right, bottom, right - cornerW[2], bottom, styles[2] );
      corner( x + cornerW[3], bottom, x, bottom, x, bottom - cornerH[3], styles[3] );
      corner( x, y + cornerH[0], x, y, x + cornerW[0], y, styles[0] );
      closePath();
    }

    /** Draws the edge to the corner's start (ax, ay) and then the corner around (cx, cy) to (bx, by). */
    private void corner( double ax, double ay, double cx, double cy, double bx, double by,
                         RectangleCornerStyle style ) {
      lineTo( ax, ay );
      switch( style ) {
        case ROUND:
          curveTo( ax + KAPPA * ( cx - ax ), ay + KAPPA * ( cy - ay ), bx + KAPPA * ( cx - bx ),
                   by + KAPPA * ( cy - by ), bx, by );
          break;
        case BEVEL:
          lineTo( bx, by );
          break;
        default:
          lineTo( cx, cy );
          lineTo( bx, by );
      }
    }
  }
}
