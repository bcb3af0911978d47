/*
 * A note's text tied to a BiblePosition, plus inherited id fields.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

public class UserNote extends UserContent
{
    public String        text;
    public BiblePosition position;
}
