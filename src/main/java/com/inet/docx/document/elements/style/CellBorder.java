/*
 * Models the borders of one table cell: four sides plus two diagonals, built from cell XML
 * borders, from a table's inside borders, or from explicit lines. The left and right edges are
 * stored twice, as physical lines (left/right elements) and logical lines (start/end elements).
 * applyHorizontalBorders derives the visible left and right from them according to bidiVisual, and
 * a logical line wins over the physical one. The merge methods and the fallback constructor layer
 * cell borders over table borders, treating null (and, in merge, EMPTY_LINE) as unset. The
 * overridden side setters clear the logical line currently mapped to that edge.
 */
package com.inet.docx.document.elements.style;

import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.HashMap;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;

/**
 * This class represents the borders of a table cell
 */
public class CellBorder extends BorderLines
{
  /**
   * Represents no border
   */
  public static final CellBorder NO_BORDER = new CellBorder( LineProperties.EMPTY_LINE );

  /**
   * 
   * The top left to bottom right line
   */
  private LineProperties topLeft2BottomRightLine;

  /**
   * The top right to bottom left line
   */
  private LineProperties topRight2BottomLeftLine;

  /**
   * Line from the left element; it shows on the left edge only when no logical line maps there.
   */
  private LineProperties physicalLeft;

  private LineProperties physicalRight;

  private LineProperties logicalStart;

  private LineProperties logicalEnd;

  /**
   * Whether start maps to the right edge; it decides how logical lines resolve and which one the
   * side setters clear.
   */
  private boolean bidiVisual;

  /**
   * Creates a CellBorder from a TableBorder
   * 
   * @param tableBorder itsTableBorder
   */
  protected CellBorder( TableBorder tableBorder )
  {
    // The table's inside horizontal line becomes top and bottom, and its inside vertical line
    // becomes left and right; the diagonals stay null.
    setTopLine( tableBorder.getInsideHorizontal() );
    setLeftLine( tableBorder.getInsideVertical() );
    setRightLine( tableBorder.getInsideVertical() );
    setBottomLine( tableBorder.getInsideHorizontal() );
  }

  /**
   * Left-to-right conversion in which omitted sides are passed to Util as null rather than kept as
   * null.
   */
  protected CellBorder( CTTcBorders cellBorder, HashMap<String, Color> themeColors )
  {
    this( cellBorder, themeColors, false );
  }

  protected CellBorder( CTTcBorders cellBorder, HashMap<String, Color> themeColors, boolean bidiVisual )
  {
    this( cellBorder, themeColors, bidiVisual, false );
  }

  /**
   * With preserveOmittedSides true, absent elements stay null so a caller can fill them from
   * another source.
   */
  private CellBorder( CTTcBorders cellBorder, HashMap<String, Color> themeColors, boolean bidiVisual,
                      boolean preserveOmittedSides )
  {
    // Top left to bottom right line
    setTopLeft2BottomRightLine( getLine( cellBorder.getTl2Br(), themeColors, preserveOmittedSides ) );
    // Top right to bottom left line
    setTopRight2BottomLeftLine( getLine( cellBorder.getTr2Bl(), themeColors, preserveOmittedSides ) );

    // Assigned directly rather than through setLeftLine or setRightLine, which would clear the
    // logical lines.
    physicalLeft = getLine( cellBorder.getLeft(), themeColors, preserveOmittedSides );
    physicalRight = getLine( cellBorder.getRight(), themeColors, preserveOmittedSides );
    // Start and end always keep an omission as null, because a null logical line is what lets the
    // physical side show through selectLogicalLine.
    logicalStart = getLine( cellBorder.getStart(), themeColors, true );
    logicalEnd = getLine( cellBorder.getEnd(), themeColors, true );

    // other lines
    setTopLine( getLine( cellBorder.getTop(), themeColors, preserveOmittedSides ) );
    setBottomLine( getLine( cellBorder.getBottom(), themeColors, preserveOmittedSides ) );

    // Must run last, since it derives the visible left and right from the four stored lines.
    applyHorizontalBorders( bidiVisual );
  }

  /**
   * initializes a CellBorder with explicit LineProperties.
   */
  public CellBorder( LineProperties topLine, LineProperties leftLine, LineProperties bottomLine,
                     LineProperties rightLine )
  {
    // Goes through the overridden setters while bidiVisual is still false, so logicalStart and
    // logicalEnd end up null and the instance holds only physical lines.
    setLeftLine( leftLine );
    setRightLine( rightLine );
    setTopLine( topLine );
    setBottomLine( bottomLine );
  }

  public CellBorder( CellBorder tableCellBorders, CTTcBorders cellBorder, HashMap<String, Color> themeColors )
  {
    this( tableCellBorders, cellBorder, themeColors, false );
  }

