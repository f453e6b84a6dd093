package com.evnenix.tv

import android.content.Context
import com.evnenix.tv.model.AppStyleMode

/**
 * Layout traits that follow the chosen style: how round list rows are, whether rows are drawn
 * as ruled lines instead of boxes, and whether the portrait menu bar sits on top.
 */
class AppLayoutSpec(
    val rowCornerDp: Int,
    val rowRuled: Boolean,
    val menuOnTop: Boolean,
) {
    companion object {
        fun of(context: Context): AppLayoutSpec = when (AppLook.style(context)) {
            // Editorial reads like a printed page: square ruled rows under a masthead menu.
            AppStyleMode.EDITORIAL -> AppLayoutSpec(rowCornerDp = 0, rowRuled = true, menuOnTop = true)
            // Broadcast uses hard-edged lower-third shapes.
            AppStyleMode.BROADCAST -> AppLayoutSpec(rowCornerDp = 2, rowRuled = false, menuOnTop = false)
            AppStyleMode.CLARITY -> AppLayoutSpec(rowCornerDp = 22, rowRuled = false, menuOnTop = false)
            AppStyleMode.VIVID -> AppLayoutSpec(rowCornerDp = 18, rowRuled = false, menuOnTop = false)
            AppStyleMode.CINEMA -> AppLayoutSpec(rowCornerDp = 14, rowRuled = false, menuOnTop = false)
            AppStyleMode.RETRO -> AppLayoutSpec(rowCornerDp = 8, rowRuled = false, menuOnTop = false)
            AppStyleMode.CLASSIC -> AppLayoutSpec(rowCornerDp = 12, rowRuled = false, menuOnTop = false)
        }
    }
}
