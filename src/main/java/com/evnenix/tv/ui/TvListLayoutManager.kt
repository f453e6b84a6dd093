/*
 * Linear layout manager tuned for D-pad focus. It lays out half a screen of extra children beyond
 * each edge. When a focused child asks to be shown, it scrolls the list itself to keep that child
 * away from the edges. It falls back to the default handling when the list is not measured yet or
 * cannot scroll further that way.
 */
package com.evnenix.tv.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class TvListLayoutManager(
    context: Context,
    orientation: Int = RecyclerView.VERTICAL
) : LinearLayoutManager(context, orientation, false) {

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // Half the visible extent is laid out on both sides; a list 1080 px tall keeps 540 px of
        // extra children ready before and after.
        val extensionSpace = (if (orientation == RecyclerView.VERTICAL) height else width) / 2
        extraLayoutSpace[0] = extensionSpace
        extraLayoutSpace[1] = extensionSpace
    }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        val vertical = orientation == RecyclerView.VERTICAL
        val available = if (vertical) {
            parent.height - parent.paddingTop - parent.paddingBottom
        } else {
            parent.width - parent.paddingLeft - parent.paddingRight
        }
        // With no measured content area there is nothing to centre against.
        if (available <= 0) {
            return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        }

        // Positions are taken from the child's own bounds relative to the padded area; the passed
        // rect is not used.
        val start = if (vertical) child.top - parent.paddingTop else child.left - parent.paddingLeft
        val end = start + if (vertical) child.height else child.width
        val childSize = end - start

        // Keep the focused child at least this far from either edge, centring it when it is large.
        val margin = minOf(available / 4, ((available - childSize) / 2).coerceAtLeast(0))

        // Take 800 px available and a 200 px child: the margin is min(200, 300) = 200. A child
        // starting at 50 scrolls by -150, and one ending at 700 scrolls by 100.
        val requestScroll = when {
            start < margin -> start - margin
            end > available - margin -> end - (available - margin)
            else -> 0
        }

        // The child is already inside the margins, so focus moves without moving the list.
        if (requestScroll == 0) return false

        val canScroll = if (vertical) {
            parent.canScrollVertically(if (requestScroll > 0) 1 else -1)
        } else {
            parent.canScrollHorizontally(if (requestScroll > 0) 1 else -1)
        }

        // At the list's start or end the child cannot be pulled inward, so the default makes it
        // visible.
        if (!canScroll) return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)

        if (immediate) {
            if (vertical) parent.scrollBy(0, requestScroll) else parent.scrollBy(requestScroll, 0)
        } else {
            // Any running scroll is stopped first, so each press starts a fresh 120 ms
            // decelerating slide from the current position.
            parent.stopScroll()
            if (vertical) parent.smoothScrollBy(0, requestScroll, SLIDE, SLIDE_MS)
            else parent.smoothScrollBy(requestScroll, 0, SLIDE, SLIDE_MS)
        }
        return true
    }

    private companion object {
        const val SLIDE_MS = 120
        val SLIDE = DecelerateInterpolator(1.6f)
    }
}
