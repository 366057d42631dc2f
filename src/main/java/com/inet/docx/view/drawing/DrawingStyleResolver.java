/*
 * Turns DrawingML and VML drawing markup into rendering attributes: caps, joins, colors, widths
 * and dash styles on a BasicStrokeData, and solid, gradient or no fill on a SimpleShape, with
 * theme format-scheme lookups through DocumentProperties. Shape-style references (fillRef, lnRef)
 * pick entries from the theme's fill and line style lists by index, and their own color becomes
 * the placeholder that phClr colors inside those entries resolve against. Object defaults apply
 * the theme's spPr first and then its style references. The VML helpers parse color strings,
 * opacity fractions and style strings, and the border helpers test whether any side of a border
 * would print.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTStroke;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTDefaultShapeDefinition;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontReference;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStop;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStopList;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineEndProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTObjectStyleDefaults;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetLineDashProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSchemeColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTStyleMatrix;
import org.openxmlformats.schemas.drawingml.x2006.main.CTStyleMatrixReference;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineCap;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineEndLength;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineEndType;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineEndWidth;

/**
 * Resolver/mutator logic for DrawingML and VML drawing styles. Every
 * method here operates on shared state passed in (a {@link BasicStrokeData}, a
 * {@link SimpleShape} or a {@link DocumentProperties}).
 */
final class DrawingStyleResolver {

    private DrawingStyleResolver() {
    }

    /**
     * Applies an a:ln (DrawingML line properties) element to the BasicStrokeData.
     * Used for shape adjustments, shape style matrix references, and object
     * defaults (which have no placeholder color of their own).
     */
    static void applyLineProperties(BasicStrokeData basicStrokeData, CTLineProperties ln, DocumentProperties documentProperties) {
        // Passes no placeholder color, so a phClr solid fill resolves to null and sets no border
        // color, and a line without solidFill sets no color at all.
        applyLineProperties(basicStrokeData, ln, null, documentProperties);
    }

    /**
     * Applies an a:ln (DrawingML line properties) element to the BasicStrokeData.
     *
     * @param placeholderColor the resolved a:lnRef color; bare a:schemeClr val="phClr"
     *                         color choices inherit this color.
     */
    private static void applyLineProperties(BasicStrokeData basicStrokeData, CTLineProperties ln, @Nullable Color placeholderColor, DocumentProperties documentProperties) {
        // A cap that is absent or not one of these three values leaves the cap as it is.
        STLineCap.Enum cap = ln.getCap();
        if (STLineCap.SQ.equals(cap)) {
            basicStrokeData.setLineCapIfUnset(BasicStroke.CAP_SQUARE);
        } else if (STLineCap.RND.equals(cap)) {
            basicStrokeData.setLineCapIfUnset(BasicStroke.CAP_ROUND);
        } else if (STLineCap.FLAT.equals(cap)) {
            basicStrokeData.setLineCapIfUnset(BasicStroke.CAP_BUTT);
        }

        // If several join elements are present, round takes precedence over bevel, and bevel over
        // miter.
        if (ln.isSetRound()) {
            basicStrokeData.setLineJoinIfUnset(BasicStroke.JOIN_ROUND);
        } else if (ln.isSetBevel()) {
            basicStrokeData.setLineJoinIfUnset(BasicStroke.JOIN_BEVEL);
        } else if (ln.isSetMiter()) {
            basicStrokeData.setLineJoinIfUnset(BasicStroke.JOIN_MITER);
        }

        // noFill turns border painting off and skips color, width, compound and dash handling
        // entirely.
        if (ln.isSetNoFill()) {
            basicStrokeData.setPaintBordersIfUnset(false);
        } else {
            Color lineColor = null;
            // A solidFill is resolved against the placeholder (phClr picks it up with its
            // transforms); without a solidFill the placeholder itself is used, and with neither no
            // color is set.
            if (ln.isSetSolidFill()) {
                lineColor = resolveSolidColor(ln.getSolidFill(), placeholderColor, documentProperties);
            } else if (placeholderColor != null) {
                lineColor = placeholderColor;
            }
            if (lineColor != null) {
                basicStrokeData.setBorderColorIfUnset(lineColor);
            }

            //is "w" set then set the border line width otherwise take a default value of 10 twips.
            if (ln.isSetW() && !basicStrokeData.isBorderLineWidthSet()) {
                double ln_w = ln.getW();
                if (ln_w == 0) {
                    ln_w = 6350; // a zero width falls back to 6350 EMU (0.5pt)
                }
                // w is in EMU and one point is 12700 EMU or 20 twips, so dividing by 635 gives
                // twips. Example: w=12700 gives 20 twips (1pt); w=0 becomes 6350 and so 10 twips.
                double thickness = ln_w / 635d;
                basicStrokeData.setBorderLineWidth(thickness);
            } else {
                // This branch also runs when w is present but a width is already set on the stroke
                // data, so setDefaultBorderLineWidth is reached in both cases.
                basicStrokeData.setDefaultBorderLineWidth(10d); // 10 twips = 0.5pt
            }
            if (ln.isSetCmpd()) {
                // The compound type is handed over as its schema string, for instance dbl or
                // thickThin.
                basicStrokeData.setMultiLineStyleIfUnset(ln.getCmpd().toString());
            }
            CTPresetLineDashProperties prstDash = ln.getPrstDash();
            if(prstDash != null) {
                // The preset dash name, for instance dash or sysDot, is mapped through
                // LineStyle.getStyle; without prstDash the single-line default is used.
                basicStrokeData.setLineStyleIfUnset(LineStyle.getStyle(prstDash.getVal().toString()));
            } else {
                basicStrokeData.setDefaultLineStyle(LineStyle.SINGLE);
            }
        }
    }

