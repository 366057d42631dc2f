/*
 * Stores and looks up images in DocumentProperties under string keys that join an image reference
 * with the name of the part that refers to it. cacheRelation stores an image under its
 * relationship id and several spellings of its target path. resolve tries each candidate reference
 * against a set of path variants and returns the first stored image. Both sides build keys through
 * key, so a lookup hits only when the reference variant and the part name match exactly.
 */
package com.inet.docx.document;

import com.inet.cache.image.SerializableImage;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.poi.ooxml.POIXMLDocumentPart;

/**
 * Helper for resolving relationship-based image references within DOCX parts.
 */
final class DocumentImageReferences {

    private DocumentImageReferences() {
    }

    /**
     * Null on either side becomes the text "null"; for example key("rId5", "/word/document.xml")
     * gives "rId5_/word/document.xml".
     */
    static @Nonnull String key(@Nullable String imageRef, @Nullable String currentPartName) {
        return String.valueOf(imageRef) + '_' + String.valueOf(currentPartName);
    }

    static void cacheRelation(DocumentProperties documentProperties, POIXMLDocumentPart.RelationPart relation, SerializableImage image) {
        // The source part name scopes every key, so equal relationship ids in a header part and
        // the body part do not collide.
        String currentPartName = relation.getRelationship().getSource().getPartName().toString();
        // The relationship id key is written unconditionally and replaces an earlier entry, while
        // the alias keys below are added only when absent.
        documentProperties.putImageData(key(relation.getRelationship().getId(), currentPartName), image.getBufferedImage(),
            image.getRawData());
        // Aliases cover the target URI as written and the target part's absolute name, for example
        // "media/image1.png" and "/word/media/image1.png".
        cacheImageWithAlias(documentProperties, currentPartName, relation.getRelationship().getTargetURI().toString(), image);
        cacheImageWithAlias(documentProperties, currentPartName,
            relation.getDocumentPart().getPackagePart().getPartName().toString(), image);
    }

    static @Nullable SerializableImage resolve(DocumentProperties documentProperties, @Nullable String currentPartName,
            String... imageReferenceCandidates) {
        // Without a part name nothing can match, since every stored key contains one.
        if (currentPartName == null || currentPartName.isEmpty()) {
            return null;
        }

        // Candidates are tried in the given order, and each candidate's key variants in insertion
        // order; the first stored image wins.
        for (String imageRef : imageReferenceCandidates) {
            if (imageRef == null || imageRef.isEmpty()) {
                continue;
            }

            for (String key : buildImageReferenceKeys(imageRef, currentPartName)) {
                SerializableImage image = documentProperties.getImageData(key);
                if (image != null) {
                    return image;
                }
            }
        }

        return null;
    }

    private static void cacheImageWithAlias(DocumentProperties documentProperties, @Nonnull String currentPartName,
            @Nonnull String imageRef, @Nonnull SerializableImage image) {
        // For "/word/media/image1.png" this stores the image under that path, under
        // "word/media/image1.png" and under "media/image1.png".
        String normalized = imageRef.replace('\\', '/');
        putImageIfMissing(documentProperties, key(normalized, currentPartName), image);
        if (normalized.startsWith("/")) {
            putImageIfMissing(documentProperties, key(normalized.substring(1), currentPartName), image);
        }
        if (normalized.startsWith("word/")) {
            putImageIfMissing(documentProperties, key(normalized.substring("word/".length()), currentPartName), image);
        } else if (normalized.startsWith("/word/")) {
            putImageIfMissing(documentProperties, key(normalized.substring("/word/".length()), currentPartName), image);
        }
    }

    private static void putImageIfMissing(DocumentProperties documentProperties, @Nonnull String key, @Nonnull SerializableImage image) {
        if (key.isEmpty() || documentProperties.hasImageKey(key)) {
            return; // keep the first image stored for a key
        }
        documentProperties.putImageData(key, image.getBufferedImage(), image.getRawData());
    }

    /**
     * References containing a query or fragment produce no keys and so never resolve. For
     * "media/image1.png" in "/word/document.xml" the keys use "media/image1.png",
     * "/word/media/image1.png" and "word/media/image1.png", in that order.
     */
    private static @Nonnull LinkedHashSet<String> buildImageReferenceKeys(@Nonnull String imageRef, @Nonnull String currentPartName) {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        String normalizedRef = imageRef.trim().replace('\\', '/');
        if (normalizedRef.isEmpty() || normalizedRef.indexOf('?') >= 0 || normalizedRef.indexOf('#') >= 0) {
            return keys;
        }

        keys.add(key(normalizedRef, currentPartName));
        // Null when the path climbs above the root or the part name has no slash; then only the
        // literal reference key is tried.
        String resolved = resolveReferenceToAbsolutePart(normalizedRef, currentPartName);
        if (resolved == null) {
            return keys;
        }
        keys.add(key(resolved, currentPartName));
        if (resolved.startsWith("/")) {
            keys.add(key(resolved.substring(1), currentPartName));
        }
        if (normalizedRef.startsWith("/")) {
            keys.add(key(normalizedRef.substring(1), currentPartName));
        } else if (normalizedRef.startsWith("word/")) {
            keys.add(key(normalizedRef.substring("word/".length()), currentPartName));
        }
        return keys;
    }

    private static @Nullable String resolveReferenceToAbsolutePart(@Nonnull String imageRef, @Nonnull String currentPartName) {
        if (imageRef.startsWith("/")) {
            return normalizePartPath(imageRef);
        }

        // A relative reference is resolved against the directory of the current part, including
        // its trailing slash.
        int slash = currentPartName.lastIndexOf('/');
        if (slash < 0) {
            return null;
        }
        String baseDir = currentPartName.substring(0, slash + 1);
        return normalizePartPath(baseDir + imageRef);
    }

    private static @Nullable String normalizePartPath(@Nonnull String path) {
        // Empty and "." segments are dropped and ".." removes the previous one; ".." at the root
        // gives null. For example "/word/../media/x.png" becomes "/media/x.png", and the result
        // always starts with "/".
        String[] parts = path.replace('\\', '/').split("/");
        ArrayList<String> normalized = new ArrayList<>();
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                if (normalized.isEmpty()) {
                    return null;
                }
                normalized.remove(normalized.size() - 1);
                continue;
            }
            normalized.add(part);
        }
        return "/" + String.join("/", normalized);
    }

}
