package com.evnenix.tv

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.data.MovieResumeStorage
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

/**
 * J14 movies, J15 series and J18 search from the start, behind the licence, against the portal
 * stand-in. The decoders can't render here, so a title "plays" when the main screen starts the
 * player with the stream the portal resolved (and, for the next episode, the player asks for it).
 */
@RunWith(RobolectricTestRunner::class)
class MoviesSeriesSearchTest {

    /** J14: sort by rating, open a poster, favourite it, play it; Home's video history holds it until cleared. */
    @Test
    fun aMovieIsSortedOpenedPlayedAndKeptInHistory() = StartHarness().use { h ->
        val a = h.openMovies()
        h.click("movieOptionsButton")
        h.clickText(a.getString(R.string.movie_sort_top_rated))
        assertTrue(h.runUntil(8_000) { a.displayedMovies.firstOrNull()?.title == "Zero Hour" })
        h.clickRow(a.binding.movieRecycler, 0)
        assertTrue(a.isMovieDetailMode)
        h.click("movieDetailFavoriteButton")
        assertEquals(listOf("Zero Hour"), a.movieCatalogSection.favoriteMoviesForCurrentPortal().map { it.title })
        val player = h.play(a)
        assertTrue(player.getStringExtra("player_url")!!.contains("/play/movie/1004.ts"))
        assertEquals("1004", player.getStringExtra("player_movie_id"))
        h.click("navHomeButton")
        h.run(300)
        assertEquals(1, a.homeMovieHistoryAdapter.itemCount)
        h.click("movieClearHistoryButton")
        h.clickText(a.getString(R.string.home_clear_history_button))
        h.run(300)
        assertEquals(0, a.homeMovieHistoryAdapter.itemCount)
    }

    /** J15: a series opens on its seasons and episodes; an episode plays, is remembered, and the player's Next plays the one after. */
    @Test
    fun aSeriesEpisodePlaysAndTheNextOneFollows(): Unit = StartHarness().use { h ->
        val a = h.openMovies()
        h.clickRow(a.binding.movieCategoriesRecycler, a.movieCategories.indexOfFirst { it.id.startsWith("series") })
        assertTrue(h.runUntil(8_000) { a.displayedMovies.singleOrNull()?.title == "Harbour Lights" })
        h.clickRow(a.binding.movieRecycler, 0)
        assertTrue(h.runUntil(8_000) { a.seriesBrowserAdapter.itemCount == 3 })
        assertEquals(listOf("Season 1", "Season 2"), a.seriesDialogState!!.seasons.map { it.title })
        h.clickRow(a.binding.movieDetailSeriesRecycler, 1)
        val intent = h.play(a, started = true)
        assertTrue(intent.getStringExtra("player_url")!!.contains("/play/series/2001102.ts"))
        // Opened again, Play offers to continue with the episode just watched.
        h.key("BACK")
        h.clickRow(a.binding.movieRecycler, 0)
        assertEquals(a.getString(R.string.movie_series_select_button) + "\nStorm", a.binding.movieDetailPlayButton.text.toString())
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val player = controller.get()
        h.run(500)
        player.binding.movieNextEpisodeButton.performClick()
        assertTrue(h.runUntil(8_000) { player.binding.playerView.player?.currentMediaItem?.localConfiguration?.uri?.toString()?.contains("/play/series/2001103.ts") == true })
        assertEquals("Harbour Lights - Tide", player.binding.moviePlaybackTitleText.text.toString())
        // Its player must not outlive the test.
        controller.pause().stop().destroy()
    }

    /**
     * J18: the film search finds a film that then plays; the live search box offers the scopes and,
     * with no speech recognizer here, no microphone key; "Everything" shows channels and the
     * portal's films on one page, and the query is kept in the recent searches.
     */
    @Test
    fun aMovieFoundBySearchPlays() = StartHarness().use { h ->
        val a = h.openMovies()
        h.click("movieSearchButton")
        h.run(300)
        h.text("harb")
        // The results come while typing; Search then closes the box.
        assertTrue(h.runUntil(3_000) { a.displayedMovies.map { it.title } == listOf("Iron Harbor") })
        h.clickText(a.getString(R.string.live_search_button))
        h.clickRow(a.binding.movieRecycler, 0)
        assertTrue(h.play(a).getStringExtra("player_url")!!.contains("/play/movie/1002.ts"))

        h.click("navLiveButton")
        h.run(500)
        h.click("liveSearchButton")
        h.run(300)
        val box = h.windows().last()
        assertTrue(texts(box).containsAll(listOf("Live TV", "Movies & Series", "Everything")))
        assertFalse(views(box).any { it.contentDescription == a.getString(R.string.retro_voice_search) })
        h.clickText("Everything")
        h.text("road")
        h.clickText(a.getString(R.string.live_search_button))
        assertTrue(h.runUntil(8_000) { texts(h.windows().last()).any { it.startsWith("Long Road Home") } })
        assertTrue(texts(h.windows().last()).any { it.startsWith("Fast Road") })
        h.clickText(texts(h.windows().last()).first { it.startsWith("Fast Road") })
        assertTrue(h.runUntil(8_000) { a.isMovieDetailMode && a.selectedMovie?.title == "Fast Road" })
        h.click("liveSearchButton")
        h.run(300)
        assertTrue(texts(h.windows().last()).any { it.equals("road", ignoreCase = true) })
    }

