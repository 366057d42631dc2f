package com.inet.docx.document;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.PageBackground;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.NumberingLevel;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.style.Style;
import com.inet.docx.document.elements.style.StyleTable;
import com.inet.docx.document.elements.style.TextFrame;
import com.inet.docx.document.elements.style.TextStrikeStyle;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.Footnote;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.ParagraphFactory;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.table.TableFactory;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;
import com.inet.docx.xwpf.usermodel.XWPFFontInformation;
import com.inet.docx.xwpf.usermodel.XWPFStyleDefaults;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.drawingml.x2006.main.CTObjectStyleDefaults;
import org.openxmlformats.schemas.drawingml.x2006.main.CTStyleMatrix;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBackground;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;

/**
 * This class contains document properties
 */
public class DocumentProperties {
  /**
   * the name of the default header or footer
   */
  public static final String DEFAULT_HEADER_OR_FOOTER = "DEFAULT_HEADER_FOOTER";

  /**
   * the name of the paragraph/run style which represents the default for missing doc font
   */
  public static final String DEFAULT_FONT_STYLE = "DEFAULT_FONT_STYLE";

  /**
   * the name of the default paragraph style
   */
  public static final String NORMAL_FONT_STYLE = "Normal";

  @javax.annotation.Nonnull
  private XWPFStyleDefaults styleDefaults;
  private HashMap<String, Style> usedStyles = new HashMap<>();
  private final Set<String> resolvingStyles = new HashSet<>();
  private Map<String, NumberingLevel> numberingLevels = Map.of();
  private final DocumentRenderResources renderResources = new DocumentRenderResources();
  private PageBackground pageBackground = new PageBackground();
  private PageProperties defaultDocumentPageProperties;

  private ArrayList<com.inet.docx.document.elements.Comment> comments;
  private XWPFStyles availableStyles;
  private HashMap<String, com.inet.docx.document.elements.HeaderFooter> headers = new HashMap<>();
  private HashMap<String, com.inet.docx.document.elements.HeaderFooter> footers = new HashMap<>();
  private HashMap<String, Color> themeColors = new HashMap<>();
  private Integer pageNumberStart;
  private RenderFont defaultRenderFont;
  private ParagraphAndRunStyle defaultStyleFont;

  private ArrayList<Field> fields = new ArrayList<>();
  private HashMap<String, ParagraphData> bookmarks = new HashMap<>();
  private HashMap<Field.FieldNames, Object> documentProps = new HashMap<>();
  private HashMap<java.math.BigInteger, Footnote> footnotes = new HashMap<>();
  private HashMap<java.math.BigInteger, Footnote> endnotes = new HashMap<>();
  private static final double DEFAULT_FOOTNOTE_SEPARATOR_GAP = 240d;
  private static final double DIRECT_FOOTNOTE_SEPARATOR_GAP = 100d;
  private double footnoteSeparatorGap = DEFAULT_FOOTNOTE_SEPARATOR_GAP;

  private Map<String, XWPFFontInformation> embeddedFontInformations;
  private boolean useOddAndEvenParts;
  private Set<String> fontNames;
  private HashMap<String, org.apache.poi.openxml4j.opc.PackagePart> workbookReferences;
  private Map<String, com.inet.docx.document.RelationObject> relationObjects;
  private String normalStyleId = NORMAL_FONT_STYLE;
  private Map<String, ArrayList<String>> preserveTexts;
  private List<String> currentPreserveTexts;
  private String currentPartName;
  private com.inet.docx.xwpf.usermodel.XWPFSettings settings;
  private DocumentMetadata metadata;
  private FontResolutionOptions fontResolutionOptions;
  private com.inet.docx.xwpf.usermodel.XWPFThemeData themeData;
  private CTStyleMatrix themeFormatScheme;
  private CTObjectStyleDefaults themeObjectDefaults;
  private List<Map<String, Color>> extraThemeColorSchemes = List.of();
  private Map<String, com.inet.docx.xwpf.usermodel.XWPFThemeData> partThemeOverrides = Map.of();
  private Map<String, HashMap<String, Color>> partThemeColorOverrides = Map.of();

  /**
   * Constructs the properties object from the given docx document with auto detected default font
   *
   * @param doc
   *          the document to get the properties from
   */
  public DocumentProperties(com.inet.docx.xwpf.XWPFDocumentOwnImpl doc) {
    this(doc, FontResolutionOptions.getDefault());
  }

