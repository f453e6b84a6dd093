package com.evnenix.tv

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.Download
import androidx.recyclerview.widget.RecyclerView
import android.net.Uri
import android.os.Process
import android.os.SystemClock
import org.robolectric.shadows.ShadowProcess
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.WritableDownloadIndex
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.download.DownloadMeta
import com.evnenix.tv.download.VideoDownloadService
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.download.VideoDownloads
import com.evnenix.tv.main.NavDestination
import com.evnenix.tv.ui.DownloadRowAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** J27: a download from the movie detail through the download service, the Downloads screen and offline playback. */
@RunWith(RobolectricTestRunner::class)
class DownloadsJobTest {

    /** VideoDownloads is a process object; each test gets the manager and cache of its own application. */
    @Before @After
    fun freshDownloads() {
        val fields = listOf("manager", "cache", "databaseProvider").map { VideoDownloads::class.java.getDeclaredField(it).apply { isAccessible = true } }
        // Releasing may fail on an application that an earlier test's environment has already reset.
        runCatching { (fields[0].get(VideoDownloads) as? androidx.media3.exoplayer.offline.DownloadManager)?.release() }
        runCatching { (fields[1].get(VideoDownloads) as? androidx.media3.datasource.cache.SimpleCache)?.release() }
        fields.forEach { it.set(VideoDownloads, null) }
        // So does media3's DownloadService, which keeps each service class's manager for the process.
        (androidx.media3.exoplayer.offline.DownloadService::class.java.getDeclaredField("downloadManagerHelpers")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Opens the first film's detail, presses its download button and confirms; returns the service the intent started. */
    private fun downloadFirstMovie(h: StartHarness, beforeService: () -> Unit = {}): ServiceController<VideoDownloadService> {
        val activity = h.activity
        activity.binding.navMoviesButton.performClick()
        assertTrue(h.runUntil(10_000) { activity.displayedMovies.isNotEmpty() })
        activity.movieBrowseSection.openMovieDetail(activity.displayedMovies.first { !it.isSeries })
        h.run(500)
        val row = activity.binding.movieDetailActionRow
        row.getChildAt(row.childCount - 1).performClick()
        h.run(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(h.runUntil(10_000) { shadowOf(h.app).peekNextStartedService() != null })
        beforeService()
        // Robolectric runs no service by itself: the download service gets the intent the app sent.
        return Robolectric.buildService(VideoDownloadService::class.java, shadowOf(h.app).nextStartedService).create().startCommand(0, 1)
    }

    /** The Downloads screen's only row, laid out as on screen. */
    private fun openDownloadsRow(h: StartHarness): DownloadRowAdapter.RowView {
        h.click("navDownloadsButton")
        h.run(300)
        assertEquals(NavDestination.DOWNLOADS, h.activity.currentDestination)
        val list = (h.activity.downloadsSection.screenView() as ViewGroup).getChildAt(2) as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1200, 600)
        return list.getChildAt(0) as DownloadRowAdapter.RowView
    }

    private fun hand(service: ServiceController<VideoDownloadService>, h: StartHarness) {
        val intent: Intent = shadowOf(h.app).nextStartedService
        service.get().onStartCommand(intent, 0, 2)
    }

    @Test
    fun movieDownloadedFromThePortalPlaysWithThePortalGoneAndDeleteFreesIt() = StartHarness().use { h ->
        val activity = h.launchConnected()
        val service = downloadFirstMovie(h)
        assertTrue(h.runUntil(15_000) { VideoDownloads.downloads(h.app).singleOrNull()?.state == Download.STATE_COMPLETED })
        h.portal.close()
        val row = openDownloadsRow(h)
        row.primary.performClick()
        h.run(300)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val player = controller.get()
        assertTrue(h.runUntil(10_000) { player.binding.playerView.player?.playbackState == Player.STATE_ENDED })
        assertNull(player.binding.playerView.player?.playerError)
        controller.pause().stop().destroy()
        // Delete, confirmed on the card, removes the record and the cached file.
        row.delete.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        h.run(100)
        hand(service, h)
        assertTrue(h.runUntil(5_000) { VideoDownloads.downloads(h.app).isEmpty() })
        assertEquals(0L, VideoDownloads.cache(h.app).cacheSpace)
        assertTrue(h.runUntil(2_000) { activity.downloadsSection.navButtonOrNull()!!.visibility == View.GONE })
    }

    /** J27 rule: offline, a buffering stall and a player error both restart the download from its cache, and the old player is let go. */
    @Test
    fun offlineStallAndErrorRestartFromTheCache() = StartHarness().use { h ->
        val activity = h.launchConnected()
        downloadFirstMovie(h)
        assertTrue(h.runUntil(15_000) { VideoDownloads.downloads(h.app).singleOrNull()?.state == Download.STATE_COMPLETED })
        h.portal.close()
        openDownloadsRow(h).primary.performClick()
        h.run(300)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertTrue(h.runUntil(10_000) { player.binding.playerView.player?.playbackState == Player.STATE_ENDED })
        fun field(name: String) = PlayerActivityBase::class.java.getDeclaredField(name).apply { isAccessible = true }
        val restarts = listOf(
            { field("bufferingSinceMs").setLong(player, SystemClock.elapsedRealtime() - 21_000) },
            { (field("playerListener").get(player) as Player.Listener).onPlayerError(PlaybackException("read failed", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)) },
        )
        restarts.forEach { restart ->
            val old = player.binding.playerView.player as ExoPlayer
            restart()
            assertTrue(h.runUntil(3_000) { player.binding.playerView.player.let { it != null && it !== old } })
            assertEquals(VideoDownloads.downloads(h.app).single().request.id, player.binding.playerView.player!!.currentMediaItem!!.mediaId)
            assertTrue(old.isReleased)
        }
    }

    @Test
    fun downloadWhoseStreamFailsShowsAsFailed() = StartHarness().use { h ->
        h.launchConnected()
        // The link is resolved and queued; the portal goes away before the file is fetched.
        downloadFirstMovie(h) { h.portal.close() }
        assertTrue(h.runUntil(20_000) { VideoDownloads.downloads(h.app).singleOrNull()?.state == Download.STATE_FAILED })
        val row = openDownloadsRow(h)
        val texts = ArrayList<String>()
        fun collect(v: View) { if (v is TextView) texts += v.text.toString(); if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(row)
        assertTrue(texts.toString(), h.app.getString(R.string.downloads_state_failed) in texts)
    }

    /** Started with no network, the portal cannot be reached: the app offers its offline library. */
    @Test
    fun offlineStartOffersTheDownloads() = StartHarness(online = false).use { h ->
        h.licensed()
        val storage = PortalStorage(h.app)
        storage.setActivePortal(storage.saveCustomPortal(ServerPortal(slot = 1, name = "Mine", baseUrl = h.portal.url, macAddress = "", kind = PortalKind.XTREAM, username = "viewer", password = "secret")).id)
        // What an earlier finished download left in the index.
        record(h, Download.STATE_COMPLETED)
        h.portal.close()
        val activity = h.launch()
        h.run(1_000)
        // The start's connect, with the MAC that PortalStorage's hidden MAC pattern drops put back.
        activity.portalConnectionSection.connectPortal(storage.load().copy(macAddress = "00:1A:79:00:00:01"), startupFlow = true)
        assertTrue(h.runUntil(10_000) { activity.downloadsSection.offlineLibraryActive })
        h.click("navDownloadsButton")
        h.run(300)
        assertEquals(NavDestination.DOWNLOADS, activity.currentDestination)
    }

    /** Exit keeps the process while a download is queued, and ends it once none runs. */
    @Test
    fun exitKeepsTheProcessWhileADownloadRuns() = StartHarness().use { h ->
        val activity = h.launch()
        val id = record(h, Download.STATE_QUEUED)
        AppExit.exit(activity)
        h.run(1_000)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        (VideoDownloads.manager(h.app).downloadIndex as WritableDownloadIndex).removeDownload(id)
        AppExit.exit(activity)
        h.run(1_000)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    /** A download record in [state] as the download manager leaves it in its index; returns its id. */
    private fun record(h: StartHarness, state: Int): String {
        val meta = DownloadMeta(id = DownloadMeta.movieId(h.portal.url, "1001"), title = "Fast Road", portalUrl = h.portal.url, movieId = "1001")
        val now = System.currentTimeMillis()
        (VideoDownloads.manager(h.app).downloadIndex as WritableDownloadIndex).putDownload(Download(
            DownloadRequest.Builder(meta.id, Uri.parse(h.portal.url + "/movie.ts")).setData(meta.toBytes()).build(),
            state, now, now, 1L, 0, Download.FAILURE_REASON_NONE))
        return meta.id
    }
}
