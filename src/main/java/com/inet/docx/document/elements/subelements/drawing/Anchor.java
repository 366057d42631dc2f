/*
 * Holds how a drawing is anchored along one axis (a reference area, an alignment and an offset,
 * flagged as vertical or horizontal) and turns that into a coordinate. getPositionValue is the
 * main entry point. Percentage anchors go to calculateRelativeValue. All others switch on the
 * reference area and then on the alignment, using page sizes and margins from PageProperties, the
 * drawing size and a position given by the caller. Before switching, simplifyReference and
 * simplifyAlign use the odd-page flag to map inside and outside references or alignments to
 * concrete sides. calculateVerticalOffsetForElementAnchoredToLine adds a separate y shift for
 * drawings anchored to a line, based on paragraph spacing and the line's place in its paragraph.
 */
package com.inet.docx.document.elements.subelements.drawing;

import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.drawing.BorderLineExternalWidths;

import javax.annotation.Nonnull;

public class Anchor
{
    /**
     * Area the anchor measures from; the string constructor accepts these names exactly, plus
     * "char" for character.
     */
    public enum Reference
    {
        page,
        margin,
        insideMargin,
        outsideMargin,
        text,
        paragraph,
        line,
        topMargin,
        bottomMargin,
        column,
        character,
        leftMargin,
        rightMargin
    };

    /**
     * Alignment inside the reference area; absolute means the stored offset is used instead of
     * aligning, and inside and outside resolve differently on odd and even pages.
     */
    public enum Align
    {
        top,
        left,
        right,
        center,
        inside,
        outside,
        inline,
        bottom,
        absolute
    };

    private Reference anchorPosition;

    private Align anchorAlign;

    /**
     * offset to anchor align position
     */
    private double anchorOffset;

    /**
     * is percentage value of size referenced to reference position
     */
    private boolean isPercentageValue;

    /**
     * Selects the axis: true uses heights and top/bottom borders, false uses widths and left/right
     * borders.
     */
    private boolean isVertical;

    /**
     * Parses the names through getReference and getAlign, which log unknown or null names and fall
     * back to bottomMargin and bottom instead of throwing.
     */
    public Anchor( String anchorPosition, String anchorAlign, double anchorOffset, boolean isPercentage, boolean isVertical )
    {
        this( getReference( anchorPosition ), getAlign( anchorAlign ), anchorOffset, isPercentage, isVertical );
    }

    public Anchor( Reference anchorPosition, @Nonnull Align anchorAlign, double anchorOffset, boolean isPercentage, boolean isVertical )
    {
        this.isVertical = isVertical;
        this.anchorPosition = anchorPosition;
        this.anchorAlign = anchorAlign;
        this.anchorOffset = anchorOffset;
        this.isPercentageValue = isPercentage;
    }

    public Align getAlign()
    {
        return anchorAlign;
    }

    public Reference getReferencePosition()
    {
        return anchorPosition;
    }

    public boolean isPercentageValue()
    {
        return isPercentageValue;
    }

    /**
     * True only for the pair of top alignment and paragraph reference; top with any other
     * reference gives false.
     */
    public boolean isAnchoredTop()
    {
        return anchorAlign == Align.top && anchorPosition == Reference.paragraph;
    }

    public double getOffsetValue()
    {
        return anchorOffset;
    }

