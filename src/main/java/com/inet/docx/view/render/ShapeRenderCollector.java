/*
 * Converts drawing-model objects (shape groups, text boxes, simple shapes, VML text paths and
 * pictures) into render objects and appends them to a caller-supplied element list. Each element's
 * own transformation is combined with the incoming page or parent transform through
 * preConcatenate, so the element's mapping runs first and the outer one second. Text box content
 * goes through one transform that is adjusted by a fixed chain of fit, direction, horizontal
 * centering, rotation and vertical anchoring before the structure builder collects it. Linked text
 * boxes only reserve an empty clipped container at first; finishLinkedTextBoxes must run later to
 * resolve their shared content and fill those containers. Fill and stroke paints come from the
 * paint normalizer, and horizontal rules are widened to the page margins and get extra shading
 * bands.
 */
package com.inet.docx.view.render;

import com.inet.cache.image.SerializableImage;
import com.inet.docx.document.elements.style.ShapeBodyProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Drawing;
import com.inet.docx.document.elements.subelements.Positionable;
import com.inet.docx.document.elements.subelements.drawing.TextBoxShape;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderPage;
import com.inet.docx.view.drawing.BasicStrokeData;
import com.inet.docx.view.drawing.DrawingElement;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.drawing.PictureElement;
import com.inet.docx.view.drawing.ShapeGroup;
import com.inet.docx.view.drawing.SimpleShape;
import com.inet.docx.view.drawing.vml.VmlTextPathRenderer;
import com.inet.docx.view.drawing.vml.VmlTextPathShape;
import com.inet.docx.view.paragraph.ParagraphRow;
import com.inet.docx.view.paragraph.RowTextPiece;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small shape-local render roles that do not need DOCX parsing or document
 * ownership.
 */
final class ShapeRenderCollector {

	/**
	 * Recursion target for nested drawing elements and positionables; text box content and group
	 * children are passed back to it with the combined transform.
	 */
	private final RenderStructureBuilder structureBuilder;
	private final RenderPaintNormalizer paintNormalizer;
    /**
     * Linked text boxes waiting for content, filled by collectTextBox and drained by
     * finishLinkedTextBoxes; the LinkedHashMap keeps insertion order, so each batch reaches
     * resolveLinkedContent in the order the boxes were collected.
     */
    private final Map<TextBoxShape.PreparedContent, PendingLinkedTextBox> pendingLinkedTextBoxes = new LinkedHashMap<>();

	ShapeRenderCollector( RenderStructureBuilder structureBuilder, RenderPaintNormalizer paintNormalizer ) {
		this.structureBuilder = structureBuilder;
		this.paintNormalizer = paintNormalizer;
	}

	/**
	 * Builds the group's transformation from its position and size in points, then puts the outer
	 * transform after it. Children are collected with this combined transform, so the transforms
	 * of nested groups compound level by level.
	 */
	void collectShapeGroup( RenderPage renderPage, ShapeGroup shapeGroup, ArrayList<RenderBaseObject> elementList, AffineTransform transform ) {
		AffineTransform at = shapeGroup.getTransformation( Util.convertTwipsToPoint( shapeGroup.getPosition().getX() ),
				Util.convertTwipsToPoint( shapeGroup.getPosition().getY() ), Util.convertTwipsToPoint( shapeGroup.getWidth() ),
				Util.convertTwipsToPoint( shapeGroup.getHeight() ) );
		at.preConcatenate( transform );
		structureBuilder.collectDrawingElements( renderPage, elementList, shapeGroup.getElements(), "shapegroup", at );
	}

