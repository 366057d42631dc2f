/*
 * Models a drawing that sits in a paragraph. It holds declared width and height definitions,
 * optional vertical and horizontal anchors, text-wrapping settings and a single content element;
 * once the content is set, it supplies the real size and bounds. Layout code places the drawing
 * through the inherited page coordinates. getCalcBoundsShape and getCalcContentBoundsShape then
 * work out the final outline from the anchors, the page layout and the collision offsets. For
 * drawings laid out in a table cell, resolveAnchorsInTableCell writes the anchored position back
 * into pageX and pageY instead. captureLayoutState and copyForPlacement let layout roll back or
 * duplicate the mutable placement state.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.DimensionDefinition;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.BorderLineExternalWidths;
import com.inet.docx.view.drawing.DrawingElement;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A drawing object.
 */
public class Drawing extends Positionable implements ParagraphElement, DrawingElement
{

    /**
     * Snapshots the size, anchor-resolution, inline-frame and collision-offset fields on top of
     * the superclass snapshot. Running the returned Runnable first restores the superclass state,
     * then these fields. Wrapping settings, z-order and content are not part of the snapshot.
     * setWidth and setHeight assign new DimensionDefinition objects, so putting back the saved
     * references undoes those calls.
     */
    @Override
    public @Nonnull Runnable captureLayoutState()
    {
        final Runnable captureLayoutState = super.captureLayoutState();
        final DimensionDefinition savedWidthValue = widthValue;
        final DimensionDefinition savedHeightValue = heightValue;
        final boolean savedTableCellAnchorResolved = tableCellAnchorResolved;
        final boolean savedInlineParagraphFrame = inlineParagraphFrame;
        final double savedHorizontalCollisionOffset = horizontalCollisionOffset;
        final double savedVerticalCollisionOffset = verticalCollisionOffset;
        return () ->
        {
            captureLayoutState.run();
            widthValue = savedWidthValue;
            heightValue = savedHeightValue;
            tableCellAnchorResolved = savedTableCellAnchorResolved;
            inlineParagraphFrame = savedInlineParagraphFrame;
            horizontalCollisionOffset = savedHorizontalCollisionOffset;
            verticalCollisionOffset = savedVerticalCollisionOffset;
        };
    }

    private ParagraphElementType type = ParagraphElementType.DRAWING;

    private TextWrapping textWrapping = TextWrapping.NONE;

    private TextWrapping.Side textWrappingSide = TextWrapping.Side.BOTHSIDE;

    /**
     * Null until setContent is called. When present, its bounds take precedence over widthValue
     * and heightValue in getWidth, getHeight, getBoundsShape and the calculated bounds.
     */
    private DrawingElement content = null;

    private boolean isBackground = false;

    /**
     * Stored as given by setTextWrappingInsets; copyForPlacement clones it so a copy gets its own
     * Insets object.
     */
    private Insets textWrappingInsets = new Insets( 0, 0, 0, 0 );

    /**
     * Expressed in the content's own coordinates; getCalcBoundsShape passes it through the content
     * transformation and uses it only when content is set.
     */
    private Shape wrappingPolygon = null;

    private DimensionDefinition heightValue;

    private DimensionDefinition widthValue;

    private Anchor anchorVertical;

    private Anchor anchorHorizontal;

    private RenderFont renderFont;

    private long zOrder = 0;

    private boolean allowOverlap = true;

    private boolean layoutInCell;

    /**
     * When true, isAnchored returns false even if both anchors are present.
     */
    private boolean inlineParagraphFrame;

    /**
     * Set only by resolveAnchorsInTableCell here; it goes back to an earlier value only when a
     * captured layout state is restored.
     */
    private boolean tableCellAnchorResolved;

    private boolean wordprocessingShape;

    /**
     * Added after the anchor position is resolved, both in the calculated bounds and in
     * resolveAnchorsInTableCell.
     */
    private double horizontalCollisionOffset;

    private double verticalCollisionOffset;

