/*
 * Draws one shape on a copy of the graphics context: first the optional clip, then the fill, then
 * the outline. The copy is disposed afterwards, so clip, paint and stroke settings do not carry
 * over to later objects. An inset outline is drawn at double width and intersected with the
 * shape's interior, so only the inner half remains and the outline stays inside the shape's area.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.utilities.Util;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nullable;

/**
 * Fill and draw an arbitrary {@link Shape} with optional stroke and fill {@link Paint}.
 */
public class RenderShape extends RenderBaseObject {

  private final Shape shape;

  private final Paint strokePaint;

  private final Paint fillPaint;

  private final BasicStroke stroke;

  /**
   * Has an effect only when both a stroke paint and a stroke are set.
   */
  private final boolean insetStroke;
  private final Shape clipShape;

  public Shape getShape() {
    return shape;
  }

  public Paint getStrokePaint() {
    return strokePaint;
  }

  public Paint getFillPaint() {
    return fillPaint;
  }

  public BasicStroke getStroke() {
    return stroke;
  }

  public RenderShape( Shape shape, Paint strokePaint, Paint fillPaint, BasicStroke stroke ) {
    this( shape, strokePaint, fillPaint, stroke, false, null );
  }

  public RenderShape( Shape shape, Paint strokePaint, Paint fillPaint, BasicStroke stroke, boolean insetStroke ) {
    this( shape, strokePaint, fillPaint, stroke, insetStroke, null );
  }

  public RenderShape( Shape shape, Paint strokePaint, Paint fillPaint, BasicStroke stroke, boolean insetStroke, @Nullable Shape clipShape ) {
    this.shape = shape;
    this.strokePaint = strokePaint;
    this.fillPaint = fillPaint;
    this.stroke = stroke;
    this.insetStroke = insetStroke;
    this.clipShape = clipShape;
  }

  @Override
  public void renderPage( Graphics2D graphics, Rectangle2D imgBounds ) {
    // A shape without an outline is logged and skipped; nothing is filled or drawn.
    if( shape == null ) {
      Util.LOGGER.warn( "Shape element has no shape outline!" );
      return;
    }

    Graphics2D sub = (Graphics2D)graphics.create();
    if( clipShape != null ) {
      sub.clip( clipShape );
    }
    // The fill comes before the stroke so the outline paints over the fill's edge.
    if( fillPaint != null ) {
      sub.setPaint( fillPaint );
      sub.fill( shape );
    }
    if( strokePaint != null ) {
      sub.setPaint( strokePaint );
      // A null or zero-width stroke leaves the stroke the copy inherited from graphics in place.
      if( stroke != null && stroke.getLineWidth() > 0.0f ) {
        sub.setStroke( stroke );
      }
      if( insetStroke && stroke != null ) {
        Area shapeArea = new Area( shape );
        if( !shapeArea.isEmpty() ) {
          float[] dashArray = stroke.getDashArray();
          // A stroke 2 wide becomes 4 wide, covering 2 on each side of the outline; intersecting
          // it with the interior keeps the inner 2, the original width.
          BasicStroke inset =
                  new BasicStroke( stroke.getLineWidth() * 2.0f, stroke.getEndCap(), stroke.getLineJoin(),
                                   stroke.getMiterLimit(), dashArray, stroke.getDashPhase() );
          Area insetArea = new Area( inset.createStrokedShape( shape ) );
          insetArea.intersect( shapeArea );
          sub.fill( insetArea );
        } else {
          // A shape with no interior, such as an open line, falls back to an ordinary draw.
          sub.draw( shape );
        }
      } else {
        sub.draw( shape );
      }
    }
    sub.dispose();
  }

}
