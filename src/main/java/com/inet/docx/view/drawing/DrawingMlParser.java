/*
 * Turns the DrawingML content of one Word drawing into renderable DrawingElement objects. parse
 * gets the anchor or inline wrapper from DrawingAnchorParser, takes the first child of its
 * graphicData, classifies it with recognize and hands it to appendContent. appendContent walks
 * groups, canvases and nested groups recursively and tracks a Scope, so each element kind is
 * accepted only in the containers where it may occur. XML fragments are turned into typed XmlBeans
 * objects through materialize before the helper parsers read them. Anything unrecognized or out of
 * place is logged and skipped, and an empty result becomes a red placeholder box.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.RelationObject;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.ShapeBodyProperties;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.utilities.NameSpaceHandler;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.ObjectSizeAndPosition;
import com.microsoft.schemas.vml.CTTextbox;

import java.awt.Color;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTRelId;
import org.openxmlformats.schemas.drawingml.x2006.diagram.CTRelIds;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGraphicalObjectData;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGroupShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBodyProperties;
import org.openxmlformats.schemas.drawingml.x2006.picture.CTPicture;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;

final class DrawingMlParser {

    /**
     * Passed to every helper parser, and used by appendContent to look up diagram relations.
     */
    private final DocumentProperties documentProperties;

    /**
     * Body part passed on to the textbox handling in parseElement.
     */
    private final IBody part;

    /**
     * The drawing being built. Its width and height size the diagram relation area, and its
     * wrapping and background flags are copied onto each shape that parseElement builds.
     */
    private final Drawing parent;

    /**
     * Instances are created only inside parse, one per drawing, so the fields describe that same
     * drawing throughout the recursion.
     */
    private DrawingMlParser(DocumentProperties documentProperties, IBody part, Drawing parent) {
        this.documentProperties = documentProperties;
        this.part = part;
        this.parent = parent;
    }

    /**
     * With an anchor, the anchor's graphic is used; otherwise the first inline's graphic is used,
     * so the inline list must not be empty when there is no anchor. Only the first child of
     * graphicData is examined. The drawing is flagged as a wordprocessing shape when that child is
     * a wps shape, a group or a canvas.
     */
    static Drawing parse(CTDrawing drawingInput, DocumentProperties fileInfos, IBody part, RenderFont renderFont) {
        DrawingAnchorParser.Result anchorResult = DrawingAnchorParser.parse(drawingInput, renderFont);
        List<CTInline> inlines = anchorResult.getInlines();
        CTAnchor anchor = anchorResult.getAnchor();
        Drawing drawing = anchorResult.getDrawing();
        DrawingMlParser parser = new DrawingMlParser(fileInfos, part, drawing);
        List<DrawingElement> content = new ArrayList<>();

        CTGraphicalObjectData gfData = anchor != null ? anchor.getGraphic().getGraphicData()
                                                      : inlines.get(0).getGraphic().getGraphicData();
        boolean wordprocessingShape = false;
        try (XmlCursor gfCursor = gfData.newCursor()) {
            gfCursor.selectPath("./*");
            if (gfCursor.toNextSelection()) { // one element
                XmlObject shapeObject = gfCursor.getObject();
                ContentKind contentKind = recognize(shapeObject);
                wordprocessingShape = contentKind == ContentKind.SHAPE || contentKind == ContentKind.GROUP
                        || contentKind == ContentKind.CANVAS;
                parser.appendContent(shapeObject, contentKind, Scope.ROOT, null, content);
            }
        }
        drawing.setWordprocessingShape(wordprocessingShape);

        // One element becomes the content directly. Several elements, such as canvas children or
        // diagram display elements, are wrapped in a ShapeGroup whose bounds come from
        // calculateBounds. An empty list, for example from a chart at root, gets the placeholder.
        if (content.size() == 1) {
            drawing.setContent(content.get(0));
        } else if (!content.isEmpty()) {
            drawing.setContent(new ShapeGroup(BorderDrawingFactory.calculateBounds(content), content));
        } else {
            drawing.setContent(createMissingContentPlaceholder(drawing));
        }
        return drawing;
    }

    /**
     * Each case returns once it has handled the object in an allowed scope. Arrow cases do not
     * fall through, so a kind met in another scope, UNKNOWN, or a GROUP_PROPERTIES reaching here
     * leaves the switch and is logged at the end. groupColor only affects shapes.
     */
    private void appendContent(XmlObject shapeObject, ContentKind contentKind, Scope scope, @Nullable Color groupColor,
                               List<DrawingElement> content) {
        switch (contentKind) {
            case SHAPE -> {
                SimpleShape shape = parseElement(shapeObject, documentProperties, part, parent, groupColor);
                // At root the shape goes straight into the list; inside groups and canvases a null
                // result from parseElement is dropped.
                if (scope == Scope.ROOT) {
                    content.add(shape);
                } else {
                    addIfPresent(content, shape);
                }
                return;
            }
            case PICTURE -> {
                try {
                    CTPicture ctPicture = materialize(shapeObject, CTPicture.type, CTPicture.class);
                    addIfPresent(content, DrawingPictureParser.parse(ctPicture, documentProperties));
                } catch (Exception e) {
                    // A failing picture at root aborts the whole drawing: runtime exceptions
                    // propagate unchanged and a checked XmlException from materialize is wrapped.
                    // Inside a group or canvas the error is only logged, so the sibling elements
                    // still render.
                    if (scope == Scope.ROOT) {
                        if (e instanceof RuntimeException rte) {
                            throw rte;
                        }
                        throw new IllegalStateException("Cannot materialize DrawingML picture", e);
                    }
                    Util.LOGGER.error(e);
                }
                return;
            }
            case GROUP -> {
                // Top-level wpg groups are valid at root or directly inside a canvas; the same
                // child walk feeds createTopLevelGroup or createCanvasGroup respectively.
                if (scope == Scope.ROOT || scope == Scope.CANVAS) {
                    DrawingShapeGroupParser.Result groupResult = parseTopLevel(shapeObject);
                    DrawingElement group = scope == Scope.ROOT
                                                                                ? DrawingShapeGroupParser
                                                                                                          .createTopLevelGroup(groupResult)
                                                                                : DrawingShapeGroupParser
                                                                                                          .createCanvasGroup(groupResult);
                    addIfPresent(content, group);
                    return;
                }
            }
            case NESTED_GROUP -> {
                // A grpSp is only valid inside a group; parseNested returns null on any failure,
                // which addIfPresent then drops.
                if (scope == Scope.GROUP) {
                    addIfPresent(content, parseNested(shapeObject));
                    return;
                }
            }
            case CANVAS -> {
                // A canvas is only valid at root; its children are added flat to the root list, so
                // several of them end up wrapped by parse in one ShapeGroup.
                if (scope == Scope.ROOT) {
                    content.addAll(parseCanvas(shapeObject));
                    return;
                }
            }
            case DIAGRAM -> {
                // add all diagram elements
                if (scope == Scope.ROOT) {
                    CTRelIds relIds;
                    try {
                        // A relIds element that cannot be parsed is fatal, while a missing
                        // relation further down is only logged.
                        relIds = materialize(shapeObject, CTRelIds.type, CTRelIds.class);
                    } catch (XmlException e) {
                        throw new IllegalStateException("Cannot materialize DrawingML relation", e);
                    }
                    // The dm id is resolved against a rectangle at the origin sized to the parent
                    // drawing, and the relation's display elements are appended as separate root
                    // elements.
                    RelationObject relation = documentProperties.getRelation(relIds.getDm(),
                                                                             new Rectangle2D.Double(0, 0,
                                                                                                    parent.getWidth(),
                                                                                                    parent.getHeight()));
                    if (relation == null) {
                        Util.LOGGER.error("Unhandled relation data: " + relIds.getDm() + " layout: " + relIds.getLo()
                                + " ....");
                    } else {
                        content.addAll(relation.getDisplayElements());
                    }
                    return;
                }
            }
            case CHART -> {
                // charts are skipped here
                if (scope == Scope.ROOT) {
                    return;
                }
            }
            // cNvPr and cNvGrpSpPr inside a group, and bg, whole, cNvCanvasPr and extLst inside a
            // canvas, are accepted silently; in any other scope they are logged.
            case GROUP_METADATA -> {
                // non-graphic group metadata
                if (scope == Scope.GROUP) {
                    return;
                }
            }
            case CANVAS_METADATA -> {
                // non-graphic canvas metadata
                if (scope == Scope.CANVAS) {
                    return;
                }
            }
        }
        // unknown content or content in an unexpected scope
        Util.LOGGER.error("Unknown DrawingML " + scope + " content: " + shapeObject.getDomNode().getNodeName());
    }

    /**
     * Walks the children of a wpg group in document order. grpSpPr supplies the group fill color
     * and transform, and every other child goes through appendContent in GROUP scope with the fill
     * color known so far. Shapes placed before grpSpPr therefore get no group color. A grpSpPr
     * that fails to parse is logged and leaves groupSettings null.
     */
    private DrawingShapeGroupParser.Result parseTopLevel(XmlObject shapeObject) {
        List<DrawingElement> groupContent = new ArrayList<>();
        ObjectSizeAndPosition groupSettings = null;
        Color groupFillColor = null;

        try (XmlCursor wspCursor = shapeObject.newCursor()) {
            wspCursor.selectPath("./*");
            while (wspCursor.toNextSelection()) {
                XmlObject groupChild = wspCursor.getObject();
                ContentKind contentKind = recognize(groupChild);
                if (contentKind == ContentKind.GROUP_PROPERTIES) {
                    try {
                        CTGroupShapeProperties shapeProperties = materialize(groupChild,
                                                                             CTGroupShapeProperties.type,
                                                                             CTGroupShapeProperties.class);
                        groupFillColor = Util.getColorFromSolidFill(shapeProperties.getSolidFill(), documentProperties,
                                                                    null);
                        groupSettings = new ObjectSizeAndPosition(shapeProperties.getXfrm());
                    } catch (Throwable t) {
                        Util.LOGGER.error(t);
                    }
                } else {
                    appendContent(groupChild, contentKind, Scope.GROUP, groupFillColor, groupContent);
                }
            }
        }
        return new DrawingShapeGroupParser.Result(groupContent, groupSettings);
    }

    /**
     * Collects every direct canvas child in CANVAS scope with no group color. Metadata children
     * are skipped silently, and top-level groups become canvas groups.
     */
    private List<DrawingElement> parseCanvas(XmlObject canvasObject) {
        List<DrawingElement> elements = new ArrayList<>();
        try (XmlCursor canvasCursor = canvasObject.newCursor()) {
            canvasCursor.selectPath("./*");
            while (canvasCursor.toNextSelection()) {
                XmlObject canvasChild = canvasCursor.getObject();
                appendContent(canvasChild, recognize(canvasChild), Scope.CANVAS, null, elements);
            }
        }
        return elements;
    }

    /**
     * Builds a nested grpSp from its grpSpPr transform and its children. Any failure makes the
     * whole nested group null: a missing or unreadable grpSpPr, a throw further down, or a single
     * child shape that parseElement returns as null. Deeper groups and pictures recurse through
     * appendContent in GROUP scope, and no group fill color is passed down to them.
     */
    private @Nullable ShapeGroup parseNested(XmlObject shapeObject) {
        try {
            // 1. find grpSpPr for size and position
            XmlObject[] examine = NameSpaceHandler.examineNamespace("wpg", "grpSpPr", shapeObject);
            CTGroupShapeProperties spPr = materialize(examine[0], CTGroupShapeProperties.type,
                                                      CTGroupShapeProperties.class);
            ObjectSizeAndPosition sizeAndPosition = new ObjectSizeAndPosition(spPr.getXfrm());

            // 2. parse shape(s)
            List<DrawingElement> shapes = new ArrayList<>();
            try (XmlCursor wpgCursor = shapeObject.newCursor()) {
                wpgCursor.selectPath("./*");
                while (wpgCursor.toNextSelection()) {
                    XmlObject groupChild = wpgCursor.getObject();
                    ContentKind contentKind = recognize(groupChild);
                    if (contentKind == ContentKind.SHAPE) {
                        SimpleShape contentShape = parseElement(groupChild, documentProperties, part, parent, null);
                        if (contentShape == null) {
                            return null;
                        }
                        contentShape.getBoundsShape();
                        shapes.add(contentShape);
                    } else if (contentKind != ContentKind.GROUP_PROPERTIES) {
                        appendContent(groupChild, contentKind, Scope.GROUP, null, shapes);
                    }
                }
            }

            return DrawingShapeGroupParser.createNestedGroup(shapes, sizeAndPosition);
        } catch (Throwable t) {
            Util.LOGGER.error(t);
            return null;
        }
    }

    /**
     * Classifies an element by namespace URI and local name only. The wps, wpg and wpc URIs come
     * from NameSpaceHandler, while the picture, diagram and chart namespaces are taken from the
     * XmlBeans schema types. A null name yields UNKNOWN.
     */
    private static ContentKind recognize(XmlObject drawingObject) {
        QName qName;
        try (XmlCursor cursor = drawingObject.newCursor()) {
            qName = cursor.getName();
        }
        if (qName == null) {
            return ContentKind.UNKNOWN;
        }
        String namespace = qName.getNamespaceURI();
        String localPart = qName.getLocalPart();
        if (NameSpaceHandler.getNamespaceURI("wps").equals(namespace)) {
            return "wsp".equals(localPart) ? ContentKind.SHAPE : ContentKind.UNKNOWN;
        }
        if (NameSpaceHandler.getNamespaceURI("wpg").equals(namespace)) {
            return switch (localPart) {
                case "wgp" -> ContentKind.GROUP;
                case "grpSp" -> ContentKind.NESTED_GROUP;
                case "grpSpPr" -> ContentKind.GROUP_PROPERTIES;
                case "cNvPr", "cNvGrpSpPr" -> ContentKind.GROUP_METADATA;
                default -> ContentKind.UNKNOWN;
            };
        }
        if (NameSpaceHandler.getNamespaceURI("wpc").equals(namespace)) {
            return switch (localPart) {
                case "wpc" -> ContentKind.CANVAS;
                case "bg", "whole", "cNvCanvasPr", "extLst" -> ContentKind.CANVAS_METADATA;
                default -> ContentKind.UNKNOWN;
            };
        }
        if (CTPicture.type.getName().getNamespaceURI().equals(namespace) && "pic".equals(localPart)) {
            return ContentKind.PICTURE;
        }
        if (CTRelIds.type.getName().getNamespaceURI().equals(namespace) && "relIds".equals(localPart)) {
            return ContentKind.DIAGRAM;
        }
        if (CTRelId.type.getName().getNamespaceURI().equals(namespace) && "chart".equals(localPart)) {
            return ContentKind.CHART;
        }
        return ContentKind.UNKNOWN;
    }

    /**
     * Returns the object itself when XmlBeans has already typed it as T. Otherwise the generic
     * object is reserialized with xmlText and reparsed against schemaType, using a new XmlOptions
     * built from POI's default options. Parse failures surface as XmlException.
     */
    private static <T extends XmlObject> @Nonnull T materialize(XmlObject xmlObject, SchemaType schemaType,
                                                               Class<T> targetType) throws XmlException {
        if (targetType.isInstance(xmlObject)) {
            return targetType.cast(xmlObject);
        }
        return targetType.cast(schemaType.getTypeSystem().parse(xmlObject.xmlText(), schemaType,
                                                                new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS)));
    }

    /**
     * Categories produced by recognize. GROUP_PROPERTIES is consumed by the group parsers and has
     * no case of its own in appendContent.
     */
    private enum ContentKind {
        SHAPE,
        PICTURE,
        GROUP,
        NESTED_GROUP,
        CANVAS,
        DIAGRAM,
        CHART,
        GROUP_PROPERTIES,
        GROUP_METADATA,
        CANVAS_METADATA,
        UNKNOWN
    }

    /**
     * The container an element sits in, which decides which kinds appendContent accepts. ROOT is
     * the graphicData child, GROUP a wpg group and CANVAS a wpc canvas.
     */
    private enum Scope {
        ROOT,
        GROUP,
        CANVAS
    }


    /**
     * Builds a SimpleShape from a wps shape, or returns null when the shape has no spPr. Order
     * matters: the shape style is applied before applyObjectDefaults, and textbox handling may
     * replace the element, so the parent's wrapping and background flags are copied last onto the
     * final object. An XmlException is logged and whatever was built so far is returned, possibly
     * without those flags.
     */
    private static @Nullable SimpleShape parseElement(XmlObject shapeObject,
                                                      DocumentProperties documentProperties,
                                                      IBody part,
                                                      DrawingElement parent,
                                                      @Nullable java.awt.Color groupColor) {
        SimpleShape drawingElement = null;
        XmlObject[] examine = NameSpaceHandler.examineNamespace("wps", "spPr", shapeObject);
        try {
            if (examine.length > 0) {
                // properties of shape
                CTShapeProperties spPr = materialize(examine[0], CTShapeProperties.type, CTShapeProperties.class);
                drawingElement = DrawingShapeParser.createFromProperties(spPr, documentProperties);

                // The shape's fill becomes the group color only when the shape declares grpFill
                // and the enclosing group supplied a color.
                if (spPr.isSetGrpFill() && groupColor != null) {
                    drawingElement.setBgColor(groupColor);
                }

                // properties of text
                examine = NameSpaceHandler.examineNamespace("wps", "bodyPr", shapeObject);

                if (examine.length > 0) {
                    CTTextBodyProperties bodyPr = materialize(examine[0], CTTextBodyProperties.type,
                                                              CTTextBodyProperties.class);
                    drawingElement.setContentProperties(new ShapeBodyProperties(bodyPr));

                    // autoresize
                    boolean autoSize = bodyPr.isSetSpAutoFit();
                    drawingElement.setAutoFit(autoSize);
                }

                java.awt.Color fontColor = null;
                examine = NameSpaceHandler.examineNamespace("wps", "style", shapeObject);
                if (examine.length > 0) {
                    CTShapeStyle shapeStyle = materialize(examine[0], CTShapeStyle.type, CTShapeStyle.class);
                    // The font color returned by the style is handed to the textbox parser below;
                    // without a style it stays null.
                    fontColor = DrawingStyleResolver.applyShapeStyle(drawingElement, shapeStyle, documentProperties);
                }

                DrawingStyleResolver.applyObjectDefaults(drawingElement, documentProperties);

                examine = NameSpaceHandler.examineNamespace("wps", "txbx", shapeObject);
                if (examine.length > 0) {
                    //textbox data
                    CTTextbox textbox = materialize(examine[0], CTTextbox.type, CTTextbox.class);
                    // handleTextboxData returns the element to use from here on, so the result
                    // replaces drawingElement.
                    drawingElement = LegacyVmlDrawingParser.handleTextboxData(textbox, drawingElement, documentProperties,
                                                                              fontColor, part);
                }

                drawingElement.setTextWrapping(parent.getTextWrapping());
                drawingElement.setTextWrappingSide(parent.getTextWrappingSide());

                drawingElement.setBackground(parent.isBackground());
            }
        } catch (XmlException ex) {
            Util.LOGGER.error(ex);
        }

        return drawingElement;
    }

    /**
     * Keeps failed or empty children out of the content list.
     */
    private static void addIfPresent(List<DrawingElement> elements, @Nullable DrawingElement element) {
        if (element != null) {
            elements.add(element);
        }
    }

    /**
     * Placeholder used when nothing renderable was found: a rectangle of the drawing's size with
     * rotation 0, scale 1 on both axes and no reflection.
     */
    private static SimpleShape createMissingContentPlaceholder(Drawing drawing) {
        SimpleShape fallback = new SimpleShape(SimpleShape.ShapeType.rect.name(),
                                               new Rectangle2D.Double(0, 0, drawing.getWidth(), drawing.getHeight()),
                                               0.0, 1.0, 1.0, DrawingReflection.NONE);
        // In unit coordinates the path traces all four edges of the square plus both diagonals,
        // which gives a boxed red cross.
        Path2D.Double path = new Path2D.Double();
        path.moveTo(0, 0);
        path.lineTo(1, 1);
        path.lineTo(1, 0);
        path.lineTo(0, 1);
        path.lineTo(1, 1);
        path.moveTo(1, 0);
        path.lineTo(0, 0);
        path.lineTo(0, 1);
        fallback.addMultiLine(path);
        fallback.getBasicStrokeData().setBorderColor(java.awt.Color.RED);
        return fallback;
    }
}
