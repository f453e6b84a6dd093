/*
 * Shows settings categories as toggle rows. submitItems replaces the whole list and redraws it,
 * and each row shows one entry. A click passes the row's bound entry to onToggleRequested and
 * changes nothing locally. The checkbox, strike-through and colour only change when the caller
 * submits updated items, so the caller owns the enabled state.
 */
package com.evnenix.tv.ui

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.databinding.ItemSettingsCategoryToggleBinding
import com.evnenix.tv.model.SettingsCategoryEntry

class SettingsCategoryAdapter(
    private val onToggleRequested: (SettingsCategoryEntry) -> Unit
) : RecyclerView.Adapter<SettingsCategoryAdapter.SettingsCategoryViewHolder>() {

    private val items = mutableListOf<SettingsCategoryEntry>()

    init {
        // Stable ids are the hash of each entry's id string, which lets RecyclerView match rows
        // across the full refresh in submitItems.
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<SettingsCategoryEntry>) {
        // Elements are copied into the adapter's own list, so later changes to the caller's list
        // only show after another submit.
        items.clear()
        items.addAll(newItems)
        @Suppress("NotifyDataSetChanged")
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsCategoryViewHolder {
        val binding = ItemSettingsCategoryToggleBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return SettingsCategoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SettingsCategoryViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    inner class SettingsCategoryViewHolder(
        private val binding: ItemSettingsCategoryToggleBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        // The click listener is attached once in init, so this is set on every bind. It makes a
        // recycled holder report the entry it currently shows, and clicks before the first bind
        // are ignored.
        private var boundItem: SettingsCategoryEntry? = null

        init {
            binding.root.setOnClickListener {
                val item = boundItem ?: return@setOnClickListener
                onToggleRequested(item)
            }
        }

        fun bind(item: SettingsCategoryEntry) {
            boundItem = item
            AppFontScaleHelper.applyToViewTree(binding.root)
            binding.categoryTitleText.text = item.displayTitle
            binding.categoryTitleText.maxLines = 3
            binding.categoryEnabledCheck.isChecked = item.enabled
            // Disabled entries add the strike-through bit; enabled ones clear only that bit and
            // keep the other paint flags.
            binding.categoryTitleText.paintFlags = if (item.enabled) {
                binding.categoryTitleText.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            } else {
                binding.categoryTitleText.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            binding.categoryTitleText.setTextColor(
                resolveThemeColor(
                    binding.categoryTitleText.context,
                    if (item.enabled) R.attr.stbColorText else R.attr.stbColorTextMuted
                )
            )
            // A zero or negative count leaves the count text empty.
            binding.categoryCountText.text = if (item.itemCount > 0) item.itemCount.toString() else ""
        }
    }
}
