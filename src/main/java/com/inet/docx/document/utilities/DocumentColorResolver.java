package com.inet.docx.document.utilities;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.paragraph.ParagraphData;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPercentage;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveFixedPercentage;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSRgbColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSchemeColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTSolidColorFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STSchemeColorVal;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHighlight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

final class DocumentColorResolver {
	/**
	 * Keys are matched case-sensitively. getColorFrom also looks preset DrawingML colors up here,
	 * so a preset name not listed resolves to null.
	 */
	private static final Map<String, Color> NAMED_TEXT_BACKGROUND_COLORS = initColors();

	private DocumentColorResolver() {
	}

	private static Map<String, Color> initColors() {
		HashMap<String, Color> result = new HashMap<>();
		result.put("aqua", new Color(0, 255, 255));
		result.put("black", Color.BLACK);
		result.put("blue", Color.BLUE);
		result.put("cyan", Color.CYAN);
		result.put("darkBlue", new Color(0, 0, 139));
		result.put("darkCyan", new Color(0, 139, 139));
		result.put("darkGray", new Color(169, 169, 169));
		result.put("darkGreen", new Color(0, 100, 0));
		result.put("darkMagenta", new Color(139, 0, 139));
		result.put("darkRed", new Color(139, 0, 0));
		result.put("darkYellow", new Color(139, 139, 0));
		result.put("green", Color.GREEN);
		result.put("lightGray", new Color(211, 211, 211));
		result.put("magenta", Color.MAGENTA);
		result.put("red", Color.RED);
		result.put("silver", new Color(192, 192, 192));
		result.put("white", Color.WHITE);
		result.put("yellow", Color.YELLOW);
		return result;
	}

	/**
	 * get a color object with given name
	 *
	 * @param color color name
	 * @return color
	 */
	static Color getColorByName(String color) {
		// Returns null for any name not in the table.
		return NAMED_TEXT_BACKGROUND_COLORS.get(color);
	}

	/**
	 * get a color object for the highlight text color
	 *
	 * @param highlight the {@link CTHighlight}
	 * @return color of CTHighlight
	 */
	static Color getColorByName(CTHighlight highlight) {
		// Same lookup, using the enum's string form. A null result means no highlight color
		// applies.
		return NAMED_TEXT_BACKGROUND_COLORS.get(highlight.xgetVal().getStringValue());
	}

	/**
	 * get a color value from given string
	 *
	 * @param colorString String representation of the color, could be "auto" or a color hex code.
	 * @param defaultColor color to return if the provided string is "auto" or cannot be resolved.
	 * @return Color of the given string representation.
	 */
	static Color getColorFromString(String colorString, Color defaultColor) {
		// A null string throws inside the try and is caught, so it also yields defaultColor.
		if (!"auto".equals(colorString)) {
			try {
				// Any length other than 3 is read as six hex digits, and characters after the
				// sixth are ignored: "FF8000" gives (255, 128, 0). Shorter strings throw and fall
				// back to defaultColor.
				if (colorString.length() == 3) {
					// short hex color
					int r = Integer.parseInt(colorString.substring(0, 1), 16);
					int g = Integer.parseInt(colorString.substring(1, 2), 16);
					int b = Integer.parseInt(colorString.substring(2, 3), 16);
					return new Color(r, g, b, 255);
				} else {
					// full hex color
					int r = Integer.parseInt(colorString.substring(0, 2), 16);
					int g = Integer.parseInt(colorString.substring(2, 4), 16);
					int b = Integer.parseInt(colorString.substring(4, 6), 16);
					return new Color(r, g, b, 255);
				}
			} catch (Throwable ex) {
				Util.LOGGER.debug("Not supported color. The value is " + colorString);
				return defaultColor;
			}
		} else {
			return defaultColor;
		}
	}

	/**
	 * apply the auto color to the given paragraph elements
	 *
	 * @param paragraph paragraph object
	 * @param backgroundColor given background color
	 */
	static void applyAutoColor(ParagraphData paragraph, Color backgroundColor) {
		// Without a background there is nothing to contrast against, so explicit and auto colors
		// stay untouched.
		if (backgroundColor == null) {
			return;
		}

		List<ParagraphElement> elements = paragraph.getElements();
		for (ParagraphElement element : elements) {
			if (element instanceof TextRowElement) {
				applyAutoColor((TextRowElement)element, backgroundColor);
			}
		}

		// The numbering follows the paragraph's direct font color, not the runs. It gets the
		// contrast color only when that color is unset or the AUTO marker.
		Color fontColor = paragraph.getStyle().getFontColor(); // direct format
		if ((fontColor == null || fontColor == RunRenderInformations.AUTO) && paragraph.getNumbering() != null) {
			paragraph.getNumbering().setAutoColor(getAutoColorForBackground(backgroundColor));
		}
	}

