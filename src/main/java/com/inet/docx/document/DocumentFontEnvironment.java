/*
 * Builds a font resolution snapshot from the installed font pool. It walks each installed family
 * chain and resolves the four AWT style combinations to embedded TrueType faces. Each backing font
 * file is loaded once per absolute path into AWT Font objects, and every resolved face is
 * registered under the pool family name, its localized name and the AWT family name. A second pass
 * goes over every loaded file and registers faces by their own names, but only when the pool maps
 * that name back to the same file.
 */
package com.inet.docx.document;

import com.inet.docx.document.utilities.Util;
import com.inet.font.FontFamily;
import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.truetype.SubFontTT;
import com.inet.font.truetype.TTFont;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

final class DocumentFontEnvironment {

    private DocumentFontEnvironment() {
    }

    static @Nonnull FontResolutionOptions snapshot() {
        FontResolutionOptions.Builder builder = FontResolutionOptions.builder()
                .useSystemFonts(FontUtils.getSettings().isUseNativeFonts());
        // Keyed by absolute normalized path, so a collection file holding several faces is parsed
        // once even when many families and styles resolve into it; the second pass also reads its
        // entries.
        Map<Path, List<Font>> collectionCache = new HashMap<>();

        // List.copyOf iterates a copy of the installed list, so the loop does not see later
        // changes to the pool's list.
        for (FontFamily root : List.copyOf(FontPool.getFontInstalled())) {
            for (FontFamily family = root; family != null; family = family.getNext()) {
                if (family.getIsProblematic()) {
                    continue;
                }
                // Font.PLAIN is 0, BOLD 1 and ITALIC 2, so style runs 0 to 3: plain, bold, italic
                // and bold italic.
                for (int style = Font.PLAIN; style <= (Font.BOLD | Font.ITALIC); style++) {
                    SubFontTT resolved = FontPool.getEmbeddedFont(family.getName(), style, null);
                    if (resolved == null) {
                        continue;
                    }
                    TTFont ttFont = resolved.getTTFont();
                    // Normalizing to an absolute path lets different spellings of one file share a
                    // cache entry and compare equal in addCollectionFaces.
                    Path source = Path.of(ttFont.getFontCollection().getFontPath()).toAbsolutePath().normalize();
                    List<Font> fonts = collectionCache.computeIfAbsent(source, DocumentFontEnvironment::loadFonts);
                    // The index selects the face inside the loaded file; when loading failed the
                    // list is empty and every index is skipped.
                    int index = ttFont.getFontIndex();
                    if (index < 0 || index >= fonts.size()) {
                        continue;
                    }
                    Font font = fonts.get(index);
                    // Registration uses the style reported by the resolved face, not the style the
                    // loop asked for.
                    int nativeStyle = resolved.getNativeStyle();
                    builder.addFont(family.getName(), nativeStyle, font);
                    builder.addFont(family.getLocalizedName(), nativeStyle, font);
                    builder.addFont(font.getFamily(Locale.ROOT), nativeStyle, font);
                }
            }
        }

        // Runs after the walk, so it sees every file that any family resolved into.
        collectionCache.forEach((source, fonts) -> addCollectionFaces(builder, source, fonts));
        return builder.build();
    }

    private static void addCollectionFaces(FontResolutionOptions.Builder builder, Path source, List<Font> fonts) {
        for (Font font : fonts) {
            // Looks up the full face name first and falls back to the PostScript name; the path
            // check then binds the face only when the pool's answer comes from this same file.
            SubFontTT resolved = FontPool.getEmbeddedFont(font.getFontName(Locale.ROOT), Font.PLAIN, null);
            if (resolved == null) {
                resolved = FontPool.getEmbeddedFont(font.getPSName(), Font.PLAIN, null);
            }
            if (resolved != null
                && source.equals(Path.of(resolved.getTTFont().getFontCollection().getFontPath()).toAbsolutePath().normalize())) {
                builder.addFont(font.getFamily(Locale.ROOT), resolved.getNativeStyle(), font);
                builder.addFont(font.getFontName(Locale.ROOT), Font.PLAIN, font);
            }
        }
    }

    /**
     * Any format, I/O or security failure is logged and yields an empty list, which is cached so
     * the file is not retried in this snapshot.
     */
    private static List<Font> loadFonts(Path source) {
        try (InputStream in = Files.newInputStream(source)) {
            return List.of(Font.createFonts(in));
        } catch (FontFormatException | IOException | SecurityException ex) {
            Util.LOGGER.warn("Cannot load configured DOCX font: " + source, ex);
            return List.of();
        }
    }
}
