/*
 * Connects a resource screen to login, billing and resource-manager events and to the audio
 * service, forwarding every change to a single IResourceUpdater. The constructor creates an
 * AudioServiceHelper on the "resourceAudio" layer, tries to register the three listeners and asks
 * billing to refresh prices. connect retries registration and binds the audio service, whose
 * onConnected reports readiness; disconnect removes the listeners and unbinds. openResource
 * dispatches by resource type to audio playback, the media player activity or an external eBook
 * reader, and startDownload shows a progress dialog around a download task. Audio events on the
 * resourceAudio layer save playback positions in UserSettings, which playAudio reads back to
 * resume.
 */
package com.jalrafen.audiobible.data.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.databinding.LoadingDialogBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.CancelClickListener;
import unnamed.DialogClickListener;
import unnamed.DialogOkListener;

public class ResourceActivityHelper implements AudioServiceHelper.IAudioServiceHelper {

    /**
     * Registration can leave registered false when any manager singleton is still null; connect
     * calls registerListeners again so the listeners are attached later.
     */
    public ResourceActivityHelper(IResourceUpdater updater, Context context) {
        super();
        this.updater = updater;
        this.context = context;
        // The layer name here is the one onAudioEvent filters on, so both must change together.
        this.audioHelper = new AudioServiceHelper(this, "resourceAudio");
        // Both helper fields hold the same instance.
        this.audioServiceHelper = this.audioHelper;

        registerListeners();

        // refresh billing prices
        BillingManager bm = BillingManager.getInstance();
        // Skipped when the billing manager does not exist yet; no retry happens for the price
        // refresh.
        if (bm != null) {
            bm.refreshPrices(false);
        }
    }

    /**
     * Registration is a no-op once registered is true; binding passes this as the callback, so
     * onConnected and onAudioEvent arrive here, and nothing is bound when context is null.
     */
    public final void connect() {
        registerListeners();
        Context context = this.context;
        if (context != null) {
            AudioServiceHelper helper = this.audioHelper;
            if (helper != null) {
                helper.connect(context, this);
            }
        }
    }

    @Override
    public final void onConnected() {
        // notify the updater that the service is connected
        IResourceUpdater updater = this.updater;
        // The updater may be null, so every forwarding path checks it first.
        if (updater != null) {
            updater.onServiceReady();
        }
    }

    /**
     * Stops listening for events and disconnects the audio helper.
     */
    public final void disconnect() {
        // Each manager is looked up again, and one that is null now is skipped without affecting
        // the others.
        ManagerHelper bobj = LoginManager.getInstance();
        if (bobj != null) {
            bobj.removeSync(loginListener);
        }
        ManagerHelper bom = BillingManager.getInstance();
        if (bom != null) {
            bom.removeSync(billingListener);
        }
        ManagerHelper rm = ResourceManager.getInstance();
        if (rm != null) {
            rm.removeSync(resourceListener);
        }
        // Cleared so that a later connect registers all three listeners again.
        registered = false;

        // clean up the audio helper
        AudioServiceHelper helper = this.audioHelper;
        if (helper != null) {
            Context context = this.context;
            if (context != null) {
                helper.disconnect(context);
            }
        }
    }

    public final IResourceUpdater updater;
    public final Context context;

    /**
     * Created lazily on the first refreshItems call and reused afterwards.
     */
    public Logger logger;

    public final AudioServiceHelper audioHelper;
    public final AudioServiceHelper audioServiceHelper;

    /**
     * Manages opening and viewing content for the library activity, as well as the audio
     * output and the events of the audio service.
     */

    /**
     * Refreshes the items when a user logs in.
     */
    public final LoginManagerHelper.LoginEventSync loginListener = new LoginManagerHelper.LoginEventSync() {
        // A login changes which items the user owns, so the list is refreshed.
        @Override
        public void onLogin() {
            ResourceActivityHelper.this.refreshItems("UserloggedInNotification");
        }
    };