	private static void applyAutoColor(TextRowElement element, Color background) {
		// AUTO is compared by identity, so only the exact RunRenderInformations.AUTO instance
		// counts as auto.
		if (element.getColor() == null || element.getColor() == RunRenderInformations.AUTO) { // run style
			element.setColor(getAutoColorForBackground(background));
		}
	}

	private static Color getAutoColorForBackground(Color background) {
		if (background == null) {
			return Color.BLACK;
		}

		// The flag is true for dark backgrounds. Alpha above 192 with brightness below 130 gives
		// white text, and everything else gives black, including more translucent backgrounds.
		// Pure red scores 125 and gets white; pure green scores 211 and gets black.
		int alpha = background.getAlpha();
		// mostly opaque dark backgrounds get white text
		boolean isLightColor = alpha > 192 && getBrightness(background) < 130;

		return isLightColor ? Color.WHITE : Color.BLACK;
	}

	/**
	 * The weights sum to 1, so the result stays in 0..255: white gives 255, pure blue 66.
	 */
	private static int getBrightness(Color color) {
		// weighted perceived brightness
		return (int)Math
				.sqrt(color.getRed() * color.getRed() * 0.241 + color.getGreen() * color.getGreen() * 0.691 + color.getBlue() * color.getBlue() * 0.068);
	}

	/**
	 * gets color from an java object
	 *
	 * @param value a three byte RGB array
	 * @param defaultValue default to return if the input value could not be resolved.
	 * @return Color from the value
	 */
	static Color getColorFromObject(Object value, Color defaultValue) {
		// Only a three-byte array is accepted; null, strings and other lengths give defaultValue.
		// Bytes are masked because Java bytes are signed, so 0xC0 reads as 192, not -64.
		if (value instanceof byte[]) {
			byte[] bytes = (byte[])value;
			if (bytes.length == 3) {
				return new Color(bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF);
			}
		}

		return defaultValue;
	}

	/**
	 * resolve the color for w:shd element.
	 * <p>
	 * The color is taken from the color value, then from the fill, then from the theme fill. An opaque result gets
	 * the alpha of the shading pattern.
	 *
	 * @param shd the shading pattern, could be null.
	 * @param resolvedColor the color value, "auto" resolves to black.
	 * @param fill the fill value, could be null.
	 * @param themeFill the theme fill name, could be null.
	 * @param themeColors a map of theme colors.
	 * @return the resolved color, can be null.
	 */
	static Color getColor(STShd.Enum shd, Object resolvedColor, Object fill, Object themeFill, HashMap<String, Color> themeColors) {
		Color result = null;

		// Priority is color, then fill, then theme fill. "auto" in the color value short-circuits
		// to black.
		if (resolvedColor != null) {
			if ("auto".equals(resolvedColor)) {
				result = Color.BLACK;
			} else {
				result = getColorFromObject(resolvedColor, null);
			}
		}
		if (result == null && fill != null) {
			result = getColorFromObject(fill, null);
		}
		if (result == null && themeFill != null && themeColors != null) {
			result = themeColors.get(themeFill.toString());
		}

		// A result that already carries alpha, for example from themeColors, keeps it.
		if (shd != null && result != null) {
			// only opaque colors get the shading alpha
			if (result.getAlpha() == 255) {
				// For example, pct25 gives alpha 63.
				result = new Color(result.getRed(), result.getGreen(), result.getBlue(), getAlphaFromShading(shd));
			}
		}

		return result;
	}

	static Color getColor(CTColor ctColor, DocumentProperties documentProperties, Color defaultColor) {
		if (ctColor == null) {
			return defaultColor;
		}

		// A theme color wins over the val attribute. An unknown theme name falls back to val.
		if (ctColor.isSetThemeColor() && documentProperties != null) {
			Color themeColor = documentProperties.getThemeColor(ctColor.getThemeColor().toString());
			if (themeColor != null) {
				return ThemeColorResolver.applyWordTintAndShade(themeColor, ctColor.isSetThemeTint() ? ctColor.getThemeTint() : null,
						ctColor.isSetThemeShade() ? ctColor.getThemeShade() : null);
			}
		}

		Object val = ctColor.getVal();
		// Returns the AUTO marker instance rather than a color, so applyAutoColor can later swap
		// in a contrast color by identity check.
		if ("auto".equals(val)) {
			return RunRenderInformations.AUTO;
		}
		return getColorFromObject(val, defaultColor);
	}

