/*
 * Loads movie poster images with Glide for the main poster, the modern and detail backdrops, hero
 * images and grid cells, and warms Glide's cache ahead of scrolling. Every load starts from
 * posterRequestModels, which turns one poster URL into candidate request URLs carrying the current
 * client's playback headers and drops candidates already recorded as failed. The loaders build one
 * Glide request per candidate and attach the later ones through error(). Listeners write failures
 * and successes back into the host's failure sets, which later calls to posterRequestModels read,
 * and the grid path also keeps per-source retry counts here. Each image view's
 * R.id.moviePosterImage tag holds the source URL it was last bound to, so repeat calls can skip a
 * reload and late callbacks can tell when the view has moved on to another movie.
 */
package com.evnenix.tv.main

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.RightAlignedCropImageView
import com.evnenix.tv.databinding.ItemMovieBinding
import com.evnenix.tv.model.HomeLayoutMode
import com.evnenix.tv.model.MovieItem
import com.evnenix.tv.model.MoviePosterSizeMode
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no view state of its own apart from posterRetryAttempts; views, failure sets, preload
 * anchors and layout settings are all read from and written to host.
 */
internal class MoviePosterPipeline(internal val host: MainActivity) {

    /**
     * Counts delayed retries per trimmed source poster URL for grid and list binds. Within this
     * class, only a successful grid load removes an entry, so a source that keeps failing stays
     * capped at POSTER_RETRY_MAX.
     */
    internal val posterRetryAttempts = HashMap<String, Int>()

    /**
     * The GRID layout moves the chosen size one step smaller and MODERN moves it one step larger,
     * clamped at the ends. For example, GRID with LARGE gives STANDARD, while MODERN with COMPACT
     * gives STANDARD; CLASSIC uses the setting unchanged.
     */
    fun effectiveMoviePosterSizeMode(): MoviePosterSizeMode {
        return when (host.homeLayoutMode) {
            HomeLayoutMode.CLASSIC -> host.moviePosterSizeMode
            HomeLayoutMode.GRID -> when (host.moviePosterSizeMode) {
                MoviePosterSizeMode.COMPACT, MoviePosterSizeMode.STANDARD -> MoviePosterSizeMode.COMPACT
                MoviePosterSizeMode.LARGE -> MoviePosterSizeMode.STANDARD
            }
            HomeLayoutMode.MODERN -> when (host.moviePosterSizeMode) {
                MoviePosterSizeMode.COMPACT -> MoviePosterSizeMode.STANDARD
                MoviePosterSizeMode.STANDARD, MoviePosterSizeMode.LARGE -> MoviePosterSizeMode.LARGE
            }
        }
    }

    /**
     * The thumbnail size comes from the effective mode, not the raw setting, so the preload size
     * and the bind override size stay the same for a given layout.
     */
    fun moviePosterThumbWidthPx(): Int = host.dpToPx(effectiveMoviePosterSizeMode().thumbWidthDp)

    fun moviePosterThumbHeightPx(): Int = host.dpToPx(effectiveMoviePosterSizeMode().thumbHeightDp)

    fun isMoviePosterKnownBroken(posterUrl: String): Boolean = host.movieCatalogSection.isMoviePosterKnownBroken(posterUrl)

    /**
     * Each pair is (request URL string, GlideUrl). The string is the key used in
     * host.failedMoviePosterRequestUrls, and the GlideUrl is what Glide loads. The result is empty
     * when there is no current client or the source is already known broken.
     */
    fun posterRequestModels(posterUrl: String): List<Pair<String, GlideUrl>> {
        val client = host.currentClient ?: return emptyList()
        if (isMoviePosterKnownBroken(posterUrl)) return emptyList()
        val headers = client.playbackHeaders()
        return client.posterRequestUrls(posterUrl)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .let(PosterQuality::withSharperFirst)
            .filter { requestUrl -> requestUrl !in host.failedMoviePosterRequestUrls }
            .toList()
            .also { models ->
                if (models.isEmpty()) {
                    // When every candidate has been filtered out, the source itself is recorded as
                    // failed, so isMoviePosterKnownBroken can make later calls return early.
                    host.movieCatalogSection.rememberFailedMoviePosterSource(posterUrl)
                }
            }
            .map { requestUrl -> requestUrl to MoviePosterSources.buildPosterGlideUrl(requestUrl, headers) }
    }

    /**
     * Resets both dedup keys so the next upcoming-preload and viewport-preload calls run even if
     * their anchor or range matches the previous one. Long.MIN_VALUE can never equal a real
     * signature, because a start index of zero or more leaves the sign bit clear.
     */
    fun resetMoviePosterPreloadState() {
        host.lastMoviePosterPreloadAnchorIndex = -1
        host.lastMoviePosterViewportPreloadSignature = Long.MIN_VALUE
    }

    /**
     * Warms the first maxCount movies. For example, maxCount 10 with 4 movies gives endIndex
     * min(9, 3) = 3, so indices 0..3 are warmed. The return value counts movies for which a
     * preload was started, not images that loaded.
     */
    fun warmMoviePosterBatch(
        movies: List<MovieItem>,
        maxCount: Int,
        priority: Priority,
    ): Int = if (movies.isEmpty() || maxCount <= 0) {
        0
    } else {
        preloadMoviePosterThumbnailRange(
            movies,
            startIndex = 0,
            endIndex = min(maxCount - 1, movies.lastIndex),
            priority = priority,
        )
    }

