/*
 * Adds offline downloads to the main screen: a Downloads entry in the navigation rail, a downloads
 * list screen, a download button over the film preview and one on the film or series detail card,
 * plus single-episode and whole-season downloads from the series browser. A start request checks
 * for an existing record through handleExisting, asks for confirmation, resolves a stream URL in a
 * coroutine while the id sits in resolving, and then hands the URL to enqueue and DownloadStarter.
 * As a DownloadManager.Listener, the class reacts to every state change by calling refreshAll,
 * which updates the rail button, the list and the three button kinds from the manager's current
 * records. A self-reposting ticker refreshes progress every 500 ms while any download is queued,
 * downloading or restarting. A season is downloaded one episode at a time: seasonQueue holds the
 * remaining episodes, and pumpSeasonQueue starts the next one only when nothing is resolving or
 * active.
 */
package com.evnenix.tv.main

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.PlayerActivityBase
import com.evnenix.tv.R
import com.evnenix.tv.download.DownloadMeta
import com.evnenix.tv.download.DownloadStarter
import com.evnenix.tv.download.VideoDownloads
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesEpisode
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.resolveThemeDrawable
import com.evnenix.tv.ui.DownloadRow
import com.evnenix.tv.ui.DownloadRowAdapter
import com.evnenix.tv.ui.EpisodeDownloadLook
import com.evnenix.tv.ui.EpisodeDownloadState
import com.evnenix.tv.ui.SeriesBrowserRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The views, the movie fields and the queue live as long as this object, so each view is built
 * once and then only updated. The listener is registered once, through ensureListener.
 */
internal class DownloadsSection(internal val host: MainActivity) : DownloadManager.Listener {
    /**
     * The preview* fields belong to the round button over the film preview. They stay null until
     * installPreviewButton runs.
     */
    private var previewButton: FrameLayout? = null
    private var previewRing: ProgressBar? = null
    private var previewIcon: ImageView? = null
    private var previewMovie: MovieItem? = null
    /**
     * The preview button is shown only while this is true, even when previewMovie is eligible for
     * download.
     */
    private var previewControlsShown: Boolean = true

    /**
     * The detail* fields belong to the card button. They are built lazily by refreshDetailButton
     * on its first call after the binding exists.
     */
    private var detailButton: FrameLayout? = null
    private var detailRing: ProgressBar? = null
    private var detailIcon: ImageView? = null
    private var detailMovie: MovieItem? = null

    /**
     * Holds the download ids whose stream URL is still being resolved. handleExisting and
     * toggleMovie consult it to ignore repeated taps, pumpSeasonQueue waits while it is non-empty,
     * and the detail button shows an empty ring for ids in it.
     */
    internal val resolving = mutableSetOf<String>()

    var offlineLibraryActive: Boolean = false

    private var navButton: LinearLayout? = null
    private var listenerInstalled = false
    private var screen: LinearLayout? = null
    private var recycler: RecyclerView? = null
    private var adapter: DownloadRowAdapter? = null
    private var emptyText: TextView? = null
    private var countText: TextView? = null

    private companion object {
        const val NOTIFICATION_PERMISSION_REQUEST = 4712
        const val PROGRESS_TICK_MS = 500L
        const val PREVIEW_BUTTON_DP = 44
        const val DETAIL_BUTTON_DP = 56
    }

    /**
     * Refreshes every view, then posts itself again after PROGRESS_TICK_MS for as long as a
     * download is still active. Once nothing is queued, downloading or restarting, the chain stops
     * by itself.
     */
    private val progressTick: Runnable = object : Runnable {
        override fun run() {
            refreshAll()
            if (hasActiveDownloads()) host.uiHandler.postDelayed(this, PROGRESS_TICK_MS)
        }
    }

    /**
     * Any exception thrown while getting the manager or reading its downloads counts as "no active
     * downloads", so the ticker stops and the season queue waits instead of failing.
     */
    private fun hasActiveDownloads(): Boolean = runCatching {
        VideoDownloads.manager(host).currentDownloads.any {
            it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED ||
                it.state == Download.STATE_RESTARTING
        }
    }.getOrDefault(false)

    private fun ensureProgressTicker() {
        // Removing the pending tick first keeps exactly one chain alive, however often this is
        // called from listener events, show() or installNavButton.
        host.uiHandler.removeCallbacks(progressTick)
        if (hasActiveDownloads()) host.uiHandler.postDelayed(progressTick, PROGRESS_TICK_MS)
    }

