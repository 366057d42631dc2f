/*
 * Holds the character formatting of one text run, each property nullable, where null means "not
 * set at this level, inherit from elsewhere". Static factories fill instances from
 * WordprocessingML run properties, DrawingML text character properties, spreadsheet fonts or
 * document style defaults, converting OOXML units into points, twips and fractions on the way in.
 * The mergeRenderInformations overloads lay a primary source over a secondary one field by field,
 * the primary's non-null value winning, so callers can stack direct formatting over character
 * styles and defaults. createFont then fills the remaining gaps from a ParagraphAndRunStyle and
 * its default style and builds the RenderFont used for drawing, while getLineBreakLanguageTag
 * chooses a language tag for breaking a given text.
 */
package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.xwpf.usermodel.XWPFStyleDefaults;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.List;
import java.util.SequencedCollection;

import javax.annotation.Nullable;

import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextFont;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextCapsType;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBooleanProperty;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTUnderlineProperty;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTVerticalAlignFontProperty;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STUnderlineValues;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTEastAsianLayout;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTEm;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHighlight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSignedHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSignedTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextScale;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STCombineBrackets;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEm;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;

/**
 * A class which holds information about how a run should be rendered
 */
public class RunRenderInformations
{

  /**
   * The default informations, all values unset
   */
  public static final RunRenderInformations DEFAULT = createEmpty();

  /**
   * Colour returned by getColor for the underline colour value "auto", black with RGB 0, 0, 0;
   * getColor hands out this one instance every time, so an identity comparison with AUTO tells
   * "auto" apart from a black built from bytes there.
   */
  public static final Color AUTO = new Color(0x000000);

  /**
   * Font size in points; the readers convert half-points (sz 22 becomes 11) or DrawingML
   * hundredths (sz 1100 becomes 11) before storing it here.
   */
  private Float fontSize;

  /**
   * Extra space between characters, kept in the unit of w:spacing as read; DrawingML spc values
   * are divided by 5 before they land here so both sources share that unit.
   */
  private Float spacing;

  /**
   * Smallest font size in points at which kerning applies, from w:kern half-points or DrawingML
   * kern hundredths; null when not set.
   */
  private Float kerningMinimumSize;

  /**
   * Ordered font names, combined across sources with FontSlotNames.merge; resetFontName can
   * replace the collection after construction.
   */
  private SequencedCollection<String> fontNames;

  /**
   * Text colour; null means no colour is set at this level and a merge takes the secondary's
   * colour.
   */
  private Color fontColor;

  /**
   * Background behind the text, taken from a highlight when one is present, otherwise from the
   * shading fill.
   */
  private Color fontBackgroundColor;

  /**
   * Starts as TextEffects.EMPTY rather than null, so the merge methods and createFont can call
   * inherit on it without a null check.
   */
  private TextEffects textEffects = TextEffects.EMPTY;

  /**
   * From here on most flags are tri-state: null inherits, while TRUE or FALSE overrides whatever
   * lower levels hold during a merge.
   */
  private Boolean bold;

  private Boolean italic;

  /**
   * Size in points used instead of fontSize when createFont finds complex script formatting
   * active.
   */
  private Float complexScriptFontSize;

  /**
   * Replaces bold in createFont when complex script formatting is active; the two are never mixed.
   */
  private Boolean complexScriptBold;

  /**
   * Replaces italic in createFont when complex script formatting is active.
   */
  private Boolean complexScriptItalic;

  /**
   * Set from w:cs; TRUE here, or a resolved right-to-left direction, makes createFont use the
   * complex script size, bold and italic.
   */
  private Boolean complexScript;

  /**
   * Outline, shadow, emboss and imprint are handed to RenderFont as plain booleans, a null at
   * every level resolving to false.
   */
  private Boolean outline;

  private Boolean shadow;

  private Boolean emboss;

  private Boolean imprint;

  /**
   * All-capitals flag; isUppercase reads only this flag and ignores smallCaps.
   */
  private Boolean caps;

  private Boolean smallCaps;

  /**
   * Hidden-text flag, passed to RenderFont with null at every level resolving to false.
   */
  private Boolean vanish;

  /**
   * Underline settings; LineProperties.EMPTY_LINE is stored for an explicit none or off, and
   * because it is non-null it stops inheritance where null would not.
   */
  private LineProperties underline;

  /**
   * Border drawn around the run, read from w:bdr; null unless a bdr element exists.
   */
  private LineProperties runBorder;

  /**
   * Emphasis mark from w:em; null inherits.
   */
  private STEm.Enum emphasisMark;

  /**
   * The three East Asian layout values are set only when their attribute is present in
   * w:eastAsianLayout, so absent attributes keep inheriting.
   */
  private Boolean eastAsianCombine;

  private STCombineBrackets.Enum eastAsianCombineBrackets;

  private Boolean eastAsianVertical;

  /**
   * Strike style, able to hold a double strike that the Boolean constructor parameter cannot
   * express; null inherits, and createFont turns a null at every level into TextStrikeStyle.NONE.
   */
  private TextStrikeStyle strikeStyle;

  /**
   * Superscript, subscript or baseline; createFont passes it on only when it is set on this object
   * itself.
   */
  private STVerticalAlignRun.Enum vertAlign;

  /**
   * Horizontal scale as a fraction, w:w 150 becoming 1.5; createFont uses 1 when neither this run
   * nor the defaults set it.
   */
  private Float textScale;

  /**
   * The height of the baseline
   */
  private Integer textVerticalPosition;

  /**
   * A null here resolves to true in createFont, so grid snapping stays on unless something
   * switches it off.
   */
  private Boolean snapToGrid;

  /**
   * Right-to-left flag from w:rtl; a resolved TRUE also switches on complex script formatting in
   * createFont.
   */
  private Boolean rightToLeft;

  /**
   * When read through applyLanguage, tags are trimmed, underscores become hyphens and empty values
   * become null; getDefault copies the style defaults' tags as given.
   */
  private String languageTag;

  private String eastAsiaLanguageTag;

  private String complexScriptLanguageTag;

  /**
   * Create a new object with the default entries
   *
   * @return the new object
   */
  private static RunRenderInformations createDefault()
  {
    // Fallback used by getDefault when no style defaults exist: 11 point Calibri with zero spacing
    // and every other value unset.
    return new RunRenderInformations( Float.valueOf( 11f ), List.of( "Calibri" ), null, Float.valueOf( 0.f ), null, null, null, null, null, null, null, null, null,
                                      null, null, null );
  }

  /**
   * Create empty default informations.
   *
   * @return the new object
   */
  private static RunRenderInformations createEmpty()
  {
    // The cast picks the SequencedCollection constructor; a bare null would fit the second
    // parameter of both constructors and the call would be ambiguous.
    return new RunRenderInformations( null, (SequencedCollection<String>)null, null, null, null, null, null, null, null, null, null, null, null, null, null, null );
  }

  /**
   * Convenience form for a single font name: a null name stays null, any other name becomes a
   * one-element list.
   */
  @Deprecated
  private RunRenderInformations( Float fontSize, String fontName, Color fontColor, Float spacing, Color fontBackgroundColor, Boolean bold, Boolean italic,
                                 Boolean caps, Boolean smallCaps, Boolean vanish, LineProperties underline, Boolean strikethrough,
                                 STVerticalAlignRun.Enum vertAlign, Float textScale, Integer textVerticalPosition, Boolean snapToGrid )
  {
    this( fontSize, fontName == null ? null : List.of( fontName ), fontColor, spacing, fontBackgroundColor, bold, italic, caps, smallCaps, vanish, underline,
          strikethrough, vertAlign, textScale, textVerticalPosition, snapToGrid );
  }

  /**
   * Creates a new object which holds information about how a run should be rendered
   *
   * @param fontSize the font size
   * @param fontNames the font names
   * @param fontColor the color of the text
   * @param spacing the spacing between the characters
   * @param fontBackgroundColor the color of text background
   * @param bold it the text would use bold
   * @param italic it the text would use italic
   * @param caps If text inside this run shall be formatted as all capitals.
   * @param smallCaps If text inside this run shall be formatted as small capitals.
   * @param vanish If the run content shall be displayed in a document. If this setting is off the content is still
   *           displayed, but considered as having been marked hidden
   * @param underline The properties of the line below the text
   * @param strikethrough If the text is struck through
   * @param vertAlign The vertical alignment of the font
   * @param textScale The scaling percentage
   * @param textVerticalPosition The vertical position of the text
   * @param snapToGrid If this run should be snapped to the document grid
   */
  private RunRenderInformations( Float fontSize, SequencedCollection<String> fontNames, Color fontColor, Float spacing, Color fontBackgroundColor, Boolean bold,
                                 Boolean italic, Boolean caps, Boolean smallCaps, Boolean vanish, LineProperties underline, Boolean strikethrough,
                                 STVerticalAlignRun.Enum vertAlign, Float textScale, Integer textVerticalPosition, Boolean snapToGrid )
  {
    // Only the sixteen parameters are set here; complex script values, language tags, effects,
    // borders and East Asian values keep their field defaults until a factory assigns them
    // afterwards.
    this.fontSize = fontSize;
    this.fontNames = fontNames;
    this.fontColor = fontColor;
    this.spacing = spacing;
    this.fontBackgroundColor = fontBackgroundColor;
    this.bold = bold;
    this.italic = italic;
    this.caps = caps;
    this.smallCaps = smallCaps;
    this.vanish = vanish;
    this.underline = underline;
    // The Boolean is turned into a strike style here; the merge methods pass null and assign
    // strikeStyle directly afterwards so that a double strike is not reduced to a flag.
    this.strikeStyle = strikethrough == null ? null : TextStrikeStyle.fromBoolean( strikethrough.booleanValue() );
    this.vertAlign = vertAlign;
    this.textScale = textScale;
    this.textVerticalPosition = textVerticalPosition;
    this.snapToGrid = snapToGrid;
  }

  /**
   * If this run should be snapped to the document grid
   *
   * @return the value
   */
  public Boolean getSnapToGrid()
  {
    return snapToGrid;
  }

  /**
   * right to left
   *
   * @return true if this run should be render from the right to the left, otherwise false
   */
  public Boolean getRightToLeft()
  {
    return rightToLeft;
  }

  /**
   * Returns the generic language tag of this run.
   *
   * @return language tag, may be {@code null}
   */
  public String getLanguageTag()
  {
    return languageTag;
  }

