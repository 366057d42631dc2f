/*
 * Fills a ParagraphData from one Word paragraph's XML. It counts the paragraph's direct child
 * elements, leaving out the properties element, and passes that count to ParagraphRunReader with
 * each visible run, along with its field instruction, xml:space and table-of-contents hyperlink
 * flags. Inline math is rendered when supported, otherwise replaced by a marker; math paragraphs
 * are always rendered. An empty row keeps a line for paragraphs without content, and numbering
 * text is handled after all content is in place.
 */
package com.inet.docx.document.paragraph;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.EmptyRow;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.MathematicalFunction;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.utilities.NameSpaceHandler;
import com.inet.docx.document.utilities.WordFinalRevisionFilter;
import com.inet.docx.document.utilities.XmlSpaceUtil;

import java.awt.Color;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMath;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMathPara;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.w3c.dom.Node;

/**
 * Reads visible inline paragraph content into the paragraph model.
 */
final class ParagraphContentReader {

  private ParagraphContentReader() {
  }

  static void read(DocumentProperties documentProperties, XWPFParagraph paragraph, ParagraphData paragraphData) {
    CTP paragraphXml = paragraph.getCTP();
    // Only inline content left visible in the final revision is read, while the count below is
    // taken over all raw children.
    List<XmlObject> visibleChildren = WordFinalRevisionFilter.readVisibleChildren(paragraphXml,
                                                                                  WordFinalRevisionFilter.ContentKind.INLINE);
    boolean containsComplexFieldMarkup = Field.containsComplexFieldMarkup(paragraphXml);
    int itemCount;
    try (XmlCursor cursor = paragraphXml.newCursor()) {
      cursor.selectPath("./*");
      // Selects every direct child element; the properties element is subtracted, so properties
      // plus two runs give 3 - 1 = 2.
      itemCount = cursor.getSelectionCount() - (paragraphXml.isSetPPr() ? 1 : 0);
    }
    if (itemCount == 0 && paragraphXml.isSetPPr()) {
      CTParaRPr runProperties = paragraphXml.getPPr().getRPr();
      // The paragraph may collapse only when its mark has no run properties; the empty row uses
      // the marker font so its height follows that formatting.
      paragraphData.setCanBeEmpty(runProperties == null);
      paragraphData.addElement(new EmptyRow(paragraphData.getMarkerRenderFont()));
    }
    for (XmlObject paragraphChild : visibleChildren) {
      if (paragraphChild instanceof CTR run) {
        Node sourceNode = WordFinalRevisionFilter.sourceNode(run);
        ParagraphRunReader.readRun(documentProperties, run, paragraphData, paragraph.getBody(), itemCount,
                                   fieldFunction(run, sourceNode), containsComplexFieldMarkup,
                                   XmlSpaceUtil.effectiveXmlSpacePreserveFrom(sourceNode),
                                   Field.isTocHyperlinkRun(sourceNode));
      } else if (paragraphChild instanceof CTOMath math) {
        MathematicalFunction mathematicalFunction = new MathematicalFunction(math, documentProperties);
        if (mathematicalFunction.canHandle()) {
          mathematicalFunction.handleContent(paragraphData);
        } else {
          addNotSupportedElement(documentProperties, paragraphData, "Math");
        }
      } else if (paragraphChild instanceof CTOMathPara mathParagraph) {
        MathematicalFunction mathematicalFunction = new MathematicalFunction(mathParagraph, documentProperties);
        mathematicalFunction.handleContent(paragraphData);
      }
    }
    // Also covers paragraphs whose children were all hidden or produced no elements.
    if (paragraphData.getElementCount() == 0) {
      paragraphData.addElement(new EmptyRow(paragraphData.getMarkerRenderFont()));
    }
    paragraphData.handleNumberingText(documentProperties);
  }

  private static @Nullable String fieldFunction(CTR run, Node sourceNode) {
    boolean hyperlink = false;
    Node parent = sourceNode.getParentNode();
    String word = NameSpaceHandler.getNamespaceURI("w");
    // Walks up the ancestors until any element named "p", whatever its namespace.
    while (parent != null && !"p".equals(parent.getLocalName())) {
      if (word.equals(parent.getNamespaceURI())) {
        // The nearest enclosing simple field wins and returns its instr attribute, or null if
        // absent, even inside a hyperlink.
        if ("fldSimple".equals(parent.getLocalName())) {
          Node instruction = parent.getAttributes().getNamedItemNS(word, "instr");
          return instruction == null ? null : instruction.getNodeValue();
        }
        hyperlink |= "hyperlink".equals(parent.getLocalName());
      }
      parent = parent.getParentNode();
    }
    // Hyperlink ancestors only matter when no simple field was found on the way up.
    return hyperlink ? Field.getHyperlinkFunction(run) : null;
  }

  private static void addNotSupportedElement(DocumentProperties documentProperties, ParagraphData paragraphData,
                                             String feature) {
    // Shows a red-on-yellow placeholder in the paragraph style's font so unsupported content
    // remains visible.
    TextRowElement textElement = new TextRowElement("Currently not supported Feature " + feature,
                                                    paragraphData.getStyle().getTextRenderInformations()
                                                                 .createFont(documentProperties), Color.RED,
                                                    Color.YELLOW);
    paragraphData.addElement(textElement);
  }
}
