/*
 * Builds Java2D geometry for one drawing element of a preset kind, picked from a type name when
 * the element is constructed. getShape converts position and size with Util.convertTwipsToPoint
 * and dispatches on the type in createShape; getBoundsShape instead uses the unconverted values
 * plus the base transformation. Paths added with addMultiLine are scaled by width and height, and
 * six preset types come from DrawingPresetGeometryFactory; getPathRenderParts returns both kinds
 * as separate parts with fill and stroke flags. An optional GeometryTransform is applied to every
 * shape handed out, and createShape rebuilds the background paint whenever a gradient is set.
 * Straight connectors write arrow-marker points into the geometric parameter map, and lines with a
 * multi-line style can be split into thinner sub-line shapes.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.ShapeBodyProperties;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * This class represents all simple shapes.
 */
public class SimpleShape extends AbstractDrawingElement {

	/**
	 * One drawable piece of a shape's outline with its own fill and stroke flags, as returned by
	 * getPathRenderParts. The constructor appends the given geometry into a private Path2D and
	 * getShape hands out a clone, so a caller that edits the returned shape does not alter the
	 * part.
	 */
	public static final class PathRenderPart {

		private final Path2D.Double path;
		private final boolean fillEnabled;
		private final boolean strokeEnabled;

		private PathRenderPart( Shape path, boolean fillEnabled, boolean strokeEnabled ) {
			this.path = new Path2D.Double();
			this.path.append( path, false );
			this.fillEnabled = fillEnabled;
			this.strokeEnabled = strokeEnabled;
		}

		public Shape getShape() {
			return (Path2D.Double)this.path.clone();
		}

		public boolean isFillEnabled() {
			return fillEnabled;
		}

		public boolean isStrokeEnabled() {
			return strokeEnabled;
		}
	}



	/**
	 * Hook called by applyGeometryTransform on the result of getShape, on the stored clip shape in
	 * getClipShape and on each part from getPathRenderParts; it runs once per such request.
	 */
	@FunctionalInterface
	public interface GeometryTransform {

		Shape transform( Shape shape );
	}




	/**
	 * All supported shape types.
	 */
	public enum ShapeType {
		line,
		rect,
		multiline,
		star,
		ellipse,
		roundRect,
		rightArrow,
		flowChartAlternateProcess,
		flowChartConnector,
		flowChartDelay,
		diamond,
		bracketPair,
		straightConnector1,
		nCorner,
		bentConnector3,
		flowChartDecision,
		ellipseRibbon,
		triangle,
		rtTriangle,
		foldedCorner,
		horizontalScroll,
		snip1Rect,
		snip2DiagRect,
		snip2SameRect,
		snipRoundRect,
		round1Rect,
		round2DiagRect,
		round2SameRect,

		cloud,
		arc,

		/** Four-Arrow-shape (cross) */
		quadArrow,
		/** left arrow pointing to the left */
		leftArrow,
		/** Beveled cube */
		cube;

		/**
		 * Enum constants exist once per JVM, so this value is shared by every shape holding the
		 * same constant. SimpleShape keeps its own count per shape and does not use this value.
		 */
		int typeDescription = 0;

		public int getTypeDescription() {
			return typeDescription;
		}

		public void setTypeDescription( int typeDescription ) {
			this.typeDescription = typeDescription;
		}
	}



	/**
	 * Polygon names recognised by setType(String); a case-insensitive match turns the shape into
	 * nCorner and stores the corner count, e.g. 'octagon' gives 8.
	 */
	public enum NCornerType {

		pentagon( 5 ),
		hexagon( 6 ),
		heptagon( 7 ),
		octagon( 8 ),
		decagon( 10 ),
		dodecagon( 12 );

		private int numOfCorner;

		NCornerType( int numOfCorner ) {
			this.numOfCorner = numOfCorner;
		}

		public int getNumOfCorner() {
			return numOfCorner;
		}
	}


	/**
	 * Base size multiplied by getValueFactor to size connector arrow markers, e.g. an 'lg' head
	 * width gives 14 * 20 = 280 before conversion with Util.convertTwipsToPoint.
	 */
	public static final double DEFAULT_LINE_WIDTH = 20.0;

	/**
	 * Set through setNoFill; when true, needsBackground reports false even if neither paint nor
	 * gradient exists.
	 */
	private boolean noFill = false;

	/**
	 * Fill paint. createShape overwrites it with a gradient paint for the current bounds whenever
	 * gradient is set, and straight connector handling sets it to the border colour.
	 */
	private Paint backGround;

	private GradientData gradient;


	private PictureFillData pictureFillData;

	private ShapeBodyProperties contentProperties;

	/**
	 * A Line2D or Rectangle2D rectangle.
	 */
	private Shape shape;

	private boolean autoFit = false;

	/**
	 * Paths added by addMultiLine, scaled by width and height when geometry is built.
	 * lineFillEnabled and lineStrokeEnabled hold the flags for the path at the same index; all
	 * three lists are created together and stay null until the first addMultiLine.
	 */
	private ArrayList<Path2D.Double> lines;
	private ArrayList<Boolean> lineFillEnabled;

	private ArrayList<Boolean> lineStrokeEnabled;
	/**
	 * Becomes true once any path is added through the three-argument addMultiLine and stays true
	 * until resetPathGeometry.
	 */
	private boolean renderPathPartsIndependently;

	private ShapeType type = ShapeType.rect;

	/**
	 * For star, the number read from the end of the type name; for nCorner, the corner count of
	 * the matched NCornerType. createShape passes it to DrawingFactory for those two types only.
	 */
	private int typeDescription = 0;

