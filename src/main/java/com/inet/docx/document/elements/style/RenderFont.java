package com.inet.docx.document.elements.style;

import com.inet.docx.document.paragraph.FontDimensionsTwips;

import java.util.List;
import java.util.Objects;
import java.util.SequencedCollection;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STCombineBrackets;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEm;

/**
 * Class to represent the font and underline properties for rendering.
 *
 */
public class RenderFont {

  /**
   * A sequenced list of font family names.
   */
  private SequencedCollection<String> fontNames;

  /**
   * Reduced to half by setEastAsianCombine; the original size then lives in
   * eastAsianCombineCellSize.
   */
  private float fontSize;

  private int fontStyle;

  /**
   * May be null, as the constructor documentation allows.
   */
  private LineProperties underline;

  /** Strike model; {@link TextStrikeStyle#NONE} when there is no strike. */
  private TextStrikeStyle strikeStyle;

  private boolean invisible;

  private boolean smallCaps;

  private STVerticalAlignRun.Enum verticalAlign = STVerticalAlignRun.BASELINE;

  private FontDimensionsTwips fontDimensions;

  /**
   * The space between two individual characters.
   */
  private double spacing;

  /**
   * The scale percentage of the text.
   */
  private double textScale;

  /**
   * The vertical position. Positive number means raised text and negative means lowered text.
   */
  private int verticalOffset;

  /**
   * Null means pair kerning is off regardless of size.
   */
  private Float kerningMinimumSize;
  /**
   * Defaults to true; no constructor changes it.
   */
  private boolean snapToGrid = true;
  private boolean rightToLeft;
  private boolean complexScript;
  /**
   * Starts as EMPTY so equals can call textEffects.equals without a null check; passing null to
   * the setter would break that.
   */
  private TextEffects textEffects = TextEffects.EMPTY;
  private boolean outline;
  private boolean shadow;
  private boolean emboss;
  private boolean imprint;
  private LineProperties runBorder;
  private STEm.Enum emphasisMark;
  private boolean eastAsianCombine;
  private STCombineBrackets.Enum eastAsianCombineBrackets;
  private float eastAsianCombineCellSize;
  private boolean eastAsianVertical;

  @Deprecated
  public RenderFont( String fontName, float fontSize, int fontStyle, LineProperties underline, boolean strikethrough, boolean invisible,
                     boolean smallCaps, double spacing, double textScaleValue, int offset ) {
    // List.of rejects a null element, so a null font name throws NullPointerException here.
    this( List.of( fontName ), fontSize, fontStyle, underline, strikethrough, invisible, smallCaps, spacing, textScaleValue, offset );
  }

  /**
   * Creates a new object.
   *
   * @param fontNames      the font names
   * @param fontSize       the font size
   * @param fontStyle      the font style
   * @param underline      the underline
   * @param strikethrough  the strike trough
   * @param invisible      the invisible flag
   * @param smallCaps      the small caps flag
   * @param spacing        the spacing
   * @param textScaleValue the text scale percentage
   * @param offset         the offset
   */
  public RenderFont( SequencedCollection<String> fontNames, float fontSize, int fontStyle, LineProperties underline, boolean strikethrough,
                     boolean invisible, boolean smallCaps, double spacing, double textScaleValue, int offset ) {
    // fromBoolean turns the flag into a strike style; this constructor can only express no strike
    // or one kind of strike, never a choice between single and double.
    this( fontNames, fontSize, fontStyle, underline, TextStrikeStyle.fromBoolean( strikethrough ), invisible, smallCaps, spacing, textScaleValue, offset );
  }

