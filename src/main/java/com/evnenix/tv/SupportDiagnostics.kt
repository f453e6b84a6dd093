package com.evnenix.tv

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import com.evnenix.tv.data.DeviceSecretStorage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Support diagnostics: gathers a device/app summary plus the scrubbed activity
 * log from [AppLogging] and posts it to the diagnostics endpoint, which replies
 * with a reference code for the end user to quote.
 *
 * Reports are sent on request, and automatically (daily and after a crash)
 * when the licence reply enables it (see [onLicenceReply]).
 */
object SupportDiagnostics {
    private const val AUTO_PREFS = "auto_diagnostics"
    private const val CRASH_LOG_FILE = "last-crash-log.txt"
    private const val SETTLE_MAX_MS = 30_000L

    // Bounded auto-reporting, only while the licence reply has enabled it.
    //   - fault: a crash log waiting at launch = the previous run crashed;
    //     at most once per FAULT_GAP_MS.
    //   - daily: at most once per DAILY_MS.
    private const val FAULT_DELAY_MS = 60_000L
    private const val DAILY_DELAY_MS = 120_000L
    private const val FAULT_GAP_MS = 60 * 60_000L
    private const val DAILY_MS = 24 * 60 * 60_000L

    // Tells whether the portal has settled; send waits for it (up to
    // SETTLE_MAX_MS) before taking its snapshot. Null counts as settled.
    @Volatile
    var portalSettled: (() -> Boolean)? = null

    // Without a cooldown, holding the support button would hit the backend
    // as a tight send loop; auto reporting has its own gap.
    private const val REQUESTED_COOLDOWN_MS = 10 * 60_000L
    @Volatile private var lastRequestedSendAt = 0L

    @Volatile private var autoScheduled = false

    // Current playback/stream state, contributed by the player, so the log
    // can be lined up against what was playing.
    @Volatile
    var appState: () -> Map<String, String> = { emptyMap() }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private fun autoPrefs(context: Context) =
        context.getSharedPreferences(AUTO_PREFS, Context.MODE_PRIVATE)

    private fun autoEnabled(context: Context): Boolean =
        autoPrefs(context).getBoolean("enabled", false)

    // Called with every licence reply; a missing key leaves the local opt-in
    // alone, true/false sets it.
    fun onLicenceReply(context: Context, payload: JSONObject?) {
        payload ?: return
        // The has() check keeps a reply without the key from being read as false.
        if (!payload.has("auto_diagnostics")) return
        val enabled = payload.optBoolean("auto_diagnostics")
        autoPrefs(context).edit().putBoolean("enabled", enabled).apply()
        if (!enabled) return
        // A missing daily_at reads as 0, so the first enabling reply always schedules a daily
        // report.
        if (System.currentTimeMillis() - autoPrefs(context).getLong("daily_at", 0L) >= DAILY_MS) {
            sendAutoLater(context, "auto", DAILY_DELAY_MS, "daily_at")
        }
    }

    // Schedules an auto report after a fault, when auto reporting is enabled
    // and the last fault report is at least FAULT_GAP_MS old.
    fun onFault(context: Context) {
        if (!autoEnabled(context)) return
        if (System.currentTimeMillis() - autoPrefs(context).getLong("fault_at", 0L) >= FAULT_GAP_MS) {
            sendAutoLater(context, "auto_fault", FAULT_DELAY_MS, "fault_at")
        }
    }

    // Saves the scrubbed activity log so the next launch can report it.
    fun keepLogForCrash(context: Context) {
        // Failures are swallowed; without the file, the next launch reports no crash.
        runCatching {
            val trail = AppLogging.recentActivity()
                .joinToString("\n") { ErrorReporter.scrub(it) }
            File(context.filesDir, CRASH_LOG_FILE).writeText(trail)
        }
    }

    // True while a crash log from a previous run waits to be sent.
    fun hasCrashLog(context: Context) = File(context.filesDir, CRASH_LOG_FILE).exists()

