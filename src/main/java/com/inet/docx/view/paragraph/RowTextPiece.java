/*
 * A run of text placed in a paragraph row: it keeps the text, its measured width, the owning
 * TextRowElement, a start index and the justification values of spacing, trailing spacing, width
 * scale and kashida. Height and baseline come from the parent's render font, the height multiplied
 * by the line factor. The shorter constructors chain to the full one, defaulting to spacing 0, no
 * trailing spacing, scale 1 and no kashida justification.
 */
package com.inet.docx.view.paragraph;

import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.TextRowElement;

// CHECKSTYLE:OFF
public class RowTextPiece extends Positionable {

    private String text;

    private double width;

    private TextRowElement parent;

    /**
     * Stored as given by the creator and only returned.
     */
    private int startIndex;

    /**
     * Multiplies the font row height in getHeight, e.g. a row height of 14 with factor 1.5 gives
     * 21.
     */
    private double lineFactor;

    /**
     * Fixed at construction: true for null text or text that trims to nothing, such as spaces
     * only.
     */
    private boolean isEmpty;

    /**
     * Starts false and changes only through setBounded.
     */
    private boolean isBounded;

    private double characterSpacing;
    private boolean includeTrailingCharacterSpacing;
    private double widthScale;
    private boolean kashidaJustified;

    public RowTextPiece(String text, double width, double score, TextRowElement parent, int startIndex, double lineFactor) {
        this(text, width, score, parent, startIndex, lineFactor, 0, false, 1);
    }

    public RowTextPiece(String text, double width, double score, TextRowElement parent, int startIndex, double lineFactor,
                       double characterSpacing, boolean includeTrailingCharacterSpacing) {
        this(text, width, score, parent, startIndex, lineFactor, characterSpacing, includeTrailingCharacterSpacing, 1);
    }

    public RowTextPiece(String text, double width, double score, TextRowElement parent, int startIndex, double lineFactor,
                       double characterSpacing, boolean includeTrailingCharacterSpacing, double widthScale) {
        this(text, width, score, parent, startIndex, lineFactor, characterSpacing, includeTrailingCharacterSpacing,
                widthScale, false);
    }

    public RowTextPiece(String text, double width, double score, TextRowElement parent, int startIndex, double lineFactor,
                       double characterSpacing, boolean includeTrailingCharacterSpacing, double widthScale,
                       boolean kashidaJustified) {
        isBounded = false;
        this.parent = parent;
        this.text = text;
        this.width = width;
        this.startIndex = startIndex;
        this.lineFactor = lineFactor;
        // Computed once; the text has no setter, so the flag cannot go stale.
        this.isEmpty = text == null || text.trim().length() == 0;
        this.characterSpacing = characterSpacing;
        this.includeTrailingCharacterSpacing = includeTrailingCharacterSpacing;
        this.widthScale = widthScale;
        this.kashidaJustified = kashidaJustified;

        // The score argument becomes the piece's relative start in Positionable.
        setRelativeStart(score);
    }

    public double getWidthScale() {
        return widthScale;
    }

    public double getCharacterSpacing() {
        return characterSpacing;
    }

    public boolean isTrailingCharacterSpacingIncluded() {
        return includeTrailingCharacterSpacing;
    }

    public boolean isKashidaJustified() {
        return kashidaJustified;
    }

    public String getText() {
        return text;
    }

    @Override
    public double getWidth() {
        return width;
    }

    public TextRowElement getParent() {
        return parent;
    }

    @Override
    public double getHeight() {
        // Read from the parent's render font on each call, so the piece needs a parent with a
        // render font.
        return parent.getRenderFont().getRenderDimensions().getRowHeight() * lineFactor;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    @Override
    public double getBaseline() {
        return parent.getRenderFont().getRenderDimensions().getBaselineHeight();
    }

    public void setBounded(boolean bounded) {
        isBounded = bounded;
    }

    public boolean isBounded() {
        return isBounded;
    }

    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public String toString() {
        return "RowTextPiece{" +
               "text='" + text + '\'' +
               ", parent=" + parent +
               '}';
    }
}
// CHECKSTYLE:ON
