/*
 * Holds one flag per style part (background, foreground, border, bold, italic, underline,
 * strikeout) that records whether a conditional format has already written that part of a cell.
 * FormatingHandler.handleValueConditions reads each flag before touching a part and sets it
 * afterwards. Passing one instance through several rules therefore lets the first rule that sets a
 * part keep it.
 */
package com.inet.docx.document.excel.coditional;

/**
 * Object for variables, that will be chanced in special cases:<br />
 * - superiority of styles (e.g top1 >> average)<br/>
 * - aggregation of styles of height priority<br/>
 * - Rules, that will be applied only once (e.g border)
 *
 */
public class UpdateValueController
{

  private boolean backgroundSet;

  private boolean foregroundSet;

  private boolean borderSet;

  private boolean boldSet;

  private boolean italicSet;

  private boolean underlineSet;

  private boolean strikeoutSet = false;

  /**
   * Every flag starts false, so a new instance lets any rule write every part.
   */
  protected UpdateValueController()
  {
    underlineSet = false;
    italicSet = false;
    boldSet = false;
    borderSet = false;
    foregroundSet = false;
    backgroundSet = false;
  }

  public boolean isBackgroundSet()
  {
    return backgroundSet;
  }

  public void setBackgroundSet( boolean backgroundSet )
  {
    this.backgroundSet = backgroundSet;
  }

  public boolean isForegroundSet()
  {
    return foregroundSet;
  }

  public void setForegroundSet( boolean foregroundSet )
  {
    this.foregroundSet = foregroundSet;
  }

  public boolean isBorderSet()
  {
    return borderSet;
  }

  public void setBorderSet( boolean borderSet )
  {
    this.borderSet = borderSet;
  }

  public boolean isBoldSet()
  {
    return boldSet;
  }

  public void setBoldSet( boolean boldSet )
  {
    this.boldSet = boldSet;
  }

  public boolean isItalicSet()
  {
    return italicSet;
  }

  public void setItalicSet( boolean italicSet )
  {
    this.italicSet = italicSet;
  }

  public boolean isUnderlineSet()
  {
    return underlineSet;
  }

  public void setUnderlineSet( boolean underlineSet )
  {
    this.underlineSet = underlineSet;
  }

  public boolean isStrikeoutSet()
  {
    return strikeoutSet;
  }

  public void setStrikeoutSet( boolean strikeoutSet )
  {
    this.strikeoutSet = strikeoutSet;
  }

}
