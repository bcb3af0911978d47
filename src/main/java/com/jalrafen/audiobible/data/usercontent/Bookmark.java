package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

/**
 * A labelled BiblePosition; row id and timestamps come from UserContent.
 */
public class Bookmark extends UserContent
{
    public String text;

    public BiblePosition position;

    /**
     * The label under the name the bookmark cards read.
     */
    public final String getLabel()
    {
        return text;
    }
}