    fun dropCrashLog(context: Context) {
        runCatching { File(context.filesDir, CRASH_LOG_FILE).delete() }
    }

    // Launch hook: a preserved crash log means the last run crashed.
    fun onLaunch(context: Context) {
        // Only schedules a report when auto reporting is enabled; the crash log stays on disk
        // until a send succeeds.
        if (hasCrashLog(context)) onFault(context)
    }

    private fun sendAutoLater(context: Context, reason: String, delayMs: Long, stampKey: String) {
        // Only one auto send may be pending at a time; a fault or daily trigger arriving meanwhile
        // is dropped, not queued.
        if (autoScheduled) return
        autoScheduled = true
        val app = context.applicationContext
        // The delayed post keeps only the application context alive for the up-to-two-minute wait.
        // The main thread just posts; send does its work on its own thread.
        Handler(Looper.getMainLooper()).postDelayed({
            send(app, reason) { code, _ ->
                autoScheduled = false
                // The stamp is written only when a reference code came back, so a failed send
                // leaves the gap open and the next trigger retries. autoScheduled is cleared on
                // failure as well.
                if (code != null) autoPrefs(app).edit().putLong(stampKey, System.currentTimeMillis()).apply()
            }
        }, delayMs)
    }

    // User-requested send, limited to one per REQUESTED_COOLDOWN_MS.
    fun onRequested(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is used so wall-clock changes can't shorten or stretch the 600,000 ms
        // cooldown. 0 means nothing sent yet this process.
        if (lastRequestedSendAt != 0L && now - lastRequestedSendAt < REQUESTED_COOLDOWN_MS) return
        // Stamped before sending, so a failed request still uses up the cooldown.
        lastRequestedSendAt = now
        send(context, "requested") { _, _ -> } // result ignored
    }

    /** Gather + send a diagnostics report. [done] runs off the main thread with
     *  the reference code on success, or a problem description on failure, so
     *  callers can show it to the end user. */
    fun send(context: Context, reason: String, done: (code: String?, problem: String?) -> Unit) {
        val app = context.applicationContext
        // A daemon thread, so a pending report, including the settle wait, never keeps the process
        // alive.
        Thread({
            // Wait (up to SETTLE_MAX_MS) until the portal reports it has settled.
            val settle = SETTLE_MAX_MS
            val started = SystemClock.elapsedRealtime()
            // Loops only while the check returns exactly false. A null portalSettled or a check
            // that throws yields null, which counts as settled. The wait polls once a second and
            // gives up after SETTLE_MAX_MS (about 30 polls), sending whatever state exists then.
            while (SystemClock.elapsedRealtime() - started < settle && runCatching { portalSettled?.invoke() }.getOrNull() == false) {
                Thread.sleep(1_000)
            }
            val outcome = runCatching {
                val summary = summary(app)
                // Crash log from the previous launch, if any, goes before
                // this launch's log.
                val crashFile = File(app.filesDir, CRASH_LOG_FILE)
                // A read failure is treated as no crash log, which also leaves the file on disk.
                val crashTrail = runCatching { if (crashFile.exists()) crashFile.readText() else null }.getOrNull()
                val logTail = listOfNotNull(
                    crashTrail?.takeIf { it.isNotBlank() }
                        ?.let { "---- before the crash (previous launch) ----\n$it\n---- this launch ----" },
                    AppLogging.recentActivity().joinToString("\n") { ErrorReporter.scrub(it) },
                ).joinToString("\n")
                // device_id may be an empty string when no Android ID is available.
                val body = JSONObject().put("device_id", deviceId(app)).put("reason", reason).put("summary", summary).put("log", logTail)
                // Must run before the body is serialised below, or its fields would not be sent.
                DeviceSecretStorage.attach(app, body)
                val request = Request.Builder()
                    .url("https://support.example/api/v1/diagnostics")
                    .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                client.newCall(request).execute().use { response ->
                    // A reference code counts only on a successful reply with
                    // a non-blank code.
                    val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                    val code = json?.optString("code").orEmpty()
                    val sent = response.isSuccessful && code.isNotBlank()
                    if (sent) {
                        // Delivered: the saved crash log is no longer needed.
                        // Any failure leaves it on disk for the next send.
                        if (crashTrail != null) crashFile.delete()
                        code to null
                    } else {
                        // The server's message is preferred; otherwise the status, e.g. "HTTP
                        // 503".
                        null to (json?.optString("message")?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code}")
                    }
                }
            }.getOrElse { failure -> null to (failure.message ?: failure.javaClass.simpleName) }
            // code only ever set on a non-blank reference.
            AppLogging.i("SupportDiagnostics", "diagnostics_sent reason=$reason code=${outcome.first ?: "-"} problem=${outcome.second ?: "-"}")
            done(outcome.first, outcome.second)
        }, "diagnostics").apply { isDaemon = true }.start()
    }

