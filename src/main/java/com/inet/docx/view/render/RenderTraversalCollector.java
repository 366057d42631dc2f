/*
 * Converts one laid-out page into a flat list of render objects inside a "page" container: an
 * optional background fill, the page border, body column content, notes, header, footer, column
 * and note separators, then linked text boxes and page drawing layers. convert drives the pass. It
 * gathers the border, body and note positionables into one list, keeps a parallel list of
 * per-element vertical offsets, and sends each element through collectPositionable.
 * collectPositionable hands work to the paragraph, table, drawing and shape collectors, and some
 * of those hold this instance and call back into it. The mutable fields carry per-element state
 * between convert's loop and those callbacks, and convert resets the flow fields at the end so the
 * same instance can convert another page.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.PageBackground;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.OfficeMathElement;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.TablePanel;
import com.inet.docx.document.elements.subelements.drawing.Anchor;
import com.inet.docx.document.elements.subelements.drawing.DimensionDefinition;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.utilities.UnitNumber;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageElement;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.drawing.DrawingElement;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.PictureElement;
import com.inet.docx.view.drawing.ShapeGroup;
import com.inet.docx.view.drawing.SimpleShape;
import com.inet.docx.view.drawing.vml.VmlFill;
import com.inet.docx.view.drawing.vml.VmlTextPathShape;
import com.inet.docx.view.paragraph.ParagraphBorderGroupResolver;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.ParagraphView;
import com.inet.docx.view.paragraph.RowTextPiece;
import com.inet.docx.view.table.TableView;
import com.microsoft.schemas.vml.CTFill;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageBorderDisplay;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageBorderOffset;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageBorderZOrder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Owns the recursive traversal that turns one view page into standalone render structures.
 */
final class RenderTraversalCollector {

  /**
   * Shared builder for the table, drawing and shape collectors; it is constructed with this
   * instance, and convert uses it directly for header and footer content.
   */
  private final RenderStructureBuilder structureBuilder;

  private final ParagraphRenderCollector paragraphCollector;

  private final TableRenderCollector tableCollector;

  private final DrawingRenderCollector drawingCollector;

  private final ShapeRenderCollector shapeCollector;

  /**
   * Gathers page-anchored drawings registered during the body pass; convert calls finish on it
   * only after every element has been collected.
   */
  private final PageDrawingLayers pageDrawingLayers = new PageDrawingLayers();

  /**
   * True while convert processes an element below bodyElementCount (page border or body), false
   * for notes and for the header and footer, which are collected before the loop.
   */
  private boolean collectPageAnchors;

  /**
   * True while a body element other than the page border is collected, enabling the section
   * text-direction remapping; it is cleared around tables and nested drawings so their content is
   * not remapped a second time.
   */
  private boolean transformSectionBody;

  /**
   * Extra advance in twips along the remapped flow direction, added when an earlier inline drawing
   * is wider than the distance to the next body element.
   */
  private double sectionFlowOffset;

  /**
   * Page Y in twips of the row holding the last registered flow drawing; NaN means no drawing is
   * pending.
   */
  private double previousFlowObjectY = Double.NaN;

  /**
   * Widest flow drawing width seen since the pending drawing was last consumed.
   */
  private double previousFlowObjectWidth;

  RenderTraversalCollector() {
    // The builder is created first because the table, drawing and shape collectors take it; the
    // paragraph and drawing collectors also get this instance so they can call back into it.
    this.structureBuilder = new RenderStructureBuilder(this);
    this.paragraphCollector = new ParagraphRenderCollector(this);
    this.tableCollector = new TableRenderCollector(structureBuilder);
    this.drawingCollector = new DrawingRenderCollector(structureBuilder, this);
    this.shapeCollector = new ShapeRenderCollector(structureBuilder, new RenderPaintNormalizer());
  }

