/*
 * Turns the last VML stroke element of a shape into settings on a BasicStrokeData, and into a
 * string map for arrow markers. apply first writes fixed defaults, then overwrites only the
 * attributes that element sets. Dash patterns go through applyDashStyle, which maps named presets
 * to LineStyle values and passes anything else to applyCustomDashStyle to parse as a relative dash
 * array. createLineEndParameters works the same way for arrowheads: it starts from "none" and
 * "med" tokens and replaces them through the arrow type and size mappers.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.BasicStrokeData;
import com.microsoft.schemas.vml.CTStroke;

import java.awt.BasicStroke;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
* Maps VML stroke definitions to the style model used by the view shape renderer.
*/
final class VmlStrokeStyleResolver {

  /**
   * The class has only static members, so the private constructor prevents instances.
   */
  private VmlStrokeStyleResolver() {
    // utility class
  }

  /**
   * Applies the supported VML stroke attributes to the basic shape stroke data.
   *
   * <p>Attribute precedence: the final entry of the VML strokes list wins for every attribute
   * (dashstyle, joinstyle, endcap, miterlimit, linestyle).
   *
   * @param stroke stroke target
   * @param strokes parsed VML stroke definitions
   */
  static void apply( BasicStrokeData stroke, List<CTStroke> strokes ) {
    // Defaults: round joins and flat caps, also when the attributes are absent.
    stroke.setLineCap( BasicStroke.CAP_BUTT );
    stroke.setLineJoin( BasicStroke.JOIN_ROUND );
    // This is the default miter limit when the definition has no miterlimit; it only has an effect
    // once a miter join is selected.
    stroke.setMiterLimit( 8.0f );
    // "sng" is the single-line token, kept unless a linestyle attribute replaces it.
    stroke.setMultiLineStyle( "sng" );
    // A null or empty list keeps these defaults, and the line style is not touched at all.
    if( strokes == null || strokes.isEmpty() ) {
      return;
    }
    // Only the last element is read; earlier entries have no effect on any attribute.
    CTStroke definition = strokes.get( strokes.size() - 1 );
    // The dashstyle is passed even when it is absent, because applyDashStyle returns early on null
    // or blank and so keeps the stroke's existing line style.
    applyDashStyle( stroke, definition.getDashstyle() );
    if( definition.isSetJoinstyle() ) {
      String joinStyle = definition.getJoinstyle().toString();
      if( "round".equalsIgnoreCase( joinStyle ) ) {
        stroke.setLineJoin( BasicStroke.JOIN_ROUND );
      } else if( "bevel".equalsIgnoreCase( joinStyle ) ) {
        stroke.setLineJoin( BasicStroke.JOIN_BEVEL );
      } else {
        // Any value other than round or bevel, including "miter", selects miter joins.
        stroke.setLineJoin( BasicStroke.JOIN_MITER );
      }
    }
    if( definition.isSetEndcap() ) {
      String endCap = definition.getEndcap().toString();
      if( "round".equalsIgnoreCase( endCap ) ) {
        stroke.setLineCap( BasicStroke.CAP_ROUND );
      } else if( "flat".equalsIgnoreCase( endCap ) ) {
        stroke.setLineCap( BasicStroke.CAP_BUTT );
      } else {
        // Any value other than round or flat, for example "square", selects square caps.
        stroke.setLineCap( BasicStroke.CAP_SQUARE );
      }
    }
    if( definition.isSetMiterlimit() ) {
      // The value is converted with floatValue and stored without a range check.
      stroke.setMiterLimit( definition.getMiterlimit().floatValue() );
    }
    if( definition.isSetLinestyle() ) {
      applyMultiLineStyle( stroke, definition.getLinestyle().toString() );
    }
  }

  /**
   * Forces a dashed line style on the stroke.
   */
  static void applyForcedDash( BasicStrokeData stroke ) {
    // If apply later runs with a dashstyle present, its applyDashStyle call replaces this setting.
    stroke.setLineStyle( LineStyle.DASHED );
  }

  /**
   * Creates the style tokens used by the arrow marker renderer.
   */
  static HashMap<String, String> createLineEndParameters( List<CTStroke> strokes ) {
    // All six keys are always in the returned map; "head" stands for the start arrow and "tail"
    // for the end arrow.
    HashMap<String, String> parameters = new HashMap<>();
    parameters.put( "head_type", "none" );
    parameters.put( "tail_type", "none" );
    parameters.put( "head_w", "med" );
    parameters.put( "head_len", "med" );
    parameters.put( "tail_w", "med" );
    parameters.put( "tail_len", "med" );
    if( strokes == null || strokes.isEmpty() ) {
      return parameters;
    }
    // As in apply, only the last stroke definition is consulted.
    CTStroke definition = strokes.get( strokes.size() - 1 );
    if( definition.isSetStartarrow() ) {
      parameters.put( "head_type", mapArrowType( definition.getStartarrow().toString() ) );
    }
    if( definition.isSetEndarrow() ) {
      parameters.put( "tail_type", mapArrowType( definition.getEndarrow().toString() ) );
    }
    if( definition.isSetStartarrowwidth() ) {
      parameters.put( "head_w", mapArrowSize( definition.getStartarrowwidth().toString() ) );
    }
    if( definition.isSetStartarrowlength() ) {
      parameters.put( "head_len", mapArrowSize( definition.getStartarrowlength().toString() ) );
    }
    if( definition.isSetEndarrowwidth() ) {
      parameters.put( "tail_w", mapArrowSize( definition.getEndarrowwidth().toString() ) );
    }
    if( definition.isSetEndarrowlength() ) {
      parameters.put( "tail_len", mapArrowSize( definition.getEndarrowlength().toString() ) );
    }
    return parameters;
  }

