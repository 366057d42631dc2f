/*
 * Builds the box drawn for a check-box form field: a rectangle shape whose outline, and cross when
 * checked, form one multi-line path. createCheckBox takes the box size from the field's
 * checkBoxSize attribute and falls back to a font row height. It sets a border width of 10 in the
 * given colour and reads the checked state from the checkBoxValue attribute.
 */
package com.inet.docx.document.elements.subelements.drawing;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.FieldPart;
import com.inet.docx.view.drawing.DrawingReflection;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.math.BigInteger;

public class FormfieldCheckBox extends SimpleShape
{

    /**
     * Converts the checkBoxSize attribute, counted in half points, to twips: 20 half points become
     * 200.
     */
    private final static double TWIPS_PER_HALF_POINT = 10d;

    /**
     * May be null when the attribute is absent; isChecked treats null as unchecked.
     */
    private Boolean checked;

    /**
     * Constructor for FormfieldCheckBox.
     * 
     * @param width double
     * @param height double
     * @param checked the checked state, may be null
     */
    private FormfieldCheckBox( double width, double height, Boolean checked )
    {
        super( "rect", new Rectangle2D.Double( 0, 0, width, height ), 0, 1.0, 1.0, DrawingReflection.NONE );
        this.checked = checked;
    }

    public boolean isChecked()
    {
        return checked == null ? false : checked.booleanValue();
    }

    public static FormfieldCheckBox createCheckBox( RenderFont fieldRenderFont, FieldPart definitionData, Color color )
    {
        BigInteger size = ( BigInteger )definitionData.getAttributeValue( FieldPart.FormFieldAttribute.checkBoxSize );
        // A missing size becomes NaN, so the single check below handles missing, zero and negative
        // sizes alike.
        double length = size == null ? Double.NaN : size.doubleValue() * TWIPS_PER_HALF_POINT;

        if( !Double.isFinite( length ) || length <= 0 )
        {
            // The fallback prefers the field part's own font dimensions and uses the passed font
            // only when those are null.
            if( definitionData.getRenderFont().getRenderDimensions() != null )
                length = definitionData.getRenderFont().getRenderDimensions().getRowHeight();
            else
                length = fieldRenderFont.getRenderDimensions().getRowHeight();
        }
        else
        {
            //TODO May special font checkbox have a different border?
            //Check the default font box marging for +20.
            length += 20;
        }

        // The box is 20 wider than it is tall. Example: 20 half points give 200, plus 20 is 220,
        // so the shape is 240 by 220.
        FormfieldCheckBox fcb = new FormfieldCheckBox( length + 20, length, ( Boolean )definitionData.getAttributeValue( FieldPart.FormFieldAttribute.checkBoxValue ) );
        fcb.getBasicStrokeData().setBorderLineWidth( 10d );
        fcb.getBasicStrokeData().setBorderColor( color );

        // Insets are fractions of length in a unit square: 20 on the top, left and bottom, and 40
        // on the right.
        double scaleNormal = 20 / length;
        double scaleEnd = 40 / length;
        Path2D.Double shape = new Path2D.Double();
        shape.moveTo( scaleNormal, scaleNormal );
        shape.lineTo( 1 - scaleEnd, scaleNormal );
        shape.lineTo( 1 - scaleEnd, 1 - scaleNormal );
        shape.lineTo( scaleNormal, 1 - scaleNormal );
        shape.closePath();

        // After closePath the current point is back at the first corner, so the first lineTo draws
        // a diagonal to the opposite corner and the next pair draws the other diagonal, forming a
        // cross.
        if( Boolean.TRUE.equals( fcb.isChecked() ) )
        {
            shape.lineTo( 1 - scaleEnd, 1 - scaleNormal );
            shape.moveTo( 1 - scaleEnd, scaleNormal );
            shape.lineTo( scaleNormal, 1 - scaleNormal );
        }
        shape.moveTo( 1, 1 );
        fcb.addMultiLine( shape );

        return fcb;
    }
}
