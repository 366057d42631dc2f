/*
 * Lays out a text box's content and sizes the box from the result. getTextContent clones the
 * source elements, lays them out with DocumentLayouter inside a nested text-box render context and
 * keeps the first page's elements; modifySizeIfNeeded then sets the box width and height. That
 * layout is cached under a key built from the render context and the box geometry. A paragraph
 * frame, once configureParagraphFrameSize has run, has its width measured by a two-pass layout in
 * resolveParagraphFrameSize. The static methods hand rows that overflow one linked text box on to
 * the next box of its chain.
 */
package com.inet.docx.document.elements.subelements.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.ShapeBodyProperties;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.layout.DocumentLayouter;
import com.inet.docx.view.DefaultRenderContext;
import com.inet.docx.view.PageElement;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.paragraph.ParagraphBorderGroupResolver;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.ParagraphView;
import com.inet.docx.view.paragraph.RowTextPiece;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Encapsulates preparation, measurement and paragraph-frame layout state for a text box.
 */
final class TextBoxPreparation {

  /**
   * The shape this state belongs to; its position is read here, and its width and height are both
   * read and overwritten by modifySizeIfNeeded and resolveParagraphFrameSize.
   */
  private final TextBoxShape textBox;

  /**
   * Extra width used while an automatic frame width is being measured: the measurement width is
   * max(2 × maximum, maximum + this), so a maximum of 9000 gives 18000 and a maximum of 500 gives
   * 1940.
   */
  private static final double AUTOMATIC_FRAME_MEASUREMENT_MARGIN = 1440;

  /**
   * Elements to lay out; each layout works on Util.cloneData of this list, and appendTextContent
   * replaces it with a new concatenated list.
   */
  private List<DocumentElement> sourceModel;
  /**
   * Cached layout result; null forces the next getTextContent call to lay out again.
   */
  private List<PageElement> textContent;
  private TextLayoutContextKey textContentContext;
  /**
   * True when a Field or a nested text box with such content is present; only then are page
   * numbers part of the cache key.
   */
  private boolean contextSensitiveContent;
  /**
   * Copies of the regions passed to setTextRegions; when empty, the box's own position and size
   * are used instead.
   */
  private List<Rectangle2D> textRegions = new ArrayList<>();
  private boolean paragraphFrameSizeConfigured;
  private boolean automaticParagraphFrameWidth;
  private boolean minimumParagraphFrameHeight;
  /**
   * Shape height taken when the frame was configured; it is the lower bound of the height when
   * minimumParagraphFrameHeight is set.
   */
  private double configuredParagraphFrameHeight;
  /**
   * Set during resolveParagraphFrameSize so that nested calls return at once instead of starting
   * another resolution.
   */
  private boolean paragraphFrameSizeResolving;
  private boolean paragraphFrameSizeResolved;
  private boolean paragraphFrameWidthResolved;
  /**
   * NaN until the first resolution; gives the measurement width in getTextContent while the
   * automatic width is still being measured.
   */
  private double paragraphFrameMaximumWidth = Double.NaN;
  /**
   * Maximum width the current resolution was made for; NaN makes the next resolution treat the
   * width constraint as changed.
   */
  private double resolvedParagraphFrameMaximumWidth = Double.NaN;
  private BorderLines paragraphFrameBorders;

  /**
   * Passes every source element to preserveSource, then snapshots the box and shape sizes, the
   * cache with its key, the resolution flags and widths, and the layout state of each Positionable
   * in the cached content; the returned Runnable writes all of these back. The source list, the
   * text regions and the configured frame settings are not part of the snapshot.
   */
  Runnable captureLayoutState(Consumer<DocumentElement> preserveSource) {
    sourceModel.forEach(preserveSource);
    double savedWidth = textBox.getWidth();
    double savedHeight = textBox.getHeight();
    double savedShapeWidth = textBox.getSimShape().getWidth();
    double savedShapeHeight = textBox.getSimShape().getHeight();
    List<PageElement> savedContent = textContent;
    TextLayoutContextKey savedContext = textContentContext;
    boolean savedResolving = paragraphFrameSizeResolving;
    boolean savedResolved = paragraphFrameSizeResolved;
    boolean savedWidthResolved = paragraphFrameWidthResolved;
    double savedMaximumWidth = paragraphFrameMaximumWidth;
    double savedResolvedMaximumWidth = resolvedParagraphFrameMaximumWidth;
    List<Runnable> contentPositions = new ArrayList<>();
    // No cached content exists yet before the first layout, so there are no positions to capture.
    if (savedContent != null) {
      for (PageElement element : savedContent) {
        if (element instanceof Positionable positionable) {
          contentPositions.add(positionable.captureLayoutState());
        }
      }
    }
    return () -> {
      textBox.setWidth(savedWidth);
      textBox.setHeight(savedHeight);
      textBox.getSimShape().setWidth(savedShapeWidth);
      textBox.getSimShape().setHeight(savedShapeHeight);
      textContent = savedContent;
      textContentContext = savedContext;
      paragraphFrameSizeResolving = savedResolving;
      paragraphFrameSizeResolved = savedResolved;
      paragraphFrameWidthResolved = savedWidthResolved;
      paragraphFrameMaximumWidth = savedMaximumWidth;
      resolvedParagraphFrameMaximumWidth = savedResolvedMaximumWidth;
      contentPositions.forEach(Runnable::run);
    };
  }

