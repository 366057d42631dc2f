/*
 * Holds one straight line: its LineProperties and its start and end points, stored exactly as
 * passed, without copying or checking them.
 */
package com.inet.docx.document.elements.subelements.drawing;

import com.inet.docx.document.elements.style.LineProperties;

import java.awt.geom.Point2D;

public class SimpleLine
{
    private LineProperties lineProp;

    private Point2D startPoint;

    private Point2D endPoint;

    public SimpleLine( LineProperties lineProp, Point2D startPoint, Point2D endPoint )
    {
        this.lineProp = lineProp;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    /**
     * Get the line property.
     * 
     * @return the line property.
     */
    public LineProperties getLineProperty()
    {
        return lineProp;
    }

    public Point2D getStartPoint()
    {
        return startPoint;
    }

    public Point2D getEndPoint()
    {
        return endPoint;
    }
}
