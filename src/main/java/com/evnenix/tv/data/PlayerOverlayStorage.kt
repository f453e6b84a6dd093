package com.evnenix.tv.data

import android.content.Context

/**
 * Settings › Playback "Auto-hide controls" (on until switched off) and "Clock" (off until switched
 * on): how the player's on-screen layer behaves.
 */
object PlayerOverlayStorage {
    private const val PREFS_NAME = "evnenix_player_overlay"
    private const val KEY_AUTO_HIDE = "auto_hide"
    private const val KEY_CLOCK = "clock"

    fun loadAutoHide(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_HIDE, true)

    fun saveAutoHide(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_HIDE, enabled).apply()
    }

    fun loadClock(context: Context): Boolean = prefs(context).getBoolean(KEY_CLOCK, false)

    fun saveClock(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CLOCK, enabled).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
