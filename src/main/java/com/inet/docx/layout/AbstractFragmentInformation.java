package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.paragraph.StringLayouter;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import javax.annotation.Nullable;

/**
 * Base for layout fragments that store the line area and text field set during layout. The
 * defaults describe a single-character fragment that is not an anchor, cannot overlap a border,
 * has no layouter and has zero last-sign width.
 */
abstract class AbstractFragmentInformation implements FragmentInformation {

  private final ParagraphElement parent;
  private Area line;
  private Rectangle2D textField;
  private ParagraphFlow.Range sourceRange;

  AbstractFragmentInformation( ParagraphElement parent ) {
    this.parent = parent;
  }

  @Override
  public ParagraphElement getParent() {
    return parent;
  }

  /**
   * Binds the paragraph-flow range produced by this fragment. A range can only be bound once.
   *
   * @param range the flow range produced by this fragment.
   */
  final void bindSourceRange( ParagraphFlow.Range range ) {
    // A second bind throws rather than replacing the range, so a fragment always keeps the first
    // range bound to it.
    if( sourceRange != null ) {
      throw new IllegalStateException( "A paragraph fragment's source range is already bound." );
    }
    sourceRange = range;
  }

  /**
   * Returns the paragraph-flow range produced by this fragment.
   *
   * @return the bound source range, or {@code null} for fragments without flow mapping.
   */
  @Override
  public final ParagraphFlow.@Nullable Range getSourceRange() {
    return sourceRange;
  }

  /**
   * Copies a sub-range of the source range to another fragment, if a source range is bound.
   *
   * @param target receives the bound sub-range.
   * @param relativeStart start offset relative to this fragment's range.
   * @param length the length of the sub-range.
   */
  final void copySourceRangeTo( AbstractFragmentInformation target, int relativeStart, int length ) {
    // Without a bound range nothing is passed on and the target stays unbound. The slice offsets
    // are relative to this fragment's range, so 2 and 3 select its third to fifth positions.
    if( sourceRange != null ) {
      target.bindSourceRange( sourceRange.slice( relativeStart, length ) );
    }
  }

  @Override
  public boolean canOverlappedBorder() {
    return false;
  }

  @Override
  public boolean isSingleCharacter() {
    return true;
  }

  @Override
  public Area getLine() {
    return line;
  }

  @Override
  public Rectangle2D getTextField() {
    return textField;
  }

  @Override
  public void setLine( Area line ) {
    this.line = line;
  }

  @Override
  public void setTextField( Rectangle2D bounds ) {
    textField = bounds;
  }

  @Override
  public boolean isAnchor() {
    return false;
  }

  @Override
  public double getLastSignWidth() {
    return 0;
  }

  @Override
  public StringLayouter getLayouter() {
    return null;
  }

}
