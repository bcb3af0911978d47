package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;
import android.util.JsonToken;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings( { "CollectionDeclaredAsConcreteClass", "CollectionWithoutInitialCapacity" } )
public class Chapter {
	public final Book					book;

	public int							index;
	public int							verseCount;
	public int							pickerVerseCount;
	public String						audioFile;
	public String						audioPath;
	public String						timingMarkFile;
	public final boolean				oggAvailable;
	// This is the absolute path to the text file.
	public String						textFile;
	public ArrayList<Integer>			skippedVerses;
	public String						cachedText;
	public HashMap						customLabels;
	public boolean						omitted;
	public List<Verse>					verses;
	public ArrayList< Boolean >		markers;
	public boolean						padTimingMarks;
	public final Logger logger = LoggerFactory.getLogger( Chapter.class );

	public enum ResourceType {
		TEXT,
		TIMING_MARK,
		AUDIO
	}

	// The book's testament and bible must be set, since the text path, audio formats and selected
	// track are read here.
	public Chapter( final JsonReader r, final Book book ) throws IOException, MissingPropertyException {
		this.book = book;

		r.beginObject();
		// -1 marks an absent count, so an explicit -1 in the JSON also counts as missing.
		verseCount = -1;
		pickerVerseCount = -1;
		while( r.hasNext() ) {
			switch( r.nextName() ) {
				case "textfile":
					textFile = resolvePath( r.nextString(), ResourceType.TEXT, true );
					break;
				case "index":
					index = r.nextInt();
					break;
				case "versecount":
					verseCount = r.nextInt();
					break;
				case "pickerversecount":
					pickerVerseCount = r.nextInt();
					break;
				case "audiofile":
					audioFile = r.nextString();
					break;
				case "omitted":
					if( r.peek() == JsonToken.BOOLEAN ) {
						omitted = r.nextBoolean();
						break;
					}
					if( skippedVerses != null ) {
						r.skipValue();
						break;
					}
					// Falls through to read the array into skippedVerses.
				case "skippedVerses":
					ArrayList<Integer> list = new ArrayList<>();
					r.beginArray();
					while( r.hasNext() ) {
						list.add( r.nextInt() );
					}
					r.endArray();
					skippedVerses = list;
					break;
				case "tmfile":
					timingMarkFile = r.nextString();
					break;
				case "customLabels":
					// Each entry must give "verse" before "label". Entries with a negative verse
					// or no label are dropped. Keys are matched against the 1-based verse numbers
					// in getVerses.
					HashMap labels = new HashMap();
					r.beginArray();
					while( r.hasNext() ) {
						int verse = -1;
						String label = null;
						r.beginObject();
						if( r.hasNext() && r.nextName().equals( "verse" ) ) {
							verse = r.nextInt();
						}
						if( r.hasNext() && r.nextName().equals( "label" ) ) {
							label = r.nextString();
						}
						r.endObject();
						if( verse >= 0 && label != null ) {
							labels.put( verse, label );
						}
					}
					r.endArray();
					customLabels = labels;
					break;
				case "padTimingMarks":
					padTimingMarks = r.nextBoolean();
					break;
				default:
					// Skip any unknown properties.
					r.skipValue();
			}
		}
		r.endObject();

		// Ensure the mandatory properties have been read.
		if( verseCount == -1 ) {
			throwMissingProperty( "versecount" );
		} else {
			// The picker verse count defaults to the actual verse count.
			if( pickerVerseCount == -1 ) {
				// For example, a versecount of 31 with no picker count gives a picker count of 31.
				pickerVerseCount = verseCount;
			}
		}
		if( ( textFile == null ) || textFile.isEmpty() ) {
			throwMissingProperty( "textfile" );
		}

		List< String > formats = this.book.testament.bible.audioFormats;
		// Needs an exact ".ogg" entry with the leading dot; null formats count as an empty list.
		oggAvailable = ( formats != null ? Collections.unmodifiableList( formats ) : Collections.< String >emptyList() ).contains( ".ogg" );

		if( audioPath != null ) {
			// Use the OGG extension when it is available and the track is not high quality.
			BibleAudioTrack track = book.testament.bible.getSelectedAudioTrack();

			if( ( track == null || !"hq".equals( track.getQualityCode() ) ) && oggAvailable ) {
				audioPath = FilenameUtils.removeExtension( audioPath ) + ".ogg";
			}
			else {
				audioPath = FilenameUtils.removeExtension( audioPath ) + ".mp3";
			}
		}
	}

