package com.evnenix.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnenix.tv.main.LiveBrowseFormatting
import com.evnenix.tv.main.NavDestination
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.network.PortalClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/**
 * Live TV from the start (J12, J13, J17): MainActivity connected to the portal stand-in, driven by
 * the remote. The decoders can't render here, so a channel plays when its link was handed to the
 * player and fetched from the portal stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LiveTvJourneyTest {

    /** The lists the main screen hands the player are process-wide; other classes open the player without them. */
    /** Connected, the remote opens Live TV from the rail; focus lands on the first channel of the first category. */
    private fun StartHarness.openLiveTv(kind: PortalKind = PortalKind.STALKER): MainActivity {
        val activity = launchConnected(kind)
        run(1_500)
        click("navLiveButton")
        run(1_000)
        return activity
    }

    private fun StartHarness.focusedChannel(): String? =
        (windows().last().findFocus()?.let { activity.binding.liveEmbeddedChannelsRecycler.findContainingViewHolder(it) }
            ?.bindingAdapterPosition)?.let { activity.displayedLiveChannels.getOrNull(it)?.title }

    private fun StartHarness.streamedPlays(id: String) = runUntil(3_000) { portal.streamed.any { it.endsWith("/live/$id.ts") } }

    private fun findText(view: View, text: String): TextView? = when (view) {
        is TextView -> view.takeIf { it.isShown && it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /** J12: categories, a category's channels, D-pad selection and the preview of the selected channel. */
    @Test
    fun liveTvBrowsesCategoriesAndPreviewsTheSelectedChannel() = StartHarness().use { h ->
        val activity = h.openLiveTv()
        assertEquals(NavDestination.LIVE_TV_CATEGORIES, activity.currentDestination)
        assertEquals(listOf("__favorites__", "__history__", "all"), activity.categories.take(3).map { it.id })
        assertEquals(listOf("News One", "News Two", "World Report"), activity.displayedLiveChannels.map { it.title })
        assertEquals("News One", h.focusedChannel())
        h.key("DPAD_DOWN")
        assertEquals("News Two", h.focusedChannel())
        assertEquals("News Two", activity.binding.liveBrowsePreviewTitleText.text.toString())
        assertTrue(h.streamedPlays("102"))
        assertTrue(activity.livePreviewPlayer!!.currentMediaItem!!.localConfiguration!!.uri.toString().contains("/play/live/102.ts"))
        assertEquals("2 / 3", activity.binding.liveEmbeddedChannelCountText.text.toString())
    }

    /** J13: OK on a channel opens the player on the list, CHANNEL_UP zaps on, BACK returns to the list on that channel and into history. */
    @Test
    fun okPlaysTheChannelZapsAndBackReturnsToTheList() = StartHarness().use { h ->
        val activity = h.openLiveTv()
        h.key("DPAD_DOWN")
        h.key("DPAD_CENTER")
        h.run(1_500)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PlayerActivity::class.java.name, started.intent.component!!.className)
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, started.intent).setup()
        val player = screen.get()
        assertTrue(h.runUntil(3_000) { player.binding.playerView.player?.currentMediaItem != null })
        assertTrue(h.streamedPlays("102"))
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals("World Report", player.currentLiveChannel()?.title)
        assertTrue(h.streamedPlays("103"))
        while (!player.isFinishing) player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        screen.pause().stop().destroy()
        shadowOf(activity).receiveResult(started.intent, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        h.run(1_000)
        assertEquals("World Report", h.focusedChannel())
        // What the Home TV-history row lists (the default Vivid home keeps that row hidden).
        assertEquals(listOf("World Report", "News Two"), activity.liveSection.historyChannelsForCurrentPortal().map { it.title })
    }

    /** J12: each channel row shows the programme now on from the portal's guide. */
    @Test
    fun channelRowsShowTheProgrammeNowOn() = StartHarness().use { h ->
        val activity = h.openLiveTv()
        val recycler = activity.binding.liveEmbeddedChannelsRecycler
        val rows = { (0 until 3).map { recycler.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.channelProgrammeText)?.takeIf { v -> v.isShown }?.text?.toString() } }
        // The stand-in's guide: hour-long slots from midnight, a channel's titles shifted by its number.
        val shows = listOf("Morning Edition", "Midday Report", "Afternoon Live", "Evening Bulletin", "Night Watch")
        val hour = { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
        val onAir = { at: Int -> (1..3).map { shows[(at + it) % shows.size] } }
        // The hour may turn while the test runs.
        val started = hour()
        // The guide is fetched a channel at a time, each yielding (up to 15 s) to a loading preview,
        // which here loads until its 30 s guard starts it again.
        assertTrue(h.runUntil(90_000) { rows() == onAir(started) || rows() == onAir(hour()) })
    }

    /** J17: the preview's star favourites the channel on the portal; the Favourites screen lists it and plays it. */
    @Test
    fun aFavouriteChannelIsKeptOnThePortalAndPlaysFromFavourites() = StartHarness().use { h ->
        val activity = h.openLiveTv()
        h.key("DPAD_DOWN")
        h.click("liveBrowseFavouriteButton")
        h.run(1_000)
        assertEquals(setOf("102"), activity.favoriteLiveChannelIds)
        val config = PortalConfig(activity.currentPortalConfig!!.baseUrl, activity.currentPortalConfig!!.macAddress)
        assertEquals(setOf("102"), PortalClient.create(h.app, config).fetchFavoriteIds())
        h.click("navFavoritesButton")
        h.run(500)
        findText(activity.binding.favoritesContentView, "News Two")!!.let { (it.parent as View).performClick() }
        h.run(1_500)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertTrue(started.intent.getStringExtra("player_url")!!.contains("/play/live/102.ts"))
    }

    /** J17 rule: a local (Xtream) favourite is still there after the app starts again. */
    @Test
    fun aLocalFavouriteSurvivesARestart() = StartHarness().use { h ->
        val first = h.openLiveTv(PortalKind.XTREAM)
        h.click("liveBrowseFavouriteButton")
        h.run(500)
        val favourite = first.selectedLiveChannel!!.id
        assertEquals(setOf(favourite), first.favoriteLiveChannelIds)
        first.finish()
        val second = h.launchConnected(PortalKind.XTREAM)
        assertTrue(h.runUntil(3_000) { second.favoriteLiveChannelIds == setOf(favourite) })
    }

    /** J12/J13 rule: a link that answers 404 is marked dead, the preview shows its failure and the next channel still plays. */
    @Test
    fun aDeadLinkFailsInThePreviewAndTheNextChannelPlays() = StartHarness().use { h ->
        h.portal.deadLinks += "102"
        val activity = h.openLiveTv()
        h.key("DPAD_DOWN")
        val status = activity.binding.liveBrowsePreviewStatusText
        assertTrue(h.runUntil(15_000) { status.text.toString() == activity.getString(R.string.live_preview_error) })
        assertTrue("102" in activity.liveSection.deadLinkChannelIds)
        assertFalse(h.portal.streamed.any { it.endsWith("/live/102.ts") })
        h.key("DPAD_DOWN")
        assertEquals("World Report", h.focusedChannel())
        assertTrue(h.streamedPlays("103"))
    }

    /** J12 rules: the sort turns the list A-Z then Z-A, and the inline search narrows it to the matches. */
    @Test
    fun sortAndInlineSearchChangeTheChannelList() = StartHarness().use { h ->
        val activity = h.openLiveTv()
        val titles = { activity.displayedLiveChannels.map { it.title } }
        // The sort key is kept out of sight in this build (updateLiveSortButton); its click is what the key does.
        h.click("liveBrowseSortButton")
        assertEquals(listOf("News One", "News Two", "World Report"), titles())
        h.click("liveBrowseSortButton")
        assertEquals(listOf("World Report", "News Two", "News One"), titles())
        h.click("liveBrowseInlineSearchButton")
        h.run(300)
        h.text("news")
        findText(h.windows().last(), activity.getString(R.string.live_search_button))!!.performClick()
        h.run(500)
        assertEquals(listOf("News Two", "News One"), titles())
    }

    /** J12/J24 rule: a child category loses its parent's title only where that title ends on a word. */
    @Test
    fun aChildTitleKeepsAWordThatOnlyStartsWithItsParent() {
        assertEquals("News", LiveBrowseFormatting.stripParentTitleFromLiveCategory("Sport - News", "Sport"))
        assertEquals("Sports News", LiveBrowseFormatting.stripParentTitleFromLiveCategory("Sports News", "Sport"))
        assertEquals("Sports News", CategoryLabelTranslator.stripParentPrefix("Sports News", "Sport"))
    }
}
