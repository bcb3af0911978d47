package com.jalrafen.audiobible.activity

import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.databinding.ListSectionHeaderBinding

/**
 * Holder of a section header row in BiblesAdapter.
 */
class HeaderViewHolder(val binding: ListSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root)
