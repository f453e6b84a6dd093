/*
 * Persists the video scaling choice in a private SharedPreferences file, with one key for general
 * playback and another for TV live playback. Each Option pairs a stored id with a resize-mode
 * constant and an optional forced aspect ratio. The load methods turn a stored id back into an
 * Option, and next steps through the Fit, Zoom, Fill cycle. Writes use apply, so they reach disk
 * asynchronously.
 */
package com.evnenix.tv.data

import android.content.Context
import com.evnenix.tv.R

object PlayerScaleStorage {
    private const val PREFS_NAME = "evnenix_player_scale"
    private const val KEY_OPTION = "scale_option"
    private const val KEY_LEGACY_MODE = "resize_mode"
    private const val KEY_TV_LIVE = "scale_option_tv_live_v2"

    const val MODE_FIT = 0
    const val MODE_ZOOM = 4
    const val MODE_FILL = 3

    enum class Option(
        val id: String,
        val resizeMode: Int,
        val forcedRatio: Float?,
        val labelResId: Int,
    ) {
        FIT("", MODE_FIT, null, R.string.player_scale_fit),
        ZOOM("zoom", MODE_ZOOM, null, R.string.player_scale_zoom),
        FILL("fill", MODE_FILL, null, R.string.player_scale_fill),
        RATIO_16_9("16:9", MODE_FIT, 16f / 9f, R.string.player_scale_16_9),
        RATIO_4_3("4:3", MODE_FIT, 4f / 3f, R.string.player_scale_4_3),
        RATIO_21_9("21:9", MODE_FIT, 21f / 9f, R.string.player_scale_21_9),
        RATIO_1_1("1:1", MODE_FIT, 1f, R.string.player_scale_1_1),
        ;

        /**
         * Yields the id only for options with a forced ratio, so RATIO_16_9 gives "16:9" while
         * ZOOM and FILL give null.
         */
        val vlcAspectRatio: String? get() = forcedRatio?.let { id }
    }

    /** Ratio cycle: Fit → Zoom → Fill. */
    val CYCLE = listOf(Option.FIT, Option.ZOOM, Option.FILL)

    /** All options. */
    val ALL = Option.entries

    /**
     * A stored id matching no option falls through to the older integer key instead of failing.
     */
    fun load(context: Context): Option {
        val prefs = context.prefs()
        prefs.getString(KEY_OPTION, null)?.let { stored ->
            ALL.firstOrNull { it.id == stored }?.let { return it }
        }
        // The legacy int maps 3 to FILL and 4 to ZOOM; a missing key or any other value yields
        // FIT.
        val legacyMode = prefs.getInt(KEY_LEGACY_MODE, MODE_FIT)
        return when (legacyMode) {
            MODE_FILL -> Option.FILL
            MODE_ZOOM -> Option.ZOOM
            else -> Option.FIT
        }
    }

    /** Separate scale for TV live playback; defaults to Fill. */
    fun loadTvLive(context: Context): Option {
        val stored = context.prefs().getString(KEY_TV_LIVE, null)
        // A missing or unrecognised id yields FILL here, unlike load, which defaults to FIT.
        return stored?.let { id -> ALL.firstOrNull { it.id == id } } ?: Option.FILL
    }

    fun saveTvLive(context: Context, option: Option) {
        context.prefs().edit().putString(KEY_TV_LIVE, option.id).apply()
    }

    fun save(context: Context, option: Option) {
        context.prefs().edit().putString(KEY_OPTION, option.id).apply()
    }

    /**
     * Options outside CYCLE, such as the ratio presets, restart at FIT; from FILL, index 2 gives
     * (2 + 1) % 3 = 0, also FIT.
     */
    fun next(option: Option): Option {
        val index = CYCLE.indexOf(option)
        if (index < 0) return CYCLE.first()
        return CYCLE[(index + 1) % CYCLE.size]
    }

    private fun Context.prefs() = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
