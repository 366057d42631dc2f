/*
 * Records where a table splits across pages: the split row with one cell break position per
 * column, or, via the no-argument constructor, a marker that the table restarts on the next page.
 * Columns are filled with setBreak and read with getCellBreak.
 */
package com.inet.docx.view.table;

import com.inet.docx.document.utilities.Util;

import java.util.Arrays;

public class TablePageBreakPosition {

  private int breakRow;

  private CellPageBreakPosition[] breakPoints;

  /**
   * Only the no-argument constructor sets this, leaving breakPoints null and breakRow 0.
   */
  private boolean restartOnNextPage;

  public TablePageBreakPosition( int numberOfColumns, int breakRow ) {
    breakPoints = new CellPageBreakPosition[numberOfColumns];
    this.breakRow = breakRow;
  }

  public TablePageBreakPosition() {
    restartOnNextPage = true;
  }

  /**
   * Both indexes are inclusive: a cell spanning columns 2 to 4 fills slots 2, 3 and 4.
   */
  public void setBreak( int fromCellIndex, int toCellIndex, CellPageBreakPosition breakPos ) {
    for( int c = fromCellIndex; c <= toCellIndex; c++ ) {
      breakPoints[c] = breakPos;
    }
  }

  public CellPageBreakPosition getCellBreak( int index ) {
    if( breakPoints != null && breakPoints.length > index ) {
      return breakPoints[index];
    }
    if( breakPoints != null ) {
      Util.LOGGER.debug( "Wrong index of cellbreak. Not enought breakPoints available."
          + " The current lenght is " + breakPoints.length + " and it was looking for " + index );
    }
    return null;
  }

  public boolean isRestartOnNextPage() {
    return restartOnNextPage;
  }

  public boolean hasDisplayableContent() {
    // Checked first because a restart marker has no breakPoints array.
    if( restartOnNextPage ) {
      return false;
    }
    for( int i = 0; i < breakPoints.length; i++ ) {
      CellPageBreakPosition cellBreak = breakPoints[i];
      if( cellBreak != null && cellBreak.isCellHasContent() ) {
        return true;
      }
    }
    return false;
  }

  public int getBreakRow() {
    return breakRow;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !( obj instanceof TablePageBreakPosition ) ) {
      return false;
    }
    TablePageBreakPosition other = (TablePageBreakPosition)obj;
    return other.breakRow == breakRow && Arrays.equals( breakPoints, other.breakPoints );
  }

  @Override
  public int hashCode() {
    // Hashing breakRow alone keeps equal objects on equal hash codes.
    return breakRow;
  }

  @Override
  public String toString() {
    return "TableBreak: " + breakRow + " " + hasDisplayableContent();
  }

}
