/*
 * Turns a WordprocessingML drawing element into a Drawing that carries size, anchor position,
 * stacking and text wrapping data. parse takes the first inline child, or the first anchor when no
 * inline exists, and reads the extent in EMU. Only the anchor path goes further: it resolves
 * positions from simplePos, positionH/positionV and any mc:AlternateContent choice, swaps in a
 * percentage size when a relative size is given, and copies the wrapping settings. Position
 * elements that the typed getters miss are found by namespace and re-parsed from their XML text.
 * The Drawing, the anchor and the inline list are returned together in a Result.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.DimensionDefinition;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.utilities.NameSpaceHandler;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;

import java.awt.Insets;
import java.awt.Polygon;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;
import org.apache.xmlbeans.impl.values.XmlObjectBase;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTPosH;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTPosV;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTWrapPath;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;

/**
 * Extracts anchoring, sizing and wrapping information from OOXML drawings.
 */
final class DrawingAnchorParser {

    /**
     * Side length of the coordinate space used by wrap polygon points; scaleWrapCoordinate maps
     * the range 0 to this value onto the drawing's width or height.
     */
    private static final double WRAP_COORDINATE_EXTENT = 21600d;

    /**
     * The relativeFrom attribute has no namespace, so the QName uses an empty namespace URI.
     */
    private static final QName RELATIVEFROM = new QName("", "relativeFrom");

    /**
     * Attributes of the wp14 namespace that hold relative sizes and offsets; their integer values
     * are read with Integer.MIN_VALUE as the marker for a missing attribute.
     */
    private static final QName PCTWIDTH = new QName(NameSpaceHandler.getNamespaceURI("wp14"), "pctWidth");

    private static final QName PCTHEIGHT = new QName(NameSpaceHandler.getNamespaceURI("wp14"), "pctHeight");

    private static final QName PCTPOSVOFFSET = new QName(NameSpaceHandler.getNamespaceURI("wp14"), "pctPosVOffset");

    private static final QName PCTPOSHOFFSET = new QName(NameSpaceHandler.getNamespaceURI("wp14"), "pctPosHOffset");

    private DrawingAnchorParser() {
    }