	static Color getShadingFill(CTShd shd, DocumentProperties documentProperties, Color defaultColor) {
		if (shd == null) {
			return defaultColor;
		}

		// A missing pattern is treated as "clear", which returns the fill alone.
		String pattern = shd.getVal() == null ? "clear" : shd.getVal().toString();
		if ("nil".equals(pattern)) {
			// "nil" means no shading: fully transparent black, ARGB 0.
			return new Color(0, true);
		}

		Color fillBackground = getColorFromObject(shd.getFill(), defaultColor);
		if (shd.isSetThemeFill() && documentProperties != null) {
			Color themeFill = documentProperties.getThemeColor(shd.getThemeFill().toString());
			if (themeFill != null) {
				fillBackground = ThemeColorResolver.applyWordTintAndShade(themeFill, shd.isSetThemeFillTint() ? shd.getThemeFillTint() : null,
						shd.isSetThemeFillShade() ? shd.getThemeFillShade() : null);
			}
		}

		// Patterns other than solid and pctNN show only the fill. Those two also need the
		// foreground color.
		if (!"solid".equals(pattern) && !pattern.startsWith("pct")) {
			return fillBackground;
		}

		// The foreground is black when the color attribute is missing or "auto".
		Color fillForeground = getColorFromObject(shd.getColor(), Color.BLACK);
		if (shd.isSetThemeColor() && documentProperties != null) {
			Color themeColor = documentProperties.getThemeColor(shd.getThemeColor().toString());
			if (themeColor != null) {
				fillForeground = ThemeColorResolver.applyWordTintAndShade(themeColor, shd.isSetThemeTint() ? shd.getThemeTint() : null,
						shd.isSetThemeShade() ? shd.getThemeShade() : null);
			}
		}
		if ("solid".equals(pattern)) {
			return fillForeground;
		}

		// percent is in tenths of a percent. pct12 means 12.5% and becomes 125; pct25 becomes 250
		// through the default branch.
		int percent;
		switch (pattern) {
		case "pct12":
			percent = 125;
			break;
		case "pct37":
			percent = 375;
			break;
		case "pct62":
			percent = 625;
			break;
		case "pct87":
			percent = 875;
			break;
		default:
			percent = Integer.parseInt(pattern.substring(3)) * 10;
		}
		// Scales percent to 0..255 with rounding: 250 gives (63750 + 500) / 1000 = 64, leaving 191
		// for the background. The +127 below rounds the blend, so pct50 black over white gives 127
		// per channel.
		int fillWeight = (percent * 255 + 500) / 1000;
		int backgroundWeight = 255 - fillWeight;
		// With no fill, the pattern is blended over white.
		Color base = fillBackground == null ? Color.WHITE : fillBackground;
		return new Color((fillForeground.getRed() * fillWeight + base.getRed() * backgroundWeight + 127) / 255,
				(fillForeground.getGreen() * fillWeight + base.getGreen() * backgroundWeight + 127) / 255,
				(fillForeground.getBlue() * fillWeight + base.getBlue() * backgroundWeight + 127) / 255,
				(fillForeground.getAlpha() * fillWeight + base.getAlpha() * backgroundWeight + 127) / 255);
	}

	/**
	 * Resolves the border color of a CT_Border.
	 *
	 * @param border the border element
	 * @param themeColorMap a map of theme colors
	 * @param defaultColor the default color to return if the border itself is null or its color cannot be resolved.
	 * @return a valid java color
	 */
	static Color getBorderColor(CTBorder border, HashMap<String, Color> themeColorMap, Color defaultColor) {
		if (border == null) {
			return defaultColor;
		}
		// Same precedence as for text colors, except that "auto" resolves to black here instead of
		// the AUTO marker.
		if (border.isSetThemeColor() && themeColorMap != null) {
			String themeName = border.getThemeColor().toString();
			Color themeColor = themeColorMap.get(themeName);
			if (themeColor != null) {
				return ThemeColorResolver.applyWordTintAndShade(themeColor, border.isSetThemeTint() ? border.getThemeTint() : null,
						border.isSetThemeShade() ? border.getThemeShade() : null);
			}
		}

		Object val = border.getColor();
		if ("auto".equals(val)) {
			return Color.BLACK;
		}
		return getColorFromObject(val, defaultColor);
	}