  /**
   * Context sensitivity is computed once here; appendTextContent later merges in that of a
   * continuation.
   */
  TextBoxPreparation(TextBoxShape textBox, List<DocumentElement> sourceModel) {
    this.textBox = textBox;
    this.sourceModel = sourceModel;
    this.contextSensitiveContent = containsContextSensitiveContent(sourceModel);
  }

  /**
   * Marks the text box as a paragraph frame, which is a precondition of resolveParagraphFrameSize.
   * The current shape height is kept as the configured height, and borders are taken only when the
   * source is exactly one paragraph. Auto-fit is switched on for both shapes when the height is
   * automatic or a minimum, so modifySizeIfNeeded computes the height from the content.
   */
  void configureParagraphFrameSize(boolean automaticWidth, boolean automaticHeight, boolean minimumHeight) {
    this.paragraphFrameSizeConfigured = true;
    this.automaticParagraphFrameWidth = automaticWidth;
    this.minimumParagraphFrameHeight = minimumHeight;
    this.configuredParagraphFrameHeight = textBox.getSimShape().getHeight();
    if (sourceModel.size() == 1 && sourceModel.getFirst() instanceof ParagraphData paragraph) {
      this.paragraphFrameBorders = paragraph.getBorder();
    }
    textBox.getSimShape().setAutoFit(automaticHeight || minimumHeight);
    textBox.setAutoFit(automaticHeight || minimumHeight);
  }

  boolean isParagraphFrame() {
    return paragraphFrameSizeConfigured;
  }

  @Nullable BorderLines getParagraphFrameBorders() {
    return paragraphFrameBorders;
  }

  /**
   * Limits the frame to the page's content width, for example 12000 − 1000 − 1000 = 10000.
   */
  boolean resolveParagraphFrameSize(RenderContext context) {
    PageProperties pageLayout = context.getPageLayout();
    double maximumWidth = pageLayout.getPageWidth()
        - pageLayout.getMarginLeft()
        - pageLayout.getMarginRight();
    return resolveParagraphFrameSize(context, maximumWidth);
  }

  /**
   * Returns false only when no frame was configured. Negative maximum widths are clamped to 0, and
   * width changes of at most 0.01 count as unchanged, so an already resolved frame is not laid out
   * again.
   */
  boolean resolveParagraphFrameSize(RenderContext context, double maximumWidth) {
    if (!paragraphFrameSizeConfigured) {
      return false;
    }
    double normalizedMaximumWidth = Math.max(0, maximumWidth);
    boolean widthConstraintChanged = automaticParagraphFrameWidth
        && (Double.isNaN(resolvedParagraphFrameMaximumWidth)
            || Math.abs(resolvedParagraphFrameMaximumWidth - normalizedMaximumWidth) > 0.01);
    if ((paragraphFrameSizeResolved && !widthConstraintChanged) || paragraphFrameSizeResolving) {
      return true;
    }
    // Width 0 makes getTextLayoutBounds report zero width, so getTextContent falls back to the
    // available measurement width; the cached layout and both resolution flags are dropped.
    if (widthConstraintChanged) {
      textBox.setWidth(0);
      textContent = null;
      paragraphFrameSizeResolved = false;
      paragraphFrameWidthResolved = false;
    }
    paragraphFrameMaximumWidth = normalizedMaximumWidth;
    paragraphFrameSizeResolving = true;
    try {
      // First pass: while the automatic width is unresolved it lays out at the wide measurement
      // width, and modifySizeIfNeeded sets the box width to the widest row plus margins and
      // border.
      getTextContent(context, true);
      if (automaticParagraphFrameWidth) {
        // Clamps the measured width to the maximum and rounds up: 3400.2 with a maximum of 10000
        // gives 3401, and 12500 gives 10000. The cache is then cleared and the content laid out
        // again at that width, so line wrapping matches the final box.
        double resolvedWidth = Math.ceil(Math.min(textBox.getSimShape().getWidth(),
            paragraphFrameMaximumWidth));
        textBox.setWidth(resolvedWidth);
        paragraphFrameWidthResolved = true;
        textContent = null;
        getTextContent(context, true);
      }
      paragraphFrameSizeResolved = true;
      resolvedParagraphFrameMaximumWidth = normalizedMaximumWidth;
      return true;
    } finally {
      // Cleared even when layout throws, otherwise every later call would return true without
      // resolving.
      paragraphFrameSizeResolving = false;
    }
  }

