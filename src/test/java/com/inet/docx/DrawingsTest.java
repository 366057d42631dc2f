/*
 * Renders small Word documents built in memory and checks the drawings on the resulting page by
 * pixel colour and text position. Each test creates an XWPFDocument and adds raw DrawingML, VML or
 * math markup, either through the Xml helpers or by editing the saved package. It then passes the
 * bytes to Docs.parse and paints the page with Docs.paint. Assertions use count to tally pixels of
 * one exact colour inside a box, so pictures and fills use solid colours that differ from the
 * page. Positions from Docs.position and the painted image share one coordinate space in points,
 * and the letter page spans 612 by 792.
 */
package com.inet.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.docx.view.RenderPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.junit.jupiter.api.Test;

/** Pictures, DrawingML and VML shapes, page background, watermark and office math on the page. */
class DrawingsTest {

    /**
     * Values for the graphic-data URI that Xml.drawing receives, saying whether the inner markup
     * is a picture or a word-processing shape; the group and diagram tests pass their own URIs
     * inline.
     */
    static final String PIC_URI = "http://schemas.openxmlformats.org/drawingml/2006/picture";
    static final String WPS_URI = "http://schemas.microsoft.com/office/word/2010/wordprocessingShape";

    /**
     * Encodes a 20 by 20 raster of one solid colour with ImageIO under the given format name, such
     * as "png" or "jpg", and returns the file bytes for addPictureData.
     */
    static byte[] image(String format, Color color) throws IOException {
        BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** A placeable WMF of one inch square that fills its frame with one color. */
    static byte[] wmf(Color color) {
        // The buffer size is the sum of the parts written below: a 22-byte placeable header, an
        // 18-byte metafile header and records of 10, 14, 8, 10, 14 and 6 bytes, 102 bytes in all,
        // in little-endian order as the format requires.
        ByteBuffer b = ByteBuffer.allocate(22 + 18 + 14 + 8 + 14 + 6 + 10 + 10).order(ByteOrder.LITTLE_ENDIAN);
        // Placeable header: the key, a zero handle, a bounding box from 0,0 to 1000,1000 and 1000
        // units per inch, which makes the one-inch square, then a reserved zero int.
        b.putInt(0x9AC6CDD7).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 1000)
         .putShort((short) 1000).putShort((short) 1000).putInt(0);
        // The checksum is the XOR of the ten 16-bit words before it, bytes 0 to 19; getShort with
        // an index does not move the write position, which stays at 20, right where the checksum
        // goes.
        short checksum = 0;
        for (int i = 0; i < 20; i += 2) {
            checksum ^= b.getShort(i);
        }
        b.putShort(checksum);
        // Size of the metafile after the placeable header, in 16-bit words: (102 - 22) / 2 = 40.
        int words = (b.capacity() - 22) / 2;
        // The 18-byte header stores that word count, and each record after it starts with its own
        // length in words, counting its 6-byte head; for example, the 10-byte window-extent record
        // has length 5.
        b.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(words).putShort((short) 1).putInt(7).putShort((short) 0);
        b.putInt(5).putShort((short) 0x020C).putShort((short) 1000).putShort((short) 1000); // window extent
        b.putInt(7).putShort((short) 0x02FC).putShort((short) 0)                            // solid brush
         .put((byte) color.getRed()).put((byte) color.getGreen()).put((byte) color.getBlue()).put((byte) 0).putShort((short) 0);
        b.putInt(4).putShort((short) 0x012D).putShort((short) 0);                            // select it
        b.putInt(5).putShort((short) 0x020B).putShort((short) 0).putShort((short) 0);         // window origin
        // This record's four coordinates span the 1000 by 1000 window set above, so the selected
        // brush covers the whole frame.
        b.putInt(7).putShort((short) 0x041B).putShort((short) 1000).putShort((short) 1000).putShort((short) 0).putShort((short) 0);
        b.putInt(3).putShort((short) 0);                                                      // end
        return b.array();
    }

