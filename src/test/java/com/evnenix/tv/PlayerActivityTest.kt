package com.evnenix.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.common.C
import com.evnenix.tv.data.ActivationStorage
import com.evnenix.tv.data.MovieResumeStorage
import com.evnenix.tv.download.DownloadMeta
import com.evnenix.tv.download.VideoDownloads
import com.evnenix.tv.model.ActivationGrace
import com.evnenix.tv.model.AppActivationState
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.network.PortalClient
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.portal.PortalStandIn
import java.net.InetSocketAddress
import java.time.Duration

/**
 * J13–J15 and J27's playback: PlayerActivity opened with newIntent the four ways the main screen
 * opens it, against the portal stand-in, then the rules the player rests on. The decoders can't
 * render here, so a way works when the player gets the right item and headers and moves on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val portal = PortalStandIn().start()
    private val portalUrl = "${portal.url}/stalker_portal/c/"
    private val client = PortalClient.create(context, PortalConfig(portalUrl, MAC))

    private var streamServer: HttpServer? = null
    private var streamRequestCookie: String? = null

    private val screens = mutableListOf<ActivityController<PlayerActivity>>()

    @After
    fun stop() {
        // A player left running reports into the next test's main looper.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        portal.close()
        streamServer?.stop(0)
    }

    /** A six-minute stream: the portal's tiny one with a second clock reference six minutes on. */
    private fun sixMinuteStream(): String {
        val ts = PortalStandIn.tinyTransportStream()
        val media = ts.copyOfRange(0, 376) + pcrPacket(90_000L) + ts.copyOfRange(376, ts.size) + pcrPacket(90_000L * 361)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/episode.ts") {
                streamRequestCookie = it.requestHeaders.getFirst("Cookie")
                it.sendResponseHeaders(200, media.size.toLong())
                it.responseBody.use { body -> body.write(media) }
            }
            start()
        }
        streamServer = server
        return "http://127.0.0.1:${server.address.port}/episode.ts"
    }

    /** What a good licence check left behind; the licence host itself does not answer here. */
    private fun licensed() {
        ActivationStorage(context).save(AppActivationState(status = "active", expiryEndIso = "2099-01-01T00:00:00Z"))
        ActivationGrace.recordGood(context)
    }

    private fun launch(intent: Intent): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { screens += it }.get()

    private fun await(stepMs: Long = 100, condition: () -> Boolean): Boolean {
        repeat(150) {
            if (condition()) return true
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
        return condition()
    }

    private fun PlayerActivity.player(): Player? = binding.playerView.player
    private fun PlayerActivity.playing(): String? = player()?.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun PlayerActivity.press(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun showsText(view: View, text: String): Boolean = when (view) {
        is TextView -> view.isShown && view.text.toString().contains(text)
        is ViewGroup -> (0 until view.childCount).any { showsText(view.getChildAt(it), text) }
        else -> false
    }

    private fun liveIntent(index: Int = 0): Intent {
        val channels = client.loadLiveCatalog().channels.take(3)
        val channel = channels[index]
        return PlayerActivityBase.newIntent(
            context, channel.title, client.resolveLiveStream(channel), client.playbackHeaders(),
            epgChannelId = channel.id, channelCmd = channel.cmd, portalBaseUrl = portalUrl, stalkerBaseUrl = client.baseUrl,
            macAddress = MAC, channelIndex = index, channelPlaylist = channels,
        )
    }

    private fun seriesIntent(streamUrl: String? = null): Intent {
        val show = client.loadMoviesPage("series:20", 1).movies.single()
        val episode = client.loadSeriesEpisodes(show, 1).first()
        val option = client.loadSeriesQualityOptions(show, 1, episode).first()
        return PlayerActivityBase.newIntent(
            context, "${show.title} - ${episode.title}", streamUrl ?: client.resolveSeriesStream(show, option), client.playbackHeaders(),
            portalBaseUrl = portalUrl, macAddress = MAC, movieId = show.id, isSeriesEpisode = true, seriesTitle = show.title,
            seasonId = 1, episodeId = episode.id, seriesIndex = episode.seriesIndex, seriesFileId = option.fileId,
            seriesStorageId = option.storageId, seriesEpisodeTitle = episode.title, suppressResumePrompt = true,
        )
    }

    @Test
    fun liveChannelPlaysItsLinkWithThePortalHeaders() {
        licensed()
        val intent = liveIntent()
        val player = launch(intent)
        assertTrue(await { player.playing() != null })
        assertEquals(intent.getStringExtra("player_url"), player.playing())
        assertEquals(client.playbackHeaders(), player.currentPlaybackHeaders)
        // Back returns the channel to the main screen.
        player.press(KeyEvent.KEYCODE_BACK)
        val result = shadowOf(player).resultIntent
        assertEquals("101", result.getStringExtra("extra_return_live_channel_id"))
        assertEquals("News One", result.getStringExtra("extra_return_live_channel_title"))
    }

    @Test
    fun moviePlaysItsLinkWithThePortalHeaders() {
        licensed()
        val movie = client.loadMoviesPage("10", 1).movies.first()
        val url = client.resolveMovieStream(movie)
        val player = launch(PlayerActivityBase.newIntent(context, movie.title, url, client.playbackHeaders(), portalBaseUrl = portalUrl, movieId = movie.id))
        assertTrue(await { player.playing() != null })
        assertEquals(url, player.playing())
        assertEquals(client.playbackHeaders(), player.currentPlaybackHeaders)
        assertEquals(View.VISIBLE, player.binding.movieDownloadButton.visibility)
    }

    @Test
    fun seriesEpisodePlaysAndTheNextButtonMovesToTheNextEpisode() {
        licensed()
        val intent = seriesIntent()
        val player = launch(intent)
        assertTrue(await { player.playing() != null })
        assertEquals(intent.getStringExtra("player_url"), player.playing())
        player.binding.movieNextEpisodeButton.performClick()
        assertTrue(await { player.currentSeriesEpisodePlayback?.episodeTitle == "Storm" })
        assertTrue(await { player.playing()?.contains("/play/series/") == true && player.playing() != intent.getStringExtra("player_url") })
        assertEquals("Harbour Lights - Storm", player.binding.moviePlaybackTitleText.text.toString())
    }

    @Test
    fun downloadPlaysFromTheCacheWithThePortalGone() {
        licensed()
        val movie = client.loadMoviesPage("11", 1).movies.first()
        val meta = DownloadMeta(id = DownloadMeta.movieId(portalUrl, movie.id), title = movie.title, portalUrl = portalUrl, movieId = movie.id)
        val url = client.resolveMovieStream(movie)
        // What a finished download leaves: the file in the download cache and a completed record.
        val request = DownloadRequest.Builder(meta.id, Uri.parse(url)).setData(meta.toBytes()).build()
        CacheWriter(CacheDataSource(VideoDownloads.cache(context), VideoDownloads.upstreamFactory().createDataSource()), DataSpec(request.uri), null, null).cache()
        val now = System.currentTimeMillis()
        (VideoDownloads.manager(context).downloadIndex as WritableDownloadIndex)
            .putDownload(Download(request, Download.STATE_COMPLETED, now, now, C.LENGTH_UNSET.toLong(), 0, Download.FAILURE_REASON_NONE))
        portal.close()
        val player = launch(PlayerActivityBase.newIntent(context, movie.title, url, portalBaseUrl = portalUrl, movieId = movie.id, localDownloadId = meta.id))
        assertTrue(await { player.player()?.playbackState == Player.STATE_ENDED })
        assertEquals(url, player.playing())
        assertNull(player.player()?.playerError)
    }

    @Test
    fun channelKeysWrapAroundAndANumberJumpsAcrossTheWholeList() {
        licensed()
        PlayerActivityBase.rememberNumberJumpChannels(client.loadLiveCatalog().channels)
        val player = launch(liveIntent())
        assertTrue(await { player.playing() != null })
        player.press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("World Report", player.currentLiveChannel()?.title)
        assertTrue(await { player.playing()?.contains("/play/live/103.ts") == true })
        player.press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("News One", player.currentLiveChannel()?.title)
        // Channel 6 is not in the three-channel list: the jump falls back to every channel.
        player.press(KeyEvent.KEYCODE_6)
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("Cartoon Hour", player.currentLiveChannel()?.title)
        assertTrue(await { player.playing()?.contains("/play/live/301.ts") == true })
        player.press(KeyEvent.KEYCODE_9)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals("Cartoon Hour", player.currentLiveChannel()?.title)
        assertTrue(showsText(player.window.decorView, context.getString(R.string.channel_number_entry_missing)))
    }

    @Test
    fun aStoredPositionIsOfferedUnlessThePromptIsOff() {
        licensed()
        val url = sixMinuteStream()
        MovieResumeStorage(context).saveProgress(portalUrl, "1001", "Fast Road", 120_000L, 360_000L, false)
        fun open(suppress: Boolean) = launch(
            PlayerActivityBase.newIntent(context, "Fast Road", url, portalBaseUrl = portalUrl, movieId = "1001", suppressResumePrompt = suppress),
        )
        val asked = open(suppress = false)
        assertTrue(await { asked.binding.movieResumeDialog.isShown })
        assertNull(asked.playing())
        asked.binding.movieResumeButton.performClick()
        assertTrue(await { asked.player()?.isPlaying == true })
        assertTrue(asked.currentMoviePositionMs() in 120_000L..125_000L)
        val direct = open(suppress = true)
        assertTrue(await { direct.player()?.isPlaying == true })
        assertFalse(direct.binding.movieResumeDialog.isShown)
        assertTrue(direct.currentMoviePositionMs() in 120_000L..125_000L)
        // Leaving early keeps the new position for next time.
        direct.press(KeyEvent.KEYCODE_BACK)
        assertTrue(MovieResumeStorage(context).loadEntry(portalUrl, "1001", "Fast Road")!!.positionMs in 120_000L..125_000L)
    }

    @Test
    fun theNextEpisodeCountdownOpensOnlyInTheLastMinute() {
        licensed()
        val player = launch(seriesIntent(sixMinuteStream()))
        assertTrue(await { player.player()?.isPlaying == true && player.currentMovieDurationMs() > 300_000L })
        // The portal's headers went out with the stream request.
        assertEquals(client.playbackHeaders()["Cookie"], streamRequestCookie)
        val countdown = context.getString(R.string.next_episode_in, 10).substringBefore("10")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(showsText(player.window.decorView, countdown))
        // Eleven 30-second skips leave half a minute.
        repeat(11) { player.press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) }
        assertTrue(await(200) { showsText(player.window.decorView, countdown) })
        // Ten seconds on, the next episode plays.
        assertTrue(await(500) { player.currentSeriesEpisodePlayback?.episodeTitle == "Storm" })
    }

    @Test
    fun aRefusingLicenceAnswerStopsPlaybackDespiteAnEarlierGoodCheck() {
        licensed()
        val backend = BackendStandIn.start()
        try {
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071")
            val player = launch(liveIntent())
            assertTrue(await { showsText(player.window.decorView, context.getString(R.string.player_licence_refused)) })
            assertNull(player.playing())
            assertEquals(1, backend.arrived("activation.example", "/api/v1/devices/check").size)
            assertEquals("inactive", ActivationStorage(context).load().normalizedStatus)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertTrue(player.isFinishing)
        } finally {
            backend.stop()
        }
    }

    private fun pcrPacket(pcrBase: Long): ByteArray = ByteArray(188) { 0xFF.toByte() }.also {
        it[0] = 0x47; it[1] = 0x01; it[2] = 0x00; it[3] = 0x20; it[4] = 183.toByte(); it[5] = 0x10
        it[6] = (pcrBase shr 25).toByte(); it[7] = (pcrBase shr 17).toByte(); it[8] = (pcrBase shr 9).toByte()
        it[9] = (pcrBase shr 1).toByte(); it[10] = ((pcrBase and 1L).toInt() shl 7 or 0x7E).toByte(); it[11] = 0
    }

    private companion object {
        const val MAC = "00:1A:79:00:00:01"
    }
}
