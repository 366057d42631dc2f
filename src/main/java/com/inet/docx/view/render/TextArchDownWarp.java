/*
 * Bends text for the textArchDown preset. apply collects the nonblank RenderText objects in a
 * container, skipping nested drawings and text boxes. It takes the smallest text origin y in the
 * shape's box coordinates as the baseline and attaches one shared warp to every collected text.
 * The constructor samples an arc of the ellipse inscribed in the box and stores the cumulative arc
 * lengths. transform flattens each glyph outline and moves each point along the arc by its
 * horizontal distance from the box center, and along the arc's normal by its distance from the
 * baseline. It then maps the result back into text space.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.style.TextWarp;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deforms glyph outlines along an elliptical arc for the textArchDown preset.
 */
final class TextArchDownWarp {

  /**
   * The arrays hold PATH_SEGMENTS + 1 samples so that both arc endpoints are included; more
   * segments give a finer arc-length lookup.
   */
  private static final int PATH_SEGMENTS = 1024;

  private final AffineTransform pageToBox;
  private final double[] x = new double[PATH_SEGMENTS + 1];
  private final double[] y = new double[PATH_SEGMENTS + 1];
  /**
   * lengths[0] stays 0, and lengths[i] is the arc length from the first sample to sample i, so the
   * array ascends as binarySearch requires.
   */
  private final double[] lengths = new double[PATH_SEGMENTS + 1];
  private final double centerX;
  private final double baseline;
  private final double fontScale;

  /**
   * With adjustment 0, start is π and the sweep is -π. The polar angle then runs from π down to 0
   * through π/2, so the arc goes from the left edge at half height, through the bottom of the box,
   * to the right edge.
   */
  private TextArchDownWarp( AffineTransform pageToBox, double width, double height, double baseline, double fontScale, double adjustment ) {
    this.pageToBox = pageToBox;
    this.centerX = width / 2.0;
    this.baseline = baseline;
    this.fontScale = fontScale;
    double first = Math.PI - adjustment;
    double start = first < 0 ? 3 * Math.PI - adjustment : first;
    double difference = adjustment - start;
    double sweep = 3 * Math.PI / 2 - adjustment > 0 ? difference : difference - 2 * Math.PI;
    sweep = first > 0 ? difference - 2 * Math.PI : sweep;
    sweep = start > 0 && Math.PI / 2 - adjustment > 0 ? difference : sweep;
    sweep = start > 0 ? sweep : -Math.PI;
    for( int index = 0; index <= PATH_SEGMENTS; index++ ) {
      double polar = start + sweep * index / PATH_SEGMENTS;
      // atan2(width·sin, height·cos) turns the polar angle into the ellipse's parametric angle, so
      // each sample lies on the ray from the box center at that polar angle.
      double parameter = Math.atan2( width * Math.sin( polar ), height * Math.cos( polar ) );
      x[ index ] = width / 2 * ( 1.0 + Math.cos( parameter ) );
      y[ index ] = height / 2 * ( 1.0 + Math.sin( parameter ) );
      if( index > 0 ) {
        lengths[ index ] = lengths[ index - 1 ]
                + Math.hypot( x[ index ] - x[ index - 1 ], y[ index ] - y[ index - 1 ] );
      }
    }
  }

  /**
   * Only the textArchDown preset on a box with finite, positive width and height is warped;
   * anything else leaves the texts untouched.
   */
  static void apply( RenderContainer container, TextWarp preset, AffineTransform shapeToPage, double width, double height ) {
    if( !"textArchDown".equals( preset.preset() ) || width <= 0.0 || height <= 0.0 || !Double.isFinite( width )
            || !Double.isFinite( height ) ) {
      return;
    }
    List<RenderText> texts = new ArrayList<>();
    collectTexts( container, texts );
    if( texts.isEmpty() ) {
      return;
    }
    try {
      AffineTransform pageToBox = shapeToPage.createInverse();
      double baseline = Double.POSITIVE_INFINITY;
      for( RenderText text : texts ) {
        // Each text's origin is mapped from text space to page space and then into box space. The
        // smallest y becomes the shared baseline.
        Point2D origin = text.getTransform().transform( new Point2D.Double(), null );
        baseline = Math.min( baseline, pageToBox.transform( origin, null ).getY() );
      }
      Font font = texts.getFirst().getFont();
      // The first text's font sets the scale. For example, a 12 pt font with a line height of 14
      // gives a fontScale of about 0.857, and 1.0 is used if the line height is not positive.
      double cellHeight = font.getLineMetrics( "Hg", new FontRenderContext( null, true, true ) ).getHeight();
      double fontScale = cellHeight > 0.0 ? font.getSize2D() / cellHeight : 1.0;
      TextArchDownWarp warp =
              new TextArchDownWarp( pageToBox, width, height, baseline, fontScale, preset.getArchAdjustment() );
      // A zero-length arc would make every lookup degenerate, so no warp is attached then.
      if( warp.lengths[ PATH_SEGMENTS ] > 0.0 ) {
        texts.forEach( text -> text.setTextWarp( warp ) );
      }
    } catch( NoninvertibleTransformException ignore ) {
      // A non-invertible shape transformation has no usable text baseline mapping.
    }
  }

