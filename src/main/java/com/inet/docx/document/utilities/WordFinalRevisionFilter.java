package com.inet.docx.document.utilities;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRunTrackChange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.w3c.dom.Node;

/**
 * Entry point for reading the visible content of a Word document. Consumers only choose which
 * kind of content is required; compatibility resolution, deletion discarding,
 * schema checks, and resource budgets stay in the package-private traversal.
 */
public final class WordFinalRevisionFilter {

  /** Content-bearing contexts that consumers are permitted to request. */
  public enum ContentKind {
    INLINE,
    BLOCK,
    ROW,
    CELL,
    DRAWING
  }

  private WordFinalRevisionFilter() {
  }

  /**
   * Typed snapshot of Word's current visible content. Already materialized leaves
   * appear with the same cardinality and order as their original children.
   */
  public static @Nonnull List<XmlObject> readVisibleChildren(@Nonnull XmlObject parent, @Nonnull ContentKind kind) {
    // Every call starts a fresh traversal, so the depth and node budgets apply per call. The
    // returned list is unmodifiable.
    return VisibleWordContent.read(parent, kind);
  }

  /**
   * Original XML source node underlying an object, also for objects that were
   * materialized as a typed copy during traversal.
   */
  public static @Nonnull Node sourceNode(@Nonnull XmlObject object) {
    return VisibleWordContent.sourceNode(object);
  }

  /**
   * @param rowProperties row properties
   * @return true if the row was deleted and should not be rendered
   */
  public static boolean isDeletedRow(CTTrPr rowProperties) {
    // Missing row properties mean the row carries no deletion and is kept.
    return rowProperties != null && rowProperties.isSetDel();
  }

  /**
   * Deleted runs disappear, moved-from runs are represented solely by their move
   * target, and inserted runs keep their visible content.
   *
   * @param trackedChange a {@code w:del}, {@code w:ins}, or move marker
   * @return true if the tracked change is discarded and should not be rendered
   */
  public static boolean isDiscardedRunRevision(CTRunTrackChange trackedChange) {
    // Only the local name is checked, not the namespace. "moveFrom" is dropped because the moved
    // content appears at its "moveTo" position.
    String revisionName = trackedChange.getDomNode().getLocalName();
    return "del".equals(revisionName) || "moveFrom".equals(revisionName);
  }
}
