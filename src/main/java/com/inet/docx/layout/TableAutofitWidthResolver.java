/*
 * Computes the column widths to use for a table by starting from its grid column sizes, clamping
 * or scaling them to the available width, and, for autofit tables, raising columns to the smallest
 * width their content can take. Cell content is measured by building paragraph fragments and
 * finding the widest run that cannot wrap, which automatic hyphenation may split into pieces, and
 * the room that tab stops require. Nested tables are resolved recursively. Single-column minimums
 * are collected first, then spanning cells push their extra need onto the columns they cover,
 * narrowest span first. The final widths are shared between minimums and preferences and rounded
 * to whole units.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.TabStop;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.table.TableData;
import com.inet.docx.view.DefaultRenderContext;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.table.TableViewBorders;

import java.awt.Insets;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * Resolves effective column widths for Word tables, fitting autofit tables
 * to their content within the available width.
 */
public final class TableAutofitWidthResolver {
  /**
   * Shared by every measurement that tries to split a word at hyphenation points.
   */
  private static final AutomaticHyphenator AUTOMATIC_HYPHENATOR = new AutomaticHyphenator();

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private TableAutofitWidthResolver() {
  }

  /**
   * Returns one width per grid column. Tables that are not autofit only get the grid clamped or
   * scaled to a percentage width. Content is measured only for autofit tables.
   */
  public static double[] resolve( TableData table, double availableWidth, RenderContext renderContext ) {
    double[] preferred = getPreferredWidths( table );
    if( preferred.length == 0 ) {
      return preferred;
    }

    // At least 1, so later scaling and percentage maths never work against a zero or negative
    // width.
    double maximumWidth =
        Math.max( 1.0, TablePositionResolver.resolveAvailableWidth( table, availableWidth, renderContext ) );
    double preferredGridWidth = sum( preferred );
    // An autofit table with no explicit width whose grid already fits the caller's width keeps its
    // full grid, even if the resolved available width is narrower. The 0.01 tolerance absorbs
    // floating-point noise.
    if( table.isAutoFit()
        && table.getPreferredTableWidthPercentage() <= 0
        && table.getPreferredTableWidth() <= 0
        && preferredGridWidth <= availableWidth + 0.01 ) {
      maximumWidth = Math.max( maximumWidth, preferredGridWidth );
    }
    // In the older geometry, a left-aligned table may overhang by the stored adjustment less the
    // default left cell margin. For example, an adjustment of 200 with a margin of 115 lets a grid
    // exceed the maximum by 85.
    int storedGridReferenceAdjustment = table.getAutoFitStoredGridReferenceAdjustment();
    if( storedGridReferenceAdjustment > 0
        && !TablePositionResolver.usesModernTableGeometry( renderContext )
        && TablePositionResolver.usesPhysicalLeftAlignment( table ) ) {
      double trailingMarginAllowance =
          Math.max( 0.0, storedGridReferenceAdjustment - table.getDefaultLeftCellMargin() );
      if( preferredGridWidth <= maximumWidth + trailingMarginAllowance + 0.01 ) {
        maximumWidth = Math.max( maximumWidth, preferredGridWidth );
      }
    }
    // A fixed preferred width wider than the room available returns the grid untouched, with no
    // content fitting.
    if( table.getPreferredTableWidthPercentage() <= 0
        && table.getPreferredTableWidth() > maximumWidth ) {
      return preferred;
    }
    preferred = resolveContainerPreferredWidths( table, preferred, maximumWidth, renderContext );
    if( !table.isAutoFit() ) {
      return preferred;
    }
    double[] minimums = new double[preferred.length];
    TableViewBorders borders = createBorderMetrics( table );

    List<CellConstraint> spanningConstraints = new ArrayList<>();
    // Only the top-left origin of a merged cell is measured, so a merged region counts once.
    for( int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++ ) {
      for( int columnIndex = 0; columnIndex < table.getColumnCount(); columnIndex++ ) {
        TableCell cell = table.getCell( columnIndex, rowIndex );
        if( cell == null
            || cell.getStartColumn() != columnIndex
            || cell.getStartRow() != rowIndex ) {
          continue;
        }
        double minimum =
            measureCellMinimumWidth( cell, maximumWidth, renderContext, borders, table.isExcelStyle() );
        int span = cell.getEndColumn() - cell.getStartColumn() + 1;
        if( span == 1 ) {
          minimums[columnIndex] = Math.max( minimums[columnIndex], minimum );
        } else {
          spanningConstraints.add( new CellConstraint( cell.getStartColumn(), cell.getEndColumn(), minimum ) );
        }
      }
    }

    // Narrow spans are applied first, so wider spans see minimums that already include them and
    // only add what is still missing.
    spanningConstraints.sort( Comparator.comparingInt( CellConstraint::getSpan ) );
    for( CellConstraint constraint : spanningConstraints ) {
      applySpanningConstraint( minimums, preferred, constraint );
    }

    return fitPreferredWidths( preferred, minimums, maximumWidth );
  }

