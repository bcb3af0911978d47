/*
 * Shows one chapter of the current bible as a verse list on a TV screen and plays its audio verse
 * by verse through a bound audio service, queueing the chapter's audio with a download service
 * when the file is missing. The saved position is loaded when the first of the audio or download
 * connections reports in. Verse moves go through scrollToVerse, which clamps the shared cursor,
 * highlights the row and saves the position. When a chapter plays, timing marks are computed so
 * that audioPlaying events can schedule PlaybackRunnable at each verse boundary. On start the
 * fragment may also switch to the organization's recommended bible, downloading it first when it
 * is not installed.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.activity.TvBiblePurchaseActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.ServiceConnection;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BibleAudioTrack;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Testament;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.databinding.ActivityTvBibleBinding;
import com.jalrafen.audiobible.databinding.LoadingDialogBinding;
import com.jalrafen.audiobible.databinding.TvBibleTextItemBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.TimingMarkUtils;
import com.jalrafen.audiobible.widget.TvFocusHelper;
import com.jalrafen.billing.Product;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.dortefen.lcmbible.R;

import unnamed.FragmentClickListener;
import unnamed.FragmentRunnable;
import unnamed.ViewBindingErrors;

/**
 * currentVerseIndex is a single cursor over versePositions that navigation, playback timing and
 * the service and media-session callbacks all read and move; playbackHandler and the session
 * callback run on the main looper with the UI.
 */
public class TvBibleFragment extends TvFragment implements AudioServiceHelper.IAudioServiceHelper, AudioManager.OnAudioFocusChangeListener, ActivityResultCallback<ActivityResult>, TvFocusHelper
{
   /**
    * Set in onStart when binding begins and cleared in onDestroy after unbinding; null means there
    * is nothing to unbind.
    */
   public ServiceConnection downloadServiceConnection;

   /**
    * Set when the recommended-bible dialog opens and cleared by BibleDownloadCallback.onError;
    * while it is true, loadBibleIfNeeded returns at once, so the calls from onStart and from the
    * settings callback cannot open a second dialog.
    */
   public boolean isBibleDownloading;

   /**
    * Shared by every instance; firing onPauseRequested through it pauses each fragment whose
    * fragmentEventSync is registered.
    */
   public static final TvBibleFragmentEventNotifier eventNotifier = new TvBibleFragmentEventNotifier();

   public final UserSettings.Companion.UserSettingsEventSync settingsEventSync = new UserSettings.Companion.UserSettingsEventSync()
   {
      @Override
      public void onSettingChanged(String key)
      {
         // Settings under this key prefix refresh the track button. If bible audio is playing, it
         // is paused and started again so that playChapter reloads the audio with the current
         // track selection.
         if (key.startsWith("cbatkr"))
         {
            refreshTrackControls();

            if (audioServiceHelper != null && audioServiceHelper.isPlayingSource(AUDIO_SOURCE))
            {
               pausePlayback();
               startPlayback();
            }
         }
      }
   };

   /**
    * Both events rerun refreshPlayerState, whose track check depends on the bible's owned audio
    * tracks.
    */
   public final LoginManagerHelper.LoginEventSync loginEventSync = new LoginManagerHelper.LoginEventSync()
   {
      @Override
      public void onLogout()
      {
         refreshPlayerState();
      }

      @Override
      public void onLogin()
      {
         refreshPlayerState();
      }
   };

   /**
    * Completed and canceled purchases both rerun refreshPlayerState, so the play and track buttons
    * match the current ownership.
    */
   public final BillingManager.BillingManagerEventSync billingEventSync = new BillingManager.BillingManagerEventSync()
   {
      @Override
      public void onPurchaseComplete(Product product, String sku)
      {
         refreshPlayerState();
      }

      @Override
      public void onPurchaseCanceled(Product product, String sku)
      {
         refreshPlayerState();
      }
   };

   /**
    * Set by onPause when it pauses a playing player, and consumed by the next onResume to start
    * playback again.
    */
   public boolean resumePlaybackPending;
   /**
    * Index into versePositions and into the rows of the verse list, not a verse number; an
    * out-of-range value makes startPlayback do nothing and getVerseStartOffset return 0.
    */
   public int currentVerseIndex;

   /**
    * Source name passed to the helper's load call and checked with isPlayingSource.
    */
   private static final String AUDIO_SOURCE = "bible";

   /**
    * Evaluates to "bibleAudio". It is given to the helper as its name and compared, ignoring case,
    * with the audio type of incoming events in onAudioEvent.
    */
   private static final String BIBLE_AUDIO_SOURCE = AUDIO_SOURCE + "Audio";

   /**
    * Holds the bible-install subscription added by BibleDownloadCallback; disposing it in
    * onDestroy stops that result from being delivered.
    */
   public final CompositeDisposable disposables = new CompositeDisposable();

   /**
    * Each event carries a file URL. Progress and failure are shown only when the URL matches
    * downloadingChapter, while queue and file events hide the progress bar for any URL.
    */
   public final DownloadService.DownloadServiceEventSync downloadEventSync = new DownloadService.DownloadServiceEventSync()
   {
      @Override
      public void onQueueEvent(String downloadUrl)
      {
         if (binding != null)
         {
            binding.tvBibleDownloadProgressContainer.setVisibility(View.INVISIBLE);
         }
         downloadingChapter = null;
      }

      @Override
      public void onFileEvent(String downloadUrl)
      {
         if (binding != null)
         {
            binding.tvBibleDownloadProgressContainer.setVisibility(View.INVISIBLE);
         }

         downloadingChapter = null;

         // Starting again lets playChapter find the downloaded file on disk and play from the
         // current verse.
         startPlayback();
      }

      @Override
      public void onProgressEvent(int percent, String downloadUrl)
      {
         if (binding != null && downloadingChapter != null && downloadingChapter.resolveAudioFile().equals(downloadUrl))
         {
            binding.tvBibleDownloadProgressBar.setProgress(percent);
         }
      }

      @Override
      public void onFailed(String downloadUrl)
      {
         if (binding != null && downloadingChapter != null && downloadingChapter.resolveAudioFile().equals(downloadUrl))
         {
            // A failure leaves the bar visible at zero rather than hiding it.
            binding.tvBibleDownloadProgressContainer.setVisibility(View.VISIBLE);
            binding.tvBibleDownloadProgressBar.setProgress(0);
         }
      }
   };

