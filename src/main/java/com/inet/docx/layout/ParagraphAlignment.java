/*
 * Positions the fragments of one laid-out paragraph line horizontally for centered, right,
 * distributed, justified, kashida-justified and bidirectional lines, writing each result back
 * through setTextField. The align overloads copy the incoming list, set aside list numbering and
 * trailing fragments, then either split the line into free segments and recurse per segment or
 * fill the line area in one pass. Kashida lines use state kept on each text fragment:
 * prepareKashidaMinimum records a minimum expansion and a line-break reserve, justifyKashida adds
 * the extra width, and normalizeKashidaLineBreakReserve removes the reserve again for
 * right-to-left lines in alignBidirectional. alignBidirectional mirrors, bidi-orders or renumbers
 * the line's fragments.
 */
package com.inet.docx.layout;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * Positioning helper for paragraph alignment.
 */
final class ParagraphAlignment {

    /**
     * Entry point for one line. Left alignment changes nothing. Otherwise it builds the line area
     * from the remaining fragments' line shapes and hands the trimmed list to the Area overload.
     * When isFirstLine is true, fullLineElements needs at least three entries, because the list
     * number's text field is clipped against the third one.
     */
    void align(List<FragmentInformation> fullLineElements, STJc.Enum alignment, boolean isFirstLine, boolean isLastLine) {
        if (!fullLineElements.isEmpty() && !"left".equalsIgnoreCase(alignment.toString())) {
            List<FragmentInformation> lineElements = new ArrayList<>(fullLineElements);
            if (isFirstLine) {
                //removing list item number
                lineElements.remove(0);
                if (!lineElements.isEmpty()) {
                    //removing the separator following the number
                    lineElements.remove(0);
                }
            }
            // Sorts by the current x position, so the following loop trims from the visual right
            // end rather than from the logical end of the list.
            lineElements.sort(Comparator.comparingDouble(r -> r.getTextField().getBounds2D().getX()));
            // Drops fragments that may overlap the border, but only a contiguous run at the right
            // end. Fragments dropped here are not passed on, so they keep their current positions.
            for (int i = lineElements.size() - 1; i >= 0; i--) {
                if (lineElements.get(i).canOverlappedBorder()) {
                    lineElements.remove(lineElements.get(i));
                } else {
                    break;
                }
            }
            // Unions the line shapes of the remaining fragments. If no fragment remains, r stays
            // null, and the overload below returns without changes.
            Area r = null;
            for (FragmentInformation fi : lineElements) {
                if (r == null) {
                    r = fi.getLine();
                } else {
                    r.add(fi.getLine());
                }
            }
            if (isFirstLine && r != null) {
                // After the number and separator have been removed, this intersects with the text
                // field of the first real text fragment, so the available area starts where the
                // paragraph text starts and not at the list number.
                r.intersect(new Area(fullLineElements.get(2).getTextField()));
            }
            align(lineElements, alignment, isLastLine, r);
        }
    }

