package com.evnenix.tv

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.evnenix.tv.main.ParentalApprovals
import com.evnenix.tv.main.ParentalPinStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.json.JSONObject
import stubs.backend.PhoneClient
import java.net.HttpURLConnection
import java.net.URL

/** J19: parental control through MainActivity and the Settings2 Parental panel. */
@RunWith(RobolectricTestRunner::class)
class ParentalJobTest {

    private companion object {
        const val DEVICE = "firetv:a1b2c3d4e5f60718"
    }

    /** Starting the player from MainActivity leaves its channel lists in the player's process state. */
    /** Types [digits] on the remote into the PIN pad on top. */
    private fun StartHarness.pin(digits: String) {
        digits.forEach { key(it.toString()) }
        run(300)
    }

    /** A channel of the portal's protected category plays only after the portal's parental password. */
    @Test
    fun protectedChannelPlaysOnlyAfterTheRightPin() = StartHarness().use { h ->
        val activity = h.launchConnected()
        activity.liveSection.playChannel(activity.allChannels.first { it.title == "Late Night" })
        h.run(300)
        assertEquals(2, h.windows().size)
        h.pin("9999")
        assertNull(shadowOf(activity).peekNextStartedActivity())
        h.pin("1234")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("Late Night", started.getStringExtra("player_title"))
    }

    /** OK on the portal's protected category in Live TV opens the PIN pad: a wrong PIN is refused, the right one opens its channels. */
    @Test
    fun protectedCategoryOpensOnlyAfterTheRightPin() = StartHarness().use { h ->
        val activity = h.launchConnected()
        h.run(1_500)
        h.click("navLiveButton")
        h.run(1_000)
        h.key("DPAD_LEFT")
        repeat(10) { if (activity.selectedLiveCategory?.id != "4") h.key("DPAD_DOWN") }
        h.key("DPAD_CENTER")
        h.run(300)
        assertEquals(2, h.windows().size)
        h.pin("9999")
        assertFalse(activity.displayedLiveChannels.any { it.title == "Late Night" } || h.portal.streamed.any { it.endsWith("/live/401.ts") })
        h.pin("1234")
        assertTrue(h.runUntil(3_000) { activity.displayedLiveChannels.map { it.title } == listOf("Late Night") })
    }

    /** Settings2 Parental: on with a new PIN (sent to the cloud copy), change it, then ask for a reset. */
    @Test
    fun parentalPanelTurnsOnChangesAndResetsThePin() = StartHarness().use { h ->
        val controller = Robolectric.buildActivity(Settings2Activity::class.java,
            Settings2ActivityBase.createIntent(h.app, "PARENTAL", "SETTINGS", "THEME", "PLAYBACK")).setup()
        val activity = controller.get()
        val list = activity.findViewById<ViewGroup>(R.id.settings2ParentalList)
        list.findViewWithTag<View>("main").performClick()
        h.run(300)
        h.pin("2468")
        h.pin("2468")
        assertTrue(ParentalPinStore.isEnabled(h.app))
        assertTrue(h.runUntil(5_000) { h.backend.arrived("service.example", "/api/v1/parental/sync").isNotEmpty() })
        list.findViewWithTag<View>("change").performClick()
        h.run(300)
        h.pin("2468")
        h.pin("1357")
        h.pin("1357")
        assertEquals(ParentalPinStore.Verdict.Ok, ParentalPinStore.verify(h.app, "1357"))
        list.findViewWithTag<View>("forgot").performClick()
        h.run(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The stand-in has no other device to ask: the reset waits out the server's safety delay.
        assertTrue(h.runUntil(5_000) { h.backend.arrived("service.example", "/api/v1/parental/reset/delayed").isNotEmpty() })
        controller.pause().stop().destroy()
        assertTrue(ParentalPinStore.isEnabled(h.app))
    }

    /** The parent's other TV asks for a PIN reset; this TV offers it on resume and approves after its own PIN. */
    @Test
    fun resetAskedByAnotherDeviceIsApprovedHereAfterThePin() = StartHarness().use { h ->
        val phone = PhoneClient()
        // Both TVs linked to the parent's account, as the account page's codes leave them.
        listOf(DEVICE, "firetv:other").forEach { post("activation.example/api/v1/devices/link/claim", JSONObject().put("device_id", it).put("code", phone.accountCode())) }
        val id = post("service.example/api/v1/parental/reset/start", JSONObject().put("device_id", "firetv:other")).getString("id")
        post("service.example/api/v1/parental/reset/ask", JSONObject().put("device_id", "firetv:other").put("id", id))
        ParentalPinStore.enable(h.app, ParentalPinStore.makeRecord("2468"), false)
        // A reset notice left in the process by an earlier test would stand before the request.
        ParentalApprovals.resetNotice = false
        h.licensed()
        h.launch()
        assertTrue(h.runUntil(5_000) { h.backend.arrived("service.example", "/api/v1/parental/pending").isNotEmpty() && h.windows().size == 2 })
        h.run(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        h.run(300)
        h.pin("2468")
        val approved = h.runUntil(5_000) { h.backend.arrived("service.example", "/api/v1/parental/approve").isNotEmpty() }
        assertTrue(approved)
        assertTrue(h.backend.arrived("service.example", "/api/v1/parental/approve").single().getBoolean("approve"))
        assertEquals("reset", post("service.example/api/v1/parental/reset/status", JSONObject().put("device_id", "firetv:other").put("id", id)).getString("status"))
    }

    private fun post(hostPath: String, body: JSONObject): JSONObject {
        val connection = URL("https://$hostPath").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    /** Five wrong PINs pause the pad, so even the right PIN then opens nothing; cancelling leaves the channel shut. */
    @Test
    fun wrongPinsThrottleAndAProtectedChannelStaysShut() = StartHarness().use { h ->
        ParentalPinStore.enable(h.app, ParentalPinStore.makeRecord("2468"), false)
        val activity = h.launchConnected()
        activity.liveSection.playChannel(activity.allChannels.first { it.title == "Late Night" })
        h.run(300)
        repeat(4) { h.pin("1111") }
        assertEquals(0, ParentalPinStore.pauseSecondsLeft(h.app))
        h.pin("1111")
        assertTrue(ParentalPinStore.pauseSecondsLeft(h.app) > 0)
        h.pin("2468")
        h.key("BACK")
        h.run(300)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertEquals(1, h.windows().size)
    }
}