	/**
	 * Draws the box's frame shape and paragraph frame borders first so they sit beneath the text,
	 * then positions and clips the content. Linked boxes stop after reserving their content
	 * container.
	 */
	void collectTextBox( RenderPage renderPage, TextBoxShape textBoxShape, ArrayList<RenderBaseObject> elementList, AffineTransform transform ) {
		// Content is prepared against the current page, and the result decides between the linked
		// path and the direct path below.
		TextBoxShape.PreparedContent prepared = textBoxShape.prepareContent( renderPage );
		List<Positionable> elements = prepared.getElements();
		AffineTransform at = textBoxShape.getTransformation( Util.convertTwipsToPoint( textBoxShape.getPosition().getX() ),
				Util.convertTwipsToPoint( textBoxShape.getPosition().getY() ), Util.convertTwipsToPoint( textBoxShape.getWidth() ),
				Util.convertTwipsToPoint( textBoxShape.getHeight() ), textBoxShape.getRotation() );
		at.preConcatenate( transform );

		// Receives the outer transform rather than at, because collectSimpleShape applies the
		// simple shape's own transformation itself.
		collectSimpleShape( renderPage, textBoxShape.getSimShape(), elementList, transform );
		collectParagraphFrameBorders( renderPage, textBoxShape, elementList, transform );

		SimpleShape simpleShape = textBoxShape.getSimShape();
		// The clip comes from the simple shape's transformation, including its rotation, so the
		// text is cut to the drawn outline and not to the adjusted content transform.
		AffineTransform shapeTransformation = simpleShape.getTransformation( Util.convertTwipsToPoint( simpleShape.getPosition().getX() ),
				Util.convertTwipsToPoint( simpleShape.getPosition().getY() ), Util.convertTwipsToPoint( simpleShape.getWidth() ),
				Util.convertTwipsToPoint( simpleShape.getHeight() ), simpleShape.getRotation() );
		shapeTransformation.preConcatenate( transform );

		Shape textClip = shapeTransformation.createTransformedShape( textBoxShape.getTextClipShape() );
		// The container goes into elementList now so that it keeps its place in drawing order. Its
		// list stays empty until finishLinkedTextBoxes renders the resolved content into it. The
		// alignment adjustments wait until then because they depend on that resolved element list.
		if( prepared.isLinked() ) {
			ArrayList<RenderBaseObject> contentElements = new ArrayList<>();
			RenderContainer linkedContentContainer = new RenderContainer( contentElements, "textboxconent" );
			linkedContentContainer.setClip( textClip );
			elementList.add( linkedContentContainer );
			pendingLinkedTextBoxes.put( prepared, new PendingLinkedTextBox( renderPage, textBoxShape, contentElements, at ) );
			return;
		}

		// Copied before any adjustment, so the warp below works from the plain box transform and
		// not from the fitted or anchored one.
		AffineTransform fontScaleAt = new AffineTransform( at );
		// Each call right-multiplies at, so the step called last acts on content coordinates
		// first. Content is therefore anchored vertically inside the unrotated box, then rotated
		// about the box centre, then shifted horizontally or fitted. Reordering these calls
		// changes where rotated text lands.
		applyTextFit( at, textBoxShape, elements );
		applyTextDirection( at, textBoxShape, elements );
		applyTextHorizontalAnchor( at, textBoxShape, elements );
		applyTextRotation( at, textBoxShape );
		applyTextAnchor( at, textBoxShape, elements );
		// East Asian vertical text (eaVert) takes the column layout path. Every other setting,
		// including missing content properties, uses ordinary positionable collection.
		RenderContainer contentContainer = textBoxShape.getContentProperties() != null
				&& textBoxShape.getContentProperties().getVerticalText() == ShapeBodyProperties.VerticalText.eaVert
						? collectVerticalIdeographicText( renderPage, textBoxShape, elements, elementList, at )
						: structureBuilder.collectPositionables( renderPage, elementList, elements, "textboxconent", at );
		// The clip is set on the returned container after collection, so it applies to everything
		// collected into it.
		contentContainer.setClip( textClip );
		if( textBoxShape.getContentProperties() != null ) {
			// The warp needs the box size in points and the unadjusted transform. Without content
			// properties there is no warp setting, so the step is skipped.
			TextArchDownWarp.apply( contentContainer, textBoxShape.getContentProperties().getTextWarp(), fontScaleAt,
					Util.convertTwipsToPoint( textBoxShape.getWidth() ), Util.convertTwipsToPoint( textBoxShape.getHeight() ) );
		}
	}

	/**
	 * Grows the box outward by the spacing of each printable side, in twips, before converting to
	 * points. For example, a top space of 100 moves y up by 100 and adds 100 to height, while a
	 * bottom space of 100 only adds 100 to height.
	 */
	private void collectParagraphFrameBorders( RenderPage renderPage, TextBoxShape textBoxShape,
			ArrayList<RenderBaseObject> elementList, AffineTransform transform ) {
		BorderLines borders = textBoxShape.getParagraphFrameBorders();
		// With no printable side nothing is drawn, so the expansion work is skipped.
		if( !DrawingFactory.hasAnyPrintableSide( borders ) ) {
			return;
		}

		double x = textBoxShape.getPosition().getX();
		double y = textBoxShape.getPosition().getY();
		double width = textBoxShape.getWidth();
		double height = textBoxShape.getHeight();
		if( DrawingFactory.isPrintable( borders.getTopLine() ) ) {
			y -= borders.getTopLine().getSpace();
			height += borders.getTopLine().getSpace();
		}
		if( DrawingFactory.isPrintable( borders.getBottomLine() ) ) {
			height += borders.getBottomLine().getSpace();
		}
		if( DrawingFactory.isPrintable( borders.getLeftLine() ) ) {
			x -= borders.getLeftLine().getSpace();
			width += borders.getLeftLine().getSpace();
		}
		if( DrawingFactory.isPrintable( borders.getRightLine() ) ) {
			width += borders.getRightLine().getSpace();
		}
		Rectangle2D bounds = new Rectangle2D.Double( Util.convertTwipsToPoint( x ), Util.convertTwipsToPoint( y ),
				Util.convertTwipsToPoint( width ), Util.convertTwipsToPoint( height ) );
		Drawing borderDrawing = DrawingFactory.createBorderLinesDrawing( borders, bounds );
		// The factory can yield no drawing, or a drawing without content; in both cases no border
		// objects are added.
		if( borderDrawing == null ) {
			return;
		}
		DrawingElement borderContent = borderDrawing.getContent();
		if( borderContent != null ) {
			structureBuilder.collectDrawingElements( renderPage, elementList, Collections.singletonList( borderContent ),
					"paragraphframeborder", transform );
		}
	}

