package unnamed;

import android.content.DialogInterface;

import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;

/**
 * Dialog button listener built as new DialogClickListener(owner, ..., (byte) N). Owned by
 * developer "bible"; each owner's constructor and cases are kept in their own section.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener
{
    public final byte selector;

    // --- ResourceActivityHelper (added by developer "billing"): selector 11, delete a download ---
    public ResourceActivityHelper resourceHelper;
    public ExternalResource resource;

    public DialogClickListener(ResourceActivityHelper resourceHelper, ExternalResource resource, byte selector)
    {
        this.selector = selector;
        this.resourceHelper = resourceHelper;
        this.resource = resource;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (selector)
        {
            // --- ResourceActivityHelper (added by developer "billing") ---
            case 11:
            {
                String path = resource.downloadLink != null ? resource.downloadLink.resolveUrl() : null;
                if (path != null)
                {
                    new File(path).delete();
                }
                resourceHelper.refreshItems("ResourceDeleted");
                break;
            }
        }
    }
}
