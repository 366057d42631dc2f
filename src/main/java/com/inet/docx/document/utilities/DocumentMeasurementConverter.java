package com.inet.docx.document.utilities;

import java.util.HashMap;
import java.util.regex.Pattern;

final class DocumentMeasurementConverter {
    private DocumentMeasurementConverter() {
    }

    static HashMap<String, Double> getSupportedUnits() {
        // The map is shared and filled only on the first call that finds it empty; every caller
        // gets the same mutable instance. Values are twips per unit: 1 in is 1440 twips, and 1 px
        // is 15 twips, or 0.75 pt. "%" is a plain fraction.
        HashMap<String, Double> supportedUnit = Util.SUPPORTED_UNIT;
        if (supportedUnit.isEmpty()) {
            supportedUnit.put("pt", 20d);
            supportedUnit.put("in", 1440d);
            supportedUnit.put("mm", 56.69291338583);
            supportedUnit.put("cm", 566.9291338583);
            supportedUnit.put("pc", 240d);
            supportedUnit.put("px", 15d);
            supportedUnit.put("%", 0.01d);
            supportedUnit.put("f", 0.0000152587890625d); // VML fixed-point unit: 1/2^16
        }
        return supportedUnit;
    }


    /**
     * convert twips to points
     *
     * @param twip_value the value in twip
     * @return the value in points
     */
    static double twipsToPoints(double twip_value) {
        return twip_value /20;
    }

    /**
     * convert points to twips
     * 
     * @param value the value
     * @return the twips value
     */
    static double pointsToTwips(double value) {
        return value * 20;
    }

    /**
     * converts emus to twips. 1 twips = 635 emus
     *
     * @param emus the emus to convert
     * @return converted emu to twip
     */
    static double emuToTwips(long emus) {
        // 914400 EMU per inch divided by 1440 twips per inch gives 635, so 914400 EMU becomes 1440
        // twips.
        return emus / 635d;
    }

    /**
     * converts emus to twips. 1 twips = 635 emus
     *
     * @param emus the emus to convert
     * @return converted emu to twip
     */
    static double emuToTwips(double emus) {
        return emus / 635d;
    }

    /**
     * converts a value in points to a value in twips. The value is stored in a string and has the suffix "pt" at the
     * end e.g. "83.5pt"
     *
     * @param value the value as string
     * @return the value in twips or -1 if the value cannot be converted into an number.
     */
    static int pointStringToTwips(String value) {
        int result = -1;
        // The whole string must match, with no sign, exponent or space, so "-3pt" or "3 pt" gives
        // -1. "83.5pt" gives 1670, and the cast truncates, so "0.07pt" gives 1.
        if (Pattern.matches("([0-9]*\\.?[0-9]+)pt", value)) {
            String pt = value.substring(0, value.length() - 2);
            float pts = Float.parseFloat(pt);
            result = (int)(20 * pts);
        }
        return result;
    }

    static double[] toPoints(double[] unitValues) {
        // Divides in place and returns the same array.
        for(int f=0; f<unitValues.length; f++) {
            unitValues[f] /=20;
        }
        return unitValues;
    }
}