  /**
   * Recurses into nested containers except the "drawing" and "textboxconent" types, whose texts
   * are left unwarped.
   */
  private static void collectTexts( RenderContainer container, List<RenderText> texts ) {
    for( RenderObject object : container.getRenderObjectList() ) {
      if( object instanceof RenderText text && !text.getText().isBlank() ) {
        texts.add( text );
      } else if( object instanceof RenderContainer nested ) {
        if( !"drawing".equals( nested.getContainerType() )
                && !"textboxconent".equals( nested.getContainerType() ) ) {
          collectTexts( nested, texts );
        }
      }
    }
  }

  /**
   * Flattening in box space with a 0.1 tolerance turns curves into short lines before bending, so
   * only move, line and close segments reach the loop. A non-invertible text transformation
   * returns the glyphs unchanged.
   */
  Shape transform( Shape glyphs, AffineTransform textToPage ) {
    AffineTransform textToBox = new AffineTransform( pageToBox );
    textToBox.concatenate( textToPage );
    try {
      AffineTransform boxToText = textToBox.createInverse();
      PathIterator iterator = glyphs.getPathIterator( textToBox, 0.1 );
      Path2D.Double result = new Path2D.Double( iterator.getWindingRule() );
      double[] coordinates = new double[ 6 ];
      while( !iterator.isDone() ) {
        int segment = iterator.currentSegment( coordinates );
        if( segment == PathIterator.SEG_CLOSE ) {
          result.closePath();
        } else {
          Point2D mapped = map( coordinates[ 0 ], coordinates[ 1 ] );
          boxToText.transform( mapped, mapped );
          if( segment == PathIterator.SEG_MOVETO ) {
            result.moveTo( mapped.getX(), mapped.getY() );
          } else {
            result.lineTo( mapped.getX(), mapped.getY() );
          }
        }
        iterator.next();
      }
      return result;
    } catch( NoninvertibleTransformException exception ) {
      return glyphs;
    }
  }

  /**
   * The box center maps to the arc's midpoint, and each unit of horizontal offset, times
   * fontScale, moves that far along the arc. Clamping the insertion point to 1..PATH_SEGMENTS
   * keeps index - 1 valid, so points beyond either end extend along the first or last segment. The
   * baseline offset runs along the segment's normal (-dy, dx): on a segment heading right, a point
   * 5 units below the baseline with fontScale 1 moves 5 units down.
   */
  private Point2D map( double sourceX, double sourceY ) {
    double distance = lengths[ PATH_SEGMENTS ] / 2.0 + ( sourceX - centerX ) * fontScale;
    int found = Arrays.binarySearch( lengths, distance );
    int index = Math.clamp( found >= 0 ? found : -found - 1, 1, PATH_SEGMENTS );
    double length = lengths[ index ] - lengths[ index - 1 ];
    double fraction = length > 0.0 ? ( distance - lengths[ index - 1 ] ) / length : 0.0;
    double dx = x[ index ] - x[ index - 1 ];
    double dy = y[ index ] - y[ index - 1 ];
    double offset = ( sourceY - baseline ) * fontScale;
    return new Point2D.Double( x[ index - 1 ] + fraction * dx - ( length > 0.0 ? dy * offset / length : 0.0 ),
            y[ index - 1 ] + fraction * dy + ( length > 0.0 ? dx * offset / length : 0.0 ) );
  }
}
