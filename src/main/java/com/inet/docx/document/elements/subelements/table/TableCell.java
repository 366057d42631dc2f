package com.inet.docx.document.elements.subelements.table;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.CellBorder;
import com.inet.docx.document.elements.style.CellStyle;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.ParagraphFactory;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;

/**
 * A subelement from @TableData <br>
 * <hr>
 * One instance of this class exists for every cell of the table, because every cell has its own settings e.g. width,
 * position, borders and color. A cell can span more than one row or column.
 * <hr>
 * @see TableData
 */
public class TableCell
{
  /** Position of the cell */
  private int startColumn;

  /** Position of the cell */
  private int startRow;

  /** End point of the cell */
  private int endColumn;

  /** End point of the cell */
  private int endRow;

  /** width of the cell */
  private int width;

  /** height of the cell */
  private int height;

  private boolean exactHeight;

  private STTextDirection.Enum textDirection;

  /**
   * style of the cell e.g. borders, margins and background
   *
   * @see #getCellStyle()
   */
  private CellStyle style;

  /**
   * Holds the border inherited from the cell style.
   *
   * @see #getInheritedBorder()
   */
  private CellBorder inheritedBorder;

  /**
   * Holds direct border of this cell
   *
   * @see #getDirectBorder()
   */
  private CellBorder directBorder;

  /** Data of the cell e.g. text, graphics and shapes */
  private ArrayList<DocumentElement> docElements;

  /** holds the margin data of the cell */
  private Insets margin;

  /**
   * Create a TableCell with the given position and style.
   *
   * @param table
   *            the data table the cell is a part of.
   * @param startColumn
   *            position of the cell on the table
   * @param startRow
   *            position of the cell on the table
   * @param style
   *            the {@link CellStyle} of the cell.
   */
  public TableCell( TableData table, int startColumn, int startRow, CellStyle style )
  {
    // A new cell covers one column and one row. setEndColumn and setEndRow widen it for merged
    // cells.
    this.endColumn = startColumn;
    this.startColumn = startColumn;
    this.endRow = startRow;
    this.startRow = startRow;
    this.style = style;
    CellBorder border = style.getBorder();
    // The cell keeps a clone of the style's border rather than the style's own instance.
    this.inheritedBorder = border != null ? border.clone() : null;

    margin = style.getMargin();
    if( margin != null )
    {
      // Each negative side is clamped to 0, for example top -5 and left 10 give top 0 and left 10.
      // A new Insets is built, so the style's Insets object is not held by the cell.
      margin = new Insets( Math.max( 0, margin.top ), Math.max( 0, margin.left ), Math.max( 0, margin.bottom ),
              Math.max( 0, margin.right ) );
    }
    else
    {
      margin = new Insets( 0, 0, 0, 0 ); // sets empty margin instead of null
    }
    docElements = new ArrayList<>();
  }

  /**
   * The style is not cloned, it just use the same style.
   *
   * @return the style
   */
  public CellStyle getCellStyle()
  {
    return style;
  }

  /**
   * Returns the inherited border based on the cell style.
   *
   * @return the inheritedBorder
   */
  public CellBorder getInheritedBorder()
  {
    return inheritedBorder;
  }

  /**
   * Sets the inherited border of this cell.
   *
   * @param inheritedBorder
   *            the border
   */
  public void setInheritedBorder( CellBorder inheritedBorder )
  {
    this.inheritedBorder = inheritedBorder;
  }

  /**
   * Returns the direct border, which define by cell
   *
   * @return the directBorder
   */
  public CellBorder getDirectBorder()
  {
    return directBorder;
  }

  /**
   * Sets the direct border of this cell
   *
   * @param directBorder
   *            the object to set
   */
  public void setDirectBorder( CellBorder directBorder )
  {
    this.directBorder = directBorder;
  }

  /**
   * Set the background-color of the cell
   *
   * @param col
   *            new background-color
   */
  public void setBackgroundColor( Color col )
  {
    // The style may be shared with other cells, so it is cloned before the change. Every call
    // clones again.
    style = style.clone();
    style.setCellBackground( col );
  }

