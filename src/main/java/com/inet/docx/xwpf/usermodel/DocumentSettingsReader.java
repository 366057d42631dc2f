/*
 * Turns a WordprocessingML settings element into one immutable Values record by walking its direct
 * child elements through the DOM. Each child's local name picks how it is parsed: as an on/off
 * flag, as a non-negative integer, as protection attributes, or as the nested compatibility block
 * that readCompatibility handles. Every child's name is also recorded, whatever its kind. The
 * attribute and localName helpers match names without namespace prefixes, so lookups work whether
 * or not the DOM was built namespace-aware.
 */
package com.inet.docx.xwpf.usermodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSettings;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the general WordprocessingML settings that are used by the text and rendering model.
 */
final class DocumentSettingsReader {

    private DocumentSettingsReader() {
    }

    /**
     * A null settings object gives the shared EMPTY record, whose defaults equal the initial
     * values below, so callers never receive null.
     */
    static @Nonnull Values read( @Nullable CTSettings settings ) {
        if( settings == null ) {
            return Values.EMPTY;
        }

        // Holds every child element's local name, including those the switch ignores, so an absent
        // setting can be told apart from one that parsed to its default.
        LinkedHashSet<String> presentElements = new LinkedHashSet<>();
        LinkedHashMap<String, Boolean> compatibilityFlags = new LinkedHashMap<>();
        LinkedHashMap<String, String> compatibilitySettings = new LinkedHashMap<>();

        // These defaults stand when an element is absent. A repeated element overwrites an earlier
        // one, because the loop assigns in document order.
        boolean autoHyphenation = false;
        boolean doNotHyphenateCaps = false;
        int hyphenationZone = 0;
        int consecutiveHyphenLimit = 0;
        boolean displayBackgroundShape = false;
        boolean updateFields = false;
        boolean documentProtectionEnabled = false;
        String documentProtectionEditMode = null;
        boolean writeProtectionRecommended = false;

        Node root = settings.getDomNode();
        NodeList children = root.getChildNodes();
        // Only direct children are visited. Text, comment and whitespace nodes are skipped, and
        // nested content is read only for compat.
        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if( child.getNodeType() != Node.ELEMENT_NODE ) {
                continue;
            }
            String localName = localName( child );
            presentElements.add( localName );
            switch( localName ) {
                // A bare element such as <w:autoHyphenation/> counts as on. An unrecognised val
                // such as "maybe" is also on, because true is passed as the default.
                case "autoHyphenation" -> autoHyphenation = onOff( child, true );
                case "doNotHyphenateCaps" -> doNotHyphenateCaps = onOff( child, true );
                // A missing, negative or non-numeric val gives 0: val="-5" gives 0 and val="360"
                // gives 360.
                case "hyphenationZone" -> hyphenationZone = nonNegativeInteger( attribute( child, "val" ) );
                case "consecutiveHyphenLimit" -> consecutiveHyphenLimit = nonNegativeInteger( attribute( child, "val" ) );
                case "displayBackgroundShape" -> displayBackgroundShape = onOff( child, true );
                case "updateFields" -> updateFields = onOff( child, true );
                case "documentProtection" -> {
                    // Protection is enabled only when enforcement parses as on, so a missing or
                    // unreadable enforcement leaves it off. The edit value is kept as raw text and
                    // is null when absent.
                    documentProtectionEnabled = onOffAttribute( child, "enforcement", false );
                    documentProtectionEditMode = attribute( child, "edit" );
                }
                case "writeProtection" -> writeProtectionRecommended = onOffAttribute( child, "recommended", false );
                case "compat" -> readCompatibility( child, compatibilityFlags, compatibilitySettings );
                default -> {
                    // ignore unsupported settings, but still track that the element existed
                }
            }
        }

