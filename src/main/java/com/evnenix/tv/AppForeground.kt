package com.evnenix.tv

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.content.ContextCompat

/**
 * Foreground/sleep tracking.
 *
 * [lastAwayMs] tells how long EvneNix was fully in the background before the most recent
 * start; [lastAwayWasSleep] whether the device slept during that time.
 *
 * The sleep signal is SCREEN_OFF/DREAMING_STARTED broadcasts (registered at install time)
 * arriving within [SLEEP_MATCH_MS] of the last activity-stop, or the device being
 * non-interactive when the app leaves the foreground.
 */
private const val SLEEP_MATCH_MS = 5_000L

private object AppForegroundState {
    /**
     * Number of started activities not yet stopped; 0 means fully in the background.
     */
    var started: Int = 0
    var backgroundedAtMs: Long = 0L
    @Volatile var lastAwayMs: Long = 0L
    var backgroundedWhileAsleep: Boolean = false
    @Volatile var lastAwayWasSleep: Boolean = false
    var lastSleepEventMs: Long = 0L
}

object AppForeground {

    /** Milliseconds EvneNix was fully away at the most recent start, 0 if it was not away. */
    val lastAwayMs: Long get() = AppForegroundState.lastAwayMs

    /** Whether that away period contained a device sleep (screen off or dreaming). */
    val lastAwayWasSleep: Boolean get() = AppForegroundState.lastAwayWasSleep

    fun install(application: Application) {
        val pm = application.getSystemService(Context.POWER_SERVICE) as? PowerManager
        runCatching {
            ContextCompat.registerReceiver(
                application,
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // Recorded even while in the foreground, so a stop within SLEEP_MATCH_MS
                        // afterwards still counts as asleep.
                        AppForegroundState.lastSleepEventMs = SystemClock.elapsedRealtime()
                        // A sleep event shortly after the app left the foreground counts as
                        // "asleep while away".
                        if (AppForegroundState.started == 0 &&
                            SystemClock.elapsedRealtime() - AppForegroundState.backgroundedAtMs < SLEEP_MATCH_MS
                        ) {
                            AppForegroundState.backgroundedWhileAsleep = true
                        }
                    }
                },
                IntentFilter().apply {
                    // These broadcasts reach only receivers registered at run time. If
                    // registration fails, only the isInteractive check is left.
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_DREAMING_STARTED)
                },
                ContextCompat.RECEIVER_EXPORTED,
            )
        }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                with(AppForegroundState) {
                    lastAwayMs =
                        if (started == 0 && backgroundedAtMs > 0) SystemClock.elapsedRealtime() - backgroundedAtMs else 0L
                    // Read before started++, so only a start from zero reports an away period; a
                    // start while another activity runs resets both values.
                    lastAwayWasSleep = started == 0 && backgroundedWhileAsleep
                    started++
                }
            }
            override fun onActivityStopped(activity: Activity) {
                with(AppForegroundState) {
                    // Never goes below 0, so a stop with no matching start cannot make a later
                    // start look like a foreground-to-foreground switch.
                    started = (started - 1).coerceAtLeast(0)
                    if (started == 0) {
                        // elapsedRealtime keeps counting during deep sleep, so sleep time is
                        // included in the away time.
                        backgroundedAtMs = SystemClock.elapsedRealtime()
                        // Leaving while the device is not interactive, or right after a sleep
                        // broadcast, counts as asleep.
                        val asleep = (pm != null && !pm.isInteractive) || backgroundedAtMs - lastSleepEventMs < SLEEP_MATCH_MS
                        backgroundedWhileAsleep = asleep
                    }
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
