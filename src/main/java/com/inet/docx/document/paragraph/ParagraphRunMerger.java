/*
 * Combines neighbouring text rows of a paragraph whose look matches, so fewer elements reach
 * layout. mergeLast folds each new row into the last element as rows are added, and
 * mergeSimilarRuns walks the finished element list from back to front. Both grow only elements
 * whose class is exactly TextRowElement, and both compare font, colours, fit text, language and
 * direction.
 */
package com.inet.docx.document.paragraph;

import com.inet.docx.document.elements.subelements.CommentReferenz;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.TextRowElement;

import java.awt.Color;

/**
 * 
 * Merges raw text fragments into rendered text runs with compatible formatting.
 *
 */
final class ParagraphRunMerger {
    private ParagraphRunMerger() {
        // Static run merge helper.
    }

    /**
     * Returns true when textRowElement was absorbed into the last element, so that it is not added
     * separately. An empty element list returns false.
     */
    static boolean mergeLast( ParagraphData paragraphData, String text, TextRowElement textRowElement ) {
        boolean merge = false;
        if( !paragraphData.getElements().isEmpty() ) {
            ParagraphElement lastParagraphElement = paragraphData.getElements().get( paragraphData.getElements().size() - 1 );
            // Only plain text takes more text: fields and note numbers show a text of their own.
            if( lastParagraphElement instanceof TextRowElement lastRowElement && lastRowElement.getClass() == TextRowElement.class ) {
                // A lone space needs only an equal font and may differ in colour. Any other text
                // also needs the same Color reference, because == is used rather than equals, so
                // equal but distinct Color objects do not merge here.
                merge = (text.equals( " " ) && lastRowElement.getRenderFont().equals( textRowElement.getRenderFont() )) || (lastRowElement.getColor() == textRowElement.getColor() && lastRowElement.getRenderFont().equals( textRowElement.getRenderFont() ));
                merge = merge && equalColorSettings( lastRowElement.getBackgroundColor(), textRowElement.getBackgroundColor() );
                merge = merge && lastRowElement.hasCompatibleFitText( textRowElement );
                merge = merge && lastRowElement.hasCompatibleLanguage( textRowElement );
                merge = merge && lastRowElement.hasCompatibleDirection( textRowElement );
                if( merge ) {
                    lastRowElement.merge( textRowElement );
                }
            }
        }
        return merge;
    }

    static void mergeSimilarRuns( ParagraphData paragraphData ) {
        // Walking from the end means that removing element i leaves the indices below i unchanged.
        // For example, with matching rows A, B and C, C merges into B, and then B (now holding B
        // and C) merges into A.
        for( int i = paragraphData.getElementCount() - 1; i >= 1; --i ) {
            ParagraphElement row1 = paragraphData.getElement( i - 1 );
            ParagraphElement row2 = paragraphData.getElement( i );
            // The left row must be exactly TextRowElement, while the right one only needs the Text
            // element type.
            if( row1.getClass() == TextRowElement.class && row2.getElementType() == ParagraphElement.ParagraphElementType.Text ) {
                TextRowElement textRow1 = (TextRowElement)row1;
                TextRowElement textRow2 = (TextRowElement)row2;

                boolean merge = textRow1.getRenderFont().equals( textRow2.getRenderFont() );
                merge = merge && equalColorSettings( textRow1.getColor(), textRow2.getColor() );
                merge = merge && equalColorSettings( textRow1.getBackgroundColor(), textRow2.getBackgroundColor() );
                merge = merge && textRow1.hasCompatibleFitText( textRow2 );
                merge = merge && textRow1.hasCompatibleLanguage( textRow2 );
                merge = merge && textRow1.hasCompatibleDirection( textRow2 );
                if( merge ) {
                    // A pair directly followed by a CommentReferenz is kept apart, and the loop
                    // moves on to the pair before it.
                    ParagraphElement nextRow = i < paragraphData.getElementCount() - 1 ? paragraphData.getElement( i + 1 ) : null;
                    // don't merge if the next row is a comment
                    if( !(nextRow instanceof CommentReferenz) ) {
                        textRow1.merge( textRow2 );
                        paragraphData.removeElement( i );
                    }
                }
            }
        }
    }

    /**
     * Two nulls count as equal, and a single null never matches a colour.
     */
    private static boolean equalColorSettings( Color look1, Color look2 ) {
        if( look1 == null && look2 == null ) {
            return true;
        }
        if( look1 != null && look2 != null ) {
            return look1.equals( look2 );
        }
        return false;
    }
}
