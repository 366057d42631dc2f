/*
 * Wraps a single VML element and turns it into drawing elements on a DrawingContent. Each public
 * constructor copies the element's shared attributes into fields and stores the element in the one
 * typed field that matches its TYPE. It also fills in a default coordinate size and origin.
 * createVmlObject lets DrawingFactory apply the style to the body, derives bounds from the body or
 * an enclosing group, and stops early if image data was handled. Otherwise text paths and then the
 * type-specific branch pick a SimpleShape, which gets fill and stroke and is added to the body.
 * Shapetypes are only registered on the body, so that later SHAPE elements naming them can fetch
 * their outline.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.office.office.STHrAlign;
import com.microsoft.schemas.vml.CTArc;
import com.microsoft.schemas.vml.CTCurve;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTGroup;
import com.microsoft.schemas.vml.CTImage;
import com.microsoft.schemas.vml.CTImageData;
import com.microsoft.schemas.vml.CTLine;
import com.microsoft.schemas.vml.CTOval;
import com.microsoft.schemas.vml.CTPolyLine;
import com.microsoft.schemas.vml.CTRect;
import com.microsoft.schemas.vml.CTRoundRect;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTShapetype;
import com.microsoft.schemas.vml.CTStroke;
import com.microsoft.schemas.vml.CTTextPath;
import com.microsoft.schemas.vml.CTTextbox;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import org.apache.poi.xwpf.usermodel.IBody;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STTrueFalse;

/**
 * Wraps a VML element and converts it into drawing content.
 */
public class VmlObject {

    /**
     * Type for xml tags
     */
    public enum TYPE {
        /**
         * One constant per VML element kind that a constructor accepts; createVmlObject switches
         * on it to choose what it builds.
         */
        SHAPETYPE,
        SHAPE,
        GROUP,
        RECT,
        ROUNDRECT,
        OVAL,
        IMAGE,
        LINE,
        ARC,
        CURVE,
        POLYLINE
    }

    /**
     * Fixed at construction; it decides which typed element field below is set and which switch
     * branch runs.
     */
    private final TYPE type;
    private String     id;
    /**
     * Raw VML style attribute; when it is null or empty, createVmlObject takes the element's
     * layout from the enclosing group content.
     */
    private String     style;
    /**
     * Coordinate size and origin are kept as raw comma-separated strings and handed to
     * DrawingFactory and VmlShapeConverter.
     */
    private String     coordSize;
    private String     coordOrigin;
    private String     fillColor;
    private String     strokeColor;
    private String     strokeWidth;

    /**
     * The constructor replaces these initial lists with the element's own lists.
     */
    private List<CTFill>      fillList     = new ArrayList<CTFill>();
    private List<CTStroke>    strokeList   = new ArrayList<CTStroke>();
    private List<CTImageData> imageList    = new ArrayList<CTImageData>();
    private List<CTTextPath>  textPathList = new ArrayList<CTTextPath>();

    /**
     * A constructor sets only the field that matches type and leaves the others null, so each
     * switch branch reads only its own field.
     */
    private CTShape          shape;
    private CTShapetype      shapetype;
    private CTArc            arc;
    private CTCurve          curve;
    private CTRect           rect;
    private CTOval           oval;
    private CTRoundRect      roundrect;
    private CTGroup          group;
    private CTLine           line;
    private CTPolyLine       polyline;
    private CTImage          image;

    private VmlObject(TYPE type, String id, @Nullable String style, @Nullable String coordSize, @Nullable String coordOrigin, @Nullable String fillColor,
            @Nullable String strokeColor, @Nullable String strokeWidth, @Nullable List<CTFill> fillList, @Nullable List<CTStroke> strokeList,
            @Nullable List<CTImageData> imageList, @Nullable List<CTTextPath> textPathList) {
        this.type = type;
        this.id = id;
        this.style = style;
        // Defaults used when the attribute is absent: a 1000 by 1000 coordinate space with origin
        // 0,0.
        this.coordSize = (coordSize == null) ? "1000,1000" : coordSize;
        this.coordOrigin = (coordOrigin == null) ? "0,0" : coordOrigin;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillList = fillList;
        this.strokeList = strokeList;
        this.imageList = imageList;
        this.textPathList = textPathList;
    }

