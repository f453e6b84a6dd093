/*
 * Stores the poster corner style as its storageValue string in a private SharedPreferences file.
 * load hands the stored string, or null when nothing is saved, to
 * PosterCornerStyleMode.fromStorageValue, which chooses the result for missing or unknown values.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.model.PosterCornerStyleMode

object PosterCornerStyleStorage {
    private const val PREFS_NAME = "evnenix_poster_corner_style"
    private const val KEY_MODE = "corner_style"

    fun load(context: Context): PosterCornerStyleMode =
        PosterCornerStyleMode.fromStorageValue(
            context.prefs().getString(KEY_MODE, null),
        )

    fun save(context: Context, mode: PosterCornerStyleMode) {
        context.prefs().edit().putString(KEY_MODE, mode.storageValue).apply()
    }

    /** Removes the stored mode so [load] falls back to the default. */
    fun clear(context: Context) {
        context.prefs().edit().remove(KEY_MODE).apply()
    }

    private fun Context.prefs() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
