/*
 * Runs a remote-driven movie catalogue screen as one state machine: `mode` moves from a category's
 * title list through a series' seasons, episodes and quality versions, or into a full-screen film
 * card, and bindAll redraws whichever level is active. refresh and poll compare the wanted
 * category and sort key with the loaded ones; on a change the list is reset and ensureLoaded
 * fetches portal pages in a coroutine until the wanted position is covered. Choosing a title runs
 * openFilm, which probes whether it is a series and routes to the card, the season ladder or
 * episode loading. Keys map to moveIn, turnPage, ok and back. Opening work shares the busy job and
 * busyText: openFilm refuses to start while busy is active, while the season and episode loaders
 * cancel it first.
 */
package com.evnenix.tv.main

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.evnenix.tv.AppLogging
import com.evnenix.tv.LayoutAccent
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.RetroBridge
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.model.SeriesQualityOption
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.network.PortalClient
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fills the rows, crumb, clock, footer, hint and options menu of RetroListPage; coordinates given
 * to place and layoutPageAt use a 1920 by 1080 grid, as the full-screen film panel shows.
 */
class RetroMoviePage(host: MainActivity) : RetroListPage(host) {

    /**
     * LIST is the category's titles, SEASONS, EPISODES and VERSIONS are the steps of a series
     * ladder, and FILM is the card overlay; back() walks these levels in reverse.
     */
    private enum class Mode { LIST, SEASONS, EPISODES, VERSIONS, FILM }

    /**
     * The left rail stays visible in every mode; the right rail is hidden with the other browse
     * views while the film card is shown.
     */
    private val railLeft = RetroRail(host, false)
    private val railRight = RetroRail(host, true)
    private val info = TextView(host)
    private val posterFrame = FrameLayout(host)
    private val poster = ImageView(host)
    /**
     * Main-looper handler used to delay poster loads and to retry them until the poster view has a
     * size.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Состояние
    private var mode = Mode.LIST
    /**
     * Id of the category whose titles are in films; ids starting with "__" are local lists or
     * search results rather than portal categories.
     */
    private var categoryId: String = ""
    /**
     * Server sort key that films was loaded with; a different key from host.movieSortMode triggers
     * a reset and reload.
     */
    internal var sortKey: String = ""
    /**
     * Titles loaded so far in portal order; merged pages skip any id already present.
     */
    private var films: ArrayList<MovieItem> = ArrayList()
    /**
     * Count shown in the footer: the portal's totalCount when it reports one, never lower than
     * films.size after a page.
     */
    private var total = 0
    /**
     * Last portal page fetched; pages are 1-based, so 0 means nothing fetched and the next request
     * asks for page 1.
     */
    private var portalPage = 0
    /**
     * Last page number the portal reported; Int.MAX_VALUE until a page reports one.
     */
    private var lastPage = Int.MAX_VALUE
    /**
     * No more pages to fetch: set by an empty page, by reaching lastPage, by a failed fetch or
     * when the list is local.
     */
    private var exhausted = false
    private var index = 0
    private var busyText: String? = null
    /**
     * Job that opens a title, a season or an episode; kept separate from loading so list paging
     * and opening don't cancel each other.
     */
    private var busy: Job? = null
    /**
     * Job fetching list pages; reset cancels it when the category or sort changes.
     */
    private var loading: Job? = null

    /**
     * Series whose seasons are held below; null outside the ladder. bindFilm compares its id with
     * the card's item to choose the card's first action.
     */
    private var series: MovieItem? = null
    private var seasons: List<SeriesSeason> = emptyList()
    private var seasonIndex = 0
    /**
     * Episodes returned with the series probe, keyed by season id; a season found here with
     * episodes skips the network fetch.
     */
    private var preloaded: Map<Int, List<SeriesEpisode>> = emptyMap()
    private var directEpisodes = false
    /**
     * Series with one season holding one episode, handled like a film: the card's play action
     * plays that episode, and back from VERSIONS returns to the card.
     */
    private var singleFile = false
    private var season: SeriesSeason? = null
    private var episodes: List<SeriesEpisode> = emptyList()
    private var episodeIndex = 0
    private var versions: List<SeriesQualityOption> = emptyList()
    private var versionIndex = 0

    // Экран фильма: свой слой поверх списка.
    private val filmPanel = FrameLayout(host)
    private val filmPosterFrame = FrameLayout(host)
    private val filmPoster = ImageView(host)
    private val filmTitle = TextView(host)
    private val filmMeta = TextView(host)
    private val filmPlot = TextView(host)
    private val filmPeople = TextView(host)
    private val filmActions = LinearLayout(host)
    private var film: MovieItem? = null
    /**
     * Selected card action; moveIn wraps it around both ends.
     */
    private var filmAction = 0
    /**
     * Label and action of each card button, rebuilt by every bindFilm; ok() invokes the selected
     * one.
     */
    private var filmActionList: List<Pair<String, () -> Unit>> = emptyList()
    /**
     * Mode back() returns to from the card; LIST means leaving the card also ends the series
     * ladder.
     */
    private var filmBackTo = Mode.LIST

    /** Фильм открыт из поиска: "назад" возвращает к результатам поиска. */
    private var fromSearch = false
    /** Последний жанр не из поиска: туда "назад" уводит из списка результатов. */
    private var beforeSearch: MovieCategory? = null

    /**
     * While true, handleKey passes every key on and poll does nothing; watchDetail clears it once
     * the host is no longer in movie detail mode.
     */
    var detailOpen = false
        private set

    /**
     * URL that bindInfo last scheduled; loadPoster reads it when it runs, so only the latest
     * title's poster is loaded.
     */
    private var posterUrl: String? = null
    /**
     * Waits until the page is shown and the poster view has a width, retrying every 300 ms, so the
     * centre-cropped load targets a laid-out view; Glide errors are dropped by runCatching.
     */
    private val loadPoster = object : Runnable {
        override fun run() {
            val url = posterUrl ?: return
            if (url.isBlank()) return
            if (!isShown || poster.width == 0) {
                handler.postDelayed(this, 300L)
                return
            }
            runCatching { Glide.with(host).load(url).centerCrop().into(poster) }
        }
    }