  /**
   * Returns the cached layout when reusable is set and the key for this context and geometry
   * matches; otherwise it builds a nested page whose insets place the text at the box's text
   * origin and whose width ends at the box's right text edge, lays the cloned source out on it,
   * resizes the box and, when reusable, stores the result.
   */
  private List<PageElement> getTextContent(RenderContext context, boolean reusable) {
    RenderContext outerContext = context;
    TextLayoutContextKey requestedContext = TextLayoutContextKey.from(context,
        contextSensitiveContent, geometry(context));
    if (reusable && textContent != null && requestedContext.equals(textContentContext)) {
      return textContent;
    }
    List<PageElement> preparedContent = new ArrayList<>();
    // Text is inset by half the border line width, which lies inside the shape outline.
    double halfOfBorderLineWidth = textBox.getSimShape().getBasicStrokeData().getBorderLineWidth() / 2.0;
    Rectangle2D textBounds = getTextLayoutBounds();
    double x = textBounds.getX() + halfOfBorderLineWidth;
    double y = textBounds.getY() + halfOfBorderLineWidth;

    PageProperties pageLayout = context.getPageLayout();
    // Used only when the layout bounds have zero width: the measurement width while an automatic
    // frame width is unresolved, otherwise the page content width.
    double availableParagraphFrameWidth = automaticParagraphFrameWidth && !paragraphFrameWidthResolved
        ? Math.max(paragraphFrameMaximumWidth * 2, paragraphFrameMaximumWidth
        + AUTOMATIC_FRAME_MEASUREMENT_MARGIN)
        : pageLayout.getPageWidth() - pageLayout.getMarginLeft() - pageLayout.getMarginRight();
    double width = textBounds.getWidth() == 0 ? availableParagraphFrameWidth
        : textBounds.getWidth();
    width = width - halfOfBorderLineWidth;

    ShapeBodyProperties contentProperties = textBox.getSimShape().getContentProperties();
    if (contentProperties != null) {
      x += getTextLayoutLeftMargin(contentProperties);
      y += getTextLayoutTopMargin(contentProperties);

      //without text wrapping the text may run up to the right page margin
      if (!contentProperties.isTextWrap()) {
        double endXPositionPage = pageLayout.getPageWidth() - pageLayout.getMarginRight() - halfOfBorderLineWidth;
        if (textBox.getPosition().getX() + textBox.getWidth() < endXPositionPage) { //only widen when the text box ends before the right page margin
          // For example, page width 12000, right margin 1000 and no border give an end of 11000; a
          // box at x 2000 then gets 11000 − 2000 − left margin 1000 = 8000.
          width = (endXPositionPage - textBox.getPosition().getX()) - pageLayout.getMarginLeft() - halfOfBorderLineWidth;
        }
      }
    }
    // A right inset is applied only to quarter-turn text, which uses the margin mapped by
    // getTextLayoutRightMargin.
    int rightMargin = isQuarterTurnTextLayout() && contentProperties != null
        ? getTextLayoutRightMargin(contentProperties)
        : 0;
    // Insets are truncated to whole units: top is the text y, left the text x, right the rotated
    // right margin, bottom 0.
    Insets pageInsets = new Insets((int) y, (int) x, 0, rightMargin);
    // The nested page width is an absolute right edge, since the left inset already carries the
    // absolute x: for quarter-turn text the logical bounds' right edge minus half the border,
    // otherwise text x plus width.
    double pageWidth = isQuarterTurnTextLayout()
        ? textBounds.getMaxX() - halfOfBorderLineWidth
        : textBounds.getX() + width;
    // A page height of Integer.MAX_VALUE lets the content flow onto one page, which is the only
    // page read below.
    PageProperties props = new PageProperties((int) pageWidth, Integer.MAX_VALUE, pageInsets);

    context = new DefaultRenderContext(context.getDocumentProperties(), props, context, RenderContext.CONTEXT_TYPE.textBox);
    // The content is laid out as a last section only when the box is not auto-fit.
    boolean isLastSection = !textBox.getSimShape().isAutoFit();
    List<DocumentElement> source = Util.cloneData(sourceModel);
    // Drawings are replaced by placement copies in the cloned source before layout.
    isolateDrawingPositions(source);
    List<RenderPage> pages = DocumentLayouter.layoutElements(source, null, null, context, isLastSection);
    // Only the first page is used; any further pages are ignored.
    if (pages.size() >= 1) {
      preparedContent.addAll(pages.get(0).getAllElements());
    }
    modifySizeIfNeeded(context.getDocumentProperties(), preparedContent);
    // The key is built from the outer context, which is what the next call compares against, and
    // its geometry is taken after modifySizeIfNeeded resized the box.
    if (reusable) {
      textContentContext = TextLayoutContextKey.from(outerContext, contextSensitiveContent,
          geometry(outerContext));
      textContent = preparedContent;
    }
    return preparedContent;
  }

