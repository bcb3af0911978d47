/*
 * Turns free-text Bible references such as "John 3:16-18, 20" into book, chapter and verse
 * positions in the current Bible held by the Library manager. splitReference normalizes the text
 * and cuts it into book, chapter and verse-list parts. parseReference and getPosition map those
 * parts to a single position. parseVerseReferences expands them into every matching position and
 * hands dashed ranges to parseVerseRange. Numbers in the text are 1-based and are stored 0-based,
 * and text that fails to parse is skipped by catching exceptions instead of being reported.
 */
package com.jalrafen.audiobible.util;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

public class VerseUtils
{
    /**
     * Expands a range like "5-9" or "3:20-4:2" into positions, taking the book from normal and,
     * when the start names no chapter, the chapter too. Text that does not split into exactly two
     * pieces at a dash gives an empty list.
     */
    public static ArrayList<BiblePosition> parseVerseRange(final String rangeText, final BiblePosition normal)
    {
        final ArrayList<BiblePosition> verses = new ArrayList<>();
        final String[] rangeParts = rangeText.split("-");

        if (rangeParts.length == 2)
        {
            int startChapter = normal.chapter;
            int startVerse = 0;

            int endChapter = normal.chapter;
            int endVerse = 0;

            final Library library = Managers.get(Library.class);

            try
            {
                // A start that contains a colon names its own chapter, so "3:20" gives chapter
                // index 2 and verse index 19.
                int index = rangeParts[0].indexOf(':');
                if (index != -1)
                {
                    String[] parts = rangeParts[0].split(":");
                    startChapter = Integer.parseInt(parts[0]) - 1;
                    endChapter = startChapter;
                    startVerse = Integer.parseInt(parts[1]) - 1;
                }
                else
                {
                    startVerse = Integer.parseInt(rangeParts[0]) - 1;
                }

                // The end defaults to the start's chapter, so "3:20-25" stays within chapter index
                // 2.
                endChapter = startChapter;

                if ((index = rangeParts[1].indexOf(':')) != -1)
                {
                    String[] parts = rangeParts[1].split(":");
                    endChapter = Integer.parseInt(parts[0]) - 1;
                    endVerse = Integer.parseInt(parts[1]) - 1;
                }
                else
                {
                    endVerse = Integer.parseInt(rangeParts[1]) - 1;
                }
            }
            catch (Exception excused) {
                // If either side fails to parse, the range falls back to the single start verse,
                // or to verse 0 when the start is not positive.
                endChapter = startChapter;
                endVerse = startVerse > 0 ? startVerse: 0;
            }

            // The first chapter runs from startVerse, the last chapter up to endVerse, and
            // chapters in between are taken whole. For example, "3:20-4:2" gives chapter index 2
            // from verse index 19 to its end, then verse indexes 0 and 1 of chapter index 3. An
            // end chapter before the start chapter gives no positions.
            for (int currentChapter = startChapter; currentChapter <= endChapter; currentChapter++)
            {
                BiblePosition position = normal.copy();
                position.chapter = currentChapter;

                final Chapter chapter = library.currentBible.getChapter(position);
                final int first = currentChapter == startChapter ? startVerse : 0;
                final int last  = currentChapter == endChapter   ? endVerse   : (chapter.verseCount - 1);

                for (int currentVerse = first; currentVerse <= last; currentVerse++)
                {
                    // A fresh copy is made for each verse because the list keeps every object, and
                    // a shared one would end up with the last verse number in every entry.
                    position = position.copy();
                    position.verse = currentVerse;
                    // Positions past a chapter's end, or before verse 0, are dropped here instead
                    // of failing.
                    if (library.currentBible.isValidPosition(position, Bible.ValidationDepth.VERSE))
                    {
                        verses.add(position);
                    }
                }
            }
        }
        return verses;
    }

