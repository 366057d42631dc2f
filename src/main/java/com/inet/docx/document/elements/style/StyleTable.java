/*
 * Builds the resolved formatting of one table style from its style element and answers layout
 * queries about cells of tables that use it. The constructor first inherits from an optional
 * parent style. It then applies the table-wide paragraph, run, table and cell properties. Last, it
 * applies each conditional section to the matching entry in cellTypes and records that section's
 * paragraph and run properties per cell type. Some parent values are copied into fields at
 * construction, while others (cell background, border, margin, width, vertical alignment,
 * wrapping, fit and hide mark) are looked up through the parent chain on each call. At query time,
 * a 12-character conditional key selects cell types, whose styles are merged and whose recorded
 * paragraph definitions are replayed over the table-wide font.
 */
package com.inet.docx.document.elements.style;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.table.TablePropertyResolver;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Insets;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedCollection;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPrBase;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblStylePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Style for a table.
 */
public class StyleTable implements Style
{
    /**
     * Kinds of cells a conditional section of a table style can target; the number passed to each
     * constant sets the precedence used when several kinds apply to one cell, lower numbers
     * winning.
     */
    public enum CellType
    {
        band1Horz(9),
        band2Horz(11),
        band1Vert(10),
        band2Vert(12),
        firstCol(7),
        firstRow(5),
        lastCol(8),
        lastRow(6),
        neCell(2),
        nwCell(1),
        seCell(4),
        swCell(3),
        /**
         * defaultCell and wholeTable share the highest number, so they have the lowest precedence;
         * getType maps wholeTable onto defaultCell, so only defaultCell is ever stored.
         */
        defaultCell(20),
        wholeTable(20),;

        /**
         * Sort key for getCellStyle: types are ordered by ascending ranking, so for example nwCell
         * (1) comes before firstRow (5), and firstRow comes before band1Horz (9).
         */
        private int ranking;

        private CellType( int aRanking )
        {
            ranking = aRanking;
        }

        private int getValue()
        {
            return ranking;
        }

    }

    /**
     * Every type that gets an entry in cellTypes; wholeTable is left out because its sections are
     * stored under defaultCell.
     */
    private static final CellType[] ALL_CELL_TYPES = {
        CellType.band1Horz, CellType.band2Horz, CellType.band1Vert, CellType.band2Vert,
        CellType.firstCol, CellType.firstRow, CellType.lastCol, CellType.lastRow,
        CellType.neCell, CellType.nwCell, CellType.seCell, CellType.swCell, CellType.defaultCell
    };

    private static List<CellType> initDefault()
    {
        List<CellType> l = new ArrayList<>();
        l.add( CellType.defaultCell );
        return l;
    }

    /**
     * Shared list holding only defaultCell; getCellTypesForCnfKey returns copies of it, because
     * getCellStyle sorts its argument in place.
     */
    public final static List<CellType> DEFAULT_STYLE = initDefault();

    /**
     * After construction this holds one CellStyle for each of the 13 entries of ALL_CELL_TYPES;
     * getCellStyle returns these instances directly for single-type lists.
     */
    Map<CellType, CellStyle> cellTypes = new HashMap<>();

    /**
     * Paragraph and run formatting for the whole table, before any conditional section; each
     * resolved cell font starts from a clone of it.
     */
    private ParagraphAndRunStyle tableCellFont;
    /**
     * Used as the spacing base for a root style and handed to resolveTableParagraphStyle as the
     * final fallback.
     */
    private ParagraphAndRunStyle defaultFontstyle;

    /**
     * Null for a root style; getters that walk the chain stop here.
     */
    private StyleTable parentStyle;

    /**
     * Table-level cell margin from tblCellMar, combined with the parent's margin in the
     * constructor; getCellDefaultMargin uses cellMargin instead.
     */
    private CellMargin margin;
    private TableBorder tableBorder;
    private Color cellBg;
    /**
     * Default cell-level properties from the style's tcPr; a null value means the getter asks the
     * parent.
     */
    private CellBorder cellBorder;
    private CellMargin cellMargin;
    private PreferredCellWidth cellWidth;
    private STVerticalJc.Enum cellVerticalAlign;
    private String name;

    /**
     * Band sizes, cell spacing, width, indent, justification and bidi are copied from the parent
     * in the constructor and then overwritten by this style's own values, so their getters never
     * consult the parent.
     */
    private int rowBandSize;
    private int columnBandSize;

    private int cellSpacing;
    private PreferredTableWidth tableWidth;
    private Integer tableIndent;
    private STJcTable.Enum tableJustification;
    private Boolean bidiVisual;

