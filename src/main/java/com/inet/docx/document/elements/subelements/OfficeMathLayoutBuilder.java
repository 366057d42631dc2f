/*
 * Lays out an Office Math XML tree by turning each node into a Box. A Box holds a width, a height,
 * a baseline, and the text pieces and rule lines placed inside it. layout picks a method by node
 * type. That method lays out the node's children first, often at a smaller scale for scripts and
 * limits. It then moves their boxes into a new parent box through Box.add and sets the parent's
 * size and baseline. Text runs are measured with the document's StringLayouter and are split at
 * listed operator characters so binary operators get extra space. build turns the root box into an
 * OfficeMathElement, and coordinates grow right and down from each box's top-left corner.
 */
package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTAcc;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTAccPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTBar;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTBarPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTBorderBox;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTBorderBoxPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTBox;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTBoxPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTD;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTDPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTEqArr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTF;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTFPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTFunc;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTGroupChr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTGroupChrPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTLimLow;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTLimUpp;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTM;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTMR;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTNary;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTNaryPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOnOff;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTPhant;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTPhantPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTR;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTRPR;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTRad;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTRadPr;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTSPre;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTSSub;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTSSubSup;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTSSup;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTText;
import org.openxmlformats.schemas.officeDocument.x2006.math.STFType;
import org.openxmlformats.schemas.officeDocument.x2006.math.STLimLoc;
import org.openxmlformats.schemas.officeDocument.x2006.math.STTopBot;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

/**
 * Holds only the document properties and a default font that is resolved once, so every build call
 * starts from fresh boxes and shares no layout state with earlier calls.
 */
final class OfficeMathLayoutBuilder {

  /**
   * Padding added on each side of a stacked fraction, outside the fraction bar's ends, and also
   * the space between matrix columns.
   */
  private static final double FRACTION_PADDING = 40.0; // 2 points in layout units.

  /**
   * Space above and below a fraction bar. It is also the padding inside a border box, the space
   * between matrix rows, and the space between an n-ary symbol column and its operand.
   */
  private static final double FRACTION_GAP = 20.0; // 1 point in layout units.

  /**
   * Fraction of the font size used for operator and function spacing. It is multiplied by the font
   * size in points times 20, so a 12 point font gives 12 * 20 * 0.18 = 43.2 layout units.
   */
  private static final double OPERATOR_GAP_EM = 0.18;

  /**
   * Small gap between stacked or side-by-side parts: accents, bars, limits, scripts, radical parts
   * and equation array rows.
   */
  private static final double STRUCTURE_GAP = 10.0; // 0.5 points in layout units.

  /**
   * Each character in this string causes the run containing it to be split by
   * layoutOperatorSpacedText. Lookup uses indexOf, so the order of the characters does not matter.
   */
  private static final String SPACED_OPERATORS =
      "=+\u00b1\u00d7\u00f7\u2208\u2209\u2212\u2213\u2217\u2218\u2219\u221d\u2223\u2225\u2227\u2228\u2229\u222a\u223c\u2248\u2260\u2261\u2264\u2265\u2282\u2283\u2286\u2287";

  private final DocumentProperties documentProperties;

  /**
   * Fallback font for build when no text was placed. Also used by getMathSpacing when the operand
   * has no text, and for the vertical centering of equation arrays and matrices.
   */
  private final RenderFont defaultFont;

  OfficeMathLayoutBuilder( DocumentProperties documentProperties ) {
    this.documentProperties = documentProperties;
    this.defaultFont = RunRenderInformations.getDefault( documentProperties.getStyleDefaults() ).createFont( documentProperties );
  }

  /**
   * Starts at scale 1.0 with no inherited format, so runs use their own run properties or the
   * style defaults. The element's font is taken from the first placed text, meaning the first text
   * added to the root while boxes were combined.
   */
  OfficeMathElement build( XmlObject source ) {
    Box root = layout( source, null, 1.0 );
    RenderFont renderFont = root.text.isEmpty() ? defaultFont : root.text.getFirst().element.getRenderFont();
    return new OfficeMathElement( root.width, root.height, root.baseline, renderFont, root.text, root.rules );
  }

  /**
   * A null node gives an empty box, so optional parts such as a missing base or limit come back
   * empty. Callers check that with isEmpty instead of checking for null. Every specific structure
   * method calls back into this method for its parts, so the recursion follows the XML nesting.
   */
  private Box layout( XmlObject source, RunRenderInformations inherited, double scale ) {
    if( source == null ) {
      return new Box();
    }
    if( source instanceof CTR ) {
      return layoutRun( (CTR)source, inherited, scale );
    }
    if( source instanceof CTAcc ) {
      return layoutAccent( (CTAcc)source, inherited, scale );
    }
    if( source instanceof CTBar ) {
      return layoutBar( (CTBar)source, inherited, scale );
    }
    if( source instanceof CTBorderBox ) {
      return layoutBorderBox( (CTBorderBox)source, inherited, scale );
    }
    if( source instanceof CTBox ) {
      return layoutBox( (CTBox)source, inherited, scale );
    }
    if( source instanceof CTEqArr ) {
      return layoutEquationArray( (CTEqArr)source, inherited, scale );
    }
    if( source instanceof CTGroupChr ) {
      return layoutGroupCharacter( (CTGroupChr)source, inherited, scale );
    }
    if( source instanceof CTPhant ) {
      return layoutPhantom( (CTPhant)source, inherited, scale );
    }
    if( source instanceof CTF ) {
      return layoutFraction( (CTF)source, inherited, scale );
    }
    if( source instanceof CTFunc ) {
      return layoutFunction( (CTFunc)source, inherited, scale );
    }
    if( source instanceof CTLimLow ) {
      return layoutLowerLimit( (CTLimLow)source, inherited, scale );
    }
    if( source instanceof CTLimUpp ) {
      return layoutUpperLimit( (CTLimUpp)source, inherited, scale );
    }
    if( source instanceof CTSPre ) {
      return layoutPreScripts( (CTSPre)source, inherited, scale );
    }
    if( source instanceof CTSSub ) {
      return layoutSubscript( (CTSSub)source, inherited, scale );
    }
    if( source instanceof CTSSup ) {
      return layoutSuperscript( (CTSSup)source, inherited, scale );
    }
    if( source instanceof CTSSubSup ) {
      return layoutSubSuperscript( (CTSSubSup)source, inherited, scale );
    }
    if( source instanceof CTRad ) {
      return layoutRadical( (CTRad)source, inherited, scale );
    }
    if( source instanceof CTNary ) {
      return layoutNary( (CTNary)source, inherited, scale );
    }
    if( source instanceof CTM ) {
      return layoutMatrix( (CTM)source, inherited, scale );
    }
    if( source instanceof CTD ) {
      return layoutDelimiter( (CTD)source, inherited, scale );
    }

    // Any other node type, such as a math container or an argument element, is laid out as a row
    // of its element children in document order, sharing one baseline.
    ArrayList<Box> children = new ArrayList<>();
    XmlCursor cursor = source.newCursor();
    try {
      cursor.selectPath( "./*" );
      while( cursor.toNextSelection() ) {
        Box child = layout( cursor.getObject(), inherited, scale );
        // Childless elements that are not handled here end up as a zero-size row, and those rows
        // are dropped. A phantom or spacing box that keeps a width is still kept.
        if( !child.isEmpty() ) {
          children.add( child );
        }
      }
    } finally {
      cursor.dispose();
    }
    return horizontal( children );
  }

