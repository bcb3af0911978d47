package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.fragment.GuidePageFragment;
import com.jalrafen.audiobible.login.LoginManager;

/**
 * Clicks on a guide page (developer "home2"). Selector 0, the video's play button: pauses a playing
 * video, otherwise starts it. Selector 1, the page image: runs the page's action; a page that
 * requires an account first sends a signed-out user to sign in, a page with a SKU starts its
 * purchase unless it is owned, and otherwise the action link is opened.
 */
public final class ButtonClickListener implements View.OnClickListener
{
    public final GuidePageFragment fragment;
    public final byte selector;

    public ButtonClickListener(GuidePageFragment fragment, byte selector)
    {
        this.fragment = fragment;
        this.selector = selector;
    }

    @Override
    public void onClick(View view)
    {
        switch (selector)
        {
            case 0:
                if (fragment.player != null && fragment.player.getPlayWhenReady())
                {
                    fragment.player.setPlayWhenReady(false);
                }
                else
                {
                    fragment.startPlayback(true);
                }
                break;
            case 1:
            {
                final LoginManager loginManager = LoginManager.getInstance();
                if (fragment.requireLogin && (loginManager == null || !loginManager.isLoggedIn()))
                {
                    fragment.startActivity(new Intent(fragment.requireActivity(), LoginActivity.class));
                }
                else if (!TextUtils.isEmpty(fragment.sku))
                {
                    final BillingManager billingManager = BillingManager.getInstance();
                    if (!billingManager.isOwned(fragment.sku))
                    {
                        billingManager.startPurchase(fragment.requireActivity(), fragment.sku);
                    }
                }
                else if (!TextUtils.isEmpty(fragment.actionLink))
                {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.actionLink)));
                }
                break;
            }
        }
    }
}