    /**
     * Vertical anchor references that isAnchorParagraphSpecific treats as tied to the paragraph
     * flow.
     */
    private static Anchor.Reference[] paragraphSpecific = {
                                                            Anchor.Reference.paragraph, Anchor.Reference.character, Anchor.Reference.line, Anchor.Reference.text };

    /**
     * Either anchor may be null; in that case isAnchored reports false and the calculated bounds
     * fall back to the current page coordinates.
     */
    public Drawing( DimensionDefinition width, DimensionDefinition height, RenderFont renderFont, Anchor anchorVertical,
                    Anchor anchorHorizontal )
    {
        this.renderFont = renderFont;
        widthValue = width;
        heightValue = height;
        this.anchorHorizontal = anchorHorizontal;
        this.anchorVertical = anchorVertical;
        if( Util.isDebugMode )
        {
            Util.LOGGER.debug( "Drawing = " + width + " x " + height );
        }
    }

    /**
     * Builds a drawing with fixed sizes and no font or anchors, so it is never anchored.
     */
    public Drawing( double width, double height )
    {
        this( new DimensionDefinition( width ), new DimensionDefinition( height ), null, null, null );
    }

    /**
     * Creates a layout-ready copy of this drawing.
     * Positionable content is copied structurally but content is shared with the source drawing.
     *
     * @return never null
     */
    public @Nonnull Drawing copyForPlacement()
    {
        // The copy shares the dimension definitions, anchors, font, wrapping polygon and content
        // with this drawing; only the insets are duplicated.
        Drawing copy = new Drawing( widthValue, heightValue, renderFont, anchorVertical, anchorHorizontal );
        copy.type = this.type;
        copy.textWrapping = this.textWrapping;
        copy.textWrappingSide = this.textWrappingSide;
        copy.content = this.content;
        copy.isBackground = this.isBackground;
        copy.textWrappingInsets = (Insets)this.textWrappingInsets.clone();
        copy.wrappingPolygon = this.wrappingPolygon;
        copy.zOrder = this.zOrder;
        copy.allowOverlap = this.allowOverlap;
        copy.layoutInCell = this.layoutInCell;
        copy.inlineParagraphFrame = this.inlineParagraphFrame;
        copy.tableCellAnchorResolved = this.tableCellAnchorResolved;
        copy.wordprocessingShape = this.wordprocessingShape;
        copy.horizontalCollisionOffset = this.horizontalCollisionOffset;
        copy.verticalCollisionOffset = this.verticalCollisionOffset;
        // Goes through the overridden setters, so each one triggers the debug position log.
        copy.setPageX( getPageX() );
        copy.setPageY( getPageY() );
        copy.setRelativeStart( getRelativeStart() );
        return copy;
    }

    @Override
    public RenderFont getRenderFont()
    {
        return renderFont;
    }

    @Override
    public boolean isBackground()
    {
        return isBackground;
    }

    @Override
    public TextWrapping getTextWrapping()
    {
        return textWrapping;
    }

    @Override
    public TextWrapping.Side getTextWrappingSide()
    {
        return textWrappingSide;
    }

    public DrawingElement getContent()
    {
        return content;
    }

    public boolean isWordprocessingShape()
    {
        return wordprocessingShape;
    }

    public void setWordprocessingShape( boolean wordprocessingShape )
    {
        this.wordprocessingShape = wordprocessingShape;
    }

    public DimensionDefinition getHeightValue()
    {
        return heightValue;
    }

    public DimensionDefinition getWidthValue()
    {
        return widthValue;
    }

    public Anchor getAnchorVertical()
    {
        return anchorVertical;
    }

    public Anchor getAnchorHorizontal()
    {
        return anchorHorizontal;
    }

    public @Nullable Shape getWrappingPolygon()
    {
        return wrappingPolygon;
    }

    @Override
    public void setBackground( boolean background )
    {
        isBackground = background;
    }

    @Override
    public List<DrawingElement> getElements()
    {
        ArrayList<DrawingElement> elementList = new ArrayList<>();
        // The list always holds exactly one entry, the content field as it is.
        elementList.add( content );
        return elementList;
    }

