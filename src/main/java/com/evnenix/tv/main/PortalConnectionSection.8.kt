package com.evnenix.tv.main

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.resolveThemeColor
import kotlinx.coroutines.delay

internal class PortalConnectionSection(private val host: MainActivity) {
    private companion object {
        /** Delays between startup retry attempts (milliseconds). */
        val STARTUP_RETRY_DELAYS_MS = listOf(2_500L, 4_000L, 6_000L, 8_000L)
    }

    /** The portal the kept catalog is currently shown for. */
    private var keptCatalogShownFor: PortalConfig? = null

    /** Drop the paged movie caches of every category except all, history and favorites. */
    private fun dropPagedFilmCategories() {
        // Keys are copied into a new list first, so the map is not changed while its own key set
        // is being iterated.
        val keys = host.movieCacheByCategory.keys.filterNot {
            it == "all" ||
                it == "__movie_history__" ||
                it == "__movie_favorites__"
        }
        // These five maps are keyed by category id and are cleared together so they stay in step.
        keys.forEach { categoryId ->
            host.movieCacheByCategory.remove(categoryId)
            host.movieTotalCountByCategory.remove(categoryId)
            host.movieLastPageByCategory.remove(categoryId)
            host.moviePageSizeByCategory.remove(categoryId)
            host.movieLoadedPageByCategory.remove(categoryId)
        }
    }

    /** Is the kept Live list shown for [config], and is it non-empty? */
    private fun isKeptListShownFor(config: PortalConfig): Boolean {
        val shown = keptCatalogShownFor ?: return false
        // Base URL and MAC are compared ignoring case. An empty channel list counts as not shown.
        return shown.baseUrl.equals(config.baseUrl, true) &&
            shown.macAddress.equals(config.macAddress, true) &&
            host.allChannels.isNotEmpty()
    }

    /** Enter Live TV (when asked) and apply the initial Live selection. */
    private suspend fun arriveOnLiveLists(navigateOnSuccess: Boolean) {
        delay(48L)
        // Captured before navigating, because selectNavDestination changes currentDestination.
        val alreadyOnLive = host.currentDestination == NavDestination.LIVE_TV_CATEGORIES ||
            host.currentDestination == NavDestination.LIVE_CHANNELS
        if (navigateOnSuccess) {
            host.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
            delay(48L)
        }
        applyInitialLiveSelection(navigateOnSuccess || alreadyOnLive)
        if (navigateOnSuccess) host.livePortraitLayout.showCategories()
    }

