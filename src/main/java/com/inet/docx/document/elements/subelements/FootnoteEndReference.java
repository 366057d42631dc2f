package com.inet.docx.document.elements.subelements;

/**
 * Footnote reference implementation holding the details for this reference. This means the effective footnote data and
 * the text that should be shown in the displayed document.
 * 
 */
public class FootnoteEndReference extends TextRowElement {

    private Footnote data;

    /**
     * Creates a footnotereference element
     * 
     * @param displayElement the element that should be displayed
     * @param data           the effective type of this reference
     */
    public FootnoteEndReference(TextRowElement displayElement, Footnote data) {
        // Text, color, font and background are copied from the display element, which is not kept
        // itself.
        super(displayElement.getText());
        setColor(displayElement.getColor());
        setRenderFont(displayElement.getRenderFont());
        setBackgroundColor(displayElement.getBackgroundColor());
        this.data = data;
    }

    /**
     * @return the effective footnote information of this reference
     */
    public Footnote getFootnote() {
        return data;
    }

    /**
     * Return the text showed for this footnote. Normally it will be the number. It can be set to other text by the
     * footnote references in the document.
     * 
     * @return footnote text
     */
    @Override
    public String getText() {
        // With a footnote, the text follows its display text, so setFootnoteDisplayText changes
        // every reference to it. Without one, the copied text is shown.
        return data == null ? super.getText() : data.getFootnoteDisplayText();
    }

    @Override
    public ParagraphElementType getElementType() {
        return ParagraphElementType.FootnoteReference;
    }
}