  /**
   * Builds the render container for one page, collecting its parts in a fixed order: background,
   * then header, footer and separators, then the body and notes loop, then deferred text boxes and
   * drawing layers.
   */
  RenderContainer convert(RenderPage renderPage) {
    ArrayList<RenderBaseObject> elementList = new ArrayList<>();
    RenderContainer container = new RenderContainer(elementList, "page");
    PageProperties pageLayout = renderPage.getPageLayout();
    PageBackground background = renderPage.getDocumentProperties().getPageBackground();
    // Page bounds in points, derived from the page size in twips, so 12240 twips of width become
    // 612 points.
    Rectangle2D pageBounds = new Rectangle2D.Double(0, 0, Util.convertTwipsToPoint(pageLayout.getPageWidth()), Util.convertTwipsToPoint(pageLayout.getPageHeight()));
    CTFill fillDefinition = background.getFillDefinition();
    Paint backgroundPaint = background.getBackGroundColor();
    // With a VML fill the paint comes from the fill definition, using the page size as content
    // size and the plain background color as a "#RRGGBB" fallback.
    if (fillDefinition != null) {
      DrawingContent backgroundContent = new DrawingContent();
      backgroundContent.setWidth(new DimensionDefinition(new UnitNumber(pageLayout.getPageWidth(), UnitNumber.Unit.NONE)));
      backgroundContent.setHeight(new DimensionDefinition(new UnitNumber(pageLayout.getPageHeight(), UnitNumber.Unit.NONE)));
      backgroundPaint = VmlFill.getPaint(fillDefinition, pageBounds, renderPage.getDocumentProperties(), backgroundContent, toVmlColor(background.getBackGroundColor()));
    }
    // A background shape is only emitted for a fill or a non-white color; Long.MIN_VALUE gives it
    // the lowest z-order possible.
    if (fillDefinition != null || !Color.WHITE.equals(backgroundPaint)) {
      RenderShape pageBackgroundShape = new RenderShape(pageBounds, null, backgroundPaint, new BasicStroke(0));
      pageBackgroundShape.setzOrder(Long.MIN_VALUE);
      elementList.add(pageBackgroundShape);
    }
    List<Positionable> elements = new ArrayList<Positionable>();
    BorderLines borders = pageLayout.getBorders();
    if (borders != null && shouldRenderPageBorder(renderPage, pageLayout)) {
      Rectangle2D borderBounds = calculatePageBorderBounds(pageLayout, borders);
      Drawing pageBorderDrawing = DrawingFactory.createBorderLinesDrawing(borders, borderBounds);
      if (pageBorderDrawing != null) {
        // A border set to the back gets z-order -1, while any other setting uses Long.MAX_VALUE,
        // the highest z-order possible.
        pageBorderDrawing.setzOrder(pageLayout.getPageBorderZOrder() == STPageBorderZOrder.BACK ? -1L : Long.MAX_VALUE);
        elements.add(pageBorderDrawing);
      }
    }
    // The offset list must stay index-aligned with elements, so each border drawing gets an offset
    // of 0 here.
    int pageBorderCount = elements.size();
    List<Double> positionableOffsets = new ArrayList<Double>();
    for (int i = 0; i < pageBorderCount; i++) {
      positionableOffsets.add(Double.valueOf(0));
    }
    collectBodyPositionables(renderPage, elements, positionableOffsets);
    // Elements collected after this index are notes, which get no vertical offset, no section
    // transform and no page-anchor registration.
    int bodyElementCount = elements.size();
    collectNotePositionables(renderPage, elements, positionableOffsets);
    // The header and footer are collected here with identity transforms, while collectPageAnchors
    // is still false, so their drawings never reach pageDrawingLayers.
    if (renderPage.getHeader() != null && !renderPage.getHeader().isEmpty()) {
      List<Positionable> headerElements = new ArrayList<Positionable>();
      renderPage.getHeader().collectElements(headerElements);
      structureBuilder.collectPositionables(renderPage, elementList, headerElements, "header", new AffineTransform());
    }
    if (renderPage.getFooter() != null && !renderPage.getFooter().isEmpty()) {
      List<Positionable> footerElements = new ArrayList<Positionable>();
      renderPage.getFooter().collectElements(footerElements);
      structureBuilder.collectPositionables(renderPage, elementList, footerElements, "footer", new AffineTransform());
    }
    // Shared downward shift in twips for centered or bottom-aligned bodies; justified bodies use
    // the per-line offsets instead.
    double bodyOffset = calculateBodyVerticalOffset(renderPage);
    collectColumnSeparators(renderPage, elementList, bodyOffset);
    collectNoteSeparators(renderPage, elementList);
    for (int i = 0; i < elements.size(); i++) {
      Positionable element = elements.get(i);
      boolean bodyElement = i < bodyElementCount;
      collectPageAnchors = bodyElement;
      // Notes get 0; justified bodies take the per-element offset built in
      // collectBodyPositionables; every other body element takes the shared body offset.
      double verticalOffset = !bodyElement ? 0 : pageLayout.getVerticalAlignment() == STVerticalJc.BOTH ? positionableOffsets.get(i).doubleValue() : bodyOffset;
      boolean pagePositionedDrawing = isPagePositionedDrawing(element);
      // Borders, notes and page-positioned drawings stay untransformed; other body elements are
      // shifted by the offset in points, so 720 twips become a 36-point translation.
      AffineTransform transform = i < pageBorderCount || !bodyElement || pagePositionedDrawing ? new AffineTransform() : verticalOffset != 0 ? AffineTransform.getTranslateInstance(0, Util.convertTwipsToPoint(verticalOffset)) : new AffineTransform();
      transformSectionBody = i >= pageBorderCount && bodyElement;
      if (transformSectionBody) {
        // Consumes any pending flow drawing before this element so its width can push the element
        // further along.
        prepareSectionFlowPosition(element);
      }
      // A table is moved as a whole object, and the flag is cleared so its cells are not remapped
      // again as section text.
      if (transformSectionBody && element instanceof TableView) {
        transform = applyObjectFlowTransformation(renderPage, element, transform);
        transformSectionBody = false;
      }
      collectPositionable(renderPage, element, elementList, transform);
      // Resets the flag after each element, whatever branch ran, so it never leaks into the next
      // element.
      transformSectionBody = false;
    }
    // Linked text boxes and drawing layers are finished only after every element exists, and the
    // flow state is cleared for the next page.
    collectPageAnchors = false;
    shapeCollector.finishLinkedTextBoxes();
    pageDrawingLayers.finish(elementList);
    sectionFlowOffset = 0;
    previousFlowObjectY = Double.NaN;
    previousFlowObjectWidth = 0;
    return container;
  }

