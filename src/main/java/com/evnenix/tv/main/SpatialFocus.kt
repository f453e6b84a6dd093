package com.evnenix.tv.main

import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

/** D-pad focus movement with a veto on where focus may land. */
object SpatialFocus {
    /**
     * Moves focus from [from] in the direction of [event]'s arrow key to the nearest view under
     * [root] that [acceptTarget] allows, skipping refused ones. Returns true when the key was
     * used: focus moved, or the only views that way were refused (focus then stays put).
     */
    fun move(root: View, from: View?, event: KeyEvent, acceptTarget: (View) -> Boolean): Boolean {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return false
        }
        val group = root as? ViewGroup ?: return false
        val finder = FocusFinder.getInstance()
        var candidate = if (from == null) null else finder.findNextFocus(group, from, direction)
        if (candidate == null) return false
        var refused = false
        val seen = HashSet<View>()
        while (candidate != null && !acceptTarget(candidate)) {
            refused = true
            if (!seen.add(candidate)) return true
            candidate = finder.findNextFocus(group, candidate, direction)
        }
        if (candidate == null) return refused
        return candidate.requestFocus(direction) || refused
    }
}
