/*
 * Collects, in document order, the visible content children of one WordprocessingML element for a
 * requested kind. A cursor walks the element children, and each child is handled in one of four
 * ways. Alternate content is resolved to a single branch. Elements named for the kind are kept as
 * typed leaves, copied into their schema type when needed. Insertions, move targets and
 * structured-document or custom-XML wrappers are descended. Everything else is skipped. One
 * instance is used per read call and holds the leaf list, the node counter and the set of elements
 * on the current descent path, so all nested calls share those limits. Materialized copies carry a
 * bookmark that lets sourceNode map their DOM nodes back to the original elements.
 */
package com.inet.docx.document.utilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMath;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMathPara;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.w3c.dom.Node;

/**
 * Stateful traversal for one {@link WordFinalRevisionFilter#readVisibleChildren}. Kind
 * selects different content-bearing names, but all callers share depth/node
 * budgets, cycle detection, cancellation, and schema materialization.
 */
final class VisibleWordContent {

  private static final String WORD = NameSpaceHandler.getNamespaceURI("w");

  private static final String MATH = NameSpaceHandler.getNamespaceURI("m");

  /**
   * Depth grows by one only when descending into a wrapper or alternate content, not for each
   * leaf, and a child walk at a depth above this throws.
   */
  private static final int MAX_DEPTH = 256;

  /**
   * Counts every child element inspected during one read call, including those that are skipped,
   * plus any calls the compatibility resolver makes to visit.
   */
  private static final int MAX_NODES = 100_000;

  private final WordFinalRevisionFilter.ContentKind kind;

  /**
   * Filled in the order leaves are met and returned as an unmodifiable copy, so the caller never
   * sees this instance's list.
   */
  private final List<XmlObject> leaves = new ArrayList<>();

  /// Scoped DOM identities discriminate a legal shared sibling from a cycle at
  /// the same tree position, so we can never prune a repeated sibling subtree.
  private final Set<Node> activeContent = Collections.newSetFromMap(new IdentityHashMap<>());

  private int visited;

  private VisibleWordContent(WordFinalRevisionFilter.ContentKind kind) {
    this.kind = kind;
  }

  /**
   * The root starts at depth 0. A root that is itself alternate content is resolved first, so its
   * selected branch's children become the top-level content.
   */
  static List<XmlObject> read(XmlObject parent, WordFinalRevisionFilter.ContentKind kind) {
    VisibleWordContent traversal = new VisibleWordContent(kind);
    if (MarkupCompatibilityResolver.isAlternateContent(parent)) {
      traversal.compatibility(parent, 0);
    } else {
      traversal.children(parent, 0);
    }
    return List.copyOf(traversal.leaves);
  }

  private void children(XmlObject parent, int depth) {
    Node identity = parent.getDomNode();
    // The depth check comes first, and add fails when this DOM node is already on the current
    // descent path, which happens only on re-entry into its own subtree.
    if (depth > MAX_DEPTH || !activeContent.add(identity)) {
      throw new IllegalStateException("Exhausted visible OOXML wrapper depth or cyclic content");
    }
    try (XmlCursor cursor = parent.newCursor()) {
      if (cursor.toFirstChild()) {
        do {
          // Called before each child is classified, so skipped elements also use up the budget and
          // an interrupt is noticed between siblings.
          visit();
          child(cursor.getObject(), depth);
        } while (cursor.toNextSibling());
      }
    } finally {
      // Removal in finally keeps the set equal to the current ancestor path, so the same node
      // reached later from a different branch is not treated as a cycle.
      activeContent.remove(identity);
    }
  }

