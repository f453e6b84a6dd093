/*
 * Stores the one movie poster size choice in its own private preferences file, saving the mode's
 * storageValue and turning the stored string back into a mode through
 * MoviePosterSizeMode.fromStorageValue.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.model.MoviePosterSizeMode

object MoviePosterSizeStorage {
    private const val PREFS_NAME = "evnenix_movie_poster_size"
    private const val KEY_MODE = "poster_size_mode"

    fun load(context: Context): MoviePosterSizeMode {
        // A missing entry passes null, so fromStorageValue decides the default mode.
        return MoviePosterSizeMode.fromStorageValue(
            prefs(context).getString(KEY_MODE, null)
        )
    }

    fun save(context: Context, posterSizeMode: MoviePosterSizeMode) {
        prefs(context).edit()
            .putString(KEY_MODE, posterSizeMode.storageValue)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit()
            .remove(KEY_MODE)
            .apply()
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