	private boolean horizontalRule;
	/**
	 * Holds 0.0 when setHorizontalRule received null; horizontalRulePercentageSpecified tells that
	 * case apart from an explicit zero.
	 */
	private double horizontalRulePercentage;

	private boolean horizontalRulePercentageSpecified;
	private String horizontalRuleAlignment = "left";
	private boolean horizontalRuleNoShade;
	private boolean horizontalRuleStandard;

	/**
	 * geometricParameters contain modifications of the shape
	 * <br>key = the attribute of the modifier element, val = the value.
	 */
	private HashMap<String, String> geometricParameters;

	/**
	 * Substitutes returned by getWidth and getHeight while the base size is zero; only
	 * handelStraightConnectorSettings sets them, to the larger marker width, so a flat or vertical
	 * connector gets room for its arrow heads.
	 */
	private double alternativeWidth = 0.0;

	private double alternativeHeight = 0.0;


	/**
	 * Angles in degrees for arc shapes; null means the createShape defaults of 0 and 360.
	 */
	private Double arcStartAngle;
	private Double arcEndAngle;
	/**
	 * Relative corner size for roundRect in the range 0 to 1; null selects 0.2 in createShape.
	 */
	private Double roundRectArcSize;

	/**
	 * Stored without the geometry transform; getClipShape applies it on every read.
	 */
	private Shape clipShape;

	private GeometryTransform geometryTransform;

	/**
	 * When true, setWidth and setHeight are ignored, so sizes must be set before setVML(true).
	 */
	private boolean isVML = false;

	private boolean rotateFillWithShape = true;

	/**
	 * Line width, colour, style and multi-line style of the outline, created per shape;
	 * createSubLine copies its values into each sub-line.
	 */
	private BasicStrokeData basicStrokeData = new BasicStrokeData();

	/**
	 * Use this method to create a simple shape.
	 *
	 * @param lineStyle name of the {@link ShapeType}
	 * @param bounds {@link Rectangle2D}
	 * @param rotation [degree]
	 * @param scalex horizontal scale
	 * @param scaley vertical scale
	 * @param drawingReflection {@link DrawingReflection}
	 */

	public SimpleShape( String lineStyle, Rectangle2D bounds, double rotation, double scalex,
						double scaley, DrawingReflection drawingReflection ) {
		super( bounds, rotation, scalex, scaley, drawingReflection );
		// Set type
		setType( lineStyle );
		// Lines get no default stroke style. An unrecognised name leaves the type at rect, because
		// setType only logs the failure.
		if( ShapeType.line.name().equalsIgnoreCase( getType().name() ) ) {
			basicStrokeData.setDefaultLineStyle( LineStyle.NONE );
		}
		Util.LOGGER.debug( "SimpleShape Type " + getType() + "\t" + super.toString() );

	}

	/**
	 * @param lineStyle name of the {@link ShapeType}
	 * @param bounds {@link Rectangle2D}
	 */
	public SimpleShape( String lineStyle, Rectangle2D bounds ) {
		this( lineStyle, bounds, 0, 1, 1, DrawingReflection.NONE );
	}

	public SimpleShape( LineProperties lineProp, Point2D p1, Point2D p2 ) {
		// Bounds are the box spanned by the two points, e.g. (100,40) and (20,10) give x 20, y 10,
		// width 80, height 30. The explicit Line2D, built from the converted points, keeps the
		// direction and is what createShape returns for a non-multi line.
		this( ShapeType.line.name(), new Rectangle2D.Double( Math.min( p1.getX(), p2.getX() ), Math.min( p1.getY(), p2.getY() ), Math.abs( p1
				.getX()
				- p2.getX() ), Math.abs( p1.getY() - p2.getY() ) ) );
		basicStrokeData.setBorderLineWidth( lineProp.getWidth() );
		shape = new Line2D.Double( Util.convertTwipsToPoint( p1.getX() ), Util.convertTwipsToPoint( p1.getY() ), Util
				.convertTwipsToPoint( p2.getX() ), Util.convertTwipsToPoint( p2.getY() ) );
		// A missing style falls back to SINGLE, replacing the NONE default the line type received
		// in the main constructor.
		basicStrokeData.setLineStyle( lineProp.getStyle() != null ? lineProp.getStyle() : LineStyle.SINGLE );
		basicStrokeData.setBorderColor( lineProp.getColor() );
	}

	public SimpleShape( Rectangle2D bounds, Color fillColor ) {
		this( ShapeType.rect.name(), bounds );
		shape = bounds;
		backGround = fillColor;
	}

	public void addMultiLine( Path2D.Double multiL ) {
		// Parts added this way do not set renderPathPartsIndependently, so on their own they leave
		// rendersPathPartsIndependently false for non-preset types.
		addMultiLine( multiL, true, true, false );
	}

	public void addMultiLine( Path2D.Double multiL, boolean fillEnabled, boolean strokeEnabled ) {
		addMultiLine( multiL, fillEnabled, strokeEnabled, true );
	}

	/**
	 * Drops all added paths and returns the type to rect; addMultiLine must run again before
	 * multiline geometry can be built.
	 */
	public void resetPathGeometry() {
		lines = null;
		lineFillEnabled = null;
		lineStrokeEnabled = null;
		renderPathPartsIndependently = false;
		setType( ShapeType.rect );
	}

