package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.utilities.NumberFormating;
import com.inet.docx.document.utilities.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumFmt;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLevelSuffix;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * A numbering level describes the labeling scheme used to render one level of a list. The levels are resolved per
 * {@code numberingId.ilvl} pair. Replacement levels from level overrides replace the inherited level definition, start overrides
 * only change the start value of the inherited level.
 */
public class NumberingLevel {

  /**
   * Start values above Integer.MAX_VALUE cannot be held by the int counter. setStart suppresses
   * the marker for them instead.
   */
  private static final BigInteger MAXIMUM_NUMBERING_VALUE = BigInteger.valueOf(Integer.MAX_VALUE);

  /**
   * Level text that defines the list label, with {@code %n} placeholders for the level counters
   */
  private String markerText;
  /**
   * justification for each marker
   */
  private STJc.Enum justification = STJc.LEFT;
  private boolean justificationExplicit;

  /**
   * numbering format
   */
  private STNumberFormat.Enum numFmt;
  private String customFormat;

  /**
   * This is a holder rather than a plain int, so that a start-override level built in merge can
   * share one running counter with the level it was derived from.
   */
  private CounterState counterState = new CounterState();
  /**
   * Stored one below the document start value, because the counter is incremented before each use.
   * For example, w:start 5 gives 4 here, and the first marker shows 5. With no start element this
   * is -1, so the first marker shows 0.
   */
  private int start;

  /**
   * text style of the marker
   */
  private ParagraphAndRunStyle style;
  /**
   * linked paragraph style
   */
  private String paragraphStyleName;
  /**
   * id of numbering
   */
  private BigInteger key;
  /**
   * position of this level
   */
  private int level;
  /**
   * the indentation of the list level
   */
  private Indent indent;

  /**
   * Parent and child levels are used to inform child levels about a reset
   */
  private NumberingLevel childLvl;
  private ArrayList<Tab> tabs;

  private boolean isReplace = false;

  private int restartAfterLevel;
  private boolean legalNumbering;
  private STLevelSuffix.Enum suffix = STLevelSuffix.TAB;
  private boolean startOverridePending;
  private boolean markerSuppressed;

  private NumberingLevel(BigInteger key, int level) {
    this.key = key;
    this.level = level;
    // By default a level restarts whenever any shallower level advances. For example, level 2 gets
    // 1 and resets when level 0 or 1 produces a marker.
    this.restartAfterLevel = level - 1;
  }

  /**
   * updates the key of this numbering level. Only replacement levels take the new key.
   *
   * @param key new key
   */
  public void updateKey(long key) {
    updateKey(BigInteger.valueOf(key));
  }

  /**
   * updates the key of this numbering level.
   *
   * @see #updateKey(long)
   * @param key new key
   */
  public void updateKey(BigInteger key) {
    // Levels that are not replacements are shared through the per-abstract cache in
    // readDefinitions. They are not re-keyed here, so re-keying never affects other
    // numbering ids.
    if (!isReplacement()) {
      return;
    }
    this.key = key;
  }

  /**
   * Create a new NumberingLevel
   *
   * @param data {@link CTLvl}
   * @param props properties
   * @param key id of numbering
   * @param level position of this level
   */
  public NumberingLevel(// NOSONAR
      CTLvl data,
      DocumentProperties props,
      long key,
      int level) {
    this(data, props, BigInteger.valueOf(key), level);
  }

