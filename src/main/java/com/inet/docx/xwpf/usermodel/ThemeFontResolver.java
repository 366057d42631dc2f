/*
 * Chooses a font name for text from a FontSet. It first derives a four-letter script code, taken
 * from the language tag when that names a known script and otherwise from the Unicode script of
 * the text. The code is looked up among the supplemental fonts. Failing that, the East Asian,
 * complex script and Latin slots are tried in that order, ending at a fixed "Calibri". The two
 * category tests also check the Unicode script directly, so a language tag cannot hide that the
 * text itself is Han or Arabic.
 */
package com.inet.docx.xwpf.usermodel;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Selects a theme font for a language tag and a Unicode script. A supplemental font for the
 * detected script wins; otherwise the East Asian, complex script or Latin font is used.
 */
final class ThemeFontResolver {

    /**
     * Maps a bare language subtag to a script code when the tag has no explicit script. Chinese is
     * decided by region instead, and unlisted languages fall back to the Unicode script.
     */
    private static final Map<String, String> LANGUAGE_SCRIPTS = Map.ofEntries(
            Map.entry( "am", "Ethi" ),
            Map.entry( "ar", "Arab" ),
            Map.entry( "bn", "Beng" ),
            Map.entry( "fa", "Arab" ),
            Map.entry( "gu", "Gujr" ),
            Map.entry( "he", "Hebr" ),
            Map.entry( "hi", "Deva" ),
            Map.entry( "hy", "Armn" ),
            Map.entry( "ja", "Jpan" ),
            Map.entry( "ka", "Geor" ),
            Map.entry( "km", "Khmr" ),
            Map.entry( "kn", "Knda" ),
            Map.entry( "ko", "Hang" ),
            Map.entry( "lo", "Laoo" ),
            Map.entry( "ml", "Mlym" ),
            Map.entry( "my", "Mymr" ),
            Map.entry( "pa", "Guru" ),
            Map.entry( "si", "Sinh" ),
            Map.entry( "syr", "Syrc" ),
            Map.entry( "ta", "Taml" ),
            Map.entry( "te", "Telu" ),
            Map.entry( "th", "Thai" ),
            Map.entry( "ur", "Arab" ),
            Map.entry( "vi", "Viet" ),
            Map.entry( "yi", "Hebr" ) );

    /**
     * HIRAGANA and KATAKANA both give "Jpan". Scripts without an entry, such as HAN or COMMON,
     * give no code, so no supplemental font can match them.
     */
    private static final Map<Character.UnicodeScript, String> UNICODE_SCRIPTS = Map.ofEntries(
            Map.entry( Character.UnicodeScript.ARABIC, "Arab" ),
            Map.entry( Character.UnicodeScript.ARMENIAN, "Armn" ),
            Map.entry( Character.UnicodeScript.BENGALI, "Beng" ),
            Map.entry( Character.UnicodeScript.BOPOMOFO, "Bopo" ),
            Map.entry( Character.UnicodeScript.CYRILLIC, "Cyrl" ),
            Map.entry( Character.UnicodeScript.DEVANAGARI, "Deva" ),
            Map.entry( Character.UnicodeScript.ETHIOPIC, "Ethi" ),
            Map.entry( Character.UnicodeScript.GEORGIAN, "Geor" ),
            Map.entry( Character.UnicodeScript.GUJARATI, "Gujr" ),
            Map.entry( Character.UnicodeScript.GURMUKHI, "Guru" ),
            Map.entry( Character.UnicodeScript.HANGUL, "Hang" ),
            Map.entry( Character.UnicodeScript.HEBREW, "Hebr" ),
            Map.entry( Character.UnicodeScript.HIRAGANA, "Jpan" ),
            Map.entry( Character.UnicodeScript.KANNADA, "Knda" ),
            Map.entry( Character.UnicodeScript.KATAKANA, "Jpan" ),
            Map.entry( Character.UnicodeScript.KHMER, "Khmr" ),
            Map.entry( Character.UnicodeScript.LAO, "Laoo" ),
            Map.entry( Character.UnicodeScript.LATIN, "Latn" ),
            Map.entry( Character.UnicodeScript.MALAYALAM, "Mlym" ),
            Map.entry( Character.UnicodeScript.MYANMAR, "Mymr" ),
            Map.entry( Character.UnicodeScript.SINHALA, "Sinh" ),
            Map.entry( Character.UnicodeScript.SYRIAC, "Syrc" ),
            Map.entry( Character.UnicodeScript.TAMIL, "Taml" ),
            Map.entry( Character.UnicodeScript.TELUGU, "Telu" ),
            Map.entry( Character.UnicodeScript.THAI, "Thai" ) );

    private ThemeFontResolver() {
    }