  /**
   * Variant of {@link #RenderFont(SequencedCollection, float, int, LineProperties, boolean, boolean, boolean, double, double, int)} with an
   * explicit {@link TextStrikeStyle}.
   *
   * @param fontNames     the font names
   * @param fontSize      the font size
   * @param fontStyle     the font style
   * @param underline     the underline; may be <code>null</code>
   * @param strikeStyle   the strike style; <code>null</code> is treated as {@link TextStrikeStyle#NONE}
   * @param invisible     the invisible flag
   * @param smallCaps     the small caps flag
   * @param spacing       the character spacing in twips
   * @param textScaleValue the horizontal text scale factor
   * @param offset        the vertical offset
   */
  public RenderFont( SequencedCollection<String> fontNames, float fontSize, int fontStyle, LineProperties underline, TextStrikeStyle strikeStyle,
                     boolean invisible, boolean smallCaps, double spacing, double textScaleValue, int offset ) {
    this.fontNames = fontNames;
    this.fontSize = fontSize;
    this.fontStyle = fontStyle;
    this.underline = underline;
    // Null is normalized so getStrikeStyle never returns null and isStrikethrough can call
    // isActive without a check.
    this.strikeStyle = strikeStyle != null ? strikeStyle : TextStrikeStyle.NONE;
    this.invisible = invisible;
    this.smallCaps = smallCaps;
    this.spacing = spacing;
    this.textScale = textScaleValue;
    this.verticalOffset = offset;
  }

  /**
   * Gets the text effects.
   *
   * @return the text effects
   */
  public TextEffects getTextEffects() {
    return textEffects;
  }

  /**
   * Package-private like the other setters below: only classes in this package adjust these after
   * construction.
   */
  void setTextEffects( TextEffects textEffects ) {
    this.textEffects = textEffects;
  }

  /**
   * Gets the underline.
   *
   * @return the underline
   */
  public LineProperties getUnderline() {
    return underline;
  }

  /**
   * Gets the strike trough status.
   *
   * @return <code>true</code> if a strike trough should be drawn; otherwise <code>false</code>
   * @deprecated prefer {@link #getStrikeStyle()} for single/double strike handling. This method returns {@code true} for both
   *             single and double strikethrough.
   */
  @Deprecated
  public boolean isStrikethrough() {
    return strikeStyle.isActive();
  }

  /**
   * Gets the resolved strike style, which can describe no strike, a single strike, or a double strike.
   * <p>
   * Renderers should use this value (instead of the deprecated {@link #isStrikethrough()}) when distinguishing single and double strike.
   * </p>
   *
   * @return the {@link TextStrikeStyle}; never <code>null</code>, {@link TextStrikeStyle#NONE} when no strike is present
   */
  public TextStrikeStyle getStrikeStyle() {
    return strikeStyle;
  }

  /**
   * Gets the invisible flag.
   *
   * @return the invisible flag
   */
  public boolean isInvisible() {
    return invisible;
  }

  /**
   * Gets the small caps flag.
   *
   * @return the small caps flag
   */
  public boolean isSmallCaps() {
    return smallCaps;
  }

  /**
   * Derives a render font for small-caps fallback text.
   *
   * @param useSmallFont true when fallback text should use 75% of the effective size
   * @return the derived render font
   */
  public RenderFont resolveSmallCapsFont( boolean useSmallFont ) {
    // Example: 12 pt becomes 9 pt. Small caps is cleared in the derived font; all other settings
    // are copied below.
    float smallFontSize = useSmallFont ? fontSize * 0.75f : fontSize;
    RenderFont theRes = new RenderFont( fontNames, smallFontSize, fontStyle, underline, strikeStyle, invisible, false, spacing, textScale, verticalOffset );
    // fontDimensions is not copied, so the derived font has none until setRenderDimensions is
    // called. resolveSpacing and resolveFontSize behave the same way.
    theRes.verticalAlign = verticalAlign;
    theRes.kerningMinimumSize = kerningMinimumSize;
    theRes.snapToGrid = snapToGrid;
    theRes.rightToLeft = rightToLeft;
    theRes.complexScript = complexScript;
    theRes.textEffects = textEffects;
    theRes.outline = outline;
    theRes.shadow = shadow;
    theRes.emboss = emboss;
    theRes.imprint = imprint;
    theRes.runBorder = runBorder;
    theRes.emphasisMark = emphasisMark;
    // Copies the combine fields directly rather than calling setEastAsianCombine, so the font size
    // is not halved a second time.
    copyEastAsianCombineTo( theRes );
    theRes.eastAsianVertical = eastAsianVertical;
    return theRes;
  }

