/*
 * Converts legacy VML content of Word documents into the renderer's Drawing model. The sources are
 * object and picture elements, paragraph text frames, text boxes and watermark text.
 * createObjectDrawing and createPictureDrawing walk the direct children with an XmlCursor. Each
 * VML element goes to VmlObject, which fills one shared DrawingContent. Anchors, wrapping, overlap
 * and z-order are then copied from that content into a new Drawing, and a single content element
 * is chosen. handleShapeStyle turns the CSS-like style attribute into size, position and anchors,
 * and getWatermarkRenderFont sizes a font to fit a given height and width.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.TextFrame;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.TablePanel;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.DimensionDefinition;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.ParagraphFactory;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.table.TableFactory;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.vml.VmlObject;
import com.inet.docx.view.drawing.vml.VmlShapeConverter;
import com.inet.docx.xwpf.usermodel.XWPFSDTimpl;
import com.microsoft.schemas.office.office.impl.CTOLEObjectImpl;
import com.microsoft.schemas.vml.CTArc;
import com.microsoft.schemas.vml.CTCurve;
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
import com.microsoft.schemas.vml.CTTextbox;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTControl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTxbxContent;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.w3c.dom.Node;

/**
 * Handles VML and OLE image operations.
 */
final class LegacyVmlDrawingParser {

    /**
     * Namespace that a wrap child element must carry for hasExplicitWordWrapAnchor to accept it; a
     * wrap element in any other namespace is ignored.
     */
    private static final String WORD_VML_NAMESPACE = "urn:schemas-microsoft-com:office:word";

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private LegacyVmlDrawingParser() {
    }

    /**
     * Wraps a framed paragraph into a Drawing whose content is a borderless rectangle text box
     * with that paragraph as its only element. A missing x, y, width or height counts as 0. For
     * example, height 200 with rule AT_LEAST gives automaticHeight false and minimumHeight true. A
     * null, zero or non-finite height always gives automaticHeight, whatever the rule says.
     */
    static Drawing convertTextFrame(ParagraphData content, TextFrame textFrame) {
        List<DocumentElement> sourceModel = new ArrayList<>();
        sourceModel.add(content);

        double x = textFrame.getX() != null ? textFrame.getX().doubleValue() : 0;
        double y = textFrame.getY() != null ? textFrame.getY().doubleValue() : 0;
        // The last Anchor argument marks the vertical axis, which is the same position
        // createAnchor fills with its vertical flag. The vertical anchor therefore gets true and
        // the horizontal one false.
        Anchor verticalAnchor = new Anchor(textFrame.getVerticalAnchor(), textFrame.getVerticalAlign(), y, false, true);
        Anchor horizontalAnchor = new Anchor(textFrame.getHorizontalAnchor(), textFrame.getHorizontalAlign(), x, false,
                                             false);
        double width = textFrame.getWidth() != null ? textFrame.getWidth().doubleValue() : 0;
        double height = textFrame.getHeight() != null ? textFrame.getHeight().doubleValue() : 0;
        Drawing drawing = new Drawing(new DimensionDefinition(width), new DimensionDefinition(height),
                                      content.getMarkerRenderFont(), verticalAnchor, horizontalAnchor);
        drawing.setTextWrapping(textFrame.getTextWrap());
        // The rectangle starts at 0,0 because the Drawing's anchors already carry the frame
        // position; the shape only needs the frame size.
        SimpleShape shape = new SimpleShape("rect", new Rectangle2D.Double(0, 0, width, height));
        // Zero border width and painting disabled, so the frame draws no outline around the text.
        shape.getBasicStrokeData().setBorderLineWidth(0.0);
        shape.getBasicStrokeData().setPaintBorders(false);
        STHeightRule.Enum heightRule = textFrame.getHeightRule();
        // A height counts as usable only if it is present, finite and greater than zero; otherwise
        // the frame must grow with its content.
        boolean hasValidHeight = textFrame.getHeight() != null && Double.isFinite(textFrame.getHeight())
                && textFrame.getHeight() > 0;
        boolean automaticHeight = !hasValidHeight || heightRule == STHeightRule.AUTO;
        boolean minimumHeight = hasValidHeight && heightRule == STHeightRule.AT_LEAST;

        TextBoxShape textBox = new TextBoxShape(shape, sourceModel);
        // A null width is passed as true here, so the text box is told the width was not given,
        // while a width of 0 from a present value is passed as false.
        textBox.configureParagraphFrameSize(textFrame.getWidth() == null, automaticHeight, minimumHeight);
        drawing.setContent(textBox);
        return drawing;
    }