  /**
   * Registers drawings only during body or border elements; calls made outside that window are
   * ignored.
   */
  void registerPageDrawing(RenderContainer container, Drawing drawing) {
    if (collectPageAnchors) {
      pageDrawingLayers.register(container, drawing);
    }
  }

  /**
   * Text carries the page background color; in the section body its transform is also remapped for
   * the section's text direction, and the vertical flag is set only for the vertical ideographic
   * directions.
   */
  RenderText createRenderText(RenderPage renderPage, RowTextPiece text, StringLayouter layouter, AffineTransform transform) {
    STTextDirection.Enum direction = renderPage.getPageLayout().getTextDirection();
    boolean sectionVertical = transformSectionBody && isVerticalIdeographic(direction);
    RenderText renderText = new RenderText(text, layouter, transform, renderPage.getDocumentProperties().getPageBackground().getBackGroundColor(), sectionVertical);
    if (transformSectionBody) {
      applySectionTextDirection(renderPage, renderText, direction);
    }
    return renderText;
  }

  void collectBodyChildPositionable(RenderPage renderPage, Positionable element, ArrayList<RenderBaseObject> elementList, AffineTransform transform) {
    // A drawing inside body content is placed as one object by applyObjectFlowTransformation and
    // collected with the flag off; the flag is restored to true, which matches its value on entry
    // to this branch.
    if (transformSectionBody && element instanceof Drawing) {
      AffineTransform drawingTransform = applyObjectFlowTransformation(renderPage, element, transform);
      transformSectionBody = false;
      collectPositionable(renderPage, element, elementList, drawingTransform);
      transformSectionBody = true;
      return;
    }
    collectPositionable(renderPage, element, elementList, transform);
  }

