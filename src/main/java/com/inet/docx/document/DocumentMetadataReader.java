/*
 * Gathers an open OOXML package's core, extended and custom properties into one DocumentMetadata
 * value. read takes each property part from POIXMLProperties in turn and converts dates to
 * Instant. It reads extended flags from the raw XML bean so that absent elements get defaults.
 * Each custom property is typed by readValue, which checks the variant elements in a fixed order
 * and falls back to the XML text. Vectors and arrays become immutable lists chosen by base type,
 * and binary payloads become lists of unsigned byte values. All methods are static and no state is
 * kept between calls.
 */
package com.inet.docx.document;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.poi.ooxml.POIXMLProperties;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;
import org.openxmlformats.schemas.officeDocument.x2006.docPropsVTypes.CTArray;
import org.openxmlformats.schemas.officeDocument.x2006.docPropsVTypes.CTVector;
import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties;

/**
 * Extracts document metadata from POI and OPC custom-property parts.
 */
final class DocumentMetadataReader {

  /**
   * Only static helpers live here, so the constructor is private.
   */
  private DocumentMetadataReader() {
  }

  /**
   * Reads currently supported metadata from the open OOXML package.
   */
  @Nonnull
  static DocumentMetadata read(@Nonnull POIXMLProperties properties) {
    // Core values map one to one onto the record; the three dates go through toInstant so a
    // missing date stays null, and the language comes from an Optional on the underlying package
    // properties, giving null when absent.
    POIXMLProperties.CoreProperties coreProperties = properties.getCoreProperties();
    DocumentMetadata.Core core = new DocumentMetadata.Core(
        coreProperties.getTitle(),
        coreProperties.getSubject(),
        coreProperties.getCreator(),
        coreProperties.getKeywords(),
        coreProperties.getDescription(),
        coreProperties.getLastModifiedByUser(),
        coreProperties.getRevision(),
        coreProperties.getCategory(),
        coreProperties.getContentStatus(),
        coreProperties.getContentType(),
        coreProperties.getIdentifier(),
        coreProperties.getUnderlyingProperties().getLanguageProperty().orElse(null),
        coreProperties.getVersion(),
        toInstant(coreProperties.getCreated()),
        toInstant(coreProperties.getModified()),
        toInstant(coreProperties.getLastPrinted()));

    POIXMLProperties.ExtendedProperties extendedProperties = properties.getExtendedProperties();
    // The raw bean is needed because each flag and DocSecurity are read behind an isSet check, so
    // an absent element counts as false, or 0 for DocSecurity.
    CTProperties rawExtended = extendedProperties.getUnderlyingProperties();
    DocumentMetadata.Extended extended = new DocumentMetadata.Extended(
        extendedProperties.getTemplate(),
        extendedProperties.getManager(),
        extendedProperties.getCompany(),
        extendedProperties.getPresentationFormat(),
        extendedProperties.getApplication(),
        extendedProperties.getAppVersion(),
        extendedProperties.getPages(),
        extendedProperties.getWords(),
        extendedProperties.getCharacters(),
        extendedProperties.getCharactersWithSpaces(),
        extendedProperties.getLines(),
        extendedProperties.getParagraphs(),
        extendedProperties.getSlides(),
        extendedProperties.getNotes(),
        extendedProperties.getTotalTime(),
        extendedProperties.getHiddenSlides(),
        extendedProperties.getMMClips(),
        extendedProperties.getHyperlinkBase(),
        rawExtended.isSetScaleCrop() && rawExtended.getScaleCrop(),
        rawExtended.isSetLinksUpToDate() && rawExtended.getLinksUpToDate(),
        rawExtended.isSetSharedDoc() && rawExtended.getSharedDoc(),
        rawExtended.isSetHyperlinksChanged() && rawExtended.getHyperlinksChanged(),
        rawExtended.isSetDocSecurity() ? rawExtended.getDocSecurity() : 0);

    // LinkedHashMap keeps the properties in document order; a repeated name overwrites the earlier
    // entry's value but keeps that entry's original position.
    Map<String, DocumentMetadata.CustomProperty> customProperties = new LinkedHashMap<>();
    for (CTProperty property : properties.getCustomProperties().getUnderlyingProperties().getPropertyList()) {
      // A property without a name is keyed by "#" and its pid, so pid 5 becomes "#5".
      String name = property.getName() == null ? "#" + property.getPid() : property.getName();
      Value value = readValue(property);
      customProperties.put(name, new DocumentMetadata.CustomProperty(
          name, property.getPid(), property.getFmtid(), value.type(), value.value()));
    }
    return new DocumentMetadata(core, extended, customProperties);
  }

