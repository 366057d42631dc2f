/*
 * Static facade for building drawings and their parts from Word document XML, colors and style
 * strings. Every method passes its arguments unchanged to one helper in this package and returns
 * that helper's result. DrawingML drawings go to DrawingMlParser; VML pictures, objects, text
 * frames and text boxes go to LegacyVmlDrawingParser; shape properties go to DrawingShapeParser;
 * preset outlines go to DrawingPresetGeometryFactory; borders, lines and rectangles go to
 * BorderDrawingFactory; and color and style lookups go to DrawingStyleResolver. The class holds no
 * state, so calls may come in any order, and null handling and failures are those of the target.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.TextFrame;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.drawing.SimpleLine;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.view.AreaObjects;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTImageData;
import com.microsoft.schemas.vml.CTStroke;
import com.microsoft.schemas.vml.CTTextbox;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;

public class DrawingFactory {

  /**
   * Entry for a DrawingML drawing; the createDrawing overload taking a CTPicture goes to the VML
   * parser instead, and the CTObject one returns a ParagraphElement rather than a Drawing.
   */
  public static Drawing createDrawing( CTDrawing ctDrawing, DocumentProperties documentProperties, IBody iBody, RenderFont font ) {
    return DrawingMlParser.parse( ctDrawing, documentProperties, iBody, font );
  }

  /**
   * Builds a Drawing from a paragraph's text frame through the VML parser, not the DrawingML one.
   */
  public static Drawing convertToDrawing( ParagraphData paragraphData, TextFrame textFrame ) {
    return LegacyVmlDrawingParser.convertTextFrame( paragraphData, textFrame );
  }

  /**
   * The only route to DrawingShapeParser here; all four arguments go through as given, with no
   * null check on this side.
   */
  public static SimpleShape createSimpleShape(
                                               CTShapeProperties shapeProperties,
                                               CTShapeStyle shapeStyle,
                                               CTTextBody textBody,
                                               DocumentProperties documentProperties ) {
    return DrawingShapeParser.createSimpleShape( shapeProperties, shapeStyle, textBody, documentProperties );
  }

  /**
   * Preset outline methods return a java.awt Shape for the box at xPos, yPos with the given width
   * and height; the guides map and edgePoint are handed on as given.
   */
  public static Shape createStar( int edgePoint, double xPos, double yPos, double width, double height, HashMap<String, String> guides ) {
    return DrawingPresetGeometryFactory.createStar( edgePoint, xPos, yPos, width, height, guides );
  }

  public static Shape straightConnector( double xPos, double yPos, double width, double height, HashMap<String, String> guides ) {
    return DrawingPresetGeometryFactory.straightConnector( xPos, yPos, width, height, guides );
  }

  public static Shape triangle( double xPos, double yPos, double width, double height, HashMap<String, String> guides ) {
    return DrawingPresetGeometryFactory.triangle( xPos, yPos, width, height, guides );
  }

  /**
   * Unlike the neighbouring outline methods, rightTriangle takes no guides map.
   */
  public static Shape rightTriangle( double xPos, double yPos, double width, double height ) {
    return DrawingPresetGeometryFactory.rightTriangle( xPos, yPos, width, height );
  }

  public static Shape rightArrow( double xPos, double yPos, double width, double height, HashMap<String, String> guides ) {
    return DrawingPresetGeometryFactory.rightArrow( xPos, yPos, width, height, guides );
  }

  /**
   * Writes into the given AreaObjects instead of returning a result; createBorderLinesDrawing
   * below returns the borders as a Drawing.
   */
  public static void createBorderLines(
                                        BorderLines borderLines,
                                        Rectangle2D area,
                                        AreaObjects areaObjects ) {
    BorderDrawingFactory.createBorderLines( borderLines, area, areaObjects );
  }

  public static Drawing createBorderLinesDrawing(
                                                  BorderLines borderLines,
                                                  Rectangle2D rect ) {
    return BorderDrawingFactory.createBorderLinesDrawing( borderLines, rect );
  }

  /**
   * The parameter is typed ArrayList, so a caller holding only a List has to copy or cast it
   * first.
   */
  public static Drawing createLines( ArrayList<SimpleLine> lineList ) {
    return BorderDrawingFactory.createLines( lineList );
  }

  /**
   * Bounds over the given elements are computed by BorderDrawingFactory, not by a geometry helper.
   */
  public static Rectangle2D calculateBounds( List<DrawingElement> elements ) {
    return BorderDrawingFactory.calculateBounds( elements );
  }

  public static SimpleShape createLine( LineProperties lineProperties, Point2D p1, Point2D p2 ) {
    return BorderDrawingFactory.createLine( lineProperties, p1, p2 );
  }

  /**
   * Both printability checks are answered by DrawingStyleResolver; hasAnyPrintableSide takes a
   * whole BorderLines set instead of one line.
   */
  public static boolean isPrintable( LineProperties lineProperties ) {
    return DrawingStyleResolver.isPrintable( lineProperties );
  }

  public static boolean hasAnyPrintableSide( BorderLines borderLines ) {
    return DrawingStyleResolver.hasAnyPrintableSide( borderLines );
  }

  /**
   * Package-private, unlike the other outline methods, so only code in this package can call it;
   * rotate is passed on with the box values.
   */
  static Shape getShapeWithEdge( int edgePoint, double xPos, double yPos, double width, double height, double rotate ) {
    return DrawingPresetGeometryFactory.getShapeWithEdge( edgePoint, xPos, yPos, width, height, rotate );
  }

  public static Shape getDiamond( double xPos, double yPos, double width, double height, double rotation ) {
    return DrawingPresetGeometryFactory.getDiamond( xPos, yPos, width, height, rotation );
  }

  /**
   * Embedded VML object; the declared result is the wider ParagraphElement type, not Drawing.
   */
  public static ParagraphElement createDrawing( CTObject ctObject, IBody iBody, DocumentProperties documentProperties ) {
    return LegacyVmlDrawingParser.createObjectDrawing( ctObject, iBody, documentProperties );
  }

  /**
   * Legacy picture element, parsed by the VML parser although it shares the createDrawing name
   * with the DrawingML entry.
   */
  public static Drawing createDrawing( CTPicture picture, IBody iBody, DocumentProperties documentProperties ) {
    return LegacyVmlDrawingParser.createPictureDrawing( picture, iBody, documentProperties );
  }

  /**
   * Hands the raw XML and the current DrawingContent to the VML parser and returns whatever
   * DrawingContent comes back.
   */
  public static DrawingContent handleDrawing(
                                              XmlObject xmlDrawing,
                                              IBody iBody,
                                              DocumentProperties documentProperties,
                                              DrawingContent drawingContent ) {
    return LegacyVmlDrawingParser.parseDrawingContent( xmlDrawing, iBody, documentProperties, drawingContent );
  }

  /**
   * defaultColor is passed on for the resolver to use; the stroke and fill variants below also
   * take the parsed CTStroke and CTFill lists.
   */
  public static Color getColor( String colorDefinition, Color defaultColor ) {
    return DrawingStyleResolver.getColor( colorDefinition, defaultColor );
  }

  public static Color getStrokeColor(
                                      String strokeString,
                                      List<CTStroke> strokeList,
                                      Color defaultColor ) {
    return DrawingStyleResolver.getStrokeColor( strokeString, strokeList, defaultColor );
  }

  public static Color getFillColor(
                                    String fillString,
                                    List<CTFill> fillList ) {
    return DrawingStyleResolver.getFillColor( fillString, fillList );
  }

  /**
   * Passes the image data list and the shape id to the VML parser together with the DrawingContent
   * being filled, and returns its boolean.
   */
  public static boolean handleImageData(
                                         List<CTImageData> imageDataList,
                                         DrawingContent drawingContent,
                                         String shapeId ) {
    return LegacyVmlDrawingParser.handleImageData( imageDataList, drawingContent, shapeId );
  }

  /**
   * The suppression covers a SpotBugs hash-equality warning that its justification describes as a
   * plain string check; styleString, coordSize and coordOrigin may be null and go through
   * unchanged.
   */
  @SuppressFBWarnings( value = "UNSAFE_HASH_EQUALS", justification = "simple string check, no secure hash check" )
  public static void handleShapeStyle(
                                       @Nullable String styleString,
                                       DocumentProperties documentProperties,
                                       DrawingContent drawingContent,
                                       @Nullable String coordSize,
                                       @Nullable String coordOrigin ) {
    LegacyVmlDrawingParser.handleShapeStyle( styleString, documentProperties, drawingContent, coordSize, coordOrigin );

  }

  /**
   * Declared non-null even for a null styleString; defaultListSeparator is passed as given.
   */
  public static @Nonnull Map<String, String> getStyleInformation(
                                                                  @Nullable String styleString,
                                                                  String defaultListSeparator ) {
    return DrawingStyleResolver.getStyleInformation( styleString, defaultListSeparator );
  }

  /**
   * Forwards to createAnchor; vertical and absolute are handed on as the last two flags.
   */
  public static Anchor getAnchor( String alignment, String relative, String offsetString, boolean vertical, boolean absolute ) {
    return LegacyVmlDrawingParser.createAnchor( alignment, relative, offsetString, vertical, absolute );
  }

  /**
   * The two watermark overloads differ only by the fitWidth flag and forward to the matching VML
   * parser methods.
   */
  public static RenderFont getWatermarkRenderFont(
                                                   String text,
                                                   DocumentProperties documentProperties,
                                                   Map<String, String> textInformationMap,
                                                   float height,
                                                   float length ) {
    return LegacyVmlDrawingParser.getWatermarkRenderFont( text, documentProperties, textInformationMap, height, length );
  }

  public static RenderFont getWatermarkRenderFont(
                                                   String text,
                                                   DocumentProperties documentProperties,
                                                   Map<String, String> textInformationMap,
                                                   float height,
                                                   float length,
                                                   boolean fitWidth ) {
    return LegacyVmlDrawingParser.getWatermarkRenderFont( text, documentProperties, textInformationMap, height, length, fitWidth );
  }

  /**
   * Text box content for a VML shape; textPart is the body passed on with the shape and the
   * default font color.
   */
  public static TextBoxShape handleTextboxData( CTTextbox textBox, SimpleShape shape, DocumentProperties documentProperties, Color defaultFontColor, IBody textPart ) {
    return LegacyVmlDrawingParser.handleTextboxData( textBox, shape, documentProperties, defaultFontColor, textPart );
  }

  /**
   * A filled rectangle Drawing, built by BorderDrawingFactory like the border and line drawings
   * above.
   */
  public static Drawing createRectangle( Rectangle2D rect, Color fillColor ) {
    return BorderDrawingFactory.createRectangle( rect, fillColor );
  }

}