    /**
     * Applies a:style (DrawingML shape style references):
     *   a:fillRef indexes the theme fill style list (1..999 fill styles, 1001+ background);
     *   a:lnRef indexes the theme line style list (1-based).
     * References supply the theme's placeholder color as the color fallback; direct
     * fill/line properties still win.
     *
     * @return the resolved theme font color (a:fontRef), or null
     */
    static Color applyShapeStyle(SimpleShape shape, CTShapeStyle style, DocumentProperties documentProperties) {
        if (shape.needsBackground()) {
            CTStyleMatrixReference fillRef = style.getFillRef();
            if (fillRef != null) {
                // The reference's own color is resolved first because it is the placeholder that
                // phClr colors inside the theme fill entry resolve against.
                Color refColor = resolveReferenceColor(fillRef, documentProperties);
                // Example: idx 3 reads the third a:fillStyleLst child, idx 1002 the second
                // a:bgFillStyleLst child.
                XmlObject styleFill = getFillStyle(documentProperties.getThemeFormatScheme(), fillRef.getIdx());
                // Each parser returns null unless the entry is of its kind, so at most one of
                // these two is non-null.
                CTSolidColorFillProperties solidFill = parseSolidFill(styleFill);
                CTGradientFillProperties gradientFill = parseGradientFill(styleFill);
                if (solidFill != null) {
                    shape.setBgColor(resolveSolidColor(solidFill, refColor, documentProperties));
                } else if (gradientFill != null) {
                    applyGradientFill(shape, gradientFill, refColor, documentProperties);
                } else if (isElement(styleFill, "noFill")) {
                    shape.setNoFill(true);
                } else if (fillRef.getIdx() == 0 || fillRef.getIdx() == 1000) {
                    shape.setNoFill(true);
                } else {
                    shape.setBgColor(refColor); // theme pattern fills are approximated with a:fillRef's color
                }
            }
        }
        BasicStrokeData basicStrokeData = shape.getBasicStrokeData();
        if (basicStrokeData.needsBorderColor()) {
            CTStyleMatrixReference lnRef = style.getLnRef();
            if (lnRef != null) {
                Color refColor = resolveReferenceColor(lnRef, documentProperties);
                // An in-range lnRef applies that theme line with the reference color as
                // placeholder; idx 0 turns borders off; any other index without an entry, or a
                // missing format scheme, only sets the reference color.
                CTLineProperties styleLine = getLineStyle(documentProperties.getThemeFormatScheme(), lnRef.getIdx());
                if (styleLine != null) {
                    applyLineProperties(basicStrokeData, styleLine, refColor, documentProperties);
                } else if (lnRef.getIdx() == 0) {
                    basicStrokeData.setPaintBordersIfUnset(false);
                } else {
                    basicStrokeData.setBorderColorIfUnset(refColor);
                }
            }
        }
        CTFontReference fontRef = style.getFontRef();
        if (fontRef != null) {
            // The font reference color is returned to the caller, not applied to the shape.
            return Util.getColorFrom(fontRef.getSchemeClr(), fontRef.getSrgbClr(), fontRef.getPrstClr(), documentProperties, null);
        }
        return null;
    }

