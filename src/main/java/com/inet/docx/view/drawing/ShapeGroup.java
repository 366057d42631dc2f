package com.inet.docx.view.drawing;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Any custom shape made up of multiple existing {@link DrawingElement}s.
 *
 */
public class ShapeGroup extends AbstractDrawingElement {

  /**
   * Holds the caller's list by reference, so later changes to that list are seen by the group.
   */
  private List<DrawingElement> elements;

  /**
   * Constructor with default transformations
   *
   * @param bounds rectangular area
   * @param elements elements of the group shape
   */
  public ShapeGroup( Rectangle2D bounds, List<DrawingElement> elements ) {
    // Defaults: no rotation, scale 1 on both axes and no reflection.
    this( elements, bounds, 0, 1.0, 1.0 );
  }

  /**
   * 
   * @param elements elements of the group shape
   * @param bounds rectangular area
   * @param rotation the rotation angle in degrees
   * @param scaleX the scale factor for x
   * @param scaleY the scale factor for y
   */
  public ShapeGroup( List<DrawingElement> elements, Rectangle2D bounds, double rotation, double scaleX, double scaleY ) {
    this( elements, bounds, rotation, scaleX, scaleY, DrawingReflection.NONE );
  }

  /**
   * @param elements elements of the group shape
   * @param bounds rectangular area
   * @param rotation rotation angle in degrees
   * @param scaleX scale factor for x
   * @param scaleY scale factor for y
   * @param reflection the processed reflection data or {@link DrawingReflection#NONE}.
   */
  public ShapeGroup( List<DrawingElement> elements, Rectangle2D bounds, double rotation,
                     double scaleX, double scaleY, DrawingReflection reflection ) {
    super( bounds, rotation, scaleX, scaleY, reflection );
    this.elements = elements;
  }

  @Override
  public List<DrawingElement> getElements() {
    // Returns a copy so callers cannot change the group's members. A null list throws a
    // NullPointerException here.
    return new ArrayList<>( elements );
  }

  @Override
  public BorderLineExternalWidths getBorderLineExternalWidths() {
    // Always zero, because the group keeps no stroke data of its own.
    return new BorderLineExternalWidths( 0 );
  }
}
