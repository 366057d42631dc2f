package com.inet.docx.document.elements.style;

import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;
import com.inet.docx.document.utilities.Util;

import java.math.BigInteger;
import java.util.Objects;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STXAlign;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STYAlign;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STWrap;

/**
 * textwrap description
 */
public class TextFrame
{
  /**
   * All properties are nullable and null means the frame did not set the value. merge relies on
   * this to fill gaps from a second frame. The getters for anchors and alignments substitute
   * defaults.
   */
  private TextWrapping textWrap;

  private Double width;

  private Double height;

  private STHeightRule.Enum heightRule;

  private Double x;

  private Double y;

  private Double vSpace;

  private Double hSpace;

  private Anchor.Reference horizontalAnchor;

  private Anchor.Reference verticalAnchor;

  private Anchor.Align horizontalAlign;

  private Anchor.Align verticalAlign;

  /**
   * Used only by merge; every property starts as null and is then filled field by field.
   */
  private TextFrame()
  {
    // for merge
  }

  /**
   * Create a new instance of {@link TextFrame}
   */
  public TextFrame( CTFramePr framePr )
  {
    super();

    // Stored values are kept exactly as read, without defaults applied, so merge and
    // hasSameProperties still see which properties were left unset.
    textWrap = convertTextWrap( framePr.getWrap() );
    width = Util.getDoubleAsDouble( framePr.getW() );
    height = Util.getDoubleAsDouble( framePr.getH() );
    heightRule = framePr.getHRule();
    x = Util.getDoubleAsDouble( framePr.getX() );
    y = Util.getDoubleAsDouble( framePr.getY() );
    horizontalAnchor = convertHorizantalAnchor( framePr.getHAnchor() );
    verticalAnchor = convertVerticalalAnchor( framePr.getVAnchor() );
    horizontalAlign = convertXAlign( framePr.getXAlign() );
    verticalAlign = convertYAlign( framePr.getYAlign() );

    hSpace = Util.getDoubleAsDouble( framePr.getHSpace() );
    vSpace = Util.getDoubleAsDouble( framePr.getVSpace() );
  }

  /**
   * @return the textWrap
   */
  public TextWrapping getTextWrap()
  {
    return textWrap;
  }

  /**
   * @return the width
   */
  public Double getWidth()
  {
    return width;
  }

  /**
   * @return the height
   */
  public Double getHeight()
  {
    return height;
  }

  /**
   * @return the heightRule
   */
  public STHeightRule.Enum getHeightRule()
  {
    return heightRule;
  }

  /**
   * @return the x
   */
  public Double getX()
  {
    return x;
  }

  /**
   * @return the y
   */
  public Double getY()
  {
    return y;
  }

  /**
   * @return the hSpace
   */
  public Double getHSpace()
  {
    return hSpace;
  }

  /**
   * @return the vSpace
   */
  public Double getVSpace()
  {
    return vSpace;
  }

  /**
   * @return the horizontalAnchor
   */
  public Anchor.Reference getHorizontalAnchor()
  {
    // An unset horizontal anchor is reported as margin, but the field stays null.
    if( horizontalAnchor != null )
    {
      return horizontalAnchor;
    }
    return Anchor.Reference.margin;
  }

  /**
   * @return the verticalAnchor
   */
  public Anchor.Reference getVerticalAnchor()
  {
    if( verticalAnchor != null )
    {
      return verticalAnchor;
    }
    return Anchor.Reference.margin;
  }

  /**
   * @return the horizontalAlign
   */
  public Anchor.Align getHorizontalAlign()
  {
    // Fallback order is explicit alignment, then absolute if an x position exists, then left. For
    // example, x = 1440 with no xAlign gives absolute.
    if( horizontalAlign != null )
    {
      return horizontalAlign;
    }
    if( x != null )
    {
      return Anchor.Align.absolute;
    }
    return Anchor.Align.left;
  }

  /**
   * @return the verticalAlign
   */
  public Anchor.Align getVerticalAlign()
  {
    // Same fallback as horizontally: explicit alignment, then absolute if y is set, otherwise top.
    if( verticalAlign != null )
    {
      return verticalAlign;
    }
    if( y != null )
    {
      return Anchor.Align.absolute;
    }
    return Anchor.Align.top;
  }

  /**
   * Merge two text frames. Properties of the first frame win, missing ones are taken from the second frame.
   *
   * @param merge primary text frame
   * @param mergeWith secondary text frame
   * @return the merged text frame
   */
  public static TextFrame merge( TextFrame merge, TextFrame mergeWith )
  {
    // A null argument returns the other frame itself, not a copy. Only when both are present is a
    // new instance built.
    if( mergeWith == null )
    {
      return merge;
    }
    if( merge == null )
    {
      return mergeWith;
    }
    TextFrame tf = new TextFrame();
    // For each field the first non-null value wins. Getter defaults are not consulted, so an unset
    // anchor in merge still takes the value from mergeWith.
    tf.textWrap = merge.textWrap != null ? merge.textWrap : mergeWith.textWrap;
    tf.width = merge.width != null ? merge.width : mergeWith.width;
    tf.height = merge.height != null ? merge.height : mergeWith.height;
    tf.heightRule = merge.heightRule != null ? merge.heightRule : mergeWith.heightRule;
    tf.x = merge.x != null ? merge.x : mergeWith.x;
    tf.y = merge.y != null ? merge.y : mergeWith.y;
    tf.hSpace = merge.hSpace != null ? merge.hSpace : mergeWith.hSpace;
    tf.vSpace = merge.vSpace != null ? merge.vSpace : mergeWith.vSpace;
    tf.horizontalAnchor = merge.horizontalAnchor != null ? merge.horizontalAnchor : mergeWith.horizontalAnchor;
    tf.verticalAnchor = merge.verticalAnchor != null ? merge.verticalAnchor : mergeWith.verticalAnchor;
    tf.horizontalAlign = merge.horizontalAlign != null ? merge.horizontalAlign : mergeWith.horizontalAlign;
    tf.verticalAlign = merge.verticalAlign != null ? merge.verticalAlign : mergeWith.verticalAlign;
    return tf;
  }