    @Override
    public AffineTransform getTransformation()
    {
        // todo: Implement rotation ...
        return new AffineTransform();
    }

    @Override
    public void setTextWrapping( TextWrapping textWrapping )
    {
        this.textWrapping = textWrapping;
    }

    @Override
    public void setTextWrappingSide( TextWrapping.Side textWrappingSide )
    {
        this.textWrappingSide = textWrappingSide;
    }

    public void setContent( @Nonnull DrawingElement elements )
    {
        // Makes the content write-once: a second call throws, whatever value is passed.
        if( content != null )
        {
            throw new IllegalStateException( "Drawing content can not override!" );
        }
        this.content = elements;
    }

    public void setWrappingPolygon( Shape wrappingPolygon )
    {
        this.wrappingPolygon = wrappingPolygon;
    }

    @Override
    public boolean isAnchored()
    {
        return !inlineParagraphFrame && anchorHorizontal != null && anchorVertical != null;
    }

    public void setInlineParagraphFrame( boolean inlineParagraphFrame )
    {
        this.inlineParagraphFrame = inlineParagraphFrame;
    }

    public boolean isInlineParagraphFrame()
    {
        return inlineParagraphFrame;
    }

    /**
     * True only when the drawing is anchored, the vertical anchor offset is not negative and the
     * vertical reference is one of the paragraph-specific ones. The horizontal anchor is never
     * consulted.
     */
    public boolean isAnchorParagraphSpecific()
    {
        boolean isParagraphSpecific = false;
        if( isAnchored() )
        {
            for( Anchor.Reference reference : paragraphSpecific )
            {
                if( anchorVertical.getOffsetValue() >= 0 && anchorVertical.getReferencePosition() == reference )
                {
                    isParagraphSpecific = true;
                    break;
                }
            }
        }
        return isParagraphSpecific;
    }

    @Override
    public ParagraphElementType getElementType()
    {
        return type;
    }

    @Override
    public double getHeight()
    {
        // Content bounds win over heightValue. If neither source is available, an error is logged
        // and 0 is returned. getBounds yields an integer Rectangle enclosing the shape, so a
        // content spanning y 0.3 to 10.6 reports a height of 11.
        double height;
        if( content == null )
        {
            if( heightValue == null )
            {
                Util.LOGGER.error( "Can not read the height for the drawing object. No content" );
                height = 0;
            }
            else
            {
                height = heightValue.getValue();
            }
        }
        else
        {
            if( content.getBoundsShape() == null )
            {
                Util.LOGGER.error( "Can not read the height for the drawing object. No content shape." );
                height = 0;
            }
            else
            {
                height = content.getBoundsShape().getBounds().getHeight();
            }
        }
        return height;
    }

    @Override
    public Shape getBoundsShape()
    {
        if( content == null )
        {
            // Without content, the bounds are a rectangle at the page position, sized by getWidth
            // and getHeight.
            return new Rectangle2D.Double( getPageX(), getPageY(), getWidth(), getHeight() );
        }
        else
        {
            final Shape contentBoundsShape = content.getBoundsShape();
            // The content bounds are shifted by pageX and pageY, so the content coordinates act as
            // offsets from the drawing's position.
            return new AffineTransform( 1, 0, 0, 1, getPageX(), getPageY() ).createTransformedShape( contentBoundsShape );
        }
    }

    /**
     * Uses the wrapping polygon when there is one, so text wraps around the polygon rather than
     * the content box.
     */
    public Shape getCalcBoundsShape( RenderContext renderContext )
    {
        return getCalculatedBoundsShape( renderContext, true );
    }

    /**
     * Always uses the content bounds and ignores any wrapping polygon.
     */
    public Shape getCalcContentBoundsShape( RenderContext renderContext )
    {
        return getCalculatedBoundsShape( renderContext, false );
    }

