package com.evnenix.tv.data

import android.content.Context

/** Appearance "Poster labels": titles under the film posters; on until switched off. */
object PosterLabelsStorage {
    private const val PREFS_NAME = "evnenix_poster_labels"
    private const val KEY_ENABLED = "enabled"

    fun load(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun save(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
