package com.inet.docx.document.table;

import com.inet.docx.document.DocumentProperties;

import org.apache.poi.xwpf.usermodel.XWPFTable;

/**
 * Reads OOXML table definitions from POI.
 */
public class TableFactory {

    /**
     * Creates a render independent table definition for one OOXML table.
     *
     * @param xwpfTable      table to analyze
     * @param docProperties  document default styles
     * @return the table definition
     */
    public static TableData readTable(XWPFTable xwpfTable, DocumentProperties docProperties) {
        // Public entry point; all reading is done by TableDefinitionReader.
        return TableDefinitionReader.readTable(xwpfTable, docProperties);
    }
}
