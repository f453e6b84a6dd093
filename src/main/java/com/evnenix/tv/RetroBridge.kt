package com.evnenix.tv

import android.os.SystemClock
import com.evnenix.tv.model.MovieCategory

/**
 * What the Retro screens hand each other across activities: the live channel last watched in
 * the player, whether the live list should open fresh, and a film list asked for from the
 * Retro home that the movies page opens once it arrives.
 */
object RetroBridge {
    @Volatile private var lastLive: String? = null
    @Volatile private var freshLive = false

    /** The film category the movies page should show; cleared by the page once it landed or timed out. */
    @Volatile var pendingMovieCategory: MovieCategory? = null

    /** When [pendingMovieCategory] was asked for (uptime ms). */
    @Volatile var pendingMovieSince: Long = 0L
        private set

    /** The channel the player showed last, for the live list to return to. */
    val lastLiveChannelId: String? get() = lastLive

    fun setLastLiveChannelId(channelId: String?) {
        // A player leaving without a channel keeps the one remembered before.
        if (!channelId.isNullOrBlank()) lastLive = channelId
    }

    fun setFreshLiveList(fresh: Boolean) {
        freshLive = fresh
    }

    /** True once after [setFreshLiveList] (true): the live list opens at the top instead of where it was. */
    fun takeFreshLiveList(): Boolean = freshLive.also { freshLive = false }

    fun askMovieList(category: MovieCategory?) {
        pendingMovieCategory = category
        pendingMovieSince = SystemClock.uptimeMillis()
    }
}
