/*
 * Produces a plain-text diagnostics report and carries one user feedback message with an optional
 * zipped log attachment. The static buildDiagnostics reads state from UserSettings, the managers,
 * billing and messaging, and it appends sections for configuration, device and storage, owned
 * items and messaging. An instance holds email, notes and attachmentPath: createLogArchive fills
 * attachmentPath, hasAttachment confirms that the file exists, and toJson sends only email and
 * notes.
 */
package com.jalrafen.audiobible.login;

import android.os.Build;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.MessageTopics;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.messaging.MessagingManagerHelper;
import com.jalrafen.audiobible.storage.StorageLocation;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback {
    public static String buildDiagnostics() {
        StringBuilder builder = new StringBuilder();

        builder.append("************ App Config ************\n");
        Library library = Managers.get(Library.class);
        Bible currentBible = library.currentBible;
        builder.append("CurrentBible: " + currentBible.name + " [" + currentBible.version + "]\n");
        int playerMode = UserSettings.getInt("currentPlaybackState");
        // Mode 0 is normal playback, 1 is playlist and 2 is range; any other value is reported as
        // unknown.
        if (playerMode == 0) {
            builder.append("PlayerMode: Normal\n");
            BiblePosition current = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
            // Normal mode requires a stored position; if none is stored, a NullPointerException is
            // thrown here.
            Objects.requireNonNull(current);
            Book book = currentBible.getBook(current);
            // Chapter and verse are stored zero-based and printed one-based, so chapter 2 with
            // verse 0 prints as 3:1.
            builder.append("CurrentBiblePosition: " + book.name + " " + (current.chapter + 1) + ":"
                    + (current.verse + 1) + "\n");
        } else if (playerMode == 1) {
            builder.append("PlayerMode: Playlist\n");
            String playlistId = UserSettings.getString("currentPlaylist");
            Playlist playlist = Managers.get(UserContentManager.class)
                    .getPlaylist(playlistId);
            if (playlist != null) {
                // The section and item indexes are stored under keys built from the playlist id,
                // so an id of abc reads abc_section and abc_item.
                int playlistSection = UserSettings.getInt(playlistId + "_section");
                int playlistIndex = UserSettings.getInt(playlistId + "_item");
                builder.append("Playlist: " + playlist.name
                        + "\nPlaylistSection: " + (playlistSection + 1)
                        + "\nPlaylistVerseIndex: " + (playlistIndex + 1) + "\n");
            } else {
                builder.append("Invalid playlist\n");
            }
        } else if (playerMode == 2) {
            builder.append("PlayerMode: Range\n");
            BiblePosition[] range = UserSettings.getObject("currentRange", BiblePosition[].class);
            // A valid range holds exactly two positions, start and end; the book name comes from
            // the start only, and range[range.length - 1] is the end.
            if (range != null && range.length == 2) {
                int verseIndex = UserSettings.getInt("currentRangeIndex");
                Book book = currentBible.getBook(range[0]);
                builder.append("Range: " + book.name + " " + (range[0].chapter + 1) + ":"
                        + (range[0].verse + 1)
                        + "  to  " + (range[range.length - 1].chapter + 1) + ":"
                        + (range[range.length - 1].verse + 1)
                        + "\nCurrentVerseIndex: " + (verseIndex + 1) + "\n");
            } else {
                builder.append("Range: Invalid\n");
            }
        } else {
            builder.append("PlayerMode: Unknown\n");
        }
        String orgName = OrganizationSettings.Companion.getOrgSetting("OrgSettingsOrgName");
        builder.append("OrgAssociation: " + orgName + "\n");
        builder.append("AutoDownload: "
                + (UserSettings.getBoolean("autoDownload") ? "YES" : "NO") + "\n");
        builder.append("PlayChapterIntros: "
                + (UserSettings.getBoolean("playChapterExtras") ? "YES" : "NO") + "\n");
        builder.append("PlaylistEndRepeat: "
                + (UserSettings.getBoolean("repeatPlaylists") ? "YES" : "NO") + "\n");
        builder.append("PlaylistSectionPrompt: "
                + (UserSettings.getBoolean("repeatPlaylists") ? "YES" : "NO") + "\n");
        builder.append("HighQualityAudio: "
                + (UserSettings.getBoolean("useHighQualityAudio") ? "YES" : "NO") + "\n");
        builder.append("AudioFormat: " + UserSettings.getString("audioFormat") + "\n");
        builder.append("MultiColumn: "
                + (UserSettings.getBoolean("multicolumn") ? "YES" : "NO") + "\n");
        builder.append("Font: " + UserSettings.getString("font") + "\n");
        builder.append("FontSize: " + UserSettings.getInt("fontSize") + "\n");
        builder.append("KeepScreenOn: "
                + (UserSettings.getBoolean("disableAutoScreenLock") ? "YES" : "NO") + "\n");
        LoginManager loginManager = Managers.get(LoginManager.class);
        builder.append("UserLoggedIn: " + (loginManager.isLoggedIn() ? "YES" : "NO") + "\n");
        builder.append("CompatVideoPlayback: "
                + (UserSettings.getBoolean("useCompatVideoPlayback") ? "YES" : "NO") + "\n");
        builder.append("SyncEnabled: "
                + (UserSettings.getBoolean("contentSyncEnabled") ? "YES" : "NO") + "\n");
        long lastSync = UserSettings.getLong("lastSyncTime");
        // LastSync shows Never unless the stored time is above zero, in which case it is formatted
        // in the default locale's date and time style.
        String lastSyncDesc = "Never";
        // Everything from LastSync through the storage locations, the device section included, is
        // appended only when content sync is enabled.
        if (UserSettings.getBoolean("contentSyncEnabled")) {
            if (lastSync > 0) {
                final DateFormat formatter = DateFormat.getDateTimeInstance();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastSync);
                lastSyncDesc = formatter.format(calendar.getTime());
            }
            builder.append("LastSync: " + lastSyncDesc + "\n");
            builder.append("SyncPlaylists: "
                    + (UserSettings.getBoolean("contentSyncPlaylists") ? "YES" : "NO") + "\n");
            builder.append("SyncBookmarks: "
                    + (UserSettings.getBoolean("contentSyncBookmarks") ? "YES" : "NO") + "\n");
            builder.append("SyncNotes: "
                    + (UserSettings.getBoolean("contentSyncNotes") ? "YES" : "NO") + "\n");
            builder.append("SyncHighlights: "
                    + (UserSettings.getBoolean("contentSyncHighlights") ? "YES" : "NO") + "\n");
            builder.append("SyncReadingPosition: "
                    + (UserSettings.getBoolean("contentSyncReadingPosition") ? "YES" : "NO") + "\n");
            builder.append("SyncTags: "
                    + (UserSettings.getBoolean("contentSyncTags") ? "YES" : "NO") + "\n");
            builder.append("************ Device Info ************\n");
            builder.append("DeviceManufacture: " + Build.MANUFACTURER + "\n");
            builder.append("DeviceBrand: " + Build.BRAND + "\n");
            builder.append("Device: " + Build.DEVICE + "\n");
            builder.append("DeviceModel: " + Build.MODEL + "\n");
            builder.append("DeviceProduct: " + Build.PRODUCT + "\n");
            builder.append("DeviceBuildID: " + Build.ID + "\n");
            builder.append("DeviceBuildDisplay: " + Build.DISPLAY + "\n");
            builder.append("DeviceBoard: " + Build.BOARD + "\n");
            long available = Managers.get(StorageManager.class).getFreeSpace();
            // Free space is printed as a raw byte count.
            builder.append("AvailableSpaceBytes: " + available + "\n");
            StorageLocation currentLocation = Managers.get(StorageManager.class).currentLocation;
            if (currentLocation != null) {
                builder.append(String.format("CurrentStorageLocation: %s\n", currentLocation));
            }
            ArrayList<StorageLocation> locations = Managers.get(StorageManager.class).availableLocations;
            List<StorageLocation> availableLocations;
            // A null location list produces no AvailableStorageLocation lines.
            if (locations != null) {
                availableLocations = Collections.unmodifiableList(locations);
            } else {
                availableLocations = null;
            }
            if (availableLocations != null) {
                for (StorageLocation o : availableLocations) {
                    builder.append("AvailableStorageLocation: " + o.toString() + "\n");
                }
            }
        }
        BillingManager billingManager = BillingManager.getInstance();
        ArrayList<Product> rentals = new ArrayList<>();
        Map<String, Product> productMap = billingManager.getProductMap();
        // Refundable or purchased products are copied out while the map's lock is held, so the
        // formatting below runs outside the lock.
        synchronized (productMap) {
            // Prevent ConcurrentModificationException when iterating
            for (Product product : productMap.values()) {
                if (product.refundable || product.purchased) {
                    rentals.add(product);
                }
            }
        }
        builder.append("************ Owned Items ************\n");
        if (rentals.size() > 0) {
            for (Product rental : rentals) {
                // Subscriptions print their signature, the trial start time in the default
                // date-time style and the next purchase date; other items print their
                // developerPayload.
                if (rental.subscription) {
                    final String desc = rental.signature;
                    String start = "";
                    if (rental.subscription) {
                        Date date = new Date(rental.trialStartTime);
                        final DateFormat formatter = DateFormat.getDateTimeInstance();
                        start = formatter.format(date);
                    }
                    final String end = rental.getNextPurchaseDate();
                    builder.append("Item: " + rental.sku + "  :  " + desc + " :  Rented " + start + "   " + end + "\n");
                } else {
                    builder.append("Item: " + rental.sku + "  :  " + rental.developerPayload + "\n");
                }
            }
        } else {
            builder.append("nothing owned.\n");
        }
        // The messaging section needs both a MessagingManager instance and an available provider.
        if (MessagingManager.getInstance() != null) {
            if (MessagingManager.getInstance().isProviderAvailable()) {
                builder.append("************ Messaging Info ************\n");
                builder.append("DeviceARN: " + MessagingManager.getEndpointArn() + "\n");
                builder.append("DeviceToken: " + MessagingManager.getInstance().getProvider().getToken() + "\n");
                MessagingManagerHelper helper = MessagingManager.getInstance();
                MessageTopics messageTopics = helper.topics;
                // Topics are copied into a new list before the loop, so iteration runs over a
                // snapshot.
                ArrayList<MessageTopics.Topic> list = new ArrayList<>(messageTopics.topics);
                for (MessageTopics.Topic topic : list) {
                    builder.append("Topic: " + topic.arn + "     :   subscription arn: " + topic.subscriptionArn + "\n");
                }
            }
        }

        return builder.toString().toString();
    }

    /**
     * Set by createLogArchive to the zip's absolute path, and null until an archive has been made.
     */
    public String attachmentPath;
    public String email;
    public String notes;

    public final void createLogArchive(String[] logFiles) {
        // A null or empty array leaves attachmentPath unchanged.
        if (logFiles != null && logFiles.length > 0) {
            try {
                Locale current = Locale.US;
                // The archive goes in the app cache directory under a name that starts with
                // feedback_ plus the current millis, and createTempFile adds its own characters
                // before .zip.
                File tempFile =
                        File.createTempFile(
                                "feedback_" + System.currentTimeMillis(),
                                ".zip",
                                BibleApplication.getInstance().getCacheDir());
                FileUtils.zip(tempFile.getAbsolutePath(), logFiles);
                attachmentPath = tempFile.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean hasAttachment() {
        // Also checks that the file still exists on disk, so a cache file removed after archiving
        // counts as no attachment.
        return (attachmentPath != null && (new File(attachmentPath)).exists());
    }

    public final JSONObject toJson() {
        // Only email and notes go into the JSON; a null value leaves that key out, and a
        // JSONException makes the method return null.
        JSONObject result = new JSONObject();
        try {
            result.put("email", email);
            result.put("notes", notes);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
}
