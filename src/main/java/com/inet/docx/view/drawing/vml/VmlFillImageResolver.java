/*
 * Looks up image data for VML fill and stroke elements by passing their reference attributes, in a
 * fixed order, to the document properties for the current part. A fill with no direct match can
 * still resolve to the page background image when it is the page background's own fill.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.PageBackground;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTStroke;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves image data references used by VML fill/stroke renderers.
 */
final class VmlFillImageResolver {

    private VmlFillImageResolver() {
        // static helper
    }

    static @Nullable SerializableImage resolveFillImageData( @Nonnull CTFill vmlFill, @Nullable DocumentProperties docProps ) {
        // The candidates are passed in this order; unset attributes stay as null entries.
        String[] ids = { vmlFill.getId2(), vmlFill.getRelid(), vmlFill.getId(), vmlFill.getSrc(), vmlFill.getHref(), vmlFill.getAlthref() };
        SerializableImage result = resolveImageData( ids, docProps );
        // Without document properties there is nothing to resolve against, so the result stays
        // null.
        if( result == null && docProps != null ) {
            PageBackground bg = docProps.getPageBackground();
            if( bg == null ) {
                return null;
            }
            CTFill otheFill = bg.getFillDefinition();
            // The fallback applies only when the fill's serialized XML equals the page background
            // fill definition. Any other unresolved fill returns null.
            if( otheFill != null && vmlFill.xmlText().equals( otheFill.xmlText() ) ) {
                result = bg.getPageBackGroundImage();
            } else {
                return null;
            }
        }
        return result;
    }

    static @Nullable SerializableImage resolveStrokeImageData( @Nonnull CTStroke stroke, @Nullable DocumentProperties docProps ) {
        String[] ids = { stroke.getId2(), stroke.getRelid(), stroke.getId(), stroke.getSrc(), stroke.getHref(), stroke.getAlthref() };
        return resolveImageData( ids, docProps );
    }

    static @Nullable SerializableImage resolveImageData( @Nonnull String[] ids, @Nullable DocumentProperties docProps ) {
        // Both fill and stroke lookups go through here, so a missing DocumentProperties yields
        // null rather than failing.
        if( docProps == null ) {
            return null;
        }
        return docProps.resolveImageData( docProps.getCurrentPartName(), ids );
    }

}
