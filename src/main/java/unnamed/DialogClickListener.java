package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.jalrafen.audiobible.data.bible.Testament;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;

/**
 * Positive buttons (and list items) of dialogs, built with their owner and the value they act on.
 * Screens are named by class name and owners that are screens are typed Activity or Object, so
 * that this shared class depends on no screen.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final Object owner;
    public final Object value;
    public final byte selector;

    // region BibleExtensionManager (developer "bible")
    public DialogClickListener(Product product, Context context, byte selector)
    {
        this.owner = context;
        this.value = product;
        this.selector = selector;
    }
    // endregion BibleExtensionManager

    // region BooksActivity (developer "bible")
    public DialogClickListener(Activity booksActivity, Testament testament, byte selector)
    {
        this.owner = booksActivity;
        this.value = testament;
        this.selector = selector;
    }
    // endregion BooksActivity

    // region DynamicMenuActionHandler (developer "bible")
    public DialogClickListener(Object handler, EditText editText, byte selector)
    {
        this.owner = handler;
        this.value = editText;
        this.selector = selector;
    }

    public DialogClickListener(Object handler, String[] ids, byte selector)
    {
        this.owner = handler;
        this.value = ids;
        this.selector = selector;
    }
    // endregion DynamicMenuActionHandler

    // region ResourceActivityHelper (developer "bible")
    public DialogClickListener(ResourceActivityHelper helper, ExternalResource resource, byte selector)
    {
        this.owner = helper;
        this.value = resource;
        this.selector = selector;
    }
    // endregion ResourceActivityHelper

    // region UserContentManager (developer "usercontent")
    public DialogClickListener(UserContentManager owner, Playlist playlist, byte selector)
    {
        this.owner = owner;
        this.value = playlist;
        this.selector = selector;
    }
    // endregion UserContentManager

    /**
     * Opens the purchase screen with the given product selected.
     */
    public static void showPurchase(Context context, String sku)
    {
        Intent intent = new Intent().setClassName(context, "com.jalrafen.audiobible.activity.PurchaseActivity");
        intent.putExtra("SKU", sku);
        context.startActivity(intent);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            // region BibleExtensionManager (developer "bible")
            case 2:
                // "View price" of a Bible extension that must be bought first.
                showPurchase((Context) owner, ((Product) value).sku);
                break;
            // endregion BibleExtensionManager

            // region BooksActivity (developer "bible")
            case 3:
                // "View price" of a testament whose audio must be bought first.
                showPurchase((Activity) owner, ((Testament) value).audioId);
                break;
            // endregion BooksActivity

            // region DynamicMenuActionHandler (developer "bible")
            case 5:
            {
                // "Code Entry": the typed promo code goes to the resource provider, as the
                // "promo_code" action does.
                final EditText editText = (EditText) value;
                final String code = editText.getText().toString().trim();
                final ResourceManager resourceManager = Managers.get(ResourceManager.class);
                if (!code.isEmpty() && resourceManager != null && resourceManager.provider != null)
                    resourceManager.provider.handlePromoCodeEntry(code, editText.getContext());
                break;
            }
            case 6:
            {
                // One Twitter profile picked from the list: opened in the Twitter app, else in the
                // browser (performTwitterAction's single-entry path).
                final Context context = ((Dialog) dialog).getContext();
                final String id = ((String[]) value)[which];
                try
                {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("twitter://user?screen_name=%s", id))));
                }
                catch (ActivityNotFoundException e)
                {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/%s", id))));
                }
                break;
            }
            // endregion DynamicMenuActionHandler

            // region ResourceActivityHelper (developer "bible")
            case 11:
            {
                // "Delete" confirmed: the downloaded copy of the resource is removed and the
                // screen is told its items changed.
                final ExternalResource resource = (ExternalResource) value;
                final String path = resource.downloadLink != null ? resource.downloadLink.resolveUrl() : null;
                if (path != null)
                    new File(path).delete();
                final ResourceActivityHelper helper = (ResourceActivityHelper) owner;
                if (helper.updater != null)
                    helper.updater.onItemsChanged();
                break;
            }
            // endregion ResourceActivityHelper

            // region UserContentManager (developer "usercontent")
            case 14:
                // "Replace existing playlist": overwrite the playlist with the same uuid, keeping
                // its progress.
                ((UserContentManager) owner).savePlaylist((Playlist) value, true, true, false);
                break;
            // endregion UserContentManager
        }
    }
}
