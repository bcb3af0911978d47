package com.jalrafen.audiobible.data.bible;

/**
 * One audio timing mark of a chapter: where in the chapter audio a verse starts.
 */
public class TimingMark {
	public final int							verse;                  // Verse number the mark starts.
	public final int							time;                   // Start in milliseconds from the start of the chapter audio.

	public TimingMark( final int verse, final int time ) {
		this.verse = verse;
		this.time = time;
	}
}
