/*
 * Shows live channels as rows in a RecyclerView and keeps at most one row, chosen by channel id,
 * marked as selected. Selection changes, highlight toggles and favourite refreshes are posted to
 * the attached RecyclerView while it is computing layout or scrolling, and applied at once
 * otherwise. Each bind resets the whole row: title, number and listeners, then the vivid-style
 * logo tile, live badge and live-now programme with its progress bar, then the optional favourite
 * heart. The companion builds the tile's initials and can be used without an adapter instance.
 */
package com.evnenix.tv.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppAppearanceHelper
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.AppLook
import com.evnenix.tv.ClassicFonts
import com.evnenix.tv.LayoutAccent
import com.evnenix.tv.R
import com.evnenix.tv.databinding.ItemChannelBinding
import com.evnenix.tv.main.FormParts
import com.evnenix.tv.main.HomeLayoutSkin
import com.evnenix.tv.main.LiveNowEpg
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.LiveChannel

class ChannelAdapter(
    private val onFocused: (LiveChannel) -> Unit,
    private val onSelected: (LiveChannel) -> Unit,
    private val titleFormatter: (LiveChannel) -> String = { channel -> channel.title },
    private val showFavouriteToggle: Boolean = false,
    private val isFavourite: (LiveChannel) -> Boolean = { false },
    private val onFavouriteToggled: (LiveChannel) -> Unit = {},
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {
    // Backing list, replaced wholesale by submitItems; every position lookup scans it by id, so
    // ids are assumed unique and the first match wins.
    private val items = mutableListOf<LiveChannel>()
    // Empty string means no selection; submitItems resets it to the first item's id, or back to
    // empty when the new list is empty.
    private var selectedId = ""
    // Set and cleared by the attach and detach callbacks; it is needed to check layout and scroll
    // state and to post deferred work.
    private var attachedRecyclerView: androidx.recyclerview.widget.RecyclerView? = null
    /** Live now/next data for vivid rows. */
    var nowEpg: LiveNowEpg? = null
    // Latest selection requested during layout or scrolling; a newer request overwrites it, so
    // only the last one is applied.
    private var pendingSelectedId: String? = null
    private var selectionHighlightEnabled: Boolean = true

    // setSelectedId may defer again and repost this runnable, so the selection keeps retrying once
    // per posted run until the RecyclerView is idle.
    private val applyPendingSelectionRunnable = Runnable {
        val id = pendingSelectedId ?: return@Runnable
        pendingSelectedId = null
        setSelectedId(id)
    }

    /** Re-bind the selected row once layout/scroll has settled. */
    private val applyPendingHighlightRefreshRunnable = Runnable {
        notifySelectedItemChanged()
    }

    /** Adapter index for a channel id, or -1 if not present. */
    fun positionOf(channelId: String): Int = items.indexOfFirst { it.id == channelId }

    /** Immutable snapshot of the current items. */
    fun currentItems(): List<LiveChannel> = items.toList()

    // Keeps the current selection if its id is still in the new list. Example: selected "c" with
    // new items [a, b] moves the selection to "a". Every row is rebound in both cases.
    fun submitItems(newItems: List<LiveChannel>) {
        items.clear()
        items.addAll(newItems)
        if (items.any { it.id == selectedId }) {
            notifyDataSetChanged()
            return
        }
        selectedId = items.firstOrNull()?.id.orEmpty()
        notifyDataSetChanged()
    }

    // A repeat of the current id only stops early when nothing is pending. If an older request is
    // still waiting, an idle call with the current id clears it, which cancels that request.
    fun setSelectedId(channelId: String) {
        if (selectedId == channelId && pendingSelectedId == null) return
        val rv = attachedRecyclerView
        // Changing item state during layout or scrolling is deferred, so the request is parked and
        // a single runnable is posted; removing the previous one first avoids queuing duplicates.
        if (rv != null && (rv.isComputingLayout || rv.scrollState != RecyclerView.SCROLL_STATE_IDLE)) {
            pendingSelectedId = channelId
            rv.removeCallbacks(applyPendingSelectionRunnable)
            rv.post(applyPendingSelectionRunnable)
            return
        }
        pendingSelectedId = null
        rv?.removeCallbacks(applyPendingSelectionRunnable)
        applySelectedId(channelId)
    }

    /**
     * Toggle the selected-row highlight without changing the selected id.
     */
    fun setSelectionHighlightEnabled(enabled: Boolean) {
        // Only the selected row's isSelected flag depends on this setting, so rebinding that one
        // row is enough.
        if (selectionHighlightEnabled == enabled) return
        selectionHighlightEnabled = enabled
        val rv = attachedRecyclerView
        if (rv != null && (rv.isComputingLayout || rv.scrollState != RecyclerView.SCROLL_STATE_IDLE)) {
            rv.removeCallbacks(applyPendingHighlightRefreshRunnable)
            rv.post(applyPendingHighlightRefreshRunnable)
        } else {
            notifySelectedItemChanged()
        }
    }

    // Rebinds only the row losing the selection and the row gaining it; ids missing from items are
    // skipped, so selecting an absent id just clears the old highlight.
    private fun applySelectedId(channelId: String) {
        if (selectedId == channelId) return
        val previousId = selectedId
        selectedId = channelId
        val beforeIndex = items.indexOfFirst { it.id == previousId }
        if (beforeIndex >= 0) notifyItemChanged(beforeIndex)
        val afterIndex = items.indexOfFirst { it.id == channelId }
        if (afterIndex >= 0) notifyItemChanged(afterIndex)
    }

    // The posted lambda is a fresh object each time, so unlike the selection runnables it is not
    // deduplicated or removed on detach.
    fun notifyFavouritesChanged() {
        val rv = attachedRecyclerView
        if (rv != null && (rv.isComputingLayout || rv.scrollState != RecyclerView.SCROLL_STATE_IDLE)) {
            rv.post { notifyDataSetChanged() }
        } else {
            notifyDataSetChanged()
        }
    }

    fun notifySelectedItemChanged() {
        val index = items.indexOfFirst { it.id == selectedId }
        if (index >= 0) notifyItemChanged(index)
    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        recyclerView.removeCallbacks(applyPendingSelectionRunnable)
        recyclerView.removeCallbacks(applyPendingHighlightRefreshRunnable)
        // The identity check keeps a detach from another RecyclerView from dropping the reference
        // to the current one.
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
        pendingSelectedId = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val binding = ItemChannelBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return ChannelViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // Selection is derived from selectedId at bind time, so notifying a row's change is all it
        // takes to move the highlight.
        holder.bind(items[position], isSelected = items[position].id == selectedId)
    }

    override fun getItemCount(): Int = items.size

    inner class ChannelViewHolder(
        private val binding: ItemChannelBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Holders are recycled, so every view property and listener is set again on each bind
         * rather than relying on values from a previous channel.
         */
        fun bind(item: LiveChannel, isSelected: Boolean) {
            AppFontScaleHelper.applyToViewTree(binding.root)
            binding.root.background = AppAppearanceHelper.createBrowseRowBackground(binding.root.context)
            binding.channelTitleText.text = titleFormatter(item)
            binding.channelTitleText.maxLines = 3
            val numberLabel = item.number.trim()
            binding.channelNumberText.text = numberLabel
            binding.channelNumberText.isVisible = numberLabel.isNotEmpty()
            // This runs after the number is set, because in vivid style it may replace an empty
            // number with the row position.
            bindVividRow(item, numberLabel)
            // The row keeps its selected id while the highlight is off; only the view flag is
            // suppressed.
            binding.root.isSelected = isSelected && selectionHighlightEnabled
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) onFocused(item)
            }
            binding.root.setOnClickListener {
                onSelected(item)
            }
            // Toggling a favourite only calls back; the heart changes on a later rebind, such as
            // one triggered by notifyFavouritesChanged.
            bindFavouriteToggle(item)
        }

        private fun bindVividRow(item: LiveChannel, numberLabel: String) {
            val ctx = binding.root.context
            val vivid = AppLook.style(ctx) == AppStyleMode.VIVID
            // Logo tile + LIVE badge are shown only in the vivid style.
            binding.channelLogoTile.isVisible = vivid
            binding.channelLiveBadge.isVisible = vivid
            // The programme, time and progress views are not changed on this early return, so
            // outside vivid style they keep whatever visibility they had before.
            if (!vivid) return

            // Channel tile: generated initials on a per-channel coloured square.
            val label = item.title.trim()
            binding.channelLogoTile.text = initialsOf(label)
            binding.channelLogoTile.background = GradientDrawable().apply {
                setColor(HomeLayoutSkin.tileColour(label))
                // Radius is 12 dp in pixels, for example 24 px at density 2.
                cornerRadius = binding.root.resources.displayMetrics.density * 12f
            }

            // "1, 2, 3…" — synthetic position when the provider has no number.
            if (numberLabel.isEmpty()) {
                // Example: the fifth row, at adapter position 4, shows "5".
                binding.channelNumberText.text = (bindingAdapterPosition + 1).toString()
                binding.channelNumberText.isVisible = true
            }

            // Live now programme — shown when we have EPG, hidden when we don't.
            val now = nowEpg?.nowFor(item)
            val prog = now?.programme
            binding.channelProgrammeText.isVisible = prog != null
            binding.channelTimeText.isVisible = (prog != null && prog.timeRangeText().isNotBlank())
            // Only show a progress track when we have a fraction.
            binding.channelProgressTrack.isVisible = (now != null && now.progress >= 0f)
            if (prog != null) {
                binding.channelProgrammeText.text =
                    FormParts.epgShownTitle(ctx, prog.title)
                binding.channelTimeText.text = prog.timeRangeText()
            }
            if (now != null && now.progress >= 0f) {
                // Posted so the track has been measured; the fill width is track width times
                // clamped progress, for example 200 px by 0.35 gives 70 px, and 1.2 clamps to the
                // full 200 px.
                binding.channelProgressTrack.post {
                    val w = (binding.channelProgressTrack.width * now.progress.coerceIn(0f, 1f)).toInt()
                    binding.channelProgressFill.layoutParams =
                        binding.channelProgressFill.layoutParams.apply { width = w }
                    binding.channelProgressFill.requestLayout()
                }
            }
        }

        /**
         * Restyles the row for the red-carpet look, with a gradient for selected rows, a flat fill
         * for pressed rows, and transparent otherwise.
         */
        private fun dressRedCarpetRow(item: LiveChannel) {
            val ctx = binding.root.context
            val density = ctx.resources.displayMetrics.density
            // Converts dp to pixels by truncating, so dp(7) at density 1.5 is 10 px rather than
            // 11.
            val dp = { value: Int -> (value * density).toInt() }
            val rcRed = LayoutAccent.rcRed()
            val onRc = LayoutAccent.onRc()
            val rowRadius = 6f * density
            // A StateListDrawable uses the first state that matches, so selected wins over
            // pressed; the empty state set matches everything and must stay last.
            binding.root.background = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_selected),
                    GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(rcRed, LayoutAccent.rcDark()),
                    ).apply { cornerRadius = rowRadius },
                )
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    GradientDrawable().apply {
                        setColor(0xFF262626.toInt())
                        cornerRadius = rowRadius
                    },
                )
                addState(intArrayOf(), ColorDrawable(0))
            }
            binding.root.setPadding(dp(8), dp(7), dp(4), dp(7))
            binding.root.minimumHeight = 0
            val rootParams = binding.root.layoutParams as? ViewGroup.MarginLayoutParams
            // Layout params are reassigned only when a value differs, which avoids requesting
            // another layout on every rebind.
            if (rootParams != null && rootParams.bottomMargin != 0) {
                rootParams.bottomMargin = 0
                binding.root.layoutParams = rootParams
            }

            val numberText = binding.channelNumberText
            numberText.setTextColor(carpetTextColors(onRc, 0xFFBDBDBD.toInt()))
            numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            numberText.typeface = ClassicFonts.regular(ctx)
            numberText.gravity = Gravity.END
            numberText.minWidth = dp(30)
            val numberParams = numberText.layoutParams as? ViewGroup.MarginLayoutParams
            if (numberParams != null && numberParams.rightMargin != dp(10)) {
                numberParams.rightMargin = dp(10)
                numberText.layoutParams = numberParams
            }

            val logoTile = binding.channelLogoTile
            logoTile.maxLines = 1
            logoTile.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            logoTile.typeface = ClassicFonts.black(ctx)
            (logoTile.background as? GradientDrawable)?.cornerRadius = 4f * density
            val logoParams = logoTile.layoutParams as? ViewGroup.MarginLayoutParams
            // Width alone decides whether height and margin are rewritten too, so all three are
            // treated as one group.
            if (logoParams != null && logoParams.width != dp(46)) {
                logoParams.width = dp(46)
                logoParams.height = dp(32)
                logoParams.rightMargin = dp(10)
                logoTile.layoutParams = logoParams
            }

            val titleText = binding.channelTitleText
            titleText.setTextColor(carpetTextColors(onRc, Color.WHITE))
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            titleText.typeface = ClassicFonts.bold(ctx)

            val programmeText = binding.channelProgrammeText
            programmeText.setTextColor(carpetTextColors(onRc, 0xFFBDBDBD.toInt()))
            programmeText.typeface = ClassicFonts.regular(ctx)
            binding.channelTimeText.setTextColor(carpetTextColors(onRc, 0xFF9A9A9A.toInt()))

            val progressTrack = binding.channelProgressTrack
            progressTrack.setBackgroundColor(0xFF3A3A3A.toInt())
            val trackParams = progressTrack.layoutParams as? ViewGroup.MarginLayoutParams
            if (trackParams != null && trackParams.width != dp(80)) {
                trackParams.width = dp(80)
                trackParams.height = dp(2)
                trackParams.topMargin = dp(4)
                progressTrack.layoutParams = trackParams
            }
            binding.channelProgressFill.setBackgroundColor(rcRed)

            val liveBadge = binding.channelLiveBadge
            liveBadge.text = ctx.getString(R.string.retro_live)
            liveBadge.setTextColor(onRc)
            liveBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f)
            liveBadge.letterSpacing = 0.04f
            liveBadge.setPadding(dp(5), dp(2), dp(5), dp(2))
            liveBadge.background = GradientDrawable().apply {
                setColor(rcRed)
                cornerRadius = density * 3f
            }
            // The tint is a plain grey for every state, so the heart does not change colour when
            // the row is selected.
            binding.channelFavouriteButton.imageTintList = ColorStateList.valueOf(0xFFBDBDBD.toInt())
        }

        // Selected rows use the on-accent colour (or the base colour when it is white).
        private fun carpetTextColors(onAccentColor: Int, baseColor: Int): ColorStateList =
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(if (onAccentColor == Color.WHITE) baseColor else onAccentColor, baseColor),
            )

        /**
         * Delegates to the companion so the same rule can be used without a view holder.
         */
        private fun initialsOf(title: String): String =
            Companion.initialsOf(title)

        private fun bindFavouriteToggle(item: LiveChannel) {
            val button = binding.channelFavouriteButton
            // The button is hidden on each bind when the toggle is off, so a recycled holder never
            // shows a stale heart.
            if (!showFavouriteToggle) {
                button.isVisible = false
                return
            }
            val favourite = isFavourite(item)
            button.isVisible = true
            button.setImageResource(
                if (favourite) {
                    R.drawable.ic_live_favourite_heart_active
                } else {
                    R.drawable.ic_live_favourite_heart
                },
            )
            // The spoken label describes the action the tap performs, so a favourite channel reads
            // as remove.
            button.contentDescription = button.context.getString(
                if (favourite) R.string.remove_from_favourite else R.string.add_to_favourite,
            )
            button.setOnClickListener {
                onFavouriteToggled(item)
            }
        }
    }

    companion object {
        /**
         * Up to three initials from the channel title. Titles of nine characters
         * or fewer are shown whole, in upper case.
         */
        fun initialsOf(title: String): String {
            // Splits on runs of whitespace, "|", "/", "·" or "-", and drops blank pieces.
            val words = title.split(Regex("[\\s|/·-]+")).filter { it.isNotBlank() }
            // Short names stay whole, so "ART" does not collapse to "A".
            val keepWhole = title.length <= 9
            return if (keepWhole) {
                title.uppercase()
            } else {
                words.take(3).joinToString("") { it.first().uppercaseChar().toString() }
            }
        }
    }
}
