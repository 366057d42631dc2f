/*
 * Builds Word documents in memory with POI, writes them to bytes and parses them through Docs as a
 * caller would, then checks the laid-out pages. The checks cover the text lines per page, text
 * positions in points, page sizes in twips, and pixel counts in images painted at one pixel per
 * point. Document values are in twips, 20 per point, so a 1440 twip margin shows up as x = 72.
 * Each test builds its own document; page sets the section geometry and border sets the table
 * border lines.
 */
package com.inet.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.docx.document.DocumentAnalyzer;
import com.inet.docx.view.RenderPage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/** Opening, laying out and painting a document, the way a caller does. */
class DocumentLayoutTest {

    /**
     * Goes through serialised bytes rather than the live POI object, so the library reads the
     * package as it would read a file.
     */
    private static List<RenderPage> pages(XWPFDocument doc) {
        return Docs.parse(Docs.bytes(doc)).getPages();
    }

    /** Sets the page size and margins (twips) of a section. */
    private static CTSectPr page(CTSectPr sect, int width, int height, int margin) {
        // Each addNew creates the element and the following get calls reach that same element. The
        // header and footer distance is half the margin, for example 1440 giving 720 twips, which
        // is 36pt.
        sect.addNewPgSz().setW(BigInteger.valueOf(width));
        sect.getPgSz().setH(BigInteger.valueOf(height));
        sect.addNewPgMar().setLeft(BigInteger.valueOf(margin));
        sect.getPgMar().setRight(BigInteger.valueOf(margin));
        sect.getPgMar().setTop(BigInteger.valueOf(margin));
        sect.getPgMar().setBottom(BigInteger.valueOf(margin));
        sect.getPgMar().setHeader(BigInteger.valueOf(margin / 2));
        sect.getPgMar().setFooter(BigInteger.valueOf(margin / 2));
        return sect;
    }