    /**
     * @param rawObject
     */
    public VmlObject( CTShape rawObject ) {
        this(TYPE.SHAPE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.shape = rawObject;
    }

    /**
     * @param rawObject
     */
    public VmlObject( CTShapetype rawObject ) {
        this(TYPE.SHAPETYPE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.shapetype = rawObject;
    }

    /**
     * @param rawObject
     */
    public VmlObject( CTRect rawObject ) {
        this(TYPE.RECT, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.rect = rawObject;
    }

    /**
     * @param rawObject
     */
    public VmlObject( CTOval rawObject ) {
        this(TYPE.OVAL, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.oval = rawObject;
    }

    /**
    * @param rawObject
    */
    public VmlObject( CTRoundRect rawObject ) {
        this(TYPE.ROUNDRECT, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.roundrect = rawObject;
    }

    /**
    * @param rawObject
    */
    public VmlObject( CTLine rawObject ) {
        this(TYPE.LINE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.line = rawObject;
    }

    /**
    * @param rawObject
    */
    public VmlObject( CTPolyLine rawObject ) {
        this(TYPE.POLYLINE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.polyline = rawObject;
    }

    /**
    * @param rawObject
    */
    public VmlObject( CTImage rawObject ) {
        this(TYPE.IMAGE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.image = rawObject;
    }

    /**
     * @param rawObject
     */
    public VmlObject( CTArc rawObject ) {
        this(TYPE.ARC, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.arc = rawObject;
    }

    /**
    * @param rawObject
    */
    public VmlObject( CTCurve rawObject ) {
        this(TYPE.CURVE, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), rawObject
                .getStrokecolor(), rawObject.getStrokeweight(), rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject
                        .getTextpathList());
        this.curve = rawObject;
    }

    /**
     * @param rawObject
     */
    public VmlObject( CTGroup rawObject ) {
        // Group elements pass no stroke color or weight, so both stay null and the border width
        // later falls back to 15.
        this(TYPE.GROUP, rawObject.getId(), rawObject.getStyle(), rawObject.getCoordsize(), rawObject.getCoordorigin(), rawObject.getFillcolor(), null, null,
                rawObject.getFillList(), rawObject.getStrokeList(), rawObject.getImagedataList(), rawObject.getTextpathList());
        this.group = rawObject;
    }

    /**
     * Create a Document Element from a vml Object
     * 
     * @param body
     * @param part
     * @param docProps
     * @param groupContent
     */
    @SuppressFBWarnings( value = "UNSAFE_HASH_EQUALS", justification = "simple string check, no secure hash check" )
    public void createVmlObject( DrawingContent body, IBody part, DocumentProperties docProps, DrawingContent groupContent ) {        
        // Runs before the group check below, so the style is applied to the body that was passed
        // in, not to group content that may replace it.
        DrawingFactory.handleShapeStyle( style, docProps, body, coordSize, coordOrigin );
        if (style == null || style.isEmpty()) {
            // Test if the style data is a child group, if so,overwrite the body element for the object layout of shape
            if (groupContent != null) {
                // Clearing groupContent stops the override block below from running again and
                // makes the SHAPE and GROUP branches treat the element as ungrouped.
                body = groupContent;
                groupContent = null;
            }
        }
        double width = body.getWidth().getValue();
        double height = body.getHeight().getValue();
        // The shift moves the coordinate origin to the body's top-left: the scale width /
        // coordinate width times the origin is subtracted from left. Example: width 2000,
        // coordinate width 1000, origin x 100 and left 50 give shiftX = -(2 * 100) + 50 = -150.
        double shiftX = -1 * ((width / body.getCoordinateSize().getX()) * body.getCoordinateOrigin().getX()) + body.getLeft();
        double shiftY = -1 * ((height / body.getCoordinateSize().getY()) * body.getCoordinateOrigin().getY()) + body.getTop();

        // if the group content not null then overwrite the SimplePaintElement bounds
        if (groupContent != null) {
            // Same formula as above, but the group's size and coordinate space then define both
            // the bounds and the text path boxes.
            width = groupContent.getWidth().getValue();
            height = groupContent.getHeight().getValue();
            shiftX = -1 * ((width / groupContent.getCoordinateSize().getX()) * groupContent.getCoordinateOrigin().getX()) + groupContent.getLeft();
            shiftY = -1 * ((height / groupContent.getCoordinateSize().getY()) * groupContent.getCoordinateOrigin().getY()) + groupContent.getTop();
        }
        Rectangle2D bounds = new Rectangle2D.Double( shiftX, shiftY, width, height );
        SimpleShape shape = null;
        // When DrawingFactory reports the image data as handled, nothing else is built for this
        // element: no text paths, no type branch and no fill or stroke.
        boolean handImageData = DrawingFactory.handleImageData( imageList, body, id );
        if (handImageData) {
            return;
        }
        // Counts shapes produced by text paths and by createShape, so the SHAPE branch knows
        // whether it must build a fallback.
        int elementCount = 0;
        // Each non-empty text path builds a text box shape. With several, only the last is kept in
        // shape, and the type branches below may replace it.
        for (CTTextPath tp : textPathList) {
            // The box sits at 0,0 with the full width and height rather than at bounds, and it
            // takes rotation and reflection from the body.
            SimpleShape simShape = new SimpleShape( SimpleShape.ShapeType.rect.name(), new Rectangle2D.Double( 0, 0, width, height ), body.getRotation(), 1,
                    1, body.getReflection() );
            Map<String, String> textInfos = DrawingFactory.getStyleInformation( tp.getStyle(), docProps.getSettings().getListSeparator());
            String text = tp.getString();
            if (text != null && !text.isEmpty()) {
                ParagraphData pd = new ParagraphData();
                pd.setSpacing( docProps.getDefaultSpacing() );
                // The text is painted in the color derived from the fillColor attribute and the
                // fill list.
                Color color = DrawingFactory.getFillColor( fillColor, fillList );
                // The font is fitted to the box's height and width, together with the style
                // entries parsed from the text path.
                RenderFont rf = DrawingFactory.getWatermarkRenderFont( text, docProps, textInfos, (float)simShape.getHeight(), (float)simShape.getWidth() );
                TextRowElement tre = new TextRowElement( text, rf, color, null );
                pd.addElement( tre );
                List<DocumentElement> sourceModel = new ArrayList<DocumentElement>();
                sourceModel.add( pd );
                shape = new TextBoxShape( simShape, sourceModel );
                elementCount++;
            }
        }
        switch (type) {
            case SHAPETYPE:
                // Registered under '#' plus the id, the key that getShapeType is asked with for a
                // shape's type attribute below. Nothing is added to the content here, and shape
                // keeps any text path result.
                body.addShapeType( "#" + id, new VmlShapeConverter(shapetype.getPath2(), coordSize, coordOrigin, shapetype.getAdj(), shapetype.getFormulasList()) );
                break;
            case SHAPE:
                // A shape returned by createShape overrides a text path shape.
                SimpleShape shp = VmlShapeConverter.createShape( this.shape, body, docProps, groupContent );
                if (shp != null) {
                    shape = shp;
                    elementCount++;
                    // After a successful conversion, the last entry of the body's content is
                    // dropped; the shape itself is added at the end of this method with fill and
                    // stroke.
                    body.getContent().remove( body.getContent().size() - 1 );
                }
                // Fallback when neither a text path nor createShape gave a shape: a rectangle at
                // the body's position, outlined by the referenced shapetype's path when one was
                // registered.
                if (elementCount == 0) {
                    double xOff = body.getLeft();
                    double yOff = body.getTop();
                    String type = this.shape.getType();
                    VmlShapeConverter vml = null;
                    if (type != null)
                        vml = body.getShapeType( type );
                    Path2D.Double multiL = null;
                    if (vml != null) {
                        // The shapetype's coordinate origin offsets the position. Example: left
                        // 100 and origin x 20 give xOff 80.
                        xOff = body.getLeft() - vml.getCoordinateOrigin().getX();
                        yOff = body.getTop() - vml.getCoordinateOrigin().getY();
                        multiL = vml.getShape();
                    }
                    shape = new SimpleShape( SimpleShape.ShapeType.rect.name(), new Rectangle2D.Double( xOff, yOff, width, height ), body
                            .getRotation(), 1, 1, body.getReflection() );
                    if (multiL != null) {
                        shape.addMultiLine( multiL );
                    }
                }
                // shape cannot be null here, because either the count above zero or the fallback
                // set it.
                shape.setVML( true );
                break;
            case GROUP:
                // Nested content is built with the group content as parent when there is one,
                // otherwise with the body, and its elements are appended to the body's content.
                DrawingContent innerDc = DrawingFactory.handleDrawing( group, part, docProps, groupContent == null ? body : groupContent );
                body.getContent().addAll( innerDc.getContent() );
                break;
            case RECT:
                shape = new SimpleShape( SimpleShape.ShapeType.rect.name(), bounds, 0, 1, 1, DrawingReflection.NONE );
                // When both hr and hrstd are true, only the body's horizontal anchor may change;
                // the plain rectangle shape is still added at the end.
                if (STTrueFalse.T.equals( rect.getHr() ) && STTrueFalse.T.equals( rect.getHrstd() )) {
                    STHrAlign.Enum align = rect.getHralign();
                    // Left alignment keeps the current anchor; any other alignment anchors
                    // horizontally against the margin.
                    if (align != null && !"left".equals( align.toString() )) {
                        body.setHorizontalAnchor( DrawingFactory.getAnchor( align.toString(), "margin", null, false, false ) );
                    }
                    break;
                }
                List<CTTextbox> tbl = rect.getTextboxList();
                // Only the first textbox is converted, with black as the default color, and the
                // rectangle shape is still added after it.
                if (tbl.size() > 0) {
                    body.addElement(DrawingFactory.handleTextboxData(tbl.get(0), shape, docProps, Color.BLACK, part));
                    break;
                }
                // A rectangle without both hr flags and without a textbox is logged, but its shape
                // is still added with fill and stroke.
                Util.LOGGER.info( "Rect not implemented: " + rect ); //$NON-NLS-1$
                break;
            case ROUNDRECT:
                shape = new SimpleShape( SimpleShape.ShapeType.roundRect.name(), bounds, 0, 1, 1, DrawingReflection.NONE );
                break;
            case OVAL:
                shape = new SimpleShape( SimpleShape.ShapeType.ellipse.name(), bounds, 0, 1, 1, DrawingReflection.NONE );
                break;
            case IMAGE:
                // No shape is built for an image element here, so any text path shape is kept.
                break;
            case LINE:
                shape = new SimpleShape( SimpleShape.ShapeType.line.name(), bounds, 0, 1, 1, DrawingReflection.NONE );
                break;
            case ARC:
                // Arc bounds become the lower-right quarter of the box: a 200 by 100 box at 0,0
                // becomes a 100 by 50 ellipse bound at 100,50.
                double halfwidth = bounds.getWidth() / 2;
                double halfheight = bounds.getHeight() / 2;
                bounds = new Rectangle2D.Double( bounds.getX() + halfwidth, bounds.getY() + halfheight, halfwidth, halfheight );
                shape = new SimpleShape( SimpleShape.ShapeType.ellipse.name(), bounds, 0, 1, 1, DrawingReflection.NONE );
                break;
            case POLYLINE:
                shape = new SimpleShape( SimpleShape.ShapeType.multiline.name(), bounds, body.getRotation(), 1, 1, body.getReflection() );
                // Points are split on single spaces into pairs, and each pair is split on a comma;
                // a pair without exactly two parts is logged with the whole list and skipped.
                String points = polyline.getPoints();
                Path2D.Double shapeOutline = new Path2D.Double();
                String[] lines = points.split( " " );
                for (int i = 0; i < lines.length; i++) {
                    String[] position = lines[i].split( "," );
                    if (position.length == 2) {
                        UnitNumber x = new UnitNumber( position[0] );
                        UnitNumber y = new UnitNumber( position[1] );
                        // The first pair starts the path and every later pair adds a straight
                        // segment. Each coordinate is converted to twips and divided by width or
                        // height, so 500 twips in a box 1000 wide gives 0.5.
                        if (i == 0) {
                            shapeOutline.moveTo( x.getAsTwips() / width, y.getAsTwips() / height );
                        } else {
                            shapeOutline.lineTo( x.getAsTwips() / width, y.getAsTwips() / height );
                        }
                    } else {
                        Util.LOGGER.error( "Polyline coordinate can not recognition for value '" + points + "'" );
                    }
                }
                shapeOutline.clone();
                shape.addMultiLine( shapeOutline );
                break;
            default:
                shape = new SimpleShape( SimpleShape.ShapeType.rect.name(), bounds, 0, 1, 1, DrawingReflection.NONE );
                break;
        }
        // Fill and stroke are applied only when a text path or a branch produced a shape.
        if (shape != null) {
            Paint fillPaint = null;
            CTFill ctFill = null;
            // When several fill elements are present, only the last one is used.
            if (!fillList.isEmpty()) {
                ctFill = fillList.get( fillList.size() - 1 );
            }
            if (ctFill != null) {
                fillPaint = VmlFill.getPaint( ctFill, shape.getShape().getBounds(), docProps, body );
            }
            // Falls back to the fillColor attribute when there is no fill element or VmlFill
            // returns no paint.
            if (fillPaint == null) {
                fillPaint = DrawingFactory.getColor( fillColor, null );
            }
            // bg only chooses the default passed to getStrokeColor: black when strokeColor yields
            // no color, white otherwise.
            Color bg = DrawingFactory.getColor( strokeColor, null );
            // The border width defaults to 15 when the attribute is missing; otherwise
            // ParseOperations parses the raw string.
            double borderLineWidth = (strokeWidth != null) ? ParseOperations.handleValues( strokeWidth ) : 15;
            shape.getBasicStrokeData().setBorderLineWidth( borderLineWidth );
            shape.getBasicStrokeData().setBorderColor(
                    DrawingFactory.getStrokeColor( strokeColor, strokeList, bg == null ? Color.BLACK : Color.WHITE ) );
            // The fill paint becomes the shape's background before the shape is added to the body.
            shape.setBgColor( fillPaint );
            body.addElement( shape );
        }
    }
}
