/*
 * Holds one history item: a Bible position plus an optional playlist name with section and verse
 * indexes. equals treats two entries as equal when all four values match, counting two null
 * positions or two null playlists as a match.
 */
package com.jalrafen.audiobible.data.history;

import com.jalrafen.audiobible.data.bible.BiblePosition;

public class HistoryEntry
{
    public BiblePosition position;
    public String playlist;
    /**
     * -1 marks no section or verse; HistoryManager resets to this value between parsed entries.
     */
    public int playlistSection = -1;
    public int playlistVerse = -1;

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if (obj instanceof HistoryEntry)
        {
            HistoryEntry otherEntry = (HistoryEntry) obj;

            if (this == otherEntry)
            {
                result = true;
            }
            else if (((position == null && otherEntry.position == null)
                    || (position != null
                        && position.equals(otherEntry.position)))
                    && ((playlist == null && otherEntry.playlist == null)
                        || (playlist != null
                            && playlist.equals(otherEntry.playlist)))
                    && playlistSection == otherEntry.playlistSection
                    && playlistVerse == otherEntry.playlistVerse)
            {
                result = true;
            }
        }

        return result;
    }
}
