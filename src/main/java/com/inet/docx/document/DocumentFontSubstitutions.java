/*
 * Reads the document's font table parts and derives per-font hints that are merged into the given
 * FontResolutionOptions. The hints are an alternate native name, an ordered fallback list and a
 * set of fixed-pitch fonts whose double-byte spaces are to be balanced. Fallbacks come from the
 * font's charset code when it is one of the handled codes. Otherwise they come from the generic
 * family and PANOSE classification. A failure while reading stops the scan, but the hints gathered
 * up to then are still applied.
 */
package com.inet.docx.document;

import com.inet.docx.document.utilities.Util;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFont;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.FontsDocument;
import org.w3c.dom.Node;

final class DocumentFontSubstitutions {

    private DocumentFontSubstitutions() {
    }

    static FontResolutionOptions read(XWPFDocumentOwnImpl document, FontResolutionOptions options) {
        Map<String, List<String>> nativeNames = new LinkedHashMap<>();
        Map<String, List<String>> fallbacks = new LinkedHashMap<>();
        Set<String> spaceBalanced = new LinkedHashSet<>();
        // Balancing is on only when settings exist and the compatibility flag is exactly
        // Boolean.TRUE; a missing flag counts as off.
        boolean balanceDoubleByteSpaces = document.getDocumentSettings() != null
            && Boolean.TRUE.equals(document.getDocumentSettings().getCompatibilityFlags().get("balanceSingleByteDoubleByteWidth"));
        try {
            // Every part with the font table content type is read; a font name that appears again
            // replaces the earlier values in both maps.
            for (PackagePart part : document.getPackage().getPartsByContentType(
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml")) {
                try (InputStream in = part.getInputStream()) {
                    FontsDocument fontsDocument = FontsDocument.Factory.parse(in);
                    for (CTFont font : fontsDocument.getFonts().getFontList()) {
                        if (font.getName() == null || font.getName().isBlank()) {
                            continue;
                        }
                        if (font.isSetAltName() && !font.getAltName().getVal().isBlank()) {
                            // Fonts without a non-blank alternate name get no native-name entry.
                            nativeNames.put(font.getName(), List.of(font.getAltName().getVal()));
                        }
                        // Every named font gets a fallback entry, even when the list is empty.
                        fallbacks.put(font.getName(), getFallbacks(font));
                        if (balanceDoubleByteSpaces && font.isSetPitch()
                            && "fixed".equals(font.getPitch().getVal().toString())
                            && List.of("80", "81", "82", "86", "88").contains(getCharset(font))) {
                            spaceBalanced.add(font.getName());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Util.LOGGER.warn("Cannot read document font substitution hints.", ex);
        }
        return options.withDocumentAliases(nativeNames, fallbacks, spaceBalanced);
    }

    private static List<String> getFallbacks(CTFont font) {
        List<String> fallbacks = new ArrayList<>();
        // An empty or unlisted charset falls to default and leaves the list empty, which sends the
        // font on to the PANOSE checks.
        switch (getCharset(font)) {
            case "80" -> fallbacks.addAll(List.of("Yu Gothic", "Meiryo", "Noto Sans CJK JP"));
            case "81", "82" -> fallbacks.addAll(List.of("Malgun Gothic", "Noto Sans CJK KR"));
            case "86" -> fallbacks.addAll(List.of("Microsoft YaHei", "DengXian", "Noto Sans CJK SC"));
            case "88" -> fallbacks.addAll(List.of("Microsoft JhengHei", "Microsoft YaHei", "Noto Sans CJK TC"));
            default -> {
            }
        }
        // A charset match wins outright; family and PANOSE are not consulted.
        if (!fallbacks.isEmpty()) {
            return List.copyOf(fallbacks);
        }
        // Absent family or PANOSE values become an empty string or array that match none of the
        // tests below.
        String genericFamily = font.isSetFamily() ? font.getFamily().getVal().toString() : "";
        byte[] panose = font.isSetPanose1() ? font.getPanose1().getVal() : new byte[0];
        // A Latin-text PANOSE classification needs all ten bytes with family kind 2. A proportion
        // byte of 9 marks a monospaced face, and serif-style values 2 to 10 mark a serif design.
        boolean latinPanose = panose.length == 10 && panose[0] == 2;
        boolean monospace = latinPanose && panose[3] == 9;
        boolean serif = "roman".equals(genericFamily) || (latinPanose && panose[1] >= 2 && panose[1] <= 10);
        // Monospace is tested first, so PANOSE bytes {2,2,5,9,...} give the mono list even though
        // they also match serif; a font matching neither gets an empty list.
        if (monospace) {
            fallbacks.addAll(List.of("Courier New", "Liberation Mono", "Noto Sans Mono", "DejaVu Sans Mono"));
        } else if (serif) {
            fallbacks.addAll(List.of("Cambria", "Times New Roman", "Liberation Serif", "Noto Serif", "DejaVu Serif"));
        }
        return List.copyOf(fallbacks);
    }

    /**
     * Reads the val attribute text straight from the DOM node and upper-cases it, so the
     * comparisons ignore letter case; a missing element or attribute yields an empty string.
     */
    private static String getCharset(CTFont font) {
        if (!font.isSetCharset()) {
            return "";
        }
        Node valueNode = font.getCharset().getDomNode().getAttributes()
            .getNamedItemNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val");
        return valueNode == null ? "" : valueNode.getNodeValue().toUpperCase(Locale.ROOT);
    }
}
