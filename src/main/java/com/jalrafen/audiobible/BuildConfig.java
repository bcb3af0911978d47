package com.jalrafen.audiobible;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dortefen.lcmbible.R;

/** Build settings: values that a build variant would set. */
public final class BuildConfig
{
	/** Library settings merged into Library.config at start (none for this build). */
	public static final Map<String, Object> CONFIG = Collections.unmodifiableMap(new HashMap<>());

	/** Identity providers whose sign-in buttons show on the identity login screen. */
	public static final String[] IDENTITY_PROVIDERS = {};

	/** The logo shown on the daily-verse widget. */
	public static final int LOGO_RESOURCE = R.mipmap.ic_launcher;

	private BuildConfig()
	{
	}
}
