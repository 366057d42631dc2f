/*
 * Turns a VML skew definition (the on, matrix, offset and origin strings) into a geometry
 * transform for shapes. An instance comes from the last office-namespace skew child of an XML
 * element or from a stored style, and toStyle hands the same raw strings back. withShapeScale adds
 * a scale that transform applies before the skew and inverts afterwards. transformScaledShape
 * parses the strings on every call and builds a pivot from the shape bounds. When both perspective
 * entries are zero it applies one AffineTransform; otherwise it flattens the shape and maps each
 * point through transformPoint. Parse failures are logged and fall back to identity matrix
 * components or the 2pt offset default.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlTokenSource;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Applies the VML {@code v:skew} parameters to a shape.
 * <p>
 * Affine skew is applied around a pivot given by the shape's bounds center and the skew origin.
 * VML perspective is not affine, however, because the perspective divisor has to be evaluated for
 * every point. Shapes with a non-zero perspective row are therefore flattened, projected point by
 * point and appended as a regular path.
 * </p>
 */
final class VmlSkewTransform implements SimpleShape.GeometryTransform {

  /**
   * Namespace URI a skew child must carry for readLast to read it; children with the local name
   * skew in other namespaces are skipped.
   */
  private static final String OFFICE_NAMESPACE = "urn:schemas-microsoft-com:office:office";
  /**
   * When the offset is absolute, transformPoint multiplies pivot-relative distances by this before
   * they meet the perspective entries, so 1pt enters the divisor as 12700.
   */
  private static final double EMUS_PER_POINT = 12700.0;
  /**
   * Flatness given to FlatteningPathIterator in the projective path: curves become line segments
   * lying within 0.25 units of the original curve.
   */
  private static final double PROJECTIVE_FLATNESS_POINTS = 0.25;
  /**
   * Smallest magnitude the perspective divisor may keep; nearer-zero values are pushed out to this
   * bound with their sign, so projected points stay finite.
   */
  private static final double MIN_ABSOLUTE_DENOMINATOR = 1e-9;
  /**
   * Indices 0 to 3 hold the 2x2 linear part and 4 and 5 the perspective entries; parseMatrix
   * clones this array, so the shared constant is never written.
   */
  private static final double[] IDENTITY_MATRIX = {1, 0, 0, 1, 0, 0};

  /**
   * Raw on flag only; isEnabled also requires a non-blank matrix string.
   */
  private final boolean enabled;
  /**
   * Kept unparsed and parsed again on every transform call; toStyle returns these strings
   * unchanged.
   */
  private final @Nullable String matrixValue;
  private final @Nullable String offsetValue;
  private final @Nullable String originValue;
  /**
   * 1.0 means no pre-scale, and transform treats 0.0 as 1.0.
   */
  private final double shapeScaleX;
  private final double shapeScaleY;

  private VmlSkewTransform(boolean enabled, @Nullable String matrixValue, @Nullable String offsetValue,
                           @Nullable String originValue) {
    // Used by readLast and fromStyle, which carry no shape scale.
    this(enabled, matrixValue, offsetValue, originValue, 1.0, 1.0);
  }

  private VmlSkewTransform(boolean enabled, @Nullable String matrixValue, @Nullable String offsetValue,
                           @Nullable String originValue, double shapeScaleX, double shapeScaleY) {
    this.enabled = enabled;
    this.matrixValue = matrixValue;
    this.offsetValue = offsetValue;
    this.originValue = originValue;
    this.shapeScaleX = shapeScaleX;
    this.shapeScaleY = shapeScaleY;
  }

