package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;

/**
 * All Elements of Document body elements (e.g. Paragraph) are implements this interface
 *
 */
public interface ParagraphElement {

    /**
     * Each element reports one constant. For example, OfficeMathElement reports MathFunction and
     * FootnoteEndReference reports FootnoteReference.
     */
    public enum ParagraphElementType {
        Break, Chart, Comment, EmptyRow, Field, FootnoteReference, IMAGE, MathFunction, SHAPE, Tab, TablePanel, Text,
        DRAWING
    }

    /**
     * Typ des Elements
     *
     * @return the effective type of this element
     */
    ParagraphElementType getElementType();

    /**
     * State if this element should be part of the following paragraph content (e.g. word art texts) or not
     *
     * @return true for shape like display. Otherwise false
     */
    boolean isAnchored();

    /**
     * @return Informationen welche bei der Renderung angeliefert werden koennen. Diese sind bevor dieses Element gesetzt
     *         werden kann!
     */
    RenderFont getRenderFont();
}
