package unnamed;

import com.jalrafen.audiobible.data.usercontent.UserContentManager;

/**
 * A task of its owner. UserContentManager's selector 11 runs after a finished sync: it reloads
 * the playlists from their folder and tells listeners the user content was refreshed.
 */
public final class FragmentRunnable implements Runnable
{
    public final Object owner;
    public final byte selector;

    public FragmentRunnable(UserContentManager owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    public FragmentRunnable(com.jalrafen.audiobible.activity.RemoteMessagingOptionsActivity owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }

    // region TvBibleFragment (developer "tv2")
    public FragmentRunnable(com.jalrafen.audiobible.fragment.TvBibleFragment owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }
    // endregion

    // region StyleableWebView (developer "home2"): selector 7, the page's scripts have loaded
    public FragmentRunnable(com.jalrafen.audiobible.view.StyleableWebView.OnJavascriptLoadedListener owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }
    // endregion

    @Override
    public void run()
    {
        switch (selector)
        {
            // region StyleableWebView (developer "home2")
            case 7:
                com.jalrafen.audiobible.view.StyleableWebView.markJavaScriptLoaded(
                        ((com.jalrafen.audiobible.view.StyleableWebView.OnJavascriptLoadedListener) owner).webView);
                break;
            // endregion
            // region tv: TvBibleFragment
            case 10:
            {
                // The verse index has already moved on: continue playing from there.
                ((com.jalrafen.audiobible.fragment.TvBibleFragment) owner).startPlayback();
                break;
            }
            // endregion tv
            // region UserContentManager
            case 11:
            {
                final UserContentManager manager = (UserContentManager) owner;
                manager.loadPlaylists();
                manager.notifyTagEvent("tagsUpdated");
                break;
            }
            // endregion UserContentManager

            // region RemoteMessagingOptionsActivity (developer "loginui")
            case 2:
                // The topics or their subscriptions changed: redraw the rows.
                ((com.jalrafen.audiobible.activity.RemoteMessagingOptionsActivity) owner).adapter.notifyDataSetChanged();
                break;
            // endregion RemoteMessagingOptionsActivity
        }
    }
}
