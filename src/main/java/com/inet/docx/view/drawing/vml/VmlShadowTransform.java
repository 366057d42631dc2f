/*
 * Builds a VML shadow's outline from a source shape and an x/y base offset. create chooses one of
 * three mappings. Without perspective or a matrix it only translates. If the matrix's last two
 * terms are zero, it applies an affine linear map about a pivot and then adds the offset.
 * Otherwise each vertex of a flattened copy of the path is mapped projectively. The pivot is the
 * bounds centre, shifted by the origin attribute as fractions of the box. The offset string
 * decides whether perspective terms are measured in EMUs or in fractions of the box size.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.vml.CTShadow;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Applies VML shadow transform attributes to a shape.
 *
 * <p>Non-perspective shadows are only offset. Perspective shadows with a
 * projective row must be applied path vertex by path vertex; packing them into
 * {@link AffineTransform} would lose the perspective row.</p>
 */
final class VmlShadowTransform {

  /**
   * Converts point distances to EMUs when the offset is absolute: 1 pt is 12700 EMU.
   */
  private static final double EMUS_PER_POINT = 12700.0;

  /**
   * Flatness used when flattening projective shadow paths.
   */
  private static final double PROJECTIVE_FLATNESS_POINTS = 0.25;

  /**
   * Smallest allowed magnitude of the perspective denominator in transformPoint, so points on the
   * vanishing line map far away instead of dividing by zero.
   */
  private static final double MIN_ABSOLUTE_DENOMINATOR = 1e-9;

  /**
   * Six matrix slots: x' = m0*x + m1*y and y' = m2*x + m3*y, while m4 and m5 feed the perspective
   * denominator. Missing or bad components keep these identity values.
   */
  private static final double[] IDENTITY_MATRIX = {1.0, 0.0, 0.0, 1.0, 0.0, 0.0};

  private VmlShadowTransform() {
  }

  static Shape create(Shape source, CTShadow shadow, double[] baseOffset) {
    if (!isPerspective(shadow) || shadow.getMatrix() == null || shadow.getMatrix().trim().isEmpty()) {
      return AffineTransform.getTranslateInstance(baseOffset[0], baseOffset[1]).createTransformedShape(source);
    }

    double[] matrix = parseMatrix(shadow.getMatrix());
    Rectangle2D bounds = source.getBounds2D();
    double[] origin = parseOrigin(shadow.getOrigin());
    double pivotX = bounds.getCenterX() + origin[0] * bounds.getWidth();
    double pivotY = bounds.getCenterY() + origin[1] * bounds.getHeight();

    // Non-zero perspective terms cannot be held by AffineTransform, so the path is mapped point by
    // point.
    if (matrix[4] != 0.0 || matrix[5] != 0.0) {
      return createProjectiveShape(source, bounds, pivotX, pivotY, matrix, baseOffset, hasAbsoluteOffset(shadow.getOffset()));
    }

    AffineTransform transform = new AffineTransform();
    // Concatenated transforms act on points in reverse call order: a point first moves by -pivot,
    // then gets the linear map, then moves to pivot plus offset. With an identity matrix this
    // reduces to a pure offset.
    transform.translate(pivotX + baseOffset[0], pivotY + baseOffset[1]);
    // AffineTransform takes (m00, m10, m01, m11), so matrix[2] goes to m10 here. This gives the
    // same x' = m0*x + m1*y, y' = m2*x + m3*y as transformPoint.
    transform.concatenate(new AffineTransform(matrix[0], matrix[2], matrix[1], matrix[3], 0.0, 0.0));
    transform.translate(-pivotX, -pivotY);
    return transform.createTransformedShape(source);
  }

  private static Shape createProjectiveShape(Shape source, Rectangle2D bounds, double pivotX, double pivotY,
      double[] matrix, double[] baseOffset, boolean absoluteOffset) {
    // Curves cannot be mapped projectively through their control points, so the path is flattened
    // to lines within 0.25 units. After that, only MOVETO, LINETO and CLOSE segments occur.
    PathIterator iterator = new FlatteningPathIterator(source.getPathIterator(null), PROJECTIVE_FLATNESS_POINTS);
    Path2D.Double result = new Path2D.Double(iterator.getWindingRule());
    double[] coordinates = new double[6];
    while (!iterator.isDone()) {
      int segment = iterator.currentSegment(coordinates);
      if (segment == PathIterator.SEG_CLOSE) {
        result.closePath();
      }
      else {
        double[] transformed = transformPoint(coordinates[0], coordinates[1], bounds, pivotX, pivotY,
            matrix, baseOffset, absoluteOffset);
        if (segment == PathIterator.SEG_MOVETO) {
          result.moveTo(transformed[0], transformed[1]);
        }
        else {
          result.lineTo(transformed[0], transformed[1]);
        }
      }
      iterator.next();
    }
    return result;
  }

