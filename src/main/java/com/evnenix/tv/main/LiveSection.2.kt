package com.evnenix.tv.main

import android.view.View
import com.evnenix.tv.AppLogging
import com.evnenix.tv.ChannelSheetCategory
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.TvShellMode

// The live-TV section: the live category list, channel lists, history and favourite channels,
// category browsing and group expansion. It works on the live categories, channels and group
// state that live in the main activity.
class LiveSection(private val host: MainActivity) {

    fun refreshLiveCategories(refreshHomeHistory: Boolean = true) {
        host.categories = buildLiveCategoriesForDisplay()
        AppLogging.i("EvneNix", "live_categories_refreshed count=${host.categories.size} head=${host.categories.take(4).joinToString { "${it.id}:${it.channelCount}" }} titles=${host.categories.take(100).joinToString(" | ") { "${if (it.isGroup) "[${it.title}]" else it.title}${if (it.isProtected) "*" else ""}" }}")
        host.categoryAdapter.submitItems(host.categories)
        host.livePortraitLayout.refreshVividChips()
        host.categoryAdapter.setSelectedId(host.selectedLiveCategory?.id.orEmpty())
        // The empty message shows only when there are neither channels nor portal categories.
        host.binding.categoriesEmptyText.visibility = if (host.allChannels.isEmpty() && host.portalLiveCategories.isEmpty()) View.VISIBLE else View.GONE
        updateLiveBrowseHeader()
        updateLiveChannelCounter()
        // The setup page is refreshed only while it is visible. Otherwise it is flagged to refresh
        // later.
        if (host.currentDestination == NavDestination.SERVER) {
            host.refreshSetupPageDetails()
        } else {
            host.setupPageDetailsDirty = true
        }
        if (refreshHomeHistory) host.refreshHomeHistorySections()
    }

    fun findLiveCategoryById(categoryId: String): LiveCategory? {
        if (categoryId.isBlank()) return null
        host.categories.firstOrNull { it.id == categoryId }?.let { return it }
        val portalCategories = filteredLivePortalCategories()
        // Lookup order is displayed categories, then top-level portal categories, then group
        // children. The synthetic ids are built last with live counts, so they resolve even when
        // not displayed.
        return portalCategories.firstOrNull { it.id == categoryId }
            ?: portalCategories.firstNotNullOfOrNull { group -> group.children.firstOrNull { it.id == categoryId } }
            ?: when (categoryId) {
                "__favorites__" -> LiveCategory("__favorites__", host.getString(R.string.favourite_category_title), favoriteChannelsForCurrentPortal().size)
                "__history__" -> LiveCategory("__history__", host.getString(R.string.history_category_title), historyChannelsForCurrentPortal().size)
                "all" -> LiveCategory("all", host.getString(R.string.live_all_category_title), allChannelsForListing().size)
                else -> null
            }
    }

    fun resolveChannelsForCategory(category: LiveCategory): List<LiveChannel> {
        return when (category.id) {
            "__favorites__" -> favoriteChannelsForCurrentPortal()
            "__history__" -> historyChannelsForCurrentPortal()
            "all" -> allChannelsForListing()
            else -> host.allChannels.filter { it.matchesCategory(category.id) }
        }
    }

    fun historyChannelsForCurrentPortal(): List<LiveChannel> {
        val ids = host.liveTvStateStorage.loadHistoryChannelIds(currentPortalUrl())
        if (ids.isEmpty() || host.allChannels.isEmpty()) return emptyList()
        val map = channelsById()
        // Results follow stored history order. Ids with no matching channel are dropped, and
        // protected channels are filtered out.
        return ids.mapNotNull(map::get).filterNot(::shouldHideLiveChannelFromHomeHistory)
    }

    private var channelIndex: Map<String, LiveChannel> = emptyMap()
    private var channelIndexSource: List<LiveChannel>? = null

    // Rebuilds the id index only when the channel list instance has changed.
    private fun channelsById(): Map<String, LiveChannel> {
        val source = host.allChannels
        // The cache is keyed on list identity, so it stays valid only while host.allChannels is
        // replaced rather than changed in place.
        if (source !== channelIndexSource) {
            channelIndex = source.associateBy { it.id }
            channelIndexSource = source
        }
        return channelIndex
    }

    fun cinemaSheetCategories(): List<ChannelSheetCategory> {
        if (host.tvShellLayout.mode() != TvShellMode.CINEMA) return emptyList()
        fun sheetCategory(id: String, title: String, channels: () -> List<LiveChannel>): ChannelSheetCategory =
            ChannelSheetCategory(id, title, channels)
        val out = ArrayList<ChannelSheetCategory>()
        // Favourites and history appear only when non-empty, while "all" is always present.
        // Channel lists are computed lazily by each lambda when the sheet asks for them.
        if (favoriteChannelsForCurrentPortal().isNotEmpty()) {
            out.add(sheetCategory("__favorites__", host.getString(R.string.favourite_category_title)) { favoriteChannelsForCurrentPortal() })
        }
        out.add(sheetCategory("all", host.getString(R.string.live_all_category_title)) { allChannelsForListing() })
        if (historyChannelsForCurrentPortal().isNotEmpty()) {
            out.add(sheetCategory("__history__", host.getString(R.string.history_category_title)) { historyChannelsForCurrentPortal() })
        }
        // Protected categories are skipped entirely, including all of a protected group's
        // children.
        for (c in filteredLivePortalCategories()) {
            if (host.liveParentalGate.isLiveCategoryProtected(c)) continue
            if (c.isGroup) {
                val children = c.children
                    .filterNot { host.liveParentalGate.isLiveCategoryProtected(it) }
                    .map { child -> ChannelSheetCategory(child.id, LiveBrowseFormatting.stripParentTitleFromLiveCategory(child.title, c.title), { host.allChannels.filter { it.matchesCategory(child.id) } }) }
                // A group is listed only when at least one unprotected child remains. Its channels
                // are the union of those children's channels.
                if (children.isNotEmpty()) {
                    val childIds = children.map { it.id }.toSet()
                    out.add(ChannelSheetCategory(c.id, c.title, { host.allChannels.filter { chan -> childIds.any { chan.matchesCategory(it) } } }, children))
                }
            } else if (c.channelCount != 0) {
                out.add(sheetCategory(c.id, c.title) { resolveChannelsForCategory(c) })
            }
        }
        return out
    }

