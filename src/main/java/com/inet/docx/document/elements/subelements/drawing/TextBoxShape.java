package com.inet.docx.document.elements.subelements.drawing;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A special shape for the textboxes on the document with an additional text layer.
 */
public class TextBoxShape extends SimpleShape
{

    /**
     * Immutable prepared content for rendering.
     */
    public static final class PreparedContent
    {
        /**
         * Either identifier may be null. The content counts as linked as soon as one of the two is
         * set, so both the first member (only nextId) and the last member (only id) of a chain are
         * linked.
         */
        @Nullable
        final String id;

        @Nullable
        final String nextId;

        /**
         * Left guideline of the content inside the text box viewport.
         */
        final double contentX;

        /**
         * Top guideline of the content inside the text box viewport.
         */
        final double contentY;

        /**
         * Bottom guideline of the content inside the text box viewport.
         */
        final double contentBottom;

        private final List<Positionable> elements;

        PreparedContent( @Nullable String id, @Nullable String nextId, double contentX, double contentY, double contentBottom,
                         List<Positionable> elements )
        {
            this.id = id;
            this.nextId = nextId;
            this.contentX = contentX;
            this.contentY = contentY;
            this.contentBottom = contentBottom;
            // List.copyOf gives an unmodifiable list that later changes to the caller's list do
            // not reach. It throws NullPointerException for a null list or a null element.
            this.elements = List.copyOf( elements );
        }

        public @Nonnull List<Positionable> getElements()
        {
            return elements;
        }

        public boolean isLinked()
        {
            return id != null || nextId != null;
        }
    }

    private final SimpleShape simShape;

    private final TextBoxPreparation preparation;

    /* Identifier of this text box and of the following member in a chain of linked text boxes. */
    private @Nullable String vmlId;

    private @Nullable String nextTextBoxId;

    public @Nonnull Runnable captureLayoutState( @Nonnull Consumer<DocumentElement> preserveSource )
    {
        return preparation.captureLayoutState( preserveSource );
    }

    /**
     * The simple shape for the text-boxes
     *
     * @param simShape A simple shape which the text-boxes needs to have the same values like the simple shapes
     * @param sourceModel
     *            the content of the text box.
     */
    public TextBoxShape( SimpleShape simShape, List<DocumentElement> sourceModel )
    {
        // The own rectangle starts at the origin and takes only the wrapped shape's width and
        // height. Position and rotation are always read from simShape through the overrides below.
        super( SimpleShape.ShapeType.rect.name(),
                new Rectangle2D.Double( 0, 0, simShape.getBoundsShape().getBounds2D().getWidth(),
                        simShape.getBoundsShape().getBounds2D().getHeight() ) );
        setBgColor( simShape.getBackgroundColor() );
        setAutoFit( simShape.isAutoFit() );
        this.simShape = simShape;
        this.preparation = new TextBoxPreparation( this, sourceModel );
    }

    /** Sets the identifier of this text box. */
    public void setVmlId( @Nullable String vmlId )
    {
        this.vmlId = vmlId;
    }

    /** The identifier of this text box, or null if it has none. */
    public @Nullable String getVmlId()
    {
        return vmlId;
    }

    /** Sets the identifier of the following chain member, or null for the last member of the chain. */
    public void setNextTextBoxId( @Nullable String nextTextBoxId )
    {
        this.nextTextBoxId = nextTextBoxId;
    }

    /** The identifier of the following chain member, or null for the last member of the chain. */
    public @Nullable String getNextTextBoxId()
    {
        return nextTextBoxId;
    }

    /**
     * Configures how the size of a paragraph-frame text box is determined.
     */
    public void configureParagraphFrameSize( boolean automaticWidth, boolean automaticHeight,
            boolean minimumHeight )
    {
        preparation.configureParagraphFrameSize( automaticWidth, automaticHeight, minimumHeight );
    }

    /**
     * Returns whether this text box acts as a paragraph frame.
     */
    public boolean isParagraphFrame()
    {
        return preparation.isParagraphFrame();
    }

