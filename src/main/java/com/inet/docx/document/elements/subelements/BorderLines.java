package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.LineProperties;

/**
 * All lines for a border
 */
public class BorderLines
{
  private LineProperties topLine;

  private LineProperties leftLine;

  private LineProperties bottomLine;

  private LineProperties rightLine;

  private LineProperties betweenLine;

  /**
   * @param primary primary border lines
   * @param secondary secondary border lines
   * @return merged border lines
   */
  public static BorderLines merge( BorderLines primary, BorderLines secondary )
  {
    // A null argument returns the other instance itself, so setters on the result also change that
    // input.
    if( primary == null )
    {
      return secondary;
    }
    if( secondary == null )
    {
      return primary;
    }

    // Each side is chosen independently by select.
    BorderLines merged = new BorderLines();
    merged.topLine = select( primary.topLine, secondary.topLine );
    merged.leftLine = select( primary.leftLine, secondary.leftLine );
    merged.bottomLine = select( primary.bottomLine, secondary.bottomLine );
    merged.rightLine = select( primary.rightLine, secondary.rightLine );
    merged.betweenLine = select( primary.betweenLine, secondary.betweenLine );
    return merged;
  }

  /**
   * Check if this border belongs to the same paragraph group as the other border. All lines including their spacing
   * are compared.
   *
   * @param other other paragraph border.
   * @return true if both borders have the same line definitions, false otherwise.
   */
  public boolean hasSameParagraphGroupDefinition( BorderLines other )
  {
    // A null other is never equal. A null line matches only another null line.
    return other != null
        && hasSameRenderProperties( topLine, other.topLine )
        && hasSameRenderProperties( leftLine, other.leftLine )
        && hasSameRenderProperties( bottomLine, other.bottomLine )
        && hasSameRenderProperties( rightLine, other.rightLine )
        && hasSameRenderProperties( betweenLine, other.betweenLine );
  }

  private static boolean hasSameRenderProperties( LineProperties first, LineProperties second )
  {
    // The identity check covers two nulls. Space is compared with Double.compare in addition to
    // equals, so NaN matches NaN and 0.0 differs from -0.0.
    return first == second || first != null && second != null && first.equals( second ) && Double.compare( first.getSpace(), second.getSpace() ) == 0;
  }

  private static LineProperties select( LineProperties primary, LineProperties secondary )
  {
    // EMPTY_LINE in primary does not hide a line from secondary; only a real primary line wins.
    return primary != null && primary != LineProperties.EMPTY_LINE ? primary : secondary;
  }

  /**
   * @return the topLine
   */
  public LineProperties getTopLine()
  {
    return topLine;
  }

  /**
   * @param topLine the topLine to set
   */
  public void setTopLine( LineProperties topLine )
  {
    this.topLine = topLine;
  }

  /**
   * @return the leftLine
   */
  public LineProperties getLeftLine()
  {
    return leftLine;
  }

  /**
   * @param leftLine the leftLine to set
   */
  public void setLeftLine( LineProperties leftLine )
  {
    this.leftLine = leftLine;
  }

  /**
   * @return the bottomLine
   */
  public LineProperties getBottomLine()
  {
    return bottomLine;
  }

  /**
   * @param bottomLine the bottomLine to set
   */
  public void setBottomLine( LineProperties bottomLine )
  {
    this.bottomLine = bottomLine;
  }

  /**
   * @return the rightLine
   */
  public LineProperties getRightLine()
  {
    return rightLine;
  }

  /**
   * @param rightLine the rightLine to set
   */
  public void setRightLine( LineProperties rightLine )
  {
    this.rightLine = rightLine;
  }

  /**
   * @return the betweenLine
   */
  public LineProperties getBetweenLine()
  {
    return betweenLine;
  }

  /**
   * @param betweenLine the betweenLine to set
   */
  public void setBetweenLine( LineProperties betweenLine )
  {
    this.betweenLine = betweenLine;
  }
}