    /**
     * Refreshes the items on billing events.
     */
    public final BillingManager.BillingManagerEventSync billingListener = new BillingManager.BillingManagerEventSync() {
        @Override
        public void onProductPurchased(Product product, String order) {
            ResourceActivityHelper.this.refreshItems("BillingProductPurchasedNotification");
        }

        @Override
        public void onPurchaseCanceled(Product product, String order) {
            ResourceActivityHelper.this.refreshItems("BillingProductRestoredNotification");
        }

        @Override
        public void onPricesUpdated() {
            ResourceActivityHelper.this.refreshItems("BillingPricesUpdated");
        }

        @Override
        public void onLoginChanged() {
            ResourceActivityHelper.this.refreshItems("BillingPurchasesReset");
        }
    };

    /**
     * Notifies the updater when the resources change.
     */
    public final ResourceManager.ResourceManagerEventSync resourceListener = new ResourceManager.ResourceManagerEventSync() {
        @Override
        public void onResourcesChanged() {
            IResourceUpdater updater = ResourceActivityHelper.this.updater;
            // Resource changes go to onResourcesUpdated, separate from the item refreshes
            // triggered by login and billing.
            if (updater != null) {
                updater.onResourcesUpdated();
            }
        }
    };

    /**
     * Registers the listeners once, when all managers are available.
     */
    public final void registerListeners() {
        // All-or-nothing: the three listeners are added only when all three managers exist, so a
        // partial registration never happens and registered stays false for a later retry.
        if (!registered) {
            ManagerHelper bobj = LoginManager.getInstance();
            ManagerHelper bom = BillingManager.getInstance();
            ManagerHelper rm = ResourceManager.getInstance();
            if (bobj != null && bom != null && rm != null) {
                bobj.addSync(loginListener);
                bom.addSync(billingListener);
                rm.addSync(resourceListener);
                registered = true;
            }
        }
    }

    public boolean registered;

    /**
     * The reason does not change behaviour; it is logged before onItemsChanged is called.
     */
    public final void refreshItems(String reason) {
        Logger logger = this.logger;
        if (logger == null) {
            logger = LoggerFactory.getLogger(this.getClass());
            this.logger = logger;
        }
        logger.info("updating items: " + reason);
        // notify the listeners
        IResourceUpdater updater = this.updater;
        if (updater != null) {
            updater.onItemsChanged();
        }
    }

    /**
     * Switching on a string throws NullPointerException when resource.type is null, and types
     * other than Audio, Video and eBook do nothing.
     */
    public final void openResource(ExternalResource resource, Product product, Activity activity) {
        String type = resource.type;
        switch (type) {
            case "Audio":
                /*
                  Just play the audio. Download was handled elsewhere.
                 */
                this.playAudio(resource);
                break;
            case "Video":
                /*
                  A link with a content type is resolved through the resource manager first,
                  otherwise the link is played directly.
                 */
                ExternalResource.ContentLink link = resource.downloadLink;
                // downloadLink must be non-null here; an empty content type means the resolved URL
                // is played directly without going through the resource manager.
                if (link.getContentType().length() > 0)
                {
                    ResourceManager rm = ResourceManager.getInstance();
                    // On success the local URL from the manager opens the media player; on error
                    // an alert shows the manager's message.
                    rm.downloadResource(product, resource, new ManagerHelper.CallbackUIWithResult<String>() {
                        @Override
                        public void onSuccess(String localUrl)
                        {
                            ResourceActivityHelper.startMediaPlayer(localUrl, resource, product, activity);
                        }

                        @Override
                        public void onError(int code, String message)
                        {
                            new AlertDialog.Builder(activity)
                                    .setTitle(activity.getString(R.string.error_downloading_bible))
                                    .setMessage(message)
                                    .setIcon(R.drawable.ic_dialog_alert)
                                    .setPositiveButton(activity.getString(R.string.ok), null)
                                    .show();
                        }
                    });
                }
                else
                {
                    this.startMediaPlayer(link.resolveUrl(), resource, product, activity);
                }
                break;
            case "eBook":
                link = resource.downloadLink;
                // Without a link or a resolved path the eBook case does nothing.
                if (link != null && link.resolveUrl() != null)
                {
                    try
                    {
                        // just open the document with an external reader
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Context context = BibleApplication.applicationContext();
                        String packageName = context.getPackageName();
                        // The resolved URL is treated as a local file path, and the authority is
                        // the package name plus ".fileprovider", which must match the provider
                        // declared in the manifest or getUriForFile throws.
                        Uri uri = FileProvider.getUriForFile(this.context, packageName + ".fileprovider", new File(link.resolveUrl()));
                        // The MIME type for the reader comes from the link's label.
                        intent.setDataAndType(uri, resource.downloadLink.label);
                        // Without this grant the chosen reader could not open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(intent, "Choose an eBook reader..."));
                        // Logged only when startActivity did not throw.
                        AnalyticsTracker.getInstance().logEvent(0L, "media", "read", resource.name);
                    }
                    catch(Exception e)
                    {
                        // reader not present -offer to install
                        AlertDialog alert = new AlertDialog.Builder(activity).setTitle("eBook reader not found")
                                .setMessage("You need to install an eBook reader (like FBReader) to view this content.\nWould you like to install a reader now?")
                                .setPositiveButton("Yes", new DialogOkListener(activity, (byte) 5))
                                .setNegativeButton("No", null)
                                .create();
                        alert.show();
                    }
                }
                break;
        }
    }

