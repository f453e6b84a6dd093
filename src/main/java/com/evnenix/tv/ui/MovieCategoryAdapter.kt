/*
 * Feeds a RecyclerView with a flat list of movie categories and tracks one selected row by
 * category id. Group rows get a +/- marker, and child rows are drawn smaller and muted with a
 * stripe. Callers replace the whole list through submitItems and move the highlight through
 * setSelectedId. setSelectedId redraws only the old and new rows, and while the attached list is
 * laying out or scrolling it defers the change to one posted runnable. Each bound row reports
 * focus, click and D-pad right through the constructor callbacks.
 */
package com.evnenix.tv.ui

import android.os.Build
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.ListIcons
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.databinding.ItemMovieCategoryBinding
import com.evnenix.tv.model.MovieCategory

/**
 * The three callbacks fire from row views on focus gain, click and D-pad right key down.
 * titleFormatter defaults to returning the title unchanged, and it receives the title after
 * parent-prefix and whitespace cleanup.
 */
class MovieCategoryAdapter(
    private val onFocused: (MovieCategory) -> Unit,
    private val onSelected: (MovieCategory) -> Unit,
    private val onBrowseRequested: (MovieCategory) -> Unit,
    private val titleFormatter: (MovieCategory, String) -> String = { _, title -> title }
) : RecyclerView.Adapter<MovieCategoryAdapter.MovieCategoryViewHolder>() {

    private companion object {
        const val PHONE_TITLE_SP = 17f
        const val PHONE_COUNT_SP = 15f
        const val PHONE_CHILD_INDENT_DP = 18
        const val PHONE_CARD_PADDING_DP = 14
        const val PHONE_CARD_GAP_DP = 10
        const val TV_ROW_MIN_HEIGHT_DP = 56f
    }

    private val items = mutableListOf<MovieCategory>()
    // This is the id of the highlighted row, compared against item ids in onBindViewHolder, so the
    // highlight survives a list replacement while that id is still present.
    private var selectedId: String = ""
    private var attachedRecyclerView: RecyclerView? = null
    // Holds the latest selection requested while the list was busy; each new request replaces it
    // and cancels the earlier post, so only the last one is applied.
    private var pendingSelectedId: String? = null
    // Kept as one instance so removeCallbacks can cancel it; it clears the pending id before
    // calling setSelectedId, so if the list is still busy the call simply re-posts it.
    private val applyPendingSelectionRunnable = Runnable {
        val pending = pendingSelectedId ?: return@Runnable
        pendingSelectedId = null
        setSelectedId(pending)
    }

    init {
        // getItemId derives ids from the category id's hashCode, so the same category keeps its id
        // across submitItems.
        setHasStableIds(true)
    }

    fun submitItems(newItems: List<MovieCategory>) {
        items.clear()
        items.addAll(newItems)
        // The current selection is kept if its id is in the new list, otherwise it moves to the
        // first item; e.g. with "b" selected, submitting [a, c] selects "a".
        selectedId = if (items.any { it.id == selectedId }) {
            selectedId
        } else {
            items.firstOrNull()?.id.orEmpty()
        }
        notifyDataSetChanged()
    }

    fun setSelectedId(categoryId: String) {
        // A repeat of the current id still runs while a deferred request is pending, so that stale
        // request is cancelled instead of overwriting it later.
        if (selectedId == categoryId && pendingSelectedId == null) {
            return
        }
        val recyclerView = attachedRecyclerView
        // Changing row state while RecyclerView computes layout or scrolls can throw, so the
        // request is parked and retried on a later message loop turn.
        if (recyclerView != null && (recyclerView.isComputingLayout || recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE)) {
            pendingSelectedId = categoryId
            recyclerView.removeCallbacks(applyPendingSelectionRunnable)
            recyclerView.post(applyPendingSelectionRunnable)
            return
        }
        pendingSelectedId = null
        val previousId = selectedId
        selectedId = categoryId
        // Only the old and new rows are rebound; an id not found in items (index -1) is skipped.
        items.indexOfFirst { it.id == previousId }.takeIf { it >= 0 }?.let(::notifyItemChanged)
        items.indexOfFirst { it.id == categoryId }.takeIf { it >= 0 }?.let(::notifyItemChanged)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Dropping the deferred selection here keeps the runnable from touching a detached list.
        recyclerView.removeCallbacks(applyPendingSelectionRunnable)
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
        pendingSelectedId = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieCategoryViewHolder {
        val binding = ItemMovieCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MovieCategoryViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MovieCategoryViewHolder, position: Int) {
        holder.bind(items[position], items[position].id == selectedId)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    inner class MovieCategoryViewHolder(
        private val binding: ItemMovieCategoryBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        // This padding comes from the inflated layout and is restored on every bind, so a recycled
        // row always starts from it.
        private val defaultPaddingStart = binding.root.paddingStart
        private val defaultPaddingTop = binding.root.paddingTop
        private val defaultPaddingEnd = binding.root.paddingEnd
        private val defaultPaddingBottom = binding.root.paddingBottom

        fun bind(item: MovieCategory, selected: Boolean) {
            AppFontScaleHelper.applyToViewTree(binding.root)
            val context = binding.root.context
            binding.root.background = AppAppearanceHelper.createBrowseRowBackground(context)
            binding.categoryTitleText.text = displayTitle(item)
            // A group with no movies shows its child count instead; e.g. movieCount 0 and
            // childCount 4 shows "4", while a non-group row with 0 movies hides the count.
            binding.categoryCountText.text = if (item.isGroup && item.movieCount <= 0) item.childCount.toString() else item.movieCount.toString()
            binding.categoryCountText.isVisible = item.isGroup || item.movieCount > 0
            binding.root.isSelected = selected
            binding.root.setPaddingRelative(
                defaultPaddingStart,
                defaultPaddingTop,
                defaultPaddingEnd,
                defaultPaddingBottom
            )
            // Auto-sizing is turned off so the fixed sp sizes set below are what the title uses.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(binding.categoryTitleText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
            // Allow up to 3 lines before ellipsizing.
            binding.categoryTitleText.maxLines = 3
            binding.categoryTitleText.ellipsize = TextUtils.TruncateAt.END
            // 56dp is converted to pixels; e.g. at density 2.0 the row is at least 112 px tall.
            binding.root.minimumHeight = (TV_ROW_MIN_HEIGHT_DP * binding.root.resources.displayMetrics.density).toInt()

            // View.setForeground exists only from API 23, so older devices show child rows without
            // the stripe.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                binding.root.foreground = if (item.isChild) {
                    ContextCompat.getDrawable(context, R.drawable.fg_category_child_stripe)
                } else {
                    null
                }
            }
            if (item.isChild) {
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryTitleText, 13f)
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryCountText, 10f)
                binding.categoryTitleText.setTextColor(resolveThemeColor(context, R.attr.stbColorTextMuted))
            } else {
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryTitleText, 16f)
                AppFontScaleHelper.setScaledTextSizeSp(binding.categoryCountText, 11f)
                binding.categoryTitleText.setTextColor(resolveThemeColor(context, R.attr.stbColorTextSoft))
            }
            binding.categoryCountText.setTextColor(resolveThemeColor(context, R.attr.stbColorTextSubtle))

            // Listeners are set on every bind so they capture this row's current item, not the one
            // the recycled view showed before.
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onFocused(item)
                }
            }
            binding.root.setOnClickListener { onSelected(item) }
            // Only the key-down of D-pad right is consumed; its key-up and every other key return
            // false and reach default handling.
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    onBrowseRequested(item)
                    true
                } else {
                    false
                }
            }
        }

        private fun displayTitle(item: MovieCategory): CharSequence {
            val cleanTitle = if (item.isChild) {
                stripParentTitle(item.title, item.parentGroupTitle)
            } else {
                item.title.trim()
            }
            val displayTitle = titleFormatter(item, cleanTitle).trim()
            // Expanded groups get a "- " marker and collapsed groups "+ ", while non-group rows go
            // to ListIcons.movieTitle with their id.
            return when {
                item.isGroup && item.isExpanded -> "- $displayTitle"
                item.isGroup -> "+ $displayTitle"
                else -> ListIcons.movieTitle(item.id, displayTitle)
            }
        }

        private fun stripParentTitle(title: String, parentTitle: String): String {
            val cleanTitle = title.trim()
            val cleanParent = parentTitle.trim()
            if (cleanTitle.isBlank() || cleanParent.isBlank()) {
                return sanitizeDisplayTitle(cleanTitle)
            }
            // The prefix needs a trailing space, so "Action Comedy" under "Action" becomes
            // "Comedy" while "Actionfilms" stays whole; matching ignores case.
            val prefix = "$cleanParent "
            return if (cleanTitle.startsWith(prefix, ignoreCase = true)) {
                sanitizeDisplayTitle(cleanTitle.substring(prefix.length).trimStart())
            } else {
                sanitizeDisplayTitle(cleanTitle)
            }
        }

        // Pipes become spaces and whitespace runs collapse to one, so "A|B   C" shows as "A B C".
        private fun sanitizeDisplayTitle(title: String): String {
            return title
                .replace("|", " ")
                .replace(Regex("""\s+"""), " ")
                .trim()
        }
    }
}
