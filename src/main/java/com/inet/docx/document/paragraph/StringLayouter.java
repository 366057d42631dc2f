package com.inet.docx.document.paragraph;

import com.inet.docx.document.FontResolutionOptions;
import com.inet.docx.document.elements.style.RenderFont;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;

/**
 * Measures, lays out and draws text with per-cluster font selection, optional right-to-left
 * direction and Kashida justification. Widths are reported in twips (points × 20). All caches are
 * concurrent maps keyed by the complete text.
 */
public class StringLayouter implements AutoCloseable {

  /**
   * Carries the font decisions for one typed text range for every later measurement, layout and draw call.
   *
   * @param text exact source fragment with one applied font
   * @param start first UTF-16 offset in the containing text
   * @param end exclusive UTF-16 end offset in the containing text
   * @param font font selected by explicit ranges, script routing and system fallback for this fragment
   */
  public record FontRun( String text, int start, int end, Font font ) {
  }

  /**
   * Source position of a shaped connector inserted after a joining Arabic letter.
   *
   * @param insertionOffset source offset before which the connector is inserted
   * @param sourceClusterStart source cluster start that receives the stretch
   */
  private record KashidaOpportunity( int insertionOffset, int sourceClusterStart ) {
  }

  /**
   * Drawable Kashida layout with a horizontal scale.
   *
   * @param layout shaped text layout containing inserted Kashida connectors
   * @param widthScale horizontal scale preserving the original text height while reserving the justified width
   */
  private record KashidaTextLayout( TextLayout layout, double widthScale ) {
  }

  @Nonnull
  public static StringLayouter createForRenderFont( @Nonnull RenderFont fontInfo,
                                                    @Nonnull FontResolutionOptions options,
                                                    @Nonnull Set<String> embeddedFontNames,
                                                    @Nonnull BiFunction<String, RenderFont, Font> fontAdapter ) {
    Objects.requireNonNull( fontInfo, "fontInfo" );
    return new FontResolution( options, embeddedFontNames, fontAdapter ).createLayouter( fontInfo );
  }

  /**
   * Identity transform, no antialiasing, fractional metrics: measured advances are not rounded to
   * whole device pixels and do not depend on any output device.
   */
  private static final FontRenderContext MEASUREMENT_CONTEXT = new FontRenderContext( null, false, true );

  /**
   * Cache for the character widths of a text, in Word Twips.
   *
   * <p>
   * Keys contain the complete character sequence.
   */
  private final Map<String, double[]> charWidthsCache = new ConcurrentHashMap<>();

  /**
   * Cache for source-ordered font runs with adjacent clusters of equal fonts merged.
   */
  private final Map<String, List<FontRun>> fontRunsCache = new ConcurrentHashMap<>();

  /**
   * Cache for grapheme clusters and their resolved fonts before adjacent equal fonts are merged.
   */
  private final Map<String, List<FontRun>> glyphRunsCache = new ConcurrentHashMap<>();

  /**
   * Cache for fonts derived so that a space takes half of the font size.
   */
  private final Map<Font, Font> halfSpaceFonts = new ConcurrentHashMap<>();
  /**
   * Cache for fonts derived so that an ideographic space takes the full font size.
   */
  private final Map<Font, Font> fullSpaceFonts = new ConcurrentHashMap<>();

  /**
   * Scripts whose spaces are resized to half or full font size.
   */
  private final Set<Character.UnicodeScript> balancedSpaceScripts;
  /**
   * Script used for common clusters instead of their own script, or {@link Character.UnicodeScript#COMMON} for none.
   */
  private final Character.UnicodeScript hintedCommonScript;

  /**
   * Cache for text lengths in Word Twips.
   * <p>
   * Keys contain the complete character sequence.
   */
  private final Map<String, Double> textLengthCache = new ConcurrentHashMap<>();

  private final SequencedCollection<Font> fonts;
  private final FontDimensionsTwips fontDimensions;

  private final boolean isSuperOrSubScript;
  private final boolean rightToLeft;
  private final ScriptFontResolver fontResolver;

  /**
   * Creates a layouter without script fallbacks.
   *
   * @param fonts primary font candidates; must not be empty
   * @param isSuperOrSubScript true when measurement has to use the superscript/subscript scale
   */
  public StringLayouter(SequencedCollection<Font> fonts, boolean isSuperOrSubScript) {
    this(fonts, Map.of(), isSuperOrSubScript);
  }

