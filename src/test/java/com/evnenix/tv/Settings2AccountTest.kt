package com.evnenix.tv

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evnenix.tv.data.ActivationStorage
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.model.ServerPortal
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStandIn
import stubs.backend.PhoneClient

/** Settings2's account link (J5) and its erase of the device's data (J7), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Settings2AccountTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var standIn: BackendStandIn

    @Before
    fun start() {
        standIn = BackendStandIn.start()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "acct01")
    }

    @After
    fun stop() = standIn.stop()

    private fun open(page: String): Settings2ActivityBase =
        Robolectric.buildActivity(Settings2Activity::class.java, Settings2ActivityBase.createIntent(context, page, "SETTINGS", "THEME", "PLAYBACK"))
            .setup().get()

    /** Lets the main looper's clock run with real time, so delays and network replies both land. */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun texts(root: View): List<String> = when (root) {
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        is TextView -> listOf(root.text.toString())
        else -> emptyList()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * J5: the link dialog's code is confirmed on the phone, the poll sees it and the page shows the
     * linked account; Unlink first shows the backend's preview, then unlinks.
     */
    @Test
    fun linkConfirmedOnThePhoneThenUnlinkedAfterThePreview() {
        val activity = open("APPLICATION_INFO")
        activity.findViewById<View>(R.id.settings2AccountLinkButton).performClick()
        val linkDialog = latestDialog()
        lateinit var code: String
        waitFor {
            code = texts(linkDialog.window!!.decorView).firstOrNull { it.startsWith("activation.example/link?code=") }.orEmpty().substringAfter("code=")
            code.isNotEmpty()
        }
        assertTrue(PhoneClient().confirmLink(code).optBoolean("success"))
        waitFor { !linkDialog.isShowing }
        assertEquals("viewer@example.com", ActivationStorage(context).load().ownerEmail)
        waitFor { activity.findViewById<View>(R.id.settings2AccountUnlinkButton) != null }
        activity.findViewById<View>(R.id.settings2AccountUnlinkButton).performClick()
        waitFor { ShadowDialog.getLatestDialog() !== linkDialog && latestDialog().isShowing }
        val preview = standIn.arrived("activation.example", "/api/v1/devices/unlink").single()
        assertTrue(preview.optBoolean("preview"))
        assertTrue(texts(latestDialog().window!!.decorView).any { it.contains("This removes the device from viewer@example.com.") })
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { ActivationStorage(context).load().ownerEmail.isEmpty() }
        assertFalse(standIn.arrived("activation.example", "/api/v1/devices/unlink").last().optBoolean("preview"))
    }

    /** J7: Delete my data asks the backend to erase this device, then wipes the portals and restarts the app. */
    @Test
    fun deleteMyDataErasesOnTheBackendThenWipesTheDevice() {
        PortalStorage(context).saveCustomPortal(ServerPortal(slot = 1, name = "Mine", baseUrl = "http://127.0.0.1/c/", macAddress = "00:1A:79:00:00:02"))
        val activity = open("CLEAR_CACHE")
        activity.findViewById<View>(R.id.settings2DeleteDataButton).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertEquals(1, standIn.arrived("activation.example", "/api/v1/devices/erase").size)
        assertTrue(PortalStorage(context).loadCustomPortals().isEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