  /**
   * Constructs the properties object from the given docx document.
   *
   * @param doc
   *          the document to get the properties from
   * @param fontResolutionOptions
   *          the configured font settings
   */
  public DocumentProperties(@javax.annotation.Nonnull com.inet.docx.xwpf.XWPFDocumentOwnImpl doc,
                            @javax.annotation.Nonnull FontResolutionOptions fontResolutionOptions) {
    // The font options are read first: the layout calls further down depend on them.
    this.fontResolutionOptions = DocumentFontSubstitutions.read(
        Objects.requireNonNull(doc, "doc"),
        Objects.requireNonNull(fontResolutionOptions, "fontResolutionOptions"));
    this.currentPartName = doc.getPackagePart().getPartName().toString();
    // Copied into an unmodifiable map, so later changes to the document's map do not reach this
    // object.
    this.embeddedFontInformations = Collections.unmodifiableMap(new HashMap<>(doc.getEmbeddedFontInformations()));
    this.useOddAndEvenParts = doc.getEvenAndOddHeadings();
    this.metadata = DocumentMetadataReader.read(doc.getProperties());

    org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1 document = doc.getDocument();
    CTBackground bg = document.getBackground();
    if (bg != null) {
      pageBackground = new PageBackground(bg);
    }

    POIXMLProperties.CoreProperties cp = doc.getProperties().getCoreProperties();
    documentProps.put(Field.FieldNames.CREATEDATE, cp.getCreated());
    documentProps.put(Field.FieldNames.PRINTDATE, cp.getLastPrinted());
    documentProps.put(Field.FieldNames.SAVEDATE, cp.getModified());
    documentProps.put(Field.FieldNames.LASTSAVEDBY, cp.getLastModifiedByUser());
    documentProps.put(Field.FieldNames.TITLE, cp.getTitle());
    documentProps.put(Field.FieldNames.AUTHOR, cp.getCreator());
    documentProps.put(Field.FieldNames.SUBJECT, cp.getSubject());
    documentProps.put(Field.FieldNames.REVNUM, cp.getRevision());
    documentProps.put(Field.FieldNames.COMMENTS, cp.getDescription());
    documentProps.put(Field.FieldNames.KEYWORDS, cp.getKeywords());

    //also known as the app property
    POIXMLProperties.ExtendedProperties ep = doc.getProperties().getExtendedProperties();
    documentProps.put(Field.FieldNames.NUMPAGES, ep.getPages());
    documentProps.put(Field.FieldNames.TEMPLATE, ep.getTemplate());
    documentProps.put(Field.FieldNames.APPLICATION, ep.getApplication());
    documentProps.put(Field.FieldNames.APPVERSION, ep.getAppVersion());
    documentProps.put(Field.FieldNames.NUMWORDS, ep.getWords());
    documentProps.put(Field.FieldNames.NUMCHARS, ep.getCharacters());

    Util.LOGGER.info(documentProps.get(Field.FieldNames.APPLICATION) + " " + documentProps.get(Field.FieldNames.APPVERSION) + " pages " + documentProps.get(Field.FieldNames.NUMPAGES));

    this.workbookReferences = doc.getWorkbooks();
    XWPFStyleDefaults defaults = doc.getStyleDefaults();
    if (defaults == null) {
      styleDefaults = XWPFStyleDefaults.getDefaultInstance();
    } else {
      styleDefaults = defaults;
    }
    // The settings must exist before the theme colors below, because they drive the color key
    // mapping.
    settings = doc.getDocumentSettings();
    if (settings == null) {
      settings = new com.inet.docx.xwpf.usermodel.XWPFSettings(); // use specification default
    }
    com.inet.docx.xwpf.usermodel.XWPFThemeData theme = doc.getThemeData();
    themeData = theme;
    // Map.copyOf throws if the document reports a null key or value.
    partThemeOverrides = Map.copyOf(doc.getThemeOverrides());
    partThemeColorOverrides = createPartThemeColorOverrides(partThemeOverrides, settings);
    if (theme != null) {
      themeColors = createMappedThemeColors(theme.getThemeColors(), settings);
      themeFormatScheme = theme.getFormatScheme();
      themeObjectDefaults = theme.getObjectDefaults();
      extraThemeColorSchemes = theme.getExtraColorSchemes();
      styleDefaults.handleThemeSettings(theme);
      fontNames = new HashSet<>(theme.getFontNames());
    } else {
      themeColors = createMappedThemeColors(com.inet.docx.xwpf.usermodel.XWPFThemeData.getDefaultThemeColors(), settings);
      fontNames = new HashSet<>();
    }
    // Fonts from override parts are added as well, so getCaseSensitiveFontName also finds them.
    for (com.inet.docx.xwpf.usermodel.XWPFThemeData override : partThemeOverrides.values()) {
      if (override.hasFontScheme()) {
        fontNames.addAll(override.getFontNames());
      }
    }
    // Re-applies the font scheme for the part set in the constructor. This replaces the
    // handleThemeSettings call above once an override for the main part has a font scheme.
    applyActiveThemeFontScheme();

    CTBody body = document.getBody();
    CTSectPr pageSection = body.getSectPr();
    if (pageSection != null) {
      CTPageNumber pn = pageSection.getPgNumType();
      if (pn != null) {
        if (pn.getStart() != null) {
          pageNumberStart = pn.getStart().intValue();
        }
      }
      defaultDocumentPageProperties = new PageProperties(pageSection, this);
    } else {
      // The width 12240 and height 15840 are 8.5 and 11 times the 1440 used for each margin.
      defaultDocumentPageProperties = new PageProperties(12240, 15840, new java.awt.Insets(1440, 1440, 1440, 1440));
    }
    availableStyles = doc.getStyles();
    // Must come before getDefaultStyleFont and the notes below: both read the default style built
    // here.
    setStyleDefaults();

    setNumbering(doc.getNumbering());

    ParagraphAndRunStyle defaultFont = getDefaultStyleFont();

    java.util.SequencedCollection<String> defaultFontName = defaultFont.getFontNames();
    if (defaultFontName == null) {
      defaultFontName = java.util.List.of(resolvePhysicalFontNameForLayout(null));
    }

    defaultRenderFont = new RenderFont(defaultFontName, defaultFont.getFontSize().floatValue(), defaultFont.getFontStyle(), null, false, false,
                                       false, 0, 1f, 0);
    //pre init default font
    getLayouter(defaultRenderFont);
    comments = doc.getCommentsInternal();
    preserveTexts = doc.getPreserveTexts();

    // Each note collection is read under its own part name. The scope restores the previous part
    // afterwards.
    try (PartScope ignored = enterPart("footnote")) {
      readNotes(doc.getFootnotes(), footnotes, false);
    }
    try (PartScope ignored = enterPart("endnote")) {
      readNotes(doc.getEndnotes(), endnotes, true);
    }
    setCurrentPartName(doc.getPackagePart().getPartName().toString());

    this.relationObjects = doc.getInternalRelations();
  }

  public String getCurrentPartName() {
    return currentPartName;
  }

  public @javax.annotation.Nonnull FontResolutionOptions getFontResolutionOptions() {
    return fontResolutionOptions;
  }

  public void setCurrentPartName(String currentPartName) {
    this.currentPartName = currentPartName;
    // Switching parts also switches the preserve-text list and the theme fonts, so every part
    // change must go through this setter.
    currentPreserveTexts = preserveTexts.get(currentPartName);
    applyActiveThemeFontScheme();
  }

  /**
   * Use with try-with-resources. Closing the returned scope restores the part that was current
   * before this call.
   */
  PartScope enterPart(String partName) {
    String previousPartName = currentPartName;
    setCurrentPartName(partName);
    return new PartScope(this, previousPartName);
  }

  static final class PartScope implements AutoCloseable {

    private final DocumentProperties properties;
    private final String previousPartName;
    private boolean closed;

    private PartScope(DocumentProperties properties, String previousPartName) {
      this.properties = properties;
      this.previousPartName = previousPartName;
    }

    @Override
    public void close() {
      // Restores only once. A second close would otherwise overwrite a part that was set after the
      // first close.
      if (!closed) {
        closed = true;
        properties.setCurrentPartName(previousPartName);
      }
    }
  }

  /**
   * Clears the theme font settings first, so the previous part's override cannot leak into the new
   * part. An override that has no font scheme falls back to the document theme. When there is no
   * theme at all, the settings stay cleared.
   */
  private void applyActiveThemeFontScheme() {
    styleDefaults.clearThemeSettings();
    com.inet.docx.xwpf.usermodel.XWPFThemeData activeTheme = currentPartName == null ? null : partThemeOverrides.get(currentPartName);
    if (activeTheme == null || !activeTheme.hasFontScheme()) {
      activeTheme = themeData;
    }
    if (activeTheme != null) {
      styleDefaults.handleThemeSettings(activeTheme);
    }
  }

