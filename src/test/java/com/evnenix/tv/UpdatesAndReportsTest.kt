package com.evnenix.tv

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.model.ServerPortal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.io.File

/** App updates (J30) and crash, error, hang and cast reports (J31), from the program's start. */
@RunWith(RobolectricTestRunner::class)
class UpdatesAndReportsTest {

    /**
     * AutoUpdater is process-wide, and a test's end may start an install (leaving the screen installs a ready
     * build with auto_update on) whose result never comes: the next test starts with no install running.
     */
    @After
    fun noInstallLeftRunning() =
        AutoUpdater::class.java.getDeclaredField("installing").run { isAccessible = true; setBoolean(null, false) }

    /** J30: the licence reply's app_update shows the notice; "Update now" installs the stand-in's file and the result relaunches. */
    @Test
    fun updateNoticeInstallsTheDownloadedBuild() = StartHarness().use { h ->
        h.backend.publishUpdate("0.5.0", 400, ByteArray(2048) { it.toByte() }, auto = true)
        installsBuild400(h)
        withSavedPortal(h)
        h.launch()
        assertTrue(h.runUntil(10_000) { buttonOnScreen(h, h.app.getString(R.string.update_now_button)) != null })
        assertTrue(textsOnScreen(h).contains("EvneNix 0.5.0 is available"))
        assertTrue(h.runUntil(10_000) { File(h.app.filesDir, "updates/EvneNix-400.apk").exists() })
        buttonOnScreen(h, h.app.getString(R.string.update_now_button))!!.performClick()
        val installer = h.app.packageManager.packageInstaller
        // The app's own PendingIntent, made at the commit once the session is written.
        fun committed() = installer.allSessions.firstOrNull()?.let { PendingIntent.getBroadcast(h.app, it.sessionId,
            Intent("com.evnenix.tv.AUTO_UPDATE_RESULT").setPackage(h.app.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE) }
        assertTrue(h.runUntil(10_000) { committed() != null })
        assertEquals(1, h.backend.arrived("app.example", "/downloads/EvneNix-400.apk").size)
        assertTrue(ShadowToast.showedToast(h.app.getString(R.string.update_now_installing)))
        // The platform's answer to the commit, with the install status filled in (Robolectric's installer sends it without one).
        committed()!!.send(h.app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertTrue(h.runUntil(3_000) { shadowOf(h.app).nextStartedActivity?.component?.className == MainActivity::class.java.name })
        // The installed build is not kept to be installed again at the next screen-off.
        assertFalse(File(h.app.filesDir, "updates/EvneNix-400.apk").exists())
    }

    /** J30 with auto_update off: the notice's Update now, pressed on the remote, fetches the advertised build and opens the install. */
    @Test
    fun updateNowFetchesTheAdvertisedBuildWithAutoUpdateOff() = StartHarness().use { h ->
        h.backend.publishUpdate("0.5.0", 400, ByteArray(2048) { it.toByte() })
        installsBuild400(h)
        withSavedPortal(h)
        h.launch()
        assertTrue(h.runUntil(10_000) { buttonOnScreen(h, h.app.getString(R.string.update_now_button)) != null })
        assertTrue(h.backend.arrived("app.example", "/downloads/EvneNix-400.apk").isEmpty())
        h.key("DPAD_CENTER")
        val installer = h.app.packageManager.packageInstaller
        assertTrue(h.runUntil(10_000) { installer.allSessions.isNotEmpty() })
        assertEquals(1, h.backend.arrived("app.example", "/downloads/EvneNix-400.apk").size)
        assertTrue(ShadowToast.showedToast(h.app.getString(R.string.update_now_installing)))
    }

    /**
     * J31: a crash is kept and sent at the next start, where the user is asked before its log goes to support;
     * a logged error, a frozen screen and a failed cast reach the error list too.
     */
    @Test
    fun crashErrorHangAndCastProblemReachTheBackend() = StartHarness().use { h ->
        Thread({ throw IllegalStateException("worker broke") }, "worker").apply { start(); join() }
        (h.app as EvnenixApplication).onCreate()    // the next start of the process
        h.launch()
        fun reported(kind: String) = h.backend.arrived("reports.example", "/api/v1/app-errors").any { it.optString("kind") == kind }
        assertTrue(h.runUntil(8_000) { reported("crash") })
        val send = buttonOnScreen(h, h.app.getString(R.string.diag_consent_send))!!
        assertTrue(textsOnScreen(h).contains(h.app.getString(R.string.diag_consent_title_crash)))
        send.performClick()
        assertTrue(h.runUntil(10_000) { ShadowToast.showedToast(h.app.getString(R.string.diag_consent_sent)) })
        val diagnostics = h.backend.arrived("support.example", "/api/v1/diagnostics").single()
        assertEquals("crash", diagnostics.optString("reason"))
        assertTrue(diagnostics.optString("log").contains("before the crash"))

        AppLogging.e("EvneNix", "guide_parse failed", IllegalArgumentException("bad programme"))
        CastDiagnostics.report(h.app, "DLNA", "Living room", "Acme", "live channel: News", "tv_no_control")
        // The main thread does not answer for 9 s: the clock goes on while its queue does not run.
        repeat(90) { ShadowSystemClock.advanceBy(Duration.ofMillis(100)); Thread.sleep(100) }
        h.run(500)
        assertTrue(h.backend.arrived("reports.example", "/api/v1/app-errors").map { it.optString("kind") }.toString(), h.runUntil(8_000) { reported("error") && reported("cast") && reported("hang") })
    }

    /** J31 rule: a report the backend does not take stays on the box and goes at the next start. */
    @Test
    fun reportWhileOfflineIsKeptForTheNextStart() = StartHarness().use { h ->
        h.backend.outages += "reports.example"
        h.launch()
        AppLogging.e("EvneNix", "epg_merge failed", UnsupportedOperationException("kept for later"))
        assertTrue(h.runUntil(5_000) { File(h.app.filesDir, "app-errors-pending.json").exists() })
        h.backend.outages.clear()
        (h.app as EvnenixApplication).onCreate()
        assertTrue(h.runUntil(5_000) {
            h.backend.arrived("reports.example", "/api/v1/app-errors").any { it.optString("title").contains("kept for later") && it.has("app_build") } &&
                !File(h.app.filesDir, "app-errors-pending.json").exists()
        })
    }

    /** What the box's package manager would say: installs allowed, and the downloaded file is this app's build 400 with our key. */
    private fun installsBuild400(h: StartHarness) {
        val pm = shadowOf(h.app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        val key = arrayOf(Signature("a1b2c3"))
        pm.getInternalMutablePackageInfo(h.app.packageName).signatures = key
        pm.setPackageArchiveInfo(File(h.app.filesDir, "updates/EvneNix-400.part").path,
            PackageInfo().apply { packageName = h.app.packageName; longVersionCode = 400; signatures = key })
    }

    private fun withSavedPortal(h: StartHarness) {
        LegalAcceptance.accept(h.app)
        val storage = PortalStorage(h.app)
        val saved = storage.saveCustomPortal(ServerPortal(slot = 1, name = "Mine", baseUrl = h.portal.url + "/stalker_portal/c/", macAddress = "00:1A:79:00:00:01"))
        storage.setActivePortal(saved.id)
    }

    companion object {
        fun views(root: View): List<View> =
            listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

        fun textsOnScreen(h: StartHarness): List<String> =
            h.windows().flatMap { views(it) }.filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

        fun buttonOnScreen(h: StartHarness, label: String): View? =
            h.windows().asReversed().flatMap { views(it) }.firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == label }
    }
}
