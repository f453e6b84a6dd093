package com.evnenix.tv

import com.evnenix.tv.model.LiveChannel

/**
 * Bir kanalın rundown rehberini async yükler; sonuç `onResult` ile verilir.
 */
interface RundownGuideSource {
    /**
     * onResult takes a nullable guide, so callers must handle a null result as well as an empty
     * one.
     */
    fun loadRundownGuide(channel: LiveChannel, onResult: (RundownGuide?) -> Unit)
}
