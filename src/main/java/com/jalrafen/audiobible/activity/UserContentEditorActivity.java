package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContent;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.databinding.DialogEditTextBinding;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.InsetsHelper;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.CreateTagClickListener;
import unnamed.TagCheckedListener;
import unnamed.TagDialogButtonListener;

/**
 * Provides the following:
 * <ul>
 * <li>Checking for changes and conditionally saving user content</li>
 * <li>Tag picker dialog handling and tag creation</li>
 * </ul>
 */
public abstract class UserContentEditorActivity extends BaseActivity {
	/**
	 * finish() leaves result at this value when neither text nor tags changed.
	 */
	private static final int DEFAULT_RESULT = RESULT_CANCELED;
	public UserContent content;
	public ArrayList<Tag> allTags;
	/**
	 * savedTags is the stored baseline; selectedTags is the working set that finish() compares
	 * against it.
	 */
	public ArrayList<Tag> savedTags;
	public ArrayList<Tag> selectedTags;
	public boolean[] tagChecked;
	public String[] tagNames;
	public byte result = DEFAULT_RESULT;
	/** If true, then tag editing is allowed. */
	public boolean tagsEditable;
	/** Kind of content the subclass edits (0 = playlist). */
	public int userContentType;
	/** Shown or hidden by updateFooterVisibility() depending on tagsEditable. */
	public View managementFooterView;

	//region Lifecycle handlers

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The subclass may already have called finish() during its own setup; tags are then not
		// loaded.
		if (isFinishing()) {
			return; // activity is finishing due to error
		}

		// Prepare tags list
		loadTags();
	}

	@Override
	public final void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setHomeUpEnabled(true);

		// Add padding for edge-to-edge display
		InsetsHelper.applyBottomPaddingInsets(findViewById(android.R.id.content));
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_note_editor_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void finish() {
		boolean hasChanges = hasChanges();
		// Order-insensitive comparison. The size check is needed because containsAll tests only
		// one direction: saved [A] and selected [A, B] pass containsAll but differ in size.
		boolean hasTagChanges = tagsEditable && selectedTags != null && savedTags != null &&
				(selectedTags.size() != savedTags.size() || !selectedTags.containsAll(savedTags));
		boolean shouldFail = false;
		// Starts true so that, with no text changes, only a tag failure can mark the close as
		// failed.
		boolean wereChangesSaved = true;

		// Save entry text changes
		if (hasChanges) {
			wereChangesSaved = saveChanges();
		}

		// Save tag changes
		if (hasTagChanges) {
			final UserContentManager userContentManager = Managers.get(UserContentManager.class);
			if (userContentManager.setTags(selectedTags, content, false)) {
				// Copied so that later edits to selectedTags do not change the new baseline.
				savedTags = new ArrayList<>(selectedTags);
			} else {
				shouldFail = true;
			}
		}

		// 2 means saving failed, 1 means changes were saved; otherwise result keeps its prior
		// value.
		if ((hasChanges && !wereChangesSaved) || (hasTagChanges && shouldFail)) {
			// Saving failed
			result = 2;
		} else if (hasChanges || hasTagChanges) {
			// Saving succeeded
			result = 1;
			Toast.makeText(this, getString(R.string.user_content_editor_changes_saved), Toast.LENGTH_SHORT).show();
		}

		// Set result
		setResult(result);

		super.finish();
	}

	/**
	 * Determines whether entry text changes have been made that still need to be saved.
	 */
	public boolean hasChanges() {
		// Base editors report no text changes; subclasses with editable text override this and
		// saveChanges().
		return false;
	}

	/**
	 * Saves entry text changes.
	 * @return If true, then the changes were successfully saved. If false, they were not.
	 */
	public boolean saveChanges() {
		return false;
	}

	//endregion

	//region Tag management

	/**
	 * Updates tagChecked to match selectedTags.
	 */
	public final void updateCheckedState() {
		if (selectedTags != null) {
			// Filled in allTags order. This assumes tagNames was built from the same allTags list
			// by loadTags().
			tagChecked = new boolean[tagNames.length];

			int i = 0;
			for (Tag tag : allTags) {
				tagChecked[i] = selectedTags.contains(tag);
				i++;
			}
		}
	}

	/**
	 * Loads the set of all tags.
	 */
	public final void loadTags() {
		final UserContentManager userContentManager = Managers.get(UserContentManager.class);
		allTags = userContentManager.getAllTags();

		// Do this once here so we don't have to in the dialog click listener
		tagNames = new String[allTags.size()];
		int i = 0;
		for (Tag tag : allTags) {
			tagNames[i] = tag.name;
			i++;
		}
	}

	/**
	 * Presents the {@link AlertDialog} used to create a tag.
	 */
	public final void showCreateTagDialog() {
		final DialogEditTextBinding binding = DialogEditTextBinding.inflate(getLayoutInflater());
		final TextView editText = binding.editText;
		editText.setHint(getString(R.string.tag_create_prompt_hint));

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.create_tag_prompt))
				.setView(binding.getRoot())
				.setPositiveButton(getString(R.string.create), null)
				.setNegativeButton(getString(R.string.cancel), null)
				.show();

		final Window window = alertDialog.getWindow();
		if (window != null) {
			// Without these flags cleared, the dialog's edit text cannot bring up the soft
			// keyboard.
			window.clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
			);
			// Opens the keyboard as soon as the dialog appears.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		// getButton returns the button only after show() has been called.
		final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setOnClickListener(new CreateTagClickListener(this, editText, alertDialog, (byte) 1));
	}

	public final void showTagPicker() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.tag_prompt_title))
				.setMultiChoiceItems(tagNames, tagChecked, new TagCheckedListener(this, (byte) 2))
				.setNeutralButton(getString(R.string.create_tag_prompt), new TagDialogButtonListener(this, (byte) 0))
				.setPositiveButton(getString(R.string.done), new TagDialogButtonListener(this, (byte) 1))
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	public final void applySelectedTags() {
		if (selectedTags != null) {
			// The list is refilled in place, so anyone holding selectedTags sees the new contents.
			// tagChecked must be set before this runs.
			selectedTags.clear();

			int i = 0;
			for (boolean isChecked : tagChecked) {
				if (isChecked) {
					selectedTags.add(allTags.get(i));
				}
				i++;
			}
		}
	}

	public final void updateFooterVisibility() {
		if (managementFooterView != null) {
			// GONE rather than INVISIBLE, so the hidden footer takes up no space.
			managementFooterView.setVisibility(tagsEditable ? View.VISIBLE : View.GONE);
		}
	}

	//endregion
}
