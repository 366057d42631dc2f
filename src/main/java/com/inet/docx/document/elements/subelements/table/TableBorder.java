package com.inet.docx.document.elements.subelements.table;

import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.HashMap;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;

/**
 * A sub element from @TableData <br>
 * Hold the borders of the table
 */
public class TableBorder extends BorderLines
{
  /**
   * A null logicalStart or logicalEnd means the side was not given. The rendered left and right
   * lines are derived from the four horizontal fields by applyHorizontalBorders, which must run
   * again after any of them changes.
   */
  private LineProperties insideHorizontal;

  private LineProperties insideVertical;

  private LineProperties physicalLeft;

  private LineProperties physicalRight;

  private LineProperties logicalStart;

  private LineProperties logicalEnd;

  /**
   * All lines are empty and the logical sides are null, so the rendered left and right lines are
   * empty as well.
   */
  private TableBorder()
  {
    this.physicalLeft = LineProperties.EMPTY_LINE;
    this.physicalRight = LineProperties.EMPTY_LINE;
    setTopLine( LineProperties.EMPTY_LINE );
    setBottomLine( LineProperties.EMPTY_LINE );
    insideHorizontal = LineProperties.EMPTY_LINE;
    insideVertical = LineProperties.EMPTY_LINE;
    applyHorizontalBorders( false );
  }

  /**
   * create the borders from the xml
   *
   * @param tableBorders
   *            the xml src for the border.
   * @param themeColors
   *            the theme colors.
   */
  public TableBorder( CTTblBorders tableBorders, HashMap<String, Color> themeColors )
  {
    this( tableBorders, themeColors, false );
  }

  /**
   * creates borders from xml for the requested text direction.
   *
   * @param tableBorders
   *            the xml table borders.
   * @param themeColors
   *            the theme colors.
   * @param bidiVisual
   *            {@code true} for a right-to-left/visual table layout.
   */
  public TableBorder( CTTblBorders tableBorders, HashMap<String, Color> themeColors, boolean bidiVisual )
  {
    // Null is kept for missing sides, so "not given" stays distinct from an explicit line and the
    // logical sides can decide precedence. Top, bottom and inside lines always go through Util.
    this.physicalLeft = getOptionalLine( tableBorders.getLeft(), themeColors );
    this.physicalRight = getOptionalLine( tableBorders.getRight(), themeColors );
    this.logicalStart = getOptionalLine( tableBorders.getStart(), themeColors );
    this.logicalEnd = getOptionalLine( tableBorders.getEnd(), themeColors );
    setTopLine( Util.getLinePropertiesFromBorder( tableBorders.getTop(), themeColors ) );
    setBottomLine( Util.getLinePropertiesFromBorder( tableBorders.getBottom(), themeColors ) );
    setInsideHorizontal( Util.getLinePropertiesFromBorder( tableBorders.getInsideH(), themeColors ) );
    setInsideVertical( Util.getLinePropertiesFromBorder( tableBorders.getInsideV(), themeColors ) );
    // This must run after all four horizontal sides are assigned.
    applyHorizontalBorders( bidiVisual );
  }

  public LineProperties getInsideHorizontal()
  {
    return insideHorizontal;
  }

  public LineProperties getInsideVertical()
  {
    return insideVertical;
  }

  public void setInsideHorizontal( LineProperties insideHorizontal )
  {
    this.insideHorizontal = insideHorizontal;
  }

  public void setInsideVertical( LineProperties insideVertical )
  {
    this.insideVertical = insideVertical;
  }

  /**
   * Merge the given borders of the xml with the current borders.
   *
   * @param tableBorders
   *            the xml table borders.
   * @param themeColors
   *            the theme colors.
   * @return the border for the table.
   */
  public TableBorder mergeBorders( CTTblBorders tableBorders, HashMap<String, Color> themeColors )
  {
    // This overload always resolves left-to-right. Without XML it still returns a new object,
    // never this one.
    if( tableBorders == null )
    {
      return forBidiVisual( false );
    }

    TableBorder mergedBorders = new TableBorder();
    mergedBorders.physicalLeft = mergeLine( tableBorders.getLeft(), physicalLeft, themeColors );
    mergedBorders.physicalRight = mergeLine( tableBorders.getRight(), physicalRight, themeColors );
    // Each logical side is merged on its own. The rendered sides are decided again afterwards, so
    // a start line inherited from this border can still beat a new physical left.
    mergedBorders.logicalStart = mergeLine( tableBorders.getStart(), logicalStart, themeColors );
    mergedBorders.logicalEnd = mergeLine( tableBorders.getEnd(), logicalEnd, themeColors );
    mergeVerticalAndInsideBorders( mergedBorders, tableBorders, themeColors );
    mergedBorders.applyHorizontalBorders( false );
    return mergedBorders;
  }

