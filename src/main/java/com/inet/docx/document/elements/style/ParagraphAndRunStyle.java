package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.xwpf.usermodel.XWPFStyleDefaults;

import java.awt.Color;
import java.awt.Font;
import java.math.BigInteger;
import java.util.List;
import java.util.SequencedCollection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrBase;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STCombineBrackets;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STEm;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextAlignment;

/**
 * A paragraph style info.
 */
public class ParagraphAndRunStyle implements Style
{

    /**
     * The inheritance chain that the getters walk. It must not form a cycle.
     */
    private ParagraphAndRunStyle parentStyle;

    /**
     * Used as the fallback at the root of the chain for spacing, indent, tabs and overflow
     * punctuation only.
     */
    private ParagraphAndRunStyle defaultStyle;

    private ParagraphAndRunStyle linkStyle;

    private Spacing spacing;

    private Indent indent;

    private List<Tab> tabData;

    private String name;

    /**
     * A null Boolean flag means unset, and the value is inherited from the parent chain.
     */
    private Boolean contextualSpacing;

    private Boolean bidirectional;

    private Boolean paragraphSnapToGrid;

    private Boolean suppressLineNumbers;

    private Boolean autoSpaceDE;

    private Boolean autoSpaceDN;

    private Boolean overflowPunctuation;

    private Boolean mirrorIndents;

    private Boolean suppressAutoHyphens;

    private STJc.Enum horAlign;

    private STTextAlignment.Enum textAlignment;

    private NumberingLevel numberingLevel;

    private java.math.BigInteger numberingId;

    private Integer numberingLevelValue;

    /**
     * True only after setNumberingProperties received a non-null id. The id then wins over
     * numberingLevel and the parent.
     */
    private boolean numberingIdSpecified;

    private boolean numberingLevelSpecified;

    private RunRenderInformations textRenderInformations;

    private BorderLines border;

    private Color areaBackground;

    /**
     * Tells an explicit null background apart from an unset one.
     */
    private boolean areaBackgroundSpecified;

    private TextFrame textFrame;

    /**
     * Never null. It is created here, copied by clone and rebuilt by mergeStyles, and the
     * pagination getters and setters rely on that.
     */
    private ParagraphPaginationProperties pagination = new ParagraphPaginationProperties();

    /**
     * Instanciates a new paragraph and run style with the specified text rendering informations and default style.
     *
     * @param textRenderInformations The text rendering informations.
     * @param defaultStyle The default style.
     */
    public ParagraphAndRunStyle( RunRenderInformations textRenderInformations, ParagraphAndRunStyle defaultStyle )
    {
        // The render informations must not be null. Almost every run getter dereferences them
        // without a check.
        this.textRenderInformations = textRenderInformations;
        this.defaultStyle = defaultStyle;
    }

    /**
     * Returns the default style for this ParagraphAndRunStyle.
     *
     * @return The default style, may be null.
     */
    public ParagraphAndRunStyle getDefaultStyle()
    {
        return defaultStyle;
    }

    /**
     * Return only the used text render informations.
     *
     * @return The all render informations to use, never null.
     */
    public RunRenderInformations getTextRenderInformations()
    {
        return textRenderInformations;
    }

    /**
     * Sets the name of the style. Not needed to render the values, only as detail info and for later id references.
     *
     * @param name The name without white spaces; must not be null.
     * @see #getName
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Gets the name of the style.
     *
     * @return The name, never null.
     * @see #setName
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * Add a parent font style to this font style. Resolve missing font infos in an unstructured way. But no cyclic
     * dependency should be added this will result in a infinite loop!
     *
     * @param fi The parent font style; must not be null.
     */
    public void setParentFontStyle( ParagraphAndRunStyle fi )
    {
        // Every cascading getter recurses along this link. A cycle makes each of them recurse
        // until the stack overflows.
        this.parentStyle = fi;
    }


    /**
     * Sets the link style of this graphic run. It contains the spacing and some other attributes, not covered by the
     * direct font info. It a hyperlink did not specify a style ID, we still need this information at some point.
     *
     * @param linkStyle The link style; must not be null.
     */
    public void setLinkStyle( ParagraphAndRunStyle linkStyle )
    {
        this.linkStyle = linkStyle;
    }

    /**
     * Gets the font size of this nested font.
     *
     * @return The font size in points, or null if unspecified.
     */
    public Float getFontSize()
    {
        Float res = null;
        if( textRenderInformations.getFontSize() != null )
        {
            res = textRenderInformations.getFontSize();
        }
        else
        {
            if( this.parentStyle != null )
            {
                res = this.parentStyle.getFontSize();
            }
        }
        return res;
    }

    /**
     * Gets the complex script font size of this nested font.
     *
     * @return The complex script font size in points, or null if unspecified.
     */
    public Float getComplexScriptFontSize()
    {
        Float res = null;
        if( textRenderInformations.getComplexScriptFontSize() != null )
        {
            res = textRenderInformations.getComplexScriptFontSize();
        }
        else
        {
            if( this.parentStyle != null )
            {
                res = this.parentStyle.getComplexScriptFontSize();
            }
        }
        return res;
    }

    /**
     * Gets whether this nested font is bold.
     *
     * @return True if the font is bold, false if not, or null if unspecified.
     */
    protected Boolean getBold()
    {
        Boolean res = null;
        if( textRenderInformations.getBold() != null )
        {
            res = textRenderInformations.getBold();
        }
        else
        {
            if( this.parentStyle != null )
            {
                res = this.parentStyle.getBold();
            }
        }
        return res;
    }

    /**
     * Get the location of the bold value inside the font style value.
     * 
     * @return The bold position, never null.
     */
    private int getBoldValue()
    {
        int result = 0;
        Boolean bold = getBold();
        if( bold != null )
        {
            // An unspecified bold counts as not bold, so the result is always a valid font style
            // bit.
            result = bold ? Font.BOLD : 0;
        }
        return result;
    }

    /**
     * Get the location of the italic value inside the font style value.
     * 
     * @return The italic position, never null.
     */
    private int getItalicValue()
    {
        int result = 0;
        Boolean italic = getItalic();
        if( italic != null )
        {
            result = italic ? Font.ITALIC : 0;
        }
        return result;
    }

    /**
     * Gets whether this nested font is italic.
     *
     * @return True if the font is italic, false if not, or null if unspecified.
     */
    protected Boolean getItalic()
    {
        Boolean res = null;
        if( textRenderInformations.getItalic() != null )
        {
            res = textRenderInformations.getItalic();
        }
        else
        {
            if( this.parentStyle != null )
            {
                res = this.parentStyle.getItalic();
            }
        }
        return res;
    }

    /**
     * Gets whether this nested font uses complex script-specific bold properties (rtl).
     *
     * @return true if the font is bold according to the complex script properties; false otherwise or null if unspecified.
     */
    protected Boolean getComplexScriptBold()
    {
        Boolean res = null;
        if( textRenderInformations.getComplexScriptBold() != null )
        {
            res = textRenderInformations.getComplexScriptBold();
        }
        else
        {
            if( this.parentStyle != null )
            {
                res = this.parentStyle.getComplexScriptBold();
            }
        }
        return res;
    }

    /**
     * Gets whether this nested font uses complex script-specific italic properties (rtl).
     *
     * @return true if the font is italic according to the complex script properties; false otherwise or null if unspecified.
     */
    protected Boolean getComplexScriptItalic()
    {
        Boolean res = null;
        if( textRenderInformations.getComplexScriptItalic() != null )
        {
            res = textRenderInformations.getComplexScriptItalic();
        }
        else
        {
            if( this.parentStyle != null )
            {
                res = this.parentStyle.getComplexScriptItalic();
            }
        }
        return res;
    }