    private Shape getCalculatedBoundsShape( RenderContext renderContext, boolean preferWrappingPolygon )
    {
        Shape res;
        BorderLineExternalWidths borderLines = getBorderLineExternalWidths();
        // An odd page number within the section counts as a right page: page 1 is right, page 2 is
        // left.
        boolean isRightPage = renderContext.getInSectionPageNumber() % 2 != 0;
        double width;
        double height;

        // Unlike getWidth and getHeight, there is no null check here, so both dimension
        // definitions must be set before calling.
        width = ( widthValue.calculateValue( renderContext.getPageLayout(), isRightPage ) );
        height = ( heightValue.calculateValue( renderContext.getPageLayout(), isRightPage ) );

        double newRectX;
        if( anchorHorizontal == null )
        {
            newRectX = ( getPageX() );
        }
        else
        {
            // The anchor turns its setting into a page coordinate using the computed width, the
            // current pageX, the page side and the border widths. Without an anchor, the current
            // pageX is used unchanged.
            newRectX = ( anchorHorizontal.getPositionValue( renderContext.getPageLayout(), width, getPageX(), isRightPage, borderLines ) );
        }

        double newRectY;
        if( anchorVertical == null )
        {

            newRectY = ( getPageY() );
        }
        else
        {
            newRectY = ( anchorVertical.getPositionValue( renderContext.getPageLayout(), height, getPageY(), isRightPage, borderLines ) );
        }
        // Collision offsets are applied after anchoring. For example, if the anchor yields x 100
        // and horizontalCollisionOffset is 12, the shape starts at 112.
        newRectX += horizontalCollisionOffset;
        newRectY += verticalCollisionOffset;
        final Shape rectShape;
        if( content == null )
        {
            // The calculated width and height come from calculateValue against the page layout, so
            // they can differ from what getWidth returns.
            rectShape = new Rectangle2D.Double( 0, 0, width, height );
        }
        else
        {
            // The polygon goes through the content transformation so that it lines up with the
            // content's drawn outline.
            if( preferWrappingPolygon && wrappingPolygon != null )
            {
                AffineTransform contentTransformation = content.getTransformation();
                rectShape = contentTransformation.createTransformedShape( wrappingPolygon );
            }
            else
            {
                rectShape = content.getBoundsShape();
            }
        }
        // The shape is built at the origin and moved to its resolved place in one step. A 50x20
        // rectangle with newRectX 112 and newRectY 40 ends up spanning 112..162 by 40..60.
        res = AffineTransform.getTranslateInstance( newRectX, newRectY ).createTransformedShape( rectShape );

        return res;
    }

    @Override
    public Point2D getPosition()
    {
        return new Point2D.Double( getPageX(), getPageY() );
    }

    public void setTextWrappingInsets( Insets textWrappingInsets )
    {
        // Stores the caller's object itself, so later changes the caller makes to it show through
        // here.
        this.textWrappingInsets = textWrappingInsets;
    }

    public Insets getWrappingInsets()
    {
        return textWrappingInsets;
    }

    @Override
    public double getBaseline()
    {
        // The baseline sits at the full height, i.e. at the drawing's bottom edge.
        return getHeight();
    }

    @Override
    public void setHeight( double height )
    {
        // Replaces the definition with a fixed value. getHeight ignores it while content is set,
        // because the content bounds win.
        heightValue = new DimensionDefinition( height );
    }

    @Override
    public void setWidth( double width )
    {
        this.widthValue = new DimensionDefinition( width );
    }

    @Override
    public double getWidth()
    {

        // Follows the same rules as getHeight: content bounds first, then widthValue, else log an
        // error and return 0. The width is likewise rounded outward to whole units by getBounds.
        double width;
        if( content == null )
        {
            if( widthValue == null )
            {
                Util.LOGGER.error( "Can not read the width for the drawing object.  No content" );
                width = 0;
            }
            else
            {
                width = widthValue.getValue();
            }
        }
        else
        {
            if( content.getBoundsShape() == null )
            {
                Util.LOGGER.error( "Can not read the width for the drawing object.  No content shape." );
                width = 0;
            }
            else
            {
                width = content.getBoundsShape().getBounds().getWidth();
            }
        }
        return width;
    }

