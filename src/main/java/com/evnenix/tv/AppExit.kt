package com.evnenix.tv

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.evnenix.tv.download.VideoDownloads

/**
 * The single "really quit EvneNix" path.
 *
 * Ends casting and closes the app UI. While any download is active, or an update is being
 * handed over, the process is left alive; otherwise it is killed after a short delay.
 */
object AppExit {
    /**
     * Delays the kill so work already queued on the main thread, including the finishAffinity
     * teardown, can run first.
     */
    private const val KILL_DELAY_MS = 700L

    fun exit(activity: Activity) {
        runCatching { CastSupport.endSession(activity) }
        runCatching { CastRelay.stop() }
        // If the download list cannot be read, no download counts as active and the process may be
        // killed.
        val keepForDownloads = runCatching {
            VideoDownloads.downloads(activity).any(VideoDownloads::isActive)
        }.getOrDefault(false)
        AppLogging.i("EvneNix", "app_exit keepForDownloads=$keepForDownloads")
        // Close EvneNix's Activity UI; the process itself is handled below.
        activity.finishAffinity()
        // Downloads are checked first; an update hand-over is only looked at when none is active.
        if (keepForDownloads) return
        val keptForUpdate = runCatching {
            AutoUpdater.handingOverUpdate(activity.applicationContext)
        }.getOrDefault(false)
        if (keptForUpdate) {
            AppLogging.i("EvneNix", "app_exit process_kept_for_update")
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({ Process.killProcess(Process.myPid()) }, KILL_DELAY_MS)
    }
}
