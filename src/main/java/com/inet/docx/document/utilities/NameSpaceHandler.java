/*
 * Holds a fixed table from XML namespace prefixes to namespace URIs for the WordprocessingML,
 * DrawingML, VML and chart extension vocabularies, and uses it to query XMLBeans objects.
 * examineNamespace turns a prefix and a local element name into an XMLBeans path query over the
 * direct children of a node. testNamespaces runs that query for each prefix in the table until one
 * matches, and getNamespaceURI exposes plain lookups. The table is built once during class
 * initialization and is only read afterwards. The public prefix constants are its keys, so a new
 * prefix needs both a constant and an entry in initNamespace.
 */
package com.inet.docx.document.utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;

public class NameSpaceHandler {
    
    // chartex
    public static final String NAMESPACE_CHARTEX = "cx";
    /**
     * Each numbered chartex prefix is mapped to its own distinct URI in initNamespace, so a chart
     * element is found under whichever of these variants the document declared.
     */
    public static final String NAMESPACE_CHARTEX1 = "cx1";
    public static final String NAMESPACE_CHARTEX2 = "cx2";
    public static final String NAMESPACE_CHARTEX3 = "cx3";
    public static final String NAMESPACE_CHARTEX4 = "cx4";
    public static final String NAMESPACE_CHARTEX5 = "cx5";
    public static final String NAMESPACE_CHARTEX6 = "cx6";
    public static final String NAMESPACE_CHARTEX7 = "cx7";
    public static final String NAMESPACE_CHARTEX8 = "cx8";

    // dsp
    public static final String NAMESPACE_DSP = "dsp";

    // mc
    public static final String NAMESPACE_MARKUP_COMPATIBLLITY = "mc";
    // aink
    public static final String NAMESPACE_DRAWING_INK = "aink";

    // am3D
    public static final String NAMESPACE_DRAWING_MODEL3D = "am3d";

    // o
    public static final String NAMESPACE_OFFICE = "o";

    // r 
    public static final String NAMESPACE_RELATIONSHIP = "r";

    // m
    public static final String NAMESPACE_MATH = "m";

    // v
    public static final String NAMESPACE_PICTURE = "v";

    // wp14
    public static final String NAMESPACE_WP_DRAWING_14 = "wp14";

    // w10
    public static final String NAMESPACE_COM_WORD = "w10";

    // w
    public static final String NAMESPACE_WP = "w";

    // w14 
    public static final String NAMESPACE_WORD_2010 = "w14";

    // w15
    public static final String NAMESPACE_WORD_2012 = "w15";

    // w16cid
    public static final String NAMESPACE_WORD_CID = "w16cid";

    // w16se
    public static final String NAMESPACE_WORD_SE = "w16se";

    // wne
    public static final String NAMESPACE_WORD_ML = "wne";

    // wor
    public static final String NAMESPACE_WORD_GROUP = "wor";

    // wor1 
    public static final String NAMESPACE_WORD_SHAPE = "wor1";
    public static final String NAMESPACE_WP_CANVAS = "wpc";

    public static final String NAMESPACE_WP_DRAWING = "wp";

    public static final String NAMESPACE_WP_GROUP = "wpg";

    public static final String NAMESPACE_WP_INK = "wpi";
    public static final String NAMESPACE_WP_SHAPE = "wps";
    public static final String NAMESPACE_MAIN = "a";
    
    /**
     * Private and never modified after initNamespace returns; callers reach it only through the
     * lookups below.
     */
    private static final Map<String, String> NAMESPACES = initNamespace();