  /**
   * Merges cell borders while applying logical leading/trailing precedence for the current text direction.
   *
   * @param tableBorders
   *            the direct cell borders.
   * @param themeColors
   *            the theme colors.
   * @param bidiVisual
   *            {@code true} for a right-to-left/visual table layout.
   * @return the resolved cell borders.
   */
  public TableBorder mergeBorders( CTTblBorders tableBorders, HashMap<String, Color> themeColors, boolean bidiVisual )
  {
    if( tableBorders == null )
    {
      return forBidiVisual( bidiVisual );
    }

    // The inherited borders are resolved for the same direction, so their left and right lines are
    // already the rendered sides.
    TableBorder inherited = forBidiVisual( bidiVisual );
    TableBorder mergedBorders = new TableBorder();
    LineProperties cellLeft = getHorizontalOverride( tableBorders, themeColors, bidiVisual, true );
    LineProperties cellRight = getHorizontalOverride( tableBorders, themeColors, bidiVisual, false );
    // The logical sides stay null in the result, so the resolved physical sides are final. For
    // example, with RTL and a cell that has only start S: the left edge finds no end and no left
    // and falls back to the inherited left, while the right edge gets S.
    mergedBorders.physicalLeft = cellLeft != null ? cellLeft : inherited.getLeftLine();
    mergedBorders.physicalRight = cellRight != null ? cellRight : inherited.getRightLine();
    mergeVerticalAndInsideBorders( mergedBorders, tableBorders, themeColors );
    mergedBorders.applyHorizontalBorders( bidiVisual );
    return mergedBorders;
  }

  private void mergeVerticalAndInsideBorders( TableBorder target, CTTblBorders src,
          HashMap<String, Color> themeColors )
  {
    // Values come from src when present, otherwise from this border (the receiver), not from
    // target.
    CTBorder border = src.getTop();
    target.setTopLine( border != null ? Util.getLinePropertiesFromBorder( border, themeColors ) : getTopLine() );
    border = src.getBottom();
    target.setBottomLine( border != null ? Util.getLinePropertiesFromBorder( border, themeColors ) : getBottomLine() );
    border = src.getInsideV();
    target.insideVertical = border != null ? Util.getLinePropertiesFromBorder( border, themeColors ) : insideVertical;
    border = src.getInsideH();
    target.insideHorizontal = border != null ? Util.getLinePropertiesFromBorder( border, themeColors )
            : insideHorizontal;
  }

  /**
   * Logical cell borders override physical ones at the same visual edge.
   */
  private static LineProperties getHorizontalOverride( CTTblBorders src, HashMap<String, Color> themeColors,
          boolean bidiVisual, boolean leftSide )
  {
    CTBorder direct = leftSide ? src.getLeft() : src.getRight();
    // The left edge reads end in RTL and start otherwise; the right edge does the opposite. A
    // logical line wins over a direct one on the same edge.
    CTBorder logical = leftSide ? (bidiVisual ? src.getEnd() : src.getStart() )
            : (bidiVisual ? src.getStart() : src.getEnd() );
    CTBorder border = logical != null ? logical : direct;
    return border != null ? Util.getLinePropertiesFromBorder( border, themeColors ) : null;
  }

  /**
   * Returns a copy whose physical left/right properties are resolved for the requested text direction.
   *
   * @param bidiVisual
   *            {@code true} for a right-to-left/visual table layout.
   * @return the bidi-visual border snapshot.
   */
  public TableBorder forBidiVisual( boolean bidiVisual )
  {
    // Only references are copied, so the LineProperties instances are shared with this border.
    TableBorder result = new TableBorder();
    result.physicalLeft = physicalLeft;
    result.physicalRight = physicalRight;
    result.logicalStart = logicalStart;
    result.logicalEnd = logicalEnd;
    result.setTopLine( getTopLine() );
    result.setBottomLine( getBottomLine() );
    result.insideHorizontal = insideHorizontal;
    result.insideVertical = insideVertical;
    result.applyHorizontalBorders( bidiVisual );
    return result;
  }

  private static LineProperties mergeLine( CTBorder border, LineProperties current,
          HashMap<String, Color> themeColors )
  {
    return border != null ? Util.getLinePropertiesFromBorder( border, themeColors ) : current;
  }

  private static LineProperties getOptionalLine( CTBorder border, HashMap<String, Color> themeColors )
  {
    return border != null ? Util.getLinePropertiesFromBorder( border, themeColors ) : null;
  }

  /**
   * Logical start/end take precedence over physical left/right. In RTL this swaps the rendered physical sides.
   */
  private void applyHorizontalBorders( boolean bidiVisual )
  {
    // For example, in LTR with left A and start S the result is left S. In RTL with start S and
    // end E the result is left E and right S.
    LineProperties left = physicalLeft;
    LineProperties right = physicalRight;
    if( logicalStart != null )
    {
      if( bidiVisual )
      {
        right = logicalStart;
      }
      else
      {
        left = logicalStart;
      }
    }
    if( logicalEnd != null )
    {
      if( bidiVisual )
      {
        left = logicalEnd;
      }
      else
      {
        right = logicalEnd;
      }
    }
    setLeftLine( left );
    setRightLine( right );
  }

  /**
   * Get a empty {@link TableBorder}.
   *
   * @return a empty {@link TableBorder}.
   */
  public static TableBorder getDefaultBorders()
  {
    TableBorder tableBorder = new TableBorder();
    return tableBorder;
  }
}
