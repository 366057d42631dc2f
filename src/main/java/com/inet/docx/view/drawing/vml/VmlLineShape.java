/*
 * Represents a VML line as a straight-connector shape marked as VML, carrying its reversal flags
 * as geometric parameters. getShape re-emits the inherited outline, centers a zero-size axis, and
 * drops move commands that no drawing segment follows. applyLineEnds rebuilds the whole parameter
 * map. The constructor calls it with no strokes, and it can be called again with stroke elements.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingReflection;
import com.inet.docx.view.drawing.SimpleShape;
import com.microsoft.schemas.vml.CTStroke;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;

/**
 * Adapts VML lines to the renderer's straight-connector primitive.
 */
final class VmlLineShape extends SimpleShape {

	/**
	 * The flags are kept so that every rebuild of the parameter map adds them again.
	 */
	private final boolean reverseX;
	private final boolean reverseY;
	private final boolean zeroWidth;
	private final boolean zeroHeight;

	VmlLineShape( Rectangle2D bounds, double rotationDegrees, DrawingReflection reflection, boolean reverseX,
		boolean reverseY ) {
		super( ShapeType.straightConnector1.name(), bounds, rotationDegrees, 1, 1, reflection );
		setVML( true );
		this.reverseX = reverseX;
		this.reverseY = reverseY;
		// Zero extents are taken from the construction bounds and decide which axes getShape
		// recenters.
		this.zeroWidth = bounds.getWidth() == 0;
		this.zeroHeight = bounds.getHeight() == 0;
		applyLineEnds( List.of(), true );
	}

	@Override
	public Shape getShape() {
		// Shift zero-width or zero-height axes back by half the shape extent.
		double centerX = zeroWidth ? -Util.convertTwipsToPoint( getWidth() ) / 2.0 : 0.0;
		double centerY = zeroHeight ? -Util.convertTwipsToPoint( getHeight() ) / 2.0 : 0.0;
		AffineTransform centering = AffineTransform.getTranslateInstance( centerX, centerY );
		// The centering translation is applied while iterating, so every copied coordinate is
		// already shifted.
		PathIterator path = super.getShape().getPathIterator( centering );
		Path2D.Double result = new Path2D.Double( path.getWindingRule() );
		double[] coordinates = new double[ 6 ];
		double moveX = 0;
		double moveY = 0;
		// A move is only emitted once a drawing segment follows it.
		boolean hasMove = false;
		while( !path.isDone() ) {
			int segment = path.currentSegment( coordinates );
			if( segment == PathIterator.SEG_MOVETO ) {
				moveX = coordinates[ 0 ];
				moveY = coordinates[ 1 ];
				hasMove = true;
			} else {
				// Consecutive moves collapse to the last one and a trailing move is never written,
				// so the result has no stray move points.
				if( hasMove ) {
					result.moveTo( moveX, moveY );
					hasMove = false;
				}
				switch( segment ) {
					case PathIterator.SEG_LINETO -> result.lineTo( coordinates[ 0 ], coordinates[ 1 ] );
					case PathIterator.SEG_QUADTO -> result.quadTo( coordinates[ 0 ], coordinates[ 1 ],
						coordinates[ 2 ], coordinates[ 3 ] );
					case PathIterator.SEG_CUBICTO -> result.curveTo( coordinates[ 0 ], coordinates[ 1 ],
						coordinates[ 2 ], coordinates[ 3 ], coordinates[ 4 ], coordinates[ 5 ] );
					case PathIterator.SEG_CLOSE -> result.closePath();
					default -> {
					}
				}
			}
			path.next();
		}
		return result;
	}

	void applyLineEnds( List<CTStroke> wrappers, boolean enabled ) {
		// The call replaces all geometric parameters. When disabled, only the reversal flags
		// remain, and they overwrite any same-named keys the resolver returned.
		HashMap<String, String> parameters = enabled ? VmlStrokeStyleResolver.createLineEndParameters( wrappers )
			: new HashMap<>();
		parameters.put( "reverse_x", Boolean.toString( reverseX ) );
		parameters.put( "reverse_y", Boolean.toString( reverseY ) );
		setGeometricParameters( parameters );
	}
}
