/*
 * Moves a paragraph's start offset down past anchored drawings on the side that a break's clear
 * setting names. Wrapped drawings from the anchor manager are grown by their wrapping insets and
 * kept when they overlap the text area horizontally and lie on the cleared side. The offset is
 * then raised past any kept box that spans the current start y, repeatedly, until no box moves it
 * further.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.view.AreaObjects;
import com.inet.docx.view.RenderContext;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Calculates the paragraph start offset required by {@code break clear} attributes.
 */
final class ParagraphBreakClearResolver
{

  /**
   * The start y counts as inside a box from its top minus this tolerance up to its bottom minus
   * it, so touching a bottom edge does not block.
   */
  private static final double POSITION_EPSILON = 0.01;

  double resolve( Break.Clear clear, boolean rightToLeft, double startYOffset, Rectangle2D textArea, AnchorManager anchorManager,
                  RenderContext renderContext )
  {
    // With no clear or no anchor manager, the offset is returned unchanged.
    if( clear == Break.Clear.none || anchorManager == null )
    {
      return startYOffset;
    }
    // In right-to-left paragraphs left and right swap; all stays all.
    Break.Clear physicalClear = toPhysicalClear( clear, rightToLeft );
    AreaObjects objects = new AreaObjects();
    anchorManager.getElements( objects );
    List<Rectangle2D> blockingBounds = new ArrayList<>();
    for( Drawing drawing : objects.getDrawingElements() )
    {
      TextWrapping wrapping = drawing.getTextWrapping();
      // Drawings that don't wrap text never force a clear.
      if( wrapping == TextWrapping.NONE || wrapping == TextWrapping.NONEONTOP )
      {
        continue;
      }
      Rectangle2D bounds = drawing.getCalcBoundsShape( renderContext ).getBounds2D();
      Insets insets = drawing.getWrappingInsets();
      Rectangle2D wrappingBounds = new Rectangle2D.Double( bounds.getX() - insets.left, bounds.getY() - insets.top,
                                                          bounds.getWidth() + insets.left + insets.right,
                                                          bounds.getHeight() + insets.top + insets.bottom );
      if( intersectsHorizontally( wrappingBounds, textArea ) && matchesSide( physicalClear, wrappingBounds, textArea ) )
      {
        blockingBounds.add( wrappingBounds );
      }
    }
    double resolvedStartYOffset = startYOffset;
    boolean changed;
    // Repeats because moving below one box can land inside another. Example: boxes spanning
    // offsets 0–50 and 40–90 with a start of 10 give 50, then 90. The offset only grows, so the
    // loop ends.
    do
    {
      changed = false;
      double paragraphStartY = textArea.getY() + resolvedStartYOffset;
      for( Rectangle2D bounds : blockingBounds )
      {
        if( bounds.getMinY() > paragraphStartY + POSITION_EPSILON || bounds.getMaxY() <= paragraphStartY + POSITION_EPSILON )
        {
          continue;
        }
        // The offset is measured from the text area's top: a box bottom at 250 with the text area
        // at y 200 gives 50.
        double requiredOffset = bounds.getMaxY() - textArea.getY();
        if( requiredOffset > resolvedStartYOffset )
        {
          resolvedStartYOffset = requiredOffset;
          changed = true;
        }
      }
    }
    while( changed );
    return resolvedStartYOffset;
  }

  private Break.Clear toPhysicalClear( Break.Clear clear, boolean rightToLeft )
  {
    if( !rightToLeft )
    {
      return clear;
    }
    if( clear == Break.Clear.left )
    {
      return Break.Clear.right;
    }
    if( clear == Break.Clear.right )
    {
      return Break.Clear.left;
    }
    return clear;
  }

  private boolean intersectsHorizontally( Rectangle2D drawingBounds, Rectangle2D textArea )
  {
    return drawingBounds.getMaxX() > textArea.getMinX() && drawingBounds.getMinX() < textArea.getMaxX();
  }

  /**
   * Sides are judged against the text area's center: left catches drawings whose left edge is left
   * of it, and anything else catches drawings whose right edge is right of it, so one wide drawing
   * can match both.
   */
  private boolean matchesSide( Break.Clear clear, Rectangle2D drawingBounds, Rectangle2D textArea )
  {
    if( clear == Break.Clear.all )
    {
      return true;
    }
    if( clear == Break.Clear.left )
    {
      return drawingBounds.getMinX() < textArea.getCenterX();
    }
    return drawingBounds.getMaxX() > textArea.getCenterX();
  }
}
