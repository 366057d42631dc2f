/*
 * Holds an optional outline and shadow for text; EMPTY has neither, and inherit fills the gaps
 * from another instance.
 */
package com.inet.docx.document.elements.style;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable text-effect properties.
 */
public record TextEffects(@Nullable TextEffects.Outline outline, @Nullable TextEffects.Shadow shadow) {

    public static final TextEffects EMPTY = new TextEffects(null, null);

    /**
     * Each part is chosen separately: an own outline with a null shadow keeps the outline and
     * takes the fallback's shadow.
     */
    public @Nonnull TextEffects inherit(@Nonnull TextEffects fallback) {
        return new TextEffects(outline != null ? outline : fallback.outline,
                shadow != null ? shadow : fallback.shadow);
    }

    public record Outline(@Nonnull Color color, float width, int cap, int join) {
    }

    public record Shadow(@Nonnull Color color, double distance, double direction, double scaleX, double scaleY,
                         double skewX, double skewY, double blur, @Nonnull String alignment) {
    }
}
