/*
 * Copies a paragraph's pPr into ParagraphData and returns the paragraph's section properties, or
 * null when none are set. The style named by pStyle is resolved first, falling back to the passed
 * default or to the document's standard style, because frame, borders, spacing, numbering and
 * alignment merge with or fall back to that style. Direct settings then override it. Without a
 * pPr, only the style's fonts and pagination are applied. At the end, spacing of numbered
 * paragraphs is adjusted unless the doNotUseHTMLParagraphAutoSpacing compatibility flag is true.
 */
package com.inet.docx.document.paragraph;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.style.TextFrame;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;

/**
 * 
 * Reads OOXML paragraph properties and paragraph mark run properties.
 *
 */
final class ParagraphPropertyReader {
    private ParagraphPropertyReader() {
        // Static paragraph property helper.
    }

    static CTSectPr read( DocumentProperties documentProperties, XWPFParagraph xwpfParagraph,
                          ParagraphData paragraphData, ParagraphAndRunStyle defaultStyle ) {
        CTSectPr sectionPageProperties = null;
        CTP paragraph = xwpfParagraph.getCTP();
        CTPPr paragraphProperties = paragraph.getPPr();

        // A null defaultStyle falls back to the standard style, so the later getName, getTextFrame
        // and getBorder calls always have a style to read.
        if( defaultStyle == null ) {
            defaultStyle = documentProperties.getStandardStyleFont();
        }

        if( paragraphProperties != null ) {
            Boolean contextualSpacing = Util.getBooleanForOnOff( paragraphProperties.getContextualSpacing(), true );
            paragraphData.setContextualSpacing( contextualSpacing );
            paragraphData.setSnapToGrid( Util.getBooleanForOnOff( paragraphProperties.getSnapToGrid(), true ) );
            paragraphData.setSuppressLineNumbers( Util.getBooleanForOnOff( paragraphProperties.getSuppressLineNumbers(), true ) );
            paragraphData.setAutoSpaceDE( Util.getBooleanForOnOff( paragraphProperties.getAutoSpaceDE(), true ) );
            paragraphData.setAutoSpaceDN( Util.getBooleanForOnOff( paragraphProperties.getAutoSpaceDN(), true ) );
            paragraphData.setOverflowPunctuation( Util.getBooleanForOnOff( paragraphProperties.getOverflowPunct(), true ) );
            paragraphData.setMirrorIndents( Util.getBooleanForOnOff( paragraphProperties.getMirrorIndents(), true ) );
            paragraphData.setSuppressAutoHyphens( Util.getBooleanForOnOff( paragraphProperties.getSuppressAutoHyphens(), true ) );

            sectionPageProperties = paragraphProperties.getSectPr();
            // The style must be resolved before the steps below, which read the bidi and alignment
            // it sets and merge frame, borders and spacing with it. From here on, defaultStyle is
            // the resolved style.
            defaultStyle = readParagraphFontInformation( paragraphData, paragraphProperties.getRPr(), paragraphProperties.getPStyle(), documentProperties,
                                                         defaultStyle );
            // The style's bidi value is saved before a direct bidi overwrites it, so a change of
            // direction can be detected.
            boolean styleBidirectional = paragraphData.isBidirectional();

            CTShd shading = paragraphProperties.getShd();
            if( shading != null ) {
                Color background = Util.getShadingFill( shading, documentProperties, null );
                paragraphData.setAreaBackground( background );
            }

            if( paragraphProperties.isSetBidi() ) {
                Boolean bidirectional = Util.getBooleanForOnOff( paragraphProperties.getBidi(), true );
                paragraphData.setBidirectional( bidirectional );
                // The alignment is flipped only when jc is absent and the direct bidi differs from
                // the style's. For example, a left-to-right style with LEFT alignment plus a
                // direct bidi that is on gives RIGHT.
                if( !paragraphProperties.isSetJc() && styleBidirectional != Boolean.TRUE.equals( bidirectional ) ) {
                    paragraphData.setHorizontalAlign( reverseHorizontalAlignment( paragraphData.getHorizontalAlign() ) );
                }
            }

            CTFramePr framePr = paragraphProperties.getFramePr();
            if( framePr != null ) {
                // Direct frame settings are merged with the style's frame. Without framePr, the
                // style's frame is used as it is.
                paragraphData.setTextFrame( TextFrame.merge( new TextFrame( framePr ), defaultStyle.getTextFrame() ) );
            } else {
                paragraphData.setTextFrame( defaultStyle.getTextFrame() );
            }

            // Direct borders are resolved against the theme colors and merged over the style's
            // borders.
            paragraphData.setBorder( BorderLines.merge( Util.getBorders( paragraphProperties.getPBdr(), documentProperties.getThemeColors() ), defaultStyle.getBorder() ) );
            defaultStyle.applyParagraphPagination( paragraphData, paragraphProperties );

            if( paragraphProperties.isSetSpacing() ) {
                Spacing spacing;
                // Direct spacing is layered over the spacing already on the paragraph or, if there
                // is none, over the style's paragraph spacing.
                if( paragraphData.getSpacing() != null ) {
                    spacing = paragraphData.getSpacing();
                } else {
                    spacing = defaultStyle.getParagraphSpacing( true );
                }
                spacing = new Spacing( paragraphProperties.getSpacing(), spacing );
                paragraphData.setSpacing( spacing );
            }

            if( paragraphProperties.isSetNumPr() ) {
                CTNumPr numPr = paragraphProperties.getNumPr();
                // The level and numId are each used only when present with a value, and a missing
                // one comes from the style, with the level defaulting to 0. No numbering is set
                // when neither source gives an id. For example, ilvl 2 with no numId on a style
                // whose numbering id is 5 gives numbering 5 at level 2.
                boolean hasLevel = numPr.isSetIlvl() && numPr.getIlvl().getVal() != null;
                boolean hasNumId = numPr.isSetNumId() && numPr.getNumId().getVal() != null;
                if( hasLevel || hasNumId ) {
                    BigInteger abstractId = hasNumId ? numPr.getNumId().getVal() : defaultStyle.getNumberingId();
                    Integer idLevel = hasLevel ? Integer.valueOf( numPr.getIlvl().getVal().intValue() ) : defaultStyle.getNumberingLevelValue();
                    if( abstractId != null ) {
                        paragraphData.setNumbering( documentProperties, abstractId, idLevel != null ? idLevel.intValue() : 0, true );
                    }
                }
            }

            if( paragraphProperties.isSetInd() ) {
                paragraphData.setIndent( Util.getIndent( paragraphProperties.getInd(), null ) );
            }

            if( paragraphProperties.isSetJc() ) {
                // The alignment is read with the final bidi state. A null result keeps the
                // alignment already inherited from the style.
                STJc.Enum alignment = Util.readParagraphAlignment( paragraphProperties.getJc(), "inherit paragraph alignment",
                                                                   paragraphData.isBidirectional() );
                if( alignment != null ) {
                    paragraphData.setHorizontalAlign( alignment );
                }
            } else if( paragraphData.getHorizontalAlign() == null && defaultStyle.getHorAlign() != null ) {
                paragraphData.setHorizontalAlign( defaultStyle.getHorAlign() );
            }

            if( paragraphProperties.isSetTextAlignment() ) {
                paragraphData.setTextAlignment( paragraphProperties.getTextAlignment().getVal() );
            }

            if( paragraphProperties.isSetTabs() ) {
                // Tabs use the marker font that readParagraphFontInformation stored, so this step
                // must stay after that call.
                paragraphData.setTabs( Util.getTabs( paragraphProperties.getTabs(), paragraphData.getMarkerRenderFont() ) );
            }
        } else {
            // Without a pPr, the style still supplies the fonts, the style setting and the
            // pagination.
            defaultStyle = readParagraphFontInformation( paragraphData, null, null, documentProperties, defaultStyle );
            defaultStyle.applyParagraphPagination( paragraphData, null );
        }

        // The flag may be absent. A null value counts as not true, so the spacing is still
        // adjusted.
        Boolean htmlParagraphSpacing = documentProperties.getSettings().getCompatibilityFlags().get( "doNotUseHTMLParagraphAutoSpacing" );
        if( paragraphData.hasNumbering() && !Boolean.TRUE.equals( htmlParagraphSpacing ) && paragraphData.getSpacing() != null ) {
            paragraphData.setSpacing( paragraphData.getSpacing().getNumberedHtmlTerminalSpacing() );
        }

        return sectionPageProperties;
    }