    /**
     * Builds a Drawing from the direct children of an object element. Shapes and rectangles are
     * filled into the shared content by VmlObject, and an OLE child records its id, program id,
     * shape id, type and draw aspect. Shapetypes are skipped, an ActiveX control is kept for
     * later, and any other child is logged. The content is then chosen in this order: an Excel
     * sheet not shown as an icon becomes a TablePanel, then the ActiveX control, then the image
     * key, then a single element, then a ShapeGroup. With nothing found, the error is logged and
     * the Drawing is returned without content.
     */
    static ParagraphElement createObjectDrawing(CTObject object, IBody part, DocumentProperties documentProperties ) {
        DrawingContent content = new DrawingContent();
        CTControl control = null;
        XmlCursor cursor = object.newCursor();
        try {
            cursor.selectPath("./*");
            while (cursor.toNextSelection()) {
                XmlObject child = cursor.getObject();
                if (child instanceof CTShape shape) {
                    // The wrap anchors are checked on the raw DOM before VmlObject runs, so the
                    // later decision depends only on the XML and not on what VmlObject set.
                    boolean hasHorizontalWrapAnchor = hasExplicitWordWrapAnchor(shape, "anchorx");
                    boolean hasVerticalWrapAnchor = hasExplicitWordWrapAnchor(shape, "anchory");
                    // A separate DrawingContent receives the style parse, so its anchors can be
                    // copied over selectively without disturbing the shared content.
                    DrawingContent styleContent = new DrawingContent();
                    handleShapeStyle(shape.getStyle(), documentProperties, styleContent, shape.getCoordsize(),
                                     shape.getCoordorigin());
                    new VmlObject(shape).createVmlObject(content, part, documentProperties, null);
                    // Anchors parsed from the style replace the ones VmlObject set, unless the
                    // wrap element names its own anchorx or anchory. In that case the value
                    // VmlObject produced is kept.
                    if (!hasHorizontalWrapAnchor) {
                        content.setHorizontalAnchor(styleContent.getHorizontalAnchor());
                    }
                    if (!hasVerticalWrapAnchor) {
                        content.setVerticalAnchor(styleContent.getVerticalAnchor());
                    }
                    // The image data list is read only as a fallback, when VmlObject did not
                    // already set an image key.
                    if (content.getImageKey() == null) {
                        handleImageData(shape.getImagedataList(), content, shape.getId());
                    }
                } else if (child instanceof CTOLEObjectImpl oleObject) {
                    content.setOleObject(oleObject.getId(), oleObject.getProgID(), oleObject.getShapeID(), oleObject.getType(),
                                         oleObject.getDrawAspect());
                } else if (child instanceof CTRect rectangle) {
                    new VmlObject(rectangle).createVmlObject(content, part, documentProperties, null);
                } else if (child instanceof CTShapetype) {
                    // shape types are skipped here
                } else if (child instanceof CTControl activeXControl) {
                    // If several controls appear, the last one in document order is used.
                    control = activeXControl;
                } else {
                    Util.LOGGER.error(object);
                    Util.LOGGER.error("Unhandled data " + child.getClass().getName() + "!");
                }
            }
        } finally {
            // Disposing in finally releases the XmlBeans cursor even when a child conversion
            // throws.
            cursor.dispose();
        }
        DrawingContent.OleObjectData oleData = content.getOleData();
        // The control is built after the loop so that it receives the content with all shapes and
        // OLE data already applied.
        DrawingElement activeXContent = control == null ? null : ActiveXControlParser.createControl(control, part, documentProperties, content);
        Drawing drawing = new Drawing(content.getWidth(), content.getHeight(), null, content.getVerticalAnchor(),
                                      content.getHorizontalAnchor());
        drawing.setzOrder(content.getzIndex());
        drawing.setTextWrapping(content.getTextWrapping());
        drawing.setTextWrappingSide(content.getTextWrappingSide());
        drawing.setWrappingPolygon(content.getWrappingPolygon());
        drawing.setTextWrappingInsets(content.getWrappingInsets());
        drawing.setAllowOverlap(content.isAllowOverlap());
        drawing.setLayoutInCell(content.isLayoutInCell());
        List<DrawingElement> elements = content.getContent();
        // An embedded Excel sheet whose draw aspect is an icon falls through to the ActiveX, image
        // or shape branches instead of being rendered as a table.
        if (oleData != null && oleData.isExcelSheet() && !oleData.displayAsIcon()) {
            // The workbook part is looked up by the OLE relationship key recorded by setOleObject
            // during the loop.
            PackagePart workbookPart = documentProperties.getWorkbookReference(oleData.getOleRefKey());
            WorkbookAnalyzer analyzer = new WorkbookAnalyzer(workbookPart, content, documentProperties);
            drawing.setContent(new TablePanel(analyzer.getTable(),
                                              new Rectangle2D.Double(0, 0, content.getWidth().getValue(), content.getHeight().getValue()),
                                              content.getRotation(), 1.0, 1.0));
        } else if (activeXContent != null) {
            drawing.setContent(activeXContent);
        } else if (content.getImageKey() != null) {
            drawing.setContent(new PictureElement(new Rectangle2D.Double(0, 0, content.getWidth().getValue(), content.getHeight().getValue()),
                                                  content.getRotation(), 1.0, 1.0,
                                                  DocumentProperties.imageReferenceKey(content.getImageKey(), documentProperties.getCurrentPartName()),
                                                  null));
        } else if (elements.size() == 1) {
            drawing.setContent(elements.get(0));
        } else if (!elements.isEmpty()) {
            Rectangle2D bounds = new Rectangle2D.Double(0, 0, content.getWidth().getValue(), content.getHeight().getValue());
            drawing.setContent(new ShapeGroup(bounds, elements));
        } else {
            Util.LOGGER.error("Unhandled content!");
        }
        return drawing;
    }