  /**
   * Each preserved text is consumed when it matches, so the same source text is handed out once
   * per occurrence. The removal changes the list held in preserveTexts, so entering the same part
   * again does not bring consumed entries back.
   */
  public String checkPreserveText(String input) {
    if (currentPreserveTexts == null || currentPreserveTexts.isEmpty()) {
      return input;
    }
    // the complete text must match
    int index = currentPreserveTexts.indexOf(input);
    if (index > -1) {
      currentPreserveTexts.remove(index);
      return input;
    }

    // ignore leading and trailing spaces, use the complete source text
    for (int i = 0, len = currentPreserveTexts.size(); i < len; i++) {
      String str = currentPreserveTexts.get(i);
      if (input.equals(str.trim())) {
        currentPreserveTexts.remove(i);
        return str;
      }
    }

    return input;
  }

  /**
   * Get a RelationObject for given id from xml namespace
   *
   * @param key
   *          the id of the relation in the document
   * @param finalBounds
   *          the visual bounds [to scale on]
   * @return the found RelationObject or <code>null</code>
   */
  public RelationObject getRelation(String key, Rectangle2D finalBounds) {
    RelationObject relObj = this.relationObjects.get(key);
    if (relObj == null) {
      Util.LOGGER.warn("Could not found the docx element with key " + key);
      return null;
    }
    // The same cached object is returned for a key, and init is rerun on it with the new bounds on
    // every lookup.
    relObj.init(this, finalBounds);
    return relObj;
  }

  /**
   * Get the POI instance of the worksheet by relation id.
   *
   * @param refId
   *          the relation id
   * @return the POI instance or <code>null</code>
   */
  public PackagePart getWorkbookReference(String refId) {
    if (workbookReferences == null) {
      return null;
    }
    return workbookReferences.get(refId);
  }

  /**
   * Find the case-sensitive font name for a font name.
   *
   * @param fontName
   *          the font name
   * @return the case sensitive name, that name if no font was found
   */
  public String getCaseSensitiveFontName(String fontName) {
    // The first case-insensitive match wins, found by a linear scan over fontNames.
    for (String name : fontNames) {
      if (name.equalsIgnoreCase(fontName)) {
        return name;
      }
    }
    return fontName;
  }

  private void readFootnotes(List<org.apache.poi.xwpf.usermodel.XWPFFootnote> footnoteList) {
    readNotes(footnoteList, footnotes, false);
  }

  /**
   * Display numbers start at 1 and grow only for notes that are actually stored. For a separator,
   * a continuation separator and the notes with ids 2 and 3, the display ids are 1 and 2. A
   * missing type counts as a normal note. Only footnote separators are inspected for the gap, and
   * endnote separators are skipped.
   */
  private void readNotes(List<? extends org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote> noteList, Map<java.math.BigInteger, Footnote> destination, boolean endnote) {
    int index = 1;
    for (org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote note : noteList) {
      java.math.BigInteger id = note.getId();
      org.openxmlformats.schemas.wordprocessingml.x2006.main.STFtnEdn.Enum noteType = note.getCTFtnEdn().getType();
      if (!endnote && noteType == org.openxmlformats.schemas.wordprocessingml.x2006.main.STFtnEdn.SEPARATOR) {
        readFootnoteSeparatorGap(note);
        continue;
      }
      if (noteType != org.openxmlformats.schemas.wordprocessingml.x2006.main.STFtnEdn.NORMAL && noteType != null) {
        continue;
      }
      List<org.apache.poi.xwpf.usermodel.IBodyElement> bodyEles = note.getBodyElements();
      Footnote noteData = new Footnote(index++, List.of(), endnote);
      // The note is registered before its content is read, so the content can already find its own
      // id.
      destination.put(id, noteData);
      for (org.apache.poi.xwpf.usermodel.IBodyElement bodyEle : bodyEles) {
        if (bodyEle instanceof org.apache.poi.xwpf.usermodel.XWPFParagraph) {
          noteData.addContent(ParagraphFactory.readParagraph(this, (org.apache.poi.xwpf.usermodel.XWPFParagraph) bodyEle, false, getDefaultStyleFont()));
        } else if (bodyEle instanceof XWPFTable) {
          noteData.addContent(TableFactory.readTable((XWPFTable) bodyEle, this));
        }
      }
    }
  }

  /**
   * Only the first separator paragraph whose line spacing is exactly 240 decides the result. With
   * an auto or absent line rule the gap becomes DIRECT_FOOTNOTE_SEPARATOR_GAP. Any other rule
   * keeps the default, and the search stops either way.
   */
  private void readFootnoteSeparatorGap(org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote note) {
    for (org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph : note.getParagraphs()) {
      CTPPr properties = paragraph.getCTP().getPPr();
      if (properties != null && properties.isSetSpacing() && properties.getSpacing().isSetLine()
        && Util.getInt(properties.getSpacing().getLine()) == 240) {
        if (!properties.getSpacing().isSetLineRule() || properties.getSpacing().getLineRule() == STLineSpacingRule.AUTO) {
          footnoteSeparatorGap = DIRECT_FOOTNOTE_SEPARATOR_GAP;
        }
        return;
      }
    }
  }

  /**
   * Returns the gap of the document footnote separator.
   *
   * @return the separator gap
   */
  public double getFootnoteSeparatorGap() {
    return footnoteSeparatorGap;
  }

  /**
   * Get the footnote with given id.
   *
   * @param id
   *          the footnote id
   * @return the content of the footnote
   */
  public @javax.annotation.Nullable Footnote getFootnoteData(java.math.BigInteger id) {
    return footnotes.get(id);
  }

  /**
   * Get the endnote with given id.
   *
   * @param id
   *          the endnote id
   * @return the content of the endnote
   */
  public @javax.annotation.Nullable Footnote getEndnoteData(java.math.BigInteger id) {
    return endnotes.get(id);
  }

  /**
   * Returns all endnotes sorted by displayed id.
   *
   * @return the endnotes, never {@code null}
   */
  public List<Footnote> getEndnotes() {
    // Returns a new list sorted by display id, not by note id.
    return endnotes.values().stream()
            .sorted(Comparator.comparingInt(Footnote::getFootnoteDisplayId))
            .toList();
  }

  /**
   * Resolves the {@code Field.FieldNames} values.
   *
   * @param key
   *          the name
   * @return the associated content
   */
  public Object getValue(Field.FieldNames key) {
    return documentProps.get(key);
  }

  void setLayoutPageCount(int pageCount) {
    // Replaces the page count from the extended properties with the count produced by layout.
    documentProps.put(Field.FieldNames.NUMPAGES, pageCount);
  }

