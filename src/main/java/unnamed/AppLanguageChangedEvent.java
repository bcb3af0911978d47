package unnamed;

import com.jalrafen.audiobible.data.usercontent.UserContentHelper;
import com.jalrafen.audiobible.util.EventNotifier;

/**
 * Event runner without a value. Selectors for UserContentStatusNotifier: 6 the app language
 * changed (PlaylistsFragment), 7 the tag list changed, 8 the tags of some content changed
 * (UserContentManager.notifyTagEvent).
 */
public final class AppLanguageChangedEvent<T> implements EventNotifier.EventRunner<T>
{
    public final byte selector;

    public AppLanguageChangedEvent(byte selector)
    {
        this.selector = selector;
    }

    // region MainActivity (developer "home2"): selector 9 asks UserContentRootFragment to show the export
    public static final AppLanguageChangedEvent<com.jalrafen.audiobible.fragment.UserContentRootFragment.Companion.UserContentRootFragmentEventSync>
            ACTION_SHOW_USER_CONTENT_EXPORT = new AppLanguageChangedEvent<>((byte) 9);
    // endregion

    @Override
    public void run(T sync)
    {
        switch (selector)
        {
            // region MainActivity (developer "home2")
            case 9:
                ((com.jalrafen.audiobible.fragment.UserContentRootFragment.Companion.UserContentRootFragmentEventSync) sync).onExportRequested();
                break;
            // endregion
            // region UserContentManager, PlaylistsFragment
            case 6:
            case 7:
                ((UserContentHelper.UserContentEventSync) sync).onDataReset();
                break;
            case 8:
            {
                final UserContentHelper.UserContentEventSync s = (UserContentHelper.UserContentEventSync) sync;
                s.onSyncFinished();
                s.onContentChanged();
                s.onContentUpdated();
                s.onUserContentChanged();
                break;
            }
            // endregion UserContentManager, PlaylistsFragment
            // region tv2: TvMediaPlaybackActivity asks the TV Bible player to pause
            case 2:
                ((com.jalrafen.audiobible.fragment.TvBibleFragment.TvBibleFragmentEventSync) sync).onPauseRequested();
                break;
            // endregion tv2
        }
    }
}