  /**
   * Rebuilds each paragraph's element list, swapping every Drawing for its copyForPlacement, and
   * recurses into table cells. Elements are removed from the last index down, and a merged cell is
   * visited only at its start row and column, so its content is handled once.
   */
  private static void isolateDrawingPositions(List<DocumentElement> source) {
    for (DocumentElement element : source) {
      if (element instanceof ParagraphData paragraph) {
        List<ParagraphElement> elements = new ArrayList<>(paragraph.getElements());
        for (int index = paragraph.getElementCount() - 1; index >= 0; index--) {
          paragraph.removeElement(index);
        }
        for (ParagraphElement child : elements) {
          paragraph.addElement(child instanceof Drawing drawing ? drawing.copyForPlacement() : child);
        }
      } else if (element instanceof TableData table) {
        for (int row = 0; row < table.getRowCount(); row++) {
          for (int column = 0; column < table.getColumnCount(); column++) {
            TableCell cell = table.getCell(column, row);
            if (cell != null && cell.getStartRow() == row && cell.getStartColumn() == column) {
              isolateDrawingPositions(cell.getContent());
            }
          }
        }
      }
    }
  }

  /**
   * Cache key for a text layout. Page-number and chapter fields are zeroed or nulled when the
   * content is not context sensitive, so the same content on different pages reuses one layout.
   */
  private record TextLayoutContextKey(DocumentProperties documentProperties, PageProperties pageLayout,
                                      int displayPageNumber, int inSectionPageNumber, int totalPageNumber,
                                      String chapterPagePrefix, Object chapterPageSeparator,
                                      RenderContext.CONTEXT_TYPE contextType, boolean relayout,
                                      boolean automaticTextWrappingAllowed,
                                      boolean cellFitTextEnabled,
                                      TextGeometry geometry) {
    private static TextLayoutContextKey from(RenderContext context, boolean contextSensitiveContent,
                                             TextGeometry geometry) {
      return new TextLayoutContextKey(context.getDocumentProperties(), context.getPageLayout(),
          contextSensitiveContent ? context.getDisplayPageNumber() : 0,
          contextSensitiveContent ? context.getInSectionPageNumber() : 0,
          contextSensitiveContent ? context.getTotalPageNumber() : 0,
          contextSensitiveContent ? context.getChapterPagePrefix() : null,
          contextSensitiveContent ? context.getChapterPageSeparator() : null,
          context.getContextType(), context.isRelayout(), context.isAutomaticTextWrappingAllowed(),
          context.isCellFitTextEnabled(), geometry);
    }
  }

