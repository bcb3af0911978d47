/*
 * Shows one on-demand series: the series id is read from the fragment arguments and looked up in
 * OnDemandCatalog.seriesById. The header is filled from the series thumbnail, sku and description,
 * and the rental info and buttons are hidden. The series is then handed to OnDemandCatalog.add
 * with a DialogSubmitListener that holds this fragment and the episode RecyclerView.
 * EpisodesAdapter binds each episode to a row with its image, title, captions icon,
 * date-plus-description text, a hidden price and a click handler. The binding field is only set
 * between onCreateView and onDestroyView.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandEpisode
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.databinding.FragmentOnDemandSeriesBinding
import com.jalrafen.audiobible.databinding.OnDemandSeriesEpisodeItemBinding
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.widget.ItemSpacingDecoration
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import org.dortefen.lcmbible.R
import unnamed.SeriesClickAction

class OnDemandSeriesFragment() : Fragment() {
    /**
     * The list is untyped, and each element is cast to OnDemandEpisode when bound, so an element
     * of any other type throws ClassCastException at that row. Each row's click handler receives
     * the adapter itself rather than the listener.
     */
    class EpisodesAdapter(val context: Context, val episodes: List<*>, val listener: SeriesClickAction) : RecyclerView.Adapter<EpisodeViewHolder>() {
        /**
         * Created once from the adapter's context and reused by every onCreateViewHolder call.
         */
        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            return episodes.size
        }

        override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
            val episode: OnDemandEpisode = episodes[position] as OnDemandEpisode
            val binding: OnDemandSeriesEpisodeItemBinding = holder.binding
            // The episode's image URL is turned into text and parsed into a Uri, with
            // on_demand_episode_placeholder passed as the placeholder drawable.
            binding.imageView.loadUriWithPlaceholder(
                Uri.parse(episode.imageUrl.toString()),
                -1,
                -1,
                R.drawable.on_demand_episode_placeholder,
                null
            )
            binding.titleTextView.text = episode.title
            // INVISIBLE rather than GONE keeps the icon's space in the layout, so rows without
            // captions keep the same layout as rows with them.
            binding.captionsImageView.visibility = if (episode.hasCaptions || episode.captions != null) View.VISIBLE else View.INVISIBLE
            var description: String
            val episodeDate: Date? = episode.date
            if (episodeDate != null) {
                val dateFormat: DateFormat =
                    DateFormat.getDateInstance(DateFormat.SHORT, LanguageUtils.getCurrentLocale(context))
                // The date is formatted in the America/Chicago zone, so the day shown does not
                // depend on the device's zone; an instant just after midnight UTC would otherwise
                // show a different day on some devices.
                dateFormat.setTimeZone(TimeZone.getTimeZone("America/Chicago"))
                description = ""
                description += dateFormat.format(episodeDate)
                description += "\n"
            } else {
                description = ""
            }
            // With a date, the text becomes "date\ndescription"; with neither a date nor a
            // description it stays empty.
            episode.description?.let { episodeDescription ->
                description += episodeDescription
            }
            // The trim drops the trailing newline when only a date exists, for example "3/4/21\n"
            // becomes "3/4/21", as well as any whitespace around the description.
            binding.descriptionTextView.text = description.trim()
            // Episode rows never show a price.
            binding.priceTextView.visibility = View.GONE
            // A new listener is set on every bind because view holders are recycled across
            // positions, and each listener must capture the episode now at this position.
            holder.itemView.setOnClickListener(
                SeriesClickListener(
                    this@EpisodesAdapter,
                    episode,
                    2.toByte()
                )
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
            val binding: OnDemandSeriesEpisodeItemBinding =
                OnDemandSeriesEpisodeItemBinding.inflate(inflater, parent, false)
            return EpisodeViewHolder(binding)
        }
    }

    /**
     * Keeps the row binding so onBindViewHolder reaches the views without looking them up again.
     */
    class EpisodeViewHolder(val binding: OnDemandSeriesEpisodeItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    /**
     * The !! uses in onViewCreated rely on this being set by onCreateView earlier in the same view
     * lifecycle.
     */
    var binding: FragmentOnDemandSeriesBinding? = null
    /**
     * Stays null when the id is not in the catalog; buildEpisodeKey uses series!! and so throws
     * until a series has been found.
     */
    var series: OnDemandSeries? = null
    var linkToParentSeries: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding: FragmentOnDemandSeriesBinding =
            FragmentOnDemandSeriesBinding.inflate(inflater, parent, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val extras: Bundle? = arguments
        // Without arguments the inflated layout is left unfilled.
        if (extras == null) {
            return
        }
        // -1 is the fallback when the key is absent; if the lookup then yields null, the whole
        // header setup is skipped.
        val seriesId: Int = extras.getInt("ondemandSeriesId", -1)
        series = OnDemandCatalog.seriesById.get(seriesId) as OnDemandSeries?
        if (series != null) {
            linkToParentSeries = extras.getBoolean("linkToParentSeries", false)
            val imageUrl: URL? = series!!.thumbnailUrl
            if (imageUrl != null) {
                binding!!.imageView.setImageURL(series!!.thumbnailUrl.toString())
                // Focus starts on the thumbnail.
                binding!!.imageView.requestFocus()
            } else {
                binding!!.imageView.visibility = View.GONE
            }
            // The title view shows the series sku.
            binding!!.titleTextView.text = series!!.sku
            val description: String? = series!!.description
            // A null or empty description hides the view instead of leaving an empty block.
            if (description == null || description.length == 0) {
                binding!!.descriptionTextView.visibility = View.GONE
            } else {
                binding!!.descriptionTextView.text = series!!.description
            }
            binding!!.rentalInfoTextView.visibility = View.GONE
            binding!!.buttonsContainer.visibility = View.GONE
            val recyclerView: RecyclerView = binding!!.recyclerView as RecyclerView
            // The view was just inflated, so the decoration is added to a new RecyclerView once
            // per view creation rather than stacking on an old one.
            recyclerView.addItemDecoration(
                ItemSpacingDecoration(
                    resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
                    resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)
                )
            )
            // This method sets no adapter; the RecyclerView goes only into the listener passed to
            // the catalog, together with this fragment.
            OnDemandCatalog.add(series!!, DialogSubmitListener(this, recyclerView))
        }
    }

    /**
     * Builds "sku-title-date", using Date.toString() for the date, or "sku-title-id" when there is
     * no date; for example sku "S1", title "Ep" and id 7 give "S1-Ep-7".
     */
    fun buildEpisodeKey(episode: OnDemandEpisode): String {
        val episodeDate: Date? = episode.date
        if (episodeDate != null) {
            return series!!.sku + "-" + episode.title + "-" + episodeDate
        }
        return series!!.sku + "-" + episode.title + "-" + episode.id
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after they are destroyed.
        binding = null
    }
}
