package unnamed;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Event runner built as new AppLogger((byte) N). Each owner's constructor and cases are kept in
 * their own section.
 */
public final class AppLogger implements EventNotifier.EventRunner<BillingManager.BillingManagerEventSync>
{
    public final byte selector;

    // --- BillingManager events: selectors 7 to 11 ---
    public AppLogger(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public void run(BillingManager.BillingManagerEventSync sync)
    {
        switch (selector)
        {
            // --- BillingManager ---
            case 7:
                sync.onServerRestoreFinished();
                break;
            case 8:
                sync.onStoreRestoreFinished();
                break;
            case 9:
                sync.onRestoreFinished();
                break;
            case 10:
                sync.onPricesUpdated();
                break;
            case 11:
                sync.onLoginChanged();
                break;
        }
    }
}
