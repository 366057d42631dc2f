/*
 * One laid-out line of a paragraph slice. It holds its positioned pieces and derives height,
 * baseline, leading and descent from them lazily. Adding an element or a flow height clears the
 * cached flag, so the next getter recomputes. Bounds are never stored but built as the union of
 * the element rectangles. move shifts the row together with its elements, captureLayoutState
 * snapshots both for a later restore, and the parent view answers paragraph-level questions such
 * as the source and the final row.
 */
package com.inet.docx.view.paragraph;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.paragraph.FontDimensionsTwips;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single row of elements in a paragraph view
 */
public class ParagraphRow extends Positionable implements PageElement {

    private List<Positionable> rowElements = new ArrayList<>();
    private double rowHeight = 0;
    private double rowLeading = 0;
    private double rowBaseline = 0;
    private double rowDescent = 0;
    /**
     * NaN means no explicit flow height; once set, it can only grow.
     */
    private double flowHeight = Double.NaN;
    private ParagraphView parent;
    private ParagraphPageBreakPosition startBreak;

    /**
     * Cache flag for the metrics below; calculateRow skips its work while it is true.
     */
    private boolean calculated = false;

    /**
     * Null until setLineNumber is called, so unnumbered rows report null.
     */
    private Long lineNumber;
    private int lineNumberDistance;
    private double lineNumberTextStart;

    @Override
    public @Nonnull Runnable captureLayoutState() {
        // The element list is snapshotted here, so elements added after the capture are not
        // restored; on restore the row position runs first, then each element in order.
        Runnable position = super.captureLayoutState();
        List<Runnable> elements = rowElements.stream().map( Positionable::captureLayoutState ).toList();
        return () -> {
            position.run();
            elements.forEach( Runnable::run );
        };
    }

    public ParagraphRow( ParagraphView parent, ParagraphPageBreakPosition startBreak ) {
        this.parent = parent;
        this.startBreak = startBreak;
    }

    public ParagraphPageBreakPosition getStartBreak() {
        return startBreak;
    }

    public void setLineNumber( long lineNumber, int distance, double textStart ) {
        this.lineNumber = lineNumber;
        this.lineNumberDistance = distance;
        this.lineNumberTextStart = textStart;
    }

    public @Nullable Long getLineNumber() {
        return lineNumber;
    }

    public int getLineNumberDistance() {
        return lineNumberDistance;
    }

    public double getLineNumberTextStart() {
        return lineNumberTextStart;
    }


    public double getTabOrigin() {
        return parent.getTabOrigin();
    }

    public void addElement( Positionable element ) {
        rowElements.add( element );
        calculated = false;
    }

    public void setFlowHeight( double height ) {
        // Keeps the largest value passed: after 240 and then 200 the flow height stays 240.
        flowHeight = Double.isNaN( flowHeight ) ? height : Math.max( flowHeight, height );
        calculated = false;
    }

    private void calculateRow() {
        if( calculated ){
            return;
        }
        rowHeight = 0;
        rowLeading = 0;
        rowBaseline = 0;
        rowDescent = 0;
        if( rowElements.isEmpty() ) {
            return;
        }
        // True only when every element is an empty text piece. In that case empty pieces still
        // size the row; otherwise they are skipped so that, for example, an empty piece in a
        // larger font does not enlarge the row.
        boolean allEmpty = true;
        for( Positionable element : rowElements ) {
            if( !( element instanceof RowTextPiece ) ) {
                allEmpty = false;
                break;
            }
            if( !( (RowTextPiece)element ).isEmpty() ) {
                allEmpty = false;
                break;
            }
        }
        for( Positionable element : rowElements ) {
            if( element instanceof RowTextPiece ) {
                RowTextPiece rtp = (RowTextPiece)element;
                FontDimensionsTwips fdt = rtp.getParent().getRenderFont().getRenderDimensions();
                if( !allEmpty && rtp.isEmpty() ) {
                    continue;
                }
                rowLeading = Math.max( rowLeading, fdt.getLeading() );
                rowDescent = Math.max( rowDescent, fdt.getDescent());
                rowHeight = Math.max( rowHeight, element.getHeight() );
                rowBaseline = Math.max( rowBaseline, element.getBaseline() );
            } else if( !( element instanceof Drawing ) || !( (Drawing)element ).isAnchored()) {
                rowHeight = Math.max( rowHeight, element.getHeight() );
                rowBaseline = Math.max( rowBaseline, element.getBaseline() );
            }
        }
        // With nothing measurable, the paragraph marker font sets the metrics, and the height
        // comes from the paragraph spacing applied to that font's row height.
        if( rowHeight == 0 ) {
            // in case the text is empty and no other element is created
            ParagraphData paragraphData = parent.getSource();

            FontDimensionsTwips fdt = paragraphData.getMarkerRenderFont().getRenderDimensions();
            rowLeading = Math.max( rowLeading, fdt. getLeading() );
            rowDescent = Math.max( rowDescent, fdt.getDescent() );
            rowHeight = Math.max( rowHeight, paragraphData.getSpacing().calcLineOffset( fdt.getRowHeight() ) );
            rowBaseline = Math.max( rowBaseline, fdt.getBaselineHeight() );
        }
        // Only the height is replaced; baseline, leading and descent keep their calculated values.
        if( Double.isFinite( flowHeight ) ) {
            // an explicit flow height replaces the calculated row height
            rowHeight = flowHeight;
        }
        calculated = true;
    }

