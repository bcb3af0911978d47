/*
 * Checks PlaylistDateTime parsing. With the flag false, text without an offset reads as UTC. With
 * it true, the text reads as local time in the default zone and its offset is ignored. Unparseable
 * text gives a null instant.
 */
package com.jalrafen.audiobible.data.usercontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.Test;

public class PlaylistDateTimeTest
{
	@Test
	public void playlistDatesParseAsUtcOrLocalAndBadTextGivesNoInstant()
	{
		PlaylistDateTime utc = new PlaylistExpiredDateTime();
		utc.setDateTime("2024-01-02T03:04:05", false);
		assertEquals(Instant.parse("2024-01-02T03:04:05Z"), utc.getParsedInstant());

		PlaylistDateTime local = new PlaylistVisibleFromDateTime();
		local.setDateTime("2024-01-02T03:04:05+09:00", true);
		assertEquals(LocalDateTime.parse("2024-01-02T03:04:05").atZone(ZoneId.of(TimeZone.getDefault().getID())).toInstant(),
				local.getParsedInstant());

		PlaylistDateTime bad = new PlaylistDateTime();
		bad.setDateTime("next week", false);
		assertNull(bad.getParsedInstant());
	}
}
