/*
 * Hosts a stack of FastPickerFragment pickers that narrow down a Bible position one level at a
 * time, on either a TV layout or the generic fragment layout. On a fresh start onCreate replays
 * showLevel from the first level up to the requested one, so going back walks through each earlier
 * picker; after recreation it reads the level from the restored top fragment instead. showLevel
 * pushes the next picker and tracks currentLevel, which onFragmentPopped lowers again. The options
 * menu uses that level to decide whether to offer the select action. When showLevel is asked to go
 * past level 2, it returns the positions to the caller and finishes.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.databinding.ActivityTvFastPickerBinding;
import com.jalrafen.audiobible.fragment.FastPickerFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.List;
import java.util.Locale;

import org.dortefen.lcmbible.R;

import unnamed.ListUtils;
import unnamed.ViewBindingErrors;

/**
 * Entry activity for the Bible fast picker or the jump-to-position mode.
 */
public class FastPickerActivity extends BaseFragmentActivity {

    public ActivityTvFastPickerBinding tvBinding;
    public int currentLevel;
    public boolean chapterRangeAllowed;
    public boolean hideIntro;
    public boolean isTvLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            Intent intent = getIntent();
            // Read before any picker is built because showLevel copies it into every picker's
            // arguments.
            hideIntro = intent.getBooleanExtra("hideIntroOption", false);
            if (isTvLayout) {
                View view = getLayoutInflater().inflate(R.layout.activity_tv_fast_picker, null, false);
                if (ViewBindings.findChildViewById(view, R.id.fragment_container) == null) {
                    ViewBindingErrors.fail("Missing required view with ID: " + view.getResources().getResourceName(R.id.fragment_container));
                    return;
                }
                AppCompatTextView titleTextView = ViewBindings.findChildViewById(view, R.id.tv_fast_picker_title_text_view);
                if (titleTextView == null) {
                    ViewBindingErrors.fail("Missing required view with ID: " + view.getResources().getResourceName(R.id.tv_fast_picker_title_text_view));
                    return;
                }
                tvBinding = new ActivityTvFastPickerBinding((LinearLayout) view, titleTextView);
                setContentView(view);
            } else {
                setContentView(R.layout.activity_generic_fragment);
                setHomeUpEnabled(true);

                setTitle(Managers.get(Library.class).currentBible.name);
            }

            if (null == savedInstanceState) {
                int levelIn = intent.getIntExtra("level", 0);
                BiblePosition positionStart = IntentCompat.getParcelableExtra(intent, "positionStart", BiblePosition.class);
                BiblePosition positionEnd = IntentCompat.getParcelableExtra(intent, "positionEnd", BiblePosition.class);
                boolean allowChapterRangeSelection = intent.getBooleanExtra("allowChapterRangeSelection", false);

                screenName = String.format(Locale.US, "Fast Picker: level %d", levelIn);

                // Each call passes level - 1 because showLevel adds one before pushing. With
                // levelIn 2 the calls pass -1, 0 and 1 and push pickers at levels 0, 1 and 2. A
                // levelIn of 3 would end with a call passing 2, which sets the result and finishes
                // instead of pushing.
                for (int level = 0; level <= levelIn; level++) {
                    showLevel(positionStart, positionEnd, level - 1, allowChapterRangeSelection);
                }
            } else {
                // The restored top picker's arguments hold the level it shows.
                Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (top != null && top.getArguments() != null) {
                    // The options menu reads these two fields, so after recreation they come from
                    // the restored picker rather than from the intent.
                    currentLevel = top.getArguments().getInt("level", 0);
                    chapterRangeAllowed = top.getArguments().getBoolean("allowChapterRangeSelection", false);
                }
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        String action = getIntent().getAction();
        if (null == action) {
            // An intent without an action is treated as jump-to-position mode, which always shows
            // the select action. Otherwise the action appears only at level 2, or at level 1 when
            // chapter ranges are allowed.
            action = "actionJumpPosition";
        }

        if (action.equals("actionJumpPosition")) {
            getMenuInflater().inflate(R.menu.fast_picker_actions, menu);
        } else if (currentLevel == 2 || (currentLevel == 1 && chapterRangeAllowed)) {
            getMenuInflater().inflate(R.menu.fast_picker_actions, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.fast_picker_action_select) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (!fragments.isEmpty()) {
                // Confirm the selection in the picker fragment taken from the end of the list
                Fragment frag = (Fragment) ListUtils.getFromEnd(1, fragments);
                FastPickerFragment fastPickerFragment = (FastPickerFragment) frag;
                // Confirming is left to the picker; the menu item still falls through to the base
                // class afterwards.
                fastPickerFragment.confirmSelection();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onFragmentPopped() {

        // Going back from a picker lowers the level by one, never below 0, and rebuilds the menu
        // so the select action matches the picker now on top.
        if (currentLevel != 0) {
            currentLevel--;
            invalidateOptionsMenu();
        }
    }

    @Override
    public final void setTitle(CharSequence title) {

        // On TV the title goes into the layout's own text view; without tvBinding, or on the
        // generic layout, it becomes the activity title.
        if (isTvLayout && tvBinding != null) {
            tvBinding.textView.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    public final void showLevel(BiblePosition positionStart, BiblePosition positionEnd, int level, boolean allowChapterRangeSelection) {

        // A request to go past level 2 ends picking: positionStart and positionEnd go back as the
        // OK result and the activity finishes without pushing a picker.
        if (level == 2) {
            // Return the selected range to the caller.
            Intent intent = new Intent(FastPickerActivity.this, MainActivity.class);
            intent.putExtra("positionStart", positionStart);
            intent.putExtra("positionEnd", positionEnd);

            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // From here level is the level of the picker being pushed; an incoming -1 becomes the top
        // level 0 with an empty title.
        level++;

        Bible bible = Managers.get(Library.class).currentBible;
        Book currentBook = bible.getBook(positionStart);
        String title = "";
        if (level == 1) {
            title = currentBook.name;
        } else if (level == 2) {
            // Chapters are stored from 0, so chapter 4 is shown as 5, formatted for the bible's
            // language.
            int chapterNumber = positionStart.chapter + 1;

            title = currentBook.name + " " + LanguageUtils.formatNumber(chapterNumber, bible.language);
        }

        FastPickerFragment fastPickerFragment = new FastPickerFragment();
        Bundle args = new Bundle();
        args.putInt("level", level);
        args.putParcelable("positionStart", positionStart);
        args.putParcelable("positionEnd", positionEnd);
        args.putBoolean("allowChapterRangeSelection", allowChapterRangeSelection);
        args.putBoolean("hideIntroOption", hideIntro);
        fastPickerFragment.setArguments(args);

        showFragment(fastPickerFragment, title, true);

        if (isTvLayout) {
            // The top level has an empty title, so the TV title falls back to the current bible's
            // name.
            if (level == 0) {
                setTitle(Managers.get(Library.class).currentBible.name);
            } else {
                setTitle(title);
            }
        }

        // Stored after the push so the menu rebuilt here offers the select action that fits the
        // new picker's level.
        currentLevel = level;
        chapterRangeAllowed = allowChapterRangeSelection;
        invalidateOptionsMenu();
    }
}