    /**
     * Treats anchorOffset as a fraction in thousandths of a percent: 50000 gives pct 0.5, so with
     * reference page and a page height of 1000 the vertical result is 500. The drawing size and
     * the caller's position are not used. A reference with no case here, such as text or
     * paragraph, is logged and yields 0.
     */
    private double calculateRelativeValue( PageProperties pageProps, boolean oddPage, BorderLineExternalWidths borderLineWidths )
    {
        double result = 0;

        double pct = anchorOffset / 100000.0;
        // A zero percentage leaves the result at the start of the area without adding the border
        // width.
        boolean handleBorder = pct != 0;

        switch( simplifyReference( getReferencePosition(), oddPage ) )
        {
            case page:
                if( isVertical )
                {
                    result = pageProps.getPageHeight() * pct;
                    if( handleBorder )
                        result += borderLineWidths.getTop();
                }
                else
                {
                    result = pageProps.getPageWidth() * pct;
                    if( handleBorder )
                        result += borderLineWidths.getLeft();
                }
                break;

            case margin:
                if( isVertical )
                {
                    double availableHeight = pageProps.getPageHeight() - pageProps.getMarginTop() - pageProps.getMarginBottom();
                    // Example: page height 1000, top and bottom margins of 100, offset 25000: 100
                    // + 800 * 0.25 = 300.
                    result = pageProps.getMarginTop() + ( availableHeight * pct );
                    if( handleBorder )
                        result += borderLineWidths.getTop();
                }
                else
                {
                    double availableWidth = pageProps.getPageWidth() - pageProps.getMarginLeft() - pageProps.getMarginRight();
                    result = pageProps.getMarginLeft() + ( availableWidth * pct );
                    if( handleBorder )
                        result += borderLineWidths.getLeft();
                }
                break;

            case topMargin:
                result = pageProps.getMarginTop() * pct;
                if( handleBorder )
                    result += borderLineWidths.getTop();
                break;

            case bottomMargin:
                // Starts at the upper edge of the bottom margin (page height minus bottom margin)
                // and moves into that margin by the given fraction of its height.
                result = ( pageProps.getPageHeight() - pageProps.getMarginBottom() ) + ( pageProps.getMarginBottom() * pct );
                if( handleBorder )
                    result += borderLineWidths.getTop();
                break;

            case leftMargin:
                result = pageProps.getMarginLeft() * pct;
                if( handleBorder )
                    result += borderLineWidths.getLeft();
                break;

            case rightMargin:
                result = ( pageProps.getPageWidth() - pageProps.getMarginRight() ) + ( pageProps.getMarginRight() * pct );
                if( handleBorder )
                    result += borderLineWidths.getLeft();
                break;

            default:
                // result stays 0 here; the logged name is the reference before simplification.
                Util.LOGGER.error( "Anchor calculateRelativeValue " + getReferencePosition() + " not implemented!" );
                break;
        }

        if( Util.isDebugMode )
        {
            Util.LOGGER.debug( "relative => " + result + " \tisVertical => " + isVertical + "\tpercent => " + pct );
        }
        return result;
    }

    /**
     * Get reference position type.
     * 
     * @param reference -
     * @return Reference, or bottomMargin if the type is unknown
     */
    private static Reference getReference( String reference )
    {
        try
        {
            // "char" is matched before valueOf because it is not a constant name; every other
            // string must match a constant exactly, including case.
            if( "char".equals( reference ) )
                return Reference.character;

            return Reference.valueOf( reference );
        }
        catch( Exception e )
        {
            // valueOf throws for unknown names and for null; both are caught, logged with the
            // original exception as cause, and replaced by bottomMargin.
            IllegalArgumentException ex = new IllegalArgumentException( "Unknown reference type '" + reference + "'" );
            ex.initCause( e );
            Util.LOGGER.error( ex );
            return Reference.bottomMargin;
        }

    }

    /**
     * Get align type.
     * 
     * @param align -
     * @return Align, or bottom if the type is unknown
     */
    private static Align getAlign( String align )
    {
        try
        {
            return Align.valueOf( align );
        }
        catch( Exception e )
        {
            // Unknown or null names are logged with the cause attached and become bottom.
            IllegalArgumentException ex = new IllegalArgumentException( "Unknown align type '" + align + "'" );
            ex.initCause( e );
            Util.LOGGER.error( ex );
            return Align.bottom;
        }
    }