  /**
   * Creates a layouter using default font for common scripts and optional ordered fallback fonts for specific Unicode
   * scripts such as CJK or Arabic.
   *
   * @param fonts primary font candidates; must not be empty
   * @param scriptFallbacks ordered fonts used before the system fallback for explicit script groups
   * @param isSuperOrSubScript true when measurement has to use the superscript/subscript scale
   */
  public StringLayouter( SequencedCollection<Font> fonts, Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                         boolean isSuperOrSubScript ) {
    // The first primary font becomes the logical fallback; an empty collection is rejected here.
    this(fonts, scriptFallbacks, requirePrimaryFont(fonts), null, Map.of(), isSuperOrSubScript);
  }

  /**
   * Creates a layouter whose script fallback chain and final system-font lookup use an explicit logical fallback instead
   * of the primary font family.
   *
   * @param fonts primary fonts selected from explicit paragraph and run metadata
   * @param scriptFallbacks ordered fonts tested before the final system fallback for specific scripts
   * @param logicalFallback font variant used for the last resolver step
   * @param isSuperOrSubScript true when measurement has to use the superscript/subscript scale
   */
  public StringLayouter( SequencedCollection<Font> fonts, Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                         Font logicalFallback, boolean isSuperOrSubScript ) {
    SystemFontResolver resolver = new SystemFontResolver(logicalFallback);
    this( fonts, scriptFallbacks, logicalFallback, cluster -> resolver.resolve(cluster), Map.of(), isSuperOrSubScript );
  }

  /**
   * Creates a layouter that tests explicit range families between the generic primary font and script fallbacks.
   *
   * @param fonts generic primary fonts from places outside the ranges
   * @param preferredFonts explicit font families by script, used without replacing valid generic fonts
   * @param scriptFallbacks ordered script fallback fonts tested before the system fallback
   * @param logicalFallback final fallback font
   * @param isSuperOrSubScript true when superscript/subscript measuring has to be used
   */
  public StringLayouter( SequencedCollection<Font> fonts, Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> preferredFonts,
                         Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                         Font logicalFallback, boolean isSuperOrSubScript ) {
    SystemFontResolver resolver = new SystemFontResolver(logicalFallback);
    this(fonts, scriptFallbacks, logicalFallback, cluster -> resolver.resolve(cluster), preferredFonts, isSuperOrSubScript);
  }

  /**
   * Creates a layouter with an explicit text direction.
   *
   * @param fonts generic font stack shared by every measured text range
   * @param preferredFonts script-specific explicit or theme fonts compared with the generic primary font
   * @param scriptFallbacks ordered script fallbacks tested before the logical system fallback
   * @param logicalFallback final fallback font
   * @param isSuperOrSubScript true to include the superscript/subscript scale in widths
   * @param rightToLeft true to lay out the complete string from right to left
   */
  public StringLayouter( SequencedCollection<Font> fonts, Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> preferredFonts,
                         Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                         Font logicalFallback, boolean isSuperOrSubScript, boolean rightToLeft ) {
    SystemFontResolver resolver = new SystemFontResolver(logicalFallback);
    this(fonts, scriptFallbacks, logicalFallback, cluster -> resolver.resolve(cluster), preferredFonts,
            isSuperOrSubScript, rightToLeft, Character.UnicodeScript.COMMON);
  }

  /**
   * Creates a layouter with a script hint for common clusters.
   *
   * @param fonts generic primary fonts
   * @param preferredFonts fonts for explicitly declared script classes, compared before the generic font
   * @param scriptFallbacks ordered script fallback fonts tested before system fallback
   * @param logicalFallback final fallback font
   * @param isSuperOrSubScript true when superscript/subscript widths need the superscript/subscript scale
   * @param rightToLeft true for right-to-left layout
   * @param hintedCommonScript script used for common clusters, or {@link Character.UnicodeScript#COMMON} for none
   */
  public StringLayouter( SequencedCollection<Font> fonts, Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> preferredFonts,
                         Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                         Font logicalFallback, boolean isSuperOrSubScript, boolean rightToLeft,
                         Character.UnicodeScript hintedCommonScript ) {
      SystemFontResolver resolver = new SystemFontResolver(logicalFallback);
      this(fonts, scriptFallbacks, logicalFallback, cluster -> resolver.resolve(cluster), preferredFonts,
              isSuperOrSubScript, rightToLeft, hintedCommonScript);
  }

  private StringLayouter( SequencedCollection<Font> fonts, Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                          Font logicalFallback, ScriptFontResolver.ClusterFontFallback systemFallback,
                          Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> preferredFonts,
                          boolean isSuperOrSubScript ) {
    this(fonts, scriptFallbacks, logicalFallback, systemFallback, preferredFonts, isSuperOrSubScript, false,
            Character.UnicodeScript.COMMON);
  }

