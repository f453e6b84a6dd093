package com.evnenix.tv.main

import com.evnenix.tv.R

/**
 * The top-level destinations of the navigation rail. Each destination is tied to the rail button
 * that owns it ([buttonId]); the two Live TV levels, [LIVE_TV_CATEGORIES] and [LIVE_CHANNELS], share
 * [com.evnenix.tv.R.id.navLiveButton], the rail's Live TV button.
 */
internal enum class NavDestination(val buttonId: Int?) {
    HOME(R.id.navHomeButton),
    /**
     * Shares navLiveButton with LIVE_CHANNELS, so mapping a rail button back to a destination has
     * two Live TV answers.
     */
    LIVE_TV_CATEGORIES(R.id.navLiveButton),
    LIVE_CHANNELS(R.id.navLiveButton),
    MOVIES(R.id.navMoviesButton),
    FAVORITES(R.id.navFavoritesButton),
    SERVER(R.id.navServerButton),
    SETTINGS(R.id.navSettingsButton),
    DOWNLOADS(R.id.navDownloadsButton),
}
