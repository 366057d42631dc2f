/*
 * Reads the Word 2010 text outline and shadow settings from run property XML into a TextEffects
 * value, leaving an absent effect as null. read converts EMU lengths to points, sixty-thousandths
 * of a degree to radians and hundred-thousandth scales to factors. color resolves an RGB or theme
 * color and applies its child transforms on a detached copy. child, attribute and number do the
 * namespace-qualified lookups and fall back to defaults.
 */
package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

final class TextEffectReader {

    private static final String WORD_2010 = "http://schemas.microsoft.com/office/word/2010/wordml"; //$NON-NLS-1$
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    private static final double WORD_TEXT_SHADOW_EMU_PER_POINT = 12700.0 * 2.0;

    private TextEffectReader() {
    }

    static TextEffects read(XmlObject properties, DocumentProperties document) {
        XmlObject outlineNode = child(properties, "textOutline");
        TextEffects.Outline outline = null;
        if (outlineNode != null) {
            // noFill wins over solidFill, and a solidFill without a usable color also ends up
            // transparent.
            Color outlineColor = child(outlineNode, "noFill") != null ? TRANSPARENT :
                    color(child(outlineNode, "solidFill"), document);
            // Cap codes are 1 for rnd, 2 for sq, and 0 for flat or any unknown value.
            int cap = switch (attribute(outlineNode, "cap", "flat")) { //$NON-NLS-1$ //$NON-NLS-2$
                case "rnd" -> 1; //$NON-NLS-1$
                case "sq" -> 2; //$NON-NLS-1$
                default -> 0;
            };
            // round takes precedence over bevel when both are present; any other join maps to 0.
            int join = child(outlineNode, "round") != null ? 1 : child(outlineNode, "bevel") != null ? 2 : 0; //$NON-NLS-1$ //$NON-NLS-2$
            // Width is in EMU at 12700 per point, so the default 12700 gives 1.0 point and 25400
            // gives 2.0; negative widths clamp to 0.
            outline = new TextEffects.Outline(
                    outlineColor,
                    (float) Math.max(0.0, number(outlineNode, "w", 12700.0) / 12700.0), //$NON-NLS-1$
                    cap,
                    join);
        }

        XmlObject shadowNode = child(properties, "shadow");
        // Distance and blur divide by 25400, so a dist of 50800 gives 2.0; sx and sy of 100000
        // mean a scale of 1.0.
        TextEffects.Shadow shadow = shadowNode == null ? null : new TextEffects.Shadow(
                color(shadowNode, document),
                Math.max(0.0, number(shadowNode, "dist", 0.0) / WORD_TEXT_SHADOW_EMU_PER_POINT), //$NON-NLS-1$
                angle(shadowNode, "dir"), //$NON-NLS-1$
                number(shadowNode, "sx", 100000.0) / 100000.0, //$NON-NLS-1$
                number(shadowNode, "sy", 100000.0) / 100000.0, //$NON-NLS-1$
                angle(shadowNode, "kx"), //$NON-NLS-1$
                angle(shadowNode, "ky"), //$NON-NLS-1$
                Math.max(0.0, number(shadowNode, "blurRad", 0.0) / WORD_TEXT_SHADOW_EMU_PER_POINT), //$NON-NLS-1$
                attribute(shadowNode, "algn", "b")); //$NON-NLS-1$ //$NON-NLS-2$
        return new TextEffects(outline, shadow);
    }

    /**
     * srgbClr takes precedence over schemeClr; a missing color element or an unknown theme color
     * yields TRANSPARENT, never null.
     */
    private static Color color(@Nullable XmlObject parent, DocumentProperties document) {
        XmlObject node = child(parent, "srgbClr");
        Color base = node != null ? Util.getColorFromString(attribute(node, "val", "000000"), Color.BLACK) : null; //$NON-NLS-1$ //$NON-NLS-2$
        if (node == null) {
            node = child(parent, "schemeClr");
            base = node == null ? null : document.getThemeColor(attribute(node, "val", "")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (node == null || base == null) {
            return TRANSPARENT;
        }
        // The copy is edited so the document's own XML keeps its namespaced attributes and alpha
        // values.
        XmlObject transforms = node.copy(new XmlOptions().setCopyUseNewSynchronizationDomain(true));
        try (XmlCursor cursor = transforms.newCursor()) {
            while (cursor.hasNextToken()) {
                if (!cursor.toNextToken().isAttr() || !WORD_2010.equals(cursor.getName().getNamespaceURI())) {
                    continue;
                }
                if ("val".equals(cursor.getName().getLocalPart())) { //$NON-NLS-1$
                    // push and pop return the cursor to the attribute after its parent element's
                    // name is read.
                    cursor.push();
                    cursor.toParent();
                    QName parentName = cursor.getName();
                    boolean alpha = parentName != null && "alpha".equals(parentName.getLocalPart()); //$NON-NLS-1$
                    cursor.pop();
                    if (alpha) {
                        // the Word 2010 alpha value is a transparency, convert it to an opacity
                        try {
                            double alpha1 = Double.parseDouble(cursor.getTextValue());
                            if (Double.isFinite(alpha1)) {
                                // For example, an alpha of 30000 becomes 70000; input is clamped
                                // to 0..100000 first, and unparsable or non-finite text is left
                                // unchanged.
                                cursor.setTextValue(Double.toString(100000.0 - Math.clamp(alpha1, 0.0, 100000.0)));
                            }
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
                // Every Word 2010 attribute, not only val, loses its namespace before the copy
                // reaches Util.applyColorTransforms.
                cursor.setName(new QName(cursor.getName().getLocalPart()));
            }
        }
        return Util.applyColorTransforms(base, transforms);
    }

    /**
     * When several children share the name, the last one wins; a null parent gives null.
     */
    private static @Nullable XmlObject child(@Nullable XmlObject parent, String name) {
        XmlObject[] children = parent == null ? new XmlObject[0] : parent.selectChildren(new QName(WORD_2010, name));
        return children.length == 0 ? null : children[children.length - 1];
    }

    private static String attribute(XmlObject element, String name, String fallback) {
        try (XmlCursor cursor = element.newCursor()) {
            String value = cursor.getAttributeText(new QName(WORD_2010, name));
            return value == null ? fallback : value;
        }
    }

    /**
     * Missing, unparsable, infinite or NaN values and magnitudes above Integer.MAX_VALUE all give
     * the fallback.
     */
    private static double number(XmlObject element, String name, double fallback) {
        try {
            double value = Double.parseDouble(attribute(element, name, ""));
            return Double.isFinite(value) && Math.abs(value) <= Integer.MAX_VALUE ? value : fallback;
        } catch (NumberFormatException ignore) {
            return fallback;
        }
    }

    private static double angle(XmlObject element, String name) {
        // For example, 5400000 becomes 90 degrees, about 1.5708 radians.
        return Math.toRadians(number(element, name, 0.0) / 60000.0);
    }
}
