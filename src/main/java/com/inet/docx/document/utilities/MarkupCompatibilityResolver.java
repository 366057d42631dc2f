/*
 * Picks which branch of a markup-compatibility AlternateContent element to use: the first Choice
 * whose Requires prefixes all resolve to a supported namespace, else the first Fallback, else
 * null. Element checks match the local name within the markup-compatibility namespace. Prefixes
 * are resolved by walking xmlns attributes from a node up through its ancestors, so the nearest
 * declaration wins.
 */
package com.inet.docx.document.utilities;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class MarkupCompatibilityResolver {
	private static final String MARKUP_COMPATIBILITY_NAMESPACE = NameSpaceHandler.getNamespaceURI("mc");
	/**
	 * Prefixes that NameSpaceHandler cannot map are dropped, so they can never make a Choice
	 * supported.
	 */
	private static final Set<String> SUPPORTED_NAMESPACE_URIS = Stream
			.of("w", "w14", "w15", "w16cid", "w16se", "m", "a", "wp", "wp14", "v", "wpc", "wpg", "wpi", "wps", "dsp").map(NameSpaceHandler::getNamespaceURI)
			.filter(Objects::nonNull).collect(Collectors.toUnmodifiableSet());

	private MarkupCompatibilityResolver() {
	}

	/**
	 * The visitor runs once per child, before that child is checked, so a Choice returned early
	 * stops visits to later siblings. The cursor is closed on every return path.
	 */
	static @Nullable XmlObject selectBranch(XmlObject alternateContent, Runnable childVisitor) {
		XmlObject fallback = null;
		try (XmlCursor cursor = alternateContent.newCursor()) {
			if (cursor.toFirstChild()) {
				do {
					childVisitor.run();
					XmlObject child = cursor.getObject();
					Node node = child.getDomNode();
					if (isElement(node, "Choice") && isSupportedChoice(VisibleWordContent.sourceNode(child))) {
						return child;
					}
					// Only the first Fallback is kept, and it is returned only when no Choice
					// qualifies.
					if (fallback == null && isElement(node, "Fallback")) {
						fallback = child;
					}
				} while (cursor.toNextSibling());
			}
			return fallback;
		}
	}

	static boolean isAlternateContent(@Nonnull XmlObject xmlObject) {
		return isElement(xmlObject, "AlternateContent");
	}

	private static boolean isElement(XmlObject xmlObject, String localName) {
		Node node = elementNode(xmlObject);
		return isElement(node, localName);
	}

	private static boolean isElement(Node node, String localName) {
		return node != null && localName.equals(node.getLocalName()) && MARKUP_COMPATIBILITY_NAMESPACE.equals(node.getNamespaceURI());
	}

	private static boolean isSupportedChoice(Node choice) {
		if (!(choice instanceof Element)) {
			return false;
		}

		String prefixes = ((Element) choice).getAttribute("Requires").trim();
		// A Choice with no Requires attribute reads as empty here and is rejected.
		if (prefixes.isEmpty()) {
			return false;
		}
		// Every listed prefix must qualify; for "w14 wps" both must map to supported URIs, and one
		// unknown prefix rejects the Choice.
		for (String prefix : prefixes.split("\\s+")) {
			String namespaceUri = namespaceForPrefix(choice, prefix);
			if (namespaceUri == null || !SUPPORTED_NAMESPACE_URIS.contains(namespaceUri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks from the node to the root. putIfAbsent keeps the declaration nearest the node when a
	 * prefix is redeclared higher up. The default namespace uses the key "".
	 */
	static Map<String, String> namespaceDeclarations(Node node) {
		Map<String, String> result = new LinkedHashMap<>();
		for (Node current = node; current != null; current = current.getParentNode()) {
			NamedNodeMap attributes = current.getAttributes();
			if (attributes == null) {
				continue;
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				String name = attribute.getNodeName();
				if ("xmlns".equals(name)) {
					result.putIfAbsent("", attribute.getNodeValue());
				} else if (name.startsWith("xmlns:")) {
					result.putIfAbsent(name.substring(6), attribute.getNodeValue());
				}
			}
		}
		return result;
	}

	private static String namespaceForPrefix(Node node, String prefix) {
		String attribute = prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
		for (Node current = node; current != null; current = current.getParentNode()) {
			NamedNodeMap attributes = current.getAttributes();
			if (attributes == null) {
				continue;
			}
			Node namespace = attributes.getNamedItem(attribute);
			if (namespace != null) {
				return namespace.getNodeValue();
			}
		}
		return null;
	}

	/**
	 * For a non-element node, such as a document node, the first element child stands in; null is
	 * returned if there is none.
	 */
	private static Node elementNode(XmlObject xmlObject) {
		Node node = xmlObject.getDomNode();
		if (node == null || node.getNodeType() == Node.ELEMENT_NODE) {
			return node;
		}
		for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return node;
			}
		}
		return null;
	}
}
