/*
 * Builds edge strokes for a box's four sides from the last v:stroke element and its per-side child
 * overrides. readLast collects the top, right, bottom and left children into a map and returns
 * null when there are none and no column child. addEdges walks the sides in a fixed order. A side
 * with an enabled child is drawn from a standalone stroke copied from that child, a disabled child
 * suppresses the side, and a side without a child uses the caller's parent flag, paint and width.
 * Each drawn side is split by line style into one to three parallel components, and each component
 * becomes a VmlEdgeStrokeShape.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.SimpleShape;
import com.microsoft.schemas.office.office.CTStrokeChild;
import com.microsoft.schemas.vml.CTStroke;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STTrueFalse;

/**
 * Effective Office VML {@code v:stroke} edge-stroke definition for one box.
 *
 * <p>The parent stroke is the fallback for every edge; child elements override only the edges
 * they declare. A child override does not inherit the parent's stroke attributes.
 */
final class VmlOfficeEdgeStrokeDefinition {

	/**
	 * One parallel line of a compound stroke, giving its offset into the total stroke width and
	 * its own width, both in points.
	 */
	private static final class Component {

		private final double offset;
		private final double width;

		private Component( double offset, double width ) {
			this.offset = offset;
			this.width = width;
		}
	}

	private final CTStroke parent;
	/**
	 * Holds only the sides the stroke declares. Any missing side falls back to the parent.
	 */
	private final EnumMap<VmlWordBorderDefinition.Side, CTStrokeChild> children;

	private VmlOfficeEdgeStrokeDefinition( CTStroke parent,
		EnumMap<VmlWordBorderDefinition.Side, CTStrokeChild> children ) {
		this.parent = parent;
		this.children = children;
	}

	/**
	 * Builds the effective definition from the last of the given strokes.
	 *
	 * @param wrappers XMLBeans {@code v:stroke} wrappers in document order.
	 * @return the definition of the last stroke, or {@code null} when it declares neither edge children nor a column.
	 */
	static @Nullable VmlOfficeEdgeStrokeDefinition readLast( List<CTStroke> wrappers ) {
		if( wrappers == null || wrappers.isEmpty() ) {
			return null;
		}
		// Only the last wrapper counts, and earlier strokes are ignored.
		CTStroke parent = wrappers.get( wrappers.size() - 1 );
		EnumMap<VmlWordBorderDefinition.Side, CTStrokeChild> children =
			new EnumMap<>( VmlWordBorderDefinition.Side.class );
		if( parent.isSetTop() ) {
			children.put( VmlWordBorderDefinition.Side.TOP, parent.getTop() );
		}
		if( parent.isSetRight() ) {
			children.put( VmlWordBorderDefinition.Side.RIGHT, parent.getRight() );
		}
		if( parent.isSetBottom() ) {
			children.put( VmlWordBorderDefinition.Side.BOTTOM, parent.getBottom() );
		}
		if( parent.isSetLeft() ) {
			children.put( VmlWordBorderDefinition.Side.LEFT, parent.getLeft() );
		}
		// A column child alone still yields a definition with an empty map, so every side then
		// uses the parent.
		if( children.isEmpty() && !parent.isSetColumn() ) {
			return null;
		}
		// An enabled column is only logged and has no effect on what is drawn.
		if( parent.isSetColumn() && isEnabled( parent.getColumn() ) ) {
			Util.LOGGER.debug( "Office VML column stroke ignored because multi-column VML text boxes are unsupported." );
		}
		return new VmlOfficeEdgeStrokeDefinition( parent, children );
	}

	/** Adds the parent stroke or the child override for each of the four edges of one rectangle. */
	void addEdges( DrawingContent content, SimpleShape bounds, boolean parentEnabled,
		@Nullable Paint parentPaint, double parentWidthTwips, DocumentProperties documents,
		SimpleShape.@Nullable GeometryTransform transform ) {
		for( VmlWordBorderDefinition.Side side : VmlWordBorderDefinition.Side.values() ) {
			CTStrokeChild child = children.get( side );
			if( child != null ) {
				// A child whose on flag is unset or false suppresses its side entirely. The parent
				// is not used as a fallback for it.
				if( isEnabled( child ) ) {
					CTStroke copiedParent = copyToStroke( child );
					// The override is always enabled and gets a null paint, so its paint and width
					// come from the child's own color and weight.
					addStroke( content, bounds, side, copiedParent, true, null,
						parseWeight( copiedParent.getWeight() ), documents, transform );
				}
			} else {
				addStroke( content, bounds, side, parent, parentEnabled, parentPaint,
					parentWidthTwips, documents, transform );
			}
		}
	}

