package com.jalrafen.audiobible.activity

import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.databinding.CardBibleBinding

/**
 * Holder of a bible card (installed bible or remote item) in BiblesAdapter.
 */
class BibleViewHolder(val binding: CardBibleBinding) : RecyclerView.ViewHolder(binding.root)
