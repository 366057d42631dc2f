/*
 * Border settings for a VML shape in Word documents, kept per side with a type, width, shadow flag
 * and colour. A definition is built either from border child elements in the Word namespace, with
 * colours from office-namespace attributes on the shape (read), or from a flat key map
 * (fromStyle). toStyle writes that same key map back. merge lays direct settings over inherited
 * ones side by side. addBorders turns each stored side into stroke components through
 * createComponents, shades their paint and adds one VmlEdgeStrokeShape per component to the
 * drawing content.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.SimpleShape;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.xmlbeans.XmlTokenSource;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Word-specific VML border definition.
 */
final class VmlWordBorderDefinition {

  /**
   * Only child elements in this namespace are taken as border elements.
   */
  private static final String WORD_VML_NAMESPACE = "urn:schemas-microsoft-com:office:word";

  /**
   * Border colours are attributes in this namespace on the shape element itself, not on the border
   * elements.
   */
  private static final String OFFICE_NAMESPACE = "urn:schemas-microsoft-com:office:office";

  /**
   * Raw widths are clamped to 2..96, so after the division by 8 in addBorders a stroke is 0.25 to
   * 12 wide.
   */
  private static final int MINIMUM_WIDTH = 2;

  private static final int MAXIMUM_WIDTH = 96;

  private static final int DEFAULT_WIDTH = MINIMUM_WIDTH;

  /**
   * Holds only the sides that were given; a missing side draws nothing. EnumMap iterates in the
   * order TOP, RIGHT, BOTTOM, LEFT.
   */
  private final EnumMap<Side, Border> borders;

  /**
   * elementName is matched against the local name of a Word-namespace child element.
   * colorAttribute names the office-namespace attribute on the shape.
   */
  enum Side {
    TOP("bordertop", "bordertopcolor"),
    RIGHT("borderright", "borderrightcolor"),
    BOTTOM("borderbottom", "borderbottomcolor"),
    LEFT("borderleft", "borderleftcolor");

    private final String elementName;

    private final String colorAttribute;

    Side( String elementName, String colorAttribute ) {
      this.elementName = elementName;
      this.colorAttribute = colorAttribute;
    }
  }

  /**
   * shade() multiplies RGB by 1.45 for LIGHT and 0.55 for DARK and leaves NORMAL unchanged.
   */
  private enum Shade {
    LIGHT, NORMAL, DARK
  }

  /**
   * Parsed values for one side. A blank type becomes "single", the width is clamped, the shadow is
   * true only for "t" or "true", and the colour stays an unparsed string that may be null.
   */
  private static final class Border {

    private final String type;

    private final int width;

    private final boolean shadow;

    private final String color;

    private Border( @Nullable String type, @Nullable String width, @Nullable String shadow, @Nullable String color ) {
      this.type = valueOrDefault( type, "single" );
      this.width = parseWidth( width );
      this.shadow = parseBoolean( shadow );
      this.color = color;
    }
  }

  /**
   * One stroke of a border: offset and width are measured in the same units as the border width
   * divided by 8.
   */
  private static final class Component {

    private final double offset;

    private final double width;

    private final LineStyle lineStyle;

    private final Shade shade;

    private final boolean wave;

    private Component( double offset, double width, LineStyle lineStyle, Shade shade, boolean wave ) {
      this.offset = offset;
      this.width = width;
      this.lineStyle = lineStyle;
      this.shade = shade;
      this.wave = wave;
    }
  }

  private VmlWordBorderDefinition( EnumMap<Side, Border> borders ) {
    this.borders = borders;
  }

