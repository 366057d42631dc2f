package com.inet.docx;

import com.inet.docx.document.DocumentAnalyzer;
import com.inet.docx.view.RenderPage;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/** Test helper: builds .docx bytes with POI and runs them through the library as a caller does. */
public final class Docs {
    private Docs() {
    }

    public static byte[] bytes(XWPFDocument doc) {
        try (doc; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.write(out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static DocumentAnalyzer parse(byte[] docx) {
        try {
            DocumentAnalyzer analyzer = new DocumentAnalyzer(new XWPFDocumentOwnImpl(new ByteArrayInputStream(docx)));
            analyzer.parse();
            return analyzer;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Paints a page at 1 pixel per point on white. */
    public static BufferedImage paint(RenderPage page) {
        int width = (int) Math.ceil(page.getPageLayout().getPageWidth() / 20.0);
        int height = (int) Math.ceil(page.getPageLayout().getPageHeight() / 20.0);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        page.renderPage(g, new Rectangle2D.Double(0, 0, width, height));
        g.dispose();
        return image;
    }
}
