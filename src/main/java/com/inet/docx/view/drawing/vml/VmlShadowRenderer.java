/*
 * Adds shadow shapes for a VML shape to the drawing content: one for each enabled shadow element,
 * plus a secondary one for the double and emboss types. Each shadow gets its color with the shadow
 * opacity as alpha, an offset parsed from its offset value, and a transform built by
 * VmlShadowTransform from the source shape.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.SimpleShape;
import com.microsoft.schemas.vml.CTShadow;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

final class VmlShadowRenderer {

	/**
	 * Used on both axes when offset is missing, empty or has other than two components, and on a
	 * single axis when that component fails to parse.
	 */
	private static final double DEFAULT_OFFSET_POINTS = 2.0;

	/**
	 * Default for offset2 of the secondary shadow, so by default it sits opposite the primary one.
	 */
	private static final double DEFAULT_SECONDARY_OFFSET_POINTS = -2.0;

	private static final Color DEFAULT_SECONDARY_COLOR = new Color( 0xCB, 0xCB, 0xCB );

	private VmlShadowRenderer() {
	}

	static void addShadows( DrawingContent content, SimpleShape source, List<CTShadow> shadows, boolean sourceFillEnabled ) {
		if( shadows == null ) {
			return;
		}
		for( CTShadow shadow : shadows ) {
			// An unset on attribute counts as enabled; only an explicit false skips the shadow.
			if( shadow.isSetOn() && !VmlFillValueParser.parseSTTrueFalse( shadow.getOn(), true ) ) {
				continue;
			}
			Rectangle2D bounds = source.getShape().getBounds2D();
			Color color = resolveColor( shadow.getColor(), shadow.getOpacity(), Color.GRAY );
			// The shadow is drawn unfilled only when the source has no fill and obscured is
			// explicitly true.
			boolean filledShadow = sourceFillEnabled || !shadow.isSetObscured() || !VmlFillValueParser.parseSTTrueFalse( shadow.getObscured(), false );
			final String shadowType = shadow.isSetType() ? shadow.getType().toString() : "single";
			// The secondary shadow is added before the primary one, using color2 (light gray by
			// default), the same opacity and offset2.
			if( "double".equalsIgnoreCase( shadowType ) || "emboss".equalsIgnoreCase( shadowType ) ) {
				Color secondColor = resolveColor( shadow.getColor2(), shadow.getOpacity(), DEFAULT_SECONDARY_COLOR );
				double[] secondOffset = parseOffset( shadow.getOffset2(), bounds, DEFAULT_SECONDARY_OFFSET_POINTS );
				content.addElement( new VmlShadowShape( source, VmlShadowTransform.create( source.getShape(), shadow, secondOffset ), secondColor, filledShadow ) );
			}
			double[] offset = parseOffset( shadow.getOffset(), bounds, DEFAULT_OFFSET_POINTS );
			content.addElement( new VmlShadowShape( source, VmlShadowTransform.create( source.getShape(), shadow, offset ), color, filledShadow ) );
		}
	}

	private static Color resolveColor( String definition, String opacityValue, Color defaultColor ) {
		Color color = DrawingFactory.getColor( definition, defaultColor );
		double opacity = VmlFillValueParser.parseFraction( opacityValue, 1.0, "shadow.opacity" );
		// Opacity is clamped to 0..1 and scaled; e.g. 0.5 gives 127.5, which rounds to alpha 128.
		int alpha = (int)Math.round( VmlFillValueParser.clamp( opacity, 0.0, 1.0 ) * 255.0 );
		return new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha );
	}

	private static double[] parseOffset( String value, Rectangle2D bounds, double defaultPoints ) {
		if( value == null || value.trim().isEmpty() ) {
			return new double[] { defaultPoints, defaultPoints };
		}
		// Components may be separated by a comma with optional spaces or by whitespace alone.
		String[] components = value.trim().split( "\\s*,\\s*|\\s+" );
		if( components.length != 2 ) {
			Util.LOGGER.warn( "Invalid VML shadow offset '" + value + "'. Default " + defaultPoints + "," + defaultPoints + "pt will be used." );
			return new double[] { defaultPoints, defaultPoints };
		}
		return new double[] { parseOffsetComponent( components[0], bounds.getWidth(), defaultPoints ),
				parseOffsetComponent( components[1], bounds.getHeight(), defaultPoints ) };
	}

	private static double parseOffsetComponent( String value, double dimension, double defaultPoints ) {
		try {
			String trimmed = value.trim();
			if( trimmed.endsWith( "%" ) ) {
				// A percentage scales the matching bounds dimension; e.g. 50% of width 80 gives
				// 40.
				return Double.parseDouble( trimmed.substring( 0, trimmed.length() - 1 ) ) / 100.0 * dimension;
			}
			if( trimmed.matches( "[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)" ) ) {
				// plain number is a fraction of the shape size
				return Double.parseDouble( trimmed ) * dimension;
			}
			// Any other value is read as a unit number, converted to twips and then to points.
			return Util.convertTwipsToPoint( new UnitNumber( trimmed ).getAsTwips() );
		} catch( RuntimeException ex ) {
			Util.LOGGER.warn( "Invalid VML shadow offset component '" + value + "'. Default " + defaultPoints + "pt will be used." );
			return defaultPoints;
		}
	}

}