  /**
   * Create a new NumberingLevel
   *
   * @param data {@link CTLvl}
   * @param props properties
   * @param key id of numbering
   * @param level position of this level
   */
  public NumberingLevel(// NOSONAR
      CTLvl data,
      DocumentProperties props,
      BigInteger key,
      int level) {
    this(key, level);
    this.start = -1; // new start value is one smaller as ooxml starts from 1 and we from 0
    if (data.isSetStart()) {
      setStart(data.getStart().getVal());
    }
    // The counter sits at start, so the first incremented read returns start + 1, which is the
    // document's start value.
    this.counterState.currentValue = this.start;
    if (data.isSetLvlRestart() && data.getLvlRestart().getVal() != null) {
      int restartValue = data.getLvlRestart().getVal().intValue();
      // w:lvlRestart is one-based. 0 maps to -1, which never meets the restartAfterLevel >=
      // usedLevel test, so the level never restarts. For example, a value of 1 maps to 0 and
      // restarts only when level 0 advances.
      this.restartAfterLevel = (restartValue == 0) ? -1 : restartValue - 1;
    }
    this.legalNumbering = data.isSetIsLgl() && Boolean.TRUE.equals(Util.getBooleanForOnOff(data.getIsLgl(), true));
    if (data.isSetSuff() && data.getSuff().getVal() != null) {
      this.suffix = data.getSuff().getVal();
    }
    if (data.isSetLvlText()) {
      markerText = data.getLvlText().getVal();
    }
    if (data.isSetNumFmt()) {
      CTNumFmt nf = data.getNumFmt();
      numFmt = nf.getVal();
      customFormat = nf.isSetFormat() ? nf.getFormat() : null;
    }
    if (data.isSetLvlJc()) {
      STJc.Enum alignment = Util.readParagraphAlignment(data.getLvlJc(), "left alignment");
      if (alignment != null) {
        justification = alignment;
        justificationExplicit = true;
      }
    }
    if (data.isSetPStyle()) {
      String styleName = data.getPStyle().getVal();
      paragraphStyleName = styleName;
      style = props.getStyleFont(styleName);
      if (style != null) {
        style.setNumbering(this);
      }
    }
    if (data.isSetRPr()) {
      // Without a linked paragraph style, the run properties alone form the marker style.
      // Otherwise they are merged over the linked style.
      if (style == null) {
        style = new ParagraphAndRunStyle(RunRenderInformations.getRenderInformations(data.getRPr(), props), props.getDefaultStyleFont());
        style.setName("numbering_" + key + "_" + level);
      }
      else {
        style = ParagraphAndRunStyle.mergeFontInfos(data.getRPr(), props, style, "numbering_" + key + "_" + level);
      }
    }
    if (data.isSetPPr()) {
      CTPPrGeneral ppr = data.getPPr();
      if (ppr.isSetInd()) {
        indent = Util.getIndent(ppr.getInd(), new Indent(null, null, null, null));
      }
      CTTabs cttabs = ppr.getTabs();
      if (cttabs != null) {
        // Tab positions use the marker font when one can be built, otherwise null.
        RenderFont rf = (style != null && style.getTextRenderInformations() != null) ? style.getTextRenderInformations().createFont(props) : null;
        tabs = Util.getTabs(cttabs, rf);
      }
    }
  }

  /**
   * Internal: set the child level, to handle reset
   *
   * @param childLvl the child level
   */
  public void setChild(NumberingLevel childLvl) {
    this.childLvl = childLvl;
  }

  /**
   * The id of numbering.
   *
   * @return the key
   */
  public int getKey() {
    return key.intValue();
  }

  /**
   * Internal: the key value
   *
   * @return the key
   */
  public BigInteger getKeyValue() {
    return key;
  }

  /**
   * The level
   *
   * @return the level
   */
  public int getLevel() {
    return level;
  }

  /**
   * get the resolved indent
   *
   * @return the indent
   */
  public Indent getIndent() {
    return indent;
  }

  /**
   * Get the resovled tabs
   *
   * @return tabs
   */
  public ArrayList<Tab> getTabs() {
    return tabs;
  }

  /**
   * Text style for marker
   *
   * @return the style
   */
  public ParagraphAndRunStyle getStyleFont() {
    return style;
  }

  /**
   * linked paragraph style
   *
   * @return the paragraphStyleName
   */
  public String getParagraphStyleName() {
    return paragraphStyleName;
  }

  /**
   *
   * @return the marker text
   */
  public String getDisplayValue() {
    return markerText;
  }

  /**
   * @return the display format
   */
  public STNumberFormat.Enum getDisplayFormat() {
    return numFmt;
  }