  /**
   * Set the end column of the cell on the table
   *
   * @param endColumn
   *            the position of the cell
   */
  public void setEndColumn( int endColumn )
  {
    this.endColumn = endColumn;
  }

  /**
   * Set the end row of the cell on the table
   *
   * @param endRow
   *            the position of the cell
   */
  public void setEndRow( int endRow )
  {
    this.endRow = endRow;
  }

  /**
   * Get the end column of the cell on the table
   *
   * @return the end column of the cell on the table
   */
  public int getEndColumn()
  {
    return endColumn;
  }

  /**
   * Get the end row of the cell on the table
   *
   * @return the end row of the cell on the table
   */
  public int getEndRow()
  {
    return endRow;
  }

  /**
   * Get the start column of the cell on the table
   *
   * @return the start column of the cell on the table
   */
  public int getStartColumn()
  {
    return startColumn;
  }

  /**
   * Get the start row of the cell on the table
   *
   * @return the start row of the cell on the table
   */
  public int getStartRow()
  {
    return startRow;
  }

  /**
   * Add an element to the cell-content. Empty elements are skipped for cells spanning more than one row.
   *
   * @param de
   *            an element from the superclass DocumentElement
   * @see DocumentElement
   */
  public void addElement( DocumentElement de )
  {
    // Empty elements are dropped only when the cell spans several rows. setEndRow must therefore
    // be called before content is added for this to apply.
    if( ( getStartRow() == getEndRow() ) || !de.isEmpty() )
    {
      if( de instanceof ParagraphData )
      {
        ParagraphFactory.appendParagraph( docElements, (ParagraphData)de );
      }
      else
      {
        docElements.add( de );
      }
    }
  }

  /**
   * Get the content of the cell. The order of the Elements in the list define the order of a layout situation.
   *
   * @return the elements of the cell
   * @see DocumentElement
   * @see ParagraphData
   */
  public List<DocumentElement> getContent()
  {
    // This is the live list: changes made by callers change the cell's content.
    return docElements;
  }

  /**
   * Set the height of the cell
   *
   * @param height
   *            in twips
   * @param isExactHeight
   *            if the height is exact
   */
  public void setHeight( int height, boolean isExactHeight )
  {
    // The height is in twips. The exact flag is always replaced together with it.
    this.height = height;
    this.exactHeight = isExactHeight;
  }

  /**
   * Get the height of the cell
   *
   * @return the height in twips
   */
  public int getHeight()
  {
    return height;
  }

  /**
   * Returns <code>true</code> if the height is exact.
   */
  public boolean isExactHeight()
  {
    return exactHeight;
  }

  /**
   * Get the width of the cell
   *
   * @return the width in twips
   */
  public int getWidth()
  {
    return width;
  }

  /**
   * Set the width of the cell
   *
   * @param width
   *            in twips
   */
  public void setWidth( int width )
  {
    this.width = width;
  }

  /**
   * Get the margin of the cell
   *
   * @return the margin of the cell or an empty margin
   */
  public Insets getMargin()
  {
    return margin;
  }

  /**
   * This is null until setTextDirection is called.
   */
  public STTextDirection.Enum getTextDirection()
  {
    return textDirection;
  }

  public void setTextDirection( STTextDirection.Enum textDirection )
  {
    this.textDirection = textDirection;
  }

  public TableCell clone( TableData table )
  {
    // The constructor rebuilds the margin from the style and clones the style border. The
    // inherited border is then replaced by a clone of this cell's own. The style itself is shared
    // with the copy.
    TableCell tc = new TableCell( table, startColumn, startRow, style );
    tc.endRow = endRow;
    tc.endColumn = endColumn;
    tc.width = width;
    tc.height = height;
    tc.exactHeight = exactHeight;
    tc.textDirection = textDirection;
    tc.inheritedBorder = inheritedBorder != null ? inheritedBorder.clone() : null;
    tc.directBorder = directBorder != null ? directBorder.clone() : null;
    // Content is copied through Util.cloneData rather than sharing the list.
    tc.docElements = Util.cloneData( docElements );
    return tc;
  }

}
