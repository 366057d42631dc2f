/*
 * Records where a table cell was split across pages: the element inside the cell where painting
 * stopped, the break detail of a nested table or a paragraph, and a content flag. Each constructor
 * fills only one of the two break fields. Equality compares the element by identity and the break
 * details with their own equals.
 */
package com.inet.docx.view.table;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.table.TableData;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;

/**
 * Split point for a partially painted table cell.
 */
public class CellPageBreakPosition {

  public enum BreakType {
    Table,
    Paragraph
  }

  private ParagraphPageBreakPosition paraBreak;

  private TablePageBreakPosition tableBreak;

  private DocumentElement breakElement;

  /**
   * Caller-supplied flag that takes part in both equality and the hash.
   */
  private boolean cellHasContent;

  /**
   * Split inside a nested table.
   */
  public CellPageBreakPosition( TableData breakElement, TablePageBreakPosition tablePageBreak, boolean cellHasContent ) {
    this.tableBreak = tablePageBreak;
    this.breakElement = breakElement;
    this.cellHasContent = cellHasContent;
  }

  /**
   * Split inside a paragraph.
   */
  public CellPageBreakPosition( ParagraphData breakElement, ParagraphPageBreakPosition paraBreak, boolean cellHasContent ) {
    this.paraBreak = paraBreak;
    this.breakElement = breakElement;
    this.cellHasContent = cellHasContent;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof CellPageBreakPosition) ) {
      return false;
    }
    CellPageBreakPosition other = (CellPageBreakPosition)obj;
    // The element is compared with ==, so two positions are equal only for the same element
    // instance, which matches identityHashCode in hashCode.
    return other.cellHasContent == cellHasContent
        && other.breakElement == breakElement
        && (paraBreak != null ? paraBreak.equals( other.paraBreak ) : other.paraBreak == null )
        && (tableBreak != null ? tableBreak.equals( other.tableBreak ) : other.tableBreak == null );
  }

  @Override
  public int hashCode() {
    // Uses only element identity and the flag; the break details are left out, which stays
    // consistent because equal positions share both.
    return 31 * System.identityHashCode( breakElement ) + (cellHasContent ? 1 : 0);
  }

  public BreakType getCellBreakType() {
    // A table-split position built with a null tablePageBreak reports Paragraph here.
    return tableBreak != null ? BreakType.Table : BreakType.Paragraph;
  }

  public DocumentElement getBreakElement() {
    return breakElement;
  }

  public ParagraphPageBreakPosition getParagraphBreakInfo() {
    return paraBreak;
  }

  public TablePageBreakPosition getTableBreakInfo() {
    return tableBreak;
  }

  public boolean isCellHasContent() {
    return cellHasContent;
  }

  @Override
  public String toString() {
    return "CellBreak: " + getCellBreakType() + " " + breakElement;
  }
}
