package com.inet.docx.document.table;

import com.inet.docx.document.utilities.Util;

import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;

/**
 * Detects rows that Word repeats as table headers across page breaks.
 */
final class RepeatingHeaderDetector {

  private RepeatingHeaderDetector() {
    // utility class
  }

  /**
   * Counts the leading rows that Word repeats as headers.
   *
   * @param rows visible source rows in document order
   * @return repeated header row count
   */
  static int count( List<XWPFTableRow> rows ) {
    int repeatLines = 0;
    for( XWPFTableRow row : rows ) {
      boolean repeat = false;
      CTRow rowProperties = row.getCtRow();
      if( rowProperties.isSetTrPr() ) {
        CTTrPr tableRowProperties = rowProperties.getTrPr();
        List<CTOnOff> tableHeaderList = tableRowProperties.getTblHeaderList();
        if( !tableHeaderList.isEmpty() ) {
          // When tblHeader is repeated in a row, the last definition wins.
          CTOnOff repeatingHeader = TablePropertyResolver.getLastDefinition( tableHeaderList );
          // A tblHeader with no val counts as on.
          repeat = repeatingHeader.isSetVal() ? Util.getBool( repeatingHeader.getVal() ) : true;
        }
      }
      // Counting stops at the first row that is not a header. Rows flagged yes, yes, no, yes give
      // 2.
      if( !repeat ) {
        break;
      }
      repeatLines++;
    }
    return repeatLines;
  }
}
