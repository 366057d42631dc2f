/*
 * Turns a VML fill's colors, focus, angle, method, focusposition and focussize into AWT paints for
 * gradient fills. Each path first builds color stops with VmlGradientColorStops.calculate and
 * applyMethod. Linear paths then get end points from VmlGradientGeometry and return a
 * LinearGradientPaint. Radial paths hand the stops and focus strings to VmlGradientGeometry, which
 * renders an image-based paint. Linear paths fall back to the plain first color when the bounds or
 * the computed vector cannot carry a gradient, and the class keeps no state.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.UnitNumber;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.STFillMethod;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;

import javax.annotation.Nonnull;

/**
 * Creates AWT paints for VML gradients.
 */
final class VmlGradientPaintFactory {

    private VmlGradientPaintFactory() {
        // utility
    }

    /**
     * Uses the corner-to-edge end points, which stretch with the bounds' aspect ratio.
     */
    static @Nonnull Paint createLinearGradientPaint( @Nonnull CTFill ctFill,
                                                     @Nonnull Rectangle2D bounds,
                                                     @Nonnull Color color,
                                                     @Nonnull Color color2 ) {
        return createLinearGradientPaint( ctFill, bounds, color, color2, false );
    }

    /**
     * Uses the center-based axis, whose direction ignores the bounds' aspect ratio.
     */
    static @Nonnull Paint createUnscaledLinearGradientPaint( @Nonnull CTFill ctFill,
                                                             @Nonnull Rectangle2D bounds,
                                                             @Nonnull Color color,
                                                             @Nonnull Color color2 ) {
        return createLinearGradientPaint( ctFill, bounds, color, color2, true );
    }

    private static @Nonnull Paint createLinearGradientPaint( @Nonnull CTFill ctFill,
                                                             @Nonnull Rectangle2D bounds,
                                                             @Nonnull Color color,
                                                             @Nonnull Color color2,
                                                             boolean unscaled ) {
        // Non-finite bounds, or bounds with zero or negative size, give the solid first color,
        // since a Color is itself a Paint.
        if( !hasUsableGradientBounds( bounds ) ) {
            return color;
        }
        VmlGradientColorStops intermediateColor = null;
        if( ctFill.isSetColors() ) {
            intermediateColor = VmlGradientColorStops.parse( ctFill.getColors() );
        }
        double focus = 0;
        if( ctFill.isSetFocus() ) {
            // Here focus is parsed as a fraction, as in the radial paths, and its flag is
            // isSetFocus().
            focus = VmlFillValueParser.parseFraction( ctFill.getFocus(), 0, "focus" );
        }
        // Without an angle the gradient uses 0°, which runs vertically along the left edge.
        BigDecimal angle = BigDecimal.ZERO;
        if( ctFill.isSetAngle() ) {
            angle = ctFill.getAngle();
        }
        STFillMethod.Enum method = ctFill.getMethod();

        // Unlike the radial paths, the flag passed here is isSetFocus() itself, so a set focus of
        // 0 or 1 still counts as set.
        VmlGradientColorStops colorStops = VmlGradientColorStops.calculate( intermediateColor, color, color2, ctFill.isSetFocus(), focus );
        colorStops = VmlGradientColorStops.applyMethod( method, colorStops );

        Point2D[] pointPair = unscaled
                ? VmlGradientGeometry.calculateUnscaledLinearGradientPositions( angle.doubleValue(), bounds )
                : VmlGradientGeometry.calculateLinearGradientPositions( angle.doubleValue(), bounds );
        // The pair is swapped, so the geometry's end point becomes the paint's start. At 0° the
        // first stop color sits at the bottom-left corner and the last at the top-left.
        Point2D startPoint = pointPair[1];
        Point2D endPoint = pointPair[0];
        // LinearGradientPaint rejects equal start and end points with an IllegalArgumentException,
        // and NaN or infinite points cannot be drawn, so both cases fall back to the solid color.
        if( !hasUsableGradientVector( startPoint, endPoint ) ) {
            return color;
        }

        return new LinearGradientPaint( (float)startPoint.getX(),
                (float)startPoint.getY(),
                (float)endPoint.getX(),
                (float)endPoint.getY(),
                colorStops.getFractions(),
                colorStops.getColors() );
    }

