/*
 * Serves two different dialogs with one listener type. Each constructor fills only its own group
 * of fields and leaves the other group null, and onClick switches on the selector to reach the
 * matching group. The billing constructor fixes the selector at -1, so its branch never depends on
 * a caller-supplied value.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.fragment.DynamicMenuActionHandler;

/**
 * Dialog choice listener. Built by BillingManager (no selector) it opens the purchase screen for the
 * current Bible's product; built by DynamicMenuActionHandler with selector 1 it performs the
 * Facebook action of the chosen profile.
 */
public final class FacebookProfileClickListener implements DialogInterface.OnClickListener
{
    public final byte selector;

    // --- BillingManager: purchase prompt, "view price" button ---
    public final BillingManager billingManager;
    public final Context context;
    public final BiblePosition position;
    public final String source;

    /**
     * Of the fields set here, onClick reads only context.
     */
    public FacebookProfileClickListener(BillingManager billingManager, Context context, BiblePosition position, String source)
    {
        this.selector = -1;
        this.billingManager = billingManager;
        this.context = context;
        this.position = position;
        this.source = source;
        this.handler = null;
        this.browserIds = null;
        this.appIds = null;
    }

    // --- DynamicMenuActionHandler: selector 1 ---
    public final DynamicMenuActionHandler handler;
    public final String[] browserIds;
    public final String[] appIds;

    public FacebookProfileClickListener(DynamicMenuActionHandler handler, String[] browserIds, String[] appIds, byte selector)
    {
        this.selector = selector;
        this.handler = handler;
        this.browserIds = browserIds;
        this.appIds = appIds;
        this.billingManager = null;
        this.context = null;
        this.position = null;
        this.source = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any selector other than -1 or 1 does nothing.
        switch (selector)
        {
            case -1:
            {
                // The current Bible is looked up at click time, not at construction. When there is
                // none, the purchase screen opens without a SKU extra.
                Intent intent = new Intent(context, PurchaseActivity.class);
                Bible bible = BillingManager.getCurrentBible();
                if (bible != null)
                {
                    intent.putExtra("SKU", bible.productId);
                }
                context.startActivity(intent);
                break;
            }
            case 1:
                // which is the index of the chosen profile, so browserIds and appIds must be
                // parallel arrays covering every dialog item. For example, which 1 with browser id
                // "b1" and app id "a1" sends "b1;a1".
                handler.performFacebookAction(browserIds[which] + ";" + appIds[which]);
                break;
        }
    }
}
