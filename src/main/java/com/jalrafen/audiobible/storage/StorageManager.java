/*
 * Finds the app's usable storage directories, picks the current one from the "storageLocation"
 * entry of the "user_settings" preferences, and resolves app-relative paths against it.
 * initializeStorage runs detection first, then listens for preference changes that switch the
 * current location. It also listens for media removal, eject and unmount broadcasts that affect
 * that location, asking the user once to restart. shutdown removes those registrations and clears
 * the lists, after which isInitialized reports false. resolvePath and the space queries detect
 * locations themselves when no current location is set.
 */
package com.jalrafen.audiobible.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.DialogOkListener;

public class StorageManager implements IManager
{
    public final Logger logger = LoggerFactory.getLogger(StorageManager.class);
    /**
     * Detected locations; null before initialization and after shutdown, and non-empty once
     * detection has run, which is what isInitialized tests.
     */
    public ArrayList<StorageLocation> locations;
    /**
     * The same list as locations, under the name Feedback reads.
     */
    public ArrayList<StorageLocation> availableLocations;
    /**
     * The selected entry; resolvePath and the space queries build every path from its path.
     */
    public StorageLocation currentLocation;
    public BibleApplication application;
    /**
     * True between initializeStorage and shutdown; it keeps shutdown from unregistering the
     * listener and receiver twice.
     */
    public boolean listening;
    /**
     * Switches currentLocation when "storageLocation" changes to the path of a detected location.
     * A path matching no detected location, or matching the current one, changes nothing.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key != null && key.equals("storageLocation")) {
                if(currentLocation != null && locations != null) {
                    StorageLocation newLocation = null;
                    // Defaulting to the current path means a removed preference leaves the
                    // location unchanged.
                    final String newLocationPath = sharedPreferences.getString(key, currentLocation.path);
                    for(StorageLocation loc : locations) {
                        if(loc.path.equals(newLocationPath)) {
                            newLocation = loc;
                            break;
                        }
                    }

                    if(newLocation != null && newLocation != currentLocation) {
                        currentLocation = newLocation;
                        logger.info("Current storage location changed to {}.", currentLocation);
                    }
                }
            }
        }
    };

    /**
     * Reacts to media broadcasts for the volume holding the current location by asking the user to
     * restart.
     */
    public final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Uri uri = intent.getData();
            if(uri != null && currentLocation != null) {
                final String mediaPath = uri.toString().replace("file://","");
                if(currentLocation.path.startsWith(mediaPath)) {
                    logger.warn("Received notification ({}) for {}.", intent.getAction(), currentLocation);

                    // Ask the user once to restart, on top of the most recent activity.
                    final BibleApplication app = BibleApplication.instance;
                    final ArrayList<?> activities = app.activityStack;
                    // With no activity to host the dialog, nothing is shown and the flag stays
                    // false, so a later broadcast can still prompt.
                    if(!app.restartPromptShown && !activities.isEmpty()) {
                        final Activity activity = (Activity) activities.get(activities.size() - 1);
                        // The dialog is not cancelable, so the restart button is the only way to
                        // dismiss it.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.storage_unavailable_prompt_title)
                                .setMessage(R.string.storage_unavailable_prompt_message)
                                .setPositiveButton(R.string.restart, new DialogOkListener(app, (byte) 0))
                                .setCancelable(false)
                                .show();
                        app.restartPromptShown = true;
                    }
                }
            }
        }
    };


    /**
     * Locations are detected before the listeners are registered, so both find currentLocation
     * already set.
     */
    public final void initializeStorage() {
        logger.info("Initializing StorageManager");

        detectStorageLocations();

        final SharedPreferences sp = BibleApplication.getAppContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(preferenceListener);

        final IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media intents carry a file: URI, and a filter without this data scheme would not match
        // them.
        mediaFilter.addDataScheme("file");
        application = BibleApplication.instance;
        // Exported so that broadcasts sent by the system reach the receiver.
        ContextCompat.registerReceiver(application, mediaReceiver, mediaFilter, null, null, ContextCompat.RECEIVER_EXPORTED);
        listening = true;
    }

    @Override
    public final void postInitialize() { }

    @Override
    public final void shutdown() {
        // Does nothing before initialization. Unregister errors are logged, and the state is
        // cleared regardless.
        if(isInitialized()) {
            if(listening) {
                listening = false;

                try {
                    final SharedPreferences sp = BibleApplication.getAppContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
                    sp.unregisterOnSharedPreferenceChangeListener(preferenceListener);

                    final Context receiverContext = application;
                    if (receiverContext != null) {
                        receiverContext.unregisterReceiver(mediaReceiver);
                        application = null;
                    }
                } catch(Exception e) {
                    final String msg = "Error in unregisterListeners() : " + e.getLocalizedMessage();
                    logger.error(msg, e);
                }
            }

            // Clearing locations makes isInitialized false again, so a repeated shutdown does
            // nothing.
            locations = null;
            availableLocations = null;
            currentLocation = null;
        }
    }

    @Override
    public final boolean isInitialized() {
        return locations != null && !locations.isEmpty();
    }

    @Override
    public final void doUpdate() {
        // Delete the contents of the cache directory.
        final String cacheDirectory = getCacheDirPath();
        // This is the app context's cache directory, not one under the selected storage location.
        for(String path : FileUtils.listPaths(cacheDirectory)) {
            FileUtils.deletePath(path);
        }
    }

    /**
     * Rebuilds locations from the app-specific directory on each mounted volume and matches the
     * stored preference against them. When nothing matches and no location is set, it falls back
     * to the first entry and saves that choice.
     */
    public final void detectStorageLocations() {
        final SharedPreferences sp = BibleApplication.getAppContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        final String storedLocation = sp.getString("storageLocation", null);
        final Context context = BibleApplication.getAppContext();
        final ArrayList<StorageLocation> locations = new ArrayList<>();

        final File[] dirs = context.getExternalFilesDirs(null);
        int i = 0;
        for (File dir : dirs) {
            // getExternalFilesDirs can return null entries for unavailable volumes; those and
            // unmounted volumes are skipped.
            if(dir != null && Environment.getExternalStorageState(dir).equals(Environment.MEDIA_MOUNTED)) {
                // i counts kept directories, so the first mounted one is INTERNAL and later ones
                // are EXTERNAL; for example, [mounted, null, mounted] gives INTERNAL then
                // EXTERNAL.
                locations.add(new StorageLocation(dir.getAbsolutePath(), (i == 0) ? StorageLocation.Type.INTERNAL : StorageLocation.Type.EXTERNAL));
                i++;
            }
        }

        if(locations.isEmpty()) {
            // With no mounted volume, the app's private files directory is used, so the list is
            // never empty.
            locations.add(new StorageLocation(context.getFilesDir().getAbsolutePath(), StorageLocation.Type.INTERNAL));
        }

        this.locations = locations;
        this.availableLocations = locations;

        // Build string listing available locations to send to log in a single call.
        final StringBuilder builder = new StringBuilder("Available storage locations:");
        if(this.locations != null) {
            for (StorageLocation loc : this.locations) {
                builder.append("\n");
                builder.append(loc);

                if(loc.path.equals(storedLocation)) {
                    currentLocation = loc;
                }
            }
        }

        logger.info(builder.toString());
        if(currentLocation != null) {
            logger.info("Current storage location set to {}.", currentLocation);
        } else {
            logger.warn("Current storage location not set or not available, setting to {}.", StorageLocation.Type.INTERNAL);
            // Persisting the fallback lets the next detection find it as the stored location.
            currentLocation = this.locations.get(0);
            sp.edit().putString("storageLocation", currentLocation.path).apply();
        }
    }

    public static String getCacheDirPath() {
        return BibleApplication.getAppContext().getCacheDir().getAbsolutePath();
    }

    /**
     * Reads "selectedMountPoint" from the "<package>_preferences" file, not from "user_settings".
     * It joins the mount point, package name and localPath through FileUtils.resolvePath, and
     * returns null when no mount point was saved.
     */
    public static String resolveSelectedMountPath(String localPath) {
        String selectedMountPath = null;
        final Context context = BibleApplication.getAppContext();
        final SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        final String selectedMountPoint = sp.getString("selectedMountPoint", null);

        if(selectedMountPoint != null) {
            selectedMountPath = FileUtils.resolvePath(selectedMountPoint, BibleApplication.getAppContext().getPackageName());
            selectedMountPath = FileUtils.resolvePath(selectedMountPath, localPath);
        }

        return selectedMountPath;
    }

    public final String resolvePath(String localPath) {
        // Detection runs here when needed, so a call made before initializeStorage still gets a
        // location.
        if(currentLocation == null) {
            detectStorageLocations();
        }

        return FileUtils.resolvePath(currentLocation.path, localPath);
    }

    public final long getFreeSpace() {
        // Free bytes on the filesystem holding the current location's root; File.getFreeSpace
        // returns 0 if that path does not exist.
        final File storagePath = new File(resolvePath("/"));
        return storagePath.getFreeSpace();
    }

    /**
     * Path of localPath under the mount point chosen by earlier versions, or null when none was
     * chosen; callers import their old files from there.
     */
    public final String getLegacyAbsolutePath(String localPath) {
        return resolveSelectedMountPath(localPath);
    }

    public final long getAvailableSpace() {
        return getFreeSpace();
    }
}
