/*
 * Implements FSMessageProvider with Amazon Device Messaging. The constructor fails unless the ADM
 * classes are present, and otherwise stores itself in the inherited _instance. _initialize then
 * checks the manifest, reads the optional API key, and either starts registration or reports the
 * existing registration id. Registration results and relayed messages arrive through
 * OnTokenUpdated, OnRegistrationError and onMessage, which pass them to the base class's notify
 * methods.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Context;
import android.content.res.AssetManager;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AmazonMessagingProvider extends FSMessageProvider {

    private boolean _bADMSupported;

    public AmazonMessagingProvider() throws MessageProviderException {
        try {
            // Loading the class by name detects whether the ADM library is present. A
            // ClassNotFoundException becomes a MessageProviderException, so no instance is created
            // without it.
            Class.forName("com.amazon.device.messaging.ADM");

            _bADMSupported = true;

            _instance = this;
        } catch (ClassNotFoundException e) {
            _bADMSupported = false;
            throw new MessageProviderException("ADM not supported on this device.", null);
        }
    }

    /**
     * Returns the first line of the api_key.txt asset, or null when the asset cannot be read or is
     * empty, and closes the reader whenever one was created. _initialize uses the key only to log
     * whether it was found.
     */
    private String getApiKey()
    {
        String apiKey = null;
        BufferedReader reader = null;

        try
        {
            Context context = FSMessageProvider.getContext();
            AssetManager assetManager = context.getAssets();
            InputStream inStream = assetManager.open("api_key.txt");
            reader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
            apiKey = reader.readLine();
        }
        catch (IOException e)
        {

            FSMessageProvider.getLogger().error("Unable to load api key.", e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (IOException e) {
                    FSMessageProvider.getLogger().error("Error closing api key file.", e);
                }
            }
        }
        return apiKey;
    }

    private boolean isADMSupported()
    {
        return _bADMSupported;
    }

    @Override
    public void OnRegistrationError(String string) {
        FSMessageProvider.getLogger().error("Device messaging token registration error : " + string);
    }

    @Override
    public void OnTokenUpdated(String token) {
        // Passes true here, while _initialize passes false for an id that already existed.
        notifyProviderDeviceTokenRefreshed(token, true);
    }

    @Override
    public boolean _initialize() {
        FSMessageProvider.getLogger().info("initializing");

        if (isADMSupported())
        {
            try {
                // Checks that the manifest declares ADM properly.
                ADMManifest.checkManifestAuthoredProperly(FSMessageProvider.getContext());

                String apiKey = getApiKey();

                FSMessageProvider.getLogger().info("Api key is " + (apiKey == null || apiKey.isEmpty() ? "NOT FOUND" : "FOUND"));

                ADM adm = new ADM(FSMessageProvider.getContext());

                // Checks whether ADM is supported on this device.
                if (adm.isSupported() == true) {
                    final String existingRegId = adm.getRegistrationId();

                    if (existingRegId == null) {
                        // Starts registration; onRegistered or onRegistrationError
                        // is invoked when the process completes.
                        adm.startRegister();
                    } else {
                        // Already registered: report the existing id to the provider.
                        FSMessageProvider.getLogger().info("ADM reg id: " + existingRegId);
                        notifyProviderDeviceTokenRefreshed(existingRegId, false);
                    }
                }
                else
                {
                    FSMessageProvider.getLogger().info("ADM not available on this device!");
                }
            }
            catch (Exception e)
            {
                // Failures in the manifest check, the key read or registration are only logged.
                // Initialization is still reported and true returned, so true means the ADM
                // classes are present, not that registration succeeded.
                FSMessageProvider.getLogger().error("initialization error", e);
            }

            notifyProviderInitialized();

            return true;
        }
        else
        {
            // ADM is not supported on this device
            notifyProviderError("Device messaging not supported.");
            FSMessageProvider.getLogger().error("Device messaging not supported.");

            return false;
        }
    }

    @Override
    public void applicationEnteredBackground() {

        FSMessageProvider.getLogger().info("applicationEnteredBackground");
    }

    @Override
    public void applicationEnteredForeground() {
        FSMessageProvider.getLogger().info("applicationEnteredForeground");
    }

    @Override
    public String getToken() {
        ADM adm = new ADM(FSMessageProvider.getContext());
        // Builds a new ADM object on each call. The result is null while the device has no
        // registration, the same case in which _initialize starts registering.
        return adm.getRegistrationId();
    }

    @Override
    public void shutdown() {
        FSMessageProvider.getLogger().info("shutdown");
    }

    @Override
    public void onMessage(Map<String, String> message)
    {
        // Messages relayed by ADMHelper.handleMessage reach the base class here.
        notifyProviderMessageReceived(message);
    }
}