  /**
   * Format a resolved list counter with the current numbering format.
   *
   * @param value counter value to render after start and restart resolution
   * @return the rendered fragment without level suffix handling
   */
  public String formatValue(int value) {
    if (STNumberFormat.BULLET.equals(numFmt)) {
      return markerText;
    }
    return NumberFormating.getFormatedValue(numFmt, customFormat, value);
  }

  /**
   * The justification for marker
   *
   * @return the justification
   */
  public STJc.Enum getJustification() {
    return justification;
  }

  /**
   * True if the marker line justification is set explicit.
   *
   * @return the justificationExplicit flag
   */
  public boolean isJustificationExplicit() {
    return justificationExplicit;
  }

  /**
   * the suffix that follows the marker, like tab, space or nothing
   *
   * @return the suffix
   */
  public STLevelSuffix.Enum getSuffix() {
    return suffix;
  }

  /**
   * Advance this level and return the rendered marker for the current paragraph.
   * <p>
   * Suppressed markers contribute no glyph and do not advance the counter. Child levels are reset when a visible marker advances
   * this counter.
   *
   * @param documentProperties document context required to render inherited parent counters
   * @return the computed counter value and display text, never {@code null}
   */
  public @Nonnull Marker assignMarker(@Nonnull DocumentProperties documentProperties) {
    // A suppressed marker neither advances this counter nor resets child levels.
    if (markerSuppressed) {
      return new Marker(0, "");
    }

    int value = getCurrentValue(true);
    // This runs after the counter has advanced, so the label shows the new value.
    String text = NumberingLevel.handleNumberingDisplaxText(getDisplayValue(), documentProperties, getKeyValue(), getLevel());
    return new Marker(value, text);
  }

  /**
   * Marker information to display at the start of a line.
   *
   * @param value the counter value to display
   * @param displayText the formatted marker text including parent counters
   */
  public record Marker(int value, @Nonnull String displayText) {}

  /**
   * Get the current marker counter value.
   *
   * @param incremented {@code true} when this call starts a new visible item
   * @return the current one-based counter value
   */
  public int getCurrentValue(boolean incremented) {
    // A start override from merge is applied to the shared counter on the first read, not when
    // merging. The flag is then cleared, so the override takes effect only once.
    if (startOverridePending) {
      counterState.currentValue = start;
      startOverridePending = false;
    }
    // A plain read of a counter still at start also bumps it, so a parent that never rendered
    // shows its first value, not start. The next incremented call then continues from that value.
    if (incremented || counterState.currentValue == start) {
      counterState.currentValue++;
      // Only a new visible item resets child levels. Reads made while rendering parent
      // placeholders do not.
      if (incremented && childLvl != null) {
        childLvl.resetAfterLevel(level);
      }
    }
    return counterState.currentValue;
  }

  /**
   * Remove the last counted item from the current list state.
   */
  public void resetCount() {
    // Decrements without a lower bound and does not touch child levels.
    counterState.currentValue--;
  }

  /**
   * Reset the counter of this child level to its start value if it restarts after the used level
   *
   * @param usedLevel from list
   */
  private void resetAfterLevel(int usedLevel) {
    // Once a reset is triggered, it propagates through the whole child chain. Deeper levels decide
    // for themselves against the same usedLevel.
    if (restartAfterLevel >= usedLevel) {
      counterState.currentValue = start;
    }
    if (childLvl != null) {
      childLvl.resetAfterLevel(usedLevel);
    }
  }

  /**
   * Internal: replacement for clone test
   *
   * @return true if this is created as an replacement.
   * @see #merge(CTNumLvl, DocumentProperties)
   */
  public boolean isReplacement() {
    return isReplace;
  }

