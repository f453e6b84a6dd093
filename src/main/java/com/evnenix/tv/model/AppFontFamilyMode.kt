/*
 * Lists the selectable app font families, each pairing a persisted string key and a label string
 * resource with a bundled font resource, a platform family name, or neither. fromStorageValue
 * turns a saved key back into an entry and falls back to INTER. createTypeface then builds the
 * Typeface for a requested style: it prefers the bundled font, then the family name, then the
 * platform default.
 */
package com.evnenix.tv.model

import android.content.Context
import android.graphics.Typeface
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.evnenix.tv.R

/**
 * familyName and fontResId both default to null. If both were set, createTypeface would use
 * fontResId, so an entry needs only one of them.
 */
enum class AppFontFamilyMode(
    val storageValue: String,
    @param:StringRes val labelResId: Int,
    val familyName: String? = null,
    @param:FontRes val fontResId: Int? = null,
) {
    /**
     * INTER is the only entry with a bundled font resource, and it is also the companion DEFAULT.
     */
    INTER(
        storageValue = "inter",
        labelResId = R.string.settings2_font_inter,
        fontResId = R.font.inter_variable,
    ),
    /**
     * SYSTEM sets neither field, so createTypeface starts from Typeface.DEFAULT.
     */
    SYSTEM(
        storageValue = "system",
        labelResId = R.string.settings2_font_system,
    ),
    SANS(
        storageValue = "sans",
        labelResId = R.string.settings2_font_sans,
        familyName = "sans-serif",
    ),
    SANS_MEDIUM(
        storageValue = "sans_medium",
        labelResId = R.string.settings2_font_sans_medium,
        familyName = "sans-serif-medium",
    ),
    SANS_LIGHT(
        storageValue = "sans_light",
        labelResId = R.string.settings2_font_sans_light,
        familyName = "sans-serif-light",
    ),
    SANS_THIN(
        storageValue = "sans_thin",
        labelResId = R.string.settings2_font_sans_thin,
        familyName = "sans-serif-thin",
    ),
    SANS_BLACK(
        storageValue = "sans_black",
        labelResId = R.string.settings2_font_sans_black,
        familyName = "sans-serif-black",
    ),
    SMALL_CAPS(
        storageValue = "small_caps",
        labelResId = R.string.settings2_font_small_caps,
        familyName = "sans-serif-smallcaps",
    ),
    CONDENSED(
        storageValue = "condensed",
        labelResId = R.string.settings2_font_condensed,
        familyName = "sans-serif-condensed",
    ),
    CONDENSED_LIGHT(
        storageValue = "condensed_light",
        labelResId = R.string.settings2_font_condensed_light,
        familyName = "sans-serif-condensed-light",
    ),
    CONDENSED_MEDIUM(
        storageValue = "condensed_medium",
        labelResId = R.string.settings2_font_condensed_medium,
        familyName = "sans-serif-condensed-medium",
    ),
    SERIF(
        storageValue = "serif",
        labelResId = R.string.settings2_font_serif,
        familyName = "serif",
    ),
    SERIF_MONOSPACE(
        storageValue = "serif_monospace",
        labelResId = R.string.settings2_font_serif_monospace,
        familyName = "serif-monospace",
    ),
    MONOSPACE(
        storageValue = "monospace",
        labelResId = R.string.settings2_font_monospace,
        familyName = "monospace",
    ),
    CASUAL(
        storageValue = "casual",
        labelResId = R.string.settings2_font_casual,
        familyName = "casual",
    ),
    CURSIVE(
        storageValue = "cursive",
        labelResId = R.string.settings2_font_cursive,
        familyName = "cursive",
    ),
    FANTASY(
        storageValue = "fantasy",
        labelResId = R.string.settings2_font_fantasy,
        familyName = "fantasy",
    ),
    /**
     * ELEGANT_SERIF and TECH_MONO reuse the family names of SERIF and MONOSPACE. They therefore
     * produce the same typefaces while keeping their own storage keys and labels.
     */
    ELEGANT_SERIF(
        storageValue = "elegant_serif",
        labelResId = R.string.settings2_font_elegant_serif,
        familyName = "serif",
    ),
    TECH_MONO(
        storageValue = "tech_mono",
        labelResId = R.string.settings2_font_tech_mono,
        familyName = "monospace",
    );

    /**
     * Builds the base typeface in NORMAL form and then applies style, a Typeface style constant,
     * through Typeface.create. For example, SANS_LIGHT with Typeface.BOLD first creates
     * sans-serif-light and then derives the bold form from it.
     */
    fun createTypeface(context: Context, style: Int): Typeface {
        val baseTypeface = if (fontResId != null) {
            ResourcesCompat.getFont(context, fontResId)
        } else if (!familyName.isNullOrBlank()) {
            Typeface.create(familyName, Typeface.NORMAL)
        } else {
            Typeface.DEFAULT
        }
        // A null base, which getFont's nullable result allows, falls back to the platform default
        // typeface in the same style, so the method never returns null.
        return baseTypeface?.let { typeface -> Typeface.create(typeface, style) } ?: Typeface.defaultFromStyle(style)
    }

    companion object {
        val DEFAULT: AppFontFamilyMode = INTER

        /**
         * Keys are compared exactly. Null, unknown or renamed keys resolve to INTER; for example,
         * "roboto" gives INTER and "serif" gives SERIF.
         */
        fun fromStorageValue(value: String?): AppFontFamilyMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
