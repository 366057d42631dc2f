/*
 * Turns a section's raw WordprocessingML properties into one flat Values record, filling each
 * absent part with a fixed default. Page size, margins, grid, line numbering, columns and paper
 * source come only from the section. Footnote and endnote settings take the section's value first,
 * then the document settings, then a default. Mirror margins, gutter at top and two-on-one
 * printing come only from the settings, and form protection prefers the section flag over document
 * protection in forms mode. resolveBoolean parses on/off text itself and passes other values to
 * Util.getBool, replacing its failures with the default.
 */
package com.inet.docx.view;

import com.inet.docx.document.utilities.Util;
import com.inet.docx.xwpf.usermodel.XWPFSettings;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColumns;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTEdnProps;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnProps;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLineNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPaperSource;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STDocGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEdnPos;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFtnPos;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineNumberRestart;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STRestartNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Resolves {@link CTSectPr} values with WordprocessingML defaults and {@link XWPFSettings} fallback logic.
 */
final class SectionPropertyResolver {

  /**
   * Nullable components are null when no consulted source defines the value; int components arrive
   * already clamped by resolve.
   */
  record Values(
      @Nonnull STPageOrientation.Enum orientation,
      int gutter,
      boolean mirrorMargins,
      boolean gutterAtTop,
      boolean rtlGutter,
      boolean printTwoOnOne,
      @Nullable STVerticalJc.Enum verticalAlignment,
      @Nullable STTextDirection.Enum textDirection,
      @Nullable STDocGrid.Enum documentGridType,
      int documentGridLinePitch,
      int documentGridCharacterSpace,
      int lineNumberStart,
      int lineNumberInterval,
      int lineNumberDistance,
      @Nullable STLineNumberRestart.Enum lineNumberRestart,
      boolean equalWidthColumns,
      boolean columnSeparator,
      int firstPagePaperSource,
      int otherPagePaperSource,
      @Nullable STFtnPos.Enum footnotePosition,
      @Nullable STNumberFormat.Enum footnoteNumberFormat,
      int footnoteNumberStart,
      @Nullable STRestartNumber.Enum footnoteNumberRestart,
      @Nullable STEdnPos.Enum endnotePosition,
      @Nullable STNumberFormat.Enum endnoteNumberFormat,
      int endnoteNumberStart,
      @Nullable STRestartNumber.Enum endnoteNumberRestart,
      boolean sectionBidirectional,
      boolean formProtection,
      boolean endnoteSuppressed,
      @Nullable String printerSettingsRelationshipId
  ) {
  }

  /**
   * Private because the class only offers static methods.
   */
  private SectionPropertyResolver() {
  }