    /**
     * Returns the borders rendered around this paragraph frame.
     */
    public @Nullable BorderLines getParagraphFrameBorders()
    {
        return preparation.getParagraphFrameBorders();
    }

    /**
     * Resolves the size of a paragraph-frame text box.
     */
    public boolean resolveParagraphFrameSize( RenderContext context )
    {
        return preparation.resolveParagraphFrameSize( context );
    }

    /**
     * Resolves the size of a paragraph-frame text box limited to the given maximum width.
     */
    public boolean resolveParagraphFrameSize( RenderContext context, double maximumWidth )
    {
        return preparation.resolveParagraphFrameSize( context, maximumWidth );
    }

    /**
     * The content of a shape has an own rotation value.
     *
     * @return the content rotation of the shape.
     */
    public double getContentRotation()
    {
        return getContentProperties().getContentRotation();
    }

    public List<Positionable> getElements( RenderContext context, AffineTransform transform )
    {
        return preparation.getElements( context );
    }

    /**
     * Prepare the content of this text box. The returned object is immutable.
     */
    public @Nonnull PreparedContent prepareContent( @Nonnull RenderContext context )
    {
        return preparation.prepareContent( context );
    }

    /**
     * Resolve all linked text box contents and return the positioned elements per prepared content.
     */
    public static @Nonnull Map<PreparedContent, List<Positionable>> resolveLinkedContent(
            @Nonnull List<PreparedContent> content )
    {
        return TextBoxPreparation.resolveLinkedContent( content );
    }

    /**
     * Only the preparations are joined. The continuation shape's own size and position are left as
     * they are.
     */
    public void appendTextContent( TextBoxShape continuation )
    {
        preparation.appendTextContent( continuation.preparation );
    }

    /**
     * Sets the regions in which the text is laid out.
     *
     * @param regions
     *            the rectangles which describe the text-areas.
     */
    public void setTextRegions( List<Rectangle2D> regions )
    {
        preparation.setTextRegions( regions );
    }

    public Shape getTextClipShape()
    {
        return preparation.getTextClipShape();
    }

    Rectangle2D getTextLayoutBounds()
    {
        return preparation.getTextLayoutBounds();
    }

    boolean hasContextSensitiveContent()
    {
        return preparation.hasContextSensitiveContent();
    }

    @Override
    public Shape getBoundsShape()
    {
        // The rectangle is rebuilt on every call from the current position and size and then
        // transformed, so it follows later size changes and moves of simShape.
        Shape shape = new Rectangle2D.Double( getPosition().getX(), getPosition().getY(), getWidth(), getHeight() );
        return getTransformation().createTransformedShape( shape );
    }

    @Override
    public double getWidth()
    {
        return super.getWidth();
    }

    @Override
    public void setWidth( double width )
    {
        // Width and height are written to both shapes so the bounds built here and the wrapped
        // shape stay in step.
        super.setWidth( width );
        simShape.setWidth( width );
    }

    public SimpleShape getSimShape()
    {
        return simShape;
    }

    @Override
    public double getHeight()
    {
        return super.getHeight();
    }

    @Override
    public void setHeight( double height )
    {
        super.setHeight( height );
        simShape.setHeight( height );
    }

    @Override
    public void modifySize( double x, double y, double width, double height )
    {
        // The same geometry goes to simShape, because getPosition reads from it.
        super.modifySize( x, y, width, height );
        simShape.modifySize( x, y, width, height );
    }

    @Override
    public Point2D getPosition()
    {
        // The position is delegated, so moving the wrapped shape moves the text box too.
        return simShape.getPosition();
    }

    @Override
    public double getScaleX()
    {
        // Scale is always reported as 1.0 whatever simShape holds. Size changes go through width
        // and height instead.
        return 1.0;
    }

    @Override
    public double getScaleY()
    {
        return 1.0;
    }

    @Override
    public double getRotation()
    {
        // This is the shape's rotation. The rotation of the text content is kept separately, see
        // getContentRotation.
        return simShape.getRotation();
    }
}