  boolean hasPaginationDependentFields() {
    // Any registered variable field counts, whatever its type.
    return !fields.isEmpty();
  }

  /**
   * Resolves a document metadata value by name.
   *
   * @param name
   *          the property name
   * @return the value, or {@code null}
   */
  public @Nullable Object getDocumentPropertyValue(@javax.annotation.Nonnull String name) {
    return metadata.getPropertyValue(name);
  }

  public void registerVariableField(Field field) {
    fields.add(field);
  }

  public void registerBookmark(String key, ParagraphData referencedParagraph) {
    bookmarks.put(key, referencedParagraph);
  }

  public Integer getPageNumberStart() {
    return pageNumberStart;
  }

  /**
   * Get the page background
   *
   * @return the background
   */
  public PageBackground getPageBackground() {
    // When the background has an image key, each call builds a new background with the image data
    // looked up at that moment.
    String bgKey = pageBackground.getImageKey();
    if (bgKey != null) {
      return new PageBackground(pageBackground, getImageData(bgKey));
    }
    return pageBackground;
  }

  /**
   * Handle the given keys to get the font string from theme font settings.
   *
   * @param fontKey
   *          the font key
   * @return the font name
   */
  public String handleFontKeys(String fontKey) {
    // Only the minor and major Latin keys are resolved. They come from the active part's theme,
    // and any other key is returned unchanged.
    if (fontKey.equals("+mn-lt")) {
      return this.styleDefaults.getMinorLatinThemeFont();
    } else if (fontKey.equals("+mj-lt")) {
      return this.styleDefaults.getMajorLatinThemeFont();
    }
    return fontKey;
  }

  /**
   * Get the theme color associated to the given color name, this includes source-part-scoped overrides.
   *
   * @param key
   *          the key name
   * @return the color, or <code>null</code> if not found
   */
  public Color getThemeColor(String key) {
    // The override is applied per key. A color missing from the current part's override still
    // resolves from the document theme colors.
    HashMap<String, Color> override = partThemeColorOverrides.get(currentPartName);
    Color color = override == null ? null : override.get(key);
    return color == null ? themeColors.get(key) : color;
  }

  /**
   * Creates immutable descendant color overrides while excluding no-{@code a:clrScheme} format-only parts.
   */
  private static Map<String, HashMap<String, Color>> createPartThemeColorOverrides(
          Map<String, com.inet.docx.xwpf.usermodel.XWPFThemeData> overrides, com.inet.docx.xwpf.usermodel.XWPFSettings documentSettings) {
    // Only overrides that have their own color scheme are kept. Format-only overrides therefore
    // fall through to the document colors in getThemeColor.
    HashMap<String, HashMap<String, Color>> result = new HashMap<>();
    for (Map.Entry<String, com.inet.docx.xwpf.usermodel.XWPFThemeData> entry : overrides.entrySet()) {
      if (entry.getValue().hasColorScheme()) {
        result.put(entry.getKey(), createMappedThemeColors(entry.getValue().getThemeColors(), documentSettings));
      }
    }
    return Map.copyOf(result);
  }

  private static HashMap<String, Color> createMappedThemeColors(HashMap<String, Color> source,
      com.inet.docx.xwpf.usermodel.XWPFSettings documentSettings) {
    HashMap<String, Color> result = new HashMap<>(source);
    putMappedThemeColor(result, source, documentSettings, "bg1", "background1");
    putMappedThemeColor(result, source, documentSettings, "tx1", "text1", "t1");
    putMappedThemeColor(result, source, documentSettings, "bg2", "background2");
    putMappedThemeColor(result, source, documentSettings, "tx2", "text2", "t2");
    putMappedThemeColor(result, source, documentSettings, "accent1");
    putMappedThemeColor(result, source, documentSettings, "accent2");
    putMappedThemeColor(result, source, documentSettings, "accent3");
    putMappedThemeColor(result, source, documentSettings, "accent4");
    putMappedThemeColor(result, source, documentSettings, "accent5");
    putMappedThemeColor(result, source, documentSettings, "accent6");
    putMappedThemeColor(result, source, documentSettings, "hlink", "hyperlink");
    putMappedThemeColor(result, source, documentSettings, "folHlink", "followedHyperlink");
    return result;
  }

  /**
   * The settings translate the logical key into the key used in the theme palette. For example, if
   * tx1 maps to dk1 and dk1 is black, then tx1, text1 and t1 all become black. When the palette
   * lacks that key nothing is written, and the copied source entries stay as they are.
   */
  private static void putMappedThemeColor(HashMap<String, Color> result, HashMap<String, Color> source,
      com.inet.docx.xwpf.usermodel.XWPFSettings documentSettings, String logicalKey, String... aliases) {
    String physicalKey = documentSettings.resolveThemeColorKey(logicalKey);
    Color color = source.get(physicalKey);
    if (color == null) {
      return;
    }
    result.put(logicalKey, color);
    for (String alias : aliases) {
      result.put(alias, color);
    }
  }

  /**
   * Gets the theme colors for the currently parsed package part.
   *
   * @return the theme colors
   */
  public HashMap<String, Color> getThemeColors() {
    // Without an override this returns the shared document map itself. With an override it returns
    // a merged copy in which the override wins.
    HashMap<String, Color> override = partThemeColorOverrides.get(currentPartName);
    if (override == null) {
      return themeColors;
    }
    HashMap<String, Color> result = new HashMap<>(themeColors);
    result.putAll(override);
    return result;
  }

  /**
   * Get the theme format scheme.
   *
   * @return the format scheme, or <code>null</code>
   */
  public CTStyleMatrix getThemeFormatScheme() {
    com.inet.docx.xwpf.usermodel.XWPFThemeData override = partThemeOverrides.get(currentPartName);
    CTStyleMatrix overrideFormatScheme = override == null ? null : override.getFormatScheme();
    return overrideFormatScheme == null ? themeFormatScheme : overrideFormatScheme;
  }

  /**
   * Gets the {@code a:objectDefaults} theme element.
   *
   * @return the object defaults, or {@code null}
   */
  public CTObjectStyleDefaults getThemeObjectDefaults() {
    return themeObjectDefaults;
  }

  /**
   * Gets the extra color schemes of the theme.
   *
   * @return the extra color schemes
   */
  public List<Map<String, Color>> getExtraThemeColorSchemes() {
    return extraThemeColorSchemes;
  }

  public void addHeaderFooter(boolean isHeader, String key, List<DocumentElement> elements) {
    HashMap<String, com.inet.docx.document.elements.HeaderFooter> current = isHeader ? headers : footers;
    current.put(key, new com.inet.docx.document.elements.HeaderFooter(elements, defaultDocumentPageProperties, isHeader));
  }

