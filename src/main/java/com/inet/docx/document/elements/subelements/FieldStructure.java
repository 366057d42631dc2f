/*
 * Finds and dissolves WordprocessingML complex fields, whether they sit inside one paragraph or
 * span several. resolveFirst collapses the innermost complete begin..end group of one paragraph's
 * element list into a Field. resolveGroups keeps calling each paragraph's handleFields and parks
 * the paragraphs that return a leftover FieldPart. It then pairs a paragraph holding a begin
 * marker with one holding an end marker and strips their markers. readDefinition splits a field's
 * elements into instruction and result text, and the DOM helpers walk backwards through raw XML to
 * tell whether a node lies in a TOC field's result.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers for WordprocessingML complex fields built from {@code fldChar begin/separate/end} markers and
 * {@code instrText} runs, inside one paragraph or spread over several paragraphs.
 */
final class FieldStructure {

    /** Field definition read from the elements of one field. */
    record Definition(String instruction, String resultText, Color color, Color background, RenderFont renderFont,
            FieldPart formField) {
    }

    /**
     * Only static helpers live here, so the private constructor prevents instances.
     */
    private FieldStructure() {
    }

    /**
     * Returns the string value of the first fldChar type in the run, such as "begin", or null when
     * the run carries no fldChar.
     */
    static String hyperlinkFunction(CTR run) {
        List<CTFldChar> markers = run.getFldCharList();
        return markers.isEmpty() ? null : markers.getFirst().getFldCharType().toString();
    }

    /**
     * Ordinary w:t text is also a CTText, so only the DOM local name tells field instruction text
     * apart from visible text.
     */
    static boolean isInstruction(XmlObject runObject) {
        return runObject instanceof CTText
                && "instrText".equals(runObject.getDomNode().getLocalName());
    }

    /// Resolves fields across a paragraph list where begin and end markers may appear in different paragraphs.
    static void resolve(List<? extends DocumentElement> elements, DocumentProperties properties) {
        // Paragraphs whose markers resolveGroups cannot pair stay in this list and are only
        // logged.
        List<ParagraphData> pending = new ArrayList<>();
        resolveGroups(elements, pending, properties);
        if (!pending.isEmpty()) {
            Util.LOGGER.error(pending.size() + " unreferenced field parts!");
        }
    }

    /**
     * Returns {@code true} when the node lies in the result part of an enclosing TOC field, searching backwards in
     * document order for the field's begin marker.
     */
    static boolean isTocFieldResult(Node node) {
        // Walking backwards, each end marker raises the depth and each begin marker lowers it
        // again. As a result, fields that closed before the node are skipped whole. Trace for
        // [begin, instrText "TOC \o", separate, begin, separate, end, node]: end gives 1, its
        // separate is ignored, its begin gives 0, the outer separate sets resultPart, "TOC \o" is
        // collected, and the outer begin returns true.
        int completedFieldDepth = 0;
        boolean resultPart = false;
        StringBuilder instruction = new StringBuilder();
        // previousNode returns the parent once a node has no earlier sibling, so the walk also
        // leaves enclosing runs and paragraphs and continues through the whole preceding document.
        for (Node current = previousNode(node); current != null; current = previousNode(current)) {
            String localName = current.getLocalName();
            if ("fldChar".equals(localName)) {
                String fieldCharacterType = attributeValue(current, "fldCharType");
                if ("end".equals(fieldCharacterType)) {
                    completedFieldDepth++;
                } else if ("begin".equals(fieldCharacterType)) {
                    if (completedFieldDepth > 0) {
                        completedFieldDepth--;
                    } else if (resultPart && isTocInstruction(instruction.toString())) {
                        return true;
                    } else {
                        // This begin belongs to an enclosing field that is not a TOC, or whose
                        // separate was never reached. The state is cleared and the walk continues
                        // outward, so a HYPERLINK field nested in a TOC result still finds the
                        // TOC.
                        resultPart = false;
                        instruction.setLength(0);
                    }
                } else if (completedFieldDepth == 0 && "separate".equals(fieldCharacterType)) {
                    resultPart = true;
                    instruction.setLength(0);
                }
            } else if (completedFieldDepth == 0 && resultPart && "instrText".equals(localName)) {
                // Instruction runs arrive in reverse order, so each one is prepended. Runs "TOC "
                // then "\o" are read as "\o" then "TOC " and rebuilt as "TOC \o".
                instruction.insert(0, textValue(current));
            }
        }
        return false;
    }

