package unnamed;

import android.media.AudioManager;

import com.jalrafen.audiobible.app.AudioService;

/**
 * Audio focus listener built as new AudioFocusListener(owner, (byte) N). Each owner's cases are
 * kept in their own section.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
    public final Object owner;
    public final byte selector;

    // region AudioService (developer "audio")
    public AudioFocusListener(AudioService owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }
    // endregion AudioService

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (selector)
        {
            // region AudioService (developer "audio")
            case 1:
            {
                AudioService service = (AudioService) owner;
                switch (focusChange)
                {
                    // Another app took focus: pause and tell listeners, as a pause key does.
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        service.pausePlayback(true);
                        break;
                    // Lowered only while the other sound plays; focus gain restores the volume.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (service.isPlayerPlaying())
                        {
                            service.mediaPlayer.setVolume(0.2f, 0.2f);
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        try
                        {
                            service.mediaPlayer.setVolume(1f, 1f);
                        } catch (IllegalStateException ex)
                        {
                            service.log.error("setVolume() called on a released MediaPlayer", ex);
                        }
                        break;
                }
                break;
            }
            // endregion AudioService
        }
    }
}
