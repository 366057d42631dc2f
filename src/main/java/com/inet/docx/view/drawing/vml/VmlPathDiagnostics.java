/*
 * Logs VML path warnings through the shared logger, at most once for each distinct context and
 * message pair while the class stays loaded. The static concurrent set makes the check-and-add
 * atomic across threads.
 */
package com.inet.docx.view.drawing.vml;

import com.inet.docx.document.utilities.Util;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Centralized diagnostics for VML path processing.
 */
final class VmlPathDiagnostics {

	// track warnings to avoid log spam
	private static final Set<String>	WARN_DEDUP_KEYS	= Collections.newSetFromMap( new ConcurrentHashMap<>() );

	private VmlPathDiagnostics() {
	}

	static void warnUnsupportedSegment( @Nonnull String context, @Nonnull String message ) {
		String key = context + "|" + message;
		if( WARN_DEDUP_KEYS.add( key ) ) {
			Util.LOGGER.warn( "VML path '" + context + "': " + message );
		}
	}

	@Nonnull
	static Set<String> getWarningKeys() {
		// Returns the live set, not a copy.
		return WARN_DEDUP_KEYS;
	}

}
