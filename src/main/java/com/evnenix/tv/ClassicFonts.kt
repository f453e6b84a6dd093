package com.evnenix.tv

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.res.ResourcesCompat

/**
 * The classic layout's fonts, set in Inter Variable. On API 28+ each weight is
 * a real instance of the variable font; older versions only get bold (600 and
 * up) or normal. Fonts load lazily and never throw: a missing font falls back
 * to the system sans-serif.
 */
object ClassicFonts {
    /**
     * Holds the loaded variable font. A failed load leaves it null, so a later uncached weight
     * tries again.
     */
    private var base: Typeface? = null
    private val cache = HashMap<Int, Typeface>()

    fun weight(context: Context, weight: Int): Typeface {
        // Keyed by the numeric weight, so each weight builds its Typeface once, including the
        // fallback ones.
        cache[weight]?.let { return it }
        val fb = base ?: runCatching {
            ResourcesCompat.getFont(context.applicationContext, R.font.inter_variable)
        }.getOrNull()?.also { base = it }
        val tf = when {
            // Typeface.create(family, weight, italic) exists only from API 28, so exact weights
            // such as 500 work only there.
            fb != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                Typeface.create(fb, weight, false)
            // Below API 28 the weight is rounded to two styles: 600 and 700 become BOLD, while 500
            // and 400 become NORMAL.
            fb != null ->
                Typeface.create(fb, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
            else ->
                Typeface.create("sans-serif", if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
        }
        cache[weight] = tf
        return tf
    }

    /** 800 black. */
    fun black(context: Context) = weight(context, 800)
    fun bold(context: Context) = weight(context, 700)
    fun semibold(context: Context) = weight(context, 600)
    fun medium(context: Context) = weight(context, 500)
    fun regular(context: Context) = weight(context, 400)
}
