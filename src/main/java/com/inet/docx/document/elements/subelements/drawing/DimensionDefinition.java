/*
 * Describes a size that is either a plain length or a factor applied to a page area, and resolves
 * it with calculateValue. The value is kept as a UnitNumber and read in twips through getValue.
 * The relative type picks the page width, the page height or a margin from PageProperties, and the
 * horizontal flag chooses between width and height where the type allows both.
 */
package com.inet.docx.document.elements.subelements.drawing;

import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;

public class DimensionDefinition
{

    /**
     * Page areas a relative size can refer to
     */
    public enum RelativeType
    {
        insideMargin,
        outsideMargin,
        leftMargin,
        rightMargin,
        topMargin,
        bottomMargin,
        margin,
        page,
        none
    }

    private RelativeType type;

    /**
     * Chooses width-based areas when true and height-based ones when false, but only for
     * insideMargin, outsideMargin, margin and page.
     */
    private boolean horizontal;

    private UnitNumber unit;

    public DimensionDefinition( UnitNumber value, RelativeType type, boolean horizontal )
    {
        this.type = type;
        this.horizontal = horizontal;
        this.unit = value;
    }

    /**
     * RelativeType.valueOf throws IllegalArgumentException for an unknown or null name; this
     * constructor has no fallback.
     */
    public DimensionDefinition( UnitNumber value, String type, boolean horizontal )
    {
        this( value, RelativeType.valueOf( type ), horizontal );
    }

    /**
     * A plain length with no relative area, marked horizontal.
     */
    public DimensionDefinition( UnitNumber value )
    {
        this( value, RelativeType.none, true );
    }

    /**
     * Wraps the raw number in a UnitNumber; reached only through the public double constructor.
     */
    @Deprecated
    private DimensionDefinition( double value, RelativeType type, boolean horizontal )
    {
        this.type = type;
        this.horizontal = horizontal;
        this.unit = new UnitNumber( value );
    }

    @Deprecated
    public DimensionDefinition( double value )
    {
        this( value, RelativeType.none, true );
    }

    public double getValue()
    {
        return unit.getAsTwips();
    }

    public UnitNumber getValueWithUnit()
    {
        return unit;
    }

    public RelativeType getRelativeType()
    {
        return type;
    }

    /**
     * Calculates the size, resolving a relative value against the referenced page area.
     * 
     * @param pageProps the page properties
     * @param oddPage whether the page is odd
     * @return the calculated size
     */
    public double calculateValue( PageProperties pageProps, boolean oddPage )
    {
        // The twips value from getValue is the multiplier: type page, horizontal, page width 12000
        // and value 0.5 give 6000. Vertical margins use the values that ignore the header and
        // footer. Type none returns the value itself without multiplying.
        double relativeSize;
        switch( getRelativeType() )
        {
            // Inside is the left or top margin on odd pages and the right or bottom margin on even
            // ones; outside swaps them.
            case insideMargin:
                if( horizontal )
                    relativeSize = oddPage ? pageProps.getMarginLeft() : pageProps.getMarginRight();
                else
                    relativeSize = oddPage ? pageProps.getMarginTopIgnoringHeader() : pageProps.getMarginBottomIgnoringFooter();
                break;
            case outsideMargin:
                if( horizontal )
                    relativeSize = !oddPage ? pageProps.getMarginLeft() : pageProps.getMarginRight();
                else
                    relativeSize = !oddPage ? pageProps.getMarginTopIgnoringHeader() : pageProps.getMarginBottomIgnoringFooter();
                break;
            case leftMargin:
                relativeSize = pageProps.getMarginLeft();
                break;
            case rightMargin:
                relativeSize = pageProps.getMarginRight();
                break;
            case topMargin:
                relativeSize = pageProps.getMarginTopIgnoringHeader();
                break;
            case bottomMargin:
                relativeSize = pageProps.getMarginBottomIgnoringFooter();
                break;
            case margin:
                if( horizontal )
                    relativeSize = pageProps.getPageWidth() - pageProps.getMarginLeft() - pageProps.getMarginRight();
                else
                    relativeSize = pageProps.getPageHeight() - pageProps.getMarginTopIgnoringHeader() - pageProps.getMarginBottomIgnoringFooter();
                break;
            case page:
                relativeSize = horizontal ? pageProps.getPageWidth() : pageProps.getPageHeight();
                break;
            case none:
                return getValue();
            default:
                relativeSize = getValue();
                Util.LOGGER.error( "Unknown " + getRelativeType() + " percentage size reference!" );
        }
        return relativeSize * getValue();
    }

    @Override
    public String toString()
    {
        return type + " " + horizontal + " " + getValue();
    }
}
