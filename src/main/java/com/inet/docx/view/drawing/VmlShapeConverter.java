package com.inet.docx.view.drawing;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.utilities.ParseOperations;
import com.inet.docx.document.utilities.Util;
import com.microsoft.schemas.vml.CTF;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTFormulas;
import com.microsoft.schemas.vml.CTPath;
import com.microsoft.schemas.vml.CTShape;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STTrueFalse;

/**
 * Converts the custom geometries within DOCX files.
 */
public class VmlShapeConverter {

  private static final String[] COMMANDS =
      new String[] {
          "qb", "qy", "qx",
          "wr", "wa",
          "ar", "at", "al", "ae",
          "ns", "nf", "m", "l", "c", "x", "e", "t", "r", "v"
      };

  private List<PathOperation> pathCommands; //the commands

  private List<Formula> equations = new ArrayList<>(); //the equations

  private int[] adjustValues; // the adjust values
  private int[] coordinates; // the coordinate size values (coordsize)

  private Point2D origin; // the coordinate origin value
  private Double tempParam = null; // temp parameter used in some operations

  /**
   * Creates a shape with no group content.
   *
   * @param ctShape         the shape object
   * @param dc              the drawing content
   * @param docProps        the document properties
   * @return The created shape object.
   */
  public static SimpleShape createShape(CTShape ctShape, DrawingContent dc, DocumentProperties docProps) {
    return createShape(ctShape, dc, docProps, null);
  }

