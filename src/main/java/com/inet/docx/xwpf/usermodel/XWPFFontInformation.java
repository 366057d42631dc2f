/*
 * Collects, for each font named in a Word font table, the embedded font files for up to four
 * styles (regular, bold, italic, bold italic), and turns them back into usable font bytes or
 * java.awt.Font objects. readFontInformations parses the font table and its relationships into
 * instances, keeping for each style a GUID-shaped key and a resolved package path. Callers must
 * then attach each file's PackagePart with setFontData before getRawFont or getFont can return
 * anything. getRawFont reads the part and XORs its first 32 bytes with 16 bytes taken from the
 * key, and getFont builds a TrueType Font from those bytes once and caches it. Every style lookup
 * is masked to the low two bits and falls back to regular, then to the first stored variant.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.utilities.Util;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFont;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.FontsDocument;
import org.openxmlformats.schemas.xpackage.x2006.relationships.CTRelationship;
import org.openxmlformats.schemas.xpackage.x2006.relationships.RelationshipsDocument;

/**
 * Contains all information about an embedded font.
 */
public class XWPFFontInformation {

  /**
   * Folder of the font table part; relationship targets are resolved relative to fontTable.xml
   * inside it.
   */
  private static final String WORD_PREFIX = "/word/";
  /**
   * Accepts only the hyphenated 8-4-4-4-12 hex form, so every stored key is exactly 36 characters
   * long, which the fixed offsets in guid_to_reverse_hex rely on.
   */
  private static final Pattern FONT_KEY_PATTERN = Pattern.compile("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

  private String fontName;
  /**
   * Keyed by normalized style 0 to 3; insertion order decides getVariant's last fallback and the
   * order of getTargetFileNames.
   */
  private final Map<Integer, FontVariant> variants = new LinkedHashMap<>();

  /**
   * Registers the regular variant; an invalid key or a null target leaves the map empty.
   */
  private XWPFFontInformation( String fontName, String fontKey, String targetFile ) {
    this.fontName = fontName;
    addVariant( 0, fontKey, targetFile );
  }

  private XWPFFontInformation( String fontName ) {
    this.fontName = fontName;
  }

  /**
   * Trims whitespace and strips one pair of braces, so " {12345678-9abc-def0-1234-56789abcdef0} "
   * becomes the bare 36-character form; anything not matching the pattern gives null.
   */
  private static String normalizeFontKey( String fontKey ) {
    if( fontKey==null ) {
      return null;
    }
    String normalized = fontKey.trim();
    if( normalized.startsWith( "{" ) && normalized.endsWith( "}" ) && normalized.length()>2 ) {
      normalized = normalized.substring( 1, normalized.length()-1 );
    }
    return FONT_KEY_PATTERN.matcher( normalized ).matches() ? normalized : null;
  }

  /**
   * @return the name of the font
   */
  public String getFontName() {
    return fontName;
  }

  /**
   * @return the target filename in the OPC package
   */
  public String getTargetFileName() {
    return getTargetFileName( 0 );
  }

  /**
   * @param fontStyle style bitmask from {@link java.awt.Font}
   * @return the target filename in the OPC package or null
   */
  public String getTargetFileName( int fontStyle ) {
    // Because of the fallback in getVariant, this can return another style's file when the
    // requested style is not embedded.
    FontVariant variant = getVariant( fontStyle );
    return variant == null ? null : variant.targetFile;
  }

  /**
   * @return all exposed embedded font targets keyed by Java style bitmask
   */
  public Map<Integer, String> getTargetFileNames() {
    // A snapshot copy; later changes to the variants are not reflected, and the keys are the
    // masked styles.
    Map<Integer, String> targets = new LinkedHashMap<>();
    for( Map.Entry<Integer, FontVariant> entry : variants.entrySet() ) {
      targets.put( entry.getKey(), entry.getValue().targetFile );
    }
    return Collections.unmodifiableMap( targets );
  }

  /**
   * @return the embedded Java font, can be null
   */
  public Font getFont() {
    return getFont( 0 );
  }

  /**
   * @param fontStyle style bitmask from {@link java.awt.Font}
   * @return the embedded Java font for this style, can be null
   */
  public Font getFont( int fontStyle ) {
    FontVariant variant = getVariant( fontStyle );
    if( variant==null ) {
      return null;
    }
    // The load is tried once: source is cleared before parsing, so a failed read or parse is not
    // retried and later calls return null, while a success stays cached in font.
    if( variant.font==null && variant.source!=null ) {
      byte[] fontData = getRawFont( fontStyle );
      variant.source = null;
      if( fontData==null ) {
        return null;
      }
      try {
        variant.font = Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( fontData ) );
      } catch( Exception e ) {
        Util.LOGGER.warn( e );
        return null;
      }
    }
    return variant.font;
  }

