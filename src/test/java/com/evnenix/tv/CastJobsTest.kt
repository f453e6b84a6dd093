package com.evnenix.tv

import android.os.Looper
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.evnenix.tv.UpdatesAndReportsTest.Companion.textsOnScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.network.PortalClient
import stubs.lan.DlnaRendererStandIn
import stubs.lan.RokuStandIn
import stubs.lan.SsdpStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer

/**
 * Casting a live channel from the preview to a TV on the LAN (J28), against a DLNA renderer and a
 * Roku stand-in on loopback: the SSDP group and the relay's address point there (GUIDE decision 6).
 */
@RunWith(RobolectricTestRunner::class)
class CastJobsTest {
    private val address = InetAddress.getByName(System.getProperty("standin.address", "127.0.0.1"))
    private val ssdp = SsdpStandIn(address)

    init {
        System.setProperty("ssdp.group", address.hostAddress)
        System.setProperty("cast.relay.address", address.hostAddress)
        // Robolectric keeps one process for many tests: the media router and the providers that an earlier
        // test's start registered on it are started again on this test's application, as a fresh process has them.
        freshRouter()
        DlnaCast.install(RuntimeEnvironment.getApplication())
        RokuCast.install(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        ssdp.close()
        CastRelay.stop()
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).removeCallback(picker)
        shadowOf(Looper.getMainLooper()).idle()
        freshRouter()
    }

    private val picker = object : MediaRouter.Callback() {}

    private fun freshRouter() {
        // Removing the providers ends their discovery threads, which would otherwise publish into a later test.
        // (MediaRouter.resetGlobalRouter fails on a router that an earlier test's application registered.)
        val app = RuntimeEnvironment.getApplication()
        val router = MediaRouter.getInstance(app)
        router.providers.filter { it.packageName == app.packageName }.forEach { router.removeProvider(it.providerInstance) }
        shadowOf(Looper.getMainLooper()).idle()
        MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
        listOf(DlnaCast, RokuCast).forEach { it.javaClass.getDeclaredField("providerAdded").apply { isAccessible = true }.setBoolean(it, false) }
    }

    /**
     * J28: the DLNA TV appears as a route; with it selected the live preview sends the channel's relay URL
     * (SetAVTransportURI, Play); the app follows the TV's state and, when the TV stops, ends the session.
     */
    @Test
    fun liveChannelIsSentToTheDlnaTvAndItsStopEndsTheCast() = StartHarness().use { h ->
        DlnaRendererStandIn(ssdp).use { tv ->
            val activity = h.launchConnected()
            pick(h, tv.name)
            h.click("navLiveButton")
            assertTrue(h.runUntil(15_000) { tv.actions.any { it.name == "Play" } })
            val uri = tv.actions.first { it.name == "SetAVTransportURI" }.args.getValue("CurrentURI")
            assertTrue(uri, uri.startsWith("http://${address.hostAddress}:"))
            assertTrue(CastRelay.isServing())
            assertEquals(CastRelayService::class.java.name, shadowOf(h.app).nextStartedService?.component?.className)
            assertEquals(CastHandoff.Target.DLNA, activity.browseCastTarget)
            // The relay's own paths are hidden (blank) strings, so the TV gets no stream and stops by itself.
            assertTrue(h.runUntil(10_000) { tv.fetches.isNotEmpty() && tv.state == "STOPPED" })
            assertTrue(h.runUntil(12_000) { !activity.isBrowseCasting })
            assertTrue(ShadowToast.showedToast(h.app.getString(R.string.cast_connection_lost, tv.name)))
        }
    }

    /** J28 with a Roku: the EvneNix channel is launched with the relay URL and the channel's title. */
    @Test
    fun liveChannelLaunchesTheEvneNixChannelOnTheRoku() = StartHarness().use { h ->
        RokuStandIn(ssdp).use { roku ->
            val activity = h.launchConnected()
            pick(h, roku.name)
            h.click("navLiveButton")
            assertTrue(h.runUntil(15_000) { roku.commands.isNotEmpty() })
            val launch = roku.commands.first()
            assertEquals("launch/593099", launch.path)
            assertTrue(launch.params.getValue("url").startsWith("http://${address.hostAddress}:"))
            assertEquals(activity.selectedLiveChannel!!.title, launch.params["title"])
            assertEquals(CastHandoff.Target.ROKU, activity.browseCastTarget)
        }
    }

