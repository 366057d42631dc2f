/*
 * Keeps the floating drawings of a layout in insertion order and, once they are laid out, shifts
 * them sideways or downward so that drawings that may not overlap stop intersecting.
 * resolveShapeOverlaps zeroes every collision offset, then places the drawings one by one in map
 * order, each against the bounds already placed before it. Header/footer drawings are checked
 * against all earlier drawings and may also move down. Other drawings are checked only against
 * vertically overlapping ones and move only horizontally.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.view.AreaObjects;
import com.inet.docx.view.RenderContext;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnchorManager {

  /**
   * Insertion order decides which drawing keeps its place and which one is moved in
   * resolveShapeOverlaps. Key and value are always the same drawing object.
   */
  private Map<Drawing, Positionable> anchorViews = new LinkedHashMap<>();

  /**
   * Returns false and leaves the map unchanged when an equal drawing is already registered.
   */
  public boolean addAnchoredElement( Drawing element ) {
    if( !anchorViews.containsKey( element ) ) {
      anchorViews.put( element, element );
      return true;
    }
    return false;
  }

  void removeAnchoredElement( Drawing element ) {
    anchorViews.remove( element );
  }

  public void removeParagraphSpecificAnchorElements() {
    // Matches are collected first and removed afterwards, because removing from the key set inside
    // the for-each loop would throw ConcurrentModificationException.
    List<Drawing> remove = new ArrayList<>();
    for( Drawing d : anchorViews.keySet() ) {
      if( d.isAnchorParagraphSpecific() ) {
        remove.add( d );
      }
    }
    for( Drawing r : remove ) {
      anchorViews.remove( r );
    }
  }

  public void getElements( AreaObjects areaObjects ) {
    anchorViews.keySet().forEach( areaObjects::addDrawing );
  }

  public void collectElements( List<Positionable> anchors ) {
    anchors.addAll( anchorViews.keySet() );
  }

  /**
   * Sets the collision offsets of the floating drawings so that they do not overlap each other.
   *
   * @param context the current render context.
   */
  public void resolveShapeOverlaps( RenderContext context ) {
    // All offsets are zeroed before any bounds are read, so no drawing keeps a shift from an
    // earlier call.
    for( Drawing drawing : anchorViews.keySet() ) {
      drawing.setHorizontalCollisionOffset( 0 );
      drawing.setVerticalCollisionOffset( 0 );
    }

    List<PlacedDrawing> placed = new ArrayList<>();
    double pageWidth = context.getPageLayout().getPageWidth();
    boolean isHeaderFooter = context.getContextType() == RenderContext.CONTEXT_TYPE.headerFooter;
    for( Drawing drawing : anchorViews.keySet() ) {
      Rectangle2D bounds = drawing.getCalcBoundsShape( context ).getBounds2D();
      List<Rectangle2D> blocking = new ArrayList<>();
      for( PlacedDrawing candidate : placed ) {
        // A placed drawing blocks only if at least one of the two drawings disallows overlap.
        // Outside headers and footers it must also share some vertical range, since only
        // horizontal shifts are tried there.
        if( !drawing.isAllowOverlap() || !candidate.allowOverlap ) {
          if( isHeaderFooter || verticallyIntersects( bounds, candidate.bounds ) ) {
            blocking.add( candidate.bounds );
          }
        }
      }

      Point2D best = isHeaderFooter
                     ? findHeaderFooterOffset( bounds, blocking, pageWidth )
                     : new Point2D.Double( findNearestHorizontalOffset( bounds, blocking, pageWidth ), 0 );
      drawing.setHorizontalCollisionOffset( best.getX() );
      drawing.setVerticalCollisionOffset( best.getY() );
      // The moved bounds are recorded, not the original ones, so later drawings avoid the place
      // where this one ended up.
      Rectangle2D moved = translatedBounds( bounds, best.getX(), best.getY() );
      placed.add( new PlacedDrawing( moved, drawing.isAllowOverlap() ) );
    }
  }

  /**
   * Finds a two dimensional collision offset for a header/footer drawing. Shifts to the right that keep the drawing
   * inside the page are tried first, then shifts downwards, then the nearest horizontal offset.
   */
  private Point2D findHeaderFooterOffset( Rectangle2D bounds, List<Rectangle2D> blocking, double pageWidth ) {
    if( blocking.stream().noneMatch( bounds::intersects ) ) {
      return new Point2D.Double();
    }

    List<Double> horizontal = new ArrayList<>();
    List<Double> vertical = new ArrayList<>();
    for( Rectangle2D area : blocking ) {
      // This shift puts the left edge on the blocker's right edge. For example, bounds 50..150 and
      // a blocker at 0..100 give 50.
      horizontal.add( area.getMaxX() - bounds.getMinX() );
      vertical.add( area.getMaxY() - bounds.getMinY() );
    }
    horizontal.sort( Comparator.comparingDouble( Double::doubleValue ) );
    for( Double offset : horizontal ) {
      Rectangle2D candidate = translatedBounds( bounds, offset, 0 );
      // Negative shifts are skipped, and a shift is used only if the drawing stays within
      // 0..pageWidth.
      if( offset >= 0 && candidate.getMinX() >= 0 && candidate.getMaxX() <= pageWidth
          && blocking.stream().noneMatch( candidate::intersects ) ) {
        return new Point2D.Double( offset, 0 );
      }
    }

    vertical.sort( Comparator.comparingDouble( Double::doubleValue ) );
    for( Double offset : vertical ) {
      Rectangle2D candidate = translatedBounds( bounds, 0, offset );
      if( offset >= 0 && blocking.stream().noneMatch( candidate::intersects ) ) {
        return new Point2D.Double( 0, offset );
      }
    }

    return new Point2D.Double( findNearestHorizontalOffset( bounds, blocking, pageWidth ), 0 );
  }

  /**
   * Finds the nearest horizontal offset that only touches a blocking shape. Non-negative offsets are preferred, and
   * offsets that keep the drawing inside the page are tried before all others.
   */
  private double findNearestHorizontalOffset( Rectangle2D bounds, List<Rectangle2D> blocking, double pageWidth ) {
    if( blocking.stream().noneMatch( bounds::intersects ) ) {
      return 0;
    }

    List<Double> offsets = new ArrayList<>();
    for( Rectangle2D area : blocking ) {
      // Each blocker gives two shifts, one that makes the edges touch on its left and one on its
      // right. Rectangle2D.intersects treats touching edges as no overlap. For bounds 50..150 and
      // a blocker at 100..200, the shifts are -50 and 150.
      offsets.add( area.getMinX() - bounds.getMaxX() );
      offsets.add( area.getMaxX() - bounds.getMinX() );
    }
    // Non-negative shifts sort first, then by distance. In the example above, 150 is tried before
    // -50.
    offsets.sort( Comparator.comparingInt( ( Double value ) -> value < 0 ? 1 : 0 )
        .thenComparingDouble( value -> Math.abs( value ) ) );

    // The first pass accepts only shifts that keep the drawing on the page, and the second pass
    // accepts any shift. If neither pass clears every blocker, the result is 0 and the overlap
    // remains.
    for( boolean withinPage : new boolean[] { true, false } ) {
      for( Double dx : offsets ) {
        Rectangle2D candidate = translatedBounds( bounds, dx, 0 );
        if( withinPage && (candidate.getMinX() < 0 || candidate.getMaxX() > pageWidth) ) {
          continue;
        }
        if( blocking.stream().noneMatch( candidate::intersects ) ) {
          return dx;
        }
      }
    }
    return 0;
  }

  private boolean verticallyIntersects( Rectangle2D first, Rectangle2D second ) {
    // Strict comparisons mean that drawings which only touch vertically do not block each other.
    return first.getMinY() < second.getMaxY() && second.getMinY() < first.getMaxY();
  }

  private Rectangle2D translatedBounds( Rectangle2D bounds, double dx, double dy ) {
    return new Rectangle2D.Double( bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight() );
  }

  public boolean hasElements() {
    return !anchorViews.isEmpty();
  }

  /**
   * The new manager gets its own map but shares the same drawing objects.
   */
  public AnchorManager copy() {
    AnchorManager ret = new AnchorManager();
    anchorViews.forEach( (d,p) -> { ret.anchorViews.put( d, p ); } );
    return ret;
  }

  private static final class PlacedDrawing {

    private final Rectangle2D bounds;

    private final boolean allowOverlap;

    private PlacedDrawing( Rectangle2D bounds, boolean allowOverlap ) {
      this.bounds = bounds;
      this.allowOverlap = allowOverlap;
    }
  }
}
