package com.jalrafen.audiobible.widget;

/**
 * Implemented by the pages of the TV home screen. TvMainActivity calls focusContent when D-pad down
 * leaves the tab row; a page overrides whichever of the focus methods it has, and the defaults pass
 * the request on to the next one.
 */
public interface TvFocusHelper {

    default void focusContent() {
        requestInitialFocus();
    }

    default void requestInitialFocus() {
        focusFirstItem();
    }

    default void focusFirstItem() {
        requestBrowseFocus();
    }

    default void requestBrowseFocus() {
    }
}
