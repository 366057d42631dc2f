/*
 * Computes where paragraph text may flow once anchored drawings are taken into account.
 * getFreeTextArea turns the anchor manager's drawings into wrap exclusions wrapped in a
 * ParagraphFlowArea. calculateLine cuts one text row out of such an area and applies that area's
 * exclusions for the line. getTextAreas then breaks the resulting row shape into left-to-right
 * rectangles that text can fill.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.AreaObjects;
import com.inet.docx.view.RenderContext;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Resolves drawing occupied areas and the free text areas that remain for paragraph layout.
 */
final class ParagraphTextAreaResolver {

  /**
   * Creates the text row area for one line boundary.
   */
  Area calculateLine( Area textArea, Rectangle2D startRectangle, double yOffset, double textHeight, double startOffsetX, boolean layoutRightToLeft, AnchorWrapExclusion.LineReference lineReference ) {
    // For left-to-right layout the start offset moves the left edge; for right-to-left x stays and
    // the reduced width trims the offset from the right edge instead, so x=0, width=100, offset=10
    // gives 10..100 or 0..90.
    double startX = layoutRightToLeft ? startRectangle.getX() : startRectangle.getX() + startOffsetX;
    Rectangle2D rect = new Rectangle2D.Double( startX, startRectangle.getY() + yOffset, startRectangle.getWidth() - startOffsetX, textHeight );

    Area startLine = new Area( Util.getNormedBounds( rect ) );
    // Clipping to textArea keeps the row inside the paragraph shape before any flow-area
    // exclusions for this line reference are removed.
    startLine.intersect( textArea );
    if( textArea instanceof ParagraphFlowArea flowArea ) {
      flowArea.applyExclusions( startLine, lineReference );
    }

    return startLine;
  }

  /**
   * Returns the free region inside a paragraph text area after subtracting occupied drawing areas.
   */
  Area getFreeTextArea( Rectangle2D textArea, AnchorManager anchors, RenderContext renderContext, boolean rightToLeft, Set<Drawing> paragraphAnchors ) {
    AreaObjects ao = new AreaObjects();

    // Without an anchor manager no drawings are collected, so the returned flow area has no
    // exclusions.
    if( anchors != null ) {
      //resolve overlapping anchors
      anchors.resolveShapeOverlaps( renderContext );

      anchors.getElements( ao );
    }

    List<Drawing> interruptedText = ao.getDrawingElements();

    List<AnchorWrapExclusion> occupiedAreas = new ArrayList<>();
    AnchorWrapExclusionResolver wrapExclusionResolver = new AnchorWrapExclusionResolver();
    for( Drawing d : interruptedText ) {
      // paragraphAnchors must be non-null whenever drawings exist; drawings for which the resolver
      // returns null take no space.
      AnchorWrapExclusion exclusion = wrapExclusionResolver.resolve( d, textArea, renderContext, paragraphAnchors.contains( d ) );
      if( exclusion != null ) {
        occupiedAreas.add( exclusion );
      }
    }

    return new ParagraphFlowArea( textArea, occupiedAreas );
  }

  /**
   * Splits the given <code>textLine</code> into the rectangles of its free text areas.
   */
  List<Rectangle2D> getTextAreas( Area textLine ) {
    List<Rectangle2D> freeTextLineAreas = new ArrayList<>();
    // XOR of the bounds with the row leaves only the holes; for a row spanning 0..100 with holes
    // at 20..30 and 60..70, the holes' bounds are 20..70, r1 becomes 0..20 and r2 becomes 70..100.
    Area temporaryNonText = new Area( textLine.getBounds2D() );
    temporaryNonText.exclusiveOr( textLine );
    if( temporaryNonText.getBounds2D().getWidth() == 0 ) {
      if( textLine.getBounds2D().getWidth() > 0 ) {
        freeTextLineAreas.add( textLine.getBounds2D() );
      }
    } else {
      Area temporarySelection = new Area( temporaryNonText.getBounds2D() );
      // XOR of the holes' bounds with the holes gives the free parts between the outer holes,
      // 30..60 in that example, which are split again by recursion.
      temporarySelection.exclusiveOr( temporaryNonText );
      Rectangle2D r1 = new Rectangle2D.Double( textLine.getBounds2D().getX(), textLine.getBounds2D().getY(), temporaryNonText.getBounds2D().getX() - textLine.getBounds2D().getX(), textLine.getBounds2D().getHeight() );
      Rectangle2D r2 = new Rectangle2D.Double( temporaryNonText.getBounds2D().getX() + temporaryNonText.getBounds2D().getWidth(), textLine.getBounds2D().getY(),
          textLine.getBounds2D().getX() + textLine.getBounds2D().getWidth() - temporaryNonText.getBounds2D().getX() - temporaryNonText.getBounds2D().getWidth(), textLine.getBounds2D().getHeight() );

      if( r1.getBounds2D().getWidth() > 0 ) {
        freeTextLineAreas.add( r1 );
      }

      // The middle is only recursed into when it is non-empty, narrower than the whole row and of
      // full row height; free pieces that cover only part of the row height are dropped.
      if( temporarySelection.getBounds2D().getWidth() != 0 && temporarySelection.getBounds2D().getWidth() != textLine.getBounds2D().getWidth()
          && temporarySelection.getBounds2D().getHeight() == textLine.getBounds2D().getHeight() ) {
        freeTextLineAreas.addAll( getTextAreas( temporarySelection ) );

      }

      if( r2.getBounds2D().getWidth() > 0 ) {
        freeTextLineAreas.add( r2 );
      }
    }
    return freeTextLineAreas;
  }
}
