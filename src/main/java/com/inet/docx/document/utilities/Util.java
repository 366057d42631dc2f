/*
 * Gathers the library's static entry points in one class that cannot be instantiated: a logger,
 * package-level fields shared with helper classes, and static conversion methods. Each conversion
 * method hands its arguments unchanged to one helper (DocumentMeasurementConverter,
 * PrimitiveValueCoercion, XmlValueReader, BorderParagraphConverter, DocumentColorResolver,
 * ThemeColorResolver, SymbolFontTranslator, RectangleGeometry or WordFormatResolver) and returns
 * its result, if any, so handling of null or bad input rests with that helper. The logger holds no
 * state of its own; its threshold is read from isDebugMode on every call, so flipping that flag
 * takes effect at once.
 */
package com.inet.docx.document.utilities;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.paragraph.ParagraphData;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.PrintStream;
import java.math.BigInteger;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlTokenSource;
import org.apache.xmlbeans.impl.values.XmlObjectBase;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSchemeColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STWrapText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHighlight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

/**
 * The public utility facade of the library: the logger, the shared state of the helpers and the
 * conversions that the rest of the code calls. Each method hands on to the helper that holds it.
 */
public final class Util {

	/** The library's own logger; it writes to standard error, never through log4j. */
	public static final Logger LOGGER = new Logger();

	/** Developer switch: extra debug logging and debug elements in the layout. */
	public static boolean isDebugMode = false;

	/** The date pattern of the default locale, filled on first use by WordFormatResolver. */
	static String defaultPattern;

	/** The character before the year in {@link #defaultPattern}. */
	static char dateEnd;

	/** Twips per unit, filled on first use by DocumentMeasurementConverter. */
	static final HashMap<String, Double> SUPPORTED_UNIT = new HashMap<>();

	/**
	 * Only static members are meant to be used; the private constructor keeps callers from
	 * creating instances.
	 */
	private Util() {
	}

	/**
	 * Logger with the levels -1 off, 0 fatal, 1 error, 2 warn, 3 info and 4 debug. It logs up to
	 * warn, and up to debug while {@link Util#isDebugMode} is on.
	 */
	public static final class Logger {

		/**
		 * Private, so LOGGER is the only instance callers can reach.
		 */
		private Logger() {
		}

		/** @return the highest level that is logged */
		public int getLogLevel() {
			// Read on every call, so toggling isDebugMode at runtime changes filtering
			// immediately: 2 lets fatal, error and warn through, 4 adds info and debug.
			return isDebugMode ? 4 : 2;
		}

		public boolean isDebug() {
			// Callers can test this before building an expensive debug message, because debug
			// output is only written while the threshold is 4.
			return getLogLevel() >= 4;
		}

		/**
		 * Each level method passes its number to log, which drops it when above the threshold;
		 * fatal and error are always written, as 0 and 1 never exceed the lowest threshold of 2.
		 */
		public void fatal(Object msg) {
			log(0, "FATAL", msg);
		}

		public void error(Object msg) {
			log(1, "ERROR", msg);
		}

		public void warn(Object msg) {
			log(2, "WARN", msg);
		}

		/**
		 * @param msg the message, with a placeholder "{}" or "%s" for a value
		 * @param value a Throwable that is logged after the message, or the value of the placeholder
		 */
		public void warn(String msg, Object value) {
			// A Throwable is never put into the text: the message and then the stack trace go out
			// as two separate WARN entries.
			if (value instanceof Throwable) {
				warn(msg);
				warn(value);
			} else if (msg.contains("{}")) {
				warn(msg.replace("{}", String.valueOf(value)));
			} else {
				warn(msg.replace("%s", String.valueOf(value)));
			}
		}

		public void info(Object msg) {
			log(3, "INFO", msg);
		}

		public void debug(Object msg) {
			log(4, "DEBUG", msg);
		}

		private void log(int level, String name, Object msg) {
			// Example: with isDebugMode off the threshold is 2, so info (3) and debug (4) return
			// here without any output.
			if (level > getLogLevel()) {
				return;
			}
			// All levels share standard error; there is no file output or separate stream per
			// level.
			PrintStream out = System.err;
			// For a Throwable the prefix is printed without a line break, so the first stack trace
			// line follows the "[NAME] " prefix on the same line.
			if (msg instanceof Throwable throwable) {
				out.print("[" + name + "] ");
				throwable.printStackTrace(out);
			} else {
				out.println("[" + name + "] " + msg);
			}
		}
	}

