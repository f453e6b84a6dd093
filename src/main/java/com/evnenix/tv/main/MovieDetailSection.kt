/*
 * Drives the movie detail screen of the host activity, where nearly all shared state lives
 * (selected movie, series dialog state, prefetch job, stream cache, feedback override).
 * showMovieDetails is the entry point: it turns an episode into its parent series, resets
 * per-movie state when the id changes, fills both detail panels, the hero and the buttons, renders
 * the series browser, then starts a playback prefetch and the vivid suggestion rail. Series
 * browsing is driven by host.seriesDialogState: prepareMoviePlaybackOptions probes the portal and
 * stores the result, and renderSeriesBrowser turns the state's stage into season tabs, browser
 * rows, titles, focus and the action row. Probe results are kept only while
 * host.movieSeriesProbeSeq and the selected movie are unchanged, so clearMovieSeriesState or a new
 * probe silently discards older work. Prefetch resolves a stream URL in the background after a
 * settle delay and caches it per movie id, tied to the portal URL and a short time-to-live.
 */
package com.evnenix.tv.main

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.evnenix.tv.AppFontScaleHelper
import com.evnenix.tv.AppLogging
import com.evnenix.tv.AppLook
import com.evnenix.tv.CastHandoff
import com.evnenix.tv.CastRelay
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.SeriesSeason
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.ui.SeriesBrowserRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Has no state of its own beyond the vivid rail, the top-row scroll guard and the lazily built
 * season download views. Everything else is read from and written back to host, so other sections
 * see the same selection and series state.
 */
internal class MovieDetailSection(internal val host: MainActivity) {

