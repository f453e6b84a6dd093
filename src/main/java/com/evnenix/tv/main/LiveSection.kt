package com.evnenix.tv.main

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel

internal class LiveSection(private val host: MainActivity) {
    private var livePreviewWatchdog: Runnable? = null
    private var livePreviewResolvedAtMs = 0L
    private var livePreviewChosenAtMs = 0L
    // Restarts the preview when a visible preview host is still showing its loading spinner.
    private val previewLoadingGuard = Runnable {
        val stillLoading = livePreviewHosts().any { h ->
            h.overlay.visibility == View.VISIBLE && h.loading.visibility == View.VISIBLE
        }
        val channel = host.selectedLiveChannel
        // Nothing is restarted if no spinner is showing, no channel is selected, the screen does
        // not host a preview, or the browse layout is full.
        if (!stillLoading || channel == null || !isLivePreviewDestination() || host.browseLayoutFull) return@Runnable
        // Restarts happen only while the activity is resumed, so a paused or stopped screen never
        // starts playback.
        if (!host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@Runnable
        val livePlayer = host.livePreviewPlayer
        // A player in STATE_READY is already playing, so a spinner that is still visible does not
        // trigger a restart.
        if (livePlayer != null && livePlayer.playbackState == Player.STATE_READY) return@Runnable
        // An expired subscription stops the preview rather than retrying it.
        if (stopPreviewIfSubscriptionExpired(channel, "loading_guard")) return@Runnable
        AppLogging.w("EvneNix", "live_preview_loading_guard channelId=${channel.id} title=${channel.title}; starting again")
        // The cached stream is dropped first so the rescheduled preview resolves the channel again
        // instead of reusing the one that stalled.
        clearCachedLiveStream(channel.id, "preview_loading_guard")
        scheduleLivePreview(channel)
    }
    private var livePreviewLastPositionMs = -1L
    private val deadLinkChannelIds = HashSet<String>()
    private val liveCategoryFetchCache = HashMap<String, List<LiveChannel>>()
    private var channelIndex: Map<String, LiveChannel> = emptyMap()
    private var channelIndexSource: List<LiveChannel>? = null
    private var previewListeners: Pair<Player.Listener, AnalyticsListener>? = null
    /**
     * Volatile so a write on one thread is seen by reads on another.
     */
    @Volatile private var liveCategoryFetching: Boolean = false
    @Volatile private var previewLoading: Boolean = false
    @Volatile private var previewSuspendedForIdle: Boolean = false
    private var pendingLiveCategoryId: String? = null
    private var pendingLiveCategorySince: Long = 0L
    private var browseCastWatchSeq: Int = 0

    /**
     * && binds tighter than ||, so wantsHomePreview() only gates HOME; both live destinations
     * always qualify.
     */
    fun isLivePreviewDestination(destination: NavDestination = host.currentDestination): Boolean =
        destination == NavDestination.LIVE_TV_CATEGORIES ||
            destination == NavDestination.LIVE_CHANNELS ||
            destination == NavDestination.HOME && host.tvShellLayout.wantsHomePreview()

    fun shouldResumeLivePreview(destination: NavDestination = host.currentDestination): Boolean =
        isLivePreviewDestination(destination) &&
            host.selectedLiveChannel != null &&
            (destination != NavDestination.LIVE_TV_CATEGORIES || host.displayedLiveChannels.isNotEmpty())

    fun livePreviewHosts(): List<LivePreviewHost> {
        val binding = host.binding
        // Order matters: the first entry is the channel-screen preview and the last is the
        // embedded browse preview, which activeLivePreviewHost relies on.
        return listOf(
            LivePreviewHost(
                binding.livePreviewPlayerView,
                binding.livePreviewOverlay,
                binding.livePreviewLoading,
                binding.livePreviewStatusText,
                binding.livePreviewTitleText,
                binding.livePreviewMetaText,
                binding.liveFavouriteButton,
                binding.liveFavouriteIcon,
                binding.liveFavouriteText,
            ),
            LivePreviewHost(
                binding.liveBrowsePreviewPlayerView,
                binding.liveBrowsePreviewOverlay,
                binding.liveBrowsePreviewLoading,
                binding.liveBrowsePreviewStatusText,
                binding.liveBrowsePreviewTitleText,
                binding.liveBrowsePreviewMetaText,
                binding.liveBrowseFavouriteButton,
                binding.liveBrowseFavouriteIcon,
                binding.liveBrowseFavouriteText,
            ),
        )
    }

    /**
     * LIVE_TV_CATEGORIES uses the embedded browse host; every other destination uses the
     * channel-screen host.
     */
    private fun activeLivePreviewHost(): LivePreviewHost =
        if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES) {
            livePreviewHosts().last()
        } else {
            livePreviewHosts().first()
        }

