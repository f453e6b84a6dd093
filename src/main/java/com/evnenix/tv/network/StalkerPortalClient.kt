package com.evnenix.tv.network

import android.content.Context
import com.evnenix.tv.AppLogging
import com.evnenix.tv.data.CategoryGroupingStorage
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.data.StbProfileStorage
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
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.Comparator
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/**
 * Stalker / Ministra (MAC) portal: the STB JSON API at `{root}/stalker_portal/server/load.php`,
 * or `{root}/portal.php` on portals without the stalker_portal folder. A session is a handshake
 * token plus get_profile with this portal's STB identity; every request carries the MAC cookie,
 * the MAG user agent and the Bearer token. Stream commands are turned into playable links by
 * create_link.
 */
class StalkerPortalClient(
    context: Context,
    config: PortalConfig,
) : PortalClient {

    private val appContext = context.applicationContext
    private val portalConfig = config.normalized()
    override val baseUrl: String = portalRoot(portalConfig.baseUrl)
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val identity by lazy { resolveIdentity() }

    // Session state; signIn and the token reset run under this instance's lock.
    private var apiUrl = ""
    private var token = ""
    private var parentPassword = ""
    private var portalZoneId = TimeZone.getDefault().id

    // get_ordered_list row ids of seasons and episodes ("movie:season", "movie:season:episode").
    private val rowIds = HashMap<String, String>()

    override val serverParentalPassword: String get() = parentPassword

    override fun refreshAuthorizedSession() {
        synchronized(this) {
            token = ""
            ensureSession()
        }
    }

    // --- live -------------------------------------------------------------

    override fun loadLiveCatalog(): LiveCatalog {
        val genres = ordered(call("itv", "get_genres"), ::OrderLiveThenByIndex)
        val channels = normalizeChannels(rows(call("itv", "get_all_channels")), genres)
        // A catalog with no channel is refused so a kept list on screen is not replaced by nothing.
        if (channels.isEmpty()) throw IOException("Stalker live_catalog_empty: get_all_channels listed no channels")
        val counts = channels.flatMap { it.categoryIds }.groupingBy { it }.eachCount()
        val categories = genres.map {
            LiveCategory(
                id = it.optString("id"),
                title = it.optString("title"),
                channelCount = counts[it.optString("id")] ?: 0,
                isProtected = it.optString("censored") == "1",
            )
        }
        AppLogging.i(LOG_TAG, "stalker live_catalog portal=$baseUrl categories=${categories.size} channels=${channels.size}")
        return LiveCatalog(regroupLiveCategories(categories), channels)
    }

    override fun loadLiveChannelsForCategory(categoryId: String, page: Int): List<LiveChannel> =
        rows(liveListPage(categoryId, page)).let { normalizeChannels(it, emptyList()) }

    override fun loadAllLiveChannelsForCategory(categoryId: String): List<LiveChannel> {
        val first = liveListPage(categoryId, 1)
        val all = rows(first).toMutableList()
        for (page in 2..lastPage(first)) all += rows(liveListPage(categoryId, page))
        return normalizeChannels(all, emptyList())
    }

    private fun liveListPage(categoryId: String, page: Int): Any? =
        call("itv", "get_ordered_list", mapOf("genre" to anyCategory(categoryId), "sortby" to "number", "fav" to "0", "p" to "$page"))

    override fun resolveLiveStream(channel: LiveChannel): String {
        val linked = runCatching { createLink("itv", channel.cmd) }
        return bestCommand(
            listOfNotNull(linked.getOrNull(), channel.cmd),
            PickResolvedCommandCandidateThenByFirst(PickResolvedCommandCandidateCompareByDescending()),
        ).ifBlank { throw linked.exceptionOrNull() ?: IOException("Stalker create_link (itv) gave no playable link") }
    }

    override fun loadLiveEpgPrograms(channelId: String, date: String, maxPrograms: Int): List<LiveEpgProgram> {
        if (channelId.isBlank()) return emptyList()
        val programs = ArrayList<LiveEpgProgram>()
        val now = System.currentTimeMillis()
        var page = 1
        // Pages run from the day's start: read on until the programme on air and those after it fill the window.
        while (programs.count { !it.hasEnded(now) } < maxPrograms) {
            val js = call("epg", "get_simple_data_table", mapOf("ch_id" to channelId, "date" to date, "p" to "$page"))
            val rows = rows(js)
            rows.mapTo(programs) { it.toProgram() }
            if (rows.isEmpty() || page >= lastPage(js)) break
            page++
        }
        return LiveEpgProgram.window(programs, maxPrograms, now)
    }

    override fun loadFavoriteChannelIds(): Set<String> {
        val ids = call("itv", "get_fav_ids") as? JSONArray ?: return emptySet()
        return (0 until ids.length()).map { ids.opt(it).toString().trim() }.filter { it.isNotBlank() }.toSet()
    }

    override fun setFavoriteChannelIds(channelIds: Collection<String>) {
        call("itv", "set_fav", mapOf("fav_ch" to channelIds.map { it.trim() }.filter { it.isNotBlank() }.joinToString(",")))
    }

    // --- movies and series --------------------------------------------------

    override fun loadMovieCatalog(): MovieCatalog {
        val movieCategories = ordered(call("vod", "get_categories"), ::OrderMoviesThenByIndex)
            .map { MovieCategory(it.optString("id"), it.optString("title")) }
        // Portals without the series module answer with an error; they simply have no series row.
        val seriesCategories = runCatching { ordered(call("series", "get_categories"), ::OrderMoviesThenByIndex) }
            .getOrDefault(emptyList())
            .map { MovieCategory(SERIES_CAT_PREFIX + it.optString("id"), it.optString("title")) }
        val first = loadMoviesPage("all", 1)
        AppLogging.i(LOG_TAG, "stalker movie_catalog portal=$baseUrl vodCats=${movieCategories.size} seriesCats=${seriesCategories.size} total=${first.totalCount}")
        return MovieCatalog(movieCategories + seriesCategories, first.movies, first.totalCount, first.lastPage, first.pageSize)
    }

    override fun loadMoviesPage(categoryId: String, page: Int, sortBy: String): MoviePage =
        orderedMovies(categoryId, page, sortBy, "")

    override fun searchMovies(query: String, page: Int, sortBy: String, categoryId: String): MoviePage =
        if (query.isBlank()) MoviePage() else orderedMovies(categoryId, page, sortBy, query.trim())

    private fun orderedMovies(categoryId: String, page: Int, sortBy: String, search: String): MoviePage {
        val series = categoryId.trim().startsWith(SERIES_CAT_PREFIX)
        val js = call(
            if (series) "series" else "vod",
            "get_ordered_list",
            mapOf(
                "category" to anyCategory(categoryId.trim().removePrefix(SERIES_CAT_PREFIX)),
                "genre" to "*",
                "sortby" to sortBy,
                "search" to search,
                "fav" to "0",
                "p" to "${page.coerceAtLeast(1)}",
            ),
        )
        val movies = rows(js).map { it.toMovie(series) }
        val obj = js as? JSONObject
        return MoviePage(
            movies = movies,
            totalCount = obj?.optInt("total_items", movies.size) ?: movies.size,
            page = page.coerceAtLeast(1),
            lastPage = lastPage(js),
            pageSize = obj?.optInt("max_page_items", movies.size) ?: movies.size,
        )
    }

    override fun resolveMovieStream(movie: MovieItem): String {
        val linked = runCatching { createLink("vod", movie.cmd) }
        return bestCommand(
            listOfNotNull(linked.getOrNull(), movie.cmd),
            SelectPreferredDirectMovieCmdThenByFirst(SelectPreferredDirectMovieCmdCompareByDescending()),
        ).ifBlank { throw linked.exceptionOrNull() ?: IOException("Stalker create_link (vod) gave no playable link") }
    }

    override fun probeMovieSeries(movie: MovieItem): SeriesSeasonLoadResult {
        if (!movie.isSeries) return SeriesSeasonLoadResult(false)
        val seasons = seriesRows(movie.id, "0", "0", 1).mapIndexed { index, row ->
            val number = row.optString("season_number").toIntOrNull()
                ?: row.optString("id").substringAfterLast(':').toIntOrNull() ?: (index + 1)
            synchronized(rowIds) { rowIds["${movie.id}:$number"] = row.optString("id") }
            SeriesSeason(number, row.optString("name"), row.optJSONArray("series")?.length() ?: 0, number)
        }
        return SeriesSeasonLoadResult(
            isSeries = true,
            seasons = seasons.sortedWith(SeasonOrderThenByTitleDescending(SeasonOrderThenByIdDescending(SeasonOrderBySeasonNumberDescending()))).asReversed(),
        )
    }

    override fun loadSeriesEpisodesPage(movie: MovieItem, seasonId: Int, page: Int, rowHint: String?): SeriesEpisodePage {
        val js = seriesList(movie.id, seasonRowId(movie.id, seasonId), "0", page)
        val episodes = rows(js).map { row ->
            val index = row.optString("series_number").toIntOrNull() ?: 0
            val id = row.optString("id").substringAfterLast(':').toIntOrNull() ?: index
            synchronized(rowIds) { rowIds["${movie.id}:$seasonId:$id"] = row.optString("id") }
            SeriesEpisode(id, seasonId, row.optString("name"), index, row.optString("cmd"), thumbnailUrl = absolute(row.optString("screenshot_uri")))
        }
        val obj = js as? JSONObject
        return SeriesEpisodePage(
            episodes = episodes.sortedWith(EpisodeOrderThenByTitleDescending(EpisodeOrderThenByIdDescending(EpisodeOrderBySeriesIndexDescending()))).asReversed(),
            totalCount = obj?.optInt("total_items", episodes.size) ?: episodes.size,
            page = page,
            lastPage = lastPage(js),
            pageSize = obj?.optInt("max_page_items", episodes.size) ?: episodes.size,
        )
    }

    override fun loadSeriesEpisodes(movie: MovieItem, seasonId: Int): List<SeriesEpisode> {
        val first = loadSeriesEpisodesPage(movie, seasonId, 1)
        return first.episodes + (2..first.lastPage).flatMap { loadSeriesEpisodesPage(movie, seasonId, it).episodes }
    }

    override fun loadSeriesQualityOptions(movie: MovieItem, seasonId: Int, episode: SeriesEpisode): List<SeriesQualityOption> {
        val episodeRowId = synchronized(rowIds) { rowIds["${movie.id}:$seasonId:${episode.id}"] }
            ?: "${seasonRowId(movie.id, seasonId)}:${episode.id}"
        val files = seriesRows(movie.id, seasonRowId(movie.id, seasonId), episodeRowId, 1)
        // An episode without file rows plays from its own command by series index.
        val sources = files.ifEmpty { listOf(JSONObject().put("name", episode.title).put("cmd", episode.cmd)) }
        return sources.map { file ->
            SeriesQualityOption(
                id = file.optString("id").ifBlank { episode.id.toString() },
                label = file.optString("name").ifBlank { episode.title },
                cmd = file.optString("cmd").ifBlank { episode.cmd },
                movieId = movie.id.toIntOrNull() ?: 0,
                seasonId = seasonId,
                episodeId = episode.id,
                seriesIndex = episode.seriesIndex,
                fileId = file.optString("id").toIntOrNull() ?: 0,
                episodeTitle = episode.title,
                storageId = file.optString("storage_id"),
            )
        }
    }

    override fun resolveSeriesStream(movie: MovieItem, option: SeriesQualityOption): String {
        val byFile = if (option.fileId > 0) runCatching { resolveSeriesFileStreamUrl(option.cmd, option.fileId, option.storageId) }.getOrDefault("") else ""
        return byFile.ifBlank { resolveSeriesStreamUrl(option.cmd, option.seasonId, option.seriesIndex) }
    }

    override fun resolveSeriesFileStreamUrl(cmd: String, fileId: Int, storageId: String): String =
        createLink("series", cmd.ifBlank { "/media/file_$fileId.mpg" }, mapOf("forced_storage" to storageId))

    override fun resolveSeriesStreamUrl(cmd: String, seasonId: Int, seriesIndex: Int): String =
        createLink("series", cmd, mapOf("series" to "$seriesIndex"))

    private fun seasonRowId(movieId: String, seasonId: Int): String =
        synchronized(rowIds) { rowIds["$movieId:$seasonId"] } ?: "$movieId:$seasonId"

    private fun seriesList(movieId: String, seasonId: String, episodeId: String, page: Int): Any? =
        call("series", "get_ordered_list", mapOf("movie_id" to movieId, "season_id" to seasonId, "episode_id" to episodeId, "p" to "$page"))

    private fun seriesRows(movieId: String, seasonId: String, episodeId: String, page: Int): List<JSONObject> =
        rows(seriesList(movieId, seasonId, episodeId, page))

    // --- account ------------------------------------------------------------

    override fun loadAccountInfo(): PortalAccountInfo? {
        val info = call("account_info", "get_main_info") as? JSONObject ?: return null
        return PortalAccountInfo.fromPortalObject(info, info.optString("status"))
    }

    override fun regroupLiveCategories(current: List<LiveCategory>): List<LiveCategory> {
        val flat = current.flatMap { if (it.isGroup) it.children else listOf(it) }
            .map { it.copy(parentGroupId = "", parentGroupTitle = "") }
        if (!CategoryGroupingStorage.load(appContext)) return flat
        return grouped(flat, { it.title }) { prefix, members ->
            LiveCategory(
                id = GROUP_PREFIX + prefix.lowercase(Locale.US),
                title = prefix,
                channelCount = members.sumOf { it.channelCount },
                isProtected = members.all { it.isProtected },
                isGroup = true,
                childCount = members.size,
                children = members.map { it.copy(parentGroupId = GROUP_PREFIX + prefix.lowercase(Locale.US), parentGroupTitle = prefix) },
            )
        }
    }

    override fun regroupMovieCategories(current: List<MovieCategory>): List<MovieCategory> {
        val flat = current.flatMap { if (it.isGroup) it.children else listOf(it) }
            .map { it.copy(parentGroupId = "", parentGroupTitle = "") }
        if (!CategoryGroupingStorage.load(appContext)) return flat
        return grouped(flat, { it.title }) { prefix, members ->
            MovieCategory(
                id = GROUP_PREFIX + prefix.lowercase(Locale.US),
                title = prefix,
                movieCount = members.sumOf { it.movieCount },
                isGroup = true,
                childCount = members.size,
                children = members.map { it.copy(parentGroupId = GROUP_PREFIX + prefix.lowercase(Locale.US), parentGroupTitle = prefix) },
            )
        }
    }

    /**
     * Categories whose titles share a leading word before a separator ("UK| News", "UK| Sports")
     * become one group at the place of the first; a prefix used once stays a plain category.
     */
    private fun <C> grouped(flat: List<C>, title: (C) -> String, group: (String, List<C>) -> C): List<C> {
        val prefixOf = flat.associateWith { GROUP_SPLIT.find(title(it))?.groupValues?.get(1)?.trim().orEmpty() }
        val members = flat.groupBy { prefixOf.getValue(it).lowercase(Locale.US) }
        val done = HashSet<String>()
        return flat.mapNotNull { category ->
            val key = prefixOf.getValue(category).lowercase(Locale.US)
            val same = members[key].orEmpty()
            when {
                key.isBlank() || same.size < 2 -> category
                done.add(key) -> group(prefixOf.getValue(category), same)
                else -> null
            }
        }
    }

    override fun playbackHeaders(): Map<String, String> = mapOf("User-Agent" to USER_AGENT, "Cookie" to cookie())

    override fun normalizeCommandUrl(command: String): String {
        // Commands come as "ffmpeg http://…" or "ffrt http://…"; the player wants the bare URL.
        val trimmed = command.trim()
        val head = trimmed.substringBefore(' ')
        return if (' ' in trimmed && "://" !in head) trimmed.substringAfter(' ').trim() else trimmed
    }

    override fun portalRateLimitRemainingMs(): Long = rateLimitRemainingMs(baseUrl)

    // --- session and transport ------------------------------------------------

    private data class StbIdentity(val model: String, val serial: String, val deviceId: String, val deviceId2: String, val signature: String)

    /** Per-portal values first, then the app-wide STB profile, then the identity derived for this install. */
    private fun resolveIdentity(): StbIdentity {
        val fallback = PortalStorage.resolveStalkerDeviceIdentity(appContext)
        val (globalId, globalId2, globalSignature) = StbProfileStorage.identityOverrides(appContext)
        return StbIdentity(
            model = portalConfig.stbModel.ifBlank { StbProfileStorage.load(appContext).model.id },
            serial = portalConfig.stbSerial.ifBlank { StbProfileStorage.serialOverride(appContext).ifBlank { fallback.serial } },
            deviceId = portalConfig.stbDeviceId.ifBlank { globalId.ifBlank { fallback.deviceId } },
            deviceId2 = portalConfig.stbDeviceId2.ifBlank { globalId2.ifBlank { fallback.deviceId2 } },
            signature = portalConfig.stbSignature.ifBlank { globalSignature.ifBlank { DEFAULT_SIGNATURE } },
        )
    }

    @Synchronized
    private fun ensureSession() {
        if (token.isNotBlank()) return
        if (baseUrl.isBlank() || portalConfig.macAddress.isBlank()) throw IOException("Stalker portal needs a portal URL and a MAC address")
        handshake()
        var profile = signInCall("get_profile", profileParams()) as? JSONObject ?: JSONObject()
        val login = portalConfig.username
        if (profile.optInt("status", 0) != 0 && login.isNotBlank()) {
            val accepted = signInCall("do_auth", mapOf("login" to login, "password" to portalConfig.password, "device_id" to identity.deviceId, "device_id2" to identity.deviceId2))
            if (accepted != true) {
                token = ""
                throw IOException("Stalker do_auth refused the login${portalMessage(profile)}")
            }
            profile = signInCall("get_profile", profileParams()) as? JSONObject ?: JSONObject()
        }
        val status = profile.optInt("status", 0)
        if (status != 0) {
            token = ""
            val need = if (status == 2) "; the portal asks for do_auth with a login" else ""
            throw IOException("Stalker get_profile: authorization failed (status $status$need)${portalMessage(profile)}")
        }
        parentPassword = profile.optString("parent_password")
        profile.optString("default_timezone").takeIf { it.isNotBlank() }?.let { portalZoneId = it }
        AppLogging.i(LOG_TAG, "stalker signed_in portal=$baseUrl api=$apiUrl model=${identity.model}")
    }

    private fun handshake() {
        val endpoints = if ("portal.php" in portalConfig.baseUrl.lowercase(Locale.US)) listOf("$baseUrl/portal.php")
        else listOf("$baseUrl/stalker_portal/server/load.php", "$baseUrl/portal.php")
        var lastError: IOException? = null
        for (endpoint in endpoints) {
            val js = try {
                parseJs(send(endpoint, "stb", "handshake", mapOf("token" to "", "prehash" to "0")), "handshake")
            } catch (error: IOException) {
                // A missing endpoint (404 or a web page) moves on to the next; other failures stop here.
                if (error.message.orEmpty().let { "HTTP 404" in it || "non-JSON" in it }) { lastError = error; continue }
                throw error
            }
            val obj = js as? JSONObject
            token = obj?.optString("token").orEmpty()
            if (token.isBlank()) throw IOException("Stalker handshake did not return a token${portalMessage(obj)}")
            apiUrl = endpoint
            return
        }
        throw lastError ?: IOException("Stalker handshake failed")
    }

    // Sign-in steps go straight to the portal: a refused token here is a refusal, not a retry.
    private fun signInCall(action: String, params: Map<String, String>): Any? {
        val body = send(apiUrl, "stb", action, params)
        if (body.contains(REFUSED_TOKEN, ignoreCase = true)) {
            token = ""
            throw IOException("Stalker $action: authorization failed")
        }
        return parseJs(body, action)
    }

    private fun profileParams(): Map<String, String> = mapOf(
        "hd" to "1",
        "sn" to identity.serial,
        "stb_type" to identity.model,
        "device_id" to identity.deviceId,
        "device_id2" to identity.deviceId2,
        "signature" to identity.signature,
        "auth_second_step" to "1",
        "not_valid_token" to "0",
    )

    /** One API call in the signed-in session; a refused token signs in again once. */
    private fun call(type: String, action: String, params: Map<String, String> = emptyMap()): Any? {
        ensureSession()
        var body = send(apiUrl, type, action, params)
        if (body.contains(REFUSED_TOKEN, ignoreCase = true)) {
            AppLogging.w(LOG_TAG, "stalker token_refused portal=$baseUrl action=$action")
            synchronized(this) { token = "" }
            ensureSession()
            body = send(apiUrl, type, action, params)
            if (body.contains(REFUSED_TOKEN, ignoreCase = true)) throw IOException("Stalker $action: authorization failed after a new token")
        }
        return parseJs(body, action)
    }

    private fun send(endpoint: String, type: String, action: String, params: Map<String, String>): String {
        val waitMs = rateLimitRemainingMs(baseUrl)
        if (waitMs > 0L) throw rateLimited(action, waitMs)
        val url = endpoint.toHttpUrl().newBuilder()
            .addQueryParameter("type", type)
            .addQueryParameter("action", action)
            .apply { params.forEach { (key, value) -> addQueryParameter(key, value) } }
            .addQueryParameter("JsHttpRequest", "1-xml")
            .build()
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("X-User-Agent", "Model: ${identity.model}; Link: Ethernet")
            .header("Referer", "$baseUrl/stalker_portal/c/")
            .header("Cookie", cookie())
            .apply { if (token.isNotBlank()) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (response.code == 429) {
                val seconds = response.header("Retry-After")?.trim()?.toLongOrNull() ?: DEFAULT_COOLDOWN_S
                synchronized(cooldownUntil) { cooldownUntil[coolKey(baseUrl)] = System.currentTimeMillis() + seconds * 1000L }
                AppLogging.w(LOG_TAG, "stalker rate_limited portal=$baseUrl action=$action retryAfterS=$seconds")
                throw rateLimited(action, seconds * 1000L)
            }
            if (!response.isSuccessful) throw IOException("Stalker $action failed: HTTP ${response.code}")
            return body
        }
    }

    private fun parseJs(body: String, action: String): Any? {
        val json = runCatching { JSONObject(body.trim()) }.getOrNull()
        if (json == null) {
            val page = Regex("(?is)<title>(.*?)</title>").find(body)?.groupValues?.get(1)?.trim().orEmpty()
            throw IOException("Stalker $action returned a non-JSON reply (page: ${page.ifBlank { "empty" }})")
        }
        return json.opt("js")
    }

    private fun createLink(type: String, cmd: String, extra: Map<String, String> = emptyMap()): String {
        val js = call(type, "create_link", mapOf("cmd" to cmd, "series" to "", "forced_storage" to "", "disable_ad" to "0", "download" to "0") + extra)
        val link = normalizeCommandUrl((js as? JSONObject)?.optString("cmd").orEmpty())
        if (link.isBlank()) throw IOException("Stalker create_link ($type) returned no link: ${(js as? JSONObject)?.optString("error").orEmpty()}")
        return link
    }

    /** The best playable command; the comparators rank by score, then by the earlier candidate. */
    private fun bestCommand(candidates: List<String>, order: Comparator<Triple<Int, String, Int>>): String =
        candidates.mapIndexed { index, cmd -> Triple(index, normalizeCommandUrl(cmd), commandScore(cmd)) }
            .filter { it.third > 0 }
            .sortedWith(order)
            .firstOrNull()?.second.orEmpty()

    // 2 = a real link; 1 = a link still naming the portal's placeholder host or an empty stream id.
    private fun commandScore(cmd: String): Int {
        val url = normalizeCommandUrl(cmd)
        if (!isHttpPlayableCmd(url)) return 0
        val host = runCatching { url.toHttpUrl().host }.getOrDefault("")
        return if (host == "localhost" || url.endsWith("stream=") || "stream=&" in url) 1 else 2
    }

    private fun cookie(): String =
        "mac=${URLEncoder.encode(portalConfig.macAddress, "UTF-8")}; stb_lang=en; timezone=${URLEncoder.encode(TimeZone.getDefault().id, "UTF-8")}"

    private fun portalMessage(obj: JSONObject?): String {
        val text = obj?.optString("msg").orEmpty().ifBlank { obj?.optString("block_msg").orEmpty() }
        return if (text.isBlank()) "" else "$PORTAL_MESSAGE_MARKER$text"
    }

    private fun absolute(path: String): String = when {
        path.isBlank() || path.contains("://") -> path
        else -> "$baseUrl/${path.trimStart('/')}"
    }

    private fun normalizeChannels(rows: List<JSONObject>, genres: List<JSONObject>): List<LiveChannel> {
        val protectedGenres = genres.filter { it.optString("censored") == "1" }.map { it.optString("id") }.toSet()
        return rows.map { row ->
            val genre = row.optString("tv_genre_id")
            LiveChannel(
                id = row.optString("id"),
                title = row.optString("name"),
                number = row.optString("number"),
                cmd = extractCmdsUrl(row),
                categoryIds = if (genre.isBlank()) emptyList() else listOf(genre),
                isProtected = row.optString("censored") == "1" || genre in protectedGenres,
            )
        }.sortedWith(NormalizeChannelsThenByTitle(NormalizeChannelsCompareByNumber()))
    }

    // The enabled link with the lowest priority from "cmds"; the plain "cmd" when there is none.
    private fun extractCmdsUrl(row: JSONObject): String =
        row.optJSONArray("cmds")?.let { cmds -> (0 until cmds.length()).mapNotNull { cmds.optJSONObject(it) } }.orEmpty()
            .map { it to it.optString("url") }
            .sortedWith(ExtractCmdsUrlThenByPriority(ExtractCmdsUrlCompareByStatus()))
            .firstOrNull { it.second.isNotBlank() }?.second
            ?: row.optString("cmd")

    /** Categories without the "*" (all) row; censored ones after the others, portal order kept. */
    private fun ordered(js: Any?, order: (Comparator<IndexedValue<JSONObject>>) -> Comparator<IndexedValue<JSONObject>>): List<JSONObject> =
        rows(js).filter { it.optString("id") != "*" }
            .withIndex()
            .sortedWith(order(compareBy { it.value.optString("censored") == "1" }))
            .map { it.value }

    private fun JSONObject.toMovie(series: Boolean): MovieItem = MovieItem(
        id = optString("id"),
        title = optString("name"),
        cmd = optString("cmd"),
        categoryId = (if (series) SERIES_CAT_PREFIX else "") + optString("category_id"),
        posterUrl = absolute(optString("screenshot_uri")),
        description = optString("description"),
        year = optString("year"),
        rating = optString("rating_imdb"),
        duration = optString("time"),
        genre = optString("genres_str"),
        isProtected = optString("censored") == "1",
        isSeries = series || optString("is_series") == "1",
        added = optString("added"),
        director = optString("director"),
        country = optString("country"),
    )

    private fun JSONObject.toProgram(): LiveEpgProgram {
        val start = LiveEpgTimes.toMillis(optString("start_timestamp").ifBlank { optString("time") }, portalZoneId)
        val end = LiveEpgTimes.toMillis(optString("stop_timestamp").ifBlank { optString("time_to") }, portalZoneId)
        return LiveEpgProgram(
            title = optString("name"),
            startText = LiveEpgTimes.formatLocal(start, appContext),
            endText = LiveEpgTimes.formatLocal(end, appContext),
            description = optString("descr"),
            startMillis = start,
            endMillis = end,
        )
    }

    companion object {
        private const val LOG_TAG = "EvneNix"
        private const val SERIES_CAT_PREFIX = "series:"
        private const val GROUP_PREFIX = "group:"
        private const val REFUSED_TOKEN = "Authorization failed"
        private const val PORTAL_MESSAGE_MARKER = " || portal_message: "
        private const val DEFAULT_COOLDOWN_S = 60L
        private const val DEFAULT_SIGNATURE = "7B0EEE06D9F069F41636A90D781BCBFDE3284581854DBE8F9024548988DA32EE"
        private const val USER_AGENT =
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
        private val GROUP_SPLIT = Regex("""^\s*([^|:/>\-_]+?)\s*[|:/>\-_]""")

        // 429 cool-downs by portal root, shared by every client of that portal.
        private val cooldownUntil = HashMap<String, Long>()

        /** Milliseconds left of the portal's 429 cool-down; 0 when it may be asked again. */
        fun rateLimitRemainingMs(baseUrl: String): Long = synchronized(cooldownUntil) {
            val until = cooldownUntil[coolKey(baseUrl)] ?: return 0L
            (until - System.currentTimeMillis()).coerceAtLeast(0L)
        }

        private fun coolKey(baseUrl: String) = portalRoot(baseUrl).lowercase(Locale.US)

        private fun rateLimited(action: String, waitMs: Long) =
            IOException("Stalker $action failed: HTTP 429 rate limited; retry after ${(waitMs + 999) / 1000}s")

        /** The portal root: a scheme added when missing, the stalker_portal, portal.php or /c path cut off. */
        fun portalRoot(raw: String): String {
            var clean = raw.trim()
            if (clean.isBlank()) return clean
            if (!clean.startsWith("http://", true) && !clean.startsWith("https://", true)) clean = "http://$clean"
            listOf("/stalker_portal", "/portal.php", "/c/").forEach { marker ->
                val index = clean.indexOf(marker, ignoreCase = true)
                if (index > 0) clean = clean.substring(0, index)
            }
            return clean.trimEnd('/').removeSuffix("/c")
        }

        private fun rows(js: Any?): List<JSONObject> {
            val array = when (js) {
                is JSONArray -> js
                is JSONObject -> js.optJSONArray("data") ?: JSONArray()
                else -> JSONArray()
            }
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }

        private fun lastPage(js: Any?): Int {
            val obj = js as? JSONObject ?: return 1
            val per = obj.optInt("max_page_items", 0)
            return if (per <= 0) 1 else maxOf(1, (obj.optInt("total_items", 0) + per - 1) / per)
        }

        private fun anyCategory(id: String): String = id.trim().takeUnless { it.isBlank() || it.equals("all", true) } ?: "*"
    }
}


