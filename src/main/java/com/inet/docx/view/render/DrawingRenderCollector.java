/*
 * Turns Drawing positionables into render containers along two paths. collectPositionableDrawing
 * lets the structure builder build a container for the single drawing, sets its z-order from the
 * wrapping mode and registers it with the traversal collector as a page drawing. collectDrawing
 * works out the drawing's page position from its anchors, or keeps its stored text-flow position,
 * adds a "drawing" container to the element list and hands the content to the traversal collector
 * under a transform translated to that position.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.drawing.BorderLineExternalWidths;
import com.inet.docx.view.drawing.DrawingElement;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Converts page-level and nested drawing positionables into render containers.
 */
final class DrawingRenderCollector {

    private final RenderStructureBuilder structureBuilder;
    private final RenderTraversalCollector traversalCollector;

    DrawingRenderCollector(RenderStructureBuilder structureBuilder, RenderTraversalCollector traversalCollector) {
        this.structureBuilder = structureBuilder;
        this.traversalCollector = traversalCollector;
    }

    void collectPositionableDrawing(RenderPage renderPage, Drawing drawing, ArrayList<RenderBaseObject> elementList,
            AffineTransform transformation) {
        RenderContainer container = structureBuilder.collectDrawingElements(renderPage, elementList,
                Collections.singletonList(drawing), "drawing", transformation);
        // The drawing's own z-order is the default; a background drawing with NONE wrapping drops
        // to 0, and NONEONTOP rises to Long.MAX_VALUE so it sorts above any other order.
        container.setzOrder(drawing.getzOrder());
        switch (drawing.getTextWrapping()) {
        case NONE:
            if (drawing.isBackground()) {
                container.setzOrder(0);
            }
            break;
        case NONEONTOP:
            container.setzOrder(Long.MAX_VALUE);
            break;
        default:
            break;
        }
        // Registration happens after the z-order is final, so the collector sees the adjusted
        // value.
        traversalCollector.registerPageDrawing(container, drawing);
    }

    void collectDrawing(RenderPage renderPage, Drawing drawing, ArrayList<RenderBaseObject> elementList,
            AffineTransform transform) {

        final PageProperties pageProps = renderPage.getPageLayout();
        Anchor anchorHorizontal = drawing.getAnchorHorizontal();
        Anchor anchorVertical = drawing.getAnchorVertical();

        // Parity uses the page number within the section, e.g. 3 counts as odd; it feeds the size
        // and anchor calculations below.
        final boolean isOddPage = renderPage.getInSectionPageNumber() % 2 != 0;
        BorderLineExternalWidths borderExternals = drawing.getBorderLineExternalWidths();

        // Drawings anchored in a table cell and inline paragraph frames keep their stored text-flow position
        // instead of being positioned by their anchors.
        boolean hasStoredTextFlowPosition = drawing.isTableCellAnchorResolved() || drawing.isInlineParagraphFrame();

        // An anchor gets the computed width, the current page X, the page parity and the border
        // line widths; with no anchor or a stored position the page X is used as is.
        double drawingX = !hasStoredTextFlowPosition && anchorHorizontal != null
                                                                                ? anchorHorizontal.getPositionValue(pageProps,
                                                                                                                    drawing.getWidthValue()
                                                                                                                           .calculateValue(pageProps,
                                                                                                                                           isOddPage),
                                                                                                                    drawing.getPageX(),
                                                                                                                    isOddPage,
                                                                                                                    borderExternals)
                                                                                : drawing.getPageX();

        if (!hasStoredTextFlowPosition) {
            // The collision offset is added whenever the position is not a stored text-flow one,
            // including when there is no horizontal anchor.
            drawingX += drawing.getHorizontalCollisionOffset();
        }

        // Same resolution as X, using the computed height and page Y.
        double drawingY = !hasStoredTextFlowPosition && anchorVertical != null
                                                                               ? anchorVertical.getPositionValue(pageProps,
                                                                                                                 drawing.getHeightValue()
                                                                                                                        .calculateValue(pageProps,
                                                                                                                                        isOddPage),
                                                                                                                 drawing.getPageY(),
                                                                                                                 isOddPage,
                                                                                                                 borderExternals)
                                                                               : drawing.getPageY();

        if (!hasStoredTextFlowPosition) {
            drawingY += drawing.getVerticalCollisionOffset();
        }

        // Without content nothing is added, not even an empty container.
        if (drawing.getContent() != null) { // content can be null
            ArrayList<RenderBaseObject> drawingChildren = new ArrayList<>();
            RenderContainer drawingContainer = new RenderContainer(drawingChildren, "drawing");
            drawingContainer.setzOrder(drawing.getzOrder());
            // The container goes into the list before its children exist; the children list is
            // filled later by the traversal collector through the same reference.
            elementList.add(drawingContainer);

            // translate from twips to points
            AffineTransform newTransform = new AffineTransform(transform);
            // Dividing by 20 maps twips to points, e.g. 1440 twips become 72 points; concatenating
            // applies this translation before the inherited transform.
            newTransform.concatenate(new AffineTransform(1, 0, 0, 1, drawingX / 20.0,
                                                         drawingY / 20.0));

            DrawingElement content = drawing.getContent();
            // Width and height are pushed into the content before traversal so the elements lay
            // out at the drawing's computed size.
            content.setHeight(drawing.getHeightValue().calculateValue(pageProps, isOddPage));
            content.setWidth(drawing.getWidthValue().calculateValue(pageProps, isOddPage));
            traversalCollector.collectDrawingElement(renderPage, content, drawingChildren, newTransform);
        }
    }
}
