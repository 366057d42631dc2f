/*
 * Turns one laid-out row piece of text into drawing calls on a Graphics2D. The constructor reads
 * the row and its parent element's render font once. From them it builds a transform to the row's
 * baseline on the page, per-character advances in points, tracking kerning and all effect flags;
 * later only the setters change state. renderPage draws on a transformed copy of the graphics in
 * layers: background and run border, then effect layers under the glyphs, then the glyphs by one
 * of several exclusive paths, then outline effects, emphasis marks and strikethrough on top. Every
 * path gets its fonts through getFormattedFont.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.TextEffects;
import com.inet.docx.document.elements.style.TextStrikeStyle;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.paragraph.StringLayouter.FontRun;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.paragraph.RowTextPiece;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.lang.Character.UnicodeScript;
import java.text.Bidi;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STCombineBrackets;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEm;

/**
 * Renders a RowTextPiece
 */
@SuppressWarnings("javadoc")
public class RenderText extends RenderBaseObject {

    /**
     * Gray for the one-unit offset copies drawn by shadow, emboss and imprint; emboss and imprint
     * pair it with the white highlight, offset in opposite directions.
     */
    private static final Color TEXT_SHADOW_COLOR = new Color(128, 128, 128);
    private static final Color TEXT_RELIEF_HIGHLIGHT_COLOR = Color.WHITE;
    /**
     * Scripts whose code points allow the plain drawString path; canRenderAsStrings refuses the
     * fast path if any code point of the text belongs to another script.
     */
    private static final Set<UnicodeScript> STRING_SCRIPTS = Set.of(UnicodeScript.COMMON, UnicodeScript.INHERITED, UnicodeScript.LATIN, UnicodeScript.GREEK,
            UnicodeScript.CYRILLIC, UnicodeScript.ARMENIAN, UnicodeScript.GEORGIAN, UnicodeScript.HAN, UnicodeScript.HIRAGANA, UnicodeScript.KATAKANA,
            UnicodeScript.BOPOMOFO, UnicodeScript.HANGUL);

    /**
     * Translation to the row's page position and baseline, then the horizontal width scale, then
     * preTransformMatrix outermost; renderPage applies it so all drawing uses baseline-relative
     * coordinates with x = 0 at the row start.
     */
    private final AffineTransform transform;
    /**
     * Background paint of the text element, or the page background when it has none;
     * renderBackground fills nothing when this equals the page background.
     */
    private final Paint strokePaint;
    private final Paint fillPaint;
    /**
     * Element color, or black when the element has none; fillPaint is derived from it and is fully
     * transparent for outlined text.
     */
    private final Paint glyphPaint;
    private final String text;
    /**
     * Text actually drawn: a trailing soft hyphen on a bounded row becomes a visible "-"; getText
     * still returns the unmodified text.
     */
    private final String renderedText;
    private final StringLayouter stringLayouter;
    /**
     * Advances in points per char index, already multiplied by widthScale and widened by
     * characterSpacing; drawing loops divide by widthScale again because the transform re-applies
     * the scale, and read only the entry at each cluster's start index as that cluster's advance.
     */
    private final double[] charWidths;
    /**
     * Null unless the font has tracking; slot 0 stays 0 and every later non-zero-width slot gets
     * the negated tracking, so no gap is removed before the first character.
     */
    private final double[] kerning;
    /**
     * Font spacing value, added as TextAttribute.TRACKING by getFormattedFont to every font used
     * for drawing.
     */
    private final double tracking;
    private final double widthScale;
    private final double characterSpacing;
    private final boolean kashidaJustified;
    /**
     * Target width in points for kashida-justified drawing, without width scale; 0 when the row is
     * not kashida-justified, and then widths come from charWidths instead.
     */
    private final double justifiedWidth;
    private final TextEffects textEffects;
    /**
     * Set after construction; when non-null, renderPage and the effect layers fill or draw warped
     * outlines from createEffectGlyphs instead of using the other drawing paths.
     */
    private TextArchDownWarp textWarp;

    private final boolean outline;
    private final boolean shadow;
    private final boolean emboss;
    private final boolean imprint;
    private final LineProperties runBorder;
    private final STEm.Enum emphasisMark;
    private final boolean eastAsianCombine;
    private final STCombineBrackets.Enum eastAsianCombineBrackets;
    private final float eastAsianCombineCellSize;
    private final boolean eastAsianVertical;
    /**
     * These four are mutable and filled in by the constructor through the setters.
     */
    private boolean isSuperscript;
    private boolean isSubscript;
    private TextStrikeStyle strikeStyle = TextStrikeStyle.NONE;
    private boolean hasUnderline;
    private final Color defaultPageBg;
    /**
     * Baseline height in points; backgrounds, borders and emphasis marks use -baselineHeight as
     * the top edge of the row.
     */
    private final double baselineHeight;
    private final boolean isBound;
    private final boolean verticalIdeographic;
    @Nullable
    private final VerticalGlyphLayout verticalGlyphs;

    /**
     * True for a one-character row holding a newline or one of two private-use characters;
     * renderPage then draws nothing, not even the background.
     */
    private boolean isControlElement = false;

    /**
     * When true, background and run border are still drawn but all glyph layers are skipped.
     */
    private boolean isEmpty;

