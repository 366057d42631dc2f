/*
 * Converts a POI WordprocessingML document into laid-out render pages and a snapshot of field
 * values, in a single guarded run. parse reads every header and footer part, then the body. It
 * caches pictures and converts paragraphs, tables and structured document tags into
 * DocumentElements. It splits the body at paragraphs that carry page properties and repeats layout
 * until the page count matches what NUMPAGES-style fields assumed. A state machine guarded by one
 * lock allows only one run: concurrent callers wait, success caches the results, and failure or
 * cancellation is recorded and rethrown to later callers. getPages and getValue start parse
 * lazily.
 */
package com.inet.docx.document;

import static com.inet.docx.document.utilities.Util.LOGGER;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.Field.FieldNames;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.ParagraphFactory;
import com.inet.docx.document.table.TableFactory;
import com.inet.docx.layout.DocumentLayouter;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderPage;
import com.inet.docx.xwpf.XWPFDocumentOwnImpl;
import com.inet.docx.xwpf.XWPFUtilities;
import com.inet.docx.xwpf.usermodel.XWPFSDTimpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.hwmf.usermodel.HwmfPicture;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.sl.draw.Drawable;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark;

public class DocumentAnalyzer {

  /**
   * Upper bound on layout passes in layoutPages; each pass after the first uses the page count the
   * previous pass produced.
   */
  private static final int NUMPAGES_LAYOUT_ATTEMPT_LIMIT = 8;

  /**
   * Lifecycle of the one analysis run: READY, then RUNNING, then SUCCEEDED, FAILED or CANCELLED;
   * or READY, then CANCELLING, then CANCELLED when cancel comes before parse. RUNNING and
   * CANCELLING make other callers block in awaitRunningExecution.
   */
  private enum ExecutionState {
    READY,
    RUNNING,
    CANCELLING,
    SUCCEEDED,
    CANCELLED,
    FAILED
  }

  /**
   * Monitor for executionState, executionThread, doc, pages, values and terminalFailure; notifyAll
   * on it wakes callers waiting for a run to end.
   */
  private final Object executionLock = new Object();

  private final DocumentProperties documentProperties;

  /**
   * Volatile so that checkCancellation on the parsing thread sees a flag set by cancel on another
   * thread without taking the lock.
   */
  private volatile boolean cancellationRequested;

  private ExecutionState executionState = ExecutionState.READY;

  /**
   * Assigned only on success, together with values, and read by callers only after parse has
   * returned normally.
   */
  private List<RenderPage> pages;

  private Map<FieldNames, Object> values;

  /**
   * Source document; nulled on every path that hands it off for closing.
   */
  private XWPFDocumentOwnImpl doc;

  /**
   * Thread that is running or cancelling the analysis; used to reject recursive entry and as the
   * target of cancel's interrupt.
   */
  private Thread executionThread;

  /**
   * Exception rethrown to every later caller after a failed or cancelled run; also holds the one
   * shared CancellationException.
   */
  private Throwable terminalFailure;

  public DocumentAnalyzer( @Nonnull XWPFDocumentOwnImpl doc, @Nonnull DocumentProperties properties ) {
    this.doc = doc;
    this.documentProperties = properties;
  }

  public DocumentAnalyzer( @Nonnull XWPFDocumentOwnImpl doc ) {
    this( doc, new DocumentProperties( doc ) );
  }

  public DocumentAnalyzer( @Nonnull XWPFDocumentOwnImpl doc, @Nonnull FontResolutionOptions fontResolutionOptions ) {
    this( doc, new DocumentProperties( doc, fontResolutionOptions ) );
  }

