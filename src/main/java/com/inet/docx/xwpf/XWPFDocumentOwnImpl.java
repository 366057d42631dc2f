/*
 * Extends the Apache POI Word document so that, after POI loads the package, it gathers more data
 * from the main document's relations. That data is diagram parts, embedded workbooks, embedded
 * font data, theme and theme overrides, comments, settings, header and footer parts, and the text
 * of elements marked xml:space="preserve". Style defaults are then derived from the settings and
 * the styles part. The stream is normalized before POI parses it. The base class's settings-backed
 * members are wrapped so they only run when a probe of the settings succeeds; otherwise getters
 * return fixed defaults and setters do nothing.
 */
package com.inet.docx.xwpf;

import com.inet.docx.document.RelationObject;
import com.inet.docx.document.elements.Comment;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.xwpf.usermodel.XWPFCommentData;
import com.inet.docx.xwpf.usermodel.XWPFDiagramData;
import com.inet.docx.xwpf.usermodel.XWPFDiagramDrawing;
import com.inet.docx.xwpf.usermodel.XWPFFontInformation;
import com.inet.docx.xwpf.usermodel.XWPFSettings;
import com.inet.docx.xwpf.usermodel.XWPFStyleDefaults;
import com.inet.docx.xwpf.usermodel.XWPFThemeData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ooxml.POIXMLFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocDefaults;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;

/**
 * Own Implementation of XWPFDocument
 *
 */
public class XWPFDocumentOwnImpl extends XWPFDocument {

  // theme XML is used to find the theme color.
  private XWPFThemeData theme;

  /**
   * Theme overrides keyed by a part name; getThemeOverrides returns a copy, never this map.
   */
  private HashMap<String, XWPFThemeData> themeOverrides;

  private XWPFStyleDefaults styleDefaults;

  /**
   * The document settings (settings.xml). A default instance is used if the package has no settings part.
   *
   */
  private XWPFSettings settings;
  /**
   * Tri-state: null means not yet probed. This explicit initializer runs after the super
   * constructor has loaded the document, so any value set by updateSetting during loading is reset
   * and the first getHasSetting call probes again.
   */
  private Boolean hasSetting = null;

  /**
   * Stays null when the document has no comments relation.
   */
  private ArrayList<Comment> comments;

  /**
   * Preserved texts keyed by part name for the main document, headers and footers, and by the
   * literal key "footnote" for footnotes.
   */
  private Map<String, ArrayList<String>> preserveTexts;

  /**
   * Header and footer parts by relationship id
   */
  private HashMap<String, XWPFHeaderFooter> headerFooters;

  /**
   * Created lazily on the first workbook relation, so it stays null when the document embeds none.
   */
  private HashMap<String, PackagePart> workbooks;
  /**
   * Maps a relation id to its diagram data or diagram drawing wrapper.
   */
  private Map<String, RelationObject> internalRelations;

  /**
   * Replaced as a whole when a font table relation is read; otherwise the empty map created in
   * read.
   */
  private Map<String, XWPFFontInformation> trueTypeFontInformations;

  /**
   * Constructs a XWPFDocument from a standard OPC Package
   *
   * @param is
   *            the package to open, not null
   * @throws IOException if the package cannot be read
   */
  public XWPFDocumentOwnImpl(InputStream is) throws IOException {
    // POI's constructor calls the overridden read and then onDocumentRead before this class's
    // field initializers run.
    super(StrictOoxmlNormalizer.normalize(is));
  }

