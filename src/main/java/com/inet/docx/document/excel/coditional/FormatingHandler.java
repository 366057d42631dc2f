/*
 * Base of the conditional formatting rules. A subclass first evaluates the cell values in
 * checkValues or checkVisibleValues and marks each matching address through addAddress.
 * Afterwards, handleFormating is asked for each rendered cell whether its address was marked. For
 * a marked cell, the stored differential format (font parts, borders, pattern fill background) is
 * copied into the cell's style, but only for the parts an UpdateValueController does not yet
 * report as set. So when several rules reach one cell, the rule applied first keeps each part.
 * Theme and indexed color tables come from the ConditionalFormatingHandler given to the
 * constructor and are used to resolve colors.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.elements.style.CellBorder;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.excel.WorkbookAnalyzer.IndexSizeAndStyle;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTBorderPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFill;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STBorderStyle;

public abstract class FormatingHandler
{
  private ThemesTable themesTable;

  private IndexedColorMap indexedColorMap;

  /**
   * Differential format of the rule. When it is null, a matched cell keeps its style and only the
   * stop-if-true result is reported.
   */
  private CTDxf format;

  private int priority;

  private boolean stopIfTrue;

  /**
   * Addresses marked by the evaluation; because this is a set, marking the same cell twice has no
   * extra effect. It stays empty until an evaluation method has run, so handleFormating finds no
   * match before that.
   */
  private HashSet<CellAddress> toHandle;

  protected FormatingHandler( int priority, ConditionalFormatingHandler formatingHandler, CTDxf format )
  {
    this.priority = priority;

    this.format = format;
    this.themesTable = formatingHandler.getThemesTable();
    this.indexedColorMap = formatingHandler.getIndexedColorMap();
    this.toHandle = new HashSet<CellAddress>();
  }

  /**
   * Make Rule dependent checks and add marks the Address in toHandle, if they are affected by a condition.
   * 
   * @param cellValues the values of the visible Cells, ordered from smallest value to highest.
   */
  protected abstract void checkValues( List<CellAddressAndValue> cellValues, IndexSizeAndStyle[] rows,
                                       IndexSizeAndStyle[] columns );

  /**
   * Variant of {@link #checkValues} with an already resolved visibility predicate. The default implementation
   * throws an UnsupportedOperationException, rules that support it override this method.
   */
  void checkVisibleValues( List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells )
  {
    // PeriodHandler, TopPercentHandler and ValueRuleHandler override this and route their
    // checkValues through it with a predicate built from rows and columns.
    throw new UnsupportedOperationException( "Rule does not support visible-slice evaluation" );
  }

  protected void addAddress( CellAddress cellAddress )
  {
    toHandle.add( cellAddress );
  }

  public int getPriority()
  {
    return priority;
  }

  protected boolean isStopIfTrue()
  {
    return stopIfTrue;
  }

  protected void setStopIfTrue( boolean stopIfTrue )
  {
    this.stopIfTrue = stopIfTrue;
  }

  /**
   * Apply the saved format, if a condition affects the cell and it is not updated yet.
   *
   * @param tc        the cell with style information
   * @param updateFlags the flags of the style parts that are already set
   */
  protected void handleValueConditions( TableCell tc, UpdateValueController updateFlags )
  {
    if( format != null )
    {
      if( format.isSetFont() )
      {
        CTFont ctF = format.getFont();

        RunRenderInformations rri = tc.getCellStyle().getFontStyle().getTextRenderInformations();

        // Each font part is written only when no earlier rule has set it. The handle methods
        // return whether they changed the run, and that result becomes the flag, so a format
        // without a color, for example, leaves the foreground flag false for a later rule.
        if( !updateFlags.isForegroundSet() )
          updateFlags.setForegroundSet( RunRenderInformations.handleFontColor( rri, ctF, themesTable ) );

        if( !updateFlags.isUnderlineSet() )
          updateFlags.setUnderlineSet( RunRenderInformations.handleUnderline( rri, ctF ) );

        if( !updateFlags.isBoldSet() )
          updateFlags.setBoldSet( RunRenderInformations.handleBold( rri, ctF, null ) );

        if( !updateFlags.isItalicSet() )
          updateFlags.setItalicSet( RunRenderInformations.handleItalic( rri, ctF, null ) );

        if( !updateFlags.isStrikeoutSet() )
          updateFlags.setStrikeoutSet( RunRenderInformations.handleStrikeout( rri, ctF, null ) );
      }
      if( format.isSetBorder() && !updateFlags.isBorderSet() )
      {
        // The border flag is set as soon as the format defines a border element, even if every
        // side is missing, so a later rule cannot add sides to this cell.
        updateFlags.setBorderSet( true );
        CTBorder borders = format.getBorder();
        CellBorder cb = tc.getCellStyle().getBorder();

        LineProperties line;
        line = getBorderLine( borders.getTop() );
        // A side without a definition keeps the cell's existing line for that side.
        if( line != null )
          cb.setTopLine( line );
        line = getBorderLine( borders.getLeft() );
        if( line != null )
          cb.setLeftLine( line );
        line = getBorderLine( borders.getRight() );
        if( line != null )
          cb.setRightLine( line );
        line = getBorderLine( borders.getBottom() );
        if( line != null )
          cb.setBottomLine( line );
      }
      if( format.isSetFill() && !updateFlags.isBackgroundSet() )
      {
        CTFill fill = format.getFill();
        if( fill.isSetPatternFill() )
        {
          // Only the pattern fill's background color is used. Without it the background flag stays
          // unset and a later rule may still set the background.
          CTColor fCol = fill.getPatternFill().getBgColor();
          if( fCol != null )
          {
            Color bg = Util.convertCtColor( fCol, themesTable );
            tc.getCellStyle().setCellBackground( bg );
            updateFlags.setBackgroundSet( true );
          }
        }
      }
    }
  }

  private LineProperties getBorderLine( CTBorderPr borderDef )
  {
    if( borderDef != null )
    {
      STBorderStyle.Enum ptrn = borderDef.getStyle();
      // Shifts the one-based schema enum value to the zero-based code that BorderStyle.valueOf
      // expects, so the schema's first value, none, becomes code 0.
      BorderStyle bStyle = BorderStyle.valueOf( (short)(ptrn.intValue() - 1) );
      XSSFColor xColor = XSSFColor.from( borderDef.getColor(), indexedColorMap );
      return WorkbookAnalyzer.convertLineStyle( bStyle, xColor );
    }
    return null;
  }

  protected static boolean isInDisplayedRange( IndexSizeAndStyle[] rows,
                                                      IndexSizeAndStyle[] columns,
                                                      CellAddress cellAddress )
  {
    // Builds the visibility predicate from rows and columns on each call and tests only this one
    // address against it.
    return WorkbookAnalyzer.visibleCells( rows, columns ).test( cellAddress );
  }

  public boolean handleFormating( TableCell tc, CellAddress cellAddress, UpdateValueController updateController )
  {
    // Returns stopIfTrue only for a marked cell; an unmarked cell always yields false and keeps
    // its style untouched.
    if( toHandle.contains( cellAddress ) )
    {
      handleValueConditions( tc, updateController );
      return stopIfTrue;
    }
    return false;
  }
}