  /**
   * Returns a derived render font with the resolved character spacing applied.
   *
   * @param resolvedSpacing the effective character spacing
   * @return the derived {@link RenderFont}
   */
  public RenderFont resolveSpacing( double resolvedSpacing ) {
    // Same field copy as resolveSmallCapsFont with only the spacing replaced. A field added to
    // this class has to be copied in every resolve method and in clone.
    RenderFont theRes = new RenderFont( fontNames, fontSize, fontStyle, underline, strikeStyle, invisible, smallCaps, resolvedSpacing, textScale, verticalOffset );
    theRes.verticalAlign = verticalAlign;
    theRes.kerningMinimumSize = kerningMinimumSize;
    theRes.snapToGrid = snapToGrid;
    theRes.rightToLeft = rightToLeft;
    theRes.complexScript = complexScript;
    theRes.textEffects = textEffects;
      theRes.outline = outline;
      theRes.shadow = shadow;
      theRes.emboss = emboss;
      theRes.imprint = imprint;
      theRes.runBorder = runBorder;
      theRes.emphasisMark = emphasisMark;
      copyEastAsianCombineTo( theRes );
      theRes.eastAsianVertical = eastAsianVertical;
      return theRes;
  }

  /**
   * Derives a render font with the given font size while preserving all other rendering settings.
   *
   * @param resolvedFontSize the derived effective font size
   * @return the derived render font
   */
  public RenderFont resolveFontSize( float resolvedFontSize ) {
    // The combine cell size is copied unchanged, so a combined run keeps its old cell while its
    // text size changes.
    RenderFont theRes = new RenderFont( fontNames, resolvedFontSize, fontStyle, underline, strikeStyle, invisible, smallCaps, spacing, textScale, verticalOffset );
    theRes.verticalAlign = verticalAlign;
    theRes.kerningMinimumSize = kerningMinimumSize;
    theRes.snapToGrid = snapToGrid;
    theRes.rightToLeft = rightToLeft;
    theRes.complexScript = complexScript;
    theRes.textEffects = textEffects;
    theRes.outline = outline;
    theRes.shadow = shadow;
    theRes.emboss = emboss;
    theRes.imprint = imprint;
    theRes.runBorder = runBorder;
    theRes.emphasisMark = emphasisMark;
    copyEastAsianCombineTo( theRes );
    theRes.eastAsianVertical = eastAsianVertical;
    return theRes;
  }

  /**
   * Sets the render font dimensions.
   *
   * @param fontDimensions the dimensions
   */
  public void setRenderDimensions( FontDimensionsTwips fontDimensions ) {
    this.fontDimensions = fontDimensions;
  }

  /**
   * Gets the render font dimensions.
   *
   * @return the dimensions
   */
  public FontDimensionsTwips getRenderDimensions() {
    return fontDimensions;
  }

  @Override
  public String toString() {
    // fontDimensions is not part of this text.
    return fontNames + " " + fontSize + " " + fontStyle + " " + verticalAlign + " " + underline + " " + strikeStyle + " " + invisible + " " + smallCaps + " "
        + spacing + " " + textScale + " " + verticalOffset + " " + kerningMinimumSize + " " + snapToGrid + " " + rightToLeft + " " + complexScript + " "
        + textEffects + " " + outline + " " + shadow + " " + emboss + " " + imprint + " " + runBorder + " " + emphasisMark + " " + eastAsianCombine + " "
        + eastAsianCombineBrackets + " " + eastAsianCombineCellSize + " " + eastAsianVertical;
  }

  /**
   * @return the fontNames
   */
  public SequencedCollection<String> getFontNames() {
    return fontNames;
  }

  /**
   * @return the fontSize
   */
  public float getFontSize() {
    return fontSize;
  }

  /**
   * @return the fontStyle
   */
  public int getFontStyle() {
    return fontStyle;
  }

