package unnamed;

import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.util.EventNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BillingManager events (selector picks the callback: 7 server restore finished, 8 store restore
 * finished, 9 both finished, 10 prices updated, 11 login changed), and static helpers that only
 * log a problem and let the caller go on.
 */
public final class AppLogger implements EventNotifier.EventRunner<BillingManager.BillingManagerEventSync>
{
    public static final Logger logger = LoggerFactory.getLogger(AppLogger.class);

    public final byte selector;

    public AppLogger(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public void run(BillingManager.BillingManagerEventSync sync)
    {
        switch (selector)
        {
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

    public static void report(String message)
    {
        logger.warn(message);
    }

    public static void reportError(String message)
    {
        logger.error(message);
    }

    public static void error(String message)
    {
        logger.error(message);
    }

    public static void log(String message)
    {
        logger.warn(message);
    }
}
