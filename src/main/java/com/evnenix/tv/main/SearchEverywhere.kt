package com.evnenix.tv.main

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.LivePlayerHandoff
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveCategory
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The search box on the home menu, and where the app goes with what you type into it: onto
 * the live channels, onto the movies and series, or onto all three at once. It also remembers
 * whether "everywhere" was the last scope chosen, so the next search starts in the same place.
 *
 * "Everywhere" matches the channels and movies already loaded, asks the portal for more
 * movies and series, and shows all of it together under headings.
 */
class SearchEverywhere(private val host: MainActivity) {

    private fun prefs(): SharedPreferences = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** "Everywhere" was the last scope used: the next search opens as everywhere. */
    var everything: Boolean
        get() = prefs().getBoolean(KEY_EVERYTHING, false)
        set(value) = prefs().edit().putBoolean(KEY_EVERYTHING, value).apply()

    /**
     * The row of "TV | Movies and series | Everywhere" shown above the search box, or null
     * when the current look has no such row.
     */
    fun scopeSwitch(tvBox: Boolean): View? {
        // A TV box starts on the TV leg (0), anything else on movies and series (1).
        val startOn = if (!tvBox) 1 else 0
        // Each newly built switch starts on a remembered leg, so the flag is reset here.
        otherPage = false
        return FormParts.searchBoxStyler(host)?.scopeSwitch(
            host,
            host.getString(R.string.search_scope_caption),
            listOf(
                host.getString(R.string.search_scope_tv),
                host.getString(R.string.search_scope_vod),
                host.getString(R.string.search_scope_everything),
            ),
            // Leg 2 is "everywhere".
            if (everything) 2 else startOn,
            { index ->
                otherPage = index != 2 && index != startOn
                // Only the starting leg and "everywhere" are remembered as the scope.
                if (!otherPage) everything = index == 2
            },
        )
    }

    private companion object {
        const val PREFS = "evnenix_search_scope"
        const val KEY_EVERYTHING = "everything"
        const val MAX_CHANNELS = 40
        const val MAX_VOD = 40

        /** How long to wait for the portal's own search before showing only what is already loaded. */
        const val SERVER_TIMEOUT_MS = 8_000L
    }

    /**
     * Searches everywhere: the loaded channels and movies, plus the portal's own movie search,
     * shown together in one result page. Returns false when there is nothing to search or no
     * result page to show it on.
     */
    fun run(rawQuery: String): Boolean {
        val query = rawQuery.trim()
        // A blank query changes nothing, not even the remembered scope.
        if (query.isEmpty()) return false
        val styler = FormParts.searchBoxStyler(host) ?: return false

        // Channels are capped before any section is built, so the live heading counts at most 40.
        val channels = LiveBrowseFormatting
            .filterLiveChannelsByQuery(host.liveSection.allChannelsForListing(), query)
            .take(MAX_CHANNELS)

        // The movies already browsed.
        val movies = MovieBrowseFormatting.filterMoviesByQuery(
            host.movieCacheByCategory["all"].orEmpty(),
            query,
        )
        // Read once on the main thread; the coroutine searches with the client current when the
        // search began.
        val client = host.currentClient

        // Runs on the activity's lifecycle scope, so leaving the activity cancels the portal
        // search and nothing is shown. The method has already returned true by the time results
        // appear.
        host.lifecycleScope.launch {
            // A failed or slow portal search leaves only the local matches.
            val server = if (client == null) {
                emptyList()
            } else runCatching {
                // withTimeoutOrNull returns null after 8 seconds instead of throwing, so a slow
                // portal ends in the same empty list as having no client.
                withTimeoutOrNull(SERVER_TIMEOUT_MS) {
                    withContext(Dispatchers.IO) { client.searchMovies(query, 1).movies }
                } ?: emptyList()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                AppLogging.w("EvneNix", "search_everywhere_server_failed query=$query error=${error.message}")
            }.getOrDefault(emptyList())

            // The portal answer can arrive after the activity is finishing; stop before touching
            // any view.
            if (!host.canUpdateActivityUi()) return@launch

            // Local and portal matches without duplicates and without parental-control titles.
            val films = (movies + server)
                .distinctBy { MovieIdentity.movieDisplayKey(it) }
                .filterNot { ParentalControl.hasParentalKeyword(it.title) }
                .filterNot { it.isSeries }
                .take(MAX_VOD)
            // Capped separately from films, so the page can hold up to 40 films and 40 series.
            val series = (movies + server)
                .distinctBy { MovieIdentity.movieDisplayKey(it) }
                .filterNot { ParentalControl.hasParentalKeyword(it.title) }
                .filter { it.isSeries }
                .take(MAX_VOD)

            AppLogging.i("EvneNix", "search_everywhere query=$query live=${channels.size} films=${films.size} series=${series.size}")

            // One section per kind, left out when empty; each item shows the category it came from.
            val channelsLabeller = categoryLabeller()
            val results = listOfNotNull(
                channels.ifEmpty { null }?.let {
                    SearchResultSection(
                        SearchResultSection.Kind.LIVE,
                        host.getString(R.string.search_section_live, it.size), it, categoryOf = channelsLabeller,
                    )
                },
                films.ifEmpty { null }?.let {
                    SearchResultSection(
                        SearchResultSection.Kind.MOVIES,
                        host.getString(R.string.search_section_movies, it.size), movies = it, categoryOf = channelsLabeller,
                    )
                },
                series.ifEmpty { null }?.let {
                    SearchResultSection(
                        SearchResultSection.Kind.SERIES,
                        host.getString(R.string.search_section_series, it.size), movies = it, categoryOf = channelsLabeller,
                    )
                },
            )

            // Declared before it is assigned so the lambda can hand itself to searchResultsReturn.
            // Going back re-shows this same list without searching again.
            lateinit var showAgain: () -> Unit
            showAgain = {
                // Without a styled result page the plain one is used.
                val show: (
                    Activity,
                    String,
                    List<SearchResultSection>,
                    String,
                    (MovieItem, ImageView, TextView) -> Unit,
                    (LiveChannel) -> Unit,
                    (MovieItem) -> Unit,
                ) -> Unit = styler?.let { it::showResults }
                    ?: { _, title, sections, emptyText, loadPoster, onPlayChannel, onOpenMovie ->
                        FormParts.showPlainSearchResults(
                            host, title, sections, emptyText, loadPoster, onPlayChannel, onOpenMovie,
                        )
                    }
                show(
                    host,
                    host.getString(R.string.search_results_title, query),
                    results,
                    host.getString(R.string.search_results_none, query),
                    { movie, view, placeholder ->
                        host.moviePosterPipeline.bindHomeMoviePoster(movie, view, placeholder)
                    },
                    { channel ->
                        // Playing a channel does not come back to the results.
                        host.searchResultsReturn = null
                        host.liveSection.playChannel(channel)
                    },
                    { movie ->
                        // Back from the opened film shows these results again.
                        host.searchResultsReturn = showAgain
                        host.navigationSection.selectNavDestination(NavDestination.MOVIES)
                        host.movieBrowseSection.loadMoviesIfNeeded()
                        // Posted so the film opens on a later main-thread pass, after the switch
                        // to Movies and the start of loading above. The layouts are tried in this
                        // order, and detail is the fallback when neither takes the film.
                        host.binding.root.post {
                            if (!host.tvShellLayout.openFilmFromSearch(movie)
                                && !host.classicMovieLayout.openFilmFromElsewhere(movie)
                            ) {
                                host.movieBrowseSection.openMovieDetail(movie)
                            }
                        }
                    },
                )
            }

            // Clears the return left by an earlier result page before the new one is shown.
            host.searchResultsReturn = null
            showAgain()
        }
        return true
    }