  // the pair string contains [0] - id, [1] = use type
  public Map<String, com.inet.docx.document.elements.HeaderFooter> getHeaderFooter(boolean isHeader, List<String[]> keys) {
    if (keys == null) {
      return null;
    }

    HashMap<String, com.inet.docx.document.elements.HeaderFooter> current = isHeader ? headers : footers;

    Map<String, com.inet.docx.document.elements.HeaderFooter> hfList = new HashMap<>();
    for (String[] key : keys) {
      // An unknown id still puts a null value under its use type. When several ids share a use
      // type, the last one wins.
      com.inet.docx.document.elements.HeaderFooter hf = current.get(key[0]);
      String useType = key[1];
      // even parts are only used when odd and even parts are enabled
      if ("even".equals(useType) && !isUseOddAndEvenParts()) {
        useType = "invalid";
      }
      hfList.put(useType, hf);
    }
    return hfList;
  }

  public com.inet.docx.document.elements.Comment getComment(java.math.BigInteger id) {
    // The id must not be null. The comments are scanned in order and the first match is returned.
    for (com.inet.docx.document.elements.Comment comment : comments) {
      if (id.equals(comment.getId())) {
        return comment;
      }
    }
    return null;
  }

  /**
   * Builds the document-local key for a package-relative image reference.
   *
   * @param reference
   *          the OPC relationship id or the object's existing attr-r* reference value
   * @param sourcePartName
   *          the package part that owns the reference, or {@code null} for document-relative references
   * @return the document-local image reference key
   */
  public static @javax.annotation.Nonnull String imageReferenceKey(@Nullable String reference, @Nullable String sourcePartName) {
    return DocumentImageReferences.key(reference, sourcePartName);
  }

  /**
   * Resolves image bytes through every reference form used by OOXML and the Java API.
   *
   * @param sourcePartName
   *          the part that owns any {@code r:embed} or {@code r:link}, or {@code null}
   * @param orderedCandidates
   *          candidate references in descending specificity order
   * @return the cached image, or {@code null}
   */
  public @javax.annotation.Nullable SerializableImage resolveImageData(@Nullable String sourcePartName,
                                                                       String... orderedCandidates) {
    return DocumentImageReferences.resolve(this, sourcePartName, orderedCandidates);
  }

  void cacheImageRelation(org.apache.poi.ooxml.POIXMLDocumentPart.RelationPart relation, SerializableImage image) {
    DocumentImageReferences.cacheRelation(this, relation, image);
  }

  /**
   * Put image data for the given reference id
   *
   * @param referenceId
   *          the reference id
   * @param image
   *          the buffered image
   * @param rawData
   *          the raw data as fallback if it is not possible to use the buffered image
   */
  public void putImageData(@javax.annotation.Nonnull String referenceId, BufferedImage image, byte[] rawData) {
    // The first registration of a reference id wins, and later duplicates are ignored.
    if (hasImageKey(referenceId)) {
      Util.LOGGER.debug("Duplicate reference information for id " + referenceId);
      return;
    }
    renderResources.putImage(referenceId, new SerializableImage(image, rawData));
  }

  /**
   * Check if an image with the provided key exists
   *
   * @param referenceId
   *          the reference id
   * @return <code>true</code> if the reference has image data
   */
  public boolean hasImageKey(@javax.annotation.Nonnull String referenceId) {
    return renderResources.hasImage(referenceId);
  }

  /**
   * Get the image data for the given key
   *
   * @param referenceId
   *          the reference id
   * @return the image data, or <code>null</code>
   */
  public SerializableImage getImageData(@javax.annotation.Nonnull String referenceId) {
    return renderResources.getImage(referenceId);
  }

  /**
   * Gets a StringLayouter for the given RenderFont.
   *
   * @param fontInfo
   *          the font style
   * @return a matching layouter or <code>null</code>
   */
  public StringLayouter getLayouter(RenderFont fontInfo) {
    if (fontInfo == null) {
      return null;
    }
    // Layouters are cached by fontInfo.toString(), so two RenderFonts with the same text form
    // share one layouter. The render dimensions are set on every call, even on a cache hit, so
    // each caller's RenderFont receives them.
    StringLayouter layouter = renderResources.getLayouter(fontInfo.toString(), () -> createLayouter(fontInfo));
    fontInfo.setRenderDimensions(layouter.getFontDimensions());
    return layouter;
  }

  private StringLayouter createLayouter(RenderFont fontInfo) {
    return StringLayouter.createForRenderFont(fontInfo, fontResolutionOptions, embeddedFontInformations.keySet(), this::getAWTFont);
  }

  /**
   * The embedded font is looked up by the requested name first, then by the resolved physical
   * name. It is used only when the settings allow embedded TrueType fonts. Every branch creates
   * the font at size 1 and then derives the requested style and size.
   */
  protected Font getAWTFont(@Nullable String fontName, RenderFont fontInfo) {
    String physicalName = resolvePhysicalFontNameForLayout(fontName);
    Font font;
    XWPFFontInformation xwpfFontInformation = embeddedFontInformations.get(fontName);
    if (xwpfFontInformation == null && fontName != null && !physicalName.equals(fontName)) {
      xwpfFontInformation = embeddedFontInformations.get(physicalName);
    }
    if (xwpfFontInformation == null || !settings.hasEmbeddedTrueFont()) {
      // get a font from supplied and installed fonts
      font = fontResolutionOptions.getSuppliedFont(physicalName, fontInfo.getFontStyle());
      if (font == null) {
        font = new Font(physicalName, fontInfo.getFontStyle(), 1);
      }
    } else {
      font = xwpfFontInformation.getFont(fontInfo.getFontStyle());
      if (font == null) {
        font = new Font(physicalName, fontInfo.getFontStyle(), 1 /*fallback*/);
      }
    }
    font = font.deriveFont(fontInfo.getFontStyle(), fontInfo.getFontSize());
    return font;
  }

  /**
   * Resolves a missing font reference through the document-relevant theme minor Latin font.
   *
   * @param fontName
   *          the explicit font name, or {@code null} for the effective theme fallback
   * @return a non-null physical font name
   */
  protected @javax.annotation.Nonnull String resolvePhysicalFontNameForLayout(@Nullable String fontName) {
    // An empty name is treated like null. The chain is the explicit name, then the active theme's
    // minor Latin font, then Calibri, so the result is never null or empty.
    if (fontName != null && !fontName.isEmpty()) {
      return fontName;
    }
    String minorLatin = styleDefaults.getMinorLatinThemeFont();
    if (minorLatin != null && !minorLatin.isEmpty()) {
      return minorLatin;
    }
    return "Calibri";
  }

