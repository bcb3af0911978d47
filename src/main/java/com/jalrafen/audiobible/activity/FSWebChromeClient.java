/*
 * Shows a web page's fullscreen custom view, such as embedded video, over the hosting activity's
 * content and tears it down again. onShowCustomView wraps the view in a black VideoContainer added
 * to the activity's content view. When the view's focused child is a VideoView, it also starts
 * playback with this object listening for completion and errors. Completion, a playback error and
 * the back key on the container all end in onHideCustomView, which removes the container, clears
 * the fields and tells the WebView the view is hidden.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.dortefen.lcmbible.R;

public class FSWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnKeyListener {
    /**
     * One LayoutParams instance shared by every container, filling it and centering the custom
     * view.
     */
    public static final FrameLayout.LayoutParams fullscreenLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    public VideoView videoView;
    public View customView;
    public VideoContainer videoContainer;
    public CustomViewCallback customViewCallback;
    public ViewGroup contentContainer;
    public final HtmlViewerActivity activity;

    public static class VideoContainer extends FrameLayout {

        /**
         * Kept in a field because View offers no public getter for its key listener.
         */
        public OnKeyListener keyListener;

        public OnKeyListener getOnKeyListener() {

            return keyListener;
        }

        @Override
        public void setOnKeyListener(OnKeyListener onKeyListener) {

            super.setOnKeyListener(onKeyListener);
            keyListener = onKeyListener;
        }

        public VideoContainer(Context context) {

            super(context);
        }
    }  // --- End class 'VideoContainer' ---

    // Constructor
    public FSWebChromeClient(HtmlViewerActivity activity) {

        super();

        this.activity = activity;
    }

    // Override methods
    @Override
    public final void onShowCustomView(View view, CustomViewCallback cb) {

        // A new request while a custom view is showing is ignored until the current one is hidden.
        if (customView != null) return;

        customView = view;
        customViewCallback = cb;
        videoContainer = new VideoContainer(activity);
        videoContainer.setId(R.id.fullscreenembededvideo);
        videoContainer.setBackgroundColor(Color.BLACK);
        videoContainer.addView(customView, fullscreenLayoutParams);
        videoContainer.setOnKeyListener(this);
        contentContainer = activity.findViewById(android.R.id.content);
        contentContainer.addView(videoContainer);
        if (customView instanceof ViewGroup) {
            View child = ((ViewGroup) customView).getFocusedChild();
            if (child instanceof VideoView) {
                videoView = (VideoView) child;
            } else {
                // Only a focused VideoView child gets listeners and an explicit start; any other
                // custom view stays shown until back is pressed or the WebView hides it.
                return;
            }
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.start();
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {

        onHideCustomView();

        // Returning true marks the error as handled, so the media player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {

        mp.stop();

        onHideCustomView();
    }

    @Override
    public final void onHideCustomView() {

        // This guard makes repeated calls, such as completion followed by back, do nothing after
        // the first.
        if (customView == null) return;

        contentContainer.removeView(videoContainer);
        videoContainer = null;
        videoView = null;
        customView = null;
        contentContainer = null;
        customViewCallback.onCustomViewHidden();
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (videoView != null) {
                videoView.stopPlayback();
            }
            onHideCustomView();
            return true;
        }
        return false;
    }
}