  StringLayouter( SequencedCollection<Font> fonts, Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                          Font logicalFallback, ScriptFontResolver.ClusterFontFallback systemFallback,
                          Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> preferredFonts,
                          boolean isSuperOrSubScript, boolean rightToLeft,
                          Character.UnicodeScript hintedCommonScript ) {
    this(fonts, scriptFallbacks, logicalFallback, systemFallback,
            preferredFonts, isSuperOrSubScript, rightToLeft, hintedCommonScript, Set.of());
  }

  StringLayouter( SequencedCollection<Font> fonts, Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> scriptFallbacks,
                          Font logicalFallback, ScriptFontResolver.ClusterFontFallback systemFallback,
                          Map<Character.UnicodeScript, ? extends SequencedCollection<Font>> preferredFonts,
                          boolean isSuperOrSubScript, boolean rightToLeft,
                          Character.UnicodeScript hintedCommonScript,
                          Set<Character.UnicodeScript> balancedSpaceScripts ) {
    this.fontResolver = new ScriptFontResolver( fonts, scriptFallbacks, logicalFallback, systemFallback, preferredFonts,
                                                hintedCommonScript );
    // The set is copied so later changes by the caller cannot alter space sizing. Null elements
    // are rejected.
    this.balancedSpaceScripts = Set.copyOf(balancedSpaceScripts);
    this.hintedCommonScript = hintedCommonScript;
    this.fonts = fontResolver.getAllFonts();
    this.isSuperOrSubScript = isSuperOrSubScript;
    this.rightToLeft = rightToLeft;
    // Line dimensions are computed once, from the resolver's line-metric fonts, and reused for
    // every text.
    this.fontDimensions = calculateFontDimensions( fontResolver.getLineMetricFonts() );
  }

  private static FontDimensionsTwips calculateFontDimensions( Iterable<Font> metricFonts ) {
    double ascent = 0.0;
    double descent = 0.0;
    double leading = 0.0;
    for( Font font : metricFonts ) {
      // Ascent, descent and leading are maximised separately, so they can come from different
      // fonts. With no fonts all values stay 0.
      LineMetrics metrics = font.getLineMetrics("Text", MEASUREMENT_CONTEXT);
      ascent = Math.max(ascent, metrics.getAscent());
      descent = Math.max(descent, metrics.getDescent());
      leading = Math.max(leading, metrics.getLeading());
    }
    double height = ascent + descent + leading;
    // Points times 20 gives twips. For example, ascent 11 pt, descent 3 pt and leading 0 give a
    // height of 14 pt, which is 280 twips.
    return new FontDimensionsTwips(height * 20.0, ascent * 20.0, descent * 20.0, leading * 20.0);
  }

  private static Font requirePrimaryFont( SequencedCollection<Font> fonts ) {
    if(fonts.isEmpty()) {
      throw new IllegalArgumentException("At least one primary font is required");
    }
    return fonts.getFirst();
  }

  /**
   * @return the primary font.
   * @deprecated Use {@link #getFonts()}
   */
  @Deprecated
  public Font getFont() {
    return fontResolver.getPrimaryFont();
  }

  /**
   * @return all fonts of this layouter in order
   */
  public SequencedCollection<Font> getFonts() {
    return fonts;
  }

  public boolean isRightToLeft() {
    return rightToLeft;
  }

  /**
   * Get the dimensions of the font row, in Word Twips.
   *
   * @return the dimensions
   */
  public FontDimensionsTwips getFontDimensions() {
    return fontDimensions;
  }

  /**
   * Get the dimensions of the font row for a specific section of text, which could be a different font than the
   * layouter uses for getting the other metrics.
   *
   * @param text the text whose font metrics need to be fetched
   * @return the dimensions
   */
  public FontDimensionsTwips getFontDimensionsForText( @Nonnull String text ) {
    if(text.isEmpty()) {
      // An empty text has no font runs, which would otherwise yield zero dimensions.
      return fontDimensions;
    }
    return calculateFontDimensions(getFontRuns(text).stream().map(FontRun::font).toList());
  }

  /**
   * Get the length of a text, in Word Twips.
   *
   * @param text the text to measure
   * @return the length of the text in Word Twips
   */
  public double getTextLength( @Nonnull String text ) {
    // Results are kept until close, keyed by the full text, so repeated measurement of equal
    // strings costs nothing after the first call.
    return textLengthCache.computeIfAbsent( text, t -> {
      double lengthPoints = getTextAdvance(t, MEASUREMENT_CONTEXT, this::getMeasurementFont);
      return lengthPoints * 20.0;
    } ).doubleValue();
  }