  /**
   * Builds border metrics over the same origin cells as the measuring loop, so each cell's border
   * insets can be looked up by that cell.
   */
  private static TableViewBorders createBorderMetrics( TableData table ) {
    TableViewBorders borders = new TableViewBorders( table, table.getRowCount() );
    for( int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++ ) {
      borders.setSourceRow( rowIndex, rowIndex );
      for( int columnIndex = 0; columnIndex < table.getColumnCount(); columnIndex++ ) {
        TableCell cell = table.getCell( columnIndex, rowIndex );
        if( cell == null
            || cell.getStartColumn() != columnIndex
            || cell.getStartRow() != rowIndex ) {
          continue;
        }
        borders.addTableCell( cell, 0 );
      }
    }
    return borders;
  }

  /**
   * Each width is floored at 1, so later proportional maths never divides by a zero total for a
   * real grid.
   */
  private static double[] getPreferredWidths( TableData table ) {
    double[] preferred = new double[table.getColumnCount()];
    for( int index = 0; index < preferred.length; index++ ) {
      preferred[index] = Math.max( 1.0, table.getColumnSize( index ) );
    }
    return preferred;
  }

  /**
   * A percentage value of 5000 maps to the full reference width. For example, 2500 against a
   * reference of 600 gives a target of 300, and the grid is scaled proportionally to that.
   */
  private static double[] resolveContainerPreferredWidths(
      TableData table,
      double[] preferred,
      double maximumWidth,
      RenderContext renderContext ) {
    int percentage = table.getPreferredTableWidthPercentage();
    if( percentage <= 0 ) {
      return preferred;
    }
    double referenceAdjustment = TablePositionResolver.usesModernTableGeometry( renderContext )
        ? 0.0
        : table.getPreferredTableWidthPercentageReferenceAdjustment();
    double referenceWidth = maximumWidth + referenceAdjustment;
    double targetWidth = referenceWidth * percentage / 5000.0;
    return scaleToWidth( preferred, targetWidth );
  }

  /**
   * The result is the widest paragraph or nested table, plus the cell's left and right margins and
   * border insets. Negative insets count as zero.
   */
  private static double measureCellMinimumWidth(
      TableCell cell,
      double maximumWidth,
      RenderContext renderContext,
      TableViewBorders borders,
      boolean excelStyle ) {
    double contentWidth = 0.0;
    for( DocumentElement element : cell.getContent() ) {
      if( element instanceof ParagraphData paragraph ) {
        contentWidth = Math.max( contentWidth, measureParagraphMinimumWidth( paragraph, maximumWidth,
            renderContext ) );
      } else if( element instanceof TableData nestedTable ) {
        // A nested table is resolved with the outer maximum, then widened to whatever it occupies
        // after positioning.
        double nestedWidth = sum( resolve( nestedTable, maximumWidth, renderContext ) );
        contentWidth = Math.max( contentWidth,
            TablePositionResolver.resolveMinimumOccupiedWidth( nestedTable, nestedWidth, renderContext ) );
      }
    }
    Insets margin = cell.getMargin();
    Insets border = borders.getCellBorders( cell, 0, excelStyle ).getContentInsets();
    return contentWidth
        + Math.max( 0, margin.left ) + Math.max( 0, margin.right )
        + Math.max( 0, border.left ) + Math.max( 0, border.right );
  }

