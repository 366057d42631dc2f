/*
 * Implements "the last definition wins" for table properties: getLastDefinition returns the final
 * list entry, and getLastChild scans WordprocessingML children of one local name from the end.
 */
package com.inet.docx.document.table;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlObject;

/**
 * Central Microsoft Word WYSIWYG setting resolver: The last definition is definitive.
 */
public final class TablePropertyResolver {
    private static final String WORDPROCESSINGML_NAMESPACE = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    private TablePropertyResolver() {
        // Helper class
    }

    /**
     * An empty list throws IndexOutOfBoundsException from get(-1).
     */
    public static <T> T getLastDefinition(List<T> definitions) {
        return definitions.get(definitions.size() - 1);
    }

    /**
     * Returns null for a null node or when no child matches; later children of another type are
     * skipped, so an earlier matching child is returned.
     */
    public static <T extends XmlObject> T getLastChild(XmlObject xmlObject, String localName, Class<T> type) {
        if (xmlObject == null) {
            return null;
        }
        XmlObject[] children = xmlObject.selectChildren(new QName(WORDPROCESSINGML_NAMESPACE, localName));
        for (int i = children.length - 1; i >= 0; i--) {
            if (type.isInstance(children[i])) {
                return type.cast(children[i]);
            }
        }
        return null;
    }
}
