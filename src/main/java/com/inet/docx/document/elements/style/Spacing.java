package com.inet.docx.document.elements.style;

import com.inet.docx.document.utilities.Util;

import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraphProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacing;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacingPercent;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacingPoint;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;

/**
 * the spacing of a paragraph.<br/>
 * All attributes are optional. Attributes that are not set are inherited
 * from the parent spacing passed to the constructor. null means the attribute
 * is not set.
 */
public class Spacing {

	/**
	 * the normal Line Spacing if nothing is set in the document
	 */
	public final static int DEFAULT_LINE_SPACING_SINGLE = 240;

	/**
	 * getBefore and getAfter return this whenever the matching automatic flag is true, ahead of
	 * any absolute or line-relative value.
	 */
	public final static Integer AUTO_SPACING_VALUE = 280;

	private Boolean automaticAfter;

	private Boolean automaticBefore;

	private Integer spacingAfter;

	private Integer spacingAfterLines;

	private Integer spacingLine;

	private Integer spacingBefore;

	private Integer spacingBeforeLines;

	private Double spacingFactor;

	/**
	 * Starts as AUTO, so the line factor applies by default. The CTSpacing constructor can set it
	 * to null when neither the element nor the parent has a rule, and a null rule also makes
	 * getSpacingFactor return 1.0.
	 */
	private STLineSpacingRule.Enum spacingLineRule = STLineSpacingRule.AUTO;

	/**
	 * Built lazily on first call and then cached, so later calls return the same instance. The
	 * copy constructor does not carry these caches over, so each copy builds its own.
	 */
	private Spacing contextBefore;

	private Spacing contextAfter;

	/**
	 * the default spacing
	 * @return the default spacing
	 */
	public static Spacing getDefaultInstance() {
		Spacing spa = new Spacing();
		spa.spacingAfter = 160;
		spa.spacingLine = 259;
		// This is the float quotient 259 / 240.0F widened to double, the same value the CTSpacing
		// constructor derives for a line of 259.
		spa.spacingFactor = 1.0791666507720947;
		return spa;
	}

	private Spacing() {
	}

	/**
	 * Copies every attribute and the numbered HTML flag, but not the cached context spacings.
	 */
	private Spacing(Spacing spacing) {
		this.spacingBefore = spacing.spacingBefore;
		this.spacingBeforeLines = spacing.spacingBeforeLines;
		this.automaticBefore = spacing.automaticBefore;
		this.spacingAfter = spacing.spacingAfter;
		this.spacingAfterLines = spacing.spacingAfterLines;
		this.automaticAfter = spacing.automaticAfter;
		this.spacingLine = spacing.spacingLine;
		this.spacingLineRule = spacing.spacingLineRule;
		this.spacingFactor = spacing.spacingFactor;
		this.numberedHtmlSpacing = spacing.numberedHtmlSpacing;
	}

