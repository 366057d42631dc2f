/*
 * Turns one parsed VML element (shape, shape type, group, rectangle, rounded rectangle, oval,
 * image, line, arc, curve or polyline) into drawing elements inside a DrawingContent. Each
 * constructor copies the element's attributes and child lists into fields, then reads the
 * remaining attributes through readCommonStrokeAttributes. createVmlObject resolves almost every
 * setting in the same order: the element's own value, then the style stored for the shape type it
 * references, then the style inherited from an enclosing group, then a built-in default. Shape
 * types draw nothing; they are registered in the DrawingContent under '#' plus their id, so a
 * shape finds its type only if the type was processed earlier into the same content. Groups
 * recurse through DrawingFactory.handleDrawing with a merged transformation and a combined
 * inherited style, while other elements get fill, stroke, clip, wrap, shadow, extrusion, callout,
 * skew, text and horizontal-rule settings before the finished shape is added.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.ShapeBodyProperties;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.drawing.DimensionDefinition;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.DrawingReflection;
import com.inet.docx.view.drawing.SimpleShape;
import com.microsoft.schemas.vml.CTArc;
import com.microsoft.schemas.vml.CTCurve;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTFormulas;
import com.microsoft.schemas.vml.CTGroup;
import com.microsoft.schemas.vml.CTImage;
import com.microsoft.schemas.vml.CTImageData;
import com.microsoft.schemas.vml.CTLine;
import com.microsoft.schemas.vml.CTOval;
import com.microsoft.schemas.vml.CTPath;
import com.microsoft.schemas.vml.CTPolyLine;
import com.microsoft.schemas.vml.CTRect;
import com.microsoft.schemas.vml.CTRoundRect;
import com.microsoft.schemas.vml.CTShadow;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTShapetype;
import com.microsoft.schemas.vml.CTStroke;
import com.microsoft.schemas.vml.CTTextPath;
import com.microsoft.schemas.vml.CTTextbox;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.xmlbeans.XmlTokenSource;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBodyProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAnchoringType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextVerticalType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextWrappingType;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STTrueFalse;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Exactly one of the raw element fields (shape, shapetype, rect, oval, roundrect, line, polyline,
 * image, arc, curve, group) is set by each constructor, and it always matches type; the switch in
 * createVmlObject and the helper methods read only the field belonging to that type.
 */
public class VmlObject {

    /**
     * Represents the different types of VML shapes that can be processed.
     */
    public enum TYPE {
        /**
         * A reusable shape type template defined by a {@code v:shapetype} element.
         */
        SHAPETYPE,
        /**
         * A concrete VML shape defined by a {@code v:shape} element.
         */
        SHAPE,
        /**
         * A VML group containing multiple VML shapes.
         */
        GROUP,
        /**
         * A VML rectangle shape.
         */
        RECT,
        /**
         * A VML rounded rectangle shape.
         */
        ROUNDRECT,
        /**
         * A VML ellipse shape.
         */
        OVAL,
        /**
         * A VML image object.
         */
        IMAGE,
        /**
         * A VML line shape.
         */
        LINE,
        /**
         * A VML arc shape.
         */
        ARC,
        /**
         * A VML curve shape.
         */
        CURVE,
        /**
         * A VML polyline shape.
         */
        POLYLINE
    }

    /**
     * Namespace URI compared against each child's namespace in readLastOfficeClipPath, so clippath
     * elements match by URI and local name whatever prefix the document binds to it.
     */
    private static final String OFFICE_NAMESPACE = "urn:schemas-microsoft-com:office:office";

    /**
     * Fixed by the constructor; it picks the branch in createVmlObject, decides whether bounds
     * ignore the coordinate origin (usesCssBoundsOnly) and gates the shape-type lookups, which
     * only run for SHAPE.
     */
    private final TYPE type;
    /**
     * Used as the registration key '#' plus id for shape types and, without a leading '#', as the
     * text box id of a created text box.
     */
    private String id;
    private String style;
    /**
     * After construction these two are never null: a missing coordsize becomes "1000,1000" and a
     * missing coordorigin becomes "0,0".
     */
    private String coordSize;
    private String coordOrigin;
    /**
     * Remember whether the attributes were really present, because text box coordinates and clip
     * conversion must tell an explicit value from the filled-in default and fall back to the shape
     * type or group instead.
     */
    private boolean coordSizeSpecified;
    private boolean coordOriginSpecified;
    /**
     * Raw attribute strings; null means the attribute was absent and the value is taken from the
     * shape type, then the group.
     */
    private String fillColor;
    private String chromakey;
    private String opacity;
    private String strokeColor;
    private String strokeWidth;
    /**
     * Raw filled and stroked values; they are passed on only when the matching Set flag is true,
     * so an absent attribute never overrides a shape type or group, and the final default is true.
     */
    private STTrueFalse.Enum filled;
    private STTrueFalse.Enum stroked;
    private boolean filledSet;
    private boolean strokedSet;
    /**
     * Tri-state attribute values read by readCommonStrokeAttributes; null means unset and lets the
     * shape type or group decide, while a value that is neither true nor false also ends up as
     * null after a warning.
     */
    private Boolean forcedDash;
    private Boolean insetPen;
    private Boolean printEnabled;
    private Boolean clipEnabled;
    private String clipPath;
    private Boolean clipToWrap;
    private String wrapCoordinates;
    private Boolean horizontalRule;
    private String horizontalRuleAlignment;
    private Double horizontalRulePercentage;
    private Boolean horizontalRuleNoShade;
    private Boolean horizontalRuleStandard;
    private Boolean allowOverlap;
    private Boolean allowInCell;
    /**
     * Parsed definitions from the element's attributes and children; each may be null when the
     * element carries none, which makes the inherited definition apply.
     */
    private VmlCalloutDefinition callout;
    private VmlSkewTransform skewTransform;
    private VmlExtrusionDefinition extrusion;
    private VmlWordWrapDefinition wordWrap;
    private VmlWordBorderDefinition wordBorders;
    /**
     * Raw insetmode attribute of the element; a text box's own insetmode takes precedence over it
     * in resolveTextboxInset.
     */
    private String textInsetMode;
    /**
     * Child element lists; most uses take the last entry as the active one, except that stroke
     * color and weight fall back to the first stroke entry and shadows are passed on as a whole
     * list.
     */
    private List<CTFill> fillList = new ArrayList<>();
    private List<CTStroke> strokeList = new ArrayList<>();
    private List<CTImageData> imageList = new ArrayList<>();
    private List<CTShadow> shadowList = new ArrayList<>();
    private List<CTPath> pathList = new ArrayList<>();
    private List<CTTextPath> textPathList = new ArrayList<>();
    private List<CTTextbox> textboxList = new ArrayList<>();
    /**
     * The raw element this object was built from; only the one matching type is non-null.
     */
    private CTShape shape;
    private CTShapetype shapetype;
    private CTArc arc;
    private CTCurve curve;
    private CTRect rect;
    private CTOval oval;
    private CTRoundRect roundrect;
    private CTGroup group;
    private CTLine line;
    private CTPolyLine polyline;
    private CTImage image;

    /**
     * Shared by all public constructors; it records whether coordsize and coordorigin were present
     * before replacing them with defaults, and stores the list arguments as given, which
     * createVmlObject later reads with isEmpty() and no null check, so non-null lists are
     * expected.
     */
    private VmlObject( TYPE type, String id, @Nullable String style, @Nullable String coordSize,
            @Nullable String coordOrigin, @Nullable String fillColor, @Nullable String strokeColor, @Nullable String strokeWidth,
            @Nullable List<CTFill> fillList, @Nullable List<CTStroke> strokeList, @Nullable List<CTImageData> imageList,
            @Nullable List<CTTextPath> textPathList ) {

        this.type = type;
        this.id = id;
        this.style = style;
        // Must be computed from the raw arguments before the next two lines replace null with the
        // defaults, or the flags would always be true.
        coordSizeSpecified = ( coordSize != null );
        coordOriginSpecified = ( coordOrigin != null );
        this.coordSize = coordSize == null ? "1000,1000" : coordSize;
        this.coordOrigin = coordOrigin == null ? "0,0" : coordOrigin;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillList = fillList;
        this.strokeList = strokeList;
        this.imageList = imageList;
        this.textPathList = textPathList;
    }

