package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.resourcelib.ExternalResource;

import org.slf4j.LoggerFactory;

/**
 * Dialog button listener built as new CancelClickListener(..., (byte) N). Owned by developer
 * "bible"; each owner's cases are kept in their own section.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener
{
    public final byte selector;

    public CancelClickListener(byte selector)
    {
        this.selector = selector;
    }

    // --- ResourceActivityHelper (added by developer "billing"): OK of the download error dialog ---
    public ResourceActivityHelper helper;
    public ExternalResource resource;
    public int code;
    public String message;

    public CancelClickListener(ResourceActivityHelper helper, ExternalResource resource, int code, String message)
    {
        this.selector = -1;
        this.helper = helper;
        this.resource = resource;
        this.code = code;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            // --- BillingManager (added by developer "billing"): purchase prompt "cancel" ---
            case 1:
                dialog.dismiss();
                break;
            // --- ResourceActivityHelper (added by developer "billing"): log the failed download ---
            case -1:
                LoggerFactory.getLogger(ResourceActivityHelper.class).warn("Download of " + resource.name + " failed (" + code + "): " + message);
                dialog.dismiss();
                break;
        }
    }
}
