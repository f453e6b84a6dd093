/*
 * Lays out a Leanback vertical grid while catching the IndexOutOfBounds and IllegalStateException
 * failures that RecyclerView layout and touch handling can throw. Before each layout the selected
 * position is pulled back inside the adapter's item count. After a caught failure the layout state
 * is repaired, a warning is logged and a fresh requestLayout is posted.
 */
package com.evnenix.tv.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerViewLayoutRepair
import com.evnenix.tv.AppLogging

/**
 * A VerticalGridView that recovers from RecyclerView layout exceptions instead of crashing.
 *
 * Behaviour:
 *  - Wraps `super.onLayout(...)` in recovery.
 *  - On failure, repairs the aborted layout state via RecyclerViewLayoutRepair and
 *    schedules one recovery requestLayout.
 */
class SafeVerticalGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : VerticalGridView(context, attrs, defStyle) {

    /**
     * Set once a recovery layout is posted and cleared only after a layout succeeds, so a run of
     * failures posts a single retry; touch recovery posts without checking it.
     */
    private var recoveryLayoutPosted = false

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        clampSelectionIntoRange()
        try {
            super.onLayout(changed, l, t, r, b)
            // Clearing the flag after a good layout lets a later failure schedule its own
            // recovery.
            recoveryLayoutPosted = false
        } catch (e: IndexOutOfBoundsException) {
            // Only the index failure clamps the selection again before repairing; the state
            // failure below goes straight to repair.
            clampSelectionIntoRange()
            RecyclerViewLayoutRepair.afterAbortedLayout(this)
            AppLogging.w(TAG, "safe_grid_recovered_layout ${e.message}")
            if (!recoveryLayoutPosted) {
                recoveryLayoutPosted = true
                post { requestLayout() }
            }
        } catch (e: IllegalStateException) {
            RecyclerViewLayoutRepair.afterAbortedLayout(this)
            AppLogging.w(TAG, "safe_grid_recovered_state ${e.message}")
            if (!recoveryLayoutPosted) {
                recoveryLayoutPosted = true
                post { requestLayout() }
            }
        }
    }

    /**
     * Recovers from the "Layout state should be one of ..." IllegalStateException thrown
     * out of touch handling; any other IllegalStateException is rethrown.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(e)
        } catch (tolerated: IllegalStateException) {
            val msg = tolerated.message
            // A null message or any other text is rethrown unchanged.
            if (msg == null || !msg.startsWith("Layout state should be one of")) {
                throw tolerated
            }
            AppLogging.w(TAG, "safe_grid_recovered_touch ${tolerated.message}")
            runCatching { stopScroll() }
            RecyclerViewLayoutRepair.afterAbortedLayout(this)
            post { requestLayout() }
            // After recovery the event is reported as handled.
            true
        }
    }

    private fun clampSelectionIntoRange() {
        // Nothing happens with no adapter or no items; e.g. selected position 12 with 10 items
        // moves to 9, and a failure of that call is swallowed by runCatching.
        val count = adapter?.itemCount ?: return
        if (count <= 0) return
        if (selectedPosition >= count) {
            runCatching { setSelectedPosition(count - 1) }
        }
    }

    private companion object {
        const val TAG = "EvneNix"
    }
}
