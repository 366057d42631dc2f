/*
 * Holds the state gathered for one drawing: anchors, position, size, rotation, reflection, text
 * wrapping, the drawing elements in order, and at most one image plus one OLE object record.
 * Alongside this it keeps registries of VML shape-type data, all keyed by shape-type id:
 * converters, styles, overlap and in-cell flags, and callout style maps. A caller fills an
 * instance through the setters and add methods, then reads it back. The registry getters return
 * null, or an empty map for callouts, when an id was never registered. The width, height and
 * coordinate size fields feed getScaleX and getScaleY, which turn coordinate-space units into
 * drawing units.
 */
package com.inet.docx.document.elements.subelements.drawing;

import com.inet.docx.view.drawing.DrawingElement;
import com.inet.docx.view.drawing.DrawingReflection;
import com.inet.docx.view.drawing.vml.VmlShapeConverter;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTShadow;
import com.microsoft.schemas.vml.CTStroke;
import com.microsoft.schemas.vml.CTTextPath;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STTrueFalse;

/**
 * Mutable and unsynchronized. Several getters hand out the stored objects themselves, so callers
 * share them with this instance.
 */
public class DrawingContent {

    /**
     * Null until setHorizontalAnchor is called; no default anchor is created.
     */
    private Anchor horizontalAnchor;

    private Anchor verticalAnchor;

    /**
     * Starts at 0 and is stored exactly as given; no normalisation into a range happens here.
     */
    private double rotation;

    /**
     * Only setReflection changes this field, and it never leaves the field null.
     */
    private DrawingReflection reflection = DrawingReflection.NONE;

    /**
     * Null until set. While it is null, getScaleY falls back to 1 instead of dividing.
     */
    private DimensionDefinition height;

    /**
     * Null until set. While it is null, getScaleX falls back to 1.
     */
    private DimensionDefinition width;

    /**
     * Starts at 0. It is stored as a plain double with no unit conversion applied here.
     */
    private double top;

    private double left;
    private long zIndex;

    /**
     * Stays null until the first setImage call. A second call throws, so at most one image is ever
     * recorded.
     */
    private ImageData image;
    /**
     * Unlike image, this is overwritten on every setOleObject call, so the last call wins.
     */
    private OleObjectData oleObject;

    /**
     * Keeps insertion order from addElement. getContent returns this list itself, not a copy.
     */
    private ArrayList<DrawingElement> content = new ArrayList<>();

    /**
     * The key is the shape-type id. Registering the same id again replaces the earlier converter.
     */
    private HashMap<String, VmlShapeConverter> shapeTypes = new HashMap<>();

    private Map<String, VmlShapeTypeStyle> shapeTypeStyles = new HashMap<>();

    /**
     * Holds only ids whose overlap flag was non-null. An id missing here makes getShapeTypeOverlap
     * return null.
     */
    private Map<String, Boolean> shapeTypeOverlap = new HashMap<>();

    private Map<String, Boolean> shapeTypeAllowInCell = new HashMap<>();

    /**
     * The values are immutable copies made by Map.copyOf. Empty maps are never stored.
     */
    private Map<String, Map<String, String>> shapeTypeCallouts = new HashMap<>();

    private VmlShapeTypeStyle inheritedVmlStyle;

    /**
     * Starts as an empty immutable map, and the setter copies into another immutable map, so this
     * field is never null.
     */
    private Map<String, String> inheritedVmlCalloutStyle = Map.of();

    /**
     * Default (0,0). This is the stored Point2D instance, which the setter assigns without
     * copying.
     */
    private Point2D.Double coordinateOrigin = new Point2D.Double(0, 0);

    /**
     * Default 1000 by 1000. Its x and y are the divisors in getScaleX and getScaleY.
     */
    private Point2D.Double coordinateSize = new Point2D.Double(1000, 1000);

    /**
     * Default NONE until setTextWrapping is called.
     */
    private TextWrapping textWrapping = TextWrapping.NONE;

    private TextWrapping.Side textWrappingSide = TextWrapping.Side.BOTHSIDE;