    /**
     * Returns the w:cs run element.
     *
     * @return True if the run should use complex script properties (rtl), false if not, or null if unspecified.
     */
    protected Boolean getComplexScript()
    {
        Boolean res = null;
        if( textRenderInformations.getComplexScript() != null )
        {
            res = textRenderInformations.getComplexScript();
        }
        else
        {
            if( this.parentStyle != null )
            {
                res = this.parentStyle.getComplexScript();
            }
        }
        return res;
    }

    /**
     * Gets the font style. A bold font returns Font.BOLD, a italic font Font.ITALIC.
     *
     * @return The font style.
     */
    public int getFontStyle()
    {
        // Font.BOLD is 1 and Font.ITALIC is 2, so a bold italic style gives 3, the same as
        // Font.BOLD | Font.ITALIC. An unspecified value counts as plain.
        return getBoldValue() + getItalicValue();
    }

    /**
     * Gets the font names of this nested font.
     *
     * @return The font names, never null.
     */
    public SequencedCollection<String> getFontNames()
    {
        // The parent's names are resolved first, then merged slot by slot under this style's own
        // font names.
        final SequencedCollection<String> toUse;
        if( parentStyle != null )
        {
            toUse = parentStyle.getFontNames();
        }
        else
        {
            toUse = null;
        }
        return FontSlotNames.merge( this.textRenderInformations.getFontNames(), toUse );
    }

    /**
     * Gets the font color of this nested font.
     *
     * @return The font color, or null if unspecified.
     */
    public Color getFontColor()
    {
        Color res = null;
        if( textRenderInformations.getFontColor() != null )
        {
            res = textRenderInformations.getFontColor();
        }
        else
        {
            if( this.parentStyle != null )
            {
                res = this.parentStyle.getFontColor();
            }
        }
        return res;
    }

    /**
     * Gets the line and paragraph spacing.
     *
     * @param toplevel True if the spacing of the default style should be used as fallback.
     * @return The spacing info, may be null.
     */
    public Spacing getParagraphSpacing( final boolean toplevel )
    {
        // The toplevel flag is passed down the whole chain. The default style is consulted only at
        // the chain root, and only its own spacing field, not its parents.
        Spacing parent = null;
        if( this.spacing == null )
        {

            if( this.parentStyle != null )
            {
                parent = this.parentStyle.getParagraphSpacing( toplevel );
            }
            else
            {
                if( toplevel && this.defaultStyle != null )
                {
                    parent = this.defaultStyle.spacing;
                }
            }
            return parent;
        }

        if( this.parentStyle != null )
        {
            // Own values override the resolved parent spacing. Spacing.mergeSpacing fills in the
            // gaps from the parent.
            return Spacing.mergeSpacing( this.spacing, this.parentStyle.getParagraphSpacing( toplevel ) );
        }
        if( toplevel && this.defaultStyle != null )
        {
            return Spacing.mergeSpacing( this.spacing, this.defaultStyle.spacing );
        }
        return this.spacing;
    }

    /**
     * Gets the spacing between characters for this nested font.
     *
     * @return The spacing between characters.
     */
    public Float getFontSpacing()
    {
        Float parent = null;
        if( textRenderInformations.getFontSpacing() != null )
        {
            parent = textRenderInformations.getFontSpacing();
        }
        else if( parentStyle != null )
        {
            parent = parentStyle.getFontSpacing();
        }
        return parent;
    }

    /**
     * Returns the minimum font size for which kerning should be applied.
     *
     * @return The minimum size, or null if unspecified.
     */
    public Float getKerningMinimumSize()
    {
        Float parent = null;
        if( textRenderInformations.getKerningMinimumSize() != null )
        {
            parent = textRenderInformations.getKerningMinimumSize();
        }
        else if( parentStyle != null )
        {
            parent = parentStyle.getKerningMinimumSize();
        }
        return parent;
    }

    /**
     * Returns whether all lowercase letters in the countable text should be displayed as their uppercase variants.
     *
     * @return True if string content of the local run should be capitalized; false otherwise, or null if inherited.
     */
    public Boolean getCaps()
    {
        Boolean parent = null;
        if( textRenderInformations.getCaps() != null )
        {
            parent = textRenderInformations.getCaps();
        }
        else if( parentStyle != null )
        {
            parent = parentStyle.getCaps();
        }
        return parent;
    }

    /**
     * Returns whether all lowercase letters, or letters that would otherwise not be uppercase, should be displayed as their respective uppercase letters that are at least two points
     * smaller than the fallback glyph size.
     *
     * @return True if string content of the local run should be capitalized; false otherwise, or null if inherited.
     */
    public Boolean getSmallCaps()
    {
        Boolean parent = null;
        if( textRenderInformations.getSmallCaps() != null )
        {
            parent = textRenderInformations.getSmallCaps();
        }
        else if( parentStyle != null )
        {
            parent = parentStyle.getSmallCaps();
        }
        return parent;
    }

    /**
     * Sets the line and paragraph spacing.
     *
     * @param spacing The spacing
     */
    public void setSpacing( Spacing spacing )
    {
        this.spacing = spacing;
    }

    /**
     * Sets the indent of this paragraph.
     * 
     * @param indent the indent
     */
    public void setIndent( Indent indent )
    {
        this.indent = indent;
    }

    /**
     * Gets the indent of this paragraph.
     * 
     * @return The indent.
     */
    public Indent getIndent()
    {
        // The default style is used only when there is no parent. With a parent, the fallback to
        // the default happens at the chain root instead.
        Indent indent = this.indent;
        if( indent == null && parentStyle != null )
        {
            indent = parentStyle.getIndent();
        }
        else if( indent == null && defaultStyle != null )
        {
            indent = defaultStyle.getIndent();
        }
        return indent;
    }

    /**
     * Gets whether the paragraph should be kept on the same page.
     *
     * @return True if the lines of the paragraph should be kept on the same page.
     */
    public boolean isKeepParagraphOnTheSamePage()
    {
        // An unspecified setting anywhere along the chain counts as false.
        Boolean res = getKeepParagraphOnTheSamePageSetting();
        return res != null && res.booleanValue();
    }

    /**
     * Returns the cascaded {@code w:keepLines} setting, preserving whether it was explicitly set.
     *
     * @return the resolved setting, or {@code null} when the whole style chain leaves it unspecified
     */
    public @Nullable Boolean getKeepParagraphOnTheSamePageSetting()
    {
        return pagination.keepLines( parentStyle );
    }

    /**
     * Enables this flag for paragraph to prevent theme splitting on page overflow/break.
     */
    public void setKeepParagraphOnTheSamePage()
    {
        pagination.keepParagraphOnTheSamePage = true;
    }

    /**
     * Enables or disables this flag for paragraph to prevent theme splitting on page overflow/break.
     *
     * @param b TRUE enables the flag, FALSE to disable
     */
    public void setKeepParagraphOnTheSamePage( boolean b )
    {
        pagination.keepParagraphOnTheSamePage = b;
    }

    /**
     * Gets whether the line and the next paragraph should be kept on the same page.
     *
     * @return True if the paragraph should be kept on the same page as the next paragraph.
     */
    public boolean isKeepParagraphTogetherWithNextParagraph()
    {
        Boolean res = getKeepParagraphTogetherWithNextParagraphSetting();
        // An unspecified setting counts as false.
        return res != null && res.booleanValue();
    }

    /**
     * Returns the cascaded {@code w:keepNext} setting, preserving whether it was explicitly set.
     *
     * @return the resolved setting, or {@code null} when the whole style chain leaves it unspecified
     */
    public @Nullable Boolean getKeepParagraphTogetherWithNextParagraphSetting()
    {
        return pagination.keepNext( parentStyle );
    }

    /**
     * Enables the flag of this style to claim to keep with the next paragraph.
     */
    public void setKeepParagraphTogetherWithNextParagraph()
    {
        pagination.keepParagraphTogetherWithNextParagraph = true;
    }