    /**
     * Maps an item of the search results to the label of the portal category it belongs to,
     * or an empty string when none is known.
     */
    private fun categoryLabeller(): (Any) -> String {
        // A category inside a group is labelled "group · title", unless the title already names the group.
        fun label(title: String, parent: String): String =
            if (parent.isBlank() || title.contains(parent, ignoreCase = true)) title.trim()
            else "${parent.trim()} · ${title.trim()}"
        // Groups get no entry of their own, but their children are always walked. When an id
        // occurs twice, the later category's label wins. For example, "Action" under "Films"
        // becomes "Films · Action", while "Films Action" under "Films" stays "Films Action".
        fun addMovie(into: HashMap<String, String>, category: MovieCategory) {
            if (!category.isGroup && category.id.isNotBlank()) {
                into[category.id] = label(category.title, category.parentGroupTitle)
            }
            category.children.forEach { addMovie(into, it) }
        }
        fun addLive(into: HashMap<String, String>, category: LiveCategory) {
            if (!category.isGroup && category.id.isNotBlank()) {
                into[category.id] = label(category.title, category.parentGroupTitle)
            }
            category.children.forEach { addLive(into, it) }
        }
        // Built once per call from the categories loaded at that moment; later category changes do
        // not reach this labeller.
        val movies = HashMap<String, String>().also { map ->
            host.portalMovieCategories.forEach { addMovie(map, it) }
        }
        val live = HashMap<String, String>().also { map ->
            host.portalLiveCategories.forEach { addLive(map, it) }
        }
        return { item ->
            when (item) {
                is MovieItem -> movies[item.categoryId].orEmpty()
                // A channel may be listed in several categories; the first known one is used.
                is LiveChannel -> item.categoryIds.firstNotNullOfOrNull { live[it] }.orEmpty()
                else -> ""
            }
        }
    }

    /**
     * Whether the scope switch was last moved to a leg other than the starting one or
     * "everywhere"; such a choice is not remembered as the scope.
     */
    var otherPage: Boolean = false
        private set

    /** Runs the query as a channel search on Live TV, in the category of all channels. */
    fun searchTv(rawQuery: String): Boolean {
        val query = rawQuery.trim()
        if (query.isEmpty()) return false

        // Picking a single section clears the remembered "everywhere" scope.
        everything = false
        val allChannels = host.liveSection.findLiveCategoryById("all")

        val switching = host.tvShellLayout.startLiveListFresh()
        host.navigationSection.selectNavDestination(NavDestination.LIVE_TV_CATEGORIES)
        if (switching) {
            // The live list starts over: stop the preview of the previous one.
            host.liveSection.cancelLivePreviewRequests()
            host.liveSection.releaseLivePreviewPlayer()
            host.liveSection.showLivePreviewPlaceholder(host.getString(R.string.live_preview_placeholder))
            LivePlayerHandoff.drop()
        }
        // When no "all" category is found, the current list is left as it is and searched.
        allChannels?.let { host.liveSection.openLiveCategory(it, false) }

        // Posted so the search runs after the navigation and the category opening above have been
        // handled.
        host.binding.root.post { host.liveSection.runLiveChannelSearch(query, requestFocus = true) }
        return true
    }

    /** Runs the query as a search on Movies and Series. */
    fun searchVod(rawQuery: String): Boolean {
        val query = rawQuery.trim()
        if (query.isEmpty()) return false

        // Picking a single section clears the remembered "everywhere" scope.
        everything = false
        host.navigationSection.selectNavDestination(NavDestination.MOVIES)
        host.movieBrowseSection.loadMoviesIfNeeded()
        // Posted so the search runs after the switch to Movies and the start of loading.
        host.binding.root.post { host.movieSearchSection.runMovieSearch(query) }
        return true
    }
}
