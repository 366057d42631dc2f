package com.inet.docx.document.elements.style;

/**
 * A named style that may inherit from a parent style.
 */
public interface Style {
	/**
	 * the Style ID, the style internal name.
	 * 
	 * @return the Style id
	 */
	String getName();

	Style getParentStyle();
}
