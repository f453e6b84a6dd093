package com.evnenix.tv.main

import android.view.View
import android.widget.TextView
import com.evnenix.tv.ChannelLabelTranslator
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel

// Handles the live TV browse and preview UI: focus requests for channels, the live
// preview title and meta text, the favourite, search and sort buttons, and the
// browse panel layout.
internal class LiveSection(private val host: MainActivity) {
    fun focusFirstLiveChannel() {
        host.requestFocusOnRecyclerPosition(host.binding.channelsRecycler, 0)
    }

    /**
     * Arming comes before the focus request so the favourite and search buttons are enabled by the
     * time the channel takes focus.
     */
    fun focusFirstEmbeddedLiveChannel() {
        setLiveBrowsePreviewActionsArmed(true)
        host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
        host.requestFocusOnRecyclerPosition(host.binding.liveEmbeddedChannelsRecycler, 0)
    }

    fun requestFocusOnSelectedLiveChannel(suppressPreviewReschedule: Boolean = false) {
        val selectedChannelId = host.selectedLiveChannel?.id ?: return
        val targetIndex = host.displayedLiveChannels.indexOfFirst { it.id == selectedChannelId }
        // The selected channel may be filtered out of the displayed list; focus is then left where
        // it is.
        if (targetIndex < 0) return
        // Set before the focus request so that when focusLiveChannel runs for this channel it
        // skips scheduling the preview again.
        if (suppressPreviewReschedule) {
            host.suppressNextLiveChannelPreviewFocusId = selectedChannelId
        }
        host.requestFocusOnRecyclerPosition(host.binding.channelsRecycler, targetIndex)
    }

