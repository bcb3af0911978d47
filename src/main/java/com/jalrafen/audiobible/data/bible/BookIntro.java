package com.jalrafen.audiobible.data.bible;

/**
 * The introduction of a book: a text file and an optional audio file (empty when there is none).
 * Shown as its own pickable item before the book's chapters.
 */
public class BookIntro {
	public final String							introFile;                   // Path to text intro file, resolved against the text path.
	public final String							introAudioFile;         // Relative path to intro audio file, "" when absent.
	public final Book							book;

	public BookIntro( final String introFile, final String introAudioFile, final Book book ) {
		this.introFile = introFile;
		this.introAudioFile = introAudioFile;
		this.book = book;
	}
}