    /**
     * Returns the coordinate of the drawing's leading edge on this anchor's axis. sizeValue is the
     * drawing's extent on that axis. position is a coordinate from the caller, read by the text,
     * paragraph, line, column and character references. A percentage anchor ignores both and
     * delegates to calculateRelativeValue, and a null reference returns the raw offset.
     */
    public double getPositionValue( PageProperties pageProperties, double sizeValue, double position, boolean oddPage, BorderLineExternalWidths borderLineWidths )
    {
        if( isPercentageValue )
        {
            return calculateRelativeValue( pageProperties, oddPage, borderLineWidths );
        }

        double positionValue = 0;
        Reference referencePosition = getReferencePosition();
        if( referencePosition == null )
        {
            Util.LOGGER.debug( "Drawing calculate position " + referencePosition + " not implemented!" );
            return getOffsetValue();
        }
        // From here on, insideMargin and outsideMargin are replaced by a concrete margin side, so
        // the switches below never see them.
        referencePosition = simplifyReference( referencePosition, oddPage );
        if( isVertical )
        {
            switch( referencePosition )
            {
                case page:
                    Align alignVertPage = getAlign();
                    // For a page reference the vertical alignment does not go through
                    // simplifyAlign: outside becomes inside on the opposite parity, so the inside
                    // case handles both.
                    if( Align.outside.equals( alignVertPage ) )
                    {
                        alignVertPage = Align.inside;
                        oddPage = !oddPage;
                    }
                    switch( alignVertPage )
                    {
                        case center:
                            // Example: page height 1000 and size 200 give 400, leaving 400 above
                            // and below the drawing.
                            positionValue = ( pageProperties.getPageHeight() - sizeValue ) / 2.0;
                            break;
                        case inside:
                            // Inside on an odd page sits half the header distance below the top
                            // edge, and on an even page half the footer distance above the bottom
                            // edge. Example, even page: height 1000, size 200, footer bottom 100,
                            // no border: 1000 - 200 - 50 = 750.
                            if( oddPage )
                                positionValue = ( pageProperties.getHeaderTop() / 2 ) + borderLineWidths.getTop();
                            else
                                positionValue = pageProperties.getPageHeight() - sizeValue - ( pageProperties.getFooterBottom() / 2 ) - borderLineWidths.getBottom();
                            break;
                        case bottom:
                            positionValue = pageProperties.getPageHeight() - sizeValue - borderLineWidths.getBottom();
                            break;
                        case absolute:
                            positionValue = getOffsetValue();
                            break;
                        case top:
                        // Top, and any alignment without its own case such as left, places the
                        // drawing at the page edge plus the top border width.
                        default:
                            positionValue = borderLineWidths.getTop();
                            break;
                    }
                    break;

                case margin:
                    // simplifyAlign maps inside to top on odd pages and bottom on even ones, and
                    // outside the other way round.
                    switch( simplifyAlign( getAlign(), oddPage ) )
                    {
                        case center:
                            // Centres within the area between the margins. Example: height 1000,
                            // margins of 100, size 200: 100 + (1000 - 200 - 200) / 2 = 400.
                            positionValue = pageProperties.getMarginTop() + ( ( pageProperties.getPageHeight() - pageProperties.getMarginTop() - pageProperties.getMarginBottom() - sizeValue ) / 2.0 );
                            break;
                        case bottom:
                            positionValue = pageProperties.getPageHeight() - pageProperties.getMarginBottom() - sizeValue - borderLineWidths.getBottom();
                            break;
                        case absolute:
                            positionValue = pageProperties.getMarginTop() + getOffsetValue();
                            break;
                        case top:
                        default:
                            positionValue = pageProperties.getMarginTop() + borderLineWidths.getTop();
                            break;
                    }
                    break;

                // Text, paragraph and line references ignore the alignment and just add the offset
                // to the caller's position.
                case text:
                    positionValue = ( position + getOffsetValue() );
                    break;

                case paragraph:
                    positionValue = ( position + getOffsetValue() );
                    break;

                case line:
                    positionValue = ( position + getOffsetValue() );
                    break;

                case topMargin:
                    switch( simplifyAlign( getAlign(), oddPage ) )
                    {
                        case center:
                            positionValue = ( pageProperties.getMarginTop() - sizeValue ) / 2.0;
                            break;
                        case bottom:
                            positionValue = pageProperties.getMarginTop() - sizeValue - borderLineWidths.getBottom();
                            break;
                        case absolute:
                            positionValue = getOffsetValue();
                            break;
                        case top:
                        default:
                            positionValue = borderLineWidths.getTop();
                            break;
                    }
                    break;

                case bottomMargin:
                    switch( simplifyAlign( getAlign(), oddPage ) )
                    {
                        case center:
                            positionValue = pageProperties.getPageHeight() - pageProperties.getMarginBottom() + ( ( pageProperties.getMarginBottom() - sizeValue ) / 2.0 );
                            break;
                        case bottom:
                            positionValue = pageProperties.getPageHeight() - sizeValue - borderLineWidths.getBottom();
                            break;
                        case absolute:
                            positionValue = pageProperties.getPageHeight() - pageProperties.getMarginBottom() + getOffsetValue();
                            break;
                        case top:
                        default:
                            positionValue = pageProperties.getPageHeight() - pageProperties.getMarginBottom() + borderLineWidths.getTop();
                            break;
                    }
                    break;

                // Vertically, column, character, leftMargin and rightMargin have no case and end
                // here with the bare offset.
                default:
                    positionValue = getOffsetValue();
                    Util.LOGGER.error( "Drawing calculate vertical position " + referencePosition + " not implemented!" );
                    break;
            }
        }
        else
        {
            switch( referencePosition )
            {
                case page:
                    switch( simplifyAlign( getAlign(), oddPage ) )
                    {
                        case right:
                            // relativ to the right page edge
                            positionValue = pageProperties.getPageWidth() - sizeValue - borderLineWidths.getRight();
                            break;
                        case center:
                            positionValue = ( pageProperties.getPageWidth() - sizeValue ) / 2.0;
                            break;
                        case absolute:
                            positionValue = getOffsetValue();
                            break;
                        case left:
                        default:
                            // relativ to the left page edge
                            positionValue = borderLineWidths.getLeft();
                            break;
                    }
                    break;

                case margin:
                    switch( simplifyAlign( getAlign(), oddPage ) )
                    {
                        case right:
                            positionValue = pageProperties.getPageWidth() - pageProperties.getMarginRight() - sizeValue - borderLineWidths.getRight();
                            break;
                        case center:
                            positionValue = pageProperties.getMarginLeft() + ( ( pageProperties.getPageWidth() - pageProperties.getMarginRight() - pageProperties.getMarginLeft() - sizeValue ) / 2.0 );
                            break;
                        case absolute:
                            positionValue = pageProperties.getMarginLeft() + getOffsetValue();
                            break;
                        case left:
                        default:
                            positionValue = pageProperties.getMarginLeft() + borderLineWidths.getLeft();
                            break;
                    }
                    break;

                case text:
                    // This switch uses the raw alignment, so inside and outside are not mapped and
                    // fall to the left branch.
                    switch( getAlign() )
                    {
                        case right:
                            // Right is measured back from position, so position acts as the right
                            // edge here; centre and absolute ignore position and use the margin
                            // area instead.
                            positionValue = position - sizeValue - borderLineWidths.getRight();
                            break;
                        case center:
                            positionValue = pageProperties.getMarginLeft() + ( ( pageProperties.getPageWidth() - pageProperties.getMarginRight() - pageProperties.getMarginLeft() - sizeValue ) / 2.0 );
                            break;
                        case absolute:
                            positionValue = pageProperties.getMarginLeft() + getOffsetValue();
                            break;
                        case left:
                        default:
                            positionValue = position + borderLineWidths.getLeft();
                            break;
                    }
                    break;

                case column:
                    // Starts with column 0 and keeps the last column, in index order, whose x
                    // position is not greater than position. Example: columns starting at 0 and
                    // 5000 with position 6000 select column 1; a position left of every column
                    // keeps column 0.
                    double columnXPos = pageProperties.getColumnXPos( 0 );
                    double columnWidth = pageProperties.getColumnWidth( 0 );
                    for( int i = 0; i < pageProperties.getColumnCount(); i++ )
                    {
                        if( pageProperties.getColumnXPos( i ) <= position )
                        {
                            columnXPos = pageProperties.getColumnXPos( i );
                            columnWidth = pageProperties.getColumnWidth( i );
                        }
                    }
                    switch( getAlign() )
                    {
                        case right:
                            positionValue = columnXPos + columnWidth - sizeValue - borderLineWidths.getRight();
                            break;
                        case center:
                            // Centres on the column's midpoint: x 1000, width 4000, size 1000 give
                            // 1000 + 2000 - 500 = 2500.
                            positionValue = columnXPos + ( columnWidth / 2.0 ) - ( sizeValue / 2.0 );
                            break;
                        case absolute:
                            positionValue = columnXPos + getOffsetValue();
                            break;
                        case left:
                        default:
                            positionValue = columnXPos + borderLineWidths.getLeft();
                            break;
                    }
                    break;

                // Alignment is relative to position itself: right ends at it, centre straddles it,
                // and absolute adds the offset to it.
                case character:
                    switch( getAlign() )
                    {
                        case right:
                            positionValue = position - sizeValue - borderLineWidths.getRight();
                            break;
                        case center:
                            positionValue = position - ( sizeValue / 2.0 );
                            break;
                        case absolute:
                            positionValue = position + getOffsetValue();
                            break;
                        case left:
                        default:
                            positionValue = position + borderLineWidths.getLeft();
                            break;
                    }
                    break;

                case leftMargin:
                    switch( simplifyAlign( getAlign(), oddPage ) )
                    {
                        case right:
                            positionValue = pageProperties.getMarginLeft() - sizeValue - borderLineWidths.getRight();
                            break;
                        case center:
                            positionValue = ( pageProperties.getMarginLeft() - sizeValue ) / 2.0;
                            break;
                        case absolute:
                            positionValue = getOffsetValue();
                            break;
                        case left:
                        default:
                            positionValue = borderLineWidths.getLeft();
                            break;
                    }
                    break;

                case rightMargin:
                    switch( simplifyAlign( getAlign(), oddPage ) )
                    {
                        case right:
                            positionValue = pageProperties.getPageWidth() - sizeValue - borderLineWidths.getRight();
                            break;
                        case center:
                            // Centres inside the right margin strip, which begins at the page
                            // width minus the right margin.
                            positionValue = pageProperties.getPageWidth() - pageProperties.getMarginRight() + ( ( pageProperties.getMarginRight() - sizeValue ) / 2.0 );
                            break;
                        case absolute:
                            positionValue = pageProperties.getPageWidth() - pageProperties.getMarginRight() + getOffsetValue();
                            break;
                        case left:
                        default:
                            positionValue = pageProperties.getPageWidth() - pageProperties.getMarginRight() + borderLineWidths.getLeft();
                            break;
                    }
                    break;

                // Horizontally, paragraph, line, topMargin and bottomMargin end here: the offset
                // is measured from the left margin and the case is logged.
                default:
                    positionValue = pageProperties.getMarginLeft() + getOffsetValue();
                    Util.LOGGER.error( "Drawing calculate horizontal position " + referencePosition + " not implemented!" );
                    break;
            }
        }

        return positionValue;
    }

