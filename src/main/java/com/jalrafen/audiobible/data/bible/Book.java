/*
 * Builds one book of a Bible by reading its JSON object from an android JsonReader positioned at
 * that object. Known keys fill the fields, nested arrays become RelatedMaterial, Mapping and
 * Chapter objects, and unknown keys are skipped. After reading, a name, a short name and a
 * non-empty chapter list are required, or a MissingPropertyException is thrown. An intro is built
 * last, when an intro file was given.
 */
package com.jalrafen.audiobible.data.bible;

import android.graphics.Color;
import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Book {
	public final Testament						testament;
	public String								name;
	public String								shortName;
	public String								standardName;
	public int									color;
	public ArrayList<RelatedMaterial>			relatedMaterial;
	public ArrayList<Chapter>					chapters;
	public final int							bookNumber;                     // Book number of this book in its Bible.
	public String								introFile;                   // Path to text intro file, resolved against the text path.
	public String								introAudioFile;         // Relative path to intro audio file.
	public ArrayList<Mapping>					mappings;
	public BookIntro							intro = null;
	public final Logger logger = LoggerFactory.getLogger( Book.class );

	/**
	 * testament and bookNumber are assigned before parsing, so each Chapter built from this object
	 * can already reach its testament and Bible.
	 */
	public Book( final JsonReader r, final Testament testament, final int bookNumber ) throws IOException, MissingPropertyException {
		final Bible bible = testament.bible;

		this.testament = testament;
		this.bookNumber = bookNumber;

		r.beginObject();
		while( r.hasNext() ) {
			switch( r.nextName() ) {
				case "name":
					name = r.nextString();
					break;
				case "standardname":
					standardName = r.nextString();
					break;
				case "short":
					shortName = r.nextString();
					break;
				case "relatedMaterial": {
					ArrayList<RelatedMaterial> list = new ArrayList<>();
					r.beginArray();
					while( r.hasNext() ) {
						list.add( new RelatedMaterial( r, bible.textPath ) );
					}
					r.endArray();
					relatedMaterial = list;
					break;
				}
				// Accepts "r,g,b" or "r,g,b,a" with alpha defaulting to 255, so "200,100,50"
				// becomes argb(255,200,100,50).
				case "color": {
					String colorString = r.nextString();
					int c = 0;
					String[] v = colorString.split( "," );

					if( v.length == 3 || v.length == 4 ) {
						try {
							int r1 = Integer.parseInt( v[0] );
							int g = Integer.parseInt( v[1] );
							int b = Integer.parseInt( v[2] );
							int a = 255;
							if( v.length == 4 ) {
								a = Integer.parseInt( v[3] );
							}
							c = Color.argb( a, r1, g, b );
						}
						catch( NumberFormatException e ) {
							logger.warn( "Invalid color string (" + colorString + ") for book '" + name
												+ "'. " +
												"Values should be 0...255" );
						}
					}
					else {
						logger.warn( "Invalid color string (" + colorString + ") for book '" + name
											+ "'. " +
											"Format should be r,g,b or r,g,b,a" );
					}
					// On a bad format or number c stays 0, so the colour falls back to fully
					// transparent black instead of failing the load.
					color = c;
					break;
				}
				case "mappings": {
					ArrayList<Mapping> list = new ArrayList<>();
					r.beginArray();
					while( r.hasNext() ) {
						r.beginObject();
						String from = null;
						String to = null;
						while( r.hasNext() ) {
							switch( r.nextName() ) {
								case "from":
									from = r.nextString();
									break;
								case "to":
									to = r.nextString();
									break;
								default:
									r.skipValue();
							}
						}
						// An entry without a non-empty from or to is dropped silently rather than
						// rejecting the book.
						if( ( from != null ) && !from.isEmpty() && ( to != null ) && !to.isEmpty() ) {
							list.add( new Mapping( from, to ) );
						}
						r.endObject();
					}
					r.endArray();
					mappings = list;
					break;
				}
				case "chapters": {
					ArrayList<Chapter> list = new ArrayList<>();
					r.beginArray();
					while( r.hasNext() ) {
						// Chapters are parsed with this partly built book, so a chapter's error
						// message can show a null name if chapters come before name in the JSON.
						list.add( new Chapter( r, this ) );
					}
					r.endArray();
					chapters = list;
					break;
				}
				case "book_intro_file":
					// Stored already resolved against the Bible's text path, unlike
					// introAudioFile, which stays relative.
					introFile = FileUtils.resolvePath( bible.textPath, r.nextString() );
					break;
				case "book_intro_audio_file":
					introAudioFile = r.nextString();
					break;
				default:
					// Skip any unknown properties.
					r.skipValue();
			}
		}
		r.endObject();

		// Ensure the mandatory properties have been read.
		if( ( name == null ) || name.isEmpty() ) {
			// throwMissingProperty always throws, so the standardName default below runs only when
			// a name exists, and an empty standardname string is kept as is.
			throwMissingProperty( "name" );
		}
		else if( standardName == null ) {
			// If standard name not supplied, set equal to normal name.
			standardName = name;
		}
		if( ( shortName == null ) || shortName.isEmpty() ) {
			throwMissingProperty( "short" );
		}
		if( ( chapters == null ) || ( chapters.size() == 0 ) ) {
			throwMissingProperty( "chapters" );
		}

		// Reached only after validation passes, and a missing audio file is passed on as an empty
		// string.
		if( introFile != null ) {
			intro = new BookIntro( introFile, ( introAudioFile == null ? "" : introAudioFile ), this );
		}
	}

	public List<Chapter> getChapters() {
		// Read-only view over the same list, or null when no chapters were set.
		return ( chapters != null ? Collections.unmodifiableList( chapters ) : null );
	}

	/**
	 * Always throws, and the message names the book, testament and Bible, printing "null" for a
	 * missing name.
	 */
	public void throwMissingProperty( final String prop ) throws MissingPropertyException {
		throw new MissingPropertyException(
				prop,
				"Failed to create book '" + ( name == null ? "null" : name ) + "' in testament '" +
						testament.name +
						"' " +
						"in " +
						"bible '" + testament.bible.name + "'." );
	}
}
