package com.evnenix.tv

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import androidx.core.graphics.ColorUtils
import com.evnenix.tv.data.AppThemeStorage
import com.evnenix.tv.model.AppThemeMode

/**
 * Accent source for screens that paint colours programmatically instead of
 * referencing `stbColorAccent` from XML.
 *
 * When the active theme is not the default one and defines an accent, the
 * caller gets that accent (or colours derived from it). Otherwise the
 * caller's own colour is returned unchanged.
 */
object LayoutAccent {
    /** Hue of the stock retro-blue backdrop, rotated onto the accent hue by [retroBackdropFilter]. */
    private const val RETRO_BLUE_HUE = 222f

    private val app: Context?
        get() = EvnenixApplication.getInstance()

    // Memoised on the persisted theme key: the accent is only resolved
    // again when the stored theme value changes.
    private var cachedFor: String? = null
    private var cachedColor: Int? = null

    /**
     * Returns the accent of the chosen theme, or null if the default theme
     * is active or the theme has no accent set.
     */
    fun chosen(context: Context? = app): Int? {
        val ctx = context ?: return null
        // A missing stored value uses the default key, so the cache key is never null after the
        // first call.
        val key = AppThemeStorage.loadRawValue(ctx) ?: AppThemeMode.DEFAULT.storageValue
        // A cache hit also returns a cached null, so "no accent" is not looked up again until the
        // stored key changes.
        if (key == cachedFor) return cachedColor
        val mode = AppThemeMode.fromStorageValue(key)
        val resolved = when (mode) {
            AppThemeMode.DEFAULT -> null
            else -> runCatching {
                val arr = ctx.obtainStyledAttributes(
                    mode.activityThemeResId, intArrayOf(R.attr.stbColorAccent),
                )
                try {
                    // 0 means "not set" here, so a theme whose accent is fully transparent black
                    // counts as having no accent.
                    arr.getColor(0, 0).takeIf { it != 0 }
                } finally {
                    arr.recycle()
                }
            }.getOrNull()
        }
        cachedFor = key
        cachedColor = resolved
        return resolved
    }

    /**
     * Convenience: returns [own] unless a chosen accent overrides, in which
     * case the accent wins.
     */
    fun or(own: Int, context: Context? = app): Int = chosen(context) ?: own

    /** Mixes [colour] towards black by [by], keeping its alpha. */
    fun darker(colour: Int, by: Float = 0.25f): Int =
        mix(colour, Color.BLACK, by)

    /** Mixes [colour] towards white by [by], keeping its alpha. */
    fun lighter(colour: Int, by: Float = 0.30f): Int =
        mix(colour, Color.WHITE, by)

    /** Near-black when white would reach less than 3:1 contrast on [colour], else white. */
    fun textOn(colour: Int): Int =
        if (1.05 / (ColorUtils.calculateLuminance(colour) + 0.05) < 3.0)
            /**
             * White is rejected when the luminance is above 0.3. For example, at luminance 0.5,
             * 1.05 / 0.55 ≈ 1.9, which is below 3, so near-black is used.
             */
            0xFF111111.toInt()
        else 0xFFFFFFFF.toInt()

    /** Red accent (#E50914), or the chosen accent. */
    fun rcRed(): Int = or(0xFFE50914.toInt())
    /** Deep red for focus fills / strong emphasis — accent shade, or #B00710. */
    fun rcDark(): Int = chosen()?.let { darker(it, 0.25f) } ?: 0xFFB00710.toInt()
    /** Light red for tints and labels — accent lift, or #FF4B55. */
    fun rcText(): Int = chosen()?.let { lighter(it, 0.30f) } ?: 0xFFFF4B55.toInt()
    /** Text on [rcRed] fills. */
    fun onRc(): Int = onAccent(rcRed())

    /** Text colour on the chosen accent, or [own] when no accent is chosen. */
    fun onRetro(own: Int): Int =
        chosen()?.let { textOn(it) } ?: own

    /** Foreground for an accent-filled [fill]: white without a chosen accent, else the best contrast. */
    fun onAccent(fill: Int): Int =
        if (chosen() == null) 0xFFFFFFFF.toInt() else textOn(fill)