  /**
   * Records the row's Y and keeps the widest drawing width so the next body element can be pushed
   * past the drawing; page-positioned drawings and calls outside the section body are ignored.
   */
  void registerSectionFlowObject(ParagraphRow row, Drawing drawing) {
    if (!transformSectionBody || isPagePositionedDrawing(drawing)) {
      return;
    }
    previousFlowObjectY = row.getPageY();
    previousFlowObjectWidth = Math.max(previousFlowObjectWidth, drawing.getWidth());
  }

  /**
   * Nothing is pending when previousFlowObjectY is NaN.
   */
  private void prepareSectionFlowPosition(Positionable element) {
    if (!Double.isFinite(previousFlowObjectY)) {
      return;
    }
    // With the drawing at Y 1000, width 600, and this element at Y 1200, the advance is 200 and
    // the offset grows by 400; an element above the drawing counts as advance 0, so the full width
    // is added.
    double sourceAdvance = Math.max(0, element.getPageY() - previousFlowObjectY);
    sectionFlowOffset += Math.max(0, previousFlowObjectWidth - sourceAdvance);
    previousFlowObjectY = Double.NaN;
    previousFlowObjectWidth = 0;
  }

  /**
   * The five top-to-bottom directions whose lines run vertically, so the text's axes are swapped
   * rather than rotated.
   */
  private static boolean isVerticalIdeographic(STTextDirection.Enum direction) {
    return direction == STTextDirection.TB_RL || direction == STTextDirection.TB_LR_V || direction == STTextDirection.TB_RL_V || direction == STTextDirection.TB
        || direction == STTextDirection.TB_V;
  }

  private void applySectionTextDirection(RenderPage renderPage, RenderText text, STTextDirection.Enum direction) {
    // Horizontal directions and a missing direction keep the text transform unchanged.
    if (direction == null || direction == STTextDirection.LR_TB || direction == STTextDirection.LR_TB_V || direction == STTextDirection.LR || direction == STTextDirection.LR_V) {
      return;
    }
    PageProperties pageLayout = renderPage.getPageLayout();
    double left = Util.convertTwipsToPoint(pageLayout.getMarginLeft());
    double top = Util.convertTwipsToPoint(pageLayout.getMarginTop());
    double right = Util.convertTwipsToPoint(pageLayout.getPageWidth() - pageLayout.getMarginRight());
    AffineTransform transform = text.getTransform();
    // The source Y below the top margin becomes X: measured rightward from the left margin for the
    // two left-to-right variants, otherwise leftward from the right margin, with the flow offset
    // added along the same direction. The source X right of the left margin becomes Y below the
    // top margin.
    if (isVerticalIdeographic(direction)) {
      double sourceX = transform.getTranslateX();
      double sourceY = transform.getTranslateY();
      boolean leftToRight = direction == STTextDirection.TB_LR_V || direction == STTextDirection.TB_V;
      double x;
      if (leftToRight) {
        x = left + sourceY - top + Util.convertTwipsToPoint(sectionFlowOffset);
      } else {
        x = right - sourceY + top - Util.convertTwipsToPoint(sectionFlowOffset);
      }
      double y = top + sourceX - left;
      // Replaces the whole transform with a plain translation; with left = top = 72, right = 540,
      // source (100, 90), right-to-left and no flow offset, the text lands at (522, 100).
      transform.setToTranslation(x, y);
      return;
    }
    // Add the logical to physical page rotation.
    AffineTransform pageRotation = new AffineTransform(0, 1, -1, 0, right + top, top - left);
    // The matrix maps (x, y) to (right + top - y, x + top - left), so the text area's corner
    // (left, top) lands at (right, top), and it is applied after the existing transform.
    transform.preConcatenate(pageRotation);
  }

