/*
 * Holds one cell's address with one value, which is a number, text or boolean, and orders these
 * holders so that numbers come first, then text, then booleans, each ascending. The
 * conditional-format handlers rely on that sorted order.
 */
package com.inet.docx.document.excel.coditional;

import java.util.Comparator;

import org.apache.poi.ss.util.CellAddress;

public class CellAddressAndValue {

  /**
   * The type codes also act as the sort rank between kinds, so their order decides which kind
   * comes first in VALUE_COMPARATOR.
   */
  protected final static int NUMERIC_VALUE_TYPE = 1;

  protected final static int STRING_VALUE_TYPE = 2;

  protected final static int BOOLEAN_VALUE_TYPE = 3;

  private CellAddress address;

  private Double doubleValue;

  private String stringValue;

  private Boolean booleanValue;

  protected CellAddressAndValue(CellAddress address, Double value) {
    this.address = address;
    this.doubleValue = value;
  }

  protected CellAddressAndValue(CellAddress address, String value) {
    this.address = address;
    this.stringValue = value;
  }

  protected CellAddressAndValue(CellAddress address, Boolean value) {
    this.address = address;
    this.booleanValue = value;
  }

  /**
   * Picks the type from the first non-null field. A holder built with a null Double or String
   * falls through, and one with no value at all is reported as boolean.
   */
  private int getType() {
    if(doubleValue != null) {
      return NUMERIC_VALUE_TYPE;
    } else if(stringValue != null) {
      return STRING_VALUE_TYPE;
    } else {
      return BOOLEAN_VALUE_TYPE;
    }
  }

  protected Double getDoubleValue() {
    return doubleValue;
  }

  protected boolean isNumeric(){
    return doubleValue != null;
  }

  protected CellAddress getAddress() {
    return address;
  }

  /**
   * Numbers are rendered with Double.toString, so 12 becomes "12.0" and 0.5 stays "0.5".
   */
  public String valueAsString() {
    if(stringValue != null) {
      return stringValue;
    } else if(doubleValue != null) {
      return doubleValue.toString();
    } else {
      return booleanValue.toString();
    }
  }

  public static final Comparator<CellAddressAndValue> VALUE_COMPARATOR = new Comparator<CellAddressAndValue>() {

    /**
     * Orders by value type (numeric, string, boolean) first, then by value within the same type.
     *
     * @param val1 object to compare
     * @param val2 object to compare
     * @return the type difference if the types differ, otherwise the result of comparing the values
     */
    @Override
    public int compare(CellAddressAndValue val1, CellAddressAndValue val2) {
      if(val1.getType() == val2.getType()) {
        if(val1.getType() == NUMERIC_VALUE_TYPE){
          return val1.doubleValue.compareTo(val2.doubleValue);
        } else if(val1.getType() == STRING_VALUE_TYPE){
          return val1.stringValue.compareTo(val2.stringValue);
        } else {
          return val1.booleanValue.compareTo(val2.booleanValue);
        }
      } else {
        // Different kinds are ordered by the difference of their ranks. For example, a number (1)
        // against a boolean (3) gives -2, so the number sorts first.
        return val1.getType() - val2.getType();
      }
    }

  };

}
