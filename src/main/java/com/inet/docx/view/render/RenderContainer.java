package com.inet.docx.view.render;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container-Implementation for RenderObjects.
 *
 */
public class RenderContainer extends RenderBaseObject {

  private final List<RenderBaseObject> renderObjectList;
  private final String containerType;
  private int size = 0;
  private Shape clip = null;

  /**
   * Create a new RenderContainer.
   *
   * @param renderObjectList The list with render objects.
   * @param typ The type of the render container.
   */
  public RenderContainer( List<RenderBaseObject> renderObjectList, String typ ) {
    // The list is kept, not copied; sorting reorders the caller's list in place.
    this.renderObjectList = renderObjectList;
    this.containerType = typ;
  }

  public void setClip( Shape clip ) {
    this.clip = clip;
  }

  @Nullable Shape getLayerClip() {
    return clip;
  }

  List<RenderBaseObject> getLayerChildren() {
    // The caller may change the list, so the cached size is reset to force a sort on next use.
    size = -1;
    return renderObjectList;
  }

  /**
   * Return the type value of this container.
   * @return the type value of this container.
   */
  public String getContainerType() {
    return containerType;
  }

  /**
   * Returns a copy of the render object list.
   *
   * @return the render object list.
   */
  public List<RenderObject> getRenderObjectList() {
    // Sorted first, then copied, so changes to the result don't reach the container.
    sort();
    return new ArrayList<>( renderObjectList );
  }

  @Override
  public void renderPage( Graphics2D graphics, Rectangle2D imgBounds ) {
    // Without an explicit mode, text is drawn as glyphs.
    renderPage( graphics, imgBounds, TextOutput.GLYPHS );
  }

  @Override
  public void renderPage( @Nonnull Graphics2D graphics, @Nonnull Rectangle2D imgBounds,
                          @Nonnull TextOutput textOutput ) {
    sort();

    // The clip is applied to a child context so it does not leak into the caller's graphics.
    Graphics2D sub = (Graphics2D)graphics.create();
    if( clip != null ) {
      sub.clip( clip );
    }
    try {
      for( RenderBaseObject renderObject : renderObjectList ) {
        renderObject.renderPage( sub, imgBounds, textOutput );
      }
    } finally {
      sub.dispose();
    }
  }

  private void sort() {
    // Sorts only when the size differs from the last sort. Adding or removing objects triggers a
    // sort; changing z orders without a size change does not.
    if( size != renderObjectList.size() ) {
      renderObjectList.sort( Comparator.comparingLong( RenderObject::getzOrder ) );
      size = renderObjectList.size();
    }
  }
}
