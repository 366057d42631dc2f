/*
 * Embeds a generated Excel workbook as an OLE object in a Word document and checks that the
 * rendered page shows its cells as a table. workbook builds three rows of data with a filled,
 * bordered header cell, a comparison rule and a colour scale over the counts, and an empty merged
 * row. The test adds the workbook to the docx package with a relationship whose id matches the OLE
 * markup. Assertions read the row texts and look for colours right beside each cell's text.
 */
package com.inet.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.docx.view.RenderPage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingThreshold;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFConditionalFormattingRule;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.junit.jupiter.api.Test;

/** An embedded Excel sheet drawn as a table on the page. */
class ExcelSheetTest {

    /**
     * Builds an XSSFColor from opaque ARGB bytes without an indexed colour map.
     */
    private static XSSFColor rgb(int r, int g, int b) {
        return new XSSFColor(new byte[] {(byte) 0xFF, (byte) r, (byte) g, (byte) b}, null); // ARGB, as Excel writes it
    }

    private static byte[] workbook() throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = wb.createSheet("Data");
            // A header row of strings, then rows whose second column is a number, written as
            // numeric cells by the pattern match below.
            Object[][] values = {{"Item", "Count"}, {"Apples", 3.0}, {"Pears", 12.0}};
            for (int r = 0; r < values.length; r++) {
                var row = sheet.createRow(r);
                row.createCell(0).setCellValue((String) values[r][0]);
                if (values[r][1] instanceof Double number) {
                    row.createCell(1).setCellValue(number);
                } else {
                    row.createCell(1).setCellValue((String) values[r][1]);
                }
            }
            XSSFCellStyle header = wb.createCellStyle();
            header.setFillForegroundColor(rgb(255, 255, 0));
            header.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // A thick blue line under the Item cell, which the test looks for between the Item and
            // Apples rows.
            header.setBorderBottom(BorderStyle.THICK);
            header.setBottomBorderColor(rgb(0, 0, 255));
            sheet.getRow(0).getCell(0).setCellStyle(header);
            // Red background where a cell's value is greater than 10, which in B2:B3 holds only
            // for 12.
            XSSFConditionalFormattingRule rule = sheet.getSheetConditionalFormatting()
                .createConditionalFormattingRule(ComparisonOperator.GT, "10");
            rule.createPatternFormatting().setFillBackgroundColor(rgb(255, 0, 0));
            // A colour scale with number thresholds ranks below the rule above, which wins where both apply.
            XSSFConditionalFormattingRule scale = sheet.getSheetConditionalFormatting().createConditionalFormattingColorScaleRule();
            // Every threshold is a number, the first at 0 and the others at 20, and all three
            // colours are green, so a value in range, such as 3, is coloured green.
            for (var threshold : scale.getColorScaleFormatting().getThresholds()) {
                threshold.setRangeType(ConditionalFormattingThreshold.RangeType.NUMBER);
                threshold.setValue(threshold == scale.getColorScaleFormatting().getThresholds()[0] ? 0.0 : 20.0);
            }
            scale.getColorScaleFormatting().setColors(new XSSFColor[] {rgb(0, 255, 0), rgb(0, 255, 0), rgb(0, 255, 0)});
            sheet.getSheetConditionalFormatting().addConditionalFormatting(
                new CellRangeAddress[] {CellRangeAddress.valueOf("B2:B3")}, rule, scale);
            // A merged region over cells that the file does not store.
            sheet.addMergedRegion(CellRangeAddress.valueOf("A4:B4"));
            // The OLE size range A1:B4 covers the data and the merged fourth row.
            wb.getCTWorkbook().addNewOleSize().setRef("A1:B4");
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void drawsTheEmbeddedSheetWithStylesAndConditionalColours() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        // The object shape is 200 by 60 points; its r:id, rIdSheet, must match the relationship
        // added to the package below.
        Xml.append(doc.createParagraph(), "<w:r><w:object><v:shape style=\"width:200pt;height:60pt\" id=\"s1\"/>"
            + "<o:OLEObject Type=\"Embed\" ProgID=\"Excel.Sheet.12\" ShapeID=\"s1\" DrawAspect=\"Content\" r:id=\"rIdSheet\"/>"
            + "</w:object></w:r>");
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(Docs.bytes(doc)))) {
            PackagePartName name = PackagingURIHelper.createPartName("/word/embeddings/Sheet1.xlsx");
            // The part takes the workbook content type, and its relationship uses the workbook
            // relationship type, so the object resolves to a spreadsheet.
            PackagePart sheet = pkg.createPart(name, XWPFRelation.WORKBOOK.getContentType());
            try (var out = sheet.getOutputStream()) {
                out.write(workbook());
            }
            pkg.getPartsByContentType(XWPFRelation.DOCUMENT.getContentType()).get(0)
               .addRelationship(name, TargetMode.INTERNAL, XWPFRelation.WORKBOOK.getRelation(), "rIdSheet");
            pkg.save(docx);
        }
        List<RenderPage> pages = Docs.parse(docx.toByteArray()).getPages();
        assertEquals(1, pages.size());
        RenderPage page = pages.get(0);
        // Each row's cell texts are joined into one line; the empty merged row adds none.
        assertEquals(List.of("ItemCount", "Apples3", "Pears12"), Docs.lines(page));
        BufferedImage image = Docs.paint(page);
        double[] item = Docs.position(page, "Item");
        double[] apples = Docs.position(page, "Apples");
        double[] three = Docs.position(page, "3");
        double[] twelve = Docs.position(page, "12");
        // A box starting at Item's position and reaching 30 points right and 8 points up, inside
        // the header cell, must be partly yellow.
        assertTrue(Docs.count(image, Color.YELLOW, (int) item[0], (int) item[1] - 8, (int) item[0] + 30, (int) item[1]) > 50, "filled cell");
        // The 20 points left of each number lie in its cell: red beside 12, where the rule wins
        // over the scale, and green but never red beside 3.
        assertTrue(Docs.count(image, Color.RED, (int) twelve[0] - 20, (int) twelve[1] - 8, (int) twelve[0], (int) twelve[1]) > 50,
                   "conditional colour where the rule holds");
        assertEquals(0, Docs.count(image, Color.RED, (int) three[0] - 20, (int) three[1] - 8, (int) three[0], (int) three[1]));
        assertTrue(Docs.count(image, Color.GREEN, (int) three[0] - 20, (int) three[1] - 8, (int) three[0], (int) three[1]) > 50,
                   "colour scale where only it applies");
        // In the column under Item, between just below Item's position and 8 points above Apples,
        // the blue bottom border must show.
        assertTrue(Docs.count(image, Color.BLUE, (int) item[0], (int) item[1] + 1, (int) item[0] + 30, (int) apples[1] - 8) > 20,
                   "bottom border");
    }
}
