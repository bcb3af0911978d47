package com.jalrafen.audiobible.data.billing;

import android.content.res.Resources;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds package definitions and the ID-to-SKU mappings read from package_data.json. Nothing here
 * is cleared before loading, so a second load appends to packageList again.
 */
public class PackageData
{
    public static final class Package
    {
        public String id;
        /** The package's id, as the code switches on it. */
        public String packageCode;
        public String sku;
        public String name;
        public String description;
        public ArrayList<String> includedItems;
        public ArrayList<String> hideIfAnyOwned;
        public ArrayList<String> showIfAnyOwned;
    }

    /**
     * Kept in file order. packagesById holds the same Package objects, keyed by SKU rather than by
     * id.
     */
    public final ArrayList<Package> packageList = new ArrayList<>();
    public final HashMap<String, Package> packagesById = new HashMap<>();

    public final Logger logger = LoggerFactory.getLogger(PackageData.class);
    /**
     * Maps IDs from the JSON "id_mappings" object to SKUs. It must be filled before packages or ID
     * lists are read.
     */
    public final HashMap<String, String> idMappings = new HashMap<>();
    /** The same ID-to-SKU map under the name the billing code reads. */
    public final HashMap<String, String> skuMap = idMappings;

    /** The SKU mapped to a package ID, or null. */
    public final String getStoreIDFromPackageID(String id)
    {
        return idMappings.get(id);
    }

    /** Same as loadPackageData. */
    public final boolean load(boolean loadPackages)
    {
        return loadPackageData(loadPackages);
    }

    /**
     * If the specified string is the name of an Android string resource
     * (i.e. "my_string_name"), returns the value of that resource.
     * Otherwise, returns the string as-is.
     * @param name the name to resolve to a string resource.
     * @return the value of the resource if the input string names a string
     * resource, or the as-is string value if it does not.
     */
    public static String resolveStringResource(String name)
    {
        String result = name;

        try
        {
            // getField only finds public fields, so the name must match an R.string entry exactly.
            // The name must not be null.
            Class<R.string> resourceClass = R.string.class;

            Field field = resourceClass.getField(name);
            int id = field.getInt(null);

            // A zero field value is never looked up, so the name comes back unchanged.
            if (id > 0)
            {
                result = BibleApplication.getContext().getString(id);
            }
        }
        catch (IllegalAccessException
               | NoSuchFieldException
               | Resources.NotFoundException e)
        {
            // The string doesn't name a usable resource. Just treat the
            // string as a regular string.
        }

        return result;
    }

    /**
     * Reads an ID list from the specified JSON package data.
     * @param key A string identifying the JSONArray in the passed JSONObject to
     *            read.
     * @param object A JSONObject from which to read the ID list.
     * @return A list of SKU strings, if the source list contained data. Null if
     * no data was found.
     */
    public final ArrayList<String> readIdList(String key, JSONObject object)
    {
        ArrayList<String> result = null;
        // optJSONArray returns null when the key is absent or is not an array. An absent or empty
        // list gives a null result, not an empty list.
        JSONArray jsonList = object.optJSONArray(key);

        if (jsonList != null && jsonList.length() > 0)
        {
            result = new ArrayList<>();

            for (int i = 0; i < jsonList.length(); i++)
            {
                String id = jsonList.optString(i);

                // Empty entries are skipped, so ["a", ""] yields a single element.
                if (id != null && id.length() > 0)
                {
                    // The entry in the list is an ID. Fetch the
                    // corresponding SKU.
                    id = idMappings.get(id);
                    result.add(id);
                }
            }
        }

        return result;
    }

    /**
     * Loads package data from package_data.json.
     * @param loadPackages whether to read the package list as well as the ID
     *                     mappings.
     * @return true if the data was loaded successfully; false if not.
     */
    public final boolean loadPackageData(boolean loadPackages)
    {
        boolean result = false;

        try
        {
            String jsonText = null;
            JSONObject json = null;
            JSONObject jsonIdMapping = null;

            // Read package data from storage. If no data is found in storage,
            // fall back to the package data bundled with the app.
            StorageManager storageManager = Managers.get(StorageManager.class);
            String path = storageManager.resolvePath("package_data");
            String filePath = FileUtils.combinePath(path, "package_data.json");

            // A copy in storage takes priority over the raw resource, so the storage file can
            // override the bundled data.
            if (FileUtils.fileExists(filePath))
            {
                jsonText = FileUtils.readTextFile(filePath);
            }
            else
            {
                InputStream is = BibleApplication.getContext()
                        .getResources().openRawResource(
                                org.dortefen.lcmbible.R.raw.package_data);
                jsonText = FileUtils.readText(is);
            }

            json = new JSONObject(jsonText);

            // The file format version is an integer attribute directly on the
            // root object.
            int fileVersion = json.optInt("version");

            // Read the ID-to-SKU mappings.
            jsonIdMapping = json.optJSONObject("id_mappings");

            // Mappings load even when loadPackages is false, so a caller can get ID-to-SKU lookup
            // without building packages.
            if (jsonIdMapping != null)
            {
                Iterator<String> iterator = jsonIdMapping.keys();

                while (iterator.hasNext())
                {
                    String id = iterator.next();

                    try
                    {
                        // Only a mapping whose value can't be read is skipped. The other mappings
                        // still load.
                        String sku = jsonIdMapping.getString(id);

                        idMappings.put(id, sku);
                    }
                    catch (JSONException e)
                    {
                        // Skip mappings that can't be read.
                        continue;
                    }
                }
            }

            // Stop now if package loading isn't requested at this point.
            if (!loadPackages)
            {
                // Success is reported with packageList left untouched.
                result = true;
                return result;
            }

            // Parse packages.
            JSONArray jsonPackages = json.optJSONArray("packages");

            if (jsonPackages != null)
            {
                for (int i = 0; i < jsonPackages.length(); i++)
                {
                    Package pkg = new Package();

                    pkg.includedItems = new ArrayList<>();
                    pkg.hideIfAnyOwned = new ArrayList<>();
                    pkg.showIfAnyOwned = new ArrayList<>();

                    // getJSONObject and getString throw on a missing "name", "id" or
                    // "description". That abandons the rest of the list, keeps the packages
                    // already added, and makes the method return false.
                    JSONObject jsonPkg = jsonPackages.getJSONObject(i);

                    // Read values for this package. Resolve string resource
                    // references where applicable so that a string
                    // representing a resource name gets converted to the
                    // resource value.
                    String name = jsonPkg.getString("name");
                    pkg.name = resolveStringResource(name);

                    pkg.id = jsonPkg.getString("id");
                    pkg.packageCode = pkg.id;
                    // Depends on id_mappings having been read above. packagesById is keyed by this
                    // SKU.
                    pkg.sku = idMappings.get(pkg.id);

                    pkg.description = jsonPkg.getString("description");
                    pkg.description = resolveStringResource(pkg.description);
                    // readIdList returns null for an absent or empty list, so these three fields
                    // can be null.
                    pkg.includedItems = readIdList("includedItems", jsonPkg);
                    pkg.hideIfAnyOwned = readIdList("hideIfAnyOwnedList",
                            jsonPkg);
                    pkg.showIfAnyOwned = readIdList("showIfAnyOwnedList",
                            jsonPkg);

                    packagesById.put(pkg.sku, pkg);
                    packageList.add(pkg);
                }
            }

            result = true;
        }
        catch (Exception e)
        {
            logger.error("error reading package data", e);
        }

        return result;
    }
}
