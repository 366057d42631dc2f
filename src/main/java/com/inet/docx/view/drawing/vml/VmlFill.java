package com.inet.docx.view.drawing.vml;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;
import com.microsoft.schemas.vml.CTFill;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

/**
 * Implementation of the vml fill fall back.
 *
 */
public class VmlFill {
    /**
     * Constant names are lowercase so valueOf on the lowercased attribute text matches them. Any
     * other name throws IllegalArgumentException, which ends in black.
     */
    private enum Type {
        solid,
        gradient,
        gradientradial,
        tile,
        pattern,
        frame,
        gradientcenter,
        gradientunscaled,
        background
    }

    /**
     * Create a new Paint that fill fall back for the VML element.
     *
     * @param vmlFill XmlObject for the vml fill.
     * @param bounds the shape bounds
     * @param docProps DocumentProperties, used to receive the image data.
     * @param dc the DrawingContent
     * @return the new Paint that use the pattern image or the alternative color.
     */

    public static Paint getPaint( CTFill vmlFill, Rectangle2D bounds, DocumentProperties docProps, com.inet.docx.document.elements.subelements.drawing.DrawingContent dc ) {
        return getPaint( vmlFill, bounds, docProps, dc, null );
    }

    /**
     * Create a new Paint that fill fall back for the VML element.
     *
     * @param vmlFill XmlObject for the vml fill.
     * @param bounds the shape bounds
     * @param docProps DocumentProperties, used to receive the image data.
     * @param dc the DrawingContent
     * @param inheritedPrimaryColor the inherited VML fillcolor value; may be null
     * @return the new Paint that use the pattern image or the alternative color.
     */

    public static Paint getPaint( CTFill vmlFill, Rectangle2D bounds, DocumentProperties docProps, DrawingContent dc, @Nullable String inheritedPrimaryColor ) {
        return getPaint( vmlFill, bounds, docProps, dc, inheritedPrimaryColor, null );
    }

    /**
     * Create a new Paint that fill fall back for the VML element.
     *
     * @param vmlFill XmlObject for the vml fill.
     * @param bounds the shape bounds
     * @param docProps DocumentProperties, used to receive the image data.
     * @param dc the DrawingContent
     * @param inheritedPrimaryColor the inherited VML fillcolor value; may be null
     * @param radialGradientShape optional concrete shape used for position-aware shape radial gradients
     * @return the new Paint that use the pattern image or the alternative color.
     */

    public static Paint getPaint( CTFill vmlFill, Rectangle2D bounds, DocumentProperties docProps, DrawingContent dc,
            @Nullable String inheritedPrimaryColor, @Nullable Shape radialGradientShape ) {
        return getPaint( vmlFill, bounds, docProps, dc, inheritedPrimaryColor, radialGradientShape, null );
    }

    /**
     * Create a new Paint that fill fall back for the VML element.
     *
     * @param vmlFill XmlObject for the vml fill.
     * @param bounds the shape bounds
     * @param docProps DocumentProperties, used to receive the image data.
     * @param dc the DrawingContent
     * @param inheritedPrimaryColor the inherited VML fillcolor value; may be null
     * @param radialGradientShape optional concrete shape used for position-aware shape radial gradients
     * @param chromakey optional transparent color used by the picture fill
     * @return the new Paint that use the pattern image or the alternative color.
     */