    /**
     * Copied from the parent like the table properties above, so getCellDefaultTextDirection needs
     * no parent lookup.
     */
    private STTextDirection.Enum cellTextDirection;

    /**
     * Null means not set here; the getters then fall back to the parent.
     */
    private Boolean cellTextWrapping;
    private Boolean cellFitText;
    private Boolean cellHideMark;

    private final HashMap<String, Color> themeColors;
    private final DocumentProperties documentDefaults;
    /**
     * Paragraph and run sections of the conditional parts, in document order per cell type,
     * including those inherited from the parent; resolveConditionalFontStyle replays them.
     */
    private final Map<CellType, List<ConditionalParagraphDefinition>> conditionalParagraphDefinitions = new EnumMap<>( CellType.class );

    /**
     * Creates a new table style.
     *
     * @param parentStyle          parent style or null, if this is the only style
     * @param defaultFontstyle     the default fontstyle
     * @param themeColors          mapping between theme colors and real colors
     * @param cts                  style information
     * @param documentDefaults     default values provided centrally by the document
     * @param styleName            the name of the style
     */
    public StyleTable( StyleTable parentStyle, ParagraphAndRunStyle defaultFontstyle, HashMap<String, Color> themeColors, CTStyle cts, DocumentProperties documentDefaults, String styleName )
    {
        super();
        this.parentStyle = parentStyle;
        this.defaultFontstyle = defaultFontstyle;
        this.themeColors = themeColors;
        this.documentDefaults = documentDefaults;
        name = styleName;
        // Properties copied here act as defaults that the tblPr and tcPr blocks below may replace.
        if( parentStyle != null )
        {
            rowBandSize = parentStyle.rowBandSize;
            columnBandSize = parentStyle.columnBandSize;
            cellSpacing = parentStyle.cellSpacing;
            tableWidth = parentStyle.tableWidth;
            tableIndent = parentStyle.tableIndent;
            tableJustification = parentStyle.tableJustification;
            bidiVisual = parentStyle.bidiVisual;
            cellTextDirection = parentStyle.cellTextDirection;
            // Each list is copied so that sections added by this style do not appear in the
            // parent's lists.
            for( Map.Entry<CellType, List<ConditionalParagraphDefinition>> entry : parentStyle.conditionalParagraphDefinitions.entrySet() )
            {
                conditionalParagraphDefinitions.put( entry.getKey(), new ArrayList<>( entry.getValue() ) );
            }
        }
        if( parentStyle == null )
        {
            tableCellFont = new ParagraphAndRunStyle( RunRenderInformations.getEmpty(), documentDefaults.getDefaultStyleFont() );
            tableCellFont.setName( styleName );
        }
        else
        {
            tableCellFont = parentStyle.tableCellFont.clone();
            // The name accumulates along the chain: a style "Grid" under a root "Base" gets
            // "Base-Grid".
            tableCellFont.setName( tableCellFont.getName() + "-" + styleName );
        }
        CTPPrGeneral ctppr = cts.getPPr();
        // A child continues from the spacing already in its cloned font, while a root starts from
        // the document's default font spacing.
        Spacing inheritedSpacing = parentStyle != null ? tableCellFont.getParagraphSpacing( true ) : defaultFontstyle.getParagraphSpacing( true );
        applyParagraphProperties( tableCellFont, ctppr, inheritedSpacing, themeColors, documentDefaults );
        // Run properties are merged after paragraph properties and before tabs, because applyTabs
        // measures tab positions with the run font built from the merged style.
        tableCellFont = ParagraphAndRunStyle.mergeFontInfos( cts.getRPr(), documentDefaults, tableCellFont, "rpr" );
        applyTabs( tableCellFont, ctppr, documentDefaults );
        CTTblPrBase tblPr = cts.getTblPr();
        if( tblPr != null && tblPr.isSetTblStyleRowBandSize() )
        {
            // Negative band sizes from the file are clamped to 0; for example, -2 becomes 0.
            rowBandSize = Math.max( 0, tblPr.getTblStyleRowBandSize().getVal().intValue() );
        }
        if( tblPr != null && tblPr.isSetTblStyleColBandSize() )
        {
            columnBandSize = Math.max( 0, tblPr.getTblStyleColBandSize().getVal().intValue() );
        }
        if( tblPr != null && tblPr.isSetTblCellSpacing() )
        {
            // Spacing is reduced to a single width value and clamped to 0 when negative.
            cellSpacing = Math.max( 0, Util.getValueFromWidth( tblPr.getTblCellSpacing() ) );
        }
        if( tblPr != null && tblPr.isSetTblCellMar() )
        {
            margin = CellMargin.from( tblPr.getTblCellMar() );
        }
        if( tblPr != null && tblPr.isSetTblW() )
        {
            tableWidth = PreferredTableWidth.from( tblPr.getTblW() );
        }
        if( tblPr != null && tblPr.isSetTblInd() )
        {
            tableIndent = Util.getValueFromWidth( tblPr.getTblInd() );
        }
        if( tblPr != null && tblPr.isSetJc() )
        {
            CTJcTable justification = tblPr.getJc();
            tableJustification = justification.getVal();
        }
        if( tblPr != null && tblPr.isSetBidiVisual() )
        {
            CTOnOff bidiDefinition = tblPr.getBidiVisual();
            bidiVisual = Util.getBooleanForOnOff( bidiDefinition, true );
        }
        // The parent's borders serve as the base, and this style's tblBorders are merged onto them
        // rather than replacing them.
        if( parentStyle != null && parentStyle.tableBorder != null )
        {
            tableBorder = parentStyle.tableBorder;
        }
        if( tblPr != null && tblPr.isSetTblBorders() )
        {
            if( tableBorder == null )
            {
                tableBorder = new TableBorder( tblPr.getTblBorders(), themeColors );
            }
            else
            {
                tableBorder = tableBorder.mergeBorders( tblPr.getTblBorders(), themeColors );
            }
        }
        // A child clones all 13 of the parent's cell styles but swaps in a font rebuilt from this
        // style's tableCellFont plus the parent's recorded sections for that type, so this style's
        // table-wide run and paragraph properties apply beneath them.
        if( parentStyle != null )
        {
            for( CellType ct : ALL_CELL_TYPES )
            {
                // getCellStyle returns the parent's stored instance for a single type, so it is
                // cloned before being changed.
                CellStyle cs = parentStyle.getCellStyle( ct ).clone();
                ParagraphAndRunStyle cellFont = applyConditionalParagraphDefinitions(
                    tableCellFont.clone(), parentStyle.conditionalParagraphDefinitions.get( ct ), themeColors, documentDefaults );
                cs.setFontStyle( cellFont );
                // Points the cloned cell style back at this style instead of the parent.
                cs.setTableStyle( this );
                cellTypes.put( ct, cs );
            }
            // This style's own table-level margin is combined with the parent's margin.
            margin = CellMargin.merge( margin, parentStyle.margin );
        }
        else
        {
            // A root style gives every cell type a copy of one base cell style that uses the
            // table-wide font.
            CellStyle c = new CellStyle( tableCellFont, this );
            cellTypes.put( CellType.defaultCell, c );
            if( tableBorder == null )
            {
                tableBorder = TableBorder.getDefaultBorders();
            }
            // The border is cleared before the loop below, so every clone also starts without a
            // cell border.
            c.setBorder( CellBorder.NO_BORDER );
            for( CellType ct : ALL_CELL_TYPES )
            {
                if( ct != CellType.defaultCell )
                {
                    CellStyle theClone = c.clone();
                    cellTypes.put( ct, theClone );
                }
            }
        }
        // These are the style-wide cell defaults stored in fields; the conditional sections
        // further down change individual CellStyle objects instead.
        CTTcPr defaultTcPrs = cts.getTcPr();
        if( defaultTcPrs != null )
        {
            if( defaultTcPrs.isSetTcBorders() )
            {
                cellBorder = new CellBorder( defaultTcPrs.getTcBorders(), themeColors );
            }
            if( defaultTcPrs.isSetShd() )
            {
                CTShd shd = defaultTcPrs.getShd();
                Object col = shd.getFill();
                cellBg = Util.getColor( shd.getVal(), col, col, shd.getThemeFill(), themeColors );
            }
            if( defaultTcPrs.isSetVAlign() )
            {
                cellVerticalAlign = defaultTcPrs.getVAlign().getVal();
            }
            if( defaultTcPrs.isSetTcMar() )
            {
                cellMargin = CellMargin.from( defaultTcPrs.getTcMar() );
            }
            if( defaultTcPrs.isSetTcW() )
            {
                cellWidth = PreferredCellWidth.from( defaultTcPrs.getTcW() );
            }
            if( defaultTcPrs.isSetTextDirection() )
            {
                CTTextDirection direction = defaultTcPrs.getTextDirection();
                cellTextDirection = direction.getVal();
            }
            CTOnOff noWrap = TablePropertyResolver.getLastChild( defaultTcPrs, "noWrap", CTOnOff.class );
            if( noWrap != null )
            {
                // The element expresses noWrap, so it is inverted: a noWrap of true gives wrapping
                // false, and false or null gives true.
                cellTextWrapping = !Boolean.TRUE.equals( Util.getBooleanForOnOff( noWrap, true ) );
            }
            CTOnOff fitTextDefinition = TablePropertyResolver.getLastChild( defaultTcPrs, "tcFitText", CTOnOff.class );
            if( fitTextDefinition != null )
            {
                cellFitText = Util.getBooleanForOnOff( fitTextDefinition, true );
            }
            CTOnOff hideMarkDefinition = TablePropertyResolver.getLastChild( defaultTcPrs, "hideMark", CTOnOff.class );
            if( hideMarkDefinition != null )
            {
                cellHideMark = Util.getBooleanForOnOff( hideMarkDefinition, true );
            }
        }
        // Conditional sections are processed in document order, so a later section for the same
        // type overrides earlier ones on shared properties.
        List<CTTblStylePr> styleprs = cts.getTblStylePrList();
        if( styleprs.size() > 0 )
        {
            for( CTTblStylePr stylepr : styleprs )
            {
                String ctName = stylepr.getType().toString();
                // Unknown type names are logged by getType and fall back to defaultCell, so their
                // formatting lands on the default cell.
                CellType ct = getType( ctName );
                // This returns the stored instance, so the setters below change the style held in
                // cellTypes directly.
                CellStyle cs = getCellStyle( ct );
                CTTcPr tcpr = stylepr.getTcPr();
                if( tcpr != null )
                {
                    if( tcpr.isSetTcBorders() )
                    {
                        CellBorder cb = new CellBorder( tcpr.getTcBorders(), themeColors );
                        cs.setBorder( cb );
                    }
                    if( tcpr.isSetShd() )
                    {
                        CTShd shd = tcpr.getShd();
                        Object col = shd.getFill();
                        Color bg = Util.getColor( shd.getVal(), col, col, shd.getThemeFill(), themeColors );
                        // A shading that yields no color leaves the inherited background in place.
                        if( bg != null )
                        {
                            cs.setCellBackground( bg );
                        }
                    }
                    if( tcpr.isSetVAlign() )
                    {
                        cs.setVerticalAlign( tcpr.getVAlign().getVal() );
                    }
                    if( tcpr.isSetTcMar() )
                    {
                        cs.setMarginDefinition( CellMargin.from( tcpr.getTcMar() ) );
                    }
                    if( tcpr.isSetTcW() )
                    {
                        cs.setPreferredWidth( PreferredCellWidth.from( tcpr.getTcW() ) );
                    }
                    if( tcpr.isSetTextDirection() )
                    {
                        cs.setTextDirection( tcpr.getTextDirection().getVal() );
                    }
                    CTOnOff noWrap = TablePropertyResolver.getLastChild( tcpr, "noWrap", CTOnOff.class );
                    if( noWrap != null )
                    {
                        cs.setTextWrapping( !Boolean.TRUE.equals( Util.getBooleanForOnOff( noWrap, true ) ) );
                    }
                    CTOnOff fitTextDefinition = TablePropertyResolver.getLastChild( tcpr, "tcFitText", CTOnOff.class );
                    if( fitTextDefinition != null )
                    {
                        // Here a null result from the on/off element is stored as false, whereas
                        // the style-wide field above keeps it as null.
                        cs.setFitText( Boolean.TRUE.equals( Util.getBooleanForOnOff( fitTextDefinition, true ) ) );
                    }
                    CTOnOff hideMarkDefinition = TablePropertyResolver.getLastChild( tcpr, "hideMark", CTOnOff.class );
                    if( hideMarkDefinition != null )
                    {
                        cs.setHideMark( Boolean.TRUE.equals( Util.getBooleanForOnOff( hideMarkDefinition, true ) ) );
                    }
                }
                CTPPrGeneral ppr = stylepr.getPPr();
                CTRPr rpr = stylepr.getRPr();
                // Sections with only tcPr do not touch the font or the recorded definitions.
                if( ppr != null || rpr != null )
                {
                    ConditionalParagraphDefinition definition = new ConditionalParagraphDefinition( ppr, rpr, ctName );
                    // The font is updated right away for direct readers of the cell style; later
                    // getCellStyle calls rebuild it from the recorded definitions.
                    ParagraphAndRunStyle inheritedFont = cs.getFontStyle() != null ? cs.getFontStyle() : tableCellFont;
                    ParagraphAndRunStyle fs = applyConditionalParagraphDefinitions(
                        inheritedFont.clone(), List.of( definition ), themeColors, documentDefaults );
                    cs.setFontStyle( fs );
                    // Recorded so that child styles and resolveConditionalFontStyle can replay
                    // this section on top of other table fonts.
                    conditionalParagraphDefinitions.computeIfAbsent( ct, ignored -> new ArrayList<>() ).add( definition );
                }
            }
        }
    }

