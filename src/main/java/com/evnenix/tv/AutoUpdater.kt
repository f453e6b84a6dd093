package com.evnenix.tv

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Opt-in self-updater, controlled by the portal.
 *
 * Off unless the server's licence response says `auto_update: true`. When on,
 * the panel advertises a build via `app_update`; it is downloaded in the
 * background, verified, and installed through [PackageInstaller] when the app
 * is backgrounded, the screen turns off, the app sits idle, or from the
 * foreground when the OS wants a confirmation.
 */
object AutoUpdater {
    private const val TAG = "AutoUpdater"
    private const val PREFS = "auto_update"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LATEST_BUILD = "latest_build"
    private const val KEY_LATEST_URL = "latest_url"
    private const val KEY_LATEST_NAME = "latest_name"
    private const val KEY_NOTICE_SHOWN = "notice_shown_for_build"
    /** When the install permission was last asked for. */
    private const val KEY_ASKED_PERMISSION = "asked_permission_at"
    /**
     * 24 h = 86,400,000 ms.
     */
    private const val ASK_AGAIN_MS = 24 * 60 * 60 * 1000L

    /**
     * The build whose install the OS still wants a user "Confirm" tap for,
     * and the build whose confirmation was already shown.
     */
    private const val KEY_NEEDS_USER = "needs_user_for_build"
    private const val KEY_CONFIRM_SHOWN = "confirm_shown_for_build"

    private const val ACTION_RESULT = "com.evnenix.tv.AUTO_UPDATE_RESULT"
    /**
     * 10 min = 600,000 ms without input before an idle install.
     */
    private const val IDLE_INSTALL_MS = 10 * 60 * 1000L
    private const val IDLE_CHECK_MS = 60 * 1000L

    @Volatile private var installing: Boolean = false
    @Volatile private var downloading: Boolean = false

    /** Callers waiting for the download already in progress. */
    private val waiting: MutableList<(Boolean) -> Unit> = ArrayList()
    @Volatile private var lastInputAtMs: Long = 0L
    private val idleHandler = Handler(Looper.getMainLooper())

    private var app: Application? = null
    internal var foreground: Activity? = null
    internal var startedActivities: Int = 0
        private set
    /** Started PlayerActivity instances; while this is >0 something is playing. */
    internal var playerOnScreen: Int = 0

    /** Optional hook: return true while something plays outside PlayerActivity. */
    @Volatile
    var watching: (() -> Boolean)? = null

