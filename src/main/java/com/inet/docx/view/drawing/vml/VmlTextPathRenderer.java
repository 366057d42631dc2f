/*
 * Lays out the text of a VML textpath shape as glyph outlines along a baseline and returns them as
 * one geometry. createGlyphOutline builds the baseline as a list of straight segments: either the
 * transformed bottom edge of the source bounds when x-scaling is on, or the flattened first
 * subpath of the transformed shape. It then passes each text row to appendTextRow. That method
 * computes per-glyph scales and start offsets, applies justification and alignment, and places
 * each glyph at the baseline point under its centre, rotated to the local direction and moved
 * along the normal by the row offset. Decoration lines are then stroked along the same baseline,
 * and every position is found by arc length through locate.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.DocumentProperties;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts the supported VML textpath formatting attributes into Java2D glyph geometry.
 */
public final class VmlTextPathRenderer {

  /**
   * Flattening curve tolerance.
   */
  private static final double PATH_FLATNESS = 0.35;

  private VmlTextPathRenderer() {
  }

  /**
   * Creates the fill geometry of the configured text.
   *
   * @param textPath textpath formatting options
   * @param properties document properties used to resolve the requested font
   * @param shapeTransformation creates the absolute target geometry from the source shape
   * @return absolute glyph geometry without any outline stroke
   */
  public static Shape createGlyphOutline( VmlTextPathShape textPath, DocumentProperties properties,
      AffineTransform shapeTransformation ) {
    // The source bounds are taken before transformation; they feed both the lower-boundary
    // baseline and the height used for fit-shape scaling.
    Shape pathShape = textPath.getSimShape().getShape();
    Rectangle2D sourceBounds = pathShape.getBounds2D();
    Shape transformedPath = shapeTransformation.createTransformedShape( pathShape );
    List<PathSegment> segments = textPath.isXScale()
        ? createLowerBoundary( sourceBounds, shapeTransformation )
        : flattenFirstSubPath( transformedPath );
    double pathLength = segments.stream().mapToDouble( PathSegment::length ).sum();
    // A zero-length baseline, such as a degenerate shape or a path of only movetos, yields an
    // empty path; this also guarantees that locate, which reads the last segment, gets a non-empty
    // list.
    if( pathLength <= 0 ) {
      return new GeneralPath();
    }

    Font font = properties.getLayouter( textPath.getTextPathRenderFont() ).getFont();
    if( textPath.isTextKern() ) {
      Map<TextAttribute, Object> attributes = new HashMap<>();
      attributes.put( TextAttribute.KERNING, TextAttribute.KERNING_ON );
      font = font.deriveFont( attributes );
    }
    // A null transform means identity; both flags turn on antialiasing and fractional metrics.
    FontRenderContext fontContext = new FontRenderContext( null, true, true );
    GeneralPath result = new GeneralPath();
    // \R matches any line break, and limit -1 keeps trailing empty rows so they still take up a
    // row slot; for "A\n\nB" there are 3 rows and B lands in slot 2.
    String[] rows = textPath.getText().split( "\\R", -1 );
    // Row spacing is 1.2 times the font size, for example 24 units at size 20, and it is applied
    // as an unscaled offset along the normal.
    double lineHeight = font.getSize2D() * 1.2;
    double fontScale = calculateTransformedHeight( sourceBounds, shapeTransformation );
    for( int sourceRow = 0; sourceRow < rows.length; sourceRow++ ) {
      String row = rows[sourceRow];
      if( row.isEmpty() ) {
        continue;
      }
      // Reverse order flips the slots: with 3 rows, row 0 is drawn in slot 2.
      int targetRow = textPath.isTextReverse() ? rows.length - sourceRow - 1 : sourceRow;
      appendTextRow( result, textPath, font, fontContext, row, segments, pathLength, fontScale,
          targetRow * lineHeight );
    }
    return result;
  }