    /** J14 rules: a sort is asked of the portal (its order comes back), a year filter narrows the loaded list. */
    @Test
    fun sortAndFilterChangeTheList() = StartHarness().use { h ->
        val a = h.openMovies()
        h.click("movieOptionsButton")
        h.clickText(a.getString(R.string.movie_sort_a_to_z))
        assertTrue(h.runUntil(8_000) { a.displayedMovies.size == 10 })
        assertEquals(a.displayedMovies.map { it.title }.sorted(), a.displayedMovies.map { it.title })
        h.click("movieOptionsButton")
        h.clickText("Year (All)")
        h.clickText("2019")
        h.clickText(a.getString(R.string.movie_options_apply_button))
        h.run(300)
        assertEquals(listOf("Fast Road", "Paper Letters"), a.displayedMovies.map { it.title })
    }

    /** J14 rule: pages load as focus nears the end of the grid, and stop at the portal's last page. */
    @Test
    fun pagingStopsAtTheLastPage() = StartHarness().use { h ->
        val a = h.openMovies()
        assertEquals(4, a.displayedMovies.size)
        h.focusRow(a.binding.movieRecycler, 3)
        assertTrue(h.runUntil(8_000) { a.displayedMovies.size == 10 && a.currentMoviePage == 3 })
        h.run(500)
        val asked = h.portal.stalkerRequests
        h.focusRow(a.binding.movieRecycler, 9)
        h.run(500)
        assertEquals(asked, h.portal.stalkerRequests)
        assertEquals(3, a.currentMovieLastPage)
    }

    /** J18 rules: an empty query is refused and keeps the box open; a query with no match says so. */
    @Test
    fun anEmptyQueryIsRefusedAndNoMatchSaysSo() = StartHarness().use { h ->
        val a = h.openMovies()
        h.click("movieSearchButton")
        h.clickText(a.getString(R.string.live_search_button))
        assertEquals(a.getString(R.string.status_movie_search_blank), a.binding.statusText.text.toString())
        assertEquals(2, h.windows().size)
        h.text("zzz")
        h.clickText(a.getString(R.string.live_search_button))
        assertTrue(h.runUntil(8_000) { a.binding.statusText.text.toString() == a.getString(R.string.status_movie_search_empty) })
        assertTrue(a.displayedMovies.isEmpty())
        // Everywhere, no match gives a results page that says so.
        com.evnenix.tv.main.SearchEverywhere(a).run("qqq")
        assertTrue(h.runUntil(8_000) { texts(h.windows().last()).contains(a.getString(R.string.search_results_none, "qqq")) })
    }


    /** J14 rule: clearing one portal's resume points leaves those of a portal at a path on the same host. */
    @Test
    fun clearingAPortalKeepsTheResumePointsOfAnotherOnTheSameHost() {
        val resume = MovieResumeStorage(RuntimeEnvironment.getApplication())
        resume.saveProgress("http://tv.example", "7", "Road", 60_000, 600_000, false)
        resume.saveProgress("http://tv.example/c", "7", "Road", 90_000, 600_000, false)
        resume.clearPortal("http://tv.example")
        assertNull(resume.loadEntry("http://tv.example", "7", "Road"))
        assertEquals(90_000L, resume.loadEntry("http://tv.example/c", "7", "Road")?.positionMs)
    }
    private fun StartHarness.openMovies(): MainActivity {
        val a = launchConnected()
        click("navMoviesButton")
        check(runUntil(10_000) { a.displayedMovies.isNotEmpty() }) { "no movies" }
        return a
    }

    /** Presses Play in the detail (unless a row already started it) and returns the player's intent. */
    private fun StartHarness.play(a: MainActivity, started: Boolean = false): Intent {
        run(300)
        if (!started) click("movieDetailPlayButton")
        check(runUntil(8_000) { shadowOf(a).peekNextStartedActivity() != null }) { "no player started" }
        return shadowOf(a).nextStartedActivity.also { assertEquals(PlayerActivity::class.java.name, it.component!!.className) }
    }

    private fun StartHarness.clickRow(rv: RecyclerView, position: Int) {
        rv.scrollToPosition(position)
        run(200)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        run(500)
    }

    private fun StartHarness.focusRow(rv: RecyclerView, position: Int) {
        rv.scrollToPosition(position)
        run(200)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.requestFocus()
    }

    private fun StartHarness.clickText(text: String) {
        run(300)
        var view = windows().asReversed().firstNotNullOfOrNull { root -> views(root).firstOrNull { it is TextView && it.text.toString().equals(text, ignoreCase = true) } }
            ?: error("no '$text' on screen")
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        run(300)
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }
}
