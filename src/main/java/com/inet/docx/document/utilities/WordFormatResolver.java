/*
 * Translates Word number and date format patterns into Java Format objects. On its first call,
 * getFormatter caches the JVM's default SimpleDateFormat pattern in Util's static fields, along
 * with the character just before that pattern's year. It then drops a trailing ";@" section and
 * returns a DecimalFormat for "General" or purely numeric patterns. Any other pattern is rewritten
 * into Java date syntax, by special cases or convertPattern, and wrapped in a WindowsDateFormat.
 */
package com.inet.docx.document.utilities;

import com.inet.docx.document.elements.format.WindowsDateFormat;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;

final class WordFormatResolver {

  private WordFormatResolver() {
  }

  /// Decimal pattern in Word to Java
  static DecimalFormat getDecimalFormatter(String pattern) {
    // Every '0' becomes '#', so required digits turn optional: "0.00" becomes "#.##".
    return new DecimalFormat(pattern.replace('0', '#'));
  }

  /// Format to construct from Word Number formatter pattern
  static Format getFormatter(String pattern) {
    // Runs only while Util.defaultPattern is null, and the date branches below reuse the cached
    // value. For a default of "dd.MM.yy HH:mm", yearIndex is 6 and dateEnd becomes '.'. A 'y' at
    // index 0 leaves dateEnd unchanged.
    if (Util.defaultPattern == null) {
      SimpleDateFormat defaultFormat = new SimpleDateFormat();
      Util.defaultPattern = defaultFormat.toPattern();
      int yearIndex = Util.defaultPattern.indexOf('y');
      if (yearIndex > 0) {
        Util.dateEnd = Util.defaultPattern.charAt(yearIndex - 1);
      }
    }
    // remove the trailing text section ";@"
    if (pattern.endsWith(";@")) {
      pattern = pattern.substring(0, pattern.length() - 2);
    }
    // decimal pattern in Word to Java
    if ("General".equals(pattern)) {
      // "#.#" shows at most one fraction digit and no forced zeros.
      return getDecimalFormatter("#.#");
    }
    if (isDecimalPattern(pattern)) {
      // An empty pattern also arrives here, because the check loop never runs and so never returns
      // false.
      return new DecimalFormat(pattern);
    }

    if ("m/d/yyyy".equals(pattern)) {
      // The date part is the default pattern up to its first space. A default of "dd.MM.yy HH:mm"
      // gives "dd.MM.yy", and the next line makes it "dd.MM.yyyy".
      pattern = Util.defaultPattern.substring(0, Util.defaultPattern.indexOf(' '));
      // some implementations use yy instead of yyyy
      pattern = pattern.replace("yy", "yyyy");
    } else if (pattern.startsWith("[$-F800]")) {
      // long date derived from the default date pattern
      pattern = "EEEE," + Util.defaultPattern.substring(0, Util.defaultPattern.indexOf(' '));
      // Traced with the default "dd.MM.yy HH:mm": "EEEE,dd.MM.yy" becomes "EEEE,d.MM.yy", then
      // "EEEE,d.MMMM yy", then "EEEE,d.MMMM yyyy", and finally "EEEE, d. MMMM yyyy".
      pattern = pattern.replace("dd", "d");
      pattern = pattern.replace("MM.", "MMMM ");
      pattern = pattern.replace("yy", "yyyy");
      pattern = pattern.replace(".", ". ");
      pattern = pattern.replace(",", ", ");
      pattern = pattern.replace("/", "/ ");
    } else if (pattern.startsWith("[$-")) {
      // Drops everything through the first ']' and converts the rest like any other pattern.
      pattern = pattern.substring(pattern.indexOf(']') + 1);
      pattern = convertPattern(pattern);
    } else {
      pattern = convertPattern(pattern);
    }
    return new WindowsDateFormat(pattern);

  }

  /**
   * True only when every character is '0', '.', '%' or '#', so "0.00%" qualifies but "#,##0" does
   * not, because of the comma.
   */
  private static boolean isDecimalPattern(String pattern) {
    for (int i = 0; i < pattern.length(); i++) {
      char character = pattern.charAt(i);
      if (character != '0' && character != '.' && character != '%' && character != '#') {
        return false;
      }
    }
    return true;
  }

  private static String convertPattern(String pattern) {
    if (pattern.contains("mmmmm")) {
      pattern = pattern.replace("mmmmm", "M");
    }
    // "dddd" is tested before "ddd", because the shorter token would otherwise match inside it and
    // leave "EEEEd".
    if (pattern.contains("dddd")) {
      pattern = pattern.replace("dddd", "EEEE");
    } else if (pattern.contains("ddd")) {
      pattern = pattern.replace("ddd", "EEEE");
    }
    if (pattern.contains("AM/PM")) {
      pattern = pattern.replace("AM/PM", "aaa");
    } else if (pattern.contains("am/pm")) {
      pattern = pattern.replace("am/pm", "aaa");
    } else if (pattern.contains("hh:mm")) {
      pattern = pattern.replace("hh:mm", "HH:mm");
    } else if (pattern.contains("h:mm")) {
      pattern = pattern.replace("h:mm", "H:mm");
    }

    boolean escaping = false;
    boolean hour = false;
    StringBuilder result = new StringBuilder();
    // an "m" before any hour character means month, after it minutes;
    // characters escaped with a backslash are kept as they are
    for (int i = 0; i < pattern.length(); i++) {
      char patternCharacter = pattern.charAt(i);
      if (escaping) {
        escaping = false;
      } else {
        // The backslash itself is dropped, and the next character is appended unchanged without
        // touching the hour flag.
        if (patternCharacter == '\\') {
          escaping = true;
          continue;
        }
        if (patternCharacter == 'h' || patternCharacter == 'H') {
          hour = true;
        } else if (patternCharacter == 'm' && !hour) {
          // For "d/m/yyyy h:mm", the earlier replacement gives "d/m/yyyy H:mm", and this step
          // turns it into "d/M/yyyy H:mm".
          patternCharacter = 'M';
        }
      }
      result.append(patternCharacter);
    }
    return result.toString();
  }
}
