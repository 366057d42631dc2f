package com.inet.docx.document.elements.style;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedCollection;
import java.util.Set;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHint;

/**
 * The font names of a run per slot (w:rFonts): ascii, hAnsi, eastAsia and complex script, with the
 * hint for characters that belong to several scripts. As a list it holds the distinct names in slot
 * order.
 */
public final class FontSlotNames extends AbstractList<String> {

  private static final Set<Character.UnicodeScript> EAST_ASIAN_SCRIPTS =
      EnumSet.of(Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA,
                 Character.UnicodeScript.HANGUL, Character.UnicodeScript.BOPOMOFO, Character.UnicodeScript.YI);

  private static final Set<Character.UnicodeScript> COMPLEX_SCRIPTS =
      EnumSet.of(Character.UnicodeScript.ARABIC, Character.UnicodeScript.HEBREW, Character.UnicodeScript.SYRIAC,
                 Character.UnicodeScript.THAANA, Character.UnicodeScript.NKO, Character.UnicodeScript.THAI,
                 Character.UnicodeScript.LAO, Character.UnicodeScript.KHMER, Character.UnicodeScript.MYANMAR,
                 Character.UnicodeScript.DEVANAGARI, Character.UnicodeScript.BENGALI,
                 Character.UnicodeScript.GURMUKHI, Character.UnicodeScript.GUJARATI, Character.UnicodeScript.ORIYA,
                 Character.UnicodeScript.TAMIL, Character.UnicodeScript.TELUGU, Character.UnicodeScript.KANNADA,
                 Character.UnicodeScript.MALAYALAM, Character.UnicodeScript.SINHALA,
                 Character.UnicodeScript.TIBETAN);

  private final String ascii;
  private final String hAnsi;
  private final String eastAsia;
  private final String cs;
  private final STHint.Enum hint;
  private final List<String> names;

  public FontSlotNames(String ascii, String hAnsi, String eastAsia, String cs, STHint.Enum hint) {
    this.ascii = ascii;
    this.hAnsi = hAnsi;
    this.eastAsia = eastAsia;
    this.cs = cs;
    this.hint = hint;
    LinkedHashSet<String> distinct = new LinkedHashSet<>();
    for (String name : new String[] {ascii, hAnsi, eastAsia, cs}) {
      if (name != null) {
        distinct.add(name);
      }
    }
    names = new ArrayList<>(distinct);
  }

  @Override
  public String get(int index) {
    return names.get(index);
  }

  @Override
  public int size() {
    return names.size();
  }

  /**
   * Merges two font name collections slot by slot; the primary wins for every slot it sets. A plain
   * list counts as its first name in every slot.
   *
   * @param primary the names that win, may be null
   * @param secondary the inherited names, may be null
   * @return the merged names, null when both are null or empty
   */
  public static SequencedCollection<String> merge(SequencedCollection<String> primary,
                                                  SequencedCollection<String> secondary) {
    if (primary == null || primary.isEmpty()) {
      return secondary == null || secondary.isEmpty() ? null : secondary;
    }
    if (secondary == null || secondary.isEmpty() || !(primary instanceof FontSlotNames slots)) {
      return primary;
    }
    if (secondary instanceof FontSlotNames other) {
      return new FontSlotNames(first(slots.ascii, other.ascii), first(slots.hAnsi, other.hAnsi),
                               first(slots.eastAsia, other.eastAsia), first(slots.cs, other.cs),
                               slots.hint != null ? slots.hint : other.hint);
    }
    String name = secondary.getFirst();
    return new FontSlotNames(first(slots.ascii, name), first(slots.hAnsi, name), first(slots.eastAsia, name),
                             first(slots.cs, name), slots.hint);
  }

  private static String first(String primary, String secondary) {
    return primary != null ? primary : secondary;
  }

  /**
   * @param script the script of the text
   * @return the family of the slot that Word uses for the script, may be null
   */
  public String getPreferredFamily(Character.UnicodeScript script) {
    if (script == Character.UnicodeScript.COMMON || script == Character.UnicodeScript.INHERITED) {
      script = getHintedCommonScript();
    }
    if (EAST_ASIAN_SCRIPTS.contains(script)) {
      return eastAsia;
    }
    if (COMPLEX_SCRIPTS.contains(script)) {
      return cs;
    }
    if (script == Character.UnicodeScript.LATIN || script == Character.UnicodeScript.COMMON) {
      return first(ascii, hAnsi);
    }
    return first(hAnsi, ascii);
  }

  /** @return HAN for the eastAsia hint, else COMMON: the script given to characters of several scripts */
  public Character.UnicodeScript getHintedCommonScript() {
    if (STHint.EAST_ASIA.equals(hint)) {
      return Character.UnicodeScript.HAN;
    }
    return Character.UnicodeScript.COMMON;
  }
}