    /**
     * Runs the same adjustment chain as the direct path in collectTextBox, but on the resolved
     * linked elements. It works on a fresh copy of the stored transform, so the pending entry is
     * never mutated. Output goes into pending.renderObjects, the list already wrapped by the
     * clipped container, which fills that container in place.
     */
    private void renderLinkedTextBoxContent( PendingLinkedTextBox pending, List<Positionable> elements ) {
        AffineTransform at = new AffineTransform( pending.transformation );
        TextBoxShape textBoxShape = pending.textBoxShape;
        applyTextFit( at, textBoxShape, elements );
        applyTextDirection( at, textBoxShape, elements );
        applyTextHorizontalAnchor( at, textBoxShape, elements );
        applyTextRotation( at, textBoxShape );
        applyTextAnchor( at, textBoxShape, elements );
        if( textBoxShape.getContentProperties() != null
                && textBoxShape.getContentProperties().getVerticalText() == ShapeBodyProperties.VerticalText.eaVert ) {
            collectVerticalIdeographicText( pending.renderPage, textBoxShape, elements, pending.renderObjects, at );
        } else {
            structureBuilder.collectPositionables( pending.renderPage, pending.renderObjects, elements, "textboxconent", at );
        }
    }

    /**
     * Drains pending boxes in batches until none remain. Each batch is snapshotted and the map
     * cleared before rendering. Any text box registered while a batch is being rendered, for
     * example one reached through collectPositionables, lands in the emptied map and is handled in
     * the next pass. Call this after collecting the text boxes whose links should be resolved
     * together.
     */
    void finishLinkedTextBoxes() {
        while( !pendingLinkedTextBoxes.isEmpty() ) {
            Map<TextBoxShape.PreparedContent, PendingLinkedTextBox> batch = new LinkedHashMap<>( pendingLinkedTextBoxes );
            pendingLinkedTextBoxes.clear();
            Map<TextBoxShape.PreparedContent, List<Positionable>> layouts = TextBoxShape.resolveLinkedContent( new ArrayList<>( batch.keySet() ) );
            for( Map.Entry<TextBoxShape.PreparedContent, List<Positionable>> entry : layouts.entrySet() ) {
                renderLinkedTextBoxContent( batch.get( entry.getKey() ), entry.getValue() );
            }
        }
    }

	/**
	 * Lays text out in columns that run from the right margin leftward, each filling from top to
	 * bottom. The container is added to elementList at once and also returned. Column x is right
	 * minus (columnIndex + 1) times the current run's column width. For example, with right at
	 * 5000 and width 240, column 0 starts at 4760 and column 1 at 4520.
	 */
	private RenderContainer collectVerticalIdeographicText( RenderPage renderPage, TextBoxShape textBoxShape,
			List<Positionable> elements, ArrayList<RenderBaseObject> elementList, AffineTransform transformation ) {
		ArrayList<RenderBaseObject> verticalContent = new ArrayList<>();
		RenderContainer container = new RenderContainer( verticalContent, "textboxconent" );
		elementList.add( container );

		double top = textBoxShape.getPosition().getY() + textBoxShape.getContentProperties().getTopMargin();
		double bottom = textBoxShape.getPosition().getY() + textBoxShape.getHeight()
				- textBoxShape.getContentProperties().getBottomMargin();
		double right = textBoxShape.getPosition().getX() + textBoxShape.getWidth()
				- textBoxShape.getContentProperties().getRightMargin();
		// Shared across all rows: a row that produced text moves to a fresh column afterwards, and
		// a run that overflows the bottom boundary continues in the next column.
		int columnIndex = 0;
		for( Positionable element : elements ) {
			if( element instanceof ParagraphRow ) {
				ParagraphRow row = (ParagraphRow)element;
				double y = top;
				boolean hasText = false;
				for( int rowIndex = 0; rowIndex < row.getElementCount(); rowIndex++ ) {
					Positionable item = row.getElement( rowIndex );
					if( item instanceof RowTextPiece ) {
						RowTextPiece textPiece = (RowTextPiece)item;
						hasText = true;
						// Pieces with the same parent and contiguous source indices merge into one
						// run. For example, "ab" starting at 10 and "cd" starting at 12 merge into
						// "abcd", while a piece starting at 13 would end the run.
						StringBuilder runText = new StringBuilder( textPiece.getText() );
						// Column width is the tallest merged piece's height, never below 1,
						// because row height becomes horizontal width in vertical layout.
						double columnWidth = Math.max( 1.0, textPiece.getHeight() );
						while( rowIndex + 1 < row.getElementCount() ) {
							Positionable nextItem = row.getElement( rowIndex + 1 );
							if( !(nextItem instanceof RowTextPiece) ) {
								break;
							}
							RowTextPiece nextPiece = (RowTextPiece)nextItem;
							if( nextPiece.getParent() != textPiece.getParent()
									|| nextPiece.getStartIndex() != textPiece.getStartIndex() + runText.length() ) {
								break;
							}
							runText.append( nextPiece.getText() );
							columnWidth = Math.max( columnWidth, nextPiece.getHeight() );
							rowIndex++;
						}
						String text = runText.toString();
						StringLayouter layouter = renderPage.getDocumentProperties().getLayouter( textPiece.getParent().getRenderFont() );
						VerticalGlyphLayout glyphLayout = new VerticalGlyphLayout( layouter, text );
						int consumed = 0;
						// Each pass fits as many glyphs as the remaining height bottom - y allows
						// and emits them as one piece. When text remains, layout moves to the next
						// column and returns to top. The last argument gives the piece's height
						// relative to the font's base row height.
						while( consumed < text.length() ) {
							VerticalGlyphLayout fitted = glyphLayout.fit( consumed, bottom - y );
							double baseRowHeight = textPiece.getParent().getRenderFont().getRenderDimensions().getRowHeight();
							RowTextPiece piece = new RowTextPiece( fitted.text(), columnWidth, 0.0, textPiece.getParent(),
									textPiece.getStartIndex() + consumed, textPiece.getHeight() / baseRowHeight );
							piece.setPageX( right - (columnIndex + 1.0) * columnWidth );
							piece.setPageY( y );
							verticalContent.add( new RenderText( piece, layouter, transformation,
									renderPage.getDocumentProperties().getPageBackground().getBackGroundColor(), true, fitted ) );
							// Advances down the column by the fitted glyph advance in twips, so
							// the next run on this row starts below this one.
							y += fitted.advanceTwips();
							consumed = fitted.sourceEnd();
							if( consumed < text.length() ) {
								columnIndex++;
								y = top;
							}
						}
					} else {
						// Non-text row items such as inline objects are collected normally at
						// their existing positions with the same transformation.
						structureBuilder.collectPositionable( renderPage, item, verticalContent, transformation );
					}
				}
				// Rows without any text piece leave the column index alone, so they take no column
				// of their own.
				if( hasText ) {
					columnIndex++;
				}
			} else {
				structureBuilder.collectPositionable( renderPage, element, verticalContent, transformation );
			}
		}
		return container;
	}

