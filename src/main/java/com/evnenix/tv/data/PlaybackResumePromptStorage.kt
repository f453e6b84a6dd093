package com.evnenix.tv.data

import android.content.Context

/**
 * Settings › Playback "Resume prompt": when on (the default), reopening a film or episode asks
 * whether to resume or start over; when off, playback resumes without asking.
 */
object PlaybackResumePromptStorage {
    private const val PREFS_NAME = "evnenix_playback_resume_prompt"
    private const val KEY_ENABLED = "enabled"

    fun load(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun save(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
