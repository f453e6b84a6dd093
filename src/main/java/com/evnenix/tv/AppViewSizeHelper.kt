package com.evnenix.tv

import android.content.Context
import android.content.res.Configuration
import com.evnenix.tv.data.AppViewSizeStorage
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Wraps a context so `dp` resources scale by the stored density factor, and
 * resets the system font scale to 1.
 */
object AppViewSizeHelper {
    fun wrap(base: Context): Context {
        val scale = AppViewSizeStorage.load(base).densityScale
        val configuration = base.resources.configuration
        val fontIsNeutral = configuration.fontScale == 1f
        // Already neutral: the base context is returned unchanged.
        if (scale == 1f && fontIsNeutral) return base
        // A copy is made so the base context's configuration stays untouched.
        val merged = Configuration(configuration)
        if (!fontIsNeutral) merged.fontScale = 1f
        if (scale != 1f) {
            // A higher density leaves fewer dp across the same screen.
            val density = (configuration.densityDpi * scale).roundToInt().coerceAtLeast(1)
            merged.densityDpi = density
            merged.screenWidthDp = (configuration.screenWidthDp / scale).roundToInt()
            merged.screenHeightDp = (configuration.screenHeightDp / scale).roundToInt()
            merged.smallestScreenWidthDp = (configuration.smallestScreenWidthDp / scale).roundToInt()
        }
        return base.createConfigurationContext(merged)
    }
}
