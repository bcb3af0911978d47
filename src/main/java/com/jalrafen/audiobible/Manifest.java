/*
 * Exposes one permission name constant, C2D_MESSAGE, built by joining two string literals.
 */
package com.jalrafen.audiobible;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "example.audiobible" + ".permission.C2D_MESSAGE";
	}
}
