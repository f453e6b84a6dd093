/*
 * Talks to an Xtream Codes style portal over HTTP and turns its JSON replies into the app's live,
 * movie and series models. Every request goes through api(), which builds a player_api.php URL
 * from the encoded username and password, an optional action and extra query text. It then wraps
 * the trimmed body in JSONWrapper for array or object access. The catalog loaders call
 * requireConfigured and authenticate first, then fetch categories and items, and stream URLs are
 * built from baseUrl, the credentials and an id. Series details come from one get_series_info
 * reply per series, kept in seriesInfoCache, and the probe, episode and quality methods all read
 * from it. Favorites live in SharedPreferences keyed by portal and user, and paging is done
 * locally in blocks of PAGE_SIZE.
 */
package com.evnenix.tv.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.evnenix.tv.AppLogging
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
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesEpisodePage
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.model.SeriesSeasonLoadResult
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.collections.emptyList
import kotlin.text.Charsets

/**
 * Xtream Codes API portal (the `player_api.php` family). Live channels, movies
 * and series all flow through the standard `get_*` actions; stream URLs follow
 * the `{kind}/{user}/{pass}/{id}.{ext}` scheme.
 */
class XtreamPortalClient(
    context: Context,
    config: PortalConfig,
) : PortalClient {

    private val appContext = context.applicationContext
    /**
     * normalized() is applied once here, so every later field reads the normalized config.
     */
    private val portalConfig = config.normalized()
    /**
     * Server root with a scheme, no endpoint suffix and no trailing slash; every request URL and
     * stream URL starts from it.
     */
    override val baseUrl = normalizeBase(portalConfig.baseUrl)
    private val user = portalConfig.username
    private val pass = portalConfig.password
    /**
     * Chosen once per instance: a stream format of exactly "hls" gives m3u8, and any other value
     * gives ts.
     */
    private val liveExt = if (portalConfig.streamFormat == "hls") "m3u8" else "ts"
    /**
     * One client serves every blocking api() call, so each request waits at most 20 s to connect
     * and 45 s per read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    // get_series_info per series, memoised for the lifetime of this instance
    // (one fetch yields every season and episode).
    private val seriesInfoCache = HashMap<String, JSONObject>()

    override fun loadLiveCatalog(): LiveCatalog {
        requireConfigured()
        authenticate()
        val categories = api("get_live_categories").asObjects().map {
            LiveCategory(id = it.optString("category_id"), title = it.optString("category_name"))
        }
        val channels = api("get_live_streams").asObjects().map { obj -> obj.toLiveChannel() }
        // Counts come from the channels themselves, one per category id a channel carries.
        // Channels in categories 5, 5 and 7 give {5=2, 7=1}, and a channel with a blank
        // category_id is counted nowhere.
        val counts = channels.flatMap { it.categoryIds }.groupingBy { it }.eachCount()
        AppLogging.i(LOG_TAG, "xtream live_catalog portal=$baseUrl categories=${categories.size} channels=${channels.size}")
        // Categories that no channel names get a count of 0 rather than being dropped.
        return LiveCatalog(
            categories = categories.map { it.copy(channelCount = counts[it.id] ?: 0) },
            channels = channels,
        )
    }

    /**
     * No login check happens here, and page plays no part, because the portal returns the whole
     * category in one reply.
     */
    override fun loadLiveChannelsForCategory(categoryId: String, page: Int): List<LiveChannel> {
        val id = categoryId.trim()
        // A blank id or "all" in any case leaves out category_id, so the portal returns every live
        // stream.
        val extra = if (id.isNotBlank() && !id.equals("all", true)) {
            "&category_id=${enc(id)}"
        } else ""
        return api("get_live_streams", extra).asObjects().map { it.toLiveChannel() }
    }

    override fun loadLiveEpgPrograms(channelId: String, date: String, maxPrograms: Int): List<LiveEpgProgram> {
        val id = channelId.trim()
        if (id.isBlank()) return emptyList()
        // A failed request or an unparsable reply gives an empty list instead of an exception, and
        // so does a reply without epg_listings.
        val listings = runCatching {
            api("get_short_epg", "&stream_id=${enc(id)}&limit=$maxPrograms").optJSONArray("epg_listings")
        }.getOrNull() ?: return emptyList()
        // The formatter uses the device's default locale and time zone, so start and end times
        // show as local wall-clock HH:mm.
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        return listings.asObjects().map {
            LiveEpgProgram(
                title = decodeBase64IfNeeded(it.optString("title")),
                startText = it.optLong("start_timestamp").toClock(fmt),
                endText = it.optLong("stop_timestamp").toClock(fmt),
                description = decodeBase64IfNeeded(it.optString("description")),
            )
        }
    }

    /**
     * The set is stored per portal and user under favKey(), so a missing entry yields an empty
     * set.
     */
    override fun loadFavoriteChannelIds(): Set<String> {
        return prefs().getStringSet(favKey(), emptySet()).orEmpty()
    }

    /**
     * Ids are trimmed, blanks are dropped and duplicates collapse in the set, and apply() writes
     * to disk asynchronously.
     */
    override fun setFavoriteChannelIds(channelIds: Collection<String>) {
        prefs().edit()
            .putStringSet(favKey(), channelIds.map { it.trim() }.filter { it.isNotBlank() }.toSet())
            .apply()
    }

    /**
     * Channels from toLiveChannel already carry cmd, and the fallback builds the same live URL
     * when cmd is blank.
     */
    override fun resolveLiveStream(channel: LiveChannel): String =
        channel.cmd.ifBlank { streamUrl("live", channel.id, liveExt) }

    /**
     * The whole catalog is returned as one page: lastPage is 1 and pageSize equals the item count.
     */
    override fun loadMovieCatalog(): MovieCatalog {
        requireConfigured()
        authenticate()
        val movieCategories = api("get_vod_categories").asObjects().map {
            MovieCategory(id = it.optString("category_id"), title = it.optString("category_name"))
        }
        // Series categories ride the same chip row; prefixed ids keep them apart.
        val seriesCategories = api("get_series_categories").asObjects().map {
            MovieCategory(
                id = SERIES_CAT_PREFIX + it.optString("category_id"),
                title = it.optString("category_name"),
            )
        }
        val movies = api("get_vod_streams").asObjects().map { it.toMovie() }
        val series = api("get_series").asObjects().map { it.toSeries() }
        // Series come before movies in the combined list.
        val all = series + movies
        // Counts key on categoryId, where series ids carry SERIES_CAT_PREFIX. A raw id "3"
        // therefore counts movies under "3" and series under "series:3", matching the two category
        // lists separately.
        val counts = all.groupingBy { it.categoryId }.eachCount()
        AppLogging.i(LOG_TAG, "xtream movie_catalog portal=$baseUrl vodCats=${movieCategories.size} seriesCats=${seriesCategories.size} movies=${movies.size} series=${series.size}")
        return MovieCatalog(
            categories = (movieCategories + seriesCategories)
                .map { it.copy(movieCount = counts[it.id] ?: 0) },
            movies = all,
            totalCount = all.size,
            lastPage = 1,
            pageSize = all.size,
        )
    }

    /**
     * Each call fetches again from the portal and slices the result locally through paginate.
     */
    override fun loadMoviesPage(categoryId: String, page: Int, sortBy: String): MoviePage {
        val id = categoryId.trim()
        val items = if (id.isBlank() || id.equals("all", true)) {
            // All categories: series followed by movies.
            api("get_series").asObjects().map { it.toSeries() } +
                api("get_vod_streams").asObjects().map { it.toMovie() }
        } else if (id.startsWith(SERIES_CAT_PREFIX)) {
            // The prefix is stripped so the portal receives its own series category id.
            api("get_series", "&category_id=${enc(id.removePrefix(SERIES_CAT_PREFIX))}")
                .asObjects().map { it.toSeries() }
        } else {
            api("get_vod_streams", "&category_id=${enc(id)}").asObjects().map { it.toMovie() }
        }
        return items.paginate(page)
    }

    override fun searchMovies(query: String, page: Int, sortBy: String, categoryId: String): MoviePage {
        // Both sides are lowercased with Locale.US, so the match ignores case the same way on
        // every device locale.
        val needle = query.trim().lowercase(Locale.US)
        if (needle.isBlank()) return MoviePage()
        // Filter the scoped catalog client-side by title.
        val pool = loadMoviesPage(categoryId, 1, sortBy).let {
            if (it.lastPage > 1) loadAllForCategory(categoryId) else it.movies
        }
        // Hits are paged after filtering, so the page counts describe matches, not the catalog.
        return pool.filter { it.title.lowercase(Locale.US).contains(needle) }.paginate(page)
    }

    override fun resolveMovieStream(movie: MovieItem): String =
        movie.cmd.ifBlank {
            // forcedStorage holds the container_extension that toMovie stored; a blank value falls
            // back to mp4.
            streamUrl("movie", movie.id, movie.forcedStorage.ifBlank { "mp4" })
        }

    override fun probeMovieSeries(movie: MovieItem): SeriesSeasonLoadResult {
        // Items that are not series return at once without any request.
        if (!movie.isSeries) return SeriesSeasonLoadResult(false)
        val info = seriesInfo(movie.id)
        // A reply without an episodes object yields no seasons.
        val episodesObj = info.optJSONObject("episodes") ?: JSONObject()
        // Maps season_number to name from the seasons array; it is used only for season titles.
        val seasonNames = buildMap {
            info.optJSONArray("seasons")?.asObjects()?.forEach {
                put(it.optInt("season_number"), it.optString("name"))
            }
        }
        val seasons = mutableListOf<SeriesSeason>()
        val episodesBySeason = HashMap<Int, List<SeriesEpisode>>()
        // Seasons come from the keys of the episodes object, not from the seasons array, and
        // non-numeric keys are skipped.
        episodesObj.keys().forEach { key ->
            val seasonNum = key.toIntOrNull() ?: return@forEach
            val eps = episodesObj.optJSONArray(key)?.asObjects().orEmpty()
            // When "id" is not numeric, the episode id becomes seasonNum * 1000 + position + 1;
            // the third entry of season 2 gets 2003. episode_num defaults to position + 1.
            val episodes = eps.mapIndexed { idx, e ->
                SeriesEpisode(
                    id = e.optString("id").toIntOrNull() ?: (seasonNum * 1000 + idx + 1),
                    seasonId = seasonNum,
                    title = e.optString("title").ifBlank { "Episode ${e.optInt("episode_num", idx + 1)}" },
                    seriesIndex = e.optInt("episode_num", idx + 1),
                    cmd = streamUrl("series", e.optString("id"), e.optString("container_extension").ifBlank { "mp4" }),
                    thumbnailUrl = e.optJSONObject("info")?.optString("movie_image").orEmpty(),
                )
            }
            episodesBySeason[seasonNum] = episodes
            // The title uses the name from the seasons array, or "Season N" when that name is
            // missing or blank.
            seasons += SeriesSeason(
                id = seasonNum,
                title = seasonNames[seasonNum].orEmpty().ifBlank { "Season $seasonNum" },
                episodeCount = episodes.size,
                seasonNumber = seasonNum,
            )
        }
        return SeriesSeasonLoadResult(
            isSeries = true,
            seasons = seasons.sortedBy { it.seasonNumber },
            preloadedEpisodesBySeasonId = episodesBySeason,
            preloadedEpisodePagesBySeasonId = episodesBySeason.mapValues {
                // Each season is a single page: the total and the page size equal the episode
                // count, on page 1 of 1.
                SeriesEpisodePage(it.value, it.value.size, 1, 1, it.value.size)
            },
        )
    }

    /**
     * page and rowHint play no part; the call always returns every episode of the season.
     */
    override fun loadSeriesEpisodesPage(
        movie: MovieItem,
        seasonId: Int,
        page: Int,
        rowHint: String?,
    ): SeriesEpisodePage {
        // get_series_info already returned everything; one "page" per season.
        val episodes = loadSeriesEpisodes(movie, seasonId)
        return SeriesEpisodePage(episodes, episodes.size, 1, 1, episodes.size)
    }

    /**
     * Re-runs probeMovieSeries, and the cache means only the first call for a series goes to the
     * network. An unknown season gives an empty list.
     */
    override fun loadSeriesEpisodes(movie: MovieItem, seasonId: Int): List<SeriesEpisode> =
        probeMovieSeries(movie).preloadedEpisodesBySeasonId[seasonId].orEmpty()

    override fun loadSeriesQualityOptions(
        movie: MovieItem,
        seasonId: Int,
        episode: SeriesEpisode,
    ): List<SeriesQualityOption> =
        // Xtream serves one source file per episode.
        listOf(
            SeriesQualityOption(
                id = episode.id.toString(),
                label = episode.title,
                cmd = episode.cmd,
                movieId = movie.id.toIntOrNull() ?: 0,
                seasonId = seasonId,
                episodeId = episode.id,
                seriesIndex = episode.seriesIndex,
                episodeTitle = episode.title,
            ),
        )

    /**
     * The option's cmd is already a full series URL built in probeMovieSeries.
     */
    override fun resolveSeriesStream(movie: MovieItem, option: SeriesQualityOption): String = option.cmd

    /**
     * Any exception gives null, and a reply without user_info returns null from inside the block.
     */
    override fun loadAccountInfo(): PortalAccountInfo? = runCatching {
        val userInfo = api("").optJSONObject("user_info") ?: return null
        val status = userInfo.optString("status")
        // exp_date may arrive as a number, a string or JSON null, and toString plus trim turns
        // each into text.
        val expRaw = userInfo.opt("exp_date")?.toString()?.trim().orEmpty()
        // Otherwise parsing is left to PortalAccountInfo.fromPortalObject. If it returns null,
        // expiresAtMs becomes 0 while rawExpiry keeps the original text.
        val result = when {
            // A blank value, the text "null" or "0" counts as no expiry.
            expRaw.isBlank() || expRaw == "null" || expRaw == "0" ->
                // No expiry given: treat the account as unlimited.
                PortalAccountInfo(
                    expiresAtMs = Long.MAX_VALUE,
                    rawExpiry = expRaw,
                    status = status,
                    checkedAtMs = System.currentTimeMillis(),
                )
            else -> PortalAccountInfo.fromPortalObject(userInfo, status)
                ?: PortalAccountInfo(
                    expiresAtMs = 0L,
                    rawExpiry = expRaw,
                    status = status,
                    checkedAtMs = System.currentTimeMillis(),
                )
        }
        AppLogging.i(
            LOG_TAG,
            "xtream account_info portal=$baseUrl status=$status exp=$expRaw " +
                "parsed=${result.expiresAtMs}",
        )
        result
    }.getOrNull()

    // --- internals -----------------------------------------------------

    private fun requireConfigured() {
        if (baseUrl.isBlank() || user.isBlank() || pass.isBlank()) {
            throw IOException("Xtream portal needs a server URL, username and password")
        }
    }

    /** player_api with no action returns `user_info`; reject unknown auth. */
    private fun authenticate() {
        // A call with no action returns the account reply, which is expected to hold user_info.
        val userInfo = api("").optJSONObject("user_info")
            ?: throw IOException("Xtream login failed: no user_info in reply")
        val auth = userInfo.optInt("auth", 0)
        val status = userInfo.optString("status")
        AppLogging.i(LOG_TAG, "xtream auth portal=$baseUrl auth=$auth status=$status")
        // Login is refused unless auth is exactly 1, where a missing auth reads as 0, and unless
        // the status is something other than Disabled, Banned or Expired in any case.
        if (auth != 1 || status.equals("Disabled", true) || status.equals("Banned", true) || status.equals("Expired", true)) {
            // A blank status is replaced by a generic credentials message after the portal_message
            // marker.
            throw IOException(
                "Profile request failed: Xtream login refused ||" +
                    " portal_message: ${status.ifBlank { "Invalid username or password" }}",
            )
        }
    }

    /**
     * action and extra are appended unencoded, so callers start extra with "&" and pass values
     * through enc().
     */
    private fun api(action: String, extra: String = ""): JSONWrapper {
        val url = buildString {
            append(baseUrl)
            append("/player_api.php?username=")
            append(enc(user))
            append("&password=")
            append(enc(pass))
            // A blank action leaves out the action parameter, which asks the portal for account
            // info.
            if (action.isNotBlank()) {
                append("&action=")
                append(action)
            }
            append(extra)
        }
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .build()
        // use() closes the response. The body is read before the status check, and any non-2xx
        // code throws an IOException naming the action and code.
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Xtream $action failed: HTTP ${response.code}")
            }
            // Trimming lets JSONWrapper decide between array and object by the first character.
            return JSONWrapper(body.trim())
        }
    }

    /** Fetches the whole category in one go for the client-side search. */
    private fun loadAllForCategory(categoryId: String): List<MovieItem> {
        val id = categoryId.trim()
        return when {
            id.isBlank() || id.equals("all", true) ->
                api("get_series").asObjects().map { it.toSeries() } +
                    api("get_vod_streams").asObjects().map { it.toMovie() }
            id.startsWith(SERIES_CAT_PREFIX) ->
                api("get_series", "&category_id=${enc(id.removePrefix(SERIES_CAT_PREFIX))}")
                    .asObjects().map { it.toSeries() }
            else -> api("get_vod_streams", "&category_id=${enc(id)}").asObjects().map { it.toMovie() }
        }
    }

    /**
     * getOrPut keeps the first reply for each series id, including an empty object from an
     * unparsable body. Entries are never evicted while this instance lives.
     */
    private fun seriesInfo(seriesId: String): JSONObject =
        seriesInfoCache.getOrPut(seriesId) {
            api("get_series_info", "&series_id=${enc(seriesId)}").asObject()
        }

    private fun List<MovieItem>.paginate(page: Int): MoviePage {
        // Pages below 1 are treated as 1, and lastPage is a ceiling division that never drops
        // below 1. With 450 items, lastPage is (450 + 199) / 200 = 3, and page 3 starts at 400
        // with 50 items. Page 4 is empty but keeps its number.
        val safePage = page.coerceAtLeast(1)
        val lastPage = maxOf(1, (size + PAGE_SIZE - 1) / PAGE_SIZE)
        val start = (safePage - 1) * PAGE_SIZE
        val pageItems = if (start >= size) emptyList() else subList(start, minOf(size, start + PAGE_SIZE))
        return MoviePage(pageItems, size, safePage, lastPage, PAGE_SIZE)
    }

    /**
     * Only the username and password are URL-encoded; id and ext are inserted as given.
     */
    private fun streamUrl(kind: String, id: String, ext: String): String =
        "$baseUrl/$kind/${enc(user)}/${enc(pass)}/$id.$ext"

    /**
     * The live URL is built eagerly, and a blank category_id gives an empty categoryIds list.
     */
    private fun JSONObject.toLiveChannel(): LiveChannel {
        val id = optString("stream_id")
        val categoryId = optString("category_id")
        return LiveChannel(
            id = id,
            title = optString("name"),
            number = optString("num"),
            cmd = streamUrl("live", id, liveExt),
            categoryIds = if (categoryId.isBlank()) emptyList() else listOf(categoryId),
        )
    }

    /**
     * cmd defaults the extension to mp4, while forcedStorage keeps the raw and possibly blank
     * container_extension for resolveMovieStream.
     */
    private fun JSONObject.toMovie(): MovieItem {
        val id = optString("stream_id")
        return MovieItem(
            id = id,
            title = optString("name"),
            cmd = streamUrl("movie", id, optString("container_extension").ifBlank { "mp4" }),
            categoryId = optString("category_id"),
            posterUrl = optString("stream_icon"),
            rating = optString("rating"),
            forcedStorage = optString("container_extension"),
        )
    }

    /**
     * Series items carry no cmd because playback goes through episodes. year is the first four
     * characters of releaseDate, and the category id gets SERIES_CAT_PREFIX.
     */
    private fun JSONObject.toSeries(): MovieItem =
        MovieItem(
            id = optString("series_id"),
            title = optString("name"),
            categoryId = SERIES_CAT_PREFIX + optString("category_id"),
            posterUrl = optString("cover"),
            description = optString("plot"),
            year = optString("releaseDate").take(4),
            rating = optString("rating"),
            genre = optString("genre"),
            isSeries = true,
        )

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences("evnenix_xtream_favorites", Context.MODE_PRIVATE)

    /**
     * baseUrl is lowercased so differently cased portal addresses share one favorites entry, while
     * the username keeps its case.
     */
    private fun favKey(): String = "fav:${baseUrl.lowercase(Locale.US)}:$user"

    /**
     * Uses form-style UTF-8 encoding, so a space becomes + and reserved characters become %XX
     * escapes.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")

    /**
     * Portal timestamps are in seconds, so they are multiplied by 1000; zero or negative values
     * give empty text.
     */
    private fun Long.toClock(fmt: SimpleDateFormat): String =
        if (this <= 0) "" else fmt.format(Date(this * 1000))

    /** EPG text may be base64-encoded; plain text passes through unchanged. */
    private fun decodeBase64IfNeeded(value: String): String {
        // Text that Base64 cannot decode is returned unchanged.
        val decoded = runCatching {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrNull() ?: return value
        // Decoded output holding any character below code 9 is taken as plain text that merely
        // decoded, so the original is kept.
        return if (decoded.any { it.code < 9 }) value else decoded
    }

    companion object {
        private const val LOG_TAG = "EvneNix"
        /**
         * Page size used by paginate for movie pages, search results and lastPage.
         */
        private const val PAGE_SIZE = 200
        /**
         * Keeps series category ids apart from VOD category ids in the shared category list.
         */
        private const val SERIES_CAT_PREFIX = "series:"
        private const val USER_AGENT = "EvneNix/1.0 (Android)"
        private const val PORTAL_MESSAGE_MARKER_LOCAL = " || portal_message: "

        /**
         * Turns a pasted portal address into the server root: adds `http://`
         * when no scheme is given, cuts off any `player_api.php`, `get.php` or
         * `xmltv.php` endpoint suffix and drops trailing slashes.
         */
        fun normalizeBase(raw: String): String {
            var clean = raw.trim()
            if (clean.isBlank()) return clean
            if (!clean.startsWith("http://", true) && !clean.startsWith("https://", true)) {
                clean = "http://$clean"
            }
            listOf("/player_api.php", "/get.php", "/xmltv.php").forEach { suffix ->
                val idx = clean.indexOf(suffix, ignoreCase = true)
                if (idx >= 0) clean = clean.substring(0, idx)
            }
            return clean.trimEnd('/')
        }

        /**
         * Elements that are not JSON objects are skipped.
         */
        private fun JSONArray.asObjects(): List<JSONObject> =
            (0 until length()).mapNotNull { optJSONObject(it) }
    }

    private class JSONWrapper(private val raw: String) {
        /**
         * An array body gives its objects, a body starting with { gives a one-element list, and
         * anything else or an unparsable array gives an empty list.
         */
        fun asObjects(): List<JSONObject> = if (raw.startsWith("[")) {
            runCatching { JSONArray(raw) }.getOrNull()?.let { JSONArray(raw).let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            } } ?: emptyList()
        } else if (raw.startsWith("{")) listOf(JSONObject(raw)) else emptyList()

        /**
         * An unparsable body gives an empty object, so the opt lookups return null instead of
         * throwing.
         */
        fun asObject(): JSONObject =
            runCatching { JSONObject(raw) }.getOrElse { JSONObject() }

        /**
         * Each call parses raw again; nothing is cached in the wrapper.
         */
        fun optJSONObject(key: String) = asObject().optJSONObject(key)
        fun optJSONArray(key: String) = asObject().optJSONArray(key)
    }
}
