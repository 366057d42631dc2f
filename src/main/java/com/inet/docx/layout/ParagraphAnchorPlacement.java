/*
 * Places an anchored drawing fragment within a paragraph line and then positions the drawing on
 * the page. The fragment at the given index gets a line area and a text field taken from its own
 * existing text field, the new line bounds, the previous fragment's last sign, or the whole line,
 * depending on which checks pass. The drawing is then registered with the anchor manager, and its
 * page x and y are set from that text field. A false result means nothing was placed because the
 * next text does not fit the new line bounds.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.drawing.Anchor;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Resolves the line area used by anchored drawing fragments.
 */
final class ParagraphAnchorPlacement
{

  boolean place( List<FragmentInformation> fragmentInformation, int index, Area lineInLayout, Rectangle2D newlineBounds,
                 Rectangle2D textArea, AnchorManager anchorManager )
  {
    FragmentInformation fi = fragmentInformation.get( index );
    double nextWidth = 0;
    if( fi.getTextField() != null )
    {
      // drawing is placed in a text area
      fi.setLine( lineInLayout );
    }
    else if( index > 0 )
    {
      FragmentInformation prevFi = fragmentInformation.get( index - 1 );
      // use the next valid text width
      while( index + 1 < fragmentInformation.size() )
      {
        index++;
        FragmentInformation fi2 = fragmentInformation.get( index );
        if( !fi2.isAnchor() && !fi2.getText().trim().isEmpty() )
        {
          nextWidth = fi2.getWidth();
          break;
        }
      }
      // Placement is refused when the new line bounds are narrower than that next text and the
      // previous fragment already sits at the same y as those bounds.
      if( newlineBounds != null && newlineBounds.getWidth() < nextWidth && prevFi.getTextField() != null && prevFi.getTextField().getY() == newlineBounds.getY() )
      {
        return false;
      }
      // previous fragment is not placed on the current line
      if( newlineBounds != null && ( prevFi.getTextField() == null || prevFi.getTextField().getY() != lineInLayout.getBounds2D().getY() ) )
      {
        fi.setLine( lineInLayout );
        fi.setTextField( newlineBounds );
      }
      else if( prevFi.getTextField() != null )
      {
        fi.setLine( prevFi.getLine() );
        Rectangle2D prevTextField = prevFi.getTextField().getBounds2D();
        double prevWidth = prevFi.getWidth();
        double prevLastWidth = prevFi.getLastSignWidth();
        // The drawing sits on the previous fragment's last sign. Example: a previous field at
        // x=100 with width 60 and last sign width 8 gives a field at x=152 that is 8 wide.
        fi.setTextField( new Rectangle2D.Double( prevTextField.getX() + prevWidth - prevLastWidth, prevTextField.getY(), prevLastWidth,
            prevTextField.getHeight() ) );
      }
      else
      {
        fi.setLine( lineInLayout );
        fi.setTextField( lineInLayout.getBounds2D() );
      }
    }
    else
    {
      fi.setLine( lineInLayout );
      if( newlineBounds == null )
      {
        fi.setTextField( lineInLayout.getBounds2D() );
      }
      else
      {
        fi.setTextField( newlineBounds.getBounds2D() );
      }
    }
    boolean addBlankText = true;
    Drawing drawing = (Drawing)fi.getParent();
    if( anchorManager != null )
    {
      // The manager's answer decides whether the page position is set; without a manager it is
      // always set.
      addBlankText = anchorManager.addAnchoredElement( drawing );
    }
    if( addBlankText )
    {
      Rectangle2D bounds = fi.getTextField();
      drawing.setPageX( getHorizontalReferencePosition( drawing, bounds, textArea ) );
      drawing.setPageY( bounds.getY() );
    }
    return true;
  }

  /**
   * Only text-relative horizontal anchors aligned left or right snap to the text area edges; every
   * other case keeps the fragment's own x.
   */
  private double getHorizontalReferencePosition( Drawing drawing, Rectangle2D bounds, Rectangle2D textArea )
  {
    Anchor anchorHorizontal = drawing.getAnchorHorizontal();
    if( anchorHorizontal == null || anchorHorizontal.getReferencePosition() != Anchor.Reference.text )
    {
      return bounds.getX();
    }
    if( anchorHorizontal.getAlign() == Anchor.Align.left )
    {
      return textArea.getX();
    }
    if( anchorHorizontal.getAlign() == Anchor.Align.right )
    {
      return textArea.getMaxX();
    }
    return bounds.getX();
  }
}
