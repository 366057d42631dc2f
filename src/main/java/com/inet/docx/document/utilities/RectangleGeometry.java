/*
 * Normalizes AWT rectangles whose width or height is negative into equivalent ones with
 * non-negative size.
 */
package com.inet.docx.document.utilities;

import java.awt.geom.Rectangle2D;

/**
 *
 * Utility class with static methods for rectangles in AWT.
 *
 */
final class RectangleGeometry {

	private RectangleGeometry() {
		// utility class
	}

	/**
	 * Keeps null as null and returns the same instance when both sizes are non-negative. Otherwise
	 * it builds a new rectangle from the corrected edges, e.g. x 10 with width -4 becomes x 6 with
	 * width 4.
	 */
	static Rectangle2D normalize(Rectangle2D rectangle2d) {
		if (rectangle2d == null) {
			return null;
		}
		if (rectangle2d.getWidth() >= 0 && rectangle2d.getHeight() >= 0) {
			return rectangle2d;
		}
		double x1 = getMinX(rectangle2d);
		double y1 = getMinY(rectangle2d);
		double x2 = getMaxX(rectangle2d);
		double y2 = getMaxY(rectangle2d);
		return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
	}

	static double getMaxX(Rectangle2D rectangle) {
		return rectangle.getWidth() > 0 ? rectangle.getMaxX() : rectangle.getX();
	}

	static double getMaxY(Rectangle2D rectangle) {
		return rectangle.getHeight() > 0 ? rectangle.getMaxY() : rectangle.getY();
	}

	/**
	 * With negative width, getMaxX is x plus width, the left edge.
	 */
	static double getMinX(Rectangle2D rectangle) {
		return rectangle.getWidth() < 0 ? rectangle.getMaxX() : rectangle.getX();
	}

	static double getMinY(Rectangle2D rectangle) {
		return rectangle.getHeight() < 0 ? rectangle.getMaxY() : rectangle.getY();
	}
}
