/*
 * Turns a VML shape element into a SimpleShape, adds it to the drawing content and returns it. It
 * first picks the path string and a converter, which comes from the referenced shape type,
 * overridden by the shape's own attributes, when one is found. The converter's path sets are
 * merged for bounds and, inside a group, mapped by a group scale and shift. Scale factors come
 * from the content size over the bounds, and an anchor shift is applied. Each path set then gets
 * the same transforms and its own fill and stroke flags; fill paint and stroke data are set last.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.SimpleShape;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTPath;
import com.microsoft.schemas.vml.CTShape;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Assembles VML paths with group, shape and fill state into document drawing content.
 */
final class VmlShapeAssembler {

  private VmlShapeAssembler() {
  }

  static @Nullable SimpleShape createShape(@Nonnull CTShape ctShape, @Nonnull DrawingContent dc,
                                           @Nonnull DocumentProperties docProps, @Nullable DrawingContent groupContent) {
    List<CTPath> pathList = ctShape.getPathList();

    // Precedence: the shape's path attribute is used unless the last path child has a v attribute,
    // which wins. Only the last path child is consulted.
    String pathV = ctShape.getPath2();
    if (!pathList.isEmpty()) {
      CTPath path = pathList.get(pathList.size() - 1);
      if (ctShape.isSetPath2()) {
        pathV = ctShape.xgetPath2().getStringValue();
      }
      if (path.isSetV()) {
        pathV = path.xgetV().getStringValue();
      }
    }

    // default coordinate size when the shape declares none
    String coordSize = "1000,1000";
    if (ctShape.isSetCoordsize()) {
      coordSize = ctShape.getCoordsize();
    }
    String origin = ctShape.getCoordorigin();
    String adjust = ctShape.getAdj();
    VmlShapeConverter converter;
    VmlShapeConverter shapeTypeConverter = resolveShapeTypeConverter(ctShape, dc);
    if (shapeTypeConverter != null) {
      // Only attributes actually set override the shape type. The "1000,1000" default is not
      // passed on, so the type keeps its own coordsize.
      String coordinateOverride = ctShape.isSetCoordsize() ? ctShape.getCoordsize() : null;
      String originOverride = ctShape.isSetCoordorigin() ? ctShape.getCoordorigin() : null;
      converter = shapeTypeConverter.withOverrides(pathV, coordinateOverride, originOverride, adjust, ctShape.getFormulasList());
    }
    else {
      converter = new VmlShapeConverter(pathV, coordSize, origin, adjust, ctShape.getFormulasList());
    }
    if (!converter.hasPathDefinition()) {
      /*
       * VML shapes without a path (textboxes, fills or other non-vector
       * presentation) contribute no drawable SimpleShape.
       */
      return null;
    }
    List<VmlPathSet> pathSets = converter.getPathSets();
    Path2D.Double shapePath = new Path2D.Double(Path2D.WIND_EVEN_ODD);
    for (VmlPathSet pathSet : pathSets) {
      shapePath.append(pathSet.getPath(), false);
    }
    // outside a group the path coordinates are used without coordinate-size scaling
    double coordSizeScaleX = 1.0;
    double coordSizeScaleY = 1.0;

    // The content size serves as a preliminary scale for the group shift. A missing or zero size
    // gives 1.
    double scaleX = (dc.getWidth() != null && dc.getWidth().getValue() != 0) ? dc.getWidth().getValue() : 1.0;
    double scaleY = (dc.getHeight() != null && dc.getHeight().getValue() != 0) ? dc.getHeight().getValue() : 1.0;
    AffineTransform groupTransformation = null;
    if (groupContent != null) {

      double sizeX = groupContent.getCoordinateSize().getX();
      double sizeY = groupContent.getCoordinateSize().getY();
      // Example: group origin 100, left 0, group scaleX 1 and content width 200 give shiftX = -100
      // / 200 = -0.5.
      double shiftX = groupContent.getScaleX() * ((groupContent.getCoordinateOrigin().getX() * -1.0) + groupContent.getLeft()) / scaleX;
      double shiftY = groupContent.getScaleY() * ((groupContent.getCoordinateOrigin().getY() * -1.0) + groupContent.getTop()) / scaleY;

      double unitFactorX = dc.getWidth().getValueWithUnit().getUnit().getTwipsFactor();
      double unitFactorY = dc.getHeight().getValueWithUnit().getUnit().getTwipsFactor();
      // This scale is used only inside groupTransformation. It is reassigned below to the ratio of
      // the content's coordsize to the group's coordsize, which feeds the requested scale.
      coordSizeScaleX = (groupContent.getWidth().getValue() / dc.getCoordinateSize().getX()) / unitFactorX;
      coordSizeScaleY = (groupContent.getHeight().getValue() / dc.getCoordinateSize().getY()) / unitFactorY;

      groupTransformation = new AffineTransform(coordSizeScaleX, 0.0, 0.0, coordSizeScaleY, shiftX, shiftY);
      shapePath.transform(groupTransformation);

      // Example: a content coordsize of 1000 inside a group coordsize of 2000 gives 0.5, which
      // halves the requested scale.
      coordSizeScaleX = dc.getCoordinateSize().getX() / sizeX;
      coordSizeScaleY = dc.getCoordinateSize().getY() / sizeY;
    }

    // Bounds are taken after the group mapping but before the anchor shift. They become the
    // SimpleShape's box and the fill paint's area.
    Rectangle2D bounds = shapePath.getBounds2D();

    /*
     * Scale the path bounds to the display size of the drawing content; a
     * non-finite or zero scale falls back to 1. The anchor offset is divided
     * by the scale so it lands at the anchor position after scaling.
     */
    double requestedScaleX = (dc.getWidth() != null && dc.getWidth().getValue() != 0)
        ? coordSizeScaleX * dc.getWidth().getValue() / bounds.getWidth()
        : 1.0;
    // Example: coordSizeScaleY 1, content height 500 and bounds height 1000 give a scale of 0.5. A
    // zero bounds height yields a non-finite value that falls back to 1.
    double requestedScaleY = (dc.getHeight() != null && dc.getHeight().getValue() != 0)
        ? coordSizeScaleY * dc.getHeight().getValue() / bounds.getHeight()
        : 1.0;
    scaleX = Double.isFinite(requestedScaleX) && requestedScaleX != 0.0 ? requestedScaleX : 1.0;
    scaleY = Double.isFinite(requestedScaleY) && requestedScaleY != 0.0 ? requestedScaleY : 1.0;

    double xOff = dc.getLeft() / scaleX;
    double yOff = dc.getTop() / scaleY;
    AffineTransform positionTransformation = new AffineTransform(1.0, 0.0, 0.0, 1.0, xOff, yOff);
    shapePath.transform(positionTransformation);

    // The box passed here is the unshifted bounds; the scale carries the size to the display size.
    SimpleShape simpleShape = new SimpleShape(SimpleShape.ShapeType.multiline.name(), bounds, dc.getRotation(), scaleX, scaleY, dc.getReflection());
    Paint fillPaint = null;

    CTPath effectivePathDefinition = pathList.isEmpty() ? null : pathList.get(pathList.size() - 1);
    // An absent attribute means enabled, and an unparsable value defaults to true as well.
    boolean shapeFillEnabled = !ctShape.isSetFilled() || VmlFillValueParser.parseSTTrueFalse(ctShape.getFilled(), true);
    boolean shapeStrokeEnabled = !ctShape.isSetStroked() || VmlFillValueParser.parseSTTrueFalse(ctShape.getStroked(), true);
    boolean pathFillEnabled = effectivePathDefinition == null || !effectivePathDefinition.isSetFillok()
        || VmlFillValueParser.parseSTTrueFalse(effectivePathDefinition.getFillok(), true);
    boolean pathStrokeEnabled = effectivePathDefinition == null || !effectivePathDefinition.isSetStrokeok()
        || VmlFillValueParser.parseSTTrueFalse(effectivePathDefinition.getStrokeok(), true);
    boolean hasFill = false;
    boolean hasStroke = false;
    // Without path sets, the merged path is added with only the shape-level and path-level flags.
    if (pathSets.isEmpty()) {
      simpleShape.addMultiLine(shapePath, shapeFillEnabled && pathFillEnabled, shapeStrokeEnabled && pathStrokeEnabled);
      hasFill = shapeFillEnabled && pathFillEnabled;
      hasStroke = shapeStrokeEnabled && pathStrokeEnabled;
    }
    else {
      for (VmlPathSet pathSet : pathSets) {
        Path2D.Double renderPath = pathSet.getPath();
        if (groupTransformation != null) {
          // Group mapping comes first and the anchor shift second, matching the order used on the
          // merged path.
          renderPath.transform(groupTransformation);
        }
        renderPath.transform(positionTransformation);
        boolean fillEnabled = shapeFillEnabled && pathFillEnabled && pathSet.isFillEnabled();
        boolean strokeEnabled = shapeStrokeEnabled && pathStrokeEnabled && pathSet.isStrokeEnabled();
        simpleShape.addMultiLine(renderPath, fillEnabled, strokeEnabled);
        // hasFill and hasStroke become true if any set fills or strokes. They later drive
        // setNoFill and setPaintBorders.
        hasFill |= fillEnabled;
        hasStroke |= strokeEnabled;
      }
    }
    List<CTFill> fillList = ctShape.getFillList();
    CTFill ctFill = null;
    if (!fillList.isEmpty()) {
      // Only the last fill child is used.
      ctFill = fillList.get(fillList.size() - 1);
    }
    if (ctFill != null) {
      fillPaint = VmlFill.getPaint(ctFill, bounds, docProps, dc, ctShape.getFillcolor());
      simpleShape.setRotateFillWithShape(ctFill.isSetRotate() && VmlFillValueParser.parseSTTrueFalse(ctFill.getRotate(), false));
    }
    // Falls back to the fillcolor attribute when there is no fill child or it yields no paint.
    if (fillPaint == null) {
      fillPaint = DrawingFactory.getColor(ctShape.getFillcolor(), null);
    }
    if (hasStroke) {
      String strokeW = ctShape.getStrokeweight();
      // The stroke weight defaults to 15 when the attribute is absent.
      double borderLineWidth = strokeW != null ? ParseOperations.handleValues(strokeW) : 15;
      simpleShape.getBasicStrokeData().setBorderLineWidth(borderLineWidth);
      // The background is the fillcolor attribute, else the fill child's color. If one resolves,
      // the border fallback is white; otherwise it is black.
      Color bg = DrawingFactory.getColor(ctShape.getFillcolor(),
          DrawingFactory.getColor(ctFill == null ? null : ctFill.getColor(), null));
      simpleShape.getBasicStrokeData().setBorderColor(DrawingFactory.getStrokeColor(ctShape.getStrokecolor(),
          ctShape.getStrokeList(),
          bg == null ? Color.BLACK : Color.WHITE));
    }

    // Set even without a stroke, so an unstroked shape paints no border.
    simpleShape.getBasicStrokeData().setPaintBorders(hasStroke);
    simpleShape.setBgColor(fillPaint);
    simpleShape.setNoFill(!hasFill);
    dc.addElement(simpleShape);
    return simpleShape;
  }

  private static @Nullable VmlShapeConverter resolveShapeTypeConverter(@Nonnull CTShape ctShape, @Nonnull DrawingContent dc) {

    // The type reference is looked up as given, then with a leading # removed or added, so "#a"
    // and "a" find the same entry.
    String shapeTypeId = ctShape.getType();
    if (shapeTypeId == null || shapeTypeId.isEmpty()) {
      return null;
    }
    VmlShapeConverter converter = dc.getShapeType(shapeTypeId);
    if (converter != null) {
      return converter;
    }
    if (shapeTypeId.startsWith("#")) {
      return dc.getShapeType(shapeTypeId.substring(1));
    }
    return dc.getShapeType("#" + shapeTypeId);
  }
}
