package com.evnenix.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Detects stalls of the main thread. A background thread posts a heartbeat to the main looper and waits. If the heartbeat is not
 * answered within [STALL_MS], the main thread's stack is sampled right away and, once the main thread answers again (or [GIVE_UP_MS]
 * has passed), logged together with how long the stall lasted.
 */
object MainThreadWatchdog {
    /** Pause after each check before the next heartbeat is posted. */
    private const val TICK_MS = 400L

    /** How long a heartbeat may stay unanswered before the main thread counts as stalled. */
    private const val STALL_MS = 600L

    /** How long the daemon waits for the main thread to come back. After this it logs anyway, so a deadlock cannot wedge the watchdog itself. */
    private const val GIVE_UP_MS = 20_000L

    /** Frames kept in the log line. */
    private const val FRAMES = 16

    /**
     * Written on the main thread and read by the watchdog thread; volatile so the read sees the
     * latest heartbeat.
     */
    @Volatile
    private var acked = 0L

    fun start() {
        val main = Handler(Looper.getMainLooper())
        val uiThread = Looper.getMainLooper().thread
        Thread({
            var seq = 0L
            while (true) {
                // Sequence numbers only grow, so acked < beat means this heartbeat has not run,
                // even if an earlier one lands late.
                val beat = ++seq
                val started = SystemClock.elapsedRealtime()
                // Runs only when the main looper reaches it, so a blocked main thread leaves acked
                // behind.
                main.post { acked = beat }
                sleep(STALL_MS)
                if (acked < beat) {
                    // Sample the stack now, while the main thread is still blocked; it is gone once the thread moves on.
                    val stack = uiThread.stackTrace
                        .take(FRAMES)
                        .joinToString(" < ") { frame -> "${frame.className.substringAfterLast('.')}.${frame.methodName}:${frame.lineNumber}" }
                    // Then wait for it to actually end, so the log line tells us how long it held. The wait is bounded.
                    while (acked < beat && SystemClock.elapsedRealtime() - started < GIVE_UP_MS) sleep(50)
                    // Counted from posting, so it includes the STALL_MS already waited; a stall
                    // that never ends logs just over GIVE_UP_MS.
                    val heldMs = SystemClock.elapsedRealtime() - started
                    AppLogging.w("EvneNix", "main_thread_stall ms=$heldMs at=$stack")
                }
                // Pause before the next heartbeat.
                sleep(TICK_MS)
            }
        }, "evnenix-watchdog").apply {
            // Daemon, so the watchdog never keeps the process alive.
            isDaemon = true
        }.start()
    }

    private fun sleep(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // This thread has nothing to shut down, so an interrupt just means skip the wait.
        }
    }
}
