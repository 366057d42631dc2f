/*
 * Turns a color-scale rule into a background color for each cell. The constructor reads the rule's
 * colors and resolves each threshold to a number using the range's values, which must already be
 * sorted with numbers first. checkVisibleValues then interpolates a color for every visible
 * numeric cell and stores it by address, and handleFormating looks that color up when a cell is
 * rendered.
 */
package com.inet.docx.document.excel.coditional;

import com.inet.docx.document.elements.subelements.table.TableCell;
import com.inet.docx.document.excel.WorkbookAnalyzer;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.apache.poi.ss.util.CellAddress;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCfvo;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColor;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTColorScale;

public class ColorScaleHandler extends FormatingHandler {

  /**
   * Colors computed in checkVisibleValues, keyed by cell address. A cell without an entry gets no
   * color.
   */
  private HashMap<CellAddress, Color> settings;

  private List<Color> colors = new ArrayList<>();

  /**
   * One resolved number for each threshold of the rule, in the same order as colors. An entry is
   * null when the type is unknown or the range has values but no number.
   */
  private List<Double> thresholdValues;

  protected ColorScaleHandler(int priority, ConditionalFormatingHandler formatingHandler, CTColorScale colScale,
                              List<CellAddressAndValue> cellValues) {
    // No differential format is passed because the color is chosen for each cell rather than taken
    // from a fixed style.
    super(priority, formatingHandler, null);
    for(CTColor colorDef : colScale.getColorList()) {
      colors.add(Util.convertCtColor(colorDef, formatingHandler.getThemesTable()));
    }
    thresholdValues = new ArrayList<>();
    for(CTCfvo threshold : colScale.getCfvoList()) {
      thresholdValues.add(getThresholdValue(threshold.getType().toString(), threshold.getVal(), cellValues));
    }
    settings = new HashMap<>();
  }

  protected void checkValues(List<CellAddressAndValue> cellValues,
                             WorkbookAnalyzer.IndexSizeAndStyle[] rows,
                             WorkbookAnalyzer.IndexSizeAndStyle[] columns) {
    checkVisibleValues(cellValues, WorkbookAnalyzer.visibleCells(rows, columns));
  }

  void checkVisibleValues(List<CellAddressAndValue> cellValues, Predicate<CellAddress> visibleCells) {
    for(CellAddressAndValue cellValue : cellValues) {
      if(cellValue.isNumeric() && visibleCells.test(cellValue.getAddress())){
        Color color = getColorForValue(cellValue.getDoubleValue(), thresholdValues, colors);
        settings.put(cellValue.getAddress(), color);
      }
    }
  }

  private Color getColorForAddress(CellAddress address) {
    return settings.get(address);
  }

  private Double getThresholdValue(String type, String value, List<CellAddressAndValue> values) {
    // Because the list is sorted with numbers first, min is the first entry and max is the last
    // numeric one. Either is null when the range holds values but no number.
    switch (type) {
      case "min":
        return values.get(0).getDoubleValue();
      case "max":
        return getLastDoubleValue(values);
      case "num":
        return Double.parseDouble(value);
      case "percent":
        Double lowest = values.get(0).getDoubleValue();
        if (lowest == null)
          return lowest;
        Double highest = getLastDoubleValue(values);
        // Percent is a linear position between the lowest and highest number. For example, lowest
        // 10, highest 50 and value "25" give 10 + 40 * 25 / 100 = 20.
        return lowest + (highest - lowest) * Double.parseDouble(value) / 100;
      case "percentile":
        Double min = values.get(0).getDoubleValue();
        if (min == null)
          return min;
        // Counts the leading numeric entries, which are all the numbers of the range because they
        // sort before text and booleans.
        int count = 0;
        while (count < values.size() && values.get(count).isNumeric())
          count++;
        // Inclusive percentile over the sorted numbers, e.g. 10, 20, 50 and value "25" give
        // rank 0.5 and 10 + (20 - 10) * 0.5 = 15.
        double rank = Double.parseDouble(value) / 100 * (count - 1);
        int lower = (int)Math.floor(rank);
        int upper = Math.min(lower + 1, count - 1);
        double low = values.get(lower).getDoubleValue();
        return low + (values.get(upper).getDoubleValue() - low) * (rank - lower);
    }
    Util.LOGGER.error("Unhandeld threshold value type: " + type);
    return null;
  }

  public Double getLastDoubleValue(List<CellAddressAndValue> values) {
    for(int i = values.size() - 1; i >= 0; i--) {
      if(values.get(i).isNumeric()){
        return values.get(i).getDoubleValue();
      }
    }
    return null;
  }

  /**
   * Uses three thresholds. A value at or below the middle one blends the first two colors, and any
   * larger value blends the second and third.
   */
  private Color getColorForValue(Double value, List<Double> thresholdValues, List<Color> colors) {
    if(value <= thresholdValues.get(1)) {
      return calculateColor(value, thresholdValues.get(0), thresholdValues.get(1), colors.get(0), colors.get(1));
    } else {
      return calculateColor(value, thresholdValues.get(1), thresholdValues.get(2), colors.get(1), colors.get(2));
    }
  }

  private Color calculateColor(Double value, Double minValue, Double maxValue, Color colStart, Color colEnd) {
    // An exact match of either end returns that color directly. Otherwise each channel is blended
    // linearly: for example, value 15 between 10 and 20 gives 0.5, and a red channel running from
    // 0 to 200 yields 100.
    if(value.doubleValue() == minValue.doubleValue()) {
      return colStart;
    } else if (value.doubleValue() == maxValue.doubleValue()) {
      return colEnd;
    } else {
      //Prozenwert in der Spanne
      double percentage = (value - minValue) / (maxValue - minValue);
      int red = colValue(percentage, colStart.getRed(), colEnd.getRed());
      int green = colValue(percentage, colStart.getGreen(), colEnd.getGreen());
      int blue = colValue(percentage, colStart.getBlue(), colEnd.getBlue());
      int alpha = colValue(percentage, colStart.getAlpha(), colEnd.getAlpha());
      return new Color(red, green, blue, alpha);
    }
  }

  private int colValue(double percentage, int colMin, int colMax) {
    // The cast truncates toward zero before the start is added. For example, 0.5 of a span from
    // 200 down to 0 gives -100, which yields a channel of 100.
    return (int)((colMax - colMin) * percentage) + colMin;
  }

  @Override
  public boolean handleFormating(TableCell tc, CellAddress cellAddress, UpdateValueController updateController) {
    final Color col = getColorForAddress(cellAddress);
    if(col != null) {
      // Like the other handlers, a background set by an earlier rule is kept.
      if(!updateController.isBackgroundSet()) {
        tc.getCellStyle().setCellBackground(col);
        updateController.setBackgroundSet(true);
      }
      // Stop-if-true is honored whenever this rule has a color for the address, even if an earlier
      // rule had already set the background.
      return isStopIfTrue();
    }
    return false;
  }

}
