package com.evnenix.tv

/**
 * The side-strip sliders: brightness on one edge, volume on the other.
 * [install] sets them up, [refresh] pushes the current levels, [relayout] re-places them,
 * and [setVisible] shows or hides them.
 */
internal interface EdgeSliders {
    fun install()
    fun refresh()
    fun setVisible(visible: Boolean)
    fun relayout()

    /** Width in dp reserved at each side for the sliders. */
    val reservedSideDp: Int
}