  /**
   * Places the accent at the top and the operand below it, both centered on the wider of the two.
   * An empty operand gives just the accent symbol.
   */
  private Box layoutAccent( CTAcc source, RunRenderInformations inherited, double scale ) {
    CTAccPr properties = source.getAccPr();
    CTRPr controlProperties = properties == null || properties.getCtrlPr() == null ? null : properties.getCtrlPr().getRPr();
    RunRenderInformations controlFormat = resolveControlFormat( controlProperties, inherited );
    Box operand = layout( source.getE(), inherited, scale );
    // A default accent character is used when no chr element or value is present.
    String character = properties == null || properties.getChr() == null || properties.getChr().getVal() == null
        ? "\u0302" : properties.getChr().getVal();
    Box accent = layoutSymbol( character, controlFormat, scale );
    if( operand.isEmpty() ) {
      return accent;
    }
    Box result = new Box();
    result.width = Math.max( operand.width, accent.width );
    // The operand starts 45% of the way down the accent, or at least STRUCTURE_GAP, so the accent
    // glyph overlaps the operand's top. For example, an accent 276 high gives operandY 124.2.
    double operandY = Math.max( STRUCTURE_GAP, accent.height * 0.45 );
    result.add( accent, (result.width - accent.width) / 2.0, 0.0 );
    result.add( operand, (result.width - operand.width) / 2.0, operandY );
    result.height = Math.max( accent.height, operandY + operand.height );
    // The baseline follows the operand, so the accented expression lines up with the text around
    // it.
    result.baseline = operandY + operand.baseline;
    return result;
  }

  /**
   * Draws a horizontal rule over or under the operand, as wide as the operand. With no pos element
   * the rule goes on top. An empty operand is returned unchanged, with no rule.
   */
  private Box layoutBar( CTBar source, RunRenderInformations inherited, double scale ) {
    CTBarPr properties = source.getBarPr();
    CTRPr controlProperties = properties == null || properties.getCtrlPr() == null ? null : properties.getCtrlPr().getRPr();
    RunRenderInformations controlFormat = resolveControlFormat( controlProperties, inherited );
    Box operand = layout( source.getE(), inherited, scale );
    if( operand.isEmpty() ) {
      return operand;
    }
    STTopBot.Enum position = properties == null || properties.getPos() == null ? STTopBot.TOP : properties.getPos().getVal();
    Color ruleColor = getControlColor( controlFormat );
    Box result = new Box();
    if( position == STTopBot.BOT ) {
      // Bottom bar: the rule sits STRUCTURE_GAP below the operand, the box extends another gap
      // below the rule, and the baseline is unchanged. An operand 276 high puts the rule at 286
      // and makes the box 296 high.
      double ruleY = operand.height + STRUCTURE_GAP;
      result.add( operand, 0, 0 );
      result.rules.add( new OfficeMathElement.PlacedRule( 0, ruleY, operand.width, ruleY, ruleColor ) );
      result.height = ruleY + STRUCTURE_GAP;
      result.baseline = operand.baseline;
    } else {
      // Top bar: the rule is at y 0 and the operand moves down by the gap. An operand 276 high
      // with baseline 220 becomes 286 high with baseline 230.
      double operandY = STRUCTURE_GAP;
      result.rules.add( new OfficeMathElement.PlacedRule( 0, 0, operand.width, 0, ruleColor ) );
      result.add( operand, 0, operandY );
      result.height = operandY + operand.height;
      result.baseline = operandY + operand.baseline;
    }
    result.width = operand.width;
    return result;
  }

  /**
   * Returns the operand untouched unless opEmu is enabled. In that case, math spacing is added on
   * both sides, as if the content were an operator.
   */
  private Box layoutBox( CTBox source, RunRenderInformations inherited, double scale ) {
    CTBoxPr properties = source.getBoxPr();
    Box operand = layout( source.getE(), inherited, scale );
    if( operand.isEmpty() || properties == null || !isEnabled( properties.getOpEmu() ) ) {
      return operand;
    }

    // The gap is based on the font size of the operand's first placed text, which is already
    // scaled, so smaller content gets a smaller gap.
    double gap = getMathSpacing( operand, scale );
    Box result = new Box();
    result.add( operand, gap, 0 );
    result.width = operand.width + 2 * gap;
    result.height = operand.height;
    result.baseline = operand.baseline;
    return result;
  }

  /**
   * Stacks non-empty rows top to bottom, each centered in the widest row's width. Empty rows are
   * skipped entirely, so they add neither height nor a gap.
   */
  private Box layoutEquationArray( CTEqArr source, RunRenderInformations inherited, double scale ) {
    ArrayList<Box> rows = new ArrayList<>();
    double width = 0.0;
    for( XmlObject expression : source.getEList() ) {
      Box row = layout( expression, inherited, scale );
      if( !row.isEmpty() ) {
        rows.add( row );
        width = Math.max( width, row.width );
      }
    }
    if( rows.isEmpty() ) {
      return new Box();
    }

    Box result = new Box();
    double y = 0.0;
    for( int row = 0; row < rows.size(); row++ ) {
      Box box = rows.get( row );
      result.add( box, (width - box.width) / 2.0, y );
      y += box.height;
      if( row + 1 < rows.size() ) {
        // The gap goes only between rows, never after the last one. Two rows 276 high give a total
        // height of 562.
        y += STRUCTURE_GAP;
      }
    }
    result.width = width;
    result.height = y;
    // Uses the default font's baseline, not the rows' fonts, so the centering does not depend on
    // row scale.
    double baseline = documentProperties.getLayouter( defaultFont ).getFontDimensions().getBaselineHeight();
    // The baseline sits half a default-font baseline below the vertical middle, capped at the box
    // height. With a height of 562 and a default baseline of 220, it lands at 281 + 110 = 391.
    result.baseline = Math.min( result.height, result.height / 2.0 + baseline / 2.0 );
    return result;
  }

