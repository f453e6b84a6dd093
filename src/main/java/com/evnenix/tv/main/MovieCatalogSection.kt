/*
 * Derives movie catalog views from host state: the filtered category tree, category lookup, and
 * the per-portal history and favorites lists. History is read from storage, stripped of posters
 * shared by different films, and patched from catalog posters. It is then enriched with favorite
 * flags, filtered of protected movies and cached for three seconds, while missing posters are
 * searched on the portal in the background. Favorites merge stored, cached, displayed, selected
 * and history movies and are memoized on their inputs. refreshMovieLocalState ties these together,
 * rewriting category caches, the two synthetic caches, the adapter, the selection and the detail
 * pane.
 */
package com.evnenix.tv.main

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val HISTORY_CACHE_MS = 3000L
private const val POSTER_RECOVERY_BATCH = 3
private const val POSTER_RECOVERY_GAP_MS = 2500L
private const val POSTER_RECOVERY_RETRY_MS = 86400000L

/**
 * All shared state lives on the host activity; the private fields here only keep derived results
 * between calls.
 */
internal class MovieCatalogSection(private val host: MainActivity) {

    /**
     * Recursively rebuilds the tree without hidden leaf categories. A group survives only if some
     * child survives. A group with no positive count of its own takes the sum of its visible
     * children, e.g. 0 with children of 10 and 5 becomes 15.
     */
    fun filteredMoviePortalCategories(
        source: List<MovieCategory> = host.portalMovieCategories,
    ): List<MovieCategory> =
        buildList {
            source.forEach { category ->
                if (category.isGroup) {
                    val children = filteredMoviePortalCategories(category.children)
                    if (children.isNotEmpty()) {
                        add(
                            category.copy(
                                movieCount = category.movieCount.takeIf { it > 0 } ?: children.sumOf { it.movieCount },
                                childCount = children.size,
                                children = children,
                            ),
                        )
                    }
                } else if (category.id !in host.hiddenMovieCategoryIds) {
                    add(category)
                }
            }
        }

    /**
     * A movie counts as protected if it is flagged itself or if its category resolves and
     * ParentalControl marks that category.
     */
    fun isMovieProtected(movie: MovieItem): Boolean =
        movie.isProtected || findMovieCategoryById(movie.categoryId)?.let(ParentalControl::isMovieCategoryProtected) == true

    fun shouldHideMovieFromHistory(movie: MovieItem): Boolean = isMovieProtected(movie)


    /**
     * Search order is loaded categories, then top-level visible portal categories, their direct
     * children, and finally the synthetic history, favorites and "all" ids; the first match wins.
     * The history and favorites entries carry the current list size as their count, so resolving
     * them builds those lists.
     */
    fun findMovieCategoryById(categoryId: String): MovieCategory? {
        val normalized = categoryId.trim()
        if (normalized.isBlank()) return null
        host.movieCategories.firstOrNull { it.id == normalized }?.let { return it }
        val visibleCategories = filteredMoviePortalCategories()
        visibleCategories.firstOrNull { it.id == normalized }?.let { return it }
        visibleCategories.firstNotNullOfOrNull { group ->
            group.children.firstOrNull { it.id == normalized }
        }?.let { return it }
        return when (normalized) {
            MOVIE_HISTORY_CATEGORY_ID -> MovieCategory(
                normalized,
                host.getString(R.string.movie_history_category_title),
                movieHistoryForCurrentPortal().size,
            )
            MOVIE_FAVORITES_CATEGORY_ID -> MovieCategory(
                normalized,
                host.getString(R.string.favourite_category_title),
                favoriteMoviesForCurrentPortal().size,
            )
            "all" -> MovieCategory(normalized, host.getString(R.string.movie_all_category_title))
            else -> null
        }
    }

    /**
     * Unlike the id-only search, a match must also agree on parentGroupId, so the same id under
     * two groups resolves to the right one. A top-level group matches only when no parent is
     * given. A null or blank id gives null, and an unmatched pair falls back to
     * findMovieCategoryById.
     */
    fun findMovieCategoryByIdentity(category: MovieCategory?): MovieCategory? {
        val categoryId = category?.id?.trim().orEmpty()
        val parentGroupId = category?.parentGroupId?.trim().orEmpty()
        if (categoryId.isBlank()) return null

        host.movieCategories.firstOrNull { it.id == categoryId && it.parentGroupId == parentGroupId }
            ?.let { return it }

        filteredMoviePortalCategories().forEach { group ->
            if (parentGroupId.isBlank() && group.id == categoryId) return group
            group.children.firstOrNull { it.id == categoryId && it.parentGroupId == parentGroupId }
                ?.let { return it }
        }

        return findMovieCategoryById(categoryId)
    }

