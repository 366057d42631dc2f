/*
 * Converts one WordprocessingML run into the render elements appended to a paragraph's
 * ParagraphData. readRun resolves the run's formatting once, by merging the run properties with
 * the paragraph font information. It then walks the run's direct children in document order and
 * dispatches each kind to a builder that appends to the same ParagraphData: text, breaks, field
 * characters, comment markers, drawings, note references, tabs, symbols, alternate content and
 * empty marker elements. Text-like pieces go through ParagraphRunMerger, which can fold them into
 * the previous element instead of adding a new one. Referenced comments get their paragraphs
 * parsed through ParagraphFactory when the reference is read.
 */
package com.inet.docx.document.paragraph;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.Comment;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.CommentReferenz;
import com.inet.docx.document.elements.subelements.EmptyRow;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.FieldPart;
import com.inet.docx.document.elements.subelements.Footnote;
import com.inet.docx.document.elements.subelements.FootnoteEndReference;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.document.elements.subelements.TextRowElement;
import com.inet.docx.document.utilities.NameSpaceHandler;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.document.utilities.WordFinalRevisionFilter;
import com.inet.docx.document.utilities.XmlSpaceUtil;
import com.inet.docx.view.drawing.DrawingFactory;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFEndnote;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTEmpty;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFitText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnEdnRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkup;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPTab;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSym;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
final class ParagraphRunReader {

  private ParagraphRunReader() {
    // utility
  }

  /**
   * Derives the TOC-hyperlink context from the run's own DOM node with Field.isTocHyperlinkRun,
   * then delegates to the full overload.
   */
  static void readRun( DocumentProperties dp, CTR ctRun, ParagraphData pInfos, IBody document,
                                int paragraphChildCount, String paragraphFunction, boolean fieldContext,
                                boolean paragraphPreserveSpace )
  {
    readRun(dp, ctRun, pInfos, document, paragraphChildCount, paragraphFunction, fieldContext, paragraphPreserveSpace,
            Field.isTocHyperlinkRun( ctRun.getDomNode() ) );
  }