  /**
   * Surrounds the operand with FRACTION_GAP padding on all four sides and draws border lines in
   * the control format's color. An operand of 500 by 276 with baseline 220 becomes 540 by 316 with
   * baseline 240.
   */
  private Box layoutBorderBox( CTBorderBox source, RunRenderInformations inherited, double scale ) {
    CTBorderBoxPr properties = source.getBorderBoxPr();
    CTRPr controlProperties = properties == null || properties.getCtrlPr() == null ? null : properties.getCtrlPr().getRPr();
    RunRenderInformations controlFormat = resolveControlFormat( controlProperties, inherited );
    Box operand = layout( source.getE(), inherited, scale );
    if( operand.isEmpty() ) {
      return operand;
    }

    double padding = FRACTION_GAP;
    Box result = new Box();
    result.width = operand.width + 2 * padding;
    result.height = operand.height + 2 * padding;
    result.baseline = padding + operand.baseline;
    result.add( operand, padding, padding );

    Color ruleColor = getControlColor( controlFormat );
    // Each border side is drawn unless its hide flag is enabled, so with no properties element all
    // four sides are drawn.
    if( properties == null || !isEnabled( properties.getHideTop() ) ) {
      result.rules.add( new OfficeMathElement.PlacedRule( 0, 0, result.width, 0, ruleColor ) );
    }
    if( properties == null || !isEnabled( properties.getHideBot() ) ) {
      result.rules.add( new OfficeMathElement.PlacedRule( 0, result.height, result.width, result.height, ruleColor ) );
    }
    if( properties == null || !isEnabled( properties.getHideLeft() ) ) {
      result.rules.add( new OfficeMathElement.PlacedRule( 0, 0, 0, result.height, ruleColor ) );
    }
    if( properties == null || !isEnabled( properties.getHideRight() ) ) {
      result.rules.add( new OfficeMathElement.PlacedRule( result.width, 0, result.width, result.height, ruleColor ) );
    }
    // Strike lines work the other way from the sides: each is drawn only when its flag is present
    // and enabled.
    if( properties != null && isEnabled( properties.getStrikeH() ) ) {
      double y = result.height / 2.0;
      result.rules.add( new OfficeMathElement.PlacedRule( 0, y, result.width, y, ruleColor ) );
    }
    if( properties != null && isEnabled( properties.getStrikeV() ) ) {
      double x = result.width / 2.0;
      result.rules.add( new OfficeMathElement.PlacedRule( x, 0, x, result.height, ruleColor ) );
    }
    // This diagonal runs from the bottom-left corner to the top-right corner. The next one runs
    // from top-left to bottom-right.
    if( properties != null && isEnabled( properties.getStrikeBLTR() ) ) {
      result.rules.add( new OfficeMathElement.PlacedRule( 0, result.height, result.width, 0, ruleColor ) );
    }
    if( properties != null && isEnabled( properties.getStrikeTLBR() ) ) {
      result.rules.add( new OfficeMathElement.PlacedRule( 0, 0, result.width, result.height, ruleColor ) );
    }
    return result;
  }

  /**
   * Returns the operand's size with optional zeroed width, ascent or descent. When show is
   * disabled, it returns only that space with none of the operand's text or rules.
   */
  private Box layoutPhantom( CTPhant source, RunRenderInformations inherited, double scale ) {
    CTPhantPr properties = source.getPhantPr();
    Box operand = layout( source.getE(), inherited, scale );
    if( operand.isEmpty() ) {
      return operand;
    }

    // Show counts as on when the properties element or its show element is absent. Only an
    // explicit disabled value hides the content.
    boolean show = properties == null || properties.getShow() == null || isEnabled( properties.getShow() );
    // When shown, the operand box itself is resized below. When hidden, a fresh box gets the
    // operand's dimensions but no text or rules, so it still takes up space in a row.
    Box result = show ? operand : new Box();
    boolean zeroWidth = properties != null && isEnabled( properties.getZeroWid() );
    boolean zeroAscent = properties != null && isEnabled( properties.getZeroAsc() );
    boolean zeroDescent = properties != null && isEnabled( properties.getZeroDesc() );
    result.width = zeroWidth ? 0 : operand.width;
    double ascent = zeroAscent ? 0 : operand.baseline;
    // Descent is measured below the baseline. With zeroDesc set on an operand 276 high with
    // baseline 220, the result is 220 high with its baseline at the bottom.
    double descent = zeroDescent ? 0 : operand.height - operand.baseline;
    result.baseline = ascent;
    result.height = ascent + descent;
    return result;
  }

  /**
   * Places a stretched grouping character under the operand by default, or over it when pos is
   * top. An empty operand gives only the symbol.
   */
  private Box layoutGroupCharacter( CTGroupChr source, RunRenderInformations inherited, double scale ) {
    CTGroupChrPr properties = source.getGroupChrPr();
    CTRPr controlProperties = properties == null || properties.getCtrlPr() == null ? null : properties.getCtrlPr().getRPr();
    RunRenderInformations controlFormat = resolveControlFormat( controlProperties, inherited );
    Box operand = layout( source.getE(), inherited, scale );
    STTopBot.Enum position = properties == null || properties.getPos() == null ? STTopBot.BOT : properties.getPos().getVal();
    // The default character depends on the position, so top and bottom groupings get different
    // glyphs unless chr overrides them.
    String defaultCharacter = position == STTopBot.TOP ? "\u23de" : "\u23df";
    String character = properties == null || properties.getChr() == null || properties.getChr().getVal() == null
        ? defaultCharacter : properties.getChr().getVal();
    Box symbol = layoutSymbol( character, controlFormat, scale );
    if( operand.isEmpty() ) {
      return symbol;
    }

    // The symbol is widened to the operand's width but never narrowed, so the result is as wide as
    // the wider of the two.
    symbol = stretchHorizontally( symbol, Math.max( symbol.width, operand.width ) );
    Box result = new Box();
    result.width = Math.max( symbol.width, operand.width );
    double operandX = (result.width - operand.width) / 2.0;
    double symbolX = (result.width - symbol.width) / 2.0;
    if( position == STTopBot.TOP ) {
      // For a top symbol, the operand starts at 55% of the symbol's height (at least
      // STRUCTURE_GAP), so the symbol overlaps the operand's top. The baseline follows the
      // operand.
      double operandY = Math.max( STRUCTURE_GAP, symbol.height * 0.55 );
      result.add( symbol, symbolX, 0 );
      result.add( operand, operandX, operandY );
      result.height = Math.max( symbol.height, operandY + operand.height );
      result.baseline = operandY + operand.baseline;
    } else {
      // For a bottom symbol, it sits STRUCTURE_GAP below the operand and the baseline stays the
      // operand's.
      double symbolY = operand.height + STRUCTURE_GAP;
      result.add( operand, operandX, 0 );
      result.add( symbol, symbolX, symbolY );
      result.height = symbolY + symbol.height;
      result.baseline = operand.baseline;
    }
    return result;
  }

  /**
   * Numerator and denominator are laid out at the current scale, not a reduced one. If either is
   * empty, the two are simply placed side by side with no bar or slash.
   */
  private Box layoutFraction( CTF fraction, RunRenderInformations inherited, double scale ) {
    CTFPr properties = fraction.getFPr();
    CTRPr controlProperties = properties == null || properties.getCtrlPr() == null ? null : properties.getCtrlPr().getRPr();
    RunRenderInformations controlFormat = resolveControlFormat( controlProperties, inherited );
    Box numerator = layout( fraction.getNum(), inherited, scale );
    Box denominator = layout( fraction.getDen(), inherited, scale );
    if( numerator.isEmpty() || denominator.isEmpty() ) {
      return horizontal( List.of( numerator, denominator ) );
    }

    // A missing fPr or type gives null, which falls through to the stacked form with a bar, as
    // does any type other than lin, skw or noBar.
    STFType.Enum type = properties == null || properties.getType() == null ? null : properties.getType().getVal();
    if( type == STFType.LIN ) {
      Box separator = layoutSymbol( "/", controlFormat, scale );
      return horizontal( List.of( numerator, separator, denominator ) );
    }
    if( type == STFType.SKW ) {
      // A skewed fraction uses a slash enlarged to 1.2 times the scale, placed diagonally by
      // layoutSkewedFraction.
      return layoutSkewedFraction( numerator, denominator, layoutSymbol( "/", controlFormat, scale * 1.2 ) );
    }

    Box result = new Box();
    // The stacked width is the wider part plus FRACTION_PADDING on both sides. A numerator 300
    // wide and a denominator 500 wide give 580, with the numerator centered at x 140.
    result.width = Math.max( numerator.width, denominator.width ) + FRACTION_PADDING * 2;
    double numeratorX = (result.width - numerator.width) / 2.0;
    // The bar sits FRACTION_GAP below the numerator and the denominator another FRACTION_GAP below
    // the bar. With a numerator 276 high, the bar is at 296 and the denominator at 316.
    double barY = numerator.height + FRACTION_GAP;
    double denominatorY = barY + FRACTION_GAP;
    double denominatorX = (result.width - denominator.width) / 2.0;
    result.add( numerator, numeratorX, 0 );
    // noBar keeps the same spacing but omits the rule. The bar runs from one padding edge to the
    // other, so it spans the wider part.
    if( type != STFType.NO_BAR ) {
      result.rules.add( new OfficeMathElement.PlacedRule( FRACTION_PADDING, barY, result.width - FRACTION_PADDING, barY,
          getControlColor( controlFormat ) ) );
    }
    result.add( denominator, denominatorX, denominatorY );
    result.height = denominatorY + denominator.height;
    // The baseline is the denominator's baseline, so the denominator's text lines up with the text
    // around the fraction.
    result.baseline = denominatorY + denominator.baseline;
    return result;
  }

