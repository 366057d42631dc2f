/*
 * Builds ShapeGroup trees from parsed drawing elements and their group geometry. The geometry
 * gives bounds, scaling, rotation, reflection and a child offset, and both builders map children
 * from the child coordinate space into the group. The top-level builder applies the scale to plain
 * elements and wraps nested groups, while the canvas builder only shifts the elements and leaves
 * the scale on the group. When the geometry is missing or unusable, both fall back to a plain
 * group sized by BorderDrawingFactory. Elements are repositioned in place through modifySize, so
 * the caller's objects change.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.view.ObjectSizeAndPosition;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

final class DrawingShapeGroupParser {

    private DrawingShapeGroupParser() {

    }

    /**
     * Returns null for an empty element list.
     */
    static ShapeGroup createTopLevelGroup( Result result ) {
        List<DrawingElement> drawings = result.getElements();
        if( drawings.isEmpty() ) {
            return null;
        }
        ObjectSizeAndPosition geo = result.getGeometry();
        if( geo == null ) {
            return new ShapeGroup( BorderDrawingFactory.calculateBounds( drawings ), drawings );
        }

        double scaleX = geo.getScalingX();
        double scaleY = geo.getScalingY();
        Rectangle2D bounds = geo.getBounds();
        if( !isFiniteScale( scaleX ) || !isFiniteScale( scaleY ) || bounds.getWidth() <= 0 || bounds.getHeight() <= 0 ) {
            return new ShapeGroup( BorderDrawingFactory.calculateBounds( drawings ), drawings );
        }

        // The child offset is the origin of the children's coordinate space; without one it is
        // taken as (0,0).
        Point2D chPoint = geo.getChPosition();
        double chX = chPoint == null ? 0 : chPoint.getX();
        double chY = chPoint == null ? 0 : chPoint.getY();
        List<DrawingElement> normalized = new ArrayList<>( drawings.size() );

        for( DrawingElement e : drawings ) {
            // A nested group is not scaled directly. It is shifted by the parent bounds, expressed
            // in child units, and wrapped in a new group that carries scaleX and scaleY with no
            // rotation or reflection.
            if( e instanceof ShapeGroup group ) {
                Rectangle2D groupBounds = new Rectangle2D.Double( bounds.getX() / scaleX, bounds.getY() / scaleY,
                                                                  bounds.getWidth() / scaleX, bounds.getHeight() / scaleY );
                translateElements( List.of( group ), groupBounds.getX() - chX, groupBounds.getY() - chY );

                normalized.add( new ShapeGroup( List.of( group ), groupBounds, 0, scaleX, scaleY, DrawingReflection.NONE ) );
            } else if( e instanceof AbstractDrawingElement ade ) {
                Point2D p = ade.getPosition();
                // Maps a plain element from child space into the group box. For example, bounds x
                // 100, chX 10, scale 2, element x 15 and width 5 give x = 100 + 5·2 = 110 and
                // width 10.
                ade.modifySize( bounds.getX() + (p.getX() - chX) * scaleX, bounds.getY() + (p.getY() - chY) * scaleY,
                                ade.getStoredWidth() * scaleX, ade.getStoredHeight() * scaleY );
                normalized.add( ade );
            } else {
                normalized.add( e );
            }
        }

        // Scaling is already applied at this point, so the outer group uses scale 1 and carries
        // only rotation and reflection.
        return new ShapeGroup( normalized, bounds, resolveGroupRotation( geo ), 1, 1, geo.getReflection() );
    }

    static ShapeGroup createCanvasGroup( Result result ) {
        List<DrawingElement> drawings = result.getElements();
        if( drawings.isEmpty() ) {
            return null;
        }
        ObjectSizeAndPosition geo = result.getGeometry();
        if( geo == null ) {
            return new ShapeGroup( BorderDrawingFactory.calculateBounds( drawings ), drawings );
        }
        double scaleX = geo.getScalingX();
        double scaleY = geo.getScalingY();
        Rectangle2D bounds = geo.getBounds();
        if( !isFiniteScale( scaleX ) || !isFiniteScale( scaleY ) || bounds.getWidth() <= 0 || bounds.getHeight() <= 0 ) {
            return new ShapeGroup( BorderDrawingFactory.calculateBounds( drawings ), drawings );
        }

        // The bounds are turned into child units so that the group can apply the scale itself; for
        // example, x 100 with scale 2 becomes 50.
        bounds = new Rectangle2D.Double( bounds.getX() / scaleX, bounds.getY() / scaleY, bounds.getWidth() / scaleX,
                                         bounds.getHeight() / scaleY );
        Point2D chPoint = geo.getChPosition();
        double chX = chPoint == null ? 0 : chPoint.getX();
        double chY = chPoint == null ? 0 : chPoint.getY();
        // All elements are shifted so that the child offset lands on the bounds' origin; with chX
        // 10 in the example above, the shift is 40.
        translateElements( drawings, bounds.getX() - chX, bounds.getY() - chY );
        return new ShapeGroup( drawings, bounds, resolveGroupRotation( geo ), scaleX, scaleY, geo.getReflection() );
    }

    private static double resolveGroupRotation( ObjectSizeAndPosition geo ) {
        // a reflection on a single axis inverts the direction of the rotation
        if( geo.getReflection() == DrawingReflection.HORIZONTAL || geo.getReflection() == DrawingReflection.VERTICAL ) {
            return -geo.getRotation();
        }
        return geo.getRotation();
    }

    private static boolean isFiniteScale( double scale ) {
        // NaN, infinities and zero are rejected, because the callers divide by these scales.
        return Double.isFinite( scale ) && scale != 0;
    }

    /**
     * Moves elements in place. Elements that are neither groups nor AbstractDrawingElement are
     * left where they are, and a zero offset returns at once.
     */
    private static void translateElements( List<DrawingElement> drawings, double dx, double dy ) {
        if( dx == 0 && dy == 0 ) {
            return;
        }
        AffineTransform transform = AffineTransform.getTranslateInstance( dx, dy );
        for( DrawingElement e : drawings ) {
            if( e instanceof ShapeGroup group ) {
                // Inside a nested group the offset is divided by that group's scale to express it
                // in child units; for example, dx 10 with scale 2 becomes 5. That offset is then
                // applied to both the children and the group's own position.
                double childDX = dx / group.getScaleX();
                double childDY = dy / group.getScaleY();
                translateElements( group.getElements(), childDX, childDY );
                group.modifySize( group.getPosition().getX() + childDX, group.getPosition().getY() + childDY, group.getWidth(),
                                  group.getHeight() );
            } else if( e instanceof AbstractDrawingElement ade ) {
                Point2D p = transform.transform( ade.getPosition(), null );
                // Only the position changes; the width and height stay as they are.
                ade.modifySize( p.getX(), p.getY(), ade.getWidth(), ade.getHeight() );
            }
        }
    }

    /**
     * Drops null entries before building. If nothing remains, the result is null, as with an empty
     * list in createCanvasGroup.
     */
    static ShapeGroup createNestedGroup( Iterable<? extends DrawingElement> drawings, ObjectSizeAndPosition geo ) {
        List<DrawingElement> drawingList = new ArrayList<>();
        for( DrawingElement d : drawings ) {
            if( d != null ) {
                drawingList.add( d );
            }
        }
        return createCanvasGroup( new Result( drawingList, geo ) );
    }

    /**
     * Pairs an element list with its group geometry; the list is stored as given and not copied.
     */
    static final class Result {

        private final List<DrawingElement> elements;

        private final ObjectSizeAndPosition geometry;

        Result( List<DrawingElement> elements, ObjectSizeAndPosition geometry ) {
            super();
            this.elements = elements;
            this.geometry = geometry;
        }

        List<DrawingElement> getElements() {
            return elements;
        }

        ObjectSizeAndPosition getGeometry() {
            return geometry;
        }
    }
}
