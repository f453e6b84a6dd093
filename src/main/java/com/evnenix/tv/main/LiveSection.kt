/*
 * Drives the live-TV part of the main screen. It turns the portal's categories into display rows:
 * three synthetic rows, then filtered portal categories with at most one expanded group. It fills
 * either the channels page or the embedded browse list for a chosen category, and keeps two
 * preview hosts in step with the selected channel. Selecting a channel through focusLiveChannel
 * updates both hosts and schedules a delayed preview, which resolves a stream through a 20-second
 * per-channel URL cache, builds or adopts an ExoPlayer and guards it with a stall watchdog,
 * bounded retries and a 30-second loading guard; every cancel increments
 * host.livePreviewRequestSeq so callbacks holding an older value stop. playChannel hands the
 * running preview player, or a freshly resolved URL, to the player activity, and
 * handlePlayerResult applies what comes back, while lists, selections and flags live on the host
 * activity and this class keeps only caches, the watchdog and listener references.
 */
package com.evnenix.tv.main

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.mediarouter.media.MediaRouter
import com.evnenix.tv.AppLogging
import com.evnenix.tv.CastHandoff
import com.evnenix.tv.DlnaCast
import com.evnenix.tv.CastRelayService
import com.evnenix.tv.CastSupport
import com.evnenix.tv.CategoryLabelTranslator
import com.evnenix.tv.ChannelSheetCategory
import com.evnenix.tv.FailedDecoders
import com.evnenix.tv.LivePlayerHandoff
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlaybackNetworkProfile
import com.evnenix.tv.PlayerActivityBase
import com.evnenix.tv.R
import com.evnenix.tv.UnsupportedVideo
import com.evnenix.tv.data.PortalSubscriptionNotice
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.TvShellMode
import com.evnenix.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.Locale

// The live-TV section: the live category list, channel lists, history and favourite channels,
// category browsing and group expansion. It works on the live categories, channels and group
// state that live in the main activity.

// Handles the live TV browse and preview UI: focus requests for channels, the live
// preview title and meta text, the favourite, search and sort buttons, and the
// browse panel layout.

