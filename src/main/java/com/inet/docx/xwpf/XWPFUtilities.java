package com.inet.docx.xwpf;

import com.inet.docx.document.utilities.WordFinalRevisionFilter;
import com.inet.docx.xwpf.usermodel.XWPFSDTimpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;

/**
 * XWPF helper methods
 */
public class XWPFUtilities {
  /**
   * Get a list of the visible paragraphs, tables and structured document tags of a header or footer
   * 
   * @param headerFooter XWPF header footer
   * @return a list of the visible paragraphs, tables and structured document tags of the header or footer
   */
  public static @Nonnull List<IBodyElement> getBodyElements(XWPFHeaderFooter headerFooter) {
    List<IBodyElement> bodyElements = new ArrayList<>();
    // Identity set, so each sdt node is emitted once, at the position of its first visible child,
    // however many of its children are visible.
    Set<CTSdtBlock> structuredBlocks = Collections.newSetFromMap(new IdentityHashMap<>());
    for (XmlObject object : WordFinalRevisionFilter.readVisibleChildren(headerFooter._getHdrFtr(), WordFinalRevisionFilter.ContentKind.BLOCK)) {
      // Content inside a block sdt, at any depth, is represented only by the outermost sdt, never
      // as its own paragraph or table.
      CTSdtBlock structuredBlock = containingStructuredBlock(object);
      if (structuredBlock != null) {
        if (structuredBlocks.add(structuredBlock)) {
          bodyElements.add(new XWPFSDTimpl(structuredBlock, headerFooter));
        }
        continue;
      }
      // Other visible children are dropped.
      if (object instanceof CTP paragraph) {
        bodyElements.add(new XWPFParagraph(paragraph, headerFooter));
      } else if (object instanceof CTTbl table) {
        bodyElements.add(new XWPFTable(table, headerFooter));
      }
    }
    return bodyElements;
  }

  /**
   * Get a list of the visible paragraphs and tables which are part of the document's body 
   * 
   * @param document XWPF document
   * @return a list of the visible paragraphs and tables which are part of the document's body
   */
  public static @Nonnull List<IBodyElement> getBodyElements(XWPFDocument document) {
    // Identity map from XML node to POI's existing wrapper, so returned elements are the same
    // instances the document already holds. Only nodes without one get a new wrapper.
    Map<XmlObject, IBodyElement> existingElements = new IdentityHashMap<>();
    for (IBodyElement element : document.getBodyElements()) {
      if (element instanceof XWPFParagraph paragraph) {
        existingElements.put(paragraph.getCTP(), paragraph);
      } else if (element instanceof XWPFTable table) {
        existingElements.put(table.getCTTbl(), table);
      }
    }
    List<IBodyElement> elements = new ArrayList<>();
    for (XmlObject object : WordFinalRevisionFilter.readVisibleChildren(document.getDocument().getBody(), WordFinalRevisionFilter.ContentKind.BLOCK)) {
      IBodyElement existing = existingElements.get(object);
      if (existing != null) {
        elements.add(existing);
      } else if (object instanceof CTP paragraph) {
        elements.add(new XWPFParagraph(paragraph, document));
      } else if (object instanceof CTTbl table) {
        elements.add(new XWPFTable(table, document));
      }
    }
    return elements;
  }

  // returns the outermost block-level structured document tag containing the object, or null
  private static CTSdtBlock containingStructuredBlock(XmlObject object) {
    CTSdtBlock outermost = null;
    try (XmlCursor cursor = object.newCursor()) {
      // The loop keeps going after a match, so when one sdt is nested in another, the outer one is
      // returned.
      while (cursor.toParent()) {
        if (cursor.getObject() instanceof CTSdtBlock structuredBlock) {
          outermost = structuredBlock;
        }
      }
    }
    return outermost;
  }
}