    fun resetLiveState() {
        clearLiveCategoryFetchCache()
        host.portalLiveCategories = emptyList()
        host.categories = emptyList()
        host.allChannels = emptyList()
        host.displayedLiveChannels = emptyList()
        host.favoriteLiveChannelIds = emptySet()
        host.selectedLiveCategory = null
        host.selectedLiveChannel = null
        host.pendingHomeLiveReturnContext = null
        host.stagePendingHomeLiveReturnShellOnPause = false
        host.activeLiveSearchQuery = ""
        host.liveCategoryReturnIdAfterSearch = null
        host.suppressNextLiveChannelPreviewFocusId = ""
        host.liveChannelSortMode = BrowseSortMode.DEFAULT
        host.liveBrowsePreviewActionsArmed = false
        host.liveStreamCacheByChannelId.clear()
        host.categoryAdapter.submitItems(emptyList())
        host.livePortraitLayout.refreshVividChips()
        host.channelAdapter.submitItems(emptyList())
        resetEmbeddedLiveBrowseState()
        cancelLivePreviewRequests()
        releaseLivePreviewPlayer()
        clearLivePreviewSelection(host.getString(R.string.live_preview_placeholder))
        val binding = host.binding
        binding.categoriesEmptyText.visibility = View.VISIBLE
        binding.categoriesCountText.text = host.getString(R.string.channels_position_count, 0, 0)
        binding.channelsEmptyText.visibility = View.VISIBLE
        binding.channelsHeader.text = host.getString(R.string.channels_title)
        binding.liveChannelCountText.text = host.getString(R.string.channels_position_count, 0, 0)
        binding.liveEmbeddedChannelCountText.text = host.getString(R.string.channels_position_count, 0, 0)
        updateLiveBrowseHeader()
        updateLiveHistoryHint()
        host.refreshSetupPageDetails()
    }

    fun resetEmbeddedLiveBrowseState() {
        // Before the embedded browse adapter is initialized this reset does nothing.
        if (!host.isLiveBrowseChannelAdapterInitialized()) return
        setLiveBrowsePreviewActionsArmed(false)
        setLiveBrowsePanelsCollapsed(collapsed = false, animated = false)
        host.liveBrowseChannelAdapter.selectionHighlightEnabled = false
        host.liveBrowseChannelAdapter.submitItems(emptyList())
        val binding = host.binding
        binding.liveEmbeddedChannelsHeader.text = host.getString(R.string.channels_title)
        binding.liveEmbeddedChannelsEmptyText.text = host.getString(R.string.live_browse_select_category)
        binding.liveEmbeddedChannelsEmptyText.visibility = View.VISIBLE
        binding.categoriesCountText.text = host.getString(R.string.channels_position_count, 0, 0)
        binding.liveEmbeddedChannelCountText.text = host.getString(R.string.channels_position_count, 0, 0)
    }

    fun filteredLivePortalCategories(source: List<LiveCategory> = host.portalLiveCategories): List<LiveCategory> =
        source.mapNotNull { category ->
            if (category.isGroup) {
                // Filtering recurses into groups, and a group with no visible children is dropped
                // entirely.
                val children = filteredLivePortalCategories(category.children)
                if (children.isEmpty()) null else category.copy(
                    channelCount = category.channelCount.takeIf { it > 0 } ?: children.sumOf { child -> child.channelCount },
                    childCount = children.size,
                    children = children,
                )
            } else if (category.id in host.hiddenLiveCategoryIds) {
                null
            } else {
                category
            }
        }

