/*
 * Static helpers that turn VML attribute strings and STTrueFalse values into booleans, fractions
 * and fraction pairs. On malformed input they log a warning and return the caller's default
 * instead of throwing.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.Util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STTrueFalse;

/**
 * Shared numeric and boolean parsers for VML fill attributes.
 */
final class VmlFillValueParser {

    private VmlFillValueParser() {
        // static helper
    }

    /**
     * Accepts both the short (t/f) and long (true/false) forms; null or any other value returns
     * the default.
     */
    static boolean parseSTTrueFalse( STTrueFalse.Enum value, boolean defaultValue ) {
        if( value == null ) {
            return defaultValue;
        }
        switch( value.intValue() ) {
        case STTrueFalse.INT_T:
        case STTrueFalse.INT_TRUE:
            return true;
        case STTrueFalse.INT_F:
        case STTrueFalse.INT_FALSE:
            return false;
        default:
            return defaultValue;
        }
    }

    /**
     * A null or blank value returns the defaults silently, and a part count other than two logs a
     * warning. Each of the two components falls back to its own default on its own.
     */
    static @Nonnull double[] parseFractionPair( @Nullable String value, double defaultx, double defaulty, @Nonnull String property ) {
        if( value == null || value.trim().isEmpty() ) {
            return new double[] { defaultx, defaulty };
        }
        String[] parts = value.split( "," );
        if( parts.length != 2 ) {
            Util.LOGGER.warn( "Invalid VML " + property + " value '" + value + "'. Fallback: " + defaultx + "," + defaulty );
            return new double[] { defaultx, defaulty };
        }
        return new double[] {
            parseFraction( parts[0], defaultx, property + ".x" ),
            parseFraction( parts[1], defaulty, property + ".y" )
        };
    }

    /**
     * For example, clamp(1.4, 0, 1) gives 1 and clamp(-0.2, 0, 1) gives 0.
     */
    static double clamp( double value, double min, double max ) {
        return Math.max( min, Math.min( max, value ) );
    }

    /**
     * "50%" gives 0.5, "32768f" gives 32768/65536 = 0.5, and "0.3" gives 0.3. The catch covers
     * NumberFormatException from unparsable numbers.
     */
    static double parseFraction( @Nullable String value, double defaultValue, @Nonnull String property ) {
        if( value == null ) {
            return defaultValue;
        }
        String normalized = value.trim();
        if( normalized.isEmpty() ) {
            return defaultValue;
        }
        try {
            if( normalized.endsWith( "%" ) ) {
                return Double.parseDouble( normalized.substring( 0, normalized.length() - 1 ).trim() ) / 100d;
            }
            if( normalized.endsWith( "f" ) || normalized.endsWith( "F" ) ) {
                return Double.parseDouble( normalized.substring( 0, normalized.length() - 1 ).trim() ) / 65536d;
            }
            return Double.parseDouble( normalized );
        } catch( RuntimeException e ) {
            Util.LOGGER.warn( "Invalid VML fraction value for " + property + ": '" + value + "'. Fallback: " + defaultValue );
            return defaultValue;
        }
    }

}
