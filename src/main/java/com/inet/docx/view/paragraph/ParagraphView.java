/*
 * A laid-out slice of one paragraph: it holds the rows made by layout, its page position and
 * width, and flags for whether the slice starts or ends the paragraph and whether its border joins
 * its neighbours. Height is derived from the rows on first request and then cached, so all rows
 * should be added before anything asks for the height or bounds. For page breaking,
 * getBreakPosition finds the first row that reaches a given height, optionally shifts it under
 * widow/orphan control, and returns that row's start break. collectElements emits the background
 * rectangle and the border drawings ahead of the rows' own elements.
 */
package com.inet.docx.view.paragraph;

import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.AreaObjects;
import com.inet.docx.view.PageElement;
import com.inet.docx.view.drawing.DrawingFactory;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class ParagraphView extends Positionable implements PageElement {

    // CHECKSTYLE:OFF
    private List<ParagraphRow> rows = new ArrayList<>();

    private ParagraphData parentParagraph;

    private double width;

    /**
     * NaN marks the height as not yet computed; getHeight fills it from the rows once and keeps it
     * afterwards.
     */
    private double height = Double.NaN;

    private double tabOrigin;

    /**
     * Both slice flags default to true, so a view counts as the whole paragraph until
     * setSliceBoundaries says otherwise; widow control and the border read them.
     */
    private boolean firstSlice = true;

    private boolean finalSlice = true;

    /**
     * Both join flags are handed unchanged to ParagraphBorder when border drawings are collected.
     */
    private boolean borderGroupJoinedWithPrevious;

    private boolean borderGroupJoinedWithNext;
    // CHECKSTYLE:ON

    @Override
    public @Nonnull Runnable captureLayoutState() {
        // The snapshot covers this view's position and each row present now; the returned Runnable
        // restores its own position first, then each row's, and rows added after capture are not
        // restored.
        Runnable position = super.captureLayoutState();
        List<Runnable> rowStates = rows.stream()
                                       .map(Positionable::captureLayoutState)
                                       .toList();
        return () -> {
            position.run();
            rowStates.forEach(Runnable::run);
        };
    }

    public ParagraphView(ParagraphData parentParagraph, double x, double y, double width) {
        this.parentParagraph = parentParagraph;
        this.setPageX(x);
        this.setPageY(y);
        this.width = width;
    }

    public void setTabOrigin(double tabOrigin) {
        this.tabOrigin = tabOrigin;
    }

    public double getTabOrigin() {
        return tabOrigin;
    }

    public void setSliceBoundaries(boolean firstSlice, boolean finalSlice) {
        this.firstSlice = firstSlice;
        this.finalSlice = finalSlice;
    }

    void resetBorderGroupConnections() {
        borderGroupJoinedWithPrevious = false;
        borderGroupJoinedWithNext = false;
    }

    void joinBorderGroupWithPrevious() {
        borderGroupJoinedWithPrevious = true;
    }

    void joinBorderGroupWithNext() {
        borderGroupJoinedWithNext = true;
    }

    boolean isBorderGroupJoinedWithPrevious() {
        return borderGroupJoinedWithPrevious;
    }

    boolean isBorderGroupJoinedWithNext() {
        return borderGroupJoinedWithNext;
    }

    boolean isFirstSlice() {
        return firstSlice;
    }

    boolean isFinalSlice() {
        return finalSlice;
    }

    @Override
    public void move(double offsetX, double offsetY) {
        super.move(offsetX, offsetY);
        // Rows carry absolute page coordinates, so they shift along; the cached height stays valid
        // because the view top and the row bottoms move by the same offset.
        rows.forEach(row -> row.move(offsetX, offsetY));
    }

    @Override
    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(getPageX(), getPageY(), width, getHeight());
    }

    public boolean hasBorder() {
        return parentParagraph.getBorder() != null;
    }

    @Override
    public double getWidth() {
        return getBounds().getWidth();
    }

    @Override
    public double getBaseline() {
        // A paragraph view reports no baseline of its own.
        return 0;
    }

    public boolean isEmpty() {
        return rows == null || rows.isEmpty();
    }

    public int getRowCount() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    public ParagraphRow getRow(int i) {
        // An out-of-range index yields null instead of an exception.
        if (i < 0 || i >= rows.size()) {
            return null;
        }
        return rows.get(i);
    }

    /**
     * Returns the lowest row bottom measured from this view's top, e.g. a view at y=100 with rows
     * at 100 and 112, each 12 high, gives 124 - 100 = 24.
     */
    private double getRowsHeight() {
        if (rows == null) {
            Util.LOGGER.info("row null " + parentParagraph.getElements().size());
            return 0;
        }
        double endY = 0;
        for (ParagraphRow row : rows) {
            endY = Math.max(endY, row.getPageY() + row.getHeight());
        }
        return endY - getPageY();
    }

    @Override
    public double getHeight() {
        if (Double.isNaN(height)) {
            height = getRowsHeight();
        }
        return height;
    }

    public double getDescent() {
        if (rows != null) {
            // Takes row 0's descent, so at least one row must exist.
            return rows.get(0).getDescent();
        }
        return 0;
    }

    public double getLeading() {
        if (rows != null) {
            return rows.get(0).getLeading();
        }
        return 0;
    }

    public void addRow(ParagraphRow row) {
        rows.add(row);
    }

    public ParagraphPageBreakPosition getBreakPosition(double height) {
        return getBreakPosition(height, true);
    }

    /**
     * Rows are scanned in list order and the first one whose bottom, relative to the view top,
     * reaches the limit decides the break; with the 0.01 tolerance, rows ending at 12 and 24
     * against a height of 24 pick row 1.
     */
    public ParagraphPageBreakPosition getBreakPosition(double height, boolean applyWidowControl) {
        for (int i = 0; i < rows.size(); i++) {
            ParagraphRow row = rows.get(i);
            double localY = row.getPageY() - getPageY();
            double bottomY = localY + row.getHeight();
            if (bottomY >= height - 0.01) {
                int breakRowIndex = applyWidowControl ? adjustBreakForWidowControl(i) : i;
                // Returns the start break of the chosen row; null means every row ends above the
                // limit and the whole view fits.
                return rows.get(breakRowIndex).getStartBreak();
            }
        }
        return null;
    }

    /**
     * Adjusts the row at which a page break is placed so that a single first row is not left alone on the current
     * page and a single last row is not moved alone to the next page.<br>
     * Row-count based implementation of the "Orphan and widow control" option.
     *
     * @param breakRow the index of the first row that does not fit on the current page.
     * @return the index of the row at which the page break is placed.
     */
    private int adjustBreakForWidowControl(int breakRow) {
        // A break at row 0, a one-row paragraph or a paragraph without widow control leaves the
        // index unchanged.
        if (breakRow <= 0 || rows.size() < 2 || !isWidowControlledTextParagraph()) {
            return breakRow;
        }
        if (firstSlice && breakRow == 1) {
            // Orphan rule: only the first row would stay on the current page, so it moves along.
            return 0;
        } else if (finalSlice && rows.size() - breakRow == 1) {
            // Widow rule: only the last row would go to the next page, so one more row moves along.
            // If that would leave a single first row behind, the whole paragraph moves.
            if (firstSlice && breakRow == 2) {
                return 0;
            }
            // E.g. five rows of a final slice breaking at row 4 return 3, so two rows go to the
            // next page.
            return breakRow - 1;
        }
        return breakRow;
    }

    /**
     * Checks whether widow/orphan control may be applied to this paragraph.
     *
     * @return true if the paragraph has the "Widows/Orphans" rule and contains at least one text element, and no break
     *         of type page or column.
     */
    private boolean isWidowControlledTextParagraph() {
        // The paragraph's widow/orphan setting must be on before any element is inspected.
        if (!parentParagraph.isParagraphControl()) {
            return false;
        }
        boolean hasText = false;
        for (ParagraphElement element : parentParagraph.getElements()) {
            if (element.getElementType() == ParagraphElement.ParagraphElementType.Text) {
                hasText = true;
            } else if (element instanceof Break) {
                final Break paragraphBreak = (Break)element;
                final Break.BreakType type = paragraphBreak.getType();
                if (type == Break.BreakType.page || type == Break.BreakType.column) {
                    return false;
                }
            }
        }
        return hasText;
    }

    @Override
    public double getMinKeepTogetherHeight() {
        // First row height plus spacing before, capped at the total, e.g. rows of 12 with a total
        // of 36 and spacing 6 give 18; it needs at least one row.
        int spacing = getSource().getSpacing() != null ? getSource().getSpacing().getBefore() : 0;
        return Math.min(getHeight(), getRow(0).getHeight() + spacing);
    }

    @Override
    public int getSpacingTop(boolean isInsideLeaf) {
        // Spacing before counts only when the caller is inside a leaf; spacing after below has no
        // such condition.
        return (isInsideLeaf && getSource().getSpacing() != null) ? getSource().getSpacing().getBefore() : 0;
    }

    @Override
    public int getSpacingBottom() {
        return getSource().getSpacing() != null ? getSource().getSpacing().getAfter() : 0;
    }

    @Override
    public void collectElements(List<Positionable> elements) {
        Color drawingBackground = parentParagraph.getAreaBackground();
        // The background rectangle covers the full bounds and is emitted only when the view has
        // rows.
        if (getRowCount() > 0 && drawingBackground != null) {
            elements.add(DrawingFactory.createRectangle(getBounds(), drawingBackground));
        }
        if (getRowCount() > 0 && DrawingFactory.hasAnyPrintableSide(parentParagraph.getBorder())) {
            // Border drawings go to a temporary AreaObjects first and are copied into the list
            // with null entries skipped.
            AreaObjects areaDrawings = new AreaObjects();
            // create a paragraph border for this view.
            new ParagraphBorder(this,
                                getPageY(),
                                null,
                                firstSlice,
                                finalSlice,
                                borderGroupJoinedWithPrevious,
                                borderGroupJoinedWithNext).collectElements(areaDrawings);
            for (Drawing drawing : areaDrawings.getDrawingElements()) {
                if (drawing != null) {
                    elements.add(drawing);
                }
            }
        }

        // Row elements are added after background and border in the same list.
        rows.forEach(r -> r.collectElements(elements));
    }

    @Override
    public ParagraphData getSource() {
        return parentParagraph;
    }

    @Override
    public String toString() {
        String toString = "";
        for (ParagraphRow rowElement : rows) {
            toString += rowElement.toString() + " ,";
        }
        return "ParagraphView{" + toString + ", height = " + getHeight() + '}';
    }
}
