package com.evnenix.tv

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evnenix.tv.UpdatesAndReportsTest.Companion.textsOnScreen
import com.evnenix.tv.UpdatesAndReportsTest.Companion.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Support and device info (J26) and the speed test (J29), from the main screen's Settings. */
@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {

    /**
     * J26 with the remote: device info lists the device and its network; the Support page's form reaches the
     * backend and its answer shows; Settings2's Support panel shows the diagnostics code, and its site form reaches the backend.
     */
    @Test
    fun deviceInfoSupportFormAndDiagnosticsWithTheRemote() = StartHarness().use { h ->
        h.launch()
        h.run(1_000)
        fun press(vararg keys: String) = keys.forEach {
            h.key(it)
            h.run(200)
        }
        press("DPAD_CENTER")    // the terms
        h.run(1_000)
        press("DPAD_LEFT", "DPAD_DOWN", "DPAD_CENTER")    // the menu rail's Settings, on Device info
        assertTrue(h.runUntil(3_000) { textsOnScreen(h).containsAll(listOf("Connected", "Ethernet")) })
        assertTrue(textsOnScreen(h).contains("a1b2c3d4e5f60718"))
        repeat(5) { press("DPAD_DOWN") }    // down the menu to Support
        press("DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN")    // into the form, down to the message
        h.text("The guide is empty")
        press("DPAD_DOWN", "DPAD_CENTER")
        assertTrue(h.runUntil(8_000) { textsOnScreen(h).any { it.startsWith("Thank you, your message reached us (ticket 1)") } })
        val sent = h.backend.arrived("app.example", "/api/web/feedback").single().optString("message")
        assertTrue(sent.startsWith("The guide is empty") && sent.contains("Sent from the EvneNix app"))

        // Settings2 from the menu rail; its rail down to Support, across to Send diagnostics.
        press("DPAD_LEFT", "DPAD_LEFT", "DPAD_DOWN", "DPAD_CENTER")
        assertTrue(h.settle())
        val screen = h.top as Settings2Activity
        press("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(h.runUntil(10_000) { textsOnScreen(h).any { Regex("D[0-9A-F]{6}").matches(it) } })
        assertEquals("settings2", h.backend.arrived("support.example", "/api/v1/diagnostics").single().optString("reason"))

        // The panel's site form, in its dialog.
        screen.findViewById<View>(R.id.settings2SupportPickSite)!!.performClick()
        h.run(300)
        val dialog = h.windows().last()
        views(dialog).filterIsInstance<EditText>().first { it.hint == h.app.getString(R.string.support_form_message_hint) }.setText("No sound on channel 5")
        views(dialog).first { (it as? TextView)?.text?.toString() == h.app.getString(R.string.support_form_send) }.performClick()
        assertTrue(h.runUntil(8_000) { textsOnScreen(h).any { it.startsWith("Thank you, your message reached us (ticket 2)") } })
        assertTrue(h.backend.arrived("app.example", "/api/web/feedback").last().optString("message").startsWith("No sound on channel 5"))
    }

    /** J29: the device-info speed test measures against the backend and shows speed and verdict; a second run meanwhile says busy. */
    @Test
    fun speedTestShowsSpeedAndVerdictAndASecondRunIsBusy() = StartHarness().use { h ->
        h.launch()
        h.run(1_000)
        h.click("navSettingsButton")
        h.run(300)
        val action = views(h.activity.window.decorView).first { (it as? TextView)?.text?.toString() == h.app.getString(R.string.speed_test_button) }
        action.performClick()
        action.performClick()
        h.run(200)
        assertTrue(textsOnScreen(h).contains(h.app.getString(R.string.speed_test_busy)))
        val verdicts = listOf(R.string.speed_test_verdict_slow, R.string.speed_test_verdict_sd, R.string.speed_test_verdict_hd, R.string.speed_test_verdict_4k)
            .map { h.app.getString(it) }
        assertTrue(h.runUntil(20_000) { textsOnScreen(h).any { it in verdicts } })
        assertTrue(textsOnScreen(h).any { Regex("""\d+\.\d""").matches(it) })
        assertEquals(1, h.backend.arrived("app.example", "/api/v1/speedtest/download").size)
        assertTrue(h.backend.arrived("app.example", "/api/v1/speedtest/ping").isNotEmpty())
    }
}
