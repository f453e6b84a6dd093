/*
 * Defines the app styles, each with a persisted key, a label resource, three optional theme
 * resources and a four-colour preview. The companion object limits which styles can be chosen:
 * OFFERED lists the offered styles and OFFERED_HERE adds RETRO. fromStorageValue accepts only keys
 * that belong to OFFERED_HERE and sends everything else to RETRO.
 */
package com.evnenix.tv.model

import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import com.evnenix.tv.R

/**
 * The styles (skins) the app can use.
 *
 * Every style except [CLASSIC] supplies its own activity, launch and dialog themes;
 * [CLASSIC] supplies none. [RETRO] is the default.
 */
enum class AppStyleMode(
    val storageValue: String,
    @param:StringRes val labelResId: Int,
    @param:StyleRes val activityThemeResId: Int?,
    @param:StyleRes val launchThemeResId: Int?,
    @param:StyleRes val dialogThemeResId: Int?,
) {
    /**
     * All three theme fields are nullable, and CLASSIC is the only entry where each one is null,
     * so code that reads them must handle null for this entry.
     */
    CLASSIC(
        storageValue = "classic",
        labelResId = R.string.settings2_style_classic,
        activityThemeResId = null,
        launchThemeResId = null,
        dialogThemeResId = null,
    ),
    CINEMA(
        storageValue = "cinema",
        labelResId = R.string.settings2_theme_cinema,
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Cinema,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Cinema_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Cinema_Dialog,
    ),
    /**
     * CLARITY and EDITORIAL are full entries with themes and previews, but they are absent from
     * OFFERED_HERE, so fromStorageValue never returns them.
     */
    CLARITY(
        storageValue = "clarity",
        labelResId = R.string.settings2_theme_clarity,
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Clarity,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Clarity_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Clarity_Dialog,
    ),
    BROADCAST(
        storageValue = "broadcast",
        labelResId = R.string.settings2_theme_broadcast,
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Broadcast,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Broadcast_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Broadcast_Dialog,
    ),
    VIVID(
        storageValue = "vivid",
        labelResId = R.string.settings2_style_vivid,
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Vivid,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Vivid_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Vivid_Dialog,
    ),
    EDITORIAL(
        storageValue = "editorial",
        labelResId = R.string.settings2_theme_editorial,
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Editorial,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Editorial_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Editorial_Dialog,
    ),
    RETRO(
        storageValue = "retro",
        labelResId = R.string.settings2_style_retro,
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Retro,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Retro_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Retro_Dialog,
    );

    /**
     * Four ARGB colours representing the style in a preview; all zero for [CLASSIC].
     */
    val preview: IntArray
        get() = when (this) {
            // The getter builds a new array on every read, so a caller that changes its copy
            // affects no other caller. The when has no else branch, so a new entry does not
            // compile until it gets a row here.
            CLASSIC -> intArrayOf(0x00000000, 0x00000000, 0x00000000, 0x00000000)
            CINEMA -> intArrayOf(0xFF08080A.toInt(), 0xFF121217.toInt(), 0xFFF0602C.toInt(), 0xFFF6F5F4.toInt())
            CLARITY -> intArrayOf(0xFFF2F2F5.toInt(), 0xFFFFFFFF.toInt(), 0xFFC2410C.toInt(), 0xFF101114.toInt())
            BROADCAST -> intArrayOf(0xFF0D1014.toInt(), 0xFF131920.toInt(), 0xFF3ECF8E.toInt(), 0xFFE9EEF2.toInt())
            VIVID -> intArrayOf(0xFF080B16.toInt(), 0xFF121829.toInt(), 0xFFFF7A1A.toInt(), 0xFFF7F8FB.toInt())
            EDITORIAL -> intArrayOf(0xFFE9E5DC.toInt(), 0xFFF4F1EA.toInt(), 0xFFB4231F.toInt(), 0xFF16151A.toInt())
            RETRO -> intArrayOf(0xFF081537.toInt(), 0xFF2B55D6.toInt(), 0xFFFF8A1F.toInt(), 0xFFF4F7FF.toInt())
        }

    companion object {
        /**
         * DEFAULT is a getter rather than a stored value and returns RETRO on every read.
         */
        val DEFAULT: AppStyleMode
            get() = RETRO

        /** The previous default style. */
        val EARLIER_DEFAULT: AppStyleMode = VIVID

        /** The offered styles, in order. */
        val OFFERED: List<AppStyleMode> = listOf(CLASSIC, CINEMA, BROADCAST, EARLIER_DEFAULT)

        /** The offered styles plus [RETRO]; a stored style outside this list falls back to [DEFAULT]. */
        val OFFERED_HERE: List<AppStyleMode> = OFFERED + RETRO

        /**
         * A match needs both the right key and membership in OFFERED_HERE. For example, "vivid"
         * gives VIVID, while "clarity" matches CLARITY but is filtered out and yields RETRO, as do
         * null and unknown keys. The companion lists are initialised top to bottom, each from the
         * one above it, so their declaration order matters.
         */
        fun fromStorageValue(value: String?): AppStyleMode =
            entries.firstOrNull { it.storageValue == value && it in OFFERED_HERE } ?: DEFAULT
    }
}
