/*
 * Converts XMLBeans simple values, CTOnOff elements, boxed numbers and strings into Java
 * primitives, giving 0, false, null or a supplied default for null input. Each converter tries the
 * accepted types in a fixed order and throws IllegalArgumentException when none applies.
 */
package com.inet.docx.document.utilities;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlBoolean;
import org.apache.xmlbeans.impl.values.XmlValueNotSupportedException;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;

final class PrimitiveValueCoercion {

	private PrimitiveValueCoercion() {
		// utility class
	}

	/**
	 * BigInteger.intValue keeps only the low 32 bits, so values outside the int range wrap.
	 */
	static int getValueIfNotNull(BigInteger value, int defValue) {
		return value != null ? value.intValue() : defValue;
	}

	/**
	 * Returns the trailing run of digits as an int, since start resets on every non-digit:
	 * Heading12 gives 12, while 12a and the empty string give -1. A run too long for an int makes
	 * Integer.parseInt throw.
	 */
	static int getEndNumber(final String text) {
		final char[] charText = text.toCharArray();
		int start = -1;
		for (int index = 0; index < charText.length; index++) {
			if (Character.isDigit(charText[index])) {
				if(start == -1) {
					start = index;
				}
			} else {
				start = -1;
			}
		}
		if(start != -1) {
			return Integer.parseInt(text.substring(start));
		}
		return -1;
	}

	static boolean getBoolean(Object value) {
		return getBoolean(value, false);
	}

	/**
	 * Checks run in a fixed order: Boolean, the STOnOff1 enum, then XmlBoolean and SimpleValue
	 * conversions, where a failed conversion falls through to the text checks. A CTOnOff is
	 * decided by its val, and defaultValue is returned when that is null. Text counts as true only
	 * if it equals on, true or 1. STOnOff and simple-type text is lower-cased first, while a plain
	 * String is compared as given.
	 */
	static boolean getBoolean(Object value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Boolean booleanValue) {
			return booleanValue;
		}
		if (value instanceof STOnOff1 onOff) {
			try {
				return onOff.getEnumValue() == STOnOff1.ON;
			} catch(XmlValueNotSupportedException e) {
				// ignore
			}
		}
		if (value instanceof XmlBoolean xmlBoolean) {
			try {
				return xmlBoolean.getBooleanValue();
			} catch(XmlValueNotSupportedException e) {
				// ignore, use other ways
			}
		}
		if (value instanceof SimpleValue simpleValue) {
			try {
				return simpleValue.getBooleanValue();
			} catch(XmlValueNotSupportedException e) {
				// ignore, use other ways
			}
		}
		String strValue = null;
		if(value instanceof String stringValue) {
			strValue = stringValue;
		}
		if(value instanceof STOnOff onOff) {
			strValue = onOff.getStringValue().toLowerCase();
		}
		if(value instanceof CTOnOff onOff) {
			return getBoolean(onOff.getVal(), defaultValue);
		}
		if(value instanceof XmlAnySimpleType simpleType) {
			strValue = simpleType.getStringValue().toLowerCase();
		}
		if(strValue != null) {
			return "on".equals(strValue) || "true".equals(strValue) || "1".equals(strValue);
		}
		throw new IllegalArgumentException(
				"Cannot convert value of type " + value.getClass().getName() + " / " + value + " to a boolean value");
	}

	static long getLong(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number number) {
			return number.longValue();
		}
		if (value instanceof SimpleValue simpleValue) {
			return simpleValue.getLongValue();
		}
		throw new IllegalArgumentException(
				"Cannot convert value of type " + value.getClass().getName() + " to a long value");
	}

	/**
	 * Unlike getLong, getInt also parses a String; text that Integer.parseInt rejects falls
	 * through to the exception.
	 */
	static int getInt(Object value) {
		if (value == null) {
			return 0;
		}
		if(value instanceof Number number) {
			return number.intValue();
		}
		if(value instanceof SimpleValue simpleValue) {
			return simpleValue.getIntValue();
		}
		if(value instanceof String stringValue) {
			try {
				return Integer.parseInt(stringValue);
			} catch(NumberFormatException numberFormatException) {
				// try other ways
			}
		}
		throw new IllegalArgumentException("Cannot convert value of type " + value.getClass().getName() + " / " + value
				+ " to an int value");
	}

	static double getDouble(Object value) {
		if (value == null) {
			return 0.0;
		}
		if (value instanceof Number number) {
			return number.doubleValue();
		}
		// Parsed with US conventions, so 1,234.5 gives 1234.5, and a trailing % switches to the
		// percent format, so 50% gives 0.5. NumberFormat.parse reads only a leading number, so
		// 12px gives 12. A string with no leading number ends in the exception, since String is
		// not a SimpleValue.
		if (value instanceof String string) {
			string = string.trim();
			NumberFormat format = string.endsWith("%") ? DecimalFormat.getPercentInstance(Locale.US)
					: DecimalFormat.getNumberInstance(Locale.US);
			try {
				return format.parse(string).doubleValue();
			} catch (ParseException parseException) {
				// handled later
			}
		}
		if (value instanceof SimpleValue simpleValue) {
			return simpleValue.getDoubleValue();
		}
		throw new IllegalArgumentException("Cannot convert value of type " + value.getClass().getName()
				+ " to a double value");
	}

	/**
	 * Same conversions as getDouble without string parsing, but keeps null as null so callers can
	 * tell an absent value from 0.
	 */
	static Double getDoubleAsDouble(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Double doubleValue) {
			return doubleValue;
		}
		if (value instanceof Number number) {
			return number.doubleValue();
		}
		if (value instanceof SimpleValue simpleValue) {
			return simpleValue.getDoubleValue();
		}
		throw new IllegalArgumentException(
				"Cannot convert value of type " + value.getClass().getName() + " to a Double value");
	}

	static float getFloat(Object value) {
		if (value == null) {
			return 0.0F;
		}
		if (value instanceof Number number) {
			return number.floatValue();
		}
		if (value instanceof SimpleValue simpleValue) {
			return simpleValue.getFloatValue();
		}
		throw new IllegalArgumentException(
				"Cannot convert value of type " + value.getClass().getName() + " to a float value");
	}

	/**
	 * Returns null for a null or empty array.
	 */
	static <T> T getLast(T[] values) {
		return values == null || values.length == 0 ? null : values[values.length - 1];
	}
}