  /**
   * Returns the East Asian language tag of this run.
   *
   * @return East Asian language tag, may be {@code null}
   */
  public String getEastAsiaLanguageTag()
  {
    return eastAsiaLanguageTag;
  }

  /**
   * Returns the complex script language tag of this run.
   *
   * @return complex script language tag, may be {@code null}
   */
  public String getComplexScriptLanguageTag()
  {
    return complexScriptLanguageTag;
  }

  /**
   * Returns the language tag used for line breaking. Thai, Khmer, Lao and Myanmar prefer complex script; Han, Kana,
   * Hangul and Bopomofo prefer East Asian; everything else uses {@code w:lang/@w:val}.
   *
   * @param text text about to be broken.
   * @return line-break language tag, may be {@code null}
   */
  public String getLineBreakLanguageTag( String text )
  {
    // Walks the text by code point rather than by char, so supplementary characters are classified
    // whole; the first Thai-type or CJK-type character decides and the rest of the text is not
    // examined.
    for( int pos = 0; pos < text.length(); ) {
      int codePoint = text.codePointAt( pos );
      Character.UnicodeScript script = Character.UnicodeScript.of( codePoint );
      // Example: for "Hi ไทย" the Latin letters and the space match neither group, then the Thai
      // letter returns the complex script tag, falling back to the generic and then the East Asian
      // tag when those are null or blank.
      if( script == Character.UnicodeScript.THAI || script == Character.UnicodeScript.KHMER || script == Character.UnicodeScript.LAO
          || script == Character.UnicodeScript.MYANMAR ) {
        return firstLanguage( complexScriptLanguageTag, languageTag, eastAsiaLanguageTag );
      }
      // Han, Hiragana, Katakana, Hangul and Bopomofo prefer the East Asian tag, then the generic
      // tag, then the complex script tag.
      if( script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA
          || script == Character.UnicodeScript.HANGUL || script == Character.UnicodeScript.BOPOMOFO ) {
        return firstLanguage( eastAsiaLanguageTag, languageTag, complexScriptLanguageTag );
      }
      // charCount is 2 for a supplementary code point and 1 otherwise, keeping pos on a code point
      // boundary.
      pos += Character.charCount( codePoint );
    }
    // Reached for empty text and for text with none of the listed scripts, such as plain Latin
    // letters, digits and punctuation.
    return firstLanguage( languageTag, eastAsiaLanguageTag, complexScriptLanguageTag );
  }

  /**
   * Gets the spacing between the characters in a run
   *
   * @return the value of the character spacing
   */
  public Float getFontSpacing()
  {
    return spacing;
  }

  /**
   * Returns the kerning minimum size.
   *
   * @return kerning minimum size, may be {@code null}
   */
  public Float getKerningMinimumSize()
  {
    return kerningMinimumSize;
  }

  /**
   * Gets the font size
   *
   * @return the font size
   */
  public Float getFontSize()
  {
    return fontSize;
  }

  /**
   * Returns the font size for complex script text.
   *
   * @return complex script font size, may be {@code null}
   */
  public Float getComplexScriptFontSize()
  {
    return complexScriptFontSize;
  }

  /**
   * Gets the font names.
   *
   * @return the ordered font name slots.
   */
  public SequencedCollection<String> getFontNames()
  {
    return fontNames;
  }

  /**
   * Gets the font color
   *
   * @return the font color
   */
  public Color getFontColor()
  {
    return fontColor;
  }

  public Color getFontBackgroundColor()
  {
    return fontBackgroundColor;
  }

  /**
   * It it the text is bold
   *
   * @return the value, is true if it is bold
   */
  public Boolean getBold()
  {
    return bold;
  }

  /**
   * It it the text is italic
   *
   * @return the value, is true if it is italic
   */
  public Boolean getItalic()
  {
    return italic;
  }

  /**
   * Returns if text should be bold using complex script font settings.
   *
   * @return complex script bold, may be {@code null}
   */
  public Boolean getComplexScriptBold()
  {
    return complexScriptBold;
  }

  /**
   * Returns if text should be italic using complex script font settings.
   *
   * @return complex script italic, may be {@code null}
   */
  public Boolean getComplexScriptItalic()
  {
    return complexScriptItalic;
  }

  /**
   * Returns the complex-script formatting flag.
   *
   * @return complex script flag, may be {@code null}
   */
  public Boolean getComplexScript()
  {
    return complexScript;
  }

  /**
   * Returns the WordprocessingML text effects of this run.
   *
   * @return text effects
   */
  public TextEffects getTextEffects()
  {
    return textEffects;
  }

  public Boolean getOutline()
  {
    return outline;
  }

  public Boolean getShadow()
  {
    return shadow;
  }

  public Boolean getEmboss()
  {
    return emboss;
  }

  public Boolean getImprint()
  {
    return imprint;
  }

  /**
   * If text inside this run shall be formatted as all capitals.
   *
   * @return the value for caps
   */
  public Boolean getCaps()
  {
    return caps;
  }

  /**
   * If text inside this run shall be formatted as small capitals.
   *
   * @return the value for small caps
   */
  public Boolean getSmallCaps()
  {
    return smallCaps;
  }

  /**
   * Checks whether text in the run is displayed with the {@code w:caps} effect.
   *
   * @return {@code true} if text in the run is displayed with the {@code w:caps} effect
   */
  public boolean isUppercase()
  {
    // A null caps counts as false; small capitals do not count as uppercase here.
    return caps != null && caps.booleanValue();
  }

  public Boolean getVanish()
  {
    return vanish;
  }

  public LineProperties getUnderline()
  {
    return underline;
  }

  public LineProperties getRunBorder()
  {
    return runBorder;
  }

  public STEm.Enum getEmphasisMark()
  {
    return emphasisMark;
  }

  public Boolean getEastAsianCombine()
  {
    return eastAsianCombine;
  }

  public STCombineBrackets.Enum getEastAsianCombineBrackets()
  {
    return eastAsianCombineBrackets;
  }

  public Boolean getEastAsianVertical()
  {
    return eastAsianVertical;
  }

  public Boolean getStrikethrough()
  {
    // Reduces the strike style to the result of isActive, so the difference between single and
    // double strike is lost; an unset style stays null.
    return strikeStyle == null ? null : Boolean.valueOf( strikeStyle.isActive() );
  }

  public TextStrikeStyle getStrikeStyle()
  {
    return strikeStyle;
  }

  public STVerticalAlignRun.Enum getVerticalAlign()
  {
    return vertAlign;
  }

  public Float getTextScale()
  {
    return textScale;
  }

  public Integer getVerticalPosition()
  {
    return textVerticalPosition;
  }

  public RenderFont createFont( DocumentProperties docProps )
  {
    // Resolves this run against the document's standard style font, which serves as the defaults.
    return createFont( docProps.getStandardStyleFont() );
  }

  /**
   * Creates a render font for this run. The paragraph direction is not used.
   *
   * @param docProps document properties containing document and global defaults
   * @param paragraphRightToLeft paragraph bidirectional state
   * @return the new render font
   */
  public RenderFont createFont( DocumentProperties docProps, boolean paragraphRightToLeft )
  {
    return createFont( docProps );
  }