  @Nullable
  private static Instant toInstant(@Nullable Date date) {
    return date == null ? null : date.toInstant();
  }

  @Nullable
  private static Instant toInstant(@Nullable Calendar calendar) {
    return calendar == null ? null : calendar.toInstant();
  }

  /**
   * The first element found set, in the order below, decides the type; a property matching none of
   * the checks is returned as UNSUPPORTED with its XML text, so no value is silently dropped.
   */
  @Nonnull
  private static Value readValue(@Nonnull CTProperty property) {
    if (property.isSetVector()) {
      return new Value(DocumentMetadata.CustomValueType.VECTOR, readVector(property.getVector()));
    }
    if (property.isSetArray()) {
      return new Value(DocumentMetadata.CustomValueType.ARRAY, readArray(property.getArray()));
    }
    // Blob and oblob here, and the stream and storage variants further down, all become BINARY
    // through binary.
    if (property.isSetBlob()) {
      return binary(property.getBlob());
    }
    if (property.isSetOblob()) {
      return binary(property.getOblob());
    }
    if (property.isSetEmpty()) {
      return new Value(DocumentMetadata.CustomValueType.EMPTY, null);
    }
    if (property.isSetNull()) {
      return new Value(DocumentMetadata.CustomValueType.NULL, null);
    }
    // Every signed and unsigned integer width is tagged INTEGER, and each value is kept as its
    // getter returns it, without conversion to one common numeric type.
    if (property.isSetI1()) {
      return integer(property.getI1());
    }
    if (property.isSetI2()) {
      return integer(property.getI2());
    }
    if (property.isSetI4()) {
      return integer(property.getI4());
    }
    if (property.isSetI8()) {
      return integer(property.getI8());
    }
    if (property.isSetInt()) {
      return integer(property.getInt());
    }
    if (property.isSetUi1()) {
      return integer(property.getUi1());
    }
    if (property.isSetUi2()) {
      return integer(property.getUi2());
    }
    if (property.isSetUi4()) {
      return integer(property.getUi4());
    }
    if (property.isSetUi8()) {
      return integer(property.getUi8());
    }
    if (property.isSetUint()) {
      return integer(property.getUint());
    }
    // r4, r8 and decimal are all tagged DECIMAL, again without conversion.
    if (property.isSetR4()) {
      return decimal(property.getR4());
    }
    if (property.isSetR8()) {
      return decimal(property.getR8());
    }
    if (property.isSetDecimal()) {
      return decimal(property.getDecimal());
    }
    // All three string encodings are tagged STRING; string accepts a null value.
    if (property.isSetLpstr()) {
      return string(property.getLpstr());
    }
    if (property.isSetLpwstr()) {
      return string(property.getLpwstr());
    }
    if (property.isSetBstr()) {
      return string(property.getBstr());
    }
    // Both date and filetime become DATE_TIME through the Calendar overload of toInstant.
    if (property.isSetDate()) {
      return new Value(DocumentMetadata.CustomValueType.DATE_TIME, toInstant(property.getDate()));
    }
    if (property.isSetFiletime()) {
      return new Value(DocumentMetadata.CustomValueType.DATE_TIME, toInstant(property.getFiletime()));
    }
    if (property.isSetBool()) {
      return new Value(DocumentMetadata.CustomValueType.BOOLEAN, property.getBool());
    }
    if (property.isSetCy()) {
      return new Value(DocumentMetadata.CustomValueType.CURRENCY, property.getCy());
    }
    if (property.isSetError()) {
      return new Value(DocumentMetadata.CustomValueType.ERROR, property.getError());
    }
    if (property.isSetClsid()) {
      return new Value(DocumentMetadata.CustomValueType.GUID, property.getClsid());
    }
    if (property.isSetStream()) {
      return binary(property.getStream());
    }
    if (property.isSetOstream()) {
      return binary(property.getOstream());
    }
    if (property.isSetStorage()) {
      return binary(property.getStorage());
    }
    if (property.isSetOstorage()) {
      return binary(property.getOstorage());
    }
    // The raw XML text keeps unrecognised content available to callers.
    return new Value(DocumentMetadata.CustomValueType.UNSUPPORTED, property.xmlText());
  }

  @Nonnull
  private static Value integer(@Nonnull Object value) {
    return new Value(DocumentMetadata.CustomValueType.INTEGER, value);
  }

  @Nonnull
  private static Value decimal(@Nonnull Object value) {
    return new Value(DocumentMetadata.CustomValueType.DECIMAL, value);
  }

