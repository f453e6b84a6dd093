/*
 * Enumerates the selectable app backgrounds and pairs each with the string saved in settings, a
 * label resource and an optional drawable. fromStorageValue turns saved text back into a mode and
 * falls back to DEFAULT for null or unrecognized values. hasWallpaper tells whether the mode has
 * an image to draw. Changing a storage value makes previously saved selections resolve to DEFAULT.
 */
package com.evnenix.tv.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.evnenix.tv.R

enum class AppBackgroundMode(
    val storageValue: String,
    @StringRes val labelResId: Int,
    @DrawableRes val drawableResId: Int = 0
) {
    /**
     * DEFAULT stores the empty string and leaves drawableResId at 0, so it has no wallpaper. A
     * saved empty string matches it directly.
     */
    DEFAULT(
        storageValue = "",
        labelResId = R.string.settings2_background_default
    ),
    /**
     * Every wallpaper entry supplies its own drawable. Its storage value must be unique because
     * lookup returns the first match.
     */
    SNOWY_MOUNTAINS(
        storageValue = "snowy_mountains",
        labelResId = R.string.settings2_background_snowy_mountains,
        drawableResId = R.drawable.snowy_mountains
    ),
    OCEAN_ROCKS(
        storageValue = "ocean_rocks",
        labelResId = R.string.settings2_background_ocean_rocks,
        drawableResId = R.drawable.ocean_rocks
    ),
    LAKE_JETTY(
        storageValue = "lake_jetty",
        labelResId = R.string.settings2_background_lake_jetty,
        drawableResId = R.drawable.lake_jetty
    ),
    WATERFALL(
        storageValue = "waterfall",
        labelResId = R.string.settings2_background_waterfall,
        drawableResId = R.drawable.waterfall
    ),
    FOREST_PATH(
        storageValue = "forest_path",
        labelResId = R.string.settings2_background_forest_path,
        drawableResId = R.drawable.forest_path
    ),
    SUNSET_MEADOW(
        storageValue = "sunset_meadow",
        labelResId = R.string.settings2_background_sunset_meadow,
        drawableResId = R.drawable.sunset_meadow
    ),
    FARM_HARVEST(
        storageValue = "farm_harvest",
        labelResId = R.string.settings2_background_farm_harvest,
        drawableResId = R.drawable.farm_harvest
    ),
    CHERRY_BLOSSOM(
        storageValue = "cherry_blossom",
        labelResId = R.string.settings2_background_cherry_blossom,
        drawableResId = R.drawable.cherry_blossom
    ),
    BLUE_SKY(
        storageValue = "blue_sky",
        labelResId = R.string.settings2_background_blue_sky,
        drawableResId = R.drawable.blue_sky
    ),
    CITY_LIGHTS(
        storageValue = "city_lights",
        labelResId = R.string.settings2_background_city_lights,
        drawableResId = R.drawable.city_lights
    ),
    BOKEH_LIGHTS(
        storageValue = "bokeh_lights",
        labelResId = R.string.settings2_background_bokeh_lights,
        drawableResId = R.drawable.bokeh_lights
    ),
    STAGE_LIGHTS(
        storageValue = "stage_lights",
        labelResId = R.string.settings2_background_stage_lights,
        drawableResId = R.drawable.stage_lights
    );

    /**
     * Android uses resource id 0 as "no resource" (Resources.ID_NULL), so 0 marks the absence of a
     * wallpaper.
     */
    val hasWallpaper: Boolean
        get() = drawableResId != 0

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Ocean_Rocks" gives DEFAULT. Null also gives
         * DEFAULT because no storageValue is null.
         */
        fun fromStorageValue(value: String?): AppBackgroundMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
