/*
 * Converts OOXML paragraph border, indentation, tab stop, table width and text wrapping elements
 * into the renderer's own model objects. getBorders sends each of the five border edges through
 * getLinePropertiesFromBorder. That method resolves the colour, scales the size to twips and reads
 * the spacing through readBorderSpace. getIndent collects every attribute that is set and merges
 * the result with the parent indent. All methods are static and share no state, so they can be
 * called in any order.
 */
package com.inet.docx.document.utilities;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STWrapText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;

/**
 * Internal border, indentation and tab conversion.
 */
final class BorderParagraphConverter {

	private BorderParagraphConverter() {
	}

	/**
	 * Returns the raw w:w number with no unit conversion; a missing width element gives 0.
	 */
	static int getValueFromWidth(CTTblWidth width) {
		return width != null ? XmlValueReader.getIntValue(width::getW, width, "w:w") : 0;
	}

	/**
	 * A missing border element returns null rather than an empty BorderLines, while each missing
	 * edge inside it becomes LineProperties.EMPTY_LINE.
	 */
	static BorderLines getBorders(CTPBdr pBdr, HashMap<String, Color> themeColors) {
		if (pBdr == null) {
			return null;
		}
		BorderLines retval = new BorderLines();
		retval.setBottomLine(getLinePropertiesFromBorder(pBdr.getBottom(), themeColors));
		retval.setTopLine(getLinePropertiesFromBorder(pBdr.getTop(), themeColors));
		retval.setLeftLine(getLinePropertiesFromBorder(pBdr.getLeft(), themeColors));
		retval.setRightLine(getLinePropertiesFromBorder(pBdr.getRight(), themeColors));
		retval.setBetweenLine(getLinePropertiesFromBorder(pBdr.getBetween(), themeColors));
		return retval;
	}

	/**
	 * The style defaults to "single" when w:val is absent. The colour resolver already gets black
	 * as its default; if it still returns null and the colour attribute is "auto", black is used
	 * here.
	 */
	static LineProperties getLinePropertiesFromBorder(CTBorder borderElement, HashMap<String, Color> themeColors) {
		if (borderElement == null) {
			return LineProperties.EMPTY_LINE;
		}
		int size = 0;
		double space = 0.0;
		String style = "single";
		java.awt.Color color = DocumentColorResolver.getBorderColor(borderElement, themeColors, Color.BLACK);
		if (color == null && "auto".equals(borderElement.getColor())) {
			color = Color.BLACK;
		}
		Object o = borderElement.getVal();
		if (o != null) {
			style = o.toString();
		}

		// The size stays 0 when w:sz is unset. Example: sz 8 becomes 20 twips, a double border
		// then becomes 60 and a triple border 100.
		if (borderElement.isSetSz()) {
			size = convertBorderValueToTwips(XmlValueReader.getIntValue(borderElement::getSz, borderElement, "w:sz"));
			if ("double".equals(style)) {
				size *= 3;
			} else if ("triple".equals(style)) {
				size *= 5;
			}
		}
		if (borderElement.isSetSpace()) {
			space = readBorderSpace(borderElement);
		}
		return new LineProperties(color, style, size, space);
	}

	/**
	 * Spacing is given in points and multiplied by 20 to get twips, so 4 becomes 80. If the schema
	 * type rejects the value, the raw attribute text is parsed as a decimal instead, so "1.5"
	 * yields 30. Text that cannot be parsed, or a missing attribute, gives 0, and each fallback
	 * path logs a warning.
	 */
	private static double readBorderSpace(CTBorder borderElement) {
		try {
			return borderElement.getSpace().doubleValue() * 20;
		} catch (XmlValueOutOfRangeException ex) {
			String rawValue = XmlValueReader.readStringAttribute(borderElement, "space");
			if (rawValue != null) {
				try {
					double fallback = Double.parseDouble(rawValue);
					Util.LOGGER.warn("Invalid OOXML integer value for border space: '" + rawValue
							+ "'. Fallback: parsed decimal border spacing");
					return fallback * 20;
				} catch (NumberFormatException numberEx) {
					Util.LOGGER.warn("Invalid OOXML integer value for border space: '" + rawValue
							+ "'. Fallback: no border spacing");
					return 0;
				}
			}
			Util.LOGGER.warn("Invalid OOXML integer value for border space: '<missing>'. Fallback: no border spacing");
			return 0;
		}
	}

