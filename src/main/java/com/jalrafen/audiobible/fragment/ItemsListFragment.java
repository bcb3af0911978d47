/*
 * Shows feed items as a list of cards through ItemsAdapter, whose layout depends on one flag fixed
 * at construction. createAdapter passes displayAsNesStyleCategory as that flag, hands over the
 * items and attaches a click callback. In large mode every row is a wide category card that shows
 * only an image. Otherwise a hand-bound item card shows a thumbnail with a placeholder, the title,
 * the publish date and the summary. Each bound view is tagged with its item, so the shared click
 * listener can pass it to onFeedItemClicked.
 */
package com.jalrafen.audiobible.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.data.settings.AppThemeManager;
import com.jalrafen.audiobible.databinding.CardItemsListCategoryBinding;
import com.jalrafen.audiobible.databinding.CardItemsListItemBinding;
import com.jalrafen.audiobible.util.PixelUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.dortefen.lcmbible.R;

import unnamed.ActivityCallback;
import unnamed.ViewBindingErrors;

public class ItemsListFragment extends ItemsListAbsFragment implements Parser.ParserListener {

// --------------------------- ItemsListFragment ---------------------------------------------------

  @Override public final RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items) {
    ItemsAdapter adapter = new ItemsAdapter(requireActivity(), displayAsNesStyleCategory);
    adapter.setItems(items);
    // onClick forwards nothing until this callback is set.
    adapter.listener = new ActivityCallback(this, (byte) 27);
    return adapter;
  }

