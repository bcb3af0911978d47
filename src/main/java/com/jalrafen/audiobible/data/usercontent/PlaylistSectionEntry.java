/*
 * One verse entry in a playlist. getVerses splits text on semicolons, trims each part and collects
 * the VerseUtils results, giving an empty list when text is null.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.util.VerseUtils;

import java.util.ArrayList;

public class PlaylistSectionEntry
{
    public String text;
    public String displayText;
    public String verseDescription;
    public int    duration;
    public boolean pause;
    public boolean marked;

    public final ArrayList getVerses()
    {
        // A raw ArrayList, so its elements are whatever parseVerseReferences returns.
        final ArrayList verses = new ArrayList();

        if (text != null)
        {
            // references are separated by ';'
            final String[] refs = text.split(";");

            for (String ref : refs)
            {
                verses.addAll(VerseUtils.parseVerseReferences(ref.trim()));
            }
        }

        return verses;
    }
}