	/**
	 * Each call switches the type to multiline, whatever it was, and appends the path and its
	 * flags at matching indexes. The path object is stored by reference, so later changes to it
	 * show up in built shapes.
	 */
	private void addMultiLine( Path2D.Double multiL, boolean fillEnabled, boolean strokeEnabled, boolean independent ) {
		setType( ShapeType.multiline );
		if( lines == null ) {
			lines = new ArrayList<>();
			lineFillEnabled = new ArrayList<>();
			lineStrokeEnabled = new ArrayList<>();
		}
		lines.add( multiL );
		lineFillEnabled.add( fillEnabled );
		lineStrokeEnabled.add( strokeEnabled );
		// OR keeps the flag set once any independent part was added.
		renderPathPartsIndependently |= independent;
	}

	/**
	 * True for the six preset types regardless of added paths.
	 */
	public boolean rendersPathPartsIndependently() {
		return renderPathPartsIndependently || usesPresetPathGeometry();
	}

	/**
	 * Preset types ask DrawingPresetGeometryFactory for parts at the converted position and size
	 * and return an unmodifiable copy. Otherwise each added path is scaled by width and height in
	 * points without translation, keeping its winding rule, so its coordinates act as fractions of
	 * the size: at 100 x 40 points, a path point (0.5, 1) lands at (50, 40). Every part passes
	 * through the geometry transform.
	 */
	public List<PathRenderPart> getPathRenderParts() {
		if( usesPresetPathGeometry() ) {
			double width = Util.convertTwipsToPoint( getWidth() );
			double height = Util.convertTwipsToPoint( getHeight() );
			double x = Util.convertTwipsToPoint( getPosition().getX() );
			double y = Util.convertTwipsToPoint( getPosition().getY() );
			List<DrawingPresetGeometryFactory.PresetPathPart> parts = DrawingPresetGeometryFactory.createPresetPathParts(
					getShapeType().name(), x, y, width, height, geometricParameters );
			List<PathRenderPart> result = new ArrayList<>( parts.size() );
			for( DrawingPresetGeometryFactory.PresetPathPart part : parts ) {
				result.add( new PathRenderPart( applyGeometryTransform( part.shape() ), part.fillEnabled(),
						part.strokeEnabled() ) );
			}
			return List.copyOf( result );
		}
		// No added paths gives an empty list rather than null.
		if( lines == null || lines.isEmpty() ) {
			return List.of();
		}
		double width = Util.convertTwipsToPoint( getWidth() );
		double height = Util.convertTwipsToPoint( getHeight() );
		AffineTransform transform = new AffineTransform( width, 0, 0, height, 0, 0 );
		List<PathRenderPart> result = new ArrayList<>( lines.size() );
		for( int i = 0; i < lines.size(); i++ ) {
			Path2D.Double transformed = new Path2D.Double( lines.get( i ).getWindingRule() );
			transformed.append( lines.get( i ).createTransformedShape( transform ), false );
			Shape geometry = applyGeometryTransform( transformed );
			result.add( new PathRenderPart( geometry, lineFillEnabled.get( i ), lineStrokeEnabled.get( i ) ) );
		}
		return result;
	}

	/**
	 * Must list the same types as the preset case in createShape, otherwise getShape and
	 * getPathRenderParts would build different geometry for one type.
	 */
	private boolean usesPresetPathGeometry() {
		switch( getShapeType() ) {
			case flowChartDelay :
			case bracketPair :
			case flowChartDecision :
			case ellipseRibbon :
			case foldedCorner :
			case horizontalScroll :
				return true;
			default :
				return false;
		}
	}

	/**
	 * @return Return the shape/path. Clipping with the clip shape is not applied here;
	 * it must be done by drawing code.
	 */
	public Shape getShape() {
		// createShape also rebuilds the gradient background as a side effect, so with a gradient
		// set this runs before getBackgroundColor returns the gradient paint.
		Shape shape = createShape( Util.convertTwipsToPoint( getWidth() ),
				Util.convertTwipsToPoint( getHeight() ),
				Util.convertTwipsToPoint( getPosition().getX() ),
				Util.convertTwipsToPoint( getPosition().getY() ) );
		return applyGeometryTransform( shape );
	}

	/**
	 * Sets the clip shape of the shape.
	 *
	 * @param clipShape Clip shape or null
	 */

	public void setClipShape( @Nullable Shape clipShape ) {
		this.clipShape = clipShape;
	}

	@Nullable
	public Shape getClipShape() {
		// The stored clip shape goes through the current geometry transform on each call; null
		// stays null without calling the transform.
		return clipShape == null ? null : applyGeometryTransform( clipShape );
	}

	public void setGeometryTransform( @Nullable GeometryTransform geometryTransform ) {
		this.geometryTransform = geometryTransform;
	}

	private Shape applyGeometryTransform( Shape shape ) {
		return geometryTransform == null ? shape : geometryTransform.transform( shape );
	}

	public ShapeType getType() {
		return type;
	}

	public ShapeBodyProperties getContentProperties() {
		return contentProperties;
	}

	public void setContentProperties( ShapeBodyProperties contentProperties ) {
		this.contentProperties = contentProperties;
	}
	public void setNoFill(boolean noFill )
	{
		this.noFill = noFill;

	}


	/**
	 * If a simple shape supports a fill property but the fill property does not exist 
	 * return true.
	 *
	 * @return  If a simple shape supports a fill property but the fill property does not exist
	 */
	protected boolean needsBackground() {
		// Only gradient and backGround count as fill here, e.g. a shape with neither and noFill
		// false reports true.
		return gradient == null && backGround == null && !noFill;
	}

	protected void setGradient( GradientData gradient ) {
		this.gradient = gradient;
	}

	protected void setPictureFillData( PictureFillData pictureFillData ) {
		this.pictureFillData = pictureFillData;
	}