  /**
   * Places the function name and its argument side by side, separated by a blank box as wide as
   * the math spacing for the name's font. If either part is empty, the two are joined without
   * spacing.
   */
  private Box layoutFunction( CTFunc function, RunRenderInformations inherited, double scale ) {
    Box name = layout( function.getFName(), inherited, scale );
    Box argument = layout( function.getE(), inherited, scale );
    if( name.isEmpty() || argument.isEmpty() ) {
      return horizontal( List.of( name, argument ) );
    }

    // The spacing box has width only, with zero height and baseline, so it adds space without
    // changing the row's height.
    Box spacing = new Box();
    spacing.width = getMathSpacing( name, scale );
    return horizontal( List.of( name, spacing, argument ) );
  }

  /**
   * Puts the limit, at 0.65 of the scale, centered below the operand after STRUCTURE_GAP. The
   * baseline stays the operand's.
   */
  private Box layoutLowerLimit( CTLimLow source, RunRenderInformations inherited, double scale ) {
    Box operand = layout( source.getE(), inherited, scale );
    Box limit = layout( source.getLim(), inherited, scale * 0.65 );
    if( operand.isEmpty() || limit.isEmpty() ) {
      // If either part is empty, they are joined side by side, operand first.
      return horizontal( List.of( operand, limit ) );
    }

    Box result = new Box();
    result.width = Math.max( operand.width, limit.width );
    double operandX = (result.width - operand.width) / 2.0;
    double limitX = (result.width - limit.width) / 2.0;
    double limitY = operand.height + STRUCTURE_GAP;
    result.add( operand, operandX, 0 );
    result.add( limit, limitX, limitY );
    result.height = limitY + limit.height;
    result.baseline = operand.baseline;
    return result;
  }

  /**
   * Mirror of the lower limit. The limit goes on top and the operand moves down below it, so the
   * baseline becomes the operand's baseline plus that offset.
   */
  private Box layoutUpperLimit( CTLimUpp source, RunRenderInformations inherited, double scale ) {
    Box operand = layout( source.getE(), inherited, scale );
    Box limit = layout( source.getLim(), inherited, scale * 0.65 );
    if( operand.isEmpty() || limit.isEmpty() ) {
      // In the empty case, the limit comes first in the row, matching its on-top position.
      return horizontal( List.of( limit, operand ) );
    }

    Box result = new Box();
    result.width = Math.max( operand.width, limit.width );
    double operandX = (result.width - operand.width) / 2.0;
    double limitX = (result.width - limit.width) / 2.0;
    double operandY = limit.height + STRUCTURE_GAP;
    result.add( limit, limitX, 0 );
    result.add( operand, operandX, operandY );
    result.height = operandY + operand.height;
    result.baseline = operandY + operand.baseline;
    return result;
  }

  /**
   * Steps the numerator, the slash and the denominator down a diagonal, each part starting where
   * the previous one ends, with no horizontal gap.
   */
  private Box layoutSkewedFraction( Box numerator, Box denominator, Box slash ) {
    // The step is half the larger of STRUCTURE_GAP and a quarter of the slash height. A slash 331
    // high gives slashY 41.375 and denominatorY 82.75.
    double slashY = Math.max( STRUCTURE_GAP, slash.height * 0.25 ) / 2.0;
    double denominatorY = slashY + slashY;
    double slashX = numerator.width;
    double denominatorX = slashX + slash.width;

    Box result = new Box();
    result.add( numerator, 0, 0 );
    result.add( slash, slashX, slashY );
    result.add( denominator, denominatorX, denominatorY );
    result.width = denominatorX + denominator.width;
    result.height = Math.max( numerator.height, Math.max( slashY + slash.height,
        denominatorY + denominator.height ) );
    // The baseline follows the slash, so the skewed fraction lines up with its middle part.
    result.baseline = slashY + slash.baseline;
    return result;
  }

  /**
   * Encloses the arguments in begin and end characters, with the separator character between
   * arguments. With no dPr, the defaults are a round bracket pair and a vertical bar.
   */
  private Box layoutDelimiter( CTD source, RunRenderInformations inherited, double scale ) {
    CTDPr properties = source.getDPr();
    CTRPr controlProperties = properties == null || properties.getCtrlPr() == null ? null : properties.getCtrlPr().getRPr();
    RunRenderInformations controlFormat = resolveControlFormat( controlProperties, inherited );
    String beginCharacter = properties == null || properties.getBegChr() == null || properties.getBegChr().getVal() == null
        ? "(" : properties.getBegChr().getVal();
    String separatorCharacter = properties == null || properties.getSepChr() == null || properties.getSepChr().getVal() == null
        ? "|" : properties.getSepChr().getVal();
    String endCharacter = properties == null || properties.getEndChr() == null || properties.getEndChr().getVal() == null
        ? ")" : properties.getEndChr().getVal();

    ArrayList<Box> arguments = new ArrayList<>();
    for( XmlObject expression : source.getEList() ) {
      // The separator is added before every argument except the first, so n arguments get n - 1
      // separators, including next to empty arguments.
      if( !arguments.isEmpty() ) {
        arguments.add( layoutSymbol( separatorCharacter, controlFormat, scale ) );
      }
      arguments.add( layout( expression, inherited, scale ) );
    }
    // Separators are laid out at the base scale and do not grow. Only the enclosing characters are
    // resized below.
    Box operand = horizontal( arguments );
    // Growing is on unless grow is present and disabled. An empty character string gives an empty
    // box, so no bracket is drawn.
    boolean grow = properties == null || properties.getGrow() == null || isEnabled( properties.getGrow() );
    Box begin = layoutGrowingSymbol( beginCharacter, controlFormat, scale, operand, grow );
    Box end = layoutGrowingSymbol( endCharacter, controlFormat, scale, operand, grow );
    return horizontal( List.of( begin, operand, end ) );
  }

