/*
 * Defines the shared contract for reading live, movie and series catalogs, favorites, EPG and
 * stream links from a portal, with default bodies that let simpler backends skip optional
 * features. Many defaults only delegate. The favorite aliases route to loadFavoriteChannelIds and
 * setFavoriteChannelIds, loadMoviePage picks loadMoviesPage or searchMovies, and episode playback
 * runs resolveSeriesStreamUrl on the IO dispatcher. The companion builds a concrete client by
 * portal kind and caches clients in a synchronized map, so repeated requests for the same host,
 * MAC and user get the same instance.
 */
package com.evnenix.tv.network

import android.content.Context
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.LiveEpgProgram
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.model.PortalAccountInfo
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesEpisodePage
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.model.SeriesSeasonLoadResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface PortalClient {
    val baseUrl: String
    fun loadLiveCatalog(): LiveCatalog
    fun refreshAuthorizedSession() {}
    fun loadLiveChannelsForCategory(categoryId: String, page: Int = 1): List<LiveChannel>
    /**
     * The default returns only page 1, so a backend whose categories span several pages must
     * override this to return every channel.
     */
    @Throws(IOException::class)
    fun loadAllLiveChannelsForCategory(categoryId: String): List<LiveChannel> =
        loadLiveChannelsForCategory(categoryId, page = 1)
    fun loadMovieCatalog(): MovieCatalog
    /**
     * loadMoviePage routes here whenever its search is blank, which includes a search made only of
     * spaces.
     */
    fun loadMoviesPage(categoryId: String, page: Int, sortBy: String = "added"): MoviePage
    // The portal decides its page size; pageSize is the caller's layout hint only.
    fun loadMoviePage(category: MovieCategory, page: Int, pageSize: Int = 0, search: String = "", sortBy: String = "added"): MoviePage =
        if (search.isBlank()) loadMoviesPage(category.id, page, sortBy) else searchMovies(search, page, sortBy, category.id)
    fun searchMovies(query: String, page: Int = 1, sortBy: String = "added", categoryId: String = ""): MoviePage
    fun probeMovieSeries(movie: MovieItem): SeriesSeasonLoadResult
    fun loadSeriesEpisodes(movie: MovieItem, seasonId: Int): List<SeriesEpisode>
    fun loadSeriesEpisodesPage(
        movie: MovieItem,
        seasonId: Int,
        page: Int,
        rowHint: String? = null,
    ): SeriesEpisodePage
    fun loadSeriesQualityOptions(movie: MovieItem, seasonId: Int, episode: SeriesEpisode): List<SeriesQualityOption>
    /**
     * The default returns null, so callers must handle a missing account record.
     */
    fun loadAccountInfo(): PortalAccountInfo? = null
    fun loadFavoriteChannelIds(): Set<String>
    fun setFavoriteChannelIds(channelIds: Collection<String>)
    fun fetchFavoriteIds(): Set<String> = loadFavoriteChannelIds()
    fun setFavoriteStatuses(channelIds: Collection<String>) = setFavoriteChannelIds(channelIds)
    /**
     * Every read calls loadFavoriteChannelIds again and every write calls setFavoriteChannelIds,
     * because nothing is cached in the property itself.
     */
    var favoriteChannelIds: Set<String>
        get() = loadFavoriteChannelIds()
        set(value) = setFavoriteChannelIds(value)
    val serverParentalPassword: String get() = ""
    fun regroupLiveCategories(current: List<LiveCategory>): List<LiveCategory> = current
    fun regroupMovieCategories(current: List<MovieCategory>): List<MovieCategory> = current
    fun resolveLiveStream(channel: LiveChannel): String
    fun resolveMovieStream(movie: MovieItem): String
    fun resolveMovieStreamQuietly(movie: MovieItem): String = resolveMovieStream(movie)
    fun resolveSeriesStream(movie: MovieItem, option: SeriesQualityOption): String
    // Blank when the portal has no per-file links; callers then fall back to resolveSeriesStreamUrl.
    fun resolveSeriesFileStreamUrl(cmd: String, fileId: Int, storageId: String): String = ""
    /**
     * The default ignores seasonId and seriesIndex and just trims cmd through normalizeCommandUrl.
     */
    fun resolveSeriesStreamUrl(cmd: String, seasonId: Int, seriesIndex: Int): String = normalizeCommandUrl(cmd)
    /**
     * Switches to Dispatchers.IO so a blocking resolver does not run on the caller's thread, and
     * inherits whatever an implementation's resolveSeriesStreamUrl returns.
     */
    suspend fun resolveEpisodeStreamForPlayback(episode: SeriesEpisode): String =
        withContext(Dispatchers.IO) { resolveSeriesStreamUrl(episode.cmd, episode.seasonId, episode.seriesIndex) }
    fun loadLiveEpgPrograms(channelId: String, date: String, maxPrograms: Int = 12): List<LiveEpgProgram>
    fun posterRequestUrls(posterUrl: String): List<String> = listOf(posterUrl)
    fun normalizeCommandUrl(command: String): String = command.trim()
    fun playbackHeaders(): Map<String, String> = emptyMap()
    fun isHttpPlayableCmd(cmd: String): Boolean = cmd.trim().startsWith("http", ignoreCase = true)
    fun portalRateLimitRemainingMs(): Long = 0L
    fun fetchPosterBytes(posterUrl: String): ByteArray? = null

    companion object {
        /**
         * This is a plain HashMap that shared and remember guard by synchronizing on the map
         * itself, so any new access must take the same lock.
         */
        private val shared = HashMap<String, PortalClient>()

        fun create(context: Context, config: PortalConfig): PortalClient =
            when (config.kind) {
                // The when is exhaustive over PortalKind, so adding a kind requires a new branch
                // here.
                PortalKind.STALKER -> StalkerPortalClient(context, config)
                PortalKind.XTREAM -> XtreamPortalClient(context, config)
                PortalKind.M3U -> M3uPortalClient(context, config)
            }

        // Key built from kind, host without scheme or path, MAC and user name.
        private fun shareKey(config: PortalConfig): String {
            val base = config.baseUrl.trim().trimEnd('/').lowercase()
            val hostOnly = base.removePrefix("https://").removePrefix("http://").substringBefore('/')
            return "${config.kind}|${hostOnly}|${config.macAddress.trim().uppercase()}|${config.username.trim().lowercase()}"
        }

        fun shared(context: Context, config: PortalConfig): PortalClient {
            // Lookup and creation happen under one lock so two threads cannot build separate
            // clients for the same key.
            synchronized(shared) {
                val key = shareKey(config)
                var client = shared[key]
                if (client == null) {
                    // The key comes from the caller's raw config, while the client is built from
                    // the normalized copy.
                    client = create(context, config.normalized())
                    // The nested synchronized in remember re-enters the lock already held here,
                    // which Kotlin's JVM monitors allow.
                    remember(config, client)
                }
                return client
            }
        }

        // Also registers the client under its resolved base URL; returns null when that URL is unavailable or blank.
        fun remember(config: PortalConfig, client: PortalClient): Unit? {
            // The method is public, so it locks the same map to stay consistent with shared() when
            // called directly.
            synchronized(shared) {
                shared[shareKey(config)] = client
                // A failing or blank baseUrl still leaves the first entry in place; only the
                // alias is skipped.
                return runCatching { client.baseUrl }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { resolved ->
                        shared[shareKey(config.copy(baseUrl = resolved))] = client
                    }
            }
        }
    }
}
