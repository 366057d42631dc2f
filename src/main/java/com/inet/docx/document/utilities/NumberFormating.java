/*
 * Turns a list-level number into the text that a WordprocessingML numbering format calls for.
 * getFormatedValue compares the STNumberFormat value against a chain of checks and hands the
 * number to one private formatter per family. The families are Roman numerals and Latin letters,
 * English words and ordinals, digit-by-digit script substitution, East Asian place-value counting,
 * cycling or repeating letter sequences, Hebrew additive numbers and ICU rule-based spellout. The
 * formatters read shared static tables of digits, unit words and letters, indexed by digit value,
 * place or position in the sequence. The only per-call state kept between calls is the per-thread
 * ICU formatters, and many out-of-range or unknown cases fall back to plain decimal.
 */
package com.inet.docx.document.utilities;

import com.ibm.icu.text.RuleBasedNumberFormat;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * Class that have a method to generate a formated number.
 */
public class NumberFormating {

    /**
     * Indexed directly by values 0 to 19; above 19 its entries, lowercased, also supply the ones
     * word after a hyphen, so 45 becomes "Forty" + "-five".
     */
    private static final String[] CARDINAL_UNDER_TWENTY = new String[]{"Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Eleven",
            "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
    /**
     * Indexed like the cardinal table; below 20 an entry is used whole, and above 20 it is
     * lowercased after a tens word, so 42 becomes "Forty-second".
     */
    private static final String[] ORDINAL_UNDER_TWENTY = new String[]{"Zeroth", "First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth", "Ninth",
            "Tenth", "Eleventh", "Twelfth", "Thirteenth", "Fourteenth", "Fifteenth", "Sixteenth", "Seventeenth", "Eighteenth", "Nineteenth"};
    /**
     * Indexed by number / 10; entries 0 and 1 are empty because values below 20 are taken from the
     * under-twenty table and never index here.
     */
    private static final String[] CARDINAL_TENS = new String[]{"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};
    /**
     * Only used when the ones digit is zero, so 40 gives "Fortieth"; otherwise the cardinal tens
     * word is combined with an ordinal ones word.
     */
    private static final String[] ORDINAL_TENS = new String[]{"", "", "Twentieth", "Thirtieth", "Fortieth", "Fiftieth", "Sixtieth", "Seventieth", "Eightieth", "Ninetieth"};
    /**
     * Digit strings are indexed by code point, with position n holding digit n; position 0 also
     * serves as the zero filler and as the whole result for value 0, and position 1 is the "one"
     * that may be dropped before the tens unit.
     */
    private static final String CHINESE_DIGITS = "\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d";
    /**
     * Small-unit arrays are indexed by place inside a four-digit group: 0 is ones (empty, so ones
     * carry no unit), 1 tens, 2 hundreds, 3 thousands.
     */
    private static final String[] CHINESE_SMALL_UNITS = new String[]{"", "\u5341", "\u767e", "\u5343"};
    /**
     * Large-unit arrays are indexed by the four-digit group counted from the low end; three
     * entries are enough for an int because the largest magnitude, 2147483648, splits into three
     * groups.
     */
    private static final String[] CHINESE_LARGE_UNITS = new String[]{"", "\u842c", "\u5104"};
    private static final String[] SIMPLIFIED_CHINESE_LARGE_UNITS = new String[]{"", "\u4e07", "\u4ebf"};
    /**
     * Legal digit strings keep the same layout as the plain ones, with position n holding digit n,
     * so they can be passed to the same group formatters.
     */
    private static final String JAPANESE_LEGAL_DIGITS = "\u96f6\u58f1\u5f10\u53c2\u56db\u4f0d\u516d\u4e03\u516b\u4e5d";
    private static final String TRADITIONAL_LEGAL_DIGITS = "\u96f6\u58f9\u8cb3\u53c3\u8086\u4f0d\u9678\u67d2\u634c\u7396";
    private static final String SIMPLIFIED_LEGAL_DIGITS = "\u96f6\u58f9\u8d30\u53c1\u8086\u4f0d\u9646\u67d2\u634c\u7396";
    private static final String[] JAPANESE_LEGAL_SMALL_UNITS = new String[]{"", "\u62fe", "\u767e", "\u5343"};
    private static final String[] TRADITIONAL_LEGAL_SMALL_UNITS = new String[]{"", "\u62fe", "\u4f70", "\u4edf"};
    /**
     * Used both as a positional digit string and, through substring(0, 1), as the result for zero
     * in formatKoreanNative.
     */
    private static final String KOREAN_DIGITS = "\uc601\uc77c\uc774\uc0bc\uc0ac\uc624\uc721\uce60\ud314\uad6c";
    private static final String[] KOREAN_SMALL_UNITS = new String[]{"", "\uc2ed", "\ubc31", "\ucc9c"};
    private static final String[] KOREAN_LARGE_UNITS = new String[]{"", "\ub9cc", "\uc5b5"};
    /**
     * Indexed by value % 10; entry 0 is empty so a round ten such as 20 yields only the tens word.
     */
    private static final String[] KOREAN_NATIVE_ONES = new String[]{"", "\ud558\ub098", "\ub458", "\uc14b", "\ub137", "\ub2e4\uc12f", "\uc5ec\uc12f", "\uc77c\uacf1",
            "\uc5ec\ub35f", "\uc544\ud649"};
    /**
     * Indexed by value / 10; entry 0 is empty so values below 10 yield only the ones word.
     */
    private static final String[] KOREAN_NATIVE_TENS = new String[]{"", "\uc5f4", "\uc2a4\ubb3c", "\uc11c\ub978", "\ub9c8\ud754", "\uc270", "\uc608\uc21c", "\uc77c\ud754",
            "\uc5ec\ub4e0", "\uc544\ud754"};
    /**
     * Four symbols for formatRepeatedAlphabet: value 6 gives index (6 - 1) % 4 = 1 and repeat (6 -
     * 1) / 4 + 1 = 2, so the second symbol is written twice.
     */
    private static final String[] CHICAGO_SYMBOLS = new String[]{"*", "\u2020", "\u2021", "\u00a7"};
    /**
     * Passed to formatCyclicAlphabet, so values past the end wrap back to the first character
     * without repetition.
     */
    private static final String AIUEO_HALF_WIDTH = "\uFF71\uFF72\uFF73\uFF74\uFF75\uFF76\uFF77\uFF78\uFF79\uFF7A\uFF7B\uFF7C\uFF7D\uFF7E\uFF7F\uFF80\uFF81\uFF82\uFF83\uFF84\uFF85\uFF86\uFF87\uFF88\uFF89\uFF8A"
            + "\uFF8B\uFF8C\uFF8D\uFF8E\uFF8F\uFF90\uFF91\uFF92\uFF93\uFF94\uFF95\uFF96\uFF97\uFF98\uFF99\uFF9A\uFF9B\uFF9C\uFF66\uFF9D";
    private static final String AIUEO_FULL_WIDTH = "\u30A2\u30A4\u30A6\u30A8\u30AA\u30AB\u30AD\u30AF\u30B1\u30B3\u30B5\u30B7\u30B9\u30BB\u30BD\u30BF\u30C1\u30C4\u30C6\u30C8\u30CA\u30CB\u30CC\u30CD\u30CE\u30CF"
            + "\u30D2\u30D5\u30D8\u30DB\u30DE\u30DF\u30E0\u30E1\u30E2\u30E4\u30E6\u30E8\u30E9\u30EA\u30EB\u30EC\u30ED\u30EF\u30F2\u30F3";
    private static final String IROHA_HALF_WIDTH = "\uFF72\uFF9B\uFF8A\uFF86\uFF8E\uFF8D\uFF84\uFF81\uFF98\uFF87\uFF99\uFF66\uFF9C\uFF76\uFF96\uFF80\uFF9A\uFF7F"
            + "\uFF82\uFF88\uFF85\uFF97\uFF91\uFF73\uFF72\uFF89\uFF75\uFF78\uFF94\uFF8F\uFF79\uFF8C\uFF7A\uFF74\uFF83\uFF71\uFF7B\uFF77\uFF95\uFF92\uFF90"
            + "\uFF7C\uFF74\uFF8B\uFF93\uFF7E\uFF7D\uFF9D";
    private static final String IROHA_FULL_WIDTH = "\u30A4\u30ED\u30CF\u30CB\u30DB\u30D8\u30C8\u30C1\u30EA\u30CC\u30EB\u30F2\u30EF\u30AB\u30E8\u30BF\u30EC\u30BD"
            + "\u30C4\u30CD\u30CA\u30E9\u30E0\u30A6\u30F0\u30CE\u30AA\u30AF\u30E4\u30DE\u30B1\u30D5\u30B3\u30A8\u30C6\u30A2\u30B5\u30AD\u30E6\u30E1\u30DF\u30B7\u30F1\u30D2\u30E2\u30BB\u30B9\u30F3";
    /**
     * Cycled like the other fixed sequences; the code point count, not the char length, sets the
     * wrap length.
     */
    private static final String GANADA = "\uac00\ub098\ub2e4\ub77c\ub9c8\ubc14\uc0ac\uc544\uc790\ucc28\uce74\ud0c0\ud30c\ud558";
    private static final String CHOSUNG = "\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314e";
    /**
     * Used alone by formatFiniteAlphabet, which yields decimal beyond its end, and cyclically
     * together with EARTHLY_BRANCHES in formatZodiacTraditional.
     */
    private static final String HEAVENLY_STEMS = "\u7532\u4e59\u4e19\u4e01\u620a\u5df1\u5e9a\u8f9b\u58ec\u7678";
    private static final String EARTHLY_BRANCHES = "\u5b50\u4e11\u5bc5\u536f\u8fb0\u5df3\u5348\u672a\u7533\u9149\u620d\u4ea5";
    /**
     * Repeated-alphabet sequence: after the last letter the first letter comes back doubled, then
     * tripled on the next pass.
     */
    private static final String RUSSIAN_LOWER = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441"
            + "\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044d\u044e\u044f";
    /**
     * Derived by upper-casing the lower sequence with the root locale, so both sequences have the
     * same order and length and the same value picks matching letters.
     */
    private static final String RUSSIAN_UPPER = RUSSIAN_LOWER.toUpperCase(Locale.ROOT);
    /**
     * The whole string is the sequence for formatHebrewAlphabet, indexed by char; its first nine
     * characters also act as the ones digits in formatHebrewUnderHundred.
     */
    private static final String HEBREW_ALPHABET = "\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05db\u05dc\u05de\u05e0\u05e1" + "\u05e2\u05e4\u05e6\u05e7\u05e8\u05e9\u05ea";
    private static final String ARABIC_ALPHA = "\u0623\u0628\u062a\u062b\u062c\u062d\u062e\u062f\u0630\u0631\u0632\u0633\u0634\u0635\u0636\u0637\u0638\u0639\u063a"
            + "\u0641\u0642\u0643\u0644\u0645\u0646\u0647\u0648\u064a";
    private static final String ARABIC_ABJAD = "\u0623\u0628\u062c\u062f\u0647\u0648\u0632\u062d\u0637\u064a\u0643\u0644\u0645\u0646\u0633\u0639\u0641\u0635\u0642\u0631"
            + "\u0634\u062a\u062b\u062e\u0630\u0636\u0638\u063a";
    /**
     * Consumed by the String overload of formatRepeatedAlphabet, which counts code points.
     */
    private static final String HINDI_CONSONANT_SEQUENCE = "\u0915\u0916\u0917\u0918\u0919\u091a\u091b\u091c\u091d\u091e\u091f\u0920\u0921\u0922\u0923"
            + "\u0924\u0925\u0926\u0927\u0928\u0929\u092a\u092b\u092c\u092d\u092e\u092f\u0930\u0931\u0932\u0933\u0934\u0935\u0936\u0937\u0938\u0939";
    /**
     * Held as an array because the last two entries are two characters each, so it needs the
     * String[] overload of formatRepeatedAlphabet, where each entry counts as one step.
     */
    private static final String[] HINDI_VOWEL_SEQUENCE = new String[]{"\u0905", "\u0906", "\u0907", "\u0908", "\u0909", "\u090a", "\u090b", "\u090c", "\u090d", "\u090e",
            "\u090f", "\u0910", "\u0911", "\u0912", "\u0913", "\u0914", "\u0905\u0902", "\u0905\u0903"};
    /**
     * Another repeated-alphabet sequence; position is value - 1 modulo its code point count.
     */
    private static final String THAI_ALPHABET = "\u0e01\u0e02\u0e04\u0e07\u0e08\u0e09\u0e0a\u0e0b\u0e0c\u0e0d\u0e0e\u0e0f\u0e10\u0e11\u0e12\u0e13\u0e14\u0e15"
            + "\u0e16\u0e17\u0e18\u0e19\u0e1a\u0e1b\u0e1c\u0e1d\u0e1e\u0e1f\u0e20\u0e21\u0e22\u0e23\u0e25\u0e27\u0e28\u0e29\u0e2a\u0e2b\u0e2c\u0e2d\u0e2e";

    /**
     * With no level text, a CUSTOM format has nothing to match against and comes back as plain
     * decimal.
     */
    public static String getFormatedValue( STNumberFormat.Enum numFmt, int value )
    {
        return getFormatedValue( numFmt, null, value );
    }

    /**
     *
     * @param numFmt enum number format
     * @param lvlText the level text element
     * @param value the number value to format
     * @return the value formatted like specified by the enum
     */
    public static String getFormatedValue( STNumberFormat.Enum numFmt, String lvlText, int value )
    {
        // A null format is treated as decimal; the checks after this run in order and the first
        // match returns, so each enum value reaches at most one formatter.
        if( numFmt == null || STNumberFormat.DECIMAL.equals( numFmt ) || STNumberFormat.DECIMAL_HALF_WIDTH.equals( numFmt ) ) {
            return String.valueOf( value );
        }
        if( STNumberFormat.CUSTOM.equals( numFmt ) ) {
            // Custom formats are inferred from the example list in lvlText rather than from the
            // enum.
            return formatCustom( lvlText, value );
        }
        //Roman letters
        if( STNumberFormat.UPPER_ROMAN.equals( numFmt ) ) {
            return getUpperRoman( value );
        }
        if( STNumberFormat.LOWER_ROMAN.equals( numFmt ) ) {
            return getLowerRoman( value );
        }

        //Alphabetical letters
        if( STNumberFormat.UPPER_LETTER.equals( numFmt ) ) {
            return getUpperLetter( value );
        }
        if( STNumberFormat.LOWER_LETTER.equals( numFmt ) ) {
            return getLowerLetter( value );
        }
        if( STNumberFormat.DECIMAL_ZERO.equals( numFmt ) ) {
            return formatDecimalZero( value );
        }
        if( STNumberFormat.HEX.equals( numFmt ) ) {
            return formatHexadecimal( value );
        }
        if( STNumberFormat.ORDINAL.equals( numFmt ) ) {
            return formatOrdinal( value );
        }
        if( STNumberFormat.CARDINAL_TEXT.equals( numFmt ) ) {
            return formatEnglishCardinal( value );
        }
        if( STNumberFormat.ORDINAL_TEXT.equals( numFmt ) ) {
            return formatEnglishOrdinal( value );
        }
        if( STNumberFormat.DECIMAL_FULL_WIDTH.equals( numFmt ) || STNumberFormat.DECIMAL_FULL_WIDTH_2.equals( numFmt ) ) {
            return toFullWidthDigits( value );
        }
        if( STNumberFormat.NUMBER_IN_DASH.equals( numFmt ) ) {
            // Wraps the decimal in dashes with spaces, for example 5 gives "- 5 -".
            return "- " + value + " -";
        }
        if( STNumberFormat.NONE.equals( numFmt ) ) {
            // NONE suppresses the number entirely.
            return "";
        }
        if( STNumberFormat.TAIWANESE_COUNTING_THOUSAND.equals( numFmt ) ) {
            return formatTraditionalChineseCounting( value );
        }
        if( STNumberFormat.IDEOGRAPH_DIGITAL.equals( numFmt ) ) {
            return formatMappedDigits( value, "\u3007\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D" );
        }
        if( STNumberFormat.JAPANESE_COUNTING.equals( numFmt ) ) {
            // Compact counting with omit set: zero groups and zero places are skipped, and a 1 is
            // dropped before any tens, hundreds or thousands unit.
            return formatCompactEastAsianCounting( value, CHINESE_DIGITS, CHINESE_SMALL_UNITS, SIMPLIFIED_CHINESE_LARGE_UNITS, true );
        }
        if( STNumberFormat.JAPANESE_LEGAL.equals( numFmt ) ) {
            return formatCompactEastAsianCounting( value, JAPANESE_LEGAL_DIGITS, JAPANESE_LEGAL_SMALL_UNITS, SIMPLIFIED_CHINESE_LARGE_UNITS, false );
        }
        if( STNumberFormat.TAIWANESE_COUNTING.equals( numFmt ) ) {
            return formatChineseCounting( value );
        }
        if( STNumberFormat.IDEOGRAPH_LEGAL_TRADITIONAL.equals( numFmt ) ) {
            // Legal variants pass false so a leading one before the tens unit is kept; the full
            // counting form also inserts zero digits.
            return formatEastAsianCounting( value, TRADITIONAL_LEGAL_DIGITS, TRADITIONAL_LEGAL_SMALL_UNITS, CHINESE_LARGE_UNITS, false );
        }
        if( STNumberFormat.TAIWANESE_DIGITAL.equals( numFmt ) ) {
            return formatMappedDigits( value, "\u25CB\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D" );
        }
        if( STNumberFormat.CHINESE_COUNTING.equals( numFmt ) ) {
            return formatChineseCounting( value );
        }
        if( STNumberFormat.CHINESE_COUNTING_THOUSAND.equals( numFmt ) ) {
            // The four-argument overload passes true, so a leading one before the tens unit is
            // removed, as in 15 written as ten-five.
            return formatEastAsianCounting( value, "\u3007\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D", CHINESE_SMALL_UNITS, SIMPLIFIED_CHINESE_LARGE_UNITS );
        }
        if( STNumberFormat.CHINESE_LEGAL_SIMPLIFIED.equals( numFmt ) ) {
            return formatEastAsianCounting( value, SIMPLIFIED_LEGAL_DIGITS, TRADITIONAL_LEGAL_SMALL_UNITS, SIMPLIFIED_CHINESE_LARGE_UNITS, false );
        }
        if( STNumberFormat.KOREAN_DIGITAL.equals( numFmt ) ) {
            return formatMappedDigits( value, KOREAN_DIGITS );
        }
        if( STNumberFormat.KOREAN_COUNTING.equals( numFmt ) ) {
            return formatCompactEastAsianCounting( value, KOREAN_DIGITS, KOREAN_SMALL_UNITS, KOREAN_LARGE_UNITS, true );
        }
        if( STNumberFormat.KOREAN_LEGAL.equals( numFmt ) ) {
            // Values below 100 use native words; negatives also take this path, and
            // formatKoreanNative gives them back as decimal.
            return value < 100 ? formatKoreanNative( value ) : formatCompactEastAsianCounting( value, KOREAN_DIGITS, KOREAN_SMALL_UNITS, KOREAN_LARGE_UNITS, true );
        }
        if( STNumberFormat.KOREAN_DIGITAL_2.equals( numFmt ) ) {
            return formatMappedDigits( value, CHINESE_DIGITS );
        }
        if( STNumberFormat.VIETNAMESE_COUNTING.equals( numFmt ) ) {
            return formatVietnameseCounting( value );
        }
        if( STNumberFormat.CHICAGO.equals( numFmt ) ) {
            // Repeats a symbol once more per pass through the four symbols rather than moving to
            // multi-symbol combinations.
            return formatRepeatedAlphabet( value, CHICAGO_SYMBOLS );
        }
        if( STNumberFormat.AIUEO.equals( numFmt ) ) {
            // Half- and full-width variants use the same cyclic helper with different sequences.
            return formatCyclicAlphabet( value, AIUEO_HALF_WIDTH );
        }
        if( STNumberFormat.IROHA.equals( numFmt ) ) {
            return formatCyclicAlphabet( value, IROHA_HALF_WIDTH );
        }
        if( STNumberFormat.JAPANESE_DIGITAL_TEN_THOUSAND.equals( numFmt ) ) {
            return formatJapaneseDigitalTenThousand( value );
        }
        if( STNumberFormat.DECIMAL_ENCLOSED_CIRCLE.equals( numFmt ) ) {
            // Enclosed formats rely on contiguous glyph ranges: the glyph is the first glyph plus
            // (value - 1), and anything outside 1..20 falls back to decimal.
            return formatEnclosed( value, 1, 20, '\u2460' );
        }
        if( STNumberFormat.AIUEO_FULL_WIDTH.equals( numFmt ) ) {
            return formatCyclicAlphabet( value, AIUEO_FULL_WIDTH );
        }
        if( STNumberFormat.IROHA_FULL_WIDTH.equals( numFmt ) ) {
            return formatCyclicAlphabet( value, IROHA_FULL_WIDTH );
        }
        if( STNumberFormat.GANADA.equals( numFmt ) ) {
            return formatCyclicAlphabet( value, GANADA );
        }
        if( STNumberFormat.CHOSUNG.equals( numFmt ) ) {
            return formatCyclicAlphabet( value, CHOSUNG );
        }
        if( STNumberFormat.DECIMAL_ENCLOSED_FULLSTOP.equals( numFmt ) ) {
            return formatEnclosed( value, 1, 20, '\u2488' );
        }
        if( STNumberFormat.DECIMAL_ENCLOSED_PAREN.equals( numFmt ) ) {
            return formatEnclosed( value, 1, 20, '\u2474' );
        }
        if( STNumberFormat.DECIMAL_ENCLOSED_CIRCLE_CHINESE.equals( numFmt ) ) {
            // Same first glyph as the plain circled format but capped at 10, so 11 comes back as
            // "11".
            return formatEnclosed( value, 1, 10, '\u2460' );
        }
        if( STNumberFormat.IDEOGRAPH_ENCLOSED_CIRCLE.equals( numFmt ) ) {
            return formatEnclosed( value, 1, 10, '\u3280' );
        }
        if( STNumberFormat.IDEOGRAPH_TRADITIONAL.equals( numFmt ) ) {
            // Finite sequences do not wrap: values past the end or below 1 come back as decimal.
            return formatFiniteAlphabet( value, HEAVENLY_STEMS );
        }
        if( STNumberFormat.IDEOGRAPH_ZODIAC.equals( numFmt ) ) {
            return formatFiniteAlphabet( value, EARTHLY_BRANCHES );
        }
        if( STNumberFormat.IDEOGRAPH_ZODIAC_TRADITIONAL.equals( numFmt ) ) {
            return formatZodiacTraditional( value );
        }
        if( STNumberFormat.RUSSIAN_LOWER.equals( numFmt ) ) {
            return formatRepeatedAlphabet( value, RUSSIAN_LOWER );
        }
        if( STNumberFormat.RUSSIAN_UPPER.equals( numFmt ) ) {
            return formatRepeatedAlphabet( value, RUSSIAN_UPPER );
        }
        if( STNumberFormat.HEBREW_1.equals( numFmt ) ) {
            return formatHebrewNumber( value );
        }
        if( STNumberFormat.HEBREW_2.equals( numFmt ) ) {
            return formatHebrewAlphabet( value );
        }
        if( STNumberFormat.ARABIC_ALPHA.equals( numFmt ) ) {
            return formatRepeatedAlphabet( value, ARABIC_ALPHA );
        }
        if( STNumberFormat.ARABIC_ABJAD.equals( numFmt ) ) {
            return formatRepeatedAlphabet( value, ARABIC_ABJAD );
        }
        if( STNumberFormat.HINDI_VOWELS.equals( numFmt ) ) {
            return formatRepeatedAlphabet( value, HINDI_CONSONANT_SEQUENCE );
        }
        if( STNumberFormat.HINDI_CONSONANTS.equals( numFmt ) ) {
            return formatRepeatedAlphabet( value, HINDI_VOWEL_SEQUENCE );
        }
        if( STNumberFormat.HINDI_NUMBERS.equals( numFmt ) ) {
            return formatMappedDigits( value, "\u0966\u0967\u0968\u0969\u096a\u096b\u096c\u096d\u096e\u096f" );
        }
        if( STNumberFormat.HINDI_COUNTING.equals( numFmt ) ) {
            // Spellout uses a per-thread ICU formatter for the locale, followed by cleanup in
            // formatSpellout.
            return formatSpellout( value, HINDI_SPELLOUT );
        }
        if( STNumberFormat.THAI_LETTERS.equals( numFmt ) ) {
            return formatRepeatedAlphabet( value, THAI_ALPHABET );
        }
        if( STNumberFormat.THAI_NUMBERS.equals( numFmt ) ) {
            return formatMappedDigits( value, "\u0E50\u0E51\u0E52\u0E53\u0E54\u0E55\u0E56\u0E57\u0E58\u0E59" );
        }
        if( STNumberFormat.THAI_COUNTING.equals( numFmt ) ) {
            return formatSpellout( value, THAI_SPELLOUT );
        }
        // Currency-text formats are not spelled out and give plain decimal without the error log.
        if( STNumberFormat.BAHT_TEXT.equals( numFmt ) || STNumberFormat.DOLLAR_TEXT.equals( numFmt ) ) {
            return String.valueOf( value );
        }
        // Any format not matched above is reported through the logger and rendered as decimal, so
        // rendering continues instead of failing.
        Util.LOGGER.error( "Format not implemented: " + numFmt );
        return String.valueOf( value );
    }

    /**
     * Recognises a custom format only when lvlText is a comma-separated list of at least four
     * entries that ends with "..."; the first three entries then select English cardinal words,
     * English ordinal words, numeric ordinals or zero-padded decimals.
     */
    private static String formatCustom( String lvlText, int value )
    {
        if( lvlText == null ) {
            return String.valueOf( value );
        }
        // The -1 limit keeps trailing empty entries, so "1,2,3," yields four entries whose last is
        // empty and fails the "..." test.
        List<String> examples = Arrays.stream( lvlText.split( ",", -1 ) ).map( String::trim ).toList();
        // The size check guarantees that indexes 0 to 2 exist for startsWithExamples and
        // getCustomDecimalWidth.
        if( examples.size() < 4 || !"...".equals( examples.getLast() ) ) {
            return String.valueOf( value );
        }

        if( startsWithExamples( examples, "One", "Two", "Three" ) ) {
            return formatEnglishCardinal( value );
        }
        if( startsWithExamples( examples, "First", "Second", "Third" ) ) {
            return formatEnglishOrdinal( value );
        }
        if( startsWithExamples( examples, "1st", "2nd", "3rd" ) ) {
            return formatOrdinal( value );
        }
        // A positive width means the examples were equal-length digit strings counting 1, 2, 3;
        // for "001, 002, 003, ..." the width is 3.
        int decimalWidth = getCustomDecimalWidth( examples );
        if( decimalWidth > 0 ) {
            // Widening to long before abs keeps Integer.MIN_VALUE positive; with width 3, 7 gives
            // "007", -7 gives "-007" and 1234 stays "1234" since padding never truncates.
            String digits = String.valueOf( Math.abs( (long)value ) );
            String padded = "0".repeat( Math.max( 0, decimalWidth - digits.length() ) ) + digits;
            return value < 0 ? "-" + padded : padded;
        }
        return String.valueOf( value );
    }

    /**
     * Exact, case-sensitive match on the first three trimmed entries; the caller ensures at least
     * four entries exist.
     */
    private static boolean startsWithExamples( List<String> examples, String first, String second, String third )
    {
        return first.equals( examples.get( 0 ) ) && second.equals( examples.get( 1 ) ) && third.equals( examples.get( 2 ) );
    }

    /**
     * Returns the shared length of the first three examples when all are digit strings of equal,
     * nonzero length that parse to 1, 2 and 3; otherwise 0, so "01,02,03" gives 2 and "1,2,3"
     * gives 1, which adds no padding.
     */
    private static int getCustomDecimalWidth( List<String> examples )
    {
        String first = examples.get( 0 );
        String second = examples.get( 1 );
        String third = examples.get( 2 );
        if( first.length() != second.length() || first.length() != third.length() || first.isEmpty() ) {
            return 0;
        }
        for( int index = 0; index < first.length(); index++ ) {
            if( !Character.isDigit( first.charAt( index ) ) || !Character.isDigit( second.charAt( index ) )
                    || !Character.isDigit( third.charAt( index ) ) ) {
                return 0;
            }
        }
        try {
            // A digit run too long for a long throws NumberFormatException, which is treated as no
            // match.
            return Long.parseLong( first ) == 1 && Long.parseLong( second ) == 2 && Long.parseLong( third ) == 3 ? first.length() : 0;
        } catch( NumberFormatException ex ) {
            return 0;
        }
    }

    /**
     * Builds the numeral greedily from the largest value down, taking the subtractive pairs as
     * single steps: 1994 becomes M, CM, XC, IV, giving "MCMXCIV". Zero returns an empty string, a
     * negative value gets a leading "-", and there is no upper cap, so 5000 is "MMMMM".
     */
    private static String toRoman( int value )
    {
        if( value == 0 ) {
            return "";
        }
        // Held as a long so negating Integer.MIN_VALUE does not overflow.
        long remaining = value;
        String prefix = "";
        if( remaining < 0 ) {
            prefix = "-";
            remaining = -remaining;
        }
        int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] symbols = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuilder stringBuilder = new StringBuilder( prefix );
        for( int i = 0; i < values.length; i++ ) {
            while( remaining >= values[i] ) {
                stringBuilder.append( symbols[i] );
                remaining -= values[i];
            }
        }
        return stringBuilder.toString();
    }

    /**
     *
     * @param number number to convert
     * @return the number as upper case roman number
     */
    public static String getUpperRoman( final int number )
    {
        return toRoman( number );
    }

    /**
     *
     * @param number number to convert
     * @return the number as lower case roman number
     */
    public static String getLowerRoman( final int number )
    {
        return toRoman( number ).toLowerCase( Locale.ROOT );
    }

    /**
     *
     * @param number number to convert
     * @return the number as lower case letter in alphabet
     */
    public static String getLowerLetter( final int number )
    {
        // The upper-case form is produced first and then lowered with the root locale, so both
        // cases give the same length and sign.
        return getUpperLetter( number ).toLowerCase( Locale.ROOT );
    }

    /**
     *
     * @param number number to convert
     * @return the number as upper case letter in alphabet
     */
    public static String getUpperLetter( final int number )
    {
        // Widened to long so that negating Integer.MIN_VALUE stays positive.
        long remaining = number;
        String prefix = "";
        if( remaining < 0 ) {
            prefix = "-";
            remaining = -remaining;
        }
        // Zero yields an empty string; a negative value keeps its "-" prefix before the letters.
        if( remaining == 0 ) {
            return "";
        }
        // Letters repeat instead of combining: 28 gives (27 % 26) = 1, the letter 'B', with (27 /
        // 26) + 1 = 2 repetitions, so "BB".
        final char let = (char)( 'A' + ( remaining - 1 ) % 26 );
        final long reps = ( remaining - 1 ) / 26 + 1;
        return prefix + String.valueOf( let ).repeat( Math.toIntExact( reps ) );
    }

    /**
     * Pads only to two digits: 7 gives "07", -7 gives "-07" and 123 stays "123"; long avoids
     * overflow when taking abs of Integer.MIN_VALUE.
     */
    private static String formatDecimalZero( int value )
    {
        long absValue = Math.abs( (long)value );
        String text = absValue < 10 ? "0" + absValue : String.valueOf( absValue );
        return value < 0 ? "-" + text : text;
    }

    /**
     * Formats the magnitude and adds the sign separately, so -255 gives "-FF" rather than a
     * two's-complement string.
     */
    private static String formatHexadecimal( int value )
    {
        long absValue = Math.abs( (long)value );
        String text = Long.toHexString( absValue ).toUpperCase( Locale.ROOT );
        return value < 0 ? "-" + text : text;
    }

    private static String formatOrdinal( int value )
    {
        long absValue = Math.abs( (long)value );
        String suffix;
        // 11, 12 and 13 and any value ending in them, such as 112, take "th"; otherwise the last
        // digit picks the suffix, so 21 gives "21st".
        if( absValue % 100 >= 11 && absValue % 100 <= 13 ) {
            suffix = "th";
        } else {
            suffix = switch( (int)( absValue % 10 ) )
            {
                case 1 -> "st";
                case 2 -> "nd";
                case 3 -> "rd";
                default -> "th";
            };
        }
        // The signed value is kept, so -1 gives "-1st".
        return value + suffix;
    }

    /**
     * Widening to long lets -Integer.MIN_VALUE be spelled out; negatives are prefixed with "Minus
     * ".
     */
    private static String formatEnglishCardinal( int value )
    {
        long number = value;
        return number < 0 ? "Minus " + formatEnglishCardinalPositive( -number ) : formatEnglishCardinalPositive( number );
    }

    /**
     * Expects a non-negative number; values of 100 or more go through formatEnglishComposite,
     * which calls back here for each part.
     */
    private static String formatEnglishCardinalPositive( long number )
    {
        if( number < 20 ) {
            return CARDINAL_UNDER_TWENTY[(int)number];
        }
        if( number < 100 ) {
            int ones = (int)( number % 10 );
            return CARDINAL_TENS[(int)( number / 10 )] + ( ones == 0 ? "" : "-" + CARDINAL_UNDER_TWENTY[ones].toLowerCase( Locale.ROOT ) );
        }
        return formatEnglishComposite( number, false );
    }

    /**
     * Same sign handling as the cardinal form; only the final word turns ordinal.
     */
    private static String formatEnglishOrdinal( int value )
    {
        long number = value;
        return number < 0 ? "Minus " + formatEnglishOrdinalPositive( -number ) : formatEnglishOrdinalPositive( number );
    }

    private static String formatEnglishOrdinalPositive( long number )
    {
        if( number < 20 ) {
            return ORDINAL_UNDER_TWENTY[(int)number];
        }
        if( number < 100 ) {
            int ones = (int)( number % 10 );
            return ones == 0 ? ORDINAL_TENS[(int)( number / 10 )] : CARDINAL_TENS[(int)( number / 10 )] + "-" + ORDINAL_UNDER_TWENTY[ones].toLowerCase( Locale.ROOT );
        }
        return formatEnglishComposite( number, true );
    }

    /**
     * Splits at the largest scale not above the number and recurses on both parts; 1234 becomes
     * "One thousand" plus the lowercased "Two hundred thirty-four". When nothing remains the scale
     * word takes "th", so 300 becomes "Three hundredth". The callers pass only values of 100 or
     * more, so the loop always finds a scale before the exception.
     */
    private static String formatEnglishComposite( long number, boolean ordinal )
    {
        long[] values = { 1_000_000_000L, 1_000_000L, 1000L, 100L };
        String[] scales = { "billion", "million", "thousand", "hundred" };
        for( int index = 0; index < values.length; index++ ) {
            if( number >= values[index] ) {
                long high = number / values[index];
                long rest = number % values[index];
                String highText = formatEnglishCardinalPositive( high ) + " " + scales[index];
                if( rest == 0 ) {
                    return ordinal ? highText + "th" : highText;
                }
                // Only the remainder becomes ordinal, so 1002 is "One thousand second"; it is
                // lowercased because the recursive result starts with a capital.
                String restText = ordinal ? formatEnglishOrdinalPositive( rest ) : formatEnglishCardinalPositive( rest );
                return highText + " " + restText.toLowerCase( Locale.ROOT );
            }
        }
        throw new IllegalArgumentException( "Unsupported English number: " + number );
    }

    /**
     * Shifts each ASCII digit by its offset from '0' into the block starting at U+FF10, so 12
     * becomes two full-width characters; a "-" sign is copied unchanged.
     */
    private static String toFullWidthDigits( int value )
    {
        String text = String.valueOf( value );
        StringBuilder stringBuilder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            stringBuilder.append( c >= '0' && c <= '9' ? (char)( '\uFF10' + c - '0' ) : c );
        }
        return stringBuilder.toString();
    }

