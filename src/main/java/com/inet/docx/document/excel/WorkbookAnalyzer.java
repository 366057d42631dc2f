/*
 * Turns the active sheet of an Excel 2007+ workbook, read with Apache POI from a package part,
 * into a TableData of styled table cells. The constructor loads the workbook, fills the shared
 * fields (style table, theme, formula evaluator, conditional formatting handler, default cell
 * style), and builds a VisibleWorkbookSlice, which keeps only the visible rows and columns inside
 * the workbook's OLE size reference. populateTable then creates the TableData and analyzeCells
 * fills it: merged regions first, then every remaining table position. Each cell gets its font,
 * fill, borders, conditional formatting and a paragraph whose text is formatted from the cell type
 * and its number or date format. Any exception is logged and swallowed, so getTable can return
 * null or a partly filled table.
 */
package com.inet.docx.document.excel;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.CellBorder;
import com.inet.docx.document.elements.style.CellStyle;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.LineProperties;
import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.subelements.EmptyRow;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.elements.subelements.drawing.DrawingContent;
import com.inet.docx.document.elements.subelements.table.TableBorder;
import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.excel.coditional.ConditionalFormatingHandler;
import com.inet.docx.document.paragraph.ParagraphData;
import com.inet.docx.document.paragraph.StringLayouter;
import com.inet.docx.document.table.TableData;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.awt.Insets;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTOleSize;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTRElt;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorkbook;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Base on Excel 2007 or newer.
 */
public class WorkbookAnalyzer
{

    /**
     * Line widths handed to LineProperties, ordered hair < thin < medium < thick; convertLineStyle
     * picks one of these for each Excel border style.
     */
    private static int HAIR_LINE = 5;

    private static int THIN_LINE = 10;

    private static int MEDIUM_LINE = 15;

    /**
     * The widest of the four widths; convertLineStyle uses it for THICK, DOUBLE and
     * SLANTED_DASH_DOT borders.
     */
    private static int THICK_LINE = 30;

    /**
     * Standard margins for table cells.
     */
    public static final Insets TWO_PIXEL_MARGINS = new Insets( 0, 30, 30, 30 );

    /**
     * Standard border line for excel-2007-tables.
     */
    private static final LineProperties GRID_LINE = new LineProperties( new Color( 0xd3d3d3 ), LineStyle.SINGLE, false,
                                                                        THIN_LINE, 0 );

    /**
     * The content for this workbook analyzer as table.
     */
    private TableData tableData;

    /**
     * The default cell style to populate in the tables.
     */
    private CellStyle defaultCellStyle;

    /**
     * Set in the constructor; getBorderLine looks up border definitions in it by border id and
     * checks it for null first.
     */
    private StylesTable stylesTable;

    /**
     * Resolves theme colors when fonts are turned into render information, both for cell styles
     * and for the formatting runs of rich text.
     */
    private ThemesTable themesTable;

    /**
     * Created once for the whole workbook; getCellContent evaluates formula cells with it, and
     * analyzeCells hands it to the conditional formatting handler.
     */
    private XSSFFormulaEvaluator formulaEvaluator;

    /**
     * analyzeCells calls init on it before any cell is created; createCell then lets it adjust
     * each stored cell.
     */
    private ConditionalFormatingHandler cfh;

    /**
     * Supplies string layouters: getColumns measures digit widths with one, and createRenderFont
     * calls getLayouter for every render font it builds.
     */
    private DocumentProperties documentProperties;

    /**
     * Builds the whole table during construction, so the object is ready for getTable once this
     * returns. The order matters: the slice only needs documentProperties, but populateTable needs
     * the theme, the handler and defaultCellStyle, so the slice is only populated at the very end.
     */
    public WorkbookAnalyzer( PackagePart pp, DrawingContent dc, DocumentProperties documentProperties )
    {
        // Assigned first because the slice constructor sizes columns with it and createRenderFont
        // reads it for every cell.
        this.documentProperties = documentProperties;

        InputStream is = null;
        try
        {
            is = pp.getInputStream();

            // Reads the whole stream; a damaged or non-XLSX part throws here and ends up in the
            // catch below with tableData still null.
            XSSFWorkbook wb = new XSSFWorkbook( is );
            CTWorkbook ctWb = wb.getCTWorkbook();
            // The evaluator holds the workbook, so formula results and conditional formatting
            // rules are computed against the same sheets.
            this.formulaEvaluator = new XSSFFormulaEvaluator( wb );

            // Only the sheet marked active is converted; all other sheets are ignored.
            XSSFSheet activeSheet = wb.getSheetAt( wb.getActiveSheetIndex() );
            StylesTable st = wb.getStylesSource();
            this.stylesTable = st;
            // Font 0 of the style table serves as the workbook default: it sizes the columns and
            // gives the default cell style its font.
            XSSFFont defaultFont = st.getFontAt( 0 );
            // Analyze the visible part of the sheet once.
            VisibleWorkbookSlice slice = new VisibleWorkbookSlice( activeSheet, ctWb.getOleSize(), defaultFont );
            // Set after the slice is built but before populateTable, which is the first step that
            // creates cells needing the theme and the handler.
            this.themesTable = wb.getTheme();
            this.cfh = new ConditionalFormatingHandler( this.themesTable, st.getIndexedColors() );

            // create default borders
            TableBorder tb = TableBorder.getDefaultBorders();
            // Grid lines are drawn if the active sheet displays grid lines.
            if( activeSheet.isDisplayGridlines() )
            {
                // With grid lines shown, all six table border sides get the fixed GRID_LINE;
                // otherwise the borders from getDefaultBorders stay unchanged.
                tb.setBottomLine( GRID_LINE );
                tb.setTopLine( GRID_LINE );
                tb.setLeftLine( GRID_LINE );
                tb.setRightLine( GRID_LINE );
                tb.setInsideHorizontal( GRID_LINE );
                tb.setInsideVertical( GRID_LINE );
            }

            // create default cell style
            this.defaultCellStyle = getCellStyle( defaultFont, themesTable );
            // The table borders are merged with no cell-level border into the default style;
            // populateTable passes this style to TableData and createEmptyCell starts from it.
            defaultCellStyle.setBorder( CellBorder.merge( tb, null ) );

            // Create the table with a content for the current sheet
            slice.populateTable( tb );
        }
        catch( Exception ex )
        {
            // Only logged, never rethrown; a failure before populateTable leaves getTable
            // returning null.
            Util.LOGGER.error( ex );
        }
        finally
        {
            // The stream is closed whatever happened above; any exception thrown while closing is
            // swallowed so it cannot replace the outcome of the conversion.
            try
            {
                is.close();
            }
            catch( Exception e )
            {
                // nothing to do
            }
        }
    }