  /**
   * Lays the paragraph out in a table-cell context at the maximum width. The result is the larger
   * of two values: the widest unbreakable run plus its indents, or the tab layout plus the right
   * indent.
   */
  private static double measureParagraphMinimumWidth(
      ParagraphData paragraph,
      double maximumWidth,
      RenderContext renderContext ) {
    DefaultRenderContext cellContext = new DefaultRenderContext(
        renderContext.getDocumentProperties(),
        renderContext.getPageLayout(),
        renderContext,
        RenderContext.CONTEXT_TYPE.tableCell );
    ParagraphFragmentFactory fragmentFactory = new ParagraphFragmentFactory();
    ParagraphFlow flow = fragmentFactory.createElements( paragraph, cellContext, maximumWidth );
    List<FragmentInformation> fragments = fragmentFactory.createFragments( flow,
        renderContext.getDocumentProperties(),
        null,
        null,
        paragraph.getSpacing(),
        paragraph,
        renderContext.getPageLayout() );
    double maximumSequence = measureMaximumUnbreakableSequence( fragments, paragraph, cellContext );
    Indent indent = DocumentGridLayout.resolveIndent( paragraph, cellContext );
    double paragraphInsets =
        Math.max( 0, indent.getLeft() ) + Math.max( 0, indent.getRight() ) + Math.max( 0, indent.getFirtsLine() );
    // The page is as wide as the maximum and effectively unbounded in height, so tab stop
    // positions can be resolved without page limits.
    PageProperties measurementPage =
        new PageProperties( Math.max( 1, (int)Math.ceil( maximumWidth ) ), Integer.MAX_VALUE, new Insets( 0, 0, 0, 0 ) );
    TabStop tabStop = new TabStop( renderContext.getDocumentProperties(), measurementPage,
        paragraph.getCustomnizeTabs(), indent, true );
    double tabWidth = measureTabMinimumWidth( fragments, paragraph, cellContext, tabStop );
    return Math.max( maximumSequence + paragraphInsets, tabWidth + Math.max( 0, indent.getRight() ) );
  }

  /**
   * Walks the fragments and splits them into runs at every line-break opportunity and at anchors.
   * It returns the widest run. A sequenceStart of -1 means no run is open.
   */
  private static double measureMaximumUnbreakableSequence(
      List<FragmentInformation> fragments,
      ParagraphData paragraph,
      RenderContext renderContext ) {
    double maximum = 0.0;
    int sequenceStart = -1;
    FragmentInformation previous = null;
    for( int index = 0; index < fragments.size(); index++ ) {
      FragmentInformation fragment = fragments.get( index );
      if( fragment.isAnchor() ) {
        maximum = Math.max( maximum, measureSequenceMinimum( fragments, sequenceStart, index, paragraph, renderContext ) );
        sequenceStart = -1;
        previous = null;
        continue;
      }
      if( sequenceStart < 0 ) {
        sequenceStart = index;
      } else if( ParagraphLineLayoutEngine.hasLineBreakOpportunity(
          previous, fragment, paragraph, renderContext ) ) {
        maximum = Math.max( maximum, measureSequenceMinimum( fragments, sequenceStart, index, paragraph, renderContext ) );
        sequenceStart = index;
      }
      previous = fragment;
    }
    // The final open run has no break after it, so it is measured here.
    return Math.max( maximum, measureSequenceMinimum( fragments, sequenceStart, fragments.size(), paragraph, renderContext ) );
  }

  /**
   * Measures a run as the plain sum of its fragment widths. A narrower width is tried only when
   * the run is a single word made of letters and hyphenation is allowed. Bidirectional paragraphs,
   * paragraphs that suppress it and documents without automatic hyphenation keep the plain sum.
   */
  private static double measureSequenceMinimum(
      List<FragmentInformation> fragments,
      int start,
      int end,
      ParagraphData paragraph,
      RenderContext renderContext ) {
    if( start < 0 || start >= end ) {
      return 0.0;
    }
    double ordinaryWidth = sumFragmentWidths( fragments, start, end );
    if( paragraph.isBidirectional()
        || paragraph.isSuppressAutoHyphens()
        || !renderContext.getDocumentProperties().getSettings().isAutoHyphenation() ) {
      return ordinaryWidth;
    }

    List<TextFragmentInformation> wordFragments = new ArrayList<>();
    StringBuilder word = new StringBuilder();
    for( int index = start; index < end; index++ ) {
      // Any non-text, empty or non-letter fragment means the run is not a single word, so it
      // cannot be hyphenated.
      if( !( fragments.get( index ) instanceof TextFragmentInformation text )
          || text.getText().isEmpty()
          || !text.getText().codePoints().allMatch( Character::isLetter ) ) {
        return ordinaryWidth;
      }
      wordFragments.add( text );
      word.append( text.getText() );
    }
    // The language of the last fragment decides the hyphenation patterns for the whole word.
    String languageTag = wordFragments.getLast().getParent().getLanguageTag();
    List<Integer> boundaries = AUTOMATIC_HYPHENATOR.getHyphenationPoints(
        word.toString(),
        languageTag,
        renderContext.getDocumentProperties().getSettings().isDoNotHyphenateCaps() );
    if( boundaries.isEmpty() ) {
      return ordinaryWidth;
    }
    return measureWidestHyphenatedSegment( wordFragments, word.toString(), boundaries );
  }