	/**
	 * Returns the absolute path to the currently selected (resolved) audio
	 * file for this chapter.
	 */
	public String resolveAudioFile() {
		// Null when the testament has no audio. isFeatured is read without a null check, so a
		// selected track is needed whenever audio exists.
		if( !isAvailable() ) {
			return null;
		}

		final boolean featured = book.testament.bible.getSelectedAudioTrack().isFeatured;
		// Standard names pad the book to two digits and the index to three, so book 1, index 3
		// gives "01003.mp3".
		String path = resolvePath( ( featured ? audioFile :
				// Standard tracks don't have audioFile properties; they're
				// named by book number and chapter index.
				String.format( Locale.US, "%02d%03d.mp3", book.bookNumber, index ) ),
				ResourceType.AUDIO, featured );

		// Match the extension to the selected track's quality and the available formats.
		BibleAudioTrack track = book.testament.bible.getSelectedAudioTrack();

		if( track != null && "hq".equals( track.getQualityCode() ) ) {
			// A null or empty path is returned unchanged.
			if( path != null && !path.isEmpty() && !path.endsWith( "mp3" ) ) {
				path = FilenameUtils.removeExtension( path ) + ".mp3";
			}
		}
		else if( path != null && !path.isEmpty() && oggAvailable && !path.endsWith( "ogg" ) ) {
			path = FilenameUtils.removeExtension( path ) + ".ogg";
		}

		return path;
	}

	public String loadText() {
		// Only a successful read is cached; a failed read is retried on the next call.
		if( cachedText != null ) {
			return cachedText;
		}

		if( textFile != null ) {
			try {
				//noinspection ConstantConditions
				if( false ) throw new IOException();
				return cachedText = FileUtils.readFileText( textFile ).replace( "//verse_menu:", "ab://verse_menu/" );
			}
			catch( IOException e ) {
				logger.error( "Failed to read '" + textFile + "'," , e );
			}
		}

		return null;
	}

	/**
	 * Returns an absolute path for the given relative path. Returns null if
	 * the relative path is null or empty.
	 */
	public String resolvePath( final String path, final ResourceType resourceType, final boolean isFeaturedTrack ) {
		// Without a case below, TEXT resources resolve against the bible's text path.
		if( ( path == null ) || path.isEmpty() ) {
			return null;
		}
		StorageManager sm = Managers.get( StorageManager.class );
		// Default for text resources.
		String root = book.testament.bible.textPath;

		switch( resourceType ) {
			case TIMING_MARK: {
				// Use the track to form an audio path before appending the
				// tm subdirectory.
				final Bible bible = book.testament.bible;
				BibleAudioTrack track = bible.getSelectedAudioTrack();
				// Without a selected track, the bible id is used as the base.
				final String basePath = ( track == null ? bible.id :
						FileUtils.resolvePath( bible.basePath, track.chapterLabel ) );
				final String tmPath = FileUtils.resolvePath( basePath, "tm" );
				// If the testament supports exclusive audio, use the 'tm'
				// subdirectory in the audio path for the tm file. Otherwise, use
				// the global 'tm' subdirectory.
				root = ( book.testament.isExclusiveAudio( isFeaturedTrack ) ?
						// Use 'tm' directory in exclusive audio path.
						tmPath :
						// Use the global 'tm' path.
						sm.resolvePath( "tm" ) );
				break;
			}
			case AUDIO:
				// If the testament has exclusive audio, use the selected
				// track's audio path instead of the global one.
				root = sm.resolvePath( "audio" );
				if( book.testament.isExclusiveAudio( isFeaturedTrack ) ) {
					final Bible bible = book.testament.bible;
					BibleAudioTrack track = bible.getSelectedAudioTrack();
					String testamentId = ( track == null ? bible.id :
							FileUtils.resolvePath( bible.basePath, track.chapterLabel ));
					root = testamentId;
				}
				break;
		}

		return FileUtils.resolvePath( root, path );
	}

