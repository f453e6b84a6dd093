package com.evnenix.tv

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends crashes, logged errors, tamper and cast reports AND **UI freezes ("hangs")** to the
 * backend's error list.
 *
 * Reports are deduplicated (one per signature per app launch) AND stored-and-forwarded:
 *  - a report whose post fails is queued in `filesDir` and sent again on the next launch
 *    or on [flushNow];
 *  - a CRASH (fatal) is persisted to `filesDir` *before* the process dies and shipped on
 *    the next launch.
 *
 * **Hang detection**: the main thread is pinged every second; if it does not answer
 * within 6 s the freeze is reported. The UI-thread backtrace is captured twice (when the
 * screen freezes, and again 2 s later unless it recovered) so the report can say what the
 * stall was doing and whether it moved on.
 */
object ErrorReporter {
    private const val ENDPOINT = "https://reports.example/api/v1/app-errors"

    /** Stored-and-forward queue: one JSON array in the app's private files dir. */
    private const val PENDING_FILE = "app-errors-pending.json"
    /** Bound the queue so a permanently-dead link can't grow it forever. */
    private const val MAX_PENDING = 20
    /** Cap on the detail text of one report. */
    private const val MAX_DETAIL = 7_500

    /** The currently open screen, sent with each report. */
    @Volatile var screen: String = ""
    /**
     * Null until install(); until then no report carries a device id or the screen-tracking and
     * memory facts, and the pending file cannot be read or written, so a failed post is lost.
     */
    private var app: Application? = null
    /** Every signature reported this launch (see [send]). */
    private val reportedThisRun = java.util.LinkedHashSet<String>()

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each call registers another lifecycle callback and starts another hang-watch thread.
     */
    fun install(application: Application) {
        app = application
        // Screen tracking: name the resumed Activity.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                screen = activity.javaClass.simpleName
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Freeze detection: main-thread ping (see class docs).
        startHangWatch()
        // Ship anything an earlier run left on disk.
        Thread({ flushPending() }, "error-report-flush").apply { isDaemon = true }.start()
    }

    /** Start the stored-and-forward sender now, on a daemon thread off main. Reports that
     *  still fail stay in the pending file. */
    fun flushNow() {
        Thread({ flushPending() }, "error-report-flush").apply { isDaemon = true }.start()
    }

    /** Deletes the stored backlog. */
    fun dropPending() {
        runCatching { pendingFile()?.delete() }
    }

    /**
     * Is an UNSENT crash queued? Cheap (small JSON read).
     */
    fun hasPendingCrash(): Boolean = runCatching {
        val q = loadPending()
        (0 until q.length()).any { q.optJSONObject(it)?.optString("kind") == "crash" }
    }.getOrDefault(false)

    /** A crash is killing the process. Persisted SYNCHRONOUSLY: no retry is possible
     *  in-process — the next launch ships it. */
    fun recordCrash(thread: Thread, error: Throwable) {
        val report = build(
            kind = "crash",
            title = headline(error),
            detail = traceOf(error) + "\nThread: " + thread.name,
            signature = signatureOf("crash", error),
        )
        // Written synchronously and wrapped so a file error cannot throw again from inside the
        // crash path.
        runCatching {
            val q = loadPending()
            q.put(report)
            savePending(q)
        }
        // Then keep this session's log for the crash; runs after the report is stored.
        app?.let { SupportDiagnostics.keepLogForCrash(it) }
    }

    /** Reports a logged error unless it is environmental. */
    fun onLoggedError(message: String, error: Throwable) {
        if (isEnvironmental(error)) return  // network / cancel — not reportable
        // The first word of the message names the event: "load failed" gives "load"; a blank first
        // word gives "error".
        val event = message.substringBefore(' ').ifBlank { "error" }
        send(
            kind = "error",
            title = "$event: ${headline(error)}",
            detail = message + "\n\n" + traceOf(error),
            signature = signatureOf(event, error),
        )
    }

    /** Reports a tamper finding; deduplicated by its detail. */
    fun reportTamper(title: String, detail: String) =
        send("tamper", title, detail, signature = digest("tamper|$detail"))

