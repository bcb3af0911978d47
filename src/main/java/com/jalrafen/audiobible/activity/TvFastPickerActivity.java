/*
 * Runs FastPickerActivity with isTvLayout set to true before the base onCreate runs.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

public class TvFastPickerActivity extends FastPickerActivity
{
	@Override
	public final void onCreate(final Bundle savedInstanceState)
	{
		isTvLayout = true;
		super.onCreate(savedInstanceState);
	}
}
