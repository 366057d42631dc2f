// Stand-in for the maker's font library: a pool of the TrueType and OpenType fonts installed on
// this machine, read with java.awt.Font and grouped into families by their family name.
package com.inet.font;

import com.inet.font.truetype.SubFontTT;
import com.inet.font.truetype.TTFont;

import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class FontPool {
    private static List<FontFamily> installed;

    private FontPool() {
    }

    /** @return the installed families; families whose names differ only in case are chained */
    public static synchronized Collection<FontFamily> getFontInstalled() {
        if (installed == null) {
            installed = scan();
        }
        return installed;
    }

    /**
     * Finds the installed face for a family or face name and an AWT style.
     *
     * @param name a family name, localized family name, face name or PostScript name
     * @param style the AWT style bits
     * @param ignored not used
     * @return the face with that style, else the family's face closest to it, or null for an unknown name
     */
    public static SubFontTT getEmbeddedFont(String name, int style, Object ignored) {
        if (name == null) {
            return null;
        }
        // a family name first, as "DejaVu Serif" names both a family and its regular face
        for (FontFamily root : getFontInstalled()) {
            for (FontFamily family = root; family != null; family = family.getNext()) {
                if (name.equalsIgnoreCase(family.getName()) || name.equalsIgnoreCase(family.getLocalizedName())) {
                    SubFontTT best = null;
                    for (SubFontTT face : family.faces) {
                        // fewer differing style bits is closer; a tie keeps the first face
                        if (best == null || Integer.bitCount(face.getNativeStyle() ^ style)
                                            < Integer.bitCount(best.getNativeStyle() ^ style)) {
                            best = face;
                        }
                    }
                    return best;
                }
            }
        }
        for (FontFamily root : getFontInstalled()) {
            for (FontFamily family = root; family != null; family = family.getNext()) {
                for (SubFontTT face : family.faces) {
                    if (name.equalsIgnoreCase(face.getFaceName()) || name.equalsIgnoreCase(face.getPostScriptName())) {
                        return face;
                    }
                }
            }
        }
        return null;
    }

    private static List<FontFamily> scan() {
        Map<String, FontFamily> families = new LinkedHashMap<>();
        String home = System.getProperty("user.home");
        for (Path dir : List.of(Path.of("/usr/share/fonts"), Path.of("/usr/local/share/fonts"),
                                Path.of(home, ".fonts"), Path.of(home, ".local/share/fonts"))) {
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(FontPool::isFontFile).sorted().forEach(file -> addFile(families, file));
            } catch (IOException ex) {
                // an unreadable folder adds no fonts
            }
        }
        List<FontFamily> roots = new ArrayList<>();
        Map<String, FontFamily> byLowerName = new LinkedHashMap<>();
        for (FontFamily family : families.values()) {
            FontFamily first = byLowerName.putIfAbsent(family.getName().toLowerCase(Locale.ROOT), family);
            if (first == null) {
                roots.add(family);
            } else {
                while (first.next != null) {
                    first = first.next;
                }
                first.next = family;
            }
        }
        return roots;
    }

    private static boolean isFontFile(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".ttc");
    }

    private static void addFile(Map<String, FontFamily> families, Path file) {
        Font[] fonts;
        try {
            fonts = Font.createFonts(file.toFile());
        } catch (Exception ex) {
            return;
        }
        TTFont.FontCollection collection = new TTFont.FontCollection(file.toAbsolutePath().toString());
        for (int i = 0; i < fonts.length; i++) {
            Font font = fonts[i];
            String familyName = font.getFamily(Locale.ROOT);
            FontFamily family = families.computeIfAbsent(familyName, n -> new FontFamily(n, font.getFamily()));
            family.faces.add(new SubFontTT(new TTFont(collection, i), styleOf(font), font.getFontName(Locale.ROOT),
                                           font.getPSName()));
        }
    }

    /** Reads the AWT style from the face name, e.g. "DejaVu Sans Bold Oblique". */
    private static int styleOf(Font font) {
        String face = font.getFontName(Locale.ROOT).toLowerCase(Locale.ROOT);
        int style = Font.PLAIN;
        if (face.contains("bold")) {
            style |= Font.BOLD;
        }
        if (face.contains("italic") || face.contains("oblique")) {
            style |= Font.ITALIC;
        }
        return style;
    }
}