    /**
     * Sets the specified flag indicating whether the next paragraph should be kept on the same page with the current.
     *
     * @param hide true if the paragraph flag to be enabled, false disables the flag.
     */
    public void setKeepParagraphTogetherWithNextParagraph( boolean hide )
    {
        pagination.keepParagraphTogetherWithNextParagraph = hide;
    }

    /**
     * Returns true if the flag for a page-break is enabled.
     *
     * @return true if a page-break is wanted, never null, default is false.
     */
    public boolean isPageBreakBefore()
    {
        Boolean result = getPageBreakBeforeSetting();
        // An unspecified setting counts as no page break.
        return result != null && result;
    }

    /**
     * Returns the cascaded {@code w:pageBreakBefore} setting, preserving whether it was explicitly set.
     *
     * @return the resolved setting, or {@code null} when the whole style chain leaves it unspecified
     */
    public @Nullable Boolean getPageBreakBeforeSetting()
    {
        return pagination.pageBreakBefore( parentStyle );
    }

    /**
     * Enables the page break flag of this paragraph style.
     */
    public void setPageBreakBefore()
    {
        pagination.pageBreakBefore = true;
    }

    /**
     * Activates or disables the page break flag of this paragraph style.
     *
     * @param b true activates a force page break before a paragraph with this style, starts on new page.
     */
    public void setPageBreakBefore( boolean b )
    {
        pagination.pageBreakBefore = b;
    }

    /**
     * Gets the underline info.
     *
     * @return The underline info.
     */
    public LineProperties getUnderline()
    {
        if( textRenderInformations.getUnderline() != null )
        {
            return textRenderInformations.getUnderline();
        }
        else if( parentStyle != null )
        {
            return parentStyle.getUnderline();
        }
        return null;
    }

    /**
     * Return a informations that determines if the text should be invisible. If TRUE the text should not be rendered, if FALSE it should be regard
     * as visible.
     *
     * @return True if the text should be invisible
     */
    public Boolean getVanish()
    {
        Boolean result = null;
        if( textRenderInformations.getVanish() != null )
        {
            result = textRenderInformations.getVanish();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getVanish();
        }
        return result;
    }

    /**
     * Return a informations that indicate that the text should be deleted. If TRUE the text should be rendered as "deleted",
     * if FALSE it should be regard as added.
     *
     * @return True if the text should be deleted.
     */
    public Boolean getStrikethrough()
    {
        Boolean result = null;
        if( textRenderInformations.getStrikethrough() != null )
        {
            result = textRenderInformations.getStrikethrough();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getStrikethrough();
        }
        return result;
    }

    /**
     * Returns the style of the strike decoration.
     *
     * @return The strike style, or null if unspecified.
     */
    public TextStrikeStyle getStrikeStyle()
    {
        TextStrikeStyle result = null;
        if( textRenderInformations.getStrikeStyle() != null )
        {
            result = textRenderInformations.getStrikeStyle();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getStrikeStyle();
        }
        return result;
    }

    /**
     * Get the text border.
     *
     * @return The border, or null if nothing defined.
     */
    public LineProperties getRunBorder()
    {
        LineProperties result = null;
        if( textRenderInformations.getRunBorder() != null )
        {
            result = textRenderInformations.getRunBorder();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getRunBorder();
        }
        return result;
    }

    /**
     * Gets the emphasis mark.
     *
     * @return The mark, or null if unspecified.
     */
    public STEm.Enum getEmphasisMark()
    {
        STEm.Enum result = null;
        if( textRenderInformations.getEmphasisMark() != null )
        {
            result = textRenderInformations.getEmphasisMark();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getEmphasisMark();
        }
        return result;
    }

    /**
     * Gets whether the text should be combined into a single glyph when rendered.
     *
     * @return True if the text counts as one glyph, false otherwise, or null if inherited.
     */
    public Boolean getEastAsianCombine()
    {
        Boolean result = null;
        if( textRenderInformations.getEastAsianCombine() != null )
        {
            result = textRenderInformations.getEastAsianCombine();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getEastAsianCombine();
        }
        return result;
    }

    /**
     * Gets the east asian combine brackets, or null if not used
     */
    public STCombineBrackets.Enum getEastAsianCombineBrackets()
    {
        STCombineBrackets.Enum result = null;
        if( textRenderInformations.getEastAsianCombineBrackets() != null )
        {
            result = textRenderInformations.getEastAsianCombineBrackets();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getEastAsianCombineBrackets();
        }
        return result;
    }

    /**
     * Returns whether the run glyphs of this nested font must be displayed vertically (rotated). This should happen only
     * for east asian font.
     * 
     * @return the true if vertical, false otherwise, otherwise if inherited.
     */
    public Boolean getEastAsianVertical()
    {
        Boolean result = null;
        if( textRenderInformations.getEastAsianVertical() != null )
        {
            result = textRenderInformations.getEastAsianVertical();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getEastAsianVertical();
        }
        return result;
    }

    /**
     * Gets the special text effects that should be applied, based on the properties of the text.
     *
     * @return a bean with all typographical marks; never null.
     */
    public TextEffects getTextEffects()
    {
        // At the chain root, an empty effects set is inherited, so the result is never built
        // against null.
        return textRenderInformations.getTextEffects().inherit( parentStyle == null ? TextEffects.EMPTY : parentStyle.getTextEffects() );
    }

    /**
     * Gets the font outline info.
     *
     * @return True if the font should be rendered as outline, false otherwise, or null if inherited.
     */
    public Boolean getOutline()
    {
        Boolean result = null;
        if( textRenderInformations.getOutline() != null )
        {
            result = textRenderInformations.getOutline();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getOutline();
        }
        return result;
    }

    /**
     * The font shadow info.
     *
     * @return True if the font should be rendered with shadow, false otherwise, or null if inherited.
     */
    public Boolean getShadow()
    {
        Boolean result = null;
        if( textRenderInformations.getShadow() != null )
        {
            result = textRenderInformations.getShadow();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getShadow();
        }
        return result;
    }

    /**
     * The font emboss info.
     *
     * @return True if the font should be rendered embossed (raised, highlighted), false otherwise, or null if inherited.
     */
    public Boolean getEmboss()
    {
        Boolean result = null;
        if( textRenderInformations.getEmboss() != null )
        {
            result = textRenderInformations.getEmboss();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getEmboss();
        }
        return result;
    }

    /**
     * The font imprint (debossed) info.
     *
     * @return True if the font should be rendered as 3D (cut in typing plate), false otherwise, or null if inherited.
     */
    public Boolean getImprint()
    {
        Boolean result = null;
        if( textRenderInformations.getImprint() != null )
        {
            result = textRenderInformations.getImprint();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getImprint();
        }
        return result;
    }

    /**
     * Gets whether the line should be spaced to the document grid.
     *
     * @return The spaced info or null if not used.
     */
    public Boolean getSnapToGrid()
    {
        // This is the run-level snap-to-grid flag. The paragraph-level flag is kept separately in
        // paragraphSnapToGrid.
        Boolean result = null;
        if( textRenderInformations.getSnapToGrid() != null )
        {
            return textRenderInformations.getSnapToGrid();
        }
        else if( parentStyle != null )
        {
            return parentStyle.getSnapToGrid();
        }
        return result;
    }

    /**
     * Gets a flag to ignore spacing between text of a similar style. True if the spacing is ignored, false or null
     * otherwise.
     *
     * @return True if the spacing is ignored, false otherwise, or null if unspecified.
     */
    public Boolean getContextualSpacing()
    {
        Boolean result = null;
        // An explicit FALSE on this style stops the parent value. Only null inherits.
        if( contextualSpacing == null && parentStyle != null )
        {
            result = parentStyle.getContextualSpacing();
        }
        else if( contextualSpacing != null )
        {
            result = contextualSpacing;
        }
        return result;
    }