  /**
   * Create a clone
   *
   * @return clone of this
   */
  @Override
  public NumberingLevel clone() {
    // The clone gets its own CounterState holding a copy of the value, and no child link. It is
    // also marked as a replacement, so updateKey applies to it and handleOverrides treats it as a
    // private copy.
    NumberingLevel theClone = new NumberingLevel(key, level);
    theClone.markerText = markerText;
    theClone.justification = justification;
    theClone.justificationExplicit = justificationExplicit;
    theClone.numFmt = numFmt;
    theClone.customFormat = customFormat;
    theClone.start = start;
    theClone.counterState.currentValue = counterState.currentValue;
    theClone.restartAfterLevel = restartAfterLevel;
    theClone.legalNumbering = legalNumbering;
    theClone.suffix = suffix;
    theClone.style = style;
    theClone.paragraphStyleName = paragraphStyleName;
    theClone.indent = indent;
    theClone.tabs = tabs;
    theClone.isReplace = true;
    theClone.startOverridePending = startOverridePending;
    theClone.markerSuppressed = markerSuppressed;
    return theClone;
  }

  /**
   * Merges a NumLvl with the current data set.
   *
   * @param override the new lvl to merge with
   * @param props properties
   * @return new {@link NumberingLevel} if lvl!=null, a clone with the new start if a start override is set, else this
   */
  public NumberingLevel merge(CTNumLvl override, DocumentProperties props) {
    CTDecimalNumber startO = override.getStartOverride();
    CTLvl data = override.getLvl();
    // A full level definition takes precedence over a start override in the same element. The new
    // level counts from its own start.
    if (data != null) {
      NumberingLevel replace = new NumberingLevel(data, props, key, level);
      replace.isReplace = true;
      return replace;
    }
    if (startO != null) {
      NumberingLevel merge = clone();
      merge.setStart(startO.getVal());
      // Counting continues in the same holder as the source level; only the start is replaced, and
      // that takes effect on the next read.
      merge.counterState = counterState;
      merge.startOverridePending = true;
      return merge;
    }
    return this;
  }

  private static final class CounterState {

    private int currentValue;
  }

  private void setStart(@Nullable BigInteger value) {
    // null means no start, which gives -1 and a first value of 0. A value above the int range
    // suppresses the marker.
    if (value != null && value.compareTo(MAXIMUM_NUMBERING_VALUE) > 0) {
      this.markerSuppressed = true;
      this.start = -1;
      return;
    }
    this.markerSuppressed = false;
    this.start = value != null ? value.intValue() - 1 : -1;
  }

  /**
   * Replace the level placeholders in the marker text with the formatted counter values
   *
   * @param baseText text to replace
   * @param documentProperties properties
   * @param key numbering id
   * @param lvl Level to replace
   *
   * @return replaced text
   */
  public static String handleNumberingDisplaxText(String baseText, DocumentProperties documentProperties, int key, int lvl) {
    return handleNumberingDisplaxText(baseText, documentProperties, BigInteger.valueOf(key), lvl);
  }

  /**
   * Replace the level placeholders in the marker text with the formatted counter values
   *
   * @param baseText text to replace
   * @param documentProperties properties
   * @param key numbering id
   * @param lvl Level to replace
   *
   * @return replaced text
   */
  public static String handleNumberingDisplaxText(String baseText, DocumentProperties documentProperties, BigInteger key, int lvl) {
    if (baseText == null) {
      return "";
    }
    NumberingLevel displayNumbering = documentProperties.getNumberingLevel(key, lvl);
    // Whether to use legal numbering is decided by the displayed level alone, but it applies to
    // every parent placeholder in the label.
    boolean useLegalNumbering = displayNumbering != null && displayNumbering.legalNumbering;
    // %0, or a placeholder deeper than the displayed level, blanks the whole label. For example,
    // at level 1 the placeholders %1 and %2 are allowed, and %3 gives "".
    if (hasInvalidLevelPlaceholder(baseText, lvl)) {
      return "";
    }
    return handleNumberingDisplayText(baseText, documentProperties, key, lvl, lvl, useLegalNumbering);
  }

  private static boolean hasInvalidLevelPlaceholder(String text, int displayLevel) {
    int maximumPlaceholder = displayLevel + 1;
    // Only the single digit after '%' is read, and a '%' at the very end is ignored.
    for (int index = 0; index + 1 < text.length(); index++) {
      if (text.charAt(index) != '%') {
        continue;
      }
      char placeholder = text.charAt(index + 1);
      if (placeholder < '0' || placeholder > '9') {
        continue;
      }
      int referencedLevel = placeholder - '0';
      if (referencedLevel == 0 || referencedLevel > maximumPlaceholder) {
        return true;
      }
    }
    return false;
  }