    /**
     * Set the warp applied to the glyph outlines of this text
     * 
     * @param textWarp the TextWarp format
     */
    void setTextWarp(TextArchDownWarp textWarp) {
        // Not final, so a warp set after the first render changes later renders.
        this.textWarp = textWarp;
    }

    /**
     * @return the strokePaint
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * @return the fillPaint
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @return the font
     */
    public Font getFont() {
        return stringLayouter.getFont();
    }

    /**
     * @return the font runs of the rendered text
     */
    public List<FontRun> getFontRuns() {
        // Runs are computed from the rendered text, so a soft hyphen at a break appears as "-".
        return stringLayouter.getFontRuns(renderedText);
    }

    /**
     * @return the charWidths
     */
    public double[] getCharWidths() {
        // Returns the internal array itself; changing its entries changes the advances used by
        // later drawing.
        return charWidths;
    }

    /**
     * @return the kerning
     */
    public double[] getKerning() {
        return kerning;
    }

    /**
     * @return the transform
     */
    public AffineTransform getTransform() {
        return transform;
    }

    /**
     * @return the isSuperScript
     */
    public boolean isSuperscript() {
        return isSuperscript;
    }

    /**
     * @return the isSubScript
     */
    public boolean isSubscript() {
        return isSubscript;
    }

    /**
     * @return true if this row is stroked-through
     */
    public boolean isStrikethrough() {
        // Both SINGLE and DOUBLE styles count as active.
        return strikeStyle.isActive();
    }

    public TextStrikeStyle getStrikeStyle() {
        return strikeStyle;
    }

    /**
     * @return true if this row has underline text
     */
    public boolean hasUnderline() {
        return hasUnderline;
    }

    /**
     * Set if this text is a super script
     * 
     * @param b set the text to a superscript
     */
    public void setSuperscript(boolean b) {
        isSuperscript = b;
    }

    /**
     * Set if this text is a sub script
     * 
     * @param b set the text to a subscript
     */
    public void setSubscript(boolean b) {
        isSubscript = b;
    }

    /**
     * Set if this text is strikethrough
     * 
     * @param b set the text to stroked out
     */
    public void setStrikethrough(boolean b) {
        // True always selects SINGLE, so it replaces a DOUBLE style set earlier; false clears any
        // style.
        strikeStyle = b ? TextStrikeStyle.SINGLE : TextStrikeStyle.NONE;
    }

    /**
     * Set the strike style for this text.
     * 
     * @param strikeStyle the strike style, or null for no strikethrough
     */
    public void setStrikeStyle(TextStrikeStyle strikeStyle) {
        // Null is stored as NONE so strikeStyle.isActive() never meets null.
        this.strikeStyle = strikeStyle != null ? strikeStyle : TextStrikeStyle.NONE;
    }

    /**
     * Set if this text has and underline
     * 
     * @param b set the text to has a line below it
     */
    public void setHasUnderline(boolean b) {
        this.hasUnderline = b;
    }

    /**
     * @return baseline height of this row element
     */
    public double getTextHeight() {
        // Value is in points, converted from the render font's baseline height.
        return baselineHeight;
    }

    /**
     * @return the hyphentation of this row
     */
    public boolean isBound() {
        // True when the row is bounded and ends in a hyphen, soft or visible.
        return isBound;
    }

    /**
     * @return true if this text is no visible text but a control character
     */
    public boolean isControlElement() {
        return isControlElement;
    }

    /**
     * Create a renderer for a text in one row of text.
     * 
     * @param row the row which contains the text
     * @param stringLayouter format of the text
     * @param preTransformMatrix pretransformation to move the text to the correct position
     * @param pageBgDefaultColor set the default color for the stroke color, defines if the background of the text is rendered
     */
    public RenderText(RowTextPiece row, StringLayouter stringLayouter, AffineTransform preTransformMatrix, Color pageBgDefaultColor) {
        // Delegates with vertical ideographic layout switched off.
        this(row, stringLayouter, preTransformMatrix, pageBgDefaultColor, false);
    }

    /**
     * Create a renderer for a row of text with optional vertical ideographic layout.
     * 
     * @param row row containing the text
     * @param stringLayouter text layouter for the current font
     * @param preTransformMatrix transformation into page coordinates
     * @param pageBgDefaultColor default page background color
     * @param verticalIdeographic true for east-Asian vertical rendering
     */
    public RenderText(RowTextPiece row, StringLayouter stringLayouter, AffineTransform preTransformMatrix, Color pageBgDefaultColor,
            boolean verticalIdeographic) {
        // A null layout lets the main constructor build its own VerticalGlyphLayout when
        // verticalIdeographic is true.
        this(row, stringLayouter, preTransformMatrix, pageBgDefaultColor, verticalIdeographic, null);
    }

