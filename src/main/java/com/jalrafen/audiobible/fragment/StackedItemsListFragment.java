/*
 * Shows the category entries of a feed as a vertical stack of image cards that does not scroll on
 * its own. createAdapter keeps the feed items accepted by a CategoryFilter and puts them in a
 * CategoriesAdapter. setAdapter installs a LinearLayoutManager with vertical scrolling turned off
 * before handing the adapter to the base class. Each card's image gets a gradient background from
 * the organization menu colors and is loaded from the category's URL. A tap reaches the adapter's
 * onClick, which passes the tagged CategoryItem to onFeedItemClicked on the fragment held by the
 * adapter's listener.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.databinding.CardStackedItemsListItemBinding;
import com.jalrafen.audiobible.databinding.FragmentCardListBinding;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.common.collect.Collections2;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

import unnamed.AdapterUpdateListener;
import unnamed.CategoryFilter;
import unnamed.ViewBindingErrors;

public class StackedItemsListFragment extends ItemsListAbsFragment {
	public static final int DEFAULT_INDEX = 0;

	public static class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> implements View.OnClickListener {
		/**
		 * Filled once by createAdapter before the adapter is returned.
		 */
		public final ArrayList<CategoryItem> items = new ArrayList<>();
		public final LayoutInflater inflater;

		/**
		 * Set by createAdapter; while it is null, taps are ignored.
		 */
		public AdapterUpdateListener itemClickListener;

		public CategoriesAdapter(FragmentActivity activity) {
			inflater = LayoutInflater.from(activity);
		}
		
		public interface OnItemClickListener {
		}

		@Override
		public final CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The image view is the only required child; its absence goes to ViewBindingErrors
			// with the resource name.
			View itemView = inflater.inflate(R.layout.card_stacked_items_list_item, parent, false);
			
			FSImageView image = (FSImageView) ViewBindings.findChildViewById(itemView, R.id.card_stacked_items_list_item_image_view);
			if (image != null) {
				CardStackedItemsListItemBinding binding = new CardStackedItemsListItemBinding((LinearLayout) itemView,
						image);
				return new CategoryViewHolder(binding);
			}
			ViewBindingErrors.fail("Missing required view with ID: "
					.concat(itemView.getResources().getResourceName(R.id.card_stacked_items_list_item_image_view)));
			return null;
		}

		@Override
		public final void onBindViewHolder(CategoryViewHolder stackedItemsListViewHolder, int position) {
			CardStackedItemsListItemBinding binding = stackedItemsListViewHolder.binding;

            CategoryItem category = items.get(position);

			DynamicMenu menu = OrganizationSettings.menu;
			
			// Without a menu the image keeps whatever background it already had.
			if (menu != null)
            	binding.image.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, menu.colors));

            View container = stackedItemsListViewHolder.itemView;

            // Cleared first so that a recycled card does not show the previous category's image
            // while the new one loads, or when there is no URL.
            binding.image.setImageDrawable(null);
            // The adapter itself handles clicks, and the tag tells it which category was bound.
            container.setOnClickListener(this);
            container.setTag(category);
			
			// An empty or null URL leaves the image cleared.
			if (!TextUtils.isEmpty(category.imageUrl))
            	binding.image.loadUri(Uri.parse(category.imageUrl), -1, -1, null, null);
		}

		@Override
		public final int getItemCount() {
			return items.size();
		}
		
		@Override
		public final void onClick(View v) {
			int id = v.getId();
			
			CategoryItem category = null;
			
			// There is only a default branch, so every click reads the category from the clicked
			// view's tag.
			switch (id) {
				default:
					category = (CategoryItem)v.getTag();					
					break;
			}
			
			AdapterUpdateListener clickListener = itemClickListener;
			
			// The listener's fragment is cast to StackedItemsListFragment; a listener holding any
			// other fragment type throws ClassCastException.
			if (clickListener != null) {
				int itemIndex = items.indexOf(category);
				
				((StackedItemsListFragment)clickListener.fragment).onFeedItemClicked(category);
			}
		}
	}

	public static class CategoryViewHolder extends RecyclerView.ViewHolder {
		public final CardStackedItemsListItemBinding binding;

		public CategoryViewHolder(CardStackedItemsListItemBinding binding) {
			super(binding.getRoot());

            this.binding = binding;
		}
	}

	// overrides
	
	@Override
	public final void setAdapter(RecyclerView.Adapter adapter) {
		// The anonymous layout manager returns false from canScrollVertically, so the RecyclerView
		// never scrolls its items vertically itself.
		Context context = getContext();
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(context) {			
			@Override
			public final boolean canScrollVertically() {
				return false;
			}
		};
		
		FragmentCardListBinding binding = this.binding;
		
		// With no view binding the layout manager is skipped, but the adapter is still passed to
		// the base class.
		if (binding != null)
            binding.recyclerView.setLayoutManager(layoutManager);

		super.setAdapter(adapter);
	}

	@Override
	public final RecyclerView.Adapter createAdapter(ArrayList<FeedItem> feedItems) {
		CategoriesAdapter adapter = new CategoriesAdapter(requireActivity());
		
		// Collections2.filter returns a live filtered view, and copying it into an ArrayList fixes
		// the contents at this moment.
		adapter.items.addAll(new ArrayList<CategoryItem>(Collections2.filter(feedItems, new CategoryFilter((byte) 18))));
		
		// Selector 14 with this fragment; onClick reaches the fragment through this listener.
		adapter.itemClickListener = new AdapterUpdateListener(this, (byte) 14);
		
		return adapter;
	}
}
