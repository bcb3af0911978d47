package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.jalrafen.audiobible.data.menu.DynamicMenuAction;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;

/**
 * Click on a social button of the side menu's footer; opens the action's value for the network
 * given by the selector (0 Facebook, 1 Twitter, 2 Instagram, 3 YouTube). A value that is a full
 * http(s) address is opened as it is; otherwise it names the page on that network (for Facebook
 * "appId;pageName" uses the page name).
 */
public final class SocialLinkClickListener implements View.OnClickListener
{
    public final Object owner;
    public final DynamicMenuAction action;
    public final byte selector;

    // region PlayerMenuFragment (developer "audio")
    public SocialLinkClickListener(PlayerMenuFragment owner, DynamicMenuAction action, byte selector)
    {
        this.owner = owner;
        this.action = action;
        this.selector = selector;
    }
    // endregion PlayerMenuFragment

    @Override
    public void onClick(View view)
    {
        String value = action.value;
        if (value == null || value.trim().isEmpty())
        {
            return;
        }
        String url;
        if (value.startsWith("http://") || value.startsWith("https://"))
        {
            url = value;
        }
        else
        {
            switch (selector)
            {
                case 0:
                    String[] parts = value.split(";");
                    url = "http://facebook.com/" + parts[parts.length - 1];
                    break;
                case 1:
                    url = "https://twitter.com/" + value;
                    break;
                case 2:
                    url = "https://instagram.com/" + value;
                    break;
                default:
                    url = "http://www.youtube.com/" + value;
                    break;
            }
        }
        ((PlayerMenuFragment) owner).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
