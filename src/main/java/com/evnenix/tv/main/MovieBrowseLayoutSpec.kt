/*
 * Holds, as one value-compared data class, flags for showing the categories and details panels,
 * weights for the categories, grid and details areas, and dp margins and paddings.
 */
package com.evnenix.tv.main

internal data class MovieBrowseLayoutSpec(
    val showCategoriesPanel: Boolean,
    val showDetailsPanel: Boolean,
    val categoryWeight: Float,
    val gridWeight: Float,
    val detailsWeight: Float,
    val gridMarginStartDp: Int,
    val detailsMarginStartDp: Int,
    val categoriesPaddingDp: Int,
    val gridPanelPaddingDp: Int,
    val detailsPanelPaddingDp: Int,
    val recyclerPaddingHorizontalDp: Int,
    val recyclerPaddingTopDp: Int,
    val recyclerPaddingBottomDp: Int,
)
