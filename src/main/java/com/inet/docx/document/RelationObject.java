/*
 * Base for package parts that render as drawings: subclasses are created from a PackagePart,
 * initialized with document properties and a maximum size, and supply the display elements to
 * draw.
 */
package com.inet.docx.document;

import com.inet.docx.view.drawing.DrawingElement;

import java.awt.geom.Rectangle2D;
import java.util.List;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePart;

public abstract class RelationObject extends POIXMLDocumentPart {

  protected RelationObject(PackagePart part) {
    super(part);
  }

  /**
   * Initializes this object.
   *
   * @param documentProperties document properties
   * @param maxDimension the maximum dimension
   */
  protected abstract void init(DocumentProperties documentProperties, Rectangle2D maxDimension);

  public abstract List<DrawingElement> getDisplayElements();

}