    /** Applies the theme's a:spDef shape defaults to a shape. */
    static void applyObjectDefaults(SimpleShape shape, DocumentProperties documentProperties) {
        // Returns early when the theme has no object defaults or no shape definition.
        CTObjectStyleDefaults objectDefaults = documentProperties.getThemeObjectDefaults();
        if (objectDefaults == null || objectDefaults.getSpDef() == null) {
            return;
        }
        CTDefaultShapeDefinition spDef = objectDefaults.getSpDef();
        CTShapeProperties spPr = spDef.getSpPr();
        // spPr is applied before the style references below, matching the rule in applyShapeStyle
        // that direct fill and line properties win over references.
        if (spPr != null) {
            if (shape.needsBackground()) {
                if (spPr.isSetNoFill()) {
                    shape.setNoFill(true);
                } else if (spPr.isSetSolidFill()) {
                    // No placeholder exists here, so a phClr solid fill resolves to null.
                    shape.setBgColor(resolveSolidColor(spPr.getSolidFill(), null, documentProperties));
                } else if (spPr.isSetGradFill()) {
                    applyGradientFill(shape, spPr.getGradFill(), null, documentProperties);
                }
            }
            BasicStrokeData basicStrokeData = shape.getBasicStrokeData();
            if (basicStrokeData.needsBorderColor() && spPr.isSetLn()) {
                applyLineProperties(basicStrokeData, spPr.getLn(), documentProperties);
            }
        }
        if (spDef.isSetStyle()) {
            // The font color returned by applyShapeStyle is dropped here.
            applyShapeStyle(shape, spDef.getStyle(), documentProperties);
        }
    }

    /**
     * Resolves an a:fillRef/a:lnRef color. The idx only picks the style variant;
     * the color itself is defined by the reference's color choice.
     */
    private static Color resolveReferenceColor(CTStyleMatrixReference ref, DocumentProperties documentProperties) {
        return Util.getColorFrom(ref.getSchemeClr(), ref.getSrgbClr(), ref.getPrstClr(), documentProperties, null);
    }

    /** Resolves an a:solidFill, applying bare schemeClr phClr against the given placeholder color. */
    private static Color resolveSolidColor(CTSolidColorFillProperties solidFill, Color placeholderColor, DocumentProperties documentProperties) {
        // A null fill yields the placeholder unchanged.
        if (solidFill == null) {
            return placeholderColor;
        }
        CTSchemeColor scheme = solidFill.getSchemeClr();
        // phClr takes the placeholder and applies the schemeClr's child transforms to it; with no
        // placeholder the result is null.
        if (scheme != null && scheme.getVal() != null && "phClr".equals(scheme.getVal().toString())) {
            return placeholderColor == null ? null : Util.applyColorTransforms(placeholderColor, scheme);
        }
        Color color = Util.getColorFromSolidFill(solidFill, documentProperties, null);
        // Any other color choice that does not resolve falls back to the placeholder.
        return color == null ? placeholderColor : color;
    }

