/*
 * Turns one laid-out paragraph row into render objects appended to a caller-supplied list: an
 * optional line number, vertical bar-tab lines, each row element through the shared traversal
 * collector, and finally merged underline strokes. Underlines take two passes. The first pass
 * records each element's font and resolved underline and groups consecutive equal underlines into
 * start/end pairs. The second pass draws each pair at one row-wide vertical position and
 * thickness. Positions are converted from twips to points before the caller's transformation is
 * applied.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.OfficeMathElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.SimpleShape;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.RowTextPiece;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * Render facts for paragraph rows.
 */
final class ParagraphRenderCollector {

  /**
   * Shared collector used to emit child elements, register drawings, build text objects and add
   * line shapes.
   */
  private final RenderTraversalCollector traversalCollector;

  ParagraphRenderCollector( RenderTraversalCollector traversalCollector ) {
    this.traversalCollector = traversalCollector;
  }

  /**
   * Output order in the list is line number, bar tabs, then each element's own objects, with all
   * underlines appended only after the whole row has been walked.
   */
  void collectParagraphRow( RenderPage renderPage, ParagraphRow row, ArrayList<RenderBaseObject> elementList,
                            AffineTransform transformation ) {
    collectLineNumber( renderPage, row, elementList, transformation );
    collectBarTabs( row, elementList, transformation );
    final HashMap<Positionable, RenderFont> objectToFont = new HashMap<>();
    final HashMap<Positionable, LineProperties> objectToLineStyle = new HashMap<>();
    final HashMap<Positionable, Color> fallbackColor = new HashMap<>();
    final LinkedList<Positionable[]> underlineSegments = new LinkedList<>();
    LineProperties currentUnderline = null;
    Positionable startForUnderline = null;
    Positionable endForUnderline = null;
    // A missing or non-Boolean flag counts as false. In that case the resolver returns the
    // trailing spaces of a final row, and those spaces are then treated as not underlined.
    final boolean underlineTrailingSpaces =
        Boolean.TRUE.equals( renderPage.getDocumentProperties().getSettings()
                                       .getCompatibilityFlags().get( "ulTrailSpace" ) );
    final Set<Positionable> suppressedTrailingSpaces =
        ParagraphUnderlineResolver.findSuppressedTrailingSpaces( row, underlineTrailingSpaces );
    // These are maxima over every visibly underlined element in the row, so all segments of the
    // row share one line position and one thickness.
    double yPositionUnderline = 0;
    double baselineHeight = 0;
    double lineThick = 0;
    for( int i = 0; i < row.getElementCount(); i++ ) {
      Positionable rowElement = row.getElement( i );
      traversalCollector.collectBodyChildPositionable( renderPage, rowElement, elementList, transformation );
      if( rowElement instanceof Drawing drawing ) {
        traversalCollector.registerSectionFlowObject( row, drawing );
      }
      RenderFont renderFont = null;
      if( rowElement instanceof RowTextPiece ) {
        TextRowElement parent = ((RowTextPiece)rowElement).getParent();
        renderFont = parent.getRenderFont();
        fallbackColor.put( rowElement, parent.getColor() );
      } else if( rowElement instanceof Drawing drawing && !drawing.isAnchored() ) {
        renderFont = drawing.getRenderFont();
        // getLayouter is called only when dimensions are missing and its result is not kept; an
        // element without dimensions does not affect the shared position or thickness below.
        if( renderFont != null && renderFont.getRenderDimensions() == null ) {
          renderPage.getDocumentProperties().getLayouter( renderFont );
        }
      } else if( rowElement instanceof OfficeMathElement ) {
        renderFont = ((OfficeMathElement)rowElement).getRenderFont();
      } else {
        Util.LOGGER.warn( "Instance of " + rowElement.getClass() + " is not implemented for underline" );
      }

      if( renderFont != null ) {
        objectToFont.put( rowElement, renderFont );

        // A suppressed trailing space behaves like an element without underline and closes any
        // open run.
        LineProperties line = suppressedTrailingSpaces.contains( rowElement ) ? null : renderFont.getUnderline();
        if( line != null ) {
          // NIL and NONE underlines still join runs here; they are skipped only when the segments
          // are drawn.
          if( line.getStyle() != LineStyle.NIL && line.getStyle() != LineStyle.NONE &&
              renderFont.getRenderDimensions() != null ) {
            // Drawings use their own baseline, while text and math use the font's baseline height.
            double elementBaseline = rowElement instanceof Drawing
                ? rowElement.getBaseline()
                : renderFont.getRenderDimensions().getBaselineHeight();
            baselineHeight = Math.max( baselineHeight, elementBaseline );
            yPositionUnderline = Math.max( yPositionUnderline, rowElement.getPageY() );
            // Thickness is 1.2 times the largest font size; fonts of 10 and 12 give 14.4.
            lineThick = Math.max( renderFont.getFontSize() * 1.2, lineThick );
          }

          // A colourless underline takes the text colour of its run. Drawings and math have no
          // such entry and get black.
          if( line.getColor() == null ) {
            Color fallbackColorLine = fallbackColor.get( rowElement );
            if( fallbackColorLine == null ) {
              fallbackColorLine = Color.BLACK;
            }
            line = new LineProperties( fallbackColorLine, line.getStyle(), line.isHeavy(), line.getWidth(), line.getSpace() );
          }
          objectToLineStyle.put( rowElement, line );
          // Runs group by equals(): pieces A and B with the same single underline followed by C
          // with a double one give segments [A,B] and [C].
          if( currentUnderline == null ) {
            currentUnderline = line;
            startForUnderline = rowElement;
            endForUnderline = rowElement;
          } else if( currentUnderline.equals( line ) ) {
            endForUnderline = rowElement;
          } else {
            underlineSegments.add( new Positionable[]{ startForUnderline, endForUnderline } );
            currentUnderline = line;
            startForUnderline = rowElement;
            endForUnderline = rowElement;
          }
        } else if( currentUnderline != null ) {
          underlineSegments.add( new Positionable[]{ startForUnderline, endForUnderline } );
          currentUnderline = null;
          startForUnderline = null;
          endForUnderline = null;
        }
      }
    }
    // Flushes a run that is still open at the end of the row.
    if( currentUnderline != null ) {
      underlineSegments.add( new Positionable[]{ startForUnderline, endForUnderline } );
    }
    for( int i = 0; i < underlineSegments.size(); i++ ) {
      Positionable[] positionablePair = underlineSegments.get( i );
      startForUnderline = positionablePair[0];
      endForUnderline = positionablePair[1];
      // The local y axis is flipped, and its origin is the segment start x at the shared underline
      // y, which is the largest page y plus the largest baseline. A negative local offset
      // therefore lands below the baseline on the page.
      AffineTransform affineTransform =
          new AffineTransform( 1, 0, 0, -1, Util.convertTwipsToPoint( startForUnderline.getPageX() ),
                               Util.convertTwipsToPoint( yPositionUnderline + baselineHeight ) );
      affineTransform.preConcatenate( transformation );
      LineProperties line = objectToLineStyle.get( startForUnderline );
      // The length spans from the start element's left edge to the end element's right edge.
      double lineWidth = endForUnderline.getPageX() + endForUnderline.getWidth() - startForUnderline.getPageX();
      if( Double.isFinite( lineWidth ) && lineWidth != 0 && line.getStyle() != LineStyle.NIL &&
          line.getStyle() != LineStyle.NONE ) {
        Color lineColor = line.getColor() != null ? line.getColor() : Color.BLACK;
        double width = lineThick;
        // A double style draws two strokes of the shared thickness, at offsets t and 3t. Otherwise
        // a heavy line doubles t and is placed at 2.5 times that; for t = 14.4 that means
        // thickness 28.8 at offset 72.
        if( line.isLineStyle( LineStyle.DOUBLE ) || line.getStyle().getLineCount() == 2 ) {
          addLineElement( renderPage, elementList, line, lineColor, affineTransform, lineWidth, width, width );
          addLineElement( renderPage, elementList, line, lineColor, affineTransform, lineWidth, width, width * 3 );
        } else {
          if( line.isHeavy() ) {
            width = width * 2;
          }
          addLineElement( renderPage, elementList, line, lineColor, affineTransform, lineWidth, width, width * 2.5 );
        }
      }
    }
  }

