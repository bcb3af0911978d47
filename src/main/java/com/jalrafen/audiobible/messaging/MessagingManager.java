/*
 * Manages push messaging for the app. It decides whether the device supports Firebase or ADM
 * messaging and lazily builds a message provider whose class name comes from an app setting. It
 * registers the provider's token as an Amazon SNS platform endpoint, and keeps the endpoint ARN,
 * application ARN and token in the "sns_settings" preferences. initialize() needs a provider
 * before it adds the topic listener, creates the endpoint and subscribes to app and settings
 * events; postInitialize() then forces a topic check. Provider callbacks pass events to listeners
 * through the notifier, and a changed topic list subscribes the default topics for the device
 * language on worker threads.
 */
package com.jalrafen.audiobible.messaging;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.File;
import java.util.Locale;

import org.dortefen.lcmbible.R;

import unnamed.DeviceFlowConfigCallback;
import unnamed.EulaResultCallback;
import unnamed.ProviderErrorEvent;
import unnamed.TokenRefreshEvent;
import unnamed.TopicSubscribeTask;

/**
 * Singleton manager for the in app messaging service and topics.
 */
public class MessagingManager extends MessagingManagerHelper implements IManager {

    /**
     * Set only at the end of a successful initialize() and cleared by shutdown(), so a failed
     * initialize can be retried.
     */
    public volatile boolean initialized;
    /**
     * Created on first use by getProvider(); it stays null when messaging is unsupported, when no
     * provider class is configured or when provider setup throws.
     */
    public volatile FSMessageProvider provider;
    /**
     * Becomes true as soon as a provider object exists and is reset if its setup throws;
     * isProviderAvailable() reads it without building the provider.
     */
    public volatile boolean providerAvailable;
    /**
     * Registered with the application in initialize() and removed in shutdown().
     */
    public final BibleApplication.BibleApplicationEventSync appEventSync;
    public final UserSettings.Companion.UserSettingsEventSync settingsEventSync;
    /**
     * Tri-state cache: null means the platform has not been checked yet, after which it holds the
     * result of isMessagingSupported(); getProvider() forces it to false when provider setup
     * fails.
     */
    public volatile Boolean messagingSupported;
    /**
     * Guards SNS client creation and endpoint registration; createSnsEndpoint holds it while
     * calling getSnsClient(), which enters the same monitor again.
     */
    public final Object lock;
    public volatile AmazonSNSClient snsClient;
    /**
     * Created and registered only once and kept after shutdown(), so a later initialize() does not
     * register a second listener.
     */
    private localMessagingSync messagingSync;

    public static final int DEFAULT_CODE = 0;

    public MessagingManager()
    {
        // preferences is a static field of the helper, so this assignment also backs the static
        // getEndpointArn(); a manager must be constructed before that method is used.
        preferences = BibleApplication.getContext().getSharedPreferences("sns_settings", Context.MODE_PRIVATE);

        initialized = false;
        providerAvailable = false;
        messagingSupported = null;
        lock = new Object();
        snsClient = null;

        // load topics file
        topics = new MessageTopics();

        // The messaging directory is created before loading so the same "topics" path can be
        // rewritten when a newer list is downloaded.
        StorageManager sManager = Managers.get(StorageManager.class);
        String msgpath = sManager.resolvePath("messaging");
        new File(msgpath).mkdirs();
        topics.loadTopics(FileUtils.resolvePath(msgpath, "topics"));

        // application events
        appEventSync = new BibleApplication.BibleApplicationEventSync() {
            // Lets the provider react to the app going to the background, but only once a provider
            // exists.
            @Override
            public void onEnteredBackground() {
                // app is entering background
                if (isProviderAvailable())
                    getProvider().applicationEnteredBackground();
            }

            // Hands the foreground change to the provider and starts a topic check.
            @Override
            public void onEnteredForeground() {
                // app is entering foreground
                if (isProviderAvailable()) {
                    getProvider().applicationEnteredForeground();
                    // Passes false so the two-minute throttle in checkForNewTopics applies, and
                    // frequent foreground changes do not start repeated checks.
                    checkForNewTopics(false);
                }
            }
        };

        // User Setting events
        settingsEventSync = new UserSettings.Companion.UserSettingsEventSync() {
            // Forces a topic check so the list for the new language is fetched even inside the
            // throttle window.
            @Override
            public void onAppLanguageChanged(String newLanguage) {
                // language has changed, check for the topics of the new language
                if (isProviderAvailable()) {
                    // force the check for new topics
                    checkForNewTopics(true);
                }
            }
        };

    }