  /**
   * Lays out a grid of cells. Rows may have different cell counts, and a missing cell in a short
   * row leaves blank space in its column.
   */
  private Box layoutMatrix( CTM source, RunRenderInformations inherited, double scale ) {
    ArrayList<List<Box>> rows = new ArrayList<>();
    int columnCount = 0;
    for( CTMR row : source.getMrList() ) {
      ArrayList<Box> cells = new ArrayList<>();
      for( XmlObject expression : row.getEList() ) {
        cells.add( layout( expression, inherited, scale ) );
      }
      rows.add( cells );
      columnCount = Math.max( columnCount, cells.size() );
    }
    // No rows, or rows with no cells at all, give an empty box.
    if( rows.isEmpty() || columnCount == 0 ) {
      return new Box();
    }

    // Each column is as wide as its widest cell across all rows, and cells are centered within it.
    double[] columnWidths = new double[columnCount];
    for( List<Box> row : rows ) {
      for( int column = 0; column < row.size(); column++ ) {
        columnWidths[column] = Math.max( columnWidths[column], row.get( column ).width );
      }
    }

    Box result = new Box();
    double y = 0.0;
    for( int row = 0; row < rows.size(); row++ ) {
      List<Box> cells = rows.get( row );
      double rowAscent = 0.0;
      double rowDescent = 0.0;
      for( Box cell : cells ) {
        // The row baseline is the tallest cell ascent and the row height is the tallest ascent
        // plus the deepest descent, so cells of different heights share one baseline.
        rowAscent = Math.max( rowAscent, cell.baseline );
        rowDescent = Math.max( rowDescent, cell.height - cell.baseline );
      }
      double x = 0.0;
      for( int column = 0; column < columnCount; column++ ) {
        if( column < cells.size() ) {
          Box cell = cells.get( column );
          double cellX = x + (columnWidths[column] - cell.width) / 2.0;
          result.add( cell, cellX, y + rowAscent - cell.baseline );
        }
        x += columnWidths[column];
        if( column + 1 < columnCount ) {
          // FRACTION_PADDING goes only between columns. Widths of 200 and 300 give a total width
          // of 200 + 40 + 300 = 540.
          x += FRACTION_PADDING;
        }
      }
      y += rowAscent + rowDescent;
      if( row + 1 < rows.size() ) {
        y += FRACTION_GAP;
      }
    }
    double width = 0.0;
    for( double columnWidth : columnWidths ) {
      width += columnWidth;
    }
    result.width = width + FRACTION_PADDING * (columnCount - 1);
    result.height = y;
    double baseline = documentProperties.getLayouter( defaultFont ).getFontDimensions().getBaselineHeight();
    // Vertical centering uses the same rule and default font as layoutEquationArray.
    result.baseline = Math.min( result.height, result.height / 2.0 + baseline / 2.0 );
    return result;
  }

  /**
   * Draws the radical sign at 1.2 times the scale, with an overline above the operand and an
   * optional degree at 0.6 scale in the top-left. If the operand is empty, only the degree box is
   * returned.
   */
  private Box layoutRadical( CTRad radical, RunRenderInformations inherited, double scale ) {
    CTRadPr properties = radical.getRadPr();
    CTRPr controlProperties = properties == null || properties.getCtrlPr() == null ? null : properties.getCtrlPr().getRPr();
    RunRenderInformations controlFormat = resolveControlFormat( controlProperties, inherited );
    boolean degreeHidden = properties != null && isEnabled( properties.getDegHide() );
    Box degree = degreeHidden ? new Box() : layout( radical.getDeg(), inherited, scale * 0.6 );
    Box operand = layout( radical.getE(), inherited, scale );
    if( operand.isEmpty() ) {
      return degree;
    }

    Box symbol = layoutSymbol( "\u221a", controlFormat, scale * 1.2 );
    Box result = new Box();
    // Without a degree, the operand sits STRUCTURE_GAP down. With a degree, it sits at 55% of the
    // degree's height if that is larger, so the degree rises above the sign.
    double operandY = degree.isEmpty() ? STRUCTURE_GAP : Math.max( STRUCTURE_GAP, degree.height * 0.55 );
    // The sign starts at 60% of the degree's width, so the degree overlaps the sign's left part.
    double symbolX = degree.isEmpty() ? 0.0 : Math.max( 0.0, degree.width * 0.6 );
    // The operand starts STRUCTURE_GAP before the sign's right edge, tucking it slightly under the
    // sign.
    double operandX = symbolX + Math.max( 0.0, symbol.width - STRUCTURE_GAP );
    double operandBaseline = operandY + operand.baseline;
    // The sign's baseline is aligned with the operand's baseline, clamped so the sign never starts
    // above the box top.
    double symbolY = Math.max( 0.0, operandBaseline - symbol.baseline );
    result.add( degree, 0, 0 );
    result.add( symbol, symbolX, symbolY );
    result.add( operand, operandX, operandY );
    // The overline sits half a STRUCTURE_GAP above the operand and spans exactly its width.
    // Without a degree, it lies at y 5.
    double ruleY = Math.max( 0.0, operandY - STRUCTURE_GAP / 2.0 );
    result.rules.add( new OfficeMathElement.PlacedRule( operandX, ruleY, operandX + operand.width, ruleY,
        getControlColor( controlFormat ) ) );
    result.width = operandX + operand.width;
    result.height = Math.max( Math.max( degree.height, symbolY + symbol.height ), operandY + operand.height );
    result.baseline = operandBaseline;
    return result;
  }

  /**
   * Builds an n-ary operator. The symbol is at 1.25 times the scale and the upper and lower limits
   * at 0.65. supHide and subHide replace a limit with an empty box.
   */
  private Box layoutNary( CTNary source, RunRenderInformations inherited, double scale ) {
    CTNaryPr properties = source.getNaryPr();
    CTRPr controlProperties = properties == null || properties.getCtrlPr() == null ? null : properties.getCtrlPr().getRPr();
    RunRenderInformations controlFormat = resolveControlFormat( controlProperties, inherited );
    String character = properties == null || properties.getChr() == null || properties.getChr().getVal() == null
        ? "\u222b" : properties.getChr().getVal();
    Box symbol = layoutSymbol( character, controlFormat, scale * 1.25 );
    Box upper = properties != null && isEnabled( properties.getSupHide() ) ? new Box()
        : layout( source.getSup(), inherited, scale * 0.65 );
    Box lower = properties != null && isEnabled( properties.getSubHide() ) ? new Box()
        : layout( source.getSub(), inherited, scale * 0.65 );
    Box operand = layout( source.getE(), inherited, scale );

    // Only an explicit subSup limit location puts the limits beside the symbol. Anything else,
    // including no limLoc, stacks them over and under the symbol.
    if( properties != null && properties.getLimLoc() != null && properties.getLimLoc().getVal() == STLimLoc.SUB_SUP ) {
      return layoutNaryWithSideLimits( symbol, upper, lower, operand );
    }
    return layoutNaryWithUnderOverLimits( symbol, upper, lower, operand );
  }

