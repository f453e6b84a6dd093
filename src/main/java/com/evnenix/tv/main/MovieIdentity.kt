package com.evnenix.tv.main

import com.evnenix.tv.model.MovieItem
import java.util.Locale

/**
 * Местная идентификация фильма для избранного и истории.
 *
 * [MovieItem.id] может быть пустым, поэтому фильм дополнительно опознаётся
 * по нормализованному заголовку.
 */
internal object MovieIdentity {

    /** Кэш последнего разобранного набора ключей избранного. */
    @Volatile private var splitKeys: SplitFavoriteKeys? = null

    private class SplitFavoriteKeys(
        val source: Set<String>,
        val size: Int,
        val ids: Set<String>,
        val titles: Set<String>,
    )

    /** Нормализованный заголовок для tolerant-сопоставления фильмов. */
    fun normalizeMovieTitle(title: String): String = title.trim().lowercase(Locale.US)

    /** Ключ экземпляра фильма: id, а если он пустой — title|categoryId|cmd. */
    fun movieDisplayKey(movie: MovieItem): String =
        movie.id.ifBlank { "${movie.title}|${movie.categoryId}|${movie.cmd}" }

    /**
     * Все ключи фильма: по id и по нормализованному заголовку.
     */
    fun movieStateKeys(movie: MovieItem): Set<String> = buildSet {
        // Keys are trimmed; for example, id " 42 " and title " Matrix " give "id:42" and
        // "title:matrix".
        movie.id.trim().takeIf { it.isNotBlank() }?.let { add("id:$it") }
        normalizeMovieTitle(movie.title).takeIf { it.isNotBlank() }?.let { add("title:$it") }
    }

    /**
     * Ключи избранного. Предпочтительно храним id; title-key используется,
     * если id отсутствует.
     */
    fun movieFavoriteKeys(movie: MovieItem): Set<String> {
        // The id key wins, so the title key is stored only when the id is blank; if both are
        // blank, nothing is stored.
        movie.id.trim().takeIf { it.isNotBlank() }?.let { return setOf("id:$it") }
        normalizeMovieTitle(movie.title).takeIf { it.isNotBlank() }?.let { return setOf("title:$it") }
        return emptySet()
    }

    /**
     * An empty string is returned when both id and title are blank.
     */
    fun moviePrimaryKey(movie: MovieItem): String =
        movie.id.trim().takeIf { it.isNotBlank() }?.let { "id:$it" }
            ?: normalizeMovieTitle(movie.title).takeIf { it.isNotBlank() }?.let { "title:$it" }
            ?: ""

    /** True, если фильм отмечен в наборе ключей избранного. */
    fun isMovieFavorite(movie: MovieItem, favoriteMovieKeys: Set<String>): Boolean {
        if (favoriteMovieKeys.isEmpty()) return false
        val parts = splitFavoriteKeys(favoriteMovieKeys)
        // A movie with an id matches by id alone, so a matching title never counts for it.
        movie.id.trim().takeIf { it.isNotBlank() }?.let { return parts.ids.contains(it) }
        val normalizedTitle = normalizeMovieTitle(movie.title)
        return normalizedTitle.isNotBlank() && parts.titles.contains(normalizedTitle)
    }

    private fun splitFavoriteKeys(keys: Set<String>): SplitFavoriteKeys {
        val cached = splitKeys
        // A cached split is reused only for the very same set instance with an unchanged size; any
        // other set instance is split again and replaces the cache.
        if (cached != null && cached.source === keys && cached.size == keys.size) return cached
        val ids = HashSet<String>()
        val titles = HashSet<String>()
        for (key in keys) {
            when {
                // Keys are stored without their prefix; keys with neither prefix are dropped.
                key.startsWith("id:") -> ids.add(key.substring(3))
                key.startsWith("title:") -> titles.add(key.substring(6))
            }
        }
        val computed = SplitFavoriteKeys(
            source = keys,
            size = keys.size,
            ids = ids,
            titles = titles,
        )
        splitKeys = computed
        return computed
    }

    /** Индексы истории по id и по заголовку; при повторах остаётся первая запись. */
    fun buildMovieHistoryLookups(historyMovies: List<MovieItem>): MovieHistoryLookups {
        val byId = LinkedHashMap<String, MovieItem>()
        val byTitle = LinkedHashMap<String, MovieItem>()
        // The first entry per id and per title wins.
        for (history in historyMovies.toList()) {
            history.id.trim().takeIf { it.isNotBlank() }?.let { byId.putIfAbsent(it, history) }
            normalizeMovieTitle(history.title).takeIf { it.isNotBlank() }
                ?.let { byTitle.putIfAbsent(it, history) }
        }
        return MovieHistoryLookups(byId, byTitle)
    }

    /**
     * Подмешивает к фильму локальные resume/favorite из истории и избранного.
     * Если ничего не изменилось, возвращает тот же экземпляр.
     */
    fun enrichMovieWithLocalState(
        movie: MovieItem,
        lookups: MovieHistoryLookups,
        favoriteMovieKeys: Set<String>,
    ): MovieItem {
        // If the id is blank or absent from history, the lookup falls back to the title.
        val historyItem = movie.id.trim().takeIf { it.isNotBlank() }
            ?.let { lookups.byId[it] }
            ?: if (lookups.mayHoldTitle(movie.title)) {
                normalizeMovieTitle(movie.title).takeIf { it.isNotBlank() }
                    ?.let { lookups.byTitle[it] }
            } else null
        val isFavorite = isMovieFavorite(movie, favoriteMovieKeys)
        // A history resume or duration of zero or less is ignored and the movie's own value is
        // kept.
        val resumeSeconds = historyItem?.resumeSeconds?.takeIf { it > 0 }
            ?: movie.resumeSeconds
        val durationSeconds = historyItem?.durationSeconds?.takeIf { it > 0 }
            ?: movie.durationSeconds

        // The same instance is returned when nothing changed, so callers can compare by reference.
        return if (
            movie.isFavorite == isFavorite &&
            movie.resumeSeconds == resumeSeconds &&
            movie.durationSeconds == durationSeconds
        ) movie else movie.copy(
            isFavorite = isFavorite,
            resumeSeconds = resumeSeconds,
            durationSeconds = durationSeconds,
        )
    }

    fun enrichMoviesWithLocalState(
        movies: List<MovieItem>,
        historyMovies: List<MovieItem>,
        favoriteMovieKeys: Set<String>,
    ): List<MovieItem> {
        if (movies.isEmpty()) return movies
        val lookups = buildMovieHistoryLookups(historyMovies)
        return movies.map { enrichMovieWithLocalState(it, lookups, favoriteMovieKeys) }
    }

    /**
     * Ищем первый фильм списка, совпадающий с сохранённым: по id либо по
     * любому общему ключу (id или нормализованный заголовок).
     */
    fun findMatchingMovie(movies: List<MovieItem>, reference: MovieItem?): MovieItem? {
        if (reference == null) return null
        val keys = movieStateKeys(reference)
        // The reference id is compared untrimmed here, while the state keys use trimmed values.
        return movies.firstOrNull {
            (reference.id.isNotBlank() && it.id == reference.id) ||
                movieStateKeys(it).any(keys::contains)
        }
    }
}