  /**
   * Returns the shaped layout's own horizontal pen position before the selected character.
   *
   * <p>
   * This preserves bidirectional reordering and complex-script clusters. It must be paired with a
   * measurement produced by the same layouter configuration and font scale.
   *
   * @param text source text
   * @param selectionOffset UTF-16 offset in the text passed to this layouter
   * @return visual x-position in Word Twips from the text origin; {@code 0.0} for an empty text
   */
  public double getVisualCaretPosition( @Nonnull String text, int selectionOffset ) {
    if(text.isEmpty()) {
      return 0.0f;
    }
    if(selectionOffset < 0 || selectionOffset > text.length()) {
      throw new IllegalArgumentException("Offset outside text: " + selectionOffset);
    }
    TextLayout textLayout = createTextLayout(text, MEASUREMENT_CONTEXT, this::getMeasurementFont);
    // A leading hit at the text length is outside the layout, so the end position uses the
    // trailing edge of the last char.
    TextHitInfo selection = selectionOffset == text.length() ? TextHitInfo.trailing(selectionOffset - 1)
                : TextHitInfo.leading(selectionOffset);
    // The first caret info value is the caret's x position; multiplying by 20 converts points to
    // twips.
    return textLayout.getCaretInfo(selection)[0] * 20.0;
  }

  /**
   * Get the character widths inside the string.
   *
   * @param text substring.
   * @return double array exact the length of the input string with values indicating the character widths in Word
   * Twips.
   */
  public double[] calcCharWidths( String text ) {
    // The cached array is shared, so a copy is returned; a caller modifying the result would
    // otherwise change later answers for the same text.
    return charWidthsCache.computeIfAbsent( text, this::calculateCharWidths ).clone();
  }

  /**
   * Calculates the character widths while distributing additional line length on Kashida connections.
   *
   * <p>
   * The returned TWIPS are stored at each cluster's first source character. Non-opportunity characters keep
   * their natural width, whereas every approved connection adds an equal share of the shortfall.
   *
   * @param text text to measure
   * @param targetLineWidth target width in TWIPS
   * @return adjusted TWIPS slots or all natural widths when no approved opportunity applies
   */
  public double[] calcJustifiedCharWidths( String text, double targetLineWidth ) {
    // Computed without the cache because the slots are changed in place below.
    double[] slots = calculateCharWidths(text);
    if(text.isEmpty()) {
      return slots;
    }
    List<KashidaOpportunity> opportunities = findKashidaOpportunities(text);
    if(opportunities.isEmpty()) {
      return slots;
    }
    double natural = 0.0;
    for( double slot : slots ) {
      natural += slot;
    }
    // The shortfall is split evenly across opportunities and never made negative. For example,
    // natural 2000 twips, target 2300 and three opportunities add 100 twips to each. A target at
    // or below the natural width leaves all widths unchanged.
    double addition = Math.max(0.0, targetLineWidth - natural) / opportunities.size();
    for( KashidaOpportunity opportunity : opportunities ) {
      slots[opportunity.sourceClusterStart()] += addition;
    }
    return slots;
  }

  private double[] calculateCharWidths( String text ) {
    double[] widths = new double[text.length()];
    if(text.isEmpty()) {
      return widths;
    }

    List<GlyphRunLayouter.TextCluster> clusters = GlyphRunLayouter.segment(text);
    double[] fontWidths = new double[clusters.size()];
    double fontWidthTotal = 0.0f;
    for( int index = 0; index < clusters.size(); index++ ) {
      GlyphRunLayouter.TextCluster cluster = clusters.get(index);
        double width = getTextAdvance(cluster.text(), MEASUREMENT_CONTEXT, this::getMeasurementFont);
      fontWidths[index] = width;
      fontWidthTotal += width;
    }

    double layoutWidthPoints = getTextAdvance(text, MEASUREMENT_CONTEXT, this::getMeasurementFont);
    // With all cluster advances zero the factor is 0, so every width stays 0 instead of dividing
    // by zero.
    double widthScale = fontWidthTotal == 0.0f ? 0.0f : layoutWidthPoints / fontWidthTotal;
    for( int index = 0; index < clusters.size(); index++ ) {
      GlyphRunLayouter.TextCluster cluster = clusters.get(index);
            // Only each cluster's first source index gets a width; the remaining chars of a
            // multi-char cluster stay 0. Cluster widths are scaled so their sum equals the full
            // layout advance, which includes kerning and shaping. For example, clusters totalling
            // 30 pt in a 29 pt layout give a factor of about 0.967, so a 10 pt cluster stores
            // about 193.3 twips.
            widths[cluster.start()] = fontWidths[index] * widthScale * 20.0;
    }
    return widths;
  }

