/*
 * Event notifier typed for BibleExtensionEventSync listeners of the extension manager.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import com.jalrafen.audiobible.util.EventNotifier;

public class BibleExtensionNotifier extends EventNotifier<BibleExtensionManager.BibleExtensionEventSync> {
}