  /**
   * @return the deobfuscated font data. WARNING: this method creates a new byte[]
   */
  public byte[] getRawFont() {
    return getRawFont( 0 );
  }

  /**
   * @param fontStyle style bitmask from {@link java.awt.Font}
   * @return the deobfuscated font data. WARNING: this method creates a new byte[]
   */
  public byte[] getRawFont( int fontStyle ) {
    FontVariant variant = getVariant( fontStyle );
    if( variant==null || variant.source==null || variant.fontKey==null ) {
      return null;
    }
    byte[] fontData;
    try( InputStream in = variant.source.getInputStream() ) {
      // readAllBytes gives a fresh array on each call, so the XOR below changes only this copy and
      // never the part's content.
      fontData = in.readAllBytes();
    } catch( Exception e ) {
      Util.LOGGER.warn( e );
      return null;
    }
    // At least 32 bytes are needed because the loops below rewrite bytes 0 to 31 unconditionally.
    if( fontData.length < 32 ) {
      Util.LOGGER.warn( "Embedded font data is shorter than the 32-byte OOXML obfuscation prefix: " + variant.targetFile );
      return null;
    }
    // decode the first 32 byte
    char[] guidByteArray = guid_to_reverse_hex( variant.fontKey );
    for( int n = 0; n <= 15; n++ ) {
      fontData[n] = (byte)(guidByteArray[n] ^ fontData[n]);
    }
    for( int n = 16; n <= 31; n++ ) {
      fontData[n] = (byte)(guidByteArray[n - 16] ^ fontData[n]);
    }
    return fontData;
  }

  /**
   * @param source the relation to the font file
   */
  public void setFontData( PackagePart source ) {
    setFontData( 0, source );
  }

  /**
   * @param fontStyle style bitmask from {@link java.awt.Font}
   * @param source the relation to the font file
   */
  public void setFontData( int fontStyle, PackagePart source ) {
    // Unlike the getters, this has no fallback: the masked style must already have a variant,
    // otherwise the call is ignored; style 5 masks to 1 and sets the bold source.
    FontVariant variant = variants.get( normalizeStyle( fontStyle ) );
    if( variant != null ) {
      variant.source = source;
    }
  }

  /**
   * reads the fontTable
   * @param fontTable the main font table
   * @param fontTableRelations the relations of the fontTable
   * @return a map with information about all embedded font
   */
  public static Map<String, XWPFFontInformation> readFontInformations( PackagePart fontTable, PackagePart fontTableRelations ) {
    // Keyed by font name, so a later font entry with the same name replaces the earlier one.
    HashMap<String, XWPFFontInformation> result = new HashMap<>();
    if( fontTable==null || fontTableRelations==null ) {
      return result;
    }
    try( InputStream isFont = fontTable.getInputStream();
        InputStream isRel = fontTableRelations.getInputStream() ) {
      FontsDocument fontsDocument = FontsDocument.Factory.parse( isFont, POIXMLTypeLoader.DEFAULT_XML_OPTIONS );
      RelationshipsDocument relationsDocument = RelationshipsDocument.Factory.parse( isRel, POIXMLTypeLoader.DEFAULT_XML_OPTIONS );
      List<CTRelationship> relations = relationsDocument.getRelationships().getRelationshipList();
      List<CTFont> fontsList = fontsDocument.getFonts().getFontList();
      for( CTFont font : fontsList ) {
        XWPFFontInformation fontInfo = new XWPFFontInformation( font.getName() );
        if( font.isSetEmbedRegular() ) {
          // The style numbers match java.awt.Font: 1 is BOLD, 2 is ITALIC and 3 is both.
          addVariant( fontInfo, 0, font.getEmbedRegular().getId(), font.getEmbedRegular().getFontKey(), relations );
        }
        if( font.isSetEmbedBold() ) {
          addVariant( fontInfo, 1, font.getEmbedBold().getId(), font.getEmbedBold().getFontKey(), relations );
        }
        if( font.isSetEmbedItalic() ) {
          addVariant( fontInfo, 2, font.getEmbedItalic().getId(), font.getEmbedItalic().getFontKey(), relations );
        }
        if( font.isSetEmbedBoldItalic() ) {
          addVariant( fontInfo, 3, font.getEmbedBoldItalic().getId(), font.getEmbedBoldItalic().getFontKey(), relations );
        }
        // Fonts whose embedded entries all failed validation are left out of the result.
        if( !fontInfo.variants.isEmpty() ) {
          result.put( fontInfo.getFontName(), fontInfo );
        }
      }
    } catch( Throwable ex ) {
      // Any failure is logged, and the fonts collected before it are still returned.
      Util.LOGGER.error( ex );
    }
    return result;
  }