// Highest series index first; non-positive indexes sort last.
class EpisodeOrderBySeriesIndexDescending<T> : Comparator<T> {
    /**
     * o2 before o1 gives descending order; 0 and -3 tie, both mapped to Int.MIN_VALUE.
     */
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o2 as SeriesEpisode).seriesIndex.let { if (it > 0) it else Int.MIN_VALUE }, (o1 as SeriesEpisode).seriesIndex.let { if (it > 0) it else Int.MIN_VALUE })
}

/**
 * Breaks ties of previous by id, highest first; ids of zero or less sort last, tied.
 */
class EpisodeOrderThenByIdDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o2 as SeriesEpisode).id.let { if (it > 0) it else Int.MIN_VALUE }, (o1 as SeriesEpisode).id.let { if (it > 0) it else Int.MIN_VALUE })
}

/**
 * Ties fall to title in reverse alphabetical order; "abc" and "ABC" compare equal.
 */
class EpisodeOrderThenByTitleDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o2 as SeriesEpisode).title.lowercase(), (o1 as SeriesEpisode).title.lowercase())
}

// Entries whose status is "0" sort after all others.
class ExtractCmdsUrlCompareByStatus<T> : Comparator<T> {
    /**
     * Expects a Pair with a JSONObject first; a missing status counts as "1", not "0".
     */
    override fun compare(o1: T, o2: T): Int 
        = (if (((o1 as Pair<*, *>).first as JSONObject).optString("status", "1") == "0") 1 else 0).let { a -> (if (((o2 as Pair<*, *>).first as JSONObject).optString("status", "1") == "0") 1 else 0).let { b -> compareValues(a, b) } }
}

