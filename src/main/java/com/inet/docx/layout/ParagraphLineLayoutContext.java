/*
 * Bundles the fixed inputs of one paragraph layout pass (render context, text area, anchor
 * manager, tab stop, indent, first-line flag and paragraph data) into one immutable holder so they
 * can be passed around together. Each field is final and set once by the constructor. Every getter
 * returns the stored reference as it is, so mutable objects such as the rectangle stay shared with
 * the caller.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.TabStop;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.view.RenderContext;

import java.awt.geom.Rectangle2D;

/**
 * Holds stable inputs and neutral services for one paragraph layout run.
 */
final class ParagraphLineLayoutContext {

  private final RenderContext renderContext;

  private final Rectangle2D textArea;

  private final AnchorManager anchors;

  private final TabStop tabStop;

  private final int indent;

  private final boolean paragraphHasFirstLine;

  private final ParagraphData paragraphData;

  /**
   * No argument is checked; a null is stored and later returned unchanged by its getter.
   */
  ParagraphLineLayoutContext( RenderContext renderContext, Rectangle2D textArea, AnchorManager anchors, TabStop tabStop, int indent,
                              boolean paragraphHasFirstLine, ParagraphData paragraphData ) {
    this.renderContext = renderContext;
    this.textArea = textArea;
    this.anchors = anchors;
    this.tabStop = tabStop;
    this.indent = indent;
    this.paragraphHasFirstLine = paragraphHasFirstLine;
    this.paragraphData = paragraphData;
  }

  RenderContext getRenderContext() {
    return renderContext;
  }

  Rectangle2D getTextArea() {
    return textArea;
  }

  AnchorManager getAnchors() {
    return anchors;
  }

  TabStop getTabStop() {
    return tabStop;
  }

  int getIndent() {
    return indent;
  }

  boolean hasParagraphFirstLine() {
    return paragraphHasFirstLine;
  }

  ParagraphData getParagraphData() {
    return paragraphData;
  }
}