  /**
   * Create a new render font
   *
   * @param defaults the default settings if this element do not have settings, never null
   * @return the new render font
   */
  public RenderFont createFont( ParagraphAndRunStyle defaults )
  {
    // Font names are combined in three layers with FontSlotNames.merge: this run first, then the
    // defaults, then the defaults' own default style.
    SequencedCollection<String> fn = FontSlotNames.merge( fontNames, defaults.getFontNames() );
    fn = FontSlotNames.merge( fn, defaults.getDefaultStyle().getFontNames() );
    // Direction resolves over only two layers, this run and then the defaults; the defaults'
    // default style is not consulted for it.
    Boolean resolvedRightToLeft = rightToLeft != null ? rightToLeft : defaults.getRightToLeft();
    // Either a TRUE w:cs or a resolved right-to-left direction is enough to use the complex script
    // size, bold and italic below.
    boolean complexScriptActive = Boolean.TRUE.equals( complexScript ) || Boolean.TRUE.equals( resolvedRightToLeft );
    Float genericFontSize = getValue( fontSize, defaults.getFontSize(), defaults.getDefaultStyle().getFontSize() );
    Float resolvedComplexScriptSize = getValue( complexScriptFontSize, //
                                                defaults.getComplexScriptFontSize(), //
                                                defaults.getDefaultStyle().getComplexScriptFontSize() );
    // Example: run with no size, defaults with size 11 and complex script size 14, direction
    // right-to-left: complexScriptActive is true and 14 is used; with left-to-right 11 is used.
    // Without a complex script size at any level the generic size is used even when complex script
    // is active.
    float fs = complexScriptActive && resolvedComplexScriptSize != null ? resolvedComplexScriptSize.floatValue() : genericFontSize.floatValue();
    int fontStyle = 0;
    // Bold and italic each come wholly from the complex script fields or wholly from the normal
    // ones, resolving run, defaults, default style in that order, with null at all three meaning
    // false.
    boolean resolvedBold = complexScriptActive ? //
        value( complexScriptBold, // 
               defaults.getComplexScriptBold(), //
               defaults.getDefaultStyle().getComplexScriptBold() ) : //
        value( bold, defaults.getBold(), defaults.getDefaultStyle().getBold() );
    boolean resolvedItalic = complexScriptActive ? //
        value( complexScriptItalic, //
               defaults.getComplexScriptItalic(), //
               defaults.getDefaultStyle().getComplexScriptItalic() ) : //
        value( italic, defaults.getItalic(), defaults.getDefaultStyle().getItalic() );
    // Assigning BOLD and then adding ITALIC builds the AWT style value: bold alone gives Font.BOLD
    // (1), italic alone Font.ITALIC (2), both give 3, the same as Font.BOLD | Font.ITALIC.
    if( resolvedBold ) {
      fontStyle = Font.BOLD;
    }
    if( resolvedItalic ) {
      fontStyle += Font.ITALIC;
    }
    // Underline resolves from this run and the defaults only; an EMPTY_LINE at the run level is
    // non-null and so wins over an underline in the defaults.
    LineProperties ul = mergeLineProperties( underline, defaults.getUnderline() );
    TextStrikeStyle resolvedStrikeStyle = mergeStrikeStyles( strikeStyle, defaults.getStrikeStyle() );
    resolvedStrikeStyle = mergeStrikeStyles( resolvedStrikeStyle, defaults.getDefaultStyle().getStrikeStyle() );
    // RenderFont always receives a strike style, NONE when no level sets one.
    if( resolvedStrikeStyle == null ) {
      resolvedStrikeStyle = TextStrikeStyle.NONE;
    }
    boolean vanishFlag = value( vanish, defaults.getVanish(), defaults.getDefaultStyle().getVanish() );
    boolean smallCapsFlag = value( smallCaps, defaults.getSmallCaps(), defaults.getDefaultStyle().getSmallCaps() );
    // Spacing resolves over three levels; Util.getFloat turns the Float into the primitive
    // RenderFont expects.
    float fspacing = Util.getFloat( getValue( spacing, defaults.getFontSpacing(), defaults.getDefaultStyle().getFontSpacing() ) );
    // Text scale looks at this run and the defaults only, falling back to 1, which means no
    // scaling.
    Float fscale = textScale != null ? textScale : defaults.getTextScale();
    float ftextScale = fscale != null ? fscale.floatValue() : 1f;
    // The vertical offset comes from this run alone, in twips; 0 keeps the text on the baseline.
    int verticalOffset = textVerticalPosition != null ? textVerticalPosition.intValue() : 0;
    RenderFont rf = new RenderFont( fn, fs, fontStyle, ul, resolvedStrikeStyle, vanishFlag, smallCapsFlag, fspacing, ftextScale, verticalOffset );
    Float resolvedKerningMinimumSize = getValue( kerningMinimumSize, //
                                                 defaults.getKerningMinimumSize(), //
                                                 defaults.getDefaultStyle().getKerningMinimumSize() );
    rf.setKerningMinimumSize( resolvedKerningMinimumSize );
    Boolean resolvedSnapToGrid = snapToGrid != null ? snapToGrid : defaults.getSnapToGrid();
    // An unset snapToGrid counts as true, while an unset direction below counts as left-to-right.
    rf.setSnapToGrid( resolvedSnapToGrid == null || resolvedSnapToGrid.booleanValue() );
    rf.setRightToLeft( resolvedRightToLeft != null && resolvedRightToLeft.booleanValue() );
    rf.setComplexScript( complexScriptActive );
    // Effects inherit first from the defaults and then from the default style, the same precedence
    // as the other values.
    rf.setTextEffects( textEffects.inherit( defaults.getTextEffects() ).inherit( defaults.getDefaultStyle().getTextEffects() ) );
    rf.setOutline( value( outline, defaults.getOutline(), defaults.getDefaultStyle().getOutline() ) );
    rf.setShadow( value( shadow, defaults.getShadow(), defaults.getDefaultStyle().getShadow() ) );
    rf.setEmboss( value( emboss, defaults.getEmboss(), defaults.getDefaultStyle().getEmboss() ) );
    rf.setImprint( value( imprint, defaults.getImprint(), defaults.getDefaultStyle().getImprint() ) );
    LineProperties resolvedRunBorder = mergeLineProperties( runBorder, defaults.getRunBorder() );
    // The run border resolves in three steps: this run, the defaults, the default style.
    rf.setRunBorder( mergeLineProperties( resolvedRunBorder, defaults.getDefaultStyle().getRunBorder() ) );
    // Emphasis mark, combine flag, combine brackets and vertical layout each follow the same
    // three-level chain written out by hand; the two flags end as false when nothing is set, the
    // enums may stay null.
    STEm.Enum resolvedEmphasis = emphasisMark != null ? emphasisMark : defaults.getEmphasisMark();
    if( resolvedEmphasis == null ) {
      resolvedEmphasis = defaults.getDefaultStyle().getEmphasisMark();
    }
    rf.setEmphasisMark( resolvedEmphasis );
    Boolean resolvedEastAsianCombine = eastAsianCombine != null ? eastAsianCombine : defaults.getEastAsianCombine();
    if( resolvedEastAsianCombine == null ) {
      resolvedEastAsianCombine = defaults.getDefaultStyle().getEastAsianCombine();
    }
    STCombineBrackets.Enum resolvedCombineBrackets = eastAsianCombineBrackets != null ? eastAsianCombineBrackets : defaults.getEastAsianCombineBrackets();
    if( resolvedCombineBrackets == null ) {
      resolvedCombineBrackets = defaults.getDefaultStyle().getEastAsianCombineBrackets();
    }
    // The bracket type is passed even when combining is off, so RenderFont gets both values
    // together.
    rf.setEastAsianCombine( Boolean.TRUE.equals( resolvedEastAsianCombine ), resolvedCombineBrackets );
    Boolean resolvedEastAsianVertical = eastAsianVertical != null ? eastAsianVertical : defaults.getEastAsianVertical();
    if( resolvedEastAsianVertical == null ) {
      resolvedEastAsianVertical = defaults.getDefaultStyle().getEastAsianVertical();
    }
    rf.setEastAsianVertical( Boolean.TRUE.equals( resolvedEastAsianVertical ) );
    // Only an alignment set on this run reaches RenderFont; an alignment held by the defaults is
    // not applied here.
    if( vertAlign != null ) {
      rf.setVerticalAlign( vertAlign );
    }
    return rf;
  }

  /**
   * Returns the first non-null of the three, used for the run, defaults and default style chain;
   * the result is null when all three are.
   */
  private Float getValue( Float primary, Float secondary, Float defaultFlt )
  {
    if( primary != null ) {
      return primary;
    }
    if( secondary != null ) {
      return secondary;
    }
    return defaultFlt;
  }

  /**
   * String form of the same three-level fallback: primary, then secondary, then the default.
   */
  private String getValue( String primary, String secondary, String defaultStr )
  {
    if( primary != null ) {
      return primary;
    }
    if( secondary != null ) {
      return secondary;
    }
    return defaultStr;
  }

