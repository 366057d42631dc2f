/*
 * Turns the font families a run asks for into ordered sets of AWT fonts and hands them to a
 * StringLayouter. createLayouter resolves each requested name through embedded, supplied and
 * installed families and configured aliases, and tries Word substitutions and document fallbacks
 * only when nothing matched. Per-script preferred fonts, per-script fallbacks and a Dialog-based
 * last resort are built the same way. Each font comes from the adapter and then gets the run's
 * kerning, tracking and width attributes. The embedded names and a case-insensitive family map,
 * built once in the constructor, are shared by every lookup.
 */
package com.inet.docx.document.paragraph;

import com.inet.docx.document.FontResolutionOptions;
import com.inet.docx.document.elements.style.FontSlotNames;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.utilities.Util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.function.BiFunction;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;

/**
 * Resolves Word-supplied font families against the configured font registry and builds layouters for one paragraph run.
 */
final class FontResolution {

  /**
   * Logical AWT family names that should be skipped when registering system-derived candidate fonts.
   */
  private static final Set<String> LOGICAL_FAMILIES = Set.of(Font.DIALOG.toLowerCase(Locale.ROOT),
                                                             Font.DIALOG_INPUT.toLowerCase(Locale.ROOT),
                                                             Font.MONOSPACED.toLowerCase(Locale.ROOT),
                                                             Font.SANS_SERIF.toLowerCase(Locale.ROOT),
                                                             Font.SERIF.toLowerCase(Locale.ROOT));

  private final FontResolutionOptions fontResolutionOptions;

  private final Set<String> embeddedFontNames;

  /**
   * Maps lower-cased family names to their stored spelling; because entries are only added when
   * absent, supplied names win over system names, which win over the logical AWT names.
   */
  private final Map<String, String> availableFontFamilies;

  /**
   * Builds a Font from a resolved family name, or from null for the run's default font, plus the
   * run formatting.
   */
  private final BiFunction<String, RenderFont, Font> fontAdapter;

  /**
   * Creates one paragraph-scoped font resolver with the embedded family set that belongs to this paragraph run.
   *
   * @param options
   *          the configured font registry and local-font policy
   * @param embeddedFontNames
   *          the embedded family names that are usable in this run
   * @param fontAdapter
   *          the document-specific font factory
   */
  FontResolution(FontResolutionOptions options, Set<String> embeddedFontNames,
                 BiFunction<String, RenderFont, Font> fontAdapter) {
    this.fontResolutionOptions = Objects.requireNonNull(options, "options");
    // Must follow the options assignment, because createAvailableFontFamilies reads the supplied
    // and system families from them.
    this.availableFontFamilies = createAvailableFontFamilies();
    this.embeddedFontNames = Objects.requireNonNull(embeddedFontNames, "embeddedFontNames");
    this.fontAdapter = Objects.requireNonNull(fontAdapter, "fontAdapter");
  }

