/*
 * Clears the home screen's TV or video watch history for the current portal once the user confirms
 * in an app dialog. It then refreshes the affected category lists and the home history sections
 * and shows a toast. It also builds a small rounded, theme-coloured clear button along with its
 * layout params.
 */
package com.evnenix.tv.main

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.evnenix.tv.MainActivity
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor
import com.evnenix.tv.data.MovieResumeStorage

/**
 * Clear-history shortcuts for the home screen's TV and video history, plus the panel split.
 */
class HomeHistoryShortcuts(private val host: MainActivity) {

    private var installed = false

    fun install() {
        if (installed) return
        host.isBindingInitialized()
    }

    fun applySplit(portrait: Boolean) {
        host.isBindingInitialized()
    }

    /**
     * Both sides wrap their content, and a 10dp start margin keeps a button apart from the view
     * before it.
     */
    private fun buttonParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            marginStart = host.dpToPx(10)
        }

    /** A small rounded "clear history" button that runs [onClick] when tapped. */
    private fun buildButton(onClick: () -> Unit): View {
        // Converts the 10dp corner radius and the 1dp stroke into pixels. At density 2 that gives
        // a 20px corner and a 2px stroke.
        val density = host.resources.displayMetrics.density
        return TextView(host).apply {
            setText(R.string.home_clear_history_button)
            setTextColor(resolveThemeColor(host, R.attr.stbColorAccent))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(host.dpToPx(12), host.dpToPx(6), host.dpToPx(12), host.dpToPx(6))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 10 * density
                setColor(resolveThemeColor(host, R.attr.stbColorPanelAlt))
                setStroke((1 * density).toInt(), resolveThemeColor(host, R.attr.stbColorBorder))
            }
            isClickable = true
            // The button can be clicked but cannot take focus, so moving focus with keys passes
            // over it.
            isFocusable = false
            setOnClickListener { onClick() }
        }
    }

    /** Ask before wiping, clear, drop the cards and report what was done. */
    fun promptClearVideoHistory() {
        // Only the video path starts here, while confirmClear(false) would clear TV history.
        confirmClear(video = true)
    }

    private fun confirmClear(video: Boolean) {
        // Nothing is cleared unless the user presses the positive button, and cancel has no
        // listener.
        val dialog = host.appDialogBuilder()
            .setTitle(if (video) R.string.home_clear_video_history_title else R.string.home_clear_tv_history_title)
            .setMessage(R.string.home_clear_history_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.home_clear_history_button) { _, _ -> clear(video) }
            .create()
        host.showAppDialog(dialog)
    }

    private fun clear(video: Boolean) {
        // History is stored per portal under this base URL, so only the current portal's records
        // are wiped.
        val baseUrl = host.currentPortalConfig?.baseUrl.orEmpty()
        if (video) {
            // Watch history and resume positions are both cleared before the categories are
            // rebuilt, so the history category no longer lists the cleared items.
            host.movieStateStorage.clearHistory(baseUrl)
            MovieResumeStorage(host).clearPortal(baseUrl)
            host.movieBrowseSection.refreshMovieCategories()
            // If the movie screen is showing the history category right now, it is selected again
            // so that the visible list reloads.
            if (host.currentDestination == NavDestination.MOVIES &&
                host.displayedMovieSourceCategoryId == "__movie_history__"
            ) {
                host.movieCatalogSection.findMovieCategoryById("__movie_history__")
                    ?.let { host.movieBrowseSection.selectMovieCategory(it, false) }
            }
        } else {
            // The TV path clears live history for the same portal and rebuilds the live
            // categories.
            host.liveTvStateStorage.clearHistory(baseUrl)
            host.liveSection.refreshLiveCategories()
        }
        // Both paths refresh the home history sections before the confirmation toast is shown.
        host.homeStageSection.refreshHomeHistorySections()
        Toast.makeText(host, R.string.home_clear_history_done, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        @Deprecated("Unused")
        const val LANDSCAPE_TV_WEIGHT = 0.85f

        @Deprecated("Unused")
        const val LANDSCAPE_VIDEO_WEIGHT = 1.15f

        @Deprecated("Unused")
        const val PORTRAIT_TV_WEIGHT = 0.62f

        @Deprecated("Unused")
        const val PORTRAIT_VIDEO_WEIGHT = 1.38f
    }
}