  /**
   * Define to clean up data
   */
  public void close() {
    // Parsing state is finished before the render resources are released.
    finishParsing();
    renderResources.close();
  }

  void finishParsing() {
    // After this, getStyle finds only styles resolved earlier, and getBaseTableStyle returns null.
    availableStyles = null;
    for (XWPFFontInformation fontInformation : embeddedFontInformations.values()) {
      for (Integer fontStyle : fontInformation.getTargetFileNames().keySet()) {
        // Called for its effect; the returned font is discarded. Every style with a target file is
        // loaded before parsing ends.
        fontInformation.getFont(fontStyle);
      }
    }
  }

  /**
   * Returns the page properties of the document default section.
   *
   * @return the document default page properties
   */
  public PageProperties getDefaultDocumentPageProperties() {
    return defaultDocumentPageProperties;
  }

  /**
   * Get the numbering level for the given id and level
   *
   * @param id
   *          the id
   * @param level
   *          the level
   * @return the found level or <code>null</code>
   */
  public NumberingLevel getNumberingLevel(int id, int level) {
    return getNumberingLevel(java.math.BigInteger.valueOf(id), level);
  }

  /**
   * Get the numbering level for the given id and level
   *
   * @param id
   *          the id
   * @param level
   *          the level
   * @return the found level or <code>null</code>
   */
  public NumberingLevel getNumberingLevel(java.math.BigInteger id, int level) {
    // Keys have the form "id.level". For example, id 3 at level 0 is "3.0".
    return numberingLevels.get(id + "." + level);
  }

  /**
   * Returns the document-level settings used by the layout engine.
   *
   * @return the settings, never {@code null} after construction
   */
  public com.inet.docx.xwpf.usermodel.XWPFSettings getSettings() {
    return settings;
  }

  /**
   * Returns the standard document metadata that applies to the opened document package.
   *
   * @return the metadata, never {@code null}
   */
  public @javax.annotation.Nonnull DocumentMetadata getMetadata() {
    return metadata;
  }

  private void setNumbering(org.apache.poi.xwpf.usermodel.XWPFNumbering numbering) {
    numberingLevels = NumberingLevel.readDefinitions(numbering, this);
  }

  private void setStyleDefaults() {
    ParagraphAndRunStyle defaultSettingsStyle = new ParagraphAndRunStyle(
        RunRenderInformations.getDefault(getStyleDefaults()), null);
    defaultSettingsStyle.setName(DEFAULT_FONT_STYLE);
    defaultSettingsStyle.setSpacing(getStyleDefaults().getDefaultSpacing());
    defaultSettingsStyle.setHorAlign(getStyleDefaults().getDefaultHorizontalAlign());
    defaultSettingsStyle.setAutoSpaceDE(
        getStyleDefaults().getDefaultAutoSpaceDE());
    defaultSettingsStyle.setAutoSpaceDN(
        getStyleDefaults().getDefaultAutoSpaceDN());
    defaultSettingsStyle.setOverflowPunctuation(
        getStyleDefaults().getDefaultOverflowPunctuation());
    defaultSettingsStyle.setMirrorIndents(
        getStyleDefaults().getDefaultMirrorIndents());
    defaultSettingsStyle.setSuppressAutoHyphens(
        getStyleDefaults().getDefaultSuppressAutoHyphens());
    Indent defaultIndent = getStyleDefaults().getDefaultIndent();
    defaultSettingsStyle.setIndent(defaultIndent != null ? defaultIndent : new Indent(null, null, null, null));
    defaultSettingsStyle.applyPaginationDefaults(getStyleDefaults());
    // Stored first, because addStyle uses this entry as the fallback style.
    usedStyles.put(DEFAULT_FONT_STYLE, defaultSettingsStyle);
    //when the document has no default paragraph style, create the "Normal" style from the defaults
    XWPFStyle normal = getDeclaredDefaultParagraphStyle();
    if (normal == null) {
      normal = getStyleWithName(NORMAL_FONT_STYLE);
    }
    if (normal != null && STStyleType.PARAGRAPH.equals(normal.getType())) {
      normalStyleId = normal.getStyleId();
      addStyle(normalStyleId, normal);
      defaultStyleFont = ParagraphAndRunStyle.mergeStyles(getStyleFont(normalStyleId), defaultSettingsStyle);
      // When the default style has another id and no style uses the id "Normal", the merged
      // default is also made reachable under "Normal".
      if (!NORMAL_FONT_STYLE.equals(normalStyleId) && getStyleWithID(NORMAL_FONT_STYLE) == null) {
        usedStyles.put(NORMAL_FONT_STYLE, defaultStyleFont);
      }
    } else {
      // With no usable paragraph default, a "Normal" style is synthesized on top of the document
      // defaults.
      ParagraphAndRunStyle ps = new ParagraphAndRunStyle(
          defaultSettingsStyle.getTextRenderInformations(), defaultSettingsStyle);
      ps.setName(NORMAL_FONT_STYLE);
      usedStyles.put(NORMAL_FONT_STYLE, ps);
      defaultStyleFont = ps;
    }
    //handle default tabs
    CTTabs defaultTabs = getStyleDefaults().getDefaultTabs();
    if (defaultTabs != null) {
      //calculate the positions
      RenderFont defaultTabFont = defaultSettingsStyle.getTextRenderInformations().createFont(getStandardStyleFont());
      getLayouter(defaultTabFont);
      defaultSettingsStyle.setTabData(Util.getTabs(defaultTabs, defaultTabFont));
    }
  }

  private @Nullable XWPFStyle getDeclaredDefaultParagraphStyle() {
    if (availableStyles == null) {
      return null;
    }
    for (XWPFStyle style : availableStyles.getStyles()) {
      org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle styleXml = style.getCTStyle();
      String styleId = style.getStyleId();
      if (STStyleType.PARAGRAPH.equals(style.getType()) && styleId != null && !styleId.isEmpty()
          && styleXml.isSetDefault() && Util.getBool(styleXml.getDefault())) {
        return style;
      }
    }
    return null;
  }

  /**
   * Get the default spacings from the default settings
   *
   * @return the spacings
   */
  public com.inet.docx.document.elements.style.Spacing getDefaultSpacing() {
    // The standard style's spacing wins. The style defaults are used only when it has none.
    if (getStandardStyleFont().getParagraphSpacing(false) != null) {
      return getStandardStyleFont().getParagraphSpacing(false);
    }
    return getStyleDefaults().getDefaultSpacing();
  }