    /**
     * Builds the view tree once; filmPanel is added after the list views so it draws above them
     * when visible.
     */
    init {
        addView(railLeft)
        addView(railRight)
        addView(info)
        addView(posterFrame)
        posterFrame.addView(poster)
        poster.scaleType = ImageView.ScaleType.CENTER_CROP

        railLeft.word = host.getString(R.string.retro_rail_back)
        railRight.word = host.getString(R.string.retro_rail_about)
        info.setTextColor(Color.WHITE)

        // Открытая карточка: в том же слое, над колонкой и постерной рамкой.
        addView(filmPanel)
        // Hidden until bindAll enters FILM mode.
        filmPanel.visibility = View.GONE
        filmPanel.addView(filmPosterFrame)
        filmPosterFrame.addView(filmPoster)
        filmPoster.scaleType = ImageView.ScaleType.CENTER_CROP
        filmPanel.addView(filmTitle)
        filmPanel.addView(filmMeta)
        filmPanel.addView(filmPlot)
        filmPanel.addView(filmPeople)
        filmPanel.addView(filmActions)
        filmActions.orientation = LinearLayout.VERTICAL
        filmTitle.setTextColor(Color.WHITE)
        filmTitle.isSingleLine = true
        filmTitle.ellipsize = TextUtils.TruncateAt.END
        filmMeta.setTextColor(TEXT_2)
        filmMeta.isSingleLine = true
        filmMeta.ellipsize = TextUtils.TruncateAt.END
        filmPlot.setTextColor(TEXT_2)
        filmPlot.maxLines = 5
        filmPlot.ellipsize = TextUtils.TruncateAt.END
        filmPeople.setTextColor(Color.WHITE)
        filmPeople.maxLines = 2
        filmPeople.ellipsize = TextUtils.TruncateAt.END

        addSharedChrome()
        hint.text = host.getString(R.string.retro_vod_hint)
    }

    /**
     * Places every view on the design grid and ends with a clock tick; the card's children use
     * layoutPageAt because they sit inside filmPanel, not the page.
     */
    override fun layoutPage() {
        place(crumb, 118f, 46f, 1100f, 70f); size(crumb, 46f)
        place(clock, 1440f, 56f, 300f, 56f); size(clock, 40f)

        layoutRows(104f, 122f, 1100f)

        place(railLeft, 0f, 122f, 86f, 800f); railLeft.typeface = condensedBold
        place(railRight, 1834f, 122f, 86f, 800f); railRight.typeface = condensedBold
        place(info, 1238f, 118f, 580f, 160f); size(info, 31f)
        info.typeface = fontText

        place(posterFrame, 1308f, 286f, 440f, 644f)
        posterFrame.background = frameBackground()
        posterFrame.setPadding(px(10f), px(10f), px(10f), px(10f))
        // -1 is MATCH_PARENT, so the image fills the frame inside its padding; clipToOutline with
        // the rounded GradientDrawable background rounds the image corners.
        poster.layoutParams = FrameLayout.LayoutParams(-1, -1)
        poster.clipToOutline = true
        poster.background = GradientDrawable().apply {
            setColor(LayoutAccent.retroBlue(0xFF0B1F5C.toInt()))
            cornerRadius = px(5f).toFloat()
        }

        place(footer, 108f, 932f, 1100f, 50f)
        size(footer, 30f)
        place(hint, 380f, 1010f, 1440f, 40f); size(hint, 25f)

        // Экран фильма: полный экран поверх списка.
        place(filmPanel, 0f, 0f, 1920f, 1080f); filmPanel.background = null
        filmPosterFrame.layoutParams = FrameLayout.LayoutParams(px(470f), px(690f)).apply {
            leftMargin = px(120f); topMargin = px(122f)
        }
        filmPosterFrame.background = frameBackground()
        filmPosterFrame.setPadding(px(10f), px(10f), px(10f), px(10f))
        filmPoster.layoutParams = FrameLayout.LayoutParams(-1, -1)
        filmPoster.clipToOutline = true
        filmPoster.background = GradientDrawable().apply {
            setColor(LayoutAccent.retroBlue(0xFF0B1F5C.toInt()))
            cornerRadius = px(5f).toFloat()
        }
        layoutPageAt(filmTitle, 640f, 110f, 1180f, 96f); size(filmTitle, 72f); filmTitle.typeface = condensedBold
        layoutPageAt(filmMeta, 642f, 210f, 1180f, 48f); size(filmMeta, 30f); filmMeta.typeface = fontText
        layoutPageAt(filmPlot, 642f, 268f, 1150f, 230f); size(filmPlot, 31f); filmPlot.typeface = fontText
        filmPlot.setLineSpacing(0f, 1.15f)
        layoutPageAt(filmPeople, 642f, 500f, 1150f, 90f); size(filmPeople, 28f); filmPeople.typeface = fontText
        layoutPageAt(filmActions, 642f, 610f, 700f, 330f)
        tickClock()
    }

    /**
     * Sets FrameLayout params from a design rectangle: w and h become the size, x and y the left
     * and top margins within the parent FrameLayout.
     */
    private fun layoutPageAt(view: View, x: Float, y: Float, w: Float, h: Float) {
        view.layoutParams = FrameLayout.LayoutParams(px(w), px(h)).apply {
            leftMargin = px(x)
            topMargin = px(y)
        }
    }

    // ---------------- Данные ----------------

    /** Категория поиска или его результатов. */
    private fun isSearch(id: String) = id == "__movie_search__"
            || id.startsWith("__movie_search")

    /** Категория к показу: ожидаемая, пока выбор из списка не доехал в host, но не дольше окна. */
    private fun wantedCategory(): MovieCategory? {
        // A category chosen elsewhere and parked in RetroBridge wins until the host's selection
        // has the same id or LIST_ASK_MAX_MS has passed since pendingMovieSince; then it is
        // cleared and the host's selection is used. Example: pending since 1000 ms with the host
        // unchanged gives pending at 10000 ms and the host's category after 16000 ms.
        val pending = RetroBridge.pendingMovieCategory ?: return host.selectedMovieCategory
        val landed = host.selectedMovieCategory?.id == pending.id
        val timedOut = SystemClock.uptimeMillis() - RetroBridge.pendingMovieSince > LIST_ASK_MAX_MS
        if (!landed && !timedOut) return pending
        RetroBridge.pendingMovieCategory = null
        return host.selectedMovieCategory
    }

