/*
 * Holds an ordered list of Bible positions with their verses and one current index into both, and
 * ties that index to chapter audio played through AudioServiceHelper. Navigation (picker results,
 * showPosition, jumpToPlaylist, chapter and verse buttons, media events) rebuilds the list in
 * setPositions or moves the index in selectVerse, and both refresh the controls and store the
 * position in UserSettings. startPlayback loads the chapter's audio file and timing marks. While
 * audio plays, verseFollower polls every 250 ms so that followAudio can move the current verse
 * along with it, and onSequenceEnded picks what plays next. Notifier registrations and service
 * bindings made in onCreate are released in onDestroy, and view work checks binding, which is null
 * whenever no view exists.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.IntentCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.jalrafen.audiobible.activity.AdvancedSearchActivity;
import com.jalrafen.audiobible.activity.BooksActivity;
import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.AudioServicePlaybackRate;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.databinding.FragmentPlayerBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.ShareUtils;
import com.jalrafen.audiobible.util.TimingMarkUtils;
import com.jalrafen.audiobible.view.BookView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bible reader and player. In Bible mode it shows one chapter of the current Bible; in
 * playlist mode (arguments "playlistUUID", "playlistSection", "playlistSectionVerse") it shows the
 * verses of one playlist section. The chapter audio plays from the current verse, and the current
 * verse follows the audio by the chapter's timing marks.
 */