  /**
   * Get the default horizontal align from the default settings
   *
   * @return the align value
   */
  public STJc.Enum getDefaultHorizontalAlign() {
    return this.styleDefaults.getDefaultHorizontalAlign();
  }

  @javax.annotation.Nonnull
  public XWPFStyleDefaults getStyleDefaults() {
    return this.styleDefaults;
  }

  /**
   * Resolves a paragraph style on top of the inherited style.
   *
   * @param styleId
   *          the paragraph style id
   * @param inheritedStyle
   *          the inherited style
   * @return the resolved style
   */
  public @javax.annotation.Nonnull ParagraphAndRunStyle resolveParagraphStyle(
      @Nullable String styleId, @javax.annotation.Nonnull ParagraphAndRunStyle inheritedStyle) {
    return ParagraphStyleCascade.resolveParagraph(this, styleId, inheritedStyle);
  }

  /**
   * Merges the complete resolved conditional paragraph style onto the legacy complete paragraph style.
   */
  public @javax.annotation.Nonnull ParagraphAndRunStyle resolveTableParagraphStyle(
      @javax.annotation.Nonnull ParagraphAndRunStyle conditionalStyle,
      @javax.annotation.Nonnull ParagraphAndRunStyle legacyDefaultStyle) {
    return ParagraphStyleCascade.resolveTable(this, conditionalStyle, legacyDefaultStyle);
  }

  /**
   * Get the font style object by text (style id)
   *
   * @param name
   *          the name (styleId)
   * @return the style or <code>null</code>
   */
  public @Nullable ParagraphAndRunStyle getStyleFont(String name) {
    Style style = getStyle(name);
    return style instanceof ParagraphAndRunStyle ? (ParagraphAndRunStyle) style : null;
  }

  /**
   * Gets the default paragraph/run style.
   *
   * @return the default style
   */
  public ParagraphAndRunStyle getDefaultStyleFont() {
    // Before setStyleDefaults has finished, this falls back to the DEFAULT_FONT_STYLE entry.
    return defaultStyleFont != null ? defaultStyleFont : (ParagraphAndRunStyle) usedStyles.get(DEFAULT_FONT_STYLE);
  }

  /**
   * Gets the style declared as default paragraph style, falls back to the default style.
   *
   * @return the declared default style
   */
  public @javax.annotation.Nonnull ParagraphAndRunStyle getDeclaredDefaultStyleFont() {
    // Falls back to the default style when normalStyleId does not resolve to a paragraph or run
    // style.
    ParagraphAndRunStyle declaredStyle = getStyleFont(normalStyleId);
    return declaredStyle != null ? declaredStyle : getDefaultStyleFont();
  }

  /**
   * Get the standard style object, if the document has not a normal style, the default style will be used
   *
   * @return the standard style
   */
  public @javax.annotation.Nonnull ParagraphAndRunStyle getStandardStyleFont() {
    return getDefaultStyleFont();
  }

  public RenderFont getDefaultRenderFont() {
    // Returns a copy, so changes a caller makes, including those made by getLayouter, do not alter
    // the shared default font.
    return defaultRenderFont.clone();
  }

  /**
   * Resolve style by name. The name should be an style id, no style name.
   *
   * @param name
   *          the styleId
   * @return the resolved style or <code>null</code>
   */
  public Style getStyle(String name) {
    if (name == null) {
      return null;
    }
    Style resolvedStyle = usedStyles.get(name);
    if (resolvedStyle != null) {
      return resolvedStyle;
    }

    XWPFStyle style = getStyleWithID(name);
    if (style == null) {
      return null;
    }
    // Guards against cyclic basedOn chains. A style already being resolved higher up the call
    // stack returns null here instead of recursing forever. The finally block removes the id
    // again, so a later lookup of the same style can still succeed.
    if (!resolvingStyles.add(name)) {
      Util.LOGGER.warn("Cyclic OOXML style inheritance at style: " + name);
      return null;
    }
    try {
      String baseStyle = style.getBasisStyleID();
      if (baseStyle != null) {
        // The base style must be in usedStyles before addStyle runs, because addStyle reads the
        // parent only from usedStyles. Without this call the parent would be null and the style
        // would fall back to the document defaults for spacing and alignment.
        getStyle(baseStyle); // set the basis style before use
      }
      addStyle(name, style);
    } finally {
      resolvingStyles.remove(name);
    }
    // Styles that addStyle does not store, such as numbering styles, are not cached, so this
    // returns null for them.
    return usedStyles.get(name);
  }

