package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.ParagraphFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the model of a footnote or endnote data.
 *
 */
public class Footnote {

    /**
     * The display text starts as the number and may later be replaced by a reference's own text.
     */
    private final int footnoteDisplayId;
    private final boolean endnote;
    private String footnoteDisplayText;
    private final List<DocumentElement> noteContent;

    /**
     * Erstellt eine neue Fußnote
     * 
     * @param footnoteDisplayId die anzuzeigende Vormerkung
     * @param footNoteContent   die Daten in der Fußnote
     */
    public Footnote(int footnoteDisplayId, List<? extends DocumentElement> footNoteContent) {
        this(footnoteDisplayId, footNoteContent, false);
    }

    /**
     * Erstellt eine neue Endnote oder Fußnote
     * 
     * @param footnoteDisplayId die anzuzeigende Vormerkung
     * @param noteContent       die Daten in der Fußnote/Endnote
     * @param endnote           mit true fuer eine Endnote
     */
    public Footnote(int footnoteDisplayId, List<? extends DocumentElement> noteContent, boolean endnote) {
        this.footnoteDisplayId = footnoteDisplayId;
        this.footnoteDisplayText = String.valueOf(footnoteDisplayId);
        // The content is copied, so later changes to the caller's list do not reach this note.
        this.noteContent = new ArrayList<>(noteContent);
        this.endnote = endnote;
    }

    /**
     * Gibt die angezeigte Fußnotennummer wieder
     *
     * @return Fußnotennummer
     */
    public int getFootnoteDisplayId() {
        return footnoteDisplayId;
    }

    /**
     * Return the text showed for this footnote. Normally it will be the number. It can be set to other text by the
     * footnote references in the document.
     *
     * @return Text das an der Refewrenz fuer die Fussnote angezeigt wird
     */
    public String getFootnoteDisplayText() {
        return footnoteDisplayText;
    }

    /**
     * Sets the new text of local footnotes. This text is shown for the footnote reference.
     *
     * @param displayText der angezeigte Text
     */
    public void setFootnoteDisplayText(String displayText) {
        this.footnoteDisplayText = displayText;
    }

    /**
     * State if this footnote is a endnote.
     * 
     * @return true fuer endnote
     */
    public boolean isEndnote() {
        return endnote;
    }

    /**
     * Gibt die Daten der Fußnote wieder.
     * 
     * @return die Daten der Fußnote.
     */
    public List<DocumentElement> getNoteContent() {
        // Returns an unmodifiable snapshot. Changes must go through addContent.
        return List.copyOf(noteContent);
    }

    /**
     * @param content addiert ein Element zum Inhalt
     */
    public void addContent(DocumentElement content) {
        if (content instanceof ParagraphData paragraph) {
            ParagraphFactory.appendParagraph(this.noteContent, paragraph);
        } else {
            this.noteContent.add(content);
        }
    }

    /**
     * @return Paragraph view of the paragraphs contained in this note.
     */
    public List<ParagraphData> getFootNoteContent() {
        // Only ParagraphData elements are returned, in order, and other element kinds are dropped.
        // The list is unmodifiable.
        return noteContent.stream().filter(ParagraphData.class::isInstance).map(ParagraphData.class::cast).toList();
    }
}