    fun requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule: Boolean = false) {
        val selectedChannelId = host.selectedLiveChannel?.id ?: return
        val targetIndex = host.displayedLiveChannels.indexOfFirst { it.id == selectedChannelId }
        if (targetIndex < 0) return
        if (suppressPreviewReschedule) {
            host.suppressNextLiveChannelPreviewFocusId = selectedChannelId
        }
        host.requestFocusOnRecyclerPosition(host.binding.liveEmbeddedChannelsRecycler, targetIndex)
    }

    fun requestFocusOnSelectedLiveChannelForCurrentDestination(suppressPreviewReschedule: Boolean = false) {
        // Other destinations have no channel list to focus, so nothing happens.
        when (host.currentDestination) {
            NavDestination.LIVE_CHANNELS -> requestFocusOnSelectedLiveChannel(
                suppressPreviewReschedule = suppressPreviewReschedule,
            )
            NavDestination.LIVE_TV_CATEGORIES -> requestFocusOnSelectedEmbeddedLiveChannel(
                suppressPreviewReschedule = suppressPreviewReschedule,
            )
            else -> Unit
        }
    }

    fun requestFocusOnLiveChannel(targetIndex: Int) {
        host.requestFocusOnRecyclerPosition(host.binding.channelsRecycler, targetIndex)
    }

    private fun updateLiveChannelSelection(channelId: String) {
        host.channelAdapter.setSelectedId(channelId)
        host.liveBrowseChannelAdapter.setSelectedId(channelId)
    }

    fun focusLiveChannel(channel: LiveChannel, schedulePreview: Boolean = true) {
        // Read the one-shot suppress id before it is cleared below; a match means this focus was
        // raised by a programmatic refocus and must not start a new preview.
        val suppressedPreviewFocus = schedulePreview &&
            host.suppressNextLiveChannelPreviewFocusId.isNotBlank() &&
            host.suppressNextLiveChannelPreviewFocusId == channel.id
        // The token is cleared on every focus, matching or not, so a stale id can never suppress a
        // later, unrelated focus.
        host.suppressNextLiveChannelPreviewFocusId = ""
        host.selectedLiveChannel = channel
        host.livePortraitLayout.refreshVividFeatured()
        updateLiveChannelSelection(channel.id)
        updateLivePreviewTitle(displayLiveChannelTitle(channel))
        updateLivePreviewMeta(buildLivePreviewMeta(channel))
        updateLiveFavouriteButton(channel)
        updateLiveInlineSearchButton()
        updateLiveSortButton()
        updateLiveChannelCounter()
        if (schedulePreview && !suppressedPreviewFocus && isLivePreviewDestination()) {
            scheduleLivePreview(channel)
        }
    }

    fun clearLivePreviewSelection(message: String) {
        host.selectedLiveChannel = null
        host.suppressNextLiveChannelPreviewFocusId = ""
        // An empty id clears the highlight in both channel adapters.
        updateLiveChannelSelection("")
        updateLivePreviewTitle(host.getString(R.string.live_preview_title_placeholder))
        updateLivePreviewMeta("")
        updateLiveFavouriteButton(null)
        updateLiveInlineSearchButton()
        updateLiveSortButton()
        updateLiveChannelCounter()
        showLivePreviewPlaceholder(message)
    }

    fun displayLiveChannelTitle(channel: LiveChannel): String {
        return ChannelLabelTranslator.translate(host, channel.title)
    }

    private fun updateLivePreviewTitle(text: String) {
        livePreviewHosts().forEach { previewHost ->
            previewHost.titleText.text = text
        }
    }

    fun updateLivePreviewMeta(text: CharSequence) {
        livePreviewHosts().forEach { previewHost ->
            previewHost.metaText.text = text
            // Meta is hidden here on every host before the guide collapse is applied to that host.
            previewHost.metaText.visibility = View.GONE
            applyLiveGuideCollapse(previewHost)
        }
    }

    // Finds the preview host that owns this meta text view and applies the guide collapse to it.
    private fun applyLiveGuideCollapse(metaText: TextView) {
        val previewHost = livePreviewHosts().firstOrNull { it.metaText === metaText } ?: return
        applyLiveGuideCollapse(previewHost)
    }

    private fun updateLiveBrowseHeader(category: LiveCategory? = host.selectedLiveCategory) {
        host.binding.categoriesHeader.text = LiveBrowseFormatting.buildLiveBrowseHeader(
            host,
            LiveBrowseFormatting.buildLiveBrowseScopeSegments(
                host,
                resolveLiveSearchScopeCategory(category),
            ),
        )
    }

    fun updateLiveChannelCounter() {
        val total = host.displayedLiveChannels.size
        // The position is 1-based and falls back to 0 when nothing is selected or the selection is
        // not displayed. For example, the third of 40 channels gives 3 and 40.
        val currentIndex = host.selectedLiveChannel?.let { selectedChannel ->
            host.displayedLiveChannels.indexOfFirst { channel -> channel.id == selectedChannel.id }
                .takeIf { index -> index >= 0 }
                ?.plus(1)
        } ?: 0
        val justChannels = host.getString(R.string.channels_position_count, currentIndex, total)
        host.binding.categoriesCountText.text = justChannels
        host.binding.liveChannelCountText.text = justChannels
        host.binding.liveEmbeddedChannelCountText.text = justChannels
    }

    fun updateLiveHistoryHint() {
        // The hint only applies to the history category, and only when it has channels.
        val showHint = host.selectedLiveCategory?.id == "__history__" &&
            host.displayedLiveChannels.isNotEmpty()

        // Only the panel of the current destination shows the hint; the other copy is always
        // hidden.
        host.binding.liveHistoryHintText.visibility = if (showHint && host.currentDestination == NavDestination.LIVE_CHANNELS) {
            View.VISIBLE
        } else {
            View.GONE
        }
        host.binding.liveEmbeddedHistoryHintText.visibility = if (showHint && host.currentDestination == NavDestination.LIVE_TV_CATEGORIES) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Browse actions need the categories destination, the armed flag, and at least one displayed
     * channel.
     */
    private fun canAccessLiveBrowsePreviewActions(): Boolean {
        return host.currentDestination == NavDestination.LIVE_TV_CATEGORIES &&
            host.liveBrowsePreviewActionsArmed &&
            host.displayedLiveChannels.isNotEmpty()
    }

    fun setLiveBrowsePreviewActionsArmed(armed: Boolean) {
        host.liveBrowsePreviewActionsArmed = armed
        // These buttons derive their enabled state from the armed flag, so they are refreshed
        // together.
        updateLiveFavouriteButton(host.selectedLiveChannel)
        updateLiveInlineSearchButton()
        updateLiveSortButton()
    }

    fun updateLiveFavouriteButton(channel: LiveChannel?) {
        val isFavourite = channel != null && channel.id in host.favoriteLiveChannelIds
        val favouriteLabel = host.getString(
            if (isFavourite) R.string.remove_from_favourite else R.string.add_to_favourite,
        )

        livePreviewHosts().forEach { previewHost ->
            val isEmbeddedBrowseHost = previewHost.favoriteButton == host.binding.liveBrowseFavouriteButton
            val actionAvailable = channel != null &&
                (!isEmbeddedBrowseHost || canAccessLiveBrowsePreviewActions())
            val actionFocused = actionAvailable &&
                (previewHost.favoriteButton.hasFocus() || host.isViewWithin(host.currentFocus, previewHost.favoriteButton))
            // A focused action grows from 22dp to 44dp and shows its label. Unfocused, only the
            // icon is shown.
            val actionSizePx = host.dpToPx(if (actionFocused) 44 else 22)

            previewHost.favoriteButton.isEnabled = actionAvailable
            previewHost.favoriteButton.isFocusable = actionAvailable
            previewHost.favoriteText.text = favouriteLabel
            previewHost.favoriteText.visibility = if (actionFocused) View.VISIBLE else View.GONE
            previewHost.favoriteIcon.setImageResource(
                if (isFavourite) R.drawable.ic_live_favourite_heart_active else R.drawable.ic_live_favourite_heart,
            )
            // Dimming follows only whether a channel exists, not whether the action is available.
            previewHost.favoriteIcon.alpha = if (channel != null) 1f else 0.45f
            applyActionIconSize(previewHost.favoriteIcon, actionSizePx)
        }
    }

    fun updateLiveInlineSearchButton() {
        val isAvailable = canAccessLiveBrowsePreviewActions()
        // With a category selected, the label names the search scope.
        val label = if (host.selectedLiveCategory != null) {
            host.getString(
                R.string.live_search_title_scoped,
                buildLiveSearchScopeLabel(),
            )
        } else {
            host.getString(R.string.live_search_button)
        }
        val searchIsFocused = isAvailable &&
            (host.binding.liveBrowseInlineSearchButton.hasFocus() || host.isViewWithin(host.currentFocus, host.binding.liveBrowseInlineSearchButton))
        val actionSizePx = host.dpToPx(if (searchIsFocused) 44 else 22)

        host.binding.liveBrowseInlineSearchButton.isEnabled = isAvailable
        host.binding.liveBrowseInlineSearchButton.isFocusable = isAvailable
        host.binding.liveBrowseInlineSearchText.text = label
        host.binding.liveBrowseInlineSearchText.visibility = if (searchIsFocused) View.VISIBLE else View.GONE
        applyActionIconSize(host.binding.liveBrowseInlineSearchIcon, actionSizePx)
    }

    fun updateLiveSortButton() {
        host.binding.liveBrowseSortButton.visibility = View.GONE
        host.binding.liveBrowseSortButton.isEnabled = false
        host.binding.liveBrowseSortButton.isFocusable = false
        host.binding.liveBrowseSortButton.isFocusableInTouchMode = false
        host.binding.liveBrowseSortText.visibility = View.GONE
    }

    private fun applyActionIconSize(icon: View, sizePx: Int) {
        // The icon must already have layout params, or this throws.
        val layoutParams = icon.layoutParams
        // Returns early when the size is unchanged, because reassigning layoutParams requests a
        // new layout.
        if (layoutParams.width == sizePx && layoutParams.height == sizePx) return
        layoutParams.width = sizePx
        layoutParams.height = sizePx
        icon.layoutParams = layoutParams
    }

    fun focusLiveFavouriteAction(): Boolean {
        val channel = host.selectedLiveChannel ?: return false
        // In the categories destination the favourite can only take focus once browse actions are
        // armed.
        if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES && !canAccessLiveBrowsePreviewActions()) {
            return false
        }
        val button = activeLivePreviewHost().favoriteButton
        // Returning false lets the caller move focus somewhere else.
        if (!button.isEnabled || channel.id.isBlank()) return false
        button.requestFocus()
        return true
    }

    fun focusLiveSortAction(): Boolean {
        if (!canAccessLiveBrowsePreviewActions()) return false
        val sortButton = host.binding.liveBrowseSortButton
        if (!sortButton.isEnabled || sortButton.visibility != View.VISIBLE) return false
        sortButton.requestFocus()
        return true
    }

    fun isLiveFavouriteActionFocused(destination: NavDestination = host.currentDestination): Boolean {
        // This relies on livePreviewHosts() order: the last host belongs to the categories browse
        // and the first to the channels screen. An empty list throws.
        val previewHost = if (destination == NavDestination.LIVE_TV_CATEGORIES) {
            livePreviewHosts().last()
        } else {
            livePreviewHosts().first()
        }
        return host.isViewWithin(host.currentFocus, previewHost.favoriteButton)
    }

    fun restoreExpandedLiveBrowsePanelsIfNeeded(): Boolean {
        if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return false
        if (!host.liveBrowsePanelsCollapsed) return false
        setLiveBrowsePanelsCollapsed(collapsed = false, animated = true)
        return true
    }

    fun setLiveBrowsePanelsCollapsed(collapsed: Boolean, animated: Boolean) {
        // Any running panel animation is cancelled first so it cannot overwrite the weights
        // applied below.
        host.liveBrowsePanelAnimator?.cancel()
        host.liveBrowsePanelAnimator = null
        host.liveBrowsePanelsCollapsed = collapsed
        // These weights sum to 10, giving the categories, channels and preview panels 25%, 30% and
        // 45% of the row.
        val categoryWeight = 2.5f
        val channelWeight = 3.0f
        val previewWeight = 4.5f
        applyLiveBrowsePanelWeights(categoryWeight, channelWeight, previewWeight)
    }

    private fun applyLiveBrowsePanelWeights(categoryWeight: Float, channelWeight: Float, previewWeight: Float) {
        val orientation = host.resources.configuration.orientation

        updatePanelWeight(host.binding.liveCategoriesPanel, categoryWeight)
        updatePanelWeight(host.binding.liveEmbeddedChannelsPanel, channelWeight)
        updatePanelWeight(host.binding.liveBrowsePreviewPanel, previewWeight)
    }

}