  public void drawText( @Nonnull Graphics2D g, @Nonnull String text, @Nonnull UnaryOperator<Font> fontMapper, float x, float y ) {
    if(text.isEmpty()) {
      return;
    }

    FontRenderContext fontRenderContext = g.getFontRenderContext();
    TextLayout textLayout = createTextLayout(text, fontRenderContext, fontMapper);
    textLayout.draw(g, x, y);
  }

  public void drawOutlinedText( @Nonnull Graphics2D g, @Nonnull String text, @Nonnull UnaryOperator<Font> fontMapper, float x, float y ) {
    if(text.isEmpty()) {
      return;
    }

    FontRenderContext fontRenderContext = g.getFontRenderContext();
    TextLayout textLayout = createTextLayout(text, fontRenderContext, fontMapper);
    Shape outline = textLayout.getOutline(AffineTransform.getTranslateInstance(x, y));
    g.draw(outline);
  }

  /**
   * Draws the source text and horizontally stretches its approved Kashida connectors to fill the target width.
   *
   * <p>
   * The translation and scaling apply only to a copy of the graphics.
   *
   * @param g paragraph graphics whose translation is the line origin
   * @param text exact source text
   * @param fontMapper complete font mutation used by this run's graphics
   * @param targetWidth available justification width
   * @param x text start x in current graphics coordinates
   * @param y text baseline y in current graphics coordinates
   */
  public void drawJustifiedText( @Nonnull Graphics2D g, @Nonnull String text, @Nonnull UnaryOperator<Font> fontMapper,
                                 float targetWidth, float x, float y ) {
    if(text.isEmpty()) {
      return;
    }
    KashidaTextLayout layout = createKashidaTextLayout(text, g.getFontRenderContext(), fontMapper, targetWidth);
    // Works on a copy so the translation and scale never leak into the caller's graphics. The copy
    // is disposed after drawing.
    Graphics2D context = (Graphics2D)g.create();
    // Translate before scaling and draw at the origin. Scaling first, or drawing at x, would also
    // stretch the start position by the width scale.
    context.translate(x, y);
    context.scale(layout.widthScale(), 1.0);
    layout.layout().draw(context, 0.0f, 0.0f);
    context.dispose();
  }

  /**
   * Draws stretched Kashida glyphs as an outline.
   *
   * @param g target graphics whose translation and existing paint describe the effect
   * @param text exact source string
   * @param fontMapper complete glyph font mutation
   * @param targetWidth justification width
   * @param x baseline origin x
   * @param y baseline origin y
   */
  public void drawOutlinedJustifiedText( @Nonnull Graphics2D g, @Nonnull String text, @Nonnull UnaryOperator<Font> fontMapper,
                                         float targetWidth, float x, float y ) {
    if(text.isEmpty()) {
      return;
    }
    KashidaTextLayout layout = createKashidaTextLayout(text, g.getFontRenderContext(), fontMapper, targetWidth);
    Graphics2D context = (Graphics2D)g.create();
    context.translate(x, y);
    context.scale(layout.widthScale(), 1.0);
    context.draw(layout.layout().getOutline(null));
    context.dispose();
  }

  private double getTextAdvance( String text, FontRenderContext fontRenderContext, UnaryOperator<Font> fontMapper ) {
    // TextLayout cannot be built from an empty string, so empty text measures 0.
    return text.isEmpty() ? 0.0f : createTextLayout(text, fontRenderContext, fontMapper).getAdvance();
  }

  public @Nonnull Shape createGlyphOutline( @Nonnull String text, @Nonnull FontRenderContext frc, @Nonnull UnaryOperator<Font> fontMapper,
                                            float targetWidth ) {
    if(text.isEmpty()) {
      return new Path2D.Double();
    }
    // A non-positive target width skips justification. The scaled outline is anchored at the
    // layout origin, without translation.
    if(targetWidth > 0.0f) {
      KashidaTextLayout layout = createKashidaTextLayout(text, frc, fontMapper, targetWidth);
      return layout.layout().getOutline(AffineTransform.getScaleInstance(layout.widthScale(), 1.0));
    }
    return createTextLayout(text, frc, fontMapper).getOutline(null);
  }

  private TextLayout createTextLayout( String text, FontRenderContext fontRenderContext, UnaryOperator<Font> fontMapper ) {
    return new TextLayout(createAttributedText(text, fontMapper).getIterator(), fontRenderContext);
  }