    /**
     * Places fragments within area r according to alignment. Trailing fragments, such as
     * border-overlapping fragments and hanging punctuation, are first set aside from the right end
     * and are placed after the rightmost aligned fragment at the end. It recurses through
     * alignWithinFreeSegments for split lines and calls itself with center or left for final
     * lines.
     */
    void align(List<FragmentInformation> fullLineElements, STJc.Enum alignment, boolean isLastLine, Area r) {
        if (!"left".equalsIgnoreCase(alignment.toString()) && r != null) {
            List<FragmentInformation> lineElements = new ArrayList<>(fullLineElements);
            List<FragmentInformation> fragmentsAtEnd = new ArrayList<>();
            // Walks from the end and stops at the first regular fragment. For example, with the
            // fragments [word, space, word, hangingDot], only hangingDot is moved to
            // fragmentsAtEnd.
            for (int i = lineElements.size() - 1; i >= 0; i--) {
                if (isTrailingLayoutFragment(lineElements.get(i))) {
                    fragmentsAtEnd.add(lineElements.get(i));
                    lineElements.remove(lineElements.get(i));
                } else {
                    break;
                }
            }
            // A line made only of trailing fragments has nothing to align. Returning here also
            // guarantees that the max lookup at the end finds an element.
            if (lineElements.isEmpty()) {
                return;
            }
            // wC is the total natural width of the fragments being aligned. It does not include
            // the trailing fragments.
            double wC = lineElements.stream().mapToDouble(FragmentInformation::getWidth).sum();
            // Short-circuits, so segment splitting is only tried for the listed alignments. It
            // returns true when the area has at least two free segments; each segment's fragments
            // have then already been aligned by recursion, and the single-area branches below are
            // skipped.
            boolean alignedWithinSegments = usesSegmentScopedAlignment(alignment)
                    && alignWithinFreeSegments(lineElements, alignment, isLastLine, r);
            if (!alignedWithinSegments) {
            if ("center".equalsIgnoreCase(alignment.toString())) {
                // With a resolved tab, the gaps that the tab created must survive, so the whole
                // block is shifted as one unit instead of being packed.
                if (containsResolvedTab(lineElements)) {
                    alignPositionedComposition(lineElements, r, true);
                } else {
                    // Half of the unused width goes before the first fragment. For example, an
                    // area 400 wide with wC 300 starts the first fragment at x + 50, and the
                    // following fragments are packed after it.
                    double spaceLeft = (r.getBounds2D().getWidth() - wC) / 2;
                    for (FragmentInformation fi : lineElements) {
                        fi.setTextField(
                                new Rectangle2D.Double(r.getBounds2D().getX() + spaceLeft,
                                        r.getBounds2D().getY(),
                                        fi.getWidth(),
                                        r.getBounds2D().getHeight()));
                        spaceLeft += fi.getWidth();
                    }
                }
            } else if ("right".equalsIgnoreCase(alignment.toString())) {
                if (containsResolvedTab(lineElements)) {
                    alignPositionedComposition(lineElements, r, false);
                } else {
                    // Packs from the right edge leftward, so the list is reversed so that the
                    // visually last fragment is placed first.
                    Collections.reverse(lineElements);
                    double f = r.getBounds2D().getMaxX();
                    double positionRight = f;
                    for (FragmentInformation fi : lineElements) {
                        // A border-overlapping fragment is skipped only while nothing has been
                        // placed yet, that is, while it still sits at the right edge. It keeps its
                        // old field and does not use up space. Such fragments further left are
                        // packed normally.
                        if (fi.canOverlappedBorder() && positionRight == f) {
                            continue;
                        }
                        // For example, with maxX 500 and fragment widths 40 and 60 in reversed
                        // order, the fields are [460, 500) and then [400, 460).
                        fi.setTextField(
                                new Rectangle2D.Double(positionRight - fi.getWidth(),
                                        r.getBounds2D().getY(),
                                        fi.getWidth(),
                                        r.getBounds2D().getHeight()));
                        positionRight -= fi.getWidth();
                    }
                }
            } else if ("distribute".equalsIgnoreCase(alignment.toString())) {
                // The last line of a distributed paragraph is centered instead of being stretched.
                if (isLastLine) {
                    align(lineElements, STJc.Enum.forString("center"), true, r);
                } else {
                    distributeCharacters(lineElements, r, wC);
                }
            } else if ("both".equalsIgnoreCase(alignment.toString())
                    || "lowKashida".equalsIgnoreCase(alignment.toString())
                    || "mediumKashida".equalsIgnoreCase(alignment.toString())
                    || "highKashida".equalsIgnoreCase(alignment.toString())) {
                boolean kashida = isKashidaAlignment(alignment);
                if (isLastLine) {
                    if (kashida) {
                        // The last kashida line drops all expansions and reserves, and its tab
                        // groups are laid out from their natural widths.
                        clearTerminalKashidaExpansion(lineElements, r);
                    }
                    // Calling with left returns at once in the overload, so the last line of a
                    // both paragraph keeps its current positions. A kashida last line keeps the
                    // positions just set by clearTerminalKashidaExpansion.
                    align(lineElements, STJc.Enum.forString("left"), true, r);
                    return;
                }
                if (kashida) {
                    justifyKashida(lineElements, r);
                } else {
                    int whiteSpaces = 0;
                    // Counts whitespace-only fragments, excluding the last fragment, so a trailing
                    // space never receives extra width. A line without such spaces is left
                    // unchanged.
                    for (int i = 0; i + 1 < lineElements.size(); i++) {
                        if (isJustificationSpace(lineElements.get(i))) {
                            whiteSpaces++;
                        }
                    }
                    if (whiteSpaces == 0) {
                        return;
                    }
                    // The leftover width is shared equally among the counted spaces. For example,
                    // an area 300 wide with wC 270 and 3 spaces adds 10 after each space.
                    double spaceLeft = r.getBounds2D().getWidth() - wC;
                    double whiteSpaceWidth = spaceLeft / whiteSpaces;
                    // Offset relative to the area's left edge. Each fragment keeps its own width,
                    // and the extra gap is added after it when it is a counted space.
                    double positionX = 0;

                    for (int i = 0; i < lineElements.size(); i++) {
                        FragmentInformation fi = lineElements.get(i);
                        fi.setTextField(new Rectangle2D.Double(
                                r.getBounds2D().getX() + positionX,
                                r.getBounds2D().getY(),
                                fi.getWidth(),
                                r.getBounds2D().getHeight()));
                        positionX += fi.getWidth();
                        if (i + 1 < lineElements.size()
                                && isJustificationSpace(fi)) {
                            positionX += whiteSpaceWidth;
                        }
                    }
                }
            }
            }
            // Trailing fragments are attached after whichever fragment ends furthest right, read
            // after alignment has run.
            FragmentInformation maxXFI = lineElements.stream().max(Comparator.comparingDouble(r1 -> r1.getTextField().getMaxX())).orElseThrow();
            double x = maxXFI.getTextField().getMaxX();
            double y = maxXFI.getTextField().getY();
            double h = maxXFI.getTextField().getHeight();
            // Each trailing fragment is placed at the same x, because x is not advanced. Each one
            // also takes over the rightmost fragment's line shape, y and height.
            for (FragmentInformation dotF : fragmentsAtEnd) {
                double fW = dotF.getWidth();
                dotF.setLine(maxXFI.getLine());
                dotF.setTextField(new Rectangle2D.Double(x, y, fW, h));
            }
        }
    }

