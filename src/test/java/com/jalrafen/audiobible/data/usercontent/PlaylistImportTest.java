/*
 * Imports two copies of the sample pl2 playlist, one expiring far in the future and one already
 * expired. It then checks that only the first is kept, with its sections intact and its saved file
 * reading back the same name. expiring() rewrites the sample by plain text replacement: a new
 * name, a fresh random uuid per copy, and an absolute expiration element inserted before hidden.
 */
package com.jalrafen.audiobible.data.usercontent;

import static org.junit.Assert.assertEquals;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistImportTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void importedPl2IsKeptUntilItsExpiryAndAnExpiredOneIsRefused() throws Exception
	{
		BackEndRule.startProgram();
		UserContentManager uc = Managers.get(UserContentManager.class);
		String sample = Files.readString(backEnd.dataDir.resolve("playlists/beginnings.pl2"));

		uc.importPlaylist(null, expiring(sample, "Later", "2099-01-01T00:00:00"), null);
		uc.importPlaylist(null, expiring(sample, "Gone", "2020-01-01T00:00:00"), null);

		// Only the copy named Later survives the import.
		assertEquals("[Later]", uc.playlists.stream().map(p -> p.name).collect(Collectors.toList()).toString());
		Playlist kept = uc.playlists.get(0);
		assertEquals(2, kept.sections.size());
		// The second section's first entry comes through with its text.
		assertEquals("Psalms 1", kept.sections.get(1).entries.get(0).text);
		// The saved file reads back the same playlist.
		assertEquals("Later", new Playlist(Files.readString(java.nio.file.Paths.get(uc.getDirectory(), kept.fileName))).name);
	}

	private static String expiring(String pl2, String name, String expiry)
	{
		// Each replace needs the sample's exact text. If a target is missing, replace leaves the
		// text unchanged, and the copy keeps the sample's name or uuid or gets no expiry.
		return pl2.replace("<name>Beginnings</name>", "<name>" + name + "</name>")
				.replace("<uuid>6f1d2c0a-5b7e-4c1e-9a53-0b7f3e2d8c41</uuid>", "<uuid>" + java.util.UUID.randomUUID() + "</uuid>")
				.replace("<hidden>", "<expirationDateTime type=\"absolute\">" + expiry + "</expirationDateTime>\n  <hidden>");
	}
}
