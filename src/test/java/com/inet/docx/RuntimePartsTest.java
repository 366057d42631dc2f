package com.inet.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

/** The parts that the library registers or ships: the log4j bridge and the hyphenation dictionaries. */
class RuntimePartsTest {

    /** Runs the action and returns what Util.LOGGER wrote to standard error meanwhile. */
    private static String loggerOutput(ThrowingRunnable action) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void poiLogOutputReachesTheLibraryLoggerAtItsLevel() throws Exception {
        // a relationship to a part that the package does not hold: POI logs it through log4j
        byte[] docx = Docs.bytes(new XWPFDocument());
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(docx))) {
            pkg.getPartsByContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml")
               .get(0).addRelationship(PackagingURIHelper.createPartName("/word/missing.xml"), TargetMode.INTERNAL,
                                       "http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml");
            pkg.save(broken);
        }
        String logged = loggerOutput(() -> new XWPFDocumentOwnImpl(new ByteArrayInputStream(broken.toByteArray())).close());
        assertTrue(logged.contains("[ERROR] Skipped invalid entry /word/missing.xml"), "[" + logged + "]");

        String withCause = loggerOutput(() -> LogManager.getLogger(POIXMLDocumentPart.class)
            .error("Read failed", new IllegalStateException("the cause")));
        assertTrue(withCause.contains("Read failed") && withCause.contains("the cause"), "[" + withCause + "]");

        String belowLevel = loggerOutput(() -> LogManager.getLogger(POIXMLDocumentPart.class).info("not shown"));
        assertEquals("", belowLevel);
    }

    private static List<String> narrowColumn(boolean autoHyphenation) {
        XWPFDocument doc = new XWPFDocument();
        if (autoHyphenation) {
            doc.getSettings().getCTSettings().addNewAutoHyphenation();
        }
        CTSectPr sect = doc.getDocument().getBody().addNewSectPr();
        sect.addNewPgSz().setW(BigInteger.valueOf(4000));
        sect.getPgSz().setH(BigInteger.valueOf(8000));
        sect.addNewPgMar().setLeft(BigInteger.valueOf(720));
        sect.getPgMar().setRight(BigInteger.valueOf(720));
        sect.getPgMar().setTop(BigInteger.valueOf(720));
        sect.getPgMar().setBottom(BigInteger.valueOf(720));
        XWPFRun run = doc.createParagraph().createRun();
        run.getCTR().addNewRPr().addNewLang().setVal("en-US");
        run.setFontSize(14);
        run.setText("An uncharacteristically long word.");
        return Docs.lines(Docs.parse(Docs.bytes(doc)).getPages().get(0));
    }

    @Test
    void automaticHyphenationBreaksLongWordsWithTheDictionary() {
        List<String> hyphenated = narrowColumn(true);
        assertTrue(hyphenated.get(0).endsWith("-"), hyphenated.toString());
        List<String> plain = narrowColumn(false);
        assertEquals("An", plain.get(0).trim(), plain.toString());
        assertFalse(String.join("", plain).contains("-"), plain.toString());
    }
}