    /**
     * Replays sections in list order on the given style: for each one, paragraph properties, then
     * run properties (which may return a new object), then tabs against the updated font.
     */
    private static ParagraphAndRunStyle applyConditionalParagraphDefinitions( ParagraphAndRunStyle style, List<ConditionalParagraphDefinition> definitions, HashMap<String, Color> themeColors, DocumentProperties documentDefaults )
    {
        // A cell type with no recorded sections leaves the style unchanged.
        if( definitions == null )
        {
            return style;
        }
        ParagraphAndRunStyle result = style;
        for( ConditionalParagraphDefinition definition : definitions )
        {
            CTPPrGeneral paragraphProperties = definition.paragraphProperties();
            // Each section inherits the spacing left by the previous one, so spacing builds up
            // across the list.
            applyParagraphProperties( result, paragraphProperties, result.getParagraphSpacing( true ), themeColors, documentDefaults );
            result = ParagraphAndRunStyle.mergeFontInfos( definition.runProperties(), documentDefaults, result, definition.name() );
            applyTabs( result, paragraphProperties, documentDefaults );
        }
        return result;
    }

    private static void applyParagraphProperties( ParagraphAndRunStyle style, CTPPrGeneral properties, Spacing inheritedSpacing, HashMap<String, Color> themeColors, DocumentProperties documentDefaults )
    {
        // With no paragraph properties, only the inherited spacing is set, so spacing is assigned
        // on every path through this method.
        if( properties == null )
        {
            style.setSpacing( inheritedSpacing );
            return;
        }
        if( properties.isSetInd() )
        {
            // Indent, frame and borders are merged with the values already in the style rather
            // than replacing them.
            style.setIndent( Util.getIndent( properties.getInd(), style.getIndent() ) );
        }
        if( properties.isSetFramePr() )
        {
            style.setTextFrame( TextFrame.merge( new TextFrame( properties.getFramePr() ), style.getTextFrame() ) );
        }
        if( properties.isSetNumPr() )
        {
            CTNumPr numberingProperties = properties.getNumPr();
            BigInteger numberingId = numberingProperties.isSetNumId() ? numberingProperties.getNumId().getVal() : null;
            Integer numberingLevel = numberingProperties.isSetIlvl() && numberingProperties.getIlvl().getVal() != null
                ? Integer.valueOf( numberingProperties.getIlvl().getVal().intValue() )
                : null;
            style.setNumberingProperties( numberingId, numberingLevel );
        }
        style.applyPaginationProperties( properties );
        if( properties.isSetContextualSpacing() )
        {
            style.setContextualSpacing( Util.getBooleanForOnOff( properties.getContextualSpacing(), true ) );
        }
        if( properties.isSetAutoSpaceDE() )
        {
            style.setAutoSpaceDE( Util.getBooleanForOnOff( properties.getAutoSpaceDE(), true ) );
        }
        if( properties.isSetAutoSpaceDN() )
        {
            style.setAutoSpaceDN( Util.getBooleanForOnOff( properties.getAutoSpaceDN(), true ) );
        }
        if( properties.isSetOverflowPunct() )
        {
            style.setOverflowPunctuation( Util.getBooleanForOnOff( properties.getOverflowPunct(), true ) );
        }
        if( properties.isSetBidi() )
        {
            style.setBidirectional( Util.getBooleanForOnOff( properties.getBidi(), true ) );
        }
        if( properties.isSetSnapToGrid() )
        {
            style.setParagraphSnapToGrid( Util.getBooleanForOnOff( properties.getSnapToGrid(), true ) );
        }
        if( properties.isSetMirrorIndents() )
        {
            style.setMirrorIndents( Util.getBooleanForOnOff( properties.getMirrorIndents(), true ) );
        }
        if( properties.isSetSuppressAutoHyphens() )
        {
            style.setSuppressAutoHyphens( Util.getBooleanForOnOff( properties.getSuppressAutoHyphens(), true ) );
        }
        if( properties.isSetSuppressLineNumbers() )
        {
            style.setSuppressLineNumbers( Util.getBooleanForOnOff( properties.getSuppressLineNumbers(), true ) );
        }
        if( properties.getPBdr() != null )
        {
            style.setBorder( BorderLines.merge( Util.getBorders( properties.getPBdr(), themeColors ), style.getBorder() ) );
        }
        if( properties.isSetShd() )
        {
            style.setAreaBackground( Util.getShadingFill( properties.getShd(), documentDefaults, null ) );
        }
        if( properties.isSetTextAlignment() )
        {
            style.setTextAlignment( properties.getTextAlignment().getVal() );
        }
        if( properties.isSetJc() )
        {
            style.setHorAlign( properties.getJc().getVal() );
        }
        // Direct spacing values override the inherited ones in mergeSpacing; with no spacing
        // element, the inherited spacing is applied unchanged.
        Spacing directSpacing = properties.isSetSpacing()
            ? new Spacing( properties.getSpacing(), null )
            : null;
        style.setSpacing( Spacing.mergeSpacing( directSpacing, inheritedSpacing ) );
    }

