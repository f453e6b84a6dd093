package com.evnenix.tv

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import com.evnenix.tv.data.ActivationStorage
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.model.ActivationGrace
import com.evnenix.tv.model.AppActivationState
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.BackendStandIn
import stubs.portal.PortalStandIn
import java.io.File
import java.time.Duration

/**
 * The device around MainActivity under Robolectric, for the tests and the start command: the
 * stand-ins of the backend and the portal, a network and an Android id (what a real box has), the
 * remote (keys into the top window, text into the focused field, clicks by id name) and the screen.
 * The demo portal points at the portal stand-in. [settle] does the rest of the device's part: the
 * screens and services that the app starts come up.
 */
class StartHarness(online: Boolean = true) : AutoCloseable {
    val backend: BackendStandIn = BackendStandIn.start()
    val portal: PortalStandIn = PortalStandIn().start()
    val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    /** The screens of this app that MainActivity or a screen above it started, bottom first, each with the start that opened it. */
    private val above = mutableListOf<Pair<ActivityController<out Activity>, IntentForResult>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var serviceStarts = 0
    /** The screen on top: the last one the app opened, else MainActivity. */
    val top: Activity get() = above.lastOrNull()?.first?.get() ?: activity

    init {
        System.setProperty("demo.portal.url", portal.url + "/demo/c/")
        // A box driven by a remote is never in touch mode, so views take focus as on the device.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // ConnectivityTracker is a process object that an earlier test may have started on its own,
        // offline, application: start it again on this one.
        ConnectivityTracker::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        if (online) goOnline() else ConnectivityTracker.start(app)
    }