	/**
	 * ctIndent must not be null. Each field stays null unless its attribute is set, and the nulls
	 * go to Indent.mergeIndentInformations together with parentIndent. Twip values are read
	 * through XmlValueReader, while the character-unit values call intValue directly.
	 */
	static Indent getIndent(CTInd ctIndent, Indent parentIndent) {
		Integer left = null;
		Integer right = null;
		Integer start = null;
		Integer rend = null;
		Integer leftChars = null;
		Integer rightChars = null;
		Integer startChars = null;
		Integer endChars = null;
		Integer firstLine = null;
		Integer firstLineChars = null;
		Integer hanging = null;
		Integer hangingChars = null;
		if (ctIndent.isSetLeft()) {
			left = XmlValueReader.getIntValue(ctIndent::getLeft, ctIndent, "w:left");
		}
		if (ctIndent.isSetStart()) {
			start = XmlValueReader.getIntValue(ctIndent::getStart, ctIndent, "w:start");
		}
		if (ctIndent.isSetLeftChars()) {
			leftChars = ctIndent.getLeftChars().intValue();
		}
		if (ctIndent.isSetStartChars()) {
			startChars = ctIndent.getStartChars().intValue();
		}
		if (ctIndent.isSetFirstLine()) {
			firstLine = XmlValueReader.getIntValue(ctIndent::getFirstLine, ctIndent, "w:firstLine");
		}

		if (ctIndent.isSetRight()) {
			right = XmlValueReader.getIntValue(ctIndent::getRight, ctIndent, "w:right");
		}
		if (ctIndent.isSetEnd()) {
			rend = XmlValueReader.getIntValue(ctIndent::getEnd, ctIndent, "w:end");
		}
		if (ctIndent.isSetRightChars()) {
			rightChars = ctIndent.getRightChars().intValue();
		}
		if (ctIndent.isSetEndChars()) {
			endChars = ctIndent.getEndChars().intValue();
		}
		if (ctIndent.isSetHanging()) {
			hanging = XmlValueReader.getIntValue(ctIndent::getHanging, ctIndent, "w:hanging");
		}
		if (ctIndent.isSetFirstLineChars()) {
			firstLineChars = ctIndent.getFirstLineChars().intValue();
		}
		if (ctIndent.isSetHangingChars()) {
			hangingChars = ctIndent.getHangingChars().intValue();
		}

		// The Indent constructor takes right before left, and this argument order follows it.
		return Indent.mergeIndentInformations(
				new Indent(right, left, start, rend, rightChars, leftChars, startChars, endChars, firstLine,
						hanging, firstLineChars, hangingChars),
				parentIndent);
	}

	/**
	 * Builds one Tab per tab stop in document order, and every Tab shares the same fontproperties
	 * object. An empty tab list yields an empty list.
	 */
	static ArrayList<Tab> getTabs(CTTabs ctTab, RenderFont fontproperties) {
		ArrayList<Tab> retval = new ArrayList<Tab>();
		List<CTTabStop> list = ctTab.getTabList();
		for (CTTabStop bar : list) {
			Tab tab = new Tab(bar.getVal(), bar.getLeader(),
					XmlValueReader.getIntValue(bar::getPos, bar, "w:pos"));
			tab.setRenderFont(fontproperties);
			retval.add(tab);
		}
		return retval;
	}

	/**
	 * Returns a new list holding element.clone() of each entry, so changes to the copies do not
	 * touch the source list's elements through this list.
	 */
	static ArrayList<DocumentElement> cloneData(List<DocumentElement> content) {
		ArrayList<DocumentElement> list = new ArrayList<DocumentElement>();
		for (DocumentElement element : content) {
			list.add(element.clone());
		}
		return list;
	}

	/**
	 * Maps the four known wrap values directly. Any other value is logged as an error and falls
	 * back to BOTHSIDE.
	 */
	static com.inet.docx.document.elements.subelements.drawing.TextWrapping.Side getWrappingSide(STWrapText.Enum ref) {
		switch (ref.intValue()) {
			case STWrapText.INT_BOTH_SIDES:
				return TextWrapping.Side.BOTHSIDE;
			case STWrapText.INT_LARGEST:
				return TextWrapping.Side.LARGEST;
			case STWrapText.INT_LEFT:
				return TextWrapping.Side.LEFT;
			case STWrapText.INT_RIGHT:
				return TextWrapping.Side.RIGHT;
		}
		Util.LOGGER.error(
				"The wrapping side is not implemented (not defined). It used The fallback bothside. The current value is "
						+ ref.intValue());
		return TextWrapping.Side.BOTHSIDE;
	}

	/**
	 * w:sz counts eighths of a point, and one eighth of a point is 20/8 = 2.5 twips. The cast
	 * truncates, so sz 3 gives 7.
	 */
	private static int convertBorderValueToTwips(int value) {
		return (int) (value * 2.5);
	}
}
