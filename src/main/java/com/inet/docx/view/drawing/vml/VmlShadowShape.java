/*
 * Builds a shadow for a VML shape. It copies the source shape's box, rotation, scale and
 * reflection, but its outline is a separately supplied shadow path painted in the shadow color. A
 * filled shadow is filled with that color. An unfilled shadow is only stroked, using the source's
 * border width and line style.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.view.drawing.BasicStrokeData;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Visual shadow shape derived from a VML shape.
 */
final class VmlShadowShape extends SimpleShape {

  private final Shape shadowShape;

  VmlShadowShape(SimpleShape source, Shape shadowShape, Color shadowColor, boolean filledShadow) {
    super(source.getType().name(), new Rectangle2D.Double(source.getPosition().getX(), source.getPosition().getY(), source.getWidth(), source.getHeight()),
        source.getRotation(), source.getScaleX(), source.getScaleY(), source.getReflection());
    this.shadowShape = shadowShape;
    setBgColor(filledShadow ? shadowColor : null);
    setNoFill(!filledShadow);
    BasicStrokeData sourceStroke = source.getBasicStrokeData();
    BasicStrokeData shadowStroke = getBasicStrokeData();
    shadowStroke.setBorderColor(shadowColor);
    shadowStroke.setBorderLineWidth(sourceStroke.getBorderLineWidth());
    shadowStroke.setLineStyle(sourceStroke.getLineStyle());
    Rectangle2D sourceBounds = source.getShape().getBounds2D();
    // Borders are also painted when the source outline is degenerate (width or height under 1e-6,
    // such as a straight line), because filling a zero-area shadow would draw nothing.
    shadowStroke.setPaintBorders(!filledShadow || sourceBounds.getWidth() < 1e-6 || sourceBounds.getHeight() < 1e-6);
    setVML(true);
  }

  @Override
  public Shape getShape() {
    return shadowShape;
  }
}
