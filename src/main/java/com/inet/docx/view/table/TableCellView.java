package com.inet.docx.view.table;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.CellStyle;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.layout.DocumentLayouter;
import com.inet.docx.layout.LayoutElement;
import com.inet.docx.view.AreaObjects;
import com.inet.docx.view.PageElement;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.paragraph.ParagraphBorderGroupResolver;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.ParagraphView;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * This class represents the content of a table cell.
 */
public class TableCellView implements LayoutElement {

  private List<PageElement> content = new ArrayList<PageElement>();

  /**
   * The source element data.
   */
  private TableCell source;

  /**
   * The x position of the cell in twips.
   */
  private double xPos;

  /**
   * The y position of the cell in twips.
   */
  private double yPos;

  private double intrinsicHeight;

  private double rowHeight;

  private double requiredHeight;

  private double alignmentContentTop;

  private double alignmentContentBottom;

  private boolean rowHeightResolved;

  private boolean clipOverflow;

  private double contentHeight = 0.0;

  private AreaObjects anchoredElements;

  /**
   * The start page break position.
   */
  private CellPageBreakPosition cpbpStart;

  /**
   * The end page break position.
   */
  private CellPageBreakPosition cpbpEnde;

  private Insets borders;

  private double width;

  private List<Rectangle2D> backgroundBounds;

  /**
   * Captures the current position of the cell and its content.
   * @return a runnable that restores the captured state
   */
  public @Nonnull Runnable captureLayoutState() {
    // Restores positions, background bounds and the positions of child elements only. Row height,
    // clipping and vertical alignment offsets are not part of the snapshot.
    double savedX = xPos;
    double savedY = yPos;
    // Saving the reference is enough because setBackgroundBounds replaces the list instead of
    // changing it.
    List<Rectangle2D> savedBackground = backgroundBounds;
    List<Runnable> elements = new ArrayList<Runnable>();
    for( PageElement element : content ) {
      // Only Positionable content can be moved, so only those elements get a snapshot.
      if( element instanceof Positionable positionable ) {
        elements.add( positionable.captureLayoutState() );
      }
    }
    if( anchoredElements != null ) {
      anchoredElements.getDrawingElements().forEach( drawing -> elements.add( drawing.captureLayoutState() ) );
    }
    return () -> {
      xPos = savedX;
      yPos = savedY;
      backgroundBounds = savedBackground;
      elements.forEach( Runnable::run );
    };
  }

  /**
   * Creates a new table cell.
   * @param cell the cell model from the document model.
   * @param cpbpStart the page-break start position
   * @param cpbpEnde the page-break end position.
   * @param borders the borders of the cell.
   * @param renderContext the render context to layout the cells content
   */
  public TableCellView( TableCell cell, CellPageBreakPosition cpbpStart, CellPageBreakPosition cpbpEnde,
      TableViewBorders.CellBorders borders, RenderContext renderContext ) {
    this( cell, cpbpStart, cpbpEnde, borders, renderContext, cell.getWidth() );
  }

  TableCellView( TableCell cell, CellPageBreakPosition cpbpStart, CellPageBreakPosition cpbpEnde,
      TableViewBorders.CellBorders borders, RenderContext renderContext, double width ) {
    this( cell, cpbpStart, cpbpEnde, borders, renderContext, width, false );
  }

