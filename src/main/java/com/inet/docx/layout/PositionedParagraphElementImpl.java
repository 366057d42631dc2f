/*
 * Stores one laid-out paragraph element together with its type, its parent, its fragment index and
 * its line placement, plus an optional source range. The shorter constructors fill missing values,
 * leaving the line top and height as NaN and the range as null. consumingSource creates a copy
 * marked as consumed, which switches the continuation position reported for the range from its
 * start to its end. Instances are never modified after construction.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;

import javax.annotation.Nullable;

/**
 * Holds an element with information about position and line.
 */
final class PositionedParagraphElementImpl implements PositionedParagraphElement {

  private final Type type;

  private final ParagraphElement parent;

  private final Positionable element;

  private final int indexInFragmentInformation;

  /**
   * NaN when no line top was given; test it with Double.isNaN, because NaN compares unequal to
   * everything, itself included.
   */
  private final double lineTop;

  /**
   * NaN unless the constructor taking a line height was used.
   */
  private final double lineHeight;

  private final ParagraphFlow.@Nullable Range sourceRange;

  /**
   * Can only become true through consumingSource, as the constructor taking it is private.
   */
  private final boolean sourceConsumed;

  PositionedParagraphElementImpl( Type type, ParagraphElement parent, Positionable element, int indexInFragmentInformation ) {
    this( type, parent, element, indexInFragmentInformation, Double.NaN );
  }

  PositionedParagraphElementImpl( Type type, ParagraphElement parent, Positionable element, int indexInFragmentInformation, double lineTop ) {
    this( type, parent, element, indexInFragmentInformation, lineTop, Double.NaN );
  }

  PositionedParagraphElementImpl( Type type, ParagraphElement parent, Positionable element, int indexInFragmentInformation, double lineTop, double lineHeight ) {
    this( type, parent, element, indexInFragmentInformation, lineTop, lineHeight, null );
  }

  PositionedParagraphElementImpl( Type type, ParagraphElement parent, Positionable element, int indexInFragmentInformation, double lineTop, double lineHeight, ParagraphFlow.@Nullable Range sourceRange ) {
    this( type, parent, element, indexInFragmentInformation, lineTop, lineHeight, sourceRange, false );
  }

  private PositionedParagraphElementImpl( Type type, ParagraphElement parent, Positionable element, int indexInFragmentInformation, double lineTop, double lineHeight, ParagraphFlow.@Nullable Range sourceRange, boolean sourceConsumed ) {
    this.type = type;
    this.parent = parent;
    this.element = element;
    this.indexInFragmentInformation = indexInFragmentInformation;
    this.lineTop = lineTop;
    this.lineHeight = lineHeight;
    this.sourceRange = sourceRange;
    this.sourceConsumed = sourceConsumed;
  }

  /**
   * Returns a new instance and leaves this one unchanged; calling it again on the copy gives an
   * equal state.
   */
  PositionedParagraphElementImpl consumingSource() {
    return new PositionedParagraphElementImpl( type, parent, element, indexInFragmentInformation, lineTop, lineHeight, sourceRange, true );
  }

  @Override
  public ParagraphElement getParent() {
    return parent;
  }

  @Override
  public ParagraphFlow.@Nullable Range getSourceRange() {
    return sourceRange;
  }

  @Override
  public @Nullable ParagraphPageBreakPosition getContinuationPosition() {
    // Without a source range the result is null whether or not the source was consumed.
    if( sourceRange == null ) {
      return null;
    }
    // A consumed element continues after its range; an unconsumed one restarts at the range's
    // beginning, so it is laid out again.
    return sourceConsumed ? sourceRange.after() : sourceRange.before();
  }

  @Override
  public Positionable getElement() {
    return element;
  }

  @Override
  public int getIndexInTextFragmentInformation() {
    return indexInFragmentInformation;
  }

  @Override
  public double getLineTop() {
    return lineTop;
  }

  @Override
  public double getLineHeight() {
    return lineHeight;
  }

  @Override
  public Type getType() {
    return type;
  }
}