  /**
   * A non-null paragraphFunction routes all text into field handling, fieldContext selects the
   * whitespace-only fallback, and paragraphChildCount is only used by alternate content to decide
   * on an empty-row placeholder.
   */
  static void readRun( DocumentProperties dp, CTR ctRun, ParagraphData pInfos, IBody document,
                                int paragraphChildCount, String paragraphFunction, boolean fieldContext,
                                boolean paragraphPreserveSpace, boolean tocFieldResultContext )
  {
    // The run-level xml:space result starts from the paragraph's setting; each text node can
    // override it again further down.
    boolean preserveSpace = XmlSpaceUtil.resolveRunPreserve( paragraphPreserveSpace, ctRun.getDomNode() );
    CTRPr ctrPr = ctRun.getRPr();
    RunRenderInformations fontRenderWrapper = readRunRenderInformation( dp, ctrPr, pInfos );
    // Applies only inside a TOC field result and only when the run sets no color of its own.
    if( shouldApplyTocHyperlinkPrintColor( ctrPr, tocFieldResultContext ) )
    {
      CTRPr hyperlinkColorProperties = CTRPr.Factory.newInstance();
      // The three RGB bytes set black; this info is merged ahead of the run info, in the same
      // argument order readRunRenderInformation uses to put run before paragraph.
      hyperlinkColorProperties.addNewColor().setVal( new byte[] { 0, 0, 0 } );
      RunRenderInformations hyperlinkColorRenderInfo = RunRenderInformations.getRenderInformations( hyperlinkColorProperties, dp );
      fontRenderWrapper = RunRenderInformations.mergeRenderInformations( hyperlinkColorRenderInfo, fontRenderWrapper );
    }
    // Hidden (vanish) runs still keep field instructions so fields can resolve; rPr, fldChar and
    // comment markers are handled before this check and so are never skipped.
    boolean vanish = Boolean.TRUE.equals( fontRenderWrapper.getVanish() );
    XmlCursor xmlCursor = ctRun.newCursor();
    // Selecting direct children with a cursor keeps the XML order, so elements reach the paragraph
    // in reading order.
    xmlCursor.selectPath( "./*" );
    while( xmlCursor.toNextSelection() )
    {
      XmlObject run = xmlCursor.getObject();
      if( run instanceof CTRPr )
      {
        // A run that carries properties prevents the paragraph from being treated as
        // collapsible-empty.
        pInfos.setCanBeEmpty( false );
      }
      else if( run instanceof CTFldChar ctFldChar )
      {
        RenderFont font = createRunRenderFont( fontRenderWrapper, dp );
        pInfos.addElement( new FieldPart( ctFldChar, font ) );
      }
      else if( run instanceof CTMarkup ) // Comment start or end
      {
        // CTMarkup here stands for a comment range start or end; both create a reference to the
        // same prepared Comment.
        Comment comment = prepareComment( dp, ((CTMarkup)run).getId() );
        pInfos.addElement( new CommentReferenz( comment ) );
      }
      else
      {
        if( vanish && !Field.isInstruction( run ) )
        {
          continue;
        }
        if( run instanceof CTText ctText )
        {
          String text = ctText.getStringValue();
          boolean textPreserveSpace = XmlSpaceUtil.resolveTextPreserve( preserveSpace, ctText.getDomNode() );
          // Without preserve, text is trimmed by the normalizer; only a node that was entirely
          // non-linebreak whitespace becomes empty and reaches the fallback below.
          if( !textPreserveSpace )
          {
            String originalText = text;
            text = ParagraphTextNormalizer.trimWhitespaceWithoutLineBreaks( text );
            if( text.isEmpty() && ParagraphTextNormalizer.isWhitespaceOnlyWithoutLineBreaks( originalText ) )
            {
              // Example: "   " without xml:space trims to "", so inside a field paragraph the run
              // contributes nothing, while elsewhere it becomes a single " ".
              if( fieldContext )
              {
                Util.LOGGER.warn(
                    "Invalid OOXML text node uses whitespace-only content without xml:space='preserve' in field paragraph. "
                        + "Fallback: ignore whitespace-only run" );
                text = "";
              }
              else
              {
                Util.LOGGER.warn(
                    "Invalid OOXML text node uses whitespace-only content without xml:space='preserve'. Fallback: keep single separator space" );
                text = " ";
              }
            }
          }
          else if( ctText.isSetSpace() )
          {
            text = dp.checkPreserveText( text );
          }
          addTextElements( dp, ctRun, pInfos, text, paragraphFunction, fontRenderWrapper );
        }
        else if( run instanceof CTBr ctBr )
        {
          RenderFont font = createRunRenderFont( fontRenderWrapper, dp );

          pInfos.addElement( new Break( ctBr.getType(), ctBr.getClear(), font ) );
        }
        else if( run instanceof CTDrawing ctDrawing )
        {
          RenderFont font = createRunRenderFont( fontRenderWrapper, dp );
          pInfos.addElement( DrawingFactory.createDrawing( ctDrawing, dp, document, font ) );
        }
        else if( run instanceof CTObject ctObject ) // old types of graphics
        {
          pInfos.addElement( DrawingFactory.createDrawing( ctObject, document, dp ) );
        }
        else if( run instanceof CTPicture ctPicture )
        {
          pInfos.addElement( DrawingFactory.createDrawing( ctPicture, document, dp ) );
        }
        else if( run instanceof CTFtnEdnRef ref )
        {
          // Footnote and endnote references share CTFtnEdnRef, so the qualified element name
          // decides which note table is searched.
          BigInteger noteId = ref.getId();
          String type = run.getDomNode().getNodeName();
          boolean endNote = type.endsWith( ":endnoteReference" );
          Footnote footnote = endNote ? dp.getEndnoteData( noteId ) : dp.getFootnoteData( noteId );
          // An unknown note id still yields a FootnoteEndReference, with empty display text and a
          // null note.
          String displayId = footnote == null ? "" : String.valueOf( footnote.getFootnoteDisplayId() );
          TextRowElement tre = createTextRowElement( dp, ctrPr, pInfos, displayId, fontRenderWrapper );
          pInfos.addElement( new FootnoteEndReference( tre, footnote ) );
        }
        else if( run instanceof CTPTab ptab )
        {
          Tab tab = new Tab( ptab.getAlignment(), ptab.getLeader(), ptab.getRelativeTo() );
          // The "void" text only serves to derive font and colors for the tab; the text itself is
          // discarded.
          TextRowElement tre = createTextRowElement( dp, ctrPr, pInfos, "void", fontRenderWrapper );
          tab.setRenderData( tre.getRenderFont(), tre.getColor(), tre.getBackgroundColor() );
          pInfos.addElement( tab );
        }
        else if( "AlternateContent".equals( run.getDomNode().getLocalName() )
                 && NameSpaceHandler.getNamespaceURI( "mc" ).equals( run.getDomNode().getNamespaceURI() ) )
        {
          addAlternateContent( dp, ctRun, pInfos, document, paragraphChildCount, run, fontRenderWrapper );
        }
        else if( run instanceof CTEmpty )
        {
          addEmptyRunChild( dp, ctRun, pInfos, document, run, fontRenderWrapper );
        }
        else if( run instanceof CTSym )
        {
          addSymbol( dp, ctRun, pInfos, (CTSym)run, fontRenderWrapper );
        }
      }
    }
    // The cursor is released explicitly once every child has been visited.
    xmlCursor.dispose();
  }

