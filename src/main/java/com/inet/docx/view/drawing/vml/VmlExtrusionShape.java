/*
 * Draws an extrusion body as a SimpleShape. It copies type, position, size, rotation, scale and
 * reflection from the source shape, but getShape returns the precomputed body outline. Solid
 * extrusions are filled with the body color and outlined in a darker shade; non-solid ones are
 * only outlined in the body color.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

/**
 * Renders the side body of a VML extrusion.
 */
final class VmlExtrusionShape extends SimpleShape {

    private final Shape extrusionShape;

    VmlExtrusionShape( @Nonnull SimpleShape source, @Nonnull Shape extrusionShape, @Nonnull Color extrusionColor,
                       boolean solidExtrusion, double extrusionEdge ) {
        super( source.getType().name(),
               new Rectangle2D.Double( source.getPosition().getX(), source.getPosition().getY(), source.getWidth(), source.getHeight() ),
               source.getRotation(), source.getScaleX(), source.getScaleY(), source.getReflection() );
        this.extrusionShape = extrusionShape;
        setBgColor( solidExtrusion ? extrusionColor : null );
        setNoFill( !solidExtrusion );
        // Each RGB channel is scaled to three quarters by integer division, with alpha kept; for
        // example (200,101,40) becomes (150,75,30).
        Color strokeColor = solidExtrusion
            ? new Color( extrusionColor.getRed() * 3 / 4,
                         extrusionColor.getGreen() * 3 / 4,
                         extrusionColor.getBlue() * 3 / 4,
                         extrusionColor.getAlpha() )
            : extrusionColor;
        getBasicStrokeData().setBorderColor( strokeColor );
        // The edge width is given in points and converted to twips for the stroke.
        getBasicStrokeData().setBorderLineWidth( Util.convertPointToTwips( extrusionEdge ) );
        // A non-solid body has no fill, so its border is always painted; a solid body gets a
        // border only for a positive edge width.
        getBasicStrokeData().setPaintBorders( !solidExtrusion || extrusionEdge > 0 );
        setVML( true );
    }

    /**
     * Rendering uses the extrusion outline instead of the shape the superclass would produce.
     */
    @Override
    public Shape getShape() {
        return extrusionShape;
    }
}