  /**
   * The symbol column holds the upper limit, the symbol and the lower limit, each centered in the
   * widest of the three. The operand is placed FRACTION_GAP to the right.
   */
  private Box layoutNaryWithUnderOverLimits( Box symbol, Box upper, Box lower, Box operand ) {
    double symbolColumnWidth = Math.max( symbol.width, Math.max( upper.width, lower.width ) );
    // The symbol column is moved down when the operand's ascent exceeds the column's ascent.
    double upperY = Math.max( 0.0, operand.baseline - (upper.isEmpty() ? 0.0 : upper.height + STRUCTURE_GAP) - symbol.baseline );
    // These two lines make the symbol baseline equal the larger of (upper part plus symbol
    // baseline) and the operand baseline. With an upper limit 180 high, a symbol baseline of 275
    // and an operand baseline of 220, upperY is 0 and the symbol baseline is 190 + 275 = 465.
    double symbolY = upperY + (upper.isEmpty() ? 0.0 : upper.height + STRUCTURE_GAP);
    double lowerY = symbolY + symbol.height + STRUCTURE_GAP;
    double symbolBaseline = symbolY + symbol.baseline;
    // The operand moves down so its baseline meets the symbol's baseline. In the example it moves
    // by 465 - 220 = 245.
    double operandY = Math.max( 0.0, symbolBaseline - operand.baseline );
    double operandX = symbolColumnWidth + FRACTION_GAP;

    Box result = new Box();
    result.add( upper, (symbolColumnWidth - upper.width) / 2.0, upperY );
    result.add( symbol, (symbolColumnWidth - symbol.width) / 2.0, symbolY );
    result.add( lower, (symbolColumnWidth - lower.width) / 2.0, lowerY );
    result.add( operand, operandX, operandY );
    result.width = operandX + operand.width;
    // Height takes the lower limit and the operand into account. The upper limit always starts at
    // or below the top, so it cannot stick out.
    result.height = Math.max( lowerY + lower.height, operandY + operand.height );
    result.baseline = symbolBaseline;
    return result;
  }

  /**
   * Puts the limits to the right of the symbol like scripts, builds that as one group, then aligns
   * the group and the operand on a common baseline.
   */
  private Box layoutNaryWithSideLimits( Box symbol, Box upper, Box lower, Box operand ) {
    // An upper limit pushes the symbol down by the limit's height minus 35% of the symbol's
    // baseline. A limit 180 high over a symbol baseline of 275 gives symbolY 83.75.
    double symbolY = upper.isEmpty() ? 0.0 : Math.max( 0.0, upper.height - symbol.baseline * 0.35 );
    double symbolBaseline = symbolY + symbol.baseline;
    // The lower limit's baseline sits 15% of the symbol height below the symbol's baseline.
    double lowerY = Math.max( 0.0, symbolBaseline + symbol.height * 0.15 - lower.baseline );
    double limitsX = symbol.width + STRUCTURE_GAP;
    Box symbolGroup = new Box();
    symbolGroup.add( symbol, 0, symbolY );
    symbolGroup.add( upper, limitsX, 0 );
    symbolGroup.add( lower, limitsX, lowerY );
    // The group is only as wide as the symbol unless at least one limit is present.
    symbolGroup.width = symbol.width;
    if( !upper.isEmpty() || !lower.isEmpty() ) {
      symbolGroup.width = limitsX + Math.max( upper.width, lower.width );
    }
    symbolGroup.height = Math.max( symbolY + symbol.height, Math.max( upper.height, lowerY + lower.height ) );
    symbolGroup.baseline = symbolBaseline;

    // The shared baseline is the deeper of the two, and each part moves down by its own
    // difference, as in horizontal.
    double baseline = Math.max( symbolGroup.baseline, operand.baseline );
    double operandX = symbolGroup.width + FRACTION_GAP;
    Box result = new Box();
    result.add( symbolGroup, 0, baseline - symbolGroup.baseline );
    result.add( operand, operandX, baseline - operand.baseline );
    result.width = operandX + operand.width;
    result.height = baseline + Math.max( symbolGroup.height - symbolGroup.baseline, operand.height - operand.baseline );
    result.baseline = baseline;
    return result;
  }

  /**
   * Places the sub- and superscripts, at 0.75 scale, to the left of the operand, right-aligned
   * against it. With an empty operand, only the scripts are returned, upper first.
   */
  private Box layoutPreScripts( CTSPre source, RunRenderInformations inherited, double scale ) {
    Box operand = layout( source.getE(), inherited, scale );
    Box lower = layout( source.getSub(), inherited, scale * 0.75 );
    Box upper = layout( source.getSup(), inherited, scale * 0.75 );
    if( operand.isEmpty() ) {
      return horizontal( List.of( upper, lower ) );
    }

    double scriptWidth = Math.max( upper.width, lower.width );
    // The vertical placement follows layoutSubSuperscript: the operand moves down under the upper
    // script, and the lower script hangs 15% of the operand height below its baseline.
    double upperY = upper.isEmpty() ? 0.0 : Math.max( 0.0, upper.height - operand.baseline * 0.35 );
    double lowerY = Math.max( 0.0, upperY + operand.baseline + operand.height * 0.15 - lower.baseline );
    double operandX = scriptWidth + STRUCTURE_GAP;

    Box result = new Box();
    result.add( upper, scriptWidth - upper.width, 0 );
    result.add( lower, scriptWidth - lower.width, lowerY );
    result.add( operand, operandX, upperY );
    result.width = operandX + operand.width;
    result.height = Math.max( upperY + operand.height, Math.max( upper.height, lowerY + lower.height ) );
    result.baseline = upperY + operand.baseline;
    return result;
  }

  /**
   * Places the subscript, at 0.75 scale, STRUCTURE_GAP to the right of the operand. If either part
   * is empty, the two are just joined.
   */
  private Box layoutSubscript( CTSSub source, RunRenderInformations inherited, double scale ) {
    Box operand = layout( source.getE(), inherited, scale );
    Box lower = layout( source.getSub(), inherited, scale * 0.75 );
    if( operand.isEmpty() || lower.isEmpty() ) {
      return horizontal( List.of( operand, lower ) );
    }

    Box result = new Box();
    // The subscript's baseline sits 15% of the operand height below the operand baseline. An
    // operand 276 high with baseline 220 and a subscript baseline of 165 give lowerY 96.4.
    double lowerY = Math.max( 0.0, operand.baseline + operand.height * 0.15 - lower.baseline );
    result.add( operand, 0, 0 );
    result.add( lower, operand.width + STRUCTURE_GAP, lowerY );
    result.width = operand.width + STRUCTURE_GAP + lower.width;
    result.height = Math.max( operand.height, lowerY + lower.height );
    result.baseline = operand.baseline;
    return result;
  }

  /**
   * Places the superscript, at 0.75 scale, to the right of the operand. The superscript's top
   * stays at 0 and the operand moves down instead.
   */
  private Box layoutSuperscript( CTSSup source, RunRenderInformations inherited, double scale ) {
    Box operand = layout( source.getE(), inherited, scale );
    Box upper = layout( source.getSup(), inherited, scale * 0.75 );
    if( operand.isEmpty() || upper.isEmpty() ) {
      return horizontal( List.of( operand, upper ) );
    }

    Box result = new Box();
    // The operand moves down so the superscript's bottom lands 35% of the way down the operand's
    // ascent. An upper script 207 high over an operand baseline of 220 gives operandY 130.
    double operandY = Math.max( 0.0, upper.height - operand.baseline * 0.35 );
    result.add( upper, operand.width + STRUCTURE_GAP, 0 );
    result.add( operand, 0, operandY );
    result.width = operand.width + STRUCTURE_GAP + upper.width;
    result.height = Math.max( operandY + operand.height, upper.height );
    result.baseline = operandY + operand.baseline;
    return result;
  }