  static boolean shouldApplyTocHyperlinkPrintColor( @Nullable CTRPr ctrPr, boolean tocFieldResultContext )
  {
    // A null rPr counts the same as rPr without any color element.
    return tocFieldResultContext && ( ctrPr == null || ctrPr.getColorArray().length == 0 );
  }

  static RunRenderInformations readRunRenderInformation( DocumentProperties dp, @Nullable CTRPr ctrPr,
                                                                 ParagraphData pInfos )
  {
    // Run properties are resolved first and then merged with the paragraph's font information,
    // which fills what the run leaves unset.
    RunRenderInformations fontRender = RunRenderInformations.getRenderInformations( ctrPr, dp );
    return RunRenderInformations.mergeRenderInformations( fontRender, pInfos.getFontRenderInfos() );
  }

  /**
   * Creates the render font of a run, merged with the font information of the paragraph.
   *
   * @param dp DocumentProperties
   * @param ctrPr CTRPr from run
   * @param pInfos ParagraphData providing the paragraph font information
   * @return RenderFont
   */
  static RenderFont createRunRenderFont( DocumentProperties dp, @Nullable CTRPr ctrPr, ParagraphData pInfos )
  {
    // Lets other readers get a run font without holding merged render info; it repeats the same
    // merge readRun does.
    return readRunRenderInformation( dp, ctrPr, pInfos ).createFont( dp );
  }

  private static RenderFont createRunRenderFont( RunRenderInformations fontRenderWrapper, DocumentProperties dp )
  {
    return fontRenderWrapper.createFont( dp );
  }

  /**
   * Creates a text row element for the given text with the formatting of the run.
   * @param dp DocumentProperties
   * @param ctrPr CTRPr from run
   * @param pInfos ParagraphData providing the paragraph font information
   * @param text text as normal String - will be automatic rewritten
   * @return TextRowElement
   */
  static TextRowElement createTextRowElement( DocumentProperties dp, CTRPr ctrPr, ParagraphData pInfos, String text )
  {
    // Resolves the merged render info itself, for callers that only have the raw run properties.
    RunRenderInformations fontRenderWrapper = readRunRenderInformation( dp, ctrPr, pInfos );
    return createTextRowElement( dp, ctrPr, pInfos, text, fontRenderWrapper );
  }