  /**
   * Applies the same axis swap as for text, but to the object's top-left corner, and returns a
   * translated copy, leaving the given transform untouched.
   */
  private AffineTransform applyObjectFlowTransformation(RenderPage renderPage, Positionable element, AffineTransform transform) {
    STTextDirection.Enum direction = renderPage.getPageLayout().getTextDirection();
    if (direction == null || direction == STTextDirection.LR_TB || direction == STTextDirection.LR_TB_V || direction == STTextDirection.LR || direction == STTextDirection.LR_V) {
      return transform;
    }
    PageProperties pageLayout = renderPage.getPageLayout();
    double left = Util.convertTwipsToPoint(pageLayout.getMarginLeft());
    double top = Util.convertTwipsToPoint(pageLayout.getMarginTop());
    double right = Util.convertTwipsToPoint(pageLayout.getPageWidth() - pageLayout.getMarginRight());
    double sourceX = Util.convertTwipsToPoint(element.getPageX());
    double sourceY = Util.convertTwipsToPoint(element.getPageY());
    double width = Util.convertTwipsToPoint(element.getWidth());
    boolean leftToRight = direction == STTextDirection.TB_LR_V || direction == STTextDirection.TB_V;
    double targetX;
    if (leftToRight) {
      targetX = left + sourceY - top + Util.convertTwipsToPoint(sectionFlowOffset);
    } else {
      // Right-to-left flow also subtracts the width so the object's far edge lands on the mapped
      // line position; with left = top = 72, right = 540, source (72, 72) and width 100, targetX
      // is 440.
      targetX = right - sourceY + top - width - Util.convertTwipsToPoint(sectionFlowOffset);
    }
    double targetY = top + sourceX - left;
    AffineTransform result = new AffineTransform(transform);
    // The translation is applied after the existing transform and moves the source corner onto the
    // target, here by (368, 0) in points.
    result.preConcatenate(AffineTransform.getTranslateInstance(targetX - sourceX, targetY - sourceY));
    return result;
  }

  private static boolean shouldRenderPageBorder(RenderPage renderPage, PageProperties pageLayout) {
    STPageBorderDisplay.Enum display = pageLayout.getPageBorderDisplay();
    // A missing display setting or all pages draws the border everywhere.
    if (display == null || display == STPageBorderDisplay.ALL_PAGES) {
      return true;
    }
    int pageNumber = renderPage.getInSectionPageNumber();
    if (display == STPageBorderDisplay.FIRST_PAGE) {
      return pageNumber == 1;
    }
    // NOT_FIRST_PAGE hides it on the first page of the section; any other value draws it.
    return display != STPageBorderDisplay.NOT_FIRST_PAGE || pageNumber > 1;
  }

