package com.evnenix.tv

import android.app.Activity
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.data.AppStyleStorage
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.AppThemeStorage
import com.evnenix.tv.data.AppFontFamilyStorage
import com.evnenix.tv.data.HomeLayoutStorage
import com.evnenix.tv.data.PlayerOverlayStorage
import com.evnenix.tv.data.PortalAccountStorage
import com.evnenix.tv.data.PosterCornerStyleStorage
import com.evnenix.tv.main.ClassicTopBar
import com.evnenix.tv.main.NavDestination
import com.evnenix.tv.model.AppFontFamilyMode
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.AppThemeMode
import com.evnenix.tv.model.HomeLayoutMode
import com.evnenix.tv.model.PortalAccountInfo
import com.evnenix.tv.model.PosterCornerStyleMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home screen in its styles (J16), the settings pages (J20) and Settings2 seen from MainActivity (J7, J21–J24). */
@RunWith(RobolectricTestRunner::class)
class HomeAndSettingsTest {

    /** What MainActivity leaves in the process for a player screen or its own recreate, cleared so later tests start clean. */
    /** J16: a played channel shows in the home TV-history row; MENU held on it in "Recently watched" removes it. */
    @Test
    fun homeHistoryShowsWatchedChannelAndMenuRemovesIt() = StartHarness().use { h ->
        AppStyleStorage.save(h.app, AppStyleMode.CINEMA)
        val a = h.launchConnected()
        val channel = a.allChannels.first { !it.isProtected }
        a.liveSection.playChannel(channel)
        val player = run {
            var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
            assertTrue(h.runUntil(8_000) { shadowOf(a).nextStartedActivityForResult?.also { started = it } != null })
            started!!
        }
        shadowOf(a).receiveResult(player.intent, Activity.RESULT_CANCELED, null)
        h.click("navHomeButton")
        h.run(300)
        assertEquals(NavDestination.HOME, a.currentDestination)
        assertEquals(View.VISIBLE, a.binding.homeTvHistoryRecycler.visibility)
        assertEquals(1, a.homeLiveHistoryAdapter.itemCount)
        assertEquals(listOf(channel.id), a.liveSection.homeTvQuickAccessChannelsForCurrentPortal().map { it.id })

        // The history card in the live list's "Recently watched" category, MENU held.
        a.navigationSection.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
        a.liveSection.openLiveCategory(a.liveSection.findLiveCategoryById("__history__")!!, true)
        val list = a.binding.liveEmbeddedChannelsRecycler
        assertTrue(h.runUntil(3_000) { list.childCount > 0 })
        list.getChildAt(0).requestFocus()
        // Robolectric's Activity.getCurrentFocus answers only what a test tells it; the device reports the focused view.
        shadowOf(a).setCurrentFocus(a.window.decorView.findFocus())
        holdMenu(h, 800)
        assertTrue(a.liveTvStateStorage.loadHistoryChannelIds(a.currentPortalConfig!!.baseUrl).isEmpty())
        assertEquals(a.getString(R.string.status_live_history_removed), a.binding.statusText.text.toString())
    }

    /** J16: every style the build offers opens its own home scene from the start, each with a home layout applied. */
    @Test
    fun everyOfferedStyleOpensItsHome() {
        val layouts = HomeLayoutMode.entries
        AppStyleMode.OFFERED_HERE.forEachIndexed { i, style ->
            StartHarness().use { h ->
                AppStyleStorage.save(h.app, style)
                HomeLayoutStorage.save(h.app, layouts[i % layouts.size])
                val a = h.launch()
                h.run(1_000)
                h.key("BACK")
                h.run(500)
                assertEquals("$style", NavDestination.HOME, a.currentDestination)
                assertEquals("$style", layouts[i % layouts.size], a.homeLayoutMode)
                val home = a.binding.homeContentView
                val column = home.getChildAt(0)
                val scenes = (1 until home.childCount).map { home.getChildAt(it) }.filter { it.isShown && it.id == View.NO_ID }
                when (style) {
                    AppStyleMode.RETRO -> assertTrue(scenes.any { it.javaClass.simpleName == "RetroPage" })
                    AppStyleMode.VIVID -> assertTrue(scenes.any { it is ScrollView })
                    AppStyleMode.BROADCAST -> assertTrue(scenes.isNotEmpty() && column.visibility == View.GONE)
                    AppStyleMode.CLASSIC -> {
                        assertTrue(a.binding.contentColumn.getChildAt(0) is ClassicTopBar)
                        assertEquals(a.getString(R.string.classic_home_recent_tv), a.binding.homeTvHistoryTitleText.text.toString())
                    }
                    else -> assertTrue("$style", scenes.isEmpty() && column.isShown)
                }
            }
        }
    }

