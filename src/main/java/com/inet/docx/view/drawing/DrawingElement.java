/*
 * Declares what a drawable item exposes to layout: how text wraps around it and on which side,
 * whether it sits behind text, its child elements, and its geometry (size, position, bounds shape,
 * transformation and outer border widths), with setters for the wrapping, background flag and
 * size.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.subelements.drawing.TextWrapping;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;

import javax.annotation.Nonnull;

public interface DrawingElement {

  TextWrapping getTextWrapping();

  void setTextWrapping( TextWrapping textWrapping );

  TextWrapping.Side getTextWrappingSide();

  void setTextWrappingSide( TextWrapping.Side side );

  boolean isBackground();

  void setBackground( boolean background );

  @Nonnull
  List<DrawingElement> getElements();

  AffineTransform getTransformation();

  double getWidth();

  double getHeight();

  void setHeight( double height );

  void setWidth( double width );

  Shape getBoundsShape();

  Point2D getPosition();

  BorderLineExternalWidths getBorderLineExternalWidths();

}
