package com.inet.docx.document.elements;

import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.ParagraphFactory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/**
 * Represents a Comment in a WordProcessingML Document
 */
public class Comment
{
  private BigInteger id;

  private String author;

  private String initials;

  private java.util.Date date;

  // The paragraphs are handed out once by removeParagraphs() and not kept afterwards
  private ArrayList<XWPFParagraph> paragraphs;

  /**
   * Filled only through addParaArea(). It is separate from paragraphs, so handing those out does
   * not change this list.
   */
  private ArrayList<ParagraphData> paragraphArea = new ArrayList<ParagraphData>();

  /**
   * Creates a comment
   * 
   * @param id ID of the comment
   * @param author Author of the comment
   * @param initials Author's initials
   * @param date Creation date of the comment
   * @param paragraphs Children of the comment
   */
  public Comment( BigInteger id, String author, String initials, Date date, ArrayList<XWPFParagraph> paragraphs )
  {
    super();
    this.id = id;
    this.author = author;
    this.initials = initials;
    this.date = date;
    this.paragraphs = paragraphs;
  }

  /**
   * @return The initials of the comment author
   */
  public String getInitials()
  {
    return initials;
  }

  /**
   * @return ID of the comment
   */
  public BigInteger getId()
  {
    return id;
  }

  /**
   * @return The paragraphs of the comment (temporarily)
   */
  public ArrayList<XWPFParagraph> removeParagraphs()
  {
    // The field is cleared, so the first caller takes the list over and any later call returns
    // null.
    ArrayList<XWPFParagraph> temp = paragraphs;
    paragraphs = null;
    return temp;
  }

  /**
   * Appends a paragraph to this comment
   * 
   * @param pa paragraph to append
   */
  public void addParaArea( ParagraphData pa )
  {
    ParagraphFactory.appendParagraph( paragraphArea, pa );
  }

  /**
   * Returns a string which contains informtion about the comment
   */
  @Override
  public String toString()
  {
    // Counts paragraphArea, not paragraphs, so a comment with no appended paragraph data reports
    // 0.
    return id + " " + author + " " + "Parargraphs: " + paragraphArea.size() + " " + date;
  }
}
