package com.jalrafen.audiobible.data.bible;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.audiobible.manager.Managers;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Book, chapter and verse are zero-based; toFormalName adds one for display. All three at -1 marks
 * an empty position.
 */
public class BiblePosition implements Parcelable, Comparable<BiblePosition> {

	public static final Creator<BiblePosition> CREATOR = new Creator<BiblePosition>() {
		@Override
		public BiblePosition createFromParcel( final Parcel in ) {
			// Must read in the same order writeToParcel writes: book, chapter, verse.
			return new BiblePosition( in.readInt(), in.readInt(), in.readInt() );
		}

		@Override
		public BiblePosition[] newArray( final int size ) {
			return new BiblePosition[ size ];
		}
	};

	@SerializedName( "book" )
	public int		book;
	@SerializedName( "chapter" )
	public int		chapter;
	@SerializedName( "verse" )
	public int		verse;

	/**
	 * The -1 values are the empty marker tested by isEmpty.
	 */
	public BiblePosition() {
		book = -1;
		chapter = -1;
		verse = -1;
	}

	public BiblePosition( final int book, final int chapter, final int verse ) {
		this.book = book;
		this.chapter = chapter;
		this.verse = verse;
	}

	/**
	 * Fill this object from a dot-delimited string in the format 'book.chapter.verse'.
	 *
	 * @param positionString    The position string.
	 *
	 * @return  The filled BiblePosition object, or an uninitialised object if
	 * the string is not in the correct format.
	 */
	public static BiblePosition fromDotString( final String positionString ) {
		// Null input or a part count other than three gives an empty position. Parsing stops at
		// the first bad part, so "3.x.5" leaves book 3 with chapter and verse at -1.
		BiblePosition pos = new BiblePosition();
		try {
			if( positionString != null ) {
				String[] p = positionString.split( "\\." );
				if( p.length == 3 ) {
					pos.book = Integer.parseInt( p[ 0 ] );
					pos.chapter = Integer.parseInt( p[ 1 ] );
					pos.verse = Integer.parseInt( p[ 2 ] );
				}
			}
		}
		catch( Exception ignored ) {}

		return pos;
	}

	/**
	 * Compares by book, then chapter, then verse; pos must not be null.
	 */
	public boolean after( final BiblePosition pos ) {
		return ( book > pos.book ) || ( book == pos.book ) && ( chapter > pos.chapter ||
				chapter == pos.chapter && verse > pos.verse );
	}

	public boolean before( final BiblePosition pos ) {
		// Strictly earlier: for (1,2,3) against itself both before and after are false.
		return !equals( pos ) && !after( pos );
	}

	public BiblePosition copy() {
		return new BiblePosition( book, chapter, verse );
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals( final Object o ) {
		if( o instanceof BiblePosition ) {
			BiblePosition pos = ( BiblePosition )o;
			return ( book == pos.book ) && ( chapter == pos.chapter ) && ( verse == pos.verse );
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return ( 31 * book + chapter ) * 31 + verse;
	}

	public boolean inSameChapter( final BiblePosition pos ) {
		return ( book == pos.book ) && ( chapter == pos.chapter );
	}

	public boolean isEmpty() {
		return ( book == -1 ) && ( chapter == -1 ) && ( verse == -1 );
	}

	/**
	 * Return a dot-delimited string representation of this object in the format
	 * 'book.chapter.verse'.
	 *
	 * @return  A dot-delimited string representation of this object.
	 */
	public String toDotString() {
		// Locale.US keeps ASCII digits so fromDotString can parse the result, e.g. (0,2,15) gives
		// "0.2.15".
		return String.format( Locale.US, "%d.%d.%d", book, chapter, verse );
	}

	/**
	 * Return as user-visible string, such as "Genesis 1:24"
	 *
	 * @return  A user-visible string representing this position.
	 */
	public String toFormalName() {
		// Returns "" when there is no library, no current bible or no matching book. Chapter 0,
		// verse 23 prints as "1:24".
		final Library lib = Managers.get( Library.class );
		if( lib == null ) {
			return "";
		}

		Bible bible = lib.currentBible;
		if( bible == null ) {
			return "";
		}

		Book book = bible.getBook( this );
		if( book != null ) {
			return String.format( Locale.US, "%s %d:%d", book.name, chapter + 1, verse + 1 );
		}
		else {
			return "";
		}
	}

	@Override
	public String toString() {
		return "BOOK: " + book + " CHAPTER: " + chapter + " VERSE: " + verse;
	}

	@Override
	public void writeToParcel( final Parcel out, final int flag ) {
		// Order must match CREATOR.
		out.writeInt( book );
		out.writeInt( chapter );
		out.writeInt( verse );
	}

	// region ucui: orderings used by the user-content lists
	/**
	 * Orders by book, then chapter, then verse, as after and before do.
	 */
	@Override
	public int compareTo( final BiblePosition pos ) {
		return equals( pos ) ? 0 : after( pos ) ? 1 : -1;
	}

	/**
	 * toString without the verse, so positions in one chapter give the same text.
	 */
	public String toStringSansVerse() {
		return "BOOK: " + book + " CHAPTER: " + chapter;
	}
	// endregion ucui
}
