/*
 * Converts a shape's fill or stroke paint into page space before it is drawn. normalize first
 * resolves a picture fill from the page's document image data, and otherwise uses the shape's
 * background color. Gradients are then mapped through either the full shape transformation, when
 * the fill rotates with the shape, or a box transformation built from the shape's position and
 * size combined with the parent transform. Texture paints from both normalize and normalizeStroke
 * go through normalizeTexturePaint. It scales the anchor rectangle to points, offsets it by the
 * shape position, transforms it, and rebuilds a paint of the same kind with the new bounds. Paints
 * of any other type are returned unchanged.
 */
package com.inet.docx.view.render;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.drawing.ImagePaint;
import com.inet.docx.view.drawing.PictureFillData;
import com.inet.docx.view.drawing.RectangularGradientPaint;
import com.inet.docx.view.drawing.SimpleShape;
import com.inet.docx.view.drawing.vml.VmlImagePaint;
import com.inet.docx.view.drawing.vml.VmlTexturePaint;

import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Normalizes paints that reference picture data or VML image space before they are rendered.
 */
final class RenderPaintNormalizer {

  /**
   * Only texture strokes are rebased; solid and gradient strokes are returned as given, so a
   * gradient stroke keeps its original coordinates.
   */
  Paint normalizeStroke( SimpleShape simpleShape, Paint strokePaint, Shape transformed, AffineTransform transformation, AffineTransform parentTransform ) {
    if( strokePaint instanceof TexturePaint ) {
      return normalizeTexturePaint( simpleShape, transformed, transformation, parentTransform,
                                    (TexturePaint)strokePaint );
    }
    return strokePaint;
  }

  /**
   * previousShape supplies the bounds for an untiled picture fill. transformed is used only as the
   * rotation center for VML textures that rotate with the shape.
   */
  Paint normalize( RenderPage renderPage, SimpleShape simpleShape, Shape previousShape, Shape transformed, AffineTransform transformation, AffineTransform parentTransform ) {
    Paint backgroundPaint = resolvePictureFill( renderPage, simpleShape, previousShape );
    AffineTransform gradientTransformation = getGradientTransformation( simpleShape, transformation, parentTransform );
    if( backgroundPaint instanceof LinearGradientPaint gradientPaint ) {
      Point2D start = gradientPaint.getStartPoint();
      Point2D end = gradientPaint.getEndPoint();
      Point2D newStart = new Point2D.Double();
      Point2D newEnd = new Point2D.Double();
      gradientTransformation.transform( start, newStart );
      gradientTransformation.transform( end, newEnd );
      gradientPaint.getStartPoint().setLocation( newStart );
      gradientPaint.getEndPoint().setLocation( newEnd );
      // Only points, fractions and colors are passed on, so the rebuilt paint uses the library's
      // default cycle method and color space.
      return new LinearGradientPaint( newStart, newEnd, gradientPaint.getFractions(),
                                      gradientPaint.getColors() );
    } else if( backgroundPaint instanceof RadialGradientPaint radialPaint ) {
      // The radial geometry stays in its own coordinates and the gradient transformation becomes
      // the paint's transform, so a non-uniform box scale turns the circle into an ellipse.
      return new RadialGradientPaint( radialPaint.getCenterPoint(),
                                      radialPaint.getRadius(),
                                      radialPaint.getFocusPoint(),
                                      radialPaint.getFractions(), radialPaint.getColors(),
                                      radialPaint.getCycleMethod(),
                                      radialPaint.getColorSpace(), gradientTransformation );
    } else if( backgroundPaint instanceof RectangularGradientPaint ) {
      TexturePaint texturePaint = (TexturePaint)backgroundPaint;
      Rectangle2D rect = texturePaint.getAnchorRect();
      // Only two opposite corners are mapped, so the result stays axis-aligned: for a scale of 2
      // plus a translation of (10, 20), the anchor (0, 0, 5, 5) becomes (10, 20, 10, 10).
      Point2D start = new Point2D.Double( rect.getMinX(), rect.getMinY() );
      Point2D end = new Point2D.Double( rect.getMaxX(), rect.getMaxY() );
      gradientTransformation.transform( start, start );
      gradientTransformation.transform( end, end );
      Rectangle2D newBounds = new Rectangle2D.Double( start.getX(), start.getY(),
                                                      end.getX() - start.getX(),
                                                      end.getY() - start.getY() );
      return new RectangularGradientPaint( texturePaint.getImage(), newBounds );
    } else if( backgroundPaint instanceof TexturePaint ) {
      return normalizeTexturePaint( simpleShape, transformed, transformation, parentTransform,
                                    (TexturePaint)backgroundPaint );
    }
    return backgroundPaint;
  }

