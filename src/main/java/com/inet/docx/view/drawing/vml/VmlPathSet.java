package com.inet.docx.view.drawing.vml;

import java.awt.geom.Path2D;

import javax.annotation.Nonnull;

/**
 * One VML path set with independent fill/stroke flags.
 *
 * <p>
 * In VML, a shape can consist of multiple path sets. Fill and stroke must
 * be evaluated per path set (for example with {@code nf} or {@code ns}), because
 * style flags can change within a single shape definition.
 * </p>
 */
final class VmlPathSet {

	private final Path2D.Double	path;
	private final boolean			fillEnabled;
	private final boolean			strokeEnabled;

	/**
	 * Clones on construction and in getPath, so later changes to the builder's path or to a
	 * returned copy leave this set unchanged.
	 */
	VmlPathSet( @Nonnull Path2D.Double path, boolean fillEnabled, boolean strokeEnabled ) {
		this.path = (Path2D.Double) path.clone();
		this.fillEnabled = fillEnabled;
		this.strokeEnabled = strokeEnabled;
	}

	@Nonnull
	Path2D.Double getPath() {
		return (Path2D.Double) path.clone();
	}

	boolean isFillEnabled() {
		return fillEnabled;
	}

	boolean isStrokeEnabled() {
		return strokeEnabled;
	}

}