    /**
     * Sets the flag to ignore similar spacing - see {@link #getContextualSpacing()}.
     *
     * @param b True if similar spaced neighbors should be ignored, false otherwise.
     */
    public void setContextualSpacing( Boolean b )
    {
        contextualSpacing = b;
    }

    public Boolean getBidirectional()
    {
        Boolean parent = null;
        if( bidirectional != null )
        {
            parent = bidirectional;
        }
        else if( parentStyle != null )
        {
            parent = parentStyle.getBidirectional();
        }
        return parent;
    }

    /**
     * Returns the rtl setting for run content.
     *
     * @return true if the run content is right-to-left; otherwise false.
     */
    public Boolean getRightToLeft()
    {
        Boolean result = null;
        if( textRenderInformations.getRightToLeft() != null )
        {
            result = textRenderInformations.getRightToLeft();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getRightToLeft();
        }
        return result;
    }

    /**
     * Gets the language tag for latin characters. This tag might contain country, dialect, script, variant, region, based on the language.
     * No internal validation is done, so read them carefully.
     *
     * @return the language tag (BCP 47-compliant) or null if unspecified.
     */
    public String getLanguageTag()
    {
        String result = null;
        if( textRenderInformations.getLanguageTag() != null )
        {
            result = textRenderInformations.getLanguageTag();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getLanguageTag();
        }
        return result;
    }

    /**
     * Gets the language tag for east-asian characters. This tag might contain country, dialect, script, variant, region, based on the language.
     * No internal validation is done, so read them carefully.
     *
     * @return the language tag (BCP 47-compliant) or null if unspecified.
     */
    public String getEastAsiaLanguageTag()
    {
        String result = null;
        if( textRenderInformations.getEastAsiaLanguageTag() != null )
        {
            result = textRenderInformations.getEastAsiaLanguageTag();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getEastAsiaLanguageTag();
        }
        return result;
    }

    /**
     * Gets the language tag for complex-script (right-to-left like) characters. This tag might contain country, dialect, script, variant, region,
     * based on the language.
     * No internal validation is done, so read them carefully.
     *
     * @return the language tag (BCP 47-compliant) or null if unspecified.
     */
    public String getComplexScriptLanguageTag()
    {
        String result = null;
        if( textRenderInformations.getComplexScriptLanguageTag() != null )
        {
            result = textRenderInformations.getComplexScriptLanguageTag();
        }
        else if( parentStyle != null )
        {
            result = parentStyle.getComplexScriptLanguageTag();
        }
        return result;
    }

    /**
     * Sets the bidirectional bit for paragraphs.
     *
     * @param b True of this style should have the rtl flag.
     */
    public void setBidirectional( Boolean b )
    {
        bidirectional = b;
    }

    /**
     * Returns a flag to instruct the layout engine to to insert a hidden space between ideographic text and non-ideographic text
     * when displaying a paragraph.
     *
     * @return True if ideographic text and non-ideographic text should be separated with a space during displaying, false if no hidden space.
     */
    public Boolean getAutoSpaceDE()
    {
        if( autoSpaceDE != null )
        {
            return autoSpaceDE;
        }
        // An explicit value wins. At the root without a value, the result is null, and the default
        // style is not consulted.
        return this.parentStyle == null ? null : this.parentStyle.getAutoSpaceDE();
    }

    /**
     * Sets a flag to instruct the layout engine to to insert a hidden space between ideographic text and non-ideographic text
     * when displaying a paragraph.
     * 
     * @param autoSpaceDE A flag.
     */
    public void setAutoSpaceDE( Boolean autoSpaceDE )
    {
        this.autoSpaceDE = autoSpaceDE;
    }

    /**
     * Returns a flag to instruct the layout engine to to insert a hidden space between ideographic text and numberic text
     * when displaying a paragraph.
     *
     * @return The flag, or null if unspecified.
     */
    public Boolean getAutoSpaceDN()
    {
        if( autoSpaceDN != null )
        {
            return autoSpaceDN;
        }
        // Only null inherits, and the default style is not consulted.
        return this.parentStyle == null ? null : this.parentStyle.getAutoSpaceDN();
    }

    /**
     * Sets a flag to instruct the layout engine to to insert a hidden space between ideographic text and numberic text
     * when displaying a paragraph.
     * 
     * @param autoSpaceDN
     */
    public void setAutoSpaceDN( Boolean autoSpaceDN )
    {
        this.autoSpaceDN = autoSpaceDN;
    }

    /**
     * Returns the flag to enable text containing punctuation extending past the extents of the text extent. Adjust
     * text spacing accordingly. That means, punctuation characters do not increase the text length (behave like
     * word-wrap).
     * 
     * @return The punctuation enabled or disabled state, or null if unspecified.
     */
    public Boolean getOverflowPunctuation()
    {
        if( overflowPunctuation != null )
        {
            return overflowPunctuation;
        }
        if( this.parentStyle != null )
        {
            return this.parentStyle.getOverflowPunctuation();
        }
        // Unlike the other paragraph flags, this one also falls back to the default style at the
        // chain root.
        return this.defaultStyle == null ? null : this.defaultStyle.getOverflowPunctuation();
    }

    /**
     * Sets a flag to enable text containing punctuation extending past the extents of the text extent. Adjust
     * text spacing accordingly. That means, punctuation characters do not increase the text length (behave like
     * word-wrap).
     * 
     * @param overflowPunctuation The enabled or disabled state.
     */
    public void setOverflowPunctuation( Boolean overflowPunctuation )
    {
        this.overflowPunctuation = overflowPunctuation;
    }

    /**
     * Returns a flag to print {@link #getIndent() indent} at different sides depending of page side (left and right).
     * Which means, That this paragraph is facing at the inside margin always, instead of the absolute margin side.
     * 
     * @return True if the indent moves to the inside margin, false if not, or null if unspecified.
     */
    public Boolean getMirrorIndents()
    {
        if( mirrorIndents != null )
        {
            return mirrorIndents;
        }
        // Only null inherits, and the default style is not consulted.
        return this.parentStyle == null ? null : this.parentStyle.getMirrorIndents();
    }

    /**
     * Sets a flag to print {@link #getIndent() indent} at different sides depending of page side (left and right).
     * Which means, That this paragraph is facing at the inside margin always, instead of the absolute margin side.
     * 
     * @param mirrorIndents The enabled or disabled state.
     */
    public void setMirrorIndents( Boolean mirrorIndents )
    {
        this.mirrorIndents = mirrorIndents;
    }

    /**
     * Returns whether automatic hyphenation is suppressed for this paragraph.
     * 
     * @return True if suppressed, false if not, or null if unspecified.
     */
    public Boolean getSuppressAutoHyphens()
    {
        if( suppressAutoHyphens != null )
        {
            return suppressAutoHyphens;
        }
        // Only null inherits, and the default style is not consulted.
        return this.parentStyle == null ? null : this.parentStyle.getSuppressAutoHyphens();
    }

    /**
     * Defines whether automatic hyphenation is suppressed for this paragraph.
     * 
     * @param suppressAutoHyphens True to suppress, false to allow, or null if unspecified.
     */
    public void setSuppressAutoHyphens( Boolean suppressAutoHyphens )
    {
        this.suppressAutoHyphens = suppressAutoHyphens;
    }

    /**
     * Gets whether the paragraph should snap to the document grid.
     *
     * @return The snap state, or null if unspecified.
     */
    public Boolean getParagraphSnapToGrid()
    {
        if( this.paragraphSnapToGrid != null )
        {
            return paragraphSnapToGrid;
        }
        if( this.parentStyle != null )
        {
            return this.parentStyle.getParagraphSnapToGrid();
        }
        // Unlike getOverflowPunctuation, the default style is not used here.
        return null;
    }