  static TextRowElement createTextRowElement( DocumentProperties dp, CTRPr ctrPr, ParagraphData pInfos, String text,
                                                      RunRenderInformations fontRenderWrapper )
  {
    // Upper-casing happens before symbol-font translation, so the translation sees the final
    // characters.
    if( fontRenderWrapper.isUppercase() )
    {
      text = text.toUpperCase();
    }
    RenderFont font = fontRenderWrapper.createFont( dp, pInfos.isBidirectional() );
    text = Util.translateSymbolFontCharacters( text, font );
    // If several fitText elements exist, the last one wins; width and id stay null when there is
    // none or no rPr.
    CTFitText fitText = ctrPr == null ? null : Util.getLast( ctrPr.getFitTextArray() );
    Integer fitTextWidth = fitText == null ? null : Integer.valueOf( Util.getInt( fitText.getVal() ) );
    BigInteger fitTextId = fitText == null ? null : fitText.getId();
    return new TextRowElement( text, font, fontRenderWrapper.getFontColor(), fontRenderWrapper.getFontBackgroundColor(),
                               fitTextWidth, fitTextId, fontRenderWrapper.getLineBreakLanguageTag( text ),
                               fontRenderWrapper.getRightToLeft() );
  }

  private static void addTextElements( DocumentProperties dp, CTR run, ParagraphData pInfos, String text,
                                               String paragraphFunction, RunRenderInformations fontRenderWrapper )
  {
    // In a field paragraph, all text handling is delegated to ParagraphFieldReader, including
    // line-break handling.
    if( paragraphFunction != null )
    {
      ParagraphFieldReader.addFieldTextElements( dp, run, pInfos, text, paragraphFunction, fontRenderWrapper );
    }
    else
    {
      String normalizedText = ParagraphTextNormalizer.normalizeLineBreaks( text );

      // Common case: one line becomes one element, merged into the previous element when the
      // merger accepts it.
      if( normalizedText.indexOf( '\n' ) < 0 )
      {
        TextRowElement textRowElement =
            createTextRowElement( dp, run.getRPr(), pInfos, normalizedText, fontRenderWrapper );
        if( !ParagraphRunMerger.mergeLast( pInfos, normalizedText, textRowElement ) )
        {
          pInfos.addElement( textRowElement );
        }
      }
      else
      {
        Util.LOGGER.warn(
            "Invalid OOXML text node contains inline linefeed characters. Fallback: convert inline text linefeed to explicit line break" );
        RenderFont font = null;
        // The limit -1 keeps trailing empty strings. Example: "a\nb\n" splits to ["a","b",""],
        // giving a, Break, b, Break; "\n\n" gives two Breaks and no text.
        String[] lines = normalizedText.split( "\n", -1 );
        for( int i = 0; i < lines.length; i++ )
        {
          String line = lines[i];
          if( !line.isEmpty() )
          {
            TextRowElement textRowElement = createTextRowElement( dp, run.getRPr(), pInfos, line, fontRenderWrapper );
            if( !ParagraphRunMerger.mergeLast( pInfos, line, textRowElement ) )
            {
              pInfos.addElement( textRowElement );
            }
          }
          if( i < lines.length - 1 )
          {
            // The break font is built lazily, at most once per text node, and shared by all breaks
            // it produces.
            if( font == null )
            {
              font = createRunRenderFont( fontRenderWrapper, dp );
            }
            pInfos.addElement( new Break( null, font ) );
          }
        }
      }
    }
  }

