/*
 * Detects when a user-driven scroll of this WebView starts and when it comes to rest, and turns
 * flings that happen outside a detected scroll into swipe-up and swipe-down callbacks. While a
 * finger is down, onScrollChanged records scroll offsets into a three-slot ring buffer and flags
 * scrolling as soon as the slots disagree. When the finger lifts during a scroll, a task on the
 * main looper keeps sampling getScrollY until three samples in a row match, then clears the flag
 * and calls onScrollIdle. Subclasses observe all four events by overriding the empty hook methods.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Arrays;

public class FixedWebView extends WebView {
    public static final int INITIAL_INDEX = 0;
    /**
     * Ring buffer of recent vertical offsets. The view counts as moving whenever the buffer holds
     * more than one distinct value, so its initial all-zero state counts as still.
     */
    public final int[] scrollSamples = new int[INITIAL_INDEX + 3];
    public GestureDetector gestureDetector;
    /**
     * Slot to write next; it runs 0, 1, 2 and then wraps back to 0.
     */
    public int sampleIndex = INITIAL_INDEX;
    public boolean touching = false;
    public boolean scrolling = false;
    /**
     * Keeps a second release from posting another idle poll while one is still running.
     */
    private boolean idleCheckPending = false;

    public FixedWebView(Context context) {
        this(context, null);
    }

    public FixedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fling listener is repeated in the three-argument constructor, which this one does
        // not call, so a change to one must be made to both.
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!FixedWebView.this.scrolling) {
                    // Screen Y grows downward, so an end point below the start point is a swipe
                    // down.
                    if (e1.getY() < e2.getY()) {
                        FixedWebView.this.onSwipeDown();
                    } else {
                        FixedWebView.this.onSwipeUp();
                    }
                }
                // Returning false leaves the event unconsumed, so WebView's own touch handling
                // still runs in onTouchEvent.
                return false;
            }
        });
    }

    public FixedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!FixedWebView.this.scrolling) {
                    if (e1.getY() < e2.getY()) {
                        FixedWebView.this.onSwipeDown();
                    } else {
                        FixedWebView.this.onSwipeUp();
                    }
                }
                return false;
            }
        });
    }
    public void onSwipeUp() {
        // Called when the user flings upward
    }
    public void onSwipeDown() {
        // Called when the user flings downward
    }
    public void onScrollStarted() {
        // Subclasses can override this to observe when scrolling starts
    }
    public void onScrollIdle() {
        // Subclasses can override this to observe when scrolling ends
    }
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.touching && !this.scrolling) {
            int[] samples = this.scrollSamples;
            int i = this.sampleIndex;
            this.sampleIndex = i + 1;
            // Example: from {0,0,0} with index 0, a scroll to t=40 gives {40,0,0}. That is two
            // distinct values, so scrolling starts on the first changed offset.
            samples[i] = t;
            if (this.sampleIndex == this.scrollSamples.length) {
                this.sampleIndex = INITIAL_INDEX;
            }
            if (this.touching && Arrays.stream(this.scrollSamples).distinct().count() != 1) {
                this.scrolling = true;
                onScrollStarted();
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.touching = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.touching = false;
            if (this.scrolling && !this.idleCheckPending) {
                this.idleCheckPending = true;
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] samples = FixedWebView.this.scrollSamples;
                        FixedWebView fixedWebView = FixedWebView.this;
                        int i = fixedWebView.sampleIndex;
                        fixedWebView.sampleIndex = i + 1;
                        // Each pass adds the current offset, so once motion stops, three more
                        // passes fill the buffer with one value.
                        samples[i] = FixedWebView.this.getScrollY();
                        if (FixedWebView.this.sampleIndex == FixedWebView.this.scrollSamples.length) {
                            FixedWebView.this.sampleIndex = FixedWebView.INITIAL_INDEX;
                        }
                        // Polling goes on while a new touch is in progress or the offsets still
                        // differ, such as during fling momentum. Each re-post runs on the next
                        // turn of the main looper.
                        if (FixedWebView.this.touching || Arrays.stream(FixedWebView.this.scrollSamples).distinct().count() != 1) {
                            handler.post(this);
                            return;
                        }
                        // Flags are cleared before the callback, so a listener already sees the
                        // view as idle.
                        FixedWebView.this.idleCheckPending = false;
                        FixedWebView.this.scrolling = false;
                        FixedWebView.this.onScrollIdle();
                    }
                });
            }
        }
        // Every event reaches the gesture detector first. WebView's own handling runs only if the
        // detector reports that it consumed nothing.
        return this.gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