    /**
     * Derives everything from the row and its parent's render font; widths must be scaled before
     * spacing is added, and the order of field assignments matters only for values such as
     * widthScale and characterSpacing that the helper methods read.
     */
    RenderText(RowTextPiece row, StringLayouter stringLayouter, AffineTransform preTransformMatrix, Color pageBgDefaultColor, boolean verticalIdeographic,
            @Nullable VerticalGlyphLayout verticalGlyphs) {
        // Only a row consisting of exactly one such character is a control element; the same
        // character inside longer text is drawn.
        if (row.getText().length() == 1) {
            char letter = row.getText().charAt(0);
            if (letter == '\n' || letter == '\uf000' || letter == '\uf001') {
                isControlElement = true;
            }
        }
        TextRowElement textElement = row.getParent();
        RenderFont format = textElement.getRenderFont();
        // For east-Asian vertical text the origin moves up by the row height minus the font
        // descent, putting the baseline near the top of the row.
        double eastAsianTextOriginCorrection = format.isEastAsianVertical() ? row.getHeight() - format.getRenderDimensions().getDescent() : 0.0;
        // y in twips = pageY + baselineHeight - verticalOffset - correction, then converted; e.g.
        // pageY 1000, baseline 240, offset 0, no correction gives 1240 twips before conversion.
        AffineTransform t = new AffineTransform(1.0, 0.0, 0.0, 1.0, Util.convertTwipsToPoint(row.getPageX()),
                Util.convertTwipsToPoint(row.getPageY() + format.getRenderDimensions().getBaselineHeight() - format.getVerticalOffset()
                        - eastAsianTextOriginCorrection));
        widthScale = row.getWidthScale();
        // Scaling after the translation stretches only local x positions, so the row's page
        // position stays unscaled; preConcatenate makes preTransformMatrix act last.
        t.scale(widthScale, 1.0);
        t.preConcatenate(preTransformMatrix);

        Paint strokePaint = textElement.getBackgroundColor();
        if (strokePaint == null) {
            strokePaint = pageBgDefaultColor;
        }

        String text = row.getText();
        boolean softHyphenBounded = row.isBounded() && text.endsWith("\u00ad");
        boolean isBound = softHyphenBounded || row.isBounded() && text.endsWith("-");
        String renderedText = softHyphenBounded ? text.substring(0, text.length() - 1) + "-" : text;
        this.kashidaJustified = row.isKashidaJustified();
        // Gaps between clusters plus one trailing gap when included; e.g. 5 clusters without
        // trailing spacing give 4 gaps, with it 5, and 0 clusters give 0.
        int justifiedClusterCount = stringLayouter.getGlyphClusters(renderedText).size();
        int justifiedGapCount = Math.max(0, justifiedClusterCount - 1)
                + (row.isTrailingCharacterSpacingIncluded() && justifiedClusterCount > 0 ? 1 : 0);
        // Character spacing is removed before justification and added back later; dividing by
        // widthScale matches the transform that scales x again. Example: width 1000, spacing 20, 4
        // gaps, scale 1 gives a target of 920.
        double justifiedTargetWidth = (row.getWidth() - row.getCharacterSpacing() * justifiedGapCount) / widthScale;
        this.justifiedWidth = kashidaJustified ? Util.convertTwipsToPoint(justifiedTargetWidth) : 0.0;
        this.charWidths = kashidaJustified ? Util.calcToPoint(stringLayouter.calcJustifiedCharWidths(renderedText, justifiedTargetWidth))
                : Util.calcToPoint(stringLayouter.calcCharWidths(renderedText));
        // Scale first, then add spacing: an advance w*s + c is drawn as (w*s + c)/s and scaled
        // back to w*s + c, so every page gap is exactly characterSpacing regardless of scale.
        applyWidthScale();
        this.characterSpacing = Util.convertTwipsToPoint(row.getCharacterSpacing());
        applyCharacterSpacing(row);

        double[] kerning = null;
        // Kerning is only built when there is at least one width and the font has spacing.
        if (charWidths.length > 0 && format.getSpacing() != 0) {
            int charCount = Math.max(charWidths.length, 1);
            kerning = new double[charCount];
            for (int i = 1; i < kerning.length; i++) {
                // the tracking reduces the spaces between the characters but not between the characters and the line ends
                kerning[i] = charWidths[i] == 0 ? 0 : -format.getSpacing();
            }
        }

        LineProperties underline = format.getUnderline();
        // EMPTY_LINE counts as no underline, like null.
        setHasUnderline(underline != null && underline != LineProperties.EMPTY_LINE);
        setStrikeStyle(format.getStrikeStyle());
        setSuperscript(format.getVerticalAlign() == STVerticalAlignRun.SUPERSCRIPT);
        setSubscript(format.getVerticalAlign() == STVerticalAlignRun.SUBSCRIPT);
        this.defaultPageBg = pageBgDefaultColor;
        this.transform = t;
        this.strokePaint = strokePaint;
        this.glyphPaint = textElement.getColor() != null ? textElement.getColor() : Color.BLACK;
        this.textEffects = format.getTextEffects();
        this.outline = format.isOutline();
        this.shadow = format.hasShadow();
        this.emboss = format.isEmbossed();
        this.imprint = format.isImprinted();
        this.runBorder = format.getRunBorder();
        this.emphasisMark = format.getEmphasisMark();
        this.eastAsianCombine = format.isEastAsianCombine();
        this.eastAsianCombineBrackets = format.getEastAsianCombineBrackets();
        this.eastAsianCombineCellSize = format.getEastAsianCombineCellSize();
        this.eastAsianVertical = format.isEastAsianVertical();
        // Outlined text gets a transparent fill so only the stroked outline shows.
        this.fillPaint = outline ? new Color(0, 0, 0, 0) : glyphPaint;
        this.text = text;
        this.renderedText = renderedText;
        this.stringLayouter = stringLayouter;
        this.kerning = kerning;
        this.tracking = format.getSpacing();
        this.baselineHeight = Util.convertTwipsToPoint(row.getParent().getRenderFont().getRenderDimensions().getBaselineHeight());
        this.isBound = isBound;
        this.verticalIdeographic = verticalIdeographic;
        // A given layout is reused; otherwise one is built from the layouter and rendered text.
        this.verticalGlyphs = verticalIdeographic ? (verticalGlyphs != null ? verticalGlyphs : new VerticalGlyphLayout(this.stringLayouter, this.renderedText))
                : null;
        this.isEmpty = row.isEmpty();
    }