/**
 * Lower priority numbers come first; a missing or non-numeric priority becomes Int.MAX_VALUE and
 * sorts last.
 */
class ExtractCmdsUrlThenByPriority<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues(((o1 as Pair<*, *>).first as JSONObject).optString("priority").toIntOrNull() ?: Int.MAX_VALUE, ((o2 as Pair<*, *>).first as JSONObject).optString("priority").toIntOrNull() ?: Int.MAX_VALUE)
}

/**
 * Numeric order, so "9" precedes "10"; non-numeric numbers sort last, tied.
 */
class NormalizeChannelsCompareByNumber<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o1 as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE, (o2 as LiveChannel).number.toIntOrNull() ?: Int.MAX_VALUE)
}

/**
 * Ties on number fall to title, ascending, with case ignored through uppercasing.
 */
class NormalizeChannelsThenByTitle<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o1 as LiveChannel).title.uppercase(), (o2 as LiveChannel).title.uppercase())
}

/**
 * Ties fall to the lower IndexedValue.index first; distinct indexes never compare equal.
 */
class OrderLiveThenByIndex<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o1 as IndexedValue<*>).index, (o2 as IndexedValue<*>).index)
}

/**
 * Ties fall to the lower IndexedValue.index first; distinct indexes never compare equal.
 */