  /**
   * Combines both scripts in one column to the right of the operand. The column is as wide as the
   * wider script.
   */
  private Box layoutSubSuperscript( CTSSubSup source, RunRenderInformations inherited, double scale ) {
    Box operand = layout( source.getE(), inherited, scale );
    Box lower = layout( source.getSub(), inherited, scale * 0.75 );
    Box upper = layout( source.getSup(), inherited, scale * 0.75 );
    if( operand.isEmpty() ) {
      return horizontal( List.of( upper, lower ) );
    }

    Box result = new Box();
    double upperY = upper.isEmpty() ? 0.0 : Math.max( 0.0, upper.height - operand.baseline * 0.35 );
    // lowerY may be negative for a tall subscript. It is clamped to 0 where it is used, but the
    // unclamped value is kept for nothing else.
    double lowerY = upperY + operand.baseline + operand.height * 0.15 - lower.baseline;
    double scriptX = operand.width + STRUCTURE_GAP;
    result.add( operand, 0, upperY );
    result.add( upper, scriptX, 0 );
    result.add( lower, scriptX, Math.max( 0.0, lowerY ) );
    result.width = scriptX + Math.max( upper.width, lower.width );
    result.height = Math.max( upperY + operand.height, Math.max( upper.height, Math.max( 0.0, lowerY ) + lower.height ) );
    result.baseline = upperY + operand.baseline;
    return result;
  }

  /**
   * The run's text is converted and scaled first. Text without any listed operator character
   * becomes a single measured box.
   */
  private Box layoutRun( CTR run, RunRenderInformations inherited, double scale ) {
    TextRowElement text = scale( convertRun( run, inherited ), scale );
    if( !containsSpacedOperator( text.getText() ) ) {
      return measure( text );
    }

    // Split the text at operators so that binary operators get space around them.
    return layoutOperatorSpacedText( text );
  }

  /**
   * Cuts the text so each listed operator character is its own part, with the text between
   * operators as separate parts. For example, "a+b=c" becomes a, +, b, =, c, all sharing the run's
   * font and colors.
   */
  private Box layoutOperatorSpacedText( TextRowElement text ) {
    ArrayList<TextRowElement> parts = new ArrayList<>();
    String value = text.getText();
    int start = 0;
    for( int position = 0; position < value.length(); position++ ) {
      if( isSpacedOperator( value.charAt( position ) ) ) {
        if( start < position ) {
          parts.add( copyText( text, value.substring( start, position ) ) );
        }
        parts.add( copyText( text, value.substring( position, position + 1 ) ) );
        start = position + 1;
      }
    }
    if( start < value.length() ) {
      parts.add( copyText( text, value.substring( start ) ) );
    }

    ArrayList<Box> boxes = new ArrayList<>();
    for( TextRowElement part : parts ) {
      boxes.add( measure( part ) );
    }

    Box result = new Box();
    for( Box box : boxes ) {
      // All parts are aligned on the deepest baseline, as in horizontal.
      result.baseline = Math.max( result.baseline, box.baseline );
    }
    // The gap uses the run's font size, which is already scaled. An 11 point font gives 11 * 20 *
    // 0.18 = 39.6 units.
    double gap = text.getRenderFont().getFontSize() * 20.0 * OPERATOR_GAP_EM;
    double x = 0.0;
    for( int index = 0; index < boxes.size(); index++ ) {
      Box box = boxes.get( index );
      // An operator counts as binary only when it has a neighbour on each side and both are
      // non-blank, non-operator text. A leading operator or the first "=" in "a==b" gets no gap.
      boolean binaryOperator = isOperatorText( parts.get( index ).getText() )
          && index > 0 && index + 1 < boxes.size()
          && isOperandText( parts.get( index - 1 ).getText() ) && isOperandText( parts.get( index + 1 ).getText() );
      // No gap is added where the neighbour already ends or starts with whitespace. In "x = y",
      // the parts "x " and " y" keep their own spaces and no extra gap is inserted.
      if( binaryOperator && needsOperatorGap( parts.get( index - 1 ).getText(), false ) )
        x += gap;
      result.add( box, x, result.baseline - box.baseline );
      x += box.width;
      if( binaryOperator && needsOperatorGap( parts.get( index + 1 ).getText(), true ) )
        x += gap;
      // The height is the lowest bottom edge of any part after baseline alignment.
      result.height = Math.max( result.height, result.baseline - box.baseline + box.height );
    }
    result.width = x;
    return result;
  }

  /**
   * Returns the operator gap in layout units. It is based on the operand's first placed text,
   * which is already scaled, or, when there is no text, on the default font times the given scale.
   */
  private double getMathSpacing( Box operand, double scale ) {
    float fontSize = operand.text.isEmpty()
        ? defaultFont.getFontSize() * (float)scale : operand.text.getFirst().element.getRenderFont().getFontSize();
    return fontSize * 20.0 * OPERATOR_GAP_EM;
  }

  private boolean containsSpacedOperator( String value ) {
    for( int position = 0; position < value.length(); position++ ) {
      if( isSpacedOperator( value.charAt( position ) ) ) {
        return true;
      }
    }
    return false;
  }

  private boolean isSpacedOperator( char character ) {
    return SPACED_OPERATORS.indexOf( character ) >= 0;
  }

  private boolean isOperatorText( String value ) {
    return value.length() == 1 && isSpacedOperator( value.charAt( 0 ) );
  }

  /**
   * Blank parts such as a lone space are not operands, so an operator next to one is not treated
   * as binary.
   */
  private boolean isOperandText( String value ) {
    return !value.isBlank() && !isOperatorText( value );
  }

  /**
   * fromLeft is true for the text that follows the operator, so its first character is checked.
   * Otherwise the last character of the preceding text is checked.
   */
  private boolean needsOperatorGap( String value, boolean fromLeft ) {
    if( value.isEmpty() || isOperatorText( value ) ) {
      return false;
    }
    char edge = fromLeft ? value.charAt( 0 ) : value.charAt( value.length() - 1 );
    return !Character.isWhitespace( edge );
  }

  /**
   * The copy reuses the source's font and colors with only the text changed, so all split parts
   * measure with the same metrics.
   */
  private TextRowElement copyText( TextRowElement source, String value ) {
    return new TextRowElement( value, source.getRenderFont(), source.getColor(), source.getBackgroundColor() );
  }

  /**
   * A null or empty string gives an empty box. A null format falls back to the style defaults, and
   * the scale is applied before measuring.
   */
  private Box layoutSymbol( String value, RunRenderInformations inherited, double scale ) {
    if( value == null || value.isEmpty() ) {
      return new Box();
    }
    RunRenderInformations effectiveFormat = inherited == null
        ? RunRenderInformations.getDefault( documentProperties.getStyleDefaults() ) : inherited;
    TextRowElement symbol = new TextRowElement( value, effectiveFormat.createFont( documentProperties ),
        effectiveFormat.getFontColor(), effectiveFormat.getFontBackgroundColor() );
    return measure( scale( symbol, scale ) );
  }

  /**
   * When growing is enabled and the operand is taller than the symbol, the symbol is laid out
   * again at a scale raised by the height ratio. A symbol 276 high next to an operand 552 high is
   * laid out at double the scale.
   */
  private Box layoutGrowingSymbol( String value, RunRenderInformations inherited, double scale, Box operand,
      boolean enabled ) {
    Box symbol = layoutSymbol( value, inherited, scale );
    if( !enabled || symbol.isEmpty() || operand.height <= symbol.height ) {
      return symbol;
    }
    return layoutSymbol( value, inherited, scale * operand.height / symbol.height );
  }

