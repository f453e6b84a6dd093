package com.evnenix.tv

import com.evnenix.tv.model.LiveChannel

/**
 * Bir kanalın rundown rehberini async yükler; sonuç `onResult` ile verilir.
 */
interface RundownGuideSource {
    /**
     * onResult is called only with a guide (an empty one when nothing is known); a failed load
     * leaves it uncalled.
     */
    fun loadRundownGuide(channel: LiveChannel, onResult: (RundownGuide) -> Unit)
}
