/*
 * Chooses the base ParagraphAndRunStyle for paragraphs and table cells from document properties
 * and compatibility settings.
 */
package com.inet.docx.document;

import com.inet.docx.document.elements.style.ParagraphAndRunStyle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Centralizes the different base styles used by paragraphs and table cells.
 */
final class ParagraphStyleCascade {

  private ParagraphStyleCascade() {
  }

  /**
   * A null or unknown style id keeps the inherited style. Otherwise the selected style is layered
   * over an inherited style that differs from the standard one, or merged with its own default
   * style.
   */
  @Nonnull
  static ParagraphAndRunStyle resolveParagraph(@Nonnull DocumentProperties properties, @Nullable String styleId,
                                               @Nonnull ParagraphAndRunStyle inheritedStyle) {
    ParagraphAndRunStyle selected = styleId == null ? null : properties.getStyleFont(styleId);
    if (selected == null) {
      return inheritedStyle;
    }
    // This compares references, so an equal but distinct style object still takes the layering
    // branch.
    if (inheritedStyle != properties.getStandardStyleFont()) {
      return ParagraphAndRunStyle.layerOverFallback(selected, inheritedStyle);
    }
    return ParagraphAndRunStyle.mergeStyles(selected, selected.getDefaultStyle());
  }

  @Nonnull
  static ParagraphAndRunStyle resolveTable(@Nonnull DocumentProperties properties,
                                           @Nonnull ParagraphAndRunStyle conditionalStyle,
                                           @Nonnull ParagraphAndRunStyle legacyDefaultStyle) {
    // When the compatibility flag is on, the declared default is layered over the conditional
    // style; otherwise the conditional style is merged with the legacy default.
    if (usesStandardStyleHierarchy(properties)) {
      return ParagraphAndRunStyle.layerOverFallback(properties.getDeclaredDefaultStyleFont(), conditionalStyle);
    }
    return ParagraphAndRunStyle.mergeStyles(conditionalStyle, legacyDefaultStyle);
  }

  private static boolean usesStandardStyleHierarchy(@Nonnull DocumentProperties properties) {
    String value = properties.getSettings().getCompatibilitySettings().get("overrideTableStyleFontSizeAndJustification");
    // Only "1", "true" or "on" (the last two in any case) count as on; a missing value or any
    // other text means off.
    return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
  }
}
