/*
 * Adds two bookmarks and a "Creation" tag on the second one, then drives the tags section: the
 * card's count, its bookmarks button, renaming through a dialog, and deleting with undo. Checks go
 * both to the card views and to UserContentManager, which holds the tag, its name and its link to
 * the bookmark.
 */
package com.jalrafen.audiobible.fragment;

import static com.jalrafen.audiobible.fragment.BookmarksFragmentTest.openSection;
import static com.jalrafen.audiobible.fragment.BookmarksFragmentTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.audiobible.BackEndRule;
import com.jalrafen.audiobible.activity.BookmarksActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.dortefen.lcmbible.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TagsFragmentTest
{
	@Rule public BackEndRule backEnd = new BackEndRule();

	@Test
	public void aTagOpensWhatItTagsIsRenamedDeletedAndRestored() throws Exception
	{
		MainActivity main = BookmarksFragmentTest.startAt(backEnd, 0).get();
		UserContentManager uc = UserContentManager.getInstance();
		// Bookmarks are added at verses 0 and 2 of the first chapter, with the texts "verse 0" and
		// "verse 2", so the filtered list below can tell them apart.
		for (int verse : new int[] { 0, 2 })
		{
			Bookmark b = new Bookmark();
			b.position = new BiblePosition(0, 0, verse);
			b.text = "verse " + verse;
			uc.addBookmark(b, false);
		}
		Tag tag = new Tag();
		tag.id = -1;
		tag.name = "Creation";
		uc.saveTag(tag);
		// Only the verse 2 bookmark gets the tag, so the card counts "1" and the filtered list
		// holds only "verse 2".
		uc.addTagsToContent(new ArrayList<>(Collections.singletonList(tag)), uc.findBookmark(new BiblePosition(0, 0, 2)), false);

		TagsFragment tags = openSection(main, R.string.tags_title, TagsFragment.class);
		View card = row(tags.getRecyclerView(), "Creation");
		assertEquals("1", ((TextView) card.findViewById(R.id.tag_card_bookmarks_count_text_view)).getText().toString());

		// Its bookmarks open in the tag-filtered list, holding only the tagged one.
		card.findViewById(R.id.tag_card_bookmarks_button).performClick();
		// The bookmarks button starts an intent, which builds a separate BookmarksActivity limited
		// to the tag.
		Intent open = shadowOf(main).getNextStartedActivity();
		BookmarksActivity filtered = Robolectric.buildActivity(BookmarksActivity.class, open).setup().get();
		assertEquals(1, filtered.getAdapter().getItemCount());
		assertEquals("verse 2", ((BookmarksActivity.BookmarksAdapter) filtered.getAdapter()).items.get(0).text);

		// Rename.
		card.findViewById(R.id.tag_card_rename_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_text)).setText("Beginnings");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Renaming changes the name and keeps the link: the old name is no longer found, and the
		// new one still returns one bookmark.
		assertNull(uc.findTagByName("Creation"));
		assertEquals(1, uc.getBookmarksForTag(uc.findTagByName("Beginnings")).size());
		// Pending main-looper work runs before the card is looked up again under its new name.
		shadowOf(Looper.getMainLooper()).idle();
		card = row(tags.getRecyclerView(), "Beginnings");

		// Delete, then undo.
		card.findViewById(R.id.tag_card_delete_button).performClick();
		// Deleting removes both the tag and its link from the bookmark, and both are checked right
		// after the click.
		assertTrue(uc.getAllTags().isEmpty());
		assertTrue(uc.getTagsForContent(uc.findBookmark(new BiblePosition(0, 0, 2))).isEmpty());
		// The snackbar's action brings back the tag together with its one bookmark link, checked
		// on the adapter and on the manager.
		BookmarksFragmentTest.snackbarAction(main);
		assertEquals(1, tags.getAdapter().getItemCount());
		assertEquals(1, uc.getBookmarksForTag(uc.findTagByName("Beginnings")).size());
	}
}
