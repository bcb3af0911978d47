package com.jalrafen.audiobible.data.usercontent;

/**
 * A user tag, a row of the tags table. An id below 0 marks a tag not saved yet. Two tags are equal
 * when they have the same id, so tags read by different queries can be compared.
 */
public class Tag extends UserContent
{
    public String name;

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Tag && ((Tag) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(id);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
