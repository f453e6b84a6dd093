/*
 * Resolves an app style mode and a colour theme to one Android style resource id: the main theme,
 * the launch theme or the dialog theme. The single function walks a nested `when`. The outer
 * branch picks a mode block, the inner branch picks a theme row, and the function then indexes
 * that three-element row by the requested kind after clamping it. Any mode or theme that the
 * blocks do not name produces null, so callers must choose their own fallback look. Nothing is
 * cached or shared. Each call builds a fresh row, and the result depends only on the three
 * arguments.
 */
package com.evnenix.tv

import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.AppThemeMode

/**
 * Look-theme style-res id lookup by style × theme × kind.
 * Kind 0 is the main theme, 1 the launch theme, 2 the dialog theme.
 */
internal object ThemeLookTable {

    /**
     * Returns the theme style-res id for [mode] × [theme] × [kind], or `null` when the pair
     * has no entry in the table. [kind] is clamped to 0..2. `AppStyleMode.CLASSIC` uses the
     * `ClassicTv` styles.
     */
    fun styleFor(mode: AppStyleMode, theme: AppThemeMode, kind: Int): Int? {
        // The elvis `?: return null` at the end of this outer `when` catches two cases: the inner
        // `else` of any mode block and the outer `else` for an unmatched mode. Past this statement
        // `row` is a non-null IntArray, so the indexing at the end needs no null check.
        val row = when (mode) {
            // Inside a mode block only the theme selects the row. The mode has already fixed the
            // Look segment of every id, here Cinema, so a returned id never mixes one mode's look
            // with another mode's theme.
            AppStyleMode.CINEMA -> when (theme) {
                // Each row lists its ids in the fixed order main, launch, dialog, which is the
                // kind numbering in the object doc. Swapping two entries would hand the dialog
                // style to a caller asking for kind 0. Every id is an R.style constant, so a style
                // missing from the resources stops the build rather than failing this lookup at
                // run time.
                AppThemeMode.AURORA -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Aurora, R.style.Theme_EvneNix_Look_Cinema_Aurora_Launch, R.style.Theme_EvneNix_Look_Cinema_Aurora_Dialog)
                // For four themes the style suffix differs from the enum name. FIRE_TV_NATIVE_DARK
                // reads the Ocean styles, CINEMATIC_PLAYER the Amber ones, SIMPLE_BOTTOM the
                // Violet ones and EVNENIX_ORANGE the Orange ones. Every mode block below repeats
                // the same pairing, so changing one of them means changing it in all five blocks.
                AppThemeMode.FIRE_TV_NATIVE_DARK -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Ocean, R.style.Theme_EvneNix_Look_Cinema_Ocean_Launch, R.style.Theme_EvneNix_Look_Cinema_Ocean_Dialog)
                // Example through this row: styleFor(CINEMA, CINEMATIC_PLAYER, 0) matches here and
                // returns index 0, which is Theme_EvneNix_Look_Cinema_Amber. Asking for kind 2
                // instead gives Theme_EvneNix_Look_Cinema_Amber_Dialog.
                AppThemeMode.CINEMATIC_PLAYER -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Amber, R.style.Theme_EvneNix_Look_Cinema_Amber_Launch, R.style.Theme_EvneNix_Look_Cinema_Amber_Dialog)
                AppThemeMode.SIMPLE_BOTTOM -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Violet, R.style.Theme_EvneNix_Look_Cinema_Violet_Launch, R.style.Theme_EvneNix_Look_Cinema_Violet_Dialog)
                // From WHITE through ICE, and again for MAHOGANY, the style suffix is the theme
                // name itself, so those styles can be found by the enum constant. EVNENIX_ORANGE
                // is the one later row that still follows the special pairing.
                AppThemeMode.WHITE -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_White, R.style.Theme_EvneNix_Look_Cinema_White_Launch, R.style.Theme_EvneNix_Look_Cinema_White_Dialog)
                AppThemeMode.CRIMSON -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Crimson, R.style.Theme_EvneNix_Look_Cinema_Crimson_Launch, R.style.Theme_EvneNix_Look_Cinema_Crimson_Dialog)
                AppThemeMode.EMERALD -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Emerald, R.style.Theme_EvneNix_Look_Cinema_Emerald_Launch, R.style.Theme_EvneNix_Look_Cinema_Emerald_Dialog)
                AppThemeMode.ROSE -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Rose, R.style.Theme_EvneNix_Look_Cinema_Rose_Launch, R.style.Theme_EvneNix_Look_Cinema_Rose_Dialog)
                AppThemeMode.AQUA -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Aqua, R.style.Theme_EvneNix_Look_Cinema_Aqua_Launch, R.style.Theme_EvneNix_Look_Cinema_Aqua_Dialog)
                AppThemeMode.SKY -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Sky, R.style.Theme_EvneNix_Look_Cinema_Sky_Launch, R.style.Theme_EvneNix_Look_Cinema_Sky_Dialog)
                AppThemeMode.MINT -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Mint, R.style.Theme_EvneNix_Look_Cinema_Mint_Launch, R.style.Theme_EvneNix_Look_Cinema_Mint_Dialog)
                AppThemeMode.CHAMPAGNE -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Champagne, R.style.Theme_EvneNix_Look_Cinema_Champagne_Launch, R.style.Theme_EvneNix_Look_Cinema_Champagne_Dialog)
                AppThemeMode.PEACH -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Peach, R.style.Theme_EvneNix_Look_Cinema_Peach_Launch, R.style.Theme_EvneNix_Look_Cinema_Peach_Dialog)
                AppThemeMode.LAVENDER -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Lavender, R.style.Theme_EvneNix_Look_Cinema_Lavender_Launch, R.style.Theme_EvneNix_Look_Cinema_Lavender_Dialog)
                AppThemeMode.ICE -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Ice, R.style.Theme_EvneNix_Look_Cinema_Ice_Launch, R.style.Theme_EvneNix_Look_Cinema_Ice_Dialog)
                // The branch must name the full enum constant even though the style suffix is only
                // Orange, because `when` matches enum constants and has no link to style names.
                AppThemeMode.EVNENIX_ORANGE -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Orange, R.style.Theme_EvneNix_Look_Cinema_Orange_Launch, R.style.Theme_EvneNix_Look_Cinema_Orange_Dialog)
                // MAHOGANY closes the 17 themes that each mode block lists. Any theme not named in
                // a block falls to the `else` below, and styleFor then returns null for that mode
                // instead of giving a default look.
                AppThemeMode.MAHOGANY -> intArrayOf(R.style.Theme_EvneNix_Look_Cinema_Mahogany, R.style.Theme_EvneNix_Look_Cinema_Mahogany_Launch, R.style.Theme_EvneNix_Look_Cinema_Mahogany_Dialog)
                else -> null
            }
            // The Broadcast block repeats the Cinema block row for row. It has the same 17 themes
            // in the same order, and only the Look segment of each id changes. A new theme
            // therefore needs one row in each of the five blocks, or it resolves to null in the
            // blocks that lack it.
            AppStyleMode.BROADCAST -> when (theme) {
                // A Broadcast row is used only when both the mode and the theme match. No branch
                // falls back to another mode's row for the same theme.
                AppThemeMode.AURORA -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Aurora, R.style.Theme_EvneNix_Look_Broadcast_Aurora_Launch, R.style.Theme_EvneNix_Look_Broadcast_Aurora_Dialog)
                AppThemeMode.FIRE_TV_NATIVE_DARK -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Ocean, R.style.Theme_EvneNix_Look_Broadcast_Ocean_Launch, R.style.Theme_EvneNix_Look_Broadcast_Ocean_Dialog)
                AppThemeMode.CINEMATIC_PLAYER -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Amber, R.style.Theme_EvneNix_Look_Broadcast_Amber_Launch, R.style.Theme_EvneNix_Look_Broadcast_Amber_Dialog)
                AppThemeMode.SIMPLE_BOTTOM -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Violet, R.style.Theme_EvneNix_Look_Broadcast_Violet_Launch, R.style.Theme_EvneNix_Look_Broadcast_Violet_Dialog)
                AppThemeMode.WHITE -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_White, R.style.Theme_EvneNix_Look_Broadcast_White_Launch, R.style.Theme_EvneNix_Look_Broadcast_White_Dialog)
                AppThemeMode.CRIMSON -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Crimson, R.style.Theme_EvneNix_Look_Broadcast_Crimson_Launch, R.style.Theme_EvneNix_Look_Broadcast_Crimson_Dialog)
                AppThemeMode.EMERALD -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Emerald, R.style.Theme_EvneNix_Look_Broadcast_Emerald_Launch, R.style.Theme_EvneNix_Look_Broadcast_Emerald_Dialog)
                AppThemeMode.ROSE -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Rose, R.style.Theme_EvneNix_Look_Broadcast_Rose_Launch, R.style.Theme_EvneNix_Look_Broadcast_Rose_Dialog)
                AppThemeMode.AQUA -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Aqua, R.style.Theme_EvneNix_Look_Broadcast_Aqua_Launch, R.style.Theme_EvneNix_Look_Broadcast_Aqua_Dialog)
                AppThemeMode.SKY -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Sky, R.style.Theme_EvneNix_Look_Broadcast_Sky_Launch, R.style.Theme_EvneNix_Look_Broadcast_Sky_Dialog)
                AppThemeMode.MINT -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Mint, R.style.Theme_EvneNix_Look_Broadcast_Mint_Launch, R.style.Theme_EvneNix_Look_Broadcast_Mint_Dialog)
                AppThemeMode.CHAMPAGNE -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Champagne, R.style.Theme_EvneNix_Look_Broadcast_Champagne_Launch, R.style.Theme_EvneNix_Look_Broadcast_Champagne_Dialog)
                AppThemeMode.PEACH -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Peach, R.style.Theme_EvneNix_Look_Broadcast_Peach_Launch, R.style.Theme_EvneNix_Look_Broadcast_Peach_Dialog)
                AppThemeMode.LAVENDER -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Lavender, R.style.Theme_EvneNix_Look_Broadcast_Lavender_Launch, R.style.Theme_EvneNix_Look_Broadcast_Lavender_Dialog)
                AppThemeMode.ICE -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Ice, R.style.Theme_EvneNix_Look_Broadcast_Ice_Launch, R.style.Theme_EvneNix_Look_Broadcast_Ice_Dialog)
                AppThemeMode.EVNENIX_ORANGE -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Orange, R.style.Theme_EvneNix_Look_Broadcast_Orange_Launch, R.style.Theme_EvneNix_Look_Broadcast_Orange_Dialog)
                // Example: styleFor(BROADCAST, MAHOGANY, 1) returns the launch id
                // Theme_EvneNix_Look_Broadcast_Mahogany_Launch from this row.
                AppThemeMode.MAHOGANY -> intArrayOf(R.style.Theme_EvneNix_Look_Broadcast_Mahogany, R.style.Theme_EvneNix_Look_Broadcast_Mahogany_Launch, R.style.Theme_EvneNix_Look_Broadcast_Mahogany_Dialog)
                else -> null
            }
            // The Vivid block has the same shape and the same theme-to-suffix pairing as the
            // blocks above. Each mode constant matches exactly one outer branch, so the order of
            // the blocks does not change any result.
            AppStyleMode.VIVID -> when (theme) {
                AppThemeMode.AURORA -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Aurora, R.style.Theme_EvneNix_Look_Vivid_Aurora_Launch, R.style.Theme_EvneNix_Look_Vivid_Aurora_Dialog)
                AppThemeMode.FIRE_TV_NATIVE_DARK -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Ocean, R.style.Theme_EvneNix_Look_Vivid_Ocean_Launch, R.style.Theme_EvneNix_Look_Vivid_Ocean_Dialog)
                AppThemeMode.CINEMATIC_PLAYER -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Amber, R.style.Theme_EvneNix_Look_Vivid_Amber_Launch, R.style.Theme_EvneNix_Look_Vivid_Amber_Dialog)
                AppThemeMode.SIMPLE_BOTTOM -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Violet, R.style.Theme_EvneNix_Look_Vivid_Violet_Launch, R.style.Theme_EvneNix_Look_Vivid_Violet_Dialog)
                AppThemeMode.WHITE -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_White, R.style.Theme_EvneNix_Look_Vivid_White_Launch, R.style.Theme_EvneNix_Look_Vivid_White_Dialog)
                AppThemeMode.CRIMSON -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Crimson, R.style.Theme_EvneNix_Look_Vivid_Crimson_Launch, R.style.Theme_EvneNix_Look_Vivid_Crimson_Dialog)
                AppThemeMode.EMERALD -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Emerald, R.style.Theme_EvneNix_Look_Vivid_Emerald_Launch, R.style.Theme_EvneNix_Look_Vivid_Emerald_Dialog)
                AppThemeMode.ROSE -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Rose, R.style.Theme_EvneNix_Look_Vivid_Rose_Launch, R.style.Theme_EvneNix_Look_Vivid_Rose_Dialog)
                AppThemeMode.AQUA -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Aqua, R.style.Theme_EvneNix_Look_Vivid_Aqua_Launch, R.style.Theme_EvneNix_Look_Vivid_Aqua_Dialog)
                AppThemeMode.SKY -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Sky, R.style.Theme_EvneNix_Look_Vivid_Sky_Launch, R.style.Theme_EvneNix_Look_Vivid_Sky_Dialog)
                AppThemeMode.MINT -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Mint, R.style.Theme_EvneNix_Look_Vivid_Mint_Launch, R.style.Theme_EvneNix_Look_Vivid_Mint_Dialog)
                AppThemeMode.CHAMPAGNE -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Champagne, R.style.Theme_EvneNix_Look_Vivid_Champagne_Launch, R.style.Theme_EvneNix_Look_Vivid_Champagne_Dialog)
                AppThemeMode.PEACH -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Peach, R.style.Theme_EvneNix_Look_Vivid_Peach_Launch, R.style.Theme_EvneNix_Look_Vivid_Peach_Dialog)
                AppThemeMode.LAVENDER -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Lavender, R.style.Theme_EvneNix_Look_Vivid_Lavender_Launch, R.style.Theme_EvneNix_Look_Vivid_Lavender_Dialog)
                // Worked example: styleFor(VIVID, ICE, 7) lands on this row. It then clamps 7 to
                // row.size - 1 = 2 and returns Theme_EvneNix_Look_Vivid_Ice_Dialog.
                AppThemeMode.ICE -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Ice, R.style.Theme_EvneNix_Look_Vivid_Ice_Launch, R.style.Theme_EvneNix_Look_Vivid_Ice_Dialog)
                AppThemeMode.EVNENIX_ORANGE -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Orange, R.style.Theme_EvneNix_Look_Vivid_Orange_Launch, R.style.Theme_EvneNix_Look_Vivid_Orange_Dialog)
                AppThemeMode.MAHOGANY -> intArrayOf(R.style.Theme_EvneNix_Look_Vivid_Mahogany, R.style.Theme_EvneNix_Look_Vivid_Mahogany_Launch, R.style.Theme_EvneNix_Look_Vivid_Mahogany_Dialog)
                else -> null
            }
            // The Retro block follows the same 17 rows. Its ids differ from the other blocks only
            // in the Retro segment, so the pairing rules stated above hold here unchanged.
            AppStyleMode.RETRO -> when (theme) {
                AppThemeMode.AURORA -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Aurora, R.style.Theme_EvneNix_Look_Retro_Aurora_Launch, R.style.Theme_EvneNix_Look_Retro_Aurora_Dialog)
                // Example: styleFor(RETRO, FIRE_TV_NATIVE_DARK, 0) reads the Ocean row and returns
                // Theme_EvneNix_Look_Retro_Ocean, not a style named after the enum constant.
                AppThemeMode.FIRE_TV_NATIVE_DARK -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Ocean, R.style.Theme_EvneNix_Look_Retro_Ocean_Launch, R.style.Theme_EvneNix_Look_Retro_Ocean_Dialog)
                AppThemeMode.CINEMATIC_PLAYER -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Amber, R.style.Theme_EvneNix_Look_Retro_Amber_Launch, R.style.Theme_EvneNix_Look_Retro_Amber_Dialog)
                AppThemeMode.SIMPLE_BOTTOM -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Violet, R.style.Theme_EvneNix_Look_Retro_Violet_Launch, R.style.Theme_EvneNix_Look_Retro_Violet_Dialog)
                AppThemeMode.WHITE -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_White, R.style.Theme_EvneNix_Look_Retro_White_Launch, R.style.Theme_EvneNix_Look_Retro_White_Dialog)
                AppThemeMode.CRIMSON -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Crimson, R.style.Theme_EvneNix_Look_Retro_Crimson_Launch, R.style.Theme_EvneNix_Look_Retro_Crimson_Dialog)
                AppThemeMode.EMERALD -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Emerald, R.style.Theme_EvneNix_Look_Retro_Emerald_Launch, R.style.Theme_EvneNix_Look_Retro_Emerald_Dialog)
                AppThemeMode.ROSE -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Rose, R.style.Theme_EvneNix_Look_Retro_Rose_Launch, R.style.Theme_EvneNix_Look_Retro_Rose_Dialog)
                AppThemeMode.AQUA -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Aqua, R.style.Theme_EvneNix_Look_Retro_Aqua_Launch, R.style.Theme_EvneNix_Look_Retro_Aqua_Dialog)
                AppThemeMode.SKY -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Sky, R.style.Theme_EvneNix_Look_Retro_Sky_Launch, R.style.Theme_EvneNix_Look_Retro_Sky_Dialog)
                AppThemeMode.MINT -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Mint, R.style.Theme_EvneNix_Look_Retro_Mint_Launch, R.style.Theme_EvneNix_Look_Retro_Mint_Dialog)
                AppThemeMode.CHAMPAGNE -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Champagne, R.style.Theme_EvneNix_Look_Retro_Champagne_Launch, R.style.Theme_EvneNix_Look_Retro_Champagne_Dialog)
                AppThemeMode.PEACH -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Peach, R.style.Theme_EvneNix_Look_Retro_Peach_Launch, R.style.Theme_EvneNix_Look_Retro_Peach_Dialog)
                AppThemeMode.LAVENDER -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Lavender, R.style.Theme_EvneNix_Look_Retro_Lavender_Launch, R.style.Theme_EvneNix_Look_Retro_Lavender_Dialog)
                AppThemeMode.ICE -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Ice, R.style.Theme_EvneNix_Look_Retro_Ice_Launch, R.style.Theme_EvneNix_Look_Retro_Ice_Dialog)
                AppThemeMode.EVNENIX_ORANGE -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Orange, R.style.Theme_EvneNix_Look_Retro_Orange_Launch, R.style.Theme_EvneNix_Look_Retro_Orange_Dialog)
                AppThemeMode.MAHOGANY -> intArrayOf(R.style.Theme_EvneNix_Look_Retro_Mahogany, R.style.Theme_EvneNix_Look_Retro_Mahogany_Launch, R.style.Theme_EvneNix_Look_Retro_Mahogany_Dialog)
                else -> null
            }
            // AppStyleMode.CLASSIC uses the ClassicTv styles.
            AppStyleMode.CLASSIC -> when (theme) {
                // Example: styleFor(CLASSIC, AURORA, 1) returns
                // Theme_EvneNix_Look_ClassicTv_Aurora_Launch. Here the Look segment differs from
                // the mode's name, so a search for Classic styles must look for ClassicTv.
                AppThemeMode.AURORA -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Aurora, R.style.Theme_EvneNix_Look_ClassicTv_Aurora_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Aurora_Dialog)
                AppThemeMode.FIRE_TV_NATIVE_DARK -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Ocean, R.style.Theme_EvneNix_Look_ClassicTv_Ocean_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Ocean_Dialog)
                AppThemeMode.CINEMATIC_PLAYER -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Amber, R.style.Theme_EvneNix_Look_ClassicTv_Amber_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Amber_Dialog)
                AppThemeMode.SIMPLE_BOTTOM -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Violet, R.style.Theme_EvneNix_Look_ClassicTv_Violet_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Violet_Dialog)
                // The rest of the ClassicTv block follows the same row order as the other four
                // blocks. Keeping that order makes it easy to check that each theme appears once
                // per mode.
                AppThemeMode.WHITE -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_White, R.style.Theme_EvneNix_Look_ClassicTv_White_Launch, R.style.Theme_EvneNix_Look_ClassicTv_White_Dialog)
                AppThemeMode.CRIMSON -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Crimson, R.style.Theme_EvneNix_Look_ClassicTv_Crimson_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Crimson_Dialog)
                AppThemeMode.EMERALD -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Emerald, R.style.Theme_EvneNix_Look_ClassicTv_Emerald_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Emerald_Dialog)
                AppThemeMode.ROSE -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Rose, R.style.Theme_EvneNix_Look_ClassicTv_Rose_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Rose_Dialog)
                AppThemeMode.AQUA -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Aqua, R.style.Theme_EvneNix_Look_ClassicTv_Aqua_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Aqua_Dialog)
                AppThemeMode.SKY -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Sky, R.style.Theme_EvneNix_Look_ClassicTv_Sky_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Sky_Dialog)
                AppThemeMode.MINT -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Mint, R.style.Theme_EvneNix_Look_ClassicTv_Mint_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Mint_Dialog)
                AppThemeMode.CHAMPAGNE -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Champagne, R.style.Theme_EvneNix_Look_ClassicTv_Champagne_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Champagne_Dialog)
                AppThemeMode.PEACH -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Peach, R.style.Theme_EvneNix_Look_ClassicTv_Peach_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Peach_Dialog)
                AppThemeMode.LAVENDER -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Lavender, R.style.Theme_EvneNix_Look_ClassicTv_Lavender_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Lavender_Dialog)
                AppThemeMode.ICE -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Ice, R.style.Theme_EvneNix_Look_ClassicTv_Ice_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Ice_Dialog)
                AppThemeMode.EVNENIX_ORANGE -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Orange, R.style.Theme_EvneNix_Look_ClassicTv_Orange_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Orange_Dialog)
                // After this last ClassicTv row only the inner `else` and the outer `else` remain.
                // Both yield null, and both reach the elvis that ends the outer `when`.
                AppThemeMode.MAHOGANY -> intArrayOf(R.style.Theme_EvneNix_Look_ClassicTv_Mahogany, R.style.Theme_EvneNix_Look_ClassicTv_Mahogany_Launch, R.style.Theme_EvneNix_Look_ClassicTv_Mahogany_Dialog)
                else -> null
            }
            else -> null
        } ?: return null
        // Clamping bounds the index to 0..row.size - 1, which is 0..2 for a three-id row. For
        // example, kind -1 gives 0 and the main theme, kind 1 gives the launch theme, and kind 5
        // gives 2 and the dialog theme. An out-of-range kind never throws or returns null here; it
        // quietly picks the nearer end. Bounding by row.size rather than a fixed 2 ties the clamp
        // to the row length. An empty row would make coerceIn throw IllegalArgumentException,
        // because its upper bound would fall below its lower bound, so every row must hold at
        // least one id.
        return row[kind.coerceIn(0, row.size - 1)]
    }
}