  @Override
  protected void read(POIXMLFactory descriptor, Map<PackagePart, POIXMLDocumentPart> context) throws OpenXML4JException {
    // Must run first: it builds the relation parts walked below.
    super.read(descriptor, context);

    // Created here, not in field initializers, because read runs inside the super constructor;
    // initializers would run afterwards and wipe what was collected.
    preserveTexts = new HashMap<>();
    headerFooters = new HashMap<String, XWPFHeaderFooter>();
    internalRelations = new HashMap<String, RelationObject>();
    themeOverrides = new HashMap<String, XWPFThemeData>();
    trueTypeFontInformations = new HashMap<String, XWPFFontInformation>();
    // Walk all relations to see what we have
    List<POIXMLDocumentPart.RelationPart> rels = getRelationParts();
    // Only when a styles relation is seen are the style defaults read from getStyle after the
    // loop.
    boolean hasStylesPart = false;
    for (POIXMLDocumentPart.RelationPart rel : rels) {
      PackagePart part = rel.getDocumentPart().getPackagePart();
      PackageRelationship relationship = rel.getRelationship();
      String id = relationship.getId();
      Util.LOGGER.info("RELATION: - " + part.getPartName() + " " + id + " " + relationship.getTargetURI() + " " + relationship.getRelationshipType());
      // charts are not handled here
      if ("application/vnd.openxmlformats-officedocument.drawingml.chart+xml".equals(part.getContentType())) {
        continue;
      }

      // generating data elements
      if ("application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml".equals(part.getContentType())) {
        // Diagram parts are matched by content type before relation type and keyed by relation id.
        internalRelations.put(id, new XWPFDiagramData(part));
        continue;
      }
      if ("application/vnd.ms-office.drawingml.diagramDrawing+xml".equals(part.getContentType())) {
        internalRelations.put(id, new XWPFDiagramDrawing(part));
        continue;
      }
      if (XWPFRelation.WORKBOOK.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        if (workbooks == null) {
          workbooks = new HashMap<String, PackagePart>();
        }
        workbooks.put(id, part);
      } else if (XWPFRelation.FONT_TABLE.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        // The font table's own relationships part is looked up by a fixed name and may be null if
        // the package has none.
        PackagePart fontTableRelations = this.getPackagePartByName("/word/_rels/fontTable.xml.rels");
        trueTypeFontInformations = XWPFFontInformation.readFontInformations(part, fontTableRelations);
        for (Map.Entry<String, XWPFFontInformation> entry : trueTypeFontInformations.entrySet()) {
          XWPFFontInformation fontInformation = entry.getValue();
          // Each target file name is resolved to a package part; names with no matching part are
          // skipped, so a font may end up with only some of its data attached.
          for (Map.Entry<Integer, String> targetEntry : fontInformation.getTargetFileNames().entrySet()) {
            PackagePart fontPart = this.getPackagePartByName(targetEntry.getValue());
            if (fontPart != null) {
              fontInformation.setFontData(targetEntry.getKey(), fontPart);
            }
          }
        }
      } else if (XWPFRelation.THEME.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        // If several theme relations exist, the last one read wins.
        theme = new XWPFThemeData(part);
      } else if (rel.getRelationship().getRelationshipType().endsWith("/themeOverride")) {
        // readOverride may return null, in which case nothing is stored; a stored override is
        // keyed by the main document part name.
        XWPFThemeData override = XWPFThemeData.readOverride(part);
        if (override != null) {
          themeOverrides.put(getPackagePart().getPartName().toString(), override);
        }
      } else if (XWPFRelation.COMMENT.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        comments = new XWPFCommentData(part, this).getComments();
      } else if (XWPFRelation.SETTINGS.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        settings = new XWPFSettings(part);
      } else if (XWPFRelation.HEADER.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        // Header and footer parts are keyed by relation id for getHeaderFooter, while their
        // preserved texts are keyed by part name.
        headerFooters.put(id, (XWPFHeaderFooter) rel.getDocumentPart());
        preserveTexts.put(part.getPartName().toString(), getPreserveTexts(part));
      } else if (XWPFRelation.FOOTER.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        headerFooters.put(id, (XWPFHeaderFooter) rel.getDocumentPart());
        preserveTexts.put(part.getPartName().toString(), getPreserveTexts(part));
      } else if (XWPFRelation.FOOTNOTE.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        // Every footnote relation writes the same key, so a later one replaces an earlier one.
        preserveTexts.put("footnote", getPreserveTexts(part));
      } else if (XWPFRelation.STYLES.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        // Only flagged here; the styles are read after the loop so that settings are known first.
        hasStylesPart = true;
      } else if (XWPFRelation.WEB_SETTINGS.getRelation().equals(rel.getRelationship().getRelationshipType())) {
        // web settings are ignored
      } else {
        // Any relation type not matched above is logged and otherwise ignored.
        Util.LOGGER.warn("RELATION not supported: - " + part.getPartName() + " " + id + " " + relationship.getTargetURI() + " " + relationship.getRelationshipType());
      }
    }
    // Scans the whole package after the loop, so overrides owned by other parts are added and
    // same-key entries from the loop are replaced.
    readThemeOverrides();

    // A default settings object is supplied so the settings lookups below never see null.
    if (settings == null) {
      settings = new XWPFSettings();
    }
    try {
      if (!hasStylesPart) {
        // Without a styles part, defaults come only from the theme font language; return leaves
        // read early.
        styleDefaults = new XWPFStyleDefaults(null, null, settings.getThemeFontLang(), false);
        return;
      }

      // Read style defaults
      CTStyles style = getStyle();
      CTDocDefaults docDefaults = style.getDocDefaults();
      // Document defaults are used if either run or paragraph defaults exist; the last argument is
      // true only when run defaults are present.
      if ((docDefaults != null) && ((docDefaults.getRPrDefault() != null) || (docDefaults.getPPrDefault() != null))) {
        styleDefaults = new XWPFStyleDefaults(docDefaults.getRPrDefault() == null ? null : docDefaults.getRPrDefault().getRPr(),
                                              docDefaults.getPPrDefault() == null ? null : docDefaults.getPPrDefault().getPPr(), settings.getThemeFontLang(),
                                              docDefaults.getRPrDefault() != null);
      } else {
        // Fallback when styles.xml has no usable document defaults: the first listed style
        // supplies run and paragraph properties; an empty list gives null properties.
        List<CTStyle> styleList = style.getStyleList();
        if (styleList != null && styleList.size() > 0) {
          CTStyle firstStyle = styleList.get(0);
          styleDefaults = new XWPFStyleDefaults(firstStyle.getRPr(), firstStyle.getPPr(), settings.getThemeFontLang(), false);
        } else {
          styleDefaults = new XWPFStyleDefaults(null, null, settings.getThemeFontLang(), false);
        }
      }
    } catch (Exception ex) {
      // Any failure is only logged, leaving styleDefaults null if it was not yet assigned.
      Util.LOGGER.warn(ex);
    }

  }

