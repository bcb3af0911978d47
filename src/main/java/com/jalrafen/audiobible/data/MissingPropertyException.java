/*
 * Signals a missing or invalid property, quoting its path and adding the details on a new line.
 */
package com.jalrafen.audiobible.data;

public class MissingPropertyException extends Exception {
	public MissingPropertyException(final String path, final String details) {
		super("Missing or invalid property: '" + path + "'" + "\n".concat(details), null);
	}
}