    private static void applyTabs( ParagraphAndRunStyle style, CTPPrGeneral properties, DocumentProperties documentDefaults )
    {
        // Only styles that define tabs rebuild tab data, so inherited tabs stay untouched
        // otherwise.
        if(properties == null || !properties.isSetTabs() )
        {
            return;
        }
        LineProperties underline = style.getUnderline();
        // Missing font attributes fall back to no strike, visible, no small caps, Arial, 11
        // points, a scale of 1.0 and an offset of 0, so a RenderFont can always be built for tab
        // measurement.
        TextStrikeStyle strikeStyle = style.getStrikeStyle() != null ? style.getStrikeStyle() : TextStrikeStyle.NONE;
        boolean invisible = style.getVanish() != null ? style.getVanish() : false;
        boolean smallCaps = style.getSmallCaps() != null ? style.getSmallCaps() : false;
        SequencedCollection<String> fontNames = style.getFontNames() != null ? style.getFontNames() : List.of( "Arial" );
        float fontSize = style.getFontSize() != null ? style.getFontSize().floatValue() : 11.0f;
        float textScale = style.getTextScale() != null ? style.getTextScale().floatValue() : 1.0f;
        int verticalOffset = style.getVerticalPosition() != null ? style.getVerticalPosition().intValue() : 0;
        RenderFont renderFont = new RenderFont(
            fontNames,
            fontSize,
            style.getFontStyle(),
            underline,
            strikeStyle,
            invisible,
            smallCaps,
            0.0,
            textScale,
            verticalOffset );
        documentDefaults.getLayouter( renderFont );
        // New tabs are cascaded onto the style's existing tab data, measured with the font built
        // above.
        style.setTabData( Tab.cascade( style.getTabData(), Util.getTabs( properties.getTabs(), renderFont ) ) );
    }