	/**
	 * Construct a Spacing object.
	 * 
	 * @param spacing the spacing element, can be null
	 * @param obj the parent spacing for values that are not set, can be null
	 */
	public Spacing(CTSpacing spacing, Spacing obj) {
		// Each attribute comes from the element when it is set and from the parent otherwise. If
		// both are null, everything stays unset.
		if (spacing != null) {
			Object tspacingBefore = spacing.isSetBefore() ? spacing.getBefore() : null;
			if (tspacingBefore != null) {
				this.spacingBefore = Util.getInt(tspacingBefore);
			} else if (obj != null) {
				this.spacingBefore = obj.spacingBefore;
			}

			this.spacingBeforeLines = spacing.isSetBeforeLines() ? Integer.valueOf(Util.getInt(spacing.getBeforeLines()))
					: obj != null ? obj.spacingBeforeLines : null;
			
			this.automaticBefore = spacing.isSetBeforeAutospacing() ? Boolean.valueOf(Util.getBool(spacing.xgetBeforeAutospacing())) 
					: obj != null ? obj.automaticBefore : null;

			// A line value outside the schema range counts as unset, so the parent's line is used
			// instead.
			Object tspacingLine = null;
			try {
				// values outside the schema range are logged and ignored
				tspacingLine = spacing.isSetLine() ? spacing.getLine() : null;
			} catch (XmlValueOutOfRangeException e) {
				Util.LOGGER.error("Out of Range Exception: " + e);
			}

			if (tspacingLine != null) {
				this.spacingLine = Util.getInt(tspacingLine);
			} else if(obj != null) {
				this.spacingLine = obj.spacingLine;
			}


			Object tspacingAfter = spacing.isSetAfter() ? spacing.getAfter() : null;
			if (tspacingAfter != null) {
				this.spacingAfter = Util.getInt(tspacingAfter);
			} else if(obj != null){
				this.spacingAfter = obj.spacingAfter;
			}

			this.spacingAfterLines = spacing.isSetAfterLines() ? Integer.valueOf(Util.getInt(spacing.getAfterLines()))
					: obj != null ? obj.spacingAfterLines : null;

			this.automaticAfter = spacing.isSetAfterAutospacing() ? Boolean.valueOf(Util.getBool(spacing.xgetAfterAutospacing()))
					: obj != null ? obj.automaticAfter : null;

			// An unset rule is stored as null first so that the parent's rule can replace it.
			// Without a parent it stays null.
			this.spacingLineRule = spacing.isSetLineRule() ? spacing.getLineRule() : null;
			if ((this.spacingLineRule == null) && (obj != null)) {
				this.spacingLineRule = obj.getLineRule();
			}


			// The factor is derived from the resolved line, including an inherited one. For
			// example, 360 / 240 gives 1.5. With no line at all, the factor stays null.
			if (spacingLine != null) {
				spacingFactor = (double) (spacingLine / 240.0F); // 240 is the value for "line spacing=single", handled as 100%
			}
		} else if(obj != null) {
			this.spacingBefore = obj.spacingBefore;
			this.spacingBeforeLines =obj.spacingBeforeLines;
			this.automaticBefore = obj.automaticBefore;
			
			this.spacingAfter = obj.spacingAfter;
			this.spacingAfterLines = obj.spacingAfterLines;
			this.automaticAfter = obj.automaticAfter;
			
			this.spacingLine = obj.spacingLine;
			this.spacingLineRule = obj.spacingLineRule;
			
			this.spacingFactor = obj.spacingFactor;
		}
	}

	/**
	 * The line rule stays AUTO here, so the factor is the line divided by the font size in the
	 * same unit.
	 */
	public Spacing(CTTextParagraphProperties spacing, double fontSize) {
		spacingLine = getValue(spacing.getLnSpc(), fontSize);
		spacingBefore = getValue(spacing.getSpcBef(), fontSize);
		spacingAfter = getValue(spacing.getSpcAft(), fontSize);
		
		if (spacingLine != null) {
			spacingFactor = Util.getDouble(spacingLine) / fontSize;
		}
	}

	/**
	 * Point spacing is in hundredths of a point, and dividing by 5 gives twips, so 1200 becomes
	 * 240. Percent spacing uses 100000 for 100%, so 150000 at fontSize 240 gives 360. Both results
	 * are truncated.
	 */
	private Integer getValue(CTTextSpacing spc, double fontSize) {
		if (spc == null) {
			return null;
		}
		CTTextSpacingPoint spcPts = spc.getSpcPts();
		if (spcPts != null) {
			return spcPts.getVal()/5;
		}
		CTTextSpacingPercent tsp = spc.getSpcPct();
		if (tsp != null) {
			return (int) (Util.getDouble(tsp.getVal())*fontSize/100000.0);
		}
		return null;
	}