  /**
   * Only direct children of the shape are scanned. If a side's element appears twice, the later
   * one wins. Returns null when no border element exists. A side gets a Border only if it has an
   * element, even when its colour attribute is set.
   */
  static @Nullable VmlWordBorderDefinition read( XmlTokenSource xml ) {
    EnumMap<Side, Node> borderNodes = new EnumMap<>( Side.class );
    Node shapeNode = xml.getDomNode();
    for( Node child = shapeNode.getFirstChild(); child != null; child = child.getNextSibling() ) {
      if( child.getNodeType() != Node.ELEMENT_NODE || !WORD_VML_NAMESPACE.equals( child.getNamespaceURI() ) )
        continue;
      for( Side side : Side.values() ) {
        if( side.elementName.equals( child.getLocalName() ) )
          borderNodes.put( side, child );
      }
    }
    if( borderNodes.isEmpty() )
      return null;

    NamedNodeMap shapeAttributes = shapeNode.getAttributes();
    EnumMap<Side, Border> result = new EnumMap<>( Side.class );
    for( Side side : Side.values() ) {
      Node element = borderNodes.get( side );
      if( element == null )
        continue;
      NamedNodeMap attributes = element.getAttributes();
      result.put( side, new Border( getAttribute( attributes, "type" ), getAttribute( attributes, "width" ),
          getAttribute( attributes, "shadow" ), getNamespacedAttribute( shapeAttributes, OFFICE_NAMESPACE, side.colorAttribute ) ) );
    }
    return new VmlWordBorderDefinition( result );
  }

  /**
   * Keys take the form "top.type", "top.width" and so on. A side is included only when its type
   * key exists; the other keys may be missing, which gives the defaults.
   */
  static @Nullable VmlWordBorderDefinition fromStyle( Map<String, String> style ) {
    EnumMap<Side, Border> result = new EnumMap<>( Side.class );
    for( Side side : Side.values() ) {
      String prefix = side.name().toLowerCase( Locale.ROOT ) + ".";
      if( !style.containsKey( prefix + "type" ) )
        continue;
      result.put( side, new Border( style.get( prefix + "type" ), style.get( prefix + "width" ),
          style.get( prefix + "shadow" ), style.get( prefix + "color" ) ) );
    }
    return result.isEmpty() ? null : new VmlWordBorderDefinition( result );
  }

  /**
   * If either argument is null, the other is returned as the same object. Otherwise each side in
   * direct replaces that side in inherited, and sides found only in inherited are kept.
   */
  static @Nullable VmlWordBorderDefinition merge( @Nullable VmlWordBorderDefinition direct,
                                                  @Nullable VmlWordBorderDefinition inherited ) {
    if( direct == null )
      return inherited;
    if( inherited == null )
      return direct;

    EnumMap<Side, Border> result = new EnumMap<>( inherited.borders );
    result.putAll( direct.borders );
    return new VmlWordBorderDefinition( result );
  }

  /**
   * The reverse of fromStyle. The width is written as the clamped integer, so a round trip
   * normalises "200" to "96". The colour key is left out when there is no colour. The result is
   * unmodifiable.
   */
  Map<String, String> toStyle() {
    HashMap<String, String> result = new HashMap<>();
    for( Map.Entry<Side, Border> entry : borders.entrySet() ) {
      String prefix = entry.getKey().name().toLowerCase( Locale.ROOT ) + ".";
      Border border = entry.getValue();
      result.put( prefix + "type", border.type );
      result.put( prefix + "width", Integer.toString( border.width ) );
      result.put( prefix + "shadow", Boolean.toString( border.shadow ) );
      if( border.color != null )
        result.put( prefix + "color", border.color );
    }
    return Map.copyOf( result );
  }

  void addBorders( DrawingContent content, SimpleShape shape, @Nullable Paint fallbackPaint,
                   SimpleShape.@Nullable GeometryTransform geometryTransform ) {
    for( Side side : Side.values() ) {
      Border border = borders.get( side );
      if( border == null )
        continue;
      // Raw width divided by 8, e.g. 12 gives 1.5.
      double width = border.width / 8.0;
      List<Component> components = createComponents( border.type, width );
      Paint paint = resolvePaint( border.color, fallbackPaint );
      // A "none" type produces no components, so that side is skipped.
      if( components.isEmpty() || paint == null )
        continue;
      // With a shadow, every component is shifted by the stroke width in x and y. The right and
      // bottom sides also draw an unshifted copy first, so the shifted copy shows as an offset
      // second line; top and left get only the shifted copy.
      double shadowOffset = border.shadow ? width : 0;
      if( border.shadow && (side == Side.RIGHT || side == Side.BOTTOM) )
        addComponents( content, shape, side, components, paint, 0, 0, geometryTransform );
      addComponents( content, shape, side, components, paint, shadowOffset, shadowOffset, geometryTransform );
    }
  }

