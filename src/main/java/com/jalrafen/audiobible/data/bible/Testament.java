/*
 * Builds one testament of a bible from a JSON object: its name, audio flags, billing ids and
 * books, which are numbered from firstBookIndex onward. After parsing it requires a name and at
 * least one book. When an audio_id is given, it registers an audio product with BillingManager.
 * The audio getters use the bible's selected audio track when there is one and fall back to the
 * parsed values otherwise.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Testament
{
	public final Bible bible;
	public final boolean oldTestament;
	public final int firstBookIndex;
	public String name;
	/**
	 * Raw list of Book, filled only from the books key; getBooks hands out a read-only view.
	 */
	public ArrayList books;

	public final String textId;
	// The text product sku of this testament (the resolved text_id).
	public final String sku;
	public final String audioId;
	public boolean hasAudioFlag;
	public boolean audioExclusive;

	public Testament(final JsonReader reader, final Bible bible, final boolean oldTestament, final int firstBookIndex) throws IOException, MissingPropertyException
	{
		this.bible = bible;
		this.oldTestament = oldTestament;
		this.firstBookIndex = firstBookIndex;

		String textId = "";
		String audioId = "";

		reader.beginObject();
		while (reader.hasNext())
		{
			final String name = reader.nextName();
			switch (name)
			{
				case "name":
				{
					this.name = reader.nextString();
					break;
				}
				case "audio":
				{
					hasAudioFlag = reader.nextBoolean();
					break;
				}
				case "audio_id":
				{
					audioId = reader.nextString();
					break;
				}
				case "audio_exclusive":
				{
					audioExclusive = reader.nextBoolean();
					break;
				}
				case "text_id":
				{
					textId = reader.nextString();
					break;
				}
				case "books":
				{
					int index = 0;
					final ArrayList books = new ArrayList();

					reader.beginArray();
					while (reader.hasNext())
					{
						// Books get consecutive indexes across the bible: with firstBookIndex 39,
						// the third book in the array gets 41.
						books.add(new Book(reader, this, this.firstBookIndex + index++));
					}
					reader.endArray();

					this.books = books;

					break;
				}
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();

		// Checked after the whole object is read, so the order of keys in the JSON does not
		// matter.
		if (this.name == null || this.name.isEmpty())
			throwMissingProperty("name");
		if (books == null || books.size() == 0)
			throwMissingProperty("books");

		String productAudioId = null;

		// Create a product for the audio.
		if (audioId != null && !audioId.isEmpty())
		{
			final BillingManager billingManager = BillingManager.getInstance();
			productAudioId = billingManager.resolveSku(audioId);
			// A product is registered only when the resolved sku is non-empty and BillingManager
			// does not yet know it, so another testament with the same sku reuses the first
			// registration; prices are refreshed after each new registration.
			if (productAudioId != null && !productAudioId.isEmpty() && billingManager.getProduct(productAudioId) == null)
			{
				billingManager.registerProduct(productAudioId, bible.name + " " + this.name, bible.name + " " + this.name + " audio.", AppSettings.Companion.getBoolean("audio_free"), null, null, null, productAudioId).freeTrial = true;

				billingManager.refreshPrices(false);
			}
		}

		// Null when no audio_id was given.
		this.audioId = productAudioId;
		this.textId = BillingManager.getInstance().resolveSku(textId);
		this.sku = this.textId;
	}
	
	/**
	 * With a track selected, the track's chapterLabel is returned instead of the parsed audio id.
	 */
	public final String getAudioId()
	{
		final BibleAudioTrack track = bible.getSelectedAudioTrack();
		if (track == null)
		{
			return audioId;
		}
		else
		{
			return track.chapterLabel;
		}
	}
	
	/**
	 * With a track selected, the old testament reports the track's isFree and the new testament
	 * its isExtended.
	 */
	public final boolean hasAudio()
	{
		final BibleAudioTrack track = bible.getSelectedAudioTrack();
		if (track == null)
		{
			return hasAudioFlag;
		}
		else if (oldTestament)
		{
			return track.isFree;
		}
		else
		{
			return track.isExtended;
		}
	}
	
	/**
	 * allTracks true returns the parsed audio_exclusive flag even when a track is selected.
	 */
	public final boolean isExclusiveAudio(final boolean allTracks)
	{
		final BibleAudioTrack track = bible.getSelectedAudioTrack();
		if (allTracks || track == null)
		{
			return audioExclusive;
		}
		else
		{
			return track.isPremium;
		}
	}

	public final List getBooks()
	{
		return books != null ? Collections.unmodifiableList(books) : null;
	}

	public final void throwMissingProperty(final String propertyName) throws MissingPropertyException
	{
		throw new MissingPropertyException(propertyName, "Failed to create testament '" + (name != null ? name : "null") + "' in bible '" + bible.name + "'.");
	}
}