  private void visit() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("Interrupted visible OOXML traversal");
    }
    // The pre-increment lets the 100,000th inspected child pass and makes the 100,001st throw.
    if (++visited > MAX_NODES) {
      throw new IllegalStateException("Exhausted visible OOXML child budget");
    }
  }

  private void child(XmlObject object, int depth) {
    if (MarkupCompatibilityResolver.isAlternateContent(object)) {
      compatibility(object, depth + 1);
      return;
    }
    Node node = object.getDomNode();
    String name = node.getLocalName();
    if (WORD.equals(node.getNamespaceURI())) {
      SchemaType type = leafType(name);
      if (type != null) {
        XmlObject leaf = materialize(object, type);
        // A row whose trPr carries a deletion mark is dropped. Because of the return below, it is
        // not descended either. Non-row leaves always fail the pattern and are kept.
        if (!(leaf instanceof CTRow row) || !WordFinalRevisionFilter.isDeletedRow(row.getTrPr())) {
          leaves.add(leaf);
        }
        return;
      }
      switch (name) {
        case "sdt" -> structuredContent(object, depth + 1);
        // Inserted and moved-to content is unwrapped, while del and moveFrom fall into the default
        // branch and vanish with their content.
        case "sdtContent", "customXml", "ins", "moveTo" -> children(object, depth + 1);
        // Hyperlinks, smart tags and simple fields hold runs, so they are unwrapped only when
        // inline content is requested.
        case "hyperlink", "smartTag", "fldSimple" -> {
          if (kind == WordFinalRevisionFilter.ContentKind.INLINE) {
            children(object, depth + 1);
          }
        }
        default -> {
          // Non-visible descriptors and discarded revisions are not descended.
        }
      }
    } else if (kind == WordFinalRevisionFilter.ContentKind.INLINE && MATH.equals(node.getNamespaceURI())) {
      // Only oMath and oMathPara are kept. Any other math element, or any element from another
      // namespace, is ignored.
      SchemaType type = "oMath".equals(name) ? CTOMath.type : "oMathPara".equals(name) ? CTOMathPara.type : null;
      if (type != null) {
        leaves.add(materialize(object, type));
      }
    }
  }

  private @Nullable SchemaType leafType(String name) {
    return switch (kind) {
      case INLINE -> "r".equals(name) ? CTR.type : null;
      case BLOCK -> "p".equals(name) ? CTP.type : "tbl".equals(name) ? CTTbl.type : null;
      case ROW -> "tr".equals(name) ? CTRow.type : null;
      case CELL -> "tc".equals(name) ? CTTc.type : null;
      case DRAWING -> switch (name) {
        case "drawing" -> CTDrawing.type;
        case "pict" -> CTPicture.type;
        case "object" -> CTObject.type;
        default -> null;
      };
    };
  }

  /**
   * If the object already has the target schema type, it is returned as is. Otherwise its XML text
   * is reparsed into that type, with the source's namespace declarations loaded so that prefixes
   * declared on ancestors still resolve in the detached copy.
   */
  private static XmlObject materialize(XmlObject object, SchemaType type) {
    if (type.equals(object.schemaType())) {
      return object;
    }
    try {
      Node source = sourceNode(object);
      XmlObject materialized = type.getTypeSystem().parse(object.xmlText(), type,
          new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS)
              .setLoadAdditionalNamespaces(MarkupCompatibilityResolver.namespaceDeclarations(source)));
      try (XmlCursor cursor = materialized.newCursor()) {
        cursor.toStartDoc();
        // The bookmark at the start of the copy's document records copy root to source node, which
        // is the anchor sourceNode later walks from.
        cursor.setBookmark(new SourceContext(materialized.getDomNode(), source));
      }
      return materialized;
    } catch (XmlException exception) {
      throw new IllegalStateException("Cannot materialize visible OOXML content", exception);
    }
  }

  /**
   * Objects without a SourceContext bookmark, such as original children returned unchanged, are
   * their own source.
   */
  static Node sourceNode(XmlObject object) {
    Node node = object.getDomNode();
    try (XmlCursor cursor = object.newCursor()) {
      cursor.toStartDoc();
      SourceContext context = (SourceContext)cursor.getBookmark(SourceContext.class);
      return context == null ? node : context.source(node);
    }
  }

  private static final class SourceContext extends XmlCursor.XmlBookmark {

    /**
     * Identity keys, because separate DOM nodes may compare equal. Mappings found by one lookup
     * stay cached for later ones.
     */
    private final Map<Node, Node> sourceNodes = new IdentityHashMap<>();

    private SourceContext(Node materializedRoot, Node sourceRoot) {
      sourceNodes.put(materializedRoot, sourceRoot);
    }

    /**
     * Walks up to the nearest mapped ancestor and then back down, pairing the element children of
     * each copy parent with those of its source parent by position. For example, the copy root's
     * second element child maps to the source root's second element child. A different child
     * count, or a path node left unmapped, throws instead of returning a wrong node.
     */
    private Node source(Node node) {
      Deque<Node> path = new ArrayDeque<>();
      Node ancestor = node;
      while (!sourceNodes.containsKey(ancestor)) {
        path.addFirst(ancestor);
        ancestor = ancestor.getParentNode();
        if (ancestor == null) {
          throw new IllegalStateException("Lost visible OOXML source context");
        }
      }
      for (Node child : path) {
        Node parent = child.getParentNode();
        Node materializedChild = nextElement(parent.getFirstChild());
        Node sourceChild = nextElement(sourceNodes.get(parent).getFirstChild());
        while (materializedChild != null && sourceChild != null) {
          sourceNodes.put(materializedChild, sourceChild);
          materializedChild = nextElement(materializedChild.getNextSibling());
          sourceChild = nextElement(sourceChild.getNextSibling());
        }
        if (materializedChild != null || sourceChild != null || !sourceNodes.containsKey(child)) {
          throw new IllegalStateException("Lost visible OOXML source position");
        }
      }
      return sourceNodes.get(node);
    }

    private static @Nullable Node nextElement(@Nullable Node node) {
      while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
        node = node.getNextSibling();
      }
      return node;
    }
  }

  /**
   * Only w:sdtContent is descended. Properties and other sdt children are counted by visit but
   * otherwise skipped. The caller has already added one to the depth.
   */
  private void structuredContent(XmlObject sdt, int depth) {
    try (XmlCursor cursor = sdt.newCursor()) {
      if (cursor.toFirstChild()) {
        do {
          visit();
          if ("sdtContent".equals(cursor.getName().getLocalPart())
              && WORD.equals(cursor.getName().getNamespaceURI())) {
            children(cursor.getObject(), depth);
          }
        } while (cursor.toNextSibling());
      }
    }
  }

  private void compatibility(XmlObject alternateContent, int depth) {
    // Passes visit as a callback, so any calls the resolver makes count against this traversal's
    // budget and interrupt check. A null selection contributes nothing.
    XmlObject selected = MarkupCompatibilityResolver.selectBranch(alternateContent, this::visit);
    if (selected != null) {
      children(selected, depth);
    }
  }
}
