/*
 * Chooses a display font for each glyph-run text cluster by walking ordered font lists and
 * returning the first font that can render the whole cluster. The constructor freezes the primary
 * fonts, the per-script preferred and fallback lists, and a logical fallback, and records every
 * distinct font in first-seen order. resolve tries preferred, primary and script-fallback fonts,
 * then an optional system fallback, and ends at the logical fallback. A script hint for
 * COMMON-script clusters changes both the script used for lookups and the order of the steps.
 */
package com.inet.docx.document.paragraph;

import java.awt.Font;
import java.lang.Character.UnicodeScript;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.SequencedCollection;

import javax.annotation.Nonnull;

import com.inet.docx.document.paragraph.GlyphRunLayouter.TextCluster;

final class ScriptFontResolver {

  private final List<Font> primaryFonts;
  private final Map<UnicodeScript, List<Font>> preferredFonts;
  private final Map<UnicodeScript, List<Font>> scriptFallbacks;
  private final List<Font> allFonts;
  private final Font logicalFallback;
  private final ClusterFontFallback systemFallback;
  private final UnicodeScript hintedCommonScript;

  ScriptFontResolver(@Nonnull SequencedCollection<Font> primaryFonts,
                     @Nonnull Map<UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks) {
    this(primaryFonts, scriptFallbacks, primaryFonts.isEmpty() ? null : primaryFonts.getFirst(), null, Map.of(),
        UnicodeScript.COMMON);
  }

  ScriptFontResolver(@Nonnull SequencedCollection<Font> primaryFonts,
                     @Nonnull Map<UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                     Font logicalFallback,
                     ClusterFontFallback systemFallback) {
    this(primaryFonts, scriptFallbacks, logicalFallback, systemFallback, Map.of(), UnicodeScript.COMMON);
  }

  ScriptFontResolver(@Nonnull SequencedCollection<Font> primaryFonts,
                     @Nonnull Map<UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                     Font logicalFallback,
                     ClusterFontFallback systemFallback,
                     @Nonnull Map<UnicodeScript, ? extends SequencedCollection<Font>> preferredFonts) {
    this(primaryFonts, scriptFallbacks, logicalFallback, systemFallback, preferredFonts, UnicodeScript.COMMON);
  }

  /**
   * With an empty primary list a logical fallback is required; otherwise a null one becomes the
   * first primary font, so logicalFallback is never null.
   */
  ScriptFontResolver(@Nonnull SequencedCollection<Font> primaryFonts,
                     @Nonnull Map<UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                     Font logicalFallback,
                     ClusterFontFallback systemFallback,
                     @Nonnull Map<UnicodeScript, ? extends SequencedCollection<Font>> preferredFonts,
                     @Nonnull UnicodeScript hintedCommonScript) {
    if (primaryFonts.isEmpty()) {
      Objects.requireNonNull(logicalFallback, "logicalFallback");
    }
    this.primaryFonts = List.copyOf(primaryFonts);
    this.logicalFallback = logicalFallback == null ? primaryFonts.getFirst() : logicalFallback;
    this.systemFallback = systemFallback;
    this.hintedCommonScript = hintedCommonScript;
    // Starts the all-fonts order with the primaries, then preferred, then script fallbacks, then
    // the logical fallback, each kept only at its first appearance.
    LinkedHashSet<Font> combinedFonts = new LinkedHashSet<>(primaryFonts);
    this.preferredFonts = copyFontMap(preferredFonts, combinedFonts);
    this.scriptFallbacks = copyFontMap(scriptFallbacks, combinedFonts);
    combinedFonts.add(this.logicalFallback);
    this.allFonts = List.copyOf(combinedFonts);
  }

  @Nonnull
  Font resolve(@Nonnull TextCluster cluster) {
    // A hint applies only to clusters whose source script is COMMON; e.g. with hint HAN, a digit
    // cluster is looked up under HAN instead of its own script.
    boolean explicitlyHinted = cluster.sourceScript() == UnicodeScript.COMMON
        && hintedCommonScript != UnicodeScript.COMMON;
    UnicodeScript script = explicitlyHinted ? hintedCommonScript : cluster.script();
    Font font = findDisplayFont(preferredFonts.get(script), cluster.text());
    if (font == null && !explicitlyHinted) {
      font = findDisplayFont(primaryFonts, cluster.text());
    }
    if (font != null) {
      return font;
    }
    List<Font> fallbacks = scriptFallbacks.get(script);
    font = findDisplayFont(fallbacks, cluster.text());
    // Private-use code points have no standard glyphs, so such a cluster goes to the primary font
    // rather than the system fallback.
    if (font == null && containsPrivateUse(cluster.text())) {
      return getPrimaryFont();
    }
    if (font == null && explicitlyHinted && systemFallback != null) {
      // Prefixing the probe makes the system fallback match the hinted script as well as the text.
      font = systemFallback.resolve(getScriptProbe(script) + cluster.text());
    }
    if (font == null && explicitlyHinted) {
      font = findDisplayFont(primaryFonts, cluster.text());
    }
    if (font == null && systemFallback != null) {
      font = systemFallback.resolve(cluster.text());
    }
    return font == null ? logicalFallback : font;
  }

  private static boolean containsPrivateUse(@Nonnull String text) {
    return text.codePoints().anyMatch(codePoint -> Character.getType(codePoint) == Character.PRIVATE_USE);
  }

  // A sample character of the script that steers the system fallback towards a font for that script
  private String getScriptProbe(@Nonnull UnicodeScript script) {
    // For other scripts the probe is empty, so the text is passed unchanged.
    return script == UnicodeScript.HAN ? "\u6F22" : "";
  }

  @Nonnull
  private Map<UnicodeScript, List<Font>> copyFontMap(
      @Nonnull Map<UnicodeScript, ? extends SequencedCollection<Font>> source,
      @Nonnull LinkedHashSet<Font> combinedFonts) {
    Map<UnicodeScript, List<Font>> result = new EnumMap<>(UnicodeScript.class);
    for (Entry<UnicodeScript, ? extends SequencedCollection<Font>> entry : source.entrySet()) {
      // List.copyOf and Map.copyOf throw on null fonts or keys; absent scripts later give null
      // from get, which findDisplayFont accepts.
      List<Font> fonts = List.copyOf(entry.getValue());
      result.put(entry.getKey(), fonts);
      combinedFonts.addAll(fonts);
    }
    return Map.copyOf(result);
  }

  @Nonnull
  List<Font> getAllFonts() {
    return allFonts;
  }

  @Nonnull
  List<Font> getLineMetricFonts() {
    // Returns a one-element list of the logical fallback when there are no primary fonts, so
    // callers always get at least one font.
    return primaryFonts.isEmpty() ? List.of(logicalFallback) : primaryFonts;
  }

  @Nonnull
  Font getPrimaryFont() {
    return primaryFonts.isEmpty() ? logicalFallback : primaryFonts.getFirst();
  }

  /**
   * Returns the first font whose canDisplayUpTo gives -1, meaning every character is displayable;
   * a null list or no match yields null.
   */
  private Font findDisplayFont(List<Font> fonts, String text) {
    if (fonts != null) {
      for (Font font : fonts) {
        if (font.canDisplayUpTo(text) == -1) {
          return font;
        }
      }
    }
    return null;
  }

  /**
   * A null result means no font was found, and resolve then moves on to its next step.
   */
  @FunctionalInterface
  interface ClusterFontFallback {
    Font resolve(@Nonnull String text);
  }
}