  /**
   * Does nothing once the run has finished or a cancellation is already underway. Before any
   * parse, the calling thread closes the source itself while in CANCELLING, so a concurrent parse
   * waits and then sees CANCELLED. During a run, the flag and the interrupt make the parsing
   * thread stop at its next checkCancellation.
   */
  public void cancel() {
    XWPFDocumentOwnImpl sourceToClose = null;
    Thread threadToInterrupt = null;
    CancellationException cancellation = null;
    synchronized( executionLock ) {
      if( executionState == ExecutionState.SUCCEEDED || executionState == ExecutionState.CANCELLING
          || executionState == ExecutionState.CANCELLED || executionState == ExecutionState.FAILED ) {
        return;
      }
      cancellationRequested = true;
      // Created here so the same instance is stored in terminalFailure and later thrown by parse
      // or throwIfTerminal.
      cancellation = getCancellationFailure();
      if( executionState == ExecutionState.READY ) {
        executionState = ExecutionState.CANCELLING;
        executionThread = Thread.currentThread();
        sourceToClose = doc;
        doc = null;
      } else {
        threadToInterrupt = executionThread;
      }
    }
    // The interrupt is issued after the lock is released; the running thread does its own cleanup.
    if( threadToInterrupt != null ) {
      threadToInterrupt.interrupt();
    }
    if( sourceToClose != null ) {
      cleanupFailedExecution( sourceToClose, cancellation );
      // CANCELLED is published only after cleanup has finished, so waiters never observe a
      // half-closed source.
      synchronized( executionLock ) {
        executionThread = null;
        executionState = ExecutionState.CANCELLED;
        executionLock.notifyAll();
      }
    }
  }

  /**
   * Returns at once after a successful run and rethrows the recorded exception after a failed or
   * cancelled one. It waits while another thread runs, and otherwise claims the run for the
   * current thread. The pipeline then reads the sections, lays out the pages, snapshots the values
   * and closes the source.
   */
  public void parse() {
    XWPFDocumentOwnImpl source;
    synchronized( executionLock ) {
      awaitRunningExecution();
      if( executionState == ExecutionState.SUCCEEDED ) {
        return;
      }
      throwIfTerminal();
      executionState = ExecutionState.RUNNING;
      executionThread = Thread.currentThread();
      source = doc;
    }
    try {
      checkCancellation();
      List<Section> sections = readSections( source );
      checkCancellation();
      List<RenderPage> parsedPages = layoutPages( sections );
      checkCancellation();
      // Values are copied before finishParsing and closing, so getValue later reads the immutable
      // map instead of documentProperties.
      Map<FieldNames, Object> parsedValues = snapshotValues();
      documentProperties.finishParsing();
      closeIngress( source );
      // Cleared after closing so the catch block does not close the source a second time if a
      // later step throws.
      source = null;
      // A cancellation that arrives after closing still discards the results and ends the run as
      // CANCELLED.
      checkCancellation();
      synchronized( executionLock ) {
        pages = parsedPages;
        values = parsedValues;
        doc = null;
        executionThread = null;
        executionState = ExecutionState.SUCCEEDED;
        executionLock.notifyAll();
      }
    } catch( Throwable failure ) {
      // While cancellation is flagged or the thread is interrupted, any failure is reported as the
      // shared CancellationException, with the original failure attached as suppressed.
      Throwable terminal = isCancellation( failure ) ? getCancellationFailure() : failure;
      if( terminal != failure ) {
        terminal.addSuppressed( failure );
      }
      // Cleanup failures are attached to terminal as suppressed exceptions, so the terminal
      // exception stays the one that is rethrown.
      cleanupFailedExecution( source, terminal );
      synchronized( executionLock ) {
        doc = null;
        executionThread = null;
        terminalFailure = terminal;
        executionState = terminal instanceof CancellationException ? ExecutionState.CANCELLED : ExecutionState.FAILED;
        executionLock.notifyAll();
      }
      throwFailure( terminal );
    }
  }