    /**
     * Example: widths [6, 0, 5, 4], spacing 1, trailing not included gives [7, 0, 6, 4];
     * zero-width entries never gain spacing and an all-zero array stays unchanged.
     */
    private void applyCharacterSpacing(RowTextPiece row) {
        double spacing = this.characterSpacing;
        if (spacing == 0.0 || charWidths.length == 0) {
            return;
        }
        // Stays -1 when every width is zero; the loop below then adds nothing because it skips
        // zero entries.
        int lastGlyphIndex = -1;
        for (int i = 0; i < charWidths.length; i++) {
            if (charWidths[i] != 0.0) {
                lastGlyphIndex = i;
            }
        }
        for (int i = 0; i < charWidths.length; i++) {
            if (charWidths[i] == 0.0) {
                continue;
            }
            if (i == lastGlyphIndex && !row.isTrailingCharacterSpacingIncluded()) {
                continue;
            }
            charWidths[i] += spacing;
        }
    }

    /**
     * Example: widths [10, 0, 8] with scale 0.5 become [5, 0, 4]; scale 1 leaves the array
     * untouched.
     */
    private void applyWidthScale() {
        if (widthScale == 1.0) {
            return;
        }
        for (int i = 0; i < charWidths.length; i++) {
            charWidths[i] *= widthScale;
        }
    }

    /**
     * @return whether this run should be painted with east-Asian vertical ideographic glyph layout
     */
    public boolean isVerticalIdeographic() {
        return verticalIdeographic;
    }

    @Override
    public void renderPage(Graphics2D g2, Rectangle2D imgBounds) {
        // Defaults to glyph output, so the drawString fast path is never taken here.
        renderPage(g2, imgBounds, TextOutput.GLYPHS);
    }

    /**
     * Layer order matters: later calls paint over earlier ones, so backgrounds go first, shadows
     * and relief copies under the glyphs, and marks and strike lines on top.
     */
    @Override
    public void renderPage(@Nonnull Graphics2D g2, @Nonnull Rectangle2D imgBounds, @Nonnull TextOutput textOutput) {
        if (isControlElement) {
            return;
        }
        // Drawing on a copy keeps the transform, paint, stroke and font changes away from the
        // caller's graphics; the copy is disposed on both exit paths.
        Graphics2D g2Temp = (Graphics2D)g2.create();
        g2Temp.transform(transform);
        String renderedText = this.renderedText;

        renderBackground(g2Temp, renderedText);
        renderRunBorder(g2Temp, renderedText);

        // Empty rows still show their background and border but skip every glyph layer.
        if (isEmpty) {
            g2Temp.dispose();
            return;
        }

        Shape textEffectGlyphs = null;
        // Outlines are built once when a warp or text effects exist and reused for the shadow, the
        // warped fill and the effect outline.
        if (textWarp != null || !TextEffects.EMPTY.equals(textEffects)) {
            textEffectGlyphs = createEffectGlyphs(g2Temp, renderedText);
            TextEffectPainter.paintShadow(g2Temp, textEffectGlyphs, textEffects);
        }
        if (shadow) {
            renderShadow(g2Temp, renderedText);
        }
        if (emboss) {
            renderEmboss(g2Temp, renderedText);
        }
        if (imprint) {
            renderImprint(g2Temp, renderedText);
        }

        // Branches are exclusive and ordered by priority: warp, combined, east-Asian vertical,
        // outline, vertical ideographic, kashida, plain strings, adjusted advances, then plain
        // layouter drawing; e.g. outlined combined text is drawn by the combined path.
        g2Temp.setPaint(glyphPaint);
        if (textWarp != null) {
            if (outline) {
                renderOutline(g2Temp, renderedText);
            } else {
                // textEffectGlyphs is non-null here because a warp always triggers its creation
                // above.
                g2Temp.fill(textEffectGlyphs);
            }
        } else if (eastAsianCombine) {
            renderEastAsianCombined(g2Temp, renderedText);
        } else if (eastAsianVertical) {
            renderEastAsianVertical(g2Temp, renderedText);
        } else if (outline) {
            renderOutline(g2Temp, renderedText);
        } else if (verticalIdeographic) {
            renderVerticalIdeographic(g2Temp, renderedText);
        } else if (kashidaJustified) {
            stringLayouter.drawJustifiedText(g2Temp, renderedText, this::getFormattedFont, (float)justifiedWidth, 0, 0);
        } else if (textOutput == TextOutput.STRINGS && canRenderAsStrings(renderedText)) {
            renderAsStrings(g2Temp, renderedText);
        } else if (characterSpacing != 0) {
            renderWithAdjustedAdvances(g2Temp, renderedText);
        } else {
            stringLayouter.drawText(g2Temp, renderedText, this::getFormattedFont, 0, 0);
        }
        if (textEffectGlyphs != null) {
            TextEffectPainter.paintOutline(g2Temp, textEffectGlyphs, textEffects);
        }
        // Combined text gets no emphasis marks; strikethrough is drawn for every active style.
        if (!eastAsianCombine) {
            renderEmphasisMarks(g2Temp, renderedText);
        }
        if (strikeStyle.isActive()) {
            renderStrikethrough(g2Temp, renderedText);
        }

        g2Temp.dispose();
    }

