/*
 * Turns a field's cached result text into a Field element on the paragraph: the text is
 * normalized, any linefeeds still left become spaces, and the text is wrapped in a text row built
 * from the run's properties before the Field is appended.
 */
package com.inet.docx.document.paragraph;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.utilities.Util;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;

/**
 * 
 * Reads cached OOXML field values.
 *
 */
final class ParagraphFieldReader {
    private ParagraphFieldReader() {
        // Static field helper.
    }

    static void addFieldTextElements( DocumentProperties documentProperties, CTR ctRun,
                                      ParagraphData paragraphData, String text, String field,
                                      RunRenderInformations parentFont ) {
        text = ParagraphTextNormalizer.normalizeLineBreaks( text );
        // This check runs after normalizeLineBreaks, so only linefeeds that it leaves are
        // replaced, each by one space. For example, "A\nB" becomes "A B".
        if( text.indexOf( '\n' ) >= 0 ) {
            Util.LOGGER.warn( "Invalid OOXML field text contains inline linefeed characters. Fallback: normalize field text linefeed to inline whitespace" );
            text = text.replace( '\n', ' ' );
        }
        // The run's rPr and parentFont go to the shared run reader, so the field text row is built
        // the same way as a plain text row, and the Field keeps the field code beside it.
        TextRowElement textElement = ParagraphRunReader.createTextRowElement( documentProperties, ctRun.getRPr(), paragraphData, text, parentFont );
        paragraphData.addElement( new Field( field, documentProperties, textElement ) );
    }
}