  /**
   * @return the verticalAlign
   */
  public STVerticalAlignRun.Enum getVerticalAlign() {
    return verticalAlign;
  }

  /**
   * @param verticalAlign
   *          the verticalAlign to set
   */
  public void setVerticalAlign( STVerticalAlignRun.Enum verticalAlign ) {
    this.verticalAlign = verticalAlign;
  }

  @Override
  public boolean equals( Object o ) {
    if( this == o )
      return true;
    if( o == null || getClass() != o.getClass() )
      return false;

    RenderFont that = (RenderFont)o;

    // fontDimensions takes part in equality, so setting measured dimensions makes two otherwise
    // identical fonts unequal. underline and runBorder are both compared with equals.
    return Float.compare( that.fontSize, fontSize ) == 0 && fontStyle == that.fontStyle && Objects.equals( underline, that.underline ) && invisible == that.invisible
        && smallCaps == that.smallCaps && textScale == that.textScale && verticalOffset == that.verticalOffset && strikeStyle == that.strikeStyle
        && snapToGrid == that.snapToGrid && rightToLeft == that.rightToLeft && complexScript == that.complexScript
        && textEffects.equals( that.textEffects ) && outline == that.outline && shadow == that.shadow && emboss == that.emboss && imprint == that.imprint
        && eastAsianCombine == that.eastAsianCombine && Float.compare( that.eastAsianCombineCellSize, eastAsianCombineCellSize ) == 0
        && eastAsianVertical == that.eastAsianVertical && Double.compare( that.spacing, spacing ) == 0 && Objects.equals( fontNames, that.fontNames )
        && Objects.equals( verticalAlign, that.verticalAlign ) && Objects.equals( fontDimensions, that.fontDimensions )
        && Objects.equals( kerningMinimumSize, that.kerningMinimumSize ) && Objects.equals( runBorder, that.runBorder )
        && emphasisMark == that.emphasisMark && eastAsianCombineBrackets == that.eastAsianCombineBrackets;
  }

  @Override
  public int hashCode() {
    return Objects.hash( fontNames, fontSize, fontStyle, invisible, smallCaps, verticalOffset, spacing, strikeStyle );
  }

  /**
   * @return the spacing
   */
  public double getSpacingValue() {
    return spacing;
  }

  /**
   * @return the spacing
   */
  public double getSpacing() {
    // Converts the stored twips into a fraction of the font size. There are 20 twips to a point,
    // so 40 twips at 10 pt gives 40 / 200 = 0.2. A font size of 0 gives an infinite or NaN result.
    return this.spacing / ( 20d * this.fontSize );
  }

  /**
   * @return the textScale
   */
  public double getTextScale() {
    return textScale;
  }

  /**
   * @return the vertical offset
   */
  public int getVerticalOffset() {
    return verticalOffset;
  }

  /**
   * Checks whether pair kerning should be used.
   *
   * @return <code>true</code> if the current effective font size is at or above the kerning threshold
   */
  public boolean isPairKerningEnabled() {
    // The comparison uses the current, possibly halved, size. With a 10 pt threshold a 12 pt run
    // kerns, but after combining it is 6 pt and does not.
    return kerningMinimumSize != null && this.fontSize >= kerningMinimumSize;
  }

  void setKerningMinimumSize( Float kerningMinimumSize ) {
    this.kerningMinimumSize = kerningMinimumSize;
  }

  public boolean isSnapToGrid() {
    return snapToGrid;
  }

  void setSnapToGrid( boolean snapToGrid ) {
    this.snapToGrid = snapToGrid;
  }

  public boolean isRightToLeft() {
    return rightToLeft;
  }

  void setRightToLeft( boolean rightToLeft ) {
    this.rightToLeft = rightToLeft;
  }

  public boolean isComplexScript() {
    return complexScript;
  }

  void setComplexScript( boolean complexScript ) {
    this.complexScript = complexScript;
  }

  /**
   * @return the outline
   */
  public boolean isOutline() {
    return outline;
  }

  void setOutline( boolean outline ) {
    this.outline = outline;
  }