    /**
     * Returns the table built in the constructor, or null when conversion failed before the table
     * was created.
     */
    public TableData getTable()
    {
        return tableData;
    }

    /**
     * An empty cell for a sheet position that the file does not store.
     */
    private TableCell createEmptyCell( int colIndex, int rowIndex, XSSFCellStyle rowStyle, XSSFCellStyle columnStyle )
    {
        // Sized to exactly one table position; for merged regions the caller widens it afterwards
        // with setEndRow and setEndColumn.
        TableCell tc = new TableCell( tableData, colIndex, rowIndex, defaultCellStyle.clone() );
        ParagraphData pd = createParagraph();
        RunRenderInformations textRenderInformations = defaultCellStyle.getFontStyle().getTextRenderInformations();
        pd.setFontRenderInfos( textRenderInformations );
        // The paragraph holds one EmptyRow in the default font, the same content a BLANK cell gets
        // in getCellContent.
        pd.addElement( new EmptyRow( createRenderFont( textRenderInformations ) ) );
        tc.addElement( pd );
        // Check for user lines
        tc.getCellStyle().setBorder( getBorders( rowStyle, columnStyle, null ) );
        return tc;
    }

    /**
     * Builds a table cell for a cell stored in the sheet: the font comes from the cell style, the
     * fill foreground color becomes the background, and the borders come from getBorders with the
     * cell style taking priority over row and column styles.
     */
    private TableCell createCell( XSSFCell cell, int colIndex, int rowIndex, XSSFCellStyle cellStyle, XSSFCellStyle rowStyle, XSSFCellStyle columnStyle )
    {
        TableCell tc = new TableCell( tableData, colIndex, rowIndex, getCellStyle( cellStyle.getFont(), themesTable ) );
        Color bgColor = Util.convertXssfColor( cellStyle.getFillForegroundXSSFColor() );
        tc.getCellStyle().setCellBackground( bgColor );
        tc.getCellStyle().setBorder( getBorders( rowStyle, columnStyle, cellStyle ) );
        // Runs after background and borders are set and before getCellContent, which reads font,
        // wrapping and alignment settings from tc's cell style.
        this.cfh.handleConditionalFormating( tc, cell );
        tc.addElement( getCellContent( cell, tc.getCellStyle() ) );
        return tc;
    }

    /**
     * Picks a single style, the first non-null of cell, row and column, and reads all four sides
     * from it; sides are not combined across levels. For example, a cell that has a style without
     * borders hides a bordered row style completely.
     */
    private CellBorder getBorders( XSSFCellStyle rowStyle, XSSFCellStyle columnStyle, XSSFCellStyle cellStyle )
    {
        XSSFCellStyle effectiveStyle = cellStyle != null ? cellStyle : (rowStyle != null ? rowStyle : columnStyle);
        LineProperties topL = getBorderLine( effectiveStyle, XSSFCellBorder.BorderSide.TOP );
        LineProperties bottomL = getBorderLine( effectiveStyle, XSSFCellBorder.BorderSide.BOTTOM );
        LineProperties leftL = getBorderLine( effectiveStyle, XSSFCellBorder.BorderSide.LEFT );
        LineProperties rightL = getBorderLine( effectiveStyle, XSSFCellBorder.BorderSide.RIGHT );
        return new CellBorder( topL, leftL, bottomL, rightL );
    }