    /** The box's network comes up (ethernet with internet); whoever listens is told. */
    fun goOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        ConnectivityTracker.start(app)
        shadowOf(cm).networkCallbacks.toList().forEach {
            it.onCapabilitiesChanged(cm.activeNetwork!!, caps)
            it.onAvailable(cm.activeNetwork!!)
        }
    }

    fun launch(intent: Intent? = null): MainActivity {
        // A new start ends the screens before it, as a restart does, so its preview player stops.
        endScreens()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /**
     * The device's part after a command, which Robolectric leaves undone: a screen of this app that
     * was started comes up on top (MainActivity, singleTask, takes the intent as a new one and the
     * screens above it end, or with FLAG_ACTIVITY_CLEAR_TASK starts afresh); a finished screen on top
     * ends and the one below gets its result; a service of this app that was started is handed its intent.
     * Returns whether a screen came or went.
     */
    fun settle(): Boolean {
        var changed = false
        while (true) {
            val starts = generateSequence { shadowOf(top).nextStartedActivityForResult }.toList().asReversed()
            shadowOf(app).clearNextStartedActivities()
            starts.forEach(::open)
            var closed = false
            while (above.isNotEmpty() && top.isFinishing) { closeTop(); closed = true }
            if (starts.isEmpty() && !closed) break
            changed = true
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className ?: return@forEach
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++serviceStarts)
        }
        return changed
    }

    private fun open(start: IntentForResult) {
        val name = start.intent.component?.takeIf { it.packageName == app.packageName }?.className ?: return
        if (name == MainActivity::class.java.name) {
            if (start.intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                launch(start.intent)
            } else {
                controller!!.newIntent(start.intent)
                while (above.isNotEmpty()) closeTop()
            }
            return
        }
        // The screen below is covered: paused and stopped as on the device.
        coveredController().pause().stop()
        @Suppress("UNCHECKED_CAST")
        above += Robolectric.buildActivity(Class.forName(name) as Class<Activity>, start.intent).setup() to start
    }

    /** Ends the top screen; the one below comes back, with the result when it asked for one. */
    private fun closeTop() {
        val (screen, start) = above.removeAt(above.lastIndex)
        val done = screen.get()
        screen.pause()
        val below = coveredController().restart()
        if (start.requestCode >= 0) shadowOf(below.get()).receiveResult(start.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        below.resume()
        screen.stop().destroy()
    }

    private fun coveredController(): ActivityController<out Activity> = above.lastOrNull()?.first ?: controller!!

    /** Every screen ends, top first (the ones below the top are stopped already). */
    private fun endScreens() {
        (listOfNotNull(controller) + above.map { it.first }).asReversed().forEachIndexed { i, screen ->
            runCatching { if (i == 0) screen.pause().stop().destroy() else screen.destroy() }
        }
        above.clear()
    }

    /**
     * Starts again against a portal that now takes one request a minute (retry after 2 s) and, after
     * [settleMs], runs the start's connect to [config]: PortalStorage cannot keep the MAC, so it is handed here.
     */
    fun relaunchRateLimited(config: PortalConfig, navigateOnSuccess: Boolean, settleMs: Long = 1_500): MainActivity {
        portal.retryAfterSeconds = 2
        portal.requestsPerMinute = 1
        val next = launch()
        run(settleMs)
        next.portalConnectionSection.connectPortal(config, false, navigateOnSuccess, true, true)
        return next
    }

    /** Settings2 from the nav rail's button, on [page] where given (the button picks one by the screen shown), up on top. */
    fun openSettings2(page: String? = null): Settings2Activity {
        click("navSettings2Button")
        page?.let { shadowOf(activity).peekNextStartedActivity().putExtra("extra_settings2_page", it) }
        settle()
        return top as Settings2Activity
    }

    /** Hands the running MainActivity [intent] as a new one (what Settings2's return does). */
    fun newIntent(intent: android.content.Intent) {
        controller!!.newIntent(intent)
    }

    /**
     * Behind the licence gate, by test code only (GUIDE decision 7): the terms accepted and the state
     * a past good check left, inside the offline grace, with the licence check not answering (the
     * rest of activation.example answers).
     */
    fun licensed() {
        LegalAcceptance.accept(app)
        ActivationStorage(app).save(AppActivationState(status = "active", expiryEndIso = "2099-01-01T00:00:00Z"))
        ActivationGrace.recordGood(app)
        backend.outages += "activation.example/api/v1/devices/check"
    }

    /**
     * Starts behind the licence with a portal of [kind] on the portal stand-in saved as the active
     * one, then connects it as its card's Connect does. The MAC lives in this session only:
     * PortalStorage's MAC pattern is a hidden (blank) string, so a stored MAC reads back blank and
     * the start's own connect stops at "Enter a MAC address."
     */
    fun launchConnected(kind: PortalKind = PortalKind.STALKER): MainActivity {
        licensed()
        val storage = PortalStorage(app)
        val path = when (kind) {
            PortalKind.STALKER -> "/stalker_portal/c/"
            PortalKind.XTREAM -> ""
            PortalKind.M3U -> "/get.php?username=viewer&password=secret&type=m3u_plus"
        }
        val saved = storage.saveCustomPortal(ServerPortal(slot = 1, name = "Mine", baseUrl = portal.url + path, macAddress = MAC, kind = kind, username = "viewer", password = "secret"))
        storage.setActivePortal(saved.id)
        launch()
        run(1_000)
        activity.portalActionsSection.connectSavedServerPortal(saved.copy(macAddress = MAC), false, true)
        check(runUntil(15_000) { activity.allChannels.isNotEmpty() }) { "the portal did not connect" }
        return activity
    }

    /** Lets [ms] pass on the main looper's clock and in real time, so network replies land too. */
    fun run(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        }
    }

    /** Runs until [done] holds or [ms] has passed; returns whether it held. */
    fun runUntil(ms: Long, done: () -> Boolean): Boolean {
        val end = SystemClock.uptimeMillis() + ms
        while (!done()) {
            if (SystemClock.uptimeMillis() >= end) return false
            run(STEP_MS)
        }
        return true
    }

    /**
     * The windows on screen, bottom first, as the window manager stacks them: screen above screen,
     * each screen's own window below its dialogs, also below a dialog shown while the screen was
     * created (which Robolectric adds before the screen's window).
     */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getMethod("getWindowViews").invoke(instance) as List<View>
        val screens = listOfNotNull(controller?.get()) + above.map { it.first.get() }
        // A window of no screen (a popup over a dialog, a window left by an ended screen) keeps to the one added before it.
        var owner = -1
        return views.filter { it.isAttachedToWindow && it.visibility == View.VISIBLE && it.width > 0 }
            .map { view ->
                val params = view.layoutParams as? WindowManager.LayoutParams
                screens.indexOfFirst { params?.token != null && (it.window.attributes.token == params.token || it.window.decorView.windowToken == params.token) }
                    .let { if (it >= 0) owner = it }
                Triple(view, owner, params?.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION)
            }
            .sortedWith(compareBy({ it.second }, { it.third }))
            .map { it.first }
    }

    /** One press of the remote key [name] (DPAD_DOWN, BACK, MENU …) on the top window. */
    fun key(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        // Activity.getCurrentFocus() answers under Robolectric only what it is told; a device reports the focused view.
        if (controller != null) shadowOf(top).setCurrentFocus(top.window.decorView.findFocus())
        val root = windows().last()
        val now = SystemClock.uptimeMillis()
        val handled = root.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        // What the platform's view root does with an arrow nobody used: move focus that way.
        val direction = FOCUS_DIRECTIONS[code]
        if (!handled && direction != null) {
            val from = root.findFocus()
            val next = from?.focusSearch(direction)
                ?: android.view.FocusFinder.getInstance().findNextFocus(root as ViewGroup, from, direction)
            next?.requestFocus(direction)
        }
        root.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }

    /** Types [value] into the focused field. */
    fun text(value: String) {
        val field = windows().last().findFocus() as? EditText ?: error("no text field has focus")
        field.text.insert(field.selectionStart.coerceAtLeast(0), value)
    }

    /** Clicks the view with the id [idName] in the topmost window that has one. */
    fun click(idName: String) {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        require(id != 0) { "no view id $idName" }
        val view = windows().asReversed().firstNotNullOfOrNull { it.findViewById<View>(id) } ?: error("no view $idName on screen")
        view.performClick()
    }

    /** The screen as the user sees it: the top screen's window with the dialogs centred over it. */
    fun screenshot(file: File) {
        val base = top.window.decorView
        val all = windows().let { it.drop(it.indexOf(base).coerceAtLeast(0)) }
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        all.forEach { root ->
            canvas.save()
            val params = root.layoutParams as? WindowManager.LayoutParams
            if (root !== base && params != null) {
                canvas.translate((base.width - root.width) / 2f, (base.height - root.height) / 2f)
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(((params.dimAmount * 255).toInt() shl 24))
                }
            }
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() {
        endScreens()
        services.values.forEach { runCatching { it.destroy() } }
        // Robolectric keeps one process for many tests; what the app holds process-wide is dropped here.
        LivePlayerHandoff.drop()
        PlayerActivityBase.rememberCinemaCategories(emptyList())
        PlayerActivityBase.rememberNumberJumpChannels(emptyList())
        MainActivityRuntimeCache.state = null
        MainActivityRuntimeCache.pendingSettingsReturnRestore = false
        MainActivityRuntimeCache.pendingSettingsReturnUiState = null
        backend.stop()
        portal.close()
    }

    private companion object {
        const val STEP_MS = 20L
        const val MAC = "00:1A:79:00:00:01"
        val FOCUS_DIRECTIONS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP,
            KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
        )
    }
}
