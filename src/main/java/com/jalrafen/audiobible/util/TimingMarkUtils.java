/*
 * Loads a chapter's timing-mark file, one time in seconds per line, and turns it into an array of
 * millisecond offsets. computeTimingMarks reads the file, normalizes line endings and splits it
 * into lines, and parseTimingMarks converts each line. When the chapter's padTimingMarks flag is
 * set, extra marks are spliced in for hidden verses, so the array gains one entry per hidden
 * verse.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Verse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class TimingMarkUtils
{
    public static int[] computeTimingMarks(final Chapter chapter) throws IOException
    {
        final String timingMarkFile = chapter.resolveTimingMarkFile();
        // Removing "\r" lets files with Windows line endings split cleanly on "\n".
        final String timingMarkText = FileUtils.readFileText(timingMarkFile).replace("\r", "");
        // String.split drops trailing empty strings, so a final newline does not produce an empty
        // line to parse.
        final String[] timingMarkElements = timingMarkText.split("\n");

        if (chapter.padTimingMarks)
        {
            // Hidden verses get a timing mark 1 ms after the mark of the verse before them.
            final int[] timingMarksNoPadding = parseTimingMarks(timingMarkElements);
            final List<Verse> verses = chapter.getVerses();

            if (timingMarksNoPadding != null)
            {
                // The marks are boxed into an ArrayList because marks are inserted in the middle
                // of the list below.
                List<Integer> timingMarksWithPadding = Arrays.stream(timingMarksNoPadding)
                                                             .boxed()
                                                             .collect(Collectors.toCollection(ArrayList::new));

                for (final Verse verse : verses)
                {
                    if (verse.isHidden)
                    {
                        final int verseNumber = verse.position.verse;
                        // The index is the hidden verse's own number. The mark at that index is
                        // copied, 1 ms is added, and it is inserted one place later. Verses are
                        // handled in list order, so each insertion shifts the marks after it.
                        // Example: marks [0, 4000, 9000] and a hidden verse numbered 1 give [0,
                        // 4000, 4001, 9000].
                        final int precedentTimingNoPadding = timingMarksWithPadding.get(verseNumber);
                        timingMarksWithPadding.add(verseNumber + 1, precedentTimingNoPadding + 1);
                    }
                }
                return timingMarksWithPadding.stream().mapToInt(i -> i).toArray();
            }
            return timingMarksNoPadding;
        }
        return parseTimingMarks(timingMarkElements);
    }

    public static int[] parseTimingMarks(String[] timingMarkElements)
    {
        if (timingMarkElements.length > 0)
        {
            final int[] time = new int[timingMarkElements.length];
            for (int i = 0; i < timingMarkElements.length; i++)
            {
                // Seconds are converted to whole milliseconds by truncation, so "12.3456" becomes
                // 12345. A line that is not a number throws NumberFormatException, which reaches
                // the caller.
                time[i] = (int) (Float.parseFloat(timingMarkElements[i]) * 1000);
            }
            return time;
        }
        return null;
    }
}
