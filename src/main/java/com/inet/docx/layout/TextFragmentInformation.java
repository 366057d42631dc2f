/*
 * Holds one piece of a text run for line breaking; its text is one entry of a fragment array. Its
 * width is measured with the run's StringLayouter and then adjusted by a width scale, per-cluster
 * character spacing, kashida expansion and an east-Asian boundary advance. Each setter that
 * changes one of these inputs, or the text, recomputes the stored width at once, so getWidth
 * follows the current settings. The split methods build new instances over new arrays, carry the
 * scale, spacing and related settings over, and divide the source range between the parts.
 * createPositionedElement turns the measured piece into a RowTextPiece for rendering.
 */
package com.inet.docx.layout;

import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.view.paragraph.RowTextPiece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * This is a single text information
 */
final class TextFragmentInformation extends AbstractFragmentInformation {

	/**
	 * Marks an optional break point; it is drawn as '-' only when activated.
	 */
	private static final char SOFT_HYPHEN = '\u00ad';

	private final TextRowElement parent;
	/**
	 * Array shared with sibling fragments built by the same split; only the entry at textIndex
	 * belongs to this fragment.
	 */
	private final String[] textFragments;
	private final int textIndex;
	private final StringLayouter layouter;
    private final double lineHeight;
	private double width;
	/**
	 * Offset of this text in the source: offsetText plus the lengths of all earlier entries of
	 * textFragments.
	 */
	private final int sourceStart;
	private final int indexInTextFragment;
	private final boolean singleCharacter;
	private final double lineFactor;
	/**
	 * Spacing added after each glyph cluster except the last; includeTrailingCharacterSpacing adds
	 * it after the last one as well.
	 */
	private double characterSpacing;
	private boolean includeTrailingCharacterSpacing;
	/**
	 * Multiplies only the measured text length, not the spacing, kashida or boundary advance.
	 */
	private double widthScale = 1.0;
	private double kashidaExpansion;
	/**
	 * Set aside for a line break and handed out once by takeKashidaLineBreakReserve; it never
	 * enters the width.
	 */
	private double kashidaLineBreakReserve;
	private double eastAsianBoundaryAdvance;
	/**
	 * Tab alignment and target stored for line layout; they do not affect the width here.
	 */
	private STTabJc.Enum resolvedTabAlignment;
	private double resolvedTabTarget;
	private boolean softHyphenActivated;
	/**
	 * Set on the prefix made by splitAtAutomaticHyphenation, whose text then ends with an appended
	 * '-' that has no source character.
	 */
	private boolean automaticHyphenated;
	private String automaticHyphenationWord;
	/**
	 * Stays -1 until a hyphenation word is assigned.
	 */
	private int automaticHyphenationWordOffset = -1;
	private boolean overflowPunctuationHanging;
	
	
	
    /**
     * Uses the font's row height times lineFactor as the line height.
     */
    TextFragmentInformation( TextRowElement parent, StringLayouter layouter, String[] textFragments, int textIndex, int offsetText, int indexInTextFragment, double lineFactor ) {
        this( parent, layouter, textFragments, textIndex, offsetText, indexInTextFragment, lineFactor,
                layouter.getFontDimensions().getRowHeight() * lineFactor );
    }

	TextFragmentInformation( TextRowElement parent, StringLayouter layouter, String[] textFragments, int textIndex, int offsetText, int indexInTextFragment, double lineFactor,
			double lineHeight ) {
		super( parent );
		this.parent = parent;
		this.layouter = layouter;
		this.lineHeight = lineHeight;
		this.textFragments = textFragments;
		this.textIndex = textIndex;
		boolean eastAsianCombine = parent != null && parent.getRenderFont().isEastAsianCombine();
		boolean eastAsianVertical = parent != null && parent.getRenderFont().isEastAsianVertical();
		// The width starts as the plain measurement; with the default scale and zero spacing it
		// equals what calculateWidth would give. Combined east-Asian text uses a cell size times
		// 20, and vertical east-Asian text uses the row height instead of the text length.
		this.width = eastAsianCombine
				? parent.getRenderFont().getEastAsianCombineCellSize() * 20
				: eastAsianVertical
						? layouter.getFontDimensions().getRowHeight()
						: layouter.getTextLength( this.textFragments[ this.textIndex ] );
		// Example: fragments {"ab", "cde", "f"} with textIndex 2 and offsetText 10 give
		// sourceStart 15.
		int sourceStart = offsetText;
		for(int i = 0; i < textIndex; i++) {
			sourceStart += textFragments[i].length();
		}
		this.sourceStart = sourceStart;
		this.indexInTextFragment = indexInTextFragment;
		// Combined or vertical east-Asian text counts as one character, as does text that forms a
		// single glyph cluster.
		this.singleCharacter = eastAsianCombine || eastAsianVertical || layouter.getGlyphClusters( getText() ).size() == 1;
		this.lineFactor = lineFactor;
	}