    @Nullable
    private Shape wrappingPolygon;

    /**
     * Defaults to all-zero insets. The getter returns this mutable Insets instance itself, so
     * changing it alters this drawing.
     */
    private Insets wrappingInsets = new Insets(0, 0, 0, 0);

    /**
     * Defaults to true, while layoutInCell defaults to false.
     */
    private boolean allowOverlap = true;

    private boolean layoutInCell;

    public DrawingReflection getReflection() {
        return reflection;
    }

    /**
     * Maps "x" to HORIZONTAL and "y" to VERTICAL. Any other value, including null, maps to NONE.
     * The literal sits on the left of equals, so a null argument does not throw.
     */
    public void setReflection(String reflection) {
        if ("x".equals(reflection)) {
            this.reflection = DrawingReflection.HORIZONTAL;

        } else if ("y".equals(reflection)) {
            this.reflection = DrawingReflection.VERTICAL;
        } else {
            this.reflection = DrawingReflection.NONE;
        }
    }

    /**
     * Uses a plain HashMap put, so the last registration for an id wins.
     */
    public void addShapeType(String id, VmlShapeConverter data) {
        shapeTypes.put(id, data);
    }

    /**
     * Returns null for an id that was never registered.
     */
    public VmlShapeConverter getShapeType(String id) {
        return shapeTypes.get(id);
    }

    /**
     * The style is stored by reference, and the same id overwrites the earlier entry.
     */
    public void addShapeTypeStyle(String id, VmlShapeTypeStyle style) {
        shapeTypeStyles.put(id, style);
    }

    public @Nullable VmlShapeTypeStyle getShapeTypeStyle(String id) {
        return shapeTypeStyles.get(id);
    }

    /**
     * A null flag means there is nothing to record, and it is skipped. An earlier value for the
     * same id is kept: adding true for "t1" and then null for "t1" still leaves
     * getShapeTypeOverlap("t1") returning true.
     */
    public void addShapeTypeOverlap(String id, @Nullable Boolean allowOverlap) {
        if (allowOverlap != null) {
            shapeTypeOverlap.put(id, allowOverlap);
        }
    }

    /**
     * Null means no non-null flag was ever registered for this id.
     */
    public @Nullable Boolean getShapeTypeOverlap(String id) {
        return shapeTypeOverlap.get(id);
    }

    /**
     * Works like addShapeTypeOverlap: a null flag is ignored and leaves any earlier value for the
     * id in place.
     */
    public void addShapeTypeAllowInCell(String id, @Nullable Boolean allowInCell) {
        if (allowInCell != null) {
            shapeTypeAllowInCell.put(id, allowInCell);
        }
    }

    public @Nullable Boolean getShapeTypeAllowInCell(String id) {
        return shapeTypeAllowInCell.get(id);
    }

    /**
     * An empty map is not stored and does not clear an earlier entry for the id. A non-empty map
     * is copied into an immutable map, so later changes to the caller's map have no effect.
     * Map.copyOf throws NullPointerException on null keys or values.
     */
    public void addShapeTypeCallout(String id, Map<String, String> calloutStyle) {
        if (!calloutStyle.isEmpty()) {
            shapeTypeCallouts.put(id, Map.copyOf(calloutStyle));
        }
    }

    /**
     * Never returns null. An unknown id gives the shared empty immutable map, so callers can
     * iterate without a null check.
     */
    public Map<String, String> getShapeTypeCallout(String id) {
        Map<String, String> result = shapeTypeCallouts.get(id);
        return result == null ? Map.of() : result;
    }

    /**
     * Null is accepted and clears any earlier inherited style.
     */
    public void setInheritedVmlStyle(@Nullable VmlShapeTypeStyle inheritedVmlStyle) {
        this.inheritedVmlStyle = inheritedVmlStyle;
    }

    public @Nullable VmlShapeTypeStyle getInheritedVmlStyle() {
        return inheritedVmlStyle;
    }

