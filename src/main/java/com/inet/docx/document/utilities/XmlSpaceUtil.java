package com.inet.docx.document.utilities;

import org.w3c.dom.Node;

/**
 * Whitespace from {@code xml:space} ({@code preserve} vs {@code default}) with inheritance from the nearest ancestor
 * that declares it, plus local overrides on runs and text elements.
 */
public final class XmlSpaceUtil {

  public static final String XML_SPACE_NS = "http://www.w3.org/XML/1998/namespace";

  private XmlSpaceUtil() {
  }

  /**
   * @return the element's own {@code xml:space} when the attribute is present ({@link Boolean#TRUE} for
   *         {@code preserve}, {@link Boolean#FALSE} for {@code default}); {@code null} when absent, empty,
   *         unrecognized or not an element
   */
  public static Boolean explicitXmlSpaceLocal(Node element) {
    if (element == null || element.getNodeType() != Node.ELEMENT_NODE) {
      return null;
    }
    // The lookup is namespace-aware, so a "space" attribute outside the XML namespace is ignored.
    Node attNode = element.getAttributes().getNamedItemNS(XML_SPACE_NS, "space");
    if (attNode == null) {
      return null;
    }
    String val = attNode.getNodeValue();
    if (val == null || val.isEmpty()) {
      return null;
    }
    if ("preserve".equals(val)) {
      return Boolean.TRUE;
    }
    if ("default".equals(val)) {
      return Boolean.FALSE;
    }
    return null;
  }

  /**
   * Walks up from the given node (inclusive) until an element with explicit {@code xml:space} is found.
   *
   * @param elementInclusive first node to inspect (typically an element)
   * @return effective preserve flag; defaults to {@code false} if no ancestor declares it
   */
  public static boolean effectiveXmlSpacePreserveFrom(Node elementInclusive) {
    // Non-element nodes such as a starting text node are skipped, but their ancestors are still
    // checked. The nearest explicit value wins, and "default" stops the walk with false.
    for (Node n = elementInclusive; n != null; n = n.getParentNode()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Boolean ex = explicitXmlSpaceLocal(n);
        if (ex != null) {
          return ex;
        }
      }
    }
    return false;
  }

  /**
   * Effective preserve for a run when {@code paragraphPreserve} is the effective flag of its paragraph.
   * A local {@code xml:space} on the run overrides that.
   */
  public static boolean resolveRunPreserve(boolean paragraphPreserve, Node runElement) {
    Boolean ex = explicitXmlSpaceLocal(runElement);
    // Precedence from strongest to weakest is text element, then run, then paragraph.
    return ex != null ? ex : paragraphPreserve;
  }

  /**
   * After computing the run-level preserve flag, apply {@code xml:space} on the text element itself if present.
   */
  public static boolean resolveTextPreserve(boolean runPreserve, Node textElement) {
    Boolean ex = explicitXmlSpaceLocal(textElement);
    return ex != null ? ex : runPreserve;
  }
}
