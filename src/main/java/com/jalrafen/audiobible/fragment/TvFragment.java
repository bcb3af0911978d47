package com.jalrafen.audiobible.fragment;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.databinding.ActivityTvBrowseBinding;

import org.dortefen.lcmbible.R;

/**
 * Shows and hides a wait overlay in the TV browse binding and records its state in overlayVisible,
 * so that handleKeyDown can take the Back key to dismiss it.
 */
public class TvFragment extends Fragment {
	public ActivityTvBrowseBinding binding;

    public boolean overlayVisible;

    /**
     * Returns true only for Back while the overlay is visible, after hiding it; every other key
     * returns false for the caller to handle.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (overlayVisible) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    hideOverlay();
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    public final void hideOverlay() {
        // With no binding the overlay and the flag are left unchanged.
        if (binding != null) {
            binding.waitOverlay.setVisibility(View.GONE);

            overlayVisible = false;
        }
    }

    public final void showOverlay(String message, boolean translucent) {
        if (binding != null) {
            binding.waitText.setText(message);
            // An empty or null message hides the text and leaves only the overlay.
            binding.waitText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            binding.waitOverlay.setBackgroundColor(
                    translucent ? getResources().getColor(R.color.tv_overlay_translucent_color, null) : Color.TRANSPARENT);
            binding.waitOverlay.setVisibility(View.VISIBLE);

            overlayVisible = true;
        }
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Cleared so that later overlay calls do nothing once the view is gone.
		binding = null;
	}
}
