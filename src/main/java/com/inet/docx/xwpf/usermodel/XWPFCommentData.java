/*
 * Parses a comments package part once, in the constructor, and keeps one Comment per w:comment in
 * document order for getComments. Each comment's paragraphs are wrapped as XWPFParagraph objects
 * tied to the given document, and a missing date is passed on as null. A parse or I/O failure is
 * logged, and the comments read before it stay in the list.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.elements.Comment;
import com.inet.docx.document.utilities.Util;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CommentsDocument;

/**
 * This class reads the comments part
 */
public class XWPFCommentData {

	/**
	 * Filled only by the constructor. getComments returns this same list, not a copy.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();

	public XWPFCommentData(PackagePart part, XWPFDocument document) {
		InputStream is = null;
		try {
			is = part.getInputStream();
			CommentsDocument cmntdoc = CommentsDocument.Factory.parse(is, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
			for (CTComment ctcomment : cmntdoc.getComments().getCommentList())
			{
			  BigInteger id = ctcomment.getId();
			  String author = ctcomment.getAuthor();
			  String initials = ctcomment.getInitials();
			  Calendar cal = ctcomment.getDate();
			  ArrayList<XWPFParagraph> paragraphs = new ArrayList<XWPFParagraph>();
			  Date date = null;
			  if(cal != null) {
				  date = cal.getTime();
			  }
			  for(CTP ctp : ctcomment.getPList()) {
				  paragraphs.add(new XWPFParagraph(ctp, document));
			  }
			  comments.add(new Comment(id, author, initials, date, paragraphs));
			}
		} catch (Exception e) {
		    Util.LOGGER.error(e);
		} finally {
            try {
                is.close();
            } catch( Exception e ) {
            }
		}
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}
}
