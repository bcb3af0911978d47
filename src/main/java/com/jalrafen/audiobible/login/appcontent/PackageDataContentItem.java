/*
 * Describes a Bible package data item built from JSON. It reports a fixed content type and turns
 * the base class version string into an int, using 0 when the string is not a plain integer.
 */
package com.jalrafen.audiobible.login.appcontent;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

public class PackageDataContentItem extends AppContentItem
{
    final public static String BIBLE_PACKAGE_DATA = "application/fs.bible.package.data";

    private int _versionNumber;

    public PackageDataContentItem(JSONObject json) throws InvalidAppContentItemException
    {
        super(json);
    }

    @Override
    public String getType()
    {
        return BIBLE_PACKAGE_DATA;
    }

    public int getVersionNumber()
    {
        return _versionNumber;
    }

    @Override
    public void initFromJSON(JSONObject json) throws InvalidAppContentItemException
    {
        super.initFromJSON(json);

        try
        {
            // "7" gives 7, while "7.1" or null throws and gives 0.
            _versionNumber = Integer.parseInt(_version);
        }
        catch (Exception e)
        {
            _versionNumber = 0;
        }
    }
}