  private static Rectangle2D calculatePageBorderBounds(PageProperties pageLayout, BorderLines borders) {
    // When offset from the page, each side is measured inward from the page edge; otherwise it is
    // measured outward from the text margins, using the margins that ignore the header and footer.
    boolean pageOffset = pageLayout.getPageBorderOffsetFrom() == STPageBorderOffset.PAGE;
    double pageWidth = Util.convertTwipsToPoint(pageLayout.getPageWidth());
    double pageHeight = Util.convertTwipsToPoint(pageLayout.getPageHeight());
    double left = calculateBorderStart(borders.getLeftLine(), pageOffset ? 0 : Util.convertTwipsToPoint(pageLayout.getMarginLeft()), pageOffset);
    double top = calculateBorderStart(borders.getTopLine(), pageOffset ? 0 : Util.convertTwipsToPoint(pageLayout.getMarginTopIgnoringHeader()), pageOffset);
    double right = calculateBorderEnd(borders.getRightLine(), pageOffset ? pageWidth : Util.convertTwipsToPoint(pageLayout.getPageWidth() - pageLayout.getMarginRight()), pageOffset);
    double bottom = calculateBorderEnd(borders.getBottomLine(), pageOffset ? pageHeight : Util.convertTwipsToPoint(pageLayout.getPageHeight() - pageLayout.getMarginBottomIgnoringFooter()), pageOffset);
    // Width and height are clamped to 0 when the sides cross.
    return new Rectangle2D.Double(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
  }

  /**
   * Moves the edge by the line's spacing plus half its width so the stroke centre sits there; a
   * space of 24 pt and a half-width of 1 pt give 25 from the page edge, or 47 from a 72-point
   * margin. A null line adds nothing.
   */
  private static double calculateBorderStart(LineProperties line, double base, boolean pageOffset) {
    double space = line == null ? 0 : Util.convertTwipsToPoint(line.getSpace());
    double width = line == null ? 0 : Util.convertTwipsToPoint(line.getWidth()) / 2.0;
    return pageOffset ? base + space + width : base - space - width;
  }

  /**
   * Mirror of calculateBorderStart for the right and bottom sides: inward from the page edge,
   * outward from the margin.
   */
  private static double calculateBorderEnd(LineProperties line, double base, boolean pageOffset) {
    double space = line == null ? 0 : Util.convertTwipsToPoint(line.getSpace());
    double width = line == null ? 0 : Util.convertTwipsToPoint(line.getWidth()) / 2.0;
    return pageOffset ? base - space - width : base + space + width;
  }

  /**
   * Each section gets one vertical extent in twips, from its topmost line top to its lowest line
   * bottom across all columns; sections without lines are skipped.
   */
  private static void collectColumnSeparators(RenderPage renderPage, ArrayList<RenderBaseObject> elementList, double bodyOffset) {
    PageProperties pageLayout = renderPage.getPageLayout();
    List<List<RenderPage.Column>> sections = renderPage.getColumns();
    for (int sectionIndex = 0; sectionIndex < sections.size(); sectionIndex++) {
      List<RenderPage.Column> columns = sections.get(sectionIndex);
      double sectionStart = Double.POSITIVE_INFINITY;
      double sectionEnd = Double.NEGATIVE_INFINITY;
      for (RenderPage.Column column : columns) {
        for (PageElement line : column.getLines()) {
          sectionStart = Math.min(sectionStart, line.getBounds().getY());
          sectionEnd = Math.max(sectionEnd, line.getBounds().getMaxY());
        }
      }
      if (!Double.isFinite(sectionEnd)) {
        continue;
      }
      // The first section starts at the top margin. A justified page stretches every section to
      // the bottom margin, while other alignments shift both ends by the body offset.
      double sectionTop = sectionIndex == 0 ? pageLayout.getMarginTop() : sectionStart;
      double sectionBottom = sectionEnd;
      if (pageLayout.getVerticalAlignment() == STVerticalJc.BOTH) {
        sectionBottom = pageLayout.getPageHeight() - pageLayout.getMarginBottom();
      } else {
        sectionTop += bodyOffset;
        sectionBottom += bodyOffset;
      }
      if (!Double.isFinite(sectionTop) || sectionBottom <= sectionTop) {
        continue;
      }
      // The first column never has a separator before it.
      for (int i = 1; i < columns.size(); i++) {
        RenderPage.Column column = columns.get(i);
        if (!column.hasSeparatorBefore()) {
          continue;
        }
        RenderPage.Column previous = columns.get(i - 1);
        double previousEnd = previous.getxPosition() + previous.getWidth();
        // The line sits midway in the gap: a previous column at 1440 with width 4000 ends at 5440,
        // and a next column at 6160 puts the line at 5800 twips, which is 290 points.
        double separatorX = (previousEnd + column.getxPosition()) / 2.0;
        Line2D separator = new Line2D.Double(Util.convertTwipsToPoint(separatorX), Util.convertTwipsToPoint(sectionTop), Util.convertTwipsToPoint(separatorX),
            Util.convertTwipsToPoint(sectionBottom));
        elementList.add(new RenderShape(separator, Color.BLACK, null, new BasicStroke(.5f)));
      }
    }
  }

  private static void collectNoteSeparators(RenderPage renderPage, ArrayList<RenderBaseObject> elementList) {
    PageProperties pageLayout = renderPage.getPageLayout();
    double x1 = Util.convertTwipsToPoint(pageLayout.getMarginLeft());
    double x2 = Util.convertTwipsToPoint(pageLayout.getMarginLeft() + 2880.0);
    for (Double yPosition : renderPage.getNoteSeparatorYPositions()) {
      double y = Util.convertTwipsToPoint(yPosition.doubleValue());
      Line2D separator = new Line2D.Double(x1, y, x2, y);
      elementList.add(new RenderShape(separator, Color.BLACK, null, new BasicStroke(.5f)));
    }
  }

  /**
   * Flattens every column's lines into output and appends one offset per positionable so both
   * lists stay index-aligned; paragraph border groups are prepared on each column's lines first.
   */
  private static void collectBodyPositionables(RenderPage renderPage, List<Positionable> output, List<Double> offsets) {
    boolean justify = renderPage.getPageLayout().getVerticalAlignment() == STVerticalJc.BOTH;
    double bottom = renderPage.getPageLayout().getPageHeight() - renderPage.getPageLayout().getMarginBottom();
    for (List<RenderPage.Column> columns : renderPage.getColumns()) {
      for (RenderPage.Column column : columns) {
        List<PageElement> lines = column.getLines();
        ParagraphBorderGroupResolver.prepare(lines);
        double extra = 0;
        if (justify && lines.size() > 1) {
          double contentBottom = lines.get(lines.size() - 1).getBounds().getMaxY();
          extra = Math.max(0, bottom - contentBottom) / (lines.size() - 1);
        }
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
          ArrayList<Positionable> lineElements = new ArrayList<Positionable>();
          lines.get(lineIndex).collectElements(lineElements);
          output.addAll(lineElements);
          double offset = lineIndex * extra;
          for (int i = 0; i < lineElements.size(); i++) {
            offsets.add(Double.valueOf(offset));
          }
        }
      }
    }
  }

