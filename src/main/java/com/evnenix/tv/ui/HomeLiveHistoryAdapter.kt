/*
 * Shows live channels in a RecyclerView, tracks one selected channel id, and reports focus and
 * selection back through callbacks. submitItems diffs the new list against a copy of the old one.
 * It keeps the current selection if that id is still present, otherwise it moves to the first
 * item, and then dispatches updates. setSelectedId notifies only the old and new selected rows
 * with a selection payload, so they toggle their state without a full rebind. Each holder's
 * listeners are set once and report whichever channel the holder last bound.
 */
package com.evnenix.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.databinding.ItemHomeLiveHistoryBinding
import com.evnenix.tv.model.LiveChannel

class HomeLiveHistoryAdapter(
    private val onFocused: (LiveChannel) -> Unit,
    private val onSelected: (LiveChannel) -> Unit,
    private val titleFormatter: (LiveChannel) -> String = { it.title }
) : RecyclerView.Adapter<HomeLiveHistoryAdapter.HomeLiveHistoryViewHolder>() {

    private companion object {
        /**
         * A fresh object compared by identity, so only notifications sent by setSelectedId match
         * it.
         */
        private val PAYLOAD_SELECTION = Any()

        fun isSelectKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_BUTTON_A
    }

    private val items = mutableListOf<LiveChannel>()
    // An empty string means no row is selected.
    private var selectedId: String = ""

    init {
        // getItemId derives each stable id from the hash of the channel id string.
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<LiveChannel>) {
        val oldItems = items.toList()
        // Example: with "b" selected, a new list [a, c] moves the selection to "a", and an empty
        // new list gives "".
        val nextSelectedId = if (newItems.any { it.id == selectedId }) {
            selectedId
        } else {
            newItems.firstOrNull()?.id.orEmpty()
        }

        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size

            override fun getNewListSize(): Int = newItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldItems[oldItemPosition].id == newItems[newItemPosition].id
            }

            // A change in selection state also counts as a content change.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Example: if "b" was selected and is removed so "a" becomes selected, row "a" has
                // equal data but differs in selection, so it is rebound with the highlight.
                return oldItems[oldItemPosition] == newItems[newItemPosition] &&
                    (oldItems[oldItemPosition].id == selectedId) ==
                    (newItems[newItemPosition].id == nextSelectedId)
            }
        })

        // The list and selection are replaced before dispatching, because the rebinds that
        // dispatchUpdatesTo triggers read items and selectedId.
        selectedId = nextSelectedId
        items.clear()
        items.addAll(newItems)
        diffResult.dispatchUpdatesTo(this)
    }

    // An id that is not in items is still stored, so no row shows as selected until it appears;
    // the next submitItems replaces it with the first item's id unless the new list contains it.
    fun setSelectedId(channelId: String) {
        if (selectedId == channelId) return
        val previousSelectedId = selectedId
        selectedId = channelId

        // Both the row losing and the row gaining selection are notified; an index of -1 means
        // that row is not in the list and is skipped.
        val previousIndex = items.indexOfFirst { it.id == previousSelectedId }
        if (previousIndex >= 0) {
            notifyItemChanged(previousIndex, PAYLOAD_SELECTION)
        }
        val currentIndex = items.indexOfFirst { it.id == channelId }
        if (currentIndex >= 0) {
            notifyItemChanged(currentIndex, PAYLOAD_SELECTION)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeLiveHistoryViewHolder {
        val binding = ItemHomeLiveHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = HomeLiveHistoryViewHolder(binding)
        val recyclerView = parent as? RecyclerView
        val layoutManager = recyclerView?.layoutManager
        // In a horizontal list, four items share the available width.
        if (layoutManager is LinearLayoutManager &&
            layoutManager.orientation == RecyclerView.HORIZONTAL
        ) {
            // Before the RecyclerView is measured, this uses four fifths of the screen width; for
            // example, 1920 px gives 1536, so each item is 384 px wide.
            val availableWidth = recyclerView?.width?.takeIf { it > 0 }
                ?: (parent.resources.displayMetrics.widthPixels * 4 / 5)
            holder.itemView.layoutParams = holder.itemView.layoutParams.apply {
                width = availableWidth / 4
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: HomeLiveHistoryViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, item.id == selectedId)
    }

    override fun onBindViewHolder(
        holder: HomeLiveHistoryViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // This payload only flips the selected and activated flags and leaves the text and
        // background alone; any other payload goes to super, which performs the full bind.
        if (payloads.any { it === PAYLOAD_SELECTION }) {
            holder.bindSelection(items[position].id == selectedId)
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    inner class HomeLiveHistoryViewHolder(
        private val binding: ItemHomeLiveHistoryBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        // Null until the first bind, so focus, click or key events before then report nothing.
        private var boundItem: LiveChannel? = null

        init {
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    boundItem?.let { onFocused(it) }
                }
            }
            binding.root.setOnClickListener {
                boundItem?.let { onSelected(it) }
            }
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && isSelectKey(keyCode)) {
                    boundItem?.let { onSelected(it) }
                    true
                } else {
                    false
                }
            }
        }

        fun bind(item: LiveChannel, selected: Boolean) {
            boundItem = item
            AppFontScaleHelper.applyToViewTree(binding.root)
            binding.root.background = AppAppearanceHelper.createListItemHighlightBackground(
                binding.root.context,
                true
            )
            binding.homeLiveHistoryTitleText.text = titleFormatter(item)
            binding.homeLiveHistoryTitleText.maxLines = 3
            // The meta text is cleared and hidden on every bind, so a recycled view shows only the
            // title.
            binding.homeLiveHistoryMetaText.text = ""
            binding.homeLiveHistoryMetaText.visibility = View.GONE
            bindSelection(selected)
        }

        fun bindSelection(selected: Boolean) {
            binding.root.isSelected = selected
            binding.root.isActivated = selected
        }
    }
}
