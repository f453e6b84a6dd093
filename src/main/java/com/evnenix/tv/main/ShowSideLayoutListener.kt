package com.evnenix.tv.main

import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator

// Runs once after the next layout: the grid fades in and slides from a fraction of the shift
// back to translationX = 0.
internal class ShowSideLayoutListener(
    private val page: ClassicVodPage,
    private val shift: Float,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val grid = page.grid
        // Removed first so later layouts do not restart the animation.
        grid.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Posted so the animation starts after this layout pass.
        grid.post {
            // A shift of 100f starts the slide at 30f.
            page.grid.translationX = shift * 0.3f
            page.grid.animate().alpha(1f).translationX(0f)
                .setDuration(170L).setInterpolator(DecelerateInterpolator()).start()
        }
    }
}