    /**
     * Builds a pic:pic element that shows the picture under relationId stretched over a square of
     * size points, converted to EMU by Xml.emu for both extents.
     */
    static String picture(String relationId, double size) {
        return "<pic:pic><pic:nvPicPr><pic:cNvPr id=\"1\" name=\"p\"/><pic:cNvPicPr/></pic:nvPicPr>"
            + "<pic:blipFill><a:blip r:embed=\"" + relationId + "\"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>"
            + "<pic:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"" + Xml.emu(size) + "\" cy=\"" + Xml.emu(size) + "\"/></a:xfrm><a:prstGeom prst=\"rect\"/></pic:spPr></pic:pic>";
    }

    /**
     * Serializes and reparses the document and fails unless the content lays out on exactly one
     * page, so each later check can look at that page alone.
     */
    static RenderPage page(XWPFDocument doc) {
        List<RenderPage> pages = Docs.parse(Docs.bytes(doc)).getPages();
        assertEquals(1, pages.size());
        return pages.get(0);
    }

    /**
     * Turns an x, y, width, height box into the corner pair Docs.count takes, truncating each
     * value to an int; for example, 74, 74, 96, 96 becomes 74, 74 to 170, 170.
     */
    static int count(BufferedImage image, Color color, double x, double y, double w, double h) {
        return Docs.count(image, color, (int) x, (int) y, (int) (x + w), (int) (y + h));
    }

