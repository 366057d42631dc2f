package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.view.RenderContext;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nullable;

/**
 * Translates a laid-out floating drawing into the wrap exclusion used by its column.
 */
final class AnchorWrapExclusionResolver {

  /** Minimum top and bottom distance between a wrapping drawing and the text. */
  private static final int MINIMUM_VERTICAL_INSET = 20;

  /**
   * Creates an exclusion only for drawings that wrap text.
   *
   * @param drawing the floating drawing whose text wrapping state is evaluated.
   * @param textArea the current horizontal text container.
   * @param context the render context used to calculate the drawing bounds.
   * @param sameParagraph {@code true} if this is the anchor of the paragraph currently being rendered.
   * @return an exclusion, or {@code null} if the drawing does not wrap text.
   */
  @Nullable AnchorWrapExclusion resolve( Drawing drawing, Rectangle2D textArea, RenderContext context,
      boolean sameParagraph ) {
    TextWrapping wrapping = drawing.getTextWrapping();
    if( wrapping == TextWrapping.NONE || wrapping == TextWrapping.NONEONTOP ) {
      return null;
    }

    Shape exactShape = drawing.getCalcBoundsShape( context );
    Rectangle2D exactBounds = exactShape.getBounds2D();
    Shape exclusionShape = exactShape;
    TextWrapping.Side side = TextWrapping.Side.BOTHSIDE;
    // Top-and-bottom spans the full text-area width, so no text remains beside the drawing.
    if( wrapping == TextWrapping.TOPANDBOTTOM ) {
      side = TextWrapping.Side.BOTHSIDE;
      exclusionShape = new Rectangle2D.Double( textArea.getX(), exactBounds.getY(),
          textArea.getWidth(), exactBounds.getHeight() );
    } else if( wrapping == TextWrapping.SQUARE ) {
      side = resolveSide( exactBounds, textArea, drawing.getTextWrappingSide() );
      exclusionShape = new Rectangle2D.Double( exactBounds.getX(), exactBounds.getY(), exactBounds.getWidth(),
          exactBounds.getHeight() );
    } else {
      side = resolveSide( exactBounds, textArea, drawing.getTextWrappingSide() );
    }

    Insets sourceInsets = drawing.getWrappingInsets();
    // Only the top and bottom insets are raised to at least 20. A declared top of 5 becomes 20,
    // while left and right stay as declared.
    Insets insets = new Insets( Math.max( MINIMUM_VERTICAL_INSET, sourceInsets.top ), sourceInsets.left,
        Math.max( MINIMUM_VERTICAL_INSET, sourceInsets.bottom ), sourceInsets.right );
    Area wrapShape = createShapeWithInsets( exclusionShape, insets );
    Rectangle2D bounds = exclusionShape.getBounds2D();
    // The flush flags test the declared insets, not the raised ones: only a declared distance of
    // zero allows a line to sit flush against the edge.
    boolean flushTop = wrapping != TextWrapping.TOPANDBOTTOM && sourceInsets.top == 0;
    boolean sameParagraphFlushBottom = sameParagraph && wrapping == TextWrapping.TOPANDBOTTOM && sourceInsets.bottom == 0;
    // Top-and-bottom drawings are never flush at the top. They are flush at the bottom only for
    // the anchor of the paragraph being rendered.
    boolean flushBottom = (wrapping != TextWrapping.TOPANDBOTTOM || sameParagraphFlushBottom) && sourceInsets.bottom == 0;
    // Only a top-and-bottom drawing of the same paragraph without bottom distance ends at its own bottom edge.
    double flushBottomY = sameParagraphFlushBottom
        ? bounds.getMaxY()
        : bounds.getMaxY() + insets.bottom;
    // THROUGH is the only mode that permits interior openings. SQUARE is the only mode whose
    // bottom check uses the caller's line position.
    return new AnchorWrapExclusion( wrapShape, side, wrapping == TextWrapping.THROUGH,
        bounds.getMinY(), flushBottomY, flushTop, flushBottom,
        wrapping == TextWrapping.SQUARE );
  }

  /**
   * Resolves {@link TextWrapping.Side#LARGEST} against the horizontal space visible in the current text container.
   *
   * @param drawingBounds the drawing bounds.
   * @param containerBounds the area that is available laterally to this paragraph.
   * @param configuredSide the side requested by the wrapping mode.
   * @return the concrete side to apply.
   */
  private TextWrapping.Side resolveSide( Rectangle2D drawingBounds, Rectangle2D containerBounds,
      TextWrapping.Side configuredSide ) {
    if( configuredSide != TextWrapping.Side.LARGEST ) {
      return configuredSide;
    }
    // Negative space is clamped to zero, and a tie resolves to RIGHT. For a container at 0..300
    // and a drawing at 50..150, left is 50 and right is 150, so RIGHT is chosen.
    double leftSpace = Math.max( 0, drawingBounds.getX() - containerBounds.getX() );
    double rightSpace = Math.max( 0, containerBounds.getMaxX() - drawingBounds.getMaxX() );
    return rightSpace >= leftSpace ? TextWrapping.Side.RIGHT : TextWrapping.Side.LEFT;
  }

  /**
   * Dilates the drawing geometry by adding outward translations of the source shape.
   *
   * @param source the drawing boundary.
   * @param insets the required clearance.
   * @return a shape that contains the source and its translations by the insets.
   */
  private Area createShapeWithInsets( Shape source, Insets insets ) {
    // The source is united with its four diagonal translations, applied in steps small enough that
    // neighbouring copies overlap. A 100x50 rectangle at the origin with all insets 20 gets bounds
    // -20..120 by -20..70.
    Area result = new Area( source );
    double remaining = 1;
    while( remaining > 0 && !result.isEmpty() ) {
      Rectangle2D current = result.getBounds2D();
      double f = Math.min( remaining, Math.min( stepFraction( insets.left + insets.right, current.getWidth() ),
          stepFraction( insets.top + insets.bottom, current.getHeight() ) ) );
      Area step = new Area( result );
      addTranslated( result, step, -insets.left * f, -insets.top * f );
      addTranslated( result, step, insets.right * f, -insets.top * f );
      addTranslated( result, step, -insets.left * f, insets.bottom * f );
      addTranslated( result, step, insets.right * f, insets.bottom * f );
      remaining -= f;
    }
    return result;
  }

  private double stepFraction( int totalInset, double extent ) {
    return totalInset <= 0 ? 1 : extent / totalInset;
  }

  private void addTranslated( Area output, Shape source, double dx, double dy ) {
    // A zero translation is skipped because it would only add the source again.
    if( dx != 0 || dy != 0 ) {
      output.add( new Area( AffineTransform.getTranslateInstance( dx, dy ).createTransformedShape( source ) ) );
    }
  }

}
