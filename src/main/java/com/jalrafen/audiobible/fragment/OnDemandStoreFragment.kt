/*
 * Shows the on-demand catalog as a vertical list of rows: a featured banner, ads, horizontal
 * category rows, two-row live grids and, on TV, a special row with Popular and Recent buttons. The
 * fragment listens to OnDemandCatalog from onViewCreated until onDestroyView, showing a progress
 * bar while the catalog loads. Once loaded, populateCategories builds a fresh CategoriesAdapter.
 * The outer adapter gives each category row its own CategorySeriesAdapter. Every row and item tags
 * its root view with an ItemScrollExtentPosition, and handleKeyDown reads that tag to decide
 * whether D-pad left or right may move focus.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.data.ondemand.OnDemandAd
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandCategory
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.databinding.FragmentOnDemandStoreBinding
import com.jalrafen.audiobible.databinding.OnDemandAdRowBinding
import com.jalrafen.audiobible.databinding.OnDemandCategoryLiveRowBinding
import com.jalrafen.audiobible.databinding.OnDemandCategorySeriesItemBinding
import com.jalrafen.audiobible.databinding.OnDemandCategoryStandardRowBinding
import com.jalrafen.audiobible.databinding.OnDemandFeaturedRowBinding
import com.jalrafen.audiobible.databinding.OnDemandSpecialRowBinding
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.InsetsHelper
import com.jalrafen.audiobible.widget.GridItemSpacingDecoration
import com.jalrafen.audiobible.widget.ItemSpacingDecoration
import com.jalrafen.audiobible.widget.TvFocusHelper
import java.net.URL
import org.dortefen.lcmbible.R

class OnDemandStoreFragment : TvFragment(), TvFocusHelper {
    /**
     * Set in onCreateView and cleared in onDestroyView, so every later use goes through a null
     * check and becomes a no-op once the view is gone.
     */
    private var binding: FragmentOnDemandStoreBinding? = null

    /**
     * Catalog callbacks can arrive after the view is destroyed; both handlers only touch the views
     * through the nullable binding.
     */
    private val onDemandCatalogEventSync = object : OnDemandCatalog.OnDemandCatalogEventSync() {
        override fun onCatalogUpdated() {
            populateCategories()
        }

        override fun onCatalogLoading() {
            binding?.progressBar?.visibility = View.VISIBLE
            binding?.recyclerView?.visibility = View.GONE
        }
    }

    override fun requestInitialFocus() {
        binding?.recyclerView?.requestFocus()
    }

    /**
     * D-pad left and right are consumed unless the focused view carries an
     * ItemScrollExtentPosition that says focus is not at that edge. When nothing is focused, the
     * tag is null and the key is still consumed. Only a false flag lets the key reach TvFragment.
     * For example, pressing left on the first item of a row (atStart = true) is swallowed, so
     * focus cannot leave the row sideways. Pressing left on the third item (atStart = false) is
     * passed on.
     */
    override fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Moving focus to the left?
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            var atStart = true

            // Check tag value of the focused view. If it's 'ItemScrollExtentPosition', stop at start as indicated.
            // Any other focused view consumes the key as well.
            val tag = view?.findFocus()?.tag
            if(tag is ItemScrollExtentPosition)
                atStart = tag.atStart

            // Stop at start.
            if(atStart)
                return true
        }

        // Moving focus to the right?
        if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            var atEnd = true

            // Check tag value of the focused view. If it's 'ItemScrollExtentPosition', stop at end as indicated.
            // Any other focused view consumes the key as well.
            val tag = view?.findFocus()?.tag
            if(tag is ItemScrollExtentPosition)
                atEnd = tag.atEnd

            // Stop at end.
            if(atEnd)
                return true
        }

        // Reached for every other key code, and for left or right when the focused view's tag
        // reports that it is not at that extent.
        return super<TvFragment>.handleKeyDown(keyCode, event)
    }

    /**
     * onCreateView has already set the binding, so the views used here exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Keep category list clear of system bars.
        binding?.recyclerView?.let { InsetsHelper.applyPaddingInsets(it, false, true) }

        // Get notified of updates to catalog.
        OnDemandCatalog.eventNotifier.addSync(onDemandCatalogEventSync)

        // The listener is registered before this check, so a load that finishes after the check
        // still reaches populateCategories through onCatalogUpdated.
        if(!OnDemandCatalog.loading) {
            // Catalog isn't loading; populate now.
            populateCategories()
        } else {
            // Catalog is loading; display progress indicator.
            binding?.progressBar?.visibility = View.VISIBLE
            binding?.recyclerView?.visibility = View.GONE
        }
    }

    /**
     * Holds the TV-only row with the Popular and Recent buttons, placed by
     * SPECIAL_CATEGORIES_PLACEHOLDER.
     */
    class SpecialViewHolder(val binding: OnDemandSpecialRowBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Tag value read by handleKeyDown. atStart and atEnd say whether the tagged view sits at the
     * left or right edge of its row. When both are false, horizontal key presses are passed on
     * instead of being swallowed.
     */
    class ItemScrollExtentPosition(val atStart: Boolean, val atEnd: Boolean)

    class CategorySeriesViewHolder(val binding: OnDemandCategorySeriesItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * categories mixes OnDemandAd, OnDemandCategory and the placeholder object. hasPopular and
     * hasRecent control the visibility of the Popular and Recent buttons. The three click actions
     * are handed down to the rows and items.
     */
    class CategoriesAdapter(private val context: Context,
                            private val categories: List<Any>,
                            private val hasPopular: Boolean,
                            private val hasRecent: Boolean,
                            private val seriesClickAction: (OnDemandSeries) -> Unit,
                            private val popularClickAction: () -> Unit,
                            private val recentClickAction: () -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Ordinals of these constants serve as RecyclerView view-type ints, so getItemViewType and
         * onCreateViewHolder must agree on the same enum.
         */
        private enum class ViewType {
            Featured, Ad, Standard, Live, Special
        }

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * While the catalog is loading, the list reports no rows, even though it still holds the
         * categories it was built with.
         */
        override fun getItemCount(): Int {
            // Still loading?
            if(OnDemandCatalog.loading)
                return 0

            return categories.size
        }

        /**
         * The order matters: ads and the placeholder are checked before the cast, because only the
         * remaining entries are OnDemandCategory. The placeholder is an anonymous object, so the
         * comparison matches only that exact instance. Descriptions "wide", "narrow" and any other
         * value all map to Standard; their sizes are applied later at bind time.
         */
        override fun getItemViewType(position: Int): Int {
            val item = categories[position]

            // Ad?
            if(item is OnDemandAd)
                return ViewType.Ad.ordinal

            // Special item?
            if(item == SPECIAL_CATEGORIES_PLACEHOLDER)
                return ViewType.Special.ordinal

            return when ((item as OnDemandCategory).description) {
                "featured" -> ViewType.Featured.ordinal
                "live" -> ViewType.Live.ordinal
                else -> ViewType.Standard.ordinal
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is FeaturedViewHolder -> {
                    val category = categories[position]
                    // populateCategories drops categories with no episodes, so first() has an
                    // entry to return here.
                    val series = (category as OnDemandCategory).episodes.first()
                    val b: OnDemandFeaturedRowBinding = holder.binding

                    // Show recent and popular series buttons if we have any.
                    val recentButton = b.featuredRecentButton
                    val popularButton = b.featuredPopularButton
                    b.featuredPaidHeader.visibility = View.GONE
                    b.featuredBottomSpacer.visibility = View.GONE
                    // On TV these buttons stay hidden, because the special row inserted after this
                    // entry shows them instead.
                    popularButton.visibility = if(!DeviceUtils.isTelevision() && hasPopular) View.VISIBLE else View.GONE
                    recentButton.visibility = if(!DeviceUtils.isTelevision() && hasRecent) View.VISIBLE else View.GONE

                    // The featured image is requested at full screen width and height.
                    val displayMetrics = context.resources.displayMetrics

                    // Load full image for item.
                    b.imageView.loadUri(series.featuredImageUrl?.toString()?.let { Uri.parse(it) },
                        displayMetrics.widthPixels, displayMetrics.heightPixels, null, null)

                    // Invoke action when item is selected.
                    holder.itemView.setOnClickListener { seriesClickAction(series) }

                    // Invoke these actions when corresponding buttons are clicked.
                    popularButton.setOnClickListener { popularClickAction() }
                    recentButton.setOnClickListener { recentClickAction() }
                }

                is SpecialViewHolder -> {
                    // Only created on TV, where populateCategories inserts the placeholder.
                    val b: OnDemandSpecialRowBinding = holder.binding
                    val recentButton = b.specialRecentButton
                    val popularButton = b.specialPopularButton

                    // Show recent and popular series buttons if we have any.
                    popularButton.visibility = if(hasPopular) View.VISIBLE else View.GONE
                    recentButton.visibility = if(hasRecent) View.VISIBLE else View.GONE

                    // Invoke these actions when corresponding buttons are clicked.
                    popularButton.setOnClickListener { popularClickAction() }
                    recentButton.setOnClickListener { recentClickAction() }
                }

                is AdViewHolder -> {
                    val ad = categories[position] as OnDemandAd
                    val b: OnDemandAdRowBinding = holder.binding
                    // The -1 sizes and the placeholder drawable match the arguments used for
                    // series thumbnails in CategorySeriesAdapter.
                    b.imageView.loadUriWithPlaceholder(Uri.parse(ad.adUrl.toString()), -1, -1, R.drawable.on_demand_series_placeholder, null)
                }

                is CategoryViewHolder -> {
                    // A new inner adapter is created on every bind, so a recycled row view always
                    // shows the episodes of the category it is now bound to.
                    val category = categories[position] as OnDemandCategory
                    val recyclerView = holder.recyclerView
                    holder.titleView.text = category.title
                    recyclerView.adapter = CategorySeriesAdapter(context, category.episodes, category.description, seriesClickAction)

                    val description = category.description

                    // Select row height based on category style.
                    val params = recyclerView.layoutParams
                    // The live grid holds two rows of items, so its height is two item heights
                    // plus half the item spacing between them. For example, with a live item
                    // height of 100 px and a spacing of 16 px, the row is 100 * 2 + 16 / 2 = 208
                    // px tall. Wide and narrow rows use their own height, and all others use the
                    // standard height.
                    params.height = when(description) {
                        "wide" -> context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_height)
                        "narrow" -> context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_height)
                        "live" -> (context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_height) * 2) +
                                    (context.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing) / 2)
                        else -> context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_height)
                    }
                }
            }
        }

        /**
         * Each view type gets its own layout. Row types that hold no inner list (Featured, Ad,
         * Special) tag their root with false/false, so D-pad left and right pass through to
         * TvFragment. Standard and Live rows set no row tag, because the focusable items inside
         * them carry their own tags from CategorySeriesAdapter.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                // Featured
                ViewType.Featured.ordinal -> {
                    val binding = OnDemandFeaturedRowBinding.inflate(inflater, parent, false)

                    // Set tag to pass scroll limit information up to OnDemandStoreFragment::handleKeyDown.
                    binding.root.tag = ItemScrollExtentPosition(false, false)

                    return FeaturedViewHolder(binding)
                }

                // Ad
                ViewType.Ad.ordinal -> {
                    val binding = OnDemandAdRowBinding.inflate(inflater, parent, false)

                    // Set tag to pass scroll limit information up to OnDemandStoreFragment::handleKeyDown.
                    binding.root.tag = ItemScrollExtentPosition(false, false)

                    return AdViewHolder(binding)
                }

                // Standard, Wide, Narrow
                ViewType.Standard.ordinal -> {
                    val binding = OnDemandCategoryStandardRowBinding.inflate(inflater, parent, false)
                    val viewHolder = CategoryViewHolder(binding)
                    // The decoration is added once here, not in onBindViewHolder, so a recycled
                    // row does not stack spacing decorations.
                    val decoration = ItemSpacingDecoration(
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing))
                    viewHolder.recyclerView.addItemDecoration(decoration)
                    return viewHolder
                }

                // Special
                ViewType.Special.ordinal -> {
                    val binding = OnDemandSpecialRowBinding.inflate(inflater, parent, false)

                    // Set tag to pass scroll limit information up to OnDemandStoreFragment::handleKeyDown.
                    binding.root.tag = ItemScrollExtentPosition(false, false)
                    // Both buttons are tagged too, so when either one has focus, left and right
                    // are passed on rather than consumed.
                    binding.specialPopularButton.tag = ItemScrollExtentPosition(false, false)
                    binding.specialRecentButton.tag = ItemScrollExtentPosition(false, false)

                    return SpecialViewHolder(binding)
                }

                // Live, and any other type
                else -> {
                    val binding = OnDemandCategoryLiveRowBinding.inflate(inflater, parent, false)
                    val viewHolder = CategoryViewHolder(binding)
                    // The grid decoration gets half the usual spacing, matching the half spacing
                    // added to the live row height in onBindViewHolder.
                    val decoration = GridItemSpacingDecoration(
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing) / 2,
                        context.resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)
                    )
                    viewHolder.recyclerView.addItemDecoration(decoration)
                    return viewHolder
                }
            }
        }
    }

    // Adapter for series listed within category.
    class CategorySeriesAdapter(private val context: Context,
                                private val seriesList: List<OnDemandSeries>,
                                private val categoryStyle: String?,
                                private val seriesClickAction: (OnDemandSeries) -> Unit
    ) : RecyclerView.Adapter<CategorySeriesViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Unlike CategoriesAdapter, this count does not check whether the catalog is still
         * loading.
         */
        override fun getItemCount(): Int {
            return seriesList.size
        }

        /**
         * Binds one series: picks the image for the category style, sets the paid label, click
         * action and edge tag, and sizes the item. Layout params are set on every bind because the
         * same adapter class serves rows of every style.
         */
        override fun onBindViewHolder(holder: CategorySeriesViewHolder, position: Int) {
            val view = holder.itemView
            val series = seriesList[position]
            val b: OnDemandCategorySeriesItemBinding = holder.binding

            // Select image URL to use based on category style.
            val imageUrl: URL? =
                if (categoryStyle == "wide")
                    series.wideImageUrl
                else if (categoryStyle == "narrow")
                    series.narrowImageUrl
                else if (categoryStyle == "live")
                    series.liveImageUrl
                else
                    series.defaultImageUrl
            b.imageView.loadUriWithPlaceholder(Uri.parse(imageUrl.toString()), -1, -1, R.drawable.on_demand_series_placeholder, null)

            // Show text for paid series, except audio-only series on TV.
            b.audioOnlyTextView.visibility =
                if(series.isPaid && (!series.isAudioOnly || !DeviceUtils.isTelevision()))
                    View.VISIBLE
                else
                    View.INVISIBLE

            // Invoke action when item is selected.
            view.setOnClickListener { seriesClickAction(series) }

            // Set tag to pass scroll limit information up to OnDemandStoreFragment::handleKeyDown.
            // Live category is a two-row grid, so its first two and last two items are at the extents.
            view.tag = ItemScrollExtentPosition(
                position == 0 || (categoryStyle == "live" && position == 1),
                position == seriesList.size - 1 || (categoryStyle == "live" && position == seriesList.size - 2))

            when (categoryStyle) {
                "wide" -> {
                    view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_width)
                    view.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_height)
                }

                "narrow" -> {
                    view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_width)
                    view.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_height)
                }

                "live" -> {
                    view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_width)
                    view.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_height)
                }

                else -> {
                    view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_width)
                    view.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_height)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategorySeriesViewHolder {
            val binding = OnDemandCategorySeriesItemBinding.inflate(inflater, parent, false)
            return CategorySeriesViewHolder(binding)
        }
    }

    /**
     * Accepts either row binding and exposes the same two views, so CategoriesAdapter can bind
     * standard and live rows with one code path.
     */
    class CategoryViewHolder(binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        val titleView: TextView
        val recyclerView: RecyclerView

        init {
            // Get views from layout that has them, whether variable naming is consistent or not.
            titleView = if(binding is OnDemandCategoryStandardRowBinding) binding.textView
            else if(binding is OnDemandCategoryLiveRowBinding) binding.textView
            else binding.root.findViewById<TextView>(R.id.text_view)!!

            recyclerView = if (binding is OnDemandCategoryStandardRowBinding) binding.recyclerView
            else if (binding is OnDemandCategoryLiveRowBinding) binding.recyclerView
            else binding.root.findViewById<RecyclerView>(R.id.recycler_view)!!
        }
    }

    class FeaturedViewHolder(val binding: OnDemandFeaturedRowBinding) : RecyclerView.ViewHolder(binding.root)

    class AdViewHolder(val binding: OnDemandAdRowBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * OnDemandSeriesActivity receives only the series id, under the "ondemandSeriesId" extra.
     */
    private fun openSeries(series: OnDemandSeries) {
        val intent = Intent(requireContext(), OnDemandSeriesActivity::class.java)
        intent.putExtra("ondemandSeriesId", series.seriesId)
        startActivity(intent)
    }

    /**
     * Returns early when the view is gone, since callbacks may still arrive. Otherwise it hides
     * the progress bar, builds the filtered list and replaces the adapter.
     */
    private fun populateCategories() {
        val b = binding ?: return

        // Catalog loaded; hide progress and show category list.
        val recyclerView = b.recyclerView
        b.progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE

        // Select only ads and categories with episode entries.
        val context = requireContext()
        // Entries that are not ads are cast to OnDemandCategory, so the catalog items are expected
        // to be only those two types.
        val categories = OnDemandCatalog.items
            .filter { it is OnDemandAd || (it as OnDemandCategory).episodes.isNotEmpty() }
            .toMutableList<Any>()

        // On TV, insert special row after the first entry when popular or recent series exist.
        if (DeviceUtils.isTelevision()) {
            // The placeholder goes in at index 1 at most once, even when both popular and recent
            // series exist.
            if (getPopularSeries()?.episodes?.size ?: 0 > 0)
                categories.add(1, SPECIAL_CATEGORIES_PLACEHOLDER)
            else if (getRecentSeries()?.episodes?.size ?: 0 > 0)
                categories.add(1, SPECIAL_CATEGORIES_PLACEHOLDER)
        }

        // Popular and recent buttons are shown only if those series have entries.
        recyclerView.adapter = CategoriesAdapter(
                context, categories.toList(),
                getPopularSeries()?.episodes?.size ?: 0 > 0,
                getRecentSeries()?.episodes?.size ?: 0 > 0,
                { series -> openSeries(series) },
            {
                // Open Popular series.
                getPopularSeries()?.let { openSeries(it) }
            },
            {
                // Open Recent series.
                getRecentSeries()?.let { openSeries(it) }
            })
    }

    /**
     * The binding made here is released in onDestroyView.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentOnDemandStoreBinding.inflate(inflater, container, false)
        return binding?.root
    }

    /**
     * Unregistering stops catalog callbacks for this view. Nulling the binding drops the view
     * references, so any callback still in flight does nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Stop getting notified about changes to catalog.
        OnDemandCatalog.eventNotifier.removeSync(onDemandCatalogEventSync)

        binding = null
    }

    companion object {
        // Special category entry marking where the popular/recent row is shown.
        private val SPECIAL_CATEGORIES_PLACEHOLDER = object {}

        /**
         * Looks up the category titled exactly "Popular" and takes its first series. It then
         * overwrites that series' episodes with OnDemandCatalog.popularSeries. Every call repeats
         * this assignment on the shared series object, so the episode count checked in
         * populateCategories reflects the current popular list. Returns null when there is no such
         * category or it has no entries.
         */
        private fun getPopularSeries(): OnDemandSeries? {
            val popular = OnDemandCatalog.categories.find { it.title == "Popular" }
            val series = popular?.episodes?.firstOrNull()
            if (series != null)
                series.episodes = OnDemandCatalog.popularSeries
            return series
        }

        /**
         * Same steps as getPopularSeries, for the category titled "Recent" and
         * OnDemandCatalog.recentSeries.
         */
        private fun getRecentSeries(): OnDemandSeries? {
            val recent = OnDemandCatalog.categories.find { it.title == "Recent" }
            val series = recent?.episodes?.firstOrNull()
            if (series != null)
                series.episodes = OnDemandCatalog.recentSeries
            return series
        }
    }
}
