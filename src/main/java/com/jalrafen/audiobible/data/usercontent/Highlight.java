/*
 * Highlight ties a BiblePosition to a color index and maps that index to a color resource id.
 * HighlightColor has source retention only, so it marks the int for readers and tools but does no
 * check at runtime.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.dortefen.lcmbible.R;

public class Highlight extends UserContent
{
    @HighlightColor
    public int color;
    public BiblePosition position;

    @Retention(RetentionPolicy.SOURCE)
    public @interface HighlightColor { }

    // Maps a highlight color index (0 = none, 1..7 = colors) to its color resource.
    public static int getColorResource(@HighlightColor int color)
    {
        switch(color)
        {
            case 1:  return R.color.yellow_highlight_color;
            case 2:  return R.color.orange_highlight_color;
            case 3:  return R.color.blue_highlight_color;
            case 4:  return R.color.green_highlight_color;
            case 5:  return R.color.red_highlight_color;
            case 6:  return R.color.purple_highlight_color;
            case 7:  return R.color.pink_highlight_color;
            case 0:  return R.color.none_color;
            // Any index outside 0 to 7 returns 0 rather than a resource id.
            default: return 0;
        }
    }
}