  private static void appendTextRow( GeneralPath result, VmlTextPathShape textPath, Font font,
      FontRenderContext fontContext, String text, List<PathSegment> segments, double pathLength,
      double fontScale, double rowOffset ) {
    // Small caps lays out uppercase glyphs, while createGlyphScales still checks the original text
    // to find which letters were lowercase.
    String laidOutText = textPath.getTextPathRenderFont().isSmallCaps() ? text.toUpperCase( Locale.ROOT ) : text;
    // With kerning on, layoutGlyphVector is used so that the kerning attribute is applied;
    // otherwise plain createGlyphVector is used.
    GlyphVector glyphVector = textPath.isTextKern()
        ? font.layoutGlyphVector( fontContext, laidOutText.toCharArray(), 0, laidOutText.length(),
            Font.LAYOUT_LEFT_TO_RIGHT )
        : font.createGlyphVector( fontContext, laidOutText );
    int glyphCount = glyphVector.getNumGlyphs();
    if( glyphCount == 0 ) {
      return;
    }
    double[][] scales = createGlyphScales( textPath, text, font, fontContext, glyphVector );
    double[] horizontalScales = scales[0];
    double[] verticalScales = scales[1];
    double[] starts = createGlyphStarts( textPath, glyphVector, horizontalScales );
    // The natural length is the start of the last glyph plus its scaled advance;
    // getGlyphPosition(glyphCount) is the pen position after the last glyph.
    double naturalLength = starts[glyphCount - 1]
        + ( glyphVector.getGlyphPosition( glyphCount ).getX()
            - glyphVector.getGlyphPosition( glyphCount - 1 ).getX() ) * horizontalScales[glyphCount - 1];
    if( naturalLength <= 0 ) {
      return;
    }
    // Fit modes and stretch-justify scale the whole row uniformly along the path, for example path
    // 300 and natural length 150 give pathScale 2; other modes keep 1.
    double pathScale = textPath.isFitPath() || textPath.isFitShape()
        || textPath.getTextAlignment() == VmlTextPathShape.TextAlignment.STRETCH_JUSTIFY
            ? pathLength / naturalLength
            : 1.0;
    // When pathScale stretches the row, pathLength / pathScale equals naturalLength, so the extra
    // space is zero and justification only acts when pathScale is 1.
    applyJustification( textPath, text, glyphVector, starts, naturalLength, pathLength / pathScale );
    // This is recomputed because applyJustification may have moved the entries of starts.
    double layoutLength = starts[glyphCount - 1]
        + ( glyphVector.getGlyphPosition( glyphCount ).getX()
            - glyphVector.getGlyphPosition( glyphCount - 1 ).getX() ) * horizontalScales[glyphCount - 1];
    double alignmentOffset = resolveAlignmentOffset( textPath, layoutLength * pathScale, pathLength );
    double uniformVerticalScale = resolveVerticalScale( textPath, glyphVector, fontScale );

    for( int index = 0; index < glyphCount; index++ ) {
      double glyphStart = glyphVector.getGlyphPosition( index ).getX();
      double glyphEnd = glyphVector.getGlyphPosition( index + 1 ).getX();
      double width = glyphEnd - glyphStart;
      double scaledWidth = width * horizontalScales[index];
      // For example, start 10, scaled width 8, pathScale 2 and offset 0 put the glyph centre at 28
      // along the path.
      double center = alignmentOffset + ( starts[index] + scaledWidth / 2.0 ) * pathScale;
      // The distance is clamped so that glyphs reaching past the path end are placed at its final
      // point.
      PathPosition position = locate( segments, Math.min( center, pathLength ) );
      // This offsets along the normal: with angle 0 the point moves by +rowOffset in y, so later
      // rows sit further down.
      double px = position.x() - Math.sin( position.angle() ) * rowOffset;
      double py = position.y() + Math.cos( position.angle() ) * rowOffset;

      // The steps apply to the glyph in reverse order: shift its origin to zero, scale it, centre
      // it on the point, optionally turn it by -90°, rotate it to the path angle, and move it to
      // the point.
      AffineTransform glyphTransform = new AffineTransform();
      glyphTransform.translate( px, py );
      glyphTransform.rotate( position.angle() );
      if( textPath.isRotateLetters() ) {
        glyphTransform.rotate( -Math.PI / 2.0 );
      }
      glyphTransform.translate( -scaledWidth * pathScale / 2.0, 0.0 );
      glyphTransform.scale( pathScale * horizontalScales[index], uniformVerticalScale * verticalScales[index] );
      glyphTransform.translate( -glyphStart, 0.0 );
      result.append( glyphTransform.createTransformedShape( glyphVector.getGlyphOutline( index ) ), false );
    }
    // Decorations run from the alignment offset to the end of the scaled text, clamped to the path
    // length.
    appendDecorations( result, textPath, segments, alignmentOffset,
        Math.min( pathLength, alignmentOffset + layoutLength * pathScale ), uniformVerticalScale, rowOffset );
  }