    private static String formatTraditionalChineseCounting( int value )
    {
        return formatEastAsianCounting( value, CHINESE_DIGITS, CHINESE_SMALL_UNITS, CHINESE_LARGE_UNITS );
    }

    /**
     * Formats one group of 0 to 9999 place by place from thousands down, writing digit plus unit
     * for each nonzero place. A zero seen after earlier output sets a pending flag, and one zero
     * digit is written before the next nonzero place. Thus 1005 gives one, thousand, zero, five,
     * while trailing zeros as in 1500 and leading zeros as in 50 write nothing.
     */
    private static String formatEastAsianGroup( int group, String digits, String[] smallUnits )
    {
        StringBuilder stringBuilder = new StringBuilder();
        boolean pendingZero = false;
        int divisor = 1000;
        for( int place = 3; place >= 0; place-- ) {
            int digit = group / divisor % 10;
            if( digit == 0 ) {
                pendingZero = stringBuilder.length() > 0;
            } else {
                if( pendingZero ) {
                    stringBuilder.appendCodePoint( digits.codePointAt( 0 ) );
                    pendingZero = false;
                }
                // Code point offsets keep digit lookup correct even if a digit string holds
                // characters outside the BMP.
                int index = digits.offsetByCodePoints( 0, digit );
                stringBuilder.appendCodePoint( digits.codePointAt( index ) );
                stringBuilder.append( smallUnits[place] );
            }
            divisor /= 10;
        }
        return stringBuilder.toString();
    }

