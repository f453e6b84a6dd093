package com.evnenix.tv.main

import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

/**
 * D-pad focus that moves by where views sit on screen, not by the view tree: from the focused
 * view it picks the nearest focusable view in the pressed direction. Screens whose columns are
 * built at run time use it where the framework's own search jumps between columns.
 */
object SpatialFocus {
    /**
     * Moves focus from [from] for a D-pad [event] to the best target under [root] that
     * [acceptTarget] allows. Returns true when focus moved (the caller consumes the key); false
     * for other keys, no focused view, or no target, so default handling runs.
     */
    fun move(root: View, from: View?, event: KeyEvent, acceptTarget: (View) -> Boolean = { true }): Boolean {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            else -> return false
        }
        if (from == null || root !is ViewGroup) return false
        val origin = rectOf(from) ?: return false
        val candidates = ArrayList<View>()
        root.addFocusables(candidates, direction, View.FOCUSABLES_ALL)
        var best: View? = null
        var bestScore = Long.MAX_VALUE
        for (view in candidates) {
            // A view inside the focused one (or the focused one itself) is no move.
            if (view === from || isDescendant(view, from)) continue
            val rect = rectOf(view) ?: continue
            val score = score(origin, rect, direction) ?: continue
            if (score < bestScore && acceptTarget(view)) {
                best = view
                bestScore = score
            }
        }
        return best?.requestFocus(direction) == true
    }

    /** On-screen bounds of a shown view, or null while it is hidden or not laid out. */
    private fun rectOf(view: View): Rect? {
        if (!view.isShown || view.width == 0 || view.height == 0) return null
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        return Rect(loc[0], loc[1], loc[0] + view.width, loc[1] + view.height)
    }

    private fun isDescendant(view: View, ancestor: View): Boolean {
        var parent = view.parent
        while (parent is View) {
            if (parent === ancestor) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * Null when [to] is not beyond [from] in [direction]; otherwise the distance along the
     * direction plus three times the sideways offset, so a view straight ahead beats a nearer one
     * off to the side.
     */
    private fun score(from: Rect, to: Rect, direction: Int): Long? {
        val major: Int
        val minor: Int
        when (direction) {
            View.FOCUS_LEFT, View.FOCUS_RIGHT -> {
                major = if (direction == View.FOCUS_RIGHT) to.left - from.right else from.left - to.right
                // The target's centre must lie beyond the focused view's centre.
                if (if (direction == View.FOCUS_RIGHT) to.centerX() <= from.centerX() else to.centerX() >= from.centerX()) return null
                minor = gap(from.top, from.bottom, to.top, to.bottom)
            }
            else -> {
                major = if (direction == View.FOCUS_DOWN) to.top - from.bottom else from.top - to.bottom
                if (if (direction == View.FOCUS_DOWN) to.centerY() <= from.centerY() else to.centerY() >= from.centerY()) return null
                minor = gap(from.left, from.right, to.left, to.right)
            }
        }
        return major.coerceAtLeast(0).toLong() + 3L * minor
    }

    /** Distance between two spans on the cross axis; 0 when they overlap. */
    private fun gap(a0: Int, a1: Int, b0: Int, b1: Int): Int = when {
        b1 <= a0 -> a0 - b1
        b0 >= a1 -> b0 - a1
        else -> 0
    }
}