    fun allChannelsForListing(): List<LiveChannel> = host.liveParentalGate.ungatedChannels(host.allChannels)

    /**
     * This is the first nine history entries, in history order.
     */
    fun homeTvQuickAccessChannelsForCurrentPortal(): List<LiveChannel> = historyChannelsForCurrentPortal().take(9)

    fun shouldHideLiveChannelFromHomeHistory(channel: LiveChannel): Boolean {
        return host.liveParentalGate.resolveLiveScopeCategoryForChannel(channel, null)
            ?.takeIf(host.liveParentalGate::isLiveCategoryProtected) != null || channel.isProtected
    }

    fun favoriteChannelsForCurrentPortal(): List<LiveChannel> {
        if (host.favoriteLiveChannelIds.isEmpty() || host.allChannels.isEmpty()) return emptyList()
        return host.allChannels.filter { it.id in host.favoriteLiveChannelIds }
    }

    private fun toggleLiveCategoryGroup(category: LiveCategory) {
        // Choosing the already-expanded group collapses it. An empty id means no group is
        // expanded.
        val expandedId = if (host.expandedLiveCategoryGroupId == category.id) "" else category.id
        host.expandedLiveCategoryGroupId = expandedId
        host.selectedLiveCategory = findLiveCategoryById(category.id)
        host.livePortraitLayout.refreshVividChips()
        refreshLiveCategories(refreshHomeHistory = false)
        focusSelectedLiveCategory()
        val msg = host.getString(if (expandedId.isBlank()) R.string.status_live_group_collapsed else R.string.status_live_group_expanded, category.title)
        host.updateStatus(msg)
    }

    fun restoreExpandedLiveCategoryRootView(): Boolean {
        if (host.expandedLiveCategoryGroupId.isBlank()) return false
        // Returns false when nothing is expanded or when the expanded group is no longer in the
        // filtered list. Otherwise the group itself becomes the selection.
        val category = filteredLivePortalCategories().firstOrNull { it.id == host.expandedLiveCategoryGroupId } ?: return false
        host.expandedLiveCategoryGroupId = ""
        host.selectedLiveCategory = category
        host.livePortraitLayout.refreshVividChips()
        refreshLiveCategories(refreshHomeHistory = false)
        host.updateStatus(host.getString(R.string.status_live_group_collapsed, category.title))
        return true
    }

    private fun ensureSelectedLiveCategoryVisible() {
        val parentGroupId = host.selectedLiveCategory?.parentGroupId.orEmpty()
        if (parentGroupId.isBlank()) return
        // Skipping here avoids a redundant list refresh when the parent is already open.
        if (host.expandedLiveCategoryGroupId == parentGroupId) return
        host.expandedLiveCategoryGroupId = parentGroupId
        refreshLiveCategories(refreshHomeHistory = false)
    }

    fun syncVisibleLiveCategorySelection() {
        // If the previous selection no longer resolves, the first displayed category is used, or
        // null when the list is empty.
        val selected = findLiveCategoryById(host.selectedLiveCategory?.id.orEmpty()) ?: host.categories.firstOrNull()
        host.selectedLiveCategory = selected
        host.livePortraitLayout.refreshVividChips()
        updateLiveBrowseHeader(selected)
        if (host.currentDestination == NavDestination.LIVE_CHANNELS && selected != null && !selected.isGroup) {
            openLiveCategory(selected, requestFocus = false, promptForUnlock = false)
            return
        }
        if (host.currentDestination != NavDestination.LIVE_TV_CATEGORIES) return
        // On the categories page, a non-group category is reopened only when channels are already
        // shown. Groups and a null selection clear the embedded browse state instead.
        if (selected != null && !selected.isGroup && host.displayedLiveChannels.isNotEmpty()) {
            openLiveCategory(selected, requestFocus = false, promptForUnlock = false)
        } else if (selected == null || selected.isGroup) {
            resetEmbeddedLiveBrowseState()
        }
    }

    fun focusLiveCategory(category: LiveCategory) {
        val newScopeKey = ParentalControl.buildLiveCategoryScopeKey(category)
        // This is compared before selectedLiveCategory is overwritten. An active unlock is cleared
        // only when one exists and the new category has a different scope key.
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

    var pendingLiveCategoryId: String? = null
        private set
    var pendingLiveCategorySince: Long = 0L
        private set
}