    /**
     * displayDate is sent as the start time key and the title is the resource name; rentalId is
     * added only for subscription products, and the placeholder image comes from the trimmed
     * preview link path.
     */
    public static void startMediaPlayer(String videoUrl, ExternalResource resource, Product product, Activity activity)
    {
        Intent intent = new Intent(activity, MediaPlayerActivity.class);
        intent.putExtra("videoURL", videoUrl);
        intent.putExtra("startTimeKey", resource.displayDate);
        intent.putExtra("mediaTitle", resource.name);
        if(product.subscription)
        {
            intent.putExtra("rentalId", product.signature);
        }
        ExternalResource.ContentLink link = resource.previewLink;
        if (link != null)
        {
            intent.putExtra("placeHolderImageURL", link.path.trim());
        }
        activity.startActivity(intent);
        AnalyticsTracker.getInstance().logEvent(0L, "media", "stream", resource.name);
    }

    /**
     * Pauses whatever the service is playing, loads the resource and resumes from its saved
     * position; nothing happens without a helper.
     */
    public final void playAudio(ExternalResource resource) {
        AudioServiceHelper helper = this.audioHelper;
        if (helper != null) {
            // pause other audio
            boolean playing;
            // An unbound service counts as not playing, so no pause is attempted.
            AudioService svc = helper.service;
            if (svc != null) {
                playing = svc.isPlayerPlaying();
            } else {
                playing = false;
            }
            if (playing) {
                svc = helper.service;
                if (svc != null) {
                    svc.pausePlayback(true);
                }
            }

            // prepare settings for loading
            String audioKey = resource.id + "_" + resource.displayDate;
            String audioTitle = resource.name;
            String audioSource = resource.downloadLink.resolveUrl();
            // Passes displayDate, the same value isAudioPlaying hands to isPlayingSource, so the
            // two must stay in sync.
            String packageName = resource.displayDate;

            // When load returns false, nothing is played or logged.
            boolean success = helper.load(audioSource, packageName, audioKey, "media player", audioTitle, null, true);

            // if successful, play
            if (success) {
                // Defaults to 0 for a resource never played; onAudioEvent writes positions under
                // the event's mediaKey, so resuming works when the service reports this key.
                int position = UserSettings.getInt(audioKey, 0);
                String audioTitle2 = resource.name;
                svc = helper.service;
                if (svc != null) {
                    // Plays with the source, key and category held by the helper rather than the
                    // local strings.
                    svc.play(position, audioTitle2, helper.mediaSource, helper.mediaKey, helper.mediaCategory);
                }

                AnalyticsTracker.getInstance().logEvent(0L, "media", "play", resource.name);
            }
        }
    }

    public final void confirmDelete(final ExternalResource resource, final Activity context) {
        // The Delete button hands this helper and the resource to DialogClickListener, while
        // Cancel only closes the dialog.
        AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle("Delete Item")
                .setMessage("Do you to want delete " + resource.name + "?")
                .setPositiveButton("Delete", new DialogClickListener(this, resource, (byte) 11))
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show();
    }

