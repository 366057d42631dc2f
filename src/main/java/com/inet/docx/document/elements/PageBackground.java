package com.inet.docx.document.elements;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.STFillType;
import com.microsoft.schemas.vml.impl.CTBackgroundImpl;

import java.awt.Color;

import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBackground;

/**
 * Represents the background of a page. Can be a color or image.
 */
public class PageBackground
{

  private static final String DOCUMENT_PART = "/word/document.xml";

  private Color pageBackGroundColor = Color.WHITE;

  private String imageKey = null;

  private String fillType = null;

  private String screenSize = null;

  private String bwMode = null;

  private CTFill fillDefinition;

  SerializableImage image = null;

  /**
   * Creates the default object with white background colour
   */
  public PageBackground()
  {
    // Default
  }

  /**
   * Creates a PageBackground instance from an XML object
   * 
   * @param bg Page Background from XML
   */
  public PageBackground( CTBackground bg )
  {
    // Falls back to white when the background carries no usable color.
    pageBackGroundColor = Util.getColorFromObject( bg.getColor(), Color.WHITE );
    // Walk the child elements to find the VML background definition
    XmlCursor cursor = bg.newCursor();
    // Only direct children are visited, not nested descendants.
    cursor.selectPath( "./*" );
    while( cursor.toNextSelection() )
    {
      XmlObject runObj = cursor.getObject();
      // Only VML background children are read. If several are present, later ones overwrite the
      // values taken from earlier ones.
      if( runObj instanceof CTBackgroundImpl ctb )
      {
        Object tss = ctb.getTargetscreensize();
        if( tss != null )
        {
          screenSize = tss.toString();
        }
        Object bwm = ctb.getBwmode();
        if( bwm != null )
        {
          bwMode = bwm.toString();
        }
        CTFill ctFill = ctb.getFill();
        if( ctFill != null )
        {
          // A copy is stored, so later changes to the source XML tree do not reach this instance.
          fillDefinition = copyFillDefinition( ctFill );
          if( ctFill.isSetId2() )
            imageKey = DocumentProperties.imageReferenceKey( ctFill.getId2(), DOCUMENT_PART );

          STFillType.Enum ft = ctFill.getType();
          if( ft != null )
            fillType = ft.toString();
        }
      }
    }
  }

  /**
   * Creates a Page Background instance with a new image
   * 
   * @param original original background
   * @param image background image in new size
   */
  public PageBackground( PageBackground original, SerializableImage image )
  {
    // Only the image is replaced; every other attribute is taken from the original. The fill
    // definition is copied again, so the two instances do not share XML.
    this.image = image;
    imageKey = original.imageKey;
    screenSize = original.screenSize;
    bwMode = original.bwMode;
    fillType = original.fillType;
    fillDefinition = copyFillDefinition( original.fillDefinition );
    pageBackGroundColor = original.pageBackGroundColor;
  }

  /**
   * Returns the background color if the page, will default to white if there was no color information
   * 
   * @return color
   */
  public Color getBackGroundColor()
  {
    return pageBackGroundColor;
  }

  /**
   * If there is an image, return the reference key od the image part.
   * 
   * @return image referece key
   */
  public String getImageKey()
  {
    return imageKey;
  }

  /**
   * If there is a background image, return the image.
   * 
   * @return page background image or <code>null</code> if there is no image
   */
  public SerializableImage getPageBackGroundImage()
  {
    return image;
  }

  /**
   * @return Returns the screenSize.
   */
  public String getScreenSize()
  {
    return screenSize;
  }

  /**
   * @return the bwMode
   */
  public String getBwMode()
  {
    return bwMode;
  }

  /**
   * @return the fillType
   */
  public String getFillType()
  {
    return fillType;
  }

  /**
   * @return the fill definition XML object, if any, or <code>null</code>
   */
  public @Nullable
  CTFill getFillDefinition()
  {
    // Each call returns a fresh copy, so callers cannot change the stored definition. Returns null
    // when none was read.
    return copyFillDefinition( fillDefinition );
  }

  private static @Nullable
  CTFill copyFillDefinition( @Nullable CTFill source )
  {
    if( source == null )
    {
      return null;
    }

    // set() copies the content of source into a new instance that is not attached to any document.
    CTFill copy = CTFill.Factory.newInstance();
    copy.set( source );
    return copy;
  }

}