	private static void addStroke( DrawingContent content, SimpleShape bounds, VmlWordBorderDefinition.Side side,
		CTStroke stroke, boolean parentEnabled, @Nullable Paint parentPaint, double parentWidthTwips,
		DocumentProperties documents, SimpleShape.@Nullable GeometryTransform transform ) {
		// A disabled stroke adds nothing.
		if( !parentEnabled ) {
			return;
		}
		double totalWidth = Util.convertTwipsToPoint( parentWidthTwips );
		List<Component> components = createComponents( stroke, totalWidth );
		Paint paint = parentPaint;
		// Paint is resolved only when the caller supplies none. The stroke color defaults to black
		// and is replaced by an image paint if the resolver returns one.
		if( paint == null ) {
			paint = DrawingFactory.getStrokeColor( stroke.getColor(), List.of( stroke ), Color.BLACK );
			Paint image = VmlStrokeImagePaintResolver.resolve( List.of( stroke ),
				bounds.getShape().getBounds2D(), documents, stroke.getColor() );
			if( image != null ) {
				paint = image;
			}
		}
		for( Component component : components ) {
			// Each component becomes its own single-style shape. The multi-line style is forced to
			// single because the split has already been done here, and the component width is
			// stored back in twips.
			VmlEdgeStrokeShape shape = new VmlEdgeStrokeShape( bounds, side, component.offset, 0, 0,
				component.width, LineStyle.SINGLE, paint, false );
			VmlStrokeStyleResolver.apply( shape.getBasicStrokeData(), List.of( stroke ) );
			shape.getBasicStrokeData().setMultiLineStyle( "sng" );
			shape.getBasicStrokeData().setBorderLineWidth( Util.convertPointToTwips( component.width ) );
			// Inset pen applies only when the attribute is set and parses as true.
			shape.getBasicStrokeData().setInsetPen( stroke.isSetInsetpen()
				&& VmlFillValueParser.parseSTTrueFalse( stroke.getInsetpen(), false ) );
			shape.setGeometryTransform( transform );
			content.addElement( shape );
		}
	}

	private static List<Component> createComponents( CTStroke stroke, double totalWidth ) {
		String style = stroke.isSetLinestyle() ? stroke.getLinestyle().toString() : "single";
		if( "thinThin".equalsIgnoreCase( style ) ) {
			return equalLines( totalWidth, 2 );
		}
		if( "thinThick".equalsIgnoreCase( style ) ) {
			return twoLines( totalWidth, false );
		}
		if( "thickThin".equalsIgnoreCase( style ) ) {
			return twoLines( totalWidth, true );
		}
		if( "thickBetweenThin".equalsIgnoreCase( style ) ) {
			// The width is divided into six units: thin 1, gap 1, thick 2, gap 1, thin 1. A 6pt
			// width gives offsets 0, 2 and 5 with widths 1, 2 and 1.
			double unit = totalWidth / 6;
			return List.of( new Component( 0, unit ), new Component( unit * 2, unit * 2 ),
				new Component( unit * 5, unit ) );
		}
		// Any other or unset style draws one line covering the full width.
		return List.of( new Component( 0, totalWidth ) );
	}

	private static List<Component> equalLines( double totalWidth, int count ) {
		// The width is shared by count lines and count-1 equal gaps. For 3pt with two lines, the
		// unit is 1 and the offsets are 0 and 2.
		double unit = totalWidth / (count * 2.0 - 1);
		ArrayList<Component> result = new ArrayList<>( count );
		for( int i = 0; i < count; i++ ) {
			result.add( new Component( unit * i * 2, unit ) );
		}
		return result;
	}

	private static List<Component> twoLines( double totalWidth, boolean thickFirst ) {
		// The width is split into quarters. On 4pt, thickFirst gives a 2pt line at 0 and a 1pt
		// line at 3, while thin-first gives 1pt at 0 and 2pt at 2.
		double unit = totalWidth / 4;
		return List.of(
			new Component( 0, thickFirst ? unit * 2 : unit ),
			new Component( thickFirst ? unit * 3 : unit * 2, thickFirst ? unit : unit * 2 ) );
	}