    /**
     * Fills a plain HashMap, so its key order, which testNamespaces follows, is not the insertion
     * order. The wpg and wor prefixes share one URI, as do wps and wor1, so a query succeeds under
     * either prefix of such a pair.
     */
    private static Map<String, String> initNamespace() {
        HashMap<String, String> namespaces = new HashMap<>();
        namespaces.put(NAMESPACE_WP_CANVAS, "http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas");
        namespaces.put(NAMESPACE_CHARTEX, "http://schemas.microsoft.com/office/drawing/2014/chartex");
        namespaces.put(NAMESPACE_CHARTEX1, "http://schemas.microsoft.com/office/drawing/2015/9/8/chartex");
        namespaces.put(NAMESPACE_CHARTEX2, "http://schemas.microsoft.com/office/drawing/2015/10/21/chartex");
        namespaces.put(NAMESPACE_CHARTEX3, "http://schemas.microsoft.com/office/drawing/2016/5/9/chartex");
        namespaces.put(NAMESPACE_CHARTEX4, "http://schemas.microsoft.com/office/drawing/2016/5/10/chartex");
        namespaces.put(NAMESPACE_CHARTEX5, "http://schemas.microsoft.com/office/drawing/2016/5/11/chartex");
        namespaces.put(NAMESPACE_CHARTEX6, "http://schemas.microsoft.com/office/drawing/2016/5/12/chartex");
        namespaces.put(NAMESPACE_CHARTEX7, "http://schemas.microsoft.com/office/drawing/2016/5/13/chartex");
        namespaces.put(NAMESPACE_CHARTEX8, "http://schemas.microsoft.com/office/drawing/2016/5/14/chartex");
        namespaces.put(NAMESPACE_DSP, "http://schemas.microsoft.com/office/drawing/2008/diagram");
        namespaces.put(NAMESPACE_MARKUP_COMPATIBLLITY, "http://schemas.openxmlformats.org/markup-compatibility/2006");
        namespaces.put(NAMESPACE_DRAWING_INK, "http://schemas.microsoft.com/office/drawing/2016/ink");
        namespaces.put(NAMESPACE_DRAWING_MODEL3D, "http://schemas.microsoft.com/office/drawing/2017/model3d");

        namespaces.put(NAMESPACE_OFFICE, "urn:schemas-microsoft-com:office:office");
        namespaces.put(NAMESPACE_RELATIONSHIP, "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        namespaces.put(NAMESPACE_MATH, "http://schemas.openxmlformats.org/officeDocument/2006/math");
        namespaces.put(NAMESPACE_PICTURE, "urn:schemas-microsoft-com:vml");
        namespaces.put(NAMESPACE_WP_DRAWING_14, "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing");
        namespaces.put(NAMESPACE_WP_DRAWING, "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
        namespaces.put(NAMESPACE_COM_WORD, "urn:schemas-microsoft-com:office:word");

        namespaces.put(NAMESPACE_WP, "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        namespaces.put(NAMESPACE_WORD_2010, "http://schemas.microsoft.com/office/word/2010/wordml");
        namespaces.put(NAMESPACE_WORD_2012, "http://schemas.microsoft.com/office/word/2012/wordml");
        namespaces.put(NAMESPACE_WORD_CID, "http://schemas.microsoft.com/office/word/2016/wordml/cid");
        namespaces.put(NAMESPACE_WORD_SE, "http://schemas.microsoft.com/office/word/2015/wordml/symex");
        namespaces.put(NAMESPACE_WP_GROUP, "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup");
        namespaces.put(NAMESPACE_WP_INK, "http://schemas.microsoft.com/office/word/2010/wordprocessingInk");
        namespaces.put(NAMESPACE_WORD_ML, "http://schemas.microsoft.com/office/word/2006/wordml");
        namespaces.put(NAMESPACE_WP_SHAPE, "http://schemas.microsoft.com/office/word/2010/wordprocessingShape");
        namespaces.put(NAMESPACE_WORD_GROUP, "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup");
        namespaces.put(NAMESPACE_WORD_SHAPE, "http://schemas.microsoft.com/office/word/2010/wordprocessingShape");

        namespaces.put(NAMESPACE_MAIN, "http://schemas.openxmlformats.org/drawingml/2006/main");
        return namespaces;
    }

    /**
     * Returns the first prefix, in the map's iteration order, whose query yields at least one
     * direct child named element, or null when none does. Each prefix that fails is logged as an
     * error before the next is tried. For example, a paragraph object holding a child r in the
     * WordprocessingML main namespace returns w, possibly after other prefixes were logged. When
     * two prefixes share a URI, either may be returned.
     */
    public static String testNamespaces(XmlObject toExamine, String element) {
        Set<String> namespaceSet = NAMESPACES.keySet();
        for (String namespace : namespaceSet) {
            XmlObject[] xmlobjects = NameSpaceHandler.examineNamespace(namespace, element, toExamine);
            if (xmlobjects.length > 0) {
                return namespace;
            } else {
                Util.LOGGER.error("unsuccesful " + namespace);
            }
        }
        return null;
    }

    /**
     * Builds a query such as declare namespace w='<URI>' ./w:r, which binds the prefix to its URI
     * from the table and selects direct children of toExamine with that qualified name. For a
     * prefix not in the table, String.format writes the text null where the URI goes.
     */
    public static XmlObject[] examineNamespace(String namespace, String element, XmlObject toExamine) {
        String toEvalute = String.format("declare namespace %s='%s' ./%s:%s", namespace, NAMESPACES.get(namespace), namespace, element);
        XmlObject[] xmlobjects = toExamine.selectPath(toEvalute);
        return xmlobjects;
    }
    
    /**
     * Returns null for any prefix not in the table, such as one not defined by the constants
     * above.
     */
    public static String getNamespaceURI(String prefix) {
        return NAMESPACES.get(prefix);
    }
}
