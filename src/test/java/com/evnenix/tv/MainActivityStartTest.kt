package com.evnenix.tv

import android.view.View
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.main.NavDestination
import com.evnenix.tv.main.ActivationAuthorizationMode
import com.evnenix.tv.model.ServerPortal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program's start (J1) and its end (J32), through MainActivity with the stand-ins running. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    /** J1: a fresh box with no portal stops on the Server page and asks the backend for a first-setup code. */
    @Test
    fun freshStartWithoutPortalEndsOnServerPage() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        val activity = h.launch()
        assertTrue(h.runUntil(8_000) { h.backend.arrived("portal-service.example", "/api/v1/roku/pairings").isNotEmpty() })
        assertEquals(NavDestination.SERVER, activity.currentDestination)
    }

    /** J1: with a saved portal the licence is checked; the refusal locks the app and leaves only the demo portal. */
    @Test
    fun refusedLicenceLocksToDemoPortal() = StartHarness().use { h ->
        val storage = acceptTermsAndSavePortal(h)
        val activity = h.launch()
        assertTrue(h.runUntil(8_000) { activity.activationAuthorizationMode == ActivationAuthorizationMode.BLOCKED })
        h.run(300)
        assertEquals(1, h.backend.arrived("activation.example", "/api/v1/devices/check").size)
        assertEquals(PortalStorage.DEMO_PORTAL_ID, storage.loadActivePortalId())
        assertTrue(activity.isDemoPortalConfig(activity.currentPortalConfig!!))
        assertTrue(activity.activationStatusIsError)
    }

    /**
     * J1: restarted behind the licence, the saved portal reads back without its MAC (hidden MAC
     * pattern), so the start's connect stops on the home stage at "Enter a MAC address." and the
     * launch splash goes.
     */
    @Test
    fun savedPortalWithoutMacStopsOnTheStageAndTheSplashGoes() = StartHarness().use { h ->
        h.licensed()
        acceptTermsAndSavePortal(h)
        val activity = h.launch()
        assertTrue(h.runUntil(8_000) { activity.binding.homeStagePanel.visibility == View.VISIBLE })
        assertEquals(activity.getString(R.string.portal_mac_required), activity.binding.homeStageBodyText.text.toString())
        assertTrue(h.runUntil(3_000) { activity.binding.launchSplashImage.visibility == View.GONE })
    }

    /** J1 rule: offline at the start, the licence check waits for the network and goes once it is up. */
    @Test
    fun startWaitsForTheNetwork() = StartHarness(online = false).use { h ->
        acceptTermsAndSavePortal(h)
        h.launch()
        h.run(1_000)
        assertTrue(h.backend.arrived("activation.example", "/api/v1/devices/check").isEmpty())
        h.goOnline()
        // Well inside the 4 s the start would wait at most.
        assertTrue(h.runUntil(2_000) { h.backend.arrived("activation.example", "/api/v1/devices/check").isNotEmpty() })
    }

    /** J32: BACK goes from the Server page to Home, BACK on Home offers exit, and Exit ends the activity. */
    @Test
    fun backOnHomeOffersExitAndExitEnds() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        val activity = h.launch()
        h.run(1_000)
        h.key("BACK")
        h.run(300)
        assertEquals(NavDestination.HOME, activity.currentDestination)
        h.key("BACK")
        h.run(300)
        assertEquals(2, h.windows().size)
        h.key("DPAD_RIGHT")
        h.key("DPAD_CENTER")
        h.run(300)
        assertTrue(activity.isFinishing)
    }

    /** Terms accepted and a Stalker portal saved as the active one, as a box that was set up before. */
    private fun acceptTermsAndSavePortal(h: StartHarness): PortalStorage {
        LegalAcceptance.accept(h.app)
        val storage = PortalStorage(h.app)
        val saved = storage.saveCustomPortal(ServerPortal(slot = 1, name = "Mine", baseUrl = h.portal.url + "/stalker_portal/c/", macAddress = "00:1A:79:00:00:01"))
        storage.setActivePortal(saved.id)
        return storage
    }
}
