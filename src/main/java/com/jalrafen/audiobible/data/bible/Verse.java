/*
 * Holds one verse's HTML and notes with its position, which is the position bible.getPosition
 * gives for the chapter with its verse set to verseIndex; getPlainText turns the HTML into display
 * text.
 */
package com.jalrafen.audiobible.data.bible;

import android.text.Html;

public class Verse
{
	public final Chapter chapter;
	public final BiblePosition position;

	public final String html;
	public final String notes;

	public final boolean isHidden;

	public Verse(final Chapter chapter, final int verseIndex, final String html, final String notes, final boolean isHidden)
	{
		this.chapter = chapter;
		this.html = html;
		this.notes = notes;
		this.isHidden = isHidden;

		position = chapter.book.testament.bible.getPosition(chapter);
		position.verse = verseIndex;
	}

	public final String getPlainText()
	{
		// Drops sup, ver and rt elements with their contents before conversion, then removes
		// carriage returns and collapses runs of newlines into one.
		String plainText = html.replaceAll("(<sup.+?</sup>)|(<ver(\\s[^>]+)?>.+?</ver>)|(<rt>.+?</rt>)", "");
		plainText = Html.fromHtml(plainText, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH).toString();
		plainText = plainText.replaceAll("\\r", "").replaceAll("\\n+", "\n").trim();

		return plainText;
	}
}