  private static void appendDecorations( GeneralPath result, VmlTextPathShape textPath,
      List<PathSegment> segments, double start, double end, double verticalScale, double rowOffset ) {
    double fontSize = textPath.getTextPathRenderFont().getFontSize() * verticalScale;
    // The stroke thickness is one sixteenth of the scaled font size with a floor of 0.5, for
    // example 1.5 at size 24.
    double thickness = Math.max( 0.5, fontSize / 16.0 );
    if( textPath.isUnderline() ) {
      result.append( createDecorationOutline( segments, start, end, rowOffset + fontSize * 0.12, thickness ), false );
    }
    if( textPath.isOverline() ) {
      result.append( createDecorationOutline( segments, start, end, rowOffset - fontSize * 0.85, thickness ), false );
    }
    if( textPath.isLineThrough() ) {
      result.append( createDecorationOutline( segments, start, end, rowOffset - fontSize * 0.32, thickness ), false );
    }
  }

  private static Shape createDecorationOutline( List<PathSegment> segments, double start, double end,
      double normalOffset, double thickness ) {
    GeneralPath center = new GeneralPath();
    double distance = Math.max( 0.0, end - start );
    // A point is sampled about every 2 units, so distance 9 gives 5 intervals and 6 points; zero
    // distance still gives two points.
    int samples = Math.max( 1, (int)Math.ceil( distance / 2.0 ) );
    for( int sample = 0; sample <= samples; sample++ ) {
      double position = start + distance * sample / samples;
      PathPosition point = locate( segments, position );
      double x = point.x() - Math.sin( point.angle() ) * normalOffset;
      double y = point.y() + Math.cos( point.angle() ) * normalOffset;
      if( sample == 0 ) {
        center.moveTo( x, y );
      } else {
        center.lineTo( x, y );
      }
    }
    // Butt caps keep the line from extending past its start and end.
    BasicStroke stroke = new BasicStroke( (float)thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND );
    return stroke.createStrokedShape( center );
  }

  private static double[] createGlyphStarts( VmlTextPathShape textPath, GlyphVector glyphVector,
      double[] horizontalScales ) {
    int glyphCount = glyphVector.getNumGlyphs();
    double[] starts = new double[glyphCount];
    double spacing = textPath.getLetterSpacing();
    // starts[0] stays 0 and each later start adds the previous glyph's scaled advance plus the
    // letter spacing; advances 10 and 12 with spacing 2 give starts 0, 12, 26.
    for( int index = 1; index < glyphCount; index++ ) {
      double width = glyphVector.getGlyphPosition( index ).getX()
          - glyphVector.getGlyphPosition( index - 1 ).getX();
      starts[index] = starts[index - 1] + width * horizontalScales[index - 1] + spacing;
    }
    return starts;
  }

