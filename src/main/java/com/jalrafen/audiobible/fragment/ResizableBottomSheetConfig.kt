/*
 * Holds the sheet's peek height as a fraction of the parent's height, 0.05 by default.
 */
package com.jalrafen.audiobible.fragment

class ResizableBottomSheetConfig {
    @JvmField
    var peekRatio = 0.05f
}
