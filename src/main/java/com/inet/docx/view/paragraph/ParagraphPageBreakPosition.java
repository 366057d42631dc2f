package com.inet.docx.view.paragraph;

import javax.annotation.Nonnull;

/**
 * Defines the position inside a paragraph for the next paragraph slice.
 */
public class ParagraphPageBreakPosition {

    private int elementIndex;
    private int inTextIndex;

    /**
     * Creates this position.
     *
     * @param elementIndex the paragraph-element stream position
     * @param inTextIndex the offset inside the paragraph-element stream portion
     */
    public ParagraphPageBreakPosition( int elementIndex, int inTextIndex ) {
        // Both indices must be non-negative; no upper bound is checked here.
        if( elementIndex < 0 ) {
            throw new IllegalArgumentException( "The text break position must not be negative" );
        }
        if( inTextIndex < 0 ) {
            throw new IllegalArgumentException( "The text break position must be inside the bounds of the current paragraph" );
        }
        this.elementIndex = elementIndex;
        this.inTextIndex = inTextIndex;
    }

    /**
     * @return the index in the paragraph-element stream where the next slice starts
     */
    public int getContinueIndex() {
        return elementIndex;
    }

    /**
     * @return the zero-based character offset inside the element
     */
    public int getInTextIndex() {
        return inTextIndex;
    }

    /**
     * Returns this instance itself.
     */
    public @Nonnull ParagraphPageBreakPosition getSourcePosition() {
        return this;
    }

    @Override
    public String toString() {
        return "ParagraphPageBreakPosition{" +
                "elementIndex=" + elementIndex +
                ", inTextIndex=" + inTextIndex +
                '}';
    }

    /**
     * Any ParagraphPageBreakPosition with the same two indices is equal, subclasses included.
     * hashCode matches this: (2, 5) gives 31 * 2 + 5 = 67.
     */
    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof ParagraphPageBreakPosition ) ) {
            return false;
        }
        ParagraphPageBreakPosition other = (ParagraphPageBreakPosition)obj;
        return other.elementIndex == elementIndex && other.inTextIndex == inTextIndex;
    }

    @Override
    public int hashCode() {
        return 31 * elementIndex + inTextIndex;
    }
}