  TableCellView( TableCell cell, CellPageBreakPosition cpbpStart, CellPageBreakPosition cpbpEnde,
      TableViewBorders.CellBorders borders, RenderContext renderContext, double width, boolean autoFit ) {
    source = cell;
    this.cpbpStart = cpbpStart;
    this.cpbpEnde = cpbpEnde;
    this.borders = borders.getBorderSizes();
    Insets contentBorderInsets = borders.getContentInsets();
    this.width = width;
    List<DocumentElement> elements = cell.getContent();
    // The layout width is rounded to whole twips and is at least 1, so a zero or tiny width still
    // gives a usable page; 0.4 becomes 1.
    int layoutWidth = Math.max( 1, (int)Math.round( width ) );
    // The margin is cloned because the border insets are added below; the model margin stays
    // unchanged and is read again for the height.
    Insets margin = (Insets)cell.getMargin().clone();
    margin.top += contentBorderInsets.top;
    margin.right += contentBorderInsets.right;
    margin.left += contentBorderInsets.left;
    // use near-infinite height so DocumentLayouter can place every element on page 0
    PageProperties props = new PageProperties( layoutWidth, Integer.MAX_VALUE, margin );
    // Page parity is read from the outer context before it is replaced by the cell context.
    boolean isOdd = renderContext.getInSectionPageNumber() % 2 != 0;
    renderContext = new TableCellRenderContext( renderContext, props, cell.getCellStyle(), autoFit );
    List<RenderPage> pages = DocumentLayouter.layoutElements( elements, cpbpStart, cpbpEnde, renderContext, false );
    if( pages.size() > 1 ) {
      //Here a page break was detected inside the cell-layout.
      Util.LOGGER.error( "Cannot split content to pages inside a table cell!" );
    }
    if( pages.size() >= 1 ) {
      //Only the first part of the content is shown.
      RenderPage page = pages.get( 0 );
      // The hidden end marker is removed before alignmentContentBottom copies contentHeight, so
      // vertical alignment ignores it too.
      contentHeight = page.getCurrentColumnContentHeight();
      content.addAll( page.getAllElements() );
      removeHiddenTerminalMarkerHeight( elements );
      alignmentContentBottom = contentHeight;
      AreaObjects pageAnchors = new AreaObjects();
      if( page.copyAnchoredElementsTo( pageAnchors ) ) {
        anchoredElements = pageAnchors;
        for( Drawing drawing : anchoredElements.getDrawingElements() ) {
          drawing.resolveAnchorsInTableCell( props, isOdd );
          includeInVerticalAlignmentEnvelope( drawing );
        }
      }
      if( pages.size() > 1 ) {
        if( Util.LOGGER.isDebug() ) {
          Util.LOGGER.debug( "The table cell '" + cell + "' contains elements that cause a content/page break."
              + " Showing only the first part." );
        }
      }
    }

    Insets v = cell.getMargin();
    // For example, content 500 with margins 50/50 and borders 10/10 gives 620.
    requiredHeight = contentHeight + v.top + v.bottom + this.borders.top + this.borders.bottom;
    // The model minimum height only applies when the cell is not split across pages. A continued
    // part is sized by its content alone.
    int modelMinHeight = cpbpStart == null && cpbpEnde == null ? cell.getHeight() : 0;
    intrinsicHeight = Math.max( requiredHeight, modelMinHeight );

    // try to find the corresponding node. This is just for debugging purpose
    try {
      if( cpbpEnde != null ) {
        getViewIndexFor( cpbpEnde.getBreakElement() );
      }
      if( cpbpStart != null ) {
        getViewIndexFor( cpbpStart.getBreakElement() );
      }
    } catch( RuntimeException e ) {
      Util.LOGGER.debug( e );
    }
  }

  /**
   * If the cell hides its end mark, removes the height of a terminal paragraph that only holds the marker
   * from the content height.
   */
  private void removeHiddenTerminalMarkerHeight( List<DocumentElement> elements ) {
    // This only applies when the cell style hides the end mark and there is laid-out content to
    // take height from.
    if( !source.getCellStyle().isHideMark() || elements.isEmpty() || content.isEmpty() ) {
      return;
    }
    DocumentElement terminal = elements.get( elements.size() - 1 );
    if( !( terminal instanceof ParagraphData ) || !isMarkerOnlyParagraph( (ParagraphData)terminal ) ) {
      return;
    }
    // Views are matched by identity to the terminal paragraph. The search starts at the end, where
    // that paragraph's view is expected.
    for( int row = content.size() - 1; row >= 0; row-- ) {
      PageElement view = content.get( row );
      if( view instanceof ParagraphView && ((ParagraphView)view).getSource() == terminal ) {
        double markerHeight = ((ParagraphView)view).getHeight() + ((ParagraphView)view).getSpacingTop( true )
            + ((ParagraphView)view).getSpacingBottom();
        // The result is clamped so that rounding or spacing can never make the height negative.
        contentHeight = Math.max( 0, contentHeight - markerHeight );
        return;
      }
    }
  }