    /**
     * Where a line sits in its paragraph; it decides which paragraph spacing
     * calculateVerticalOffsetForElementAnchoredToLine adds.
     */
    public static enum LinePosition
    {
        onlyLine, firstLine, middleLine, lastLine;

        /**
         * Both flags true give onlyLine, and neither gives middleLine.
         */
        public static LinePosition getLinePosition( boolean firstLine, boolean lastLine )
        {
            if( firstLine && lastLine )
                return onlyLine;
            else if( firstLine )
                return LinePosition.firstLine;
            else if( lastLine )
                return LinePosition.lastLine;

            return middleLine;
        }
    }

    /**
     * @param lineHeight must be calculated without the space before and after. Even if only a object is anchored.
     * @param spacing the space before and after the line
     * @param linePosition position of the drawing inside the line
     * @param childHeight height of the anchored element
     * @param borderLineWidth width of the border line of the anchored element
     * @param oddPage whether the element is on an odd page
     * @return anchor diff for y offset
     */
    public double calculateVerticalOffsetForElementAnchoredToLine( double lineHeight, Spacing spacing, LinePosition linePosition, double childHeight, double borderLineWidth, boolean oddPage )
    {
        // Stays 0 for any reference other than line, and for alignments with no case below such as
        // left or inline.
        double offsetY = 0;
        if( Reference.line.equals( getReferencePosition() ) )
        {
            switch( simplifyAlign( getAlign(), oddPage ) )
            {
                case top:
                    // Moves the drawing down by half its border width, and on a first or only line
                    // also moves it up by the space before so that it reaches into that space.
                    offsetY = ( borderLineWidth / 2.0 );

                    switch( linePosition )
                    {
                        case onlyLine:
                        case firstLine:
                            // add the space before to the top of the image
                            offsetY -= spacing.getBefore();
                            break;
                    }
                    break;
                case center:
                    switch( linePosition )
                    {
                        case onlyLine:
                            // add the space before and after to the image
                            lineHeight = lineHeight + spacing.getBefore() + spacing.getAfter();
                            offsetY = ( ( lineHeight - childHeight ) / 2.0 );
                            // shift offset by the space before to the top.
                            offsetY -= spacing.getBefore();
                            break;

                        case firstLine:
                            // add the space before to the image
                            lineHeight = lineHeight + spacing.getBefore();
                            offsetY = ( ( lineHeight - childHeight ) / 2.0 );
                            // shift offset by the space before to the top.
                            offsetY -= spacing.getBefore();
                            break;

                        // No break: after adding the space after, control falls into middleLine,
                        // which centres on the possibly enlarged height.
                        case lastLine:
                            // add the space after to the image
                            lineHeight = lineHeight + spacing.getAfter();
                        case middleLine:
                            offsetY = ( ( lineHeight - childHeight ) / 2.0 );
                            break;
                    }
                    break;

                case bottom:
                    // On the only or last line the space after is added, so the drawing's bottom,
                    // less half the border, lines up with the end of that space.
                    switch( linePosition )
                    {
                        case onlyLine:
                        case lastLine:
                            // add the space after to the bottom of the image
                            lineHeight = lineHeight + spacing.getAfter();
                    }
                    // subtract the border from the height
                    offsetY = ( lineHeight - childHeight - ( borderLineWidth / 2.0 ) );
                    break;

                // Gives only the negated space before on a first or only line and 0 otherwise; the
                // stored offset is not added here.
                case absolute:
                    switch( linePosition )
                    {
                        case onlyLine:
                        case firstLine:
                            // subtract the space before from the offset to the top.
                            offsetY -= spacing.getBefore();
                            break;
                    }
                    break;

            }
        }
        return offsetY;
    }