@OptIn(UnstableApi::class)
internal class LiveSection(internal val host: MainActivity) {
    /**
     * Holds the one pending stall check posted by armLivePreviewWatchdog on host.uiHandler;
     * clearLivePreviewWatchdog removes it through this reference before a new check is armed, so
     * at most one watchdog is pending for the preview at a time.
     */
    private var livePreviewWatchdog: Runnable? = null
    // Restarts the preview when a visible preview host is still showing its loading spinner.
    private val previewLoadingGuard = Runnable {
        // The guard is posted 30 seconds after showLivePreviewPlaceholder shows a loading state.
        // It counts as stuck only when some preview host still has both its overlay and its
        // spinner visible, so any later placeholder call that hid the spinner turns it into a
        // no-op.
        val stillLoading = livePreviewHosts().any { h ->
            h.overlay.visibility == View.VISIBLE && h.loading.visibility == View.VISIBLE
        }
        val channel = host.selectedLiveChannel
        // Nothing is restarted when no channel is selected, the current destination shows no
        // preview, or the list is maximized (browseLayoutFull), because scheduleLivePreview would
        // then start a player that is not on screen.
        if (!stillLoading || channel == null || !isLivePreviewDestination() || host.browseLayoutFull) return@Runnable
        // A guard that fires while the activity is below RESUMED simply ends; it is not reposted
        // from here, so a stuck spinner is only checked again after another loading placeholder
        // posts a fresh guard.
        if (!host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@Runnable
        val livePlayer = host.livePreviewPlayer
        // A player in STATE_READY means the stream is playing and only the spinner state is
        // behind, so restarting would just interrupt working playback.
        if (livePlayer != null && livePlayer.playbackState == Player.STATE_READY) return@Runnable
        // An expired subscription replaces the preview with the notice and ends the guard, since a
        // restart would only meet the same refusal.
        if (stopPreviewIfSubscriptionExpired(channel, "loading_guard")) return@Runnable
        AppLogging.w("EvneNix", "live_preview_loading_guard channelId=${channel.id} title=${channel.title}; starting again")
        // Dropping the cached URL makes the restarted attempt resolve a fresh link instead of
        // reusing an entry that resolveLiveStreamWithCache would still hand out for up to 20
        // seconds.
        clearCachedLiveStream(channel.id, "preview_loading_guard")
        scheduleLivePreview(channel)
    }
    /**
     * Channel ids whose preview failed with HTTP 404; an id is added in the player error handler
     * and removed again once a preview of that channel reaches its first STATE_READY.
     */
    internal val deadLinkChannelIds = HashSet<String>()
    /**
     * Generation counter for watchBrowseCastHealth: each call increments it, and a running watch
     * loop continues only while the value still equals the one it took, so starting a new watch
     * ends the previous loop at its next five-second check.
     */
    internal var browseCastWatchSeq: Int = 0

    /**
     * Kotlin binds && tighter than ||, so HOME counts only together with wantsHomePreview(), while
     * the categories page (embedded preview) and the channels page always count.
     */
    fun isLivePreviewDestination(destination: NavDestination = host.currentDestination): Boolean =
        destination == NavDestination.LIVE_TV_CATEGORIES ||
            destination == NavDestination.LIVE_CHANNELS ||
            destination == NavDestination.HOME && host.tvShellLayout.wantsHomePreview()

    /**
     * On the categories page the embedded list must already hold channels, because the preview
     * there belongs to that list; on the other preview destinations a selected channel is enough.
     */
    fun shouldResumeLivePreview(destination: NavDestination = host.currentDestination): Boolean =
        isLivePreviewDestination(destination) &&
            host.selectedLiveChannel != null &&
            (destination != NavDestination.LIVE_TV_CATEGORIES || host.displayedLiveChannels.isNotEmpty())

    /**
     * Builds a new two-item list on every call: the first host is the channels-page preview, the
     * second the embedded browse preview. Title, meta, favourite and placeholder updates loop over
     * both so they stay identical, and activeLivePreviewHost, isLiveFavouriteActionFocused and
     * updateLiveFavouriteButton rely on this order.
     */
    fun livePreviewHosts(): List<LivePreviewHost> {
        val binding = host.binding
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
     * The player view is bound only to the host returned here: the embedded one on the categories
     * page, otherwise the channels-page host, which is also the one used on Home.
     */
    private fun activeLivePreviewHost(): LivePreviewHost =
        if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES) {
            livePreviewHosts().last()
        } else {
            livePreviewHosts().first()
        }

    /**
     * Returns the section to an empty state: every host-side live list, selection, search, sort
     * and return field is cleared before the adapters receive empty lists. Pending preview work is
     * cancelled before the player is released so a queued start runnable cannot build a new player
     * afterwards, and the counters show a zero position out of zero channels.
     */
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
        // Clearing the resolved-URL cache means a later preview resolves again instead of reusing
        // a link resolved before the reset.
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

    /**
     * Resets the embedded browse list, its header, empty text, counters and panel layout. It
     * returns at once while the embedded channel adapter is not yet initialized, because every
     * later step goes through that adapter.
     */
    fun resetEmbeddedLiveBrowseState() {
        if (!host.isLiveBrowseChannelAdapterInitialized()) return
        setLiveBrowsePreviewActionsArmed(false)
        // Panels are expanded without animation so the reset layout is in place immediately.
        setLiveBrowsePanelsCollapsed(collapsed = false, animated = false)
        host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(false)
        host.liveBrowseChannelAdapter.submitItems(emptyList())
        val binding = host.binding
        binding.liveEmbeddedChannelsHeader.text = host.getString(R.string.channels_title)
        binding.liveEmbeddedChannelsEmptyText.text = host.getString(R.string.live_browse_select_category)
        binding.liveEmbeddedChannelsEmptyText.visibility = View.VISIBLE
        binding.categoriesCountText.text = host.getString(R.string.channels_position_count, 0, 0)
        binding.liveEmbeddedChannelCountText.text = host.getString(R.string.channels_position_count, 0, 0)
    }

    /**
     * Filters the portal tree recursively: a leaf is dropped when its id is in
     * hiddenLiveCategoryIds, and a group survives only when at least one child survives, as a copy
     * whose childCount and children reflect the visible children. The group's own id is not
     * checked against the hidden set.
     */
    fun filteredLivePortalCategories(source: List<LiveCategory> = host.portalLiveCategories): List<LiveCategory> =
        source.mapNotNull { category ->
            if (category.isGroup) {
                val children = filteredLivePortalCategories(category.children)
                // A group keeps its own positive channelCount; otherwise the count is summed from
                // the visible children. Example: a group with count 0 and children A (10) and B
                // (5, hidden) becomes count 10 with childCount 1; with its own count 40 it stays
                // 40 although B is hidden.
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

    /**
     * Display rows are always the three synthetic rows (favourites, history, all, with current
     * counts) followed by the visible top-level portal categories, where only the single group
     * whose id equals expandedLiveCategoryGroupId is followed by its child rows.
     */
    private fun buildLiveCategoriesForDisplay(): List<LiveCategory> {
        val historyCount = historyChannelsForCurrentPortal().size
        val favoriteCount = favoriteChannelsForCurrentPortal().size
        val visibleGroups = filteredLivePortalCategories()
        val textOnlyGroupIds = visibleGroups
            .filter { it.isGroup }
            .map { it.id }
            .toSet()
        // An expanded id that no longer names a visible group is cleared, so a group hidden or
        // removed since it was expanded does not come back expanded later.
        if (
            host.expandedLiveCategoryGroupId.isNotBlank() &&
            host.expandedLiveCategoryGroupId !in textOnlyGroupIds
        ) {
            host.expandedLiveCategoryGroupId = ""
        }
        val portalRows = buildList {
            visibleGroups.forEach { category ->
            val expanded = category.id == host.expandedLiveCategoryGroupId
            add(buildDisplayedLiveCategory(category, isExpanded = expanded))
            if (expanded) {
                // Child rows go through buildDisplayedLiveCategory without an explicit flag, so
                // they keep their own isExpanded and get the parent title stripped.
                addAll(category.children.map { buildDisplayedLiveCategory(it) })
            }
            }
        }
        // The ids "__favorites__", "__history__" and "all" are the synthetic ids that
        // findLiveCategoryById, resolveChannelsForCategory, quickChannelsFor,
        // cinemaSheetCategories and emptyLiveChannelsMessage match on; renaming one here means
        // changing those matches too.
        return listOf(
            LiveCategory("__favorites__", host.getString(R.string.favourite_category_title), favoriteCount),
            LiveCategory("__history__", host.getString(R.string.history_category_title), historyCount),
            LiveCategory("all", host.getString(R.string.live_all_category_title), allChannelsForListing().size),
        ) + portalRows
    }

    /**
     * Child titles lose their parent group's title through LiveBrowseFormatting, so a child listed
     * under its expanded group does not repeat the group name; the isExpanded argument overrides
     * the stored flag for top-level rows.
     */
    private fun buildDisplayedLiveCategory(category: LiveCategory, isExpanded: Boolean = category.isExpanded): LiveCategory {
        val title =
            if (category.isChild) {
                LiveBrowseFormatting.stripParentTitleFromLiveCategory(category.title, category.parentGroupTitle)
            } else {
                category.title
            }
        return category.copy(title = title, isExpanded = isExpanded)
    }

    /**
     * Rebuilds host.categories and pushes the rows to the adapter; the selected id is applied
     * again after the submit so the highlight survives the new list.
     */
    fun refreshLiveCategories(refreshHomeHistory: Boolean = true) {
        host.categories = buildLiveCategoriesForDisplay()
        AppLogging.i("EvneNix", "live_categories_refreshed count=${host.categories.size} head=${host.categories.take(4).joinToString { "${it.id}:${it.channelCount}" }} titles=${host.categories.take(100).joinToString(" | ") { "${if (it.isGroup) "[${it.title}]" else it.title}${if (it.isProtected) "*" else ""}" }}")
        host.categoryAdapter.submitItems(host.categories)
        host.livePortraitLayout.refreshVividChips()
        host.categoryAdapter.setSelectedId(host.selectedLiveCategory?.id.orEmpty())
        // The synthetic rows are always present, so the empty text depends on whether any channels
        // or portal categories were loaded rather than on the row count.
        host.binding.categoriesEmptyText.visibility = if (host.allChannels.isEmpty() && host.portalLiveCategories.isEmpty()) View.VISIBLE else View.GONE
        updateLiveBrowseHeader()
        updateLiveChannelCounter()
        // Setup page details are refreshed right away only while the server page is shown; on any
        // other destination they are marked dirty for a later refresh.
        if (host.currentDestination == NavDestination.SERVER) {
            host.refreshSetupPageDetails()
        } else {
            host.setupPageDetailsDirty = true
        }
        // Callers refreshing after a change that does not affect history pass false to skip
        // rebuilding the home history sections.
        if (refreshHomeHistory) host.refreshHomeHistorySections()
    }

    /**
     * Looks up a category in this order: displayed rows, visible top-level portal categories,
     * children of visible groups (which also finds children of collapsed groups absent from the
     * rows), and finally a synthetic row built on the spot. A blank id, or an id that is hidden or
     * unknown, gives null.
     */
    fun findLiveCategoryById(categoryId: String): LiveCategory? {
        if (categoryId.isBlank()) return null
        host.categories.firstOrNull { it.id == categoryId }?.let { return it }
        val portalCategories = filteredLivePortalCategories()
        return portalCategories.firstOrNull { it.id == categoryId }
            ?: portalCategories.firstNotNullOfOrNull { group -> group.children.firstOrNull { it.id == categoryId } }
            ?: when (categoryId) {
                "__favorites__" -> LiveCategory("__favorites__", host.getString(R.string.favourite_category_title), favoriteChannelsForCurrentPortal().size)
                "__history__" -> LiveCategory("__history__", host.getString(R.string.history_category_title), historyChannelsForCurrentPortal().size)
                "all" -> LiveCategory("all", host.getString(R.string.live_all_category_title), allChannelsForListing().size)
                else -> null
            }
    }

    /**
     * Portal categories are resolved from the already loaded host.allChannels with
     * matchesCategory; this never consults liveCategoryFetchCache or the network, which is what
     * resolveChannelsForCategoryWithFallback adds on top.
     */
    fun resolveChannelsForCategory(category: LiveCategory): List<LiveChannel> {
        return when (category.id) {
            "__favorites__" -> favoriteChannelsForCurrentPortal()
            "__history__" -> historyChannelsForCurrentPortal()
            "all" -> allChannelsForListing()
            else -> host.allChannels.filter { it.matchesCategory(category.id) }
        }
    }

    /**
     * History ids are stored per portal URL and kept in stored order; ids whose channel is not in
     * the loaded list are dropped, and channels hidden by shouldHideLiveChannelFromHomeHistory are
     * removed.
     */
    fun historyChannelsForCurrentPortal(): List<LiveChannel> {
        val ids = host.liveTvStateStorage.loadHistoryChannelIds(currentPortalUrl())
        if (ids.isEmpty() || host.allChannels.isEmpty()) return emptyList()
        val map = channelsById()
        return ids.mapNotNull(map::get).filterNot(::shouldHideLiveChannelFromHomeHistory)
    }

    /**
     * Id index over host.allChannels, kept together with the list instance it was built from;
     * channelsById compares instances, not contents.
     */
    private var channelIndex: Map<String, LiveChannel> = emptyMap()
    private var channelIndexSource: List<LiveChannel>? = null

    // Rebuilds the id index only when the channel list instance has changed.
    private fun channelsById(): Map<String, LiveChannel> {
        val source = host.allChannels
        // The identity check relies on host.allChannels being replaced rather than edited, as
        // mergeResolvedLiveChannels does; changing the same list in place would leave the index
        // stale.
        if (source !== channelIndexSource) {
            channelIndex = source.associateBy { it.id }
            channelIndexSource = source
        }
        return channelIndex
    }

    /**
     * Builds the category sheet only in the CINEMA shell mode, otherwise an empty list. Favourites
     * and history appear only when they hold channels right now, "all" always appears, protected
     * categories and children are skipped, and a leaf with channelCount 0 is left out. Each entry
     * carries a lambda, so its channels are read from host.allChannels when the sheet asks, not
     * when this list is built.
     */
    fun cinemaSheetCategories(): List<ChannelSheetCategory> {
        if (host.tvShellLayout.mode() != TvShellMode.CINEMA) return emptyList()
        fun sheetCategory(id: String, title: String, channels: () -> List<LiveChannel>): ChannelSheetCategory =
            ChannelSheetCategory(id, title, channels)
        val out = ArrayList<ChannelSheetCategory>()
        if (favoriteChannelsForCurrentPortal().isNotEmpty()) {
            out.add(sheetCategory("__favorites__", host.getString(R.string.favourite_category_title)) { favoriteChannelsForCurrentPortal() })
        }
        out.add(sheetCategory("all", host.getString(R.string.live_all_category_title)) { allChannelsForListing() })
        if (historyChannelsForCurrentPortal().isNotEmpty()) {
            out.add(sheetCategory("__history__", host.getString(R.string.history_category_title)) { historyChannelsForCurrentPortal() })
        }
        for (c in filteredLivePortalCategories()) {
            if (host.liveParentalGate.isLiveCategoryProtected(c)) continue
            if (c.isGroup) {
                val children = c.children
                    .filterNot { host.liveParentalGate.isLiveCategoryProtected(it) }
                    .map { child -> ChannelSheetCategory(child.id, LiveBrowseFormatting.stripParentTitleFromLiveCategory(child.title, c.title), { host.allChannels.filter { it.matchesCategory(child.id) } }) }
                if (children.isNotEmpty()) {
                    val childIds = children.map { it.id }.toSet()
                    // A group entry lists every channel matching any of its visible, unprotected
                    // child ids and carries the child entries as its sub-list; a group whose
                    // children are all protected is omitted.
                    out.add(ChannelSheetCategory(c.id, c.title, { host.allChannels.filter { chan -> childIds.any { chan.matchesCategory(it) } } }, children))
                }
            } else if (c.channelCount != 0) {
                out.add(sheetCategory(c.id, c.title) { resolveChannelsForCategory(c) })
            }
        }
        return out
    }

    /**
     * The all-channels list as shown to the user: host.allChannels minus whatever the parental
     * gate withholds.
     */
    fun allChannelsForListing(): List<LiveChannel> = host.liveParentalGate.ungatedChannels(host.allChannels)

    /**
     * Home quick access is the first nine history channels in stored history order.
     */
    fun homeTvQuickAccessChannelsForCurrentPortal(): List<LiveChannel> = historyChannelsForCurrentPortal().take(9)

    /**
     * A history channel is hidden when the channel itself is protected or when the category the
     * parental gate assigns it to is protected.
     */
    fun shouldHideLiveChannelFromHomeHistory(channel: LiveChannel): Boolean {
        return host.liveParentalGate.resolveLiveScopeCategoryForChannel(channel, null)
            ?.takeIf(host.liveParentalGate::isLiveCategoryProtected) != null || channel.isProtected
    }

    /**
     * Favourites follow the order of host.allChannels, not the order in which ids were added; ids
     * with no loaded channel simply produce no row.
     */
    fun favoriteChannelsForCurrentPortal(): List<LiveChannel> {
        if (host.favoriteLiveChannelIds.isEmpty() || host.allChannels.isEmpty()) return emptyList()
        return host.allChannels.filter { it.id in host.favoriteLiveChannelIds }
    }

    /**
     * Expanding a group replaces any other expanded group, since only one id is stored; activating
     * the expanded group again collapses it. The selection is read back through
     * findLiveCategoryById so it holds the filtered copy with current counts, then the rows are
     * rebuilt and focus returns to the group row.
     */
    private fun toggleLiveCategoryGroup(category: LiveCategory) {
        val expandedId = if (host.expandedLiveCategoryGroupId == category.id) "" else category.id
        host.expandedLiveCategoryGroupId = expandedId
        host.selectedLiveCategory = findLiveCategoryById(category.id)
        host.livePortraitLayout.refreshVividChips()
        refreshLiveCategories(refreshHomeHistory = false)
        focusSelectedLiveCategory()
        val msg = host.getString(if (expandedId.isBlank()) R.string.status_live_group_collapsed else R.string.status_live_group_expanded, category.title)
        host.updateStatus(msg)
    }

    /**
     * Collapses the expanded group and selects it; returns false without changes when nothing is
     * expanded or the expanded group is no longer visible, and true after collapsing.
     */
    fun restoreExpandedLiveCategoryRootView(): Boolean {
        if (host.expandedLiveCategoryGroupId.isBlank()) return false
        val category = filteredLivePortalCategories().firstOrNull { it.id == host.expandedLiveCategoryGroupId } ?: return false
        host.expandedLiveCategoryGroupId = ""
        host.selectedLiveCategory = category
        host.livePortraitLayout.refreshVividChips()
        refreshLiveCategories(refreshHomeHistory = false)
        host.updateStatus(host.getString(R.string.status_live_group_collapsed, category.title))
        return true
    }

    /**
     * When the selected category is a child of a collapsed group, the parent is expanded and the
     * rows rebuilt, so the selected row exists before focusSelectedLiveCategory looks up its
     * position.
     */
    private fun ensureSelectedLiveCategoryVisible() {
        val parentGroupId = host.selectedLiveCategory?.parentGroupId.orEmpty()
        if (parentGroupId.isBlank()) return
        if (host.expandedLiveCategoryGroupId == parentGroupId) return
        host.expandedLiveCategoryGroupId = parentGroupId
        refreshLiveCategories(refreshHomeHistory = false)
    }

    /**
     * Re-resolves the selection against the current rows, falling back to the first row
     * (favourites) when it is gone. A leaf is reopened on the channels page; on the categories
     * page it is reopened only when the embedded list already showed channels, and the embedded
     * list is reset when the selection is a group or nothing.
     */
    fun syncVisibleLiveCategorySelection() {
        val selected = findLiveCategoryById(host.selectedLiveCategory?.id.orEmpty()) ?: host.categories.firstOrNull()
        host.selectedLiveCategory = selected
        host.livePortraitLayout.refreshVividChips()
        updateLiveBrowseHeader(selected)
        if (host.currentDestination == NavDestination.LIVE_CHANNELS && selected != null && !selected.isGroup) {
            openLiveCategory(selected, requestFocus = false, promptForUnlock = false)
            return
        }
        if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return
        if (selected != null && !selected.isGroup && host.displayedLiveChannels.isNotEmpty()) {
            openLiveCategory(selected, requestFocus = false, promptForUnlock = false)
        } else if (selected == null || selected.isGroup) {
            resetEmbeddedLiveBrowseState()
        }
    }

    /**
     * Moving to a category with a different parental scope key clears an active unlock, so an
     * unlocked category is locked again once the user moves elsewhere; a blank active key means
     * nothing is unlocked and nothing is cleared.
     */
    fun focusLiveCategory(category: LiveCategory) {
        val newScopeKey = ParentalControl.buildLiveCategoryScopeKey(category)
        val selectionChanged = host.activeUnlockedLiveCategoryScopeKey.isNotBlank() && host.activeUnlockedLiveCategoryScopeKey != newScopeKey
        host.selectedLiveCategory = category
        if (selectionChanged) {
            host.liveParentalGate.clearActiveLiveCategoryUnlock()
        }
        host.categoryAdapter.setSelectedId(category.id)
        host.livePortraitLayout.refreshVividChips()
        updateLiveBrowseHeader(category)
        updateLiveInlineSearchButton()
        maybeCenterLiveCategory(category)
    }

    /**
     * Id of the leaf category being opened and the uptime at which opening began; both are set at
     * the start of openLiveCategory, and the id is cleared again when the category turns out to be
     * locked.
     */
    var pendingLiveCategoryId: String? = null
    var pendingLiveCategorySince: Long = 0L
        private set

    /** Channels fetched per category id. */
    internal val liveCategoryFetchCache = java.util.HashMap<String, List<LiveChannel>>()

    @Volatile var liveCategoryFetching = false
        private set

    /**
     * Groups only toggle their expansion. For a leaf, a protected category that is not unlocked
     * shows the locked state in the current layout and stops, unless promptForUnlock is true; then
     * this check is skipped and unlocking is left to the suspend openLiveCategory overload
     * launched below on the lifecycle scope, which is cancelled with the activity.
     */
    fun openLiveCategory(
        category: LiveCategory,
        requestFocus: Boolean,
        promptForUnlock: Boolean = false,
        quickFirst: Boolean = true,
    ) {
        if (category.isGroup) {
            toggleLiveCategoryGroup(category)
            return
        }
        val embedded = host.currentDestination == NavDestination.LIVE_TV_CATEGORIES
        pendingLiveCategoryId = category.id
        pendingLiveCategorySince = SystemClock.uptimeMillis()

        if (!promptForUnlock && host.liveParentalGate.isLiveCategoryProtected(category) &&
            !host.liveParentalGate.isLiveCategoryUnlocked(category)
        ) {
            if (embedded) showLockedEmbeddedLiveCategoryState(category)
            else showLockedLiveCategoryState(category)
            pendingLiveCategoryId = null
            return
        }

        host.lifecycleScope.launch {
            openLiveCategory(this@LiveSection, promptForUnlock, category, quickFirst, embedded, requestFocus)
        }
    }

    /**
     * Returns channels already known locally for a portal category not yet fetched, so a list can
     * be shown before the fetch finishes. Groups, "all", synthetic ids, categories already in
     * liveCategoryFetchCache, no connected client and an empty local result all give null.
     */
    internal fun quickChannelsFor(category: LiveCategory): List<LiveChannel>? = when {
        category.isGroup -> null
        category.id == "all" -> null
        ParentalControl.isSyntheticLiveCategoryId(category.id) -> null
        liveCategoryFetchCache.containsKey(category.id) -> null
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
        // Groups, "all" and synthetic categories never go to the network; they, and every category
        // while no client is connected, come from resolveChannelsForCategory.
        if (category.isGroup || category.id == "all" ||
            ParentalControl.isSyntheticLiveCategoryId(category.id)
        ) {
            return resolveChannelsForCategory(category)
        }
        val client = host.currentClient
            ?: return resolveChannelsForCategory(category)
        // A category fetched earlier returns its cached list without a request until
        // clearLiveCategoryFetchCache empties the cache.
        liveCategoryFetchCache[category.id]?.let { return it }
        liveCategoryFetching = true
        // The flag is reset in finally, so a failed fetch clears it too; the exception itself
        // still propagates to the caller.
        val fetched = try {
            withContext(Dispatchers.IO) {
                fetchChannelsForCategory(client, category)
            }
        } finally {
            liveCategoryFetching = false
        }
        // An empty fetch is neither merged nor cached, so the local list is returned and the next
        // call tries the network again.
        if (fetched.isEmpty()) return resolveChannelsForCategory(category)
        // Fetched channels are merged into host.allChannels before caching, so search, favourites
        // and history can find them by id.
        mergeResolvedLiveChannels(fetched)
        liveCategoryFetchCache[category.id] = fetched
        return fetched
    }

    /**
     * Merges by id into a LinkedHashMap: existing channels go in first and fetched ones replace
     * entries with the same id. The values are sorted by MergeTitleTieComparator over
     * MergeChannelNumberComparator and assigned as a new list, which also makes channelsById
     * rebuild its index.
     */
    private fun mergeResolvedLiveChannels(channels: List<LiveChannel>) {
        if (channels.isEmpty()) return
        val byId = LinkedHashMap<String, LiveChannel>()
        host.allChannels.forEach { byId[it.id] = it }
        channels.forEach { byId[it.id] = it }
        host.allChannels = byId.values.sortedWith(MergeTitleTieComparator(MergeChannelNumberComparator()))
    }

    /**
     * Shows a category on the full channels page: clears any search, selects the category, sorts
     * the channels, fills the channel adapter and switches to LIVE_CHANNELS. Defaults are
     * evaluated at call time, so channels come from the loaded list and the preferred id is the
     * channel selected at that moment.
     */
    internal fun applyLiveCategorySelection(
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
            // When the preferred channel is listed it is selected without starting a preview;
            // otherwise only the adapter highlight is cleared and host.selectedLiveChannel keeps
            // its previous value.
            sorted.firstOrNull { it.id == preferredChannelId }?.let { focusLiveChannel(it, schedulePreview = false) }
                ?: updateLiveChannelSelection("")
        } else {
            // An empty category clears the selection and shows the same empty message in the
            // preview area.
            clearLivePreviewSelection(host.binding.channelsEmptyText.text.toString())
        }
        updateLiveChannelCounter()
        // Navigation happens after list and selection are set up, so the channels page opens with
        // its content in place.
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
        // Embedded counterpart of applyLiveCategorySelection: the list goes to the embedded browse
        // adapter and the portrait layout, the destination is left unchanged, and the browse
        // preview actions are disarmed before the new items arrive.
        host.activeLiveSearchQuery = ""
        host.liveCategoryReturnIdAfterSearch = null
        focusLiveCategory(category)
        val sorted = applyLiveChannelSort(channels)
        host.displayedLiveChannels = sorted
        setLiveBrowsePreviewActionsArmed(false)
        host.liveBrowseChannelAdapter.submitItems(sorted)

        val binding = host.binding
        binding.liveEmbeddedChannelsHeader.text = host.getString(R.string.channels_title)
        binding.liveEmbeddedChannelsEmptyText.text = emptyLiveChannelsMessage(category)
        binding.liveEmbeddedChannelsEmptyText.visibility =
            if (sorted.isEmpty()) View.VISIBLE else View.GONE
        host.livePortraitLayout.showChannels(category.title, sorted.size)

        if (sorted.isNotEmpty()) {
            // A non-empty list collapses the browse panels; an empty one expands them and clears
            // the preview selection with the empty message.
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

        // Focus moves into the list only on request and only when it has channels; the preview
        // actions are armed and the highlight enabled first, then focus goes to the selected
        // channel if listed, else to the first row.
        if (requestFocus && sorted.isNotEmpty()) {
            setLiveBrowsePreviewActionsArmed(true)
            host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
            val wantId = host.selectedLiveChannel?.id
            if (sorted.any { it.id == wantId }) {
                requestFocusOnSelectedEmbeddedLiveChannel()
            } else {
                focusFirstEmbeddedLiveChannel()
            }
        }
    }

    /**
     * The synthetic history and favourites rows get their own empty messages; every other category
     * uses the generic one.
     */
    private fun emptyLiveChannelsMessage(category: LiveCategory) = when (category.id) {
        "__history__" -> host.getString(R.string.empty_history_channels)
        "__favorites__" -> host.getString(R.string.empty_favourite_channels)
        else -> host.getString(R.string.empty_channels)
    }

    /**
     * Locked state for the channels page: the category is selected and titled but its channel list
     * is emptied, the empty text and the preview both show the parental lock message, and an error
     * status is posted.
     */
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

    /**
     * Embedded locked state: like the channels-page version, but it also disarms the preview
     * actions and expands the browse panels so the lock message is visible.
     */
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

    /**
     * Public entry point for showing the locked preview for a channel.
     */
    fun stopLockedLivePreview(channel: LiveChannel) {
        showLockedLivePreviewState(channel)
    }

    /**
     * Pending preview work is cancelled and the player released; the channel title stays visible
     * while the guide text is cleared and the lock message replaces the video.
     */
    private fun showLockedLivePreviewState(channel: LiveChannel) {
        cancelLivePreviewRequests()
        releaseLivePreviewPlayer()
        updateLivePreviewTitle(displayLiveChannelTitle(channel))
        updateLivePreviewMeta("")
        showLivePreviewPlaceholder(host.getString(R.string.live_parental_preview_locked))
    }

    /**
     * Focuses the selected category row, matched by both id and parent group id and defaulting to
     * row 0. Work runs in posts on the recycler: during a layout pass the whole method is posted
     * again, and focus is requested one post after scrolling because the row's view holder exists
     * only after that layout; without a holder the recycler itself takes focus.
     */
    fun focusSelectedLiveCategory() {
        setLiveBrowsePreviewActionsArmed(false)
        host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(false)
        ensureSelectedLiveCategoryVisible()
        val selectedId = host.selectedLiveCategory?.id
        val selectedGroup = host.selectedLiveCategory?.parentGroupId
        val position = host.categories.indexOfFirst {
            it.id == selectedId && it.parentGroupId == selectedGroup
        }.takeIf { it >= 0 } ?: 0
        val recycler = host.binding.categoriesRecycler
        recycler.post {
            if (recycler.isComputingLayout) {
                recycler.post { focusSelectedLiveCategory() }
                return@post
            }
            recycler.scrollToPosition(position)
            recycler.post {
                recycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                    ?: recycler.requestFocus()
            }
        }
    }

    /**
     * Centres the category row only on the categories page and only once it is laid out. A row at
     * least two row heights from both edges stays put; otherwise it is scrolled to the middle.
     * Example: height 1000, no padding, a 100 px row at top 50: the 200 margin fails, dy = 50 -
     * (1000 - 100) / 2 = -400, so the row ends at 450..550.
     */
    private fun maybeCenterLiveCategory(category: LiveCategory) {
        if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return
        val idx = host.categories.indexOfFirst { it.id == category.id }.takeIf { it >= 0 } ?: return
        val recycler = host.binding.categoriesRecycler
        recycler.post {
            val viewHolder = recycler.findViewHolderForAdapterPosition(idx) ?: return@post
            val visibleHeight = recycler.height - recycler.paddingBottom
            val top = recycler.paddingTop
            if (visibleHeight <= top) return@post
            val viewTop = viewHolder.itemView.top
            val viewBottom = viewHolder.itemView.bottom
            val itemHeight = (viewBottom - viewTop).coerceAtLeast(1)
            val margin = itemHeight * 2
            if (viewTop >= top + margin && viewBottom <= visibleHeight - margin) return@post
            val dy = viewTop - (top + (visibleHeight - top - itemHeight) / 2)
            if (dy != 0) recycler.smoothScrollBy(0, dy)
        }
    }

    /**
     * Focuses row 0 of the channels-page list.
     */
    fun focusFirstLiveChannel() {
        host.requestFocusOnRecyclerPosition(host.binding.channelsRecycler, 0)
    }

    /**
     * Arms the browse preview actions and enables the highlight before focusing row 0, so the
     * favourite and search actions become usable as focus enters the embedded list.
     */
    fun focusFirstEmbeddedLiveChannel() {
        setLiveBrowsePreviewActionsArmed(true)
        host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
        host.requestFocusOnRecyclerPosition(host.binding.liveEmbeddedChannelsRecycler, 0)
    }

    /**
     * Focuses the selected channel's row on the channels page; nothing happens without a selection
     * or when it is not listed. With suppressPreviewReschedule the id is stored so the next
     * focusLiveChannel for it, triggered by the row gaining focus, skips scheduling a preview and
     * the running one is not restarted.
     */
    fun requestFocusOnSelectedLiveChannel(suppressPreviewReschedule: Boolean = false) {
        val selectedChannelId = host.selectedLiveChannel?.id ?: return
        val targetIndex = host.displayedLiveChannels.indexOfFirst { it.id == selectedChannelId }
        if (targetIndex < 0) return
        if (suppressPreviewReschedule) {
            host.suppressNextLiveChannelPreviewFocusId = selectedChannelId
        }
        host.requestFocusOnRecyclerPosition(host.binding.channelsRecycler, targetIndex)
    }

    /**
     * Same as requestFocusOnSelectedLiveChannel but for the embedded browse list, which shares
     * host.displayedLiveChannels for the index.
     */
    fun requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule: Boolean = false) {
        val selectedChannelId = host.selectedLiveChannel?.id ?: return
        val targetIndex = host.displayedLiveChannels.indexOfFirst { it.id == selectedChannelId }
        if (targetIndex < 0) return
        if (suppressPreviewReschedule) {
            host.suppressNextLiveChannelPreviewFocusId = selectedChannelId
        }
        host.requestFocusOnRecyclerPosition(host.binding.liveEmbeddedChannelsRecycler, targetIndex)
    }

    /**
     * Picks the channels-page or embedded list by destination; other destinations do nothing.
     */
    fun requestFocusOnSelectedLiveChannelForCurrentDestination(suppressPreviewReschedule: Boolean = false) {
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

    /**
     * Both adapters get the id so the highlight matches whichever layout is shown next; an empty
     * id clears both.
     */
    private fun updateLiveChannelSelection(channelId: String) {
        host.channelAdapter.setSelectedId(channelId)
        host.liveBrowseChannelAdapter.setSelectedId(channelId)
    }

    /**
     * Selects a channel and refreshes every preview-side view: title, cached guide text,
     * favourite, search and sort actions, and the counter. The suppress flag is consumed on every
     * call, even for another id, so it covers one focus event at most. A preview is scheduled only
     * when requested, not suppressed, and the destination shows previews.
     */
    fun focusLiveChannel(channel: LiveChannel, schedulePreview: Boolean = true) {
        val suppressedPreviewFocus = schedulePreview &&
            host.suppressNextLiveChannelPreviewFocusId.isNotBlank() &&
            host.suppressNextLiveChannelPreviewFocusId == channel.id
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

    /**
     * Clears the selection and every preview label, refreshes the actions and counter for no
     * channel, and shows message over the preview.
     */
    fun clearLivePreviewSelection(message: String) {
        host.selectedLiveChannel = null
        host.suppressNextLiveChannelPreviewFocusId = ""
        updateLiveChannelSelection("")
        updateLivePreviewTitle(host.getString(R.string.live_preview_title_placeholder))
        updateLivePreviewMeta("")
        updateLiveFavouriteButton(null)
        updateLiveInlineSearchButton()
        updateLiveSortButton()
        updateLiveChannelCounter()
        showLivePreviewPlaceholder(message)
    }

    /**
     * Channel titles pass through CategoryLabelTranslator before display.
     */
    fun displayLiveChannelTitle(channel: LiveChannel): String {
        return CategoryLabelTranslator.translate(host, channel.title)
    }

    private fun updateLivePreviewTitle(text: String) {
        livePreviewHosts().forEach { previewHost ->
            previewHost.titleText.text = text
        }
    }

    /**
     * Writes the guide text to both hosts while keeping the meta view hidden, then runs
     * applyLiveGuideCollapse for each host.
     */
    fun updateLivePreviewMeta(text: CharSequence) {
        livePreviewHosts().forEach { previewHost ->
            previewHost.metaText.text = text
            previewHost.metaText.visibility = View.GONE
            applyLiveGuideCollapse(previewHost)
        }
    }

    // Finds the preview host that owns this meta text view and applies the guide collapse to it.
    private fun applyLiveGuideCollapse(metaText: TextView) {
        val previewHost = livePreviewHosts().firstOrNull { it.metaText === metaText } ?: return
        applyLiveGuideCollapse(previewHost)
    }

    /**
     * The header is built from the scope segments of the category as resolved by
     * resolveLiveSearchScopeCategory, so it reflects the filtered copy with current counts.
     */
    private fun updateLiveBrowseHeader(category: LiveCategory? = host.selectedLiveCategory) {
        host.binding.categoriesHeader.text = LiveBrowseFormatting.buildLiveBrowseHeader(
            host,
            LiveBrowseFormatting.buildLiveBrowseScopeSegments(
                host,
                resolveLiveSearchScopeCategory(category),
            ),
        )
    }

    /**
     * The position is 1-based and 0 when no channel is selected or the selected one is not listed.
     * Example: the third of 40 channels gives (3, 40); no selection gives (0, 40). The same text
     * goes to all three counter views, including categoriesCountText.
     */
    fun updateLiveChannelCounter() {
        val total = host.displayedLiveChannels.size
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

    /**
     * The history hint appears only for a non-empty history list and only in the layout of the
     * current destination, so at most one of the two hints is visible.
     */
    fun updateLiveHistoryHint() {
        val showHint = host.selectedLiveCategory?.id == "__history__" &&
            host.displayedLiveChannels.isNotEmpty()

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
     * Browse preview actions are usable only on the categories page, after arming (done when focus
     * moves into the embedded channel list) and while the list holds channels.
     */
    private fun canAccessLiveBrowsePreviewActions(): Boolean {
        return host.currentDestination == NavDestination.LIVE_TV_CATEGORIES &&
            host.liveBrowsePreviewActionsArmed &&
            host.displayedLiveChannels.isNotEmpty()
    }

    /**
     * Arming changes whether the favourite and search actions are available, so all three action
     * views are refreshed right after the flag is set.
     */
    fun setLiveBrowsePreviewActionsArmed(armed: Boolean) {
        host.liveBrowsePreviewActionsArmed = armed
        updateLiveFavouriteButton(host.selectedLiveChannel)
        updateLiveInlineSearchButton()
        updateLiveSortButton()
    }

    /**
     * Refreshes the favourite action on both hosts. The embedded host is recognized by its button
     * instance; its action also needs armed browse actions, while the channels-page action needs
     * only a channel. A focused action grows from 22 to 44 dp and shows its label, and the icon is
     * dimmed to 0.45 alpha when no channel is selected.
     */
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
            val actionSizePx = host.dpToPx(if (actionFocused) 44 else 22)

            // Turning off focusability as well keeps D-pad navigation from landing on an action
            // that cannot run.
            previewHost.favoriteButton.isEnabled = actionAvailable
            previewHost.favoriteButton.isFocusable = actionAvailable
            previewHost.favoriteText.text = favouriteLabel
            previewHost.favoriteText.visibility = if (actionFocused) View.VISIBLE else View.GONE
            previewHost.favoriteIcon.setImageResource(
                if (isFavourite) R.drawable.ic_live_favourite_heart_active else R.drawable.ic_live_favourite_heart,
            )
            previewHost.favoriteIcon.alpha = if (channel != null) 1f else 0.45f
            applyActionIconSize(previewHost.favoriteIcon, actionSizePx)
        }
    }

    /**
     * The search action follows the same arming rule as the embedded favourite; its label names
     * the scope when a category is selected and is the plain search label otherwise.
     */
    fun updateLiveInlineSearchButton() {
        val isAvailable = canAccessLiveBrowsePreviewActions()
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

    /**
     * Keeps the sort button and its label hidden, disabled and unfocusable, in normal and in touch
     * mode.
     */
    fun updateLiveSortButton() {
        host.binding.liveBrowseSortButton.visibility = View.GONE
        host.binding.liveBrowseSortButton.isEnabled = false
        host.binding.liveBrowseSortButton.isFocusable = false
        host.binding.liveBrowseSortButton.isFocusableInTouchMode = false
        host.binding.liveBrowseSortText.visibility = View.GONE
    }

    /**
     * Reassigning layoutParams requests a new layout, so the assignment is skipped when the size
     * already matches; these updates run on every focus change of the actions.
     */
    private fun applyActionIconSize(icon: View, sizePx: Int) {
        val layoutParams = icon.layoutParams
        if (layoutParams.width == sizePx && layoutParams.height == sizePx) return
        layoutParams.width = sizePx
        layoutParams.height = sizePx
        icon.layoutParams = layoutParams
    }

    /**
     * Moves focus to the active host's favourite action and reports whether it did. No selection,
     * unarmed actions on the categories page, a disabled button or a blank channel id all give
     * false.
     */
    fun focusLiveFavouriteAction(): Boolean {
        val channel = host.selectedLiveChannel ?: return false
        if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES && !canAccessLiveBrowsePreviewActions()) {
            return false
        }
        val button = activeLivePreviewHost().favoriteButton
        if (!button.isEnabled || channel.id.isBlank()) return false
        button.requestFocus()
        return true
    }

    /**
     * Returns false unless browse actions are accessible and the sort button is enabled and
     * visible; otherwise it focuses the button and returns true.
     */
    fun focusLiveSortAction(): Boolean {
        if (!canAccessLiveBrowsePreviewActions()) return false
        val sortButton = host.binding.liveBrowseSortButton
        if (!sortButton.isEnabled || sortButton.visibility != View.VISIBLE) return false
        sortButton.requestFocus()
        return true
    }

    /**
     * Chooses the host as activeLivePreviewHost does, but for the given destination, and checks
     * whether current focus lies inside its favourite button.
     */
    fun isLiveFavouriteActionFocused(destination: NavDestination = host.currentDestination): Boolean {
        val previewHost = if (destination == NavDestination.LIVE_TV_CATEGORIES) {
            livePreviewHosts().last()
        } else {
            livePreviewHosts().first()
        }
        return host.isViewWithin(host.currentFocus, previewHost.favoriteButton)
    }

    /**
     * Returns true only after expanding collapsed panels on the categories page, false when there
     * was nothing to expand.
     */
    fun restoreExpandedLiveBrowsePanelsIfNeeded(): Boolean {
        if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return false
        if (!host.liveBrowsePanelsCollapsed) return false
        setLiveBrowsePanelsCollapsed(collapsed = false, animated = true)
        return true
    }

    /**
     * Cancels any running panel animator and records the collapsed flag, then applies the weights
     * 2.5, 3.0 and 4.5 to the category, channel and preview panels, which share the row's spare
     * width in that proportion.
     */
    fun setLiveBrowsePanelsCollapsed(collapsed: Boolean, animated: Boolean) {
        host.liveBrowsePanelAnimator?.cancel()
        host.liveBrowsePanelAnimator = null
        host.liveBrowsePanelsCollapsed = collapsed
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

    /**
     * Only panels with LinearLayout params are touched; an unchanged weight is skipped to avoid a
     * relayout.
     */
    private fun updatePanelWeight(view: View, weight: Float) {
        val params = (view.layoutParams as? LinearLayout.LayoutParams) ?: return
        if (params.weight == weight) return
        params.weight = weight
        view.layoutParams = params
    }

    /**
     * Prefers the filtered portal copy of the category, top-level or child, since it carries the
     * visible children and counts; then findLiveCategoryById; and when nothing matches, the given
     * instance itself, such as a category whose id none of these lookups knows.
     */
    private fun resolveLiveSearchScopeCategory(category: LiveCategory? = host.selectedLiveCategory): LiveCategory? {
        category ?: return null
        val visibleCategories = filteredLivePortalCategories()
        visibleCategories.firstOrNull { it.id == category.id }?.let { return it }
        visibleCategories.forEach { group ->
            group.children.firstOrNull { it.id == category.id }?.let { return it }
        }
        return findLiveCategoryById(category.id) ?: category
    }

    private fun buildLiveSearchScopeLabel(category: LiveCategory? = host.selectedLiveCategory): String {
        return LiveBrowseFormatting.buildLiveSearchScopeLabel(host, resolveLiveSearchScopeCategory(category))
    }

    /**
     * Channels a scoped search looks through. No category searches every loaded channel; a leaf
     * uses resolveChannelsForCategory. A group matches channels whose category ids equal a visible
     * child id after trimming and lower-casing, so " News " matches "news"; a group with no usable
     * child ids falls back to resolveChannelsForCategory.
     */
    private fun resolveLiveSearchSourceChannels(category: LiveCategory? = host.selectedLiveCategory): List<LiveChannel> {
        val scopedCategory = resolveLiveSearchScopeCategory(category) ?: return host.allChannels
        if (!scopedCategory.isGroup) {
            return resolveChannelsForCategory(scopedCategory)
        }
        val childIds = scopedCategory.children
            .map { it.id.trim() }
            .filter { it.isNotBlank() }
            .map { it.lowercase(Locale.US) }
            .toSet()
        if (childIds.isEmpty()) return resolveChannelsForCategory(scopedCategory)
        return host.allChannels.filter { channel ->
            channel.categoryIds.any { categoryId ->
                categoryId.trim().lowercase(Locale.US) in childIds
            }
        }
    }

    /**
     * Opens the live search input; an empty scope posts an error instead. When FormParts supplies
     * a styler, LiveSearchBox is shown and hands its query to runLiveChannelSearch. Otherwise an
     * AlertDialog is built from an optional scope switch, a text field and an optional voice
     * button.
     */
    fun promptLiveChannelSearch() {
        if (resolveLiveSearchSourceChannels().isEmpty()) {
            host.updateStatus(host.getString(R.string.empty_channels), isError = true)
            return
        }
        FormParts.searchBoxStyler(host)?.let { styler ->
            LiveSearchBox(host, styler).show(
                title = host.getString(R.string.live_search_title_scoped, buildLiveSearchScopeLabel()),
                prefill = host.activeLiveSearchQuery
            ) { query -> runLiveChannelSearch(query) }
            return
        }
        val input = EditText(host).apply {
            setSingleLine(true)
            hint = host.getString(R.string.live_search_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            if (host.activeLiveSearchQuery.isNotBlank()) {
                setText(host.activeLiveSearchQuery)
                setSelection(host.activeLiveSearchQuery.length)
            }
        }
        val everywhere = SearchEverywhere(host)
        val content = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        everywhere.scopeSwitch(tvBox = true)?.let { scopeView ->
            content.addView(
                scopeView,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = host.dpToPx(14) }
            )
        }
        // Replaced once the dialog exists; the voice button forwards its result here.
        var onSaid: (String) -> Unit = {}
        // The voice button calls through onSaid at the moment a result arrives, so it reaches the
        // handler assigned after the dialog exists rather than the empty one.
        val voiceButton = FormParts.searchBoxStyler(host)?.voiceButton(host) { said -> onSaid(said) }
        val entryRow = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
            addView(
                input,
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            if (voiceButton != null) {
                addView(
                    voiceButton,
                    LinearLayout.LayoutParams(
                        host.dpToPx(64),
                        host.dpToPx(50)
                    ).apply {
                        marginStart = host.dpToPx(12)
                        marginEnd = host.dpToPx(8)
                        topMargin = host.dpToPx(6)
                        bottomMargin = host.dpToPx(6)
                    }
                )
            }
        }
        content.addView(entryRow)
        val dialog = host.appDialogBuilder()
            .setTitle(host.getString(R.string.live_search_title_scoped, buildLiveSearchScopeLabel()))
            .setView(host.dialogContentView(content))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.live_search_button, null)
            .create()
        // Routes the typed query by SearchEverywhere state: its other page searches through
        // searchVod, its everything mode runs the global search, and otherwise only live channels
        // are searched. The dialog closes only when the chosen search returns true.
        fun runSearchFromField(): Boolean {
            val query = input.text?.toString().orEmpty()
            return if (everywhere.otherPage) {
                everywhere.searchVod(query)
            } else if (everywhere.everything) {
                everywhere.run(query)
            } else {
                runLiveChannelSearch(query)
            }
        }
        // The keyboard search action runs the same search; returning true consumes the action even
        // when the query is refused and the dialog stays open.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (runSearchFromField()) dialog.dismiss()
                true
            } else {
                false
            }
        }
        // a voice result fills the field and searches immediately; ignored if the dialog
        // was already dismissed.
        onSaid = { said ->
            if (dialog.isShowing) {
                input.setText(said)
                input.setSelection(input.text?.length ?: 0)
                if (runSearchFromField()) dialog.dismiss()
            }
        }
        // Attaching the positive click in the show listener replaces the builder's default
        // handler, which would dismiss the dialog even after a refused query.
        dialog.setOnShowListener {
            host.styleAppDialog(dialog)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (runSearchFromField()) {
                    dialog.dismiss()
                }
            }
        }
        // Keep the window from adjusting for the keyboard while the dialog is open,
        // then restore the original mode on dismiss.
        val searchWindow = host.window
        // Only the adjust bits (the 0xF0 adjust mask) are replaced with ADJUST_NOTHING; the state
        // bits are kept, and the saved mode is written back on dismiss.
        val restingSoftInputMode = searchWindow.attributes.softInputMode
        searchWindow.setSoftInputMode(
            (restingSoftInputMode and 0xF0.inv()) or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        dialog.setOnDismissListener { searchWindow.setSoftInputMode(restingSoftInputMode) }
        host.showAppDialog(dialog)
        input.requestFocus()
    }

    /**
     * Searches channels and shows the results in the current layout. A blank trimmed query or an
     * empty channel list posts an error and returns false; otherwise it returns true even when
     * nothing matched, so callers close their input. With searchAllChannels the whole loaded list
     * is searched, without the parental filtering of allChannelsForListing.
     */
    fun runLiveChannelSearch(
        rawQuery: String,
        requestFocus: Boolean = true,
        searchAllChannels: Boolean = false
    ): Boolean {
        val query = rawQuery.trim()
        if (query.isBlank()) {
            host.updateStatus(host.getString(R.string.status_live_search_blank), isError = true)
            return false
        }
        if (host.allChannels.isEmpty()) {
            host.updateStatus(host.getString(R.string.empty_channels), isError = true)
            return false
        }

        host.updateStatus(host.getString(R.string.status_searching_live))
        host.activeLiveSearchQuery = query
        host.liveCategoryReturnIdAfterSearch = null

        val results = LiveBrowseFormatting.filterLiveChannelsByQuery(
            if (searchAllChannels) host.allChannels else resolveLiveSearchSourceChannels(),
            query
        )
        updateScopedLiveSearchResults(results = results, requestFocusOnResults = requestFocus)
        host.updateStatus(
            if (results.isEmpty()) {
                host.getString(R.string.status_live_search_empty, query)
            } else {
                host.getString(R.string.status_live_search_results, results.size, query)
            }
        )
        return true
    }

    /**
     * Writes sorted results to the layout of the current destination. The preferred channel if
     * listed, else the first result, is selected without a preview, and on the categories page the
     * panels collapse. Focus moves into the results only on request and when the shell layout does
     * not own the live list; no results clears the preview with the empty-search message.
     */
    private fun updateScopedLiveSearchResults(
        results: List<LiveChannel>,
        requestFocusOnResults: Boolean,
        preferredChannelId: String = host.selectedLiveChannel?.id.orEmpty()
    ) {
        val sortedResults = applyLiveChannelSort(results)
        host.displayedLiveChannels = sortedResults
        val embeddedLayout = host.currentDestination == NavDestination.LIVE_TV_CATEGORIES
        if (embeddedLayout) {
            host.liveBrowseChannelAdapter.submitItems(sortedResults)
            host.binding.liveEmbeddedChannelsHeader.text = host.getString(R.string.channels_title)
            host.binding.liveEmbeddedChannelsEmptyText.text =
                host.getString(R.string.empty_search_channels)
            host.binding.liveEmbeddedChannelsEmptyText.visibility =
                if (sortedResults.isEmpty()) View.VISIBLE else View.GONE
        } else {
            host.channelAdapter.submitItems(sortedResults)
            host.binding.channelsHeader.text = host.selectedLiveCategory?.title
                ?: buildLiveSearchScopeLabel()
            host.binding.channelsEmptyText.text = host.getString(R.string.empty_search_channels)
            host.binding.channelsEmptyText.visibility =
                if (sortedResults.isEmpty()) View.VISIBLE else View.GONE
        }

        if (sortedResults.isNotEmpty()) {
            if (embeddedLayout) setLiveBrowsePanelsCollapsed(true, animated = true)
            val preferredChannel = sortedResults.find { it.id == preferredChannelId }
            focusLiveChannel(
                preferredChannel ?: sortedResults.first(),
                schedulePreview = false
            )
            if (requestFocusOnResults && !host.tvShellLayout.ownsLiveList()) {
                if (embeddedLayout) {
                    setLiveBrowsePreviewActionsArmed(true)
                    host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
                    requestFocusOnSelectedEmbeddedLiveChannel()
                } else {
                    requestFocusOnSelectedLiveChannel()
                }
            }
        } else {
            clearLivePreviewSelection(host.getString(R.string.empty_search_channels))
        }
        updateLiveChannelCounter()
    }

    /**
     * Runs only while the selection is the "__search__" category. The stored return id wins;
     * otherwise the first leaf with channels, then any row with channels, then the first row. Only
     * a returned child expands its parent group. Selection and search fields are reset here, but
     * no channel list is reopened.
     */
    fun restoreLiveCategoryAfterSearchIfNeeded() {
        if (host.selectedLiveCategory?.id != "__search__") return
        val returnCategory = host.liveCategoryReturnIdAfterSearch
            ?.let { previousId -> findLiveCategoryById(previousId) }
        val restored = returnCategory
            ?: host.categories.firstOrNull { !it.isGroup && it.channelCount > 0 }
            ?: host.categories.firstOrNull { it.channelCount > 0 }
            ?: host.categories.firstOrNull()
        // When returning into a child category, expand its parent group.
        returnCategory?.takeIf { it.parentGroupId.isNotBlank() }?.let { child ->
            host.expandedLiveCategoryGroupId = child.parentGroupId
            refreshLiveCategories(refreshHomeHistory = false)
        }
        host.selectedLiveCategory = restored
        host.activeLiveSearchQuery = ""
        host.liveCategoryReturnIdAfterSearch = null
    }

    /** Apply the active sort mode to [channels]. */
    fun applyLiveChannelSort(channels: List<LiveChannel>): List<LiveChannel> =
        BrowseFiltering.applyBrowseSort(channels, host.liveChannelSortMode)

    /**
     * While true, scheduleLivePreview does nothing and startLivePreviewPlayback releases a
     * handed-over player instead of binding it.
     */
    @Volatile
    internal var previewSuspendedForIdle = false
    /**
     * Advances the sort mode and redraws the list with no preferred channel: an active search is
     * re-run in its scope, otherwise the category is reapplied in the current layout. Focus then
     * returns to the selected row with preview rescheduling suppressed, or to the category row
     * when the embedded list is empty. The status says A to Z for TITLE_ASC and Z to A for any
     * other mode.
     */
    fun toggleLiveSortMode() {
        val category = host.selectedLiveCategory ?: return
        host.liveChannelSortMode = BrowseFiltering.nextBrowseSortMode(host.liveChannelSortMode)
        if (host.activeLiveSearchQuery.isNotBlank()) {
            // An active search keeps its scope; re-run it against the re-sorted source list.
            val scoped = LiveBrowseFormatting.filterLiveChannelsByQuery(
                resolveLiveSearchSourceChannels(category),
                host.activeLiveSearchQuery,
            )
            updateScopedLiveSearchResults(scoped, requestFocusOnResults = false, preferredChannelId = "")
        } else if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES) {
            applyEmbeddedLiveCategorySelection(category, requestFocus = false, channels = resolveChannelsForCategory(category), preferredChannelId = "")
        } else {
            applyLiveCategorySelection(category, keepChannelFocus = false, channels = resolveChannelsForCategory(category), preferredChannelId = "")
        }
        if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES && host.displayedLiveChannels.isNotEmpty()) {
            setLiveBrowsePreviewActionsArmed(true)
            host.liveBrowseChannelAdapter.setSelectionHighlightEnabled(true)
            requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule = true)
        } else if (host.currentDestination == NavDestination.LIVE_CHANNELS && host.displayedLiveChannels.isNotEmpty()) {
            requestFocusOnSelectedLiveChannel(suppressPreviewReschedule = true)
        } else if (host.currentDestination == NavDestination.LIVE_TV_CATEGORIES) {
            focusSelectedLiveCategory()
        }
        updateLiveSortButton()
        host.updateStatus(host.getString(if (host.liveChannelSortMode == BrowseSortMode.TITLE_ASC) R.string.status_live_sort_a_to_z else R.string.status_live_sort_z_to_a))
    }


    // --- Live preview ---

    /** Preview bubble mirrors casting state instead of an embedded video. */
    fun holdPreviewForActiveCast(): Boolean {
        // Replaces the preview with a cast-connected message when a cast is active and returns
        // true. A target already recorded on the host wins, named by its route, the CastHandoff
        // device name or "TV". Otherwise CastHandoff.targetOf decides and NONE returns false; a
        // MediaRouter failure leaves the route null, and the CHROMECAST target is named by its
        // session device, others by the route.
        if (host.browseCastTarget != CastHandoff.Target.NONE) {
            val device = host.browseCastRoute?.name.orEmpty().ifBlank { CastHandoff.deviceName(host) }.ifBlank { "TV" }
            cancelLivePreviewRequests()
            releaseLivePreviewPlayer()
            showLivePreviewPlaceholder(host.getString(R.string.player_cast_connected, device), false)
            return true
        }
        val target = CastHandoff.targetOf(host)
        if (target == CastHandoff.Target.NONE) return false
        val route = runCatching { MediaRouter.getInstance(host).selectedRoute }.getOrNull()
        host.browseCastTarget = target
        host.browseCastRoute = route
        val display = if (target == CastHandoff.Target.CHROMECAST) {
            CastSupport.currentSession(host)?.castDevice?.friendlyName?.takeIf { it.isNotBlank() } ?: "TV"
        } else {
            route?.name.orEmpty().ifBlank { "TV" }
        }
        cancelLivePreviewRequests()
        releaseLivePreviewPlayer()
        showLivePreviewPlaceholder(host.getString(R.string.player_cast_connected, display), false)
        AppLogging.i("Tvbox", "live_preview_held_for_cast device=$display")
        return true
    }

    /**
     * Entry point for previewing a channel. The first guards only return; picture-in-picture and
     * restricted access cancel pending work, release the player and show a placeholder, and a
     * parental denial shows the locked state. While casting, the channel is sent to the TV instead
     * of previewed.
     */
    fun scheduleLivePreview(channel: LiveChannel) {
        if (!isLivePreviewDestination()) return
        if (previewSuspendedForIdle) return
        // Maximized list: no preview bubble.
        if (host.browseLayoutFull) return
        // Picture-in-picture video is playing: show the placeholder instead of a preview.
        if (PlayerActivityBase.pipVideoActive) {
            cancelLivePreviewRequests()
            releaseLivePreviewPlayer()
            showLivePreviewPlaceholder(host.getString(R.string.live_preview_placeholder))
            return
        }
        if (host.isCustomPortalAccessRestricted()) {
            cancelLivePreviewRequests()
            releaseLivePreviewPlayer()
            showLivePreviewPlaceholder(host.buildActivationRestrictionStatusMessage())
            return
        }
        if (!host.liveParentalGate.ensureChannelPreviewAllowed(channel)) {
            showLockedLivePreviewState(channel)
            return
        }
        cancelLivePreviewRequests()
        releaseLivePreviewPlayer()
        // A cast may have started since entering the section; while casting,
        // the channel is switched on the TV instead of previewed here.
        if (!host.isBrowseCasting) {
            // holdPreviewForActiveCast may record a cast target here, so isBrowseCasting is read
            // again afterwards rather than reusing the first result.
            holdPreviewForActiveCast()
        }
        if (host.isBrowseCasting) {
            sendChannelToCastingTv(channel)
            return
        }
        // The sequence taken here is passed on to startLivePreview; cancelLivePreviewRequests has
        // already incremented it once, and any later cancel moves it past this value.
        val requestSeq = ++host.livePreviewRequestSeq
        // The chosen time is set and the resolve time reset to 0, so the first-ready log measures
        // latency from this selection.
        livePreviewChosenAtMs = SystemClock.elapsedRealtime()
        livePreviewResolvedAtMs = 0L
        showLivePreviewPlaceholder(host.getString(R.string.live_preview_loading), true)
        // The start waits 400 ms, or runs at once when a handed-over player exists for the
        // channel. Each new schedule removes the previous runnable first, so scrolling through
        // channels only starts the one left selected for 400 ms; the runnable checks selection and
        // destination again when it fires.
        host.livePreviewRunnable = Runnable {
            if (host.selectedLiveChannel?.id == channel.id && isLivePreviewDestination()) {
                startLivePreview(channel, requestSeq)
            }
        }.also { runnable ->
            val delayMs = if (LivePlayerHandoff.has(channel.id)) 0L else 400L
            host.uiHandler.postDelayed(runnable, delayMs)
        }
    }

    /**
     * Switches the casting TV to channel. Without a client nothing happens. The IO call returns
     * null on success or a reason, and a thrown error becomes its message or "send_failed".
     * Results are dropped once the activity is finishing. On success, targets other than
     * CHROMECAST update the relay notification and DLNA source, then a health watch starts; a
     * failure shows the cast-failed message.
     */
    private fun sendChannelToCastingTv(channel: LiveChannel) {
        val client = host.currentClient ?: return
        val target = host.browseCastTarget
        val route = host.browseCastRoute
        // The device label is the route name when there is one and the channel title otherwise.
        val device = route?.name?.ifBlank { "" }.orEmpty().ifBlank { channel.title }
        showLivePreviewPlaceholder(host.getString(R.string.player_cast_connected, device), false)
        host.lifecycleScope.launch {
            // null on success, otherwise the failure reason.
            val result = runCatching {
                withContext(Dispatchers.IO) { sendChannelToCastingTvProblem(client, channel, target, route) }
            }.getOrElse { it.message ?: "send_failed" }
            if (host.isFinishing) return@launch
            if (result == null) {
                AppLogging.i("Tvbox", "cast_channel_switched name=$device channelId=${channel.id}")
                if (target != CastHandoff.Target.CHROMECAST) {
                    // Keep the live notification in sync with the switched channel.
                    CastRelayService.setLine(host.getString(R.string.cast_notification_live, channel.title))
                    CastRelayService.setDlnaSource(route?.extras?.getString("dlna_control").orEmpty(), channel.title, 0L)
                }
                watchBrowseCastHealth(device)
            } else {
                AppLogging.w("Tvbox", "cast_channel_switch_failed name=$device reason=$result")
                showLivePreviewPlaceholder(host.getString(R.string.player_cast_failed, device), false)
            }
        }
    }

    /** Watches an established browse-mode cast until a newer watch replaces it. */
    fun watchBrowseCastHealth(name: String) {
        // Polls the cast every five seconds until a newer watch changes browseCastWatchSeq. For
        // CHROMECAST a lost session stops the cast and notifies the user, unless teardown is
        // suppressed or the activity is finishing, in which case the loop just ends. Other targets
        // read the DLNA transport state through the route's control URL.
        val seq = ++browseCastWatchSeq
        val target = host.browseCastTarget
        val dlnaControlUrl = host.browseCastRoute?.extras?.getString("dlna_control").orEmpty()
        host.lifecycleScope.launch {
            // lastState starts as TRANSITIONING, so a receiver that reports TRANSITIONING from the
            // first poll on is not treated as switched off.
            var lastState = "TRANSITIONING"
            while (browseCastWatchSeq == seq) {
                if (target == CastHandoff.Target.CHROMECAST) {
                    if (CastSupport.currentSession(host)?.isConnected != true) {
                        if (host.suppressCastTeardownFinish || host.isFinishing) return@launch
                        AppLogging.w("Tvbox", "browse_cast_health=session_lost name=$name")
                        host.stopBrowseCastAndReleasePlayer()
                        notifyBrowseCastConnectionLost(name)
                        return@launch
                    }
                } else {
                    // DLNA: a receiver that stopped or reset the transport ends the cast.
                    val state = DlnaCast.transportState(dlnaControlUrl)
                    // No answer is not a teardown; keep watching.
                    if (state != null) {
                        // STOPPED or NO_MEDIA_PRESENT ends the cast, and so does TRANSITIONING
                        // right after any other state. Example: PLAYING then TRANSITIONING ends
                        // it; TRANSITIONING twice does not; a null answer leaves lastState
                        // unchanged.
                        if (
                            state == "STOPPED" ||
                            state == "NO_MEDIA_PRESENT" ||
                            (state == "TRANSITIONING" && lastState != "TRANSITIONING")
                        ) {
                            AppLogging.w("Tvbox", "browse_cast_health=power_off name=$name state=$state")
                            host.stopBrowseCastAndReleasePlayer()
                            notifyBrowseCastConnectionLost(name)
                            return@launch
                        }
                        lastState = state
                    }
                }
                kotlinx.coroutines.delay(5_000)
            }
        }
    }

    /**
     * Removes the pending start runnable and the watchdog, then increments livePreviewRequestSeq
     * so callbacks that captured an older value, such as the watchdog, see the mismatch and stop.
     */
    fun cancelLivePreviewRequests() {
        host.livePreviewRunnable?.let { host.uiHandler.removeCallbacks(it) }
        host.livePreviewRunnable = null
        clearLivePreviewWatchdog()
        host.livePreviewRequestSeq += 1
    }

    /**
     * Watches the preview for a stall: a player that is not ready, or is ready
     * and meant to play but whose position has not moved, counts as stalled.
     * A stall is retried up to two times before the failure message is shown.
     */
    private fun armLivePreviewWatchdog(channel: LiveChannel, attempt: Int) {
        // Arms one stall check for the current attempt, delayed 12 seconds when the player is
        // ready and 8 seconds otherwise. When it fires for the same request, channel and
        // destination, a ready player that is paused or has moved re-arms with the same attempt;
        // an unmoved ready player is frozen, anything else is not ready. Example: stalls on
        // attempts 0 and 1 retry as 1 and 2, a stall on attempt 2 shows the failure.
        clearLivePreviewWatchdog()
        val requestSeq = host.livePreviewRequestSeq
        val runnable = Runnable {
            // Its own reference is cleared first, since a runnable that has fired has nothing left
            // to remove.
            livePreviewWatchdog = null
            if (requestSeq != host.livePreviewRequestSeq) return@Runnable
            if (host.selectedLiveChannel?.id != channel.id) return@Runnable
            if (!isLivePreviewDestination()) return@Runnable
            val player = host.livePreviewPlayer
            val reason = if (player != null && player.playbackState == Player.STATE_READY) {
                val position = player.currentPosition
                if (!player.playWhenReady || position != livePreviewLastPositionMs) {
                    // Paused or still advancing: remember the position and keep watching.
                    livePreviewLastPositionMs = position
                    armLivePreviewWatchdog(channel, attempt)
                    return@Runnable
                }
                "frozen"
            } else {
                "not_ready"
            }
            AppLogging.w("Tvbox", "live_preview_stall channelId=${channel.id} title=${channel.title} attempt=$attempt reason=$reason state=${player?.playbackState ?: "resolving"}")
            host.livePreviewRequestSeq += 1 // Invalidates a still-pending delayed/stale source callback.
            if (stopPreviewIfSubscriptionExpired(channel, "stall")) return@Runnable
            if (attempt < 2) {
                clearCachedLiveStream(channel.id, "preview_stall")
                retryLivePreview(channel, attempt + 1)
            } else {
                releaseLivePreviewPlayer()
                showLivePreviewPlaceholder(livePreviewFailureMessage())
            }
        }
        livePreviewWatchdog = runnable
        val player = host.livePreviewPlayer
        val playbackReady = player?.playbackState == Player.STATE_READY
        host.uiHandler.postDelayed(runnable, if (playbackReady) 12_000L else 8_000L)
    }

    private fun clearLivePreviewWatchdog() {
        livePreviewWatchdog?.let { host.uiHandler.removeCallbacks(it) }
        livePreviewWatchdog = null
    }

    /** Elapsed time at which the latest stream resolve (cached or fresh) finished. */
    private var livePreviewResolvedAtMs = 0L

    /** The player and analytics listeners registered on the current preview player. */
    private var previewListeners: Pair<Player.Listener, AnalyticsListener>? = null

    /**
     * Elapsed time at which the current channel was chosen; the delta to the first
     * STATE_READY is logged as the zap-to-ready latency.
     */
    private var livePreviewChosenAtMs = 0L

    /** Player position recorded at the latest STATE_READY or adoption. */
    private var livePreviewLastPositionMs = 0L

    /**
     * Starts the preview for [channel]: adopts a handed-over player when one is available,
     * otherwise resolves the stream in a coroutine on the activity's lifecycle scope.
     */
    private fun startLivePreview(channel: LiveChannel, requestSeq: Int) {
        // Stops without a placeholder while portal access is restricted. A player handed over for
        // this channel with its link is adopted; with no client connected one retry is queued as
        // attempt 1; otherwise the resolve runs in startLivePreviewResolve on the lifecycle scope
        // with the sequence captured by scheduleLivePreview.
        if (host.isCustomPortalAccessRestricted()) {
            AppLogging.w("StreamApp", "playback_stopped_due_to_activation_state source=live_preview")
            return
        }
        // A full-screen player may have handed this channel's link over: adopt it instead of
        // building a new player.
        LivePlayerHandoff.takeWithLink(channel.id)?.let { handed ->
            AppLogging.i("StreamApp", "live_handoff_preview_adopt channelId=${channel.id}")
            startLivePreviewPlayback(channel, handed.streamUrl, handed.headers, adopted = handed.player)
            return
        }
        val client = host.currentClient
        if (client == null) {
            AppLogging.w("StreamApp", "live_preview_no_client channelId=${channel.id}; retrying")
            retryLivePreview(channel, attempt = 1)
            return
        }
        host.lifecycleScope.launch {
            startLivePreviewResolve(requestSeq, channel, client)
        }
    }

    /**
     * Resolves the playback URL for [channel], reusing [MainActivity.liveStreamCacheByChannelId]
     * when [allowCached] is set. Non-blank, non-loopback results are cached; cached entries that
     * are loopback URLs or older than 20s are evicted first.
     */
    fun resolveLiveStreamWithCache(
        client: PortalClient,
        channel: LiveChannel,
        allowCached: Boolean,
    ): LiveStreamResolution {
        // Taken before any network call, so a fresh entry's age counts from the start of the
        // resolve.
        val nowElapsedMs = SystemClock.elapsedRealtime()
        if (allowCached) {
            val cached = host.liveStreamCacheByChannelId[channel.id]
            if (cached != null) {
                if (isLoopbackPlaybackUrl(cached.url)) {
                    clearCachedLiveStream(channel.id, reason = "cached_loopback_url")
                } else {
                    val ageMs = nowElapsedMs - cached.resolvedAtElapsedMs
                    // A cached, non-loopback URL is reused while at most 20 seconds old. Example:
                    // resolved at 100000 ms and asked at 115000 ms gives age 15000 and the cached
                    // link; asked at 121000 ms gives 21000, so the entry is dropped and the stream
                    // resolved again.
                    if (ageMs <= 20_000L && cached.url.isNotBlank()) {
                        AppLogging.i(
                            "StreamApp",
                            "live_resolve source=cached channelId=${channel.id} title=${channel.title} ageMs=$ageMs",
                        )
                        // The resolve time is recorded for cache hits too, so the ready log's
                        // resolveMs stays meaningful.
                        livePreviewResolvedAtMs = SystemClock.elapsedRealtime()
                        return LiveStreamResolution(url = cached.url, fromCache = true)
                    }
                    clearCachedLiveStream(channel.id, reason = "expired ageMs=$ageMs")
                }
            }
        }
        val fresh = client.resolveLiveStream(channel)
        livePreviewResolvedAtMs = SystemClock.elapsedRealtime()
        // A blank or loopback result is still returned to the caller but never cached.
        if (fresh.isNotBlank() && !isLoopbackPlaybackUrl(fresh)) {
            host.liveStreamCacheByChannelId[channel.id] = CachedLiveStream(fresh, nowElapsedMs)
        }
        AppLogging.i(
            "StreamApp",
            "live_resolve source=fresh channelId=${channel.id} title=${channel.title}",
        )
        return LiveStreamResolution(url = fresh, fromCache = false)
    }

    /**
     * Logs only when an entry was actually removed, so repeated clears for the same channel stay
     * quiet.
     */
    fun clearCachedLiveStream(channelId: String, reason: String) {
        if (host.liveStreamCacheByChannelId.remove(channelId) != null) {
            AppLogging.w("StreamApp", "live_cache cleared channelId=$channelId reason=$reason")
        }
    }

    /**
     * Compares the trimmed, lower-cased URL against each LOOPBACK_PREFIXES entry.
     */
    private fun isLoopbackPlaybackUrl(url: String): Boolean {
        val normalized = url.trim().lowercase(Locale.US)
        return LOOPBACK_PREFIXES.any { normalized.startsWith(it) }
    }


    /**
     * Builds (or adopts) the preview player for [channel] and starts playing [streamUrl].
     * Player errors retry through [retryLivePreview] while [attempt] is below 2; after that
     * the failure placeholder is shown.
     *
     * @param adopted a player handed over via [LivePlayerHandoff] for the same channel and
     *   link. Reused in place of building a new `ExoPlayer`; `null` for a freshly resolved
     *   stream.
     */
    fun startLivePreviewPlayback(
        channel: LiveChannel,
        streamUrl: String,
        playbackHeaders: Map<String, String>,
        attempt: Int = 0,
        adopted: ExoPlayer? = null,
    ) {
        if (previewSuspendedForIdle) {
            // Don't bind a player while suspended; drop a handed-over one.
            adopted?.release()
            return
        }
        // The previous preview player is released before a new one is built or adopted, so only
        // one preview player is held.
        releaseLivePreviewPlayer()
        // Remember the link on display.
        host.livePreviewCast = MainActivity.PreviewCast(streamUrl, playbackHeaders, channel.title)
        // The User-Agent header is taken out of the map and set through setUserAgent, while the
        // remaining headers go out as default request properties on every stream request;
        // livePreviewCast, set just above, is what playChannel reads when deciding to hand this
        // player over.
        val userAgent = playbackHeaders["User-Agent"].orEmpty()
        val streamRequestHeaders = playbackHeaders.toMutableMap()
        streamRequestHeaders.remove("User-Agent")
        // A blank User-Agent falls back to an STB browser agent; connect/read time out after 5s/6s.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setUserAgent(
                userAgent.ifBlank {
                    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
                },
            )
            .setDefaultRequestProperties(streamRequestHeaders)
            .setConnectTimeoutMs(5000)
            .setReadTimeoutMs(6000)
        // Decoder fallback lets the renderer try another decoder when one fails to initialize, and
        // the FailedDecoders selector skips decoders already recorded as failing for this channel.
        val renderersFactory = DefaultRenderersFactory(host)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector(FailedDecoders.selectorFor(channel.id))
        // Build a new player unless one was handed over.
        val player = adopted ?: ExoPlayer.Builder(host, renderersFactory)
            .setTrackSelector(PlaybackNetworkProfile.trackSelector(host))
            .apply { PlaybackNetworkProfile.loadControl(host, false)?.let { setLoadControl(it) } }
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(dataSourceFactory, PlaybackNetworkProfile.extractorsFactory())
                    .setLoadErrorHandlingPolicy(PlaybackNetworkProfile.loadErrorPolicy(1)),
            )
            .build()
        // Assigned before listeners are added; every listener compares against
        // host.livePreviewPlayer to ignore events from a player that has since been replaced.
        host.livePreviewPlayer = player
        // The preview on Home plays muted.
        if (host.currentDestination == NavDestination.HOME) {
            player.volume = 0f
        }
        // Only the active host's view receives the player; the other host keeps its placeholder.
        activeLivePreviewHost().playerView.player = player
        // Logs segment-fetch errors even when playback never escalates to a player error.
        val loadErrorListener = object : AnalyticsListener {
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean,
            ) {
                val chosenAt = livePreviewChosenAtMs
                // sinceChosenMs is -1 when no selection time was recorded.
                val sinceChosenMs = if (chosenAt > 0L) SystemClock.elapsedRealtime() - chosenAt else -1L
                AppLogging.w(
                    "StreamApp",
                    "live_preview_load_error channelId=${channel.id} attempt=$attempt sinceChosenMs=$sinceChosenMs" +
                        " loadMs=${loadEventInfo.loadDurationMs} bytes=${loadEventInfo.bytesLoaded}" +
                        " error=${error.javaClass.simpleName}: ${error.message?.take(120)}",
                )
            }
        }
        player.addAnalyticsListener(loadErrorListener)
        val playerListener = object : Player.Listener {
            private var firstReadyAtMs = 0L

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Events are ignored once this player is no longer the preview player or another
                // channel is selected, so a released or handed-over player cannot change the
                // current preview.
                if (host.livePreviewPlayer !== player || host.selectedLiveChannel?.id != channel.id) return
                when (playbackState) {
                    Player.STATE_BUFFERING -> {
                        // A rebuffer within 20s of the first STATE_READY counts as an early rebuffer.
                        if (firstReadyAtMs != 0L &&
                            SystemClock.elapsedRealtime() - firstReadyAtMs <= 20_000L
                        ) {
                            PlaybackNetworkProfile.noteLiveEarlyRebuffer("preview")
                        }
                        // Each buffering phase shows the spinner again and re-arms the watchdog,
                        // so a rebuffer that never recovers is caught as not_ready.
                        showLivePreviewPlaceholder(host.getString(R.string.live_preview_loading), loading = true)
                        armLivePreviewWatchdog(channel, attempt)
                    }
                    Player.STATE_READY -> {
                        if (firstReadyAtMs == 0L) {
                            // One ready log per start; resolveMs separates the stream resolve
                            // time from the player's own startup time.
                            firstReadyAtMs = SystemClock.elapsedRealtime()
                            deadLinkChannelIds.remove(channel.id)
                            val chosenAt = livePreviewChosenAtMs
                            if (chosenAt > 0L) {
                                val totalMs = firstReadyAtMs - chosenAt
                                // resolveMs is clamped at 0: for an adopted player the resolve
                                // time stays 0 from scheduleLivePreview, which would otherwise
                                // give a negative value.
                                val resolveMs = (livePreviewResolvedAtMs - chosenAt).coerceAtLeast(0L)
                                AppLogging.i(
                                    "StreamApp",
                                    "live_preview_ready channelId=${channel.id} title=${channel.title}" +
                                        " attempt=$attempt totalMs=$totalMs resolveMs=$resolveMs",
                                )
                            }
                        }
                        // Recording the position at READY gives the watchdog its baseline for
                        // deciding whether playback moved.
                        livePreviewLastPositionMs = player.currentPosition
                        armLivePreviewWatchdog(channel, attempt)
                        showLivePreviewPlaceholder("", loading = false, visible = false)
                        // The guide is requested once playback is ready; loadLivePreviewEpg skips
                        // keys already cached or loading.
                        loadLivePreviewEpg(channel)
                    }
                }
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // The video's size and pixel ratio are forwarded so the portrait layout can size
                // the preview to the stream.
                if (host.livePreviewPlayer !== player || host.selectedLiveChannel?.id != channel.id) return
                host.livePortraitLayout.setPreviewVideoAspect(
                    videoSize.width,
                    videoSize.height,
                    videoSize.pixelWidthHeightRatio,
                )
            }
            override fun onPlayerError(error: PlaybackException) {
                // Ignore errors from a player that is no longer the preview player, or for a
                // channel the user has already left.
                if (host.livePreviewPlayer !== player || host.selectedLiveChannel?.id != channel.id) return
                // Stop the watchdog before any retry is scheduled.
                clearLivePreviewWatchdog()
                // The subscription is checked first: an expired one shows the notice and ends
                // handling without any retry.
                if (stopPreviewIfSubscriptionExpired(channel, "player_error")) {
                    return
                }
                // Unsupported video format: no retry, show the reason instead.
                UnsupportedVideo.describe(error)?.let { why ->
                    AppLogging.w("StreamApp", "live_preview_unsupported_video channelId=${channel.id} title=${channel.title} format=$why")
                    // Invalidate in-flight preview requests before dropping the player.
                    host.livePreviewRequestSeq++
                    releaseLivePreviewPlayer()
                    showLivePreviewPlaceholder(host.getString(R.string.live_preview_unsupported_video, why))
                    return
                }
                // This attempt's decoder died — remember it so the next selector for this
                // channel routes around it.
                FailedDecoders.note(channel.id, error)?.let {
                    AppLogging.w("StreamApp", "live_preview_decoder_skipped channelId=${channel.id} decoder=$it")
                }
                // Retry while attempt < 2; a fresh link is requested after an HTTP error or from
                // the second retry on.
                if (attempt < 2) {
                    val httpCode = PlaybackNetworkProfile.httpResponseCode(error)
                    // Example: a timeout on attempt 0 carries no HTTP code, so attempt 1 reuses
                    // the cached URL; any error on attempt 1 clears the cache before attempt 2; an
                    // error on attempt 2 skips this branch and shows the failure message.
                    val freshLink = isRetryableLiveHttpError(error) || attempt >= 1
                    AppLogging.w(
                        "StreamApp",
                        "live_preview_retry channelId=${channel.id} title=${channel.title} attempt=${attempt + 1} freshLink=$freshLink error=${error.errorCodeName}${httpCode?.let { " http=$it" }.orEmpty()}${error.cause?.message?.let { " cause=$it" }.orEmpty()}",
                    )
                    if (freshLink) {
                        clearCachedLiveStream(channel.id, reason = "preview_retry")
                    }
                    if (httpCode == 404) {
                        deadLinkChannelIds += channel.id
                    }
                    retryLivePreview(channel, attempt + 1)
                    return
                }
                AppLogging.e("StreamApp", "live_preview error channelId=${channel.id} title=${channel.title} error=${error.errorCodeName}${PlaybackNetworkProfile.httpResponseCode(error)?.let { " http=$it" }.orEmpty()}", error)
                showLivePreviewPlaceholder(livePreviewFailureMessage())
            }
        }
        player.addListener(playerListener)
        previewListeners = playerListener to loadErrorListener
        // A URL containing ".m3u8" anywhere, in any case, is marked as HLS, so the media source
        // factory does not have to infer the type from the path.
        val media = MediaItem.Builder()
            .setUri(streamUrl)
            .apply {
                if (streamUrl.contains(".m3u8", ignoreCase = true)) {
                    setMimeType(MimeTypes.APPLICATION_M3U8)
                }
            }
            .build()
        // No media item is set since the adopted player already holds the link. A player already
        // in READY reports no new transition into READY, so the placeholder is hidden and the
        // guide loaded here rather than in the listener.
        if (adopted != null) {
            // The adopted player is already loaded with this link: resume it, and re-arm the
            // watchdog so a frozen adopted stream still recovers.
            player.playWhenReady = true
            livePreviewLastPositionMs = player.currentPosition
            if (player.playbackState == Player.STATE_READY) {
                showLivePreviewPlaceholder("", loading = false, visible = false)
                loadLivePreviewEpg(channel)
            }
            armLivePreviewWatchdog(channel, attempt)
            return
        }
        // A freshly built player gets the media item, prepares and starts as soon as it is ready.
        player.setMediaItem(media)
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Parses "rate limited; retry after Ns" from [error]'s message and returns a wait before
     * retrying in milliseconds, or null for other errors.
     */
    internal fun rateLimitWaitMs(error: Throwable): Long? {
        // Example: "rate limited; retry after 30s" gives 31 s, so 31000 ms goes to
        // RetryPacing.afterRateLimit; "after 0s" becomes 1 s and is raised to 2000 ms; "after
        // 500s" is capped at 180000 ms. A message without the pattern, or a number too long for a
        // Long, gives null.
        val match = Regex("""rate limited; retry after (\d+)s""").find(error.message.orEmpty())
            ?: return null
        // Wait N + 1 seconds, kept within 2..180 seconds.
        val seconds = match.groupValues[1].toLongOrNull() ?: return null
        return RetryPacing.afterRateLimit((seconds + 1).coerceIn(2L, 180L) * 1_000L)
    }

    /**
     * Schedules another preview attempt for [channel], tied to the current preview request
     * sequence.
     */
    internal fun retryLivePreview(channel: LiveChannel, attempt: Int) {
        // The request sequence current at this moment is captured and passed to
        // retryLivePreviewAttempt together with the attempt number.
        val requestSeq = host.livePreviewRequestSeq
        host.lifecycleScope.launch {
            retryLivePreviewAttempt(attempt, requestSeq, channel)
        }
    }

    /** True when [error] carries an HTTP response code, i.e. the server answered. */
    fun isRetryableLiveHttpError(error: Throwable): Boolean =
        PlaybackNetworkProfile.httpResponseCode(error) != null

    /**
     * Views are detached first so no preview host keeps a reference to the released player, and
     * the host field is cleared so the listeners' identity checks fail for it.
     */
    fun releaseLivePreviewPlayer() {
        // Detach the player from every preview host before releasing it.
        livePreviewHosts().forEach { it.playerView.player = null }
        host.livePreviewPlayer?.release()
        host.livePreviewPlayer = null
    }

    @Volatile
    var previewLoading: Boolean = false
        private set
    /**
     * Updates overlay, spinner and message on both hosts. Inside the forEach, host names the
     * LivePreviewHost and shadows the section's host property; the lines after the loop use the
     * activity again. The loading guard is removed on every call and reposted for 30 seconds only
     * for a visible loading state, and previewLoading mirrors that state.
     */
    fun showLivePreviewPlaceholder(message: String, loading: Boolean = false, visible: Boolean = true) {
        livePreviewHosts().forEach { host ->
            host.overlay.visibility = if (visible) View.VISIBLE else View.GONE
            host.loading.visibility = if (visible && loading) View.VISIBLE else View.GONE
            host.statusText.text = message
        }
        host.uiHandler.removeCallbacks(previewLoadingGuard)
        if (visible && loading) {
            host.uiHandler.postDelayed(previewLoadingGuard, 30_000L)
        }
        previewLoading = visible && loading
    }

    /**
     * Guide text comes only from the cache; an entry older than five minutes (300000 ms) is
     * removed and an empty text returned, which also lets loadLivePreviewEpg fetch it again.
     */
    private fun buildLivePreviewMeta(channel: LiveChannel): CharSequence {
        val cacheKey = LiveBrowseFormatting.livePreviewEpgCacheKey(host.currentPortalConfig, channel)
        val cached = host.livePreviewEpgCacheByChannelKey[cacheKey] ?: return ""
        if (SystemClock.elapsedRealtime() - cached.fetchedAtElapsedMs > 300_000L) {
            host.livePreviewEpgCacheByChannelKey.remove(cacheKey)
            return ""
        }
        return cached.metaText
    }

    /**
     * Removing before inserting moves the key to the end of an insertion-ordered map, and the loop
     * then drops the first keys until at most 128 remain, so the entries stored longest ago go
     * first.
     */
    fun rememberLivePreviewEpg(cacheKey: String, metaText: CharSequence) {
        host.livePreviewEpgCacheByChannelKey.remove(cacheKey)
        host.livePreviewEpgCacheByChannelKey[cacheKey] = CachedLivePreviewEpg(
            metaText = metaText,
            fetchedAtElapsedMs = SystemClock.elapsedRealtime(),
        )
        while (host.livePreviewEpgCacheByChannelKey.size > 128) {
            val eldestKey = host.livePreviewEpgCacheByChannelKey.keys.firstOrNull() ?: break
            host.livePreviewEpgCacheByChannelKey.remove(eldestKey)
        }
    }

    /**
     * A click plays the channel through playChannel in both layout modes.
     */
    fun handleLiveChannelClick(channel: LiveChannel) {
        if (host.browseLayoutFull) {
            playChannel(channel)
        } else {
            playChannel(channel)
        }
    }

    /**
     * Makes a preview view clickable and focusable; a click plays whichever channel is selected at
     * that moment.
     */
    private fun bindTouchPreviewPlaybackClick(view: View) {
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener {
            host.selectedLiveChannel?.let { playChannel(it) }
        }
    }

    /**
     * Opens the full-screen player. Without activation, a client or a playback command it only
     * posts a status. The rest runs on the lifecycle scope after the parental check, which may
     * prompt, and the busy overlay is shown only when no preview of the same channel is on screen.
     */
    fun playChannel(channel: LiveChannel, openEpg: Boolean = false) {
        if (!host.ensureActivationAllowsPlayback()) return
        val client = host.currentClient
        if (client == null) {
            host.updateStatus(host.getString(R.string.status_connect_portal_first), true)
            return
        }
        if (channel.cmd.isBlank()) {
            host.updateStatus(host.getString(R.string.status_selected_channel_no_playback_command), true)
            return
        }
        host.lifecycleScope.launch {
            if (!host.liveParentalGate.ensureLiveChannelAccessAllowed(channel, true)) return@launch
            val preservePlaybackSurface = host.livePreviewPlayer != null &&
                host.selectedLiveChannel?.id == channel.id
            if (!preservePlaybackSurface) {
                host.setBusy(true, host.getString(R.string.status_resolving))
            }
            try {
                val reusablePlayer = host.livePreviewPlayer
                val reusableCast = host.livePreviewCast
                // The running preview is reused only when it plays the selected channel, has a
                // recorded link, carries no error, and is ready or buffering.
                val canReuseLivePlayer = reusablePlayer != null &&
                    reusableCast?.url.orEmpty().isNotBlank() &&
                    host.selectedLiveChannel?.id == channel.id &&
                    reusablePlayer.playerError == null &&
                    (reusablePlayer.playbackState == Player.STATE_READY || reusablePlayer.playbackState == Player.STATE_BUFFERING)
                focusLiveChannel(channel, schedulePreview = false)
                cancelLivePreviewRequests()
                clearLivePreviewWatchdog()
                if (canReuseLivePlayer) {
                    // The running preview player is handed over to the player screen as is.
                    val preview = reusablePlayer
                    // The preview listeners are removed and the host field cleared before the
                    // player is given away, so preview callbacks stop acting on it and
                    // releaseLivePreviewPlayer no longer reaches it.
                    previewListeners?.let { (listener, analyticsListener) ->
                        preview.removeListener(listener)
                        preview.removeAnalyticsListener(analyticsListener)
                    }
                    previewListeners = null
                    host.livePreviewPlayer = null
                    LivePlayerHandoff.give(channel.id, preview)
                    AppLogging.i(TAG, "live_handoff_give channelId=${channel.id} state=${preview.playbackState}")
                } else {
                    releaseLivePreviewPlayer()
                }
                val resolved = if (canReuseLivePlayer) {
                    LiveStreamResolution(reusableCast?.url.orEmpty(), fromCache = true)
                } else {
                    // Without reuse the stream is resolved on IO through resolveChannelStream;
                    // reuse keeps the preview's URL and reports it as a cached resolution.
                    withContext(Dispatchers.IO) { resolveChannelStream(this@LiveSection, client, channel) }
                }

                // History is recorded for the current portal and the rows refreshed so the history
                // count includes this channel.
                host.liveTvStateStorage.recordHistoryChannelId(currentPortalUrl(), channel.id)
                refreshLiveCategories(false)
                // Channel up and down list: on Home the quick-access history when it has more than
                // one entry, else the full listing when larger than one, else just this channel;
                // elsewhere the displayed list, or the channel alone. channelIndex is -1 when the
                // channel is not in that list.
                val playlist = when {
                    host.currentDestination == NavDestination.HOME -> homeTvQuickAccessChannelsForCurrentPortal()
                        .takeIf { it.size > 1 }
                        ?: allChannelsForListing().takeIf { it.size > 1 }
                        ?: listOf(channel)
                    host.displayedLiveChannels.isNotEmpty() -> host.displayedLiveChannels
                    else -> listOf(channel)
                }
                val channelIndex = playlist.indexOfFirst { it.id == channel.id }
                // Leaving from Home stores the channel, its scope category (or "all") and a
                // snapshot so the Home shell can be restored on return; from any other destination
                // such a context is cleared.
                if (host.currentDestination == NavDestination.HOME) {
                    val scopeCategory = host.liveParentalGate.resolveLiveScopeCategoryForChannel(channel, null)
                    host.pendingHomeLiveReturnContext = PendingHomeLiveReturnContext(
                        channelId = channel.id,
                        preferredCategoryId = scopeCategory?.id?.takeIf { it.isNotBlank() } ?: "all",
                        channelSnapshot = channel,
                    )
                    host.stagePendingHomeLiveReturnShellOnPause = true
                    host.showPlayerTransitionOverlay("Opening ${channel.title}...")
                } else {
                    host.clearPendingHomeLiveReturnContext()
                }
                // After a reuse the portal session is not refreshed on resume.
                host.refreshPortalSessionOnResume = !canReuseLivePlayer
                PlayerActivityBase.rememberNumberJumpChannels(host.liveSection.allChannelsForListing())
                PlayerActivityBase.rememberCinemaCategories(cinemaSheetCategories())
                host.playerLauncher.launch(
                    PlayerActivityBase.newIntent(
                        context = host,
                        title = channel.title,
                        streamUrl = resolved.url,
                        headers = client.playbackHeaders(),
                        streamSource = when {
                            canReuseLivePlayer -> "handoff"
                            resolved.fromCache -> "cached"
                            else -> "fresh"
                        },
                        epgChannelId = channel.id,
                        channelCmd = channel.cmd,
                        portalBaseUrl = host.currentPortalConfig?.baseUrl.orEmpty(),
                        stalkerBaseUrl = client.baseUrl,
                        macAddress = host.currentPortalConfig?.macAddress.orEmpty(),
                        channelIndex = channelIndex,
                        channelPlaylist = playlist,
                        liveScopeCategoryId = host.selectedLiveCategory?.id.orEmpty(),
                        openGuideOnStart = openEpg,
                    ),
                    if (canReuseLivePlayer) {
                        // A handed-over player opens with no transition animation, so the video
                        // continues without a visible switch.
                        ActivityOptionsCompat.makeCustomAnimation(host, 0, 0)
                    } else {
                        null
                    },
                )
                host.updateStatus(host.getString(R.string.status_starting_title, displayLiveChannelTitle(channel)))
            } catch (error: Exception) {
                host.updateStatus(error.message ?: host.getString(R.string.playback_error), true)
            } finally {
                // Busy is cleared on every path that got past the parental check, including the
                // one where it was never set because the surface was kept.
                host.setBusy(false)
            }
        }
    }

    /**
     * Compares the trimmed id, the same form the toggle functions store.
     */
    fun isFavouriteChannel(channel: LiveChannel): Boolean =
        channel.id.trim() in host.favoriteLiveChannelIds

    /**
     * Applies locally stored favourites at once when there are any, then fetches the portal's set
     * on IO, replacing any earlier load job. A fetch failure keeps the local set. The result is
     * dropped if the portal changed meanwhile; otherwise it is stored locally and applied when it
     * differs. Example: local {a, b}, portal {b}: {b} is saved and shown.
     */
    fun loadFavouritesAfterConnect(
        client: PortalClient,
        portalUrl: String,
    ) {
        host.deferredStartupFavoriteLoadJob?.cancel()
        val localFavouriteIds = host.liveFavoriteStorage.loadFavoriteIds(portalUrl)
        if (localFavouriteIds.isNotEmpty()) {
            host.favoriteLiveChannelIds = localFavouriteIds
            refreshLiveCategories(refreshHomeHistory = false)
            host.channelAdapter.notifyFavouritesChanged()
            host.liveBrowseChannelAdapter.notifyFavouritesChanged()
        }
        host.deferredStartupFavoriteLoadJob = host.lifecycleScope.launch {
            val portalFavoriteIds = try {
                withContext(Dispatchers.IO) {
                    client.fetchFavoriteIds()
                }
            } catch (error: Exception) {
                AppLogging.w("EvneNix", "live_favourites_fetch_failed error=${error.javaClass.simpleName}")
                return@launch
            }
            // Ignore the result if the portal changed while loading.
            if (portalUrl != currentPortalUrl()) return@launch

            persistFavouritesLocally(portalFavoriteIds)
            if (portalFavoriteIds == localFavouriteIds) return@launch

            host.favoriteLiveChannelIds = portalFavoriteIds
            refreshLiveCategories(refreshHomeHistory = false)
            host.channelAdapter.notifyFavouritesChanged()
            host.liveBrowseChannelAdapter.notifyFavouritesChanged()
        }
    }

    /**
     * The storage key is the client's base URL, then the configured portal URL; with neither,
     * nothing is saved.
     */
    private fun persistFavouritesLocally(favouriteIds: Set<String>) {
        val portalUrl = host.currentClient?.baseUrl
            ?: host.currentPortalConfig?.baseUrl
            ?: return
        host.liveFavoriteStorage.saveFavoriteIds(portalUrl, favouriteIds)
    }

    /**
     * Sends the whole updated id set to the portal and changes host state and local storage only
     * after the request succeeds; a failure only posts an error. No client or a blank id stops
     * early. Removing a favourite while the favourites category is selected reopens it so the row
     * disappears; otherwise the adapters only redraw their favourite marks.
     */
    fun toggleFavouriteForChannel(channel: LiveChannel) {
        val client = host.currentClient ?: return
        val channelId = channel.id.trim()
        if (channelId.isBlank()) {
            host.updateStatus(host.getString(R.string.status_favourite_failed), isError = true)
            return
        }

        val wasFavorite = channelId in host.favoriteLiveChannelIds
        val updatedFavorites = host.favoriteLiveChannelIds.toMutableSet().apply {
            if (wasFavorite) remove(channelId) else add(channelId)
        }.toSet()

        host.updateStatus(host.getString(R.string.status_updating_favourite))
        host.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    client.setFavoriteStatuses(updatedFavorites)
                }

                host.favoriteLiveChannelIds = updatedFavorites
                persistFavouritesLocally(updatedFavorites)
                refreshLiveCategories(refreshHomeHistory = false)

                val selectedCategory = host.selectedLiveCategory
                if (
                    wasFavorite &&
                    selectedCategory?.id == "__favorites__"
                ) {
                    openLiveCategory(
                        selectedCategory,
                        false,
                        false,
                    )
                } else {
                    host.channelAdapter.notifyFavouritesChanged()
                    host.liveBrowseChannelAdapter.notifyFavouritesChanged()
                }

                updateLiveFavouriteButton(host.selectedLiveChannel)
                host.updateStatus(
                    host.getString(
                        if (wasFavorite) R.string.status_favourite_removed else R.string.status_favourite_added,
                    ),
                )
            } catch (_: Exception) {
                host.updateStatus(host.getString(R.string.status_favourite_failed), isError = true)
            }
        }
    }

    /**
     * Favourite toggle for the selected channel with focus handling. previousIndex is clamped to 0
     * when the channel is not listed. After success, a removal inside the favourites category
     * rebuilds that list; otherwise the button is refreshed and, if it had focus, focus returns to
     * the channel row without restarting the preview. The finally block refreshes the button for
     * whichever channel is then selected.
     */
    fun toggleFavouriteForSelectedChannel() {
        val client = host.currentClient ?: return
        val channel = host.selectedLiveChannel ?: return
        val channelId = channel.id.trim()
        if (channelId.isBlank()) {
            host.updateStatus(host.getString(R.string.status_favourite_failed), isError = true)
            return
        }

        val previousIndex = host.displayedLiveChannels.indexOfFirst { it.id == channelId }
            .coerceAtLeast(0)
        val wasFavorite = channelId in host.favoriteLiveChannelIds
        val becameFavorite = !wasFavorite
        val updatedFavorites = host.favoriteLiveChannelIds.toMutableSet().apply {
            if (wasFavorite) remove(channelId) else add(channelId)
        }.toSet()
        val favoriteActionFocused = isLiveFavouriteActionFocused()

        livePreviewHosts().forEach { previewHost ->
            previewHost.favoriteButton.isEnabled = false
        }
        updateLiveFavouriteButton(channel)
        host.updateStatus(host.getString(R.string.status_updating_favourite))
        host.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    client.setFavoriteStatuses(updatedFavorites)
                }
                host.favoriteLiveChannelIds = updatedFavorites
                persistFavouritesLocally(updatedFavorites)
                refreshLiveCategories(refreshHomeHistory = false)

                val selectedCategory = host.selectedLiveCategory
                if (selectedCategory?.id == "__favorites__" && !becameFavorite) {
                    rebuildFavouritesAfterRemoval(previousIndex = previousIndex)
                } else {
                    updateLiveFavouriteButton(channel)
                    if (favoriteActionFocused) {
                        requestFocusOnSelectedLiveChannelForCurrentDestination(
                            suppressPreviewReschedule = true,
                        )
                    }
                }

                host.updateStatus(
                    host.getString(
                        if (becameFavorite) R.string.status_favourite_added else R.string.status_favourite_removed,
                    ),
                )
            } catch (_: Exception) {
                host.updateStatus(host.getString(R.string.status_favourite_failed), isError = true)
                if (favoriteActionFocused) {
                    requestFocusOnSelectedLiveChannelForCurrentDestination(
                        suppressPreviewReschedule = true,
                    )
                }
            } finally {
                updateLiveFavouriteButton(host.selectedLiveChannel)
            }
        }
    }

    /**
     * Redraws the favourites list in the current layout after a removal. An empty result expands
     * the panels, clears the selection, switches the channels page to the categories page and
     * focuses the category row. Otherwise the channel at the removed index, or the new last one,
     * is selected: removing index 4 of 5 leaves 4 and selects index 3.
     */
    private fun rebuildFavouritesAfterRemoval(previousIndex: Int) {
        val favorites = applyLiveChannelSort(favoriteChannelsForCurrentPortal())
        host.displayedLiveChannels = favorites
        val embeddedBrowse = host.currentDestination == NavDestination.LIVE_TV_CATEGORIES
        if (embeddedBrowse) {
            host.liveBrowseChannelAdapter.submitItems(favorites)
            host.binding.liveEmbeddedChannelsEmptyText.text =
                host.getString(R.string.empty_favourite_channels)
            host.binding.liveEmbeddedChannelsEmptyText.visibility =
                if (favorites.isEmpty()) View.VISIBLE else View.GONE
        } else {
            host.channelAdapter.submitItems(favorites)
            host.binding.channelsHeader.text =
                host.getString(R.string.favourite_category_title)
            host.binding.channelsEmptyText.text =
                host.getString(R.string.empty_favourite_channels)
            host.binding.channelsEmptyText.visibility =
                if (favorites.isEmpty()) View.VISIBLE else View.GONE
        }

        if (favorites.isEmpty()) {
            if (embeddedBrowse) {
                setLiveBrowsePanelsCollapsed(false, animated = true)
            }
            clearLivePreviewSelection(host.getString(R.string.empty_favourite_channels))
            if (!embeddedBrowse) {
                host.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
            }
            focusSelectedLiveCategory()
            return
        }

        val nextIndex = previousIndex.coerceAtMost(favorites.lastIndex)
        val nextChannel = favorites[nextIndex]
        // focusLiveChannel schedules a preview here, since the selected channel has changed.
        focusLiveChannel(nextChannel)
        if (embeddedBrowse) {
            host.requestFocusOnRecyclerPosition(
                host.binding.liveEmbeddedChannelsRecycler,
                nextIndex,
            )
        } else {
            requestFocusOnLiveChannel(nextIndex)
        }
    }

    /** Base URL of the current portal, or an empty string when none is configured. */
    private fun currentPortalUrl(): String = host.currentPortalConfig?.baseUrl ?: ""

    /** Subscription notice for the current portal, or null when there is none. */
    private fun expiredSubscriptionNotice(): String? =
        PortalSubscriptionNotice.messageFor(currentPortalUrl())

    /**
     * Preview failure message: the subscription notice when there is one, otherwise the generic
     * live preview error.
     */
    fun livePreviewFailureMessage(): String =
        expiredSubscriptionNotice() ?: host.getString(R.string.live_preview_error)

    /**
     * Stops the live preview and shows the subscription notice when one applies.
     * @return true when the subscription notice was shown.
     */
    fun stopPreviewIfSubscriptionExpired(channel: LiveChannel, where: String): Boolean {
        // Returns false without side effects when no notice applies. Otherwise it invalidates
        // pending requests, stops the watchdog, releases the player and shows the notice; callers
        // abandon their retry paths on true.
        val notice = expiredSubscriptionNotice() ?: return false
        AppLogging.w(
            "EvneNix",
            "live_preview_subscription_expired channelId=${channel.id} at=$where",
        )
        host.livePreviewRequestSeq++
        clearLivePreviewWatchdog()
        releaseLivePreviewPlayer()
        showLivePreviewPlaceholder(notice)
        return true
    }

    /**
     * Handles the player activity result. Categories and home history are refreshed for every
     * result. With a destination extra, the cache entry of a reported broken channel is cleared,
     * the returned channel is selected and stored as the return context, and navigation is posted
     * to run after this callback. Without it, the cache entry is cleared and the returned channel
     * applied.
     */
    fun handlePlayerResult(resultCode: Int, data: Intent?) =
        with(host) {
            refreshLiveCategories(refreshHomeHistory = true)
            if (resultCode != Activity.RESULT_OK || data == null) return@with
            data.getStringExtra("extra_open_destination")
                ?.takeIf { it.isNotBlank() }
                ?.let { destination ->
                    data.getStringExtra("extra_clear_live_cache_channel_id")
                        ?.takeIf { it.isNotBlank() }
                        ?.let { channelId -> clearCachedLiveStream(channelId, "player_reported_http_failure") }
                    resolveReturnedLiveChannel(data)?.let { returnedChannel ->
                        focusLiveChannel(returnedChannel, schedulePreview = false)
                        pendingHomeLiveReturnContext =
                            PendingHomeLiveReturnContext(
                                returnedChannel.id,
                                returnedLiveCategoryId(data, returnedChannel),
                                returnedChannel
                            )
                    }
                    uiHandler.post { openFromPictureMenu(destination) }
                    return@with
                }
            data.getStringExtra("extra_clear_live_cache_channel_id")
                ?.takeIf { it.isNotBlank() }
                ?.let { channelId -> clearCachedLiveStream(channelId, "player_reported_http_failure") }
            applyReturnedLiveChannelSelection(data)
        }

    /**
     * Maps the player menu's destination: "portal" opens the server page, "settings" opens
     * settings and asks to return to the picture on resume, "movies" opens movies and loads them
     * if needed, and any other value opens the live categories page, restores the return context
     * and focuses the embedded channel.
     */
    private fun openFromPictureMenu(destination: String) =
        with(host) {
            when (destination) {
                "portal" -> {
                    navigationSection.selectNavDestination(NavDestination.SERVER)
                    startupSection.selectServerPage(ServerPage.SERVER, true)
                }
                "settings" -> {
                    returnToPictureOnResume = true
                    startupSection.openSettings2()
                }
                "movies" -> {
                    navigationSection.selectNavDestination(NavDestination.MOVIES)
                    movieBrowseSection.loadMoviesIfNeeded()
                }
                else -> {
                    navigationSection.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
                    homeStageSection.restorePendingHomeLiveReturnContextIfNeeded()
                    requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule = false)
                }
            }
        }

    /**
     * An explicit category id is used only when it resolves to a non-group category; otherwise the
     * parental gate's category for the channel, then "all".
     */
    private fun returnedLiveCategoryId(
        data: Intent,
        returnedChannel: LiveChannel
    ): String =
        with(host) {
            val explicitId = data.getStringExtra("extra_return_live_category_id").orEmpty()
            if (explicitId.isNotBlank() && findLiveCategoryById(explicitId)?.isGroup == false) {
                return explicitId
            }
            return liveParentalGate
                .resolveLiveScopeCategoryForChannel(returnedChannel, null)
                ?.id
                ?.takeIf { it.isNotBlank() }
                ?: "all"
        }

    /**
     * Applies the returned channel; an unknown channel does nothing. A pending Home return context
     * is updated and restored through the home stage instead. On the categories page a returned
     * leaf category other than the selected one is opened, with its parent expanded, and the
     * channel focused without a new preview; otherwise the channel is selected and focused if
     * listed.
     */
    private fun applyReturnedLiveChannelSelection(data: Intent): Unit =
        with(host) {
            val returnedChannel = resolveReturnedLiveChannel(data) ?: return

            pendingHomeLiveReturnContext?.let { pendingContext ->
                val categoryId = returnedLiveCategoryId(data, returnedChannel)
                pendingHomeLiveReturnContext =
                    pendingContext.copy(returnedChannel.id, categoryId, returnedChannel)
                host.homeStageSection.restorePendingHomeLiveReturnContextIfNeeded()
                return
            }

            val returnedCategoryId = data.getStringExtra("extra_return_live_category_id").orEmpty()
            val mustRestoreCategory =
                returnedCategoryId.isNotBlank() &&
                    returnedCategoryId != selectedLiveCategory?.id &&
                    currentDestination == NavDestination.LIVE_TV_CATEGORIES

            if (mustRestoreCategory) {
                val targetCategory = findLiveCategoryById(returnedCategoryId)?.takeIf { !it.isGroup }
                if (targetCategory != null) {
                    if (targetCategory.isChild) expandedLiveCategoryGroupId = targetCategory.parentGroupId
                    suppressNextLiveChannelPreviewFocusId = returnedChannel.id
                    applyEmbeddedLiveCategorySelection(
                        category = targetCategory,
                        requestFocus = false,
                        preferredChannelId = returnedChannel.id
                    )
                    focusLiveChannel(returnedChannel, schedulePreview = false)
                    requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule = true)
                    return
                }
            }

            focusLiveChannel(returnedChannel, schedulePreview = false)
            if (displayedLiveChannels.any { it.id == returnedChannel.id }) {
                when (currentDestination) {
                    NavDestination.LIVE_TV_CATEGORIES -> requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule = true)
                    NavDestination.LIVE_CHANNELS -> requestFocusOnSelectedLiveChannel(suppressPreviewReschedule = true)
                    else -> Unit
                }
            }
        }

    /**
     * Finds the returned channel by id in the loaded list, then the displayed list, the selection
     * and the Home context snapshot. Failing those, a minimal channel is built from the title and
     * command extras; when both are blank the result is null.
     */
    private fun resolveReturnedLiveChannel(data: Intent): LiveChannel? =
        with(host) {
            val returnedChannelId = data.getStringExtra("extra_return_live_channel_id").orEmpty()
            if (returnedChannelId.isBlank()) return null

            return allChannels.firstOrNull { it.id == returnedChannelId }
                ?: displayedLiveChannels.firstOrNull { it.id == returnedChannelId }
                ?: selectedLiveChannel?.takeIf { it.id == returnedChannelId }
                ?: pendingHomeLiveReturnContext?.channelSnapshot?.takeIf { it.id == returnedChannelId }
                ?: run {
                    // Rebuild a minimal channel from the extras the player sent back.
                    val title = data.getStringExtra("extra_return_live_channel_title").orEmpty()
                    val cmd = data.getStringExtra("extra_return_live_channel_cmd").orEmpty()
                    if (title.isBlank() && cmd.isBlank()) return null
                    val cachedSeed = selectedLiveChannel?.takeIf { it.id == returnedChannelId }
                    LiveChannel(
                        id = returnedChannelId,
                        title = title.ifBlank { cachedSeed?.title.orEmpty() },
                        number = cachedSeed?.number.orEmpty(),
                        cmd = cmd.ifBlank { cachedSeed?.cmd.orEmpty() },
                        categoryIds = cachedSeed?.categoryIds.orEmpty()
                    )
                }
        }

    /**
     * Forwards to applyEmbeddedLiveCategorySelection with every argument given explicitly, so no
     * defaults taken from the current selection apply.
     */
    fun applyEmbeddedLiveCategorySelectionForReturn(
        category: LiveCategory,
        requestFocus: Boolean,
        channels: List<LiveChannel>,
        preferredChannelId: String
    ) {
        applyEmbeddedLiveCategorySelection(
            category = category,
            requestFocus = requestFocus,
            channels = channels,
            preferredChannelId = preferredChannelId
        )
    }

    fun bindCollapsibleLiveGuide() {
        // Intentionally a no-op.
    }

    fun bindTouchPreviewPlayback() {
        // Intentionally a no-op.
    }

    private fun applyLiveGuideCollapse(@Suppress("UNUSED_PARAMETER") collapseGuide: LivePreviewHost) {
        // Intentionally a no-op.
    }

    fun refreshLiveGuideCollapse() = Unit

    /**
     * Starts at most one guide load per cache key: a cached key, or one already in
     * livePreviewEpgLoadingChannelKeys, is skipped because Set.add returns false for a present
     * key. Without a client nothing loads.
     */
    fun loadLivePreviewEpg(channel: LiveChannel) {
        val client = host.currentClient ?: return
        val cacheKey = LiveBrowseFormatting.livePreviewEpgCacheKey(host.currentPortalConfig, channel)
        // One load a key: a cached guide stands until buildLivePreviewMeta drops it as stale.
        if (cacheKey in host.livePreviewEpgCacheByChannelKey || !host.livePreviewEpgLoadingChannelKeys.add(cacheKey)) return
        host.lifecycleScope.launch { loadLivePreviewEpg(cacheKey, channel, client) }
    }

    private companion object {
        const val LIVE_PREVIEW_DELAY_MS = 400L

        const val LIVE_PREVIEW_TOUCH_DELAY_MS = 0L

        const val LIVE_PREVIEW_START_TIMEOUT_MS = 8_000L

        const val LIVE_PREVIEW_STALL_TIMEOUT_MS = 12_000L

        const val LIVE_PREVIEW_RESOLVE_TIMEOUT_MS = 15_000L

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

        const val EPG_CACHE_TTL_MS = 5 * 60 * 1000L

        const val EPG_CACHE_LIMIT = 128

        const val HEADER_USER_AGENT = "User-Agent"

        const val HOME_QUICK_ACCESS_LIMIT = 9

        /**
         * Prefixes that mark a playback URL as local loopback; such URLs are never stored in, or
         * reused from, the stream cache.
         */
        val LOOPBACK_PREFIXES = listOf(
            "http://localhost/",
            "https://localhost/",
            "http://127.0.0.1",
            "https://127.0.0.1",
            "http://[::1]",
            "https://[::1]",
        )

        /**
         * Log tag for the handoff log written by playChannel.
         */
        private const val TAG = "EvneNix"
    }
}
