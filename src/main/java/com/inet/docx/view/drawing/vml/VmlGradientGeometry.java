/*
 * Computes gradient geometry for VML fills: start and end points for linear gradients, and
 * pre-rendered ARGB images for radial-style gradients, each wrapped in a RectangularGradientPaint
 * over a copy of the given bounds. Radial images are built in one of two ways: per pixel, from a
 * rectangular distance to a focus rectangle, or by filling 257 shrinking copies of the shape from
 * full size down to the focus rectangle. Both image builders read focusposition and focussize
 * through VmlFillValueParser and sample the supplied color stops. They reverse the color position
 * unless the caller passes focusSet. The methods keep no state.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.RectangularGradientPaint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Geometry helpers for VML gradient paint creation.
 */
final class VmlGradientGeometry {

    /**
     * No instances; every member is static.
     */
    private VmlGradientGeometry() {
        // utility
    }

    /**
     * Returns the point at the parsed fractions of the bounds, measured from its top-left corner;
     * null, blank or malformed input gives the bounds center. Example: bounds x=10, y=20, 100x50
     * and parts that parse to 0.25 and 1 give (35, 70).
     */
    static @Nonnull Point2D parseRadialCenter( @Nullable String focusposition, @Nonnull Rectangle2D bounds ) {
        double centerX = bounds.getCenterX();
        double centerY = bounds.getCenterY();
        if( focusposition == null || focusposition.trim().isEmpty() ) {
            return new Point2D.Double( centerX, centerY );
        }
        String[] split = focusposition.split( "," );
        // Exactly two comma-separated parts are required, so "0.5" or "0.1,0.2,0.3" log a warning
        // and fall back to the center.
        if( split.length != 2 ) {
            Util.LOGGER.warn( "Invalid VML focusposition value '" + focusposition + "'. Fallback: shape center for radial gradient" );
            return new Point2D.Double( centerX, centerY );
        }
        double relativeX = VmlFillValueParser.parseFraction( split[0], 0.5, "focusposition.x" );
        double relativeY = VmlFillValueParser.parseFraction( split[1], 0.5, "focusposition.y" );
        centerX = bounds.getX() + bounds.getWidth() * relativeX;
        centerY = bounds.getY() + bounds.getHeight() * relativeY;
        return new Point2D.Double( centerX, centerY );
    }

    /**
     * Shrinks half the shorter side by the larger focussize part. Example: bounds 100x50 give base
     * 25, and parts 0.4 and 0.2 give factor 0.4 and radius 15. A factor of 1 still leaves 10%
     * (2.5), and the result is never below 1.
     */
    static float calculateRadialRadius( @Nullable String focussize, @Nonnull Rectangle2D bounds ) {
        // The floor of 1 keeps the radius positive for zero-size or tiny bounds.
        double baseRadius = Math.max( 1, Math.min( bounds.getWidth(), bounds.getHeight() ) / 2 );
        if( focussize == null || focussize.trim().isEmpty() ) {
            return (float)baseRadius;
        }
        String[] split = focussize.split( "," );
        if( split.length != 2 ) {
            Util.LOGGER.warn( "Invalid VML focussize value '" + focussize + "'. Fallback: default radial radius" );
            return (float)baseRadius;
        }
        double relativeX = VmlFillValueParser.parseFraction( split[0], 0, "focussize.x" );
        double relativeY = VmlFillValueParser.parseFraction( split[1], 0, "focussize.y" );
        double sizeFactor = Math.max( 0, Math.min( 1, Math.max( relativeX, relativeY ) ) );
        double radius = baseRadius * Math.max( 0.1, 1 - sizeFactor );
        return (float)Math.max( 1, radius );
    }