    /**
     * Resolves the shared instance through the Managers registry rather than holding a static
     * reference here.
     */
    public static MessagingManager getInstance() {
        return Managers.get(MessagingManager.class);
    }

    /**
     * The messaging manager has no periodic work.
     */
    @Override
    public void doUpdate() {

    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Static read of the stored ARN; it is null until createSnsEndpoint has registered an endpoint
     * and saved its ARN.
     */
    public static String getEndpointArn()
    {
        return preferences.getString(SNS_ENDPOINT_ARN_KEY, null);
    }

    /**
     * Synchronized on the manager so only one thread can create the provider.
     * isMessagingSupported() is synchronized on the same object, and re-entering that monitor is
     * allowed.
     */
    public synchronized FSMessageProvider getProvider()
    {
        if (provider == null && isMessagingSupported()) {

            try {
                // create message provider
                String className = AppSettings.Companion.getString("messaging_provider_class");
                // An empty "messaging_provider_class" setting leaves provider null without an
                // error, so every call reads the setting again.
                if (className.length() > 0) {
                    provider = FSMessageProvider.createProvider(className);
                    // The flag is set before the event sync is attached and initialize() runs; if
                    // either throws, the catch block clears it again.
                    providerAvailable = true;
                    provider.setEventSync(new ProviderEvents());
                    provider.initialize(BibleApplication.getContext());
                }

            } catch (Exception ex) {
                // After a failure messagingSupported is false, so later calls skip provider
                // creation instead of retrying.
                getLogger().error("getResourceProvider():", ex);
                provider = null;
                providerAvailable = false;
                messagingSupported = false;
            }
        }
        return provider;
    }

    /**
     * get the AmazonSNSClient client.
     *
     * @return the client, or null if it could not be created
     */
    public AmazonSNSClient getSnsClient() {
        // The client is built once and reused; if creation throws, the error is logged, null can
        // be returned and the next call tries again.
        synchronized (lock) {

            if (snsClient == null) {
                try {
                    // Initialize the Amazon Cognito credentials provider
                    String poolID = BibleApplication.getContext().getString(R.string.sns_identity_pool_id);
                    ClientConfiguration clientConfiguration = new ClientConfiguration();
                    // The 8000 ms connection and socket timeouts are shared by the identity client
                    // and the SNS client.
                    clientConfiguration.setConnectionTimeout(8000);
                    clientConfiguration.setSocketTimeout(8000);

                    // The identity service is reached at the "sns_identity_endpoint" setting.
                    AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), clientConfiguration);
                    identityClient.setRegion(Region.getRegion(Regions.US_EAST_1));
                    identityClient.setEndpoint(AppSettings.Companion.getString("sns_identity_endpoint"));
                    // The caching credentials provider takes its identity from the pool ID and the
                    // identity client built above; the SNS client below signs its requests with
                    // these credentials.
                    CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        BibleApplication.getContext(),
                        null, poolID, null, null, identityClient, null
                    );

                    snsClient = new AmazonSNSClient(credentialsProvider, clientConfiguration);
                    // SNS requests are signed for US_WEST_2, so the configured platform application
                    // ARN must belong to that region; they go to the "sns_endpoint" setting.
                    Region region = RegionUtils.getRegion(Regions.US_WEST_2.getName());
                    snsClient.setRegion(region);
                    snsClient.setEndpoint(AppSettings.Companion.getString("sns_endpoint"));

                } catch (Exception ex) {
                    getLogger().error("getSNSClient", ex);
                }
            }
            return snsClient;
        }
    }

    /**
     * Create an AWS SNS Endpoint based on provider Token
     *
     * @param forceUpdate Forces an update of the SNS endpoint
     */
    public void createSnsEndpoint(boolean forceUpdate) {
        // The whole registration runs under lock, so a token refresh cannot register an endpoint
        // at the same time as initialize().
        synchronized (lock) {
            getLogger().info("createSNSEndpoint called");

            if (isProviderAvailable()) {
                FSMessageProvider provider = getProvider();
                if (provider == null) {
                    getLogger().info("createSNSEndpoint : provider not available");
                    return;
                }

                // A null token means the provider has none yet; nothing is stored and a later call
                // or token refresh must try again.
                String token = provider.getToken();
                if (token == null) {
                    getLogger().info("createSNSEndpoint : token not available");
                    return;
                }

                // equalsIgnoreCase(null) is false, so on the first run creation is always forced.
                // The token is stored only once an endpoint has been registered for it.
                if (!token.equalsIgnoreCase(preferences.getString(SNS_DEVICE_TOKEN_KEY, null))) {
                    // force update for the new token
                    forceUpdate = true;
                }

                // platformApplicationArn comes from a string resource, while the ARN stored with
                // the last endpoint is compared with it below.
                String endPointArn = preferences.getString(SNS_ENDPOINT_ARN_KEY, null);
                String platformApplicationArn = BibleApplication.getContext().getString(R.string.sns_application_arn);

                // An empty sns_application_arn resource disables registration. Note that the new
                // token is not stored in this case.
                if (platformApplicationArn == null || platformApplicationArn.isEmpty()) {
                    getLogger().info("createSNSEndpoint - Platform ARN is not configured.");
                    return;
                }

                // the current endpointArn is only valid if it exists and the application arn hasn't changed
                boolean exists = platformApplicationArn.equalsIgnoreCase(preferences.getString(SNS_APPLICATION_ARN_KEY, null)) ? endPointArn != null : false;

                // Registration is skipped only when the stored endpoint is valid, no update was
                // requested and the token matches the stored token.
                if (!exists || forceUpdate) {
                    try {
                        // no endpoint so create one
                        if (!token.isEmpty()) {
                            CreatePlatformEndpointRequest cpe = new CreatePlatformEndpointRequest();
                            cpe.setToken(token);
                            cpe.setPlatformApplicationArn(platformApplicationArn);
                            AmazonSNSClient sns = getSnsClient();

                            if (sns != null) {
                                // A blocking network call on the calling thread, made while the
                                // lock is held.
                                CreatePlatformEndpointResult cpresult = sns.createPlatformEndpoint(cpe);
                                endPointArn = cpresult.getEndpointArn();
                                // The endpoint ARN is saved in its own edit, and the app ARN and
                                // token are saved only once SNS returned a non-empty ARN. A failed
                                // call therefore leaves the old token in place, and the next call
                                // forces creation again.
                                if (endPointArn != null && !endPointArn.isEmpty()) {

                                    preferences.edit()
                                            .putString(SNS_ENDPOINT_ARN_KEY, endPointArn)
                                            .apply();
                                    getLogger().info("SNS endpoint ARN: " + endPointArn);

                                    preferences.edit()
                                            .putString(SNS_APPLICATION_ARN_KEY, platformApplicationArn)
                                            .putString(SNS_DEVICE_TOKEN_KEY, token)
                                            .apply();
                                }
                            } else {
                                getLogger().error("createSNSEndpoint: snsClient is null");
                            }
                        } else {
                            getLogger().error("unable to create endpoint arn because there isn't a client token (id).");
                        }

                    } catch (Exception ex) {
                        getLogger().error("createSNSEndpoint", ex);
                    }
                }

                // getEndpointArn() reads preferences again; apply() updates the in-memory values
                // at once, so a newly saved ARN is already visible here.
                if (getEndpointArn() != null && !getEndpointArn().isEmpty()) {
                    // endpoint exists for this app token
                    getLogger().info("SNS Endpoint exists.");
                }
            }
        }
    }

    /**
     * Logs a warning on every call while no provider exists, so frequent callers add log lines.
     */
    public boolean isProviderAvailable() {
        if (!providerAvailable) {
            getLogger().warn("Messaging provider not available.");
        }

        return providerAvailable;
    }

    @Override
    public void postInitialize() {

        // Forced so the first check after startup ignores the two-minute throttle.
        checkForNewTopics(true);

    }

    public void initialize() {

        if (!initialized) {

            // make sure we can get a valid provider before
            // initializing other resources
            if (getProvider() != null) {

                // listen for messaging events
                if (messagingSync == null) {
                    // The topic listener is registered before the endpoint is created and before
                    // app events are subscribed.
                    messagingSync = new localMessagingSync();
                    addSync(messagingSync);
                }

                // create endpoint
                createSnsEndpoint(false);

                BibleApplication.addEventSync(appEventSync);

                // add to user settings
                UserSettings.addEventSync(settingsEventSync);

                initialized = true;
                getLogger().info("Message manager initialized.");
            }
        }
    }

    @Override
    public void shutdown() {
        // Both event listeners are removed first, so no background, foreground or language
        // callbacks reach the provider while it shuts down.
        BibleApplication.removeEventSync(appEventSync);

        // Remove setting events
        UserSettings.removeEventSync(settingsEventSync);

        if (isProviderAvailable())
            getProvider().shutdown();
        // provider is kept, so a later initialize() reuses the existing instance and its flag.
        initialized = false;
    }

    /**
     * Determine whether or not the current platform supports messaging
     *
     * @return true if the current platform supports messaging
     */
    public synchronized boolean isMessagingSupported() {

        // The platform check runs once; later calls return the cached result.
        if (messagingSupported == null) {
            // Firebase messaging is counted as supported only when Google Play services report
            // SUCCESS for the version the client library was built against.
            boolean firebaseSupported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BibleApplication.getContext(), GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS;
            boolean admSupported = false;

            if (!firebaseSupported)
            {
                getLogger().info("Firebase messaging not available, checking for ADM support."); // custom android
                try {
                    // ADM support is detected by whether the ADM class can be loaded; a
                    // ClassNotFoundException means it is absent.
                    Class.forName("com.amazon.device.messaging.ADM");
                    getLogger().info("ADM messaging supported.");
                    admSupported = true;
                } catch (ClassNotFoundException ex) {
                    // no ADM support
                }
            }
            else
            {
                getLogger().info("Firebase messaging supported.");
            }
            // Auto-unboxed on return, which is safe here because the field was just assigned.
            messagingSupported = firebaseSupported || admSupported;
            if (!messagingSupported)
                getLogger().error("No messaging support for this platform.");
        }
        return messagingSupported;
    }

    /**
     * Provider event handler
     */
    public class ProviderEvents extends FSMessageProvider.MessageProviderEvents {

        /**
         * Reports the new token to listeners, starts a background task on the manager and, when
         * the network is up, sends the token with the previous and current endpoint ARNs to the
         * server through LoginManager.
         */
        @Override
        public void onTokenRefreshed(String token, boolean refreshed) {
            getLogger().info("provider token refresh: " + token);
            ((MessagingManagerNotifier)getNotifier()).notifyEvent(new TokenRefreshEvent(refreshed, (byte) 1));

            // Read before the worker task is scheduled, so the server update also receives the ARN
            // that was stored before this refresh.
            final String prevEndpoint = getEndpointArn();

            // run on worker thread
            runWorker(new SyncTask(MessagingManager.this, refreshed, (byte) 0), false);

            // notify the server of the change
            LoginManager lm = LoginManager.getInstance();
            String endPointArn = getEndpointArn();

            ManagerHelper.Callback callback = new ManagerHelper.Callback() {
                @Override
                public void onError(int code, String message) {
                    getLogger().error("Error updating server with token: " + message);
                }

                @Override
                public void onComplete() {
                    getLogger().info("Server updated with token.");
                }
            };

            // Without a network connection the server update is skipped; nothing in this method
            // tries it again later.
            if (NetworkUtils.isNetworkAvailable()) {
                ManagerHelper.runWorker(new DeviceFlowConfigCallback(lm, token, endPointArn, prevEndpoint, callback, (byte) 1), false);
            }
        }

        /**
         * Passes provider initialization on to listeners as a notifier event with code 20.
         */
        @Override
        public void onInitialized() {
            getLogger().info("provider initialized");
            ((MessagingManagerNotifier)getNotifier()).notifyEvent(new EulaResultCallback((byte) 20));
        }

        /**
         * Forwards the provider's error message to listeners in a ProviderErrorEvent with code 4.
         */
        @Override
        public void onError(String message) {
            getLogger().warn("provider error: " + message);
            ((MessagingManagerNotifier)getNotifier()).notifyEvent(new ProviderErrorEvent(message, (byte) 4));
        }

        /**
         * Tells listeners a message arrived with an event carrying code 21; the message itself is
         * not passed on.
         */
        @Override
        public void onMessageReceived() {
            ((MessagingManagerNotifier)getNotifier()).notifyEvent(new EulaResultCallback((byte) 21));
        }
    }

    /**
     * Change in topics available.
     */
    public class localMessagingSync extends MessagingManagerEventSync
    {
        /**
         * Only logs the subscription; the local code value is not used.
         */
        @Override
        public void onTopicSubscribed(String topic) {
            int code = DEFAULT_CODE;
            getLogger().info("Notified of topic subscription: " + topic);

        }

        @Override
        public void onTopicUnsubscribed(String topic) {
            int code = DEFAULT_CODE;
            getLogger().info("Notified of topic unsubscribe " + topic);
        }

        /**
         * Called when listeners are told that the topic list changed; the topics field read here
         * may already hold the newly loaded list.
         */
        @Override
        public void onTopicsUpdated()
        {
            // we have new topics, subscribe to all the defaults
            for (MessageTopics.Topic topic : topics.topics) {

                // The try sits inside the loop, so a failure on one topic is logged and the
                // remaining topics are still checked.
                try {
                    // get the default language
                    Locale locale = Locale.getDefault();
                    // The device locale is normalized with LanguageUtils and compared exactly with
                    // each topic's languageTag.
                    String countryCode = LanguageUtils.Companion.normalizeLanguageTag(locale);
                    boolean sameLanguage = countryCode.equals(topic.languageTag);
                    // A topic is subscribed only when it has no subscription ARN yet, is on by
                    // default and matches the device language, so topics that are already
                    // subscribed are not subscribed again.
                    if (topic.subscriptionArn == null && topic.onByDefault && sameLanguage) {
                        int code = DEFAULT_CODE;
                        final String arn = topic.arn;

                        getLogger().info("Subscribing to new topic: " + topic.arn);

                        // run on worker thread
                        // subscribe topic
                        ManagerHelper.runWorker(new TopicSubscribeTask(MessagingManager.this, arn, (byte) 0), true);
                    }
                } catch (Exception ex) {
                    // The local code value is not used; only the logged exception matters.
                    int code = DEFAULT_CODE;
                    getLogger().error("onMessagingTopicsUpdated: Error subscribing to a topic by default", ex);
                }
            }
        }

    }
}
