package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrClear;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;

/**
 * store a break in a text of a paragraph
 */
public class Break implements ParagraphElement
{

  /**
   * Type depend on the break
   */
  public enum BreakType
  {
    /**
     * a page break
     */
    page,
    /**
     * a column break
     */
    column,
    /**
     * a text wrapping force
     */
    textWrapping
  }

  /** Clear setting of a break. */

  public enum Clear
  {
    none,
    left,
    right,
    all
  }

  /**
   * All fields are final, which is why clone can return this instance.
   */
  private final BreakType type;

  private final Clear clear;

  private final RenderFont renderFont;

  /**
   * Create a new instance of {@link Break}
   *
   * @param type
   */
  public Break( STBrType.Enum type, RenderFont renderFont )
  {
    // Without a clear setting the break clears nothing.
    this( type, null, renderFont );
  }

  /**
   * Create a new instance of {@link Break}
   *
   * @param type
   */
  public Break( STBrType.Enum type, STBrClear.Enum clear, RenderFont renderFont )
  {
    super();
    this.type = getType( type );
    this.clear = getClear( clear );
    this.renderFont = renderFont;
  }

  /**
   * @return the renderFont
   */
  @Override

  public RenderFont getRenderFont()
  {
    return renderFont;
  }

  /**
   * @return get the break type
   */
  public BreakType getType()
  {
    return type;
  }

  /**
   * @return the clear
   */
  public Clear getClear()
  {
    return clear;
  }

  /* (non-Javadoc)
   * @see com.inet.docx.document.elements.subelements.ParagraphElement#getElementType()
   */
  @Override
  public ParagraphElementType getElementType()
  {
    return ParagraphElementType.Break;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return getElementType() + " " + type;
  }

  /**
   * Only page and column breaks count. A textWrapping break is a line break inside the text.
   */
  public boolean isLayoutBreak()
  {
    return type == BreakType.page || type == BreakType.column;
  }

  @Override
  public boolean isAnchored()
  {
    // Breaks always flow inline with the text.
    return false;
  }

  @Override
  public ParagraphElement clone()
  {
    // Break is immutable
    return this;
  }

  /**
   * @param type the break type of the source model
   * @return the converted break type
   */
  private static BreakType getType( STBrType.Enum type )
  {
    // Null and any type other than page or column become textWrapping.
    if( type != null )
    {
      if( STBrType.PAGE.equals( type ) )
      {
        return BreakType.page;
      }
      if( STBrType.COLUMN.equals( type ) )
      {
        return BreakType.column;
      }
    }

    return BreakType.textWrapping;
  }

  /**
   * figure out which brClear type is active
   *
   * @return active brclear type
   */
  private static Clear getClear( STBrClear.Enum clear )
  {
    // equals is called on the constant, so a null clear falls through to none without an
    // exception.
    if( STBrClear.LEFT.equals( clear ) )
    {
      return Clear.left;
    }
    if( STBrClear.RIGHT.equals( clear ) )
    {
      return Clear.right;
    }
    if( STBrClear.ALL.equals( clear ) )
    {
      return Clear.all;
    }
    return Clear.none; // default
  }
}
