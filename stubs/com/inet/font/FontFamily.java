// Stand-in for the maker's font library: one family of installed font faces.
package com.inet.font;

import com.inet.font.truetype.SubFontTT;

import java.util.ArrayList;
import java.util.List;

public class FontFamily {
    private final String name;
    private final String localizedName;
    final List<SubFontTT> faces = new ArrayList<>();
    FontFamily next;

    FontFamily(String name, String localizedName) {
        this.name = name;
        this.localizedName = localizedName;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    /** @return the next family whose name differs from this one only in case, or null */
    public FontFamily getNext() {
        return next;
    }

    /** @return true when no face of the family could be read */
    public boolean getIsProblematic() {
        return faces.isEmpty();
    }
}
