/*
 * Converts dp to whole pixels using the density read once, when the class loads; e.g. 10 dp at
 * density 2.75 gives 27.5, truncated to 27.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.app.BibleApplication;

public class PixelUtils {

	public static final float density = BibleApplication.getContext().getResources().getDisplayMetrics().density;


	public static int toPixels(int dp){
		return (int) (dp * density);
	}
}
