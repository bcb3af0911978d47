/*
 * Turns the JSON description of a downloadable item into fields and exposes them through getters,
 * after checking the JSON's "type" against the subclass's getType(). Subclasses supply getType()
 * and a public constructor taking a JSONObject. AppContentFactory maps a type string to such a
 * subclass, and register() must record that mapping before create() can build the type by
 * reflection. create() returns null instead of throwing when the type is unknown or construction
 * fails.
 */
package com.jalrafen.fscommon.AppContent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * AppContentItem describes a resource that may be downloaded by a user,
 * initialized from its JSON description.
 */
public abstract class AppContentItem
{
    protected String _id;
    protected String _name;
    protected String _version;
    protected String _description;
    protected String _copyright;
    protected String _display_date;
    protected String _small_image_url;
    protected String _large_image_url;
    protected String _banner_url;
    protected int _size_bytes;
    protected int _expanded_size_bytes;
    protected String _size_description;
    protected List<String> _categories;
    protected String _language;
    protected boolean _purchasable;
    protected boolean _requires_purchase_to_download;
    protected String _content_specific_data;
    protected boolean _discontinued;
    protected String _serverFilename;
    protected String _localFilename;
    protected String _author;
    /**
     * Boxed, so it stays null until initFromJSON runs with a non-null JSON.
     */
    protected Boolean _requiresLicense;
    /**
     * Starts as an empty list so getLicenseIds() returns a list even when initFromJSON gets null;
     * a non-null JSON replaces it.
     */
    protected List<String> _licenseIds = new ArrayList<String>();
    protected String _url;

    // The item's type, which must match the "type" field of its JSON.
    public abstract String getType();

    public AppContentItem() {}

    /**
     * initFromJSON, and so the subclass's getType(), runs before the subclass's own field
     * initializers, so getType() must not depend on instance fields of the subclass.
     */
    public AppContentItem(JSONObject json) throws InvalidAppContentItemException  { initFromJSON(json); }

    /*!
     * @details Initialize the AppContentItem with the given json.
     * @param json The json to initialize the object with.
     */
    public void initFromJSON(JSONObject json) throws InvalidAppContentItemException
    {

        // A null JSON leaves every field unchanged rather than throwing.
        if (json != null) {
            // Assigned before the type check, so a rejected JSON still leaves _id set.
            _id = json.optString("id");

            // Double check that the type is equals what we expect.
            String type = json.optString("type");
            // The check ignores case, so "Video" passes for a getType() of "video", while
            // AppContentFactory looks types up with exact case.
            if (!this.getType().equalsIgnoreCase(type)) {
                throw new InvalidAppContentItemException(
                        "Type mismatch " + this.getType() + " != " + type,
                        null
                );
            }

            _name = json.optString("name");
            _version = json.optString("version");
            _description = json.optString("description", "");
            // Turns each two-character backslash-n sequence into a real line break; _copyright
            // gets the same treatment below.
            _description = _description.replace("\\n", "\n");
            _copyright = json.optString("copyright", "");
            if (_copyright.equalsIgnoreCase("null")) {
                _copyright = "";
            }
            _copyright = _copyright.replace("\\n", "\n");
            _display_date = json.optString("display_date");
            _author = json.optString("author");
            _small_image_url = json.optString("small_image_url");
            _large_image_url = json.optString("large_image_url");
            _banner_url = json.optString("banner_url");
            _size_bytes = json.optInt("size_bytes", 0);
            _expanded_size_bytes = json.optInt("expanded_size_bytes", 0);
            _size_description = json.optString("size_description");
            // optString yields "" for a missing key, and splitting "" gives a one-element list
            // holding "", so a missing field yields that list, not null; "a;b" gives [a, b].
            _categories = listFromDelimitedString(json.optString("categories"), ";");
            _language = json.optString("language");
            _purchasable = json.optBoolean("purchasable", false);
            _requires_purchase_to_download = json.optBoolean("requires_purchase_to_download", false);
            _content_specific_data = json.optString("content_specific_data");
            _discontinued = json.optBoolean("discontinued", false);
            _serverFilename = json.optString("filename");
            // With no default given, optBoolean yields false for a missing key, so after this line
            // the boxed field is never null.
            _requiresLicense = json.optBoolean("requires_license");
            _licenseIds= listFromDelimitedString(json.optString("license_ids"), ";");
            _url = json.optString("url");
        }
    }

    public String getAuthor() { return _author; }
    public String getBannerUrl() { return _banner_url; }
    public List<String> getCategories() { return _categories; }
    public String getCopyright() { return _copyright; }
    public String getDescription() { return _description; }
    public String getDisplayDate() { return _display_date; }
    public int getExpadedSizeSize() { return _expanded_size_bytes; }
    public String getId() { return _id; }
    public String getLanguage() { return _language; }
    public String getLargeImageUrl() { return _large_image_url; }
    public List<String> getLicenseIds() { return _licenseIds; }
    public String getLocalFile() { return _localFilename; }
    public String getName() { return _name; }
    public Boolean getRequiresLicense() { return _requiresLicense; }
    public String getServerFilename() { return _serverFilename; }
    public int getSize() { return _size_bytes; }
    public int getRequiredDownloadAndWorkSize() { return _size_bytes + _expanded_size_bytes; }
    public String getSizeDescription() { return _size_description; }
    public String getSmallImageUrl() { return _small_image_url; }
    public String getUrl() { return _url; }
    public boolean isDiscontinued() { return _discontinued; }
    public boolean isPurchasable() { return _purchasable; }
    public boolean requiresPurchaseToDownload() { return _requires_purchase_to_download; }
    public String getVersionString() { return _version; }
    public void setLocalFile(String filename) { _localFilename = filename; }

    /**
     * Deliminate the string into a list.
     * @param value the string to parse.
     * @param delimiter  the text to use to split the string.
     * @return list of strings or null.
     */
    public List<String> listFromDelimitedString(String value, String delimiter)
    {
        // Only a null value yields null; the delimiter is a regular expression for String.split,
        // and trailing empty pieces are dropped, so "a;b;" gives [a, b].
        if(null == value)
        {
            return null;
        }

        List<String> stringList = new ArrayList<String>();
        Collections.addAll(stringList, value.split(delimiter));

        return stringList;
    }

    /**
     * Factory class for creating AppContentItem derived classes.
     */
    public static class AppContentFactory
    {
        /**
         * Keyed by the exact, case-sensitive type string; a later register() with the same key
         * replaces the earlier class.
         */
        public static final HashMap<String, Class<? extends AppContentItem>> registry = new HashMap<>();

        public static AppContentItem create(JSONObject json)
        {
            // json must not be null: this call sits outside the try, so a null argument throws
            // instead of returning null.
            String theType = json.optString("type");
            Class cls = registry.get(theType);

            if(null != cls) try
            {
                // A missing public JSONObject constructor, an abstract class, or an
                // InvalidAppContentItemException thrown inside the constructor all end in the
                // catch and give null.
                Constructor<?> ctor = cls.getConstructor(JSONObject.class);
                return (AppContentItem) ctor.newInstance(json);
            }
            catch (Exception e)
            {
                return null;
            }
            else
            {
                return null;
            }
        }

        public static void register(Class<? extends AppContentItem> derivedClass, String typeKey)
        {
            registry.put(typeKey, derivedClass);
        }
    };
}