  /**
   * Starts from the NUMPAGES value, or from 1 when that value is absent, not numeric or not
   * positive. For example, expecting 1 might yield 3 pages; a second pass expecting 3 yields 3 and
   * returns. An alternation such as 3, 4, 3 hits an already tried count, so it throws before using
   * all 8 attempts.
   */
  private List<RenderPage> layoutPages( List<Section> sections ) {
    Object configuredPageCount = documentProperties.getValue( FieldNames.NUMPAGES );
    int expectedPageCount = configuredPageCount instanceof Number number ? number.intValue() : 1;
    if( expectedPageCount <= 0 ) {
      expectedPageCount = 1;
    }
    Set<Integer> attemptedPageCounts = new HashSet<>();
    for( int attempt = 0; attempt < NUMPAGES_LAYOUT_ATTEMPT_LIMIT; attempt++ ) {
      checkCancellation();
      if( !attemptedPageCounts.add( expectedPageCount ) ) {
        throw new IllegalStateException(
            "NUMPAGES layout did not stabilize; repeated page count " + expectedPageCount + "." );
      }
      documentProperties.setLayoutPageCount( expectedPageCount );
      // List.copyOf yields an unmodifiable list, so callers of getPages cannot alter the result.
      List<RenderPage> parsedPages = List.copyOf( DocumentLayouter.splitPages( sections, documentProperties ) );
      int actualPageCount = parsedPages.size();
      if( actualPageCount <= 0 ) {
        throw new IllegalStateException( "Document layout produced no physical pages." );
      }
      // The real count is stored before the stability check, so the properties reflect the layout
      // that is returned.
      documentProperties.setLayoutPageCount( actualPageCount );
      if( !documentProperties.hasPaginationDependentFields() || actualPageCount == expectedPageCount ) {
        return parsedPages;
      }
      expectedPageCount = actualPageCount;
    }
    throw new IllegalStateException(
        "NUMPAGES layout did not stabilize after " + NUMPAGES_LAYOUT_ATTEMPT_LIMIT + " attempts." );
  }

  /**
   * Runs with the lock held; wait releases it until a finishing run calls notifyAll. The
   * same-thread check stops layout code that calls back into parse from waiting on its own run
   * forever.
   */
  private void awaitRunningExecution() {
    while( executionState == ExecutionState.RUNNING || executionState == ExecutionState.CANCELLING ) {
      if( executionThread == Thread.currentThread() ) {
        throw new IllegalStateException( "Document analysis cannot be entered recursively." );
      }
      try {
        executionLock.wait();
      } catch( InterruptedException exception ) {
        // Restores the interrupt status and turns the checked InterruptedException into an
        // unchecked CancellationException for the caller.
        Thread.currentThread().interrupt();
        CancellationException cancellation =
            new CancellationException( "Interrupted while awaiting document analysis." );
        cancellation.addSuppressed( exception );
        throw cancellation;
      }
    }
  }

  /**
   * In both terminal states terminalFailure was set earlier, by parse's catch block or by cancel
   * through getCancellationFailure.
   */
  private void throwIfTerminal() {
    if( executionState == ExecutionState.CANCELLED || executionState == ExecutionState.FAILED ) {
      throwFailure( terminalFailure );
    }
  }

  /**
   * Covers every FieldNames constant, including those whose value is null, which EnumMap permits.
   */
  private Map<FieldNames, Object> snapshotValues() {
    EnumMap<FieldNames, Object> result = new EnumMap<>( FieldNames.class );
    for( FieldNames fieldName : FieldNames.values() ) {
      result.put( fieldName, documentProperties.getValue( fieldName ) );
    }
    return Collections.unmodifiableMap( result );
  }

  /**
   * Polled between stages and inside each loop. It honours both cancel's flag and a plain thread
   * interrupt, and it does not clear the interrupt status.
   */
  private void checkCancellation() {
    if( cancellationRequested || Thread.currentThread().isInterrupted() ) {
      throw getCancellationFailure();
    }
  }

  private boolean isCancellation( Throwable failure ) {
    return failure instanceof CancellationException || cancellationRequested
        || Thread.currentThread().isInterrupted();
  }

  /**
   * Returns one shared instance, so cancel and parse throw the same object and suppressed causes
   * accumulate on it.
   */
  private CancellationException getCancellationFailure() {
    synchronized( executionLock ) {
      if( terminalFailure instanceof CancellationException cancellation ) {
        return cancellation;
      }
      CancellationException fallbackCancellation = new CancellationException( "Document analysis was cancelled." );
      terminalFailure = fallbackCancellation;
      return fallbackCancellation;
    }
  }

