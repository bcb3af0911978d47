/*
 * Shows the sermons of one package as cards, either all of them or only those of one category, and
 * lets the user download a sermon or open its playlist. onCreate reads the category and package id
 * from the fragment arguments. onViewCreated then calls loadSermons, which builds a fresh
 * SermonAdapter from SermonsManager's maps while holding the manager's lock. downloadSermon shows
 * a wait dialog and runs a background task, or reports a network error through the same callback.
 * On success the callback either opens the new playlist in MainActivity, which finishes the host
 * activity, or reloads the list. Each card's buttons depend on whether UserContentManager already
 * holds a playlist with the sermon's uuid.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.SermonsActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.sermon.SermonsManager.Sermon;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.databinding.CardSermonItemBinding;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.resourcelib.Category;

import java.util.List;
import java.util.Map;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.FeedbackSendTask;
import unnamed.SermonsListClickListener;
import unnamed.ViewBindingErrors;

public class SermonsListFragment extends CardListFragment {
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	public final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Category name taken from the arguments; when it is null or empty, loadSermons lists every
	 * sermon of the package instead of one category.
	 */
	public String sermonCategory;
	/**
	 * Key into both sermonsByPackage and sermonsByCategory; null when the fragment has no
	 * arguments.
	 */
	public String packageId;

	// member, helpers
	
	public final void downloadSermon(Sermon sermon, final boolean openPlaylist) {
		// The same callback handles success, failure and the no-network case, so the wait dialog
		// shown below is dismissed on every path.
		SermonsManager sermonsManager = Managers.get(SermonsManager.class);
		// The host must be a SermonsActivity, because the wait dialog methods live there; any
		// other host throws ClassCastException.
		final SermonsActivity sermonsActivity = (SermonsActivity)requireActivity();
		
		final String waitDialogMsg = getString(R.string.sermon_downloading_file_msg);
		sermonsActivity.showWaitDialog(waitDialogMsg);
		
		ManagerHelper.CallbackUIWithResult<Sermon> callback = new ManagerHelper.CallbackUIWithResult<Sermon>() {
			@Override
			public void onSuccess(Sermon sermon) {
				// Dismissed first so that the dialog is gone before navigating away or rebuilding
				// the list.
				sermonsActivity.dismissWaitDialog();
				
				// The playlist is looked up by the uuid of the sermon passed to onSuccess; with
				// openPlaylist false the list is rebuilt instead, so the card switches from the
				// download button to view and delete.
				if (openPlaylist) {
					UserContentManager userContentManager = Managers.get(UserContentManager.class);
					Playlist playlist = userContentManager.getPlaylistByUuid(sermon.uuid);
					openPlaylist(playlist);
				}
				else
					loadSermons();
			}

			@Override
			public void onError(int code, String message) {
				// A failure only dismisses the dialog; the list is left unchanged.
				sermonsActivity.dismissWaitDialog();
			}
		};
		
		// The background task is queued only when the network is available; otherwise the error
		// code 1000 and a localized message go to the callback's error path.
		if (NetworkUtils.isNetworkAvailable()) {
			ManagerHelper.runInBackground(new FeedbackSendTask(sermonsManager, sermon, callback, (byte) 13), false);
			return;
		}
		
		// no network: report the error through the callback
		sermonsManager.notifyError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
	}

	/**
	 * Builds a new adapter on each call instead of updating the old one, so a reload after a
	 * download binds every card again with the current playlist state.
	 */
	public final void loadSermons() {		
		SermonAdapter itemsAdapter = new SermonAdapter(requireActivity());
		
		// Both listeners hold this fragment and differ only in the byte selector, 0 for item
		// clicks and 1 for secondary clicks.
		itemsAdapter.itemClickListener = new SermonsListClickListener(this, (byte) 0);
		itemsAdapter.secondaryClickListener = new SermonsListClickListener(this, (byte) 1);
		
		SermonsManager sermonsManager = Managers.get(SermonsManager.class);
		
		// Stays null when the package or category has no entry, and that null is passed to
		// setItems as is.
		List<Sermon> sermons = null;

		// A Category key is built with only its name set; the map lookup finds a list only when a
		// stored key is equal to it.
		if (!TextUtils.isEmpty(sermonCategory)) {
			// Locking the manager keeps these map reads from interleaving with other code that
			// synchronizes on the same instance.
			synchronized (sermonsManager) {
				Category category = new Category(sermonCategory, null, null, null);
				// sermonsByCategory is nested: package id maps to a map from Category to that
				// category's sermon list.
				Map<?, ?> categorySermons = (Map<?, ?>) sermonsManager.sermonsByCategory.get(packageId);
				
				if (categorySermons != null)
					sermons = (List<Sermon>) categorySermons.get(category);
			}
		}
		else {
			synchronized (sermonsManager) {
				// sermonsByPackage maps a package id straight to its full sermon list.
				sermons = (List<Sermon>) sermonsManager.sermonsByPackage.get(packageId);
			}
		}
		
		itemsAdapter.setItems(sermons);
		
		setAdapter(itemsAdapter);
	}

    /**
     * Opens MainActivity with the playlist's uuid and its saved position, then finishes the
     * current activity so that Back does not return to this list.
     */
    public final void openPlaylist(Playlist playlist) {
        Intent intent = new Intent(requireActivity(), MainActivity.class);

		intent.setAction("newPlaylist");
		intent.putExtra("playlistUUID", playlist.uuid);

		// Positions are stored under keys built from the uuid, for example "abc_section" and
		// "abc_item" for uuid "abc".
		int section = UserSettings.getInt(playlist.uuid + "_section");
		int sectionItem = UserSettings.getInt(playlist.uuid + "_item");

		intent.putExtra("playlistSection", section);
		intent.putExtra("playlistSectionItem", sectionItem);

        startActivity(intent);
        // Called after startActivity, so the new activity is already launched when the host
        // finishes.
        requireActivity().finish();
        
        // Logged after navigation, with the playlist's name as the event label.
        AnalyticsTracker.getInstance().logEvent(0L, "sermon", "load", playlist.name);
    }

	// overrides
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		// The list is rebuilt each time a view is created, so returning to the fragment shows the
		// current manager data.
		loadSermons();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no arguments both fields stay null, and loadSermons then looks up the package map
		// with a null key.
		Bundle arguments = getArguments();
		
		if (arguments != null) {
			sermonCategory = arguments.getString("sermonCategory");
            packageId = arguments.getString("PACKAGE_ID");
		}
	}

	// inner types
	
	public static class SermonAdapter extends AnimatedRecyclerViewAdapter<Sermon, SermonViewHolder> {
		/**
		 * Created once from the activity and reused for every card.
		 */
		public final LayoutInflater inflater;

		/**
		 * Both listeners are assigned by loadSermons after construction.
		 */
		public SermonsListClickListener itemClickListener;
		public SermonsListClickListener secondaryClickListener;

		public SermonAdapter(FragmentActivity activity) {
			super(activity);
			inflater = LayoutInflater.from(activity);
		}
		
		public interface OnItemClickListener {
		}

		@Override
		public final SermonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each required child is checked in layout order, and missingId always holds the id
			// being checked; if the date is present but the delete button is absent, the failure
			// message names sermon_card_delete_button.
			View itemView = inflater.inflate(R.layout.card_sermon_item, parent, false);
			
			int missingId = R.id.sermon_card_date;
			TextView date = (TextView) ViewBindings.findChildViewById(itemView, R.id.sermon_card_date);
			if (date != null) {
				missingId = R.id.sermon_card_delete_button;
				Button deleteButton = (Button) ViewBindings.findChildViewById(itemView, R.id.sermon_card_delete_button);
				if (deleteButton != null) {
					missingId = R.id.sermon_card_description_text_view;
					TextView description = (TextView) ViewBindings.findChildViewById(itemView, R.id.sermon_card_description_text_view);
					if (description != null) {
						missingId = R.id.sermon_card_download_button;
						Button downloadButton = (Button) ViewBindings.findChildViewById(itemView, R.id.sermon_card_download_button);
						if (downloadButton != null) {
							missingId = R.id.sermon_card_title_text_view;
							TextView title = (TextView) ViewBindings.findChildViewById(itemView, R.id.sermon_card_title_text_view);
							if (title != null) {
								missingId = R.id.sermon_card_view_button;
								Button viewButton = (Button) ViewBindings.findChildViewById(itemView, R.id.sermon_card_view_button);
								if (viewButton != null) {
									// The inflated root must be a CardView, since the binding
									// takes it as its root.
									CardSermonItemBinding binding = new CardSermonItemBinding((CardView) itemView, date,
											deleteButton, description, downloadButton, title, viewButton);
									SermonViewHolder viewHolder = new SermonViewHolder(binding);
									
									// Each holder gets two listeners: selector 0 for download and
									// delete, selector 1 for the whole card and the view button.
									SermonCardClickListener cardClickListener = new SermonCardClickListener(this, (byte) 0);
									
									viewHolder.binding.downloadButton.setOnClickListener(cardClickListener);
									viewHolder.binding.deleteButton.setOnClickListener(cardClickListener);
									
									SermonCardClickListener viewCardClickListener = new SermonCardClickListener(this, (byte) 1);
									
									viewHolder.itemView.setOnClickListener(viewCardClickListener);
									viewHolder.binding.viewButton.setOnClickListener(viewCardClickListener);
									
									return viewHolder;
								}
							}
						}
					}
				}
			}
			// Reached only when a child lookup returned null; getResourceName turns the last
			// checked id into its full resource name for the message.
			ViewBindingErrors.fail("Missing required view with ID: ".concat(itemView.getResources().getResourceName(missingId)));
			return null;
		}

		@Override
		public final void onBindViewHolder(SermonViewHolder sermonViewHolder, int position) {
			// items comes from AnimatedRecyclerViewAdapter, filled through setItems.
			Sermon sermon = items.get(position);
			
			CardSermonItemBinding binding = sermonViewHolder.binding;
			
			binding.title.setText(sermon.title);
			
			TextView textDescription = binding.description;
			View deleteButton = binding.deleteButton;
			View viewButton = binding.viewButton;

			textDescription.setText(sermon.description);
			
			TextView textViewDate = binding.date;

			textViewDate.setText(sermon.date);
			
			UserContentManager userContentManager = Managers.get(UserContentManager.class);
			
			// A sermon counts as downloaded when a playlist exists for its uuid; then the view and
			// delete buttons show and download is hidden, otherwise the reverse. GONE removes the
			// hidden buttons from the layout.
			Playlist playlist = userContentManager.getPlaylistByUuid(sermon.uuid);
			
			View buttonSupport = binding.downloadButton;
			
			if (playlist != null) {
				buttonSupport.setVisibility(View.GONE);
				
				viewButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
			}
			else {
				buttonSupport.setVisibility(View.VISIBLE);
				
				viewButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
			}
			
			// Every view of the card gets the current sermon as its tag on each bind, because
			// recycled holders would otherwise keep an earlier sermon.
			sermonViewHolder.itemView.setTag(sermon);
			
			buttonSupport.setTag(sermon);
			viewButton.setTag(sermon);
			deleteButton.setTag(sermon);
			
			binding.title.setTag(sermon);
			textDescription.setTag(sermon);
			textViewDate.setTag(sermon);
		}
	}
	
	/**
	 * Keeps the binding so that onBindViewHolder reaches the child views without looking them up
	 * again.
	 */
	public static class SermonViewHolder extends RecyclerView.ViewHolder {
		public final CardSermonItemBinding binding;

		public SermonViewHolder(CardSermonItemBinding binding) {
			super(binding.getRoot());			
			
			this.binding = binding;
		}
	}
}
