package com.inet.docx.document.elements.style;

/**
 * The indentation of a paragraph in twips. Every value may be null, which means it is inherited.
 * Start and end are the logical edges, left and right the physical ones; the *Chars values are in
 * hundredths of a character. First line and hanging are one setting: the offset of the first line.
 */
public class Indent {

  private final Integer right;
  private final Integer left;
  private final Integer start;
  private final Integer end;
  private final Integer rightChars;
  private final Integer leftChars;
  private final Integer startChars;
  private final Integer endChars;
  private final Integer firstLine;
  private final Integer hanging;
  private final Integer firstLineChars;
  private final Integer hangingChars;

  public Indent(Integer right, Integer left, Integer start, Integer end, Integer rightChars, Integer leftChars,
                Integer startChars, Integer endChars, Integer firstLine, Integer hanging, Integer firstLineChars,
                Integer hangingChars) {
    this.right = right;
    this.left = left;
    this.start = start;
    this.end = end;
    this.rightChars = rightChars;
    this.leftChars = leftChars;
    this.startChars = startChars;
    this.endChars = endChars;
    this.firstLine = firstLine;
    this.hanging = hanging;
    this.firstLineChars = firstLineChars;
    this.hangingChars = hangingChars;
  }

  public Indent(Integer right, Integer left, Integer start, Integer end) {
    this(right, left, start, end, null, null, null, null, null, null, null, null);
  }

  /**
   * Merges two indents value by value; the primary wins where it is set. First line and hanging
   * are taken together, as they describe the same offset.
   *
   * @param primary the indent that wins, may be null
   * @param secondary the inherited indent, may be null
   * @return the merged indent, null when both are null
   */
  public static Indent mergeIndentInformations(Indent primary, Indent secondary) {
    if (primary == null || secondary == null) {
      return primary != null ? primary : secondary;
    }
    boolean primaryFirst = primary.firstLine != null || primary.hanging != null;
    boolean primaryFirstChars = primary.firstLineChars != null || primary.hangingChars != null;
    Indent first = primaryFirst ? primary : secondary;
    Indent firstChars = primaryFirstChars ? primary : secondary;
    return new Indent(first(primary.right, secondary.right), first(primary.left, secondary.left),
                      first(primary.start, secondary.start), first(primary.end, secondary.end),
                      first(primary.rightChars, secondary.rightChars), first(primary.leftChars, secondary.leftChars),
                      first(primary.startChars, secondary.startChars), first(primary.endChars, secondary.endChars),
                      first.firstLine, first.hanging, firstChars.firstLineChars, firstChars.hangingChars);
  }

  private static Integer first(Integer primary, Integer secondary) {
    return primary != null ? primary : secondary;
  }

  /** @return the left indent in twips, the start edge when no left is set */
  public int getLeft() {
    return value(left != null ? left : start);
  }

  /** @return the right indent in twips, the end edge when no right is set */
  public int getRight() {
    return value(right != null ? right : end);
  }

  /** @return the hanging indent of the first line in twips */
  public int getHanging() {
    return value(hanging);
  }

  /** @return the extra indent of the first line in twips; 0 when a hanging indent is set */
  public int getFirtsLine() {
    return hanging != null ? 0 : value(firstLine);
  }

  private static int value(Integer value) {
    return value != null ? value.intValue() : 0;
  }

  /**
   * Resolves the logical edges to physical left and right, and the character values through the
   * character width. A character value of 0 leaves the twips value in force.
   *
   * @param bidi true for a right-to-left paragraph, whose start is the right edge
   * @param characterWidthTwips the width of one character in twips, NaN when there is no character grid
   * @return the indent with physical left, right, first line and hanging values
   */
  public Indent resolveForLayout(boolean bidi, double characterWidthTwips) {
    Integer leading = chars(first(startChars, leftChars), first(start, left), characterWidthTwips);
    Integer trailing = chars(first(endChars, rightChars), first(end, right), characterWidthTwips);
    Integer resolvedHanging = chars(hangingChars, hanging, characterWidthTwips);
    Integer resolvedFirstLine = chars(firstLineChars, firstLine, characterWidthTwips);
    if (hangingChars != null && hangingChars.intValue() != 0) {
      resolvedFirstLine = null;
    } else if (firstLineChars != null && firstLineChars.intValue() != 0) {
      resolvedHanging = null;
    }
    return new Indent(bidi ? leading : trailing, bidi ? trailing : leading, null, null, null, null, null, null,
                      resolvedFirstLine, resolvedHanging, null, null);
  }

  private static Integer chars(Integer chars, Integer twips, double characterWidthTwips) {
    if (chars == null || chars.intValue() == 0 || Double.isNaN(characterWidthTwips)) {
      return twips;
    }
    return Integer.valueOf((int)Math.round(chars.intValue() * characterWidthTwips / 100));
  }

  /**
   * Swaps the physical left and right edges, for mirrored indents on facing pages.
   *
   * @param bidi true for a right-to-left paragraph
   * @return the mirrored indent
   */
  public Indent mirrorPhysicalEdges(boolean bidi) {
    return new Indent(left, right, end, start, leftChars, rightChars, endChars, startChars, firstLine, hanging,
                      firstLineChars, hangingChars);
  }
}
