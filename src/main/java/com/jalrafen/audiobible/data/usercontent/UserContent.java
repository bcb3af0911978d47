/*
 * Shared base fields for user content; id starts at -1L.
 */
package com.jalrafen.audiobible.data.usercontent;

public abstract class UserContent
{
    public long id = -1L;
    public long created;
    public long modified;
}
