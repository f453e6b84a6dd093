/*
 * Feeds movie cards into a RecyclerView, usually a leanback grid, from its own item list, one
 * selected movie id and a set of display settings that shape every card. Callers replace or extend
 * the list with submitItems and appendItems, move the highlight with setSelectedId and change
 * appearance through the setters. Each change becomes a notify call, and while the grid is laying
 * out or scrolling that call is held back through runWhenGridIdle or a posted runnable. Binds
 * reach MovieViewHolder, which lays out the card, applies selection and focus emphasis, and passes
 * poster loading to the onBindPoster callback. Focus, click, long press and a left press in the
 * first column go back to the caller through the constructor callbacks.
 */
package com.evnenix.tv.ui

import android.os.SystemClock
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.graphics.drawable.GradientDrawable
import androidx.leanback.widget.BaseGridView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.PosterCardStyleHelper
import com.evnenix.tv.R
import com.evnenix.tv.databinding.ItemMovieBinding
import com.evnenix.tv.model.HomeLayoutMode
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.MoviePosterSizeMode
import com.evnenix.tv.model.PosterCornerStyleMode
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.resolveThemeDrawable
import kotlin.math.roundToInt

/**
 * onFocused runs when a card gains focus and onSelected on click. onLongPressed returns whether
 * the long click was consumed, and onMoveLeftFromLeftEdge decides what happens to a left press in
 * the first column. columnCountProvider gives the column count used for that first-column test. By
 * default long press and edge-left are not consumed and the grid counts as one column.
 */
