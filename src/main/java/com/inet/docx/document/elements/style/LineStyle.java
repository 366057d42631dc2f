package com.inet.docx.document.elements.style;

import com.inet.docx.document.utilities.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * All possible line styles
 */
public class LineStyle {

  /**
   * This map must stay declared above the constants. Static fields initialize in textual order,
   * and every constructor call below writes into it, so moving it lower would leave it null during
   * class initialization.
   */
  private static final Map<String, LineStyle> LINE_STYLE_MAP = new HashMap<>();

  /**
   * Corresponding line style used to remove a line
   */
  public static final LineStyle NONE = new LineStyle(0, 0, "none");

  /**
   * Corresponding line style used to ignore line
   */
  public static final LineStyle NIL = new LineStyle(0, 1, "nil");

  /**
   * The line style single
   */
  public final static LineStyle SINGLE = new LineStyle(1, 2, "single", "solid", "sng");

  /**
   * The line style thick
   */
  public final static LineStyle THICK = new LineStyle(1, 3, "thick");

  /**
   * The line style double
   */
  public final static LineStyle DOUBLE = new LineStyle(2, 4, "double");

  /**
   * The line style dotted
   */
  public final static LineStyle DOTTED = new LineStyle(1, 5, "dotted", "dottedHeavy", "sysDot");

  /**
   * The line style dashed
   */
  public final static LineStyle DASHED = new LineStyle(1, 6, "dashed", "dashedHeavy", "dash");

  /**
   * The corresponding value for a small line style dashed
   */
  public final static LineStyle DASHEDSMALL = new LineStyle(1, 7, "sysDash");

  /**
   * The line style dot dash
   */
  public final static LineStyle DOTDASH = new LineStyle(1, 8, "dotDash", "dashDotHeavy", "dashDot", "sysDashDot");

  /**
   * The line style long dot dash
   */
  public final static LineStyle DOTDASHLONG = new LineStyle(1, 9, "lgDashDot");

  /**
   * The line style dot dot dash
   */
  public final static LineStyle DOTDOTDASH = new LineStyle(1, 10, "dotDotDash", "dashDotDotHeavy", "sysDashDotDot", "lgDashDotDot");

  /**
   * The line style triple
   */
  public final static LineStyle TRIPLE = new LineStyle(3, 11, "triple");

  /**
   * The corresponding value for a Thin thick small gap line style
   */
  public final static LineStyle THINTHICKSMALLGAP = new LineStyle(2, 12, "thinThickSmallGap");

  /**
   * The corresponding value for a Thick thin small gap line style
   */
  public final static LineStyle THICKTHINSMALLGAP = new LineStyle(2, 13, "thickThinSmallGap");

  /**
   * The corresponding value for a Thin thick thin small gap line style
   */
  public final static LineStyle THINTHICKTHINSMALLGAP = new LineStyle(3, 14, "thinThickThinSmallGap");

  /**
   * The corresponding value for a Thin thick medium gap line style
   */
  public final static LineStyle THINTHICKMEDIUMGAP = new LineStyle(2, 15, "thinThickMediumGap");

  /**
   * The corresponding value for a Thick thin medium gap line style
   */
  public final static LineStyle THICKTHINMEDIUMGAP = new LineStyle(2, 16, "thickThinMediumGap");

  /**
   * The corresponding value for a Thin thick thin medium gap line style
   */
  public final static LineStyle THINTHICKTHINMEDIUMGAP = new LineStyle(3, 17, "thinThickThinMediumGap");

  /**
   * The corresponding value for a Thin thick large gap line style
   */
  public final static LineStyle THINTHICKLARGEGAP = new LineStyle(2, 18, "thinThickLargeGap");

  /**
   * The corresponding value for a Thick thin large gap line style
   */
  public final static LineStyle THICKTHINLARGEGAP = new LineStyle(2, 19, "thickThinLargeGap");