  /**
   * Replace the formatted values of all marker parts that depend on this level. This must never be called
   * outside of {@link #handleNumberingDisplaxText(String, DocumentProperties, BigInteger, int)}.
   *
   * @param baseText text to replace
   * @param documentProperties properties
   * @param key numbering id
   * @param lvl Level to replace
   *
   * @return replaced text
   */
  private static String handleNumberingDisplayText(String baseText, DocumentProperties documentProperties, BigInteger key, int lvl, int displayLevel, boolean useLegalNumbering) {
    // Recurses from the displayed level down to level 0, filling placeholder %(lvl+1) at each
    // step. A level missing from props leaves its placeholder as written.
    NumberingLevel levelNumbering = documentProperties.getNumberingLevel(key, lvl);
    String text = baseText;
    if (levelNumbering != null) {
      // A suppressed level anywhere in the chain blanks the whole label.
      if (levelNumbering.markerSuppressed) {
        return "";
      }
      // A bullet at the displayed level replaces the label with the bullet text. A bullet parent
      // only removes its own placeholder.
      if (STNumberFormat.BULLET.equals(levelNumbering.getDisplayFormat())) {
        if (lvl == displayLevel) {
          return levelNumbering.getDisplayValue();
        }
        text = replaceLevel(text, lvl, "");
      }
      else {
        int levelValue = levelNumbering.getCurrentValue(false);
        String formattedValue = useLegalNumbering
            ? NumberFormating.getFormatedValue(STNumberFormat.DECIMAL, null, levelValue)
            : levelNumbering.formatValue(levelValue);
        text = replaceLevel(text, lvl, formattedValue);
      }
    }
    if (lvl > 0) {
      return handleNumberingDisplayText(text, documentProperties, key, lvl - 1, displayLevel, useLegalNumbering);
    }
    return text;
  }

  private static String replaceLevel(String text, int lvl, String replacement) {
    // Every occurrence of the placeholder is replaced, for example all "%2" for level 1.
    String key = "%" + (lvl + 1);
    if (text.contains(key)) {
      return text.replace(key, replacement);
    }
    return text;
  }

