/*
 * Separates registered floating drawings from the page tree and regroups them into a background
 * layer and a foreground layer. register records which containers belong to anchored drawings,
 * with their background flag and z-order; finish then walks the page objects, removes each
 * recorded container, gives it the clip built from its former ancestors and adds it to the
 * matching layer. Both layers are appended to the page list with z-orders -1 and 1, and the record
 * is cleared, so registration for a page must come before its finish call.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;

import java.awt.Shape;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Owns the page-level classification of emitted floating drawings after the complete page structure is known.
 */
final class PageDrawingLayers {

    /**
     * Keyed by object identity, so only the exact registered container instances are found.
     */
    private final Map<RenderContainer, Layer> anchors = new IdentityHashMap<>();

    void register(RenderContainer container, Drawing drawing) {
        // Unanchored drawings, inline paragraph frames and paragraph-frame text boxes are not
        // recorded and keep their place in the tree.
        if (!drawing.isAnchored() || drawing.isInlineParagraphFrame()
            || (drawing.getContent() instanceof TextBoxShape textBox && textBox.isParagraphFrame())) {
            return;
        }
        anchors.put(container, new Layer(drawing.isBackground(), drawing.getzOrder()));
    }

    void finish(List<RenderBaseObject> pageObjects) {
        List<RenderBaseObject> background = new ArrayList<>();
        List<RenderBaseObject> foreground = new ArrayList<>();
        // Extraction runs before the layers are appended, so the new layer containers are never
        // scanned.
        extract(pageObjects, null, background, foreground);
        appendLayer(pageObjects, background, "page-background-drawings", -1L);
        appendLayer(pageObjects, foreground, "page-foreground-drawings", 1L);
        // Clearing leaves the map empty for the next page.
        anchors.clear();
    }

    private void extract(List<RenderBaseObject> objects, @Nullable Area inheritedClip,
                         List<RenderBaseObject> background, List<RenderBaseObject> foreground) {
        Iterator<RenderBaseObject> iterator = objects.iterator();
        while (iterator.hasNext()) {
            RenderBaseObject object = iterator.next();
            if (!(object instanceof RenderContainer container)) {
                continue;
            }
            // The clip combines every ancestor clip on the path with this container's own.
            Area clip = intersectClips(inheritedClip, container.getLayerClip());
            Layer layer = anchors.get(container);
            if (layer != null) {
                // Removal goes through the iterator so the list can change during the walk; the
                // list must be modifiable.
                iterator.remove();
                // The accumulated clip is set on the container because it no longer sits under the
                // ancestors that clipped it.
                container.setClip(clip);
                container.setzOrder(layer.order());
                (layer.background() ? background : foreground).add(container);
                continue;
            }

            String type = container.getContainerType();
            // Header, footer, drawing and textboxconent containers are not searched, so registered
            // containers inside them stay where they are.
            if ("header".equals(type) || "footer".equals(type) || "drawing".equals(type)
                || "textboxconent".equals(type)) {
                continue;
            }
            extract(container.getLayerChildren(), clip, background, foreground);
        }
    }

    private static @Nullable Area intersectClips(@Nullable Area inheritedClip, @Nullable Shape localClip) {
        // The inherited area is copied so intersecting never changes the Area that the caller
        // passes to sibling containers.
        Area result = inheritedClip == null ? null : new Area(inheritedClip);
        if (localClip != null) {
            if (result == null) {
                result = new Area(localClip);
            } else {
                result.intersect(new Area(localClip));
            }
        }
        return result;
    }

    private static void appendLayer(List<RenderBaseObject> pageObjects, List<RenderBaseObject> drawings, String name,
                                    long order) {
        // An empty group adds no layer container.
        if (drawings.isEmpty()) {
            return;
        }
        RenderContainer layer = new RenderContainer(drawings, name);
        layer.setzOrder(order);
        pageObjects.add(layer);
    }

    private record Layer(boolean background, long order) {
    }
}