   /**
    * Chapter whose audio playChapter last queued; queue and file events reset it to null.
    */
   public Chapter downloadingChapter;

   public ActivityResultLauncher<Intent> downloadLauncher;

   /**
    * Created once in onCreateView and posted on playbackHandler to advance verses; audioPaused and
    * onDestroyView remove it.
    */
   public PlaybackRunnable playbackRunnable;

   /**
    * Positions of the loaded chapter from getPositions(true); currentVerseIndex indexes this list,
    * and the timing code looks up each entry's verse field.
    */
   public List<BiblePosition> versePositions;

   /**
    * Verses of the loaded chapter shown by the adapter; verse navigation and PlaybackRunnable take
    * its size minus one as the last index.
    */
   public List<Verse> chapterPositions;

   /**
    * Set by whichever of the audio or download connections reports first, so the saved position
    * loads once per binding; onDestroy resets it.
    */
   public boolean isServiceBound;

   /**
    * Guards the listener registration in onCreateView so that a recreated view does not register
    * again; onDestroy clears it along with the removals.
    */
   public boolean isListening;

   public DownloadService downloadService;

   public AudioServiceHelper audioServiceHelper;

   public Handler playbackHandler;

   /**
    * Start offsets indexed by verse number, in the units of the player position and the handler
    * delays they are combined with; null after a failed computation or before any chapter has
    * played.
    */
   public int[] verseTimingMarks;

   /**
    * A session pause pauses bible playback; a session play is only logged.
    */
   public final MediaSession.Callback mediaSessionCallback = new MediaSession.Callback()
   {
      @Override
      public void onPlay()
      {
         Log.w(getClass().toString(), "*******  onPlay");
      }

      @Override
      public void onPause()
      {
         pausePlayback();

         Log.w(getClass().toString(), "*******  onPause");
      }
   };

   /**
    * Registered with the static eventNotifier, so a pause request sent from elsewhere pauses this
    * fragment's playback.
    */
   public final TvBibleFragmentEventSync fragmentEventSync = new TvBibleFragmentEventSync()
   {
      @Override
      public void onPauseRequested()
      {
         pausePlayback();
      }
   };

   public ActivityTvBibleBinding binding;

   public TvBibleFragment()
   {
   }

   public abstract static class TvBibleFragmentEventSync extends EventSync
   {
      public void onPauseRequested() {}
   }

   public static class TvBibleFragmentEventNotifier extends EventNotifier<TvBibleFragmentEventSync>
   {
   }

   public static class VerseViewHolder extends RecyclerView.ViewHolder
   {
      public final TvBibleTextItemBinding binding;

      public VerseViewHolder(TvBibleTextItemBinding binding)
      {
         super(binding.getRoot());

         this.binding = binding;
      }
   }

   /**
    * Each chapter load builds a new adapter. selectedIndex starts at 0, so the first row is
    * highlighted until scrollToVerse moves the highlight.
    */
   public static class VersesAdapter extends RecyclerView.Adapter<VerseViewHolder>
   {
      public final ArrayList<Verse> verses;
      public final LayoutInflater inflater;

      public int selectedIndex;

      public VersesAdapter(FragmentActivity activity, List<Verse> verses)
      {
         this.inflater = LayoutInflater.from(activity);
         // The list is copied, so later changes to the caller's list do not reach the adapter.
         this.verses = new ArrayList<>(verses);
      }

      @Override
      public final int getItemCount()
      {
         return verses.size();
      }

      @Override
      public final void onBindViewHolder(VerseViewHolder holder, int position)
      {
         Verse verse = verses.get(position);

         // Row labels come from the list position, so row 0 shows "1." whatever number the verse
         // itself carries.
         String localized = (position + 1) + ".";

         TvBibleTextItemBinding binding = holder.binding;

         binding.tvBibleVerseNumberTextView.setText(localized);
         binding.tvBibleVerseTextView.setText(verse.getPlainText());

         // Rebinding re-reads selectedIndex, which is how the notifyItemChanged calls in
         // scrollToVerse move the highlight.
         holder.itemView.setSelected(position == selectedIndex);
      }

      @Override
      public final VerseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
      {
         View view = inflater.inflate(R.layout.tv_bible_text_item, parent, false);

         // id follows the view being looked up, so the failure message names the first missing
         // view.
         int id = R.id.tv_bible_verse_number_text_view;
         TextView verseNumberView = ViewBindings.findChildViewById(view, R.id.tv_bible_verse_number_text_view);
         if (verseNumberView != null)
         {
            id = R.id.tv_bible_verse_text_view;
            TextView verseTextView = ViewBindings.findChildViewById(view, R.id.tv_bible_verse_text_view);
            if (verseTextView != null)
            {
               TvBibleTextItemBinding binding = new TvBibleTextItemBinding((LinearLayout)view, verseNumberView, verseTextView);

               return new VerseViewHolder(binding);
            }
         }

         ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
         return null;
      }
   }

