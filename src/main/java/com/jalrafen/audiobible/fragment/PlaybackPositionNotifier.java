/*
 * Provides one static PlaybackPositionEventNotifier shared by all callers and typed to
 * PlaybackPositionEventSync receivers. Subclasses of that receiver override onNotify, which does
 * nothing by default.
 */
package com.jalrafen.audiobible.fragment;

import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;

public class PlaybackPositionNotifier {

// --------------------------- PROPERTIES ---------------------------------------------------

  public static final PlaybackPositionEventNotifier instance = new PlaybackPositionEventNotifier();

// --------------------------- INTERNAL CLASSES ---------------------------------------------------

  public static abstract class PlaybackPositionEventSync extends EventSync {
    public void onNotify() {
    }
  }

  public static class PlaybackPositionEventNotifier extends EventNotifier<PlaybackPositionEventSync> {
  }
}