  private static double[][] createGlyphScales( VmlTextPathShape textPath, String text, Font font,
      FontRenderContext fontContext, GlyphVector glyphVector ) {
    int glyphCount = glyphVector.getNumGlyphs();
    double[] horizontalScales = new double[glyphCount];
    double[] verticalScales = new double[glyphCount];
    Arrays.fill( horizontalScales, 1.0 );
    Arrays.fill( verticalScales, 1.0 );
    // The visual height of "H" serves as the cap height that same-letter-heights scales lowercase
    // glyphs toward.
    double capHeight = font.createGlyphVector( fontContext, "H" ).getGlyphVisualBounds( 0 ).getBounds2D().getHeight();
    // Glyphs are paired with characters by index, up to the shorter of the two counts.
    int mappedGlyphs = Math.min( glyphCount, text.length() );
    for( int index = 0; index < mappedGlyphs; index++ ) {
      char character = text.charAt( index );
      if( textPath.getTextPathRenderFont().isSmallCaps() && Character.isLowerCase( character ) ) {
        horizontalScales[index] = 0.8;
        verticalScales[index] = 0.8;
      }
      if( textPath.isSameLetterHeights() && Character.isLowerCase( character ) ) {
        double height = glyphVector.getGlyphVisualBounds( index ).getBounds2D().getHeight();
        if( height > 0 && capHeight > 0 ) {
          // The factor multiplies any small-caps factor, so 0.8 with cap height 14 and glyph
          // height 10 gives 1.12.
          verticalScales[index] *= capHeight / height;
        }
      }
    }
    return new double[][] { horizontalScales, verticalScales };
  }

  private static void applyJustification( VmlTextPathShape textPath, String text, GlyphVector glyphVector,
      double[] starts, double naturalLength, double pathLength ) {
    double extra = pathLength - naturalLength;
    // No extra space means the text already fills or overflows the path, so starts stay unchanged.
    if( extra <= 0 ) {
      return;
    }
    if( textPath.getTextAlignment() == VmlTextPathShape.TextAlignment.LETTER_JUSTIFY && starts.length > 1 ) {
      // Letter justify spreads the extra space over the gaps: extra 30 with 4 glyphs gives gap 10,
      // shifting the later glyphs by 10, 20 and 30.
      double gap = extra / ( starts.length - 1 );
      for( int index = 1; index < starts.length; index++ ) {
        starts[index] += gap * index;
      }
    } else if( textPath.getTextAlignment() == VmlTextPathShape.TextAlignment.JUSTIFY ) {
      // Each glyph after the k-th space is shifted by k gaps; a space glyph moves only by the
      // spaces before it.
      int spaces = text.length() - text.replace( " ", "" ).length();
      if( spaces == 0 ) {
        return;
      }
      double gap = extra / spaces;
      int spaceCount = 0;
      int mappedGlyphs = Math.min( text.length(), glyphVector.getNumGlyphs() );
      for( int index = 0; index < mappedGlyphs; index++ ) {
        starts[index] += spaceCount * gap;
        if( text.charAt( index ) == ' ' ) {
          spaceCount++ ;
        }
      }
    }
  }

  private static double resolveAlignmentOffset( VmlTextPathShape textPath, double layoutLength, double pathLength ) {
    // Free space never goes below zero, so text longer than the path stays at offset 0; path 100
    // with layout 60 gives 20 for centre and 40 for right.
    double free = Math.max( 0.0, pathLength - layoutLength );
    return switch( textPath.getTextAlignment() ) {
      case CENTER -> free / 2.0;
      case RIGHT -> free;
      default -> 0.0;
    };
  }

  private static double resolveVerticalScale( VmlTextPathShape textPath, GlyphVector glyphVector, double heightScale ) {
    if( !textPath.isFitShape() ) {
      return 1.0;
    }
    // Trim measures the ink bounds; otherwise the logical ascent-plus-descent height is used.
    Rectangle2D bounds = textPath.isTrim() ? glyphVector.getVisualBounds() : glyphVector.getLogicalBounds();
    double naturalHeight = bounds.getHeight();
    // For example, a transformed height of 50 over a natural height of 25 gives a vertical scale
    // of 2.
    return naturalHeight <= 0 || heightScale <= 0 ? 1.0 : heightScale / naturalHeight;
  }

