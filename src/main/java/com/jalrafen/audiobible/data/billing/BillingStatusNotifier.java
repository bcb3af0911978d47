package com.jalrafen.audiobible.data.billing;

import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Notifies clients of BillingManager events.
 */
public final class BillingStatusNotifier
    extends EventNotifier<BillingManager.BillingManagerEventSync>
{
}