    /**
     * Needs at least one inline or anchor child. For an inline drawing the Result's anchor is
     * null, width and height stay absolute, and both anchors stay null.
     */
    static Result parse(CTDrawing ctDrawing, RenderFont style) {
        List<CTInline> ctInlines = ctDrawing.getInlineList();
        // An inline child wins: the anchor list is only consulted when the inline list is empty.
        CTAnchor ctAnchor = ctInlines.isEmpty() ? ctDrawing.getAnchorList().get(0) : null;
        CTPositiveSize2D ctExtent = ctAnchor != null ? ctAnchor.getExtent() : ctInlines.get(0).getExtent();
        DimensionDefinition width = new DimensionDefinition(new UnitNumber(ctExtent.getCx(), UnitNumber.Unit.EMU));
        DimensionDefinition height = new DimensionDefinition(new UnitNumber(ctExtent.getCy(), UnitNumber.Unit.EMU));
        Anchor horizontalAnchor = null;
        Anchor verticalAnchor = null;

        if (ctAnchor != null) {
            CTPoint2D ctPos = ctAnchor.getSimplePos();
            CTPosH ctHorizontalPos = readHorizontalPosition(ctAnchor);
            CTPosV ctVerticalPos = readVerticalPosition(ctAnchor);

            // positions inside of mc:AlternateContent choices override the plain positions
            XmlObject[] mcAlternateContent = NameSpaceHandler.examineNamespace("mc", "AlternateContent", ctAnchor);
            // Choices are applied in document order, so when several choices carry the same
            // position element the last one parsed wins; a choice that starts with any other
            // element is only logged.
            for (XmlObject alternateContent : mcAlternateContent) {
                XmlObject[] mcChoice = NameSpaceHandler.examineNamespace("mc", "Choice", alternateContent);
                for (XmlObject choice : mcChoice) {
                    // The choice is classified by the qualified name of its first DOM child, so
                    // the wp prefix has to match exactly.
                    String child = choice.getDomNode().getFirstChild().getNodeName();
                    try {
                        if ("wp:positionH".equals(child)) {
                            XmlObject[] wp = NameSpaceHandler.examineNamespace("wp", "positionH", choice);
                            ctHorizontalPos = CTPosH.Factory
                                .parse(wp[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
                        } else if ("wp:positionV".equals(child)) {
                            XmlObject[] wp = NameSpaceHandler.examineNamespace("wp", "positionV", choice);
                            ctVerticalPos = CTPosV.Factory
                                .parse(wp[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
                        } else {
                            Util.LOGGER.error("Unhandled alternate choice: " + child);
                        }
                    } catch (Exception e) {
                        // A failing parse is logged and leaves the previously read position in
                        // place, and the remaining choices are still processed.
                        Util.LOGGER.error(e);
                    }
                }
            }

            // simplePos becomes page-relative top and left anchors, with EMU converted to twips
            // and truncated to int; each is replaced below when the matching positionV or
            // positionH was found.
            if (ctPos != null) {
                int x = (int)Util.convertEmuToTwips(Util.getLong(ctPos.xgetX()));
                int y = (int)Util.convertEmuToTwips(Util.getLong(ctPos.xgetY()));
                verticalAnchor = new Anchor(Anchor.Reference.page, Anchor.Align.top, y, false, true);
                horizontalAnchor = new Anchor(Anchor.Reference.page, Anchor.Align.left, x, false, false);
            }
            if (ctVerticalPos != null) {
                verticalAnchor = createVerticalAnchor(ctVerticalPos);
            }
            if (ctHorizontalPos != null) {
                horizontalAnchor = createHorizontalAnchor(ctHorizontalPos);
            }
            // Runs after the anchors are set, so only the size changes; a missing element or a
            // non-positive percentage keeps the absolute EMU extent.
            height = resolveRelativeDimension(ctAnchor, false, height);
            width = resolveRelativeDimension(ctAnchor, true, width);
        }

        Drawing drawing = new Drawing(width, height, style, verticalAnchor, horizontalAnchor);
        applyWrapping(drawing, ctAnchor);

        return new Result(drawing, ctAnchor, ctInlines);
    }

    /**
     * For inline drawings only a warning is logged, and the Drawing keeps whatever wrapping it was
     * built with.
     */
    private static void applyWrapping(Drawing drawing, CTAnchor ctAnchor) {
        if (ctAnchor == null) {
            Util.LOGGER.warn("Anchor is not available.");
        } else {
            drawing.setzOrder(ctAnchor.getRelativeHeight());
            drawing.setBackground(ctAnchor.getBehindDoc());
            drawing.setAllowOverlap(ctAnchor.getAllowOverlap());
            drawing.setLayoutInCell(ctAnchor.getLayoutInCell());

            CTWrapPath wrapPath = null;
            // Only one wrapping mode is set: square, top-and-bottom, through and tight are tested
            // in that order and the first present element wins. With none of them the text
            // wrapping is left unchanged. Only through and tight carry a polygon.
            if (ctAnchor.getWrapSquare() != null) {
                drawing.setTextWrapping(TextWrapping.SQUARE);
                drawing.setTextWrappingSide(Util.getWrappingSide(ctAnchor.getWrapSquare().getWrapText()));
            } else if (ctAnchor.getWrapTopAndBottom() != null) {
                drawing.setTextWrapping(TextWrapping.TOPANDBOTTOM);
            } else if (ctAnchor.getWrapThrough() != null) {
                drawing.setTextWrapping(TextWrapping.THROUGH);
                drawing.setTextWrappingSide(Util.getWrappingSide(ctAnchor.getWrapThrough().getWrapText()));
                wrapPath = ctAnchor.getWrapThrough().getWrapPolygon();
            } else if (ctAnchor.getWrapTight() != null) {
                drawing.setTextWrapping(TextWrapping.TIGHT);
                drawing.setTextWrappingSide(Util.getWrappingSide(ctAnchor.getWrapTight().getWrapText()));
                wrapPath = ctAnchor.getWrapTight().getWrapPolygon();
            }

            // The polygon is scaled by the drawing's final width and height values; one with fewer
            // than three points comes back null and is not set.
            if (wrapPath != null) {
                Polygon polygon = createPolygon(wrapPath, drawing.getWidthValue().getValue(), drawing
                    .getHeightValue().getValue());
                if (polygon != null) {
                    drawing.setWrappingPolygon(polygon);
                }
            }

            // Each wrap distance is converted from EMU to twips and truncated; an absent attribute
            // counts as 0.
            int top = ctAnchor.isSetDistT() ? (int)Util.convertEmuToTwips(ctAnchor.getDistT()) : 0;
            int right = ctAnchor.isSetDistR() ? (int)Util.convertEmuToTwips(ctAnchor.getDistR()) : 0;
            int bottom = ctAnchor.isSetDistB() ? (int)Util.convertEmuToTwips(ctAnchor.getDistB()) : 0;
            int left = ctAnchor.isSetDistL() ? (int)Util.convertEmuToTwips(ctAnchor.getDistL()) : 0;
            // java.awt.Insets takes top, left, bottom, right, which is not the order the values
            // are read above.
            drawing.setTextWrappingInsets(new Insets(top, left, bottom, right));
        }
    }

    /**
     * Looks for wp:sizeRelH or wp:sizeRelV first and falls back to the wp14 element of the same
     * name. The assignment inside the condition makes sizeRel hold the wp14 result when the wp one
     * is empty. The local named height also carries the width result when horizontal is true.
     */
    private static DimensionDefinition resolveRelativeDimension(CTAnchor ctAnchor, boolean horizontal,
            DimensionDefinition absoluteValue) {
        DimensionDefinition height;
        height = absoluteValue;
        XmlObject[] sizeRel = NameSpaceHandler.examineNamespace("wp", horizontal ? "sizeRelH" : "sizeRelV", ctAnchor);
        if (sizeRel.length > 0 || (sizeRel = NameSpaceHandler.examineNamespace("wp14",
            horizontal ? "sizeRelH" : "sizeRelV", ctAnchor)).length > 0) {
            int pctWidth = Util.getIntValue((XmlObjectBase)sizeRel[0], horizontal ? PCTWIDTH : PCTHEIGHT, Integer.MIN_VALUE);
            // The attribute stores thousandths of a percent: a value of 40000 gives a percentage
            // UnitNumber of 40.0, tied to the relativeFrom string and the direction flag. Zero or
            // a missing attribute keeps absoluteValue.
            if (pctWidth > 0) {
                XmlAnyTypeImpl pr = (XmlAnyTypeImpl)sizeRel[0].selectAttribute(RELATIVEFROM);
                height =
                    new DimensionDefinition(new UnitNumber(pctWidth / 1000d, UnitNumber.Unit.PERCENTAGE), pr
                        .getStringValue(), horizontal);
            }
        }
        return height;
    }

    /**
     * Adds the start point and then every lineTo point in order, each scaled from wrap space into
     * the drawing's size.
     */
    private static Polygon createPolygon(CTWrapPath source, double width, double height) {
        Polygon polygon = new Polygon();
        polygon.addPoint(
            scaleWrapCoordinate(Util.getLong(source.getStart().getX()), width),
            scaleWrapCoordinate(Util.getLong(source.getStart().getY()), height));
        for (CTPoint2D ctPoint2D : source.getLineToList()) {
            polygon.addPoint(
                scaleWrapCoordinate(Util.getLong(ctPoint2D.getX()), width),
                scaleWrapCoordinate(Util.getLong(ctPoint2D.getY()), height));
        }
        return polygon.npoints >= 3 ? polygon : null;
    }

    /**
     * Example: a coordinate of 10800 on a drawing 1440 wide gives 10800 * 1440 / 21600 = 720;
     * Math.round then narrows the result to int.
     */
    private static int scaleWrapCoordinate(long emu, double extent) {
        return (int)Math.round(emu * extent / WRAP_COORDINATE_EXTENT);
    }

    /**
     * Uses the typed positionV child when present. Otherwise it searches the anchor by namespace
     * and re-parses the first match from its XML text. It returns null when nothing is found or
     * when parsing throws XmlException.
     */
    private static CTPosV readVerticalPosition(CTAnchor ctAnchor) {
        CTPosV ctVerticalPos = ctAnchor.getPositionV();
        if (ctVerticalPos == null) {
            XmlObject[] wp = NameSpaceHandler.examineNamespace("wp", "positionV", ctAnchor);
            if (wp.length > 0) {
                try {
                    ctVerticalPos = CTPosV.Factory
                        .parse(wp[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
                } catch (XmlException e) {
                    Util.LOGGER.error(e);
                }
            }
        }
        return ctVerticalPos;
    }

    /**
     * Same lookup as readVerticalPosition, but for positionH; the parsed value is returned
     * directly instead of through the local.
     */
    private static CTPosH readHorizontalPosition(CTAnchor ctAnchor) {
        CTPosH ctHorizontalPos = ctAnchor.getPositionH();
        if (ctHorizontalPos == null) {
            XmlObject[] wp = NameSpaceHandler.examineNamespace("wp", "positionH", ctAnchor);
            if (wp.length > 0) {
                try {
                    return CTPosH.Factory
                        .parse(wp[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
                } catch (XmlException e) {
                    Util.LOGGER.error(e);
                }
            }
        }
        return ctHorizontalPos;
    }

    /**
     * posOffset takes precedence: it is converted from EMU to twips and the alignment becomes
     * absolute, discarding any align value. Without it, the wp14 pctPosHOffset attribute is passed
     * through unscaled and flagged as a percentage. With neither, the offset is 0 and the align
     * value is used.
     */
    private static Anchor createHorizontalAnchor(CTPosH pos) {
        Object angle;
        boolean percentage = false;
        int value = 0;
        angle = pos.getAlign();
        if (pos.isSetPosOffset()) {
            value = (int)Util.convertEmuToTwips(pos.getPosOffset());
            angle = Anchor.Align.absolute.toString();
        } else {
            int percentageOffset = Util.getIntValue((XmlObjectBase)pos, PCTPOSHOFFSET, Integer.MIN_VALUE);
            // Integer.MIN_VALUE marks a missing attribute, so a present value of 0 or a negative
            // one still counts as a percentage.
            if (percentageOffset > Integer.MIN_VALUE) {
                value = percentageOffset;
                percentage = true;
            }
        }
        // A missing align falls back to left; the final false matches the horizontal anchor built
        // from simplePos.
        return new Anchor(pos.getRelativeFrom().toString(), angle == null ? Anchor.Align.left.toString() : angle
            .toString(), value, percentage, false);
    }

    /**
     * Mirrors createHorizontalAnchor for the vertical axis: it reads pctPosVOffset, defaults to
     * top and passes true as the final flag.
     */
    private static Anchor createVerticalAnchor(CTPosV pos) {
        Object angle;
        boolean percentage = false;
        angle = pos.getAlign();
        int value = 0;
        if (pos.isSetPosOffset()) {
            value = (int)Util.convertEmuToTwips(pos.getPosOffset());
            angle = Anchor.Align.absolute.toString();
        } else {
            int percentageOffset = Util.getIntValue((XmlObjectBase)pos, PCTPOSVOFFSET, Integer.MIN_VALUE);
            if (percentageOffset > Integer.MIN_VALUE) {
                value = percentageOffset;
                percentage = true;
            }

        }
        return new Anchor(pos.getRelativeFrom().toString(), angle == null ? Anchor.Align.top.toString() : angle
            .toString(), value, percentage, true);
    }

    /**
     * Drawing result including the text wrapping information.
     */
    static final class Result {

        private final Drawing drawing;

        private final CTAnchor anchor;

        private final List<CTInline> inlines;

        /**
         * Keeps the source CTAnchor and inline list next to the Drawing so callers can read more
         * data from the XML; anchor is null for inline drawings.
         */
        Result(Drawing drawing, CTAnchor anchor, List<CTInline> inlines) {
            this.drawing = drawing;
            this.anchor = anchor;
            this.inlines = inlines;
        }

        Drawing getDrawing() {
            return drawing;
        }

        CTAnchor getAnchor() {
            return anchor;
        }

        List<CTInline> getInlines() {
            return inlines;
        }
    }

}
