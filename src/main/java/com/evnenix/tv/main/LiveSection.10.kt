package com.evnenix.tv.main

import android.app.Activity
import android.content.Intent
import com.evnenix.tv.MainActivity
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel

class LiveSection(private val host: MainActivity) {

    fun handlePlayerResult(resultCode: Int, data: Intent?) =
        with(host) {
            // Runs on every player result, including cancel and missing data, before the early
            // return below.
            refreshLiveCategories(refreshHomeHistory = true)
            if (resultCode != Activity.RESULT_OK || data == null) return@with
            // A non-blank destination means leaving Live TV. In that case the cache clear and
            // channel focus happen here, and the normal selection restore further down is skipped.
            data.getStringExtra("extra_open_destination")
                ?.takeIf { it.isNotBlank() }
                ?.let { destination ->
                    data.getStringExtra("extra_clear_live_cache_channel_id")
                        ?.takeIf { it.isNotBlank() }
                        ?.let { channelId -> clearCachedLiveStream(channelId, "player_reported_http_failure") }
                    // If the channel cannot be resolved, any existing pending return context is
                    // kept as it is.
                    resolveReturnedLiveChannel(data)?.let { returnedChannel ->
                        focusLiveChannel(returnedChannel, schedulePreview = false)
                        pendingHomeLiveReturnContext =
                            PendingHomeLiveReturnContext(
                                returnedChannel.id,
                                returnedLiveCategoryId(data, returnedChannel),
                                returnedChannel
                            )
                    }
                    // Posted, so navigation runs after this result callback returns and the
                    // pending context is already stored.
                    uiHandler.post { openFromPictureMenu(destination) }
                    return@with
                }
            data.getStringExtra("extra_clear_live_cache_channel_id")
                ?.takeIf { it.isNotBlank() }
                ?.let { channelId -> clearCachedLiveStream(channelId, "player_reported_http_failure") }
            applyReturnedLiveChannelSelection(data)
        }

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
                    // Any other destination value, including an unknown one, falls back to the
                    // Live TV categories screen.
                    restorePendingHomeLiveReturnContextIfNeeded()
                    requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule = false)
                }
            }
        }

    /**
     * An explicit id is used only if it names a known non-group category. Otherwise the
     * parental-gate scope category is used, and "all" if that is missing or blank.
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

    private fun applyReturnedLiveChannelSelection(data: Intent): Unit =
        with(host) {
            val returnedChannel = resolveReturnedLiveChannel(data) ?: return

            // A pending home return context takes priority. It is updated with the returned
            // channel and category, and restoring it replaces the in-place selection below.
            pendingHomeLiveReturnContext?.let { pendingContext ->
                val categoryId = returnedLiveCategoryId(data, returnedChannel)
                pendingHomeLiveReturnContext =
                    pendingContext.copy(returnedChannel.id, categoryId, returnedChannel)
                restorePendingHomeLiveReturnContextIfNeeded()
                return
            }

            val returnedCategoryId = data.getStringExtra("extra_return_live_category_id").orEmpty()
            // The category is restored only on the embedded categories screen, and only when the
            // player reports a category other than the current one.
            val mustRestoreCategory =
                returnedCategoryId.isNotBlank() &&
                    returnedCategoryId != selectedLiveCategory?.id &&
                    currentDestination == NavDestination.LIVE_TV_CATEGORIES

            if (mustRestoreCategory) {
                // Groups are never selected directly. An unknown or group id falls through to
                // plain channel focus.
                val targetCategory = findLiveCategoryById(returnedCategoryId)?.takeIf { !it.isGroup }
                if (targetCategory != null) {
                    // Expanding the parent group keeps the child category visible.
                    if (targetCategory.isChild) expandedLiveCategoryGroupId = targetCategory.parentGroupId
                    // This stops the focus change from restarting the preview for the channel that
                    // just played.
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
            // Focus is requested only when the channel is in the visible list. Otherwise only the
            // selection is updated.
            if (displayedLiveChannels.any { it.id == returnedChannel.id }) {
                when (currentDestination) {
                    NavDestination.LIVE_TV_CATEGORIES -> requestFocusOnSelectedEmbeddedLiveChannel(suppressPreviewReschedule = true)
                    NavDestination.LIVE_CHANNELS -> requestFocusOnSelectedLiveChannel(suppressPreviewReschedule = true)
                    else -> Unit
                }
            }
        }

    /**
     * Returns null for a blank id. Existing channel objects are preferred over a rebuilt one.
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
                    // With neither a title nor a cmd, the rebuilt channel would be unusable, so
                    // null is returned.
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

    fun loadLivePreviewEpg(@Suppress("UNUSED_PARAMETER") channel: LiveChannel) {
        // Intentionally a no-op.
    }

    private companion object {
        val LOOPBACK_PREFIXES = listOf(
            "http://localhost/",
            "https://localhost/",
            "http://127.0.0.1",
            "https://127.0.0.1",
            "http://[::1]",
            "https://[::1]"
        )
    }
}
