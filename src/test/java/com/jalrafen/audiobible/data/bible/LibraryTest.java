/*
 * Installs the sample Bible and restarts the program with its settings kept. It then checks that
 * the Library, fetched afresh from Managers, still reports kjv_sample as the current Bible.
 */
package com.jalrafen.audiobible.data.bible;

import static org.junit.Assert.assertEquals;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.BibleTab;
import com.jalrafen.audiobible.manager.Managers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aLaterStartKeepsTheChosenBibleCurrent() throws Exception
	{
		BibleTab.install(backEnd);

		// The program starts again: every manager is made afresh, the settings stay.
		BackEndRule.endProcess();
		BackEndRule.startProgram();

		assertEquals("kjv_sample", Managers.get(Library.class).getCurrentBible().id);
	}
}