  /**
   * Rotating fills get a copy of the shape transformation, so later changes to the result do not
   * touch the caller's transform. Other fills use the shape's box transform built from its twip
   * position and size converted to points.
   */
  private AffineTransform getGradientTransformation( SimpleShape simpleShape, AffineTransform transformation, AffineTransform parentTransform ) {
    if( simpleShape.isRotateFillWithShape() ) {
      return new AffineTransform( transformation );
    }
    AffineTransform fillTransformation =
            simpleShape.getTransformation( Util.convertTwipsToPoint( simpleShape.getPosition()
                                                                               .getX() ),
                                           Util.convertTwipsToPoint( simpleShape.getPosition()
                                                                               .getY() ),
                                           Util.convertTwipsToPoint( simpleShape.getWidth() ),
                                           Util.convertTwipsToPoint( simpleShape.getHeight() ),
                                           0.0 );
    // preConcatenate applies the parent transform after the box transform, so points are placed in
    // the shape box first and then in the parent's space.
    fillTransformation.preConcatenate( parentTransform );
    return fillTransformation;
  }

  /**
   * Falls back to the background color when there is no picture fill data or the referenced image
   * is missing; the second case is logged as an error. previousShape must be non-null when an
   * untiled picture fill is present.
   */
  private Paint resolvePictureFill( RenderPage renderPage, SimpleShape simpleShape, Shape previousShape ) {
    Paint backgroundPaint = simpleShape.getBackgroundColor();
    PictureFillData pictureFillData = simpleShape.getPictureFillData();
    if( pictureFillData == null ) {
      return backgroundPaint;
    }
    String refID = pictureFillData.getReferenceID();
    SerializableImage imageData = renderPage.getDocumentProperties().getImageData( refID );
    if( imageData == null ) {
      Util.LOGGER.error(
              "Image for ID = " + refID + " not found!\tProperties => " + renderPage.getDocumentProperties() );
      return backgroundPaint;
    }
    BufferedImage bufferedImage = imageData.getBufferedImage();
    PictureFillData.TileData tileData = pictureFillData.getTileData();
    if( tileData == null ) {
      return new ImagePaint( bufferedImage, previousShape.getBounds2D() );
    }
    // Tile size is 15 times the tile scale times the pixel size, divided by 100. An image 200 px
    // wide with a tile scale of 100 gets a tile 3000 units wide. getTextureAnchorScale later
    // converts a plain TexturePaint anchor from twips to points.
    double sx = ( 15.0 * tileData.getSx() * (double)bufferedImage.getWidth() ) / 100.0;
    double sy = ( 15.0 * tileData.getSy() * (double)bufferedImage.getHeight() ) / 100.0;
    Rectangle2D rect = new Rectangle2D.Double( tileData.getTx(), tileData.getTy(), sx, sy );
    return new TexturePaint( bufferedImage, rect );
  }

