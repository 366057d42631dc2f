package com.inet.docx.view.drawing.vml;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Colours a VML pattern bitmap: its dark pixels take the foreground colour, the others the
 * background colour.
 */
final class VmlPatternImageColorizer {

  private VmlPatternImageColorizer() {
  }

  /**
   * @param pattern the pattern bitmap
   * @param foreground the colour of the pattern, black when null
   * @param background the colour behind the pattern, white when null
   * @return a new image of the same size
   */
  static BufferedImage colorize( BufferedImage pattern, Color foreground, Color background ) {
    int fore = ( foreground != null ? foreground : Color.BLACK ).getRGB();
    int back = ( background != null ? background : Color.WHITE ).getRGB();
    BufferedImage result = new BufferedImage( pattern.getWidth(), pattern.getHeight(), BufferedImage.TYPE_INT_ARGB );
    for( int y = 0; y < pattern.getHeight(); y++ ) {
      for( int x = 0; x < pattern.getWidth(); x++ ) {
        int rgb = pattern.getRGB( x, y );
        int luminance = ( 299 * ( ( rgb >> 16 ) & 0xff ) + 587 * ( ( rgb >> 8 ) & 0xff ) + 114 * ( rgb & 0xff ) ) / 1000;
        result.setRGB( x, y, luminance < 128 ? fore : back );
      }
    }
    return result;
  }
}
