/*
 * Reads the text-wrap declaration that Word attaches to a VML shape as a w10:wrap child element,
 * or rebuilds it from a style map, and applies it to a DrawingContent. readLast and fromStyle
 * build an immutable instance whose type, side and anchor references are trimmed and given
 * defaults in the constructor. toStyle writes the same values back as a map. apply sets wrapping
 * and side, then rebases each axis anchor onto the declared reference while keeping the existing
 * alignment and offset. The shape's CSS style string can leave an anchor unchanged when it names a
 * margin-area reference.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.drawing.TextWrapping;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlTokenSource;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Supplemental text wrapping geometry declared by Word for a VML shape.
 */
final class VmlWordWrapDefinition {

    /**
     * Both the local name and this namespace must match, so a "wrap" element from another
     * namespace is ignored.
     */
    private static final String WORD_VML_NAMESPACE = "urn:schemas-microsoft-com:office:word";

    /**
     * Never null: a missing, blank or unrecognized type becomes SQUARE.
     */
    private final TextWrapping wrapping;
    private final TextWrapping.Side side;
    /**
     * Trimmed reference name, or null when Word gave none; apply then falls back to "page" unless
     * the CSS style names a reference.
     */
    @Nullable
    private final String horizontalAnchor;
    @Nullable
    private final String verticalAnchor;

    /**
     * Blank strings are treated like null, so every input may be absent.
     */
    private VmlWordWrapDefinition( @Nullable String type, @Nullable String side, @Nullable String horizontalAnchor, @Nullable String verticalAnchor ) {
        this.wrapping = parseWrapping( type );
        this.side = parseSide( side );
        this.horizontalAnchor = valueOrNull( horizontalAnchor );
        this.verticalAnchor = valueOrNull( verticalAnchor );
    }

    /**
     * Reads the last {@code w10:wrap} element attached by Word to the VML shape.
     *
     * @param data the shape element carrying Word's supplemental wrap definition
     * @return the wrap definition, or {@code null} when Word did not declare one for this shape
     */
    static @Nullable VmlWordWrapDefinition readLast( XmlTokenSource data ) {
        // Each match overwrites the previous one, so the last direct child wins; deeper
        // descendants are never scanned.
        Node wrap = null;
        Node parent = data.getDomNode();
        for( Node child = parent.getFirstChild(); child != null; child = child.getNextSibling() ) {
            if( child.getNodeType() == Node.ELEMENT_NODE && "wrap".equals( child.getLocalName() )
                    && WORD_VML_NAMESPACE.equals( child.getNamespaceURI() ) ) {
                wrap = child;
            }
        }
        if( wrap == null ) {
            return null;
        }
        NamedNodeMap attributes = wrap.getAttributes();
        // A missing attribute yields null, which the constructor turns into the default.
        return new VmlWordWrapDefinition( getAttribute( attributes, "type" ), getAttribute( attributes, "side" ),
                getAttribute( attributes, "anchorx" ), getAttribute( attributes, "anchory" ) );
    }

    /**
     * Only an empty map yields null; a non-empty map without these keys still gives SQUARE,
     * BOTHSIDE and no anchors.
     */
    static @Nullable VmlWordWrapDefinition fromStyle( Map<String, String> style ) {
        if( style.isEmpty() ) {
            return null;
        }
        return new VmlWordWrapDefinition( style.get( "type" ), style.get( "side" ), style.get( "anchorx" ),
                style.get( "anchory" ) );
    }

    /**
     * Serializes the wrap definition as a map of style properties.
     */
    Map<String, String> toStyle() {
        Map<String, String> style = new HashMap<>();
        // Enum names are stored, and the parsers compare ignoring case: "TOPANDBOTTOM" matches
        // "topAndBottom", and "BOTHSIDE" falls through to the BOTHSIDE default, so fromStyle
        // rebuilds the same wrapping and side.
        style.put( "type", wrapping.name() );
        style.put( "side", side.name() );
        if( horizontalAnchor != null ) {
            style.put( "anchorx", horizontalAnchor );
        }
        if( verticalAnchor != null ) {
            style.put( "anchory", verticalAnchor );
        }
        // Null anchors are left out instead of stored, so the immutable copy never receives a null
        // value.
        return Map.copyOf( style );
    }

    /**
     * Applies Word's wrap declaration while preserving the existing anchor alignment and offset.
     *
     * @param content the drawing content to update
     * @param shapeStyle the VML shape style supplied by Word, or {@code null} when it is absent
     */
    void apply( DrawingContent content, @Nullable String shapeStyle ) {
        content.setTextWrapping( wrapping );
        content.setTextWrappingSide( side );

        // Per axis there are three cases: a wrap anchor is rebased unless the CSS margin-area rule
        // keeps the current anchor; with no wrap anchor and no CSS reference the anchor is rebased
        // to "page"; with no wrap anchor but a CSS reference the anchor is left alone.
        String horizontalCssAnchor = getExplicitCssAnchor( shapeStyle, false );
        if( horizontalAnchor != null ) {
            if( !shouldPreserveCssMarginArea( content.getHorizontalAnchor(), horizontalCssAnchor, horizontalAnchor ) ) {
                content.setHorizontalAnchor( rebaseAnchor( content.getHorizontalAnchor(), horizontalAnchor, false ) );
            }
        } else if( horizontalCssAnchor == null ) {
            content.setHorizontalAnchor( rebaseAnchor( content.getHorizontalAnchor(), "page", false ) );
        }

        // Same three cases for the vertical axis, using the vertical CSS property.
        String verticalCssAnchor = getExplicitCssAnchor( shapeStyle, true );
        if( verticalAnchor != null ) {
            if( !shouldPreserveCssMarginArea( content.getVerticalAnchor(), verticalCssAnchor, verticalAnchor ) ) {
                content.setVerticalAnchor( rebaseAnchor( content.getVerticalAnchor(), verticalAnchor, true ) );
            }
        } else if( verticalCssAnchor == null ) {
            content.setVerticalAnchor( rebaseAnchor( content.getVerticalAnchor(), "page", true ) );
        }
    }

