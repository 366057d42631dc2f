/*
 * Carries the view, break position, break type and relayout flag of one
 * ParagraphLayoutOrchestrator.layout pass back to ParagraphLayouter, which copies them into a
 * ParagraphLayoutResult.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;
import com.inet.docx.view.paragraph.ParagraphView;

/**
 * Immutable outcome of one paragraph layout pass.
 */
final class ParagraphLayoutOutcome
{

    private final ParagraphView view;

    /**
     * Null when the whole slice fit. Otherwise it is where the next area continues, which can
     * equal the start position on a retry.
     */
    private final ParagraphPageBreakPosition breakPosition;

    /**
     * Null unless a hard page or column break was met, or a start-on-new-page paragraph was
     * deferred.
     */
    private final Break.BreakType breakType;

    /**
     * Set when the positioned elements contained a RELAYOUT entry.
     */
    private final boolean relayoutRequired;

    ParagraphLayoutOutcome( ParagraphView view, ParagraphPageBreakPosition breakPosition, Break.BreakType breakType,
                            boolean relayoutRequired )
    {
        this.view = view;
        this.breakPosition = breakPosition;
        this.breakType = breakType;
        this.relayoutRequired = relayoutRequired;
    }

    ParagraphView getView()
    {
        return view;
    }

    ParagraphPageBreakPosition getBreakPosition()
    {
        return breakPosition;
    }

    Break.BreakType getBreakType()
    {
        return breakType;
    }

    boolean isRelayoutRequired()
    {
        return relayoutRequired;
    }
}