    /**
     * Only linear gradients with a stop list become a GradientData; any other gradient, an
     * unresolvable stop or fewer than two stops paints the placeholder color as a solid background
     * instead.
     */
    private static void applyGradientFill(SimpleShape shape, CTGradientFillProperties gradientFill, Color placeholderColor, DocumentProperties documentProperties) {
        if (gradientFill.getLin() != null && gradientFill.getGsLst() != null) {
            // ang is in 60000ths of a degree, so 5400000 gives 90 degrees.
            GradientData gradientData = new GradientData(Integer.valueOf(gradientFill.getLin().getAng()) / 60000f, gradientFill.getLin().getScaled());
            CTGradientStopList gsList = gradientFill.getGsLst();
            for (CTGradientStop gsGrad : gsList.getGsList()) {
                Color color = resolveGradientStopColor(gsGrad, placeholderColor, documentProperties);
                if (color == null) {
                    // A single unresolvable stop abandons the whole gradient.
                    shape.setBgColor(placeholderColor);
                    return;
                }
                // pos is in 1000ths of a percent, so 50000 gives 0.5.
                gradientData.addGradientStop(color, ((Number)gsGrad.getPos()).floatValue() / 100000f);
            }
            // LinearGradientPaint needs at least two colors, hence the solid fallback for shorter
            // lists.
            if (gradientFill.getGsLst().sizeOfGsArray() < 2) {
                shape.setBgColor(placeholderColor);
                return;
            }
            shape.setGradient(gradientData);
        } else {
            shape.setBgColor(placeholderColor);
        }
    }

    /**
     * Handles phClr like resolveSolidColor, but any other color choice is returned without
     * placeholder fallback, so a null here makes applyGradientFill drop the gradient.
     */
    private static Color resolveGradientStopColor(CTGradientStop gsGrad, Color placeholderColor, DocumentProperties documentProperties) {
        CTSchemeColor scheme = gsGrad.getSchemeClr();
        if (scheme != null && scheme.getVal() != null && "phClr".equals(scheme.getVal().toString())) {
            return placeholderColor == null ? null : Util.applyColorTransforms(placeholderColor, scheme);
        }
        return Util.getColorFrom(gsGrad.getSchemeClr(), gsGrad.getSrgbClr(), gsGrad.getPrstClr(), documentProperties, null);
    }

    /**
     * Compares only the element's local name, ignoring its namespace; a null object never matches.
     */
    private static boolean isElement(XmlObject object, String localName) {
        if (object == null) {
            return false;
        }
        try (XmlCursor cursor = object.newCursor()) {
            return cursor.getName() != null && localName.equals(cursor.getName().getLocalPart());
        }
    }

