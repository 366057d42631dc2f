/*
 * Placeholder paragraph element for an empty row: it carries only a font, reports the EmptyRow
 * element type and is never anchored.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;

/**
 * Dummy element for empty rows within paragraphs
 */
public class EmptyRow implements ParagraphElement
{

    private RenderFont renderFont;

    public EmptyRow( RenderFont renderFont )
    {
        this.renderFont = renderFont;
    }

    @Override
    public RenderFont getRenderFont()
    {
        return renderFont;
    }

    @Override
    public ParagraphElementType getElementType()
    {
        return ParagraphElement.ParagraphElementType.EmptyRow;
    }

    @Override
    public String toString()
    {
        return getElementType().toString();
    }

    @Override
    public boolean isAnchored()
    {
        return false;
    }

    /**
     * Returns this same instance instead of a copy; the only field is assigned once, in the
     * constructor.
     */
    @Override
    public ParagraphElement clone()
    {
        return this;
    }
}
