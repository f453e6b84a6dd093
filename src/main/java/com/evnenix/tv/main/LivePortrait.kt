package com.evnenix.tv.main

/** Portrait/compact layout switches owned by the live-TV section. */
internal interface LivePortrait {
    /**
     * true switches to the portrait/compact layout.
     */
    fun apply(portrait: Boolean)
    /** Back key handling. True if it consumed the press. */
    fun handleBackControl(): Boolean
    fun setPreviewVideoAspect(width: Int, height: Int, pixelWidthHeightRatio: Float)
    fun refreshVividChips()
    fun refreshVividFeatured()
    fun showCategories(force: Boolean = false)
    fun showChannels(categoryTitle: String, count: Int)
}
