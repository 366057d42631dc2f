package com.inet.docx.document.elements.style;

/**
 * How strike is drawn.
 */
public enum TextStrikeStyle
{

  /** No strike. */
  NONE,
  /** One line. */
  SINGLE,
  /** Double line. */
  DOUBLE;

  /**
   * Create a strike style from boolean information.
   *
   * @param strike true means a single line strike style, otherwise no strike style
   * @return strike style
   */
  static TextStrikeStyle fromBoolean( boolean strike )
  {
    // A boolean cannot express a double line, so true always maps to SINGLE.
    return strike ? SINGLE : NONE;
  }

  /**
   * Check if strike should be drawn.
   *
   * @return if strike should be drawn
   */
  public boolean isActive()
  {
    // DOUBLE counts as active as well as SINGLE.
    return this != NONE;
  }

}