    /**
     * Sets whether the paragraph should snap to the document grid.
     *
     * @param snapToGrid The snap state.
     */
    public void setParagraphSnapToGrid( Boolean snapToGrid )
    {
        this.paragraphSnapToGrid = snapToGrid;
    }

    /**
     * Return the flag to indicate that line numbers should be surpressed. Line numbers are not printed on document level.
     *
     * @return True if line number should be hidden.
     */
    public Boolean getSuppressLineNumbers()
    {
        if( suppressLineNumbers != null )
        {
            return suppressLineNumbers;
        }
        if( this.parentStyle != null )
        {
            return this.parentStyle.getSuppressLineNumbers();
        }

        // The default style is not used here either.
        return null;
    }

    /**
     * Sets the flag to indicate that line numbers should be surpressed. Line numbers are not printed on document level.
     *
     * @param suppressLineNumbers True if line number should be hidden.
     */
    public void setSuppressLineNumbers( Boolean suppressLineNumbers )
    {
        this.suppressLineNumbers = suppressLineNumbers;
    }

    /**
     * Gets this property indicating whether the first and last lines of this paragraph should be kept on the same page.
     * Returns:
     * <ul>
     * <li>{@code TRUE} – if the flag is enabled</li>
     * <li>{@code FALSE} – if the flag is disabled</li>
     * <li>{@code null} – if undefined</li>
     * </ul>
     *
     * @return the control setting, or {@code null} when the whole style chain leaves it unspecified
     * @see #setWidowControl(Boolean)
     */
    public @Nullable Boolean getWidowControl()
    {
        return pagination.widowControl( parentStyle );
    }

    /**
     * Sets the property indicating whether the first and last lines of this paragraph should be kept on the same page.
     *
     * @param widowControl {@code TRUE} to enable the flag, {@code FALSE} to disable, or {@code null} to unset.
     */
    public void setWidowControl( Boolean widowControl )
    {
        // null removes this style's own value, so the setting inherits from the parent again.
        pagination.widowControl = widowControl;
    }

    /**
     * Gets the tab data entries that should be applied on the text render.
     * 
     * @return The tab data, may be null.
     */
    public List<Tab> getTabData()
    {
        // The base list comes from the parent chain, or from the default style at the root. This
        // style's own tabs are cascaded on top. Without own tabs, the inherited list is returned
        // as it is, and it may be null.
        List<Tab> parent = null;
        if( parentStyle != null )
        {
            parent = parentStyle.getTabData();
        }
        else if( defaultStyle != null )
        {
            parent = defaultStyle.getTabData();
        }
        if( tabData != null )
        {
            return Tab.cascade( parent, tabData );
        }
        else
        {
            return parent;
        }
    }

    /**
     * Sets a new tab data info or null.
     * 
     * @param tabData A readonly list with the tabs for this paragraph.
     */
    public void setTabData( List<Tab> tabData )
    {
        this.tabData = tabData;
    }

    /**
     * Gets the horizontal alignment of text content in this paragraph typed as an ST_Jc enum.
     *
     * @return The type of horizontal align.
     */
    public STJc.Enum getHorAlign()
    {
        // Only null inherits. An explicit alignment on this style always wins over the parent.
        if( this.horAlign == null && this.parentStyle != null )
        {
            return this.parentStyle.getHorAlign();
        }
        return this.horAlign;
    }

    /**
     * Gets a fallback border or null if not defined.
     */
    public BorderLines getBorder()
    {
        // The border is taken from the nearest style in the chain that defines one. It is not
        // merged with the parent border here.
        if( border == null && parentStyle != null )
        {
            return parentStyle.getBorder();
        }
        return border;
    }

    /**
     * Sets the fallback border or null.
     */
    public void setBorder( BorderLines border )
    {
        this.border = border;
    }

    /**
     * Returns an area-fallback color that represents the area into which a fallback-matte
     * will be printed.
     *
     * @return null if nothing defined at all or the explicit area-color.
     */
    public Color getAreaBackground()
    {
        // The specified flag lets an explicit null background override a parent color. Without the
        // flag, a null field would fall through to the parent.
        if( areaBackgroundSpecified )
        {
            return areaBackground;
        }
        if( parentStyle != null )
        {
            return parentStyle.getAreaBackground();
        }
        return null;
    }

    /**
     * Sets a fallback color that represents the area background.
     *
     * @param areaBackground The area into which a fallback-matte might be printed, or
     *            null if the style does not contain a specified area.
     */
    public void setAreaBackground( Color areaBackground )
    {
        this.areaBackground = areaBackground;
        // The flag is set even for a null color. Passing null therefore means "explicitly no
        // background", not "inherit".
        this.areaBackgroundSpecified = true;
    }

    private boolean hasAreaBackgroundSetting()
    {
        // This walks the whole parent chain, because a setting made on any ancestor counts as
        // specified.
        return areaBackgroundSpecified || ( parentStyle != null && parentStyle.hasAreaBackgroundSetting() );
    }

    /**
     * The text frame allows to position the paragraph relative to the absolute page.
     *
     * @return The data, null allowed.
     */
    public TextFrame getTextFrame()
    {
        // Own frame values are merged over the parent's resolved frame at every level of the
        // chain.
        if( parentStyle != null )
        {
            return TextFrame.merge( textFrame, parentStyle.getTextFrame() );
        }
        return textFrame;
    }

    /**
     * Sets a new text frame. Could be that other conditions are cascaded or fail.
     *
     * @param textFrame the frame data, could be null.
     */
    public void setTextFrame( TextFrame textFrame )
    {
        this.textFrame = textFrame;
    }

    /**
     * Sets a new horizontal align info or null if nothing specified at the moment.
     * 
     * @param horAlign A new horizontal align info to use.
     */
    public void setHorAlign( STJc.Enum horAlign )
    {
        this.horAlign = horAlign;
    }

    /**
     * The text alignment specifies the vertical alignement info for all characters on one line.
     *
     * @return The alignment type.
     */
    public STTextAlignment.Enum getTextAlignment()
    {
        // Only null inherits. An explicit text alignment on this style always wins over the
        // parent.
        if( this.textAlignment == null && this.parentStyle != null )
        {
            return this.parentStyle.getTextAlignment();
        }
        return this.textAlignment;
    }

    /**
     * Sets a new text alignment for all text on one line. Null is allowed to remove the alignment.
     * 
     * @param textAlignment types.
     */
    public void setTextAlignment( STTextAlignment.Enum textAlignment )
    {
        this.textAlignment = textAlignment;
    }

    /**
     * Returns the current vertical align type of the text itself.
     *
     * @return The text align or null if not specified.
     * @see #getTextAlignment()
     * @see #getVerticalPosition()
     */
    public STVerticalAlignRun.Enum getVerticalAlign()
    {
        STVerticalAlignRun.Enum result = null;
        if( this.textRenderInformations.getVerticalAlign() != null )
        {
            result = this.textRenderInformations.getVerticalAlign();
        }
        else if( this.parentStyle != null )
        {
            result = this.parentStyle.getVerticalAlign();
        }
        return result;
    }

    /**
     * Returns a measurement relative to the default glyph size of the next characters that
     * are displayed horizontally in this style.
     *
     * @return The value, null if unspecified.
     * @see #getVerticalAlign()
     */
    public Float getTextScale()
    {
        Float result = null;
        if( this.textRenderInformations.getTextScale() != null )
        {
            result = this.textRenderInformations.getTextScale();
        }
        else if( this.parentStyle != null )
        {
            result = this.parentStyle.getTextScale();
        }
        return result;
    }

    /**
     * Returns the vertical position offset of the text itself, relative to the
     * baseline. Positive values raise the text and negative values will lower it.
     *
     * @return The value.
     * @see #getVerticalAlign()
     * @see #getTextScale()
     */
    public Integer getVerticalPosition()
    {
        Integer result = null;
        if( this.textRenderInformations.getVerticalPosition() != null )
        {
            result = this.textRenderInformations.getVerticalPosition();
        }
        else if( this.parentStyle != null )
        {
            result = this.parentStyle.getVerticalPosition();
        }
        return result;
    }

