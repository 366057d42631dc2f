/*
 * Parses key/value strings and length values with optional unit suffixes into numbers.
 */
package com.inet.docx.document.utilities;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ParseOperations {

	/**
	 * Splits each entry at the first splitChar and trims both sides. Entries without it or with an
	 * empty key are skipped, and a repeated key keeps its last value, e.g. {"w: 10", "x"} with ':'
	 * gives {w=10}.
	 */
	public static Map<String, String> splitKeyValuePairs(String[] toSplit, char splitChar) {
		Map<String, String> keyValuePairs = new HashMap<>();
		for (String singleSplit : toSplit) {
			int splitIndex = singleSplit.indexOf(splitChar);
			if (splitIndex > -1) {
				String key = singleSplit.substring(0, splitIndex).trim();
				if (!key.isEmpty()) {
					keyValuePairs.put(key, singleSplit.substring(splitIndex + 1).trim());
				}
			}
		}
		return keyValuePairs;
	}
	
	public static double handleValues(String in) {
		if (in == null || in.isEmpty()) {
			return 0;
		}
		int separator = in.indexOf(';');
		if (separator >= 0) {
			// there may be more than one value, only the first one is of interest
			in = in.substring(0, separator);
		}
		in = in.toLowerCase(Locale.ROOT);
		if (UnitNumber.isDecimalNumber(in, true)) {
			return Double.parseDouble(in);
		}
		// The first unit suffix that matches, in the map's order, decides: if the rest is not
		// decimal, the loop stops without trying other units.
		for (Map.Entry<String, Double> supportedUnit : Util.getSupportedUnit().entrySet()) {
			String key = supportedUnit.getKey();
			if (in.endsWith(key)) {
				String temp = in.substring(0, in.length() - key.length());
				if (UnitNumber.isDecimalNumber(temp, true)) {
					return Double.parseDouble(temp) * supportedUnit.getValue();
				} else {
					break;
				}
			}
		}
		Util.LOGGER.error("Not supported unit. The value is " + UnitNumber.summarizeRejectedValue(in));
		return 0;
	}
}