    /**
     * Resolves inside and outside by page parity. Vertically, inside is topMargin on odd pages and
     * bottomMargin on even ones; horizontally, inside is leftMargin on odd pages and rightMargin
     * on even ones. Outside is the opposite side, and other references are returned unchanged.
     */
    private Reference simplifyReference( Reference reference, boolean oddPage )
    {
        if( isVertical )
        {
            if( Reference.insideMargin == reference )
            {
                return oddPage ? Reference.topMargin : Reference.bottomMargin;
            }
            if( Reference.outsideMargin == reference )
            {
                return oddPage ? Reference.bottomMargin : Reference.topMargin;
            }
        }
        else
        {
            if( Reference.insideMargin == reference )
            {
                return oddPage ? Reference.leftMargin : Reference.rightMargin;
            }
            if( Reference.outsideMargin == reference )
            {
                return oddPage ? Reference.rightMargin : Reference.leftMargin;
            }
        }
        return reference;
    }

    /**
     * Applies the same parity rule to alignments: inside is top or left on odd pages and bottom or
     * right on even ones, outside is the reverse, and all other alignments pass through.
     */
    private Align simplifyAlign( Align align, boolean oddPage )
    {
        if( Align.inside.equals( align ) )
        {
            if( isVertical )
            {
                return oddPage ? Align.top : Align.bottom;
            }
            else
            {
                return oddPage ? Anchor.Align.left : Anchor.Align.right;
            }
        }
        if( Align.outside.equals( align ) )
        {
            if( isVertical )
            {
                return oddPage ? Align.bottom : Align.top;
            }
            else
            {
                return oddPage ? Anchor.Align.right : Anchor.Align.left;
            }
        }
        return align;
    }

    @Override
    public String toString()
    {
        return "Anchor{" + "anchorPosition=" + anchorPosition + ", anchorAlign=" + anchorAlign + ", anchorOffset=" + anchorOffset + ", isPercentageValue=" + isPercentageValue + ", isVertical=" + isVertical + '}';
    }

}
