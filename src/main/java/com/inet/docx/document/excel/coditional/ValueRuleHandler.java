/*
 * Marks visible cells whose value compares to one or two rule operands with the operator
 * greaterThan, lessThan, between or equal. Each operand string is turned into a
 * CellAddressAndValue without an address once per evaluation: numeric when it parses as a double,
 * text otherwise. Every visible cell is then compared with CellAddressAndValue.VALUE_COMPARATOR.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.excel.WorkbookAnalyzer.IndexSizeAndStyle;
import com.inet.docx.document.utilities.Util;

import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;

public class ValueRuleHandler extends FormatingHandler
{

  private List<String> formulas;

  private String operator;

  protected ValueRuleHandler( int priority,
                              ConditionalFormatingHandler formatingHandler,
                              CTDxf dfx,
                              String operator,
                              List<String> formulas )
  {
    super( priority, formatingHandler, dfx );
    this.formulas = formulas;
    this.operator = operator;
  }

  @Override
  protected void checkValues( List<CellAddressAndValue> cellValues, IndexSizeAndStyle[] rows, IndexSizeAndStyle[] columns )
  {
    checkVisibleValues( cellValues, WorkbookAnalyzer.visibleCells( rows, columns ) );
  }

  @Override
  void checkVisibleValues( List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells )
  {
    // The formula list needs at least one entry. The second is read only when present and is used
    // only by between.
    CellAddressAndValue firstCompare = getCompareValue( formulas.get( 0 ) );
    CellAddressAndValue secondCompare = formulas.size() > 1 ? getCompareValue( formulas.get( 1 ) ) : null;

    for( CellAddressAndValue cav : cellValues )
    {
      if( visibleCells.test( cav.getAddress() )
          && isAffectedByCondition( cav, firstCompare, secondCompare ) )
      {
        addAddress( cav.getAddress() );
      }
    }
  }

  private boolean isAffectedByCondition( CellAddressAndValue value,
                                         CellAddressAndValue firstCompare,
                                         CellAddressAndValue secondCompare )
  {
    switch( operator )
    {
      case "greaterThan":
        // The operand is passed first: greaterThan marks value 7 against operand 5, because
        // compare(5, 7) < 0.
        return CellAddressAndValue.VALUE_COMPARATOR.compare( firstCompare, value ) < 0;
      case "lessThan":
        return CellAddressAndValue.VALUE_COMPARATOR.compare( firstCompare, value ) > 0;
      // Both bounds are inclusive: with operands 3 and 8, the values 3 and 8 both match.
      case "between":
        return CellAddressAndValue.VALUE_COMPARATOR.compare( firstCompare, value ) <= 0
               && CellAddressAndValue.VALUE_COMPARATOR.compare( secondCompare, value ) >= 0;
      case "equal":
        return CellAddressAndValue.VALUE_COMPARATOR.compare( firstCompare, value ) == 0;
      default:
        // An unknown operator is logged once for each compared cell and marks nothing.
        Util.LOGGER.error( "Unhandeld operator: " + operator );
    }
    return false;
  }

  private static CellAddressAndValue getCompareValue( String stringValue )
  {
    try
    {
      // A string such as "5" becomes the number 5.0; anything that fails to parse, such as "abc",
      // is kept as text.
      Double value = new Double( stringValue );
      return new CellAddressAndValue( null, value );
    }
    catch( Exception ex )
    {
      return new CellAddressAndValue( null, stringValue );
    }
  }

}
