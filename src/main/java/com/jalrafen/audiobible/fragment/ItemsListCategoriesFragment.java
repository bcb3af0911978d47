/*
 * Shows categories in a grid whose adapter mixes plain String section headers with category cards.
 * createAdapter fills the adapter's item list and attaches a click callback. The list is either
 * grouped, with each category's name as a header followed by its subs, or a filtered flat copy of
 * the items. setAdapter then chooses the column count and installs a GridLayoutManager whose
 * SpanLookup stretches headers across the row, before handing the adapter to the superclass. The
 * adapter's view type selects which of three bindings a view holder carries, and clicks on enabled
 * cards are passed, through the item stored in the view's tag, to onFeedItemClicked.
 */
package com.jalrafen.audiobible.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.settings.AppThemeManager;
import com.jalrafen.audiobible.databinding.CardItemsListCategoryBinding;
import com.jalrafen.audiobible.databinding.CardItemsListCategoryLargeBinding;
import com.jalrafen.audiobible.databinding.ListSectionHeaderBinding;
import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;

import org.dortefen.lcmbible.R;

import unnamed.ActivityCallback;
import unnamed.CollectionLambda;
import unnamed.ViewBindingErrors;

public class ItemsListCategoriesFragment extends ItemsListAbsFragment implements Parser.ParserListener {

// --------------------------- MODE ---------------------------------------------------

  public static final int DEFAULT_MODE = 0;

  /**
   * Only the first element decides the mode: if it is a CategoryItem with non-null subs the list
   * is grouped, otherwise the filter branch runs. An empty list also takes the filter branch and
   * gives an empty adapter. Because of the cast, a first element that is present has to be a
   * CategoryItem.
   */
  @Override public final RecyclerView.Adapter createAdapter(ArrayList<FeedItem> items) {
    CategoriesAdapter adapter;
    CategoryItem item = items.size() > 0 ? (CategoryItem) items.get(0) : null;

    if (!(item == null || item.subs == null)) {
      adapter = new CategoriesAdapter(requireActivity(), feedType, displayAsNesStyleCategory);

      // each category with sub categories becomes a header followed by its sub categories
      for (FeedItem feedItem : items) {
        if (feedItem instanceof CategoryItem) {
          CategoryItem catItem = (CategoryItem) feedItem;

          // Categories without subs are dropped in this branch. For example, A with subs [x, y]
          // and B with subs [z] become the rows "A", x, y, "B", z.
          if (catItem.subs != null) {
            adapter.items.add(catItem.name);
            adapter.items.addAll(catItem.subs);
          }
        }
      }
    } else {
      adapter = new CategoriesAdapter(requireActivity(), feedType, displayAsNesStyleCategory);

      // Guava's filter returns a live view, so copying it into an ArrayList fixes the filtered
      // contents before they enter the adapter.
      Collection<?> itemList = Collections2.filter(items, new CollectionLambda((byte) 6));
      ArrayList<Object> itemsList = new ArrayList<>(itemList);
      adapter.items.addAll(itemsList);
    }
    // onClick forwards nothing until this callback is set.
    adapter.listener = new ActivityCallback(this, (byte) 26);
    return adapter;
  }

  @Override public final void setAdapter(RecyclerView.Adapter adapter) {
    int columns;

    // The nes-style layout uses one column so each card fills a row. Otherwise the column count
    // comes from an integer resource, and schedule categories use the generic card count.
    if (displayAsNesStyleCategory) {
      columns = 1;
    } else {
      columns = requireActivity().getResources().getInteger(feedType == FeedType.SCHEDULE_CATEGORY ? R.integer.card_column_count : R.integer.items_list_categories_column_count);
    }

    GridLayoutManager layoutManager = new GridLayoutManager(requireActivity(), columns);
    // The lookup gets the same column count as the manager, so a header spans exactly one row. The
    // cast requires an adapter built by createAdapter.
    layoutManager.setSpanSizeLookup(new SpanLookup((CategoriesAdapter) adapter, columns));
    // When binding is null the layout manager is not installed, but the adapter is still handed to
    // the superclass.
    if (binding != null) binding.recyclerView.setLayoutManager(layoutManager);

    super.setAdapter(adapter);
  }

  // --------------------------- SPAN LOOKUP ---------------------------------------------------

  public static class SpanLookup extends GridLayoutManager.SpanSizeLookup {