    @Test
    void drawsPicturesInlineAnchoredAndMetafiles() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        // Four pictures of distinct colours; the fourth starts like a PNG signature but then has
        // only a few stray bytes, so it cannot be decoded as an image.
        String png = doc.addPictureData(image("png", Color.RED), Document.PICTURE_TYPE_PNG);
        String jpeg = doc.addPictureData(image("jpg", Color.BLUE), Document.PICTURE_TYPE_JPEG);
        String wmf = doc.addPictureData(wmf(Color.GREEN), Document.PICTURE_TYPE_WMF);
        String broken = doc.addPictureData(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2}, Document.PICTURE_TYPE_PNG);
        // The first argument of Xml.drawing picks anchored (true) or inline (false) placement; the
        // JPEG is anchored with its 100-point frame at 72, 72, so it reaches to 172 in both
        // directions.
        Xml.append(doc.createParagraph(), Xml.drawing(true, 72, 72, 100, 100, PIC_URI, picture(jpeg, 100)));
        XWPFParagraph wrapped = doc.createParagraph();
        wrapped.createRun().setText("Wrapped text beside the anchored picture");
        XWPFParagraph p = doc.createParagraph();
        // 2400 twips are 120 points of space before the paragraph that holds the inline picture.
        p.setSpacingBefore(2400);
        p.createRun().setText("Before");
        // The inline PNG sits between the Before and After runs, which lets the later assertion
        // measure its width from their positions.
        Xml.append(p, Xml.drawing(false, 0, 0, 40, 40, PIC_URI, picture(png, 40)));
        p.createRun().setText("After");
        XWPFParagraph meta = doc.createParagraph();
        Xml.append(meta, Xml.drawing(true, 300, 400, 50, 50, PIC_URI, picture(wmf, 50)));
        Xml.append(meta, Xml.drawing(true, 300, 600, 50, 50, PIC_URI, picture(broken, 50)));

        // picture shape properties without a transform
        String plain = doc.addPictureData(image("png", Color.MAGENTA), Document.PICTURE_TYPE_PNG);
        // Removing the whole a:xfrm leaves the picture without a transform; the greedy pattern
        // does no harm here because the markup holds only one such element.
        Xml.append(meta, Xml.drawing(true, 450, 400, 30, 30, PIC_URI, picture(plain, 30).replaceFirst("<a:xfrm>.*</a:xfrm>", "")));

        RenderPage page = page(doc);
        BufferedImage image = Docs.paint(page);
        // 30 by 30 is 900 pixels, so more than 800 means the picture fills nearly all of its frame
        // at 450, 400 even without extents of its own.
        assertTrue(count(image, Color.MAGENTA, 450, 400, 30, 30) > 800, "a picture without transform takes its frame");
        double[] before = Docs.position(page, "Before");
        double[] after = Docs.position(page, "After");
        assertTrue(after[0] - before[0] > 40, "the inline picture takes its width in the line");
        // The box reaches 40 points left of After and up from its position, where the 40-point
        // picture should lie, and asks for more than 1000 of its 1368 pixels.
        assertTrue(count(image, Color.RED, after[0] - 40, after[1] - 38, 38, 36) > 1000, "inline PNG");
        // The inner 96 by 96 of the 100-point JPEG holds 9216 pixels; the threshold of 8000 leaves
        // about 1200 pixels of slack.
        assertTrue(count(image, Color.BLUE, 74, 74, 96, 96) > 8000, "anchored JPEG");
        // 72 + 100 = 172 is the picture's right edge, so the wrapped text must start at or beyond
        // it; the paragraph with Before must also start below the picture's bottom edge, which is
        // likewise at 172.
        assertTrue(Docs.position(page, "Wrapped")[0] >= 172, "text wraps right of the picture");
        assertTrue(before[1] > 172, "the next paragraph lies below the picture");
        // The WMF draws its one-inch square into a 50-point frame at 300, 400; the 46 by 46 box
        // inside it holds 2116 pixels.
        assertTrue(count(image, Color.GREEN, 302, 402, 46, 46) > 1800, "WMF picture");
        // Where the broken PNG would be, yellow must cover more than 1000 of the frame's 2500
        // pixels.
        assertTrue(count(image, Color.YELLOW, 300, 600, 50, 50) > 1000, "a picture that cannot be decoded shows a placeholder");
    }

    /** The shape type of WordArt text: a path along which the text is fitted to the shape. */
    static final String TEXT_PATH_TYPE = "<v:shapetype id=\"_x0000_t136\" coordsize=\"21600,21600\" o:spt=\"136\" adj=\"10800\""
        + " path=\"m@7,l@8,m@5,21600l@6,21600e\"><v:formulas><v:f eqn=\"sum #0 0 10800\"/><v:f eqn=\"prod #0 2 1\"/>"
        + "<v:f eqn=\"sum 21600 0 @1\"/><v:f eqn=\"sum 0 0 @2\"/><v:f eqn=\"sum 21600 0 @3\"/><v:f eqn=\"if @0 @3 0\"/>"
        + "<v:f eqn=\"if @0 21600 @1\"/><v:f eqn=\"if @0 0 @2\"/><v:f eqn=\"if @0 @4 21600\"/><v:f eqn=\"mid @5 @6\"/>"
        + "<v:f eqn=\"mid @8 @5\"/><v:f eqn=\"mid @7 @8\"/><v:f eqn=\"mid @6 @7\"/><v:f eqn=\"sum @6 0 @5\"/></v:formulas>"
        + "<v:path textpathok=\"t\" o:connecttype=\"custom\"/><v:textpath on=\"t\" fitshape=\"t\"/></v:shapetype>";

    /**
     * Builds a wps:wsp shape with the given offset and size in points, a preset geometry, a solid
     * fill and a 38100 EMU line, which is 3 points at 12700 EMU per point; a non-null text adds a
     * text box with one paragraph, and null adds none.
     */
    static String shape(String preset, double x, double y, double w, double h, String fill, String line, String text) {
        return "<wps:wsp><wps:cNvSpPr/><wps:spPr><a:xfrm><a:off x=\"" + Xml.emu(x) + "\" y=\"" + Xml.emu(y) + "\"/>"
            + "<a:ext cx=\"" + Xml.emu(w) + "\" cy=\"" + Xml.emu(h) + "\"/></a:xfrm><a:prstGeom prst=\"" + preset + "\"><a:avLst/></a:prstGeom>"
            + "<a:solidFill><a:srgbClr val=\"" + fill + "\"/></a:solidFill>"
            + "<a:ln w=\"38100\"><a:solidFill><a:srgbClr val=\"" + line + "\"/></a:solidFill></a:ln></wps:spPr>"
            + (text == null ? "" : "<wps:txbx><w:txbxContent><w:p><w:r><w:t>" + text + "</w:t></w:r></w:p></w:txbxContent></wps:txbx>")
            + "<wps:bodyPr/></wps:wsp>";
    }

    @Test
    void drawsDrawingMlShapesGroupsAndTextBoxes() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        XWPFParagraph p = doc.createParagraph();
        // The snipped rectangle's frame runs from 72 to 172 across and from 72 to 132 down, red
        // inside and blue along its edge.
        Xml.append(p, Xml.drawing(true, 72, 72, 100, 60, WPS_URI, shape("snip1Rect", 0, 0, 100, 60, "FF0000", "0000FF", null)));
        Xml.append(p, Xml.drawing(true, 300, 72, 150, 60, WPS_URI, shape("rect", 0, 0, 150, 60, "FFFF00", "000000", "Box text")));
        // The group's frame is 200 by 100 points, but its children are laid out in a 400 by 200
        // child space, so each child unit maps to half a point.
        String group = "<wpg:wgp><wpg:cNvGrpSpPr/><wpg:grpSpPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"" + Xml.emu(200)
            + "\" cy=\"" + Xml.emu(100) + "\"/><a:chOff x=\"0\" y=\"0\"/><a:chExt cx=\"" + Xml.emu(400) + "\" cy=\"" + Xml.emu(200)
            + "\"/></a:xfrm></wpg:grpSpPr>" + shape("ellipse", 0, 0, 200, 200, "00FF00", "00FF00", null)
            + shape("rect", 200, 0, 200, 200, "00FFFF", "00FFFF", null) + "</wpg:wgp>";
        Xml.append(p, Xml.drawing(true, 72, 300, 200, 100, "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup", group));
        // a tinted colour, and a style whose line reference 0 means no line
        Xml.append(p, Xml.drawing(true, 320, 320, 100, 60, WPS_URI, "<wps:wsp><wps:cNvSpPr/><wps:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/>"
            + "<a:ext cx=\"" + Xml.emu(100) + "\" cy=\"" + Xml.emu(60) + "\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom>"
            + "<a:solidFill><a:srgbClr val=\"0000FF\"><a:tint val=\"40000\"/></a:srgbClr></a:solidFill></wps:spPr>"
            + "<wps:style><a:lnRef idx=\"0\"><a:srgbClr val=\"FF0000\"/></a:lnRef><a:fillRef idx=\"0\"><a:srgbClr val=\"FF0000\"/></a:fillRef>"
            + "<a:effectRef idx=\"0\"><a:srgbClr val=\"FF0000\"/></a:effectRef><a:fontRef idx=\"minor\"><a:srgbClr val=\"000000\"/></a:fontRef>"
            + "</wps:style><wps:bodyPr/></wps:wsp>"));
        // shape properties without a transform, in a paragraph of its own
        XWPFParagraph untransformed = doc.createParagraph();
        untransformed.createRun().setText("Untransformed");
        // The same replaceFirst call strips the shape's transform; the drawing is inline, so only
        // its 30 by 30 extent says how large it appears.
        Xml.append(untransformed, Xml.drawing(false, 0, 0, 30, 30, WPS_URI, shape("rect", 0, 0, 30, 30, "FF00FF", "FF00FF", null)
            .replaceFirst("<a:xfrm>.*</a:xfrm>", "")));
        RenderPage page = page(doc);
        BufferedImage image = Docs.paint(page);
        // The whole page is searched because the inline frame's position depends on the line; more
        // than 700 of its 900 pixels must be magenta.
        assertTrue(count(image, Color.MAGENTA, 0, 0, 612, 792) > 700, "a shape without transform takes its frame");
        // snip1Rect: red inside, its top right corner cut off, a blue outline
        assertTrue(count(image, Color.RED, 76, 76, 60, 50) > 2500);
        // The 6 by 6 square at the far top-right corner, from 165 to 171 across and 73 to 79 down,
        // lies inside the cut-off triangle, so no red may show there.
        assertEquals(0, count(image, Color.RED, 165, 73, 6, 6), "snipped corner");
        // The 3-point blue line is centred on the left edge at x 72 and covers about 70.5 to 73.5,
        // which the 3-point-wide strip starting at 71 overlaps.
        assertTrue(count(image, Color.BLUE, 71, 100, 3, 20) > 30, "outline");
        // the text box: yellow with its text inside
        double[] boxText = Docs.position(page, "Box");
        // The text must start in the text box's top-left area, 300 to 320 across and 72 to 100
        // down; on failure the message lists all lines found.
        assertTrue(boxText[0] > 300 && boxText[0] < 320 && boxText[1] > 72 && boxText[1] < 100, Docs.lines(page).toString());
        // The 146 by 56 box inside the yellow frame holds 8176 pixels; the lower threshold leaves
        // room for the text.
        assertTrue(count(image, Color.YELLOW, 302, 74, 146, 56) > 5000);
        // the group scales its children (400 x 200 units) into 200 x 100 points
        assertTrue(count(image, Color.GREEN, 100, 330, 40, 40) > 1500, "ellipse");
        // The rectangle child, at 200 to 400 in child units, lands at 172 to 272 across, so 176 to
        // 268 must be all cyan and 280 to 320 beyond it must hold none.
        assertTrue(count(image, Color.CYAN, 176, 304, 92, 92) > 8000, "rectangle");
        assertEquals(0, count(image, Color.CYAN, 280, 304, 40, 92));
        // a tint of 40% keeps 40% of the colour and mixes in 60% white
        assertTrue(count(image, new Color(203, 203, 255), 330, 330, 80, 40) > 3000, "tinted fill");
        // Neither the red lnRef colour nor the red fillRef colour may appear anywhere in the 320,
        // 320 frame or within 4 points around it.
        assertEquals(0, count(image, Color.RED, 316, 316, 108, 68), "no line");
    }

    /**
     * Builds one SmartArt drawing shape, 200 by 40 points at the given y and filled with color,
     * which also serves as its modelId. Its text body has two runs: the first carries the extra
     * run attributes and the second is plain.
     */
    static String diagramShape(double y, String color, String firstRun, String runProperties, String secondRun) {
        return "<dsp:sp modelId=\"{" + color + "}\"><dsp:nvSpPr><dsp:cNvPr id=\"0\" name=\"\"/><dsp:cNvSpPr/></dsp:nvSpPr><dsp:spPr><a:xfrm>"
            + "<a:off x=\"0\" y=\"" + Xml.emu(y) + "\"/><a:ext cx=\"" + Xml.emu(200) + "\" cy=\"" + Xml.emu(40) + "\"/></a:xfrm>"
            + "<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom><a:solidFill><a:srgbClr val=\"" + color + "\"/></a:solidFill></dsp:spPr>"
            + "<dsp:style><a:lnRef idx=\"0\"><a:srgbClr val=\"000000\"/></a:lnRef><a:fillRef idx=\"0\"><a:srgbClr val=\"000000\"/></a:fillRef>"
            + "<a:effectRef idx=\"0\"><a:srgbClr val=\"000000\"/></a:effectRef><a:fontRef idx=\"minor\"><a:srgbClr val=\"000000\"/></a:fontRef></dsp:style>"
            + "<dsp:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang=\"en-US\" " + runProperties + "/><a:t>" + firstRun + "</a:t></a:r>"
            + "<a:r><a:rPr lang=\"en-US\"/><a:t>" + secondRun + "</a:t></a:r></a:p></dsp:txBody></dsp:sp>";
    }

    @Test
    void drawsSmartArtFromItsDrawingPart() throws Exception {
        XWPFDocument source = new XWPFDocument();
        // The inline frame holds only relIds: r:dm names the data part and the other three
        // relationships are empty. The data part in turn points to the drawing part that holds the
        // shapes.
        Xml.append(source.createParagraph(), Xml.drawing(false, 0, 0, 200, 100, "http://schemas.openxmlformats.org/drawingml/2006/diagram",
            "<dgm:relIds xmlns:dgm=\"http://schemas.openxmlformats.org/drawingml/2006/diagram\" r:dm=\"rIdDm\" r:lo=\"\" r:qs=\"\" r:cs=\"\"/>"));
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        // The saved document is reopened as a raw package so the two diagram parts and their
        // relationships can be added by hand, then it is saved again as docx.
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(Docs.bytes(source)))) {
            PackagePart main = pkg.getPartsByContentType(XWPFRelation.DOCUMENT.getContentType()).get(0);
            String dsp = "xmlns:dsp=\"http://schemas.microsoft.com/office/drawing/2008/diagram\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"";
            PackagePart data = pkg.createPart(PackagingURIHelper.createPartName("/word/diagrams/data1.xml"),
                "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml");
            // The data model has no points; its only content is the extension whose relId, rIdDd,
            // ties it to the drawing part below.
            write(data, "<dgm:dataModel xmlns:dgm=\"http://schemas.openxmlformats.org/drawingml/2006/diagram\" " + dsp + "><dgm:ptLst/>"
                + "<dgm:extLst><a:ext uri=\"http://schemas.microsoft.com/office/drawing/2008/diagram\"><dsp:dataModelExt relId=\"rIdDd\""
                + " minVer=\"http://schemas.openxmlformats.org/drawingml/2006/diagram\"/></a:ext></dgm:extLst></dgm:dataModel>");
            PackagePart drawing = pkg.createPart(PackagingURIHelper.createPartName("/word/diagrams/drawing1.xml"),
                "application/vnd.ms-office.drawingml.diagramDrawing+xml");
            // kern is the smallest size to kern, spc the spacing between letters (20 points)
            write(drawing, "<dsp:drawing " + dsp + "><dsp:spTree><dsp:nvGrpSpPr><dsp:cNvPr id=\"0\" name=\"\"/><dsp:cNvGrpSpPr/></dsp:nvGrpSpPr>"
                + "<dsp:grpSpPr/>" + diagramShape(0, "FFFF00", "Wa", "kern=\"1200\"", "b") + diagramShape(50, "00FFFF", "Wc", "spc=\"2000\"", "d")
                + "</dsp:spTree></dsp:drawing>");
            // These two ids are what r:dm in the inline markup and relId in the data model look
            // up, so they must match exactly.
            main.addRelationship(data.getPartName(), TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/diagramData", "rIdDm");
            main.addRelationship(drawing.getPartName(), TargetMode.INTERNAL, "http://schemas.microsoft.com/office/2007/relationships/diagramDrawing", "rIdDd");
            pkg.save(docx);
        }
        // Parsed without page(), so no one-page check is made here.
        RenderPage page = Docs.parse(docx.toByteArray()).getPages().get(0);
        BufferedImage image = Docs.paint(page);
        // Each box sits 2 points inside where its 200 by 40 shape is expected; the second shape
        // lies 50 points lower, hence 124 instead of 74.
        assertTrue(count(image, Color.YELLOW, 74, 74, 196, 36) > 3000, "the first shape");
        assertTrue(count(image, Color.CYAN, 74, 124, 196, 36) > 3000, "the second shape");
        // Each gap runs from the start of a two-letter run to the start of the run after it, so it
        // is the width of those two letters plus any letter spacing.
        double plainGap = Docs.position(page, "b")[0] - Docs.position(page, "Wa")[0];
        double spacedGap = Docs.position(page, "d")[0] - Docs.position(page, "Wc")[0];
        assertTrue(plainGap < 20, "kern leaves the letters unspaced: " + plainGap);
        // With 20 points added after each of the two letters, the spaced gap should exceed the
        // plain one by 40, within 2 points.
        assertEquals(plainGap + 2 * 20, spacedGap, 2, "two letters, each 20 points apart");
    }

    /**
     * Writes the markup as UTF-8 into the part; the try-with-resources block closes the stream,
     * which hands the content to the package before it is saved.
     */
    static void write(PackagePart part, String xml) throws IOException {
        try (var out = part.getOutputStream()) {
            out.write(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    void drawsVmlShapesBackgroundWatermarkAndMath() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        // Sets a light blue page background and, next to it, the displayBackgroundShape setting;
        // the later check looks for this colour across the top of the page.
        doc.getDocument().addNewBackground().setColor("EEEEFF");
        doc.getSettings().getCTSettings().addNewDisplayBackgroundShape();
        // The watermark is a text-path shape in the default header, placed against the page at 72,
        // 500 with a size of 400 by 100 points; its z-index of -1 puts it behind the text.
        XWPFParagraph watermark = doc.createHeader(HeaderFooterType.DEFAULT).createParagraph();
        Xml.append(watermark, "<w:r><w:pict>" + TEXT_PATH_TYPE + "<v:shape type=\"#_x0000_t136\" style=\"position:absolute;"
            + "margin-left:72pt;margin-top:500pt;width:400pt;height:100pt;z-index:-1;mso-position-horizontal-relative:page;"
            + "mso-position-vertical-relative:page\" fillcolor=\"silver\" stroked=\"f\"><v:textpath style=\"font-family:&quot;DejaVu Sans&quot;\""
            + " string=\"DRAFT\"/></v:shape></w:pict></w:r>");
        // Shared style: absolute positioning relative to the page, so each shape's margin-left and
        // margin-top are page coordinates in points.
        String pos = "position:absolute;mso-position-horizontal-relative:page;mso-position-vertical-relative:page;";
        XWPFParagraph p = doc.createParagraph();
        Xml.append(p, "<w:r><w:pict><v:rect style=\"" + pos + "margin-left:72pt;margin-top:72pt;width:100pt;height:50pt\" fillcolor=\"red\" strokecolor=\"blue\"/></w:pict></w:r>");
        Xml.append(p, "<w:r><w:pict><v:oval style=\"" + pos + "margin-left:200pt;margin-top:72pt;width:100pt;height:50pt\" fillcolor=\"#00FF00\"/></w:pict></w:r>");
        // With coordsize 1000 over 100 points, one path unit is 0.1 point. The triangle runs from
        // 340, 72 and 440, 72 to its tip at 390, 172. The square after xe spans 425 to 440 across
        // and 157 to 172 down.
        Xml.append(p, "<w:r><w:pict><v:shape style=\"" + pos + "margin-left:340pt;margin-top:72pt;width:100pt;height:100pt\" coordsize=\"1000,1000\" path=\"m0,0l1000,0l500,1000xem850,850l1000,850l1000,1000l850,1000xe\" fillcolor=\"blue\"/></w:pict></w:r>");
        // an ellipse drawn by one angle-ellipse command, its angles in 1/65536 degrees
        Xml.append(p, "<w:r><w:pict><v:shape style=\"" + pos + "margin-left:480pt;margin-top:290pt;width:100pt;height:100pt\" coordsize=\"21600,21600\" path=\"al10800,10800,10800,10800,0,23592960xe\" fillcolor=\"#FF8000\" stroked=\"f\"/></w:pict></w:r>");
        // perspective extrusions whose viewpoint is written with units, and in EMU
        for (String viewpoint : new String[] {"-34.72222mm,34.72222mm,-100mm", "-1250000,1250000,-3600000"}) {
            // Both viewpoints name the same point: 34.72222 mm at 36000 EMU per mm is 1250000 EMU,
            // and 100 mm is 3600000, so the extrusion at x 100 and the one at x 300 must look
            // alike.
            Xml.append(p, "<w:r><w:pict><v:rect style=\"" + pos + "margin-left:" + (viewpoint.endsWith("mm") ? 100 : 300) + "pt;margin-top:620pt;"
                + "width:100pt;height:60pt\" fillcolor=\"#4080C0\"><o:extrusion v:ext=\"view\" on=\"t\" type=\"perspective\" viewpoint=\""
                + viewpoint + "\"/></v:rect></w:pict></w:r>");
        }
        // A yellow VML text box, 150 by 50 points at 72, 200.
        Xml.append(p, "<w:r><w:pict><v:rect style=\"" + pos + "margin-left:72pt;margin-top:200pt;width:150pt;height:50pt\" fillcolor=\"yellow\"><v:textbox><w:txbxContent><w:p><w:r><w:t>Vml box</w:t></w:r></w:p></w:txbxContent></v:textbox></v:rect></w:pict></w:r>");
        // The WordArt shape, 200 by 60 points at 300, 200, filled purple with no outline.
        Xml.append(p, "<w:r><w:pict>" + TEXT_PATH_TYPE + "<v:shape type=\"#_x0000_t136\" style=\"" + pos + "margin-left:300pt;margin-top:200pt;width:200pt;height:60pt\" fillcolor=\"#800080\" stroked=\"f\"><v:textpath style=\"font-family:&quot;DejaVu Sans&quot;\" string=\"WordArt\"/></v:shape></w:pict></w:r>");
        XWPFParagraph math = doc.createParagraph();
        // 7200 twips are 360 points before the math paragraph.
        math.setSpacingBefore(7200);
        // The equation holds a fraction of 1 over 2, x with a superscript 2, and a radical over y
        // with its degree hidden.
        Xml.append(math, "<m:oMath><m:f><m:num><m:r><m:t>1</m:t></m:r></m:num><m:den><m:r><m:t>2</m:t></m:r></m:den></m:f>"
            + "<m:sSup><m:e><m:r><m:t>x</m:t></m:r></m:e><m:sup><m:r><m:t>2</m:t></m:r></m:sup></m:sSup>"
            + "<m:rad><m:radPr><m:degHide m:val=\"1\"/></m:radPr><m:deg/><m:e><m:r><m:t>y</m:t></m:r></m:e></m:rad></m:oMath>");
        RenderPage page = page(doc);
        BufferedImage image = Docs.paint(page);
        Color background = new Color(0xEEEEFF);
        // Nearly all of the top 60 rows across the full width must be background: more than 612 ×
        // 59 of the 612 × 60 pixels.
        assertTrue(count(image, background, 0, 0, 612, 60) > 612 * 59, "page background");
        // Inside the red rect at 72, 72, 100 by 50, inset by 2 points: the 96 by 46 box holds 4416
        // pixels.
        assertTrue(count(image, Color.RED, 74, 74, 96, 46) > 4000, "rect");
        // The oval at 200, 72, 100 by 50, is centred at 250, 97; the box around that centre is
        // inside the curve, and the 6-point square at its top-left corner is outside it.
        assertTrue(count(image, Color.GREEN, 230, 85, 40, 25) > 900, "oval");
        assertEquals(0, count(image, Color.GREEN, 201, 73, 6, 6), "oval corner");
        // Near the top the triangle is almost 100 points wide, so 380 to 400 is inside it; at y
        // 150 its sides run from 379 to 401, so 345 to 365 lies outside.
        assertTrue(count(image, Color.BLUE, 380, 80, 20, 20) > 350, "path triangle");
        assertEquals(0, count(image, Color.BLUE, 345, 150, 20, 20), "outside the triangle");
        // the path's second subpath, a square in the corner, starts anew after the first one's close and end
        assertTrue(count(image, Color.BLUE, 430, 160, 8, 8) > 50, "second subpath");
        // At y 148 the triangle spans only 378 to 402 and the square begins at 425, so 416 to 424
        // is the gap between them.
        assertEquals(0, count(image, Color.BLUE, 416, 148, 8, 8), "between the subpaths");
        Color orange = new Color(0xFF8000);
        // A sweep of 23592960 / 65536 = 360 degrees closes the ellipse centred at 530, 340 with
        // radius 50; 515 to 545 lies inside it, and 481 to 491 in the frame's corner lies outside.
        assertTrue(count(image, orange, 515, 325, 30, 30) > 850, "a whole ellipse");
        assertEquals(0, count(image, orange, 481, 291, 10, 10), "ellipse corner");
        // Each channel of 2A547E is about 0.66 times that of the fill 4080C0 (42/64, 84/128 and
        // 126/192), the darker shade expected on the extruded body.
        Color extruded = new Color(0x2A547E);
        // The rect's face starts at 620, so the 17 points above it, from 603 to 620, can only hold
        // the extrusion's body.
        assertTrue(count(image, extruded, 100, 603, 116, 17) > 1000, "the extrusion's body above its face");
        // Equal counts for both extrusions confirm that the two viewpoint notations are read as
        // the same point.
        assertEquals(count(image, extruded, 300, 603, 116, 17), count(image, extruded, 100, 603, 116, 17));
        // The text-path strings DRAFT and WordArt are absent from the lines, which hold only the
        // text box and the math.
        assertEquals(List.of("Vml box", "1", "2", "2xy", "\u221a"), Docs.lines(page));
        assertTrue(count(image, Color.YELLOW, 74, 202, 146, 46) > 5000, "VML text box");
        // the text path lays the WordArt text along the shape's top edge
        assertTrue(count(image, new Color(0x800080), 300, 140, 200, 70) > 1500, "WordArt");
        // The silver watermark frame starts at 500; the box from 440 to 510 across its 400-point
        // width checks that the header shape is painted on the body page.
        assertTrue(count(image, new Color(192, 192, 192), 72, 440, 400, 70) > 3000, "watermark in the header");
        // the fraction: numerator above denominator with a bar between them, the exponent raised
        double[] one = Docs.position(page, "1");
        double[] two = Docs.position(page, "2");
        // The numerator and denominator share an x within one point, and the denominator lies more
        // than 8 points lower.
        assertEquals(one[0], two[0], 1);
        assertTrue(two[1] - one[1] > 8);
        // The column 6 points wide from the numerator's x, between just below the numerator and 8
        // points above the denominator, must hold at least 4 pixels that are not background: the
        // fraction bar.
        int barTop = (int) one[1] + 1;
        int barBottom = (int) two[1] - 8;
        assertTrue(Docs.count(image, background, (int) one[0], barTop, (int) one[0] + 6, barBottom) < 6 * (barBottom - barTop) - 3,
                   "fraction bar");
    }
}
