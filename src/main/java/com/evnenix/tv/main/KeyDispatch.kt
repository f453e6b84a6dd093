package com.evnenix.tv.main

import android.view.KeyEvent

interface KeyDispatch {
    fun dispatchKeyEvent(event: KeyEvent): Boolean

    fun cancelHistoryDeleteHold()

    /**
     * Both screen hooks default to no-op, so implementers override only what they need.
     */
    fun onScreenActive() {
        // no-op by default
    }

    /** Called when this screen is hidden. */
    fun onScreenHidden() {
        // no-op by default
    }
}
