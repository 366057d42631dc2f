package com.inet.docx.document.paragraph;

import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Splits paragraph text into grapheme clusters that can each be assigned to one Java font without breaking a cluster.
 */
final class GlyphRunLayouter {

  private GlyphRunLayouter() {}

  /**
   * One renderable grapheme cluster after Unicode-script analysis.
   *
   * @param text the original cluster text taken directly from the paragraph source
   * @param start the source start offset
   * @param end the source end offset
   * @param script the effective cluster script used for font selection after contextual inheritance
   * @param sourceScript the original cluster script before contextual inheritance
   */
  record TextCluster(String text, int start, int end, Character.UnicodeScript script,
                     Character.UnicodeScript sourceScript) {}

  /**
   * Segments text into ICU grapheme clusters and marks each cluster with its first strong script.
   *
   * @param text the paragraph text to segment
   * @return the cluster list in source order
   */
  static @Nonnull List<TextCluster> segment(@Nonnull String text) {
    List<MutableCluster> rawClusters = new ArrayList<>();
    // The root locale gives locale-independent cluster boundaries. Empty text yields no clusters
    // because next() returns DONE at once.
    BreakIterator iterator = BreakIterator.getCharacterInstance(ULocale.ROOT);
    iterator.setText(text);
    int start = iterator.first();
    for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
      // Each cluster keeps its exact source substring and offsets, so start and end always line up
      // with the paragraph text.
      rawClusters.add(new MutableCluster(text.substring(start, end), start, end, findStrongScript(text, start, end)));
      start = end;
    }
    assignContextualScripts(rawClusters);
    return rawClusters.stream()
                      .map(cluster -> new TextCluster(cluster.text, cluster.start, cluster.end, cluster.script,
                                                      cluster.sourceScript))
                      .toList();
  }

  /**
   * Returns the first code point whose script is not COMMON, INHERITED or UNKNOWN. A base letter
   * plus combining mark gives the letter's script; a cluster of only digits or punctuation gives
   * COMMON.
   */
  private static Character.UnicodeScript findStrongScript(String text, int start, int end) {
    for (int offset = start; offset < end; ) {
      int codePoint = text.codePointAt(offset);
      Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
      if (script != Character.UnicodeScript.COMMON
          && script != Character.UnicodeScript.INHERITED
          && script != Character.UnicodeScript.UNKNOWN) {
        return script;
      }
      offset += Character.charCount(codePoint);
    }
    return Character.UnicodeScript.COMMON;
  }

  /**
   * The forward pass gives neutral clusters the preceding strong script. The backward pass then
   * only reaches neutrals before the first strong cluster, e.g. in "12 abc" the digits and space
   * become LATIN. All-neutral text stays COMMON.
   */
  private static void assignContextualScripts(List<MutableCluster> clusters) {
    Character.UnicodeScript preceding = null;
    for (MutableCluster cluster : clusters) {
      if (cluster.script == Character.UnicodeScript.COMMON) {
        if (preceding != null) {
          cluster.script = preceding;
        }
      } else {
        preceding = cluster.script;
      }
    }
    Character.UnicodeScript following = null;
    for (int index = clusters.size() - 1; index >= 0; index--) {
      MutableCluster cluster = clusters.get(index);
      if (cluster.script == Character.UnicodeScript.COMMON) {
        cluster.script = following == null ? Character.UnicodeScript.COMMON : following;
      } else {
        following = cluster.script;
      }
    }
  }

  /**
   * Mutable working representation used while neutral clusters inherit nearby strong scripts.
   */
  private static final class MutableCluster {

    private final String text;

    private final int start;

    private final int end;

    private final Character.UnicodeScript sourceScript;

    private Character.UnicodeScript script;

    private MutableCluster(String text, int start, int end, Character.UnicodeScript script) {
      this.text = text;
      this.start = start;
      this.end = end;
      this.script = script;
      // sourceScript keeps the pre-inheritance value while script is overwritten.
      this.sourceScript = script;
    }
  }
}