	/**
	 * Scales the content's bounding box to fill the text area (box minus margins) times the fit
	 * scale, centred on that area. Because the calls right-multiply, content is first moved so its
	 * centre is at the origin, then scaled, then moved to the target centre. For example, an area
	 * of 2000 by 1000 with content of 4000 by 500 and scale 1 gives fitX 0.5 and fitY 2, so the
	 * scaling is not uniform.
	 */
	private void applyTextFit( AffineTransform at, TextBoxShape textBoxShape, List<Positionable> elements ) {
		if( elements.isEmpty() || textBoxShape.getContentProperties() == null || !textBoxShape.getContentProperties().isFitTextToShape() ) {
			return;
		}
		Rectangle2D contentBounds = getContentBounds( elements );
		double textLeft = textBoxShape.getPosition().getX() + textBoxShape.getContentProperties().getLeftMargin();
		double textTop = textBoxShape.getPosition().getY() + textBoxShape.getContentProperties().getTopMargin();
		double textWidth = textBoxShape.getWidth() - textBoxShape.getContentProperties().getLeftMargin()
				- textBoxShape.getContentProperties().getRightMargin();
		double textHeight = textBoxShape.getHeight() - textBoxShape.getContentProperties().getTopMargin()
				- textBoxShape.getContentProperties().getBottomMargin();
		// Any zero or negative extent would give a zero, infinite or negative scale, so fitting is
		// skipped.
		if( contentBounds.getWidth() <= 0 || contentBounds.getHeight() <= 0 || textWidth <= 0 || textHeight <= 0 ) {
			return;
		}
		double fitFraction = textBoxShape.getContentProperties().getTextFitScale();
		double fitX = textWidth / contentBounds.getWidth() * fitFraction;
		double fitY = textHeight / contentBounds.getHeight() * fitFraction;
		double targetCenterX = textLeft + textWidth / 2.0;
		double targetCenterY = textTop + textHeight / 2.0;
		at.translate( Util.convertTwipsToPoint( targetCenterX ), Util.convertTwipsToPoint( targetCenterY ) );
		at.scale( fitX, fitY );
		at.translate( - Util.convertTwipsToPoint( contentBounds.getCenterX() ),
				- Util.convertTwipsToPoint( contentBounds.getCenterY() ) );
	}

	/**
	 * For right-to-left content, shifts it horizontally so its right edge meets the right margin.
	 * For example, a margin edge at 4800 and content ending at 3000 gives a shift of 1800 twips
	 * before conversion. Fit-to-shape content is left to applyTextFit.
	 */
	private void applyTextDirection( AffineTransform at, TextBoxShape textBoxShape, List<Positionable> elements ) {
		if( elements.isEmpty() || textBoxShape.getContentProperties() == null
				|| textBoxShape.getContentProperties().isFitTextToShape() || !isRightToLeft( textBoxShape, elements ) ) {
			return;
		}
		Rectangle2D bounds = getContentBounds( elements );
		double right = textBoxShape.getPosition().getX() + textBoxShape.getWidth()
				- textBoxShape.getContentProperties().getRightMargin();
		at.translate( Util.convertTwipsToPoint( right - bounds.getMaxX() ), 0 );
	}

