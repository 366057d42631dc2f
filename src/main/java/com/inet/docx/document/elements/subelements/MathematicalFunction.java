/*
 * Builds the laid-out OfficeMathElement once, in the constructor, through OfficeMathLayoutBuilder.
 * handleContent then appends it to a paragraph and, for display math with a justification, sets
 * that paragraph's horizontal alignment.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.paragraph.ParagraphData;

import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMath;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMathPara;

/**
 * Office Math content of a paragraph. Adds the laid out math element to the paragraph and applies the
 * alignment of a math paragraph.
 *
 */
public class MathematicalFunction {

    private final OfficeMathElement element;

    private final String paragraphAlignment;

    public MathematicalFunction(CTOMathPara functionDef, DocumentProperties properties) {
        element = new OfficeMathLayoutBuilder(properties).build(functionDef);
        // The alignment is the jc value of the math paragraph properties. It stays null when any
        // level is absent, and the paragraph alignment is then left untouched.
        paragraphAlignment = functionDef.getOMathParaPr() != null && functionDef.getOMathParaPr().getJc() != null
                && functionDef.getOMathParaPr().getJc().getVal() != null ? functionDef.getOMathParaPr().getJc().getVal()
                        .toString() : null;
    }

    public MathematicalFunction(CTOMath functionDef, DocumentProperties properties) {
        element = new OfficeMathLayoutBuilder(properties).build(functionDef);
        // Inline math has no paragraph properties, so it never changes the paragraph alignment.
        paragraphAlignment = null;
    }

    public boolean canHandle() {
        return true;
    }

    public void handleContent(ParagraphData pa) {
        pa.addElement(element);
        if (paragraphAlignment != null) {
            pa.setHorizontalAlign(paragraphAlignment);
        }

    }
}