  private AttributedString createAttributedText( String text, UnaryOperator<Font> fontMapper ) {
    AttributedString attributedString = new AttributedString(text);
    for( FontRun fontRun : getFontRuns(text) ) {
      // The mapper is applied on every call, so the cached font runs stay independent of how
      // callers change fonts.
      attributedString.addAttribute( TextAttribute.FONT, fontMapper.apply(fontRun.font()),
                                     fontRun.start(), fontRun.end() );
    }
    // One direction for the whole string; bidirectional reordering inside it is left to
    // TextLayout.
    attributedString.addAttribute( TextAttribute.RUN_DIRECTION,
                                   rightToLeft ? TextAttribute.RUN_DIRECTION_RTL : TextAttribute.RUN_DIRECTION_LTR );
    return attributedString;
  }

  /**
   * Lays out the text with Kashida connectors inserted at every opportunity when the text is shorter than the target.
   *
   * <p>
   * The width factor of the inserted connectors is doubled up to 128 and then narrowed by bisection so that the
   * layout fills the target width; the remaining difference is covered by a horizontal scale. Without opportunities or
   * when the text is already wide enough, the natural layout is returned unscaled.
   *
   * @param text raw source Arabic text
   * @param fontRenderContext concrete output context for shaped metrics
   * @param fontMapper complete glyph font mapping
   * @param targetWidth width used as a strict comparison threshold for filling
   * @return horizontally scaled drawable text
   */
  private KashidaTextLayout createKashidaTextLayout( String text, FontRenderContext fontRenderContext,
                                                     UnaryOperator<Font> fontMapper, float targetWidth ) {
    TextLayout natural = createTextLayout(text, fontRenderContext, fontMapper);
    List<KashidaOpportunity> opportunities = findKashidaOpportunities(text);
    // Stretching happens only when the target is strictly wider than the natural advance and at
    // least one opportunity exists. Otherwise the unshaped layout is drawn at scale 1.0.
    if(targetWidth <= natural.getAdvance() || opportunities.isEmpty()) {
      return new KashidaTextLayout(natural, 1.0);
    }

    StringBuilder shapedText = new StringBuilder(text.length() + opportunities.size());
      List<Integer> stretchableOffsets = new ArrayList<>(opportunities.size());
    // Copies by code point so surrogate pairs are never split. Opportunities are in ascending
    // source order and sit on code point starts, so each one is met exactly once. The recorded
    // offsets index the shaped text, which grows by one char per inserted connector, not the
    // source text.
    for( int index = 0, opportunityIndex = 0; index < text.length(); ) {
      while(opportunityIndex < opportunities.size()
                    && opportunities.get(opportunityIndex).insertionOffset() == index) {
        stretchableOffsets.add(shapedText.length());
        shapedText.append('\u0640');
        opportunityIndex++;
      }
      int codePoint = text.codePointAt(index);
      shapedText.appendCodePoint(codePoint);
      index += Character.charCount(codePoint);
    }

    // The connector width factor starts at 1.0 and doubles until the layout reaches the target or
    // the factor reaches 128, giving at most seven extra layouts (1, 2, 4, … 128). If a factor of
    // 4 is still short and 8 fills the line, bisection then runs between 4 and 8. If even 128 is
    // short, bisection stays between 64 and 128, and the final scale covers the remaining
    // difference.
    float low = 0.01f;
    float high = 1.0f;
    TextLayout spread = createKashidaTextLayout(shapedText.toString(), stretchableOffsets, high, fontRenderContext, fontMapper);
    while(spread.getAdvance() < targetWidth && high < 128.0f) {
      low = high;
      high *= 2.0f;
      spread = createKashidaTextLayout(shapedText.toString(), stretchableOffsets, high, fontRenderContext, fontMapper);
    }

    TextLayout focused = spread;
    // Twenty bisection steps narrow the factor interval to about a millionth of its starting span.
    // Each step builds a complete TextLayout, so one call can create close to thirty layouts.
    for( int step = 0; step < 20; step++ ) {
      float attempt = (low + high) / 2.0f;
      focused = createKashidaTextLayout(shapedText.toString(), stretchableOffsets, attempt, fontRenderContext, fontMapper);
      if(focused.getAdvance() < targetWidth) {
        low = attempt;
      } else {
        high = attempt;
      }
    }
    // The last attempt can land just below or just above the target, so this scale can be slightly
    // above or below 1.0. A zero advance keeps scale 1.0 to avoid dividing by zero.
    double scale = focused.getAdvance() == 0.0 ? 1.0 : targetWidth / focused.getAdvance();
    return new KashidaTextLayout(focused, scale);
  }