    /**
     * Clamps the range to the list, so callers can pass indices below zero or past the end. A
     * range that is empty after clamping warms nothing and returns 0.
     */
    private fun preloadMoviePosterThumbnailRange(
        movies: List<MovieItem>,
        startIndex: Int,
        endIndex: Int,
        priority: Priority,
    ): Int {
        if (movies.isEmpty()) return 0
        var warmed = 0
        val safeStart = startIndex.coerceAtLeast(0)
        val safeEnd = endIndex.coerceAtMost(movies.lastIndex)
        if (safeStart > safeEnd) return 0
        val requestManager = Glide.with(host)
        for (index in safeStart..safeEnd) {
            if (requestManager.preloadMoviePosterThumbnail(movies[index], priority)) {
                warmed++
            }
        }
        return warmed
    }

    /**
     * Returns false, and starts nothing, when the movie has no usable candidate. Otherwise the
     * first candidate is the primary request, and each later candidate is passed to error() with
     * its own failure listener.
     */
    private fun RequestManager.preloadMoviePosterThumbnail(movie: MovieItem, priority: Priority): Boolean {
        val requestModels = posterRequestModels(movie.posterUrl)
        if (requestModels.isEmpty()) return false
        // The preload is decoded at the exact thumbnail size through override(), and the disk
        // cache keeps both data and resources, so a later bind at the same size can be served from
        // cache.
        var request = preloadMoviePosterThumbnailRequest(priority, requestModels.first().second)
        (1..requestModels.lastIndex).forEach { index ->
            request = request.error(
                preloadMoviePosterThumbnailRequest(priority, requestModels[index].second)
                    .listener(
                        preloadFallbackFailureListener(
                            sourcePosterUrl = movie.posterUrl,
                            requestUrl = requestModels[index].first,
                            isLastCandidate = index == requestModels.lastIndex,
                        ),
                    ),
            )
        }
        // This listener belongs to the primary request only; the error() candidates were given
        // their own listeners above.
        request
            .listener(
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // On a cacheable failure, the first candidate URL is recorded. The source is
                        // recorded only when there is no other candidate to try.
                        if (MoviePosterSources.shouldCacheMoviePosterFailure(e)) {
                            rememberFailedPosterRequestUrls(listOf(requestModels.first().first))
                            if (requestModels.size == 1) {
                                host.movieCatalogSection.rememberFailedMoviePosterSource(movie.posterUrl)
                            }
                        }
                        // Returning false leaves Glide's normal failure handling in place;
                        // preloads have no view to update.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean = false
                },
            )
            .preload(
                moviePosterThumbWidthPx(),
                moviePosterThumbHeightPx(),
            )
        return true
    }

    /**
     * Uses fitCenter at the thumbnail size. The grid binds in this class also use fitCenter when
     * cropToFill is false, with the same thumbnail override.
     */
    private fun RequestManager.preloadMoviePosterThumbnailRequest(
        priority: Priority,
        url: GlideUrl,
    ): RequestBuilder<Drawable> {
        return load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .fitCenter()
            .dontAnimate()
            .priority(priority)
            .override(
                moviePosterThumbWidthPx(),
                moviePosterThumbHeightPx(),
            )
    }

    /**
     * Builds the failure listener for a candidate after the first. It records that candidate's URL
     * on a cacheable failure, and it records the whole source only when it is the final candidate.
     */
    private fun preloadFallbackFailureListener(
        sourcePosterUrl: String,
        requestUrl: String,
        isLastCandidate: Boolean,
    ): RequestListener<Drawable> =
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean,
            ): Boolean {
                if (MoviePosterSources.shouldCacheMoviePosterFailure(e)) {
                    rememberFailedPosterRequestUrls(listOf(requestUrl))
                    if (isLastCandidate) {
                        host.movieCatalogSection.rememberFailedMoviePosterSource(sourcePosterUrl)
                    }
                }
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean = false
        }

    /**
     * Unlike rememberFailedMoviePosterRequestUrl, this neither trims the URLs nor skips
     * duplicates, and it always passes the set on to trimMoviePosterFailureCache.
     */
    private fun rememberFailedPosterRequestUrls(requestUrls: List<String>) {
        requestUrls
            .filter { it.isNotBlank() }
            .forEach(host.failedMoviePosterRequestUrls::add)
        MoviePosterSources.trimMoviePosterFailureCache(host.failedMoviePosterRequestUrls)
    }

    /**
     * The anchor is the index of anchorMovieId when it is found; otherwise the previous anchor, or
     * 0 if there was none. The method returns early when the anchor has not changed. So an unknown
     * ID after an earlier preload does nothing, while the first call with no ID warms indices
     * 1..12.
     */
    fun preloadUpcomingMoviePosters(anchorMovieId: String? = null) {
        if (host.displayedMovies.isEmpty()) return
        val anchorIndex = anchorMovieId
            ?.let { id -> host.displayedMovies.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
            ?: host.lastMoviePosterPreloadAnchorIndex.takeIf { it >= 0 }
            ?: 0
        if (anchorIndex == host.lastMoviePosterPreloadAnchorIndex) return
        host.lastMoviePosterPreloadAnchorIndex = anchorIndex
        // Warms the UPCOMING_WARM_AHEAD items after the anchor at low priority. For anchor 5 that
        // is indices 6..17, clamped to the list; the anchor item itself is not included.
        preloadMoviePosterThumbnailRange(
            host.displayedMovies,
            startIndex = anchorIndex + 1,
            endIndex = anchorIndex + UPCOMING_WARM_AHEAD,
            priority = Priority.LOW,
        )
    }

    /**
     * Warms whole rows around the visible grid, with more rows on the side the user is scrolling
     * toward. For example, with 4 columns, visible positions 20..35 and scrollDirection > 0, the
     * range is 20 - 1*4 = 16 to 35 + 4*4 = 51, clamped to lastIndex.
     */
    fun preloadMoviePostersNearViewport(scrollDirection: Int): Int {
        if (host.displayedMovies.isEmpty()) return 0
        val firstVisible = movieGridFirstVisiblePosition()
        if (firstVisible == RecyclerView.NO_POSITION) return 0
        val lastVisible = movieGridLastVisiblePosition()
        if (lastVisible == RecyclerView.NO_POSITION) return 0
        val spanCount = host.movieGridSpanCount.coerceAtLeast(1)
        val rowsBehind = when {
            scrollDirection > 0 -> 1
            scrollDirection < 0 -> 4
            else -> 2
        }
        val rowsAhead = when {
            scrollDirection > 0 -> 4
            scrollDirection < 0 -> 1
            else -> 3
        }
        val startIndex = (firstVisible - rowsBehind * spanCount).coerceAtLeast(0)
        val endIndex = (lastVisible + rowsAhead * spanCount).coerceAtMost(host.displayedMovies.lastIndex)
        // Packs start into the high 32 bits and end into the low 32 bits. For example, 16..51
        // becomes (16 shl 32) or 51. The same visible range seen again in a later scroll callback
        // then returns 0 without issuing requests.
        val signature = (startIndex.toLong() shl 32) or (endIndex.toLong() and 0xffffffffL)
        if (signature == host.lastMoviePosterViewportPreloadSignature) return 0
        host.lastMoviePosterViewportPreloadSignature = signature
        return preloadMoviePosterThumbnailRange(
            movies = host.displayedMovies,
            startIndex = startIndex,
            endIndex = endIndex,
            priority = Priority.NORMAL,
        )
    }

    /**
     * Scans attached children instead of asking the layout manager. Children without an adapter
     * position, such as views being removed, are skipped. NO_POSITION comes back when the binding
     * isn't ready or no child has a position.
     */
    private fun movieGridFirstVisiblePosition(): Int {
        if (!host.isBindingInitialized) return RecyclerView.NO_POSITION
        val grid = host.binding.movieRecycler
        var minPosition = RecyclerView.NO_POSITION
        for (index in 0 until grid.childCount) {
            val position = grid.getChildAdapterPosition(grid.getChildAt(index))
            if (position == RecyclerView.NO_POSITION) continue
            minPosition = if (minPosition == RecyclerView.NO_POSITION) {
                position
            } else {
                min(minPosition, position)
            }
        }
        return minPosition
    }

    /**
     * max works without a special case here because NO_POSITION is -1 and real adapter positions
     * are 0 or more.
     */
    private fun movieGridLastVisiblePosition(): Int {
        if (!host.isBindingInitialized) return RecyclerView.NO_POSITION
        val grid = host.binding.movieRecycler
        var maxPosition = RecyclerView.NO_POSITION
        for (index in 0 until grid.childCount) {
            val position = grid.getChildAdapterPosition(grid.getChildAt(index))
            if (position == RecyclerView.NO_POSITION) continue
            maxPosition = max(maxPosition, position)
        }
        return maxPosition
    }

    /**
     * The trim call is skipped when the URL was already in the set, because add returns false in
     * that case.
     */
    fun rememberFailedMoviePosterRequestUrl(url: String) {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return
        if (!host.failedMoviePosterRequestUrls.add(trimmed)) return
        MoviePosterSources.trimMoviePosterFailureCache(host.failedMoviePosterRequestUrls)
    }

    /**
     * Removes both the source and the request URL from the failure sets, so later
     * posterRequestModels calls offer that candidate again.
     */
    fun rememberMoviePosterSuccess(sourcePosterUrl: String, requestUrl: String) {
        sourcePosterUrl.trim().takeIf { it.isNotBlank() }?.let(host.failedMoviePosterSources::remove)
        requestUrl.trim().takeIf { it.isNotBlank() }?.let(host.failedMoviePosterRequestUrls::remove)
    }

    /**
     * Picks the "failed" text for sources already known to be broken and the placeholder text
     * otherwise.
     */
    internal fun moviePosterFallbackMessage(posterUrl: String): String = host.getString(
        if (isMoviePosterKnownBroken(posterUrl)) R.string.movie_poster_failed else R.string.movie_poster_placeholder,
    )

    /**
     * Used for the main poster, backdrops and hero images, with no size override and no retry.
     * Candidate 0 is the primary request and the later candidates are passed to error() in turn;
     * only the final index gets isLastCandidate.
     */
    private fun loadPosterIntoImageView(
        sourcePosterUrl: String,
        imageView: ImageView,
        requestModels: List<Pair<String, GlideUrl>>,
        cropToFill: Boolean,
    ) {
        if (!host.canUpdateActivityUi()) return
        if (requestModels.isEmpty()) return
        val requestManager = Glide.with(imageView)
        val useRightAligned = imageView is RightAlignedCropImageView
        var request = requestManager.loadPosterIntoImageViewBuild(
            imageView = imageView,
            useRightAligned = useRightAligned,
            cropToFill = cropToFill,
            url = requestModels.first().second,
            requestUrl = requestModels.first().first,
            isLastCandidate = requestModels.size == 1,
            sourcePosterUrl = sourcePosterUrl,
        )
        (1..requestModels.lastIndex).forEach { index ->
            request = request.error(
                requestManager.loadPosterIntoImageViewBuild(
                    imageView = imageView,
                    useRightAligned = useRightAligned,
                    cropToFill = cropToFill,
                    url = requestModels[index].second,
                    requestUrl = requestModels[index].first,
                    isLastCandidate = index == requestModels.lastIndex,
                    sourcePosterUrl = sourcePosterUrl,
                ),
            )
        }
        request.into(imageView)
    }

    /**
     * A RightAlignedCropImageView gets no Glide transformation, so its drawable arrives
     * untransformed; other views get centerCrop or fitCenter depending on cropToFill.
     */
    private fun RequestManager.loadPosterIntoImageViewBuild(
        imageView: ImageView,
        useRightAligned: Boolean,
        cropToFill: Boolean,
        url: GlideUrl,
        requestUrl: String,
        isLastCandidate: Boolean,
        sourcePosterUrl: String,
    ): RequestBuilder<Drawable> {
        return load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontAnimate()
            .priority(Priority.HIGH)
            .listener(
                posterImageListener(
                    sourcePosterUrl = sourcePosterUrl,
                    imageView = imageView,
                    requestUrl = requestUrl,
                    isLastCandidate = isLastCandidate,
                ),
            )
            .let { glideRequest ->
                when {
                    useRightAligned -> glideRequest.dontTransform()
                    cropToFill -> glideRequest.centerCrop()
                    else -> glideRequest.fitCenter()
                }
            }
    }

    /**
     * Unlike the grid listener, this one does no stale-tag check, so its view updates apply to
     * whatever the view shows when the callback arrives.
     */
    private fun posterImageListener(
        sourcePosterUrl: String,
        imageView: ImageView,
        requestUrl: String,
        isLastCandidate: Boolean,
    ): RequestListener<Drawable> =
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean,
            ): Boolean {
                // Logs at most four root causes, each cut to 140 characters, so a single failure
                // can't flood the log.
                AppLogging.w(
                    "EvneNix",
                    "poster_load_failed url=$requestUrl last=$isLastCandidate causes=${
                        e?.rootCauses?.take(4)?.joinToString(" | ") { it.toString().take(140) }
                    }",
                )
                if (MoviePosterSources.shouldCacheMoviePosterFailure(e)) {
                    rememberFailedMoviePosterRequestUrl(requestUrl)
                    if (isLastCandidate) {
                        host.movieCatalogSection.rememberFailedMoviePosterSource(sourcePosterUrl)
                    }
                }
                // The fallback text is shown only for the main poster view, and only after its
                // final candidate fails.
                if (isLastCandidate && imageView === host.binding.moviePosterImage) {
                    host.binding.moviePosterFallbackText.visibility = View.VISIBLE
                    host.binding.moviePosterFallbackText.text =
                        moviePosterFallbackMessage(sourcePosterUrl)
                }
                // In the portrait layout where the detail poster sits in a column, a poster that
                // failed on every candidate is hidden rather than left as an empty frame.
                if (isLastCandidate && imageView === host.binding.movieDetailCompactPosterImage &&
                    host.moviePortraitLayout.detailPosterInColumn()
                ) {
                    imageView.visibility = View.GONE
                }
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean {
                rememberMoviePosterSuccess(sourcePosterUrl, requestUrl)
                if (imageView === host.binding.moviePosterImage) {
                    host.binding.moviePosterFallbackText.visibility = View.GONE
                }
                return false
            }
        }

    /**
     * The modern backdrop shows only on the movies destination, in the MODERN layout, and outside
     * detail mode.
     */
    fun shouldShowModernMovieBackdrop(): Boolean {
        return host.currentDestination == NavDestination.MOVIES &&
            host.homeLayoutMode == HomeLayoutMode.MODERN &&
            !host.isMovieDetailMode
    }

    /**
     * The hero additionally requires browse mode.
     */
    fun shouldShowModernMovieHero(): Boolean = shouldShowModernMovieBackdrop() && host.isMovieBrowseMode

    /**
     * Cancels any pending Glide request before dropping the drawable and the tag, so a late result
     * cannot repaint a view that has been hidden.
     */
    private fun clearMovieBackdropView(imageView: ImageView) {
        Glide.with(host).clear(imageView)
        imageView.setImageDrawable(null)
        imageView.setTag(R.id.moviePosterImage, null)
        imageView.visibility = View.GONE
    }

    /**
     * A blank URL, or one with no usable candidates, clears and hides the view. If the tag already
     * matches the URL and a drawable is present, the view is only made visible. The tag is set
     * before loading so that later calls see the URL as current.
     */
    private fun updateMovieBackdropView(imageView: ImageView, posterUrl: String?) {
        val normalizedPosterUrl = posterUrl?.trim().orEmpty()
        val portraitPosterMode =
            imageView === host.binding.movieDetailCompactPosterImage &&
                host.moviePortraitLayout.detailPosterInColumn()
        if (normalizedPosterUrl.isBlank()) {
            clearMovieBackdropView(imageView)
            if (portraitPosterMode) imageView.visibility = View.GONE
            return
        }
        if (
            imageView.getTag(R.id.moviePosterImage) == normalizedPosterUrl &&
            imageView.drawable != null
        ) {
            imageView.visibility = View.VISIBLE
            return
        }
        val requestModels = posterRequestModels(normalizedPosterUrl)
        if (requestModels.isEmpty()) {
            clearMovieBackdropView(imageView)
            if (portraitPosterMode) imageView.visibility = View.GONE
            return
        }
        imageView.setTag(R.id.moviePosterImage, normalizedPosterUrl)
        imageView.visibility = View.VISIBLE
        // Backdrops always crop to fill, unless the view is a RightAlignedCropImageView, which
        // skips Glide transforms altogether.
        loadPosterIntoImageView(normalizedPosterUrl, imageView, requestModels, cropToFill = true)
    }

    /**
     * When the modern backdrop should not show, the scrim and image are both hidden, and the
     * image's request is cancelled.
     */
    fun updateModernMovieBackdrop(posterUrl: String?) {
        if (!host.canUpdateActivityUi()) return
        if (!shouldShowModernMovieBackdrop()) {
            host.binding.movieBrowseBackdropScrim.visibility = View.GONE
            clearMovieBackdropView(host.binding.movieBrowseBackdropImage)
            return
        }
        host.binding.movieBrowseBackdropScrim.visibility = View.VISIBLE
        updateMovieBackdropView(host.binding.movieBrowseBackdropImage, posterUrl)
    }

    /**
     * In detail mode, a series viewed in portrait shows the compact poster and clears the wide
     * backdrop; every other case clears the compact poster and shows the wide backdrop. Outside
     * detail mode, both are cleared.
     */
    fun updateMovieDetailBackdrop(posterUrl: String?) {
        if (!host.canUpdateActivityUi()) return
        val showBackdrop = host.currentDestination == NavDestination.MOVIES &&
            host.isMovieDetailMode
        host.binding.movieDetailBackdropScrim.visibility = if (showBackdrop) View.VISIBLE else View.GONE
        if (!showBackdrop) {
            clearMovieBackdropView(host.binding.movieDetailBackdropImage)
            clearMovieBackdropView(host.binding.movieDetailCompactPosterImage)
            return
        }
        val portrait = host.resources.configuration.orientation ==
            android.content.res.Configuration.ORIENTATION_PORTRAIT
        if (host.selectedMovie?.isSeries == true && portrait) {
            clearMovieBackdropView(host.binding.movieDetailBackdropImage)
            configureMovieDetailCompactPoster(seriesPoster = true)
            updateMovieBackdropView(host.binding.movieDetailCompactPosterImage, posterUrl)
            return
        }
        clearMovieBackdropView(host.binding.movieDetailCompactPosterImage)
        updateMovieBackdropView(host.binding.movieDetailBackdropImage, posterUrl)
    }

    /**
     * When the poster sits in the portrait column, only alpha is reset and the layout params are
     * left alone. Otherwise it is placed at the top end at 168x252 dp, with margins of 22/38 dp
     * and full opacity for series, or 54/52 dp and half opacity for other titles.
     */
    private fun configureMovieDetailCompactPoster(seriesPoster: Boolean) {
        val posterImage = host.binding.movieDetailCompactPosterImage
        // Falls back to new FrameLayout params when the current params are of another type, so the
        // fields below can still be set.
        val params = posterImage.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(host.dpToPx(168), host.dpToPx(252))
        val portraitPosterInColumn = host.moviePortraitLayout.detailPosterInColumn()
        if (portraitPosterInColumn) {
            posterImage.alpha = 1f
            return
        }
        params.width = host.dpToPx(168)
        params.height = host.dpToPx(252)
        params.gravity = Gravity.TOP or Gravity.END
        params.topMargin = host.dpToPx(if (seriesPoster) 22 else 54)
        params.marginEnd = host.dpToPx(if (seriesPoster) 38 else 52)
        posterImage.layoutParams = params
        posterImage.alpha = if (seriesPoster) 1f else 0.50f
    }

    /**
     * Clears the main poster and both backdrops and shows the message, or the placeholder text
     * when message is null. The two backdrop updaters are then called with null, which hides any
     * backdrop that was visible.
     */
    fun showMoviePosterState(message: String? = null) {
        if (!host.canUpdateActivityUi()) return
        Glide.with(host).also { requestManager ->
            requestManager.clear(host.binding.moviePosterImage)
            requestManager.clear(host.binding.movieBrowseBackdropImage)
            requestManager.clear(host.binding.movieDetailBackdropImage)
        }
        host.binding.moviePosterImage.setImageDrawable(null)
        host.binding.movieBrowseBackdropImage.setImageDrawable(null)
        host.binding.movieDetailBackdropImage.setImageDrawable(null)
        host.binding.moviePosterFallbackText.visibility = View.VISIBLE
        host.binding.moviePosterFallbackText.text = message ?: host.getString(R.string.movie_poster_placeholder)
        updateModernMovieBackdrop(null)
        updateMovieDetailBackdrop(null)
    }

    /**
     * Clearing the tag on a blank URL keeps it from naming a poster that is no longer shown. A
     * matching tag with a drawable only hides the fallback text.
     */
    fun loadMoviePoster(posterUrl: String) {
        if (!host.canUpdateActivityUi()) return
        val normalizedPosterUrl = posterUrl.trim()
        if (normalizedPosterUrl.isBlank()) {
            host.binding.moviePosterImage.setTag(R.id.moviePosterImage, null)
            showMoviePosterState(host.getString(R.string.movie_poster_placeholder))
            return
        }
        if (
            host.binding.moviePosterImage.getTag(R.id.moviePosterImage) == normalizedPosterUrl &&
            host.binding.moviePosterImage.drawable != null
        ) {
            host.binding.moviePosterFallbackText.visibility = View.GONE
            return
        }
        val requestModels = posterRequestModels(normalizedPosterUrl)
        if (requestModels.isEmpty()) {
            // Shows "failed" or the placeholder text depending on whether the source is already
            // known broken.
            showMoviePosterState(moviePosterFallbackMessage(normalizedPosterUrl))
            return
        }
        // The "loading" text stays visible until the listener's onResourceReady hides it, or until
        // the final candidate fails and replaces it.
        host.binding.moviePosterImage.setTag(R.id.moviePosterImage, normalizedPosterUrl)
        host.binding.moviePosterImage.setImageDrawable(null)
        host.binding.moviePosterFallbackText.visibility = View.VISIBLE
        host.binding.moviePosterFallbackText.text = host.getString(R.string.movie_poster_loading)
        loadPosterIntoImageView(
            sourcePosterUrl = normalizedPosterUrl,
            imageView = host.binding.moviePosterImage,
            requestModels = requestModels,
            cropToFill = false,
        )
    }

    /**
     * Same tag and shortcut rules as loadMoviePoster, except that the fallback text has no message
     * set here and is hidden as soon as a load starts.
     */
    fun loadHeroPoster(target: ImageView, fallbackText: TextView, posterUrl: String) {
        if (!host.canUpdateActivityUi()) return
        val normalized = posterUrl.trim()
        if (normalized.isBlank()) {
            Glide.with(host).clear(target)
            target.setImageDrawable(null)
            target.setTag(R.id.moviePosterImage, null)
            fallbackText.visibility = View.VISIBLE
            return
        }
        if (target.getTag(R.id.moviePosterImage) == normalized && target.drawable != null) {
            fallbackText.visibility = View.GONE
            return
        }
        val requestModels = posterRequestModels(normalized)
        if (requestModels.isEmpty()) {
            Glide.with(host).clear(target)
            target.setImageDrawable(null)
            target.setTag(R.id.moviePosterImage, null)
            fallbackText.visibility = View.VISIBLE
            return
        }
        target.setTag(R.id.moviePosterImage, normalized)
        fallbackText.visibility = View.GONE
        loadPosterIntoImageView(
            sourcePosterUrl = normalized,
            imageView = target,
            requestModels = requestModels,
            cropToFill = true,
        )
    }

    /**
     * Grid items and home rows both bind at the thumbnail size, which matches the size used by the
     * preloads.
     */
    fun bindMoviePoster(movie: MovieItem, itemBinding: ItemMovieBinding) {
        bindMoviePoster(
            movie = movie,
            imageView = itemBinding.moviePosterImage,
            fallbackTextView = itemBinding.moviePosterFallbackText,
            overrideWidthPx = moviePosterThumbWidthPx(),
            overrideHeightPx = moviePosterThumbHeightPx(),
        )
    }

    fun bindHomeMoviePoster(
        movie: MovieItem,
        imageView: ImageView,
        fallbackTextView: TextView,
    ) {
        bindMoviePoster(
            movie = movie,
            imageView = imageView,
            fallbackTextView = fallbackTextView,
            overrideWidthPx = moviePosterThumbWidthPx(),
            overrideHeightPx = moviePosterThumbHeightPx(),
        )
    }

    /**
     * Binds a poster into a view that may be recycled. The previous tag tells whether the view
     * still holds this movie's poster. The existing request is cleared before each new load, so a
     * result for a former movie cannot land on this view.
     */
    fun bindMoviePoster(
        movie: MovieItem,
        imageView: ImageView,
        fallbackTextView: TextView,
        overrideWidthPx: Int,
        overrideHeightPx: Int,
    ) {
        val posterUrl = movie.posterUrl.trim()
        val previousPosterUrl = imageView.getTag(R.id.moviePosterImage) as? String
        if (posterUrl.isBlank()) {
            Glide.with(imageView).clear(imageView)
            imageView.setTag(R.id.moviePosterImage, null)
            imageView.setImageDrawable(null)
            fallbackTextView.visibility = View.VISIBLE
            fallbackTextView.text = host.getString(R.string.movie_poster_placeholder)
            return
        }
        // With no client, no request can be built. The tag is still set to this URL, so a later
        // bind with a client skips the reload only when a drawable is already present; otherwise
        // it loads.
        if (host.currentClient == null) {
            if (previousPosterUrl != posterUrl) {
                Glide.with(imageView).clear(imageView)
                imageView.setImageDrawable(null)
            }
            imageView.setTag(R.id.moviePosterImage, posterUrl)
            if (imageView.drawable == null) {
                fallbackTextView.visibility = View.VISIBLE
                fallbackTextView.text = host.getString(R.string.movie_poster_loading)
            } else {
                fallbackTextView.visibility = View.GONE
            }
            return
        }
        // The same poster is already shown, so nothing is reloaded.
        if (previousPosterUrl == posterUrl && imageView.drawable != null) {
            fallbackTextView.visibility = View.GONE
            return
        }
        val requestModels = posterRequestModels(posterUrl)
        // The tag keeps the URL even with nothing to load, so the view stays tied to this movie.
        if (requestModels.isEmpty()) {
            Glide.with(imageView).clear(imageView)
            imageView.setTag(R.id.moviePosterImage, posterUrl)
            imageView.setImageDrawable(null)
            fallbackTextView.visibility = View.VISIBLE
            fallbackTextView.text = moviePosterFallbackMessage(posterUrl)
            return
        }
        Glide.with(imageView).clear(imageView)
        imageView.setTag(R.id.moviePosterImage, posterUrl)
        imageView.setImageDrawable(null)
        fallbackTextView.visibility = View.VISIBLE
        fallbackTextView.text = host.getString(R.string.movie_poster_loading)
        loadPosterIntoView(
            sourcePosterUrl = posterUrl,
            imageView = imageView,
            fallbackTextView = fallbackTextView,
            requestModels = requestModels,
            cropToFill = false,
            overrideWidthPx = overrideWidthPx,
            overrideHeightPx = overrideHeightPx,
        )
    }

    /**
     * The grid and list variant. It adds a size override and stale-view checks, and it shares one
     * failure counter across all candidates of this load; a retry calls back into this method and
     * starts a new counter.
     */
    private fun loadPosterIntoView(
        sourcePosterUrl: String,
        imageView: ImageView,
        fallbackTextView: TextView,
        requestModels: List<Pair<String, GlideUrl>>,
        cropToFill: Boolean,
        overrideWidthPx: Int,
        overrideHeightPx: Int,
    ) {
        if (!host.canUpdateActivityUi()) return
        if (requestModels.isEmpty()) return
        val requestManager = Glide.with(imageView)
        // Shared across all candidates of this load to tell when every candidate has failed
        val failureCount = IntArray(1)
        var request = loadPosterIntoViewBuild(
            imageView = imageView,
            cropToFill = cropToFill,
            overrideWidthPx = overrideWidthPx,
            overrideHeightPx = overrideHeightPx,
            url = requestModels.first().second,
            requestUrl = requestModels.first().first,
            isLastCandidate = requestModels.size == 1,
            sourcePosterUrl = sourcePosterUrl,
            fallbackTextView = fallbackTextView,
            failureCount = failureCount,
            requestManager = requestManager,
            requestModels = requestModels,
        )
        (1..requestModels.lastIndex).forEach { index ->
            request = request.error(
                loadPosterIntoViewBuild(
                    imageView = imageView,
                    cropToFill = cropToFill,
                    overrideWidthPx = overrideWidthPx,
                    overrideHeightPx = overrideHeightPx,
                    url = requestModels[index].second,
                    requestUrl = requestModels[index].first,
                    isLastCandidate = index == requestModels.lastIndex,
                    sourcePosterUrl = sourcePosterUrl,
                    fallbackTextView = fallbackTextView,
                    failureCount = failureCount,
                    requestManager = requestManager,
                    requestModels = requestModels,
                ),
            )
        }
        request.into(imageView)
    }

    /**
     * Both callbacks compare the view's tag with sourcePosterUrl first. Returning true when they
     * differ tells Glide the listener handled the event, so the target neither shows the error
     * state nor sets the resource on a view that now belongs to another movie.
     */
    private fun loadPosterIntoViewBuild(
        imageView: ImageView,
        cropToFill: Boolean,
        overrideWidthPx: Int,
        overrideHeightPx: Int,
        url: GlideUrl,
        requestUrl: String,
        isLastCandidate: Boolean,
        sourcePosterUrl: String,
        fallbackTextView: TextView,
        failureCount: IntArray,
        requestManager: RequestManager,
        requestModels: List<Pair<String, GlideUrl>>,
    ): RequestBuilder<Drawable> {
        return requestManager
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .dontAnimate()
            .priority(Priority.HIGH)
            .listener(
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Read before any bookkeeping. Failure records are still written for a
                        // view that has moved on, but its UI is not touched.
                        val stillCurrent = imageView.getTag(R.id.moviePosterImage) == sourcePosterUrl
                        if (MoviePosterSources.shouldCacheMoviePosterFailure(e)) {
                            // Only cacheable failures are counted. The source is recorded as
                            // failed only when the final candidate fails and the count has reached
                            // the number of candidates.
                            failureCount[0]++
                            rememberFailedMoviePosterRequestUrl(requestUrl)
                            if (isLastCandidate && failureCount[0] >= requestModels.size) {
                                host.movieCatalogSection.rememberFailedMoviePosterSource(sourcePosterUrl)
                            }
                        }
                        if (!stillCurrent) return true
                        // Retries are considered only after the final candidate and never for
                        // responses classed as undecodable, since those would fail again in the
                        // same way.
                        val shouldRetry = isLastCandidate && !MoviePosterSources.isUndecodableMoviePosterResponse(e)
                        val retryScheduled = shouldRetry && scheduleGridPosterRetry(
                            sourcePosterUrl = sourcePosterUrl,
                            imageView = imageView,
                            fallbackTextView = fallbackTextView,
                            requestModels = requestModels,
                            overrideWidthPx = overrideWidthPx,
                            overrideHeightPx = overrideHeightPx,
                            cropToFill = cropToFill,
                        )
                        fallbackTextView.visibility = View.VISIBLE
                        // The text reads "failed" only when the final candidate failed and no
                        // retry was scheduled. An earlier candidate failing, or a pending retry,
                        // keeps "loading".
                        fallbackTextView.text = host.getString(
                            if (isLastCandidate && !retryScheduled) R.string.movie_poster_failed else R.string.movie_poster_loading,
                        )
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean,
                    ): Boolean {
                        if (imageView.getTag(R.id.moviePosterImage) != sourcePosterUrl) return true
                        // Success resets this source's retry budget and clears its failure
                        // records.
                        posterRetryAttempts.remove(sourcePosterUrl)
                        rememberMoviePosterSuccess(sourcePosterUrl, requestUrl)
                        fallbackTextView.visibility = View.GONE
                        return false
                    }
                },
            )
            .let { request ->
                val sized = if (cropToFill) request.centerCrop() else request.fitCenter()
                // A width or height of zero or less skips override, so Glide sizes the image from
                // the view.
                if (overrideWidthPx > 0 && overrideHeightPx > 0) {
                    sized.override(overrideWidthPx, overrideHeightPx)
                } else {
                    sized
                }
            }
    }

    /**
     * Allows POSTER_RETRY_MAX delayed retries per source. Attempts 0, 1 and 2 schedule reloads and
     * the fourth failure returns false, so with a 5 s delay the last retry starts about 15 s after
     * the first failure.
     */
    internal fun scheduleGridPosterRetry(
        sourcePosterUrl: String,
        imageView: ImageView,
        fallbackTextView: TextView,
        requestModels: List<Pair<String, GlideUrl>>,
        overrideWidthPx: Int,
        overrideHeightPx: Int,
        cropToFill: Boolean,
    ): Boolean {
        val attempts = posterRetryAttempts[sourcePosterUrl] ?: 0
        if (attempts >= POSTER_RETRY_MAX) return false
        posterRetryAttempts[sourcePosterUrl] = attempts + 1
        AppLogging.i(
            "EvneNix",
            "poster_retry_scheduled url=$sourcePosterUrl attempt=${attempts + 1} delayMs=$POSTER_RETRY_DELAY_MS",
        )
        // postDelayed runs the retry on the view's thread. The checks inside drop it when the
        // activity UI can't be updated, when the view now shows another poster, or when the view
        // is detached.
        imageView.postDelayed({
            if (!host.canUpdateActivityUi()) return@postDelayed
            if (imageView.getTag(R.id.moviePosterImage) != sourcePosterUrl) return@postDelayed
            if (!imageView.isAttachedToWindow) return@postDelayed
            // The failure records for every candidate and for the source are cleared, so
            // posterRequestModels calls elsewhere stop excluding them. The reload itself reuses
            // the saved requestModels.
            requestModels.forEach { (requestUrl, _) ->
                host.failedMoviePosterRequestUrls.remove(requestUrl)
            }
            host.failedMoviePosterSources.remove(sourcePosterUrl)
            loadPosterIntoView(
                sourcePosterUrl = sourcePosterUrl,
                imageView = imageView,
                fallbackTextView = fallbackTextView,
                requestModels = requestModels,
                cropToFill = cropToFill,
                overrideWidthPx = overrideWidthPx,
                overrideHeightPx = overrideHeightPx,
            )
        }, POSTER_RETRY_DELAY_MS)
        return true
    }

    /**
     * POSTER_RETRY_MAX and POSTER_RETRY_DELAY_MS control grid retries, and UPCOMING_WARM_AHEAD
     * sets how many items past the anchor preloadUpcomingMoviePosters warms.
     */
    private companion object {
        const val POSTER_RETRY_MAX = 3
        const val POSTER_RETRY_DELAY_MS = 5_000L
        const val UPCOMING_WARM_AHEAD = 12
        const val COMPACT_POSTER_WIDTH_DP = 168
        const val COMPACT_POSTER_HEIGHT_DP = 252
    }
}