	public PictureFillData getPictureFillData() {
		return pictureFillData;
	}

	public Paint getBackgroundColor() {
		return backGround;
	}

	/**
	 * Sets the background paint of the shape.
	 *
	 * @param bgColor the color
	 */
	public void setBgColor( Paint bgColor ) {
		backGround = bgColor;
	}

	/**
	 * Set fill rotation direction.
	 * 
	 * @param rotateWithShape true in case gradient of picture rotates with shape, false otherwise
	 */
	public void setRotateFillWithShape( boolean rotateWithShape ) {
		this.rotateFillWithShape = rotateWithShape;
	}

	/**
	 * Returns fill rotation.
	 * 
	 * @return true in case gradient of picture rotates with shape, false otherwise
	 */
	public boolean isRotateFillWithShape() {
		return rotateFillWithShape;
	}

	protected ShapeType getShapeType() {
		return type;
	}

	protected void setType( ShapeType type ) {
		this.type = type;
	}

	protected void setType( String type ) {
		try {
			String typeNormalize = type.toLowerCase();
			// Any name starting with 'star', in any case, becomes a star; the corner count comes
			// from Util.getEndNumber, and a result of -1 keeps the star type but leaves
			// typeDescription unchanged.
			if( typeNormalize.startsWith( ShapeType.star.name().toLowerCase() ) ) {
				setType( ShapeType.star );
				int number = Util.getEndNumber( typeNormalize );
				if( number == -1 ) {
					Util.LOGGER.warn( "The number of corner for the star is not valid. The type description is " + type );
					return;
				}
				this.typeDescription = number;
				return;
			}
			// Polygon names map to nCorner with their fixed count, e.g. 'Hexagon' gives 6.
			for( NCornerType value : NCornerType.values() ) {
				if( value.name().equalsIgnoreCase( type ) ) {
					setType( ShapeType.nCorner );
					this.typeDescription = value.getNumOfCorner();
					return;
				}
			}
			// valueOf matches the exact constant name, so case matters here, unlike the checks
			// above.
			setType( ShapeType.valueOf( type ) );
		} catch( Exception e ) {
			IllegalArgumentException ex = new IllegalArgumentException( "Unknown shape type '" + type + "'" );
			ex.initCause( e );
			Util.LOGGER.error( ex );
		}
	}


	/**
	 * Set the arc angles used for {@link ShapeType#arc} shapes.
	 *
	 * @param startAngle Start angle in degrees.
	 * @param endAngle End angle in degrees.
	 */
	public void setArcAngles( double startAngle, double endAngle ) {
		this.arcStartAngle = startAngle;
		this.arcEndAngle = endAngle;
	}

	/**
	 * The map is kept by reference. For straightConnector1 it is also filled with derived marker
	 * keys, which needs the type, size and border colour to be set before this call.
	 */
	protected void setGeometricParameters( HashMap<String, String> geometricParameters ) {
		this.geometricParameters = geometricParameters;
		if( getShapeType() == ShapeType.straightConnector1 ) {
			handelStraightConnectorSettings();
		}
	}

	/**
	 * This method handel the custom setting for straight connectors, like width of the arrow etc.
	 */
	private void handelStraightConnectorSettings() {
		// Marker sizes are factors from getValueFactor times DEFAULT_LINE_WIDTH, e.g. head_w 'sm'
		// gives 100 and a missing head_w gives 20. The angle comes from the base size before any
		// alternative size is set, so a zero height gives 0 and a zero width gives a quarter turn.
		String headType = geometricParameters.get( "head_type" );
		String tailType = geometricParameters.get( "tail_type" );

		double headWidth = getValueFactor( "head_w", headType ) * DEFAULT_LINE_WIDTH;
		double headLength = getValueFactor( "head_len", headType ) * DEFAULT_LINE_WIDTH;

		double tailWidth = getValueFactor( "tail_w", tailType ) * DEFAULT_LINE_WIDTH;
		double tailLength = getValueFactor( "tail_len", tailType ) * DEFAULT_LINE_WIDTH;
		double angle = Math.atan2( super.getHeight(), super.getWidth() );
		boolean reverseX = Boolean.parseBoolean( geometricParameters.get( "reverse_x" ) );
		boolean reverseY = Boolean.parseBoolean( geometricParameters.get( "reverse_y" ) );

		Point2D.Double startP;
		Point2D.Double endP;

		// A flat connector gets a height equal to the wider marker so writePoint can divide by it,
		// and both points sit on the middle line. Example: width 1000, height 0, markers 180 and
		// 100 wide give height 180 and both points at y 90, i.e. relative y 0.5.
		if( super.getHeight() == 0 ) {
			alternativeHeight = Math.max( headWidth, tailWidth );
			startP = new Point2D.Double( reverseX ? getWidth() : 0, getHeight() / 2 );
			endP = new Point2D.Double( reverseX ? 0 : getWidth(), getHeight() / 2 );
		} else if( super.getWidth() == 0 ) {
			alternativeWidth = Math.max( headWidth, tailWidth );
			startP = new Point2D.Double( getWidth() / 2, reverseY ? getHeight() : 0 );
			endP = new Point2D.Double( getWidth() / 2, reverseY ? 0 : getHeight() );
		} else {
			// Diagonal case: reverse_x and reverse_y swap which corner the line starts from.
			startP = new Point2D.Double( reverseX ? getWidth() : 0, reverseY ? getHeight() : 0 );
			endP = new Point2D.Double( reverseX ? 0 : getWidth(), reverseY ? 0 : getHeight() );
		}

		// Points are stored as fractions of width and height under keys such as startPx and
		// startPy.
		writePoint( geometricParameters, startP, getWidth(), getHeight(), "startP" );
		writePoint( geometricParameters, endP, getWidth(), getHeight(), "endP" );

		// Marker sizes are stored converted with Util.convertTwipsToPoint, unlike the relative
		// points.
		geometricParameters.put( "head_marker_width", Double.toString( Util.convertTwipsToPoint( headWidth ) ) );
		geometricParameters.put( "head_marker_length", Double.toString( Util.convertTwipsToPoint( headLength ) ) );
		geometricParameters.put( "tail_marker_width", Double.toString( Util.convertTwipsToPoint( tailWidth ) ) );
		geometricParameters.put( "tail_marker_length", Double.toString( Util.convertTwipsToPoint( tailLength ) ) );

		// Tail markers sit back from endP along the connector angle: (-length, ±width/2) rotated
		// and moved onto endP. A null or 'none' type writes no tail points.
		if( tailType != null && !"none".equals( tailType ) ) {
			writePoint( geometricParameters,
					rotatePoint( new Point2D.Double( -tailLength, tailWidth / 2 ), endP, angle ),
					getWidth(),
					getHeight(),
					"tailAP" );
			writePoint( geometricParameters,
					rotatePoint( new Point2D.Double( -tailLength, -tailWidth / 2 ), endP, angle ),
					getWidth(),
					getHeight(),
					"tailBP" );
		}
		// Head markers sit forward from startP: (length, ±width/2) rotated and moved onto startP;
		// a null or 'none' type writes none.
		if( headType != null && !"none".equals( headType ) ) {
			writePoint( geometricParameters,
					rotatePoint( new Point2D.Double( headLength, headWidth / 2 ), startP, angle ),
					getWidth(),
					getHeight(),
					"headAP" );
			writePoint( geometricParameters,
					rotatePoint( new Point2D.Double( headLength, -headWidth / 2 ), startP, angle ),
					getWidth(),
					getHeight(),
					"headBP" );
		}
		// The line colour becomes the fill, so a filled connector path uses the same colour as its
		// stroke.
		setBgColor( basicStrokeData.getBorderColor() );
	}

