/*
 * Holds a drawing object's size, position, rotation and flip state. It is built either from a
 * DrawingML transform or from a chart manual layout. Transform values are divided by 635, and
 * rotation by 60000. A manual layout stores fractions that calcSizeAndPosition later turns into
 * absolute coordinates against a parent size. For group transforms the child extent is also kept,
 * and its ratio to the outer extent gives getScalingX and getScalingY. A chart layout needs
 * calcSizeAndPosition before getSize or getBounds give a real size.
 */
package com.inet.docx.view;

import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingReflection;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.apache.poi.util.Dimension2DDouble;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDouble;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLayout;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTManualLayout;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGroupTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;

public class ObjectSizeAndPosition
{
    /**
     * Outer extent; stays null if the transform had no extent or both extent values were zero, and
     * for a chart layout until calcSizeAndPosition sets it.
     */
    private Dimension2DDouble    objectSize;

    /**
     * Child extent, set only from a group transform; while null both scaling factors are 1.
     */
    private Dimension2DDouble    chObjectSize;

    private Point2D    objectPosition;

    /**
     * For a plain transform this is the same offset as objectPosition, because the constructor
     * passes off twice.
     */
    private Point2D    chPosition;

    private double     rotation;

    // only Chart 'manualLayout'
    private double     xPosPercent, yPosPercent;

    /**
     * Fractions of the parent size, set only from a chart manual layout; each is 0 when absent.
     */
    private double     heightPercent, widthPercent;

    /**
     * True only when the chart layout actually contained a manualLayout element.
     */
    private boolean    manualLayout = false;

    private boolean flipH = false;

    private boolean flipV = false;

    /**
     * @param objectSize the size
     * @param objectPosition the objects position
     * @deprecated Use {@link #ObjectSizeAndPosition(Dimension2DDouble, Point2D)}
     */
    @Deprecated
    public ObjectSizeAndPosition( Dimension objectSize, Point2D objectPosition )
    {
        // The integer width and height become the double-based size.
        this( new Dimension2DDouble( objectSize.getWidth(), objectSize.getHeight() ), objectPosition );
    }

    public ObjectSizeAndPosition( Dimension2DDouble objectSize, Point2D objectPosition )
    {
        this.objectSize = objectSize;
        this.objectPosition = objectPosition;
    }

