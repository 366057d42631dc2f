package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.table.TableData;
import com.inet.docx.layout.LayoutArea;
import com.inet.docx.layout.LayouterResult;
import com.inet.docx.layout.TableLayouter;
import com.inet.docx.view.DefaultRenderContext;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.AbstractDrawingElement;
import com.inet.docx.view.drawing.BorderLineExternalWidths;
import com.inet.docx.view.drawing.DrawingElement;
import com.inet.docx.view.table.TableView;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Drawing element containing a nested Table
 */
public class TablePanel extends AbstractDrawingElement {

    private TableData data;
    private TableView tableView = null;
    /**
     * Constructor
     *
     * @param tData Nested table data
     * @param position bounds of the element
     * @param angle rotation of the element
     * @param scaleX horizontal scale factor
     * @param scaleY vertical scale factor
     */
    public TablePanel(TableData tData, Rectangle2D position, double angle, double scaleX, double scaleY) {
        super(position, angle, scaleX, scaleY);
        data = tData;
    }

    /**
     * Returns the {@link TableView} for this panel
     *
     * @param rc Global render context
     * @return TableView for this panel
     */
    public TableView getView(RenderContext rc) {
        // The layout runs only once. Later calls return the cached view even with a different
        // context or a moved position.
        if (tableView == null) {
            TableLayouter layouter = new TableLayouter(data);
            double x = getPosition().getX();
            double y = getPosition().getY();
            // The origin comes from getPosition(), but the size comes from the bounding box of the
            // bounds shape.
            LayoutArea content = new LayoutArea(x, y, getBoundsShape().getBounds2D().getWidth(), getBoundsShape().getBounds2D().getHeight(), true);
            // The parameter is reassigned locally, so the caller's context is wrapped as a text
            // box context and is not itself modified.
            rc = new DefaultRenderContext(rc.getDocumentProperties(), rc.getPageLayout(), rc, RenderContext.CONTEXT_TYPE.textBox);
            LayouterResult<TableView> layouterResult = layouter.doLayouter(null, null, content, rc, null, true);
            tableView = layouterResult.getPageView();
        }
        return tableView;
    }

    /** {@inheritDoc} */
    @Override
    public @Nonnull List<DrawingElement> getElements() {
        // A new empty list on every call; the nested table is reached through getView, not as
        // child elements.
        return new ArrayList<>();
    }

    @Override
    public BorderLineExternalWidths getBorderLineExternalWidths() {
        return data.getBorderLineExternalWidths();
    }

}