    /**
     * Brings the list in line with the wanted category and sort; called on start, by poll on a
     * change, and after sort or favourite actions.
     */
    override fun refresh() {
        val wanted = wantedCategory()
        val id = wanted?.id.orEmpty()
        // Запоминаем жанр, к которому вернёт "назад" из поиска.
        if (wanted != null && !isSearch(id)) beforeSearch = wanted
        val key = host.movieSortMode.serverSortBy
        // Either change drops all loaded titles and cancels paging; leaveToList is skipped when a
        // search result is being opened so its ladder survives, then loading restarts.
        if (id != categoryId || key != sortKey) {
            categoryId = id
            sortKey = key
            reset()
            // Из поиска уже открывается фильм: лестницу сериала не сбрасываем.
            if (!fromSearch) leaveToList()
            // want 0 makes ensureLoaded fetch until at least one title is present or the list is
            // exhausted.
            ensureLoaded(0)
        } else if (id.startsWith("__") && mode == Mode.LIST) {
            // Избранное/история -- локальные: подхватываем изменения без сброса скролла.
            localList(id)?.let { if (it.size != films.size) { films = ArrayList(it); total = it.size } }
        }
        // Always redraws, even when nothing changed, so busy and favourite marks stay current.
        bindAll()
    }

    /**
     * Returns paging to its start state; mode and the ladder are left to the caller.
     */
    private fun reset() {
        loading?.cancel(); loading = null
        films = ArrayList()
        total = 0
        portalPage = 0
        lastPage = Int.MAX_VALUE
        exhausted = false
        index = 0
    }