// --------------------------- ItemsAdapter ---------------------------------------------------

  public static class ItemsAdapter extends AnimatedRecyclerViewAdapter<FeedItem, ItemViewHolder> implements View.OnClickListener {

    public ActivityCallback listener;
    public final LayoutInflater inflater;
    /**
     * Fixed for the adapter's lifetime, so every row in one adapter uses the same layout and
     * viewType is not consulted.
     */
    public final boolean large;

    public ItemsAdapter(FragmentActivity context, boolean large) {
      super(context);
      inflater = LayoutInflater.from(context);
      this.large = large;
    }

    @NonNull @Override public final ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      ViewBinding binding;

      if (!large) {
        // bind the item card by hand, failing when a required child view is missing
        View itemView = inflater.inflate(R.layout.card_items_list_item, parent, false);
        // Each required child is looked up in turn, with missingId set just before the lookup so
        // that a failure message names the view that was absent.
        int missingId = R.id.items_list_item_card_description_text_view;
        TextView descriptionTextView = ViewBindings.findChildViewById(itemView, R.id.items_list_item_card_description_text_view);
        if (descriptionTextView == null) {
          ViewBindingErrors.fail("Missing required view with ID: ".concat(itemView.getResources().getResourceName(missingId)));
          return null;
        }
        missingId = R.id.items_list_item_card_image_view;
        FSImageView imageView = ViewBindings.findChildViewById(itemView, R.id.items_list_item_card_image_view);
        if (imageView == null) {
          ViewBindingErrors.fail("Missing required view with ID: ".concat(itemView.getResources().getResourceName(missingId)));
          return null;
        }
        missingId = R.id.items_list_item_card_pub_date_text_view;
        TextView pubDateTextView = ViewBindings.findChildViewById(itemView, R.id.items_list_item_card_pub_date_text_view);
        if (pubDateTextView == null) {
          ViewBindingErrors.fail("Missing required view with ID: ".concat(itemView.getResources().getResourceName(missingId)));
          return null;
        }
        missingId = R.id.items_list_item_card_title_text_view;
        TextView titleTextView = ViewBindings.findChildViewById(itemView, R.id.items_list_item_card_title_text_view);
        if (titleTextView == null) {
          ViewBindingErrors.fail("Missing required view with ID: ".concat(itemView.getResources().getResourceName(missingId)));
          return null;
        }
        binding = new CardItemsListItemBinding((CardView) itemView, descriptionTextView, imageView, pubDateTextView, titleTextView);
      } else {
        binding = CardItemsListCategoryBinding.inflate(inflater, parent);
      }
      ItemViewHolder viewHolder = new ItemViewHolder(binding);
      View view = viewHolder.itemView;
      // The listener is attached once at creation rather than on each bind, because the item is
      // read from the tag, which onBindViewHolder refreshes.
      view.setOnClickListener(this);
      if (large) {
        AspectRatioCardView cardView = (AspectRatioCardView) view;
        cardView.setAspectRatio(2.8f);
      }
      return viewHolder;
    }

    @Override public final void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
      FeedItem item = items.get(position);
      // Night mode prefers a present nightImageUrl; otherwise thumbnailUrl is used, then imageUrl.
      // The result can still be null.
      String imageUrl = AppThemeManager.isNightMode() && item.nightImageUrl != null ? item.nightImageUrl : item.thumbnailUrl != null ? item.thumbnailUrl : item.imageUrl;
      ViewBinding binding = holder.binding;
      View view = holder.itemView;

      // The binding's class decides how to bind, and it matches the large flag because
      // onCreateViewHolder chose the binding from that flag.
      if (binding instanceof CardItemsListCategoryBinding) {
        CardItemsListCategoryBinding catItemBinding = (CardItemsListCategoryBinding) binding;
        catItemBinding.image.setImageURL(imageUrl);
        AspectRatioCardView cardView = (AspectRatioCardView) view;
        // Large cards are drawn flat, with a transparent background and zero elevation, so only
        // the image shows.
        cardView.setCardBackgroundColor(Color.TRANSPARENT);
        cardView.setCardElevation(0.0f);
      } else if (binding instanceof CardItemsListItemBinding) {
        CardItemsListItemBinding itemBinding = (CardItemsListItemBinding) binding;
        TextView descTextView = itemBinding.descriptionTextView;
        FSImageView imageView = itemBinding.imageView;
        // placeholder drawable resource ids by item kind
        int placeholderResId = item instanceof NewsItem ? 2131231323 : item instanceof MediaItem && ((MediaItem) item).mediaType == MediaItem.MediaType.AUDIO ? 2131231066 : item instanceof MediaItem && ((MediaItem) item).mediaType == MediaItem.MediaType.VIDEO ? 2131231415 : 0;
        // Both dimensions come from the same value, 112 passed through PixelUtils.toPixels, so the
        // image request is square.
        int height = PixelUtils.toPixels(112);
        int width = PixelUtils.toPixels(112);
        // A missing URL becomes a null Uri instead of being parsed. Items that are neither news
        // nor audio or video media get 0 as their placeholder id.
        Uri newsImageUri = imageUrl != null ? Uri.parse(imageUrl) : null;

        imageView.loadUriWithPlaceholder(newsImageUri, width, height, placeholderResId, null);
        itemBinding.titleTextView.setText(item.name);
        TextView pubDateTextView = itemBinding.pubDateTextView;
        Date pubDate = item.pubDate;
        // With no pubDate the text is set to null, which clears a date left on a recycled card.
        // Otherwise the date and the time go on separate lines, using the user's date and time
        // formats.
        String dateTime = null;
        if (pubDate != null) {
          DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
          DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
          dateTime = dateFormat.format(pubDate) + "\n" + timeFormat.format(pubDate);
        }
        pubDateTextView.setText(dateTime);
        if (item.summary != null) {
          descTextView.setVisibility(View.VISIBLE);
          descTextView.setText(item.summary);
        } else {
          // INVISIBLE rather than GONE keeps the summary's space, so cards with and without a
          // summary share the same layout.
          descTextView.setVisibility(View.INVISIBLE);
        }
      }

      // Every layout is tagged, so onClick can read the item whichever card was bound.
      view.setTag(item);
    }

    /**
     * listener.target is cast to ItemsListFragment, so the callback has to point at a fragment of
     * this type.
     */
    @Override public final void onClick(View view) {
      switch (view.getId()) {
        default: {
          FeedItem item = (FeedItem) view.getTag();
          ActivityCallback listener = this.listener;
          if (listener != null) {
            items.indexOf(item);
            ((ItemsListFragment) listener.target).onFeedItemClicked(item);
          }
        }
      }
    }

    // --------------------------- INTERFACE OnItemClickListener ---------------------------------------------------

    public interface OnItemClickListener {
    }
  }

// --------------------------- ItemViewHolder ---------------------------------------------------

  public static class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Kept as the general ViewBinding type; onBindViewHolder checks its concrete class to choose
     * how to bind.
     */
    public final ViewBinding binding;

    public ItemViewHolder(ViewBinding binding) {
      super(binding.getRoot());
      this.binding = binding;
    }
  }
}