    /** J28 rules: a TV that stops answering does not end the cast; a Roku without the EvneNix channel is refused. */
    @Test
    fun silentTvKeepsTheCastAndARokuWithoutTheChannelIsRefused() = StartHarness().use { h ->
        val tv = DlnaRendererStandIn(ssdp)
        val roku = RokuStandIn(ssdp, withEvneNix = false)
        try {
            val activity = h.launchConnected()
            pick(h, tv.name)
            h.click("navLiveButton")
            assertTrue(h.runUntil(15_000) { tv.actions.any { it.name == "Play" } })
            tv.close()
            h.run(11_000)
            assertTrue(activity.isBrowseCasting)

            activity.stopBrowseCastAndReleasePlayer()
            pick(h, roku.name)
            h.key("DPAD_DOWN")
            assertTrue(h.runUntil(10_000) { textsOnScreen(h).contains(h.app.getString(R.string.player_cast_failed, roku.name)) })
            assertFalse(roku.commands.any { it.path.startsWith("launch") })
        } finally {
            tv.close()
            roku.close()
        }
    }

    /**
     * J28 from the player: a live channel opened in PlayerActivity with the DLNA TV selected is handed to it
     * (SetAVTransportURI with the relay's URL, Play), the local picture pauses, and when the TV stops by itself
     * the watcher ends the session: Stop goes to the TV, the relay closes and the player plays on here.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun livePlayerHandsTheChannelToTheDlnaTvAndTakesItBackWhenTheTvStops() = StartHarness().use { h ->
        DlnaRendererStandIn(ssdp).use { tv ->
            h.licensed()
            pick(h, tv.name)
            val client = PortalClient.create(h.app, PortalConfig("${h.portal.url}/stalker_portal/c/", "00:1A:79:00:00:01"))
            val channels = client.loadLiveCatalog().channels.take(3)
            val intent = PlayerActivityBase.newIntent(
                h.app, channels[0].title, client.resolveLiveStream(channels[0]), client.playbackHeaders(), epgChannelId = channels[0].id,
                channelCmd = channels[0].cmd, portalBaseUrl = "${h.portal.url}/stalker_portal/c/", stalkerBaseUrl = client.baseUrl,
                macAddress = "00:1A:79:00:00:01", channelIndex = 0, channelPlaylist = channels,
            )
            val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
            val player = controller.get()
            assertTrue(h.runUntil(15_000) { player.dlnaActive })
            val names = { tv.actions.map { it.name } }
            assertTrue(names().toString(), names().indexOf("SetAVTransportURI") in 0 until names().indexOf("Play"))
            val uri = tv.actions.first { it.name == "SetAVTransportURI" }.args.getValue("CurrentURI")
            assertTrue(uri, uri.startsWith("http://${address.hostAddress}:"))
            assertTrue(CastRelay.isServing())
            assertFalse(player.binding.playerView.player!!.playWhenReady)
            // The relay's paths are hidden (blank) strings: the TV's fetch fails and it stops by itself.
            assertTrue(h.runUntil(25_000) { !player.dlnaActive })
            assertTrue(tv.fetches.isNotEmpty())
            assertTrue(names().toString(), names().lastIndexOf("Stop") > names().indexOf("Play"))
            assertFalse(CastRelay.isServing())
            assertTrue(player.binding.playerView.player!!.playWhenReady)
            // Leaves no selected route or open player behind for the next test in this process.
            MediaRouter.getInstance(h.app).defaultRoute.select()
            controller.pause().stop().destroy()
            h.run(200)
        }
    }

    /** J28 rule: the relay's MP4 lane adds a tfdt to each traf, and a sample's moof-relative offset still finds it. */
    @Test
    fun aFragmentSampleIsFoundAfterTheDecodeTimeIsAdded() {
        fun box(type: String, body: ByteArray) = ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
        fun ints(vararg v: Int) = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
        // tfhd: default-base-is-moof, track 1; trun: one 4-byte sample at offset 84, past the 76-byte moof and the mdat header.
        val traf = box("traf", box("tfhd", ints(0x020000, 1)) + box("trun", ints(0x000301, 1, 84, 1000, 4)))
        val fragment = box("moof", box("mfhd", ints(0, 1)) + traf) + box("mdat", "ABCD".toByteArray())
        val out = ByteArrayOutputStream()
        CastMp4Timeline.copyAddingDecodeTimes(ByteArrayInputStream(fragment), out) { false }
        val bytes = out.toByteArray()
        val offset = ByteBuffer.wrap(bytes, String(bytes, Charsets.ISO_8859_1).indexOf("trun") + 12, 4).int
        assertEquals(fragment.size + 20, bytes.size)
        assertEquals("ABCD", String(bytes, offset, 4))
    }

    /** What the system's route picker does: asks for DLNA and Roku routes, waits for [name] and selects it. */
    private fun pick(h: StartHarness, name: String) {
        val router = MediaRouter.getInstance(h.app)
        val selector = RokuCast.selectorWithRoku(DlnaCast.selectorWith(MediaRouteSelector.EMPTY))
        router.addCallback(selector, picker, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
        assertTrue("no route $name", h.runUntil(10_000) { router.routes.any { it.name == name } })
        router.routes.first { it.name == name }.select()
        h.run(200)
    }
}