  /**
   * A paragraph with no elements also counts as marker-only.
   */
  private boolean isMarkerOnlyParagraph( ParagraphData paragraph ) {
    for( ParagraphElement element : paragraph.getElements() ) {
      if( element.getElementType() != ParagraphElement.ParagraphElementType.EmptyRow ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Widens the range from alignmentContentTop (initially 0) to alignmentContentBottom so it covers
   * in-cell drawings. The range only grows.
   */
  private void includeInVerticalAlignmentEnvelope( Drawing drawing ) {
    if( drawing.isLayoutInCell() && drawing.isAnchored() ) {
      Anchor.Reference reference = drawing.getAnchorVertical().getReferencePosition();
      if( reference != Anchor.Reference.paragraph && reference != Anchor.Reference.line
          && reference != Anchor.Reference.text ) {
        // Only paragraph, line and text relative anchors take part in the vertical alignment.
        return;
      }
      double top = drawing.getPageY();
      double bottom = top + drawing.getHeight();
      // Non-finite or inverted drawing bounds would corrupt the range, so they are ignored.
      if( !Double.isFinite( top ) || !Double.isFinite( bottom ) || bottom < top ) {
        return;
      }
      if( reference == Anchor.Reference.paragraph ) {
        // paragraph-relative anchors do not extend above the cell content origin
        top = Math.max( 0, top );
      }
      alignmentContentTop = Math.min( alignmentContentTop, top );
      alignmentContentBottom = Math.max( alignmentContentBottom, bottom );
    }
  }

  /**
   * Creates a new table cell.
   * @param cell the cell model from the document model.
   * @param borders the borders of the cell.
   */
  public TableCellView( TableCell cell, TableViewBorders.CellBorders borders ) {
    this( cell, borders, cell.getWidth() );
  }

  /**
   * Creates a cell without content, so its height comes only from the margins, borders and model
   * height.
   */
  TableCellView( TableCell cell, TableViewBorders.CellBorders borders, double width ) {
    source = cell;
    this.borders = borders.getBorderSizes();
    this.width = width;
    Insets v = cell.getMargin();
    requiredHeight = v.top + v.bottom + this.borders.top + this.borders.bottom;
    intrinsicHeight = Math.max( requiredHeight, cell.getHeight() );
  }

  @Override
  public double getMinKeepTogetherHeight() {
    return getHeight();
  }

  /**
   * Height of the cell in twips.
   * @return the height.
   */
  @Override
  public double getHeight() {
    // Once setRowHeight has been called, the row height wins even when it is smaller than the
    // content.
    return rowHeightResolved ? rowHeight : intrinsicHeight;
  }

  /**
   * Returns the height needed for the content, the margins and the borders.
   */
  double getRequiredHeight() {
    return requiredHeight;
  }

  /**
   * Returns the top margin of the cell, used as inset in an exact-height row.
   */
  double getExactRowHeightInset() {
    return source.getMargin().top;
  }

  /**
   * Create all drawing-objects and all PageElements of the table-cell.
   * @param drawings the list to add the elements to
   */
  @Override
  public void collectElements( List<Positionable> drawings ) {
    int startNode = 0;
    int endNode = content.size() - 1;

    //create the colored background rectangles
    if( source.getCellStyle().getCellBackground() != null ) {

      // Without explicit background bounds, one rectangle covers the whole cell bounds.
      if( backgroundBounds == null ) {
        drawings.add( DrawingFactory.createRectangle( getCellBoundsInTwips(), source.getCellStyle().getCellBackground() ) );
      } else {
        for( Rectangle2D bounds : backgroundBounds ) {
          drawings.add( DrawingFactory.createRectangle( bounds, source.getCellStyle().getCellBackground() ) );
        }
      }
    }
    // Border groups must be prepared before the paragraphs collect their elements.
    ParagraphBorderGroupResolver.prepare( content );
    for( int i = startNode; i <= endNode; i++ ) {
      LayoutElement node = content.get( i );
      if( node instanceof ParagraphView ) {
        List<Positionable> result = new ArrayList<Positionable>();
        ( (ParagraphView)node ).collectElements( result );
        addVisibleElements( drawings, result );
      }
      if( node instanceof TableView ) {
        addVisibleElement( drawings, (TableView)node );
      }
    }
  }

  private void addVisibleElements( List<Positionable> target, List<Positionable> elements ) {
    for( Positionable element : elements ) {
      addVisibleElement( target, element );
    }
  }

  private void addVisibleElement( List<Positionable> target, Positionable element ) {
    // Elements are filtered only while the row clips overflow, and only vertically. Elements
    // partly inside the cell are kept.
    if( !clipOverflow || intersectsVertically( element, getCellBoundsInTwips() ) ) {
      target.add( element );
    }
  }

  private static boolean intersectsVertically( Positionable element, Rectangle2D cellBounds ) {
    // Paragraph rows provide their own bounds. Other elements are measured from their page
    // position and size.
    Rectangle2D bounds = element instanceof ParagraphRow ? ( (ParagraphRow)element ).getBounds()
        : new Rectangle2D.Double( element.getPageX(), element.getPageY(), element.getWidth(), element.getHeight() );
    double top = bounds.getY();
    double bottom = bounds.getMaxY();
    // The comparison is strict: with a cell from y=100 to 300, an element from 300 to 350 is
    // dropped.
    return bottom > cellBounds.getY() && top < cellBounds.getMaxY();
  }

  /**
   * Returns the index of the view for the given element, or 0 if there is none.
   */
  private int getViewIndexFor( DocumentElement element ) {
    for( int i = 0; i < content.size(); i++ ) {
      if( content.get( i ).getSource() == element ) {
        return i;
      }
    }
    Util.LOGGER.warn( "Break Consistency error in table cell '" + source + "', unable to find view for child element '"
        + element + "'" );
    return 0;
  }

  /**
   * The setComponentPosition method sets the components position in twips.
   * @param x the x position in twips.
   * @param y the y position in twips.
   */
  public void setComponentPosition( double x, double y ) {
    int startNode = 0;
    int endNode = content.size() - 1;
    if( cpbpEnde != null ) {
      endNode = getViewIndexFor( cpbpEnde.getBreakElement() );
    }
    if( cpbpStart != null ) {
      endNode -= getViewIndexFor( cpbpStart.getBreakElement() );
    }

    // The content is moved by the difference to the previous position. On the first call this is
    // the full x/y, since the content was laid out at 0,0.
    double movX = x - xPos;
    double movY = y - yPos;
    xPos = x;
    yPos = y;
    // The new position is stored even for an empty cell, so its bounds and background still
    // follow.
    if( content.size() == 0 ) {
      return;
    }

    //für alle Kindelemente die Position anpassen
    for( int i = startNode; i <= endNode; i++ ) {
      LayoutElement node = content.get( i );
      if( node instanceof Positionable ) {
        ( (Positionable)node ).move( movX, movY );
      } else {
        Util.LOGGER.error( node.getClass().getName() );
      }
    }
  }

  /**
   * Hole das Rechteck, welches die Zellenbegrenzungen enthält.
   * @return die Zellenbegrenzungen.
   */
  private Rectangle2D getCellBoundsInTwips() {
    // The height follows getHeight, so it is the row height once that has been resolved.
    double h = getHeight();
    double w = getWidth();
    double x0 = xPos;
    double y0 = yPos;
    return new Rectangle2D.Double( x0, y0, w, h );
  }

  /**
   * Description of the Method.
   * @return The X position in twips.
   */
  public double getPositionX() {
    return xPos;
  }

  /**
   * Description of the Method.
   * @return The Y position in twips.
   */
  public double getPositionY() {
    return yPos;
  }

  /**
   * Description of the Method.
   * @return The width in twips.
   */
  public double getWidth() {
    return width;
  }

  /**
   * Description of the Method.
   * @return The ColSpan.
   */
  public int getColSpan() {
    // Start and end columns are inclusive: columns 2 to 4 give 3.
    return source.getEndColumn() - source.getStartColumn() + 1;
  }

  public int getRowSpan() {
    return source.getEndRow() - source.getStartRow() + 1;
  }

  public void setRowHeight( double h ) {
    setRowHeight( h, false );
  }

  void setRowHeight( double h, boolean clip ) {
    rowHeight = h;
    rowHeightResolved = true;
    clipOverflow = clip;
    CellStyle style = source.getCellStyle();
    Insets v = source.getMargin();
    double contentY = 0;
    // This local variable shadows the field. It holds the alignment range, including in-cell
    // drawings.
    double contentHeight = alignmentContentBottom - alignmentContentTop;
    double alignmentRequiredHeight = contentHeight + v.top + v.bottom + borders.top + borders.bottom;
    // If a clipped row is too small for the content, top alignment is kept so that the start of
    // the content stays visible.
    boolean exactRow = clip && Math.max( requiredHeight, alignmentRequiredHeight ) > getHeight();
    if( !exactRow && STVerticalJc.BOTTOM == style.getVerticalAlign() ) {
      // For example, height 1000 with bottom 600, bottom margin 50 and bottom border 10 gives an
      // offset of 340.
      contentY = getHeight() - alignmentContentBottom - v.bottom - borders.bottom;
    } else if( !exactRow && STVerticalJc.CENTER == style.getVerticalAlign() ) {
      // The space left over between the insets is split evenly. Subtracting alignmentContentTop
      // moves drawings that reach above the origin into the centered range.
      contentY = ( getHeight() - contentHeight - v.top - borders.top - v.bottom - borders.bottom ) / 2.0 + v.top
          + borders.top - alignmentContentTop;
    }
    int endNode = content.size() - 1;
    if( cpbpEnde != null ) {
      endNode = getViewIndexFor( cpbpEnde.getBreakElement() );
    }
    if( cpbpStart != null ) {
      endNode -= getViewIndexFor( cpbpStart.getBreakElement() );
    }

    // We assume the x position has correctly been set before - no need to shift in x dimension
    for( int i = 0; i <= endNode; i++ ) {
      LayoutElement node = content.get( i );
      if( node instanceof Positionable ) {
        ( (Positionable)node ).move( 0, contentY );
      } else {
        Util.LOGGER.error( node.getClass().getName() );
      }
    }
  }

  void setBackgroundBounds( List<Rectangle2D> bounds ) {
    // Each rectangle is copied, so later changes by the caller do not move the background.
    backgroundBounds = new ArrayList<Rectangle2D>( bounds.size() );
    for( Rectangle2D bound : bounds ) {
      backgroundBounds.add( (Rectangle2D)bound.clone() );
    }
  }

  public Rectangle2D getOverflowClipBounds() {
    // Returns null when the row does not clip its content.
    return clipOverflow ? getCellBoundsInTwips() : null;
  }

  public List<PageElement> getContent() {
    return content;
  }

  public CellStyle getCellStyle() {
    return source.getCellStyle();
  }
}
