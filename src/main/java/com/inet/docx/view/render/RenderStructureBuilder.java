/*
 * Groups elements into named RenderContainer entries and hands each element to the shared
 * RenderTraversalCollector for conversion. The collect methods append the new container to the
 * caller's list even when the element list is empty, and they return it so the caller can adjust
 * it, for example by setting a clip. collectPositionable skips grouping and adds results straight
 * to the caller's list.
 */
package com.inet.docx.view.render;

import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.drawing.DrawingElement;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates grouped render structures for positionables and drawing elements.
 */
final class RenderStructureBuilder {

  private final RenderTraversalCollector traversalCollector;

  RenderStructureBuilder( RenderTraversalCollector traversalCollector ) {
    this.traversalCollector = traversalCollector;
  }

  /**
   * Each positionable is converted into the container's own list rather than into elementList, so
   * its render objects are grouped under structureName.
   */
  RenderContainer collectPositionables( RenderPage renderPage, ArrayList<RenderBaseObject> elementList, List<Positionable> elements, String structureName, AffineTransform transformation ) {
    ArrayList<RenderBaseObject> renderList = new ArrayList<>();
    RenderContainer container = new RenderContainer( renderList, structureName );
    elementList.add( container );
    for( Positionable positionable : elements ) {
      traversalCollector.collectPositionable( renderPage, positionable, renderList, transformation );
    }
    return container;
  }

  /**
   * Unlike collectPositionables, this creates no container, so the converted objects go straight
   * into elementList.
   */
  void collectPositionable( RenderPage renderPage, Positionable positionable, ArrayList<RenderBaseObject> elementList, AffineTransform transformation ) {
    traversalCollector.collectPositionable( renderPage, positionable, elementList, transformation );
  }

  /**
   * Mirrors collectPositionables for drawing elements, using the collector's drawing-element
   * conversion instead.
   */
  RenderContainer collectDrawingElements( RenderPage renderPage, ArrayList<RenderBaseObject> elementList, List<DrawingElement> elements, String structureName, AffineTransform transformation ) {
    ArrayList<RenderBaseObject> renderList = new ArrayList<>();
    RenderContainer container = new RenderContainer( renderList, structureName );
    elementList.add( container );
    for( DrawingElement drawingElement : elements ) {
      traversalCollector.collectDrawingElement( renderPage, drawingElement, renderList, transformation );
    }
    return container;
  }
}
