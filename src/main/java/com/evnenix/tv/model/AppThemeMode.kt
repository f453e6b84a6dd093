/*
 * Enumerates the app's selectable colour themes, each tying a persistable string key to three
 * Android style resources: one for ordinary activities, one for the launch screen and one for
 * dialogs. Code holding a saved choice passes the string to fromStorageValue, which returns the
 * matching entry or falls back to DEFAULT. The caller then takes whichever of the three style IDs
 * fits the window it is building. Entry order affects only the lookup scan and any code that
 * iterates over entries.
 */
package com.evnenix.tv.model

import com.evnenix.tv.R

/**
 * storageValue is the only thing fromStorageValue compares, so every key must stay distinct and
 * keep its spelling. The three Int fields are R.style resource IDs for activity, launch and dialog
 * windows, in that order, and each entry supplies all three from the same style family.
 */
enum class AppThemeMode(
    val storageValue: String,
    val activityThemeResId: Int,
    val launchThemeResId: Int,
    val dialogThemeResId: Int
) {
    FOX(
        storageValue = "fox",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Fox,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Fox_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Fox_Dialog
    ),
    AURORA(
        storageValue = "aurora",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Aurora,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Aurora_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Aurora_Dialog
    ),
    /**
     * The entry name and its style family differ here: this entry uses the Ocean styles.
     */
    FIRE_TV_NATIVE_DARK(
        storageValue = "fire_tv_native_dark",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Ocean,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Ocean_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Ocean_Dialog
    ),
    /**
     * Uses the Amber style family.
     */
    CINEMATIC_PLAYER(
        storageValue = "cinematic_player",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Amber,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Amber_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Amber_Dialog
    ),
    /**
     * Uses the Violet style family.
     */
    SIMPLE_BOTTOM(
        storageValue = "simple_bottom",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Violet,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Violet_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Violet_Dialog
    ),
    WHITE(
        storageValue = "white",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_White,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_White_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_White_Dialog
    ),
    CRIMSON(
        storageValue = "crimson",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Crimson,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Crimson_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Crimson_Dialog
    ),
    EMERALD(
        storageValue = "emerald",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Emerald,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Emerald_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Emerald_Dialog
    ),
    ROSE(
        storageValue = "rose",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Rose,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Rose_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Rose_Dialog
    ),
    AQUA(
        storageValue = "aqua",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Aqua,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Aqua_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Aqua_Dialog
    ),
    SKY(
        storageValue = "sky",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Sky,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Sky_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Sky_Dialog
    ),
    MINT(
        storageValue = "mint",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Mint,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Mint_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Mint_Dialog
    ),
    CHAMPAGNE(
        storageValue = "champagne",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Champagne,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Champagne_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Champagne_Dialog
    ),
    PEACH(
        storageValue = "peach",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Peach,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Peach_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Peach_Dialog
    ),
    LAVENDER(
        storageValue = "lavender",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Lavender,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Lavender_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Lavender_Dialog
    ),
    ICE(
        storageValue = "ice",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Ice,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Ice_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Ice_Dialog
    ),
    /**
     * Uses the Orange style family under the key evnenix_orange.
     */
    EVNENIX_ORANGE(
        storageValue = "evnenix_orange",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Orange,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Orange_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Orange_Dialog
    ),
    MAHOGANY(
        storageValue = "mahogany",
        activityThemeResId = R.style.Theme_EvneNix_FireTV_Mahogany,
        launchThemeResId = R.style.Theme_EvneNix_FireTV_Mahogany_Launch,
        dialogThemeResId = R.style.Theme_EvneNix_FireTV_Mahogany_Dialog
    );

    companion object {
        /**
         * FOX is returned for any null or unrecognised key, so it is the theme a lookup produces
         * whenever no valid key is supplied.
         */
        val DEFAULT = FOX

        /**
         * Scans entries in declaration order for an exact, case-sensitive match on storageValue;
         * for example "aurora" gives AURORA, while "Aurora" or null match nothing and give
         * DEFAULT, which is FOX. Because all 18 keys are distinct,
         * fromStorageValue(mode.storageValue) returns mode for every entry. Renaming a key
         * therefore makes strings written under the old key resolve to FOX instead of their former
         * theme.
         */
        fun fromStorageValue(value: String?): AppThemeMode {
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