public class PlayerFragment extends Fragment implements TabFragment, AudioServiceHelper.IAudioServiceHelper,
        BookView.OnVerseClickListener, ActivityResultCallback<ActivityResult> {

    /**
     * Source names given to AudioServiceHelper in onCreate, chosen by whether a playlistUUID
     * argument is present; onAudioEvent ignores events whose source id differs from the helper's.
     */
    private static final String BIBLE_SOURCE = "bible";
    private static final String PLAYLIST_SOURCE = "playlist";
    /**
     * Delay between followAudio polls, so a verse change in the audio is shown at most about this
     * late.
     */
    private static final int POLL_INTERVAL_MS = 250;
    /**
     * Cycled by nextPlaybackRate. playbackRateIndex starts at 1 (1f), so the first press gives
     * 1.25x, and a press at 2x wraps back to 0.75x.
     */
    private static final float[] PLAYBACK_RATES = { 0.75f, 1f, 1.25f, 1.5f, 2f };

    /**
     * Player-wide events: selector 12 (another player starts) pauses every Bible player.
     */
    public static final PlayerEventNotifier playerEvents = new PlayerEventNotifier();

    /**
     * Static, so one notifier is shared by every PlayerFragment; each instance adds its
     * playerEventSync in onCreate and removes it in onDestroy.
     */
    public static class PlayerEventNotifier extends EventNotifier<PlayerEventSync> {
    }

    /**
     * Callback does nothing by default, so a sync overrides only the events it needs.
     */
    public abstract static class PlayerEventSync extends EventSync {
        public void onPauseRequested() {}
    }

    public final Logger logger = LoggerFactory.getLogger(PlayerFragment.class);

    /**
     * Null before onCreateView and after onDestroyView; every method that touches views either
     * checks it or is reached only through a view listener.
     */
    public FragmentPlayerBinding binding;
    /**
     * Created in onCreate. Its service field stays null until the connection is made, which
     * startPlayback and nextPlaybackRate check.
     */
    public AudioServiceHelper audioServiceHelper;
    /**
     * Set asynchronously once the bound service connects; downloadChapter does nothing until then.
     */
    public DownloadService downloadService;
    public ServiceConnection downloadServiceConnection;
    /**
     * Null until the sleep timer service connects; onSequenceEnded then skips the timer check.
     */
    public SleepTimerService sleepTimerService;
    public ServiceConnection sleepTimerServiceConnection;
    /**
     * Main-looper handler, so verseFollower runs on the UI thread and may update views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The shown positions and their verses, in the same order. currentVerseIndex indexes both.
     */
    public final ArrayList<BiblePosition> positions = new ArrayList<>();
    public final ArrayList<Verse> verses = new ArrayList<>();
    /**
     * -1 exactly when positions is empty. setPositions clamps it into range, and selectVerse
     * ignores indices outside it.
     */
    public int currentVerseIndex = -1;

    /**
     * Timing marks (ms, indexed by verse) of the chapter whose audio is loaded, and its file.
     */
    public int[] timingMarks;
    /**
     * Compared with the chapter's resolved file in startPlayback to skip reloading the same audio.
     * Set to null when the Bible or track changes, which forces the next playback to reload the
     * file and its timing marks.
     */
    public String loadedAudioFile;

    /**
     * Non-null means playlist mode; playlistSection is then the index of the shown section.
     */
    public Playlist playlist;
    public int playlistSection;
    /**
     * Toggled by the repeat button and kept only in this field. onSequenceEnded uses it to restart
     * from the first listed verse.
     */
    public boolean repeat;
    public int playbackRateIndex = 1;
    /**
     * The chapter whose download the user started. Download events act only while it is set, and
     * it is cleared on success or failure.
     */
    public Chapter downloadingChapter;
    /**
     * Set by showPosition while no view exists and consumed by reload, which runs from
     * onViewCreated.
     */
    public BiblePosition pendingPosition;

    /**
     * Registered in onCreate, before the fragment starts, as registerForActivityResult requires;
     * this fragment is the callback through onActivityResult.
     */
    public ActivityResultLauncher<Intent> fastPickerLauncher;

    /**
     * A single instance, so handler.removeCallbacks can cancel whatever poll is pending;
     * followAudio reposts it while playback continues.
     */
    public final Runnable verseFollower = new Runnable() {
        @Override
        public void run() {
            followAudio();
        }
    };

    public final PlayerEventSync playerEventSync = new PlayerEventSync() {
        @Override
        public void onPauseRequested() {
            pausePlayback();
        }
    };

    public final DownloadService.DownloadServiceEventSync downloadEventSync = new DownloadService.DownloadServiceEventSync() {
        // The file argument is not compared. Every file event rechecks whether the awaited
        // chapter's audio exists now, so events for other files change nothing while it is still
        // missing.
        @Override
        public void onFileEvent(String file) {
            // Plays once the awaited chapter audio exists.
            if (downloadingChapter != null && FileUtils.exists(downloadingChapter.resolveAudioFile())) {
                // Cleared before startPlayback, so a later file event cannot start playback a
                // second time.
                downloadingChapter = null;
                showProgress(false, 0);
                startPlayback();
            }
        }

        @Override
        public void onProgressEvent(int progress, String url) {
            // The url is not checked: any download progress moves the bar while a chapter is
            // awaited.
            if (downloadingChapter != null) {
                showProgress(true, progress);
            }
        }

        @Override
        public void onFailed(String file) {
            // A failure only hides the bar and stops waiting; no message is shown.
            if (downloadingChapter != null) {
                downloadingChapter = null;
                showProgress(false, 0);
            }
        }
    };

    public final UserSettings.Companion.UserSettingsEventSync settingsEventSync = new UserSettings.Companion.UserSettingsEventSync() {
        @Override
        public void onSettingChanged(String name) {
            if (name.startsWith("cbatkr")) {
                // Another audio track: the loaded file no longer matches.
                boolean playing = isPlaying();
                pausePlayback();
                // isPlaying was read before pausing so that playback resumes only if it was
                // running. Clearing the file makes startPlayback reload the audio and timing marks
                // for the new track.
                loadedAudioFile = null;
                if (playing) {
                    startPlayback();
                }
            } else if (name.startsWith("font") || name.startsWith("text") || name.startsWith("currentVerse")) {
                // The reading settings: font, fontSize, text(Background)Color, currentVerse(Text|Indicator)Color/Style.
                applyReadingSettings();
            }
        }
    };

    public final SleepTimerService.SleepTimerServiceEventSync sleepTimerSync = new SleepTimerService.SleepTimerServiceEventSync() {
        @Override
        public void onTimerExpired() {
            // Refreshing the controls after the pause switches the button back to the play icon.
            pausePlayback();
            updateControls();
        }
    };

    public final Library.LibraryEventSync librarySync = new Library.LibraryEventSync() {
        @Override
        public void onBibleSelected() {
            pausePlayback();
            // Cleared so the next playback loads the new Bible's audio. In playlist mode reload
            // rebuilds the section from the new Bible's verses.
            loadedAudioFile = null;
            reload();
        }
    };

    /**
     * Empty public constructor, which the framework needs to re-create the fragment.
     */
    public PlayerFragment() {
    }

    // region lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        String playlistUUID = arguments != null ? arguments.getString("playlistUUID") : null;
        // Chosen once, at creation: a player created without playlistUUID keeps the Bible source
        // even after it later jumps to a playlist.
        audioServiceHelper = new AudioServiceHelper(this, playlistUUID != null ? PLAYLIST_SOURCE : BIBLE_SOURCE);
        fastPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

        // These registrations last until onDestroy, beyond the view's life, so their handlers can
        // run while binding is null.
        playerEvents.addSync(playerEventSync);
        DownloadService.notifier.addSync(downloadEventSync);
        UserSettings.addEventSync(settingsEventSync);
        SleepTimerService.eventNotifier.addSync(sleepTimerSync);
        // If Library has no instance yet, librarySync is not added here, and Bible changes are not
        // received.
        if (Library.getInstance() != null) {
            Library.getInstance().addEventSync(librarySync);
        }

        // When the connection is made, onConnected refreshes the controls.
        audioServiceHelper.connect(requireContext(), this);

        // BIND_AUTO_CREATE starts the service if needed. The binder is cast to
        // DownloadServiceBinder to reach the service instance.
        downloadServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                downloadService = ((DownloadService.DownloadServiceBinder) service).service;
            }
        };
        requireContext().bindService(new Intent(requireContext(), DownloadService.class), downloadServiceConnection, Context.BIND_AUTO_CREATE);

        // Same pattern as the download service; the timer mode read in onSequenceEnded comes from
        // this instance.
        sleepTimerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sleepTimerService = ((SleepTimerService.SleepTimerServiceBinder) service).service;
            }
        };
        requireContext().bindService(new Intent(requireContext(), SleepTimerService.class), sleepTimerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentPlayerBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Verse taps in the book view arrive at onVerseClicked.
        binding.bookView.verseClickListener = this;
        binding.playPauseButton.setOnClickListener(v -> togglePlayback());
        binding.previousButton.setOnClickListener(v -> previousChapter());
        binding.nextButton.setOnClickListener(v -> nextChapter());
        binding.rewindButton.setOnClickListener(v -> previousVerse());
        binding.forwardButton.setOnClickListener(v -> nextVerse());
        binding.repeatButton.setOnClickListener(v -> {
            repeat = !repeat;
            binding.repeatButton.setActivated(repeat);
        });
        binding.speedButton.setOnClickListener(v -> nextPlaybackRate());
        // ADJUST_SAME with FLAG_SHOW_UI opens the system volume panel for the music stream without
        // changing the level.
        binding.volumeButton.setOnClickListener(v -> {
            AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        });
        // Level 0, 1 or 2 opens the picker at the step matching the book, chapter or verse button.
        binding.bookButton.setOnClickListener(v -> openFastPicker(0));
        binding.chapterButton.setOnClickListener(v -> openFastPicker(1));
        binding.verseButton.setOnClickListener(v -> openFastPicker(2));
        binding.favoriteButton.setOnClickListener(v -> toggleBookmark());
        binding.getRoot().findViewById(R.id.highlight_button).setOnClickListener(v -> showHighlightPicker());
        binding.getRoot().findViewById(R.id.note_button).setOnClickListener(v -> showNoteEditor());
        binding.shareButton.setOnClickListener(v -> shareVerse());
        binding.infoButton.setOnClickListener(v -> showBibleInfo());
        // Without a drawer layout in the activity, the menu button does nothing.
        binding.menuButton.setOnClickListener(v -> {
            DrawerLayout drawer = requireActivity().findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.openDrawer(GravityCompat.START);
            }
        });
        binding.closeButton.setOnClickListener(v -> closePlaylist());
        // The secondary button only dismisses the prompt overlay that showPrompt opened.
        binding.secondaryButton.setOnClickListener(v -> binding.overlayFrame.setVisibility(View.GONE));
        binding.toolbar.inflateMenu(R.menu.player_actions);
        binding.toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_reading_settings) {
                new ReadingSettingsBottomSheet().show(getChildFragmentManager(), "ReadingSettings");
                return true;
            } else if (item.getItemId() == R.id.action_search) {
                // Search starts from the current position, which is null when no verse is shown.
                startActivity(new Intent(requireContext(), AdvancedSearchActivity.class).putExtra("searchPosition", currentPosition()));
                return true;
            } else if (item.getItemId() == R.id.action_manage_audio) {
                // The current Bible's chapter audio, book by book.
                startActivity(new Intent(requireContext(), BooksActivity.class));
                return true;
            }
            return false;
        });

        CastButtonFactory.setUpMediaRouteButton(requireContext().getApplicationContext(), binding.mediaRouteButton);

        // Applied before content loads so the verses are first drawn in the user's style.
        applyReadingSettings();

        Bundle arguments = getArguments();
        // The playlist arguments are used only on the first view creation. When the view is
        // re-created, playlist is already set and reload rebuilds from the stored fields, keeping
        // section and verse. A position that showPosition left pending takes precedence over both.
        if (arguments != null && arguments.getString("playlistUUID") != null && playlist == null && pendingPosition == null) {
            jumpToPlaylist(arguments.getString("playlistUUID"), arguments.getInt("playlistSection", 0), arguments.getInt("playlistSectionVerse", 0));
        } else {
            reload();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops polling while the view is gone; the next audioPlaying event starts it again.
        handler.removeCallbacks(verseFollower);
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each removal matches an add in onCreate.
        playerEvents.removeSync(playerEventSync);
        DownloadService.notifier.removeSync(downloadEventSync);
        UserSettings.removeEventSync(settingsEventSync);
        SleepTimerService.eventNotifier.removeSync(sleepTimerSync);
        if (Library.getInstance() != null) {
            Library.getInstance().removeEventSync(librarySync);
        }

        audioServiceHelper.disconnect(getContext());
        // Unbinds only once, and only while a context is still attached.
        if (downloadServiceConnection != null && getContext() != null) {
            getContext().unbindService(downloadServiceConnection);
            downloadServiceConnection = null;
        }
        if (sleepTimerServiceConnection != null && getContext() != null) {
            getContext().unbindService(sleepTimerServiceConnection);
            sleepTimerServiceConnection = null;
        }
    }

    // endregion

    // region callers

    /**
     * Shows a Bible position in Bible mode. Without an end position selectedVerse is the verse to
     * select; with one the range starts at start's verse.
     */
    public final void showPosition(BiblePosition start, @Nullable BiblePosition end, int selectedVerse) {
        // Works on a copy, so the caller's position is not changed.
        BiblePosition position = start.copy();
        // Example: start verse 4 with selectedVerse 9 shows verse 9 when end is null, but verse 4
        // when an end is given. A negative verse is then raised to 0.
        if (end == null) {
            position.verse = selectedVerse;
        }
        position.verse = Math.max(position.verse, 0);

        // Leaving playlist mode stops its audio first.
        if (playlist != null) {
            pausePlayback();
            playlist = null;
        }
        // 0 marks Bible mode and 1 playlist mode (set in jumpToPlaylist). The position is stored
        // before the view check, so it is kept even while the load waits.
        UserSettings.setInt("currentPlaybackState", 0);
        UserSettings.setObject("currentBiblePosition", position);

        if (binding == null) {
            // Shown once the view exists.
            pendingPosition = position;
            return;
        }
        loadChapter(position);
    }

    public final void jumpToPosition(BiblePosition start, @Nullable BiblePosition end, int selectedVerse) {
        showPosition(start, end, selectedVerse);
    }

    /**
     * Switches to playlist mode at the given section and verse offset within the section.
     */
    public final void jumpToPlaylist(String playlistUUID, int section, int sectionVerse) {
        // A null or unknown UUID is only logged, and the current state is left as it was.
        Playlist found = playlistUUID != null ? UserContentManager.getInstance().findPlaylist(playlistUUID) : null;
        if (found == null) {
            logger.error("Playlist " + playlistUUID + " not found.");
            return;
        }
        PlaylistSection playlistSectionRecord = found.getSection(section);
        if (playlistSectionRecord == null) {
            logger.error("Playlist " + playlistUUID + " has no section " + section + ".");
            return;
        }

        // Paused before the switch, so audio from the old list does not go on under the new
        // verses.
        pausePlayback();
        playlist = found;
        playlistSection = section;

        UserSettings.setInt("currentPlaybackState", 1);
        UserSettings.setString("currentPlaylist", playlistUUID);
        UserSettings.setInt(playlistUUID + "_section", section);

        // Without a view the mode fields and settings change but no verses are built; reload from
        // onViewCreated calls back here with the stored playlist and section.
        if (binding == null) {
            return;
        }

        ArrayList<BiblePosition> sectionPositions = new ArrayList<>();
        for (PlaylistSectionEntry entry : playlistSectionRecord.getEntries()) {
            // Only entries with non-empty text contribute verses, in entry order; each verse
            // object is cast to BiblePosition.
            if (!TextUtils.isEmpty(entry.text)) {
                for (Object verse : entry.getVerses()) {
                    sectionPositions.add((BiblePosition) verse);
                }
            }
        }
        // setPositions drops positions the current Bible has no verse for, so sectionVerse indexes
        // the filtered list and is clamped to it.
        setPositions(sectionPositions, sectionVerse);

        // The history keeps the playlist entry, so it reopens the playlist at this section and verse.
        if (currentVerseIndex >= 0) {
            HistoryEntry entry = new HistoryEntry();
            entry.position = positions.get(currentVerseIndex);
            entry.playlist = playlistUUID;
            entry.playlistSection = section;
            // Holds the index in the filtered list, not a verse number.
            entry.playlistVerse = currentVerseIndex;
            addToHistory(entry);
        }
    }

    /** Puts the entry first in the reading history, unless the history already holds it. */
    private void addToHistory(HistoryEntry entry) {
        // If no HistoryManager or history list exists, nothing is recorded. A new entry goes to
        // index 0, so the newest is first, and is saved at once.
        HistoryManager historyManager = Managers.get(HistoryManager.class);
        if (historyManager != null && historyManager.history != null && !historyManager.history.contains(entry)) {
            historyManager.history.add(0, entry);
            historyManager.saveHistory();
        }
    }

    /**
     * Leaves playlist mode and shows the saved Bible position again.
     */
    public final void exitPlaylist() {
        if (playlist != null) {
            pausePlayback();
            playlist = null;
            UserSettings.setInt("currentPlaybackState", 0);
        }
        // In playlist mode saveCurrentPosition does not write currentBiblePosition, so this
        // restores the Bible position held before the playlist opened.
        loadCurrentPosition();
    }

    /**
     * An open prompt is closed first; a Bible-tab player in playlist mode returns to the Bible.
     */
    @Override
    public boolean onBackPressed() {
        if (binding != null && binding.overlayFrame.getVisibility() == View.VISIBLE) {
            binding.overlayFrame.setVisibility(View.GONE);
            return true;
        }
        // A player nested in a parent fragment returns false here and leaves back handling to its
        // parent.
        if (playlist != null && getParentFragment() == null) {
            exitPlaylist();
            return true;
        }
        return false;
    }

    // endregion

    // region reader

    public final void reload() {
        // Order of precedence: a position waiting for the view, then the open playlist, then the
        // saved Bible position.
        if (pendingPosition != null) {
            BiblePosition position = pendingPosition;
            pendingPosition = null;
            loadChapter(position);
        } else if (playlist != null) {
            // Read first because jumpToPlaylist pauses; playback resumes afterwards only if it had
            // been running.
            boolean playing = isPlaying();
            // Rebuilds the section at the current index; Math.max turns -1 (empty list) into 0.
            jumpToPlaylist(playlist.uuid, playlistSection, Math.max(currentVerseIndex, 0));
            if (playing) {
                startPlayback();
            }
        } else {
            loadCurrentPosition();
        }
    }

    public final void loadCurrentPosition() {
        BiblePosition position = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
        // With nothing saved, opens the book from AppSettings "defaultBook" at chapter 0, verse 0.
        if (position == null) {
            position = new BiblePosition(AppSettings.Companion.getInt("defaultBook", 0), 0, 0);
        }
        loadChapter(position);
    }

    public final void loadChapter(BiblePosition position) {
        Bible bible = currentBible();
        if (binding == null) {
            return;
        }
        if (bible == null) {
            // Posted to the root view, so the toast appears after the current layout work.
            binding.getRoot().post(() -> Toast.makeText(requireContext(), R.string.player_no_bible, Toast.LENGTH_SHORT).show());
            return;
        }
        Chapter chapter = bible.getChapter(position);
        if (chapter == null) {
            logger.error("Invalid position " + position);
            return;
        }
        // When the text may not be shown, the purchase screen opens and the verses already shown
        // stay.
        if (!Managers.get(BillingManager.class).canShowText(position)) {
            Intent intent = new Intent(requireContext(), PurchaseActivity.class);
            startActivity(intent);
            return;
        }

        List<BiblePosition> chapterPositions = chapter.getPositions(false);
        // A chapter with no positions gives an empty list, and currentVerseIndex becomes -1.
        setPositions(chapterPositions != null ? chapterPositions : new ArrayList<>(), position.verse);

        HistoryEntry entry = new HistoryEntry();
        // History records the chapter's position from bible.getPosition, not the verse.
        entry.position = bible.getPosition(chapter);
        addToHistory(entry);
    }

    /**
     * Shows the given positions (skipping any without a verse) and selects index.
     */
    public final void setPositions(List<BiblePosition> newPositions, int index) {
        // With no current Bible both lists stay empty.
        Bible bible = currentBible();
        positions.clear();
        verses.clear();
        if (bible != null) {
            for (BiblePosition p : newPositions) {
                Verse verse = bible.getVerse(p);
                if (verse != null) {
                    positions.add(p);
                    verses.add(verse);
                }
            }
        }

        // Parallel to verses; 0 means no highlight. A colour is set only when the highlight has a
        // non-zero colour that maps to a colour resource.
        int[] highlightColors = new int[verses.size()];
        UserContentManager uc = UserContentManager.getInstance();
        for (int i = 0; uc != null && i < positions.size(); i++) {
            Highlight highlight = uc.findHighlight(positions.get(i));
            if (highlight != null && highlight.color != 0 && Highlight.getColorResource(highlight.color) != 0) {
                highlightColors[i] = requireContext().getColor(Highlight.getColorResource(highlight.color));
            }
        }

        // Example: with 12 positions, index 20 becomes 11, index -3 becomes 0, and an empty list
        // gives -1.
        currentVerseIndex = positions.isEmpty() ? -1 : Math.min(Math.max(index, 0), positions.size() - 1);
        if (binding != null) {
            binding.bookView.setVerses(verses, highlightColors, currentVerseIndex);
        }
        updateControls();
        saveCurrentPosition();
    }

    public final void selectVerse(int index, boolean smoothScroll) {
        // Out-of-range indices are ignored, leaving the selection and the stored position
        // unchanged.
        if (index < 0 || index >= positions.size()) {
            return;
        }
        currentVerseIndex = index;
        if (binding != null) {
            binding.bookView.setCurrentVerseIndex(index, smoothScroll);
        }
        updateControls();
        saveCurrentPosition();
    }

    public final void saveCurrentPosition() {
        BiblePosition position = currentPosition();
        if (position == null) {
            return;
        }
        // Written in both modes; the Bible position key is written only outside playlist mode.
        UserSettings.setObject("currentlySelectedBibleVerse", position);
        if (playlist != null) {
            // Keys are built from the playlist's uuid; "_item" holds the index in the shown list.
            UserSettings.setInt(playlist.uuid + "_section", playlistSection);
            UserSettings.setInt(playlist.uuid + "_item", currentVerseIndex);
        } else {
            UserSettings.setObject("currentBiblePosition", position);
        }
        // Listeners of PlaybackPositionNotifier hear about every saved position.
        PlaybackPositionNotifier.instance.notifyEvent(PlaybackPositionNotifier.PlaybackPositionEventSync::onNotify);
    }

    public final void updateControls() {
        if (binding == null) {
            return;
        }
        Bible bible = currentBible();
        BiblePosition position = currentPosition();
        // The playback controls are hidden unless the current chapter reports itself available.
        boolean hasAudio = false;
        if (bible != null && position != null) {
            Chapter chapter = bible.getChapter(position);
            hasAudio = chapter != null && chapter.isAvailable();

            binding.toolbar.setTitle(bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));
            binding.toolbar.setSubtitle(playlist != null ? playlist.name : bible.name);
            binding.bookButton.setText(bible.getBook(position).name);
            // Chapter and verse are stored from 0, so chapter 0 is shown as "1".
            binding.chapterButton.setText(String.format(Locale.getDefault(), "%d", position.chapter + 1));
            binding.verseButton.setText(String.format(Locale.getDefault(), "%d", position.verse + 1));
            binding.favoriteButton.setActivated(UserContentManager.getInstance() != null && UserContentManager.getInstance().findBookmark(position) != null);
            // Hidden only when preventPlaybackSpeedChange is TRUE; null counts as allowed.
            binding.speedButton.setVisibility(Boolean.TRUE.equals(bible.preventPlaybackSpeedChange) ? View.GONE : View.VISIBLE);
        }
        binding.controlsLayout.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
        binding.closeButton.setVisibility(playlist != null ? View.VISIBLE : View.GONE);
        binding.playPauseButton.setImageResource(isPlaying() ? R.drawable.ic_media_pause_states : R.drawable.ic_media_play_states);
    }

    public final void applyReadingSettings() {
        if (binding == null) {
            return;
        }
        // Each setting has a default for when it is unset; currentVerseTextColor defaults to the
        // textColor just read, so that read must come first.
        int fontSize = UserSettings.getInt("fontSize", 16);
        int textColor = UserSettings.getInt("textColor", requireContext().getColor(R.color.default_verse_text_color));
        int indicatorColor = UserSettings.getInt("currentVerseIndicatorColor", 0x40808080);
        // Only "serif", in any case, gives the serif face; any other value, including none, gives
        // sans serif.
        Typeface typeface = "serif".equalsIgnoreCase(UserSettings.getString("font")) ? Typeface.SERIF : Typeface.SANS_SERIF;
        int backgroundColor = UserSettings.getInt("textBackgroundColor", requireContext().getColor(R.color.white_color));
        int currentVerseTextColor = UserSettings.getInt("currentVerseTextColor", textColor);
        int indicatorStyle = UserSettings.getInt("currentVerseIndicatorStyle", BookView.STYLE_HIGHLIGHT);
        binding.bookView.setTextStyle(textColor, fontSize, indicatorColor, typeface, backgroundColor, currentVerseTextColor, indicatorStyle);
    }

    @Override
    public void onVerseClicked(int index) {
        // Pausing, selecting and restarting makes startPlayback seek to the tapped verse's timing
        // mark.
        boolean playing = isPlaying();
        if (playing) {
            pausePlayback();
        }
        selectVerse(index, false);
        if (playing) {
            startPlayback();
        }
    }

    public final void openFastPicker(int level) {
        Intent intent = new Intent(requireContext(), FastPickerActivity.class);
        // The picker is asked to jump to a position, starting from the current one.
        intent.setAction("actionJumpPosition");
        intent.putExtra("level", level);
        intent.putExtra("positionStart", currentPosition());
        fastPickerLauncher.launch(intent);
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Cancelled results, or results without data, change nothing.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            BiblePosition start = IntentCompat.getParcelableExtra(result.getData(), "positionStart", BiblePosition.class);
            BiblePosition end = IntentCompat.getParcelableExtra(result.getData(), "positionEnd", BiblePosition.class);
            if (start != null) {
                // Negative fields are raised to 0 so the position names a real book, chapter and
                // verse.
                start.book = Math.max(start.book, 0);
                start.chapter = Math.max(start.chapter, 0);
                start.verse = Math.max(start.verse, 0);
                boolean wasPlaying = isPlaying();
                // isPlaying was read before the move. startPlayback then plays from the picked
                // verse, loading another chapter's audio when the file differs.
                showPosition(start, null, start.verse);
                if (wasPlaying) {
                    startPlayback();
                }
            }
        }
    }

    public final void toggleBookmark() {
        BiblePosition position = currentPosition();
        UserContentManager uc = UserContentManager.getInstance();
        if (position == null || uc == null) {
            return;
        }
        String title = currentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL);
        // Toggles: adds a bookmark if the position has none, otherwise removes it. A copy is
        // stored so later changes to the shown position do not reach the bookmark.
        if (uc.findBookmark(position) == null) {
            Bookmark bookmark = new Bookmark();
            bookmark.position = position.copy();
            bookmark.text = title;
            uc.addBookmark(bookmark, false);
            Toast.makeText(requireContext(), getString(R.string.player_bookmark_added_format, title), Toast.LENGTH_SHORT).show();
        } else {
            uc.removeBookmark(position, false);
            Toast.makeText(requireContext(), getString(R.string.bookmark_removed_message_format, title), Toast.LENGTH_SHORT).show();
        }
        // Refreshes the favourite button's activated state.
        updateControls();
    }

    /** Offers the highlight colours for the selected verse. */
    public final void showHighlightPicker() {
        BiblePosition position = currentPosition();
        if (position != null) {
            ArrayList<BiblePosition> selected = new ArrayList<>();
            // The picker gets a one-item list holding a copy of the current position.
            selected.add(position.copy());
            HighlightPickerBottomSheet.Companion.show(getChildFragmentManager(), selected);
        }
    }

    /** Opens the note of the selected verse, new or existing. */
    public final void showNoteEditor() {
        BiblePosition position = currentPosition();
        if (position != null) {
            UserNoteEditorBottomSheet.Companion.show(getChildFragmentManager(), position.copy());
        }
    }

    public final void shareVerse() {
        BiblePosition position = currentPosition();
        if (position == null) {
            return;
        }
        Bible bible = currentBible();
        // verses runs parallel to positions, so the same index gives the verse text.
        Verse verse = verses.get(currentVerseIndex);
        String title = bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL);
        // Falls back to the Bible's name when no share footer is set.
        String footer = bible.verseShareFooter != null ? bible.verseShareFooter : bible.name;
        String plainText = verse.getPlainText() + "\n" + title + " (" + footer + ")";
        // Only the HTML version escapes the text. The plain version reads "verse text", a line
        // break, then "Title (footer)".
        String html = "<html><body><p>" + TextUtils.htmlEncode(verse.getPlainText()) + "</p><p>" + TextUtils.htmlEncode(title)
                + " (" + TextUtils.htmlEncode(footer) + ")</p></body></html>";
        ShareUtils.share(requireContext(), plainText, html, title, getString(R.string.share));
    }

    public final void showBibleInfo() {
        Bible bible = currentBible();
        if (bible == null) {
            return;
        }
        StringBuilder message = new StringBuilder();
        if (bible.description != null) {
            message.append(bible.description);
        }
        if (bible.copyright != null) {
            for (String line : bible.copyright) {
                message.append(message.length() > 0 ? "\n" : "").append(line);
            }
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(bible.name)
                .setMessage(message.toString())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public final void closePlaylist() {
        // Inside a NavigationFragment the player is removed from the parent's back stack after
        // pausing; elsewhere it returns to Bible mode.
        if (getParentFragment() instanceof NavigationFragment) {
            pausePlayback();
            getParentFragment().getChildFragmentManager().popBackStack();
        } else {
            exitPlaylist();
        }
    }

    // endregion

    // region audio

    public final boolean isPlaying() {
        // True only while the helper's loaded source is this player's and its service is playing,
        // so audio from another source reads as not playing.
        return audioServiceHelper != null && audioServiceHelper.isLoadedSource() && audioServiceHelper.service.isPlayerPlaying();
    }

    public final void togglePlayback() {
        if (isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    public final void pausePlayback() {
        // The poll is cancelled even when another source owns the player.
        handler.removeCallbacks(verseFollower);
        if (audioServiceHelper != null && audioServiceHelper.isLoadedSource()) {
            audioServiceHelper.service.pausePlayback(true);
        }
    }

    /**
     * Plays the current verse's chapter audio from the verse's timing mark. Audio that is not
     * owned opens a purchase prompt; audio not on the device opens a download prompt.
     */
    public final void startPlayback() {
        BiblePosition position = currentPosition();
        Bible bible = currentBible();
        // Does nothing before the audio service connects or when no verse is shown.
        if (position == null || bible == null || audioServiceHelper.service == null) {
            return;
        }
        Chapter chapter = bible.getChapter(position);
        // A chapter that is not available is skipped silently, without a prompt.
        if (chapter == null || !chapter.isAvailable()) {
            return;
        }
        String chapterTitle = bible.getChapterTitle(chapter, Bible.PositionTitleFormat.FULL);

        // Checked before the file, so a chapter that is not owned never offers a download.
        if (!TvBibleFragment.isChapterAccessible(position)) {
            showPrompt(getString(R.string.player_audio_purcahse_required_prompt_title),
                    getString(R.string.player_audio_purcahse_required_prompt_msg, chapterTitle),
                    getString(R.string.purchase_buy_now),
                    v -> {
                        // Hides the prompt before leaving for the purchase screen.
                        binding.overlayFrame.setVisibility(View.GONE);
                        startActivity(new Intent(requireContext(), PurchaseActivity.class));
                    });
            return;
        }

        String audioFile = chapter.resolveAudioFile();
        if (!FileUtils.exists(audioFile)) {
            showPrompt(getString(R.string.player_audio_download_title),
                    getString(R.string.player_audio_download_message, chapterTitle),
                    getString(R.string.download),
                    v -> {
                        binding.overlayFrame.setVisibility(View.GONE);
                        // Starts the download; downloadEventSync starts playback once the file is
                        // there.
                        downloadChapter(chapter);
                    });
            return;
        }

        Bundle extras = new Bundle();
        extras.putString("bible_id", bible.id);
        extras.putString("bible_name", bible.name);
        extras.putString("bible_language", bible.language);

        // Reloads when the chapter file changed or another source took the player. Timing marks
        // are computed first, so a read error aborts before anything is loaded and the old
        // loadedAudioFile is kept.
        if (!audioFile.equals(loadedAudioFile) || !audioServiceHelper.isLoadedSource()) {
            try {
                timingMarks = TimingMarkUtils.computeTimingMarks(chapter);
            } catch (IOException e) {
                Toast.makeText(requireContext(), R.string.playback_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!audioServiceHelper.load(audioFile, audioFile, bible.name, chapterTitle, bible.name, extras, false)) {
                // Cleared so the next attempt loads again rather than treating the file as loaded.
                loadedAudioFile = null;
                Toast.makeText(requireContext(), R.string.playback_error, Toast.LENGTH_SHORT).show();
                return;
            }
            loadedAudioFile = audioFile;
        }

        AudioService service = audioServiceHelper.service;
        // Starts at the current verse's timing mark, with the verse's full title as the playing
        // item.
        service.startPlayback(getVerseStartOffset(position), bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL),
                "bible", chapterTitle, extras);
    }

    public final int getVerseStartOffset(BiblePosition position) {
        // No marks, or a verse beyond them, starts at 0: with 10 marks, verse 12 plays from the
        // start of the file.
        if (timingMarks == null || position.verse >= timingMarks.length) {
            return 0;
        }
        // With chapter extras on, verse 1 starts at 0 so the introduction is heard.
        if (position.verse == 0 && UserSettings.getBoolean("playChapterExtras")) {
            return 0;
        }
        return timingMarks[position.verse];
    }

    /**
     * Moves the current verse along with the audio. When the audio reaches a verse the list does
     * not continue with (the end of a playlist entry), playback moves to the next listed verse.
     */
    public final void followAudio() {
        // Returning without reposting ends the poll loop by itself once playback stops or the list
        // is empty.
        if (!isPlaying() || currentVerseIndex < 0) {
            return;
        }
        int millis = audioServiceHelper.service.mediaPlayer.getCurrentPosition();
        BiblePosition position = positions.get(currentVerseIndex);
        if (timingMarks != null) {
            int verse = position.verse;
            // Advances while the next verse's mark has been reached. Example: marks [0, 5000,
            // 9000, 14000], current verse 1, player at 9500 ms gives verse 2.
            while (verse + 1 < timingMarks.length && timingMarks[verse + 1] <= millis) {
                verse++;
            }
            if (verse != position.verse) {
                TrackerManager.INSTANCE.markChapterRead(currentBible(), position);
                // Skips listed verses the audio has already passed.
                int next = currentVerseIndex + 1;
                // Example: listed verses 1, 2, 3 in one chapter with the audio at verse 3 select
                // index 2. With listed verses 1, 2, 5 and the audio at verse 3, index 1 holds
                // verse 2, which does not match, so playback stops and moves on through
                // onSequenceEnded.
                while (next + 1 < positions.size() && position.inSameChapter(positions.get(next + 1)) && positions.get(next + 1).verse <= verse) {
                    next++;
                }
                if (next < positions.size() && position.inSameChapter(positions.get(next)) && positions.get(next).verse == verse) {
                    selectVerse(next, true);
                } else {
                    pausePlayback();
                    onSequenceEnded(false);
                    return;
                }
            }
        }
        // Re-armed only after a check that did not end the sequence.
        handler.postDelayed(verseFollower, POLL_INTERVAL_MS);
    }

    /**
     * The audio for the listed verses ran out: continue with the next listed verse, the next
     * chapter, or (in playlist mode) the next section.
     */
    public final void onSequenceEnded(boolean chapterFinished) {
        // A sleep timer set to the end of the chapter (or of the book, when the next chapter is in another book)
        // ends here, and playback goes no further.
        if (chapterFinished && sleepTimerService != null && currentVerseIndex >= 0 && currentVerseIndex < positions.size()) {
            Chapter chapter = currentBible().getChapter(positions.get(currentVerseIndex));
            Chapter next = chapter != null ? currentBible().getNextChapter(chapter) : null;
            // Only a finished chapter (the audioFinished event) consults the timer; a gap found by
            // followAudio does not. CHAPTER stops after any chapter; BOOK stops when no next
            // chapter exists or it lies in another book.
            if (sleepTimerService.mode == SleepTimerService.SleepTimerMode.CHAPTER
                    || (sleepTimerService.mode == SleepTimerService.SleepTimerMode.BOOK && chapter != null && (next == null || next.book != chapter.book))) {
                sleepTimerService.stopTimer();
                return;
            }
        }
        // Defaults to the listed verse after the current one.
        int next = currentVerseIndex + 1;
        if (currentVerseIndex >= 0 && currentVerseIndex < positions.size()) {
            BiblePosition position = positions.get(currentVerseIndex);
            TrackerManager.INSTANCE.markChapterRead(currentBible(), position);
            // The whole chapter audio has played: listed verses left in this chapter are done.
            while (chapterFinished && next < positions.size() && position.inSameChapter(positions.get(next))) {
                next++;
            }
        }
        // Tried in order: the next listed verse, the whole list again when repeat is on, the next
        // playlist section, then the next Bible chapter.
        if (next < positions.size()) {
            selectVerse(next, true);
            startPlayback();
        } else if (repeat) {
            selectVerse(0, false);
            startPlayback();
        } else if (playlist != null) {
            PlaylistSection section = playlist.getSection(playlistSection);
            if (section != null) {
                // The section is marked completed and saved before moving on, even when nothing
                // plays next.
                section.completed = true;
                UserContentManager.getInstance().savePlaylistRecord(playlist);
            }
            if (playlistSection + 1 < playlist.getSectionCount()) {
                jumpToPlaylist(playlist.uuid, playlistSection + 1, 0);
                startPlayback();
            } else if (UserSettings.getBoolean("repeatPlaylists")) {
                jumpToPlaylist(playlist.uuid, 0, 0);
                startPlayback();
            }
        } else if (nextChapter()) {
            startPlayback();
        }
    }

    public final void previousVerse() {
        // At either end of the list the verse buttons do nothing.
        if (currentVerseIndex > 0) {
            moveTo(currentVerseIndex - 1);
        }
    }

    public final void nextVerse() {
        if (currentVerseIndex + 1 < positions.size()) {
            moveTo(currentVerseIndex + 1);
        }
    }

    /**
     * Like onVerseClicked, but scrolls smoothly to the new verse.
     */
    public final void moveTo(int index) {
        boolean playing = isPlaying();
        if (playing) {
            pausePlayback();
        }
        selectVerse(index, true);
        if (playing) {
            startPlayback();
        }
    }

    public final boolean nextChapter() {
        return changeChapter(true);
    }

    public final boolean previousChapter() {
        return changeChapter(false);
    }

    /**
     * In Bible mode the next/previous chapter; in playlist mode the next/previous section.
     */
    public final boolean changeChapter(boolean forward) {
        boolean playing = isPlaying();
        if (playing) {
            pausePlayback();
        }
        boolean moved = false;
        if (playlist != null) {
            // In playlist mode the buttons step one section, within 0 and the section count.
            int section = playlistSection + (forward ? 1 : -1);
            if (section >= 0 && section < playlist.getSectionCount()) {
                jumpToPlaylist(playlist.uuid, section, 0);
                moved = true;
            }
        } else {
            BiblePosition position = currentPosition();
            Bible bible = currentBible();
            if (position != null && bible != null) {
                Chapter chapter = bible.getChapter(position);
                Chapter other = forward ? bible.getNextChapter(chapter) : bible.getPreviousChapter(chapter);
                if (other != null) {
                    // Opens the other chapter at its first verse through showPosition.
                    showPosition(bible.getPosition(other), null, 0);
                    moved = true;
                }
            }
        }
        // Playback resumes even when nothing moved, then starting again from the current verse's
        // mark.
        if (playing) {
            startPlayback();
        }
        return moved;
    }

    public final void nextPlaybackRate() {
        // Wraps with the modulo; see PLAYBACK_RATES for the cycle.
        playbackRateIndex = (playbackRateIndex + 1) % PLAYBACK_RATES.length;
        float rate = PLAYBACK_RATES[playbackRateIndex];
        // Whole rates drop the decimals: 1f gives "1x", 1.25f gives "1.25x". Locale.US keeps the
        // point as the separator.
        String label = String.format(Locale.US, "%sx", rate == (int) rate ? Integer.toString((int) rate) : Float.toString(rate));
        // Without a service the index and toast still change, but the player's rate does not.
        if (audioServiceHelper.service != null) {
            audioServiceHelper.service.setPlaybackRate(new AudioServicePlaybackRate(label, rate));
        }
        Toast.makeText(requireContext(), getString(R.string.player_playback_speed_format, label), Toast.LENGTH_SHORT).show();
    }

    public final void downloadChapter(Chapter chapter) {
        Bible bible = currentBible();
        if (downloadService == null || bible == null) {
            return;
        }
        // Set before queueing so the download's events are matched to this chapter; the bar starts
        // at 0.
        downloadingChapter = chapter;
        showProgress(true, 0);
        downloadService.addToQueue(chapter.book.testament.getAudioId(), chapter.resolveAudioFile(), chapter.resolveTimingMarkFile(),
                bible.getChapterTitle(chapter, Bible.PositionTitleFormat.FULL_STANDARD),
                bible.getChapterTitle(chapter, Bible.PositionTitleFormat.FULL), bible);
    }

    public final void showProgress(boolean show, int percent) {
        if (binding != null) {
            binding.progressPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            binding.progressIndicator.setProgress(percent);
        }
    }

    public final void showPrompt(String title, String message, String action, View.OnClickListener listener) {
        if (binding == null) {
            return;
        }
        binding.titleText.setText(title);
        binding.subtitleText.setText(message);
        binding.primaryButton.setText(action);
        // Replaces the previous prompt's action; the overlay stays until that button, the
        // secondary button or back hides it.
        binding.primaryButton.setOnClickListener(listener);
        binding.overlayFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnected() {
        updateControls();
    }

    @Override
    public void onAudioEvent(String eventType, String sourceId, int position, String title, String sourceUrl, String artist) {
        if (audioServiceHelper == null) {
            return;
        }
        // Compared case-insensitively. An event from another source only stops the polling.
        if (!audioServiceHelper.sourceId.equalsIgnoreCase(sourceId)) {
            // Another source took the player.
            handler.removeCallbacks(verseFollower);
            updateControls();
            return;
        }
        switch (eventType) {
            case "audioPlaying":
                handler.removeCallbacks(verseFollower);
                // Removed before posting, so at most one poll is pending.
                handler.postDelayed(verseFollower, POLL_INTERVAL_MS);
                break;
            case "audioStop":
                // The STOP key or the notification's delete action.
                pausePlayback();
                break;
            case "audioPaused":
            case "audioError":
                handler.removeCallbacks(verseFollower);
                break;
            case "audioFinished":
                handler.removeCallbacks(verseFollower);
                // The whole chapter file has played, so onSequenceEnded skips the listed verses
                // left in it.
                onSequenceEnded(true);
                break;
            case "audioPlayToggled":
                togglePlayback();
                break;
            case "audioPlay":
                startPlayback();
                break;
            case "audioPause":
                pausePlayback();
                break;
            case "audioNext":
                nextChapter();
                break;
            case "audioPrevious":
                previousChapter();
                break;
            case "audioFF":
                nextVerse();
                break;
            case "audioRW":
                previousVerse();
                break;
        }
        // The controls are refreshed after every event from this player's source.
        updateControls();
    }

    // endregion

    @Nullable
    public final BiblePosition currentPosition() {
        // Null whenever the index is outside the list, including -1.
        return currentVerseIndex >= 0 && currentVerseIndex < positions.size() ? positions.get(currentVerseIndex) : null;
    }

    @Nullable
    public static Bible currentBible() {
        Library library = Library.getInstance();
        // Static, so it is usable without a fragment; null when no Library instance exists.
        return library != null ? library.currentBible : null;
    }
}
