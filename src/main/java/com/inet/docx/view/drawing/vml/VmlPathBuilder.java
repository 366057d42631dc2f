/*
 * Turns a list of tokenized VML path operations into Java2D paths, shifting each absolute
 * coordinate by the origin and then dividing it by the coordinate-size denominators. buildPathSets
 * walks the operations in order, keeping one growing even-odd path, a current point and the fill
 * and stroke flags. Each "e" stores that path as a VmlPathSet and starts a fresh one with both
 * flags on again. Arc segments go to VmlArcBuilder, parameter strings are resolved through the
 * formula evaluator, and problems are reported through VmlPathDiagnostics instead of stopping the
 * build. build merges all sets into one path and drops the flags.
 */
package com.inet.docx.view.drawing.vml;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Converts parsed VML path operations into rendering shapes.
 */
final class VmlPathBuilder {

	/**
	 * Read in order on every call and never modified here, so buildPathSets can be called
	 * repeatedly with the same result.
	 */
	private final List<VmlPathOperation>	pathCommands;
	/**
	 * Divisors for x (index 0) and y (index 1); each evaluated parameter is divided by these, so
	 * the array needs at least two elements.
	 */
	private final int[]						coordinates;
	/**
	 * Subtracted from absolute parameter values before scaling; for relative values the shift
	 * cancels out.
	 */
	private final Point2D					origin;
	private final VmlFormulaEvaluator		formulaEvaluator;

	/**
	 * Creates a path builder for the given VML coordinate system.
	 *
	 * @param pathCommands parsed path operations
	 * @param coordinates VML coordinate denominators
	 * @param origin VML coordinate origin
	 * @param formulaEvaluator formula evaluator for dynamic coordinates
	 */
	VmlPathBuilder( @Nonnull List<VmlPathOperation> pathCommands, int[] coordinates, @Nonnull Point2D origin,
			@Nonnull VmlFormulaEvaluator formulaEvaluator ) {
		this.pathCommands = pathCommands;
		this.coordinates = coordinates;
		this.origin = origin;
		this.formulaEvaluator = formulaEvaluator;
	}

	/**
	 * Builds a Java AWT path from all parsed VML path operations.
	 *
	 * @return the resulting shape path
	 */
	@Nonnull
	Path2D.Double build() {
		// Appending with connect set to false keeps each set's subpaths separate, and even-odd
		// winding lets overlapping subpaths cut holes.
		Path2D.Double shape = new Path2D.Double( Path2D.WIND_EVEN_ODD );
		for( VmlPathSet pathSet : buildPathSets() ) {
			shape.append( pathSet.getPath(), false );
		}
		return shape;
	}

