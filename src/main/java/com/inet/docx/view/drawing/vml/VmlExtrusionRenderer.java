/*
 * Adds an approximate extrusion side body to a drawing, built from a source shape and an extrusion
 * definition, as a separate element in the drawing content. When the source background is a plain
 * Color, it also recolors the source face.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the extrusion approximation for VML shapes.
 */
final class VmlExtrusionRenderer {

    private VmlExtrusionRenderer() {
        // static helper
    }

    static void addExtrusion( @Nonnull DrawingContent content, @Nonnull SimpleShape source,
                              @Nullable VmlExtrusionDefinition extrusion, @Nullable Boolean extrusionAllowed ) {
        // Only an explicit FALSE suppresses the extrusion; a null extrusionAllowed counts as
        // allowed.
        if( extrusion == null || !extrusion.isVisible() || Boolean.FALSE.equals( extrusionAllowed ) ) {
            return;
        }

        Shape extrusionShape = extrusion.createBody( source.getShape(), source.getScaleX(), source.getScaleY() );
        // If the body has empty bounds, nothing is drawn, so no element is added and the source
        // color stays untouched.
        if( extrusionShape.getBounds2D().isEmpty() ) {
            return;
        }

        Paint sourcePaint = source.getBackgroundColor();
        // The body color must come from the original paint, before the face color replaces it
        // below.
        Color extrusionColor = extrusion.resolveBodyColor( sourcePaint );
        // Gradient or texture paints keep their face unchanged; only plain colors get a face
        // color.
        if( sourcePaint instanceof Color ) {
            source.setBgColor( extrusion.resolveFaceColor( sourcePaint ) );
        }
        content.addElement( new VmlExtrusionShape( source, extrusionShape, extrusionColor,
                                                   extrusion.isSolid(), extrusion.getEdge() ) );
    }

}