  /**
   * Blank tags count as missing, so a tag of spaces never hides a usable later candidate; null
   * comes back when no candidate qualifies.
   */
  private static String firstLanguage( String... candidates )
  {
    for( String candidate : candidates ) {
      if( candidate != null && !candidate.isBlank() ) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * All three tags are overwritten together, so an attribute missing from w:lang clears any tag
   * the target held before.
   */
  private static void applyLanguage( RunRenderInformations target, CTLanguage language )
  {
    if( language == null ) {
      return;
    }
    // The values are passed as Object and read through toString, which works for whatever type the
    // schema getters return.
    target.languageTag = normalizeLanguage( language.getVal() );
    target.eastAsiaLanguageTag = normalizeLanguage( language.getEastAsia() );
    target.complexScriptLanguageTag = normalizeLanguage( language.getBidi() );
  }

  /**
   * Each layout attribute is applied only when it is set, leaving the other fields of the target
   * untouched.
   */
  private static void applyEastAsianLayout( RunRenderInformations target, CTEastAsianLayout layout )
  {
    if( layout == null ) {
      return;
    }
    if( layout.isSetCombine() ) {
      // Util.getBool is given true as the default here, matching how getSetting treats an element
      // without a value.
      target.eastAsianCombine = Boolean.valueOf( Util.getBool( layout.getCombine(), true ) );
    }
    if( layout.isSetCombineBrackets() ) {
      target.eastAsianCombineBrackets = layout.getCombineBrackets();
    }
    if( layout.isSetVert() ) {
      target.eastAsianVertical = Boolean.valueOf( Util.getBool( layout.getVert(), true ) );
    }
  }

  private static String normalizeLanguage( Object language )
  {
    if( language == null ) {
      return null;
    }
    // Example: " en_US " becomes "en-US"; a value of only spaces trims to empty and yields null.
    String value = language.toString().trim().replace( '_', '-' );
    return value.isEmpty() ? null : value;
  }

  /**
   * Resolves three Boolean layers to a primitive: the first non-null wins and all null means
   * false, so prim null, sec TRUE, terz FALSE gives true.
   */
  private static boolean value( Boolean prim, Boolean sec, Boolean terz )
  {
    Boolean val = mergeBooleanValues( prim, sec );
    val = mergeBooleanValues( val, terz );
    return val != null ? val.booleanValue() : false;
  }

  /**
   * Without style defaults this returns the fixed 11 point Calibri set; otherwise the document's
   * default size and minor Latin font with zero spacing, plus its complex script, direction and
   * language defaults, each call building a new instance.
   */
  public static RunRenderInformations getDefault( XWPFStyleDefaults styleDefaults )
  {
    if( styleDefaults == null ) {
      return createDefault();
    } else {
      RunRenderInformations result =
          new RunRenderInformations( Float.valueOf( styleDefaults.getDefaultFontSize() ), styleDefaults.getMinorLatinFont(), //
                                     null, Float.valueOf( 0f ), null, null, null, null, //
                                     null, null, null, null, null, null, null, null );
      result.complexScriptFontSize = styleDefaults.getDefaultComplexScriptFontSize();
      result.complexScriptBold = styleDefaults.getDefaultComplexScriptBold();
      result.complexScriptItalic = styleDefaults.getDefaultComplexScriptItalic();
      result.complexScript = styleDefaults.getDefaultComplexScript();
      result.rightToLeft = styleDefaults.getDefaultRightToLeft();
      result.languageTag = styleDefaults.getDefaultLanguage();
      result.eastAsiaLanguageTag = styleDefaults.getDefaultEastAsiaLanguage();
      result.complexScriptLanguageTag = styleDefaults.getDefaultComplexScriptLanguage();
      return result;
    }
  }

  /**
   * Uses only the first colour element of a spreadsheet font, resolving theme colours through
   * tableThemes; returns whether a colour was present and leaves the run unchanged when none is.
   */
  public static boolean handleFontColor( RunRenderInformations rri, //
                                         CTFont font, ThemesTable tableThemes )
  {
    if( font.sizeOfColorArray() > 0 ) {
      rri.fontColor = Util.convertCtColor( font.getColorArray( 0 ), tableThemes );
      return true;
    }
    return false;
  }

  /**
   * Single and single accounting become a black single line, double and double accounting a black
   * double line. The result is true whenever a u element exists, also for values matching neither
   * branch, which leave the underline as it was.
   */
  public static boolean handleUnderline( RunRenderInformations rri, //
                                         CTFont font )
  {
    if( font.sizeOfUArray() > 0 ) {
      CTUnderlineProperty ulp = font.getUArray( 0 );
      if( ulp.getVal() == STUnderlineValues.SINGLE || ulp.getVal() == STUnderlineValues.SINGLE_ACCOUNTING ) {
        rri.underline = new LineProperties( Color.BLACK, LineStyle.SINGLE, false, 10, 0.0 );
      } else if( ulp.getVal() == STUnderlineValues.DOUBLE || ulp.getVal() == STUnderlineValues.DOUBLE_ACCOUNTING ) {
        rri.underline = new LineProperties( Color.BLACK, LineStyle.DOUBLE, false, 30, 0.0 );
      }
      return true;
    }
    return false;
  }

  /**
   * True only when the font itself holds a value; a non-null default is still stored but false is
   * returned, so callers can tell explicit from defaulted values. A null default leaves bold
   * unchanged.
   */
  public static boolean handleBold( RunRenderInformations rri, //
                                    CTFont font, Boolean boldDefault )
  {
    if( font.sizeOfBArray() > 0 ) {
      CTBooleanProperty bold = font.getBArray( 0 );
      rri.bold = bold.getVal();
      return true;
    } else if( boldDefault != null ) {
      rri.bold = boldDefault;
    }
    return false;
  }

  /**
   * Same pattern as handleBold, applied to italic.
   */
  public static boolean handleItalic( RunRenderInformations rri, //
                                      CTFont font, Boolean italicDefault )
  {
    if( font.sizeOfIArray() > 0 ) {
      CTBooleanProperty italic = font.getIArray( 0 );
      rri.italic = italic.getVal();
      return true;
    } else if( italicDefault != null ) {
      rri.italic = italicDefault;
    }
    return false;
  }

  /**
   * Same pattern for strikeout, converting the flag through TextStrikeStyle.fromBoolean, so a
   * spreadsheet font yields at most a single strike.
   */
  public static boolean handleStrikeout( RunRenderInformations rri, //
                                         CTFont font, //
                                         Boolean strikeoutDefault )
  {
    if( font.sizeOfStrikeArray() > 0 ) {
      CTBooleanProperty strikeout = font.getStrikeArray( 0 );
      rri.strikeStyle = TextStrikeStyle.fromBoolean( strikeout.getVal() );
      return true;
    } else if( strikeoutDefault != null ) {
      rri.strikeStyle = TextStrikeStyle.fromBoolean( strikeoutDefault );
    }
    return false;
  }

  /**
   * Builds run information from a spreadsheet font: size in points and font name from the
   * XSSFFont, vertical alignment from the first vertAlign element compared by its string form,
   * then colour, underline, bold, italic and strike. The FALSE defaults make bold, italic and
   * strike always explicit, so a later merge never inherits them.
   */
  public static RunRenderInformations createRenderInformations( XSSFFont fontDef, //
                                                                ThemesTable tableThemes )
  {
    STVerticalAlignRun.Enum vertAlign = null;
    CTFont ctFont = fontDef.getCTFont();
    List<CTVerticalAlignFontProperty> vertAlignList = ctFont.getVertAlignList();
    if( vertAlignList.size() > 0 ) {
      // Any value other than these three names leaves vertAlign null.
      if( "superscript".equals( String.valueOf( vertAlignList.get( 0 ).getVal() ) ) ) {
        vertAlign = STVerticalAlignRun.SUPERSCRIPT;
      } else if( "subscript".equals( String.valueOf( vertAlignList.get( 0 ).getVal() ) ) ) {
        vertAlign = STVerticalAlignRun.SUBSCRIPT;
      } else if( "baseline".equals( String.valueOf( vertAlignList.get( 0 ).getVal() ) ) ) {
        vertAlign = STVerticalAlignRun.BASELINE;
      }
    }
    RunRenderInformations rri = new RunRenderInformations( Float.valueOf( fontDef.getFontHeightInPoints() ), fontDef.getFontName(), //
                                                           null, Float.valueOf( 0f ), null, null, null, null, //
                                                           null, null, null, null, vertAlign, null, null, null );
    handleFontColor( rri, ctFont, tableThemes );
    handleUnderline( rri, ctFont );
    handleBold( rri, ctFont, Boolean.FALSE );
    handleItalic( rri, ctFont, Boolean.FALSE );
    handleStrikeout( rri, ctFont, Boolean.FALSE );
    return rri;
  }

  /**
   * Overlays primary run information on a style field by field: the primary's non-null value wins,
   * otherwise the style's is used. Language tags go through firstLanguage, so a blank primary tag
   * also falls back. With no style the primary instance itself is returned, not a copy.
   */
  public static RunRenderInformations mergeRenderInformations( RunRenderInformations primaryRenderInfos, //
                                                               ParagraphAndRunStyle secondaryRenderInfos )
  {
    if( secondaryRenderInfos != null ) {
      SequencedCollection<String> fontNames = FontSlotNames.merge( primaryRenderInfos.fontNames, secondaryRenderInfos.getFontNames() );
      Float fontSize = mergeFloatValues( primaryRenderInfos.getFontSize(), secondaryRenderInfos.getFontSize() );
      Float complexScriptFontSize = mergeFloatValues( primaryRenderInfos.getComplexScriptFontSize(), secondaryRenderInfos.getComplexScriptFontSize() );
      Float spacing = mergeFloatValues( primaryRenderInfos.getFontSpacing(), secondaryRenderInfos.getFontSpacing() );
      Boolean bold = mergeBooleanValues( primaryRenderInfos.getBold(), secondaryRenderInfos.getBold() );
      Boolean italic = mergeBooleanValues( primaryRenderInfos.getItalic(), secondaryRenderInfos.getItalic() );
      Boolean complexScriptBold = mergeBooleanValues( primaryRenderInfos.getComplexScriptBold(), secondaryRenderInfos.getComplexScriptBold() );
      Boolean complexScriptItalic = mergeBooleanValues( primaryRenderInfos.getComplexScriptItalic(), secondaryRenderInfos.getComplexScriptItalic() );
      Boolean caps = mergeBooleanValues( primaryRenderInfos.getCaps(), secondaryRenderInfos.getCaps() );
      Boolean smallCaps = mergeBooleanValues( primaryRenderInfos.getSmallCaps(), secondaryRenderInfos.getSmallCaps() );
      Boolean vanish = mergeBooleanValues( primaryRenderInfos.getVanish(), secondaryRenderInfos.getVanish() );
      LineProperties underline = mergeLineProperties( primaryRenderInfos.getUnderline(), secondaryRenderInfos.getUnderline() );
      TextStrikeStyle strikeStyle = mergeStrikeStyles( primaryRenderInfos.getStrikeStyle(), secondaryRenderInfos.getStrikeStyle() );
      Color fontBackgroundColor = mergeColorValues( primaryRenderInfos.getFontBackgroundColor(), secondaryRenderInfos.getFontBackgroundColor() );
      Color fontColor = mergeColorValues( primaryRenderInfos.getFontColor(), secondaryRenderInfos.getFontColor() );
      STVerticalAlignRun.Enum vertAlign = primaryRenderInfos.getVerticalAlign() != null ? primaryRenderInfos.getVerticalAlign() : secondaryRenderInfos.getVerticalAlign();
      Float textScale = primaryRenderInfos.getTextScale() != null ? primaryRenderInfos.getTextScale() : secondaryRenderInfos.getTextScale();
      Integer textVerticalPosition =
          primaryRenderInfos.getVerticalPosition() != null ? primaryRenderInfos.getVerticalPosition() : secondaryRenderInfos.getVerticalPosition();
      Boolean snapToGrid = mergeBooleanValues( primaryRenderInfos.getSnapToGrid(), secondaryRenderInfos.getSnapToGrid() );
      // Strike is passed as null and assigned just below so that a TextStrikeStyle such as a
      // double strike is kept whole.
      RunRenderInformations merged = new RunRenderInformations( fontSize, fontNames, fontColor, spacing, fontBackgroundColor, bold, italic, caps, smallCaps, vanish,
                                                                underline, null, vertAlign, textScale, textVerticalPosition, snapToGrid );
      merged.strikeStyle = strikeStyle;
      merged.kerningMinimumSize = mergeFloatValues( primaryRenderInfos.getKerningMinimumSize(), secondaryRenderInfos.getKerningMinimumSize() );
      merged.rightToLeft = mergeBooleanValues( primaryRenderInfos.getRightToLeft(), secondaryRenderInfos.getRightToLeft() );
      merged.complexScriptFontSize = complexScriptFontSize;
      merged.complexScriptBold = complexScriptBold;
      merged.complexScriptItalic = complexScriptItalic;
      // In this overload the complex script flag comes from the primary run information only.
      merged.complexScript = primaryRenderInfos.getComplexScript();
      merged.languageTag = firstLanguage( primaryRenderInfos.getLanguageTag(), secondaryRenderInfos.getLanguageTag() );
      merged.eastAsiaLanguageTag = firstLanguage( primaryRenderInfos.getEastAsiaLanguageTag(), secondaryRenderInfos.getEastAsiaLanguageTag() );
      merged.complexScriptLanguageTag = firstLanguage( primaryRenderInfos.getComplexScriptLanguageTag(),
                                                       secondaryRenderInfos.getComplexScriptLanguageTag() );
      // Effects are combined by inherit as one object rather than through the merge helpers.
      merged.textEffects = primaryRenderInfos.getTextEffects().inherit( secondaryRenderInfos.getTextEffects() );
      merged.outline = mergeBooleanValues( primaryRenderInfos.getOutline(), secondaryRenderInfos.getOutline() );
      merged.shadow = mergeBooleanValues( primaryRenderInfos.getShadow(), secondaryRenderInfos.getShadow() );
      merged.emboss = mergeBooleanValues( primaryRenderInfos.getEmboss(), secondaryRenderInfos.getEmboss() );
      merged.imprint = mergeBooleanValues( primaryRenderInfos.getImprint(), secondaryRenderInfos.getImprint() );
      merged.runBorder = mergeLineProperties( primaryRenderInfos.getRunBorder(), secondaryRenderInfos.getRunBorder() );
      merged.emphasisMark = primaryRenderInfos.getEmphasisMark() != null ? primaryRenderInfos.getEmphasisMark() : secondaryRenderInfos.getEmphasisMark();
      merged.eastAsianCombine = mergeBooleanValues( primaryRenderInfos.getEastAsianCombine(), secondaryRenderInfos.getEastAsianCombine() );
      merged.eastAsianCombineBrackets = primaryRenderInfos.getEastAsianCombineBrackets() != null ? primaryRenderInfos.getEastAsianCombineBrackets()
                                                                                                 : secondaryRenderInfos.getEastAsianCombineBrackets();
      merged.eastAsianVertical = mergeBooleanValues( primaryRenderInfos.getEastAsianVertical(), secondaryRenderInfos.getEastAsianVertical() );
      return merged;
    }
    return primaryRenderInfos;
  }

  /**
   * Style over style: when either side is null the other style's own run information is returned;
   * when both exist the fields are layered the same way as in the other overloads, the first style
   * winning.
   */
  public static RunRenderInformations mergeRenderInformations( ParagraphAndRunStyle primaryFontStyle, //
                                                               ParagraphAndRunStyle secondaryFontStyle )
  {
    if( primaryFontStyle == null ) {
      return secondaryFontStyle.getTextRenderInformations();
    }
    if( secondaryFontStyle == null ) {
      return primaryFontStyle.getTextRenderInformations();
    }
    SequencedCollection<String> fontNames = FontSlotNames.merge( primaryFontStyle.getFontNames(), secondaryFontStyle.getFontNames() );
    Float fontSize = mergeFloatValues( primaryFontStyle.getFontSize(), secondaryFontStyle.getFontSize() );
    Float complexScriptFontSize = mergeFloatValues( primaryFontStyle.getComplexScriptFontSize(), secondaryFontStyle.getComplexScriptFontSize() );
    Float spacing = mergeFloatValues( primaryFontStyle.getFontSpacing(), secondaryFontStyle.getFontSpacing() );
    Boolean bold = mergeBooleanValues( primaryFontStyle.getBold(), secondaryFontStyle.getBold() );
    Boolean italic = mergeBooleanValues( primaryFontStyle.getItalic(), secondaryFontStyle.getItalic() );
    Boolean complexScriptBold = mergeBooleanValues( primaryFontStyle.getComplexScriptBold(), secondaryFontStyle.getComplexScriptBold() );
    Boolean complexScriptItalic = mergeBooleanValues( primaryFontStyle.getComplexScriptItalic(), secondaryFontStyle.getComplexScriptItalic() );
    Boolean caps = mergeBooleanValues( primaryFontStyle.getCaps(), secondaryFontStyle.getCaps() );
    Boolean smallCaps = mergeBooleanValues( primaryFontStyle.getSmallCaps(), secondaryFontStyle.getSmallCaps() );
    Boolean vanish = mergeBooleanValues( primaryFontStyle.getVanish(), secondaryFontStyle.getVanish() );
    LineProperties underline = mergeLineProperties( primaryFontStyle.getUnderline(), secondaryFontStyle.getUnderline() );
    TextStrikeStyle strikeStyle = mergeStrikeStyles( primaryFontStyle.getStrikeStyle(), secondaryFontStyle.getStrikeStyle() );
    Color fontBackgroundColor = mergeColorValues( primaryFontStyle.getFontBackgroundColor(), secondaryFontStyle.getFontBackgroundColor() );
    Color fontColor = mergeColorValues( primaryFontStyle.getFontColor(), secondaryFontStyle.getFontColor() );
    STVerticalAlignRun.Enum vertAlign = primaryFontStyle.getVerticalAlign() != null ? primaryFontStyle.getVerticalAlign() : secondaryFontStyle.getVerticalAlign();
    Float textScale = primaryFontStyle.getTextScale() != null ? primaryFontStyle.getTextScale() : secondaryFontStyle.getTextScale();
    Integer textVerticalPosition =
        primaryFontStyle.getVerticalPosition() != null ? primaryFontStyle.getVerticalPosition() : secondaryFontStyle.getVerticalPosition();
    Boolean snapToGrid = mergeBooleanValues( primaryFontStyle.getSnapToGrid(), secondaryFontStyle.getSnapToGrid() );
    RunRenderInformations merged = new RunRenderInformations( fontSize, fontNames, fontColor, spacing, fontBackgroundColor, bold, italic, caps, smallCaps, vanish,
                                                              underline, null, vertAlign, textScale, textVerticalPosition, snapToGrid );
    merged.strikeStyle = strikeStyle;
    merged.kerningMinimumSize = mergeFloatValues( primaryFontStyle.getKerningMinimumSize(), secondaryFontStyle.getKerningMinimumSize() );
    merged.rightToLeft = mergeBooleanValues( primaryFontStyle.getRightToLeft(), secondaryFontStyle.getRightToLeft() );
    merged.complexScriptFontSize = complexScriptFontSize;
    merged.complexScriptBold = complexScriptBold;
    merged.complexScriptItalic = complexScriptItalic;
    merged.complexScript = mergeBooleanValues( primaryFontStyle.getComplexScript(), secondaryFontStyle.getComplexScript() );
    merged.languageTag = firstLanguage( primaryFontStyle.getLanguageTag(), secondaryFontStyle.getLanguageTag() );
    merged.eastAsiaLanguageTag = firstLanguage( primaryFontStyle.getEastAsiaLanguageTag(), secondaryFontStyle.getEastAsiaLanguageTag() );
    merged.complexScriptLanguageTag = firstLanguage( primaryFontStyle.getComplexScriptLanguageTag(), secondaryFontStyle.getComplexScriptLanguageTag() );
    merged.textEffects = primaryFontStyle.getTextEffects().inherit( secondaryFontStyle.getTextEffects() );
    merged.outline = mergeBooleanValues( primaryFontStyle.getOutline(), secondaryFontStyle.getOutline() );
    merged.shadow = mergeBooleanValues( primaryFontStyle.getShadow(), secondaryFontStyle.getShadow() );
    merged.emboss = mergeBooleanValues( primaryFontStyle.getEmboss(), secondaryFontStyle.getEmboss() );
    merged.imprint = mergeBooleanValues( primaryFontStyle.getImprint(), secondaryFontStyle.getImprint() );
    merged.runBorder = mergeLineProperties( primaryFontStyle.getRunBorder(), secondaryFontStyle.getRunBorder() );
    merged.emphasisMark = primaryFontStyle.getEmphasisMark() != null ? primaryFontStyle.getEmphasisMark() : secondaryFontStyle.getEmphasisMark();
    merged.eastAsianCombine = mergeBooleanValues( primaryFontStyle.getEastAsianCombine(), secondaryFontStyle.getEastAsianCombine() );
    merged.eastAsianCombineBrackets = primaryFontStyle.getEastAsianCombineBrackets() != null ? primaryFontStyle.getEastAsianCombineBrackets()
                                                                                             : secondaryFontStyle.getEastAsianCombineBrackets();
    merged.eastAsianVertical = mergeBooleanValues( primaryFontStyle.getEastAsianVertical(), secondaryFontStyle.getEastAsianVertical() );
    return merged;
  }

  /**
   * Style over run information: the style's values win; with no run information the style's own
   * getTextRenderInformations is returned.
   */
  public static RunRenderInformations mergeRenderInformations( ParagraphAndRunStyle pimaeryRenderInfos, //
                                                               RunRenderInformations secondaryRenderInfos )
  {
    if( secondaryRenderInfos != null ) {
      SequencedCollection<String> fontNames = FontSlotNames.merge( pimaeryRenderInfos.getFontNames(), secondaryRenderInfos.getFontNames() );
      Float fontSize = mergeFloatValues( pimaeryRenderInfos.getFontSize(), secondaryRenderInfos.getFontSize() );
      Float complexScriptFontSize = mergeFloatValues( pimaeryRenderInfos.getComplexScriptFontSize(), secondaryRenderInfos.getComplexScriptFontSize() );
      Float spacing = mergeFloatValues( pimaeryRenderInfos.getFontSpacing(), secondaryRenderInfos.getFontSpacing() );
      Boolean bold = mergeBooleanValues( pimaeryRenderInfos.getBold(), secondaryRenderInfos.getBold() );
      Boolean italic = mergeBooleanValues( pimaeryRenderInfos.getItalic(), secondaryRenderInfos.getItalic() );
      Boolean complexScriptBold = mergeBooleanValues( pimaeryRenderInfos.getComplexScriptBold(), secondaryRenderInfos.getComplexScriptBold() );
      Boolean complexScriptItalic = mergeBooleanValues( pimaeryRenderInfos.getComplexScriptItalic(), secondaryRenderInfos.getComplexScriptItalic() );
      Boolean caps = mergeBooleanValues( pimaeryRenderInfos.getCaps(), secondaryRenderInfos.getCaps() );
      Boolean smallCaps = mergeBooleanValues( pimaeryRenderInfos.getSmallCaps(), secondaryRenderInfos.getSmallCaps() );
      Boolean vanish = mergeBooleanValues( pimaeryRenderInfos.getVanish(), secondaryRenderInfos.getVanish() );
      LineProperties underline = mergeLineProperties( pimaeryRenderInfos.getUnderline(), secondaryRenderInfos.getUnderline() );
      TextStrikeStyle strikeStyle = mergeStrikeStyles( pimaeryRenderInfos.getStrikeStyle(), secondaryRenderInfos.getStrikeStyle() );
      Color fontBackgroundColor = mergeColorValues( pimaeryRenderInfos.getFontBackgroundColor(), secondaryRenderInfos.getFontBackgroundColor() );
      Color fontColor = mergeColorValues( pimaeryRenderInfos.getFontColor(), secondaryRenderInfos.getFontColor() );
      STVerticalAlignRun.Enum vertAlign = pimaeryRenderInfos.getVerticalAlign() != null ? pimaeryRenderInfos.getVerticalAlign() : secondaryRenderInfos.getVerticalAlign();
      Float textScale = pimaeryRenderInfos.getTextScale() != null ? pimaeryRenderInfos.getTextScale() : secondaryRenderInfos.getTextScale();
      Integer textVerticalPosition = pimaeryRenderInfos.getVerticalPosition() != null ? pimaeryRenderInfos.getVerticalPosition()
                                                                                      : secondaryRenderInfos.getVerticalPosition();
      Boolean snapToGrid = mergeBooleanValues( pimaeryRenderInfos.getSnapToGrid(), secondaryRenderInfos.getSnapToGrid() );
      RunRenderInformations merged = new RunRenderInformations( fontSize, fontNames, fontColor, spacing, fontBackgroundColor, bold, italic, caps, smallCaps,
                                                                vanish, underline, null, vertAlign, textScale, textVerticalPosition, snapToGrid );
      merged.strikeStyle = strikeStyle;
      merged.kerningMinimumSize = mergeFloatValues( pimaeryRenderInfos.getKerningMinimumSize(), secondaryRenderInfos.getKerningMinimumSize() );
      merged.rightToLeft = mergeBooleanValues( pimaeryRenderInfos.getRightToLeft(), secondaryRenderInfos.getRightToLeft() );
      merged.complexScriptFontSize = complexScriptFontSize;
      merged.complexScriptBold = complexScriptBold;
      merged.complexScriptItalic = complexScriptItalic;
      merged.complexScript = mergeBooleanValues( pimaeryRenderInfos.getComplexScript(), secondaryRenderInfos.getComplexScript() );
      merged.languageTag = firstLanguage( pimaeryRenderInfos.getLanguageTag(), secondaryRenderInfos.getLanguageTag() );
      merged.eastAsiaLanguageTag = firstLanguage( pimaeryRenderInfos.getEastAsiaLanguageTag(), secondaryRenderInfos.getEastAsiaLanguageTag() );
      merged.complexScriptLanguageTag = firstLanguage( pimaeryRenderInfos.getComplexScriptLanguageTag(), secondaryRenderInfos.getComplexScriptLanguageTag() );
      merged.textEffects = pimaeryRenderInfos.getTextEffects().inherit( secondaryRenderInfos.getTextEffects() );
      merged.outline = mergeBooleanValues( pimaeryRenderInfos.getOutline(), secondaryRenderInfos.getOutline() );
      merged.shadow = mergeBooleanValues( pimaeryRenderInfos.getShadow(), secondaryRenderInfos.getShadow() );
      merged.emboss = mergeBooleanValues( pimaeryRenderInfos.getEmboss(), secondaryRenderInfos.getEmboss() );
      merged.imprint = mergeBooleanValues( pimaeryRenderInfos.getImprint(), secondaryRenderInfos.getImprint() );
      merged.runBorder = mergeLineProperties( pimaeryRenderInfos.getRunBorder(), secondaryRenderInfos.getRunBorder() );
      merged.emphasisMark = pimaeryRenderInfos.getEmphasisMark() != null ? pimaeryRenderInfos.getEmphasisMark() : secondaryRenderInfos.getEmphasisMark();
      merged.eastAsianCombine = mergeBooleanValues( pimaeryRenderInfos.getEastAsianCombine(), secondaryRenderInfos.getEastAsianCombine() );
      merged.eastAsianCombineBrackets = pimaeryRenderInfos.getEastAsianCombineBrackets() != null ? pimaeryRenderInfos.getEastAsianCombineBrackets()
                                                                                                 : secondaryRenderInfos.getEastAsianCombineBrackets();
      merged.eastAsianVertical = mergeBooleanValues( pimaeryRenderInfos.getEastAsianVertical(), secondaryRenderInfos.getEastAsianVertical() );
      return merged;
    }
    return pimaeryRenderInfos.getTextRenderInformations();

  }

  /**
   * Run information over run information, used by the DrawingML reader to lay character properties
   * over a default; with no secondary the primary instance is returned.
   */
  public static RunRenderInformations mergeRenderInformations( RunRenderInformations primaeryRenderInfos, //
                                                               RunRenderInformations secondaryRenderInfos )
  {
    if( secondaryRenderInfos != null ) {
      SequencedCollection<String> fontNames = FontSlotNames.merge( primaeryRenderInfos.getFontNames(), secondaryRenderInfos.getFontNames() );
      Float fontSize = mergeFloatValues( primaeryRenderInfos.getFontSize(), secondaryRenderInfos.getFontSize() );
      Float complexScriptFontSize = mergeFloatValues( primaeryRenderInfos.getComplexScriptFontSize(), secondaryRenderInfos.getComplexScriptFontSize() );
      Float spacing = mergeFloatValues( primaeryRenderInfos.getFontSpacing(), secondaryRenderInfos.getFontSpacing() );
      Boolean bold = mergeBooleanValues( primaeryRenderInfos.getBold(), secondaryRenderInfos.getBold() );
      Boolean italic = mergeBooleanValues( primaeryRenderInfos.getItalic(), secondaryRenderInfos.getItalic() );
      Boolean complexScriptBold = mergeBooleanValues( primaeryRenderInfos.getComplexScriptBold(), secondaryRenderInfos.getComplexScriptBold() );
      Boolean complexScriptItalic = mergeBooleanValues( primaeryRenderInfos.getComplexScriptItalic(), secondaryRenderInfos.getComplexScriptItalic() );
      Boolean caps = mergeBooleanValues( primaeryRenderInfos.getCaps(), secondaryRenderInfos.getCaps() );
      Boolean smallCaps = mergeBooleanValues( primaeryRenderInfos.getSmallCaps(), secondaryRenderInfos.getSmallCaps() );
      Boolean vanish = mergeBooleanValues( primaeryRenderInfos.getVanish(), secondaryRenderInfos.getVanish() );
      LineProperties underline = mergeLineProperties( primaeryRenderInfos.getUnderline(), secondaryRenderInfos.getUnderline() );
      TextStrikeStyle strikeStyle = mergeStrikeStyles( primaeryRenderInfos.getStrikeStyle(), secondaryRenderInfos.getStrikeStyle() );
      Color fontBackgroundColor = mergeColorValues( primaeryRenderInfos.getFontBackgroundColor(), secondaryRenderInfos.getFontBackgroundColor() );
      Color fontColor = mergeColorValues( primaeryRenderInfos.getFontColor(), secondaryRenderInfos.getFontColor() );
      STVerticalAlignRun.Enum vertAlign = primaeryRenderInfos.getVerticalAlign() != null ? primaeryRenderInfos.getVerticalAlign() : secondaryRenderInfos.getVerticalAlign();
      Float textScale = primaeryRenderInfos.getTextScale() != null ? primaeryRenderInfos.getTextScale() : secondaryRenderInfos.getTextScale();
      Integer textVerticalPosition = primaeryRenderInfos.getVerticalPosition() != null ? primaeryRenderInfos.getVerticalPosition()
                                                                                       : secondaryRenderInfos.getVerticalPosition();
      Boolean snapToGrid = mergeBooleanValues( primaeryRenderInfos.getSnapToGrid(), secondaryRenderInfos.getSnapToGrid() );
      RunRenderInformations merged = new RunRenderInformations( fontSize, fontNames, fontColor, spacing, fontBackgroundColor, bold, italic, caps, smallCaps,
                                                                vanish, underline, null, vertAlign, textScale, textVerticalPosition, snapToGrid );
      merged.strikeStyle = strikeStyle;
      merged.kerningMinimumSize = mergeFloatValues( primaeryRenderInfos.getKerningMinimumSize(), secondaryRenderInfos.getKerningMinimumSize() );
      merged.rightToLeft = mergeBooleanValues( primaeryRenderInfos.getRightToLeft(), secondaryRenderInfos.getRightToLeft() );
      merged.complexScriptFontSize = complexScriptFontSize;
      merged.complexScriptBold = complexScriptBold;
      merged.complexScriptItalic = complexScriptItalic;
      merged.complexScript = mergeBooleanValues( primaeryRenderInfos.getComplexScript(), secondaryRenderInfos.getComplexScript() );
      merged.languageTag = firstLanguage( primaeryRenderInfos.getLanguageTag(), secondaryRenderInfos.getLanguageTag() );
      merged.eastAsiaLanguageTag = firstLanguage( primaeryRenderInfos.getEastAsiaLanguageTag(), secondaryRenderInfos.getEastAsiaLanguageTag() );
      merged.complexScriptLanguageTag = firstLanguage( primaeryRenderInfos.getComplexScriptLanguageTag(), secondaryRenderInfos.getComplexScriptLanguageTag() );
      merged.textEffects = primaeryRenderInfos.getTextEffects().inherit( secondaryRenderInfos.getTextEffects() );
      merged.outline = mergeBooleanValues( primaeryRenderInfos.getOutline(), secondaryRenderInfos.getOutline() );
      merged.shadow = mergeBooleanValues( primaeryRenderInfos.getShadow(), secondaryRenderInfos.getShadow() );
      merged.emboss = mergeBooleanValues( primaeryRenderInfos.getEmboss(), secondaryRenderInfos.getEmboss() );
      merged.imprint = mergeBooleanValues( primaeryRenderInfos.getImprint(), secondaryRenderInfos.getImprint() );
      merged.runBorder = mergeLineProperties( primaeryRenderInfos.getRunBorder(), secondaryRenderInfos.getRunBorder() );
      merged.emphasisMark = primaeryRenderInfos.getEmphasisMark() != null ? primaeryRenderInfos.getEmphasisMark() : secondaryRenderInfos.getEmphasisMark();
      merged.eastAsianCombine = mergeBooleanValues( primaeryRenderInfos.getEastAsianCombine(), secondaryRenderInfos.getEastAsianCombine() );
      merged.eastAsianCombineBrackets = primaeryRenderInfos.getEastAsianCombineBrackets() != null ? primaeryRenderInfos.getEastAsianCombineBrackets()
                                                                                                   : secondaryRenderInfos.getEastAsianCombineBrackets();
      merged.eastAsianVertical = mergeBooleanValues( primaeryRenderInfos.getEastAsianVertical(), secondaryRenderInfos.getEastAsianVertical() );
      return merged;
    }
    return primaeryRenderInfos;
  }

  /**
   * Reads only the default run properties of the first paragraph of a DrawingML text body; without
   * a text body, or when that paragraph has no pPr, the given default comes back unchanged.
   */
  public static RunRenderInformations getRenderInformations( CTTextBody txBody, HashMap<String, String> colorAiasMap, DocumentProperties docProps,
                                                             RunRenderInformations defaultRenderInfo )
  {
    if( txBody != null ) {
      CTTextParagraph para = txBody.getPList().get( 0 );
      return getRenderInformations( para.isSetPPr() ? para.getPPr().getDefRPr() : null, colorAiasMap, docProps, defaultRenderInfo );
    }
    return defaultRenderInfo;
  }

  /**
   * Converts DrawingML character properties: Latin typeface through docProps.handleFontKeys, solid
   * fill colour, size, bold, italic, spacing, capitals, underline and kerning, then lays them over
   * defaultRenderInfo so unset values come from it.
   */
  public static RunRenderInformations getRenderInformations( CTTextCharacterProperties tchp, HashMap<String, String> colorAiasMap, DocumentProperties docProps,
                                                             RunRenderInformations defaultRenderInfo )
  {
    if( tchp != null ) {
      CTTextFont tf = tchp.getLatin();
      String fontName = tf != null ? docProps.handleFontKeys( tf.getTypeface() ) : null;
      Color fontColor = Util.getColorFromSolidFill( tchp.getSolidFill(), //
                                                    docProps, //
                                                    colorAiasMap );
      // the size is given in hundredths of a point
      Float fontSize = tchp.isSetSz() ? Float.valueOf( tchp.getSz() / 100f ) : null;
      // The isSet checks keep absent attributes null so that they inherit rather than override
      // with false.
      Boolean bold = tchp.isSetB() ? Boolean.valueOf( tchp.getB() ) : null;
      Boolean italic = tchp.isSetI() ? Boolean.valueOf( tchp.getI() ) : null;
      // spc is in hundredths of a point and spacing in twips, so spc 100 (one point) becomes 20
      Float spacing = tchp.isSetSpc() ? Float.valueOf( Util.getFloat( tchp.getSpc() ) / 5f ) : null;
      Boolean caps = null;
      Boolean smallCaps = null;
      // ALL and SMALL each switch one flag on and the other off explicitly, so a small capitals
      // value inherited from the defaults cannot combine with all capitals.
      if( tchp.isSetCap() ) {
        STTextCapsType.Enum capType = tchp.getCap();
        if( capType == STTextCapsType.ALL ) {
          caps = Boolean.TRUE;
          smallCaps = Boolean.FALSE;
        } else if( capType == STTextCapsType.SMALL ) {
          caps = Boolean.FALSE;
          smallCaps = Boolean.TRUE;
        } else {
          caps = smallCaps = Boolean.FALSE; // also TextCapsType.NONE
        }
      }
      // A present uLn always gives a single line in its fill colour; a missing one stays null and
      // inherits.
      LineProperties underline = getUnderline( tchp.getULn(), docProps, colorAiasMap );
      RunRenderInformations rf = new RunRenderInformations( fontSize, //
                                                            fontName, //
                                                            fontColor, //
                                                            spacing, //
                                                            null, //
                                                            bold, //
                                                            italic, //
                                                            caps, //
                                                            smallCaps, //
                                                            null, //
                                                            underline, //
                                                            null, //
                                                            null, //
                                                            null, //
                                                            null, //
                                                            null );
      // kern is the smallest size to kern, in hundredths of a point
      rf.kerningMinimumSize = tchp.isSetKern() ? Float.valueOf( tchp.getKern() / 100f ) : null;
      // defaultRenderInfo may be null; the merge then returns rf itself.
      return mergeRenderInformations( rf, defaultRenderInfo );
    }
    return defaultRenderInfo;
  }

  /**
   * Converts the WordprocessingML properties of a paragraph mark into run information with the
   * same mapping as the w:rPr reader below. Direct values are collected first and the character
   * style named in rStyle is merged under them last, so direct formatting beats the style. A null
   * input gives a new empty instance rather than the shared DEFAULT.
   */
  public static RunRenderInformations getRenderInformations( CTParaRPr paraRpr, DocumentProperties docProps )
  {
    if( paraRpr != null ) {
      // The language element is read first because the style defaults also use it when choosing
      // the font names.
      CTLanguage language = Util.getLast( paraRpr.getLangArray() );
      SequencedCollection<String> fontNames = docProps.getStyleDefaults().getFontNames( //
                                                                                        Util.getLast( paraRpr.getRFontsArray() ), //
                                                                                        language );
      Float fontSize = getFontSize( Util.getLast( paraRpr.getSzArray() ) );
      Float complexScriptFontSize = getFontSize( Util.getLast( paraRpr.getSzCsArray() ) );
      Float spacing = getFontSpacing( Util.getLast( paraRpr.getSpacingArray() ) );
      Boolean bold = getSetting( Util.getLast( paraRpr.getBArray() ) );
      Boolean italic = getSetting( Util.getLast( paraRpr.getIArray() ) );
      Boolean complexScriptBold = getSetting( Util.getLast( paraRpr.getBCsArray() ) );
      Boolean complexScriptItalic = getSetting( Util.getLast( paraRpr.getICsArray() ) );
      Boolean caps = getSetting( Util.getLast( paraRpr.getCapsArray() ) );
      Boolean smallCaps = getSetting( Util.getLast( paraRpr.getSmallCapsArray() ) );
      Boolean vanish = getSetting( Util.getLast( paraRpr.getVanishArray() ) );
      LineProperties underline = getUnderline( Util.getLast( paraRpr.getUArray() ) );
      // Single and double strike are resolved together, since an explicit value of one decides how
      // the other is read; see resolveStrikeStyle.
      TextStrikeStyle strikeStyle = resolveStrikeStyle( Util.getLast( paraRpr.getStrikeArray() ), //
                                                        Util.getLast( paraRpr.getDstrikeArray() ) );
      Color fontBackgroundColor = getBackGroundColor( Util.getLast( paraRpr.getHighlightArray() ), //
                                                      Util.getLast( paraRpr.getShdArray() ), //
                                                      docProps );
      Color fontColor = getFontColor( Util.getLast( paraRpr.getColorArray() ), docProps );
      STVerticalAlignRun.Enum vAlign = getVerticalAlign( Util.getLast( paraRpr.getVertAlignArray() ) );
      Float textScale = getTextScale( Util.getLast( paraRpr.getWArray() ) );
      Integer textVerticalPositionTwips = getTextPosition( Util.getLast( paraRpr.getPositionArray() ) );
      Boolean snapToGrid = getSetting( Util.getLast( paraRpr.getSnapToGridArray() ) );
      RunRenderInformations rf = new RunRenderInformations( fontSize, fontNames, fontColor, spacing, fontBackgroundColor, bold, italic, caps, smallCaps, vanish,
                                                            underline, null, vAlign, textScale, textVerticalPositionTwips, snapToGrid );
      rf.strikeStyle = strikeStyle;
      rf.kerningMinimumSize = getFontSize( Util.getLast( paraRpr.getKernArray() ) );
      rf.rightToLeft = getSetting( Util.getLast( paraRpr.getRtlArray() ) );
      rf.complexScriptFontSize = complexScriptFontSize;
      rf.complexScriptBold = complexScriptBold;
      rf.complexScriptItalic = complexScriptItalic;
      rf.complexScript = getSetting( Util.getLast( paraRpr.getCsArray() ) );
      rf.textEffects = TextEffectReader.read( paraRpr, docProps );
      rf.outline = getSetting( Util.getLast( paraRpr.getOutlineArray() ) );
      rf.shadow = getSetting( Util.getLast( paraRpr.getShadowArray() ) );
      rf.emboss = getSetting( Util.getLast( paraRpr.getEmbossArray() ) );
      rf.imprint = getSetting( Util.getLast( paraRpr.getImprintArray() ) );
      // The border stays null unless a bdr element exists; its colours resolve through the
      // document's theme colours.
      if( paraRpr.sizeOfBdrArray() > 0 ) {
        rf.runBorder = Util.getLinePropertiesFromBorder( Util.getLast( paraRpr.getBdrArray() ), docProps.getThemeColors() );
      }
      CTEm emphasis = Util.getLast( paraRpr.getEmArray() );
      rf.emphasisMark = emphasis != null ? emphasis.getVal() : null;
      applyEastAsianLayout( rf, Util.getLast( paraRpr.getEastAsianLayoutArray() ) );
      // Language is applied before the run style merge, so the style's tags only fill tags left
      // null or blank here.
      applyLanguage( rf, language );
      return checkForRunStyle( rf, Util.getLast( paraRpr.getRStyleArray() ), docProps );
    }
    return createEmpty();
  }

  /**
   * Returns a new all-unset instance on each call, so a caller may change it without touching
   * DEFAULT.
   */
  public static RunRenderInformations getEmpty()
  {
    return createEmpty();
  }

  /**
   * Converts the w:rPr of a run with the same mapping and the same run-style merge order as the
   * paragraph-mark reader above; a null input again gives a new empty instance.
   */
  public static RunRenderInformations getRenderInformations( @Nullable CTRPr ctrpr, DocumentProperties docProps )
  {
    if( ctrpr != null ) {
      CTLanguage language = Util.getLast( ctrpr.getLangArray() );
      SequencedCollection<String> fontNames = docProps.getStyleDefaults().getFontNames( //
                                                                                        Util.getLast( ctrpr.getRFontsArray() ), //
                                                                                        language );
      Float fontSize = getFontSize( Util.getLast( ctrpr.getSzArray() ) );
      Float complexScriptFontSize = getFontSize( Util.getLast( ctrpr.getSzCsArray() ) );
      Float spacing = getFontSpacing( Util.getLast( ctrpr.getSpacingArray() ) );
      Boolean bold = getSetting( Util.getLast( ctrpr.getBArray() ) );
      Boolean italic = getSetting( Util.getLast( ctrpr.getIArray() ) );
      Boolean complexScriptBold = getSetting( Util.getLast( ctrpr.getBCsArray() ) );
      Boolean complexScriptItalic = getSetting( Util.getLast( ctrpr.getICsArray() ) );
      Boolean caps = getSetting( Util.getLast( ctrpr.getCapsArray() ) );
      Boolean smallCaps = getSetting( Util.getLast( ctrpr.getSmallCapsArray() ) );
      Boolean vanish = getSetting( Util.getLast( ctrpr.getVanishArray() ) );
      // Single and double strike are resolved as a pair, the same way as for a paragraph mark.
      TextStrikeStyle strikeStyle = resolveStrikeStyle( Util.getLast( ctrpr.getStrikeArray() ), //
                                                        Util.getLast( ctrpr.getDstrikeArray() ) );
      LineProperties underline = getUnderline( Util.getLast( ctrpr.getUArray() ) );
      Color fontBackgroundColor = getBackGroundColor( Util.getLast( ctrpr.getHighlightArray() ), //
                                                      Util.getLast( ctrpr.getShdArray() ), //
                                                      docProps );
      Color fontColor = getFontColor( Util.getLast( ctrpr.getColorArray() ), docProps );
      STVerticalAlignRun.Enum vertAlign = getVerticalAlign( Util.getLast( ctrpr.getVertAlignArray() ) );
      Float textScale = getTextScale( Util.getLast( ctrpr.getWArray() ) );
      Integer textVerticalPositionTwips = getTextPosition( Util.getLast( ctrpr.getPositionArray() ) );
      Boolean snapToGrid = getSetting( Util.getLast( ctrpr.getSnapToGridArray() ) );
      RunRenderInformations rf = new RunRenderInformations( fontSize, fontNames, fontColor, spacing, fontBackgroundColor, bold, italic, caps, smallCaps, vanish,
                                                            underline, null, vertAlign, textScale, textVerticalPositionTwips, snapToGrid );
      rf.strikeStyle = strikeStyle;
      rf.kerningMinimumSize = getFontSize( Util.getLast( ctrpr.getKernArray() ) );
      rf.rightToLeft = getSetting( Util.getLast( ctrpr.getRtlArray() ) );
      rf.complexScriptFontSize = complexScriptFontSize;
      rf.complexScriptBold = complexScriptBold;
      rf.complexScriptItalic = complexScriptItalic;
      rf.complexScript = getSetting( Util.getLast( ctrpr.getCsArray() ) );
      rf.textEffects = TextEffectReader.read( ctrpr, docProps );
      rf.outline = getSetting( Util.getLast( ctrpr.getOutlineArray() ) );
      rf.shadow = getSetting( Util.getLast( ctrpr.getShadowArray() ) );
      rf.emboss = getSetting( Util.getLast( ctrpr.getEmbossArray() ) );
      rf.imprint = getSetting( Util.getLast( ctrpr.getImprintArray() ) );
      if( ctrpr.sizeOfBdrArray() > 0 ) {
        rf.runBorder = Util.getLinePropertiesFromBorder( Util.getLast( ctrpr.getBdrArray() ), docProps.getThemeColors() );
      }
      CTEm emphasis = Util.getLast( ctrpr.getEmArray() );
      rf.emphasisMark = emphasis != null ? emphasis.getVal() : null;
      applyEastAsianLayout( rf, Util.getLast( ctrpr.getEastAsianLayoutArray() ) );
      applyLanguage( rf, language );
      return checkForRunStyle( rf, Util.getLast( ctrpr.getRStyleArray() ), docProps );
    }
    return createEmpty();

  }

  /**
   * w:position is in half-points and the result in twips, one half-point being ten twips: val 6
   * (raised by 3 points) becomes 60, and a negative value lowers the text.
   */
  private static Integer getTextPosition( CTSignedHpsMeasure position )
  {
    if( position != null ) {
      return Integer.valueOf( Util.getInt( position.getVal() ) * 10 );
    }
    return null;
  }

  /**
   * w:w is a percentage: 150 becomes 1.5, 100 becomes 1.
   */
  private static Float getTextScale( CTTextScale tScale )
  {
    if( tScale != null ) {
      return Float.valueOf( (float)Util.getDouble( tScale.getVal() ) / 100f );
    }
    return null;
  }

  /**
   * DrawingML underline: no style is read, the line is always single and only its colour is taken
   * from the solid fill, resolved through the colour alias map.
   */
  private static LineProperties getUnderline( CTLineProperties underl, DocumentProperties docProps, HashMap<String, String> colorAiasMap )
  {
    if( underl != null ) {
      Color color = Util.getColorFromSolidFill( underl.getSolidFill(), //
                                                docProps, //
                                                colorAiasMap );
      return new LineProperties( color, LineStyle.SINGLE, false, 10, 0.0 );
    }
    return null;
  }

  /**
   * The raw attribute is read before the typed getter so that unknown values can be handled with a
   * warning and a fallback.
   */
  private static LineProperties getUnderline( CTUnderline underl )
  {
    if( underl != null ) {
      Color color = getColor( underl.getColor() );
      String rawStyle = Util.readStringAttribute( underl, "val" );
      if( rawStyle != null && !rawStyle.isEmpty() ) {
        // off is treated like none: a warning is logged and the run gets no underline.
        if( "off".equalsIgnoreCase( rawStyle ) ) {
          Util.LOGGER.warn( "Invalid OOXML enum value for w:u/@w:val: '" + rawStyle + "'. Fallback: no underline" );
          return LineProperties.EMPTY_LINE;
        }
        STUnderline.Enum style = STUnderline.Enum.forString( rawStyle );
        if( style == null ) {
          Util.LOGGER.warn( "Invalid OOXML enum value for w:u/@w:val: '" + rawStyle + "'. Fallback: single underline" );
          // An unrecognized value falls back to a single line in the element's colour.
          return new LineProperties( color, LineStyle.SINGLE, false, 0, 0.0 );
        }
        if( STUnderline.NONE.equals( style ) ) {
          return LineProperties.EMPTY_LINE;
        }
        // Recognized styles are passed by name, such as "double" or "wave", for LineProperties to
        // interpret.
        return new LineProperties( color, style.toString(), 0, 0.0 );
      }
      // Reached when the attribute is missing or empty; a u element without val gives a single
      // line.
      try {
        STUnderline.Enum style = underl.getVal();
        if( STUnderline.NONE.equals( style ) ) { // none
          return LineProperties.EMPTY_LINE;
        } else {
          String lineStyle = style != null ? style.toString() : "single"; // default if no val.
          return new LineProperties( color, lineStyle, 0, 0.0 );
        }
      } catch( XmlValueOutOfRangeException ex ) {
        Util.LOGGER.warn( "Invalid OOXML enum value for w:u/@w:val: '<missing>'. Fallback: single underline" );
        return new LineProperties( color, LineStyle.SINGLE, false, 0, 0.0 );
      }
    }
    return null;
  }

  /**
   * Looks up the character style by its id and merges it as the secondary, so the run's own values
   * win and unset ones come from the style; without rStyle the run is returned as it is.
   */
  private static RunRenderInformations checkForRunStyle( RunRenderInformations rf, CTString style, DocumentProperties docProps )
  {
    if( style != null ) { // look for the CharStyle's values
      ParagraphAndRunStyle sf = docProps.getStyleFont( style.getVal() );
      return mergeRenderInformations( rf, sf );
    }
    return rf;
  }

  private static STVerticalAlignRun.Enum getVerticalAlign( CTVerticalAlignRun align )
  {
    if( align != null ) {
      return align.getVal();
    }
    return null;
  }

  private static Color getFontColor( CTColor ctCol, DocumentProperties docProps )
  {
    return Util.getColor( ctCol, docProps, null );
  }

  /**
   * A byte array is read as red, green and blue in its first three bytes, each masked with 0xFF
   * because Java bytes are signed, so byte -1 becomes 255; the string auto gives the shared AUTO
   * instance; any other value gives null.
   */
  private static Color getColor( Object value )
  {
    if( value instanceof byte[] ) {
      byte col[] = (byte[])value;
      return new Color( col[0] & 0xFF, col[1] & 0xFF, col[2] & 0xFF );
    }
    if( value instanceof String && value.equals( "auto" ) ) {
      return AUTO;
    }
    return null;
  }

  /**
   * A highlight wins over shading when both are present; the shading fill is only resolved when
   * there is no highlight.
   */
  private static Color getBackGroundColor( CTHighlight fontBg, CTShd shade, DocumentProperties docProps )
  {
    if( fontBg != null ) {
      Color color = Util.getColorByName( fontBg );
      return color;
    } else if( shade != null ) {
      Color background = Util.getShadingFill( shade, //
                                              docProps, //
                                              null );
      return background;
    }
    return null;
  }

  private static Boolean getSetting( CTOnOff value )
  {
    if( value != null ) {
      // an element without a value counts as switched on
      return Util.getBool( value.getVal(), true );
    }
    return null;
  }

  /**
   * Trace: single TRUE gives SINGLE whatever double says; single FALSE with double TRUE gives
   * DOUBLE; double FALSE gives NONE; single FALSE with no double gives NONE; neither element
   * present gives null, so the value inherits.
   */
  private static TextStrikeStyle resolveStrikeStyle( CTOnOff singleStrike, CTOnOff doubleStrike )
  {
    Boolean single = getSetting( singleStrike );
    Boolean doubled = getSetting( doubleStrike );
    if( Boolean.TRUE.equals( single ) ) {
      return TextStrikeStyle.SINGLE;
    }
    if( doubled != null ) {
      return doubled.booleanValue() ? TextStrikeStyle.DOUBLE : TextStrikeStyle.NONE;
    }
    if( single != null ) {
      return TextStrikeStyle.NONE;
    }
    return null;
  }

  /**
   * w:spacing is stored as read, with no unit conversion, unlike the DrawingML spc value.
   */
  private static Float getFontSpacing( CTSignedTwipsMeasure spacing )
  {
    if( spacing != null ) {
      return Float.valueOf( Util.getFloat( spacing.getVal() ) );
    }
    return null;
  }

  /**
   * sz 22 becomes 11 points; the same conversion serves szCs and kern.
   */
  private static Float getFontSize( CTHpsMeasure size )
  {
    if( size != null ) {
      // the unit is 1/2 pt
      return Float.valueOf( Util.getFloat( size.getVal() ) / 2.f );
    }
    return null;
  }

  /**
   * First non-null of the two; an EMPTY_LINE counts as set and therefore hides the secondary.
   */
  private static LineProperties mergeLineProperties( LineProperties prim, LineProperties sec )
  {
    if( prim != null ) {
      return prim;
    } else if( sec != null ) {
      return sec;
    }
    return null;
  }

  /**
   * The primary wins whenever it is non-null, so an explicit FALSE overrides a TRUE below it.
   */
  private static Boolean mergeBooleanValues( Boolean prim, Boolean sec )
  {
    if( prim != null ) {
      return prim;
    } else if( sec != null ) {
      return sec;
    }
    return null;
  }

  /**
   * Primary first, secondary only when the primary is null; both null gives null.
   */
  private static TextStrikeStyle mergeStrikeStyles( TextStrikeStyle primary, TextStrikeStyle secondary )
  {
    return primary != null ? primary : secondary;
  }

  /**
   * First non-null colour, the primary taking precedence.
   */
  private static Color mergeColorValues( Color prim, Color sec )
  {
    if( prim != null ) {
      return prim;
    } else if( sec != null ) {
      return sec;
    }
    return null;
  }

  /**
   * First non-null value, the primary taking precedence.
   */
  private static Float mergeFloatValues( Float prim, Float sec )
  {
    if( prim != null ) {
      return prim;
    } else if( sec != null ) {
      return sec;
    }
    return null;
  }

  /**
   * Internal Method, which changes the font names of a render information.
   *
   * @param ri the render information to change
   * @param fontNames the new font names
   */
  public static void resetFontName( RunRenderInformations ri, SequencedCollection<String> fontNames )
  {
    // Replaces the collection on the given instance in place; neither the instance nor the
    // collection is copied.
    ri.fontNames = fontNames;
  }

}
