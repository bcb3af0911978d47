/*
 * Takes a string from page JavaScript through setResult and passes it to listener on the main
 * thread; the text "undefined", in any letter case, arrives as null.
 */
package com.jalrafen.audiobible.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

public class JSResult {

    public interface OnResultListener {
        void onResult(String result);
    }

    public OnResultListener listener;

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setResult(String result) {

        if(listener != null) {
            if(result != null) {
                if (result.equalsIgnoreCase("undefined")) {
                    result = null;
                }
            }
            String value = result;
            // deliver the result on the main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                // Checked again because listener may be cleared before the posted task runs.
                if (listener != null) {
                    listener.onResult(value);
                }
            });
        }
    }
}