    /**
     * Splits on ';' and then at the first ':'. A declaration without a colon is skipped, and a
     * blank value counts as absent. The standard property wins over the "mso-" one, and a later
     * duplicate overrides an earlier one. For example,
     * "mso-position-horizontal-relative:page;position-horizontal-relative:margin" returns
     * "margin".
     */
    private static @Nullable String getExplicitCssAnchor( @Nullable String shapeStyle, boolean vertical ) {
        if( shapeStyle == null ) {
            return null;
        }
        String property = vertical ? "position-vertical-relative" : "position-horizontal-relative";
        String microsoftProperty = "mso-" + property;
        String standardValue = null;
        String microsoftValue = null;
        for( String declaration : shapeStyle.split( ";" ) ) {
            int separator = declaration.indexOf( ':' );
            if( separator >= 0 ) {
                String name = declaration.substring( 0, separator ).trim();
                String value = valueOrNull( declaration.substring( separator + 1 ) );
                if( property.equalsIgnoreCase( name ) ) {
                    standardValue = value;
                } else if( microsoftProperty.equalsIgnoreCase( name ) ) {
                    microsoftValue = value;
                }
            }
        }
        return standardValue != null ? standardValue : microsoftValue;
    }

    /**
     * True only with an existing anchor, a CSS reference, a wrap reference of "page" or "margin",
     * and a CSS value of "margin-area" or ending in "-margin-area". For example, wrap "page" with
     * CSS "Left-Margin-Area" keeps the current anchor.
     */
    private static boolean shouldPreserveCssMarginArea( @Nullable Anchor existing, @Nullable String cssReference,
            String wrapReference ) {
        if( existing == null || cssReference == null ) {
            return false;
        }
        if( !"page".equalsIgnoreCase( wrapReference ) && !"margin".equalsIgnoreCase( wrapReference ) ) {
            return false;
        }
        String normalized = cssReference.toLowerCase( Locale.ROOT );
        return "margin-area".equals( normalized ) || normalized.endsWith( "-margin-area" );
    }

    /**
     * With no existing anchor the result is aligned left, or top for the vertical axis, with
     * offset 0 and no percentage.
     */
    private static Anchor rebaseAnchor( @Nullable Anchor existing, String reference, boolean vertical ) {
        Anchor.Align align = existing == null ? ( vertical ? Anchor.Align.top : Anchor.Align.left ) : existing.getAlign();
        double offset = existing == null ? 0 : existing.getOffsetValue();
        boolean percentage = existing != null && existing.isPercentageValue();
        return new Anchor( reference, align.name(), offset, percentage, vertical );
    }

    /**
     * A blank or absent value defaults to "square", and any value not matched below also gives
     * SQUARE.
     */
    private static TextWrapping parseWrapping( @Nullable String value ) {
        String normalized = valueOrDefault( value, "square" );
        if( "topAndBottom".equalsIgnoreCase( normalized ) ) {
            return TextWrapping.TOPANDBOTTOM;
        }
        if( "none".equalsIgnoreCase( normalized ) ) {
            return TextWrapping.NONE;
        }
        if( "tight".equalsIgnoreCase( normalized ) ) {
            return TextWrapping.TIGHT;
        }
        if( "through".equalsIgnoreCase( normalized ) ) {
            return TextWrapping.THROUGH;
        }
        return TextWrapping.SQUARE;
    }

    /**
     * A blank, absent or unrecognized side gives BOTHSIDE.
     */
    private static TextWrapping.Side parseSide( @Nullable String value ) {
        String normalized = valueOrDefault( value, "both" );
        if( "left".equalsIgnoreCase( normalized ) ) {
            return TextWrapping.Side.LEFT;
        }
        if( "right".equalsIgnoreCase( normalized ) ) {
            return TextWrapping.Side.RIGHT;
        }
        if( "largest".equalsIgnoreCase( normalized ) ) {
            return TextWrapping.Side.LARGEST;
        }
        return TextWrapping.Side.BOTHSIDE;
    }

    /**
     * DOM lookup by node name, so only attributes written without a prefix match.
     */
    private static @Nullable String getAttribute( NamedNodeMap attributes, String name ) {
        Node attribute = attributes.getNamedItem( name );
        return attribute == null ? null : attribute.getNodeValue();
    }

    private static String valueOrDefault( @Nullable String value, String fallback ) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static @Nullable String valueOrNull( @Nullable String value ) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
