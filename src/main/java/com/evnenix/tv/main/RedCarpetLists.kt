package com.evnenix.tv.main

import androidx.lifecycle.lifecycleScope
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.LiveChannel
import com.evnenix.tv.model.MovieCategory
import com.evnenix.tv.model.MovieItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home rows and hero slides for the red carpet screen. Rows are built from cached catalogue
 * data and from the lists gathered by one background scan of the portal's categories ([fetch]).
 */
class RedCarpetLists(
    private val host: MainActivity,
    private val onChanged: () -> Unit
) {
    sealed class Item {
        class Film(val film: MovieItem, val history: Boolean = false) : Item()
        class Channel(val channel: LiveChannel) : Item()
    }

    class Row(val key: String, val title: String, val items: List<Item>, val channels: Boolean)

    /** Films gathered by [fetch], keyed by slot. */
    val fetched = HashMap<String, List<MovieItem>>()

    /** The title of the category behind each slot key. */
    private val fetchedTitle = HashMap<String, String>()
    /**
     * Empty until the first scan starts.
     */
    private var fetchedFor = ""
    private var fetchJob: Job? = null

    /** The label shown on each hero slide, keyed by film id. */
    private val slideKicker = HashMap<String, String>()

    /** The label of the list a hero slide came from; "newly added" when it has none. */
    fun kickerOf(film: MovieItem): String =
        slideKicker[film.id]?.takeIf { it.isNotBlank() } ?: resourceText(R.string.retro_card_newly_added)

    /** The rows in display order; rows with nothing to show are left out. */
    fun rows(): List<Row> {
        val list = mutableListOf<Row>()
        // Any failure reading history gives an empty row instead of an exception.
        val history = runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal() }.getOrDefault(emptyList()).take(ROW_MAX)
        if (history.isNotEmpty()) {
            list += Row("continue", resourceText(R.string.retro_continue_watching),
                history.map { Item.Film(it, history = true) }, channels = false)
        }
        val channels = runCatching { host.liveSection.historyChannelsForCurrentPortal() }.getOrDefault(emptyList()).take(ROW_MAX)
        if (channels.isNotEmpty()) {
            list += Row("channels", resourceText(R.string.classic_home_recent_tv),
                channels.map { Item.Channel(it) }, channels = true)
        }
        // The film rows share one seen-set, so a title already in the hero or in an earlier
        // row is not repeated further down.
        val fromCatalog = host.movieCacheByCategory["all"].orEmpty()
        // Calling slides() here also clears and refills slideKicker, so each rows() call rebuilds
        // the hero labels as well. Seeding the set with the hero titles keeps them out of every
        // film row.
        val seen = HashSet(slides().map { nameOf(it).lowercase() })

        // Falls back to non-series catalogue titles, or the whole catalogue when every title is a
        // series.
        val latest = mixedLatest() ?: fromCatalog.filterNot(MovieItem::isSeries).ifEmpty { fromCatalog }
        val latestRow = freshRows(seen, latest.take(40)).take(ROW_MAX)
        if (latestRow.isNotEmpty()) {
            list += Row("latest", resourceText(R.string.classic_tv_latest),
                latestRow.map { Item.Film(it) }, channels = false)
        }
        // Top 10: recent titles with posters from the popular list and the interleaved language
        // lists; the row is shown only with at least TOP10_MIN titles.
        val languageLists = LANGUAGES.flatMap { listOf(fetched[it].orEmpty(), fetched["$it$SERIES_SLOT"].orEmpty()) }
        // Index-major interleave: hindi[0], hindi_series[0], english[0], ... then every list's
        // item 1, and so on.
        val languageMix = (0 until (languageLists.maxOfOrNull { it.size } ?: 0)).flatMap { index ->
            languageLists.mapNotNull { it.getOrNull(index) }
        }
        val recentPosters = (fetched[KEY_POPULAR].orEmpty() + languageMix)
            .filter { it.posterUrl.isNotBlank() && isRecent(it) }
            .distinctBy { nameOf(it).lowercase() }
            .filterNot { nameOf(it).lowercase() in seen }
        val top10 = freshRows(seen, recentPosters.take(10))
        // The row is left out with fewer than TOP10_MIN (3) titles.
        if (top10.size >= TOP10_MIN) {
            list += Row(TOP10, resourceText(R.string.classic_tv_top10_sub),
                top10.map { Item.Film(it) }, channels = false)
        }

        val shows = showsMix(seen) ?: (fetched[KEY_SHOWS].orEmpty().ifEmpty { fromCatalog.filter { it.isSeries } })
        val showsRow = freshRows(seen, shows).take(SHOWS_COUNT)
        if (showsRow.isNotEmpty()) {
            list += Row("shows", resourceText(R.string.classic_tv_shows),
                showsRow.map { Item.Film(it) }, channels = false)
        }
        // "Because you watched" is filled from the category of the most recent history entry.
        val seed = history.firstOrNull()
        val because = fetched[KEY_BECAUSE].orEmpty()
        if (seed != null && because.isNotEmpty()) {
            val becauseRow = freshRows(seen, because).take(ROW_MAX)
            if (becauseRow.isNotEmpty()) {
                list += Row("because", host.getString(R.string.classic_tv_because, nameOf(seed)),
                    becauseRow.map { Item.Film(it) }, channels = false)
            }
        }
        return list
    }

    /** Keeps only titles not shown above, remembering each kept one in [seen]. */
    private fun freshRows(seen: HashSet<String>, films: List<MovieItem>): List<MovieItem> =
        films.filter { seen.add(nameOf(it).lowercase()) }

    /**
     * A film is recent when the latest year in its year field is this year or last year; without
     * such a year, when it was added within the last 366 days.
     */
    private fun isRecent(film: MovieItem): Boolean {
        val now = Calendar.getInstance()
        // Takes the largest 19xx or 20xx year found anywhere in the field, e.g. "2019-2023" gives
        // 2023.
        val licensed = Regex("(19|20)\\d{2}").findAll(film.year)
            .mapNotNull { it.value.toIntOrNull() }.maxOrNull()
        // A year in the field decides on its own; the added date is read only when there is none.
        if (licensed != null) return licensed >= now.get(Calendar.YEAR) - 1
        val added = runCatching {
            // take(10) keeps just the date part of values like "yyyy-MM-dd HH:mm:ss". An
            // unparsable date counts as not recent.
            SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(film.added.trim().take(10))
        }.getOrNull() ?: return false
        // 366 days is 31,622,400,000 ms, measured from the device clock.
        return now.timeInMillis - added.time <= 366L * 86_400_000L
    }

    /**
     * Interleaves the Hindi, English and dubbed film lists, then shuffles each group of
     * [LATEST_GROUP] with a seed that changes once a day. Null when none of them was fetched.
     */
    private fun mixedLatest(): List<MovieItem>? {
        val lists = listOf(KEY_HINDI, KEY_ENGLISH, KEY_DUBBED)
            .map { (fetched[it].orEmpty()).filterNot { film -> film.isSeries }.take(LATEST_PER_LIST) }
        if (lists.all { it.isEmpty() }) return null
        val size = lists.maxOf { it.size }
        val mixed = ArrayList<MovieItem>()
        val seen = HashSet<String>()
        for (index in 0 until size) {
            for (list in lists) {
                val film = list.getOrNull(index) ?: continue
                if (seen.add(nameOf(film).lowercase())) mixed += film
            }
        }
        // The seed is whole days since the epoch in UTC, so the order is the same all day and
        // changes at UTC midnight.
        val random = Random(System.currentTimeMillis() / 86_400_000L)
        // Films move only within their group of LATEST_GROUP, so the Hindi/English/dubbed
        // interleaving still holds across groups.
        return mixed.chunked(LATEST_GROUP).flatMap { it.shuffled(random) }
    }

    /**
     * Interleaves each language's series and TV-show lists, then takes titles language by
     * language in [SHOWS_TURNS] order and shuffles each turn with a daily seed. Null when no
     * language has anything left after [skip].
     */
    private fun showsMix(skip: Set<String>): List<MovieItem>? {
        val byLang = LinkedHashMap<String, List<MovieItem>>()
        for (lang in LANGUAGES) {
            val series = (fetched["$lang$SERIES_SLOT"]).orEmpty().take(SHOWS_PER_LIST)
            val shows = (fetched["$lang$SHOWS_SLOT"]).orEmpty().take(SHOWS_PER_LIST)
            val mixed = ArrayList<MovieItem>()
            for (index in 0 until maxOf(series.size, shows.size)) {
                series.getOrNull(index)?.let(mixed::add)
                shows.getOrNull(index)?.let(mixed::add)
            }
            byLang[lang] = mixed.filterNot { nameOf(it).lowercase() in skip }
        }
        if (byLang.values.all { it.isEmpty() }) return null
        val out = ArrayList<MovieItem>()
        val taken = HashMap<String, Int>()
        val seen = HashSet<String>()
        // Each pass gives every SHOWS_TURNS slot one pick. The loop ends at SHOWS_COUNT or after a
        // pass that added nothing, which means every language ran out.
        while (out.size < SHOWS_COUNT) {
            var added = false
            for (slot in SHOWS_TURNS) {
                if (out.size >= SHOWS_COUNT) break
                // The slot's own language first, then any language with shows left.
                val item = takeShow(byLang, taken, seen, slot) ?: LANGUAGES.firstNotNullOfOrNull { takeShow(byLang, taken, seen, it) }
                if (item != null) { out += item; added = true }
            }
            if (!added) break
        }
        // The +7 gives the shows row a different sequence from the latest row on the same day.
        val random = Random(System.currentTimeMillis() / 86_400_000L + 7L)
        // Chunks of SHOWS_TURNS.size, five items, roughly match one pass of turns, so shuffling
        // keeps the language spread per pass.
        return out.chunked(SHOWS_TURNS.size)
            .flatMap { it.shuffled(random) }
    }

    /**
     * taken holds a per-language read position. Duplicates skipped on the way are consumed and
     * never looked at again.
     */
    private fun takeShow(byLang: Map<String, List<MovieItem>>, taken: HashMap<String, Int>, seen: HashSet<String>, lang: String): MovieItem? {
        val list = byLang[lang].orEmpty()
        var index = taken[lang] ?: 0
        while (index < list.size) {
            val film = list[index++]
            if (seen.add(nameOf(film).lowercase())) { taken[lang] = index; return film }
        }
        // Stores the end position so an exhausted language returns null at once on later turns.
        taken[lang] = index
        return null
    }

    /**
     * The hero's slides: the language lists taken in turn when any was fetched; otherwise the
     * newly added catalogue, the popular list and the shows list interleaved, one title each.
     */
    fun slides(): List<MovieItem> {
        languageSlides()?.let { return it }
        val catalog = host.movieCacheByCategory["all"].orEmpty()
        val popular = fetched[KEY_POPULAR].orEmpty()
        val shows = fetched[KEY_SHOWS].orEmpty().ifEmpty { catalog.filter { it.isSeries } }
        return interleaveSlides(
            resourceText(R.string.retro_card_newly_added) to catalog,
            resourceText(R.string.classic_tv_popular) to popular,
            resourceText(R.string.classic_tv_shows) to shows
        )
    }

    /**
     * Up to [HERO_FILMS] slides taken one per language in turn, each language interleaving its
     * films and series, each slide labelled with its category's title. Null when nothing was fetched.
     */
    private fun languageSlides(): List<MovieItem>? {
        val byLang = LANGUAGES.map { language ->
            val films = (fetched[language]).orEmpty().filter { it.posterUrl.isNotBlank() }
            val series = (fetched["$language$SERIES_SLOT"]).orEmpty().filter { it.posterUrl.isNotBlank() }
            val slots = ArrayList<Pair<MovieItem, String>>()
            for (index in 0 until maxOf(films.size, series.size)) {
                films.getOrNull(index)?.let { slots += it to (fetchedTitle[language].orEmpty()) }
                series.getOrNull(index)?.let { slots += it to (fetchedTitle["$language$SERIES_SLOT"].orEmpty()) }
            }
            slots
        }
        if (byLang.all { it.isEmpty() }) return null
        val selected = ArrayList<MovieItem>()
        val seen = HashSet<String>()
        val cursor = IntArray(byLang.size)
        // Cleared first so labels from an earlier build don't remain. Films without a label fall
        // back to "newly added" in kickerOf.
        slideKicker.clear()
        var progressed = true
        // progressed stays false once every language's slots are used up, which ends the loop
        // below HERO_FILMS.
        while (selected.size < HERO_FILMS && progressed) {
            progressed = false
            byLang.forEachIndexed { index, slots ->
                if (selected.size >= HERO_FILMS) return@forEachIndexed
                while (cursor[index] < slots.size) {
                    val (film, label) = slots[cursor[index]++]
                    if (seen.add(nameOf(film).lowercase())) {
                        selected += film
                        slideKicker[film.id] = label
                        progressed = true
                        // Acts as a continue: each language gives at most one slide per pass of
                        // the while loop.
                        return@forEachIndexed
                    }
                }
            }
        }
        return selected
    }

    private fun interleaveSlides(vararg groups: Pair<String, List<MovieItem>>): List<MovieItem> {
        val catalog = groups.map { (label, films) ->
            label to films.filter { it.posterUrl.isNotBlank() }
        }.filter { it.second.isNotEmpty() }
        val out = ArrayList<MovieItem>()
        val seen = HashSet<String>()
        slideKicker.clear()
        // At most six rounds. Round i looks from position i onward and takes the first unseen
        // title of each group.
        for (index in 0 until 6) {
            if (out.size >= HERO_FILMS) break
            catalog.forEach { (label, films) ->
                if (out.size < HERO_FILMS) {
                    films.drop(index).firstOrNull { seen.add(nameOf(it).lowercase()) }?.let {
                        out += it
                        slideKicker[it.id] = label
                    }
                }
            }
        }
        if (out.isNotEmpty()) return out
        // Last resort: the watch history.
        val fallback = runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal() }.getOrDefault(emptyList())
        // These slides get no label, so kickerOf shows "newly added" for them.
        return fallback.filter { it.posterUrl.isNotBlank() }.distinctBy { nameOf(it) }.take(HERO_FILMS)
    }

    fun fetch() {
        val config = host.currentPortalConfig
        // A new portal, history seed or category count starts a fresh scan.
        val seed = runCatching { host.movieCatalogSection.movieHistoryForCurrentPortal().firstOrNull() }.getOrNull()
        // Joins base URL, the seed's category id and the category count, e.g. "base|42|18". With
        // no history the middle part reads "null".
        val portalKey = "${config?.baseUrl.orEmpty()}|${seed?.categoryId}|${host.movieCategories.size}"
        // The key is recorded only after the client and categories are present, so a call made
        // before they are ready is not counted and a later call can still scan.
        if (portalKey == fetchedFor) return
        // While a scan runs, a changed key is ignored. fetchedFor still holds the old key, so the
        // next call after the job ends starts a new scan.
        if (fetchJob?.isActive == true) return
        val client = host.currentClient ?: return
        if (host.movieCategories.isEmpty()) return
        fetchedFor = portalKey
        fetched.clear()
        fetchedTitle.clear()
        // Pick one category per slot from the flattened, unprotected category tree.
        val flat = host.movieCategories.flatMap { if (it.isGroup) it.children else listOf(it) }
            .filter { !it.id.startsWith("__") && it.id != "all" && !ParentalControl.isMovieCategoryProtected(it) }
        val showCategory = flat.firstOrNull { category -> SHOW_WORDS.any { category.title.contains(it, ignoreCase = true) } }
        // The category of the most recently watched film.
        val becauseCategory = seed?.categoryId?.takeIf(String::isNotBlank)?.let { id -> flat.firstOrNull { it.id == id } }
        val slots = LinkedHashMap<String, MovieCategory?>()
        for (language in LANGUAGES) {
            slots[language] = moviesOf(flat, language.uppercase(), dubbed = false)
            slots["$language$SERIES_SLOT"] = seriesOf(flat, language.uppercase())
            val seriesId = slots["$language$SERIES_SLOT"]?.id
            // Excludes the category already chosen as the series slot, so the two slots never load
            // the same list.
            slots["$language$SHOWS_SLOT"] = flat.firstOrNull {
                it.title.contains(language, ignoreCase = true) &&
                    !it.title.contains("DUB", ignoreCase = true) &&
                    it.title.contains("TV SHOW", ignoreCase = true) &&
                    it.id != seriesId
            }
        }
        // Dubbed films are taken from HINDI categories whose title also contains DUB.
        slots[KEY_DUBBED] = moviesOf(flat, "HINDI", dubbed = true)
        slots.forEach { (key, category) -> category?.let { fetchedTitle[key] = it.title } }
        // Popular reads the top-level "all" category, which the flattened list above leaves out.
        val popularAll = host.movieCategories.firstOrNull { it.id == "all" }
        fetchJob = host.lifecycleScope.launch {
            try {
                delay(FETCH_DELAY_MS)
                val jobs = slots.entries.map { it.key to it.value } + listOf(KEY_SHOWS to showCategory, KEY_BECAUSE to becauseCategory, KEY_POPULAR to popularAll)
                // One sequential request per slot.
                for ((key, category) in jobs) {
                    val id = category?.id ?: continue
                    // Language slots use the default order. Shows and "because" follow the user's
                    // current sort mode.
                    val sort = when (key) {
                        KEY_POPULAR -> MovieSortMode.TOP_RATED.serverSortBy
                        in slots.keys -> MovieSortMode.DEFAULT.serverSortBy
                        else -> host.movieSortMode.serverSortBy
                    }
                    // Before each request, wait for the live category fetch and the portal's rate limit.
                    while (host.liveSection.liveCategoryFetching) delay(500)
                    val wait = client.portalRateLimitRemainingMs()
                    if (wait > 0L) delay(wait)
                    var result = withContext(Dispatchers.IO) {
                        // A failed request yields null: the slot stays without a list and the
                        // scan moves on.
                        runCatching { client.loadMoviesPage(id, 1, sort) }.getOrNull()
                    }
                    // The seed film itself is left out of its own "because you watched" list.
                    val collected = ArrayList(result?.movies.orEmpty().filterNot { key == KEY_BECAUSE && it.id == seed?.id })
                    // Popular, when it carries ratings, keeps reading pages until it holds ten
                    // recent films or has read POPULAR_PAGES pages.
                    var page = 2
                    // Extra pages are read only when some film carries a rating other than blank
                    // or "0". The loop stops at ten recent films or once page passes min(lastPage,
                    // POPULAR_PAGES). With lastPage 3 it reads at most pages 2 and 3. A failed
                    // page sets result to null, which also ends the loop.
                    while (key == KEY_POPULAR && result != null && collected.any { it.rating.isNotBlank() && it.rating != "0" }) {
                        val recent = collected.count { isRecent(it) }
                        if (recent >= 10 || page > minOf(result.lastPage, POPULAR_PAGES)) break
                        val popularWait = client.portalRateLimitRemainingMs()
                        if (popularWait > 0L) delay(popularWait)
                        result = withContext(Dispatchers.IO) {
                            runCatching { client.loadMoviesPage(id, page, sort) }.getOrNull()
                        }
                        collected += result?.movies.orEmpty()
                        page++
                    }
                    // An empty result leaves this key without a list.
                    if (collected.isNotEmpty()) fetched[key] = collected
                    if (result != null) onChanged() // rows appear as they arrive
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine can stop. The general catch below
                // would otherwise swallow it.
                throw error
            } catch (error: Exception) {
                // Any other exception ends the whole scan. Slots stored before it keep their
                // lists.
                AppLogging.w("EvneNix", "red_carpet_phone_fetch_failed ${error.javaClass.simpleName}: ${error.message}")
            }
        }
    }

    /** The film category for [name]: matching the dubbed flag, without show or skip words;
     * a LATEST category first, then a MOVIE one, then any. */
    private fun moviesOf(flat: List<MovieCategory>, name: String, dubbed: Boolean): MovieCategory? =
        flat.filter { category ->
            category.title.contains(name, ignoreCase = true) &&
                category.title.contains("DUB", ignoreCase = true) == dubbed &&
                SHOW_WORDS.none { category.title.contains(it, ignoreCase = true) } &&
                SKIP_WORDS.none { category.title.contains(it, ignoreCase = true) }
        }.let { options ->
            options.firstOrNull { it.title.contains("LATEST", ignoreCase = true) }
                ?: options.firstOrNull { it.title.contains("MOVIE", ignoreCase = true) }
                ?: options.firstOrNull()
        }

    private fun seriesOf(flat: List<MovieCategory>, name: String): MovieCategory? =
        flat.filter { category ->
            category.title.contains(name, ignoreCase = true) &&
                !category.title.contains("DUB", ignoreCase = true) &&
                SHOW_WORDS.any { category.title.contains(it, ignoreCase = true) }
        }.let { options ->
            options.firstOrNull { it.title.contains("WEB SERIES", ignoreCase = true) }
                ?: options.firstOrNull { it.title.contains("SERIES", ignoreCase = true) }
                ?: options.firstOrNull()
        }

    private fun resourceText(resId: Int) = host.getString(resId)

    companion object {
        // Episodes use their series title, so all episodes of a series count as one title when
        // removing duplicates.
        fun nameOf(film: MovieItem): String =
            if (film.isSeriesEpisode && film.seriesParentTitle.isNotBlank()) film.seriesParentTitle else film.title

        /** Release year when it is a plausible four-digit year; otherwise the date the film was added. */
        fun metaFor(film: MovieItem): String? {
            // A 4-digit year other than "0000" wins, e.g. "2019-05-01" gives "2019".
            film.year.trim().take(4).takeIf { it.length == 4 && it.all(Char::isDigit) && it != "0000" }?.let { return it }
            val date = runCatching {
                SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(film.added.trim().take(10))
            }.getOrNull() ?: return null
            // Day, short month and year in the device locale.
            return SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date)
        }

        // resumeSeconds / durationSeconds limited to 0..1, e.g. 1800 of 3600 gives 0.5. Zero
        // values give 0 rather than dividing by zero.
        fun progressOf(film: MovieItem): Float =
            if (film.durationSeconds > 0 && film.resumeSeconds > 0) (film.resumeSeconds.toFloat() / film.durationSeconds).coerceIn(0f, 1f) else 0f

        private val LANGUAGES = listOf("hindi", "english", "punjabi")
        private const val SERIES_SLOT = "_series"
        private const val SHOWS_SLOT = "_shows"
        private const val KEY_HINDI = "hindi"
        private const val KEY_DUBBED = "dubbed"; private const val KEY_ENGLISH = "english"
        private const val KEY_POPULAR = "popular"; private const val KEY_BECAUSE = "because"; private const val KEY_SHOWS = "shows"
        const val TOP10 = "top10" // the only row with a minimum size
        private const val TOP10_MIN = 3
        private const val ROW_MAX = 30
        private const val SHOWS_COUNT = 26
        // Hindi and English get two of every five turns, Punjabi one.
        private val SHOWS_TURNS = listOf("hindi", "english", "punjabi", "hindi", "english")
        private const val HERO_FILMS = 10
        private const val LATEST_PER_LIST = 10
        private const val SHOWS_PER_LIST = 25
        private const val FETCH_DELAY_MS = 2500L
        private const val POPULAR_PAGES = 6
        private const val LATEST_GROUP = 6
        private val SHOW_WORDS = listOf("TV SHOW", "SERIES", "SERIAL", "SHOWS", "DRAMA")
        // Matched as case-insensitive substrings of the category title.
        private val SKIP_WORDS = listOf("KIDS", "CAM", "RELIGIOUS", "SHORT", "COMEDY", "4K", "SUBTITLE", "COLLECTION")
    }
}