    private static String formatEastAsianCounting( int value, String digits, String[] smallUnits, String[] largeUnits )
    {
        return formatEastAsianCounting( value, digits, smallUnits, largeUnits, true );
    }

    /**
     * Builds the number from low to high four-digit groups, prepending each group's text and its
     * large unit. A zero digit goes in before a higher group when a whole group in between was
     * zero, or when the group just below is under 1000. For 10005 the low group gives five and the
     * next group gets zero first, so the result is one, unit, zero, five.
     */
    private static String formatEastAsianCounting( int value, String digits, String[] smallUnits, String[] largeUnits, boolean omitLeadingOneTen )
    {
        long number = value;
        if( number == 0 ) {
            // Zero is written as the zero digit itself rather than an empty string.
            return new String( Character.toChars( digits.codePointAt( 0 ) ) );
        }
        String prefix = "";
        if( number < 0 ) {
            prefix = "-";
            number = -number;
        }
        String zero = new String( Character.toChars( digits.codePointAt( 0 ) ) );
        String one = new String( Character.toChars( digits.codePointAt( digits.offsetByCodePoints( 0, 1 ) ) ) );
        StringBuilder result = new StringBuilder();
        int section = 0;
        boolean previousWasZero = false;
        int lowerGroup = 0;
        while( number > 0 ) {
            int group = (int)( number % 10000 );
            if( group == 0 ) {
                // A zero group contributes nothing but marks that a gap exists, provided some
                // lower group was already written.
                previousWasZero = result.length() > 0;
            } else {
                String groupText = formatEastAsianGroup( group, digits, smallUnits );
                if( previousWasZero || ( result.length() > 0 && lowerGroup < 1000 ) ) {
                    result.insert( 0, zero );
                }
                result.insert( 0, groupText + largeUnits[section] );
                previousWasZero = false;
                lowerGroup = group;
            }
            number /= 10000;
            // The section still advances over zero groups, so 100000005 puts the third group under
            // largeUnits[2].
            section++;
        }
        // Only the very start is checked, after all groups are joined and before the sign is
        // added: 15 gives one, ten, five and then loses the one, and 100000 gives ten followed by
        // the large unit.
        if( omitLeadingOneTen && result.indexOf( one + smallUnits[1] ) == 0 ) {
            result.delete( 0, one.length() );
        }
        return prefix + result;
    }

