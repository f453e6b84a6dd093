package com.evnenix.tv.network

import android.content.Context
import com.evnenix.tv.PortalErrorClassifier
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveEpgProgram
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.portal.PortalStandIn
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** J11–J15 through the three portal clients against the portal stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class PortalClientsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val portal = PortalStandIn().start()
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @After
    fun stop() = portal.close()

    private fun stalker(mac: String = MAC, user: String = "", pass: String = "") =
        PortalClient.create(context, PortalConfig("${portal.url}/stalker_portal/c/", mac, PortalKind.STALKER, user, pass))

    private fun xtream(pass: String = "secret") =
        PortalClient.create(context, PortalConfig(portal.url, "", PortalKind.XTREAM, "viewer", pass))

    private fun playable(url: String) = URL(url).openStream().use { it.read() } == 0x47

    private fun onAir(programs: List<LiveEpgProgram>) = LiveEpgProgram.indexOnAir(programs) >= 0

    @Test
    fun stalkerLoadsLiveMoviesSeriesStreamsAndGuide() {
        val client = stalker()
        val live = client.loadLiveCatalog()
        assertEquals(7, live.channels.size)
        // "UK| News" and "UK| Sports" are grouped; the adult category is protected.
        assertEquals(listOf("UK", "Kids", "Adult"), live.categories.map { it.title })
        assertEquals(5, live.categories[0].channelCount)
        assertTrue(live.categories[2].isProtected && live.channels.last().isProtected)
        assertEquals("1234", client.serverParentalPassword)
        assertTrue(playable(client.resolveLiveStream(live.channels.first())))
        // A short window holds the programme on air (the guide's pages run from midnight); the day guide keeps the whole day.
        assertTrue(onAir(client.loadLiveEpgPrograms(live.channels.first().id, today, 4)))
        val midnight = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(today)!!.time
        assertEquals(midnight, client.loadLiveEpgPrograms(live.channels.first().id, today, 120).first().startMillis)

        val catalog = client.loadMovieCatalog()
        assertEquals(listOf("10", "11", "series:20"), catalog.categories.map { it.id })
        assertEquals(10, catalog.totalCount)
        val movie = catalog.movies.first()
        assertTrue(movie.posterUrl.startsWith(portal.url) && playable(client.resolveMovieStream(movie)))

        val show = client.loadMoviesPage("series:20", 1).movies.single()
        assertEquals(listOf(1, 2), client.probeMovieSeries(show).seasons.map { it.seasonNumber })
        val episodes = client.loadSeriesEpisodes(show, 2)
        assertEquals(listOf("Return", "Anchor"), episodes.map { it.title })
        val qualities = client.loadSeriesQualityOptions(show, 2, episodes[1])
        assertEquals(listOf("SD", "HD"), qualities.map { it.label })
        assertTrue(playable(client.resolveSeriesStream(show, qualities[1])))

        client.setFavoriteChannelIds(listOf("101", "201"))
        assertEquals(setOf("101", "201"), stalker().loadFavoriteChannelIds())
        assertEquals("2027-06-30", client.loadAccountInfo()?.rawExpiry)
    }

    @Test
    fun xtreamLoadsLiveMoviesSeriesStreamsAndGuide() {
        val client = xtream()
        val live = client.loadLiveCatalog()
        assertEquals(listOf(3, 2, 1, 1), live.categories.map { it.channelCount })
        assertTrue(playable(client.resolveLiveStream(live.channels.first())))
        assertEquals(4, client.loadLiveEpgPrograms("101", today, 4).size)

        val catalog = client.loadMovieCatalog()
        assertEquals(11, catalog.movies.size)
        val movie = client.loadMoviesPage("11", 1).movies.first()
        assertTrue(playable(client.resolveMovieStream(movie)))
        val show = client.loadMoviesPage("series:20", 1).movies.single()
        val episodes = client.loadSeriesEpisodes(show, 1)
        assertEquals(3, episodes.size)
        assertTrue(playable(client.resolveSeriesStream(show, client.loadSeriesQualityOptions(show, 1, episodes[0]).single())))
        assertTrue(client.loadAccountInfo()!!.hasExpiry())
    }

    @Test
    fun m3uLoadsPlaylistAndXmltvGuide() {
        val base = "${portal.url}/get.php?username=viewer&password=secret&type=m3u_plus"
        val client = PortalClient.create(context, PortalConfig(base, "", PortalKind.M3U, epgUrl = "${portal.url}/xmltv.php?username=viewer&password=secret"))
        val live = client.loadLiveCatalog()
        assertEquals(listOf("UK| News", "UK| Sports", "Kids", "Adult"), live.categories.map { it.title })
        assertEquals(3, client.loadLiveChannelsForCategory("UK| News").size)
        val channel = live.channels.first()
        assertTrue(playable(client.resolveLiveStream(channel)))
        assertTrue(onAir(client.loadLiveEpgPrograms(channel.id, today, 4)))
        // A playlist has no movies: empty answers, no errors.
        assertTrue(client.loadMovieCatalog().movies.isEmpty() && client.searchMovies("road").movies.isEmpty())
    }

    @Test
    fun stalkerPagesSortsAndSearchesOnThePortal() {
        val client = stalker()
        val first = client.loadMoviesPage("10", 1, "name")
        val second = client.loadMoviesPage("10", 2, "name")
        assertEquals(7, first.totalCount)
        assertEquals(2, first.lastPage)
        val names = (first.movies + second.movies).map { it.title }
        assertEquals(names.sorted(), names)
        assertEquals("Zero Hour", client.loadMoviesPage("10", 1, "rating").movies.first().title)
        assertEquals(listOf("Fast Road", "Long Road Home"), client.searchMovies("road", sortBy = "name").movies.map { it.title })
        assertEquals(listOf("Long Road Home"), client.searchMovies("road", categoryId = "11").movies.map { it.title })
        // Every page of a category, not just the first.
        assertEquals(7, client.loadAllLiveChannelsForCategory("all").size)
    }

    @Test
    fun rateLimitStartsACoolDownThatKeepsRequestsAway() {
        val client = stalker()
        client.loadFavoriteChannelIds()
        portal.requestsPerMinute = portal.stalkerRequests
        val error = runCatching { client.loadFavoriteChannelIds() }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().contains("HTTP 429 rate limited; retry after 30s"))
        assertTrue(StalkerPortalClient.rateLimitRemainingMs("${portal.url}/stalker_portal/server/load.php") in 1..30_000)
        assertTrue(client.portalRateLimitRemainingMs() > 0)
        val sent = portal.stalkerRequests
        assertTrue(runCatching { stalker().loadLiveCatalog() }.isFailure)
        assertEquals(sent, portal.stalkerRequests)
    }

    @Test
    fun refusedTokenSignsInAgainButUnknownDevicesAreRefused() {
        val client = stalker()
        client.loadFavoriteChannelIds()
        portal.revokeTokens()
        client.loadFavoriteChannelIds()
        assertEquals(2, portal.handshakes)

        val refused = failure { stalker(mac = "00:1A:79:00:00:99").loadLiveCatalog() }
        assertTrue(refused.message!!.contains("authorization failed"))
        assertEquals(context.getString(R.string.portal_connect_error_handshake), PortalErrorClassifier.message(context, refused, refused.message!!))
    }

    @Test
    fun wrongPasswordIsALoginFailure() {
        val xtreamError = failure { xtream(pass = "wrong").loadLiveCatalog() }
        assertEquals(
            context.getString(R.string.portal_connect_error_login, "Invalid username or password"),
            PortalErrorClassifier.message(context, xtreamError, xtreamError.message!!),
        )
        val stalkerError = failure { stalker(LOGIN_MAC, "viewer", "wrong").loadLiveCatalog() }
        assertTrue(stalkerError.message!!.contains("do_auth"))
        assertFalse(stalker(LOGIN_MAC, "viewer", "secret").loadLiveCatalog().channels.isEmpty())
    }

    private fun failure(block: () -> Unit): IOException =
        try {
            block()
            fail("expected the portal to refuse")
            throw AssertionError()
        } catch (error: IOException) {
            error
        }

    private companion object {
        const val MAC = "00:1A:79:00:00:01"
        const val LOGIN_MAC = "00:1A:79:00:00:02"
    }
}
