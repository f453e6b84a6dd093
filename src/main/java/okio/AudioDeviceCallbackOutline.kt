/*
 * Hands newly added audio devices to a given callback.
 */
package okio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo

public object AudioDeviceCallbackOutline {
    /**
     * Java callers reach it as a static method.
     */
    @JvmStatic
    fun notifyAudioDevicesAdded(obj: AudioDeviceCallback, args: Array<AudioDeviceInfo>) {
        obj.onAudioDevicesAdded(args)
    }
}
