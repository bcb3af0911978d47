/*
 * Pairs a source and a target verse range, each parsed from text of the form 'chapter:verse' or
 * 'chapter:start-end' into zero-based indexes.
 */
package com.jalrafen.audiobible.data.bible;

public class Mapping
{
    public static class MappingData
    {
        public final int chapter;
        public final int startVerse;
        public final int endVerse;

        public MappingData(int chapter, int startVerse, int endVerse)
        {
            this.chapter = chapter;
            this.startVerse = startVerse;
            this.endVerse = endVerse;
        }
    }

    public final MappingData from;
    public final MappingData to;

    public Mapping(String from, String to)
    {
        this.from = parse(from);
        this.to = parse(to);
    }

    /**
     * Example: '3:5-7' gives chapter 2, verses 4 to 6, and '3:5' gives chapter 2, verses 4 to 4.
     * Returns null when the text does not split into two parts at ':' or its verse part splits
     * into more than two at '-'; a non-numeric part throws NumberFormatException.
     */
    public static MappingData parse(String value)
    {
        final String[] chapterParts = value.split(":");
        if (chapterParts.length != 2)
            return null;

        final int chapter = Integer.parseInt(chapterParts[0]);
        final String[] verseParts = chapterParts[1].split("-");
        if (verseParts.length == 0 || verseParts.length > 2)
            return null;

        final int startVerse = Integer.parseInt(verseParts[0]);
        final int endVerse = Integer.parseInt(verseParts[verseParts.length - 1]);

        return new MappingData(chapter - 1, startVerse - 1, endVerse - 1);
    }
}