    /** J20: nav Settings opens Device info; each menu entry shows its panel; Theme's Apply stores the theme and comes back to Theme. */
    @Test
    fun settingsPagesOpenAndThemeApplies() = StartHarness().use { h ->
        val a = h.launchConnected()
        h.click("navSettingsButton")
        h.run(300)
        assertEquals(NavDestination.SETTINGS, a.currentDestination)
        assertEquals(View.VISIBLE, a.binding.settingsDeviceInfoPanel.visibility)
        val panels = mapOf(
            "settingsMenuApplicationInfoButton" to a.binding.settingsApplicationInfoPanel,
            "settingsMenuUpdateMacButton" to a.binding.settingsUpdateMacPanel,
            "settingsMenuManageCategoriesButton" to a.binding.settingsManageCategoriesPanel,
            "settingsMenuSupportButton" to a.binding.settingsSupportPanel,
            "settingsMenuComingSoonButton" to a.binding.settingsComingSoonPanel,
            "settingsMenuApiButton" to a.binding.settingsApiPanel,
            "settingsMenuThemeButton" to a.binding.settingsThemePanel,
        )
        panels.forEach { (button, panel) ->
            h.click(button)
            h.run(200)
            assertEquals(button, View.VISIBLE, panel.visibility)
        }
        // Support: the channel's QR code is drawn; API: the backend's base is listed.
        h.click("settingsMenuSupportButton")
        assertTrue(h.runUntil(3_000) { a.binding.settingsSupportQrImage.drawable != null })
        h.click("settingsMenuThemeButton")
        h.run(200)
        h.click("settingsThemeCinematicRadio")
        h.click("settingsThemeApplyButton")
        h.run(500)
        assertEquals(AppThemeMode.CINEMATIC_PLAYER, AppThemeStorage.load(h.app))
        val again = h.activity
        assertNotEquals(a, again)
        assertEquals(NavDestination.SETTINGS, again.currentDestination)
        assertEquals(View.VISIBLE, again.binding.settingsThemePanel.visibility)
        assertTrue(again.binding.settingsThemeCinematicRadio.isChecked)
    }

    /** J20: Device info's Speed test action opens the speed test. */
    @Test
    fun deviceInfoSpeedTestActionOpensTheTest() = StartHarness().use { h ->
        val a = h.launch()
        h.run(500)
        h.click("navSettingsButton")
        h.run(500)
        val action = findText(a.binding.settingsDeviceInfoPanel, a.getString(R.string.speed_test_button))
        assertNotNull(action)
        val before = h.windows().size
        action!!.performClick()
        h.run(500)
        assertEquals(before + 1, h.windows().size)
    }