    /**
     * Returns the cached list when asked again for the same portal within 3000 ms of elapsed
     * realtime; invalidateHistoryCache forces a rebuild by zeroing the timestamp.
     */
    fun movieHistoryForCurrentPortal(): List<MovieItem> {
        val portalUrl = currentPortalUrl()
        val now = SystemClock.elapsedRealtime()
        if (
            historyCachePortal == portalUrl &&
            now - historyCacheAtMs < HISTORY_CACHE_TTL_MS
        ) {
            return historyCache
        }
        val historyMovies = host.movieStateStorage.loadHistoryMovies(portalUrl)
        val withoutStalePosters = dropSharedHistoryPosters(historyMovies)
        val repaired = repairMovieHistoryPostersFromFreshCatalog(portalUrl, withoutStalePosters)
        // The repaired list serves as both the movies and their own history source when local
        // state is applied.
        val enriched = MovieIdentity.enrichMoviesWithLocalState(repaired, repaired, host.favoriteMovieKeys)
        val result = enriched.filterNot(::shouldHideMovieFromHistory)
        historyCache = result
        historyCachePortal = portalUrl
        historyCacheAtMs = now
        // Starts after the cache is stored, so a later successful recovery refreshes the screen by
        // invalidating this cache.
        recoverMissingHistoryPosters(portalUrl, result)
        return result
    }

    private var historyCache: List<MovieItem> = emptyList()
    private var historyCachePortal: String = ""
    private var historyCacheAtMs: Long = 0L
    /**
     * Ids tried during this process. Together with the per-id timestamp in shared preferences,
     * this allows at most one attempt per movie per process and one per 24 hours across processes.
     */
    private val posterRecoveryTried = HashSet<String>()

    fun invalidateHistoryCache() {
        historyCacheAtMs = 0L
    }