  /**
   * Linear scan comparing full part names; returns null when no part matches.
   */
  private PackagePart getPackagePartByName(String name) throws InvalidFormatException {
    ArrayList<PackagePart> parts = this.getPackage().getParts();
    for (PackagePart part : parts) {
      if (name.equals(part.getPartName().getName())) {
        return part;
      }
    }
    return null;
  }

  /**
   * getEvenAndOddHeadings is used as a probe: any exception it throws is taken as missing settings
   * data.
   */
  private void updateSetting() {
    try {
      super.getEvenAndOddHeadings(); // test setting entries
      hasSetting = Boolean.TRUE;
    } catch (Exception ex) { // no setting data is available
      hasSetting = Boolean.FALSE;
      Util.LOGGER.warn("No setting data available ");
    }
  }

  /**
   * Probes lazily on first use and caches the result.
   */
  public boolean getHasSetting() {
    if (hasSetting == null) {
      updateSetting();
    }
    return hasSetting;
  }

  /**
   * Like every wrapper below, it delegates to the base class only when settings are present;
   * otherwise getters return false and setters do nothing.
   */
  public boolean isEnforcedProtection() {
    if (getHasSetting()) {
      return super.isEnforcedProtection();
    }
    return false;
  }

  public boolean isEnforcedReadonlyProtection() {
    if (getHasSetting()) {
      return super.isEnforcedReadonlyProtection();
    }
    return false;
  }

