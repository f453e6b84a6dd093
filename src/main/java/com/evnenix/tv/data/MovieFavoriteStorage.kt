/*
 * Persists movie favorites per portal in one private SharedPreferences file, keeping two separate
 * entries per portal: a set of key strings and a JSON list of full MovieItem records encoded by
 * MovieItemJson. Every method derives its key from normalizePortalScope, so portal URLs that
 * differ only in case, surrounding spaces or one trailing slash share the same favorites. Writes
 * go through apply, and an empty set or list removes its entry instead of storing an empty value.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.model.MovieItem
import java.util.Locale

class MovieFavoriteStorage(context: Context) {
    private val prefs = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    fun loadFavoriteKeys(portalUrl: String): Set<String> {
        // The stored set is copied into a new set with toSet before it is returned, and a null
        // result becomes an empty set.
        return prefs
            .getStringSet(
                favoritesKey(portalUrl),
                emptySet()
            )
            ?.toSet()
            ?: emptySet()
    }

    fun saveFavoriteKeys(
        portalUrl: String,
        favoriteKeys: Set<String>
    ) {
        val key = favoritesKey(portalUrl)
        val editor = prefs.edit()

        if (favoriteKeys.isEmpty()) {
            editor.remove(key)
        } else {
            editor.putStringSet(key, favoriteKeys.toSet())
        }

        editor.apply()
    }

    /** Raw JSON string of the stored items; null if nothing is stored. */
    fun loadFavoriteMoviesRaw(portalUrl: String): String? =
        prefs.getString(moviesKey(portalUrl), null)

    fun loadFavoriteMovies(portalUrl: String): List<MovieItem> {
        val raw = prefs.getString(moviesKey(portalUrl), null)
        return MovieItemJson.listFromJson(raw)
    }

    fun addFavoriteMovie(portalUrl: String, movie: MovieItem) {
        val current = loadFavoriteMovies(portalUrl)
        val movieId = movie.id.trim()
        val movieTitle = movie.title.trim().lowercase(Locale.ROOT)
        // Any existing entry that matches by trimmed id or by case-insensitive title is dropped
        // and the movie is prepended, so re-adding moves it to the front; e.g. existing [B, A]
        // plus A gives [A, B].
        val filtered = current.filterNot { item ->
            sameFavorite(item, movieId, movieTitle)
        }
        writeFavoriteMovies(portalUrl, listOf(movie) + filtered)
    }

    fun removeFavoriteMovie(portalUrl: String, movieId: String, movieTitle: String) {
        val current = loadFavoriteMovies(portalUrl)
        val idToRemove = movieId.trim()
        val titleToRemove = movieTitle.trim().lowercase(Locale.ROOT)
        val updated = current.filterNot { item ->
            sameFavorite(item, idToRemove, titleToRemove)
        }
        // No item matched, so the stored entry is left unwritten.
        if (updated.size == current.size) return
        writeFavoriteMovies(portalUrl, updated)
    }

    /** Replace the whole list. */
    fun saveFavoriteMovies(portalUrl: String, movies: List<MovieItem>) {
        writeFavoriteMovies(portalUrl, movies)
    }

    fun clearAll() {
        // Wipes both entries for every portal, since the whole preference file is cleared.
        prefs.edit().clear().apply()
    }

    private fun writeFavoriteMovies(portalUrl: String, movies: List<MovieItem>) {
        val key = moviesKey(portalUrl)
        // Removing the key makes loadFavoriteMoviesRaw return null afterwards.
        if (movies.isEmpty()) {
            prefs.edit().remove(key).apply()
            return
        }
        prefs.edit().putString(key, MovieItemJson.listToJson(movies)).apply()
    }

    private fun sameFavorite(
        item: MovieItem,
        movieId: String,
        movieTitleLower: String
    ): Boolean {
        // A blank id or title never counts as a match, so an item with an empty id can match only
        // by title.
        if (movieId.isNotBlank() && item.id.trim() == movieId) return true
        if (movieTitleLower.isNotBlank() &&
            item.title.trim().lowercase(Locale.ROOT) == movieTitleLower
        ) {
            return true
        }
        return false
    }

    private fun favoritesKey(portalUrl: String): String =
        "$FAVORITES_PREFIX.${normalizePortalScope(portalUrl)}"

    private fun moviesKey(portalUrl: String): String =
        "$MOVIES_PREFIX.${normalizePortalScope(portalUrl)}"

    /**
     * e.g. " ABC/ " becomes "abc", "abc//" keeps one slash as "abc/", and a blank URL maps to
     * "default".
     */
    private fun normalizePortalScope(portalUrl: String): String {
        val normalized = portalUrl
            .trim()
            .lowercase(Locale.ROOT)
            .removeSuffix("/")

        return normalized.ifBlank { "default" }
    }

    private companion object {
        const val PREFS_NAME = "evnenix_movie_favorites"
        const val FAVORITES_PREFIX = "movie_favorites"
        /**
         * The character after FAVORITES_PREFIX differs between the two key forms ("." against
         * "_"), so the set and list keys never collide.
         */
        const val MOVIES_PREFIX = "movie_favorites_items"
    }
}