  private static void addAlternateContent( DocumentProperties dp, CTR run, ParagraphData pInfos, IBody document,
                                                   int paragraphChildCount, XmlObject run1, RunRenderInformations fontRenderWrapper )
  {
    // Only children that the revision filter reports as visible for drawing content are rendered;
    // other children are ignored.
    for( XmlObject visibleChild : WordFinalRevisionFilter.readVisibleChildren( run1,
                                                                               WordFinalRevisionFilter.ContentKind.DRAWING ) )
    {
      if( visibleChild instanceof CTDrawing drawing )
      {
        RenderFont font = createRunRenderFont( fontRenderWrapper, dp );
        pInfos.addElement( DrawingFactory.createDrawing( drawing, dp, document, font ) );
      }
      else if( visibleChild instanceof CTPicture picture )
      {
        pInfos.addElement( DrawingFactory.createDrawing( picture, document, dp ) );
      }
      else if( visibleChild instanceof CTObject object )
      {
        pInfos.addElement( DrawingFactory.createDrawing( object, document, dp ) );
      }
    }
    // When this run is the paragraph's only child and nothing was added, an EmptyRow with the run
    // font still gives the paragraph a row.
    if( paragraphChildCount == 1 && pInfos.isEmpty() )
    {
      pInfos.addElement( new EmptyRow( createRunRenderFont( fontRenderWrapper, dp ) ) );
    }
  }

  private static void addEmptyRunChild( DocumentProperties dp, CTR run, ParagraphData pInfos, IBody document,
                                                XmlObject run1, RunRenderInformations fontRenderWrapper )
  {
    // All empty marker elements share CTEmpty, so the qualified node name suffix selects the
    // handling.
    String type = run1.getDomNode().getNodeName();
    if( type.endsWith( ":tab" ) )
    {
      // A plain w:tab carries no alignment or leader, unlike the positional tab built from CTPTab.
      Tab tab = new Tab( null, null, 0 );
      TextRowElement tre = createTextRowElement( dp, run.getRPr(), pInfos, "void", fontRenderWrapper );
      tab.setRenderData( tre.getRenderFont(), tre.getColor(), tre.getBackgroundColor() );
      pInfos.addElement( tab );
    }
    else if( type.endsWith( ":cr" ) )
    {
      RenderFont font = createRunRenderFont( fontRenderWrapper, dp );

      pInfos.addElement( new Break( null, font ) );
    }
    else if( type.endsWith( ":noBreakHyphen" ) )
    {
      // A non-breaking hyphen is emitted as an ordinary "-" and may merge with adjacent text; the
      // soft hyphen below is always added as its own element.
      TextRowElement textRowElement =
          createTextRowElement( dp, run.getRPr(), pInfos, "-", fontRenderWrapper );
      if( !ParagraphRunMerger.mergeLast( pInfos, "-", textRowElement ) )
      {
        pInfos.addElement( textRowElement );
      }
    }
    else if( type.endsWith( ":softHyphen" ) )
    {
      TextRowElement tre = createTextRowElement( dp, run.getRPr(), pInfos, "\u00AD", fontRenderWrapper );
      pInfos.addElement( tre );
    }
    else if( type.endsWith( ":footnoteRef" ) && document instanceof XWPFFootnote footnote )
    {
      Footnote footnoteData = dp.getFootnoteData( footnote.getId() );
      String displayText = footnoteData == null ? "" : footnoteData.getFootnoteDisplayText();
      TextRowElement tre = createTextRowElement( dp, run.getRPr(), pInfos, displayText, fontRenderWrapper );
      pInfos.addElement( new NoteNumberReference( tre, footnoteData ) );
    }
    else if( type.endsWith( ":endnoteRef" ) && document instanceof XWPFEndnote endnote )
    {
      Footnote footnoteData = dp.getEndnoteData( endnote.getId() );
      String displayText = footnoteData == null ? "" : footnoteData.getFootnoteDisplayText();
      TextRowElement tre = createTextRowElement( dp, run.getRPr(), pInfos, displayText, fontRenderWrapper );
      pInfos.addElement( new NoteNumberReference( tre, footnoteData ) );
    }
    else if( !type.endsWith( ":lastRenderedPageBreak" ) )
    {
      Util.LOGGER.error( "Unknown empty: " + type + " " + run1.getClass().getName() );
    }
  }