    /**
     * Scans only the direct DOM children of the shape. Among them it looks for a wrap element in
     * the Word VML namespace, and if several exist the last one wins. The result is true only when
     * the named attribute exists and is not blank, so anchorx set to a single space gives false,
     * just as a missing wrap element does.
     */
    private static boolean hasExplicitWordWrapAnchor(CTShape shape, String attributeName) {
        Node wrap = null;
        Node parent = shape.getDomNode();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && "wrap".equals(child.getLocalName())
                    && WORD_VML_NAMESPACE.equals(child.getNamespaceURI())) {
                wrap = child;
            }
        }
        if (wrap == null || wrap.getAttributes() == null) {
            return false;
        }
        Node attribute = wrap.getAttributes().getNamedItem(attributeName);
        return attribute != null && attribute.getNodeValue() != null && !attribute.getNodeValue().trim().isEmpty();
    }

    /**
     * Builds a Drawing from a picture element using parseDrawingContent. Unlike
     * createObjectDrawing, parsed elements take precedence over an image key here. An empty result
     * without an image key leaves the Drawing without content and logs nothing.
     */
    static Drawing createPictureDrawing(CTPicture picture, IBody part, DocumentProperties documentProperties) {
        DrawingContent content = parseDrawingContent(picture, part, documentProperties, null);
        Drawing drawing = new Drawing(content.getWidth(), content.getHeight(), null, content.getVerticalAnchor(),
                                      content.getHorizontalAnchor());
        drawing.setzOrder(content.getzIndex());
        drawing.setTextWrapping(content.getTextWrapping());
        drawing.setTextWrappingSide(content.getTextWrappingSide());
        drawing.setWrappingPolygon(content.getWrappingPolygon());
        drawing.setTextWrappingInsets(content.getWrappingInsets());
        drawing.setAllowOverlap(content.isAllowOverlap());
        drawing.setLayoutInCell(content.isLayoutInCell());
        List<DrawingElement> elements = content.getContent();
        // One element is used directly; several are wrapped in a ShapeGroup whose bounds span the
        // full content size starting at 0,0.
        if (elements.size() == 1) {
            drawing.setContent(elements.get(0));
        } else if (!elements.isEmpty()) {
            Rectangle2D bounds = new Rectangle2D.Double(0, 0, content.getWidth().getValue(), content.getHeight().getValue());
            drawing.setContent(new ShapeGroup(bounds, elements));
        } else if (content.getImageKey() != null) {
            drawing.setContent(new PictureElement(new Rectangle2D.Double(0, 0, content.getWidth().getValue(), content.getHeight().getValue()),
                                                  content.getRotation(), 1.0, 1.0, DocumentProperties.imageReferenceKey(content.getImageKey(),
                                                                                                                        documentProperties.getCurrentPartName()),
                                                  null));
        }
        return drawing;
    }

    /**
     * Parses the direct children of a VML container in two passes. The first pass handles every
     * shapetype before any other child, whatever their order in the XML, so each shapetype is
     * processed before a shape that may refer to it. The second pass handles the remaining
     * elements, and createVmlChild ignores shapetypes, so none is processed twice. groupContent is
     * passed through unchanged for children of a group and may be null at top level.
     */
    static DrawingContent parseDrawingContent(XmlObject object, IBody part, DocumentProperties documentProperties, @Nullable DrawingContent groupContent) {
        DrawingContent content = new DrawingContent();
        XmlCursor cursor = object.newCursor();
        try {
            cursor.selectPath("./*");
            while (cursor.toNextSelection()) {
                XmlObject child = cursor.getObject();
                if (child instanceof CTShapetype shapeType) {
                    new VmlObject(shapeType).createVmlObject(content, part, documentProperties, groupContent);
                }
            }
        } finally {
            cursor.dispose();
        }
        // A fresh cursor is needed because the first one was disposed after the first pass.
        cursor = object.newCursor();
        try {
            cursor.selectPath("./*");
            while (cursor.toNextSelection()) {
                createVmlChild(cursor.getObject(), content, part, documentProperties, groupContent);
            }
        } finally {
            cursor.dispose();
        }
        return content;
    }

    /**
     * Maps ten VML element types (shape, group, rect, oval, roundrect, image, line, arc, curve,
     * polyline) to a VmlObject and lets it write into the shared content. Any other element,
     * shapetypes included, is ignored silently.
     */
    private static void createVmlChild(XmlObject child, DrawingContent content, IBody part, DocumentProperties documentProperties,
                                       @Nullable DrawingContent groupContent) {
        VmlObject vmlObject = null;
        if (child instanceof CTShape shape) {
            vmlObject = new VmlObject(shape);
        } else if (child instanceof CTGroup group) {
            vmlObject = new VmlObject(group);
        } else if (child instanceof CTRect rectangle) {
            vmlObject = new VmlObject(rectangle);
        } else if (child instanceof CTOval oval) {
            vmlObject = new VmlObject(oval);
        } else if (child instanceof CTRoundRect roundRectangle) {
            vmlObject = new VmlObject(roundRectangle);
        } else if (child instanceof CTImage image) {
            vmlObject = new VmlObject(image);
        } else if (child instanceof CTLine line) {
            vmlObject = new VmlObject(line);
        } else if (child instanceof CTArc arc) {
            vmlObject = new VmlObject(arc);
        } else if (child instanceof CTCurve curve) {
            vmlObject = new VmlObject(curve);
        } else if (child instanceof CTPolyLine polyline) {
            vmlObject = new VmlObject(polyline);
        }
        if (vmlObject != null) {
            vmlObject.createVmlObject(content, part, documentProperties, groupContent);
        }
    }

    /**
     * Registers each image data entry that has a relationship id, calling setImage in list order
     * with the entry title and the owning shape id. It returns false only for an empty list. With
     * at least one entry it returns true, even when every entry lacked an id and was only logged.
     */
    static boolean handleImageData(List<CTImageData> imageDataList, DrawingContent content, String shapeId) {
        if (imageDataList.isEmpty()) {
            return false;
        }
        for (CTImageData imageData : imageDataList) {
            String referenceId = getImageReferenceId(imageData);
            if (!referenceId.isEmpty()) {
                content.setImage(referenceId, imageData.getTitle(), shapeId);
            } else {
                Util.LOGGER.warn("Invalid OOXML VML image data without relationship id. Fallback: skip image reference");
            }
        }
        return true;
    }

    /**
     * Reads a VML style attribute into the content. coordsize and coordorigin are used only when
     * each parses to exactly two numbers. An empty style sets 1000 by 1000 unitless and sets
     * nothing else. Plain keys such as position-vertical take precedence over their mso- prefixed
     * forms. For example, position:absolute with margin-left:10pt and no horizontal relative gives
     * a horizontal anchor relative to the margin with alignment absolute.
     */
    @SuppressFBWarnings( value = "UNSAFE_HASH_EQUALS", justification = "simple string check, no secure hash check" )
    static void handleShapeStyle(@Nullable String shapeStyle, DocumentProperties documentProperties, DrawingContent content,
                                 @Nullable String coordinateSize, @Nullable String coordinateOrigin) {
        if (coordinateSize != null && !coordinateSize.trim().isEmpty()) {
            int[] values = VmlShapeConverter.convertValues(coordinateSize);
            if (values.length == 2) {
                content.setCoordinateSize(new Point2D.Double(values[0], values[1]));
            }
        }
        if (coordinateOrigin != null && !coordinateOrigin.trim().isEmpty()) {
            int[] values = VmlShapeConverter.convertValues(coordinateOrigin);
            if (values.length == 2) {
                content.setCoordinateOrigin(new Point2D.Double(values[0], values[1]));
            }
        }
        Map<String, String> style = DrawingStyleResolver.getStyleInformation(shapeStyle, documentProperties.getSettings().getListSeparator());
        if (style.isEmpty()) {
            content.setWidth(new DimensionDefinition(new UnitNumber(1000, UnitNumber.Unit.NONE)));
            content.setHeight(new DimensionDefinition(new UnitNumber(1000, UnitNumber.Unit.NONE)));
            return;
        }
        // Top and left offsets are honoured only when a position other than static is given.
        // Without a position key both become 0.
        boolean ignorePosition = style.get( "position" ) == null || style.get("position").equalsIgnoreCase("static");
        // Inside and outside horizontal alignment depend on the page side, so an explicit left
        // offset is discarded for them.
        boolean ignoreLeft = "inside".equalsIgnoreCase(style.get( "mso-position-horizontal" ))
                            || "outside".equalsIgnoreCase(style.get( "mso-position-horizontal" ));

        content.setTop(ignorePosition ? 0 : ParseOperations.handleValues(style.get("top")));
        content.setLeft(ignorePosition || ignoreLeft ? 0 : ParseOperations.handleValues(style.get("left")));
        if (style.get("width") == null) {
            content.setWidth(new DimensionDefinition(new UnitNumber(1000, UnitNumber.Unit.NONE)));
        } else {
            // Width and height strings are handed to UnitNumber with 15.0 as its second argument.
            // A missing value falls back to 1000 unitless, as in the empty-style case.
            content.setWidth(new DimensionDefinition(new UnitNumber(style.get("width"), 15.0)));
        }
        if (style.get("height") == null) {
            content.setHeight(new DimensionDefinition(new UnitNumber(1000, UnitNumber.Unit.NONE)));
        } else {
            content.setHeight(new DimensionDefinition(new UnitNumber(style.get("height"), 15.0)));
        }
        // Rotation and z-index are parsed directly, so a non-numeric value there throws
        // NumberFormatException out of this method.
        content.setRotation(style.get("rotation") != null ? Double.parseDouble(style.get("rotation")) : 0.0);
        content.setReflection(style.get("flip"));
        content.setzIndex(style.get("z-index") != null ? Long.parseLong(style.get("z-index")) : 0);
        // Insets take top, left, bottom, right in that order; each distance is rounded to the
        // nearest int and a missing one is 0.
        content.setWrappingInsets(new Insets(parseWrappingDistance(style.get("mso-wrap-distance-top")),
                                             parseWrappingDistance(style.get("mso-wrap-distance-left")),
                                             parseWrappingDistance(style.get("mso-wrap-distance-bottom")),
                                             parseWrappingDistance(style.get("mso-wrap-distance-right"))
                                  ));

        String vertical = style.get("position-vertical") != null ? style.get("position-vertical") : style.get("mso-position-vertical");
        String horizontal = style.get("position-horizontal") != null ? style.get("position-horizontal") : style.get("mso-position-horizontal");
        String verticalRelative = style.get("position-vertical-relative") != null ? style.get("position-vertical-relative") : style.get("mso-position-vertical-relative");
        String horizontalRelative = style.get("position-horizontal-relative") != null ? style.get("position-horizontal-relative") : style.get("mso-position-horizontal-relative");
		// A page relation that comes only from the mso- key is dropped for static shapes. For
		// example, position:static with mso-position-vertical-relative:page yields a null
		// relative, and createAnchor then returns no vertical anchor because the position is not
		// absolute.
		if ("page".equalsIgnoreCase(verticalRelative) && style.get("position-vertical-relative") == null
				&& style.get("position") != null && style.get("position").equalsIgnoreCase("static")) {
            verticalRelative = null; // static position without an explicit position-vertical-relative
        }
		if ("page".equalsIgnoreCase(horizontalRelative) && style.get("position-horizontal-relative") == null
				&& style.get("position") != null && style.get("position").equalsIgnoreCase("static")) {
            horizontalRelative = null; // static position without an explicit position-horizontal-relative
        }

        // The absolute flag is an exact, case-sensitive match on absolute; any other position
        // value, or none, counts as relative.
        content.setVerticalAnchor(createAnchor(vertical, verticalRelative, style.get("margin-top"), true, "absolute".equals( style.get( "position" ))));
        content.setHorizontalAnchor(createAnchor(horizontal, horizontalRelative, style.get("margin-left"), false, "absolute".equals( style.get( "position" ))));
    }

    /**
     * Converts a wrap distance style value to whole units by rounding, for example 4.6 gives 5. A
     * null value gives 0.
     */
    private static int parseWrappingDistance(@Nullable String value) {
        return value == null ? 0 : (int)Math.round(ParseOperations.handleValues(value));
    }

    /**
     * Returns null when no relative reference is given and the position is not absolute. An
     * absolute position without a reference defaults to paragraph vertically and margin
     * horizontally. A missing alignment defaults to absolute for absolute positions, and otherwise
     * to top or left. The offset comes from pointValue through ParseOperations.handleValues.
     */
    static Anchor createAnchor(String alignment, String relative, String pointValue, boolean vertical, boolean absolute) {
        String reference = relative;
        if (reference == null) {
            if (!absolute) {
                return null;
            }
            reference = vertical ? "paragraph" : "margin";
        }
		String defaultAlignment = absolute ? "absolute" : (vertical ? "top" : "left");
        String resolvedAlignment = alignment == null ? defaultAlignment : alignment;
        return new Anchor( reference, resolvedAlignment, ParseOperations.handleValues(pointValue ) , false, vertical);
    }

    /**
     * Convenience form that always scales the text to the given width.
     */
    static RenderFont getWatermarkRenderFont(String text, DocumentProperties documentProperties, Map<String, String> textInformation, float height, float length ) {
        return getWatermarkRenderFont(text, documentProperties, textInformation, height, length, true );
    }

    /**
     * Builds the font for watermark text from CSS-like text properties. font-size is divided by
     * 20, so a value of 720 gives 36. A missing family falls back to the minor Latin font of the
     * style defaults. When the size is 1 or less, a binary search finds the size whose row height
     * fits the available height. Finally the widest row sets the horizontal scale: with length 400
     * and a widest row of 200 the scale is 2.0. With fitWidth false or a zero text length the
     * scale stays 1.
     */
    static RenderFont getWatermarkRenderFont(String text, DocumentProperties documentProperties, Map<String, String> textInformation, float height, float length, boolean fitWidth ) {
        float fontSize = (float)(ParseOperations.handleValues(textInformation.get("font-size"))/20.0);
        String fontName = textInformation.get("font-family");
        if (fontName != null) {
            fontName = normalizeFontFamily(fontName);
            fontName = documentProperties.getCaseSensitiveFontName(fontName);
        } else {
            fontName = documentProperties.getStyleDefaults().getMinorLatinFont();
        }
        int fontStyle = isBoldFontWeight(textInformation.get("font-weight")) ? Font.BOLD : Font.PLAIN;
        String fontStyleValue = textInformation.get("font-style");
        if ("italic".equalsIgnoreCase(fontStyleValue) || "oblique".equalsIgnoreCase(fontStyleValue)) {
            fontStyle |= Font.ITALIC;
        }
        boolean smallCaps = "small-caps".equalsIgnoreCase(textInformation.get("font-variant"));
        String decoration = textInformation.get("text-decoration");
        boolean underlineEnabled = containsCssToken(decoration, "underline");
        boolean strikethrough = containsCssToken(decoration, "line-through");
        LineProperties underline = underlineEnabled ? new LineProperties(null, LineStyle.SINGLE, false, 0, 0) : null;
        // Rows are split on newline so that both the height per row and the widest row can be
        // computed.
        String[] rows = text.split("\n");
        RenderFont renderFont;
        if (fontSize <= 1) {
            // The available height is shared equally among the rows, so 300 over three rows leaves
            // 100 for each row.
            height /= rows.length;
            float min = 10;
            float max = 600;

            renderFont = new RenderFont(fontName, min, fontStyle, underline, strikethrough, false, smallCaps, 0.0, 1.0, 0);
            // The search runs between sizes 10 and 600 for at most 64 steps. It stops early when
            // the corrected row height is within 2 of the target, or when the interval narrows
            // below 0.01.
            for (int iteration = 0; iteration < 64; iteration++) {
                float current = (min + max)/2.0f;
                renderFont = new RenderFont(fontName, current, fontStyle, underline, strikethrough, false, smallCaps, 0.0, 1.0, 0);
                // Called before the row height of the new font is read; its returned layouter is
                // not used here.
                documentProperties.getLayouter(renderFont);
                double calculatedHeight = renderFont.getRenderDimensions().getRowHeight() - 20;// fixed correction of the row height
                // A target taller than the measured row means the font is still too small, so the
                // lower bound moves up; otherwise the upper bound moves down.
                if (height > calculatedHeight) {
                    min = current;
                } else {
                    max = current;
                }
                if (Math.abs(height - calculatedHeight) < 2 || max - min < 0.01f) {
                    break;
                }
            }
        } else {
            renderFont = new RenderFont(fontName, fontSize, fontStyle, underline, strikethrough, false, smallCaps, 0.0, 1.0, 0);
        }
        StringLayouter layouter = documentProperties.getLayouter(renderFont);
        float textLength = 0;
        for ( String row : rows ) {
            textLength = Math.max(textLength, (float)layouter.getTextLength( row ));
        }
        double textScale = fitWidth && textLength > 0 ? length /textLength : 1;
        // A new font is created so that the searched size and the computed horizontal scale are
        // combined in one result.
        return new RenderFont(fontName, renderFont.getFontSize(), fontStyle, underline, strikethrough, false, smallCaps, 0.0, textScale, 0);
    }

    /**
     * Reduces a CSS font-family list to its first name: the part before the first comma is taken,
     * one trailing semicolon is removed, and matching single or double quotes are stripped. For
     * example, 'Arial Black', sans-serif gives Arial Black, and Calibri; gives Calibri.
     */
    private static String normalizeFontFamily(String definition) {
        String fontName = definition;
        int comma = fontName.indexOf(',');
        if (comma >= 0) {
            fontName = fontName.substring(0, comma);
        }
        fontName = fontName.trim();
        if (fontName.endsWith(";")) {
            fontName = fontName.substring(0, fontName.length() - 1).trim();
        }
        if (fontName.length() >= 2) {
            char first = fontName.charAt(0);
            char last = fontName.charAt(fontName.length() - 1);
            if (first == last && (first == '\'' || first == '"')) {
                fontName = fontName.substring(1, fontName.length() - 1).trim();
            }
        }
        return fontName;
    }

    /**
     * Treats bold, bolder, or any number of 500 and above as bold, ignoring surrounding spaces and
     * case. For example, 600 gives true and 400 gives false. normal, lighter, null and other
     * non-numeric text give false.
     */
    private static boolean isBoldFontWeight(@Nullable String value) {
        if (value == null) {
            return false;
        }
        String normalized = value.trim();
        if ("bold".equalsIgnoreCase(normalized) || "bolder".equalsIgnoreCase(normalized)) {
            return true;
        }
        try {
            return Integer.parseInt(normalized) >= 500;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Matches the token against whitespace-separated parts, ignoring case. For example, underline
     * line-through contains both tokens, while underlined does not contain underline.
     */
    private static boolean containsCssToken(@Nullable String value, String token) {
        if (value == null) {
            return false;
        }
        for (String part : value.trim().split("\\s+")) {
            if (token.equalsIgnoreCase(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the children of a text box into document elements. Paragraphs and tables are read
     * directly, and the body elements of structured document tags are unpacked. A default font
     * color fills only text rows of direct paragraphs that have no color of their own, so
     * paragraphs inside document tags keep theirs. Fields are then resolved, and the result
     * carries the shape's content properties.
     */
    static TextBoxShape handleTextboxData(CTTextbox textBox, SimpleShape shape, DocumentProperties documentProperties, @Nullable Color defaultFontColor, IBody part) {
        CTTxbxContent textBoxContent = textBox.getTxbxContent();
        List<DocumentElement> textContent = new ArrayList<>();
        XmlCursor cursor = textBoxContent.newCursor();
        cursor.selectPath("./*");
        while (cursor.toNextSelection()) {
            XmlObject object = cursor.getObject();
            if (object instanceof CTP paragraph) {
                ParagraphData paragraphData = ParagraphFactory.readParagraph(documentProperties, new XWPFParagraph(paragraph, part), false, null);
                if (defaultFontColor != null) {
                    for (ParagraphElement element : paragraphData.getElements()) {
                        if (element instanceof TextRowElement text && text.getColor() == null) {
                            text.setColor(defaultFontColor);
                        }
                    }
                }
                // appendParagraph adds the paragraph to textContent through ParagraphFactory
                // rather than a plain list add.
                ParagraphFactory.appendParagraph(textContent, paragraphData);
            } else if (object instanceof CTTbl table) {
                textContent.add(TableFactory.readTable(new XWPFTable(table, part), documentProperties));
            } else if (object instanceof CTSdtBlock block) {
                XWPFSDTimpl structuredDocumentTag = new XWPFSDTimpl(block, part);
                for (IBodyElement bodyElement : structuredDocumentTag.getBodyElements()) {
                    if (bodyElement instanceof XWPFTable table) {
                        textContent.add(TableFactory.readTable(table, documentProperties));
                    } else {
                        // Every body element of a document tag that is not a table is cast to
                        // XWPFParagraph.
                        ParagraphData paragraphData = ParagraphFactory.readParagraph(documentProperties, (XWPFParagraph)bodyElement, false, null);
                        ParagraphFactory.appendParagraph(textContent, paragraphData);
                    }
                }
            } else {
                Util.LOGGER.error("Unknown Textbox sub element: " + object.getClass().getName());
            }
        }
        cursor.dispose();
        // Field handling runs after all elements have been read, so it works on the complete text
        // box content.
        for (DocumentElement element : textContent) {
            if (element instanceof ParagraphData paragraph) {
                // handleFields is repeated until it returns null, handling one field per call
                // until none remain.
                while (paragraph.handleFields(documentProperties) != null) {
                    // until all fields are handled
                }
            }
        }
        TextBoxShape result = new TextBoxShape(shape, textContent);
        result.setContentProperties(shape.getContentProperties());
        return result;
    }

    /**
     * Looks for the image relationship id in three places: getId2 first, then getId, then the raw
     * id attribute, skipping null or empty values. If none is found it returns an empty string,
     * which handleImageData treats as a missing reference.
     */
    private static String getImageReferenceId(CTImageData imageData) {
        String referenceId = imageData.getId2();
        if (referenceId == null || referenceId.isEmpty()) {
            referenceId = imageData.getId();
        }
        if (referenceId == null || referenceId.isEmpty()) {
            referenceId = Util.readStringAttribute(imageData, "id");
        }
        return referenceId == null ? "" : referenceId;
    }
}