	/**
	 * Builds all sequential VML path sets preserving fill/stroke flags.
	 *
	 * @return the path sets
	 */
	@Nonnull
	List<VmlPathSet> buildPathSets() {
		// Starts at the scaled position of raw point (0,0), the same value getPoints gives for it
		// in absolute mode; e.g. origin (100,50) and coordinates (1000,1000) give (-0.1,-0.05). A
		// zero denominator gives 0 on that axis here instead of an infinite or NaN value.
		Point2D currentP = new Point2D.Double( coordinates[0] == 0 ? 0. : -origin.getX() / coordinates[0],
				coordinates[1] == 0 ? 0. : -origin.getY() / coordinates[1] );
		List<VmlPathSet> pathSets = new ArrayList<>();
		Path2D.Double shape = new Path2D.Double( Path2D.WIND_EVEN_ODD );
		// These flags belong to the current path set only; nf and ns clear them until the next e
		// resets them.
		boolean fill = true;
		boolean stroke = true;
		for( VmlPathOperation operation : pathCommands ) {
			switch( operation.getCommand() ) {
				case "m": {
					// Only the first pair is used; any further pairs of an m are ignored.
					List<Point2D> ps = getPoints( operation, false );
					if( !ps.isEmpty() ) {
						Point2D startP = ps.get( 0 );
						shape.moveTo( startP.getX(), startP.getY() );
						currentP = startP;
					} else {
						warnIncompleteParameters( operation, 1 );
					}
					break;
				}
				case "l": {
					// canDraw starts a subpath at currentP when the path is still empty, so a
					// drawing command before any m begins at the scaled origin position.
					if( canDraw( shape, currentP ) ) {
						List<Point2D> ps = getPoints( operation, false );
						for( Point2D someP : ps ) {
							shape.lineTo( someP.getX(), someP.getY() );
							currentP = someP;
						}
					}
					break;
				}
				case "c": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> ps = getPoints( operation, false );
						// Consumes points three at a time as control 1, control 2 and end; e.g.
						// seven pairs give two curves and one warning for the leftover pair.
						while( ps.size() >= 3 ) {
							Point2D ct1 = ps.get( 0 );
							Point2D ct2 = ps.get( 1 );
							Point2D end = ps.get( 2 );
							shape.curveTo( ct1.getX(), ct1.getY(), ct2.getX(), ct2.getY(), end.getX(), end.getY() );
							currentP = end;
							// remove(Object) drops the first equal point, which is always the
							// front element here because the three points are removed in list
							// order.
							ps.remove( ct1 );
							ps.remove( ct2 );
							ps.remove( end );
						}
						if( !ps.isEmpty() ) {
							warnIncompleteParameters( operation, 3 );
						}
					}
					break;
				}
				case "t": {
					// Relative move: with currentP (0.2,0.3) and a scaled pair (0.1,0) the new
					// subpath starts at (0.3,0.3); unlike the drawing commands it does not call
					// canDraw.
					List<Point2D> ps = getPoints( operation, true );
					if( !ps.isEmpty() ) {
						Point2D startP = ps.get( 0 );
						currentP = new Point2D.Double( currentP.getX() + startP.getX(), currentP.getY() + startP.getY() );
						shape.moveTo( currentP.getX(), currentP.getY() );
					} else {
						warnIncompleteParameters( operation, 1 );
					}
					break;
				}
				case "r": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> ps = getPoints( operation, true );
						for( Point2D someP : ps ) {
							// Each pair is an offset from the end of the previous line, so the
							// offsets accumulate along the polyline.
							currentP = new Point2D.Double( currentP.getX() + someP.getX(), currentP.getY() + someP.getY() );
							shape.lineTo( currentP.getX(), currentP.getY() );
						}
					}
					break;
				}
				case "v": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> ps = getPoints( operation, true );
						while( ps.size() >= 3 ) {
							Point2D ct1 = ps.get( 0 );
							Point2D ct2 = ps.get( 1 );
							Point2D end = ps.get( 2 );
							ps.remove( ct1 );
							ps.remove( ct2 );
							ps.remove( end );
							// All three points of one segment are offsets from the segment's
							// start, not from each other; currentP moves to the end only after the
							// curve is added.
							ct1 = new Point2D.Double( currentP.getX() + ct1.getX(), currentP.getY() + ct1.getY() );
							ct2 = new Point2D.Double( currentP.getX() + ct2.getX(), currentP.getY() + ct2.getY() );
							end = new Point2D.Double( currentP.getX() + end.getX(), currentP.getY() + end.getY() );
							shape.curveTo( ct1.getX(), ct1.getY(), ct2.getX(), ct2.getY(), end.getX(), end.getY() );
							currentP = end;
						}
						if( !ps.isEmpty() ) {
							warnIncompleteParameters( operation, 3 );
						}
					}
					break;
				}
				case "ae": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> ps = getPoints( operation, false );
						// Only the center is a position. The size is a distance, scaled without the
						// origin shift, and the angles are used as written.
						List<Point2D> sizes = getPoints( operation, true );
						// Each arc takes three pairs (center, size, angles); the loop bound
						// guarantees parameters up to index 2*i+5 exist, e.g. i = 3 reads the
						// center from parameters 6,7, the size from 8,9 and the angles from 10,11.
						for( int i = 0; i + 2 < ps.size(); i += 3 ) {
							currentP = VmlArcBuilder.appendAngleEllipseArc( shape, currentP, ps.get( i ), sizes.get( i + 1 ),
									getValuePair( operation, 2 * i + 4 ), false, false, operation.getCommand() );
						}
					}
					break;
				}
				case "al": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> ps = getPoints( operation, false );
						List<Point2D> sizes = getPoints( operation, true );
						for( int i = 0; i + 2 < ps.size(); i += 3 ) {
							// Same parameter layout as ae; only the first boolean passed to
							// VmlArcBuilder differs.
							currentP = VmlArcBuilder.appendAngleEllipseArc( shape, currentP, ps.get( i ), sizes.get( i + 1 ),
									getValuePair( operation, 2 * i + 4 ), true, false, operation.getCommand() );
						}
					}
					break;
				}
				case "at": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> points = getPoints( operation, false );
						// Four absolute pairs per arc, passed in order as p1, p2, start and end;
						// fewer than four leftover pairs are dropped without a warning.
						while( points.size() >= 4 ) {
							Point2D p1 = points.remove( 0 );
							Point2D p2 = points.remove( 0 );
							Point2D start = points.remove( 0 );
							Point2D end = points.remove( 0 );
							currentP = VmlArcBuilder.appendVectorArc( shape, p1, p2, start, end, false, false, operation.getCommand() );
						}
					}
					break;
				}
				case "ar": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> points = getPoints( operation, false );
						// Same grouping as at; at, ar, wa and wr differ only in the two booleans
						// passed to VmlArcBuilder.
						while( points.size() >= 4 ) {
							Point2D p1 = points.remove( 0 );
							Point2D p2 = points.remove( 0 );
							Point2D start = points.remove( 0 );
							Point2D end = points.remove( 0 );
							currentP = VmlArcBuilder.appendVectorArc( shape, p1, p2, start, end, true, false, operation.getCommand() );
						}
					}
					break;
				}
				case "wa": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> points = getPoints( operation, false );
						while( points.size() >= 4 ) {
							Point2D p1 = points.remove( 0 );
							Point2D p2 = points.remove( 0 );
							Point2D start = points.remove( 0 );
							Point2D end = points.remove( 0 );
							currentP = VmlArcBuilder.appendVectorArc( shape, p1, p2, start, end, false, true, operation.getCommand() );
						}
					}
					break;
				}
				case "wr": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> points = getPoints( operation, false );
						while( points.size() >= 4 ) {
							Point2D p1 = points.remove( 0 );
							Point2D p2 = points.remove( 0 );
							Point2D start = points.remove( 0 );
							Point2D end = points.remove( 0 );
							currentP = VmlArcBuilder.appendVectorArc( shape, p1, p2, start, end, true, true, operation.getCommand() );
						}
					}
					break;
				}
				case "qx": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> points = getPoints( operation, false );
						int count = 0;
						while( !points.isEmpty() ) {
							// Each segment starts at the path's current point, which canDraw
							// ensures is set and which the previous curveTo advanced.
							Point2D startP = shape.getCurrentPoint();
							Point2D endP = points.get( 0 );
							points.remove( endP );
							Point2D middleP;
							// Segments alternate direction: even ones put the corner at (end.x,
							// start.y), odd ones at (start.x, end.y); e.g. from (0,0) to (1,1) the
							// first corner is (1,0), so that arc leaves horizontally and arrives
							// vertically.
							if( count % 2 == 0 ) {
								middleP = new Point2D.Double( endP.getX(), startP.getY() );
							} else {
								middleP = new Point2D.Double( startP.getX(), endP.getY() );
							}
							// The first control equals the start point, so the cubic bends toward
							// the corner and ends exactly on endP.
							shape.curveTo( startP.getX(), startP.getY(), middleP.getX(), middleP.getY(), endP.getX(), endP.getY() );
							currentP = endP;
							count++;
						}
					}
					break;
				}
				case "qy": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> points = getPoints( operation, false );
						int count = 0;
						while( !points.isEmpty() ) {
							Point2D startP = shape.getCurrentPoint();
							Point2D endP = points.get( 0 );
							points.remove( endP );
							Point2D middleP;
							if( count % 2 == 0 ) {
								// Mirror of qx: the first segment's corner is (start.x, end.y),
								// and later segments alternate from there.
								middleP = new Point2D.Double( startP.getX(), endP.getY() );
							} else {
								middleP = new Point2D.Double( endP.getX(), startP.getY() );
							}
							shape.curveTo( startP.getX(), startP.getY(), middleP.getX(), middleP.getY(), endP.getX(), endP.getY() );
							currentP = endP;
							count++;
						}
					}
					break;
				}
				case "qb": {
					if( canDraw( shape, currentP ) ) {
						List<Point2D> points = getPoints( operation, false );
						// With fewer than two pairs the path is left unchanged and its current
						// point is kept as currentP.
						currentP = appendQuadraticBezier( shape, points, operation.getCommand() );
					}
					break;
				}
				case "nf": {
					fill = false;
					break;
				}
				case "ns": {
					stroke = false;
					break;
				}
				case "e":
					addPathSet( pathSets, shape, fill, stroke );
					// A new empty path keeps the next set from repeating this set's geometry, and
					// the next set starts with fill and stroke on.
					shape = new Path2D.Double( Path2D.WIND_EVEN_ODD );
					fill = true;
					stroke = true;
					break;
				case "x":
					shape.closePath();
					break;
				default:
					VmlPathDiagnostics.warnUnsupportedSegment( operation.getCommand(), "Unknown VML path command. Fallback: skipped segment" );
					break;
			}
		}
		// Stores whatever follows the last e, or the whole path when there was no e.
		addPathSet( pathSets, shape, fill, stroke );
		return pathSets;
	}

	private static void addPathSet( @Nonnull List<VmlPathSet> pathSets, @Nonnull Path2D.Double shape, boolean fill, boolean stroke ) {
		// A path without a current point has no segments, so a leading e or a trailing e adds no
		// empty set.
		if( shape.getCurrentPoint() != null ) {
			pathSets.add( new VmlPathSet( shape, fill, stroke ) );
		}
	}

	/** The parameter pair from the given index, as written: neither shifted by the origin nor scaled. */
	private Point2D getValuePair( @Nonnull VmlPathOperation operation, int index ) {
		String[] parameters = operation.getParameters();
		return new Point2D.Double( formulaEvaluator.getValue( parameters[index] ), formulaEvaluator.getValue( parameters[index + 1] ) );
	}

	@Nonnull
	private List<Point2D> getPoints( @Nonnull VmlPathOperation operation, boolean relative ) {
		String[] parameters = operation.getParameters();
		List<Point2D> points = new ArrayList<>();
		// Values are read two at a time; an odd trailing value is left out and reported below.
		for( int i = 0; i+1 < parameters.length; i += 2 ) {
			final double param1 = formulaEvaluator.getValue( parameters[i] );
			final double param2 = formulaEvaluator.getValue( parameters[i + 1] );
			if( relative ) {// for relative calculations the origin must not be subtracted
				// (p - ox)/c + ox/c reduces to p/c, so a relative pair is only scaled: with origin
				// x 100 and c 1000, the value 600 gives 0.6 here but 0.5 in the absolute branch.
				points.add( new Point2D.Double( (param1 - origin.getX()) / coordinates[0] + origin.getX() / coordinates[0],
						(param2 - origin.getY()) / coordinates[1] + origin.getY() / coordinates[1] ) );
			} else {
				points.add( new Point2D.Double( (param1 - origin.getX()) / coordinates[0], (param2 - origin.getY()) / coordinates[1] ) );
			}
		}
		if( parameters.length % 2 != 0 ) {
			VmlPathDiagnostics.warnUnsupportedSegment( operation.getCommand(), "Incomplete VML coordinate pair. Fallback: unmatched value skipped" );
		}
		return points;
	}

	private static void warnIncompleteParameters( VmlPathOperation operation, int requiredPoints ) {
		VmlPathDiagnostics.warnUnsupportedSegment( operation.getCommand(),
				"Incomplete VML path parameters. Expected " + requiredPoints + " coordinate pair(s) per segment. Fallback: incomplete segment skipped" );
	}

	@Nonnull
	private static Point2D appendQuadraticBezier( @Nonnull Path2D.Double shape, @Nonnull List<Point2D> points, @Nonnull String command ) {
		// Fewer than two pairs cannot form a quadratic segment, so nothing is drawn.
		if( points.size() < 2 ) {
			VmlPathDiagnostics.warnUnsupportedSegment( command, "Invalid quadratic bezier parameters. Fallback: skipped segment" );
			return shape.getCurrentPoint();
		}
		Point2D current = shape.getCurrentPoint();
		// When the path is still empty, the first pair becomes the start point and is also used as
		// the first control.
		if( current == null ) {
			current = points.get( 0 );
			shape.moveTo( current.getX(), current.getY() );
		}
		if( points.size() == 2 ) {
			Point2D control = points.get( 0 );
			Point2D end = points.get( 1 );
			shape.quadTo( control.getX(), control.getY(), end.getX(), end.getY() );
			return end;
		}
		// With more than two pairs, each two consecutive controls imply an on-curve point at their
		// midpoint; e.g. controls A, B, C and end D give A to mid(A,B), B to mid(B,C), then C to
		// D.
		for( int i = 0; i < points.size() - 2; i++ ) {
			Point2D control = points.get( i );
			Point2D nextControl = points.get( i + 1 );
			Point2D onCurve = new Point2D.Double( (control.getX() + nextControl.getX()) / 2, (control.getY() + nextControl.getY()) / 2 );
			shape.quadTo( control.getX(), control.getY(), onCurve.getX(), onCurve.getY() );
		}
		Point2D lastControl = points.get( points.size() - 2 );
		Point2D end = points.get( points.size() - 1 );
		shape.quadTo( lastControl.getX(), lastControl.getY(), end.getX(), end.getY() );
		return end;
	}

	/**
	 * Always returns true; its only effect is the moveTo that gives an empty path a start at
	 * startPoint.
	 */
	private static boolean canDraw( @Nonnull Path2D.Double shape, @Nonnull Point2D startPoint ) {
		if( shape.getCurrentPoint() == null ) {
			shape.moveTo( startPoint.getX(), startPoint.getY() );
		}
		return true;
	}

}
