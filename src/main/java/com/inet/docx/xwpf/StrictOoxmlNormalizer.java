/*
 * Converts an OOXML zip package that uses Strict namespaces into one that uses Transitional
 * namespaces. normalize reads the whole package into memory and first scans its XML parts for the
 * Strict namespace prefix. If no part has it, the original bytes come back unchanged. Otherwise
 * each entry is copied into a new archive, and every .xml or .rels part is decoded, rewritten and
 * re-encoded on the way. The rewrite first turns quoted unit values inside tags into plain
 * integers, with a scale chosen from the element and attribute names. It then replaces each Strict
 * namespace URI with its Transitional one.
 */
package com.inet.docx.xwpf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Rewrites a Strict OOXML package into its Transitional form: namespaces are mapped and universal
 * measures (e.g. "12pt") are converted into the legacy numeric units.
 */
final class StrictOoxmlNormalizer {
	/**
	 * Every Strict URI in NAMESPACE_MAPPINGS starts with this prefix, so finding it in any single
	 * XML part marks the whole package as Strict.
	 */
	private static final String STRICT_MARKER = "http://purl.oclc.org/ooxml/";
	/**
	 * Group 1 is the opening quote, and the backreference requires the same closing quote, so
	 * "12pt" and '12pt' match but "12pt' does not. Group 2 is the signed number, which may start
	 * or end with a dot (".5", "3."). Group 3 is the unit.
	 */
	private static final Pattern UNIVERSAL_MEASURE_PATTERN = Pattern
		.compile("([\"'])([-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))(pt|in|cm|mm|pc|pi)\\1");
	/**
	 * Element local names are compared without their prefix; getLegacyScale checks EMU_ELEMENTS
	 * first, then these, then the border names.
	 */
	private static final Set<String> HALF_POINT_ELEMENTS = Set.of("kern", "position", "sz", "szCs");
	private static final Set<String> EMU_ELEMENTS = Set.of("off", "ext", "chOff", "chExt", "extent", "effectExtent");
	private static final Set<String> EIGHTH_POINT_BORDER_ELEMENTS = Set.of("bar", "between", "bottom", "end",
			"insideH", "insideV", "left", "right", "start", "tl2br", "top", "tr2bl");
	// more specific namespaces come before their prefixes so that they are replaced first
	private static final String[][] NAMESPACE_MAPPINGS = new String[][] {
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/relationships/extendedProperties",
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties" },
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/relationships/customProperties",
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships/custom-properties" },
			new String[] { "http://purl.oclc.org/ooxml/wordprocessingml/main",
					"http://schemas.openxmlformats.org/wordprocessingml/2006/main" },
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/relationships",
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships" },
			new String[] { "http://purl.oclc.org/ooxml/drawingml/wordprocessingDrawing",
					"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing" },
			new String[] { "http://purl.oclc.org/ooxml/drawingml/chartDrawing",
					"http://schemas.openxmlformats.org/drawingml/2006/chartDrawing" },
			new String[] { "http://purl.oclc.org/ooxml/drawingml/lockedCanvas",
					"http://schemas.openxmlformats.org/drawingml/2006/lockedCanvas" },
			new String[] { "http://purl.oclc.org/ooxml/drawingml/picture",
					"http://schemas.openxmlformats.org/drawingml/2006/picture" },
			new String[] { "http://purl.oclc.org/ooxml/drawingml/chart",
					"http://schemas.openxmlformats.org/drawingml/2006/chart" },
			new String[] { "http://purl.oclc.org/ooxml/drawingml/diagram",
					"http://schemas.openxmlformats.org/drawingml/2006/diagram" },
			new String[] { "http://purl.oclc.org/ooxml/drawingml/main",
					"http://schemas.openxmlformats.org/drawingml/2006/main" },
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/math",
					"http://schemas.openxmlformats.org/officeDocument/2006/math" },
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/extendedProperties",
					"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties" },
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/customProperties",
					"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties" },
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/extended-properties",
					"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties" },
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/custom-properties",
					"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties" },
			new String[] { "http://purl.oclc.org/ooxml/officeDocument/docPropsVTypes",
					"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes" },
			new String[] { "http://purl.oclc.org/ooxml/package/metadata/core-properties",
					"http://schemas.openxmlformats.org/package/2006/metadata/core-properties" },
			new String[] { "http://purl.oclc.org/ooxml/spreadsheetml/main",
					"http://schemas.openxmlformats.org/spreadsheetml/2006/main" },
			new String[] { "http://purl.oclc.org/ooxml/presentationml/main",
					"http://schemas.openxmlformats.org/presentationml/2006/main" } };

	private StrictOoxmlNormalizer() {
	}

	/**
	 * The source is read to its end but is not closed here, and the caller always gets a new
	 * in-memory stream.
	 */
	static InputStream normalize(InputStream source) throws IOException {
		byte[] packageData = source.readAllBytes();
		if (!isStrictPackage(packageData)) {
			return new ByteArrayInputStream(packageData);
		}
		ByteArrayOutputStream normalizedPackage = new ByteArrayOutputStream(packageData.length);
		try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(packageData));
				ZipOutputStream output = new ZipOutputStream(normalizedPackage)) {
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				// Only the name, comment, extra field and time are copied. ZipOutputStream then
				// computes the size, CRC and compression itself, which matters because rewritten
				// parts can change length.
				ZipEntry normalizedEntry = new ZipEntry(entry.getName());
				normalizedEntry.setComment(entry.getComment());
				normalizedEntry.setExtra(entry.getExtra());
				normalizedEntry.setTime(entry.getTime());
				output.putNextEntry(normalizedEntry);
				byte[] entryData = input.readAllBytes();
				// Parts other than .xml and .rels, such as images, are written byte for byte.
				if (isXmlPart(entry.getName())) {
					entryData = normalizeXml(entryData);
				}
				output.write(entryData);
				output.closeEntry();
			}
		}
		// This runs after try-with-resources has closed the ZipOutputStream, which writes the
		// central directory; reading the buffer inside the block would give an incomplete archive.
		return new ByteArrayInputStream(normalizedPackage.toByteArray());
	}

	private static boolean isXmlPart(String name) {
		return name.endsWith(".xml") || name.endsWith(".rels");
	}

	private static boolean isStrictPackage(byte[] packageData) throws IOException {
		try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(packageData))) {
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				// The scan stops at the first XML part that contains the marker, so later entries
				// are not read.
				if (isXmlPart(entry.getName()) && containsStrictMarker(input.readAllBytes())) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean containsStrictMarker(byte[] data) {
		Charset charset = StandardCharsets.UTF_8;
		int byteOrderMarkLength = 0;
		// Only UTF-16 byte order marks are detected and skipped. Everything else is decoded as
		// UTF-8, where a UTF-8 mark becomes U+FEFF and does not affect the search.
		if (data.length >= 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) {
			charset = StandardCharsets.UTF_16LE;
			byteOrderMarkLength = 2;
		} else if (data.length >= 2 && data[0] == (byte) 0xFE && data[1] == (byte) 0xFF) {
			charset = StandardCharsets.UTF_16BE;
			byteOrderMarkLength = 2;
		}
		return new String(data, byteOrderMarkLength, data.length - byteOrderMarkLength, charset).contains(STRICT_MARKER);
	}

	private static byte[] normalizeXml(byte[] data) {
		Charset charset = StandardCharsets.UTF_8;
		int byteOrderMarkLength = 0;
		if (data.length >= 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) {
			charset = StandardCharsets.UTF_16LE;
			byteOrderMarkLength = 2;
		} else if (data.length >= 2 && data[0] == (byte) 0xFE && data[1] == (byte) 0xFF) {
			charset = StandardCharsets.UTF_16BE;
			byteOrderMarkLength = 2;
		}
		// Decoding matches containsStrictMarker, so a UTF-8 mark survives as U+FEFF and is encoded
		// back to the same three bytes.
		String xml = new String(data, byteOrderMarkLength, data.length - byteOrderMarkLength, charset);
		xml = normalizeUniversalMeasures(xml);
		// Order matters. If the plain officeDocument/relationships entry ran first,
		// ".../relationships/extendedProperties" would turn into a Transitional URI ending in
		// "/extendedProperties" that the specific mapping no longer matches.
		for (String[] mapping : NAMESPACE_MAPPINGS) {
			xml = xml.replace(mapping[0], mapping[1]);
		}
		byte[] normalized = xml.getBytes(charset);
		if (byteOrderMarkLength == 0) {
			return normalized;
		}
		// keep the original byte order mark in front of the re-encoded content
		byte[] result = new byte[normalized.length + byteOrderMarkLength];
		// The UTF_16LE and UTF_16BE encoders write no mark, so the two original bytes are put back
		// in front.
		result[0] = data[0];
		result[1] = data[1];
		System.arraycopy(normalized, 0, result, byteOrderMarkLength, normalized.length);
		return result;
	}

	private static String normalizeUniversalMeasures(String xml) {
		Matcher matcher = UNIVERSAL_MEASURE_PATTERN.matcher(xml);
		StringBuffer normalized = new StringBuffer(xml.length());
		while (matcher.find()) {
			String elementName = findElementName(xml, matcher.start());
			String attributeName = findAttributeName(xml, matcher.start());
			// A value outside an open tag, or with no attribute name before it, is written back
			// unchanged.
			if (elementName.isEmpty() || attributeName.isEmpty()) {
				matcher.appendReplacement(normalized, Matcher.quoteReplacement(matcher.group()));
				continue;
			}
			BigDecimal points = toPoints(matcher.group(2), matcher.group(3));
			BigDecimal scale = getLegacyScale(elementName, attributeName);
			// For example, "1in" on a wp:extent cx becomes 72 points times 12700, which is 914400.
			// HALF_UP rounds ties away from zero, and toPlainString keeps large results free of
			// exponent notation.
			String value = points.multiply(scale).setScale(0, RoundingMode.HALF_UP).toPlainString();
			// Only the unit is dropped; the original quote character is kept on both sides.
			matcher.appendReplacement(normalized, Matcher.quoteReplacement(matcher.group(1) + value + matcher.group(1)));
		}
		matcher.appendTail(normalized);
		return normalized.toString();
	}

	private static BigDecimal toPoints(String value, String unit) {
		BigDecimal numericValue = new BigDecimal(value);
		return switch (unit) {
			case "in" -> numericValue.multiply(BigDecimal.valueOf(72));
			// 7200/254 is 72/2.54 in whole numbers, with the quotient kept to 12 decimal places.
			// For example, "2.54cm" gives 72.000000000000 points.
			case "cm" -> numericValue.multiply(BigDecimal.valueOf(7200)).divide(BigDecimal.valueOf(254), 12,
					RoundingMode.HALF_UP);
			case "mm" -> numericValue.multiply(BigDecimal.valueOf(720)).divide(BigDecimal.valueOf(254), 12,
					RoundingMode.HALF_UP);
			// One pica is 12 points.
			case "pc", "pi" -> numericValue.multiply(BigDecimal.valueOf(12));
			// "pt" is the only unit left, and it is already in points.
			default -> numericValue;
		};
	}

	/**
	 * Returns the factor from points to the legacy unit: EMUs for drawing offsets and extents, half-points,
	 * eighth-points for border sizes, points for border spacing and twentieths of a point otherwise.
	 */
	private static BigDecimal getLegacyScale(String elementName, String attributeName) {
		// Element names are checked before attribute names, so a sz element's val gets 2: "12pt"
		// becomes 24. On a w:top border, sz="0.5pt" becomes 4 and space="1pt" stays 1. An element
		// outside all three sets, such as w:ind left="1in", gets 20 and becomes 1440.
		if (EMU_ELEMENTS.contains(elementName)) {
			return BigDecimal.valueOf(12700);
		}
		if (HALF_POINT_ELEMENTS.contains(elementName)) {
			return BigDecimal.valueOf(2);
		}
		if ("sz".equals(attributeName) && EIGHTH_POINT_BORDER_ELEMENTS.contains(elementName)) {
			return BigDecimal.valueOf(8);
		}
		if ("space".equals(attributeName) && EIGHTH_POINT_BORDER_ELEMENTS.contains(elementName)) {
			return BigDecimal.ONE;
		}
		return BigDecimal.valueOf(20);
	}

	private static String findElementName(String xml, int valueOffset) {
		// Both searches look backwards from the value. If the nearest '>' is after the nearest
		// '<', the value lies in text content, not inside a tag.
		int tagStart = xml.lastIndexOf('<', valueOffset);
		int tagEnd = xml.lastIndexOf('>', valueOffset);
		// the value must be inside an open tag
		if (tagStart < 0 || tagEnd > tagStart) {
			return "";
		}
		int nameStart = tagStart + 1;
		// The leading '/' and whitespace are skipped before the name is read up to the next
		// whitespace or '>'.
		while (nameStart < valueOffset && (xml.charAt(nameStart) == '/' || Character.isWhitespace(xml.charAt(nameStart)))) {
			nameStart++;
		}
		int nameEnd = nameStart;
		while (nameEnd < valueOffset && !Character.isWhitespace(xml.charAt(nameEnd)) && xml.charAt(nameEnd) != '>') {
			nameEnd++;
		}
		String qualifiedName = xml.substring(nameStart, nameEnd);
		// Comments, DOCTYPE and other declarations, and processing instructions are not elements,
		// so their values are left alone.
		if (qualifiedName.startsWith("!") || qualifiedName.startsWith("?")) {
			return "";
		}
		int separator = qualifiedName.indexOf(':');
		// The prefix is dropped: "w:sz" gives "sz".
		return separator < 0 ? qualifiedName : qualifiedName.substring(separator + 1);
	}

	private static String findAttributeName(String xml, int valueOffset) {
		// This takes the nearest '=' before the value; for w:val="12pt" it is the character just
		// before the quote.
		int equals = xml.lastIndexOf('=', valueOffset);
		if (equals < 0) {
			return "";
		}
		int nameEnd = equals;
		while (nameEnd > 0 && Character.isWhitespace(xml.charAt(nameEnd - 1))) {
			nameEnd--;
		}
		int nameStart = nameEnd;
		// The name runs back to the previous whitespace or '<', and its prefix is stripped the
		// same way as for elements.
		while (nameStart > 0 && !Character.isWhitespace(xml.charAt(nameStart - 1)) && xml.charAt(nameStart - 1) != '<') {
			nameStart--;
		}
		String qualifiedName = xml.substring(nameStart, nameEnd);
		int separator = qualifiedName.indexOf(':');
		return separator < 0 ? qualifiedName : qualifiedName.substring(separator + 1);
	}
}