  private static void addComponents( DrawingContent content, SimpleShape shape, Side side, List<Component> components,
                                     Paint paint, double translationX, double translationY,
                                     SimpleShape.@Nullable GeometryTransform geometryTransform ) {
    for( Component component : components ) {
      VmlEdgeStrokeShape border = new VmlEdgeStrokeShape( shape, side, component.offset, translationX, translationY,
          component.width, component.lineStyle, shade( paint, component.shade ), component.wave );
      border.setGeometryTransform( geometryTransform );
      content.addElement( border );
    }
  }

  /**
   * Type names are compared case-insensitively. Any type not matched, including "single", falls
   * through to one solid line. "hairline" caps the width at 0.25 and "thick" doubles it. The
   * prefix tests let suffixed names such as "thinthicksmallgap" reach the compound builders.
   */
  private static List<Component> createComponents( String type, double width ) {
    String value = type.toLowerCase( Locale.ROOT );
    if( "none".equals( value ) )
      return List.of();
    if( "double".equals( value ) )
      return equalLines( width, 2, 1, LineStyle.SINGLE, false );
    if( "triple".equals( value ) )
      return equalLines( width, 3, 1, LineStyle.SINGLE, false );
    if( "wave".equals( value ) )
      return singleLine( width, LineStyle.SINGLE, true );
    if( "doublewave".equals( value ) )
      return equalLines( width, 2, 1, LineStyle.SINGLE, true );
    if( value.startsWith( "thinthick" ) )
      return compoundLines( width, value, false );
    if( value.startsWith( "thickthin" ) )
      return compoundLines( width, value, true );
    if( value.startsWith( "thickbetweenthin" ) )
      return threeCompoundLines( width, value );
    if( "threedemboss".equals( value ) )
      return stagedLines( width, false );
    if( "threedengrave".equals( value ) )
      return stagedLines( width, true );
    if( "htmloutset".equals( value ) )
      return beveledLines( width, false );
    if( "htmlinset".equals( value ) )
      return beveledLines( width, true );
    if( "dot".equals( value ) )
      return singleLine( width, LineStyle.DOTTED, false );
    if( "dash".equals( value ) )
      return singleLine( width, LineStyle.DASHED, false );
    if( "dotdash".equals( value ) || "dashdotstroked".equals( value ) )
      return singleLine( width, LineStyle.DOTDASH, false );
    if( "dashdotdot".equals( value ) )
      return singleLine( width, LineStyle.DOTDOTDASH, false );
    if( "dashedsmall".equals( value ) )
      return singleLine( width, LineStyle.DASHEDSMALL, false );
    if( "hairline".equals( value ) )
      width = Math.min( 0.25, width );
    if( "thick".equals( value ) )
      width *= 2;
    return singleLine( width, LineStyle.SINGLE, false );
  }

  private static List<Component> singleLine( double width, LineStyle lineStyle, boolean wave ) {
    return List.of( new Component( 0, width, lineStyle, Shade.NORMAL, wave ) );
  }

  /**
   * Splits the width into count equal lines with gaps of gapFactor line widths between them. For
   * width 1.5, count 2 and gap 1: part is 1.5/3 = 0.5, with offsets 0 and 1.0.
   */
  private static List<Component> equalLines( double width, int count, double gapFactor, LineStyle lineStyle,
                                             boolean wave ) {
    double part = width / (count + (count - 1) * gapFactor);
    ArrayList<Component> result = new ArrayList<>( count );
    for( int index = 0; index < count; ++index )
      result.add( new Component( index * part * (1 + gapFactor), part, lineStyle, Shade.NORMAL, wave ) );
    return result;
  }

  /**
   * Thin line = 1 unit, thick line = 2 units, gap = gapUnits; the total is 3+gap units. For width
   * 1.5 with a small gap (0.5): unit ≈ 0.429, the first line is at 0, the second 0.857-wide line
   * is at ≈ 0.643.
   */
  private static List<Component> compoundLines( double width, String value, boolean thickFirst ) {
    double gap = gapUnits( value );
    double unit = width / (3 + gap);
    double first = thickFirst ? unit * 2 : unit;
    double second = thickFirst ? unit : unit * 2;
    return List.of( new Component( 0, first, LineStyle.SINGLE, Shade.NORMAL, false ),
        new Component( first + unit * gap, second, LineStyle.SINGLE, Shade.NORMAL, false ) );
  }