	/**
	 * If no factor is set or the line spacing mode is not Auto, the default value is 1.0
	 * @return the spacing factor normally 1.0
	 */
	public double getSpacingFactor() {
		// With EXACT, AT_LEAST or a null rule, the line value is absolute, so no factor is
		// applied.
		return (spacingLineRule == STLineSpacingRule.AUTO) && (spacingFactor != null) ? spacingFactor : 1.0;
	}

	/**
	 * @return the spacing after the paragraph in twips (1/1440 inch)
	 */
	public int getAfter() {
		return resolveParagraphSpacing(spacingAfter, spacingAfterLines, automaticAfter);
	}

	/**
	 * @return the spacing before the paragraph in twips (1/1440 inch)
	 */
	public int getBefore() {
		return resolveParagraphSpacing(spacingBefore, spacingBeforeLines, automaticBefore);
	}

	/**
	 * Return the HTML-specific spacing for numbered paragraphs, with automatic
	 * spacing before and after removed.
	 * 
	 * @return the list-only spacing or {@code this} if no automatic spacing is set
	 */
	public Spacing getNumberedHtmlSpacing() {
		// Returns this unchanged when neither side is automatic. Otherwise it returns a copy in
		// which each automatic side resolves to 0.
		if (!Boolean.TRUE.equals(automaticBefore) && !Boolean.TRUE.equals(automaticAfter) ) {
			return this;
		}
		Spacing spacing = new Spacing(this);
		if (Boolean.TRUE.equals(automaticBefore)) {
			spacing.spacingBefore = 0;
			spacing.spacingBeforeLines = 0;
			spacing.automaticBefore = Boolean.FALSE;
		}
		if (Boolean.TRUE.equals(automaticAfter)) {
			spacing.spacingAfter = 0;
			spacing.spacingAfterLines = 0;
			spacing.automaticAfter = Boolean.FALSE;
		}
		return spacing;
	}

	/**
	 * Return numbered paragraph spacing marked as numbered HTML spacing, with
	 * automatic spacing before removed.
	 * 
	 * @return Marker-only HTML spacing or {@code this} if no automatic spacing
	 *         is set
	 */
	public Spacing getNumberedHtmlTerminalSpacing() {
		// Only the before side is cleared. The numbered HTML flag is set only on the new copy, and
		// when this is returned the flag keeps its current value.
		if (!Boolean.TRUE.equals(automaticBefore) && !Boolean.TRUE.equals(automaticAfter) ) {
			return this;
		}
		Spacing spacing = new Spacing(this);
		spacing.numberedHtmlSpacing = true;
		if (Boolean.TRUE.equals(automaticBefore)) {
			spacing.spacingBefore = 0;
			spacing.spacingBeforeLines = 0;
			spacing.automaticBefore = Boolean.FALSE;
		}
		return spacing;
	}

	private boolean numberedHtmlSpacing;

	public boolean isNumberedHtmlSpacing() {
		return numberedHtmlSpacing;
	}

	/**
	 * Precedence is automatic, then a positive line count, then the absolute value, then 0. Lines
	 * are hundredths of a line, so 150 gives 150 * 240 / 100 = 360 twips. The long arithmetic and
	 * the clamp prevent int overflow.
	 */
	private int resolveParagraphSpacing(Integer absoluteSpacing, Integer lineRelativeSpacing, Boolean automatic) {
		if (Boolean.TRUE.equals(automatic)) {
			return AUTO_SPACING_VALUE;
		}
		if (lineRelativeSpacing != null && lineRelativeSpacing > 0) {
			long twips = Math.round((lineRelativeSpacing.longValue() * DEFAULT_LINE_SPACING_SINGLE) / 100.0d);
			return (int) Math.min(Integer.MAX_VALUE, twips);
		}
		return absoluteSpacing != null ? absoluteSpacing : 0;
	}

	public int getLine() {
		return spacingLine != null ? spacingLine : 0;
	}