    /** J21/J22: nav Settings2 on the Theme page opens Appearance; a poster change there shows on return, back on Theme. */
    @Test
    fun settings2OpensOnAskedPageAndItsChangeShowsOnReturn() = StartHarness().use { h ->
        val a = h.launchConnected()
        h.click("navSettingsButton")
        h.run(300)
        h.click("settingsMenuThemeButton")
        h.run(300)
        val settings2 = h.openSettings2()
        assertEquals("APPEARANCE", settings2.intent.getStringExtra("extra_settings2_page"))
        val before = a.moviePosterSizeMode
        settings2.findViewById<View>(R.id.settings2PosterSizeRow).performClick()
        repeat(2) { if (!settings2.isFinishing) settings2.onBackPressedDispatcher.onBackPressed() }
        h.settle()
        h.run(300)
        assertNotEquals(before, a.moviePosterSizeMode)
        assertEquals(NavDestination.SETTINGS, a.currentDestination)
        assertEquals(View.VISIBLE, a.binding.settingsThemePanel.visibility)
        assertTrue(a.binding.settingsMenuThemeButton.hasFocus())
    }

    /** J21 rule: a return applies only the results it names; stored changes it does not name wait for the next start. */
    @Test
    fun settings2ReturnAppliesOnlyWhatChanged() = StartHarness().use { h ->
        val a = h.launchConnected()
        val font = AppFontFamilyMode.entries.first { it != a.appFontFamilyMode }
        val corner = PosterCornerStyleMode.entries.first { it != a.posterCornerStyleMode }
        AppFontFamilyStorage.save(h.app, font)
        PosterCornerStyleStorage.save(h.app, corner)
        h.newIntent(
            android.content.Intent(h.app, MainActivity::class.java)
                .putExtra("extra_return_from_settings2", true)
                .putExtra("extra_return_destination", "HOME")
                .putExtra("result_apply_poster_corner", true)
        )
        h.run(300)
        assertEquals(corner, a.posterCornerStyleMode)
        assertNotEquals(font, a.appFontFamilyMode)
        assertEquals(NavDestination.HOME, a.currentDestination)
        assertFalse(a.intent.hasExtra("result_apply_poster_corner"))
    }