  /**
   * Creates a shape object.
   * The group content determines if the shape is part of a group, and defines the parent scales and other parameters.
   *
   * @param ctShape         the shape object
   * @param dc              the drawing content
   * @param docProps        the document properties
   * @param groupContent    the group content if the shape is a child of a group
   * @return The created shape object.
   */
  public static SimpleShape createShape(CTShape ctShape, DrawingContent dc, DocumentProperties docProps, @Nullable DrawingContent groupContent) {
    List<CTPath> pathList = ctShape.getPathList();
    String pathV = ctShape.getPath2();
    if (!pathList.isEmpty()) {
      // The last path element wins, and its v attribute overrides the shape's own path attribute.
      CTPath path = pathList.get(pathList.size() - 1);
      if (ctShape.isSetPath2()) {
        pathV = ctShape.xgetPath2().getStringValue();
      }
      if (path.isSetV()) {
        pathV = path.xgetV().getStringValue();
      }
    }

    String coordSize = "1000,1000";
    if (ctShape.isSetCoordsize()) {
      coordSize = ctShape.getCoordsize();
    }
    String origin = ctShape.getCoordorigin();
    String adjust = ctShape.getAdj();

    VmlShapeConverter converter = new VmlShapeConverter(pathV, coordSize, origin, adjust, new ArrayList<CTFormulas>());
    Path2D.Double shapePath = converter.getShape();

    double coordSizeScaleX = 1;
    double coordSizeScaleY = 1;
    // A missing or zero width or height falls back to 1 so it can divide the group shift below.
    double scaleX = dc.getWidth() != null && dc.getWidth().getValue() != 0 ? dc.getWidth().getValue() : 1;
    double scaleY = dc.getHeight() != null && dc.getHeight().getValue() != 0 ? dc.getHeight().getValue() : 1;
    //shape and parent(s) scale
    if (groupContent != null) {
      double width = groupContent.getWidth().getValue();//absolute width
      double height = groupContent.getWidth().getValue();
      double coordW = groupContent.getCoordinateSize().getX();
      double coordH = groupContent.getCoordinateSize().getY();
      //todo Check if translation X and Y need division by coordW & coordH
      double shiftX = groupContent.getScaleX() * (groupContent.getCoordinateOrigin().getX() * -1) / scaleX;
      double shiftY = groupContent.getScaleY() * (groupContent.getCoordinateOrigin().getY() * -1) / scaleY;
      double unitFactorX = dc.getWidth().getValueWithUnit().getUnit().getTwipsFactor();
      double unitFactorY = dc.getHeight().getValueWithUnit().getUnit().getTwipsFactor();
      coordSizeScaleX = groupContent.getWidth().getValue() / dc.getCoordinateSize().getX() / unitFactorX;
      coordSizeScaleY = groupContent.getHeight().getValue() / dc.getCoordinateSize().getY() / unitFactorY;
      // Group scaling is applied before the bounds are taken, so the bounds below include it.
      // Afterwards the coordsize scales are reset to the ratio of the shape's coordinate size to
      // the group's.
      AffineTransform groupTransformation = new AffineTransform(coordSizeScaleX, 0, 0, coordSizeScaleY, shiftX , shiftY);//translating points
      shapePath.transform(groupTransformation);
      coordSizeScaleX = dc.getCoordinateSize().getX()/groupContent.getCoordinateSize().getX();
      coordSizeScaleY = dc.getCoordinateSize().getY()/groupContent.getCoordinateSize().getY();
    }

    //shape scale
    Rectangle2D bounds = shapePath.getBounds2D();
    // Maps the path bounds to the shape size: bounds 1.0 wide and width 72 give 72. Without a
    // usable width the scale is 1.
    scaleX = dc.getWidth() != null && dc.getWidth().getValue() != 0 && bounds.getWidth() != 0 ? coordSizeScaleX * dc.getWidth().getValue() / bounds.getWidth(): 1;
    scaleY = dc.getHeight() != null && dc.getHeight().getValue() != 0 && bounds.getHeight() != 0 ? coordSizeScaleY * dc.getHeight().getValue() / bounds.getHeight() : 1;
    //shape translation
    double xOff = dc.getLeft() / scaleX;
    double yOff = dc.getTop() / scaleY;
    shapePath.transform(new AffineTransform(1, 0, 0, 1, xOff, yOff));//translating points

    SimpleShape simShape = new SimpleShape(SimpleShape.ShapeType.multiline.name(), bounds, dc.getRotation(), scaleX, scaleY, dc.getReflection());
    simShape.addMultiLine(shapePath);

    List<CTFill> fillList = ctShape.getFillList();
    Paint fillPaint = null;
    CTFill ctFill = null;
    if (!fillList.isEmpty()) {
      ctFill = fillList.get(fillList.size() - 1);
    }

    if (ctFill != null) {
      // Paint from the last fill element is preferred, and the fillcolor attribute is the
      // fallback.
      fillPaint = VmlFill.getPaint(ctFill, bounds, docProps, dc);
    }

    if (fillPaint == null) {
      fillPaint = DrawingFactory.getColor(ctShape.getFillcolor(), null);
    }

    boolean noFill = false;
    if (!pathList.isEmpty()) {
      CTPath path = pathList.get(pathList.size() - 1);
      if (path.isSetStrokeok() && path.getStrokeok() == STTrueFalse.T) {
        String strokeW = ctShape.getStrokeweight();
        double borderLineWidth = strokeW != null ? ParseOperations.handleValues(strokeW) : 15; // assume .75 pt
        simShape.getBasicStrokeData().setBorderLineWidth(borderLineWidth);
        // The border falls back to white when a fill color resolves and to black when none does.
        Color bg = DrawingFactory.getColor(ctShape.getFillcolor(), DrawingFactory.getColor(ctFill == null ? null : ctFill.getColor(), null));
        simShape.getBasicStrokeData().setBorderColor(DrawingFactory.getStrokeColor(ctShape.getStrokecolor(), ctShape.getStrokeList(), bg == null ? Color.BLACK : Color.WHITE));
      }
      // The shape is filled unless the last path element sets fillok to false. Without path
      // elements noFill stays false.
      noFill = path.isSetFillok() && (path.getFillok() == STTrueFalse.F || path.getFillok() == STTrueFalse.FALSE);
    }

    simShape.setBgColor(fillPaint);
    simShape.setNoFill(noFill);

    // The shape is also added to the drawing content, not only returned.
    dc.addElement(simShape);
    return simShape;
  }

