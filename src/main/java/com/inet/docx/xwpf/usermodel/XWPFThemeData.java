/*
 * Turns a DrawingML theme, or a theme override, into the colors, fonts and style parts the DOCX
 * import looks up. Either constructor first loads built-in defaults through initializeDefaults,
 * then readTheme overlays whatever the theme declares, so every getter has a value even when
 * parsing fails or a section is missing. Colors are converted once into java.awt.Color and stored
 * under their scheme key plus alias names. Font collections become FontSet records whose typefaces
 * also feed the font-name set used for embedding checks. Script-specific typeface choice is
 * delegated to ThemeFontResolver.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.sl.usermodel.PresetColor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBaseStyles;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBaseStylesOverride;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorSchemeAndMapping;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorSchemeList;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontCollection;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTHslColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTObjectStyleDefaults;
import org.openxmlformats.schemas.drawingml.x2006.main.CTOfficeStyleSheet;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTStyleMatrix;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSupplementalFont;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSystemColor;
import org.openxmlformats.schemas.drawingml.x2006.main.ThemeDocument;
import org.openxmlformats.schemas.drawingml.x2006.main.ThemeOverrideDocument;

/**
 * Reads the DrawingML theme part and keeps the data needed by the DOCX import.
 */
public class XWPFThemeData {

    private static final String DEFAUL_FONT          = "Calibri";

    private static final String WINDOWS_DEFAULT_FONT = "Times New Roman";

    /**
     * Script code to typeface for the minor fonts; empty until a font scheme is read, then
     * replaced by the immutable supplemental map of the minor FontSet.
     */
    private Map<String, String> language_typeface_minor = new HashMap<>();

    private Map<String, String> language_typeface_major = new HashMap<>();

    // for checking the font-embedding
    private Set<String>         fontNames               = new HashSet<>();

    /**
     * Latin, East Asian, complex-script and supplemental typefaces of the heading fonts;
     * resolveTypeface picks between this and minorFonts.
     */
    private ThemeFontResolver.FontSet majorFonts;

    private ThemeFontResolver.FontSet minorFonts;

    private String              majorLatinFont;

    private String              minorLatinFont;

    /**
     * Set only when a color scheme was actually read, so callers can tell theme colors from the
     * built-in defaults.
     */
    private boolean             colorSchemeDefined;

    private boolean             fontSchemeDefined;

    /**
     * Starts as the default palette; readColors writes declared colors over it, so keys the theme
     * leaves out or cannot convert keep their default value.
     */
    private HashMap<String, Color> themeColors;

    private CTStyleMatrix       formatScheme;

    private CTObjectStyleDefaults objectDefaults;

    /**
     * Immutable list of immutable maps, one per extra scheme, in document order; empty when the
     * theme declares none.
     */
    private List<Map<String, Color>> extraColorSchemes = List.of();