    fun installNavButton() {
        // The rail lives in the binding, so nothing happens before the binding is ready. A later
        // call does the whole job.
        if (!host.isBindingInitialized) return
        ensureListener()
        // The button is built only once. Later calls skip to updating its visibility, resuming
        // pending downloads and restarting the ticker.
        if (navButton == null) {
            val rail = host.binding.navRailView
            val anchor = host.binding.navMoviesButton
            val button = LinearLayout(host).apply {
                id = R.id.navDownloadsButton
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                background = host.resolveThemeDrawable(R.attr.stbListItemBackground)
                setPadding(host.dpToPx(16), 0, host.dpToPx(16), 0)
                isFocusable = true
                isClickable = true
                stateListAnimator = null
            }
            val icon = ImageView(host).apply {
                setImageResource(R.drawable.ic_download)
                scaleType = ImageView.ScaleType.FIT_CENTER
                imageTintList = ColorStateList.valueOf(host.resolveThemeColor(R.attr.stbColorText))
                contentDescription = host.getString(R.string.nav_downloads)
            }
            button.addView(icon, LinearLayout.LayoutParams(host.dpToPx(22), host.dpToPx(22)))
            val label = TextView(host).apply {
                text = host.getString(R.string.nav_downloads)
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    host.resources.getDimension(R.dimen.nav_label_text_size),
                )
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(host.resolveThemeColor(R.attr.stbColorText))
                maxLines = 1
            }
            button.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = host.dpToPx(12)
            })
            button.setOnClickListener { host.navigationSection.selectNavDestination(NavDestination.DOWNLOADS) }
            // The new button copies the Movies button's layout params so the two match. If those
            // params are not LinearLayout params, a full-width 56dp row is used instead.
            val anchorParams = anchor.layoutParams as? LinearLayout.LayoutParams
            val params = anchorParams?.let { LinearLayout.LayoutParams(it) }
                ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dpToPx(56))
            // The button goes directly after the Movies button. If that anchor is not a child of
            // the rail, indexOfChild returns -1 and the button is appended at the end.
            val index = rail.indexOfChild(anchor).let { if (it >= 0) it + 1 else rail.childCount }
            rail.addView(button, index, params)
            navButton = button
            // The button joins host.navButtons only when that list already exists. Otherwise the
            // rail is set up later without it here.
            if (host.isNavButtonsInitialized) host.navButtons = host.navButtons + button
            host.navRailLayout.styleLateButton(button)
        }
        refreshNavVisibility()
        // Failures while resuming pending downloads are swallowed, so the button still appears.
        runCatching { VideoDownloads.resumePending(host) }
        ensureProgressTicker()
    }

    fun navButtonOrNull(): LinearLayout? = navButton

    private fun ensureListener() {
        // listenerInstalled becomes true only when addListener succeeds, so a manager that is
        // unavailable now is tried again on the next installNavButton call.
        if (listenerInstalled) return
        runCatching { VideoDownloads.manager(host).addListener(this) }
            .onSuccess { listenerInstalled = true }
            .onFailure { AppLogging.w("EvneNix", "downloads_manager_unavailable ${it.message}") }
    }

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?,
    ) {
        // Only a state change that carries an exception is logged. Every change still refreshes
        // the UI, reschedules the ticker and lets the season queue move on.
        if (finalException != null) {
            AppLogging.w(
                "EvneNix",
                "download_failed id=${download.request.id} ${finalException.message}",
            )
        }
        refreshAll()
        ensureProgressTicker()
        pumpSeasonQueue()
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        // A removal can empty the list, and refreshAll then hides the rail entry through
        // refreshNavVisibility.
        refreshAll()
    }

    /**
     * Any exception while reading the download list is reported as "no downloads".
     */
    fun hasDownloads(): Boolean = runCatching {
        VideoDownloads.downloads(host).isNotEmpty()
    }.getOrDefault(false)

    private fun portalUrl(): String = host.currentPortalConfig?.baseUrl.orEmpty()

    /**
     * Maps the manager's record for an id to a button look. No record means AVAILABLE, COMPLETED
     * means DONE at 100, and a record that VideoDownloads.isActive accepts means IN_PROGRESS with
     * its percent. Any other record, for example a failed one, also shows as AVAILABLE, and a tap
     * then reaches handleExisting.
     */
    private fun stateOf(id: String): EpisodeDownloadState {
        val download = VideoDownloads.download(host, id)
            ?: return EpisodeDownloadState(EpisodeDownloadLook.AVAILABLE)
        return when {
            download.state == Download.STATE_COMPLETED ->
                EpisodeDownloadState(EpisodeDownloadLook.DONE, 100)
            VideoDownloads.isActive(download) ->
                EpisodeDownloadState(
                    EpisodeDownloadLook.IN_PROGRESS,
                    VideoDownloads.percent(download),
                )
            else -> EpisodeDownloadState(EpisodeDownloadLook.AVAILABLE)
        }
    }

    /**
     * Movie ids are derived from the portal URL and the movie id, so the same film on another
     * portal is a separate download.
     */
    fun movieState(movie: MovieItem): EpisodeDownloadState =
        stateOf(DownloadMeta.movieId(portalUrl(), movie.id))

    // --- Series episodes in the inline browser ---

    private fun episodeOfRow(row: SeriesBrowserRow): Triple<MovieItem, Int, SeriesEpisode>? {
        // Returns null unless a movie is selected, the series dialog state belongs to that same
        // movie, the browser is showing episodes, and row.contentIndex falls inside
        // state.episodes. Row methods therefore do nothing on stale rows.
        val movie = host.selectedMovie ?: return null
        val state = host.getSeriesDialogState()?.takeIf { it.movieId == movie.id } ?: return null
        if (state.stage != SeriesBrowseStage.EPISODES) return null
        val episode = state.episodes.getOrNull(row.contentIndex) ?: return null
        val seasonId = host.seriesBrowseSection.resolveSelectedSeriesSeason(state).id
        return Triple(movie, seasonId, episode)
    }

    /**
     * Returns null for rows that episodeOfRow rejects. The browser adapter can use that to show no
     * download state.
     */
    fun episodeRowState(row: SeriesBrowserRow): EpisodeDownloadState? {
        val (movie, seasonId, episode) = episodeOfRow(row) ?: return null
        return stateOf(DownloadMeta.episodeId(portalUrl(), movie.id, seasonId, episode.id))
    }

    /**
     * confirmed is passed through, so a row action that already went through EpisodeOptions skips
     * the second confirmation dialog.
     */
    fun downloadEpisodeRow(row: SeriesBrowserRow, confirmed: Boolean = false) {
        val (movie, seasonId, episode) = episodeOfRow(row) ?: return
        downloadEpisode(movie, seasonId, episode, confirmed = confirmed)
    }

    fun showEpisodeOptions(row: SeriesBrowserRow, play: () -> Unit) {
        // A blank or missing episode title falls back to the numbered episode label built from
        // seriesIndex.
        val (movie, _, episode) = episodeOfRow(row) ?: return
        val title = episode.title?.takeIf { it.isNotBlank() }
            ?: host.getString(R.string.series_episode_number, episode.seriesIndex)
        EpisodeOptions.show(
            host, title, movie.title, onPlay = play,
            onDownload = { downloadEpisodeRow(row, confirmed = true) },
        )
    }

    fun downloadEpisode(
        movie: MovieItem,
        seasonId: Int,
        episode: SeriesEpisode,
        asFilm: Boolean = false,
        confirmed: Boolean = false,
    ) {
        // Without a connected portal client no URL can be resolved, so a forced status message is
        // shown and nothing is recorded.
        val client = host.currentClient ?: run {
            host.updateStatus(host.getString(R.string.status_connect_portal_first), force = true)
            return
        }
        val downloadId = DownloadMeta.episodeId(portalUrl(), movie.id, seasonId, episode.id)
        // Stops here when the id is already resolving or already has a manager record.
        // handleExisting has then opened, resumed or restarted that download instead.
        if (handleExisting(downloadId)) return
        // The first call only shows the confirmation dialog. Confirming calls this method again
        // with confirmed=true, and that second call runs handleExisting again before starting.
        if (!confirmed) {
            val label = if (asFilm) movie.title else episode.title?.takeIf { it.isNotBlank() }
                ?: host.getString(R.string.series_episode_number, episode.seriesIndex)
            confirmStart(label, episode = !asFilm) {
                downloadEpisode(movie, seasonId, episode, asFilm = asFilm, confirmed = true)
            }
            return
        }
        // With asFilm, a single-file series is stored like a film: the title and poster come from
        // the movie and the subtitle is its year. Otherwise the episode title is the title, the
        // series title is the subtitle, and the poster is the episode thumbnail with the series
        // poster as fallback.
        val meta = DownloadMeta(
            id = downloadId,
            title = (if (asFilm) movie.title else episode.title?.takeIf { it.isNotBlank() }
                ?: host.getString(R.string.series_episode_number, episode.seriesIndex)),
            subtitle = if (asFilm) movie.year else movie.title,
            posterUrl = if (asFilm) movie.posterUrl else episode.thumbnailUrl?.takeIf { it.isNotBlank() }
                ?: movie.posterUrl,
            portalUrl = portalUrl(),
            macAddress = host.currentPortalConfig?.macAddress.orEmpty(),
            movieId = movie.id,
            categoryId = movie.categoryId,
            isProtected = movie.isProtected,
            isEpisode = true,
            seriesTitle = movie.title,
            seasonId = seasonId,
            episodeId = episode.id,
            seriesIndex = episode.seriesIndex,
            fileId = episode.fileId,
            storageId = episode.storageId,
            episodeTitle = if (asFilm) movie.title else episode.title,
        )
        // The id joins resolving before the coroutine starts, so a second tap during resolution is
        // ignored by handleExisting and the buttons can show an empty ring.
        resolving += downloadId
        host.updateStatus(host.getString(R.string.downloads_resolving))
        refreshButtons()
        host.lifecycleScope.launch {
            var failed = false
            try {
                val url = client.resolveEpisodeStreamForPlayback(episode)
                enqueue(url, meta, client.playbackHeaders())
                // A blank URL was already reported by enqueue. No download record is created for
                // it, so it is counted as a failure for the season queue.
                failed = url.isBlank()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the lifecycle scope can cancel the coroutine. Only
                // other errors are reported as a failed download.
                throw error
            } catch (error: Exception) {
                failed = true
                AppLogging.e("EvneNix", "download_resolve_failed id=$downloadId", error)
                host.updateStatus(
                    host.getString(R.string.downloads_failed, error.message ?: meta.title),
                    force = true,
                )
            } finally {
                // The finally block runs on success, failure and cancellation, so the id never
                // stays stuck in resolving.
                resolving -= downloadId
                refreshButtons()
                // No download state change follows a failed resolve, so the season queue moves on here.
                if (failed) pumpSeasonQueue()
            }
        }
    }

    /**
     * One episode waiting in the season queue, with the season id it was listed under. That season
     * id is needed to rebuild the same download id.
     */
    internal class SeasonItem(
        val movie: MovieItem,
        val seasonId: Int,
        val episode: SeriesEpisode,
    )

    /**
     * Episodes of the confirmed season that have not started yet. It is cleared on each new season
     * confirmation and drained in order by pumpSeasonQueue.
     */
    internal val seasonQueue = ArrayDeque<SeasonItem>()

    /**
     * Builds the same id that downloadEpisode will use, so the pump can skip episodes that already
     * have a record.
     */
    internal fun queuedIdOf(item: SeasonItem): String =
        DownloadMeta.episodeId(portalUrl(), item.movie.id, item.seasonId, item.episode.id)

    /**
     * Needs a selected movie whose dialog state matches it, plus a connected client. Otherwise it
     * returns, with a status message only when the client is missing.
     */
    fun downloadSelectedSeason() {
        val movie = host.selectedMovie ?: return
        val state = host.getSeriesDialogState()?.takeIf { it.movieId == movie.id } ?: return
        val client = host.currentClient ?: run {
            host.updateStatus(host.getString(R.string.status_connect_portal_first), force = true)
            return
        }
        val localSeason = host.seriesBrowseSection.resolveSelectedSeriesSeason(state)
        host.lifecycleScope.launch {
            // The full episode list of the selected season is fetched on the IO dispatcher,
            // because the browser's own list may hold only part of it.
            val fetched = withContext(Dispatchers.IO) {
                runCatching { client.loadSeriesEpisodes(movie, localSeason.id) }.getOrNull()
            }
            // A fetch result is used only when it returns at least one episode. A thrown fetch
            // becomes null, and then the locally known season episodes are used instead.
            val full = fetched?.takeIf { it.isNotEmpty() }
            // Fallback order: a non-empty fetched list, then the preloaded episodes for this
            // season id, then the episodes the browser currently shows.
            val episodes = full ?: state.preloadedEpisodesBySeasonId[localSeason.id] ?: state.episodes
            if (episodes.isEmpty()) {
                host.updateStatus(host.getString(R.string.downloads_no_stream), force = true)
                return@launch
            }
            // Keeps only episodes with no manager record at all. Completed, failed or paused ones
            // are left out of the batch. For example, 8 episodes with 3 already recorded give a
            // count of 5 in the dialog: one starts now and 4 are queued.
            val todo = episodes.filter {
                VideoDownloads.download(host, DownloadMeta.episodeId(portalUrl(), movie.id, localSeason.id, it.id)) == null
            }
            // When every episode is already recorded, nothing is confirmed and the user is taken
            // to the Downloads screen.
            if (todo.isEmpty()) {
                Toast.makeText(host, R.string.downloads_season_all_queued, Toast.LENGTH_SHORT).show()
                host.navigationSection.selectNavDestination(NavDestination.DOWNLOADS)
                return@launch
            }
            confirmSeason(todo.size, localSeason.title) {
                // The first episode starts right away; the rest waits in
                // seasonQueue and is started one at a time by pumpSeasonQueue.
                seasonQueue.clear()
                // The rest of the batch is queued before the first episode starts, so its later
                // state changes can pump the next one.
                seasonQueue += todo.drop(1).map { SeasonItem(movie, localSeason.id, it) }
                val first = todo.first()
                downloadEpisode(movie, localSeason.id, first, confirmed = true)
            }
        }
    }

    /**
     * Builds the season dialog with the queued count, offline and free-space facts. The start
     * callback runs only when the user confirms.
     */
    internal fun confirmSeason(count: Int, seasonName: String, start: () -> Unit) {
        DesignedConfirm.show(
            host = host,
            iconRes = R.drawable.ic_download,
            question = host.getString(R.string.dlc_season_title),
            title = seasonName,
            facts = listOf(
                DesignedConfirm.Fact(R.drawable.ic_fact_queue, host.getString(R.string.dlc_fact_queue, count)),
                DesignedConfirm.Fact(R.drawable.ic_fact_offline, host.getString(R.string.dlc_fact_offline)),
                storageFact(),
            ),
            cancelLabel = host.getString(android.R.string.cancel),
            confirmLabel = host.getString(R.string.dlc_season_button, count),
            start = start,
        )
    }

    /**
     * If freeSpaceLabel returns a blank label, the plain storage fact without a size is used.
     */
    private fun storageFact(): DesignedConfirm.Fact {
        val free = DesignedConfirm.freeSpaceLabel(host)
        val text = if (free.isBlank()) host.getString(R.string.dlc_fact_storage_plain)
        else host.getString(R.string.dlc_fact_storage, free)
        return DesignedConfirm.Fact(R.drawable.ic_fact_storage, text)
    }

    internal fun pumpSeasonQueue() {
        // Starts at most one episode per call, and only while nothing is resolving and no download
        // is queued, downloading or restarting. Entries that gained a record in the meantime are
        // dropped and the loop tries the next one. Example: with a queue of B, C and B already
        // recorded, B is skipped and C starts.
        while (seasonQueue.isNotEmpty() && resolving.isEmpty() && !hasActiveDownloads()) {
            val next = seasonQueue.removeFirst()
            if (VideoDownloads.download(host, queuedIdOf(next)) != null) continue
            downloadEpisode(next.movie, next.seasonId, next.episode, confirmed = true)
            // After one start the loop ends. The next start comes from onDownloadChanged, or from
            // the finally block of a failed resolve.
            break
        }
    }

    fun downloadMovie(movie: MovieItem, confirmed: Boolean = false) {
        val client = host.currentClient ?: run {
            host.updateStatus(host.getString(R.string.status_connect_portal_first), force = true)
            return
        }
        // A film without a cmd has nothing to resolve, so it is rejected before any record or
        // dialog.
        if (movie.cmd.isNullOrBlank()) {
            host.updateStatus(host.getString(R.string.downloads_no_stream), force = true)
            return
        }
        val downloadId = DownloadMeta.movieId(portalUrl(), movie.id)
        // Same flow as downloadEpisode: existing records are handled first, and an unconfirmed
        // call only opens the dialog, which re-enters with confirmed=true.
        if (handleExisting(downloadId)) return
        if (!confirmed) {
            confirmStart(movie.title) { downloadMovie(movie, confirmed = true) }
            return
        }
        val meta = DownloadMeta(
            id = downloadId,
            title = movie.title,
            subtitle = movie.year.takeIf { it.isNotBlank() }.orEmpty(),
            posterUrl = movie.posterUrl,
            portalUrl = portalUrl(),
            macAddress = host.currentPortalConfig?.macAddress.orEmpty(),
            movieId = movie.id,
            categoryId = movie.categoryId,
            isProtected = movie.isProtected,
        )
        // Marked as resolving before the coroutine, so the detail button shows the empty ring and
        // repeated taps do nothing.
        resolving += downloadId
        host.updateStatus(host.getString(R.string.downloads_resolving))
        refreshButtons()
        host.lifecycleScope.launch {
            try {
                // The movie stream is resolved through moviePlaybackSection, the same path used to
                // play the film.
                val url = host.moviePlaybackSection.resolveMovieStreamForPlayback(client, movie)
                enqueue(url, meta, client.playbackHeaders())
            } catch (error: CancellationException) {
                // Rethrown so the coroutine can be cancelled by the lifecycle scope. Other
                // exceptions become a forced failure status.
                throw error
            } catch (error: Exception) {
                AppLogging.e("EvneNix", "download_resolve_failed id=$downloadId", error)
                host.updateStatus(
                    host.getString(R.string.downloads_failed, error.message ?: meta.title),
                    force = true,
                )
            } finally {
                // Cleared in finally so the button leaves the resolving look whatever the outcome.
                resolving -= downloadId
                refreshButtons()
            }
        }
    }

    /**
     * The question text is chosen by the episode flag. Series episodes downloaded as films pass
     * episode=false and use the film wording.
     */
    private fun confirmStart(title: String, episode: Boolean = false, start: () -> Unit) {
        DesignedConfirm.show(
            host = host,
            iconRes = R.drawable.ic_download,
            question = host.getString(
                if (episode) R.string.dlc_episode_title else R.string.dlc_film_title,
            ),
            title = title,
            facts = listOf(
                DesignedConfirm.Fact(R.drawable.ic_fact_offline, host.getString(R.string.dlc_fact_offline)),
                storageFact(),
            ),
            cancelLabel = host.getString(android.R.string.cancel),
            confirmLabel = host.getString(R.string.downloads_confirm_button),
            start = start,
        )
    }

    /**
     * Returns true when the caller must not start a new download. That is the case when the id is
     * resolving or any manager record exists. A completed record opens the Downloads screen with a
     * toast, a failed one has its stored request added again, a paused one is resumed, and any
     * other state just opens the Downloads screen.
     */
    private fun handleExisting(id: String): Boolean {
        if (id in resolving) return true
        val existing = VideoDownloads.download(host, id) ?: return false
        when {
            existing.state == Download.STATE_COMPLETED -> {
                Toast.makeText(host, R.string.downloads_already, Toast.LENGTH_SHORT).show()
                host.navigationSection.selectNavDestination(NavDestination.DOWNLOADS)
            }
            existing.state == Download.STATE_FAILED -> VideoDownloads.add(host, existing.request)
            VideoDownloads.isPaused(existing) -> VideoDownloads.resume(host, id)
            else -> host.navigationSection.selectNavDestination(NavDestination.DOWNLOADS)
        }
        return true
    }

    internal fun enqueue(
        url: String,
        meta: DownloadMeta,
        headers: Map<String, String>,
    ) {
        // A blank URL means the portal gave no stream. It is reported with a forced status and
        // never reaches DownloadStarter.
        if (url.isBlank()) {
            host.updateStatus(host.getString(R.string.downloads_no_stream), force = true)
            return
        }
        // Notification permission is requested before the download starts. The start itself does
        // not wait for the user's answer.
        requestNotificationPermission()
        DownloadStarter.start(
            context = host,
            url = url,
            meta = meta,
            headers = headers,
            onQueued = {
                host.updateStatus(host.getString(R.string.downloads_started, meta.title))
                installNavButton()
                refreshAll()
            },
            onFailed = {
                host.updateStatus(
                    host.getString(R.string.downloads_failed, meta.title),
                    force = true,
                )
            },
        )
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Older
        // versions return right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                host, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        // The result comes back to the activity under NOTIFICATION_PERMISSION_REQUEST. Nothing
        // here waits for it.
        ActivityCompat.requestPermissions(
            host,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_REQUEST,
        )
    }

    /**
     * Playback needs the stored metadata. A download without it cannot be played and this returns
     * silently.
     */
    private fun play(download: Download) {
        val meta = VideoDownloads.meta(download) ?: return
        // Headers come from the current portal client if there is one, and are empty offline.
        val headers = host.currentClient?.playbackHeaders().orEmpty()
        // Set only when a portal client exists, so an offline playback session does not ask for a
        // portal refresh afterwards.
        host.refreshPortalSessionOnResume = host.currentClient != null
        host.playerLauncher.launch(
            PlayerActivityBase.newIntent(
                host,
                title = if (meta.isEpisode) {
                    // For episodes, the episode title is preferred, with the stored title as
                    // fallback when it is blank or missing.
                    meta.episodeTitle?.takeIf { it.isNotBlank() } ?: meta.title
                } else {
                    meta.title
                },
                streamUrl = download.request.uri.toString(),
                headers = headers,
                portalBaseUrl = meta.portalUrl,
                macAddress = meta.macAddress,
                movieId = meta.movieId,
                categoryId = meta.categoryId,
                isProtected = meta.isProtected,
                isSeriesEpisode = meta.isEpisode,
                seriesTitle = meta.seriesTitle,
                seasonId = meta.seasonId,
                episodeId = meta.episodeId,
                seriesIndex = meta.seriesIndex,
                seriesFileId = meta.fileId,
                seriesStorageId = meta.storageId,
                seriesEpisodeTitle = meta.episodeTitle,
                localDownloadId = download.request.id,
            ),
        )
    }

    /**
     * Both dialogs end in VideoDownloads.remove. Only the wording differs: an unfinished row is
     * cancelled, a finished row is deleted and shows the free-space fact.
     */
    internal fun confirmDelete(row: DownloadRow) {
        if (!row.done) {
            // In-flight downloads get a cancel confirmation in DANGER tone.
            DesignedConfirm.show(
                host = host,
                iconRes = R.drawable.ic_delete,
                question = host.getString(R.string.dlc_cancel_title),
                title = row.title,
                facts = listOf(DesignedConfirm.Fact(R.drawable.ic_delete, host.getString(R.string.dlc_cancel_fact))),
                cancelLabel = host.getString(R.string.downloads_keep),
                confirmLabel = host.getString(R.string.downloads_cancel_button),
                tone = DesignedConfirm.Tone.DANGER,
                start = { VideoDownloads.remove(host, row.id) },
            )
            // Returns so the unfinished row does not fall through to the delete dialog.
            return
        }
        DesignedConfirm.show(
            host = host,
            iconRes = R.drawable.ic_delete,
            question = host.getString(R.string.dlc_delete_title),
            title = row.title,
            facts = listOf(
                storageFact(),
                DesignedConfirm.Fact(R.drawable.ic_download, host.getString(R.string.dlc_delete_fact)),
            ),
            cancelLabel = host.getString(android.R.string.cancel),
            confirmLabel = host.getString(R.string.downloads_delete),
            tone = DesignedConfirm.Tone.DANGER,
            start = { VideoDownloads.remove(host, row.id) },
        )
    }

    /**
     * Checked in order: done plays, failed re-adds the stored request, paused resumes, and
     * anything else is paused. A row whose record has vanished does nothing.
     */
    internal fun primaryAction(row: DownloadRow) {
        val download = VideoDownloads.download(host, row.id) ?: return
        when {
            row.done -> play(download)
            row.failed -> VideoDownloads.add(host, download.request)
            row.paused -> VideoDownloads.resume(host, row.id)
            else -> VideoDownloads.pause(host, row.id)
        }
    }

    // --- Download screen (View mode, hosted in contentStageFrame) ---

    fun screenView(): View? = screen

    /**
     * The screen is built on first use, so show() before the binding exists makes nothing visible.
     */
    fun show() {
        ensureScreen()
        screen?.visibility = View.VISIBLE
        refreshList()
        ensureProgressTicker()
    }

    /**
     * Only hides the screen. The ticker keeps running while downloads are active, because it also
     * drives the card and preview buttons.
     */
    fun hide() {
        screen?.visibility = View.GONE
    }

    private fun ensureScreen() {
        // Built only once, and only after the binding exists, because the screen is attached to
        // contentStageFrame.
        if (screen != null || !host.isBindingInitialized) return
        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(host.dpToPx(16), host.dpToPx(12), host.dpToPx(16), host.dpToPx(8))
            // Starts hidden. Only show() makes it visible.
            visibility = View.GONE
        }
        val header = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(TextView(host).apply {
            text = host.getString(R.string.downloads_title)
            setTextColor(host.resolveThemeColor(R.attr.stbColorText))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            typeface = Typeface.DEFAULT_BOLD
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The count label is kept in countText so refreshList can rewrite it on every refresh.
        val count = TextView(host).apply {
            setTextColor(host.resolveThemeColor(R.attr.stbColorTextMuted))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        countText = count
        header.addView(count, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        root.addView(header, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        // The empty message starts hidden. refreshList shows it when there are no rows.
        val empty = TextView(host).apply {
            text = host.getString(R.string.downloads_empty)
            setTextColor(host.resolveThemeColor(R.attr.stbColorTextMuted))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            visibility = View.GONE
        }
        emptyText = empty
        root.addView(empty, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = host.dpToPx(18) })
        // A blank poster gives no model. Otherwise the first request model from the poster
        // pipeline is used, and the raw URL when the pipeline returns none. Opening a row plays it
        // only when it is done.
        val rowAdapter = DownloadRowAdapter(
            posterModel = { raw -> raw.takeIf { it.isNotBlank() }?.let { host.moviePosterPipeline.posterRequestModels(it).firstOrNull()?.second ?: it } },
            onOpen = { row ->
                VideoDownloads.download(host, row.id)?.let { download ->
                    if (row.done) play(download)
                }
            },
            onPrimary = { row -> primaryAction(row) },
            onDelete = { row -> confirmDelete(row) },
        )
        adapter = rowAdapter
        // The list gets height 0 with weight 1, so it fills the space left under the header and
        // the empty message.
        recycler = RecyclerView(host).apply {
            layoutManager = LinearLayoutManager(host)
            adapter = rowAdapter
            clipToPadding = false
            setPadding(0, host.dpToPx(14), 0, host.dpToPx(24))
            root.addView(
                this,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
                ),
            )
        }
        // The screen overlays the content stage at full size. Visibility alone switches it on and
        // off.
        host.binding.contentStageFrame.addView(root, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        screen = root
    }

    private fun refreshList() {
        // Does nothing until ensureScreen has created the adapter.
        val current = adapter ?: return
        // A failure to read the downloads shows the empty state. Rows are sorted newest start time
        // first.
        val rows = runCatching { VideoDownloads.downloads(host) }.getOrDefault(emptyList())
            .map { it to VideoDownloads.meta(it) }
            .sortedByDescending { (download, _) -> download.startTimeMs }
            .map { (download, meta) -> toRow(download, meta) }
        current.submit(rows)
        emptyText?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // The count label stays blank when there are no rows. Otherwise the plural string receives
        // the row count twice, once to pick the form and once as the shown number.
        countText?.text = if (rows.isEmpty()) {
            ""
        } else {
            host.resources.getQuantityString(R.plurals.downloads_count, rows.size, rows.size)
        }
    }

    /**
     * Builds one list row from a manager record and its optional metadata.
     */
    private fun toRow(download: Download, meta: DownloadMeta?): DownloadRow {
        val percent = VideoDownloads.percent(download)
        val done = download.state == Download.STATE_COMPLETED
        val failed = download.state == Download.STATE_FAILED
        val paused = VideoDownloads.isPaused(download)
        // A length of zero or less is treated as unknown, so no total size is shown. Downloaded
        // bytes are clamped at zero before formatting.
        val total = download.contentLength.takeIf { it > 0 }
        val totalLabel = total?.let { Formatter.formatShortFileSize(host, it) }
        val doneLabel = Formatter.formatShortFileSize(host, download.bytesDownloaded.coerceAtLeast(0))
        // The first matching case wins: done, failed, removing, paused, downloading, and otherwise
        // queued. Example: a downloading record at 40% with 120 MB of 300 MB shows the downloading
        // text with 40, then " · " and the size-progress string. With an unknown total it shows
        // only the 120 MB.
        val status = when {
            done -> host.getString(R.string.downloads_state_done) + " · " + (totalLabel ?: doneLabel)
            failed -> host.getString(R.string.downloads_state_failed)
            download.state == Download.STATE_REMOVING -> host.getString(R.string.downloads_state_removing)
            paused -> host.getString(R.string.downloads_state_paused, percent)
            download.state == Download.STATE_DOWNLOADING -> host.getString(
                R.string.downloads_state_downloading, percent,
            ).let { main ->
                val sizes = totalLabel?.let {
                    host.getString(R.string.downloads_size_progress, doneLabel, it)
                } ?: doneLabel
                "$main · $sizes"
            }
            else -> host.getString(R.string.downloads_state_queued)
        }
        // Without metadata, the request id becomes the title and the subtitle is empty. Episodes
        // show the episode title (or the stored title when blank) over the series title.
        return DownloadRow(
            id = download.request.id,
            title = meta?.let { if (it.isEpisode) it.episodeTitle?.takeIf { t -> t.isNotBlank() } ?: it.title else it.title } ?: download.request.id,
            subtitle = meta?.let { if (it.isEpisode) it.seriesTitle else it.subtitle }.orEmpty(),
            posterUrl = meta?.posterUrl.orEmpty(),
            status = status,
            percent = percent,
            done = done,
            paused = paused,
            failed = failed,
            active = VideoDownloads.isActive(download),
        )
    }

    // --- Download button over the film preview ---

    fun installPreviewButton(frame: FrameLayout) {
        // Installed only once. Later calls with another frame are ignored.
        if (previewButton != null) return
        val density = host.resources.displayMetrics.density
        val sizePx = host.dpToPx(PREVIEW_BUTTON_DP)
        val button = FrameLayout(host).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x99000000.toInt())
                setStroke(host.dpToPx(1), 0x66FFFFFF)
            }
            isClickable = true
            // Not focusable, so remote focus never lands on this overlay. It reacts only to
            // clicks.
            isFocusable = false
            elevation = 6f * density
            visibility = View.GONE
            // The click reads previewMovie at tap time, so it always acts on the film currently
            // previewed.
            setOnClickListener { previewMovie?.let { toggleMovie(it) } }
        }
        previewRing = ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The ring takes percent values, because its max is 100.
            max = 100
            progressDrawable = ContextCompat.getDrawable(host, R.drawable.bg_download_ring)
            visibility = View.GONE
        }
        button.addView(previewRing, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        previewIcon = ImageView(host).apply {
            setImageResource(R.drawable.ic_download)
            imageTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = host.dpToPx(11)
            setPadding(pad, pad, pad, pad)
        }
        button.addView(previewIcon, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        frame.addView(button, FrameLayout.LayoutParams(sizePx, sizePx, Gravity.START or Gravity.TOP).apply {
            topMargin = host.dpToPx(10)
            marginStart = host.dpToPx(10)
        })
        previewButton = button
    }

    fun onPreviewMovie(movie: MovieItem?) {
        // Stores the movie even before the button exists. refreshPreviewButton simply returns when
        // there is no button.
        previewMovie = movie
        refreshPreviewButton()
    }

    fun setPreviewControlsShown(shown: Boolean) {
        // Calls with an unchanged value skip the refresh.
        if (previewControlsShown == shown) return
        previewControlsShown = shown
        refreshPreviewButton()
    }

    private fun refreshPreviewButton() {
        val button = previewButton ?: return
        val movie = previewMovie
        // Series, films without a cmd, a missing movie and hidden controls all hide the button.
        // Only a downloadable film shows it.
        if (movie == null || movie.isSeries || movie.cmd.isNullOrBlank() || !previewControlsShown) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        val state = movieState(movie)
        previewIcon?.setImageResource(
            if (state.look == EpisodeDownloadLook.DONE) R.drawable.ic_download_done else R.drawable.ic_download,
        )
        // The tint is white while the film is still available, and the accent colour when it is in
        // progress or done.
        previewIcon?.imageTintList = ColorStateList.valueOf(
            if (state.look == EpisodeDownloadLook.AVAILABLE) 0xFFFFFFFF.toInt()
            else host.resolveThemeColor(R.attr.stbColorAccent),
        )
        previewRing?.visibility =
            if (state.look == EpisodeDownloadLook.IN_PROGRESS) View.VISIBLE else View.GONE
        previewRing?.progress = state.percent
    }

    // --- Film/series card detail download button ---

    private data class DetailTarget(
        val id: String,
        val state: EpisodeDownloadState,
        val start: () -> Unit,
    )

    /**
     * Download target for the current card: a series counts only when
     * it has a single file (it is downloaded as one episode); otherwise
     * a film download.
     */
    private fun detailTarget(movie: MovieItem): DetailTarget? {
        /**
         * The dialog state is used only when it belongs to this movie. A single-file episode is
         * downloaded as a film under its episode id.
         */
        val state = host.getSeriesDialogState()?.takeIf { it.movieId == movie.id }
        if (state != null) {
            state.singleFileEpisode()?.let { (season, episode) ->
                val id = DownloadMeta.episodeId(portalUrl(), movie.id, season.id, episode.id)
                return DetailTarget(id, stateOf(id)) {
                    downloadEpisode(movie, season.id, episode, asFilm = true)
                }
            }
        }
        /**
         * Without a matching single-file series, only a non-series film with a cmd gets a target.
         * Everything else gets none and the button hides.
         */
        if (!movie.isSeries && !movie.cmd.isNullOrBlank()) {
            val id = DownloadMeta.movieId(portalUrl(), movie.id)
            return DetailTarget(id, stateOf(id)) { downloadMovie(movie) }
        }
        return null
    }

    fun refreshDetailButton(movie: MovieItem?) {
        // The movie is stored before the binding check, so refreshButtons can reapply it later
        // even when this call returns early.
        detailMovie = movie
        if (!host.isBindingInitialized) return
        // Built on the first call that has a binding, then reused.
        val button = detailButton ?: buildDetailButton().also { detailButton = it }
        val target = movie?.let { detailTarget(it) }
        if (target == null) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        // The state's percent is passed as a format argument every time. Strings that have no
        // placeholder for it ignore it.
        button.contentDescription = host.getString(
            when (target.state.look) {
                EpisodeDownloadLook.DONE -> R.string.movie_download_button_done
                EpisodeDownloadLook.IN_PROGRESS -> R.string.downloads_state_downloading
                else -> R.string.movie_download_button
            },
            target.state.percent,
        )
        // While the id is resolving, the button shows the accent tint and a visible ring at 0,
        // before the manager has any record.
        val resolvingThis = target.id in resolving
        detailIcon?.setImageResource(
            if (target.state.look == EpisodeDownloadLook.DONE) R.drawable.ic_download_done else R.drawable.ic_download,
        )
        detailIcon?.imageTintList = ColorStateList.valueOf(
            host.resolveThemeColor(
                if (target.state.look == EpisodeDownloadLook.AVAILABLE && !resolvingThis) {
                    R.attr.stbColorText
                } else {
                    R.attr.stbColorAccent
                },
            ),
        )
        detailRing?.visibility =
            if (target.state.look == EpisodeDownloadLook.IN_PROGRESS || resolvingThis) View.VISIBLE else View.GONE
        detailRing?.progress = if (resolvingThis) 0 else target.state.percent
    }

    private fun buildDetailButton(): FrameLayout {
        // Sized from DETAIL_BUTTON_DP and appended to the end of movieDetailActionRow with a start
        // margin.
        val sizePx = host.dpToPx(DETAIL_BUTTON_DP)
        val button = FrameLayout(host).apply {
            background = ContextCompat.getDrawable(host, R.drawable.bg_movie_detail_icon_button)
            isFocusable = true
            isClickable = true
            // The click reads detailMovie at tap time, so it follows the latest card shown.
            setOnClickListener { detailMovie?.let { toggleMovie(it) } }
        }
        detailRing = ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressDrawable = ContextCompat.getDrawable(host, R.drawable.bg_download_ring)
            visibility = View.GONE
        }
        button.addView(detailRing, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        detailIcon = ImageView(host).apply {
            setImageResource(R.drawable.ic_download)
            imageTintList = ColorStateList.valueOf(host.resolveThemeColor(R.attr.stbColorText))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = host.dpToPx(16)
            setPadding(pad, pad, pad, pad)
        }
        button.addView(detailIcon, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        host.binding.movieDetailActionRow.addView(button, LinearLayout.LayoutParams(sizePx, sizePx).apply {
            marginStart = host.dpToPx(14)
        })
        return button
    }

    /**
     * Recomputes the target on each tap, so the decision uses the current state.
     */
    private fun toggleMovie(movie: MovieItem) {
        val target = detailTarget(movie) ?: return
        // An available target starts the confirmation flow unless its URL is still resolving, in
        // which case the tap is ignored. Done or in-progress targets open the Downloads screen
        // instead.
        if (target.state.look == EpisodeDownloadLook.AVAILABLE) {
            if (target.id !in resolving) target.start()
        } else {
            host.navigationSection.selectNavDestination(NavDestination.DOWNLOADS)
        }
    }

    fun refreshNavVisibility() {
        val has = hasDownloads()
        // The Downloads section disappears when its last item is
        // deleted — fall back to HOME instead of leaving an empty view.
        if (!has && host.currentDestination == NavDestination.DOWNLOADS) {
            host.navigationSection.selectNavDestination(NavDestination.HOME)
        }
        // With no downloads left, the rail entry is hidden. A missing button means nothing to
        // toggle.
        navButton?.visibility = if (has) View.VISIBLE else View.GONE
    }

    private fun refreshButtons() {
        refreshPreviewButton()
        // Falls back to host.selectedMovie when no detail movie has been stored yet.
        refreshDetailButton(detailMovie ?: host.selectedMovie)
        // Any exception thrown by the series browser adapter is swallowed, so the other buttons
        // still refresh.
        runCatching { host.seriesBrowserAdapter.refreshDownloadStates() }
    }

    /**
     * The list is rebuilt only while its screen is visible. show() rebuilds it when the screen
     * opens.
     */
    private fun refreshAll() {
        refreshNavVisibility()
        if (screen?.visibility == View.VISIBLE) refreshList()
        refreshButtons()
    }

    fun offerOfflineLibrary() {
        // Does nothing without stored downloads. Otherwise it marks offline mode, makes sure the
        // rail entry exists and unlocks startup navigation so the entry can be reached.
        if (!hasDownloads()) return
        offlineLibraryActive = true
        installNavButton()
        host.homeStartupNavigationLocked = false
        host.navigationSection.updateNavRailStartupState(false)
        refreshNavVisibility()
        host.updateStatus(host.getString(R.string.downloads_offline_hint))
    }
}