  /**
   * Thin, thick, thin with two gaps: 4+2·gap units. For width 2 and gap 1: unit = 1/3, offsets 0,
   * 2/3 and 5/3, and the last line ends at 2.
   */
  private static List<Component> threeCompoundLines( double width, String value ) {
    double gap = gapUnits( value );
    double unit = width / (4 + gap * 2);
    return List.of( new Component( 0, unit, LineStyle.SINGLE, Shade.NORMAL, false ),
        new Component( unit + unit * gap, unit * 2, LineStyle.SINGLE, Shade.NORMAL, false ),
        new Component( unit * 3 + unit * gap * 2, unit, LineStyle.SINGLE, Shade.NORMAL, false ) );
  }

  /**
   * Three equal parts: emboss goes light, normal, dark from the edge inward, and engrave reverses
   * that.
   */
  private static List<Component> stagedLines( double width, boolean engrave ) {
    double part = width / 3;
    Shade first = engrave ? Shade.DARK : Shade.LIGHT;
    Shade last = engrave ? Shade.LIGHT : Shade.DARK;
    return List.of( new Component( 0, part, LineStyle.SINGLE, first, false ),
        new Component( part, part, LineStyle.SINGLE, Shade.NORMAL, false ),
        new Component( part * 2, part, LineStyle.SINGLE, last, false ) );
  }

  /**
   * Two equal halves: outset is light then dark, and inset is dark then light.
   */
  private static List<Component> beveledLines( double width, boolean inset ) {
    double part = width / 2;
    Shade first = inset ? Shade.DARK : Shade.LIGHT;
    Shade second = inset ? Shade.LIGHT : Shade.DARK;
    return List.of( new Component( 0, part, LineStyle.SINGLE, first, false ),
        new Component( part, part, LineStyle.SINGLE, second, false ) );
  }

  /**
   * A "small" suffix gives 0.5 units, "large" gives 2, and any other suffix gives 1.
   */
  private static double gapUnits( String value ) {
    return value.endsWith( "small" ) ? 0.5 : value.endsWith( "large" ) ? 2 : 1;
  }

  /**
   * Uses the border colour when DrawingFactory can parse it. Otherwise it uses the fallback paint,
   * and black when there is none.
   */
  private static Paint resolvePaint( @Nullable String value, @Nullable Paint fallback ) {
    Color result = DrawingFactory.getColor( value, null );
    if( result != null )
      return result;
    return fallback == null ? Color.BLACK : fallback;
  }

  /**
   * Only plain Colors are shaded; other paints pass through unchanged. Channels are capped at 255
   * and alpha is kept: red 200 becomes 255 (LIGHT, 290 capped) or 110 (DARK).
   */
  private static Paint shade( Paint paint, Shade shade ) {
    if( !(paint instanceof Color color) || shade == Shade.NORMAL )
      return paint;
    double factor = shade == Shade.LIGHT ? 1.45 : 0.55;
    return new Color( (int)Math.min( 255, color.getRed() * factor ), (int)Math.min( 255, color.getGreen() * factor ),
        (int)Math.min( 255, color.getBlue() * factor ), color.getAlpha() );
  }

  /**
   * A blank or non-integer value gives 2. Other values are clamped: "200" → 96, "1" → 2, "-5" → 2.
   */
  private static int parseWidth( @Nullable String value ) {
    if( value == null || value.trim().isEmpty() )
      return DEFAULT_WIDTH;
    try {
      return Math.max( MINIMUM_WIDTH, Math.min( MAXIMUM_WIDTH, Integer.parseInt( value.trim() ) ) );
    } catch( NumberFormatException e ) {
      return DEFAULT_WIDTH;
    }
  }

  /**
   * Case-insensitive "t" or "true" only; null and any other text give false.
   */
  private static boolean parseBoolean( @Nullable String value ) {
    return "t".equalsIgnoreCase( value ) || "true".equalsIgnoreCase( value );
  }

  private static @Nullable String getAttribute( NamedNodeMap attributes, String name ) {
    Node item = attributes.getNamedItem( name );
    return item == null ? null : item.getNodeValue();
  }

  private static @Nullable String getNamespacedAttribute( NamedNodeMap attributes, String namespace, String name ) {
    Node item = attributes.getNamedItemNS( namespace, name );
    return item == null ? null : item.getNodeValue();
  }

  /**
   * Non-blank values are returned trimmed.
   */
  private static String valueOrDefault( @Nullable String value, String defaultValue ) {
    return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
  }
}
