/*
 * Checks formatMillisClock: an hour field only from one hour on, two hour digits when the flag is
 * true, and spare milliseconds truncated.
 */
package com.jalrafen.audiobible.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilsTest
{
	@Test
	public void playerClockShowsHoursOnlyFromAnHour()
	{
		assertEquals("01:02:05", TimeUtils.formatMillisClock(3_725_999, true));
		assertEquals("1:02:05", TimeUtils.formatMillisClock(3_725_000, false));
		assertEquals("59:59", TimeUtils.formatMillisClock(3_599_999, true));
		assertEquals("0:00", TimeUtils.formatMillisClock(0, false));
	}
}
