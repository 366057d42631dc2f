/*
 * Turns DrawingML shape descriptions into Java2D outlines placed in a given box. Preset names are
 * built from Apache POI's preset geometries, with adjust values from the parameter map. Stars,
 * triangles, arrows, polygons and straight connectors are drawn by hand instead. The polygon
 * builders share one pipeline: vertices are placed on a circle around the origin, stretched to the
 * box size, centered, moved to (x, y) and joined into a closed path. None of the methods keeps
 * state between calls.
 */
package com.inet.docx.view.drawing;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.sl.draw.geom.Context;
import org.apache.poi.sl.draw.geom.CustomGeometry;
import org.apache.poi.sl.draw.geom.Guide;
import org.apache.poi.sl.draw.geom.IAdjustableShape;
import org.apache.poi.sl.draw.geom.PathIf;
import org.apache.poi.sl.draw.geom.PresetGeometries;
import org.apache.poi.util.Units;

/**
 * DrawingML preset geometry and specialized geometry builders.
 */
final class DrawingPresetGeometryFactory {

    /**
     * One sub-path of a preset outline, already moved into the target box, together with the fill
     * and stroke flags that POI reports for that path.
     */
    static record PresetPathPart( //
                                  Shape shape, //
                                  boolean fillEnabled, //
                                  boolean strokeEnabled) {
    }

    private DrawingPresetGeometryFactory() {

    }

    /**
     * Builds one part per path of the named preset, scaled into the box at (x, y) of size width by
     * height. An unknown preset yields an empty list. Parameter values are used as guide formulas,
     * so a key such as "adj" overrides the preset's default adjust value of that name.
     */
    static List<PresetPathPart> createPresetPathParts( String preset, double x, double y, double width, double height, HashMap<String, String> geometricParameters ) {
        CustomGeometry geometry = PresetGeometries.getInstance().get( preset );
        if( geometry != null ) {
            // Only names found in the map are overridden; returning null leaves the preset's own
            // default in place, and a null map overrides nothing.
            IAdjustableShape adjShape = name -> {
                String fmla = geometricParameters == null ? null : geometricParameters.get( name );
                if( fmla == null ) {
                    return null;
                }
                Guide guide = new Guide();
                guide.setName( name );
                guide.setFmla( fmla );
                return guide;
            };
            ArrayList<PresetPathPart> parts = new ArrayList<>();
            for( PathIf path : geometry ) {
                double pathWidth = path.getW();
                double pathHeight = path.getH();
                double sx = 1;
                // A path without its own size (-1) is evaluated on the box measured in EMU (12700
                // per point), and the result is scaled back by points per EMU. For example, width
                // 100 gives pathWidth 1270000, and sx = 1/12700 maps it back to 100.
                if( pathWidth == -1 ) {
                    pathWidth = Units.toEMU( width );
                    sx = Units.toPoints( 1 );
                } else if( width != 0 ) {
                    sx = width / pathWidth;
                }
                double sy = 1;
                if( pathHeight == -1 ) {
                    pathHeight = Units.toEMU( height );
                    sy = Units.toPoints( 1 );
                } else if( height != 0 ) {
                    sy = height / pathHeight;
                }
                // The guides are evaluated against a rectangle at the origin with the path's own
                // size, so the transform below alone decides the final position.
                Rectangle2D.Double r2 = new Rectangle2D.Double( 0, 0, pathWidth, pathHeight );
                Shape shape = path.getPath( new Context( geometry, r2, adjShape ) );
                // Translate is set before scale, so each point is scaled first and then moved to
                // (x, y).
                AffineTransform at = new AffineTransform();
                at.translate( x, y );
                at.scale( sx, sy );
                parts.add( new PresetPathPart( at.createTransformedShape( shape ), path.isFilled(), path.isStroked() ) );
            }
            // The returned list cannot be modified.
            return List.copyOf( parts );
        }
        return List.of();
    }