    /**
     * Trailing fragments are those that may overlap the border or are text fragments whose
     * overflow punctuation hangs. These are excluded from width sums and alignment.
     */
    private static boolean isTrailingLayoutFragment(FragmentInformation fragment) {
        return fragment.canOverlappedBorder() || fragment instanceof TextFragmentInformation textFragment
                && textFragment.isOverflowPunctuationHanging();
    }

    /**
     * Resets, then assigns, the minimum kashida expansion on each text fragment. At most one
     * fragment per word gets an expansion, namely the first one in that word that contains an
     * Arabic joining pair. If any fragment contains a tab, the paragraph counts as
     * mixed-direction, and only fragments after the first tab receive an expansion.
     */
    void prepareKashidaMinimum(List<FragmentInformation> fragments, STJc.Enum alignment) {
        double emFactor = getKashidaEmFactor(alignment);
        boolean mixedDirectionParagraph = fragments.stream().anyMatch(fragment -> fragment.getText().indexOf('\t') >= 0);
        boolean assignedInWord = false;
        boolean afterTab = false;
        for (FragmentInformation fragmentInformation : fragments) {
            // Any non-text fragment breaks the current word, so the next joining text may receive
            // its own expansion.
            if (!(fragmentInformation instanceof TextFragmentInformation textFragmentInformation)) {
                assignedInWord = false;
                continue;
            }
            // Both values are cleared before any check, so a fragment that no longer qualifies
            // does not keep a value from an earlier pass.
            textFragmentInformation.setKashidaExpansion(0);
            textFragmentInformation.setKashidaLineBreakReserve(0);
            String text = textFragmentInformation.getText();
            if (text.indexOf('\t') >= 0) {
                assignedInWord = false;
                afterTab = true;
                continue;
            }
            // Empty or all-whitespace text separates words. This check also keeps empty text away
            // from endsLogicalWord, which reads the last code point.
            if (isWordSeparator(text)) {
                assignedInWord = false;
                continue;
            }
            if (emFactor > 0
                    && (!mixedDirectionParagraph || afterTab)
                    && !assignedInWord
                    && hasArabicJoiningOpportunity(text)) {
                double fontSize = textFragmentInformation.getLayouter().getFontForText(text).getSize2D();
                // After a tab, highKashida uses 4.0 instead of 0.5. For example, a 10 pt font
                // gives 10 * 20 * 4.0 = 800 as the expansion and 10 * 20 * 2.0 = 400 as the
                // line-break reserve. Without a tab, mediumKashida at 12 pt gives 12 * 20 * 0.125
                // = 30.
                double effectiveEmFactor = afterTab && isHighKashida(alignment) ? 4.0 : emFactor;
                textFragmentInformation.setKashidaExpansion(fontSize * 20 * effectiveEmFactor);
                if (afterTab && isHighKashida(alignment)) {
                    textFragmentInformation.setKashidaLineBreakReserve(fontSize * 20 * 2.0);
                }
                assignedInWord = true;
            }
            // A word ending in a hyphen lets the next fragment start a new word, even without a
            // separator.
            if (endsLogicalWord(text)) {
                assignedInWord = false;
            }
        }
    }

    /**
     * Stretches a justified kashida line by adding width to the expansions set by
     * prepareKashidaMinimum, then packs the fragments from the left edge. A line without
     * opportunities, or one containing a tab, is left unchanged.
     */
    private void justifyKashida(List<FragmentInformation> lineElements, Area r) {
        List<TextFragmentInformation> opportunities = new ArrayList<>();
        double currentWidth = 0;
        boolean mixedDirection = false;
        for (FragmentInformation fragmentInformation : lineElements) {
            currentWidth += fragmentInformation.getWidth();
            mixedDirection |= fragmentInformation.getText().indexOf('\t') >= 0;
            if (fragmentInformation instanceof TextFragmentInformation textFragmentInformation
                    && textFragmentInformation.getKashidaExpansion() > 0) {
                opportunities.add(textFragmentInformation);
            }
        }
        if (opportunities.isEmpty()) {
            return;
        }
        if (mixedDirection) {
            // Lines containing tabs keep only their minimum kashida expansion.
            return;
        }
        // Negative leftover width is clamped to zero, so expansions never shrink below their
        // minimum.
        double extraWidth = Math.max(0, r.getBounds2D().getWidth() - currentWidth);
        // With several opportunities, the first one keeps only its minimum, and the extra width is
        // split among the others. For example, 60 extra over 3 opportunities gives 30 to the
        // second and 30 to the third. A single opportunity receives all of it.
        int expandedOpportunities = opportunities.size() > 1 ? 1 : 0;
        int expandableOpportunities = opportunities.size() - expandedOpportunities;
        double additionalPerOpportunity = extraWidth / expandableOpportunities;
        for (int i = expandedOpportunities; i < opportunities.size(); i++) {
            TextFragmentInformation opportunity = opportunities.get(i);
            opportunity.setKashidaExpansion(opportunity.getKashidaExpansion() + additionalPerOpportunity);
        }
        positionContiguously(lineElements, r);
    }