	/**
	 * The unit conversions return doubles with no rounding in this class; callers that need whole
	 * twips or pixels must round themselves.
	 */
	public static double convertTwipsToPoint(double twips) {
		return DocumentMeasurementConverter.twipsToPoints(twips);
	}

	public static double convertPointToTwips(double points) {
		return DocumentMeasurementConverter.pointsToTwips(points);
	}

	public static double convertEmuToTwips(long emus) {
		return DocumentMeasurementConverter.emuToTwips(emus);
	}

	public static double[] calcToPoint(double[] unitValues) {
		return DocumentMeasurementConverter.toPoints(unitValues);
	}

	public static HashMap<String, Double> getSupportedUnit() {
		return DocumentMeasurementConverter.getSupportedUnits();
	}

	/**
	 * The coercion group passes defValue and defaultValue through untouched as the caller's
	 * fallback; how null, empty or unparsable input is treated is decided in
	 * PrimitiveValueCoercion.
	 */
	public static int getValueIfNotNull(BigInteger value, int defValue) {
		return PrimitiveValueCoercion.getValueIfNotNull(value, defValue);
	}

	public static int getEndNumber(String text) {
		return PrimitiveValueCoercion.getEndNumber(text);
	}

	/**
	 * Two overloads: the one-argument form leaves the fallback for an unusable value to the
	 * helper, the two-argument form lets the caller choose it.
	 */
	public static boolean getBool(Object value) {
		return PrimitiveValueCoercion.getBoolean(value);
	}

	public static boolean getBool(Object value, boolean defaultValue) {
		return PrimitiveValueCoercion.getBoolean(value, defaultValue);
	}

	public static long getLong(Object value) {
		return PrimitiveValueCoercion.getLong(value);
	}

	public static int getInt(Object value) {
		return PrimitiveValueCoercion.getInt(value);
	}

	public static double getDouble(Object value) {
		return PrimitiveValueCoercion.getDouble(value);
	}

	public static Double getDoubleAsDouble(Object value) {
		return PrimitiveValueCoercion.getDoubleAsDouble(value);
	}

	public static float getFloat(Object value) {
		return PrimitiveValueCoercion.getFloat(value);
	}

	public static <T> T getLast(T[] values) {
		return PrimitiveValueCoercion.getLast(values);
	}

	/**
	 * The XML readers accept any XmlTokenSource or XmlObjectBase, so they work on every XMLBeans
	 * model object; attributes are named by a string key or, for getIntValue, by a QName with an
	 * explicit default.
	 */
	public static int readIntAttribute(XmlTokenSource modelObject, String key) {
		return XmlValueReader.readIntAttribute(modelObject, key);
	}

	public static Integer readIntegerAttribute(XmlTokenSource modelObject, String key) {
		return XmlValueReader.readIntegerAttribute(modelObject, key);
	}

	public static String readStringAttribute(XmlTokenSource modelObject, String key) {
		return XmlValueReader.readStringAttribute(modelObject, key);
	}

	public static STJc.Enum readParagraphAlignment(CTJc alignment, String fallbackDescription) {
		return XmlValueReader.readParagraphAlignment(alignment, fallbackDescription);
	}

	/**
	 * This overload adds the paragraph's bidirectional flag, which the two-argument form does not
	 * pass.
	 */
	public static STJc.Enum readParagraphAlignment(CTJc alignment, String fallbackDescription, boolean bidirectional) {
		return XmlValueReader.readParagraphAlignment(alignment, fallbackDescription, bidirectional);
	}

	public static Boolean getBooleanForOnOff(CTOnOff onOff, boolean defaultIfNull) {
		return XmlValueReader.getBooleanForOnOff(onOff, defaultIfNull);
	}

	public static int getIntValue(XmlObjectBase source, QName name, int defaultValue) {
		return XmlValueReader.getIntValue(source, name, defaultValue);
	}

	public static int getValueFromWidth(CTTblWidth width) {
		return BorderParagraphConverter.getValueFromWidth(width);
	}

	/**
	 * The theme color map is passed down unchanged, so border colors that refer to the theme can
	 * be resolved against the same map the caller uses.
	 */
	public static BorderLines getBorders(CTPBdr pBdr, HashMap<String, Color> themeColors) {
		return BorderParagraphConverter.getBorders(pBdr, themeColors);
	}