    /**
     * Maps the retro palette's orange tones onto the chosen accent and
     * shades of it. Other colours, or all colours without a chosen accent,
     * pass through.
     */
    fun retro(own: Int, context: Context? = app): Int {
        val accent = chosen(context) ?: return own
        return when (own) {
            // Both of these oranges map to the accent itself.
            0xFFFF8A1F.toInt(),
            0xFFFF7A1A.toInt() -> accent
            // Each channel moves toward white by the fraction given. For example, a channel of 100
            // becomes 100 + 155 × 0.35 = 154.
            0xFFFFC24A.toInt() -> lighter(accent, 0.35f)
            0xFFFF9A45.toInt() -> lighter(accent, 0.18f)
            0xFFEE6A0C.toInt() -> darker(accent, 0.12f)
            0xFFE07B00.toInt() -> darker(accent, 0.2f)
            0xFFFFC58F.toInt() -> lighter(accent, 0.5f)
            else -> own
        }
    }

    /**
     * Moves [own] onto the chosen accent's hue, scaling its saturation by
     * the accent's and keeping its lightness and alpha.
     */
    fun retroBlue(own: Int): Int {
        val accent = chosen() ?: return own
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(own, hsl)
        val accentHsl = FloatArray(3)
        ColorUtils.colorToHSL(accent, accentHsl)
        hsl[0] = accentHsl[0]
        // The factor runs from 0.3 to 1.0. A grey accent keeps 30% of [own]'s saturation. For
        // example, own saturation 0.8 with accent saturation 0.5 gives 0.8 × 0.65 = 0.52.
        hsl[1] *= accentHsl[1].coerceIn(0f, 1f) * 0.7f + 0.3f
        // HSLToColor returns an opaque colour, so [own]'s alpha is put back here.
        return (own and 0xFF000000.toInt()) or (ColorUtils.HSLToColor(hsl) and 0xFFFFFF)
    }

    /**
     * Colour filter that rotates the retro-blue backdrop onto the chosen
     * accent's hue, or null without a chosen accent. Greyish accents also
     * desaturate the backdrop.
     */
    fun retroBackdropFilter(): ColorFilter? {
        val accent = chosen() ?: return null
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(accent, hsl)
        // The angle turns hue 222 onto the accent hue. For example, a red accent at hue 0 rotates
        // by −222°.
        val radians = Math.toRadians((hsl[0] - RETRO_BLUE_HUE).toDouble())
        val cos = Math.cos(radians).toFloat()
        val sin = Math.sin(radians).toFloat()
        // Hue rotation with luminance weights 0.213 / 0.715 / 0.072.
        val greenTerm = cos * -0.715f + 0.715f
        val blueTerm = cos * -0.072f + 0.072f
        val redTerm = cos * -0.213f + 0.213f
        val matrix = ColorMatrix()
        matrix.set(
            floatArrayOf(
                cos * (1f - 0.213f) + 0.213f + sin * -0.213f, sin * -0.715f + greenTerm, blueTerm + sin * (1f - 0.072f), 0f, 0f,
                sin * 0.143f + redTerm, cos * (1f - 0.715f) + 0.715f + sin * 0.14f, blueTerm + sin * -0.283f, 0f, 0f,
                redTerm + -(1f - 0.213f) * sin, greenTerm + sin * 0.715f, cos * (1f - 0.072f) + 0.072f + sin * 0.072f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            ),
        )
        // For accent saturation below 0.3 the factor rises from 0.3 (grey) to 1.0 at 0.3. It
        // therefore meets the unfiltered case with no jump.
        if (hsl[1] < 0.3f) {
            val saturation = ColorMatrix()
            saturation.setSaturation(hsl[1] * 0.7f / 0.3f + 0.3f)
            // postConcat applies the desaturation after the hue rotation.
            matrix.postConcat(saturation)
        }
        return ColorMatrixColorFilter(matrix)
    }

    /** Linear mix of [a] towards [b] by [t] on RGB, keeping [a]'s alpha. */
    private fun mix(a: Int, b: Int, t: Float): Int = Color.argb(
        Color.alpha(a),
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
    )
}
