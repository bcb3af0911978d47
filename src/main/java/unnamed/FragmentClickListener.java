/*
 * One listener class serves the buttons of the TV Bible screen, and the byte given at construction
 * fixes which action a click runs on the given fragment. Most cases call straight into the
 * fragment's playback methods. The track choice case reads the current Bible from the shared
 * Library and lists only its owned tracks. It then maps the picked entry back to its index in the
 * Bible's full track list before selecting it.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.activity.TvFastPickerActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BibleAudioTrack;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.TvBibleFragment;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;

/**
 * tv: the buttons of TvBibleFragment. 0 position (opens the TV fast picker, whose result comes back
 * to the fragment), 1 audio track choice, 2 previous chapter, 3 previous verse, 4 play/pause,
 * 5 next verse, 6 next chapter.
 */
public final class FragmentClickListener implements View.OnClickListener
{
    /**
     * The fragment whose launcher, playback methods and audio helper the cases use.
     */
    public final TvBibleFragment fragment;
    /**
     * A selector outside 0 to 6 makes a click do nothing, since the switch has no default.
     */
    public final byte selector;

    public FragmentClickListener(TvBibleFragment fragment, byte selector)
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
                fragment.downloadLauncher.launch(new Intent(view.getContext(), TvFastPickerActivity.class));
                break;
            case 1:
            {
                // With no current Bible there is nothing to choose from, so no dialog is shown.
                final Bible bible = Managers.get(Library.class).currentBible;
                if (bible == null)
                    break;
                final List<BibleAudioTrack> tracks = bible.getOwnedAudioTracks();
                // The titles array is built in the same order as tracks, so the dialog's which
                // also indexes tracks.
                String[] titles = new String[tracks.size()];
                for (int i = 0; i < titles.length; i++)
                    titles[i] = tracks.get(i).title;
                new AlertDialog.Builder(view.getContext())
                        .setItems(titles, (dialog, which) -> {
                            // selectAudioTrack takes an index into bible.audioTracks, not the
                            // owned list. For example, with audioTracks [A, B] and owned tracks
                            // [B], which 0 gives B and then index 1.
                            bible.selectAudioTrack(bible.audioTracks.indexOf(tracks.get(which)));
                            // The controls are refreshed and the position reloaded only after the
                            // new track is selected.
                            fragment.refreshTrackControls();
                            fragment.loadCurrentPosition();
                        })
                        .show();
                break;
            }
            case 2:
                fragment.playPreviousChapter(false);
                break;
            case 3:
                fragment.playPreviousVerse();
                break;
            case 4:
                // A null helper counts as not playing, so the click starts playback. If a source
                // other than "bible" is playing, the click also starts playback rather than
                // pausing.
                if (fragment.audioServiceHelper != null && fragment.audioServiceHelper.isPlayingSource("bible"))
                    fragment.pausePlayback();
                else
                    fragment.startPlayback();
                break;
            case 5:
                fragment.playNextVerse();
                break;
            case 6:
                fragment.playNextChapter();
                break;
        }
    }
}
