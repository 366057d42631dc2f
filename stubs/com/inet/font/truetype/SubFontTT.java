// Stand-in for the maker's font library: a face of a font family with its AWT style.
package com.inet.font.truetype;

public class SubFontTT {
    private final TTFont ttFont;
    private final int nativeStyle;
    private final String faceName;
    private final String postScriptName;

    public SubFontTT(TTFont ttFont, int nativeStyle, String faceName, String postScriptName) {
        this.ttFont = ttFont;
        this.nativeStyle = nativeStyle;
        this.faceName = faceName;
        this.postScriptName = postScriptName;
    }

    public TTFont getTTFont() {
        return ttFont;
    }

    /** @return the AWT style bits of the face */
    public int getNativeStyle() {
        return nativeStyle;
    }

    public String getFaceName() {
        return faceName;
    }

    public String getPostScriptName() {
        return postScriptName;
    }
}