    private fun summary(context: Context): JSONObject = JSONObject().apply {
        putScrubbed("app", "0.4.357-debug (build 399)")
        putScrubbed("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        putScrubbed("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        putScrubbed("cpu", Build.SUPPORTED_ABIS.joinToString(","))
        // Touch-primary devices are phones or tablets, everything else a TV.
        putScrubbed("kind", if (TouchBackButton.isTouchPrimary(context)) "phone or tablet" else "TV")
        context.resources.displayMetrics.let { putScrubbed("screen", "${it.widthPixels}x${it.heightPixels} @${it.densityDpi}dpi") }
        putScrubbed("network", networkText(context))
        // Whole megabytes, rounded down: 1,572,864,000 bytes is "1500 MB". If StatFs fails, the
        // key is left out.
        runCatching { StatFs(context.filesDir.path).availableBytes / (1024 * 1024) }
            .getOrNull()?.let { putScrubbed("free_storage", "$it MB") }
        runCatching {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mem = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            // If the memory query fails, the memory entry is simply absent.
            putScrubbed("memory", "${mem.availMem / 1048576} MB free of ${mem.totalMem / 1048576} MB" + if (mem.lowMemory) " (low)" else "")
        }
        putScrubbed("time_zone", TimeZone.getDefault().id)
        putScrubbed("language", Locale.getDefault().toLanguageTag())
        // Playback state from [appState], scrubbed like every other value.
        runCatching { appState() }.getOrNull().orEmpty().forEach { (key, value) -> putScrubbed(key, value) }
        // Fault classes already reported this launch.
        ErrorReporter.reportedThisLaunch().takeIf { it.isNotEmpty() }
            ?.let { putScrubbed("faults_this_launch", it.joinToString(", ")) }
        // Recent casting sessions; omitted when empty.
        putScrubbed("casting", CastJournal.recentText(context))
    }

    // Trims and scrubs the value; blank values are left out.
    private fun JSONObject.putScrubbed(key: String, value: Any?) {
        // Null becomes empty here and is skipped, so optional values never appear as "null".
        val text = value?.toString()?.trim().orEmpty()
        if (text.isNotEmpty()) put(key, ErrorReporter.scrub(text))
    }

    // Android ID with a "firetv:" prefix, or empty when unavailable.
    private fun deviceId(context: Context): String {
        val androidId = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()?.trim().orEmpty()
        if (androidId.isNotBlank()) return "firetv:$androidId"
        return ""
    }

    private fun networkText(context: Context): String = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network reports "offline"; any exception in here reports "unknown".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching "offline"
        // The first match wins, so "vpn" shows only when none of the physical transports above is
        // present.
        val medium = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wi-fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile data"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        // Integer division: 45,800 Kbps is shown as "45 Mbps". A network that isn't validated gets
        // ", no internet".
        val internet = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "" else ", no internet"
        "$medium, ${caps.linkDownstreamBandwidthKbps / 1000} Mbps down$internet"
    }.getOrDefault("unknown")

}