    /**
     * Picks at most three history movies that have an id, have no usable poster, were not tried in
     * this process and were not tried within 24 hours. It marks them as tried before launching,
     * then searches the portal by series title or else title.
     */
    private fun recoverMissingHistoryPosters(portalUrl: String, movies: List<MovieItem>) {
        val client = host.currentClient ?: return
        val prefs = host.getSharedPreferences("evnenix_poster_recovery", android.content.Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val candidates = movies
            .asSequence()
            .filter { movie ->
                movie.id.isNotBlank() &&
                    !MoviePosterSources.isUsableMoviePosterSource(movie.posterUrl) &&
                    movie.id !in posterRecoveryTried &&
                    now - prefs.getLong(movie.id, 0L) > POSTER_RECOVERY_COOLDOWN_MS
            }
            .take(POSTER_RECOVERY_PER_PASS)
            .toList()
        if (candidates.isEmpty()) return
        candidates.forEach { posterRecoveryTried.add(it.id) }
        // Timestamps are written before any search runs, so a failed or cancelled search still
        // counts as an attempt for the cooldown.
        prefs.edit().apply { candidates.forEach { movie -> putLong(movie.id, now) } }.apply()

        host.lifecycleScope.launch {
            var repaired = 0
            candidates.forEach { movie ->
                // Pace the portal searches, including before the first one.
                delay(POSTER_RECOVERY_PACING_MS)
                val searchTitle = movie.seriesParentTitle.ifBlank { movie.title }
                val fetchedPoster = withContext(Dispatchers.IO) {
                    runCatching {
                        // Only a search hit with the same id supplies a poster; any exception
                        // gives an empty result, which then goes through the same usability check.
                        client.searchMovies(searchTitle).movies.firstOrNull { it.id == movie.id }?.posterUrl.orEmpty()
                    }.getOrDefault("")
                }
                if (MoviePosterSources.isUsableMoviePosterSource(fetchedPoster)) {
                    if (host.movieStateStorage.repairHistoryMoviePoster(portalUrl, movie.id, movie.title, fetchedPoster)) repaired++
                }
            }
            // The screen is refreshed only if at least one poster was stored and the activity can
            // still update its UI.
            if (repaired > 0 && host.canUpdateActivityUi()) {
                invalidateHistoryCache()
                host.homeStageSection.refreshHomeHistorySections()
            }
        }
    }

    /**
     * Returns the memoized result only when the portal, the raw stored favorites and the favorite
     * keys are equal, and the history list, displayed list, selected movie and every non-favorites
     * cache list are the same instances as last time.
     */
    fun favoriteMoviesForCurrentPortal(): List<MovieItem> {
        val history = movieHistoryForCurrentPortal()
        val portalUrl = currentPortalUrl()
        val storedRaw = host.movieFavoriteStorage.loadFavoriteMoviesRaw(portalUrl)
        val refs = favoritesCacheRefs()
        val memo = favoritesMemo
        if (
            memo != null &&
            memo.portal == portalUrl &&
            memo.storedRaw == storedRaw &&
            memo.keys == host.favoriteMovieKeys &&
            memo.history === history &&
            memo.displayed === host.displayedMovies &&
            memo.selected === host.selectedMovie &&
            sameRefs(memo.cacheRefs, refs)
        ) {
            return memo.result
        }
        val result = computeFavoriteMovies(portalUrl, history)
        favoritesMemo = FavoritesMemo(
            portal = portalUrl,
            storedRaw = host.movieFavoriteStorage.loadFavoriteMoviesRaw(portalUrl),
            keys = host.favoriteMovieKeys,
            history = history,
            displayed = host.displayedMovies,
            selected = host.selectedMovie,
            cacheRefs = refs,
            result = result,
        )
        return result
    }

    private var favoritesMemo: FavoritesMemo? = null

    /**
     * Flattens the cache map into alternating id and list entries. Favorites are excluded, so
     * writing the favorites cache does not by itself invalidate the memo.
     */
    private fun favoritesCacheRefs(): List<Any> =
        buildList {
            host.movieCacheByCategory.forEach { (categoryId, movies) ->
                if (categoryId != MOVIE_FAVORITES_CATEGORY_ID) {
                    add(categoryId)
                    add(movies)
                }
            }
        }

    // Even entries are category ids (compared by value), odd entries are cached lists (compared by identity).
    private fun sameRefs(a: List<Any>, b: List<Any>): Boolean {
        // Any difference in length or order makes the lists unequal, which only forces a
        // recompute.
        if (a.size != b.size) return false
        for (i in a.indices) {
            val same = if (i % 2 == 0) a[i] == b[i] else a[i] === b[i]
            if (!same) return false
        }
        return true
    }

    /**
     * Merges favorites by primary key in three passes, skipping movies whose keys are not
     * favorited or whose key is blank. Stored entries seed the map. Cached and displayed movies
     * replace them with in-memory copies or add new keys. The selected movie and history only fill
     * keys that are still missing. The map keeps stored order first.
     */
    private fun computeFavoriteMovies(portalUrl: String, history: List<MovieItem>): List<MovieItem> {
        val stored = host.movieFavoriteStorage.loadFavoriteMovies(portalUrl)
        val inMemory = sequence {
            host.movieCacheByCategory.values.forEach { yieldAll(it) }
            yieldAll(host.displayedMovies)
        }
        val played = sequence {
            host.selectedMovie?.let { yield(it) }
            yieldAll(history)
        }
        var migrated = false
        val resolved = LinkedHashMap<String, MovieItem>()

        stored.forEach { movie ->
            if (!MovieIdentity.isMovieFavorite(movie, host.favoriteMovieKeys)) return@forEach
            val key = MovieIdentity.moviePrimaryKey(movie)
            if (key.isNotBlank()) resolved.putIfAbsent(key, movie)
        }
        inMemory.forEach { movie ->
            if (!MovieIdentity.isMovieFavorite(movie, host.favoriteMovieKeys)) return@forEach
            val key = MovieIdentity.moviePrimaryKey(movie)
            if (key.isBlank()) return@forEach
            // Both branches store the in-memory copy; only a new key marks the list as needing a
            // save.
            if (key in resolved) {
                resolved[key] = movie
            } else {
                resolved[key] = movie
                migrated = true
            }
        }
        played.forEach { movie ->
            if (!MovieIdentity.isMovieFavorite(movie, host.favoriteMovieKeys)) return@forEach
            val key = MovieIdentity.moviePrimaryKey(movie)
            if (key.isNotBlank() && key !in resolved) {
                resolved[key] = movie
                migrated = true
            }
        }

        val favorites = resolved.values.toList()
        // If any entry came from outside storage, the merged list is saved back, and a save error
        // is ignored; an empty list is never saved here.
        if (migrated && favorites.isNotEmpty()) {
            runCatching { host.movieFavoriteStorage.saveFavoriteMovies(portalUrl, favorites) }
        }
        return MovieIdentity.enrichMoviesWithLocalState(favorites, history, host.favoriteMovieKeys)
    }

    fun isMoviePosterKnownBroken(posterUrl: String): Boolean {
        val source = posterUrl.trim()
        // A blank URL is never reported as broken.
        if (source.isBlank()) return false
        return source in host.failedMoviePosterSources
    }

    fun rememberFailedMoviePosterSource(posterUrl: String) {
        val source = posterUrl.trim()
        if (source.isBlank()) return
        // add returns false for a URL that is already known, so the cache is trimmed only after a
        // real insertion.
        if (!host.failedMoviePosterSources.add(source)) return
        MoviePosterSources.trimMoviePosterFailureCache(host.failedMoviePosterSources)
    }

    /**
     * A history poster is replaced when it is not usable or has been recorded as failing.
     */
    private fun shouldRepairHistoryPoster(posterUrl: String): Boolean {
        if (!MoviePosterSources.isUsableMoviePosterSource(posterUrl)) return true
        return isMoviePosterKnownBroken(posterUrl)
    }

    /**
     * Returns the same list instance when no poster changed. Otherwise each changed poster is also
     * written back to history storage.
     */
    fun repairMovieHistoryPostersFromFreshCatalog(
        portalUrl: String,
        historyMovies: List<MovieItem>,
    ): List<MovieItem> {
        if (historyMovies.isEmpty()) return historyMovies
        val freshPosters = buildFreshMoviePosterLookups()
        if (freshPosters.byId.isEmpty() && freshPosters.byTitle.isEmpty()) return historyMovies

        var repairedCount = 0
        val repaired = historyMovies.map { historyMovie ->
            val fresh = findFreshMoviePosterMatch(historyMovie, freshPosters) ?: return@map historyMovie
            val freshUrl = fresh.posterUrl.trim()
            if (!MoviePosterSources.isUsableMoviePosterSource(freshUrl)) return@map historyMovie
            val currentUrl = historyMovie.posterUrl.trim()
            if (!shouldRepairHistoryPoster(currentUrl)) return@map historyMovie
            repairedCount++
            historyMovie.copy(posterUrl = freshUrl)
        }
        if (repairedCount == 0) return historyMovies

        // Index-based comparison works because map keeps positions; only entries whose URL differs
        // are persisted.
        repaired.forEachIndexed { index, movie ->
            if (historyMovies[index].posterUrl != movie.posterUrl) {
                host.movieStateStorage.repairHistoryMoviePoster(
                    portalUrl = portalUrl,
                    movieId = movie.id,
                    movieTitle = movie.title,
                    posterUrl = movie.posterUrl,
                )
            }
        }
        AppLogging.i("EvneNix", "movie_history_poster_repaired count=$repairedCount")
        return repaired
    }

    /**
     * Indexes usable, not-known-broken posters by trimmed id and by normalized title, and
     * putIfAbsent keeps the first source found. Sources are the category caches other than history
     * and favorites, and the displayed lists unless they show history or favorites. The selected
     * movie is always included. History entries are therefore patched only from catalog data.
     */
    private fun buildFreshMoviePosterLookups(): FreshMoviePosterLookups {
        val signature = freshPosterLookupsSignature()
        val cached = posterLookupsCache
        if (cached != null && signature == posterLookupsSignature) return cached
        val byId = linkedMapOf<String, MovieItem>()
        val byTitle = linkedMapOf<String, MovieItem>()
        fun remember(movie: MovieItem) {
            val source = movie.posterUrl
            if (!MoviePosterSources.isUsableMoviePosterSource(source)) return
            if (isMoviePosterKnownBroken(source)) return
            if (movie.id.trim().isNotBlank()) byId.putIfAbsent(movie.id.trim(), movie)
            posterTitles(movie)
                .map(MovieIdentity::normalizeMovieTitle)
                .filter(String::isNotBlank)
                .forEach { byTitle.putIfAbsent(it, movie) }
        }
        host.movieCacheByCategory
            .filterKeys { it != MOVIE_HISTORY_CATEGORY_ID && it != MOVIE_FAVORITES_CATEGORY_ID }
            .values
            .forEach { movies -> movies.forEach(::remember) }
        if (
            host.displayedMovieSourceCategoryId != MOVIE_HISTORY_CATEGORY_ID &&
            host.displayedMovieSourceCategoryId != MOVIE_FAVORITES_CATEGORY_ID
        ) {
            host.displayedMovieBaseSourceMovies.forEach(::remember)
            host.displayedMovies.forEach(::remember)
        }
        host.selectedMovie?.let(::remember)
        return FreshMoviePosterLookups(byId, byTitle).also {
            posterLookupsCache = it
            posterLookupsSignature = signature
        }
    }

    private var posterLookupsCache: FreshMoviePosterLookups? = null
    /**
     * The cache starts as null, so the first call always builds the lookups whatever this initial
     * value is.
     */
    private var posterLookupsSignature: Int = Int.MIN_VALUE

    /**
     * Combines, with the usual 31-multiplier hash, each non-synthetic category id and list size,
     * the displayed source id, both displayed list sizes, the selected movie id and the
     * failed-poster count.
     */
    private fun freshPosterLookupsSignature(): Int {
        var hash = 1
        host.movieCacheByCategory.forEach { (id, movies) ->
            if (id != MOVIE_HISTORY_CATEGORY_ID && id != MOVIE_FAVORITES_CATEGORY_ID) {
                hash = hash * 31 + id.hashCode()
                hash = hash * 31 + movies.size
            }
        }
        hash = hash * 31 + host.displayedMovieSourceCategoryId.hashCode()
        hash = hash * 31 + host.displayedMovieBaseSourceMovies.size
        hash = hash * 31 + host.displayedMovies.size
        hash = hash * 31 + (host.selectedMovie?.id?.hashCode() ?: 0)
        hash = hash * 31 + host.failedMoviePosterSources.size
        return hash
    }

    /**
     * An id match wins over titles. Titles are tried in posterTitles order, so a film's own title
     * is tried before its series title.
     */
    private fun findFreshMoviePosterMatch(
        historyMovie: MovieItem,
        freshPosters: FreshMoviePosterLookups,
    ): MovieItem? {
        val historyId = historyMovie.id.trim()
        if (historyId.isNotBlank()) freshPosters.byId[historyId]?.let { return it }
        return posterTitles(historyMovie)
            .map(MovieIdentity::normalizeMovieTitle)
            .filter(String::isNotBlank)
            .firstNotNullOfOrNull(freshPosters.byTitle::get)
    }

    /**
     * Episodes are keyed by series title only, and films by title and then series title; blank
     * entries are filtered out after normalization.
     */
    private fun posterTitles(movie: MovieItem): List<String> =
        if (movie.isSeriesEpisode) {
            listOf(movie.seriesParentTitle)
        } else {
            listOf(movie.title, movie.seriesParentTitle)
        }

    private fun filmTitleKey(movie: MovieItem): String =
        MovieIdentity.normalizeMovieTitle(movie.seriesParentTitle.ifBlank { movie.title })

    /**
     * A poster URL used by entries of more than one film, keyed by series title or else title, is
     * blanked on all of them. Two episodes of one series sharing a URL keep it, while a film and
     * an unrelated series sharing one both lose it.
     */
    private fun dropSharedHistoryPosters(movies: List<MovieItem>): List<MovieItem> {
        val sharedUrls = movies
            .filter { it.posterUrl.isNotBlank() }
            .groupBy { it.posterUrl.trim() }
            .filterValues { it.map(::filmTitleKey).distinct().size > 1 }
            .keys
        if (sharedUrls.isEmpty()) return movies
        return movies.map { if (it.posterUrl.trim() in sharedUrls) it.copy(posterUrl = "") else it }
    }

    private fun currentPortalUrl(): String = host.currentPortalConfig?.baseUrl.orEmpty()

    /**
     * All favorite keys of the selected movie are toggled together: if none is present all are
     * added, otherwise all are removed, so a movie with only some keys set gets unfavorited. A
     * movie with no keys shows an error status instead. Keys are saved before the movie entry.
     */
    fun toggleFavoriteForSelectedMovie() {
        val movie = host.selectedMovie ?: return
        val favoriteKeys = MovieIdentity.movieFavoriteKeys(movie)
        if (favoriteKeys.isEmpty()) {
            host.updateStatus(host.getString(R.string.playback_error), isError = true)
            return
        }

        val updatedKeys = host.favoriteMovieKeys.toMutableSet()
        val willFavorite = favoriteKeys.none { it in updatedKeys }

        if (willFavorite) updatedKeys.addAll(favoriteKeys) else updatedKeys.removeAll(favoriteKeys)
        host.favoriteMovieKeys = updatedKeys.toSet()

        val portalUrl = host.currentPortalConfig?.baseUrl.orEmpty()
        host.movieFavoriteStorage.saveFavoriteKeys(portalUrl, host.favoriteMovieKeys)
        if (willFavorite) {
            host.movieFavoriteStorage.addFavoriteMovie(portalUrl, movie.copy(isFavorite = true))
        } else {
            host.movieFavoriteStorage.removeFavoriteMovie(portalUrl, movie.id, movie.title)
        }
        refreshMovieLocalState()
        host.binding.movieDetailFavoriteButton.requestFocus()

        val message = host.getString(if (willFavorite) R.string.status_movie_favorite_added else R.string.status_movie_favorite_removed)
        // refreshMovieLocalState may have replaced the selected movie, so the refreshed copy is
        // preferred.
        host.movieDetailSection.showMovieDetailFeedbackMessage(host.selectedMovie ?: movie, message)
        host.updateStatus(message)
    }

    /**
     * Raw history text is compared with the last parse to skip reparsing. Re-enriching every cache
     * is skipped when the portal, raw history, keys, failure count and cache list identities all
     * match the last pass. The synthetic caches, categories, adapter and selection are always
     * updated.
     */
    fun refreshMovieLocalState() {
        val portalUrl = host.currentPortalConfig?.baseUrl.orEmpty()
        val historyRaw = host.movieStateStorage.loadHistoryRaw(portalUrl)
        val rawHistoryMovies = if (portalUrl == parsedHistoryPortal && historyRaw == parsedHistoryRaw) {
            parsedHistory
        } else {
            host.movieStateStorage.loadHistoryMovies(portalUrl).also {
                parsedHistoryPortal = portalUrl
                parsedHistoryRaw = historyRaw
                parsedHistory = it
            }
        }
        val historyMovies = repairMovieHistoryPostersFromFreshCatalog(portalUrl, rawHistoryMovies)
        var displayed = MovieIdentity.enrichMoviesWithLocalState(historyMovies, historyMovies, host.favoriteMovieKeys)
            .filterNot(::shouldHideMovieFromHistory)
        val historyLookups = MovieIdentity.buildMovieHistoryLookups(historyMovies)
        val nothingChanged =
            lastPassPortal == portalUrl &&
                lastPassRawHistory == historyRaw &&
                lastPassFavoriteKeys == host.favoriteMovieKeys &&
                lastPassPosterFailures == host.failedMoviePosterSources.size &&
                cachesSameAsLastPass()
        if (host.movieCacheByCategory.isNotEmpty() && !nothingChanged) {
            // The history entry gets the filtered history; every other list is re-enriched with
            // history and favorite flags.
            val updatedCaches = host.movieCacheByCategory.mapValues { (categoryId, items) ->
                if (categoryId == MOVIE_HISTORY_CATEGORY_ID) {
                    displayed
                } else {
                    items.map { movie ->
                        MovieIdentity.enrichMovieWithLocalState(movie, historyLookups, host.favoriteMovieKeys)
                    }
                }
            }
            host.movieCacheByCategory.clear()
            host.movieCacheByCategory.putAll(updatedCaches)
        }
        writeSyntheticCategoryCache(MOVIE_HISTORY_CATEGORY_ID, displayed)
        val favoriteMovies = favoriteMoviesForCurrentPortal()
        writeSyntheticCategoryCache(MOVIE_FAVORITES_CATEGORY_ID, favoriteMovies)
        host.movieBrowseSection.refreshMovieCategories()
        lastPassPortal = portalUrl
        lastPassRawHistory = historyRaw
        lastPassFavoriteKeys = host.favoriteMovieKeys
        lastPassPosterFailures = host.failedMoviePosterSources.size
        // Copied so that the next check compares against the list instances present after this
        // pass, including the two synthetic caches just written.
        lastPassCaches = HashMap(host.movieCacheByCategory)

        // When history is shown, the filtered history stays as the source. Otherwise the source is
        // the shown category's cache, else the shown movies re-enriched, else an empty list.
        if (host.displayedMovieSourceCategoryId != MOVIE_HISTORY_CATEGORY_ID) {
            displayed = when {
                host.movieCacheByCategory.containsKey(host.displayedMovieSourceCategoryId) ->
                    host.movieCacheByCategory[host.displayedMovieSourceCategoryId].orEmpty()
                host.displayedMovies.isNotEmpty() -> host.displayedMovies.map { movie ->
                    MovieIdentity.enrichMovieWithLocalState(movie, historyLookups, host.favoriteMovieKeys)
                }
                else -> emptyList()
            }
        }
        host.displayedMovieBaseSourceMovies = displayed
        host.displayedMovies = host.movieBrowseSection.buildDisplayedMovieList(displayed)
        host.movieAdapter.submitItems(host.displayedMovies)
        // Keeps the selection on its match in the new list, or else on an enriched copy of the old
        // selection.
        val selectedMatch = MovieIdentity.findMatchingMovie(host.displayedMovies, host.selectedMovie)
            ?: host.selectedMovie?.let { MovieIdentity.enrichMovieWithLocalState(it, historyLookups, host.favoriteMovieKeys) }
        host.selectedMovie = selectedMatch
        // Details are updated only on the movies screen. selectedMatch is null only when nothing
        // was selected, and then the first movie is shown.
        if (host.currentDestination != NavDestination.MOVIES) return
        host.movieDetailSection.showMovieDetails(
            when {
                host.displayedMovies.isEmpty() -> null
                selectedMatch == null -> host.displayedMovies.first()
                else -> selectedMatch
            },
        )
        selectedMatch?.id?.takeIf(String::isNotBlank)?.let(host.movieAdapter::setSelectedId)
    }

    /**
     * The -1 and null starting values never equal real values, so the first pass always enriches
     * every cache.
     */
    private var lastPassPortal: String? = null
    private var lastPassRawHistory: String? = null
    private var lastPassFavoriteKeys: Set<String>? = null
    private var lastPassPosterFailures: Int = -1
    private var lastPassCaches: Map<String, List<MovieItem>> = emptyMap()
    /**
     * Last parsed history, reused while the portal and raw text are unchanged.
     */
    private var parsedHistoryPortal: String? = null
    private var parsedHistoryRaw: String? = null
    private var parsedHistory: List<MovieItem> = emptyList()

    /**
     * Compares by instance, so a cache list replaced by an equal copy still counts as a change.
     */
    private fun cachesSameAsLastPass(): Boolean {
        if (host.movieCacheByCategory.size != lastPassCaches.size) return false
        for ((id, list) in host.movieCacheByCategory) {
            if (lastPassCaches[id] !== list) return false
        }
        return true
    }

    /**
     * Makes a local list look like a fully loaded single page: total equals size, last and loaded
     * page are 1, and the page size is the size or 1 when empty.
     */
    private fun writeSyntheticCategoryCache(categoryId: String, movies: List<MovieItem>) {
        host.movieCacheByCategory[categoryId] = movies
        host.movieTotalCountByCategory[categoryId] = movies.size
        host.movieLastPageByCategory[categoryId] = 1
        host.moviePageSizeByCategory[categoryId] = movies.size.takeIf { it > 0 } ?: 1
        host.movieLoadedPageByCategory[categoryId] = 1
    }

    /**
     * Inputs and output of the last favorites computation, compared field by field in
     * favoriteMoviesForCurrentPortal.
     */
    private class FavoritesMemo(
        val portal: String,
        val storedRaw: String?,
        val keys: Set<String>,
        val history: List<MovieItem>,
        val displayed: List<MovieItem>,
        val selected: MovieItem?,
        val cacheRefs: List<Any>,
        val result: List<MovieItem>,
    )

    companion object {
        // Page size the browse loads ask the portal for; the portal may answer with its own.
        const val MOVIE_PAGE_SIZE = 36
        /**
         * Synthetic ids for locally held lists, excluded from poster lookups and from the
         * favorites memo refs.
         */
        private const val MOVIE_HISTORY_CATEGORY_ID = "__movie_history__"
        private const val MOVIE_FAVORITES_CATEGORY_ID = "__movie_favorites__"
        private const val HISTORY_CACHE_TTL_MS = 3_000L
        /**
         * 24 hours between recovery attempts for the same movie id.
         */
        private const val POSTER_RECOVERY_COOLDOWN_MS = 86_400_000L
        private const val POSTER_RECOVERY_PER_PASS = 3
        private const val POSTER_RECOVERY_PACING_MS = 2_500L
    }
}