  /**
   * Each custom tab with BAR alignment becomes a black 0.75-wide vertical line at tab origin plus
   * position, spanning the full row height.
   */
  private void collectBarTabs( ParagraphRow row, ArrayList<RenderBaseObject> elementList,
                               AffineTransform transformation ) {
    for( Tab tab : row.getSource().getCustomnizeTabs() ) {
      if( tab.getTabStyle() == STTabJc.BAR ) {
        double x = row.getTabOrigin() + tab.getPosition();
        double y = row.getBounds().getY();
        Shape line = new Line2D.Double( Util.convertTwipsToPoint( x ), Util.convertTwipsToPoint( y ),
                                        Util.convertTwipsToPoint( x ),
                                        Util.convertTwipsToPoint( y + row.getHeight() ) );
        line = transformation.createTransformedShape( line );
        elementList.add( new RenderShape( line, Color.BLACK, null, new BasicStroke( 0.75f ) ) );
      }
    }
  }

  /**
   * The number is right-aligned: with text start 720, distance 360 and width 200, pageX is 160.
   * Its y is chosen so that the glyph baseline meets the row baseline.
   */
  private void collectLineNumber( RenderPage renderPage, ParagraphRow row, ArrayList<RenderBaseObject> elementList,
                                  AffineTransform transformation ) {
    Long lineNumber = row.getLineNumber();
    if( lineNumber == null ) {
      return;
    }

    String text = lineNumber.toString();
    RenderFont renderFont = row.getSource().getMarkerRenderFont();
    StringLayouter stringLayouter = renderPage.getDocumentProperties().getLayouter( renderFont );
    double width = stringLayouter.getTextLength( text );
    TextRowElement textElement = new TextRowElement( text, renderFont, Color.BLACK, null );
    RowTextPiece textPiece = new RowTextPiece( text, width, 0, textElement, 0, 1.0 );
    double baseline = row.getBounds().getY() + row.getBaseline();
    textPiece.setPageX( row.getLineNumberTextStart() - row.getLineNumberDistance() - width );
    textPiece.setPageY( baseline - renderFont.getRenderDimensions().getBaselineHeight() );
    elementList.add( traversalCollector.createRenderText( renderPage, textPiece, stringLayouter, transformation ) );
  }