  /**
   * Cell XML borders whose gaps are filled from table-level borders.
   */
  public CellBorder( CellBorder tableCellBorders, CTTcBorders cellBorder, HashMap<String, Color> themeColors,
                     boolean bidiVisual )
  {
    // Passes true so omitted sides come back null and can be told apart from sides given in the
    // XML.
    this( cellBorder, themeColors, bidiVisual, true );

    // Only sides still null after conversion are taken from tableCellBorders; a side present in
    // the cell XML wins.
    if( tableCellBorders != null )
    {
      if( getTopLine() == null )
        setTopLine( tableCellBorders.getTopLine() );

      // A null left here means both the logical and the physical line for this edge were absent,
      // so the setter's clearing of the logical line loses nothing.
      if( getLeftLine() == null )
        setLeftLine( tableCellBorders.getLeftLine() );

      if( getBottomLine() == null )
        setBottomLine( tableCellBorders.getBottomLine() );

      if( getRightLine() == null )
        setRightLine( tableCellBorders.getRightLine() );

      if( getTopRight2BottomLeftLine() == null )
        setTopRight2BottomLeftLine( tableCellBorders.getTopRight2BottomLeftLine() );

      if( getTopLeft2BottomRightLine() == null )
        setTopLeft2BottomRightLine( tableCellBorders.getTopLeft2BottomRightLine() );
    }
  }

  /**
   * Returns a copy whose physical left and right are the lines resolved for the given direction;
   * the copy keeps no logical lines. Example: logicalStart A, physicalLeft B, physicalRight C and
   * no logicalEnd gives left B and right A for true, and left A and right C for false.
   */
  public CellBorder forBidiVisual( boolean bidiVisual )
  {
    LineProperties left = bidiVisual ? selectLogicalLine( logicalEnd, physicalLeft )
                        : selectLogicalLine( logicalStart, physicalLeft );
    LineProperties right = bidiVisual ? selectLogicalLine( logicalStart, physicalRight )
                         : selectLogicalLine( logicalEnd, physicalRight );
    CellBorder result = new CellBorder( getTopLine(), left, getBottomLine(), right );
    result.setTopLeft2BottomRightLine( getTopLeft2BottomRightLine() );
    result.setTopRight2BottomLeftLine( getTopRight2BottomLeftLine() );
    result.bidiVisual = bidiVisual;
    return result;
  }

  private static LineProperties selectLogicalLine( LineProperties logical, LineProperties physical )
  {
    return logical != null ? logical : physical;
  }

  private static LineProperties getLine( CTBorder border, HashMap<String, Color> themeColors,
                                         boolean preserveOmission )
  {
    // A missing element yields null only when omission is preserved; otherwise the null is handed
    // to Util for its default line.
    if( border == null && preserveOmission )
      return null;

    return Util.getLinePropertiesFromBorder( border, themeColors );
  }

  protected CellBorder( LineProperties line )
  {
    setTopLine( line );
    setLeftLine( line );
    setBottomLine( line );
    setRightLine( line );
  }

  /**
   * An explicit left line replaces the logical line mapped to the left edge (end in bidi, start
   * otherwise); if that line were not cleared, the next applyHorizontalBorders would put it back.
   */
  @Override
  public void setLeftLine( LineProperties leftLine )
  {
    physicalLeft = leftLine;
    if( bidiVisual )
      logicalEnd = null;
    else
      logicalStart = null;
    super.setLeftLine( leftLine );
  }

  /**
   * Mirror of setLeftLine: it clears start in bidi and end otherwise.
   */
  @Override
  public void setRightLine( LineProperties rightLine )
  {
    physicalRight = rightLine;
    if( bidiVisual )
      logicalStart = null;
    else
      logicalEnd = null;
    super.setRightLine( rightLine );
  }

  /**
   * @return the topLeft2BottomRight
   */
  public LineProperties getTopLeft2BottomRightLine()
  {
    return topLeft2BottomRightLine;
  }

  /**
   * Sets the top Left 2 Bottom Right line
   * 
   * @param topLeft2BottomRightLine topLeft2BottomRightLine to set
   */
  public void setTopLeft2BottomRightLine( LineProperties topLeft2BottomRightLine )
  {
    this.topLeft2BottomRightLine = topLeft2BottomRightLine;
  }

  /**
   * @return the topRight2BottomLeftLine
   */
  public LineProperties getTopRight2BottomLeftLine()
  {
    return topRight2BottomLeftLine;
  }

