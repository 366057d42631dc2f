package com.inet.docx.document.elements.style;

import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;

import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBodyProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextAnchoringType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextVerticalType;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextWrappingType;

/**
 * Represents the body properties of a shape.
 */
public class ShapeBodyProperties {

  public enum VerticalText {
    horz,
    vert,
    vert270,
    eaVert
  }

  public enum Anchor {
    /**
     * top
     */
    t,
    /**
     * Centered
     */
    ctr,
    /**
     * bottom
     */
    b
  }

  /**
   * Horizontal base direction of the text inside the shape.
   */
  public enum TextDirection {
    LTR,
    RTL,
    CONTEXT
  }

  private UnitNumber top;
  private UnitNumber left;
  private UnitNumber bottom;
  private UnitNumber right;
  private double rotation;
  private Anchor anchor = Anchor.t;
  private VerticalText vertical = VerticalText.horz;
  private STTextWrappingType.Enum wrap;
  /**
   * {@code true} if the text should shrink to fit the shape.
   */
  private final boolean fitTextToShape;

  /**
   * The stored text scale. Defaults to {@code 1.0} (no shrinking).
   */
  private final double textFitScale;

  /**
   * Horizontal base direction of the text inside the shape. May be {@code null}.
   */
  private final TextDirection textDirection;

  /**
   * Geometric warp applied to the shape's text ({@code prstTxWarp}).
   */
  private final TextWarp textWarp;

  /**
   * Horizontal centering of all paragraphs within the shape.
   */
  private final boolean horizontallyCentered;

  /**
   * Baseline anchoring of the text in the shape.
   */
  private final boolean baselineAnchored;

  /**
   * Creates a new ShapeBodyProperties.
   *
   * @param bodypr the body properties
   */
  public ShapeBodyProperties( CTTextBodyProperties bodypr ) {
    // Defaults: no shrinking, scale 1.0, left-to-right.
    this( bodypr, false, 1.0, TextDirection.LTR );
  }

  /**
   * Creates a new ShapeBodyProperties with explicit fit-to-shape information.
   *
   * @param bodypr       the body properties
   * @param fitTextToShape if {@code true}, text shrinks to fit the shape
   * @param textFitScale  the stored text scale
   */
  public ShapeBodyProperties( CTTextBodyProperties bodypr, boolean fitTextToShape, double textFitScale ) {
    this( bodypr, fitTextToShape, textFitScale, TextDirection.LTR );
  }

  /**
   * Creates a new ShapeBodyProperties with explicit fit-to-shape information and an explicit base direction for the text.
   *
   * @param bodypr        the body properties
   * @param fitTextToShape if {@code true}, text shrinks to fit the shape
   * @param textFitScale  the stored text scale
   * @param textDirection the horizontal base direction of the text; may be {@code null}
   */
  public ShapeBodyProperties( CTTextBodyProperties bodypr, boolean fitTextToShape, double textFitScale, TextDirection textDirection ) {
    // Centering and baseline anchoring default to false.
    this( bodypr, fitTextToShape, textFitScale, textDirection, false, false );
  }

  /**
   * Full constructor including paragraph anchoring flags.
   *
   * @param horizontallyCentered horizontal centering of all paragraphs
   * @param baselineAnchored     baseline anchoring
   */
  public ShapeBodyProperties( CTTextBodyProperties bodypr, boolean fitTextToShape, double textFitScale, TextDirection textDirection,
                              boolean horizontallyCentered, boolean baselineAnchored ) {
    // Missing insets fall back to 45720 EMU top and bottom and 91440 EMU left and right. At 914400
    // EMU per inch that is 0.05 inch (72 twips) and 0.1 inch (144 twips).
    this.top = new UnitNumber( getOrDefault( bodypr.getTIns(), 45720 ), UnitNumber.Unit.EMU );
    this.bottom = new UnitNumber( getOrDefault( bodypr.getBIns(), 45720 ), UnitNumber.Unit.EMU );
    this.left = new UnitNumber( getOrDefault( bodypr.getLIns(), 91440 ), UnitNumber.Unit.EMU );
    this.right = new UnitNumber( getOrDefault( bodypr.getRIns(), 91440 ), UnitNumber.Unit.EMU );
    // rot is given in 60000ths of a degree. Fractional degrees are kept: 5400000
    // gives 90 degrees, which is π/2, and 5430000 gives 90.5.
    this.rotation = Math.toRadians( bodypr.getRot() / 60000.0 );
    this.fitTextToShape = fitTextToShape;
    this.textFitScale = textFitScale;
    this.textDirection = textDirection;
    this.textWarp = TextWarp.read( bodypr.getPrstTxWarp() );
    this.horizontallyCentered = horizontallyCentered;
    this.baselineAnchored = baselineAnchored;
    // Enum constant names match the schema tokens, so toString feeds valueOf directly. An absent
    // attribute keeps the default t.
    STTextAnchoringType.Enum anch = bodypr.getAnchor();
    if( anch != null ) {
      setAnchor( anch.toString() );
    }
    STTextVerticalType.Enum vert = bodypr.getVert();
    if( vert != null ) {
      setVerticalText( vert.toString() );
    }
    this.wrap = bodypr.getWrap();
  }