  /**
   * Cuts the word at each usable boundary and returns the widest piece. Every piece except the
   * last is measured with a trailing hyphen. Boundaries that do not move forward, or that lie at
   * or past the word's end, are skipped.
   */
  private static double measureWidestHyphenatedSegment(
      List<TextFragmentInformation> fragments,
      String word,
      List<Integer> boundaries ) {
    double maximum = 0.0;
    int segmentStart = 0;
    for( int boundary : boundaries ) {
      if( boundary <= segmentStart || boundary >= word.length() ) {
        continue;
      }
      maximum = Math.max( maximum, measureWordSegment( fragments, word, segmentStart, boundary, true ) );
      segmentStart = boundary;
    }
    return Math.max( maximum, measureWordSegment( fragments, word, segmentStart, word.length(), false ) );
  }

  /**
   * Maps a word range onto the fragments that hold it. For example, with fragments "hyph" and
   * "enation", the range 2 to 6 takes local 2 to 4 from the first and local 0 to 2 from the
   * second. Only the piece that ends the range may carry the hyphen.
   */
  private static double measureWordSegment(
      List<TextFragmentInformation> fragments,
      String word,
      int start,
      int end,
      boolean appendHyphen ) {
    double width = 0.0;
    int fragmentOffset = 0;
    for( TextFragmentInformation fragment : fragments ) {
      String fragmentText = fragment.getText();
      int fragmentEnd = fragmentOffset + fragmentText.length();
      int rangeStart = Math.max( start, fragmentOffset );
      int rangeEnd = Math.min( end, fragmentEnd );
      if( rangeStart < rangeEnd ) {
        int localStart = rangeStart - fragmentOffset;
        int localEnd = rangeEnd - fragmentOffset;
        boolean terminal = rangeEnd == end;
        width += measureWordFragmentRange( fragment, word, fragmentOffset, localStart, localEnd,
            terminal && appendHyphen );
      }
      // Later fragments lie wholly past the range, so the loop can stop.
      if( fragmentEnd >= end ) {
        break;
      }
      fragmentOffset = fragmentEnd;
    }
    return width;
  }

  /**
   * A range that starts inside the fragment is measured on the suffix left after splitting there,
   * with offsets shifted to match. If that split fails, the whole fragment width is used instead.
   */
  private static double measureWordFragmentRange(
      TextFragmentInformation fragment,
      String word,
      int wordOffset,
      int start,
      int end,
      boolean appendHyphen ) {
    TextFragmentInformation range = fragment;
    int rangeWordOffset = wordOffset;
    int rangeEnd = end;
    if( start > 0 ) {
      List<FragmentInformation> split = fragment.splitAtAutomaticHyphenation( start, word, wordOffset );
      if( split.size() < 2 || !( split.getLast() instanceof TextFragmentInformation suffix ) ) {
        return fragment.getWidth();
      }
      range = suffix;
      rangeWordOffset += start;
      rangeEnd -= start;
    }
    if( appendHyphen ) {
      return range.getAutomaticHyphenatedPrefixWidth( rangeEnd, word, rangeWordOffset );
    }
    // A range that runs to the end of the fragment uses its full width. Otherwise it uses the
    // width of the prefix left by a split at the range end.
    return rangeEnd == range.getText().length()
        ? range.getWidth()
        : range.splitAtAutomaticHyphenation( rangeEnd, word, rangeWordOffset ).getFirst().getWidth();
  }

  private static double sumFragmentWidths( List<FragmentInformation> fragments, int start, int end ) {
    double width = 0.0;
    for( int index = start; index < end; index++ ) {
      width += Math.max( 0.0, fragments.get( index ).getWidth() );
    }
    return width;
  }