class OrderMoviesThenByIndex<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o1 as IndexedValue<*>).index, (o2 as IndexedValue<*>).index)
}

/**
 * Largest Triple.third first, so its values must be mutually comparable.
 */
class PickResolvedCommandCandidateCompareByDescending<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o2 as Triple<*, *, *>).third as Comparable<*>, (o1 as Triple<*, *, *>).third as Comparable<*>)
}

/**
 * Ties on third fall to Triple.first, ascending, so the smaller first wins.
 */
class PickResolvedCommandCandidateThenByFirst<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o1 as Triple<*, *, *>).first as Comparable<Number>, (o2 as Triple<*, *, *>).first as Comparable<Number>)
}

// Highest season number first; non-positive numbers sort last.
class SeasonOrderBySeasonNumberDescending<T> : Comparator<T> {
    /**
     * o2 before o1 gives descending order; 0 and -2 tie, both mapped to Int.MIN_VALUE.
     */
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o2 as SeriesSeason).seasonNumber.let { if (it > 0) it else Int.MIN_VALUE }, (o1 as SeriesSeason).seasonNumber.let { if (it > 0) it else Int.MIN_VALUE })
}

/**
 * Breaks ties of previous by id, highest first; ids of zero or less sort last, tied.
 */
class SeasonOrderThenByIdDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o2 as SeriesSeason).id.let { if (it > 0) it else Int.MIN_VALUE }, (o1 as SeriesSeason).id.let { if (it > 0) it else Int.MIN_VALUE })
}

/**
 * Ties fall to title in reverse alphabetical order; "abc" and "ABC" compare equal.
 */
class SeasonOrderThenByTitleDescending<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o2 as SeriesSeason).title.lowercase(), (o1 as SeriesSeason).title.lowercase())
}

/**
 * Largest Triple.third first, so its values must be mutually comparable.
 */
class SelectPreferredDirectMovieCmdCompareByDescending<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = compareValues((o2 as Triple<*, *, *>).third as Comparable<*>, (o1 as Triple<*, *, *>).third as Comparable<*>)
}

/**
 * Ties on third fall to Triple.first, ascending, so the smaller first wins.
 */
class SelectPreferredDirectMovieCmdThenByFirst<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int 
        = previous.compare(o1, o2)
            .takeIf { it != 0 } ?: compareValues((o1 as Triple<*, *, *>).first as Comparable<Number>, (o2 as Triple<*, *, *>).first as Comparable<Number>)
}