    public final CategoriesAdapter adapter;
    public final int spanCount;

    public SpanLookup(CategoriesAdapter adapter, int spanCount) {
      this.adapter = adapter;
      this.spanCount = spanCount;
    }

    // headers take the full row
    @Override public final int getSpanSize(int position) {
      // With one column every item already fills the row, so only multi-column grids widen
      // headers. For example, with 3 columns a header takes 3 spans and a category takes 1.
      return spanCount > 1 && adapter.getItemViewType(position) == CategoriesAdapter.TYPE_HEADER ? spanCount : 1;
    }
  }

  @Override public final void onParsed(Parser parser) {
  }

// --------------------------- CategoriesAdapter ---------------------------------------------------

  public static class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> implements View.OnClickListener {

    /**
     * onCreateViewHolder compares the view type against the literal values 0 and 1, so these
     * values must stay in step with it.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CATEGORY = 1;
    public static final int TYPE_CATEGORY_WITH_TITLE = 2;
    public ActivityCallback listener;
    /**
     * Holds both String headers and CategoryItem cards. Any element that is not a CategoryItem is
     * treated as a header and cast to String when bound.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    public final LayoutInflater inflater;
    public final FeedType feedType;
    /**
     * When true, cards lose their background and elevation and get the 2.8 aspect ratio, the same
     * treatment schedule categories get.
     */
    public final boolean flat;

    public CategoriesAdapter(FragmentActivity context, FeedType feedType, boolean flat) {
      inflater = LayoutInflater.from(context);
      this.feedType = feedType;
      this.flat = flat;
    }

    @Override public final int getItemCount() {
      return items != null ? items.size() : 0;
    }

    @Override public final int getItemViewType(int position) {
      Object item = items.get(position);
      // Schedule categories never get the titled card, even when alwaysShowTitle is set.
      boolean hasTitle = item instanceof CategoryItem && feedType != FeedType.SCHEDULE_CATEGORY && ((CategoryItem) item).alwaysShowTitle;
      return item instanceof CategoryItem ? !hasTitle ? TYPE_CATEGORY : TYPE_CATEGORY_WITH_TITLE : TYPE_HEADER;
    }

    @Override public final void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
      int itemViewType = getItemViewType(position);

      if (itemViewType == TYPE_HEADER) {
        String title = (String) items.get(position);
        ListSectionHeaderBinding headerBinding = holder.headerBinding;
        headerBinding.textView.setText(title);
        // Only the header in the first row hides its divider, so the list does not open with a
        // line.
        headerBinding.dividerView.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
        return;
      }

      CategoryItem item = (CategoryItem) items.get(position);
      CardItemsListCategoryBinding cardBinding = holder.cardBinding;
      CardItemsListCategoryLargeBinding largeCardBinding = holder.largeCardBinding;
      View contentView = holder.itemView;
      // A non-header holder has exactly one of the two card bindings set, so the views are taken
      // from whichever binding is non-null.
      TextView textView = cardBinding != null ? cardBinding.textView : largeCardBinding.textView;
      FSImageView imageView = cardBinding != null ? cardBinding.image : largeCardBinding.image;

      textView.setText(item.name);
      contentView.setTag(item);
      // Clearing the old drawable first stops a recycled view from showing the previous item's
      // image while the new one loads.
      imageView.setImageDrawable(null);

      if (flat || feedType == FeedType.SCHEDULE_CATEGORY) {
        AspectRatioCardView cardView = (AspectRatioCardView) contentView;
        cardView.setCardBackgroundColor(Color.TRANSPARENT);
        cardView.setCardElevation(0);
      }

      // In night mode a present nightImageUrl wins; otherwise thumbnailUrl is used, then imageUrl.
      // For example, a day-mode item with only imageUrl uses imageUrl.
      String imageUrl = AppThemeManager.isNightMode() && item.nightImageUrl != null ? item.nightImageUrl : item.thumbnailUrl != null ? item.thumbnailUrl : item.imageUrl;

      if (!TextUtils.isEmpty(imageUrl)) {
        Uri imageUri = Uri.parse(imageUrl);
        imageView.loadUri(imageUri, -1, -1, null, null);
        // Only plain cards hide their name when there is an image; titled cards keep the name
        // visible.
        if (itemViewType == TYPE_CATEGORY) textView.setVisibility(View.GONE);
      } else {
        // Restoring visibility is needed because a recycled plain card may have had its text
        // hidden by an earlier item that had an image.
        textView.setVisibility(View.VISIBLE);
      }