    private fun buildLiveCategoriesForDisplay(): List<LiveCategory> {
        val historyCount = historyChannelsForCurrentPortal().size
        val favoriteCount = favoriteChannelsForCurrentPortal().size
        val visibleGroups = filteredLivePortalCategories()
        val textOnlyGroupIds = visibleGroups
            .filter { it.isGroup }
            .map { it.id }
            .toSet()
        // A stale expanded id, one whose group is hidden or gone, is cleared so no row shows as
        // expanded.
        if (
            host.expandedLiveCategoryGroupId.isNotBlank() &&
            host.expandedLiveCategoryGroupId !in textOnlyGroupIds
        ) {
            host.expandedLiveCategoryGroupId = ""
        }
        // An expanded group is followed directly by its children, each with its title shortened.
        val portalRows = buildList {
            visibleGroups.forEach { category ->
            val expanded = category.id == host.expandedLiveCategoryGroupId
            add(buildDisplayedLiveCategory(category, isExpanded = expanded))
            if (expanded) {
                addAll(category.children.map { buildDisplayedLiveCategory(it) })
            }
            }
        }
        // Favourites, history and "all" always lead the list, even when their counts are zero.
        return listOf(
            LiveCategory("__favorites__", host.getString(R.string.favourite_category_title), favoriteCount),
            LiveCategory("__history__", host.getString(R.string.history_category_title), historyCount),
            LiveCategory("all", host.getString(R.string.live_all_category_title), allChannelsForListing().size),
        ) + portalRows
    }

    private fun buildDisplayedLiveCategory(category: LiveCategory, isExpanded: Boolean = category.isExpanded): LiveCategory {
        val title =
            if (category.isChild) {
                LiveBrowseFormatting.stripParentTitleFromLiveCategory(category.title, category.parentGroupTitle)
            } else {
                category.title
            }
        return category.copy(title = title, isExpanded = isExpanded)
    }

    private companion object {
        const val LIVE_PREVIEW_DELAY_MS = 400L

        const val LIVE_PREVIEW_TOUCH_DELAY_MS = 0L

        const val LIVE_PREVIEW_START_TIMEOUT_MS = 8_000L

        const val LIVE_PREVIEW_STALL_TIMEOUT_MS = 12_000L

        const val LIVE_PREVIEW_RESOLVE_TIMEOUT_MS = 15_000L

        /**
         * Connect and read timeouts are Int milliseconds, unlike the Long delays above.
         */
        const val LIVE_PREVIEW_CONNECT_TIMEOUT_MS = 5_000

        const val LIVE_PREVIEW_READ_TIMEOUT_MS = 6_000

        const val LIVE_PREVIEW_SOURCE_RETRIES = 1

        const val LIVE_PREVIEW_MAX_RETRIES = 2

        const val LIVE_PREVIEW_RETRY_DELAY_MS = 1_500L

        const val LIVE_STREAM_CACHE_TTL_MS = 20_000L

        const val PREVIEW_LOADING_GUARD_MS = 30_000L

        const val IDLE_ICON_ALPHA = 0.45f

        const val ACTION_ICON_IDLE_DP = 22

        const val ACTION_ICON_FOCUSED_DP = 44

        /**
         * 5 minutes, i.e. 300,000 ms.
         */
        const val EPG_CACHE_TTL_MS = 5 * 60 * 1000L

        const val EPG_CACHE_LIMIT = 128

        const val HEADER_USER_AGENT = "User-Agent"

        const val HOME_QUICK_ACCESS_LIMIT = 9

        /**
         * Matched as string prefixes; the localhost entries include a trailing slash, the numeric
         * ones do not.
         */
        val LOOPBACK_PREFIXES = listOf(
            "http://localhost/",
            "https://localhost/",
            "http://127.0.0.1",
            "https://127.0.0.1",
            "http://[::1]",
            "https://[::1]",
        )

    }
}
