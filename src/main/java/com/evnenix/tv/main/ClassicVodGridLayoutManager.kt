/*
 * Lays out the ClassicVodPage grid, starting at four columns, and before each settled layout pass
 * scrolls the page's remembered top row back to the peek offset if it has drifted.
 */
package com.evnenix.tv.main

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnenix.tv.MainActivity

internal class ClassicVodGridLayoutManager(
    activity: MainActivity,
    private val page: ClassicVodPage,
) : GridLayoutManager(activity, 4) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Adapter position of the first item in the remembered row; for example, row 3 with 4
        // columns gives 12.
        val topPos = page.gridTopRow * page.cols
        if (!page.reflowing && spanCount == page.cols && !state.isPreLayout &&
            page.grid.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
            page.films.isNotEmpty() && topPos < state.itemCount
        ) {
            // Keep the remembered top row anchored just below the peek offset.
            val topView = findViewByPosition(topPos)
            // A top view that is not laid out also counts as misplaced, so the row is brought back
            // into place.
            val wrongTopAnchor = topView == null || getDecoratedTop(topView) != paddingTop + page.rowPeek()
            if (wrongTopAnchor) {
                super.scrollToPositionWithOffset(topPos, page.rowPeek())
            }
        }
        super.onLayoutChildren(recycler, state)
    }
}