    public long getzOrder()
    {
        return zOrder;
    }

    public void setzOrder( long zOrder )
    {
        this.zOrder = zOrder;
    }

    public boolean isAllowOverlap()
    {
        return allowOverlap;
    }

    public void setAllowOverlap( boolean allowOverlap )
    {
        this.allowOverlap = allowOverlap;
    }

    public boolean isLayoutInCell()
    {
        return layoutInCell;
    }

    public void setLayoutInCell( boolean layoutInCell )
    {
        this.layoutInCell = layoutInCell;
    }

    /**
     * Does nothing unless the drawing is laid out in a cell and anchored. Otherwise it resolves
     * the position the same way as the calculated bounds, stores it in pageX and pageY, and marks
     * it as resolved. The current page coordinates are passed to the anchors, so a second call
     * starts from the position already resolved.
     */
    public void resolveAnchorsInTableCell( PageProperties pageProperties, boolean isRightPage )
    {
        if( !layoutInCell || !isAnchored() )
        {
            return;
        }
        BorderLineExternalWidths borderLines = getBorderLineExternalWidths();
        double width = widthValue.calculateValue( pageProperties, isRightPage );
        double height = heightValue.calculateValue( pageProperties, isRightPage );
        double newPageX = anchorHorizontal.getPositionValue( pageProperties, width, getPageX(), isRightPage, borderLines )
                + horizontalCollisionOffset;
        double newPageY = anchorVertical.getPositionValue( pageProperties, height, getPageY(), isRightPage, borderLines )
                + verticalCollisionOffset;
        setPageX( newPageX );
        setPageY( newPageY );
        tableCellAnchorResolved = true;
    }

    public boolean isTableCellAnchorResolved()
    {
        return tableCellAnchorResolved;
    }

    public double getHorizontalCollisionOffset()
    {
        return horizontalCollisionOffset;
    }

    public void setHorizontalCollisionOffset( double horizontalCollisionOffset )
    {
        this.horizontalCollisionOffset = horizontalCollisionOffset;
    }

    public double getVerticalCollisionOffset()
    {
        return verticalCollisionOffset;
    }

    public void setVerticalCollisionOffset( double verticalCollisionOffset )
    {
        this.verticalCollisionOffset = verticalCollisionOffset;
    }

    @Override
    public void setPageY( double pageY )
    {
        // Besides the superclass update, this only adds the debug position log; move does the
        // same.
        super.setPageY( pageY );
        updatePositionData();
    }

    @Override
    public void setPageX( double pageX )
    {
        super.setPageX( pageX );
        updatePositionData();
    }

    private void updatePositionData()
    {
        if( Util.isDebugMode )
        {
            // The cast truncates toward zero to two decimals for the log, so 12.3456 prints as
            // 12.34 and -1.239 as -1.23.
            Util.LOGGER.debug( this + " position was updated => " + ( (int)( getPageX() * 100 ) ) / 100D + " x "
                    + ( (int)( getPageY() * 100 ) ) / 100D );
        }
    }

    @Override
    public void move( double deltaX, double deltaY )
    {
        super.move( deltaX, deltaY );
        updatePositionData();
    }

    @Override
    public BorderLineExternalWidths getBorderLineExternalWidths()
    {
        // Without content there are no borders, so zero widths are returned; otherwise the
        // content's widths are used.
        if( this.content == null )
        {
            return new BorderLineExternalWidths( 0 );
        }
        return this.content.getBorderLineExternalWidths();
    }

    @Override
    public String toString()
    {
        return "Drawing{type=" + type + ", pageX=" + getPageX() + ", pageY=" + getPageY() + ", heightValue=" + heightValue
                + ", widthValue=" + widthValue + ", anchorVertical=" + anchorVertical + ", anchorHorizontal=" + anchorHorizontal
                + ", textWrapping=" + textWrapping + ", textWrappingSide=" + textWrappingSide + ", content=" + content
                + '}';
    }

}
