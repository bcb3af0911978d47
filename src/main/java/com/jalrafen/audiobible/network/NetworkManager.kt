/*
 * Watches Android connectivity for cellular or Wi-Fi networks that offer internet access, and
 * republishes each change as a NetworkStateEvent through the manager's notifier. initialize()
 * registers one shared callback with ConnectivityManager and shutdown() unregisters it. The
 * initialized flag guards both calls, so repeated calls neither register twice nor unregister a
 * callback that was never registered. The available, lost and unavailable callbacks all funnel
 * into onNetworkStateChanged, which rereads the current state from NetworkUtils instead of using
 * the Network passed to the callback.
 */
package com.jalrafen.audiobible.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.util.EventNotifier
import com.jalrafen.audiobible.util.EventSync
import com.jalrafen.audiobible.util.NetworkUtils
import unnamed.NetworkStateEvent

class NetworkManager : ManagerHelper<NetworkManager.NetworkManagerEventSync, NetworkNotifier>(), IManager {

    /**
     * True only between a successful initialize() and the next shutdown(); it is the single guard
     * against double registration.
     */
    private var initialized = false

    override fun isInitialized(): Boolean = initialized

    override fun doUpdate() {

    }

    override fun createNotifier(): NetworkNotifier {
        return NetworkNotifier()
    }

    override fun postInitialize() {

    }

    /**
     * Starts watching connectivity; shutdown() stops it.
     */
    fun initialize() {
        // A second call while registered does nothing, since ConnectivityManager would otherwise
        // receive the same callback object again.
        if (!initialized) {
            (BibleApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerNetworkCallback(
                networkRequest, connectivityCallback)
            initialized = true
        }
    }

    override fun shutdown() {
        if (initialized) {
            (BibleApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(
                connectivityCallback)
        }
        // Cleared even when nothing was registered, so shutdown() can be called in any state.
        initialized = false
    }

    /**
     * Transport types added together match a network with either transport, while the internet
     * capability is required in every case.
     */
    private val networkRequest : NetworkRequest =
        NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // network available
            getLogger().info("ConnectivityManager.NetworkCallback onAvailable $network")
            // The state is recomputed globally, so losing one network while another stays up still
            // reports as connected.
            onNetworkStateChanged()
        }
        override fun onLost(network: Network) {
            // network unavailable
            getLogger().info("ConnectivityManager.NetworkCallback onLost $network")
            onNetworkStateChanged()
        }
        override fun onUnavailable() {
            getLogger().info("ConnectivityManager.NetworkCallback onUnavailable")
            onNetworkStateChanged()
        }

        // Only logged; no event is sent until the network is actually lost.
        override fun onLosing(network: Network, maxMsToLive: Int) {
            getLogger().info("ConnectivityManager.NetworkCallback onLosing $network: max ms to live = $maxMsToLive")
        }
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {

        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {

        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties
        ) {}
    }

    fun onNetworkStateChanged() {
        if (NetworkUtils.isNetworkAvailable()) {
            getLogger().info("Connected to ${NetworkUtils.getNetworkType().name}")
            // The event carries the ordinal of the NetworkUtils network type, so reordering that
            // enum changes the values listeners receive.
            getNotifier()?.notifyEvent(NetworkStateEvent(NetworkUtils.getNetworkType().ordinal))
        } else {
            // A fixed byte value stands for the disconnected state; with no notifier, no event is
            // sent.
            getNotifier()?.notifyEvent(NetworkStateEvent(28.toByte()))
            getLogger().info("Not connected to network.")
        }
    }

    companion object {

    }

    /**
     * Subclasses override only the hooks they need; the defaults do nothing.
     */
    abstract class NetworkManagerEventSync : EventSync() {

        open fun onConnected() {  }
        open fun onDisconnected() { }

        companion object {
        }
    }

}