    /**
     * Get the name of the style
     *
     * @return the name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Gets the default background color for a cell.
     *
     * @return the color or null if there is no default.
     */
    public Color getCellDefaultBackground()
    {
        // Walks up the parent chain until a style defines a background; null only if no ancestor
        // does.
        if( cellBg == null && parentStyle != null )
        {
            return parentStyle.getCellDefaultBackground();
        }
        return cellBg;
    }

    /**
     * Get the default cell border from the style definition
     *
     * @return the definition
     */
    public CellBorder getCellDefaultBorder()
    {
        if( cellBorder == null && parentStyle != null )
        {
            return parentStyle.getCellDefaultBorder();
        }
        return cellBorder;
    }

    /**
     * @return the defined margin, or null if no margin is defined
     */
    public Insets getCellMargin()
    {
        // Resolves the table-level margin with a null argument; this margin already includes the
        // parent's values from construction.
        return margin == null ? null : margin.resolve( null );
    }

    CellMargin getCellDefaultMargin()
    {
        // Recursively combines this style's cell margin with the result for the whole ancestor
        // chain, this style's values first.
        CellMargin inherited = parentStyle == null ? null : parentStyle.getCellDefaultMargin();
        return CellMargin.merge( cellMargin, inherited );
    }

    PreferredCellWidth getCellDefaultWidth()
    {
        // The first width found walking up from this style wins.
        if( cellWidth != null )
        {
            return cellWidth;
        }
        return parentStyle == null ? null : parentStyle.getCellDefaultWidth();
    }