    /**
     * Clears kashida values on every text fragment of the line, so the last line is laid out at
     * natural widths and then positioned by tab group.
     */
    private void clearTerminalKashidaExpansion(List<FragmentInformation> lineElements, Area r) {
        for (FragmentInformation fragmentInformation : lineElements) {
            if (fragmentInformation instanceof TextFragmentInformation textFragmentInformation) {
                textFragmentInformation.setKashidaExpansion(0);
                textFragmentInformation.setKashidaLineBreakReserve(0);
            }
        }
        positionTerminalGroups(lineElements, r);
    }

    /**
     * Splits the line at resolved tabs. Fragments before the first tab are left-aligned at the
     * area's left edge, and each later group uses the alignment and target of the tab before it.
     * The tab fragments themselves belong to no group and keep their fields.
     */
    private void positionTerminalGroups(List<FragmentInformation> lineElements, Area r) {
        int first = 0;
        double alignmentTarget = r.getBounds2D().getX();
        STTabJc.Enum alignment = STTabJc.LEFT;
        // The loop runs one step past the end, so that the final group after the last tab is also
        // positioned.
        for (int i = 0; i <= lineElements.size(); i++) {
            TextFragmentInformation tab = i < lineElements.size() ? getResolvedTab(lineElements.get(i)) : null;
            if (tab != null || i >= lineElements.size()) {
                positionTerminalGroup(lineElements.subList(first, i), alignment, alignmentTarget, r);
                if (tab != null) {
                    alignment = tab.getResolvedTabAlignment();
                    alignmentTarget = tab.getResolvedTabTarget();
                    first = i + 1;
                }
            }
        }
    }

    /**
     * A fragment counts as a resolved tab only when it is a text fragment with a resolved tab
     * alignment. Otherwise the result is null.
     */
    private TextFragmentInformation getResolvedTab(FragmentInformation fragmentInformation) {
        if (fragmentInformation instanceof TextFragmentInformation textFragmentInformation
                && textFragmentInformation.getResolvedTabAlignment() != null) {
            return textFragmentInformation;
        }
        return null;
    }

    private boolean containsResolvedTab(List<FragmentInformation> lineElements) {
        return lineElements.stream().anyMatch(fragment -> getResolvedTab(fragment) != null);
    }

    /**
     * Moves all fragments by one common offset, so their relative spacing, including tab gaps, is
     * kept. For example, a span from 10 to 110, centered in an area starting at 0 with width 300,
     * gives targetMin 100 and offset 90. Right alignment would give 200 and offset 190.
     */
    private void alignPositionedComposition(List<FragmentInformation> lineElements, Area r, boolean centered) {
        double min = lineElements.stream().mapToDouble(fi -> fi.getTextField().getX()).min().orElseThrow();
        double max = lineElements.stream().mapToDouble(fi -> fi.getTextField().getX() + fi.getWidth()).max().orElseThrow();
        Rectangle2D bounds = r.getBounds2D();
        double targetMin = centered
                ? bounds.getX() + (bounds.getWidth() - (max - min)) / 2.0
                : bounds.getMaxX() - (max - min);
        double offset = targetMin - min;
        for (FragmentInformation fi : lineElements) {
            Rectangle2D field = fi.getTextField();
            fi.setTextField(new Rectangle2D.Double(field.getX() + offset, bounds.getY(),
                    field.getWidth(), bounds.getHeight()));
        }
    }

    /**
     * Packs a group left to right, starting from target shifted by the tab alignment: by the full
     * width for right, by half the width for center, and by the width before the decimal separator
     * for decimal. Left, and any other value, starts exactly at target.
     */
    private void positionTerminalGroup(List<FragmentInformation> group, STTabJc.Enum alignment, double target, Area r) {
        if (group.isEmpty()) {
            return;
        }
        double width = group.stream().mapToDouble(FragmentInformation::getWidth).sum();
        double x = target;
        if (alignment == STTabJc.RIGHT) {
            x -= width;
        } else if (alignment == STTabJc.CENTER) {
            x -= width / 2.0;
        } else if (alignment == STTabJc.DECIMAL) {
            x -= getWidthBeforeDecimalSeparator(group, width);
        }
        Rectangle2D bounds = r.getBounds2D();
        for (FragmentInformation fi : group) {
            fi.setTextField(new Rectangle2D.Double(x, bounds.getY(), fi.getWidth(), bounds.getHeight()));
            x += fi.getWidth();
        }
    }