  /** Reads the last direct {@code v:skew} child of the given element. */
  static @Nullable VmlSkewTransform readLast(@Nonnull XmlTokenSource source) {
    // Stays null when no matching child exists; each match overwrites it, so the last skew child
    // wins.
    VmlSkewTransform result = null;
    Node parent = source.getDomNode();
    // Scans direct children only, not deeper descendants.
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE && "skew".equals(child.getLocalName())
          && OFFICE_NAMESPACE.equals(child.getNamespaceURI())) {
        // A missing or unrecognised on value yields false.
        String on = readAttribute(child, "on");
        result = new VmlSkewTransform(parseBoolean(on, false), readAttribute(child, "matrix"),
                                      readAttribute(child, "offset"), readAttribute(child, "origin"));
      }
    }
    return result;
  }

  static @Nullable VmlSkewTransform fromStyle(@Nullable DrawingContent.VmlSkewStyle style) {
    // A null style gives a null transform.
    return style == null ? null
                         : new VmlSkewTransform(style.isEnabled(), style.getMatrix(), style.getOffset(),
                                                style.getOrigin());
  }

  @Nonnull DrawingContent.VmlSkewStyle toStyle() {
    return new DrawingContent.VmlSkewStyle(enabled, matrixValue, offsetValue, originValue);
  }

  @Nonnull VmlSkewTransform withShapeScale(double scaleX, double scaleY) {
    // Returns a new instance and leaves this one unchanged.
    return new VmlSkewTransform(enabled, matrixValue, offsetValue, originValue, scaleX, scaleY);
  }

  boolean isEnabled() {
    // A skew switched on but with a missing or blank matrix counts as disabled, so transform
    // returns its source.
    return enabled && matrixValue != null && !matrixValue.trim().isEmpty();
  }

  /**
   * {@inheritDoc}
   *
   * <p>
   * Returns the source unchanged if the skew is disabled. A configured shape scale is applied before
   * the skew and reverted afterwards.
   * </p>
   */
  @Override
  public Shape transform(Shape source) {
    if (!isEnabled()) {
      return source;
    }
    // Without a shape scale the skew runs directly, skipping the extra scale and inverse passes.
    if (shapeScaleX == 1.0 && shapeScaleY == 1.0) {
      return transformScaledShape(source);
    }

    // A zero factor would make the inverse 1/0, so it becomes 1.0. With scale 2 and 0.5 the shape
    // is stretched to twice its width and half its height, skewed, then scaled by 0.5 and 2.
    double effectiveScaleX = shapeScaleX == 0.0 ? 1.0 : shapeScaleX;
    double effectiveScaleY = shapeScaleY == 0.0 ? 1.0 : shapeScaleY;
    AffineTransform shapeScale = AffineTransform.getScaleInstance(effectiveScaleX, effectiveScaleY);

    // Use the same effective shape size as the projective transform, then return the result to the
    // caller's source coordinate system.
    Shape scaledSource = shapeScale.createTransformedShape(source);
    Shape transformed = transformScaledShape(scaledSource);
    return AffineTransform.getScaleInstance(1.0 / effectiveScaleX, 1.0 / effectiveScaleY)
                          .createTransformedShape(transformed);
  }

  /**
   * Applies the parsed skew to a shape already measured in effective VML point units.
   */
  private Shape transformScaledShape(Shape source) {
    // parseMatrix does not accept null; this is reached only after isEnabled has confirmed a
    // non-blank matrix.
    double[] matrix = parseMatrix(matrixValue);
    Rectangle2D bounds = source.getBounds2D();
    double[] origin = parsePair(originValue, 0.0, 0.0, "skew.origin");
    // Origin is a fraction of the bounds measured from the center. With x 0, width 100 and origin
    // x -0.5, pivotX is 50 - 50 = 0, the left edge; the default 0,0 keeps the center.
    double pivotX = bounds.getCenterX() + origin[0] * bounds.getWidth();
    double pivotY = bounds.getCenterY() + origin[1] * bounds.getHeight();
    double[] offset = parseOffset(offsetValue, bounds);

    // With no perspective every point maps to M times (p - pivot) + pivot + offset, which is what
    // transformPoint gives with a divisor of 1.
    if (matrix[4] == 0.0 && matrix[5] == 0.0) {
      AffineTransform transform = new AffineTransform();
      // Concatenated transforms apply last-first, so a point is shifted by -pivot, multiplied by
      // the 2x2 part, then shifted by pivot plus offset.
      transform.translate(pivotX + offset[0], pivotY + offset[1]);
      transform.concatenate(new AffineTransform(matrix[0], matrix[1], matrix[2], matrix[3], 0.0, 0.0));
      transform.translate(-pivotX, -pivotY);

      return transform.createTransformedShape(source);
    }

    // The absolute flag decides whether the perspective input is measured in EMUs or in fractions
    // of the bounds.
    return createProjectiveShape(source, bounds, pivotX, pivotY, matrix, offset,
                                 hasAbsoluteOffset(offsetValue));
  }

  /**
   * Materialises the VML perspective equation as a transformed path.
   */
  private static @Nonnull Shape createProjectiveShape(@Nonnull Shape source, @Nonnull Rectangle2D bounds,
                                                      double pivotX, double pivotY, double[] matrix,
                                                      double[] offset, boolean absoluteOffset) {
    // A perspective map does not keep Bézier curves as Bézier curves, so the shape is flattened
    // first and only line endpoints are projected.
    PathIterator iterator = new FlatteningPathIterator(source.getPathIterator(null),
                                                       PROJECTIVE_FLATNESS_POINTS);
    // Keeps the source winding rule, so the projected path fills the same regions.
    Path2D.Double result = new Path2D.Double(iterator.getWindingRule());
    // After flattening, only the first coordinate pair is filled for move and line segments.
    double[] coordinates = new double[6];
    while (!iterator.isDone()) {
      int segment = iterator.currentSegment(coordinates);
      if (segment == PathIterator.SEG_CLOSE) {
        result.closePath();
      } else {
        double[] transformed = transformPoint(coordinates[0], coordinates[1], bounds, pivotX, pivotY,
                                              matrix, offset, absoluteOffset);
        if (segment == PathIterator.SEG_MOVETO) {
          result.moveTo(transformed[0], transformed[1]);
        } else {
          result.lineTo(transformed[0], transformed[1]);
        }
      }
      iterator.next();
    }
    return result;
  }

  /**
   * Applies the affine part, then divides by {@code Sx * x + Sy * y + 1}.
   */
  private static double[] transformPoint(double x, double y, @Nonnull Rectangle2D bounds, double pivotX,
                                         double pivotY, double[] matrix, double[] offset,
                                         boolean absoluteOffset) {
    // Worked example with a relative offset: width 100, pivot 50, x 100 gives relativeX 50 and
    // perspectiveX 0.5. With matrix[4] 0.2 the divisor is 1.1, so for a=1 and c=0 the result is 50
    // + offset + 45.45.
    double relativeX = x - pivotX;
    double relativeY = y - pivotY;
    double perspectiveX = absoluteOffset ? relativeX * EMUS_PER_POINT
                                         : divideByDimension(relativeX, bounds.getWidth());
    double perspectiveY = absoluteOffset ? relativeY * EMUS_PER_POINT
                                         : divideByDimension(relativeY, bounds.getHeight());
    double denominator = 1.0 + matrix[4] * perspectiveX + matrix[5] * perspectiveY;
    // Exact zero is treated as positive, since copySign of 0.0 gives no direction.
    if (Math.abs(denominator) < MIN_ABSOLUTE_DENOMINATOR) {
      denominator = Math.copySign(MIN_ABSOLUTE_DENOMINATOR, denominator == 0.0 ? 1.0 : denominator);
    }
    return new double[] {
      pivotX + offset[0] + (matrix[0] * relativeX + matrix[2] * relativeY) / denominator,
      pivotY + offset[1] + (matrix[1] * relativeX + matrix[3] * relativeY) / denominator };
  }

  private static double[] parseMatrix(String value) {
    double[] result = IDENTITY_MATRIX.clone();
    // A limit of -1 keeps trailing empty strings, so "1,0,0,1,," has six components and its empty
    // ones keep identity values.
    String[] components = value.split(",", -1);
    // Extra components past six are ignored and missing ones stay identity, so "0.5,0,0,1" logs a
    // warning and yields {0.5,0,0,1,0,0}.
    if (components.length != result.length) {
      Util.LOGGER.warn("Invalid VML skew matrix '" + value + "'. Identity components will be used where needed.");
    }
    int count = Math.min(components.length, result.length);
    for (int index = 0; index < count; index++) {
      String component = components[index].trim();
      if (!component.isEmpty()) {
        try {
          double parsed = Double.parseDouble(component);
          // Infinite or NaN entries are rejected and the identity value stays.
          if (Double.isFinite(parsed)) {
            result[index] = parsed;
          } else {
            Util.LOGGER.warn("Non-finite VML skew matrix component '" + component + "' in '" + value + "'.");
          }
        } catch (NumberFormatException ex) {
          Util.LOGGER.warn("Invalid VML skew matrix component '" + component + "' in '" + value + "'.");
        }
      }
    }
    return result;
  }

  private static double[] parsePair(@Nullable String value, double fallbackX, double fallbackY,
                                    @Nonnull String context) {
    if (value == null || value.trim().isEmpty()) {
      return new double[] { fallbackX, fallbackY };
    }
    // Splits on a comma with surrounding spaces or on whitespace runs, so "0.5, -0.5" and "0.5
    // -0.5" both give two parts.
    String[] components = value.trim().split("\\s*,\\s*|\\s+");
    if (components.length != 2) {
      Util.LOGGER.warn("Invalid VML " + context + " pair '" + value + "'.");
      return new double[] { fallbackX, fallbackY };
    }
    return new double[] { VmlFillValueParser.parseFraction(components[0], fallbackX, context + ".x"),
                          VmlFillValueParser.parseFraction(components[1], fallbackY, context + ".y") };
  }

  /**
   * Parses the {@code v:skew.offset} value in points. Missing or malformed input falls back to the
   * default of 2pt,2pt.
   */
  private static double[] parseOffset(@Nullable String value, @Nonnull Rectangle2D bounds) {
    // Missing input gives 2pt on both axes.
    if (value == null || value.trim().isEmpty()) {
      return new double[] { 2.0, 2.0 };
    }
    String[] components = value.trim().split("\\s*,\\s*|\\s+");
    if (components.length != 2) {
      Util.LOGGER.warn("Invalid VML skew offset '" + value + "'. The default 2pt,2pt will be used.");
      return new double[] { 2.0, 2.0 };
    }
    return new double[] { parseOffsetComponent(components[0], bounds.getWidth()),
                          parseOffsetComponent(components[1], bounds.getHeight()) };
  }

  private static double parseOffsetComponent(@Nonnull String value, double dimension) {
    try {
      String trimmed = value.trim();
      // "50%" on width 80 gives 40, a bare "0.5" also gives 40 as a multiplier of the dimension,
      // and any other text is read through UnitNumber as a length with a unit.
      if (trimmed.endsWith("%")) {
        return Double.parseDouble(trimmed.substring(0, trimmed.length() - 1)) / 100.0 * dimension;
      }
      if (trimmed.matches("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)")) {
        return Double.parseDouble(trimmed) * dimension;
      }
      return Util.convertTwipsToPoint(new UnitNumber(trimmed).getAsTwips());
    } catch (RuntimeException ex) {
      Util.LOGGER.warn("Invalid VML skew offset component '" + value + "'. The default 2pt will be used.");
      return 2.0;
    }
  }

  /**
   * Returns whether both offset components carry a measurement unit. A missing offset counts as
   * absolute because the default offset is given in points.
   */
  private static boolean hasAbsoluteOffset(@Nullable String value) {
    // A missing offset counts as absolute because the default is given in points.
    if (value == null || value.trim().isEmpty()) {
      return true;
    }
    String[] components = value.trim().split("\\s*,\\s*|\\s+");
    // A mixed value such as "2pt,50%" is not absolute, so perspective inputs become fractions of
    // the bounds.
    return components.length == 2 && hasMeasurementUnit(components[0]) && hasMeasurementUnit(components[1]);
  }

  private static boolean hasMeasurementUnit(@Nonnull String value) {
    String trimmed = value.trim();
    // True for any text that is neither a percent nor a bare number.
    return !trimmed.endsWith("%") && !trimmed.matches("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");
  }

  private static boolean parseBoolean(@Nullable String value, boolean fallback) {
    if (value == null) {
      return fallback;
    }
    // Letters are compared case-insensitively; other values are logged and return the fallback.
    if ("t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value)) {
      return true;
    }
    if ("f".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) || "0".equals(value)) {
      return false;
    }
    Util.LOGGER.warn("Invalid VML skew boolean value '" + value + "'.");
    return fallback;
  }

  private static @Nullable String readAttribute(@Nonnull Node source, @Nonnull String localName) {
    NamedNodeMap attributes = source.getAttributes();
    for (int index = 0; index < attributes.getLength(); index++) {
      Node attribute = attributes.item(index);
      // Matches the local name or the full node name, so prefixed and unprefixed attributes are
      // both found; the first match in attribute-map order is returned.
      if (localName.equals(attribute.getLocalName()) || localName.equals(attribute.getNodeName())) {
        return attribute.getNodeValue();
      }
    }
    return null;
  }

  private static double divideByDimension(double value, double dimension) {
    // A zero width or height gives 0 on that axis instead of dividing by zero, so it adds nothing
    // to the divisor.
    return dimension == 0.0 ? 0.0 : value / dimension;
  }

}