	/*
	 * Returns a scheme, RGB or preset color. The scheme color is used if set, otherwise the RGB color, otherwise the
	 * preset color.
	 *
	 * @param schemeColor The DrawingML scheme color element
	 * @param srgbColor The DrawingML RGB color element
	 * @param prstColor The DrawingML preset color element
	 * @return a Color, can be null.
	 */
	static Color getColorFrom(CTSchemeColor schemeColor, CTSRgbColor srgbColor, CTPresetColor prstColor,
			DocumentProperties context, HashMap<String, String> colorMap) {
		Color result = null;
		if (schemeColor != null) {
			STSchemeColorVal.Enum val = schemeColor.getVal();
			String str = val == null ? null : val.toString();
			// Scheme names are first mapped through colorMap when it has an entry. Without a
			// context there is no theme, and the result is null.
			if ((colorMap != null) && (colorMap.get(str) != null)) {
				str = colorMap.get(str);
			}
			result = context != null ? context.getThemeColor(str) : null;
			if (result != null) {
				result = ThemeColorResolver.applyTransforms(result, schemeColor);
			}
		} else if (srgbColor != null) {
			byte[] rgb = srgbColor.getVal();
			// Only the first three bytes are used.
			if (rgb != null && rgb.length >= 3) {
				result = new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
				result = ThemeColorResolver.applyTransforms(result, srgbColor);
			}
		} else if (prstColor != null && prstColor.getVal() != null) {
			result = NAMED_TEXT_BACKGROUND_COLORS.get(prstColor.getVal().toString());
		}
		return result;
	}

	/*
	 * Gets the solid fill color from a drawingML object fill element.
	 *
	 * @param solidFill the solid fill element, could be null
	 * @param context the document properties with the theme colors
	 * @param colorMap aliases for scheme color names
	 * @return a Color, can be null.
	 */
	static Color getColorFromSolidFill(CTSolidColorFillProperties solidFill, DocumentProperties context, HashMap<String, String> colorMap) {
		if (solidFill == null) {
			return null;
		}
		return getColorFrom(solidFill.getSchemeClr(), solidFill.getSrgbClr(), solidFill.getPrstClr(), context, colorMap);
	}

	static Color convertColorLumModandOff(Color baseColor, List<CTPercentage> ctLumListMod, List<CTPercentage> ctLumListOff) {
		if (ctLumListMod.isEmpty() && ctLumListOff.isEmpty()) {
			return baseColor;
		}

		// Only the first entry of each list counts. A missing offset is passed as 0 and a missing
		// modulation as 100000. Values are in thousandths of a percent, so 100000 means 100%.
		int luminaceOff = ctLumListOff.isEmpty() ? 0 : PrimitiveValueCoercion.getInt(ctLumListOff.get(0).getVal());
		int luminaceMod = ctLumListMod.isEmpty() ? 100000 : PrimitiveValueCoercion.getInt(ctLumListMod.get(0).getVal());
		return getColorLumModandOff(baseColor, luminaceMod, luminaceOff);
	}

	static Color convertCtColor(org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor ctColor, ThemesTable themesTable) {
		if (ctColor.isSetTheme()) {
			XSSFColor xColor = themesTable.getThemeColor((short)ctColor.getTheme());
			return convertXssfColor(xColor);
		}
		byte[] rgb = ctColor.getRgb();
		if (rgb != null) {
			// Spreadsheet colors are ARGB with alpha first, so the channels are shifted by one
			// byte. At least four bytes are read.
			return new Color(rgb[1] & 0xFF, rgb[2] & 0xFF, rgb[3] & 0xFF, rgb[0] & 0xFF);
		}
		return null;
	}

	static Color convertXssfColor(XSSFColor xColor) {
		if (xColor != null) {
			if (xColor.isRGB()) {
				byte[] rgb = xColor.getRGB();
				return new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
			} else if (xColor.isAuto()) {
				return Color.BLACK;
			} else {
				// Indexed and themed XSSF colors are not resolved. They are logged and give null.
				Util.LOGGER.error(xColor.getCTColor() + " " + xColor.isIndexed() + " " + xColor.isThemed() + " " + xColor.getARGBHex());
			}
		}
		return null;
	}

