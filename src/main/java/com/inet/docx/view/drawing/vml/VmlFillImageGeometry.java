/*
 * Computes the rectangle an image fill is drawn into. It starts from the shape bounds, shifts them
 * by the fill position, scales them by the requested fill size relative to the drawing content
 * size, then shifts them back by the origin. The size comes from the fill size attribute if set,
 * else from the image pixel dimensions times 15, else the content size. The aspect setting may
 * then adjust it.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.vml.CTFill;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Calculates the target bounds for VML image fills.
 */
final class VmlFillImageGeometry {

    private VmlFillImageGeometry() {
        // static helper
    }

    static @Nonnull Rectangle2D calculateImageBounds( CTFill vmlFill, Rectangle2D bounds,
                                                      DrawingContent dc, @Nullable SerializableImage image ) {
        // Defaulting to the content size gives a zoom factor of 1 below, so the bounds are not
        // scaled.
        Point2D size = new Point2D.Double( dc.getWidth().getValue(), dc.getHeight().getValue() );
        if( vmlFill.isSetSize() ) {
            String[] sizes = vmlFill.getSize().split( "," );

            // Exactly two comma-separated parts are required; any other count logs a warning and
            // keeps the content size.
            if( sizes.length == 2 ) {
                size = new Point2D.Double(
                    parseSizeComponent( sizes[0], dc.getWidth().getValue(), "fill.size.x" ),
                    parseSizeComponent( sizes[1], dc.getHeight().getValue(), "fill.size.y" ) );
            } else {
                Util.LOGGER.warn( "VML fill size can not be read, the value was " + vmlFill.getSize() );
            }
        } else if( image != null ) {
            // Each image pixel counts as 15 units; for example, a 100x50 image gives 1500x750.
            size = new Point2D.Double( image.getWidth() * 15d, image.getHeight() * 15d );
        }

        // The origin defaults to the center (0.5,0.5), so by default the image is centered on the
        // position point.
        double[] coordinatexy = VmlFillValueParser.parseFractionPair(
            vmlFill.isSetOrigin() ? vmlFill.getOrigin() : null, 0.5, 0.5, "fill.origin" );
        Point2D origin = new Point2D.Double( coordinatexy[0], coordinatexy[1] );

        coordinatexy = VmlFillValueParser.parseFractionPair(
            vmlFill.isSetPosition() ? vmlFill.getPosition() : null, 0.0, 0.0, "fill.position" );
        Point2D position = new Point2D.Double( coordinatexy[0], coordinatexy[1] );
        // The position is a fraction of the bounds; for example, 0.25,0 with width 400 moves x
        // right by 100.
        if( position.getX() != 0 || position.getY() != 0 ) {
            double ms_width = position.getX() * bounds.getWidth();
            double ms_heigh = position.getY() * bounds.getHeight();
            bounds = new Rectangle2D.Double( bounds.getX() + ms_width, bounds.getY() + ms_heigh, bounds.getWidth(), bounds.getHeight() );
        }

        size = applyAspectRatio( vmlFill, size, image );

        // The size relative to the content size scales the bounds; for example, content width 2000
        // and size 1000 halve the bounds width.
        if( dc.getWidth().getValue() != size.getX() || dc.getHeight().getValue() != size.getY() ) {
            double zoomx = size.getX() / dc.getWidth().getValue();
            double zoomy = size.getY() / dc.getHeight().getValue();

            bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth() * zoomx, bounds.getHeight() * zoomy );
        }

        // The origin is subtracted after scaling, so it is a fraction of the scaled bounds; for
        // example, 0.5 on a scaled width of 300 moves left by 150.
        if( origin.getX() != 0 || origin.getY() != 0 ) {
            double ms_width = origin.getX() * bounds.getWidth();
            double ms_heigh = origin.getY() * bounds.getHeight();
            bounds = new Rectangle2D.Double( bounds.getX() - ms_width, bounds.getY() - ms_heigh, bounds.getWidth(), bounds.getHeight() );
        }
        return bounds;
    }

    /**
     * Percent or 'f' suffixed values are fractions of the shape size ("50%" of 2000 gives 1000);
     * anything else is parsed as an absolute value.
     */
    private static double parseSizeComponent( @Nonnull String value, double shapeSize, @Nonnull String property ) {
        String trimmed = value.trim();
        if( trimmed.endsWith( "%" ) || trimmed.endsWith( "f" ) || trimmed.endsWith( "F" ) ) {
            return VmlFillValueParser.parseFraction( trimmed, 0.0, property ) * shapeSize;
        }
        return ParseOperations.handleValues( trimmed );
    }

    /**
     * Aspect 2 fits the image inside the size, and aspect 3 covers it. For example, a 1500x750
     * image (ratio 2) in a 1000x1000 size gives 1000x500 for fit and 2000x1000 for cover. Other
     * values, a missing image or non-positive sizes leave the size unchanged.
     */
    private static @Nonnull Point2D applyAspectRatio( @Nonnull CTFill vmlFill, @Nonnull Point2D size, @Nullable SerializableImage image ) {
        if( image == null || !vmlFill.isSetAspect() ) {
            return size;
        }

        double imageWidth = image.getWidth() * 15d;
        double imageHeight = image.getHeight() * 15d;
        double fillWidth = size.getX();
        double fillHeight = size.getY();
        if( imageWidth <= 0 || imageHeight <= 0 || fillWidth <= 0 || fillHeight <= 0 ) {
            return size;
        }

        double imageAspect = imageWidth / imageHeight;
        double fillAspect = fillWidth / fillHeight;
        switch( vmlFill.getAspect().intValue() ) {
        case 2: // fit inside the requested size
            if( imageAspect > fillAspect ) {
                return new Point2D.Double( fillWidth, fillWidth / imageAspect );
            }
            return new Point2D.Double( fillHeight * imageAspect, fillHeight );
        case 3: // cover the requested size
            if( imageAspect > fillAspect ) {
                return new Point2D.Double( fillHeight * imageAspect, fillHeight );
            }
            return new Point2D.Double( fillWidth, fillWidth / imageAspect );
        default:
            return size;
        }
    }
}
