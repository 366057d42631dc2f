/*
 * Turns one table view into a single "table" container. Each cell's positionables are grouped and
 * clipped when the cell reports overflow clip bounds, and are added directly otherwise. After all
 * cell content, the border grid lines built from the grid positions are added as one drawing, so
 * borders paint over cell content. If there is neither content nor lines, nothing is added to the
 * caller's list.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.TablePanel;
import com.inet.docx.document.elements.subelements.drawing.SimpleLine;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.table.TableCellView;
import com.inet.docx.view.table.TableView;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts table views and top-level panel wrappers into render structures.
 */
final class TableRenderCollector {

  private final RenderStructureBuilder structureBuilder;

  TableRenderCollector( RenderStructureBuilder structureBuilder ) {
    this.structureBuilder = structureBuilder;
  }

  void collectTableView( RenderPage renderPage, TableView table, ArrayList<RenderBaseObject> elementList, AffineTransform transformation ) {
    ArrayList<RenderBaseObject> tableRenderList = new ArrayList<>();
    // The grid positions are used only to build the border lines, not to place cell content.
    double[] xPositions = table.getGridXPositions();
    double[] yPositions = table.getGridYPositions();
    double pageWidth = renderPage.getPageLayout().getPageWidth();

    int colPos = 0;
    for( List<TableCellView> row : table.getRows() ) {
      for( TableCellView tableCell : row ) {
        // Empty cell slots are skipped; they add no content.
        if( tableCell == null ) {
          colPos++;
          continue;
        }
        List<Positionable> cellElements = new ArrayList<>();
        tableCell.collectElements( cellElements );
        if( !cellElements.isEmpty() ) {
          Rectangle2D clipBounds = tableCell.getOverflowClipBounds();
          if( clipBounds != null ) {
            // Only clipped cells get their own container, because the clip has to be set on a
            // single object that holds all of the cell's content.
            RenderContainer cellContainer =
                    structureBuilder.collectPositionables( renderPage, tableRenderList, cellElements,
                                                           "table-cell", transformation );
            // The clip starts at x 0, spans the full page width and limits only the vertical
            // extent. Content spilling sideways stays visible, while content taller than the clip
            // bounds is cut. The twip values are converted to points and then mapped by the
            // transformation.
            Rectangle2D renderClip =
                    new Rectangle2D.Double( 0, Util.convertTwipsToPoint( clipBounds.getY() ),
                                            Util.convertTwipsToPoint( pageWidth ),
                                            Util.convertTwipsToPoint( clipBounds.getHeight() ) );
            Shape transformedClip = transformation.createTransformedShape( renderClip );
            cellContainer.setClip( transformedClip );
          } else {
            for( Positionable cellElement : cellElements ) {
              structureBuilder.collectPositionable( renderPage, cellElement, tableRenderList,
                                                    transformation );
            }
          }
        }
        colPos++;
      }
      colPos = 0;
    }

    ArrayList<SimpleLine> lines = new ArrayList<>();
    table.getBorders().createGridLines( lines, xPositions, yPositions );
    // createLines can return null, for example when the borders produced no lines, so no drawing
    // is added then.
    Drawing drawing = DrawingFactory.createLines( lines );
    if( drawing != null ) {
      structureBuilder.collectPositionable( renderPage, drawing, tableRenderList, transformation );
    }
    // Returning here avoids adding an empty "table" container.
    if( tableRenderList.isEmpty() ) {
      return;
    }
    elementList.add( new RenderContainer( tableRenderList, "table" ) );
  }

  /**
   * Resolves the panel's table view for this page and converts it exactly as a plain table view.
   */
  void collectTablePanel( RenderPage renderPage, TablePanel tablePanel, ArrayList<RenderBaseObject> elementList, AffineTransform transform ) {
    TableView view = tablePanel.getView( renderPage );
    collectTableView( renderPage, view, elementList, transform );
  }
}
