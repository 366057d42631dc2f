/*
 * Links a diagram data part to the drawing part that renders it, in two stages. The constructor
 * parses the data model and stores the relationship id from the first dsp:dataModelExt extension
 * with a non-blank relId. init later resolves that id through DocumentProperties into an
 * XWPFDiagramDrawing. getDisplayElements delegates to that drawing, so it yields elements only
 * after a successful init.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.RelationObject;
import com.inet.docx.document.utilities.NameSpaceHandler;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingElement;

import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.diagram.DataModelDocument;
import org.openxmlformats.schemas.drawingml.x2006.main.CTOfficeArtExtensionList;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class provides access to the drawing that is referenced by a diagramData document
 * within a docx document.
 *
 */
public class XWPFDiagramData extends RelationObject {
    /**
     * Relationship id of the drawing part. It is null when no extension matched or parsing failed.
     */
    private String drawingObjectKey;
    /**
     * Set only by init and reset on each call, so a failed lookup never leaves an older drawing in
     * place.
     */
    private XWPFDiagramDrawing drawingObject;
    /**
     * Constructs an instance of this class with the data from a diagramData package part.
     *
     * @param part the diagramData package part
     */
    public XWPFDiagramData(PackagePart part) {

        super(part);
        try (InputStream partStream = part.getInputStream()) {
            DataModelDocument dataModelDoc = DataModelDocument.Factory.parse(partStream,
                    POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
            // A data model without an extension list has no drawing reference, so drawingObjectKey
            // stays null.
            CTOfficeArtExtensionList oael = dataModelDoc.getDataModel().getExtLst();
            if (oael == null) {
                return;
            }
            // The loop stops at the first usable id, so later extensions are never consulted.
            for (XmlObject extension : oael.getExtList()) {
                XmlObject[] drawingObjects = NameSpaceHandler.examineNamespace("dsp", "dataModelExt", extension);
                if (drawingObjects.length == 0)
                    continue;
                String relationshipId = getRelationshipId(drawingObjects[0]);
                if (relationshipId == null || relationshipId.isBlank())
                    continue;
                drawingObjectKey = relationshipId;
                break;
            }
        } catch (Exception io) {
            // Errors are logged rather than thrown, leaving an instance that simply has no
            // drawing.
            Util.LOGGER.error(io);
        }
    }
    @Override
    public void init(DocumentProperties docProps, Rectangle2D bounds) {
        drawingObject = null;
        if(drawingObjectKey == null || drawingObjectKey.isBlank())
            return;
        // The result is kept only when it is a diagram drawing. Any other relation type, or null,
        // leaves drawingObject null.
        RelationObject relation = docProps.getRelation(drawingObjectKey, bounds);
        if(relation instanceof XWPFDiagramDrawing)
            drawingObject = (XWPFDiagramDrawing)relation;
    }

    private static String getRelationshipId(XmlObject dataModelExtension) {
        // Try the unqualified "relId" attribute through XmlBeans first.
        XmlObject relationship = dataModelExtension.selectAttribute(new QName("", "relId"));
        if(relationship instanceof SimpleValue) {
            return ((SimpleValue)relationship).getStringValue();
        }

        // Otherwise search the DOM attributes for "relId" by local or plain node name.
        NamedNodeMap attributes = dataModelExtension.getDomNode().getAttributes();
        if(attributes == null) {
            return null;
        }
        for(int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String localName = attribute.getLocalName();
            // Without namespace information the local name is null, so the plain node name is
            // compared instead. A prefixed name such as "x:relId" does not match in that case.
            if("relId".equals(localName) || (localName == null && "relId".equals(attribute.getNodeName()))) {
                return attribute.getNodeValue();
            }
        }
        return null;
    }

    @Override
    public List<DrawingElement> getDisplayElements() {
        // A new empty list is returned when init was not called or found no drawing.
        if(drawingObject == null)
            return new ArrayList<>();
        return drawingObject.getDisplayElements();
    }
}