    /**
     * Copies into an immutable map. A null argument throws NullPointerException from Map.copyOf,
     * and an empty map is stored as given, unlike addShapeTypeCallout.
     */
    public void setInheritedVmlCalloutStyle(Map<String, String> calloutStyle) {
        inheritedVmlCalloutStyle = Map.copyOf(calloutStyle);
    }

    /**
     * Always non-null and unmodifiable; put on it throws UnsupportedOperationException.
     */
    public Map<String, String> getInheritedVmlCalloutStyle() {
        return inheritedVmlCalloutStyle;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    /**
     * Returns the stacking value exactly as set, defaulting to 0.
     */
    public long getzIndex() {
        return zIndex;
    }

    public void setzIndex(long zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isAllowOverlap() {
        return allowOverlap;
    }

    public void setAllowOverlap(boolean allowOverlap) {
        this.allowOverlap = allowOverlap;
    }

    public boolean isLayoutInCell() {
        return layoutInCell;
    }

    public void setLayoutInCell(boolean layoutInCell) {
        this.layoutInCell = layoutInCell;
    }

    public Anchor getHorizontalAnchor() {
        return horizontalAnchor;
    }

    public void setHorizontalAnchor(Anchor horizontalAnchor) {
        this.horizontalAnchor = horizontalAnchor;
    }

    public Anchor getVerticalAnchor() {
        return verticalAnchor;
    }

    /**
     * Stores the anchor reference as given; null is accepted and simply stored.
     */
    public void setVerticalAnchor(Anchor verticalAnchor) {
        this.verticalAnchor = verticalAnchor;
    }

    public TextWrapping getTextWrapping() {
        return textWrapping;
    }

    public void setTextWrapping(TextWrapping textWrapping) {
        this.textWrapping = textWrapping;
    }

    public TextWrapping.Side getTextWrappingSide() {
        return textWrappingSide;
    }

    public void setTextWrappingSide(TextWrapping.Side textWrappingSide) {
        this.textWrappingSide = textWrappingSide;
    }

    /**
     * Null when no wrapping polygon was set.
     */
    public @Nullable Shape getWrappingPolygon() {
        return wrappingPolygon;
    }

    public void setWrappingPolygon(@Nullable Shape wrappingPolygon) {
        this.wrappingPolygon = wrappingPolygon;
    }

    public Insets getWrappingInsets() {
        return wrappingInsets;
    }

    /**
     * Stores the caller's Insets object without copying it.
     */
    public void setWrappingInsets(Insets wrappingInsets) {
        this.wrappingInsets = wrappingInsets;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public DimensionDefinition getHeight() {
        return height;
    }

    /**
     * Null is accepted and makes getScaleY return 1 again.
     */
    public void setHeight(DimensionDefinition height) {
        this.height = height;
    }

    public DimensionDefinition getWidth() {
        return width;
    }

    /**
     * Stores the point as given. Changing its fields later changes what getCoordinateOrigin
     * returns.
     */
    public void setCoordinateOrigin(Point2D.Double coordinateOrigin) {
        this.coordinateOrigin = coordinateOrigin;
    }

    /**
     * The coordinate origin within a shape definition
     */
    public Point2D.Double getCoordinateOrigin() {
        return coordinateOrigin;
    }

    /**
     * Stores the point as given. A later change to its x or y alters the results of getScaleX and
     * getScaleY.
     */
    public void setCoordinateSize(Point2D.Double coordinateSize) {
        this.coordinateSize = coordinateSize;
    }

    /**
     * The coordinate size within a shape definition
     */
    public Point2D.Double getCoordinateSize() {
        return coordinateSize;
    }

    /**
     * Scale between Composite Group Size and Composite Group Size Coord Size
     */
    public double getScaleX() {
        // Divides the width value by the coordinate-space width. With width 2000 and the default
        // coordinate size of 1000 the result is 2.0. The division is done in doubles, so a
        // coordinate width of 0 gives Infinity or NaN rather than an exception.
        if (getWidth() != null) {
        	return getWidth().getValue() / getCoordinateSize().getX();
        }
        // Without a width there is nothing to scale against, so coordinates pass through
        // unchanged.
        return 1;
    }

    /**
     * Scale between Composite Group Size and Composite Group Size Coord Size
     */
    public double getScaleY() {
        if (getHeight() != null) {
        	// Same calculation on the vertical axis. For example, height 500 over coordinate
        	// height 1000 gives 0.5.
        	return getHeight().getValue() / getCoordinateSize().getY();
        }
        return 1;
    }

    /**
     * Null is accepted and makes getScaleX return 1 again.
     */
    public void setWidth(DimensionDefinition width) {
        this.width = width;
    }

    /**
     * Appends without a duplicate check, so adding the same element twice lists it twice.
     */
    public void addElement(DrawingElement element) {
        content.add(element);
    }

    /**
     * Returns the live list, so additions through it are seen by every later reader.
     */
    public List<DrawingElement> getContent() {
        return content;
    }

    /**
     * Only the first call records an image. A second call throws IllegalArgumentException and the
     * first image stays in place.
     */
    public void setImage(String key, String title, String shapeId) {
        if (image != null) {
            throw new IllegalArgumentException("Only single image is implemented!");
        }
        image = new ImageData(key, title, shapeId);
    }

    /**
     * Null when no image was set. The key itself may also be null if null was passed to setImage.
     */
    public String getImageKey() {
        return image == null ? null : image.getImageKey();
    }

    /**
     * type and drawAspect are kept as their toString text, and null stays null. Each call replaces
     * any earlier OLE record entirely.
     */
    public void setOleObject(String refId, String progId, String shapeId, Object type, Object drawAspect) {
        oleObject = new OleObjectData(refId, progId, shapeId, type!=null ? type.toString() : null, drawAspect!=null ? drawAspect.toString() : null);
    }

    /**
     * Null until setOleObject has been called.
     */
    public OleObjectData getOleData() {
        return oleObject;
    }
    /**
     * Inner, non-static class, so each instance keeps a reference to its enclosing DrawingContent.
     * Its constructor is private, so setOleObject creates the instances.
     */
    public class OleObjectData {

        private String oleRefKey;

        private String progId;

        private String shapeId;

        private String type;

        private String drawAspect;

        private OleObjectData(String oleRefKey, String progId, String shapeId, String type, String drawAspect) {
            this.oleRefKey = oleRefKey;
            this.progId = progId;
            this.shapeId = shapeId;
            this.type = type;
            this.drawAspect = drawAspect;
        }

        public String getOleRefKey() {
            return oleRefKey;
        }

        /**
         * Exact, case-sensitive comparison with the literal "Excel.Sheet.12". A null progId gives
         * false.
         */
        public boolean isExcelSheet() {
            return "Excel.Sheet.12".equals(progId);
        }

        /**
         * True only when drawAspect is exactly "Icon"; null or any other text gives false.
         */
        public boolean displayAsIcon() {
            return "Icon".equals(drawAspect);
        }
    }

    /**
     * Created only through setImage. Of its fields, only the image key has a getter.
     */
    public class ImageData {

        private String imageKey;

        private String imageTitle;

        private String shapeId;

        private ImageData(String imageKey, String imageTitle, String shapeId) {
            this.imageKey = imageKey;
            this.imageTitle = imageTitle;
            this.shapeId = shapeId;
        }

        public String getImageKey() {
            return imageKey;
        }

    }

    /**
     * Immutable holder for skew settings. The matrix, offset and origin text is kept raw and not
     * parsed here, and each of the three may be null.
     */
    public static final class VmlSkewStyle {

        private final boolean enabled;

        private final String matrix;

        private final String offset;

        private final String origin;

        public VmlSkewStyle(boolean enabled, @Nullable String matrix, @Nullable String offset, @Nullable String origin) {
            this.enabled = enabled;
            this.matrix = matrix;
            this.offset = offset;
            this.origin = origin;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public @Nullable String getMatrix() {
            return matrix;
        }

        public @Nullable String getOffset() {
            return offset;
        }

        public @Nullable String getOrigin() {
            return origin;
        }
    }

    public static final class VmlExtrusionStyle {

        private final Map<String, String> attributes;

        /**
         * Copies into an immutable map, so a null map, or null keys or values, throw
         * NullPointerException.
         */
        public VmlExtrusionStyle(Map<String, String> attributes) {
            this.attributes = Map.copyOf(attributes);
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }
    }

    /**
     * Every field is boxed and nullable, so null can mean "not given" as distinct from false or 0.
     */
    public static final class VmlHorizontalRuleStyle {

        private final Boolean enabled;

        private final String alignment;

        private final Double percentage;

        private final Boolean noShade;

        private final Boolean standard;

        public VmlHorizontalRuleStyle(@Nullable Boolean enabled, @Nullable String alignment, @Nullable Double percentage, @Nullable Boolean noShade, @Nullable Boolean standard) {
            this.enabled = enabled;
            this.alignment = alignment;
            this.percentage = percentage;
            this.noShade = noShade;
            this.standard = standard;
        }

        public @Nullable Boolean getEnabled() {
            return enabled;
        }

        public @Nullable String getAlignment() {
            return alignment;
        }

        public @Nullable Double getPercentage() {
            return percentage;
        }

        public @Nullable Boolean getNoShade() {
            return noShade;
        }

        public @Nullable Boolean getStandard() {
            return standard;
        }
    }

    /**
     * Style data registered for a VML shape type. Each shorter constructor chains into the next
     * longer one and ends in the full constructor. Omitted lists become List.of(), omitted maps
     * become Map.of(), and every other omitted value becomes null.
     */
    public static class VmlShapeTypeStyle {

        private final String fillColor;

        private final @Nullable String chromakey;

        private final String strokeColor;

        private final String strokeWidth;

        private final @Nullable String opacity;

        private final List<CTFill> fillList;

        private final List<CTStroke> strokeList;

        private final List<CTShadow> shadowList;

        private final List<CTTextPath> textPathList;

        private final STTrueFalse.@Nullable Enum filled;

        private final STTrueFalse.@Nullable Enum stroked;

        private final @Nullable Boolean fillAllowed;

        private final @Nullable Boolean strokeAllowed;

        private final @Nullable Boolean shadowAllowed;

        private final @Nullable Boolean arrowAllowed;

        private final @Nullable Boolean textPathAllowed;

        private final @Nullable String coordinateSize;

        private final @Nullable String coordinateOrigin;

        private final @Nullable String textBoxRect;

        private final @Nullable Boolean forcedDash;

        private final @Nullable Boolean insetPen;

        private final @Nullable Boolean insetPenAllowed;

        private final @Nullable Boolean clipEnabled;

        private final @Nullable String clipPath;

        private final @Nullable Boolean gradientShapeAllowed;

        private final @Nullable Boolean printEnabled;

        private final @Nullable Boolean clipToWrap;

        private final @Nullable String wrapCoordinates;

        private final @Nullable Boolean extrusionAllowed;

        private final @Nullable VmlSkewStyle skewStyle;

        private final @Nullable VmlExtrusionStyle extrusionStyle;

        private final Map<String, String> wordWrapStyle;

        private final Map<String, String> wordBorderStyle;

        private final @Nullable String textInsetMode;

        private final @Nullable VmlHorizontalRuleStyle horizontalRuleStyle;

        /**
         * Shadow and text-path lists default to empty, word wrap and border maps to empty maps,
         * and all remaining optional values to null.
         */
        public VmlShapeTypeStyle(String fillColor, String strokeColor, String strokeWidth, List<CTFill> fillList, List<CTStroke> strokeList) {
            this(fillColor, strokeColor, strokeWidth, fillList, strokeList, null, null, List.of(), null, null, List.of(), null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null, Map.of(), Map.of(), null);
        }

        public VmlShapeTypeStyle(String fillColor, String strokeColor, String strokeWidth, List<CTFill> fillList, List<CTStroke> strokeList, STTrueFalse.@Nullable Enum filled, STTrueFalse.@Nullable Enum stroked) {
            this(fillColor, strokeColor, strokeWidth, fillList, strokeList, filled, stroked, List.of(), null, null, List.of(), null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, Map.of(), Map.of(), null);
        }

        public VmlShapeTypeStyle(String fillColor, String strokeColor, String strokeWidth, List<CTFill> fillList, List<CTStroke> strokeList, STTrueFalse.@Nullable Enum filled, STTrueFalse.@Nullable Enum stroked,
                List<CTShadow> shadowList) {
            this(fillColor, strokeColor, strokeWidth, fillList, strokeList, filled, stroked, shadowList, null, null, List.of(), null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, Map.of(), Map.of(), null);
        }

        /**
         * shadowAllowed is the only flag this overload fills in. The other flags stay null,
         * meaning unspecified.
         */
        public VmlShapeTypeStyle(String fillColor, String strokeColor, String strokeWidth, List<CTFill> fillList, List<CTStroke> strokeList, STTrueFalse.@Nullable Enum filled, STTrueFalse.@Nullable Enum stroked,
                List<CTShadow> shadowList, @Nullable Boolean shadowAllowed) {
            this(fillColor, strokeColor, strokeWidth, fillList, strokeList, filled, stroked, shadowList, shadowAllowed, null, List.of(), null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, Map.of(), Map.of(), null);
        }

        public VmlShapeTypeStyle(String fillColor, String strokeColor, String strokeWidth, List<CTFill> fillList, List<CTStroke> strokeList, STTrueFalse.@Nullable Enum filled, STTrueFalse.@Nullable Enum stroked,
                List<CTShadow> shadowList, @Nullable Boolean shadowAllowed, @Nullable String opacity, List<CTTextPath> textPathList, @Nullable Boolean fillAllowed, @Nullable Boolean strokeAllowed,
                @Nullable Boolean arrowAllowed, @Nullable Boolean textPathAllowed, @Nullable String coordinateSize, @Nullable String coordinateOrigin, @Nullable String textBoxRect, @Nullable Boolean forcedDash,
                @Nullable Boolean insetPen, @Nullable Boolean insetPenAllowed, @Nullable Boolean clipEnabled, @Nullable String clipPath, @Nullable Boolean gradientShapeAllowed, @Nullable Boolean printEnabled,
                @Nullable Boolean clipToWrap, @Nullable String wrapCoordinates, @Nullable Boolean extrusionAllowed, @Nullable VmlSkewStyle skewStyle, @Nullable VmlExtrusionStyle extrusionStyle,
                Map<String, String> wordWrapStyle, Map<String, String> wordBorderStyle, @Nullable String textInsetMode) {
            // Passes null for chromakey and lets the next constructor fill in horizontalRuleStyle.
            this(fillColor, strokeColor, strokeWidth, fillList, strokeList, filled, stroked, shadowList, shadowAllowed, opacity, textPathList, fillAllowed, strokeAllowed, arrowAllowed, textPathAllowed,
                    coordinateSize, coordinateOrigin, textBoxRect, forcedDash, insetPen, insetPenAllowed, clipEnabled, clipPath, gradientShapeAllowed, printEnabled, clipToWrap, wrapCoordinates,
                    extrusionAllowed, skewStyle, extrusionStyle, wordWrapStyle, wordBorderStyle, textInsetMode, null);
        }

        public VmlShapeTypeStyle(String fillColor, String strokeColor, String strokeWidth, List<CTFill> fillList, List<CTStroke> strokeList, STTrueFalse.@Nullable Enum filled, STTrueFalse.@Nullable Enum stroked,
                List<CTShadow> shadowList, @Nullable Boolean shadowAllowed, @Nullable String opacity, List<CTTextPath> textPathList, @Nullable Boolean fillAllowed, @Nullable Boolean strokeAllowed,
                @Nullable Boolean arrowAllowed, @Nullable Boolean textPathAllowed, @Nullable String coordinateSize, @Nullable String coordinateOrigin, @Nullable String textBoxRect, @Nullable Boolean forcedDash,
                @Nullable Boolean insetPen, @Nullable Boolean insetPenAllowed, @Nullable Boolean clipEnabled, @Nullable String clipPath, @Nullable Boolean gradientShapeAllowed, @Nullable Boolean printEnabled,
                @Nullable Boolean clipToWrap, @Nullable String wrapCoordinates, @Nullable Boolean extrusionAllowed, @Nullable VmlSkewStyle skewStyle, @Nullable VmlExtrusionStyle extrusionStyle,
                Map<String, String> wordWrapStyle, Map<String, String> wordBorderStyle, @Nullable String textInsetMode, @Nullable String chromakey) {
            // Passes null for horizontalRuleStyle to the full constructor, which assigns every
            // field.
            this(fillColor, strokeColor, strokeWidth, fillList, strokeList, filled, stroked, shadowList, shadowAllowed, opacity, textPathList, fillAllowed, strokeAllowed, arrowAllowed, textPathAllowed,
                    coordinateSize, coordinateOrigin, textBoxRect, forcedDash, insetPen, insetPenAllowed, clipEnabled, clipPath, gradientShapeAllowed, printEnabled, clipToWrap, wrapCoordinates,
                    extrusionAllowed, skewStyle, extrusionStyle, wordWrapStyle, wordBorderStyle, textInsetMode, chromakey, null);
        }

        public VmlShapeTypeStyle(String fillColor, String strokeColor, String strokeWidth, List<CTFill> fillList, List<CTStroke> strokeList, STTrueFalse.@Nullable Enum filled, STTrueFalse.@Nullable Enum stroked,
                List<CTShadow> shadowList, @Nullable Boolean shadowAllowed, @Nullable String opacity, List<CTTextPath> textPathList, @Nullable Boolean fillAllowed, @Nullable Boolean strokeAllowed,
                @Nullable Boolean arrowAllowed, @Nullable Boolean textPathAllowed, @Nullable String coordinateSize, @Nullable String coordinateOrigin, @Nullable String textBoxRect, @Nullable Boolean forcedDash,
                @Nullable Boolean insetPen, @Nullable Boolean insetPenAllowed, @Nullable Boolean clipEnabled, @Nullable String clipPath, @Nullable Boolean gradientShapeAllowed, @Nullable Boolean printEnabled,
                @Nullable Boolean clipToWrap, @Nullable String wrapCoordinates, @Nullable Boolean extrusionAllowed, @Nullable VmlSkewStyle skewStyle, @Nullable VmlExtrusionStyle extrusionStyle,
                Map<String, String> wordWrapStyle, Map<String, String> wordBorderStyle, @Nullable String textInsetMode, @Nullable String chromakey, @Nullable VmlHorizontalRuleStyle horizontalRuleStyle) {
            this.fillColor = fillColor;
            this.chromakey = chromakey;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
            this.opacity = opacity;
            // A null list becomes a fresh empty ArrayList. Otherwise the list is copied, so later
            // changes to the caller's list do not reach this style.
            this.fillList = fillList == null ? new ArrayList<>() : new ArrayList<>(fillList);
            this.strokeList = strokeList == null ? new ArrayList<>() : new ArrayList<>(strokeList);
            this.shadowList = shadowList == null ? new ArrayList<>() : new ArrayList<>(shadowList);
            this.textPathList = textPathList == null ? new ArrayList<>() : new ArrayList<>(textPathList);
            // filled and stroked keep the schema enum as given. Null means the attribute was
            // absent.
            this.filled = filled;
            this.stroked = stroked;
            this.fillAllowed = fillAllowed;
            this.strokeAllowed = strokeAllowed;
            this.shadowAllowed = shadowAllowed;
            this.arrowAllowed = arrowAllowed;
            this.textPathAllowed = textPathAllowed;
            this.coordinateSize = coordinateSize;
            this.coordinateOrigin = coordinateOrigin;
            this.textBoxRect = textBoxRect;
            this.forcedDash = forcedDash;
            this.insetPen = insetPen;
            this.insetPenAllowed = insetPenAllowed;
            this.clipEnabled = clipEnabled;
            this.clipPath = clipPath;
            this.gradientShapeAllowed = gradientShapeAllowed;
            this.printEnabled = printEnabled;
            this.clipToWrap = clipToWrap;
            this.wrapCoordinates = wrapCoordinates;
            this.extrusionAllowed = extrusionAllowed;
            this.skewStyle = skewStyle;
            this.extrusionStyle = extrusionStyle;
            // Map.copyOf makes an immutable copy and throws NullPointerException on a null map.
            // That is why the shorter constructors pass Map.of() instead of null.
            this.wordWrapStyle = Map.copyOf(wordWrapStyle);
            this.wordBorderStyle = Map.copyOf(wordBorderStyle);
            this.textInsetMode = textInsetMode;
            this.horizontalRuleStyle = horizontalRuleStyle;
        }

        public String getFillColor() {
            return fillColor;
        }

        public @Nullable String getChromakey() {
            return chromakey;
        }

        public String getStrokeColor() {
            return strokeColor;
        }

        public String getStrokeWidth() {
            return strokeWidth;
        }

        public @Nullable String getOpacity() {
            return opacity;
        }

        /**
         * Returns the internal ArrayList itself, so changes made through it alter this style for
         * every reader. The same holds for the stroke, shadow and text-path lists.
         */
        public List<CTFill> getFillList() {
            return fillList;
        }

        public List<CTStroke> getStrokeList() {
            return strokeList;
        }

        public List<CTShadow> getShadowList() {
            return shadowList;
        }

        public List<CTTextPath> getTextPathList() {
            return textPathList;
        }

        public STTrueFalse.@Nullable Enum getFilled() {
            return filled;
        }

        public STTrueFalse.@Nullable Enum getStroked() {
            return stroked;
        }

        public @Nullable Boolean getShadowAllowed() {
            return shadowAllowed;
        }

        public @Nullable Boolean getFillAllowed() {
            return fillAllowed;
        }

        public @Nullable Boolean getStrokeAllowed() {
            return strokeAllowed;
        }

        public @Nullable Boolean getArrowAllowed() {
            return arrowAllowed;
        }

        public @Nullable Boolean getTextPathAllowed() {
            return textPathAllowed;
        }

        public @Nullable String getCoordinateSize() {
            return coordinateSize;
        }

        public @Nullable String getCoordinateOrigin() {
            return coordinateOrigin;
        }

        public @Nullable String getTextBoxRect() {
            return textBoxRect;
        }

        public @Nullable Boolean getForcedDash() {
            return forcedDash;
        }

        public @Nullable Boolean getInsetPen() {
            return insetPen;
        }

        public @Nullable Boolean getInsetPenAllowed() {
            return insetPenAllowed;
        }

        public @Nullable Boolean getClipEnabled() {
            return clipEnabled;
        }

        public @Nullable String getClipPath() {
            return clipPath;
        }

        public @Nullable Boolean getGradientShapeAllowed() {
            return gradientShapeAllowed;
        }

        public @Nullable Boolean getPrintEnabled() {
            return printEnabled;
        }

        public @Nullable Boolean getClipToWrap() {
            return clipToWrap;
        }

        public @Nullable String getWrapCoordinates() {
            return wrapCoordinates;
        }

        public @Nullable Boolean getExtrusionAllowed() {
            return extrusionAllowed;
        }

        public @Nullable VmlSkewStyle getSkewStyle() {
            return skewStyle;
        }

        public @Nullable VmlExtrusionStyle getExtrusionStyle() {
            return extrusionStyle;
        }

        /**
         * Immutable; put or remove on the returned map throws UnsupportedOperationException.
         */
        public Map<String, String> getWordWrapStyle() {
            return wordWrapStyle;
        }

        public Map<String, String> getWordBorderStyle() {
            return wordBorderStyle;
        }

        public @Nullable String getTextInsetMode() {
            return textInsetMode;
        }

        /**
         * Null for every style built through one of the shorter constructors.
         */
        public @Nullable VmlHorizontalRuleStyle getHorizontalRuleStyle() {
            return horizontalRuleStyle;
        }
    }
}
