/*
 * Runs a live search of the on-demand catalog as the user types and shows the results as a flexbox
 * grid. onViewCreated wires the search box so every text change calls runSearch, styles the
 * RecyclerView, registers a catalog listener, and either shows progress or calls refreshResults.
 * resultsShown gates searching: it is false while the catalog loads and set true by
 * refreshResults, and runSearch ignores input until then. A non-empty query starts an
 * AppLinkResolver on a new thread with a SearchResultsCallback for this fragment, while an empty
 * query clears the adapter. onDestroyView unregisters the listener and clears binding.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.databinding.FragmentOnDemandSearchBinding
import com.jalrafen.audiobible.databinding.OnDemandCategorySeriesItemBinding
import com.jalrafen.audiobible.util.InsetsHelper
import com.jalrafen.audiobible.widget.TvFocusHelper
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import kotlin.concurrent.thread

import org.dortefen.lcmbible.R

import unnamed.AppLinkResolver
import unnamed.LoginEditorActionListener
import unnamed.LoginFocusListener
import unnamed.SearchBoxFocusListener
import unnamed.SeriesClickAction

class OnDemandSearchFragment : Fragment(), TvFocusHelper {

    var binding: FragmentOnDemandSearchBinding? = null
    /**
     * Stays false while the catalog is loading, and runSearch does nothing while it is false.
     */
    var resultsShown: Boolean = false

    val catalogSyncListener = object : OnDemandCatalog.OnDemandCatalogEventSync() {
        override fun onCatalogUpdated() = refreshResults()
        // Hides results and resets resultsShown, so typing during a reload starts no searches.
        override fun onCatalogLoading() {
            binding!!.progressBar.visibility = View.VISIBLE
            binding!!.recyclerView.visibility = View.GONE
            resultsShown = false
        }
    }

    class ResultViewHolder(val binding: OnDemandCategorySeriesItemBinding) : RecyclerView.ViewHolder(binding.rootLayout)

    /**
     * Binds the cards for one list of results, and a new adapter is created for each result set.
     */
    class ResultsAdapter(context: Context, val results: List<OnDemandSeries>, val onSeriesClick: SeriesClickAction) :
        RecyclerView.Adapter<ResultViewHolder>() {
        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int = results.size

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            val current = results[position]
            val binding = holder.binding

            val imageView = binding.imageView
            val audioOnlyTextView = binding.audioOnlyTextView
            val purchaseStatusTextView = binding.purchaseStatusTextView

            imageView.loadUriWithPlaceholder(Uri.parse((current.imageUrl ?: current.imageUrlString).toString()), -1, -1, R.drawable.on_demand_series_placeholder, null)
            audioOnlyTextView.visibility = if (current.audioOnly) View.VISIBLE else View.INVISIBLE
            // The purchase status view keeps its space but is never shown in search results.
            purchaseStatusTextView.visibility = View.INVISIBLE

            // No tag is set on search cards, and a click goes to SeriesClickListener with this
            // adapter and the series.
            holder.itemView.setOnClickListener(SeriesClickListener(this, current, 1.toByte()))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val binding = OnDemandCategorySeriesItemBinding.inflate(inflater, parent)
            return ResultViewHolder(binding)
        }
    }

    override fun requestInitialFocus() {
        // Initial focus goes to the search box rather than to the first result.
        binding!!.editText.requestFocus()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentOnDemandSearchBinding.inflate(inflater, container, false)
        this.binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(binding!!.editText) {
            onFocusChangeListener = SearchBoxFocusListener()
            setOnEditorActionListener(LoginEditorActionListener(this@OnDemandSearchFragment, 1.toByte()))
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Fires on every edit, so once resultsShown is true each keystroke with text
                // starts its own search thread.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    runSearch(s.toString())
                }
            })
        }

        InsetsHelper.applyPaddingInsets(binding!!.recyclerView, false, true)

        with(binding!!.recyclerView) {
            onFocusChangeListener = LoginFocusListener(this@OnDemandSearchFragment, 2.toByte())
            apply {
                val decoration = FlexboxItemDecoration(requireContext())
                decoration.setOrientation(FlexboxItemDecoration.HORIZONTAL)
                val spacer = GradientDrawable()
                spacer.setSize(
                    this@OnDemandSearchFragment.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
                    this@OnDemandSearchFragment.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing)
                )
                decoration.setDrawable(spacer)
                addItemDecoration(decoration)
            }
        }
        val layoutManager = binding!!.recyclerView.layoutManager
        if (layoutManager is FlexboxLayoutManager) {
            layoutManager.justifyContent = JustifyContent.SPACE_AROUND
        }

        OnDemandCatalog.eventNotifier.addSync(catalogSyncListener)
        // The loading branch puts the view into the same state that onCatalogLoading sets.
        when (OnDemandCatalog.loading) {
            false -> refreshResults()
            true -> {
                binding!!.progressBar.visibility = View.VISIBLE
                binding!!.recyclerView.visibility = View.GONE
                resultsShown = false
            }
        }
    }

    /**
     * For example, "a" starts a background search and "" clears the grid, but both are ignored
     * while resultsShown is false.
     */
    fun runSearch(searchValue: String) {
        if (resultsShown) {
            if (searchValue.isNotEmpty()) {
                // The search runs off the main thread and reports back through the callback
                thread(block = AppLinkResolver(searchValue, SearchResultsCallback(this@OnDemandSearchFragment), 28.toByte()))
            } else {
                binding!!.recyclerView.adapter = null
            }
        }
    }

    /**
     * Runs when the catalog finishes loading, and reruns whatever query is already in the box
     * against the new catalog.
     */
    fun refreshResults() {
        binding!!.progressBar.visibility = View.GONE
        binding!!.recyclerView.visibility = View.VISIBLE
        // This flag must be set before runSearch is called below, or runSearch's gate would drop
        // the query.
        resultsShown = true

        val isEmpty = binding!!.editText.text.toString().isEmpty()
        when {
            isEmpty -> {
                binding!!.recyclerView.adapter = null
            }

            !isEmpty -> runSearch(binding!!.editText.text.toString())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        OnDemandCatalog.eventNotifier.removeSync(catalogSyncListener)
        // binding is cleared after the listener is removed, so later catalog events no longer
        // reach this fragment.
        binding = null
    }
}