  /**
   * Runs both steps even if the first throws, so the source is still closed when closing the
   * properties fails.
   */
  private void cleanupFailedExecution( XWPFDocumentOwnImpl source, Throwable terminal ) {
    try {
      documentProperties.close();
    } catch( Throwable cleanupFailure ) {
      terminal.addSuppressed( cleanupFailure );
    }
    try {
      closeIngress( source );
    } catch( Throwable cleanupFailure ) {
      terminal.addSuppressed( cleanupFailure );
    }
  }

  /**
   * A null source means it was already closed or handed off; an IOException is wrapped unchecked.
   */
  private void closeIngress( XWPFDocumentOwnImpl source ) {
    if( source == null ) {
      return;
    }
    try {
      source.close();
    } catch( IOException exception ) {
      throw new IllegalStateException( "Could not close the OOXML ingress document.", exception );
    }
  }

  /**
   * Runtime exceptions and errors are rethrown unchanged; any other throwable is wrapped in an
   * IllegalStateException.
   */
  private static void throwFailure( Throwable failure ) {
    if( failure instanceof RuntimeException runtimeException ) {
      throw runtimeException;
    }
    if( failure instanceof Error error ) {
      throw error;
    }
    throw new IllegalStateException( "Document analysis failed.", failure );
  }

  /**
   * Each header or footer gets its pictures cached first, is converted inside its own part scope
   * and has its fields resolved. It is then registered under its key as a header or a footer. Only
   * then are the body's pictures cached and its elements converted and split into sections.
   */
  private List<Section> readSections( XWPFDocumentOwnImpl doc ) {
    Set<String> keys = doc.getHeaderFooterKeys();
    for( String key : keys ) {
      checkCancellation();
      XWPFHeaderFooter hfValue = doc.getHeaderFooter( key );
      addImagesToCache( hfValue );
      List<DocumentElement> elements =
          fetchData( XWPFUtilities.getBodyElements( hfValue ), hfValue.getOwner().getPackagePart().getPartName() );
      Field.resolveStructure( elements, documentProperties );
      documentProperties.addHeaderFooter( hfValue instanceof XWPFHeader, key, elements );
    }
    addImagesToCache( doc );
    checkCancellation();
    List<DocumentElement> docElements = fetchData( XWPFUtilities.getBodyElements( doc ), doc.getPackagePart().getPartName() );
    List<Section> listPageParts = extractParts( docElements, documentProperties.getDefaultDocumentPageProperties() );
    return listPageParts;
  }

  /**
   * Only relations that target picture data are decoded and cached; other relation types are
   * skipped.
   */
  private void addImagesToCache( POIXMLDocumentPart documentPart ) {
    // Cache all pictures referenced by the given part
    for( POIXMLDocumentPart.RelationPart relation : documentPart.getRelationParts() ) {
      checkCancellation();
      POIXMLDocumentPart internDocPart = relation.getDocumentPart();
      if( internDocPart instanceof XWPFPictureData pictureData ) {
        SerializableImage image = getImage( pictureData );
        checkCancellation();
        documentProperties.cacheImageRelation( relation, image );
      }
    }
  }