    /**
     * If the style does not set applyBorder, the border is read via the borderId
     * of the cell style from the style table.
     */
    private LineProperties getBorderLine( XSSFCellStyle style, XSSFCellBorder.BorderSide side )
    {
        // Happens for positions with no cell, row or column style; the side then has no line.
        if( style == null )
        {
            return LineProperties.EMPTY_LINE;
        }
        // The border id indexes the style table's list of border definitions.
        long borderId = style.getCoreXf().getBorderId();
        // Reads the border entry directly only if the style has no applyBorder attribute, the id
        // is above zero and inside the list. Example: id 3 with five border entries and no
        // applyBorder uses entry 3; id 0, an id of 5 or a set applyBorder falls through to the
        // style's own getters.
        if( !style.getCoreXf().isSetApplyBorder() && (borderId > 0) && stylesTable != null
            && borderId < stylesTable.getBorders().size() )
        {
            // toIntExact cannot fail here, since the range check above keeps the id below the list
            // size.
            XSSFCellBorder border = stylesTable.getBorderAt( Math.toIntExact( borderId ) );
            return convertLineStyle( border.getBorderStyle( side ), border.getBorderColor( side ) );
        }

        // Each side reads the style's own border style and color for that side and converts them
        // with convertLineStyle.
        switch( side )
        {
            case TOP:
                return convertLineStyle( style.getBorderTop(), style.getTopBorderXSSFColor() );
            case BOTTOM:
                return convertLineStyle( style.getBorderBottom(), style.getBottomBorderXSSFColor() );
            case LEFT:
                return convertLineStyle( style.getBorderLeft(), style.getLeftBorderXSSFColor() );
            case RIGHT:
                return convertLineStyle( style.getBorderRight(), style.getRightBorderXSSFColor() );
            default:
                return LineProperties.EMPTY_LINE;
        }
    }

    /**
     * Applies the Excel cell's wrapping and alignment to the table cell style, then builds one
     * paragraph whose content depends on the cell type; font and color come from the style given
     * by createCell.
     */
    private ParagraphData getCellContent( XSSFCell cell, CellStyle cellStyle )
    {
        // Row heights are fixed by the sheet, so the cell style is told not to grow vertically.
        cellStyle.setCanGrowVertical( false );
        XSSFCellStyle excelCellStyle = cell.getCellStyle();
        cellStyle.setTextWrapping( excelCellStyle.getWrapText() );

        VerticalAlignment vertAlign = excelCellStyle.getVerticalAlignment();
        STVerticalJc.Enum vAlign;
        // Compares the enum names: TOP and CENTER map directly, and every other vertical
        // alignment, such as JUSTIFY or DISTRIBUTED, is drawn as BOTTOM.
        if( "TOP".equals( vertAlign.toString() ) )
        {
            vAlign = STVerticalJc.TOP;
        }
        else if( "CENTER".equals( vertAlign.toString() ) )
        {
            vAlign = STVerticalJc.CENTER;
        }
        else
        {
            vAlign = STVerticalJc.BOTTOM;
        }
        cellStyle.setVerticalAlign( vAlign );

        HorizontalAlignment horAlign = excelCellStyle.getAlignment();
        // The paragraph gets the lower-case enum name, so GENERAL becomes "general" and
        // CENTER_SELECTION becomes "center_selection"; the numeric and boolean branches below
        // replace "general".
        String hAlign = horAlign.toString().toLowerCase();

        RunRenderInformations textRenderInformations = cellStyle.getFontStyle().getTextRenderInformations();

        ParagraphData pd = createParagraph();
        pd.setHorizontalAlign( hAlign );
        pd.setFontRenderInfos( textRenderInformations );
        // Built once from the cell font; used for single-format strings and all non-string types.
        RenderFont rf = createRenderFont( textRenderInformations );

        switch( cell.getCellType() )
        {
            case STRING:
                XSSFRichTextString rts = cell.getRichStringCellValue();
                // Rich text with formatting runs becomes one text element per run, each with its
                // own font; text without runs is added as a single element.
                if( rts.getCTRst().sizeOfRArray() > 0 )
                {
                    // There are multiple text formats within this cell

                    List<CTRElt> rList = rts.getCTRst().getRList();

                    for( int i = 0; i < rList.size(); i++ )
                    {
                        // A run without its own font definition falls back to the cell style's
                        // font.
                        XSSFFont fontDef = rts.getFontOfFormattingRun( i );
                        if( fontDef != null )
                        {
                            textRenderInformations = RunRenderInformations.createRenderInformations( fontDef,
                                                                                                     themesTable );
                        }
                        else
                        {
                            // Fallback: Use the default font

                            textRenderInformations = cellStyle.getFontStyle().getTextRenderInformations();
                        }

                        TextRowElement tre = new TextRowElement( rList.get( i ).getT(),
                                                                 createRenderFont( textRenderInformations ),
                                                                 textRenderInformations.getFontColor(), null );
                        pd.addElement( tre );
                    }
                }
                else
                {
                    // The string has just one format

                    TextRowElement tre = new TextRowElement( rts.getCTRst().getT(), rf,
                                                             textRenderInformations.getFontColor(), null );
                    pd.addElement( tre );
                }
                break;
            case NUMERIC:
                // The displayed text comes from the cell's data format string; getNumberValue
                // turns date-formatted cells into date text.
                String displayValue = getNumberValue( excelCellStyle.getDataFormatString(),
                                                      cell.getNumericCellValue(), cell );
                TextRowElement tre = new TextRowElement( displayValue, rf, textRenderInformations.getFontColor(),
                                                         null );
                pd.addElement( tre );
                // Under general alignment numbers are right aligned, as Excel shows them.
                if( "general".equals( hAlign ) )
                {
                    pd.setHorizontalAlign( "right" );
                }

                break;
            case BLANK:
                // An empty row keeps the cell font, so the blank cell gets the same line metrics
                // as filled ones.
                pd.addElement( new EmptyRow( rf ) );
                break;
            case BOOLEAN:
                // Booleans are shown as TRUE or FALSE and centered under general alignment, as
                // Excel shows them.
                tre = new TextRowElement( cell.getBooleanCellValue() ? "TRUE" : "FALSE", rf,
                                          textRenderInformations.getFontColor(), null );
                pd.addElement( tre );
                if( "general".equals( hAlign ) )
                {
                    pd.setHorizontalAlign( "center" );
                }
                break;
            case FORMULA:

                // The formula is evaluated for each cell as it is built; the result type, not the
                // formula cell type, picks the display rules in setDisplayValueForFormula.
                CellValue cv = formulaEvaluator.evaluate( cell );
                setDisplayValueForFormula( cv, excelCellStyle.getDataFormatString(), cell, rf, pd, hAlign,
                                           textRenderInformations.getFontColor() );
                break;
            // Any other cell type, such as ERROR, leaves the paragraph without content.
            default:
                break;
        }

        return pd;
    }