  public boolean isEnforcedFillingFormsProtection() {
    if (getHasSetting()) {
      return super.isEnforcedFillingFormsProtection();
    }
    return false;
  }

  public boolean isEnforcedCommentsProtection() {
    if (getHasSetting()) {
      return super.isEnforcedCommentsProtection();
    }
    return false;
  }

  public boolean isEnforcedTrackedChangesProtection() {
    if (getHasSetting()) {
      return super.isEnforcedTrackedChangesProtection();
    }
    return false;
  }

  public boolean isEnforcedUpdateFields() {
    if (getHasSetting()) {
      return super.isEnforcedUpdateFields();
    }
    return false;
  }

  public void enforceReadonlyProtection() {
    if (getHasSetting()) {
      super.enforceReadonlyProtection();
    }
  }

  public void enforceReadonlyProtection(String password, HashAlgorithm hashAlgo) {
    if (getHasSetting()) {
      super.enforceReadonlyProtection(password, hashAlgo);
    }
  }

  public void enforceFillingFormsProtection() {
    if (getHasSetting()) {
      super.enforceFillingFormsProtection();
    }
  }

  public void enforceFillingFormsProtection(String password, HashAlgorithm hashAlgo) {
    if (getHasSetting()) {
      super.enforceFillingFormsProtection(password, hashAlgo);
    }
  }

  public void enforceCommentsProtection() {
    if (getHasSetting()) {
      super.enforceCommentsProtection();
    }
  }

  public void enforceCommentsProtection(String password, HashAlgorithm hashAlgo) {
    if (getHasSetting()) {
      super.enforceCommentsProtection(password, hashAlgo);
    }
  }

  public void enforceTrackedChangesProtection() {
    if (getHasSetting()) {
      super.enforceTrackedChangesProtection();
    }
  }

  public void enforceTrackedChangesProtection(String password, HashAlgorithm hashAlgo) {
    if (getHasSetting()) {
      super.enforceTrackedChangesProtection(password, hashAlgo);
    }
  }

  public boolean validateProtectionPassword(String password) {
    if (getHasSetting()) {
      return super.validateProtectionPassword(password);
    }
    return false;
  }

  public void removeProtectionEnforcement() {
    if (getHasSetting()) {
      super.removeProtectionEnforcement();
    }
  }

  public void enforceUpdateFields() {
    if (getHasSetting()) {
      super.enforceUpdateFields();
    }
  }

  public boolean isTrackRevisions() {
    if (getHasSetting()) {
      return super.isTrackRevisions();
    }
    return false;
  }

  public void setTrackRevisions(boolean enable) {
    if (getHasSetting()) {
      super.setTrackRevisions(enable);
    }
  }

  /**
   * Without settings, 1 is returned rather than the base class value.
   */
  public long getZoomPercent() {
    if (getHasSetting()) {
      return super.getZoomPercent();
    }
    return 1l;
  }

  public void setZoomPercent(long zoomPercent) {
    if (getHasSetting()) {
      super.setZoomPercent(zoomPercent);
    }
  }

  public boolean getEvenAndOddHeadings() {
    if (getHasSetting()) {
      return super.getEvenAndOddHeadings();
    }
    return false;
  }

  public void setEvenAndOddHeadings(boolean enable) {
    if (getHasSetting()) {
      super.setEvenAndOddHeadings(enable);
    }
  }

  public boolean getMirrorMargins() {
    if (getHasSetting()) {
      return super.getMirrorMargins();
    }
    return false;
  }

  public void setMirrorMargins(boolean enable) {
    if (getHasSetting()) {
      super.setMirrorMargins(enable);
    }
  }

  /**
   * Returns the live map, so callers' changes affect this document.
   */
  public Map<String, ArrayList<String>> getPreserveTexts() {
    return preserveTexts;
  }

  @Override
  protected void onDocumentCreate() {
    super.onDocumentCreate();
    // Probes the settings for a newly created document as well.
    updateSetting();
  }

