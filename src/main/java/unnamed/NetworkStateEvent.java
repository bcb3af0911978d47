package unnamed;

import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Network state event of NetworkManager. Built with the connected network type's ordinal it
 * reports onConnected; built with selector 28 it reports onDisconnected.
 */
public final class NetworkStateEvent implements EventNotifier.EventRunner<NetworkManager.NetworkManagerEventSync>
{
    public final int networkType;
    public final byte selector;

    public NetworkStateEvent(int networkType)
    {
        this.networkType = networkType;
        this.selector = -1;
    }

    public NetworkStateEvent(byte selector)
    {
        this.networkType = -1;
        this.selector = selector;
    }

    @Override
    public void run(NetworkManager.NetworkManagerEventSync sync)
    {
        if (selector == 28)
            sync.onDisconnected();
        else
            sync.onConnected();
    }
}
