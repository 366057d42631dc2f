package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.ParagraphFactory;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTControl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

/**
 * Reads the Microsoft Forms v2.0 persistence stream of an embedded ActiveX control and converts
 * a checkbox into vector drawing elements.
 */
final class ActiveXControlParser {

    private static final String ACTIVEX_BINARY_RELATIONSHIP =
            "http://schemas.microsoft.com/office/2006/relationships/activeXControlBinary";
    private static final int CHECKBOX_DISPLAY_STYLE = 4;
    private static final int MAX_CONTROL_PART_SIZE = 16 * 1024 * 1024;
    private static final int MAX_CONTENT_STREAM_SIZE = 4 * 1024 * 1024;
    private static final Charset COMPRESSED_STRING_CHARSET = Charset.forName("windows-1252");

    private ActiveXControlParser() {
    }

    static @Nullable DrawingElement createControl(CTControl control, IBody part,
            DocumentProperties documentProperties, DrawingContent drawingContent) {
        ActiveXCheckBoxData checkBox = readCheckBox(control, part);
        if (checkBox == null || drawingContent.getWidth() == null || drawingContent.getHeight() == null) {
            return null;
        }
        double width = drawingContent.getWidth().getValue();
        double height = drawingContent.getHeight().getValue();
        if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0 || height <= 0) {
            return null;
        }
        double boxSize = Math.min(height, Math.max(80.0, Math.min(height * 0.55, checkBox.fontSize() * 15.0)));
        double boxX = checkBox.captionOnLeft() ? width - boxSize : 0;
        double boxY = Math.max(0.0, (height - boxSize) / 2.0);
        SimpleShape box = createCheckBoxShape(boxX, boxY, boxSize, checkBox.checked());

        double captionGap = Math.min(60.0, Math.max(20.0, width - boxSize));
        double textX = checkBox.captionOnLeft() ? 0 : boxSize + captionGap;
        double textWidth = Math.max(0.0, width - boxSize - captionGap);
        SimpleShape text = new SimpleShape(SimpleShape.ShapeType.rect.name(),
                new Rectangle2D.Double(textX, 0, textWidth, height));
        text.setNoFill(true);
        text.getBasicStrokeData().setPaintBorders(false);
        ParagraphData paragraph = createCaptionParagraph(checkBox, part, documentProperties);
        TextBoxShape textBox = new TextBoxShape(text, List.of(paragraph));

