package com.evnenix.tv

import android.view.ViewGroup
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

/** J19: parental control through MainActivity and the Settings2 Parental panel. */
@RunWith(RobolectricTestRunner::class)
class ParentalJobTest {

    private fun StartHarness.pin(digits: String) {
        digits.forEach { key(it.toString()) }
        run(300)
    }

    /** A channel of the portal's protected category plays only after the portal's parental password. */
    @Test
    fun protectedChannelPlaysOnlyAfterTheRightPin() = StartHarness().use { h ->
        org.robolectric.shadows.ShadowLog.stream = System.out
        val activity = h.launchConnected()
        val channel = activity.allChannels.first { it.title == "Late Night" }
        activity.liveSection.playChannel(channel)
        h.run(300)
        assertEquals(2, h.windows().size)
        h.pin("9999")
        assertNull(shadowOf(activity).peekNextStartedActivity())
        h.pin("1234")
        val started = shadowOf(activity).nextStartedActivity
        println("STARTED " + started + " " + started?.extras)
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
    }

    /** Settings2 Parental: turning on asks for a new PIN twice, stores it and sends the cloud copy. */
    @Test
    fun parentalPanelTurnsOnWithANewPin() = StartHarness().use { h ->
        org.robolectric.shadows.ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Settings2Activity::class.java,
            Settings2ActivityBase.createIntent(h.app, "PARENTAL", "SETTINGS", "THEME", "PLAYBACK")).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.settings2ParentalList)
        list.getChildAt(0).performClick()
        h.run(300)
        h.pin("2468")
        h.pin("2468")
        assertTrue(ParentalPinStore.isEnabled(h.app))
        assertTrue(h.runUntil(5_000) { h.backend.arrived("service.example", "/api/v1/parental/sync").isNotEmpty() })
        println("ROWS " + list.childCount)
    }
}