  /**
   * Three VML names are renamed (block to triangle, classic to stealth, open to arrow); any other
   * value passes through lowercased, so "Oval" becomes "oval".
   */
  private static String mapArrowType( String arrowType ) {
    if( "block".equalsIgnoreCase( arrowType ) ) {
      return "triangle";
    }
    if( "classic".equalsIgnoreCase( arrowType ) ) {
      return "stealth";
    }
    if( "open".equalsIgnoreCase( arrowType ) ) {
      return "arrow";
    }
    return arrowType.toLowerCase( Locale.ROOT );
  }

  /**
   * Width and length share this mapping: narrow or short give "sm", wide or long give "lg", and
   * everything else, including "medium", gives "med".
   */
  private static String mapArrowSize( String arrowSize ) {
    if( "narrow".equalsIgnoreCase( arrowSize ) || "short".equalsIgnoreCase( arrowSize ) ) {
      return "sm";
    }
    if( "wide".equalsIgnoreCase( arrowSize ) || "long".equalsIgnoreCase( arrowSize ) ) {
      return "lg";
    }
    return "med";
  }

  /**
   * Translates the VML dashstyle presets and explicit numeric dash arrays into one of the relative
   * dash definitions supported by the shape renderer. Values that are neither a preset nor a valid
   * dash array fall back to solid.
   */
  private static void applyDashStyle( BasicStrokeData stroke, String dashStyle ) {
    // A blank value leaves whatever line style the stroke already had.
    if( dashStyle == null || dashStyle.trim().isEmpty() ) {
      return;
    }
    // The normalized form is used only for matching presets; the default branch receives the
    // original string.
    String normalized = dashStyle.trim().toLowerCase( Locale.ROOT );
    switch( normalized ) {
    case "solid" -> stroke.setLineStyle( LineStyle.SINGLE );
    // Several presets collapse onto one LineStyle, for example shortdot and dot both become
    // dotted, and longdashdotdot becomes the same DOTDOTDASH as shortdashdotdot.
    case "shortdot", "dot" -> stroke.setLineStyle( LineStyle.DOTTED );
    case "shortdash" -> stroke.setLineStyle( LineStyle.DASHEDSMALL );
    case "dash" -> stroke.setLineStyle( LineStyle.DASHED );
    case "longdash" -> stroke.setLineStyle( LineStyle.DASHLONG );
    case "shortdashdot", "dashdot" -> stroke.setLineStyle( LineStyle.DOTDASH );
    case "longdashdot" -> stroke.setLineStyle( LineStyle.DOTDASHLONG );
    case "shortdashdotdot", "longdashdotdot" -> stroke.setLineStyle( LineStyle.DOTDOTDASH );
    // Anything that is not a preset, such as "4 3 1 3", is treated as a numeric dash array.
    default -> applyCustomDashStyle( stroke, dashStyle );
    }
  }

  /**
   * Interprets a custom VML dash array using relative stroke widths.
   */
  private static void applyCustomDashStyle( BasicStrokeData stroke, String dashStyle ) {
    // Commas and whitespace, in any mix, separate values, so "4, 3 1" gives ["4", "3", "1"].
    String[] values = dashStyle.trim().split( "[,\\s]+" );
    // An odd trailing value is dropped: three values give valueCount 2, so "4 3 1" uses only 4 and
    // 3, and a single value gives 0, which means solid.
    int valueCount = values.length - values.length % 2;
    if( valueCount == 0 ) {
      stroke.setLineStyle( LineStyle.SINGLE );
      return;
    }
    float[] dashArray = new float[valueCount];
    try {
      boolean hasPositiveValue = false;
      for( int i = 0; i < valueCount; i++ ) {
        dashArray[i] = Float.parseFloat( values[i] );
        if( dashArray[i] < 0 ) {
          // Negative values are thrown into the same catch block so they share the solid fallback.
          throw new NumberFormatException( "Dash values must not be negative." );
        }
        hasPositiveValue |= dashArray[i] > 0;
      }
      // An all-zero array such as "0 0" is rejected, because it would describe no visible dash.
      if( !hasPositiveValue ) {
        throw new NumberFormatException( "At least one dash value must be positive." );
      }
      // For a valid array such as "4 3", the stroke gets SINGLE plus the relative array {4, 3}.
      stroke.setLineStyle( LineStyle.SINGLE );
      stroke.setRelativeDashArray( dashArray );
    } catch( NumberFormatException ex ) {
      // Any unparsable element, for example "4 x", logs the original string and falls back to
      // solid.
      Util.LOGGER.warn( "Invalid VML dashstyle '{}'. Solid stroke will be used.", dashStyle );
      stroke.setLineStyle( LineStyle.SINGLE );
    }
  }

  /**
   * Matching ignores case: thinThin becomes "dbl", thickBetweenThin becomes "tri", the two
   * asymmetric styles keep their names, and unknown values reset the style to "sng".
   */
  private static void applyMultiLineStyle( BasicStrokeData stroke, String lineStyle ) {
    if( "thinThin".equalsIgnoreCase( lineStyle ) ) {
      stroke.setMultiLineStyle( "dbl" );
    } else if( "thinThick".equalsIgnoreCase( lineStyle ) ) {
      stroke.setMultiLineStyle( "thinThick" );
    } else if( "thickThin".equalsIgnoreCase( lineStyle ) ) {
      stroke.setMultiLineStyle( "thickThin" );
    } else if( "thickBetweenThin".equalsIgnoreCase( lineStyle ) ) {
      stroke.setMultiLineStyle( "tri" );
    } else {
      stroke.setMultiLineStyle( "sng" );
    }
  }
}