    STVerticalJc.Enum getCellDefaultVerticalAlign()
    {
        if( cellVerticalAlign != null )
        {
            return cellVerticalAlign;
        }
        return parentStyle == null ? null : parentStyle.getCellDefaultVerticalAlign();
    }

    /**
     * @return the rowBandSize
     */
    public int getRowBandSize()
    {
        return rowBandSize;
    }

    /**
     * @return the columnBandSize
     */
    public int getColumnBandSize()
    {
        return columnBandSize;
    }

    /**
     * @return the cellSpacing
     */
    public int getCellSpacing()
    {
        return cellSpacing;
    }

    /**
     * Resolves the preferred table width against the available space of the
     * enclosing container.
     *
     * @param referenceWidth width of the enclosing container.
     * @return the resolved width, or 0 if no width definition exists.
     */
    public int resolvePreferredTableWidth( int referenceWidth )
    {
        return tableWidth != null ? tableWidth.resolve( referenceWidth ) : 0;
    }

    /**
     * @return the relative width, or 0 if no width definition exists.
     */
    public int getPreferredTableWidthPercentage()
    {
        return tableWidth != null ? tableWidth.getPercentage() : 0;
    }

    /**
     * @return indent of the table. Can be null if the value is not defined.
     */
    public Integer getTableIndent()
    {
        return tableIndent;
    }

