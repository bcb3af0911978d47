/*
 * Shows the on-demand catalog's live category as a three-column TV grid, with a spinner until the
 * catalog can supply it. onViewCreated registers a catalog callback that rebuilds the grid on
 * every change, and loads at once if the catalog is already loaded. onDestroyView removes that
 * callback. Clicking a series fetches it through the catalog with a SeriesClickListener, and
 * focusFirstItem finds the first card by its view tag.
 */
package com.jalrafen.audiobible.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.widget.TvFocusHelper
import com.jalrafen.audiobible.widget.TvItemPresenter
import org.dortefen.lcmbible.R
import unnamed.IdHelper
import unnamed.SeriesClickListener

class OnDemandLiveFragment : VerticalGridSupportFragment(),
    OnItemViewClickedListener, TvFocusHelper {

    var progressBar: ProgressBar? = null

    val catalogSync = object : OnDemandCatalog.OnDemandCatalogEventSync() {
        override fun onCatalogChanged() {
            loadLiveSeries()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(Color.BLACK)

        // Add a centered progress bar to the grid frame
        val frame = view.findViewById<BrowseFrameLayout>(R.id.grid_frame)
        // The spinner is added only when the grid frame exists; otherwise progressBar stays null
        // and the later hide does nothing.
        frame?.let {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            progressBar = ProgressBar(requireContext())
            it.addView(progressBar, params)
        }

        val catalog = OnDemandCatalog
        // The callback is registered before loaded is checked, so a load that finishes after the
        // check still reaches loadLiveSeries.
        catalog.addSync(catalogSync)
        if (catalog.loaded) {
            loadLiveSeries()
        }
    }

    override fun onStart() {
        super.onStart()
        view?.let {
            val frame: BrowseFrameLayout = it.findViewById<BrowseFrameLayout>(R.id.grid_frame)!!
            // The listener returns the view that already has focus, so a focus search from the
            // frame leaves focus where it is. The !! above throws if the view has no grid frame.
            frame.setOnFocusSearchListener { focused, _ ->
                focused
            }
        }
    }

    fun loadLiveSeries() {
        // Without a category described as live, the method returns early and the spinner keeps
        // showing.
        val category = OnDemandCatalog.categories.find { it.description == "live" } ?: return
        progressBar?.visibility = View.GONE

        val adapter = ArrayObjectAdapter(TvItemPresenter(3, false))
        // Index for each card's id; the first episode gets 0 and each later one the next number.
        var i = 0
        category.episodes.forEach { obj ->
            val series = obj.also { it.description2 = IdHelper.buildId(i++, "tv") }
            adapter.add(series)
        }

        // Every call builds a new adapter and replaces the old one, so each catalog change
        // rebuilds the whole grid.
        this.adapter = adapter

        onItemViewClickedListener = this
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // Clicks on anything that is not an OnDemandSeries are ignored.
        val series = item as? OnDemandSeries ?: return
        OnDemandCatalog.fetchSeries(series, SeriesClickListener(this, series, 24))
    }

    override fun focusFirstItem() {
        val grid = view
        if (grid != null) {
            // Looks for the card tagged tv0; if no view carries that tag yet, nothing is focused.
            val firstItem = grid.findViewWithTag<View>("tv0")
            firstItem?.requestFocus()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        OnDemandCatalog.removeSync(catalogSync)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set before super.onCreateView builds the grid, so the grid uses three columns and a
        // large focus zoom.
        setGridPresenter(VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false))
        gridPresenter?.numberOfColumns = 3
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
