package com.jalrafen.audiobible;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the test JVM a handler of uncaught exceptions, as the platform always has one: without it, Crashlytics's
 * handler (installed when the app starts Firebase) ends the JVM on any exception a background thread leaves uncaught.
 * Surefire adds it to every run (pom.xml).
 */
public class HostRunListener extends RunListener
{
	@Override
	public void testRunStarted(Description description)
	{
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
	}
}