	/**
	 * Divides by width and height, so both must be non-zero for finite values.
	 */
	private static void writePoint( HashMap<String, String> geometricParameters, Point2D.Double p, double width, double height, String name ) {
		geometricParameters.put( name + "x", String.valueOf( p.getX() / width ) );
		geometricParameters.put( name + "y", String.valueOf( p.getY() / height ) );
	}

	/**
	 * Rotate the specific point by the specific angle in radian around the origin
	 * and then move it by the relative point.
	 *
	 * @param point The point, which should be rotated
	 * @param relativePoint The offset added after the rotation
	 * @param angleInRadians The rotation angle
	 * @return the rotated and moved point
	 */
	private static Point2D.Double rotatePoint( Point2D.Double point, Point2D.Double relativePoint, double angleInRadians ) {
		// Example: point (100, 0) turned a quarter turn becomes (0, 100) before relativePoint is
		// added.
		Point2D.Double result = new Point2D.Double();
		AffineTransform rotation = new AffineTransform();
		rotation.rotate( angleInRadians, 0, 0 );
		rotation.transform( point, result );
		return new Point2D.Double( result.getX() + relativePoint.getX(), result.getY() + relativePoint.getY() );
	}

	/**
	 * This method will return a factor for modification the standard arrow heads.
	 * For an existing size value the factor is sm-->5; lg-->14; otherwise 9.
	 * If the type is "none" or no size value is in the geometricParameters the factor is 1.
	 *
	 * @param param key of the size value in the geometricParameters
	 * @param type the arrow head type
	 * @return the size factor
	 */
	private int getValueFactor( String param, String type ) {
		// A null type counts as not 'none'; 'mid' and any unrecognised size string give 9.
		if( !"none".equals( type ) && param != null && geometricParameters.get( param ) != null ) {
			switch( geometricParameters.get( param ) ) {
				case "sm" :
					return 5;
				case "lg" :
					return 14;
				case "mid" :
				default :
					return 9;

			}
		}
		return 1;
	}

	protected HashMap<String, String> getGeometricParameters() {
		return geometricParameters;
	}

	public boolean isAutoFit() {
		return autoFit;
	}

	/**
	 * Set the relative arc size for a rounded rectangle.
	 * 
	 * @param arcSize relative arc size; values are clamped to 0.0 - 1.0.
	 */
	public void setRoundRectArcSize( double arcSize ) {
		// E.g. 1.5 becomes 1 and -0.2 becomes 0.
		roundRectArcSize = Math.max( 0, Math.min( 1, arcSize ) );
	}

	public void setAutoFit( boolean autoFit ) {
		this.autoFit = autoFit;
	}