    /**
     * Any parse or read failure is only logged, leaving the object with its default colors and
     * fonts instead of throwing.
     */
    public XWPFThemeData(PackagePart part) {
        initializeDefaults();

        fontNames.add(DEFAUL_FONT);
        fontNames.add(WINDOWS_DEFAULT_FONT);

        try (InputStream is = part.getInputStream()) {
            ThemeDocument theme = ThemeDocument.Factory.parse(is, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
            readTheme(theme.getTheme());
        } catch (Exception e) {
            Util.LOGGER.error(e);
        }
    }

    /**
     * Accepts null, which yields a defaults-only instance; readOverride relies on that.
     */
    XWPFThemeData(CTOfficeStyleSheet theme) {
        initializeDefaults();
        readTheme(theme);
    }

    /**
     * Reads the color, format and font overrides from a theme override part.
     */
    public static XWPFThemeData readOverride(PackagePart overridePart) {
        try (InputStream input = overridePart.getInputStream()) {
            ThemeOverrideDocument document = ThemeOverrideDocument.Factory.parse(input,
                    POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
            CTBaseStylesOverride override = document.getThemeOverride();
            if (override == null) {
                return null;
            }

            XWPFThemeData result = new XWPFThemeData((CTOfficeStyleSheet) null);
            if (override.isSetClrScheme()) {
                result.readColors(override.getClrScheme());
            }
            if (override.isSetFmtScheme()) {
                result.formatScheme = override.getFmtScheme();
            }
            if (override.isSetFontScheme()) {
                result.readFontScheme(override.getFontScheme());
            }
            return result;
        } catch (Exception e) {
            Util.LOGGER.warn("Ignoring malformed DrawingML theme override: " + e.getMessage());
            return null;
        }
    }

    /**
     * Must run before readTheme, because readColors merges into themeColors and expects the map to
     * exist.
     */
    private void initializeDefaults() {
        fontNames.add(DEFAUL_FONT);
        fontNames.add(WINDOWS_DEFAULT_FONT);
        themeColors = getDefaultThemeColors();
        majorLatinFont = DEFAUL_FONT;
        minorLatinFont = DEFAUL_FONT;
        majorFonts = new ThemeFontResolver.FontSet(DEFAUL_FONT, DEFAUL_FONT, WINDOWS_DEFAULT_FONT, Map.of());
        minorFonts = new ThemeFontResolver.FontSet(DEFAUL_FONT, DEFAUL_FONT, WINDOWS_DEFAULT_FONT, Map.of());
    }

    /**
     * Object defaults and extra color schemes are read before the themeElements check, so they are
     * kept even when the base styles are absent.
     */
    private void readTheme(CTOfficeStyleSheet theme) {
        if (theme == null) {
            return;
        }
        objectDefaults = theme.getObjectDefaults();
        extraColorSchemes = readExtraColorSchemes(theme.getExtraClrSchemeLst());
        if (theme.getThemeElements() == null) {
            return;
        }
        CTBaseStyles baseStyles = theme.getThemeElements();
        readColors(baseStyles.getClrScheme());
        formatScheme = baseStyles.getFmtScheme();
        CTFontScheme fontScheme = baseStyles.getFontScheme();
        readFontScheme(fontScheme);
    }

    /**
     * A missing major or minor collection inside a present scheme still yields the default
     * FontSet, while fontSchemeDefined becomes true.
     */
    private void readFontScheme(CTFontScheme fontScheme) {
        if (fontScheme == null) {
            return;
        }
        fontSchemeDefined = true;
        majorFonts = readFontCollection(fontScheme.getMajorFont());
        minorFonts = readFontCollection(fontScheme.getMinorFont());
        majorLatinFont = majorFonts.latin();
        minorLatinFont = minorFonts.latin();
        language_typeface_major = majorFonts.supplementalFonts();
        language_typeface_minor = minorFonts.supplementalFonts();
    }

    private void readColors(CTColorScheme colors) {
        if (colors == null) {
            return;
        }
        colorSchemeDefined = true;
        // Merges instead of replacing, so a scheme missing e.g. accent3 keeps the default accent3.
        themeColors.putAll(readColorScheme(colors));
    }

    private List<Map<String, Color>> readExtraColorSchemes(CTColorSchemeList schemes) {
        if (schemes == null) {
            return List.of();
        }
        ArrayList<Map<String, Color>> result = new ArrayList<>();
        for (CTColorSchemeAndMapping scheme : schemes.getExtraClrSchemeList()) {
            // Each extra scheme is converted alone, with no defaults behind it, so it contains
            // only the colors it declares.
            result.add(Map.copyOf(readColorScheme(scheme.getClrScheme())));
        }
        return List.copyOf(result);
    }

    /**
     * Reads a DrawingML color scheme and exposes several equivalent names.
     */
    private HashMap<String, Color> readColorScheme(CTColorScheme colors) {
        HashMap<String, Color> result = new HashMap<>();
        if (colors == null) {
            return result;
        }
        putThemeColor(result, "accent1", colors.getAccent1());
        putThemeColor(result, "accent2", colors.getAccent2());
        putThemeColor(result, "accent3", colors.getAccent3());
        putThemeColor(result, "accent4", colors.getAccent4());
        putThemeColor(result, "accent5", colors.getAccent5());
        putThemeColor(result, "accent6", colors.getAccent6());
        // Registers the same Color under every alias, e.g. dk1, tx1, text1 and t1, so a lookup by
        // any of these names returns the theme's dark 1 color.
        putThemeColor(result, "dk1", colors.getDk1(), "tx1", "text1", "t1");
        putThemeColor(result, "dk2", colors.getDk2(), "tx2", "text2", "t2");
        putThemeColor(result, "lt1", colors.getLt1(), "bg1", "background1");
        putThemeColor(result, "lt2", colors.getLt2(), "bg2", "background2");
        putThemeColor(result, "hlink", colors.getHlink(), "hyperlink");
        putThemeColor(result, "folHlink", colors.getFolHlink(), "followedHyperlink");
        return result;
    }

    private void putThemeColor(Map<String, Color> target, String key, CTColor definition, String... aliases) {
        Color color = convertToColor(definition);
        if (color == null) {
            return;
        }
        target.put(key, color);
        for (String alias : aliases) {
            target.put(alias, color);
        }
    }

    /**
     * @return the default colors for the theme
     */
    public static HashMap<String, Color> getDefaultThemeColors() {
        HashMap<String, Color> colors = new HashMap<>();
        putDefaultColor(colors, "dk1", new Color(0, 0, 0), "tx1", "text1", "t1");
        putDefaultColor(colors, "lt1", new Color(255, 255, 255), "bg1", "background1");
        putDefaultColor(colors, "dk2", new Color(68, 84, 106), "tx2", "text2", "t2");
        putDefaultColor(colors, "lt2", new Color(231, 230, 230), "bg2", "background2");
        putDefaultColor(colors, "accent1", new Color(68, 114, 196));
        putDefaultColor(colors, "accent2", new Color(237, 125, 49));
        putDefaultColor(colors, "accent3", new Color(165, 165, 165));
        putDefaultColor(colors, "accent4", new Color(255, 192, 0));
        putDefaultColor(colors, "accent5", new Color(91, 155, 213));
        putDefaultColor(colors, "accent6", new Color(112, 173, 71));
        putDefaultColor(colors, "hlink", new Color(5, 99, 193), "hyperlink");
        putDefaultColor(colors, "folHlink", new Color(149, 79, 114), "followedHyperlink");
        return colors;
    }

    private static void putDefaultColor(HashMap<String, Color> colors, String key, Color color, String... aliases) {
        colors.put(key, color);
        for (String alias : aliases) {
            colors.put(alias, color);
        }
    }

    /**
     * Missing Latin typeface falls back to Calibri; missing East Asian or complex-script typefaces
     * become empty strings, which are not added to fontNames.
     */
    private ThemeFontResolver.FontSet readFontCollection(CTFontCollection fonts) {
        if (fonts == null) {
            return new ThemeFontResolver.FontSet(DEFAUL_FONT, DEFAUL_FONT, WINDOWS_DEFAULT_FONT, Map.of());
        }
        String latin = fonts.getLatin() == null ? DEFAUL_FONT : fonts.getLatin().getTypeface();
        String eastAsia = fonts.getEa() == null ? "" : fonts.getEa().getTypeface();
        String complexScript = fonts.getCs() == null ? "" : fonts.getCs().getTypeface();
        Map<String, String> supplemental = new HashMap<>();
        // Entries with a null script or blank typeface are skipped; if a script repeats, the later
        // entry wins.
        for (CTSupplementalFont font : fonts.getFontList()) {
            if (font.getScript() != null && font.getTypeface() != null && !font.getTypeface().isBlank()) {
                supplemental.put(font.getScript(), font.getTypeface());
                fontNames.add(font.getTypeface());
            }
        }
        fontNames.add(latin);
        if (!eastAsia.isBlank()) {
            fontNames.add(eastAsia);
        }
        if (!complexScript.isBlank()) {
            fontNames.add(complexScript);
        }
        return new ThemeFontResolver.FontSet(latin, eastAsia, complexScript, Map.copyOf(supplemental));
    }

    /**
     * @return the fontnames, if you want to know if some of these fonts must be
     *         embedded
     */
    public Set<String> getFontNames() {
        return fontNames;
    }

    /**
     * @param isMajor
     *            determines if you want to get the major or minor font for each
     *            language
     * @return the map to resolve the scriptcode e.g. Hang runs to a font
     */
    public Map<String, String> getTypefaceForLanguage(boolean isMajor){
        // Both maps are empty unless a font scheme was read; after that they are immutable copies.
        return isMajor ? language_typeface_major : language_typeface_minor;
    }

    /**
     * @param col
     *            the theme color object
     * @return the resolved color, or null if it can not be resolved
     */
    private Color convertToColor(CTColor col) {
        if (col == null) {
            return null;
        }
        Color color = null;
        XmlObject sourceDefinition = null;

        CTSRgbColor srgb = col.getSrgbClr();
        byte[] colorBytes = srgb != null && srgb.getVal() != null ? srgb.getVal() : null;
        // An sRGB value shorter than three bytes is not used and falls through to the HSL and
        // system branches.
        if (colorBytes != null && colorBytes.length >= 3) {
            // Masking with 0xFF turns signed bytes into 0 to 255, e.g. byte -1 becomes 255.
            color = new Color(0xFF & colorBytes[0], 0xFF & colorBytes[1], 0xFF & colorBytes[2]);
            sourceDefinition = srgb;
        } else if (col.getHslClr() != null) {
            color = convertHslToColor(col.getHslClr());
            sourceDefinition = col.getHslClr();
        } else if (col.getSysClr() != null) {
            color = resolveSystemColor(col.getSysClr());
            sourceDefinition = col.getSysClr();
        }
        return color == null ? null : Util.applyColorTransforms(color, sourceDefinition);
    }

    /**
     * Prefers the preset color that POI maps to the system color id; if there is none, uses the
     * stored lastClr bytes, and returns null if neither is usable.
     */
    private static Color resolveSystemColor(CTSystemColor definition) {
        PresetColor preset = definition.getVal() == null ? null
                : PresetColor.valueOfOoxmlId(definition.getVal().toString());
        if (preset != null && preset.color != null) {
            return preset.color;
        }
        byte[] fallback = definition.getLastClr();
        if (fallback != null && fallback.length >= 3) {
            return new Color(fallback[0] & 0xFF, fallback[1] & 0xFF, fallback[2] & 0xFF);
        }
        return null;
    }

    /**
     * Hue is stored in 60000ths of a degree and is normalised to a 0 to 1 fraction. Example: hue
     * 7200000 is 120 degrees, i.e. 1/3; with sat 100% and lum 50%, second is 1.0 and first 0.0,
     * giving red 0, green 255 and blue 0.
     */
    private static Color convertHslToColor(CTHslColor definition) {
        double hue = definition.getHue2() / 60000.0;
        double saturation = parsePercentage(definition.getSat2());
        double luminance = parsePercentage(definition.getLum2());
        // The double modulo also maps negative angles into 0 to 360, e.g. -30 becomes 330.
        hue = ((hue % 360.0) + 360.0) % 360.0 / 360.0;

        // Zero saturation is a grey whose three channels all equal the luminance, e.g. lum 0.5
        // gives 128 each.
        if (saturation == 0.0) {
            int channel = toColorChannel(luminance);
            return new Color(channel, channel, channel);
        }

        double second = luminance < 0.5
                ? luminance * (1.0 + saturation)
                : luminance + saturation - luminance * saturation;
        double first = 2.0 * luminance - second;
        return new Color(
                toColorChannel(resolveHueChannel(first, second, hue + 1.0 / 3.0)),
                toColorChannel(resolveHueChannel(first, second, hue)),
                toColorChannel(resolveHueChannel(first, second, hue - 1.0 / 3.0)));
    }

    /**
     * Accepts either a percent string, e.g. "50%" giving 0.5, or a value in thousandths of a
     * percent, e.g. "50000" giving 0.5. Results are clamped to 0 to 1; null or unparsable text
     * yields 0.
     */
    private static double parsePercentage(Object value) {
        if (value == null) {
            return 0.0;
        }
        String text = value.toString().trim();
        try {
            double result = text.endsWith("%")
                    ? Double.parseDouble(text.substring(0, text.length() - 1)) / 100.0
                    : Double.parseDouble(text) / 100000.0;
            return Math.max(0.0, Math.min(1.0, result));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * The hue, shifted by plus or minus one third per channel, is wrapped back into 0 to 1 by a
     * single step, which is enough because the shift never exceeds one.
     */
    private static double resolveHueChannel(double first, double second, double hue) {
        if (hue < 0.0) {
            hue += 1.0;
        } else if (hue > 1.0) {
            hue -= 1.0;
        }
        // Piecewise ramp of the HSL conversion: rising from first to second below one sixth, flat
        // at second up to one half, falling back to first up to two thirds, and first beyond.
        if (hue < 1.0 / 6.0) {
            return first + (second - first) * 6.0 * hue;
        }
        if (hue < 1.0 / 2.0) {
            return second;
        }
        if (hue < 2.0 / 3.0) {
            return first + (second - first) * (2.0 / 3.0 - hue) * 6.0;
        }
        return first;
    }

    private static int toColorChannel(double value) {
        // Rounds and clamps, e.g. 0.5 becomes 127.5 and rounds to 128; values outside 0 to 1 end
        // at 0 or 255.
        return Math.max(0, Math.min(255, (int) Math.round(value * 255.0)));
    }

    public String resolveTypeface(boolean major, String languageTag, Character.UnicodeScript script) {
        // Uses the defaults when no font scheme has been read, because majorFonts and minorFonts
        // are always set by initializeDefaults.
        return ThemeFontResolver.resolve(major ? majorFonts : minorFonts, languageTag, script);
    }

    /**
     * Calibri unless a font scheme supplies a Latin typeface.
     */
    public String getMajorLatinFont() {
        return majorLatinFont;
    }

    public String getMinorLatinFont() {
        return minorLatinFont;
    }

    /**
     * True after a font scheme was read, even when its major or minor collection was missing and
     * defaults were used.
     */
    public boolean hasFontScheme() {
        return fontSchemeDefined;
    }

    public boolean hasColorScheme() {
        return colorSchemeDefined;
    }

    /**
     * @return the format scheme of the theme, or null if none is declared
     */
    public CTStyleMatrix getFormatScheme() {
        return formatScheme;
    }

    /**
     * @return default drawing properties declared by the theme
     */
    public CTObjectStyleDefaults getObjectDefaults() {
        return objectDefaults;
    }

    /**
     * @return the extra color schemes declared by the theme
     */
    public List<Map<String, Color>> getExtraColorSchemes() {
        // Immutable; calling code cannot add schemes or colors through it.
        return extraColorSchemes;
    }

    /**
     * @return the themecolor map
     */
    public HashMap<String, Color> getThemeColors() {
        // The live mutable map including aliases; changes by callers affect later lookups on this
        // instance.
        return themeColors;
    }
}