    /**
     * Without character spacing, or with kashida justification, one outline is made for the whole
     * string; otherwise each cluster outline is translated to its accumulated advance so spacing
     * matches the drawn glyphs.
     */
    private Shape createEffectGlyphs(Graphics2D g2Temp, String renderedText) {
        if (characterSpacing == 0 || kashidaJustified) {
            Shape textEffectGlyphs = stringLayouter.createGlyphOutline(renderedText, g2Temp.getFontRenderContext(), this::getFormattedFont,
                    kashidaJustified ? (float)justifiedWidth : 0);
            // The warp receives the row transform along with the outline.
            return textWarp == null ? textEffectGlyphs : textWarp.transform(textEffectGlyphs, transform);
        }

        Path2D.Double textEffectGlyphs = new Path2D.Double();
        double offset = 0;
        for (FontRun fontRun : stringLayouter.getGlyphClusters(renderedText)) {
            Shape glyph = stringLayouter.createGlyphOutline(fontRun.text(), g2Temp.getFontRenderContext(), this::getFormattedFont, 0);
            textEffectGlyphs.append(AffineTransform.getTranslateInstance(offset, 0).createTransformedShape(glyph), false);
            // Advance per cluster comes from the entry at its start index, divided by widthScale
            // because the outline is drawn inside the scaled transform.
            offset += charWidths[fontRun.start()] / widthScale;
        }
        return textWarp == null ? textEffectGlyphs : textWarp.transform(textEffectGlyphs, transform);
    }

    /**
     * Fits opening bracket, text and closing bracket into one cell eastAsianCombineCellSize wide.
     * Example: cell 10, brackets 3 each, text 8 needs 14, so the scale is 10/14 and the start is
     * 0; needing only 8 keeps scale 1 and centers with start 1.
     */
    private void renderEastAsianCombined(Graphics2D g2, String text) {
        String[] brackets = getEastAsianCombineBrackets();
        Font textFont = getFormattedFont(stringLayouter.getFont());
        // Bracket font size equals the cell size, so brackets span the whole cell height.
        Font bracketFont = textFont.deriveFont(eastAsianCombineCellSize);
        FontRenderContext frc = g2.getFontRenderContext();
        double bracketStartWidth = bracketFont.getStringBounds(brackets[0], frc).getWidth();
        double textWidth = Arrays.stream(charWidths).sum() / widthScale;
        double bracketEndWidth = bracketFont.getStringBounds(brackets[1], frc).getWidth();
        double requiredWidth = bracketStartWidth + textWidth + bracketEndWidth;
        double horizontalScale = requiredWidth > eastAsianCombineCellSize && requiredWidth > 0 ? eastAsianCombineCellSize / requiredWidth : 1.0;
        double startPosition = horizontalScale < 1.0 ? 0.0 : (eastAsianCombineCellSize - requiredWidth) / 2.0;
        LineMetrics textMetrics = textFont.getLineMetrics(text, frc);
        LineMetrics bracketMetrics = bracketFont.getLineMetrics(brackets[0] + brackets[1], frc);
        // Brackets sit half a text descent below the origin; the text is raised by half the height
        // difference, which centers it vertically against the brackets.
        double bracketBaseline = textMetrics.getDescent() / 2.0;
        double textBaseline = bracketBaseline - (bracketMetrics.getHeight() - textMetrics.getHeight()) / 2.0;

        Graphics2D g2Temp = (Graphics2D)g2.create();
        try {
            g2Temp.scale(horizontalScale, 1.0);
            // Positions are divided by the horizontal scale because the graphics copy multiplies x
            // by it again.
            double x = startPosition / horizontalScale;
            g2Temp.setFont(bracketFont);
            g2Temp.drawString(brackets[0], (float)x, (float)bracketBaseline);
            x += bracketStartWidth;

            Graphics2D textGraphics = (Graphics2D)g2Temp.create();
            try {
                // A separate copy keeps the translation from shifting the closing bracket.
                textGraphics.translate(x, textBaseline);
                if (characterSpacing != 0) {
                    renderWithAdjustedAdvances(textGraphics, text);
                } else {
                    stringLayouter.drawText(textGraphics, text, this::getFormattedFont, 0, 0);
                }
            } finally {
                textGraphics.dispose();
            }

            x += textWidth;
            g2Temp.setFont(bracketFont);
            g2Temp.drawString(brackets[1], (float)x, (float)bracketBaseline);
        } finally {
            g2Temp.dispose();
        }
    }