  /**
   * Simulates the line position across tabs and returns the farthest extent reached. Without any
   * tab it contributes 0. Anchors and hard breaks reset the position to the line start.
   */
  private static double measureTabMinimumWidth(
      List<FragmentInformation> fragments,
      ParagraphData paragraph,
      RenderContext renderContext,
      TabStop tabStop ) {
    if( fragments.stream().noneMatch( TableAutofitWidthResolver::isTab ) ) {
      return 0.0;
    }
    double maximumWidth = 0.0;
    double currentPosition = 0.0;
    FragmentInformation previous = null;
    for( int index = 0; index < fragments.size(); index++ ) {
      FragmentInformation fragment = fragments.get( index );
      if( fragment.isAnchor() || isHardBreak( fragment ) ) {
        currentPosition = 0.0;
        previous = null;
        continue;
      }
      if( isTab( fragment ) ) {
        double target = tabStop.getNextTabStopPosition( currentPosition );
        STTabJc.Enum alignment = tabStop.getAligmnent( currentPosition );
        // A tab declared as numeric is treated as left-aligned here, overriding the resolved
        // alignment.
        STTabJc.Enum declaredAlignment = tabStop.getDeclaredAlignment( currentPosition );
        if( declaredAlignment == STTabJc.NUM ) {
          alignment = STTabJc.NUM;
        }
        TabGroup group = measureTabGroup( fragments, index + 1, alignment, paragraph, renderContext );
        maximumWidth = Math.max( maximumWidth, resolveTabRequiredWidth( target, alignment, group ) );
        currentPosition = resolveTabEndPosition( target, alignment, group );
        // Skips past the text the tab group consumed. The loop increment then moves on to the
        // fragment after it.
        index = group.endIndex;
        previous = null;
        continue;
      }
      // Plain text starts again at 0 after each break opportunity, so only unbreakable text adds
      // to the position.
      if( previous == null
          || ParagraphLineLayoutEngine.hasLineBreakOpportunity( previous, fragment, paragraph, renderContext ) ) {
        currentPosition = 0.0;
      }
      currentPosition += Math.max( 0.0, fragment.getWidth() );
      maximumWidth = Math.max( maximumWidth, currentPosition );
      previous = fragment;
    }
    return maximumWidth;
  }

  /**
   * Collects the text that follows a tab, up to the next tab, anchor or hard break. After a
   * left-style tab, the group also stops at a break opportunity, because that text may wrap. The
   * group records its width, the width up to the first decimal separator and the last index it
   * consumed, which is startIndex - 1 when it is empty.
   */
  private static TabGroup measureTabGroup(
      List<FragmentInformation> fragments,
      int startIndex,
      STTabJc.Enum alignment,
      ParagraphData paragraph,
      RenderContext renderContext ) {
    double width = 0.0;
    double widthBeforeDecimal = 0.0;
    boolean decimalFound = false;
    FragmentInformation previous = null;
    int endIndex = startIndex - 1;
    boolean leftAligned = alignment == null || alignment == STTabJc.LEFT || alignment == STTabJc.NUM;
    // The separator comes from the default locale, not from the document.
    char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
    for( int index = startIndex; index < fragments.size(); index++ ) {
      FragmentInformation fragment = fragments.get( index );
      if( fragment.isAnchor()
          || isTab( fragment )
          || isHardBreak( fragment )
          || ( leftAligned
              && previous != null
              && ParagraphLineLayoutEngine.hasLineBreakOpportunity(
                  previous, fragment, paragraph, renderContext ) ) ) {
        break;
      }
      double fragmentWidth = Math.max( 0.0, fragment.getWidth() );
      if( !decimalFound ) {
        String text = fragment.getText();
        int separatorIndex = text.indexOf( decimalSeparator );
        if( separatorIndex >= 0 && fragment.getLayouter() != null ) {
          // The caret position of the separator inside the fragment gives the exact width before
          // it.
          widthBeforeDecimal += fragment.getLayouter().getVisualCaretPosition( text, separatorIndex );
          decimalFound = true;
        } else {
          widthBeforeDecimal += fragmentWidth;
        }
      }
      width += fragmentWidth;
      previous = fragment;
      endIndex = index;
    }
    return new TabGroup( width, widthBeforeDecimal, decimalFound, endIndex );
  }