	/**
	 * Create the shape depending on {@link #type}.
	 * 
	 * To get the real shape initialize all attributes (rotation and flip) before using it.
	 */
	private Shape createShape( double width, double height, double x, double y ) {
		Util.LOGGER.debug( "\tType => " + getType() + "\tx:y wxh " + x + ":" + y + "\t" + width + "x" + height );
		Shape shape;
		// The background paint is rebuilt for the bounds passed here on each call, so the most
		// recent build decides the gradient's extent.
		if( gradient != null ) {
			backGround = gradient.createGradient( new Rectangle2D.Double( x, y, width, height ) );
		}
		switch( getShapeType() ) {
			case line :
				// A multi-style line becomes a band one border width tall, shortened by half that
				// width at each end, e.g. x 10, width 100, border 2 gives x 11 and width 98.
				// Otherwise the stored Line2D from the line constructor or createSubLine is used
				// as is, ignoring the passed position; only without one is a diagonal across the
				// bounds built.
				if( isMultiShape() ) {
					// this is only for multiline creation
					// Simply create a rectangle
					double bLineWidth = Util.convertTwipsToPoint( basicStrokeData.getBorderLineWidth() );
					x += bLineWidth / 2;
					width -= bLineWidth;
					shape = new Rectangle2D.Double( x, y, width, bLineWidth );
				} else {
					// Simply create a Line
					shape = this.shape != null ? this.shape : new Line2D.Double( x, y, x + width, y + height );
				}
				break;
			case rect :
				shape = new Rectangle2D.Double( x, y, width, height );
				break;

			case multiline :
				// Requires lines, which stays null until addMultiLine runs. Paths are scaled by
				// width and height only, and the merged path uses the default winding rule of
				// Path2D.Double rather than each part's own.
				Path2D path = new Path2D.Double();
				AffineTransform affineTransform = new AffineTransform( width, 0, 0, height, 0, 0 );
				for( Path2D.Double line : lines ) {
					path.append( line.createTransformedShape( affineTransform ), false );
				}
				shape = path;
				break;

			case star :
				shape = DrawingFactory.createStar( typeDescription,
						x,
						y,
						width,
						height,
						geometricParameters );
				break;
			case ellipse :
			case flowChartConnector :
				shape = new Ellipse2D.Double( x, y, width, height );
				break;
			case roundRect :
				// The arc diameter is twice the relative size times the shorter side: 100 x 50
				// with the default 0.2 gives 20; a size of 0.5 gives 50, a full half-round on the
				// short side.
				double arcSize = roundRectArcSize == null ? 0.2 : roundRectArcSize;
				double arc = Math.min( width, height ) * arcSize * 2;
				shape = new RoundRectangle2D.Double( x, y, width, height, arc, arc );
				break;
			case rightArrow :
				shape = DrawingFactory.rightArrow( x, y, width, height, geometricParameters );
				break;
			case flowChartDelay :
			case bracketPair :
			case flowChartDecision :
			case ellipseRibbon :
			case foldedCorner :
			case horizontalScroll :
				// Parts are merged into one path here; getPathRenderParts returns them separately
				// with their fill and stroke flags.
				List<DrawingPresetGeometryFactory.PresetPathPart> parts = DrawingPresetGeometryFactory.createPresetPathParts(
						getShapeType().name(), x, y, width, height, geometricParameters );
				Path2D.Double combined = new Path2D.Double();
				for( DrawingPresetGeometryFactory.PresetPathPart part : parts ) {
					combined.append( part.shape(), false );
				}
				shape = combined;
				break;
			case diamond :
				shape = DrawingFactory.getDiamond( x, y, width, height, 0 );
				break;
			case straightConnector1 :
				shape = DrawingFactory.straightConnector( x, y, width, height, geometricParameters );
				break;
			case nCorner :
				shape = DrawingFactory.getShapeWithEdge( typeDescription, x, y, width, height, 0 );
				break;
			case bentConnector3 :
				Path2D.Double generalPath = new Path2D.Double();
				double percent = 0.5;
				// adj is read as hundred-thousandths of the width, optionally prefixed 'val ',
				// e.g. 'val 25000' puts the vertical segment at a quarter of the width; without it
				// the segment is centred. A non-integer value makes Integer.parseInt throw.
				if( geometricParameters != null && geometricParameters.get( "adj" ) != null ) {
					String val = geometricParameters.get( "adj" );
					if( val.startsWith( "val " ) ) {
						val = val.substring( 4 );
					}
					int value = Integer.parseInt( val );
					percent = value / 100000d;
				}
				// Three segments: along the top edge to the split, down the full height, then
				// along the bottom edge to the far corner.
				generalPath.moveTo( x, y );
				generalPath.lineTo( x + width * percent, y );
				generalPath.lineTo( x + width * percent, y + height );
				generalPath.lineTo( x + width, y + height );
				shape = generalPath;
				break;
			case triangle :
				shape = DrawingFactory.triangle( x, y, width, height, geometricParameters );
				break;
			case rtTriangle :
				shape = DrawingFactory.rightTriangle( x, y, width, height );
				break;
			case snip1Rect :
				// arc is the local declared in the roundRect case, since all cases share one
				// scope. Each corner size is 35% of the shorter side, and the three arrays are
				// indexed by the same corner.
				arc = Math.min( width, height ) * 0.35;
				shape = new CustomRectangle2D.Double( x, y, width, height, new double[] { 0, arc, 0, 0 }, new double[] { 0, arc, 0, 0 },
						new RectangleCornerStyle[] { RectangleCornerStyle.NORMAL, RectangleCornerStyle.BEVEL, RectangleCornerStyle.NORMAL,
								RectangleCornerStyle.NORMAL } );
				break;
			case snip2DiagRect :
				arc = Math.min( width, height ) * 0.35;
				shape = new CustomRectangle2D.Double( x, y, width, height, new double[] { 0, arc, 0, arc }, new double[] { 0, arc, 0, arc },
						new RectangleCornerStyle[] { RectangleCornerStyle.NORMAL, RectangleCornerStyle.BEVEL, RectangleCornerStyle.NORMAL,
								RectangleCornerStyle.BEVEL } );
				break;
			case snip2SameRect :
				arc = Math.min( width, height ) * 0.35;
				shape = new CustomRectangle2D.Double( x, y, width, height, new double[] { arc, arc, 0, 0 }, new double[] { arc, arc, 0, 0 },
						new RectangleCornerStyle[] { RectangleCornerStyle.BEVEL, RectangleCornerStyle.BEVEL, RectangleCornerStyle.NORMAL,
								RectangleCornerStyle.NORMAL } );
				break;
			case snipRoundRect :
				arc = Math.min( width, height ) * 0.35;
				shape = new CustomRectangle2D.Double( x, y, width, height, new double[] { arc, arc, 0, 0 }, new double[] { arc, arc, 0, 0 },
						new RectangleCornerStyle[] { RectangleCornerStyle.ROUND, RectangleCornerStyle.BEVEL, RectangleCornerStyle.NORMAL,
								RectangleCornerStyle.NORMAL } );
				break;
			case round1Rect :
				arc = Math.min( width, height ) * 0.35;
				shape = new CustomRectangle2D.Double( x, y, width, height, new double[] { 0, arc, 0, 0 }, new double[] { 0, arc, 0, 0 },
						new RectangleCornerStyle[] { RectangleCornerStyle.NORMAL, RectangleCornerStyle.ROUND, RectangleCornerStyle.NORMAL,
								RectangleCornerStyle.NORMAL } );
				break;
			case round2DiagRect :
				arc = Math.min( width, height ) * 0.35;
				shape = new CustomRectangle2D.Double( x, y, width, height, new double[] { arc, 0, arc, 0 }, new double[] { arc, 0, arc, 0 },
						new RectangleCornerStyle[] { RectangleCornerStyle.ROUND, RectangleCornerStyle.NORMAL, RectangleCornerStyle.ROUND,
								RectangleCornerStyle.NORMAL } );
				break;
			case round2SameRect :
				arc = Math.min( width, height ) * 0.35;
				shape = new CustomRectangle2D.Double( x, y, width, height, new double[] { arc, arc, 0, 0 }, new double[] { arc, arc, 0, 0 },
						new RectangleCornerStyle[] { RectangleCornerStyle.ROUND, RectangleCornerStyle.ROUND, RectangleCornerStyle.NORMAL,
								RectangleCornerStyle.NORMAL } );
				break;
			case arc :
				// Defaults draw a full ellipse outline, and equal explicit angles also give a full
				// 360 degree sweep instead of an empty arc. Angles are negated so they run
				// clockwise on screen: start 0 and end 90 give Arc2D start 0 and extent -90, from
				// three o'clock down to six o'clock.
				double startAngle = arcStartAngle != null ? arcStartAngle : 0;
				double endAngle = arcEndAngle != null ? arcEndAngle : 360;
				double extent = endAngle - startAngle;
				if( Math.abs( extent ) < 0.000001 && ( arcStartAngle != null || arcEndAngle != null ) ) {
					extent = 360;
				}
				shape = new Arc2D.Double( x, y, width, height, -startAngle, -extent, Arc2D.OPEN );
				break;
			default :
				// Types without a case, namely flowChartAlternateProcess, cloud, quadArrow,
				// leftArrow and cube, get their bounding rectangle and an error log entry.
				shape = new Rectangle2D.Double( x, y, width, height );
				Util.LOGGER.error( "Not implemented shape type " + getShapeType() );
				break;
		}
		return shape;
	}