    /**
     * Builds a table cell style named "excel_default" whose run style comes from the given font
     * and whose parent run style is empty; the margins are TWO_PIXEL_MARGINS. Used both for the
     * default style and for each stored cell.
     */
    private static CellStyle getCellStyle( XSSFFont fontDef, ThemesTable tt )
    {
        RunRenderInformations textRenderInformations = RunRenderInformations.createRenderInformations( fontDef, tt );

        ParagraphAndRunStyle cellFont = new ParagraphAndRunStyle( textRenderInformations,
                                                                  new ParagraphAndRunStyle( RunRenderInformations.getEmpty(),
                                                                                              null ) );
        cellFont.setName( "excel_default" );

        CellStyle cs = new CellStyle( cellFont, null );
        cs.setMargin( TWO_PIXEL_MARGINS );
        return cs;
    }

    /**
     * Delegates to the parser in VisibleWorkbookSlice, e.g. "AB12" gives column 27.
     */
    private static short getColumnIndex( String cellName )
    {
        return VisibleWorkbookSlice.getColumnIndex( cellName );
    }

    /**
     * Delegates to the parser in VisibleWorkbookSlice, e.g. "AB12" gives row 11.
     */
    private static short geRowIndex( String cellName )
    {
        return VisibleWorkbookSlice.geRowIndex( cellName );
    }

    /**
     * Turns an Excel date pattern into a SimpleDateFormat. Two patterns are replaced by the
     * default-locale pattern of a plain SimpleDateFormat; all others go to SimpleDateFormat
     * unchanged, so their letters take its meanings and invalid ones throw.
     */
    private static SimpleDateFormat getDateFormaterForPattern( String pattern )
    {
        SimpleDateFormat sdf = new SimpleDateFormat();
        String defaultPattern = sdf.toPattern();
        // unsupported
        if( "m/d/yy".equals( pattern ) )
        {
            // Keeps the date part of the default pattern, the text before its first space, and
            // widens the year, e.g. "dd.MM.yy HH:mm" becomes "dd.MM.yyyy". If the default pattern
            // has no space, substring throws and getNumberValue falls back to the raw number.
            pattern = defaultPattern.substring( 0, defaultPattern.indexOf( ' ' ) );
            pattern = pattern.replace( "yy", "yyyy" );
        }
        else if( "d/m/yy\\ h:mm;@".equals( pattern ) )
        { // actually 24 hours
            // Uses the whole default pattern with HH narrowed to H, e.g. "dd.MM.yy HH:mm" becomes
            // "dd.MM.yy H:mm".
            pattern = defaultPattern.replace( "HH", "H" );
        }

        return new SimpleDateFormat( pattern );
    }