        // The working collections are copied into unmodifiable ones, and those copies are not
        // guaranteed to keep insertion order.
        return new Values( autoHyphenation, doNotHyphenateCaps, hyphenationZone, consecutiveHyphenLimit,
                displayBackgroundShape, updateFields, documentProtectionEnabled, documentProtectionEditMode,
                writeProtectionRecommended, Map.copyOf( compatibilityFlags ), Map.copyOf( compatibilitySettings ),
                Set.copyOf( presentElements ) );
    }

    /**
     * compatSetting children become name/val string pairs, and every other child becomes a flag
     * keyed by its local name. A compatSetting that lacks either attribute is dropped, and a
     * repeated name keeps its last value.
     */
    private static void readCompatibility( Node compatibility, Map<String, Boolean> flags, Map<String, String> settings ) {
        NodeList children = compatibility.getChildNodes();
        for( int i = 0; i < children.getLength(); i++ ) {
            Node child = children.item( i );
            if( child.getNodeType() != Node.ELEMENT_NODE ) {
                continue;
            }
            String localName = localName( child );
            if( "compatSetting".equals( localName ) ) {
                String name = attribute( child, "name" );
                String value = attribute( child, "val" );
                if( name != null && value != null ) {
                    settings.put( name, value );
                }
            } else {
                flags.put( localName, onOff( child, true ) );
            }
        }
    }

    /**
     * Returns true whenever val is absent, whatever defaultValue is. defaultValue applies only
     * when val is present but is none of the recognised words.
     */
    private static boolean onOff( Node node, boolean defaultValue ) {
        String value = attribute( node, "val" );
        return value == null ? true : parseOnOff( value, defaultValue );
    }

    /**
     * Unlike onOff, a missing attribute here yields defaultValue, so protection flags stay off
     * unless set explicitly.
     */
    private static boolean onOffAttribute( Node node, String name, boolean defaultValue ) {
        String value = attribute( node, name );
        return value == null ? defaultValue : parseOnOff( value, defaultValue );
    }

    /**
     * Matching ignores case and surrounding whitespace, so " ON " is true and "F" is false. Any
     * other word gives defaultValue.
     */
    private static boolean parseOnOff( String value, boolean defaultValue ) {
        return switch( value.trim().toLowerCase( Locale.ROOT ) ) {
            case "1", "true", "on", "t" -> true;
            case "0", "false", "off", "f" -> false;
            default -> defaultValue;
        };
    }

    /**
     * Integer.parseInt also throws NumberFormatException on overflow, so "99999999999" gives 0
     * rather than a clamped maximum.
     */
    private static int nonNegativeInteger( @Nullable String value ) {
        try {
            return value == null ? 0 : Math.max( 0, Integer.parseInt( value.trim() ) );
        } catch( NumberFormatException exception ) {
            return 0;
        }
    }

    /**
     * Matches on local name only, so a prefixed w:val and an unprefixed val are both found. The
     * first match wins, and null is returned when the node has no attributes or no match.
     */
    private static @Nullable String attribute( Node node, String name ) {
        NamedNodeMap attributes = node.getAttributes();
        for( int i = 0; attributes != null && i < attributes.getLength(); i++ ) {
            Node attribute = attributes.item( i );
            if( name.equals( localName( attribute ) ) ) {
                return attribute.getNodeValue();
            }
        }
        return null;
    }

    /**
     * Without namespace support the prefix is cut from the qualified name, so "w:compat" becomes
     * "compat".
     */
    private static @Nonnull String localName( Node node ) {
        String localName = node.getLocalName();
        if( localName != null ) {
            return localName;
        }
        String name = node.getNodeName();
        int separator = name.indexOf( ':' );
        return separator < 0 ? name : name.substring( separator + 1 );
    }

    record Values( boolean autoHyphenation,
                   boolean doNotHyphenateCaps,
                   int hyphenationZone,
                   int consecutiveHyphenLimit,
                   boolean displayBackgroundShape,
                   boolean updateFields,
                   boolean documentProtectionEnabled,
                   @Nullable String documentProtectionEditMode,
                   boolean writeProtectionRecommended,
                   @Nonnull Map<String, Boolean> compatibilityFlags,
                   @Nonnull Map<String, String> compatibilitySettings,
                   @Nonnull Set<String> presentSettingElements ) {

        static final Values EMPTY = new Values( false, false, 0, 0, false, false, false, null, false,
                Map.of(), Map.of(), Set.of() );
    }
}
