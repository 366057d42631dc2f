// Stand-in for the maker's font library: one face inside a font file.
package com.inet.font.truetype;

public class TTFont {
    private final FontCollection collection;
    private final int fontIndex;

    public TTFont(FontCollection collection, int fontIndex) {
        this.collection = collection;
        this.fontIndex = fontIndex;
    }

    public FontCollection getFontCollection() {
        return collection;
    }

    /** @return the index of the face inside its file (a TrueType collection holds several) */
    public int getFontIndex() {
        return fontIndex;
    }

    /** A font file. */
    public static class FontCollection {
        private final String fontPath;

        public FontCollection(String fontPath) {
            this.fontPath = fontPath;
        }

        public String getFontPath() {
            return fontPath;
        }
    }
}