    /**
     * Applies the display rules of getCellContent to an evaluated formula result: strings as they
     * are, numbers through getNumberValue with right alignment under "general", booleans as TRUE
     * or FALSE centered, blanks as an empty row, and nothing for other result types.
     */
    private static void setDisplayValueForFormula( CellValue cellValue, String pattern, XSSFCell cell, RenderFont renderFont,
                                                   ParagraphData pd, String hAlign, Color fontColor )
    {
        switch( cellValue.getCellType() )
        {
            case STRING:
                pd.addElement( new TextRowElement( cellValue.getStringValue(), renderFont, fontColor, null ) );
                break;
            case NUMERIC:
                // Passes the formula cell, so the date check uses the format of the formula cell
                // itself.
                String displayValue = getNumberValue( pattern, cellValue.getNumberValue(), cell );
                pd.addElement( new TextRowElement( displayValue, renderFont, fontColor, null ) );

                if( "general".equals( hAlign ) )
                {
                    pd.setHorizontalAlign( "right" );
                }
                break;
            case BLANK:
                pd.addElement( new EmptyRow( renderFont ) );
                break;
            case BOOLEAN:
                pd.addElement( new TextRowElement( cellValue.getBooleanValue() ? "TRUE" : "FALSE", renderFont,
                                                   fontColor, null ) );
                if( "general".equals( hAlign ) )
                {
                    pd.setHorizontalAlign( "center" );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Formats a number for display. A value that is a valid Excel date in a date-formatted cell
     * becomes a Java date in the workbook's 1900 or 1904 date system and is formatted with
     * getDateFormaterForPattern; all other values go through DecimalFormat.
     */
    private static String getNumberValue( String pattern, double d, XSSFCell cell )
    {
        try
        {
            if( DateUtil.isValidExcelDate( d ) && DateUtil.isCellDateFormatted( cell, null ) )
            {
                boolean date1904 = cell.getSheet().getWorkbook().isDate1904();
                Date date = DateUtil.getJavaDate( d, date1904 );
                Format format = getDateFormaterForPattern( pattern );
                return format.format( date );
            }
            if( "General".equals( pattern ) )
            {
                // "General" becomes "#.##", so 3.14159 shows as "3.14", 12 as "12" and 0.5 as
                // ".5".
                pattern = "#.##";
            }
            return new DecimalFormat( pattern ).format( d );
        }
        catch( Throwable ex )
        {
            // Any failure, such as a pattern DecimalFormat rejects, is logged as a warning and the
            // value is shown with Java's default double text, e.g. "1234.5".
            Util.LOGGER.warn( "Unsupported Pattern '" + pattern + "' for the value " + d );
            return "" + d;
        }
    }

    /**
     * Maps a POI border style to a line style and width; dashed and dotted styles keep their
     * pattern and the width follows the weight in the name. Example: MEDIUM_DASHED gives DASHED at
     * MEDIUM_LINE. NONE and any unlisted style give EMPTY_LINE, which drops the converted color.
     */
    public static LineProperties convertLineStyle( BorderStyle bStyle, XSSFColor xColor )
    {
        Color color = Util.convertXssfColor( xColor );
        switch( bStyle )
        {
            case THIN:
                return new LineProperties( color, LineStyle.SINGLE, false, THIN_LINE, 0 );
            case MEDIUM:
                return new LineProperties( color, LineStyle.SINGLE, false, MEDIUM_LINE, 0 );
            case DASHED:
                return new LineProperties( color, LineStyle.DASHED, false, THIN_LINE, 0 );
            case DOTTED:
                return new LineProperties( color, LineStyle.DOTTED, false, HAIR_LINE, 0 );
            case THICK:
                return new LineProperties( color, LineStyle.SINGLE, false, THICK_LINE, 0 );
            case DOUBLE:
                return new LineProperties( color, LineStyle.DOUBLE, false, THICK_LINE, 0 );
            case HAIR:
                return new LineProperties( color, LineStyle.SINGLE, false, HAIR_LINE, 0 );
            case MEDIUM_DASHED:
                return new LineProperties( color, LineStyle.DASHED, false, MEDIUM_LINE, 0 );
            case DASH_DOT:
                return new LineProperties( color, LineStyle.DOTDASH, false, HAIR_LINE, 0 );
            case DASH_DOT_DOT:
                return new LineProperties( color, LineStyle.DOTDOTDASH, false, HAIR_LINE, 0 );
            case MEDIUM_DASH_DOT:
                return new LineProperties( color, LineStyle.DOTDASH, false, MEDIUM_LINE, 0 );
            case MEDIUM_DASH_DOT_DOT:
                return new LineProperties( color, LineStyle.DOTDOTDASH, false, MEDIUM_LINE, 0 );
            case SLANTED_DASH_DOT:
                return new LineProperties( color, LineStyle.DOTDASH, false, THICK_LINE, 0 );
            default:
                return LineProperties.EMPTY_LINE;
        }
    }

    /**
     * Every cell paragraph starts with zero indents on all four sides and the default spacing.
     */
    private static ParagraphData createParagraph()
    {
        ParagraphData pd = new ParagraphData();
        pd.setIndent( new Indent( Integer.valueOf( 0 ), Integer.valueOf( 0 ), Integer.valueOf( 0 ), Integer.valueOf( 0 ) ) );
        pd.setSpacing( Spacing.getDefaultSpacing() );
        return pd;
    }

    /**
     * Builds the render font from the run information with the default cell style's font style as
     * argument, so defaultCellStyle must be set before any cell is created. getLayouter is called
     * for the new font; its result is not used here.
     */
    private RenderFont createRenderFont( RunRenderInformations textRenderInformations )
    {
        RenderFont renderFont = textRenderInformations.createFont( defaultCellStyle.getFontStyle() );
        documentProperties.getLayouter( renderFont );
        return renderFont;
    }

    /**
     * Get all rows or columns whose index lies within the given range.
     */
    public static List<IndexSizeAndStyle> getVisible( int start, int end, IndexSizeAndStyle[] units )
    {
        // Keeps the order of units, e.g. columns with indexes 0, 1 and 3 and a range of 1 to 3
        // give the entries for 1 and 3.
        return VisibleWorkbookSlice.getVisible( start, end, units );
    }

    /**
     * Predicate that accepts cell addresses contained in the given rows and columns.
     */
    public static Predicate<CellAddress> visibleCells( IndexSizeAndStyle[] rows, IndexSizeAndStyle[] columns )
    {
        // The predicate checks column and row membership by linear search over the two arrays.
        return VisibleWorkbookSlice.membership( rows, columns );
    }

    /**
     * Check whether any of the ranges covers at least one of the given rows and columns.
     */
    public static boolean intersectsVisibleRanges( CellRangeAddress[] ranges, IndexSizeAndStyle[] rows,
                                                   IndexSizeAndStyle[] columns )
    {
        // True as soon as one range has at least one visible row and one visible column; an empty
        // array of ranges gives false.
        return VisibleWorkbookSlice.intersects( ranges, rows, columns );
    }

    /**
     * Index, size and style of a visible row or column.
     */
    public class IndexSizeAndStyle
    {

        /**
         * Zero-based index in the sheet, not the position in the table, held as a short.
         */
        private short index;

        /**
         * For rows the POI row height, for columns the width computed in getColumns.
         */
        private int size;

        /**
         * The row style or column style from the sheet; null when the sheet defines none.
         */
        private XSSFCellStyle style;

        private IndexSizeAndStyle( short index, int size, XSSFCellStyle style )
        {
            super();
            this.index = index;
            this.size = size;
            this.style = style;
        }

        /**
         * The size of the row or column.
         *
         * @return the size
         */
        protected int getSize()
        {
            return size;
        }

        public short getIndex()
        {
            return index;
        }

        public XSSFCellStyle getStyle()
        {
            return style;
        }

    }

    /**
     * Information of the visible cell ranges extracted for the {@link XSSFSheet}.
     * The information is partly used in different locations. So a single
     * object is used to share this information.
     */
    private final class VisibleWorkbookSlice
    {
        private static final int DEFAULT_CELL_PIXCEL = 86;

        /**
         * The sheet whose rows, cells and merged regions analyzeCells reads.
         */
        private final XSSFSheet activeSheet;

        /**
         * Visible rows in ascending sheet order; the array position of each entry is its table row
         * index.
         */
        private final IndexSizeAndStyle[] rows;

        /**
         * Visible columns in ascending sheet order; the array position of each entry is its table
         * column index.
         */
        private final IndexSizeAndStyle[] columns;

        /**
         * Built from rows and columns and handed to the conditional formatting handler in
         * analyzeCells.
         */
        private final Predicate<CellAddress> visibleCells;

        /**
         * The OLE size reference is split at the colon, e.g. "A1:D20" gives the corner cells "A1"
         * and "D20", whose row and column numbers bound the slice.
         */
        private VisibleWorkbookSlice( XSSFSheet activeSheet, CTOleSize os, XSSFFont defaultFont )
        {
            this.activeSheet = activeSheet;
            // The size reference indicating the size of the current used part of
            // the sheet. Some elements within the sheet, like conditional
            // formatting, can have ranges out of this common range of used
            // elements.
            String[] refs = os.getRef().split( ":" );

            // Rows and columns are fixed here, before visibleCells is built from them.
            rows = getRows( activeSheet, refs );
            columns = getColumns( activeSheet, refs, defaultFont, WorkbookAnalyzer.this.documentProperties );
            visibleCells = membership( rows, columns );
        }

        /**
         * Copies the column widths into the order of the table columns, creates the TableData with
         * one row per visible row and the default cell style, then fills it with cells.
         */
        private void populateTable( TableBorder borders )
        {
            int[] columnSizes = new int[columns.length];
            for( int i = 0; i < columns.length; i++ )
            {
                columnSizes[i] = columns[i].getSize();
            }

            tableData = new TableData( columnSizes, rows.length, 0, null, null, null, TWO_PIXEL_MARGINS, 0, null,
                                       defaultCellStyle );
            tableData.setBorders( borders );
            tableData.setExcelStyle( true );

            // Analyze the table contents
            analyzeCells();
        }

        /**
         * Both the column and the row of an address must be visible; with column C hidden, C5 is
         * rejected.
         */
        private static Predicate<CellAddress> membership( IndexSizeAndStyle[] rows, IndexSizeAndStyle[] columns )
        {
            return address -> isAvailable( address.getColumn(), columns ) && isAvailable( address.getRow(), rows );
        }

        /**
         * Walks the sheet rows from the start to the end reference, inclusive. Rows not stored in
         * the file use the default height and have no style; rows of height 0 or flagged
         * zero-height are dropped. Example: for A1:C5 with the third row hidden, the table rows 0
         * to 3 map to sheet rows 0, 1, 3 and 4.
         */
        private IndexSizeAndStyle[] getRows( XSSFSheet activeSheet, String[] refs )
        {
            short startRow = geRowIndex( refs[0] );
            short endRow = geRowIndex( refs[1] );

            ArrayList<IndexSizeAndStyle> displayedRows = new ArrayList<IndexSizeAndStyle>();
            short defaultHeight = activeSheet.getDefaultRowHeight();
            for( short index = startRow; index <= endRow; index++ )
            {
                XSSFRow row = activeSheet.getRow( index );
                int height = row != null ? (int)row.getHeight() : (int)defaultHeight;
                if( height > 0 && (row == null || !row.getZeroHeight()) )
                {
                    displayedRows.add( new IndexSizeAndStyle( index, height, row != null ? row.getRowStyle() : null ) );
                }
            }

            return displayedRows.toArray( new IndexSizeAndStyle[displayedRows.size()] );
        }

        private IndexSizeAndStyle[] getColumns( XSSFSheet activeSheet, String[] refs, XSSFFont defaultFont,
                                                DocumentProperties documentProperties )
        {
            // The default column width in characters; columns whose width equals it get the fixed
            // size below.
            int defaultColumnCharCount = activeSheet.getDefaultColumnWidth();
            RenderFont fontInfo = getRenderFont( defaultFont );
            StringLayouter sl = documentProperties.getLayouter( fontInfo );
            double maxCharWitdth = 0;
            // The widest of the digits 0 to 9 in the default font serves as the width of one
            // character.
            for( int i = 0; i < 10; i++ )
            {
                maxCharWitdth = Math.max( maxCharWitdth, sl.getTextLength( String.valueOf( i ) ) );
            }

            // Columns are walked from the start to the end reference, inclusive; hidden and
            // zero-width columns are dropped.
            short startColumn = getColumnIndex( refs[0] );
            short endColumn = getColumnIndex( refs[1] );

            ArrayList<IndexSizeAndStyle> displayedColumns = new ArrayList<IndexSizeAndStyle>();
            for( short index = startColumn; index <= endColumn; index++ )
            {
                // POI column widths are in 256ths of a character, so 2560 means 10 characters;
                // with a widest digit of 70 that column gets a width of 700.
                int width = activeSheet.getColumnWidth( index );
                if( width > 0 && !activeSheet.isColumnHidden( index ) )
                {
                    // 256th-parts of a character per column-char
                    double charCount = width / 256d;
                    // Columns with the default width get a fixed size.
                    int colWith = (charCount == defaultColumnCharCount) ? 1290
                                    : (int)(charCount * maxCharWitdth);
                    displayedColumns.add( new IndexSizeAndStyle( index, colWith, (XSSFCellStyle)activeSheet.getColumnStyle( index ) ) );
                }
            }

            return displayedColumns.toArray( new IndexSizeAndStyle[displayedColumns.size()] );
        }

        /**
         * Builds a render font from an Excel font for measuring: the style bits are 1 for bold and
         * 2 for italic, so bold italic gives 3; the height is in points and strikeout is kept.
         */
        private static RenderFont getRenderFont( XSSFFont fontDef )
        {
            int fontStyle = (fontDef.getBold() ? 1 : 0) + (fontDef.getItalic() ? 2 : 0);
            return new RenderFont( fontDef.getFontName(), fontDef.getFontHeightInPoints(), fontStyle, null,
                                   fontDef.getStrikeout(), false, false, 0, 1, 0 );
        }

        /**
         * Calculate the columns index from the letter based cell name. A = 0, B = 1,
         * Z = 25, AA = 26, AB = 27 and so on.
         *
         * @param cellName
         * @return the columns position as index
         */
        private static short getColumnIndex( String cellName )
        {
            int result = 0;
            // The loop stops at the first character below 'A', normally the first digit, and '@'
            // is the character just before 'A', so A counts as 1. Example: "AB12" gives 1, then 1
            // * 26 + 2 = 28, and 28 - 1 = 27.
            for( int index = 0; cellName.charAt( index ) >= 'A'; index++ )
            {
                result = result * 26 + cellName.charAt( index ) - '@';
            }

            return (short)(result - 1);
        }

        /**
         * Calculate the row index from the number based body of the cell name.
         *
         * @param cellName
         * @return The row index
         */
        private static short geRowIndex( String cellName )
        {
            // Skips the letter prefix so only the row number remains, e.g. "AB12" leaves "12",
            // giving index 11.
            int index = 0;
            while( cellName.charAt( index ) >= 'A' )
            {
                index++;
            }

            // A non-numeric remainder makes parseInt throw NumberFormatException.
            return (short)(Integer.parseInt( cellName.substring( index ) ) - 1);
        }

        /**
         * Get the list matching the required visible entries.
         *
         * @param start the first entry
         * @param end the last entry
         * @param units all rows or columns
         * @return a list of all rows or columns within the required range
         */
        private static List<IndexSizeAndStyle> getVisible( int start, int end, IndexSizeAndStyle[] units )
        {
            // Filters by sheet index and keeps the entries in the order of units.
            ArrayList<IndexSizeAndStyle> visibleEntrys = new ArrayList<IndexSizeAndStyle>();
            for( IndexSizeAndStyle unit : units )
            {
                if( unit.getIndex() >= start && unit.getIndex() <= end )
                {
                    visibleEntrys.add( unit );
                }
            }

            return visibleEntrys;
        }

        /**
         * Search the dimension array for the given index.
         *
         * @param index
         * @param dimension array
         * @return true, if the array contains the index. False otherwise.
         */
        private static boolean isAvailable( int index, IndexSizeAndStyle[] dimension )
        {
            // Linear search by sheet index, so each lookup costs one pass over the array.
            for( int i = 0; i < dimension.length; i++ )
            {
                if( dimension[i].getIndex() == index )
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Lets the conditional formatting handler skip rules whose ranges touch no visible cell.
         * Example: a range B2:C3 whose columns B and C are both hidden does not count, even if its
         * rows are visible.
         */
        private static boolean intersects( CellRangeAddress[] cras, IndexSizeAndStyle[] rows,
                                           IndexSizeAndStyle[] columns )
        {
            for( CellRangeAddress cra : cras )
            {
                List<IndexSizeAndStyle> affectedTableColumns = getVisible( cra.getFirstColumn(), cra.getLastColumn(),
                                                                           columns );
                List<IndexSizeAndStyle> affectedTableRows = getVisible( cra.getFirstRow(), cra.getLastRow(), rows );
                if( affectedTableColumns.size() > 0 && affectedTableRows.size() > 0 )
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Compares by identity, to find the table position of an entry taken from the same array;
         * entries returned by getVisible always come from it, so -1 is not reached in
         * analyzeCells.
         */
        private int getIndex( IndexSizeAndStyle object, IndexSizeAndStyle[] units )
        {
            for( int i = 0; i < units.length; i++ )
            {
                if( object == units[i] )
                {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Fills the table in two passes: merged regions first, then every visible position not
         * covered by them. Cells are placed by table position, while sheet data is read by sheet
         * index.
         */
        private void analyzeCells()
        {
            // Analyze the conditional formating
            try
            {
                // The handler gets the range test and the visibility predicate so it can limit
                // itself to visible cells; if init fails, the error is logged and the cells are
                // still built.
                cfh.init( activeSheet, formulaEvaluator, ranges -> intersects( ranges, rows, columns ),
                          visibleCells );
            }
            catch( Exception ex )
            {
                Util.LOGGER.error( ex );
            }

            // First create merged cells
            for( CellRangeAddress destRegion : activeSheet.getMergedRegions() )
            {
                // Only the visible part of a region counts; hidden rows and columns inside it add
                // no table positions.
                List<IndexSizeAndStyle> visibleColumns = getVisible( destRegion.getFirstColumn(),
                                                                     destRegion.getLastColumn(), columns );
                List<IndexSizeAndStyle> visibleRows = getVisible( (short)destRegion.getFirstRow(),
                                                                  (short)destRegion.getLastRow(), rows );

                // Regions with no visible row or no visible column are skipped. Example: B2:D4
                // with column C hidden keeps columns B and D and spans two table columns and three
                // table rows.
                if( visibleColumns.size() > 0 && visibleRows.size() > 0 )
                {
                    // The content and style come from the region's top-left sheet cell if it
                    // exists, even when that row or column is hidden.
                    XSSFRow row = activeSheet.getRow( destRegion.getFirstRow() );
                    XSSFCell cell = row != null ? row.getCell( destRegion.getFirstColumn() ) : null;

                    // The first visible column and row give the table position of the merged cell.
                    int internalColumnIndex = getIndex( visibleColumns.get( 0 ), columns );
                    int internalRowIndex = getIndex( visibleRows.get( 0 ), rows );

                    XSSFCellStyle rowStyle = row != null ? row.getRowStyle() : null;
                    TableCell tc;
                    if( cell != null )
                    {
                        // The column style comes from the first visible column of the region.
                        tc = createCell( cell, internalColumnIndex, internalRowIndex, cell.getCellStyle(),
                                         rowStyle, columns[internalColumnIndex].getStyle() );
                    }
                    else
                    {
                        tc = createEmptyCell( internalColumnIndex, internalRowIndex, rowStyle, columns[internalColumnIndex].getStyle() );
                    }
                    // Start plus count minus one is the last position, because the visible entries
                    // of one index range sit next to each other in the ascending arrays.
                    tc.setEndRow( internalRowIndex + visibleRows.size() - 1 );
                    tc.setEndColumn( internalColumnIndex + visibleColumns.size() - 1 );
                    // Only the first visible row's height is set, while the width is the sum of
                    // all visible column widths of the region.
                    tc.setHeight( rows[internalRowIndex].getSize(), true );

                    int displayWidth = 0;
                    for( IndexSizeAndStyle visCol : visibleColumns )
                    {
                        displayWidth += visCol.getSize();
                    }

                    tc.setWidth( displayWidth );

                    // Added before the second pass, so the positions it covers are found there and
                    // skipped.
                    tableData.addCell( tc );
                }
            }

            // Analyze the simple cells
            // Every cell has an internal position in the table structure and an
            // external position in the sheet.
            for( int internalRowNumber = 0; internalRowNumber < rows.length; internalRowNumber++ )
            {
                // The row is looked up by its sheet index; a row not stored in the file gives
                // null, and all its positions become empty cells.
                XSSFRow row = activeSheet.getRow( rows[internalRowNumber].getIndex() );
                XSSFCellStyle rowStyle = rows[internalRowNumber].getStyle();
                for( int internalColumnIndex = 0; internalColumnIndex < columns.length; internalColumnIndex++ )
                {
                    // Sheet index for reading the cell; the loop variable stays the table index.
                    short columnIndex = columns[internalColumnIndex].getIndex();

                    // Skip positions already covered by the merged cells
                    // created above.
                    if( tableData.getCell( internalColumnIndex, internalRowNumber ) == null )
                    {
                        // Get the cellstyle for the cell or the empty style
                        // assigned to the cell.
                        XSSFCell cell = row != null ? row.getCell( columnIndex ) : null;
                        XSSFCellStyle cellStyle = null;
                        TableCell tc;
                        if( cell != null )
                        {
                            cellStyle = cell.getCellStyle();
                            tc = createCell( cell, internalColumnIndex, internalRowNumber, cellStyle, rowStyle,
                                             columns[internalColumnIndex].getStyle() );
                        }
                        else
                        {
                            // Positions without a stored cell still get a cell, with borders from
                            // the row or column style, so every table position is filled.
                            tc = createEmptyCell( internalColumnIndex, internalRowNumber, rowStyle, columns[internalColumnIndex].getStyle() );
                        }

                        // Each simple cell takes its height from its row entry and its width from
                        // its column entry.
                        tc.setHeight( rows[internalRowNumber].getSize(), true );
                        tc.setWidth( columns[internalColumnIndex].getSize() );
                        tableData.addCell( tc );
                    }
                }
            }
        }
    }
}