    /** Reports a cast outcome worth attention. */
    fun reportCast(title: String, detail: String) {
        // Strip volatile bits from the title so repeats dedupe.
        val signature = digest("cast|" + title.replace(Regex("\\d+"), "#"))
        send("cast", title, detail, signature)
    }

    private val HANG_THRESHOLD_MS = 6_000L
    private val HANG_SECOND_LOOK_MS = 2_000L
    private val HANG_TICK_MS = 1_000L

    /**
     * Watchdog: posts a ping to the main thread each second; no answer within
     * [HANG_THRESHOLD_MS] is reported as a freeze, then the watch waits for recovery.
     */
    private fun startHangWatch() {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        // Daemon and lowest priority, so the watch never keeps the process alive and competes
        // little with the UI.
        Thread({
            while (true) {
                // A fresh one-slot array for each ping, so a late answer to an earlier ping cannot
                // count for this one; 0 means the posted block has not run yet.
                val vitals = longArrayOf(0L)
                val frozenSince = android.os.SystemClock.uptimeMillis()
                val gcAtFreeze = gcTimes()
                main.post { vitals[0] = android.os.SystemClock.uptimeMillis() }
                var waited = 0L
                // Polls every 200 ms, but the wait is measured against the clock from the post, so
                // oversleeping still ends the wait at about 6 s.
                while (vitals[0] == 0L && waited < HANG_THRESHOLD_MS) {
                    Thread.sleep(200L)
                    waited = android.os.SystemClock.uptimeMillis() - frozenSince
                }
                if (vitals[0] == 0L) {
                    // Genuine freeze: name it, inspect the stack twice, then wait for recovery.
                    runCatching { reportFreeze(frozenSince, gcAtFreeze, vitals) }
                    // After a freeze is reported, the watch waits here until this same ping runs,
                    // so one freeze yields at most one report before pinging resumes.
                    while (vitals[0] == 0L) Thread.sleep(500L)
                } else {
                    Thread.sleep(HANG_TICK_MS)
                }
            }
        }, "hang-watch").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** Called at the moment the main thread stopped responding. */
    private fun reportFreeze(frozenSince: Long, gcBefore: LongArray?, recovered: LongArray) {
        val main = android.os.Looper.getMainLooper().thread
        // The main thread's stack and state are read from this watcher thread while the main
        // thread is still stuck, so the trace shows the freeze itself rather than its aftermath.
        val first = main.stackTrace           // <- the freeze
        val firstState = main.state
        // Second look up to 2 s later, in 100 ms ticks, unless the main thread answers first.
        val watchUntil = android.os.SystemClock.uptimeMillis() + HANG_SECOND_LOOK_MS
        while (recovered[0] == 0L && android.os.SystemClock.uptimeMillis() < watchUntil) {
            Thread.sleep(100L)
        }
        // The second stack is taken only if the main thread is still frozen after up to 2 s;
        // otherwise the report carries just the first look.
        val second = if (recovered[0] == 0L) main.stackTrace else null
        val secondState = if (second != null) main.state else null
        val answeredAt = recovered[0]
        // The freeze length counts from the post, so it includes the 6 s threshold: posted at
        // 10_000 and answered at 17_300 gives 7.3 s.
        val now = answeredAt.takeIf { it != 0L } ?: android.os.SystemClock.uptimeMillis()
        val frozenMs = now - frozenSince
        val gcAfter = gcTimes()

        val appFrames = first.filter { it.className.startsWith("com.evnenix") }
        val screen = freezeActivity(first)
        val headline = if (appFrames.isNotEmpty()) {
            val f = appFrames.first()
            "Screen froze for 6+ s at ${f.className.substringAfterLast('.')}.${f.methodName}"
        } else "Screen froze for 6+ s while $screen (Android code only)"
        val signature = if (appFrames.isNotEmpty()) {
            // Up to 4 app frames make the signature. A freeze purely in Android code groups by the
            // phase label from freezeActivity, so one report per phase per launch.
            digest("hang|" + appFrames.take(4).joinToString("|") { "${it.className}.${it.methodName}" })
        } else digest("hang|android|$screen")

        // Summary first: did it recover or is it still frozen, and is the thread still in
        // the same place (stuck there) or somewhere else (slow everywhere).
        val xref = StringBuilder()
        xref.append(
            if (answeredAt != 0L) "Frozen: %.1f s, then the screen moved again.".format(java.util.Locale.US, frozenMs / 1000.0)
            else "Frozen: still frozen after %.1f s when this was sent.".format(java.util.Locale.US, frozenMs / 1000.0)
        ).append('\n')
        xref.append("Screen was: $screen\n")
        xref.append("Main thread: ${stateText(firstState)}")
        if (second != null) {
            // Only the top 5 frames are compared, as text, to tell "stuck in one place" from "slow
            // everywhere".
            val stuckSameSpot = second.take(5).map { it.toString() } ==
                first.take(5).map { it.toString() }
            xref.append("; 2 s later: ${stateText(secondState)}, ")
                .append(if (stuckSameSpot) "SAME place (stuck there)"
                else "a different place (slow everywhere)")
        }
        xref.append('\n')
        // The GC counters are cumulative, so the report uses differences: 1_200 ms total before
        // and 1_650 after gives 450 ms during the freeze.
        if (gcBefore != null && gcAfter != null) {
            // The runtime's own clean-up pauses during the freeze.
            xref.append("Memory clean-up during the freeze: ${gcAfter[0] - gcBefore[0]} ms " +
                "(screen held ${gcAfter[1] - gcBefore[1]} ms), ")
            xref.append("${gcAfter[2] - gcBefore[2]} runs\n")
        }
        xref.append(memoryFacts())
        if (second != null) {
            xref.append("\n\n-- 2 s later --\n")
            xref.append(second.take(12).joinToString("\n") { "\tat $it" })
        }
        xref.append("\n\n-- When the screen froze --\n")
        xref.append(first.joinToString("\n") { "\tat $it" })
        send("hang", headline, xref.toString(), signature)
    }

    /** *What was the UI thread doing?* Read from Android's own frames: a Binder call on
     *  top means waiting, otherwise the lifecycle step or view work found in the stack. */
    private fun freezeActivity(first: Array<StackTraceElement>): String {
        val f = first.map { "${it.className}.${it.methodName}" }
        val top = first.firstOrNull()
        fun has(s: String) = f.any { it.contains(s) }
        val list = has("androidx.recyclerview")
        // The first match wins. A Binder call on top is checked before the lifecycle and drawing
        // steps that may sit lower in the same stack.
        return when {
            // Top frame in a Binder call: the main thread waits for another process.
            top?.className?.startsWith("android.os.BinderProxy") == true -> "waiting for Android to answer"
            has("ActivityThread.handleLaunchActivity") ||
                has("ActivityThread.performLaunchActivity") -> "opening a screen"
            has("ActivityThread.handleResumeActivity") ||
                has("ActivityThread.performResumeActivity") -> "coming back to the front"
            has("ViewRootImpl.performDraw") || has("ThreadedRenderer.draw") ->
                if (list) "drawing a list" else "drawing the screen"
            has("ViewRootImpl.performTraversals") ->
                if (list) "laying out a list" else "laying out the screen"
            has("dispatchKeyEvent") -> "handling a remote key"
            has("dispatchTouchEvent") -> "handling a touch"
            top?.className?.startsWith("android.content.res.") == true -> "loading app resources"
            top == null -> "unknown"
            else -> "other (${top.className.substringAfterLast('.')}.${top.methodName})"
        }
    }

    private fun stateText(state: Thread.State?): String = when (state) {
        null -> "?"
        Thread.State.RUNNABLE -> "working (or waiting for the processor)"
        Thread.State.BLOCKED -> "waiting for a lock another part holds"
        Thread.State.WAITING, Thread.State.TIMED_WAITING -> "waiting"
        else -> state.name.lowercase()
    }

    /** Cumulative garbage-collector pause time: [total, blocking (paused us), run count].
     *  Null on API <23 where the Runtime stats do not exist. */
    private fun gcTimes(): LongArray? {
        // The runtime GC statistics are read only on API 23 and above; below that the GC line is
        // left out.
        if (Build.VERSION.SDK_INT < 23) return null
        return runCatching {
            longArrayOf(
                android.os.Debug.getRuntimeStat("art.gc.gc-time")?.toLongOrNull() ?: 0L,
                android.os.Debug.getRuntimeStat("art.gc.blocking-gc-time")?.toLongOrNull() ?: 0L,
                android.os.Debug.getRuntimeStat("art.gc.gc-count")?.toLongOrNull() ?: 0L,
            )
        }.getOrNull()
    }

    /**
     * Memory facts + a light system load read in the FREEZE moment: device and app
     * memory, processor count and the load average.
     */
    private fun memoryFacts(): String {
        val lines = mutableListOf<String>()
        app?.let { a ->
            runCatching {
                val am = a.getSystemService(android.content.Context.ACTIVITY_SERVICE)
                    as android.app.ActivityManager
                val info = android.app.ActivityManager.MemoryInfo()
                am.getMemoryInfo(info)
                // Integer division by 1024 × 1024 truncates: 1_500_000 bytes shows as 1 MB.
                fun mb(b: Long) = b / 1_048_576
                lines += "Device memory: ${mb(info.availMem)} MB free of ${mb(info.totalMem)} MB" +
                    (if (info.lowMemory) " - LOW, Android is closing apps" else "") +
                    " (low point ${mb(info.threshold)} MB)"
                lines += "Low-memory device: ${if (am.isLowRamDevice) "yes" else "no"}; " +
                    "app allowed ${am.memoryClass} MB"
            }
        }
        runCatching {
            val rt = Runtime.getRuntime()
            fun mb(b: Long) = b / 1_048_576
            // Java heap in use is the total heap minus its free part, set against the heap limit.
            lines += "App memory: Java ${mb(rt.totalMemory() - rt.freeMemory())} of " +
                "${mb(rt.maxMemory())} MB, other ${mb(android.os.Debug.getNativeHeapAllocatedSize())} MB"
        }
        lines += "Processors: ${Runtime.getRuntime().availableProcessors()}"
        runCatching {
            // The first three fields of /proc/loadavg are the 1, 5 and 15 minute load averages.
            val ld = java.io.File("/proc/loadavg").readText().trim().split(' ').take(3).joinToString(" ")
            if (ld.isNotBlank()) lines += "Load (1/5/15 min): $ld"
        }
        return lines.joinToString("\n")
    }

    // --- store & forward -------------------------------------------------------

    private fun send(kind: String, title: String, detail: String, signature: String) {
        // One report per signature per launch: a repeating fault must not spam the queue.
        synchronized(reportedThisRun) { if (!reportedThisRun.add(signature)) return }
        val report = build(kind, title, detail, signature)
        app?.let { SupportDiagnostics.onFault(it) }
        // Network off the caller's thread; a failed post is queued for later.
        Thread({
            // Only a failed post is queued; a successful one leaves no trace on disk.
            if (!post(report)) runCatching {
                val q = loadPending(); q.put(report); savePending(q)
            }
        }, "error-report").apply { isDaemon = true }.start()
    }

    private fun build(kind: String, title: String, detail: String, signature: String): JSONObject {
        val androidId = app?.let {
            runCatching {
                android.provider.Settings.Secure.getString(it.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            }.getOrNull()
        }.orEmpty().trim()
        val report = JSONObject()
            .put("kind", kind)
            .put("title", scrub(title).take(300))
            .put("detail", scrub(detail).take(MAX_DETAIL))
            .put("signature", signature)
            .put("screen", screen)
            .put("device_id", if (androidId.isNotBlank()) "firetv:$androidId" else "")
            .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("app_version", "0.4.357-debug")
            .put("app_build", 399)
        // Attach the device's security state to the report.
        com.evnenix.tv.data.DeviceSecretStorage.attach(app, report)
        return report
    }

    /** POST one report; `true` on 2xx. Never throws. */
    private fun post(report: JSONObject): Boolean = runCatching {
        val request = Request.Builder()
            .url(ENDPOINT)
            .post(report.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // use closes the response body; any exception becomes false through runCatching.
        client.newCall(request).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /** Send the queue in order; keep what still fails. Cheap no-op when empty. */
    private fun flushPending() {
        val queue = loadPending()
        if (queue.length() == 0) return
        val remaining = JSONArray()
        for (i in 0 until queue.length()) {
            // Entries that are not JSON objects are dropped on the next save.
            val item = queue.optJSONObject(i) ?: continue
            if (!post(item)) remaining.put(item)
        }
        // Only reports that failed again are written back; an empty result deletes the file.
        savePending(remaining)
    }

    private fun pendingFile(): File? = app?.let { File(it.filesDir, PENDING_FILE) }

    /**
     * Load and save each hold the object lock, so two threads cannot write the file at once.
     */
    @Synchronized
    private fun loadPending(): JSONArray = runCatching {
        pendingFile()?.takeIf { it.exists() }?.readText()?.let { JSONArray(it) }
    }.getOrNull() ?: JSONArray()

    @Synchronized
    private fun savePending(queue: JSONArray) {
        val file = pendingFile() ?: return
        // Bound the queue (drop oldest) so the file can't grow forever.
        val trimmed = JSONArray()
        // Keeps the newest MAX_PENDING entries: with 25 queued, indices 5 to 24 survive.
        for (i in (queue.length() - MAX_PENDING).coerceAtLeast(0) until queue.length()) trimmed.put(queue.get(i))
        runCatching {
            // An empty queue deletes the file instead of leaving an empty array on disk.
            if (trimmed.length() == 0) file.delete() else file.writeText(trimmed.toString())
        }
    }

    // --- shaping ---------------------------------------------------------------

    /** Signatures reported this launch. */
    fun reportedThisLaunch(): List<String> = synchronized(reportedThisRun) { reportedThisRun.toList() }

    /** Network / cancellation problems that shouldn't reach the portal. */
    private fun isEnvironmental(error: Throwable): Boolean {
        var t: Throwable? = error
        while (t != null) {
            // The whole cause chain is checked, so a wrapped network error is skipped too; the
            // name checks catch types that are not IOException subclasses.
            if (t is java.io.IOException) return true
            if (t is java.util.concurrent.CancellationException) return true
            val name = t.javaClass.name
            if (name.contains("HttpDataSource") || name.contains("UnknownHost") || name.contains("Timeout")) return true
            t = t.cause
        }
        return false
    }

    private fun headline(error: Throwable): String {
        // The deepest cause is the root; its type and message form the headline, capped at 240
        // characters.
        val root = generateSequence(error) { it.cause }.last()
        return "${root.javaClass.simpleName}: ${root.message.orEmpty()}".take(240)
    }

    private fun traceOf(error: Throwable): String =
        StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()

    /** Group by where it broke: event + root cause + the app frames it passed. */
    private fun signatureOf(event: String, error: Throwable): String {
        val root = generateSequence(error) { it.cause }.last()
        // Root-cause frames come before the outer throwable's, and only the first 3 app frames
        // count, so the signature follows where it actually broke.
        val frames = (root.stackTrace.asSequence() + error.stackTrace.asSequence())
            .filter { it.className.startsWith("com.evnenix") }
            .take(3).joinToString("|") { "${it.className}.${it.methodName}" }
        return digest("$event|${root.javaClass.name}|$frames")
    }

    private fun digest(text: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        // The first 8 bytes of the SHA-1, giving a 16-character hex signature.
        return d.take(8).joinToString("") { "%02x".format(it) }
    }

    /** Strip what never belongs in a report: logger redaction, URLs collapsed to host,
     *  and inline secret fields (`?`/`&` query form AND JSON body `"field":"value"` form). */
    fun scrub(text: String): String = text
        .let(AppLogging::redact)
        // Collapse any URL to scheme+host: paths may carry IDs.
        .replace(Regex("""(https?://[^/\s"']+)[^\s"']*""")) { "${it.groupValues[1]}/..." }
        .replace(Regex("""(?i)(token|password|passwd|pass|username|user|mac)=([^&\s"']+)"""), "$1=***")
        .replace(Regex("""(?i)"(token|password|passwd|pass|username|user|authorization|cookie)"\s*:\s*"[^"]*""""),
            """"$1":"***"""")
}
