package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlTokenSource;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parsed {@code o:extrusion} settings for a VML shape.
 */
final class VmlExtrusionDefinition {

  private static final double DEFAULT_BACK_DEPTH_POINTS = 36.0;
  private static final double DEFAULT_FORE_DEPTH_POINTS = 0.0;
  private static final String OFFICE_NAMESPACE = "urn:schemas-microsoft-com:office:office";
  private static final double DEFAULT_SKEW_ANGLE_DEGREES = 225.0;
  private static final double DEFAULT_SKEW_AMOUNT = 0.5;
  private static final double DEFAULT_VIEWPOINT_ORIGIN_X = 0.5;
  private static final double DEFAULT_VIEWPOINT_ORIGIN_Y = -0.5;
  private static final double DEFAULT_BRIGHTNESS = 0.3;
  private static final double DEFAULT_DIFFUSITY = 1.0;
  private static final double DEFAULT_SPECULARITY = 0.0;
  private static final double DEFAULT_SHININESS = 5.0;
  private static final double DEFAULT_EDGE_POINTS = 1.0;
  private static final int DEFAULT_FACET = 30000;
  private static final double DEFAULT_LIGHT_LEVEL = 0.6;
  private static final double EMUS_PER_POINT = 12700.0;
  private static final double MINIMUM_PROJECTION_DENOMINATOR = 1.0e-6;
  private static final double NEAR_FACE_SWEEP_FRACTION = 1.0e-6;
  private static final int SWEEP_STEPS = 64;
  private static final String[] ATTRIBUTE_NAMES = {
    "on", "type", "render", "viewpointorigin", "viewpoint", "plane", "skewangle", "skewamt",
    "foredepth", "backdepth", "orientation", "orientationangle", "lockrotationcenter", "autorotationcenter", "rotationcenter",
    "rotationangle", "colormode", "color", "shininess", "specularity", "diffusity", "metal",
    "edge", "facet", "lightface", "brightness", "lightposition", "lightlevel", "lightharsh",
    "lightposition2", "lightlevel2", "lightharsh2"
  };

  private final Map<String, String> attributes;
  private final boolean enabled;
  private final String type;
  private final String render;
  private final double backDepth;
  private final double foreDepth;
  private final double skewAngle;
  private final double skewAmount;
  private final double viewpointOriginX;
  private final double viewpointOriginY;
  private final double viewpointX;
  private final double viewpointY;
  private final double viewpointZ;
  private final String plane;
  private final boolean lockRotationCenter;
  private final double rotationAngleY;
  private final double rotationAngleX;
  private final double orientationX;
  private final double orientationY;
  private final double orientationZ;
  private final double orientationAngle;
  private final boolean automaticRotationCenter;
  private final double rotationCenterX;
  private final double rotationCenterY;
  private final double rotationCenterZ;
  private final String colorMode;
  private final String color;
  private final double brightness;
  private final double diffusity;
  private final double specularity;
  private final double shininess;
  private final boolean metal;
  private final double edge;
  private final int facet;
  private final boolean lightFace;
  private final double[] lightPosition;
  private final double lightLevel;
  private final boolean lightHarsh;
  private final double[] lightPosition2;
  private final double lightLevel2;
  private final boolean lightHarsh2;