	/**
	 * Gets the alpha value for a given shading pattern
	 *
	 * @param pattern the shading pattern
	 * @return the alpha value
	 */
	private static int getAlphaFromShading(STShd.Enum pattern) {
		// Integer division truncates: pct25 gives 6375 / 100 = 63. Any pattern not listed,
		// including solid and clear, stays opaque.
		switch (pattern.toString()) {
		case "pct5":
			return 255 * 5 / 100;
		case "pct10":
			return 255 * 10 / 100;
		case "pct15":
			return 255 * 15 / 100;
		case "pct20":
			return 255 * 20 / 100;
		case "pct25":
			return 255 * 25 / 100;
		case "pct30":
			return 255 * 30 / 100;
		case "pct35":
			return 255 * 35 / 100;
		case "pct40":
			return 255 * 40 / 100;
		case "pct45":
			return 255 * 45 / 100;
		case "pct50":
			return 255 * 50 / 100;
		case "pct55":
			return 255 * 55 / 100;
		case "pct60":
			return 255 * 60 / 100;
		case "pct65":
			return 255 * 65 / 100;
		case "pct70":
			return 255 * 70 / 100;
		case "pct75":
			return 255 * 75 / 100;
		case "pct80":
			return 255 * 80 / 100;
		case "pct85":
			return 255 * 85 / 100;
		case "pct90":
			return 255 * 90 / 100;
		case "pct95":
			return 255 * 95 / 100;
		default:
			return 255;
		}
	}

	/**
	 * Create a {@link Color} darkened by a shade percentage.
	 *
	 * @param color the color to apply the shade
	 * @param ctShade the shade property stored in a {@link CTPositiveFixedPercentage}.
	 * @return the new color with applied shade.
	 */
	private static Color getColorWithShade(Color color, CTPositiveFixedPercentage ctShade) {
		double shadePercentage = PrimitiveValueCoercion.getDouble(ctShade.getVal()) / 100000.0;
		return new Color((int)(color.getRed() * shadePercentage), (int)(color.getGreen() * shadePercentage), (int)(color.getBlue() * shadePercentage));
	}

	/**
	 * Create a {@link Color} with an alpha transparency given as a percentage.
	 *
	 * @param color the color which needs to be applied the alpha transparency
	 * @param ctAlpha the alpha value to apply to the color
	 * @return the new color with the applied alpha.
	 */
	private static Color getColorWithAlpha(Color color, CTPositiveFixedPercentage ctAlpha) {
		int alpha = (int) Math.round((PrimitiveValueCoercion.getDouble(ctAlpha.getVal()) * 255.0) / 100000.0);
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	private static Color getColorLumModandOff(Color baseColor, int lumMod, int lumOff) {
		if (lumMod == 0 && lumOff == 0) {
			return baseColor;
		}

		float[] rgb = baseColor.getRGBColorComponents(null);
		float r = rgb[0];
		float g = rgb[1];
		float b = rgb[2];

		float min = Math.min(r, Math.min(g, b));
		float max = Math.max(r, Math.max(g, b));

		float h = 0;
		if (max == min) {
			h = 0;
		} else if (max == r) {
			h = (60 * (g - b) / (max - min) + 360) % 360;
		} else if (max == g) {
			h = 60 * (b - r) / (max - min) + 120;
		} else if (max == b) {
			h = 60 * (r - g) / (max - min) + 240;
		}

		float l = (max + min) / 2;
		// Luminance is scaled by lumMod and then shifted by lumOff. For example, l 0.5 with lumMod
		// 60000 and lumOff 40000 gives 0.3 + 0.4 = 0.7. The result can leave 0..1, so the channels
		// are clamped below.
		l = ((l * lumMod) / 100000) + (lumOff / 100000f);

		float s = 0;
		if (max != min) {
			s = (max + min) / 2 <= 0.5f ? ((max - min) / (max + min)) : ((max - min) / (2 - max - min));
		}

		h = h % 360.0f;
		h /= 360f;

		float q = 0f;
		float p = 0;

		if (l < 0.5) {
			q = l * (1.0f + s);
		} else {
			q = (l + s) - (s * l);
		}

		p = 2.0f * l - q;

		r = Math.max(0, hueToRgb(p, q, h + (1.0f / 3.0f)));
		g = Math.max(0, hueToRgb(p, q, h));
		b = Math.max(0, hueToRgb(p, q, h - (1.0f / 3.0f)));

		r = Math.min(r, 1f);
		g = Math.min(g, 1f);
		b = Math.min(b, 1f);

		// The base color's alpha is dropped, so the result is always opaque.
		return new Color(r, g, b, 1f);
	}

	private static float hueToRgb(float p, float q, float h) {
		// h is wrapped back into 0..1 once, which covers the ±1/3 offsets applied to a hue already
		// in 0..1.
		if (h < 0) {
			h += 1;
		}

		if (h > 1) {
			h -= 1;
		}

		if (6 * h < 1) {
			return p + ((q - p) * 6 * h);
		}

		if (2 * h < 1) {
			return q;
		}

		if (3 * h < 2) {
			return p + ((q - p) * 6 * ((2.0f / 3.0f) - h));
		}

		return p;
	}
}