    public static Paint getPaint( CTFill vmlFill, Rectangle2D bounds, DocumentProperties docProps, DrawingContent dc,
            @Nullable String inheritedPrimaryColor, @Nullable Shape radialGradientShape, @Nullable String chromakey ) {
        // A missing fill element renders opaque black.
        if( vmlFill == null ) {
            return Color.BLACK;
        }

        try {
            SerializableImage si = null;
            Type type = Type.solid;
            // common fill type
            if( vmlFill.isSetType() ) {
                type = Type.valueOf( vmlFill.getType().toString().toLowerCase() );
            }

            // extended fill type
            if( vmlFill.isSetFill() && vmlFill.getFill().isSetType() ) {
                // The extended fill type overrides the common type when both are set.
                type = Type.valueOf( vmlFill.getFill().getType().toString().toLowerCase() );
            }

            // An absent alignshape counts as true.
            boolean alignWithShape = !vmlFill.isSetAlignshape() || VmlFillValueParser.parseSTTrueFalse( vmlFill.getAlignshape(), true );
            // The inherited fillcolor, or white without one, is the fallback for the fill's own
            // colour.
            Color fillcolor = DrawingFactory.getColor( inheritedPrimaryColor, Color.WHITE );

            // use default color if no color is set.
            Color color = DrawingFactory.getColor( vmlFill.getColor(), fillcolor );
            // color2 falls back to white, never to the inherited colour.
            Color color2 = DrawingFactory.getColor( vmlFill.getColor2(), Color.WHITE );
            si = VmlFillImageResolver.resolveFillImageData( vmlFill, docProps );
            BufferedImage bufferedImage = si == null ? null : VmlImageProcessor.applyChromakey( si.getBufferedImage(), chromakey );

            // A switched-off fill becomes a fully transparent copy of the colour. This returns
            // before opacity is applied.
            if( vmlFill.isSetOn() && !VmlFillValueParser.parseSTTrueFalse( vmlFill.getOn(), true ) ) {
                return new Color( color.getRed(), color.getGreen(), color.getBlue(), 0 );
            }
            // apply the opacity
            if( vmlFill.isSetOpacity() && color != null ) {
                int opcacity = toAlpha( vmlFill.getOpacity(), "fill opacity" );
                color = new Color( color.getRed(), color.getGreen(), color.getBlue(), opcacity );
            }
            if( vmlFill.isSetOpacity2() && color2 != null ) {
                int opcacity = toAlpha( vmlFill.getOpacity2(), "secondary fill opacity" );
                color2 = new Color( color2.getRed(), color2.getGreen(), color2.getBlue(), opcacity );
            }
            boolean rotateWithShape = vmlFill.isSetRotate() && VmlFillValueParser.parseSTTrueFalse( vmlFill.getRotate(), false );
            // The fill anchor turns with the shape only when alignshape and rotate are both true.
            // Rotate defaults to false.
            boolean rotateFillAnchorWithShape = alignWithShape && rotateWithShape;

            // A gradient with method none renders as its first colour, flat.
            if( isGradientType( type ) && vmlFill.isSetMethod() && "none".equalsIgnoreCase( vmlFill.getMethod().toString() ) ) {
                return color;
            }

            switch( type ) {
            case solid:
                return color;
            case gradient:
                // When either colour is null, the gradient cases break out of the switch and end
                // in black.
                if( color != null && color2 != null ) {
                    return VmlGradientPaintFactory.createLinearGradientPaint( vmlFill, bounds, color, color2 );
                }
                break;
            case gradientradial:
                if( color != null && color2 != null ) {
                    // A concrete shape takes precedence over the rectangular bounds for radial
                    // gradients.
                    if( radialGradientShape != null ) {
                        return VmlGradientPaintFactory.createShapeRadialGradientPaint( vmlFill, radialGradientShape, color, color2 );
                    }
                    return VmlGradientPaintFactory.createRadialGradientPaint( vmlFill, bounds, color, color2 );
                }
                break;
            case tile:
                if( bufferedImage != null ) {
                    // Bounds are replaced by the tile bounds before the paint is built.
                    bounds = VmlFillImageGeometry.calculateImageBounds( vmlFill, bounds, dc, si );
                    return new VmlTexturePaint( bufferedImage, bounds, rotateFillAnchorWithShape );
                } else {
                    Util.LOGGER.warn( "VML Fill Type tile can not found the image." );
                    return color;
                }
            case pattern:
                if( bufferedImage != null ) {
                    bounds = VmlFillImageGeometry.calculateImageBounds( vmlFill, bounds, dc, si );
                    // The pattern image is recoloured with both fill colours before tiling.
                    bufferedImage = VmlPatternImageColorizer.colorize( bufferedImage, color, color2 );
                    return new VmlTexturePaint( bufferedImage, bounds, rotateFillAnchorWithShape );
                } else {
                    Util.LOGGER.warn( "VML Fill Type pattern can not found the image." );
                    return color;
                }
            case frame:
                if( bufferedImage != null ) {
                    bounds = VmlFillImageGeometry.calculateImageBounds( vmlFill, bounds, dc, si );
                    return new VmlImagePaint( bufferedImage, bounds, rotateFillAnchorWithShape );
                } else {
                    Util.LOGGER.warn( "VML Fill Type " + type + " or pattern can not found the image." );
                    return color;
                }
            case gradientcenter:
                if( color != null && color2 != null ) {
                    return VmlGradientPaintFactory.createCenteredRadialGradientPaint( vmlFill, bounds, color, color2 );
                }
                break;
            case gradientunscaled:
                if( color != null && color2 != null ) {
                    return VmlGradientPaintFactory.createUnscaledLinearGradientPaint( vmlFill, bounds, color, color2 );
                }
                break;
            case background:
                if( docProps != null ) {
                    // With document properties, the page background colour wins over the fill's
                    // own colour.
                    return docProps.getPageBackground().getBackGroundColor();
                } else {
                    return color;
                }
            default:
                break;
            }

        } catch( IllegalArgumentException e ) {

            // the fill type is not one of the supported Type values
            Util.LOGGER.warn( "The vml fill type is unknow for '" + vmlFill.getType() + "'. Alternate color black will be used." );
        }

        // Reached for unknown fill types, for any other IllegalArgumentException inside the try,
        // and for gradients lacking a colour.
        return Color.BLACK;
    }

    private static boolean isGradientType( Type type ) {
        return type == Type.gradient || type == Type.gradientunscaled || type == Type.gradientradial || type == Type.gradientcenter;
    }

    /**
     * Maps an opacity to alpha 0..255. An unparsable value falls back to 1.0, i.e. 255.
     */
    private static int toAlpha( String opacity, String property ) {
        double value = VmlFillValueParser.parseFraction( opacity, 1.0, property );
        return (int)Math.round( 255.0 * VmlFillValueParser.clamp( value, 0, 1 ) );
    }

}