  private VmlExtrusionDefinition(Map<String, String> attributes) {
    // Map.copyOf makes an unmodifiable snapshot and throws on null keys or values. The raw strings
    // are kept so toStyle can hand them back for fromStyle to parse again.
    this.attributes = Map.copyOf(attributes);
    this.enabled = parseBoolean(attributes.get("on"), false);
    this.type = getValueOrDefault(attributes, "type", "parallel");
    this.render = getValueOrDefault(attributes, "render", "solid");
    this.backDepth = parseLength(attributes.get("backdepth"), DEFAULT_BACK_DEPTH_POINTS, "backdepth");
    this.foreDepth = parseLength(attributes.get("foredepth"), DEFAULT_FORE_DEPTH_POINTS, "foredepth");
    this.skewAngle = parseNumber(attributes.get("skewangle"), DEFAULT_SKEW_ANGLE_DEGREES, "skewangle");
    this.skewAmount = VmlFillValueParser.parseFraction(attributes.get("skewamt"), DEFAULT_SKEW_AMOUNT, "extrusion.skewamt");
    double[] viewpointOrigin = parseVector(attributes.get("viewpointorigin"), new double[]{DEFAULT_VIEWPOINT_ORIGIN_X, DEFAULT_VIEWPOINT_ORIGIN_Y}, "viewpointorigin");
    this.viewpointOriginX = viewpointOrigin[0];
    this.viewpointOriginY = viewpointOrigin[1];
    double[] viewpoint = parseVector(attributes.get("viewpoint"), new double[]{0.0, 0.0, 0.0}, "viewpoint");
    this.viewpointX = viewpoint[0];
    this.viewpointY = viewpoint[1];
    this.viewpointZ = viewpoint[2];
    this.plane = getValueOrDefault(attributes, "plane", "xy");
    // With the default true, the normal is rotated by rotationangle. Orientation and
    // orientationangle are used only when this is false.
    this.lockRotationCenter = parseBoolean(attributes.get("lockrotationcenter"), true);
    // Rotationangle lists the y rotation first and the x rotation second.
    double[] rotationAngle = parseVector(attributes.get("rotationangle"), new double[]{0.0, 0.0}, "rotationangle");
    this.rotationAngleY = rotationAngle[0];
    this.rotationAngleX = rotationAngle[1];
    double[] orientation = parseVector(attributes.get("orientation"), new double[]{100.0, 0.0, 0.0}, "orientation");
    this.orientationX = orientation[0];
    this.orientationY = orientation[1];
    this.orientationZ = orientation[2];
    this.orientationAngle = parseNumber(attributes.get("orientationangle"), 0.0, "orientationangle");
    this.automaticRotationCenter = parseBoolean(attributes.get("autorotationcenter"), false);
    double[] rotationCenter = parseVector(attributes.get("rotationcenter"), new double[]{0.0, 0.0, 0.0}, "rotationcenter");
    this.rotationCenterX = rotationCenter[0];
    this.rotationCenterY = rotationCenter[1];
    this.rotationCenterZ = rotationCenter[2];
    this.colorMode = getValueOrDefault(attributes, "colormode", "auto");
    this.color = attributes.get("color");
    // Brightness and both light levels are clamped to 0..1. Diffusity, specularity and edge are
    // only kept at or above 0, and shininess stays within 0..10.
    this.brightness = clamp(VmlFillValueParser.parseFraction(attributes.get("brightness"), DEFAULT_BRIGHTNESS, "extrusion.brightness"), 0.0, 1.0);
    this.diffusity = Math.max(0.0, VmlFillValueParser.parseFraction(attributes.get("diffusity"), DEFAULT_DIFFUSITY, "extrusion.diffusity"));
    this.specularity = Math.max(0.0, VmlFillValueParser.parseFraction(attributes.get("specularity"), DEFAULT_SPECULARITY, "extrusion.specularity"));
    this.shininess = clamp(parseNumber(attributes.get("shininess"), DEFAULT_SHININESS, "shininess"), 0.0, 10.0);
    this.metal = parseBoolean(attributes.get("metal"), false);
    this.edge = Math.max(0.0, parseLength(attributes.get("edge"), DEFAULT_EDGE_POINTS, "edge"));
    // Facet is clamped to 1..65536 and rounded, so the square root in createFacetedSource is at
    // least 1.
    this.facet = (int) Math.round(clamp(parseNumber(attributes.get("facet"), DEFAULT_FACET, "facet"), 1.0, 65536.0));
    this.lightFace = parseBoolean(attributes.get("lightface"), true);
    this.lightPosition = parseVector(attributes.get("lightposition"), new double[]{50000.0, 0.0, 10000.0}, "lightposition");
    this.lightLevel = clamp(VmlFillValueParser.parseFraction(attributes.get("lightlevel"), DEFAULT_LIGHT_LEVEL, "extrusion.lightlevel"), 0.0, 1.0);
    this.lightHarsh = parseBoolean(attributes.get("lightharsh"), true);
    this.lightPosition2 = parseVector(attributes.get("lightposition2"), new double[]{-50000.0, 0.0, 10000.0}, "lightposition2");
    this.lightLevel2 = clamp(VmlFillValueParser.parseFraction(attributes.get("lightlevel2"), DEFAULT_LIGHT_LEVEL, "extrusion.lightlevel2"), 0.0, 1.0);
    this.lightHarsh2 = parseBoolean(attributes.get("lightharsh2"), false);
  }