    /** Configures the home stage panel. */
    fun updateHomeStage(
        title: String,
        message: String,
        loading: Boolean,
        isError: Boolean = false,
        table: View? = null,
        onRetry: (() -> Unit)? = null,
        retryLabel: Int = R.string.home_stage_retry,
        cancelLabel: Int = R.string.home_stage_cancel
    ) {
        // Does nothing until the view binding exists.
        if (!host.isBindingInitialized()) return
        host.binding.homeStagePanel.visibility = if (loading || isError) View.VISIBLE else View.GONE
        host.binding.homeStageTitleText.text = title
        host.binding.homeStageBodyText.text = message
        host.binding.homeStageBodyText.visibility = if (message.isNotBlank() && (loading || isError)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        host.binding.homeStageProgress.visibility = if (loading) View.VISIBLE else View.GONE
        host.binding.homeStageTitleText.visibility = if (isError) View.VISIBLE else View.GONE
        host.binding.homeStageBodyText.gravity = if (table != null) {
            // Table mode: keep the body start-aligned.
            Gravity.START
        } else {
            Gravity.CENTER
        }
        host.binding.homeStageTable.removeAllViews()
        if (table != null && (loading || isError)) {
            host.binding.homeStageTable.addView(table)
        }
        host.binding.homeStageTable.visibility = if (table != null && (loading || isError)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Read before the row's visibility changes, so focus is moved only when the button row
        // first appears and repeated updates do not pull focus back.
        val retryWasVisible = host.binding.homeStageButtons.visibility == View.VISIBLE

        // The button row only shows when a retry action is given.
        host.binding.homeStageButtons.visibility = if (onRetry != null && (loading || isError)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // A retry label of 0 hides the Retry button entirely.
        if (retryLabel != 0) host.binding.homeStageRetryButton.setText(retryLabel)
        host.binding.homeStageRetryButton.visibility =
            if (retryLabel == 0) View.GONE else View.VISIBLE
        host.binding.homeStageCancelButton.setText(cancelLabel)
        host.binding.homeStageRetryButton.setOnClickListener { onRetry?.invoke() }
        host.binding.homeStageCancelButton.setOnClickListener { cancelFromHomeStage() }

        host.binding.homeStageTitleText.setTextColor(
            if (table != null) 0xFFF87171.toInt() else host.resolveThemeColor(R.attr.stbColorTextSoft)
        )
        host.binding.homeStageTitleText.gravity = if (table != null) {
            Gravity.START
        } else {
            Gravity.CENTER
        }
        host.binding.homeStageBodyText.setTextColor(
            host.resolveThemeColor(
                if (table != null) R.attr.stbColorTextSoft else R.attr.stbColorTextMuted
            )
        )
        host.binding.homeStageBodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (table != null) 15f else 14f)

        // Constrain the panel width.
        val density = host.resources.displayMetrics.density
        val screenWidthDp = host.resources.configuration.screenWidthDp
        // The width is capped at the screen minus 48dp. For example, a 960dp screen gives 560dp
        // with a table and 320dp without one, and at density 2.0 that is 1120px or 640px.
        val maxWidthDp = if (table != null) minOf(screenWidthDp - 48, 560) else minOf(screenWidthDp - 48, 320)
        host.binding.homeStageTitleText.parent.let { container ->
            (container as View).layoutParams.width = (maxWidthDp * density).toInt()
            // Setting the same params again makes the container lay itself out with the new width.
            container.layoutParams = container.layoutParams
        }
        if (onRetry != null && (loading || isError) && !retryWasVisible) {
            val initialFocus = if (retryLabel != 0) {
                host.binding.homeStageRetryButton
            } else {
                host.binding.homeStageCancelButton
            }
            // Posted so focus is requested after layout. The visibility is checked again because a
            // later update may already have hidden the row.
            initialFocus.post {
                if (host.binding.homeStageButtons.visibility == View.VISIBLE) {
                    initialFocus.requestFocus()
                }
            }
        }

        // Navigation is locked only while loading, so an error or ready state unlocks it.
        setHomeStartupNavigationLocked(loading)

        if (!loading) {
            // Once loading ends, whether with an error or success, the launch splash is asked to
            // hide.
            host.requestHideLaunchSplash()
        }
    }

    /**
     * Locks shell navigation while the home stage is loading, unless the offline library
     * is active.
     */
    private fun setHomeStartupNavigationLocked(locked: Boolean) {
        // Unlocking clears the offline flag, so the next lock applies to the shell again.
        if (!locked) host.downloadsSection.offlineLibraryActive = false
        val shellNavigationLocked = locked && !host.downloadsSection.offlineLibraryActive
        host.setHomeStartupNavigationLocked(shellNavigationLocked)
        host.navigationSection.updateNavRailStartupState(shellNavigationLocked)
        host.binding.homeStagePanel.apply {
            // While locked, the panel is clickable and focusable, so it takes clicks and focus
            // instead of the views beneath it.
            isClickable = locked
            isFocusable = locked
        }
    }

    /** Marks home stage unlocked with summary message. */
    fun updateHomeReadyState(moviePrefetchFailed: Boolean) {
        cancelStartupDisconnectPanel()
        val title = host.getString(R.string.home_stage_ready_title)
        // The partial body gives no counts when the movie prefetch failed.
        val body = if (moviePrefetchFailed) {
            host.getString(R.string.home_stage_partial_ready_body)
        } else {
            host.getString(
                R.string.home_stage_ready_body,
                host.portalLiveCategories.size,
                host.allChannels.size,
                host.portalMovieCategories.size
            )
        }
        // Neither loading nor error: the panel is hidden.
        updateHomeStage(title, body, false, false)
    }

    private fun resolveInitialVisibleLiveCategory(): LiveCategory {
        // Prefer the exact selected category; otherwise the first category.
        val selectedCategory = host.selectedLiveCategory
        // Both id and parent group must match. first() requires categories to be non-empty.
        return host.categories.firstOrNull {
            it.id == selectedCategory?.id && it.parentGroupId == selectedCategory?.parentGroupId
        } ?: host.categories.first()
    }

    private fun resolveInitialPlayableLiveCategory(): LiveCategory {
        // Prefer the selected playable category, then a direct one, then a child of a filtered group.
        val selectedPlayable = host.selectedLiveCategory
        if (selectedPlayable != null && !selectedPlayable.isGroup && selectedPlayable.channelCount > 0) {
            return selectedPlayable
        }
        val firstDirectCategory = host.categories.firstOrNull {
            // Categories whose ids start with "__" are skipped, as are groups and empty
            // categories.
            !it.isGroup && !it.id.startsWith("__") && it.channelCount > 0
        }
        if (firstDirectCategory != null) return firstDirectCategory
        // Groups are flattened one level. The last fallback throws if every category is a group.
        return host.liveSection.filteredLivePortalCategories()
            .flatMap { if (it.isGroup) it.children else listOf(it) }
            .firstOrNull { it.channelCount > 0 }
            ?: host.categories.first { !it.isGroup }
    }

    private class EndedService(
        val problem: ServiceStatusNotice.Problem,
        val portalName: String,
        val licence: ServiceStatusNotice.Line,
        val provider: ServiceStatusNotice.Line?
    )

}
