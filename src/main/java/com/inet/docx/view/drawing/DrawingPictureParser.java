/*
 * Builds a PictureElement from a DrawingML pic element. The image key combines the blip's embed
 * relation id with the current part name. Geometry comes from the shape transform, and an outline
 * is added only when the shape properties carry a line.
 */
package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.view.ObjectSizeAndPosition;

import java.awt.geom.Point2D;

import org.apache.poi.util.Dimension2DDouble;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.picture.CTPicture;

final class DrawingPictureParser {

    private DrawingPictureParser() {
    }

    /**
     * Reads blipFill, blip and spPr without checks, so they must be present. Bounds, rotation,
     * scaling and reflection all come from one ObjectSizeAndPosition.
     */
    static PictureElement parse(CTPicture ctPicture, DocumentProperties documentProperties) {
        // The part name is included alongside the embed id because OOXML relation ids are only
        // meaningful within their own part.
        String imageRef = DocumentProperties.imageReferenceKey(ctPicture.getBlipFill().getBlip().getEmbed(),
                                                               documentProperties.getCurrentPartName());

        CTShapeProperties spPr = ctPicture.getSpPr();
        CTTransform2D xfrm = spPr.getXfrm();
        // Without xfrm the picture has no extent of its own and lies at the origin.
        ObjectSizeAndPosition sizeAndPosition = xfrm != null ? new ObjectSizeAndPosition(xfrm)
                                                             : new ObjectSizeAndPosition(new Dimension2DDouble(0, 0), new Point2D.Double());

        CTBlipFillProperties blipFill = ctPicture.getBlipFill();

        PictureElement pictureElement = new PictureElement(sizeAndPosition.getBounds(),
                                                           sizeAndPosition.getRotation(),
                                                           sizeAndPosition.getScalingX(),
                                                           sizeAndPosition.getScalingY(),
                                                           imageRef,
                                                           blipFill,
                                                           sizeAndPosition.getReflection(),
                                                           documentProperties);
        // The line properties adjust the stroke data that the PictureElement constructor already
        // created.
        if (spPr.isSetLn()) {
            DrawingStyleResolver.applyLineProperties(pictureElement.getBasicStrokeData(), spPr.getLn(),
                                                     documentProperties);
        }
        return pictureElement;
    }
}