    /**
     * Writes the magnitude digit by digit; long negation keeps Integer.MIN_VALUE correct, and the
     * "-" sign stays ASCII.
     */
    private static String formatMappedDigits( int value, String digits )
    {
        long number = value;
        return number < 0 ? "-" + translateDigits( -number, digits ) : translateDigits( number, digits );
    }

    /**
     * Expects a non-negative value, since a '-' character would not map to a digit; 305 becomes
     * the code points at positions 3, 0 and 5 of digits.
     */
    private static String translateDigits( long value, String digits )
    {
        String text = String.valueOf( value );
        StringBuilder stringBuilder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ ) {
            int digit = text.charAt( i ) - '0';
            int index = digits.offsetByCodePoints( 0, digit );
            stringBuilder.appendCodePoint( digits.codePointAt( index ) );
        }
        return stringBuilder.toString();
    }

    /**
     * Covers 0 to 99 only; 25 joins the tens entry 2 and the ones entry 5, and anything outside
     * the range comes back as decimal.
     */
    private static String formatKoreanNative( int value )
    {
        if( value < 0 || value >= 100 ) {
            return String.valueOf( value );
        }
        if( value == 0 ) {
            return KOREAN_DIGITS.substring( 0, 1 );
        }
        return KOREAN_NATIVE_TENS[value / 10] + KOREAN_NATIVE_ONES[value % 10];
    }

    /**
     * Each thread gets its own ICU formatter, created on first use, so concurrent callers never
     * share one formatter object.
     */
    private static final ThreadLocal<RuleBasedNumberFormat> HINDI_SPELLOUT = ThreadLocal
            .withInitial( () -> new RuleBasedNumberFormat( Locale.forLanguageTag( "hi" ), RuleBasedNumberFormat.SPELLOUT ) );

    private static final ThreadLocal<RuleBasedNumberFormat> THAI_SPELLOUT = ThreadLocal
            .withInitial( () -> new RuleBasedNumberFormat( Locale.forLanguageTag( "th" ), RuleBasedNumberFormat.SPELLOUT ) );

    private static final ThreadLocal<RuleBasedNumberFormat> VIETNAMESE_SPELLOUT = ThreadLocal
            .withInitial( () -> new RuleBasedNumberFormat( Locale.forLanguageTag( "vi" ), RuleBasedNumberFormat.SPELLOUT ) );

    private static String formatVietnameseCounting( int value )
    {
        return formatSpellout( value, VIETNAMESE_SPELLOUT );
    }

    /**
     * Wraps around the sequence with a single character: with n code points, value n + 1 gives the
     * first character again. Zero gives an empty string and negatives give decimal.
     */
    private static String formatCyclicAlphabet( int value, String letters )
    {
        if( value <= 0 ) {
            return value == 0 ? "" : String.valueOf( value );
        }
        int count = letters.codePointCount( 0, letters.length() );
        int letterIndex = ( value - 1 ) % count;
        int letterOffset = letters.offsetByCodePoints( 0, letterIndex );
        return new String( Character.toChars( letters.codePointAt( letterOffset ) ) );
    }

    /**
     * Like the cyclic form, but each completed pass adds one more copy of the character: with n
     * letters, value n + 2 gives the second letter twice.
     */
    private static String formatRepeatedAlphabet( int value, String letters )
    {
        if( value <= 0 ) {
            return value == 0 ? "" : String.valueOf( value );
        }
        int count = letters.codePointCount( 0, letters.length() );
        int letterIndex = ( value - 1 ) % count;
        int repeat = ( value - 1 ) / count + 1;
        int letterOffset = letters.offsetByCodePoints( 0, letterIndex );
        String letter = new String( Character.toChars( letters.codePointAt( letterOffset ) ) );
        return letter.repeat( repeat );
    }

    /**
     * Same rule as the String overload, with each array entry counting as one step even when it is
     * more than one character.
     */
    private static String formatRepeatedAlphabet( int value, String[] letters )
    {
        if( value <= 0 ) {
            return value == 0 ? "" : String.valueOf( value );
        }
        int letterIndex = ( value - 1 ) % letters.length;
        int repeat = ( value - 1 ) / letters.length + 1;
        return letters[letterIndex].repeat( repeat );
    }

    /**
     * Builds an additive number for 1 to 999: one letter per full 400, then a single hundreds
     * letter for 100 to 300, then the part under 100. For 745 that is one 400 letter, the third
     * hundreds letter for 300, then 45; other values come back as decimal.
     */
    private static String formatHebrewNumber( int value )
    {
        if( value <= 0 || value >= 1000 ) {
            return String.valueOf( value );
        }
        StringBuilder stringBuilder = new StringBuilder();
        int remaining = value;
        while( remaining >= 400 ) {
            stringBuilder.append( '\u05ea' );
            remaining -= 400;
        }
        if( remaining >= 100 ) {
            // After removing 400s the remainder is below 400, so remaining / 100 - 1 is 0, 1 or 2
            // and always indexes the three-letter string.
            stringBuilder.append( "\u05e7\u05e8\u05e9".charAt( remaining / 100 - 1 ) );
            remaining %= 100;
        }
        stringBuilder.append( formatHebrewUnderHundred( remaining ) );
        return stringBuilder.toString();
    }

    /**
     * Turns 0 to 99 into an optional tens letter plus an optional ones letter; 0 gives an empty
     * string, as happens for 400 in formatHebrewNumber.
     */
    private static String formatHebrewUnderHundred( int value )
    {
        // 15 and 16 get fixed letter pairs instead of the tens-plus-ones rule.
        if( value == 15 ) {
            return "\u05d8\u05d5";
        }
        if( value == 16 ) {
            return "\u05d8\u05d6";
        }
        // Nine tens letters, where value / 10 - 1 maps 10 through 90 to positions 0 through 8.
        String tens = "\u05d9\u05db\u05dc\u05de\u05e0\u05e1\u05e2\u05e4\u05e6";
        StringBuilder stringBuilder = new StringBuilder();
        if( value >= 10 ) {
            stringBuilder.append( tens.charAt( value / 10 - 1 ) );
        }
        if( value % 10 != 0 ) {
            stringBuilder.append( HEBREW_ALPHABET.charAt( value % 10 - 1 ) );
        }
        return stringBuilder.toString();
    }

    /**
     * Magnitudes below 100 use counting with units, so 42 has a tens unit; from 100 up each digit
     * is mapped separately, so 123 gives three digit characters.
     */
    private static String formatChineseCounting( int value )
    {
        long absValue = Math.abs( (long)value );
        if( absValue < 100 ) {
            return formatEastAsianCounting( value, CHINESE_DIGITS, CHINESE_SMALL_UNITS, SIMPLIFIED_CHINESE_LARGE_UNITS );
        }
        return formatMappedDigits( value, "\u25CB\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D" );
    }

    /**
     * Like formatEastAsianCounting, but no zero digits are ever inserted: zero groups are skipped,
     * while the section index still moves on. Thus 10005 gives one, unit, five directly.
     */
    private static String formatCompactEastAsianCounting( int value, String digits, String[] smallUnits, String[] largeUnits, boolean omitOneBeforeSmallUnit )
    {
        long number = value;
        if( number == 0 ) {
            return new String( Character.toChars( digits.codePointAt( 0 ) ) );
        }
        String prefix = "";
        if( number < 0 ) {
            prefix = "-";
            number = -number;
        }
        StringBuilder result = new StringBuilder();
        int section = 0;
        while( number > 0 ) {
            int group = (int)( number % 10000 );
            if( group != 0 ) {
                result.insert( 0, formatCompactEastAsianGroup( group, digits, smallUnits, omitOneBeforeSmallUnit ) + largeUnits[section] );
            }
            number /= 10000;
            section++;
        }
        return prefix + result;
    }

    /**
     * When omitOneBeforeSmallUnit is set, a 1 before any unit above the ones place is dropped
     * rather than only a leading one, so 1111 gives thousand, hundred, ten, one; a 1 in the ones
     * place is always written.
     */
    private static String formatCompactEastAsianGroup( int group, String digits, String[] smallUnits, boolean omitOneBeforeSmallUnit )
    {
        StringBuilder stringBuilder = new StringBuilder();
        int divisor = 1000;
        for( int place = 3; place >= 0; place-- ) {
            int digit = group / divisor % 10;
            if( digit != 0 ) {
                if( !omitOneBeforeSmallUnit || digit != 1 || place == 0 ) {
                    int index = digits.offsetByCodePoints( 0, digit );
                    stringBuilder.appendCodePoint( digits.codePointAt( index ) );
                }
                stringBuilder.append( smallUnits[place] );
            }
            divisor /= 10;
        }
        return stringBuilder.toString();
    }

    /**
     * Indexes by char, so every letter must be one char; value length + 2 gives the last letter
     * once followed by the second letter.
     */
    private static String formatHebrewAlphabet( int value )
    {
        if( value <= 0 ) {
            return value == 0 ? "" : String.valueOf( value );
        }
        int length = HEBREW_ALPHABET.length();
        int repeat = ( value - 1 ) / length;
        char letter = HEBREW_ALPHABET.charAt( ( value - 1 ) % length );
        // each full pass through the alphabet adds one leading last letter
        return String.valueOf( HEBREW_ALPHABET.charAt( length - 1 ) ).repeat( repeat ) + letter;
    }

    private static String formatSpellout( int value, ThreadLocal<RuleBasedNumberFormat> formatter )
    {
        // Every U+200B character is removed from the ICU output, and the text is then decomposed
        // with NFD, so composed characters come back as base plus combining marks.
        String text = formatter.get().format( value ).replace( "\u200b", "" );
        return Normalizer.normalize( text, Normalizer.Form.NFD );
    }

    /**
     * Maps 1 through the code point count to one character each, with no wrapping or repetition;
     * values outside that range come back as decimal.
     */
    private static String formatFiniteAlphabet( int value, String letters )
    {
        int count = letters.codePointCount( 0, letters.length() );
        if( value <= 0 || value > count ) {
            return String.valueOf( value );
        }
        int letterOffset = letters.offsetByCodePoints( 0, value - 1 );
        return new String( Character.toChars( letters.codePointAt( letterOffset ) ) );
    }

    /**
     * Accepts 0 to 9999 and maps each digit; values outside that range give an empty string
     * instead of decimal.
     */
    private static String formatJapaneseDigitalTenThousand( int value )
    {
        if( value < 0 || value >= 10000 ) {
            return "";
        }
        return translateDigits( value, "\u3007\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D" );
    }

    /**
     * Assumes the glyphs for minValue..maxValue are consecutive chars: value 3 with minValue 1
     * gives firstGlyph + 2. Anything out of range comes back as decimal.
     */
    private static String formatEnclosed( int value, int minValue, int maxValue, char firstGlyph )
    {
        if( value < minValue || value > maxValue ) {
            return String.valueOf( value );
        }
        return String.valueOf( (char)( firstGlyph + value - minValue ) );
    }

    /**
     * Both sequences are indexed by the same value - 1, each modulo its own length, so the pair of
     * characters changes on every step and repeats only when both cycles line up.
     */
    private static String formatZodiacTraditional( int value )
    {
        if( value <= 0 ) {
            return value == 0 ? "" : String.valueOf( value );
        }
        return formatCyclicAlphabet( value, HEAVENLY_STEMS ) + formatCyclicAlphabet( value, EARTHLY_BRANCHES );
    }
}