  /**
   * Only widens. A symbol that is already wide enough, has no width or is empty is returned as is.
   * Otherwise the placed text and rules are scaled horizontally by the width ratio, for example
   * 300 to 600 gives a factor of 2, and the height and baseline are unchanged.
   */
  private Box stretchHorizontally( Box symbol, double width ) {
    if( symbol.isEmpty() || symbol.width <= 0 || width <= symbol.width ) {
      return symbol;
    }
    double scale = width / symbol.width;
    Box result = new Box();
    for( OfficeMathElement.PlacedText text : symbol.text ) {
      result.text.add( text.scaledHorizontally( scale ) );
    }
    for( OfficeMathElement.PlacedRule rule : symbol.rules ) {
      result.rules.add( rule.scaledHorizontally( scale ) );
    }
    result.width = width;
    result.height = symbol.height;
    result.baseline = symbol.baseline;
    return result;
  }

  private TextRowElement scale( TextRowElement text, double scale ) {
    // Scale 1.0 returns the same object, so unscaled runs avoid resolving a new font.
    if( scale == 1.0 ) {
      return text;
    }
    // Other scales build a new element whose font size is the current size times the factor, using
    // the same text and colors.
    RenderFont font = text.getRenderFont().resolveFontSize( (float)(text.getRenderFont().getFontSize() * scale) );
    return new TextRowElement( text.getText(), font, text.getColor(), text.getBackgroundColor() );
  }

  /**
   * The box size comes from the layouter for the text's font: the text length as width, the row
   * height as height, and the baseline height from the top. The text is placed at the box origin.
   */
  private Box measure( TextRowElement text ) {
    StringLayouter layouter = documentProperties.getLayouter( text.getRenderFont() );
    Box result = new Box();
    result.width = layouter.getTextLength( text.getText() );
    result.height = layouter.getFontDimensions().getRowHeight();
    result.baseline = layouter.getFontDimensions().getBaselineHeight();
    result.text.add( new OfficeMathElement.PlacedText( text, 0, 0, result.width ) );
    return result;
  }

  /**
   * Reads an on/off element. Absent means off, and present without a value means on. A Boolean
   * value is used directly, and any other value is off only for "0", "false" or "off", ignoring
   * case and surrounding whitespace.
   */
  private boolean isEnabled( CTOnOff onOff ) {
    if( onOff == null ) {
      return false;
    }
    if( !onOff.isSetVal() ) {
      return true;
    }
    Object value = onOff.getVal();
    if( value instanceof Boolean ) {
      return ((Boolean)value).booleanValue();
    }
    String text = String.valueOf( value ).trim();
    return !"0".equals( text ) && !"false".equalsIgnoreCase( text ) && !"off".equalsIgnoreCase( text );
  }

  /**
   * With no control run properties, the inherited format is returned, which may be null. Otherwise
   * the control properties are resolved and combined with the inherited format when there is one.
   * The result is used only for symbols and rules drawn by the structure itself; its children
   * still receive the original inherited format.
   */
  private RunRenderInformations resolveControlFormat( CTRPr controlProperties, RunRenderInformations inherited ) {
    if( controlProperties == null ) {
      return inherited;
    }
    RunRenderInformations direct = RunRenderInformations.getRenderInformations( controlProperties, documentProperties );
    return inherited == null ? direct : RunRenderInformations.mergeRenderInformations( direct, inherited );
  }

  /**
   * Rules are drawn in the control format's font color, or black when there is no format or color.
   */
  private Color getControlColor( RunRenderInformations controlFormat ) {
    return controlFormat == null || controlFormat.getFontColor() == null
        ? Color.BLACK : controlFormat.getFontColor();
  }

  /**
   * Joins boxes left to right on the deepest baseline. Each child moves down by the difference
   * between that baseline and its own. Children 276 high with baseline 220 and 400 high with
   * baseline 300 share baseline 300, the first placed at y 80, and the row is 300 + 100 = 400
   * high. An empty list gives a zero-size box.
   */
  private Box horizontal( List<Box> children ) {
    Box result = new Box();
    for( Box child : children ) {
      result.baseline = Math.max( result.baseline, child.baseline );
    }
    double x = 0.0;
    double descent = 0.0;
    for( Box child : children ) {
      result.add( child, x, result.baseline - child.baseline );
      x += child.width;
      descent = Math.max( descent, child.height - child.baseline );
    }
    result.width = x;
    result.height = result.baseline + descent;
    return result;
  }

  /**
   * Joins all text children of the run into one string with one format. If several run property
   * elements appear, the last one wins.
   */
  private TextRowElement convertRun( CTR source, RunRenderInformations inherited ) {
    StringBuilder value = new StringBuilder();
    RunRenderInformations detected = null;

    XmlCursor cursor = source.newCursor();
    try {
      cursor.selectPath( "./*" );
      while( cursor.toNextSelection() ) {
        XmlObject child = cursor.getObject();
        if( child instanceof CTRPR ) {
          // Math-specific run properties are skipped.
          continue;
        }
        // Word run properties are resolved and, when an inherited format exists, combined with it.
        if( child instanceof CTRPr ) {
          detected = RunRenderInformations.getRenderInformations( (CTRPr)child, documentProperties );
          if( inherited != null ) {
            detected = RunRenderInformations.mergeRenderInformations( detected, inherited );
          }
          continue;
        }
        if( child instanceof CTText ) {
          String text = ((CTText)child).getStringValue();
          value.append( text );
          continue;
        }
        // Any other child adds nothing to the text and is only logged.
        Util.LOGGER.debug( "Ignored non-visual OMath run child " + child.getClass().getName() );
      }
    } finally {
      cursor.dispose();
    }

    RunRenderInformations effectiveFormat = detected;
    // Without run properties, the inherited format is used, or the style defaults at the top
    // level.
    if( effectiveFormat == null ) {
      effectiveFormat = inherited == null ? RunRenderInformations.getDefault( documentProperties.getStyleDefaults() ) : inherited;
    }
    RenderFont font = effectiveFormat.createFont( documentProperties );
    return new TextRowElement( value.toString(), font, effectiveFormat.getFontColor(), effectiveFormat.getFontBackgroundColor() );
  }

  /**
   * Mutable layout result. The baseline is the distance from the top edge, and every placed text
   * and rule uses coordinates relative to the box's top-left corner.
   */
  private static final class Box {

    private double width;

    private double height;

    private double baseline;

    private final java.util.List<OfficeMathElement.PlacedText> text = new ArrayList<>();

    private final java.util.List<OfficeMathElement.PlacedRule> rules = new ArrayList<>();

    /**
     * Copies the child's text and rules moved by the offset but leaves this box's width, height
     * and baseline alone. Every caller must set those itself after adding children.
     */
    private void add( Box child, double dx, double dy ) {
      for( OfficeMathElement.PlacedText value : child.text ) {
        text.add( value.translated( dx, dy ) );
      }
      for( OfficeMathElement.PlacedRule rule : child.rules ) {
        rules.add( rule.translated( dx, dy ) );
      }
    }

    /**
     * A box is empty only when it has no size and nothing placed, so a spacing box with just a
     * width, or a hidden phantom, is not empty.
     */
    private boolean isEmpty() {
      return width <= 0 && height <= 0 && text.isEmpty() && rules.isEmpty();
    }
  }
}