    @Override
    public double getHeight() {
        calculateRow();
        return rowHeight;
    }

    public double getDescent() {
        calculateRow();
        return rowDescent;
    }

    public double getLeading() {
        calculateRow();
        return rowLeading;
    }

    @Override
    public double getBaseline() {
        calculateRow();
        return rowBaseline;
    }

    @Override
    public int getSpacingTop( boolean isFirstRow ) {
        // Rows carry no spacing of their own.
        return 0;
    }

    @Override
    public int getSpacingBottom() {
        return 0;
    }

    @Override
    public double getWidth() {
        return getBounds().getWidth();
    }

    @Override
    public Rectangle2D getBounds() {
        // An empty row reports a zero-sized rectangle at the origin.
        if( rowElements.isEmpty() ) {
            return new Rectangle2D.Double( 0, 0, 0, 0 );
        }
        Positionable element = rowElements.get( 0 );
        // Uses each element's own height, not rowHeight, so these bounds can differ from
        // getHeight.
        Rectangle2D bounds = new Rectangle2D.Double( element.getPageX(), element.getPageY(), element.getWidth(), element.getHeight() );
        for( int i = 1; i < rowElements.size(); i++ ) {
            element = rowElements.get( i );
            Rectangle2D.Double moreBounds = new Rectangle2D.Double( element.getPageX(), element.getPageY(), element.getWidth(), element.getHeight() );
            Rectangle2D.union( bounds, moreBounds, bounds );
        }
        return bounds;
    }

    @Override
    public void collectElements( List<Positionable> elements ) {
        elements.add( this );
    }

    @Override
    public void move( double xOffset, double yOffset ) {
        // The row's own position moves with its elements. The row's bounds follow because they
        // are derived from its elements.
        setPageX( getPageX() + xOffset );
        // The element positions are shifted as well, keeping the derived bounds consistent with
        // the row position.
        setPageY( getPageY() + yOffset );
        for( Positionable pe : rowElements ) {
            pe.move( xOffset, yOffset );
        }
    }

    /**
     * In its current state this method allows only to transform text, not objects
     *
     * @param transform the transform
     */
    public void handleTransform( AffineTransform transform ) {
        // Only text pieces move; the row's own position and other elements keep their coordinates.
        for( Positionable pe : rowElements ) {
            if( pe instanceof RowTextPiece ) {
                RowTextPiece rtp = (RowTextPiece)pe;
                // First transforms a copy of the relevant position values and then sets the transformed value
                Point2D p = new Point2D.Double( Util.convertTwipsToPoint( rtp.getPageX() ), Util.convertTwipsToPoint( rtp.getPageY() ) );
                p = transform.transform( p, null );
                // Multiplying by 20 turns the transformed point value back into twips, matching
                // the earlier twips-to-point conversion.
                rtp.setPageX( p.getX() * 20 );
                rtp.setPageY( p.getY() * 20 );
            }
        }
    }

    public int getElementCount() {
        return rowElements.size();
    }

    public Positionable getElement( int index ) {
        return rowElements.get( index );
    }

    public boolean isFinalParagraphRow() {
        int rowCount = parent.getRowCount();
        // Compared by identity, and only when the parent is the paragraph's final slice and has at
        // least one row.
        return parent.isFinalSlice() && rowCount > 0 && parent.getRow( rowCount - 1 ) == this;
    }

    public ArrayList<RowTextPiece> getElementsInRow() {
        // A new list on each call, holding only the text pieces in row order.
        ArrayList<RowTextPiece> pieces = new ArrayList<>();
        for( Positionable pe : rowElements ) {
            if( pe instanceof RowTextPiece  ) {
                pieces.add( (RowTextPiece)pe );
            }
        }
        return pieces;
    }

    @Override
    public double getMinKeepTogetherHeight() {
        // The whole row height is the smallest part that must be kept together.
        return getHeight();
    }

    @Override
    public String toString() {
        String toString = "";
        for( Positionable rowElement : rowElements ) {
            toString += rowElement.toString() + " ,";
        }
        return "ParagraphRow{" +
                toString +
                '}';
    }

    @Override
    public ParagraphData getSource() {
        return parent.getSource();
    }
}