    /**
     * Null or any unlisted value yields two empty strings, so the combined cell holds the text
     * with zero-width brackets.
     */
    private String[] getEastAsianCombineBrackets() {
        String brackets = eastAsianCombineBrackets == null ? "none" : eastAsianCombineBrackets.toString();
        switch (brackets) {
            case "round":
                return new String[] {"(", ")"};
            case "square":
                return new String[] {"[", "]"};
            case "angle":
                return new String[] {"<", ">"};
            case "curly":
                return new String[] {"{", "}"};
            default:
                return new String[] {"", ""};
        }
    }

    /**
     * Rotates a quarter turn about the baseline origin on a copy so the caller's graphics keep
     * their orientation.
     */
    private void renderEastAsianVertical(Graphics2D g2, String text) {
        Graphics2D textGraphics = (Graphics2D)g2.create();
        try {
            textGraphics.rotate(Math.PI / 2);
            if (characterSpacing != 0) {
                renderWithAdjustedAdvances(textGraphics, text);
            } else {
                stringLayouter.drawText(textGraphics, text, this::getFormattedFont, 0, 0);
            }
        } finally {
            textGraphics.dispose();
        }
    }

    /**
     * One unit down and right in the transformed space, so the horizontal offset is also scaled by
     * widthScale.
     */
    private void renderShadow(Graphics2D g2, String renderedText) {
        renderTextEffect(g2, renderedText, TEXT_SHADOW_COLOR, 1.0, 1.0);
    }

    /**
     * Emboss puts the light copy up-left and the gray copy down-right; imprint below swaps them,
     * so the glyph drawn later appears raised or pressed in.
     */
    private void renderEmboss(Graphics2D g2, String renderedText) {
        renderTextEffect(g2, renderedText, TEXT_RELIEF_HIGHLIGHT_COLOR, -1.0, -1.0);
        renderTextEffect(g2, renderedText, TEXT_SHADOW_COLOR, 1.0, 1.0);
    }

    private void renderImprint(Graphics2D g2, String renderedText) {
        renderTextEffect(g2, renderedText, TEXT_SHADOW_COLOR, -1.0, -1.0);
        renderTextEffect(g2, renderedText, TEXT_RELIEF_HIGHLIGHT_COLOR, 1.0, 1.0);
    }

    /**
     * Mirrors the glyph path dispatch of renderPage without the outline and string branches,
     * drawing in the given paint at the given offset on a disposable copy.
     */
    private void renderTextEffect(Graphics2D g2, String renderedText, Paint paint, double offsetX, double offsetY) {
        Graphics2D textGraphics = (Graphics2D)g2.create();
        textGraphics.translate(offsetX, offsetY);
        textGraphics.setPaint(paint);
        if (textWarp != null) {
            textGraphics.fill(createEffectGlyphs(textGraphics, renderedText));
        } else if (eastAsianCombine) {
            renderEastAsianCombined(textGraphics, renderedText);
        } else if (eastAsianVertical) {
            renderEastAsianVertical(textGraphics, renderedText);
        } else if (verticalIdeographic) {
            renderVerticalIdeographic(textGraphics, renderedText);
        } else if (kashidaJustified) {
            stringLayouter.drawJustifiedText(textGraphics, renderedText, this::getFormattedFont, (float)justifiedWidth, 0, 0);
        } else if (characterSpacing != 0) {
            renderWithAdjustedAdvances(textGraphics, renderedText);
        } else {
            stringLayouter.drawText(textGraphics, renderedText, this::getFormattedFont, 0, 0);
        }
        textGraphics.dispose();
    }

    /**
     * Nothing is drawn for a missing, empty, NONE-styled or colorless border, for empty text, or
     * when width or height is non-positive or non-finite.
     */
    private void renderRunBorder(Graphics2D g2, String renderedText) {
        if (runBorder == null || runBorder == LineProperties.EMPTY_LINE || runBorder.isLineStyle(LineStyle.NONE) || renderedText.isEmpty()
                || runBorder.getColor() == null) {
            return;
        }
        double width = kashidaJustified ? justifiedWidth : Arrays.stream(charWidths).sum() / widthScale;
        double height = Util.convertTwipsToPoint(stringLayouter.getFontDimensions().getRowHeight());
        if (width <= 0 || height <= 0 || !Double.isFinite(width) || !Double.isFinite(height)) {
            return;
        }

        // Box grows by the border gap on every side: e.g. width 40, height 14, gap 2 gives a 44 by
        // 18 box starting at (-2, -baselineHeight - 2).
        double borderGap = Util.convertTwipsToPoint(runBorder.getSpace());
        // Border width is at least 0.5 so thin borders stay visible.
        float lineWidth = (float)Math.max(0.5, Util.convertTwipsToPoint(runBorder.getWidth()));
        Stroke oldStroke = g2.getStroke();
        Paint oldPaint = g2.getPaint();
        g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        g2.setPaint(runBorder.getColor());
        g2.draw(new Rectangle2D.Double(-borderGap, -baselineHeight - borderGap, width + 2 * borderGap, height + 2 * borderGap));
        // Paint and stroke are restored because the caller's graphics are used directly.
        g2.setPaint(oldPaint);
        g2.setStroke(oldStroke);
    }

