package com.jalrafen.audiobible.widget;

import android.view.KeyEvent;

/**
 * Implemented by the TV screens' pages. TvMainActivity calls focusContent() when D-pad down leaves
 * the tab row; each page implements the focus method that fits it, the rest do nothing.
 */
public interface TvFocusHelper {
    /** Moves focus from the tab row into the page's content. */
    default void focusContent() {
        requestInitialFocus();
        focusFirstItem();
        requestBrowseFocus();
    }

    default void requestInitialFocus() {}

    default void focusFirstItem() {}

    default void requestBrowseFocus() {}

    /** Returns true when the page consumed the key. */
    default boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