	/**
	 * Moves the content's horizontal centre to the midpoint between the left and right margins,
	 * using bounds from before any other adjustment. It is skipped when fitting or when centering
	 * is off.
	 */
	private void applyTextHorizontalAnchor( AffineTransform at, TextBoxShape textBoxShape, List<Positionable> elements ) {
		if( elements.isEmpty() || textBoxShape.getContentProperties() == null
				|| textBoxShape.getContentProperties().isFitTextToShape()
				|| !textBoxShape.getContentProperties().isHorizontallyCentered() ) {
			return;
		}
		Rectangle2D bounds = getContentBounds( elements );
		double left = textBoxShape.getPosition().getX() + textBoxShape.getContentProperties().getLeftMargin();
		double right = textBoxShape.getPosition().getX() + textBoxShape.getWidth()
				- textBoxShape.getContentProperties().getRightMargin();
		double centerX = (left + right) / 2.0;
		at.translate( Util.convertTwipsToPoint( centerX - bounds.getCenterX() ), 0 );
	}

	/**
	 * An explicit RTL or LTR setting decides directly. Otherwise the first strong character across
	 * the elements in order decides, and content with no strong character counts as left-to-right.
	 */
	private boolean isRightToLeft( TextBoxShape textBoxShape, List<Positionable> elements ) {
		switch( textBoxShape.getContentProperties().getTextDirection() ) {
			case RTL:
				return true;
			case LTR:
				return false;
			default:
				for( Positionable element : elements ) {
					Boolean direction = getFirstStrongDirection( element );
					if( direction != null ) {
						return direction.booleanValue();
					}
				}
				return false;
		}
	}

	/**
	 * Returns null when no strong character exists, so the caller moves on to the next element.
	 * Text is scanned by code point, so surrogate pairs count as one character, and neutral
	 * characters such as spaces and digits are skipped. Rows are searched recursively, and other
	 * element types yield null.
	 */
	private Boolean getFirstStrongDirection( Positionable element ) {
		if( element instanceof RowTextPiece ) {
			String text = ((RowTextPiece)element).getText();
			for( int offset = 0; offset < text.length(); ) {
				int codePoint = text.codePointAt( offset );
				byte directionality = Character.getDirectionality( codePoint );
				if( directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
						|| directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
						|| directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING
						|| directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE ) {
					return Boolean.TRUE;
				}
				if( directionality == Character.DIRECTIONALITY_LEFT_TO_RIGHT
						|| directionality == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING
						|| directionality == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE ) {
					return Boolean.FALSE;
				}
				offset += Character.charCount( codePoint );
			}
		} else if( element instanceof ParagraphRow ) {
			ParagraphRow row = (ParagraphRow)element;
			for( int index = 0; index < row.getElementCount(); index++ ) {
				Boolean direction = getFirstStrongDirection( row.getElement( index ) );
				if( direction != null ) {
					return direction;
				}
			}
		}
		return null;
	}

	/**
	 * Rotates about the box centre in points. AffineTransform.rotate reads the angle as radians,
	 * and an angle of zero leaves the transform untouched.
	 */
	private void applyTextRotation( AffineTransform at, TextBoxShape textBoxShape ) {
		if( textBoxShape.getContentProperties() == null ) {
			return;
		}
		double angle = textBoxShape.getContentProperties().getContentRotation();
		if( angle == 0 ) {
			return;
		}
		double centerX = Util.convertTwipsToPoint( textBoxShape.getPosition().getX() + textBoxShape.getWidth() / 2.0 );
		double centerY = Util.convertTwipsToPoint( textBoxShape.getPosition().getY() + textBoxShape.getHeight() / 2.0 );
		at.rotate( angle, centerX, centerY );
	}

	/**
	 * Places content vertically between boundaries inset by the margins plus half the border line
	 * width. With baseline anchoring, bottom anchoring aligns the lowest baseline with the bottom
	 * boundary, and every other anchor aligns the highest baseline with the top boundary.
	 */
	private void applyTextAnchor( AffineTransform at, TextBoxShape textBoxShape, List<Positionable> elements ) {
		if( elements.isEmpty() || textBoxShape.getContentProperties() == null ) {
			return;
		}
		if( textBoxShape.getContentProperties().isFitTextToShape() ) {
			return;
		}
		Rectangle2D bounds = getContentBounds( elements );
		double contentTop = bounds.getMinY();
		double contentBottom = bounds.getMaxY();
		double shapePadding = textBoxShape.getSimShape().getBasicStrokeData().getBorderLineWidth() / 2.0;
		double topBoundary = textBoxShape.getPosition().getY() + shapePadding
				+ textBoxShape.getContentProperties().getTopMargin();
		double bottomBoundary = textBoxShape.getPosition().getY() + textBoxShape.getHeight()
				- shapePadding - textBoxShape.getContentProperties().getBottomMargin();
		if( textBoxShape.getContentProperties().isBaselineAnchored() ) {
			boolean useLastBaseline = textBoxShape.getContentProperties().getAnchorType() == ShapeBodyProperties.Anchor.b;
			double baseline = getAnchorBaseline( elements, useLastBaseline );
			double targetBaseline = useLastBaseline ? bottomBoundary : topBoundary;
			at.translate( 0, Util.convertTwipsToPoint( targetBaseline - baseline ) );
			return;
		}
		// Free space is clamped at zero, so content taller than the box is top-aligned whatever
		// the anchor. For example, boundaries at 110 and 1890 with content 780 tall leave 1000:
		// ctr gives top 610, b gives 1110.
		double verticalRoom = Math.max( 0, bottomBoundary - topBoundary - (contentBottom - contentTop) );
		double targetTop;
		switch( textBoxShape.getContentProperties().getAnchorType() ) {
			case ctr:
				targetTop = topBoundary + verticalRoom / 2.0;
				break;
			case b:
				targetTop = topBoundary + verticalRoom;
				break;
			default:
				targetTop = topBoundary;
				break;
		}
		at.translate( 0, Util.convertTwipsToPoint( targetTop - contentTop ) );
	}

