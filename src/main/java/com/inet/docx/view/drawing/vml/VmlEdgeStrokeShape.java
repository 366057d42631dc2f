/*
 * Builds a stroke-only multiline shape that traces one edge of a reference shape's box, either as
 * a straight line or as a sine wave. The constructor copies the reference's position, size,
 * rotation and reflection, then adds the path built by createPath and sets color, width and line
 * style on the stroke data. The path is expressed in fractions of the box size, so it lines up
 * with the copied bounds.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Paint;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

final class VmlEdgeStrokeShape extends SimpleShape {

    VmlEdgeStrokeShape( SimpleShape reference, VmlWordBorderDefinition.Side side, double inset, double shiftX, double shiftY,
                        double widthPt, LineStyle lineStyle, Paint color, boolean waved ) {
        super( ShapeType.multiline.name(), new Rectangle2D.Double( reference.getPosition().getX(), reference.getPosition().getY(), reference.getWidth(), reference.getHeight() ), reference.getRotation(), 1, 1, reference.getReflection() );
        addMultiLine( createPath( reference, side, inset, shiftX, shiftY, widthPt, waved ), false, true );
        setNoFill( true );
        setBgColor( null );
        getBasicStrokeData().setBorderColor( color );
        // The width arrives in points but the stroke data stores twips.
        getBasicStrokeData().setBorderLineWidth( Util.convertPointToTwips( widthPt ) );
        getBasicStrokeData().setLineStyle( lineStyle );
        getBasicStrokeData().setPaintBorders( true );
    }

    private static Path2D.Double createPath( SimpleShape reference, VmlWordBorderDefinition.Side side, double inset, double shiftX, double shiftY,
                                             double widthPt, boolean waved ) {
        double x = Util.convertTwipsToPoint( reference.getPosition().getX() );
        double y = Util.convertTwipsToPoint( reference.getPosition().getY() );
        // The 1e-6 floor keeps the normalisation below from dividing by zero when the reference
        // has zero width or height.
        double width = Math.max( 1e-6, Util.convertTwipsToPoint( reference.getWidth() ) );
        double height = Math.max( 1e-6, Util.convertTwipsToPoint( reference.getHeight() ) );
        boolean horizontal = ( side == VmlWordBorderDefinition.Side.TOP || side == VmlWordBorderDefinition.Side.BOTTOM );
        double fixed;
        // The fixed coordinate is the edge moved inward by inset. Bottom and right subtract inset,
        // so a positive inset always points into the box.
        if( side == VmlWordBorderDefinition.Side.TOP ) {
            fixed = y + inset + shiftY;
        } else if( side == VmlWordBorderDefinition.Side.BOTTOM ) {
            fixed = y + height - inset + shiftY;
        } else if( side == VmlWordBorderDefinition.Side.LEFT ) {
            fixed = x + inset + shiftX;
        } else {
            fixed = x + width - inset + shiftX;
        }

        double start = horizontal ? x + shiftX : y + shiftY;
        double length = horizontal ? width : height;
        Path2D.Double path = new Path2D.Double();
        // Waved lines take one step per 4pt, but at least 16. For example, a 100pt edge gives
        // ceil(25) = 25 steps. A straight line needs only its two end points.
        int steps = waved ? Math.max( 16, (int)Math.ceil( length / 4 ) ) : 1;
        double amplitude = waved ? Math.max( 0.25, widthPt * 0.5 ) : 0;
        for( int i = 0; i <= steps; i++ ) {
            double t = i / (double)steps;
            double position = start + length * t;
            // With amplitude 0 the wave term vanishes. Otherwise a 100pt edge gets max(2, 8.33) =
            // 8.33 full sine cycles.
            double wave = amplitude * Math.sin( t * Math.PI * 2 * Math.max( 2, length / 12.0 ) );
            double posX = horizontal ? position : fixed + wave;
            double posY = horizontal ? fixed + wave : position;
            // path coordinates are relative to the shape size
            double ux = ( posX - x ) / width;
            double uy = ( posY - y ) / height;
            if( i == 0 ) {
                path.moveTo( ux, uy );
            } else {
                path.lineTo( ux, uy );
            }
        }
        return path;
    }
}