    /**
     * @return the value, may be null.
     */
    public Color getFontBackgroundColor()
    {
        Color result = null;
        if(this.textRenderInformations.getFontBackgroundColor() != null )
        {
            result = textRenderInformations.getFontBackgroundColor();
        }
        else if( this.parentStyle != null )
        {
            result = this.parentStyle.getFontBackgroundColor();
        }
        return result;
    }

    /**
     * Creates a clone of this paragraph and run style.
     *
     * @return The copy.
     */
    @Override
    public ParagraphAndRunStyle clone()
    {
        // This is a shallow copy. Render informations, spacing, indent, tab list, border and text
        // frame are the same instances as in the original.
        ParagraphAndRunStyle result = new ParagraphAndRunStyle( this.textRenderInformations, this.defaultStyle );
        result.parentStyle = this.parentStyle;
        result.spacing = this.spacing;
        result.indent = this.indent;
        result.contextualSpacing = this.contextualSpacing;
        result.bidirectional = this.bidirectional;
        result.autoSpaceDE = this.autoSpaceDE;
        result.autoSpaceDN = this.autoSpaceDN;
        result.overflowPunctuation = this.overflowPunctuation;
        result.mirrorIndents = this.mirrorIndents;
        result.suppressAutoHyphens = this.suppressAutoHyphens;
        result.paragraphSnapToGrid = this.paragraphSnapToGrid;
        result.suppressLineNumbers = this.suppressLineNumbers;
        // The pagination holder is copied, not shared, because the pagination setters change it in
        // place. Every other reference below is shared with the original.
        result.pagination = pagination.copy();
        result.tabData = this.tabData;
        result.horAlign = this.horAlign;
        result.textAlignment = this.textAlignment;
        result.name = this.name;
        result.numberingLevel = this.numberingLevel;
        result.numberingId = this.numberingId;
        result.numberingLevelValue = this.numberingLevelValue;
        result.numberingIdSpecified = this.numberingIdSpecified;
        result.numberingLevelSpecified = this.numberingLevelSpecified;
        result.border = this.border;
        result.areaBackground = this.areaBackground;
        result.areaBackgroundSpecified = this.areaBackgroundSpecified;
        result.textFrame = this.textFrame;
        return result;
    }

    /**
     * Gets the parent style of this style.
     */
    @Override
    public Style getParentStyle()
    {
        return this.parentStyle;
    }

    /**
     * Sets the numbering level of this style.
     * @param numberingLevel
     */
    public void setNumbering( NumberingLevel numberingLevel )
    {
        this.numberingLevel = numberingLevel;
    }

    /**
     * Gets the numbering of this style info. Can be an actual value or null if not defined here.
     * 
     * @return The actual numbering infos or null if not specified.
     */
    public NumberingLevel getNumberingLevel()
    {
        return this.numberingLevel;
    }

    /**
     * @param numberingLevelValue the w:ilvl value from paragraph properties, or {@code null} to preserve inheritance.
     */
    public void setNumberingProperties( BigInteger numberingId, Integer numberingLevelValue )
    {
        // A null argument leaves the earlier value and its specified flag untouched. Passing null
        // keeps inheritance instead of clearing it.
        if( numberingId != null )
        {
            this.numberingId = numberingId;
            this.numberingIdSpecified = true;
        }
        if( numberingLevelValue != null )
        {
            this.numberingLevelValue = numberingLevelValue;
            this.numberingLevelSpecified = true;
        }
    }

    /**
     * Get the numbering id from this style or parent style.
     *
     * @return The numbering id, or {@code null} if not specified.
     */
    public BigInteger getNumberingId()
    {
        // The lookup order is an explicitly set id, then the key of this style's own numbering
        // level, then the parent chain. An explicit id therefore wins over an attached
        // NumberingLevel.
        if( numberingIdSpecified )
        {
            return numberingId;
        }
        if( numberingLevel != null )
        {
            return numberingLevel.getKeyValue();
        }
        // Without an explicit id or a numbering level on any style in the chain, the result is
        // null.
        return parentStyle != null ? parentStyle.getNumberingId() : null;
    }

    /**
     * Get the numbering level from this style or parent style.
     *
     * @return The numbering level, or {@code null} if not specified.
     */
    public Integer getNumberingLevelValue()
    {
        // The precedence matches getNumberingId: an explicit w:ilvl, then this style's
        // NumberingLevel, then the parent chain.
        if( numberingLevelSpecified )
        {
            return numberingLevelValue;
        }
        if( numberingLevel != null )
        {
            return numberingLevel.getLevel();
        }
        // Without an explicit level or a numbering level on any style in the chain, the result is
        // null.
        return parentStyle != null ? parentStyle.getNumberingLevelValue() : null;
    }

    /**
     * Merges font infos.
     *
     * @param rpr Direct font infos; can be null.
     * @param docprops Document properties necessary for the DocDefaults
     * @param parentFont The parent font info; null for creating the default style.
     * @param name The name to set.
     * @return New parameter for a new style or the parent font info if no direct font infos are given.
     */
    public static ParagraphAndRunStyle mergeFontInfos( CTRPr rpr, DocumentProperties docprops, ParagraphAndRunStyle parentFont, String name )
    {
        ParagraphAndRunStyle fi = null;
        // Without direct run properties, the parent instance itself is returned, not a copy. It is
        // null when parentFont is null.
        if( rpr != null )
        {
            RunRenderInformations rri = RunRenderInformations.getRenderInformations( rpr, docprops );
            if( parentFont != null )
            {
                // The clone keeps parentFont's own parent. parentFont's run values reach the new
                // style only through the merged render informations on the next line.
                fi = parentFont.clone();
                // The direct run properties win over the parent's values in the merged render
                // informations.
                fi.textRenderInformations = RunRenderInformations.mergeRenderInformations( rri, parentFont );
                // The name grows with each merge. For example, a parent "Normal" and name "Strong"
                // give "Normal-Strong".
                fi.setName( fi.getName() + '-' + name );
            }
            else
            {
                // The document properties must already hold a standard style font here, or this
                // throws NullPointerException.
                ParagraphAndRunStyle standardStyleFont = docprops.getStandardStyleFont();
                // The new root style shares the standard font's default style, not the standard
                // font itself. Run values do not fall back to the standard font through a parent
                // link.
                ParagraphAndRunStyle prs = new ParagraphAndRunStyle( rri, standardStyleFont.defaultStyle );
                prs.setName( name );
                // The standard font's indent is resolved through its chain, unlike its spacing on
                // the next line.
                prs.setIndent( standardStyleFont.getIndent() );
                // Only the standard font's own spacing field is copied, not the spacing resolved
                // through its parents.
                prs.setSpacing( standardStyleFont.spacing );
                fi = prs;
            }

        }
        else
        {
            fi = parentFont;
        }
        return fi;
    }

    /**
     * Returns a copy of the style whose topmost ancestor gets the fallback style as parent.
     *
     * @param fontStyle The style to copy.
     * @param fallback The style to use at the end of the parent chain.
     * @return The layered copy.
     */
    public static ParagraphAndRunStyle layerOverFallback( final ParagraphAndRunStyle fontStyle, final ParagraphAndRunStyle fallback )
    {
        // Every style in the chain is cloned, so the originals and their parent links stay
        // unchanged. For a chain A -> B and fallback F, the result is A' -> B' -> F. The recursion
        // depth equals the chain length, and a cyclic chain never ends.
        ParagraphAndRunStyle tmpStyle = fontStyle.clone();
        if( fontStyle.parentStyle != null )
        {
            // Recursing first means the fallback is attached to the topmost ancestor only.
            tmpStyle.parentStyle = layerOverFallback( fontStyle.parentStyle, fallback );
        }
        else
        {
            // This is the chain root, so the fallback becomes its parent.
            tmpStyle.parentStyle = fallback;
        }
        return tmpStyle;
    }