	/**
	 * Only attributes set on the child are copied into a new standalone stroke. Unset ones stay
	 * unset instead of taking the parent's values.
	 */
	private static CTStroke copyToStroke( CTStrokeChild child ) {
		CTStroke result = CTStroke.Factory.newInstance();
		if( child.isSetWeight() ) {
			result.setWeight( child.getWeight() );
		}
		if( child.isSetColor() ) {
			result.setColor( child.getColor() );
		}
		if( child.isSetColor2() ) {
			result.setColor2( child.getColor2() );
		}
		if( child.isSetOpacity() ) {
			result.setOpacity( child.getOpacity() );
		}
		if( child.isSetLinestyle() ) {
			result.setLinestyle( child.getLinestyle() );
		}
		if( child.isSetMiterlimit() ) {
			result.setMiterlimit( child.getMiterlimit() );
		}
		if( child.isSetJoinstyle() ) {
			result.setJoinstyle( child.getJoinstyle() );
		}
		if( child.isSetEndcap() ) {
			result.setEndcap( child.getEndcap() );
		}
		if( child.isSetDashstyle() ) {
			result.setDashstyle( child.getDashstyle() );
		}
		if( child.isSetInsetpen() ) {
			result.setInsetpen( child.getInsetpen() );
		}
		if( child.isSetFilltype() ) {
			result.setFilltype( child.getFilltype() );
		}
		if( child.isSetSrc() ) {
			result.setSrc( child.getSrc() );
		}
		if( child.isSetImageaspect() ) {
			result.setImageaspect( child.getImageaspect() );
		}
		if( child.isSetImagesize() ) {
			result.setImagesize( child.getImagesize() );
		}
		if( child.isSetImagealignshape() ) {
			result.setImagealignshape( child.getImagealignshape() );
		}
		if( child.isSetStartarrow() ) {
			result.setStartarrow( child.getStartarrow() );
		}
		if( child.isSetStartarrowwidth() ) {
			result.setStartarrowwidth( child.getStartarrowwidth() );
		}
		if( child.isSetStartarrowlength() ) {
			result.setStartarrowlength( child.getStartarrowlength() );
		}
		if( child.isSetEndarrow() ) {
			result.setEndarrow( child.getEndarrow() );
		}
		if( child.isSetEndarrowwidth() ) {
			result.setEndarrowwidth( child.getEndarrowwidth() );
		}
		if( child.isSetEndarrowlength() ) {
			result.setEndarrowlength( child.getEndarrowlength() );
		}
		if( child.isSetHref() ) {
			result.setHref( child.getHref() );
		}
		if( child.isSetAlthref() ) {
			result.setAlthref( child.getAlthref() );
		}
		if( child.isSetTitle() ) {
			result.setTitle( child.getTitle() );
		}
		if( child.isSetForcedash() ) {
			result.setForcedash( child.getForcedash() );
		}
		return result;
	}

	/**
	 * A side is enabled only when on is set and parses as true.
	 */
	private static boolean isEnabled( CTStrokeChild child ) {
		STTrueFalse.Enum on = child.getOn();
		return child.isSetOn() && VmlFillValueParser.parseSTTrueFalse( on, false );
	}

	/**
	 * A null or blank value yields the fallback; otherwise the value is trimmed.
	 */
	private static String valueOrDefault( @Nullable String value, String fallback ) {
		return value != null && !value.trim().isEmpty() ? value.trim() : fallback;
	}

	/**
	 * Zero, negative, non-finite or unparsable weights are logged and replaced by the parsed "1pt"
	 * value. addStroke treats the result as a width in twips.
	 */
	private static double parseWeight( @Nullable String value ) {
		String normalized = valueOrDefault( value, "1pt" );
		double fallback = ParseOperations.handleValues( "1pt" );
		try {
			double width = ParseOperations.handleValues( normalized );
			if( Double.isFinite( width ) && width > 0 ) {
				return width;
			}
		} catch( IllegalArgumentException e ) {
			// unparsable weight, the default is used below
		}
		Util.LOGGER.warn( "Invalid Office VML edge-stroke weight '" + value + "'. The 1pt default will be used." );
		return fallback;
	}

}
