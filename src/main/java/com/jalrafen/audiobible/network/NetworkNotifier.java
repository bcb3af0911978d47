/*
 * Event notifier whose listeners are NetworkManager.NetworkManagerEventSync instances, with all
 * dispatch inherited from EventNotifier.
 */
package com.jalrafen.audiobible.network;

import com.jalrafen.audiobible.util.EventNotifier;

public class NetworkNotifier extends EventNotifier<NetworkManager.NetworkManagerEventSync> {
}