    /**
     * Measures the width up to the first fragment containing the default locale's decimal
     * separator, adding the caret offset inside that fragment. If no fragment qualifies, it
     * returns the whole width, so a decimal tab then behaves like a right tab.
     */
    private double getWidthBeforeDecimalSeparator(List<FragmentInformation> group, double fallbackWidth) {
        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        double width = 0;
        for (FragmentInformation fi : group) {
            String text = fi.getText();
            int separator = text.indexOf(decimalSeparator);
            if (separator >= 0 && fi.getLayouter() != null) {
                return width + fi.getLayouter().getVisualCaretPosition(text, separator);
            }
            width += fi.getWidth();
        }
        return fallbackWidth;
    }

    /**
     * Packs fragments with no gaps from the area's left edge, using each fragment's current width.
     * This is the width read after any kashida expansion has been set.
     */
    private void positionContiguously(List<FragmentInformation> lineElements, Area r) {
        Rectangle2D bounds = r.getBounds2D();
        double x = bounds.getX();
        for (FragmentInformation fragmentInformation : lineElements) {
            fragmentInformation.setTextField(new Rectangle2D.Double(x, bounds.getY(), fragmentInformation.getWidth(), bounds.getHeight()));
            x += fragmentInformation.getWidth();
        }
    }

    /**
     * Returns the minimum expansion, in em units, for the three kashida values, and 0 for every
     * other alignment. The zero is also what isKashidaAlignment tests.
     */
    private double getKashidaEmFactor(STJc.Enum alignment) {
        String value = alignment.toString();
        if ("lowKashida".equalsIgnoreCase(value)) {
            return 0.0625;
        }
        if ("mediumKashida".equalsIgnoreCase(value)) {
            return 0.125;
        }
        if ("highKashida".equalsIgnoreCase(value)) {
            return 0.5;
        }
        return 0;
    }

    private boolean isKashidaAlignment(STJc.Enum alignment) {
        return getKashidaEmFactor(alignment) > 0;
    }

    private boolean isHighKashida(STJc.Enum alignment) {
        return "highKashida".equalsIgnoreCase(alignment.toString());
    }

    /**
     * Empty text also counts as a separator here, unlike in isJustificationSpace.
     */
    private boolean isWordSeparator(String text) {
        return text.isEmpty() || text.codePoints().allMatch(Character::isWhitespace);
    }

    /**
     * Requires non-empty text. prepareKashidaMinimum only calls it after isWordSeparator has
     * excluded empty text.
     */
    private boolean endsLogicalWord(String text) {
        int lastCodePoint = text.codePointBefore(text.length());
        return lastCodePoint == '-' || lastCodePoint == '\u2010';
    }

    /**
     * Returns true when two Arabic letters are adjacent and the first may join the following
     * letter while the second may join the previous one. Marks between them are skipped without
     * breaking the adjacency. Any other code point resets the pair.
     */
    private boolean hasArabicJoiningOpportunity(String text) {
        int previous = -1;
        for (int i = 0; i < text.length();) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);