    internal fun somethingPlaying(): Boolean {
        if (playerOnScreen > 0) return true
        // A hook that throws counts as not playing.
        return runCatching { watching?.invoke() }.getOrNull() == true
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    fun install(application: Application) {
        app = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities += 1
                if (activity is PlayerActivity) playerOnScreen += 1
                foreground = activity
                noteInput()
                // A count of exactly 1 marks the move from background to foreground.
                if (startedActivities == 1) onForeground(activity)
            }
            override fun onActivityResumed(activity: Activity) { foreground = activity }
            override fun onActivityStopped(activity: Activity) {
                // Clamped at 0 so a stop without a counted start cannot drive the count negative.
                startedActivities = (startedActivities - 1).coerceAtLeast(0)
                if (activity is PlayerActivity) playerOnScreen = (playerOnScreen - 1).coerceAtLeast(0)
                // Cleared only if this was the current one. The next activity's start can arrive
                // before this stop.
                if (foreground === activity) foreground = null
                // Backgrounding the last screen is the natural "user is done" moment.
                if (startedActivities == 0) installReady(null)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // At startup, abandons sessions this app left open in an earlier process, off the main
        // thread.
        Thread({ abandonStaleSessions(application, "startup") }, "auto-update-cleanup").apply {
            isDaemon = true
            start()
        }

        // Screen off is another moment to install a ready update.
        runCatching {
            application.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        AppLogging.i(TAG, "auto_update_screen_off")
                        installReady(null)
                    }
                },
                IntentFilter(Intent.ACTION_SCREEN_OFF)
            )
        }
        startIdleWatch()
    }

    fun noteInput() { lastInputAtMs = SystemClock.elapsedRealtime() }

    private fun startIdleWatch() {
        idleHandler.postDelayed(object : Runnable {
            override fun run() {
                // elapsedRealtime keeps counting during sleep. With checks every minute, an idle
                // install fires 10 to 11 minutes after the last noted input.
                val idle = SystemClock.elapsedRealtime() - lastInputAtMs
                if (startedActivities > 0 && !somethingPlaying() &&
                    lastInputAtMs > 0 && idle >= IDLE_INSTALL_MS
                ) {
                    AppLogging.i(TAG, "auto_update_idle_install idleMs=$idle")
                    installReady(null)
                }
                // Reposted every time, so the check runs for the life of the process.
                idleHandler.postDelayed(this, IDLE_CHECK_MS)
            }
        }, IDLE_CHECK_MS)
    }

    /** Called with the raw licence payload. */
    fun onLicenceReply(context: Context, payload: JSONObject?) {
        // A reply without the key leaves the stored setting as it was.
        if (payload == null || !payload.has("auto_update")) return
        val enabled = payload.optBoolean("auto_update")
        val prefs = prefs(context)
        // Stored before app_update is read, so auto_update false takes effect even without an
        // advertised build.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (!enabled) return

        val update = payload.optJSONObject("app_update") ?: return
        val build = update.optInt("latest_build", 0)
        val url = update.optString("download_url").trim()
        // Only builds after 399, and never fetch anything that isn't https.
        if (build <= 399 || !url.startsWith("https://")) return

        prefs.edit()
            .putInt(KEY_LATEST_BUILD, build)
            .putString(KEY_LATEST_URL, url)
            .putString(KEY_LATEST_NAME, update.optString("latest_version").trim())
            .apply()

        download(context.applicationContext, url, build)
    }

    /** Auto-update is on for this device. */
    fun handlesUpdatesItself(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    /** When handling updates itself, the startup notice shows only once per
     *  installed build. */
    fun shouldShowStartupNotice(context: Context, build: Int): Boolean {
        if (!handlesUpdatesItself(context)) return true
        // A build of 0 or less never shows the notice. Otherwise the first call for a build
        // records it and returns true. For example, 412 shows once, later calls with 412 return
        // false, and 413 shows once again.
        if (build > 0 && prefs(context).getInt(KEY_NOTICE_SHOWN, 0) != build) {
            prefs(context).edit().putInt(KEY_NOTICE_SHOWN, build).apply()
            return true
        }
        return false
    }

    /** True while an install runs or a downloaded build can be installed now. */
    fun handingOverUpdate(context: Context): Boolean =
        installing ||
            (prefs(context).getBoolean(KEY_ENABLED, false) &&
                canInstall(context) &&
                readyApk(context) != null)

    /**
     * "Update now": installs an already downloaded build, or downloads the
     * advertised [build] from [url] first, reporting progress through [status].
     */
    fun updateNow(activity: Activity, build: Int, url: String, status: (String) -> Unit) {
        val appContext = activity.applicationContext
        val ready = readyApk(appContext)
        if (ready != null) {
            if (!canInstall(appContext)) {
                // Clearing the timestamp lets an explicit "Update now" ask again inside the
                // 24-hour window.
                prefs(appContext).edit().remove(KEY_ASKED_PERMISSION).apply()
                askForInstallPermission(activity, ready.second)
                status(activity.getString(R.string.update_now_needs_permission))
            } else {
                status(activity.getString(R.string.update_now_installing))
                installReady(activity)
            }
            return
        }
        // The notice's build: onLicenceReply stores one only with auto_update on. Uses the same
        // build and https rule as onLicenceReply, so nothing advertised means up to date.
        if (build <= 399 || !url.startsWith("https://")) {
            status(activity.getString(R.string.update_now_up_to_date))
            return
        }
        status(activity.getString(R.string.update_now_downloading))
        downloadThen(appContext, url, build) { success ->
            activity.runOnUiThread {
                // The activity may have finished during the download.
                if (activity.isFinishing) return@runOnUiThread
                if (!success) {
                    status(activity.getString(R.string.update_now_failed))
                } else if (!canInstall(appContext)) {
                    // Same reset as for a ready build: the user asked explicitly.
                    prefs(appContext).edit().remove(KEY_ASKED_PERMISSION).apply()
                    askForInstallPermission(activity, build)
                    status(activity.getString(R.string.update_now_needs_permission))
                } else {
                    status(activity.getString(R.string.update_now_installing))
                    installReady(activity)
                }
            }
        }
    }

    // ---- download ----------------------------------------------------------

    private fun updatesDir(context: Context): File =
        File(context.filesDir, "updates").apply { mkdirs() }

    private fun apkFor(context: Context, build: Int): File =
        File(updatesDir(context), "EvneNix-$build.apk")

    /** The newest fully downloaded, verified APK after build 399. */
    private fun readyApk(context: Context): Pair<File, Int>? {
        // matchEntire skips .part files and other names. Builds of 399 and below are ignored, the
        // same floor onLicenceReply uses.
        val newest = updatesDir(context).listFiles().orEmpty()
            .mapNotNull { f -> Regex("""EvneNix-(\d+)\.apk""").matchEntire(f.name)?.groupValues?.get(1)?.toIntOrNull()?.let { f to it } }
            .filter { it.second > 399 }
            .maxByOrNull { it.second }
        return newest
    }

    private fun download(context: Context, url: String, build: Int) {
        downloadThen(context, url, build) { }
    }

    private fun downloadThen(context: Context, url: String, build: Int, done: (Boolean) -> Unit) {
        val target = apkFor(context, build)
        // A file under the final name was verified before it was renamed, so it counts as done
        // without a new download.
        if (target.exists()) {
            done(true)
            return
        }
        // A second caller while a download runs only queues its callback. It receives the result
        // of the download in progress.
        synchronized(waiting) {
            if (downloading) {
                waiting += done
                return
            }
        }
        // Drop downloaded builds older than this one.
        updatesDir(context).listFiles().orEmpty().forEach { f ->
            val b = Regex("""EvneNix-(\d+)\.apk""").matchEntire(f.name)?.groupValues?.get(1)?.toIntOrNull() ?: return@forEach
            if (b < build) {
                f.delete()
                AppLogging.i(TAG, "auto_update_dropped_stale build=$b newer=$build")
            }
        }
        downloading = true

        fun finish(ok: Boolean) {
            // Snapshot and clear under the lock, then run the callbacks outside it.
            val queued = synchronized(waiting) { waiting.toList().also { waiting.clear() } }
            done(ok)
            queued.forEach { it(ok) }
        }

        Thread({
            try {
                // Downloads to a .part name, which the EvneNix-<n>.apk pattern never matches.
                val tmp = File(updatesDir(context), "EvneNix-$build.part")
                AppLogging.i(TAG, "auto_update_download_start build=$build")
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    tmp.outputStream().use { out -> resp.body!!.byteStream().copyTo(out) }
                }
                // Verify before trusting it: the same package id, the expected
                // build and the same signing identity that the running build has.
                val rejected = checkApk(context, tmp, build)
                if (rejected == null) {
                    // Removes every other file in the directory, older APKs and leftover .part
                    // files alike. The renamed file is then the only candidate for readyApk.
                    updatesDir(context).listFiles().orEmpty().forEach { f -> if (f != tmp) f.delete() }
                    // The final name appears only after checkApk passed, so readyApk and the
                    // exists() shortcut never see an unverified file.
                    tmp.renameTo(apkFor(context, build))
                    AppLogging.i(TAG, "auto_update_downloaded build=$build")
                    // If nothing is on screen, install now. Otherwise onForeground on the UI
                    // thread asks for permission or installs where a confirmation is expected.
                    if (startedActivities == 0) installReady(null)
                    else foreground?.let { activity ->
                        activity.runOnUiThread {
                            if (!activity.isFinishing) onForeground(activity)
                        }
                    }
                    finish(true)
                } else {
                    tmp.delete()
                    AppLogging.w(TAG, "auto_update_rejected build=$build reason=$rejected")
                    finish(false)
                }
            } catch (e: Exception) {
                AppLogging.w(TAG, "auto_update_download_failed build=$build error=${e.message}")
                File(updatesDir(context), "EvneNix-$build.part").delete()
                finish(false)
            } finally {
                // Cleared on success, rejection and exception alike.
                downloading = false
            }
        }, "auto-update").apply { isDaemon = true }.start()
    }

    /** Returns a rejection reason, or null if the APK is installable. */
    @Suppress("DEPRECATION")
    private fun checkApk(context: Context, apk: File, expectedBuild: Int): String? {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else PackageManager.GET_SIGNATURES
        // Null when the file cannot be parsed as a package.
        val info = pm.getPackageArchiveInfo(apk.path, flags) ?: return "not an app"
        if (info.packageName != context.packageName) return "another app (${info.packageName})"
        // toInt keeps only the low 32 bits of longVersionCode.
        val build = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toInt() else info.versionCode
        if (build != expectedBuild) return "build $build, expected $expectedBuild"
        val installed = pm.getPackageInfo(context.packageName, flags)
        fun signatures(p: PackageInfo): Set<String> = if (Build.VERSION.SDK_INT >= 28) {
            p.signingInfo?.apkContentsSigners.orEmpty().map { it.toCharsString() }.toSet()
        } else {
            p.signatures.orEmpty().map { it.toCharsString() }.toSet()
        }
        fun legacySignatures(p: PackageInfo?): Set<String> =
            p?.signatures.orEmpty().map { it.toCharsString() }.toSet()
        var theirs = signatures(info)
        var ours = signatures(installed)
        // On 28+ an archive may come back without signingInfo. Both sides are then re-read with
        // GET_SIGNATURES so they are compared the same way.
        if (theirs.isEmpty() && Build.VERSION.SDK_INT >= 28) {
            // No signing info was read; compare the legacy signature lists instead.
            val legacyFlags = PackageManager.GET_SIGNATURES
            theirs = legacySignatures(pm.getPackageArchiveInfo(apk.path, legacyFlags))
            ours = legacySignatures(pm.getPackageInfo(context.packageName, legacyFlags))
            AppLogging.i(TAG, "auto_update_signature_legacy_read archive=${theirs.size} installed=${ours.size}")
        }
        // Set equality: every signer must match, in any order. An empty archive set is rejected
        // even if the installed set is also empty.
        if (theirs.isEmpty() || theirs != ours) return "signed with another key"
        return null
    }

    /**
     * Called when the app comes to the foreground: asks for the install
     * permission if it is missing, or installs a ready build where a user
     * confirmation is expected and has not been shown yet.
     */
    internal fun onForeground(activity: Activity) {
        val appContext = activity.applicationContext
        if (!prefs(appContext).getBoolean(KEY_ENABLED, false)) return
        val (_, build) = readyApk(appContext) ?: return
        if (!canInstall(appContext)) {
            // Waits 2.5 s, then checks again, because the permission may have been granted or the
            // activity closed in the meantime.
            activity.window?.decorView?.postDelayed({
                if (!activity.isFinishing && !canInstall(appContext)) {
                    askForInstallPermission(activity, build)
                }
            }, 2500L)
            return
        }
        // Installs from the foreground only when this build still needs a confirmation that was
        // never shown. Below Android 12 USER_ACTION_NOT_REQUIRED cannot be set, so any ready build
        // counts as needing one there. Once KEY_CONFIRM_SHOWN equals the build, returning to the
        // foreground never starts another session for it.
        if ((prefs(appContext).getInt(KEY_NEEDS_USER, 0) == build || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) &&
            prefs(appContext).getInt(KEY_CONFIRM_SHOWN, 0) != build
        ) {
            installReady(activity)
        }
    }

    // ---- install -----------------------------------------------------------

    /** True when installing is permitted, i.e. the user has flipped
     *  "Install unknown apps" on the app's settings page. */
    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /**
     * Open this app's own "Install unknown apps" switch, after a short
     * explanation dialog. At most once a day.
     */
    private fun askForInstallPermission(activity: Activity, build: Int) {
        val prefs = prefs(activity)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_ASKED_PERMISSION, 0L)
        // For example, asked at T: later calls before T + 86,400,000 ms return without asking.
        // Wall-clock time is used, so the stamp survives restarts.
        if (last != 0L && now - last < ASK_AGAIN_MS) return
        prefs.edit().putLong(KEY_ASKED_PERMISSION, now).apply()
        AppLogging.i(TAG, "auto_update_permission_asked build=$build")

        val open = {
            runCatching {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
                Toast.makeText(activity, R.string.auto_update_allow_install, Toast.LENGTH_LONG).show()
            }.onFailure {
                AppLogging.w(TAG, "auto_update_permission_screen_missing error=${it.message}")
            }
        }

        val shown = runCatching {
            val dialog = AppDialogBuilder(activity, AppLook.dialogTheme(activity))
                .setTitle(activity.getString(R.string.auto_update_permission_title))
                .setMessage(activity.getString(R.string.auto_update_permission_message))
                .setNegativeButton(R.string.auto_update_permission_later, null)
                .setPositiveButton(R.string.auto_update_permission_allow) { _, _ -> open() }
                .create()
            dialog.show()
            AppFontScaleHelper.applyToViewTree(dialog.window?.decorView)
        }.isSuccess

        // If the dialog could not be built or shown, go straight to the settings screen.
        if (!shown) open()
    }

    private fun abandonStaleSessions(context: Context, reason: String) {
        // Never abandon the session of an install in progress.
        if (installing) return
        runCatching {
            val installer = context.packageManager.packageInstaller
            val sessions = installer.mySessions
            // Each abandon is wrapped on its own so one failure does not stop the rest.
            sessions.forEach { info -> runCatching { installer.abandonSession(info.sessionId) } }
            if (sessions.isNotEmpty()) AppLogging.i(TAG, "auto_update_stale_sessions_abandoned count=${sessions.size} reason=$reason")
        }
    }

    /**
     * Install the newest downloaded, verified APK. If a newer build is already
     * advertised, that one is downloaded instead of installing the older one.
     *
     * All preconditions are checked on the caller's thread; the install itself
     * runs on a background thread.
     */
    fun installReady(activity: Activity?) {
        val application = app ?: return
        if (installing) return
        val prefs = prefs(application)
        // With auto_update off only the user's own Update now (an activity) installs.
        if (activity == null && !prefs.getBoolean(KEY_ENABLED, false)) return
        if (!canInstall(application)) return
        val (apk, build) = readyApk(application) ?: return

        val newerLatest = prefs.getInt(KEY_LATEST_BUILD, 0)
        // For example, ready 412 but advertised 415: 415 is downloaded and 412 is not installed.
        // The download's completion path calls installReady or onForeground again.
        if (newerLatest > build) {
            AppLogging.i(TAG, "auto_update_skipping_stale ready=$build latest=$newerLatest")
            prefs.getString(KEY_LATEST_URL, "")
                ?.takeIf { it.startsWith("https://") }
                ?.let { download(application, it, newerLatest) }
            return
        }
        // Must run before installing is set: abandonStaleSessions returns at once while installing
        // is true.
        abandonStaleSessions(application, "before_install")
        // Set before the worker starts so a second trigger returns early. It is cleared by
        // ResultReceiver or by the failure path in runInstall.
        installing = true
        Thread({ runInstall(application, build, activity, apk) }, "auto-update-install").apply {
            isDaemon = true
            start()
        }
    }

    private fun runInstall(application: Application, build: Int, activity: Activity?, apk: File) {
        // -1 means no session exists yet, so the catch only abandons a session that was actually
        // created.
        var sessionId = -1
        try {
            val installer = application.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(application.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Lets the OS update this app without a tap where it allows that. Otherwise
                    // the result is STATUS_PENDING_USER_ACTION.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            sessionId = installer.createSession(params)
            // `use` closes the session on every path, so a thrown write/commit
            // cannot leak an open session.
            installer.openSession(sessionId).use { session ->
                session.openWrite("EvneNix.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out) }
                    // Flushes the written bytes to the session before commit.
                    session.fsync(out)
                }
                // setPackage makes the result broadcast explicit to this app.
                val intent = Intent(ACTION_RESULT)
                    .setPackage(application.packageName)
                    .putExtra("build", build)
                // FLAG_MUTABLE is needed on Android 12+ because the installer adds EXTRA_STATUS
                // and EXTRA_INTENT to this intent. Using the session id as request code keeps one
                // PendingIntent per session.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                session.commit(
                    PendingIntent.getBroadcast(application, sessionId, intent, flags).intentSender
                )
            }
            AppLogging.i(TAG, "auto_update_install_committed build=$build foreground=${activity != null}")
        } catch (e: Exception) {
            // Release the flag here so later install attempts are not dropped.
            installing = false
            if (sessionId >= 0) runCatching { application.packageManager.packageInstaller.abandonSession(sessionId) }
            AppLogging.w(TAG, "auto_update_install_failed build=$build error=${e.message}")
        }
    }

    class ResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Cleared on every result, including STATUS_PENDING_USER_ACTION, so a later
            // installReady can open a fresh session for the same build.
            installing = false
            val build = intent.getIntExtra("build", 0)
            // A broadcast without EXTRA_STATUS falls back to STATUS_FAILURE and lands in the
            // logging branch.
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The OS wants one confirming tap. Remember for which build
                    // so we surface exactly one dialog, once.
                    prefs(context).edit().putInt(KEY_NEEDS_USER, build).apply()
                    // This is the system's confirmation screen for the pending session.
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    val target = foreground
                    AppLogging.i(TAG, "auto_update_needs_confirmation build=$build shownNow=${target != null}")
                    if (confirm != null && target != null) {
                        // Recorded before the confirmation starts, so onForeground does not start
                        // a second install for this build even if startActivity throws.
                        prefs(context).edit().putInt(KEY_CONFIRM_SHOWN, build).apply()
                        // Shown from the foreground activity.
                        runCatching { target.startActivity(confirm) }
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    AppLogging.i(TAG, "auto_update_installed build=$build")
                    // The installed build's file goes, so a later trigger does not install it again.
                    apkFor(context, build).delete()
                    runCatching {
                        // Relaunches the app after the update. NEW_TASK is required because this
                        // starts from a receiver context.
                        context.packageManager.getLaunchIntentForPackage(context.packageName)
                            ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            ?.let {
                                context.startActivity(it)
                                AppLogging.i(TAG, "auto_update_relaunched build=$build")
                            }
                    }.onFailure {
                        AppLogging.w(TAG, "auto_update_relaunch_failed build=$build error=${it.message}")
                    }
                }
                else -> AppLogging.w(TAG, "auto_update_install_failed build=$build status=$status " +
                    "message=${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
            }
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
