package com.inet.docx.document.utilities;

import com.inet.docx.document.elements.style.RenderFont;

import java.util.SequencedCollection;

/**
 *
 * Translates characters of the Symbol font to its private use area.
 *
 */
final class SymbolFontTranslator {

	/**
	 * Private use base of the Symbol font; a Latin-1 character is represented
	 * in the private use area (\uF021 instead of \u0021).
	 */
	private static final int SYMBOL_PRIVATE_USE_BASE = 0xF000;

	private SymbolFontTranslator() {
		// utility class
	}

	/**
	 * Only applies when the first font name is exactly "Symbol". A non-null, empty name list makes
	 * getFirst throw NoSuchElementException.
	 */
	static String translate(String text, RenderFont font) {
		SequencedCollection<String> fontNames = font.getFontNames();
		if (fontNames != null && "Symbol".equals(fontNames.getFirst())) {
			char[] characters = text.toCharArray();
			for (int i = 0; i < characters.length; i++) {
				characters[i] = translateCharacter(characters[i]);
			}
			return new String(characters);
		}
		return text;
	}

	private static char translateCharacter(char ch) {
		// Characters above Latin-1 outside U+F000 to U+F0FF are left alone. Those inside are first
		// reduced to Latin-1, so translating twice gives the same result.
		if(ch > 0xff) {
			if(ch < 0xf000 || ch > 0xf0ff) {
				return ch;
			}
			ch -= SYMBOL_PRIVATE_USE_BASE;
		}
		
		// Latin-1 and private use characters are both mapped into the private use area
		return switch (ch) {
		case 0xf0 -> '\u25A1'; // White square
		// For example, 'A' (0x41) becomes U+F041.
		default -> (char) (ch + SYMBOL_PRIVATE_USE_BASE);
		};
	}

}