  /**
   * Reads the effective VML extrusion element of a shape.
   *
   * @param shapeElement VML shape element
   * @return parsed extrusion definition or {@code null}
   */
  @Nullable
  static VmlExtrusionDefinition readLast(XmlTokenSource shapeElement) {
    Node effectiveExtrusion = null;
    Node parent = shapeElement.getDomNode();
    // Each later matching child overwrites the earlier one, so the last o:extrusion element in
    // document order wins. Children with the same local name in another namespace are ignored.
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE
          && "extrusion".equals(child.getLocalName())
          && OFFICE_NAMESPACE.equals(child.getNamespaceURI())) {
        effectiveExtrusion = child;
      }
    }
    if (effectiveExtrusion == null) {
      return null;
    }
    NamedNodeMap sourceAttributes = effectiveExtrusion.getAttributes();
    Map<String, String> attributes = new LinkedHashMap<>();
    // Only the listed attributes are copied, and absent ones are left out so the constructor
    // applies its defaults.
    for (String name : ATTRIBUTE_NAMES) {
      String value = getAttribute(sourceAttributes, name);
      if (value != null) {
        attributes.put(name, value);
      }
    }
    return new VmlExtrusionDefinition(attributes);
  }

  /**
   * Rebuilds the VML extrusion definition from a compact document-model style.
   *
   * @param style compact VML extrusion style
   * @return parsed extrusion definition or {@code null}
   */
  @Nullable
  static VmlExtrusionDefinition fromStyle(@Nullable DrawingContent.VmlExtrusionStyle style) {
    return style == null ? null : new VmlExtrusionDefinition(style.getAttributes());
  }

  /**
   * @return compact VML extrusion style for the document model
   */
  DrawingContent.VmlExtrusionStyle toStyle() {
    return new DrawingContent.VmlExtrusionStyle(this.attributes);
  }

  /**
   * @return {@code true} when the extrusion is enabled and has paintable geometry
   */
  boolean isVisible() {
    // Type and render compare without case. Extrusion stays off unless on is given as true, and
    // only the sum of both depths has to be positive.
    return this.enabled
        && ("parallel".equalsIgnoreCase(this.type) || "perspective".equalsIgnoreCase(this.type))
        && ("solid".equalsIgnoreCase(this.render)
        || "wireFrame".equalsIgnoreCase(this.render)
        || "boundingCube".equalsIgnoreCase(this.render))
        && this.backDepth + this.foreDepth > 0.0;
  }

  /**
   * @return {@code true} when the side body should be filled
   */
  boolean isSolid() {
    return "solid".equalsIgnoreCase(this.render);
  }

  /**
   * Creates the parallel or perspective extruded visual body fitted to the source bounds.
   *
   * @param source source geometry in local drawing coordinates
   * @param scaleX horizontal CSS pixels per local x unit
   * @param scaleY vertical CSS pixels per local y unit
   * @return extruded side body
   */
  Shape createBody(Shape source, double scaleX, double scaleY) {
    // Scales whose magnitude is below 1e-6 are replaced by 1.0, which keeps every division by
    // scale finite. Negative scales pass through unchanged.
    double safeScaleX = Math.abs(scaleX) < NEAR_FACE_SWEEP_FRACTION ? 1.0 : scaleX;
    double safeScaleY = Math.abs(scaleY) < NEAR_FACE_SWEEP_FRACTION ? 1.0 : scaleY;
    Shape facetedSource = createFacetedSource(source);
    Area body;
    // Any type other than perspective is built as parallel; isVisible admits only parallel and
    // perspective.
    if ("perspective".equalsIgnoreCase(this.type)) {
      body = createPerspectiveBody(facetedSource, safeScaleX, safeScaleY);
    } else {
      body = createParallelBody(facetedSource, safeScaleX, safeScaleY);
    }
    // The shift uses the unflattened source bounds, so it is already in local units.
    double[] centerOffset = createRotationCenterOffset(source.getBounds2D());
    if (centerOffset[0] != 0.0 || centerOffset[1] != 0.0) {
      body.transform(AffineTransform.getTranslateInstance(centerOffset[0], centerOffset[1]));
    }
    // The cube is the bounds of the whole body, taken after the rotation-center shift.
    if ("boundingCube".equalsIgnoreCase(this.render)) {
      Rectangle2D bounds = body.getBounds2D();
      return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }
    // Removing the faceted front face leaves only the side body. The bounding cube returns before
    // this point, so it still covers the face.
    body.subtract(new Area(facetedSource));
    return body;
  }

  /**
   * Applies VML {@code facet} as an explicit tessellation accuracy target.
   *
   * @param source source outline
   * @return original or flattened source outline
   */
  private Shape createFacetedSource(Shape source) {
    // DEFAULT_FACET is also 30000, so an absent facet keeps the exact curves and only lower values
    // flatten.
    if (this.facet >= 30000) {
      return source;
    }
    Rectangle2D bounds = source.getBounds2D();
    double extent = Math.max(bounds.getWidth(), bounds.getHeight());
    // Flatness is the larger side divided by the square root of facet, and never below 0.01. For a
    // 100-unit outline with facet 400, curves may deviate by at most 5 units. Facet 1 allows a
    // deviation of the full extent.
    double flatness = Math.max(0.01, extent / Math.max(1.0, Math.sqrt(this.facet)));
    FlatteningPathIterator iterator = new FlatteningPathIterator(source.getPathIterator(null), flatness);
    Path2D.Double result = new Path2D.Double();
    result.append(iterator, false);
    return result;
  }

  /**
   * Converts VML rotationcenter coordinates into a drawing-coordinate translation.
   *
   * @param bounds source bounds
   * @return translation offset in local units
   */
  private double[] createRotationCenterOffset(Rectangle2D bounds) {
    // An automatic or all-zero rotation center means no shift.
    if (this.automaticRotationCenter || (this.rotationCenterX == 0.0
        && this.rotationCenterY == 0.0
        && this.rotationCenterZ == 0.0)) {
      return new double[]{0.0, 0.0};
    }
    // The z pivot has no source extent, so it is scaled by the larger side of the bounds.
    double depthExtent = Math.max(bounds.getWidth(), bounds.getHeight());
    double[] pivot = new double[]{
      this.rotationCenterX * bounds.getWidth(),
      this.rotationCenterY * bounds.getHeight(),
      this.rotationCenterZ * depthExtent
    };
    double[] relativeCenter = new double[]{-pivot[0], -pivot[1], -pivot[2]};
    double[] rotatedCenter = rotateVector(relativeCenter);
    // The shift is pivot + R(-pivot), that is pivot - R(pivot), so the rotation acts about the
    // pivot instead of the origin. Only x and y are kept. Without rotation R is the identity and
    // the shift is zero.
    return new double[]{pivot[0] + rotatedCenter[0], pivot[1] + rotatedCenter[1]};
  }

  /**
   * Creates a parallel-projected visual body.
   *
   * @param source source geometry
   * @param scaleX horizontal CSS pixels per local x unit
   * @param scaleY vertical CSS pixels per local y unit
   * @return extruded side body
   */
  private Area createParallelBody(Shape source, double scaleX, double scaleY) {
    double angle = Math.toRadians(this.skewAngle);
    double[] normal = createExtrusionNormal();
    // This is the direction per point of depth, in local units: the in-plane part of the rotated
    // normal plus the skew, which only acts through the normal's z part. With the xy plane, no
    // rotation, skewangle 225, skewamt 0.5 and scale 1, the direction is about 0.354, -0.354. The
    // default 36pt back depth then ends at about 12.7 in x and -12.7 in y.
    double directionX = snapToZero((normal[0] - Math.cos(angle) * this.skewAmount * normal[2]) / scaleX);
    double directionY = snapToZero((normal[1] + Math.sin(angle) * this.skewAmount * normal[2]) / scaleY);
    Area body = new Area(source);
    // The union of 64 translated copies per direction approximates a continuous sweep, and each
    // copy lies depth/64 farther than the one before. Fore depth runs the opposite way.
    for (int step = 1; step <= SWEEP_STEPS; ++step) {
      double fraction = step / (double) SWEEP_STEPS;
      addTranslatedSlice(body, source, directionX * this.backDepth * fraction, directionY * this.backDepth * fraction);
      addTranslatedSlice(body, source, -directionX * this.foreDepth * fraction, -directionY * this.foreDepth * fraction);
    }
    return body;
  }

  /**
   * @param value input value
   * @return zero instead of tiny floating-point projection residue
   */
  private static double snapToZero(double value) {
    // This removes residue such as the cosine of 90 degrees, about 6e-17, so that such components
    // pass the zero test in addTranslatedSlice.
    return Math.abs(value) < NEAR_FACE_SWEEP_FRACTION ? 0.0 : value;
  }

  /**
   * Adds one translated copy of the source to the body area.
   *
   * @param body target body area
   * @param source source outline
   * @param offsetX horizontal offset
   * @param offsetY vertical offset
   */
  private static void addTranslatedSlice(Area body, Shape source, double offsetX, double offsetY) {
    // An offset that is effectively zero would coincide with the source already in the body, so it
    // is skipped.
    if (Math.abs(offsetX) < NEAR_FACE_SWEEP_FRACTION && Math.abs(offsetY) < NEAR_FACE_SWEEP_FRACTION) {
      return;
    }
    AffineTransform transform = AffineTransform.getTranslateInstance(offsetX, offsetY);
    body.add(new Area(transform.createTransformedShape(source)));
  }

  /**
   * Creates a simplified perspective projection for classic VML perspective extrusion.
   *
   * <p>
   * The viewpoint is interpreted as an observer vector in EMU, converted to points and then to
   * local coordinates through the current local-to-device scale.
   * </p>
   *
   * @param source source geometry
   * @param scaleX horizontal CSS pixels per local x unit
   * @param scaleY vertical CSS pixels per local y unit
   * @return perspective extrusion body
   */
  private Area createPerspectiveBody(Shape source, double scaleX, double scaleY) {
    Rectangle2D bounds = source.getBounds2D();
    double originX = bounds.getCenterX() + this.viewpointOriginX * bounds.getWidth();
    double originY = bounds.getCenterY() + this.viewpointOriginY * bounds.getHeight();
    // Viewpoint is given in EMU, and 12700 EMU make one point. X and y are then divided by the
    // scale into local units, while z stays in points like the depths passed to
    // addPerspectiveSlice.
    double observerX = originX + (this.viewpointX / EMUS_PER_POINT) / scaleX;
    double observerY = originY + (this.viewpointY / EMUS_PER_POINT) / scaleY;
    double observerZ = this.viewpointZ / EMUS_PER_POINT;
    double[] normal = createExtrusionNormal();
    // The default viewpoint is 0,0,0, so a perspective extrusion without an explicit viewpoint z
    // ends here. Returning only the source makes createBody subtract it again, which leaves an
    // empty body.
    if (Math.abs(observerZ) < MINIMUM_PROJECTION_DENOMINATOR) {
      Util.LOGGER.warn("VML perspective extrusion requires a non-zero viewpoint z coordinate.");
      return new Area(source);
    }
    Area body = new Area(source);
    if (this.backDepth > 0.0) {
      // This adds one slice a millionth of the back depth behind the face plane, before the 64
      // regular slices.
      addPerspectiveSlice(body, source, observerX, observerY, observerZ, normal, this.backDepth * NEAR_FACE_SWEEP_FRACTION, scaleX, scaleY);
    }
    for (int step = 1; step <= SWEEP_STEPS; ++step) {
      double fraction = step / (double) SWEEP_STEPS;
      addPerspectiveSlice(body, source, observerX, observerY, observerZ, normal, this.backDepth * fraction, scaleX, scaleY);
      addPerspectiveSlice(body, source, observerX, observerY, observerZ, normal, -this.foreDepth * fraction, scaleX, scaleY);
    }
    return body;
  }

  /**
   * Adds one central-projection slice of the perspective body.
   *
   * @param body target body area
   * @param source source geometry
   * @param observerX observer x in local coordinates
   * @param observerY observer y in local coordinates
   * @param observerZ observer z in points
   * @param normal extrusion direction
   * @param depth signed extrusion depth in points
   * @param scaleX horizontal CSS pixels per local x unit
   * @param scaleY vertical CSS pixels per local y unit
   */
  private static void addPerspectiveSlice(
      Area body,
      Shape source,
      double observerX,
      double observerY,
      double observerZ,
      double[] normal,
      double depth,
      double scaleX,
      double scaleY) {
    double denominator = observerZ + normal[2] * depth;
    // A slice on the observer plane has no finite projection, so it is skipped instead of dividing
    // by almost zero.
    if (Math.abs(denominator) < MINIMUM_PROJECTION_DENOMINATOR) {
      return;
    }
    // This is a central projection toward the observer. A slice at depth d is scaled by observerZ
    // / (observerZ + normal z * d) about the observer point, and that point stays fixed because
    // the translation is observer * (1 - scale). With observerZ 100pt, normal 0,0,1 and depth
    // 36pt, the slice is scaled by 100 / 136, about 0.735. The in-plane part of the normal is
    // converted from points to local units by the scale before projecting.
    double projectionScale = observerZ / denominator;
    double translationX = observerX * (1.0 - projectionScale) - normal[0] * depth / scaleX * projectionScale;
    double translationY = observerY * (1.0 - projectionScale) - normal[1] * depth / scaleY * projectionScale;
    AffineTransform transform = new AffineTransform(projectionScale, 0.0, 0.0, projectionScale, translationX, translationY);
    body.add(new Area(transform.createTransformedShape(source)));
  }

  /**
   * Creates the local extrusion normal.
   *
   * @return unit normal in local coordinates
   */
  private double[] createExtrusionNormal() {
    double[] normal;
    // Unknown plane values fall back to the xy normal 0,0,1.
    if ("yz".equalsIgnoreCase(this.plane)) {
      normal = new double[]{1.0, 0.0, 0.0};
    } else if ("zx".equalsIgnoreCase(this.plane)) {
      normal = new double[]{0.0, 1.0, 0.0};
    } else {
      normal = new double[]{0.0, 0.0, 1.0};
    }
    // The rotation is about y first, then x. rotateVector must apply the same order so the
    // rotation-center shift matches the normal.
    if (this.lockRotationCenter) {
      return rotateAroundX(rotateAroundY(normal, this.rotationAngleY), this.rotationAngleX);
    }
    return rotateAroundAxis(normal, new double[]{this.orientationX, this.orientationY, this.orientationZ}, this.orientationAngle);
  }

  /**
   * Applies the same VML transformation order that is used for the extrusion normal.
   *
   * @param vector vector in local coordinates
   * @return transformed vector
   */
  private double[] rotateVector(double[] vector) {
    // This must stay identical to the transform in createExtrusionNormal.
    if (this.lockRotationCenter) {
      return rotateAroundX(rotateAroundY(vector, this.rotationAngleY), this.rotationAngleX);
    }
    return rotateAroundAxis(vector, new double[]{this.orientationX, this.orientationY, this.orientationZ}, this.orientationAngle);
  }

  /**
   * Rotates a vector around the y axis.
   *
   * @param vector vector to rotate
   * @param angleDegrees rotation angle in degrees
   * @return rotated vector
   */
  private static double[] rotateAroundY(double[] vector, double angleDegrees) {
    double angle = Math.toRadians(angleDegrees);
    double cosine = Math.cos(angle);
    double sine = Math.sin(angle);
    return new double[]{cosine * vector[0] + sine * vector[2], vector[1], -sine * vector[0] + cosine * vector[2]};
  }

  /**
   * Rotates a vector around the x axis.
   *
   * @param vector vector to rotate
   * @param angleDegrees rotation angle in degrees
   * @return rotated vector
   */
  private static double[] rotateAroundX(double[] vector, double angleDegrees) {
    double angle = Math.toRadians(angleDegrees);
    double cosine = Math.cos(angle);
    double sine = Math.sin(angle);
    return new double[]{vector[0], cosine * vector[1] - sine * vector[2], sine * vector[1] + cosine * vector[2]};
  }

  /**
   * Rotates a vector around an arbitrary axis.
   *
   * @param vector vector to rotate
   * @param axis rotation axis
   * @param angleDegrees rotation angle in degrees
   * @return rotated vector
   */
  private static double[] rotateAroundAxis(double[] vector, double[] axis, double angleDegrees) {
    double length = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
    // A zero-length axis, such as orientation 0,0,0, leaves the vector unrotated. A copy is
    // returned so the caller never gets its own array back.
    if (length < MINIMUM_PROJECTION_DENOMINATOR) {
      return vector.clone();
    }
    double axisX = axis[0] / length;
    double axisY = axis[1] / length;
    double axisZ = axis[2] / length;
    double angle = Math.toRadians(angleDegrees);
    double cosine = Math.cos(angle);
    double sine = Math.sin(angle);
    double dot = axisX * vector[0] + axisY * vector[1] + axisZ * vector[2];
    // This is Rodrigues' rotation: v cos + (axis x v) sin + axis (axis · v)(1 - cos).
    return new double[]{
      vector[0] * cosine + (axisY * vector[2] - axisZ * vector[1]) * sine + axisX * dot * (1.0 - cosine),
      vector[1] * cosine + (axisZ * vector[0] - axisX * vector[2]) * sine + axisY * dot * (1.0 - cosine),
      vector[2] * cosine + (axisX * vector[1] - axisY * vector[0]) * sine + axisZ * dot * (1.0 - cosine)
    };
  }

  /**
   * Resolves the base extrusion color.
   *
   * @param sourceColor source fill color
   * @return base color
   */
  Color resolveColor(@Nullable Paint sourceColor) {
    Color fallback = sourceColor instanceof Color ? (Color) sourceColor : Color.GRAY;
    // Only colormode custom uses the color attribute; otherwise null is passed with the source
    // color as fallback. Paints that are not a Color fall back to gray.
    String effectiveColor = "custom".equalsIgnoreCase(this.colorMode) ? this.color : null;
    return DrawingFactory.getColor(effectiveColor, fallback);
  }

  /**
   * Resolves and lights the side body color.
   *
   * @param sourceColor source fill color
   * @return lighted side body color
   */
  Color resolveBodyColor(@Nullable Paint sourceColor) {
    return applyLighting(resolveColor(sourceColor), createExtrusionNormal());
  }

  /**
   * Resolves and lights the front face color.
   *
   * @param sourceColor source fill color
   * @return lighted front face color
   */
  Color resolveFaceColor(@Nullable Paint sourceColor) {
    Color baseColor = sourceColor instanceof Color ? (Color) sourceColor : Color.GRAY;
    // The face ignores colormode and color and is lit with the fixed, unrotated normal 0,0,1.
    return this.lightFace ? applyLighting(baseColor, new double[]{0.0, 0.0, 1.0}) : baseColor;
  }

  /**
   * @return edge width in points after parsing
   */
  double getEdge() {
    return this.edge;
  }

  /**
   * Applies a compact VML lighting approximation.
   *
   * @param baseColor base color
   * @param rawNormal surface normal
   * @return lighted color
   */
  private Color applyLighting(Color baseColor, double[] rawNormal) {
    double[] normal = normalize(rawNormal);
    double diffuse = this.diffusity * (lightContribution(normal, this.lightPosition, this.lightLevel, this.lightHarsh)
        + lightContribution(normal, this.lightPosition2, this.lightLevel2, this.lightHarsh2));
    double specular = this.specularity * (specularContribution(normal, this.lightPosition, this.lightLevel, this.lightHarsh)
        + specularContribution(normal, this.lightPosition2, this.lightLevel2, this.lightHarsh2));
    // Metal tints highlights with the base color instead of white.
    Color reflectionColor = this.metal ? baseColor : Color.WHITE;
    // Each channel is base * (brightness + diffuse) + reflection * specular, clamped to 0..255,
    // and alpha is kept. With the defaults and normal 0,0,1, the harsh first light gives 0.6 *
    // 0.196 = 0.118. The soft second light gives 0.6 * (0.25 + 0.75 * 0.196) = 0.238, so a red of
    // 200 becomes 200 * 0.656 = 131.
    int red = clampChannel(baseColor.getRed() * (this.brightness + diffuse) + reflectionColor.getRed() * specular);
    int green = clampChannel(baseColor.getGreen() * (this.brightness + diffuse) + reflectionColor.getGreen() * specular);
    int blue = clampChannel(baseColor.getBlue() * (this.brightness + diffuse) + reflectionColor.getBlue() * specular);
    return new Color(red, green, blue, baseColor.getAlpha());
  }

  /**
   * Computes one directional diffuse light contribution.
   *
   * @param normal lighted surface normal
   * @param lightVector light position vector
   * @param level light level
   * @param harsh whether the light has a hard cut-off
   * @return diffuse contribution
   */
  private static double lightContribution(double[] normal, double[] lightVector, double level, boolean harsh) {
    double dot = dot(normal, normalize(lightVector));
    // A soft light still gives a quarter of its level when it faces away, while a harsh one gives
    // nothing. A zero light vector normalizes to zero and so gives 0 or 0.25.
    double incidence = harsh ? Math.max(0.0, dot) : 0.25 + 0.75 * Math.max(0.0, dot);
    return level * incidence;
  }

  /**
   * Computes one compact directional specular highlight contribution.
   *
   * @param normal lighted surface normal
   * @param lightVector light position vector
   * @param level light level
   * @param harsh whether the light has a hard cut-off
   * @return specular contribution
   */
  private double specularContribution(double[] normal, double[] lightVector, double level, boolean harsh) {
    double dot = dot(normal, normalize(lightVector));
    double incidence = harsh ? Math.max(0.0, dot) : 0.25 + 0.75 * Math.max(0.0, dot);
    // The exponent is 1 + 4 * shininess, which is 1..41 over the clamped range; the default 5
    // gives 21.
    return level * Math.pow(incidence, 1.0 + this.shininess * 4.0);
  }

  /**
   * Normalizes a vector.
   *
   * @param vector input vector
   * @return unit vector or zero vector
   */
  private static double[] normalize(double[] vector) {
    double length = Math.sqrt(dot(vector, vector));
    // Near-zero vectors become the zero vector instead of dividing by almost zero.
    if (length < MINIMUM_PROJECTION_DENOMINATOR) {
      return new double[]{0.0, 0.0, 0.0};
    }
    return new double[]{vector[0] / length, vector[1] / length, vector[2] / length};
  }

  /**
   * @param first first vector
   * @param second second vector
   * @return dot product
   */
  private static double dot(double[] first, double[] second) {
    return first[0] * second[0] + first[1] * second[1] + first[2] * second[2];
  }

  /**
   * Rounds and clamps an RGB channel value.
   *
   * @param value input channel
   * @return valid RGB channel value
   */
  private static int clampChannel(double value) {
    return (int) Math.round(clamp(value, 0.0, 255.0));
  }

  /**
   * Clamps a value to an interval.
   *
   * @param value input value
   * @param min minimum value
   * @param max maximum value
   * @return clamped value
   */
  private static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Returns an attribute value or {@code null}.
   *
   * @param attributes attribute map
   * @param name attribute name
   * @return attribute value or {@code null}
   */
  @Nullable
  private static String getAttribute(NamedNodeMap attributes, String name) {
    Node attribute = attributes.getNamedItem(name);
    return attribute == null ? null : attribute.getNodeValue();
  }

  /**
   * Returns an attribute or fallback value.
   *
   * @param attributes attribute map
   * @param name attribute name
   * @param fallback fallback value
   * @return non-empty value
   */
  private static String getValueOrDefault(Map<String, String> attributes, String name, String fallback) {
    String value = attributes.get(name);
    // Blank values count as missing, and values are returned trimmed.
    return value == null || value.trim().isEmpty() ? fallback : value.trim();
  }

  /**
   * Parses a VML boolean value.
   *
   * @param value raw value
   * @param fallback fallback value
   * @return parsed value
   */
  private static boolean parseBoolean(@Nullable String value, boolean fallback) {
    if (value == null) {
      return fallback;
    }
    String normalized = value.trim();
    // Letters compare without case. Unrecognized values return the fallback without a warning.
    if ("t".equalsIgnoreCase(normalized) || "true".equalsIgnoreCase(normalized) || "1".equals(normalized)) {
      return true;
    }
    if ("f".equalsIgnoreCase(normalized) || "false".equalsIgnoreCase(normalized) || "0".equals(normalized)) {
      return false;
    }
    return fallback;
  }

  /**
   * Parses a VML length and converts it to points.
   *
   * @param value raw length
   * @param fallback fallback value in points
   * @param context value context for diagnostics
   * @return parsed length in points
   */
  private static double parseLength(@Nullable String value, double fallback, String context) {
    if (value == null || value.trim().isEmpty()) {
      return fallback;
    }
    try {
      // UnitNumber yields twips, which are converted to points. Any RuntimeException logs a
      // warning and returns the fallback, which is already in points.
      return Util.convertTwipsToPoint(new UnitNumber(value.trim()).getAsTwips());
    } catch (RuntimeException ex) { // NOSONAR - invalid VML length is recoverable
      Util.LOGGER.warn("Invalid VML extrusion " + context + " value '" + value + "'. Fallback: " + fallback + "pt.");
      return fallback;
    }
  }

  /**
   * Parses a numeric VML value.
   *
   * @param value raw value
   * @param fallback fallback value
   * @param context value context for diagnostics
   * @return parsed numeric value
   */
  private static double parseNumber(@Nullable String value, double fallback, String context) {
    if (value == null || value.trim().isEmpty()) {
      return fallback;
    }
    try {
      return Double.parseDouble(value.trim());
    } catch (RuntimeException ex) { // NOSONAR - invalid VML number is recoverable
      Util.LOGGER.warn("Invalid VML extrusion " + context + " value '" + value + "'. Fallback: " + fallback + ".");
      return fallback;
    }
  }

  /**
   * Parses a numeric comma-separated VML vector.
   *
   * @param value raw vector
   * @param fallback fallback vector
   * @param context value context for diagnostics
   * @return parsed vector
   */
  private static double[] parseVector(@Nullable String value, double[] fallback, String context) {
    if (value == null || value.trim().isEmpty()) {
      // A fresh copy is returned so stored vectors never alias the fallback array.
      return fallback.clone();
    }
    // Limit -1 keeps trailing empty parts, so "1,2," has three parts and the empty one fails to
    // parse. Parts left out at the end keep their fallback; more parts than that are rejected.
    String[] components = value.trim().split("\\s*,\\s*", -1);
    if (components.length > fallback.length) {
      Util.LOGGER.warn("Invalid VML extrusion " + context + " value '" + value + "'. Fallback to the specification default.");
      return fallback.clone();
    }
    double[] result = fallback.clone();
    for (int index = 0; index < components.length; ++index) {
      try {
        String component = components[index];
        // A part with a unit, such as "34.72222mm", is a length and is read in EMU.
        result[index] = !component.isEmpty() && Character.isLetter(component.charAt(component.length() - 1))
            ? Util.convertTwipsToPoint(new UnitNumber(component).getAsTwips()) * EMUS_PER_POINT
            : Double.parseDouble(component);
      } catch (RuntimeException ex) { // NOSONAR - invalid VML vector part is recoverable
        Util.LOGGER.warn("Invalid VML extrusion " + context + " value '" + value + "'. Fallback to the specification default.");
        return fallback.clone();
      }
    }
    return result;
  }
}