        List<DrawingElement> childElements = new ArrayList<>();
        if (checkBox.captionOnLeft()) {
            childElements.add(textBox);
            childElements.add(box);
        } else {
            childElements.add(box);
            childElements.add(textBox);
        }
        return new ShapeGroup(new Rectangle2D.Double(0, 0, width, height), childElements);
    }

    private static SimpleShape createCheckBoxShape(double x, double y, double size, boolean checked) {
        SimpleShape box = new SimpleShape(SimpleShape.ShapeType.rect.name(),
                new Rectangle2D.Double(x, y, size, size));
        box.setNoFill(true);
        box.getBasicStrokeData().setBorderColor(new Color(0x7F7F7F));
        box.getBasicStrokeData().setBorderLineWidth(20.0);
        if (checked) {
            Path2D.Double mark = new Path2D.Double();
            mark.moveTo(0.18, 0.52);
            mark.lineTo(0.42, 0.78);
            mark.lineTo(0.84, 0.20);
            box.addMultiLine(mark, false, true);
        }
        return box;
    }

    private static ParagraphData createCaptionParagraph(ActiveXCheckBoxData checkBox, IBody part,
            DocumentProperties documentProperties) {
        CTP ctParagraph = CTP.Factory.newInstance();
        ctParagraph.addNewPPr().addNewSpacing().setBefore(BigInteger.ZERO);
        ctParagraph.getPPr().getSpacing().setAfter(BigInteger.ZERO);
        CTR ctRun = ctParagraph.addNewR();
        CTRPr run = ctRun.addNewRPr();
        CTFonts fonts = run.addNewRFonts();
        fonts.setAscii(checkBox.fontName());
        fonts.setHAnsi(checkBox.fontName());
        BigInteger halfPoints = BigInteger.valueOf(Math.max(1, Math.round(checkBox.fontSize() * 2f)));
        run.addNewSz().setVal(halfPoints);
        run.addNewSzCs().setVal(halfPoints);
        run.addNewColor().setVal(new byte[] {
                (byte)checkBox.foreground().getRed(),
                (byte)checkBox.foreground().getGreen(),
                (byte)checkBox.foreground().getBlue()});
        if ((checkBox.fontStyle() & Font.BOLD) != 0) {
            run.addNewB();
        }
        if ((checkBox.fontStyle() & Font.ITALIC) != 0) {
            run.addNewI();
        }
        ctRun.addNewT().setStringValue(checkBox.caption());
        return ParagraphFactory.readParagraph(documentProperties, new XWPFParagraph(ctParagraph, part), false, null);
    }

    private static @Nullable ActiveXCheckBoxData readCheckBox(CTControl control, IBody part) {
        String relationshipId = control.getId();
        if (relationshipId == null || relationshipId.isEmpty()) {
            return null;
        }
        try {
            PackagePart owner = part.getPart().getPackagePart();
            PackageRelationship relationship = owner.getRelationship(relationshipId);
            if (relationship == null) {
                return null;
            }
            PackagePart controlPart = owner.getRelatedPart(relationship);
            PackagePart binaryPart = findBinaryPart(controlPart);
            if (binaryPart == null || binaryPart.getSize() > MAX_CONTROL_PART_SIZE) {
                return null;
            }
            byte[] compoundFile;
            try (InputStream input = binaryPart.getInputStream()) {
                compoundFile = input.readNBytes(MAX_CONTROL_PART_SIZE + 1);
            }
            if (compoundFile.length > MAX_CONTROL_PART_SIZE) {
                return null;
            }
            try (POIFSFileSystem poifs = new POIFSFileSystem(new ByteArrayInputStream(compoundFile))) {
                DirectoryEntry root = poifs.getRoot();
                if (!root.hasEntry("contents")) {
                    return null;
                }
                Entry contents = root.getEntry("contents");
                if (!(contents instanceof DocumentEntry documentEntry)) {
                    return null;
                }
                if (documentEntry.getSize() <= 0 || documentEntry.getSize() > MAX_CONTENT_STREAM_SIZE) {
                    return null;
                }
                try (DocumentInputStream input = poifs.createDocumentInputStream("contents")) {
                    return parseMorphDataCheckBox(input.readAllBytes());
                }
            }
        } catch (IOException | InvalidFormatException | IllegalArgumentException exception) {
            Util.LOGGER.warn("Invalid ActiveX control. Fallback: use static preview image", exception);
            return null;
        }
    }

    private static @Nullable PackagePart findBinaryPart(PackagePart controlPart) throws InvalidFormatException {
        for (PackageRelationship relationship :
                controlPart.getRelationshipsByType(ACTIVEX_BINARY_RELATIONSHIP)) {
            return controlPart.getRelatedPart(relationship);
        }
        return null;
    }

    private static @Nullable ActiveXCheckBoxData parseMorphDataCheckBox(byte[] stream) {
        BinaryReader reader = new BinaryReader(stream, 0);
        if (reader.readUnsignedByte() != 0 || reader.readUnsignedByte() != 2) {
            return null;
        }
        int morphSize = reader.readUnsignedShort();
        int morphEnd = Math.addExact(4, morphSize);
        if (morphEnd > stream.length) {
            return null;
        }

        long presentProperties = reader.readLong();
        long variousProperties = readOptionalInt(reader, presentProperties, 0, 0);
        readOptionalInt(reader, presentProperties, 1, 0x80000005L);
        long foreColor = readOptionalInt(reader, presentProperties, 2, 0x80000008L);
        readOptionalInt(reader, presentProperties, 3, 0);
        readOptionalByte(reader, presentProperties, 4, 0);
        readOptionalByte(reader, presentProperties, 5, 0);
        int displayStyle = readOptionalByte(reader, presentProperties, 6, 1);
        readOptionalByte(reader, presentProperties, 7, 0);
        readOptionalShort(reader, presentProperties, 9, 0);
        readOptionalInt(reader, presentProperties, 10, 0);
        readOptionalShort(reader, presentProperties, 11, 0);
        readOptionalShort(reader, presentProperties, 12, 0);
        readOptionalShort(reader, presentProperties, 13, 0);
        readOptionalShort(reader, presentProperties, 14, 0);
        readOptionalShort(reader, presentProperties, 15, 0);
        readOptionalByte(reader, presentProperties, 16, 0);
        readOptionalByte(reader, presentProperties, 17, 0);
        readOptionalByte(reader, presentProperties, 18, 0);
        readOptionalByte(reader, presentProperties, 20, 0);
        readOptionalByte(reader, presentProperties, 21, 0);

        StringSize value = readOptionalStringSize(reader, presentProperties, 22);
        StringSize caption = readOptionalStringSize(reader, presentProperties, 23);
        readOptionalInt(reader, presentProperties, 24, 0);
        readOptionalInt(reader, presentProperties, 25, 0);
        readOptionalInt(reader, presentProperties, 26, 0);
        readOptionalShort(reader, presentProperties, 27, 0);
        readOptionalShort(reader, presentProperties, 28, 0);
        readOptionalShort(reader, presentProperties, 29, 0);
        StringSize groupName = readOptionalStringSize(reader, presentProperties, 32);
        reader.align(4);

        if (displayStyle != CHECKBOX_DISPLAY_STYLE || reader.position() > morphEnd) {
            return null;
        }
        if (isSet(presentProperties, 8)) {
            reader.readInt();
            reader.readInt();
        }
        String valueText = reader.readString(value);
        String captionText = reader.readString(caption);
        reader.readString(groupName);
        if (isSet(presentProperties, 27) || isSet(presentProperties, 28)
                || reader.position() > morphEnd) {
            return null;
        }

        reader.position(morphEnd);
        TextProperties textProperties = readTextProperties(reader);
        boolean checked = "1".equals(valueText) || "-1".equals(valueText) || "true".equalsIgnoreCase(valueText);
        boolean captionOnLeft = (variousProperties & 0x2000L) != 0;
        return new ActiveXCheckBoxData(captionText, checked, textProperties.fontName(), textProperties.fontSize(),
                textProperties.fontStyle(), oleColor(foreColor), captionOnLeft);
    }

    private static TextProperties readTextProperties(BinaryReader reader) {
        String fontName = "MS Sans Serif";
        float fontSize = 8f;
        int fontStyle = Font.PLAIN;
        if (reader.remaining() < 8 || reader.readUnsignedByte() != 0 || reader.readUnsignedByte() != 2) {
            return new TextProperties(fontName, fontSize, fontStyle);
        }
        int fontSize2000 = reader.readUnsignedShort();
        int fontEnd = Math.addExact(reader.structureStart() + 4, fontSize2000);
        if (fontEnd > reader.limit()) {
            return new TextProperties(fontName, fontSize, fontStyle);
        }
        long font = reader.readUnsignedInt();
        StringSize name = readOptionalStringSize(reader, font, 0);
        long effects = readOptionalInt(reader, font, 1, 0);
        long heightTwips = readOptionalInt(reader, font, 2, 160);
        readOptionalByte(reader, font, 4, 0);
        readOptionalByte(reader, font, 5, 0);
        readOptionalByte(reader, font, 6, 0);
        int weight = readOptionalShort(reader, font, 7, 400);
        reader.align(4);
        String parsedName = reader.readString(name);
        if (!parsedName.isEmpty()) {
            fontName = parsedName;
        }
        if (heightTwips > 0 && heightTwips <= 14_400) {
            fontSize = heightTwips / 20f;
        }
        if ((effects & 0x01L) != 0 || weight >= 700) {
            fontStyle |= Font.BOLD;
        }
        if ((effects & 0x02L) != 0) {
            fontStyle |= Font.ITALIC;
        }
        return new TextProperties(fontName, fontSize, fontStyle);
    }

    private static long readOptionalInt(BinaryReader reader, long present, int bit, long defaultValue) {
        if (!isSet(present, bit)) {
            return defaultValue;
        }
        reader.align(4);
        return reader.readUnsignedInt();
    }

    private static int readOptionalShort(BinaryReader reader, long present, int bit, int defaultValue) {
        if (!isSet(present, bit)) {
            return defaultValue;
        }
        reader.align(2);
        return reader.readUnsignedShort();
    }

    private static int readOptionalByte(BinaryReader reader, long present, int bit, int defaultValue) {
        return isSet(present, bit) ? reader.readUnsignedByte() : defaultValue;
    }

    private static @Nullable StringSize readOptionalStringSize(BinaryReader reader, long present, int bit) {
        if (!isSet(present, bit)) {
            return null;
        }
        reader.align(4);
        long encoded = reader.readUnsignedInt();
        return new StringSize(Math.toIntExact(encoded & 0x7FFF_FFFFL), (encoded & 0x8000_0000L) != 0);
    }

    private static boolean isSet(long presentProperties, int bit) {
        return (presentProperties & (1L << bit)) != 0;
    }

    private static Color oleColor(long value) {
        if ((value & 0x8000_0000L) != 0) {
            return Color.BLACK;
        }
        int red = (int)(value & 0xFF);
        int green = (int)((value >>> 8) & 0xFF);
        int blue = (int)((value >>> 16) & 0xFF);
        return new Color(red, green, blue);
    }

    private record ActiveXCheckBoxData(String caption, boolean checked, String fontName, float fontSize,
            int fontStyle, Color foreground, boolean captionOnLeft) {
    }

    private record TextProperties(String fontName, float fontSize, int fontStyle) {
    }

    private record StringSize(int byteCount, boolean compressed) {
    }

    private static final class BinaryReader {

        private final ByteBuffer buffer;
        private int structureStart;

        BinaryReader(byte[] data, int structureStart) {
            this.buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            this.structureStart = structureStart;
        }

        int position() {
            return buffer.position();
        }

        void position(int position) {
            if (position < 0 || position > buffer.limit()) {
                throw new IllegalArgumentException("Invalid ActiveX stream position");
            }
            buffer.position(position);
            structureStart = position;
        }

        int structureStart() {
            return structureStart;
        }

        int limit() {
            return buffer.limit();
        }

        int remaining() {
            return buffer.remaining();
        }

        void align(int boundary) {
            int relative = buffer.position() - structureStart;
            int padding = Math.floorMod(-relative, boundary);
            require(padding);
            buffer.position(buffer.position() + padding);
        }

        int readUnsignedByte() {
            require(1);
            return Byte.toUnsignedInt(buffer.get());
        }

        int readUnsignedShort() {
            require(2);
            return Short.toUnsignedInt(buffer.getShort());
        }

        int readInt() {
            require(4);
            return buffer.getInt();
        }

        long readUnsignedInt() {
            return Integer.toUnsignedLong(readInt());
        }

        long readLong() {
            require(8);
            return buffer.getLong();
        }

        String readString(@Nullable StringSize size) {
            if (size == null || size.byteCount() == 0) {
                return "";
            }
            require(size.byteCount());
            byte[] bytes = new byte[size.byteCount()];
            buffer.get(bytes);
            align(4);
            String value = new String(bytes, size.compressed() ? COMPRESSED_STRING_CHARSET
                    : StandardCharsets.UTF_16LE);
            int delimiter = value.indexOf('\u0000');
            return delimiter < 0 ? value : value.substring(0, delimiter);
        }

        private void require(int byteCount) {
            if (byteCount < 0 || byteCount > buffer.remaining()) {
                throw new IllegalArgumentException("Truncated ActiveX persistence stream");
            }
        }
    }
}
