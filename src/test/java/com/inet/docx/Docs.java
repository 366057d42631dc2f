package com.inet.docx;

import com.inet.docx.document.DocumentAnalyzer;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.render.RenderContainer;
import com.inet.docx.view.render.RenderObject;
import com.inet.docx.view.render.RenderText;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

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

    /** The laid-out text of a page, one string per line from top to bottom (pieces in x order). */
    public static List<String> lines(RenderPage page) {
        List<RenderText> texts = texts(page);
        TreeMap<Long, TreeMap<Double, String>> rows = new TreeMap<>();
        for (RenderText text : texts) {
            AffineTransform at = text.getTransform();
            rows.computeIfAbsent(Math.round(at.getTranslateY()), y -> new TreeMap<>())
                .merge(at.getTranslateX(), text.getText(), String::concat);
        }
        List<String> result = new ArrayList<>();
        rows.values().forEach(row -> result.add(String.join("", row.values())));
        return result;
    }

    /** @return the page position (x, y) of the first laid-out text piece that contains the text, or null */
    public static double[] position(RenderPage page, String text) {
        for (RenderText piece : texts(page)) {
            if (piece.getText().contains(text)) {
                return new double[] {piece.getTransform().getTranslateX(), piece.getTransform().getTranslateY()};
            }
        }
        return null;
    }

    /** @return the number of pixels in the area that are near the color */
    public static int count(BufferedImage image, Color color, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = Math.max(0, y0); y < Math.min(image.getHeight(), y1); y++) {
            for (int x = Math.max(0, x0); x < Math.min(image.getWidth(), x1); x++) {
                Color c = new Color(image.getRGB(x, y));
                if (Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen())
                    + Math.abs(c.getBlue() - color.getBlue()) < 60) {
                    n++;
                }
            }
        }
        return n;
    }

    /** @return the laid-out text pieces of a page, without control characters, in paint order */
    public static List<RenderText> texts(RenderPage page) {
        List<RenderText> texts = new ArrayList<>();
        collect(page.getContainer(), texts);
        return texts;
    }

    private static void collect(RenderObject object, List<RenderText> texts) {
        if (object instanceof RenderText text && !text.isControlElement()) {
            texts.add(text);
        } else if (object instanceof RenderContainer container) {
            container.getRenderObjectList().forEach(child -> collect(child, texts));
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
