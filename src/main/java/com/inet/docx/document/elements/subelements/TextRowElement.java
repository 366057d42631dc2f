package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;

import java.awt.Color;
import java.math.BigInteger;
import java.util.Objects;

/**
 * A simple text row element
 *
 */
public class TextRowElement implements ParagraphElement {

  /**
   * The renderFont of the element
   */
  private RenderFont renderFont;

  /**
   * The color of the text row
   */
  private Color color;

  /**
   * The background color of the text row
   */
  private Color bgColor;

  /**
   * The complete text of the row
   */
  private String text;

  /**
   * The width of the text filled out by left characters.
   */
  private final Integer fitTextWidth;

  /**
   * Identifier for the character group, which must be filled out with the {@link #fitTextWidth}.
   */
  private final BigInteger fitTextId;

  /**
   * Null means no language. hasCompatibleLanguage treats two nulls as equal.
   */
  private final String languageTag;

  /**
   * Null means no direction given. hasCompatibleDirection treats two nulls as equal, but null and
   * false as different.
   */
  private final Boolean rightToLeft;

  /**
   * Create a element for a row with a simple string, a renderFont, a color and a background
   * color.
   *
   * @param text
   *          the text of the element
   * @param renderFont
   *          the font of the element
   * @param color
   *          The color can be set to {@link RunRenderInformations#AUTO} when unknown or not relevant.
   * @param bgColor
   *          The background color of the text row
   */
  public TextRowElement( String text, RenderFont renderFont, Color color, Color bgColor ) {
    // Every optional field ends up null through the constructor chain.
    this( text, renderFont, color, bgColor, null, null, null );
  }

  /**
   * Create an element for a row with text filled out by left characters
   *
   * @param text
   *          the text of the element
   * @param renderFont
   *          the font of the element
   * @param color
   *          The color can be set to {@link RunRenderInformations#AUTO} when unknown or not relevant.
   * @param bgColor
   *          The background color of the text row
   * @param fitTextWidth
   *          the width of the text row
   * @param fitTextId
   *          the id of the character group
   */
  public TextRowElement( String text, RenderFont renderFont, Color color, Color bgColor, Integer fitTextWidth, BigInteger fitTextId ) {
    this( text, renderFont, color, bgColor, fitTextWidth, fitTextId, null );
  }

  /**
   * Create an element for a row with text filled out by left characters
   *
   * @param text
   *          the text of the element
   * @param renderFont
   *          the font of the element
   * @param color
   *          The color can be set to {@link RunRenderInformations#AUTO} when unknown or not relevant.
   * @param bgColor
   *          The background color of the text row
   * @param fitTextWidth
   *          the width of the text row
   * @param fitTextId
   *          the id of the character group
   * @param languageTag
   *          the language of the text element
   */
  public TextRowElement( String text, RenderFont renderFont, Color color, Color bgColor, Integer fitTextWidth, BigInteger fitTextId, String languageTag ) {
    this( text, renderFont, color, bgColor, fitTextWidth, fitTextId, languageTag, null );
  }

  /**
   * Create an element for a row with text filled out by left characters
   *
   * @param text the text of the element
   * @param renderFont the font of the element
   * @param color The color can be set to {@link RunRenderInformations#AUTO} when unknown or not relevant.
   * @param bgColor The background color of the text row
   * @param fitTextWidth the width of the text row
   * @param fitTextId the id of the character group
   * @param languageTag the language of the text element
   * @param rightToLeft The text is right to left
   */
  public TextRowElement( String text, RenderFont renderFont, Color color, Color bgColor, Integer fitTextWidth, BigInteger fitTextId, String languageTag, Boolean rightToLeft ) {
    this.text = text;
    this.renderFont = renderFont;
    this.color = color;
    this.bgColor = bgColor;
    this.fitTextWidth = fitTextWidth;
    this.fitTextId = fitTextId;
    this.languageTag = languageTag;
    this.rightToLeft = rightToLeft;
  }

  /**
   * Create an element for a row with a simple string
   *
   * @param text
   *          the text of the element
   */
  protected TextRowElement( String text ) {
    // Font and colors stay null here so a subclass can set each one exactly once through the
    // protected setters.
    this.text = text;
    fitTextWidth = null;
    fitTextId = null;
    languageTag = null;
    rightToLeft = null;
  }

  public Integer getFitTextWidth() {
    return fitTextWidth;
  }

  public BigInteger getFitTextId() {
    return fitTextId;
  }

  public String getLanguageTag() {
    return languageTag;
  }