    /**
     * One mark per glyph cluster that contains a letter or digit, centered on that cluster's
     * advance; other clusters only move the position on.
     */
    private void renderEmphasisMarks(Graphics2D g2, String renderedText) {
        if (emphasisMark == null || emphasisMark == STEm.NONE || renderedText.isEmpty()) {
            return;
        }
        Font font = getFormattedFont(stringLayouter.getFont());
        // Example: a 12 pt font gives max(1.5, 1.2) = 1.5, a 24 pt font gives 2.4.
        double markSize = Math.max(1.5, font.getSize2D() / 10.0);
        double textPosition = Util.convertTwipsToPoint(stringLayouter.getFontDimensions().getDescent());
        // Under-dot marks go below the descent; every other mark goes above the top of the row.
        double markY = emphasisMark == STEm.UNDER_DOT ? textPosition + markSize : -baselineHeight - markSize;
        double x = 0;
        Paint oldPaint = g2.getPaint();
        Stroke oldStroke = g2.getStroke();
        g2.setPaint(glyphPaint);
        g2.setStroke(new BasicStroke(Math.max(0.5f, (float)markSize / 4)));
        for (FontRun fontRun : stringLayouter.getGlyphClusters(renderedText)) {
            double charWidth = charWidths[fontRun.start()] / widthScale;
            if (fontRun.text().codePoints().anyMatch(Character::isLetterOrDigit)) {
                double centerX = x + charWidth / 2.0;
                Ellipse2D.Double dot = new Ellipse2D.Double(centerX - markSize / 2.0, markY - markSize / 2.0, markSize, markSize);
                // Circle is stroked; every other mark is filled, and comma adds a short diagonal
                // tail below the dot.
                if (emphasisMark == STEm.CIRCLE) {
                    g2.draw(dot);
                } else {
                    g2.fill(dot);
                    if (emphasisMark == STEm.COMMA) {
                        g2.draw(new Line2D.Double(centerX, markY + markSize / 3.0, centerX - markSize / 3.0, markY + markSize));
                    }
                }
            }
            x += charWidth;
        }
        g2.setStroke(oldStroke);
        g2.setPaint(oldPaint);
    }

