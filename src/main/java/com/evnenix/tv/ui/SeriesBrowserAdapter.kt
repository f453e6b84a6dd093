/*
 * Adapter for a RecyclerView of series rows, covering season tabs, episode rows and primary or
 * continue actions, drawn in one of three looks: a default TV list, phone-style cards, or
 * side-panel chips and cards. It keeps its own copy of the rows and a selected row id, and it
 * rebinds only the affected rows through identity payload markers when the selection moves or
 * download states refresh. Each row's key listener sends D-pad presses to the host callback first,
 * and SELECT on a downloadable TV episode row drives a hold-countdown overlay whose result opens
 * options or download, or plays the row. The countdown and its row id are adapter-level state
 * shared by every view holder, so at most one hold gesture exists at a time. MENU and INFO reach
 * the adapter only when the host passes the focused view to handleOptionsKey.
 */
package com.evnenix.tv.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.R
import com.evnenix.tv.databinding.ItemSeriesBrowserBinding
import com.evnenix.tv.resolveThemeColor
import kotlin.math.roundToInt

/**
 * onFocused fires when a row gains focus and onSelected on click or a select key-up.
 * onNavigationKey returns true to consume a D-pad key-down; the default consumes nothing, so
 * Android's own focus search runs.
 */
class SeriesBrowserAdapter(
    private val onFocused: (SeriesBrowserRow) -> Unit,
    private val onSelected: (SeriesBrowserRow) -> Unit,
    private val onNavigationKey: (item: SeriesBrowserRow, position: Int, keyCode: Int) -> Boolean = { _, _, _ -> false },
) : RecyclerView.Adapter<SeriesBrowserAdapter.SeriesBrowserViewHolder>() {
    // Adapter-owned copy of the rows that every position index refers to; only submitItems
    // replaces its contents.
    private val items = mutableListOf<SeriesBrowserRow>()
    // Empty when there are no rows. Each bind compares row ids against this value to work out the
    // selected flag.
    private var selectedId: String = ""

    /** Phone-style: rows render as large tappable cards with optional
     *  thumbnail + description. */
    var phoneStyle: Boolean = false
        set(value) {
            // The equality guard skips a full rebind when the value is unchanged. Any real change
            // rebinds every row because background, sizing, fonts and padding all depend on the
            // style flags.
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    /** Side-panel horizontal season chips. */
    var sideStyle: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    /** Download state of a row. On TV a null result hides the row's
     *  download indicator entirely. */
    var downloadStateOf: ((SeriesBrowserRow) -> EpisodeDownloadState?)? = null

    /** Download action: the phone card's download button, and on TV the
     *  fallback when a completed SELECT hold finds no [onOptions]. While
     *  non-null, TV episode rows show their download state. */
    var onDownload: ((SeriesBrowserRow) -> Unit)? = null

    /** Invoked by MENU/INFO on a TV episode row, or when a SELECT hold
     *  completes its countdown. A completed hold falls back to [onDownload]
     *  when unset. */
    var onOptions: ((SeriesBrowserRow) -> Unit)? = null

    /** Hold-to-options countdown currently running for the row [holdRowId]. */
    private var holdCountdown: HoldCountdownOverlay? = null
    // Empty while no gesture runs. Key handlers accept the countdown only when this matches their
    // row's id, so a countdown armed on one row is never resolved by another row's key-up.
    private var holdRowId = ""

    init {
        // Stable ids from getItemId let RecyclerView keep and reuse the same views across the
        // frequent notifyDataSetChanged calls.
        setHasStableIds(true)
    }

    // MENU/INFO on a downloadable episode row opens its options; the key is
    // consumed on both down and up.
    fun handleOptionsKey(focused: View?, event: KeyEvent): Boolean {
        // Any other key returns false unconsumed, so the host can keep routing it.
        if (event.keyCode != KeyEvent.KEYCODE_MENU &&
            event.keyCode != KeyEvent.KEYCODE_INFO
        ) return false
        val recycler = attachedRecyclerView ?: return false
        // The focused view may be a child inside a row; findContainingViewHolder walks up to the
        // row's holder, and views outside this list return false.
        val holder = recycler.findContainingViewHolder(focused ?: return false) as? SeriesBrowserViewHolder
            ?: return false
        val position = holder.bindingAdapterPosition
        val item = items.getOrNull(position) ?: return false
        // Only TV episode rows that show a download badge and have an options handler consume the
        // key; every other row leaves it unhandled.
        if (!holder.tvEpisodeDownloadable(item) || onOptions == null) return false
        // The action fires once per press, on the first key-down; repeats and the key-up are
        // consumed without acting, so holding MENU does not reopen options. Cancelling the hold
        // first stops a running SELECT countdown from also resolving.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            cancelHold()
            onOptions?.invoke(item)
        }
        return true
    }

    fun submitItems(newItems: List<SeriesBrowserRow>) {
        // Uses list equality, which falls to SeriesBrowserRow's equals. When the content matches,
        // nothing is rebound, but a selection that no longer names any row moves to the first
        // row's id without a notify. With an empty list the id stays empty.
        if (items == newItems) {
            if (items.none { it.id == selectedId }) {
                selectedId = items.firstOrNull()?.id.orEmpty()
            }
            return
        }
        items.clear()
        items.addAll(newItems)
        // A selection still present keeps its id. Otherwise it falls to the first new row, or to
        // empty when newItems is empty, for example a season with no episodes.
        if (items.any { it.id == selectedId }) {
            notifyDataSetChanged()
            return
        }
        selectedId = items.firstOrNull()?.id.orEmpty()
        notifyDataSetChanged()
    }

    // Only the previously selected row and the newly selected row rebind, each through the
    // selection payload. An id not in the list gives index -1 and is skipped, so selecting an
    // unknown id just clears the old highlight.
    fun setSelectedId(rowId: String) {
        if (selectedId == rowId) return
        val previous = selectedId
        selectedId = rowId
        val recycler = attachedRecyclerView
        // Indices are looked up when the lambda runs, so a deferred run uses the list as it stands
        // in the next frame, not as it stood at the call.
        val update = {
            items.indexOfFirst { it.id == previous }.takeIf { it >= 0 }
                ?.let { notifyItemChanged(it, PAYLOAD_SELECTION) }
            items.indexOfFirst { it.id == rowId }.takeIf { it >= 0 }
                ?.let { notifyItemChanged(it, PAYLOAD_SELECTION) }
        }
        // Notifying while the list is laying out or scrolling is deferred
        // until the next frame.
        when {
            recycler != null && (recycler.isComputingLayout || recycler.scrollState != RecyclerView.SCROLL_STATE_IDLE) ->
                recycler.post { update() }
            else -> update()
        }
    }

    // Stops any running overlay and resets the shared gesture fields to no gesture. Calling it
    // with no countdown active only resets the fields.
    private fun cancelHold() {
        holdCountdown?.cancel()
        holdCountdown = null
        holdRowId = ""
    }

    // Unwraps nested ContextWrapper layers until an Activity appears. It returns null when the
    // chain ends without one, and the hold countdown is then not started at all.
    private fun activityOf(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    // Used to find the holder of the focused view for MENU and INFO, and to decide whether
    // selection notifies must be deferred.
    private var attachedRecyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        // Selection and download payloads rebind rows in place; no change
        // animation for them.
        (recyclerView.itemAnimator as? SimpleItemAnimator)
            ?.supportsChangeAnimations = false
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The identity check means that detaching from an older recycler keeps the reference to a
        // newer one this adapter was attached to since.
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
    }

    // Returns null for out-of-range positions, including RecyclerView.NO_POSITION (-1).
    fun itemAt(position: Int): SeriesBrowserRow? = items.getOrNull(position)

    /** Refreshes download indicators: a full rebind in phone style, a
     *  download-only payload for the TV badges otherwise. */
    fun refreshDownloadStates() {
        if (phoneStyle) {
            // Phone: the episode row hosts a single download slot inside the
            // full row bind that re-reads the download state itself, so a
            // whole-list rebind is the correct update. The range payload path
            // below drives the TV-only download badge and would leave the slot
            // showing the pre-download state.
            notifyDataSetChanged()
        } else if (onDownload != null && items.isNotEmpty()) {
            // The payload reaches every row. Rows that fail tvEpisodeDownloadable simply hide
            // their badge in bindTvDownload.
            notifyItemRangeChanged(0, items.size, PAYLOAD_DOWNLOAD)
        }
    }

    // Derived from the row id's string hash, so equal ids always map to the same item id across
    // list submissions.
    override fun getItemId(position: Int): Long = items[position].id.hashCode().toLong()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): SeriesBrowserViewHolder {
        val binding =
            ItemSeriesBrowserBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
        return SeriesBrowserViewHolder(binding)
    }

    override fun onBindViewHolder(
        holder: SeriesBrowserViewHolder,
        position: Int,
    ) {
        // Full bind; the selected flag is derived from the current selectedId each time.
        holder.bind(items[position], items[position].id == selectedId)
    }

    override fun onBindViewHolder(
        holder: SeriesBrowserViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // An empty payload list means a full rebind. The base implementation forwards it to the
        // two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        // Re-apply only the changed bits and skip the full bind on a
        // selection-only flip.
        if (payloads.all { it === PAYLOAD_SELECTION || it === PAYLOAD_DOWNLOAD }) {
            if (payloads.contains(PAYLOAD_SELECTION)) {
                holder.applySelected(items[position], items[position].id == selectedId)
            }
            if (payloads.contains(PAYLOAD_DOWNLOAD)) {
                holder.bindTvDownload(items[position])
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    // Per-adapter marker instances. Only their identity matters, as the payload checks use ===.
    private val PAYLOAD_SELECTION = Any()
    private val PAYLOAD_DOWNLOAD = Any()

    override fun getItemCount(): Int = items.size

    inner class SeriesBrowserViewHolder(
        private val binding: ItemSeriesBrowserBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Partial rebind for selection only. Default-style TV rows fall through both branches and
         * keep the background set in bind, so only their isSelected state changes.
         */
        fun applySelected(item: SeriesBrowserRow, selected: Boolean) {
            val context: Context = binding.root.context
            // With both phoneStyle and sideStyle on, a non-tab row counts as a phone card and not
            // a side card, because sideCard excludes phoneCard. A season tab in that case is a
            // side chip.
            val phoneCard = phoneStyle && !item.isSeasonTab
            val sideChip = sideStyle && item.isSeasonTab
            val sideCard = sideStyle && !item.isSeasonTab && !phoneCard
            // Mirror the bind logic: the background drawable choice depends
            // on these flags. Without replaying it here, a phone card's
            // selection ring would stop appearing.
            if (phoneCard || sideCard) {
                binding.root.background = cardBackground(context, selected)
            } else if (sideChip) {
                binding.root.background = chipBackground(context, selected)
            }
            binding.seriesTitleText.setTextColor(
                resolveThemeColor(
                    context,
                    if (sideChip && selected) R.attr.stbColorBadgeText else R.attr.stbColorText,
                ),
            )
            binding.root.isSelected = selected
        }

        /**
         * Full rebind of a possibly recycled view. Every visual property is set again for this
         * row's style, and listeners are reinstalled so they capture the current item.
         */
        fun bind(
            item: SeriesBrowserRow,
            selected: Boolean,
        ) {
            AppFontScaleHelper.applyToViewTree(binding.root)
            val context: Context = binding.root.context
            // Density turns dp constants into pixels. For example, at density 2.0 a season tab's
            // 132dp width becomes 264 px.
            val density = binding.root.resources.displayMetrics.density

            val phoneCard = phoneStyle && !item.isSeasonTab
            val sideChip = sideStyle && item.isSeasonTab
            val sideCard = sideStyle && !item.isSeasonTab && !phoneCard

            // Background for the current visual style.
            if (phoneCard || sideCard) {
                binding.root.background = cardBackground(context, selected)
            } else if (sideChip) {
                binding.root.background = chipBackground(context, selected)
            } else {
                binding.root.background =
                    AppAppearanceHelper.createListItemHighlightBackground(context, true)
            }

            // Per-card sizing.
            binding.root.layoutParams =
                binding.root.layoutParams.apply {
                    width =
                        when {
                            sideChip -> ViewGroup.LayoutParams.WRAP_CONTENT // chip width = content
                            // Season tabs outside chip style get a fixed 132dp width, while every
                            // other non-chip row fills the parent's width.
                            item.isSeasonTab -> (132f * density).roundToInt()
                            else -> ViewGroup.LayoutParams.MATCH_PARENT
                        }
                    height =
                        when {
                            sideChip -> (CHIP_HEIGHT_DP * density).roundToInt()
                            else -> ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    if (this is ViewGroup.MarginLayoutParams) {
                        // Gap below a row: 12dp for phone cards, 0 for chips, 8dp otherwise. At
                        // density 1.5 that is 18, 0 or 12 px.
                        bottomMargin =
                            (
                                when {
                                    phoneCard -> CARD_GAP_DP
                                    sideChip -> 0f
                                    else -> 8f
                                } * density
                            ).roundToInt()
                        // Phone cards have no end margin; all other rows keep 8dp.
                        marginEnd = (if (phoneCard) 0f else 8f * density).roundToInt()
                    }
                }
            // Minimum heights are 88dp for phone cards, 42dp for chips, 66dp for tabs and 74dp for
            // other rows. At density 1.5, 74dp rounds to 111 px.
            binding.root.minimumHeight =
                (
                    when {
                        phoneCard -> CARD_MIN_HEIGHT_DP
                        sideChip -> CHIP_HEIGHT_DP
                        item.isSeasonTab -> 66f
                        else -> 74f
                    } * density
                ).roundToInt()

            binding.seriesTitleText.text = item.title
            binding.seriesSubtitleText.text = item.subtitle
            // The subtitle is hidden when blank or on primary actions; chips hide it again further
            // down whatever its content.
            binding.seriesSubtitleText.visibility =
                if (item.subtitle.isBlank() || item.isPrimaryAction) View.GONE else View.VISIBLE

            binding.seriesTextContainer.gravity =
                if (item.isPrimaryAction) Gravity.CENTER else Gravity.CENTER_VERTICAL
            binding.seriesTitleText.gravity =
                if (item.isPrimaryAction) Gravity.CENTER else Gravity.START

            binding.seriesTitleText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                when {
                    phoneCard -> CARD_TITLE_SP
                    sideChip -> CHIP_TITLE_SP
                    sideCard -> TILE_TITLE_SP
                    else -> 12f
                },
            )
            binding.seriesSubtitleText.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                if (phoneCard) CARD_SUBTITLE_SP else 10f,
            )
            // Chips get a single-line title and all other rows unlimited lines. The subtitle is
            // cut to one ellipsized line only in the default TV style.
            val wrapsMultiline = phoneCard || sideCard || sideChip
            binding.seriesTitleText.maxLines = if (sideChip) 1 else Int.MAX_VALUE
            binding.seriesTitleText.ellipsize = null
            binding.seriesSubtitleText.maxLines = if (wrapsMultiline) Int.MAX_VALUE else 1
            binding.seriesSubtitleText.ellipsize =
                if (wrapsMultiline) null else TextUtils.TruncateAt.END
            if (sideChip) binding.seriesSubtitleText.visibility = View.GONE

            // Container padding.
            val padPx = (
                when {
                    phoneCard -> CARD_TEXT_PAD_DP
                    else -> 12f
                } * density
                ).roundToInt()
            // Chips get 18dp horizontal padding only, because their height is already fixed. Other
            // rows get uniform padding of 14dp on phone cards or 12dp elsewhere.
            if (sideChip) {
                val chipPadH = (18f * density).roundToInt()
                binding.seriesTextContainer.setPadding(chipPadH, 0, chipPadH, 0)
            } else {
                binding.seriesTextContainer.setPadding(padPx, padPx, padPx, padPx)
            }
            // Without an explicit width the LinearLayout sizes the container
            // to its widest child and the title can't wrap. Width=0 +
            // weight=1 fills the row's remaining width; chips stay
            // wrap-content. Weight is not gated on `wrapsMultiline`.
            (binding.seriesTextContainer.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                val newWidth = if (sideChip) ViewGroup.LayoutParams.WRAP_CONTENT else 0
                val newWeight = if (sideChip) 0f else 1f
                // Params are reassigned only on a real change, since setting layoutParams requests
                // a new layout pass on every bind.
                if (lp.width != newWidth || lp.weight != newWeight) {
                    lp.width = newWidth
                    lp.weight = newWeight
                    binding.seriesTextContainer.layoutParams = lp
                }
            }

            // Thumbnail box only on phone-style episode rows; other rows
            // with a thumbnail show it as a scrimmed background image.
            val showThumb = phoneCard && !item.isPrimaryAction
            binding.seriesThumbBox.visibility = if (showThumb) View.VISIBLE else View.GONE
            if (showThumb) {
                // A blank URL clears any pending Glide load as well as the image, so a recycled
                // view does not show the previous row's thumbnail.
                if (item.thumbnailUrl.isNotBlank()) {
                    Glide.with(binding.seriesThumbImage)
                        .load(item.thumbnailUrl)
                        .centerCrop()
                        .into(binding.seriesThumbImage)
                } else {
                    Glide.with(binding.seriesThumbImage).clear(binding.seriesThumbImage)
                    binding.seriesThumbImage.setImageDrawable(null)
                }
                // The background image and its scrim are turned off so a phone card never shows
                // both image slots at once.
                Glide.with(binding.seriesThumbnailImage).clear(binding.seriesThumbnailImage)
                binding.seriesThumbnailImage.visibility = View.GONE
                binding.seriesBackgroundScrim.visibility = View.GONE
            } else if (item.thumbnailUrl.isNotBlank() && !item.isPrimaryAction && !item.isSeasonTab) {
                binding.seriesThumbnailImage.visibility = View.VISIBLE
                binding.seriesBackgroundScrim.visibility = View.VISIBLE
                Glide.with(binding.seriesThumbnailImage)
                    .load(item.thumbnailUrl)
                    .centerCrop()
                    .into(binding.seriesThumbnailImage)
            } else {
                Glide.with(binding.seriesThumbnailImage).clear(binding.seriesThumbnailImage)
                binding.seriesThumbnailImage.visibility = View.GONE
                binding.seriesBackgroundScrim.visibility = View.GONE
            }

            // Phone download slots appear only on cards that show the thumbnail box. Both download
            // binders run on every bind, and each hides its own slot when the row does not
            // qualify.
            bindDownload(item, showThumb)
            bindTvDownload(item)

            binding.seriesTitleText.setTextColor(
                resolveThemeColor(
                    context,
                    if (sideChip && selected) R.attr.stbColorBadgeText else R.attr.stbColorText,
                ),
            )
            binding.root.isSelected = selected
            // Listeners are replaced on each bind so they always capture this row and not one from
            // an earlier bind.
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) onFocused(item)
            }
            binding.root.setOnClickListener {
                onSelected(item)
            }
            // TV key routing. On downloadable episode rows SELECT defers
            // selection to the key-UP; holding it runs the countdown whose
            // completion opens the options (or download), while an early
            // release plays the row. Every other row selects on key-UP.
            binding.root.setOnKeyListener { _, keyCode, event ->
                when {
                    // Directional key-ups are not matched here. They fall through to the
                    // non-select branch, which also drops a running countdown.
                    event.action == KeyEvent.ACTION_DOWN && isDirectionalKey(keyCode) -> {
                        // Item-specific containment intercepts only when the
                        // exact container item accepts another item in that
                        // direction; every other boundary hands the key to
                        // Android's normal focus search.
                        val position = bindingAdapterPosition
                        position != RecyclerView.NO_POSITION &&
                            onNavigationKey(item, position, keyCode)
                    }
                    // The key-down is consumed with no action, so only the key-up selects the row.
                    isPlayKey(keyCode) && tvEpisodeDownloadable(item) -> {
                        // PLAY/PAUSE selects on key-UP, swallowed.
                        if (event.action == KeyEvent.ACTION_UP) {
                            cancelHold()
                            onSelected(item)
                        }
                        true
                    }
                    // Any key that is not a select key cancels a running countdown and is left for
                    // normal handling.
                    !isSelectKey(keyCode) -> {
                        cancelHold()
                        false
                    }
                    // Worked trace: the first key-down cancels any old gesture and returns false.
                    // The first repeat arms a countdown for this row, and later repeats call
                    // keyStillHeld on it. The key-up then resolves the countdown through release.
                    tvEpisodeDownloadable(item) -> when (event.action) {
                        KeyEvent.ACTION_DOWN -> {
                            if (event.repeatCount == 0) {
                                // First DOWN of a press only drops a stale
                                // gesture; the hold starts on auto-repeat.
                                cancelHold()
                                false
                            } else {
                                // Repeated DOWN: the key is held, arm or keep
                                // the countdown for this row.
                                val existing = holdCountdown?.takeIf { holdRowId == item.id }
                                if (existing != null) {
                                    existing.keyStillHeld()
                                } else {
                                    cancelHold()
                                    val activity = activityOf(binding.root.context)
                                    if (activity != null) {
                                        holdRowId = item.id
                                        // The lambda handed to the overlay resets the shared
                                        // countdown and row id to no gesture.
                                        HoldCountdownOverlay(activity) {
                                            holdCountdown = null
                                            holdRowId = ""
                                        }.also { it.start() }
                                            .let { holdCountdown = it }
                                    }
                                }
                                true
                            }
                        }
                        KeyEvent.ACTION_UP -> {
                            // Clear the pressed state the SELECT press left
                            // on the row.
                            binding.root.isPressed = false
                            // A countdown armed for a different row is ignored here and cancelled
                            // in the plain-select path.
                            val countdown = holdCountdown?.takeIf { holdRowId == item.id }
                            if (countdown == null) {
                                // No active gesture for this row: plain select.
                                cancelHold()
                                onSelected(item)
                            } else {
                                // Detach the gesture before resolving it.
                                holdCountdown = null
                                holdRowId = ""
                                when (countdown.release()) {
                                    HoldCountdownOverlay.Result.COMPLETE ->
                                        (onOptions ?: onDownload)?.invoke(item)
                                    HoldCountdownOverlay.Result.EARLY -> onSelected(item)
                                    // A stopped countdown neither plays nor opens anything.
                                    HoldCountdownOverlay.Result.STOPPED -> Unit
                                }
                            }
                            true
                        }
                        else -> false
                    }
                    else -> {
                        // For ordinary rows the key-down stays unconsumed so the view can show its
                        // pressed state. Consuming the key-up keeps the view's own key-up click
                        // from also calling onSelected.
                        if (event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false
                        binding.root.isPressed = false
                        onSelected(item)
                        true
                    }
                }
            }
        }

        // True for TV episode rows that show a download indicator.
        fun tvEpisodeDownloadable(item: SeriesBrowserRow): Boolean =
            !phoneStyle && !item.isSeasonTab && !item.isPrimaryAction &&
                !item.isContinueAction && onDownload != null &&
                downloadStateOf?.invoke(item) != null

        /**
         * Called from the full bind and from the download payload, so it must leave the badge in
         * the right state on its own.
         */
        fun bindTvDownload(item: SeriesBrowserRow) {
            val labelBox = binding.seriesTextContainer
            if (!tvEpisodeDownloadable(item)) {
                binding.seriesTvDownloadBadge.visibility = View.GONE
                return
            }
            // The progress badge is a trailing row slot: reserve its width so
            // the title doesn't run under it.
            val reserveEnd = (30 * binding.root.resources.displayMetrics.density).toInt()
            if (labelBox.paddingEnd < reserveEnd) {
                labelBox.setPaddingRelative(
                    labelBox.paddingStart, labelBox.paddingTop,
                    reserveEnd, labelBox.paddingBottom,
                )
            }
            // tvEpisodeDownloadable already required a non-null state. The AVAILABLE default
            // applies only if the state lookup returns null on this second call.
            val state = downloadStateOf?.invoke(item) ?: EpisodeDownloadState(EpisodeDownloadLook.AVAILABLE)
            binding.seriesTvDownloadBadge.visibility = View.VISIBLE
            binding.seriesTvDownloadIcon.setImageResource(
                if (state.look == EpisodeDownloadLook.DONE) R.drawable.ic_download_done
                else R.drawable.ic_download,
            )
            // The icon uses the text colour while downloadable, and the accent colour while in
            // progress or done.
            binding.seriesTvDownloadIcon.imageTintList = ColorStateList.valueOf(
                resolveThemeColor(
                    binding.root.context,
                    if (state.look == EpisodeDownloadLook.AVAILABLE) R.attr.stbColorText
                    else R.attr.stbColorAccent,
                ),
            )
            binding.seriesTvDownloadProgress.visibility =
                if (state.look == EpisodeDownloadLook.IN_PROGRESS) View.VISIBLE else View.GONE
            // The percent is clamped, so 130 shows as 100 and -5 as 0.
            binding.seriesTvDownloadProgress.progress = state.percent.coerceIn(0, 100)
        }

        /**
         * Phone-card download slot, shown only on thumbnail cards while onDownload is set.
         */
        private fun bindDownload(item: SeriesBrowserRow, episodeCard: Boolean) {
            val handler = onDownload
            if (!episodeCard || handler == null) {
                binding.seriesDownloadSlot.visibility = View.GONE
                // The click listener is cleared so a recycled view cannot fire the previous row's
                // download.
                binding.seriesDownloadButton.setOnClickListener(null)
                return
            }
            val state = downloadStateOf?.invoke(item) ?: EpisodeDownloadState(EpisodeDownloadLook.AVAILABLE)
            binding.seriesDownloadSlot.visibility = View.VISIBLE
            binding.seriesDownloadButton.setImageResource(
                if (state.look == EpisodeDownloadLook.DONE) R.drawable.ic_download_done
                else R.drawable.ic_download,
            )
            binding.seriesDownloadButton.imageTintList = ColorStateList.valueOf(
                resolveThemeColor(
                    binding.root.context,
                    if (state.look == EpisodeDownloadLook.AVAILABLE) R.attr.stbColorText
                    else R.attr.stbColorAccent,
                ),
            )
            binding.seriesDownloadProgress.visibility =
                if (state.look == EpisodeDownloadLook.IN_PROGRESS) View.VISIBLE else View.GONE
            binding.seriesDownloadProgress.progress = state.percent.coerceIn(0, 100)
            // The click runs the handler captured at bind time, so a later change to onDownload
            // takes effect only after the row rebinds.
            binding.seriesDownloadButton.setOnClickListener { handler(item) }
        }
    }

    // Sizes are in dp or sp and are multiplied by display density, or applied as sp, where they
    // are used.
    private companion object {
        // Phone-style sizing.
        const val CARD_TITLE_SP = 15f
        const val CARD_SUBTITLE_SP = 13f
        const val TILE_TITLE_SP = 13f
        const val CHIP_TITLE_SP = 14f
        const val CARD_GAP_DP = 12f
        const val CARD_MIN_HEIGHT_DP = 88f
        const val CHIP_HEIGHT_DP = 42f
        const val CARD_TEXT_PAD_DP = 14f
        const val CARD_RADIUS_DP = 20f

        /**
         * Only these two media keys count as play.
         */
        fun isPlayKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY

        /**
         * Four keys count as select: D-pad centre, Enter, numpad Enter and gamepad A.
         */
        fun isSelectKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_BUTTON_A
    }

    // The corner radius is half the chip height, making a pill. At density 2.0 a 42dp chip is 84
    // px high with a 42 px radius. A selected chip is filled with the accent colour and has no
    // stroke; an unselected one uses the alternate panel fill with a 1dp border.
    private fun chipBackground(
        context: Context,
        selected: Boolean,
    ): Drawable {
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = (CHIP_HEIGHT_DP * density) / 2f // pill
            if (selected) {
                setColor(resolveThemeColor(context, R.attr.stbColorAccent))
            } else {
                setColor(resolveThemeColor(context, R.attr.stbColorPanelAlt))
                setStroke((1f * density).roundToInt(), resolveThemeColor(context, R.attr.stbColorBorder))
            }
        }
    }

    // Cards have 20dp corners and a panel fill. Selection switches the border to a 2dp accent
    // ring, versus a 1dp border colour otherwise.
    private fun cardBackground(
        context: Context,
        selected: Boolean,
    ): Drawable {
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = CARD_RADIUS_DP * density
            setColor(resolveThemeColor(context, R.attr.stbColorPanel))
            val borderColor = if (selected) R.attr.stbColorAccent else R.attr.stbColorBorder
            setStroke((density * (if (selected) 2 else 1)).roundToInt(), resolveThemeColor(context, borderColor))
        }
    }

    // Only the four D-pad arrows count; these are the keys offered to onNavigationKey.
    fun isDirectionalKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_DPAD_DOWN
}
