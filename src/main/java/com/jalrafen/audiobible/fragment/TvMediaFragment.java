/*
 * Builds a four-column TV grid from a category feed fetched when the fragment is created, and
 * opens the chosen tile in another activity. The fetch result becomes a fresh ArrayObjectAdapter
 * of CategoryItem tiles, optionally followed by TvItem tiles for purchases and store categories.
 * That adapter replaces the grid's adapter. The first category tile gets the tag "tv0", which
 * requestInitialFocus searches for. onItemClicked tells the two tile kinds apart by type: a
 * CategoryItem travels whole to its activity, while a TvItem passes only its string data.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.jalrafen.audiobible.activity.TvCategoryActivity;
import com.jalrafen.audiobible.activity.TvResourceCategoryActivity;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.tv.TvItem;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvFocusHelper;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.Category;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;

/**
 * Home page of the TV screen when there is no on-demand catalog and no store page: a grid of the
 * media categories of the feed named by R.string.tv_media_categories_url. A category opens
 * TvCategoryActivity. A resource store shown inline (tv_has_resource_store and
 * tv_show_resource_store_inline) adds cards for my purchases and the store's categories, which open
 * TvResourceCategoryActivity. homeButton is the tab that shows this page.
 */
public class TvMediaFragment extends VerticalGridSupportFragment implements OnItemViewClickedListener, TvFocusHelper {

    public Button homeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VerticalGridPresenter presenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false);
        presenter.setNumberOfColumns(4);
        setGridPresenter(presenter);
        setOnItemViewClickedListener(this);

        // The fetch is asynchronous, so the grid has no adapter until onParseResult runs;
        // onParseFinished does nothing.
        ParserFactory.createParser(FeedType.SUB_CATEGORIES).fetchAsync(getString(R.string.tv_media_categories_url), new Parser.ParserListener() {
            @Override
            public void onParseFinished(Parser parser) {
            }

            @Override
            public void onParseResult(Parser parser, ArrayList items, boolean cached) {
                // Each result builds a new adapter, so any later result replaces the previous
                // tiles rather than adding to them.
                ArrayObjectAdapter adapter = new ArrayObjectAdapter(new TvItemPresenter(0, false));
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) instanceof CategoryItem) {
                        CategoryItem item = (CategoryItem) items.get(i);
                        // Tags count only the category items kept so far, because adapter.size()
                        // is read before each add. Results [category, other, category] get tv0 and
                        // tv1.
                        item.tag = "tv" + adapter.size();
                        adapter.add(item);
                    }
                }
                // isAdded is checked first because the result can arrive after the fragment has
                // left its activity, when getResources and getString would throw.
                if (isAdded() && getResources().getBoolean(R.bool.tv_has_resource_store)
                        && getResources().getBoolean(R.bool.tv_show_resource_store_inline)
                        && Managers.isInitialized(ResourceManager.class)) {
                    String myPurchases = getString(R.string.my_purchases_title);
                    // The title doubles as the tile's data, which onItemClicked later sends as the
                    // category extra. Store categories use their name the same way.
                    adapter.add(new TvItem(myPurchases, null, R.drawable.ic_tv_thumbnail_placeholder, myPurchases));
                    for (Category category : ResourceManager.getInstance().getProvider().getCategories())
                        adapter.add(new TvItem(category.name, null, R.drawable.ic_tv_thumbnail_placeholder, category.name));
                }
                setAdapter(adapter);
            }
        });
    }

    @Override
    public void requestInitialFocus() {
        View root = getView();
        // Before the view exists, or while no view carries "tv0" (for example before the feed
        // result arrives), no focus is requested.
        View first = root != null ? root.findViewWithTag("tv0") : null;
        if (first != null)
            first.requestFocus();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof CategoryItem) {
            CategoryItem category = (CategoryItem) item;
            Intent intent = new Intent(getContext(), TvCategoryActivity.class);
            intent.putExtra("category", category);
            intent.putExtra("categoryType", category.feedType);
            startActivity(intent);
        }
        else if (item instanceof TvItem) {
            Intent intent = new Intent(getContext(), TvResourceCategoryActivity.class);
            // The cast relies on every TvItem here carrying a String as data, as the ones built in
            // onParseResult do.
            intent.putExtra("category", (String) ((TvItem) item).data);
            startActivity(intent);
        }
    }
}