  /**
   * Returns how far the tab and its text reach. Right-aligned text ends at the stop. Centred text
   * reaches half its width past the stop: a stop at 100 with a group of 40 needs 120. Decimal text
   * reaches past the stop by the part after the separator, or by nothing when there is no
   * separator. Other alignments reach the stop plus the full width.
   */
  private static double resolveTabRequiredWidth( double target, STTabJc.Enum alignment, TabGroup group ) {
    if( alignment == STTabJc.RIGHT ) {
      return Math.max( target, group.width );
    }
    if( alignment == STTabJc.CENTER ) {
      return Math.max( group.width, target + group.width / 2.0 );
    }
    if( alignment == STTabJc.DECIMAL ) {
      double widthAfterAlignment = group.decimalFound ? group.width - group.widthBeforeDecimal : 0.0;
      return Math.max( group.width, target + widthAfterAlignment );
    }
    return target + group.width;
  }

  /**
   * Returns where the line position stands after the group, using the same alignment rules as the
   * required width.
   */
  private static double resolveTabEndPosition( double target, STTabJc.Enum alignment, TabGroup group ) {
    if( alignment == STTabJc.RIGHT ) {
      return target;
    }
    if( alignment == STTabJc.CENTER ) {
      return target + group.width / 2.0;
    }
    if( alignment == STTabJc.DECIMAL ) {
      return group.decimalFound ? target + group.width - group.widthBeforeDecimal : target;
    }
    return target + group.width;
  }

  private static boolean isTab( FragmentInformation fragment ) {
    return String.valueOf( '\t' ).equals( fragment.getText() );
  }

  /**
   * A hard break is a single newline or one of two private-use characters that the layout treats
   * as breaks.
   */
  private static boolean isHardBreak( FragmentInformation fragment ) {
    String text = fragment.getText();
    if( text.length() != 1 ) {
      return false;
    }
    char marker = text.charAt( 0 );
    return marker == '\n' || marker == '\uF000' || marker == '\uF001';
  }

  /**
   * Adds a spanning cell's shortfall to its columns. The first pass lets each column grow toward
   * its preferred width, in proportion to its remaining room. The second pass splits whatever is
   * still missing by weight. For example, minimums 10 and 20, preferred 30 and 20, and a cell
   * needing 50 give 30 and 20, all of it in the first pass.
   */
  private static void applySpanningConstraint( double[] minimums, double[] preferred, CellConstraint constraint ) {
    int start = Math.max( 0, constraint.startColumn );
    int end = Math.min( minimums.length - 1, constraint.endColumn );
    if( start > end ) {
      return;
    }

    double current = sum( minimums, start, end );
    double deficit = constraint.minimumWidth - current;
    if( deficit <= 0.01 ) {
      return;
    }

    double preferredCapacity = 0.0;
    for( int index = start; index <= end; index++ ) {
      preferredCapacity += Math.max( 0.0, preferred[index] - minimums[index] );
    }
    double withinPreferred = Math.min( deficit, preferredCapacity );
    if( withinPreferred > 0.01 ) {
      double assigned = 0.0;
      for( int index = start; index <= end; index++ ) {
        double capacity = Math.max( 0.0, preferred[index] - minimums[index] );
        double share =
            index == end ? withinPreferred - assigned : withinPreferred * capacity / preferredCapacity;
        double allocation = Math.min( capacity, share );
        minimums[index] += allocation;
        assigned += allocation;
      }
      deficit -= withinPreferred;
    }

    if( deficit <= 0.01 ) {
      return;
    }
    // Every weight is positive, so weightSum cannot be zero.
    double weightSum = 0.0;
    for( int index = start; index <= end; index++ ) {
      weightSum += getDistributionWeight( minimums[index], preferred[index] );
    }
    double assigned = 0.0;
    for( int index = start; index <= end; index++ ) {
      double share = index == end
          ? deficit - assigned
          : deficit * getDistributionWeight( minimums[index], preferred[index] ) / weightSum;
      minimums[index] += share;
      assigned += share;
    }
  }

  /**
   * A column with content is weighted by its minimum. An empty column is weighted by its preferred
   * width, which is at least 1.
   */
  private static double getDistributionWeight( double minimum, double preferred ) {
    return minimum > 0.01 ? minimum : Math.max( 1.0, preferred );
  }