    /**
     * One or two parts (a book, or a book plus a number) expand to whole chapters, and three parts
     * (book, chapter, verse list) expand to the listed verses. An empty list is returned when no
     * Bible is loaded.
     */
    public static ArrayList<BiblePosition> parseVerseReferences(final String reference)
    {
        final Library library = Managers.get(Library.class);
        final Bible bible = library.currentBible;

        final ArrayList<BiblePosition> results = new ArrayList<>();
        if (bible != null)
        {
            final ArrayList<String> parts = splitReference(reference);
            final int referenceCount = parts.size();

            if (referenceCount > 0)
            {
                BiblePosition position = bible.getPositionForBook(parts.get(0));
                if (referenceCount < 3)
                {
                    int beginVerse = -1;
                    int endVerse = -1;

                    // Only a book index above -1 leads to any results.
                    if (position.book > -1)
                    {
                        // The two bounds are compared with chapter indexes, not verse indexes. So
                        // "Genesis 2-3" yields every verse of chapter indexes 1 and 2, and
                        // "Genesis 2" yields chapter index 1 alone.
                        if (referenceCount == 2)
                        {
                            String numericSequence = parts.get(1);
                            String[] elements = numericSequence.split("-");
                            beginVerse = Integer.parseInt(elements[0]) - 1;
                            endVerse = Integer.parseInt(elements[elements.length - 1]) - 1;
                        }
                        int currentChapter = 0;
                        for (final Chapter chapter : bible.getBook(position).getChapters())
                        {
                            // When both bounds are -1, no number was given, so every chapter of
                            // the book is included.
                            if (beginVerse == -1 && endVerse == -1 || currentChapter >= beginVerse && currentChapter <= endVerse)
                            {
                                for (int currentVerse = 0; currentVerse < chapter.verseCount; currentVerse++)
                                {
                                    final BiblePosition thisPosition = position.copy();
                                    thisPosition.chapter = currentChapter;
                                    thisPosition.verse = currentVerse;

                                    results.add(thisPosition);
                                }
                            }
                            currentChapter++;
                        }
                    }
                }
                else if (referenceCount == 3)
                {
                    String numericSequence = parts.get(2);
                    String[] elements = numericSequence.split(",");
                    // The chapter part sets the starting chapter for the comma-separated list. For
                    // example, "John 3:16, 18-20" gives chapter index 2 with the elements "16" and
                    // " 18-20".
                    int currentChapter = Integer.parseInt(parts.get(1)) - 1;
                    position.chapter = currentChapter;
                    for (String element : elements)
                    {
                        // An element that fails to parse is skipped silently, and the rest of the
                        // list still runs.
                        try
                        {
                            element = element.trim();
                            if (element.indexOf('-') != -1)
                            {
                                ArrayList<BiblePosition> ranges = parseVerseRange(element, position);
                                results.addAll(ranges);
                                // After a range, later elements continue from the range's last
                                // position. So after a range that crosses chapters, such as
                                // "1:5-2:3", bare numbers refer to chapter 2. An empty range makes
                                // get(-1) throw, and the element is skipped.
                                position = ranges.get(ranges.size() - 1).copy();
                                continue;
                            }
                            // An element with its own colon switches the chapter for itself and
                            // for every element after it. For example, "John 3:16, 4:2, 5" gives
                            // 3:16, 4:2 and 4:5.
                            if (element.indexOf(':') != -1)
                            {
                                String[] items = element.split(":");
                                position.chapter = Integer.parseInt(items[0]) - 1;
                                element = items[1];
                            }
                            int currentVerse = Integer.parseInt(element) - 1;
                            final BiblePosition thisPosition = position.copy();
                            thisPosition.verse = currentVerse;
                            if (bible.isValidPosition(thisPosition, Bible.ValidationDepth.VERSE))
                            {
                                results.add(thisPosition);
                            }
                        }
                        catch (Exception excused) {}
                    }
                }
            }
        }
        return results;
    }