  @Override
  protected void onDocumentRead() throws IOException {
    PackagePart part = this.getPackagePart();
    // Runs before the base class reads the body and relies on read having already created
    // preserveTexts.
    preserveTexts.put(part.getPartName().toString(), getPreserveTexts(part));
    super.onDocumentRead();
    updateSetting();
  }

  public Map<String, RelationObject> getInternalRelations() {
    return internalRelations;
  }

  public XWPFStyleDefaults getStyleDefaults() {
    return styleDefaults;
  }

  /**
   * Returns the live key set of the header and footer map.
   */
  public Set<String> getHeaderFooterKeys() {
    return headerFooters.keySet();
  }

  public XWPFHeaderFooter getHeaderFooter(String key) {
    return headerFooters.get(key);
  }

  /**
   * Null when no workbook relation was found.
   */
  public HashMap<String, PackagePart> getWorkbooks() {
    return workbooks;
  }

  public XWPFThemeData getThemeData() {
    return theme;
  }

  /**
   * Skips relationship parts and looks at every themeOverride relation of every other part. One
   * bad relation is logged and skipped; a failure listing relationships abandons the rest of the
   * scan. When a part owns several overrides, the last non-null one is kept under that part's
   * name.
   */
  private void readThemeOverrides() {
    try {
      for (PackagePart part : getPackage().getParts()) {
        if (part.isRelationshipPart()) {
          continue;
        }
        for (PackageRelationship relationship : part.getRelationships()) {
          if (!relationship.getRelationshipType().endsWith("/themeOverride")) {
            continue;
          }
          try {
            PackagePart target = part.getRelatedPart(relationship);
            XWPFThemeData override = XWPFThemeData.readOverride(target);
            if (override != null) {
              themeOverrides.put(part.getPartName().toString(), override);
            }
          } catch (Exception exception) {
            Util.LOGGER.warn("Ignoring unavailable DrawingML theme override for " + part.getPartName() + ": " + exception.getMessage());
          }
        }
      }
    } catch (InvalidFormatException exception) {
      Util.LOGGER.warn("Ignoring malformed DrawingML theme override relationships: " + exception.getMessage());
    }
  }

  public HashMap<String, XWPFThemeData> getThemeOverrides() {
    return new HashMap<String, XWPFThemeData>(themeOverrides);
  }

  public ArrayList<Comment> getCommentsInternal() {
    return comments;
  }

  public XWPFSettings getDocumentSettings() {
    return settings;
  }

  public Map<String, XWPFFontInformation> getEmbeddedFontInformations() {
    return trueTypeFontInformations;
  }

  /**
   * Reads the part as UTF-8, one char at a time. The buffer is cleared at each '>' unless it holds
   * xml:space="preserve"; then the text grows until the next '<'. The search for '>' starts at
   * index 25, where '>' sits in <w:t xml:space="preserve">. Example: <w:t xml:space="preserve"> a
   * b </w:t> buffers up to the '<' of the end tag, finds '>' at 25 and adds " a b ". Read errors
   * are logged and the texts found so far are returned.
   */
  private static ArrayList<String> getPreserveTexts(PackagePart part) {
    ArrayList<String> preserveText = new ArrayList<String>();
    try (InputStream is = part.getInputStream(); InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
      StringBuilder strBuf = new StringBuilder();
      int ch;
      while ((ch = isr.read()) != -1) {
        strBuf.append((char) ch);
        if (ch == '<' && strBuf.length() > 1 && strBuf.charAt(0) == '<') {
          for (int i = 25; i < strBuf.length(); i++) {
            if (strBuf.charAt(i) == '>') {
              String strTemp = strBuf.substring(i + 1, strBuf.length() - 1);
              preserveText.add(strTemp);
              break;
            }
          }
          strBuf.setLength(0);
        } else if (ch == '>' && strBuf.indexOf("xml:space=\"preserve\"") == -1) {
          strBuf.setLength(0);
        }
      }
    } catch (Exception ex) {
      Util.LOGGER.error(ex);
    }
    return preserveText;
  }

}