	/**
	 * Each element's baseline is its page y plus its baseline offset; the maximum is used for the
	 * last baseline and the minimum for the first. An empty list would return an infinity, so
	 * callers check for elements first.
	 */
	private double getAnchorBaseline( List<Positionable> elements, boolean last ) {
		double baseline = last ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		for( Positionable element : elements ) {
			double value = element.getPageY() + element.getBaseline();
			baseline = last ? Math.max( baseline, value ) : Math.min( baseline, value );
		}
		return baseline;
	}

	/**
	 * Union of the element boxes in page twips. An empty list would produce infinite and NaN
	 * extents, which is why every caller returns early on an empty list.
	 */
	private Rectangle2D getContentBounds( List<Positionable> elements ) {
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		for( Positionable element : elements ) {
			minX = Math.min( minX, element.getPageX() );
			minY = Math.min( minY, element.getPageY() );
			maxX = Math.max( maxX, element.getPageX() + element.getWidth() );
			maxY = Math.max( maxY, element.getPageY() + element.getHeight() );
		}
		return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
	}

	/**
	 * Draws the shape body first, then the text outline built with the shape's unrotated
	 * transformation. The text colour fills the outline only when the shape has a background, and
	 * the outline is stroked only when a border colour exists. With neither, only the body is
	 * drawn.
	 */
	void collectVmlTextPath( RenderPage renderPage, VmlTextPathShape textPathShape, ArrayList<RenderBaseObject> elementList,
			AffineTransform pageTransformation ) {
		SimpleShape simpleShape = textPathShape.getSimShape();
		collectSimpleShape( renderPage, simpleShape, elementList, pageTransformation );
		AffineTransform transform = simpleShape.getTransformation( Util.convertTwipsToPoint( simpleShape.getPosition().getX() ),
				Util.convertTwipsToPoint( simpleShape.getPosition().getY() ), Util.convertTwipsToPoint( simpleShape.getWidth() ),
				Util.convertTwipsToPoint( simpleShape.getHeight() ) );
		transform.preConcatenate( pageTransformation );
		Shape textOutline = VmlTextPathRenderer.createGlyphOutline( textPathShape, renderPage.getDocumentProperties(), transform );
		if( textOutline.getBounds2D().isEmpty() ) {
			return;
		}
		Paint fillColor = simpleShape.getBackgroundColor() == null ? null : textPathShape.getTextColor();
		BasicStrokeData basicStroke = simpleShape.getBasicStrokeData();
		Paint strokeColor = basicStroke.getBorderColor();
		BasicStroke nativeStroke = strokeColor == null ? null : basicStroke.getBasicStroke();
		if( fillColor == null && strokeColor == null ) {
			return;
		}
		// The shadow is the already transformed outline offset by 1.5 in output units, filled with
		// half-transparent black. It is added before the main outline so it is drawn beneath it.
		if( textPathShape.hasTextShadow() ) {
			Shape shadowOutline = AffineTransform.getTranslateInstance( 1.5, 1.5 ).createTransformedShape( textOutline );
			elementList.add( new RenderShape( shadowOutline, null, new Color( 0, 0, 0, 128 ), null ) );
		}
		elementList.add( new RenderShape( textOutline, strokeColor, fillColor, nativeStroke ) );
	}


