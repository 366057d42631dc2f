/*
 * Each test builds a document with POI, turns it into bytes with Docs.bytes, and reads it back
 * through DocumentAnalyzer (via Docs.parse) or through XWPFDocumentOwnImpl directly. The first two
 * tests check the laid-out lines and text positions: field results resolved from document
 * properties, the page count, section settings and check box sizes. The last two tests read and
 * change settings and protection, once with a settings part and once after it has been stripped
 * from the package. Expected values come only from what each test wrote into the document.
 */
package com.inet.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.docx.document.DocumentAnalyzer;
import com.inet.docx.document.elements.subelements.Field.FieldNames;
import com.inet.docx.view.RenderPage;

import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Year;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/** Field values and document properties, and the document settings. */
class FieldsAndSettingsTest {

    /** Adds a complex field with a stale cached result, or without a result for the text properties. */
    private static void field(XWPFParagraph p, String instruction) {
        // TITLE and AUTHOR get an empty cached result, so the "Report" and "Ada" the test expects
        // can only come from the core properties. Every other field caches "stale", which must
        // never show up in the expected lines.
        boolean textProperty = instruction.equals("TITLE") || instruction.equals("AUTHOR");
        // The runs follow the order of a complex field: begin, instruction, separate, cached
        // result, end, with each fldChar in a run of its own.
        p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        p.createRun().getCTR().addNewInstrText().setStringValue(" " + instruction + " ");
        p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
        p.createRun().setText(textProperty ? "" : "stale");
        p.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
    }

    @Test
    void resolvesFieldValuesAndDocumentProperties() {
        XWPFDocument doc = new XWPFDocument();
        doc.getProperties().getCoreProperties().setTitle("Report");
        doc.getProperties().getCoreProperties().setCreator("Ada");
        doc.getProperties().getCustomProperties().addProperty("Project", "Apollo");
        // Both passes write a "Page x of y" paragraph. Only the first pass adds the info
        // paragraph, and it ends with a page break.
        for (int page = 1; page <= 2; page++) {
            XWPFParagraph p = doc.createParagraph();
            p.createRun().setText("Page ");
            field(p, "PAGE");
            p.createRun().setText(" of ");
            field(p, "NUMPAGES");
            if (page == 1) {
                XWPFParagraph info = doc.createParagraph();
                field(info, "TITLE");
                info.createRun().setText(" by ");
                field(info, "AUTHOR");
                info.createRun().setText(" for ");
                field(info, "DOCPROPERTY Project");
                info.createRun().setText(" in ");
                field(info, "DATE \\@ \"yyyy\"");
                // The break ends page 1, so the second "Page" paragraph and all later paragraphs
                // fall on page 2. That is why the test expects two pages and NUMPAGES of 2.
                info.createRun().addBreak(BreakType.PAGE);
            }
        }
        // the format switch of a field wins over the page number format of the section
        doc.getDocument().getBody().addNewSectPr().addNewPgNumType().setFmt(STNumberFormat.DECIMAL);
        XWPFParagraph roman = doc.createParagraph();
        // This paragraph lies on page 2, so the roman switch turns its number into "ii" even
        // though the section asks for decimal page numbers.
        field(roman, "PAGE \\* roman");
        // a paragraph that ends a field begun in the one before, then holds a whole field
        XWPFParagraph begun = doc.createParagraph();
        // This field has no end in its own paragraph. It is closed by the END run in the next
        // paragraph, after "text".
        begun.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        begun.createRun().getCTR().addNewInstrText().setStringValue(" QUOTE ");
        begun.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
        begun.createRun().setText("Quoted");
        XWPFParagraph ended = doc.createParagraph();
        ended.createRun().setText("text");
        ended.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
        ended.createRun().setText(" on ");
        // After the field that spans both paragraphs has ended, a whole PAGE field follows in the
        // same paragraph and resolves to 2, giving "text on 2".
        field(ended, "PAGE");
        DocumentAnalyzer analyzer = Docs.parse(Docs.bytes(doc));
        List<RenderPage> pages = analyzer.getPages();
        assertEquals(2, pages.size());
        assertEquals(2, analyzer.getValue(FieldNames.NUMPAGES));
        assertEquals("Report", analyzer.getValue(FieldNames.TITLE));
        assertEquals("Ada", analyzer.getValue(FieldNames.AUTHOR));
        // The DATE field with the "yyyy" picture yields the current year, so the expected line is
        // built with Year.now().
        assertEquals(List.of("Page 1 of 2", "Report by Ada for Apollo in " + Year.now()), Docs.lines(pages.get(0)));
        // Lines are grouped by rounded y position, so the cross-paragraph field still yields
        // separate lines for "Quoted" and "text on 2".
        assertEquals(List.of("Page 2 of 2", "ii", "Quoted", "text on 2"), Docs.lines(pages.get(1)));
    }