class MovieAdapter(
    private val onFocused: (MovieItem) -> Unit,
    private val onBindPoster: (MovieItem, ItemMovieBinding) -> Unit,
    private val onSelected: (MovieItem) -> Unit,
    private val onLongPressed: (MovieItem) -> Boolean = { false },
    private val onMoveLeftFromLeftEdge: () -> Boolean = { false },
    private val columnCountProvider: () -> Int = { 1 }
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    // Backing list read by every bind and by getItemId. Only submitItems and appendItems change
    // it, and each then schedules the matching notify.
    private val items = mutableListOf<MovieItem>()
    // Compared with each item id during bind to decide whether that card shows as selected.
    private var selectedId: String = ""
    private var posterSizeMode: MoviePosterSizeMode = MoviePosterSizeMode.STANDARD
    private var posterLabelsEnabled: Boolean = true
    private var posterCornerStyleMode: PosterCornerStyleMode = PosterCornerStyleMode.CLASSIC
    private var layoutMode: HomeLayoutMode = HomeLayoutMode.CLASSIC
    private var listRows: Boolean = false
    private var attachedRecyclerView: RecyclerView? = null
    // bindLayout ignores this for modern cards and for list rows, and uses it only when it is
    // greater than zero.
    private var cardHeightPxOverride: Int = 0   // 0 = use dp from posterSizeMode
    // Latest selection waiting for the grid to become idle. setSelectedId stores it while the grid
    // is busy and applyPendingSelectionRunnable consumes it, so a newer call replaces an older
    // waiting id.
    private var pendingSelectedId: String? = null
    // Number of notify blocks posted by runWhenGridIdle that have not run yet.
    private var deferredNotifyCount = 0
    // Maps a movie id to the Long handed out by getItemId. Nothing removes entries, so an id keeps
    // its number across list replacements.
    private val stableIds = HashMap<String, Long>()

    // Clears the pending id before calling setSelectedId. If the grid is still busy, that call
    // stores the id again and reposts this runnable, so it retries on each post until the grid is
    // idle.
    private val applyPendingSelectionRunnable = Runnable {
        val id = pendingSelectedId ?: return@Runnable
        pendingSelectedId = null
        setSelectedId(id)
    }

    // With stable ids, RecyclerView can match views to rows by the numbers from getItemId,
    // including across notifyDataSetChanged.
    init {
        setHasStableIds(true)
    }

    // Returns a copy, so changes the caller makes to it do not reach the adapter.
    fun currentItems(): List<MovieItem> = items.toList()

    // Returns null for a position outside the list instead of throwing.
    fun itemAt(position: Int): MovieItem? = items.getOrNull(position)

    // The selection is kept if its id is still present. Otherwise it moves to the first new item,
    // or becomes empty when newItems is empty. For example, with "b" selected and a new list [c,
    // d], the selection becomes "c".
    fun submitItems(newItems: List<MovieItem>) {
        val oldItems = items.toList()
        val previousSelectedId = selectedId
        val nextSelectedId = if (newItems.any { it.id == selectedId }) {
            selectedId
        } else {
            newItems.firstOrNull()?.id.orEmpty()
        }
        // The diff runs on the calling thread against the oldItems snapshot. Rows match by id.
        // Contents count as unchanged only when the items are equal and their selected state is
        // the same, so a card that gains or loses the selection gets a change event.
        val diffResult = DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldItems.size

                override fun getNewListSize(): Int = newItems.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return oldItems[oldItemPosition].id == newItems[newItemPosition].id
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return oldItems[oldItemPosition] == newItems[newItemPosition] &&
                        (oldItems[oldItemPosition].id == previousSelectedId) ==
                        (newItems[newItemPosition].id == nextSelectedId)
                }
            }
        )
        // Adapter state changes right away even when the notify below is deferred, so any bind
        // that happens in between already reads the new list.
        selectedId = nextSelectedId
        items.clear()
        items.addAll(newItems)
        // Dispatch is deferred until the grid is idle
        val recycler = attachedRecyclerView
        // A shrinking list clamps the grid selection and then does a full reset instead of
        // dispatching the diff. For example, with 10 old items, grid position 8 and 3 new items,
        // the selection moves to 2 before notifyDataSetChanged.
        runWhenGridIdle {
            if (newItems.size < oldItems.size) {
                clampGridSelection(recycler, newItems.size)
                notifyDataSetChanged()
            } else {
                diffResult.dispatchUpdatesTo(this)
            }
        }
    }

    // Acts only on a leanback BaseGridView. A count of zero or less gives position 0, and any
    // failure from setSelectedPosition is swallowed by runCatching.
    private fun clampGridSelection(recycler: RecyclerView?, count: Int) {
        val grid = recycler as? BaseGridView ?: return
        val safe = if (count <= 0) 0 else grid.selectedPosition.coerceIn(0, count - 1)
        if (grid.selectedPosition != safe) runCatching { grid.setSelectedPosition(safe) }
    }

    // seen starts with the current ids, and seen.add returns false for any id already present, so
    // repeats inside newItems are dropped too. For example, existing [a, b] plus new [b, c, c]
    // appends only [c] at start 2 with count 1. Nothing happens if no new id survives.
    fun appendItems(newItems: List<MovieItem>) {
        if (newItems.isEmpty()) return
        val seen = items.mapTo(hashSetOf()) { it.id }
        val filtered = newItems.filter { seen.add(it.id) }
        if (filtered.isEmpty()) return
        val start = items.size
        items.addAll(filtered)
        // When nothing is selected yet, the first item of the whole list becomes selected, which
        // may be an existing item rather than an appended one.
        if (selectedId.isBlank()) selectedId = items.firstOrNull()?.id.orEmpty()
        runWhenGridIdle { notifyItemRangeInserted(start, filtered.size) }
    }

    // Returns early when the id is already selected and nothing is pending. While the grid is
    // busy, the id is parked and the runnable is reposted, with any earlier post removed first so
    // at most one is queued. When idle, only the old and new cards get PAYLOAD_SELECTION, and an
    // id not in the list gives index -1 and is skipped. These notifies are sent directly and do
    // not go through runWhenGridIdle.
    fun setSelectedId(movieId: String) {
        if (selectedId == movieId && pendingSelectedId == null) return
        val recycler = attachedRecyclerView
        if (recycler != null &&
            (recycler.isComputingLayout || recycler.scrollState != RecyclerView.SCROLL_STATE_IDLE)
        ) {
            pendingSelectedId = movieId
            recycler.removeCallbacks(applyPendingSelectionRunnable)
            recycler.post(applyPendingSelectionRunnable)
            return
        }
        val previousId = selectedId
        pendingSelectedId = null
        selectedId = movieId
        val previousIndex = items.indexOfFirst { it.id == previousId }
        if (previousIndex >= 0) notifyItemChanged(previousIndex, PAYLOAD_SELECTION)
        val newIndex = items.indexOfFirst { it.id == movieId }
        if (newIndex >= 0) notifyItemChanged(newIndex, PAYLOAD_SELECTION)
    }

    // A change rebinds every row so bindLayout applies the new height. A value of zero or less
    // returns to the dp height from posterSizeMode.
    fun setCardHeightPx(heightPx: Int) {
        if (cardHeightPxOverride == heightPx) return
        cardHeightPxOverride = heightPx
        safeNotifyDataSetChanged()
    }

    // Never notifies while the grid is computing layout or scrolling; defers until idle instead.
    fun safeNotifyDataSetChanged() {
        runWhenGridIdle { notifyDataSetChanged() }
    }

    // Busy means a layout pass is running or the scroll state is dragging or settling.
    private fun isGridBusy(recyclerView: RecyclerView): Boolean {
        return recyclerView.isComputingLayout ||
            recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE
    }

    // Runs immediately when detached, or when idle with no earlier notify still deferred.
    // Otherwise it is retried on later posts, in order.
    private fun runWhenGridIdle(block: () -> Unit) {
        val recycler = attachedRecyclerView
        if (recycler == null || (!isGridBusy(recycler) && deferredNotifyCount == 0)) {
            runNotifySafely(block)
            return
        }
        // This counter goes up here and down in deferUntilIdle just before a block runs. While it
        // is above zero, even an idle grid queues new blocks behind the earlier ones. For example,
        // if submitItems was deferred during a fling, a later appendItems is also deferred, and
        // its insert is dispatched after the diff.
        deferredNotifyCount++
        deferUntilIdle(recycler, block)
    }

    // An IllegalStateException from the block is dropped, which means that notify does not happen.
    // Any other throwable is rethrown to the caller or the posted frame.
    private fun runNotifySafely(block: () -> Unit) {
        runCatching { block() }.onFailure { error ->
            if (error is IllegalStateException) return
            throw error
        }
    }

    private fun deferUntilIdle(
        recyclerView: RecyclerView,
        block: () -> Unit
    ) {
        // Each attempt waits for the next animation frame, so a long fling does not spin the
        // message queue. The block keeps being re-posted until the grid is idle.
        recyclerView.postOnAnimation {
            if (!isGridBusy(recyclerView)) {
                // The counter is decremented before the block runs, so it is back in step even if
                // the block throws something that gets rethrown.
                deferredNotifyCount--
                runNotifySafely(block)
            } else {
                deferUntilIdle(recyclerView, block)
            }
        }
    }

    // Each appearance setter returns early when the value is unchanged. Otherwise
    // notifyConfigChanged sends PAYLOAD_CONFIG to every row directly, without the idle deferral.
    fun setPosterSizeMode(sizeMode: MoviePosterSizeMode) {
        if (posterSizeMode == sizeMode) return
        posterSizeMode = sizeMode
        notifyConfigChanged()
    }

    fun setPosterLabelsEnabled(enabled: Boolean) {
        if (posterLabelsEnabled == enabled) return
        posterLabelsEnabled = enabled
        notifyConfigChanged()
    }

    fun setPosterCornerStyleMode(mode: PosterCornerStyleMode) {
        if (posterCornerStyleMode == mode) return
        posterCornerStyleMode = mode
        notifyConfigChanged()
    }

    fun setLayoutMode(mode: HomeLayoutMode) {
        if (layoutMode == mode) return
        layoutMode = mode
        notifyConfigChanged()
    }

    // Sends PAYLOAD_POSTER to every row, so each bound holder calls onBindPoster again without
    // redoing its layout.
    fun refreshPosterBindings() {
        if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, PAYLOAD_POSTER)
    }

    private fun notifyConfigChanged() {
        if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, PAYLOAD_CONFIG)
    }

    // Stored so that notify deferral, selection posting and the first-column key check can read
    // grid state. Only one RecyclerView is tracked, and a later attach replaces it.
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    // Drops any waiting selection. The stored reference is cleared only if it is this same
    // RecyclerView, so detaching an older one does not forget a newer one.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeCallbacks(applyPendingSelectionRunnable)
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
        pendingSelectedId = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    // Inflates with attachToParent false, so RecyclerView adds the view itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val binding = ItemMovieBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MovieViewHolder(binding)
    }

    // A full bind, yet bind still skips reloading the poster when the id and URL are unchanged and
    // a drawable is already shown.
    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        holder.bind(items[position], items[position].id == selectedId)
    }

    // Payloads are matched by identity against the private companion objects, so no other object
    // can trigger these partial paths.
    override fun onBindViewHolder(holder: MovieViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = items[position]
        val isSelected = item.id == selectedId
        // A config payload rebinds everything, selection and poster included. Otherwise every
        // selection and poster payload present is applied. With no known payload, the default
        // path does a full bind.
        when {
            payloads.any { it === PAYLOAD_CONFIG } -> holder.rebindPresentation(item, isSelected)
            payloads.any { it === PAYLOAD_SELECTION || it === PAYLOAD_POSTER } -> {
                if (payloads.any { it === PAYLOAD_SELECTION }) holder.bindSelection(isSelected)
                if (payloads.any { it === PAYLOAD_POSTER }) holder.bindPoster(item)
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun getItemCount(): Int = items.size

    // The stable id is a number assigned once per movie id, so RecyclerView tracks rows by movie
    // id rather than by position.
    override fun getItemId(position: Int): Long =
        stableIds.getOrPut(items[position].id) { stableIds.size.toLong() }

    // As an inner class, the holder reads adapter settings such as listRows, posterSizeMode and
    // layoutMode, and attachedRecyclerView, straight from the adapter. It caches its last focus
    // and selection state to skip repeat work, and keeps throttle state for d-pad keys.
    inner class MovieViewHolder(
        private val binding: ItemMovieBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * The item last bound, or posted with a poster payload. The focus, click and long-click
         * listeners read it, and it is null until the first bind.
         */
        private var boundItem: MovieItem? = null
        private var lastDirectionalKeyCode: Int = 0
        private var lastDirectionalKeyHandledAtMs: Long = 0L
        private var lastFocusState: Boolean = false
        private var lastSelectionState: Boolean = false

        init {
            // Listeners are set once per holder and read boundItem at event time, so they follow
            // the item as the view is recycled.
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                bindFocus(hasFocus, immediate = false)
                if (hasFocus) boundItem?.let(onFocused)
            }
            // Only key-down events are handled, and throttled repeats are consumed. A left press
            // on a card whose position is a multiple of the column count is in the first column
            // and goes to onMoveLeftFromLeftEdge. For example, with 5 columns, position 10 counts
            // as the left edge. Every other key returns false so normal focus search goes on.
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                if (shouldThrottleDirectionalKey(keyCode, event.repeatCount)) {
                    return@setOnKeyListener true
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    val recyclerView = attachedRecyclerView
                    if (recyclerView != null) {
                        // coerceAtLeast(1) keeps the modulo below from dividing by zero when the
                        // provider returns zero or a negative number.
                        val columnCount = columnCountProvider().coerceAtLeast(1)
                        val position = bindingAdapterPosition
                        if (position != RecyclerView.NO_POSITION && position % columnCount == 0) {
                            return@setOnKeyListener onMoveLeftFromLeftEdge()
                        }
                    }
                }

                false
            }
            binding.root.setOnClickListener { boundItem?.let(onSelected) }
            // The long click is consumed only when an item is bound and the callback returns true.
            binding.root.setOnLongClickListener { boundItem?.let { onLongPressed(it) } ?: false }
        }

        /**
         * The steps run in a fixed order: font scaling and card style, layout, texts, state, tag,
         * selection, then focus applied with no animation, and the poster last. The poster is
         * reloaded only when force is set, the id or posterUrl changed, or no drawable is shown,
         * so an identical poster is not fetched again on rebind.
         */
        fun bind(item: MovieItem, selected: Boolean, force: Boolean = false) {
            val prevItem = boundItem
            boundItem = item
            AppFontScaleHelper.applyToViewTree(binding.root)
            if (!listRows) {
                PosterCardStyleHelper.applyToCard(binding.root, posterCornerStyleMode, false)
            }
            bindLayout()
            // An episode whose seriesParentTitle is "Show" displays "Show". If the parent title is
            // blank, item.title is shown.
            val displayTitle = if (item.isSeriesEpisode && item.seriesParentTitle.isNotBlank()) {
                item.seriesParentTitle
            } else {
                item.title
            }
            binding.movieTitleText.text = displayTitle
            binding.movieModernTitleText.text = displayTitle
            val modernMeta = buildModernMeta(item)
            binding.movieModernMetaText.text = modernMeta
            // The meta line is hidden when it is blank and always hidden in list rows.
            binding.movieModernMetaText.visibility = if (modernMeta.isBlank() || listRows) View.GONE else View.VISIBLE
            bindState(item)
            binding.root.tag = item.id
            bindSelection(selected)
            bindFocus(binding.root.hasFocus(), immediate = true)
            val loadedItem = prevItem?.id != item.id ||
                prevItem?.posterUrl != item.posterUrl ||
                binding.moviePosterImage.drawable == null
            if (force || loadedItem) bindPoster(item)
        }

        /**
         * Used for PAYLOAD_CONFIG. force makes the poster load again even when it is unchanged, so
         * the poster callback sees the new size or corner settings.
         */
        fun rebindPresentation(item: MovieItem, selected: Boolean) {
            bind(item, selected, force = true)
        }

        /**
         * Also updates boundItem, so the listeners refer to the item that came with the poster
         * payload.
         */
        fun bindPoster(item: MovieItem) {
            boundItem = item
            onBindPoster(item, binding)
        }

        /**
         * Returns early only when the cached state and the view's selected and activated flags all
         * match. Because the view flags are checked too, flags changed elsewhere on a recycled
         * view get corrected. The emphasis is then applied at once, using the current focus.
         */
        fun bindSelection(selected: Boolean) {
            if (lastSelectionState == selected &&
                binding.root.isSelected == selected &&
                binding.root.isActivated == selected
            ) return
            lastSelectionState = selected
            binding.root.isSelected = selected
            binding.root.isActivated = selected
            updateCardEmphasis(binding.root.hasFocus(), selected, immediate = true)
        }

        /**
         * Card height: modern cards use thumbHeightDp, otherwise a positive override is used,
         * otherwise cardHeightDp, with dp values multiplied by density and rounded. For example,
         * cardHeightDp 150 at density 2.0 gives 300 px.
         */
        private fun bindLayout() {
            if (listRows) {
                bindListRowLayout()
                return
            }
            binding.moviePosterContainer.visibility = View.VISIBLE
            val modernCardLayout = isModernCardPresentation()
            val phoneStackLayout = isPhoneCardPresentation()
            val density = binding.root.resources.displayMetrics.density
            // Falls back to new RecyclerView params when the inflated root has none yet.
            val cardLayoutParams = binding.root.layoutParams ?: RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            cardLayoutParams.height = when {
                modernCardLayout -> (posterSizeMode.thumbHeightDp * density).roundToInt()
                cardHeightPxOverride > 0 -> cardHeightPxOverride
                else -> (posterSizeMode.cardHeightDp * density).roundToInt()
            }
            binding.root.layoutParams = cardLayoutParams

            val contentLayoutParams = (binding.movieCardContent.layoutParams as? FrameLayout.LayoutParams)
                ?: FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            if (modernCardLayout) {
                // Modern content is 72 percent of the thumb width and centred. For example,
                // thumbWidthDp 200 at density 1.5 gives 216 px.
                contentLayoutParams.width = (posterSizeMode.thumbWidthDp * density * MODERN_CARD_WIDTH_RATIO).roundToInt()
                contentLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                contentLayoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL
            } else {
                contentLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                contentLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
                contentLayoutParams.gravity = android.view.Gravity.NO_GRAVITY
            }
            binding.movieCardContent.layoutParams = contentLayoutParams

            val posterLayoutParams = binding.moviePosterContainer.layoutParams as ViewGroup.MarginLayoutParams
            // Height 0 with weight 1 lets the poster take whatever vertical space the info panels
            // leave. The weight is set only when the params are LinearLayout params.
            posterLayoutParams.height = 0
            (posterLayoutParams as? LinearLayout.LayoutParams)?.weight = 1f
            binding.moviePosterContainer.layoutParams = posterLayoutParams
            // The classic info panel shows only for cards that are neither modern nor phone style,
            // and only while labels are enabled.
            binding.movieInfoPanel.visibility = if (modernCardLayout || phoneStackLayout || !posterLabelsEnabled) View.GONE else View.VISIBLE
            binding.movieTitleText.maxLines = 3

            binding.movieModernInfoPanel.visibility = if (phoneStackLayout && posterLabelsEnabled) View.VISIBLE else View.GONE
            val modernPanelLayoutParams = binding.movieModernInfoPanel.layoutParams as LinearLayout.LayoutParams
            // Modern cards collapse this panel to height 0, phone stacks get a fixed 62 dp block,
            // and other cards wrap their content.
            modernPanelLayoutParams.height = when {
                modernCardLayout -> 0
                phoneStackLayout -> (PHONE_TEXT_BLOCK_DP * density).roundToInt()
                else -> LinearLayout.LayoutParams.WRAP_CONTENT
            }
            binding.movieModernInfoPanel.layoutParams = modernPanelLayoutParams
            // Phone-stack styling gives a padded two-line title, crop scaling, and a rounded
            // background in the panel colour. clipToOutline makes the poster follow the corner
            // radius.
            if (phoneStackLayout) {
                val textPadding = (8 * density).roundToInt()
                binding.movieModernInfoPanel.setPadding(
                    (2 * density).roundToInt(),
                    textPadding,
                    (2 * density).roundToInt(),
                    (2 * density).roundToInt()
                )
                binding.movieModernTitleText.maxLines = 2
                binding.movieModernTitleText.setLineSpacing(0f, 1.05f)
                binding.movieModernTitleText.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    MOVIE_POSTER_PHONE_TITLE_SP
                )

                binding.movieModernInfoPanel.alpha = 1f
                binding.moviePosterImage.scaleType = ImageView.ScaleType.CENTER_CROP
                val radiusPx = PosterCardStyleHelper.radiusPx(binding.moviePosterContainer, posterCornerStyleMode)
                binding.moviePosterContainer.background = GradientDrawable().apply {
                    setColor(resolveThemeColor(binding.root.context, R.attr.stbColorPanelAlt))
                    cornerRadius = radiusPx.toFloat()
                }
                binding.moviePosterContainer.clipToOutline = true
                binding.moviePosterFallbackText.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    PHONE_FALLBACK_TEXT_SP
                )
                binding.moviePosterFallbackText.setPadding(textPadding, textPadding, textPadding, textPadding)
            } else {
                // Other card layouts fit the whole poster inside the container with FIT_CENTER.
                binding.moviePosterImage.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // Title size depends on focus and on the size mode, so it is recomputed after the
            // layout settings change.
            updateTitleAppearance(binding.root.hasFocus())
        }

        /**
         * A list row is full width and 40 dp tall, which is 80 px at density 2.0, with the theme
         * list background. It resets the scale, elevation and clipping that card focus may have
         * left on a recycled view. It then hides the poster and shows a single-line title in a
         * padded panel centred vertically.
         */
        private fun bindListRowLayout() {
            val context = binding.root.context
            val density = binding.root.resources.displayMetrics.density
            val cardLayoutParams = binding.root.layoutParams ?: RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            cardLayoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT
            cardLayoutParams.height = (LIST_ROW_HEIGHT_DP * density).roundToInt()
            binding.root.layoutParams = cardLayoutParams
            binding.root.background = context.resolveThemeDrawable(R.attr.stbListItemBackground)
            binding.root.clipToOutline = false
            binding.root.scaleX = 1f
            binding.root.scaleY = 1f
            binding.root.translationZ = 0f

            (binding.movieCardContent.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                params.width = FrameLayout.LayoutParams.MATCH_PARENT
                params.height = FrameLayout.LayoutParams.MATCH_PARENT
                params.gravity = android.view.Gravity.NO_GRAVITY
                binding.movieCardContent.layoutParams = params
            }

            binding.moviePosterContainer.visibility = View.GONE
            binding.movieModernInfoPanel.visibility = View.VISIBLE
            val modernPanelLayoutParams = binding.movieModernInfoPanel.layoutParams as LinearLayout.LayoutParams
            modernPanelLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            binding.movieModernInfoPanel.layoutParams = modernPanelLayoutParams

            val horizontalPadding = (LIST_ROW_PADDING_DP * density).roundToInt()
            binding.movieModernInfoPanel.setPadding(horizontalPadding, 0, horizontalPadding, 0)
            binding.movieModernInfoPanel.gravity = android.view.Gravity.CENTER_VERTICAL
            binding.movieModernInfoPanel.alpha = 1f
            binding.movieModernTitleText.maxLines = 1
            AppFontScaleHelper.setScaledTextSizeSp(binding.movieModernTitleText, LIST_ROW_TEXT_SP)
        }

        /**
         * The progress fill scales horizontally from its left edge because pivotX is 0, so a
         * fraction of 0.4 fills 40 percent of the container width. A fraction of 0 hides the
         * container.
         */
        private fun bindState(item: MovieItem) {
            binding.movieFavoriteBadge.visibility = if (item.isFavorite) View.VISIBLE else View.GONE
            val fraction = progressFraction(item)
            if (fraction > 0f) {
                binding.movieProgressContainer.visibility = View.VISIBLE
                binding.movieProgressFill.pivotX = 0f
                binding.movieProgressFill.scaleX = fraction
            } else {
                binding.movieProgressContainer.visibility = View.GONE
                binding.movieProgressFill.scaleX = 0f
            }
        }

        /**
         * Calls that are not immediate return early when focus has not changed, while immediate
         * calls from bind always apply. The state is recorded before the list-row return, so list
         * rows track focus but show no change. Running animations are cancelled first so a quick
         * focus flip cannot be overtaken by an older one. The root keeps scale 1, while the poster
         * image and fallback text scale, for example 1.045 in STANDARD, and the card is raised by
         * 4 dp times density.
         */
        fun bindFocus(hasFocus: Boolean, immediate: Boolean) {
            if (!immediate && lastFocusState == hasFocus) return
            lastFocusState = hasFocus
            if (listRows) return
            val targetScale = if (hasFocus) focusedScaleForPosterMode() else 1f
            val targetTranslation = if (hasFocus) focusedTranslationY() else 0f
            val targetElevation = if (hasFocus) binding.root.resources.displayMetrics.density * FOCUSED_TRANSLATION_Z_DP else 0f
            applyPosterFocusPivot()
            updateTitleAppearance(hasFocus)
            binding.root.animate().cancel()
            binding.moviePosterImage.animate().cancel()
            binding.moviePosterFallbackText.animate().cancel()
            binding.movieInfoPanel.animate().cancel()
            binding.movieFavoriteBadge.animate().cancel()
            binding.moviePosterHighlightOverlay.animate().cancel()
            updateCardEmphasis(hasFocus, binding.root.isSelected, immediate = immediate)
            if (immediate) {
                binding.root.scaleX = 1f
                binding.root.scaleY = 1f
                binding.root.translationZ = targetElevation
                binding.moviePosterImage.scaleX = targetScale
                binding.moviePosterImage.scaleY = targetScale
                binding.moviePosterImage.translationY = targetTranslation
                binding.moviePosterFallbackText.scaleX = targetScale
                binding.moviePosterFallbackText.scaleY = targetScale
                binding.moviePosterFallbackText.translationY = targetTranslation
            } else {
                binding.root.animate().translationZ(targetElevation).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
                binding.moviePosterImage.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .translationY(targetTranslation)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
                binding.moviePosterFallbackText.animate()
                    .scaleX(targetScale)
                    .scaleY(targetScale)
                    .translationY(targetTranslation)
                    .setDuration(FOCUS_ANIMATION_DURATION_MS)
                    .start()
            }
        }

        /**
         * Focus gives full alpha everywhere. Selection alone gives the poster 0.97, the highlight
         * 0.62, and the info panel and badge 1. Idle cards get poster 0.92, info panel 0.96, badge
         * 0.95 and highlight 0. PosterCardStyleHelper styles the overlay itself.
         */
        private fun updateCardEmphasis(hasFocus: Boolean, isSelected: Boolean, immediate: Boolean) {
            if (listRows) {
                binding.movieModernInfoPanel.alpha = 1f
                return
            }
            PosterCardStyleHelper.applyHighlightOverlay(
                binding.moviePosterHighlightOverlay,
                posterCornerStyleMode,
                hasFocus,
                isSelected
            )
            val targetPosterAlpha = when {
                hasFocus -> 1f
                isSelected -> SELECTED_POSTER_ALPHA
                else -> IDLE_POSTER_ALPHA
            }
            val targetInfoAlpha = when {
                hasFocus || isSelected -> 1f
                else -> IDLE_INFO_PANEL_ALPHA
            }
            val targetBadgeAlpha = when {
                hasFocus || isSelected -> 1f
                else -> IDLE_BADGE_ALPHA
            }
            val targetHighlightAlpha = when {
                hasFocus -> 1f
                isSelected -> SELECTED_HIGHLIGHT_ALPHA
                else -> 0f
            }
            if (immediate) {
                binding.moviePosterImage.alpha = targetPosterAlpha
                binding.moviePosterFallbackText.alpha = targetPosterAlpha
                binding.movieInfoPanel.alpha = targetInfoAlpha
                binding.movieModernInfoPanel.alpha = targetInfoAlpha
                binding.movieFavoriteBadge.alpha = targetBadgeAlpha
                binding.moviePosterHighlightOverlay.alpha = targetHighlightAlpha
                return
            }
            binding.moviePosterImage.animate().alpha(targetPosterAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
            binding.moviePosterFallbackText.animate().alpha(targetPosterAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
            binding.movieInfoPanel.animate().alpha(targetInfoAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
            binding.movieModernInfoPanel.animate().alpha(targetInfoAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
            binding.movieFavoriteBadge.animate().alpha(targetBadgeAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
            binding.moviePosterHighlightOverlay.animate().alpha(targetHighlightAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
        }

        /**
         * The fixed point of the scale sits below the centre, so a focused poster grows more
         * upward than downward. For example, a 300 px tall image in STANDARD gets pivotY 216. A
         * view with height 0, not yet measured, keeps its earlier pivot.
         */
        private fun applyPosterFocusPivot() {
            val ratio = posterFocusPivotRatio()
            val imagePivotY = binding.moviePosterImage.height * ratio
            if (imagePivotY > 0f) {
                binding.moviePosterImage.pivotX = binding.moviePosterImage.width / 2f
                binding.moviePosterImage.pivotY = imagePivotY
            }
            val fallbackPivotY = binding.moviePosterFallbackText.height * ratio
            if (fallbackPivotY > 0f) {
                binding.moviePosterFallbackText.pivotX = binding.moviePosterFallbackText.width / 2f
                binding.moviePosterFallbackText.pivotY = fallbackPivotY
            }
        }

        /**
         * Modern cards stay at scale 1.0, and in the other modes smaller posters scale more:
         * COMPACT 1.06, STANDARD 1.045, LARGE 1.03.
         */
        private fun focusedScaleForPosterMode(): Float {
            if (isModernCardPresentation()) return MODERN_FOCUSED_SCALE
            return when (posterSizeMode) {
                MoviePosterSizeMode.COMPACT -> COMPACT_FOCUSED_SCALE
                MoviePosterSizeMode.STANDARD -> STANDARD_FOCUSED_SCALE
                MoviePosterSizeMode.LARGE -> LARGE_FOCUSED_SCALE
            }
        }

        /**
         * Converts the per-mode dp offset to pixels using the current display density.
         */
        private fun focusedTranslationY(): Float {
            val density = binding.root.resources.displayMetrics.density
            return when (posterSizeMode) {
                MoviePosterSizeMode.COMPACT -> COMPACT_FOCUSED_TRANSLATION_Y_DP * density
                MoviePosterSizeMode.STANDARD -> STANDARD_FOCUSED_TRANSLATION_Y_DP * density
                MoviePosterSizeMode.LARGE -> LARGE_FOCUSED_TRANSLATION_Y_DP * density
            }
        }

        private fun posterFocusPivotRatio(): Float {
            return when (posterSizeMode) {
                MoviePosterSizeMode.COMPACT -> COMPACT_FOCUS_PIVOT_RATIO
                MoviePosterSizeMode.STANDARD -> STANDARD_FOCUS_PIVOT_RATIO
                MoviePosterSizeMode.LARGE -> LARGE_FOCUS_PIVOT_RATIO
            }
        }

        /**
         * The classic title grows 4 percent on focus. The modern title is titleTextSp plus 1.5,
         * and the meta line is titleTextSp minus 0.25, but at least 10. For example, with
         * titleTextSp 14 the focused classic title is 14.56, the modern title 15.5 and the meta
         * 13.75.
         */
        private fun updateTitleAppearance(hasFocus: Boolean) {
            if (listRows) return
            val modernPresentation = isModernCardPresentation()
            val targetSize = if (modernPresentation) {
                posterSizeMode.titleTextSp
            } else if (hasFocus) {
                posterSizeMode.titleTextSp * FOCUSED_TITLE_SCALE
            } else {
                posterSizeMode.titleTextSp
            }
            AppFontScaleHelper.setScaledTextSizeSp(binding.movieTitleText, targetSize)
            AppFontScaleHelper.setScaledTextSizeSp(
                binding.movieModernTitleText,
                posterSizeMode.titleTextSp + 1.5f
            )
            AppFontScaleHelper.setScaledTextSizeSp(
                binding.movieModernMetaText,
                (posterSizeMode.titleTextSp - 0.25f).coerceAtLeast(10f)
            )
        }

        private fun isModernCardPresentation(): Boolean {
            return layoutMode == HomeLayoutMode.MODERN
        }

        // Phone-style cards are never used.
        private fun isPhoneCardPresentation(): Boolean {
            isModernCardPresentation()
            return false
        }

        /**
         * Drops a held-key repeat in the same direction that arrives within 140 ms of the last
         * handled one. A first press, with repeatCount 0, or a change of direction passes and
         * restarts the timer. For example, after a press handled at 0 ms, repeats at 50 and 100 ms
         * are dropped and the one at 150 ms is handled. elapsedRealtime is used because it does
         * not jump when the wall clock changes.
         */
        private fun shouldThrottleDirectionalKey(keyCode: Int, repeatCount: Int): Boolean {
            val isDirectionalKey = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            if (!isDirectionalKey) return false

            val now = SystemClock.elapsedRealtime()
            val shouldDrop =
                repeatCount > 0 &&
                    keyCode == lastDirectionalKeyCode &&
                    now - lastDirectionalKeyHandledAtMs < DIRECTIONAL_KEY_REPEAT_THROTTLE_MS

            if (!shouldDrop) {
                lastDirectionalKeyCode = keyCode
                lastDirectionalKeyHandledAtMs = now
            }
            return shouldDrop
        }

        /**
         * Joins the non-blank year, the first comma-separated genre and the rating prefixed with
         * "IMDb", using " • ". For example, "2010", "Drama, Crime" and "8.1" give "2010 • Drama •
         * IMDb 8.1". When all three are blank the result is empty, and bind then hides the meta
         * view.
         */
        private fun buildModernMeta(item: MovieItem): String {
            return buildList {
                item.year.trim().takeIf { it.isNotBlank() }?.let(::add)
                item.genre.trim()
                    .takeIf { it.isNotBlank() }
                    ?.substringBefore(',')
                    ?.trim()
                    ?.let(::add)
                item.rating.trim()
                    .takeIf { it.isNotBlank() }
                    ?.let { add("IMDb $it") }
            }.joinToString(" • ")
        }
    }

    companion object {
        /**
         * Each payload marker is a distinct plain object, so identity checks in onBindViewHolder
         * tell the three apart.
         */
        private val PAYLOAD_SELECTION = Any()
        private val PAYLOAD_POSTER = Any()
        private val PAYLOAD_CONFIG = Any()
        /**
         * The key throttle window and the focus animation length are both 140 ms.
         */
        private const val DIRECTIONAL_KEY_REPEAT_THROTTLE_MS = 140L
        private const val SELECTED_POSTER_ALPHA = 0.97f
        private const val IDLE_POSTER_ALPHA = 0.92f
        private const val IDLE_INFO_PANEL_ALPHA = 0.96f
        private const val IDLE_BADGE_ALPHA = 0.95f
        private const val SELECTED_HIGHLIGHT_ALPHA = 0.62f
        private const val FOCUS_ANIMATION_DURATION_MS = 140L
        private const val MODERN_CARD_WIDTH_RATIO = 0.72f
        private const val MODERN_FOCUSED_SCALE = 1.0f
        private const val COMPACT_FOCUSED_SCALE = 1.06f
        private const val STANDARD_FOCUSED_SCALE = 1.045f
        private const val LARGE_FOCUSED_SCALE = 1.03f
        private const val FOCUSED_TRANSLATION_Z_DP = 4f
        private const val COMPACT_FOCUSED_TRANSLATION_Y_DP = 0f
        private const val STANDARD_FOCUSED_TRANSLATION_Y_DP = 0f
        private const val LARGE_FOCUSED_TRANSLATION_Y_DP = 0f
        private const val COMPACT_FOCUS_PIVOT_RATIO = 0.84f
        private const val STANDARD_FOCUS_PIVOT_RATIO = 0.72f
        private const val LARGE_FOCUS_PIVOT_RATIO = 0.58f
        private const val FOCUSED_TITLE_SCALE = 1.04f
        private const val PHONE_FALLBACK_TEXT_SP = 12f
        private const val MOVIE_POSTER_PHONE_TITLE_SP = 13f
        private const val PHONE_TEXT_BLOCK_DP = 62
        private const val LIST_ROW_HEIGHT_DP = 40
        private const val LIST_ROW_PADDING_DP = 12
        private const val LIST_ROW_TEXT_SP = 13f

        /**
         * Negative values count as 0, and both values must be positive. Ratios below 3 percent or
         * above 97 percent return 0, so barely started or nearly finished titles show no bar. For
         * example, 1800 of 3600 seconds gives 0.5, and 60 of 3600 gives about 0.017, which returns
         * 0.
         */
        fun progressFraction(movie: MovieItem): Float {
            val resume = movie.resumeSeconds.coerceAtLeast(0)
            val duration = movie.durationSeconds.coerceAtLeast(0)
            if (resume <= 0 || duration <= 0) return 0f
            val ratio = (resume.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
            if (ratio < 0.03f) return 0f
            if (ratio > 0.97f) return 0f
            return ratio
        }
    }
}