	@Override
	public double getWidth() {
		// A zero base width falls back to alternativeWidth, which stays 0.0 unless a vertical
		// straight connector set it.
		double w = super.getWidth();
		return w != 0 ? w : alternativeWidth;
	}

	@Override
	public double getHeight() {
		double h = super.getHeight();
		return h != 0 ? h : alternativeHeight;
	}

	public boolean isCenteredShapeType() {
		// Only flowChartAlternateProcess counts as centred.
		switch( getShapeType() ) {
			case flowChartAlternateProcess :
				return true;
		}
		return false;
	}

	public boolean isMultiShape() {
		String multiLineStyle = basicStrokeData.getMultiLineStyle();
		// Any line with a multi-line style other than 'sng' counts; a null style means a single
		// line.
		if( getShapeType() == ShapeType.line && multiLineStyle != null && !multiLineStyle.equals( "sng" ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Splits a multi-style line into sub-lines whose thicknesses and offsets are fractions of the
	 * border line width. With a width of 24: 'dbl' gives two lines of 8, the second 16 lower;
	 * 'tri' gives 4, 8 and 4 at offsets 0, 10 and 20; 'thickThin' gives 12 then 6 at offset 15,
	 * and 'thinThick' the reverse. Returns null for non-line types and for any other style,
	 * including 'sng'.
	 */
	public SimpleShape[] getShapes() {
		SimpleShape[] result = null;
		if( getShapeType() == ShapeType.line ) {
			// Length comes from the transformed bounds and the start from the translation part of
			// the transformation, both converted with Util.convertTwipsToPoint; the border width
			// is used as stored.
			double width = Util.convertTwipsToPoint( getBoundsShape().getBounds2D().getWidth() );
			double lineheight = basicStrokeData.getBorderLineWidth();
			double xOffsetUnit = lineheight;
			double x = Util.convertTwipsToPoint( getTransformation().getTranslateX() );
			double y = Util.convertTwipsToPoint( getTransformation().getTranslateY() );
			String multiLineStyle = basicStrokeData.getMultiLineStyle();
			if( "dbl".equals( multiLineStyle ) ) {
				xOffsetUnit /= 3;
				lineheight /= 3;
				result = new SimpleShape[2];
				result[0] = createSubLine( lineheight, x, x + width, y );
				y += xOffsetUnit * 2;
				result[1] = createSubLine( lineheight, x, x + width, y );
			} else if( "tri".equals( multiLineStyle ) ) {
				xOffsetUnit /= 6;
				lineheight /= 6;
				result = new SimpleShape[3];
				result[0] = createSubLine( lineheight, x, x + width, y );
				y += xOffsetUnit * 2.5;
				result[1] = createSubLine( lineheight * 2, x, x + width, y );
				y += xOffsetUnit * 2.5;
				result[2] = createSubLine( lineheight, x, x + width, y );
			} else if( "thickThin".equals( multiLineStyle ) ) {
				xOffsetUnit /= 4;
				lineheight /= 4;
				result = new SimpleShape[2];
				result[0] = createSubLine( lineheight * 2, x, x + width, y );
				y += xOffsetUnit * 2.5;
				result[1] = createSubLine( lineheight, x, x + width, y );
			} else if( "thinThick".equals( multiLineStyle ) ) {
				xOffsetUnit /= 4;
				lineheight /= 4;
				result = new SimpleShape[2];
				result[0] = createSubLine( lineheight, x, x + width, y );
				y += xOffsetUnit * 2.5;
				result[1] = createSubLine( lineheight * 2, x, x + width, y );
			} else {
				Util.LOGGER.error( "Not implemented line type " + multiLineStyle );
			}
		}
		return result;
	}

	public SimpleShape createSubLine( double lineWidth, double x, double x1, double y ) {
		// The bounds are one unit tall and as wide as the distance between x and x1. The line
		// style copied below replaces the NONE default that the line constructor set.
		SimpleShape simSape = new SimpleShape( ShapeType.line.name(), new Rectangle2D.Double( x, y, Math.abs( x - x1 ), 1 ) );
		simSape.getBasicStrokeData().setBorderColor( basicStrokeData.getBorderColor() );
		simSape.backGround = getBackgroundColor();
		simSape.getBasicStrokeData().setLineStyle( basicStrokeData.getLineStyle() );
		simSape.getBasicStrokeData().setBorderLineWidth( lineWidth );
		simSape.shape = new Line2D.Double( x, y, x1, y );
		return simSape;
	}

	public void setVML( boolean VML ) {
		isVML = VML;
	}

	@Override
	public void setHeight( double height ) {
		if( !isVML ) {
			super.setHeight( height );
		}
	}

	@Override
	public void setWidth( double width ) {
		if( !isVML ) {
			super.setWidth( width );
		}
	}

	/**
	 * @param align the alignment of horizontal line
	 */
	public void setPictAlign( String align ) {
		// Changes only the alignment; it does not mark the shape as a horizontal rule.
		horizontalRuleAlignment = align;
	}

	/**
	 * Set informations about the horizontalRule
	 * 
	 * @param percentage The width of the line as percentage.
	 * @param alignment the alignment of the line
	 * @param noShade a boolean
	 * @param standard a boolean
	 */
	public void setHorizontalRule( double percentage, String alignment, boolean noShade, boolean standard ) {
		// Boxes the value, so the nullable overload records the percentage as specified.
		setHorizontalRule( Double.valueOf( percentage ), alignment, noShade, standard );
	}

	public void setHorizontalRule( @Nullable Double percentage, String alignment, boolean noShade, boolean standard ) {
		horizontalRule = true;
		horizontalRulePercentageSpecified = percentage != null;
		horizontalRulePercentage = percentage == null ? 0.0D : percentage.doubleValue();
		horizontalRuleAlignment = alignment;
		horizontalRuleNoShade = noShade;
		horizontalRuleStandard = standard;
	}

	public boolean isHorizontalRule() {
		return horizontalRule;
	}

	public double getHorizontalRulePercentage() {
		return horizontalRulePercentage;
	}

	public boolean hasHorizontalRulePercentage() {
		return horizontalRulePercentageSpecified;
	}

	public String getHorizontalRuleAlignment() {
		return horizontalRuleAlignment;
	}

	public boolean isHorizontalRuleNoShade() {
		return horizontalRuleNoShade;
	}

	public boolean isHorizontalRuleStandard() {
		return horizontalRuleStandard;
	}

	/**
	 * Always return an empty list.
	 * 
	 * @return an empty list
	 */
	@Override
	public List<DrawingElement> getElements() {
		// A new list on every call, so additions by a caller are not kept.
		return new ArrayList<DrawingElement>();
	}

	@Override
	public Shape getBoundsShape() {
		// Unlike getShape, position and size are used unconverted and the base transformation is
		// applied instead of the geometry transform; with a gradient set this also rebuilds the
		// background paint for these bounds.
		Shape shape = createShape( getWidth(), getHeight(), getPosition().getX(), getPosition().getY() );
		return getTransformation().createTransformedShape( shape );
	}

	@Override
	public BorderLineExternalWidths getBorderLineExternalWidths() {
		// Only half the border width reaches outside the outline, and none when no border colour
		// is needed; e.g. a width of 20 gives 10.
		double width = basicStrokeData.needsBorderColor() ? basicStrokeData.getBorderLineWidth() / 2 : 0;
		return new BorderLineExternalWidths( width );
	}

	public BasicStrokeData getBasicStrokeData() {
		return basicStrokeData;
	}

	@Override
	public String toString() {
		// Builds the bounds shape twice, so printing also runs createShape and its gradient side
		// effect.
		return "SimpleShape{" +
				"lineStyle=" + getShapeType() + "\tsize = " + "(" + getBoundsShape().getBounds2D().getWidth() + " x " + getBoundsShape().getBounds2D().getHeight() + ") }";
	}
}