    /**
     * @return the justification of the table, or null if no
     *         justification has been given.
     */
    public STJcTable.Enum getTableJustification()
    {
        return tableJustification;
    }

    /**
     * @return the visual bidi flag of the table. null if no value has been given.
     */
    public Boolean getBidiVisual()
    {
        return bidiVisual;
    }

    /**
     * @return the default text direction of cells, or null if not defined.
     */
    STTextDirection.Enum getCellDefaultTextDirection()
    {
        // No parent lookup is needed, since the parent's value was copied in the constructor.
        return cellTextDirection;
    }

    /**
     * @return the default text wrapping of cells, or null if not defined.
     */
    Boolean getCellDefaultTextWrapping()
    {
        if( cellTextWrapping != null )
        {
            return cellTextWrapping;
        }
        return parentStyle == null ? null : parentStyle.getCellDefaultTextWrapping();
    }

    /**
     * @return the default text fitting of cells, or null if not defined.
     */
    Boolean getCellDefaultFitText()
    {
        if( cellFitText != null )
        {
            return cellFitText;
        }
        return parentStyle == null ? null : parentStyle.getCellDefaultFitText();
    }

    /**
     * @return the default hide mark of cells, or null if not defined.
     */
    Boolean getCellDefaultHideMark()
    {
        if( cellHideMark != null )
        {
            return cellHideMark;
        }
        return parentStyle == null ? null : parentStyle.getCellDefaultHideMark();
    }

    /**
     * Gets the parent style if there is one.
     *
     * @return the parent style
     */
    @Override
    public StyleTable getParentStyle()
    {
        return parentStyle;
    }

    /**
     * Gets the fontstyle for the conditional formatted cells for a given
     * conditional formatting code.
     *
     * @param key the conditional formatting code
     * @return the fontstyle of the conditional cell types
     */
    public ParagraphAndRunStyle getCnfFontStyle( String key )
    {
        // Resolving the style also sets the font on the stored cell style when the key selects one
        // type.
        List<CellType> ctypes = getCellTypesForCnfKey( key );
        return getCellStyle( ctypes ).getFontStyle();
    }

    /**
     * @return all borders of the table.
     */
    public TableBorder getTableBorders()
    {
        return tableBorder;
    }

    /**
     * Gets the cell types for a conditional formatting code.
     *
     * @param key the conditional formatting code
     * @return the cell types flagged in the key, or the default cell type if none is flagged
     */
    public List<CellType> getCellTypesForCnfKey( String key )
    {
        // invalid key?
        if( key == null || key.length() < 12 )
        {
            // Keys that are null or shorter than 12 characters fall back to a fresh copy of the
            // default list, which callers may then sort.
            return new ArrayList<>( DEFAULT_STYLE );
        }
        ArrayList<CellType> cellStyles = new ArrayList<>();
        // Each of the first 12 characters is a flag; only '1' counts and later characters are
        // ignored. For example, "100000000000" selects firstRow, and "100001000000" selects
        // band1Horz and firstRow.
        if( key.charAt( 11 ) == '1' )
        {
            cellStyles.add( CellType.swCell );
        }
        if( key.charAt( 10 ) == '1' )
        {
            cellStyles.add( CellType.seCell );
        }
        if( key.charAt( 9 ) == '1' )
        {
            cellStyles.add( CellType.nwCell );
        }
        if( key.charAt( 8 ) == '1' )
        {
            cellStyles.add( CellType.neCell );
        }
        if( key.charAt( 7 ) == '1' )
        {
            cellStyles.add( CellType.band2Horz );
        }
        if( key.charAt( 6 ) == '1' )
        {
            cellStyles.add( CellType.band1Horz );
        }
        if( key.charAt( 5 ) == '1' )
        {
            cellStyles.add( CellType.band2Vert );
        }
        if( key.charAt( 4 ) == '1' )
        {
            cellStyles.add( CellType.band1Vert );
        }
        if( key.charAt( 3 ) == '1' )
        {
            cellStyles.add( CellType.lastCol );
        }
        if( key.charAt( 2 ) == '1' )
        {
            cellStyles.add( CellType.firstCol );
        }
        if( key.charAt( 1 ) == '1' )
        {
            cellStyles.add( CellType.lastRow );
        }
        if( key.charAt( 0 ) == '1' )
        {
            cellStyles.add( CellType.firstRow );
        }
        // A key with no '1' in its first 12 characters, such as "000000000000", selects only
        // defaultCell.
        if( cellStyles.size() > 0 )
        {
            return cellStyles;
        }

        return new ArrayList<>( DEFAULT_STYLE );
    }

