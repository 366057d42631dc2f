/*
 * Appends elliptical arcs to a Path2D, either from a center, axis lengths and two angles or from a
 * bounding box and two points. Each builder skips a zero-size ellipse with a warning, joins the
 * arc to the path with a move or line to the arc start, and returns the point the caller continues
 * from. Angles follow Arc2D: degrees, counterclockwise as seen on screen, 0 pointing right.
 */
package com.inet.docx.view.drawing.vml;

import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import javax.annotation.Nonnull;

final class VmlArcBuilder {

    /**
     * Any angle beyond ±360 is divided by this, so 5898240 is read as 90 degrees.
     */
    private static final double ANGLE_UNIT = 65536.0;

    private VmlArcBuilder() {
    }

    /**
     * Returns the arc's computed end point, or current unchanged when skipped. The radii values
     * are halved, so they act as full axis lengths: (40, 20) gives rx 20 and ry 10. angles carries
     * the start angle in x and the end angle in y.
     */
    static @Nonnull Point2D appendAngleEllipseArc(Path2D.@Nonnull Double path,
                                                  @Nonnull Point2D current,
                                                  @Nonnull Point2D center,
                                                  @Nonnull Point2D radii,
                                                  @Nonnull Point2D angles,
                                                  boolean moveTo,
                                                  boolean clockwise,
                                                  @Nonnull String segmentType) {
        double width = Math.abs(radii.getX());
        double height = Math.abs(radii.getY());
        if (width == 0 || height == 0) {
            VmlPathDiagnostics.warnUnsupportedSegment(segmentType, "Invalid ellipse size. Fallback: skipped segment");
            return current;
        }
        double rx = width / 2;
        double ry = height / 2;
        double start = normalizeAngle(angles.getX());
        double sweepEnd = normalizeAngle(angles.getY());
        // Subtracting the sine puts positive angles above the center, as Arc2D does, so this point
        // is where the arc begins.
        double startX = center.getX() + rx * Math.cos(Math.toRadians(start));
        double startY = center.getY() - ry * Math.sin(Math.toRadians(start));
        if (moveTo) {
            path.moveTo(startX, startY);
        } else {
            path.lineTo(startX, startY);
        }
        Arc2D.Double arc = new Arc2D.Double(
                                            center.getX() - rx,
                                            center.getY() - ry,
                                            width,
                                            height,
                                            start,
                                            normalizeExtent(start, sweepEnd, clockwise),
                                            Arc2D.OPEN);
        // With connect true, the arc's initial moveTo becomes a lineTo, so the arc stays in the
        // current subpath.
        path.append(arc.getPathIterator(null), true);
        return new Point2D.Double(
                                  center.getX() + rx * Math.cos(Math.toRadians(sweepEnd)),
                                  center.getY() - ry * Math.sin(Math.toRadians(sweepEnd)));
    }

    /**
     * The ellipse fills the box spanned by from and to; start and end only set the angles through
     * their direction from the center. end is returned as given, also when a zero-width or
     * zero-height box is skipped.
     */
    static @Nonnull Point2D appendVectorArc(Path2D.@Nonnull Double path,
                                            @Nonnull Point2D from,
                                            @Nonnull Point2D to,
                                            @Nonnull Point2D start,
                                            @Nonnull Point2D end,
                                            boolean moveTo,
                                            boolean clockwise,
                                            @Nonnull String segmentType) {
        // Taking min and abs lets the corners come in any order: from (10, 50) and to (30, 20)
        // give the box at (10, 20) sized 20 by 30.
        double x = Math.min(from.getX(), to.getX());
        double y = Math.min(from.getY(), to.getY());
        double width = Math.abs(to.getX() - from.getX());
        double height = Math.abs(to.getY() - from.getY());
        if (width == 0 || height == 0) {
            VmlPathDiagnostics.warnUnsupportedSegment(segmentType, "Invalid arc bounds. Fallback: skipped segment");
            return end;
        }
        double centerX = x + width / 2;
        double centerY = y + height / 2;
        double startAngle = angleForEllipsePoint(centerX, centerY, width / 2, height / 2, start.getX(), start.getY());
        double endAngle = angleForEllipsePoint(centerX, centerY, width / 2, height / 2, end.getX(), end.getY());
        if (moveTo) {
            path.moveTo(start.getX(), start.getY());
        } else {
            path.lineTo(start.getX(), start.getY());
        }
        Arc2D.Double arc = new Arc2D.Double(
                                            x,
                                            y,
                                            width,
                                            height,
                                            startAngle,
                                            normalizeExtent(startAngle, endAngle, clockwise),
                                            Arc2D.OPEN);
        path.append(arc.getPathIterator(null), true);
        return end;
    }

    /**
     * Any magnitude above 360 is divided by ANGLE_UNIT, then whole turns fold the result into
     * [-360, 360]. So 400 becomes about 0.006 degrees, not 40.
     */
    private static double normalizeAngle(double angle) {
        double result = Math.abs(angle) > 360 ? angle / ANGLE_UNIT : angle;
        while (result > 360) {
            result -= 360;
        }
        while (result < -360) {
            result += 360;
        }
        return result;
    }

    /**
     * Dividing the offsets by the radii gives Arc2D's angle on a non-square ellipse, and negating
     * y suits screen coordinates. For center (0, 0), radii 2 and 1 and point (2, -1), this is
     * atan2(1, 1) = 45.
     */
    private static double angleForEllipsePoint(double centerX, double centerY, double radiusX, double radiusY,
                                               double x, double y) {
        return Math.toDegrees(Math.atan2((centerY - y) / radiusY, (x - centerX) / radiusX));
    }

    /**
     * Clockwise gives an extent in [-360, 0), otherwise in (0, 360], so equal angles make a full
     * turn. For start 10 and end 350, the extent is -20 clockwise and 340 otherwise.
     */
    private static double normalizeExtent(double start, double end, boolean clockwise) {
        double extent = end - start;
        if (clockwise) {
            while (extent >= 0) {
                extent -= 360;
            }
        } else {
            while (extent <= 0) {
                extent += 360;
            }
        }
        return extent;
    }
}