    /**
     * Creates a star shape. The ratio of the inner points depends on the number of tips for 4, 5, 6, 7, 8 and 10 tips and
     * can be overridden by the "adj" parameter.
     *
     * @param edgeCount
     *            the number of tips.
     * @param x
     *            the x position of the shape.
     * @param y
     *            the y position of the shape.
     * @param width
     *            the width of the shape.
     * @param height
     *            the height of the shape.
     * @param geometricParameters
     *            the geometric parameters, may be null.
     * @return the calculated shape.
     */
    static Shape createStar( int edgeCount, double x, double y, double width, double height, HashMap<String, String> geometricParameters ) {

        // 0.75 is the inner ratio for tip counts that have no entry below.
        double innerSizeRatio = 0.75;
        switch( edgeCount ) {
            case 4:
                innerSizeRatio = 0.252;
                break;
            case 5:
                innerSizeRatio = 0.386;
                break;
            case 6:
                innerSizeRatio = 0.572;
                break;
            case 7:
                innerSizeRatio = 0.692;
                break;
            case 8:
                innerSizeRatio = 0.746;
                break;
            case 10:
                innerSizeRatio = 0.852;
                break;
            default:
        }
        // "adj" is read with or without the "val " prefix and divided by 50000, so "val 25000"
        // gives 0.5. A non-integer value makes Integer.parseInt throw.
        if( geometricParameters != null && geometricParameters.get( "adj" ) != null ) {
            String str = geometricParameters.get( "adj" );
            if( str.startsWith( "val " ) ) {
                str = str.substring( "val ".length() );
            }
            innerSizeRatio = Integer.parseInt( str ) / 50000d;
        }
        // Tips and inner corners alternate: even indices are the outer tips and odd indices the
        // inner corners. All lie on a circle of radius width / 2 around the origin, so no corner
        // is a flat edge on top.
        List<Point2D.Double> edgePoints = getEdgePointsForNEdge( edgeCount * 2, width, height, 0, false );
        // A ratio of 1 or more leaves the inner corners on the outer circle. Otherwise each odd
        // point is pulled toward the origin, which is the circle center; for 5 tips it is pulled
        // to 0.386 of the radius.
        if( innerSizeRatio < 1d ) {
            for( int i = 1; i < edgePoints.size(); i += 2 ) {
                Point2D.Double p = edgePoints.get( i );
                AffineTransform shrink = new AffineTransform( innerSizeRatio, 0, 0, innerSizeRatio, 0, 0 );
                edgePoints.set( i, (Point2D.Double)shrink.transform( p, null ) );
            }
        }
        // Stretching comes after shrinking, so the star fills the box and the ratio only sets the
        // inner corners relative to the tips.
        edgePoints = fitToBounds( edgePoints, width, height );
        edgePoints = movePoints( edgePoints, x, y );
        return createShape( edgePoints );
    }

    static Shape straightConnector( double x, double y, double width, double height, HashMap<String, String> geometricParameters ) {
        // Endpoints are fractions of the box; the map must hold startPx/startPy and endPx/endPy.
        Point2D.Double startP = getPoint( geometricParameters, width, height, "startP" );
        Point2D.Double endP = getPoint( geometricParameters, width, height, "endP" );

        Path2D.Double path = new Path2D.Double();
        path.moveTo( x + startP.getX(), y + startP.getY() );
        path.lineTo( x + endP.getX(), y + endP.getY() );

        // The head marker sits at the start point and points back along the line toward it, with
        // width and length defaulting to 9.
        appendLineEnd( path,
                       new Point2D.Double( x + startP.getX(), y + startP.getY() ),
                       new Point2D.Double( x + endP.getX(), y + endP.getY() ),
                       geometricParameters.get( "head_type" ),
                       getDouble( geometricParameters, "head_marker_width", 9 ),
                       getDouble( geometricParameters, "head_marker_length", 9 ) );

        // The tail marker is built the same way at the end point, with the two points swapped.
        appendLineEnd( path,
                       new Point2D.Double( x + endP.getX(), y + endP.getY() ),
                       new Point2D.Double( x + startP.getX(), y + startP.getY() ),
                       geometricParameters.get( "tail_type" ),
                       getDouble( geometricParameters, "tail_marker_width", 9 ),
                       getDouble( geometricParameters, "tail_marker_length", 9 ) );

        // Starts a new sub-path at the bottom-right corner of the box without drawing anything.
        path.moveTo( x + width, y + height );
        return path;
    }

