/*
 * Parses a WordprocessingML settings part once, in the constructor, and copies selected values
 * into fields that plain getters return. The remaining settings are read by DocumentSettingsReader
 * into a Values record, and the hyphenation, protection and compatibility getters delegate to it.
 * Theme colour names from runs or styles pass through resolveThemeColorKey, which normalizes
 * aliases and then applies the document's colour scheme mapping. The no-argument constructor, or a
 * failed parse, leaves the defaults in place.
 */
package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.utilities.Util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColorSchemeMapping;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTCompat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTEdnProps;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnProps;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSettings;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.SettingsDocument;

/**
 * Read information about one document.
 */
public class XWPFSettings {

  /**
   * Measured in twips; 720 twips is half an inch.
   */
  private static final int DEFAULTVALUE_TABSTOP = 720;

  private int tabStop = DEFAULTVALUE_TABSTOP;
  private String listSeparator = ";";
  private boolean gutterAtTop = false;
  private boolean printTwoOnOne = false;
  private boolean mirrorMargins = false;
  private boolean hasEmbeddedTrueFont = false;
  private boolean doNotVertAlignInTxbx;
  private CTFtnProps footnoteProperties;
  private CTEdnProps endnoteProperties;
  private CTLanguage themeFontLang = null;
  private Map<String, String> themeColorMapping = Map.of();
  /**
   * Stays EMPTY when the no-argument constructor is used or when parsing fails before it is
   * assigned, so every delegating getter then returns EMPTY's values.
   */
  private DocumentSettingsReader.Values remainingSettings = DocumentSettingsReader.Values.EMPTY;

  public XWPFSettings() {}

  /**
   * A null part or malformed XML throws inside the try and is only logged; fields assigned before
   * the failure keep their parsed values and all later ones keep their defaults.
   */
  public XWPFSettings( PackagePart part ) {
    try( InputStream is = part.getInputStream() ) {
      SettingsDocument doc = SettingsDocument.Factory.parse( is, POIXMLTypeLoader.DEFAULT_XML_OPTIONS );
      CTSettings settings = doc.getSettings();
      footnoteProperties = settings.getFootnotePr();
      endnoteProperties = settings.getEndnotePr();
      CTTwipsMeasure twips = settings.getDefaultTabStop();
      // These three flags depend only on whether the element is present, not on its val attribute.
      gutterAtTop = settings.isSetGutterAtTop();
      printTwoOnOne = settings.isSetPrintTwoOnOne();
      mirrorMargins = settings.isSetMirrorMargins();
      themeFontLang = settings.getThemeFontLang();
      themeColorMapping = readThemeColorMapping( settings.getClrSchemeMapping() );
      remainingSettings = DocumentSettingsReader.read( settings );
      // When defaultTabStop is absent, 720 is used; otherwise the element's value is passed
      // through Util.getInt.
      tabStop = twips == null ? DEFAULTVALUE_TABSTOP : Util.getInt( twips.getVal() );
      listSeparator = settings.getListSeparator() != null ? settings.getListSeparator().getVal() : ";";
      hasEmbeddedTrueFont = settings.isSetEmbedTrueTypeFonts();
      if( settings.isSetCompat() ) {
        CTCompat compatibility = settings.getCompat();
        // Stays false unless both the compat element and this child are present; only a
        // Boolean.TRUE result from Util.getBooleanForOnOff sets it.
        if( compatibility.isSetDoNotVertAlignInTxbx() ) {
          doNotVertAlignInTxbx = Boolean.TRUE.equals( Util.getBooleanForOnOff( compatibility.getDoNotVertAlignInTxbx(), true ) );
        }
      }
    } catch( Exception ex ) {
      Util.LOGGER.error( ex );
    }
  }

  /**
   * Maps each placeholder slot to a normalized theme key; for example, a scheme mapping bg1 to
   * light1 stores "bg1" -> "lt1". The result is immutable, and it is empty when the document has
   * no mapping.
   */
  private static Map<String, String> readThemeColorMapping( CTColorSchemeMapping mapping ) {
    if( mapping == null ) {
      return Map.of();
    }
    HashMap<String, String> result = new HashMap<>();
    putThemeColorMapping( result, "bg1", mapping.getBg1() );
    // Stored under "tx1" and "tx2" even though the getters are named T1 and T2, because
    // normalizeThemeColorKey turns "text1", "t1" and "tx1" all into "tx1".
    putThemeColorMapping( result, "tx1", mapping.getT1() );
    putThemeColorMapping( result, "bg2", mapping.getBg2() );
    putThemeColorMapping( result, "tx2", mapping.getT2() );
    putThemeColorMapping( result, "accent1", mapping.getAccent1() );
    putThemeColorMapping( result, "accent2", mapping.getAccent2() );
    putThemeColorMapping( result, "accent3", mapping.getAccent3() );
    putThemeColorMapping( result, "accent4", mapping.getAccent4() );
    putThemeColorMapping( result, "accent5", mapping.getAccent5() );
    putThemeColorMapping( result, "accent6", mapping.getAccent6() );
    putThemeColorMapping( result, "hlink", mapping.getHyperlink() );
    putThemeColorMapping( result, "folHlink", mapping.getFollowedHyperlink() );
    return Map.copyOf( result );
  }