  /**
   * Resolves the effective section state.
   *
   * @param section section properties to inspect
   * @param settings document settings providing fallback values, or {@code null}
   * @return resolved section values
   */
  static @Nonnull Values resolve(@Nonnull CTSectPr section, @Nullable XWPFSettings settings) {
    CTPageSz pageSize = section.getPgSz();
    // Portrait is used when the page size element or its orient attribute is absent.
    STPageOrientation.Enum orientation = pageSize == null || !pageSize.isSetOrient() ? STPageOrientation.PORTRAIT : pageSize.getOrient();

    CTPageMar pageMargins = section.getPgMar();
    // A negative gutter is clamped to 0, as is an absent margin element.
    int gutter = pageMargins == null ? 0 : Math.max(0, Util.getInt(pageMargins.getGutter()));
    // Counts only when rtlGutter is present and resolves to true; Boolean.TRUE.equals also turns a
    // null result into false.
    boolean rtlGutter = section.isSetRtlGutter() && Boolean.TRUE.equals(Util.getBooleanForOnOff(section.getRtlGutter(), true));

    CTDocGrid grid = section.getDocGrid();
    STDocGrid.Enum gridType = grid == null ? null : grid.getType();
    // Line pitch is clamped to 0 or more, while the character space is passed through and may stay
    // negative.
    int gridLinePitch = grid == null ? 0 : Math.max(0, Util.getValueIfNotNull(grid.getLinePitch(), 0));
    int gridCharacterSpace = grid == null ? 0 : Util.getValueIfNotNull(grid.getCharSpace(), 0);

    CTLineNumber lineNumber = section.getLnNumType();
    // Without a line-number element all three ints are 0; with one, a missing start gives 0, a
    // missing countBy gives 1, and negatives are clamped to 0.
    int lineNumberStart = lineNumber == null ? 0 : Math.max(0, Util.getValueIfNotNull(lineNumber.getStart(), 0));
    int lineNumberInterval = lineNumber == null ? 0 : Math.max(0, Util.getValueIfNotNull(lineNumber.getCountBy(), 1));
    int lineNumberDistance = lineNumber == null ? 0 : Math.max(0, Util.getInt(lineNumber.getDistance()));
    STLineNumberRestart.Enum lineNumberRestart = lineNumber == null ? null : lineNumber.getRestart();

    CTColumns columns = section.getCols();
    // Columns count as equal width unless equalWidth is set and resolves to false; e.g. "0" gives
    // false, while an unrecognised string falls back to true.
    boolean equalWidthColumns = columns == null || !columns.isSetEqualWidth() || resolveBoolean(columns.getEqualWidth(), true);
    // The separator is the reverse case: only true when sep is set and resolves to true, so an
    // unrecognised value gives false.
    boolean columnSeparator = columns != null && columns.isSetSep() && resolveBoolean(columns.getSep(), false);

    CTPaperSource paperSource = section.getPaperSrc();
    // Paper source tray numbers are clamped to 0 or more, and an absent element gives 0 for both.
    int firstPagePaperSource = paperSource == null ? 0 : Math.max(0, Util.getValueIfNotNull(paperSource.getFirst(), 0));
    int otherPagePaperSource = paperSource == null ? 0 : Math.max(0, Util.getValueIfNotNull(paperSource.getOther(), 0));

    CTFtnProps footnotes = section.getFootnotePr();
    CTFtnProps defaultFootnotes = settings == null ? null : settings.getFootnoteProperties();
    // Each footnote value takes the section's element first, then the settings' footnote
    // properties, and is null when neither defines it.
    STFtnPos.Enum footnotePosition = footnotes != null && footnotes.getPos() != null ? footnotes.getPos().getVal() :
        defaultFootnotes != null && defaultFootnotes.getPos() != null ? defaultFootnotes.getPos().getVal() : null;
    STNumberFormat.Enum footnoteNumberFormat =
        footnotes != null && footnotes.getNumFmt() != null ? footnotes.getNumFmt().getVal() :
            defaultFootnotes != null && defaultFootnotes.getNumFmt() != null ? defaultFootnotes.getNumFmt().getVal() : null;
    // The start number is at least 1 from whichever source supplies it; e.g. a section numStart of
    // 0 becomes 1, and absence in both sources also gives 1.
    int footnoteNumberStart = footnotes != null && footnotes.getNumStart() != null
        ? Math.max(1, Util.getValueIfNotNull(footnotes.getNumStart().getVal(), 1))
        : (defaultFootnotes != null && defaultFootnotes.getNumStart() != null
        ? Math.max(1, Util.getValueIfNotNull(defaultFootnotes.getNumStart().getVal(), 1)) : 1);
    STRestartNumber.Enum footnoteNumberRestart =
        footnotes != null && footnotes.getNumRestart() != null ? footnotes.getNumRestart().getVal() :
            defaultFootnotes != null && defaultFootnotes.getNumRestart() != null ? defaultFootnotes.getNumRestart().getVal()
                : null;

    CTEdnProps endnotes = section.getEndnotePr();
    CTEdnProps defaultEndnotes = settings == null ? null : settings.getEndnoteProperties();
    // Endnote values follow the same section, then settings, then default order as the footnotes
    // above.
    STEdnPos.Enum endnotePosition = endnotes != null && endnotes.getPos() != null ? endnotes.getPos().getVal() :
        defaultEndnotes != null && defaultEndnotes.getPos() != null ? defaultEndnotes.getPos().getVal() : null;
    STNumberFormat.Enum endnoteNumberFormat =
        endnotes != null && endnotes.getNumFmt() != null ? endnotes.getNumFmt().getVal() :
            defaultEndnotes != null && defaultEndnotes.getNumFmt() != null ? defaultEndnotes.getNumFmt().getVal() : null;
    int endnoteNumberStart = endnotes != null && endnotes.getNumStart() != null
        ? Math.max(1, Util.getValueIfNotNull(endnotes.getNumStart().getVal(), 1))
        : (defaultEndnotes != null && defaultEndnotes.getNumStart() != null
        ? Math.max(1, Util.getValueIfNotNull(defaultEndnotes.getNumStart().getVal(), 1)) : 1);
    STRestartNumber.Enum endnoteNumberRestart =
        endnotes != null && endnotes.getNumRestart() != null ? endnotes.getNumRestart().getVal() :
            defaultEndnotes != null && defaultEndnotes.getNumRestart() != null ? defaultEndnotes.getNumRestart().getVal()
                : null;

    boolean sectionBidirectional = section.isSetBidi() && resolveBoolean(section.getBidi(), true);
    // Document protection counts for forms only when it is enabled and its edit mode is exactly
    // "forms".
    boolean documentFormsProtection = settings != null &&
        settings.isDocumentProtectionEnabled() && "forms".equals(settings.getDocumentProtectionEditMode());
    // An explicit section formProt always wins; otherwise the document-wide forms protection
    // applies to every section.
    boolean formProtection = section.isSetFormProt() ? resolveBoolean(section.getFormProt(), true) : documentFormsProtection;
    // Endnotes are suppressed only when noEndnote is present and resolves to true.
    boolean endnoteSuppressed = section.isSetNoEndnote() && resolveBoolean(section.getNoEndnote(), true);

    // Relationship id of the section's printer settings part, or null when the section has none.
    String printerSettingsRelationshipId = section.getPrinterSettings() == null ? null : section.getPrinterSettings().getId();

    // With null settings, mirror margins, gutter at top and two-on-one printing all resolve to
    // false.
    return new Values(
        orientation,
        gutter,
        settings != null && settings.isMirrorMargins(),
        settings != null && settings.isGutterAtTop(),
        rtlGutter,
        settings != null && settings.isPrintTwoOnOne(),
        section.getVAlign() == null ? null : section.getVAlign().getVal(),
        section.getTextDirection() == null ? null : section.getTextDirection().getVal(),
        gridType,
        gridLinePitch,
        gridCharacterSpace,
        lineNumberStart,
        lineNumberInterval,
        lineNumberDistance,
        lineNumberRestart,
        equalWidthColumns,
        columnSeparator,
        firstPagePaperSource,
        otherPagePaperSource,
        footnotePosition,
        footnoteNumberFormat,
        footnoteNumberStart,
        footnoteNumberRestart,
        endnotePosition,
        endnoteNumberFormat,
        endnoteNumberStart,
        endnoteNumberRestart,
        sectionBidirectional,
        formProtection,
        endnoteSuppressed,
        printerSettingsRelationshipId
    );
  }

  /**
   * Text is trimmed and lower-cased with the root locale before matching, so " On " gives true and
   * "yes" gives defaultValue. Other values go to Util.getBool, and an IllegalArgumentException
   * from it is turned into defaultValue rather than passed to the caller.
   */
  static boolean resolveBoolean(@Nullable Object value, boolean defaultValue) {
    if (value instanceof CharSequence sequence) {
      String normalized = sequence.toString().trim().toLowerCase(Locale.ROOT);
      return switch (normalized) {
        case "1", "on", "true", "t" -> true;
        case "0", "off", "false", "f" -> false;
        default -> defaultValue;
      };
    }
    try {
      return Util.getBool(value, defaultValue);
    } catch (IllegalArgumentException e) {
      return defaultValue;
    }
  }
}
