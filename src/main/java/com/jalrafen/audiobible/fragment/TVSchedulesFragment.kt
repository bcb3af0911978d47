package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter

import com.jalrafen.audiobible.activity.TvScheduleActivity
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.parser.Parser
import com.jalrafen.audiobible.data.parser.ParserFactory
import com.jalrafen.audiobible.data.parser.item.FeedItem
import com.jalrafen.audiobible.widget.TvFocusHelper
import com.jalrafen.audiobible.widget.TvItemPresenter

import org.dortefen.lcmbible.R

/**
 * A three-column grid of schedule categories; each one opens TvScheduleActivity.
 */
class TVSchedulesFragment : VerticalGridSupportFragment(), OnItemViewClickedListener, TvFocusHelper {

	override fun onStart() {
		super.onStart()

		// Setup a focus search listener to pass left keypress events back to the fragment.
		val root = this.view
		if (root != null) {
			val grid = root.findViewById<BrowseFrameLayout>(R.id.grid_frame)!!
			grid.setOnFocusSearchListener { focused: View?, direction: Int ->
				// Pass left keypress events back to the fragment so it can open the side menu.
				if (direction == View.FOCUS_LEFT) {
					return@setOnFocusSearchListener focused
				}

				// Unsupported direction, use the default search behaviour.
				return@setOnFocusSearchListener null
			}
		}
	}

	override fun requestInitialFocus() {
		val root = this.view ?: return
		// "tv0" is the tag of the first parsed item; before parsing finishes nothing matches and
		// focus is not moved.
		root.findViewWithTag<View?>("tv0")?.requestFocus()
	}

	override fun onItemClicked(
		itemViewHolder: Presenter.ViewHolder?,
		item: Any?,
		rowViewHolder: RowPresenter.ViewHolder?,
		row: Row?
	) {

		// Open the feeds item.
		val index = (row as? Row)

		val intent = Intent(this.context,  TvScheduleActivity::class.java)
		// If the item is not a FeedItem, the extra is null.
		intent.putExtra("scheduleCategory", item as? FeedItem)
		startActivity(intent)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {

		// Add three columns to the grid.
		this.setGridPresenter(VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_SMALL, false))
		// The presenter is set up before super.onCreateView builds the grid from it.
		this.gridPresenter?.setNumberOfColumns(3)

		// Get the list of schedule categories.
		val url = getString(R.string.tv_schedule_url)
		val parser = ParserFactory.createParser(FeedType.SCHEDULE_CATEGORY)
		// The fetch runs asynchronously, so the grid stays empty until items arrive; the cached
		// flag is not used.
		parser.fetchAsync(url, object : Parser.ParserListener {
			override fun onParseFinished(parser: Parser) {
			}

			override fun onParseResult(parser: Parser, items: ArrayList<*>, cached: Boolean) {

				// Arrange the items into a grid.
				val adapter = ArrayObjectAdapter(TvItemPresenter(3, false))
				items.filterIsInstance<FeedItem>().forEachIndexed { index, item ->
					item.tag = "tv$index"
					adapter.add(item)
				}
				setAdapter(adapter)

				// Handle item select events.
				this@TVSchedulesFragment.setOnItemViewClickedListener(this@TVSchedulesFragment)
			}

		})

		return super.onCreateView(inflater, container, savedInstanceState)
	}
}