    static @Nonnull String resolve( @Nonnull FontSet fonts,
                                    @Nullable String languageTag,
                                    Character.@Nonnull UnicodeScript unicodeScript ) {
        // The language tag wins over the text: tag "ar" with Latin letters gives "Arab". Tag "en"
        // has no entry, so Latin text gives "Latn".
        String script = scriptForLanguage( languageTag );
        if( script == null ) {
            script = UNICODE_SCRIPTS.get( unicodeScript );
        }
        // A blank supplemental entry is treated like a missing one, and the category fallbacks
        // continue.
        String supplemental = script == null ? null : fonts.supplementalFonts().get( script );
        if( hasText( supplemental ) ) {
            return supplemental;
        }
        // East Asian is checked before complex script, so a run that qualifies for both (tag "ja"
        // with Arabic text) gets the East Asian font when one is set. A blank slot is skipped.
        if( isEastAsian( script, unicodeScript ) && hasText( fonts.eastAsia() ) ) {
            return fonts.eastAsia();
        }
        if( isComplexScript( script, unicodeScript ) && hasText( fonts.complexScript() ) ) {
            return fonts.complexScript();
        }
        // Tag "sr-Cyrl" gives "Cyrl", which belongs to neither category. Without a supplemental
        // "Cyrl" font it therefore ends here with the Latin font, or with "Calibri" when that is
        // blank.
        return hasText( fonts.latin() ) ? fonts.latin() : "Calibri";
    }

    /**
     * Underscores are accepted, so "zh_TW" is read as "zh-TW". An explicit script subtag, as in
     * "zh-Hant-CN", is returned before any region logic.
     */
    private static @Nullable String scriptForLanguage( @Nullable String languageTag ) {
        if( !hasText( languageTag ) ) {
            return null;
        }
        Locale locale = Locale.forLanguageTag( languageTag.replace( '_', '-' ) );
        if( !locale.getScript().isEmpty() ) {
            return locale.getScript();
        }
        // Chinese without a script subtag is Traditional for TW, HK and MO, and Simplified
        // otherwise, including a plain "zh".
        if( "zh".equals( locale.getLanguage() ) ) {
            String region = locale.getCountry();
            return "TW".equals( region ) || "HK".equals( region ) || "MO".equals( region ) ? "Hant" : "Hans";
        }
        return LANGUAGE_SCRIPTS.get( locale.getLanguage() );
    }

    /**
     * True when either the derived code or the text's own Unicode script is East Asian. "Hani" can
     * only come from an explicit script subtag, since neither map produces it.
     */
    private static boolean isEastAsian( @Nullable String script, Character.@Nonnull UnicodeScript unicodeScript ) {
        return "Jpan".equals( script )
                || "Hans".equals( script )
                || "Hant".equals( script )
                || "Hang".equals( script )
                || "Bopo".equals( script )
                || "Hani".equals( script )
                || unicodeScript == Character.UnicodeScript.HAN
                || unicodeScript == Character.UnicodeScript.HIRAGANA
                || unicodeScript == Character.UnicodeScript.KATAKANA
                || unicodeScript == Character.UnicodeScript.HANGUL
                || unicodeScript == Character.UnicodeScript.BOPOMOFO;
    }

    /**
     * The code list omits Latn, Cyrl, Armn, Geor and Viet. The direct Unicode checks cover only
     * Arabic, Hebrew and Thai, so Devanagari text under tag "en" qualifies through the "Deva" code
     * taken from UNICODE_SCRIPTS.
     */
    private static boolean isComplexScript( @Nullable String script, Character.@Nonnull UnicodeScript unicodeScript ) {
        return script != null && (
                "Arab".equals( script )
                        || "Hebr".equals( script )
                        || "Thai".equals( script )
                        || "Deva".equals( script )
                        || "Beng".equals( script )
                        || "Gujr".equals( script )
                        || "Guru".equals( script )
                        || "Knda".equals( script )
                        || "Mlym".equals( script )
                        || "Taml".equals( script )
                        || "Telu".equals( script )
                        || "Sinh".equals( script )
                        || "Khmr".equals( script )
                        || "Laoo".equals( script )
                        || "Mymr".equals( script )
                        || "Ethi".equals( script )
                        || "Syrc".equals( script ) )
                || unicodeScript == Character.UnicodeScript.ARABIC
                || unicodeScript == Character.UnicodeScript.HEBREW
                || unicodeScript == Character.UnicodeScript.THAI;
    }

    /**
     * Blank names count as missing, so a font name made only of spaces is never returned.
     */
    private static boolean hasText( @Nullable String value ) {
        return value != null && !value.isBlank();
    }

    /**
     * resolve calls get on supplementalFonts whenever a script code was found, so that map must
     * not be null.
     */
    record FontSet( @Nullable String latin,
                    @Nullable String eastAsia,
                    @Nullable String complexScript,
                    @Nonnull Map<String, String> supplementalFonts ) {
    }
}