  @Nonnull
  private static Value string(@Nullable String value) {
    return new Value(DocumentMetadata.CustomValueType.STRING, value);
  }

  /**
   * A null payload gives an empty list rather than null, so a BINARY value is always a list.
   */
  @Nonnull
  private static Value binary(byte @Nullable [] bytes) {
    if (bytes == null) {
      return new Value(DocumentMetadata.CustomValueType.BINARY, List.of());
    }
    List<Integer> values = new java.util.ArrayList<>(bytes.length);
    for (byte value : bytes) {
      // Masking with 0xFF reads the signed Java byte as unsigned, so byte -1 is stored as 255 and
      // every element lies in 0..255.
      values.add(value & 0xFF);
    }
    return new Value(DocumentMetadata.CustomValueType.BINARY, List.copyOf(values));
  }

  /**
   * The string form of the base type selects the matching getter list, and List.copyOf makes the
   * result immutable. A null base type becomes "" and, like any unlisted type, falls to the
   * default branch. That branch returns a one-element list holding the vector's XML text.
   */
  @Nonnull
  private static List<?> readVector(@Nonnull CTVector vector) {
    String baseType = vector.getBaseType() == null ? "" : vector.getBaseType().toString();
    return switch (baseType) {
      case "i1" -> List.copyOf(vector.getI1List());
      case "i2" -> List.copyOf(vector.getI2List());
      case "i4" -> List.copyOf(vector.getI4List());
      case "i8" -> List.copyOf(vector.getI8List());
      case "ui1" -> List.copyOf(vector.getUi1List());
      case "ui2" -> List.copyOf(vector.getUi2List());
      case "ui4" -> List.copyOf(vector.getUi4List());
      case "ui8" -> List.copyOf(vector.getUi8List());
      case "r4" -> List.copyOf(vector.getR4List());
      case "r8" -> List.copyOf(vector.getR8List());
      case "lpstr" -> List.copyOf(vector.getLpstrList());
      case "lpwstr" -> List.copyOf(vector.getLpwstrList());
      case "bstr" -> List.copyOf(vector.getBstrList());
      case "bool" -> List.copyOf(vector.getBoolList());
      case "cy" -> List.copyOf(vector.getCyList());
      case "error" -> List.copyOf(vector.getErrorList());
      case "clsid" -> List.copyOf(vector.getClsidList());
      // Date and filetime lists hold Calendar values, which are converted to Instant to match the
      // scalar DATE_TIME case.
      case "date" -> instants(vector.getDateList());
      case "filetime" -> instants(vector.getFiletimeList());
      default -> List.of(vector.xmlText());
    };
  }

  /**
   * Same scheme as readVector, but with the base types this method lists: int, uint and decimal
   * are handled here, while i8, ui8, lpstr, lpwstr, clsid and filetime fall to the default XML
   * text.
   */
  @Nonnull
  private static List<?> readArray(@Nonnull CTArray array) {
    String baseType = array.getBaseType() == null ? "" : array.getBaseType().toString();
    return switch (baseType) {
      case "i1" -> List.copyOf(array.getI1List());
      case "i2" -> List.copyOf(array.getI2List());
      case "i4" -> List.copyOf(array.getI4List());
      case "int" -> List.copyOf(array.getIntList());
      case "ui1" -> List.copyOf(array.getUi1List());
      case "ui2" -> List.copyOf(array.getUi2List());
      case "ui4" -> List.copyOf(array.getUi4List());
      case "uint" -> List.copyOf(array.getUintList());
      case "r4" -> List.copyOf(array.getR4List());
      case "r8" -> List.copyOf(array.getR8List());
      case "decimal" -> List.copyOf(array.getDecimalList());
      case "bstr" -> List.copyOf(array.getBstrList());
      case "bool" -> List.copyOf(array.getBoolList());
      case "cy" -> List.copyOf(array.getCyList());
      case "error" -> List.copyOf(array.getErrorList());
      case "date" -> instants(array.getDateList());
      default -> List.of(array.xmlText());
    };
  }

  /**
   * Converts in list order, so the result matches the source positions one for one.
   */
  @Nonnull
  private static List<Instant> instants(@Nonnull List<Calendar> calendars) {
    List<Instant> values = new java.util.ArrayList<>(calendars.size());
    for (Calendar calendar : calendars) {
      values.add(calendar.toInstant());
    }
    return List.copyOf(values);
  }

  /**
   * Lets readValue return the type tag and its payload together; the payload is null for EMPTY and
   * NULL.
   */
  private record Value(@Nonnull DocumentMetadata.CustomValueType type, @Nullable Object value) {}
}