    /**
     * Joins the non-blank year, "IMDB <rating>", duration and genre with " | ". For example, year
     * "2019", a blank rating, duration "2h 5m" and genre "Drama" give "2019 | 2h 5m | Drama". If
     * every field is blank, the placeholder meta string is returned.
     */
    fun buildMovieMeta(movie: MovieItem): String {
        val chunks = buildList {
            movie.year.takeIf { it.isNotBlank() }?.let { add(it) }
            movie.rating.takeIf { it.isNotBlank() }?.let { add("IMDB $it") }
            movie.duration.takeIf { it.isNotBlank() }?.let { add(it) }
            movie.genre.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        return if (chunks.isNotEmpty()) chunks.joinToString(" | ") else host.getString(R.string.movie_details_placeholder_meta)
    }

    /**
     * Works like buildMovieMeta but leaves out the rating, because the detail panel shows the
     * rating in its own badge (updateMovieDetailRatingBadge).
     */
    fun buildMovieDetailMeta(movie: MovieItem): String {
        val chunks = buildList {
            movie.year.takeIf { it.isNotBlank() }?.let { add(it) }
            movie.duration.takeIf { it.isNotBlank() }?.let { add(it) }
            movie.genre.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        return if (chunks.isNotEmpty()) chunks.joinToString(" | ") else host.getString(R.string.movie_details_placeholder_meta)
    }

    // A series episode is shown in the detail view as its parent series.
    fun normalizeMovieForDetail(movie: MovieItem?): MovieItem? {
        // Null input and anything that is not a series episode are returned unchanged.
        if (movie == null || !movie.isSeriesEpisode) return movie
        // Falls back to the episode's own title when the parent title is blank.
        val seriesTitle = movie.seriesParentTitle.ifBlank { movie.title }
        // The copy keeps the episode's id and clears cmd and sets isSeries. Play button, probe and
        // history lookups then treat it as the series rather than as a directly playable stream.
        return movie.copy(
            title = seriesTitle,
            cmd = "",
            seriesParentTitle = "",
            seriesEpisodeTitle = "",
            isSeries = true,
        )
    }

    /**
     * Every caller that changes the selection goes through here. Identity-dependent state is reset
     * before host.selectedMovie is replaced, so the checks below can compare against the previous
     * id.
     */
    fun showMovieDetails(movie: MovieItem?, loadPoster: Boolean = true) {
        // Drops any queued focus-settle so a delayed runnable cannot re-select an older movie
        // after this one is shown.
        cancelPendingMovieFocusSettle()
        val normalizedMovie = normalizeMovieForDetail(movie)
        val previousId = host.selectedMovie?.id
        // Runs only when the id actually changes, including from or to null. Re-showing the same
        // movie keeps its running prefetch, its feedback text and its scroll position.
        if (previousId != normalizedMovie?.id) {
            cancelMoviePlaybackPrefetch(reason = "movie_changed")
            host.uiHandler.removeCallbacks(host.movieDetailFeedbackClearRunnable)
            host.movieDetailFeedbackOverrideText = ""
            host.movieDetailFeedbackOverrideMovieId = ""
            resetMovieDetailScroll()
        }
        host.selectedMovie = normalizedMovie
        // With nothing selected, every panel is filled with placeholders and every sub-view gets
        // null. The method returns before prefetch, so no network work starts.
        if (normalizedMovie == null) {
            clearMovieSeriesState()
            host.binding.movieDetailsTitleText.text = host.getString(R.string.movie_details_placeholder_title)
            host.binding.movieDetailsMetaText.text = host.getString(R.string.movie_details_placeholder_meta)
            host.binding.movieDetailsDescriptionText.text = host.getString(R.string.movie_details_placeholder_description)
            host.binding.movieDetailTypeText.text = host.getString(R.string.movie_detail_label_movie)
            host.binding.movieDetailTitleText.text = host.getString(R.string.movie_details_placeholder_title)
            host.binding.movieDetailMetaText.text = host.getString(R.string.movie_details_placeholder_meta)
            host.binding.movieDetailDescriptionText.text = host.getString(R.string.movie_details_placeholder_description)
            updateMovieDetailRatingBadge(null)
            updateMovieDetailWatchFeedback(null)
            updateModernMovieHero(null)
            host.moviePosterPipeline.updateModernMovieBackdrop(null)
            host.moviePosterPipeline.updateMovieDetailBackdrop(null)
            host.moviePosterPipeline.showMoviePosterState(host.getString(R.string.movie_poster_placeholder))
            updateMovieDetailPlayButton(null)
            updateMovieDetailFavoriteButton(null)
            renderSeriesBrowser(null)
            updateMovieCountText(null)
            host.moviePortraitLayout.phoneDetail.onDetailsShown(null)
            applyTvVividSuggestions(null)
            return
        }
        // Series state belongs to the old movie only when switching between two real movies.
        // Clearing it also bumps the probe sequence, so an in-flight probe for the old movie is
        // ignored.
        if (previousId != null && previousId != normalizedMovie.id) {
            clearMovieSeriesState()
        }

        val description = normalizedMovie.description.ifBlank { host.getString(R.string.movie_description_placeholder) }
        // Highlights the card in the grid so the list and the detail panel agree on the selection.
        host.movieAdapter.setSelectedId(normalizedMovie.id)

        host.binding.movieDetailsTitleText.text = normalizedMovie.title
        host.binding.movieDetailsMetaText.text = buildMovieMeta(normalizedMovie)
        host.binding.movieDetailsDescriptionText.text = description
        host.binding.movieDetailTypeText.text = host.getString(if (normalizedMovie.isSeries) R.string.movie_detail_label_series else R.string.movie_detail_label_movie)
        host.binding.movieDetailTitleText.text = normalizedMovie.title
        host.binding.movieDetailMetaText.text = buildMovieDetailMeta(normalizedMovie)
        host.binding.movieDetailDescriptionText.text = description
        updateMovieDetailRatingBadge(normalizedMovie)
        host.moviePortraitLayout.phoneDetail.onDetailsShown(normalizedMovie)

        updateModernMovieHero(normalizedMovie)
        host.moviePosterPipeline.updateModernMovieBackdrop(normalizedMovie.posterUrl)
        host.moviePosterPipeline.updateMovieDetailBackdrop(normalizedMovie.posterUrl)
        updateMovieDetailPlayButton(normalizedMovie)
        updateMovieDetailFavoriteButton(normalizedMovie)
        renderSeriesBrowser(normalizedMovie)
        // Runs after all texts and buttons above are set, so the portrait column is refitted to
        // the final content.
        host.moviePortraitLayout.refitDetailColumn()
        // The poster is fetched only when the detail mode or the details panel is showing.
        // loadPoster lets callers skip it even then.
        if (loadPoster && shouldLoadMoviePreviewPoster()) {
            host.moviePosterPipeline.loadMoviePoster(normalizedMovie.posterUrl)
        }
        updateMovieCountText(normalizedMovie)
        // Prefetch comes after the UI update and decides for itself whether the movie qualifies.
        prefetchMoviePlaybackIfEligible(normalizedMovie)
        applyTvVividSuggestions(normalizedMovie)
    }

/**
 * Heading container of the suggestion rail currently inside the detail scroll content, or null
 * when none is attached.
 */
private var tvVividRail: View? = null
    /**
     * Id of the movie the rail was built for. Together with the rail's parent it lets repeated
     * calls for the same movie skip the rebuild.
     */
    private var tvVividRailMovieId: String? = null

    // Vivid style: adds a "you may also like" poster rail below the detail content.
    private fun applyTvVividSuggestions(movie: MovieItem?) {
        val scrollView = host.binding.movieDetailScrollView
        val scrollChild = scrollView.getChildAt(0) as? LinearLayout

        // Skips the rebuild only when the rail for this same movie is still attached. With a null
        // movie and no rail, the parent check fails, so the cleanup below still runs.
        if (movie?.id == tvVividRailMovieId && tvVividRail?.parent != null) return

        // Any older rail is removed and forgotten before deciding whether to build a new one.
        tvVividRail?.let { scrollChild?.removeView(it) }
        tvVividRail = null
        tvVividRailMovieId = null

        // Focus links are reset to their defaults first, because a previous rail may have pointed
        // the play, favorite and series views at its cards.
        restoreDetailFocusChain()

        if (movie == null) return
        if (AppLook.style(host) != AppStyleMode.VIVID) return
        if (scrollChild == null) return

        // Uses the movie's own category cache when it has more than one entry, since a single
        // entry could only be this movie. Otherwise falls back to the "all" cache, or an empty
        // list.
        val pool = host.movieCacheByCategory[movie.categoryId]
            ?.takeIf { it.size > 1 }
            ?: host.movieCacheByCategory["all"].orEmpty()
        // Drops this movie and entries lacking a title or poster, shuffles, and keeps at most
        // four. Each rebuild can therefore show a different selection.
        val picks = pool.asSequence()
            .filter { it.id != movie.id && it.title.isNotBlank() && it.posterUrl.isNotBlank() }
            .toList()
            .shuffled()
            .take(4)
        if (picks.isEmpty()) return

        // The rail is wrapped in a vertical container with 28 dp above and 12 dp below, so the
        // heading and cards move as one view.
        val rail = host.homeLayoutSkin.posterRail(picks)
        val heading = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, host.dpToPx(28), 0, host.dpToPx(12))
            addView(
                host.homeLayoutSkin.sectionHeading(host.getString(R.string.vivid_also_like)) {
                    // Clicking the heading leaves detail mode and opens the movie's category in
                    // the browser, or the "all" category when the id is not found.
                    val category = host.movieCatalogSection.findMovieCategoryById(movie.categoryId)
                        ?: host.movieCatalogSection.findMovieCategoryById("all")
                    host.navigationSection.selectNavDestination(NavDestination.MOVIES)
                    host.movieBrowseSection.loadMoviesIfNeeded()
                    host.movieBrowseSection.setMovieDetailMode(false)
                    if (category != null) host.movieBrowseSection.openMovieCategory(category)
                },
            )
            addView(rail)
        }
        // The container gets the fixed TV content width of TV_DETAIL_CONTENT_WIDTH_DP (560 dp) and
        // wraps its height.
        scrollChild.addView(
            heading,
            LinearLayout.LayoutParams(host.dpToPx(TV_DETAIL_CONTENT_WIDTH_DP), LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        tvVividRail = heading
        tvVividRailMovieId = movie.id

        // Focus styling below assumes the rail is a HorizontalScrollView around a LinearLayout of
        // cards. If either cast fails, the rail is still shown but left unstyled.
        val railScroll = rail as? HorizontalScrollView
        val railRow = railScroll?.getChildAt(0) as? LinearLayout
        // Clipping is turned off on the scroller, the row and the heading, so a card scaled to
        // 1.06 with its stroke is not cut off at the edges.
        railScroll?.clipChildren = false
        railScroll?.clipToPadding = false
        railRow?.clipChildren = false
        railRow?.clipToPadding = false
        heading.clipChildren = false

        val accent = TypedValue()
        // Resolved once with reference resolution, so the listeners below reuse the same accent
        // value.
        host.theme.resolveAttribute(R.attr.stbColorAccent, accent, true)
        val accentColor = accent.data

        if (railRow != null) {
            for (i in 0 until railRow.childCount) {
                val card = railRow.getChildAt(i)
                // Cards need real ids to be used as focus targets. One is generated only when the
                // view has none.
                if (card.id == View.NO_ID) card.id = View.generateViewId()
                // Down from a card points to itself, so the D-pad cannot leave the rail downward,
                // since it is the last content in the scroll view.
                card.nextFocusDownId = card.id
                val m = host.dpToPx(3)
                // A 3 dp inset leaves room for the 3 dp focus stroke inside the card bounds.
                card.setPadding(m, m, m, m)
                // A focused card gets a transparent rounded outline in the accent colour, scales
                // to 1.06 over 120 ms and rises to 10 dp elevation. Losing focus removes the
                // outline and restores scale 1 and zero elevation.
                card.setOnFocusChangeListener { v, has ->
                    val bg = if (has) {
                        GradientDrawable().apply {
                            cornerRadius = host.dpToPx(16).toFloat()
                            setColor(Color.TRANSPARENT)
                            setStroke(host.dpToPx(3), accentColor)
                        }
                    } else {
                        null
                    }
                    v.background = bg
                    // Cancelling the running animation first means fast focus moves always end at
                    // the scale of the latest focus state.
                    v.animate().cancel()
                    v.animate()
                        .scaleX(if (has) 1.06f else 1f)
                        .scaleY(if (has) 1.06f else 1f)
                        .setDuration(120)
                        .start()
                    v.elevation = if (has) host.dpToPx(10).toFloat() else 0f
                }
            }
        }

        val firstCard = railRow?.getChildAt(0)
        if (railRow != null && railRow.childCount > 0) {
            // The first card's left and the last card's right point to themselves, which keeps
            // horizontal D-pad movement inside the rail at its ends.
            if (firstCard != null) firstCard.nextFocusLeftId = firstCard.id
            val lastCard = railRow.getChildAt(railRow.childCount - 1)
            lastCard.nextFocusRightId = lastCard.id
        }

        // The heading's first child is taken as the title row, and its second child as a focusable
        // button. Either may be missing, which selects the fallback branch below.
        val titleRow = ((heading.getChildAt(0) as? LinearLayout))
        val allLessButton = titleRow?.getChildAt(1)
        // The view that Up from the top of the rail area should reach: the episode list when the
        // series section is visible, otherwise the play button.
        val seriesFocusId = if (host.binding.movieDetailSeriesSection.visibility == View.VISIBLE) {
            R.id.movieDetailSeriesRecycler
        } else {
            R.id.movieDetailPlayButton
        }
        if (firstCard != null) {
            if (firstCard.id == View.NO_ID) firstCard.id = View.generateViewId()
            // Links Down from the content above into the first card. With a series section that is
            // the series recycler; otherwise both play and favorite point there.
            if (host.binding.movieDetailSeriesSection.visibility == View.VISIBLE) {
                host.binding.movieDetailSeriesRecycler.nextFocusDownId = firstCard.id
            } else {
                host.binding.movieDetailPlayButton.nextFocusDownId = firstCard.id
                host.binding.movieDetailFavoriteButton.nextFocusDownId = firstCard.id
            }
        }
        // With a heading button, focus goes card → button → series or play going up, and button →
        // first card going down.
        if (allLessButton != null && firstCard != null && railRow != null) {
            if (allLessButton.id == View.NO_ID) allLessButton.id = View.generateViewId()
            for (i in 0 until railRow.childCount) {
                railRow.getChildAt(i).nextFocusUpId = allLessButton.id
            }
            allLessButton.nextFocusDownId = firstCard.id
            allLessButton.nextFocusUpId = seriesFocusId
            // 12 dp horizontal and 6 dp vertical padding give room for the pill outline. A 999 dp
            // corner radius rounds the ends fully at any height.
            val m = host.dpToPx(12)
            val my = host.dpToPx(6)
            allLessButton.setPadding(m, my, m, my)
            allLessButton.setOnFocusChangeListener { v, has ->
                val bg = if (has) {
                    GradientDrawable().apply {
                        cornerRadius = host.dpToPx(999).toFloat()
                        setColor(Color.TRANSPARENT)
                        setStroke(host.dpToPx(2), accentColor)
                    }
                } else {
                    null
                }
                v.background = bg
            }
        } else if (firstCard != null && railRow != null) {
            for (i in 0 until railRow.childCount) {
                railRow.getChildAt(i).nextFocusUpId = seriesFocusId
            }
        }
    }

    /**
     * Default focus links with no rail: play and favorite go down to the season tabs, and Down
     * from the episode list points to itself. applyTvVividSuggestions calls this before every
     * rebuild.
     */
    private fun restoreDetailFocusChain() {
        host.binding.movieDetailPlayButton.nextFocusDownId = R.id.movieDetailSeriesSeasonRecycler
        host.binding.movieDetailFavoriteButton.nextFocusDownId = R.id.movieDetailSeriesSeasonRecycler
        host.binding.movieDetailSeriesRecycler.nextFocusDownId = R.id.movieDetailSeriesRecycler
    }

    /**
     * True when detail mode is on or the details panel is visible, i.e. when a preview poster can
     * actually be seen.
     */
    private fun shouldLoadMoviePreviewPoster(): Boolean =
        host.isMovieDetailMode || host.binding.movieDetailsPanel.visibility == View.VISIBLE

    /**
     * The rating is trimmed first, so a whitespace-only rating hides the badge and clears its
     * text.
     */
    private fun updateMovieDetailRatingBadge(movie: MovieItem?) {
        val rating = movie?.rating?.trim().orEmpty()
        if (rating.isBlank()) {
            host.binding.movieDetailRatingBadgeText.visibility = View.GONE
            host.binding.movieDetailRatingBadgeText.text = ""
        } else {
            host.binding.movieDetailRatingBadgeText.visibility = View.VISIBLE
            host.binding.movieDetailRatingBadgeText.text = host.getString(R.string.movie_detail_rating_badge, rating)
        }
    }

    /**
     * True only when the current series state belongs to this movie's id and is flagged
     * single-file. Such a title is then handled like a plain movie by the play button and the
     * series browser.
     */
    fun isSingleFileTitle(movie: MovieItem?): Boolean {
        return movie != null && host.seriesDialogState?.takeIf { it.movieId == movie.id }?.singleFile == true
    }

    /**
     * Favouriting needs at least one state key from MovieIdentity. Without one, the button stays
     * visible but is disabled and dimmed to 0.55 alpha. The selected state and heart icon follow
     * isFavorite, and the portrait layout and downloads button are refreshed from the same movie.
     */
    fun updateMovieDetailFavoriteButton(movie: MovieItem?) {
        val hasStableId = movie != null && MovieIdentity.movieStateKeys(movie).isNotEmpty()
        val favorite = movie?.isFavorite == true
        host.binding.movieDetailFavoriteButton.isSelected = favorite
        host.binding.movieDetailFavoriteButton.isEnabled = hasStableId
        host.binding.movieDetailFavoriteButton.alpha = if (hasStableId) 1f else 0.55f
        host.binding.movieDetailFavoriteButton.setImageResource(
            if (favorite) R.drawable.ic_live_favourite_heart_active else R.drawable.ic_live_favourite_heart
        )
        host.moviePortraitLayout.phoneDetail.onFavoriteUpdated(favorite, hasStableId)
        host.moviePortraitLayout.refreshPreviewFavorite()
        host.downloadsSection.refreshDetailButton(movie)
    }

    /**
     * Label precedence is resolving, then single-file, then series with a remembered episode, then
     * plain series, then movie. A movie with no cmd but with series history shows the resume
     * label.
     */
    fun updateMovieDetailPlayButton(movie: MovieItem?, loadingSeriesProbe: Boolean = false) {
        val resolving = movie != null && host.resolvingMoviePlaybackId == movie.id
        val seriesResumeMovie = rememberedSeriesHistoryForMovie(movie)
        val fallbackSeriesResumeMovie = fallbackSeriesHistoryPlayback(movie)
        val label = when {
            resolving -> host.getString(R.string.series_browser_play_processing)
            isSingleFileTitle(movie) -> host.getString(R.string.movie_play_button)
            movie?.isSeries == true && seriesResumeMovie != null -> buildSeriesResumeButtonText(seriesResumeMovie)
            movie?.isSeries == true -> host.getString(R.string.movie_play_button)
            else -> {
                val resumable = movie?.cmd.isNullOrBlank() && fallbackSeriesResumeMovie != null
                if (resumable) host.getString(R.string.movie_series_resume_button) else host.getString(R.string.movie_play_button)
            }
        }
        // A series is enabled unless its probe is still running. A movie needs its own cmd or a
        // history episode to fall back to.
        val enabled = movie != null && (
            if (movie.isSeries) !loadingSeriesProbe else movie.cmd.isNotBlank() || fallbackSeriesResumeMovie != null
        )
        // Read before the update so the focus hop below fires only on a disabled-to-enabled
        // transition.
        val hadEnabled = host.binding.movieDetailPlayButton.isEnabled

        host.binding.movieDetailPlayButton.text = label
        host.binding.movieDetailPlayButton.isEnabled = enabled
        // Focus moves from favorite to play when play becomes enabled while favorite holds focus,
        // which happens when play was disabled during loading.
        if (!hadEnabled && enabled && host.binding.movieDetailPlayButton.visibility == View.VISIBLE &&
            host.binding.movieDetailFavoriteButton.isFocused) {
            host.binding.movieDetailPlayButton.requestFocus()
        }
        // isSelected marks the resolving state. Alpha stays at 1 while resolving even if the
        // button is disabled.
        host.binding.movieDetailPlayButton.isSelected = resolving
        host.binding.movieDetailPlayButton.alpha = if (enabled || resolving) 1f else 0.55f

        // A series resume label spans two lines: action and episode title.
        val isSeriesResume = movie?.isSeries == true && seriesResumeMovie != null && !isSingleFileTitle(movie)
        host.binding.movieDetailPlayButton.maxLines = if (isSeriesResume) 2 else 1
        host.binding.movieDetailPlayButton.textSize = if (isSeriesResume) 11f else 12f
    }

    /**
     * The second line uses the episode title, else "episode N" when seriesIndex is positive, else
     * a default label. For example, a blank title with seriesIndex 5 gives the select text, a
     * newline, then the episode-5 string.
     */
    private fun buildSeriesResumeButtonText(episode: MovieItem): String {
        val episodeTitle = episode.seriesEpisodeTitle.ifBlank {
            episode.seriesIndex?.takeIf { it > 0 }?.let {
                host.getString(R.string.series_episode_number, it)
            } ?: host.getString(R.string.series_browser_continue_default_episode)
        }
        return "${host.getString(R.string.movie_series_select_button)}\n$episodeTitle"
    }

    /**
     * Refreshes the play button, then decides whether play is shown at all. A series with no
     * remembered episode hides it unless it is single-file, resolving or still probing.
     */
    private fun updateMovieDetailActionRow(seriesStage: SeriesBrowseStage?, loadingSeriesProbe: Boolean = false) {
        val movie = host.selectedMovie
        updateMovieDetailPlayButton(movie, loadingSeriesProbe)
        val hasPlayableTarget = movie != null && (
            isSingleFileTitle(movie) ||
                !movie.isSeries ||
                rememberedSeriesHistoryForMovie(movie) != null ||
                host.resolvingMoviePlaybackId == movie.id ||
                loadingSeriesProbe
            )
        // Visibility before the change, used so focus hops from favorite only when play newly
        // appears.
        val hadPlayable = host.binding.movieDetailPlayButton.visibility == View.VISIBLE

        host.binding.movieDetailPlayButton.visibility = if (hasPlayableTarget) View.VISIBLE else View.GONE
        if (!hadPlayable && hasPlayableTarget && host.binding.movieDetailPlayButton.isEnabled &&
            host.binding.movieDetailFavoriteButton.isFocused) {
            host.binding.movieDetailPlayButton.requestFocus()
        }

        // Favorite is hidden with no movie, or when the phone detail shows its own favourite pill.
        host.binding.movieDetailFavoriteButton.visibility =
            if (movie == null || host.moviePortraitLayout.phoneDetail.showsFavoritePill) View.GONE else View.VISIBLE
        // Left from favorite goes to play only while play is shown; otherwise it points to itself.
        host.binding.movieDetailFavoriteButton.nextFocusLeftId = when {
            hasPlayableTarget -> R.id.movieDetailPlayButton
            else -> R.id.movieDetailFavoriteButton
        }

        updateMovieDetailWatchFeedback(movie, seriesStage, loadingSeriesProbe)
    }

    /**
     * Feedback text is shown only when the stored override belongs to this movie's id, and the
     * view is hidden when the text is blank.
     */
    private fun updateMovieDetailWatchFeedback(
        movie: MovieItem?,
        seriesStage: SeriesBrowseStage? = null,
        loadingSeriesProbe: Boolean = false,
    ) {
        val feedback = if (movie?.id == host.movieDetailFeedbackOverrideMovieId) {
            host.movieDetailFeedbackOverrideText
        } else {
            ""
        }
        host.binding.movieDetailWatchFeedbackText.text = feedback
        host.binding.movieDetailWatchFeedbackText.visibility = if (feedback.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Any pending clear is dropped first so the new message gets its full
     * MOVIE_DETAIL_FEEDBACK_DURATION_MS (4 s). The re-render goes through
     * updateMovieDetailActionRow, which is what refreshes the feedback text.
     */
    fun showMovieDetailFeedbackMessage(movie: MovieItem, message: String) {
        host.uiHandler.removeCallbacks(host.movieDetailFeedbackClearRunnable)
        host.movieDetailFeedbackOverrideMovieId = movie.id
        host.movieDetailFeedbackOverrideText = message
        if (host.selectedMovie?.id == movie.id) {
            renderSeriesBrowser(host.selectedMovie)
        }
        host.uiHandler.postDelayed(host.movieDetailFeedbackClearRunnable, MOVIE_DETAIL_FEEDBACK_DURATION_MS)
    }

    /**
     * With genre, year or quality filters active, the count is the number of displayed movies.
     * Otherwise the portal total is used when positive, else the displayed count.
     */
    fun updateMovieCountText(focusedMovie: MovieItem?) {
        val filtersActive = BrowseFiltering.hasActiveMovieFilters(
            host.activeMovieGenreFilter,
            host.activeMovieYearFilter,
            host.activeMovieQualityFilter,
        )
        val displayedCount = if (filtersActive) {
            host.displayedMovies.count()
        } else {
            host.currentMovieTotalCount?.takeIf { it > 0 } ?: host.displayedMovies.count()
        }
        // In browse mode a focused movie found in the list shows its position. The total is at
        // least the displayed count, e.g. third of 40 loaded with a portal total of 1200 gives 3
        // and 1200.
        if (host.isMovieBrowseMode && focusedMovie != null && host.displayedMovies.isNotEmpty()) {
            val position = host.displayedMovies.indexOfFirst { it.id == focusedMovie.id }
            if (position >= 0) {
                host.binding.movieCountText.text = host.getString(
                    R.string.movie_position_count,
                    position + 1,
                    maxOf(displayedCount, host.displayedMovies.count()),
                )
                return
            }
        }
        host.binding.movieCountText.text = host.getString(R.string.movie_titles_count, displayedCount)
    }

    /**
     * Returns the first history entry for the current portal that is a playable episode (non-blank
     * cmd) of this title. It matches by id, by parent title or by title, case-insensitively. The
     * entry must also carry an episode id, season id or episode title, so it can name what would
     * resume.
     */
    fun rememberedSeriesHistoryForMovie(movie: MovieItem?): MovieItem? {
        val targetMovie = movie ?: return null
        return host.movieCatalogSection.movieHistoryForCurrentPortal().firstOrNull { item ->
            item.isSeriesEpisode && item.cmd.isNotBlank() &&
                (
                    (targetMovie.id.isNotBlank() && item.id == targetMovie.id) ||
                        (item.seriesParentTitle.isNotBlank() && item.seriesParentTitle.equals(targetMovie.title, ignoreCase = true)) ||
                        item.title.equals(targetMovie.title, ignoreCase = true)
                    ) &&
                (item.seriesEpisodeId > 0 || item.seriesSeasonId > 0 || item.seriesEpisodeTitle.isNotBlank())
        }
    }

    /**
     * Only a movie without its own cmd falls back to series history. A playable movie always
     * returns null here.
     */
    fun fallbackSeriesHistoryPlayback(movie: MovieItem?): MovieItem? {
        val movieEntry = movie ?: return null
        if (movieEntry.cmd.isNotBlank()) return null
        return rememberedSeriesHistoryForMovie(movieEntry)
    }

    /**
     * Stops pending season work, and bumping movieSeriesProbeSeq makes any in-flight probe discard
     * its result. With the state set to null, the re-render hides the series section and refreshes
     * the action row.
     */
    fun clearMovieSeriesState() {
        cancelPendingSeriesSeasonFocusLoad()
        host.seriesDialogState?.loadingSeasonJob?.cancel()
        host.seriesEpisodeRevealDone = false
        host.movieSeriesProbeSeq += 1
        host.movieSeriesProbeInProgress = false
        host.seriesDialogState = null
        renderSeriesBrowser(host.selectedMovie)
    }

    /**
     * Cancelled with a named cause so the job can tell it was superseded, and the reference is
     * dropped so it is not cancelled twice.
     */
    private fun cancelPendingSeriesSeasonFocusLoad() {
        host.pendingSeriesSeasonFocusLoadJob?.cancel(CancellationException("season_focus_superseded"))
        host.pendingSeriesSeasonFocusLoadJob = null
    }

    /**
     * Central render of the series area, called after every series state change. It reads
     * host.seriesDialogState and never modifies it.
     */
    fun renderSeriesBrowser(
        movie: MovieItem?,
        requestFocus: Boolean = false,
        focusTarget: SeriesFocusTarget = SeriesFocusTarget.NONE,
    ) {
        // State for another movie or a single-file title counts as no state, so those titles
        // render like plain movies.
        val state = host.seriesDialogState?.takeIf { it.movieId == movie?.id && !it.singleFile }
        // A series whose probe is still running and has no state yet renders empty, with play
        // disabled in loading mode.
        val loadingSeriesProbe = movie?.isSeries == true && host.movieSeriesProbeInProgress && state == null
        if (state == null) {
            host.binding.movieDetailSeriesSection.visibility = View.GONE
            host.binding.movieDetailSeriesSeasonRecycler.visibility = View.GONE
            host.binding.movieDetailSeriesRecycler.visibility = View.GONE
            host.binding.movieDetailSeriesTitleText.text = ""
            host.binding.movieDetailSeriesSubtitleText.text = ""
            host.binding.movieDetailSeriesSubtitleText.visibility = View.GONE
            seasonDownloadButton?.visibility = View.GONE
            seasonDownloadHint?.visibility = View.GONE
            updateMovieDetailActionRow(seriesStage = null, loadingSeriesProbe = loadingSeriesProbe)
            host.seriesSeasonAdapter.submitItems(emptyList())
            host.seriesBrowserAdapter.submitItems(emptyList())
            host.moviePortraitLayout.phoneDetail.onSeriesRendered(null, emptyList())
            if (loadingSeriesProbe && requestFocus && host.isMovieDetailMode) {
                host.binding.movieDetailSeriesRecycler.requestFocus()
            }
            return
        }

        // The grid span is set before rows are submitted, so new rows are laid out with the
        // stage's column count.
        updateSeriesBrowserLayout(state.stage)
        // The quality stage has no season tabs. Other stages list all seasons as tabs.
        val seasonRows = if (state.stage == SeriesBrowseStage.QUALITIES) {
            emptyList()
        } else {
            buildSeriesSeasonRows(state)
        }
        val browserRows = buildSeriesBrowserRows(movie, state)
        host.binding.movieDetailSeriesSection.visibility = View.VISIBLE
        host.binding.movieDetailSeriesSeasonRecycler.visibility = if (seasonRows.isEmpty()) View.GONE else View.VISIBLE
        host.binding.movieDetailSeriesRecycler.visibility = if (browserRows.isEmpty()) View.GONE else View.VISIBLE
        updateMovieDetailActionRow(seriesStage = state.stage)
        host.binding.movieDetailSeriesTitleText.text = seriesBrowserTitle(state)
        bindSeasonDownloadButton(state)
        val subtitle = seriesBrowserSubtitle(state)
        host.binding.movieDetailSeriesSubtitleText.text = subtitle
        host.binding.movieDetailSeriesSubtitleText.visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE
        host.seriesSeasonAdapter.submitItems(seasonRows)
        // Blank ids from the current-row helpers mean nothing is selected, so the adapter
        // selection is left as it is.
        val selectedSeasonId = currentSeriesSeasonRowId(state).ifBlank { null }
        if (selectedSeasonId != null) {
            host.seriesSeasonAdapter.setSelectedId(selectedSeasonId)
        }
        host.seriesBrowserAdapter.submitItems(browserRows)
        val selectedRowId = currentSeriesBrowserSelectedRowId(state).takeIf { it.isNotBlank() }
        if (selectedRowId != null) {
            host.seriesBrowserAdapter.setSelectedId(selectedRowId)
        }
        host.moviePortraitLayout.phoneDetail.onSeriesRendered(
            state,
            if (state.stage == SeriesBrowseStage.QUALITIES) emptyList() else state.seasons,
        )
        // Focus moves only when the caller asks for it and detail mode is on, so background
        // renders never steal focus.
        if (requestFocus && host.isMovieDetailMode) {
            applySeriesFocusTarget(movie, state, focusTarget, seasonRows, browserRows)
        }
    }

    private fun applySeriesFocusTarget(
        movie: MovieItem?,
        state: SeriesDialogState,
        focusTarget: SeriesFocusTarget,
        seasonRows: List<SeriesBrowserRow>,
        browserRows: List<SeriesBrowserRow>,
    ) {
        // CONTINUE falls back to the season-first order when the resume button is not usable. NONE
        // leaves focus unchanged.
        when (focusTarget) {
            SeriesFocusTarget.NONE -> Unit
            SeriesFocusTarget.CONTINUE -> {
                if (focusSeriesResumeButtonIfAvailable(movie)) return
                focusSeasonsThenBrowser(seasonRows, state, browserRows)
            }
            SeriesFocusTarget.SEASON -> focusSeasonsThenBrowser(seasonRows, state, browserRows)
            SeriesFocusTarget.CONTENT -> focusBrowserThenSeasons(browserRows, state, seasonRows)
        }
    }

    private fun focusSeasonsThenBrowser(
        seasonRows: List<SeriesBrowserRow>,
        state: SeriesDialogState,
        browserRows: List<SeriesBrowserRow>,
    ) {
        // Goes to the selected season tab, or the first tab, and only when there are no tabs to
        // the selected or first browser row. focusBrowserThenSeasons below reverses this order.
        if (seasonRows.isNotEmpty()) {
            focusSeriesSeasonRow(currentSeriesSeasonRowId(state).ifBlank { seasonRows.first().id })
        } else if (browserRows.isNotEmpty()) {
            focusSeriesBrowserRow(currentSeriesBrowserSelectedRowId(state).ifBlank { browserRows.first().id })
        }
    }

    private fun focusBrowserThenSeasons(
        browserRows: List<SeriesBrowserRow>,
        state: SeriesDialogState,
        seasonRows: List<SeriesBrowserRow>,
    ) {
        if (browserRows.isNotEmpty()) {
            focusSeriesBrowserRow(currentSeriesBrowserSelectedRowId(state).ifBlank { browserRows.first().id })
        } else if (seasonRows.isNotEmpty()) {
            focusSeriesSeasonRow(currentSeriesSeasonRowId(state).ifBlank { seasonRows.first().id })
        }
    }

    /**
     * Portrait uses PORTRAIT_SERIES_COLUMNS (1). Otherwise seasons use 3 columns, episodes 4, and
     * qualities 2.
     */
    private fun updateSeriesBrowserLayout(stage: SeriesBrowseStage) {
        host.seriesBrowserLayoutManager.spanCount = when {
            host.moviePortraitLayout.isActive -> PORTRAIT_SERIES_COLUMNS
            stage == SeriesBrowseStage.SEASONS -> 3
            stage == SeriesBrowseStage.EPISODES -> 4
            else -> 2
        }
    }

    private fun seriesBrowserTitle(state: SeriesDialogState): String {
        return when (state.stage) {
            SeriesBrowseStage.SEASONS,
            SeriesBrowseStage.EPISODES -> host.getString(R.string.series_browser_title_episodes, resolveSeriesEpisodeDisplayCount(state))
            SeriesBrowseStage.QUALITIES -> {
                // A quality stage with no options and an error message is titled as playback
                // actions, matching the retry row built for it.
                if (state.qualities.isEmpty() && !state.qualityLoadErrorMessage.isNullOrBlank()) {
                    host.getString(R.string.series_browser_title_playback_actions)
                } else {
                    host.getString(R.string.series_browser_title_qualities, state.qualities.size)
                }
            }
        }
    }

    private fun seriesBrowserSubtitle(state: SeriesDialogState): String {
        return when (state.stage) {
            SeriesBrowseStage.SEASONS,
            SeriesBrowseStage.EPISODES -> {
                // While a season loads, the subtitle names that season. Otherwise it names the
                // selected season, or the first season when none is selected.
                if (state.loadingSeasonId > 0) {
                    host.getString(
                        R.string.status_loading_series_episodes_for_season,
                        loadingSeriesSeasonTitle(state),
                    )
                } else {
                    host.getString(
                        R.string.series_browser_subtitle_episodes,
                        state.selectedSeasonTitle.ifBlank { state.seasons.firstOrNull()?.title.orEmpty() },
                    )
                }
            }
            SeriesBrowseStage.QUALITIES -> {
                // In the quality stage an error message replaces the normal subtitle. The normal
                // text names the episode, or the season when the episode title is blank.
                state.qualityLoadErrorMessage.orEmpty().ifBlank {
                    host.getString(
                        R.string.series_browser_subtitle_qualities,
                        state.selectedEpisodeTitle.ifBlank { state.selectedSeasonTitle },
                    )
                }
            }
        }
    }

    /**
     * Prefers the loading season's own title, then the selected season title, then a numbered
     * label built from loadingSeasonId with a floor of 1.
     */
    private fun loadingSeriesSeasonTitle(state: SeriesDialogState): String {
        return state.seasons.firstOrNull { it.id == state.loadingSeasonId }?.title
            ?: state.selectedSeasonTitle.ifBlank { host.getString(R.string.series_season_number, state.loadingSeasonId.coerceAtLeast(1)) }
    }

    /**
     * Row ids are "season:" plus the season id, so currentSeriesSeasonRowId can produce matching
     * ids. The subtitle shows the episode count only when it is known and positive.
     */
    fun buildSeriesSeasonRows(state: SeriesDialogState): List<SeriesBrowserRow> {
        return state.seasons.mapIndexed { index, season ->
            SeriesBrowserRow(
                id = "$SEASON_ROW_PREFIX${season.id}",
                title = season.title,
                subtitle = season.episodeCount?.takeIf { it > 0 }?.let { host.getString(R.string.series_episode_count, it) }.orEmpty(),
                contentIndex = index,
                isSeasonTab = true,
            )
        }
    }

    fun buildSeriesBrowserRows(movie: MovieItem?, state: SeriesDialogState): List<SeriesBrowserRow> {
        return when (state.stage) {
            // The SEASONS stage has no browser rows, because seasons appear only as tabs in the
            // season recycler.
            SeriesBrowseStage.SEASONS -> emptyList()
            SeriesBrowseStage.EPISODES -> {
                buildList {
                    // The placeholder row appears only while a season is loading and no episodes
                    // are shown yet. A contentIndex of -1 marks rows that are not backed by data.
                    if (state.loadingSeasonId > 0 && state.episodes.isEmpty()) {
                        add(
                            SeriesBrowserRow(
                                id = "__series_loading__",
                                title = host.getString(
                                    R.string.status_loading_series_episodes_for_season,
                                    loadingSeriesSeasonTitle(state),
                                ),
                                contentIndex = -1,
                            ),
                        )
                    }
                    state.episodes.forEachIndexed { index, episode ->
                        add(
                            SeriesBrowserRow(
                                id = "$EPISODE_ROW_PREFIX${episode.id}",
                                title = episode.title,
                                subtitle = if (host.moviePortraitLayout.isActive) {
                                    host.getString(
                                        R.string.series_episode_number,
                                        episode.seriesIndex?.takeIf { it > 0 } ?: (index + 1),
                                    )
                                } else {
                                    ""
                                },
                                contentIndex = index,
                                thumbnailUrl = episode.thumbnailUrl,
                            ),
                        )
                    }
                }
            }
            SeriesBrowseStage.QUALITIES -> {
                // An empty quality list becomes a single retry row, so the grid always has
                // something focusable.
                if (state.qualities.isEmpty()) {
                    listOf(
                        SeriesBrowserRow(
                            id = "__series_retry__",
                            title = host.getString(R.string.series_browser_retry),
                            subtitle = "",
                            contentIndex = -1,
                            isPrimaryAction = true,
                        ),
                    )
                } else {
                    // One row per quality. Each label reads "play", or the processing text while
                    // that quality's id is loading.
                    state.qualities.mapIndexed { index, option ->
                        SeriesBrowserRow(
                                id = "$QUALITY_ROW_PREFIX${option.id}",
                                title = host.getString(
                                    if (state.loadingQualityId == option.id) R.string.series_browser_play_processing else R.string.series_browser_play,
                                ),
                                subtitle = "",
                                contentIndex = index,
                                isPrimaryAction = true,
                            )
                    }
                }
            }
        }
    }

    /**
     * Returns "season:<id>" for a positive selected season id, else an empty string, which callers
     * treat as no selection.
     */
    fun currentSeriesSeasonRowId(state: SeriesDialogState): String {
        return state.selectedSeasonId?.takeIf { it > 0 }?.let { "$SEASON_ROW_PREFIX$it" }.orEmpty()
    }

    /**
     * The id format matches what buildSeriesBrowserRows produces for the stage. An empty string
     * means no current row.
     */
    fun currentSeriesBrowserSelectedRowId(state: SeriesDialogState): String {
        return when (state.stage) {
            SeriesBrowseStage.SEASONS -> {
                state.selectedSeasonId?.takeIf { it > 0 }?.let { "$SEASON_ROW_PREFIX$it" }.orEmpty()
            }
            SeriesBrowseStage.EPISODES -> {
                state.selectedEpisodeId?.takeIf { it > 0 }?.let { "$EPISODE_ROW_PREFIX$it" }.orEmpty()
            }
            SeriesBrowseStage.QUALITIES -> {
                // The retry id is chosen only when qualities are empty and an error is set. With
                // no error and no options, the empty quality selection applies.
                if (state.qualities.isEmpty() && !state.qualityLoadErrorMessage.isNullOrBlank()) {
                    "__series_retry__"
                } else {
                    state.selectedQualityId?.takeIf { it.isNotBlank() }?.let { "$QUALITY_ROW_PREFIX$it" }.orEmpty()
                }
            }
        }
    }

    /**
     * Rows are rebuilt from the current state to find the target's position. An unknown id falls
     * back to the first row.
     */
    fun focusSeriesSeasonRow(targetRowId: String) {
        val state = host.seriesDialogState ?: return
        val rows = buildSeriesSeasonRows(state)
        if (rows.isEmpty()) return
        var index = rows.indexOfFirst { it.id == targetRowId }
        if (index < 0) index = 0
        host.seriesSeasonAdapter.setSelectedId(rows[index].id)
        // The detail view scrolls to the series section only when focus comes from outside it, so
        // moving between rows inside the section does not make the page jump.
        if (!isSeriesBrowserAreaFocused()) {
            scrollMovieDetailToSeriesSection()
        }
        host.requestFocusOnRecyclerPosition(host.binding.movieDetailSeriesSeasonRecycler, index)
    }

    /**
     * Same lookup as focusSeriesSeasonRow, using the browser rows of the selected movie.
     */
    fun focusSeriesBrowserRow(targetRowId: String) {
        val state = host.seriesDialogState ?: return
        val rows = buildSeriesBrowserRows(host.selectedMovie, state)
        if (rows.isEmpty()) return
        var index = rows.indexOfFirst { it.id == targetRowId }
        if (index < 0) index = 0
        host.seriesBrowserAdapter.setSelectedId(rows[index].id)
        if (!isSeriesBrowserAreaFocused()) {
            scrollMovieDetailToSeriesSection()
        }
        host.requestFocusOnRecyclerPosition(host.binding.movieDetailSeriesRecycler, index)
    }

    /**
     * Returns true only when focus was moved. This needs a series with remembered history and a
     * visible, enabled play button. Focus is cleared from the series lists and favorite first.
     */
    private fun focusSeriesResumeButtonIfAvailable(movie: MovieItem?): Boolean {
        if (movie?.isSeries != true) return false
        if (rememberedSeriesHistoryForMovie(movie) == null) return false
        val playButton = host.binding.movieDetailPlayButton
        if (playButton.visibility != View.VISIBLE || !playButton.isEnabled) return false
        host.binding.movieDetailSeriesSeasonRecycler.clearFocus()
        host.binding.movieDetailSeriesRecycler.clearFocus()
        host.binding.movieDetailFavoriteButton.clearFocus()
        playButton.requestFocus()
        return true
    }

    /**
     * findFocus covers a focused child inside a recycler as well as the recycler itself.
     */
    private fun isSeriesBrowserAreaFocused(): Boolean {
        return host.binding.movieDetailSeriesSeasonRecycler.hasFocus() ||
            host.binding.movieDetailSeriesSeasonRecycler.findFocus() != null ||
            host.binding.movieDetailSeriesRecycler.hasFocus() ||
            host.binding.movieDetailSeriesRecycler.findFocus() != null
    }

    /**
     * Guards wireTopRowScroll so the global focus listener is added only once.
     */
    private var topRowScrollWired = false

    // Scrolls the detail view back to the top when focus enters the action row.
    fun wireTopRowScroll() {
        // Nothing is wired before the binding exists. A later call, such as from
        // resetMovieDetailScroll, retries.
        if (topRowScrollWired || !host.isBindingInitialized) return
        topRowScrollWired = true
        val scroll = host.binding.movieDetailScrollView
        scroll.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus == null || !host.isMovieDetailMode) return@addOnGlobalFocusChangeListener
            if (!host.isViewWithin(newFocus, host.binding.movieDetailActionRow)) return@addOnGlobalFocusChangeListener
            if (scroll.scrollY != 0) {
                // Posted so the scroll runs after the focus change has finished its own scroll
                // handling.
                scroll.post { scroll.smoothScrollTo(0, 0) }
            }
        }
    }

    /**
     * Skipped when the section is hidden, outside detail mode, or when the phone detail with its
     * favourite pill is in use.
     */
    private fun scrollMovieDetailToSeriesSection() {
        if (!host.isBindingInitialized || !host.isMovieDetailMode) return
        if (host.binding.movieDetailSeriesSection.visibility != View.VISIBLE) return
        if (host.moviePortraitLayout.phoneDetail.showsFavoritePill) return
        host.binding.movieDetailScrollView.post {
            // The target is the section's top minus SERIES_SCROLL_INSET_DP (18 dp), clamped at 0.
            // It is computed inside post so layout positions are current.
            val y = (host.binding.movieDetailSeriesSection.top - host.dpToPx(SERIES_SCROLL_INSET_DP)).coerceAtLeast(0)
            if (host.binding.movieDetailScrollView.scrollY != y) {
                host.binding.movieDetailScrollView.smoothScrollTo(0, y)
            }
        }
    }

    /**
     * Scrolls to the episodes the first time after the flag is reset; later calls scroll only with
     * force. The flag is reset by resetMovieDetailScroll, clearMovieSeriesState and each probe.
     */
    fun revealSeriesEpisodes(force: Boolean = false) {
        if (!host.seriesEpisodeRevealDone) {
            host.seriesEpisodeRevealDone = true
        } else if (!force) {
            return
        }
        scrollMovieDetailToSeriesSection()
    }

    /**
     * Called on every movie change. It wires the top-row listener, allows the next episode reveal
     * and jumps to the top without animation.
     */
    private fun resetMovieDetailScroll() {
        if (!host.isBindingInitialized) return
        wireTopRowScroll()
        host.seriesEpisodeRevealDone = false
        host.binding.movieDetailScrollView.scrollTo(0, 0)
    }

    /**
     * Clearing the pending id as well as removing the runnable covers a runnable that has already
     * been dequeued.
     */
    private fun cancelPendingMovieFocusSettle() {
        host.pendingMovieFocusSettleMovieId = ""
        host.uiHandler.removeCallbacks(host.movieFocusSettleRunnable)
    }

    /**
     * Only a plain movie with an id and a stream command is eligible; series and episodes never
     * are.
     */
    private fun shouldPrefetchMoviePlayback(movie: MovieItem?): Boolean {
        return movie != null &&
            movie.id.isNotBlank() &&
            movie.cmd.isNotBlank() &&
            !movie.isSeries &&
            !movie.isSeriesEpisode
    }

    /**
     * Logs only when a job existed, but always clears the job, movie id and portal URL, so the
     * fields never describe a cancelled job.
     */
    fun cancelMoviePlaybackPrefetch(reason: String) {
        host.moviePlaybackPrefetchDeferred?.let { deferred ->
            deferred.cancel(CancellationException(reason))
            AppLogging.i("EvneNix", "movie_prefetch canceled movieId=${host.moviePlaybackPrefetchMovieId} reason=$reason")
        }
        host.moviePlaybackPrefetchDeferred = null
        host.moviePlaybackPrefetchMovieId = ""
        host.moviePlaybackPrefetchPortalUrl = ""
    }

    /**
     * Returns the cached entry while it is younger than MOVIE_STREAM_CACHE_TTL_MS, has a URL and
     * was resolved for the same portal. Otherwise the entry is removed and null is returned. For
     * example, resolved at 100000 ms and checked at 121000 ms gives an age of 21000, which is
     * expired.
     */
    fun consumeValidCachedMovieStream(movieId: String, portalUrl: String): CachedMovieStream? {
        val cached = host.movieStreamCacheByMovieId[movieId] ?: return null
        val expired = SystemClock.elapsedRealtime() - cached.resolvedAtElapsedMs > MOVIE_STREAM_CACHE_TTL_MS
        if (expired || cached.url.isBlank() || cached.portalUrl != portalUrl) {
            host.movieStreamCacheByMovieId.remove(movieId)
            return null
        }
        return cached
    }

    /**
     * Entries without a movie id or URL are ignored. A new entry overwrites the old one and
     * restarts the TTL.
     */
    fun rememberCachedMovieStream(movieId: String, url: String, portalUrl: String) {
        if (movieId.isBlank() || url.isBlank()) return
        host.movieStreamCacheByMovieId[movieId] = CachedMovieStream(
            url = url,
            resolvedAtElapsedMs = SystemClock.elapsedRealtime(),
            portalUrl = portalUrl,
        )
    }

    /**
     * Gates are checked in order: eligibility, client, rate limit, session refresh, casting, valid
     * cache, then an equivalent running job. Only after all of them does a new job replace the
     * old.
     */
    fun prefetchMoviePlaybackIfEligible(movie: MovieItem) {
        if (!shouldPrefetchMoviePlayback(movie)) {
            cancelMoviePlaybackPrefetch(reason = "movie_not_eligible")
            return
        }
        // Without a client, or while a session refresh runs, the method returns without cancelling
        // the existing job.
        val client = host.currentClient ?: return
        if (client.portalRateLimitRemainingMs() > 0L) {
            cancelMoviePlaybackPrefetch(reason = "portal_rate_limited")
            return
        }
        if (host.portalSessionRefreshInProgress) return
        if (CastRelay.isServing() || CastHandoff.targetOf(host) != CastHandoff.Target.NONE) {
            cancelMoviePlaybackPrefetch(reason = "casting")
            return
        }

        val currentPortalUrl = host.currentPortalConfig?.baseUrl.orEmpty()
        // A valid cached stream means no request is needed.
        if (consumeValidCachedMovieStream(movie.id, currentPortalUrl) != null) return
        val existingJob = host.moviePlaybackPrefetchDeferred
        // A running job for the same movie and portal is reused rather than restarted.
        if (existingJob != null && !existingJob.isCompleted &&
            host.moviePlaybackPrefetchMovieId == movie.id &&
            host.moviePlaybackPrefetchPortalUrl == currentPortalUrl
        ) {
            return
        }

        cancelMoviePlaybackPrefetch(reason = "switch_movie")
        host.moviePlaybackPrefetchStarted = false
        // The IO job waits MOVIE_PREFETCH_SETTLE_MS (1.5 s) first. Scrolling across titles cancels
        // each job during the delay, before any network request is made.
        val deferred = host.lifecycleScope.async(Dispatchers.IO) {
            delay(MOVIE_PREFETCH_SETTLE_MS)
            host.moviePlaybackPrefetchStarted = true
            AppLogging.i("EvneNix", "movie_prefetch start movieId=${movie.id} title=${movie.title}")
            client.resolveMovieStreamQuietly(movie)
        }
        // Job, movie id and portal URL are recorded together, which later checks compare as a set.
        host.moviePlaybackPrefetchDeferred = deferred
        host.moviePlaybackPrefetchMovieId = movie.id
        host.moviePlaybackPrefetchPortalUrl = currentPortalUrl
        // The watcher awaits the result and caches it only if the same movie and portal are still
        // active. A blank result is logged as a miss.
        host.lifecycleScope.launch {
            try {
                val result = deferred.await()
                val liveMovie = host.selectedMovie ?: return@launch
                val livePortalUrl = host.currentPortalConfig?.baseUrl.orEmpty()
                if (liveMovie.id != movie.id || livePortalUrl != currentPortalUrl) {
                    AppLogging.i(
                        "EvneNix",
                        "movie_prefetch stale movieId=${movie.id} activeMovieId=${liveMovie.id} portalChanged=${livePortalUrl != currentPortalUrl}",
                    )
                    return@launch
                }
                if (result.isNullOrBlank()) {
                    AppLogging.i("EvneNix", "movie_prefetch miss movieId=${movie.id}")
                    return@launch
                }
                rememberCachedMovieStream(movie.id, result, currentPortalUrl)
                AppLogging.i("EvneNix", "movie_prefetch ready movieId=${movie.id}")
            } catch (cancel: CancellationException) {
                // Rethrown so cancellation of the job or the scope propagates instead of being
                // logged as an error.
                throw cancel
            } catch (error: Exception) {
                AppLogging.w("EvneNix", "movie_prefetch error movieId=${movie.id}", error)
            } finally {
                // The fields are cleared only if they still describe this job. A newer job is
                // never touched, and the movie id and portal survive when the job was cancelled.
                if (host.moviePlaybackPrefetchDeferred === deferred && host.moviePlaybackPrefetchMovieId == movie.id) {
                    host.moviePlaybackPrefetchDeferred = null
                    if (!deferred.isCancelled) {
                        host.moviePlaybackPrefetchMovieId = ""
                        host.moviePlaybackPrefetchPortalUrl = ""
                    }
                }
            }
        }
    }

    /**
     * The hero is shown only when the poster pipeline allows it, a movie is set and portrait
     * layout is off.
     */
    fun updateModernMovieHero(movie: MovieItem?) {
        if (!host.canUpdateActivityUi()) return
        val showModernHero = host.moviePosterPipeline.shouldShowModernMovieHero() && movie != null && !host.moviePortraitLayout.isActive
        host.binding.movieModernHeroPanel.visibility = if (showModernHero) View.VISIBLE else View.GONE
        if (!showModernHero || movie == null) {
            // Hiding clears any pending Glide load, the image and the poster tag, so a late load
            // cannot fill the hidden view.
            Glide.with(host).clear(host.binding.movieModernHeroPosterImage)
            host.binding.movieModernHeroPosterImage.setImageDrawable(null)
            host.binding.movieModernHeroPosterImage.setTag(R.id.moviePosterImage, null)
            host.binding.movieModernHeroPosterFallbackText.visibility = View.GONE
            return
        }
        host.binding.movieModernHeroTitleText.text = movie.title
        host.binding.movieModernHeroMetaText.text = buildMovieMeta(movie)
        host.binding.movieModernHeroDescriptionText.text =
            movie.description.ifBlank { host.getString(R.string.movie_description_placeholder) }
        host.moviePosterPipeline.loadHeroPoster(
            host.binding.movieModernHeroPosterImage,
            host.binding.movieModernHeroPosterFallbackText,
            movie.posterUrl,
        )
    }
    /**
     * Prefers the paged total when positive, else the number of loaded episodes. For example, 12
     * loaded of a total of 40 gives 40.
     */
    private fun resolveSeriesEpisodeDisplayCount(state: SeriesDialogState): Int {
        return state.episodePageState?.totalCount?.takeIf { it > 0 } ?: state.episodes.size
    }
    /**
     * Without a client, series state is cleared and play is refreshed as a plain title.
     */
    fun prepareMoviePlaybackOptions(movie: MovieItem, autoOpenSeries: Boolean) {
        val client = host.currentClient
        if (client == null) {
            clearMovieSeriesState()
            updateMovieDetailPlayButton(movie)
            return
        }

        // Each probe takes a new sequence number, and the state is cleared so the play button
        // shows the loading mode while the probe runs.
        host.movieSeriesProbeSeq += 1
        val probeSeq = host.movieSeriesProbeSeq
        host.movieSeriesProbeInProgress = true
        host.seriesDialogState = null
        updateMovieDetailPlayButton(movie, loadingSeriesProbe = true)
        host.lifecycleScope.launch {
            // Any failure becomes a null result, which leaves no series state.
            val result = try {
                withContext(Dispatchers.IO) { client.probeMovieSeries(movie) }
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                AppLogging.w("EvneNix", "series_probe error movieId=${movie.id}", error)
                null
            }

            // Results are dropped if another probe or clearMovieSeriesState ran since, or if the
            // selection changed.
            if (host.movieSeriesProbeSeq != probeSeq || host.selectedMovie?.id != movie.id) return@launch

            host.movieSeriesProbeInProgress = false
            // A title counts as series if it was flagged so or the probe found seasons. A null
            // result leaves no state even for a flagged series.
            val isSeriesContent = movie.isSeries || result?.seasons?.isNotEmpty() == true
            host.seriesDialogState = if (!isSeriesContent || result == null) {
                null
            } else {
                SeriesDialogState(
                    movieId = movie.id,
                    seasons = result.seasons,
                    preloadedEpisodesBySeasonId = result.preloadedEpisodesBySeasonId.toMutableMap(),
                    preloadedEpisodePagesBySeasonId = result.preloadedEpisodePagesBySeasonId.toMutableMap(),
                )
            }
            host.seriesEpisodeRevealDone = false
            updateMovieDetailPlayButton(movie, loadingSeriesProbe = false)
            // Focus follows the new state only while detail mode is on.
            renderSeriesBrowser(movie, requestFocus = host.isMovieDetailMode)
            // When the phone detail is showing in portrait, series selection is not opened
            // automatically.
            if (host.moviePortraitLayout.isActive && host.moviePortraitLayout.phoneDetailVisible) {
                return@launch
            }
            if (autoOpenSeries && isSeriesContent && result != null && host.isMovieDetailMode) {
                openSeriesSelectionForMovie(movie, host.seriesDialogState ?: return@launch)
            }
        }
    }

    /**
     * A single season skips the season step and goes straight to its episodes, shown from the
     * preloaded list when present, otherwise loaded. Several seasons open the season stage.
     */
    fun openSeriesSelectionForMovie(movie: MovieItem, state: SeriesDialogState) {
        val hasContinuePlaying = rememberedSeriesHistoryForMovie(movie) != null
        if (state.seasons.size == 1) {
            val season = state.seasons.first()
            val preloadedEpisodes = state.preloadedEpisodesBySeasonId[season.id].orEmpty()
            if (preloadedEpisodes.isNotEmpty()) {
                host.seriesBrowseSection.showSeriesEpisodeStage(
                    state,
                    season,
                    preloadedEpisodes,
                    true,
                    state.preloadedEpisodePagesBySeasonId[season.id],
                    hasContinuePlaying,
                )
                host.seriesBrowseSection.maybeLoadMoreSeriesEpisodesNearSelection(movie)
            } else {
                loadSeriesEpisodesForBrowser(movie, state, season, requestFocus = true, preferContinuePlaying = hasContinuePlaying)
            }
        } else {
            showSeriesSeasonStage(state, requestFocus = true, preferContinuePlaying = hasContinuePlaying)
        }
    }

    /**
     * Uses the EPISODES stage with season tabs beside the episodes, resets quality state and the
     * continue-playing selection, then selects the current season or the first one.
     */
    fun showSeriesSeasonStage(
        state: SeriesDialogState,
        requestFocus: Boolean,
        preferContinuePlaying: Boolean = false,
    ) {
        state.stage = SeriesBrowseStage.EPISODES
        host.seriesBrowseSection.resetSeriesQualityState(state)
        state.selectedContinuePlaying = false
        val movie = host.selectedMovie
        val season = state.seasons.firstOrNull { it.id == state.selectedSeasonId } ?: state.seasons.firstOrNull()
        // The resume button gets focus only when focus was requested, continue-playing is
        // preferred and history exists; otherwise the season tabs do.
        val focusTarget = if (requestFocus && preferContinuePlaying && rememberedSeriesHistoryForMovie(movie) != null) {
            SeriesFocusTarget.CONTINUE
        } else {
            SeriesFocusTarget.SEASON
        }
        // With no season or no selected movie, the selection and episodes are cleared and the
        // empty state is rendered.
        if (season == null || movie == null) {
            state.selectedSeasonId = 0
            state.selectedSeasonTitle = ""
            state.episodes = emptyList()
            state.episodePageState = null
            renderSeriesBrowser(host.selectedMovie, requestFocus, focusTarget)
            return
        }
        host.seriesBrowseSection.updateSelectedSeriesSeason(state, season)
        renderSeriesBrowser(host.selectedMovie, requestFocus, focusTarget)
        // Episodes are fetched only when none are loaded yet for the selected season.
        if (state.episodes.isEmpty()) {
            host.seriesBrowseSection.showOrLoadSeriesEpisodesForSeason(
                movie,
                state,
                season,
                false,
                preferContinuePlaying = preferContinuePlaying,
            )
        }
    }

    /**
     * Forwards to showOrLoadSeriesEpisodesForSeason with two fixed positional flags, keeping the
     * caller's focus request, season row index and continue-playing preference.
     */
    fun loadSeriesEpisodesForBrowser(
        movie: MovieItem,
        state: SeriesDialogState,
        season: SeriesSeason,
        requestFocus: Boolean,
        seasonRowIndex: Int? = null,
        preferContinuePlaying: Boolean = false,
    ) {
        host.seriesBrowseSection.showOrLoadSeriesEpisodesForSeason(
            movie,
            state,
            season,
            requestFocus,
            false,
            seasonRowIndex,
            preferContinuePlaying,
            true,
        )
    }

    /**
     * Returns true when back was handled inside the series browser. It returns false when there is
     * no series state for the selected movie, so the caller can close the detail.
     */
    fun handleMovieDetailBack(): Boolean {
        val movie = host.selectedMovie ?: return false
        val state = host.seriesDialogState?.takeIf { it.movieId == movie.id } ?: return false
        return when (state.stage) {
            SeriesBrowseStage.SEASONS -> false
            SeriesBrowseStage.EPISODES -> {
                val episodeReady = host.binding.movieDetailSeriesRecycler.hasFocus() ||
                    host.binding.movieDetailSeriesRecycler.findFocus() != null
                // From the episode list, back moves focus up to the season tab, unless the series
                // lists episodes directly with no season step.
                if (!state.directEpisodes && episodeReady) {
                    focusSeriesSeasonRow(
                        currentSeriesSeasonRowId(state).ifBlank {
                            buildSeriesSeasonRows(state).firstOrNull()?.id.orEmpty()
                        },
                    )
                    true
                } else {
                    false
                }
            }
            // Back from the quality stage returns to the episode list of the selected season.
            SeriesBrowseStage.QUALITIES -> {
                host.seriesBrowseSection.showSeriesEpisodeStage(
                    state,
                    host.seriesBrowseSection.resolveSelectedSeriesSeason(state),
                    state.episodes,
                    true,
                )
                true
            }
        }
    }

    /**
     * Does nothing outside detail mode. Focus returns to the selected movie's card, or to the
     * category when the movie id is blank.
     */
    fun closeMovieDetail(requestGridFocus: Boolean) {
        if (!host.isMovieDetailMode) return
        host.pendingHomeMovieReturnContext = null
        host.movieBrowseSection.setMovieDetailMode(false)
        if (!requestGridFocus) return
        val movieId = host.selectedMovie?.id?.takeIf { it.isNotBlank() }
        if (movieId != null) {
            host.movieBrowseSection.focusMovieCard(movieId)
        } else {
            host.movieBrowseSection.focusSelectedMovieCategory()
        }
    }

    // Season download button and its hint, created lazily
    private var seasonDownloadButton: TextView? = null
    /**
     * The hint shown above the episodes together with the season download button.
     */
    private var seasonDownloadHint: TextView? = null

    /**
     * Created only once. The button is appended to the action row at 56 dp height, and the hint is
     * inserted right after the series title, or at index 1 if the title is missing.
     */
    private fun ensureSeasonDownloadButton(): TextView {
        seasonDownloadButton?.let { return it }
        val row = host.binding.movieDetailActionRow
        val textColor = resolveThemeColor(host, R.attr.stbColorText)
        val btn = TextView(host).apply {
            text = host.getString(R.string.series_download_season)
            setTextColor(textColor)
            textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            background = androidx.core.content.ContextCompat
                .getDrawable(host, R.drawable.bg_movie_detail_icon_button)
            setPadding(host.dpToPx(18), 0, host.dpToPx(20), 0)
            val icon = androidx.core.content.ContextCompat
                .getDrawable(host, R.drawable.ic_download)
                ?.mutate()?.apply {
                    setTint(textColor)
                    val s = host.dpToPx(20)
                    setBounds(0, 0, s, s)
                }
            setCompoundDrawablesRelative(icon, null, null, null)
            compoundDrawablePadding = host.dpToPx(10)
            gravity = android.view.Gravity.CENTER_VERTICAL
            maxLines = 1
            isFocusable = true
            isClickable = true
            stateListAnimator = null
            setOnClickListener { host.downloadsSection.downloadSelectedSeason() }
        }
        row.addView(
            btn,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                host.dpToPx(56),
            ).apply { marginStart = host.dpToPx(14) },
        )

        val parent = host.binding.movieDetailSeriesSection
        val seriesTitle = host.binding.movieDetailSeriesTitleText
        val index = parent.indexOfChild(seriesTitle).let { if (it < 0) 0 else it }
        val accentColor = resolveThemeColor(host, R.attr.stbColorAccent)
        val hint = TextView(host).apply {
            text = host.getString(R.string.dlc_tip)
            setTextColor(textColor)
            textSize = 13f
            gravity = android.view.Gravity.CENTER_VERTICAL
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = host.dpToPx(12).toFloat()
                // The hint fill uses the accent colour at alpha 38 of 255 and the stroke at alpha
                // 128, so it tints lightly without hiding text.
                setColor(androidx.core.graphics.ColorUtils.setAlphaComponent(accentColor, 38))
                setStroke(host.dpToPx(1), androidx.core.graphics.ColorUtils.setAlphaComponent(accentColor, 128))
            }
            setPadding(host.dpToPx(12), host.dpToPx(8), host.dpToPx(14), host.dpToPx(8))
            val dlIcon = androidx.core.content.ContextCompat
                .getDrawable(host, R.drawable.ic_download)
                ?.mutate()?.apply {
                    setTint(accentColor)
                    val s = host.dpToPx(18)
                    setBounds(0, 0, s, s)
                }
            setCompoundDrawablesRelative(dlIcon, null, null, null)
            compoundDrawablePadding = host.dpToPx(10)
        }
        parent.addView(
            hint,
            index + 1,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = host.dpToPx(6)
                bottomMargin = host.dpToPx(10)
            },
        )
        // Font scaling is applied explicitly because these views are built in code after the
        // layout was inflated.
        AppFontScaleHelper.applyToViewTree(btn)
        AppFontScaleHelper.applyToViewTree(hint)
        seasonDownloadHint = hint
        seasonDownloadButton = btn
        return btn
    }

    /**
     * Download is offered only in the EPISODES stage with episodes loaded and a download handler
     * set on the adapter. The views are not created until they are first needed.
     */
    private fun bindSeasonDownloadButton(state: SeriesDialogState) {
        val canDownload = state.stage == SeriesBrowseStage.EPISODES &&
            state.episodes.isNotEmpty() &&
            host.seriesBrowserAdapter.onDownload != null
        if (canDownload) {
            ensureSeasonDownloadButton().visibility = View.VISIBLE
            seasonDownloadHint?.visibility = View.VISIBLE
        } else {
            seasonDownloadButton?.visibility = View.GONE
            seasonDownloadHint?.visibility = View.GONE
        }
    }

    /**
     * Row-id prefixes link the builders with the selection helpers. The timings are the 1.5 s
     * prefetch delay, the 20 s stream cache lifetime and the 4 s feedback duration.
     */
    private companion object {
        const val TV_DETAIL_CONTENT_WIDTH_DP = 560
        const val EPISODE_ROW_PREFIX = "episode:"
        const val QUALITY_ROW_PREFIX = "quality:"
        const val SEASON_ROW_PREFIX = "season:"
        const val SERIES_SCROLL_INSET_DP = 18

        const val MOVIE_PREFETCH_SETTLE_MS = 1500L

        const val MOVIE_STREAM_CACHE_TTL_MS = 20_000L

        const val MOVIE_DETAIL_FEEDBACK_DURATION_MS = 4_000L

        private const val PORTRAIT_SERIES_COLUMNS = 1
    }
}
