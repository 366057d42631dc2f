package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.TextRowElement;

import java.awt.Color;

/**
 * A {@link TextRowElement} that stands for a {@link Break} and exposes the clear type of that break.
 */
final class BreakTextRowElement extends TextRowElement {

  private final Break source;

  BreakTextRowElement( String text, Break source, Color color,
                       Color backgroundColor ) {
    // The font always comes from the Break itself, never from the surrounding text.
    super( text, source.getRenderFont(), color, backgroundColor );
    this.source = source;
  }

  Break.Clear getClear() {
    return source.getClear();
  }

  /**
   * Clones reuse the same Break, so a copy reports the same clear type, and its font is read again
   * from that Break rather than from this element.
   */
  @Override
  public ParagraphElement clone() {
    return new BreakTextRowElement( getText(), source, getColor(), getBackgroundColor() );
  }
}
