package com.inet.docx.view.table;

import com.inet.docx.document.elements.style.CellStyle;
import com.inet.docx.view.DefaultRenderContext;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.RenderContext;

/**
 * Render context for one table cell.
 *
 * <p>Automatic text wrapping is allowed when the cell style enables it or the
 * table is auto-fitted, but never when the cell's Fit Text state is enabled.
 */
final class TableCellRenderContext extends DefaultRenderContext {

  private final boolean automaticTextWrappingAllowed;

  private final boolean fitTextEnabled;

  TableCellRenderContext( RenderContext renderContext, PageProperties pageProperties, CellStyle cellStyle ) {
    // Without an auto-fit table, wrapping follows only the cell style.
    this( renderContext, pageProperties, cellStyle, false );
  }

  TableCellRenderContext( RenderContext renderContext, PageProperties pageProperties, CellStyle cellStyle, boolean autoFit ) {
    super( renderContext.getDocumentProperties(), pageProperties, renderContext, RenderContext.CONTEXT_TYPE.tableCell );
    // Read first because Fit Text vetoes automatic wrapping, whatever the style or auto-fit say.
    this.fitTextEnabled = cellStyle.isFitText();
    this.automaticTextWrappingAllowed = (cellStyle.isTextWrapping() || autoFit) && !fitTextEnabled;
  }

  @Override
  public boolean isAutomaticTextWrappingAllowed() {
    return automaticTextWrappingAllowed;
  }

  @Override
  public boolean isCellFitTextEnabled() {
    return fitTextEnabled;
  }
}