	public static LineProperties getLinePropertiesFromBorder(CTBorder borderElement, HashMap<String, Color> themeColors) {
		return BorderParagraphConverter.getLinePropertiesFromBorder(borderElement, themeColors);
	}

	/**
	 * The already resolved parent indent goes along with the XML indent, letting the helper layer
	 * one over the other.
	 */
	public static Indent getIndent(CTInd ctIndent, Indent parentIndent) {
		return BorderParagraphConverter.getIndent(ctIndent, parentIndent);
	}

	public static ArrayList<Tab> getTabs(CTTabs ctTab, RenderFont fontproperties) {
		return BorderParagraphConverter.getTabs(ctTab, fontproperties);
	}

	public static ArrayList<DocumentElement> cloneData(List<DocumentElement> content) {
		return BorderParagraphConverter.cloneData(content);
	}

	public static TextWrapping.Side getWrappingSide(STWrapText.Enum ref) {
		return BorderParagraphConverter.getWrappingSide(ref);
	}

	/**
	 * Colors come from two resolvers: DocumentColorResolver for WordprocessingML, DrawingML and
	 * SpreadsheetML color elements, and ThemeColorResolver for transformations applied to a base
	 * color.
	 */
	public static Color getColorByName(String color) {
		return DocumentColorResolver.getColorByName(color);
	}

	public static Color getColorByName(CTHighlight highlight) {
		return DocumentColorResolver.getColorByName(highlight);
	}

	public static Color getColorFromString(String colorString, Color defaultColor) {
		return DocumentColorResolver.getColorFromString(colorString, defaultColor);
	}

	public static void applyAutoColor(ParagraphData paragraph, Color backgroundColor) {
		DocumentColorResolver.applyAutoColor(paragraph, backgroundColor);
	}

	public static Color getColorFromObject(Object value, Color defaultValue) {
		return DocumentColorResolver.getColorFromObject(value, defaultValue);
	}

	public static Color getColor(STShd.Enum shd, Object resolvedColor, Object fill, Object themeFill, HashMap<String, Color> themeColors) {
		return DocumentColorResolver.getColor(shd, resolvedColor, fill, themeFill, themeColors);
	}

	public static Color getColor(CTColor ctColor, DocumentProperties documentProperties, Color defaultColor) {
		return DocumentColorResolver.getColor(ctColor, documentProperties, defaultColor);
	}

	public static Color getShadingFill(CTShd shd, DocumentProperties documentProperties, Color defaultColor) {
		return DocumentColorResolver.getShadingFill(shd, documentProperties, defaultColor);
	}

	public static Color getColorFrom(CTSchemeColor schemeColor, CTSRgbColor srgbColor, CTPresetColor prstColor,
			DocumentProperties context, HashMap<String, String> colorMap) {
		return DocumentColorResolver.getColorFrom(schemeColor, srgbColor, prstColor, context, colorMap);
	}

	public static Color getColorFromSolidFill(CTSolidColorFillProperties solidFill, DocumentProperties context, HashMap<String, String> colorMap) {
		return DocumentColorResolver.getColorFromSolidFill(solidFill, context, colorMap);
	}

	/**
	 * The fully qualified type keeps this SpreadsheetML CTColor apart from the imported
	 * WordprocessingML CTColor taken by getColor above.
	 */
	public static Color convertCtColor(org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor ctColor, ThemesTable themesTable) {
		return DocumentColorResolver.convertCtColor(ctColor, themesTable);
	}

	public static Color convertXssfColor(XSSFColor xColor) {
		return DocumentColorResolver.convertXssfColor(xColor);
	}

	/**
	 * The base color and the XML object holding its transformations go to
	 * ThemeColorResolver.applyTransforms unchanged.
	 */
	public static Color applyColorTransforms(Color base, XmlObject transformations) {
		return ThemeColorResolver.applyTransforms(base, transformations);
	}

	/**
	 * The run font is passed along with the text, so the translation can depend on the font that
	 * will draw it.
	 */
	public static String translateSymbolFontCharacters(String text, RenderFont font) {
		return SymbolFontTranslator.translate(text, font);
	}

	public static Rectangle2D getNormedBounds(Rectangle2D rectangle) {
		return RectangleGeometry.normalize(rectangle);
	}

	/**
	 * Formatter lookup by pattern string goes to WordFormatResolver, the helper that shares
	 * defaultPattern and dateEnd with this class.
	 */
	public static Format getFormaterForPattern(String pattern) {
		return WordFormatResolver.getFormatter(pattern);
	}
}
