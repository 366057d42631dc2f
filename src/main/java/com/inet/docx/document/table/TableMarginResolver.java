/*
 * Computes effective cell margins by copying inherited margins and overwriting each side that a
 * tblCellMar or tcMar element sets. The two resolve overloads share the same copy and apply steps,
 * and the result of one call can be passed as parentMargins to the next.
 */
package com.inet.docx.document.table;

import com.inet.docx.document.utilities.Util;

import java.awt.Insets;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;

final class TableMarginResolver {

    private TableMarginResolver() {
    }

    /**
     * Always returns a new Insets; a null parent starts from all zeros and a null directMargins
     * returns just that copy.
     */
    static Insets resolve(Insets parentMargins, CTTblCellMar directMargins) {
        Insets result = copy(parentMargins);
        if (directMargins == null) {
            return result;
        }

        applyVertical(result, directMargins.getTop(), directMargins.getBottom());
        applyHorizontal(result, directMargins.getLeft(), directMargins.getRight(), directMargins.getStart(), directMargins.getEnd());
        return result;
    }

    static Insets resolve(Insets parentMargins, CTTcMar directMargins) {
        Insets result = copy(parentMargins);
        if (directMargins == null) {
            return result;
        }

        applyVertical(result, directMargins.getTop(), directMargins.getBottom());
        applyHorizontal(result, directMargins.getLeft(), directMargins.getRight(), directMargins.getStart(), directMargins.getEnd());
        return result;
    }

    /**
     * Cloning keeps the caller's Insets unchanged when sides are overwritten.
     */
    private static Insets copy(Insets value) {
        return value != null ? (Insets) value.clone() : new Insets(0, 0, 0, 0);
    }

    private static void applyVertical(Insets result, CTTblWidth top, CTTblWidth bottom) {
        if (top != null) {
            result.top = Util.getValueFromWidth(top);
        }
        if (bottom != null) {
            result.bottom = Util.getValueFromWidth(bottom);
        }
    }

    /**
     * start and end are applied after left and right, so when both are given they win. For
     * example, left 100 and start 200 leave result.left at 200.
     */
    private static void applyHorizontal(Insets result, CTTblWidth left, CTTblWidth right, CTTblWidth start, CTTblWidth end) {
        if (left != null) {
            result.left = Util.getValueFromWidth(left);
        }
        if (right != null) {
            result.right = Util.getValueFromWidth(right);
        }
        if (start != null) {
            result.left = Util.getValueFromWidth(start);
        }
        if (end != null) {
            result.right = Util.getValueFromWidth(end);
        }
    }
}
