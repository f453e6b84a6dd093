package com.evnenix.tv.main

import com.evnenix.tv.RotateSuggestion

/**
 * [RotateSuggestion] for TV: the screen is always landscape, so there is never a rotation to
 * suggest and nothing to install, watch or release.
 */
internal object TvRotateSuggestion : RotateSuggestion {
    override fun install() = Unit
    override fun onResume() = Unit
    override fun onPause() = Unit
    override fun release() = Unit
}