    public ObjectSizeAndPosition( CTGroupTransform2D groupTransform )
    {
        this( groupTransform.getExt(), groupTransform.getChExt(), groupTransform.getOff(), groupTransform.getChOff(), groupTransform.getRot() );
        // The flip flags are read after the geometry, so a failure here leaves both false but
        // keeps size, position and rotation.
        try {
            flipH = groupTransform.getFlipH();
            flipV= groupTransform.getFlipV();
        } catch (Exception ex) {
            Util.LOGGER.warn("An unexpected error occurred. Some elements not visible. Please send your documents to the support.\nError = " + ex + "\nCause = "+Arrays.toString(ex.getStackTrace()));
        }
    }
    public ObjectSizeAndPosition(CTTransform2D transform)
    {
        // No child extent is passed, so scaling stays 1, and the offset doubles as child position.
        this(transform.getExt(), null, transform.getOff(), transform.getOff(), transform.getRot());
        try {
            flipH = transform.getFlipH();
            flipV= transform.getFlipV();
        } catch (Exception ex) {
            Util.LOGGER.warn("An unexpected error occurred. Some elements not visible. Please send your documents to the support.\nError = " + ex + "\nCause = "+Arrays.toString(ex.getStackTrace()));
        }
    }
    /**
     * Each missing part leaves its field null. If an exception is thrown, it is logged and the
     * fields set before it are kept, with rotation left at 0 when that line was not reached.
     */
    private ObjectSizeAndPosition(CTPositiveSize2D ext, CTPositiveSize2D chExt, CTPoint2D off, CTPoint2D chOff, int rot)
    {
        try {
            if ( ext != null )
            {
                objectSize = getSize(ext);
            }
            if ( chExt != null )
            {
                chObjectSize = getSize( chExt );
            }
            if ( off != null )
            {
                objectPosition = getPoint( off );
            }
            if ( chOff != null )
            {
                chPosition = getPoint( chOff );
            }
            // For example, rot 5400000 gives 90.0.
            rotation = (double)rot / 60000;
        }
        catch (Exception ex) {
            Util.LOGGER.warn("An unexpected error occurred. Some elements not visible. Please send your documents to the support.\nError = "+ex+"\nCause = "+ Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * @param ctl the chart layout, may be null
     */
    public ObjectSizeAndPosition( CTLayout ctl )
    {
        // A null layout, or one without a manual layout, leaves every fraction at 0 and
        // manualLayout false.
        if ( ctl != null )
        {
            CTManualLayout mLayout = ctl.getManualLayout();
            if ( mLayout != null )
            {
                // Any missing x, y, w or h element reads as 0 through getValue.
                this.xPosPercent = getValue( mLayout.getX() );
                this.yPosPercent = getValue( mLayout.getY() );

                this.widthPercent = getValue( mLayout.getW() );
                this.heightPercent = getValue( mLayout.getH() );

                manualLayout = true;
            }
        }
    }

    public void calcSizeAndPosition( double width, double height )
    {
        // The position is always replaced, for example width 500 with xPosPercent 0.1 gives x
        // 50.0.
        objectPosition = new Point2D.Double( width * this.xPosPercent, height * this.yPosPercent );

        // The size is replaced only when both fractions are nonzero; otherwise any earlier
        // objectSize, possibly null, stays.
        if ( heightPercent != 0.0 && widthPercent != 0.0 )
        {
            // Each product is truncated, so width 333 with widthPercent 0.5 gives 166 rather than
            // 166.5.
            this.objectSize = new Dimension2DDouble( (int)( width * widthPercent ), (int)( height * heightPercent ) );
        }
    }

    /**
     * Returns the chPosition field.
     *
     * @return the chPosition
     */
    public Point2D getChPosition()
    {
        return chPosition;
    }

    /**
     * Returns the objectPosition field.
     *
     * @return the objectPosition
     */
    public Point2D getPosition()
    {
        // Callers get the origin instead of null when no position was set.
        if ( objectPosition == null )
        {
            return new Point2D.Double( 0, 0 );
        }

        return objectPosition;
    }

    public double getScalingX()
    {
        // For example, outer width 200 and child width 100 give 2.0; a missing or zero width on
        // either side gives 1.
        if ( objectSize != null && chObjectSize != null && objectSize.getWidth() != 0 && chObjectSize.getWidth() != 0 )
        {
            return (objectSize.getWidth() / chObjectSize.getWidth());
        }
        return 1;
    }

    public double getScalingY()
    {
        if ( objectSize != null && chObjectSize != null && objectSize.getHeight() != 0 && chObjectSize.getHeight() != 0 )
        {
            return (objectSize.getHeight() / chObjectSize.getHeight());
        }
        return 1;
    }

    public void setPosition( Point2D k2DPoint )
    {
        objectPosition = k2DPoint;
    }

    /**
     * Returns the rotation field.
     *
     * @return the rotation
     */
    public double getRotation()
    {
        return rotation;
    }

    /**
     * @return the size
     */
    public Dimension getSize()
    {
        // Both values are truncated to int; a null objectSize throws here, unlike getBounds, which
        // catches it.
        return new Dimension((int)objectSize.getWidth(), (int)objectSize.getHeight());
    }

    /**
     * Set the size.
     *
     * @param objectSize the size
     */
    public void setSize(Dimension objectSize)
    {
        // The integer dimension is stored as a new double-based size.
        this.objectSize = new Dimension2DDouble(objectSize.getWidth(), objectSize.getHeight());
    }

    /**
     * Returns the manualLayout field.
     *
     * @return the manualLayout
     */
    public boolean isManualLayout()
    {
        return manualLayout;
    }

    private static double getValue( CTDouble dbl )
    {

        // A missing value counts as 0, which calcSizeAndPosition reads as no manual size.
        return dbl != null ? dbl.getVal() : 0.0d;
    }

    private static Point2D getPoint( CTPoint2D p2d )
    {
        // The parsed coordinate is divided by 635, so 6350 becomes 10.0.
        double x = 1d * Util.getDouble( p2d.getX() ) / 635.0;
        double y = 1d * Util.getDouble( p2d.getY() ) / 635.0;

        return new Point2D.Double( x, y );
    }

    private static Dimension2DDouble getSize( CTPositiveSize2D s2d )
    {
        double width = s2d.getCx();
        double height = s2d.getCy();

        // Only when both values are 0 is the result null; a single zero side is kept.
        if ( width > 0 || height > 0 )
        {
            return new Dimension2DDouble( width / 635.0,  height / 635.0);
        }

        return null;
    }

    public Rectangle2D getBounds()
    {
        try {
            // A null objectSize throws here and falls through to the empty rectangle at the
            // origin.
            return new Rectangle2D.Double( getPosition().getX(), getPosition().getY(), objectSize.getWidth(), objectSize.getHeight() );
        }
        catch (Exception ex) {
            Util.LOGGER.warn("An unexpected error occurred. Some elements not visible. Please send your documents to the support.\nError = "+ex+"\nCause = "+ Arrays.toString(ex.getStackTrace()));
            return new Rectangle2D.Double( 0, 0, 0, 0 );
        }
    }

    @Override
    public ObjectSizeAndPosition clone()
    {
        // Size and position are copied into new objects, so the clone does not share them with
        // this instance.
        Dimension2DDouble dim = null;
        if ( objectSize != null )
        {
            dim = new Dimension2DDouble( objectSize.getWidth(), objectSize.getHeight() );
        }

        Point2D pt = null;

        if ( objectPosition != null )
        {
            pt = new Point2D.Double( objectPosition.getX(), objectPosition.getY() );
        }

        // Only size, position, rotation and flips carry over; child extent, child offset, layout
        // fractions and manualLayout stay at their defaults.
        ObjectSizeAndPosition osp = new ObjectSizeAndPosition( dim, pt );

        osp.rotation = rotation;
        osp.flipV = flipV;
        osp.flipH = flipH;

        return osp;
    }

    public DrawingReflection getReflection() {
        // Both flags are tested first, so BOTH wins over a single direction.
        if (flipH && flipV) {
            return DrawingReflection.BOTH;
        }
        if (flipV) {
            return DrawingReflection.VERTICAL;
        }
        if (flipH) {
            return DrawingReflection.HORIZONTAL;
        }
        return DrawingReflection.NONE;
    }

    @Override
    public String toString() {
        return "ObjectSizeAndPosition{" +
                "objectSize=" + objectSize +
                ", chObjectSize=" + chObjectSize +
                ", objectPosition=" + objectPosition +
                ", chPosition=" + chPosition +
                ", rotation=" + rotation +
                ", xPosPercent=" + xPosPercent +
                ", yPosPercent=" + yPosPercent +
                ", heightPercent=" + heightPercent +
                ", widthPercent=" + widthPercent +
                ", manualLayout=" + manualLayout +
                ", flipH=" + flipH +
                ", flipV=" + flipV +
                '}';
    }
}