	/**
	 * Builds one shape transform and lets horizontal-rule layout widen it. The clip and paints are
	 * derived from the transform after that adjustment. Path parts draw separately with their own
	 * stroke and fill flags. A multi-shape adds the combined outline once per child, with each
	 * child's stroke. Rule shading is added last, so it is drawn on top.
	 */
	void collectSimpleShape( RenderPage renderPage, SimpleShape simpleShape, ArrayList<RenderBaseObject> elementList,
			AffineTransform pageTransformation ) {
		AffineTransform at = simpleShape.getTransformation( Util.convertTwipsToPoint( simpleShape.getPosition().getX() ),
				Util.convertTwipsToPoint( simpleShape.getPosition().getY() ), Util.convertTwipsToPoint( simpleShape.getWidth() ),
				Util.convertTwipsToPoint( simpleShape.getHeight() ) );
		at.preConcatenate( pageTransformation );

		Shape sourceShape = simpleShape.getShape();
		// May preConcatenate a horizontal stretch into at, which is why the clip and paint
		// normalization come after this call.
		Shape shape = applyHorizontalRuleLayout( renderPage, simpleShape, sourceShape, at );
		Shape clipShape = simpleShape.getClipShape();
		if( clipShape != null ) {
			clipShape = at.createTransformedShape( clipShape );
		}
		Paint background = paintNormalizer.normalize( renderPage, simpleShape, sourceShape, shape, at, pageTransformation );
		// Standard horizontal rules always fill gray, replacing the normalized background.
		if( simpleShape.isHorizontalRule() && simpleShape.isHorizontalRuleStandard() ) {
			background = Color.GRAY;
		}
		if( simpleShape.rendersPathPartsIndependently() ) {
			BasicStrokeData strokeData = simpleShape.getBasicStrokeData();
			Paint strokeColor = paintNormalizer.normalizeStroke( simpleShape, strokeData.getBorderColor(), shape, at, pageTransformation );
			for( SimpleShape.PathRenderPart part : simpleShape.getPathRenderParts() ) {
				Shape partShape = at.createTransformedShape( part.getShape() );
				Paint partStroke = part.isStrokeEnabled() ? strokeColor : null;
				Paint partFill = part.isFillEnabled() ? background : null;
				elementList.add( new RenderShape( partShape, partStroke, partFill,
						part.isStrokeEnabled() ? strokeData.getBasicStroke() : null, strokeData.isInsetPen(), clipShape ) );
			}
		} else if( simpleShape.isMultiShape() ) {
			SimpleShape[] children = simpleShape.getShapes();
			for( SimpleShape child : children ) {
				BasicStrokeData strokeData = child.getBasicStrokeData();
				Paint strokeColor = paintNormalizer.normalizeStroke( simpleShape, strokeData.getBorderColor(), shape, at, pageTransformation );
				elementList.add( new RenderShape( shape, strokeColor, background, strokeData.getBasicStroke(), strokeData.isInsetPen(), clipShape ) );
			}
		} else {
			BasicStrokeData strokeData = simpleShape.getBasicStrokeData();
			Paint strokeColor = paintNormalizer.normalizeStroke( simpleShape, strokeData.getBorderColor(), shape, at, pageTransformation );
			elementList.add( new RenderShape( shape, strokeColor, background,
					strokeData.getBasicStroke(), strokeData.isInsetPen(), clipShape ) );
		}
		addHorizontalRuleShading( simpleShape, shape, clipShape, elementList );
	}

	/**
	 * Adds a white band along the top and a dark gray band along the bottom, each clipped to the
	 * rule outline by area intersection. Band height is half the height but at most 1, so a rule 4
	 * high gets bands of 1 and a rule 1.5 high gets bands of 0.75.
	 */
	private void addHorizontalRuleShading( SimpleShape simpleShape, Shape shape, Shape clipShape, ArrayList<RenderBaseObject> elementList ) {
		if( !simpleShape.isHorizontalRule() || simpleShape.isHorizontalRuleNoShade() ) {
			return;
		}
		Rectangle2D bounds = shape.getBounds2D();
		if( bounds.getWidth() <= 0 || bounds.getHeight() <= 0 ) {
			return;
		}
		double bandHeight = Math.min( 1.0, bounds.getHeight() / 2.0 );
		Area topShade = new Area( shape );
		topShade.intersect( new Area( new Rectangle2D.Double( bounds.getX(), bounds.getY(),
				bounds.getWidth(), bandHeight ) ) );
		Area bottomShade = new Area( shape );
		bottomShade.intersect( new Area( new Rectangle2D.Double( bounds.getX(), bounds.getMaxY() - bandHeight,
				bounds.getWidth(), bandHeight ) ) );
		elementList.add( new RenderShape( topShade, null, Color.WHITE, null, false, clipShape ) );
		elementList.add( new RenderShape( bottomShade, null, Color.DARK_GRAY, null, false, clipShape ) );
	}

	/**
	 * Stretches the shape horizontally onto the resolved rule bounds, mapping x to rule.x + (x -
	 * minX) * ruleWidth / currentWidth. For example, bounds at 100 width 50 and rule at 72 width
	 * 468 send 100 to 72 and 150 to 540. It mutates the caller's transform, except when the
	 * current width is zero, in which case the rule rectangle itself is returned.
	 */
	private Shape applyHorizontalRuleLayout( RenderPage renderPage, SimpleShape simpleShape, Shape source, AffineTransform at ) {
		Rectangle2D transformedBounds = at.createTransformedShape( source ).getBounds2D();
		Rectangle2D rule = resolveHorizontalRuleBounds( renderPage.getPageLayout(), simpleShape, transformedBounds );
		if( rule.equals( transformedBounds ) ) {
			return at.createTransformedShape( source );
		}
		if( transformedBounds.getWidth() <= 0 ) {
			return rule;
		}
		AffineTransform adjustment = new AffineTransform();
		adjustment.translate( rule.getX(), 0 );
		adjustment.scale( rule.getWidth() / transformedBounds.getWidth(), 1 );
		adjustment.translate( -transformedBounds.getMinX(), 0 );
		at.preConcatenate( adjustment );
		return at.createTransformedShape( source );
	}

