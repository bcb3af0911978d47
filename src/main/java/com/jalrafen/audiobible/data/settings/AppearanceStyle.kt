package com.jalrafen.audiobible.data.settings

/**
 * User preference for the app's visual style.
 *
 * `SYSTEM` follows the device light/dark setting. `LIGHT` and `DARK` force a scheme regardless of the system.
 */
enum class AppearanceStyle { SYSTEM, LIGHT, DARK }
