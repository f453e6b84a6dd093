package com.evnenix.tv.main

import android.os.SystemClock
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens live categories, fetches and caches their channels, and shows locked or empty states in
 * both the full and embedded channel lists.
 */
internal class LiveSection(
    private val host: MainActivity,
) {
    /** Channels fetched per category id. */
    private val liveCategoryFetchCache = java.util.HashMap<String, List<LiveChannel>>()

    /**
     * Volatile so reads from other threads see the current fetch state. Only this class sets it.
     */
    @Volatile var liveCategoryFetching = false
        private set

    private var pendingLiveCategoryId: String? = null
    private var pendingLiveCategorySince = 0L

    fun openLiveCategory(
        category: LiveCategory,
        requestFocus: Boolean,
        promptForUnlock: Boolean = false,
        quickFirst: Boolean = true,
    ) {
        // Groups toggle and return before any pending category is recorded.
        if (category.isGroup) {
            toggleLiveCategoryGroup(category)
            return
        }
        // Read before launching, so the coroutine uses the destination as it was at call time.
        val embedded = host.currentDestination == NavDestination.LIVE_TV_CATEGORIES
        // The pending id is set before the lock check. The locked path clears it again.
        pendingLiveCategoryId = category.id
        pendingLiveCategorySince = SystemClock.uptimeMillis()

        // When promptForUnlock is true, this inline locked state is skipped and the open proceeds
        // in the coroutine.
        if (!promptForUnlock && host.liveParentalGate.isLiveCategoryProtected(category) &&
            !host.liveParentalGate.isLiveCategoryUnlocked(category)
        ) {
            if (embedded) showLockedEmbeddedLiveCategoryState(category)
            else showLockedLiveCategoryState(category)
            pendingLiveCategoryId = null
            return
        }

        host.lifecycleScope.launch {
            openLiveCategoryInScope(promptForUnlock, category, quickFirst, embedded, requestFocus)
        }
    }

    private fun quickChannelsFor(category: LiveCategory): List<LiveChannel>? = when {
        category.isGroup -> null
        category.id == "all" -> null
        ParentalControl.isSyntheticLiveCategoryId(category.id) -> null
        // Once a category has a cached fetch, this returns null and no quick local list is
        // offered.
        liveCategoryFetchCache.containsKey(category.id) -> null
        // An empty local list becomes null, so an empty result is never shown as a quick first
        // answer.
        host.currentClient != null -> resolveChannelsForCategory(category).ifEmpty { null }
        else -> null
    }

    /** Drops cached per-category fetches. */
    fun clearLiveCategoryFetchCache() {
        liveCategoryFetchCache.clear()
    }

    /** Fetches a category's channels through the portal client, falling back to [resolveChannelsForCategory]. */
    internal suspend fun resolveChannelsForCategoryWithFallback(
        category: LiveCategory,
    ): List<LiveChannel> {
        if (category.isGroup || category.id == "all" ||
            ParentalControl.isSyntheticLiveCategoryId(category.id)
        ) {
            return resolveChannelsForCategory(category)
        }
        val client = host.currentClient
            ?: return resolveChannelsForCategory(category)
        liveCategoryFetchCache[category.id]?.let { return it }
        liveCategoryFetching = true
        // The flag is cleared in finally, so a throwing fetch still resets it. The exception
        // reaches the caller and nothing is cached.
        val fetched = try {
            withContext(Dispatchers.IO) {
                fetchLiveCategoryChannels(client, category)
            }
        } finally {
            liveCategoryFetching = false
        }
        // An empty fetch is neither cached nor merged, so the next call asks the client again.
        if (fetched.isEmpty()) return resolveChannelsForCategory(category)
        // Merges before caching so that host.allChannels holds the fetched channels whenever a
        // cached list is returned.
        mergeResolvedLiveChannels(fetched)
        liveCategoryFetchCache[category.id] = fetched
        return fetched
    }

    private fun mergeResolvedLiveChannels(channels: List<LiveChannel>) {
        if (channels.isEmpty()) return
        val byId = LinkedHashMap<String, LiveChannel>()
        host.allChannels.forEach { byId[it.id] = it }
        // Fetched channels replace existing entries with the same id. The re-sort sets the final
        // order.
        channels.forEach { byId[it.id] = it }
        host.allChannels = byId.values.sortedWith(liveChannelThenComparator(liveChannelBaseComparator()))
    }

    private fun applyLiveCategorySelection(
        category: LiveCategory,
        keepChannelFocus: Boolean,
        channels: List<LiveChannel> = resolveChannelsForCategory(category),
        preferredChannelId: String = host.selectedLiveChannel?.id.orEmpty(),
    ) {
        host.activeLiveSearchQuery = ""
        host.liveCategoryReturnIdAfterSearch = null
        focusLiveCategory(category)
        val sorted = applyLiveChannelSort(channels)
        host.displayedLiveChannels = sorted
        host.channelAdapter.submitItems(sorted)

        val binding = host.binding
        binding.channelsHeader.text = category.title
        binding.channelsEmptyText.text = emptyLiveChannelsMessage(category)
        binding.channelsEmptyText.visibility = if (sorted.isEmpty()) View.VISIBLE else View.GONE

        if (sorted.isNotEmpty()) {
            // Keeps the previous channel selected without starting a preview. Otherwise the
            // selection is cleared with "".
            sorted.firstOrNull { it.id == preferredChannelId }?.let { focusLiveChannel(it, schedulePreview = false) }
                ?: updateLiveChannelSelection("")
        } else {
            // The empty-list message doubles as the preview placeholder text.
            clearLivePreviewSelection(host.binding.channelsEmptyText.text.toString())
        }
        updateLiveChannelCounter()
        host.selectNavDestination(NavDestination.LIVE_CHANNELS)
        updateLiveHistoryHint()
        if (keepChannelFocus && sorted.isNotEmpty()) {
            requestFocusOnSelectedLiveChannel()
        }
    }

    /** Shows a category's channels in the embedded Live browse list. */
    fun applyEmbeddedLiveCategorySelection(
        category: LiveCategory,
        /** When true, moves focus into the channel list. */
        requestFocus: Boolean,
        channels: List<LiveChannel> = resolveChannelsForCategory(category),
        preferredChannelId: String = host.selectedLiveChannel?.id.orEmpty(),
    ) {
        host.activeLiveSearchQuery = ""
        host.liveCategoryReturnIdAfterSearch = null
        focusLiveCategory(category)
        val sorted = applyLiveChannelSort(channels)
        host.displayedLiveChannels = sorted
        // Preview actions stay disarmed unless focus moves into a non-empty list below.
        setLiveBrowsePreviewActionsArmed(false)
        host.liveBrowseChannelAdapter.submitItems(sorted)

        val binding = host.binding
        binding.liveEmbeddedChannelsHeader.text = host.getString(R.string.channels_title)
        binding.liveEmbeddedChannelsEmptyText.text = emptyLiveChannelsMessage(category)
        binding.liveEmbeddedChannelsEmptyText.visibility =
            if (sorted.isEmpty()) View.VISIBLE else View.GONE
        host.livePortraitLayout.showChannels(category.title, sorted.size)

        if (sorted.isNotEmpty()) {
            setLiveBrowsePanelsCollapsed(collapsed = true, animated = true)
            sorted.firstOrNull { it.id == preferredChannelId }
                ?.let { focusLiveChannel(it, schedulePreview = false) }
                ?: updateLiveChannelSelection("")
        } else {
            setLiveBrowsePanelsCollapsed(collapsed = false, animated = true)
            clearLivePreviewSelection(host.binding.liveEmbeddedChannelsEmptyText.text.toString())
        }
        updateLiveChannelCounter()
        updateLiveHistoryHint()

        if (requestFocus && sorted.isNotEmpty()) {
            setLiveBrowsePreviewActionsArmed(true)
            host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
            val wantId = host.selectedLiveChannel?.id
            // With no selected channel, wantId is null, matches no id, and focus goes to the first
            // channel.
            if (sorted.any { it.id == wantId }) {
                requestFocusOnSelectedEmbeddedLiveChannel()
            } else {
                focusFirstEmbeddedLiveChannel()
            }
        }
    }

    private fun emptyLiveChannelsMessage(category: LiveCategory) = when (category.id) {
        "__history__" -> host.getString(R.string.empty_history_channels)
        "__favorites__" -> host.getString(R.string.empty_favourite_channels)
        else -> host.getString(R.string.empty_channels)
    }

    private fun showLockedLiveCategoryState(category: LiveCategory) {
        focusLiveCategory(category)
        host.activeLiveSearchQuery = ""
        host.liveCategoryReturnIdAfterSearch = null
        host.displayedLiveChannels = emptyList()
        host.channelAdapter.submitItems(emptyList())
        val binding = host.binding
        binding.channelsHeader.text = category.title
        binding.channelsEmptyText.text = host.getString(
            R.string.live_parental_category_locked,
            category.title,
        )
        binding.channelsEmptyText.visibility = View.VISIBLE
        clearLivePreviewSelection(host.getString(R.string.live_parental_preview_locked))
        updateLiveHistoryHint()
        host.updateStatus(host.getString(R.string.live_parental_locked_status), true)
    }

    private fun showLockedEmbeddedLiveCategoryState(category: LiveCategory) {
        focusLiveCategory(category)
        setLiveBrowsePreviewActionsArmed(false)
        setLiveBrowsePanelsCollapsed(false, animated = true)
        host.activeLiveSearchQuery = ""
        host.liveCategoryReturnIdAfterSearch = null
        host.displayedLiveChannels = emptyList()
        host.liveBrowseChannelAdapter.submitItems(emptyList())
        val binding = host.binding
        binding.liveEmbeddedChannelsHeader.text = host.getString(R.string.channels_title)
        binding.liveEmbeddedChannelsEmptyText.text = host.getString(
            R.string.live_parental_category_locked,
            category.title,
        )
        binding.liveEmbeddedChannelsEmptyText.visibility = View.VISIBLE
        clearLivePreviewSelection(host.getString(R.string.live_parental_preview_locked))
        updateLiveHistoryHint()
        host.updateStatus(host.getString(R.string.live_parental_locked_status), true)
    }

    fun stopLockedLivePreview(channel: LiveChannel) {
        showLockedLivePreviewState(channel)
    }

    private fun showLockedLivePreviewState(channel: LiveChannel) {
        cancelLivePreviewRequests()
        releaseLivePreviewPlayer()
        updateLivePreviewTitle(displayLiveChannelTitle(channel))
        updateLivePreviewMeta("")
        showLivePreviewPlaceholder(host.getString(R.string.live_parental_preview_locked))
    }

    fun focusSelectedLiveCategory() {
        setLiveBrowsePreviewActionsArmed(false)
        host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(false)
        ensureSelectedLiveCategoryVisible()
        val selectedId = host.selectedLiveCategory?.id
        val selectedGroup = host.selectedLiveCategory?.parentGroupId
        // Matches on both id and parent group, so the same id under another group is not picked.
        // Defaults to row 0 when there is no match.
        val position = host.categories.indexOfFirst {
            it.id == selectedId && it.parentGroupId == selectedGroup
        }.takeIf { it >= 0 } ?: 0
        val recycler = host.binding.categoriesRecycler
        recycler.post {
            // Scrolling or focusing during a layout pass is deferred. The whole method is posted
            // again, re-running its setup steps too.
            if (recycler.isComputingLayout) {
                recycler.post { focusSelectedLiveCategory() }
                return@post
            }
            recycler.scrollToPosition(position)
            // A second post lets scrollToPosition lay out the row before its view holder is looked
            // up.
            recycler.post {
                // If the row is still unbound, focus falls back to the recycler itself.
                recycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                    ?: recycler.requestFocus()
            }
        }
    }

    private fun maybeCenterLiveCategory(category: LiveCategory) {
        if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return
        // Matches on id only and takes the first row with that id.
        val idx = host.categories.indexOfFirst { it.id == category.id }.takeIf { it >= 0 } ?: return
        val recycler = host.binding.categoriesRecycler
        recycler.post {
            val viewHolder = recycler.findViewHolderForAdapterPosition(idx) ?: return@post
            val visibleHeight = recycler.height - recycler.paddingBottom
            val top = recycler.paddingTop
            // A recycler with no room between its paddings has nothing to centre in.
            if (visibleHeight <= top) return@post
            val viewTop = viewHolder.itemView.top
            val viewBottom = viewHolder.itemView.bottom
            // Keeps the height at least 1 so a zero-height item still gets a non-zero margin.
            val itemHeight = (viewBottom - viewTop).coerceAtLeast(1)
            val margin = itemHeight * 2
            // Skips scrolling while the item sits at least two item heights inside both edges.
            // With itemHeight 100, top must be at least paddingTop + 200.
            if (viewTop >= top + margin && viewBottom <= visibleHeight - margin) return@post
            // Scrolls so the item's top lands centred in the padded area. Example: height 1000, no
            // padding, itemHeight 100, viewTop 850 gives dy = 850 - 450 = 400.
            val dy = viewTop - (top + (visibleHeight - top - itemHeight) / 2)
            if (dy != 0) recycler.smoothScrollBy(0, dy)
        }
    }

}