  /**
   * Invoked by the group in order to handle the coordinate system.
   *
   * @param path the path to be converted
   * @param coordinateString the coordinate size
   * @param coordinateOrigin the coordinate origin (parameter might be null)
   * @param adjustValueString the adjust value (parameter might be null)
   * @param formulas the formulas
   */
  public VmlShapeConverter(String path, String coordinateString, String coordinateOrigin, @Nullable String adjustValueString, List<CTFormulas> formulas) {
    this.coordinates = convertValues(coordinateString);
    // Pads with 0 so coordinates[0] and coordinates[1] can always be read.
    if (this.coordinates.length < 2) {
      this.coordinates = Arrays.copyOf(this.coordinates, 2);
    }
    this.adjustValues = convertValues(adjustValueString);
    this.origin = convertOrigin(coordinateOrigin);
    this.pathCommands = splitOperations(path); //the command operations

    // Only the first formulas element is read. createShape passes an empty list, so @ references
    // in the shapes it builds evaluate to 0.
    if (formulas.size() > 0) {
      List<CTF> fms = formulas.get(0).getFList();
      for (CTF fm : fms) {
        equations.add(new Formula(fm.getEqn()));
      }
    }
  }

  /**
   * Splits and invokes the internal method to convert the strings to int values.
   *
   * @param input The input to be split
   * @return The parsed array of values.
   */
  public static int[] convertValues(String input) {
    if (input != null) {
      // String.split drops trailing empty strings, so "1000," yields one value; blank inner
      // entries become 0. Entries are parsed without trimming, so they must be bare integers.
      String[] parts = input.split(",");
      int[] result = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
        if (parts[i].trim().isEmpty()) {
          result[i] = 0;
        } else {
          result[i] = Integer.parseInt(parts[i]);
        }
      }
      return result;
    } else {
      return new int[0];
    }
  }

  /**
   * Returns the coordinate origin value (of group XY).
   *
   * @return The coordinate origin value.
   */
  public Point2D getCoordinateOrigin() {
    return origin;
  }

  /**
   * From the string representing the coordinate origin (group), build the Point.
   *
   * @param coordinateOrigin the origin
   * @return The coordinate origin point.
   */
  private static Point2D convertOrigin(String coordinateOrigin) {
    double x = 0;
    double y = 0;
    // Without a comma the origin stays at (0,0).
    if (coordinateOrigin != null && coordinateOrigin.indexOf(',') > -1) {
      x = ParseOperations.handleValues(coordinateOrigin.substring(0, coordinateOrigin.indexOf(',')));
      y = ParseOperations.handleValues(coordinateOrigin.substring(coordinateOrigin.indexOf(',') + 1));
    }
    return new Point2D.Double(x, y);
  }

  /**
   * Returns a list of commands, from the String path (the shape path to construct).
   *
   * @param path the command operations
   * @return The list of commands.
   */
  private List<PathOperation> splitOperations(String path) {
    List<PathOperation> operations = new ArrayList<>();
    if (path == null) {
      return operations;
    }

    int position = 0;
    // Starts at 1 so the command at index 0 is not found again as the next boundary.
    int off = 1; //first offset is 1

    // Cuts the path into chunks that each begin with a command: "m0,0l100,0x e" gives "m0,0",
    // "l100,0", "x " and "e". The loop ends once no further command is found and nextStart stays
    // -1.
    while (position > -1) {
      int nextStart = -1;
      int nextOff = -1;

      for (String comand : COMMANDS) {
        // Searching from position plus the length of the command just found skips that command's
        // own letters, so the "x" in "qx" or the "e" in "ae" is not taken as a new command.
        int pos = path.indexOf(comand, position + off); // search for next command
        // The earliest match wins; on a tie the command listed first in COMMANDS is kept.
        if (pos > -1 && (nextStart == -1 || pos < nextStart)) {
          nextStart = pos;
          nextOff = comand.length();
        }
      }

      String command;
      if (nextStart > -1) { //found, from position to next start
        command = path.substring(position, nextStart);
      } else { //not found, from position to end
        command = path.substring(position);
      }

      if (!command.trim().isEmpty()) {
        operations.add(new PathOperation(command));
      }
      position = nextStart;
      off = nextOff;
    }

    return operations;
  }

  /**
   * Constructs the shape as a Path2D based on the command operations and parameters.
   *
   * @return The shape converted
   */
  public Path2D.Double getShape() {

    // The start point is where coordinate (0,0) lands after normalization: origin 100,200 with
    // coordsize 1000,1000 gives (-0.1,-0.2). A zero size gives 0 instead of dividing.
    Point2D currentP = new Point2D.Double(coordinates[0] == 0 ? 0 : -getCoordinateOrigin().getX() / coordinates[0],
        coordinates[1] == 0 ? 0 : -getCoordinateOrigin().getY() / coordinates[1]);//todo: verify this logic (coordinates)

    Path2D.Double shape = new Path2D.Double();
    boolean stroke = true;

    for (PathOperation pop : pathCommands) {
      switch (pop.command) {
        case "m": {
          Point2D startP = pop.getPoints().get(0);
          shape.moveTo(startP.getX(), startP.getY());
          currentP = startP;
          break;
        }
        case "l":
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> ps = pop.getPoints();
            for (Point2D someP : ps) {
              shape.lineTo(someP.getX(), someP.getY());
              currentP = someP;
            }
          }
          break;
        case "c":
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> ps = pop.getPoints();
            // Points come in threes: each pass draws one cubic segment from the first three
            // remaining points and removes them, so a count that is not a multiple of three fails
            // on get.
            while (!ps.isEmpty()) {
              Point2D ct1 = ps.get(0);
              Point2D ct2 = ps.get(1);
              Point2D end = ps.get(2);
              shape.curveTo(ct1.getX(), ct1.getY(), ct2.getX(), ct2.getY(), end.getX(), end.getY());
              currentP = end;
              ps.remove(ct1);
              ps.remove(ct2);
              ps.remove(end);
            }
          }
          break;
        case "t": { // relative moveTo
          Point2D startP = pop.getPoints(true).get(0);
          currentP = new Point2D.Double(currentP.getX() + startP.getX(), currentP.getY() + startP.getY());
          shape.moveTo(currentP.getX(), currentP.getY());
          break;
        }
        case "r": // relative lineTo
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> ps = pop.getPoints(true);
            for (Point2D someP : ps) {
              currentP = new Point2D.Double(currentP.getX() + someP.getX(), currentP.getY() + someP.getY());
              shape.lineTo(currentP.getX(), currentP.getY());
            }
          }
          break;
        case "v":
          if (canDraw(stroke, shape, currentP)) {
            // This uses the same grouping as "c", but all three points are offsets from the
            // current point at the start of the segment.
            List<Point2D> ps = pop.getPoints(true);
            while (!ps.isEmpty()) {
              Point2D ct1 = ps.get(0);
              Point2D ct2 = ps.get(1);
              Point2D end = ps.get(2);
              ps.remove(ct1);
              ps.remove(ct2);
              ps.remove(end);

              // from relative point to absolute point
              ct1 = new Point2D.Double(currentP.getX() + ct1.getX(), currentP.getY() + ct1.getY());
              ct2 = new Point2D.Double(currentP.getX() + ct2.getX(), currentP.getY() + ct2.getY());
              end = new Point2D.Double(currentP.getX() + end.getX(), currentP.getY() + end.getY());

              shape.curveTo(ct1.getX(), ct1.getY(), ct2.getX(), ct2.getY(), end.getX(), end.getY());
              currentP = end;
            }
          }
          break;
        case "ae": // angleEllipseTo
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> ps = pop.getPoints();
            while (!ps.isEmpty()) {
              Point2D ct1 = ps.get(0);
              Point2D ct2 = ps.get(1);
              Point2D end = ps.get(2);
              ps.remove(ct1);
              ps.remove(ct2);
              ps.remove(end);

              currentP = end; //todo
            }
          }
          break;
        case "al": // angleEllipse
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> ps = pop.getPoints();
            while (!ps.isEmpty()) {
              Point2D ct1 = ps.get(0);
              Point2D ct2 = ps.get(1);
              Point2D end = ps.get(2);
              ps.remove(ct1);
              ps.remove(ct2);
              ps.remove(end);

              currentP = end; //todo
            }
          }
          break;
        case "at": // arcTo
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> points = pop.getPoints();
            while (!points.isEmpty()) {
              Point2D p1 = points.get(0);
              Point2D p2 = points.get(1);
              Point2D start = points.get(2);
              Point2D end = points.get(3);
              points.remove(p1);
              points.remove(p2);
              points.remove(start);
              points.remove(end);

              //todo: arcTo implementation
              currentP = end;
            }
          }
          break;
        case "ar": // arc implementation
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> points = pop.getPoints();
            while (!points.isEmpty()) {
              Point2D p1 = points.get(0);
              Point2D p2 = points.get(1);
              Point2D start = points.get(2);
              Point2D end = points.get(3);
              points.remove(p1);
              points.remove(p2);
              points.remove(start);
              points.remove(end);

              //todo: arc to implementation
              currentP = end;
            }
          }
          break;
        case "wa":
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> points = pop.getPoints();
            while (!points.isEmpty()) {
              Point2D p1 = points.get(0);
              Point2D p2 = points.get(1);
              Point2D start = points.get(2);
              Point2D end = points.get(3);
              points.remove(p1);
              points.remove(p2);
              points.remove(start);
              points.remove(end);

              //todo: arc to implementation
              currentP = end;
            }
          }
          break;
        case "wr":
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> points = pop.getPoints();
            while (!points.isEmpty()) {
              Point2D p1 = points.get(0);
              Point2D p2 = points.get(1);
              Point2D start = points.get(2);
              Point2D end = points.get(3);
              points.remove(p1);
              points.remove(p2);
              points.remove(start);
              points.remove(end);

              //todo: arc to implementation
              currentP = end;
            }
          }
          break;
        case "qx":
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> points = pop.getPoints();
            int count = 0;
            while (!points.isEmpty()) {
              Point2D startP = shape.getCurrentPoint();
              Point2D endP = points.get(0);
              points.remove(endP);

              Point2D middleP;
              // The first control is the start point and the second is a corner between start and
              // end. qx takes the horizontal corner first and then alternates, so from (0,0) to
              // (1,1) the corner is (1,0).
              if (count % 2 == 0) {
                middleP = new Point2D.Double(endP.getX(), startP.getY());
              } else {
                middleP = new Point2D.Double(startP.getX(), endP.getY());
              }

              shape.curveTo(startP.getX(), startP.getY(), middleP.getX(), middleP.getY(), endP.getX(), endP.getY());
              currentP = endP;
              count++;
            }
          }
          break;
        case "qy":
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> points = pop.getPoints();
            int count = 0;
            while (!points.isEmpty()) {
              Point2D startP = shape.getCurrentPoint();
              Point2D endP = points.get(0);
              points.remove(endP);

              Point2D middleP;
              // This mirrors qx: the first segment uses the vertical corner (startX, endY) and
              // later segments alternate.
              if (count % 2 == 0) { // 1st point
                middleP = new Point2D.Double(startP.getX(), endP.getY());
              } else { // 2nd point
                middleP = new Point2D.Double(endP.getX(), startP.getY());
              }

              shape.curveTo(startP.getX(), startP.getY(), middleP.getX(), middleP.getY(), endP.getX(), endP.getY());
              currentP = endP;
              count++;
            }
          }
          break;
        case "qb":
          if (canDraw(stroke, shape, currentP)) {
            List<Point2D> points = pop.getPoints();
            while (!points.isEmpty()) {
              Point2D startP = shape.getCurrentPoint();
              Point2D endP = points.get(0);
              points.remove(endP);

              //todo: quadBezier
              currentP = endP;
            }
          }
          break;
        case "nf": // stroke only
          break;
        case "ns": // no stroke
          // The commands after this are still drawn: a subpath without stroke may be filled, and
          // this path keeps no stroke flag of its own.
          break;
        case "e": // stroke again
          stroke = true;
          break;
        case "x": // close
          shape.closePath();
          break;
        default:
          Util.LOGGER.error("Unhandled path operation " + pop.command);
          break;
      }
    }
    return shape;
  }

  /**
   * Determines if it can draw, with the current values.
   *
   * @param stroke  if stroke is allowed
   * @param shape   the shape object
   * @param origin  the origin point
   * @return True if can draw, false otherwise.
   */
  private boolean canDraw(boolean stroke, Path2D.Double shape, Point2D origin) {
    // Path2D throws IllegalPathStateException on lineTo or curveTo without a current point, so a
    // path that begins with a drawing command starts from the given point. When stroke is off, the
    // caller skips the command entirely and currentP does not move.
    if (stroke) {
      if (shape.getCurrentPoint() == null) {
        shape.moveTo(origin.getX(), origin.getY());
      }
      return true;
    }
    return false;
  }

  /**
   * From the input parameter, determines the interpretation and the value associated.
   *
   * @param param the parameter to be handled
   * @return The result of the parameter.
   */
  private double getValue(String param) {
    param = param.trim();
    if (param.isEmpty()) {
      return 0;
    }
    if (param.charAt(0) == '@') { // formula
      final int formulaIndex = Integer.parseInt(param.substring(1));
      // An index out of range evaluates to 0 instead of failing.
      if (formulaIndex < 0 || formulaIndex >= equations.size()) {
        return 0;
      }
      Formula formula = equations.get(formulaIndex);
      return formula.getResult();
    } else if (param.charAt(0) == '#') { // adjust value
      final int adjustIndex = Integer.parseInt(param.substring(1));
      if (adjustIndex < 0 || adjustIndex >= adjustValues.length) {
        return 0;
      }
      return adjustValues[adjustIndex];
    } else if (param.equals("height")) {// the height
      return coordinates[1];
    } else if (param.equals("width")) {// the width
      return coordinates[0];
    } else { // integer numeric value
      // Any other token must be a plain integer, or Integer.parseInt throws NumberFormatException.
      return Integer.parseInt(param);
    }
  }

  /**
   * Object used for the operations currently being performed.
   */
  private class PathOperation {
    private String command; // the string command to be run
    private String[] params; // the parameters of this operation

    private PathOperation(String chunk) {
      for (String aCommand : COMMANDS) {
        // The chunk must begin with one of COMMANDS; the rest after the command name is split into
        // parameters.
        if (chunk.startsWith(aCommand)) {
          this.command = aCommand;
          break;
        }
      }
      params = splitParams(chunk.substring(this.command.length()));
    }

    /**
     * Returns the list of absolute points.
     *
     * @return A list of points.
     */
    private List<Point2D> getPoints() {
      return getPoints(false); // absolute
    }

    /**
     * Returns a list of points, relative if its relative and absolute if not.
     *
     * @param isRelative if the point(s) are relative
     * @return The list of points.
     */
    private List<Point2D> getPoints(boolean isRelative) {
      List<Point2D> points = new ArrayList<>();
      for (int i = 0; i < params.length; i += 2) {
        double param1;
        double param2;
        // A pair left incomplete by the previous operation is finished here: the stored value
        // becomes x, params[0] becomes y, and i is stepped back so the loop resumes at params[1].
        // For example, "l1,2,3" yields (1,2) and keeps 3, and a following "l4,5" yields (3,4) and
        // keeps 5.
        if (tempParam != null && i == 0) {
          param1 = tempParam;
          param2 = getValue(params[i]);
          i-=1;
          tempParam = null;
        } else if (i+1 >= params.length){//Suppose is odd, or it means a triple equals i+1 = params.length
          tempParam = new Double(getValue(params[i]));
          continue;
        } else {
          param1 = getValue(params[i]);
          param2 = getValue(params[i + 1]);
        }

        if (isRelative) { // relative
          // For relative offsets the origin terms cancel, leaving the parameter divided by the
          // coordinate size: 250 with coordsize 1000 becomes 0.25.
          points.add(new Point2D.Double((param1 - getCoordinateOrigin().getX()) / coordinates[0] + getCoordinateOrigin().getX() / coordinates[0], (param2 - getCoordinateOrigin().getY()) / coordinates[1] + getCoordinateOrigin().getY() / coordinates[1]));
        } else { // absolute
          // Absolute points are mapped into the unit space: with origin 100,0 and coordsize
          // 1000,1000 the point 600,500 becomes (0.5,0.5).
          points.add(new Point2D.Double((param1 - getCoordinateOrigin().getX()) / coordinates[0], (param2 - getCoordinateOrigin().getY()) / coordinates[1]));
        }
      }
      // An operation without parameters still yields one point at (0,0), so get(0) on "m" or "t"
      // does not fail.
      if (points.isEmpty()) {
        points.add(new Point2D.Double(0d, 0d));
      }
      return points;
    }

    /**
     * From the parameter string, splits and handles into an array of Strings.
     *
     * @param params the string parameters to be split
     * @return The array of string parameters.
     */
    private String[] splitParams(String params) {
      if (params.length() > 0) {
        // Empty slots become "0": ",5" gives "0,5", "5,,6" gives "5,0,6" and "5," gives "5,0". A
        // formula reference glued to a number, as in "10@2", is split into "10" and "@2".
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < params.length(); i++) {
          if (params.charAt(i) == ',') {
            if (i == 0) {
              buf.append('0');
            } else if (params.charAt(i - 1) == ',') {
              buf.append('0');
            }
          }
          if (params.charAt(i) == '@' && i > 0 && params.charAt(i - 1) >= '0' && params.charAt(i - 1) <= '9') {
            buf.append(',');
          }
          buf.append(params.charAt(i));
          if (params.charAt(i) == ',') {
            if (i == params.length() - 1) {
              buf.append('0');
            }
          }
        }
        return buf.toString().split(",");
      }
      return new String[]{};
    }
  }

  /**
   * Formula object.
   */
  private class Formula {
    private String equation;
    private String[] parts;
    private boolean evaluating;

    private Formula(String equation) {
      this.equation = equation;
      this.parts = equation.split(" ");
    }

    private double getResult() {
      // A formula re-entered while it is being evaluated, directly or through other formulas,
      // yields 0 instead of recursing without end. The flag is cleared in finally so a failed
      // evaluation does not leave the formula stuck at 0.
      if (evaluating) {
        return 0;
      }
      evaluating = true;
      try {
        return evaluate();
      } finally {
        evaluating = false;
      }
    }

    private double evaluate() {
      // Operands go through getValue, so each may be a number, a #adjust value, an @formula, width
      // or height.
      switch (parts[0]) {
        case "val":
          return getValue(parts[1]);
        case "sum":
          // "sum a b c" is a + b - c, so "sum 10 5 3" gives 12.
          return getValue(parts[1]) + getValue(parts[2]) - getValue(parts[3]);
        case "product":
          // "product a b c" is a * b / c, so "product 10 6 4" gives 15. A zero c gives infinity or
          // NaN because the arithmetic is in double.
          return getValue(parts[1]) * getValue(parts[2]) / getValue(parts[3]);
        case "mid":
          return (getValue(parts[1]) + getValue(parts[2])) / 2;
        case "abs":
          return Math.abs(getValue(parts[1]));
        case "min":
          return Math.min(getValue(parts[1]), getValue(parts[2]));
        case "max":
          return Math.max(getValue(parts[1]), getValue(parts[2]));
        case "if":
          // The condition counts as true only when it is strictly greater than zero.
          return getValue(parts[1]) > 0 ? getValue(parts[2]) : getValue(parts[3]);
        default:
          Util.LOGGER.error("Unhandled path function " + parts[0]);
          return 0;
      }
    }
  }

}