	public STLineSpacingRule.Enum getLineRule() {
		return spacingLineRule;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Spacing{");
		sb.append("automaticAfter=");
		sb.append(automaticAfter);
		sb.append(", automaticBefore=");
		sb.append(automaticBefore);
		sb.append(", spacingAfter=");
		sb.append(spacingAfter);
		sb.append(", spacingAfterLines=");
		sb.append(spacingAfterLines);
		sb.append(", spacingLine=");
		sb.append(spacingLine);
		sb.append(", spacingBefore=");
		sb.append(spacingBefore);
		sb.append(", spacingBeforeLines=");
		sb.append(spacingBeforeLines);
		sb.append(", spacingFactor=");
		sb.append(spacingFactor);
		sb.append(", spacingLineRule=");
		sb.append(spacingLineRule);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * EXACT ignores lineHeight. AT_LEAST never goes below lineHeight.
	 */
	public double calcLineOffset(double lineHeight) {
		if (spacingLine != null) {
			if (spacingLineRule == STLineSpacingRule.EXACT) {
				return spacingLine;
			} else if (spacingLineRule == STLineSpacingRule.AT_LEAST) {
				return Math.max(lineHeight, spacingLine);
			}
		}
		// AUTO Lines* default line height
		return getSpacingFactor()*lineHeight;
	}

	/**
	 * The cached copy has no spacing before. It is shared between callers.
	 */
	public Spacing getContextBefore() {
		if (contextBefore == null) {
			contextBefore = new Spacing(this);
			contextBefore.spacingBefore = 0;
			contextBefore.spacingBeforeLines = 0;
			contextBefore.automaticBefore = Boolean.FALSE;
		}
		return contextBefore;
	}

	public Spacing getContextAfter() {
		if (contextAfter == null) {
			contextAfter = new Spacing(this);
			contextAfter.spacingAfter = 0;
			contextAfter.spacingAfterLines = 0;
			contextAfter.automaticAfter = Boolean.FALSE;
		}
		return contextAfter;
	}

	/**
	 * Construct a default Spacing object
	 * 
	 * @return a Spacing with all properties NULL except the AUTO line rule
	 */
	public static Spacing getDefaultSpacing() {
		return new Spacing();
	}

	/**
	 * Each attribute comes from primSpacing when it is non-null. The line and the factor are taken
	 * as a pair so the factor always matches its line. A null argument returns the other instance
	 * itself. The numbered HTML flag is not merged, and the rule is null when both rules are null.
	 */
	public static Spacing mergeSpacing(Spacing primSpacing, Spacing secSpacing) {
		if (primSpacing == null) return secSpacing;
		if (secSpacing == null) return primSpacing;
		
		Spacing spMix = new Spacing();
		
		if (primSpacing.spacingLine != null) {
			spMix.spacingLine = primSpacing.spacingLine;
			spMix.spacingFactor =  primSpacing.spacingFactor;
		}else{
			spMix.spacingLine = secSpacing.spacingLine;
			spMix.spacingFactor =  secSpacing.spacingFactor;
		}
		spMix.spacingAfter = primSpacing.spacingAfter != null ?  primSpacing.spacingAfter : secSpacing.spacingAfter;
		spMix.spacingAfterLines = primSpacing.spacingAfterLines != null ?  primSpacing.spacingAfterLines : secSpacing.spacingAfterLines;
		spMix.automaticAfter = primSpacing.automaticAfter != null ?  primSpacing.automaticAfter : secSpacing.automaticAfter;
		 
		spMix.spacingBefore = primSpacing.spacingBefore != null ?  primSpacing.spacingBefore : secSpacing.spacingBefore;
		spMix.spacingBeforeLines = primSpacing.spacingBeforeLines != null ?  primSpacing.spacingBeforeLines : secSpacing.spacingBeforeLines;
		spMix.automaticBefore = primSpacing.automaticBefore != null ?  primSpacing.automaticBefore : secSpacing.automaticBefore;

		spMix.spacingLineRule = primSpacing.spacingLineRule != null ?  primSpacing.spacingLineRule : secSpacing.spacingLineRule;
		
		return spMix;
	}
}