  /**
   * The box transform is always the unrotated form. Any rotation is applied only afterwards to the
   * resulting bounds, and only for VML paints that request it.
   */
  private Paint normalizeTexturePaint( SimpleShape simpleShape, Shape transformed, AffineTransform transformation, AffineTransform parentTransform, TexturePaint texturePaint ) {
    double anchorScale = getTextureAnchorScale( texturePaint );
    AffineTransform anchorUnitsToPoints = new AffineTransform( anchorScale, 0.0, 0.0, anchorScale, 0.0, 0.0 );
    boolean rotateFillAnchorWithShape = isVmlFillAnchorRotationEnabled( texturePaint );
    AffineTransform fillTransformation =
            simpleShape.getTransformation( Util.convertTwipsToPoint( simpleShape.getPosition()
                                                                               .getX() ),
                                           Util.convertTwipsToPoint( simpleShape.getPosition()
                                                                               .getY() ),
                                           Util.convertTwipsToPoint( simpleShape.getWidth() ),
                                           Util.convertTwipsToPoint( simpleShape.getHeight() ),
                                           0.0 );
    fillTransformation.preConcatenate( parentTransform );
    // concatenate puts the anchor scaling first, so anchor coordinates are converted to points
    // before the box and parent transforms apply.
    fillTransformation.concatenate( anchorUnitsToPoints );
    Rectangle2D rect = texturePaint.getAnchorRect();
    // The shape position is divided by anchorScale to express it in anchor units. With anchorScale
    // 1.0 and a shape at x = 72 points, an anchor starting at x = 0 starts at 72 before the fill
    // transformation.
    Rectangle2D anchorRect =
            new Rectangle2D.Double( rect.getMinX() + Util.convertTwipsToPoint( simpleShape.getPosition().getX() ) / anchorScale,
                                    rect.getMinY() + Util.convertTwipsToPoint( simpleShape.getPosition().getY() ) / anchorScale,
                                    rect.getWidth(), rect.getHeight() );
    // Taking the bounding box flattens any shear in the transformation into an axis-aligned tile
    // rectangle.
    Rectangle2D newBounds =
            fillTransformation.createTransformedShape( anchorRect ).getBounds2D();
    if( rotateFillAnchorWithShape ) {
      // The angle comes from scaleX and shearY of the shape transformation. Below 1e-8 radians no
      // rotation is applied, because rotating and re-boxing always widens the bounds.
      double rotation = Math.atan2( transformation.getShearY(), transformation.getScaleX() );
      if( Math.abs( rotation ) > 1E-8 ) {
        // The pivot is the center of the drawn shape's bounds, so the tile box turns in place with
        // the shape rather than around the page origin.
        AffineTransform rotationTransform =
                AffineTransform.getRotateInstance( rotation, transformed.getBounds2D()
                                                                        .getCenterX(),
                                                   transformed.getBounds2D()
                                                                        .getCenterY() );
        newBounds = rotationTransform.createTransformedShape( newBounds ).getBounds2D();
      }
    }
    // The rebuilt paint keeps its source kind, so the VML flags are still available if the paint
    // passes through this class again.
    return createTexturePaintWithBounds( texturePaint, texturePaint.getImage(), newBounds );
  }

  /**
   * Converts one anchor unit to points. A VmlImagePaint is either already in points or in twips.
   * Every other paint, including the tiles from resolvePictureFill, is treated as twips.
   */
  private double getTextureAnchorScale( TexturePaint paint ) {
    if( paint instanceof VmlImagePaint imagePaint ) {
      return imagePaint.isAnchorInPoints() ? 1.0 : Util.convertTwipsToPoint( 1.0 );
    }
    if( paint instanceof VmlTexturePaint ) {
      // Native VML texture anchors are already given in points.
      return 1.0;
    }
    return Util.convertTwipsToPoint( 1.0 );
  }

  /**
   * Only VML paints can make their anchor follow the shape's rotation; ImagePaint and plain
   * TexturePaint anchors never rotate here.
   */
  private boolean isVmlFillAnchorRotationEnabled( Paint paint ) {
    if( paint instanceof VmlImagePaint ) {
      return ((VmlImagePaint)paint).isRotateWithShape();
    }
    if( paint instanceof VmlTexturePaint ) {
      return ((VmlTexturePaint)paint).isRotateWithShape();
    }
    return false;
  }

  /**
   * VML paints keep their rotate-with-shape flag, and the rebuilt VmlImagePaint is passed true as
   * its last argument. Any other paint becomes a plain TexturePaint unless it is an ImagePaint.
   */
  private Paint createTexturePaintWithBounds( Paint source, BufferedImage image, Rectangle2D bounds ) {
    if( source instanceof VmlImagePaint paint ) {
      return new VmlImagePaint( image, bounds, paint.isRotateWithShape(), true );
    }
    if( source instanceof VmlTexturePaint vmlTexture ) {
      return new VmlTexturePaint( image, bounds, vmlTexture.isRotateWithShape() );
    }
    if( source instanceof ImagePaint ) {
      return new ImagePaint( image, bounds );
    }
    return new TexturePaint( image, bounds );
  }
}