	// Always throws.
	public void throwMissingProperty( final String prop ) throws MissingPropertyException {
		throw new MissingPropertyException( prop, "Failed to create chapter in book '" +
				book.name + "' in testament '" + book.testament.name + "' " +
				"in bible '" + book.testament.bible.name + "'." );
	}

	public String resolveTimingMarkFile() {
		if( !isAvailable() ) {
			return null;
		}
		else {
			// Same naming rule as resolveAudioFile, so book 1, index 3 gives "01003.tm".
			final boolean featured = book.testament.bible.getSelectedAudioTrack().isFeatured;
			return resolvePath( ( featured ? timingMarkFile :
					// Standard tracks don't have tmFile properties; they're
					// named by book number and chapter index.
					String.format( Locale.US, "%02d%03d.tm", book.bookNumber, index ) ),
					ResourceType.TIMING_MARK, featured );
		}
	}

	// Verse indices run 0 to verseCount-1. A verseCount of 0 or less returns null, not an empty
	// list.
	public List<BiblePosition> getPositions( final boolean asDisplayPositions ) {
		Bible bible = book.testament.bible;
		ArrayList<BiblePosition> list = new ArrayList<>();
		BiblePosition pos = bible.getPosition( this );
		for( int i = 0; i < verseCount; i++ ) {
			// Each entry gets its own copy so the list never shares one object.
			BiblePosition p = pos.copy();
			p.verse = i;
			if( asDisplayPositions ) {
				p = bible.mapPosition( p, Bible.MapDirection.FILE_TO_DISPLAY );
			}
			list.add( p );
		}

		return ( !list.isEmpty() ? Collections.unmodifiableList( list ) : null );
	}

	// Cached after the first call, including an empty list when the text could not be read.
	public List<Verse> getVerses() {
		if( verses != null ) {
			return verses;
		}

		ArrayList<Verse> list = new ArrayList<>();
		String text = loadText();

		if( text != null ) {
			// Non-greedy so neighbouring verses are not merged; DOTALL lets a verse span lines.
			final String Verse_Pattern_Text = "<verse id=.+?</verse>";
			Pattern p = Pattern.compile( Verse_Pattern_Text, Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
			Matcher m = p.matcher( text );

			// i is the 1-based verse number used for labels, skips and custom labels. Verse gets
			// i-1, so the third match has index 2 and label "3" in the bible's language.
			for( int i = 1; m.find(); i++ ) {
				// If we have a custom label for this chapter/verse, use it.
				String l = LanguageUtils.formatNumber( i, book.testament.bible.language );
				if( ( customLabels != null ) && customLabels.containsKey( i ) ) {
				 l = ( String) customLabels.get (i );
				}
				boolean b = false;
				// Mark verses listed as skipped.
				if( ( skippedVerses != null ) && skippedVerses.contains( i ) ) {
					b = true;
				}
				list.add( new Verse( this, i - 1, m.group(), l, b ) );
			}
		}
		verses = Collections.unmodifiableList( list );

		return verses;
	}

	public boolean isAvailable() {
		// Availability depends only on the testament having audio.
		return book.testament.hasAudio();
	}

	public void setChapterMarkers( ArrayList< Boolean > markers ) {
		this.markers = markers;
	}
}