    /**
     * Shows a non-cancelable progress dialog that only onSuccess or onError dismisses; checks the
     * network first, then storage, before running the download task.
     */
    public final void startDownload(final ExternalResource resource, final Activity context) {
        LoadingDialogBinding binding = LoadingDialogBinding.inflate(context.getLayoutInflater());
        binding.titleView.setVisibility(View.GONE);
        binding.progressBar.setIndeterminate(false);
        binding.progressBar.setMax(100);
        binding.messageView.setText("Preparing download.");

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setView(binding.rootLayout)
                .create();

        dialog.show();

        final Activity activity = context;

        // Fetched through Managers.get, unlike the getInstance lookups elsewhere, and used for
        // both the task and error posting.
        ResourceManager rm = Managers.get(ResourceManager.class);
        ManagerHelper.CallbackUIWithProgressAndResult<ExternalResource> callback = new ManagerHelper.CallbackUIWithProgressAndResult<ExternalResource>() {
            @Override
            public void onStart(Object obj) {
                binding.messageView.setText(activity.getString(R.string.downloading_bible_message_format, resource.name));
            }

            @Override
            public void onProgress(Object obj, float f) {
                // Progress is truncated to an int on a 0–100 bar, e.g. 57.9 shows as 57.
                binding.progressBar.setProgress((int) f);
            }

            @Override
            public void onSuccess(ExternalResource resource) {
                // The dialog closes before the updater hears of the download, so the screen can
                // refresh underneath.
                dialog.dismiss();
                IResourceUpdater updater = ResourceActivityHelper.this.updater;
                if (updater != null) {
                    updater.onResourceDownloaded(resource);
                }
            }

            @Override
            public void onError(int code, String message) {
                dialog.dismiss();
                // The OK button passes the error code and message to CancelClickListener along
                // with this helper and the resource.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.error_downloading_bible))
                        .setMessage(message)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton(activity.getString(R.string.ok), new CancelClickListener(ResourceActivityHelper.this, resource, code, message))
                        .show();
            }
        };

        // download only with a network and enough free storage
        if (NetworkUtils.isNetworkAvailable()) {
            // Space must be strictly greater than downloadLink.kind; equal values fall through to
            // the storage error.
            if (Managers.get(StorageManager.class).getAvailableSpace() > resource.downloadLink.kind) {
                // Returns at once, so the error posts below run only when a check fails.
                ManagerHelper.execute(new DownloadResourceTask(rm, resource, callback), false);
                return;
            }
            // Code 10 reports low storage and 1000 a missing network; both go through postError so
            // onError dismisses the dialog and shows the alert.
            rm.postError(callback, 10, BibleApplication.applicationContext().getString(R.string.not_enough_storage_space_to_download));
            return;
        }
        rm.postError(callback, 1000, BibleApplication.applicationContext().getString(R.string.network_not_available));
    }


    public final boolean isAudioPlaying(ExternalResource resource) {
        AudioServiceHelper helper = this.audioHelper;
        if (helper != null) {
            // Matches on displayDate, the value playAudio passes to load; false when there is no
            // helper.
            return helper.isPlayingSource(resource.displayDate);
        }
            return false;
    }

    @Override
    public final void onAudioEvent(String action, String layer, int position, String title, String subtitle, String mediaKey) {
        IResourceUpdater updater = this.updater;
        if (updater != null) {
            if (layer.equalsIgnoreCase("resourceAudio") && mediaKey != null && mediaKey.length() > 0) {
                if (action.equalsIgnoreCase("audioPause") || action.equalsIgnoreCase("audioPaused") || action.equalsIgnoreCase("audioStop") || action.equalsIgnoreCase("audioStopping") || action.equalsIgnoreCase("audioFinished")) {
                    if (action.equalsIgnoreCase("audioFinished")) {
                        UserSettings.setInt(mediaKey, 0);
                    } else {
                        UserSettings.setInt(mediaKey, position);
                    }
                }
            }
            // Called for every audio event, whatever its layer or action.
            updater.onAudioStateChanged();
        }
    }


    // --- store area: names the resource store screens call ---
    public final void start() { connect(); }

    /**
     * Besides removing the listeners, this also unbinds the audio service.
     */
    public final void unregisterListeners() { disconnect(); }

    /**
     * Same as unregisterListeners.
     */
    public final void stop() { disconnect(); }

    /**
     * Delegates to isAudioPlaying, so it matches on displayDate.
     */
    public final boolean isPlaying(ExternalResource resource) { return isAudioPlaying(resource); }
}