  /**
   * Notes are appended after the body with an offset of 0 each, keeping the offset list aligned.
   */
  private static void collectNotePositionables(RenderPage renderPage, List<Positionable> output, List<Double> offsets) {
    List<PageElement> noteElements = renderPage.getNoteElements();
    ParagraphBorderGroupResolver.prepare(noteElements);
    for (PageElement noteElement : noteElements) {
      ArrayList<Positionable> notePositionables = new ArrayList<Positionable>();
      noteElement.collectElements(notePositionables);
      output.addAll(notePositionables);
      for (int i = 0; i < notePositionables.size(); i++) {
        offsets.add(Double.valueOf(0));
      }
    }
  }

  private static double calculateBodyVerticalOffset(RenderPage renderPage) {
    PageProperties pageLayout = renderPage.getPageLayout();
    STVerticalJc.Enum alignment = pageLayout.getVerticalAlignment();
    // Top, justified and unset alignment use no shared shift.
    if (alignment == null || alignment == STVerticalJc.TOP || alignment == STVerticalJc.BOTH) {
      return 0;
    }
    // Starting at the top margin means content ending above it still counts as ending there, so
    // free space is measured from the top margin at most.
    double contentBottom = pageLayout.getMarginTop();
    boolean hasContent = false;
    for (List<RenderPage.Column> columns : renderPage.getColumns()) {
      for (RenderPage.Column column : columns) {
        for (PageElement line : column.getLines()) {
          contentBottom = Math.max(contentBottom, line.getBounds().getMaxY());
          hasContent = true;
        }
      }
    }
    // A page with no body lines is not shifted.
    if (!hasContent) {
      return 0;
    }
    double bodyBottom = pageLayout.getPageHeight() - pageLayout.getMarginBottom();
    double free = Math.max(0, bodyBottom - contentBottom);
    // Center uses half the free space and any other alignment uses all of it: a body bottom of
    // 15000 and content bottom of 11000 leave 4000, so center shifts by 2000.
    return alignment == STVerticalJc.CENTER ? free / 2.0 : free;
  }