    /**
     * Climbs the ancestors only up to the enclosing w:p. The first hyperlink ancestor decides the
     * result, and with no hyperlink below the paragraph the answer is false.
     */
    static boolean isTocHyperlinkRun(Node node) {
        for (Node parent = node.getParentNode(); parent != null && !"p".equals(parent.getLocalName()); parent = parent
                .getParentNode()) {
            if ("hyperlink".equals(parent.getLocalName())) {
                return isTocFieldResult(parent);
            }
        }
        return false;
    }

    /** Returns the preceding document-order node, descending into the previous sibling's subtree. */
    private static Node previousNode(Node node) {
        // The previous node in document order is the deepest last descendant of the previous
        // sibling. When there is no previous sibling, it is the parent.
        Node previousSibling = node.getPreviousSibling();
        if (previousSibling == null) {
            return node.getParentNode();
        }
        Node previous = previousSibling;
        while (previous.getLastChild() != null) {
            previous = previous.getLastChild();
        }
        return previous;
    }

    /** Reads an attribute by its namespace-independent local name. */
    private static String attributeValue(Node node, String localName) {
        // Non-element nodes have no attribute map, so the null check returns null for them. A
        // missing attribute also yields null.
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            return null;
        }
        for (int index = 0; index < attributes.getLength(); index++) {
            Node attribute = attributes.item(index);
            if (localName.equals(attribute.getLocalName())) {
                return attribute.getNodeValue();
            }
        }
        return null;
    }

    /** Concatenates the direct text and CDATA children of one element. */
    private static String textValue(Node node) {
        // Only direct text and CDATA children are read, so text inside nested elements is not
        // included.
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }

    private static boolean isTocInstruction(String instruction) {
        // The match ignores case and needs "TOC" followed by the end, whitespace or a backslash.
        // "toc \o" and "TOC\h" match, "TOCX" does not.
        String trimmed = instruction.trim();
        return trimmed.length() >= 3
                && trimmed.regionMatches(true, 0, "TOC", 0, 3)
                && (trimmed.length() == 3
                        || Character.isWhitespace(trimmed.charAt(3))
                        || trimmed.charAt(3) == '\\');
    }

    /**
     * Returns whether the paragraph's XML contains complex field markers or field instruction text.
     */
    static boolean containsComplexFieldMarkup(CTP paragraph) {
        // Checks the serialized paragraph text for the w:-prefixed attribute and element names
        // instead of walking the object tree.
        String paragraphXml = paragraph.xmlText();
        return paragraphXml.contains("w:fldCharType=") || paragraphXml.contains("<w:instrText");
    }

    /**
     * Replaces the first complete begin..end group in the element list with a Field (or its drawing).
     *
     * @param elements the mutable list of the current paragraph's elements
     * @param dp       document properties needed for Field creation
     * @return the created field, an end marker without begin, the last open begin or separate marker, or
     *         {@code null} if no field part is present
     */
    static ParagraphElement resolveFirst(List<ParagraphElement> elements, DocumentProperties dp) {
        // beginIndex keeps the latest begin before an end, so nested fields resolve inner first.
        // For [B1, B2, S2, E2, S1, E1], the end at index 3 closes B2, and the list becomes [B1, F,
        // S1, E1], ready for the next call.
        int beginIndex = -1;
        int separateIndex = -1;
        ParagraphElement orphanEnd = null;
        for (int i = 0; i < elements.size(); i++) {
            ParagraphElement pe = elements.get(i);
            if (pe instanceof FieldPart) {
                if (STFldCharType.BEGIN.equals(((FieldPart) pe).getTypeMarker())) {
                    beginIndex = i;
                } else if (STFldCharType.SEPARATE.equals(((FieldPart) pe).getTypeMarker())) {
                    separateIndex = i;
                } else if (STFldCharType.END.equals(((FieldPart) pe).getTypeMarker())) {
                    if (beginIndex > -1) {
                        ArrayList<ParagraphElement> subList = new ArrayList<>();
                        // Removing from the end index down keeps the lower indices valid. add(0,
                        // ...) restores the original order in subList.
                        for (int n = i; n >= beginIndex; n--) {
                            ParagraphElement element = elements.remove(n);
                            subList.add(0, element);
                        }
                        Field field = new Field(subList, dp);
                        // A field that yields a drawing is replaced in the list by the drawing
                        // itself, but the Field is still the return value.
                        if (field.getDrawing() != null) {
                            elements.add(beginIndex, field.getDrawing());
                        } else {
                            elements.add(beginIndex, field);
                        }
                        return field;

                    } else if (orphanEnd == null) {
                        // An end with no begin earlier in this list has its begin in an earlier
                        // paragraph. It is returned unchanged once no complete field follows it.
                        orphanEnd = pe;
                    }
                }
            }
        }
        // No field was closed. An end without begin is reported first, then an open begin, then a
        // separate marker.
        if (orphanEnd != null) {
            // An orphan end is reported first, then an open begin, then a separate marker. A
            // caller can therefore tell a field that closes here from one that is still open.
            return orphanEnd;
        } else if (beginIndex > -1) {
            return elements.get(beginIndex);
        } else if (separateIndex > -1) {
            return elements.get(separateIndex);
        }
        return null;
    }

    /** Whether the last field part in the list is not an end marker, i.e. a field is still open. */
    static boolean containsOpenMarker(List<ParagraphElement> elements) {
        // Only the last FieldPart decides. [begin, separate] is open, [begin, end] is closed, and
        // a list without field parts gives false.
        FieldPart fp = null;
        for (var pe : elements) {
            if (pe instanceof FieldPart) {
                fp = (FieldPart) pe;
            }
        }
        return fp != null && fp.getTypeMarker() != STFldCharType.END;
    }

    static void resolveGroups(List<? extends DocumentElement> elements, List<ParagraphData> metaParagraphs,
            DocumentProperties dp) {

        for (DocumentElement element : elements) {
            if (element instanceof ParagraphData pd) {
                Object result;
                // Each paragraph is resolved until handleFields returns null. A FieldPart result
                // marks a marker left unclosed in that paragraph, so the paragraph is parked for
                // cross-paragraph pairing.
                while ((result = pd.handleFields(dp)) != null) {

                    if (result instanceof FieldPart) {
                        metaParagraphs.add(pd);
                        break;
                    }
                }
            }
        }
        // find returns the last parked paragraph with a begin and the first one with an end.
        // Pairing stops as soon as either is missing, and the rest stays in metaParagraphs.
        while (metaParagraphs.size() > 0) {
            ParagraphData startPara = find(metaParagraphs, STFldCharType.BEGIN);
            ParagraphData endPara = find(metaParagraphs, STFldCharType.END);
            if (startPara == null || endPara == null) {
                return;
            }
            metaParagraphs.remove(startPara);
            metaParagraphs.remove(endPara);

            handleStartParagraph(startPara);
            handleEndParagraph(endPara);
        }
    }

    /**
     * Removes the begin marker together with the instruction elements and the separate marker, or
     * only the single element after begin when no separate exists. For [X, B, I1, I2, S, R] the
     * result is [X, R], and I1, the last removed, is returned.
     */
    private static ParagraphElement handleStartParagraph(ParagraphData startPara) {
        ParagraphElement typeElement = null;
        ParagraphElement peBegin = find(startPara, STFldCharType.BEGIN);
        ParagraphElement peSeparate = find(startPara, STFldCharType.SEPARATE);

        int beginIndex = startPara.getElements().indexOf(peBegin);
        if (peSeparate != null) {
            int separateIndex = startPara.getElements().indexOf(peSeparate);
            // The loop runs downward from just before separate, so the removals leave the smaller
            // indices still valid.
            for (int index = separateIndex - 1; index > beginIndex;) {
                typeElement = startPara.getElements().get(index--);
                startPara.removeElement(typeElement);
            }
            startPara.removeElement(peSeparate);
        } else if (beginIndex < startPara.getElements().size() - 2) {
            typeElement = startPara.getElements().get(beginIndex + 1);
            startPara.removeElement(typeElement);
        }
        // else type element is before end

        startPara.removeElement(peBegin);
        return typeElement;
    }

    /**
     * After the end marker goes, an empty paragraph gets an EmptyRow in the marker's font, so it
     * still holds an element.
     */
    private static void handleEndParagraph(ParagraphData endPara) {
        FieldPart pe = find(endPara, STFldCharType.END);
        endPara.removeElement(pe);
        if (endPara.getElements().size() == 0) {
            endPara.addElement(new EmptyRow(pe.getRenderFont()));
        }
    }

    /**
     * For END the first matching paragraph is returned. For any other type the last match wins.
     */
    private static ParagraphData find(List<ParagraphData> metaParagraphs, STFldCharType.Enum toFind) {
        ParagraphData found = null;
        for (ParagraphData pd : metaParagraphs) {
            if (find(pd, toFind) != null) {
                if (toFind == STFldCharType.END) {
                    return pd;
                }
                found = pd;
            }
        }
        return found;
    }

    /**
     * Returns the first FieldPart of the given type in the paragraph, or null.
     */
    private static FieldPart find(ParagraphData paragraph, STFldCharType.Enum toFind) {
        for (ParagraphElement pe : paragraph.getElements()) {
            if (pe instanceof FieldPart && toFind.equals(((FieldPart) pe).getTypeMarker())) {
                return (FieldPart) pe;
            }
        }
        return null;
    }

    /**
     * Reads the instruction, result text and formatting of a field from its elements.
     */
    static Definition readDefinition(ArrayList<ParagraphElement> elements, DocumentProperties dp) {
        // Text between begin and separate is trimmed and joined into the instruction. Text after
        // separate is appended untrimmed to the result. For [B, " HYPERLINK ", "\l x", S, "see",
        // E], the instruction is "HYPERLINK\l x" and the result is "see".
        String resultText = null;
        Color col = null;
        Color bg = null;
        RenderFont rf = null;
        String keyValue = null;
        boolean function = false;
        boolean toNeglect = false;
        FieldPart formFieldInfos = null;

        for (ParagraphElement element : elements) {
            if (element instanceof TextRowElement te) {
                if (!toNeglect) {
                    if (function) {
                        if (keyValue == null) {
                            keyValue = te.getText().trim();
                        } else {
                            keyValue = keyValue + te.getText().trim();
                        }
                        col = te.getColor();
                        bg = te.getBackgroundColor();
                        rf = te.getRenderFont();
                    } else {
                        resultText = resultText == null ? te.getText() : resultText + te.getText();
                        // After the separate, result text takes over color, background and font
                        // unless the instruction contains CHARFORMAT. With CHARFORMAT, the
                        // instruction run's formatting stays in effect.
                        if (keyValue != null && !keyValue.contains("CHARFORMAT")) {
                            col = te.getColor();
                            bg = te.getBackgroundColor();
                            rf = te.getRenderFont();
                        }
                        // When no formatting has been picked yet, the first result text's font is
                        // used.
                        if (rf == null) {
                            rf = te.getRenderFont();
                        }
                    }
                }
            } else if (element instanceof FieldPart fp) {
                if (STFldCharType.BEGIN == fp.getTypeMarker()) {
                    function = true;
                    // The begin marker of a form field is kept for the Definition, and a layouter
                    // is requested from dp for its font.
                    if (fp.getFormFieldType() != FieldPart.FormFieldType.none) {
                        formFieldInfos = fp;
                        RenderFont font = fp.getRenderFont();
                        dp.getLayouter(font);
                    }
                } else if (STFldCharType.SEPARATE == fp.getTypeMarker()) {
                    function = false;
                } else if (STFldCharType.END == fp.getTypeMarker()) {
                    function = false;
                    toNeglect = false;
                }
            }
        }
        return new Definition(keyValue, resultText, col, bg, rf, formFieldInfos);
    }
}