  /**
   * Compare the stored properties of both text frames.
   *
   * @param other the other text frame
   * @return true if both text frames have the same stored properties, false if they differ or other is null
   */
  public boolean hasSameProperties( TextFrame other )
  {
    // Compares stored fields rather than getter results. An unset anchor and an explicit margin
    // anchor therefore differ. Doubles use Double.equals, where NaN matches NaN and 0.0 differs
    // from -0.0.
    return other != null && textWrap == other.textWrap && Objects.equals( width, other.width )
        && Objects.equals( height, other.height )
        && heightRule == other.heightRule
        && Objects.equals( x, other.x )
        && Objects.equals( y, other.y )
        && Objects.equals( vSpace, other.vSpace )
        && Objects.equals( hSpace, other.hSpace )
        && horizontalAnchor == other.horizontalAnchor && verticalAnchor == other.verticalAnchor
        && horizontalAlign == other.horizontalAlign && verticalAlign == other.verticalAlign;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return textWrap + " w " + width + " h " + height + " hRule " + heightRule + " x " + x + " y " + y + " hs " + hSpace
        + " vs " + vSpace + " hanch " + horizontalAnchor + " halig " + horizontalAlign + " vanch " + verticalAnchor
        + " valig "
        + verticalAlign;
  }

  /**
   * @param bi the value to convert
   * @return the value as Double or null
   */
  private static Double convertBigInteger( BigInteger bi )
  {
    if( bi != null )
    {
      return new Double( bi.intValue() );
    }
    return null;
  }

  /**
   * @param yAlign the vertical alignment of the frame
   * @return the converted alignment or null
   */
  private static Anchor.Align convertYAlign( STYAlign.Enum yAlign )
  {
    if( yAlign == null )
    {
      return null;
    }
    if( yAlign == STYAlign.CENTER )
    {
      return Anchor.Align.center;
    }
    if( yAlign == STYAlign.TOP )
    {
      return Anchor.Align.top;
    }
    if( yAlign == STYAlign.BOTTOM )
    {
      return Anchor.Align.bottom;
    }
    if( yAlign == STYAlign.OUTSIDE )
    {
      return Anchor.Align.outside;
    }
    if( yAlign == STYAlign.INSIDE )
    {
      return Anchor.Align.inside;
    }
    // Any remaining value, such as inline, maps to inline.
    return Anchor.Align.inline;
  }

  /**
   * @param xAlign the horizontal alignment of the frame
   * @return the converted alignment or null
   */
  private static Anchor.Align convertXAlign( STXAlign.Enum xAlign )
  {
    if( xAlign == null )
    {
      return null;
    }
    if( xAlign == STXAlign.CENTER )
    {
      return Anchor.Align.center;
    }
    if( xAlign == STXAlign.RIGHT )
    {
      return Anchor.Align.right;
    }
    // Every value other than center and right, including inside and outside, falls back to left.
    return Anchor.Align.left;
  }

  /**
   * @param vAnchor the vertical anchor of the frame
   * @return the converted reference or null
   */
  private static Anchor.Reference convertVerticalalAnchor( STVAnchor.Enum vAnchor )
  {
    if( vAnchor == null )
    {
      return null;
    }
    if( vAnchor == STVAnchor.PAGE )
    {
      return Anchor.Reference.page;
    }
    if( vAnchor == STVAnchor.MARGIN )
    {
      return Anchor.Reference.margin;
    }
    // Every value other than page and margin maps to text.
    return Anchor.Reference.text;
  }

  /**
   * @param hAnchor the horizontal anchor of the frame
   * @return the converted reference or null
   */
  private static Anchor.Reference convertHorizantalAnchor( STHAnchor.Enum hAnchor )
  {
    if( hAnchor == null )
    {
      return null;
    }
    if( hAnchor == STHAnchor.PAGE )
    {
      return Anchor.Reference.page;
    }
    if( hAnchor == STHAnchor.MARGIN )
    {
      return Anchor.Reference.margin;
    }
    // Every value other than page and margin maps to text.
    return Anchor.Reference.text;
  }

  /**
   * Convert a text wrap
   *
   * @param wrap requested wrap
   * @return text wrap
   */
  private static TextWrapping convertTextWrap( STWrap.Enum wrap )
  {
    if( wrap == null )
    {
      return null;
    }

    // AROUND and AUTO are both treated as square wrapping.
    if( wrap == STWrap.AROUND || wrap == STWrap.AUTO )
    {
      return TextWrapping.SQUARE;
    }

    if( wrap == STWrap.NOT_BESIDE )
    {
      return TextWrapping.TOPANDBOTTOM;
    }
    if( wrap == STWrap.TIGHT )
    {
      return TextWrapping.TIGHT;
    }
    if( wrap == STWrap.THROUGH )
    {
      return TextWrapping.THROUGH;
    }

    // Any remaining value, such as none, means no wrapping.
    return TextWrapping.NONE;
  }
}
