/*
 * Holds optional cell margins read from table-level or cell-level margin XML, with null meaning a
 * side was not given. from reads the four sides, merge layers two margins side by side, and
 * resolve applies only the given sides over inherited Insets, so unset values fall through at
 * every step.
 */
package com.inet.docx.document.elements.style;

import com.inet.docx.document.utilities.Util;

import java.awt.Insets;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblCellMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;

final class CellMargin
{
  /**
   * Each side is null when absent from its source, which lets merge and resolve fall through to
   * other values.
   */
  private final Integer top;
  private final Integer left;
  private final Integer bottom;
  private final Integer right;

  private CellMargin( Integer top, Integer left, Integer bottom, Integer right )
  {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }

  static CellMargin from( CTTblCellMar source )
  {
    if( source == null )
      return null;
    // The start element is preferred over left and end over right; when start is present, left is
    // ignored.
    return new CellMargin(
                           valueOf( source.getTop() ),
                           logicalOrPhysical( source.getStart(), source.getLeft() ),
                           valueOf( source.getBottom() ),
                           logicalOrPhysical( source.getEnd(), source.getRight() ) );
  }

  static CellMargin from( CTTcMar source )
  {
    if( source == null )
      return null;
    return new CellMargin(
                           valueOf( source.getTop() ),
                           logicalOrPhysical( source.getStart(), source.getLeft() ),
                           valueOf( source.getBottom() ),
                           logicalOrPhysical( source.getEnd(), source.getRight() ) );
  }

  /**
   * For each side the primary value wins where set; a null argument returns the other object
   * unchanged.
   */
  static CellMargin merge( CellMargin primary, CellMargin secondary )
  {
    if( primary == null )
      return secondary;
    if( secondary == null )
      return primary;
    return new CellMargin(
                           first( primary.top, secondary.top ),
                           first( primary.left, secondary.left ),
                           first( primary.bottom, secondary.bottom ),
                           first( primary.right, secondary.right ) );
  }

  /**
   * Works on a copy of inherited (or zero insets), so the caller's Insets is never altered.
   * Example: inherited top 10, left 20, bottom 10, right 20 with only left 108 set gives 10, 108,
   * 10, 20.
   */
  Insets resolve( Insets inherited )
  {
    Insets result = inherited != null ? (Insets)inherited.clone() : new Insets( 0, 0, 0, 0 );
    if( top != null )
      result.top = top.intValue();
    if( left != null )
      result.left = left.intValue();
    if( bottom != null )
      result.bottom = bottom.intValue();
    if( right != null )
      result.right = right.intValue();
    return result;
  }

  private static Integer first( Integer primary, Integer secondary )
  {
    return primary != null ? primary : secondary;
  }

  private static Integer logicalOrPhysical( CTTblWidth logical, CTTblWidth physical )
  {
    return logical != null ? valueOf( logical ) : valueOf( physical );
  }

  private static Integer valueOf( CTTblWidth width )
  {
    // A missing width stays null, meaning unset, rather than becoming zero.
    return width == null ? null : Integer.valueOf( Util.getValueFromWidth( width ) );
  }
}