    /**
     * Render this text if all line are outlined with out a filling
     */
    private void renderOutline(Graphics2D g2, String renderedText) {
        // Outline stroke is the font size / 48, at least 0.5: e.g. 24 pt gives 0.5 and 96 pt gives
        // 2.
        Font font = getFormattedFont(stringLayouter.getFont());
        Stroke oldStroke = g2.getStroke();
        float outlineWidth = Math.max(0.5f, font.getSize2D() / 48f);
        g2.setStroke(new BasicStroke(outlineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (textWarp != null) {
            g2.draw(createEffectGlyphs(g2, renderedText));
        } else if (verticalIdeographic) {
            renderVerticalIdeographic(g2, renderedText);
        } else if (kashidaJustified) {
            stringLayouter.drawOutlinedJustifiedText(g2, renderedText, this::getFormattedFont, (float)justifiedWidth, 0, 0);
        } else if (characterSpacing != 0) {
            // The outlined variant keeps character spacing by drawing clusters one by one.
            renderWithAdjustedAdvances(g2, renderedText, true);
        } else {
            stringLayouter.drawOutlinedText(g2, renderedText, this::getFormattedFont, 0, 0);
        }
        g2.setStroke(oldStroke);
    }

    /**
     * Render the backgrounds for single lines
     */
    private void renderBackground(Graphics2D g2, String renderedText) {
        // default is transparent
        boolean isTransparent = strokePaint.equals(defaultPageBg);
        // Skipped when the background equals the page background or there is no text.
        if (isTransparent || renderedText.isEmpty()) {
            return;
        }
        double y_start = -baselineHeight;
        double y_end;
        double height;
        // Vertical layouts use one glyph advance as width and extend the height down to the last
        // glyph baseline; horizontal rows use the summed advances or the justified width.
        if (verticalIdeographic) {
            double glyphAdvance = verticalGlyphs.glyphAdvancePoints();
            y_end = glyphAdvance;
            height = Util.convertTwipsToPoint(stringLayouter.getFontDimensions().getRowHeight()) + verticalGlyphs.lastBaselinePoints();
        } else {
            y_end = kashidaJustified ? justifiedWidth : Arrays.stream(charWidths).sum() / widthScale;
            height = Util.convertTwipsToPoint(stringLayouter.getFontDimensions().getRowHeight());
        }

        // Nothing is filled when width or height is non-positive or non-finite.
        if (y_end > 0 && height > 0 && Double.isFinite(y_end) && Double.isFinite(height)) {
            g2.setPaint(strokePaint);
            g2.fill(new Rectangle2D.Double(0, y_start, y_end, height));
        }
    }

    private void renderStrikethrough(Graphics2D g2, String renderedText) {
        Font font = getFormattedFont(stringLayouter.getFont());
        LineMetrics lm = font.getLineMetrics(renderedText, g2.getFontRenderContext());
        // Thickness comes from the font's line metrics, at least 0.5.
        float lineWidth = Math.max(0.5f, lm.getStrikethroughThickness());
        // Example: thickness 1 on a 12 pt font gives max(2.5, 1) = 2.5, so the two lines sit 1.25
        // above and below the strike offset.
        float doubleLineGap = Math.max(lineWidth * 2.5f, font.getSize2D() / 12f);
        boolean doubleStrike = strikeStyle == TextStrikeStyle.DOUBLE;
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        // Vertical layouts strike vertically through the middle of the glyph column, from the
        // ascent down to the last baseline plus descent.
        if (verticalIdeographic) {
            double glyphAdvance = verticalGlyphs.glyphAdvancePoints();
            double end = Math.max(0, verticalGlyphs.lastBaselinePoints() + lm.getDescent());
            float x = (float)(glyphAdvance / 2.0);
            if (doubleStrike) {
                g2.draw(new Line2D.Double(x - doubleLineGap / 2, -lm.getAscent(), x - doubleLineGap / 2, end));
                g2.draw(new Line2D.Double(x + doubleLineGap / 2, -lm.getAscent(), x + doubleLineGap / 2, end));
            } else {
                g2.draw(new Line2D.Double(x, -lm.getAscent(), x, end));
            }
        } else {
            // Horizontal width matches the background: justified width or summed advances without
            // the width scale.
            double width = kashidaJustified ? justifiedWidth : Arrays.stream(charWidths).sum() / widthScale;
            float y = lm.getStrikethroughOffset();
            if (doubleStrike) {
                g2.draw(new Line2D.Double(0, y - doubleLineGap / 2, width, y - doubleLineGap / 2));
                g2.draw(new Line2D.Double(0, y + doubleLineGap / 2, width, y + doubleLineGap / 2));
            } else {
                g2.draw(new Line2D.Double(0, y, width, y));
            }
        }
        g2.setStroke(oldStroke);
    }

    private void renderWithAdjustedAdvances(Graphics2D g2, String renderedText) {
        renderWithAdjustedAdvances(g2, renderedText, false);
    }

    /**
     * Draws each cluster at its accumulated x, advancing by the cluster start's stored width, so
     * character spacing shows between glyphs.
     */
    private void renderWithAdjustedAdvances(Graphics2D g2, String renderedText, boolean outline) {
        double x = 0;
        for (FontRun fontRun : stringLayouter.getGlyphClusters(renderedText)) {
            if (outline) {
                stringLayouter.drawOutlinedText(g2, fontRun.text(), this::getFormattedFont, (float)x, 0);
            } else {
                stringLayouter.drawText(g2, fontRun.text(), this::getFormattedFont, (float)x, 0);
            }
            x += charWidths[fontRun.start()] / widthScale;
        }
    }

    /**
     * Plain drawString is allowed only for solid colors, normal baseline position, left-to-right
     * text without bidi needs, listed scripts only, and clusters whose fonts carry no transform.
     */
    private boolean canRenderAsStrings(@Nonnull String renderedText) {
        if (!(glyphPaint instanceof Color) || isSuperscript || isSubscript || stringLayouter.isRightToLeft()) {
            return false;
        }
        if (Bidi.requiresBidi(renderedText.toCharArray(), 0, renderedText.length())) {
            return false;
        }
        if (!renderedText.codePoints().allMatch(codePoint -> STRING_SCRIPTS.contains(UnicodeScript.of(codePoint)))) {
            return false;
        }

        for (FontRun glyphCluster : stringLayouter.getGlyphClusters(renderedText)) {
            if (glyphCluster.font().isTransformed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blank clusters are not drawn but still advance x; each cluster uses the layouter's font as
     * is, and the original graphics font is restored afterwards.
     */
    private void renderAsStrings(@Nonnull Graphics2D g2, @Nonnull String renderedText) {
        Font origonalFont = g2.getFont();
        double x = 0;
        for (FontRun glyphCluster : stringLayouter.getGlyphClusters(renderedText)) {
            if (!glyphCluster.text().isBlank()) {
                g2.setFont(glyphCluster.font());
                g2.drawString(glyphCluster.text(), (float)x, 0);
            }
            x += charWidths[glyphCluster.start()] / widthScale;
        }
        g2.setFont(origonalFont);
    }

    private void renderVerticalIdeographic(Graphics2D g2, String text) {
        verticalGlyphs.draw(g2, this::getFormattedFont);
    }

    /**
     * Each attribute is added by copying the font's attributes and deriving a new font; subscript
     * is set before superscript, so if both flags are true the superscript value replaces it.
     */
    private Font getFormattedFont(Font font) {
        Font f = font;
        // add the tracking to the font
        if (tracking != 0) {
            Map<TextAttribute, ?> fontAttributes = f.getAttributes();
            Map<TextAttribute, Object> fontAttributesNew = new HashMap<>(fontAttributes);
            fontAttributesNew.put(TextAttribute.TRACKING, tracking);
            f = f.deriveFont(fontAttributesNew);
        }
        // set the font size for sub and super scripts
        if (isSubscript()) {
            Map<TextAttribute, ?> fontAttributes = f.getAttributes();
            Map<TextAttribute, Object> fontAttributesNew = new HashMap<>(fontAttributes);
            fontAttributesNew.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
            f = f.deriveFont(fontAttributesNew);
        }
        if (isSuperscript()) {
            Map<TextAttribute, ?> fontAttributes = f.getAttributes();
            Map<TextAttribute, Object> fontAttributesNew = new HashMap<>(fontAttributes);
            fontAttributesNew.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
            f = f.deriveFont(fontAttributesNew);
        }
        return f;
    }
}
