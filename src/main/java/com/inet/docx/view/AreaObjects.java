package com.inet.docx.view;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.view.table.TableView;

import java.util.ArrayList;

/**
 * Stores the elements that are positioned relative to the page or bound to paragraphs on that page.
 */
public class AreaObjects
{

  private ArrayList<Drawing> drawings = new ArrayList<>();

  private ArrayList<TableView> tables = new ArrayList<>();

  /**
   * @param drawing the Drawing element to add
   */
  public void addDrawing( Drawing drawing )
  {
    // Null drawings are skipped; addTable has no such check.
    if( drawing != null )
    {
      drawings.add( drawing );
    }
  }

  /**
   * @return the drawing elements
   */
  public ArrayList<Drawing> getDrawingElements()
  {
    // Returns the stored list itself, so changes made by the caller show up in this object.
    return drawings;
  }

  /**
   * @return the table elements
   */
  public ArrayList<TableView> getTableElements()
  {
    return tables;
  }

  /**
   * @param table the TableView to add
   */
  public void addTable( TableView table )
  {
    tables.add( table );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "Drawings " + drawings.size() + " Tables " + tables.size();
  }

}