  private TextLayout createKashidaTextLayout( String shapedText, List<Integer> stretchableOffsets,
                                              float kashidaWidth, FontRenderContext fontRenderContext,
                                              UnaryOperator<Font> fontMapper ) {
    AttributedString attributedText = createAttributedText(shapedText, fontMapper);
    List<FontRun> fontRuns = getFontRuns(shapedText);
    for( Integer stretchableOffset : stretchableOffsets ) {
      // The width is set on the font of the single inserted connector char, so letters keep their
      // natural shapes while the connectors absorb the extra width.
      for( FontRun fontRun : fontRuns ) {
        if(fontRun.start() <= stretchableOffset && stretchableOffset < fontRun.end()) {
          Font connectorFont = fontMapper.apply(fontRun.font()).deriveFont(Map.of(TextAttribute.WIDTH, kashidaWidth));
          attributedText.addAttribute(TextAttribute.FONT, connectorFont, stretchableOffset, stretchableOffset + 1);
        }
      }
    }
    return new TextLayout(attributedText.getIterator(), fontRenderContext);
  }

  /**
   * Finds the positions between two joining Arabic letters where a Kashida can be inserted. Combining marks are
   * skipped, any other character breaks the connection.
   *
   * @param text text to scan
   * @return non-overlapping opportunities in source order
   */
  private List<KashidaOpportunity> findKashidaOpportunities( String text ) {
    List<KashidaOpportunity> opportunities = new ArrayList<>();
    int previousLetter = -1;
    int previousLetterOffset = -1;
    for( int index = 0; index < text.length(); ) {
      int offset = index;
      int codePoint = text.codePointAt(index);
      index += Character.charCount(codePoint);
      int type = Character.getType(codePoint);
      // Combining marks neither start nor break a connection, so a letter followed by marks can
      // still join the next letter. Any non-Arabic or non-letter code point resets the chain.
      if(type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK) {
        continue;
      }
      if(Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.ARABIC && Character.isLetter(codePoint)) {
        if(previousLetter >= 0 && canJoinFollowingLetter(previousLetter)
                        && canJoinPreviousLetter(codePoint)) {
          // The stretch is credited to the preceding letter's offset, while the connector is
          // inserted before the current letter.
          opportunities.add(new KashidaOpportunity(offset, previousLetterOffset));
        }
        previousLetter = codePoint;
        previousLetterOffset = offset;
      } else {
        previousLetter = -1;
        previousLetterOffset = -1;
      }
    }
    return List.copyOf(opportunities);
  }

  /**
   * Checks whether an Arabic letter can connect to a following letter. Hamza and the right-joining letters cannot.
   *
   * @param codePoint current Arabic code point
   * @return {@code false} for a letter that does not join to the following letter
   */
  private boolean canJoinFollowingLetter( int codePoint ) {
    return switch( codePoint ) {
      case 0x0621, 0x0622, 0x0623, 0x0624, 0x0625, 0x0627, 0x0629,
              0x062F, 0x0630, 0x0631, 0x0632, 0x0648,
              0x0671, 0x0672, 0x0673, 0x0675,
              0x0688, 0x0689, 0x068A, 0x068B, 0x068C, 0x068D, 0x068E, 0x068F,
              0x0690, 0x0691, 0x0692, 0x0693, 0x0694, 0x0695, 0x0696, 0x0697,
              0x0698, 0x0699, 0x06C0, 0x06C3, 0x06C4, 0x06C5, 0x06C6, 0x06C7,
              0x06C8, 0x06C9, 0x06CA, 0x06CB, 0x06CD, 0x06CF,
              0x06D2, 0x06D3 -> false;
      default -> true;
    };
  }

  /**
   * Checks whether an Arabic letter can connect to a preceding letter.
   *
   * @param codePoint current Arabic letter
   * @return false only for Hamza
   */
  private boolean canJoinPreviousLetter( int codePoint ) {
    return codePoint != 0x0621;
  }

  private Font getMeasurementFont( Font font ) {
    // Measurement-only scale for superscript and subscript. A 12 pt font measures as about 8 pt.
    // Drawing uses the caller's font mapper instead.
    return isSuperOrSubScript ? font.deriveFont( font.getSize2D() * 0.666f ) : font;
  }

  /**
   * Measures the line height of an ideographic character with the primary font, used as vertical advance.
   *
   * @return positive row height in Word twips.
   */
  public double getVerticalGlyphAdvance(){
    // The result is at least 1 twip, so callers can use it as a non-zero step. The primary font is
    // used without the superscript/subscript scale.
    return Math.max(1.0, getFont().getLineMetrics("\u6f22", MEASUREMENT_CONTEXT).getHeight() * 20.0);
  }

  /**
   * Returns the selected font for the first cluster of the text.
   *
   * @param text source string
   * @return the font of the first cluster, or the primary font for an empty text
   */
  public Font getFontForText( @Nonnull String text ) {
    List<GlyphRunLayouter.TextCluster> clusters = GlyphRunLayouter.segment(text);
    // Resolves the first cluster directly, so the space resizing from resolveClusterFont does not
    // apply here.
    return clusters.isEmpty() ? fontResolver.getPrimaryFont() : fontResolver.resolve(clusters.getFirst());
  }