  private static double calculateTransformedHeight( Rectangle2D bounds, AffineTransform transformation ) {
    // (shearX, scaleY) is the image of the unit y vector, so its length times the source height
    // gives the transformed height; scale 2 with height 10 gives 20.
    double heightVectorX = transformation.getShearX();
    double heightVectorY = transformation.getScaleY();
    return Math.hypot( heightVectorX, heightVectorY ) * bounds.getHeight();
  }

  private static List<PathSegment> flattenFirstSubPath( Shape pathShape ) {
    List<PathSegment> result = new ArrayList<>();
    PathIterator iterator = new FlatteningPathIterator( pathShape.getPathIterator( null ), PATH_FLATNESS );
    double[] coords = new double[6];
    Point2D.Double start = null;
    Point2D.Double previous = null;
    boolean drawn = false;
    while( !iterator.isDone() ) {
      int segment = iterator.currentSegment( coords );
      if( segment == PathIterator.SEG_MOVETO ) {
        // Reading stops at the next moveto once a segment has been drawn; leading movetos just
        // reset the start point.
        if( drawn ) {
          break;
        }
        start = new Point2D.Double( coords[0], coords[1] );
        previous = start;
      } else if( segment == PathIterator.SEG_LINETO && previous != null ) {
        Point2D.Double point = new Point2D.Double( coords[0], coords[1] );
        addSegment( result, previous, point );
        drawn = !result.isEmpty();
        previous = point;
      } else if( segment == PathIterator.SEG_CLOSE && previous != null && start != null ) {
        // Close adds the segment back to the subpath start so that closed outlines are followed
        // all the way round.
        addSegment( result, previous, start );
        drawn = !result.isEmpty();
        previous = start;
      }
      iterator.next();
    }
    return result;
  }

  private static List<PathSegment> createLowerBoundary( Rectangle2D bounds, AffineTransform transformation ) {
    List<PathSegment> result = new ArrayList<>( 1 );
    // The bottom edge uses maxY in source coordinates and is transformed in place.
    Point2D.Double start = new Point2D.Double( bounds.getMinX(), bounds.getMaxY() );
    Point2D.Double end = new Point2D.Double( bounds.getMaxX(), bounds.getMaxY() );
    transformation.transform( start, start );
    transformation.transform( end, end );
    addSegment( result, start, end );
    return result;
  }

  private static void addSegment( List<PathSegment> target, Point2D.Double start, Point2D.Double end ) {
    double length = start.distance( end );
    // Zero-length segments are dropped, so each stored segment has a positive length.
    if( length > 0 ) {
      target.add( new PathSegment( start.x, start.y, end.x, end.y, length ) );
    }
  }

  private static PathPosition locate( List<PathSegment> segments, double distance ) {
    // Negative distances are treated as 0, and the first segment long enough to hold the remaining
    // distance is interpolated.
    double remaining = Math.max( 0.0, distance );
    for( PathSegment segment : segments ) {
      if( remaining <= segment.length() ) {
        double ratio = segment.length() == 0.0 ? 0.0 : remaining / segment.length();
        double x = segment.startX() + ( segment.endX() - segment.startX() ) * ratio;
        double y = segment.startY() + ( segment.endY() - segment.startY() ) * ratio;
        double angle = Math.atan2( segment.endY() - segment.startY(), segment.endX() - segment.startX() );
        return new PathPosition( x, y, angle );
      }
      remaining -= segment.length();
    }
    // A distance past the end returns the last endpoint with the last segment's angle; the list
    // must not be empty.
    PathSegment last = segments.get( segments.size() - 1 );
    double angle = Math.atan2( last.endY() - last.startY(), last.endX() - last.startX() );
    return new PathPosition( last.endX(), last.endY(), angle );
  }

  private record PathSegment( double startX, double startY, double endX, double endY, double length ) {
  }

  private record PathPosition( double x, double y, double angle ) {
  }
}
