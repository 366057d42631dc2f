package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.table.TableData;
import com.inet.docx.view.RenderContext;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJcTable;

/**
 * Shared horizontal placement rules for layouting and resolved view geometry.
 */
final class TablePositionResolver {

	private TablePositionResolver() {
	}

	/** X offset for a table fragment within the available text width. */
	static double resolveHorizontalOffset( TableData tableData, double availableWidth, double tableWidth,
			RenderContext renderContext ) {
		STJcTable.Enum jc = tableData.getTableJustification();
		if( jc == STJcTable.CENTER ) {
			// The indent is ignored when centered: 500 and 300 give 100.
			return ( availableWidth - tableWidth ) / 2;
		}
		boolean bidiVisual = tableData.isBidiVisual();
		boolean logicalStart = jc == null || jc == STJcTable.START;
		// Physically right aligned means right, end without bidi-visual, or auto/start with
		// bidi-visual. A logical-start table measures its indent from the right edge: width 500,
		// table 300 and indent 20 give 180.
		if( jc == STJcTable.RIGHT || ( jc == STJcTable.END && !bidiVisual )
				|| ( logicalStart && bidiVisual ) ) {
			double offset = availableWidth - tableWidth;
			return logicalStart ? offset - tableData.getTableIndent() : offset;
		}
		if( usesPhysicalLeftAlignment( tableData ) ) {
			// w:jc="left" and w:jc="end" + bidiVisual use a physical left anchor. Auto/start/left tables
			// respect w:tblInd. Content is shifted left by the resolved outside cell margin.
			double indent = usesLeadingIndent( tableData ) ? tableData.getTableIndent() : 0;
			// From compatibility mode 15 on the leading cell margin is not subtracted.
			double cellMargin = usesModernTableGeometry( renderContext ) ? 0 : getLeadingCellMargin( tableData );
			return indent - cellMargin;
		}
		// Any other justification value keeps the table at the left edge.
		return 0;
	}

	/** Whether the resolved w:jc value uses Word's bidi-adjusted physical left anchor. */
	static boolean usesPhysicalLeftAlignment( TableData tableData ) {
		STJcTable.Enum jc = tableData.getTableJustification();
		boolean bidiVisual = tableData.isBidiVisual();
		boolean logicalStart = jc == null || jc == STJcTable.START;
		return jc == STJcTable.LEFT
				|| ( logicalStart && !bidiVisual )
				|| ( jc == STJcTable.END && bidiVisual );
	}

	/**
	 * Width available to the table grid. Only a leading w:tblInd is subtracted.
	 */
	static double resolveAvailableWidth( TableData tableData, double availableWidth, RenderContext renderContext ) {
		double indent = usesLeadingIndent( tableData ) ? tableData.getTableIndent() : 0;
		// Before compatibility mode 15, left aligned auto-fit tables get the leading cell margin back.
		double compensatedCellMargin = !usesModernTableGeometry( renderContext ) && tableData.isAutoFit()
				&& usesPhysicalLeftAlignment( tableData ) ? getLeadingCellMargin( tableData ) : 0;
		// Unlike the minimum occupied width, a negative indent is not clamped here and widens the
		// grid. Width 500, indent 20 and margin 5 give 485.
		return availableWidth - indent + compensatedCellMargin;
	}

	/**
	 * Minimum horizontal space occupied by this table, including only a leading w:tblInd.
	 */
	static double resolveMinimumOccupiedWidth( TableData tableData, double tableWidth, RenderContext renderContext ) {
		// A negative indent adds no width here, and the result never drops below zero.
		double indent = usesLeadingIndent( tableData ) ? Math.max( 0, tableData.getTableIndent() ) : 0;
		double adjustment = !usesModernTableGeometry( renderContext ) && usesPhysicalLeftAlignment( tableData )
				? getLeadingCellMargin( tableData ) : 0;
		return Math.max( 0, tableWidth + indent - adjustment );
	}

	/**
	 * Uses the left margin of the first non-null cell in the first row, clamped to zero. With no
	 * rows or no such cell the table default applies.
	 */
	private static int getLeadingCellMargin( TableData tableData ) {
		if( tableData.getRowCount() > 0 ) {
			for( int column = 0; column < tableData.getColumnCount(); column++ ) {
				TableCell cell = tableData.getCell( column, 0 );
				if( cell != null ) {
					return Math.max( 0, cell.getMargin().left );
				}
			}
		}
		return tableData.getDefaultLeftCellMargin();
	}

	/**
	 * A missing or non-numeric compatibilityMode counts as legacy geometry; "15" and above is
	 * modern.
	 */
	static boolean usesModernTableGeometry( RenderContext renderContext ) {
		String compatibilityMode = renderContext.getDocumentProperties().getSettings()
				.getCompatibilitySettings().get( "compatibilityMode" );
		if( compatibilityMode == null ) {
			return false;
		}
		try {
			return Integer.parseInt( compatibilityMode ) >= 15;
		} catch( NumberFormatException exception ) {
			return false;
		}
	}

	/** Auto, start and left tables respect w:tblInd. */
	private static boolean usesLeadingIndent( TableData tableData ) {
		STJcTable.Enum jc = tableData.getTableJustification();
		return jc == null || jc == STJcTable.LEFT || jc == STJcTable.START;
	}
}
