/*
 * Holds a document's core, extended and custom properties as immutable values and answers lookups
 * by property name. Custom properties are copied into an unmodifiable, insertion-ordered map when
 * the object is built. getPropertyValue consults the custom properties first and then maps
 * normalized built-in names onto record fields, so a custom property can shadow a built-in name
 * such as "Title".
 */
package com.inet.docx.document;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Instances are created only inside this package, through the package-private constructor.
 */
public final class DocumentMetadata {

    /**
     * The value is an untyped Object described by type; nothing in this class checks that the two
     * agree.
     */
    public record CustomProperty(@Nonnull String name, int propertyId, @Nullable String formatId,
                                 @Nonnull CustomValueType type, @Nullable Object value) {
    }

    /**
     * Logical value type of a custom property.
     */
    public enum CustomValueType {
        STRING,
        INTEGER,
        DECIMAL,
        BOOLEAN,
        DATE_TIME,
        CURRENCY,
        ERROR,
        GUID,
        BINARY,
        VECTOR,
        ARRAY,
        EMPTY,
        NULL,
        UNSUPPORTED
    }

    /**
     * Every field may be null, and getPropertyValue returns that null unchanged, which a caller
     * cannot tell apart from an unknown name.
     */
    public record Core(@Nullable String title, @Nullable String subject, @Nullable String creator,
                       @Nullable String keywords, @Nullable String description, @Nullable String lastModifiedBy,
                       @Nullable String revision, @Nullable String category, @Nullable String contentStatus,
                       @Nullable String contentType, @Nullable String identifier, @Nullable String language,
                       @Nullable String version, @Nullable Instant created, @Nullable Instant modified,
                       @Nullable Instant lastPrinted) {
    }

    /**
     * Counts are primitive ints, so they cannot be null and are returned boxed as Integer.
     * presentationFormat, slides, notes, hiddenSlides, multimediaClips, hyperlinkBase and the four
     * boolean flags have no name in getPropertyValue and can be read only through getExtended.
     */
    public record Extended(@Nullable String template, @Nullable String manager, @Nullable String company,
                           @Nullable String presentationFormat, @Nullable String application,
                           @Nullable String applicationVersion, int pages, int words, int characters,
                           int charactersWithSpaces, int lines, int paragraphs, int slides, int notes,
                           int totalEditingTimeMinutes, int hiddenSlides, int multimediaClips,
                           @Nullable String hyperlinkBase, boolean scaleCrop, boolean linksUpToDate,
                           boolean sharedDocument, boolean hyperlinksChanged, int documentSecurity) {
    }

    private final Core core;
    private final Extended extended;
    private final Map<String, CustomProperty> customProperties;

    /**
     * core and extended are stored as given, without null checks.
     */
    DocumentMetadata(@Nonnull Core core, @Nonnull Extended extended, @Nonnull Map<String, CustomProperty> customProperties) {
        this.core = core;
        this.extended = extended;
        // Copying into a LinkedHashMap keeps the caller's iteration order, and later changes to
        // the caller's map do not show through.
        this.customProperties = Collections.unmodifiableMap(new LinkedHashMap<>(customProperties));
    }

    /**
     * Returns the core document properties.
     *
     * @return the core properties
     */
    public @Nonnull Core getCore() {
        return this.core;
    }

    /**
     * Returns the extended document properties.
     *
     * @return the extended properties
     */
    public @Nonnull Extended getExtended() {
        return this.extended;
    }

    /**
     * Returns all custom document properties, keyed by the property name in insertion order.
     *
     * @return the custom properties, never {@code null}
     */
    public @Nonnull Map<String, CustomProperty> getCustomProperties() {
        return this.customProperties;
    }

    /**
     * Returns the custom property with the given name.
     *
     * @param name the property name
     * @return the custom property, or {@code null} when no such property exists
     */
    public @Nullable CustomProperty getCustomProperty(@Nonnull String name) {
        return this.customProperties.get(name);
    }

    /**
     * Resolves a property value by name. Custom properties are checked first, by exact name and then
     * case-insensitively. The core and extended property names are matched case-insensitively with spaces removed,
     * so e.g. both {@code "CreateTime"} and {@code "Create Time"} resolve to the creation time.
     *
     * @param name the property name
     * @return the property value, or {@code null} when no such property is known
     */
    public @Nullable Object getPropertyValue(@Nonnull String name) {
        // Uses the name exactly as given, with spaces; "Create Time" matches a custom property
        // only if it was stored with that space.
        CustomProperty custom = this.customProperties.get(name);
        if (custom == null) {
            // Linear scan in insertion order; when both "Client" and "CLIENT" exist, a query for
            // "client" returns whichever was inserted first.
            for (Map.Entry<String, CustomProperty> entry : this.customProperties.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    custom = entry.getValue();
                    break;
                }
            }
        }
        // A matched custom property's value is returned even when it is null, so it hides any
        // built-in property of the same name.
        if (custom != null) {
            return custom.value();
        }
        // Only plain spaces are removed before lower-casing; for example "Last Saved By" becomes
        // "lastsavedby" and returns lastModifiedBy, while tabs or underscores prevent a match.
        switch (name.replace(" ", "").toLowerCase(Locale.ROOT)) {
            case "title" -> {
                return this.core.title();
            }
            case "subject" -> {
                return this.core.subject();
            }
            case "author", "creator" -> {
                return this.core.creator();
            }
            case "keywords" -> {
                return this.core.keywords();
            }
            case "comments", "description" -> {
                return this.core.description();
            }
            case "lastsavedby" -> {
                return this.core.lastModifiedBy();
            }
            case "revision", "revisionnumber" -> {
                return this.core.revision();
            }
            case "category" -> {
                return this.core.category();
            }
            case "contentstatus" -> {
                return this.core.contentStatus();
            }
            case "contenttype" -> {
                return this.core.contentType();
            }
            case "identifier" -> {
                return this.core.identifier();
            }
            case "language" -> {
                return this.core.language();
            }
            case "version" -> {
                return this.core.version();
            }
            case "created", "createtime" -> {
                return this.core.created();
            }
            case "modified", "lastsavetime" -> {
                return this.core.modified();
            }
            case "lastprinted" -> {
                return this.core.lastPrinted();
            }
            case "template" -> {
                return this.extended.template();
            }
            case "manager" -> {
                return this.extended.manager();
            }
            case "company" -> {
                return this.extended.company();
            }
            case "application" -> {
                return this.extended.application();
            }
            case "appversion", "applicationversion" -> {
                return this.extended.applicationVersion();
            }
            // From here on the int fields are returned autoboxed as Integer.
            case "pages" -> {
                return this.extended.pages();
            }
            case "words" -> {
                return this.extended.words();
            }
            case "characters" -> {
                return this.extended.characters();
            }
            case "characterswithspaces" -> {
                return this.extended.charactersWithSpaces();
            }
            case "lines" -> {
                return this.extended.lines();
            }
            case "paragraphs" -> {
                return this.extended.paragraphs();
            }
            // The value is in minutes, as the record field name states.
            case "totaleditingtime" -> {
                return this.extended.totalEditingTimeMinutes();
            }
            case "documentsecurity" -> {
                return this.extended.documentSecurity();
            }
            // An unknown name returns null, just as a known but unset property does.
            default -> {
                return null;
            }
        }
    }
}
