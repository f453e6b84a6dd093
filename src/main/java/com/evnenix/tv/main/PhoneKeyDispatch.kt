package com.evnenix.tv.main

import android.view.KeyEvent

/**
 * Phone flavour: this object never consumes a key; the screen hooks keep the [KeyDispatch] defaults.
 */
internal object PhoneKeyDispatch : KeyDispatch {
    /**
     * These hooks only forward to the interface defaults, and dispatchKeyEvent returns false,
     * leaving every key unconsumed.
     */
    override fun onScreenActive() { super.onScreenActive() }
    override fun cancelHistoryDeleteHold() {}
    override fun onScreenHidden() { super.onScreenHidden() }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = false
}
