/*
 * Command-line example that loads a .docx, prints its core metadata, page count and every field
 * value the analyzer reports, then paints each page onto a white image and writes it as a PNG.
 * main checks the two arguments and turns any exception from render into a message and exit code
 * 1. render builds the document from a stream it closes at once, calls parse before reading pages
 * and field values, and sizes each image from the page size in twips at SCALE pixels per point.
 */
package com.inet.docx.examples;

import com.inet.docx.document.DocumentAnalyzer;
import com.inet.docx.document.elements.subelements.Field.FieldNames;
import com.inet.docx.view.RenderPage;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.ooxml.POIXMLProperties.CoreProperties;

/**
 * Renders a .docx to one PNG per page and prints its field values and core properties.
 * Usage: RenderDocx &lt;file.docx&gt; &lt;output folder&gt;
 */
public class RenderDocx {

  /** Pixels per point of the written pages. */
  private static final double SCALE = 1.5;

  public static void main( String[] args ) {
    // A wrong argument count exits with 2, kept apart from the 1 used when rendering fails.
    if( args.length != 2 ) {
      System.err.println( "Usage: RenderDocx <file.docx> <output folder>" );
      System.exit( 2 );
    }
    try {
      render( new File( args[0] ), new File( args[1] ) );
    } catch( Exception ex ) {
      System.err.println( "Cannot render " + args[0] + ": " + ex );
      System.exit( 1 );
    }
  }

  private static void render( File docx, File outputFolder ) throws Exception {
    XWPFDocumentOwnImpl doc;
    // The stream is closed as soon as the document is built; everything after works on the loaded
    // doc.
    try( InputStream in = new FileInputStream( docx ) ) {
      doc = new XWPFDocumentOwnImpl( in );
    }
    CoreProperties core = doc.getProperties().getCoreProperties();
    System.out.println( "Title:    " + core.getTitle() );
    System.out.println( "Author:   " + core.getCreator() );
    System.out.println( "Subject:  " + core.getSubject() );
    System.out.println( "Created:  " + core.getCreated() );
    System.out.println( "Modified: " + core.getModified() );

    DocumentAnalyzer analyzer = new DocumentAnalyzer( doc );
    analyzer.parse();
    List<RenderPage> pages = analyzer.getPages();
    System.out.println( "Pages:    " + pages.size() );
    for( FieldNames name : FieldNames.values() ) {
      Object value = analyzer.getValue( name );
      // Fields without a value in this document are skipped.
      if( value != null ) {
        System.out.println( "Field " + name + " = " + value );
      }
    }

    outputFolder.mkdirs();
    for( int i = 0; i < pages.size(); i++ ) {
      RenderPage page = pages.get( i );
      // the page size is in twips, 20 per point
      int width = (int)Math.ceil( page.getPageLayout().getPageWidth() / 20.0 * SCALE );
      int height = (int)Math.ceil( page.getPageLayout().getPageHeight() / 20.0 * SCALE );
      BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
      Graphics2D g = image.createGraphics();
      g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      // A new TYPE_INT_RGB image starts black, so the page background is painted white first.
      g.setColor( Color.WHITE );
      g.fillRect( 0, 0, width, height );
      page.renderPage( g, new Rectangle2D.Double( 0, 0, width, height ) );
      g.dispose();
      // Page files are numbered from 1, so index 0 becomes page-1.png.
      File png = new File( outputFolder, "page-" + ( i + 1 ) + ".png" );
      ImageIO.write( image, "png", png );
      System.out.println( "Wrote " + png );
    }
  }
}
