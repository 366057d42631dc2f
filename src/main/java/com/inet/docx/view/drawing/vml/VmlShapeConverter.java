package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.view.drawing.SimpleShape;
import com.microsoft.schemas.vml.CTFormulas;
import com.microsoft.schemas.vml.CTShape;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Owns the path-specific state of a VML shape.
 *
 * <p>{@link #getShape()} returns a raw path in VML coordinate space; anchor, rotation, style,
 * fill and stroke data are applied when the shape is assembled into {@code DrawingContent}.</p>
 */
public class VmlShapeConverter {

  private static final Set<String> WARN_DEDUP_KEYS = VmlPathDiagnostics.getWarningKeys();

  private final Point2D origin;

  private final VmlPathBuilder pathBuilder;

  private final String path;

  private final String coordinateString;

  private final String coordinateOrigin;

  private final String adjustValueString;

  private final List<CTFormulas> formulas;

  /**
   * Creates a shape from the current VML path context.
   *
   * @param ctShape VML shape XML.
   * @param dc drawing content used for geometry and shape-type inheritance.
   * @param docProps document properties used by paints inside the shape.
   * @return a shape or {@code null} if the VML shape has no path definition.
   */
  public static SimpleShape createShape(CTShape ctShape, DrawingContent dc, DocumentProperties docProps) {
    // Creates the shape outside any group.
    return createShape(ctShape, dc, docProps, null);
  }

  public static SimpleShape createShape(CTShape ctShape, DrawingContent dc, DocumentProperties docProps,
                                        @Nullable DrawingContent groupContent) {
    return VmlShapeAssembler.createShape(ctShape, dc, docProps, groupContent);
  }

  public VmlShapeConverter(String path, String coordinateString, String coordinateOrigin, @Nullable String adjustValueString,
                           List<CTFormulas> formulas) {
    this.path = path;
    this.coordinateString = coordinateString;
    this.coordinateOrigin = coordinateOrigin;
    this.adjustValueString = adjustValueString;
    // List.copyOf gives an immutable copy and throws on a null list or null elements. Later
    // changes to the caller's list therefore do not reach this converter.
    this.formulas = List.copyOf(formulas);
    VmlFormulaEvaluator formulaEvaluator = new VmlFormulaEvaluator(coordinateString, adjustValueString, this.formulas);
    this.origin = VmlFormulaEvaluator.convertOrigin(coordinateOrigin);
    // The path is tokenized and the formula context built here, once per converter, using the
    // copied formulas.
    this.pathBuilder = new VmlPathBuilder(VmlPathTokenizer.tokenize(path), formulaEvaluator.getCoordinates(), origin, formulaEvaluator);
  }

  /**
   * Parses comma-separated VML numeric values.
   */
  public static int[] convertValues(String input) {
    return VmlFormulaEvaluator.convertValues(input);
  }

  /**
   * Returns the origin offset parsed from the coordinate origin.
   *
   * @return the parsed origin coordinates.
   */
  public Point2D getCoordinateOrigin() {
    return origin;
  }

  /**
   * Builds the raw Java path in VML coordinate space.
   *
   * @return the built path.
   */
  public Path2D.Double getShape() {
    return pathBuilder.build();
  }

  /**
   * Returns the path sets of this VML path, each with its own fill and stroke flags.
   *
   * @return the path sets, never {@code null}.
   */
  @Nonnull List<VmlPathSet> getPathSets() {
    return pathBuilder.buildPathSets();
  }

  /**
   * Reports whether this converter has a non-blank path definition.
   */
  boolean hasPathDefinition() {
    // A blank path makes the assembler return null and add no shape.
    return path != null && !path.trim().isEmpty();
  }

  /**
   * Creates a converter from this shape type in which each non-null value, and a non-empty
   * formula list, replaces the inherited one.
   */
  @Nonnull VmlShapeConverter withOverrides(@Nullable String pathOverride, @Nullable String coordinateStringOverride,
                                           @Nullable String coordinateOriginOverride, @Nullable String adjustValueOverride,
                                           @Nonnull List<CTFormulas> formulaOverrides) {
    // Null means inherit. An empty string is not null, so it replaces the type's path and leaves
    // no path definition.
    String effectivePath = pathOverride == null ? path : pathOverride;
    String effectiveCoordinateString = coordinateStringOverride == null ? coordinateString : coordinateStringOverride;
    String effectiveCoordinateOrigin = coordinateOriginOverride == null ? coordinateOrigin : coordinateOriginOverride;
    String effectiveAdjustValue = adjustValueOverride == null ? adjustValueString : adjustValueOverride;
    // An empty formula list inherits the type's formulas, so a shape cannot clear them.
    List<CTFormulas> effectiveFormulas = formulaOverrides.isEmpty() ? formulas : formulaOverrides;
    // A new converter is returned and this one is left unchanged, so a shared shape type stays
    // usable for other shapes.
    return new VmlShapeConverter(effectivePath, effectiveCoordinateString, effectiveCoordinateOrigin,
        effectiveAdjustValue, effectiveFormulas);
  }

  private static void warnUnsupportedSegment(String context, String message) {
    VmlPathDiagnostics.warnUnsupportedSegment(context, message);
  }

}
