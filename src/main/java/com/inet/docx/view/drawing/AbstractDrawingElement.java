/*
 * Holds a drawing element's size, top-left position, rotation, per-axis scale and reflection, plus
 * its text-wrapping and background flags, and derives an AffineTransform from them. The transform
 * centers the element's rectangle on the origin, scales, rotates and reflects it, then shifts it
 * back by the center times the scale. The no-argument getTransformation and getBoundsShape read
 * width, height and position through overridable getters, so subclass overrides feed into the
 * result. Setters and modifySize change state in place, and every later transform call sees the
 * new values.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.subelements.drawing.TextWrapping;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class AbstractDrawingElement implements DrawingElement {


    private double width;
    private double height;
    /**
     * Top-left corner; modifySize replaces this object rather than mutating it, and getPosition
     * hands out the instance itself.
     */
    private Point2D.Double position;
    private TextWrapping textWrapping;

    private TextWrapping.Side textWrappingSide;
    /**
     * Read by the switch in getTransformation, so it must not be null; the shorter constructor
     * supplies NONE.
     */
    private DrawingReflection reflection;

    private boolean isBackground = false;
    private double rotation = 0;

    /**
     * Scale factors multiply both the centered coordinates and the final center offset; 1 leaves
     * sizes unchanged.
     */
    private double scaleX = 1;
    private double scaleY = 1;

    public AbstractDrawingElement(Rectangle2D rect, double rotation, double scaleX, double scaleY, DrawingReflection reflection) {
        width = rect.getWidth();
        height = rect.getHeight();
        position = new Point2D.Double(rect.getX(), rect.getY());
        this.rotation = rotation;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.reflection = reflection;
    }

    public AbstractDrawingElement(Rectangle2D rect, double rotation, double scaleX, double scaleY) {
        this(rect, rotation, scaleX, scaleY, DrawingReflection.NONE);
    }

    @Override
    public TextWrapping getTextWrapping() {
        return textWrapping;
    }

    @Override
    public void setTextWrapping(TextWrapping textWrapping) {
        this.textWrapping = textWrapping;
    }

    @Override
    public TextWrapping.Side getTextWrappingSide() {
        return textWrappingSide;
    }

    @Override
    public void setTextWrappingSide(TextWrapping.Side side) {
        this.textWrappingSide = side;
    }

    @Override
    public boolean isBackground() {
        return isBackground;
    }

    @Override
    public void setBackground(boolean background) {
        this.isBackground = background;
    }

    /**
     * Gets the transformation from java coordinates to the actual coordinates of the object.
     *
     * @return the transformation
     */
    @Override
    public AffineTransform getTransformation() {
        // Goes through the getters so subclass overrides of width, height or position reach the
        // transform.
        return getTransformation(getPosition().getX(), getPosition().getY(), getWidth(), getHeight());
    }

    public AffineTransform getTransformation(double x, double y, double width, double height) {
        return getTransformation(x, y, width, height, getRotation());
    }

    /**
     * Calculates transformation using x, y, width, height and rotation parameters.
     */
    public AffineTransform getTransformation(double x, double y, double width, double height, double rotation) {
        double _scaleX = getScaleX();
        double _scaleY = getScaleY();

        Rectangle2D norm = new Rectangle2D.Double(x, y, width, height);
        Point2D.Double center = new Point2D.Double(norm.getWidth() * .5 + norm.getX(),
                norm.getHeight() * .5 + norm.getY());

        AffineTransform result = new AffineTransform();
        // The reflection matrix is the base; the rotate, scale and translate calls below are
        // appended on the right, so they act on a point before the reflection does. NONE falls to
        // default and keeps the identity.
        switch(reflection) {
            case HORIZONTAL:
                result = new AffineTransform(-1, 0, 0, 1, 0,0);
                break;
            case VERTICAL:
                result = new AffineTransform(1, 0, 0, -1, 0 ,0);
                break;
            case BOTH:
                result = new AffineTransform(-1, 0, 0, -1, 0,0);
                break;
            default:
        }
        result.rotate(Math.toRadians(rotation));
        result.scale(_scaleX, _scaleY);
        // A point is now moved so the center sits at the origin, then scaled, rotated and finally
        // reflected.
        result.translate(-center.getX(), -center.getY());
        Shape bounds = result.createTransformedShape(norm);
        final Rectangle2D bounds2D = bounds.getBounds2D();

        final Point2D.Double rotatedCenter =
                new Point2D.Double(bounds2D.getWidth() * .5 + bounds2D.getX(),
                        bounds2D.getHeight() * .5 + bounds2D.getY());
        // preConcatenate applies this shift last. Example: rectangle (10,20,40,60) has center
        // (30,50); with scale 2 and no rotation or reflection, corner (10,20) becomes (-20,-30),
        // then (-40,-60), then plus (60,100) gives (20,40).
        result.preConcatenate(AffineTransform.getTranslateInstance(center.getX() * _scaleX, center.getY() * _scaleY));
        return result;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    /**
     * Final and package-private, so these return the stored fields even when a subclass overrides
     * getWidth or getHeight.
     */
    final double getStoredWidth() {
        return width;
    }

    final double getStoredHeight() {
        return height;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    @Override
    public Point2D getPosition() {
        return position;
    }

    public double getScaleX() {
        return scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public DrawingReflection getReflection() {
        return reflection;
    }

    /**
     * Calculates the bounds of this element.
     *
     * @return the bounding shape
     */
    @Override
    public  Shape getBoundsShape() {
        // Maps the element's own rectangle through the full transform; when rotated, the shape's
        // bounds can extend past the stored width and height.
        return getTransformation().createTransformedShape(new Rectangle2D.Double(getPosition().getX(),
                getPosition().getY(), getWidth(), getHeight()));
    }

    @Override
    public void setHeight(double height) {
        this.height = height;
    }

    @Override
    public void setWidth(double width) {
        this.width = width;
    }

    /**
     * Sets position and size together; width and height go through the overridable setters, so
     * subclass logic there still runs.
     */
    public void modifySize(double x, double y, double width, double height) {
        this.position  = new Point2D.Double(x, y);
        this.setWidth(width);
        this.setHeight(height);
    }

    @Override
    public String toString() {
        return "AbstractDrawingElement{" +
                "width=" + width +
                ", height=" + height +
                ", position=" + position +
                ", rotation=" + rotation +
                ", scaleX=" + scaleX +
                ", scaleY=" + scaleY +
                '}';
    }
}