    /**
     * Fills an image pixel by pixel, coloring each pixel by how far it lies outside the focus
     * rectangle, so the color contours are rectangles nested around that rectangle.
     */
    static @Nonnull Paint createRectangularRadialGradientPaint( @Nonnull Rectangle2D bounds,
                                                                @Nonnull VmlGradientColorStops colorStops,
                                                                @Nullable String focusposition,
                                                                @Nullable String focussize,
                                                                boolean focusSet ) {
        // Image size follows the bounds in whole pixels but is held to 16..1024 per axis: a box
        // 0.3 wide gives 16, and a box 2000 wide gives 1024.
        int imageWidth = Math.max( 16, Math.min( 1024, (int)Math.round( Math.max( 1, bounds.getWidth() ) ) ) );
        int imageHeight = Math.max( 16, Math.min( 1024, (int)Math.round( Math.max( 1, bounds.getHeight() ) ) ) );
        // focusposition gives the focus rectangle's top-left corner and focussize its width and
        // height, both as fractions of the image; the defaults passed for missing parts are 0.
        double[] focusPos = VmlFillValueParser.parseFractionPair( focusposition, 0, 0, "focusposition" );
        double[] focusSize = VmlFillValueParser.parseFractionPair( focussize, 0, 0, "focussize" );

        double focusLeft = VmlFillValueParser.clamp( focusPos[0], 0, 1 );
        double focusTop = VmlFillValueParser.clamp( focusPos[1], 0, 1 );
        double focusWidth = VmlFillValueParser.clamp( focusSize[0], 0, 1 );
        double focusHeight = VmlFillValueParser.clamp( focusSize[1], 0, 1 );
        // Clamping ends a focus rectangle that runs past the edge at 1; for example, left 0.8 with
        // width 0.5 gives right 1.
        double focusRight = VmlFillValueParser.clamp( focusLeft + focusWidth, 0, 1 );
        double focusBottom = VmlFillValueParser.clamp( focusTop + focusHeight, 0, 1 );
        // An empty focus rectangle is widened by 1/max(32, image size). With imageWidth 16 and
        // focusLeft 0.5, focusRight becomes 0.53125; at focusLeft 1 it stays 1.
        if( focusRight <= focusLeft ) {
            focusRight = Math.min( 1, focusLeft + 1d / Math.max( 32, imageWidth ) );
        }
        if( focusBottom <= focusTop ) {
            focusBottom = Math.min( 1, focusTop + 1d / Math.max( 32, imageHeight ) );
        }

        BufferedImage image = new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB );
        for( int y = 0; y < imageHeight; y++ ) {
            // Dividing by size minus one maps the first and last rows and columns to exactly 0 and
            // 1, so the outermost pixels reach distance 1.
            double relativeY = y / Math.max( 1, imageHeight - 1d );
            for( int x = 0; x < imageWidth; x++ ) {
                double relativeX = x / Math.max( 1, imageWidth - 1d );
                double distance = calculateRectangularGradientDistance( relativeX, relativeY, focusLeft, focusTop, focusRight, focusBottom );
                // Without focusSet the position is reversed, so the focus rectangle takes the last
                // stop color and the image edges the first.
                double colorPosition = focusSet ? distance : 1 - distance;
                Color color = colorStops.sample( colorPosition );
                image.setRGB( x, y, color.getRGB() );
            }
        }
        return new RectangularGradientPaint( image, new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() ) );
    }

    /**
     * Uses the shape's own outline as the contour: the shape is fitted into the image and filled
     * repeatedly at shrinking sizes. Pixels outside the shape keep the zero (fully transparent)
     * value of a new ARGB image.
     */
    static @Nonnull Paint createShapeRadialGradientPaint( @Nonnull Shape shape,
                                                          @Nonnull VmlGradientColorStops colorStops,
                                                          @Nullable String focusposition,
                                                          @Nullable String focussize,
                                                          boolean focusSet ) {
        Rectangle2D bounds = shape.getBounds2D();
        int imageWidth = Math.max( 16, Math.min( 1024, (int)Math.round( Math.max( 1, bounds.getWidth() ) ) ) );
        int imageHeight = Math.max( 16, Math.min( 1024, (int)Math.round( Math.max( 1, bounds.getHeight() ) ) ) );
        double[] focusPos = VmlFillValueParser.parseFractionPair( focusposition, 0, 0, "focusposition" );
        double[] focusSize = VmlFillValueParser.parseFractionPair( focussize, 0, 0, "focussize" );

        double focusLeft = VmlFillValueParser.clamp( focusPos[0], 0, 1 );
        double focusTop = VmlFillValueParser.clamp( focusPos[1], 0, 1 );
        double focusWidth = VmlFillValueParser.clamp( focusSize[0], 0, 1 );
        double focusHeight = VmlFillValueParser.clamp( focusSize[1], 0, 1 );

        // AffineTransform applies the later translate first, so the bounds' top-left corner moves
        // to (0,0) and is then scaled by image size over bounds size. The 1e-9 floor avoids
        // dividing by a zero width or height.
        double scaleX = imageWidth / Math.max( 1e-9, bounds.getWidth() );
        double scaleY = imageHeight / Math.max( 1e-9, bounds.getHeight() );
        AffineTransform toImage = new AffineTransform();
        toImage.scale( scaleX, scaleY );
        toImage.translate( -bounds.getX(), -bounds.getY() );
        Shape imageShape = toImage.createTransformedShape( shape );

        BufferedImage image = new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphics = image.createGraphics();
        // Src replaces pixels, alpha included, instead of blending, so each smaller contour fully
        // overwrites the larger one beneath it even when stop colors are translucent.
        graphics.setComposite( AlphaComposite.Src );

        // Index 0..256 gives 257 fills, with contour running from 1 (the whole shape) down to 0
        // (the shape squeezed into the focus rectangle).
        int steps = 256;
        for( int index = 0; index <= steps; index++ ) {
            double contour = 1 - index / (double)steps;
            // Each contour interpolates linearly between the full image box and the focus box.
            // Example: a 100-pixel-wide image with focusLeft 0.5, focusWidth 0.2 and contour 0.5
            // gives left 25 and width 60.
            double targetLeft = imageWidth * focusLeft * (1 - contour);
            double targetTop = imageHeight * focusTop * (1 - contour);
            double targetWidth = imageWidth * (contour + focusWidth * (1 - contour));
            double targetHeight = imageHeight * (contour + focusHeight * (1 - contour));
            // At contour 0 a zero focus width or height would collapse the box, so both sides are
            // reset to at most one pixel and the last fill keeps a size.
            if( targetWidth <= 0 || targetHeight <= 0 ) {
                targetWidth = 1 / Math.max( 1, scaleX );
                targetHeight = 1 / Math.max( 1, scaleY );
            }

            // Built as translate then scale, so the image-space shape is first scaled to the
            // target size and then moved to the target corner.
            AffineTransform contourTransform = new AffineTransform();
            contourTransform.translate( targetLeft, targetTop );
            contourTransform.scale( targetWidth / imageWidth, targetHeight / imageHeight );
            double colorPosition = focusSet ? contour : 1 - contour;
            graphics.setColor( colorStops.sample( colorPosition ) );
            graphics.fill( contourTransform.createTransformedShape( imageShape ) );
        }
        graphics.dispose();
        return new RectangularGradientPaint( image, new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() ) );
    }

    /**
     * Returns a corner of the bounds and a point on an edge. The degree is normalized to 0..360.
     * res is the position within the current 45° sector, 0 on multiples of 45. Example: 30° gives
     * res 0.667, start (0,0) and end (0.667,1). 60° gives end (1,0.667). 90° gives
     * end (1,0).
     */
    static @Nonnull Point2D[] calculateLinearGradientPositions( double degree, @Nonnull Rectangle2D bounds ) {
        Point2D[] points = new Point2D[2];

        // Java's % keeps the sign, so -30 stays -30 and is shifted to 330; 360 and 720 become 0.
        degree = degree % 360;
        if( degree < 0 ) {
            degree = 360 + degree;
        }
        // Examples: 200° gives 20/45 = 0.444, and 300° gives 30/45 = 0.667.
        double res = degree % 45 == 0 ? 0 : degree % 45 / 45;

        Point2D startPoint;
        Point2D endPoint;
        // 0° runs straight down the left edge, from the top-left to the bottom-left corner.
        if( degree == 0 ) {
            startPoint = mapNormalizedPoint( bounds, 0, 0 );
            endPoint = mapNormalizedPoint( bounds, 0, 1 );
        } else if( degree <= 90 ) {
            startPoint = mapNormalizedPoint( bounds, 0, 0 );
            if( degree < 45 ) {
                endPoint = mapNormalizedPoint( bounds, Math.abs( res ), 1 );
            } else if( degree == 45 ) {
                endPoint = mapNormalizedPoint( bounds, 1, 1 );
            } else {
                endPoint = mapNormalizedPoint( bounds, 1, (90 - degree) / 45 );
            }
        } else if( degree <= 180 ) {
            // Up to 180° the gradient starts at bottom-left; for example, 150° ends at (0.667, 0)
            // on the top edge.
            startPoint = mapNormalizedPoint( bounds, 0, 1 );
            if( degree < 135 ) {
                endPoint = mapNormalizedPoint( bounds, 1, 1 - Math.abs( res ) );
            } else if( degree == 135 ) {
                endPoint = mapNormalizedPoint( bounds, 1, 0 );
            } else {
                endPoint = mapNormalizedPoint( bounds, (180 - degree) / 45, 0 );
            }
        } else if( degree <= 270 ) {
            // Up to 270° the gradient starts at bottom-right; for example, 200° ends at (0.556, 0)
            // on the top edge.
            startPoint = mapNormalizedPoint( bounds, 1, 1 );
            if( degree < 225 ) {
                endPoint = mapNormalizedPoint( bounds, 1 - Math.abs( res ), 0 );
            } else if( degree == 225 ) {
                endPoint = mapNormalizedPoint( bounds, 0, 0 );
            } else {
                endPoint = mapNormalizedPoint( bounds, 0, (degree - 225) / 45 );
            }
        } else {
            // Above 270° the gradient starts at top-right; for example, 300° ends at (0, 0.667)
            // and 330° at (0.333, 1).
            startPoint = mapNormalizedPoint( bounds, 1, 0 );
            if( degree < 315 ) {
                endPoint = mapNormalizedPoint( bounds, 0, Math.abs( res ) );
            } else if( degree == 315 ) {
                endPoint = mapNormalizedPoint( bounds, 0, 1 );
            } else {
                endPoint = mapNormalizedPoint( bounds, (degree - 315) / 45, 1 );
            }
        }
        points[0] = startPoint;
        points[1] = endPoint;
        return points;
    }

    /**
     * Turns a point given as 0..1 fractions of the bounds into absolute coordinates, so (0.5, 0.5)
     * is the bounds center.
     */
    private static @Nonnull Point2D mapNormalizedPoint( @Nonnull Rectangle2D bounds, double x, double y ) {
        return new Point2D.Double( bounds.getMinX() + bounds.getWidth() * x,
                                   bounds.getMinY() + bounds.getHeight() * y );
    }

    /**
     * The gradient direction vector is not scaled with the shape aspect ratio.
     * The gradient axis goes through the center, and its half-length is the distance from the center
     * to the nearest box edge along the direction.
     */
    static @Nonnull Point2D[] calculateUnscaledLinearGradientPositions( double degree, @Nonnull Rectangle2D bounds ) {
        // sin and cos make 0° point along +y (down) and 90° along +x. Example: bounds 100x50 at
        // 45° give half-lengths 70.7 and 35.4; the smaller wins, so both ends lie 25 from the
        // center on each axis and touch the top and bottom edges.
        double radians = Math.toRadians( degree );
        double directionX = Math.sin( radians );
        double directionY = Math.cos( radians );

        // A direction component near zero gives an infinite half-length on that axis, so the other
        // axis alone decides; at 0° the axis spans the full height.
        double halfLengthX = Math.abs( directionX ) < 1e-12 ? Double.POSITIVE_INFINITY : bounds.getWidth() / (2d * Math.abs( directionX ));
        double halfLengthY = Math.abs( directionY ) < 1e-12 ? Double.POSITIVE_INFINITY : bounds.getHeight() / (2d * Math.abs( directionY ));
        double halfLength = Math.min( halfLengthX, halfLengthY );

        double centerX = bounds.getCenterX();
        double centerY = bounds.getCenterY();
        Point2D start = new Point2D.Double( centerX - directionX * halfLength, centerY - directionY * halfLength );
        Point2D end = new Point2D.Double( centerX + directionX * halfLength, centerY + directionY * halfLength );
        return new Point2D[] { start, end };
    }

    /**
     * Returns 0 inside the focus rectangle and rises linearly to 1 at the image edge, taking the
     * largest of the four side distances. Example: a horizontal focus range of 0.25..0.75 and x =
     * 0.1 give (0.25 - 0.1) / 0.25 = 0.6.
     */
    private static double calculateRectangularGradientDistance( double x,
                                                                double y,
                                                                double focusLeft,
                                                                double focusTop,
                                                                double focusRight,
                                                                double focusBottom ) {
        // The 1e-6 floor keeps the divisor nonzero when the focus rectangle touches that edge.
        double leftDistance = x < focusLeft ? (focusLeft - x) / Math.max( focusLeft, 1e-6 ) : 0;
        double rightDistance = x > focusRight ? (x - focusRight) / Math.max( 1 - focusRight, 1e-6 ) : 0;
        double topDistance = y < focusTop ? (focusTop - y) / Math.max( focusTop, 1e-6 ) : 0;
        double bottomDistance = y > focusBottom ? (y - focusBottom) / Math.max( 1 - focusBottom, 1e-6 ) : 0;
        return VmlFillValueParser.clamp( Math.max( Math.max( leftDistance, rightDistance ), Math.max( topDistance, bottomDistance ) ), 0, 1 );
    }
}