  /**
   * Resolve document numbering.
   *
   * @param numbering numbering
   * @param props properties
   * @return map, may be empty or unmodifiable
   */
  public static @Nonnull Map<String, NumberingLevel> readDefinitions(// NOSONAR
      @Nullable XWPFNumbering numbering,
      @Nonnull DocumentProperties props) {
    if (numbering == null) {
      return Map.of();
    }
    Map<String, NumberingLevel> numberingLevels = new HashMap<>();
    Map<String, NumberingLevel> orgLevels = new HashMap<>(); //store the original (no LvlOverride) per abstract numbering level. Each LvlOverride derived NumbLevel is derived from the original
    for (XWPFNum num : numbering.getNums()) {
      CTNum innerNum = num.getCTNum();
      BigInteger id = innerNum.getNumId();
      // Instances without a numbering id or an abstract reference are skipped.
      if (id == null || innerNum.getAbstractNumId() == null || innerNum.getAbstractNumId().getVal() == null) {
        continue;
      }
      XWPFAbstractNum anum = numbering.getAbstractNum(innerNum.getAbstractNumId().getVal());
      if (anum == null || anum.getAbstractNum() == null) {
        continue;
      }
      CTAbstractNum ctanum = anum.getAbstractNum();
      List<CTNumLvl> numLevList = innerNum.getLvlOverrideList();
      List<CTLvl> lvls = ctanum.getLvlList();
      // The cache key prefers the id on the abstract definition and falls back to the instance's
      // reference.
      BigInteger abstrac = ctanum.getAbstractNumId();
      if (abstrac == null) {
        abstrac = innerNum.getAbstractNumId().getVal();
      }
      // Sorted collections make levels run in ascending order. The previous level is the parent
      // that setChild links below, so the order matters.
      Map<Integer, CTLvl> baseLevels = new TreeMap<>();
      Set<Integer> logicalLevels = new TreeSet<>();
      for (CTLvl lvl : lvls) {
        if (lvl.getIlvl() != null) {
          Integer level = lvl.getIlvl().intValue();
          baseLevels.put(level, lvl);
          logicalLevels.add(level);
        }
      }
      // A level that exists only in an override with a full definition is still produced. A
      // start-only override for a level the abstract lacks is ignored.
      for (CTNumLvl override : numLevList) {
        if (override.getIlvl() != null && override.getLvl() != null) {
          logicalLevels.add(override.getIlvl().intValue());
        }
      }
      NumberingLevel prev = null;
      for (Integer logicalLevel : logicalLevels) {
        int n = logicalLevel;
        // The result key is "numId.ilvl", for example "3.1".
        String key = id + "." + n;
        String abstractKey = abstrac + "." + n;
        CTLvl baseDefinition = baseLevels.get(logicalLevel);
        NumberingLevel newLvl;
        if (baseDefinition != null) {
          // Instances that share one abstract definition reuse this level and its counter, so
          // numbering continues across them unless an override yields a separate level.
          newLvl = orgLevels.get(abstractKey);
          if (newLvl == null) {
            newLvl = new NumberingLevel(baseDefinition, props, id, n);
            orgLevels.put(abstractKey, newLvl);
          }
        }
        else {
          CTLvl overrideDefinition = getOverrideLevelDefinition(numLevList, n);
          if (overrideDefinition == null) {
            continue;
          }
          newLvl = new NumberingLevel(overrideDefinition, props, id, n);
        }
        newLvl = handleOverrides(newLvl, numLevList, prev, props);
        newLvl.updateKey(id);
        if (prev != null && !prev.isReplacement() && newLvl.isReplacement()) {
          // A private level below a shared parent hangs below this instance's own copy of the
          // parent, which counts in the parent's holder. The shared parent keeps its shared child.
          NumberingLevel parentCopy = prev.clone();
          parentCopy.counterState = prev.counterState;
          parentCopy.updateKey(id);
          parentCopy.setChild(newLvl);
          numberingLevels.put(id + "." + prev.getLevel(), parentCopy);
        }
        // A shared level whose creating instance did not use it takes the id of an instance that
        // uses it, so its label resolves the levels of that instance.
        if (!newLvl.isReplacement() && numberingLevels.get(newLvl.key + "." + n) != newLvl) {
          newLvl.key = id;
        }
        prev = newLvl;
        numberingLevels.put(key, newLvl);
      }
    }
    return Collections.unmodifiableMap(numberingLevels);
  }

  /**
   * Resolve a complete replacement level from a numbering instance override.
   *
   * @param overrides overrides
   * @param level level
   * @return definition or {@code null}
   */
  private static CTLvl getOverrideLevelDefinition(List<CTNumLvl> overrides, int level) {
    for (CTNumLvl override : overrides) {
      if (override.getIlvl() != null && override.getIlvl().intValue() == level && override.getLvl() != null) {
        return override.getLvl();
      }
    }
    return null;
  }

  private static NumberingLevel handleOverrides(NumberingLevel newLvl, List<CTNumLvl> numLevList, NumberingLevel parent, DocumentProperties props) {
    for (CTNumLvl numLev : numLevList) {
      if (numLev.getIlvl() != null && newLvl.getLevel() == numLev.getIlvl().intValue()) {
        // Several overrides for the same level are applied in list order, each to the result of
        // the previous one.
        newLvl = newLvl.merge(numLev, props);
      }
    }
    if (parent != null) {
      // Once a parent is a private replacement, a shared original below it is copied. This way,
      // the child link set on it in the next iteration does not rewire the shared chain. The copy
      // counts independently.
      if (parent.isReplacement() && !newLvl.isReplacement()) {
        newLvl = newLvl.clone();
      }
      // A shared parent is not linked to a private level: readDefinitions links that level below
      // a copy of the parent.
      if (parent.isReplacement() || !newLvl.isReplacement()) {
        parent.setChild(newLvl);
      }
    }
    return newLvl;
  }
}
