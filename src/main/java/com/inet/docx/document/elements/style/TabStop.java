package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.view.PageProperties;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPTabAlignment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * Contains the tabstops of a paragraph
 */
public class TabStop {
    /**
     * The origin in twips. Tab positions are relative to it.
     */
    private int startx;

    /**
     * The interval of the implicit tab stops. A value of zero or less disables them.
     */
    private int defaultTabStop;

    private Tab[] tabs = new Tab[0];

    private final boolean tableCell;

    /**
     * create a TabStop with the default tabulator stop.
     *
     * @param startx the cursor position in Twips
     */
    public TabStop(int startx) {
        // 720 twips is half an inch.
        this(startx, 720/*DefaultValue*/);
    }

    /**
     * create a TabStop.
     *
     * @param startx          the cursor position in Twips
     * @param defaultTabStop1 the default tabulator stop position
     */
    public TabStop(int startx, int defaultTabStop1) {
        this(startx, defaultTabStop1, false);
    }

    private TabStop(int startx, int defaultTabStop1, boolean tableCell) {
        this.startx = startx;
        this.defaultTabStop = defaultTabStop1;
        this.tableCell = tableCell;
    }

    public int getStartPosition() {
        return startx;
    }


    /**
     * create a TabStop for the paragraph.
     * @param documentProperties the settings of the document
     * @param properties the properties of the current page.
     * @param tabStop the tabulator of the paragraph.
     * @param indent the indentation
     */
    public TabStop(DocumentProperties documentProperties, PageProperties properties, Tab[] tabStop, Indent indent) {
        this(documentProperties, properties, tabStop, indent, false);
    }

    /**
     * create a TabStop for the paragraph.
     * @param documentProperties the settings of the document
     * @param properties the properties of the current page.
     * @param tabStop the tabulator of the paragraph.
     * @param indent the indentation
     * @param tableCell true when the paragraph is part of a table cell
     */
    public TabStop(DocumentProperties documentProperties, PageProperties properties, Tab[] tabStop, Indent indent,
                   boolean tableCell) {
        this(properties.getMarginLeft(), documentProperties.getSettings().getDefaultTabStop(), tableCell);
        // A tab stop is inserted at the left indent only when the hanging indent is nonzero.
        int offsetX = indent == null ? 0 : indent.getHanging() == 0 ? 0 : indent.getLeft();

        // Used as given when there is no hanging indent. It is iterated later, so it must not be
        // null.
        tabs = tabStop;
        if (offsetX != 0) {
            // need to include a tabstop for hangingIdent
            List<Tab> tabList = new ArrayList<Tab>();
            boolean wasAdded = false;
            // Inserts the indent stop before the first tab at or after it, which keeps ascending
            // order for a sorted array. A text tab already at that exact position makes the
            // insertion unnecessary, but a bar tab does not, because bar tabs are skipped when
            // searching.
            for (Tab tab : tabs) {
                if (!wasAdded && tab.getPosition() >= offsetX) {
                    wasAdded = true;
                    if (tab.getPosition() != offsetX || tab.getTabStyle() == STTabJc.BAR) {
                        tabList.add(new Tab(offsetX));
                    }
                }
                tabList.add(tab);
            }
            // Every tab lies left of the indent, so the indent stop goes last.
            if (!wasAdded) {
                tabList.add(new Tab(offsetX));
            }

            // add tabstops from default till pagewidth is reached
            while (defaultTabStop > 0 && properties.getPageWidth() > tabList.get(tabList.size() - 1).getPosition()) {
                int factor = (int) Math.floor((double) tabList.get(tabList.size() - 1).getPosition() / defaultTabStop) + 1;
                tabList.add(new Tab(defaultTabStop * factor));
            }
            tabs = tabList.toArray(new Tab[0]);
        }
    }


    /**
     * Get the text alignment of the next text tab stop.
     *
     * @param x the current X position in the document or the previous tab
     * @return the Alignment based on the current tabs and the default tab value
     */
    public STTabJc.Enum getAligmnent(double x) {
        // In table cells, decimal and num tabs are laid out left-aligned. getDeclaredAlignment
        // still reports the tab's own style.
        Tab tab = findNextTextTab(x);
        if (usesTableCellLeftAlignment(tab)) {
            return STTabJc.LEFT;
        }
        return getDeclaredAlignment(tab);
    }

    public STTabJc.Enum getDeclaredAlignment(double x) {
        return getDeclaredAlignment(findNextTextTab(x));
    }

    private STTabJc.Enum getDeclaredAlignment(Tab tab) {
        return tab == null || tab.getTabStyle() == null ? STTabJc.LEFT : tab.getTabStyle();
    }

    /**
     * Get the next tabstop position that follows the given position.
     *
     * @param x the current X position in the document or the previous tab
     * @return the Position of the tabstop
     */
    public double getNextTabStopPosition(double x) {
        double width = x - startx;

        Tab tab = findNextTextTab(x);
        if (tab != null) {
            // A decimal tab in a table cell jumps to the next default stop after its position.
            // Position 1000 with 720 gives startx + 1440.
            if (usesTableCellDecimalFallback(tab)) {
                return getAutomaticTabAfter(tab.getPosition());
            }
            return startx + tab.getPosition();
        }

        // Without default stops, the position does not advance.
        if (defaultTabStop <= 0) {
            return x;
        }

        // The result is always the next default stop strictly beyond x. For example, startx 1440
        // and x 2000 give width 560, one tab, and 2160.
        int numOfTabs = (int) Math.floor(width / defaultTabStop) + 1;
        return (startx + numOfTabs * defaultTabStop);
    }

    private double getAutomaticTabAfter(int customPosition) {
        if (defaultTabStop <= 0) {
            return startx + customPosition;
        }
        int factor = (int) Math.floor((double) customPosition / defaultTabStop) + 1;
        return startx + factor * defaultTabStop;
    }

    private boolean usesTableCellDecimalFallback(Tab tab) {
        return tableCell && tab != null && tab.getTabStyle() == STTabJc.DECIMAL;
    }

    private boolean usesTableCellLeftAlignment(Tab tab) {
        return usesTableCellDecimalFallback(tab) || (tableCell && tab != null && tab.getTabStyle() == STTabJc.NUM);
    }

    /**
     * Get the text of the next Placeholder that is represented by this TabStop
     *
     * @param x         the current X position in the document or the previous tab
     * @param font      the Font for rendering
     * @param color     the color of the placeholder
     * @param highlight the highlight color
     * @return The placeholder text or null
     */
    public String getPlaceholder(double x, RenderFont font, Color color, Color highlight) {
        Tab tab = findNextTextTab(x);
        // Null when no text tab follows, even if default stops remain.
        return tab != null ? tab.getPlaceholder(font, color, highlight).getText() : null;
    }

    /**
     * Returns the first non-bar tab past the position, which assumes tabs are in ascending order.
     * Right and center positional tabs compare against the absolute x, and all others compare
     * against x relative to startx.
     */
    private Tab findNextTextTab(double x) {
        double width = x - startx;
        for (Tab tab : tabs) {
            if (tab.getTabStyle() != STTabJc.BAR) {
                double comparedPosition = tab.getTabAlign() == STPTabAlignment.RIGHT
                        || tab.getTabAlign() == STPTabAlignment.CENTER ? x : width;
                if (tab.getPosition() > comparedPosition) {
                    return tab;
                }
            }
        }
        return null;
    }
}
