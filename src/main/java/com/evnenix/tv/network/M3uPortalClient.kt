package com.evnenix.tv.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Xml
import com.evnenix.tv.AppLogging
import com.evnenix.tv.model.LiveCatalog
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.LiveEpgProgram
import com.evnenix.tv.model.MovieCatalog
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.MoviePage
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesEpisodePage
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.model.SeriesSeasonLoadResult
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * A plain M3U playlist URL: each `#EXTINF` entry (with its `group-title` and `tvg-*` attributes)
 * and the URL after it become a live channel, the groups its categories. The guide comes from the
 * portal's XMLTV EPG URL, when one is set. A playlist has no movies, series or account, so those
 * calls answer with empty results.
 */
class M3uPortalClient(
    context: Context,
    config: PortalConfig,
) : PortalClient {

    private val appContext = context.applicationContext
    private val portalConfig = config.normalized()
    override val baseUrl: String = portalConfig.baseUrl.let {
        if (it.isBlank() || it.contains("://")) it else "http://$it"
    }
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    @Volatile private var catalog: LiveCatalog? = null
    // Guide key (tvg-id, else tvg-name) per channel id, and the XMLTV programmes per guide key.
    @Volatile private var guideKeys: Map<String, String> = emptyMap()
    @Volatile private var guide: Map<String, List<LiveEpgProgram>>? = null

    override fun loadLiveCatalog(): LiveCatalog {
        if (baseUrl.isBlank()) throw IOException("M3U portal needs a playlist URL")
        val channels = ArrayList<LiveChannel>()
        val keys = HashMap<String, String>()
        var info: String? = null
        fetch(baseUrl).bufferedReader().useLines { lines ->
            lines.map { it.trim() }.forEach { line ->
                when {
                    line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                    line.isBlank() || line.startsWith("#") -> Unit
                    info != null -> {
                        val attrs = ATTRIBUTE.findAll(info!!).associate { it.groupValues[1].lowercase(Locale.US) to it.groupValues[2].trim() }
                        // The title follows the comma after the last quoted attribute.
                        val title = info!!.substring(ATTRIBUTE.findAll(info!!).lastOrNull()?.range?.let { it.last + 1 } ?: 0).substringAfter(',', "").trim()
                        val id = attrs["tvg-id"].orEmpty().ifBlank { line }
                        val group = attrs["group-title"].orEmpty()
                        channels += LiveChannel(
                            id = id,
                            title = title.ifBlank { attrs["tvg-name"].orEmpty() },
                            number = attrs["tvg-chno"].orEmpty().ifBlank { "${channels.size + 1}" },
                            cmd = line,
                            categoryIds = if (group.isBlank()) emptyList() else listOf(group),
                        )
                        keys[id] = attrs["tvg-id"].orEmpty().ifBlank { attrs["tvg-name"].orEmpty() }
                        info = null
                    }
                }
            }
        }
        if (channels.isEmpty()) throw IOException("M3U playlist is empty: no channels in playlist")
        val counts = channels.flatMap { it.categoryIds }.groupingBy { it }.eachCount()
        val loaded = LiveCatalog(counts.map { (group, count) -> LiveCategory(group, group, count) }, channels)
        AppLogging.i(LOG_TAG, "m3u live_catalog categories=${loaded.categories.size} channels=${channels.size}")
        guideKeys = keys
        catalog = loaded
        return loaded
    }

    // The whole playlist is one page.
    override fun loadLiveChannelsForCategory(categoryId: String, page: Int): List<LiveChannel> =
        if (page > 1) emptyList() else (catalog ?: loadLiveCatalog()).channels.filter { it.matchesCategory(categoryId) }

    override fun resolveLiveStream(channel: LiveChannel): String = channel.cmd

    override fun loadLiveEpgPrograms(channelId: String, date: String, maxPrograms: Int): List<LiveEpgProgram> {
        if (portalConfig.epgUrl.isBlank()) return emptyList()
        if (catalog == null) loadLiveCatalog()
        val key = guideKeys[channelId].orEmpty().ifBlank { return emptyList() }
        val day = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)!!.time }.getOrNull() ?: return emptyList()
        val dayEnd = day + TimeUnit.DAYS.toMillis(1)
        return (guide ?: loadGuide()).get(key).orEmpty()
            .filter { it.endMillis > day && it.startMillis < dayEnd }
            .let { LiveEpgProgram.window(it, maxPrograms) }
    }

    /** Reads the XMLTV guide once per client; the portal's EPG offset shifts every time. */
    private fun loadGuide(): Map<String, List<LiveEpgProgram>> {
        val wanted = guideKeys.values.filter { it.isNotBlank() }.toSet()
        val shiftMs = portalConfig.epgOffsetMinutes * 60_000L
        val byChannel = HashMap<String, MutableList<LiveEpgProgram>>()
        fetch(portalConfig.epgUrl).use { stream ->
            val parser = Xml.newPullParser()
            parser.setInput(stream, null)
            var channel = ""; var start = 0L; var end = 0L; var title = ""; var desc = ""
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                    "programme" -> {
                        channel = parser.getAttributeValue(null, "channel").orEmpty()
                        start = xmltvTime(parser.getAttributeValue(null, "start")) + shiftMs
                        end = xmltvTime(parser.getAttributeValue(null, "stop")) + shiftMs
                        title = ""; desc = ""
                    }
                    "title" -> title = parser.nextText().trim()
                    "desc" -> desc = parser.nextText().trim()
                } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme" && channel in wanted) {
                    byChannel.getOrPut(channel) { ArrayList() } += LiveEpgProgram(
                        title = title,
                        startText = LiveEpgTimes.formatLocal(start, appContext),
                        endText = LiveEpgTimes.formatLocal(end, appContext),
                        description = desc,
                        startMillis = start,
                        endMillis = end,
                    )
                }
            }
        }
        return byChannel.mapValues { (_, programs) -> programs.sortedBy { it.startMillis } }.also { guide = it }
    }

    // XMLTV times look like "20250101060000 +0100"; without a zone they are device-local.
    private fun xmltvTime(raw: String?): Long {
        val value = raw.orEmpty().trim()
        val pattern = if (value.length > 14) "yyyyMMddHHmmss Z" else "yyyyMMddHHmmss"
        return runCatching { SimpleDateFormat(pattern, Locale.US).parse(value)!!.time }.getOrDefault(0L)
    }

    /** The body of a GET, gunzipped when the server sends a .gz file. */
    private fun fetch(url: String): InputStream {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
        val response = http.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("M3U request failed: HTTP ${response.code}")
        }
        val body = BufferedInputStream(response.body!!.byteStream())
        body.mark(2)
        val gzip = body.read() == 0x1f && body.read() == 0x8b
        body.reset()
        return if (gzip) GZIPInputStream(body) else body
    }

    // A playlist keeps no favourites of its own, so they stay on this device.
    override fun loadFavoriteChannelIds(): Set<String> = prefs().getStringSet(favKey(), emptySet()).orEmpty()

    override fun setFavoriteChannelIds(channelIds: Collection<String>) {
        prefs().edit().putStringSet(favKey(), channelIds.map { it.trim() }.filter { it.isNotBlank() }.toSet()).apply()
    }

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences("evnenix_m3u_favorites", Context.MODE_PRIVATE)

    private fun favKey(): String = "fav:${baseUrl.lowercase(Locale.US)}"

    override fun loadMovieCatalog(): MovieCatalog = MovieCatalog()

    override fun loadMoviesPage(categoryId: String, page: Int, sortBy: String): MoviePage = MoviePage()

    override fun searchMovies(query: String, page: Int, sortBy: String, categoryId: String): MoviePage = MoviePage()

    override fun probeMovieSeries(movie: MovieItem): SeriesSeasonLoadResult = SeriesSeasonLoadResult()

    override fun loadSeriesEpisodes(movie: MovieItem, seasonId: Int): List<SeriesEpisode> = emptyList()

    override fun loadSeriesEpisodesPage(movie: MovieItem, seasonId: Int, page: Int, rowHint: String?): SeriesEpisodePage = SeriesEpisodePage()

    override fun loadSeriesQualityOptions(movie: MovieItem, seasonId: Int, episode: SeriesEpisode): List<SeriesQualityOption> = emptyList()

    override fun resolveMovieStream(movie: MovieItem): String = movie.cmd

    override fun resolveSeriesStream(movie: MovieItem, option: SeriesQualityOption): String = option.cmd

    companion object {
        private const val LOG_TAG = "EvneNix"
        private const val USER_AGENT = "EvneNix/1.0 (Android)"
        private val ATTRIBUTE = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")
    }
}