  /**
   * Emits one text object for the piece, laid out with its parent element's font.
   */
  void collectRowTextPiece( RenderPage renderPage, RowTextPiece row, ArrayList<RenderBaseObject> elementList,
                            AffineTransform transformation ) {
    TextRowElement textRowElement = row.getParent();
    RenderFont renderFont = textRowElement.getRenderFont();
    StringLayouter stringLayouter = renderPage.getDocumentProperties().getLayouter( renderFont );
    elementList.add( traversalCollector.createRenderText( renderPage, row, stringLayouter, transformation ) );
  }

  /**
   * Math text pieces are emitted first, then each rule is shifted by the element's page position
   * and drawn 0.75 wide in the rule's own colour.
   */
  void collectOfficeMathElement( RenderPage renderPage, OfficeMathElement element,
                                 ArrayList<RenderBaseObject> elementList, AffineTransform transformation ) {
    for( RowTextPiece textPiece : element.getTextPieces() ) {
      collectRowTextPiece( renderPage, textPiece, elementList, transformation );
    }
    for( OfficeMathElement.MathRule mathRule : element.getRules() ) {
      Line2D.Double rule = mathRule.getLine();
      Shape line = new Line2D.Double( Util.convertTwipsToPoint( element.getPageX() + rule.x1 ),
                                      Util.convertTwipsToPoint( element.getPageY() + rule.y1 ),
                                      Util.convertTwipsToPoint( element.getPageX() + rule.x2 ),
                                      Util.convertTwipsToPoint( element.getPageY() + rule.y2 ) );
      line = transformation.createTransformedShape( line );
      elementList.add( new RenderShape( line, mathRule.getColor(), null, new BasicStroke( 0.75f ) ) );
    }
  }

  /**
   * Builds a horizontal line from local x 0 to width at y equal to -offSetY, with the thickness
   * truncated to int and a space of 0.
   */
  private void addLineElement( RenderPage renderPage, ArrayList<RenderBaseObject> elementList, LineProperties line,
                              Color lineColor, AffineTransform affineTransform, double width, double lineThick,
                              double offSetY ) {
    Point2D p1 = new Point2D.Double( 0, -offSetY );
    Point2D p2 = new Point2D.Double( width, -offSetY );
    SimpleShape simpleShape = DrawingFactory.createLine( new LineProperties( lineColor, line.getStyle(),
                                                                               line.isHeavy(), (int)lineThick, 0.0 ),
                                                         p1, p2 );
    traversalCollector.collectDrawingElement( renderPage, simpleShape, elementList, affineTransform );
  }
}