    private static boolean hasUsableGradientBounds( @Nonnull Rectangle2D bounds ) {
        return Double.isFinite( bounds.getX() )
                && Double.isFinite( bounds.getY() )
                && Double.isFinite( bounds.getWidth() )
                && Double.isFinite( bounds.getHeight() )
                && bounds.getWidth() > 0
                && bounds.getHeight() > 0;
    }

    private static boolean hasUsableGradientVector( @Nonnull Point2D start, @Nonnull Point2D end ) {
        return Double.isFinite( start.getX() )
                && Double.isFinite( start.getY() )
                && Double.isFinite( end.getX() )
                && Double.isFinite( end.getY() )
                && (start.getX() != end.getX() || start.getY() != end.getY());
    }

    /**
     * Uses the fill's own focusposition attribute.
     */
    static @Nonnull Paint createRadialGradientPaint( @Nonnull CTFill ctFill, @Nonnull Rectangle2D bounds, @Nonnull Color color, @Nonnull Color color2 ) {
        return createRadialGradientPaint( ctFill, bounds, color, color2, ctFill.getFocusposition() );
    }

    /**
     * Renders the gradient along the shape's outline instead of its bounding rectangle; no bounds
     * check or solid-color fallback is applied here.
     */
    static @Nonnull Paint createShapeRadialGradientPaint( @Nonnull CTFill ctFill,
                                                          @Nonnull Shape shape,
                                                          @Nonnull Color color,
                                                          @Nonnull Color color2 ) {
        VmlGradientColorStops colorStops = createRadialColorStops( ctFill, color, color2 );
        String focusValue = ctFill.isSetFocus() ? ctFill.getFocus() : null;
        double focus = VmlFillValueParser.parseFraction( focusValue, 0, "focus" );
        // focusSet is true only for a parsed focus strictly between -1 and 1 and nonzero: 0.5 and
        // -0.5 count, while 0, 1 and -1 do not.
        boolean focusSet = Math.abs( focus ) > 0 && Math.abs( focus ) < 1;
        return VmlGradientGeometry.createShapeRadialGradientPaint( shape, colorStops, ctFill.getFocusposition(), ctFill.getFocussize(), focusSet );
    }

    /**
     * Passes the fixed value "50%,50%" instead of the fill's focusposition; every other attribute
     * is read as in the bounds-based radial path.
     */
    static @Nonnull Paint createCenteredRadialGradientPaint( @Nonnull CTFill ctFill, @Nonnull Rectangle2D bounds, @Nonnull Color color, @Nonnull Color color2 ) {
        return createRadialGradientPaint( ctFill, bounds, color, color2, "50%,50%" );
    }

    private static @Nonnull Paint createRadialGradientPaint( @Nonnull CTFill ctFill,
                                                             @Nonnull Rectangle2D bounds,
                                                             @Nonnull Color color,
                                                             @Nonnull Color color2,
                                                             String focusposition ) {
        // focus and focusSet are derived here with the same rule that createRadialColorStops
        // applies for the stops.
        String focussize = ctFill.getFocussize();
        String focusValue = ctFill.isSetFocus() ? ctFill.getFocus() : null;
        double focus = VmlFillValueParser.parseFraction( focusValue, 0, "focus" );
        boolean focusSet = Math.abs( focus ) > 0 && Math.abs( focus ) < 1;

        VmlGradientColorStops colorStops = createRadialColorStops( ctFill, color, color2 );
        return VmlGradientGeometry.createRectangularRadialGradientPaint( bounds, colorStops, focusposition, focussize, focusSet );
    }

    /**
     * The colors attribute is parsed only when set; otherwise calculate receives null and works
     * from the two given colors alone.
     */
    private static @Nonnull VmlGradientColorStops createRadialColorStops( @Nonnull CTFill ctFill, @Nonnull Color color, @Nonnull Color color2 ) {
        VmlGradientColorStops intermediateColor = null;
        if( ctFill.isSetColors() ) {
            intermediateColor = VmlGradientColorStops.parse( ctFill.getColors() );
        }

        String focusValue = ctFill.isSetFocus() ? ctFill.getFocus() : null;
        double focus = VmlFillValueParser.parseFraction( focusValue, 0, "focus" );
        boolean focusSet = Math.abs( focus ) > 0 && Math.abs( focus ) < 1;

        VmlGradientColorStops colorStops = VmlGradientColorStops.calculate( intermediateColor, color, color2, focusSet, focus );
        return VmlGradientColorStops.applyMethod( ctFill.getMethod(), colorStops );
    }
}
