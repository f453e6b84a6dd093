package com.evnenix.tv

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

/**
 * Adapts horizontal form rows to a portrait viewport. A horizontal LinearLayout
 * whose weighted children would each get less than [MIN_WEIGHTED_DP] dp of width
 * is switched to vertical orientation, so every child spans the full row width.
 *
 * Only rows holding a control (EditText, Button, Spinner) or at least two nested
 * containers qualify. In portrait, rows that are already stacked are left as-is
 * instead of being measured again; in landscape, stacked rows are restored.
 */
object PortraitRows {

    /** Tag value marking a subtree that walk() never enters. */
    const val KEEP = "portrait-rows-keep"

    // Minimum width per weighted child before a row counts as too tight.
    private const val MIN_WEIGHTED_DP = 132

    // Width assumed for unweighted children without a fixed width.
    private const val MIN_LABEL_DP = 96

    // Width subtracted from the screen width for the surrounding padding.
    private const val CHROME_DP = 72
    private const val STACK_GAP_DP = 10

    /**
     * @param skipIds ids of rows that are left untouched
     * @param forceParentsOf rows directly containing a view with one of these ids are
     * stacked in portrait regardless of their available width
     */
    fun apply(root: View, portrait: Boolean, skipIds: Set<Int> = emptySet(), forceParentsOf: Set<Int> = emptySet()) {
        val dm = root.resources.displayMetrics
        // Screen width minus padding, in px. At 411 dp and density 2.625 this is (411 - 72) *
        // 2.625 ≈ 890 px.
        val usablePx = (root.resources.configuration.screenWidthDp - CHROME_DP) * dm.density
        walk(root) { row ->
            if (row.id !in skipIds) {
                // Only direct children are checked. A matching id deeper in the row does not force
                // it.
                val forced = forceParentsOf.isNotEmpty() &&
                    (0 until row.childCount).any { row.getChildAt(it).id in forceParentsOf }
                applyToRow(row, portrait, usablePx, dm.density, forced)
            }
        }
    }

    private fun walk(view: View, action: (LinearLayout) -> Unit) {
        // subtrees tagged KEEP are skipped entirely
        if (view.tag == KEEP) return
        if (view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL) action(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), action)
    }

    private fun applyToRow(row: LinearLayout, portrait: Boolean, usablePx: Float, density: Float, forced: Boolean = false) {
        val state = row.getTag(R.id.tag_row_stack_state) as? State
        if (!portrait) {
            state?.let { restore(row, it) }
            return
        }
        if (state != null) return // already stacked; never re-measure our own stacking
        if (forced || isTooTight(row, usablePx, density)) stack(row, density)
    }

    /**
     * True when the row's weighted children would each get less than [MIN_WEIGHTED_DP] dp
     * and the row holds a control or at least two nested containers.
     */
    private fun isTooTight(row: LinearLayout, usablePx: Float, density: Float): Boolean {
        var controlledWeightedChildren = 0
        var hasControl = false
        var nestedContainers = 0
        var chromePx = 0f
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            // GONE children take no width, so they neither qualify the row nor count toward its
            // chrome.
            if (child.visibility == View.GONE) continue
            // A child without LinearLayout params makes the width estimate impossible, so the row
            // is never judged too tight.
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: return false
            if (child is EditText || child is Button || child is Spinner) hasControl = true
            if (child is ViewGroup) nestedContainers++
            chromePx += lp.marginStart + lp.marginEnd
            if (lp.weight > 0f) {
                // weighted slots split whatever the fixed children leave over
                controlledWeightedChildren++
            } else {
                // non-positive widths (match/wrap) count as a compact label width
                chromePx += if (lp.width > 0) lp.width.toFloat() else MIN_LABEL_DP * density
            }
        }
        // Rows without a weighted child are never stacked by width, which also keeps the division
        // below from dividing by zero.
        if (controlledWeightedChildren == 0 || (!hasControl && nestedContainers < 2)) return false
        // With 890 px usable, one label at 96 * 2.625 = 252 px and two weighted children, each
        // gets 319 px. That is below 132 * 2.625 = 346.5 px, so the row stacks.
        return (usablePx - chromePx) / controlledWeightedChildren < MIN_WEIGHTED_DP * density
    }

    private fun stack(row: LinearLayout, density: Float) {
        // All params are copied before anything changes. If one child lacks LinearLayout params,
        // the row is left untouched and untagged.
        val saved = ArrayList<LinearLayout.LayoutParams>(row.childCount)
        for (i in 0 until row.childCount) {
            val lp = row.getChildAt(i).layoutParams as? LinearLayout.LayoutParams ?: return
            // The live params are changed in place below, so the saved copy must be separate.
            saved.add(LinearLayout.LayoutParams(lp))
        }
        row.setTag(R.id.tag_row_stack_state, State(row.orientation, saved))
        row.orientation = LinearLayout.VERTICAL
        val gap = (STACK_GAP_DP * density).toInt()
        for (i in 0 until row.childCount) {
            val child = row.getChildAt(i)
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT
            // A height of 0 or below (0, match or wrap) becomes wrap content. This way no child
            // collapses or fills the whole column.
            if (lp.height <= 0) lp.height = LinearLayout.LayoutParams.WRAP_CONTENT
            // In vertical orientation, weight would share out height, so it is cleared.
            lp.weight = 0f
            lp.marginStart = 0
            lp.leftMargin = 0
            lp.marginEnd = 0
            lp.rightMargin = 0
            // The gap goes only between stacked children, never above the first.
            lp.topMargin = if (i == 0) 0 else gap
            // Assigning the params again makes the change take effect in the next layout pass.
            child.layoutParams = lp
        }
    }

    private fun restore(row: LinearLayout, state: State) {
        row.orientation = state.orientation
        // fresh copies keep the saved params untouched by later layout changes
        for (i in 0 until minOf(row.childCount, state.params.size)) {
            row.getChildAt(i).layoutParams = LinearLayout.LayoutParams(state.params[i])
        }
        // Clearing the state lets the row be measured and stacked again on the next portrait pass.
        row.setTag(R.id.tag_row_stack_state, null)
    }

    private class State(val orientation: Int, val params: List<LinearLayout.LayoutParams>)
}