   @Override
   public final void onStop()
   {
      super.onStop();
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
   {
      Log.w(getClass().toString(), "*******  onCreateView");

      // The handler, runnable and helper outlive view recreation; each is created only when
      // missing, so a helper already connected in onStart is kept.
      if (playbackHandler == null)
      {
         playbackHandler = new Handler(Looper.getMainLooper());
      }

      if (playbackRunnable == null)
      {
         playbackRunnable = new PlaybackRunnable();
      }

      if (audioServiceHelper == null)
      {
         audioServiceHelper = new AudioServiceHelper(this, BIBLE_AUDIO_SOURCE);
      }

      // onDestroy removes each of these five listeners and clears isListening.
      if (!isListening)
      {
         isListening = true;

         ManagerHelper manager = LoginManager.getInstance();
         if (manager != null)
         {
            manager.addSync(loginEventSync);
         }

         manager = BillingManager.getInstance();
         if (manager != null)
         {
            manager.addSync(billingEventSync);
         }

         DownloadService.eventNotifier.addSync(downloadEventSync);

         eventNotifier.addSync(fragmentEventSync);

         UserSettings.addEventSync(settingsEventSync);
      }

      View view = inflater.inflate(R.layout.activity_tv_bible, group, false);

      // id is set before each lookup, so a failed check reports the missing view by name; the
      // binding is built only when all ten views are found.
      int id;

      // @formatter:off
      id = R.id.tv_bible_download_progress_bar;            ProgressBar progressBar = ViewBindings.findChildViewById(view, id);
      if (progressBar != null) {
      id = R.id.tv_bible_download_progress_container;      LinearLayout progressLayout = ViewBindings.findChildViewById(view, id);
      if (progressLayout != null) {
      id = R.id.tv_bible_next_chapter_button;              ImageButton nextChapterButton = ViewBindings.findChildViewById(view, id);
      if (nextChapterButton != null) {
      id = R.id.tv_bible_next_verse_button;                ImageButton nextVerseButton = ViewBindings.findChildViewById(view, id);
      if (nextVerseButton != null) {
      id = R.id.tv_bible_play_button;                      ImageButton playButton = ViewBindings.findChildViewById(view, id);
      if (playButton != null) {
      id = R.id.tv_bible_position_button;                  Button plainButton = ViewBindings.findChildViewById(view, id);
      if (plainButton != null) {
      id = R.id.tv_bible_previous_chapter_button;          ImageButton previousChapterButton = ViewBindings.findChildViewById(view, id);
      if (previousChapterButton != null) {
      id = R.id.tv_bible_previous_verse_button;            ImageButton previousVerseButton = ViewBindings.findChildViewById(view, id);
      if (previousVerseButton != null) {
      id = R.id.tv_bible_recycler_view;                    RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
      if (recyclerView != null) {
      id = R.id.tv_bible_track_button;                     ImageButton trackButton = ViewBindings.findChildViewById(view, id);
      if (trackButton != null) {

         binding = new ActivityTvBibleBinding((LinearLayout)view,
               progressBar,
               progressLayout,
               nextChapterButton,
               nextVerseButton,
               playButton,
               plainButton,
               previousChapterButton,
               previousVerseButton,
               recyclerView,
               trackButton);
      // @formatter:on

            plainButton.setOnClickListener(new FragmentClickListener(this, (byte)0));
            binding.tvBibleTrackButton.setOnClickListener(new FragmentClickListener(this, (byte)1));
            binding.tvBiblePreviousChapterButton.setOnClickListener(new FragmentClickListener(this, (byte)2));
            binding.tvBiblePreviousVerseButton.setOnClickListener(new FragmentClickListener(this, (byte)3));
            binding.tvBiblePlayButton.setOnClickListener(new FragmentClickListener(this, (byte)4));
            binding.tvBibleNextVerseButton.setOnClickListener(new FragmentClickListener(this, (byte)5));
            binding.tvBibleNextChapterButton.setOnClickListener(new FragmentClickListener(this, (byte)6));

            // Results from activities started with this launcher come back to onActivityResult.
            downloadLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

            return binding.getRoot();
         }
         }
         }
         }
         }
         }
         }
         }
         }
         }

      ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
      return null;
   }

   /**
    * Shows the play button only when the current verse's testament has audio, then refreshes the
    * track button; the play-button check is skipped while the view is gone or no valid verse is
    * loaded.
    */
   public final void refreshPlayerState()
   {
      if (binding != null)
      {
         if (versePositions != null && currentVerseIndex > -1 && currentVerseIndex < versePositions.size())
         {
            BiblePosition position = versePositions.get(currentVerseIndex);
            Bible bible = Library.getInstance().currentBible;
            Book book = bible.getBook(position);
            Testament testament = book.testament;
            boolean hasAudio = testament.hasAudio();

            binding.tvBiblePlayButton.setVisibility(hasAudio ? View.VISIBLE : View.INVISIBLE);
         }
      }

      refreshTrackControls();
   }

   @Override
   public final void requestInitialFocus()
   {
      if (binding != null)
      {
         binding.tvBiblePositionButton.requestFocus();
      }
   }

   /**
    * Returns true for the play/pause, fast-forward and rewind keys it acts on, and false for any
    * other key.
    */
   @Override
   public final boolean handleKeyDown(int keyCode, KeyEvent event)
   {
      // play/pause toggle
      if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
      {
         if (!audioServiceHelper.isPlayingSource(AUDIO_SOURCE))
         {
            startPlayback();
         }
         else
         {
            pausePlayback();
         }
      }
      //fast forward key, and "FF" button on screen
      else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
      {
         playNextVerse();
      }
      //rewind key, and "RW" button on screen
      else
      {
         if (keyCode != KeyEvent.KEYCODE_MEDIA_REWIND)
         {
            return false;
         }

         playPreviousVerse();
      }

      return true;
   }

   /**
    * Switches to the organization's recommended bible when no bible is current yet or the current
    * one's id differs. If the recommended bible is installed, it is selected and the saved
    * position reloads. Otherwise it is downloaded behind a dialog that cannot be dismissed.
    */
   public final void loadBibleIfNeeded()
   {
      // Returns at once while a download is in progress, so the repeated calls from onStart and
      // the settings callback cannot start a second one.
      if (!isBibleDownloading)
      {
         DynamicMenu menu = OrganizationSettings.menu;
         if (menu != null)
         {
            String bibleId = menu.recommendedBibleId;
            if (!TextUtils.isEmpty(bibleId))
            {
               Bible currentBible = Library.getInstance().currentBible;
               // A first start has no current bible yet, as on the phone.
               if (currentBible == null || currentBible.id != null)
               {
                  String currentId = currentBible != null ? currentBible.id : null;
                  // Example: a current id "A" with a recommended id "A" stops here; no current
                  // bible, or a current id "B", goes on to switch.
                  if (currentId == null || !currentId.equals(bibleId))
                  {
                     Bible bible = Library.getInstance().findBible(bibleId);
                     if (bible != null)
                     {
                        Library library = Library.getInstance();
                        library.setCurrentBible(bible.id);
                        // The newly selected bible's saved position is loaded into the view
                        // straight away.
                        loadCurrentPosition();
                     }
                     else
                     {
                        LoadingDialogBinding dialogBinding = LoadingDialogBinding.inflate(LayoutInflater.from(requireContext()));
                        dialogBinding.titleView.setText(getString(R.string.please_wait));
                        dialogBinding.messageView.setText(getString(R.string.preparing_to_download_bible_msg));
                        dialogBinding.progressBar.setIndeterminate(false);
                        // A maximum of 100 matches the percent that
                        // BibleDownloadCallback.onProgress writes.
                        dialogBinding.progressBar.setMax(100);

                        // The dialog cannot be cancelled by the user; it is passed to the
                        // callback, which dismisses it.
                        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setCancelable(false)
                              .setView(dialogBinding.rootLayout)
                              .create();
                        dialog.show();

                        // The flag is set before the request, so an error reported at once still
                        // clears it.
                        isBibleDownloading = true;
                        LoginManager loginManager = Managers.get(LoginManager.class);
                        loginManager.requestAppContent(bibleId, new BibleDownloadCallback(this, dialogBinding, bibleId, dialog));
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public final void onStart()
   {
      super.onStart();

      // Runs first with the menu already held, then again through OrganizationSettingsCallback
      // when the fetch ends.
      loadBibleIfNeeded();

      LoginManager manager = LoginManager.getInstance();
      if (manager != null)
      {
         manager.fetchOrganizationSettings(new OrganizationSettingsCallback(this));
      }

      TvMediaSessionManager mediaSessionManager = Managers.get(TvMediaSessionManager.class);

      MediaSession mediaSession = mediaSessionManager.session;
      Context context = mediaSessionManager.context;

      // The session is created once on the shared manager and reused on later starts.
      if (mediaSession == null)
      {
         mediaSessionManager.session = new MediaSession(context, "AudioBible");
      }

      mediaSessionManager.setActive(true);

      mediaSession = mediaSessionManager.session;

      if (mediaSession != null)
      {
         // Session callbacks are delivered on the main looper, the same thread as the verse
         // handler.
         Handler handler = new Handler(Looper.getMainLooper());
         mediaSession.setCallback(mediaSessionCallback, handler);
      }

      if (mediaSessionManager.session != null)
      {
         int requestCode = 99;

         Intent activityIntent = new Intent(context, TvMainActivity.class);

         // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
         // FLAG_UPDATE_CURRENT updates an existing intent with the same request code.
         int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
         PendingIntent mediaButtonIntent = PendingIntent.getActivity(context, requestCode, activityIntent, intentFlags);

         mediaSessionManager.session.setSessionActivity(mediaButtonIntent);
      }

      // On the first start both services are bound and their connection callbacks load the
      // position; once bound, a later start loads it directly.
      if (!isServiceBound)
      {
         if (audioServiceHelper != null)
         {
            audioServiceHelper.connect(getContext(), this);
         }

         downloadServiceConnection = new DownloadServiceConnection(this);
         requireActivity().bindService(new Intent(getContext(), DownloadService.class), downloadServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         loadCurrentPosition();
      }
   }

   /**
    * Needs a loaded chapter and a valid currentVerseIndex. The metadata title is the full title of
    * the current verse's position, and the subtitle is the bible name.
    */
   public final void updateMediaSessionMetadata()
   {
      TvMediaSessionManager mediaSessionManager = Managers.get(TvMediaSessionManager.class);
      Bible bible = Managers.get(Library.class).currentBible;
      BiblePosition position = versePositions.get(currentVerseIndex);
      String chapterTitle = bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL);
      mediaSessionManager.updateMetadata(chapterTitle, bible.name);
   }

   /**
    * Uses the same isServiceBound flag as DownloadServiceConnection, so the position loads only
    * for the first of the two connections.
    */
   @Override
   public final void onConnected()
   {
      if (!isServiceBound)
      {
         isServiceBound = true;

         loadCurrentPosition();
      }
   }

   @Override
   public final void onAudioFocusChange(int focusChange)
   {
   }

   /**
    * At index 0 it moves to the last verse of the previous chapter. When audio is playing, the
    * pause, scroll, start order restarts it at the new verse's offset, because startPlayback reads
    * currentVerseIndex.
    */
   public final void playPreviousVerse()
   {
      if (chapterPositions == null || chapterPositions.isEmpty())
      {
         return;
      }

      if (currentVerseIndex > 0 && currentVerseIndex < chapterPositions.size())
      {
         currentVerseIndex--;

         // if already playing
         if (audioServiceHelper.isPlayingSource(AUDIO_SOURCE))
         {
            pausePlayback();
            scrollToVerse(currentVerseIndex, true);
            startPlayback();
         }
         else
         {
            scrollToVerse(currentVerseIndex, true);
         }
      }
      else
      {
         playPreviousChapter(true);
      }
   }

   /**
    * Finds the current chapter from the first loaded position and loads the one before it,
    * resuming audio if bible audio was playing; at the first chapter it does nothing.
    */
   public final void playPreviousChapter(boolean startAtLastVerse)
   {
      if (versePositions == null || versePositions.isEmpty())
      {
         return;
      }

      Bible bible = Managers.get(Library.class).currentBible;
      BiblePosition firstPosition = versePositions.get(0);
      Chapter chapter = bible.getChapter(firstPosition);
      Chapter previousChapter = bible.getPreviousChapter(chapter);

      if (previousChapter != null)
      {
         int previousVerseIndex;

         if (startAtLastVerse)
         {
            // Example: a previous chapter with 31 verses gives index 30, which scrollToVerse
            // clamps to the last loaded position if the list is shorter.
            previousVerseIndex = previousChapter.verseCount - 1;
         }
         else
         {
            previousVerseIndex = 0;
         }

         BiblePosition position = bible.getPosition(previousChapter);
         // Read before loadChapter replaces the lists; pausing first stops the old chapter's audio
         // before the positions change.
         boolean wasPlaying = audioServiceHelper.isPlayingSource(AUDIO_SOURCE);

         if (wasPlaying)
         {
            pausePlayback();
         }

         loadChapter(position);
         scrollToVerse(previousVerseIndex, false);

         if (wasPlaying)
         {
            startPlayback();
         }
      }
   }

   public final void playNextVerse()
   {
      if (chapterPositions == null || chapterPositions.isEmpty())
         return;

      // if not at the end of the chapter
      if (currentVerseIndex < chapterPositions.size() - 1)
      {
         currentVerseIndex++;

         // if already playing
         if (audioServiceHelper.isPlayingSource(AUDIO_SOURCE))
         {
            pausePlayback();
            scrollToVerse(currentVerseIndex, true);
            startPlayback();
         }
         else
         {
            scrollToVerse(currentVerseIndex, true);
         }
      }
      else
      {
         playNextChapter();
      }
   }

   /**
    * Loads the chapter after the current one at the position bible.getPosition returns, restarting
    * audio if it was playing; at the last chapter nothing changes, and onAudioEvent detects this
    * from an unchanged versePositions list.
    */
   public final void playNextChapter()
   {
      if (versePositions == null || versePositions.isEmpty())
      {
         return;
      }

      Bible bible = Managers.get(Library.class).currentBible;
      BiblePosition firstPosition = versePositions.get(0);
      Chapter chapter = bible.getChapter(firstPosition);
      Chapter nextChapter = bible.getNextChapter(chapter);

      if (nextChapter != null)
      {
         BiblePosition position = bible.getPosition(nextChapter);
         boolean wasPlaying = audioServiceHelper.isPlayingSource(AUDIO_SOURCE);

         if (wasPlaying)
         {
            pausePlayback();
         }

         loadChapter(position);

         if (wasPlaying)
         {
            startPlayback();
         }
      }
   }

   /**
    * Without text rights for the position it opens the purchase screen in text mode and keeps the
    * current chapter. With rights and a live view, it replaces both lists, builds a new adapter
    * and jumps to the position's verse, raised to at least 0.
    */
   public final void loadChapter(BiblePosition position)
   {
      BillingManager billingManager = Managers.get(BillingManager.class);

      if (billingManager.canShowText(position) == true)
      {
         if (binding != null)
         {
            Bible bible = Managers.get(Library.class).currentBible;
            Chapter chapter = bible.getChapter(position);

            chapterPositions = chapter.getVerses();
            versePositions = chapter.getPositions(true);

            VersesAdapter adapter = new VersesAdapter(requireActivity(), chapterPositions);

            binding.tvBibleRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            binding.tvBibleRecyclerView.setAdapter(adapter);

            int verseIndex = Math.max(position.verse, 0);

            scrollToVerse(verseIndex, false);
         }
      }
      else
      {
         Intent intent = new Intent(getContext(), TvBiblePurchaseActivity.class);

         intent.putExtra("mode", "text");
         startActivity(intent);
      }
   }

   /**
    * Audio is allowed when the selected track's version is "proclaim", the position is free, the
    * testament's audio id is owned, or the SKU resolved from the narrator is owned. With no
    * selected track or no narrator, the testament audio id is resolved instead.
    */
   public static boolean isChapterAccessible(BiblePosition position)
   {
      BillingManager billingManager = Managers.get(BillingManager.class);
      Bible bible = Managers.get(Library.class).currentBible;
      Chapter chapter = bible.getChapter(position);
      Testament testament = chapter.book.testament;
      String testamentAudioId = testament.getAudioId();
      BibleAudioTrack audioTrack = bible.getSelectedAudioTrack();

      String narrator = null;
      if (audioTrack != null)
      {
         narrator = audioTrack.narrator;
      }

      String narratorAudioId;
      if (narrator != null)
      {
         narratorAudioId = billingManager.resolveSku(narrator);
      }
      else
      {
         narratorAudioId = billingManager.resolveSku(testamentAudioId);
      }

      if ((audioTrack != null && audioTrack.version.equals("proclaim") == true) ||
            BillingManager.isFreeAudioPosition(position) ||
            billingManager.isOwned(testamentAudioId) ||
            billingManager.isOwned(narratorAudioId))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Returns without a sound for testaments that have no audio, and sends the user to the audio
    * purchase screen when access is missing. With the file on disk it needs timing marks, loads
    * the audio and starts at the current verse. Without the file it queues the chapter for
    * download and leaves playback to the download's file event.
    */
   private void playChapter(BiblePosition position)
   {
      Chapter chapter = Managers.get(Library.class).currentBible.getChapter(position);
      Book book = chapter.book;
      Testament testament = book.testament;
      Bible bible = testament.bible;

      if (testament.hasAudio() == false)
      {
         return;
      }

      if (isChapterAccessible(position) == false)
      {
         Intent intent = new Intent(getContext(), TvBiblePurchaseActivity.class);

         intent.putExtra("mode", "audio");
         startActivity(intent);
         return;
      }

      if (FileUtils.exists(chapter.resolveAudioFile()) == true)
      {
         try
         {
            // The verse start offsets and the verse-advance timer both depend on these marks, so a
            // failure here ends the attempt.
            verseTimingMarks = TimingMarkUtils.computeTimingMarks(chapter);
         }
         catch (Exception e)
         {
            Log.w(getClass().toString(), "Failed to load timing marks", e);

            verseTimingMarks = null;
         }

         if (verseTimingMarks == null)
         {
            return;
         }

         // The chapter field is shown plus one, so chapter 2 is titled with the book name followed
         // by 3.
         String title = book.name + " " + (position.chapter + 1);

         Bundle extras = new Bundle();

         {
            BibleAudioTrack audioTrack = bible.getSelectedAudioTrack();

            extras.putString("bible_id", bible.id);
            extras.putString("bible_translation", bible.translation);
            extras.putString("bible_language", bible.language);
            extras.putString("bible_name", bible.name);
            extras.putString("bible_track_type", audioTrack.version);
            extras.putString("bible_track_id", audioTrack.trackKey);
            extras.putString("bible_track_name", audioTrack.trackId);
            extras.putString("bible_track_path", audioTrack.book);
            extras.putString("bible_track_audio_id", audioTrack.chapterLabel);
         }

         boolean load = audioServiceHelper.load(chapter.resolveAudioFile(),
               AUDIO_SOURCE,
               book.testament.getAudioId(),
               "bible player",
               title,
               extras,
               true);

         // Playback starts only after a successful load with a bound service, at
         // getVerseStartOffset, so audio begins at the current verse.
         if (load == true)
         {
            AudioServiceHelper helper = audioServiceHelper;
            int startOffset = getVerseStartOffset();
            String positionTitle = bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL);
            AudioService audioService = helper.service;

            if (audioService != null)
            {
               audioService.startPlayback(startOffset, positionTitle, helper.title, helper.subtitle, helper.extras);
            }
         }

         TvMediaSessionManager mediaSessionManager = Managers.get(TvMediaSessionManager.class);

         // The session is set to playing after the load attempt, whether or not the service
         // started.
         mediaSessionManager.updatePlaybackState(PlaybackState.STATE_PLAYING, PlaybackState.ACTION_PAUSE);
      }
      else
      {
         // begin download

         Bible currentBible = Managers.get(Library.class).currentBible;
         Chapter chapter2 = currentBible.getChapter(position);

         if (isChapterAccessible(position) == true && FileUtils.exists(chapter2.resolveAudioFile()) == false)
         {
            // Kept so that progress and failure events can be matched to this chapter's audio URL.
            downloadingChapter = chapter2;
            downloadService.addToQueue(chapter2.book.testament.getAudioId(),
                  chapter2.resolveAudioFile(),
                  chapter2.resolveTimingMarkFile(),
                  currentBible.getChapterTitle(chapter2, Bible.PositionTitleFormat.FULL_STANDARD),
                  currentBible.getChapterTitle(chapter2, Bible.PositionTitleFormat.FULL),
                  currentBible);
         }
      }
   }

   /**
    * Acts only while the helper has a loaded source: it pauses the service if one is bound and
    * reports paused, with a play action, to the media session.
    */
   public final void pausePlayback()
   {
      if (audioServiceHelper != null)
      {
         if (audioServiceHelper.isLoadedSource() == true)
         {
            AudioService audioService = audioServiceHelper.service;

            if (audioService != null)
            {
               audioService.pausePlayback(true);
            }

            TvMediaSessionManager mediaSessionManager = Managers.get(TvMediaSessionManager.class);

            mediaSessionManager.updatePlaybackState(PlaybackState.STATE_PAUSED, PlaybackState.ACTION_PLAY);
         }
      }
   }

   /**
    * Does nothing until a chapter is loaded with a valid cursor; otherwise it plays the current
    * verse's chapter from that verse's offset.
    */
   public final void startPlayback()
   {
      if (versePositions == null || currentVerseIndex <= -1 || currentVerseIndex >= versePositions.size())
      {
         return;
      }

      BiblePosition position = versePositions.get(currentVerseIndex);
      playChapter(position);
   }

   /**
    * Example: marks [0, 1000, 4000, ...] with the current verse 2 give 4000. With
    * playChapterExtras on, verse 0 gives 0 so the file plays from its start; a verse beyond the
    * marks also gives 0.
    */
   public final int getVerseStartOffset()
   {
      if (verseTimingMarks == null ||
            versePositions == null ||
            currentVerseIndex <= -1 ||
            currentVerseIndex >= versePositions.size())
      {
         return 0;
      }

      BiblePosition position = versePositions.get(currentVerseIndex);

      if (position.verse < verseTimingMarks.length)
      {
         boolean playIntro = UserSettings.getBoolean("playChapterExtras");

         if (playIntro == true && position.verse == 0)
         {
            return 0;
         }
         else
         {
            return verseTimingMarks[position.verse];
         }
      }
      else
      {
         return 0;
      }
   }

   /**
    * Gives the time until the current verse ends, used as the delay before PlaybackRunnable
    * advances. Example: marks [0, 1000, 4000, 7000, 9000, 12000] with four positions: verse 1
    * gives 3000; verse 0 with extras gives 1000 from the file start; last verse 3 gives 12000 -
    * 7000 = 5000.
    */
   public final int getVerseDuration()
   {
      boolean playIntro = UserSettings.getBoolean("playChapterExtras");

      if (currentVerseIndex < 0 || currentVerseIndex >= versePositions.size())
      {
         return 0;
      }

      BiblePosition position = versePositions.get(currentVerseIndex);
      // A verse at or past the last mark's index, or missing marks, yields 0.
      if (verseTimingMarks == null || position.verse >= verseTimingMarks.length - 1)
      {
         return 0;
      }

      // last verse
      if (versePositions.size() < verseTimingMarks.length - 1 && position.verse == versePositions.size() - 1)
      {
         return verseTimingMarks[position.verse + 2] - verseTimingMarks[position.verse];
      }
      else if (position.verse == 0 && playIntro == true)
      {
         return verseTimingMarks[position.verse + 1];
      }
      else
      {
         return verseTimingMarks[position.verse + 1] - verseTimingMarks[position.verse];
      }
   }

   /**
    * Reads the position that scrollToVerse saved. With none saved, it opens chapter 0, verse 0 of
    * the configured default book, which is book 0 unless set.
    */
   public final void loadCurrentPosition()
   {
      if (Managers.get(Library.class).currentBible == null)
      {
         return;
      }

      BiblePosition position = UserSettings.getObject("currentBiblePosition", BiblePosition.class);

      if (position == null)
      {
         int defaultBook = AppSettings.Companion.getInt("defaultBook", 0);

         position = new BiblePosition(defaultBook, 0, 0);
      }

      loadChapter(position);
   }

   /**
    * Clamps the index into the loaded positions (10 with 8 positions becomes 7, and -3 becomes 0),
    * then moves the highlight and the scroll. From that verse it updates the position button, the
    * saved position and the play and track buttons.
    */
   public final void scrollToVerse(int verseIndex, boolean smoothScroll)
   {
      if (binding != null)
      {
         if (versePositions != null && !versePositions.isEmpty())
         {
            verseIndex = Math.min(verseIndex, versePositions.size() - 1);
            currentVerseIndex = Math.max(0, verseIndex);

            // update the highlight display
            {
               VersesAdapter adapter = (VersesAdapter)binding.tvBibleRecyclerView.getAdapter();
               Objects.requireNonNull(adapter);

               int newIndex = currentVerseIndex;
               int previousIndex = adapter.selectedIndex;

               adapter.selectedIndex = -1;
               adapter.notifyItemChanged(previousIndex);
               adapter.selectedIndex = newIndex;
               adapter.notifyItemChanged(newIndex);
            }

            {
               LinearLayoutManager layoutManager = (LinearLayoutManager)binding.tvBibleRecyclerView.getLayoutManager();
               Objects.requireNonNull(layoutManager);

               if (smoothScroll)
               {
                  layoutManager.smoothScrollToPosition(binding.tvBibleRecyclerView, null, currentVerseIndex);
               }
               else
               {
                  layoutManager.scrollToPosition(currentVerseIndex);
               }
            }

            Bible bible = Managers.get(Library.class).currentBible;
            BiblePosition position = versePositions.get(currentVerseIndex);
            String title = bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL);

            // Colons get spaces around them, so a title containing "3:16" shows "3 : 16".
            title = title.replace(":", " : ");

            binding.tvBiblePositionButton.setText(title);

            // Saved on every move, so loadCurrentPosition reopens here on the next start.
            UserSettings.setObject("currentBiblePosition", position);

            Book book = Library.getInstance().currentBible.getBook(position);
            Testament testament = book.testament;

            binding.tvBiblePlayButton.setVisibility(testament.hasAudio() ? View.VISIBLE : View.INVISIBLE);

            refreshTrackControls();
         }
      }
   }

   /**
    * With more than one owned track the track button is shown. With one track or none, a selected
    * track that is not in the owned list is replaced by track 0, and the button is hidden.
    */
   public final void refreshTrackControls()
   {
      if (binding != null)
      {
         Bible bible = Managers.get(Library.class).currentBible;
         if (bible != null)
         {
            List<BibleAudioTrack> tracks = bible.getOwnedAudioTracks();
            if (tracks.size() > 1)
            {
               binding.tvBibleTrackButton.setVisibility(View.VISIBLE);
            }
            else
            {
               if (tracks.contains(bible.getSelectedAudioTrack()) == false)
               {
                  bible.selectAudioTrack(0);
               }

               binding.tvBibleTrackButton.setVisibility(View.INVISIBLE);
            }
         }
      }
   }

   /**
    * Events from another source, or those arriving while no helper exists, only pause this
    * fragment's playback. Bible events update the play button and drive the verse timing, and
    * remote commands map to the navigation methods.
    */
   @Override
   public final void onAudioEvent(String event, String audioType, int code, String audioId, String audioTitle, String audioPicture)
   {
      if (audioServiceHelper == null)
      {
         pausePlayback();

         return;
      }

      if (!audioType.equalsIgnoreCase(BIBLE_AUDIO_SOURCE))
      {
         pausePlayback();

         return;
      }
      switch (event)
      {
         case "audioFinished":
            {
               // toggle button image
               if (binding != null)
               {
                  // The finished and paused events set this same image; the playing event sets a
                  // different one.
                  binding.tvBiblePlayButton.setImageResource(2131231168);
               }

               // if verses in view
               if (versePositions != null)
               {
                  // last verse of the chapter
                  if (currentVerseIndex == versePositions.size() - 1)
                  {
                     // playNextChapter restarts only if it sees the source playing, so playback is
                     // started explicitly here once a new chapter has loaded.
                     List<BiblePosition> previousPositions = versePositions;
                     playNextChapter();
                     // An unchanged list means no chapter was loaded, either at the last chapter
                     // or because loadChapter kept the old lists, so nothing restarts.
                     if (versePositions != previousPositions)
                     {
                        startPlayback();
                     }
                     break;
                  }
               }
            }
            break;
         case "audioPlaying":
            {
               // toggle button image
               if (binding != null)
               {
                  binding.tvBiblePlayButton.setImageResource(2131231163);
               }

               // if verses in view
               if (versePositions != null)
               {
                  // currently accessing a verse position
                  if (currentVerseIndex > -1 && currentVerseIndex < versePositions.size())
                  {
                     BiblePosition position = versePositions.get(currentVerseIndex);
                     boolean playIntro = UserSettings.getBoolean("playChapterExtras");

                     // For this verse with extras on, no verse-advance timer is scheduled.
                     if (position.verse == verseTimingMarks.length - 2 && playIntro == true)
                     {
                        break;
                     }

                     int verseDuration = getVerseDuration();
                     int offset = 0;
                     AudioService audioService = audioServiceHelper.service;

                     if (audioService != null)
                     {
                        try
                        {
                           offset = audioService.mediaPlayer.getCurrentPosition();
                        }
                        catch (IllegalStateException e)
                        {
                           audioService.log.error("getCurrentPosition() called on a released MediaPlayer", e);
                        }
                     }

                     // Subtracting the verse start gives the time already played in the verse.
                     // Example: a start of 1000, a player at 2500 and a duration of 3000 leave a
                     // 1500 delay; a player still before the start keeps the full duration.
                     offset -= getVerseStartOffset();
                     if (offset > 0)
                     {
                        verseDuration -= offset;
                     }

                     // schedule the next verse play time check
                     playbackHandler.postDelayed(playbackRunnable, verseDuration);

                     // update the notification with correct image and text
                     updateMediaSessionMetadata();
                  }
               }
            }
            break;
         case "audioPaused":
            {
               // toggle button image
               if (binding != null) binding.tvBiblePlayButton.setImageResource(2131231168);

               // if schedule is playing
               if (playbackHandler != null && playbackRunnable != null)
               {
                  // ensure no more verses are scheduled
                  playbackHandler.removeCallbacks(playbackRunnable);
               }
            }
            break;
         case "audioStop":
            {
               // pausePlayback acts only on a loaded source, so the bound service is also paused
               // directly.
               pausePlayback();

               // Stop the service
               if (audioServiceHelper.service != null)
                  audioServiceHelper.service.pausePlayback(true);
            }
            break;
         case "audioPlay":
            {
               startPlayback();
            }
            break;
         case "audioPause":
            {
               pausePlayback();
            }
            break;
         case "audioNext":
            {
               playNextChapter();
            }
            break;
         case "audioPrevious":
            {
               playPreviousChapter(false);
            }
            break;
         case "audioRW":
            {
               playPreviousVerse();
            }
            break;
         case "audioFF":
            {
               playNextVerse();
            }
            break;
      }
   }

   /**
    * Fires at each verse boundary while audio plays. Before the last row it advances the cursor.
    * If the new position is the next verse of the same chapter, it highlights that verse and
    * reschedules itself with the verse's duration; otherwise it pauses and posts a follow-up on
    * the handler.
    */
   public class PlaybackRunnable implements Runnable
   {
      @Override
      public final void run()
      {
         if (currentVerseIndex < chapterPositions.size() - 1)
         {
            currentVerseIndex++;
            Bible bible = Managers.get(Library.class).currentBible;
            BiblePosition currentVersePosition = versePositions.get(currentVerseIndex);
            BiblePosition previousVersePosition = versePositions.get(currentVerseIndex - 1);
            Chapter currentChapter = bible.getChapter(currentVersePosition);
            Chapter previousChapter = bible.getChapter(previousVersePosition);

            if (currentChapter == previousChapter &&
                  currentVersePosition.verse == previousVersePosition.verse + 1)
            {
               scrollToVerse(currentVerseIndex, true);
               updateMediaSessionMetadata();
               playbackHandler.postDelayed(this, getVerseDuration());

               if (audioServiceHelper != null && audioServiceHelper.isLoadedSource())
               {
                  String chapterTitle = bible.getPositionTitle(currentVersePosition, Bible.PositionTitleFormat.FULL);
                  AudioService audioService = audioServiceHelper.service;

                  if (audioService != null)
                  {
                     // The notification title follows the current verse.
                     audioService.title = chapterTitle;
                     audioService.updateNotification();
                  }
               }
            }
            else
            {
               pausePlayback();

               // let the pause finish before moving on
               playbackHandler.post(new FragmentRunnable(TvBibleFragment.this, (byte)10));
            }
         }
      }
   }

   @Override
   public final void onDestroyView()
   {
      super.onDestroyView();

      // Removing the runnable stops verse advances that would otherwise touch the view; the
      // listeners stay registered and check binding for null.
      if (playbackHandler != null && playbackRunnable != null)
      {
         playbackHandler.removeCallbacks(playbackRunnable);
      }

      binding = null;
   }

   @Override
   public final void onDestroy()
   {
      // Undoes onStart's service bindings and the five registrations from onCreateView; clearing
      // isServiceBound makes a later onStart bind again.
      super.onDestroy();

      if (audioServiceHelper != null)
      {
         audioServiceHelper.disconnect(getContext());
         audioServiceHelper = null;
      }

      if (downloadServiceConnection != null)
      {
         requireActivity().unbindService(downloadServiceConnection);
         downloadServiceConnection = null;
      }

      isListening = false;

      ManagerHelper manager = LoginManager.getInstance();
      if (manager != null)
      {
         manager.removeSync(loginEventSync);
      }

      manager = BillingManager.getInstance();
      if (manager != null)
      {
         manager.removeSync(billingEventSync);
      }

      DownloadService.eventNotifier.removeSync(downloadEventSync);

      eventNotifier.removeSync(fragmentEventSync);

      UserSettings.removeEventSync(settingsEventSync);

      // Drops any pending install result from BibleDownloadCallback.
      disposables.dispose();

      TvMediaSessionManager mediaSessionManager = Managers.get(TvMediaSessionManager.class);
      if (mediaSessionManager != null)
      {
         mediaSessionManager.setActive(false);
      }

      isServiceBound = false;
   }

   @Override
   public final void onResume()
   {
      super.onResume();

      if (resumePlaybackPending)
      {
         resumePlaybackPending = false;
         startPlayback();
      }
   }

   @Override
   public final void onPause()
   {
      // Playing audio is paused when the fragment leaves the foreground, and the pause is
      // remembered so onResume can start it again.
      super.onPause();

      if (audioServiceHelper != null)
      {
         AudioService audioService = audioServiceHelper.service;
         boolean playing = audioService != null ? audioService.isPlayerPlaying() : false;

         if (playing)
         {
            pausePlayback();
            resumePlaybackPending = true;
         }
      }
   }

   @Override
   public final void onActivityResult(ActivityResult result)
   {
      if (result.getResultCode() == Activity.RESULT_OK)
      {
         Intent intent = result.getData();
         if (intent != null)
         {
            BiblePosition position = IntentCompat.getParcelableExtra(intent, "positionStart", BiblePosition.class);
            if (position != null)
            {
               // Negative book, chapter or verse values are raised to 0 before the chapter loads,
               // so verse -1 opens verse index 0.
               position.book = Math.max(position.book, 0);
               position.chapter = Math.max(position.chapter, 0);
               position.verse = Math.max(position.verse, 0);

               AnalyticsTracker.getInstance().logEvent(0L, "bible", "fast picker", position.toFormalName());
            }

            loadChapter(position);
         }
      }
   }
}