  private static void addVariant( XWPFFontInformation information, int style, String id, String fontKey,
    List<CTRelationship> relationships ) {
    // Both the relationship id and the key are required; only the first relationship with that id
    // is used.
    if( id==null || fontKey==null ) {
      return;
    }
    CTRelationship relationship = relationships.stream()
      .filter( candidate -> id.equals( candidate.getId() ) )
      .findFirst()
      .orElse( null );
    if( relationship==null || relationship.getTarget()==null ) {
      return;
    }
    String target = resolveTarget( relationship.getTarget() );
    if( target != null ) {
      information.addVariant( style, fontKey, target );
    }
  }

  private static String resolveTarget( String target ) {
    try {
      URI reference = URI.create( target.replace( '\\', '/' ) );
      // Targets with a scheme, a query or a fragment are rejected, so only package-internal paths
      // are kept.
      if( reference.isAbsolute() || reference.getQuery()!=null || reference.getFragment()!=null ) {
        return null;
      }
      // Relative targets resolve against /word/fontTable.xml: "fonts/font1.odttf" becomes
      // "/word/fonts/font1.odttf", and "fonts\font1.odttf" gives the same result because of the
      // earlier backslash replacement.
      URI resolved = URI.create( WORD_PREFIX + "fontTable.xml" ).resolve( reference ).normalize();
      String path = resolved.getPath();
      return path != null && path.startsWith( "/" ) ? path : null;
    } catch( IllegalArgumentException exception ) {
      return null;
    }
  }

  private void addVariant( int style, String fontKey, String targetFile ) {
    String normalizedKey = normalizeFontKey( fontKey );
    if( normalizedKey==null || targetFile==null ) {
      return;
    }
    // A second entry for the same style replaces the first.
    variants.put( normalizeStyle( style ), new FontVariant( normalizedKey, targetFile ) );
  }

  /**
   * Lookup order is the requested style, then regular (0), then the first variant added; with only
   * bold and italic stored, a request for 0 yields bold.
   */
  private FontVariant getVariant( int style ) {
    FontVariant variant = variants.get( normalizeStyle( style ) );
    if( variant==null ) {
      variant = variants.get( 0 );
    }
    return variant==null && !variants.isEmpty() ? variants.values().iterator().next() : variant;
  }

  private static int normalizeStyle( int style ) {
    // Keeps only the BOLD (1) and ITALIC (2) bits, so 7 becomes 3 and 4 becomes 0.
    return style & 0x03;
  }

  private static final class FontVariant {

    private final String fontKey;
    private final String targetFile;
    private Font font;
    /**
     * Set by setFontData and cleared by getFont after its single load attempt.
     */
    private PackagePart source;

    private FontVariant( String fontKey, String targetFile ) {
      this.fontKey = fontKey;
      this.targetFile = targetFile;
    }
  }

  /**
   * Builds the 16 key bytes by reading the hex pairs of the 36-character key from the end and
   * skipping the hyphens; for "00112233-4455-6677-8899-aabbccddeeff", entry 0 is 0xff and entry 15
   * is 0x00.
   */
  private static char[] guid_to_reverse_hex(String guidString) {
    char[] guid_hex = new char[16];

    guid_hex[0] = (char) Integer.parseInt(guidString.substring(34, 36), 16);
    guid_hex[1] = (char) Integer.parseInt(guidString.substring(32, 34), 16);
    guid_hex[2] = (char) Integer.parseInt(guidString.substring(30, 32), 16);
    guid_hex[3] = (char) Integer.parseInt(guidString.substring(28, 30), 16);
    guid_hex[4] = (char) Integer.parseInt(guidString.substring(26, 28), 16);
    guid_hex[5] = (char) Integer.parseInt(guidString.substring(24, 26), 16);

    guid_hex[6] = (char) Integer.parseInt(guidString.substring(21, 23), 16);
    guid_hex[7] = (char) Integer.parseInt(guidString.substring(19, 21), 16);

    guid_hex[8] = (char) Integer.parseInt(guidString.substring(16, 18), 16);
    guid_hex[9] = (char) Integer.parseInt(guidString.substring(14, 16), 16);

    guid_hex[10] = (char) Integer.parseInt(guidString.substring(11, 13), 16);
    guid_hex[11] = (char) Integer.parseInt(guidString.substring(9, 11), 16);

    guid_hex[12] = (char) Integer.parseInt(guidString.substring(6, 8), 16);
    guid_hex[13] = (char) Integer.parseInt(guidString.substring(4, 6), 16);
    guid_hex[14] = (char) Integer.parseInt(guidString.substring(2, 4), 16);
    guid_hex[15] = (char) Integer.parseInt(guidString.substring(0, 2), 16);
    return guid_hex;
  }
}
