/*
 * Lists four color roles: text, background, selection text and selection indicator.
 */
package com.jalrafen.audiobible.ui.font

enum class ColorAttribute {
    TEXT,
    BACKGROUND,
    SELECTION_TEXT,
    SELECTION_INDICATOR
}
