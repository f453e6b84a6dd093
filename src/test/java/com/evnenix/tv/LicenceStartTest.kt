package com.evnenix.tv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnenix.tv.data.ActivationStorage
import com.evnenix.tv.data.AppStyleStorage
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.main.ActivationAuthorizationMode
import com.evnenix.tv.main.NavDestination
import com.evnenix.tv.main.SettingsPage
import com.evnenix.tv.model.ActivationGrace
import com.evnenix.tv.model.AppStyleMode
import com.evnenix.tv.model.AppActivationState
import com.evnenix.tv.model.ServerPortal
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The licence from the start and back from Settings2 (J2) and the activation code on the main Settings page (J3), through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LicenceStartTest {

    private fun texts(root: View): List<String> = when (root) {
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        is TextView -> listOf(root.text.toString())
        else -> emptyList()
    }

    private fun onScreen(h: StartHarness, text: String) = h.windows().any { w -> texts(w).any { it.contains(text) } }

    private fun checks(h: StartHarness) = h.backend.arrived("activation.example", "/api/v1/devices/check")

    private fun savePortal(h: StartHarness): ServerPortal {
        val storage = PortalStorage(h.app)
        val saved = storage.saveCustomPortal(ServerPortal(slot = 1, name = "Mine", baseUrl = h.portal.url + "/stalker_portal/c/", macAddress = "00:1A:79:00:00:01"))
        storage.setActivePortal(saved.id)
        return saved
    }

    /**
     * J2: a box set up before, whose terms were never accepted: the terms come first and nothing is
     * checked; Accept sends the check, the refusal locks the app to the demo portal (the saved
     * portal's Connect is refused and the demo stays) and the reply's announcement shows.
     */
    @Test
    fun termsFirstThenTheRefusedCheckLocksAndItsAnnouncementShows() = StartHarness().use { h ->
        h.backend.announce("Service notice", "The guide is refreshed tonight.")
        val saved = savePortal(h)
        val activity = h.launch()
        h.run(1_000)
        assertTrue(onScreen(h, "Terms of Use"))
        assertTrue(checks(h).isEmpty())
        h.key("DPAD_CENTER")
        assertTrue(h.runUntil(8_000) { activity.activationAuthorizationMode == ActivationAuthorizationMode.BLOCKED })
        assertEquals(LegalAcceptance.VERSION, checks(h).single().optString("terms_version"))
        assertTrue(h.runUntil(2_000) { onScreen(h, "The guide is refreshed tonight.") })
        assertTrue(activity.isDemoPortalConfig(activity.currentPortalConfig!!))
        activity.portalActionsSection.connectSavedServerPortal(saved)
        assertEquals(PortalStorage.DEMO_PORTAL_ID, PortalStorage(h.app).loadActivePortalId())
        assertTrue(activity.isDemoPortalConfig(activity.currentPortalConfig!!))
    }

    /**
     * J2 rules: with the licence host unreachable a good stored state inside the grace stays good
     * (no lock, the user's portal stays active) and a licence ending within two weeks brings the
     * reminder.
     */
    @Test
    fun graceKeepsAGoodStateAndRemindsOfItsEnd() = StartHarness().use { h ->
        h.licensed()
        val end = Instant.now().plus(5, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)
        ActivationStorage(h.app).save(AppActivationState(status = "active", expiryDate = end.toString().take(10), expiryEndIso = end.toString()))
        ActivationGrace.recordGood(h.app)
        val saved = savePortal(h)
        val activity = h.launch()
        assertTrue(h.runUntil(8_000) { onScreen(h, activity.getString(R.string.expiry_notice_renew)) })
        assertEquals(ActivationAuthorizationMode.VERIFIED, activity.activationAuthorizationMode)
        assertEquals(saved.id, PortalStorage(h.app).loadActivePortalId())
    }

    /**
     * J2: with the licence check answering again, Settings2's check stores the refusal; Back on the
     * Retro home, its licence card shows "Inactive".
     */
    @Test
    fun settings2CheckShowsOnTheHomeLicenceCard() = StartHarness().use { h ->
        AppStyleStorage.save(h.app, AppStyleMode.RETRO)
        h.licensed()
        val activity = h.launch()
        h.run(1_000)
        h.key("BACK")
        h.run(500)
        val inactive = activity.getString(R.string.licence_status_inactive)
        assertFalse(texts(activity.binding.homeContentView).contains(inactive))
        h.backend.outages -= "activation.example/api/v1/devices/check"
        val settings2 = h.openSettings2("APPLICATION_INFO")
        assertTrue(h.runUntil(8_000) { ActivationStorage(h.app).load().normalizedStatus == "inactive" })
        repeat(2) { if (!settings2.isFinishing) settings2.onBackPressedDispatcher.onBackPressed() }
        h.settle()
        // Well before the home's next refresh (every 5 s), which the main screen's own check would wait for.
        assertTrue(h.runUntil(2_000) { texts(activity.binding.homeContentView).contains(inactive) })
    }

    /** J2 rule: declined terms send no check, so the start stays locked to the demo portal. */
    @Test
    fun declinedTermsSendNoCheck() = StartHarness().use { h ->
        savePortal(h)
        val activity = h.launch()
        h.run(1_000)
        h.key("DPAD_LEFT")
        h.key("DPAD_CENTER")
        h.run(2_000)
        assertFalse(LegalAcceptance.isAccepted(h.app))
        assertTrue(checks(h).isEmpty())
        assertTrue(activity.isDemoPortalConfig(activity.currentPortalConfig!!))
    }

    /**
     * J2 rule: a reply that says the device is not verified (it lost its secret) raises the
     * Server page's verify banner; Verify asks the backend and the next check clears it. The check
     * runs from the Settings "Application info" page.
     */
    @Test
    fun unverifiedReplyRaisesTheVerifyBannerAndVerifyClearsIt() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        savePortal(h)
        val activity = h.launch()
        assertTrue(h.runUntil(8_000) { checks(h).isNotEmpty() })
        h.run(500)
        h.app.getSharedPreferences("evnenix_device_auth", 0).edit().remove("device_secret").commit()
        activity.navigationSection.selectNavDestination(NavDestination.SETTINGS)
        activity.navigationSection.selectSettingsPage(SettingsPage.APPLICATION_INFO, true)
        assertTrue(h.runUntil(8_000) { activity.binding.serverDeviceVerifyBanner.visibility == View.VISIBLE })
        activity.binding.serverDeviceVerifyButton.performClick()
        assertTrue(h.runUntil(8_000) { activity.binding.serverDeviceVerifyBanner.visibility != View.VISIBLE })
        assertEquals(1, h.backend.arrived("activation.example", "/api/v1/devices/verify").size)
    }

    /**
     * J3: on the main Settings "Application info" page a code typed in another form is put in the
     * 4x4 form by the mask before it is sent; the backend refuses it and its message shows as an error.
     */
    @Test
    fun activationCodeIsMaskedSentAndItsRefusalShown() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        val activity = h.launch()
        h.run(1_000)
        activity.navigationSection.selectNavDestination(NavDestination.SETTINGS)
        activity.navigationSection.selectSettingsPage(SettingsPage.APPLICATION_INFO, false)
        h.run(1_500)
        activity.binding.settingsActivationCodeEdit.requestFocus()
        h.text("abcd efgh/jklm-npqr9")
        h.run(100)
        assertEquals("ABCD-EFGH-JKLM-NPQR", activity.binding.settingsActivationCodeEdit.text.toString())
        h.click("settingsActivationActivateButton")
        fun sent() = h.backend.arrived("activation.example", "/api/v1/licenses/activate")
        assertTrue(h.runUntil(8_000) { sent().isNotEmpty() && !activity.activationBusy })
        assertEquals("ABCD-EFGH-JKLM-NPQR", sent().single().optString("license_code"))
        assertTrue(activity.activationStatusIsError)
        assertEquals("We could not activate your device. Please check your code and try again.", activity.binding.settingsActivationMessageText.text.toString())
    }
}