  /**
   * Resolves a text into every font required to draw or measure it.
   *
   * @param text exact source fragment
   * @return font runs in source order; adjacent clusters with equal fonts are merged
   */
  public List<FontRun> getFontRuns( @Nonnull String text ) {
    return fontRunsCache.computeIfAbsent(text, this::resolveFontRuns);
  }

  private List<FontRun> resolveFontRuns( String text ) {
    List<FontRun> runs = new ArrayList<>();
    for( FontRun glyphCluster : getGlyphClusters(text) ) {
      // Merges only neighbours with equal fonts; the merged run keeps the first start and the last
      // end.
      if(!runs.isEmpty() && runs.getLast().font().equals(glyphCluster.font())) {
        FontRun previous = runs.removeLast();
        runs.add( new FontRun( previous.text() + glyphCluster.text(), previous.start(), glyphCluster.end(),
                               glyphCluster.font() ) );
      } else {
        runs.add(glyphCluster);
      }
    }
    // Cached lists are shared between callers, so they are stored unmodifiable.
    return List.copyOf(runs);
  }

  /**
   * Returns one font run per text cluster.
   *
   * @param text exact source fragment indexed by returned UTF-16 offsets
   * @return adjacent clusters without merging
   */
  public List<FontRun> getGlyphClusters( @Nonnull String text ) {
    return glyphRunsCache.computeIfAbsent(text, this::resolveGlyphClusters);
  }

  private List<FontRun> resolveGlyphClusters( String text ) {
    List<FontRun> clusters = new ArrayList<>();
    for( GlyphRunLayouter.TextCluster cluster : GlyphRunLayouter.segment(text) ) {
      clusters.add(new FontRun(cluster.text(), cluster.start(), cluster.end(), resolveClusterFont(cluster)));
    }
    return List.copyOf(clusters);
  }

  private Font resolveClusterFont( GlyphRunLayouter.TextCluster cluster ) {
    Font font = fontResolver.resolve(cluster);
    // A common cluster uses the hinted script for this decision when a hint is set; otherwise it
    // uses the cluster's own script.
    Character.UnicodeScript sizeScript = cluster.sourceScript() == Character.UnicodeScript.COMMON
            && hintedCommonScript != Character.UnicodeScript.COMMON ? hintedCommonScript : cluster.script();
    // Only a cluster consisting of exactly one space or one ideographic space, in a balanced
    // script, is resized.
    if(!balancedSpaceScripts.contains(sizeScript)
      || !(" ".equals(cluster.text()) || "\u3000".equals(cluster.text()))) {
      return font;
    }
    boolean fullSpace = "\u3000".equals(cluster.text());
    // Each cache holds fonts for exactly one space character, so keying by the source font alone
    // is enough.
    Map<Font, Font> cache = fullSpace ? fullSpaceFonts : halfSpaceFonts;
    return cache.computeIfAbsent(font, source -> {
      // Measures the space with regular width and zero tracking so the natural width is
      // independent of any width already set on the source font.
      Font measurement = source.deriveFont(Map.of(TextAttribute.WIDTH, TextAttribute.WIDTH_REGULAR, TextAttribute.TRACKING, 0f));
      double natural = measurement.getStringBounds(cluster.text(), MEASUREMENT_CONTEXT).getWidth();
      // A zero or non-finite natural width keeps the source font rather than dividing by it.
      if(natural <= 0.0 || !Double.isFinite(natural)) {
        return source;
      }
      Number value = (Number)source.getAttributes().get(TextAttribute.WIDTH);
      double originalWidth = value == null ? 1.0 : value.doubleValue();
      // The factor makes the space advance half, or for the ideographic space all, of the font
      // size. For example, a 10 pt font whose space measures 2.5 pt gets a half-space factor of 10
      // × 0.5 / 2.5 = 2.0. An existing width attribute multiplies this factor.
      float width = (float)(originalWidth * source.getSize2D() * (fullSpace ? 1.0 : 0.5) / natural);
      return source.deriveFont(Map.of(TextAttribute.WIDTH, width));
    });
  }

  @Override
  public void close() {
    // Clearing only drops cached results; later calls recompute them, so the layouter stays usable
    // after close.
    charWidthsCache.clear();
    fontRunsCache.clear();
    glyphRunsCache.clear();
    textLengthCache.clear();
    halfSpaceFonts.clear();
    fullSpaceFonts.clear();
  }
}