  /**
   * When every desired width fits, each is rounded up. When even the minimums fill the maximum,
   * they are scaled down to it. Otherwise the spare room is shared in proportion to each column's
   * slack. For example, minimums 50 and 50 with desired 150 and 50 and a maximum of 150 give 100
   * and 50.
   */
  private static double[] fitPreferredWidths( double[] preferred, double[] minimums, double maximumWidth ) {
    double[] desired = new double[preferred.length];
    for( int index = 0; index < desired.length; index++ ) {
      desired[index] = Math.max( preferred[index], minimums[index] );
    }

    double desiredWidth = sum( desired );
    if( desiredWidth <= maximumWidth + 0.01 ) {
      return roundContentMinimumsUp( desired );
    }

    double minimumWidth = sum( minimums );
    if( minimumWidth >= maximumWidth - 0.01 ) {
      return scaleToWidth( minimums, maximumWidth );
    }

    double[] result = minimums.clone();
    double remaining = maximumWidth - minimumWidth;
    double slack = desiredWidth - minimumWidth;
    for( int index = 0; index < result.length; index++ ) {
      result[index] += remaining * ( desired[index] - minimums[index] ) / slack;
    }
    return roundWidths( result, maximumWidth );
  }

  /**
   * Rounding up keeps content that measured fractionally wider than a whole unit from being
   * clipped.
   */
  private static double[] roundContentMinimumsUp( double[] widths ) {
    double[] rounded = new double[widths.length];
    for( int index = 0; index < rounded.length; index++ ) {
      rounded[index] = Math.max( 1.0, Math.ceil( widths[index] ) );
    }
    return rounded;
  }

  /**
   * A grid whose total is about zero is split equally, so the division below never uses a zero
   * source width.
   */
  private static double[] scaleToWidth( double[] widths, double targetWidth ) {
    double sourceWidth = sum( widths );
    if( sourceWidth <= 0.01 ) {
      double[] equal = new double[widths.length];
      for( int index = 0; index < equal.length; index++ ) {
        equal[index] = targetWidth / equal.length;
      }
      return roundWidths( equal, targetWidth );
    }

    double[] scaled = new double[widths.length];
    for( int index = 0; index < scaled.length; index++ ) {
      scaled[index] = widths[index] * targetWidth / sourceWidth;
    }
    return roundWidths( scaled, targetWidth );
  }

  /**
   * Rounds each width to a whole unit of at least 1, and the last column absorbs the difference.
   * For example, 33.4, 33.4 and 33.2 with a total of 100 become 33, 33 and 34. The target is never
   * below one unit per column.
   */
  private static double[] roundWidths( double[] widths, double requestedTotal ) {
    double[] rounded = new double[widths.length];
    int assigned = 0;
    int target = Math.max( widths.length, (int)Math.round( requestedTotal ) );
    for( int index = 0; index < rounded.length; index++ ) {
      int value = index == rounded.length - 1
          ? target - assigned
          : (int)Math.round( widths[index] );
      value = Math.max( 1, value );
      rounded[index] = value;
      assigned += value;
    }
    if( assigned != target && rounded.length > 0 ) {
      rounded[rounded.length - 1] = Math.max( 1.0, rounded[rounded.length - 1] + target - assigned );
    }
    return rounded;
  }

  /**
   * An empty array makes the end index -1, so the sum is 0.
   */
  private static double sum( double[] widths ) {
    return sum( widths, 0, widths.length - 1 );
  }

  private static double sum( double[] widths, int start, int end ) {
    double result = 0.0;
    for( int index = start; index <= end; index++ ) {
      result += widths[index];
    }
    return result;
  }

  /**
   * Records the minimum a merged cell needs across its inclusive start and end columns.
   */
  private static final class CellConstraint {
    private final int startColumn;
    private final int endColumn;
    private final double minimumWidth;

    private CellConstraint( int startColumn, int endColumn, double minimumWidth ) {
      this.startColumn = startColumn;
      this.endColumn = endColumn;
      this.minimumWidth = minimumWidth;
    }

    private int getSpan() {
      return endColumn - startColumn + 1;
    }
  }

  /**
   * Holds the result of measuring the text after one tab. endIndex is the last fragment it
   * consumed.
   */
  private static final class TabGroup {
    private final double width;
    private final double widthBeforeDecimal;
    private final boolean decimalFound;
    private final int endIndex;

    private TabGroup( double width, double widthBeforeDecimal, boolean decimalFound, int endIndex ) {
      this.width = width;
      this.widthBeforeDecimal = widthBeforeDecimal;
      this.decimalFound = decimalFound;
      this.endIndex = endIndex;
    }
  }
}
