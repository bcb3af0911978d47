/*
 * Describes one downloadable Bible content item. It extends the JSON-built app content item with a
 * translation, taken from the item's single category, and with an integer form of its version
 * string. It reports a fixed content type and estimates the space a download needs. It can also
 * travel inside an Android Parcel, where values are read back purely by position, so writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package com.jalrafen.audiobible.login.appcontent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

public class BibleAppContentItem extends AppContentItem implements Parcelable
{
    final public static String BIBLE_CONTENT_TYPE = "application/fs.bible";

    /**
     * Set only when the item has exactly one category; otherwise it keeps its previous value.
     */
    private String _translation;
    private int _versionNumber;

    public BibleAppContentItem(JSONObject json) throws InvalidAppContentItemException
    {
        super(json);
    }

    public String getTranslation()
    {
        return _translation;
    }

    @Override
    public String getType()
    {
        return BIBLE_CONTENT_TYPE;
    }

    public int getVersionNumber()
    {
        return _versionNumber;
    }

    @Override
    public void initFromJSON(JSONObject json) throws InvalidAppContentItemException
    {
        super.initFromJSON(json);

        // There should only be one category!
        if (getCategories().size() == 1)
            _translation = (String) getCategories().get(0);

        try
        {
            // _version comes from the base class: "12" gives 12, while "1.2", an empty string or
            // null throws and falls back to 0.
            _versionNumber = Integer.parseInt(_version);
        }
        catch (Exception e)
        {
            _versionNumber = 0;
        }
    }

    // ============================================================================================
    // Additional extra space required for work
    // ============================================================================================

    @Override
    public int getRequiredDownloadAndWorkSize()
    {
        // Counts the download twice plus the expanded content, so size 100 and expanded size 300
        // give 100 * 2 + 300 = 500.
        return getSize() * 2 + getExpadedSizeSize();
    }

    // ============================================================================================
    // Parcelable
    // ============================================================================================

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_translation);
        dest.writeString(_language);
        dest.writeInt(_versionNumber);
        dest.writeString(_description.isEmpty() ? "" : _description);
        dest.writeString(_copyright.isEmpty() ? "" : _copyright);
        dest.writeString(_large_image_url);
        dest.writeString(_small_image_url);
        dest.writeString(_banner_url);
        // The flag travels as 1 or 0 and is read back with any non-zero value meaning true.
        dest.writeInt(_requiresLicense ? 1 : 0);
        dest.writeStringList(_licenseIds);
    }

    /**
     * Android looks up this static CREATOR field to rebuild items from a Parcel.
     */
    public static final Creator<BibleAppContentItem> CREATOR = new Parcelable.Creator<BibleAppContentItem>()
    {
        public BibleAppContentItem createFromParcel(Parcel in)
        {
            return new BibleAppContentItem(in);
        }

        public BibleAppContentItem[] newArray(int size)
        {
            return new BibleAppContentItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side shifts
     * every later value.
     */
    public BibleAppContentItem(Parcel in)
    {
        _id = in.readString();
        _name = in.readString();
        _translation = in.readString();
        _language = in.readString();
        _versionNumber = in.readInt();
        _description = in.readString();
        _copyright = in.readString();
        _large_image_url = in.readString();
        _small_image_url = in.readString();
        _banner_url = in.readString();
        _requiresLicense = (in.readInt() != 0) ? true : false;
        // readStringList fills the existing _licenseIds list rather than creating one, so that
        // list must already exist here.
        in.readStringList(_licenseIds);
    }
}
