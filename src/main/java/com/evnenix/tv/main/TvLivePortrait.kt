package com.evnenix.tv.main

/**
 * [LivePortrait] for TV: a television never turns to portrait, so the live section keeps its
 * landscape panels and none of these hooks has a layout to change.
 */
internal object TvLivePortrait : LivePortrait {
    /** The landscape layout is the only one on TV. */
    override fun apply(portrait: Boolean) = Unit

    /** No portrait sub-view to step back from, so BACK goes on to the live section. */
    override fun handleBackControl(): Boolean = false

    /** The preview keeps the player view's own aspect handling on TV. */
    override fun setPreviewVideoAspect(width: Int, height: Int, pixelWidthHeightRatio: Float) = Unit

    /** The category chips and featured strip exist only in the portrait layout. */
    override fun refreshVividChips() = Unit

    override fun refreshVividFeatured() = Unit

    /** Categories and channels are side by side on TV; nothing to switch between. */
    override fun showCategories(force: Boolean) = Unit

    override fun showChannels(categoryTitle: String, count: Int) = Unit
}