  /**
   * Text element for a note's own number mark; it copies text, color, font and background from a
   * prepared element and keeps the note.
   */
  private static final class NoteNumberReference extends TextRowElement
  {
    private final Footnote footnote;

    private NoteNumberReference( TextRowElement displayElement, Footnote footnote )
    {
      super( displayElement.getText() );
      setColor( displayElement.getColor() );
      setRenderFont( displayElement.getRenderFont() );
      setBackgroundColor( displayElement.getBackgroundColor() );
      this.footnote = footnote;
    }

    @Override
    public String getText()
    {
      // With a note present, the text is read from the Footnote at each call rather than from the
      // copy taken at construction.
      return footnote == null ? super.getText() : footnote.getFootnoteDisplayText();
    }

    @Override
    public NoteNumberReference clone()
    {
      // Cloning goes through the copying constructor and shares the same Footnote instance.
      return new NoteNumberReference( this, footnote );
    }
  }

  private static void addSymbol( DocumentProperties dp, CTR run, ParagraphData pInfos, CTSym ctSym,
                                         RunRenderInformations fontRenderWrapper )
  {
    // w:char holds a hex code; Integer.parseInt throws NumberFormatException on non-hex input.
    String symbolValue = ctSym.xgetChar().getStringValue();
    // Masking keeps the low 16 bits. Example: "2A" gives 0x2A (42), while "1F600" gives 0x1F600 &
    // 0xFFFF = 0xF600.
    char c = (char)( Integer.parseInt( symbolValue, 16 ) & 0xFFFF );
    TextRowElement textRowElement = createTextRowElement( dp, run.getRPr(), pInfos, new String( new char[] { c } ),
                                                          fontRenderWrapper );
    RenderFont runFont = textRowElement.getRenderFont();
    String fontName = ctSym.getFont();
    // The font is only rebuilt when the symbol names a family different from the run font's first
    // name; every other font attribute is copied from the run font.
    if( fontName != null && !fontName.equals( runFont.getFontNames().getFirst() ) )
    {
      // use the font named by the symbol instead of the run font
      RenderFont font = new RenderFont( List.of( fontName ), runFont.getFontSize(),
                                        runFont.getFontStyle(), runFont.getUnderline(), runFont.getStrikeStyle(),
                                        runFont.isInvisible(), runFont.isSmallCaps(), runFont.getSpacingValue(),
                                        runFont.getTextScale(), runFont.getVerticalOffset() );
      font.setVerticalAlign( runFont.getVerticalAlign() );
      // The layouter is requested for the new font before the symbol-font translation is repeated
      // with that font.
      dp.getLayouter( font );
      String text = Util.translateSymbolFontCharacters( textRowElement.getText(), font );
      textRowElement = new TextRowElement( text, font, textRowElement.getColor(), textRowElement.getBackgroundColor(),
                                           textRowElement.getFitTextWidth(), textRowElement.getFitTextId(),
                                           textRowElement.getLanguageTag(), textRowElement.getRightToLeft() );
    }

    // The merger receives the hex value string as the text, and may fold the element into the
    // previous one.
    if( !ParagraphRunMerger.mergeLast( pInfos, symbolValue, textRowElement ) )
    {
      pInfos.addElement( textRowElement );
    }
  }

  private static Comment prepareComment( DocumentProperties dp, BigInteger id )
  {
    // An unknown id returns null, and the null is still wrapped in a CommentReferenz by the
    // caller.
    Comment comment = dp.getComment( id );
    if( comment != null )
    {
      // Each paragraph returned by removeParagraphs is parsed with ParagraphFactory in its
      // original order and attached to the comment as a paragraph area.
      ArrayList<XWPFParagraph> comments = comment.removeParagraphs();
      while( !comments.isEmpty() )
      {
        XWPFParagraph p = comments.remove( 0 );
        ParagraphData pi = ParagraphFactory.readParagraph( dp, p, false, null );
        comment.addParaArea( pi );
      }
    }
    return comment;
  }
}
