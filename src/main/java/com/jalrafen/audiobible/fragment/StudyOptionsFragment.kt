/*
 * Builds a sectioned list of related study material: one section for the current Bible and, if a
 * position is saved in user settings, one for that position's book. The list is rebuilt each time
 * the fragment resumes or is shown again. A tap runs a billing check, except for .list files, and
 * then asks the parent StudyOptionsContainerFragment to open the file. The view binding exists
 * only between onCreateView and onDestroyView, and populateList depends on it.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.fragment.app.Fragment

import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bible.RelatedMaterial
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.databinding.FragmentListBinding
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.widget.SectionedListAdapter

import java.util.ArrayList

import org.dortefen.lcmbible.R

class StudyOptionsFragment : Fragment(), AdapterView.OnItemClickListener {

	/**
	 * Holds the material behind a row, labelled with its name, and an optional position that ties
	 * it to a book rather than the whole Bible.
	 */
	private class RelatedMaterialItemInfo(material: RelatedMaterial, position: BiblePosition?, index: Int)
		: SectionedListAdapter.ItemInfo(material.name, -1, index)
	{
		val material = material

		// If position is null this is part of the general study options and not specific to a selected verse.
		var position: BiblePosition? = position?.copy()
	}

	private var binding: FragmentListBinding? = null

	override fun onResume() {
		super.onResume()
		this.populateList()
	}

	private fun populateList() {

		val sectionedAdapter = SectionedListAdapter(requireContext())

		// Add Related Material for the Bible.
		if ((Library.getInstance().currentBible.relatedMaterials?.size ?: 0) > 0) {

			val items = ArrayList<RelatedMaterialItemInfo>()
			var index = 0
			for (material in Library.getInstance().currentBible.relatedMaterials!!) {

				val item = RelatedMaterialItemInfo(material, null, index)
				items.add(item)
				index++
			}

			sectionedAdapter.addSection("Bible study", items)
		}

		// Add the related material for the currently selected book (if any).
		val position = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)
		if (position != null &&
			(Library.getInstance().currentBible.getBook(position).relatedMaterial?.size ?: 0) > 0
		) {

			val items = ArrayList<RelatedMaterialItemInfo>()
			var index = 0

			for (material in Library.getInstance().currentBible.getBook(position).relatedMaterial!!) {

				// Book items are offset by 100 so their indices differ from the Bible-wide ones
				// while the Bible has fewer than 100 materials, so the third book item gets 102.
				val item = RelatedMaterialItemInfo(material, position, index + 100)
				items.add(item)
				index++
			}

			sectionedAdapter.addSection(Library.getInstance().currentBible.getBook(position).name, items)
		}

		// populateList dereferences the binding, so it must only run while the view exists.
		this.binding!!.listView.setAdapter(sectionedAdapter)
		this.binding!!.listView.setOnItemClickListener(this)
	}

	override fun onItemClick(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
		// Get the RelatedMaterial for the index.
		val adapter = parent?.adapter as? SectionedListAdapter
		// Any entry that is not a RelatedMaterialItemInfo fails the cast, and the tap is ignored.
		val itemInfo = adapter?.items?.get(index) as? RelatedMaterialItemInfo

		if (itemInfo != null) {
			val material = itemInfo.material
			val file = material.file

			// Make sure the user is allowed access (for example, not trying to access a locked audio file).
			val billingManager = Managers.get(BillingManager::class.java)

			// Files ending in .list always pass. Other files need a non-null position with
			// unlocked audio, so a Bible-wide item (position null) that is not a .list always
			// shows the purchase prompt.
			if (!file.endsWith(".list") && (itemInfo.position == null || !billingManager.isAudioUnlocked(itemInfo.position!!))) {
				billingManager.showPurchasePromptIfNeeded(requireActivity(), null, null, false)
				return
			}

			// Find the StudyOptionsContainerFragment.
			val fragment = this.parentFragment as? StudyOptionsContainerFragment
			// If the parent is not a StudyOptionsContainerFragment, nothing opens.
			fragment?.openRelatedMaterial(file, material.name)
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		binding = FragmentListBinding.inflate(inflater, container)
		return binding!!.root
	}

	override fun onDestroyView() {
		super.onDestroyView()
		binding = null
	}

	override fun onHiddenChanged(isHidden: Boolean) {
		super.onHiddenChanged(isHidden)

		// Check if we're showing the parent.
		if (!isHidden) {

			requireActivity().setTitle(R.string.study);

			AnalyticsTracker.getInstance().updateLanguage()
			populateList()
		}
	}
}