  /**
   * Sets the top Right 2 Bottom Left line
   * 
   * @param topRight2BottomLeftLine topRight2BottomLeftLine to set
   */
  public void setTopRight2BottomLeftLine( LineProperties topRight2BottomLeftLine )
  {
    this.topRight2BottomLeftLine = topRight2BottomLeftLine;
  }

  /**
   * The constructor runs first and clears the logical lines; they are copied afterwards and the
   * visible sides recomputed, so swapping these steps would lose start and end.
   */
  @Override
  public CellBorder clone()
  {
    CellBorder cb = new CellBorder( getTopLine(), physicalLeft, getBottomLine(), physicalRight );
    cb.logicalStart = logicalStart;
    cb.logicalEnd = logicalEnd;
    cb.applyHorizontalBorders( bidiVisual );
    cb.setTopLeft2BottomRightLine( getTopLeft2BottomRightLine() );
    cb.setTopRight2BottomLeftLine( getTopRight2BottomLeftLine() );

    return cb;
  }

  /**
   * Merges side by side, and a primary line wins unless it is null or EMPTY_LINE. If one argument
   * is null a clone of the other is returned, and null if both are.
   */
  public static CellBorder merge( CellBorder primaryBorders, CellBorder secondaryBorders )
  {
    if( primaryBorders == null )
      return secondaryBorders != null ? secondaryBorders.clone() : null;
    if( secondaryBorders == null )
      return primaryBorders.clone();

    CellBorder mergedBorders = new CellBorder(
                                               selectSourceLine( primaryBorders.getTopLine(), secondaryBorders.getTopLine() ),
                                               selectSourceLine( primaryBorders.physicalLeft, secondaryBorders.physicalLeft ),
                                               selectSourceLine( primaryBorders.getBottomLine(),
                                                                 secondaryBorders.getBottomLine() ),
                                               selectSourceLine( primaryBorders.physicalRight,
                                                                 secondaryBorders.physicalRight ) );
    // The primary's physical line on its start edge (right in bidi, left otherwise) outranks the
    // secondary's logical start. Example: primary left-to-right with physicalLeft P and no logical
    // lines, secondary with logicalStart S: logicalStart becomes P, so the merged left edge shows
    // P, not S.
    LineProperties primaryStartSide = primaryBorders.bidiVisual ? primaryBorders.physicalRight : primaryBorders.physicalLeft;
    LineProperties primaryEndSide = primaryBorders.bidiVisual ? primaryBorders.physicalLeft : primaryBorders.physicalRight;
    mergedBorders.logicalStart = selectSourceLine( primaryBorders.logicalStart,
                                                   selectSourceLine( primaryStartSide, secondaryBorders.logicalStart ) );
    mergedBorders.logicalEnd = selectSourceLine( primaryBorders.logicalEnd,
                                                 selectSourceLine( primaryEndSide, secondaryBorders.logicalEnd ) );
    mergedBorders.setTopLeft2BottomRightLine(
                                              selectSourceLine( primaryBorders.getTopLeft2BottomRightLine(),
                                                                secondaryBorders.getTopLeft2BottomRightLine() ) );
    mergedBorders.setTopRight2BottomLeftLine(
                                              selectSourceLine( primaryBorders.getTopRight2BottomLeftLine(),
                                                                secondaryBorders.getTopRight2BottomLeftLine() ) );

    // The visible sides follow the primary's direction.
    mergedBorders.applyHorizontalBorders( primaryBorders.bidiVisual );
    return mergedBorders;
  }

  private static LineProperties selectSourceLine( LineProperties primary, LineProperties secondary )
  {
    // An identity check, so only the shared EMPTY_LINE instance counts as empty, not an equal
    // copy.
    return primary != null && primary != LineProperties.EMPTY_LINE ? primary : secondary;
  }

  /**
   * Records the direction and writes the resolved lines straight to the base setters, bypassing
   * the overrides so the logical lines are kept.
   */
  private void applyHorizontalBorders( boolean bidiVisual )
  {
    this.bidiVisual = bidiVisual;
    super.setLeftLine( bidiVisual ? selectLogicalLine( logicalEnd, physicalLeft )
            : selectLogicalLine( logicalStart, physicalLeft ) );
    super.setRightLine( bidiVisual ? selectLogicalLine( logicalStart, physicalRight )
            : selectLogicalLine( logicalEnd, physicalRight ) );
  }

  /**
   * The table's inside lines form the primary border, so the cell's lines fill only the sides the
   * table leaves null or EMPTY_LINE; with no cell borders, the table-derived border is returned
   * unmerged.
   */
  public static CellBorder merge( TableBorder tableBorder, CellBorder secondaryBorders )
  {
    if( secondaryBorders == null )
      return new CellBorder( tableBorder );
    return merge( new CellBorder( tableBorder ), secondaryBorders );
  }

}
