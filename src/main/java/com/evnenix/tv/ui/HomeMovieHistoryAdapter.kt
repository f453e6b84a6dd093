/*
 * Shows a list of watched movies as poster cards in a RecyclerView, keeping one item marked as
 * selected and resizing, restyling and animating cards as focus and settings change. submitItems
 * diffs the new list against the old one, picks the selection and dispatches the changes; the
 * setters below mark rows with payload markers instead of rebinding everything. The payload-aware
 * onBindViewHolder routes each marker to a full bind, a selection-only bind or a poster-only bind
 * on the view holder. The items, selectedId and poster-mode fields are shared state that every
 * view holder reads while binding. Each view holder reports focus, clicks and select-key presses
 * back through the constructor callbacks.
 */
package com.evnenix.tv.ui

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.PosterCardStyleHelper
import com.evnenix.tv.databinding.ItemHomeMovieHistoryBinding
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.MoviePosterSizeMode
import com.evnenix.tv.model.PosterCornerStyleMode
import java.util.Locale
import kotlin.math.roundToInt

/**
 * onBindPoster gets the poster image and its fallback text view so the caller loads the artwork;
 * layoutInfo is called again on every layout bind, so it must return the list geometry at that
 * moment.
 */
class HomeMovieHistoryAdapter(
    private val onFocused: (MovieItem) -> Unit,
    private val onBindPoster: (MovieItem, ImageView, TextView) -> Unit,
    private val onSelected: (MovieItem) -> Unit,
    private val layoutInfo: () -> LayoutInfo = { LayoutInfo(horizontal = true, listWidthPx = 0, columns = 1) }
) : RecyclerView.Adapter<HomeMovieHistoryAdapter.HomeMovieHistoryViewHolder>() {
    private val items = mutableListOf<MovieItem>()
    private val stableIds = HashMap<String, Long>()
    // Holds a selection key, not a raw id; it starts empty, and submitItems sets it to empty when
    // the new list is empty.
    private var selectedId: String = ""
    private var posterSizeMode: MoviePosterSizeMode = MoviePosterSizeMode.STANDARD
    private var posterLabelsEnabled: Boolean = true
    private var posterCornerStyleMode: PosterCornerStyleMode = PosterCornerStyleMode.CLASSIC

    init { setHasStableIds(true) }

    companion object {
        private const val CARD_MARGIN_DP = 5
        private const val TEXT_BLOCK_DP = 40
        private const val TV_TEXT_BLOCK_DP = 74
        private const val FOCUS_ANIMATION_DURATION_MS = 110L
        private const val HOME_FOCUSED_SCALE = 1.08f
        private const val HOME_TITLE_TEXT_SP = 12f
        private const val HOME_META_TEXT_SP = 10f
        private const val HOME_FOCUSED_TRANSLATION_Z_DP = 6f
        private const val HOME_IDLE_POSTER_ALPHA = 0.89f
        private const val HOME_SELECTED_HIGHLIGHT_ALPHA = 0.75f
        private const val HOME_SELECTED_POSTER_ALPHA = 0.96f

        private const val HOME_IDLE_PANEL_ALPHA = 0.93f
        private const val HOME_IDLE_BADGE_ALPHA = 0.9f

        private const val SELECTED_TEXT_SCALE = 1.1f

        /**
         * Plain objects used only as identity markers; payloads.contains matches them by reference
         * because Any uses identity equality.
         */
        private val PAYLOAD_SELECTION = Any()
        private val PAYLOAD_POSTER = Any()
        private val PAYLOAD_CONFIG = Any()

        /**
         * Example: resume 600 and duration 3600 give about 0.167, which is shown; 3550 of 3600
         * gives about 0.986, which is hidden as 0; a negative or zero value on either side also
         * gives 0.
         */
        fun progressFraction(movie: MovieItem): Float {
            val resume = movie.resumeSeconds.coerceAtLeast(0)
            val duration = movie.durationSeconds.coerceAtLeast(0)
            if (resume <= 0 || duration <= 0) return 0f
            val fraction = (resume.toFloat() / duration).coerceIn(0f, 1f)
            // Barely started or nearly finished titles show no progress bar.
            return if (fraction < 0.03f || fraction > 0.97f) 0f else fraction
        }

        /**
         * Checked only on ACTION_UP by the card's key listener, so a press acts once when the key
         * is released.
         */
        private fun isSelectKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A
    }
    // horizontal means a single scrolling row. Otherwise the list is a grid, and a listWidthPx of
    // zero or less means its width is not known yet.
    data class LayoutInfo(
        val horizontal: Boolean,
        val listWidthPx: Int,
        val columns: Int
    )

    fun submitItems(newItems: List<MovieItem>) {
        val old = items.toList()
        val oldSelectedId = selectedId
        /**
         * The selection stays on the same key if the new list still has it; otherwise it moves to
         * the first new item, or to empty when the list is empty.
         */
        val nextSelectedId = if (newItems.any { selectionKey(it) == selectedId }) selectedId else newItems.firstOrNull()?.let(::selectionKey).orEmpty()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                selectionKey(old[oldItemPosition]) == selectionKey(newItems[newItemPosition])
            // Rows that are equal but whose selected state changes still count as changed, so the
            // highlight moves without a separate setSelectedId call.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val item = old[oldItemPosition]
                return item == newItems[newItemPosition] && (selectionKey(item) == oldSelectedId) == (selectionKey(newItems[newItemPosition]) == nextSelectedId)
            }
        })
        /**
         * The state is replaced before dispatching, because each dispatched notification rebinds
         * rows that read items and selectedId right away.
         */
        selectedId = nextSelectedId
        items.clear(); items.addAll(newItems)
        diff.dispatchUpdatesTo(this)
    }

    fun setSelectedId(movieId: String) {
        if (selectedId == movieId) return
        val old = selectedId
        selectedId = movieId
        // Only the rows that lose and gain the selection are rebound, with the selection payload;
        // a key not found in items triggers no notification.
        items.indexOfFirst { selectionKey(it) == old }.takeIf { it >= 0 }?.let { notifyItemChanged(it, PAYLOAD_SELECTION) }
        items.indexOfFirst { selectionKey(it) == movieId }.takeIf { it >= 0 }?.let { notifyItemChanged(it, PAYLOAD_SELECTION) }
    }

    // Reruns only onBindPoster on every row, leaving layout, text and focus state as they are.
    fun refreshPosterBindings() { if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, PAYLOAD_POSTER) }

    fun setPosterSizeMode(sizeMode: MoviePosterSizeMode) {
        if (posterSizeMode == sizeMode) return
        posterSizeMode = sizeMode
        notifyConfigChanged()
    }

    fun setPosterLabelsEnabled(enabled: Boolean) {
        if (posterLabelsEnabled == enabled) return
        posterLabelsEnabled = enabled
        // Label visibility and corner style are applied in bind, so these setters rebind every row
        // in full.
        notifyDataSetChanged()
    }

    fun setPosterCornerStyleMode(mode: PosterCornerStyleMode) {
        if (posterCornerStyleMode == mode) return
        posterCornerStyleMode = mode
        notifyDataSetChanged()
    }

    fun relayoutCards() { notifyConfigChanged() }

    // PAYLOAD_CONFIG makes the payload bind call the full bind, which reruns bindLayout with the
    // current size mode and layoutInfo.
    private fun notifyConfigChanged() { if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size, PAYLOAD_CONFIG) }

    // Falls back to the trimmed, lowercased title when the id is blank, so " Heat " becomes
    // "heat"; two blank-id items with the same title then share one key.
    fun selectionKey(movie: MovieItem): String = movie.id.ifBlank { movie.title.trim().lowercase(Locale.ROOT) }
    fun formatResumeMeta(resumeSeconds: Int): String {
        val safeSeconds = resumeSeconds.coerceAtLeast(0)
        // Minutes are not wrapped into hours: 3725 seconds becomes "62:05", and a negative value
        // becomes "0:00".
        return String.format(Locale.US, "%d:%02d", safeSeconds / 60, safeSeconds % 60)
    }
    inner class HomeMovieHistoryViewHolder(private val binding: ItemHomeMovieHistoryBinding) : RecyclerView.ViewHolder(binding.root) {
        private var boundItem: MovieItem? = null
        init {
            // Focus changes animate rather than jump, and only gaining focus is reported to
            // onFocused.
            binding.root.setOnFocusChangeListener { _, hasFocus -> bindFocus(hasFocus, immediate = false); if (hasFocus) boundItem?.let(onFocused) }
            binding.root.setOnClickListener { boundItem?.let(onSelected) }
            // Events other than a select-key release return false, so the system still handles
            // them.
            binding.root.setOnKeyListener { _, keyCode, event -> if (event.action != KeyEvent.ACTION_UP || !isSelectKey(keyCode)) false else { boundItem?.let(onSelected); true } }
        }
        /**
         * The order matters: bindSelection sets isSelected before the final bindFocus reads it,
         * and the poster is bound last, after the sizes and states are set.
         */
        fun bind(item: MovieItem, isSelected: Boolean) {
            boundItem = item
            AppFontScaleHelper.applyToViewTree(binding.root)
            PosterCardStyleHelper.applyToCard(binding.homeMoviePosterFrame, posterCornerStyleMode)
            binding.root.background = null
            bindLayout()
            binding.homeMovieTitleText.text = item.seriesParentTitle.ifBlank { item.title }
            binding.homeMovieTitleText.maxLines = 2
            binding.homeMovieMetaText.maxLines = 2
            // For a non-episode with resumeSeconds 125, the meta line shows "2:05"; without a
            // resume point, it falls back to the year, then the genre.
            val historyMeta = if (item.isSeriesEpisode && item.seriesEpisodeTitle.isNotBlank()) {
                // For series episodes, show the episode title instead of the year.
                item.seriesEpisodeTitle
            } else if (item.resumeSeconds > 0) {
                formatResumeMeta(item.resumeSeconds)
            } else {
                item.year.ifBlank { item.genre }
            }
            binding.homeMovieMetaText.text = historyMeta
            binding.homeMovieMetaText.visibility = if (historyMeta.isBlank()) View.GONE else View.VISIBLE
            binding.homeMovieInfoPanel.visibility = if (posterLabelsEnabled) View.VISIBLE else View.GONE
            bindState(item)
            bindSelection(isSelected)
            bindFocus(binding.root.hasFocus(), immediate = true)
            bindPoster(item)
        }
        fun bindSelection(isSelected: Boolean) { binding.root.isSelected = isSelected; binding.root.isActivated = isSelected; bindFocus(binding.root.hasFocus(), immediate = true) }
        fun bindPoster(item: MovieItem) { onBindPoster(item, binding.homeMoviePosterImage, binding.homeMoviePosterFallbackText) }
        /**
         * Horizontal example with cardHeightDp 180 and density 2: the card is 360 px tall and 240
         * px wide, plus the 148 px text panel. Grid example with listWidthPx 1200, 4 columns and
         * density 2: 1200 / 4 - 20 = 280, so the poster is 420 px tall.
         */
        private fun bindLayout() {
            val displayMetrics = binding.root.resources.displayMetrics
            val density = displayMetrics.density
            val params = binding.root.layoutParams
                ?: RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val layoutInfo = layoutInfo()
            // Reserve enough room for title + year/genre without clipping.
            val textPanelHeight = (TV_TEXT_BLOCK_DP * density).roundToInt()
            // The panel keeps this height even when labels are hidden, because bind hides it with
            // GONE rather than resizing it.
            binding.homeMovieInfoPanel.layoutParams = binding.homeMovieInfoPanel.layoutParams.apply { height = textPanelHeight }
            val marginPx = (CARD_MARGIN_DP * 2 * density).roundToInt()
            if (layoutInfo.horizontal) {
                // Horizontal rows should never inherit a stale vertical-width measurement.
                val cardHeight = (posterSizeMode.cardHeightDp * density).roundToInt()
                val cardWidth = (cardHeight * 2f / 3f).roundToInt()
                params.width = cardWidth
                params.height = cardHeight + textPanelHeight
            } else {
                val columns = layoutInfo.columns.coerceAtLeast(1)
                if (layoutInfo.listWidthPx <= 0) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = (posterSizeMode.cardHeightDp * density).roundToInt() + textPanelHeight
                } else {
                    val cardWidth = layoutInfo.listWidthPx / columns - marginPx
                    // The lower bound keeps the height positive when the margin is wider than the
                    // column share.
                    val posterHeight = (cardWidth.coerceAtLeast(1) * 1.5f).roundToInt()
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = posterHeight + textPanelHeight
                }
            }
            binding.root.layoutParams = params
        }

        private fun bindState(item: MovieItem) {
            binding.homeMovieFavoriteBadge.visibility = if (item.isFavorite) View.VISIBLE else View.GONE
            val progress = progressFraction(item)
            if (progress > 0f) {
                binding.homeMovieProgressContainer.visibility = View.VISIBLE
                // Pivot 0 makes the fill grow from the left edge, so a scaleX of 0.4 covers the
                // first 40 percent of the track.
                binding.homeMovieProgressFill.pivotX = 0f
                binding.homeMovieProgressFill.scaleX = progress
            } else {
                binding.homeMovieProgressContainer.visibility = View.GONE
                binding.homeMovieProgressFill.scaleX = 0f
            }
        }
        private fun updateTextAppearance(isEmphasized: Boolean) {
            // Emphasized text is drawn at 13.2 sp for the title and 11 sp for the meta line before
            // the app font scale is applied.
            val scale = if (isEmphasized) SELECTED_TEXT_SCALE else 1f
            AppFontScaleHelper.setScaledTextSizeSp(binding.homeMovieTitleText, HOME_TITLE_TEXT_SP * scale)
            AppFontScaleHelper.setScaledTextSizeSp(binding.homeMovieMetaText, HOME_META_TEXT_SP * scale)
        }

        /**
         * A selected card only gets larger text and a stronger alpha; the scale-up and the raised
         * translationZ come from focus alone.
         */
        private fun bindFocus(hasFocus: Boolean, immediate: Boolean) {
            val isEmphasized = hasFocus || binding.root.isSelected
            val targetScale = if (hasFocus) HOME_FOCUSED_SCALE else 1f
            val targetTranslationZ = if (hasFocus) HOME_FOCUSED_TRANSLATION_Z_DP * binding.root.resources.displayMetrics.density else 0f
            updateTextAppearance(isEmphasized)
            // Running animations are cancelled first so an older fade or scale cannot finish later
            // and overwrite the values set now.
            binding.root.animate().cancel(); binding.homeMoviePosterImage.animate().cancel(); binding.homeMoviePosterFallbackText.animate().cancel(); binding.homeMovieInfoPanel.animate().cancel(); binding.homeMovieFavoriteBadge.animate().cancel(); binding.homeMoviePosterHighlightOverlay.animate().cancel()
            updateCardEmphasis(hasFocus, binding.root.isSelected, immediate)
            if (immediate) { binding.root.translationZ = targetTranslationZ; binding.homeMoviePosterImage.scaleX = targetScale; binding.homeMoviePosterImage.scaleY = targetScale; binding.homeMoviePosterFallbackText.scaleX = targetScale; binding.homeMoviePosterFallbackText.scaleY = targetScale }
            else { binding.root.animate().translationZ(targetTranslationZ).setDuration(FOCUS_ANIMATION_DURATION_MS).start(); binding.homeMoviePosterImage.animate().scaleX(targetScale).scaleY(targetScale).setDuration(FOCUS_ANIMATION_DURATION_MS).start(); binding.homeMoviePosterFallbackText.animate().scaleX(targetScale).scaleY(targetScale).setDuration(FOCUS_ANIMATION_DURATION_MS).start() }
        }
        private fun updateCardEmphasis(hasFocus: Boolean, selected: Boolean, immediate: Boolean) {
            // Applies focus, selected, and idle emphasis to the card layers.
            PosterCardStyleHelper.applyHighlightOverlay(binding.homeMoviePosterHighlightOverlay, posterCornerStyleMode, hasFocus, selected)
            // Focused layers are fully opaque. A selected card shows the poster at 0.96 and the
            // overlay at 0.75. An idle card uses 0.89 for the poster, 0.93 for the panel, 0.9 for
            // the badge and hides the overlay.
            val posterAlpha = if (hasFocus) 1f else if (selected) HOME_SELECTED_POSTER_ALPHA else HOME_IDLE_POSTER_ALPHA
            val infoAlpha = if (hasFocus || selected) 1f else HOME_IDLE_PANEL_ALPHA
            val badgeAlpha = if (hasFocus || selected) 1f else HOME_IDLE_BADGE_ALPHA
            val overlayAlpha = if (hasFocus) 1f else if (selected) HOME_SELECTED_HIGHLIGHT_ALPHA else 0f
            if (immediate) {
                binding.homeMoviePosterImage.alpha = posterAlpha
                binding.homeMoviePosterFallbackText.alpha = posterAlpha
                binding.homeMovieInfoPanel.alpha = infoAlpha
                binding.homeMovieFavoriteBadge.alpha = badgeAlpha
                binding.homeMoviePosterHighlightOverlay.alpha = overlayAlpha
            } else {
                binding.homeMoviePosterImage.animate().alpha(posterAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
                binding.homeMoviePosterFallbackText.animate().alpha(posterAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
                binding.homeMovieInfoPanel.animate().alpha(infoAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
                binding.homeMovieFavoriteBadge.animate().alpha(badgeAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
                binding.homeMoviePosterHighlightOverlay.animate().alpha(overlayAlpha).setDuration(FOCUS_ANIMATION_DURATION_MS).start()
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeMovieHistoryViewHolder = HomeMovieHistoryViewHolder(ItemHomeMovieHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun onBindViewHolder(holder: HomeMovieHistoryViewHolder, position: Int) { holder.bind(items[position], selectionKey(items[position]) == selectedId) }
    // PAYLOAD_CONFIG takes priority and does a full bind; otherwise selection and poster markers
    // can both apply in one pass; an empty or unknown payload list goes to super, which does the
    // full bind.
    override fun onBindViewHolder(holder: HomeMovieHistoryViewHolder, position: Int, payloads: MutableList<Any>) { val item = items[position]; val isSelected = selectionKey(item) == selectedId; when { payloads.contains(PAYLOAD_CONFIG) -> holder.bind(item, isSelected); payloads.contains(PAYLOAD_SELECTION) || payloads.contains(PAYLOAD_POSTER) -> { if (payloads.contains(PAYLOAD_SELECTION)) holder.bindSelection(isSelected); if (payloads.contains(PAYLOAD_POSTER)) holder.bindPoster(item) }; else -> super.onBindViewHolder(holder, position, payloads) } }
    override fun getItemCount(): Int = items.size
    // Ids are numbers assigned once per selection key, so the same title keeps its id across
    // resubmits and two keys never share one.
    override fun getItemId(position: Int): Long = stableIds.getOrPut(selectionKey(items[position])) { stableIds.size.toLong() }
}
