package com.evnenix.tv.main

import android.view.KeyEvent

import com.evnenix.tv.ChannelSheet

/**
 * No-op channel sheet for phones: it never opens and consumes no keys.
 */
internal object PhoneChannelSheet : ChannelSheet {
    /**
     * Always false, since nothing here ever opens; the other members have nothing to undo.
     */
    override fun isOpen(): Boolean = false

    override fun handleKey(event: KeyEvent, backOpens: Boolean): Boolean = false

    override fun close() {}

    override fun showHint() {}

    override fun dispose() {}
}
