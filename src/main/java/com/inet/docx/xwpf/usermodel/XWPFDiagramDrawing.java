package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.RelationObject;
import com.inet.docx.document.utilities.NameSpaceHandler;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingElement;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.ShapeGroup;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.presentationml.x2006.main.CTGroupShape;

/**
 * This class provides access to the drawing objects that are part of a diagram drawing document
 * within a docx document.
 *
 */
public class XWPFDiagramDrawing extends RelationObject {
	/**
	 * Parsed shapes waiting for init. Set to null once init has converted them.
	 */
	private List<DrawingObject> elements;
	/**
	 * Filled by init and empty until then.
	 */
	private List<DrawingElement> content = new ArrayList<>();
	private Rectangle2D bounds;

	/**
	 * Constructs an instance of this class with the data from a diagram drawing
	 * package part.
	 *
	 * @param part the diagram drawing package part
	 */
	public XWPFDiagramDrawing(PackagePart part) {
		super(part);
		try (InputStream in = getPackagePart().getInputStream()) {
			// Parsed as a group shape only to obtain an XmlObject. The expected nesting
			// dsp:drawing, dsp:spTree, dsp:sp is then navigated by namespace lookups.
			CTGroupShape dataModelDoc = CTGroupShape.Factory
					.parse(in, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
			// first there must be a "dsp:drawing" element
			XmlObject[] xmlObjs = NameSpaceHandler.examineNamespace("dsp", "drawing", dataModelDoc);
			// get the "dsp:spTree" element
			xmlObjs = NameSpaceHandler.examineNamespace("dsp", "spTree", xmlObjs[0]);
			// get all the "dsp:sp" elements
			XmlObject[] drawingObjects = NameSpaceHandler.examineNamespace("dsp", "sp", xmlObjs[0]);
			// create a drawing object from each one
			elements = new ArrayList<>();
			// One DrawingObject per dsp:sp, in document order, even if some of its parts fail to
			// parse.
			for (XmlObject obj : drawingObjects) {
				createDrawingObject(obj);
			}
		} catch (XmlException xmle) {
			Util.LOGGER.error(xmle);
		} catch (IOException ioex) {
			Util.LOGGER.error(ioex);
		} catch (ArrayIndexOutOfBoundsException aioobe) {
			Util.LOGGER.error(aioobe);
		}
	}

	/**
	 * spPr, style and txBody are parsed separately, so a failure in one is logged and leaves only
	 * that part null. A missing txBody gives null without logging.
	 */
	private void createDrawingObject(XmlObject obj) {
		CTShapeProperties shapeProps = null;
		try {
			// Re-parses the element's XML text into the typed DrawingML class.
			shapeProps = CTShapeProperties.Factory.parse(
				NameSpaceHandler.examineNamespace("dsp", "spPr", obj)[0].toString(),
				new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
		} catch (Exception io) {
			Util.LOGGER.error(io);
		}
		CTShapeStyle style = null;

		try {
			style = CTShapeStyle.Factory.parse(NameSpaceHandler.examineNamespace("dsp", "style", obj)[0].toString(),
				new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
		} catch (Exception io) {
			Util.LOGGER.error(io);
		}
		CTTextBody txtbody = null;
		try {
			XmlObject[] txbData = NameSpaceHandler.examineNamespace("dsp", "txBody", obj);
			if (txbData.length > 0) {
				txtbody = CTTextBody.Factory.parse(txbData[0].toString(),
					new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
			}
		} catch (Exception io) {
			Util.LOGGER.error(io);
		}
		elements.add(new DrawingObject(shapeProps, style, txtbody));
	}

	/**
	 * Creates the content that is to be displayed.
	 *
	 * @param docProps the document properties
	 * @param bounds the bounds of the drawing
	 */
	@Override
    public void init(DocumentProperties docProps, Rectangle2D bounds) {
		this.bounds = bounds;
		if (elements == null) {
			return;
		}
		for (DrawingObject element : elements) {
			SimpleShape simShape = DrawingFactory.createSimpleShape(element.shapeProps, element.style, element.txtbody, docProps);
			// Shapes the factory cannot build come back null and are dropped.
			if (simShape != null) {
				content.add(simShape);
			}
		}
		// The parsed shapes are released after conversion, so elements is null after the first
		// init.
		elements = null;
	}

    @Override
	public List<DrawingElement> getDisplayElements() {
		// Wraps all shapes in one group with the bounds from init. Before init the bounds are null
		// and the group is empty.
		ShapeGroup sg = new ShapeGroup(bounds, content);
		List<DrawingElement> elementList = new ArrayList<>();
		elementList.add(sg);
		return elementList;
	}

	/**
	 * The three parsed parts of one dsp:sp. Any of them may be null.
	 */
	private class DrawingObject {
		private CTShapeProperties shapeProps;
		private CTShapeStyle style;
		private CTTextBody txtbody;

		private DrawingObject(CTShapeProperties shapeProps, CTShapeStyle style, CTTextBody txtbody) {
			this.shapeProps = shapeProps;
			this.style = style;
			this.txtbody = txtbody;
		}
	}
}