  /**
   * Slots the document leaves unset are skipped, so resolveThemeColorKey returns their normalized
   * name unchanged.
   */
  private static void putThemeColorMapping( Map<String, String> mappings, String source, Object target ) {
    if( target != null ) {
      mappings.put( source, normalizeThemeColorKey( target.toString() ) );
    }
  }

  /**
   * Resolves the word theme placeholder color names to the official theme color keys.
   */
  public String resolveThemeColorKey( String key ) {
    if( key == null ) {
      return null;
    }
    // Example: "Background1" normalizes to "bg1"; with a bg1 -> lt1 mapping the result is "lt1",
    // and without one it is "bg1". "Dark1" gives "dk1", which is never a mapping source and so is
    // returned as it is.
    String normalized = normalizeThemeColorKey( key );
    String mapped = themeColorMapping.get( normalized );
    return mapped == null ? normalized : mapped;
  }

  private static String normalizeThemeColorKey( String key ) {
    // Locale.ROOT keeps lowercasing independent of the default locale, so names containing "I"
    // match in every locale.
    switch( key.toLowerCase(Locale.ROOT) ) {
      case "dark1":
      case "dk1":
        return "dk1";
      case "light1":
      case "lt1":
        return "lt1";
      case "background1":
      case "bg1":
        return "bg1";
      case "text1":
      case "t1":
      case "tx1":
        return "tx1";
      case "dark2":
      case "dk2":
        return "dk2";
      case "light2":
      case "lt2":
        return "lt2";
      case "background2":
      case "bg2":
        return "bg2";
      case "text2":
      case "t2":
      case "tx2":
        return "tx2";
      case "hyperlink":
      case "hlink":
        return "hlink";
      case "followedhyperlink":
      case "folhlink":
        // The only result with mixed case; mixed-case input such as "folHlink" reaches this case
        // through the lowercased switch value.
        return "folHlink";
      default:
        // Unknown names are returned lowercased, so "Accent3" becomes "accent3" and matches the
        // mapping keys.
        return key.toLowerCase(Locale.ROOT);
    }
  }

  public int getDefaultTabStop() {
    return tabStop;
  }

  public String getListSeparator() {
    return listSeparator;
  }

  public boolean isGutterAtTop() {
    return gutterAtTop;
  }

  public boolean isPrintTwoOnOne() {
    return printTwoOnOne;
  }

  public boolean isMirrorMargins() {
    return mirrorMargins;
  }

  public boolean hasEmbeddedTrueFont() {
    return hasEmbeddedTrueFont;
  }

  public boolean isDoNotVertAlignInTxbx() {
    return doNotVertAlignInTxbx;
  }

  @Nullable
  public CTFtnProps getFootnoteProperties() {
    return footnoteProperties;
  }

  @Nullable
  public CTEdnProps getEndnoteProperties() {
    return endnoteProperties;
  }

  public CTLanguage getThemeFontLang() {
    return themeFontLang;
  }

  public boolean isAutoHyphenation() {
    return remainingSettings.autoHyphenation();
  }

  public boolean isDoNotHyphenateCaps() {
    return remainingSettings.doNotHyphenateCaps();
  }

  public int getHyphenationZone() {
    return remainingSettings.hyphenationZone();
  }

  public int getConsecutiveHyphenLimit() {
    return remainingSettings.consecutiveHyphenLimit();
  }

  public boolean isDisplayBackgroundShape() {
    return remainingSettings.displayBackgroundShape();
  }

  public boolean isUpdateFields() {
    return remainingSettings.updateFields();
  }

  public boolean isDocumentProtectionEnabled() {
    return remainingSettings.documentProtectionEnabled();
  }

  @Nullable
  public String getDocumentProtectionEditMode() {
    return remainingSettings.documentProtectionEditMode();
  }

  public boolean isWriteProtectionRecommended() {
    return remainingSettings.writeProtectionRecommended();
  }

  @Nonnull
  public Map<String, Boolean> getCompatibilityFlags() {
    return remainingSettings.compatibilityFlags();
  }

  @Nonnull
  public Map<String, String> getCompatibilitySettings() {
    return remainingSettings.compatibilitySettings();
  }

  @Nonnull
  public Set<String> getPresentSettingElements() {
    return remainingSettings.presentSettingElements();
  }
}
