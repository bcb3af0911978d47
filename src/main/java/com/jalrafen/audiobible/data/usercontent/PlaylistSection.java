/*
 * A named group of verse entries within a playlist, with a completion flag, a last index and its
 * own visible-from time. Entries live in an ArrayList that the parser and copy append to.
 * getEntries and getEntry hand entries out as a read-only list or by index, and return null when
 * the list is empty or the index is out of range. hasText decides whether Playlist.getProgress
 * counts the section.
 */
package com.jalrafen.audiobible.data.usercontent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistSection
{
    public String title;
    public String description;
    public String jumpTag;
    public boolean completed;
    public int    lastIndex;
    public PlaylistVisibleFromDateTime visibleFrom;
    public final Playlist playlist;
    public final ArrayList<PlaylistSectionEntry> entries;

    public PlaylistSection(Playlist playlist)
    {
        super();
        this.playlist = playlist;
        this.entries = new ArrayList<>();
        this.visibleFrom = new PlaylistVisibleFromDateTime();
    }

    /**
     * True as soon as any entry has non-null, non-empty text. A section with no entries, or whose
     * entries all lack text, gives false.
     */
    public final boolean hasText()
    {
        for (PlaylistSectionEntry entry : entries)
        {
            if (entry.text != null && !entry.text.isEmpty())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Callers must check for null: an empty section returns null rather than an empty list, and
     * the returned view rejects changes.
     */
    public final List<PlaylistSectionEntry> getEntries()
    {
        if (entries.size() > 0)
        {
            return Collections.unmodifiableList(entries);
        }

        return null;
    }

    /**
     * Indexes outside 0 to size-1 give null.
     */
    public final PlaylistSectionEntry getEntry(int index)
    {
        if (index > -1 && index < entries.size())
        {
            return entries.get(index);
        }

        return null;
    }

    /**
     * completed and lastIndex are not copied, so the copy starts at false and 0. It stays tied to
     * the same playlist. Its visibleFrom is a new object that shares the same Date and parsed instant.
     */
    public final PlaylistSection copy()
    {
        PlaylistSection section      = new PlaylistSection(playlist);
        section.title                = title;
        section.description          = description;
        section.jumpTag              = jumpTag;

        PlaylistVisibleFromDateTime visibleFromCopy = new PlaylistVisibleFromDateTime();
        visibleFromCopy.localTime    = visibleFrom.localTime;
        visibleFromCopy.date         = visibleFrom.date;
        visibleFromCopy.text         = visibleFrom.text;
        visibleFromCopy.setParsedInstant(visibleFrom.getParsedInstant());
        section.visibleFrom          = visibleFromCopy;

        // Each entry is copied field by field, so changing the copy's entries leaves the
        // original's alone.
        for (PlaylistSectionEntry entry : entries)
        {
            PlaylistSectionEntry entryCopy = new PlaylistSectionEntry();
            entryCopy.text                 = entry.text;
            entryCopy.displayText          = entry.displayText;
            entryCopy.verseDescription     = entry.verseDescription;
            entryCopy.duration             = entry.duration;
            entryCopy.pause                = entry.pause;
            entryCopy.marked               = entry.marked;

            section.entries.add(section.entries.size(), entryCopy);
        }

        return section;
    }
}