            int type = Character.getType(codePoint);
            if (type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK) {
                continue;
            }
            if (Character.UnicodeScript.of(codePoint) != Character.UnicodeScript.ARABIC
                    || !Character.isLetter(codePoint)) {
                previous = -1;
                continue;
            }
            if (previous >= 0 && canJoinFollowingLetter(previous) && canJoinPreviousLetter(codePoint)) {
                return true;
            }
            previous = codePoint;
        }
        return false;
    }

    /**
     * Returns false for each code point listed in the switch and true for every other value,
     * including code points outside the Arabic block.
     */
    private boolean canJoinFollowingLetter(int codePoint) {
        return switch (codePoint) {
            case 0x0621, 0x0622, 0x0623, 0x0624, 0x0625, 0x0627,
                    0x0629, 0x062F, 0x0630, 0x0631, 0x0632, 0x0648,
                    0x0671, 0x0672, 0x0673, 0x0675, 0x0688, 0x0689,
                    0x068A, 0x068B, 0x068C, 0x068D, 0x068E, 0x068F,
                    0x0690, 0x0691, 0x0692, 0x0693, 0x0694, 0x0695,
                    0x0696, 0x0697, 0x0698, 0x0699, 0x06C0, 0x06C3,
                    0x06C4, 0x06C5, 0x06C6, 0x06C7, 0x06C8, 0x06C9,
                    0x06CA, 0x06CB, 0x06CD, 0x06CF, 0x06D2, 0x06D3 -> false;
            default -> true;
        };
    }

    private boolean canJoinPreviousLetter(int codePoint) {
        return codePoint != 0x0621;
    }

    /**
     * Covers every alignment that align handles apart from left, so all of those try per-segment
     * alignment first.
     */
    private boolean usesSegmentScopedAlignment(STJc.Enum alignment) {
        String value = alignment.toString();
        return "center".equalsIgnoreCase(value)
                || "right".equalsIgnoreCase(value)
                || "distribute".equalsIgnoreCase(value)
                || "both".equalsIgnoreCase(value)
                || "lowKashida".equalsIgnoreCase(value)
                || "mediumKashida".equalsIgnoreCase(value)
                || "highKashida".equalsIgnoreCase(value);
    }

    /**
     * Splits r into its free rectangles. With fewer than two, it returns false and the caller
     * aligns across the whole area. Otherwise each fragment goes to one segment, and each
     * non-empty segment is aligned on its own with the same alignment and last-line flag.
     */
    private boolean alignWithinFreeSegments(List<FragmentInformation> lineElements,
                                            STJc.Enum alignment,
                                            boolean isLastLine,
                                            Area r) {
        List<Rectangle2D> freeSegments = new ParagraphTextAreaResolver().getTextAreas(r);
        if (freeSegments.size() < 2) {
            return false;
        }

        List<List<FragmentInformation>> segmentFragments = new ArrayList<>(freeSegments.size());
        for (int i = 0; i < freeSegments.size(); i++) {
            segmentFragments.add(new ArrayList<>());
        }
        for (FragmentInformation fragment : lineElements) {
            int segmentIndex = findFreeSegment(fragment, freeSegments);
            segmentFragments.get(segmentIndex).add(fragment);
        }
        for (int i = 0; i < freeSegments.size(); i++) {
            List<FragmentInformation> fragments = segmentFragments.get(i);
            if (!fragments.isEmpty()) {
                align(fragments, alignment, isLastLine, new Area(freeSegments.get(i)));
            }
        }
        return true;
    }

    /**
     * Returns the first segment that contains the fragment's left x, with a tolerance of 0.01. If
     * none does, it returns the segment with the nearest edge, and index 0 when the list is empty.
     */
    private int findFreeSegment(FragmentInformation fragment, List<Rectangle2D> freeSegments) {
        double fragmentX = fragment.getTextField().getX();
        int bestIndex = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < freeSegments.size(); i++) {
            Rectangle2D segment = freeSegments.get(i);
            if (fragmentX >= segment.getMinX() - 0.01 && fragmentX <= segment.getMaxX() + 0.01) {
                return i;
            }
            double distance = Math.min(Math.abs(fragmentX - segment.getMinX()), Math.abs(fragmentX - segment.getMaxX()));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Spreads leftover width evenly between glyph clusters. For example, an area 200 wide with
     * totalWidth 170 and 4 clusters gives a gap of 30 / 3 = 10. Clusters are counted for every
     * fragment with a layouter, but spacing is only set on text fragments. Fewer than two clusters
     * leaves the line unchanged.
     */
    private void distributeCharacters(List<FragmentInformation> lineElements, Area r, double totalWidth) {
        int characterCount = 0;
        for (FragmentInformation fragment : lineElements) {
            if (fragment.getLayouter() != null) {
                characterCount += fragment.getLayouter().getGlyphClusters(fragment.getText()).size();
            }
        }
        if (characterCount < 2) {
            return;
        }
        double extraGap = (r.getBounds2D().getWidth() - totalWidth) / (characterCount - 1);
        double x = r.getBounds2D().getX();
        int remainingClusters = characterCount;
        for (FragmentInformation fragment : lineElements) {
            if (fragment instanceof TextFragmentInformation textFragment) {
                int clusters = textFragment.getLayouter().getGlyphClusters(textFragment.getText()).size();
                remainingClusters -= clusters;
                // The flag reports whether clusters remain after this fragment. For the fragment
                // holding the line's last cluster it is false.
                textFragment.setCharacterSpacing(extraGap, remainingClusters > 0);
            }
            // Fragments are packed from the left edge. The width is read after
            // setCharacterSpacing, so any spacing reflected in the width moves the following
            // fragments.
            fragment.setTextField(new Rectangle2D.Double(x, r.getBounds2D().getY(), fragment.getWidth(), r.getBounds2D().getHeight()));
            x += fragment.getWidth();
        }
    }

    /**
     * Non-empty and all whitespace. This is what the both branch counts as a stretchable gap.
     */
    private boolean isJustificationSpace(FragmentInformation fragment) {
        String text = fragment.getText();
        return !text.isEmpty() && text.codePoints().allMatch(Character::isWhitespace);
    }

    /**
     * Reorders a line for bidirectional text. Fragments without a text field are ignored, and
     * fewer than two usable fragments leaves the line unchanged. Right-to-left list lines only
     * move the number. Lines with tabs are mirrored and bidi-ordered per tab group, and only for
     * right-to-left paragraphs. All other lines are bidi-ordered per free segment, or as a whole
     * when there is only one.
     */
    void alignBidirectional(List<FragmentInformation> fullLineElements,
                            boolean rightToLeft,
                            boolean hasListNumber,
                            int rawIndentFirstLine,
                            boolean usesLogicalTabCoordinates,
                            double paragraphStartX) {
        ArrayList<FragmentInformation> lineElements = new ArrayList<>();
        for (FragmentInformation fragment : fullLineElements) {
            if (fragment.getTextField() != null) {
                lineElements.add(fragment);
            }
        }
        if (lineElements.size() < 2) {
            return;
        }
        if (rightToLeft && hasListNumber) {
            alignBidirectionalNumbering(lineElements, rawIndentFirstLine);
            return;
        }

        // A line counts as tabbed when it has either a resolved tab fragment or a literal tab
        // character in any fragment's text.
        boolean hasTab = lineElements.stream()
                .anyMatch(fragment -> getResolvedTab(fragment) != null || fragment.getText().indexOf('\t') >= 0);
        if (hasTab) {
            if (rightToLeft) {
                // Logical tab coordinates are mirrored around the paragraph start and the line's
                // right edge. Otherwise the mirroring spans only the fragments' own extent.
                if (usesLogicalTabCoordinates) {
                    mirrorLogicalTabFragments(lineElements, paragraphStartX);
                } else {
                    mirrorBidirectionalFragments(lineElements);
                }
                resolveBidirectionalTabGroups(lineElements);
                // Kashida reserves are removed only after mirroring and reordering, so the shifts
                // apply to final positions.
                normalizeKashidaLineBreakReserve(lineElements, usesLogicalTabCoordinates);
            }
            return;
        }

        // Each free horizontal segment of the line is bidi-ordered independently.
        List<Rectangle2D> freeSegments = getPhysicalLineSegments(lineElements);
        ParagraphBidiResolver bidiResolver = new ParagraphBidiResolver();
        // Multiple segments are grouped with findFreeSegment, and each group is resolved against
        // its own rectangle.
        if (freeSegments.size() > 1) {
            List<List<FragmentInformation>> segmentFragments = new ArrayList<>(freeSegments.size());
            for (int i = 0; i < freeSegments.size(); i++) {
                segmentFragments.add(new ArrayList<>());
            }
            for (FragmentInformation fragment : lineElements) {
                int segmentIndex = findFreeSegment(fragment, freeSegments);
                segmentFragments.get(segmentIndex).add(fragment);
            }
            for (int i = 0; i < segmentFragments.size(); i++) {
                bidiResolver.resolve(segmentFragments.get(i), rightToLeft, freeSegments.get(i));
            }
            if (rightToLeft) {
                normalizeKashidaLineBreakReserve(lineElements, false);
            }
            return;
        }
        bidiResolver.resolve(lineElements, rightToLeft, null);
        if (rightToLeft) {
            normalizeKashidaLineBreakReserve(lineElements, false);
        }
    }

    /**
     * Resolves each run of fragments between tabs as its own group. Tab fragments end the current
     * group and are not part of any group. The last group after the final tab is resolved after
     * the loop.
     */
    private void resolveBidirectionalTabGroups(List<FragmentInformation> lineElements) {
        ParagraphBidiResolver bidiResolver = new ParagraphBidiResolver();
        ArrayList<FragmentInformation> group = new ArrayList<>();
        for (FragmentInformation fragment : lineElements) {
            if (getResolvedTab(fragment) != null || fragment.getText().indexOf('\t') >= 0) {
                bidiResolver.resolveTabGroup(group, true);
                group.clear();
            } else {
                group.add(fragment);
            }
        }
        bidiResolver.resolveTabGroup(group, true);
    }

    /**
     * Returns the free rectangles of the union of all fragments' line shapes, skipping fragments
     * that have none. It returns an empty list when no fragment has a line shape.
     */
    private List<Rectangle2D> getPhysicalLineSegments(List<FragmentInformation> lineElements) {
        Area lineArea = null;
        for (FragmentInformation fragment : lineElements) {
            if (fragment.getLine() == null) {
                continue;
            }
            if (lineArea == null) {
                lineArea = new Area(fragment.getLine());
            } else {
                lineArea.add(new Area(fragment.getLine()));
            }
        }
        if (lineArea == null) {
            return List.of();
        }
        return new ParagraphTextAreaResolver().getTextAreas(lineArea);
    }

    private void mirrorBidirectionalFragments(List<FragmentInformation> lineElements) {
        mirrorBidirectionalFragments(lineElements, null);
    }

    /**
     * Reflects each fragment within the span from the smallest left edge to the largest right
     * edge, optionally clipped to segment. For example, with minX 0 and maxX 100, a fragment at 10
     * with width 20 moves to 70.
     */
    private void mirrorBidirectionalFragments(List<FragmentInformation> lineElements,
                                              Rectangle2D segment) {
        if (lineElements.size() < 2) {
            return;
        }
        double minX = lineElements.stream().mapToDouble(fragment -> fragment.getTextField().getX()).min().orElse(0);
        double maxX = lineElements.stream().mapToDouble(fragment -> fragment.getTextField().getX() + fragment.getWidth()).max().orElse(minX);
        if (segment != null) {
            minX = Math.max(minX, segment.getMinX());
            maxX = Math.min(maxX, segment.getMaxX());
        }
        for (FragmentInformation fragment : lineElements) {
            Rectangle2D field = fragment.getTextField();
            double mirroredX = minX + maxX - field.getX() - fragment.getWidth();
            fragment.setTextField(new Rectangle2D.Double(mirroredX, field.getY(), field.getWidth(), field.getHeight()));
        }
    }

    /**
     * Mirrors around the midpoint between paragraphStartX and the furthest right edge of the
     * line's segments. If there are no segments, the end equals paragraphStartX.
     */
    private void mirrorLogicalTabFragments(List<FragmentInformation> lineElements, double paragraphStartX) {
        double rightailmentEnd = getPhysicalLineSegments(lineElements).stream()
                .mapToDouble(RectangularShape::getMaxX)
                .max().orElse(paragraphStartX);
        double mirrorSum = paragraphStartX + rightailmentEnd;
        for (FragmentInformation fragment : lineElements) {
            Rectangle2D field = fragment.getTextField();
            double mirroredX = mirrorSum - field.getX() - fragment.getWidth();
            fragment.setTextField(new Rectangle2D.Double(mirroredX, field.getY(), field.getWidth(), field.getHeight()));
        }
    }

    /**
     * Removes each text fragment's line-break reserve from its kashida expansion, never going
     * below zero. With screen coordinates, it also shifts every fragment to the right of that
     * fragment left by the reserve. For example, a reserve of 400 with an expansion of 800 leaves
     * 400 and pulls the later fragments 400 to the left.
     */
    private void normalizeKashidaLineBreakReserve(List<FragmentInformation> lineElements,
                                                  boolean usesLogicalTabCoordinates) {
        for (FragmentInformation fragment : lineElements) {
            if (!(fragment instanceof TextFragmentInformation textFragment)) {
                continue;
            }
            double reserve = textFragment.takeKashidaLineBreakReserve();
            if (reserve == 0) {
                continue;
            }
            Rectangle2D field = textFragment.getTextField();
            double opportunityX = field.getX();
            textFragment.setKashidaExpansion(Math.max(0, textFragment.getKashidaExpansion() - reserve));
            if (usesLogicalTabCoordinates) {
                continue;
            }
            for (FragmentInformation moved : lineElements) {
                Rectangle2D movedField = moved.getTextField();
                // The comparison uses the reserving fragment's x captured before the loop, so the
                // reserving fragment itself and anything to its left stay in place.
                if (movedField.getX() > opportunityX) {
                    moved.setTextField(new Rectangle2D.Double(
                            movedField.getX() - reserve, movedField.getY(),
                            movedField.getWidth(), movedField.getHeight()));
                }
            }
        }
    }

    /**
     * For right-to-left list lines, expects the marker first, then the separating tab, then the
     * text. The marker is moved to the right of the text's right end, and the tab fills the gap
     * between them. Lines with fewer than three fragments are left as they are.
     */
    private void alignBidirectionalNumbering(List<FragmentInformation> lineElements,
                                             int rawIndentFirstLine) {
        if (lineElements.size() < 3) {
            return;
        }
        FragmentInformation marker = lineElements.get(0);
        FragmentInformation tab = lineElements.get(1);
        double textEnd = lineElements.subList(2, lineElements.size()).stream()
                .mapToDouble(fragment -> fragment.getTextField().getX() + fragment.getWidth())
                .max().orElse(marker.getTextField().getX());
        // The gap is the first-line indent clamped to at least zero. It is then limited to the
        // room left in the text's segment after the marker. For example, with textEnd 300, indent
        // 20, segment maxX 330 and marker width 15, the gap becomes 15 and the marker starts at
        // 315.
        double markerWidth = Math.max(0, rawIndentFirstLine);
        List<Rectangle2D> freeSegments = getPhysicalLineSegments(lineElements);
        if (!freeSegments.isEmpty()) {
            Rectangle2D textSegment = freeSegments.get(findFreeSegment(lineElements.get(2), freeSegments));
            markerWidth = Math.min(markerWidth,
                    Math.max(0, textSegment.getMaxX() - textEnd - marker.getWidth()));
        }

        Rectangle2D markerField = marker.getTextField();
        marker.setTextField(new Rectangle2D.Double(textEnd + markerWidth, markerField.getY(),
                markerField.getWidth(), markerField.getHeight()));

        Rectangle2D tabField = tab.getTextField();
        // The tab keeps its y and height, but it starts at the text's end and its width becomes
        // the gap width.
        tab.setTextField(new Rectangle2D.Double(textEnd, tabField.getY(), markerWidth, tabField.getHeight()));
    }

}
