/*
 * Holds laid-out Office Math as one paragraph element with fixed width, height and baseline. The
 * element carries positioned text pieces and colored rule lines. The package-private PlacedText
 * and PlacedRule values carry layout coordinates that can be translated or horizontally scaled.
 * The constructor turns them into RowTextPieces and MathRules. Moving the element moves every text
 * piece by the same offset, while the rule lines keep their constructor coordinates.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.view.paragraph.RowTextPiece;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Laid out Office Math content made of positioned text pieces and rules.
 */
public final class OfficeMathElement extends Positionable implements ParagraphElement {

    private final double width;
    private final double height;
    private final double baseline;

    private final RenderFont renderFont;
    private final List<RowTextPiece> textPieces;
    private final List<MathRule> rules;

    @Override
    public @Nonnull Runnable captureLayoutState() {
        // Combines the captures of the element and of each text piece, so running the returned
        // Runnable runs the element's capture first and then every piece's.
        Runnable position = super.captureLayoutState();
        List<Runnable> pieces = textPieces.stream().map(Positionable::captureLayoutState).toList();
        return () -> {
            position.run();
            pieces.forEach(Runnable::run);
        };
    }

    OfficeMathElement(double width, double height, double baseline, RenderFont renderFont, List<PlacedText> placedText,
            List<PlacedRule> placedRules) {
        this.width = width;
        this.height = height;
        this.baseline = baseline;
        this.renderFont = renderFont;

        List<RowTextPiece> pieces = new ArrayList<>();
        for (PlacedText text : placedText) {
            RowTextPiece piece = new RowTextPiece(text.element.getText(), text.width, text.x, text.element, 0, 1.0, 0.0,
                    false, text.widthScale);
            // Each piece's page position starts at its placed x and y. Later setPageX, setPageY
            // and move calls shift it by offsets.
            piece.setPageX(text.x);
            piece.setPageY(text.y);
            pieces.add(piece);
        }
        this.textPieces = Collections.unmodifiableList(pieces);

        List<MathRule> mathRules = new ArrayList<>();
        for (PlacedRule rule : placedRules) {
            // A rule without a color is drawn black.
            mathRules.add(new MathRule(new Line2D.Double(rule.x1, rule.y1, rule.x2, rule.y2),
                    rule.color == null ? Color.BLACK : rule.color));
        }
        this.rules = Collections.unmodifiableList(mathRules);
    }

    @Override
    public ParagraphElementType getElementType() {
        return ParagraphElementType.MathFunction;
    }

    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public RenderFont getRenderFont() {
        return renderFont;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public double getBaseline() {
        return baseline;
    }

    public List<RowTextPiece> getTextPieces() {
        return textPieces;
    }

    public List<MathRule> getRules() {
        return rules;
    }

    @Override
    public void setPageX(double pageX) {
        // The offset is taken before super.setPageX changes getPageX. Moving from 10 to 25 shifts
        // every text piece by 15.
        double offset = pageX - getPageX();
        super.setPageX(pageX);
        for (RowTextPiece piece : textPieces) {
            piece.move(offset, 0.0);
        }
    }

    @Override
    public void setPageY(double pageY) {
        // The same as for x. The offset is read before the vertical position changes.
        double offset = pageY - getPageY();
        super.setPageY(pageY);
        for (RowTextPiece piece : textPieces) {
            piece.move(0.0, offset);
        }
    }

    @Override
    public void move(double xOffset, double yOffset) {
        super.move(xOffset, yOffset);
        for (RowTextPiece piece : textPieces) {
            piece.move(xOffset, yOffset);
        }
    }

    /** A line drawn as part of the math layout, with its color. */
    public static final class MathRule {
        private final Line2D.Double line;
        private final Color color;

        private MathRule(Line2D.Double line, Color color) {
            this.line = line;
            this.color = color;
        }

        public Line2D.Double getLine() {
            // Returns a fresh copy, so callers cannot alter the stored line.
            return new Line2D.Double(line.x1, line.y1, line.x2, line.y2);
        }

        public Color getColor() {
            return color;
        }
    }

    /** Text element with its position, width and horizontal scale before it becomes a row text piece. */
    static final class PlacedText {
        final TextRowElement element;
        private final double x;
        private final double y;
        private final double width;
        private final double widthScale;

        /**
         * A newly placed text starts with a horizontal scale of 1.0.
         */
        PlacedText(TextRowElement element, double x, double y, double width) {
            this(element, x, y, width, 1.0);
        }

        private PlacedText(TextRowElement element, double x, double y, double width, double widthScale) {
            this.element = element;
            this.x = x;
            this.y = y;
            this.width = width;
            this.widthScale = widthScale;
        }

        PlacedText translated(double xOffset, double yOffset) {
            return new PlacedText(element, x + xOffset, y + yOffset, width, widthScale);
        }

        /**
         * Scales x and width, keeps y, and multiplies widthScale. Scaling twice by 0.5 leaves a
         * widthScale of 0.25.
         */
        PlacedText scaledHorizontally(double scale) {
            return new PlacedText(element, x * scale, y, width * scale, widthScale * scale);
        }
    }

    /** Rule endpoints and optional color before they become a MathRule. */
    static final class PlacedRule {
        private final double x1;
        private final double y1;
        private final double x2;
        private final double y2;
        private final Color color;

        PlacedRule(double x1, double y1, double x2, double y2) {
            this(x1, y1, x2, y2, null);
        }

        PlacedRule(double x1, double y1, double x2, double y2, Color color) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.color = color;
        }

        /**
         * Moves both endpoints by the same offset and keeps the color.
         */
        PlacedRule translated(double xOffset, double yOffset) {
            return new PlacedRule(x1 + xOffset, y1 + yOffset, x2 + xOffset, y2 + yOffset, color);
        }

        /**
         * Only the x coordinates are scaled, so a horizontal rule from 2 to 6 scaled by 0.5 spans
         * 1 to 3 at the same height.
         */
        PlacedRule scaledHorizontally(double scale) {
            return new PlacedRule(x1 * scale, y1, x2 * scale, y2, color);
        }
    }
}
