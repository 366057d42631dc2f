/*
 * Collects the document-wide default run and paragraph properties and uses them to resolve the
 * font names of runs. The constructors read languages, font sizes, complex-script flags, spacing,
 * alignment, pagination, auto-spacing, indent and tabs once; the getters then expose them, and for
 * most nullable getters a null means the property was not set. Theme fonts live in mutable fields:
 * handleThemeSettings overwrites them from an XWPFThemeData after saving the previous values on
 * its first call, and clearThemeSettings restores that saved state. getFontNames resolves each
 * slot of a CTFonts by its explicit name first, then by the theme data with a language, then by
 * the stored theme font fields.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.elements.style.FontSlotNames;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.utilities.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.SequencedCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTheme;

public class XWPFStyleDefaults {

    /**
     * Size in whole points; it stays 11 unless the run defaults carry a size, and the half-point
     * value is then divided by two with integer division.
     */
    private int defaultFontSize = 11;

    /**
     * Unlike defaultFontSize this keeps half points as a fraction, so a value of 23 becomes 11.5;
     * null when the run defaults have no complex-script size.
     */
    private Float defaultComplexScriptFontSize;

    /**
     * This and the next three Boolean fields stay null unless the run defaults carry the matching
     * on/off element, so callers can tell "not set" from "off".
     */
    private Boolean defaultComplexScriptBold;

    private Boolean defaultComplexScriptItalic;

    private Boolean defaultComplexScript;

    private Boolean defaultRightToLeft;

    private Spacing defaultSpacing;

    private STJc.Enum defaultHorizontalAlign;

    /**
     * The auto-space defaults start as true and change only when the paragraph defaults set them
     * explicitly.
     */
    private Boolean defaultAutoSpaceDE = true;

    private Boolean defaultAutoSpaceDN = true;

    /**
     * The constructor resets this to whether paragraph defaults exist at all, before any explicit
     * overflow setting is applied.
     */
    private Boolean defaultOverflowPunctuation = false;

    private Boolean defaultMirrorIndents;

    private Boolean defaultSuppressAutoHyphens;

    private Indent defaultIndent;

    private CTTabs defaultTabs;

    /**
     * Whether run defaults came from the document; the three-argument constructor derives it from
     * runDefaults being non-null.
     */
    private boolean documentRunDefaults;

    private String majorLatinThemeFont = null;

    private String minorLatinThemeFont = null;

    /**
     * Explicit ascii font from the run defaults; getMinorLatinFont prefers it over the theme's
     * minor Latin font.
     */
    private String minorLatinFont = null;

    private String majorBidiFont = null;

    private String minorBidiFont = null;

    private String majorEastAsiaFont = null;

    private String minorEastAsiaFont = null;

    /**
     * The three language keys start null in a constructed instance and receive values only from a
     * CTLanguage with a non-blank attribute.
     */
    private String languageBidi;

    private String languageEastAsia;

    private String languageVal;

    //map of language to default typeface
    private Map<String, String> language_typeface_minor;
    private Map<String, String> language_typeface_major;

    /**
     * Non-null only between handleThemeSettings and clearThemeSettings; while set, resolveFontName
     * asks the theme rather than the stored font fields.
     */
    private XWPFThemeData themeData;

    /**
     * Snapshot of the theme font fields taken on the first handleThemeSettings call; it is never
     * reset, so clearThemeSettings always restores the state from before any theme was applied.
     */
    private ThemeFontState themeFontFallback;

    /**
     * Pagination settings (keep lines, keep next, page break before, widow control) are stored on
     * this style object and read back through it by the getDefaultKeep and related getters.
     */
    private final ParagraphAndRunStyle paginationDefaults = new ParagraphAndRunStyle(RunRenderInformations.getEmpty(),
            null);

    /**
     * Builds defaults for use without a document; each typeface map is a separate copy of the
     * static table, so changing one instance's map leaves the table and other instances untouched.
     */
    public static @Nonnull XWPFStyleDefaults getDefaultInstance() {
        XWPFStyleDefaults defaultInstance = new XWPFStyleDefaults();
        defaultInstance.defaultSpacing = Spacing.getDefaultInstance();
        defaultInstance.majorLatinThemeFont = "Calibri Light";
        defaultInstance.minorLatinThemeFont = "Calibri";
        defaultInstance.majorBidiFont = "Times New Roman";
        defaultInstance.minorBidiFont = "Arial";
        defaultInstance.languageBidi = "ar";
        defaultInstance.languageEastAsia = "de";
        defaultInstance.languageVal = "de";
        defaultInstance.language_typeface_minor = new HashMap<>(default_typeface);
        defaultInstance.language_typeface_major = new HashMap<>(default_typeface);
        return defaultInstance;
    }

    /**
     * Leaves every field at its initializer; only getDefaultInstance uses this and then fills in
     * the fonts, languages and spacing.
     */
    private XWPFStyleDefaults() {
    }

    public XWPFStyleDefaults(CTRPr runDefaults, CTPPrGeneral paragraphDefaults, CTLanguage themeFontLang) {
        this(runDefaults, paragraphDefaults, themeFontLang, runDefaults != null);
    }

    public XWPFStyleDefaults(CTRPr runDefaults, CTPPrGeneral paragraphDefaults, CTLanguage themeFontLang,
            boolean documentRunDefaults) {
        // The three-argument form passes runDefaults != null here; callers can pass a different
        // value, which only hasDocumentRunDefaults reports.
        this.documentRunDefaults = documentRunDefaults;
        defaultOverflowPunctuation = paragraphDefaults != null;
        CTJc jc = paragraphDefaults != null ? paragraphDefaults.getJc() : null;
        if (jc != null) {
            defaultHorizontalAlign = jc.getVal();
        }
        // The theme font language is applied first so that any non-blank attribute in the run
        // defaults' language overrides it; blank or missing attributes keep the earlier value.
        checkLanguageSettings(themeFontLang);
        if (runDefaults != null) {
            checkLanguageSettings(Util.getLast(runDefaults.getLangArray()));
            CTFonts fonts = Util.getLast(runDefaults.getRFontsArray());
            if (fonts != null) {
                if (fonts.getAscii() != null) {
                    minorLatinFont = fonts.getAscii();
                }
            }
            CTHpsMeasure sz = Util.getLast(runDefaults.getSzArray());
            if (sz != null) {
                // Sizes are stored in half points, so a value of 23 gives 11 here because the
                // division is integer division.
                defaultFontSize = Util.getInt(sz.getVal()) / 2;
            }
            CTHpsMeasure complexScriptSize = Util.getLast(runDefaults.getSzCsArray());
            if (complexScriptSize != null) {
                defaultComplexScriptFontSize = Util.getInt(complexScriptSize.getVal()) / 2f;
            }
            defaultComplexScriptBold = getOnOffSetting(Util.getLast(runDefaults.getBCsArray()));
            defaultComplexScriptItalic = getOnOffSetting(Util.getLast(runDefaults.getICsArray()));
            defaultComplexScript = getOnOffSetting(Util.getLast(runDefaults.getCsArray()));
            defaultRightToLeft = getOnOffSetting(Util.getLast(runDefaults.getRtlArray()));
        }

        // A Spacing is created in every case, so getDefaultSpacing never returns null after this
        // constructor.
        if (paragraphDefaults != null && paragraphDefaults.isSetSpacing()) {
            defaultSpacing = new Spacing(paragraphDefaults.getSpacing(), null);
        } else {
            defaultSpacing = new Spacing(null, null);
        }

        // Called even when paragraphDefaults is null; how that case is handled is up to
        // ParagraphAndRunStyle.
        paginationDefaults.applyPaginationProperties(paragraphDefaults);
        if (paragraphDefaults != null && paragraphDefaults.isSetAutoSpaceDE()) {
            defaultAutoSpaceDE = Util.getBooleanForOnOff(paragraphDefaults.getAutoSpaceDE(), true);
        }
        if (paragraphDefaults != null && paragraphDefaults.isSetAutoSpaceDN()) {
            defaultAutoSpaceDN = Util.getBooleanForOnOff(paragraphDefaults.getAutoSpaceDN(), true);
        }
        if (paragraphDefaults != null && paragraphDefaults.isSetOverflowPunct()) {
            defaultOverflowPunctuation = Util.getBooleanForOnOff(paragraphDefaults.getOverflowPunct(), true);
        }
        if (paragraphDefaults != null && paragraphDefaults.isSetMirrorIndents()) {
            defaultMirrorIndents = Util.getBooleanForOnOff(paragraphDefaults.getMirrorIndents(), true);
        }
        if (paragraphDefaults != null && paragraphDefaults.isSetSuppressAutoHyphens()) {
            defaultSuppressAutoHyphens = Util.getBooleanForOnOff(paragraphDefaults.getSuppressAutoHyphens(), true);
        }
        if (paragraphDefaults != null && paragraphDefaults.isSetInd()) {
            defaultIndent = Util.getIndent(paragraphDefaults.getInd(), null);
        }
        if (paragraphDefaults != null && paragraphDefaults.isSetTabs()) {
            defaultTabs = paragraphDefaults.getTabs();
        }
    }

    public boolean hasDocumentRunDefaults() {
        return documentRunDefaults;
    }

    /**
     * Each attribute of the language replaces the stored key only when it is non-null and not
     * blank, so several calls layer their values on top of each other.
     */
    private void checkLanguageSettings(CTLanguage themeFontLang) {
        if (themeFontLang != null) {
            languageBidi = getLanguageKey(themeFontLang.getBidi(), languageBidi);
            languageEastAsia = getLanguageKey(themeFontLang.getEastAsia(), languageEastAsia);
            languageVal = getLanguageKey(themeFontLang.getVal(), languageVal);
        }
    }

    /**
     * Normalizes a language value to a trimmed key with hyphens, for example " en_US " becomes
     * "en-US"; null or blank input returns langDefault unchanged.
     */
    private static String getLanguageKey(Object lang, String langDefault) {
        if (lang != null) {
            String result = lang.toString().trim().replace('_', '-');
            return result.isEmpty() ? langDefault : result;
        }
        return langDefault;
    }

    /**
     * The theme must be non-null. Latin fonts and the typeface maps are always replaced, while the
     * bidi and East Asian fonts change only when the matching default language is known, since the
     * theme resolves them by language.
     */
    public void handleThemeSettings(XWPFThemeData theme) {
        // The snapshot is taken only once, so a second theme replaces the first without losing the
        // original values; the maps are copied so later changes do not reach the snapshot.
        if (themeFontFallback == null) {
            themeFontFallback = new ThemeFontState(majorLatinThemeFont, minorLatinThemeFont, majorBidiFont,
                    minorBidiFont, majorEastAsiaFont, minorEastAsiaFont, copyFontMap(language_typeface_major),
                    copyFontMap(language_typeface_minor));
        }
        themeData = theme;
        majorLatinThemeFont = theme.getMajorLatinFont();
        minorLatinThemeFont = theme.getMinorLatinFont();
        language_typeface_minor = theme.getTypefaceForLanguage(false);
        language_typeface_major = theme.getTypefaceForLanguage(true);

        if (languageBidi != null) {
            majorBidiFont = theme.resolveTypeface(true, languageBidi, Character.UnicodeScript.COMMON);
            minorBidiFont = theme.resolveTypeface(false, languageBidi, Character.UnicodeScript.COMMON);
        }
        if (languageEastAsia != null) {
            majorEastAsiaFont = theme.resolveTypeface(true, languageEastAsia, Character.UnicodeScript.COMMON);
            minorEastAsiaFont = theme.resolveTypeface(false, languageEastAsia, Character.UnicodeScript.COMMON);
        }
    }

    /**
     * Does nothing if no theme was ever applied. The maps are copied again so the restored fields
     * can be changed without touching the snapshot, which later calls may need again.
     */
    public void clearThemeSettings() {
        if (themeFontFallback == null) {
            return;
        }
        themeData = null;
        majorLatinThemeFont = themeFontFallback.majorLatin();
        minorLatinThemeFont = themeFontFallback.minorLatin();
        majorBidiFont = themeFontFallback.majorBidi();
        minorBidiFont = themeFontFallback.minorBidi();
        majorEastAsiaFont = themeFontFallback.majorEastAsia();
        minorEastAsiaFont = themeFontFallback.minorEastAsia();
        language_typeface_major = copyFontMap(themeFontFallback.majorSupplemental());
        language_typeface_minor = copyFontMap(themeFontFallback.minorSupplemental());
    }

    private static Map<String, String> copyFontMap(Map<String, String> source) {
        return source == null ? null : new HashMap<>(source);
    }

    /**
     * Returns the first name in the collection from getFontNames, or null when fonts is null or no
     * slot resolved to a name.
     */
    public String getFontName(CTFonts fonts) {
        SequencedCollection<String> fontNames = getFontNames(fonts);
        if (fontNames != null) {
            return fontNames.getFirst();
        }
        return null;
    }

    public SequencedCollection<String> getFontNames(CTFonts fonts) {
        return getFontNames(fonts, null);
    }

    /**
     * Resolves the ascii, hAnsi, East Asian and complex-script slots independently. Latin slots
     * use the run's main language and the LATIN script, the others their own language attribute
     * and COMMON. The language argument may be null, and then the stored default languages apply.
     * An empty result is turned into null.
     */
    public SequencedCollection<String> getFontNames(CTFonts fonts, CTLanguage language) {
        if (fonts == null) {
            return null;
        }

        FontSlotNames result = new FontSlotNames(
                resolveFontName(fonts.getAscii(), fonts.getAsciiTheme(), language, "val", Character.UnicodeScript.LATIN),
                resolveFontName(fonts.getHAnsi(), fonts.getHAnsiTheme(), language, "val", Character.UnicodeScript.LATIN),
                resolveFontName(fonts.getEastAsia(), fonts.getEastAsiaTheme(), language, "eastAsia", Character.UnicodeScript.COMMON),
                resolveFontName(fonts.getCs(), fonts.getCstheme(), language, "bidi", Character.UnicodeScript.COMMON),
                fonts.getHint());
        return result.isEmpty() ? null : result;
    }

    /**
     * Picks the run language attribute that matches the slot and falls back to the stored default
     * language of that slot when the attribute is missing or blank.
     */
    private String getLanguage(CTLanguage language, String slot) {
        return switch (slot) {
        case "eastAsia" -> getLanguageKey(language == null ? null : language.getEastAsia(), languageEastAsia);
        case "bidi" -> getLanguageKey(language == null ? null : language.getBidi(), languageBidi);
        default -> getLanguageKey(language == null ? null : language.getVal(), languageVal);
        };
    }

    /**
     * Order of lookup: an explicit font name wins, then the theme data with a language, and
     * finally the stored theme font fields through getFontName, which returns null when theme is
     * null.
     */
    private String resolveFontName(String directName, STTheme.Enum theme, CTLanguage language, String languageSlot,
            Character.UnicodeScript script) {
        if (directName != null) {
            return directName;
        }
        if (themeData != null && theme != null) {
            // The theme reference, not the attribute, decides the language, so an ascii slot that
            // points to a bidi theme font is looked up with the bidi language.
            String themeLanguage = getLanguage(language, getThemeLanguageSlot(theme, languageSlot));
            if (isMajorTheme(theme)) {
                return themeData.resolveTypeface(true, themeLanguage, script);
            }
            if (isMinorTheme(theme)) {
                return themeData.resolveTypeface(false, themeLanguage, script);
            }
        }
        return getFontName(theme);
    }

    /**
     * Bidi and East Asian theme references force their own language slot; Latin references keep
     * the slot of the attribute they came from.
     */
    private String getThemeLanguageSlot(STTheme.Enum theme, String fallbackSlot) {
        if (STTheme.MAJOR_BIDI.equals(theme) || STTheme.MINOR_BIDI.equals(theme)) {
            return "bidi";
        }
        if (STTheme.MAJOR_EAST_ASIA.equals(theme) || STTheme.MINOR_EAST_ASIA.equals(theme)) {
            return "eastAsia";
        }
        return fallbackSlot;
    }

    private boolean isMajorTheme(STTheme.Enum theme) {
        return STTheme.MAJOR_ASCII.equals(theme) || STTheme.MAJOR_H_ANSI.equals(theme)
                || STTheme.MAJOR_EAST_ASIA.equals(theme) || STTheme.MAJOR_BIDI.equals(theme);
    }

    private boolean isMinorTheme(STTheme.Enum theme) {
        return STTheme.MINOR_ASCII.equals(theme) || STTheme.MINOR_H_ANSI.equals(theme)
                || STTheme.MINOR_EAST_ASIA.equals(theme) || STTheme.MINOR_BIDI.equals(theme);
    }

    /**
     * Uses only the stored fields, so the result reflects the last handleThemeSettings or
     * clearThemeSettings call; East Asian fonts are null until a theme sets them, and an unknown
     * or null theme gives null.
     */
    public String getFontName(STTheme.Enum theme) {
        if (STTheme.MAJOR_H_ANSI.equals(theme) || STTheme.MAJOR_ASCII.equals(theme)) {
            return getMajorLatinThemeFont();
        } else if (STTheme.MINOR_H_ANSI.equals(theme) || STTheme.MINOR_ASCII.equals(theme)) {
            return getMinorLatinThemeFont();
        } else if (STTheme.MAJOR_BIDI.equals(theme)) {
            return majorBidiFont;
        } else if (STTheme.MINOR_BIDI.equals(theme)) {
            return minorBidiFont;
        } else if (STTheme.MAJOR_EAST_ASIA.equals(theme)) {
            return majorEastAsiaFont;
        } else if (STTheme.MINOR_EAST_ASIA.equals(theme)) {
            return minorEastAsiaFont;
        }
        return null;
    }

    public int getDefaultFontSize() {
        return defaultFontSize;
    }

    public @Nullable Float getDefaultComplexScriptFontSize() {
        return defaultComplexScriptFontSize;
    }

    public @Nullable Boolean getDefaultComplexScriptBold() {
        return defaultComplexScriptBold;
    }

    public @Nullable Boolean getDefaultComplexScriptItalic() {
        return defaultComplexScriptItalic;
    }

    public @Nullable Boolean getDefaultComplexScript() {
        return defaultComplexScript;
    }

    public @Nullable Boolean getDefaultRightToLeft() {
        return defaultRightToLeft;
    }

    public String getDefaultLanguage() {
        return languageVal;
    }

    public String getDefaultEastAsiaLanguage() {
        return languageEastAsia;
    }

    public String getDefaultComplexScriptLanguage() {
        return languageBidi;
    }

    /**
     * Keeps the difference between a missing element, returned as null, and one that is present,
     * which Util.getBooleanForOnOff converts.
     */
    private static @Nullable Boolean getOnOffSetting(CTOnOff setting) {
        return setting == null ? null : Util.getBooleanForOnOff(setting, true);
    }

    public Spacing getDefaultSpacing() {
        return defaultSpacing;
    }

    public @Nullable CTTabs getDefaultTabs() {
        return defaultTabs;
    }

    public STJc.Enum getDefaultHorizontalAlign() {
        return defaultHorizontalAlign;
    }

    public @Nullable Boolean getDefaultKeepLines() {
        return paginationDefaults.getKeepParagraphOnTheSamePageSetting();
    }

    public @Nullable Boolean getDefaultKeepNext() {
        return paginationDefaults.getKeepParagraphTogetherWithNextParagraphSetting();
    }

    public @Nullable Boolean getDefaultPageBreakBefore() {
        return paginationDefaults.getPageBreakBeforeSetting();
    }

    public @Nullable Boolean getDefaultWidowControl() {
        return paginationDefaults.getWidowControl();
    }

    public @Nonnull Boolean getDefaultAutoSpaceDE() {
        return defaultAutoSpaceDE;
    }

    public @Nonnull Boolean getDefaultAutoSpaceDN() {
        return defaultAutoSpaceDN;
    }

    public @Nonnull Boolean getDefaultOverflowPunctuation() {
        return defaultOverflowPunctuation;
    }

    public @Nullable Boolean getDefaultMirrorIndents() {
        return defaultMirrorIndents;
    }

    public @Nullable Boolean getDefaultSuppressAutoHyphens() {
        return defaultSuppressAutoHyphens;
    }

    public @Nullable Indent getDefaultIndent() {
        return defaultIndent;
    }

    public String getMinorLatinThemeFont() {
        return minorLatinThemeFont;
    }

    public String getMajorLatinThemeFont() {
        return majorLatinThemeFont;
    }

    /**
     * The explicit ascii font from the run defaults takes priority over the theme's minor Latin
     * font.
     */
    public String getMinorLatinFont() {
        if (minorLatinFont != null) {
            return minorLatinFont;
        }
        return getMinorLatinThemeFont();
    }

    /**
     * Filled only by the static initializer below; instances get copies of it, never the shared
     * map itself.
     */
    private static @Nonnull Map<String, String> default_typeface = new HashMap<>();

    /**
     * Holds the theme font fields as they were before the first theme was applied, including
     * copies of both typeface maps.
     */
    private record ThemeFontState(String majorLatin, String minorLatin, String majorBidi, String minorBidi,
            String majorEastAsia, String minorEastAsia, Map<String, String> majorSupplemental,
            Map<String, String> minorSupplemental) {
    }

    static {
        // Language keys here use the same form as getLanguageKey produces, so lookups with the
        // default languages can match.
        default_typeface.put("ar", "Arial");
        default_typeface.put("hy", "Arial");
        default_typeface.put("km", "DaunPenh");
        default_typeface.put("kn", "Tunga");
        default_typeface.put("vi", "Arial");
        default_typeface.put("th", "Cordia New");
        default_typeface.put("ka", "Sylfaen");
        default_typeface.put("am", "Nyala");
        default_typeface.put("bn", "Vrinda");
        default_typeface.put("he", "Arial");
        default_typeface.put("gu", "Raavi");
    }

}