  /**
   * Only drawings with a vertical anchor count; any reference other than line, paragraph or text,
   * including a null reference, makes the drawing page-positioned, so it skips the body offset and
   * flow tracking.
   */
  private static boolean isPagePositionedDrawing(Positionable element) {
    if (!(element instanceof Drawing)) {
      return false;
    }
    Drawing drawing = (Drawing)element;
    if (drawing.getAnchorVertical() == null) {
      return false;
    }
    Anchor.Reference reference = drawing.getAnchorVertical().getReferencePosition();
    return reference != Anchor.Reference.line && reference != Anchor.Reference.paragraph && reference != Anchor.Reference.text;
  }

  private static String toVmlColor(Color color) {
    // Formats the color as uppercase "#RRGGBB" without alpha, so Color(255, 128, 0) becomes
    // "#FF8000".
    return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
  }

  /**
   * Dispatches by runtime type; a paragraph view is expanded into its children, each collected
   * recursively with the same transform, and any other type is ignored.
   */
  void collectPositionable(RenderPage renderPage, Positionable element, ArrayList<RenderBaseObject> elementList, AffineTransform transform) {
    if (element instanceof Drawing) {
      drawingCollector.collectPositionableDrawing(renderPage, (Drawing)element, elementList, transform);
    } else if (element instanceof ParagraphView) {
      List<Positionable> paragraphElements = new ArrayList<Positionable>();
      ((ParagraphView)element).collectElements(paragraphElements);
      for (Positionable e : paragraphElements) {
        collectPositionable(renderPage, e, elementList, transform);
      }
    } else if (element instanceof TableView) {
      tableCollector.collectTableView(renderPage, (TableView)element, elementList, transform);
    } else if (element instanceof ParagraphRow) {
      paragraphCollector.collectParagraphRow(renderPage, (ParagraphRow)element, elementList, transform);
    } else if (element instanceof RowTextPiece) {
      paragraphCollector.collectRowTextPiece(renderPage, (RowTextPiece)element, elementList, transform);
    } else if (element instanceof OfficeMathElement) {
      paragraphCollector.collectOfficeMathElement(renderPage, (OfficeMathElement)element, elementList, transform);
    }
  }

  /**
   * The first matching branch wins, so an object that passes several instanceof checks goes to the
   * earliest one; the more general Drawing branch is last, and unmatched types add nothing.
   */
  void collectDrawingElement(RenderPage renderPage, DrawingElement element, ArrayList<RenderBaseObject> elementList, AffineTransform transform) {
    if (element instanceof ShapeGroup) {
      shapeCollector.collectShapeGroup(renderPage, (ShapeGroup)element, elementList, transform);
    } else if (element instanceof VmlTextPathShape) {
      shapeCollector.collectVmlTextPath(renderPage, (VmlTextPathShape)element, elementList, transform);
    } else if (element instanceof TextBoxShape) {
      shapeCollector.collectTextBox(renderPage, (TextBoxShape)element, elementList, transform);
    } else if (element instanceof SimpleShape) {
      shapeCollector.collectSimpleShape(renderPage, (SimpleShape)element, elementList, transform);
    } else if (element instanceof PictureElement) {
      shapeCollector.collectPictureElement(renderPage, (PictureElement)element, elementList, transform);
    } else if (element instanceof TablePanel) {
      tableCollector.collectTablePanel(renderPage, (TablePanel)element, elementList, transform);
    } else if (element instanceof Drawing) {
      drawingCollector.collectDrawing(renderPage, (Drawing)element, elementList, transform);
    }
  }
}
