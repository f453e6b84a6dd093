/*
 * Defines the highlight colour choices, each with a persisted key, a label resource and an
 * optional colour value. DEFAULT is the only entry without a colour, and isDefault reports that
 * case. Every other entry holds a fixed colour int. fromStorageValue maps a saved key back to an
 * entry and sends anything it does not recognise to DEFAULT.
 */
package com.evnenix.tv.model

import androidx.annotation.StringRes
import com.evnenix.tv.R

/**
 * Unlike the font enums, this one has no companion DEFAULT. The DEFAULT entry itself is the
 * fallback, and its null colorInt is what identifies it.
 */
enum class AppHighlightColorMode(
    val storageValue: String,
    @param:StringRes val labelResId: Int,
    val colorInt: Int?,
) {
    /**
     * A stored "default" and an unrecognised key both resolve to this entry, so the two cannot be
     * told apart after loading.
     */
    DEFAULT(
        storageValue = "default",
        labelResId = R.string.settings2_font_color_default,
        colorInt = null,
    ),
    /**
     * Colour literals starting with 0xFF are larger than Int.MAX_VALUE, so Kotlin types them as
     * Long. toInt() keeps the low 32 bits, which gives a negative Int with the same bit pattern.
     * For example, 0xFFF7FBFF is 4294441983 as a Long and -525313 as an Int.
     */
    WHITE(
        storageValue = "white",
        labelResId = R.string.settings2_font_color_white,
        colorInt = 0xFFF7FBFF.toInt(),
    ),
    PEARL(
        storageValue = "pearl",
        labelResId = R.string.settings2_font_color_pearl,
        colorInt = 0xFFFFF4E6.toInt(),
    ),
    SILVER(
        storageValue = "silver",
        labelResId = R.string.settings2_font_color_silver,
        colorInt = 0xFFC8D2DC.toInt(),
    ),
    SLATE(
        storageValue = "slate",
        labelResId = R.string.settings2_font_color_slate,
        colorInt = 0xFF9FB1C5.toInt(),
    ),
    /**
     * fromStorageValue searches entries in declaration order. Each storageValue must stay unique,
     * because a duplicate key would always resolve to the earlier entry.
     */
    BLACK(
        storageValue = "black",
        labelResId = R.string.settings2_font_color_black,
        colorInt = 0xFF11161D.toInt(),
    ),
    CHARCOAL(
        storageValue = "charcoal",
        labelResId = R.string.settings2_font_color_charcoal,
        colorInt = 0xFF22272E.toInt(),
    ),
    GRAPHITE(
        storageValue = "graphite",
        labelResId = R.string.settings2_font_color_graphite,
        colorInt = 0xFF2B3038.toInt(),
    ),
    DARK_SLATE(
        storageValue = "dark_slate",
        labelResId = R.string.settings2_font_color_dark_slate,
        colorInt = 0xFF344054.toInt(),
    ),
    MIDNIGHT(
        storageValue = "midnight",
        labelResId = R.string.settings2_font_color_midnight,
        colorInt = 0xFF0B1324.toInt(),
    ),
    NAVY(
        storageValue = "navy",
        labelResId = R.string.settings2_font_color_navy,
        colorInt = 0xFF102A43.toInt(),
    ),
    DEEP_BLUE(
        storageValue = "deep_blue",
        labelResId = R.string.settings2_font_color_deep_blue,
        colorInt = 0xFF12355B.toInt(),
    ),
    /**
     * Each storage key is the lower snake case form of the entry name; for example, DARK_TEAL uses
     * "dark_teal" and ESPRESSO uses "espresso". Because fromStorageValue compares keys exactly, a
     * difference in case does not match.
     */
    DARK_TEAL(
        storageValue = "dark_teal",
        labelResId = R.string.settings2_font_color_dark_teal,
        colorInt = 0xFF0F3D3E.toInt(),
    ),
    FOREST(
        storageValue = "forest",
        labelResId = R.string.settings2_font_color_forest,
        colorInt = 0xFF163A24.toInt(),
    ),
    PINE(
        storageValue = "pine",
        labelResId = R.string.settings2_font_color_pine,
        colorInt = 0xFF1F4D2B.toInt(),
    ),
    OLIVE(
        storageValue = "olive",
        labelResId = R.string.settings2_font_color_olive,
        colorInt = 0xFF4A4A1F.toInt(),
    ),
    ESPRESSO(
        storageValue = "espresso",
        labelResId = R.string.settings2_font_color_espresso,
        colorInt = 0xFF3A2618.toInt(),
    ),
    CHOCOLATE(
        storageValue = "chocolate",
        labelResId = R.string.settings2_font_color_chocolate,
        colorInt = 0xFF4A2C1D.toInt(),
    ),
    BURGUNDY(
        storageValue = "burgundy",
        labelResId = R.string.settings2_font_color_burgundy,
        colorInt = 0xFF4A1420.toInt(),
    ),
    PLUM(
        storageValue = "plum",
        labelResId = R.string.settings2_font_color_plum,
        colorInt = 0xFF3A1D4A.toInt(),
    ),
    AUBERGINE(
        storageValue = "aubergine",
        labelResId = R.string.settings2_font_color_aubergine,
        colorInt = 0xFF27162E.toInt(),
    ),
    GOLD(
        storageValue = "gold",
        labelResId = R.string.settings2_font_color_gold,
        colorInt = 0xFFF2C66D.toInt(),
    ),
    AMBER(
        storageValue = "amber",
        labelResId = R.string.settings2_font_color_amber,
        colorInt = 0xFFD7A85C.toInt(),
    ),
    ORANGE(
        storageValue = "orange",
        labelResId = R.string.settings2_font_color_orange,
        colorInt = 0xFFF29A4A.toInt(),
    ),
    CORAL(
        storageValue = "coral",
        labelResId = R.string.settings2_font_color_coral,
        colorInt = 0xFFFF8A7A.toInt(),
    ),
    /**
     * If a storageValue string is changed, a value saved under the old key no longer matches and
     * loads as DEFAULT.
     */
    RED(
        storageValue = "red",
        labelResId = R.string.settings2_font_color_red,
        colorInt = 0xFFFF6B6B.toInt(),
    ),
    ROSE(
        storageValue = "rose",
        labelResId = R.string.settings2_font_color_rose,
        colorInt = 0xFFFFB3D1.toInt(),
    ),
    MAGENTA(
        storageValue = "magenta",
        labelResId = R.string.settings2_font_color_magenta,
        colorInt = 0xFFD98CFF.toInt(),
    ),
    VIOLET(
        storageValue = "violet",
        labelResId = R.string.settings2_font_color_violet,
        colorInt = 0xFFB9A7FF.toInt(),
    ),
    LAVENDER(
        storageValue = "lavender",
        labelResId = R.string.settings2_font_color_lavender,
        colorInt = 0xFFD8C7FF.toInt(),
    ),
    BLUE(
        storageValue = "blue",
        labelResId = R.string.settings2_font_color_blue,
        colorInt = 0xFF8AB4F8.toInt(),
    ),
    SKY(
        storageValue = "sky",
        labelResId = R.string.settings2_font_color_sky,
        colorInt = 0xFF8FD7FF.toInt(),
    ),
    CYAN(
        storageValue = "cyan",
        labelResId = R.string.settings2_font_color_cyan,
        colorInt = 0xFF7DE6F6.toInt(),
    ),
    TEAL(
        storageValue = "teal",
        labelResId = R.string.settings2_font_color_teal,
        colorInt = 0xFF7DDDD0.toInt(),
    ),
    EMERALD(
        storageValue = "emerald",
        labelResId = R.string.settings2_font_color_emerald,
        colorInt = 0xFF90F0B8.toInt(),
    ),
    LIME(
        storageValue = "lime",
        labelResId = R.string.settings2_font_color_lime,
        colorInt = 0xFFC6F06B.toInt(),
    ),
    NEON_GREEN(
        storageValue = "neon_green",
        labelResId = R.string.settings2_font_color_neon_green,
        colorInt = 0xFF76FF8A.toInt(),
    ),
    ELECTRIC_BLUE(
        storageValue = "electric_blue",
        labelResId = R.string.settings2_font_color_electric_blue,
        colorInt = 0xFF58C7FF.toInt(),
    ),
    INDIGO(
        storageValue = "indigo",
        labelResId = R.string.settings2_font_color_indigo,
        colorInt = 0xFF8EA2FF.toInt(),
    ),
    FUCHSIA(
        storageValue = "fuchsia",
        labelResId = R.string.settings2_font_color_fuchsia,
        colorInt = 0xFFFF68D8.toInt(),
    ),
    HOT_PINK(
        storageValue = "hot_pink",
        labelResId = R.string.settings2_font_color_hot_pink,
        colorInt = 0xFFFF7BAE.toInt(),
    ),
    YELLOW(
        storageValue = "yellow",
        labelResId = R.string.settings2_font_color_yellow,
        colorInt = 0xFFFFE36E.toInt(),
    ),
    /**
     * The semicolon after the last entry is required because the enum body goes on to declare
     * members.
     */
    TURQUOISE(
        storageValue = "turquoise",
        labelResId = R.string.settings2_font_color_turquoise,
        colorInt = 0xFF53FFE2.toInt(),
    );

    /**
     * True only for DEFAULT, the one entry with a null colorInt; when it is true, colorInt gives
     * no colour to apply.
     */
    fun isDefault(): Boolean = colorInt == null

    companion object {
        /**
         * Keys are compared exactly and case-sensitively: null, "White" or an unknown key returns
         * DEFAULT, while "white" returns WHITE.
         */
        fun fromStorageValue(value: String?): AppHighlightColorMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