    /**
     * Gets the style for a given conditional formatting flag (can be null).
     *
     * @param key the key
     * @return the style for it
     */
    public CellStyle getCnfCellStyle( String key )
    {
        List<CellType> cts = getCellTypesForCnfKey( key );
        // A single type yields the stored instance, so it is cloned so that the caller's changes
        // do not alter the style; the multi-type case returns the result of CellStyle.merge as is.
        if( cts.size() == 1 )
        {
            return getCellStyle( cts ).clone();
        }
        return getCellStyle( cts );
    }

    /**
     * Returns the cell style valid for all types.
     *
     * @param ctypes a list of all types
     * @return a single cell style containing all merged cell types
     */
    public CellStyle getCellStyle( List<CellType> ctypes )
    {
        // The list must be non-empty and modifiable, since it is sorted in place and its first
        // element is read. After sorting, the lowest-numbered type becomes the primary style that
        // the others are merged into.
        ctypes.sort( Comparator.comparingInt( o -> o.getValue() ) );
        CellStyle primaryStyle = cellTypes.get( ctypes.get( 0 ) );
        for( int i = 1; i < ctypes.size(); i++ )
        {
            primaryStyle = CellStyle.merge( primaryStyle, cellTypes.get( ctypes.get( i ) ) );
        }
        // The font from the merged styles is replaced with one rebuilt from the recorded sections,
        // so it reflects every selected type.
        primaryStyle.setFontStyle( resolveConditionalFontStyle( ctypes ) );
        return primaryStyle;
    }

    /**
     * Resolve the complete conditional paragraph formatting for one cell.
     *
     * @param ctypes active conditional cell types
     * @return resolved paragraph/run formatting for this cell combination
     */
    private ParagraphAndRunStyle resolveConditionalFontStyle( List<CellType> ctypes )
    {
        ParagraphAndRunStyle cellFont = tableCellFont.clone();
        // The list is sorted by ascending ranking, so walking it backwards applies the
        // lowest-precedence types first and lets the lowest-numbered type override. For firstRow
        // (5) with band1Horz (9), band1Horz is applied before firstRow.
        for( int index = ctypes.size() - 1; index >= 0; index-- )
        {
            cellFont = applyConditionalParagraphDefinitions(
                cellFont, conditionalParagraphDefinitions.get( ctypes.get( index ) ), themeColors, documentDefaults );
        }
        // The combined font is finally resolved against the document defaults together with the
        // default font style.
        return documentDefaults.resolveTableParagraphStyle( cellFont, defaultFontstyle );
    }

    /**
     * Get the cell style for a type of cell.
     *
     * @param ct type of cell
     * @return the corresponding cell style.
     */
    public CellStyle getCellStyle( CellType ct )
    {
        List<CellType> cTypes = new ArrayList<>();
        cTypes.add( ct );
        return getCellStyle( cTypes );
    }

    private static CellType getType( String type )
    {
        try
        {
            // wholeTable is handled as the default cell
            CellType t = CellType.valueOf( type );
            // valueOf accepts only exact constant names; wholeTable is folded into defaultCell so
            // that both share one entry in cellTypes.
            if( t != CellType.wholeTable )
            {
                return t;
            }
            return CellType.defaultCell;
        }
        catch( Exception e )
        {
            // valueOf throws for unknown names; the error is logged and the section is treated as
            // defaultCell instead of aborting the style.
            IllegalArgumentException ex = new IllegalArgumentException( "Unknown cell type '" + type + "'" ); // NOI18N
            ex.initCause( e );
            Util.LOGGER.error( ex );
            return CellType.defaultCell;
        }
    }

    /**
     * One conditional section's paragraph and run properties; name is the section's type string,
     * passed to mergeFontInfos.
     */
    private record ConditionalParagraphDefinition( CTPPrGeneral paragraphProperties, CTRPr runProperties, String name )
    {
    }

}
