/*
 * Carries a numbering marker's text row together with the marker text and the level justification,
 * kept separate from the displayed text passed to the superclass.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.subelements.TextRowElement;

import java.awt.Color;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;

/**
 * A numbering marker with alignment metadata from {@code w:lvl/w:lvlJc}.
 */
final class NumberingMarkerTextRowElement extends TextRowElement {

  private final String markerText;

  private final STJc.Enum justification;

  /**
   * Records whether the justification was set explicitly, stored exactly as given.
   */
  private final boolean justificationExplicit;

  NumberingMarkerTextRowElement( String displayText, String markerText, RenderFont renderFont, Color color,
                                 Color backgroundColor, STJc.Enum justification, boolean justificationExplicit ) {
    super( displayText, renderFont, color, backgroundColor );
    this.markerText = markerText;
    this.justification = justification;
    this.justificationExplicit = justificationExplicit;
  }

  String getMarkerText() {
    return markerText;
  }

  STJc.Enum getJustification() {
    return justification;
  }

  boolean isJustificationExplicit() {
    return justificationExplicit;
  }

  /**
   * Copies the marker with only the font replaced, keeping display text, marker text and
   * justification. Grid layout uses this copy so a re-spaced marker stays a
   * NumberingMarkerTextRowElement.
   */
  NumberingMarkerTextRowElement withRenderFont( RenderFont renderFont ) {
    return new NumberingMarkerTextRowElement( getText(), markerText, renderFont, getColor(),
                                              getBackgroundColor(), justification, justificationExplicit );
  }
}
