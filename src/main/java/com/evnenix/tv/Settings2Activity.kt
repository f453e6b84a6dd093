package com.evnenix.tv

import android.view.KeyEvent
import com.evnenix.tv.main.SpatialFocus

// Background colours of the broadcast-row icons.
private const val BROADCAST_ICON_TEAL = 0xFF2DD4BF.toInt()
/**
 * These literals are Long, so toInt() keeps the ARGB bits as a negative Int.
 */
private const val BROADCAST_ICON_SQUARE = 0xFF1E3A8A.toInt()

class Settings2Activity : Settings2ActivityBase() {
    override fun getTouchControls(): Boolean = false

    // ACTION_DOWN'da odak SpatialFocus ile taşınır; taşındıysa olay tüketilir.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down moves focus; key-up and other actions go straight to default handling.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val root = window.decorView
            val from = currentFocus
            if (SpatialFocus.move(
                    root = root,
                    from = from,
                    event = event,
                    // Ayar menüsü dışındaki odaktan menüdeki bir hedefe geçiş kabul edilmez.
                    acceptTarget = { target -> isSettingsMenuView(currentFocus) || !isSettingsMenuView(target) },
                )
            ) return true
        }
        // Keys that SpatialFocus did not use fall through to default dispatch.
        return super.dispatchKeyEvent(event)
    }

    /** Yayında simgesinin karo ve glif renkleri. */
    override fun onAirIconTile(): Int? = 0xFF1E3A8A.toInt()
    override fun onAirIconGlyph(): Int? = 0xFF2DD4BF.toInt()
}
