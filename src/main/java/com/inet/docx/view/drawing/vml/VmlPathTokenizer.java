package com.inet.docx.view.drawing.vml;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizes VML path strings into commands and parameters.
 */
final class VmlPathTokenizer {

	/** Supported VML path commands, two-letter commands first so that prefix matching picks the longer one. */
	private static final String[] COMMANDS = {
			"qb", "qy", "qx", "wr", "wa", "ar", "at", "al", "ae", "ns", "nf", "m",
			"l", "c", "x", "e", "t", "r", "v"
	};

	private VmlPathTokenizer() {
	}

	/**
	 * Tokenizes a VML path string into operations.
	 *
	 * @param path raw VML path
	 * @return parsed path operations
	 */
	@Nonnull
	static List<VmlPathOperation> tokenize( @Nullable String path ) {
		List<VmlPathOperation> operations = new ArrayList<>();
		// Null or empty input gives an empty list without a warning.
		if( path == null || path.isEmpty() ) {
			return operations;
		}

		int index = 0;
		int currentCommandStart = -1;
		int currentCommandEnd = -1;

		while( index < path.length() ) {
			int commandLength = matchCommandLength( path, index );
			boolean newCommand = commandLength > 0;

			// only accept a matched command at the start of a chunk, not in the middle of a parameter
			if( newCommand ) {
				// A command counts only at the start, directly after another command, or after
				// whitespace, a comma, a sign or a digit, so "10l5" splits at l and "xe" at e. Any
				// other letter after a letter, '@' or '#' stays in the current chunk.
				boolean isValidStart = (index == 0) || index == currentCommandEnd || isCommandSeparator( path.charAt( index - 1 ) );
				if( isValidStart ) {
					if( currentCommandStart > -1 ) {
						addOperation( operations, path.substring( currentCommandStart, index ) );
					}
					// Text before the first command is never stored, because chunks are cut only
					// from a command index onward.
					currentCommandStart = index;
					currentCommandEnd = index + commandLength;
					index += commandLength;
					continue;
				}
			}
			index++;
		}

		// we got to the end, so build command now (where we are still processing the last command)
		if( currentCommandStart > -1 ) {
			addOperation( operations, path.substring( currentCommandStart ) );
		} else {
			VmlPathDiagnostics.warnUnsupportedSegment( "path", "No VML path command found. Fallback: empty shape" );
		}

		return operations;
	}

	private static void addOperation( @Nonnull List<VmlPathOperation> operations, @Nonnull String chunk ) {
		if( chunk.trim().isEmpty() ) {
			return;
		}
		String command = null;
		for( String candidate : COMMANDS ) {
			// Matching ignores case, but the lowercase name from COMMANDS is stored, so the
			// builder only has to handle lowercase commands.
			if( chunk.regionMatches( true, 0, candidate, 0, candidate.length() ) ) {
				command = candidate;
				break;
			}
		}
		if( command == null ) {
			throw new IllegalArgumentException( "Unsupported VML path command chunk: " + chunk );
		}
		operations.add( new VmlPathOperation( command, splitParameters( chunk.substring( command.length() ) ) ) );
	}

	private static boolean isCommandSeparator( char value ) {
		return Character.isWhitespace( value ) || value == ',' || value == '-' || value == '+' || Character.isDigit( value );
	}

	private static int matchCommandLength( @Nonnull String path, int index ) {
		for( String command : COMMANDS ) {
			if( path.regionMatches( true, index, command, 0, command.length() ) ) {
				return command.length();
			}
		}
		return 0;
	}

	@Nonnull
	private static String[] splitParameters( @Nonnull String parameters ) {
		// Splits on commas and whitespace. An empty value before the first comma or between two
		// commas becomes "0": ",5" gives 0,5 and "1,,2" gives 1,0,2. "1 ,2" gives 1,2, because
		// whitespace followed by a comma counts as one separator.
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean sawValue = false;
		boolean lastDelimiterWasComma = false;
		for( int index = 0; index < parameters.length(); index++ ) {
			char current = parameters.charAt( index );
			if( current == ',' ) {
				if( value.length() > 0 ) {
					values.add( value.toString() );
					value.setLength( 0 );
					sawValue = true;
				} else if( lastDelimiterWasComma || !sawValue ) {
					values.add( "0" );
					sawValue = true;
				}
				lastDelimiterWasComma = true;
				continue;
			}
			if( Character.isWhitespace( current ) ) {
				if( value.length() > 0 ) {
					values.add( value.toString() );
					value.setLength( 0 );
					sawValue = true;
					lastDelimiterWasComma = false;
				}
				continue;
			}
			if( (current == '@' || current == '#') && value.length() > 0 ) {
				// token prefix can directly follow a token (e.g. "2392@2137"), so split it
				values.add( value.toString() );
				value.setLength( 0 );
				sawValue = true;
			}
			value.append( current );
			lastDelimiterWasComma = false;
		}
		if( value.length() > 0 ) {
			values.add( value.toString() );
		} else if( lastDelimiterWasComma ) {
			// trailing separator after the last coordinate means there is an empty final value
			values.add( "0" );
		}
		return values.toArray( new String[0] );
	}

}