    /** Rewrites a Transitional package into Strict OOXML, with universal measures for the page size. */
    private static byte[] strict(byte[] docx) throws IOException {
        // Reads every entry as UTF-8 text and replaces the Transitional namespace URIs with the
        // Strict ones. It also rewrites the page size 12240 x 7920 twips as 8.5in x 5.5in, which
        // is the same size because 8.5 * 1440 = 12240 and 5.5 * 1440 = 7920. This works only while
        // every entry in the package is text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(docx));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                             "http://purl.oclc.org/ooxml/wordprocessingml/main")
                    .replace("http://schemas.openxmlformats.org/officeDocument/2006/relationships",
                             "http://purl.oclc.org/ooxml/officeDocument/relationships")
                    .replace("w:w=\"12240\"", "w:w=\"8.5in\"").replace("w:h=\"7920\"", "w:h=\"5.5in\"");
                // A fresh entry carries only the name, so its size and checksum come from the
                // rewritten content.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(xml.getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    @Test
    void opensTransitionalAndStrictPackages() throws IOException {
        XWPFDocument doc = new XWPFDocument();
        doc.createParagraph().createRun().setText("Strict text");
        // 12240 x 7920 twips is a 612 x 396pt page with 72pt margins.
        page(doc.getDocument().getBody().addNewSectPr(), 12240, 7920, 1440);
        byte[] transitional = Docs.bytes(doc);
        // Both packages must give the same text and the same page size in twips, which shows that
        // the inch measures of the Strict copy are converted back to 12240 and 7920.
        for (byte[] docx : new byte[][] {transitional, strict(transitional)}) {
            RenderPage page = Docs.parse(docx).getPages().get(0);
            assertEquals(List.of("Strict text"), Docs.lines(page));
            assertEquals(12240, page.getPageLayout().getPageWidth());
            assertEquals(7920, page.getPageLayout().getPageHeight());
        }
    }

    @Test
    void laysOutStyledRunsAlignmentSpacingIndentsAndTabs() {
        XWPFDocument doc = new XWPFDocument();
        XWPFParagraph title = doc.createParagraph();
        title.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun run = title.createRun();
        run.setText("Title");
        run.setBold(true);
        // 24pt bold red, centred: the pixel check below looks for red around the page centre.
        run.setFontSize(24);
        run.setColor("FF0000");
        XWPFParagraph body = doc.createParagraph();
        body.setIndentationLeft(1440);
        body.setSpacingBefore(480);
        // The tab stop at 5760 twips is 288pt; the assertion on "Tabbed" expects it to be measured
        // from the 72pt page margin, not from the 144pt indent.
        body.getCTP().getPPr().addNewTabs().addNewTab().setPos(BigInteger.valueOf(5760));
        body.getCTP().getPPr().getTabs().getTabArray(0).setVal(STTabJc.LEFT);
        run = body.createRun();
        run.setText("Under");
        run.setUnderline(UnderlinePatterns.SINGLE);
        run = body.createRun();
        run.setText("Marked");
        run.getCTR().addNewRPr().addNewHighlight().setVal(STHighlightColor.YELLOW);
        run = body.createRun();
        run.addTab();
        run.setText("Tabbed");
        run.addBreak();
        run.setText("Next line");
        RenderPage page = pages(doc).get(0);

        // Whitespace is stripped because the tab and the break add spacing pieces, which also
        // turns "Next line" into "Nextline".
        assertEquals(List.of("Title", "UnderMarkedTabbed", "Nextline"),
                     Docs.lines(page).stream().map(l -> l.replaceAll("\\s", "")).toList());
        double[] titlePos = Docs.position(page, "Title");
        double[] under = Docs.position(page, "Under");
        // centred between the 72pt margins of a 612pt page; indented by 72pt; tab stop at 5760 twips
        assertEquals(306, titlePos[0] + 33, 6); // "Title" at 24pt bold is about 66pt wide
        // 72pt margin plus the 1440 twip left indent (72pt) puts "Under" at 144.
        assertEquals(144, under[0], 0.5);
        assertEquals(72 + 288, Docs.position(page, "Tabbed")[0], 0.5);
        // The spacing before of 480 twips (24pt) must push the second line clearly further than
        // the title's own 24pt height.
        assertTrue(under[1] - titlePos[1] > 24 + 10, "spacing before: " + (under[1] - titlePos[1]));
        assertTrue(Docs.position(page, "Next")[1] > under[1]);

        BufferedImage image = Docs.paint(page);
        int titleY = (int) titlePos[1];
        // The band from x 250 to 370 surrounds the page centre of 306, from 24pt above the title's
        // y to just below it.
        assertTrue(Docs.count(image, Color.RED, 250, titleY - 24, 370, titleY + 2) > 50, "red bold title");
        int y = (int) under[1];
        // The band right of x 144 on the body line must contain highlight yellow behind "Marked".
        assertTrue(Docs.count(image, Color.YELLOW, 144, y - 12, 300, y + 4) > 50, "yellow highlight");
        // below the baseline of "Under" a line, below "Tabbed" (not underlined) nothing
        assertTrue(Docs.count(image, Color.WHITE, 144, y + 1, 170, y + 4) < 26 * 3 - 20, "underline");
        // The band is 26 x 3 pixels, so 78 white pixels means nothing at all is painted below
        // "Tabbed". The check on "Under" above asks for at least 20 non-white pixels in a band of
        // the same size.
        assertEquals(26 * 3, Docs.count(image, Color.WHITE, 360, y + 1, 386, y + 4));
    }

    @Test
    void numbersListItems() {
        XWPFDocument doc = new XWPFDocument();
        XWPFNumbering numbering = doc.createNumbering();
        // Three levels: decimal "%1.", lower letter "%2)" and lower roman "%3]". Each level is
        // indented 720 twips more than the one before, with a 360 twip hanging part for the
        // number.
        CTAbstractNum abs = CTAbstractNum.Factory.newInstance();
        abs.setAbstractNumId(BigInteger.ZERO);
        for (int level = 0; level < 3; level++) {
            CTLvl lvl = abs.addNewLvl();
            lvl.setIlvl(BigInteger.valueOf(level));
            lvl.addNewStart().setVal(BigInteger.ONE);
            lvl.addNewNumFmt().setVal(level == 0 ? STNumberFormat.DECIMAL : level == 1 ? STNumberFormat.LOWER_LETTER : STNumberFormat.LOWER_ROMAN);
            lvl.addNewLvlText().setVal(level == 0 ? "%1." : level == 1 ? "%2)" : "%3]");
            lvl.addNewPPr().addNewInd().setLeft(BigInteger.valueOf(720 * (level + 1)));
            lvl.getPPr().getInd().setHanging(BigInteger.valueOf(360));
        }
        BigInteger abstractId = numbering.addAbstractNum(new XWPFAbstractNum(abs));
        BigInteger numId = numbering.addNum(abstractId);
        // a second list on the same definition that restarts its third level at 5
        BigInteger restartedId = numbering.addNum(abstractId);
        CTNumLvl restart = numbering.getNum(restartedId).getCTNum().addNewLvlOverride();
        restart.setIlvl(BigInteger.TWO);
        restart.addNewStartOverride().setVal(BigInteger.valueOf(5));
        // Parallel arrays: items[i] is written at list level levels[i], all on the list numId.
        String[] items = {"one", "two", "sub", "deep", "next", "deeper", "three"};
        int[] levels = {0, 0, 1, 2, 1, 2, 0};
        for (int i = 0; i < items.length; i++) {
            XWPFParagraph p = doc.createParagraph();
            p.setNumID(numId);
            p.setNumILvl(BigInteger.valueOf(levels[i]));
            p.createRun().setText(items[i]);
        }
        RenderPage page = pages(doc).get(0);
        // Collapses the space between the number and its text, for example after a tab, to one
        // space, so that "1." and "one" read as "1. one".
        List<String> lines = Docs.lines(page).stream().map(l -> l.replaceAll("\\s+", " ")).toList();
        // the first list's third level restarts under each item of the second level
        assertEquals(List.of("1. one", "2. two", "a) sub", "i] deep", "b) next", "i] deeper", "3. three"), lines);
        // Level 0 text starts at its 720 twip indent, 36pt past the 72pt margin; level 1 starts at
        // 1440 twips, 72pt past it.
        assertEquals(72 + 36, Docs.position(page, "one")[0], 0.5);
        assertEquals(72 + 72, Docs.position(page, "sub")[0], 0.5);
    }

    @Test
    void breaksPagesColumnsAndSections() {
        XWPFDocument doc = new XWPFDocument();
        XWPFParagraph first = doc.createParagraph();
        first.createRun().setText("Left column");
        // The column break moves "Right column" into the second column, at the same height as
        // "Left column".
        first.createRun().addBreak(BreakType.COLUMN);
        first.createRun().setText("Right column");
        // the first section: portrait with two columns
        CTSectPr firstSection = page(first.getCTP().addNewPPr().addNewSectPr(), 12240, 15840, 1440);
        // Two columns on a 612pt page with 72pt margins, so the second column starts right of the
        // centre at 306.
        firstSection.addNewCols().setNum(BigInteger.TWO);
        XWPFParagraph second = doc.createParagraph();
        second.createRun().setText("Landscape");
        second.createRun().addBreak(BreakType.PAGE);
        second.createRun().setText("After page break");
        // The body-level section properties describe the last section: landscape 15840 x 12240
        // twips with 720 twip (36pt) margins, which puts "Landscape" at x 36.
        CTSectPr last = page(doc.getDocument().getBody().addNewSectPr(), 15840, 12240, 720);
        last.getPgSz().setOrient(STPageOrientation.LANDSCAPE);

        List<RenderPage> pages = pages(doc);
        // The first section fills one page, the landscape section starts on a new page, and its
        // page break adds a third.
        assertEquals(3, pages.size());
        assertEquals(12240, pages.get(0).getPageLayout().getPageWidth());
        assertEquals(72, Docs.position(pages.get(0), "Left")[0], 0.5);
        assertTrue(Docs.position(pages.get(0), "Right")[0] > 306);
        assertEquals(Docs.position(pages.get(0), "Left")[1], Docs.position(pages.get(0), "Right")[1], 0.5);
        for (RenderPage landscape : pages.subList(1, 3)) {
            assertEquals(15840, landscape.getPageLayout().getPageWidth());
            assertEquals(12240, landscape.getPageLayout().getPageHeight());
        }
        assertEquals(List.of("Landscape"), Docs.lines(pages.get(1)));
        assertEquals(36, Docs.position(pages.get(1), "Landscape")[0], 0.5);
        assertEquals(List.of("After page break"), Docs.lines(pages.get(2)));
    }

    @Test
    void placesFirstEvenAndDefaultHeadersAndFooters() {
        XWPFDocument doc = new XWPFDocument();
        // With even and odd headers switched on and a title page, page 1 takes the FIRST header,
        // page 2 the EVEN one and page 3 the DEFAULT one. Only a DEFAULT footer exists, and the
        // expected lines of pages 1 and 2 contain no footer.
        doc.setEvenAndOddHeadings(true);
        CTSectPr sect = page(doc.getDocument().getBody().addNewSectPr(), 12240, 15840, 1440);
        sect.addNewTitlePg();
        doc.createHeader(HeaderFooterType.FIRST).createParagraph().createRun().setText("First header");
        doc.createHeader(HeaderFooterType.EVEN).createParagraph().createRun().setText("Even header");
        doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Odd header");
        doc.createFooter(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Odd footer");
        for (int i = 1; i <= 3; i++) {
            XWPFRun run = doc.createParagraph().createRun();
            run.setText("Body " + i);
            // Breaks follow only the first two bodies, which gives exactly three pages.
            if (i < 3) {
                run.addBreak(BreakType.PAGE);
            }
        }
        List<RenderPage> pages = pages(doc);
        assertEquals(3, pages.size());
        assertEquals(List.of("First header", "Body 1"), Docs.lines(pages.get(0)));
        assertEquals(List.of("Even header", "Body 2"), Docs.lines(pages.get(1)));
        assertEquals(List.of("Odd header", "Body 3", "Odd footer"), Docs.lines(pages.get(2)));
        // The header sits at the 720 twip (36pt) header distance from the page top; 14 points of
        // tolerance allow for the text's own height.
        assertEquals(36, Docs.position(pages.get(2), "Odd")[1], 14);
        // The footer lies below 792 - 72, inside the bottom margin of the 11in page.
        assertTrue(Docs.position(pages.get(2), "footer")[1] > 792 - 72);
    }

    @Test
    void placesFootnotesOnTheirPageAndEndnotesAtTheEnd() {
        XWPFDocument doc = new XWPFDocument();
        doc.createFootnotes();
        XWPFFootnote footnote = doc.createFootnote();
        footnote.createParagraph().createRun().setText(" Footnote text");
        doc.createEndnotes();
        XWPFFootnote endnote = null;
        XWPFParagraph p = doc.createParagraph();
        p.createRun().setText("Noted");
        // The reference mark shows up inline as "1". Footnotes and endnotes are numbered
        // separately, so the endnote mark is "1" as well, as in "Noted1 and1".
        p.createRun().getCTR().addNewFootnoteReference().setId(footnote.getId());
        org.apache.poi.xwpf.usermodel.XWPFEndnote end = doc.createEndnote();
        end.createParagraph().createRun().setText(" Endnote text");
        p.createRun().setText(" and");
        p.createRun().getCTR().addNewEndnoteReference().setId(end.getId());
        // The page break keeps the endnote off the first page; it is expected after "Last page" at
        // the end of the document.
        p.createRun().addBreak(BreakType.PAGE);
        p.createRun().setText("Last page");
        assertNull(endnote);

        List<RenderPage> pages = pages(doc);
        assertEquals(2, pages.size());
        List<String> first = Docs.lines(pages.get(0));
        assertEquals("Noted1 and1", first.get(0));
        // The footnote is the last line of its page, prefixed with its number, and sits below y
        // 600 on the 792pt page.
        assertEquals("1 Footnote text", first.get(first.size() - 1));
        assertTrue(Docs.position(pages.get(0), "Footnote")[1] > 600);
        List<String> last = Docs.lines(pages.get(1));
        assertEquals(List.of("Last page", "1 Endnote text"), last);
    }

    @Test
    void keepsCommentsOutOfThePage() {
        XWPFDocument doc = new XWPFDocument();
        XWPFComment comment = doc.createComments().createComment(BigInteger.ZERO);
        comment.setAuthor("Reviewer");
        comment.createParagraph().createRun().setText("Comment text");
        XWPFParagraph p = doc.createParagraph();
        // The comment range, its text and its reference mark must add nothing to the page, which
        // shows only the commented words.
        p.getCTP().addNewCommentRangeStart().setId(BigInteger.ZERO);
        p.createRun().setText("Commented words");
        p.getCTP().addNewCommentRangeEnd().setId(BigInteger.ZERO);
        p.createRun().getCTR().addNewCommentReference().setId(BigInteger.ZERO);
        assertEquals(List.of("Commented words"), Docs.lines(pages(doc).get(0)));
    }

    private static void border(CTBorder border) {
        // A border size of 16 eighths of a point is a 2pt blue line, wide enough for the pixel
        // counts below.
        border.setVal(STBorder.SINGLE);
        border.setSz(BigInteger.valueOf(16));
        border.setColor("0000FF");
    }

    @Test
    void laysOutTablesWithBordersShadingMergesAndRepeatedHeaderAcrossPages() {
        XWPFDocument doc = new XWPFDocument();
        page(doc.getDocument().getBody().addNewSectPr(), 12240, 15840, 1440);
        // 60 rows are more than one page holds, so the table is split across two pages.
        XWPFTable table = doc.createTable(60, 3);
        CTTblBorders borders = table.getCTTbl().getTblPr().getTblBorders();
        border(borders.getTop());
        border(borders.getBottom());
        border(borders.getLeft());
        border(borders.getRight());
        border(borders.getInsideH());
        border(borders.getInsideV());
        table.getCTTbl().addNewTblGrid();
        for (int c = 0; c < 3; c++) {
            // Three grid columns of 2880 twips (144pt) each span x 72 to 504.
            table.getCTTbl().getTblGrid().addNewGridCol().setW(BigInteger.valueOf(2880));
        }
        // The first row must repeat at the top of the second page.
        table.getRow(0).setRepeatHeader(true);
        for (int r = 0; r < 60; r++) {
            for (int c = 0; c < 3; c++) {
                table.getRow(r).getCell(c).setText(r == 0 ? "Head" + c : "R" + r + "C" + c);
            }
        }
        // Green shading on the first header cell, checked by pixels later.
        table.getRow(0).getCell(0).setColor("00FF00");
        // R1C0 spans two columns; R2C2 is merged with R3C2 below it
        XWPFTableCell spanning = table.getRow(1).getCell(0);
        // R1C0 spans two grid columns and R1C1 is removed, so row 1 still covers three columns;
        // its text "R1C2" was set before the removal and now sits in the last column.
        spanning.getCTTc().addNewTcPr().addNewGridSpan().setVal(BigInteger.TWO);
        table.getRow(1).removeCell(1);
        table.getRow(2).getCell(2).getCTTc().addNewTcPr().addNewVMerge().setVal(STMerge.RESTART);
        table.getRow(3).getCell(2).getCTTc().addNewTcPr().addNewVMerge();
        // Empties the continuation cell, so only the restart cell's text shows in the merged area.
        table.getRow(3).getCell(2).getParagraphs().get(0).getRuns().get(0).setText("", 0);

        List<RenderPage> pages = pages(doc);
        assertEquals(2, pages.size());
        List<String> first = Docs.lines(pages.get(0));
        assertEquals("Head0Head1Head2", first.get(0));
        assertEquals("R1C0R1C2", first.get(1));
        List<String> second = Docs.lines(pages.get(1));
        assertEquals("Head0Head1Head2", second.get(0), "the header row repeats");
        assertEquals("R59C0R59C1R59C2", second.get(second.size() - 1));
        // The third column starts at 72 + 2 * 144 = 360, and the text sits a cell margin further
        // right.
        assertEquals(72 + 288, Docs.position(pages.get(0), "R1C2")[0], 6);

        BufferedImage image = Docs.paint(pages.get(0));
        double[] head = Docs.position(pages.get(0), "Head0");
        int y = (int) head[1];
        // The band from x 72 to 216 is the first column, up to 10pt above the header text.
        assertTrue(Docs.count(image, Color.GREEN, 72, y - 10, 216, y) > 200, "shaded cell");
        // the inside border lies a cell margin (5.4pt) left of the second column's text
        int border = (int) Math.round(Docs.position(pages.get(0), "Head1")[0] - 5.4);
        // A strip 4 pixels wide around that border line, from 20 to 200pt below the header text,
        // must contain blue.
        assertTrue(Docs.count(image, Color.BLUE, border - 2, y + 20, border + 2, y + 200) > 100, "inside vertical border");
        // no inside border crosses the spanning cell
        double[] r1 = Docs.position(pages.get(0), "R1C0");
        // Just above the R1C0 text the spanning cell covers both columns, so no blue may appear at
        // the border's x.
        assertEquals(0, Docs.count(image, Color.BLUE, border - 2, (int) r1[1] - 8, border + 2, (int) r1[1]));
        // the merged cell R2C2 reaches into row 3: no border between its rows, unlike in column 0
        double[] r2 = Docs.position(pages.get(0), "R2C2");
        double[] r3 = Docs.position(pages.get(0), "R3C0");
        // The same vertical band between the rows 2 and 3 must have no blue in column 2, where the
        // merged cell sits, but must have some in column 0.
        assertEquals(0, Docs.count(image, Color.BLUE, (int) r2[0], (int) r2[1] + 2, (int) r2[0] + 100, (int) r3[1] - 8));
        assertTrue(Docs.count(image, Color.BLUE, (int) r3[0], (int) r2[1] + 2, (int) r3[0] + 100, (int) r3[1] - 8) > 50);
    }

    @Test
    void paintsOnlyInsideTheGivenBounds() {
        XWPFDocument doc = new XWPFDocument();
        XWPFRun run = doc.createParagraph().createRun();
        run.setText("Paint");
        run.setFontSize(40);
        RenderPage page = pages(doc).get(0);
        // The bounds are twice the page size in points, so the page paints at 2 pixels per point.
        // The 72pt margin becomes 144 pixels, and the 40pt text falls inside the 144 to 400 and
        // 144 to 260 area.
        BufferedImage image = new BufferedImage(1224, 1584, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1224, 1584);
        page.renderPage(g, new java.awt.geom.Rectangle2D.Double(0, 0, 1224, 1584));
        g.dispose();
        // twice the size in points: the text lies twice as far from the corner
        assertTrue(Docs.count(image, Color.BLACK, 144, 144, 400, 260) > 500);
        // Everything left of x 140 lies in the scaled left margin and must stay free of black.
        assertEquals(0, Docs.count(image, Color.BLACK, 0, 0, 140, 1584));
    }

    @Test
    void bordersAndIndentsParagraphs() {
        XWPFDocument doc = new XWPFDocument();
        XWPFParagraph p = doc.createParagraph();
        // Left 1440 (72pt), right 2880 (144pt) and hanging 720 (36pt). The first line starts at 72
        // + 72 - 36 = 108, later lines start at 144, and the right edge is 612 - 72 - 144 = 396.
        p.setIndentationLeft(1440);
        p.setIndentationRight(2880);
        p.setIndentationHanging(720);
        p.setBorderTop(org.apache.poi.xwpf.usermodel.Borders.SINGLE);
        p.getCTP().getPPr().getPBdr().getTop().setColor("FF0000");
        // A size of 8 eighths of a point gives the 1pt red top border.
        p.getCTP().getPPr().getPBdr().getTop().setSz(BigInteger.valueOf(8));
        // Sixty words cannot fit on one line between the indents, so the paragraph wraps into
        // several lines.
        p.createRun().setText("word ".repeat(60).trim());
        RenderPage page = pages(doc).get(0);
        List<String> lines = Docs.lines(page);
        assertTrue(lines.size() > 2, lines.toString());
        double[] first = Docs.position(page, "word");
        // the first line hangs 36pt left of the 72pt left indent; the next lines start at the indent
        assertEquals(72 + 72 - 36, first[0], 0.5);
        BufferedImage image = Docs.paint(page);
        // A band 12 pixels high from 8pt below the first line's y is taken as the second line. It
        // must hold no black between x 72 and 142 but must hold some from x 144 on.
        int secondLineY = (int) (first[1] + 8);
        assertEquals(0, Docs.count(image, Color.BLACK, 72, secondLineY, 142, secondLineY + 12), "second line starts at the indent");
        assertTrue(Docs.count(image, Color.BLACK, 144, secondLineY, 170, secondLineY + 12) > 10);
        // nothing right of the right indent (612 - 72 - 144)
        assertEquals(0, Docs.count(image, Color.BLACK, 397, 60, 612, 400));
        // a red line of 1pt above the first line, from the hanging start to the right indent
        assertTrue(Docs.count(image, Color.RED, 110, 0, 395, (int) first[1]) > 280);
        // The red border stops at the right indent, so nothing red may appear right of x 400.
        assertEquals(0, Docs.count(image, Color.RED, 400, 0, 612, (int) first[1]));
    }

    @Test
    void appliesTableStyleCellDefaultsAndMargins() {
        XWPFDocument doc = new XWPFDocument();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle style =
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle.Factory.newInstance();
        // The table style supplies cell defaults: cyan shading and a left cell margin of 720 twips
        // (36pt), given as DXA, which is twips.
        style.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType.TABLE);
        style.setStyleId("Shaded");
        style.addNewName().setVal("Shaded");
        var tcPr = style.addNewTcPr();
        tcPr.addNewShd().setFill("00FFFF");
        tcPr.getShd().setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd.CLEAR);
        tcPr.addNewTcMar().addNewLeft().setW(BigInteger.valueOf(720));
        tcPr.getTcMar().getLeft().setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.DXA);
        doc.createStyles().addStyle(new org.apache.poi.xwpf.usermodel.XWPFStyle(style));
        XWPFTable table = doc.createTable(1, 2);
        table.setStyleID("Shaded");
        table.getCTTbl().addNewTblGrid();
        for (int c = 0; c < 2; c++) {
            table.getCTTbl().getTblGrid().addNewGridCol().setW(BigInteger.valueOf(2880));
            table.getRow(0).getCell(c).setText("Cell" + c);
        }
        // Direct shading on the second cell, which must replace the style's cyan there.
        table.getRow(0).getCell(1).setColor("FFFF00");
        RenderPage page = pages(doc).get(0);
        // Each column is 2880 twips (144pt) wide, and the same 36pt margin in both cells leaves
        // the texts exactly 144pt apart.
        double[] cell0 = Docs.position(page, "Cell0");
        double[] cell1 = Docs.position(page, "Cell1");
        // the style's left cell margin of 36pt puts the text 36pt into each 144pt column
        assertEquals(144, cell1[0] - cell0[0], 0.5);
        BufferedImage image = Docs.paint(page);
        // A band 2 pixels high, 4pt above the text's y, from 30 to 2 points left of each text,
        // lies inside the cell's 36pt left margin, where only shading is painted.
        int y = (int) cell0[1] - 4;
        assertTrue(Docs.count(image, Color.CYAN, (int) cell0[0] - 30, y, (int) cell0[0] - 2, y + 2) > 40, "style shading");
        assertTrue(Docs.count(image, Color.YELLOW, (int) cell1[0] - 30, y, (int) cell1[0] - 2, y + 2) > 40, "direct shading wins");
        // The cell with direct shading must show no cyan at all in that band.
        assertEquals(0, Docs.count(image, Color.CYAN, (int) cell1[0] - 30, y, (int) cell1[0] - 2, y + 2));
    }
}
