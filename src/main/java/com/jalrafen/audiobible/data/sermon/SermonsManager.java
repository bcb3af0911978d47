package com.jalrafen.audiobible.data.sermon;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.resourcelib.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sermon packages: lists of sermons, grouped by category, each sermon installed as a playlist when
 * downloaded.
 *
 * A package is the JSON file "package.json" under &lt;sermonsUrl&gt;&lt;package id&gt;/:
 * <pre>
 * { "id": "...", "title": "...", "version": 3,
 *   "categories": [ { "name": "...", "label": "...", "sortOrder": "..." } ],
 *   "sermons": [ { "uuid": "...", "title": "...", "description": "...", "date": "...",
 *                  "categories": [ "name", ... ], "playlist": "url of the playlist XML" } ] }
 * </pre>
 * A relative playlist URL is taken from the package folder. The base URL is the "sermonsUrl"
 * setting: a value stored in the "user_settings" preferences wins, otherwise the string resource
 * of that name. The last package fetched is kept under "sermons/&lt;package id&gt;.json" in the
 * current storage location, with its version in the preferences, so the lists show offline.
 */
public class SermonsManager extends ManagerHelper<SermonsManager.SermonsManagerEventSync, SermonsManager.SermonsManagerNotifier>
        implements IManager
{
    // ============================================================================================
    // Types
    // ============================================================================================

    public abstract static class SermonsManagerEventSync extends EventSync
    {
        public void onSermonsUpdated(String packageId) {}
    }

    public static class SermonsManagerNotifier extends EventNotifier<SermonsManagerEventSync>
    {
    }

    public static class Sermon
    {
        public String uuid;
        public String title;
        public String description;
        public String date;
        public String playlistUrl;
        public String packageId;
        public final ArrayList<String> categories = new ArrayList<>();
    }

    public static class SermonsPackageInfo
    {
        public String id;
        public String title;
        public int version;
        public Category[] categories;
        public List<Sermon> sermons;
    }

    // ============================================================================================
    // State
    // ============================================================================================

    /**
     * Set by the screen before it queues a refresh, cleared when the check has finished.
     */
    public boolean refreshInProgress;
    public boolean initialized;

    /**
     * Package id to its categories, in the order of the package.
     */
    public final HashMap<String, Category[]> categoriesByPackage = new HashMap<>();
    /**
     * Package id to (category to the sermons of that category). Read while holding this manager.
     */
    public final HashMap<String, Map<Category, List<Sermon>>> sermonsByCategory = new HashMap<>();
    /**
     * Package id to all its sermons. Read while holding this manager.
     */
    public final HashMap<String, List<Sermon>> sermonsByPackage = new HashMap<>();

    @Override
    public SermonsManagerNotifier createNotifier()
    {
        return new SermonsManagerNotifier();
    }

    // ============================================================================================
    // IManager
    // ============================================================================================

    @Override
    public void doUpdate() {}

    @Override
    public boolean isInitialized()
    {
        return initialized;
    }

    @Override
    public void postInitialize()
    {
        initialized = true;
    }

    @Override
    public void shutdown()
    {
        synchronized (this)
        {
            categoriesByPackage.clear();
            sermonsByCategory.clear();
            sermonsByPackage.clear();
        }
        initialized = false;
    }

    // ============================================================================================
    // Packages
    // ============================================================================================

    public static SharedPreferences getPreferences()
    {
        return BibleApplication.getAppContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    /**
     * Base URL of the sermon packages, ending with "/".
     */
    public static String getSermonsUrl()
    {
        String url = getPreferences().getString("sermonsUrl", null);
        if (url == null || url.isEmpty())
            url = AppSettings.Companion.getString("sermonsUrl");
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getPackageUrl(String packageId)
    {
        return getSermonsUrl() + packageId + "/package.json";
    }

    public String getPackagePath(String packageId)
    {
        StorageManager storageManager = Managers.get(StorageManager.class);
        return FileUtils.combine(storageManager.resolvePath("sermons"), packageId + ".json");
    }

    /**
     * Categories of the package (loading the stored package first if needed); empty when it has
     * none, null when no package is stored.
     */
    public Category[] getCategories(String packageId)
    {
        ensureLoaded(packageId);
        synchronized (this)
        {
            return categoriesByPackage.get(packageId);
        }
    }

    public void ensureLoaded(String packageId)
    {
        synchronized (this)
        {
            if (packageId == null || sermonsByPackage.containsKey(packageId))
                return;
        }
        String path = getPackagePath(packageId);
        if (FileUtils.exists(path))
        {
            try
            {
                loadPackage(packageId, new JSONObject(FileUtils.readTextFile(path)));
            }
            catch (Exception e)
            {
                getLogger().error("Unable to read the stored sermon package " + packageId, e);
            }
        }
    }

    public String downloadText(String url) throws IOException
    {
        HttpURLConnection connection = NetworkUtils.openConnection(url, AppSettings.Companion.getString("userAgent"));
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return NetworkUtils.readStringInput(connection);
    }

    /**
     * True when the server has a package newer than the stored one (or none is stored).
     */
    public boolean checkForUpdate(String packageId) throws IOException, JSONException
    {
        JSONObject json = new JSONObject(downloadText(getPackageUrl(packageId)));
        int version = json.optInt("version", 0);
        boolean stored = FileUtils.exists(getPackagePath(packageId));
        return !stored || version > getPreferences().getInt("sermonsVersion_" + packageId, -1);
    }

    /**
     * Fetches the package, stores it and makes it the current content.
     */
    public SermonsPackageInfo updatePackage(String packageId) throws IOException, JSONException
    {
        String text = downloadText(getPackageUrl(packageId));
        JSONObject json = new JSONObject(text);
        String path = getPackagePath(packageId);
        FileUtils.mkdir(FileUtils.getParentDir(path));
        FileUtils.writeTextFile(text, path);
        SermonsPackageInfo info = loadPackage(packageId, json);
        getPreferences().edit().putInt("sermonsVersion_" + packageId, info.version).apply();
        getNotifier().notifyEvent(sync -> sync.onSermonsUpdated(packageId));
        return info;
    }

    public SermonsPackageInfo loadPackage(String packageId, JSONObject json)
    {
        SermonsPackageInfo info = new SermonsPackageInfo();
        info.id = packageId;
        info.title = json.optString("title", null);
        info.version = json.optInt("version", 0);

        ArrayList<Category> categories = new ArrayList<>();
        JSONArray jCategories = json.optJSONArray("categories");
        for (int i = 0; jCategories != null && i < jCategories.length(); i++)
        {
            JSONObject jCategory = jCategories.optJSONObject(i);
            if (jCategory != null && !jCategory.optString("name").isEmpty())
                categories.add(new Category(jCategory.optString("name"), jCategory.optString("label", null),
                        jCategory.optString("sortOrder", null), null));
        }

        String packageUrl = getPackageUrl(packageId);
        ArrayList<Sermon> sermons = new ArrayList<>();
        LinkedHashMap<Category, List<Sermon>> byCategory = new LinkedHashMap<>();
        for (Category category : categories)
            byCategory.put(category, new ArrayList<>());
        JSONArray jSermons = json.optJSONArray("sermons");
        for (int i = 0; jSermons != null && i < jSermons.length(); i++)
        {
            JSONObject jSermon = jSermons.optJSONObject(i);
            if (jSermon == null)
                continue;
            Sermon sermon = new Sermon();
            sermon.packageId = packageId;
            sermon.uuid = jSermon.optString("uuid", null);
            sermon.title = jSermon.optString("title", "");
            sermon.description = jSermon.optString("description", "");
            sermon.date = jSermon.optString("date", "");
            String playlist = jSermon.optString("playlist", null);
            try
            {
                sermon.playlistUrl = playlist == null ? null : new URL(new URL(packageUrl), playlist).toString();
            }
            catch (IOException e)
            {
                getLogger().warn("Bad playlist URL of sermon " + sermon.uuid + ": " + playlist);
            }
            JSONArray jSermonCategories = jSermon.optJSONArray("categories");
            for (int j = 0; jSermonCategories != null && j < jSermonCategories.length(); j++)
            {
                String name = jSermonCategories.optString(j);
                sermon.categories.add(name);
                Category key = new Category(name, null, null, null);
                if (!byCategory.containsKey(key))
                {
                    categories.add(key);
                    byCategory.put(key, new ArrayList<>());
                }
                byCategory.get(key).add(sermon);
            }
            sermons.add(sermon);
        }

        info.categories = categories.toArray(new Category[0]);
        info.sermons = Collections.unmodifiableList(sermons);
        synchronized (this)
        {
            categoriesByPackage.put(packageId, info.categories);
            sermonsByCategory.put(packageId, byCategory);
            sermonsByPackage.put(packageId, info.sermons);
        }
        return info;
    }

    /**
     * Downloads the sermon's playlist and adds it to the user's playlists under the sermon's uuid.
     */
    public Sermon downloadSermon(Sermon sermon) throws IOException
    {
        if (sermon.playlistUrl == null)
            throw new IOException("Sermon " + sermon.uuid + " has no playlist");
        Playlist playlist = new Playlist(downloadText(sermon.playlistUrl));
        playlist.uuid = sermon.uuid;
        if (playlist.name == null || playlist.name.isEmpty())
            playlist.name = sermon.title;
        playlist.setFilename(null);
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        userContentManager.addPlaylist(playlist, false);
        return sermon;
    }
}
