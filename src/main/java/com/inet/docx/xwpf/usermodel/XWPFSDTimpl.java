package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.utilities.Util;
import com.inet.docx.document.utilities.WordFinalRevisionFilter;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunBody;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;

/**
 * Implements the logic for a block-level structured document tag. This element has the name of the gallery.
 *
 */
public class XWPFSDTimpl extends XWPFSDT implements IBodyElement, IRunBody {
  /**
   * Used only to decide whether to log. Unknown gallery names are still stored and returned.
   */
  private static final String[] KNOWN_SDT_TYPES = new String[] { "Table of Contents" };

  private ArrayList<IBodyElement> elements = new ArrayList<>();
  private String partGalleryName;

  public XWPFSDTimpl( CTSdtBlock block, IBody part ) {
    super( block, part );
    final var sp = block.getSdtPr();
    if( sp != null ) {
      final var docp = sp.getDocPartList();
      if( docp != null ) {
        final var sdpName = docp.getDocPartGallery();
        if( sdpName != null ) {
          checkGalleryType(sdpName.getVal());
        }
      }
    }
    // Only paragraphs and tables are kept, in document order. Any other visible child is skipped.
    // Each element is built against the enclosing body part, not against this SDT.
    for( var object : WordFinalRevisionFilter.readVisibleChildren(
      block, WordFinalRevisionFilter.ContentKind.BLOCK ) ) {
      if( object instanceof CTP paragraph ) {
        elements.add( new XWPFParagraph( paragraph, part ) );
      } else if( object instanceof CTTbl table ) {
        elements.add( new XWPFTable( table, part ) );
      }
    }
  }

  /**
   * Stores the gallery name and logs it if the gallery type is not known.
   * @param partGalleryName the gallery name - this is normally "Table of Contents".
   */
  private void checkGalleryType( String partGalleryName ) {
    this.partGalleryName = partGalleryName;
    for( String name : KNOWN_SDT_TYPES ) {
      if( name.equals( partGalleryName ) ) {
        return;
      }
    }
    Util.LOGGER.info( "Unknown Part Gallery " + partGalleryName );
  }

  /**
   * Returns the Gallery Name, normally "Table of Contents"
   * @return String with the gallery name.
   */
  public String getPartGalleryName() {
    return partGalleryName;
  }

  /**
   * Returns the live list, so changes made by callers affect this SDT.
   */
  public List<IBodyElement> getBodyElements() {
    return elements;
  }

  @Override
  public ISDTContent getContent() {
    // Callers must use getBodyElements; this never returns content.
    return null; // the block elements are available via getBodyElements()
  }
}