      // A disabled item is drawn at 0.25 opacity and loses its click listener, so tapping it
      // reaches no callback.
      if (item.enabled) {
        contentView.setAlpha(1.0f);
        contentView.setOnClickListener(this);
      } else {
        contentView.setAlpha(0.25f);
        contentView.setOnClickListener(null);
      }
    }

    /**
     * The parameter named position receives the view type from getItemViewType: 0 inflates a
     * header, 1 a plain card, and any other value the large card.
     */
    @NonNull @Override public final CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
      Object viewBinding;
      if (position == 0) {
        viewBinding = ListSectionHeaderBinding.inflate(inflater, parent);
        return new CategoryViewHolder((ListSectionHeaderBinding) viewBinding);
      } else if (position == 1) {
        viewBinding = CardItemsListCategoryBinding.inflate(inflater, parent);
        AspectRatioCardView cardView = ((CardItemsListCategoryBinding) viewBinding).rootView;
        cardView.setAspectRatio(flat || feedType == FeedType.SCHEDULE_CATEGORY ? 2.8f : 1.3333333333f);
        return new CategoryViewHolder((CardItemsListCategoryBinding) viewBinding);
      } else {
        // bind the large card by hand, failing when a required child view is missing
        View view = inflater.inflate(R.layout.card_items_list_category_large, parent, false);
        // missingId is updated before each lookup, so a failure reports the first child that was
        // not found. The order checked is content view, then image, then text.
        int missingId = R.id.items_list_category_card_content_view;
        LinearLayout contentLayout = ViewBindings.findChildViewById(view, R.id.items_list_category_card_content_view);
        if (contentLayout != null) {
          missingId = R.id.items_list_category_card_image_view;
          FSImageView image = ViewBindings.findChildViewById(view, R.id.items_list_category_card_image_view);
          if (image != null) {
            missingId = R.id.items_list_category_card_text_view;
            TextView textView = ViewBindings.findChildViewById(view, R.id.items_list_category_card_text_view);
            if (textView != null) {
              viewBinding = new CardItemsListCategoryLargeBinding((AspectRatioCardView) view, image, textView);
              AspectRatioCardView cardView = ((CardItemsListCategoryLargeBinding) viewBinding).rootLayout;
              cardView.setAspectRatio(0.8571428571f);
              return new CategoryViewHolder((CardItemsListCategoryLargeBinding) viewBinding);
            }
          }
        }
        ViewBindingErrors.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        return null;
      }
    }

    /**
     * The item comes from the tag set in onBindViewHolder. The switch has only a default branch,
     * so every view id takes this path.
     */
    @Override public final void onClick(View view) {
      switch (view.getId()) {
        default: {
          CategoryItem item = (CategoryItem) view.getTag();
          ActivityCallback listener = this.listener;
          if (listener != null) {
            items.indexOf(item);
            ((ItemsListCategoriesFragment) listener.target).onFeedItemClicked(item);
          }
        }
      }
    }

    // --------------------------- INTERFACE OnItemClickListener ---------------------------------------------------

    public interface OnItemClickListener {
    }
  }

// --------------------------- CategoryViewHolder ---------------------------------------------------

  public static class CategoryViewHolder extends RecyclerView.ViewHolder {

    /**
     * Exactly one of the three bindings is non-null, depending on which constructor ran, and
     * onBindViewHolder relies on this to find its views.
     */
    public final CardItemsListCategoryBinding cardBinding;
    public final CardItemsListCategoryLargeBinding largeCardBinding;
    public final ListSectionHeaderBinding headerBinding;

    public CategoryViewHolder(ListSectionHeaderBinding headerBinding) {
      super(headerBinding.rootLayout);
      this.headerBinding = headerBinding;
      cardBinding = null;
      largeCardBinding = null;
    }

    public CategoryViewHolder(CardItemsListCategoryBinding cardBinding) {
      super(cardBinding.rootView);
      this.cardBinding = cardBinding;
      headerBinding = null;
      largeCardBinding = null;
    }

    public CategoryViewHolder(CardItemsListCategoryLargeBinding largeCardBinding) {
      super(largeCardBinding.rootLayout);
      this.largeCardBinding = largeCardBinding;
      headerBinding = null;
      cardBinding = null;
    }
  }

}
