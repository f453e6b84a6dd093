package com.evnenix.tv

import android.view.KeyEvent

/** The in-player channel list. The player offers every key to [handleKey] first. */
interface ChannelSheet {
    fun isOpen(): Boolean

    /** True when the sheet used the key. [backOpens]: Back on a closed sheet opens it. */
    fun handleKey(event: KeyEvent, backOpens: Boolean): Boolean

    fun close()

    /** A short on-screen hint that the list is one key away. */
    fun showHint()

    /** Closes and drops everything; the sheet is not used again. */
    fun dispose()
}
