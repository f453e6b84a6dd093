package com.evnenix.tv.data

import android.content.Context

/**
 * Settings › Playback "Auto-play next episode": when on (the default), the player counts down
 * and starts the next episode as one ends.
 */
object PlaybackAutoNextEpisodeStorage {
    private const val PREFS_NAME = "evnenix_playback_auto_next"
    private const val KEY_ENABLED = "enabled"

    fun load(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun save(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