    /**
     * History and favourites come from the catalog section, a failure giving null; other "__" ids
     * are copied from movieCacheByCategory, null if absent; any other id gives null, meaning the
     * portal supplies the list.
     */
    private fun localList(id: String): List<MovieItem>? = when (id) {
        "__movie_history__" ->
            runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal() }.getOrNull()
        "__movie_favorites__" ->
            runCatching { host.movieCatalogSection.favoriteMoviesForCurrentPortal() }.getOrNull()
        else -> if (id.startsWith("__"))
            host.movieCacheByCategory[id]?.toList() else null
    }

    /**
     * Makes films reach index want. A local list replaces films whole and marks it exhausted;
     * otherwise one coroutine fetches successive portal pages. Example: with 40 titles and want
     * 45, one more page is requested; if it adds 20, 60 > 45 ends the loop.
     */
    private fun ensureLoaded(want: Int) {
        if (categoryId.isBlank()) return
        localList(categoryId)?.let {
            films = ArrayList(it); total = it.size; exhausted = true
            bindAll(); return
        }
        if (exhausted || want < films.size) return
        // Only one paging loop runs; a call made meanwhile is dropped and the running loop keeps
        // its own target.
        if (loading?.isActive == true) return
        // Captured id lets the loop stop once the category changes during a fetch.
        val id = categoryId
        loading = host.lifecycleScope.launch {
            try {
                // Without a client nothing is fetched and exhausted stays false, so a later call
                // tries again.
                val client = host.currentClient ?: return@launch
                while (id == categoryId && !exhausted && want >= films.size) {
                    // Портал ограничивает частоту запросов: ждём, сколько он просит.
                    val wait = client.portalRateLimitRemainingMs()
                    if (wait > 0L) delay(wait)
                    val next = portalPage + 1
                    val page = withContext(Dispatchers.IO) {
                        client.loadMoviesPage(id, next, sortKey)
                    }
                    // A category switch during the IO call discards this page without advancing
                    // portalPage.
                    if (id != categoryId) return@launch
                    portalPage = next
                    // Duplicates across pages are dropped by id. Example: films holds ids 1,2,3
                    // and the page brings 3,4, so only 4 is appended.
                    val seen = films.mapTo(HashSet()) { it.id }
                    page.movies.forEach { if (seen.add(it.id)) films.add(it) }
                    if (page.totalCount > 0) total = page.totalCount
                    if (page.lastPage > 0) lastPage = page.lastPage
                    // Example: fetching page 5 when lastPage is 5 marks the list exhausted, as
                    // does any empty page.
                    exhausted = page.movies.isEmpty() || next >= lastPage
                    if (total < films.size) total = films.size
                    // Only the list is redrawn, so background paging never overwrites ladder or
                    // card views.
                    if (mode == Mode.LIST) bindAll()
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                AppLogging.w("EvneNix", "retro_vod_page_failed ${e.javaClass.simpleName}: ${e.message}")
                // Marking exhausted stops retries and lets an empty list show the empty text
                // instead of the spinner.
                exhausted = true
                if (mode == Mode.LIST) bindAll()
            }
        }
    }

    // ---------------- Отрисовка ----------------

    private fun bindAll() {
        // Redraws the current mode: FILM shows the card panel and hides the browse views, every
        // other mode fills the rows, crumb, hint and info column. Nothing is drawn while sx is not
        // positive.
        if (sx <= 0f) return
        val detail = mode == Mode.FILM
        // busy(null) turns off the loading indicator, since the card shows none.
        if (detail) busy(null)
        filmPanel.visibility = if (detail) View.VISIBLE else View.GONE
        val browseVisibility = if (detail) View.GONE else View.VISIBLE
        listOf(rowStack, info, posterFrame, footer, railRight).forEach { it.visibility = browseVisibility }
        if (detail) {
            bindFilm()
            return
        }
        hint.text = host.getString(
            if (mode == Mode.LIST) R.string.retro_vod_hint else R.string.retro_film_hint
        )
        // Uses wantedCategory so the crumb already names a pending category.
        val categoryTitle = wantedCategory()?.title.orEmpty()
        val seriesTitle = series?.title.orEmpty()
        when (mode) {
            Mode.LIST -> setCrumb(host.getString(R.string.nav_movies),
                if (categoryTitle.isNotBlank()) "$categoryTitle /" else "")
            Mode.SEASONS -> setCrumb(host.getString(R.string.nav_movies), "$categoryTitle / $seriesTitle /")
            Mode.EPISODES, Mode.VERSIONS ->
                setCrumb(host.getString(R.string.nav_movies), "$seriesTitle / ${season?.title.orEmpty()} /")
            Mode.FILM -> Unit
        }

        when (mode) {
            Mode.LIST -> bindFilmRows()
            Mode.SEASONS -> bindGeneric(seasons.size, seasonIndex, R.string.retro_noun_seasons) { n ->
                RetroRow.State(center = seasons[n].title,
                    right = seasons[n].episodeCount.takeIf { it > 0 }
                        ?.let { host.getString(R.string.retro_episodes_count, it) },
                    rightWidth = 300f)
            }
            Mode.EPISODES -> {
                val item = series
                // Remembered series progress marks the episode that can be resumed; a lookup
                // failure gives no marks.
                val progress = runCatching { item?.let { host.movieDetailSection.rememberedSeriesHistoryForMovie(it) } }.getOrNull()
                bindGeneric(episodes.size, episodeIndex, R.string.retro_noun_episodes) { n ->
                    val e = episodes[n]
                    val canResume = progress != null && progress.seriesEpisodeId == e.id &&
                            progress.seriesSeasonId == e.seasonId
                    // Example: resume at 600 s of 2400 s draws a 0.25 progress bar; only the
                    // remembered episode of the remembered season gets one.
                    val fraction = if (canResume && progress.durationSeconds > 0)
                        progress.resumeSeconds.toFloat() / progress.durationSeconds else 0f
                    RetroRow.State(center = episodeTitle(e),
                        right = if (canResume) host.getString(R.string.retro_resume) else null,
                        rightWidth = 220f,
                        progress = fraction)
                }
            }
            Mode.VERSIONS -> bindGeneric(versions.size, versionIndex, R.string.retro_noun_versions) { n ->
                RetroRow.State(center = versions[n].label.ifBlank { versions[n].episodeTitle })
            }
            Mode.FILM -> Unit
        }
        // The info column describes the selected title in LIST and the series itself on ladder
        // levels.
        val mark = if (mode == Mode.LIST) films.getOrNull(index) else series
        bindInfo(mark)
    }

    /**
     * Titles already starting with "Episode" are kept; otherwise a positive seriesIndex is
     * formatted in through retro_episode_line, e.g. index 3 with "Pilot".
     */
    private fun episodeTitle(e: SeriesEpisode): String {
        val base = e.title.trim()
        return when {
            base.startsWith("Episode", ignoreCase = true) -> base
            e.seriesIndex > 0 -> host.getString(R.string.retro_episode_line, e.seriesIndex, base)
            else -> base
        }
    }

    /**
     * Shows the page containing selected: with 10 rows per page and selected 23, page is 2, rows
     * show items 20 to 29 and rows past count are blank; the footer gets ceil(count / rowsPerPage)
     * pages, so 23 items give 3.
     */
    private fun bindGeneric(count: Int, selected: Int, nounRes: Int,
                            state: (Int) -> RetroRow.State) {
        val page = if (count == 0) 0 else selected / rowsPerPage
        rows.forEachIndexed { i, row ->
            val n = page * rowsPerPage + i
            if (n >= count) {
                row.bind(RetroRow.State(blank = true))
                return@forEachIndexed
            }
            row.bind(state(n).copy(selected = n == selected))
        }
        // Спиннер только для "загрузка"; прочий текст занятости показывается вместо пустого списка.
        val loadingText = busyText?.takeIf { it == host.getString(R.string.retro_loading) }
        if (count == 0 && loadingText == null) {
            rows.first().bind(RetroRow.State(center = busyText ?: host.getString(R.string.retro_empty)))
        }
        busy(loadingText)
        val pages = (count + rowsPerPage - 1) / rowsPerPage
        setFooter(page + 1, pages, count, host.getString(nounRes))
    }

    /**
     * Draws the page holding index; the footer counts pages from maxOf(total, films.size), so it
     * can include pages not yet fetched, whose rows stay blank.
     */
    private fun bindFilmRows() {
        val page = index / rowsPerPage
        val totalCount = maxOf(total, films.size)
        val pages = (totalCount + rowsPerPage - 1) / rowsPerPage
        rows.forEachIndexed { i, row ->
            val n = page * rowsPerPage + i
            val film = films.getOrNull(n)
            if (film == null) {
                row.bind(RetroRow.State(blank = true))
                return@forEachIndexed
            }
            // Age label and its level feed the right column's text and rightFrom.
            val (ageText, ageFrom) = ageOf(film.added)
            val favorite = isFavourite(film)
            // A bar is drawn only when both resume position and duration are positive.
            val progress = if (film.durationSeconds > 0 && film.resumeSeconds > 0)
                film.resumeSeconds.toFloat() / film.durationSeconds else 0f
            row.bind(RetroRow.State(
                marker = when {
                    // The lock for protected titles takes precedence over the favourite star.
                    film.isProtected -> "🔒"
                    favorite -> "★"
                    else -> null
                },
                center = shownName(film),
                badge = RetroListPage.badgeFor(film.title),
                right = ageText,
                rightFrom = ageFrom,
                progress = progress,
                selected = n == index
            ))
        }
        // An empty list reads as empty only once exhausted; before that the loading spinner is
        // shown.
        if (films.isEmpty() && exhausted) rows.first().bind(RetroRow.State(center = host.getString(R.string.retro_empty)))
        val stillLoading = (films.isEmpty() && !exhausted)
        busy(busyText ?: if (stillLoading) host.getString(R.string.retro_loading) else null)
        setFooter(page + 1, pages, totalCount, host.getString(R.string.retro_noun_titles))
    }

    /**
     * Entries that are series episodes display the parent series' title when one is given.
     */
    private fun shownName(film: MovieItem): String =
        if (film.isSeriesEpisode && !film.seriesParentTitle.isNullOrBlank()) film.seriesParentTitle else film.title

    /**
     * A title counts as favourite if any of its identity keys is in host.favoriteMovieKeys; a
     * failure counts as not favourite.
     */
    private fun isFavourite(film: MovieItem): Boolean =
        runCatching { MovieIdentity.movieFavoriteKeys(film).any { it in host.favoriteMovieKeys } }
            .getOrDefault(false)

    /** Постер грузится с задержкой POSTER_DELAY_MS после смены фильма. */
    private fun bindInfo(film: MovieItem?) {
        // With no title the column is cleared and posterUrl reset, so the next title always
        // schedules a load.
        if (film == null) {
            info.text = ""
            poster.setImageDrawable(null)
            posterUrl = null
            return
        }
        info.text = Html.fromHtml(infoHtml(film), Html.FROM_HTML_MODE_LEGACY)
        // A new URL clears the poster and reschedules the delayed load, so moving quickly across
        // titles loads only where the cursor stops; the same URL keeps the image.
        if (film.posterUrl != posterUrl) {
            posterUrl = film.posterUrl
            handler.removeCallbacks(loadPoster)
            poster.setImageDrawable(null)
            handler.postDelayed(loadPoster, POSTER_DELAY_MS)
        }
    }

    /**
     * Builds label: value lines for the info column, both HTML-escaped and joined with <br>; blank
     * values are skipped. Year, minutes and a rating other than "0" share the year line, e.g. year
     * 1999, duration 136, rating 8.7 become one line separated by middle dots.
     */
    private fun infoHtml(film: MovieItem): String {
        val lines = ArrayList<String>()

        fun add(resId: Int, value: String?) {
            if (value.isNullOrBlank()) return
            lines += "<font color='#B4C2EE'>${TextUtils.htmlEncode(host.getString(resId))}:</font> " +
                    TextUtils.htmlEncode(value)
        }

        add(R.string.retro_genre, film.genre)
        add(R.string.retro_country, film.country)
        val stats = listOfNotNull(
            film.year.takeIf { it.isNotBlank() },
            minutes(film),
            film.rating.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" }
        ).joinToString("  ·  ")
        add(R.string.retro_year, stats)
        add(R.string.retro_director, film.director)
        return lines.joinToString("<br>")
    }

    /**
     * Blank or "0" durations give null so no minutes appear.
     */
    private fun minutes(film: MovieItem): String? {
        val value = film.duration.trim().takeIf { it.isNotBlank() && it != "0" } ?: return null
        return host.getString(R.string.retro_minutes, value)
    }

    /** Подпись давности добавления и её уровень: сегодня / вчера / неделя / месяц / дата. */
    private fun ageOf(added: String?): Pair<String?, Int> {
        // Level 1 is today, 2 yesterday and 3 anything older; a missing or unparsable date gives
        // no label and level 0.
        if (added.isNullOrBlank()) return null to 0
        val date = runCatching {
            // Only the first ten characters are parsed, so a trailing time part is ignored.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(added.take(10))
        }.getOrNull() ?: return null to 0
        // Today's date is formatted and parsed back to get midnight, matching how the added date
        // was parsed.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).let {
            it.parse(it.format(Date()))!!
        }
        // Whole days by integer division, e.g. a gap of 172,800,000 ms gives 2, which falls in the
        // week label.
        val days = ((today.time - date.time) / 86_400_000L).toInt()
        return when {
            // Dates in the future give a negative count and also read as today.
            days <= 0 -> host.getString(R.string.retro_age_today) to 1
            days == 1 -> host.getString(R.string.retro_age_yesterday) to 2
            days <= 7 -> host.getString(R.string.retro_age_last_week) to 3
            days <= 31 -> host.getString(R.string.retro_age_last_month) to 3
            else -> DateFormat.getDateInstance(DateFormat.MEDIUM, locale()).format(date) to 3
        }
    }

    // ---------------- Действия ----------------

    /** Экран фильма: слой вместо диалога. "Назад" ведёт в режим backTo. */
    private fun showFilm(item: MovieItem, backTo: Mode) {
        // Each opening starts on the first action; bindAll then shows the panel through bindFilm.
        film = item; filmBackTo = backTo; filmAction = 0; mode = Mode.FILM
        bindAll()
    }

    /**
     * Fills the card for film; its actions depend on whether the series ladder belongs to this
     * item.
     */
    private fun bindFilm() {
        val item = film ?: return
        crumb.visibility = View.VISIBLE
        setCrumb(host.getString(R.string.nav_movies),
            (host.selectedMovieCategory?.title ?: "") + " / " + shownName(item) + " /")
        filmTitle.text = shownName(item)
        filmMeta.text = listOfNotNull(
            RetroListPage.badgeFor(item.title),
            item.year.takeIf { it.isNotBlank() },
            minutes(item),
            item.rating.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" },
            item.genre.takeIf { it.isNotBlank() },
            item.country.takeIf { it.isNotBlank() }
        ).joinToString("  ·  ")
        filmPlot.text = item.description
        filmPeople.text = Html.fromHtml(if (item.director.isNullOrBlank()) "" else
            "<font color='#B4C2EE'>${TextUtils.htmlEncode(host.getString(R.string.retro_director))}:</font> " +
                    TextUtils.htmlEncode(item.director), Html.FROM_HTML_MODE_LEGACY)

        // Сериал с загруженными сезонами: первое действие ведёт к ним.
        val isSery = series?.id == item.id && seasons.isNotEmpty() && !singleFile
        val isFav = isFavourite(item)
        val list = ArrayList<Pair<String, () -> Unit>>()
        if (isSery) {
            list.add(host.getString(R.string.retro_seasons) to {
                // One season goes straight to EPISODES, whose list openFilm already loaded through
                // openSeason(0).
                mode = if (seasons.size > 1) Mode.SEASONS else Mode.EPISODES
                bindAll()
            })
        } else if (singleFile && series?.id == item.id) {
            list.add("▶  " + host.getString(R.string.retro_play) to { playSingleFile() })
        } else {
            // Any other title is played as a movie by the playback section.
            list.add("▶  " + host.getString(R.string.retro_play) to { host.moviePlaybackSection.playMovie(item) })
        }
        list.add((if (isFav) "★  " else "☆  ") +
                host.getString(if (isFav) R.string.retro_fav_remove else R.string.retro_fav_add) to {
            // The toggle acts on host.selectedMovie, so it is set first.
            host.selectedMovie = item
            runCatching { host.movieCatalogSection.toggleFavoriteForSelectedMovie() }
            bindAll()
        })
        filmActionList = list
        // The list always has two actions, so the index stays 0 or 1.
        filmAction = filmAction.coerceIn(0, list.lastIndex)

        filmActions.removeAllViews()
        // Buttons are rebuilt on every redraw; the chosen one is taller, bold and more indented.
        list.forEachIndexed { i, (label, _) ->
            val chosen = i == filmAction
            val row = TextView(host)
            row.text = label.uppercase(locale())
            row.gravity = Gravity.CENTER_VERTICAL
            row.isSingleLine = true
            row.setPadding(px(if (chosen) 26f else 20f), 0, px(16f), 0)
            row.setTextColor(if (chosen) RetroListPage.SELECTED_TEXT else Color.WHITE)
            row.typeface = if (chosen) fontTextBold else fontText
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, sx * 34f)
            row.background = if (chosen) selectedBar(px(9f), px(8f))
            else bar(px(7f), px(2f))
            filmActions.addView(row, LinearLayout.LayoutParams(-1, px(if (chosen) 64f else 58f)).apply {
                bottomMargin = px(10f)
            })
        }
        hint.text = host.getString(R.string.retro_film_hint)
        // The view's tag holds the last requested URL so redraws don't reload the same poster.
        if (filmPoster.tag != item.posterUrl) {
            filmPoster.tag = item.posterUrl
            filmPoster.setImageDrawable(null)
            if (!item.posterUrl.isNullOrBlank()) {
                // Posting defers the load until after the view's pending layout.
                filmPoster.post {
                    runCatching { Glide.with(host).load(item.posterUrl).centerCrop().into(filmPoster) }
                }
            }
        }
    }

    /**
     * Takes chosen or the selected title; nothing happens while an open is active or without a
     * client. The series probe runs on IO and decides between the card, the season ladder and
     * direct playback.
     */
    private fun openFilm(playNow: Boolean = false, chosen: MovieItem? = null) {
        val item = chosen
            ?: films.getOrNull(index)
            ?: return
        if (busy?.isActive == true) return
        val client = host.currentClient ?: return
        // The loading text is shown at once, before the probe returns.
        busyText = host.getString(R.string.retro_loading)
        bindAll()
        busy = host.lifecycleScope.launch {
            try {
                val probe = withContext(Dispatchers.IO) { client.probeMovieSeries(item) }
                busyText = null
                AppLogging.i("EvneNix", "retro_open_film id=${item.id} series=${probe?.isSeries} " +
                        "seasons=${probe?.seasons?.size} mode=$mode")
                // A series counts as direct when it has exactly one season whose episode count is
                // 1 or whose preloaded list has one episode.
                val directSeries = probe != null && probe.isSeries && probe.seasons.size == 1 &&
                        (probe.seasons[0].episodeCount == 1 ||
                                probe.preloadedEpisodesBySeasonId[probe.seasons[0].id]?.size == 1)
                when {
                    // Один сезон с одним роликом: ведём себя как с фильмом.
                    probe != null && directSeries -> {
                        series = item
                        seasons = probe.seasons
                        directEpisodes = probe.directEpisodes
                        preloaded = probe.preloadedEpisodesBySeasonId
                        singleFile = true
                        // With playNow the single episode starts without showing the card.
                        if (playNow) {
                            bindAll()
                            playSingleFile()
                        } else showFilm(item, Mode.LIST)
                    }
                    // Any other series with seasons enters the ladder: a single season opens its
                    // episodes at once, several show the season list.
                    probe != null && probe.isSeries && probe.seasons.isNotEmpty() -> {
                        singleFile = false
                        series = item
                        seasons = probe.seasons
                        directEpisodes = probe.directEpisodes
                        preloaded = probe.preloadedEpisodesBySeasonId
                        seasonIndex = 0
                        if (seasons.size == 1) openSeason(0) else { mode = Mode.SEASONS; bindAll() }
                    }
                    else -> {
                        // A probe that is null or not a series clears ladder state and treats the
                        // title as a film.
                        series = null
                        seasons = emptyList()
                        if (playNow) {
                            bindAll()
                            host.moviePlaybackSection.playMovie(item)
                        } else showFilm(item, Mode.LIST)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed probe is logged and nothing opens; the finally block removes the
                // loading text.
                AppLogging.w("EvneNix", "retro_open_film_failed ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Runs after success, failure or cancellation; busyText still set at this point is
                // cleared and the page redrawn.
                if (busyText != null) { busyText = null; bindAll() }
            }
        }
    }

    /**
     * Switches to EPISODES at once with loading shown, then fills the list from preloaded episodes
     * or a fetch; an empty result leaves the empty notice as busyText.
     */
    private fun openSeason(i: Int) {
        val item = series ?: return
        val pickedSeason = seasons.getOrNull(i) ?: return
        val client = host.currentClient ?: return
        season = pickedSeason
        episodes = emptyList()
        episodeIndex = 0
        mode = Mode.EPISODES
        busyText = host.getString(R.string.retro_loading)
        bindAll()
        busy?.cancel()
        busy = host.lifecycleScope.launch {
            // A missing or empty preloaded list both lead to a fetch.
            val loaded = preloaded[pickedSeason.id].orEmpty().ifEmpty {
                fetchSeasonEpisodes(client, item, pickedSeason.id)
            }
            episodes = loaded
            busyText = if (loaded.isEmpty()) host.getString(R.string.retro_empty) else null
            // Курсор -- на последнем просмотренном эпизоде, иначе на первом.
            val resume = runCatching { host.movieDetailSection.rememberedSeriesHistoryForMovie(item) }
                .getOrNull()
            // The cursor lands on the remembered episode of this season; indexOfFirst gives -1
            // when none matches, which becomes 0.
            episodeIndex = episodes.indexOfFirst {
                resume != null && it.id == resume.seriesEpisodeId && it.seasonId == resume.seriesSeasonId
            }.coerceAtLeast(0)
            bindAll()
        }
    }

    /**
     * Loads the only season's episodes and opens the first without changing mode; an empty list
     * does nothing.
     */
    private fun playSingleFile() {
        val item = series ?: return
        val theSeason = seasons.firstOrNull() ?: return
        val client = host.currentClient ?: return
        season = theSeason
        busy?.cancel()
        busy = host.lifecycleScope.launch {
            val loaded = preloaded[theSeason.id].orEmpty().ifEmpty {
                fetchSeasonEpisodes(client, item, theSeason.id)
            }
            episodes = loaded
            episodeIndex = 0
            if (loaded.isNotEmpty()) openEpisode(0)
        }
    }

    /** A season's episodes fetched off the main thread; a failed fetch gives none. */
    private suspend fun fetchSeasonEpisodes(client: PortalClient, item: MovieItem, seasonId: Int): List<SeriesEpisode> = try {
        // CancellationException is rethrown so cancelling busy ends the job instead of reading as
        // an empty season.
        withContext(Dispatchers.IO) { client.loadSeriesEpisodes(item, seasonId) }
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) {
        AppLogging.w("EvneNix", "retro_season_failed ${e.javaClass.simpleName}: ${e.message}")
        emptyList()
    }

    /**
     * The parental gate runs first and a refusal ends silently; then no versions shows a playback
     * error, one version plays at once and several open the VERSIONS list.
     */
    private fun openEpisode(i: Int) {
        val item = series ?: return
        val theSeason = season ?: return
        val episode = episodes.getOrNull(i) ?: return
        val client = host.currentClient ?: return
        busy?.cancel()
        busy = host.lifecycleScope.launch {
            if (!host.movieParentalGate.ensureMoviePlaybackAllowed(item)) return@launch
            val options = withContext(Dispatchers.IO) {
                client.loadSeriesQualityOptions(item, theSeason.id, episode)
            }
            when {
                options.isEmpty() -> host.updateStatus(host.getString(R.string.playback_error), true)
                options.size == 1 -> playEpisode(episode, options, options[0])
                else -> {
                    versions = options
                    versionIndex = 0
                    mode = Mode.VERSIONS
                    bindAll()
                }
            }
        }
    }

    /**
     * Rebuilds a SeriesDialogState at the EPISODES stage with this season, episode and version
     * selected, and hands it to the series playback section with the chosen version.
     */
    private fun playEpisode(
        episode: SeriesEpisode, options: List<SeriesQualityOption>, option: SeriesQualityOption
    ) {
        val item = series ?: return
        val theSeason = season ?: return
        val state = SeriesDialogState(item.id, seasons, mutableMapOf(), mutableMapOf(),
            directEpisodes = directEpisodes, singleFile = singleFile)
        state.stage = SeriesBrowseStage.EPISODES
        state.selectedSeasonId = theSeason.id
        state.selectedSeasonTitle = theSeason.title
        state.episodes = episodes
        state.selectedEpisodeId = episode.id
        state.selectedEpisodeTitle = episode.title
        state.qualities = options
        state.selectedQualityId = option.id
        host.seriesBrowseSection.playSeriesEpisode(item, state, option)
    }

    // ---------------- Навигация ----------------

    private fun moveIn(step: Int) {
        // Moves the cursor of the current level. In LIST it may step one past the last loaded
        // title while more pages exist, requests pages when within one page of the end, then
        // clamps back. Example: 40 loaded, index 39, step 1 gives 40, ensureLoaded(40 +
        // rowsPerPage), then index returns to 39 until the page arrives.
        when (mode) {
            Mode.LIST -> {
                if (films.isEmpty()) return
                val max = if (exhausted) films.size - 1 else films.size
                index = (index + step).coerceIn(0, max.coerceAtLeast(0))
                if (index >= films.size - rowsPerPage) ensureLoaded(index + rowsPerPage)
                index = index.coerceAtMost(films.size - 1)
            }
            Mode.SEASONS -> if (seasons.isNotEmpty()) seasonIndex = (seasonIndex + step).coerceIn(0, seasons.size - 1)
            Mode.EPISODES -> if (episodes.isNotEmpty()) episodeIndex = (episodeIndex + step).coerceIn(0, episodes.size - 1)
            Mode.VERSIONS -> if (versions.isNotEmpty()) versionIndex = (versionIndex + step).coerceIn(0, versions.size - 1)
            // Card actions wrap: floorMod(-1, 2) is 1.
            Mode.FILM -> if (filmActionList.isNotEmpty()) filmAction = Math.floorMod(filmAction + step, filmActionList.size)
        }
        bindAll()
    }

    /**
     * Off the list a page turn is a cursor move of one page, clamped by moveIn. On the list the
     * cursor jumps to the first row of the neighbouring page: with 10 rows per page, index 23 and
     * direction 1 give 30, clamped to the last loaded title; from the first page, direction -1
     * stays on page 0.
     */
    private fun turnPage(direction: Int) {
        if (mode != Mode.LIST) {
            moveIn(direction * rowsPerPage)
            return
        }
        if (films.isEmpty()) return
        val target = (index / rowsPerPage + direction).coerceAtLeast(0) * rowsPerPage
        // Подгружаем страницу, на которую переходим.
        ensureLoaded(target + rowsPerPage)
        index = target.coerceAtMost(films.size - 1)
        bindAll()
    }

    /**
     * Enter on the list opens the options menu; on other levels it opens the selected item or runs
     * the selected card action.
     */
    private fun ok() {
        when (mode) {
            Mode.LIST -> openFilmOptions()
            Mode.SEASONS -> openSeason(seasonIndex)
            Mode.EPISODES -> openEpisode(episodeIndex)
            Mode.VERSIONS -> {
                val option = versions.getOrNull(versionIndex) ?: return
                // The chosen version plays with the episode under episodeIndex.
                episodes.getOrNull(episodeIndex)?.let { playEpisode(it, versions, option) }
            }
            Mode.FILM -> filmActionList.getOrNull(filmAction)?.second?.invoke()
        }
    }

    /** Открывает фильм из результатов поиска; "назад" вернёт к ним. */
    fun openFromSearch(item: MovieItem) {
        // Cancels any pending open so openFilm's busy check doesn't reject this one, and resets
        // the ladder before marking fromSearch.
        busy?.cancel(); busy = null; busyText = null
        leaveToList()
        fromSearch = true
        AppLogging.i("EvneNix", "retro_search_film id=${item.id} client=${host.currentClient != null}")
        openFilm(playNow = false, chosen = item)
    }

    private fun back() {
        // Goes up one level. busy is cancelled first so a pending open cannot redraw over the
        // level being left.
        AppLogging.i("EvneNix", "retro_vod_back mode=$mode fromSearch=$fromSearch")
        busy?.cancel(); busyText = null
        // Шаг назад, после которого лестница сериала/фильма заканчивается в списке.
        val reachedLevelTop = when (mode) {
            Mode.SEASONS -> true
            Mode.EPISODES -> seasons.size <= 1
            Mode.FILM -> filmBackTo == Mode.LIST
            else -> false
        }
        // A title opened from search returns to the search results: ladder cleared, then
        // host.searchResultsReturn is cleared before being called, so it runs once.
        if (fromSearch && reachedLevelTop) {
            fromSearch = false
            leaveToList()
            bindAll()
            host.searchResultsReturn?.let { host.searchResultsReturn = null; it() }
            return
        }
        when (mode) {
            // Из списка результатов поиска -- к жанру до поиска, иначе на главную.
            Mode.LIST -> {
                val previous = beforeSearch
                // From a search results list back selects the genre shown before the search; with
                // none, or from an ordinary list, it goes to the home screen.
                if (isSearch(categoryId) && previous != null) {
                    host.movieBrowseSection.selectMovieCategory(previous, false)
                    refresh()
                } else {
                    host.navigationSection.selectNavDestination(NavDestination.HOME)
                }
                return
            }
            Mode.SEASONS -> mode = Mode.LIST
            // У сериала с одним сезоном экрана сезонов нет.
            Mode.EPISODES -> mode = if (seasons.size > 1) Mode.SEASONS else Mode.LIST
            // A single-file series has no episode list, so back from its versions reopens its card
            // with LIST as the return level.
            Mode.VERSIONS -> mode = if (singleFile) {
                series?.let { film = it; filmBackTo = Mode.LIST }
                Mode.FILM
            } else Mode.EPISODES
            Mode.FILM -> mode = filmBackTo
        }
        // Returning to the list drops the ladder state.
        if (mode == Mode.LIST) leaveToList()
        hint.text = host.getString(
            if (mode == Mode.LIST) R.string.retro_vod_hint else R.string.retro_film_hint
        )
        bindAll()
    }

    /**
     * Clears series, seasons, episodes, versions and singleFile; films, index, fromSearch and the
     * jobs are left untouched.
     */
    private fun leaveToList() {
        if (mode != Mode.LIST) AppLogging.i("EvneNix", "retro_vod_leave_to_list from=$mode")
        mode = Mode.LIST
        series = null
        seasons = emptyList(); episodes = emptyList(); versions = emptyList(); season = null
        singleFile = false
        hint.text = host.getString(R.string.retro_vod_hint)
    }

    /** Карточка фильма закрылась: страница снова на виду. */
    fun watchDetail(): Boolean {
        // Returns true exactly once after the host leaves movie detail mode: the page is shown
        // again, raised, focused and redrawn.
        if (detailOpen && !host.isMovieDetailMode) {
            detailOpen = false
            visibility = View.VISIBLE
            bringToFront()
            requestFocus()
            bindAll()
            return true
        }
        return false
    }

    /**
     * Does nothing while the detail is open or the page is hidden; otherwise ticks the clock and
     * refreshes only when the wanted category or sort key differs from what is loaded.
     */
    fun poll() {
        if (watchDetail()) return
        if (detailOpen || !isShown) return
        tickClock()
        val wanted = wantedCategory()?.id.orEmpty()
        if (wanted != categoryId || host.movieSortMode.serverSortBy != sortKey) refresh()
    }

    // ---------------- Клавиши и меню ----------------

    fun handleKey(event: KeyEvent): Boolean {
        // Returning false while the detail is open leaves the key to other handlers; an open
        // options menu gets keys before the page.
        if (detailOpen) return false
        val code = event.keyCode
        if (optionsOpen) return handleOptionsKey(code)
        return when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> { moveIn(-1); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { moveIn(1); true }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Only the first press acts, so holding the key doesn't reopen. On ladder levels
                // right shows the series' card, with the current level as its return mode.
                if (event.repeatCount == 0) when (mode) {
                    Mode.LIST -> openFilm()
                    Mode.SEASONS, Mode.EPISODES, Mode.VERSIONS ->
                        series?.let { showFilm(it, mode) }
                    Mode.FILM -> Unit
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> { back(); true }

            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { turnPage(-1); true }
            KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { turnPage(1); true }

            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER ->
                { if (event.repeatCount == 0) ok(); true }

            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_INFO ->
                // Контекстное меню только у списка фильмов.
                { if (event.repeatCount == 0 && mode == Mode.LIST) openFilmOptions(); true }

            KeyEvent.KEYCODE_BACK -> { back(); true }

            else -> false
        }
    }

    /**
     * The first entry plays a non-series title directly and opens anything else; the favourite
     * entry exists only with a selected title and mapNotNull drops its null. Sort entries change
     * host.movieSortMode, and refresh then reloads because the sort key differs.
     */
    private fun openFilmOptions() {
        val film = films.getOrNull(index)
        val favourite = film != null && isFavourite(film)
        openOptions(host.getString(R.string.retro_options), listOf(
            if (film != null && !film.isSeries) ("▶  " + host.getString(R.string.retro_play)) to { openFilm(playNow = true) }
            else host.getString(R.string.retro_open) to { openFilm() },
            film?.let {
                ((if (favourite) "★  " else "☆  ") +
                        host.getString(if (favourite) R.string.retro_fav_remove else R.string.retro_fav_add)) to {
                    host.selectedMovie = it
                    runCatching { host.movieCatalogSection.toggleFavoriteForSelectedMovie() }
                    // Toggling can shrink a local favourites list, so the cursor is clamped to the
                    // new size.
                    refresh()
                    index = index.coerceIn(0, (films.size - 1).coerceAtLeast(0))
                    bindAll()
                }
            },
            host.getString(R.string.retro_search) to {
                host.movieSearchSection.promptMovieSearch()
            },
            host.getString(R.string.retro_sort_newest) to { host.movieSortMode = MovieSortMode.DEFAULT; refresh() },
            host.getString(R.string.retro_sort_az) to { host.movieSortMode = MovieSortMode.TITLE_ASC; refresh() },
            host.getString(R.string.retro_sort_rating) to { host.movieSortMode = MovieSortMode.TOP_RATED; refresh() }
        ).mapNotNull { it })
    }

    /**
     * Leaving the page forgets the search origin, drops a pending poster load and closes the
     * options menu.
     */
    fun stop() {
        fromSearch = false
        handler.removeCallbacks(loadPoster)
        closeOptions()
    }

    private companion object {
        /** Сколько ждать, пока выбранная категория доедет до host. */
        const val LIST_ASK_MAX_MS = 15_000L
        /**
         * Delay before loading a poster after the selection changes; each change restarts it, so
         * fast scrolling loads only where it stops.
         */
        const val POSTER_DELAY_MS = 150L
    }
}