  /**
   * The corresponding value for a Thin thick thin large gap line style
   */
  public final static LineStyle THINTHICKTHINLARGEGAP = new LineStyle(3, 20, "thinThickThinLargeGap");

  /**
   * The corresponding value for a Wavy line style
   */
  public final static LineStyle WAVE = new LineStyle(1, 21, "wave", "wavyHeavy");

  /**
   * The corresponding value for a Double wave line style
   */
  public final static LineStyle DOUBLEWAVE = new LineStyle(2, 22, "doubleWave", "wavyDouble");

  /**
   * The corresponding value for a Dashed small gap line style
   */
  public final static LineStyle DASHSMALLGAP = new LineStyle(1, 23, "dashSmallGap");

  /**
   * The corresponding value for a Dot dash stroked line style
   */
  public final static LineStyle DASHDOTSTROKED = new LineStyle(1, 24, "dashDotStroked");

  /**
   * the corresponding value for a emboss line style
   */
  public final static LineStyle THREEDEMBOSS = new LineStyle(3, 25, "threeDEmboss");

  /**
   * The corresponding value for a engrave line style
   */
  public final static LineStyle THREEDENGRAVE = new LineStyle(3, 26, "threeDEngrave");

  /**
   * The line style dashed bigger
   */
  public final static LineStyle DASHLONG = new LineStyle(1, 29, "dashLong", "dashLongHeavy", "lgDash");

  /**
   * the corresponding value for the dot line style
   */
  public final static LineStyle DOT = new LineStyle(1, 31, "dot");

  /**
   * The corresponding value for a Outset line style.
   */
  public final static LineStyle OUTSET = new LineStyle(2, 27, "outset");

  /**
   * The corresponding value for a Inset line style.
   */
  public final static LineStyle INSET = new LineStyle(2, 28, "inset");

  /**
   * Special style for parse. Meaning the style words
   */
  public final static LineStyle WORDS = new LineStyle(1, 30, "words");

  /**
   * Special style for parse. Meaning the style image
   */
  public final static LineStyle IMAGE = new LineStyle(1, 32, "image");

  /**
   * Number of parallel strokes to draw: 0 for NONE and NIL, 2 for double and the thin-thick
   * styles, 3 for triple and the 3D styles.
   */
  private final int lineCount;

  /**
   * Each constant has a distinct weight, but weights do not follow declaration order (OUTSET 27 is
   * declared after DOT 31). Compare styles by weight, not by position in this file.
   */
  private final int weight;

  /**
   * Several keys can share one instance, such as "single", "solid" and "sng" for SINGLE. A key
   * registered again by a later constant replaces the earlier mapping.
   */
  private LineStyle(int lineCount, int weight, String... keys) {
    this.lineCount = lineCount;
    this.weight = weight;
    for (final String key : keys) {
      // Keys are stored lower-cased, so lookups in getStyle ignore case.
      LINE_STYLE_MAP.put(key.toLowerCase(), this);
    }
  }

  /**
   * Convert all line styles to a weight for priority if two lines are set
   *
   * @return correspondending weight to the {@link LineStyle}
   */
  public int getWeight() {
    return weight;
  }

  /**
   * Get count of lines to draw
   *
   * @return the line count
   */
  public int getLineCount() {
    return lineCount;
  }

  /**
   * Get LineStyle defined by string
   *
   * @param key to load
   * @return {@link LineStyle}
   */
  public static LineStyle getStyle(String key) {
    // A null key means no style was given and yields SINGLE without a warning. An unknown key also
    // falls back to SINGLE, but logs a warning first.
    LineStyle style = key != null ? LineStyle.LINE_STYLE_MAP.get(key.toLowerCase()) : LineStyle.SINGLE;
    if (style == null && key != null) {
      Util.LOGGER.warn("Line style '" + key + "' is unknown");
      return LineStyle.SINGLE;
    }
    return style;
  }
}
