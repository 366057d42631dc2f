/*
 * Reads the attributes of an Office VML callout element, or a style map, and turns them into
 * callout geometry on a SimpleShape. Attribute names are stored lowercased in an immutable map,
 * and each typed value is parsed on use, with a fallback and a logged warning when it is
 * malformed. When the callout is on, applyTo rebuilds the shape's path from a body outline, a
 * pointer and an optional accent bar. These are drawn in unit coordinates, where 0..1 spans the
 * shape's width and height, so lengths in points are divided by the shape's size in points.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlTokenSource;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class VmlCalloutDefinition {

    private static final String OFFICE_NAMESPACE = "urn:schemas-microsoft-com:office:office";
    /**
     * Plain numeric lengths are read as EMUs: 76200 EMUs give 6pt.
     */
    private static final double EMUS_PER_POINT = 12700.0;
    private static final double DEFAULT_GAP_POINTS = 6.0;
    private static final double DEFAULT_DISTANCE_POINTS = 24.0;
    private static final double DEFAULT_ANGLE_DEGREES = 45.0;
    /**
     * Floor for the shape size in points, so the divisions that turn point lengths into unit
     * fractions never divide by zero.
     */
    private static final double MIN_DIMENSION_POINTS = 0.001;

    private final Map<String, String> attributes;

    private VmlCalloutDefinition(Map<String, String> attributes) {
        this.attributes = Map.copyOf(attributes);
    }

    /**
     * Scans only the direct children of the shape's DOM node. A later callout element in the
     * Office namespace replaces an earlier one, and null is returned when there is none.
     * Attributes without a local name, and ext, are dropped; after lowercasing, names differing
     * only in case keep the later value.
     */
    static @Nullable VmlCalloutDefinition readLast(XmlTokenSource shape) {
        VmlCalloutDefinition result = null;
        Node node = shape.getDomNode();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE
                    || !"callout".equals(child.getLocalName())
                    || !OFFICE_NAMESPACE.equals(child.getNamespaceURI())) {
                continue;
            }
            Map<String, String> values = new LinkedHashMap<>();
            NamedNodeMap nodeAttributes = child.getAttributes();
            for (int i = 0; i < nodeAttributes.getLength(); i++) {
                Node attribute = nodeAttributes.item(i);
                String localName = attribute.getLocalName();
                if (localName != null && !"ext".equals(localName)) {
                    values.put(localName.toLowerCase(Locale.ROOT), attribute.getNodeValue());
                }
            }
            result = new VmlCalloutDefinition(values);
        }
        return result;
    }

    static @Nullable VmlCalloutDefinition fromStyle(Map<String, String> properties) {
        return properties.isEmpty() ? null : new VmlCalloutDefinition(properties);
    }

    Map<String, String> toStyle() {
        return attributes;
    }

    boolean isEnabled() {
        return parseBoolean(attributes.get("on"), false, "on");
    }

    /**
     * Does nothing unless on is true. The shape's twip size is turned into points for the pointer
     * math. After resetPathGeometry, the body, the pointer and, when accentbar is true, the accent
     * bar are added in that order. textborder, which defaults to true, sets only the body's last
     * flag.
     */
    void applyTo(SimpleShape shape) {
        if (!isEnabled()) {
            return;
        }
        double widthPt = Math.max(Util.convertTwipsToPoint(shape.getWidth()), MIN_DIMENSION_POINTS);
        double heightPt = Math.max(Util.convertTwipsToPoint(shape.getHeight()), MIN_DIMENSION_POINTS);
        boolean visibleTextBorder = parseBoolean(attributes.get("textborder"), true, "textborder");

        Path2D.Double body = createBodyPath();
        PointerGeometry pointer = createPointerGeometry(widthPt, heightPt);

        shape.resetPathGeometry();
        shape.addMultiLine(body, true, visibleTextBorder);
        shape.addMultiLine(pointer.path, true, true);
        if (parseBoolean(attributes.get("accentbar"), false, "accentbar")) {
            shape.addMultiLine(pointer.accentBar, false, true);
        }
    }

    /**
     * The type is trimmed and lowercased, with rectangle as the default; an unknown type logs a
     * warning and falls back to a rectangle. All bodies lie in the unit square.
     */
    private Path2D.Double createBodyPath() {
        String type = normalizeToken(attributes.get("type"), "rectangle");
        Shape shape;
        switch (type) {
            case "rectangle" -> shape = new Rectangle2D.Double(0, 0, 1, 1);
            case "roundedrectangle" -> shape = new RoundRectangle2D.Double(0, 0, 1, 1, 0.22, 0.22);
            case "oval" -> shape = new Ellipse2D.Double(0, 0, 1, 1);
            case "cloud" -> {
                return createCloudPath();
            }
            default -> {
                Util.LOGGER.warn("Invalid Office VML callout type '" + type + "'. The rectangle default will be used.");
                shape = new Rectangle2D.Double(0, 0, 1, 1);
            }
        }
        Path2D.Double path = new Path2D.Double();
        path.append(shape, false);
        return path;
    }

    private Path2D.Double createCloudPath() {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(0.13, 0.68);
        path.curveTo(0.02, 0.63, 0.01, 0.45, 0.13, 0.39);
        path.curveTo(0.10, 0.24, 0.25, 0.14, 0.38, 0.20);
        path.curveTo(0.45, 0.05, 0.66, 0.04, 0.73, 0.20);
        path.curveTo(0.90, 0.15, 1.02, 0.30, 0.94, 0.44);
        path.curveTo(1.05, 0.55, 0.96, 0.73, 0.82, 0.72);
        path.curveTo(0.78, 0.91, 0.56, 0.98, 0.45, 0.83);
        path.curveTo(0.31, 0.94, 0.12, 0.86, 0.13, 0.68);
        path.closePath();
        return path;
    }

    /**
     * Places the pointer outside a vertical edge: minusx anchors it at x = 1 pointing right,
     * otherwise at x = 0 pointing left, and minusy measures the drop from the bottom. The tip is
     * set off vertically by distance / tan(angle), away from the middle. For a 200 by 100pt shape
     * with defaults: gap 0.03, distance 0.12, length min(12, 20)pt = 0.06, so the edge is at
     * -0.03, the bend at -0.09 and the tip at (-0.15, 0.74).
     */
    private PointerGeometry createPointerGeometry(double widthPt, double heightPt) {
        boolean left = parseBoolean(attributes.get("minusx"), false, "minusx");
        boolean bottom = parseBoolean(attributes.get("minusy"), false, "minusy");
        boolean automaticDrop = parseBoolean(attributes.get("dropauto"), false, "dropauto");
        double drop = automaticDrop ? 0.8 : parseDrop(attributes.get("drop"), heightPt);
        double gapPt = parseLength(attributes.get("gap"), DEFAULT_GAP_POINTS, "gap");
        double distancePt = parseLength(attributes.get("distance"), DEFAULT_DISTANCE_POINTS, "distance");
        double angle = parseAngle(attributes.get("angle"));
        boolean lengthSpecified = parseBoolean(attributes.get("lengthspecified"), false, "lengthspecified");
        // Without lengthspecified, the bend length is half the distance, capped at a fifth of the
        // height.
        double rawLengthPt = lengthSpecified
                ? parseLength(attributes.get("length"), 0, "length")
                : Math.min(distancePt * 0.5, heightPt * 0.2);

        double side = left ? 1 : 0;
        double outward = left ? 1 : -1;
        double dropY = bottom ? 1 - drop : drop;
        double verticalSign = dropY < 0.5 ? -1 : 1;
        // At an exact center drop the position gives no direction, so minusy sends the tip up and
        // its absence sends it down.
        if (Math.abs(dropY - 0.5) < 0.000001) {
            verticalSign = bottom ? -1 : 1;
        }
        double gap = gapPt / widthPt;
        double distance = distancePt / widthPt;
        double length = rawLengthPt / widthPt;
        // From 89.999 degrees upward the offset is exactly 0, so the tip stays level with the
        // drop.
        double verticalOffsetPt = angle >= 89.999 ? 0 : distancePt / Math.tan(Math.toRadians(angle));
        double verticalOffset = verticalSign * verticalOffsetPt / heightPt;
        // The base half-height is the gap, capped at 12% of the height but never below 2pt: a gap
        // of 6 on a height of 100 gives 0.06.
        double bendHalf = Math.max(2.0, Math.min(gapPt, heightPt * 0.12)) / heightPt;
        double edgeX = side + outward * gap;
        double bentX = edgeX + outward * length;
        double bentY = dropY;
        double tipX = side + outward * (gap + distance);
        double tipY = dropY + verticalOffset;

        Path2D.Double pointer = new Path2D.Double();
        pointer.moveTo(edgeX, dropY - bendHalf);
        pointer.lineTo(bentX, bentY);
        pointer.lineTo(tipX, tipY);
        pointer.lineTo(edgeX, dropY + bendHalf);
        pointer.closePath();

        // The vertical accent line extends at least 1.8 base half-heights and at least 5pt each
        // way, which gives 0.108 in the example above.
        double accentHalf = Math.max(bendHalf * 1.8, 5.0 / heightPt);
        Path2D.Double accentBar = new Path2D.Double();
        accentBar.moveTo(edgeX, dropY - accentHalf);
        accentBar.lineTo(edgeX, dropY + accentHalf);
        return new PointerGeometry(pointer, accentBar);
    }

    /**
     * The keywords top, center, user and bottom map to fixed fractions, and a missing value counts
     * as center. Other values are read as a percentage, or as a length divided by the height, then
     * clamped to 0..1. So 150% gives 1.0, and 457200 EMUs on a 72pt shape give 0.5. A malformed
     * percentage falls back to 0.5.
     */
    private double parseDrop(@Nullable String value, double heightPt) {
        String normalized = normalizeToken(value, "center");
        switch (normalized) {
            case "top" -> {
                return 0.2;
            }
            case "center", "user" -> {
                return 0.5;
            }
            case "bottom" -> {
                return 0.8;
            }
            default -> {
            }
        }
        try {
            if (normalized.endsWith("%")) {
                return clamp(Double.parseDouble(normalized.substring(0, normalized.length() - 1)) / 100.0);
            }
            return clamp(parseLength(normalized, heightPt * 0.5, "drop") / heightPt);
        } catch (RuntimeException e) {
            Util.LOGGER.warn("Invalid Office VML callout drop '" + value + "'. The center default will be used.");
            return 0.5;
        }
    }

    /**
     * Only 30, 45, 60 and 90 pass. auto, any or a missing value give 45 silently, and any other
     * value gives 45 with a warning.
     */
    private double parseAngle(@Nullable String value) {
        String normalized = normalizeToken(value, "auto");
        if ("auto".equals(normalized) || "any".equals(normalized)) {
            return DEFAULT_ANGLE_DEGREES;
        }
        try {
            double result = Double.parseDouble(normalized);
            if (result == 30.0 || result == 45.0 || result == 60.0 || result == 90.0) {
                return result;
            }
        } catch (NumberFormatException e) {
            // A warning is written below.
        }
        Util.LOGGER.warn("Invalid Office VML callout angle '" + value + "'. The automatic 45 degree value will be used.");
        return DEFAULT_ANGLE_DEGREES;
    }

    /**
     * A bare signed or decimal number counts as EMUs; anything else goes to UnitNumber. Negative
     * or non-finite results and parse errors warn and return the fallback; a null or blank value
     * returns it silently.
     */
    private double parseLength(@Nullable String value, double fallbackPt, String attributeName) {
        if (value == null || value.trim().isEmpty()) {
            return fallbackPt;
        }
        String normalized = value.trim();
        try {
            double resultPt;
            if (normalized.matches("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)")) {
                resultPt = Double.parseDouble(normalized) / EMUS_PER_POINT;
            } else {
                resultPt = new UnitNumber(normalized).getAsPoints();
            }
            if (Double.isFinite(resultPt) && resultPt >= 0) {
                return resultPt;
            }
        } catch (RuntimeException e) {
            // A warning is written below.
        }
        Util.LOGGER.warn("Invalid Office VML callout " + attributeName + " value '" + value + "'. Fallback: "
                + fallbackPt + "pt.");
        return fallbackPt;
    }

    /**
     * After trimming, t, true, f and false match in any case, and 1 and 0 match exactly. Null
     * returns the fallback silently; anything else returns it with a warning.
     */
    private boolean parseBoolean(@Nullable String value, boolean fallback, String attributeName) {
        if (value == null) {
            return fallback;
        }
        String normalized = value.trim();
        if ("t".equalsIgnoreCase(normalized) || "true".equalsIgnoreCase(normalized) || "1".equals(normalized)) {
            return true;
        }
        if ("f".equalsIgnoreCase(normalized) || "false".equalsIgnoreCase(normalized) || "0".equals(normalized)) {
            return false;
        }
        Util.LOGGER.warn("Invalid Office VML callout " + attributeName + " value '" + value + "'. Fallback: "
                + fallback + ".");
        return fallback;
    }

    /**
     * Blank counts as missing, and the fallback is returned as given, not lowercased.
     */
    private String normalizeToken(@Nullable String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim().toLowerCase(Locale.ROOT);
    }

    private double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static final class PointerGeometry {
        private final Path2D.Double path;
        private final Path2D.Double accentBar;

        private PointerGeometry(Path2D.Double path, Path2D.Double accentBar) {
            this.path = path;
            this.accentBar = accentBar;
        }
    }
}