    /**
     * Returns parts in the order book, chapter, verse text, leaving out the later ones when they
     * are absent. "John 3:16" gives ["John", "3", "16"], "John 3" gives ["John", "3"] and "John"
     * gives ["John"].
     */
    public static ArrayList<String> splitReference(String reference)
    {
        // Swapping "Psalm " for "Psalms " and collapsing runs of whitespace to one space keep the
        // single-space searches and splits below consistent.
        reference = reference.trim().replace("Psalm ", "Psalms ").replaceAll("\\s\\s+", " ");

        final ArrayList<String> parts = new ArrayList<>();
        if (reference.length() > 0)
        {
            int index = reference.indexOf(':');
            // A colon counts only if it is neither the first nor the last character. Otherwise
            // colons are stripped, so "John 3:" is handled as "John 3".
            if (index > 0 && index != reference.length() - 1)
            {
                String book = reference.substring(0, index);
                String verse = reference.substring(index + 1);
                String chapter;

                index = book.lastIndexOf(' ');
                // With no space before the chapter, as in "John3:16", the chapter is null and only
                // the book text "John3" is returned.
                if (index > 1)
                {
                    chapter = book.substring(index + 1);
                    book = book.substring(0, index);
                }
                else
                {
                    chapter = null;
                }
                parts.add(book);

                if (chapter == null || chapter.length() == 0)
                {
                    return parts;
                }
                parts.add(chapter);

                if (verse.isEmpty())
                {
                    return parts;
                }
                parts.add(verse);
            }
            else
            {
                reference = reference.replace(":", "");
                String[] lastWordParts = reference.split(" ");
                // Only the last word is tested for a digit, so "1 John" stays whole, while "1 John
                // 2" splits into "1 John" and "2".
                if (lastWordParts[lastWordParts.length - 1].matches(".*\\d+.*"))
                {
                    String lastWord = lastWordParts[lastWordParts.length - 1];
                    parts.add(reference.replace(" " + lastWord, ""));
                    parts.add(lastWord);
                }
                else
                {
                    parts.add(reference);
                    return parts;
                }
            }
        }
        return parts;
    }

    /**
     * Produces one position from the first three parts, with 1-based numbers stored 0-based. A
     * null reference, a missing Bible, no parts or any exception gives a new BiblePosition().
     */
    public static BiblePosition parseReference(final String reference)
    {
        try
        {
            if (reference != null)
            {
                List<String> parts = splitReference(reference);
                int partCount = parts.size();

                if (partCount > 0)
                {
                    final Library library = Managers.get(Library.class);
                    final Bible bible = library.currentBible;
                    if (bible != null)
                    {
                        BiblePosition position = bible.getPositionForBook(parts.get(0));
                        position.chapter = -1; // so that `-2` may indicate an error while -1 indicates book-only was entered
                        position.verse = -1;

                        if (partCount > 1)
                        {
                            // isDigitsOnly rejects ranges and lists, so "John 3:16-18" parses with
                            // verse set to -2.
                            if (TextUtils.isDigitsOnly(parts.get(1)))
                            {
                                position.chapter = Integer.parseInt(parts.get(1)) - 1;
                            }
                            else
                            {
                                position.chapter = -2;
                            }

                            if (partCount > 2)
                            {
                                if (TextUtils.isDigitsOnly(parts.get(2)))
                                {
                                    position.verse = Integer.parseInt(parts.get(2)) - 1;
                                }
                                else
                                {
                                    position.verse = -2;
                                }
                            }
                        }
                        return position;
                    }
                }
            }
        }
        catch (Exception excused) {}
        return new BiblePosition();
    }

    /**
     * The position to open for a reference such as "John 3:16". A book alone opens its first
     * chapter, and a chapter alone its first verse; an unknown book gives an empty position.
     */
    public static BiblePosition getPosition(final String reference)
    {
        final BiblePosition position = parseReference(reference);
        // Error markers of -2 are also raised to 0 here, so "John 3:x" opens chapter index 2 at
        // verse 0.
        if (position.book != -1)
        {
            if (position.chapter < 0)
                position.chapter = 0;
            if (position.verse < 0)
                position.verse = 0;
        }
        return position;
    }
}
