/*
 * Holds one command with its parameter strings and copies the array both on construction and on
 * every read, so callers may change a returned array without affecting the operation.
 */
package com.inet.docx.view.drawing.vml;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Parsed VML path operation with command and parameters.
 */
final class VmlPathOperation {

	private final String	command;
	private final String[]	parameters;

	VmlPathOperation( @Nonnull String command, @Nonnull String[] parameters ) {
		this.command = command;
		this.parameters = Arrays.copyOf(parameters, parameters.length);
	}

	@Nonnull
	String getCommand() {
		return command;
	}

	@Nonnull
	String[] getParameters() {
		return Arrays.copyOf(parameters, parameters.length);
	}

}
