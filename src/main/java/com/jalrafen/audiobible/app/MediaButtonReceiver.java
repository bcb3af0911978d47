package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import androidx.core.content.IntentCompat;

public class MediaButtonReceiver extends BroadcastReceiver
{
    public interface MediaKeyPressedListener
    {
    }

    /**
     * Shared by every receiver instance; while it is null, onReceive returns before doing any
     * work.
     */
    public static AudioService _audioService;

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action == null || _audioService == null)
        {
            return;
        }

        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        {
            AudioService audioService = _audioService;
            audioService.log.info("Headphones unplugged.");
            // Reuses the media key path with a synthetic pause code, so unplugging behaves exactly
            // like pressing pause.
            audioService.handleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            KeyEvent keyEvent = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_KEY_EVENT, KeyEvent.class);
            handleActionHeadsetHookKeyEvent(context, keyEvent, intent);
        }
    }

    private void handleActionHeadsetHookKeyEvent(Context context, KeyEvent event, Intent intent)
    {
        if (event != null)
        {
            // Each button press arrives as a down event and then an up event, so filtering to down
            // events keeps one press from being handled twice.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
            {
                // Only process key down events.
                return;
            }

            // Aborting is only legal on ordered broadcasts; checking isOrderedBroadcast first
            // avoids the error abortBroadcast raises otherwise.
            if (_audioService.handleMediaKey(event.getKeyCode()))
            {
                // Event handled, abort if ordered broadcast.
                if (isOrderedBroadcast())
                {
                    abortBroadcast();
                }
            }
        }
    }
}
