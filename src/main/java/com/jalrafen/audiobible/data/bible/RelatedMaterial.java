/*
 * Reads one related-material entry from a JSON object. The display name is set to an initial
 * capital with the rest lowercase, and the file path is resolved against rootDir. The id value is
 * read and discarded and unknown keys are skipped, so the reader ends just past the object.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;

public class RelatedMaterial
{
    public String name;
    /**
     * Library.hasRelatedMaterial matches entries by this path's file name alone.
     */
    public String file;

    public RelatedMaterial(final JsonReader reader, final String rootDir) throws IOException
    {
        reader.beginObject();
        while (reader.hasNext())
        {
            final String name = reader.nextName();
            switch (name)
            {
                case "id":
                {
                    reader.nextString();
                    break;
                }
                case "name":
                {
                    this.name = reader.nextString();
                    // A null or empty name is kept as it is; for example 'STUDY NOTES' becomes
                    // 'Study notes' and 'a' becomes 'A'.
                    if (this.name != null && !this.name.isEmpty())
                    {
                        // Uppercase the first character and lowercase the rest.
                        if (this.name.length() == 1)
                        {
                            this.name = this.name.toUpperCase();
                        }
                        else
                        {
                            final String temp = this.name.toLowerCase();
                            this.name = temp.substring(0, 1).toUpperCase() + temp.substring(1);
                        }
                    }
                    break;
                }
                case "file":
                {
                    this.file = FileUtils.resolvePath(rootDir, reader.nextString());
                    break;
                }
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
    }
}
