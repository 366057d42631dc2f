/*
 * Represents a document field as a text row element whose visible text comes from a value handler.
 * The handler is chosen by parsing the field instruction. Construction removes the MERGEFORMAT and
 * CHARFORMAT switches, splits the function name from its argument and builds a matching handler;
 * NUMPAGES and PAGEREF fields are then registered with the document properties. At render time
 * checkFieldContent lets the handler overwrite its cached text from document properties or the
 * render context, and getText returns that text. captureLayoutState snapshots the handler's
 * mutable state so a layout pass can be rolled back. The static methods delegate unchanged to
 * FieldStructure.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.subelements.drawing.FormfieldCheckBox;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.NumberFormating;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;

import java.awt.Color;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STChapterSep;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.w3c.dom.Node;

public class Field extends TextRowElement {

    /**
     * Snapshots the current handler's text, its number format (number handlers only) and its
     * drawing with that drawing's own layout state. The returned Runnable writes them back into
     * the same handler object. Calling it undoes anything checkFieldContent or getDrawing changed
     * since the capture.
     */
    public @Nonnull
    Runnable captureLayoutState() {
        DefaultValueHandler handler = valueHandler;
        String savedText = handler.defaultText;
        STNumberFormat.Enum savedFormat = handler instanceof NumberValueHandler number ? number.format : null;
        Drawing savedDrawing = handler instanceof DrawingValueHandler drawing ? drawing.draw : null;
        // When no drawing exists yet, a no-op stands in, and restoring sets draw back to null so
        // getDrawing rebuilds the checkbox on its next call.
        Runnable drawingState = savedDrawing == null ? () -> {
        } : savedDrawing.captureLayoutState();
        return () -> {
            handler.defaultText = savedText;
            if (handler instanceof NumberValueHandler numberHandler) {
                numberHandler.format = savedFormat;
            }
            if (handler instanceof DrawingValueHandler drawingHandler) {
                drawingHandler.draw = savedDrawing;
                drawingState.run();
            }
        };
    }

    /**
     * Recognized function names. getFieldName matches them against the upper-cased function name;
     * a name not listed here gets a DefaultValueHandler that only shows the cached result text.
     */
    public enum FieldNames {
        APPLICATION,
        APPVERSION,
        AUTHOR,
        COMMENTS,
        CREATEDATE,
        DATE,
        DOCPROPERTY,
        FORMCHECKBOX,
        FORMDROPDOWN,
        KEYWORDS,
        LASTSAVEDBY,
        MACROBUTTON,
        NUMCHARS,
        NUMWORDS,
        NUMPAGES,
        PAGE,
        PAGEREF,
        PRINTDATE,
        REVNUM,
        SAVEDATE,
        SECTION,
        SECTIONPAGES,
        STYLEREF,
        SUBJECT,
        TEMPLATE,
        TITLE
    }

    /**
     * The static helpers from here on pass their arguments straight to FieldStructure, which
     * groups field runs and reads field markup.
     */
    public static void resolveStructure(List<? extends DocumentElement> in, DocumentProperties documentProperties) {
        FieldStructure.resolve(in, documentProperties);
    }

    public static void resolveStructure(List<? extends DocumentElement> in, List<ParagraphData> fieldSeparatedContent, DocumentProperties documentProperties) {
        FieldStructure.resolveGroups(in, fieldSeparatedContent, documentProperties);
    }

    public static @Nullable
    ParagraphElement resolveFirst(List<ParagraphElement> paragraphItems, DocumentProperties documentProperties) {
        return FieldStructure.resolveFirst(paragraphItems, documentProperties);
    }

    public static boolean containsComplexFieldMarkup(CTP ctP) {
        return FieldStructure.containsComplexFieldMarkup(ctP);
    }

    public static @Nullable
    String getHyperlinkFunction(CTR r) {
        return FieldStructure.hyperlinkFunction(r);
    }

    public static boolean isInstruction(XmlObject obj) {
        return FieldStructure.isInstruction(obj);
    }

    public static boolean containsOpenMarker(List<ParagraphElement> list) {
        return FieldStructure.containsOpenMarker(list);
    }

    public static boolean isTocFieldResult(Node node) {
        return FieldStructure.isTocFieldResult(node);
    }

    public static boolean isTocHyperlinkRun(Node node) {
        return FieldStructure.isTocHyperlinkRun(node);
    }

    /**
     * Creates a field for the given function, taking text and formatting from the given element.
     *
     * @param function           the field instruction
     * @param documentProperties the document properties
     * @param te                 the element providing the current text and formatting
     */
    public Field(String function, DocumentProperties documentProperties, TextRowElement te) {
        this();
        // The text of te becomes the cached result; no form-field data is passed, so handlers
        // receive null for it.
        setValueHandler(function, te.getText(), null, documentProperties);
        setColor(te.getColor());
        setBackgroundColor(te.getBackgroundColor());
        setRenderFont(te.getRenderFont());
    }

    /**
     * Creates a field from the elements that make up its definition.
     *
     * @param fieldcontent       the elements of the field
     * @param documentProperties the document properties
     */
    public Field(ArrayList<ParagraphElement> fieldcontent, DocumentProperties documentProperties) {
        this();

        // The definition bundles the instruction, result text, begin-marker form-field part,
        // colors and render font read from the grouped field elements.
        FieldStructure.Definition definition = FieldStructure.readDefinition(fieldcontent, documentProperties);
        setValueHandler(definition.instruction(), definition.resultText(), definition.formField(), documentProperties);
        setColor(definition.color());
        setBackgroundColor(definition.background());
        documentProperties.getLayouter(definition.renderFont());
        setRenderFont(definition.renderFont());
    }

    private Field() {
        super("FIELD");
    }

    /**
     * Set once by setValueHandler and not null after either public constructor; a clone shares the
     * same handler object.
     */
    private DefaultValueHandler valueHandler;

    private void setValueHandler(String keyValue, String resultText, FieldPart formFieldInfos, DocumentProperties documentProperties) {
        if (keyValue != null) {
            // Format switches are removed so they are not taken as the switch value; for example
            // "PAGE  \* MERGEFORMAT" becomes "PAGE". A null instruction becomes "", which matches
            // no function name and falls back to DefaultValueHandler.
            keyValue = keyValue.replace("\\* MERGEFORMAT", "");
            keyValue = keyValue.replace("\\* CHARFORMAT", "");
            keyValue = keyValue.trim();
        } else {
            keyValue = "";
        }
        valueHandler = getValueHandler(keyValue, resultText, formFieldInfos, documentProperties);
        // Registration happens after the handler is assigned, because the handler decides whether
        // it is needed.
        if (valueHandler.requiresPaginationRegistration()) {
            documentProperties.registerVariableField(this);
        }
    }

    @Override
    public String getText() {
        return valueHandler.getText();
    }

    public Drawing getDrawing() {
        return valueHandler.getDrawing();
    }

    @Override
    public ParagraphElementType getElementType() {
        return ParagraphElementType.Field;
    }

    @Override
    public ParagraphElement clone() {
        Field theClone = new Field();
        theClone.setRenderFont(getRenderFont());
        theClone.setColor(getColor());
        theClone.setBackgroundColor(getBackgroundColor());
        theClone.valueHandler = valueHandler;
        return theClone;
    }

    public void checkFieldContent(RenderContext context) {
        valueHandler.checkFieldContent(context);
    }

    /**
     * Linear scan over the enum constants that returns null instead of throwing for an unknown
     * name.
     */
    private FieldNames getFieldName(String functionName) {
        for (FieldNames fn : FieldNames.values()) {
            if (functionName.equals(fn.toString())) {
                return fn;
            }
        }
        return null;
    }

    /**
     * Splits "NAME rest" at the first space. If rest starts with a backslash, the text after the
     * switch's first space becomes switchValue; for example DATE \@ "dd.MM.yyyy" gives
     * "\"dd.MM.yyyy\"". If rest starts with an underscore, its first word is used; for example
     * PAGEREF _Toc12 \h gives "_Toc12". A switch or bookmark with no following space leaves
     * switchValue null.
     */
    private DefaultValueHandler getValueHandler(String fieldDefinition, String predifined, FieldPart formFieldInfos, DocumentProperties documentProperties) {
        String functionName;
        String switchValue = null;

        int index = fieldDefinition.indexOf(' ');
        if (index > -1) {   // e.g. for STYLEREF "Überschrift 1"
            functionName = fieldDefinition.substring(0, index);
            // From here fieldDefinition holds only the argument part used by DOCPROPERTY,
            // MACROBUTTON and STYLEREF. Without a space it keeps the whole instruction, function
            // name included.
            fieldDefinition = fieldDefinition.substring(index + 1).trim();
            if (fieldDefinition.length() > 0) {
                if (fieldDefinition.charAt(0) == '\\') {
                    index = fieldDefinition.indexOf(' ');
                    if (index >= 0) {
                        switchValue = fieldDefinition.substring(index + 1).trim();
                    }
                } else if (fieldDefinition.charAt(0) == '_') {
                    index = fieldDefinition.indexOf(' ');
                    if (index >= 0) {
                        switchValue = fieldDefinition.substring(0, index);
                    }
                }
            }
        } else {
            functionName = fieldDefinition;
        }

        // Upper-casing makes the lookup case-insensitive; "page" resolves to PAGE.
        FieldNames fn = getFieldName(functionName.toUpperCase());
        if (fn != null) {
            switch (fn) {
                case APPLICATION:
                case APPVERSION:
                case AUTHOR:
                case COMMENTS:
                case KEYWORDS:
                case LASTSAVEDBY:
                case REVNUM:
                case SUBJECT:
                case TEMPLATE:
                case TITLE:
                    // These keep the cached result; StringValueHandler only fills in a
                    // document-property value when that result is empty.
                    return new StringValueHandler(fn, predifined);
                case CREATEDATE:
                case DATE:
                case PRINTDATE:
                case SAVEDATE:
                    return new DateValueHandler(fn, predifined, switchValue, documentProperties);
                case DOCPROPERTY:
                    return new DocumentPropertyValueHandler(fn, predifined, getDocumentPropertyName(fieldDefinition));
                case FORMCHECKBOX:
                    return new DrawingValueHandler(fn, predifined, formFieldInfos);
                case FORMDROPDOWN:
                    // The shown text is the selected list entry read from the begin marker, so
                    // formFieldInfos must be non-null for this case.
                    String text = (String) formFieldInfos.getAttributeValue(FieldPart.FormFieldAttribute.dropDownSelection);
                    return new StringValueHandler(fn, text);
                case MACROBUTTON:
                    // Removes the literal "NoMakro " prefix and shows the rest of the argument;
                    // "MACROBUTTON NoMakro Click here" displays "Click here".
                    fieldDefinition = fieldDefinition.replace("NoMakro ", "");
                    return new StringValueHandler(fn, fieldDefinition);
                case NUMCHARS:
                case NUMWORDS:
                case NUMPAGES:
                case PAGE:
                case PAGEREF:
                case SECTION:
                case SECTIONPAGES:
                    return new NumberValueHandler(fn, predifined, switchValue);
                case STYLEREF:
                    // The style name is the quoted or first word of the argument, and an \l switch
                    // anywhere in it sets fromBottom.
                    return new StyleReferenceValueHandler(fn, predifined, getDocumentPropertyName(fieldDefinition), hasFieldSwitch(fieldDefinition, "l"));
            }
        }
        return new DefaultValueHandler(null, predifined);
    }

    /**
     * Returns the text inside leading double quotes, or the first space-separated word otherwise.
     * For example "\"Heading 1\" \l" gives "Heading 1", "Title \* Upper" gives "Title", and an
     * unclosed "\"abc" gives "abc".
     */
    private String getDocumentPropertyName(String fieldDefinition) {
        String value = fieldDefinition == null ? "" : fieldDefinition.trim();
        if (value.startsWith("\"")) {
            int closingQuote = value.indexOf('"', 1);
            return closingQuote < 0 ? value.substring(1) : value.substring(1, closingQuote);
        }
        int separator = value.indexOf(' ');
        return separator < 0 ? value : value.substring(0, separator);
    }

    private boolean hasFieldSwitch(String fieldDefinition, String switchName) {
        if (fieldDefinition == null) {
            return false;
        }
        // Whitespace-separated tokens are compared case-insensitively, so both "\l" and "\L" match
        // switchName "l".
        for (String token : fieldDefinition.trim().split("\\s+")) {
            if (("\\" + switchName).equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base handler that keeps the result text read from the document. Subclasses override
     * checkFieldContent to replace defaultText at render time, and getText turns null into "".
     */
    private class DefaultValueHandler {

        String defaultText;
        FieldNames fn;

        private DefaultValueHandler(FieldNames fn, String defaultText) {
            this.defaultText = defaultText;
            this.fn = fn;
        }

        /**
         * Only the number handler overrides this, for NUMPAGES and PAGEREF.
         */
        protected boolean requiresPaginationRegistration() {
            return false;
        }

        protected Drawing getDrawing() {
            return null;
        }

        private String getText() {
            return defaultText != null ? defaultText : "";
        }

        protected void checkFieldContent(RenderContext context) {

        }
    }

    private class StringValueHandler extends DefaultValueHandler {

        private StringValueHandler(FieldNames fn, String defaultText) {
            super(fn, defaultText);
        }

        @Override
        protected void checkFieldContent(RenderContext context) {
            Object value = context.getDocumentProperties().getValue(fn);
            // The cached result wins; a document-property value is used only when that result is
            // null or empty.
            if ((defaultText == null || defaultText.length() == 0) && value != null) {
                defaultText = value.toString();
            }
        }
    }

    private class StyleReferenceValueHandler extends DefaultValueHandler {

        private final String cachedText;
        private final String styleName;
        private final boolean fromBottom;

        private StyleReferenceValueHandler(FieldNames fn, String defaultText, String styleName, boolean fromBottom) {
            super(fn, defaultText);
            // cachedText keeps the original result so each render pass can fall back to it when
            // the context finds no style reference, instead of keeping a value from an earlier
            // pass.
            this.cachedText = defaultText;
            this.styleName = styleName;
            this.fromBottom = fromBottom;
        }

        @Override
        protected void checkFieldContent(RenderContext context) {
            String value = context.getStyleReference(styleName, fromBottom);
            defaultText = value == null || value.isEmpty() ? cachedText : value;
        }
    }

    private class DocumentPropertyValueHandler extends DefaultValueHandler {

        private final String propertyName;

        private DocumentPropertyValueHandler(FieldNames fn, String defaultText, String propertyName) {
            super(fn, defaultText);
            this.propertyName = propertyName;
        }

        @Override
        protected void checkFieldContent(RenderContext context) {
            Object value = context.getDocumentProperties().getDocumentPropertyValue(propertyName);
            // A non-null document property always replaces the cached text; null keeps it.
            if (value != null) {
                defaultText = value.toString();
            }
        }
    }

    private class DateValueHandler extends DefaultValueHandler {

        private final String dateFormat;

        private DateValueHandler(FieldNames fn, String text, String valueFormat, DocumentProperties documentProperties) {
            super(fn, text);
            // Quotes become spaces and the ends are trimmed, so "\"dd.MM.yyyy\"" turns into
            // dd.MM.yyyy. Without a format switch the cached text is kept as is.
            dateFormat = valueFormat == null ? null : valueFormat.replace('"', ' ').trim();
            if (dateFormat != null && !dateFormat.isEmpty()) {
                Format format = Util.getFormaterForPattern(dateFormat);
                if (fn == FieldNames.DATE) {
                    // DATE is formatted with the time the handler is built, not the time of
                    // rendering.
                    defaultText = format.format(new Date());
                }
                if (fn == FieldNames.SAVEDATE || fn == FieldNames.PRINTDATE || fn == FieldNames.CREATEDATE) {
                    // Stored dates are formatted when present; a missing or non-Date value
                    // restores the cached result text.
                    Object saveDate = documentProperties.getValue(fn);
                    if (saveDate instanceof Date) {
                        defaultText = format.format(saveDate);
                    } else {
                        defaultText = text;
                    }
                }
            }
        }

        @Override
        protected void checkFieldContent(RenderContext context) {
            Object date = context.getDocumentProperties().getValue(fn);
            // Reformats only when a format switch exists and either the text is empty or the field
            // is a stored-date field. A DATE with non-empty text therefore keeps its
            // construction-time value, and a null property keeps the current text.
            if (dateFormat != null && !dateFormat.isEmpty() && (defaultText == null || defaultText.length() == 0 || fn == FieldNames.SAVEDATE || fn == FieldNames.PRINTDATE || fn == FieldNames.CREATEDATE)) {
                if (date != null) {
                    Format format = Util.getFormaterForPattern(dateFormat);
                    defaultText = format.format(date);
                }
            }
        }
    }

    private class DrawingValueHandler extends DefaultValueHandler {

        private Drawing draw;
        private FieldPart drawingInfos;

        private DrawingValueHandler(FieldNames fn, String defaultText, FieldPart drawingInfos) {
            super(fn, defaultText);
            this.drawingInfos = drawingInfos;
        }

        @Override
        protected Drawing getDrawing() {
            // Built lazily on the first request, from the field's current render font and color
            // (black when none is set), and then reused until a captured layout state restores
            // null.
            if (draw == null) {
                Color color = Field.this.getColor() != null ? Field.this.getColor() : Color.BLACK;
                FormfieldCheckBox fcb = FormfieldCheckBox.createCheckBox(Field.this.getRenderFont(), drawingInfos, color);
                draw = new Drawing(fcb.getWidth(), fcb.getHeight());
                draw.setContent(fcb);
            }
            return draw;
        }
    }

    private class NumberValueHandler extends DefaultValueHandler {

        /**
         * Raw switch text such as "ROMAN" from "\* ROMAN", or "" when absent. format caches the
         * resolved enum.
         */
        private String valueFormat;
        private STNumberFormat.Enum format;

        private NumberValueHandler(FieldNames fn, String defaultText, String valueFormat) {
            super(fn, defaultText);
            this.valueFormat = valueFormat != null ? valueFormat : "";
        }

        @Override
        protected boolean requiresPaginationRegistration() {
            // Decides whether setValueHandler calls registerVariableField; only NUMPAGES and
            // PAGEREF do.
            return fn == FieldNames.NUMPAGES || fn == FieldNames.PAGEREF;
        }

        /**
         * The switch names are matched case-sensitively: "ROMAN" or "Roman" gives upper Roman, and
         * "roman" gives lower Roman. Any other text, such as "Arabic", leaves format null so the
         * caller can apply the page layout's format.
         */
        private STNumberFormat.Enum getFormat() {
            if (format != null) {
                return format;
            }

            valueFormat = valueFormat != null ? valueFormat : "";
            switch (valueFormat) {
                case "ROMAN":
                case "Roman":
                    format = STNumberFormat.UPPER_ROMAN;
                    break;
                case "roman":
                    format = STNumberFormat.LOWER_ROMAN;
                    break;
                case "ALPHABETIC":
                case "Alphabetic":
                    format = STNumberFormat.UPPER_LETTER;
                    break;
                case "alphabetic":
                    format = STNumberFormat.LOWER_LETTER;
                    break;
                default:
            }
            return format;
        }

        @Override
        protected void checkFieldContent(RenderContext context) {
            PageProperties pp = context.getPageLayout();
            if (getFormat() == null) {
                // Without a recognized switch the current page layout's format is cached. Later
                // pages keep it unless a captured layout state resets format to null.
                format = pp.getNumberFormat();
            }

            if (fn == FieldNames.NUMPAGES) {
                Object numPages = context.getDocumentProperties().getValue(fn);
                Integer parsedValue = parseIntegerValue(numPages);
                // A missing, unparsable, zero or negative page count is logged and shown as 1.
                if (parsedValue == null || parsedValue <= 0) {
                    Util.LOGGER.warn("Invalid OOXML field value for NUMPAGES: '" + numPages + "'. Fallback: use 1");
                    parsedValue = 1;
                }
                defaultText = NumberFormating.getFormatedValue(format, parsedValue);
            } else if (fn == FieldNames.NUMCHARS || fn == FieldNames.NUMWORDS) {
                Object value = context.getDocumentProperties().getValue(fn);
                Integer parsedValue = parseIntegerValue(value);
                // An unparsable character or word count keeps the cached result text.
                if (parsedValue != null) {
                    defaultText = NumberFormating.getFormatedValue(format, parsedValue);
                }
            } else if (fn == FieldNames.PAGE) {
                defaultText = NumberFormating.getFormatedValue(getFormat(), context.getDisplayPageNumber());
                String chapterPrefix = context.getChapterPagePrefix();
                if (chapterPrefix != null) {
                    defaultText = chapterPrefix + getChapterSeparator(context.getChapterPageSeparator()) + defaultText;
                }
            } else if (fn == FieldNames.SECTIONPAGES || fn == FieldNames.PAGEREF) {
            }
        }

        /**
         * PERIOD, COLON, EM_DASH and EN_DASH map to their characters; null or any other value
         * gives a hyphen.
         */
        private String getChapterSeparator(STChapterSep.Enum separator) {
            if (separator == STChapterSep.PERIOD) {
                return ".";
            }
            if (separator == STChapterSep.COLON) {
                return ":";
            }
            if (separator == STChapterSep.EM_DASH) {
                return "\u2014";
            }
            if (separator == STChapterSep.EN_DASH) {
                return "\u2013";
            }
            return "-";
        }

        /**
         * Numbers are narrowed with intValue, so 3.9 becomes 3. Strings are trimmed and parsed, so
         * " 12 " gives 12 while "12a" or any other type gives null.
         */
        private Integer parseIntegerValue(Object value) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            if (value instanceof String) {
                try {
                    return Integer.valueOf(((String) value).trim());
                } catch (NumberFormatException ignore) {
                    return null;
                }
            }
            return null;
        }
    }
}
