package com.inet.docx.document.paragraph;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.view.PageProperties;

import java.util.List;
import java.util.Objects;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

/**
 * The factory for the creation of {@link ParagraphData} data objects.
 */
public class ParagraphFactory {

  /**
   * Create ParagraphData from current /w:p element
   *
   * @param paragraph the paragraph to read
   * @param mainPart should be false if paragraph is readed from header or footer.
   * @param listStyle the style for a list, in other cases can be null
   */
  public static ParagraphData readParagraph( DocumentProperties documentProperties, XWPFParagraph paragraph,
      boolean mainPart, ParagraphAndRunStyle listStyle ) {
    // Properties are read first so style and numbering are in place before the content reader
    // enriches runs with that style information.
    ParagraphData paragraphData = new ParagraphData();
    CTSectPr sectionProperties = ParagraphPropertyReader.read(documentProperties, paragraph, paragraphData, listStyle);
    // Section properties are used only in the main part. Header and footer paragraphs never get
    // page properties.
    if(mainPart && sectionProperties != null) {
      paragraphData.setPageProperties(new PageProperties(sectionProperties, documentProperties)); //seems last paragraph of a section has section properties
    }

    ParagraphContentReader.read( documentProperties, paragraph, paragraphData );
    ParagraphRunMerger.mergeSimilarRuns(paragraphData); //do after ParagraphContentReader because there runs are enhanced with style informations

    // Conversion runs last, so the internal clone carries the read properties and the merged runs.
    if(paragraphData.hasTextFrame()) {
      paragraphData.convertTextFrame(documentProperties);
    }

    return paragraphData;
  }

  /**
   * Only the last entry of destination is compared. If it is not a ParagraphData, the paragraph is
   * added unchanged.
   */
  public static void appendParagraph( List<? super ParagraphData> destination, ParagraphData paragraph ) {
    if( !destination.isEmpty() ) {
      Object previous = destination.get( destination.size() - 1 );
      if( previous instanceof ParagraphData preceding ) {
        // If the preceding paragraph absorbs this one, it is not added, and no border or spacing
        // linking happens for it. The hidden-mark merge is tried before the frame merge.
        if( preceding.appendAtHiddenParagraphMark( paragraph ) || preceding.appendConsecutiveFrame( paragraph ) ) {
          return;
        }
      }
      if( previous instanceof ParagraphData preceding ) {
        linkMatchingParagraphBorders( preceding, paragraph );
        suppressNumberedHtmlSpacingWithinList( preceding, paragraph );
      }
    }
    destination.add( paragraph );
  }

  private static void linkMatchingParagraphBorders( ParagraphData preceding, ParagraphData current ) {
    var precedingBorders = preceding.getBorder();
    var currentBorders = current.getBorder();
    // A paragraph that ends a section never joins a border group with the next, so groups do not
    // cross section breaks.
    if( preceding.getPageProperties() == null && precedingBorders != null && precedingBorders.hasSameParagraphGroupDefinition( currentBorders ) ) {
      preceding.joinBorderGroupWith( current );
    }
  }

  private static void suppressNumberedHtmlSpacingWithinList( ParagraphData preceding, ParagraphData current ) {
    Spacing precedingSpacing = preceding.getSpacing();
    Spacing currentSpacing = current.getSpacing();
    // Applies only when both paragraphs use numbered HTML spacing and both are numbered.
    if( precedingSpacing == null || currentSpacing == null || !precedingSpacing.isNumberedHtmlSpacing() ||
        !currentSpacing.isNumberedHtmlSpacing() || !preceding.hasNumbering() || !current.hasNumbering() ) {
      return;
    }
    // Only the preceding paragraph's spacing changes, and only when both numbering levels have the
    // same key value.
    if( Objects.equals( preceding.getNumbering().getNumberingLevel().getKeyValue(), current.getNumbering().getNumberingLevel().getKeyValue() ) ) {
      preceding.setSpacing( precedingSpacing.getNumberedHtmlSpacing() );
    }
  }

}
