// Stand-in for the maker's font library: the font settings of the running program.
package com.inet.font;

public final class FontUtils {
    private static final Settings SETTINGS = new Settings();

    private FontUtils() {
    }

    public static Settings getSettings() {
        return SETTINGS;
    }

    /** The font settings; this stand-in always lets the installed (native) fonts be used. */
    public static final class Settings {
        public boolean isUseNativeFonts() {
            return true;
        }
    }
}
