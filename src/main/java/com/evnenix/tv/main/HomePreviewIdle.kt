/*
 * Stops the Home live preview after three minutes without user activity and lets the screen sleep
 * until activity returns. Each onActivity call reposts the idle runnable on the activity's UI
 * handler. When that runnable fires on Home, it suspends and releases the preview and clears
 * keepScreenOn across the window, and a recheck then repeats the clearing every minute. The next
 * onActivity reverses this and reschedules the selected channel's preview, and stop cancels both
 * runnables.
 */
package com.evnenix.tv.main

import android.view.View
import android.view.ViewGroup
import com.evnenix.tv.AppLogging
import com.evnenix.tv.MainActivity

/** Pauses Home live previews after idle and releases keepScreenOn. */
internal class HomePreviewIdle(private val host: MainActivity) {
    /**
     * Set only by the idle runnable and cleared by onActivity; while it is false, releaseScreen
     * just cancels the recheck, which ends its loop.
     */
    private var pausedForIdle = false
    private val idle =
        Runnable {
            if (host.currentDestination != NavDestination.HOME) return@Runnable
            if (!host.liveSection.isLivePreviewDestination(NavDestination.HOME)) return@Runnable
            AppLogging.i("EvneNix", "home_preview_idle_stop afterMs=$IDLE_MS")
            host.liveSection.previewSuspendedForIdle = true
            host.liveSection.cancelLivePreviewRequests()
            host.liveSection.releaseLivePreviewPlayer()
            host.liveSection.livePreviewHosts().forEach { it.playerView.keepScreenOn = false }
            pausedForIdle = true
            releaseScreen()
        }
    /**
     * Reruns releaseScreen, which reposts this runnable, so views that turn keepScreenOn back on
     * are cleared again each minute.
     */
    private val recheck = Runnable { releaseScreen() }

    private fun releaseScreen() {
        fun walk(view: View) {
            if (view.keepScreenOn) {
                val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("?")
                AppLogging.w("EvneNix", "home_preview_idle_released_keep_on view=${view.javaClass.simpleName} id=$name")
                view.keepScreenOn = false
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    walk(view.getChildAt(i))
                }
            }
        }

        // Cancelling before any repost keeps at most one recheck pending.
        host.uiHandler.removeCallbacks(recheck)
        if (!pausedForIdle) return
        // Release keepScreenOn on every view, then drop the window flag.
        walk(host.window.decorView)
        host.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        host.uiHandler.postDelayed(recheck, RECHECK_MS)
    }

    fun onActivity() {
        host.uiHandler.removeCallbacks(idle)
        host.uiHandler.postDelayed(idle, IDLE_MS)
        if (pausedForIdle) {
            pausedForIdle = false
            host.uiHandler.removeCallbacks(recheck)
            host.liveSection.previewSuspendedForIdle = false
            host.liveSection.livePreviewHosts().forEach { it.playerView.keepScreenOn = true }
            // With no selected channel, the flags are reset but the preview is not restarted.
            val channel = host.selectedLiveChannel ?: return
            if (host.liveSection.shouldResumeLivePreview(host.currentDestination)) {
                AppLogging.i("EvneNix", "home_preview_idle_resume")
                host.liveSection.scheduleLivePreview(channel)
            }
        }
    }

    fun stop() {
        host.uiHandler.removeCallbacks(idle)
        host.uiHandler.removeCallbacks(recheck)
    }

    private companion object {
        const val IDLE_MS = 180_000L
        const val RECHECK_MS = 60_000L
    }
}
