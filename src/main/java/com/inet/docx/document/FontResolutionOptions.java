package com.inet.docx.document;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.lang.Character.UnicodeScript;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Font resolution configuration for converting logical DOCX font references into renderable {@link Font} instances.
 *
 * <p>A DOCX run does not contain final font objects. It contains logical family names and font-table metadata that
 * must be resolved by the viewing environment. System fonts, script fallbacks, and application-supplied fonts may all
 * participate in this resolution.</p>
 *
 * <p>Instances are immutable. Document-specific aliases, fallbacks and balanced-space fonts are added by creating a
 * derived instance.</p>
 */
public final class FontResolutionOptions {

  private final Map<String, List<String>> aliases;

  private final Map<UnicodeScript, List<String>> scriptFallbacks;

  private final Map<String, List<String>> documentFallbacks;

  private final Set<String> balancedSpaceFonts;

  private final Map<String, Map<Integer, Font>> suppliedFonts;

  private final boolean useSystemFonts;

  private final List<String> systemFontFamilies;

  /**
   * Fallback font prototypes per font style, created lazily.
   */
  private final ConcurrentMap<Integer, List<Font>> fallbackFonts = new ConcurrentHashMap<>();

  /**
   * Every collection is copied into an unmodifiable form, so later builder changes do not reach
   * this instance.
   */
  private FontResolutionOptions(@Nonnull Builder builder) {
    Map<String, List<String>> aliasCopy = new LinkedHashMap<>();
    for (Map.Entry<String, List<String>> entry : builder.aliases.entrySet()) {
      aliasCopy.put(entry.getKey(), List.copyOf(entry.getValue()));
    }
    aliases = Collections.unmodifiableMap(aliasCopy);

    Map<UnicodeScript, List<String>> fallbackCopy = new EnumMap<>(UnicodeScript.class);
    for (Map.Entry<UnicodeScript, List<String>> entry : builder.scriptFallbacks.entrySet()) {
      fallbackCopy.put(entry.getKey(), List.copyOf(entry.getValue()));
    }
    scriptFallbacks = Collections.unmodifiableMap(fallbackCopy);
    documentFallbacks = Map.copyOf(builder.documentFallbacks);
    balancedSpaceFonts = Set.copyOf(builder.balancedSpaceFonts);

    Map<String, Map<Integer, Font>> fonts = new LinkedHashMap<>();
    builder.suppliedFonts.forEach((name, variants) -> fonts.put(name,
        Collections.unmodifiableMap(new LinkedHashMap<>(variants))));
    suppliedFonts = Collections.unmodifiableMap(fonts);
    useSystemFonts = builder.useSystemFonts;
    // An explicit family list takes precedence even when system fonts are disabled. Otherwise the
    // local graphics environment is queried only when system fonts are on.
    String[] families = builder.systemFontFamilies != null
        ? builder.systemFontFamilies.toArray(String[]::new)
        : useSystemFonts
            ? GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ROOT)
            : new String[0];
    // Sorting case-insensitively gives getSystemFontFamilies a stable order independent of the
    // environment.
    Arrays.sort(families, String.CASE_INSENSITIVE_ORDER);
    systemFontFamilies = List.of(families);
  }

  /**
   * Returns the process default snapshot.
   */
  @Nonnull
  public static FontResolutionOptions getDefault() {
    return DocumentFontEnvironment.snapshot();
  }

  /**
   * Creates a new empty builder.
   */
  @Nonnull
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a copy of these options extended with document-specific aliases, fallbacks and balanced-space fonts.
   */
  @Nonnull
  FontResolutionOptions withDocumentAliases(@Nonnull Map<String, List<String>> documentAliases,
                                            @Nonnull Map<String, List<String>> documentFallbacks,
                                            @Nonnull Set<String> balancedSpaceFonts) {
    // This starts from an empty builder, so this instance's own document fallbacks and
    // balanced-space fonts are not carried over. Only the passed ones apply.
    Builder builder = builder();
    builder.aliases.putAll(aliases);
    builder.scriptFallbacks.putAll(scriptFallbacks);
    builder.useSystemFonts = useSystemFonts;
    // Reusing the already sorted list avoids querying the graphics environment again.
    builder.systemFontFamilies = systemFontFamilies;
    balancedSpaceFonts.forEach(name -> builder.balancedSpaceFonts.add(normalizeFontName(name)));
    documentFallbacks.forEach((name, candidates) -> builder.documentFallbacks.put(normalizeFontName(name),
        List.copyOf(candidates)));
    suppliedFonts.forEach((name, variants) -> builder.suppliedFonts.put(name, new LinkedHashMap<>(variants)));
    for (Map.Entry<String, List<String>> entry : documentAliases.entrySet()) {
      String key = normalizeFontName(entry.getKey());
      // Existing aliases come first, then document ones. For example, base arial → [Helvetica]
      // plus document Arial → [Liberation Sans] gives [Helvetica, Liberation Sans].
      List<String> combined = new ArrayList<>(getAliases(entry.getKey()));
      combined.addAll(entry.getValue());
      builder.aliases.put(key, combined);
    }
    return builder.build();
  }

  /**
   * Returns the fallback families the document specifies for the given family.
   */
  @Nonnull
  public List<String> getDocumentFallbacks(@Nonnull String family) {
    return documentFallbacks.getOrDefault(normalizeFontName(family), List.of());
  }

  /**
   * Returns whether the given family is marked as a balanced-space font.
   */
  public boolean isBalancedSpaceFont(@Nonnull String family) {
    return balancedSpaceFonts.contains(normalizeFontName(family));
  }

  /**
   * Returns whether system font families participate in resolution.
   *
   * @return {@code true} if locally installed fonts may supply missing glyphs or families.
   */
  public boolean isUseSystemFonts() {
    return useSystemFonts;
  }

  /**
   * Returns the system font family names.
   *
   * @return immutable family names in case-insensitive order.
   */
  @Nonnull
  public List<String> getSystemFontFamilies() {
    return systemFontFamilies;
  }

  /**
   * Returns the supplied font family names.
   *
   * @return immutable normalized family names supplied by this options instance.
   */
  public @Nonnull Set<String> getSuppliedFontNames() {
    return suppliedFonts.keySet();
  }

  /**
   * Returns the supplied fonts followed by the system font families as size 1 prototypes in the given style.
   *
   * @param style {@link Font#getStyle()} that the consumer requires.
   */
  @Nonnull
  public List<Font> getFallbackFonts(int style) {
    return fallbackFonts.computeIfAbsent(style, this::createFallbackFonts);
  }

  /**
   * Supplied fonts come first in registration order. System families follow, except those shadowed
   * by a supplied family of the same normalized name. The set drops equal fonts.
   */
  private List<Font> createFallbackFonts(int style) {
    LinkedHashSet<Font> fonts = new LinkedHashSet<>();
    for (String family : suppliedFonts.keySet()) {
      // Never null here, because every supplied key holds at least one variant.
      fonts.add(getSuppliedFont(family, style).deriveFont(style, 1f));
    }
    for (String family : systemFontFamilies) {
      String normalized = normalizeFontName(family);
      // logical Java font names are skipped
      if (!suppliedFonts.containsKey(normalized)
          && !List.of("dialog", "dialoginput", "serif", "sansserif", "monospaced").contains(normalized)) {
        fonts.add(new Font(family, style, 1));
      }
    }
    return List.copyOf(fonts);
  }

  /**
   * Returns one supplied font instance.
   *
   * @param family font family name.
   * @param style requested {@link Font#getStyle()}.
   * @return supplied physical font, using the regular style or else any variant as a fallback, or {@code null} when no
   *         font is supplied for the family.
   */
  @Nullable
  public Font getSuppliedFont(@Nonnull String family, int style) {
    Map<Integer, Font> variants = suppliedFonts.get(normalizeFontName(family));
    if (variants == null) {
      return null;
    }
    Font exact = variants.get(style);
    // Lookup order is exact style, then PLAIN, then the first registered variant. The last step
    // relies on the map being non-empty, because getOrDefault evaluates it eagerly.
    return exact != null ? exact : variants.getOrDefault(Font.PLAIN, variants.values().iterator().next());
  }

  @Nonnull
  public List<String> getAliases(@Nonnull String fontName) {
    Objects.requireNonNull(fontName, "fontName");
    List<String> result = aliases.get(normalizeFontName(fontName));
    return result == null ? List.of() : result;
  }

  @Nonnull
  public List<String> getScriptFallbacks(@Nonnull UnicodeScript script) {
    Objects.requireNonNull(script, "script");
    List<String> result = scriptFallbacks.get(script);
    return result == null ? List.of() : result;
  }

  @Nonnull
  Map<UnicodeScript, List<String>> getScriptFallbackMap() {
    return scriptFallbacks;
  }

  /**
   * Trims and lowercases with Locale.ROOT, so " Arial " becomes "arial" regardless of the default
   * locale.
   */
  private static String normalizeFontName(@Nonnull String fontName) {
    return fontName.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Mutable builder for {@link FontResolutionOptions}.
   */
  public static final class Builder {

    private final Map<String, List<String>> aliases = new LinkedHashMap<>();

    private final Map<String, List<String>> documentFallbacks = new LinkedHashMap<>();

    private final Set<String> balancedSpaceFonts = new LinkedHashSet<>();

    private final Map<UnicodeScript, List<String>> scriptFallbacks = new EnumMap<>(UnicodeScript.class);

    private final Map<String, Map<Integer, Font>> suppliedFonts = new LinkedHashMap<>();

    /**
     * System fonts are used unless disabled.
     */
    private boolean useSystemFonts = true;

    /**
     * Null means the families are read from the graphics environment at build time.
     */
    private List<String> systemFontFamilies;

    private Builder() {
    }

    /**
     * Sets whether locally installed font families are used.
     *
     * @param enabled {@code true} to use available system font families.
     * @return this builder for chaining.
     */
    @Nonnull
    public Builder useSystemFonts(boolean enabled) {
      useSystemFonts = enabled;
      return this;
    }

    /**
     * Supplies a physical font. Its family and style determine the variant it is registered as.
     */
    @Nonnull
    public Builder addFont(@Nonnull Font font) {
      // The family name is taken in Locale.ROOT so registration does not depend on the default
      // locale.
      return addFont(font.getFamily(Locale.ROOT), font.getStyle(), font);
    }

    /**
     * Supplies a physical font for one logical family/style variant.
     *
     * @param family font family name.
     * @param style {@link Font#getStyle()} it contains.
     * @param font supplied physical font.
     * @return this builder for chaining.
     */
    @Nonnull
    public Builder addFont(@Nonnull String family, int style, @Nonnull Font font) {
      // Valid styles are 0 through 3, meaning PLAIN, BOLD, ITALIC, or BOLD with ITALIC.
      if (style < Font.PLAIN || style > (Font.BOLD | Font.ITALIC)) {
        throw new IllegalArgumentException("Invalid font style: " + style);
      }
      // A second font for the same family and style replaces the first.
      suppliedFonts.computeIfAbsent(normalizeRequiredFontName(family), key -> new LinkedHashMap<>())
          .put(style, Objects.requireNonNull(font, "font"));
      return this;
    }

    @Nonnull
    public Builder addAlias(@Nonnull String fontName, @Nonnull String... replacements) {
      // Replaces any earlier list for this name. Replacement names are trimmed but keep their
      // case.
      aliases.put(normalizeRequiredFontName(fontName), copyFontNames(replacements));
      return this;
    }

    @Nonnull
    public Builder addScriptFallback(@Nonnull UnicodeScript script, @Nonnull String... fontNames) {
      scriptFallbacks.put(Objects.requireNonNull(script, "script"), copyFontNames(fontNames));
      return this;
    }

    @Nonnull
    public FontResolutionOptions build() {
      return new FontResolutionOptions(this);
    }

    private static List<String> copyFontNames(@Nonnull String[] fontNames) {
      Objects.requireNonNull(fontNames, "fontNames");
      List<String> result = new ArrayList<>(fontNames.length);
      for (String fontName : fontNames) {
        result.add(requireFontName(fontName));
      }
      if (result.isEmpty()) {
        throw new IllegalArgumentException("At least one font name is required");
      }
      return result;
    }

    private static String normalizeRequiredFontName(@Nonnull String fontName) {
      return FontResolutionOptions.normalizeFontName(requireFontName(fontName));
    }

    private static String requireFontName(@Nonnull String fontName) {
      Objects.requireNonNull(fontName, "fontName");
      String trimmed = fontName.trim();
      if (trimmed.isEmpty()) {
        throw new IllegalArgumentException("Font names must not be empty");
      }
      return trimmed;
    }
  }
}
