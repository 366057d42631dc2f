package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.elements.style.RenderFont;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPTabAlignment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPTabLeader;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPTabRelativeTo;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabTlc;

/**
 * A Tab of a paragraph. This contains all important data for calculation the width of the Tab.
 */
public class Tab implements ParagraphElement {

  /**
   * A tab description
   */
  private STTabJc.Enum style;

  /**
   * The leader of the tab, selects the fill characters of the placeholder
   */
  private STTabTlc.Enum leader;

  /**
   * position on the line of the tab
   */
  private int pos;

  /**
   * Alignment of a positional tab
   */
  private STPTabAlignment.Enum align;

  /**
   * Leader of a positional tab
   */
  private STPTabLeader.Enum pLeader;

  /**
   * Base of a positional tab
   */
  private STPTabRelativeTo.Enum relativ;

  /**
   * The placeholder of the tab to fill to the next position
   */
  private TextRowElement placeholder;

  /**
   * The RenderFont of the tab
   */
  private RenderFont renderFont;


  /**
   * Creates a left aligned tab at the given position.
   *
   * @param xPos
   *          The position of the tab.
   */
  public Tab( final int xPos ) {
    style = STTabJc.LEFT;
    leader = STTabTlc.Enum.forInt( 1 );
    pos = xPos;

  }


  public Tab( final STTabJc.Enum jLeft, final STTabTlc.Enum lNone1, final int xpos ) {
    style = jLeft;
    leader = lNone1;
    pos = xpos;
  }


  /**
   * A positional tab leaves style and leader null and pos 0, so cascade() files it under position
   * 0.
   */
  public Tab( final STPTabAlignment.Enum ex2013, final STPTabLeader.Enum dot, final STPTabRelativeTo.Enum margin ) {
    align = ex2013;
    pLeader = dot;
    relativ = margin;
  }


  @Override
  public RenderFont getRenderFont() {
    // Lookup order is the tab's own font, then the placeholder's font, otherwise null.
    return renderFont != null ? renderFont : ( placeholder != null ? placeholder.getRenderFont() : null );
  }


  /**
   * This does not build a placeholder; use setRenderData for that.
   */
  public void setRenderFont( @Nonnull RenderFont renderFont ) {
    this.renderFont = renderFont;
  }


  @Override
  public ParagraphElementType getElementType() {
    return ParagraphElementType.Tab;
  }


  @Override
  public boolean isAnchored() {
    return false;
  }


  @Override
  public String toString() {
    return style + " " + leader + " " + pos;
  }


  /**
   * Get position of the tab
   *
   * @return the position
   */
  public int getPosition() {
    return pos;
  }


  /**
   * Get the tab style
   *
   * @return tab style
   */
  public STTabJc.Enum getTabStyle() {
    return style;
  }


  /**
   * Get the Leader of the tab
   *
   * @return leader
   */
  public STTabTlc.Enum getLeader() {
    return leader;
  }


  /**
   * Get the tab alignment
   *
   * @return tab alignment
   */
  public STPTabAlignment.Enum getTabAlign() {
    return align;
  }


  /**
   * Cascade all tab from all sources with priority. This is a simple map (positon -> tab). The position
   * is the key of the map and below priority cascade this.
   *
   * @param pPr
   *          the inherited tabs
   * @param pPr2
   *          all tabs from direct formatting (highest Level)
   * @return the list of all effective tabs sorted by position
   */
  public static @Nonnull List<Tab> cascade( @Nullable List<Tab> pPr, @Nullable List<Tab> pPr2 ) {
    // A clear tab removes any tab at the same position from a lower level.
    Map<Integer, Tab> effectiveTabs = new TreeMap<>();
    // Direct formatting is applied after the inherited tabs, so it wins at a shared position. For
    // example, inherited tabs at 720 and 1440 with a direct clear at 720 leave only 1440.
    applyCascadeLevel( effectiveTabs, pPr );
    applyCascadeLevel( effectiveTabs, pPr2 );
    // The TreeMap keeps the values sorted ascending by position. Within one list, a later tab at
    // the same position replaces an earlier one.
    return new ArrayList<>( effectiveTabs.values() );
  }


  private static void applyCascadeLevel( Map<Integer, Tab> effectiveTabs, @Nullable List<Tab> level ) {
    if( level == null ) {
      return;
    }
    for( Tab tab : level ) {
      if( tab.getTabStyle() == STTabJc.CLEAR ) {
        // A clear tab is never stored itself. It only removes a tab added earlier, and a clear
        // with no match has no effect.
        effectiveTabs.remove( tab.getPosition() );
      } else {
        // Clones are stored so the result shares no tab object with the input lists.
        effectiveTabs.put( tab.getPosition(), (Tab)tab.clone() );
      }
    }
  }


  @Override
  public ParagraphElement clone() {
    // The placeholder is not copied, so a clone needs setRenderData before getPlaceholder()
    // returns anything. The font reference is shared.
    Tab pe = new Tab( style, leader, pos );
    pe.align = this.align;
    pe.pLeader = this.pLeader;
    pe.relativ = this.relativ;
    pe.renderFont = this.renderFont;
    return pe;
  }


  /**
   * Set the font and creates the placeholder matching the leader of this tab.
   *
   * @param renderFont
   *          the font of the placeholder
   * @param autoColor
   *          The color can be set to RunRenderInformations#AUTO when unknown or not relevant.
   * @param bgColor
   *          the background color of the placeholder
   * @see #getPlaceholder(RenderFont, Color, Color)
   */
  public void setRenderData( @Nonnull RenderFont renderFont, @Nonnull Color autoColor, @Nonnull Color bgColor ) {
    this.renderFont = renderFont;
    // Every placeholder has ten characters. Leaders not matched below keep the spaces, and HEAVY
    // uses the same underscores as UNDERSCORE.
    String placeholderString = "          ";
    if( leader == STTabTlc.DOT ) {
      placeholderString = "..........";
    } else if( leader == STTabTlc.MIDDLE_DOT ) {
      placeholderString = "\u00B7\u00B7\u00B7\u00B7\u00B7\u00B7\u00B7\u00B7\u00B7\u00B7";
    } else if( leader == STTabTlc.HYPHEN ) {
      placeholderString = "----------";
    } else if( leader == STTabTlc.UNDERSCORE ) {
      placeholderString = "__________";
    } else if( leader == STTabTlc.HEAVY ) {
      placeholderString = "__________";
    }
    // Each call replaces any earlier placeholder.
    placeholder = new TextRowElement( placeholderString, renderFont, autoColor, bgColor );
  }


  /**
   * Access to the placeholder of this tab
   *
   * @return the placeholder
   */
  public TextRowElement getPlaceholder() {
    // Null until setRenderData or getPlaceholder(RenderFont, Color, Color) has run.
    return this.placeholder;
  }


  /**
   * Creates the placeholder with the given render data and returns it.
   *
   * @param renderFont
   *          the font of the placeholder
   * @param autoColor
   *          The color can be set to RunRenderInformations#AUTO when unknown or not relevant.
   * @param bgColor
   *          the background color of the placeholder
   * @return the new placeholder
   * @see #setRenderData(RenderFont, Color, Color)
   */
  public TextRowElement getPlaceholder( @Nonnull RenderFont renderFont, @Nonnull Color autoColor, @Nonnull Color bgColor ) {
    // Every call rebuilds the placeholder and overwrites the tab's font.
    setRenderData( renderFont, autoColor, bgColor );
    return getPlaceholder();
  }

}
