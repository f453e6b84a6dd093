package com.evnenix.tv

import android.content.Context
import com.evnenix.tv.data.AppViewSizeStorage
import com.evnenix.tv.model.AppViewSizeMode

/**
 * Scale factor for the retro look: the current font scale multiplier times
 * the density scale of the stored view size, relative to the SMALL view size.
 */
object RetroScale {
    /**
     * With the SMALL size stored this is the font multiplier alone. A size with twice SMALL's
     * density scale doubles it.
     */
    fun of(context: Context): Float =
        AppFontScaleHelper.currentScaleMultiplier(context) *
            AppViewSizeStorage.load(context).densityScale /
            AppViewSizeMode.SMALL.densityScale
}