    /**
     * Merges direct and indirect style informations according to the Word documentation. Direct informations win and
     * indirects loosing. Does not merge the text runs.
     *
     * @param prsp The direct informations.
     * @param prs The indirect informations.
     * @return The merged style, or the direct informations if the names match.
     */
    public static ParagraphAndRunStyle mergeStyles( final ParagraphAndRunStyle prsp, final ParagraphAndRunStyle prs )
    {
        ParagraphAndRunStyle result = null;
        // The direct style is returned as it is, not copied, when the names match or the direct
        // name contains the indirect one. Merged names are built by joining names with '-', so a
        // style that already went through this merge carries its source names. Both names must be
        // non-null, or this throws NullPointerException.
        if( ( prsp.name.equals( prs.name ) ) || ( prsp.name.contains( prs.name ) ) )
        {
            result = prsp;
        }
        else
        {
            // Direct run render values win over indirect ones. The merged style has no parent, so
            // everything inherited must already be folded in here.
            RunRenderInformations tri = RunRenderInformations.mergeRenderInformations( prsp, prs );
            // The direct style's default style is kept. Callers that ask for top-level spacing or
            // indent at the chain root still reach it.
            ParagraphAndRunStyle merged = new ParagraphAndRunStyle( tri, prsp.defaultStyle );
            // Passing false keeps the default style's spacing out of the stored value. The merged
            // style keeps the direct style's default style, so a top-level lookup can still add it
            // later.
            merged.spacing = Spacing.mergeSpacing( prsp.getParagraphSpacing( false ), prs.getParagraphSpacing( false ) );
            merged.indent = prsp.getIndent() != null ? prsp.getIndent() : prs.getIndent();
            // The indirect tabs form the base, and the direct tabs are cascaded on top.
            merged.tabData = Tab.cascade( prs.getTabData(), prsp.getTabData() );
            // For example, a direct style "Body" merged over an indirect style "Normal" is named
            // "Body-Normal".
            merged.setName( prsp.getName() + '-' + prs.getName() );
            // Resolves keepLines, keepNext and pageBreakBefore through each chain, and takes the
            // direct value first.
            merged.pagination = ParagraphPaginationProperties.compose( prsp, prs );
            merged.contextualSpacing = prsp.contextualSpacing != null ? prsp.contextualSpacing : prs.contextualSpacing;
            merged.bidirectional = prsp.bidirectional != null ? prsp.bidirectional : prs.bidirectional;
            // These five flags are taken from each style's resolved chain. contextualSpacing,
            // bidirectional, paragraphSnapToGrid and suppressLineNumbers are taken only from the
            // fields set on the two styles themselves.
            Boolean effectiveAutoSpaceDE = prsp.getAutoSpaceDE();
            merged.autoSpaceDE = effectiveAutoSpaceDE != null ? effectiveAutoSpaceDE : prs.getAutoSpaceDE();
            Boolean effectiveAutoSpaceDN = prsp.getAutoSpaceDN();
            merged.autoSpaceDN = effectiveAutoSpaceDN != null ? effectiveAutoSpaceDN : prs.getAutoSpaceDN();
            Boolean effectiveOverflowPunctuation = prsp.getOverflowPunctuation();
            merged.overflowPunctuation = effectiveOverflowPunctuation != null ? effectiveOverflowPunctuation : prs.getOverflowPunctuation();
            Boolean effectiveMirrorIndents = prsp.getMirrorIndents();
            merged.mirrorIndents = effectiveMirrorIndents != null ? effectiveMirrorIndents : prs.getMirrorIndents();
            Boolean effectiveSuppressAutoHyphens = prsp.getSuppressAutoHyphens();
            merged.suppressAutoHyphens = effectiveSuppressAutoHyphens != null ? effectiveSuppressAutoHyphens : prs.getSuppressAutoHyphens();
            merged.paragraphSnapToGrid = prsp.paragraphSnapToGrid != null ? prsp.paragraphSnapToGrid : prs.paragraphSnapToGrid;
            merged.suppressLineNumbers = prsp.suppressLineNumbers != null ? prsp.suppressLineNumbers : prs.suppressLineNumbers;
            merged.horAlign = prsp.getHorAlign() != null ? prsp.getHorAlign() : prs.getHorAlign();
            merged.textAlignment = prsp.getTextAlignment() != null ? prsp.getTextAlignment() : prs.getTextAlignment();
            merged.numberingLevel = prsp.getNumberingLevel() != null ? prsp.getNumberingLevel() : prs.getNumberingLevel();
            // Both values are resolved through each style's chain before being stored. The merged
            // style has no parent to inherit from later. If both come out null,
            // setNumberingProperties leaves them unspecified, and the getters fall back to the
            // merged numberingLevel.
            BigInteger effectiveNumberingId = prsp.getNumberingId() != null ? prsp.getNumberingId() : prs.getNumberingId();
            Integer effectiveNumberingLevelValue = prsp.getNumberingLevelValue() != null ? prsp.getNumberingLevelValue() : prs.getNumberingLevelValue();
            merged.setNumberingProperties( effectiveNumberingId, effectiveNumberingLevelValue );
            // The direct borders win, and the indirect borders fill in the rest.
            merged.border = BorderLines.merge( prsp.getBorder(), prs.getBorder() );
            // hasAreaBackgroundSetting tells "set to no background" apart from "not set". A direct
            // style that explicitly sets a null background therefore stops the indirect style's
            // color from being used. The merged style has no parent, so the value has to be
            // resolved through each whole chain here.
            if( prsp.hasAreaBackgroundSetting() )
            {
                // The background is resolved through the direct style's whole chain.
                merged.setAreaBackground( prsp.getAreaBackground() );
            }
            else if( prs.hasAreaBackgroundSetting() )
            {
                // Reached only when no style in the direct chain sets a background.
                merged.setAreaBackground( prs.getAreaBackground() );
            }
            // The direct frame values win, and the indirect frame fills in the rest.
            merged.textFrame = TextFrame.merge( prsp.getTextFrame(), prs.getTextFrame() );
            result = merged;
        }
        return result;
    }

    /**
     * Applies paragraph pagination mark-up such as {@code w:keepLines} or {@code w:widowControl} on this style.
     *
     * @param pPr the paragraph-properties source, may be {@code null}
     */
    public void applyPaginationProperties( final @Nullable CTPPrBase pPr )
    {
        // Only the elements present in the properties change this style's flags.
        pagination.apply( pPr );
    }

    /**
     * Applies paragraph pagination defaults from document settings to this style.
     *
     * @param styleDefaults the default style values extracted from {@code docDefaults}
     */
    public void applyPaginationDefaults( final @Nonnull XWPFStyleDefaults styleDefaults )
    {
        // These defaults overwrite the flags already stored here whenever they are non-null.
        pagination.applyDefaults( styleDefaults );
    }

    /**
     * Copies the current pagination flags from this style into the paragraph runtime object.
     *
     * @param data the paragraph target, cannot be {@code null}
     */
    public void applyPaginationFlags( final @Nonnull ParagraphData data )
    {
        // Writes only the three resolved flags. Use applyParagraphPagination when widow control
        // and the direct paragraph properties should apply as well.
        ParagraphPaginationProperties.applyFlags( this, data );
    }

    /**
     * Copies the resolved paragraph pagination settings to the runtime object.
     *
     * @param data the paragraph target, cannot be {@code null}
     * @param pPr the direct paragraph properties, may be {@code null}
     */
    public void applyParagraphPagination( final @Nonnull ParagraphData data, final @Nullable CTPPrBase pPr )
    {
        // Combines the resolved style values with the paragraph's own properties, and the direct
        // properties win.
        ParagraphPaginationProperties.applyParagraph( this, data, pPr );
    }

