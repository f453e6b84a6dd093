package com.evnenix.tv.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A [RecyclerView] variant that can measure to its content's height when the
 * parent offers an unconstrained height.
 *
 * With [growToContent] false (the default) this behaves exactly like a
 * plain RecyclerView.
 */
class GrowingRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * When true and the parent offers an UNSPECIFIED height, the height spec
     * is replaced by an UNSPECIFIED spec with no size hint, so the list
     * measures as tall as its content needs. Changing it requests a new
     * layout.
     */
    var growToContent: Boolean = false
        set(value) {
            // Unchanged values skip the relayout.
            if (field == value) return
            field = value
            requestLayout()
        }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val effectiveHeightSpec =
            if (growToContent && View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED) {
                // UNSPECIFIED ignores the size, so the list may take its full content height.
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            } else {
                // EXACTLY and AT_MOST specs pass through, so a bounded parent still limits the
                // height.
                heightSpec
            }
        super.onMeasure(widthSpec, effectiveHeightSpec)
    }
}
