/*
 * Turns a VML fill element into a java.awt Paint for drawing a shape. getPaint reads the fill's
 * type, colors, opacities, color table and image reference, then builds a solid color, a linear or
 * radial gradient, a stretched image or a tiled texture, and falls back to black for anything it
 * cannot build. For linear gradients, calculateIntermediate builds the stop table from the two
 * colors, the focus and any parsed color table, and checkFraction then makes the stops strictly
 * increasing inside 0..1. calculatePosition turns the angle into start and end points on the
 * bounds, and image fills first get their rectangle from calculateImageBounds. All methods are
 * static and share no state.
 */
package com.inet.docx.view.drawing;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.vml.CTFill;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VmlFill {

  /**
   * Constant names are matched against the fill's type string after lower-casing, so they must
   * stay lower case; any type with no constant here makes valueOf throw, which getPaint turns into
   * black.
   */
  private enum Type {
    solid, gradient, gradientradial, tile, pattern, frame
  }


  /**
   * Convert the fill value into a matching paint object
   *
   * @param ctFill the current fill
   * @param bounds the bounds of the drawing
   * @param docProps the document properties, used to look up the fill image
   * @param dc the drawing content object
   * @return the paint object for the fill value
   */
  public static Paint getPaint( CTFill ctFill, Rectangle2D bounds, DocumentProperties docProps, DrawingContent dc ) {
    // Any IllegalArgumentException raised inside this block ends in the catch below and yields
    // black. Besides an unknown type name from Type.valueOf, this includes the exceptions thrown
    // by the Color, LinearGradientPaint and RadialGradientPaint constructors for out-of-range
    // alpha or fractions.
    try {
      if( ctFill != null ) {
        SerializableImage imageData = null;
        // A fill with no type attribute is treated as solid.
        Type type = Type.solid;
        if( ctFill.isSetType() ) {
          type = Type.valueOf( ctFill.getType().toString().toLowerCase() );
        }
        ctFill.getAlignshape();
        ctFill.getAspect();
        Color color = DrawingFactory.getColor( ctFill.getColor(), null );
        Color color2 = DrawingFactory.getColor( ctFill.getColor2(), null );
        IntermediateColor intermediateColor = null;
        if( ctFill.isSetColors() ) {
          // The color table is parsed only when present; a null result, for example from an
          // unreadable color, makes the gradient branch fall back to the plain two-color stops.
          intermediateColor = parseIntermediateColor( ctFill.getColors() );
        }
        ctFill.getSrc();
        ctFill.getHref();
        ctFill.getId();
        if( ctFill.isSetId2() ) {
          // Images are looked up under the relationship id joined with "_" to the current part
          // name, so the same id in different parts maps to different images.
          imageData = docProps.getImageData( ctFill.getId2() + "_" + docProps.getCurrentPartName() );
        }
        ctFill.getMethod();
        // An "on" value other than 1 or 3 switches the fill off and returns a fully transparent
        // color instead of painting anything.
        if( ctFill.isSetOn() && ( ctFill.getOn().intValue() != 1 && ctFill.getOn().intValue() != 3 ) ) {
          return new Color( 0, 0, 0, 0 );
        }
        if( ctFill.isSetOpacity() && color != null ) {
          String opacity = ctFill.getOpacity();
          // The opacity string is read through UnitNumber, and 255 times the result becomes the
          // alpha channel: a parsed value of 0.5 gives (int)127.5 = 127.
          double opa = new UnitNumber( opacity ).getAsTwips();
          color = new Color( color.getRed(), color.getGreen(), color.getBlue(), (int)( 255 * opa ) );
        }
        if( ctFill.isSetOpacity2() && color2 != null ) {
          String opacity = ctFill.getOpacity2();
          double opa = new UnitNumber( opacity ).getAsTwips();
          color2 = new Color( color2.getRed(), color2.getGreen(), color2.getBlue(), (int)( 255 * opa ) );
        }
        ctFill.getRecolor();
        ctFill.getRelid();
        boolean rotate = false;
        if( ctFill.isSetRotate() ) {
          rotate = ( ctFill.getRotate().intValue() == 1 || ctFill.getRotate().intValue() == 3 );
        }

        // Every branch that breaks instead of returning ends at the black fallback below. This
        // covers a missing image, a missing first or second color for gradients, and the pattern
        // type.
        switch( type ) {
          case frame:
            if( imageData != null ) {
              bounds = calculateImageBounds( ctFill, bounds, dc, imageData );
              ImagePaint paint = new ImagePaint( imageData.getBufferedImage(), bounds );
              return paint;
            }
            Util.LOGGER.warn( "VML Fill Type " + type + " or pattern can not found the image." );
            break;
          case gradient:
            double focus = 0;
            if( ctFill.isSetFocus() ) {
              focus = new UnitNumber( ctFill.getFocus() ).getAsTwips();
            }
            // With no angle attribute the angle is 0, which calculatePosition maps to a vertical
            // top-to-bottom line.
            BigDecimal angle = new BigDecimal( 0 );
            if( ctFill.isSetAngle() ) {
              angle = ctFill.getAngle();
            }
            if( color != null && color2 != null ) {
              IntermediateColor intermediateColors = calculateIntermediate( ctFill, intermediateColor, color, color2, focus );
              // calculatePosition returns the start at index 0 and the end at index 1; here the
              // pair is used the other way round, so the first stop sits at the computed end
              // point.
              Point2D[] point2DPair = calculatePosition( angle.doubleValue(), bounds );
              Point2D start = point2DPair[1];
              Point2D end = point2DPair[0];
              return new LinearGradientPaint( (float)start.getX(), (float)start.getY(), (float)end.getX(), (float)end.getY(),
                                              intermediateColors.getIntermediateFractions(), intermediateColors.getIntermediateColors() );
            }
            break;
          case gradientradial:
            ctFill.getFocusposition();
            ctFill.getFocussize();
            if( color != null && color2 != null ) {
              // The radial gradient ignores focus settings and the color table. It is centered on
              // the bounds with a radius of half the larger side, so 200 by 100 gives radius 100,
              // running from color at the center to color2 at the rim.
              return new RadialGradientPaint( (float)bounds.getCenterX(), (float)bounds.getCenterY(),
                                              (float)( Math.max( bounds.getWidth(), bounds.getHeight() ) / 2 ),
                                              new float[]{ 0, 1 }, new Color[]{ color, color2 } );
            }
            break;
          case pattern:
            Util.LOGGER.warn( "VML Fill Typ 'pattern' is not supported. A fallback variant will be use." );
            break;
          case solid:
            // A solid fill returns the first color exactly as parsed; opacity and the "on" check
            // have already been applied.
            return color;
          case tile:
            if( imageData != null ) {
              bounds = calculateImageBounds( ctFill, bounds, dc, imageData );
              // Unlike frame, which draws the image once into the computed rectangle, the texture
              // repeats the image with that rectangle as its anchor tile.
              return new TexturePaint( imageData.getBufferedImage(), bounds );
            }
            Util.LOGGER.warn( "VML Fill Type tile can not found the image." );
            break;
          default:
            break;
        }
      }
    } catch( IllegalArgumentException t ) {
      // Fill Type can not found
      Util.LOGGER.warn( "The vml fill type is unknow for '" + ctFill.getType() + "'. Alternate color black will be used." );
    }
    // Reached for a null fill, a caught IllegalArgumentException, and every switch branch that
    // breaks.
    return Color.BLACK;
  }

  /**
   * Calculate the bounds for a image.
   * 
   * @param ctFill the fill part
   * @param bounds the current bounds
   * @param dc the drawing content object
   * @param imageData the image data
   * @return the new bounds
   */
  @Nonnull
  private static Rectangle2D calculateImageBounds( CTFill ctFill, Rectangle2D bounds, DrawingContent dc,
                                                   @Nullable SerializableImage imageData ) {
    // The default image size is the drawing's own width and height, which means no scaling happens
    // further down.
    Point2D size = new Point2D.Double( dc.getWidth().getValue(), dc.getHeight().getValue() );
    if( ctFill.isSetSize() ) {
      String[] split = ctFill.getSize().split( "," );
      if( split.length == 2 ) {
        // The size attribute is expected as two comma-separated values; any other count only logs
        // a warning and keeps the previous size.
        size = new Point2D.Double( ParseOperations.handleValues( split[0] ), ParseOperations.handleValues( split[1] )
            );
      } else {
        Util.LOGGER.warn( "VML position can not be read, the value was " + ctFill.getSize() );
      }
    } else if( imageData != null ) {
      // Pixels are converted to twips at 15 twips per pixel (1440 per inch at 96 pixels per inch),
      // so a 100 pixel wide image becomes 1500.
      size = new Point2D.Double( imageData.getWidth() * 15.0, imageData.getHeight() * 15.0 ); // twips
    }
    Point2D origin = new Point2D.Double( 0, 0 );
    if( ctFill.isSetOrigin() ) {
      String[] split = ctFill.getOrigin().split( "," );
      if( split.length == 2 ) {
        origin = new Point2D.Double( ParseOperations.handleValues( split[0] ), ParseOperations.handleValues( split[1] ) );
      } else {
        Util.LOGGER.warn( "VML origin can not be read, the value was " + ctFill.getOrigin() );
      }
    }
    Point2D position = new Point2D.Double( 0, 0 );
    if( ctFill.isSetPosition() ) {
      String[] split = ctFill.getPosition().split( "," );
      if( split.length == 2 ) {
        position = new Point2D.Double( ParseOperations.handleValues( split[0] ), ParseOperations.handleValues( split[1] ) );
      } else {
        Util.LOGGER.warn( "VML position can not be read, the value was " + ctFill.getPosition() );
      }
    }
    // Position is applied as a fraction of the unscaled bounds: a position of 0.5,0 on bounds 200
    // wide shifts the rectangle right by 100.
    if( position.getX() != 0 || position.getY() != 0 ) {
      double shiftX = position.getX() * bounds.getWidth();
      double shiftY = position.getY() * bounds.getHeight();
      bounds = new Rectangle2D.Double( bounds.getX() + shiftX, bounds.getY() + shiftY, bounds.getWidth(), bounds.getHeight() );
    }
    // Scaling uses the ratio of the requested size to the drawing size. With a drawing 1000 wide
    // and a size of 500, the width is halved, and the x and y of the rectangle stay put.
    if( dc.getWidth().getValue() != size.getX() || dc.getHeight().getValue() != size.getY() ) {
      double scaleX = size.getX() / dc.getWidth().getValue();
      double scaleY = size.getY() / dc.getHeight().getValue();
      bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth() * scaleX, bounds.getHeight() * scaleY );
    }
    // Origin runs after scaling, so its fractions apply to the scaled width and height and shift
    // the rectangle back up and left; changing the order of these three steps changes where the
    // image lands.
    if( origin.getX() != 0 || origin.getY() != 0 ) {
      double shiftX = origin.getX() * bounds.getWidth();
      double shiftY = origin.getY() * bounds.getHeight();
      bounds = new Rectangle2D.Double( bounds.getX() - shiftX, bounds.getY() - shiftY, bounds.getWidth(), bounds.getHeight() );
    }
    return bounds;
  }

  /**
   * Calculate the color and fraction table for a gradient between the two colors.
   *
   * @param ctFill the color descriptions.
   * @param intermediateColor the src colors
   * @param color the first color
   * @param color2 the second color
   * @param focus the focus value
   * @return the color range
   */
  @Nonnull
  private static IntermediateColor calculateIntermediate( CTFill ctFill, @Nullable IntermediateColor intermediateColor,
                                                          Color color, Color color2, double focus ) {
    Color[] intermediateColors;
    float[] intermediateFractions;
    // Without a color table there are two layouts. A set focus strictly between -1 and 1 gives
    // three stops mirrored around it, for example focus 0.5 gives fractions 0, 0.5, 1 with color2
    // in the middle. Otherwise there are just two stops, whose order flips when the focus
    // magnitude exceeds 1.
    if( intermediateColor == null ) {
      if( ctFill.isSetFocus() && Math.abs( focus ) < 1 ) {
        intermediateFractions = new float[]{ 0, (float)Math.abs( focus ), 1 };
        if( focus > 0 ) {
          intermediateColors = new Color[]{ color, color2, color };
        } else {
          // A zero or negative focus swaps the roles of the two colors. A set focus of exactly 0
          // gives fractions 0, 0, 1, which checkFraction later spreads to 0, 0.0001, 1.
          intermediateColors = new Color[]{ color2, color, color2 };
        }
      } else {
        intermediateFractions = new float[]{ 0, 1 };
        if( Math.abs( focus ) <= 1 ) {
          intermediateColors = new Color[]{ color, color2 };
        } else {
          intermediateColors = new Color[]{ color2, color };
        }
      }
    } else {
      if( ctFill.isSetFocus() ) {
        // With a focus, the table is mirrored around the focus point, which gives 3 + 2n stops for
        // n table entries: the outer color at both ends, the other color at the focus, and the
        // table copied scaled on each side.
        intermediateFractions = new float[3 + intermediateColor.getIntermediateFractions().length * 2];
        intermediateColors = new Color[3 + intermediateColor.getIntermediateColors().length * 2];
        intermediateFractions[0] = 0;
        intermediateFractions[intermediateColor.getIntermediateColors().length + 1] = (float)Math.abs( focus );
        intermediateFractions[intermediateFractions.length - 1] = 1;
        if( focus > 0 ) {
          intermediateColors[0] = color;
          intermediateColors[intermediateColor.getIntermediateColors().length + 1] = color2;
          intermediateColors[intermediateColors.length - 1] = color;
          for( int i = 0; i < intermediateColor.getIntermediateColors().length; i++ ) {
            // Worked example for one entry at 0.5 with focus 0.4. The fractions become 0, 0.2,
            // 0.4, 0.6, 1 and the colors become color, entry, color2, entry, color.
            intermediateFractions[i + 1] = (float)( intermediateColor.getIntermediateFractions()[i] * focus );
            intermediateColors[i + 1] = intermediateColor.getIntermediateColors()[i];
            intermediateFractions[intermediateFractions.length - i - 2] = (float)( intermediateColor.getIntermediateFractions()[intermediateColor.getIntermediateColors().length
                - i - 1]
                * focus
                + focus );
            intermediateColors[intermediateColors.length - i - 2] = intermediateColor.getIntermediateColors()[i];
          }
        } else {
          intermediateColors[0] = color2;
          intermediateColors[intermediateColor.getIntermediateColors().length + 1] = color;
          intermediateColors[intermediateColors.length - 1] = color2;
          for( int i = 0; i < intermediateColor.getIntermediateColors().length; i++ ) {
            // For a negative focus the products are negative, so absolute values are taken. The
            // table colors are also read in reverse order, so with focus -0.4 the same one-entry
            // table again yields fractions 0, 0.2, 0.4, 0.6 and 1.
            intermediateFractions[i + 1] = (float)Math.abs( intermediateColor.getIntermediateFractions()[i] * focus );
            intermediateColors[i + 1] =
                                        intermediateColor.getIntermediateColors()[intermediateColor.getIntermediateColors().length - i
                                            - 1];
            intermediateFractions[intermediateFractions.length - i - 2] =
                                                                          (float)Math.abs( intermediateColor.getIntermediateFractions()[intermediateColor.getIntermediateColors().length
                                                                              - i - 1]
                                                                              * focus
                                                                              + focus );
            intermediateColors[intermediateColors.length - i - 2] =
                                                                    intermediateColor.getIntermediateColors()[intermediateColor.getIntermediateColors().length
                                                                        - i - 1];
          }
        }
      } else {
        // all color implementation must be floats! not doubles!
        ArrayList<Float> fractionList = new ArrayList<Float>();
        // Without a focus the table is placed between the two colors. Entries strictly between 0
        // and 1 add a stop, while entries at or beyond the ends only add colors. Example: a single
        // entry at 0.5 gives fractions 0, 0.5, 1 with colors color, entry, color2.
        ArrayList<Color> colorList = new ArrayList<Color>();
        fractionList.add( 0f );
        for( int i = 0; i < intermediateColor.getIntermediateColors().length; i++ ) { // fraction arrays
          float fraction = intermediateColor.getIntermediateFractions()[i];
          Color fractionColor = intermediateColor.getIntermediateColors()[i];
          // The first color is chosen once, before the first entry: color2 when that entry sits at
          // or below 0, otherwise color.
          if( fraction < 1 && colorList.isEmpty() ) {
            colorList.add( fraction <= 0 ? color2 : color );
          }
          colorList.add( fractionColor );
          if( fraction > 0 && fraction < 1 ) {
            fractionList.add( Float.valueOf( fraction ) );
          }
          if( fraction >= 1 ) {
            colorList.add( color );
          }
        }
        fractionList.add( Float.valueOf( 1 ) );
        colorList.add( color2 );
        intermediateFractions = new float[fractionList.size()];
        // Both arrays are sized by the fraction list, so only that many leading colors from the
        // color list are copied; this keeps the colors and fractions the same length, as the
        // gradient paints require.
        intermediateColors = new Color[fractionList.size()];
        for( int i = 0; i < intermediateFractions.length; i++ ) {
          intermediateFractions[i] = fractionList.get( i ).floatValue();
          intermediateColors[i] = colorList.get( i );
        }
      }
    }
    // Every result passes through checkFraction, because the gradient paints reject fractions that
    // are not strictly increasing within 0..1.
    return new IntermediateColor( intermediateColors, checkFraction( intermediateFractions ) );
  }

  /**
   * Calculates the start point and the end point for a degree value. The points lie on the edges of the bounds like.
   *
   * <pre>
   * p...x
   * .   .
   * x...x
   * </pre>
   *
   * @param rawDegree the degree which be use to calculate the points.
   * @param bounds the bounds.
   * @return the points for a gradient, the start point is at index 0 and the end point at index 1
   */
  @Nonnull
  private static Point2D[] calculatePosition( double rawDegree, Rectangle2D bounds ) {
    Point2D[] points = new Point2D[2];
    // fix the degree in range of 0-360
    double degree = rawDegree;
    // Negative angles are raised in steps of 360 before the modulo, so -90 becomes 270 and 450
    // becomes 90.
    while( degree < 0 ) {
      degree += 360;
    }
    degree = degree % 360;
    Point2D start;
    Point2D endPoint;
    double ration;
    // position inside the current 45 degree segment
    if( degree % 45 == 0 ) {
      ration = 0;
    } else {
      // ration is the fraction of the way through the current 45 degree segment, for example 60
      // degrees gives 15 / 45 = 0.333.
      ration = ( degree % 45 ) / 45;
    }
    // Each 90 degree quadrant fixes a start corner, and the end point moves along the far edges by
    // ration. At 60 degrees the start is the top left and the end lies on the right edge one third
    // of the height down; at 90 degrees ration is 0, so the end is the top right corner.
    if( degree == 0 ) {
      // vertical top -> bottom
      start = new Point2D.Double( bounds.getMinX(), bounds.getMinY() );
      endPoint = new Point2D.Double( bounds.getMinX(), bounds.getMaxY() );
    } else if( degree <= 90 ) {
      // start at left top
      start = new Point2D.Double( bounds.getMinX(), bounds.getMinY() );
      if( degree < 45 ) {
        // end at bottom
        endPoint = new Point2D.Double( bounds.getMinX() + Math.abs( bounds.getWidth() * ration ), bounds.getMaxY() );
      } else if( degree == 45 ) {
        // end at bottom right
        endPoint = new Point2D.Double( bounds.getMaxX(), bounds.getMaxY() );
      } else {
        // end at right
        endPoint = new Point2D.Double( bounds.getMaxX(), bounds.getMinY() + Math.abs( bounds.getHeight() * ration ) );
      }
    } else if( degree <= 180 ) {
      // start at bottom left
      start = new Point2D.Double( bounds.getMinX(), bounds.getMaxY() );
      if( degree < 135 ) {
        // end at right
        endPoint = new Point2D.Double( bounds.getMaxX(), bounds.getMaxY() - Math.abs( bounds.getWidth() * ration ) );
      } else if( degree == 135 ) {
        // end at top right
        endPoint = new Point2D.Double( bounds.getMaxX(), bounds.getMinY() );
      } else {
        // end at top
        endPoint = new Point2D.Double( bounds.getMinX() + Math.abs( bounds.getWidth() * ration ), bounds.getMinY() );
      }
    } else if( degree <= 270 ) {
      // start at right bottom
      start = new Point2D.Double( bounds.getMaxX(), bounds.getMaxY() );
      if( degree < 225 ) {
        // end at top
        endPoint = new Point2D.Double( bounds.getMaxX() - Math.abs( bounds.getWidth() * ration ), bounds.getMinY() );
      } else if( degree == 225 ) {
        // end at top left
        endPoint = new Point2D.Double( bounds.getMinX(), bounds.getMinY() );
      } else {
        // end at left
        endPoint = new Point2D.Double( bounds.getMinX(), bounds.getMaxY() - Math.abs( bounds.getWidth() * ration ) );
      }
    } else {
      // start at right top
      start = new Point2D.Double( bounds.getMaxX(), bounds.getMinY() );
      if( degree < 315 ) {
        // end at left
        endPoint = new Point2D.Double( bounds.getMinX(), bounds.getMinY() + Math.abs( bounds.getWidth() * ration ) );
      } else if( degree == 315 ) {
        // end at bottom left
        endPoint = new Point2D.Double( bounds.getMinX(), bounds.getMaxY() );
      } else {
        // end at bottom
        endPoint = new Point2D.Double( bounds.getMaxX() - Math.abs( bounds.getWidth() * ration ), bounds.getMaxY() );
      }
    }
    points[0] = start;
    points[1] = endPoint;
    return points;
  }

  /**
   * Parse the raw text to a intermediate color table.
   *
   * @param rawText the text
   * @return the intermediate color table
   */
  @Nullable
  private static IntermediateColor parseIntermediateColor( @Nonnull String rawText ) {
    // Expected format is comma-separated entries, each a fraction followed by a single space and a
    // color, and the fraction is read through ParseOperations.handleValues.
    String[] splitted = rawText.split( "," );
    float[] intermediateFractions = new float[splitted.length];
    Color[] intermediateColors = new Color[splitted.length];
    for( int i = 0; i < splitted.length; i++ ) {
      String[] rawColorDatas = splitted[i].split( " " );
      intermediateFractions[i] = (float)ParseOperations.handleValues( rawColorDatas[0] );
      intermediateColors[i] = DrawingFactory.getColor( rawColorDatas[1], null );
      // One unreadable color discards the whole table rather than skipping that entry.
      if( intermediateColors[i] == null ) {
        Util.LOGGER.warn( "Color can not be parsed: " + splitted[i] );
        return null;
      }
    }
    return splitted.length == 0 ? null : new IntermediateColor( intermediateColors, intermediateFractions );
  }

  /**
   * Correct the fraction, all next value must greater the previous value, the range have a range between 0-1 float
   *
   * @param intermediateFractions the table with all intermediate values
   * @return the result fraction
   */
  private static float[] checkFraction( float[] intermediateFractions ) {
    float[] fixIntermediateFractions = new float[intermediateFractions.length];
    for( int i = 0; i < fixIntermediateFractions.length; i++ ) {
      float intermediateFraction = intermediateFractions[i];
      if( i != 0 ) {
        // A value that is not above its predecessor is raised to just above it, for example 0,
        // 0.5, 0.5, 1 becomes 0, 0.5, 0.5001, 1.
        if( fixIntermediateFractions[i - 1] >= intermediateFraction ) {
          // the fractions must be strictly increasing
          intermediateFraction = fixIntermediateFractions[i - 1] + 0.0001f;
        }
      }
      fixIntermediateFractions[i] = intermediateFraction;
    }
    // If the last value ends above 1, from the input or from the raising above, it is set to 1 and
    // the walk goes backwards. Each earlier value above its successor is moved just below that
    // successor, stopping at the first one already below, and index 0 is never changed. Example:
    // 0, 1.2, 1.5 becomes 0, 0.9999, 1.
    if( fixIntermediateFractions[fixIntermediateFractions.length - 1] > 1 ) {
      // clamp the last value to 1 and push the previous values below it
      for( int i = fixIntermediateFractions.length - 1; i > 0; i-- ) {
        if( i == fixIntermediateFractions.length - 1 ) {
          fixIntermediateFractions[i] = 1;
        } else {
          if( fixIntermediateFractions[i] > fixIntermediateFractions[i + 1] ) {
            fixIntermediateFractions[i] = fixIntermediateFractions[i + 1] - 0.0001f;
          } else {
            break;
          }
        }
      }
    }
    return fixIntermediateFractions;
  }

  /**
   * The intermediate color and fraction table.
   */
  private static class IntermediateColor {

    /**
     * Colors and fractions are parallel arrays: the color at an index belongs to the fraction at
     * the same index.
     */
    private final Color[] intermediateColors;

    private final float[] intermediateFractions;

    /**
     * Create an instance
     *
     * @param intermediateColors the intermediate colors
     * @param intermediateFractions the intermediate fractions, one of value between 0-1
     */
    private IntermediateColor( Color[] intermediateColors, float[] intermediateFractions ) {
      super();
      // The arrays are stored as given, without copying, so changes made by the caller afterwards
      // show through the getters.
      this.intermediateColors = intermediateColors;
      this.intermediateFractions = intermediateFractions;
    }

    /**
     * Get the intermediate colors
     *
     * @return the intermediate colors
     */
    public Color[] getIntermediateColors() {
      return intermediateColors;
    }

    /**
     * Get the intermediate fractions
     *
     * @return the intermediate fractions, one of value between 0-1
     */
    public float[] getIntermediateFractions() {
      return intermediateFractions;
    }

  }
}
