/*
 * Stand-in for the user's IPTV portal (GUIDE decision 6): one small HTTP server on 127.0.0.1 that
 * speaks the Stalker/Ministra STB API (/stalker_portal/server/load.php and /portal.php), the Xtream
 * Codes player_api.php, an M3U playlist (/get.php) and an XMLTV guide (/xmltv.php), over the
 * catalog in stubs/portal-catalog.json. It checks the token, MAC, user and password a real portal
 * checks and computes every answer from the request and its in-memory state (tokens, bound device
 * ids, favourites, request counts). Stream links answer with a tiny MPEG-TS made at start.
 *
 * On its own: `mvn -o -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.portal.PortalStandInKt`
 */
package stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class PortalStandIn(catalogFile: File = File(System.getProperty("portal.catalog", "stubs/portal-catalog.json"))) : AutoCloseable {
    private val catalog = JSONObject(catalogFile.readText())
    private val account = catalog.getJSONObject("account")
    private val pageSize = catalog.optInt("pageSize", 10)
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    private class Session(val mac: String, var ready: Boolean = false, var loggedIn: Boolean = false)
    private val sessions = ConcurrentHashMap<String, Session>()
    private val boundDeviceIds = ConcurrentHashMap<String, String>()
    private val favourites = ConcurrentHashMap<String, List<String>>()
    private val playTokens = ConcurrentHashMap.newKeySet<String>()
    private val recent = ArrayList<Long>()

    /** Stalker requests allowed per minute before a 429; 0 = no limit. */
    @Volatile var requestsPerMinute = 0
    /** The Retry-After seconds a 429 names. */
    @Volatile var retryAfterSeconds = 30
    /** The STB identity (sn, stb_type, device_id, device_id2, signature …) of the last get_profile. */
    @Volatile var lastProfile: Map<String, String> = emptyMap(); private set
    @Volatile var handshakes = 0; private set
    @Volatile var stalkerRequests = 0; private set

    /** Forgets every Stalker token, as a portal restart does. */
    fun revokeTokens() = sessions.clear()

    // --- the catalog, flattened once ---------------------------------------------------------
    private data class Channel(val id: String, val name: String, val number: Int, val genre: String, val adult: Boolean)
    private data class Movie(val id: String, val name: String, val category: String, val year: Int, val rating: Double, val added: String, val series: JSONArray?)

    private val channels = ArrayList<Channel>().apply {
        val live = catalog.getJSONArray("live")
        for (c in 0 until live.length()) {
            val cat = live.getJSONObject(c)
            val names = cat.getJSONArray("channels")
            for (i in 0 until names.length()) add(Channel("${cat.getString("id")}${"%02d".format(i + 1)}", names.getString(i), size + 1, cat.getString("id"), cat.optBoolean("protected")))
        }
    }
    private fun movieList(key: String) = ArrayList<Movie>().apply {
        val cats = catalog.getJSONArray(key)
        for (c in 0 until cats.length()) {
            val cat = cats.getJSONObject(c)
            val items = cat.getJSONArray("items")
            for (i in 0 until items.length()) {
                val m = items.getJSONObject(i)
                add(Movie(m.optString("id").ifBlank { "${cat.getString("id")}${"%02d".format(i + 1)}" }, m.getString("name"), cat.getString("id"),
                    m.getInt("year"), m.getDouble("rating"), m.getString("added"), m.optJSONArray("seasons")))
            }
        }
    }
    private val movies = movieList("movies")
    private val shows = movieList("series")
    private val qualities = catalog.getJSONArray("qualities")
    private val media: ByteArray = tinyTransportStream()

    private fun categories(key: String) = catalog.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    // An episode is seriesId*1000 + season*100 + number; a file adds a quality digit.
    private fun episodeKey(show: Movie, season: Int, number: Int) = show.id.toInt() * 1000 + season * 100 + number
    private fun episodes(show: Movie): List<Triple<Int, Int, String>> = (0 until show.series!!.length()).flatMap { s ->
        val names = show.series.getJSONArray(s)
        (0 until names.length()).map { e -> Triple(s + 1, e + 1, names.getString(e)) }
    }

    fun start(): PortalStandIn {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (error: Exception) {
                reply(exchange, 500, "text/plain", error.toString().toByteArray())
            }
        }
        server.executor = pool
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        when {
            path.endsWith("/server/load.php") || path == "/portal.php" -> stalker(ex, q)
            path == "/player_api.php" -> json(ex, if (credentialsOk(q)) xtream(q) else JSONObject().put("user_info", JSONObject().put("auth", 0)))
            path == "/get.php" -> if (credentialsOk(q)) reply(ex, 200, "audio/x-mpegurl", playlist().toByteArray()) else reply(ex, 403, "text/plain", ByteArray(0))
            path == "/xmltv.php" -> if (credentialsOk(q)) reply(ex, 200, "application/xml", xmltv().toByteArray()) else reply(ex, 403, "text/plain", ByteArray(0))
            path.startsWith("/posters/") -> reply(ex, 200, "image/png", poster(path.substringAfterLast('/').substringBefore('.')))
            path.startsWith("/play/") -> if (playTokens.contains(q["play_token"])) stream(ex) else reply(ex, 403, "text/plain", ByteArray(0))
            XTREAM_STREAM.matches(path) -> {
                val (kind, user, pass, id) = XTREAM_STREAM.find(path)!!.destructured
                val known = when (kind) {
                    "live" -> channels.any { it.id == id }
                    "movie" -> movies.any { it.id == id }
                    else -> shows.any { show -> episodes(show).any { episodeKey(show, it.first, it.second).toString() == id } }
                }
                if (user == account.getString("username") && pass == account.getString("password") && known) stream(ex)
                else reply(ex, 403, "text/plain", ByteArray(0))
            }
            else -> reply(ex, 404, "text/html", "<html><title>Not Found</title></html>".toByteArray())
        }
    }

    // --- Stalker --------------------------------------------------------------------------------
    private fun stalker(ex: HttpExchange, q: Map<String, String>) {
        stalkerRequests++
        val now = System.currentTimeMillis()
        val limited = synchronized(recent) {
            recent.removeAll { it < now - 60_000L }
            recent.add(now)
            requestsPerMinute > 0 && recent.size > requestsPerMinute
        }
        if (limited) {
            ex.responseHeaders.add("Retry-After", "$retryAfterSeconds")
            return reply(ex, 429, "text/plain", "Too Many Requests".toByteArray())
        }
        val mac = cookie(ex, "mac")
        val type = q["type"].orEmpty()
        val action = q["action"].orEmpty()
        if (type == "stb" && action == "handshake") {
            handshakes++
            val token = UUID.randomUUID().toString().replace("-", "").uppercase(Locale.US)
            sessions[token] = Session(mac)
            return js(ex, JSONObject().put("token", token))
        }
        val session = sessions[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()]
        if (session == null || session.mac != mac || (!session.ready && !(type == "stb" && action in setOf("get_profile", "do_auth")))) {
            return reply(ex, 200, "text/html", "Authorization failed.".toByteArray())
        }
        val page = (q["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        js(ex, when ("$type/$action") {
            "stb/get_profile" -> profile(session, q)
            "stb/do_auth" -> (mac == account.getString("loginMac") && q["login"] == account.getString("username") &&
                q["password"] == account.getString("password")).also { session.loggedIn = it }
            "itv/get_genres" -> genres("live")
            "itv/get_all_channels" -> JSONObject().put("total_items", channels.size).put("data", JSONArray(channels.map { channelJson(it) }))
            "itv/get_ordered_list" -> paged(channels.filter { q["genre"] in setOf(null, "*", it.genre) }
                .sortedWith(if (q["sortby"] == "name") compareBy { it.name } else compareBy { it.number }).map { channelJson(it) }, page)
            "itv/get_fav_ids" -> JSONArray(favourites[mac].orEmpty())
            "itv/set_fav" -> true.also { favourites[mac] = q["fav_ch"].orEmpty().split(',').filter { it.isNotBlank() } }
            "epg/get_simple_data_table" -> channels.firstOrNull { it.id == q["ch_id"] }?.let { ch ->
                paged(programmes(ch, q["date"].orEmpty()).map { p ->
                    JSONObject().put("id", "${ch.id}${p.first / 1000}").put("ch_id", ch.id).put("name", p.third).put("descr", "${p.third} on ${ch.name}")
                        .put("time", STALKER_TIME.format(p.first)).put("time_to", STALKER_TIME.format(p.second))
                        .put("start_timestamp", p.first / 1000).put("stop_timestamp", p.second / 1000)
                }, page)
            } ?: JSONObject().put("total_items", 0).put("data", JSONArray())
            "vod/get_categories" -> genres("movies")
            "series/get_categories" -> genres("series")
            "vod/get_ordered_list" -> movieQuery(movies, q, page)
            "series/get_ordered_list" -> q["movie_id"]?.let { seriesQuery(it, q, page) } ?: movieQuery(shows, q, page)
            "itv/create_link", "vod/create_link", "series/create_link" -> createLink(type, q)
            "account_info/get_main_info" -> JSONObject().put("mac", mac).put("phone", "").put("end_date", account.getString("expires"))
            else -> JSONObject().put("error", "unknown action $type/$action")
        })
    }

    private fun profile(session: Session, q: Map<String, String>): JSONObject {
        val mac = session.mac
        lastProfile = q
        val known = mac in account.getJSONArray("macs").let { a -> (0 until a.length()).map { a.getString(it) } } || mac == account.getString("loginMac")
        val deviceId = q["device_id"].orEmpty()
        val bound = boundDeviceIds.putIfAbsent(mac, deviceId) ?: deviceId
        val status = when {
            !known -> 1
            bound != deviceId -> 1
            mac == account.getString("loginMac") && !session.loggedIn -> 2
            else -> 0
        }
        session.ready = status == 0
        return JSONObject().put("id", mac.hashCode()).put("status", status)
            .put("msg", if (known && bound != deviceId) "device_id mismatch" else "")
            .put("parent_password", account.getString("parentPassword"))
            .put("default_timezone", java.util.TimeZone.getDefault().id)
    }

    private fun genres(key: String) = JSONArray().put(JSONObject().put("id", "*").put("title", "All")).apply {
        categories(key).forEach { put(JSONObject().put("id", it.getString("id")).put("title", it.getString("title")).put("censored", if (it.optBoolean("protected")) 1 else 0)) }
    }

    private fun channelJson(ch: Channel): JSONObject {
        val cmd = "ffrt http://localhost/ch/${ch.id}"
        // The first link is switched off (status 0); a client must take the enabled one.
        val cmds = JSONArray().put(JSONObject().put("id", "1").put("url", "$cmd?backup").put("status", "0").put("priority", "0"))
            .put(JSONObject().put("id", "2").put("url", cmd).put("status", "1").put("priority", "1"))
        return JSONObject().put("id", ch.id).put("name", ch.name).put("number", "${ch.number}").put("cmd", cmd).put("cmds", cmds)
            .put("tv_genre_id", ch.genre).put("logo", "$url/posters/${ch.id}.png").put("censored", if (ch.adult) "1" else "0")
    }

    private fun movieJson(m: Movie) = JSONObject().put("id", m.id).put("name", m.name).put("year", "${m.year}").put("rating_imdb", "${m.rating}")
        .put("added", "${m.added} 12:00:00").put("category_id", m.category).put("description", "${m.name} (${m.year}).")
        .put("screenshot_uri", "/posters/${m.id}.png").put("cmd", if (m.series == null) "/media/${m.id}.mpg" else "")
        .put("is_series", if (m.series == null) "0" else "1").put("time", "95").put("censored", "0")

    private fun movieQuery(pool: List<Movie>, q: Map<String, String>, page: Int): JSONObject {
        val search = q["search"].orEmpty().lowercase(Locale.US)
        val matching = pool.filter { q["category"] in setOf(null, "*", it.category) && it.name.lowercase(Locale.US).contains(search) }
        val sorted = when (q["sortby"]) {
            "name" -> matching.sortedBy { it.name }
            "rating" -> matching.sortedByDescending { it.rating }
            else -> matching.sortedByDescending { it.added }
        }
        return paged(sorted.map { movieJson(it) }, page)
    }

    private fun seriesQuery(movieId: String, q: Map<String, String>, page: Int): JSONObject {
        val show = shows.firstOrNull { it.id == movieId } ?: return paged(emptyList(), page)
        val all = episodes(show)
        val season = q["season_id"].orEmpty().substringAfterLast(':').toIntOrNull() ?: 0
        val episodeRow = q["episode_id"].orEmpty()
        val rows = when {
            season == 0 -> all.groupBy { it.first }.map { (s, eps) ->
                JSONObject().put("id", "${show.id}:$s").put("name", "Season $s").put("season_number", "$s").put("is_season", true)
                    .put("series", JSONArray(eps.map { it.second }))
            }
            episodeRow == "0" || episodeRow.isBlank() -> all.filter { it.first == season }.map { (s, e, name) ->
                JSONObject().put("id", "${show.id}:$s:$e").put("name", name).put("series_number", "$e")
                    .put("cmd", "/media/series/${show.id}/$s/$e.mpg").put("screenshot_uri", "/posters/${episodeKey(show, s, e)}.png")
            }
            else -> {
                val e = episodeRow.substringAfterLast(':').toIntOrNull() ?: 0
                if (all.none { it.first == season && it.second == e }) emptyList()
                else (0 until qualities.length()).map { i ->
                    val file = episodeKey(show, season, e) * 10 + i + 1
                    JSONObject().put("id", "$file").put("name", qualities.getString(i)).put("cmd", "/media/file_$file.mpg").put("storage_id", "1")
                }
            }
        }
        return paged(rows, page)
    }

    private fun createLink(type: String, q: Map<String, String>): JSONObject {
        val cmd = q["cmd"].orEmpty()
        val target = when (type) {
            "itv" -> channels.firstOrNull { "ffrt http://localhost/ch/${it.id}" == cmd }?.let { "live/${it.id}" }
            "vod" -> movies.firstOrNull { cmd == "/media/${it.id}.mpg" }?.let { "movie/${it.id}" }
            else -> shows.flatMap { show -> episodes(show).map { show to it } }.firstOrNull { (show, ep) ->
                val key = episodeKey(show, ep.first, ep.second)
                cmd.startsWith("/media/file_$key") || (cmd == "/media/series/${show.id}/${ep.first}/${ep.second}.mpg" && q["series"] == "${ep.second}")
            }?.let { (show, ep) -> "series/${episodeKey(show, ep.first, ep.second)}" }
        } ?: return JSONObject().put("cmd", "").put("error", "nothing_to_play")
        val playToken = UUID.randomUUID().toString()
        playTokens += playToken
        return JSONObject().put("id", target.substringAfter('/')).put("cmd", "ffmpeg $url/play/$target.ts?play_token=$playToken")
    }

    private fun paged(rows: List<Any>, page: Int) = JSONObject().put("total_items", rows.size).put("max_page_items", pageSize).put("cur_page", page)
        .put("data", JSONArray(rows.drop((page - 1) * pageSize).take(pageSize)))

    // --- Xtream ---------------------------------------------------------------------------------
    private fun credentialsOk(q: Map<String, String>) = q["username"] == account.getString("username") && q["password"] == account.getString("password")

    private fun xtream(q: Map<String, String>): Any {
        val category = q["category_id"]
        fun cats(key: String) = JSONArray(categories(key).map { JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("title")).put("parent_id", 0) })
        return when (q["action"]) {
            null, "" -> JSONObject().put("user_info", JSONObject().put("username", q["username"]).put("auth", 1).put("status", "Active")
                .put("exp_date", "${EXPIRY_DAY.parse(account.getString("expires"))!!.time / 1000}").put("max_connections", "1"))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", "${server.address.port}"))
            "get_live_categories" -> cats("live")
            "get_vod_categories" -> cats("movies")
            "get_series_categories" -> cats("series")
            "get_live_streams" -> JSONArray(channels.filter { category == null || it.genre == category }.map {
                JSONObject().put("num", it.number).put("name", it.name).put("stream_type", "live").put("stream_id", it.id.toInt())
                    .put("stream_icon", "$url/posters/${it.id}.png").put("epg_channel_id", "ch${it.id}").put("category_id", it.genre)
            })
            "get_vod_streams" -> JSONArray(movies.filter { category == null || it.category == category }.map {
                JSONObject().put("num", 1).put("name", it.name).put("stream_id", it.id.toInt()).put("stream_icon", "$url/posters/${it.id}.png")
                    .put("rating", "${it.rating}").put("category_id", it.category).put("container_extension", "mp4")
            })
            "get_series" -> JSONArray(shows.filter { category == null || it.category == category }.map {
                JSONObject().put("name", it.name).put("series_id", it.id.toInt()).put("cover", "$url/posters/${it.id}.png").put("plot", "${it.name}.")
                    .put("releaseDate", "${it.year}-01-01").put("rating", "${it.rating}").put("genre", "Drama").put("category_id", it.category)
            })
            "get_series_info" -> shows.firstOrNull { it.id == q["series_id"] }?.let { show ->
                val bySeason = episodes(show).groupBy { it.first }
                JSONObject().put("info", JSONObject().put("name", show.name))
                    .put("seasons", JSONArray(bySeason.keys.map { JSONObject().put("season_number", it).put("name", "Season $it") }))
                    .put("episodes", JSONObject().apply {
                        bySeason.forEach { (s, eps) -> put("$s", JSONArray(eps.map { (_, e, name) ->
                            JSONObject().put("id", "${episodeKey(show, s, e)}").put("episode_num", e).put("title", name).put("container_extension", "mp4")
                                .put("info", JSONObject().put("movie_image", "$url/posters/${episodeKey(show, s, e)}.png"))
                        })) }
                    })
            } ?: JSONArray()
            "get_short_epg" -> channels.firstOrNull { it.id == q["stream_id"] }?.let { ch ->
                val now = System.currentTimeMillis()
                val days = listOf(now, now + 86_400_000L).flatMap { programmes(ch, EXPIRY_DAY.format(it)) }
                JSONObject().put("epg_listings", JSONArray(days.filter { it.second > now }
                    .take(q["limit"]?.toIntOrNull() ?: 4).map { p ->
                        JSONObject().put("title", b64(p.third)).put("description", b64("${p.third} on ${ch.name}"))
                            .put("start_timestamp", "${p.first / 1000}").put("stop_timestamp", "${p.second / 1000}")
                    }))
            } ?: JSONObject().put("epg_listings", JSONArray())
            else -> JSONArray()
        }
    }

    // --- M3U and XMLTV ----------------------------------------------------------------------------
    private fun playlist(): String = buildString {
        append("#EXTM3U x-tvg-url=\"$url/xmltv.php\"\n")
        val titles = categories("live").associate { it.getString("id") to it.getString("title") }
        channels.forEach {
            append("#EXTINF:-1 tvg-id=\"ch${it.id}\" tvg-name=\"${it.name}\" tvg-logo=\"$url/posters/${it.id}.png\" tvg-chno=\"${it.number}\" group-title=\"${titles[it.genre]}\",${it.name}\n")
            append("$url/live/${account.getString("username")}/${account.getString("password")}/${it.id}.ts\n")
        }
    }

    private fun xmltv(): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        channels.forEach { append("<channel id=\"ch${it.id}\"><display-name>${it.name}</display-name></channel>\n") }
        val today = EXPIRY_DAY.format(System.currentTimeMillis())
        channels.forEach { ch ->
            programmes(ch, today).forEach { (start, stop, title) ->
                append("<programme start=\"${XMLTV_TIME.format(start)}\" stop=\"${XMLTV_TIME.format(stop)}\" channel=\"ch${ch.id}\">")
                append("<title>$title</title><desc>$title on ${ch.name}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    /** The day's guide of a channel: back-to-back slots from local midnight, titles rotating per channel. */
    private fun programmes(ch: Channel, date: String): List<Triple<Long, Long, String>> {
        val day = runCatching { EXPIRY_DAY.parse(date)!!.time }.getOrNull() ?: return emptyList()
        val epg = catalog.getJSONObject("epg")
        val slotMs = epg.getInt("slotMinutes") * 60_000L
        val titles = epg.getJSONArray("shows")
        val end = Calendar.getInstance().apply { timeInMillis = day; add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        return generateSequence(day) { it + slotMs }.takeWhile { it < end }.mapIndexed { i, start ->
            Triple(start, start + slotMs, titles.getString((i + ch.number) % titles.length()))
        }.toList()
    }

    // --- media, posters and plumbing -------------------------------------------------------------
    /** Paths of the stream links fetched so far, oldest first. */
    val streamed: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Stream ids whose links answer 404, as a dead link on a real portal does (a test hook). */
    val deadLinks: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    private fun stream(ex: HttpExchange) =
        if (ex.requestURI.path.substringAfterLast('/').substringBefore('.') in deadLinks) reply(ex, 404, "text/plain", ByteArray(0))
        else reply(ex, 200, "video/mp2t", media).also { streamed += ex.requestURI.path }

    private fun poster(id: String): ByteArray {
        val image = BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB)
        val colour = id.hashCode() and 0xFFFFFF
        for (x in 0 until 4) for (y in 0 until 6) image.setRGB(x, y, colour)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    private fun js(ex: HttpExchange, value: Any?) = json(ex, JSONObject().put("js", value ?: JSONObject.NULL))

    private fun json(ex: HttpExchange, value: Any) = reply(ex, 200, "application/json", value.toString().toByteArray())

    private fun reply(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun cookie(ex: HttpExchange, name: String): String = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';')
        .map { it.trim() }.firstOrNull { it.startsWith("$name=") }?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }.orEmpty()

    companion object {
        private val XTREAM_STREAM = Regex("""^/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.\w+$""")
        // New formatters each time: the server answers on several threads.
        private val EXPIRY_DAY get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        private val STALKER_TIME get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        private val XMLTV_TIME get() = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)

        /**
         * About a second of MPEG-TS: PAT, PMT and one PES per MPEG-1 Layer III frame. Each frame is
         * a 128 kbit/s 44.1 kHz mono header and zero side info, which decodes as silence.
         */
        fun tinyTransportStream(): ByteArray {
            val out = ByteArrayOutputStream()
            val counters = IntArray(0x2000)
            fun packets(pid: Int, payload: ByteArray) {
                var offset = 0
                while (offset < payload.size) {
                    val chunk = minOf(184, payload.size - offset)
                    val packet = ByteArray(188) { 0xFF.toByte() }
                    packet[0] = 0x47
                    packet[1] = ((if (offset == 0) 0x40 else 0) or (pid shr 8)).toByte()
                    packet[2] = pid.toByte()
                    val stuffing = 184 - chunk
                    packet[3] = ((if (stuffing > 0) 0x30 else 0x10) or (counters[pid]++ and 0x0F)).toByte()
                    if (stuffing > 0) {
                        packet[4] = (stuffing - 1).toByte()
                        if (stuffing > 1) packet[5] = 0
                    }
                    System.arraycopy(payload, offset, packet, 4 + stuffing, chunk)
                    out.write(packet)
                    offset += chunk
                }
            }
            fun section(tableId: Int, body: IntArray): ByteArray {
                // table id, section length (5 header bytes + body + CRC), id 1, version 0, section 0 of 0
                val head = intArrayOf(tableId, 0xB0, body.size + 5 + 4, 0x00, 0x01, 0xC1, 0x00, 0x00)
                val bytes = (head.toList() + body.toList()).map { it.toByte() }.toByteArray()
                var crc = -1
                for (b in bytes) {
                    crc = crc xor ((b.toInt() and 0xFF) shl 24)
                    repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
                }
                return byteArrayOf(0) + bytes + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
            }
            packets(0, section(0x00, intArrayOf(0x00, 0x01, 0xF0, 0x00)))
            packets(0x1000, section(0x02, intArrayOf(0xE1, 0x00, 0xF0, 0x00, 0x03, 0xE1, 0x00, 0xF0, 0x00)))
            val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0xC0.toByte() }
            for (i in 0 until 38) {
                val pts = 90_000L + i * 2351L
                val header = byteArrayOf(0, 0, 1, 0xC0.toByte(), ((frame.size + 8) shr 8).toByte(), (frame.size + 8).toByte(), 0x80.toByte(), 0x80.toByte(), 5,
                    (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(), ((pts shr 14).toInt() or 1).toByte(), (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte())
                packets(0x100, header + frame)
            }
            return out.toByteArray()
        }
    }
}

fun main(args: Array<String>) {
    val portal = PortalStandIn(File(args.firstOrNull() ?: System.getProperty("portal.catalog", "stubs/portal-catalog.json"))).start()
    println("Portal stand-in on ${portal.url}")
    println("  Stalker: ${portal.url}/stalker_portal/c/  (MAC 00:1A:79:00:00:01; with login: 00:1A:79:00:00:02 viewer/secret)")
    println("  Xtream:  ${portal.url}  (viewer / secret)")
    println("  M3U:     ${portal.url}/get.php?username=viewer&password=secret&type=m3u_plus  EPG: ${portal.url}/xmltv.php?username=viewer&password=secret")
    Thread.currentThread().join()
}