	/**
	 * Only x and width change; y and height stay as transformed. A percentage rule takes that
	 * share of the page content width (page width minus both margins). For example, 12240 twips
	 * wide with 1440 margins leaves 9360, so 50% gives 4680, centred 2340 from the left margin.
	 * Any alignment other than center or right stays left. A rule without a percentage counts only
	 * if standard, and then runs from the later of the margin and its own left edge to the right
	 * margin.
	 */
	static Rectangle2D resolveHorizontalRuleBounds( PageProperties pageProperties, SimpleShape simpleShape,
			Rectangle2D transformedBounds ) {
		if( !simpleShape.isHorizontalRule() ) {
			return transformedBounds;
		}
		boolean hasPercentage = simpleShape.hasHorizontalRulePercentage();
		double percentage = simpleShape.getHorizontalRulePercentage();
		// A missing, non-finite or non-positive percentage leaves the bounds untouched.
		if( hasPercentage && (!Double.isFinite( percentage ) || percentage <= 0) ) {
			return transformedBounds;
		}
		if( !hasPercentage && !simpleShape.isHorizontalRuleStandard() ) {
			return transformedBounds;
		}
		double contentLeft = Util.convertTwipsToPoint( pageProperties.getMarginLeft() );
		double contentWidth = Util.convertTwipsToPoint( pageProperties.getPageWidth()
				- pageProperties.getMarginLeft() - pageProperties.getMarginRight() );
		double width;
		double left;
		if( hasPercentage ) {
			width = contentWidth * percentage / 100.0;
			left = contentLeft;
			if( "center".equals( simpleShape.getHorizontalRuleAlignment() ) ) {
				left += (contentWidth - width) / 2.0;
			} else if( "right".equals( simpleShape.getHorizontalRuleAlignment() ) ) {
				left += contentWidth - width;
			}
		} else {
			double right = contentLeft + contentWidth;
			left = Math.max( contentLeft, transformedBounds.getMinX() );
			width = Math.max( 0, right - left );
		}
		return new Rectangle2D.Double( left, transformedBounds.getY(), width, transformedBounds.getHeight() );
	}

	/**
	 * Draws a picture through a transform that maps the unit square onto the element's rotated
	 * rectangle. A missing image is logged and skipped. Effects are applied to the image before
	 * placement.
	 */
	void collectPictureElement( RenderPage renderPage, PictureElement pictureElement, ArrayList<RenderBaseObject> elementList, AffineTransform transform ) {
		SerializableImage si = renderPage.getDocumentProperties().getImageData( pictureElement.getReferenceId() );
		if( si == null ) {
			Util.LOGGER.error( "Image for ID = " + pictureElement.getReferenceId() + " not found!\tProperties => "
					+ renderPage.getDocumentProperties() );
			return;
		}

		si = pictureElement.applyImageEffects( si );
		// Create a Transformation with a 1x1 image and then add the scaling
		// and transformation
		AffineTransform imageTransform = pictureElement.getTransformation( Util.convertTwipsToPoint( pictureElement.getPosition().getX() ),
				Util.convertTwipsToPoint( pictureElement.getPosition().getY() ), Util.convertTwipsToPoint( pictureElement.getWidth() ),
				Util.convertTwipsToPoint( pictureElement.getHeight() ), pictureElement.getRotation() );
		imageTransform.preConcatenate( transform );
		// Scale the unit image to the element size.
		imageTransform.scale( Util.convertTwipsToPoint( pictureElement.getWidth() ),
				Util.convertTwipsToPoint( pictureElement.getHeight() ) );
		AffineTransform fillTransform = imageTransform;
        // Without rotate-with-shape the fill covers the axis-aligned bounds of the drawing.
        if( !pictureElement.isRotateWithShape() ) {
            // Bounds of the transformed unit square give the axis-aligned box of the rotated
            // element. For example, a 100 by 50 element rotated 90 degrees gives a 50 by 100 fill
            // area.
            Rectangle2D drawingBounds = imageTransform.createTransformedShape( new Rectangle2D.Double( 0, 0, 1, 1 ) ).getBounds2D();
            fillTransform = new AffineTransform();
            fillTransform.translate( drawingBounds.getX(), drawingBounds.getY() );
            fillTransform.scale( drawingBounds.getWidth(), drawingBounds.getHeight() );
        }
        BasicStrokeData basicStrokeData = pictureElement.getBasicStrokeData();
        elementList.add( new RenderImage( imageTransform, fillTransform,
                si, pictureElement.getSourceImageBounds( si.getWidth(), si.getHeight() ), pictureElement.getTargetImageBounds(),
                basicStrokeData.getBorderColor(), basicStrokeData.getBasicStroke() ) );
	}

    /**
     * Holds what renderLinkedTextBoxContent needs after link resolution. renderObjects is the same
     * list already wrapped by the container placed in the page's element list.
     */
    private static final class PendingLinkedTextBox {
        private final RenderPage renderPage;
        private final TextBoxShape textBoxShape;
        private final ArrayList<RenderBaseObject> renderObjects;
        private final AffineTransform transformation;

        private PendingLinkedTextBox( RenderPage renderPage, TextBoxShape textBoxShape, ArrayList<RenderBaseObject> renderObjects,
                AffineTransform transformation ) {
            this.renderPage = renderPage;
            this.textBoxShape = textBoxShape;
            this.renderObjects = renderObjects;
            // Stores a copy so that later changes to the caller's transform cannot move the
            // deferred content.
            this.transformation = new AffineTransform( transformation );
        }
    }
}
