/*
 * Wraps any view binding, using its root as the item view.
 */
package com.jalrafen.audiobible.fragment

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class DynamicMenuGridItemViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)
