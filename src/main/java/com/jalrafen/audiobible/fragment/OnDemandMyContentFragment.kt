/*
 * Shows the series the user owns in a flexbox grid and rebuilds that list whenever the catalog or
 * billing state changes. onViewCreated styles the RecyclerView and registers one listener with
 * OnDemandCatalog's notifier and another with the BillingManager instance. It then shows either
 * the progress bar or the list, depending on OnDemandCatalog.loading. reloadPurchases collects the
 * matching series, stores a "tv" index in each one's description2, and gives the RecyclerView a
 * new PurchasesAdapter, so requestInitialFocus can find the first card by its tag. binding is set
 * only between onCreateView and onDestroyView, and the methods here read it with !!, so they rely
 * on running inside that window.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.databinding.FragmentOnDemandMyContentBinding
import com.jalrafen.audiobible.databinding.OnDemandCategorySeriesItemBinding
import com.jalrafen.audiobible.util.InsetsHelper
import com.jalrafen.audiobible.widget.TvFocusHelper
import com.jalrafen.billing.Product
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import java.util.ArrayList

import org.dortefen.lcmbible.R

import unnamed.SeriesClickAction

class OnDemandMyContentFragment : Fragment(), TvFocusHelper {

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    var binding: FragmentOnDemandMyContentBinding? = null

    class PurchaseViewHolder(val binding: OnDemandCategorySeriesItemBinding) : RecyclerView.ViewHolder(binding.rootLayout)

    /**
     * Binds a fixed list of series cards. reloadPurchases builds a new list and a new adapter on
     * every reload and never changes the list afterwards.
     */
    class PurchasesAdapter(val context: Context, val series: ArrayList<OnDemandSeries>, val onSeriesClick: SeriesClickAction) :
        RecyclerView.Adapter<PurchaseViewHolder>() {
        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            return series.size
        }

        override fun onBindViewHolder(holder: PurchaseViewHolder, position: Int) {
            val current = series[position]
            val binding = holder.binding

            val imageView = binding.imageView
            val audioOnlyTextView = binding.audioOnlyTextView
            val purchaseStatusTextView = binding.purchaseStatusTextView

            // The image URI comes from imageUrl when it is non-null, and from imageUrlString
            // otherwise.
            imageView.loadUriWithPlaceholder(
                Uri.parse((current.imageUrl ?: current.imageUrlString).toString()),
                -1,
                -1,
                R.drawable.on_demand_series_placeholder,
                null
            )

            // INVISIBLE rather than GONE keeps the badge's layout space, so cards with and without
            // it stay the same size.
            audioOnlyTextView.visibility = if (current.audioOnly) View.VISIBLE else View.INVISIBLE
            purchaseStatusTextView.setBackgroundColor(context.getColor(R.color.on_demand_series_owned_color))
            purchaseStatusTextView.visibility = View.GONE

            val view = holder.itemView
            // description2 holds the "tvN" tag set by reloadPurchases, so the first bound card
            // carries "tv0" for requestInitialFocus.
            view.tag = current.description2
            view.setOnClickListener(SeriesClickListener(this, current, 0.toByte()))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder {
            val binding = OnDemandCategorySeriesItemBinding.inflate(inflater, parent)
            return PurchaseViewHolder(binding)
        }
    }

    /**
     * A catalog update rebuilds the list, and a new catalog load switches back to the progress
     * state.
     */
    val catalogSyncListener = object : OnDemandCatalog.OnDemandCatalogEventSync() {
        override fun onCatalogUpdated() = reloadPurchases()
        override fun onCatalogLoading() = showProgress()
    }

    /**
     * Every price, purchase or restore event rebuilds the list because ownership may have changed.
     */
    val billingEventListener = object : BillingManager.BillingManagerEventSync() {
        override fun onPricesLoaded() = reloadPurchases()
        override fun onPurchaseComplete(product: Product?, sku: String) = reloadPurchases()
        override fun onProductRestored(product: Product?, sku: String) = reloadPurchases()
    }

    override fun requestInitialFocus() {
        // Does nothing if the view is gone or no card tagged "tv0" is attached, for example when
        // the list is empty.
        view?.findViewWithTag<View>("tv0")?.requestFocus()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentOnDemandMyContentBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        InsetsHelper.applyPaddingInsets(binding!!.recyclerView, false, true)

        // An empty GradientDrawable sized to on_demand_item_spacing in both directions is drawn
        // between flex items as the gap.
        binding!!.recyclerView.apply {
            val decoration = FlexboxItemDecoration(requireContext())
            decoration.setOrientation(FlexboxItemDecoration.HORIZONTAL)
            val spacer = GradientDrawable()
            spacer.setSize(
                this@OnDemandMyContentFragment.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
                this@OnDemandMyContentFragment.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing)
            )
            decoration.setDrawable(spacer)
            addItemDecoration(decoration)
        }
        val layoutManager = binding!!.recyclerView.layoutManager
        // The layout manager comes from the inflated layout, and the type check skips this setting
        // for any other manager.
        if (layoutManager is FlexboxLayoutManager) {
            layoutManager.justifyContent = JustifyContent.SPACE_AROUND
        }

        // Both listeners are added before loading is checked, so an update that arrives after the
        // check still triggers a reload. If getInstance returns null, billing events are not
        // observed.
        OnDemandCatalog.eventNotifier.addSync(catalogSyncListener)
        BillingManager.getInstance()?.addSync(billingEventListener)
        when (OnDemandCatalog.loading) {
            false -> reloadPurchases()
            true -> showProgress()
        }
    }

    /**
     * Only the progress bar stays visible while the catalog loads.
     */
    fun showProgress() {
        binding!!.noPurchasesTextView.visibility = View.GONE
        binding!!.progressBar.visibility = View.VISIBLE
        binding!!.recyclerView.visibility = View.GONE
    }

    /**
     * One counter runs across both passes, so the tags stay unique and consecutive. For example,
     * two owned top-level series become tv0 and tv1, and an owned child whose parent is not yet
     * listed adds that parent as tv2.
     */
    fun reloadPurchases() {
        val series = ArrayList<OnDemandSeries>()
        var seriesIndex = 0

        // Owned series first, then the parents of owned child series.
        // Tags like "tv0" let requestInitialFocus() find the first item.
        OnDemandCatalog.series.forEach {
            if (OnDemandCatalog.isOwned(it) || OnDemandCatalog.checkChildren(it)) {
                // This writes onto the shared catalog object itself, not onto a copy held by this
                // list.
                it.description2 = "tv${seriesIndex++}"
                series.add(it)
            }
        }

        // A child series is never listed itself. It only pulls in its parent through
        // relatedSeriesId and oldSeries, and it is skipped when that id is null or has no entry.
        OnDemandCatalog.childSeries.forEach {
            if (OnDemandCatalog.isOwned(it) || OnDemandCatalog.checkChildren(it)) {
                val relatedSeriesId = it.relatedSeriesId
                if (relatedSeriesId != null) {
                    val parent = OnDemandCatalog.oldSeries[relatedSeriesId]

                    // Don't re-add series that are already in the list
                    if (parent != null && !series.contains(parent)) {
                        parent.description2 = "tv${seriesIndex++}"
                        series.add(parent)
                    }
                }
            }
        }

        // All three views are hidden first, and then exactly one of the list or the empty message
        // is shown.
        binding!!.progressBar.visibility = View.GONE
        binding!!.noPurchasesTextView.visibility = View.GONE
        binding!!.recyclerView.visibility = View.GONE
        if (series.isNotEmpty()) {
            binding!!.recyclerView.visibility = View.VISIBLE
            // The new adapter replaces any earlier one, so the grid always reflects the latest
            // catalog and billing state.
            PurchasesAdapter(
                requireContext(),
                series,
                SeriesClickAction(this@OnDemandMyContentFragment, 24.toByte())
            ).also {
                binding!!.recyclerView.adapter = it
            }
        } else {
            binding!!.noPurchasesTextView.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering stops the long-lived catalog and billing notifiers from calling into this
        // fragment after its view is gone.
        OnDemandCatalog.eventNotifier.removeSync(catalogSyncListener)
        BillingManager.getInstance()?.removeSync(billingEventListener)
        binding = null
    }
}