    @Test
    void checkBoxWithFixedSizeTakesThatSize() {
        XWPFDocument doc = new XWPFDocument();
        // The first check box takes its size from the text; the second sets an explicit size.
        for (String size : new String[] {"<w:sizeAuto/>", "<w:size w:val=\"80\"/>"}) {
            XWPFParagraph p = doc.createParagraph();
            p.createRun().setText("Box");
            // The check box field has begin and end but no separate, so the run after the end
            // labels the line as "auto" or "fixed".
            Xml.append(p, "<w:r><w:fldChar w:fldCharType=\"begin\"><w:ffData><w:checkBox>" + size
                + "<w:default w:val=\"1\"/></w:checkBox></w:ffData></w:fldChar></w:r>"
                + "<w:r><w:instrText> FORMCHECKBOX </w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r>"
                + "<w:r><w:t>" + (size.contains("Auto") ? "auto" : "fixed") + "</w:t></w:r>");
        }
        RenderPage page = Docs.parse(Docs.bytes(doc)).getPages().get(0);
        assertEquals(List.of("Boxauto", "Boxfixed"), Docs.lines(page));
        // The fixed box is 40 pt high, much wider than the auto-sized box of the 11 pt text.
        double autoGap = Docs.position(page, "auto")[0] - Docs.position(page, "Box")[0];
        double fixedGap = Docs.position(page, "fixed")[0] - Docs.position(page, "Box")[0];
        assertTrue(fixedGap > autoGap + 20, autoGap + " / " + fixedGap);
    }

    @Test
    void readsAndChangesProtectionAndSettings() throws Exception {
        XWPFDocument source = new XWPFDocument();
        source.setTrackRevisions(true);
        source.setZoomPercent(150);
        source.setEvenAndOddHeadings(true);
        source.setMirrorMargins(true);
        source.enforceCommentsProtection();
        // The settings are read by the library's own class from bytes that POI wrote.
        XWPFDocumentOwnImpl doc = new XWPFDocumentOwnImpl(new ByteArrayInputStream(Docs.bytes(source)));
        assertTrue(doc.getHasSetting());
        assertTrue(doc.isTrackRevisions());
        assertEquals(150, doc.getZoomPercent());
        assertTrue(doc.getEvenAndOddHeadings());
        assertTrue(doc.getMirrorMargins());
        assertTrue(doc.isEnforcedProtection());
        assertTrue(doc.isEnforcedCommentsProtection());
        assertFalse(doc.isEnforcedReadonlyProtection());

        // Read-only protection replaces the comments protection. The password is stored as a
        // SHA-512 hash, and validation checks against that hash.
        doc.enforceReadonlyProtection("secret", HashAlgorithm.sha512);
        assertTrue(doc.isEnforcedReadonlyProtection());
        assertTrue(doc.validateProtectionPassword("secret"));
        assertFalse(doc.validateProtectionPassword("wrong"));
        // Removing enforcement turns off isEnforcedProtection as a whole, not only the read-only
        // kind.
        doc.removeProtectionEnforcement();
        assertFalse(doc.isEnforcedProtection());
    }

    @Test
    void documentWithoutSettingsReportsDefaults() throws Exception {
        ByteArrayOutputStream withoutSettings = new ByteArrayOutputStream();
        // Both the relationship from the main part and the settings part itself are removed, so
        // the saved package holds no settings.
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(Docs.bytes(new XWPFDocument())))) {
            PackagePart main = pkg.getPartsByContentType(XWPFRelation.DOCUMENT.getContentType()).get(0);
            PackageRelationship settings = main.getRelationshipsByType(XWPFRelation.SETTINGS.getRelation()).getRelationship(0);
            main.removeRelationship(settings.getId());
            pkg.removePart(PackagingURIHelper.createPartName("/word/settings.xml"));
            pkg.save(withoutSettings);
        }
        XWPFDocumentOwnImpl doc = new XWPFDocumentOwnImpl(new ByteArrayInputStream(withoutSettings.toByteArray()));
        assertFalse(doc.getHasSetting());
        assertFalse(doc.isTrackRevisions());
        // Without a settings part the zoom reads as 1, not 100.
        assertEquals(1, doc.getZoomPercent());
        assertFalse(doc.getEvenAndOddHeadings());
        assertFalse(doc.getMirrorMargins());
        // Without settings, enforcing read-only protection has no effect: nothing reports as
        // enforced and the password does not validate.
        doc.enforceReadonlyProtection("secret", HashAlgorithm.sha512);
        assertFalse(doc.isEnforcedProtection());
        assertFalse(doc.validateProtectionPassword("secret"));
    }
}
