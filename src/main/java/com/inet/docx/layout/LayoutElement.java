package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Positionable;

import java.util.List;

/**
 * An element that takes part in the layout.
 */
public interface LayoutElement {

  /**
   * @return the minimum height which might required for KeepTogether
   */
  double getMinKeepTogetherHeight();

  /**
   * @return get the full height
   */
  double getHeight();

  /**
   * Collect all positioned elements.
   *
   * @param lst list to store the elements
   */
  void collectElements( List<Positionable> lst );

}
