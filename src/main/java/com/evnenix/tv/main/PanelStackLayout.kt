package com.evnenix.tv.main

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.evnenix.tv.MainActivity

/**
 * Stacks the master/detail panels vertically in portrait and restores them side by side in landscape.
 *
 * The Live TV browse panels and the Movies browse panels sit in horizontal rows. In portrait this
 * class switches those rows to vertical, gives each panel the full width, and restores the original
 * layout params and child order on rotate-to-landscape.
 */
internal class PanelStackLayout(private val host: MainActivity) {

    /**
     * Last orientation we applied, so a repeated call with the same value does nothing. Null until
     * [apply] runs once, so the first call always applies.
     */
    private var appliedPortrait: Boolean? = null

    /**
     * Per-panel original LayoutParams and child index, snapshotted the first time a row is touched.
     * Restoring copies these fields back into the existing LayoutParams.
     */
    private val originalParams = mutableMapOf<View, ViewGroup.LayoutParams>()
    private val originalIndex = mutableMapOf<View, Int>()

    /**
     * Applies the stacked ([portrait]) or side-by-side layout. No-op when the value matches the
     * orientation last applied.
     *
     * In portrait the Live TV preview panel is moved to the top; in landscape the Live TV panels are
     * put back in categories → channels → preview order.
     */
    fun apply(portrait: Boolean) {
        // A repeat call would redo every params write and child move; this guard makes repeated
        // orientation updates cheap no-ops.
        if (appliedPortrait == portrait) return
        val binding = host.binding

        // The Live TV row is found through the categories panel's parent; if that is not a
        // LinearLayout, only the Movies row is changed.
        val categoriesParent = binding.liveCategoriesPanel.parent as? LinearLayout
        if (categoriesParent != null) {
            stack(
                row = categoriesParent,
                portrait = portrait,
                favouriteFront = binding.liveBrowsePreviewPanel,
                landscapeOrder = listOf(
                    binding.liveCategoriesPanel,
                    binding.liveEmbeddedChannelsPanel,
                    binding.liveBrowsePreviewPanel
                )
            )
        }

        stack(binding.movieBrowseView, portrait)

        appliedPortrait = portrait
    }

    /**
     * Sets [row]'s orientation and adjusts every direct child's LinearLayout params accordingly —
     * `width=MATCH_PARENT height=0` with a top gap between panels to stack them, or the snapshot
     * originals to put the panels back in the side-by-side horizontal row.
     */
    private fun stack(
        row: LinearLayout,
        portrait: Boolean,
        favouriteFront: View? = null,
        landscapeOrder: List<View> = emptyList()
    ) {
        // Snapshot before any params change, so restores copy the landscape values rather than the
        // portrait ones written below.
        capture(row)
        row.orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        for (index in 0 until row.childCount) {
            val child = row.getChildAt(index)
            val lp = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            if (portrait) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                // Height 0 lets each panel's kept weight split the vertical space, as LinearLayout
                // does for weighted children.
                lp.height = 0
                lp.marginStart = 0
                lp.leftMargin = 0
                // Gap only between panels, e.g. three stacked panels get top margins 0, 12dp and
                // 12dp.
                lp.topMargin = if (index == 0) 0 else host.dpToPx(PANEL_GAP_DP)
            } else {
                // A child with no snapshot keeps its current params.
                val original = originalParams[child] as? LinearLayout.LayoutParams ?: continue
                lp.width = original.width
                lp.height = original.height
                lp.marginStart = original.marginStart
                lp.leftMargin = original.leftMargin
                lp.topMargin = original.topMargin
            }
            child.layoutParams = lp
        }
        // indexOfChild returns -1 when the panel is not in the row, so the > 0 check also skips an
        // absent panel, not just one already first.
        if (portrait && favouriteFront != null && row.indexOfChild(favouriteFront) > 0) {
            row.removeView(favouriteFront)
            row.addView(favouriteFront, 0)
        } else if (!portrait && landscapeOrder.isNotEmpty()) {
            // Put each listed panel back into its slot of the landscape order.
            landscapeOrder.forEachIndexed { targetIndex, view ->
                if (row.indexOfChild(view) >= 0 && row.indexOfChild(view) != targetIndex) {
                    // Placing in list order only shifts children at or after targetIndex, so slots
                    // already placed stay put.
                    row.removeView(view)
                    row.addView(view, targetIndex)
                }
            }
        } else if (!portrait && favouriteFront != null) {
            // Move the panel brought to the front in portrait back to its original index.
            val originalIndex = originalIndex[favouriteFront]
            // The index recorded at first capture, before any panel was moved to the front.
            if (originalIndex != null &&
                row.indexOfChild(favouriteFront) != originalIndex &&
                row.indexOfChild(favouriteFront) >= 0
            ) {
                row.removeView(favouriteFront)
                row.addView(favouriteFront, originalIndex)
            }
        }
        row.requestLayout()
    }

    /**
     * Returns the panel's original horizontal-layout [LinearLayout.LayoutParams.weight], or null
     * if no snapshot was taken for [view].
     */
    fun landscapeWeight(view: View): Float? =
        (originalParams[view] as? LinearLayout.LayoutParams)?.weight

    /** Snapshots every child's LinearLayout.LayoutParams the first time we touch [row]. */
    private fun capture(row: LinearLayout) {
        for (index in 0 until row.childCount) {
            val child = row.getChildAt(index)
            // A child already captured keeps its first snapshot, so later calls made while in
            // portrait never overwrite the landscape originals.
            if (originalParams.containsKey(child)) continue
            val params = child.layoutParams as? LinearLayout.LayoutParams ?: continue
            // The copy constructor makes a separate object; the live params are mutated in place
            // later, so keeping them would lose the originals.
            originalParams[child] = LinearLayout.LayoutParams(params)
            originalIndex[child] = index
        }
    }

    private companion object {
        // Vertical gap between stacked panels.
        const val PANEL_GAP_DP = 12
    }
}
