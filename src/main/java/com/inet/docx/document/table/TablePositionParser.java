/*
 * Derives a table's placement from its tblPr. This is either a floating position with horizontal
 * and vertical anchors from tblpPr, or an in-flow justification from jc. parse takes the last
 * tblpPr and jc children via TablePropertyResolver. A tblpPr with none of the six positioning
 * attributes is logged and treated as in-flow. analyseOffset fills in defaults for missing anchor
 * and alignment values. Position carries the result, and null anchors mean the table is not
 * floating.
 */
package com.inet.docx.document.table;

import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.utilities.Util;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STXAlign;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STYAlign;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor;

final class TablePositionParser {

    private TablePositionParser() {
    }

    /**
     * defaultJustification is returned when tableProperties is null or has no jc, and also for
     * floating tables, whose jc is not read.
     */
    static Position parse(CTTblPr tableProperties, STJcTable.Enum defaultJustification) {
        Anchor horizontalAnchor = null;
        Anchor verticalAnchor = null;
        STJcTable.Enum justification = defaultJustification;

        if (tableProperties != null) {
            CTTblPPr position = TablePropertyResolver.getLastChild(tableProperties, "tblpPr", CTTblPPr.class);
            CTJcTable directJustification = TablePropertyResolver.getLastChild(tableProperties, "jc", CTJcTable.class);
            if (position != null) {
                // Both anchors are built together, so a Position has either two anchors or none.
                if (hasFloatingTablePositionDefinition(position)) {
                    verticalAnchor = analyseOffset(position, true);
                    horizontalAnchor = analyseOffset(position, false);
                }
                else {
                    Util.LOGGER.warn("Invalid OOXML floating-table definition without position data (w:tblpPr). Fallback: in-flow table layout");
                    // A tblpPr without position data is treated like an absent tblpPr, so jc still
                    // applies.
                    justification = directJustification != null ? directJustification.getVal() : defaultJustification;
                }
            }
            else if (directJustification != null) {
                justification = directJustification.getVal();
            }
        }

        return new Position(horizontalAnchor, verticalAnchor, justification);
    }

    /**
     * Missing values fall back to anchor "margin" and to alignment "top" (vertical) or "left"
     * (horizontal); the offset is read with Util.getInt from tblpY or tblpX.
     */
    private static Anchor analyseOffset(CTTblPPr position, boolean isVertical) {
        String anchor;
        String align;
        int offSet;
        if (isVertical) {
            STVAnchor.Enum vertAnchor = position.getVertAnchor();
            anchor = vertAnchor != null ? vertAnchor.toString() : "margin";
            STYAlign.Enum ySpec = position.getTblpYSpec();
            // Without tblpYSpec, a non-empty tblpY attribute makes the vertical alignment
            // "absolute"; the horizontal side has no such fallback.
            align = ySpec != null ? ySpec.toString() : (hasText(Util.readStringAttribute(position, "tblpY")) ? "absolute" : "top");
            offSet = Util.getInt(position.getTblpY());
        }
        else {
            STHAnchor.Enum horzAnchor = position.getHorzAnchor();
            anchor = horzAnchor != null ? horzAnchor.toString() : "margin";
            STXAlign.Enum xSpec = position.getTblpXSpec();
            align = xSpec != null ? xSpec.toString() : "left";
            offSet = Util.getInt(position.getTblpX());
        }
        return new Anchor(anchor, align, offSet, false, isVertical);
    }

    /**
     * Reads the raw attribute strings, so an attribute with an empty value does not make the table
     * floating.
     */
    private static boolean hasFloatingTablePositionDefinition(CTTblPPr position) {
        if (position == null) {
            return false;
        }
        return hasText(Util.readStringAttribute(position, "vertAnchor"))
                || hasText(Util.readStringAttribute(position, "horzAnchor"))
                || hasText(Util.readStringAttribute(position, "tblpYSpec"))
                || hasText(Util.readStringAttribute(position, "tblpXSpec"))
                || hasText(Util.readStringAttribute(position, "tblpY"))
                || hasText(Util.readStringAttribute(position, "tblpX"));
    }

    private static boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Immutable result of parse, the only code that creates it; justification can be null if the
     * default passed in was null.
     */
    static final class Position {

        private final Anchor horizontalAnchor;
        private final Anchor verticalAnchor;
        private final STJcTable.Enum justification;

        private Position(Anchor horizontalAnchor, Anchor verticalAnchor, STJcTable.Enum justification) {
            this.horizontalAnchor = horizontalAnchor;
            this.verticalAnchor = verticalAnchor;
            this.justification = justification;
        }

        Anchor getHorizontalAnchor() {
            return horizontalAnchor;
        }

        Anchor getVerticalAnchor() {
            return verticalAnchor;
        }

        STJcTable.Enum getJustification() {
            return justification;
        }
    }

}