    /**
     * Swaps LEFT and RIGHT and returns any other value, including null, unchanged.
     */
    private static STJc.Enum reverseHorizontalAlignment( STJc.Enum alignment ) {
        if( alignment == STJc.LEFT ) {
            return STJc.RIGHT;
        }
        if( alignment == STJc.RIGHT ) {
            return STJc.LEFT;
        }
        return alignment;
    }

    /**
     * Resolves the paragraph style and derives two run formats from it. The paragraph mark format
     * is the pPr's rPr merged with the style. The child run default takes only the language from
     * that rPr. The style name falls back to the default style's name when pStyle is absent.
     */
    private static ParagraphAndRunStyle readParagraphFontInformation( ParagraphData paragraphData, CTParaRPr parRPr,
                                                                      CTString pStyle, DocumentProperties documentProperties,
                                                                      ParagraphAndRunStyle defaultStyle ) {

        String currentStyleName = pStyle != null ? pStyle.getVal() : defaultStyle.getName();
        ParagraphAndRunStyle defaultFont = documentProperties.resolveParagraphStyle( pStyle != null ? pStyle.getVal() : null, defaultStyle );

        // Contextual spacing from the style only fills a value that the pPr did not set.
        if( paragraphData.getContextualSpacing() == null ) {
            paragraphData.setContextualSpacing( defaultFont.getContextualSpacing() );
        }

        RunRenderInformations paragraphRun = RunRenderInformations.getRenderInformations( parRPr, documentProperties );
        paragraphRun = RunRenderInformations.mergeRenderInformations( paragraphRun, defaultFont );
        RunRenderInformations childFont = readChildRunDefaults( parRPr, documentProperties, defaultFont );
        paragraphData.setFontRenderInfos( childFont );
        paragraphData.setParagraphMarkRenderInfos( paragraphRun );
        paragraphData.setStyle( defaultFont, currentStyleName, documentProperties );

        RenderFont markerRenderFont = paragraphRun.createFont( documentProperties );

        // The style's alignment is written unconditionally here. The caller applies a direct jc
        // afterwards, so a direct alignment still wins.
        if( defaultFont.getHorAlign() != null ) {
            paragraphData.setHorizontalAlign( defaultFont.getHorAlign() );
        }

        documentProperties.getLayouter( markerRenderFont );
        paragraphData.setMarkerRenderFont( markerRenderFont );
        return defaultFont;
    }

    /**
     * Child runs inherit only the lang entries of the mark's rPr. Copying just the lang array into
     * a fresh CTParaRPr drops other mark formatting, such as bold on the mark. With no lang, null
     * is passed and only the style's formatting remains.
     */
    private static RunRenderInformations readChildRunDefaults( CTParaRPr parRPr, DocumentProperties documentProperties,
                                                               ParagraphAndRunStyle defaultFont ) {
        CTParaRPr languageStyleRPr = null;
        if( parRPr != null && parRPr.sizeOfLangArray() > 0 ) {
            languageStyleRPr = CTParaRPr.Factory.newInstance();
            languageStyleRPr.setLangArray( parRPr.getLangArray() );
        }
        RunRenderInformations childFont = RunRenderInformations.getRenderInformations( languageStyleRPr, documentProperties );
        return RunRenderInformations.mergeRenderInformations( childFont, defaultFont );
    }
}