    /**
     * Appends the marker for one line end to the path. A null type, "none", or a line shorter than
     * 1e-6 adds nothing, since no direction can be taken from it. "oval" adds an ellipse, "arrow"
     * and "open" add an open V, "diamond" a closed rhombus, and "stealth" and "classic" a notched
     * arrowhead. Any other non-null type becomes a closed triangle.
     */
    private static void appendLineEnd( Path2D.Double path, Point2D.Double end, Point2D.Double previous, String markerType, double markerWidth, double markerLength ) {
        if( markerType == null || "none".equalsIgnoreCase( markerType ) ) {
            return;
        }
        // (ux, uy) is the unit vector from the tip back along the line, and (px, py) is the same
        // vector turned by 90 degrees, giving the marker's width direction. For example, end
        // (0,0), previous (10,0), width 9 and length 9 give u = (1,0), p = (0,1), base (9,0), left
        // (9,4.5) and right (9,-4.5).
        double dx = previous.getX() - end.getX();
        double dy = previous.getY() - end.getY();
        double length = Math.hypot( dx, dy );
        if( length < 1e-6 ) {
            return;
        }
        double ux = dx / length;
        double uy = dy / length;
        double px = -uy;
        double py = ux;
        double half = markerWidth / 2d;
        double baseX = end.getX() + ux * markerLength;
        double baseY = end.getY() + uy * markerLength;
        // The ellipse is built around the origin, with its length along the local x axis, and then
        // moved to the midpoint of the marker length.
        if( "oval".equalsIgnoreCase( markerType ) ) {
            double cx = end.getX() + ux * markerLength / 2d;
            double cy = end.getY() + uy * markerLength / 2d;
            Ellipse2D.Double ellipse = new Ellipse2D.Double( -markerLength / 2d, -half, markerLength, markerWidth );
            // The matrix columns are u and p, so the local x axis runs along the line and the
            // local y axis across it, with translation to (cx, cy).
            AffineTransform at = new AffineTransform( ux, uy, px, py, cx, cy );
            // The false argument keeps the ellipse as its own sub-path instead of joining it to
            // the line.
            path.append( at.createTransformedShape( ellipse ), false );
            return;
        }

        double leftX = baseX + px * half;
        double leftY = baseY + py * half;
        double rightX = baseX - px * half;
        double rightY = baseY - py * half;
        // The V is left open; no closePath is called.
        if( "arrow".equalsIgnoreCase( markerType ) || "open".equalsIgnoreCase( markerType ) ) {
            path.moveTo( leftX, leftY );
            path.lineTo( end.getX(), end.getY() );
            path.lineTo( rightX, rightY );
            return;
        }

        path.moveTo( end.getX(), end.getY() );
        if( "diamond".equalsIgnoreCase( markerType ) ) {
            double midX = end.getX() + ux * markerLength / 2d;
            double midY = end.getY() + uy * markerLength / 2d;
            path.lineTo( midX + px * half, midY + py * half );
            path.lineTo( baseX, baseY );
            path.lineTo( midX - px * half, midY - py * half );
        } else if( "stealth".equalsIgnoreCase( markerType ) || "classic".equalsIgnoreCase( markerType ) ) {
            // The notch point lies 0.65 of the length from the tip, for example (5.85,0) in the
            // example above.
            path.lineTo( leftX, leftY );
            path.lineTo( end.getX() + ux * markerLength * 0.65, end.getY() + uy * markerLength * 0.65 );
            path.lineTo( rightX, rightY );
        } else {
            path.lineTo( leftX, leftY );
            path.lineTo( rightX, rightY );
        }
        // Closes the diamond, notched and triangle forms back to the tip.
        path.closePath();
    }

    /**
     * The map must be non-null. A missing key gives the default, and a non-numeric value makes
     * parseDouble throw.
     */
    private static double getDouble( HashMap<String, String> geometricParameters, String name, double defaultValue ) {
        String str = geometricParameters.get( name );
        return str == null ? defaultValue : Double.parseDouble( str );
    }

    static Shape triangle( double x, double y, double width, double height, HashMap<String, String> geometricParameters ) {
        // The apex x position is adj / 100000 of the width. A null map or a missing "adj" gives 1,
        // which puts the apex at the top-right corner. "val 50000" centers it.
        float percent = geometricParameters == null ? 1 : getPercentage( geometricParameters.get( "adj" ) );
        double factorWidth = percent * width;

        Path2D.Double path = new Path2D.Double();
        path.moveTo( x + factorWidth, y );
        path.lineTo( x + width, y + height );
        path.lineTo( x, y + height );
        path.lineTo( x + factorWidth, y );
        path.closePath();
        return path;
    }