  private static double[] transformPoint(double x, double y, Rectangle2D bounds, double pivotX, double pivotY,
      double[] matrix, double[] baseOffset, boolean absoluteOffset) {
    double relativeX = x - pivotX;
    double relativeY = y - pivotY;
    // A relative offset becomes a perspective variable. In the fractional case, relativeX 50 in a
    // box 100 wide gives 0.5; in the absolute case the same 50 becomes 635000 EMU.
    double perspectiveX = absoluteOffset ? relativeX * EMUS_PER_POINT : divideByDimension(relativeX, bounds.getWidth());
    double perspectiveY = absoluteOffset ? relativeY * EMUS_PER_POINT : divideByDimension(relativeY, bounds.getHeight());
    // Example: m4 = 0.2, perspectiveX 0.5 and m5 = 0 give a denominator of 1.1. With m0 = 1,
    // relativeX 50 then lands about 45.45 from the pivot.
    double denominator = 1.0 + matrix[4] * perspectiveX + matrix[5] * perspectiveY;
    if (Math.abs(denominator) < MIN_ABSOLUTE_DENOMINATOR) {
      // Keeps the denominator's sign and treats an exact zero as positive.
      denominator = Math.copySign(MIN_ABSOLUTE_DENOMINATOR, denominator == 0.0 ? 1.0 : denominator);
    }
    double transformedX = (matrix[0] * relativeX + matrix[1] * relativeY) / denominator;
    double transformedY = (matrix[2] * relativeX + matrix[3] * relativeY) / denominator;
    return new double[] {pivotX + baseOffset[0] + transformedX, pivotY + baseOffset[1] + transformedY};
  }

  /**
   * Keeps perspective evaluation finite when the shape has a zero-size box.
   */
  private static double divideByDimension(double value, double dimension) {
    // A zero dimension contributes 0, so the denominator stays 1 along that axis.
    return dimension == 0.0 ? 0.0 : value / dimension;
  }

  private static boolean hasAbsoluteOffset(String offset) {
    // An empty offset, or one without exactly two parts, counts as absolute.
    if (offset == null || offset.trim().isEmpty()) {
      return true;
    }
    // Splits on a comma with optional surrounding whitespace, or on whitespace runs. For example,
    // "2pt,3pt" and "2pt 3pt" both give two parts.
    String[] components = offset.trim().split("\\s*,\\s*|\\s+");
    if (components.length != 2) {
      return true;
    }
    boolean absoluteX = hasMeasurementUnit(components[0]);
    boolean absoluteY = hasMeasurementUnit(components[1]);
    // A mixed offset is logged and then treated as fractional, because both parts must carry a
    // unit to be absolute.
    if (absoluteX != absoluteY) {
      Util.LOGGER.warn("Mixed absolute and fractional VML shadow offset '" + offset
          + "'. Fractional perspective units will be used.");
    }
    return absoluteX && absoluteY;
  }

  private static boolean hasMeasurementUnit(String value) {
    String trimmed = value.trim();
    // A part has a unit unless it ends in % or is a bare signed decimal: "2pt" gives true, while
    // "0.5" and "50%" give false.
    return !trimmed.endsWith("%")
        && !trimmed.matches("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");
  }

  private static boolean isPerspective(CTShadow shadow) {
    return shadow.isSetType() && "perspective".equalsIgnoreCase(shadow.getType().toString());
  }

  private static double[] parseMatrix(String value) {
    double[] result = IDENTITY_MATRIX.clone();
    // The -1 limit keeps trailing empty parts so positions stay aligned. For example, "1,,0"
    // yields three parts, and the empty one keeps its identity value.
    String[] components = value.split(",", -1);
    if (components.length != result.length) {
      Util.LOGGER.warn("Invalid VML shadow matrix '" + value
          + "'. Identity components will be used where needed.");
    }
    // Extra components are ignored, and a short list leaves the remaining slots at identity.
    int count = Math.min(components.length, result.length);
    for (int index = 0; index < count; index++) {
      String component = components[index].trim();
      if (component.isEmpty()) {
        continue;
      }
      try {
        // A trailing f marks a value in 1/65536 units, so "32768f" parses to 0.5.
        boolean fixedPoint = component.endsWith("f") || component.endsWith("F");
        double parsed = fixedPoint
            ? Double.parseDouble(component.substring(0, component.length() - 1)) / 65536.0
            : Double.parseDouble(component);
        if (Double.isFinite(parsed)) {
          result[index] = parsed;
        }
        else {
          Util.LOGGER.warn("Non-finite VML shadow matrix component '" + component
              + "' in '" + value + "'.");
        }
      }
      catch (NumberFormatException ex) {
        Util.LOGGER.warn("Invalid VML shadow matrix component '" + component
            + "' in '" + value + "'.");
      }
    }
    return result;
  }

  private static double[] parseOrigin(String value) {
    if (value == null || value.trim().isEmpty()) {
      return new double[] {0.0, 0.0};
    }
    String[] components = value.trim().split("\\s*,\\s*|\\s+");
    if (components.length != 2) {
      Util.LOGGER.warn("Invalid VML shadow origin '" + value + "'. The default 0,0 will be used.");
      return new double[] {0.0, 0.0};
    }
    // Each fraction defaults to 0 (the box centre) and is clamped to [-0.5, 0.5], which keeps the
    // pivot inside the bounds.
    return new double[] {
        VmlFillValueParser.clamp(VmlFillValueParser.parseFraction(components[0], 0.0, "shadow.origin.x"), -0.5, 0.5),
        VmlFillValueParser.clamp(VmlFillValueParser.parseFraction(components[1], 0.0, "shadow.origin.y"), -0.5, 0.5)
    };
  }
}