  /**
   * Stops at the first Field or nested text box reporting context-sensitive content, searching
   * paragraphs directly and table cells recursively; an empty list gives false.
   */
  private static boolean containsContextSensitiveContent(List<DocumentElement> elements) {
    for (DocumentElement element : elements) {
      if (element instanceof ParagraphData paragraph) {
        for (ParagraphElement paragraphElement : paragraph.getElements()) {
          if (paragraphElement instanceof Field) {
            return true;
          }
          if (paragraphElement instanceof Drawing drawing
              && drawing.getContent() instanceof TextBoxShape nestedTextBox
              && nestedTextBox.hasContextSensitiveContent()) {
            return true;
          }
        }
      } else if (element instanceof TableData table) {
        for (int row = 0; row < table.getRowCount(); row++) {
          for (int column = 0; column < table.getColumnCount(); column++) {
            TableCell cell = table.getCell(column, row);
            if (cell != null && containsContextSensitiveContent(cell.getContent())) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * With auto-fit, the height is the bottom of the last element plus its bottom spacing and half
   * the border, plus the bottom margin (72 without body properties); e.g. y 500, height 300,
   * spacing 100 and border 20 give 910, plus margin 45 gives 955. A minimum-height frame keeps at
   * least its configured height. The width is measured from the content only while a frame width
   * is measured or wrapping is off; otherwise the shape width is kept. Both values are always
   * written to the box.
   */
  private void modifySizeIfNeeded(DocumentProperties docProperties, List<PageElement> content) {
    double shapeWidth = textBox.getSimShape().getWidth();
    double shapeHeight = textBox.getSimShape().getHeight();
    ShapeBodyProperties contentProperties = textBox.getSimShape().getContentProperties();
    if (textBox.getSimShape().isAutoFit()) {
      if (!content.isEmpty()) {
        PageElement lastElement = content.get(content.size() - 1);
        Rectangle2D bounds = lastElement.getBounds();
        shapeHeight = bounds.getY() + bounds.getHeight() + lastElement.getSpacingBottom();
        shapeHeight += textBox.getSimShape().getBasicStrokeData().getBorderLineWidth() / 2.0;
      } else {
        //no content then base the height of textbox on the default font height
        StringLayouter layouter = docProperties.getLayouter(docProperties.getDefaultRenderFont());
        shapeHeight = layouter.getFontDimensions().getRowHeight();
        //add the default space
        Spacing spacing = docProperties.getDefaultSpacing();
        shapeHeight += spacing.getBefore() + spacing.getAfter();
        shapeHeight += textBox.getSimShape().getBasicStrokeData().getBorderLineWidth();
        if (contentProperties != null) {
          shapeHeight += contentProperties.getTopMargin();
        } else {
          shapeHeight += 72;
        }
      }

      if (contentProperties != null) {
        shapeHeight += contentProperties.getBottomMargin();
      } else {
        shapeHeight += 72;
      }
      if (minimumParagraphFrameHeight) {
        shapeHeight = Math.max(configuredParagraphFrameHeight, shapeHeight);
      }
    }

    if ((automaticParagraphFrameWidth && !paragraphFrameWidthResolved)
        || contentProperties != null && !contentProperties.isTextWrap()) { //when autosize width or when !isTextWrap then calculate the automatic width of the shape
      // The widest element sets the width; when every element measures 0, the width of one "A" is
      // used.
      shapeWidth = 0.0;
      for (PageElement element : content) {
        shapeWidth = Math.max(shapeWidth, calcWidth(element));
      }
      if (shapeWidth == 0) {
        shapeWidth = calcWidthOfEmptyTextBoxBasedOnFont(docProperties, content);
      }
      if (contentProperties != null) {
        shapeWidth += contentProperties.getLeftMargin() + contentProperties.getRightMargin();
      }
      shapeWidth += textBox.getSimShape().getBasicStrokeData().getBorderLineWidth();
    }

    textBox.setWidth(shapeWidth);
    textBox.setHeight(shapeHeight);
  }

  /**
   * A paragraph view counts as the smaller of its bounds width and its widest row, so a paragraph
   * narrower than its column reports its text width.
   */
  private double calcWidth(PageElement element) {
    double elementWidth = element.getBounds().getWidth();
    if (element instanceof ParagraphView pView) {
      double paragraphWidth = 0.0;
      for (int index = 0; index < pView.getRowCount(); index++) {
        ParagraphRow row = pView.getRow(index);
        paragraphWidth = Math.max(paragraphWidth, calcWidth(row));
      }
      elementWidth = Math.min(elementWidth, paragraphWidth);
    }
    return elementWidth;
  }

  /**
   * A row's width is the sum of its elements' widths.
   */
  private double calcWidth(ParagraphRow row) {
    double width = 0.0;
    for (int posIndex = 0; posIndex < row.getElementCount(); posIndex++) {
      Positionable positionable = row.getElement(posIndex);
      width += positionable.getWidth();
    }
    return width;
  }

  /**
   * Per row, adds the width of "A" in the font of each text piece and keeps the widest row. The −1
   * sentinel remains only when no paragraph view is present, and then one "A" in the default font
   * is used; paragraph views without text pieces give 0.
   */
  private double calcWidthOfEmptyTextBoxBasedOnFont(DocumentProperties docProperties, List<PageElement> content) {
    double shapeWidth = -1;

    String text = "A";
    for (PageElement element : content) {
      //there is no text, so check what would be the minimal size based on the width of one character A
      if (element instanceof ParagraphView pView) {
        double paragraphWidth = 0.0;
        for (int index = 0; index < pView.getRowCount(); index++) {
          ParagraphRow row = pView.getRow(index);

          double rowWidth = 0.0;
          for (int posIndex = 0; posIndex < row.getElementCount(); posIndex++) {
            Positionable positionable = row.getElement(posIndex);
            if (positionable instanceof RowTextPiece piece) {
              StringLayouter layouter = docProperties.getLayouter(piece.getParent().getRenderFont());
              rowWidth += layouter.getTextLength(text);
            }
          }
          paragraphWidth = Math.max(paragraphWidth, rowWidth);
        }
        shapeWidth = Math.max(shapeWidth, paragraphWidth);
      }
    }

    if (shapeWidth == -1) {
      //no content then calculate based on the width of 'A' in the default font
      StringLayouter layouter = docProperties.getLayouter(docProperties.getDefaultRenderFont());
      shapeWidth = layouter.getTextLength(text);
    }

    return shapeWidth;
  }

  /**
   * Resolves a configured frame lazily before the layout is read. The cached layout is used only
   * for a box with neither a VML id nor a next-box id, so rows moved between linked boxes never
   * belong to the cache.
   */
  List<Positionable> getElements(RenderContext context) {
    if (paragraphFrameSizeConfigured && !paragraphFrameSizeResolved
        && !paragraphFrameSizeResolving) {
      resolveParagraphFrameSize(context);
    }
    List<Positionable> elements = new ArrayList<>();
    List<PageElement> content = getTextContent(context,
        textBox.getVmlId() == null && textBox.getNextTextBoxId() == null);
    // Border groups are prepared on the views before their positionable elements are collected.
    ParagraphBorderGroupResolver.prepare(content);
    content.forEach((i) -> i.collectElements(elements));
    return elements;
  }

  /**
   * Appends the continuation's source to a new list, leaving the old list unchanged, and drops the
   * cache and all frame resolution state so the next call lays out the combined content.
   */
  void appendTextContent(TextBoxPreparation continuation) {
    sourceModel = new ArrayList<>(sourceModel);
    sourceModel.addAll(continuation.sourceModel);
    contextSensitiveContent |= continuation.contextSensitiveContent;
    textContent = null;
    paragraphFrameSizeResolved = false;
    paragraphFrameWidthResolved = false;
    resolvedParagraphFrameMaximumWidth = Double.NaN;
  }

  /**
   * Stores copies of the regions and drops the cache and resolution state, since the layout bounds
   * depend on the regions.
   */
  void setTextRegions(List<Rectangle2D> regions) {
    textRegions = new ArrayList<>(regions.size());
    for (Rectangle2D region : regions) {
      textRegions.add((Rectangle2D) region.clone());
    }
    textContent = null;
    paragraphFrameSizeResolved = false;
    paragraphFrameWidthResolved = false;
    resolvedParagraphFrameMaximumWidth = Double.NaN;
  }

  /**
   * The clip is the area union of the regions with every coordinate divided by 20; without regions
   * it is the shape outline.
   */
  Shape getTextClipShape() {
    if (textRegions.isEmpty()) {
      return textBox.getSimShape().getShape();
    }
    Area result = new Area();
    for (Rectangle2D region : textRegions) {
      result.add(new Area(new Rectangle2D.Double(region.getX() / 20.0,
          region.getY() / 20.0, region.getWidth() / 20.0,
          region.getHeight() / 20.0)));
    }
    return result;
  }

  /**
   * Without regions the bounds are the box's position and size; with regions they are the bounding
   * rectangle of all regions. Both are rotated for quarter-turn text.
   */
  Rectangle2D getTextLayoutBounds() {
    if (textRegions.isEmpty()) {
      Rectangle2D bounds = new Rectangle2D.Double(textBox.getPosition().getX(), textBox.getPosition().getY(),
          textBox.getWidth(), textBox.getHeight());
      return createLogicalTextLayoutBounds(bounds);
    }
    Rectangle2D result = (Rectangle2D) textRegions.get(0).clone();
    for (int index = 1; index < textRegions.size(); index++) {
      result.add(textRegions.get(index));
    }
    return createLogicalTextLayoutBounds(result);
  }

  /**
   * Swaps width and height about the same center: a 200 × 100 box at (0, 0) has center (100, 50)
   * and becomes 100 × 200 at (50, −50).
   */
  private Rectangle2D createLogicalTextLayoutBounds(Rectangle2D physicalBounds) {
    if (!isQuarterTurnTextLayout()) {
      return physicalBounds;
    }
    return new Rectangle2D.Double(physicalBounds.getCenterX() - physicalBounds.getHeight() / 2.0,
        physicalBounds.getCenterY() - physicalBounds.getWidth() / 2.0,
        physicalBounds.getHeight(), physicalBounds.getWidth());
  }

  /**
   * True only for vert and vert270 text directions.
   */
  private boolean isQuarterTurnTextLayout() {
    ShapeBodyProperties contentProperties = textBox.getSimShape().getContentProperties();
    return contentProperties != null && (contentProperties.getVerticalText() == ShapeBodyProperties.VerticalText.vert
        || contentProperties.getVerticalText() == ShapeBodyProperties.VerticalText.vert270);
  }

  /**
   * For quarter-turn text the physical margins are rotated: vert maps left to top, vert270 maps
   * left to bottom.
   */
  private int getTextLayoutLeftMargin(ShapeBodyProperties contentProperties) {
    return switch (contentProperties.getVerticalText()) {
      case vert -> contentProperties.getTopMargin();
      case vert270 -> contentProperties.getBottomMargin();
      default -> contentProperties.getLeftMargin();
    };
  }

  /**
   * vert maps right to bottom, vert270 maps right to top.
   */
  private int getTextLayoutRightMargin(ShapeBodyProperties contentProperties) {
    return switch (contentProperties.getVerticalText()) {
      case vert -> contentProperties.getBottomMargin();
      case vert270 -> contentProperties.getTopMargin();
      default -> contentProperties.getRightMargin();
    };
  }

  /**
   * vert maps top to right, vert270 maps top to left.
   */
  private int getTextLayoutTopMargin(ShapeBodyProperties contentProperties) {
    return switch (contentProperties.getVerticalText()) {
      case vert -> contentProperties.getRightMargin();
      case vert270 -> contentProperties.getLeftMargin();
      default -> contentProperties.getTopMargin();
    };
  }

  /**
   * Collects every box, body-property and page value that getTextContent reads, so a change to any
   * of them misses the cache.
   */
  private TextGeometry geometry(RenderContext context) {
    Rectangle2D bounds = getTextLayoutBounds();
    ShapeBodyProperties properties = textBox.getSimShape().getContentProperties();
    PageProperties page = context.getPageLayout();
    return new TextGeometry(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(),
        textBox.getPosition().getX(), textBox.getWidth(),
        textBox.getSimShape().getBasicStrokeData().getBorderLineWidth(), textBox.getSimShape().isAutoFit(),
        properties != null, properties == null || properties.isTextWrap(),
        properties == null ? 0 : properties.getLeftMargin(), properties == null ? 0 : properties.getTopMargin(),
        properties == null ? 0 : properties.getRightMargin(), properties == null ? 0 : properties.getBottomMargin(),
        properties == null ? null : properties.getVerticalText(), automaticParagraphFrameWidth
        && !paragraphFrameWidthResolved, paragraphFrameMaximumWidth, page.getPageWidth(),
        page.getMarginLeft(), page.getMarginRight());
  }

  private record TextGeometry(double x, double y, double width, double height, double physicalX,
      double physicalWidth, double borderWidth, boolean autoFit, boolean hasBodyProperties, boolean wrap, int left,
      int top, int right, int bottom, ShapeBodyProperties.VerticalText direction, boolean measuringFrameWidth,
      double frameMaximumWidth, double pageWidth, double pageLeft, double pageRight) {}

  boolean hasContextSensitiveContent() {
    return contextSensitiveContent;
  }

  /**
   * The content area runs from the box position plus the left and top margins down to the box
   * bottom minus the bottom margin; resolveLinkedContent uses these values to split and move rows.
   */
  TextBoxShape.PreparedContent prepareContent(RenderContext context) {
    List<Positionable> elements = getElements(context);
    ShapeBodyProperties properties = textBox.getContentProperties();
    return new TextBoxShape.PreparedContent(textBox.getVmlId(), textBox.getNextTextBoxId(),
        textBox.getPosition().getX() + (properties == null ? 0 : properties.getLeftMargin()),
        textBox.getPosition().getY() + (properties == null ? 0 : properties.getTopMargin()),
        textBox.getPosition().getY() + textBox.getHeight() - (properties == null ? 0 : properties.getBottomMargin()),
        elements);
  }

  /**
   * Distributes the rows of linked text boxes. Chains start at the text boxes no other box links to;
   * rows that overflow a box move on to the next box of the chain. Boxes not reached that way,
   * for example in cyclic links, are resolved afterwards.
   */
  static Map<TextBoxShape.PreparedContent, List<Positionable>> resolveLinkedContent(List<TextBoxShape.PreparedContent> content) {
    // Insertion order is kept so the chains are resolved in the order of the input list.
    Map<TextBoxShape.PreparedContent, List<Positionable>> resolved = new LinkedHashMap<>();
    Map<String, TextBoxShape.PreparedContent> textBoxesById = new LinkedHashMap<>();
    Set<String> referencedIds = Collections.newSetFromMap(new LinkedHashMap<>());

    for (TextBoxShape.PreparedContent pending : content) {
      String id = pending.id;
      if (id != null) {
        // The first box with a given id wins; later duplicates are not reachable as link targets.
        textBoxesById.putIfAbsent(id, pending);
      }
      String nextId = pending.nextId;
      if (nextId != null) {
        referencedIds.add(nextId);
      }
    }

    // Chain heads are the boxes without an id or whose id no box points to.
    for (TextBoxShape.PreparedContent pending : content) {
      String id = pending.id;
      if (id != null && referencedIds.contains(id)) {
        continue;
      }
      resolveLinkedTextBoxChain(pending, textBoxesById, resolved);
    }

    // Boxes still missing lie on cycles only, or were unreachable from a head; each starts its own
    // walk.
    for (TextBoxShape.PreparedContent pending : content) {
      if (!resolved.containsKey(pending)) {
        resolveLinkedTextBoxChain(pending, textBoxesById, resolved);
      }
    }

    return Collections.unmodifiableMap(resolved);
  }

  /**
   * Walks one chain from pending. The first box lays out its own elements, and each following box
   * receives only the rows passed to it, moved to its content origin. The identity set holds the
   * boxes of this walk, which stops when there is no target, nothing overflows, or the target is
   * already in this walk.
   */
  private static void resolveLinkedTextBoxChain(
      TextBoxShape.PreparedContent pending,
      Map<String, TextBoxShape.PreparedContent> textBoxesById,
      Map<TextBoxShape.PreparedContent, List<Positionable>> resolved) {
    Set<TextBoxShape.PreparedContent> active = Collections.newSetFromMap(new IdentityHashMap<>());
    List<Positionable> incoming = List.of();
    while (!resolved.containsKey(pending)) {
      active.add(pending);
      List<Positionable> elements;
      if (incoming.isEmpty()) {
        elements = new ArrayList<>(pending.getElements());
      } else {
        elements = new ArrayList<>(incoming);
        moveLinkedRowsToTextBox(elements, pending);
      }

      // Overflow is passed on only to a target that is not already in this chain and not already
      // resolved. The last box of a cyclic chain therefore keeps all its rows.
      TextBoxShape.PreparedContent target = pending.nextId == null ? null : textBoxesById.get(pending.nextId);
      LinkedTextRows linkedRows = splitLinkedTextRows(pending, elements,
          target != null && !active.contains(target) && !resolved.containsKey(target));
      resolved.put(pending, Collections.unmodifiableList(linkedRows.visibleRows));
      if (target == null || linkedRows.overflowRows.isEmpty() || active.contains(target)) {
        break;
      }
      pending = target;
      incoming = linkedRows.overflowRows;
    }
  }

  /**
   * Rows move on from the first row whose bottom lies below the content bottom, but the first row
   * always stays. With bottoms 100, 200 and 300 and a content bottom of 250, rows 0 and 1 stay and
   * row 2 moves on. Without a target, or with fewer than two rows, everything stays.
   */
  private static LinkedTextRows splitLinkedTextRows(
      TextBoxShape.PreparedContent textBoxShape, List<Positionable> elements,
      boolean hasTarget) {
    if (!hasTarget || elements.size() < 2) {
      return new LinkedTextRows(new ArrayList<>(elements), Collections.emptyList());
    }

    double contentBottom = textBoxShape.contentBottom;
    int overflowIndex = elements.size();
    for (int index = 0; index < elements.size(); index++) {
      if (getPositionableBounds(elements.get(index)).getMaxY() > contentBottom) {
        overflowIndex = Math.max(1, index);
        break;
      }
    }
    if (overflowIndex >= elements.size()) {
      return new LinkedTextRows(new ArrayList<>(elements), Collections.emptyList());
    }
    return new LinkedTextRows(new ArrayList<>(elements.subList(0, overflowIndex)),
        new ArrayList<>(elements.subList(overflowIndex, elements.size())));
  }

  /**
   * Shifts all rows by one offset that puts the top-left of their joint bounds at the target's
   * content origin: bounds starting at (1000, 5000) and a target at (3000, 800) give (2000,
   * −4200). Paragraph rows also get their page position set to the original plus the offset. The
   * list must not be empty.
   */
  private static void moveLinkedRowsToTextBox(List<Positionable> rows,
                                              TextBoxShape.PreparedContent target) {
    Rectangle2D bounds = getPositionableBounds(rows.get(0));
    for (int index = 1; index < rows.size(); index++) {
      bounds.add(getPositionableBounds(rows.get(index)));
    }
    double targetX = target.contentX;
    double targetY = target.contentY;
    double offsetX = targetX - bounds.getMinX();
    double offsetY = targetY - bounds.getMinY();
    for (Positionable row : rows) {
      double originalX = row.getPageX();
      double originalY = row.getPageY();
      row.move(offsetX, offsetY);
      if (row instanceof ParagraphRow) {
        row.setPageX(originalX + offsetX);
        row.setPageY(originalY + offsetY);
      }
    }
  }

  /**
   * Paragraph rows report their own bounds; other elements use their page position and size.
   */
  private static Rectangle2D getPositionableBounds(Positionable positionable) {
    if (positionable instanceof ParagraphRow paragraphRow) {
      return paragraphRow.getBounds();
    }
    return new Rectangle2D.Double(positionable.getPageX(), positionable.getPageY(),
        positionable.getWidth(), positionable.getHeight());
  }

  /**
   * Result of splitLinkedTextRows: the rows kept in a box and the rows handed on to the next box
   * of the chain.
   */
  private static final class LinkedTextRows {
    private final List<Positionable> visibleRows;
    private final List<Positionable> overflowRows;

    private LinkedTextRows(List<Positionable> visibleRows, List<Positionable> overflowRows) {
      this.visibleRows = visibleRows;
      this.overflowRows = overflowRows;
    }
  }

}
