/*
 * An immutable set of settings for one VML text path, kept on top of the shape and sub-elements
 * held by the TextBoxShape base. The constructors form a chain: each shorter one fills the newer
 * parameters with fixed defaults and passes everything to the next, and only the longest one calls
 * super and assigns fields. The getters return the stored values unchanged. Width, height and both
 * scale factors come from the simple shape, not from the text.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Color;
import java.util.List;

/**
 * VML {@code v:textpath} rendering model.
 */
public final class VmlTextPathShape extends TextBoxShape {

  /** VML text alignment on the textpath. */
  public enum TextAlignment {
    LEFT, RIGHT, CENTER, JUSTIFY, LETTER_JUSTIFY, STRETCH_JUSTIFY
  }

  private final String text;
  private final RenderFont renderFont;
  private final Color textColor;
  private final boolean fitShape;
  private final boolean fitPath;
  private final boolean trim;
  private final boolean xScale;
  private final TextAlignment textAlignment;
  private final double letterSpacing;
  private final boolean underline;
  private final boolean overline;
  private final boolean lineThrough;
  private final boolean textShadow;
  private final boolean rotateLetters;
  private final boolean sameLetterHeights;
  private final boolean textKern;
  private final boolean textReverse;

  /**
   * Shortest form: uses LEFT alignment and a letter spacing of 0, and through the chain every
   * decoration and letter flag is false.
   */
  public VmlTextPathShape( SimpleShape simShape, List<DocumentElement> subElements, String text,
                               RenderFont renderFont, Color textColor,
                               boolean fitShape, boolean fitPath, boolean trim, boolean xScale ) {
    this( simShape, subElements, text, renderFont, textColor, fitShape, fitPath, trim, xScale,
          TextAlignment.LEFT, 0 );
  }

  /**
   * Adds alignment and spacing. Passes false for underline, overline, line-through and shadow, and
   * the next constructor in turn sets the four letter flags to false.
   */
  public VmlTextPathShape( SimpleShape simShape, List<DocumentElement> subElements, String text,
                               RenderFont renderFont, Color textColor,
                               boolean fitShape, boolean fitPath, boolean trim, boolean xScale,
                               TextAlignment textAlignment, double letterSpacing ) {
    this( simShape, subElements, text, renderFont, textColor, fitShape, fitPath, trim, xScale,
          textAlignment, letterSpacing, false, false, false, false );
  }

  /**
   * Takes the decoration flags and passes false for rotateLetters, sameLetterHeights, textKern and
   * textReverse.
   */
  public VmlTextPathShape( SimpleShape simShape, List<DocumentElement> subElements, String text,
                               RenderFont renderFont, Color textColor,
                               boolean fitShape, boolean fitPath, boolean trim, boolean xScale,
                               TextAlignment textAlignment, double letterSpacing,
                               boolean underline, boolean overline, boolean lineThrough, boolean textShadow ) {
    this( simShape, subElements, text, renderFont, textColor, fitShape, fitPath, trim, xScale,
          textAlignment, letterSpacing, underline, overline, lineThrough, textShadow,
          false, false, false, false );
  }

  /**
   * The only constructor that calls super and assigns fields, so every shorter form ends here. A
   * new setting must be assigned here and given a default in each shorter constructor. No argument
   * is checked, so text, font, colour and alignment may be stored as null.
   */
  public VmlTextPathShape( SimpleShape simShape, List<DocumentElement> subElements, String text,
                               RenderFont renderFont, Color textColor,
                               boolean fitShape, boolean fitPath, boolean trim, boolean xScale,
                               TextAlignment textAlignment, double letterSpacing,
                               boolean underline, boolean overline, boolean lineThrough, boolean textShadow,
                               boolean rotateLetters, boolean sameLetterHeights, boolean textKern,
                               boolean textReverse ) {
    super( simShape, subElements );
    this.text = text;
    this.renderFont = renderFont;
    this.textColor = textColor;
    this.fitShape = fitShape;
    this.fitPath = fitPath;
    this.trim = trim;
    this.xScale = xScale;
    this.textAlignment = textAlignment;
    this.letterSpacing = letterSpacing;
    this.underline = underline;
    this.overline = overline;
    this.lineThrough = lineThrough;
    this.textShadow = textShadow;
    this.rotateLetters = rotateLetters;
    this.sameLetterHeights = sameLetterHeights;
    this.textKern = textKern;
    this.textReverse = textReverse;
  }

  public String getText() {
    return text;
  }

  public RenderFont getTextPathRenderFont() {
    return renderFont;
  }

  /**
   * Reports the simple shape's size, so the length or font of the text never changes the bounds
   * reported for this shape.
   */
  @Override
  public double getWidth() {
    return getSimShape().getWidth();
  }

  @Override
  public double getHeight() {
    return getSimShape().getHeight();
  }

  /**
   * Scale factors also come from the simple shape, so the text path scales exactly like the shape
   * it belongs to.
   */
  @Override
  public double getScaleX() {
    return getSimShape().getScaleX();
  }

  @Override
  public double getScaleY() {
    return getSimShape().getScaleY();
  }

  public Color getTextColor() {
    return textColor;
  }

  public boolean isFitShape() {
    return fitShape;
  }

  public boolean isFitPath() {
    return fitPath;
  }

  public boolean isTrim() {
    return trim;
  }

  public boolean isXScale() {
    return xScale;
  }

  public TextAlignment getTextAlignment() {
    return textAlignment;
  }

  public double getLetterSpacing() {
    return letterSpacing;
  }

  public boolean isUnderline() {
    return underline;
  }

  public boolean isOverline() {
    return overline;
  }

  public boolean isLineThrough() {
    return lineThrough;
  }

  public boolean hasTextShadow() {
    return textShadow;
  }

  public boolean isRotateLetters() {
    return rotateLetters;
  }

  public boolean isSameLetterHeights() {
    return sameLetterHeights;
  }

  public boolean isTextKern() {
    return textKern;
  }

  public boolean isTextReverse() {
    return textReverse;
  }
}