  public Boolean getRightToLeft() {
    return rightToLeft;
  }

  public boolean hasCompatibleFitText( TextRowElement textEle ) {
    // If both elements have a fit width, they need the same width and the same non-null id. For
    // example, width 500 with id 3 on both sides is compatible, but width 500 with null ids on
    // both sides is not. If only one side has a width they are incompatible; if neither has one
    // they are compatible.
    if( fitTextWidth != null && textEle.fitTextWidth != null ) {
      return fitTextId != null && Objects.equals( fitTextId, textEle.fitTextId ) && Objects.equals( fitTextWidth, textEle.fitTextWidth );
    }
    return fitTextWidth == null && textEle.fitTextWidth == null;
  }

  public boolean hasCompatibleLanguage( TextRowElement textEle ) {
    return Objects.equals( languageTag, textEle.languageTag );
  }

  public boolean hasCompatibleDirection( TextRowElement textEle ) {
    return Objects.equals( rightToLeft, textEle.rightToLeft );
  }

  /**
   * Get the Text string of the element
   *
   * @return the Text string
   */
  public String getText() {
    return text;
  }

  /**
   * Set the RenderFont.
   * <p/>
   * Attention: This method is only for using in the constructor of a child class and
   * MUST NOT be used outside; it is only provided for the case when the object of the child class is cloned.
   *
   * @param renderFont
   *          the font of the element, must not be null
   */
  protected void setRenderFont( RenderFont renderFont ) {
    // Write-once rule: the call is allowed while unset or when the same font is passed again. Null
    // is always rejected.
    if( this.renderFont != null && !this.renderFont.equals( renderFont ) ) {
      throw new IllegalStateException( "setRenderFont() is only allowed to be used by the constructor of the extending class!" );
    }
    if( renderFont == null ) {
      throw new IllegalStateException( "A text run requires a font to be rendered." );
    }
    this.renderFont = renderFont;
  }

  /**
   * Set the color of the text run.
   * <p>
   * Attention: This method is only for using in the constructor of a child class and MUST NOT be used
   * outside; it is only provided for the case when the object of the child class is cloned.
   *
   * @param color
   *          the color of the text run
   */
  public void setColor( Color color ) {
    // The color may be replaced while it is null or AUTO; AUTO is compared by reference. Unlike
    // the font, null is accepted.
    if( this.color != null && this.color != RunRenderInformations.AUTO && !this.color.equals( color ) ) {
      throw new IllegalStateException( "setColor() is only allowed to be used by the constructor of the extending class!" );
    }
    this.color = color;
  }

  /**
   * Set the background color of the text run.
   * <p/>
   * Attention: This method is only for using in the constructor of a child class and
   * MUST NOT be used outside; it is only provided for the case when the object of the child class is cloned.
   *
   * @param bgColor
   *          the background color of the text run
   */
  protected void setBackgroundColor( Color bgColor ) {
    // Write-once rule: allowed while unset or with an equal color. Null is accepted.
    if( this.bgColor != null && !this.bgColor.equals( bgColor ) ) {
      throw new IllegalStateException( "setBackgroundColor() is only allowed to be used by the constructor of the extending class!" );
    }
    this.bgColor = bgColor;
  }

  /**
   * Get the color of the text run.
   *
   * @return The color can be set to {@link RunRenderInformations#AUTO} when unknown or not relevant.
   */
  public Color getColor() {
    return color;
  }

  /**
   * Get the background color of the text
   *
   * @return The background color of the text row
   */
  public Color getBackgroundColor() {
    return bgColor;
  }

  @Override
  public RenderFont getRenderFont() {
    return renderFont;
  }

  /**
   * Append the text of another text element to this element
   *
   * @param textEle
   *          the text element which is merged into this
   */
  public void merge( TextRowElement textEle ) {
    // Only the text is appended. The other element's font, colors, fit text, language and
    // direction are ignored. A null text here becomes the string "null" in front of the appended
    // part.
    text += textEle.getText();
  }

  @Override
  public ParagraphElementType getElementType() {
    return ParagraphElementType.Text;
  }

  @Override
  public boolean isAnchored() {
    return false;
  }

  @Override
  public String toString() {
    // valueOf turns a null text into "null" rather than throwing.
    return String.valueOf( text );
  }

  @Override
  public ParagraphElement clone() {
    // The copy is always a plain TextRowElement and shares the font and color references.
    return new TextRowElement( text, renderFont, color, bgColor, fitTextWidth, fitTextId, languageTag, rightToLeft );
  }

}
