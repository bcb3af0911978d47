package com.jalrafen.audiobible.data.usercontent;

public abstract class UserContent
{
    /**
     * -1 until a row id is assigned; the timestamps default to 0.
     */
    public long rowId = -1L;
    public long createdAt;
    public long updatedAt;
}
