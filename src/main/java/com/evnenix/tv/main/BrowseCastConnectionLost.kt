package com.evnenix.tv.main

import com.evnenix.tv.AppLogging
import com.evnenix.tv.R

/**
 * The TV that browsing was casting to went away: the preview says so in place of the picture,
 * and the status line tells it even where the preview is not on screen.
 */
internal fun LiveSection.notifyBrowseCastConnectionLost(name: String) {
    val message = host.getString(R.string.cast_connection_lost, name)
    AppLogging.w("EvneNix", "browse_cast_connection_lost name=$name")
    showLivePreviewPlaceholder(message, false)
    host.updateStatus(message, isError = true, force = true)
}
