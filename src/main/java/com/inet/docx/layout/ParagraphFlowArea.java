/*
 * An Area for paragraph flow that holds a fixed copy of anchor wrap exclusions and applies each,
 * in order, to a given line with its line reference.
 */
package com.inet.docx.layout;

import java.awt.Shape;
import java.awt.geom.Area;
import java.util.List;

final class ParagraphFlowArea extends Area
{

  private final List<AnchorWrapExclusion> exclusions;

  ParagraphFlowArea( Shape area, List<AnchorWrapExclusion> exclusions )
  {
    super( area );
    this.exclusions = List.copyOf( exclusions );
  }

  void applyExclusions( Area line, AnchorWrapExclusion.LineReference reference )
  {
    for( AnchorWrapExclusion exclusion : exclusions )
    {
      exclusion.applyTo( line, reference );
    }
  }
}