    /** J23: playback switches set in Settings2 (its Playback page) are stored under the names the player reads, and the main screen comes back where it was. */
    @Test
    fun playbackPreferencesFromSettings2ReachThePlayersStorage() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        val a = h.launch()
        h.run(1_000)
        val settings2 = h.openSettings2("PLAYBACK")
        settings2.findViewById<View>(R.id.settings2PlaybackAutoHideControlsRow).performClick()
        settings2.findViewById<View>(R.id.settings2PlaybackClockRow).performClick()
        repeat(2) { if (!settings2.isFinishing) settings2.onBackPressedDispatcher.onBackPressed() }
        h.settle()
        h.run(300)
        assertFalse(PlayerOverlayStorage.loadAutoHide(h.app))
        assertTrue(PlayerOverlayStorage.loadClock(h.app))
        assertEquals(NavDestination.SERVER, a.currentDestination)
    }

    /** J22: a language chosen in Settings2 shows on its Language row at once and on the Home after the return. */
    @Test
    fun settings2LanguageShowsOnItsRowAndOnTheHome() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        h.launch()
        h.run(1_000)
        // Each language's option, then its Language row and the Retro home's first tile as they must read.
        val cases = listOf(
            Triple(R.string.settings2_language_spanish, listOf("Idioma", "Español"), "TV EN DIRECTO"),
            Triple(R.string.settings2_language_hindi, listOf("भाषा", "हिन्दी"), "लाइव टीवी"),
        )
        try {
            cases.forEach { (option, row, tile) ->
                h.openSettings2("APPEARANCE").findViewById<View>(R.id.settings2LanguageRow).performClick()
                val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
                // The picker lists each language in the screen's own language; the click is the row's.
                var choice = findText(dialog, h.top.getString(option))!!
                while (!choice.isClickable) choice = choice.parent as View
                choice.performClick()
                h.run(300)
                val shown = h.top as Settings2Activity
                row.forEach { assertNotNull(it, findText(shown.findViewById<View>(R.id.settings2LanguageRow), it)) }
                repeat(2) { if (!shown.isFinishing) shown.onBackPressedDispatcher.onBackPressed() }
                h.settle()
                h.run(500)
                h.click("navHomeButton")
                h.run(500)
                assertEquals(NavDestination.HOME, h.activity.currentDestination)
                assertNotNull(tile, findText(h.activity.window.decorView, tile))
            }
        } finally {
            // The stored tag is cached for the process; later tests start in the device language.
            com.evnenix.tv.data.AppLocaleStorage.clear(h.app)
        }
    }

    /** J7: Settings2's Reset, opened from the main screen, restarts the app as a first start: the terms come first. */
    @Test
    fun resetFromSettings2StartsAgainAtTheTerms() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        val a = h.launch()
        h.run(1_000)
        val settings2 = h.openSettings2("CLEAR_CACHE")
        settings2.findViewById<View>(R.id.settings2ResetAppButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        h.run(300)
        assertEquals(MainActivity::class.java.name, shadowOf(settings2).nextStartedActivity.component!!.className)
        h.launch()
        assertTrue(h.runUntil(3_000) { h.windows().any { findText(it, h.app.getString(R.string.legal_terms_title)) != null } })
    }

    /**
     * J16/J21 through the start as a device runs it: OK on the home's Settings › Playback brings Settings2 up
     * on top, BACK ends it and the home comes back with its return; LEFT at a page's left edge brings in the rail.
     */
    @Test
    fun homeOpensSettings2OnTopAndLeftAtThePageEdgeRevealsTheRail() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        val a = h.launch()
        h.run(1_000)
        // Server page, then the home: the Settings tile, its fifth entry (Playback).
        for (key in listOf("BACK", "DPAD_LEFT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER")) h.key(key)
        h.run(300)
        h.settle()
        val settings2 = h.top as Settings2Activity
        assertTrue(settings2.findViewById<View>(R.id.settings2PlaybackAutoHideControlsRow).isShown)
        // Focus is on its menu, so BACK leaves it.
        h.key("BACK")
        h.run(300)
        h.settle()
        assertTrue(settings2.isDestroyed)
        assertEquals(a, h.top)
        // Settings2's return reached the running MainActivity (singleTask) as its new intent.
        assertTrue(a.intent.flags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals(NavDestination.HOME, a.currentDestination)
        // The Live TV tile opens its page; LEFT past its left edge brings the menu in, focused.
        for (key in listOf("DPAD_RIGHT", "DPAD_CENTER")) { h.key(key); h.run(300) }
        assertEquals(NavDestination.LIVE_TV_CATEGORIES, a.currentDestination)
        assertEquals(View.GONE, a.binding.navRailFrame.visibility)
        h.key("DPAD_LEFT")
        h.run(300)
        assertEquals(View.VISIBLE, a.binding.navRailFrame.visibility)
        assertTrue(a.isViewWithin(a.window.decorView.findFocus(), a.binding.navRailFrame))
    }

    /** J24: a category hidden on the Manage categories page is gone from live and movies, and a restart keeps it hidden. */
    @Test
    fun hiddenCategoryStaysHiddenInLiveAndMovies() = StartHarness().use { h ->
        val a = h.launchConnected()
        h.click("navMoviesButton")
        assertTrue(h.runUntil(10_000) { a.portalMovieCategories.isNotEmpty() })
        h.click("navSettingsButton")
        h.run(300)
        h.click("settingsMenuManageCategoriesButton")
        h.run(300)
        val tv = a.binding.settingsManageCategoriesTvRecycler
        val movies = a.binding.settingsManageCategoriesMovieRecycler
        assertTrue(h.runUntil(3_000) { tv.childCount > 0 && movies.childCount > 0 })
        tv.getChildAt(0).performClick()
        movies.getChildAt(0).performClick()
        h.run(300)
        val hiddenLive = a.hiddenLiveCategoryIds
        val hiddenMovie = a.hiddenMovieCategoryIds
        assertEquals(1, hiddenLive.size)
        assertEquals(1, hiddenMovie.size)
        assertTrue(a.categories.none { it.id in hiddenLive || it.children.any { c -> c.id in hiddenLive } })
        assertTrue(a.movieCategories.none { it.id in hiddenMovie || it.children.any { c -> c.id in hiddenMovie } })
        val again = h.launch()
        h.run(500)
        assertEquals(hiddenLive, again.hiddenLiveCategoryIds)
        assertEquals(hiddenMovie, again.hiddenMovieCategoryIds)
    }

    /** J16: on the Retro home (a box with no portal of its own starts in it), each tile's default row opens its destination. */
    @Test
    fun retroTilesOpenTheirDestinations() = StartHarness().use { h ->
        // A box that already holds user portals keeps the earlier default style, so Retro is chosen here.
        AppStyleStorage.save(h.app, AppStyleMode.RETRO)
        val a = h.launchConnected()
        val expected = listOf(
            NavDestination.LIVE_TV_CATEGORIES, NavDestination.MOVIES, NavDestination.LIVE_TV_CATEGORIES,
            NavDestination.MOVIES, NavDestination.SERVER, null,
        )
        expected.forEachIndexed { i, destination ->
            h.click("navHomeButton")
            h.run(500)
            assertEquals(NavDestination.HOME, a.currentDestination)
            if (i > 0) h.key("DPAD_RIGHT")
            h.key("DPAD_CENTER")
            h.run(500)
            if (destination != null) assertEquals("tile $i", destination, a.currentDestination)
            else assertEquals(Settings2Activity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            // Search opens its prompt over the page; BACK closes it before the next tile.
            if (i == 3) assertTrue(h.windows().size > 1)
            repeat(2) { if (h.windows().size > 1) { h.key("BACK"); h.run(200) } }
        }
    }

    /** J11/J16: Cancel on the home-stage panel of a rate-limited start hides the panel and stops the waiting retry. */
    @Test
    fun homeStageCancelStopsTheRetry() = StartHarness().use { h ->
        val config = h.launchConnected().currentPortalConfig!!
        h.run(1_000)
        val next = h.relaunchRateLimited(config, navigateOnSuccess = true)
        assertTrue(h.runUntil(5_000) { next.binding.homeStageButtons.visibility == View.VISIBLE })
        h.click("homeStageCancelButton")
        h.run(200)
        assertEquals(View.GONE, next.binding.homeStagePanel.visibility)
        h.portal.requestsPerMinute = 0
        h.run(5_000)
        assertEquals(0, next.portalConnectionSection.connectSucceededSeq)
    }

    /** J16: a failed start whose portal account has ended shows the ended-service notice at once, with Refresh and no retry. */
    @Test
    fun endedPortalAccountShowsTheServiceNotice() = StartHarness().use { h ->
        val config = h.launchConnected().currentPortalConfig!!
        PortalAccountStorage.save(h.app, config, PortalAccountInfo(expiresAtMs = System.currentTimeMillis() - 86_400_000L))
        // Past the start's own failed connect and its delayed panel.
        val next = h.relaunchRateLimited(config, navigateOnSuccess = true, settleMs = 3_000)
        assertTrue(h.runUntil(3_000) { next.binding.homeStageRetryButton.text == h.app.getString(R.string.svc_refresh) })
        assertEquals(View.VISIBLE, next.binding.homeStageTable.visibility)
        assertEquals(h.app.getString(R.string.svc_close), next.binding.homeStageCancelButton.text)
        h.portal.requestsPerMinute = 0
        h.run(5_000)
        assertEquals(0, next.portalConnectionSection.connectSucceededSeq)
    }

    private fun holdMenu(h: StartHarness, ms: Long) {
        val root = h.windows().last()
        val down = SystemClock.uptimeMillis()
        root.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0))
        h.run(ms)
        root.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0))
        h.run(200)
    }

    private fun findText(view: View, text: String): View? = when {
        view is android.widget.TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }
}