  /**
   * @return the shadow
   */
  public boolean hasShadow() {
    return shadow;
  }

  void setShadow( boolean shadow ) {
    this.shadow = shadow;
  }

  /**
   * @return the emboss
   */
  public boolean isEmbossed() {
    return emboss;
  }

  void setEmboss( boolean emboss ) {
    this.emboss = emboss;
  }

  /**
   * @return the imprint
   */
  public boolean isImprinted() {
    return imprint;
  }

  void setImprint( boolean imprint ) {
    this.imprint = imprint;
  }

  /**
   * @return the runBorder
   */
  public LineProperties getRunBorder() {
    return runBorder;
  }

  void setRunBorder( LineProperties runBorder ) {
    this.runBorder = runBorder;
  }

  /**
   * @return the emphasisMark
   */
  public STEm.Enum getEmphasisMark() {
    return emphasisMark;
  }

  void setEmphasisMark( STEm.Enum emphasisMark ) {
    this.emphasisMark = emphasisMark;
  }

  /**
   * @return the eastAsianCombine
   */
  public boolean isEastAsianCombine() {
    return eastAsianCombine;
  }

  /**
   * @return the eastAsianCombineBrackets
   */
  public STCombineBrackets.Enum getEastAsianCombineBrackets() {
    return eastAsianCombineBrackets;
  }

  /**
   * @return the cell size
   */
  public float getEastAsianCombineCellSize() {
    // Without combining there is no separate cell, so the cell is the font size itself. The stored
    // cell size only has a meaning after setEastAsianCombine(true, ...).
    return eastAsianCombine ? eastAsianCombineCellSize : fontSize;
  }

  void setEastAsianCombine( boolean eastAsianCombine, STCombineBrackets.Enum eastAsianCombineBrackets ) {
    this.eastAsianCombine = eastAsianCombine;
    this.eastAsianCombineBrackets = eastAsianCombineBrackets;
    // Combined characters are drawn at half size inside a cell of the original size: 12 pt becomes
    // a 12 pt cell holding 6 pt text. The cached dimensions were measured for the old size, so
    // they are dropped. Each call with true halves again, so a second call leaves a 6 pt cell with
    // 3 pt text.
    if( eastAsianCombine ) {
      this.eastAsianCombineCellSize = fontSize;
      this.fontSize = fontSize * 0.5f;
      this.fontDimensions = null;
    }
  }

  private void copyEastAsianCombineTo( RenderFont target ) {
    target.eastAsianCombine = eastAsianCombine;
    target.eastAsianCombineBrackets = eastAsianCombineBrackets;
    target.eastAsianCombineCellSize = eastAsianCombineCellSize;
  }

  /**
   * @return the eastAsianVertical
   */
  public boolean isEastAsianVertical() {
    return eastAsianVertical;
  }

  void setEastAsianVertical( boolean eastAsianVertical ) {
    this.eastAsianVertical = eastAsianVertical;
  }

  @Override
  public RenderFont clone() {
    // Unlike the resolve methods, clone keeps fontDimensions. References such as fontNames,
    // underline and runBorder are shared with the original, not copied.
    RenderFont theClone = new RenderFont( fontNames, fontSize, fontStyle, underline, strikeStyle, invisible, smallCaps, spacing, textScale, verticalOffset );
    theClone.fontDimensions = fontDimensions;
    theClone.verticalAlign = verticalAlign;
    theClone.kerningMinimumSize = kerningMinimumSize;
    theClone.snapToGrid = snapToGrid;
    theClone.rightToLeft = rightToLeft;
    theClone.complexScript = complexScript;
    theClone.textEffects = textEffects;
    theClone.outline = outline;
    theClone.shadow = shadow;
    theClone.emboss = emboss;
    theClone.imprint = imprint;
    theClone.runBorder = runBorder;
    theClone.emphasisMark = emphasisMark;
    copyEastAsianCombineTo( theClone );
    theClone.eastAsianVertical = eastAsianVertical;
    return theClone;
  }
}