    /**
     * Holds four tri-state pagination flags. null means unset, and the value is then taken from
     * the parent style's chain.
     */
    private static final class ParagraphPaginationProperties
    {
        private Boolean keepParagraphOnTheSamePage;

        private Boolean keepParagraphTogetherWithNextParagraph;

        private Boolean pageBreakBefore;

        private Boolean widowControl;

        /**
         * The copy keeps a clone's setters from changing the original, because those setters write
         * into this object in place.
         */
        private ParagraphPaginationProperties copy()
        {
            ParagraphPaginationProperties result = new ParagraphPaginationProperties();
            result.keepParagraphOnTheSamePage = keepParagraphOnTheSamePage;
            result.keepParagraphTogetherWithNextParagraph = keepParagraphTogetherWithNextParagraph;
            result.pageBreakBefore = pageBreakBefore;
            result.widowControl = widowControl;
            return result;
        }

        /**
         * A null source changes nothing. Only elements that are set override, so an absent element
         * keeps the value already stored.
         */
        private void apply( final @Nullable CTPPrBase pPr )
        {
            if( pPr == null )
            {
                return;
            }
            if( pPr.isSetKeepLines() )
            {
                // true is passed as the fallback, matching the OOXML rule that an on/off element
                // without w:val means on.
                keepParagraphOnTheSamePage = Util.getBooleanForOnOff( pPr.getKeepLines(), true );
            }
            if( pPr.isSetKeepNext() )
            {
                keepParagraphTogetherWithNextParagraph = Util.getBooleanForOnOff( pPr.getKeepNext(), true );
            }
            if( pPr.isSetPageBreakBefore() )
            {
                pageBreakBefore = Util.getBooleanForOnOff( pPr.getPageBreakBefore(), true );
            }
            if( pPr.isSetWidowControl() )
            {
                widowControl = Util.getBooleanForOnOff( pPr.getWidowControl(), true );
            }
        }

        /**
         * Only non-null defaults overwrite. These calls and apply write the same fields, so
         * whichever runs last wins. Applying defaults after the style's own properties would
         * replace them.
         */
        private void applyDefaults( final XWPFStyleDefaults styleDefaults )
        {
            final Boolean keepLines = styleDefaults.getDefaultKeepLines();
            if( keepLines != null )
            {
                keepParagraphOnTheSamePage = keepLines;
            }
            final Boolean keepNext = styleDefaults.getDefaultKeepNext();
            if( keepNext != null )
            {
                keepParagraphTogetherWithNextParagraph = keepNext;
            }
            final Boolean pageBreakBefore = styleDefaults.getDefaultPageBreakBefore();
            if( pageBreakBefore != null )
            {
                this.pageBreakBefore = pageBreakBefore;
            }
            final Boolean widowControl = styleDefaults.getDefaultWidowControl();
            if( widowControl != null )
            {
                this.widowControl = widowControl;
            }
        }

        /**
         * The own value wins, even FALSE. Only null falls back to the parent's resolved setting.
         */
        private @Nullable Boolean keepLines( final @Nullable ParagraphAndRunStyle parent )
        {
            if( keepParagraphOnTheSamePage != null )
            {
                return keepParagraphOnTheSamePage;
            }
            // At the chain root, the result is null.
            return parent != null ? parent.getKeepParagraphOnTheSamePageSetting() : null;
        }

        private @Nullable Boolean keepNext( final @Nullable ParagraphAndRunStyle parent )
        {
            if( keepParagraphTogetherWithNextParagraph != null )
            {
                return keepParagraphTogetherWithNextParagraph;
            }
            // The same rule as keepLines: an own value wins, even FALSE.
            return parent != null ? parent.getKeepParagraphTogetherWithNextParagraphSetting() : null;
        }

        private @Nullable Boolean pageBreakBefore( final @Nullable ParagraphAndRunStyle parent )
        {
            if( pageBreakBefore != null )
            {
                return pageBreakBefore;
            }
            // The same rule as keepLines: an own value wins, even FALSE.
            return parent != null ? parent.getPageBreakBeforeSetting() : null;
        }

        private @Nullable Boolean widowControl( final @Nullable ParagraphAndRunStyle parent )
        {
            if( widowControl != null )
            {
                return widowControl;
            }
            // With no value anywhere in the chain, the result is null.
            return parent != null ? parent.getWidowControl() : null;
        }

        private static ParagraphPaginationProperties compose( final ParagraphAndRunStyle primary, final ParagraphAndRunStyle secondary )
        {
            ParagraphPaginationProperties result = new ParagraphPaginationProperties();
            Boolean keepLines = primary.getKeepParagraphOnTheSamePageSetting();
            // The primary style's resolved value wins. The secondary style is used only when the
            // primary chain leaves the flag unset.
            result.keepParagraphOnTheSamePage = keepLines != null ? keepLines : secondary.getKeepParagraphOnTheSamePageSetting();
            Boolean keepNext = primary.getKeepParagraphTogetherWithNextParagraphSetting();
            result.keepParagraphTogetherWithNextParagraph = keepNext != null ? keepNext : secondary.getKeepParagraphTogetherWithNextParagraphSetting();
            Boolean pageBreak = primary.getPageBreakBeforeSetting();
            result.pageBreakBefore = pageBreak != null ? pageBreak : secondary.getPageBreakBeforeSetting();
            // Widow control is resolved through the parent chains like the other three flags.
            Boolean widowControl = primary.getWidowControl();
            result.widowControl = widowControl != null ? widowControl : secondary.getWidowControl();
            return result;
        }

        /**
         * Unspecified flags are written as false, because the is... getters map null to false.
         * Widow control is not written here.
         */
        private static void applyFlags( final ParagraphAndRunStyle style, final ParagraphData data )
        {
            data.setPageBreakBefore( style.isPageBreakBefore() );
            data.setKeepParagraphOnTheSamePage( style.isKeepParagraphOnTheSamePage() );
            data.setKeepParagraphTogetherWithNextParagraph( style.isKeepParagraphTogetherWithNextParagraph() );
        }

        /**
         * The order matters. First, the resolved style flags are written. Next, widow control is
         * filled in only if the paragraph has none yet. Last, values set directly on the paragraph
         * properties override both.
         */
        private static void applyParagraph( final ParagraphAndRunStyle style, final ParagraphData data, final @Nullable CTPPrBase pPr )
        {
            applyFlags( style, data );
            // A widow control value already on the paragraph data is kept, so the style value
            // fills only a gap.
            if( data.getParagraphControl() == null )
            {
                // The style value may itself be null when the whole chain leaves widow control
                // unset.
                data.setParagraphControl( style.getWidowControl() );
            }
            // A fresh instance holds only the direct properties, so unset elements stay null and
            // do not overwrite the style values.
            ParagraphPaginationProperties direct = new ParagraphPaginationProperties();
            direct.apply( pPr );
            if( direct.pageBreakBefore != null )
            {
                // A direct page break setting overrides the resolved style value, even when it is
                // false.
                data.setPageBreakBefore( direct.pageBreakBefore );
            }
            // A direct widow control value always replaces whatever was set before, including a
            // value that was already on the data.
            if( direct.widowControl != null )
            {
                data.setParagraphControl( direct.widowControl );
            }
            if( direct.keepParagraphOnTheSamePage != null )
            {
                // A direct keepLines setting overrides the resolved style value, even when it is
                // false.
                data.setKeepParagraphOnTheSamePage( direct.keepParagraphOnTheSamePage );
            }
            if( direct.keepParagraphTogetherWithNextParagraph != null )
            {
                // A direct keepNext setting overrides the resolved style value, even when it is
                // false.
                data.setKeepParagraphTogetherWithNextParagraph( direct.keepParagraphTogetherWithNextParagraph );
            }
        }
    }
}