  /**
   * Null selects the default; any other attribute object is converted through Util.getDouble.
   */
  private double getOrDefault( Object x, double d ) {
    return x == null ? d : Util.getDouble( x );
  }

  /**
   * An unsupported token such as "just" is logged and the anchor keeps its previous value.
   * Construction never fails on it.
   */
  private void setAnchor( String anchor ) {
    try {
      this.anchor = Anchor.valueOf( anchor );
    } catch( Exception e ) {
      IllegalArgumentException ex = new IllegalArgumentException( "Not implemented anchor type '" + anchor + "'" );
      ex.initCause( e );
      Util.LOGGER.error( ex );
    }
  }

  /**
   * Tokens outside the enum, such as wordArtVert, are logged and vertical stays at its previous
   * value, horz by default.
   */
  private void setVerticalText( String verticalText ) {
    try {
      this.vertical = VerticalText.valueOf( verticalText );
    } catch( Exception e ) {
      IllegalArgumentException ex = new IllegalArgumentException( "Not implemented vertical text type '" + verticalText + "'" );
      ex.initCause( e );
      Util.LOGGER.error( ex );
    }
  }

  /**
   * Gets the vertical text type.
   *
   * @return the vertical text type
   */
  public VerticalText getVerticalText() {
    return vertical;
  }

  /**
   * Returns the geometric text warp ({@code prstTxWarp}) to apply to the shape's text, or {@code null}.
   *
   * @return text warp or {@code null}
   */
  public TextWarp getTextWarp() {
    return textWarp;
  }

  /**
   * Detects if text is vertical.
   *
   * @return <code>true</code> vertical text
   */
  public boolean isVerticalText() {
    return ( vertical == VerticalText.vert || vertical == VerticalText.vert270 || vertical == VerticalText.eaVert );
  }

  /**
   * The rotation for the content.
   *
   * @return the rotation in rad
   */
  public double getContentRotation() {
    // vert and vert270 use a fixed angle and ignore the body rotation. eaVert and horz return the
    // rotation read from rot.
    switch( vertical ) {
      case vert:
        return Math.toRadians( 90 );
      case vert270:
        return Math.toRadians( 270 );
      case eaVert:
        return rotation;
      default:
        return rotation;
    }
  }

  /**
   * The top inset.
   *
   * @return top inset
   */
  public int getTopMargin() {
    // The cast truncates the twip value toward zero.
    return (int)top.getAsTwips();
  }

  /**
   * The left inset.
   *
   * @return left inset
   */
  public int getLeftMargin() {
    return (int)left.getAsTwips();
  }

  /**
   * The bottom inset.
   *
   * @return bottom inset
   */
  public int getBottomMargin() {
    return (int)bottom.getAsTwips();
  }

  /**
   * The right inset.
   *
   * @return right inset
   */
  public int getRightMargin() {
    return (int)right.getAsTwips();
  }

  /**
   * The anchor type.
   *
   * @return the type
   */
  public Anchor getAnchorType() {
    return anchor;
  }

  /**
   * Check the text should be wrapped.
   *
   * @return <code>true</code> if wrapped
   */
  public boolean isTextWrap() {
    // An absent wrap attribute counts as wrapping; only an explicit non-square value turns it off.
    return wrap == null || wrap == STTextWrappingType.SQUARE;
  }

  /**
   * Checks whether the text should shrink to fit the shape.
   *
   * @return <code>true</code> if the text should shrink so that it fits completely into the shape.
   */
  public boolean isFitTextToShape() {
    return fitTextToShape;
  }

  /**
   * Gets the stored text scale factor.
   *
   * @return the text scale
   */
  public double getTextFitScale() {
    return textFitScale;
  }

  /**
   * Gets the horizontal base direction of the shape's text.
   *
   * @return the text direction or {@code null}
   */
  public TextDirection getTextDirection() {
    return textDirection;
  }

  /**
   * Horizontal Centering of all Paragraphs.
   *
   * @return {@code true}, if the paragraphs in the shape are centered horizontally
   */
  public boolean isHorizontallyCentered() {
    return horizontallyCentered;
  }

  /**
   * Baseline anchoring.
   *
   * @return {@code true}, if the shape is baseline-anchored
   */
  public boolean isBaselineAnchored() {
    return baselineAnchored;
  }
}
