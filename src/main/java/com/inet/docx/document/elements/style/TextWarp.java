package com.inet.docx.document.elements.style;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.drawingml.x2006.main.CTGeomGuide;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetTextShape;

/**
 * Preset text warp information from DrawingML.
 *
 * @param preset The source model preset name, for example {@code textNoShape}.
 * @param adjustments Raw formula adjustments by guide name, for example {@code adj -> val 0}.
 */
public record TextWarp(@Nonnull String preset, @Nonnull Map<String, String> adjustments)
{
  /** The no-warp text model. */
  public static final TextWarp NONE = new TextWarp( "textNoShape", Map.of() );

  /**
   * Create a text warp with an immutable copy of the adjustments.
   *
   * @param preset The source model preset name, for example {@code textNoShape}.
   * @param adjustments Raw formula adjustments by guide name, for example {@code adj -> val 0}.
   */
  public TextWarp
  {
    // Map.copyOf rejects null maps, keys and values with a NullPointerException. It does not keep
    // insertion order.
    adjustments = Map.copyOf( adjustments );
  }

  /**
   * Read text warp information from a source model.
   *
   * @param source The DrawingML text warp model.
   * @return Immutable warp information, never null.
   */
  static @Nonnull
  TextWarp read( @Nullable CTPresetTextShape source )
  {
    // Without a preset the shared NONE instance is returned.
    if( source == null || source.getPrst() == null )
    {
      return NONE;
    }
    Map<String, String> adjustments = new LinkedHashMap<>();
    if( source.getAvLst() != null )
    {
      for( CTGeomGuide guide : source.getAvLst().getGdList() )
      {
        // Guides with no name or formula are skipped so the copy never sees nulls. A later guide
        // with the same name replaces an earlier one.
        if( guide.getName() != null && guide.getFmla() != null )
        {
          adjustments.put( guide.getName(), guide.getFmla() );
        }
      }
    }
    return new TextWarp( source.getPrst().toString(), adjustments );
  }

  /**
   * Get the supported arch adjustment in radians.
   *
   * @return Arch angle as radians between 0 and 360 degree.
   */
  public double getArchAdjustment()
  {
    // A missing adj counts as "val 0". Only literal "val " formulas are evaluated; anything else
    // yields 0.
    String formula = adjustments.getOrDefault( "adj", "val 0" ).trim();
    if( !formula.startsWith( "val " ) )
    {
      return 0;
    }
    try
    {
      // substring(4) drops "val ". For example, "val 10800000" means 180 degrees, which is π
      // radians.
      double value = Double.parseDouble( formula.substring( 4 ).trim() );
      // NaN would pass through Math.clamp, and infinities would be clamped, so both yield 0
      // instead.
      if( !Double.isFinite( value ) )
      {
        return 0;
      }
      // the value is given in 60000ths of a degree
      return Math.toRadians( Math.clamp( value, 0, 21_599_999d ) / 60_000d );
    }
    catch( NumberFormatException ex )
    {
      return 0;
    }
  }
}
