/*
 * Holds a linear gradient's angle in degrees and its color stops, and turns them into a
 * LinearGradientPaint for a given rectangle. Stops are kept in insertion order as color and 0..1
 * position pairs; createGradient picks the start and end points from the angle compared with the
 * rectangle's diagonal and passes the stops through unchanged.
 */
package com.inet.docx.view.drawing;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class GradientData {

    private float angle;
    private boolean scale;
    /**
     * Stop order is the order of addGradientStop calls; LinearGradientPaint requires at least two
     * stops with strictly increasing fractions in 0..1, so callers must add them sorted.
     */
    ArrayList<GradientStopData> gratientStops = new ArrayList<>();

    public GradientData(float angle, boolean scale) {
        this.angle = angle;
        this.scale = scale;
    }

    public void addGradientStop(Color gradientStopCol, float gradientStopPercentagePosition) {
        gratientStops.add(new GradientStopData(gradientStopCol, gradientStopPercentagePosition));
    }

    public Paint createGradient(Rectangle2D rect) {
        // pt1 is where the first stop's color lies and pt2 where the last one lies.
        Point2D pt1;
        Point2D pt2;

        // Angle 0 runs left to right through the vertical center.
        if (angle == 0) {
            double y = rect.getY() + rect.getHeight() / 2.0;
            pt1 = new Point2D.Double(rect.getX(), y);
            pt2 = new Point2D.Double(rect.getX() + rect.getWidth(), y);
        } else {
            //The rectangle angle for this gradient-rectangle
            double rectangleAngle = rect.getHeight() / rect.getWidth();
            // This is the diagonal's angle from the horizontal; the branches below compare the
            // gradient angle with it to decide which sides the gradient line meets. Example: a 200
            // by 100 rectangle gives atan(0.5), about 26.57 degrees.
            double rectangleAngleRad = Math.atan( rectangleAngle );
            double rectangleAngleDegree = Math.toDegrees( rectangleAngleRad );

            // Example for 200 by 100: angle 90 lies between 26.57 and 153.43, tan(0) is 0, so pt1
            // is the top center and pt2 the bottom center, running top to bottom.
            if (angle > rectangleAngleDegree && angle < 180 - rectangleAngleDegree) {
                double tanAngle = Math.tan( Math.toRadians( 90 - angle ) );
                double totalCutBetweenUprightLines = rect.getHeight() / 2 * tanAngle;
                double y = rect.getY() + rect.getHeight();
                final double x = rect.getX() + rect.getWidth() / 2;
                pt2 = new Point2D.Double( x - totalCutBetweenUprightLines, y );
                pt1 = new Point2D.Double( x + totalCutBetweenUprightLines, rect.getY() );
            } else if (angle > rectangleAngleDegree && angle < 180 + rectangleAngleDegree) {
                double tanAngle = Math.tan( Math.toRadians( 180 - angle ) );
                double totalCutBetweenUprightLines = rect.getWidth() / 2 * tanAngle;
                final double y = rect.getY() + rect.getHeight() / 2;
                pt1 = new Point2D.Double( rect.getX() + rect.getWidth(), y + totalCutBetweenUprightLines );
                pt2 = new Point2D.Double( rect.getX(), y - totalCutBetweenUprightLines );
            } else if (angle > rectangleAngleDegree && angle < 360 - rectangleAngleDegree) {
                double tanAngle = Math.tan( Math.toRadians( 270 - angle ) );
                double totalCutBetweenUprightLines = rect.getHeight() / 2 * tanAngle;
                final double x = rect.getX() + rect.getWidth() / 2;
                pt2 = new Point2D.Double( x + totalCutBetweenUprightLines, rect.getY() );
                pt1 = new Point2D.Double( x - totalCutBetweenUprightLines, rect.getY() + rect.getHeight() );
            } else {
                // Covers nonzero angles up to the diagonal angle and those at or beyond 360 minus
                // it.
                double tanAngle = Math.tan( Math.toRadians( angle ) );
                double totalCutBetweenUprightLines = rect.getWidth() / 2 * tanAngle;
                final double y = rect.getY() + rect.getHeight() / 2;
                pt1 = new Point2D.Double( rect.getX(), y + totalCutBetweenUprightLines );
                pt2 = new Point2D.Double( rect.getX() + rect.getWidth(), y - totalCutBetweenUprightLines );
            }
        }
        float[] fractions = new float[gratientStops.size()];
        Color[] colors = new Color[gratientStops.size()];
        for (int j = 0; j < gratientStops.size(); j++) {
            final GradientStopData gratientStopData = gratientStops.get( j );
            fractions[j] = gratientStopData.gradientStopPercentagePosition;
            colors[j] = gratientStopData.gradientStopCol;
        }

        return new LinearGradientPaint( (float)pt1.getX(), (float)pt1.getY(), (float)pt2.getX(), (float)pt2.getY(), fractions, colors );
    }

    private class GradientStopData {

        private Color gradientStopCol;
        private float gradientStopPercentagePosition;

        private GradientStopData(Color gradientStopCol, float gradientStopPercentagePosition) {
            super();
            this.gradientStopCol = gradientStopCol;
            this.gradientStopPercentagePosition = gradientStopPercentagePosition;
        }
    }
}