  /**
   * Returns null only for null data or an unknown picture type. Any decoding error instead yields
   * a 350×350 yellow placeholder with the message in red, built without the raw bytes.
   */
  public static SerializableImage getImage( XWPFPictureData picData ) {
    if( picData == null ) {
      LOGGER.warn( "Docx Document has no Image data available!" );
      return null;
    }
    PictureType pictureTypeEnum = picData.getPictureTypeEnum();
    if( pictureTypeEnum == null ) {
      LOGGER.warn( "Unknown image type in docx document" );
      return null;
    }

    String error = null;
    BufferedImage image = null;
    switch( pictureTypeEnum ) {

      case WMF:
        try {
          // WMF size is rounded up, so for example 100.2 × 50 becomes a 101 × 50 raster.
          HwmfPicture imageWmf = new HwmfPicture( new ByteArrayInputStream( picData.getData() ) );
          Dimension2D size = imageWmf.getSize();
          int width = checkedMetafileDimension( size.getWidth(), "width" );
          int height = checkedMetafileDimension( size.getHeight(), "height" );
          // The multiplication is done in long so that a large width times height cannot overflow
          // int.
          if( (long)width * height > MAX_METAFILE_RASTER_PIXELS ) {
            throw new IllegalArgumentException( "WMF raster exceeds the supported pixel count." );
          }
          Rectangle2D rect = new Rectangle2D.Double( 0, 0, width, height );
          image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
          Graphics2D graphics = image.createGraphics();
          try {
            imageWmf.draw( graphics, rect );
          } finally {
            graphics.dispose();
          }
        } catch( Exception e ) {
          LOGGER.error( e );
          error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        break;

      case EMF:
        try {
          HemfPicture imageEmf = new HemfPicture( new ByteArrayInputStream( picData.getData() ) );
          Dimension2D size = imageEmf.getSize();
          // EMF size is truncated instead, so for example 100.9 becomes 100.
          int width = checkedTruncatedMetafileDimension( size.getWidth(), "width" );
          int height = checkedTruncatedMetafileDimension( size.getHeight(), "height" );
          if( (long)width * height > MAX_METAFILE_RASTER_PIXELS ) {
            throw new IllegalArgumentException( "EMF raster exceeds the supported pixel count." );
          }
          Rectangle2D rect = new Rectangle2D.Double( 0, 0, width, height );
          image = drawEmf( imageEmf, rect, false );
          Rectangle2D headerBounds = imageEmf.getHeader().getBoundsRectangle();
          // A second pass that forces the header bounds is made only when those bounds have a
          // negative origin and the first drawing left every pixel transparent.
          if( shouldRetryEmfWithHeaderBounds( headerBounds, image ) ) {
            image = drawEmf( imageEmf, rect, true );
          }
        } catch( Exception e ) {
          LOGGER.error( e );
          error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        break;

      case JPEG:
      case PNG:
      case GIF:
      case TIFF:
      case BMP:
        try {
          image = ImageIO.read( new ByteArrayInputStream( picData.getData() ) );
        } catch( IOException e ) {
          LOGGER.error( e );
          error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        break;

      default:
        error = "Unsupported Image Type " + pictureTypeEnum;
    }
    // Reached for the raster types when ImageIO found no reader and returned null. Whether or not
    // the second read throws, a null image ends with the generic unsupported-type message.
    if( image == null && error == null ) {
      try {
        image = ImageIO.read( new ByteArrayInputStream( picData.getData() ) );
      } catch( Exception e ) {
        error = "Unknow image type in docx for " + picData.getPictureTypeEnum() + " " + e;
      }
      if( image == null ) {
        error = "Unsupported Image Type " + pictureTypeEnum;
      }
    }
    if( error != null ) {
      LOGGER.warn( error );
      // The placeholder is sized to hold one line of 20-point error text drawn at 10, 20.
      int errorImageSize = 350;
      image = new BufferedImage( errorImageSize, errorImageSize, BufferedImage.TYPE_4BYTE_ABGR );
      Graphics g = image.getGraphics();
      g.setColor( Color.YELLOW );
      g.fillRect( 0, 0, errorImageSize, errorImageSize );
      g.setColor( Color.RED );
      g.setFont( new Font( "Arial", Font.BOLD, 20 ) );
      g.drawString( error, 10, 20 );
      return new SerializableImage( image, null );
    }
    return new SerializableImage( image, picData.getData() );
  }

  /**
   * Returns false for bounds that are non-finite or empty, or whose x and y are both non-negative.
   * Otherwise it returns true only if every pixel's alpha, the top byte of the ARGB value, is 0.
   * For example, bounds at (-10, 5), size 200×100, over a blank image give true.
   */
  static boolean shouldRetryEmfWithHeaderBounds( Rectangle2D headerBounds, BufferedImage image ) {
    double x = headerBounds.getX();
    double y = headerBounds.getY();
    double width = headerBounds.getWidth();
    double height = headerBounds.getHeight();
    if( !Double.isFinite( x ) || !Double.isFinite( y ) || !Double.isFinite( width )
        || !Double.isFinite( height ) || width <= 0 || height <= 0 || ( x >= 0 && y >= 0 ) ) {
      return false;
    }
    for( int pixelY = 0; pixelY < image.getHeight(); pixelY++ ) {
      for( int pixelX = 0; pixelX < image.getWidth(); pixelX++ ) {
        if( image.getRGB( pixelX, pixelY ) >>> 24 != 0 ) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The bounds are cast to int for the raster size; callers pass whole-number bounds, so no size
   * is lost. The graphics are disposed even if drawing throws.
   */
  private static BufferedImage drawEmf( HemfPicture picture, Rectangle2D bounds, boolean forceHeaderBounds ) {
    BufferedImage image =
        new BufferedImage( (int)bounds.getWidth(), (int)bounds.getHeight(), BufferedImage.TYPE_INT_ARGB );
    Graphics2D graphics = image.createGraphics();
    try {
      if( forceHeaderBounds ) {
        graphics.setRenderingHint( Drawable.EMF_FORCE_HEADER_BOUNDS, Boolean.TRUE );
      }
      picture.draw( graphics, bounds );
    } finally {
      graphics.dispose();
    }
    return image;
  }

  /**
   * At most 8,192 pixels per axis.
   */
  private static final int MAX_METAFILE_RASTER_DIMENSION = 8_192;

  /**
   * 64 × 1,024 × 1,024 = 67,108,864 pixels, which is exactly 8,192 squared.
   */
  private static final long MAX_METAFILE_RASTER_PIXELS = 64L * 1_024L * 1_024L;

  /**
   * Rejects NaN, infinity, zero, negative values and values above 8,192, then rounds up, so 0.3
   * becomes 1.
   */
  private static int checkedMetafileDimension( double value, String axis ) {
    if( !Double.isFinite( value ) || value <= 0 || value > MAX_METAFILE_RASTER_DIMENSION ) {
      throw new IllegalArgumentException( "Unsupported metafile raster " + axis + ": " + value );
    }
    return (int)Math.ceil( value );
  }

  /**
   * Applies the same range check but truncates, so 0.5 passes the range check yet becomes 0 and is
   * rejected.
   */
  private static int checkedTruncatedMetafileDimension( double value, String axis ) {
    checkedMetafileDimension( value, axis );
    int dimension = (int)value;
    if( dimension <= 0 ) {
      throw new IllegalArgumentException( "Unsupported metafile raster " + axis + ": " + value );
    }
    return dimension;
  }

  /**
   * @return retrieve the pages of the document
   */
  public List<RenderPage> getPages() {
    // Starts or waits for the single analysis run; after a failed or cancelled run this throws
    // that run's exception instead of returning.
    parse();
    return pages;
  }

  public Object getValue( FieldNames key ) {
    parse();
    // Read from the immutable snapshot; a field that had no value yields null.
    return values.get( key );
  }

  /***
   * Resolves the field structure of the given elements.
   * <p>
   * 
   * @param elements documentElement list to be handled
   * @param metaParagraphs paragraphData for handle
   * @param documentProperties the properties of the document
   */
  public static void handleGroups( List<DocumentElement> elements, List<ParagraphData> metaParagraphs,
                                   DocumentProperties documentProperties ) {
    Field.resolveStructure( elements, metaParagraphs, documentProperties );
  }

  private List<DocumentElement> fetchData( List<IBodyElement> elements, PackagePartName partName ) {
    // The part scope is closed by try-with-resources even when conversion throws, so later parts
    // are not attributed to this part's name.
    try( DocumentProperties.PartScope ignored = documentProperties.enterPart( partName.toString() ) ) {
      ArrayList<DocumentElement> mainDocumentElements = new ArrayList<>();
      convertElements( elements, mainDocumentElements );
      return mainDocumentElements;
    }
  }

  /**
   * A null list, such as one returned by getSDTContent, adds nothing. XWPFSDTimpl is tested before
   * XWPFSDT, so an element that matches both takes the first branch.
   */
  private void convertElements( List<? extends Object> elements, @Nonnull List<DocumentElement> mainDocumentElements ) {
    if( elements == null ) {
      return;
    }
    for( Object bodyElement : elements ) {
      checkCancellation();
      // Applies only when the new paragraph has contextual spacing and the same style name as the
      // element directly before it. In that case both paragraphs switch to their contextual
      // spacing.
      if( bodyElement instanceof XWPFParagraph paragaph ) {
        ParagraphData paragraphData = ParagraphFactory.readParagraph( documentProperties, paragaph, true,
                                                                      documentProperties.getStandardStyleFont() );
        // Only the direct preceding paragraph is relevant
        if( mainDocumentElements.size() > 0 ) {
          DocumentElement lastElement = mainDocumentElements.get( mainDocumentElements.size() - 1 );
          if( lastElement instanceof ParagraphData paraBefore ) {
            if( Boolean.TRUE.equals( paragraphData.getContextualSpacing() ) && //
                paragraphData.getStyleName().equals( paraBefore.getStyleName() ) ) {
              paragraphData.setSpacing( paragraphData.getSpacing().getContextBefore() );
              paraBefore.setSpacing( paraBefore.getSpacing().getContextAfter() );
            }
          }
        }
        // appendParagraph is used rather than add, as in handleStructuredDocumentTag.
        ParagraphFactory.appendParagraph( mainDocumentElements, paragraphData );
      } else if( bodyElement instanceof XWPFTable table ) {
        mainDocumentElements.add( TableFactory.readTable( table, documentProperties ) );
      } else if( bodyElement instanceof XWPFSDTimpl sdt ) {
        handleStructuredDocumentTag( mainDocumentElements, sdt );
      } else if( bodyElement instanceof XWPFSDT sdtElement ) {
        ISDTContent content = sdtElement.getContent();
        Object contentElement = content;
        // Only XWPFSDTContent is expanded; its elements are converted recursively into the same
        // list, so they join the surrounding flow.
        if( contentElement instanceof XWPFSDTContent ) {
          List<Object> contentElements = getSDTContent( (XWPFSDTContent)content );
          convertElements( contentElements, mainDocumentElements );
        }
      } else {
        // Element types not handled above are logged and left out of the result.
        LOGGER.info( "######### " + bodyElement + " #########" );
      }
    }
  }

  /**
   * Paragraphs inside these tags are read with false and no standard style font, and contextual
   * spacing is not adjusted for them. Nested tags are expanded recursively into the same list.
   */
  private void handleStructuredDocumentTag( @Nonnull List<DocumentElement> mainDocumentElements,
                                            @Nonnull XWPFSDTimpl structuredDocumentTag ) {
    List<IBodyElement> sdtElements = structuredDocumentTag.getBodyElements();
    for( IBodyElement sdtElement : sdtElements ) {
      checkCancellation();
      if( sdtElement instanceof XWPFParagraph paragraph ) {
        ParagraphData paragraphData = ParagraphFactory.readParagraph( documentProperties, paragraph, false, null );
        ParagraphFactory.appendParagraph( mainDocumentElements, paragraphData );
      } else if( sdtElement instanceof XWPFTable table ) {
        mainDocumentElements.add( TableFactory.readTable( table, documentProperties ) );
      } else if( sdtElement instanceof XWPFSDTimpl sdt ) {
        handleStructuredDocumentTag( mainDocumentElements, sdt );
      }
    }
  }

  /**
   * Reads POI's non-public bodyElements field through reflection. It returns null when the field
   * is missing, inaccessible or not a List, which convertElements treats as empty content.
   */
  private List<Object> getSDTContent( XWPFSDTContent source ) {
    if( source == null ) {
      return null;
    }
    try {
      java.lang.reflect.Field contentAccess = source.getClass().getDeclaredField( "bodyElements" );
      contentAccess.setAccessible( true );
      Object content = contentAccess.get( source );
      if( content instanceof List ) {
        return (List<Object>)content;
      } else {
        LOGGER.error( "Cannot access SDT sub structures of the document since the POI parser API has been changed" );
      }
    } catch( NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e ) {
      LOGGER.error( "Cannot access SDT sub structures of the document: " + e.getMessage() );
      LOGGER.debug( e );
    }
    return null;
  }

  /**
   * Every paragraph that carries page properties closes a section. For example, [p1, p2 with
   * properties A, p3] gives section A with [p1, p2], then [p3] under a clone of the defaults. An
   * empty closing paragraph is dropped unless retainsProtectedFormTransitionParagraph keeps it.
   * Fields are resolved over the whole list after splitting.
   */
  private List<Section> extractParts( List<DocumentElement> elements, PageProperties defaultDocPageProps ) {
    List<Section> sections = new ArrayList<>();
    List<DocumentElement> sectionElements = new ArrayList<>();
    PageProperties prevPageProps = null;
    for( int elementIndex = 0; elementIndex < elements.size(); elementIndex++ ) {
      checkCancellation();
      DocumentElement element = elements.get( elementIndex );
      PageProperties newSectionProperties;
      if( element instanceof ParagraphData paragraph && ( newSectionProperties = paragraph.getPageProperties() ) != null ) {
        if( prevPageProps != null ) {
          // Header and footer data are merged between the previous section's properties and this
          // one's.
          prevPageProps.mergeHeaderAndFooterData( newSectionProperties );
        }
        PageProperties followingSectionProperties =
            findFollowingSectionProperties( elements, elementIndex + 1, defaultDocPageProps );
        if( !element.isEmpty() || retainsProtectedFormTransitionParagraph( newSectionProperties, followingSectionProperties ) ) {
          sectionElements.add( element );
        }
        prevPageProps = newSectionProperties;
        sections.add( new Section( newSectionProperties, sectionElements ) );
        sectionElements = new ArrayList<>();
      } else {
        sectionElements.add( element );
      }
    }
    if( sectionElements.size() > 0 ) {
      // Trailing elements after the last section break get a clone, so the merge does not alter
      // the shared default properties.
      PageProperties newSectionProperties = defaultDocPageProps.clone();
      if( prevPageProps != null ) {
        prevPageProps.mergeHeaderAndFooterData( newSectionProperties );
      }
      sections.add( new Section( newSectionProperties, sectionElements ) );
    }
    Field.resolveStructure( elements, documentProperties );
    return sections;
  }

  /**
   * Finds the next paragraph at or after startIndex that carries page properties. With none left,
   * the trailing default section is what follows.
   */
  private PageProperties findFollowingSectionProperties( List<DocumentElement> elements, int startIndex,
                                                         PageProperties defaultDocPageProps ) {
    for( int index = startIndex; index < elements.size(); index++ ) {
      checkCancellation();
      DocumentElement element = elements.get( index );
      if( element instanceof ParagraphData paragraph && paragraph.getPageProperties() != null ) {
        return paragraph.getPageProperties();
      }
    }
    return defaultDocPageProps;
  }

  /**
   * Keeps an empty section-break paragraph only for a continuous break in a document with forms
   * protection, and only when form protection differs between this section and the next.
   */
  private boolean retainsProtectedFormTransitionParagraph( PageProperties currentSection,
                                                           PageProperties followingSection ) {
    return currentSection.getSectionType() == STSectionMark.CONTINUOUS
        && documentProperties.getSettings().isDocumentProtectionEnabled()
        && "forms".equals( documentProperties.getSettings().getDocumentProtectionEditMode() )
        && currentSection.isFormProtectionEnabled() != followingSection.isFormProtectionEnabled();
  }
}