  private static List<String> readInstalledFamilies() {
    String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT);
    // Sorting case-insensitively gives getSystemFonts a stable order regardless of the platform's
    // listing order.
    Arrays.sort(families, String.CASE_INSENSITIVE_ORDER);
    return List.of(families);
  }

  /**
   * Returns the installed system font families that are not part of the logical AWT family set.
   *
   * @return the discovered system font candidates
   */
  static List<Font> getSystemFonts() {
    return createSystemFonts();
  }

  private static List<Font> createSystemFonts() {
    List<Font> result = new ArrayList<>();
    for (String family : readInstalledFamilies()) {
      // Both sides are lower-cased, so "Dialog" and "dialog" are both skipped.
      if (!LOGICAL_FAMILIES.contains(family.toLowerCase(Locale.ROOT))) {
        result.add(new Font(family, Font.PLAIN, 1));
      }
    }
    return List.copyOf(result);
  }

  /**
   * Resolves the layouter for one effective run font set and the paragraph's shared layout policy.
   *
   * @param fontInfo
   *          the effective run formatting and Word-supplied font information
   * @return the resolved layouter for the run
   */
  StringLayouter createLayouter(RenderFont fontInfo) {
    LinkedHashSet<Font> fonts = new LinkedHashSet<>();
    SequencedCollection<String> fontNames = fontInfo.getFontNames();
    // A missing or empty list becomes one null entry so the loop still runs once and reaches the
    // default-font branch below.
    if (fontNames == null || fontNames.isEmpty()) {//check fonts for null or empty
      fontNames = Collections.singletonList(null);
    }
    // Only logs; a scale outside 0.5 to 10 is still applied as the WIDTH attribute.
    validateTextScale(fontInfo);
    for (String fontName : fontNames) {
      if (fontName != null && !fontName.isBlank()) {
        // A name that resolves to nothing adds no font here and is left to the preferred and
        // fallback fonts.
        for (String resolvedFontName : resolveConfiguredFontNames(fontName)) {
          fonts.add(applyLayoutFontAttributes(fontAdapter.apply(resolvedFontName, fontInfo), fontInfo));
        }
        continue;
      }
      // Null or blank entries use the adapter's default font, kept only when system fonts are
      // allowed, its family is supplied, or its name is embedded.
      Font defaultFont = fontAdapter.apply(null, fontInfo);
      if (fontResolutionOptions.isUseSystemFonts()
          || fontResolutionOptions.getSuppliedFontNames()
                                  .contains(defaultFont.getFamily(Locale.ROOT).toLowerCase(Locale.ROOT))
          || embeddedFontNames.contains(defaultFont.getName())) {
        fonts.add(applyLayoutFontAttributes(defaultFont, fontInfo));
      }
    }
    Map<Character.UnicodeScript, SequencedCollection<Font>> preferredFonts = createPreferredSlotFonts(fontNames,
                                                                                                     fontInfo);
    Map<Character.UnicodeScript, SequencedCollection<Font>> scriptFallbacks = createScriptFallbackFonts(fontInfo);
    // Dialog always exists in AWT, so this last-resort font is always available and carries the
    // same layout attributes as the others.
    Font logicalFallback = applyLayoutFontAttributes(fontAdapter.apply(Font.DIALOG, fontInfo), fontInfo);
    SystemFontResolver resolver = new SystemFontResolver(logicalFallback, fontResolutionOptions.getFallbackFonts(fontInfo.getFontStyle()));
    // Any vertical alignment other than BASELINE is passed as a flag, and the name-based resolver
    // is given as a lambda for on-demand lookups.
    return new StringLayouter(fonts, scriptFallbacks, logicalFallback, name -> resolver.resolve(name),
                              preferredFonts, fontInfo.getVerticalAlign() != STVerticalAlignRun.BASELINE,
                              fontInfo.isRightToLeft(), getHintedCommonScript(fontNames),
                              getBalancedSpaceScripts(fontNames, fontInfo));
  }

  private Set<Character.UnicodeScript> getBalancedSpaceScripts(SequencedCollection<String> fontNames,
                                                               RenderFont fontInfo) {
    Set<Character.UnicodeScript> result = EnumSet.noneOf(Character.UnicodeScript.class);
    // With slot names each script is checked against its own preferred family, except
    // complex-script runs, which use the ARABIC slot for every script; a plain name list marks all
    // scripts when any listed name is a balanced-space font.
    if (fontNames instanceof FontSlotNames slots) {
      for (Character.UnicodeScript script : Character.UnicodeScript.values()) {
        String family = slots.getPreferredFamily(fontInfo.isComplexScript() ? Character.UnicodeScript.ARABIC :
                                                   script);
        if (family != null && fontResolutionOptions.isBalancedSpaceFont(family)) {
          result.add(script);
        }
      }
    } else if (fontNames.stream()
                        .filter(Objects::nonNull)
                        .anyMatch(fontResolutionOptions::isBalancedSpaceFont)) {
      result = EnumSet.allOf(Character.UnicodeScript.class);
    }
    return result;
  }

  private Character.UnicodeScript getHintedCommonScript(SequencedCollection<String> fontNames) {
    // Plain name lists carry no hint and default to COMMON.
    return fontNames instanceof FontSlotNames slots ? slots.getHintedCommonScript() : Character.UnicodeScript.COMMON;
  }

  private List<String> resolveConfiguredFontNames(String fontName) {
    // The ordered set keeps the first-found order and drops names reached twice through aliases.
    LinkedHashSet<String> result = new LinkedHashSet<>();
    collectConfiguredFontNames(fontName, result, new HashSet<>());
    // Substitutions are tried in order and the first one yielding anything wins: if "X" resolves
    // to nothing and its Word substitutions are A then B, with only B known, the result comes from
    // B and document fallbacks are not tried.
    if (result.isEmpty()) {
      List<String> replacements = new ArrayList<>(WordFontSubstitutionResolver.getSubstitutions(fontName));
      replacements.addAll(fontResolutionOptions.getDocumentFallbacks(fontName));
      for (String replacement : replacements) {
        collectConfiguredFontNames(replacement, result, new HashSet<>());
        if (!result.isEmpty()) {
          break;
        }
      }
    }
    // The supplied flag is true when any selected name is one of the supplied families.
    Util.LOGGER.debug("DOCX font candidates: requested=" + fontName
                      + ", selected=" + result
                      + ", supplied=" + result.stream().anyMatch(
                        name -> fontResolutionOptions.getSuppliedFontNames()
                                                     .contains(name.toLowerCase(Locale.ROOT))));
    return List.copyOf(result);
  }

  private void collectConfiguredFontNames(String fontName, LinkedHashSet<String> result,
                                          Set<String> visited) {
    // Blank names or aliases contribute nothing and are not marked visited.
    if (fontName == null || fontName.isBlank()) {
      return;
    }
    String normalized = fontName.trim().toLowerCase(Locale.ROOT);
    // The visited set stops alias cycles, e.g. A aliasing B and B aliasing A, after each name has
    // been handled once.
    if (!visited.add(normalized)) {
      return;
    }
    String availableName = availableFontFamilies.get(normalized);
    // Embedded names match by exact spelling, supplied names case-insensitively with the requested
    // spelling kept, and known families by their stored spelling.
    if (embeddedFontNames.contains(fontName)) {
      result.add(fontName);
    } else if (fontResolutionOptions.getSuppliedFontNames().contains(normalized)) {
      result.add(fontName);
    } else if (availableName != null) {
      result.add(availableName);
    } else if (fontResolutionOptions.isUseSystemFonts()) {
      // Fallback: accept installed families that Java confirms under the requested name.
      Font localized = new Font(fontName, Font.PLAIN, 1);
      String family = localized.getFamily(Locale.ROOT);
      if (!LOGICAL_FAMILIES.contains(family.toLowerCase(Locale.ROOT))
          && availableFontFamilies.containsKey(family.toLowerCase(Locale.ROOT))) {
        result.add(fontName);
      }
    }
    // Aliases are followed even when the name itself matched, so alias families are appended after
    // it.
    for (String alias : fontResolutionOptions.getAliases(fontName)) {
      collectConfiguredFontNames(alias, result, visited);
    }
  }

  private Map<String, String> createAvailableFontFamilies() {
    Map<String, String> result = new HashMap<>();
    for (String family : fontResolutionOptions.getSuppliedFontNames()) {
      result.putIfAbsent(family.toLowerCase(Locale.ROOT), family);
    }
    for (String family : fontResolutionOptions.getSystemFontFamilies()) {
      result.putIfAbsent(family.toLowerCase(Locale.ROOT), family);
    }
    // Logical names are added last, so they resolve by name even if absent from the supplied and
    // system lists.
    for (String logicalFamily : List.of(Font.DIALOG, Font.DIALOG_INPUT, Font.MONOSPACED, Font.SANS_SERIF,
                                        Font.SERIF)) {
      result.putIfAbsent(logicalFamily.toLowerCase(Locale.ROOT), logicalFamily);
    }
    return Map.copyOf(result);
  }

  private Map<Character.UnicodeScript, SequencedCollection<Font>> createScriptFallbackFonts(RenderFont fontInfo) {
    Map<Character.UnicodeScript, SequencedCollection<Font>> result = new EnumMap<>(Character.UnicodeScript.class);
    for (Character.UnicodeScript script : Character.UnicodeScript.values()) {
      LinkedHashSet<Font> fonts = new LinkedHashSet<>();
      // Each configured fallback goes through the same alias and substitution resolution as
      // requested fonts.
      for (String fallbackName : fontResolutionOptions.getScriptFallbacks(script)) {
        List<String> resolvedNames = resolveConfiguredFontNames(fallbackName);
        if (resolvedNames.isEmpty()) {
          String availableName = availableFontFamilies.get(fallbackName.toLowerCase(Locale.ROOT));
          if (availableName != null) {
            resolvedNames = List.of(availableName);
          }
        }
        for (String resolvedName : resolvedNames) {
          fonts.add(applyLayoutFontAttributes(fontAdapter.apply(resolvedName, fontInfo), fontInfo));
        }
      }
      // Only scripts with at least one resolved font get a key; other scripts are absent from the
      // map.
      if (!fonts.isEmpty()) {
        result.put(script, List.copyOf(fonts));
      }
    }
    return result;
  }

  private Map<Character.UnicodeScript, SequencedCollection<Font>> createPreferredSlotFonts(
      SequencedCollection<String> fontNames, RenderFont fontInfo) {
    if (fontNames instanceof FontSlotNames slots) {
      Map<Character.UnicodeScript, SequencedCollection<Font>> result = new EnumMap<>(Character.UnicodeScript.class);
      // Caches resolution per family name, so scripts sharing a family resolve it once and share
      // one list.
      Map<String, SequencedCollection<Font>> fontsByFamily = new HashMap<>();
      for (Character.UnicodeScript script : Character.UnicodeScript.values()) {
        // Complex-script runs use the ARABIC slot's family for every script.
        String family = fontInfo.isComplexScript() ? slots.getPreferredFamily(Character.UnicodeScript.ARABIC) :
          slots.getPreferredFamily(script);
        if (family != null) {
          SequencedCollection<Font> resolvedFonts = fontsByFamily.computeIfAbsent(family,
                                                                               value -> createResolvedFonts(value,
                                                                                                            fontInfo));
          // Families that resolve to no font leave the script without a preference.
          if (!resolvedFonts.isEmpty()) {
            result.put(script, resolvedFonts);
          }
        }
      }
      return result;
    }
    // Plain name lists provide no per-script preferences.
    return Map.of();
  }

  private SequencedCollection<Font> createResolvedFonts(String family, RenderFont fontInfo) {
    LinkedHashSet<Font> result = new LinkedHashSet<>();
    for (String resolvedName : resolveConfiguredFontNames(family)) {
      result.add(applyLayoutFontAttributes(fontAdapter.apply(resolvedName, fontInfo), fontInfo));
    }
    return List.copyOf(result);
  }

  private void validateTextScale(RenderFont fontInfo) {
    if (fontInfo.getTextScale() < 0.5 || fontInfo.getTextScale() > 10) {
      Util.LOGGER.warn("A Textwidth smaller as 0.5 or higher than 10 are not supported.");
    }
  }

  private Font applyLayoutFontAttributes(Font font, RenderFont fontInfo) {
    // Working on a copy lets the final comparison detect whether anything changed.
    Map<TextAttribute, Object> attributes = new HashMap<>(font.getAttributes());
    if (fontInfo.isPairKerningEnabled()) {
      attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
    }
    // Word character spacing is passed straight through as AWT tracking.
    if (fontInfo.getSpacing() != 0) {
      attributes.put(TextAttribute.TRACKING, fontInfo.getSpacing());
    }
    if (fontInfo.getTextScale() != 1) {
      attributes.put(TextAttribute.WIDTH, fontInfo.getTextScale());
    }
    // The original instance is returned when no attribute changed, so no derived font is created.
    return attributes.equals(font.getAttributes()) ? font : font.deriveFont(attributes);
  }
}
