package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.style.NumberingLevel;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.utilities.Util;

import java.awt.Color;
import java.math.BigInteger;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLevelSuffix;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * Einfache Exemplardarstellung für die Nummerierte bzw. Bullet basierte Listen und die Informationen zu diesen.
 *
 */
public class NumberingInfo {

    private String displayText;
    private NumberingLevel numberingLevel;
    private RenderFont renderFont;
    private RunRenderInformations renderInfos;
    private Color autoColor = null;
    private int currentValue;

    /**
     * @param documentProperties stellt die Informationen des Dokumentes zuf
     * @param key                identifiziert die nummerierte/Bullet Informationen
     * @param lvlValue           erteilt die anzuzeigende Ebene dieser nummerierten/bullets
     * @param ri                 beinhaltet die gewünschten Darstellungseigenschaftn der daraus erzeugten Schrift
     */
    public NumberingInfo(DocumentProperties documentProperties, int key, int lvlValue, RunRenderInformations ri) {
        this(documentProperties, BigInteger.valueOf(key), lvlValue, ri);
    }

    /**
     * @param documentProperties stellt die Informationen des Dokumentes zuf
     * @param key                identifiziert die nummerierte/Bullet Informationen
     * @param lvlValue           erteilt die anzuzeigende Ebene dieser nummerierten/bullets
     * @param ri                 beinhaltet die gewünschten Darstellungseigenschaftn der daraus erzeugten Schrift
     */
    public NumberingInfo(DocumentProperties documentProperties, BigInteger key, int lvlValue,
            RunRenderInformations ri) {

        // The numbering level is looked up by key and level, and all formatting and markers come
        // from it.
        this.numberingLevel = documentProperties.getNumberingLevel(key, lvlValue);

        ParagraphAndRunStyle sf = numberingLevel.getStyleFont();
        // When the level has no style or no run information, the caller's ri is used as it is,
        // and without ri the document defaults.
        if (sf == null || sf.getTextRenderInformations() == null) {
            renderInfos = ri != null ? ri : RunRenderInformations.getDefault(documentProperties.getStyleDefaults());
        } else {
            if (ri != null) {
                // The level style is merged with ri. For bullets the level's font names are set
                // again, so the bullet keeps the level's font, not the run's.
                renderInfos = RunRenderInformations.mergeRenderInformations(sf, ri);

                if (STNumberFormat.BULLET.equals(numberingLevel.getDisplayFormat()) && sf.getFontNames() != null) {
                    RunRenderInformations.resetFontName(renderInfos, sf.getFontNames());
                }
            } else {
                // Without ri, the level's own run information is used.
                renderInfos = sf.getTextRenderInformations();
            }
        }
        renderFont = renderInfos.createFont(documentProperties);
        documentProperties.getLayouter(renderFont);

    }

    /**
     * Assigns the next marker of the numbering level and stores its value and the displayed text.
     */
    public void setDisplayText(DocumentProperties documentProperties) {
        // displayText and currentValue stay unset until this runs. Each call takes a new marker
        // from the level.
        NumberingLevel.Marker marker = numberingLevel.assignMarker(documentProperties);
        this.currentValue = marker.value();
        String text = marker.displayText();
        this.displayText = Util.translateSymbolFontCharacters(text, renderFont);
    }

    /**
     * reset the internal value of this numbering information
     */
    public void resetCount() {
        // This resets the numbering level's count, not a value held in this object.
        this.numberingLevel.resetCount();
    }

    /**
     * @return Font color for this level
     */
    public Color getFontColor() {
        // A non-null autoColor overrides the level color. Setting null restores the level color.
        return this.autoColor != null ? autoColor : renderInfos.getFontColor();
    }

    /** Overrides the font color of this numbering when set. */
    public void setAutoColor(Color autoColor) {
        this.autoColor = autoColor;
    }

    /**
     * Hintergrundfarbe fuer diesen layer
     *
     * @return den Textbackgroundcolor fuer diesen numbering Layer
     */
    public Color getBgColor() {
        return renderInfos.getFontBackgroundColor();
    }

    /**
     * @return Schrifteinstellungen welche zu diesem Format gehoeren
     */
    public RenderFont getFont() {
        return renderFont;
    }

    /**
     * Gibt den Inhalt zu diesem Format zurueck, welches angezeigt werden soll
     *
     * @return Inhalt vor dem eigentlichen Text
     */
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Gibt die Darstellungseinstellungen wieder fuer die Ausrichtung der Ziffer bzw. des Symbols
     *
     * @return Textalign.Ausrichtung
     */
    public STJc.Enum getJustification() {
        return this.numberingLevel.getJustification();
    }

    public boolean isJustificationExplicit() {
        return this.numberingLevel.isJustificationExplicit();
    }

    public STLevelSuffix.Enum getSuffix() {
        return this.numberingLevel.getSuffix();
    }

    public NumberingLevel getNumberingLevel() {
        return this.numberingLevel;
    }

    public String getFormattedValue() {
        // currentValue is 0 until setDisplayText has run.
        return this.numberingLevel.formatValue(this.currentValue);
    }
}
