package com.inet.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.docx.document.DocumentAnalyzer;
import com.inet.docx.document.FontResolutionOptions;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.render.RenderText;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.Character.UnicodeScript;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;

/** Which font measures and paints a run: supplied fonts, aliases, script fallbacks and the installed pool. */
class FontResolutionTest {

    private static final String MONO = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf";

    private static byte[] document(String... familyAndText) {
        XWPFDocument doc = new XWPFDocument();
        for (int i = 0; i < familyAndText.length; i += 2) {
            XWPFRun run = doc.createParagraph().createRun();
            run.setFontFamily(familyAndText[i]);
            run.setText(familyAndText[i + 1]);
        }
        return Docs.bytes(doc);
    }

    /** @return the font name that paints each text piece, by its text */
    private static Map<String, String> fonts(DocumentAnalyzer analyzer) {
        Map<String, String> fonts = new LinkedHashMap<>();
        for (RenderPage page : analyzer.getPages()) {
            for (RenderText text : Docs.texts(page)) {
                if (!text.getText().isBlank()) {
                    // the font of the last glyph run: the run that paints the text's end
                    fonts.put(text.getText(), text.getFontRuns().getLast().font().getFontName(java.util.Locale.ROOT));
                }
            }
        }
        return fonts;
    }

    @Test
    void usesSuppliedFontsAliasesAndScriptFallbacks() throws Exception {
        Font mono = Font.createFont(Font.TRUETYPE_FONT, new File(MONO));
        FontResolutionOptions options = FontResolutionOptions.builder()
            .useSystemFonts(false)
            .addFont("Corporate", Font.PLAIN, mono)
            .addAlias("Letterhead", "Corporate")
            .addScriptFallback(UnicodeScript.GREEK, "Corporate")
            .build();
        byte[] docx = document("Corporate", "Supplied", "Letterhead", "Aliased", "Unknown Family", "\u03b1\u03b2\u03b3");
        DocumentAnalyzer analyzer = new DocumentAnalyzer(new XWPFDocumentOwnImpl(new ByteArrayInputStream(docx)), options);
        Map<String, String> fonts = fonts(analyzer);
        assertEquals("DejaVu Sans Mono", fonts.get("Supplied"));
        assertEquals("DejaVu Sans Mono", fonts.get("Aliased"));
        assertEquals("DejaVu Sans Mono", fonts.get("\u03b1\u03b2\u03b3"));
    }

    @Test
    void defaultOptionsComeFromTheInstalledFontPool() throws Exception {
        FontResolutionOptions defaults = FontResolutionOptions.getDefault();
        assertEquals("DejaVu Serif Bold", defaults.getSuppliedFont("DejaVu Serif", Font.BOLD).getFontName(java.util.Locale.ROOT));
        byte[] docx = document("DejaVu Serif", "Serif");
        Map<String, String> fonts = fonts(new DocumentAnalyzer(new XWPFDocumentOwnImpl(new ByteArrayInputStream(docx))));
        assertEquals("DejaVu Serif", fonts.get("Serif"));
    }

    @Test
    void picksTheFontSlotOfEachScript() throws Exception {
        XWPFDocument doc = new XWPFDocument();
        XWPFRun run = doc.createParagraph().createRun();
        var fonts = run.getCTR().addNewRPr().addNewRFonts();
        fonts.setAscii("DejaVu Serif");
        fonts.setHAnsi("DejaVu Sans Condensed");
        fonts.setCs("DejaVu Sans Mono");
        run.setText("abc \u03b1\u03b2\u03b3 \u0633\u0644\u0627\u0645");
        Map<String, String> painted = fonts(new DocumentAnalyzer(new XWPFDocumentOwnImpl(new ByteArrayInputStream(Docs.bytes(doc)))));
        assertEquals("DejaVu Serif", painted.get("abc"));
        assertEquals("DejaVu Sans Condensed", painted.get("\u03b1\u03b2\u03b3"));
        assertEquals("DejaVu Sans Mono", painted.get("\u0633\u0644\u0627\u0645"), painted.toString());
    }
}