	@Override
	public TextRowElement getParent() {
		return parent;
	}
	
	@Override
	public String getText() {
		return textFragments[ textIndex ];
	}

	/**
	 * The x position is made relative to offsetX. The piece is bounded when it ends in a displayed
	 * soft hyphen or an automatic hyphen, and kashida is passed only as whether any expansion
	 * exists.
	 */
	@Override
	public PositionedParagraphElement createPositionedElement( double offsetX, Spacing spacing ) {
		RowTextPiece rowTextPiece = new RowTextPiece( getText(), getWidth(), getTextField().getX() - offsetX, getParent(),
				getIndex(), lineFactor,
				characterSpacing, includeTrailingCharacterSpacing, widthScale, kashidaExpansion > 0 );
		rowTextPiece.setBounded( softHyphenActivated || automaticHyphenated );
		return new PositionedParagraphElementImpl( PositionedParagraphElement.Type.TEXT, getParent(), rowTextPiece, indexInTextFragment,
				getTextField().getY(), getTextField().getHeight(), getSourceRange() );
	}
	
	/**
	 * Prefers the start of an assigned source range over the offset computed in the constructor.
	 */
	private int getIndex() {
	    return getSourceRange() == null ? sourceStart : getSourceRange().start();
	}

	@Override
	public StringLayouter getLayouter() {
		return layouter;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public boolean canOverlappedBorder() {
		// Only text that is exactly one space or one newline may overlap a border.
		return getText().equals( Character.toString( ' ' ) ) || getText().equals( Character.toString( '\n' ) );
	}

	@Override
	public boolean isSingleCharacter() {
		return singleCharacter;
	}

	/**
	 * Greedily cuts the text into pieces no wider than width, measuring only the scaled text
	 * length without spacing. Each pass takes the longest prefix that ends on a glyph-cluster
	 * boundary. When not even the first cluster fits, it is taken anyway so the loop advances.
	 * Example: four one-character clusters of width 5, scale 1 and width 12 give "ab" and "cd".
	 */
	@Override
	public List<FragmentInformation> splittFragment( double width ) {
		List<FragmentInformation> retval = new ArrayList<>();
		List<String> splitText = new ArrayList<>();
		String s = getText();
		while( !s.isEmpty() ) {
			String cluster = "";
			for( StringLayouter.FontRun run_ : layouter.getGlyphClusters( s ) ) {
				String candidate = s.substring( 0, run_.end() );
				if( layouter.getTextLength( candidate ) * widthScale <= width ) {
					cluster = candidate;
				} else {
					break;
				}
			}
			if( cluster.isEmpty() ) {
				cluster = layouter.getGlyphClusters( s ).getFirst().text();
			}
			splitText.add( cluster );
			s = s.substring( cluster.length() );
		}
		String[] texts = splitText.toArray( new String[ 0 ] );
		
		// All pieces share the new texts array and the same base offset, so each piece's
		// sourceStart adds the lengths of the earlier pieces; splitOffset does the same for the
		// source range.
		int offset = getIndex();
		int splitOffset = 0;
		for( int i = 0; i < texts.length; i++ ) {
			TextFragmentInformation fragment = new TextFragmentInformation( parent, layouter, texts, i, offset, indexInTextFragment, lineFactor, lineHeight );
			fragment.setWidthScale( widthScale );
			// Inner pieces always get trailing spacing because text follows them; the last piece
			// keeps this fragment's setting.
			fragment.setCharacterSpacing( characterSpacing, i < texts.length - 1 || includeTrailingCharacterSpacing );
			fragment.setKashidaExpansion( kashidaExpansion );
			fragment.setKashidaLineBreakReserve( kashidaLineBreakReserve );
			copySourceRangeTo( fragment, splitOffset, texts[i].length() );
			splitOffset += texts[i].length();
			retval.add( fragment );
		}
		// The east-Asian boundary advance belongs to the end of the text, so only the last piece
		// gets it.
		if( eastAsianBoundaryAdvance > 0 && !retval.isEmpty() ) {
			( (TextFragmentInformation) retval.getLast() ).setEastAsianBoundaryAdvance( eastAsianBoundaryAdvance );
		}
		return retval;
	}

	/**
	 * Splits the last code point off into a separate trailing fragment. The source range of the
	 * original fragment is distributed to both parts.
	 */
	List<FragmentInformation> splitBeforeTrailingCodePoint() {
		String text = getText();
		// Index where the last code point starts, so a surrogate pair stays whole. A result of 0
		// means there is only one code point and nothing is split. Example: "abc" splits into "ab"
		// and "c".
		int split = text.offsetByCodePoints( text.length(), -1 );
		if( split <= 0 ) {
			return List.of( this );
		}
		String[] fragments = { text.substring( 0, split ), text.substring( split ) };
		int offset = getIndex();

		TextFragmentInformation prefix = new TextFragmentInformation( parent, layouter, fragments, 0,
				offset, indexInTextFragment, lineFactor, lineHeight );
		prefix.setWidthScale( widthScale );
		// The trailing part follows the prefix, so the prefix's last cluster gets spacing.
		prefix.setCharacterSpacing( characterSpacing, true );
		copySourceRangeTo( prefix, 0, split );

		TextFragmentInformation trailing = new TextFragmentInformation( parent, layouter, fragments, 1,
				offset, indexInTextFragment, lineFactor, lineHeight );
		trailing.setWidthScale( widthScale );
		trailing.setCharacterSpacing( characterSpacing, includeTrailingCharacterSpacing );
		trailing.setEastAsianBoundaryAdvance( eastAsianBoundaryAdvance );
		copySourceRangeTo( trailing, split, text.length() - split );

		return List.of( prefix, trailing );
	}

	/**
	 * Source length represented by the text fragment, without the hyphen appended by automatic
	 * hyphenation.
	 */
	int getAutomaticHyphenationSourceLength() {
		// Example: an automatically hyphenated "hyp-" stands for 3 source characters.
		return getText().length() - ( automaticHyphenated ? 1 : 0 );
	}

	void setAutomaticHyphenationWord( String word, int wordOffset ) {
		automaticHyphenationWord = word;
		automaticHyphenationWordOffset = wordOffset;
	}

	String getAutomaticHyphenationWord() {
		return automaticHyphenationWord;
	}

	int getAutomaticHyphenationWordOffset() {
		return automaticHyphenationWordOffset;
	}

	boolean isAutomaticHyphenated() {
		return automaticHyphenated;
	}

	/** Width of the hyphenated prefix for the given split position. */
	double getAutomaticHyphenatedPrefixWidth( int sourceLength, String word, int wordOffset ) {
		// Builds the split only to measure its first part; this fragment is left unchanged.
		return splitAtAutomaticHyphenation( sourceLength, word, wordOffset ).getFirst().getWidth();
	}

	/** Splits after sourceLength source characters and appends a hyphen to the prefix. */
	List<FragmentInformation> splitAtAutomaticHyphenation( int sourceLength, String word, int wordOffset ) {
		// A hyphen appended by an earlier automatic split is removed first, so sourceLength counts
		// source characters only.
		String source = automaticHyphenated ? getText().substring( 0, getText().length() - 1 ) : getText();
		// Lengths outside 1 to the source length leave the fragment whole.
		if( sourceLength <= 0 || sourceLength > source.length() ) {
			return List.of( this );
		}

		int offset = getIndex();
		TextFragmentInformation first = copyForAutomaticHyphenation( source.substring( 0, sourceLength ) + "-", offset );
		first.automaticHyphenated = true;
		// The source range covers only the sourceLength source characters; the appended '-' has
		// none.
		copySourceRangeTo( first, 0, sourceLength );
		first.setAutomaticHyphenationWord( word, wordOffset );
		// Splitting at the very end gives only the hyphenated prefix.
		if( sourceLength == source.length() ) {
			return List.of( first );
		}

		// Example: "hyphen" split at 3 gives "hyp-" at offset and "hen" at offset + 3, whose word
		// offset also advances by 3.
		TextFragmentInformation second = copyForAutomaticHyphenation( source.substring( sourceLength ),
				offset + sourceLength );
		copySourceRangeTo( second, sourceLength, source.length() - sourceLength );
		second.setAutomaticHyphenationWord( word, wordOffset + sourceLength );
		second.setEastAsianBoundaryAdvance( eastAsianBoundaryAdvance );
		return List.of( first, second );
	}

	private TextFragmentInformation copyForAutomaticHyphenation( String text, int offset ) {
		// Single-entry copy that carries over scale, spacing, kashida expansion and the line-break
		// reserve.
		TextFragmentInformation copy = new TextFragmentInformation( parent, layouter, new String[] { text }, 0,
				offset, indexInTextFragment, lineFactor, lineHeight );
		copy.setWidthScale( widthScale );
		copy.setCharacterSpacing( characterSpacing, includeTrailingCharacterSpacing );
		copy.setKashidaExpansion( kashidaExpansion );
		copy.setKashidaLineBreakReserve( kashidaLineBreakReserve );
		return copy;
	}

	@Override
	public double getLineHeight() {
		return lineHeight;
	}

	/** Replaces the text of this fragment and recalculates its width. */
	void setPlaceHolder(String replacement) {
		// Writes into the shared array, so other fragments over the same array read the new text
		// too. singleCharacter keeps its value from construction.
		this.textFragments[textIndex] = replacement;
		updateWidth();
	}
	
	/** Scale of the rendered text width. */
	void setWidthScale( double widthScale ) {
		this.widthScale = widthScale;
		updateWidth();
	}

	void multiplyWidthScale( double scale ) {
		// Scales compound: 0.9 applied twice gives 0.81.
		this.widthScale *= scale;
		updateWidth();
	}

	/** Width at an additional scale, keeping the currently stored scale unchanged. */
	double getWidthAtAdditionalScale( double scale ) {
		// The extra scale multiplies the text length only; spacing, kashida and boundary advance
		// stay as they are.
		return calculateWidth( softHyphenActivated, scale );
	}

	void setCharacterSpacing( double characterSpacing, boolean includeTrailingCharacterSpacing ) {
		this.characterSpacing = characterSpacing;
		this.includeTrailingCharacterSpacing = includeTrailingCharacterSpacing;
		updateWidth();
	}

	/** Extra east-Asian advance that is added to the width of this fragment. */
	void setEastAsianBoundaryAdvance( double advance ) {
		this.eastAsianBoundaryAdvance = Math.max( 0, advance );
		updateWidth();
	}

	/**
	 * Drops the east-Asian boundary advance if the fragment then fits into the given width.
	 */
	boolean trimEastAsianBoundaryAdvanceToFit( double availableWidth ) {
		// A tolerance of 0.01 absorbs rounding. Example: width 105 with an advance of 5 fits an
		// available width of 100, so the advance is dropped and the width becomes 100.
		if( eastAsianBoundaryAdvance <= 0 || width - eastAsianBoundaryAdvance > availableWidth + 0.01 ) {
			return false;
		}
		eastAsianBoundaryAdvance = 0;
		updateWidth();
		return true;
	}

	/** Additional kashida advance that is added to the width of this fragment. */
	void setKashidaExpansion( double kashidaExpansion ) {
		this.kashidaExpansion = Math.max( 0, kashidaExpansion );
		updateWidth();
	}

	double getKashidaExpansion() {
		return kashidaExpansion;
	}

	void setKashidaLineBreakReserve( double kashidaLineBreakReserve ) {
		this.kashidaLineBreakReserve = Math.max( 0, kashidaLineBreakReserve );
	}

	double takeKashidaLineBreakReserve() {
		// Reads and clears the reserve, so it is handed out only once.
		double retval = kashidaLineBreakReserve;
		kashidaLineBreakReserve = 0;
		return retval;
	}

	void setResolvedTab( STTabJc.Enum alignment, double targetWidth ) {
		resolvedTabAlignment = alignment;
		resolvedTabTarget = targetWidth;
	}

	STTabJc.Enum getResolvedTabAlignment() {
		return resolvedTabAlignment;
	}

	double getResolvedTabTarget() {
		return resolvedTabTarget;
	}

	boolean endsWithSoftHyphen() {
		return getText().endsWith( Character.toString( SOFT_HYPHEN ) );
	}

	/**
	 * Active means the trailing soft hyphen is displayed as a hyphen.
	 */
	void setSoftHyphenActivated( boolean softHyphenActivated ) {
		// Activation holds only when the text really ends with a soft hyphen.
		this.softHyphenActivated = softHyphenActivated && endsWithSoftHyphen();
		updateWidth();
	}

	/** Marks punctuation that hangs over the right margin. */
	void setOverflowPunctuationHanging( boolean overflowPunctuationHanging ) {
		this.overflowPunctuationHanging = overflowPunctuationHanging;
	}
	
	boolean isOverflowPunctuationHanging() {
		return overflowPunctuationHanging;
	}

	double getInactiveSoftHyphenWidth() {
		// Width as if the soft hyphen stayed hidden, whatever the current activation.
		return calculateWidth( false );
	}

	private void updateWidth() {
		width = calculateWidth( softHyphenActivated );
	}

	private double calculateWidth( boolean softHyphenActivated ) {
		return calculateWidth( softHyphenActivated, 1.0 );
	}

	private double calculateWidth( boolean softHyphenActivated, double additionalScale ) {
		// Combined and vertical east-Asian text use the same sizes as the constructor, scaled, but
		// without spacing, kashida or boundary advance.
		if( parent != null && parent.getRenderFont().isEastAsianCombine() ) {
			return parent.getRenderFont().getEastAsianCombineCellSize() * 20 * widthScale * additionalScale;
		}
		if( parent != null && parent.getRenderFont().isEastAsianVertical() ) {
			return layouter.getFontDimensions().getRowHeight() * widthScale * additionalScale;
		}
		int clusterCount = layouter.getGlyphClusters( getText() ).size();
		// Spacing applies between clusters, plus after the last one when trailing spacing is
		// included. Example: "abc" as three clusters with spacing 2 and trailing spacing adds 3 ×
		// 2 = 6.
		int spacedGaps = Math.max( 0, clusterCount - 1 )
		+ ( includeTrailingCharacterSpacing && clusterCount > 0 ? 1 : 0 );
		String actualText = getText();
		// An active soft hyphen is measured as a visible '-'.
		if( softHyphenActivated && endsWithSoftHyphen() ) {
			actualText = actualText.substring( 0, actualText.length() - 1 ) + "-";
		}
		return layouter.getTextLength( actualText ) * widthScale * additionalScale
				+ characterSpacing * spacedGaps + kashidaExpansion + eastAsianBoundaryAdvance;
	}

	/** Width of the final glyph cluster, including the width scale. */
	@Override
	public double getLastSignWidth() {
		// A single character's width is its full width, including any spacing and advances.
		if( isSingleCharacter() ) {
			return getWidth();
		}
		// Otherwise the last cluster, or '-' for an active soft hyphen, is measured with the scale
		// and the trailing spacing only.
		String lastSign = softHyphenActivated
				? Character.toString( '-' )
				: getLayouter().getGlyphClusters( getText() ).getLast().text();
		return getLayouter().getTextLength( lastSign ) * widthScale
				+ ( includeTrailingCharacterSpacing ? characterSpacing : 0 );
	}

	@Override
	public String toString() {
		String t = textFragments[textIndex];
		// One-character text also shows its character code, so invisible characters can be read.
		if( t.length() == 1 ) {
			t += " (" + (int) t.charAt( 0 ) + " )";
		}
		return "TextFragmentInformation{" + "text=" + t + // //$NON-NLS-1$
				", textIndex=" + textIndex + // //$NON-NLS-1$
				", width=" + width + // //$NON-NLS-1$
				", line=" + getLine() + // //$NON-NLS-1$
				", textField=" + getTextField() + // //$NON-NLS-1$
				", textFragments=" + Arrays.toString( textFragments ) + // //$NON-NLS-1$
				'}';
	}

}
