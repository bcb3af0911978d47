/*
 * Holds a user's EULA response, stores it as JSON in secure storage, and sends it to the login
 * server once. The activity result contract opens the identity server's EULA page in a web
 * activity, then turns the redirect URL's query into a new EulaInfo stored under the shared key.
 * Later, pushEulaResponseToServer reads that entry back and skips it when it is already synced or
 * its id is empty. Otherwise it runs a send task whose EulaPushCallback marks the info synced and
 * rewrites it.
 */
package com.jalrafen.audiobible.login.identity

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.UserNotLoggedInException
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.network.CryptoSupport
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.net.URI
import java.net.URLDecoder

import org.dortefen.lcmbible.R

import unnamed.FeedbackSendTask

/**
 * Stores the EULA response data.
 */
class EulaInfo(
    @SerializedName("required") private var required: Boolean,
    @SerializedName("accepted") private var accepted: Boolean,
    @SerializedName("eulaId") private var eulaId: String?,
    @SerializedName("status") private var status: String?,
    @SerializedName("acceptedTerms") private var acceptedTerms: String?)
{
    companion object {
        // Constants
        const val EULA_INFO_STORAGE_ITEM_KEY = "eulaInfoStorageKey"

        // Pushes the EULA information to the login server provided that it has not
        // already been done so
        fun pushEulaResponseToServer(
            callback: (Boolean) -> Unit
        ) {
            // Retrieve the EULA info from secure storage
            val eulaInfoStored = CryptoSupport.getSecureStorageItem(EULA_INFO_STORAGE_ITEM_KEY)
            // A missing storage entry leaves eulaInfo null, which falls through to the run block
            // below and reports false.
            val eulaInfo = eulaInfoStored?.let {
                Gson().fromJson(it, EulaInfo::class.java)
            }
            eulaInfo?.let {
                    // The id test is true only for a non-null, empty id: an empty id skips the
                    // push, while a null id still goes on to be sent.
                    if (it.getEulaId()?.isEmpty() == true || it.isSyncedWithLoginServer())
                    {
                        // Nothing to push
                        callback(false)
                    }
                    else
                    {
                        try
                        {
                            val manager = LoginManager.getInstance()
                            // A UserNotLoggedInException thrown in this try block is caught below
                            // and reported as false, so no send is attempted.
                            manager.ensureLoggedIn()

                            // Set callback
                            val pushCallback = EulaPushCallback(
                                callback,
                                it
                            )

                            // Send the EULA response to the server
                            if(NetworkUtils.isNetworkAvailable())
                            {
                                // The worker reports to pushCallback rather than to the caller
                                // directly, so the synced flag is saved before the caller sees
                                // true.
                                ManagerHelper.runWorker(FeedbackSendTask(manager, it, pushCallback, 9.toByte()), true)
                            }
                            else
                            {
                                    // When offline, no worker runs; the push callback goes to the
                                    // manager's error handler with code 1000 and the localized
                                    // network-unavailable message.
                                    manager.handleCallbackError(pushCallback,
                                    1000,
                                    BibleApplication.getAppContext().getString(R.string.network_not_available))
                            }
                        }
                        catch(ex: UserNotLoggedInException)
                        {
                            callback(false)
                        }
                    }
            }?: run {
                // No stored EULA info
                callback(false)
            }
        }
    }

    @SerializedName("syncedWithLoginServer")
    private var syncedWithLoginServer = false;

    /**
     * Gson builds instances through this no-argument constructor when one exists, so fields
     * missing from the stored JSON keep false or null.
     */
    constructor() : this(false, false, null, null, null)

    fun isAccepted() : Boolean
    {
        return accepted
    }

    fun getAcceptedTerms() : String?
    {
        return acceptedTerms
    }

    fun getEulaId() : String?
    {
        return eulaId;
    }

    fun isSyncedWithLoginServer() : Boolean
    {
        return syncedWithLoginServer;
    }

    fun markSyncedWithLoginServer()
    {
        syncedWithLoginServer = true;
    }

    /**
     * Compares all six stored fields, including the synced flag, so the same response is not equal
     * to itself after markSyncedWithLoginServer.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EulaInfo) return false

        if (required != other.required) return false
        if (accepted != other.accepted) return false
        if (eulaId != other.eulaId) return false
        if (status != other.status) return false
        if (acceptedTerms != other.acceptedTerms) return false
        if (syncedWithLoginServer != other.syncedWithLoginServer) return false

        return true
    }

    /**
     * Combines the same six fields as equals with the usual multiplier of 31, with null strings
     * counting as 0.
     */
    override fun hashCode(): Int {
        var result = required.hashCode()
        result = 31 * result + accepted.hashCode()
        result = 31 * result + (eulaId?.hashCode() ?: 0)
        result = 31 * result + (status?.hashCode() ?: 0)
        result = 31 * result + (acceptedTerms?.hashCode() ?: 0)
        result = 31 * result + syncedWithLoginServer.hashCode()
        return result
    }

    /**
     * The JSON returned here is the storage format: parseResult and EulaPushCallback write it, and
     * pushEulaResponseToServer parses it back with Gson.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * Input for the EULA activity result contract
     */
    class EulaActivityResultModel {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is EulaActivityResultModel) throw NullPointerException()
            return false
        }

        override fun hashCode(): Int {
            throw NullPointerException()
        }

        override fun toString(): String {
            throw NullPointerException()
        }
    }

    /**
     * Activity result contract used to get EULA results
     */
    class EulaActivityResultContract : ActivityResultContract<EulaActivityResultModel, Unit>() {
        companion object {
            private const val EULA_URL_PATH =
                "/Account/Eula/MobileAppEula?appid=com.example.audioapp"

            // Returns the URL-decoded value of the given query parameter, or null if it is absent
            fun getQueryParameter(uri: URI, name: String): String? {
                // Splits the raw, still-encoded query on '&' and then on '='. Only values are
                // decoded: for status=ok&terms=a%20b, asking for terms gives "a b".
                val params = uri.rawQuery.split('&').map { param ->
                    val parts = param.split('=')
                    val key = parts.firstOrNull() ?: ""
                    // A parameter without '=' gets an empty value, and for k=a=b only a is kept
                    // because the later parts are dropped.
                    val value = parts.drop(1).firstOrNull() ?: ""
                    Pair(key, URLDecoder.decode(value, "UTF-8"))
                }
                // With repeated names the first occurrence wins, and an absent name gives null.
                return params.firstOrNull { it.first == name }?.second
            }
        }

        /**
         * Set by createIntent and cleared by parseResult, except when a RESULT_OK reply carries no
         * url extra; in that case it stays set.
         */
        var pendingModel: EulaActivityResultModel? = null

        // Launches a web activity that navigates to the EULA page
        override fun createIntent(context: Context, input: EulaActivityResultModel): Intent {
            pendingModel = input
            val sb = StringBuilder()
            // The path already contains the query's '?', so every parameter appended below starts
            // with '&'.
            sb.append(EULA_URL_PATH)

            // Add language attribute
            sb.append("&language=${LanguageUtils.normalizeLanguageTag(UserSettings.preferredLocale)}")

            // Add redirect URL parameter
            sb.append("&redirectUrl=eula://results")
            sb.append("&brand=com.example.audioapp&mobileClient=true")

            // Pass the userid to the server (if we have one)
            LoginManager.getInstance()?.let {
                val loginId = it.currentUser.userId

                loginId?.let { id ->
                    sb.append("&userid=$id")
                }
            }

            // The page is on the identity server.
            val url = Configuration.getInstance(context).discoveryUri.let { "${it?.scheme}://${it?.encodedAuthority}" } + sb
            return Intent(context, WebActivity::class.java)
                .putExtra("url", url)
                .putExtra("CUSTOM_SCHEME", "eula://results")
        }

        /**
         * Returns nothing; the outcome is written under the shared key instead, as a new EulaInfo
         * with required true and not yet synced, so a later push will send it.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) {
            if (resultCode == Activity.RESULT_OK) {
                val returnURL = intent?.getStringExtra("url")
                // Status is either cancelled or accepted
                returnURL?.let {
                    // Create uri from return url
                    val uri = URI(returnURL)

                    // Get status value
                    val status = getQueryParameter(uri, "status")

                    // Determine whether EULA was accepted
                    var accepted = false
                    val acceptedStr = getQueryParameter(uri, "accepted")
                    // Only the exact lowercase string true counts; True, false or a missing
                    // parameter all leave accepted false.
                    if (acceptedStr != null && acceptedStr == "true")
                    {
                        accepted = true
                    }

                    // Get EULA id
                    val eulaId = getQueryParameter(uri, "eulaid")

                    // Get EULA terms
                    val terms = getQueryParameter(uri, "terms")

                    // Store the EULA info in secure storage
                    CryptoSupport.setSecureStorageItem(
                        EulaInfo.EULA_INFO_STORAGE_ITEM_KEY,
                        EulaInfo(
                            true,
                            accepted,
                            eulaId,
                            status,
                            terms
                        ).toString()
                    )

                    pendingModel = null
                }
            } else {
                // Any non-OK result code, such as the user cancelling, stores nothing and only
                // clears the pending input.
                pendingModel = null
            }
        }
    }
}