    /**
     * An object that is already typed is returned directly; an untyped one whose element is
     * solidFill is re-parsed from its XML text into the typed class.
     */
    private static CTSolidColorFillProperties parseSolidFill(XmlObject object) {
        if (object instanceof CTSolidColorFillProperties) {
            return (CTSolidColorFillProperties)object;
        }
        if (!isElement(object, "solidFill")) {
            return null;
        }
        try {
            return CTSolidColorFillProperties.Factory.parse(object.xmlText());
        } catch (XmlException e) {
            // A parse failure is logged and treated as no solid fill, so applyShapeStyle goes on
            // to the other fill kinds.
            Util.LOGGER.warn("Ignoring malformed theme solid-fill style: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same approach as parseSolidFill, for gradFill elements.
     */
    private static CTGradientFillProperties parseGradientFill(XmlObject object) {
        if (object instanceof CTGradientFillProperties) {
            return (CTGradientFillProperties)object;
        }
        if (!isElement(object, "gradFill")) {
            return null;
        }
        try {
            return CTGradientFillProperties.Factory.parse(object.xmlText());
        } catch (XmlException e) {
            Util.LOGGER.warn("Ignoring malformed theme gradient-fill style: " + e.getMessage());
            return null;
        }
    }

    /** Fill style matrix entry (1..999 a:fillStyleLst, 1001+ a:bgFillStyleLst; 0/1000 invalid). */
    private static XmlObject getFillStyle(CTStyleMatrix formatScheme, long idx) {
        // Example: idx 1 maps to fillStyleLst child 0 and idx 1001 to bgFillStyleLst child 0;
        // indexes 1 to 1000 all go to the fill list.
        if (formatScheme == null || idx <= 0) {
            return null;
        }
        if (idx >= 1001) {
            return getChild(formatScheme.getBgFillStyleLst(), (int)(idx - 1001));
        }
        return getChild(formatScheme.getFillStyleLst(), (int)(idx - 1));
    }

    /** Line style matrix entries are 1-based a:lnStyleLst children. */
    private static CTLineProperties getLineStyle(CTStyleMatrix formatScheme, long idx) {
        if (formatScheme == null || formatScheme.getLnStyleLst() == null) {
            return null;
        }
        // Example: with three lines, idx 3 reads getLnArray(2) and idx 4 returns null.
        if (idx <= 0 || idx > formatScheme.getLnStyleLst().sizeOfLnArray()) {
            return null;
        }
        return formatScheme.getLnStyleLst().getLnArray((int)idx - 1);
    }

    /**
     * Walks the child elements in document order and returns the one at the zero-based index, or
     * null when the list is null, the index negative or past the last child.
     */
    private static XmlObject getChild(XmlObject list, int index) {
        if (list == null || index < 0) {
            return null;
        }
        try (XmlCursor cursor = list.newCursor()) {
            cursor.selectPath("./*");
            for (int i = 0; cursor.toNextSelection(); i++) {
                if (i == index) {
                    return cursor.getObject();
                }
            }
            return null;
        }
    }

    /**
     * Records one line end into the map under keys made of prefix plus type, w and len. A null end
     * adds nothing; an end without a type records only type none; a missing w or len is recorded
     * as med.
     */
    static void collectLineEnd(CTLineEndProperties end, HashMap<String, String> tmpArrowDefinitions, String prefix) {
        if (end != null) {
            STLineEndType.Enum type = end.getType();
            if (type == null) {
                tmpArrowDefinitions.put(prefix + "type", "none");
            } else {
                tmpArrowDefinitions.put(prefix + "type", type.toString());
                STLineEndWidth.Enum w = end.getW();
                tmpArrowDefinitions.put(prefix + "w", w != null ? w.toString() : "med");
                STLineEndLength.Enum len = end.getLen();
                tmpArrowDefinitions.put(prefix + "len", len != null ? len.toString() : "med");
            }
        }
    }

    /**
     * Converts a named color or a color in hex format.
     *
     * @param cString Color as a string
     * @param fallback Default color if the string is null
     * @return Color
     */
    static Color getColor( @Nullable String cString, Color fallback )
    {
        // Only null input returns the caller's fallback; the hex path passes black to
        // Util.getColorFromString instead, and any other string goes through Util.getColorByName.
        if( cString != null )
        {
            if( cString.startsWith( "#" ) )
            {
                // cut hash character
                return Util.getColorFromString( cString.substring( 1 ), Color.BLACK );
            }
            else
            {
                return Util.getColorByName( cString );
            }
        }

        return fallback;
    }

    /**
     * Returns the final stroke color considering VML stroke opacity.
     *
     * Renderer note: VML stroke color resolution combines the authored color with
     * the optional opacity value.
     */
    static Color getStrokeColor(@Nullable String cString, @Nullable List<CTStroke> stroke, Color fallback)
    {
        Color color = getColor(cString, fallback);
        // Only the last stroke element's opacity counts. Example: 50% gives 0.5, 255 * 0.5 =
        // 127.5, rounded to alpha 128; an unparsable value falls back to 1 and so alpha 255.
        if (stroke != null && !stroke.isEmpty()) {
            String opacity = stroke.get(stroke.size() - 1).getOpacity();
            if (opacity != null) {
                int alpha = (int) Math.round(255d * parseVmlFraction(opacity, 1d, "stroke opacity"));
                // The new alpha replaces whatever alpha the resolved color carried.
                color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
            }
        }
        return color;
    }

    /**
     * Parses the VML fractional-number formats used for opacity values.
     *
     * Renderer note: values can be plain fractions, percentages or 16.16 fixed-point
     * packed forms written with a trailing f.
     */
    private static double parseVmlFraction(String value, double fallback, String attributeName) {
        // value must be non-null, since trim runs before the try; both callers check for null
        // first.
        String trimmed = value.trim();
        try {
            double parsed;
            // Example: 0.25 stays 0.25, 25% gives 0.25, 32768f gives 32768 / 65536 = 0.5. The
            // result is clamped to 0..1, so 150% becomes 1.
            if (trimmed.endsWith("%")) {
                parsed = Double.parseDouble(trimmed.substring(0, trimmed.length() - 1).trim()) / 100d;
            } else if (trimmed.endsWith("f") || trimmed.endsWith("F")) {
                parsed = Double.parseDouble(trimmed.substring(0, trimmed.length() - 1).trim()) / 65536d;
            } else {
                parsed = Double.parseDouble(trimmed);
            }
            return Math.max(0d, Math.min(1d, parsed));
        } catch (RuntimeException e) {
            Util.LOGGER.warn("Invalid VML " + attributeName + " value '" + value + "'. Fallback: " + fallback);
            return fallback;
        }
    }

    /**
     * Returns the final fill color considering VML fill opacity.
     *
     * Renderer note: VML fill rendering uses the fill definition like VML stroke
     * rendering uses the stroke definition - both contribute opacity via the
     * opacity attribute of the corresponding child element.
     */
    static Color getFillColor(@Nullable String cString, @Nullable List<CTFill> fill)
    {
        // A missing color string gives black, the same fallback passed to getColor.
        Color color = cString == null ? Color.BLACK : getColor(cString, Color.BLACK);
        if (fill != null && !fill.isEmpty()) {
            // As in getStrokeColor, the last fill element's opacity sets the alpha.
            String opacity = fill.get(fill.size() - 1).getOpacity();
            if (opacity != null) {
                int alpha = (int) Math.round(255d * parseVmlFraction(opacity, 1d, "fill opacity"));
                color = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
            }
        }
        return color;
    }

    /**
     * Returns a map of all style information.
     *
     * @param styleString  the input string, may be null
     * @param defaultAttributeSeparator the separator between the individual key-value-pairs
     * @return map with the style information
     */
    static @Nonnull Map<String, String> getStyleInformation(@Nullable String styleString, String defaultAttributeSeparator ) {
        // Null input gives an empty, modifiable map.
        if (styleString == null) {
            return new HashMap<>();
        }

        // String.split treats the separator as a regular expression.
        String[] styleDefinitions = styleString.split( defaultAttributeSeparator );
        // If the given separator does not split the string, a semicolon is tried and used only
        // when it yields more pieces. Example: "width:10pt;height:5pt" with separator "," stays
        // one piece, then splits into two on ";".
        if (styleDefinitions.length == 1)
        {
            // find the correct separator
            String[] splitDefinitions = styleString.split( ";" );
            if (splitDefinitions.length > styleDefinitions.length)
            {
                styleDefinitions = splitDefinitions;
            }
        }

        return ParseOperations.splitKeyValuePairs( styleDefinitions, ':' );
    }

    static boolean isPrintable(LineProperties line) {
        // A line prints only with a color, a positive width and a style other than NIL or NONE; a
        // null line never prints.
        return line != null && line.getColor() != null && line.getWidth() > 0 && LineStyle.NIL != line.getStyle() && LineStyle.NONE != line.getStyle();
    }

    static boolean hasAnyPrintableSide(@Nullable BorderLines sides) {
        if (sides == null) {
            return false;
        }
        // The between line counts too, so a border whose only visible line is the between line
        // still reports a printable side.
        return isPrintable(sides.getTopLine())
            || isPrintable(sides.getBottomLine())
            || isPrintable(sides.getLeftLine())
            || isPrintable(sides.getRightLine())
            || isPrintable(sides.getBetweenLine());
    }
}