  /**
   * Returns the {@code w:default="1"} table style or the legacy {@code Normal Table} style used as the outermost
   * table cascade level.
   *
   * @return the default table style, or {@code null}
   */
  public StyleTable getBaseTableStyle() {
    // A table style with w:default set wins, and only when it resolves to a StyleTable. Otherwise
    // the style named "Normal Table" is used.
    if (availableStyles != null) {
      for (XWPFStyle style : availableStyles.getStyles()) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle styleXml = style.getCTStyle();
        if (STStyleType.TABLE.equals(style.getType()) && styleXml.isSetDefault() && Util.getBool(styleXml.getDefault())) {
          Style resolvedStyle = getStyle(style.getStyleId());
          if (resolvedStyle instanceof StyleTable) {
            return (StyleTable) resolvedStyle;
          }
        }
      }
    }
    XWPFStyle style = getStyleWithName("Normal Table");
    if (style != null) {
      String id = style.getStyleId();
      Style resolvedStyle = getStyle(id);
      return resolvedStyle instanceof StyleTable ? (StyleTable) resolvedStyle : null;
    }
    return null;
  }

  private @Nullable XWPFStyle getStyleWithName(String name) {
    return availableStyles == null ? null : availableStyles.getStyleWithName(name);
  }

  private @Nullable XWPFStyle getStyleWithID(String name) {
    return availableStyles == null ? null : availableStyles.getStyle(name);
  }

  public boolean isUseOddAndEvenParts() {
    return useOddAndEvenParts;
  }

  private void addStyle(String name, XWPFStyle style) {
    org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle cts = style.getCTStyle();
    org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr ctrpr = cts.getRPr();
    RunRenderInformations renderInformations = RunRenderInformations.getRenderInformations(ctrpr, this);
    String baseStyle = style.getBasisStyleID();
    if (STStyleType.PARAGRAPH.equals(style.getType()) || STStyleType.CHARACTER.equals(style.getType())) {
      CTPPrGeneral ctppr = cts.getPPr();
      // DEFAULT_FONT_STYLE is passed as the fallback, so setStyleDefaults must have stored it
      // before any style is added. The real basedOn parent is set separately below and may be
      // null.
      ParagraphAndRunStyle sf = new ParagraphAndRunStyle(renderInformations,
          (ParagraphAndRunStyle) this.usedStyles.get(DEFAULT_FONT_STYLE));
      String displayName = cts.getName() != null ? cts.getName().getVal() : null;
      sf.setName(displayName != null ? displayName : name);
      Style resolvedParent = baseStyle != null ? usedStyles.get(baseStyle) : null;
      ParagraphAndRunStyle parentStyle = resolvedParent instanceof ParagraphAndRunStyle ? (ParagraphAndRunStyle) resolvedParent : null;
      sf.setParentFontStyle(parentStyle);
      if (ctppr != null) {
        if (ctppr.isSetShd()) {
          sf.setAreaBackground(Util.getShadingFill(ctppr.getShd(), this, null));
        }
        CTFramePr frmPr = ctppr.getFramePr();
        if (frmPr != null) {
          sf.setTextFrame(new TextFrame(frmPr));
        }
        if (ctppr.isSetInd()) {
          com.inet.docx.document.elements.style.Indent parentIndent = parentStyle != null ? parentStyle.getIndent() : null;
          sf.setIndent(Util.getIndent(ctppr.getInd(), parentIndent));
        }
        if (ctppr.isSetSpacing()) {
          com.inet.docx.document.elements.style.Spacing parentSpacing = parentStyle != null ? parentStyle.getParagraphSpacing(false) : null;
          sf.setSpacing(new com.inet.docx.document.elements.style.Spacing(ctppr.getSpacing(), parentSpacing));
        } else if (parentStyle == null) {
          sf.setSpacing(this.styleDefaults.getDefaultSpacing());
        }
        if (ctppr.isSetNumPr()) {
          CTNumPr numberingProperties = ctppr.getNumPr();
          java.math.BigInteger numberingId = numberingProperties.isSetNumId() ? numberingProperties.getNumId().getVal() : null;
          Integer numberingLevel = numberingProperties.isSetIlvl() && numberingProperties.getIlvl().getVal() != null ? numberingProperties.getIlvl().getVal().intValue() : null;
          sf.setNumberingProperties(numberingId, numberingLevel);
        }
        sf.setBorder(Util.getBorders(ctppr.getPBdr(), getThemeColors()));
        sf.setContextualSpacing(Util.getBooleanForOnOff(ctppr.getContextualSpacing(), true));
        sf.setBidirectional(Util.getBooleanForOnOff(ctppr.getBidi(), true));
        sf.setAutoSpaceDE(Util.getBooleanForOnOff(ctppr.getAutoSpaceDE(), true));
        sf.setAutoSpaceDN(Util.getBooleanForOnOff(ctppr.getAutoSpaceDN(), true));
        sf.setOverflowPunctuation(Util.getBooleanForOnOff(ctppr.getOverflowPunct(), true));
        sf.setMirrorIndents(Util.getBooleanForOnOff(ctppr.getMirrorIndents(), true));
        sf.setSuppressAutoHyphens(Util.getBooleanForOnOff(ctppr.getSuppressAutoHyphens(), true));
        sf.setParagraphSnapToGrid(Util.getBooleanForOnOff(ctppr.getSnapToGrid(), true));
        sf.setSuppressLineNumbers(Util.getBooleanForOnOff(ctppr.getSuppressLineNumbers(), true));

        if (ctppr.isSetTabs()) {
          LineProperties underline = sf.getUnderline();
          TextStrikeStyle strikeStyle = sf.getStrikeStyle() != null ? sf.getStrikeStyle() : TextStrikeStyle.NONE;
          boolean invisible = sf.getVanish() != null ? sf.getVanish().booleanValue() : false;
          boolean smallCaps = sf.getSmallCaps() != null ? sf.getSmallCaps().booleanValue() : false;
          // Fallbacks used only to measure tab positions when the style does not set these values:
          // Arial, 11 pt, scale 1 and no vertical offset.
          java.util.SequencedCollection<String> fontNames = sf.getFontNames() != null ? sf.getFontNames() : java.util.List.of("Arial");
          float fontSize = sf.getFontSize() != null ? sf.getFontSize().floatValue() : 11f;
          float textScale = sf.getTextScale() != null ? sf.getTextScale().floatValue() : 1f;
          int vertOff = sf.getVerticalPosition() != null ? sf.getVerticalPosition().intValue() : 0;

          RenderFont rf = new RenderFont(fontNames, fontSize, sf.getFontStyle(), underline, strikeStyle, invisible,
              smallCaps, 0, textScale, vertOff);
          // Called for its effect: it caches the layouter and stores the render dimensions on rf
          // before the tab stops are computed from it.
          getLayouter(rf);
          sf.setTabData(Util.getTabs(ctppr.getTabs(), rf));
        }
        sf.applyPaginationProperties(ctppr);

        if (ctppr.isSetJc()) {
          Boolean bidirectional = sf.getBidirectional();
          STJc.Enum alignment = Util.readParagraphAlignment(ctppr.getJc(), "style/default paragraph alignment",
              bidirectional != null && bidirectional.booleanValue());
          if (alignment != null) {
            sf.setHorAlign(alignment);
          }
        } else if (parentStyle == null) {
          STJc.Enum horAlign = this.styleDefaults.getDefaultHorizontalAlign();
          if (horAlign == null) {
            horAlign = STJc.LEFT;
          }
          sf.setHorAlign(horAlign);
        }
        if (ctppr.isSetTextAlignment()) {
          sf.setTextAlignment(ctppr.getTextAlignment().getVal());
        }
      }
      // The style is stored before its linked style is resolved. If the linked style links back,
      // getStyle then finds this entry in usedStyles and does not recurse again.
      this.usedStyles.put(name, sf);
      String linkID = style.getLinkStyleID();
      if (linkID != null) {
        ParagraphAndRunStyle linkStyle = getStyleFont(linkID);
        sf.setLinkStyle(linkStyle);
      }
    } else if (STStyleType.TABLE.equals(style.getType())) {
      Style resolvedParent = baseStyle != null ? usedStyles.get(baseStyle) : null;
      StyleTable tblBaseStyle = resolvedParent instanceof StyleTable ? (StyleTable) resolvedParent : null;
      // Table styles are built with the document-level theme colors, not a part override.
      usedStyles.put(name, new StyleTable(tblBaseStyle, getStandardStyleFont(), themeColors, cts, this, name));
    } else if (STStyleType.NUMBERING.equals(style.getType())) {
      // Numbering styles are only logged and never stored in usedStyles.
      Util.LOGGER.info("### Unhandled STYLE: " + name + ' ' + style.getType() + ' ' + (ctrpr != null));
    }
  }
}
