package com.inet.docx.layout;

import com.inet.docx.view.paragraph.ParagraphPageBreakPosition;

import java.util.concurrent.CancellationException;

/**
 * Detects paragraph-layout states that cannot make forward progress and fail deterministically instead.
 */
final class ParagraphLayoutProgress
{

    /**
     * Number of consecutive attempts without any progress that are tolerated before failing.
     */
    private static final int STAGNATION_LIMIT = 10_000;

    /**
     * Maximum height recalculations of a single line; acceptLine resets the count.
     */
    private static final int RECALCULATION_LIMIT = 1_000;

    /**
     * Starts at -1 so that the first visit always counts as progress, even for element 0.
     */
    private int furthestElement = -1;

    private int furthestTextOffset;

    private double furthestY = Double.NEGATIVE_INFINITY;

    private int stagnantAttempts;

    private int lineRecalculations;

    /**
     * Registers one layout attempt and aborts when neither source progress nor available height increases.
     */
    void visit( FragmentInformation fragment, int fallbackElement, double positionY )
    {
        // isInterrupted does not clear the flag, so callers higher up still see the interruption.
        if( Thread.currentThread().isInterrupted() )
        {
            throw new CancellationException( "Paragraph layout was cancelled." );
        }
        if( !Double.isFinite( positionY ) )
        {
            throw new IllegalStateException( "Paragraph layout cannot make progress with a non-finite flow position." );
        }

        // A fragment without a source range is tracked by fallbackElement, with text offset 0.
        ParagraphPageBreakPosition source = fragment.getSourceRange() == null ? null : fragment.getSourceRange().before();
        int element = source == null ? fallbackElement : source.getContinueIndex();
        int textOffset = source == null ? 0 : source.getInTextIndex();
        boolean advancedSource = element > furthestElement
            || ( element == furthestElement && textOffset > furthestTextOffset );
        boolean advancedHeight = positionY > furthestY;
        if( advancedSource || advancedHeight )
        {
            stagnantAttempts = 0;
            if( advancedSource )
            {
                furthestElement = element;
                furthestTextOffset = textOffset;
            }
            // furthestY only ever grows, so moving back up the page is never progress.
            furthestY = Math.max( furthestY, positionY );
            return;
        }

        stagnantAttempts++;
        if( stagnantAttempts > STAGNATION_LIMIT )
        {
            throw new IllegalStateException( "Paragraph layout made no progress before its retry budget was exhausted." );
        }
    }

    /**
     * Marks that the current line has been accepted and resets the line recalculation count.
     */
    void acceptLine()
    {
        lineRecalculations = 0;
    }

    /**
     * Counts line-height recalculations of the current line and aborts when they exceed the limit.
     */
    void recalculateLine()
    {
        lineRecalculations++;
        if( lineRecalculations > RECALCULATION_LIMIT )
        {
            throw new IllegalStateException( "Paragraph line-height retry budget was exhausted before layout stabilized." );
        }
    }
}