    /**
     * The right angle sits at the bottom-left corner and the slanted side runs from the top-left
     * to the bottom-right.
     */
    static Shape rightTriangle( double x, double y, double width, double height ) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo( x, y );
        path.lineTo( x + width, y + height );
        path.lineTo( x, y + height );
        path.lineTo( x, y );
        path.closePath();
        return path;
    }

    static Shape rightArrow( double x, double y, double width, double height, HashMap<String, String> geometricParameters ) {
        Path2D.Double path = new Path2D.Double();
        // Without parameters both adjust values default to half.
        if( geometricParameters == null ) {
            geometricParameters = new HashMap<String, String>();
            geometricParameters.put( "adj1", "50000" );
            geometricParameters.put( "adj2", "50000" );
        }
        // adj1 is the shaft thickness as a share of the height, and adj2 is the head length as a
        // share of the height.
        float adj1 = getPercentage( geometricParameters.get( "adj1" ) );
        float adj2 = getPercentage( geometricParameters.get( "adj2" ) );
        // h is the gap above and below the shaft, and l is the x offset where the head starts. For
        // example, width 100, height 40 and both values at 0.5 give h = 10 (shaft from y+10 to
        // y+30) and l = 80 (head from x+80 to x+100).
        double h = (1 - adj1) / 2f * height;
        double l = width - height * adj2;
        path.moveTo( x, y + h );
        path.lineTo( x, y + height - h );
        path.lineTo( x + l, y + height - h );
        path.lineTo( x + l, y + height );
        path.lineTo( x + width, y + height / 2d );
        path.lineTo( x + l, y );
        path.lineTo( x + l, y + h );
        path.lineTo( x, y + h );
        path.closePath();
        return path;
    }

    /**
     * Creates a N-Edge shape.
     *
     * @param edge
     *            the number of edges.
     * @param x
     *            the x position of the shape.
     * @param y
     *            the y position of the shape.
     * @param width
     *            the width of the shape.
     * @param height
     *            the height of the shape.
     * @param rotation
     *            this value will rotate all edge points around the center of the shape. 0 = neutral.
     * @return the calculated shape.
     */
    static Shape getShapeWithEdge( int edge, double x, double y, double width, double height, double rotation ) {
        // With evenEdgeOnTop set, even polygons such as squares and hexagons get a flat top edge,
        // while odd ones get a vertex on top.
        return createShape( x, y, width, height, getEdgePointsForNEdge( edge, width, height, rotation, true ) );
    }

    static Shape getDiamond( double x, double y, double width, double height, double rotation ) {
        // Four vertices without the half-step offset, so one corner points up and the square
        // appears as a diamond.
        return createShape( x, y, width, height, getEdgePointsForNEdge( 4, width, height, rotation, false ) );
    }

    /**
     * Reads name+"x" and name+"y" as fractions of width and height. It returns null when the x key
     * is missing; when it is present, the y key must be too.
     */
    private static Point2D.Double getPoint( HashMap<String, String> geometricParameters, double width, double height, String name ) {
        String vStr = geometricParameters.get( name + "x" );
        if( vStr != null ) {
            double x = Double.parseDouble( vStr ) * width;
            double y = Double.parseDouble( geometricParameters.get( name + "y" ) ) * height;
            return new Point2D.Double( x, y );
        }
        return null;
    }

    /**
     * A null value gives 1 (100%). Otherwise the "val " prefix is stripped and the integer is
     * divided by 100000, so "val 25000" gives 0.25.
     */
    private static float getPercentage( String part ) {
        if( part == null ) {
            return 1;
        }
        String str = part;
        if( str.startsWith( "val " ) ) {
            str = str.substring( "val ".length() );
        }
        // must have been fixed value
        return Integer.parseInt( str ) / 100000f;
    }

    /**
     * The points must still be in the circle layout from getEdgePointsForNEdge; they are stretched
     * into a box at the origin and only then moved to (x, y).
     */
    private static Shape createShape( double x, double y, double width, double height, List<Point2D.Double> anchorPoints ) {
        anchorPoints = fitToBounds( anchorPoints, width, height );
        anchorPoints = movePoints( anchorPoints, x, y );
        return createShape( anchorPoints );
    }

    private static Shape createShape( List<Point2D.Double> anchorPoints ) {
        Path2D.Double path = new Path2D.Double();
        // The path starts at the last point and runs through the others in order. closePath then
        // returns to that last point, so every vertex is used once. The list must not be empty.
        path.moveTo( anchorPoints.get( anchorPoints.size() - 1 ).getX(), anchorPoints.get( anchorPoints.size() - 1 ).getY() );
        for( int j = 0; j < anchorPoints.size() - 1; j++ ) {
            Point2D.Double rs = anchorPoints.get( j );
            path.lineTo( rs.getX(), rs.getY() );
        }
        path.closePath();
        return path;
    }

    private static List<Point2D.Double> getEdgePointsForNEdge( int edge, double width, double height, double rotation, boolean evenEdgeOnTop ) {
        List<Point2D.Double> anchorPoints = new ArrayList<>();
        // The circle's radius comes from the width alone; fitToBounds later stretches it to the
        // real width and height.
        Point2D.Double first = new Point2D.Double( width / 2d, 0 );
        if( edge % 2 == 0 && evenEdgeOnTop ) {
            // for even edges, the first point is moved half a step so that an edge lies on top
            first = getNextPoint( first, 360d / edge / 2 );
        }
        // rotation is in radians; it is negated and converted so that it turns the start point
        // before the vertices are spread.
        if( rotation != 0 ) {
            first = getNextPoint( first, -Math.toDegrees( rotation ) );
        }
        // Each step turns the point by r degrees, and the extra 90 puts index 0 straight above the
        // center. For example, edge 6 gives r = 60 and six vertices 60 degrees apart.
        double r = 360d / edge;
        for( int i = 0; i < edge; i++ ) {
            Point2D.Double rs = getNextPoint( first, 90 + r * i );
            anchorPoints.add( rs );
        }
        return anchorPoints;
    }

    private static Point2D.Double getNextPoint( Point2D.Double first, double r ) {
        // The matrix maps (x, y) to (cos·x + sin·y, −sin·x + cos·y). For r = 90 this sends (w/2,
        // 0) to (0, −w/2), the top in screen coordinates where y points down.
        AffineTransform rotate = new AffineTransform( Math.cos( Math.toRadians( r ) ), -Math.sin( Math.toRadians( r ) ),
                                                      Math.sin( Math.toRadians( r ) ), Math.cos( Math.toRadians( r ) ), 0, 0 );
        Point2D.Double rs = new Point2D.Double();
        rotate.transform( first, rs );
        return rs;
    }

    /**
     * Scaling is done first, so the centering step works on the final extent.
     */
    private static List<Point2D.Double> fitToBounds( List<Point2D.Double> anchorPoints, double width, double height ) {
        anchorPoints = scale( anchorPoints, width, height );
        anchorPoints = moveToCenter( anchorPoints, width, height );
        return anchorPoints;
    }

    /**
     * Moves the given points into the center of the bounds with the given size.
     *
     * @param anchorPoints
     *            the points to move.
     * @param width
     *            the width of the bounds.
     * @param height
     *            the height of the bounds.
     * @return the new points.
     */
    private static List<Point2D.Double> moveToCenter( List<Point2D.Double> anchorPoints, double width, double height ) {
        Rectangle2D.Double r2d = getMinMaxPoints( anchorPoints );
        // These hold the negated center of the current bounding box; adding half the box size
        // moves that center to (width/2, height/2).
        double centerShapeX = (r2d.getMaxX() + r2d.getMinX()) / -2;
        double centerShapeY = (r2d.getMaxY() + r2d.getMinY()) / -2;

        // For example, a span from -49.5 to 49.5 with width 100 moves to 0.5..99.5, leaving a
        // half-unit margin on each side.
        anchorPoints = movePoints( anchorPoints, centerShapeX + (width / 2), centerShapeY + (height / 2) );
        return anchorPoints;
    }

    /**
     * Returns the min and max of the points as a rectangle
     *
     * @param anchorPoints
     *            the points
     * @return the rectangle
     */
    private static Rectangle2D.Double getMinMaxPoints( List<Point2D.Double> anchorPoints ) {
        // Returns the bounding box of the points, with its origin at the smallest x and y.
        double minX = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = Double.MIN_VALUE;
        for( Point2D.Double point : anchorPoints ) {
            minX = Math.min( minX, point.getX() );
            maxX = Math.max( maxX, point.getX() );
            minY = Math.min( minY, point.getY() );
            maxY = Math.max( maxY, point.getY() );
        }

        return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
    }

    private static List<Point2D.Double> scale( List<Point2D.Double> anchorPoints, double width, double height ) {
        Rectangle2D.Double r2d = getMinMaxPoints( anchorPoints );
        // Each axis is scaled about the origin so that the extent becomes size minus 1, for
        // example 99 for a width of 100. The centering step then restores the position.
        double scaleX = (width - 1) / (r2d.getMaxX() - r2d.getMinX());
        double scaleY = (height - 1) / (r2d.getMaxY() - r2d.getMinY());
        AffineTransform scale = new AffineTransform( scaleX, 0, 0, scaleY, 0, 0 );

        List<Point2D.Double> scaledPoints = new ArrayList<>();
        for( Point2D.Double point : anchorPoints ) {
            scaledPoints.add( (Point2D.Double)scale.transform( point, null ) );
        }
        return scaledPoints;
    }

    /**
     * Returns a new list of shifted copies and leaves the input list unchanged.
     */
    private static List<Point2D.Double> movePoints( List<Point2D.Double> points, double dx, double dy ) {
        AffineTransform move = new AffineTransform( 1, 0, 0, 1, dx, dy );
        List<Point2D.Double> movedPoints = new ArrayList<>();
        for( Point2D.Double point : points ) {
            movedPoints.add( (Point2D.Double)move.transform( point, null ) );
        }
        return movedPoints;
    }
}