    /**
     * Builds the object for a v:shape; the raw element is kept in the shape field, which the SHAPE
     * branch, every shape-type lookup by the type attribute and the clip-path conversion read.
     */
    public VmlObject( CTShape rawObject ) {

        this( TYPE.SHAPE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(),
                rawObject.getFillcolor(), rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        shape = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:shapetype; its path, adj and formulas are read only in the
     * SHAPETYPE branch, where the type is registered instead of drawn.
     */
    public VmlObject( CTShapetype rawObject ) {

        this( TYPE.SHAPETYPE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(),
                rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject.getStrokecolor(),
                rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(),
                rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        shapetype = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:rect; its bounds come from the CSS style alone, as
     * usesCssBoundsOnly ignores the coordinate origin for this type.
     */
    public VmlObject( CTRect rawObject ) {

        this( TYPE.RECT, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(),
                rawObject.getFillcolor(), rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        rect = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:oval, drawn as an ellipse inside the same CSS-only bounds as a
     * rectangle.
     */
    public VmlObject( CTOval rawObject ) {

        this( TYPE.OVAL, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(),
                rawObject.getFillcolor(), rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        oval = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:roundrect; the raw element is kept for its arcsize attribute.
     */
    public VmlObject( CTRoundRect rawObject ) {

        this( TYPE.ROUNDRECT, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(),
                rawObject.getCoordorigin(),
                rawObject.getFillcolor(), rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        roundrect = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:line; the raw element is kept for its from and to attributes,
     * which set both the line bounds and its direction.
     */
    public VmlObject( CTLine rawObject ) {

        this( TYPE.LINE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(),
                rawObject.getFillcolor(), rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        line = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:polyline; the raw element is kept for its points attribute.
     */
    public VmlObject( CTPolyLine rawObject ) {

        this( TYPE.POLYLINE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(),
                rawObject.getCoordorigin(),
                rawObject.getFillcolor(), rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        polyline = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:image; the raw element is kept for its src and href attributes and
     * for the image processing step.
     */
    public VmlObject( CTImage rawObject ) {

        this( TYPE.IMAGE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(),
                rawObject.getFillcolor(), rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        image = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:arc; the raw element is kept for its start and end angles.
     */
    public VmlObject( CTArc rawObject ) {

        this( TYPE.ARC, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(),
                rawObject.getCoordorigin(), rawObject.getFillcolor(),
                rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        arc = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:curve; the raw element is kept for its from, two control points
     * and to.
     */
    public VmlObject( CTCurve rawObject ) {

        this( TYPE.CURVE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(),
                rawObject.getFillcolor(), rawObject.getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(),
                rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList() );
        chromakey = rawObject.getChromakey();
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        opacity = rawObject.getOpacity();
        filled = rawObject.getFilled();
        stroked = rawObject.getStroked();
        filledSet = rawObject.isSetFilled();
        strokedSet = rawObject.isSetStroked();
        curve = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Builds the object for a v:group; stroke color and weight are passed as null and chromakey,
     * opacity and stroked are not read, so those stay unset and a group's children inherit them
     * only from an outer group.
     */
    public VmlObject( CTGroup rawObject ) {

        this( TYPE.GROUP, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(),
                rawObject.getCoordorigin(), rawObject.getFillcolor(),
                null, null, rawObject.getFillList(), rawObject.getStrokeList(),
                rawObject.getImagedataList(), rawObject.getTextpathList() );
        shadowList = rawObject.getShadowList();
        pathList = rawObject.getPathList();
        textboxList = rawObject.getTextboxList();
        filled = rawObject.getFilled();
        filledSet = rawObject.isSetFilled();
        group = rawObject;
        readCommonStrokeAttributes( rawObject );
    }

    /**
     * Converts this VML object into drawing elements and adds them to the drawing content.
     *
     * @param dc
     *               container for additional information and variables
     * @param part
     *               of document to add elements
     * @param docProps
     *               with content and properties of the DOCX document
     * @param groupContent
     *               content of a group to inherit properties from
     */
    @SuppressFBWarnings( value = "UNSAFE_HASH_EQUALS", justification = "simple string check, no secure hash check" )
    public void createVmlObject( DrawingContent dc, IBody part, DocumentProperties docProps, DrawingContent groupContent ) {
        // dc is filled from this element's style and coordinate attributes before any of its
        // position, size, rotation or coordinate space is read below.
        DrawingFactory.handleShapeStyle( style, docProps, dc, coordSize, coordOrigin );
        // The group's inherited style and callout style are copied into dc only when dc has none
        // yet, so a value already present on dc wins over the group's.
        if( groupContent != null && dc.getInheritedVmlStyle() == null ) {
            dc.setInheritedVmlStyle( groupContent.getInheritedVmlStyle() );
        }
        if( groupContent != null && dc.getInheritedVmlCalloutStyle().isEmpty() ) {
            dc.setInheritedVmlCalloutStyle( groupContent.getInheritedVmlCalloutStyle() );
        }
        // An element without its own style has no position of its own, so it is drawn in the
        // group's content; groupContent is cleared so createEffectiveBounds does not map the group
        // coordinates a second time.
        if( ( style == null || style.isEmpty() ) && groupContent != null ) {
            dc = groupContent;
            groupContent = null;
        }

        // Non-null only for a SHAPE whose type attribute names a shape type already registered in
        // dc; every other type gets null here.
        DrawingContent.VmlShapeTypeStyle shapeTypeStyle = resolveShapeTypeStyle( dc );
        DrawingContent.VmlShapeTypeStyle inheritedGroupStyle = dc.getInheritedVmlStyle();
        // Overlap and in-cell flags only ever move one way: dc is switched to no overlap when the
        // effective value is false and to layout-in-cell when it is true, otherwise dc keeps what
        // it has; shape types are skipped because they are not placed.
        if( type != TYPE.SHAPETYPE ) {
            Boolean effectiveAllowOverlap = allowOverlap;
            if( effectiveAllowOverlap == null ) {
                effectiveAllowOverlap = resolveShapeTypeOverlap( dc );
            }
            if( Boolean.FALSE.equals( effectiveAllowOverlap ) ) {
                dc.setAllowOverlap( false );
            }
            Boolean effectiveAllowInCell = allowInCell;
            if( effectiveAllowInCell == null ) {
                effectiveAllowInCell = resolveShapeTypeAllowInCell( dc );
            }
            if( Boolean.TRUE.equals( effectiveAllowInCell ) ) {
                dc.setLayoutInCell( true );
            }
        }
        // The chromakey is resolved own, shape type, group and is used both for v:imagedata and
        // for the fill paint further down.
        String effectiveChromakey = chromakey;
        if( effectiveChromakey == null && shapeTypeStyle != null ) {
            effectiveChromakey = shapeTypeStyle.getChromakey();
        }
        if( effectiveChromakey == null && inheritedGroupStyle != null ) {
            effectiveChromakey = inheritedGroupStyle.getChromakey();
        }
        // Visibility hidden or print false ends processing before anything is added to dc; shape
        // types skip these checks, so a hidden shape type is still registered for later shapes.
        if( type != TYPE.SHAPETYPE ) {
            if( hasHiddenVisibility() ) {
                return;
            }
            Boolean effectivePrintEnabled = printEnabled;
            if( effectivePrintEnabled == null && shapeTypeStyle != null ) {
                effectivePrintEnabled = shapeTypeStyle.getPrintEnabled();
            }
            if( effectivePrintEnabled == null && inheritedGroupStyle != null ) {
                effectivePrintEnabled = inheritedGroupStyle.getPrintEnabled();
            }
            if( Boolean.FALSE.equals( effectivePrintEnabled ) ) {
                return;
            }
            // Word wrap is taken from the first level that yields a definition; a null from
            // fromStyle lets the next level be tried, and apply receives this element's own style
            // string.
            VmlWordWrapDefinition effectiveWordWrap = wordWrap;
            if( effectiveWordWrap == null && shapeTypeStyle != null ) {
                effectiveWordWrap = VmlWordWrapDefinition.fromStyle( shapeTypeStyle.getWordWrapStyle() );
            }
            if( effectiveWordWrap == null && inheritedGroupStyle != null ) {
                effectiveWordWrap = VmlWordWrapDefinition.fromStyle( inheritedGroupStyle.getWordWrapStyle() );
            }
            if( effectiveWordWrap != null ) {
                effectiveWordWrap.apply( dc, style );
            }
        }

        // Computed once and reused by every branch below; width and height are only needed for the
        // fallback rectangle of an unconverted SHAPE.
        Rectangle2D bounds = createEffectiveBounds( dc, groupContent );
        double width = bounds.getWidth();
        double height = bounds.getHeight();

        SimpleShape shape = null;

        // Only the last v:imagedata counts; its six references are handed to the resolver in the
        // order id2, relid, id, src, href, althref, and a resolved image is processed with the
        // effective chromakey.
        BufferedImage directImage = null;
        if( !imageList.isEmpty() ) {
            CTImageData imageDataDefinition = imageList.get( imageList.size() - 1 );
            SerializableImage imageData = VmlFillImageResolver.resolveImageData( new String[] {
                    imageDataDefinition.getId2(), imageDataDefinition.getRelid(), imageDataDefinition.getId(),
                    imageDataDefinition.getSrc(), imageDataDefinition.getHref(), imageDataDefinition.getAlthref() },
                    docProps );
            if( imageData != null ) {
                directImage = VmlImageProcessor.process( imageData.getBufferedImage(), imageDataDefinition,
                        effectiveChromakey );
            }
        }

        // handleImageData is called only when no direct image was produced; when it reports the
        // image data as handled, the method returns without building or styling a shape.
        boolean handImageData = directImage == null && DrawingFactory.handleImageData( imageList, dc, id );
        if( handImageData ) {
            return;
        }

        // Counts whether the shape converter produced a shape, so the SHAPE branch knows whether
        // to build its fallback rectangle.
        int elementCount = 0;
        switch( type ) {
            // Shape types are registered, not drawn: the path converter, overlap, in-cell, callout
            // and full style go into dc under '#' plus id, and shape stays null, so the whole
            // styling block below is skipped.
            case SHAPETYPE:
                dc.addShapeType( '#' + id, new VmlShapeConverter( shapetype.getPath2(), coordSize, coordOrigin,
                        shapetype.getAdj(), shapetype.getFormulasList() ) );
                dc.addShapeTypeOverlap( '#' + id, allowOverlap );
                dc.addShapeTypeAllowInCell( '#' + id, allowInCell );
                dc.addShapeTypeCallout( '#' + id, callout == null ? Map.of() : callout.toStyle() );
                // Arguments are positional in the same order as in resolveInheritedGroupStyle;
                // filled and stroked are passed only when set, and forcedash and insetpen already
                // prefer the last v:stroke child's attribute over the element's.
                dc.addShapeTypeStyle( '#' + id,
                        new DrawingContent.VmlShapeTypeStyle( fillColor, strokeColor, strokeWidth, fillList, strokeList,
                                filledSet ? filled : null, strokedSet ? stroked : null, shadowList, getPathShadowAllowed(),
                                opacity, textPathList, getPathFillAllowed(), getPathStrokeAllowed(),
                                getPathArrowAllowed(), getPathTextAllowed(), coordSize, coordOrigin,
                                getPathTextBoxRect(), resolveStrokeBooleanAttribute( "forcedash", forcedDash ),
                                resolveStrokeBooleanAttribute( "insetpen", insetPen ), getPathInsetPenAllowed(),
                                clipEnabled, clipPath, getPathGradientShapeAllowed(), printEnabled, clipToWrap,
                                wrapCoordinates, getPathExtrusionAllowed(),
                                skewTransform == null ? null : skewTransform.toStyle(),
                                extrusion == null ? null : extrusion.toStyle(),
                                wordWrap == null ? Map.of() : wordWrap.toStyle(),
                                wordBorders == null ? Map.of() : wordBorders.toStyle(), textInsetMode, chromakey,
                                createHorizontalRuleStyle() ) );
                break;
            // After a successful conversion the last entry of dc's content is removed; the
            // converted shape is added back by dc.addElement at the end once styled, so it appears
            // only once.
            case SHAPE: {
                SimpleShape simpleShape = VmlShapeConverter.createShape( this.shape, dc, docProps, groupContent );
                if( simpleShape != null ) {
                    shape = simpleShape;
                    elementCount++;
                    dc.getContent().remove( dc.getContent().size() - 1 );
                }
                // Fallback when no shape was converted: a rectangle at dc's left and top shifted
                // by the shape type's coordinate origin, carrying the type's path; for left 100
                // and origin x 50 the rectangle starts at x 50. The local type string here is the
                // type attribute, not the type field.
                if( elementCount == 0 ) {
                    double xOff = dc.getLeft();
                    double yOff = dc.getTop();
                    String type = this.shape.getType();
                    VmlShapeConverter vml = type != null ? dc.getShapeType( type ) : null;
                    Path2D.Double multiL = null;
                    if( vml != null ) {
                        xOff = dc.getLeft() - vml.getCoordinateOrigin().getX();
                        yOff = dc.getTop() - vml.getCoordinateOrigin().getY();
                        multiL = vml.getShape();
                    }
                    shape = new SimpleShape( SimpleShape.ShapeType.rect.name(),
                            new Rectangle2D.Double( xOff, yOff, width, height ),
                            dc.getRotation(), 1.0, 1.0, dc.getReflection() );
                    if( multiL != null ) {
                        shape.addMultiLine( multiL );
                    }
                }
                // Marks the result as VML whether it came from the converter or from the fallback
                // rectangle.
                shape.setVML( true );
                break;
            }
            // A group draws nothing itself: its transformation is merged with the parent's, the
            // inherited style and callout for its children are computed, the children are
            // converted recursively and their elements are copied into dc; shape stays null so the
            // styling block is skipped.
            case GROUP: {
                DrawingContent nestedGroupContent = mergeGroupTransformation( groupContent, dc );
                nestedGroupContent.setInheritedVmlStyle( resolveInheritedGroupStyle( groupContent ) );
                nestedGroupContent.setInheritedVmlCalloutStyle( resolveInheritedGroupCalloutStyle( groupContent ) );
                DrawingContent innerDc = DrawingFactory.handleDrawing( group, part, docProps, nestedGroupContent );
                dc.getContent().addAll( innerDc.getContent() );
                break;
            }
            // Rectangles, ovals and rounded rectangles use the CSS-only bounds with rotation and
            // reflection from dc.
            case RECT:
                shape = new SimpleShape( SimpleShape.ShapeType.rect.name(),
                        bounds, dc.getRotation(), 1.0, 1.0, dc.getReflection() );
                break;
            case ROUNDRECT: {
                shape = new SimpleShape( SimpleShape.ShapeType.roundRect.name(),
                        bounds, dc.getRotation(), 1.0, 1.0, dc.getReflection() );
                // The arcsize fraction gets 0.2 as its fallback and is then clamped to 0..1, so
                // 0.3 stays 0.3 and 1.5 becomes 1.0.
                double arcSize = VmlFillValueParser.parseFraction( roundrect.getArcsize(), 0.2, "roundrect.arcsize" );
                shape.setRoundRectArcSize( VmlFillValueParser.clamp( arcSize, 0.0, 1.0 ) );
                break;
            }
            case OVAL:
                shape = new SimpleShape( SimpleShape.ShapeType.ellipse.name(),
                        bounds, dc.getRotation(), 1.0, 1.0, dc.getReflection() );
                break;
            // The image is resolved from src, then href; if neither resolves a warning is logged
            // and directImage keeps whatever the v:imagedata step produced, possibly null.
            case IMAGE: {
                shape = new SimpleShape( SimpleShape.ShapeType.rect.name(),
                        bounds, dc.getRotation(), 1.0, 1.0, dc.getReflection() );
                SerializableImage imageData =
                        VmlFillImageResolver.resolveImageData( new String[] { image.getSrc(), image.getHref() },
                                docProps );
                if( imageData != null ) {
                    directImage = VmlImageProcessor.process( imageData.getBufferedImage(), image );
                } else {
                    Util.LOGGER.warn( "VML image source could not be resolved: " + image.getSrc() );
                }
                break;
            }
            // Line bounds come from from and to; the reversed flags tell VmlLineShape per axis
            // that the line runs backwards, e.g. from "100,0" to "0,50" is reversed horizontally
            // but not vertically.
            case LINE: {
                Rectangle2D lineBounds = createLineBoundsFromFromTo( bounds, dc );
                shape = new VmlLineShape( lineBounds, dc.getRotation(), dc.getReflection(), isLineReversed( true ),
                        isLineReversed( false ) );
                break;
            }
            // Missing angles default to 0 and 360, so an arc without angles spans the full
            // ellipse.
            case ARC:
                shape = new SimpleShape( SimpleShape.ShapeType.arc.name(), bounds, dc.getRotation(), 1.0, 1.0,
                        dc.getReflection() );
                shape.setArcAngles( readArcAngle( arc, true, 0.0 ), readArcAngle( arc, false, 360.0 ) );
                break;
            // A curve that cannot be parsed falls through to the default branch, which then builds
            // the plain rectangle because type is not POLYLINE.
            case CURVE:
                shape = createCurveShape( dc );
                if( shape != null ) {
                    break;
                }
            case POLYLINE:
            default:
                //fallback with a simple rect, to have some content
                if( type == TYPE.POLYLINE ) {
                    shape = new SimpleShape( SimpleShape.ShapeType.multiline.name(), bounds, dc.getRotation(), 1.0,
                            1.0, dc.getReflection() );
                    shape.addMultiLine( createPolylinePath( polyline.getPoints(), dc ) );
                } else {
                shape = new SimpleShape( SimpleShape.ShapeType.rect.name(), bounds, 0.0, 1.0, 1.0, DrawingReflection.NONE );
                }
        }

        // Only reached with a built shape, so registered shape types and groups end here; all
        // settings below follow the order own value, shape type, group.
        if( shape != null ) {
            // Colors, width and opacity count as unset when null, the fill and stroke lists when
            // empty; each is filled from the shape type first and the group second.
            String effectiveFillColor = fillColor;
            String effectiveStrokeColor = strokeColor;
            String effectiveStrokeWidth = strokeWidth;
            String effectiveOpacity = opacity;
            List<CTFill> effectiveFillList = fillList;
            List<CTStroke> effectiveStrokeList = strokeList;
            if( shapeTypeStyle != null ) {
                if( effectiveFillColor == null ) {
                    effectiveFillColor = shapeTypeStyle.getFillColor();
                }
                if( effectiveStrokeColor == null ) {
                    effectiveStrokeColor = shapeTypeStyle.getStrokeColor();
                }
                if( effectiveStrokeWidth == null ) {
                    effectiveStrokeWidth = shapeTypeStyle.getStrokeWidth();
                }
                if( effectiveOpacity == null ) {
                    effectiveOpacity = shapeTypeStyle.getOpacity();
                }
                if( effectiveFillList.isEmpty() ) {
                    effectiveFillList = shapeTypeStyle.getFillList();
                }
                if( effectiveStrokeList.isEmpty() ) {
                    effectiveStrokeList = shapeTypeStyle.getStrokeList();
                }
            }
            if( inheritedGroupStyle != null ) {
                if( effectiveFillColor == null ) {
                    effectiveFillColor = inheritedGroupStyle.getFillColor();
                }
                if( effectiveStrokeColor == null ) {
                    effectiveStrokeColor = inheritedGroupStyle.getStrokeColor();
                }
                if( effectiveStrokeWidth == null ) {
                    effectiveStrokeWidth = inheritedGroupStyle.getStrokeWidth();
                }
                if( effectiveOpacity == null ) {
                    effectiveOpacity = inheritedGroupStyle.getOpacity();
                }
                if( effectiveFillList.isEmpty() ) {
                    effectiveFillList = inheritedGroupStyle.getFillList();
                }
                if( effectiveStrokeList.isEmpty() ) {
                    effectiveStrokeList = inheritedGroupStyle.getStrokeList();
                }
            }

            // Word borders are merged twice: this element's definition over the shape type's, then
            // that result over the group's.
            VmlWordBorderDefinition effectiveWordBorders = VmlWordBorderDefinition.merge( wordBorders,
                    shapeTypeStyle == null ? null : VmlWordBorderDefinition.fromStyle( shapeTypeStyle.getWordBorderStyle() ) );
            effectiveWordBorders = VmlWordBorderDefinition.merge( effectiveWordBorders,
                    inheritedGroupStyle == null ? null : VmlWordBorderDefinition.fromStyle( inheritedGroupStyle.getWordBorderStyle() ) );

            // Read only the latest edge-stroke state from the effective stroke stack.
            VmlOfficeEdgeStrokeDefinition officeEdgeStrokes = VmlOfficeEdgeStrokeDefinition.readLast( effectiveStrokeList );
            // forcedash and insetpen prefer the last v:stroke child of this element, then the
            // element's attribute, then the shape type, then the group.
            Boolean effectiveForcedDash = resolveStrokeBooleanAttribute( "forcedash", forcedDash );
            Boolean effectiveInsetPen = resolveStrokeBooleanAttribute( "insetpen", insetPen );
            if( shapeTypeStyle != null ) {
                if( effectiveForcedDash == null ) {
                    effectiveForcedDash = shapeTypeStyle.getForcedDash();
                }
                if( effectiveInsetPen == null ) {
                    effectiveInsetPen = shapeTypeStyle.getInsetPen();
                }
            }
            if( inheritedGroupStyle != null ) {
                if( effectiveForcedDash == null ) {
                    effectiveForcedDash = inheritedGroupStyle.getForcedDash();
                }
                if( effectiveInsetPen == null ) {
                    effectiveInsetPen = inheritedGroupStyle.getInsetPen();
                }
            }

            // Only when no level gave a stroke color or weight are they read from the first entry
            // of the effective stroke list; an empty attribute string is ignored.
            if( effectiveStrokeColor == null && !effectiveStrokeList.isEmpty() ) {
                String strokeColorFromList = effectiveStrokeList.get( 0 ).getColor();
                if( strokeColorFromList != null && !strokeColorFromList.isEmpty() ) {
                    effectiveStrokeColor = strokeColorFromList;
                }
            }

            if( effectiveStrokeWidth == null && !effectiveStrokeList.isEmpty() ) {
                String strokeWidthFromList = effectiveStrokeList.get( 0 ).getWeight();
                if( strokeWidthFromList != null && !strokeWidthFromList.isEmpty() ) {
                    effectiveStrokeWidth = strokeWidthFromList;
                }
            }
            // set background color
            Paint fillPaint = null;
            // The last fill entry is the active one; an inherited opacity is applied only when
            // that fill does not set its own, by copying the fill into a new CTFill so the
            // document's element is left unchanged.
            CTFill ctFill = null;
            if( !effectiveFillList.isEmpty() ) {
                ctFill = effectiveFillList.get( effectiveFillList.size() - 1 );
            }
            if( effectiveOpacity != null && ( ctFill == null || !ctFill.isSetOpacity() ) ) {
                // opacity is on shape type level if it is not already set for the fill element directly
                CTFill inheritedOpacityFill = CTFill.Factory.newInstance();
                if( ctFill != null ) {
                    inheritedOpacityFill.set( ctFill );
                }
                inheritedOpacityFill.setOpacity( effectiveOpacity );
                ctFill = inheritedOpacityFill;
            }
            // The shape outline is passed for radial gradients only when gradientshapeok resolves
            // to true; the fill rotates with the shape only when its rotate attribute is set and
            // parses as true.
            if( ctFill != null ) {
                Boolean gradientShapeAllowed = getPathGradientShapeAllowed();
                if( gradientShapeAllowed == null && shapeTypeStyle != null ) {
                    gradientShapeAllowed = shapeTypeStyle.getGradientShapeAllowed();
                }
                if( gradientShapeAllowed == null && inheritedGroupStyle != null ) {
                    gradientShapeAllowed = inheritedGroupStyle.getGradientShapeAllowed();
                }
                Shape radialGradientShape = Boolean.TRUE.equals( gradientShapeAllowed ) ? shape.getShape() : null;
                fillPaint = VmlFill.getPaint( ctFill, shape.getShape().getBounds(), docProps, dc,
                        effectiveFillColor, radialGradientShape, effectiveChromakey );
                shape.setRotateFillWithShape( ctFill.isSetRotate() && VmlFillValueParser.parseSTTrueFalse( ctFill.getRotate(),
                        false ) );
            }
            // A solid color from the fill color string is used when VmlFill produced no paint.
            if( fillPaint == null ) {
                fillPaint = DrawingFactory.getColor( effectiveFillColor, null );
            }

            // bg only decides the fallback passed to getStrokeColor: black when the stroke color
            // does not resolve to a color, white when it does; the width falls back to 15.0 when
            // no level sets one.
            Color bg = DrawingFactory.getColor( effectiveStrokeColor, null );
            double borderLineWidth = effectiveStrokeWidth != null ? ParseOperations.handleValues( effectiveStrokeWidth ) : 15.0;
            shape.getBasicStrokeData().setBorderLineWidth( borderLineWidth );

            shape.getBasicStrokeData().setBorderColor( DrawingFactory.getStrokeColor( effectiveStrokeColor,
                    effectiveStrokeList, bg == null ? Color.BLACK : Color.WHITE ) );
            // A stroke image paint, when one resolves, replaces the border color set just before.
            Paint strokeImagePaint = VmlStrokeImagePaintResolver.resolve( effectiveStrokeList,
                    shape.getShape().getBounds2D(), docProps, effectiveStrokeColor );
            if( strokeImagePaint != null ) {
                shape.getBasicStrokeData().setBorderColor( strokeImagePaint );
            }

            // The single line style for lines is set before VmlStrokeStyleResolver.apply, so
            // stroke list settings are applied after it.
            if( this.type == TYPE.LINE ) {
                // set that line will be drawn with full lines
                shape.getBasicStrokeData().setLineStyle( LineStyle.SINGLE );
            }
            VmlStrokeStyleResolver.apply( shape.getBasicStrokeData(), effectiveStrokeList );

            // Filled and stroked default to true; a fillok or strokeok of false switches them off,
            // and the on attribute of the last fill or stroke entry can only switch them off
            // further, e.g. filled "t" with a fill on "f" ends as no fill.
            STTrueFalse.Enum effectiveFilled = filledSet ? filled : null;
            STTrueFalse.Enum effectiveStroked = strokedSet ? stroked : null;
            if( shapeTypeStyle != null ) {
                if( effectiveFilled == null ) {
                    effectiveFilled = shapeTypeStyle.getFilled();
                }
                if( effectiveStroked == null ) {
                    effectiveStroked = shapeTypeStyle.getStroked();
                }
            }
            if( inheritedGroupStyle != null ) {
                if( effectiveFilled == null ) {
                    effectiveFilled = inheritedGroupStyle.getFilled();
                }
                if( effectiveStroked == null ) {
                    effectiveStroked = inheritedGroupStyle.getStroked();
                }
            }
            boolean fillEnabled = VmlFillValueParser.parseSTTrueFalse( effectiveFilled, true );
            boolean strokeEnabled = VmlFillValueParser.parseSTTrueFalse( effectiveStroked, true );
            Boolean fillAllowed = getPathFillAllowed();
            if( fillAllowed == null && shapeTypeStyle != null ) {
                fillAllowed = shapeTypeStyle.getFillAllowed();
            }
            if( fillAllowed == null && inheritedGroupStyle != null ) {
                fillAllowed = inheritedGroupStyle.getFillAllowed();
            }
            Boolean strokeAllowed = getPathStrokeAllowed();
            if( strokeAllowed == null && shapeTypeStyle != null ) {
                strokeAllowed = shapeTypeStyle.getStrokeAllowed();
            }
            if( strokeAllowed == null && inheritedGroupStyle != null ) {
                strokeAllowed = inheritedGroupStyle.getStrokeAllowed();
            }
            if( Boolean.FALSE.equals( fillAllowed ) ) {
                fillEnabled = false;
            }
            if( Boolean.FALSE.equals( strokeAllowed ) ) {
                strokeEnabled = false;
            }
            if( ctFill != null && ctFill.isSetOn() ) {
                fillEnabled &= VmlFillValueParser.parseSTTrueFalse( ctFill.getOn(), true );
            }
            if( !effectiveStrokeList.isEmpty() && effectiveStrokeList.get( effectiveStrokeList.size() - 1 ).isSetOn() ) {
                strokeEnabled &= VmlFillValueParser.parseSTTrueFalse( effectiveStrokeList.get( effectiveStrokeList.size() - 1 )
                        .getOn(), true );
            }
            // Inset pen is used only when insetpen resolves to true and insetpenok is not false;
            // an unset insetpenok does not block it.
            Boolean insetPenAllowed = getPathInsetPenAllowed();
            if( insetPenAllowed == null && shapeTypeStyle != null ) {
                insetPenAllowed = shapeTypeStyle.getInsetPenAllowed();
            }
            if( insetPenAllowed == null && inheritedGroupStyle != null ) {
                insetPenAllowed = inheritedGroupStyle.getInsetPenAllowed();
            }
            shape.getBasicStrokeData().setInsetPen( Boolean.TRUE.equals( effectiveInsetPen )
                    && !Boolean.FALSE.equals( insetPenAllowed ) );
            // This runs after the fill and stroke flags are final, so a forced dash only brings
            // back the stroke when both fill and stroke are off.
            if( !fillEnabled && !strokeEnabled && Boolean.TRUE.equals( effectiveForcedDash ) ) {
                // a shape without fill and stroke is still drawn with a dashed stroke when forced dash is set
                strokeEnabled = true;
                VmlStrokeStyleResolver.applyForcedDash( shape.getBasicStrokeData() );
            }

            // A direct image becomes the fill even when fill is disabled; with fill enabled the
            // fill paint is composited under the image first, and noFill is set only when there is
            // neither fill nor image.
            boolean hasDirectImage = directImage != null;
            if( hasDirectImage ) {
                BufferedImage renderedImage = directImage;
                if( fillEnabled && fillPaint != null ) {
                    renderedImage = VmlImageProcessor.compositeOver( renderedImage, fillPaint, bounds );
                }
                fillPaint = new VmlImagePaint( renderedImage, bounds, true, false );
            }
            if( !fillEnabled && !hasDirectImage ) {
                fillPaint = null;
            }
            shape.setBgColor( fillPaint );
            shape.setNoFill( !fillEnabled && !hasDirectImage );
            // Borders are painted only when stroking is on and no edge strokes replace them.
            shape.getBasicStrokeData()
                    .setPaintBorders( strokeEnabled && officeEdgeStrokes == null );
            // Clipping needs clip true and a clip path from any level; the path is converted in
            // the shape's coordinate space by createClipShape.
            Boolean effectiveClipEnabled = clipEnabled;
            String effectiveClipPath = clipPath;
            if( shapeTypeStyle != null ) {
                if( effectiveClipEnabled == null ) {
                    effectiveClipEnabled = shapeTypeStyle.getClipEnabled();
                }
                if( effectiveClipPath == null ) {
                    effectiveClipPath = shapeTypeStyle.getClipPath();
                }
            }
            if( inheritedGroupStyle != null ) {
                if( effectiveClipEnabled == null ) {
                    effectiveClipEnabled = inheritedGroupStyle.getClipEnabled();
                }
                if( effectiveClipPath == null ) {
                    effectiveClipPath = inheritedGroupStyle.getClipPath();
                }
            }
            if( Boolean.TRUE.equals( effectiveClipEnabled ) && effectiveClipPath != null ) {
                shape.setClipShape( createClipShape( shape, effectiveClipPath, dc ) );
            }
            // Wrap coordinates set the wrapping polygon only for tight or through wrapping; with
            // cliptowrap true they also clip the shape, intersected with any clip from the clip
            // path.
            Boolean effectiveClipToWrap = clipToWrap;
            String effectiveWrapCoordinates = wrapCoordinates;
            if( shapeTypeStyle != null ) {
                if( effectiveClipToWrap == null ) {
                    effectiveClipToWrap = shapeTypeStyle.getClipToWrap();
                }
                if( effectiveWrapCoordinates == null ) {
                    effectiveWrapCoordinates = shapeTypeStyle.getWrapCoordinates();
                }
            }
            if( inheritedGroupStyle != null ) {
                if( effectiveClipToWrap == null ) {
                    effectiveClipToWrap = inheritedGroupStyle.getClipToWrap();
                }
                if( effectiveWrapCoordinates == null ) {
                    effectiveWrapCoordinates = inheritedGroupStyle.getWrapCoordinates();
                }
            }
            if( effectiveWrapCoordinates != null && ( dc.getTextWrapping() == TextWrapping.TIGHT
                    || dc.getTextWrapping() == TextWrapping.THROUGH ) ) {
                dc.setWrappingPolygon( createWrappingPolygon( shape, effectiveWrapCoordinates, dc ) );
            }
            if( Boolean.TRUE.equals( effectiveClipToWrap ) && effectiveWrapCoordinates != null ) {
                Shape wrappingClipShape = createWrappingClipShape( shape, effectiveWrapCoordinates, dc );
                if( wrappingClipShape != null ) {
                    Shape existingClipShape = shape.getClipShape();
                    if( existingClipShape == null ) {
                        shape.setClipShape( wrappingClipShape );
                    } else {
                        Area combinedClipShape = new Area( existingClipShape );
                        combinedClipShape.intersect( new Area( wrappingClipShape ) );
                        shape.setClipShape( combinedClipShape );
                    }
                }
            }
            // Arrowheads are allowed unless arrowok resolves to false; getPathArrowAllowed returns
            // false for a v:path without arrowok, which stops the fallback to shape type and
            // group.
            if( shape instanceof VmlLineShape vmlLineShape ) {
                Boolean arrowAllowed = getPathArrowAllowed();
                if( arrowAllowed == null && shapeTypeStyle != null ) {
                    arrowAllowed = shapeTypeStyle.getArrowAllowed();
                }
                if( arrowAllowed == null && inheritedGroupStyle != null ) {
                    arrowAllowed = inheritedGroupStyle.getArrowAllowed();
                }
                vmlLineShape.applyLineEnds( effectiveStrokeList, !Boolean.FALSE.equals( arrowAllowed ) );
            }
            // The callout comes from the element, then the shape type, then dc's inherited callout
            // style; images never get a callout.
            VmlCalloutDefinition effectiveCallout = callout;
            if( effectiveCallout == null ) {
                effectiveCallout = resolveShapeTypeCallout( dc );
            }
            if( effectiveCallout == null ) {
                effectiveCallout = VmlCalloutDefinition.fromStyle( dc.getInheritedVmlCalloutStyle() );
            }
            if( type != TYPE.IMAGE && effectiveCallout != null && effectiveCallout.isEnabled() ) {
                effectiveCallout.applyTo( shape );
            }
            // Skew is resolved like the other settings and skipped for images; the geometry
            // transform is kept so word borders and edge strokes follow the same skew.
            DrawingContent.VmlSkewStyle effectiveSkewStyle = skewTransform == null ? null : skewTransform.toStyle();
            if( effectiveSkewStyle == null && shapeTypeStyle != null ) {
                effectiveSkewStyle = shapeTypeStyle.getSkewStyle();
            }
            if( effectiveSkewStyle == null && inheritedGroupStyle != null ) {
                effectiveSkewStyle = inheritedGroupStyle.getSkewStyle();
            }
            VmlSkewTransform effectiveSkewTransform = VmlSkewTransform.fromStyle( effectiveSkewStyle );
            SimpleShape.GeometryTransform borderGeometryTransform = null;
            if( type != TYPE.IMAGE && effectiveSkewTransform != null && effectiveSkewTransform.isEnabled() ) {
                borderGeometryTransform = effectiveSkewTransform.withShapeScale( shape.getScaleX(), shape.getScaleY() );
                shape.setGeometryTransform( borderGeometryTransform );
            }
            // Shadows are inherited only when this element has none, and are drawn unless shadowok
            // resolves to false; fillEnabled is passed along with them.
            List<CTShadow> effectiveShadowList = shadowList;
            if( effectiveShadowList.isEmpty() && shapeTypeStyle != null ) {
                effectiveShadowList = shapeTypeStyle.getShadowList();
            }
            if( effectiveShadowList.isEmpty() && inheritedGroupStyle != null ) {
                effectiveShadowList = inheritedGroupStyle.getShadowList();
            }
            Boolean shadowAllowed = getPathShadowAllowed();
            if( shadowAllowed == null && shapeTypeStyle != null ) {
                shadowAllowed = shapeTypeStyle.getShadowAllowed();
            }
            if( shadowAllowed == null && inheritedGroupStyle != null ) {
                shadowAllowed = inheritedGroupStyle.getShadowAllowed();
            }
            if( !Boolean.FALSE.equals( shadowAllowed ) ) {
                VmlShadowRenderer.addShadows( dc, shape, effectiveShadowList, fillEnabled );
            }
            // Extrusion style and extrusionok are resolved by the same chain; extrusionAllowed may
            // still be null when passed to the renderer.
            DrawingContent.VmlExtrusionStyle effectiveExtrusionStyle = extrusion == null ? null : extrusion.toStyle();
            if( effectiveExtrusionStyle == null && shapeTypeStyle != null ) {
                effectiveExtrusionStyle = shapeTypeStyle.getExtrusionStyle();
            }
            if( effectiveExtrusionStyle == null && inheritedGroupStyle != null ) {
                effectiveExtrusionStyle = inheritedGroupStyle.getExtrusionStyle();
            }
            Boolean extrusionAllowed = getPathExtrusionAllowed();
            if( extrusionAllowed == null && shapeTypeStyle != null ) {
                extrusionAllowed = shapeTypeStyle.getExtrusionAllowed();
            }
            if( extrusionAllowed == null && inheritedGroupStyle != null ) {
                extrusionAllowed = inheritedGroupStyle.getExtrusionAllowed();
            }
            VmlExtrusionRenderer.addExtrusion( dc, shape, VmlExtrusionDefinition.fromStyle( effectiveExtrusionStyle ),
                    extrusionAllowed );
            // Border source and fallback paint are captured before shape may be replaced by a text
            // box or text path wrapper, so borders and edges use the plain shape's geometry and
            // color.
            SimpleShape borderSourceShape = shape;
            Paint borderFallbackPaint = shape.getBasicStrokeData().getBorderColor();

            if( !textboxList.isEmpty() ) {
                // create textbox shape
                // the coordinate infos are taken from this element, then its shape type, then the inherited group
                // style and finally the default values
                String effectiveCoordinateSize = coordSizeSpecified ? coordSize : null;
                String effectiveCoordinateOrigin = coordOriginSpecified ? coordOrigin : null;

                if( effectiveCoordinateSize == null && shapeTypeStyle != null ) {
                    effectiveCoordinateSize = shapeTypeStyle.getCoordinateSize();
                }
                if( effectiveCoordinateOrigin == null && shapeTypeStyle != null ) {
                    effectiveCoordinateOrigin = shapeTypeStyle.getCoordinateOrigin();
                }
                if( effectiveCoordinateSize == null && inheritedGroupStyle != null ) {
                    effectiveCoordinateSize = inheritedGroupStyle.getCoordinateSize();
                }
                if( effectiveCoordinateOrigin == null && inheritedGroupStyle != null ) {
                    effectiveCoordinateOrigin = inheritedGroupStyle.getCoordinateOrigin();
                }
                if( effectiveCoordinateSize == null ) {
                    effectiveCoordinateSize = coordSize;
                }
                if( effectiveCoordinateOrigin == null ) {
                    effectiveCoordinateOrigin = coordOrigin;
                }
                // textboxrect, like insetmode below, follows the own path, shape type, group
                // chain; a blank rect counts as absent.
                String effectiveTextBoxRect = getPathTextBoxRect();
                if( effectiveTextBoxRect == null && shapeTypeStyle != null ) {
                    effectiveTextBoxRect = shapeTypeStyle.getTextBoxRect();
                }
                if( effectiveTextBoxRect == null && inheritedGroupStyle != null ) {
                    effectiveTextBoxRect = inheritedGroupStyle.getTextBoxRect();
                }
                String effectiveTextInsetMode = textInsetMode;
                if( effectiveTextInsetMode == null && shapeTypeStyle != null ) {
                    effectiveTextInsetMode = shapeTypeStyle.getTextInsetMode();
                }
                if( effectiveTextInsetMode == null && inheritedGroupStyle != null ) {
                    effectiveTextInsetMode = inheritedGroupStyle.getTextInsetMode();
                }
                shape = createTextboxShape( textboxList.get( textboxList.size() - 1 ), shape, docProps, part,
                        effectiveTextBoxRect,
                        effectiveCoordinateSize, effectiveCoordinateOrigin, effectiveTextInsetMode );
            } else {
                // Without a text box a text path may be drawn; textpathok is false for a v:path
                // without it and null only when no level has a path, and createTextPathShape draws
                // text only for true.
                Boolean textPathAllowed = getPathTextAllowed();
                if( textPathAllowed == null && shapeTypeStyle != null ) {
                    textPathAllowed = shapeTypeStyle.getTextPathAllowed();
                }
                if( textPathAllowed == null && inheritedGroupStyle != null ) {
                    textPathAllowed = inheritedGroupStyle.getTextPathAllowed();
                }
                // Text path settings are merged field by field with the group as the base, the
                // shape type over it and this element's own definition last.
                VmlTextPathSettings effectiveTextPath = resolveTextPathSettings(
                        inheritedGroupStyle == null ? List.of() : inheritedGroupStyle.getTextPathList(),
                        shapeTypeStyle == null ? List.of() : shapeTypeStyle.getTextPathList(),
                        textPathList );
                shape = createTextPathShape( shape, effectiveFillColor, effectiveFillList, effectiveTextPath,
                        textPathAllowed, docProps );
            }
            // The horizontal rule style is merged own over shape type over group and is applied
            // only when its enabled value is true; alignment is reduced to left, center or right.
            DrawingContent.VmlHorizontalRuleStyle effectiveHorizontalRuleStyle = createHorizontalRuleStyle();
            if( shapeTypeStyle != null ) {
                effectiveHorizontalRuleStyle = mergeHorizontalRuleStyles( effectiveHorizontalRuleStyle,
                        shapeTypeStyle.getHorizontalRuleStyle() );
            }
            if( inheritedGroupStyle != null ) {
                effectiveHorizontalRuleStyle = mergeHorizontalRuleStyles( effectiveHorizontalRuleStyle,
                        inheritedGroupStyle.getHorizontalRuleStyle() );
            }
            if( effectiveHorizontalRuleStyle != null
                    && Boolean.TRUE.equals( effectiveHorizontalRuleStyle.getEnabled() ) ) {
                shape.setHorizontalRule( effectiveHorizontalRuleStyle.getPercentage(),
                        normalizeHorizontalRuleAlignment( effectiveHorizontalRuleStyle.getAlignment() ),
                        Boolean.TRUE.equals( effectiveHorizontalRuleStyle.getNoShade() ),
                        Boolean.TRUE.equals( effectiveHorizontalRuleStyle.getStandard() ) );
            }
            // The shape is added before word borders and edge strokes, so those elements follow it
            // in dc's content.
            dc.addElement( shape );
            if( effectiveWordBorders != null ) {
                effectiveWordBorders.addBorders( dc, borderSourceShape, borderFallbackPaint, borderGeometryTransform );
            }
            if( officeEdgeStrokes != null ) {
                officeEdgeStrokes.addEdges( dc, borderSourceShape, strokeEnabled, borderFallbackPaint, borderLineWidth,
                        docProps, borderGeometryTransform );
            }
        }
    }

    /**
     * Returns the source shape unchanged when there is no text path, textpathok is not true, on is
     * not true or the string is empty; otherwise the text becomes a one-paragraph model drawn
     * along the shape.
     */
    private SimpleShape createTextPathShape( SimpleShape sourceShape, @Nullable String effectiveFillColor,
            List<CTFill> effectiveFillList, @Nullable VmlTextPathSettings textPath, @Nullable Boolean textPathAllowed,
            DocumentProperties docProps ) {
        if( textPath == null || !Boolean.TRUE.equals( textPathAllowed )
                || !VmlFillValueParser.parseSTTrueFalse( textPath.on(), false ) ) {
            return sourceShape;
        }
        String text = textPath.text();
        if( text == null || text.isEmpty() ) {
            return sourceShape;
        }

        // The style string is split using the document's list separator, the same way as other VML
        // style strings.
        Map<String, String> textInformation = DrawingFactory.getStyleInformation( textPath.style(),
                docProps.getSettings().getListSeparator() );
        // The font shorthand is expanded before any key is read, and expanded values never replace
        // longhand keys already present in the style.
        expandTextPathFontShorthand( textInformation );
        ParagraphData paragraph = new ParagraphData();
        paragraph.setSpacing( docProps.getDefaultSpacing() );
        Color color = DrawingFactory.getFillColor( effectiveFillColor, effectiveFillList );
        // The font is sized from the shape's height and width, so the same text gets a different
        // font size in a differently sized shape.
        RenderFont renderFont = DrawingFactory.getWatermarkRenderFont( text, docProps, textInformation,
                (float)sourceShape.getHeight(), (float)sourceShape.getWidth(), false );
        paragraph.addElement( new TextRowElement( text, renderFont, color, null ) );

        List<DocumentElement> sourceModel = new ArrayList<>();
        sourceModel.add( paragraph );
        // Each text path flag defaults to false when unset or unparsable.
        boolean fitShape = VmlFillValueParser.parseSTTrueFalse( textPath.fitShape(), false );
        boolean fitPath = VmlFillValueParser.parseSTTrueFalse( textPath.fitPath(), false );
        boolean trim = VmlFillValueParser.parseSTTrueFalse( textPath.trim(), false );
        boolean xScale = VmlFillValueParser.parseSTTrueFalse( textPath.xScale(), false );
        VmlTextPathShape.TextAlignment textAlignment = parseTextPathAlignment( textInformation.get( "v-text-align" ) );
        double letterSpacing = parseTextPathLetterSpacing( textInformation, renderFont );
        String decoration = textInformation.get( "text-decoration" );
        boolean underline = containsCssToken( decoration, "underline" );
        boolean overline = containsCssToken( decoration, "overline" );
        boolean lineThrough = containsCssToken( decoration, "line-through" );
        boolean textShadow = parseCssBoolean( textInformation.get( "mso-text-shadow" ), false );
        boolean rotateLetters = parseCssBoolean( textInformation.get( "v-rotate-letters" ), false );
        boolean sameLetterHeights = parseCssBoolean( textInformation.get( "v-same-letter-heights" ), false );
        boolean textKern = parseCssBoolean( textInformation.get( "v-text-kern" ), false );
        boolean textReverse = parseCssBoolean( textInformation.get( "v-text-reverse" ), false );
        TextBoxShape result = new VmlTextPathShape( sourceShape, sourceModel, text, renderFont, color, fitShape,
                fitPath, trim, xScale, textAlignment, letterSpacing, underline, overline, lineThrough, textShadow,
                rotateLetters, sameLetterHeights, textKern, textReverse );
        // The text path shape shares the source shape's content properties.
        result.setContentProperties( sourceShape.getContentProperties() );
        return result;
    }

    /**
     * Folds the last definition of each level into one settings record, with the group first, the
     * shape type next and this element's own definition last, so each later non-null field
     * overrides.
     */
    private static @Nullable VmlTextPathSettings resolveTextPathSettings( List<CTTextPath> groupDefinitions,
            List<CTTextPath> shapeTypeDefinitions, List<CTTextPath> directDefinitions ) {
        VmlTextPathSettings result = mergeTextPathSettings( null, readTextPathSettings( groupDefinitions ) );
        result = mergeTextPathSettings( result, readTextPathSettings( shapeTypeDefinitions ) );
        return mergeTextPathSettings( result, readTextPathSettings( directDefinitions ) );
    }

    /**
     * Only the last definition counts, and only attributes that are actually set are kept, so
     * unset ones remain null and fall through in the merge.
     */
    private static @Nullable VmlTextPathSettings readTextPathSettings( List<CTTextPath> definitions ) {
        if( definitions.isEmpty() ) {
            return null;
        }
        CTTextPath definition = definitions.get( definitions.size() - 1 );
        return new VmlTextPathSettings( definition.isSetStyle() ? definition.getStyle() : null,
                definition.isSetOn() ? definition.getOn() : null,
                definition.isSetFitshape() ? definition.getFitshape() : null,
                definition.isSetFitpath() ? definition.getFitpath() : null,
                definition.isSetTrim() ? definition.getTrim() : null,
                definition.isSetXscale() ? definition.getXscale() : null,
                definition.isSetString() ? definition.getString() : null );
    }

    /**
     * Field-wise merge: e.g. a group with on "t" and string "A" under a shape with string "B"
     * yields on "t" and text "B"; a null side returns the other unchanged.
     */
    private static @Nullable VmlTextPathSettings mergeTextPathSettings( @Nullable VmlTextPathSettings inherited,
            @Nullable VmlTextPathSettings overriding ) {
        if( overriding == null ) {
            return inherited;
        }
        if( inherited == null ) {
            return overriding;
        }
        return new VmlTextPathSettings( overriding.style() != null ? overriding.style() : inherited.style(),
                overriding.on() != null ? overriding.on() : inherited.on(),
                overriding.fitShape() != null ? overriding.fitShape() : inherited.fitShape(),
                overriding.fitPath() != null ? overriding.fitPath() : inherited.fitPath(),
                overriding.trim() != null ? overriding.trim() : inherited.trim(),
                overriding.xScale() != null ? overriding.xScale() : inherited.xScale(),
                overriding.text() != null ? overriding.text() : inherited.text() );
    }

    /**
     * Holds the text path attributes that take part in inheritance; each component is null when
     * unset at every merged level.
     */
    private record VmlTextPathSettings( @Nullable String style, STTrueFalse.@Nullable Enum on,
            STTrueFalse.@Nullable Enum fitShape, STTrueFalse.@Nullable Enum fitPath,
            STTrueFalse.@Nullable Enum trim, STTrueFalse.@Nullable Enum xScale, @Nullable String text ) {
    }

    /**
     * The shorthand is trimmed and a trailing semicolon dropped before parsing; when nothing can
     * be parsed a warning is logged and only the longhand keys are used.
     */
    private void expandTextPathFontShorthand( Map<String, String> textInformation ) {
        String shorthand = textInformation.get( "font" );
        if( shorthand == null ) {
            return;
        }
        shorthand = shorthand.trim();
        if( shorthand.endsWith( ";" ) ) {
            shorthand = shorthand.substring( 0, shorthand.length() - 1 ).trim();
        }
        Map<String, String> expanded = VmlFontShorthandParser.parse( shorthand );
        if( expanded.isEmpty() ) {
            VmlPathDiagnostics.warnUnsupportedSegment( "font",
                    "Invalid VML text-path font shorthand '" + shorthand + "'. Fallback: longhands" );
            return;
        }
        for( Map.Entry<String, String> property : expanded.entrySet() ) {
            putIfPresent( textInformation, property.getKey(), property.getValue() );
        }
    }

    /**
     * Skips null values and never overwrites a key that is already in the map.
     */
    private void putIfPresent( Map<String, String> textInformation, String key, @Nullable String value ) {
        if( value != null ) {
            textInformation.putIfAbsent( key, value );
        }
    }

    /**
     * Matches whole whitespace-separated tokens ignoring case, so "underline overline" contains
     * both tokens while "underlined" does not match "underline".
     */
    private boolean containsCssToken( @Nullable String value, String token ) {
        if( value == null ) {
            return false;
        }
        for( String part : value.trim().split( "\\s+" ) ) {
            if( token.equalsIgnoreCase( part ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts true, t, 1, yes, on and false, f, 0, no, off in any case after trimming; anything
     * else, or null, returns the fallback.
     */
    private boolean parseCssBoolean( @Nullable String value, boolean fallback ) {
        if( value == null ) {
            return fallback;
        }
        return switch( value.trim().toLowerCase( java.util.Locale.ROOT ) ) {
            case "true", "t", "1", "yes", "on" -> true;
            case "false", "f", "0", "no", "off" -> false;
            default -> fallback;
        };
    }

    /**
     * Null and unknown values give LEFT.
     */
    private VmlTextPathShape.TextAlignment parseTextPathAlignment( @Nullable String value ) {
        if( value == null ) {
            return VmlTextPathShape.TextAlignment.LEFT;
        }
        return switch( value.trim().toLowerCase( java.util.Locale.ROOT ) ) {
            case "right" -> VmlTextPathShape.TextAlignment.RIGHT;
            case "center" -> VmlTextPathShape.TextAlignment.CENTER;
            case "justify" -> VmlTextPathShape.TextAlignment.JUSTIFY;
            case "letter-justify" -> VmlTextPathShape.TextAlignment.LETTER_JUSTIFY;
            case "stretch-justify" -> VmlTextPathShape.TextAlignment.STRETCH_JUSTIFY;
            default -> VmlTextPathShape.TextAlignment.LEFT;
        };
    }

    /**
     * The spacing is a percentage of the font size and is negated unless v-text-spacing-mode is
     * tracking; e.g. "20" with font size 10 gives 2.0 for tracking and -2.0 otherwise, while blank
     * or unparsable values give 0.0.
     */
    private double parseTextPathLetterSpacing( Map<String, String> textInformation, RenderFont renderFont ) {
        String value = textInformation.get( "v-text-spacing" );
        if( value == null || value.isBlank() ) {
            return 0.0;
        }
        try {
            double amount = Double.parseDouble( value.trim() ) / 100.0 * renderFont.getFontSize();
            String mode = textInformation.get( "v-text-spacing-mode" );
            return "tracking".equalsIgnoreCase( mode ) ? amount : -amount;
        } catch( NumberFormatException exception ) {
            VmlPathDiagnostics.warnUnsupportedSegment( "v-text-spacing",
                    "Invalid VML v-text-spacing '" + value + "'. Fallback: natural spacing" );
            return 0.0;
        }
    }

    /**
     * Builds the text box from the last v:textbox: insets and style go into fresh body properties,
     * the same properties object is set on both the source shape and the text box, and text
     * regions are added only when a textboxrect was resolved.
     */
    private TextBoxShape createTextboxShape( CTTextbox textBox, SimpleShape sourceShape, DocumentProperties docProps,
            IBody part, @Nullable String textBoxRect,
            String effectiveCoordinateSize, String effectiveCoordinateOrigin,
            @Nullable String effectiveTextInsetMode ) {
        CTTextBodyProperties bodyProperties = CTTextBodyProperties.Factory.newInstance();
        // The inset array is ordered left, top, right, bottom, matching the four setters.
        long[] inset = resolveTextboxInset( textBox, effectiveTextInsetMode );
        bodyProperties.setLIns( inset[0] );
        bodyProperties.setTIns( inset[1] );
        bodyProperties.setRIns( inset[2] );
        bodyProperties.setBIns( inset[3] );

        TextboxTextFit textFit = applyTextboxStyle( bodyProperties, textBox, sourceShape, docProps );

        TextBoxShape result = DrawingFactory.handleTextboxData( textBox, sourceShape, docProps, Color.BLACK, part );
        // Both this element's id and the next text box id are stored without a leading '#'.
        result.setVmlId( normalizeTextBoxId( id ) );
        result.setNextTextBoxId( textFit.nextTextBoxId() );
        ShapeBodyProperties properties = new ShapeBodyProperties( bodyProperties, textFit.enabled(), textFit.scale(),
                textFit.direction(), textFit.horizontallyCentered(), textFit.baselineAnchored() );
        sourceShape.setContentProperties( properties );
        result.setContentProperties( properties );
        if( textBoxRect != null ) {
            result.setTextRegions( resolveTextBoxRegions( textBoxRect, effectiveCoordinateSize,
                    effectiveCoordinateOrigin, sourceShape ) );
        }
        return result;
    }

    /**
     * The element's style is read first and the text box's own style overrides it key by key;
     * fit-shape-to-text sets the source shape's auto fit directly, while the other values are
     * returned for ShapeBodyProperties.
     */
    private TextboxTextFit applyTextboxStyle( CTTextBodyProperties bodyProperties, CTTextbox textBox,
            SimpleShape sourceShape, DocumentProperties docProps ) {
        Map<String, String> styleInformation = DrawingFactory.getStyleInformation( style,
                docProps.getSettings().getListSeparator() );
        styleInformation.putAll( DrawingFactory.getStyleInformation( textBox.getStyle(),
                docProps.getSettings().getListSeparator() ) );
        sourceShape.setAutoFit( parseCssBoolean( styleInformation.get( "mso-fit-shape-to-text" ), false ) );
        boolean fitTextToShape = parseCssBoolean( styleInformation.get( "mso-fit-text-to-shape" ), false );
        double textFitScale = parseTextFitScale( styleInformation.get( "mso-text-scale" ) );
        ShapeBodyProperties.TextDirection textDirection = parseTextboxDirection( styleInformation );
        String nextTextBoxId = normalizeTextBoxId( styleInformation.get( "mso-next-textbox" ) );

        // Text in a VML text box is always set to wrap square.
        bodyProperties.setWrap( STTextWrappingType.SQUARE );
        String anchor = styleInformation.get( "v-text-anchor" );
        boolean horizontallyCentered = false;
        boolean baselineAnchored = false;
        // The document setting forces top anchoring; otherwise the anchor prefix decides, middle
        // to CTR, bottom to B, anything else to T, and e.g. "middle-center" also sets the centered
        // flag; without v-text-anchor no anchor is set.
        if( docProps.getSettings().isDoNotVertAlignInTxbx() ) {
            bodyProperties.setAnchor( STTextAnchoringType.T );
        } else if( anchor != null ) {
            String normalizedAnchor = anchor.trim().toLowerCase( java.util.Locale.ROOT );
            horizontallyCentered = normalizedAnchor.contains( "-center" );
            baselineAnchored = normalizedAnchor.endsWith( "-baseline" );
            if( normalizedAnchor.startsWith( "middle" ) ) {
                bodyProperties.setAnchor( STTextAnchoringType.CTR );
            } else if( normalizedAnchor.startsWith( "bottom" ) ) {
                bodyProperties.setAnchor( STTextAnchoringType.B );
            } else {
                bodyProperties.setAnchor( STTextAnchoringType.T );
            }
        }

        // mso-rotate is given in degrees and stored in sixty-thousandths, so 90 becomes 5400000;
        // once the key exists, even with an invalid value, the layout flow keys below are not
        // read.
        String rotation = styleInformation.get( "mso-rotate" );
        if( rotation != null ) {
            try {
                bodyProperties.setRot( (int)Math.round( Double.parseDouble( rotation.trim() ) * 60_000.0 ) );
            } catch( NumberFormatException exception ) {
                VmlPathDiagnostics.warnUnsupportedSegment( "mso-rotate",
                        "Invalid VML mso-rotate '" + rotation + "'. Fallback: 0" );
            }
            return new TextboxTextFit( fitTextToShape, textFitScale, textDirection, horizontallyCentered,
                    baselineAnchored, nextTextBoxId );
        }
        // Bottom-to-top alternate flow takes precedence over layout-flow and sets a 270-degree
        // vertical text type.
        String alternateFlow = styleInformation.get( "mso-layout-flow-alt" );
        if( alternateFlow != null && "bottom-to-top".equalsIgnoreCase( alternateFlow.trim() ) ) {
            bodyProperties.setVert( STTextVerticalType.VERT_270 );
            return new TextboxTextFit( fitTextToShape, textFitScale, textDirection, horizontallyCentered,
                    baselineAnchored, nextTextBoxId );
        }
        // Only vertical and vertical-ideographic change the text direction; other layout-flow
        // values leave it horizontal.
        String layoutFlow = styleInformation.get( "layout-flow" );
        if( layoutFlow != null ) {
            switch( layoutFlow.trim().toLowerCase( java.util.Locale.ROOT ) ) {
                case "vertical" -> bodyProperties.setVert( STTextVerticalType.VERT );
                case "vertical-ideographic" -> bodyProperties.setVert( STTextVerticalType.EA_VERT );
                default -> {
                }
            }
        }
        return new TextboxTextFit( fitTextToShape, textFitScale, textDirection, horizontallyCentered, baselineAnchored,
                nextTextBoxId );
    }

    /**
     * mso-direction-alt context wins over direction rtl; anything else gives left to right.
     */
    private ShapeBodyProperties.TextDirection parseTextboxDirection( Map<String, String> styleInformation ) {
        String alternate = styleInformation.get( "mso-direction-alt" );
        if( alternate != null && "context".equalsIgnoreCase( alternate.trim() ) ) {
            return ShapeBodyProperties.TextDirection.CONTEXT;
        }
        String direction = styleInformation.get( "direction" );
        if( direction != null && "rtl".equalsIgnoreCase( direction.trim() ) ) {
            return ShapeBodyProperties.TextDirection.RTL;
        }
        return ShapeBodyProperties.TextDirection.LTR;
    }

    /**
     * A trailing "%" always divides by 100 and a plain number above 10 is taken as a percentage
     * too, so "150%" and "150" both give 1.5, "2" gives 2.0 and "10" gives 10.0; zero, negative,
     * non-finite, blank or unparsable values give 1.0.
     */
    private double parseTextFitScale( @Nullable String value ) {
        if( value == null || value.isBlank() ) {
            return 1.0;
        }
        String normalized = value.trim();
        boolean percentage = normalized.endsWith( "%" );
        if( percentage ) {
            normalized = normalized.substring( 0, normalized.length() - 1 ).trim();
        }
        try {
            double scale = Double.parseDouble( normalized );
            if( scale <= 0.0 || !Double.isFinite( scale ) ) {
                return 1.0;
            }
            if( percentage || scale > 10.0 ) {
                scale /= 100.0;
            }
            return scale;
        } catch( NumberFormatException exception ) {
            VmlPathDiagnostics.warnUnsupportedSegment( "mso-text-scale",
                    "Invalid VML mso-text-scale '" + value + "'. Fallback: 100%" );
            return 1.0;
        }
    }

    /**
     * Strips surrounding spaces and one leading '#', returning null for null or an id that ends up
     * empty, e.g. "# tb2" becomes "tb2".
     */
    private @Nullable String normalizeTextBoxId( @Nullable String value ) {
        if( value == null ) {
            return null;
        }
        String normalized = value.trim();
        if( normalized.startsWith( "#" ) ) {
            normalized = normalized.substring( 1 ).trim();
        }
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Values taken from the text box style and handed to ShapeBodyProperties and the text box's
     * next-box link.
     */
    private record TextboxTextFit( boolean enabled, double scale, ShapeBodyProperties.TextDirection direction,
            boolean horizontallyCentered, boolean baselineAnchored, @Nullable String nextTextBoxId ) {

    }

    /**
     * Maps each ';'-separated textboxrect of four numbers from the coordinate space onto the
     * shape; e.g. size 1000,1000, origin 0,0, a 500x300 shape at (100,200) and rect "0,0,500,1000"
     * give (100,200,250,300), and a zero coordinate size yields no regions.
     */
    private List<Rectangle2D> resolveTextBoxRegions( String textBoxRect, String coordinateSize,
            String coordinateOrigin, SimpleShape sourceShape ) {
        double[] size = parseCoordinatePair( coordinateSize, 1000.0, 1000.0 );
        double[] origin = parseCoordinatePair( coordinateOrigin, 0.0, 0.0 );
        List<Rectangle2D> result = new ArrayList<>();
        if( size[0] == 0.0 || size[1] == 0.0 ) {
            return result;
        }
        String[] definitions = textBoxRect.split( ";" );
        for( String definition : definitions ) {
            // Entries without exactly four values or with a value that does not parse are skipped
            // with a warning, so a malformed entry does not drop the valid ones.
            String[] values = definition.trim().split( "[,\\s]+" );
            if( values.length != 4 ) {
                VmlPathDiagnostics.warnUnsupportedSegment( "textboxrect",
                        "Invalid VML textboxrect '" + definition + "'. Fallback: shape bounds" );
                continue;
            }
            try {
                double left = Double.parseDouble( values[0] );
                double top = Double.parseDouble( values[1] );
                double right = Double.parseDouble( values[2] );
                double bottom = Double.parseDouble( values[3] );
                double x1 = sourceShape.getPosition().getX() + ( left - origin[0] ) / size[0] * sourceShape.getWidth();
                double y1 = sourceShape.getPosition().getY() + ( top - origin[1] ) / size[1] * sourceShape.getHeight();
                double x2 = sourceShape.getPosition().getX() + ( right - origin[0] ) / size[0] * sourceShape.getWidth();
                double y2 = sourceShape.getPosition().getY() + ( bottom - origin[1] ) / size[1] * sourceShape.getHeight();
                // min and abs keep the rectangle valid when right is left of left or bottom above
                // top.
                result.add( new Rectangle2D.Double( Math.min( x1, x2 ), Math.min( y1, y2 ),
                        Math.abs( x2 - x1 ), Math.abs( y2 - y1 ) ) );
            } catch( NumberFormatException exception ) {
                VmlPathDiagnostics.warnUnsupportedSegment( "textboxrect",
                        "Invalid VML textboxrect '" + definition + "'. Fallback: shape bounds" );
            }
        }
        return result;
    }

    /**
     * Reads the first two numbers of a "x,y" or "x y" pair; a null string, fewer than two values
     * or an unparsable value returns the fallback pair, and extra values are ignored.
     */
    private double[] parseCoordinatePair( @Nullable String definition, double fallbackX, double fallbackY ) {
        if( definition == null ) {
            return new double[] { fallbackX, fallbackY };
        }
        String[] values = definition.trim().split( "[,\\s]+" );
        if( values.length < 2 ) {
            return new double[] { fallbackX, fallbackY };
        }
        try {
            return new double[] { Double.parseDouble( values[0] ), Double.parseDouble( values[1] ) };
        } catch( NumberFormatException exception ) {
            return new double[] { fallbackX, fallbackY };
        }
    }

    /**
     * Defaults apply when the effective insetmode is auto or no inset is given; otherwise up to
     * four values replace the defaults in order and missing ones keep them, each converted from
     * twips at 635 per twip, so 144 twips become 91440.
     */
    private long[] resolveTextboxInset( CTTextbox textBox, @Nullable String parentInsetMode ) {
        long[] defaults = { 91440, 45720, 91440, 45720 };
        String insetMode = textBox.isSetInsetmode() ? textBox.getInsetmode().toString() : parentInsetMode;
        if( "auto".equalsIgnoreCase( insetMode ) ) {
            return defaults;
        }
        String insetDefinition = textBox.getInset();
        if( insetDefinition == null || insetDefinition.trim().isEmpty() ) {
            return defaults;
        }
        String[] values = insetDefinition.trim().split( "[,\\s]+" );
        long[] resolved = defaults.clone();
        for( int index = 0; index < Math.min( values.length, resolved.length ); index++ ) {
            UnitNumber insetValue = new UnitNumber( values[index], 15.0 );
            resolved[index] = Math.round( insetValue.getAsTwips() * 635.0 );
        }
        return resolved;
    }

    /**
     * Each path gate returns null when there is no v:path or the attribute is unset, which lets
     * callers fall back to the shape type and group; an unparsable fillok counts as true.
     */
    private @Nullable Boolean getPathFillAllowed() {
        CTPath path = getEffectivePath();
        if( path != null && path.isSetFillok() ) {
            return VmlFillValueParser.parseSTTrueFalse( path.getFillok(), true );
        }
        return null;
    }

    /**
     * An unparsable gradientshapeok counts as false, unlike fillok.
     */
    private @Nullable Boolean getPathGradientShapeAllowed() {
        CTPath path = getEffectivePath();
        if( path != null && path.isSetGradientshapeok() ) {
            return VmlFillValueParser.parseSTTrueFalse( path.getGradientshapeok(), false );
        }
        return null;
    }

    private @Nullable Boolean getPathStrokeAllowed() {
        CTPath path = getEffectivePath();
        if( path != null && path.isSetStrokeok() ) {
            return VmlFillValueParser.parseSTTrueFalse( path.getStrokeok(), true );
        }
        return null;
    }

    /**
     * Because callers fall back only on null, the false returned here for a path without arrowok
     * stops any shape type or group value from applying.
     */
    private @Nullable Boolean getPathArrowAllowed() {
        CTPath path = getEffectivePath();
        if( path == null ) {
            return null;
        }
        // VML paths default arrowok to false, unlike the other boolean path gates.
        if( !path.isSetArrowok() ) {
            return Boolean.FALSE;
        }
        return VmlFillValueParser.parseSTTrueFalse( path.getArrowok(), false );
    }

    /**
     * The same rule as for arrows: a path without textpathok blocks inherited values, so text
     * paths need an explicit true somewhere on the winning level.
     */
    private @Nullable Boolean getPathTextAllowed() {
        CTPath path = getEffectivePath();
        if( path == null ) {
            return null;
        }
        // VML paths default textpathok to false, unlike the other boolean path gates.
        if( !path.isSetTextpathok() ) {
            return Boolean.FALSE;
        }
        return VmlFillValueParser.parseSTTrueFalse( path.getTextpathok(), false );
    }

    private @Nullable Boolean getPathInsetPenAllowed() {
        CTPath path = getEffectivePath();
        if( path != null && path.isSetInsetpenok() ) {
            return VmlFillValueParser.parseSTTrueFalse( path.getInsetpenok(), true );
        }
        return null;
    }

    private @Nullable Boolean getPathExtrusionAllowed() {
        CTPath path = getEffectivePath();
        if( path != null && path.isSetExtrusionok() ) {
            return VmlFillValueParser.parseSTTrueFalse( path.getExtrusionok(), true );
        }
        return null;
    }

    /**
     * The last v:path child is the active one; a null or empty list gives null.
     */
    private @Nullable CTPath getEffectivePath() {
        if( pathList == null || pathList.isEmpty() ) {
            return null;
        }
        return pathList.get( pathList.size() - 1 );
    }

    /**
     * Called at the end of every public constructor; it reads from the raw element the tri-state
     * flags, the last office clip path, wrap coordinates, the skew, callout, extrusion, word wrap
     * and word border definitions and the horizontal-rule attributes.
     */
    private void readCommonStrokeAttributes( XmlTokenSource rawObject ) {
        forcedDash = readBooleanAttribute( rawObject, "forcedash" );
        insetPen = readBooleanAttribute( rawObject, "insetpen" );
        printEnabled = readBooleanAttribute( rawObject, "print" );
        clipEnabled = readBooleanAttribute( rawObject, "clip" );
        clipPath = readLastOfficeClipPath( rawObject );
        clipToWrap = readBooleanAttribute( rawObject, "cliptowrap" );
        wrapCoordinates = Util.readStringAttribute( rawObject, "wrapcoords" );
        skewTransform = VmlSkewTransform.readLast( rawObject );
        callout = VmlCalloutDefinition.readLast( rawObject );
        extrusion = VmlExtrusionDefinition.readLast( rawObject );
        wordWrap = VmlWordWrapDefinition.readLast( rawObject );
        wordBorders = VmlWordBorderDefinition.read( rawObject );
        textInsetMode = Util.readStringAttribute( rawObject, "insetmode" );
        horizontalRule = readBooleanAttribute( rawObject, "hr" );
        horizontalRuleAlignment = Util.readStringAttribute( rawObject, "hralign" );
        horizontalRulePercentage = readHorizontalRulePercentage( rawObject );
        horizontalRuleNoShade = readBooleanAttribute( rawObject, "hrnoshade" );
        horizontalRuleStandard = readBooleanAttribute( rawObject, "hrstd" );
        allowOverlap = readBooleanAttribute( rawObject, "allowoverlap" );
        allowInCell = readBooleanAttribute( rawObject, "allowincell" );
    }

    /**
     * Negative, non-finite or unparsable hrpct values log a warning and return null, so the value
     * can still be inherited.
     */
    private @Nullable Double readHorizontalRulePercentage( XmlTokenSource source ) {
        String value = Util.readStringAttribute( source, "hrpct" );
        if( value == null ) {
            return null;
        }
        try {
            double percentage = Double.parseDouble( value.trim() );
            if( Double.isFinite( percentage ) && percentage >= 0.0 ) {
                return percentage;
            }
        } catch( NumberFormatException ignored ) {
        }
        Util.LOGGER.warn( "Invalid VML horizontal-rule percentage: '" + value + "'." );
        return null;
    }

    /**
     * Only center and right survive, ignoring case; null or anything else becomes left.
     */
    private String normalizeHorizontalRuleAlignment( @Nullable String value ) {
        if( value == null ) {
            return "left";
        }
        String normalized = value.trim().toLowerCase( java.util.Locale.ROOT );
        return "center".equals( normalized ) || "right".equals( normalized ) ? normalized : "left";
    }

    /**
     * Returns null when no horizontal-rule attribute is set, so merging treats this element as
     * having no opinion.
     */
    private DrawingContent.@Nullable VmlHorizontalRuleStyle createHorizontalRuleStyle() {
        if( horizontalRule == null && horizontalRuleAlignment == null && horizontalRulePercentage == null
                && horizontalRuleNoShade == null && horizontalRuleStandard == null ) {
            return null;
        }
        return new DrawingContent.VmlHorizontalRuleStyle( horizontalRule, horizontalRuleAlignment,
                horizontalRulePercentage, horizontalRuleNoShade, horizontalRuleStandard );
    }

    /**
     * Field-wise merge where each non-null value of override wins; when one side is null the other
     * is returned unchanged.
     */
    private DrawingContent.@Nullable VmlHorizontalRuleStyle mergeHorizontalRuleStyles(
            DrawingContent.@Nullable VmlHorizontalRuleStyle override,
            DrawingContent.@Nullable VmlHorizontalRuleStyle inherited ) {
        if( override == null ) {
            return inherited;
        }
        if( inherited == null ) {
            return override;
        }
        return new DrawingContent.VmlHorizontalRuleStyle( override.getEnabled() != null ? override.getEnabled()
                : inherited.getEnabled(), override.getAlignment() != null ? override.getAlignment()
                : inherited.getAlignment(), override.getPercentage() != null ? override.getPercentage()
                : inherited.getPercentage(), override.getNoShade() != null ? override.getNoShade()
                : inherited.getNoShade(), override.getStandard() != null ? override.getStandard()
                : inherited.getStandard() );
    }

    /**
     * Scans only direct children; the last office clippath with a v attribute wins, and a later
     * clippath without one keeps the earlier result.
     */
    private @Nullable String readLastOfficeClipPath( XmlTokenSource source ) {
        String result = null;
        Node parent = source.getDomNode();
        for( Node child = parent.getFirstChild(); child != null; child = child.getNextSibling() ) {
            if( child.getNodeType() != Node.ELEMENT_NODE || !"clippath".equals( child.getLocalName() ) ) {
                continue;
            }
            if( !OFFICE_NAMESPACE.equals( child.getNamespaceURI() ) ) {
                continue;
            }
            NamedNodeMap attributes = child.getAttributes();
            Node pathAttribute = attributes.getNamedItemNS( OFFICE_NAMESPACE, "v" );
            if( pathAttribute != null ) {
                result = pathAttribute.getNodeValue();
            }
        }
        return result;
    }

    /**
     * Here shape is the raw CTShape field; with a resolved shape type the type's converter is
     * reused with this clip path and the explicit coordinates, adj and formulas, otherwise a new
     * converter uses this element's own values.
     */
    private Shape createClipShape( SimpleShape sourceShape, String path, DrawingContent dc ) {
        VmlShapeConverter shapeTypeConverter = resolveShapeTypeConverter( dc );
        VmlShapeConverter converter;
        if( shapeTypeConverter != null && shape != null ) {
            converter = shapeTypeConverter.withOverrides( path, coordSizeSpecified ? coordSize : null,
                    coordOriginSpecified ? coordOrigin : null, shape.getAdj(), shape.getFormulasList() );
        } else {
            String adjustmentValues = shape == null ? null : shape.getAdj();
            List<CTFormulas> formulas = shape == null ? List.of() : shape.getFormulasList();
            converter = new VmlShapeConverter( path, coordSize, coordOrigin, adjustmentValues, formulas );
        }
        Shape normalizedPath = converter.getShape();

        Rectangle2D bounds = sourceShape.getShape().getBounds2D();
        // The converted path is treated as a unit-square outline and scaled onto the shape's
        // bounds, e.g. point (0.5,0.5) with bounds (10,20,100,50) lands at (60,45).
        AffineTransform transformation = new AffineTransform( bounds.getWidth(), 0.0, 0.0, bounds.getHeight(),
                bounds.getX(), bounds.getY() );
        return transformation.createTransformedShape( normalizedPath );
    }

    /**
     * Needs at least three points and an even number of values; e.g. "0,0 100,0 100,100" becomes
     * the path "m0,0 l100,0 l100,100 x e", which is then converted like a clip path.
     */
    private @Nullable Shape createWrappingClipShape( SimpleShape sourceShape, String coordinates, DrawingContent dc ) {
        String[] values = coordinates.trim().split( "[,\\s]+" );
        if( values.length < 6 || values.length % 2 != 0 ) {
            Util.LOGGER.warn( "Invalid VML wrapcoords polygon: '" + coordinates + "'." );
            return null;
        }
        StringBuilder path = new StringBuilder();
        for( int index = 0; index < values.length; index += 2 ) {
            path.append( index == 0 ? 'm' : 'l' ).append( values[index] ).append( ',' ).append( values[index + 1] )
                    .append( ' ' );
        }
        path.append( "x e" );
        return createClipShape( sourceShape, path.toString(), dc );
    }

    /**
     * Unlike the clip variant this maps points directly with dc's coordinate size and origin; e.g.
     * size 1000, origin 0 and a 200-wide shape at x 50 put x 500 at 150, and a near-zero size or
     * unparsable value returns null with a warning.
     */
    private @Nullable Shape createWrappingPolygon( SimpleShape sourceShape, String coordinates, DrawingContent dc ) {
        String[] values = coordinates.trim().split( "[,\\s]+" );
        if( values.length < 6 || values.length % 2 != 0 ) {
            Util.LOGGER.warn( "Invalid VML wrapcoords polygon: '" + coordinates + "'." );
            return null;
        }
        double coordinateSizeX = dc.getCoordinateSize().getX();
        double coordinateSizeY = dc.getCoordinateSize().getY();
        if( Math.abs( coordinateSizeX ) < 1e-7 || Math.abs( coordinateSizeY ) < 1e-7 ) {
            Util.LOGGER.warn( "Invalid VML wrapcoords coordinate size: '" + coordinateSizeX + ',' + coordinateSizeY
                    + "'." );
            return null;
        }
        Path2D.Double polygon = new Path2D.Double();
        try {
            for( int index = 0; index < values.length; index += 2 ) {
                double x = sourceShape.getPosition().getX()
                        + ( Double.parseDouble( values[index] ) - dc.getCoordinateOrigin().getX() )
                                * sourceShape.getWidth() / coordinateSizeX;
                double y = sourceShape.getPosition().getY()
                        + ( Double.parseDouble( values[index + 1] ) - dc.getCoordinateOrigin().getY() )
                                * sourceShape.getHeight() / coordinateSizeY;
                if( index == 0 ) {
                    polygon.moveTo( x, y );
                } else {
                    polygon.lineTo( x, y );
                }
            }
        } catch( NumberFormatException exception ) {
            Util.LOGGER.warn( "Invalid VML wrapcoords polygon: '" + coordinates + "'." );
            return null;
        }
        polygon.closePath();
        return polygon;
    }

    /**
     * Looks only at this element's own last v:stroke child, not at inherited stroke lists; when
     * that child lacks the attribute the given element value is returned.
     */
    private @Nullable Boolean resolveStrokeBooleanAttribute( String attribute, @Nullable Boolean parentValue ) {
        if( strokeList != null && !strokeList.isEmpty() ) {
            Boolean strokeValue = readBooleanAttribute( strokeList.get( strokeList.size() - 1 ), attribute );
            if( strokeValue != null ) {
                return strokeValue;
            }
        }
        return parentValue;
    }

    /**
     * t, true, f and false match ignoring case, 1 and 0 exactly; an absent attribute returns null
     * silently, any other value after a warning.
     */
    private @Nullable Boolean readBooleanAttribute( XmlTokenSource source, String attribute ) {
        String value = Util.readStringAttribute( source, attribute );
        if( value == null ) {
            return null;
        }
        if( "t".equalsIgnoreCase( value ) || "true".equalsIgnoreCase( value ) || "1".equals( value ) ) {
            return Boolean.TRUE;
        }
        if( "f".equalsIgnoreCase( value ) || "false".equalsIgnoreCase( value ) || "0".equals( value ) ) {
            return Boolean.FALSE;
        }
        Util.LOGGER.warn( "Invalid VML boolean value for " + attribute + ": '" + value + "'." );
        return null;
    }

    /**
     * Splits the style on ';' and ':' and matches visibility hidden ignoring case and surrounding
     * spaces; declarations without a colon are skipped.
     */
    private boolean hasHiddenVisibility() {
        if( style == null || style.isEmpty() ) {
            return false;
        }
        String[] declarations = style.split( ";" );
        for( String declaration : declarations ) {
            int separator = declaration.indexOf( ':' );
            if( separator < 0 ) {
                continue;
            }
            String name = declaration.substring( 0, separator ).trim();
            String value = declaration.substring( separator + 1 ).trim();
            if( "visibility".equalsIgnoreCase( name ) && "hidden".equalsIgnoreCase( value ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing or blank textboxrect on the active path returns null so the shape type or group
     * value can apply.
     */
    private @Nullable String getPathTextBoxRect() {
        CTPath path = getEffectivePath();
        if( path == null || !path.isSetTextboxrect() ) {
            return null;
        }
        String textBoxRect = path.getTextboxrect();
        return textBoxRect == null || textBoxRect.trim().isEmpty() ? null : textBoxRect;
    }

    /**
     * An unparsable shadowok counts as true; a path without it returns null so the fallback chain
     * applies.
     */
    private @Nullable Boolean getPathShadowAllowed() {
        CTPath path = getEffectivePath();
        if( path == null ) {
            return null;
        }
        if( !path.isSetShadowok() ) {
            return null;
        }
        return VmlFillValueParser.parseSTTrueFalse( path.getShadowok(), true );
    }

    /**
     * The four points are converted to twips and their bounding box, control points included,
     * becomes the shape box with width and height of at least 1; the path is stored relative to
     * that box, so (0,0), (0,720), (1440,720), (1440,0) give a 1440x720 box with controls at (0,1)
     * and (1,1).
     */
    private @Nullable SimpleShape createCurveShape( DrawingContent dc ) {
        if( curve == null ) {
            return null;
        }
        double[] from = parseVmlPoint( curve.getFrom() );
        double[] control1 = parseVmlPoint( curve.getControl1() );
        double[] control2 = parseVmlPoint( curve.getControl2() );
        double[] to = parseVmlPoint( curve.getTo() );
        if( from == null || control1 == null || control2 == null || to == null ) {
            return null;
        }

        double minX = Math.min( Math.min( from[0], control1[0] ), Math.min( control2[0], to[0] ) );
        double minY = Math.min( Math.min( from[1], control1[1] ), Math.min( control2[1], to[1] ) );
        double maxX = Math.max( Math.max( from[0], control1[0] ), Math.max( control2[0], to[0] ) );
        double maxY = Math.max( Math.max( from[1], control1[1] ), Math.max( control2[1], to[1] ) );
        double width = Math.max( 1.0, maxX - minX );
        double height = Math.max( 1.0, maxY - minY );

        Path2D.Double curvePath = new Path2D.Double();
        curvePath.moveTo( ( from[0] - minX ) / width, ( from[1] - minY ) / height );
        curvePath.curveTo(
                ( control1[0] - minX ) / width, ( control1[1] - minY ) / height,
                ( control2[0] - minX ) / width, ( control2[1] - minY ) / height,
                ( to[0] - minX ) / width, ( to[1] - minY ) / height );

        SimpleShape curveShape = new SimpleShape( SimpleShape.ShapeType.multiline.name(),
                new Rectangle2D.Double( minX, minY, width, height ), dc.getRotation(), 1.0, 1.0, dc.getReflection() );
        curveShape.addMultiLine( curvePath );
        return curveShape;
    }

    /**
     * Local position is left minus origin times width over coordinate size, e.g. width 200, size
     * 1000, origin 500 moves x by -100; inside a group the result is shifted by the group origin
     * and scaled by group width over group coordinate size.
     */
    private Rectangle2D createEffectiveBounds( DrawingContent dc, @Nullable DrawingContent groupContent ) {
        double width = dc.getWidth().getValue();
        double height = dc.getHeight().getValue();
        // shapes positioned by their CSS bounds only ignore the coordinate origin
        double coordinateSizeX = safeCoordinateSizeX( dc );
        double coordinateSizeY = safeCoordinateSizeY( dc );
        double coordinateOriginX = usesCssBoundsOnly() ? 0.0 : dc.getCoordinateOrigin().getX();
        double coordinateOriginY = usesCssBoundsOnly() ? 0.0 : dc.getCoordinateOrigin().getY();

        double localX = width / coordinateSizeX * -1.0 * coordinateOriginX + dc.getLeft();
        double localY = height / coordinateSizeY * -1.0 * coordinateOriginY + dc.getTop();

        if( groupContent == null ) {
            return new Rectangle2D.Double( localX, localY, width, height );
        }

        // map the local bounds into the coordinate space of the parent group
        double parentScaleX = getScaleX( groupContent );
        double parentScaleY = getScaleY( groupContent );

        double coordinateOriginDeltaX = localX - groupContent.getCoordinateOrigin().getX();
        double coordinateOriginDeltaY = localY - groupContent.getCoordinateOrigin().getY();
        double globalX = coordinateOriginDeltaX * parentScaleX + groupContent.getLeft();
        double globalY = coordinateOriginDeltaY * parentScaleY + groupContent.getTop();

        return new Rectangle2D.Double( globalX, globalY, width * parentScaleX, height * parentScaleY );
    }

    /**
     * Rectangles, rounded rectangles and ovals are positioned by their CSS bounds alone, so
     * createEffectiveBounds uses an origin of zero for them.
     */
    private boolean usesCssBoundsOnly() {
        return type == TYPE.RECT || type == TYPE.ROUNDRECT || type == TYPE.OVAL;
    }

    /**
     * Maps from and to into the fallback bounds like a textboxrect, with min and abs keeping the
     * rectangle valid for reversed points; a missing or unparsable point returns the fallback
     * bounds.
     */
    private Rectangle2D createLineBoundsFromFromTo( Rectangle2D fallbackBounds, DrawingContent dc ) {
        if( line == null || line.getFrom() == null || line.getTo() == null ) {
            return fallbackBounds;
        }
        double[] from = parseVmlPoint( line.getFrom() );
        double[] to   = parseVmlPoint( line.getTo() );
        if( from == null || to == null ) {
            return fallbackBounds;
        }

        double coordinateSizeX = safeCoordinateSizeX( dc );
        double coordinateSizeY = safeCoordinateSizeY( dc );
        double x1 = fallbackBounds.getX() + ( from[0] - dc.getCoordinateOrigin().getX() ) * fallbackBounds.getWidth() / coordinateSizeX;
        double y1 = fallbackBounds.getY() + ( from[1] - dc.getCoordinateOrigin().getY() ) * fallbackBounds.getHeight() / coordinateSizeY;
        double x2 = fallbackBounds.getX() + ( to[0]   - dc.getCoordinateOrigin().getX() ) * fallbackBounds.getWidth() / coordinateSizeX;
        double y2 = fallbackBounds.getY() + ( to[1]   - dc.getCoordinateOrigin().getY() ) * fallbackBounds.getHeight() / coordinateSizeY;
        return new Rectangle2D.Double( Math.min( x1, x2 ), Math.min( y1, y2 ), Math.abs( x2 - x1 ), Math.abs( y2 - y1 ) );
    }

    /**
     * Compares the x or y of from and to; a missing or unparsable point counts as not reversed.
     */
    private boolean isLineReversed( boolean horizontal ) {
        if( line == null ) {
            return false;
        }
        double[] from = parseVmlPoint( line.getFrom() );
        double[] to = parseVmlPoint( line.getTo() );
        if( from == null || to == null ) {
            return false;
        }
        int index = horizontal ? 0 : 1;
        return from[index] > to[index];
    }

    /**
     * Expects exactly two comma-separated values, each converted to twips by UnitNumber; any other
     * count or a parse failure logs a warning and returns null.
     */
    private double @Nullable [] parseVmlPoint( @Nullable String value ) {
        if( value == null ) {
            return null;
        }
        String[] values = value.split( "," );
        if( values.length != 2 ) {
            Util.LOGGER.warn( "VML coordinate can not be parsed for value '{}'", value );
            return null;
        }
        try {
            double x = new UnitNumber( values[0].trim() ).getAsTwips();
            double y = new UnitNumber( values[1].trim() ).getAsTwips();
            return new double[] { x, y };
        } catch( RuntimeException ex ) {
            Util.LOGGER.warn( "VML coordinate can not be parsed for value '{}'", value );
            return null;
        }
    }

    /**
     * Points are whitespace-separated "x,y" pairs; points that fail to parse are skipped, and the
     * first valid point starts the path, so a single bad leading point does not leave the path
     * empty.
     */
    private Path2D.Double createPolylinePath( @Nullable String points, DrawingContent dc ) {
        Path2D.Double path = new Path2D.Double();
        if( points == null || points.trim().isEmpty() ) {
            return path;
        }
        String[] pointValues = points.trim().split( "\\s+" );
        double coordinateSizeX = safeCoordinateSizeX( dc );
        double coordinateSizeY = safeCoordinateSizeY( dc );
        double originX = dc.getCoordinateOrigin() == null ? 0.0 : dc.getCoordinateOrigin().getX();
        double originY = dc.getCoordinateOrigin() == null ? 0.0 : dc.getCoordinateOrigin().getY();
        boolean hasCurrentPoint = false;
        for( String pointValue : pointValues ) {
            double[] coordinate = parsePolylinePoint( pointValue, dc, originX, originY, coordinateSizeX,
                    coordinateSizeY );
            if( coordinate == null ) {
                continue;
            }
            if( hasCurrentPoint ) {
                path.lineTo( coordinate[0], coordinate[1] );
            } else {
                path.moveTo( coordinate[0], coordinate[1] );
                hasCurrentPoint = true;
            }
        }
        return path;
    }

    /**
     * Each axis is normalized against its own origin, coordinate size and the dc's width or
     * height.
     */
    private double @Nullable [] parsePolylinePoint( String value, DrawingContent dc, double originX, double originY,
            double coordinateSizeX, double coordinateSizeY ) {
        String[] values = value.split( "," );
        if( values.length != 2 ) {
            Util.LOGGER.warn( "VML coordinate can not be parsed for value '{}'", value );
            return null;
        }
        try {
            UnitNumber x = new UnitNumber( values[0].trim() );
            UnitNumber y = new UnitNumber( values[1].trim() );

            // Bare numbers use the shape coordinate space.
            double normalizedX = normalizePolylineCoordinate( x, originX, coordinateSizeX, dc.getWidth().getValue() );
            double normalizedY = normalizePolylineCoordinate( y, originY, coordinateSizeY, dc.getHeight().getValue() );
            return new double[] { normalizedX, normalizedY };
        } catch( RuntimeException ex ) {
            Util.LOGGER.warn( "VML coordinate can not be parsed for value '{}'", value );
            return null;
        }
    }

    /**
     * Bare numbers give (value - origin) / size, e.g. 500 with origin 0 and size 1000 gives 0.5;
     * values with a unit are divided by the physical extent instead, so 1440 twips over an extent
     * of 2880 give 0.5, and a near-zero extent falls back to the coordinate formula.
     */
    private double normalizePolylineCoordinate( UnitNumber value, double origin, double coordinateSize,
            double physicalExtent ) {
        if( value.getUnit() == UnitNumber.Unit.NONE ) {
            return ( value.getNumber() - origin ) / coordinateSize;
        }
        if( Math.abs( physicalExtent ) < 1e-7 ) {
            return ( value.getAsTwips() - origin ) / coordinateSize;
        }
        return value.getAsTwips() / physicalExtent - origin / coordinateSize;
    }

    /**
     * A missing or near-zero coordinate size becomes 1000 so the divisions in the bounds and
     * polyline code never divide by zero.
     */
    private double safeCoordinateSizeX( DrawingContent dc ) {
        if( dc.getCoordinateSize() == null || Math.abs( dc.getCoordinateSize().getX() ) < 1e-7 ) {
            return 1000.0;
        }
        return dc.getCoordinateSize().getX();
    }

    private double safeCoordinateSizeY( DrawingContent dc ) {
        if( dc.getCoordinateSize() == null || Math.abs( dc.getCoordinateSize().getY() ) < 1e-7 ) {
            return 1000.0;
        }
        return dc.getCoordinateSize().getY();
    }

    /**
     * Scale is group width over group coordinate size, e.g. 2000 over 1000 gives 2.0; missing
     * width or size, or a near-zero size, gives 1.0.
     */
    private double getScaleX( DrawingContent group ) {
        if( group.getWidth() == null || group.getCoordinateSize() == null
                || Math.abs( group.getCoordinateSize().getX() ) < 1e-7 ) {
            return 1.0;
        }
        return group.getWidth().getValue() / group.getCoordinateSize().getX();
    }

    private double getScaleY( DrawingContent group ) {
        if( group.getHeight() == null || group.getCoordinateSize() == null
                || Math.abs( group.getCoordinateSize().getY() ) < 1e-7 ) {
            return 1.0;
        }
        return group.getHeight().getValue() / group.getCoordinateSize().getY();
    }

    /**
     * The typed angle is preferred, then the raw attribute string, then the default; an unparsable
     * string logs a warning and returns the default.
     */
    private double readArcAngle( @Nullable CTArc arcValue, boolean start, double defaultValue ) {
        if( arcValue == null ) {
            return defaultValue;
        }
        BigDecimal angle = start ? arcValue.getStartAngle() : arcValue.getEndAngle();
        if( angle != null ) {
            return angle.doubleValue();
        }
        String attribute = Util.readStringAttribute( arcValue, start ? "startangle" : "endangle" );
        if( attribute == null || attribute.isEmpty() ) {
            return defaultValue;
        }
        try {
            return Double.parseDouble( attribute );
        } catch( NumberFormatException ex ) {
            Util.LOGGER.warn( "Invalid VML arc angle '" + attribute + "' for "
                    + ( start ? "startangle" : "endangle" ) + "." );
            return defaultValue;
        }
    }

    /**
     * Shape types are registered under '#' plus their id, so the type attribute is tried as
     * written and then with the leading '#' added or removed, e.g. "t1" also finds "#t1".
     */
    private DrawingContent.@Nullable VmlShapeTypeStyle resolveShapeTypeStyle( DrawingContent dc ) {
        if( type != TYPE.SHAPE || shape == null ) {
            return null;
        }
        String shapeTypeId = shape.getType();
        if( shapeTypeId == null || shapeTypeId.isEmpty() ) {
            return null;
        }
        DrawingContent.VmlShapeTypeStyle styleDefinition = dc.getShapeTypeStyle( shapeTypeId );
        if( styleDefinition != null ) {
            return styleDefinition;
        }
        if( shapeTypeId.startsWith( "#" ) ) {
            // retry the lookup without the leading '#'
            return dc.getShapeTypeStyle( shapeTypeId.substring( 1 ) );
        } else {
            return dc.getShapeTypeStyle( '#' + shapeTypeId );
        }
    }

    /**
     * Same two-step key lookup as for the style, returning the shape type's allowoverlap value or
     * null.
     */
    private @Nullable Boolean resolveShapeTypeOverlap( DrawingContent dc ) {
        if( type != TYPE.SHAPE || shape == null ) {
            return null;
        }
        String shapeTypeId = shape.getType();
        if( shapeTypeId == null || shapeTypeId.isEmpty() ) {
            return null;
        }
        Boolean value = dc.getShapeTypeOverlap( shapeTypeId );
        if( value != null ) {
            return value;
        }
        if( shapeTypeId.startsWith( "#" ) ) {
            return dc.getShapeTypeOverlap( shapeTypeId.substring( 1 ) );
        }
        return dc.getShapeTypeOverlap( '#' + shapeTypeId );
    }

    /**
     * Same two-step key lookup, returning the shape type's allowincell value or null.
     */
    private @Nullable Boolean resolveShapeTypeAllowInCell( DrawingContent dc ) {
        if( type != TYPE.SHAPE || shape == null ) {
            return null;
        }
        String shapeTypeId = shape.getType();
        if( shapeTypeId == null || shapeTypeId.isEmpty() ) {
            return null;
        }
        Boolean value = dc.getShapeTypeAllowInCell( shapeTypeId );
        if( value != null ) {
            return value;
        }
        if( shapeTypeId.startsWith( "#" ) ) {
            return dc.getShapeTypeAllowInCell( shapeTypeId.substring( 1 ) );
        }
        return dc.getShapeTypeAllowInCell( '#' + shapeTypeId );
    }

    /**
     * Same lookup on callout maps, where an empty map means not found; an empty result goes to
     * fromStyle as well.
     */
    private @Nullable VmlCalloutDefinition resolveShapeTypeCallout( DrawingContent dc ) {
        if( type != TYPE.SHAPE || shape == null ) {
            return null;
        }
        String shapeTypeId = shape.getType();
        if( shapeTypeId == null || shapeTypeId.isEmpty() ) {
            return null;
        }
        Map<String, String> value = dc.getShapeTypeCallout( shapeTypeId );
        if( value.isEmpty() && shapeTypeId.startsWith( "#" ) ) {
            value = dc.getShapeTypeCallout( shapeTypeId.substring( 1 ) );
        }
        if( value.isEmpty() && !shapeTypeId.startsWith( "#" ) ) {
            value = dc.getShapeTypeCallout( '#' + shapeTypeId );
        }
        return VmlCalloutDefinition.fromStyle( value );
    }

    /**
     * Same two-step key lookup for the registered path converter used by clip conversion.
     */
    private @Nullable VmlShapeConverter resolveShapeTypeConverter( DrawingContent dc ) {
        if( type != TYPE.SHAPE || shape == null ) {
            return null;
        }
        String shapeTypeId = shape.getType();
        if( shapeTypeId == null || shapeTypeId.isEmpty() ) {
            return null;
        }
        VmlShapeConverter converter = dc.getShapeType( shapeTypeId );
        if( converter != null ) {
            return converter;
        }
        if( shapeTypeId.startsWith( "#" ) ) {
            return dc.getShapeType( shapeTypeId.substring( 1 ) );
        }
        return dc.getShapeType( '#' + shapeTypeId );
    }

    /**
     * Without a parent, or when this group lacks width or height, the group's own content is used;
     * otherwise size is scaled by the parent's scale and position mapped through the parent's
     * origin and offset, e.g. parent scale 2, origin 0, left 10 turn left 5 into 20.
     */
    private DrawingContent mergeGroupTransformation( @Nullable DrawingContent parentGroup, DrawingContent currentGroup ) {
        if( parentGroup == null ) {
            return currentGroup;
        }
        if( currentGroup.getWidth() == null || currentGroup.getHeight() == null ) {
            return currentGroup;
        }
        DrawingContent mergedGroup = new DrawingContent();
        mergedGroup.setCoordinateSize( currentGroup.getCoordinateSize() );
        mergedGroup.setCoordinateOrigin( currentGroup.getCoordinateOrigin() );

        double parentScaleX = parentGroup.getScaleX();
        double parentScaleY = parentGroup.getScaleY();
        double mergedWidth = currentGroup.getWidth().getValue() * parentScaleX;
        double mergedHeight = currentGroup.getHeight().getValue() * parentScaleY;
        mergedGroup.setWidth( new DimensionDefinition( new UnitNumber( mergedWidth, UnitNumber.Unit.NONE ) ) );
        mergedGroup.setHeight( new DimensionDefinition( new UnitNumber( mergedHeight, UnitNumber.Unit.NONE ) ) );

        double mergedLeft = ( currentGroup.getLeft() - parentGroup.getCoordinateOrigin().getX() ) * parentScaleX
                + parentGroup.getLeft();
        double mergedTop = ( currentGroup.getTop() - parentGroup.getCoordinateOrigin().getY() ) * parentScaleY
                + parentGroup.getTop();
        mergedGroup.setLeft( mergedLeft );
        mergedGroup.setTop( mergedTop );
        return mergedGroup;
    }

    /**
     * Builds the style children of this group inherit: each value is this group's own when set,
     * otherwise the parent group's; the result becomes the children's group-level fallback in
     * createVmlObject.
     */
    private DrawingContent.VmlShapeTypeStyle resolveInheritedGroupStyle( @Nullable DrawingContent parentGroup ) {
        DrawingContent.VmlShapeTypeStyle parentStyle = parentGroup == null ? null : parentGroup.getInheritedVmlStyle();
        String inheritedFillColor = fillColor != null ? fillColor : ( parentStyle == null ? null : parentStyle.getFillColor() );
        String inheritedChromakey = chromakey != null ? chromakey : ( parentStyle == null ? null : parentStyle.getChromakey() );
        String inheritedStrokeColor = strokeColor != null ? strokeColor : ( parentStyle == null ? null : parentStyle.getStrokeColor() );
        String inheritedStrokeWidth = strokeWidth != null ? strokeWidth : ( parentStyle == null ? null : parentStyle.getStrokeWidth() );
        String inheritedOpacity = opacity != null ? opacity : ( parentStyle == null ? null : parentStyle.getOpacity() );
        List<CTFill> inheritedFillList = !fillList.isEmpty() ? fillList : ( parentStyle == null ? List.of() : parentStyle.getFillList() );
        List<CTStroke> inheritedStrokeList = !strokeList.isEmpty() ? strokeList : ( parentStyle == null ? List.of() : parentStyle.getStrokeList() );
        List<CTShadow> inheritedShadowList = !shadowList.isEmpty() ? shadowList : ( parentStyle == null ? List.of() : parentStyle.getShadowList() );
        List<CTTextPath> inheritedTextPathList = !textPathList.isEmpty() ? textPathList : ( parentStyle == null ? List.of() : parentStyle.getTextPathList() );
        STTrueFalse.Enum inheritedFilled = filledSet ? filled : ( parentStyle == null ? null : parentStyle.getFilled() );
        STTrueFalse.Enum inheritedStroked = strokedSet ? stroked : ( parentStyle == null ? null : parentStyle.getStroked() );
        Boolean inheritedFillAllowed = getPathFillAllowed();
        if( inheritedFillAllowed == null && parentStyle != null ) {
            inheritedFillAllowed = parentStyle.getFillAllowed();
        }
        Boolean inheritedStrokeAllowed = getPathStrokeAllowed();
        if( inheritedStrokeAllowed == null && parentStyle != null ) {
            inheritedStrokeAllowed = parentStyle.getStrokeAllowed();
        }
        Boolean inheritedShadowAllowed = getPathShadowAllowed();
        if( inheritedShadowAllowed == null && parentStyle != null ) {
            inheritedShadowAllowed = parentStyle.getShadowAllowed();
        }
        Boolean inheritedArrowAllowed = getPathArrowAllowed();
        if( inheritedArrowAllowed == null && parentStyle != null ) {
            inheritedArrowAllowed = parentStyle.getArrowAllowed();
        }
        Boolean inheritedTextPathAllowed = getPathTextAllowed();
        if( inheritedTextPathAllowed == null && parentStyle != null ) {
            inheritedTextPathAllowed = parentStyle.getTextPathAllowed();
        }
        String inheritedTextBoxRect = getPathTextBoxRect();
        // Coordinate size and origin are taken from this group only when it also has its own
        // textboxrect, so a rect and the coordinate space it refers to always come from the same
        // level.
        String inheritedCoordinateSize = inheritedTextBoxRect != null ? coordSize
                : parentStyle == null ? null : parentStyle.getCoordinateSize();
        String inheritedCoordinateOrigin = inheritedTextBoxRect != null ? coordOrigin
                : parentStyle == null ? null : parentStyle.getCoordinateOrigin();
        if( inheritedTextBoxRect == null && parentStyle != null ) {
            inheritedTextBoxRect = parentStyle.getTextBoxRect();
        }
        Boolean inheritedForcedDash = resolveStrokeBooleanAttribute( "forcedash", forcedDash );
        Boolean inheritedInsetPen = resolveStrokeBooleanAttribute( "insetpen", insetPen );
        Boolean inheritedInsetPenAllowed = getPathInsetPenAllowed();
        Boolean inheritedGradientShapeAllowed = getPathGradientShapeAllowed();
        if( inheritedGradientShapeAllowed == null && parentStyle != null ) {
            inheritedGradientShapeAllowed = parentStyle.getGradientShapeAllowed();
        }
        Boolean inheritedPrintEnabled = printEnabled != null ? printEnabled
                : parentStyle == null ? null : parentStyle.getPrintEnabled();
        Boolean inheritedClipToWrap = clipToWrap != null ? clipToWrap
                : parentStyle == null ? null : parentStyle.getClipToWrap();
        String inheritedWrapCoordinates = wrapCoordinates != null ? wrapCoordinates
                : parentStyle == null ? null : parentStyle.getWrapCoordinates();
        Boolean inheritedClipEnabled = clipEnabled != null ? clipEnabled : parentStyle == null ? null : parentStyle.getClipEnabled();
        String inheritedClipPath = clipPath != null ? clipPath : parentStyle == null ? null : parentStyle.getClipPath();
        DrawingContent.VmlSkewStyle inheritedSkewStyle = skewTransform != null ? skewTransform.toStyle()
                : parentStyle == null ? null : parentStyle.getSkewStyle();
        Boolean inheritedExtrusionAllowed = getPathExtrusionAllowed();
        if( inheritedExtrusionAllowed == null && parentStyle != null ) {
            inheritedExtrusionAllowed = parentStyle.getExtrusionAllowed();
        }
        DrawingContent.VmlExtrusionStyle inheritedExtrusionStyle = extrusion != null ? extrusion.toStyle()
                : parentStyle == null ? null : parentStyle.getExtrusionStyle();
        Map<String, String> inheritedWordWrapStyle = wordWrap != null ? wordWrap.toStyle()
                : parentStyle == null ? Map.of() : parentStyle.getWordWrapStyle();
        VmlWordBorderDefinition inheritedWordBorders = VmlWordBorderDefinition.merge( wordBorders,
                parentStyle == null ? null : VmlWordBorderDefinition.fromStyle( parentStyle.getWordBorderStyle() ) );
        Map<String, String> inheritedWordBorderStyle = inheritedWordBorders == null ? Map.of()
                : inheritedWordBorders.toStyle();
        String inheritedTextInsetMode = textInsetMode != null ? textInsetMode
                : parentStyle == null ? null : parentStyle.getTextInsetMode();
        DrawingContent.VmlHorizontalRuleStyle inheritedHorizontalRuleStyle = mergeHorizontalRuleStyles(
                createHorizontalRuleStyle(),
                parentStyle == null ? null : parentStyle.getHorizontalRuleStyle() );
        // forcedash, insetpen and insetpenok fall back to the parent only after this group's
        // stroke child and attributes were checked.
        if( parentStyle != null ) {
            if( inheritedForcedDash == null ) {
                inheritedForcedDash = parentStyle.getForcedDash();
            }
            if( inheritedInsetPen == null ) {
                inheritedInsetPen = parentStyle.getInsetPen();
            }
            if( inheritedInsetPenAllowed == null ) {
                inheritedInsetPenAllowed = parentStyle.getInsetPenAllowed();
            }
        }
        // Returns null when nothing at all is set here or in the parent, so children see no
        // inherited style rather than an empty one.
        if( inheritedFillColor == null && inheritedChromakey == null && inheritedStrokeColor == null
                && inheritedStrokeWidth == null && inheritedFillList.isEmpty() && inheritedStrokeList.isEmpty()
                && inheritedShadowList.isEmpty() && inheritedFilled == null && inheritedStroked == null
                && inheritedShadowAllowed == null && inheritedOpacity == null && inheritedTextPathList.isEmpty()
                && inheritedFillAllowed == null && inheritedStrokeAllowed == null && inheritedArrowAllowed == null
                && inheritedTextPathAllowed == null && inheritedTextBoxRect == null && inheritedForcedDash == null
                && inheritedInsetPen == null && inheritedInsetPenAllowed == null && inheritedClipEnabled == null
                && inheritedClipPath == null && inheritedGradientShapeAllowed == null && inheritedPrintEnabled == null
                && inheritedClipToWrap == null && inheritedWrapCoordinates == null && inheritedExtrusionAllowed == null
                && inheritedSkewStyle == null && inheritedExtrusionStyle == null && inheritedWordWrapStyle.isEmpty()
                && inheritedWordBorderStyle.isEmpty() && inheritedTextInsetMode == null
                && inheritedHorizontalRuleStyle == null ) {
            return null;
        }
        return new DrawingContent.VmlShapeTypeStyle( inheritedFillColor, inheritedStrokeColor, inheritedStrokeWidth,
                inheritedFillList, inheritedStrokeList, inheritedFilled, inheritedStroked, inheritedShadowList,
                inheritedShadowAllowed, inheritedOpacity, inheritedTextPathList, inheritedFillAllowed,
                inheritedStrokeAllowed, inheritedArrowAllowed,
                inheritedTextPathAllowed, inheritedCoordinateSize, inheritedCoordinateOrigin, inheritedTextBoxRect,
                inheritedForcedDash, inheritedInsetPen, inheritedInsetPenAllowed, inheritedClipEnabled,
                inheritedClipPath, inheritedGradientShapeAllowed, inheritedPrintEnabled, inheritedClipToWrap,
                inheritedWrapCoordinates, inheritedExtrusionAllowed, inheritedSkewStyle, inheritedExtrusionStyle,
                inheritedWordWrapStyle,
                inheritedWordBorderStyle, inheritedTextInsetMode, inheritedChromakey, inheritedHorizontalRuleStyle );
    }

    /**
     * This group's callout replaces the parent's whole callout style; otherwise the parent's is
     * passed through, and an empty map without a parent.
     */
    private Map<String, String> resolveInheritedGroupCalloutStyle( @Nullable DrawingContent parentGroup ) {
        if( callout != null ) {
            return callout.toStyle();
        }
        return parentGroup == null ? Map.of() : parentGroup.getInheritedVmlCalloutStyle();
    }
}
