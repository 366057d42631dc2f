package com.inet.docx.document.utilities;

import java.util.function.Supplier;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlTokenSource;
import org.apache.xmlbeans.impl.values.XmlObjectBase;
import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBoolean;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** A set of methods to read the specific w3c xml data */
final class XmlValueReader {

  private XmlValueReader() {
  }

  /** Read an integer from an attribute
   * @param modelObject the node
   * @param key the attribute name
   * @return the value or 0
   */
  static int readIntAttribute(XmlTokenSource modelObject, String key) {
    // A missing attribute reads as 0 and cannot be told apart from an explicit "0".
    Integer result = readIntegerAttribute(modelObject, key);
    return result != null ? result : 0;
  }

  /** Read an String from an attribute
   * @param modelObject the node
   * @param key the attribute name
   * @return the value or null
   */
  static String readStringAttribute(XmlTokenSource modelObject, String key) {
    NamedNodeMap attributes = modelObject.getDomNode().getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node node = attributes.item(i);
      // Only the local name is compared, so an attribute with any prefix matches, and the first
      // one in attribute-map order wins.
      if (key.equals(node.getLocalName())) {
        return node.getNodeValue();
      }
    }
    return null;
  }

  /** Read an Integer from an attribute
   * @param modelObject the node
   * @param key the attribute name
   * @return the value or null
   */
  static Integer readIntegerAttribute(XmlTokenSource modelObject, String key) {
    NamedNodeMap attributes = modelObject.getDomNode().getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node node = attributes.item(i);
      if (key.equals(node.getLocalName())) {
        // The value is parsed as a double and truncated toward zero: "12.7" gives 12 and "-1.5"
        // gives -1. Out-of-range values saturate at the int limits. Non-numeric text throws
        // NumberFormatException.
        return (int)Double.parseDouble(node.getNodeValue());
      }
    }
    return null;
  }

  /** Read the paragraph alignment
   * @param alignment the non typed value
   * @param fallbackDescription the text to describe the fallback on error
   * @return the alignment enum or null
   */
  static STJc.Enum readParagraphAlignment(CTJc alignment, String fallbackDescription) {
    return readParagraphAlignment(alignment, fallbackDescription, false);
  }

  /** Read the paragraph alignment
   * @param alignment the non typed value
   * @param fallbackDescription the text to describe the fallback on error
   * @param bidirectional true for a paragraph explicitly marked as bidirectional
   * @return the alignment enum or null
   */
  static STJc.Enum readParagraphAlignment(CTJc alignment, String fallbackDescription, boolean bidirectional) {
    if (alignment == null) {
      return null;
    }
    String rawAlignment = readStringAttribute(alignment, "val");
    // The raw attribute is compared case-insensitively before the typed read, so start/end and the
    // bidirectional swaps are decided from the text as written.
    if ("start".equalsIgnoreCase(rawAlignment)) {
      // Logical start is the right edge in a right-to-left paragraph.
      return bidirectional ? STJc.RIGHT : STJc.LEFT;
    }
    if ("end".equalsIgnoreCase(rawAlignment)) {
      return bidirectional ? STJc.LEFT : STJc.RIGHT;
    }
    // In a bidirectional paragraph left and right are swapped.
    if (bidirectional && "left".equalsIgnoreCase(rawAlignment)) {
      return STJc.RIGHT;
    }
    if (bidirectional && "right".equalsIgnoreCase(rawAlignment)) {
      return STJc.LEFT;
    }
    // Remaining values come from the typed accessor. An invalid value logs a warning and yields
    // null, the same as an absent element.
    try {
      return alignment.getVal();
    } catch (XmlValueOutOfRangeException e) {
      Util.LOGGER.warn("Invalid OOXML enum value for w:jc/@w:val: '" + rawAlignment
          + "'. Fallback: " + fallbackDescription);
      return null;
    }
  }

  /** Determine the boolean value
   * @param onOff the non typed value
   * @return true if set and not cleared "0" "off" "false"
   */
  static boolean isSet(CTOnOff onOff) {
    return PrimitiveValueCoercion.getBoolean(onOff);
  }

  /** Determine the boolean value
   * @param onOff the non typed value
   * @return true if set and not cleared "0" "off" "false"
   */
  static boolean isSet(STOnOff onOff) {
    return PrimitiveValueCoercion.getBoolean(onOff);
  }

  /** Determine the boolean value
   * @param onOff the non typed value
   * @param defaultIfNull the default value if it is not defined
   * @return the boolean or null
   */
  static Boolean getBooleanForOnOff(CTOnOff onOff, boolean defaultIfNull) {
    if (onOff != null) {
      // Three states: absent element gives null, element without val gives defaultIfNull,
      // otherwise the coerced value.
      return onOff.getVal() != null ? isSet(onOff) : defaultIfNull ? Boolean.TRUE : Boolean.FALSE;
    }
    return null;
  }

  /** Determine the boolean value
   * @param value the chart boolean
   * @return true if set and its value is true
   */
  static boolean isSet(CTBoolean value) {
    // A missing element reads as false.
    return value != null && value.getVal();
  }

  /** Determine the value
   * @param integerProvider supplier of the typed numeric value
   * @param source the source containing the attribute
   * @param attributeName the name of the attribute to get the value on parsing exception
   * @return the value
   */
  static int getIntValue(Supplier<Object> integerProvider, XmlTokenSource source, String attributeName) {
    try {
      // The typed read comes first. On any exception the raw attribute is parsed and truncated
      // instead, and an absent or unparsable value gives 0.
      return PrimitiveValueCoercion.getInt(integerProvider.get());
    } catch (Exception e) {
      // getNamedItem matches the qualified name, so attributeName must include the prefix as
      // written.
      Node positionNode = source.getDomNode().getAttributes().getNamedItem(attributeName);
      if (positionNode != null && positionNode.getNodeValue() != null) {
        try {
          return (int)Double.parseDouble(positionNode.getNodeValue());
        } catch (NumberFormatException e1) {
          // return default
        }
      }
      return 0;
    }
  }

  /** Read an integer value
   * @param source the source
   * @param name the QName
   * @param defaultValue the default value if it is not defined as child
   * @return the value
   */
  static int getIntValue(XmlObjectBase source, QName name, int defaultValue) {
    // Reads the first child element with that QName. An absent child gives the default, and
    // non-integer text throws NumberFormatException.
    SimpleValue value = (SimpleValue)source.get_store().find_element_user(name, 0);
    return value != null ? Integer.parseInt(value.getStringValue()) : defaultValue;
  }
}
