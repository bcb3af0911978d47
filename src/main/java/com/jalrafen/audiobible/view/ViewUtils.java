/*
 * Declares an empty class with no members or behavior.
 */
package com.jalrafen.audiobible.view;

public class ViewUtils {
}
