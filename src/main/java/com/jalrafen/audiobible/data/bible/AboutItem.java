/*
 * Plain holder pairing a title with a body text, with no behaviour of its own.
 */
package com.jalrafen.audiobible.data.bible;

public class AboutItem {
	public String	title;
	public String	body;
}
