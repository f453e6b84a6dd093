package com.evnenix.tv

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.LicenceMoveNotice
import com.evnenix.tv.main.NavDestination
import com.evnenix.tv.main.SettingsPage
import com.evnenix.tv.network.ActivationService
import com.evnenix.tv.network.PairingPortalSlot
import com.evnenix.tv.network.PortalPairingCreateRequest
import com.evnenix.tv.network.PortalPairingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.PhoneClient

/**
 * Setting up portals from a phone (J9) and moving them between TVs (J6), from the start, against the
 * backend stand-in's pairings and its phone-side client.
 */
@RunWith(RobolectricTestRunner::class)
class PairingTest {

    /** J9: the Server page shows a code; the phone fills it with a portal; the TV saves it, shows its card and acknowledges. */
    @Test
    fun portalFromThePhoneLandsOnTheServerPage() = StartHarness().use { h ->
        h.licensed()
        val activity = h.launch()
        val code = heldCode(h)
        assertEquals(NavDestination.SERVER, activity.currentDestination)
        // The Add card's editor shows the same code with its time left.
        activity.serverPortalEditorSection.showServerPortalEditorDialog(null)
        assertTrue(h.runUntil(3_000) { shows(h, activity.getString(R.string.service_setup_code_time_left, "6 h 0 min")) })
        PhoneClient().submitPortal(code, "Phone TV", h.portal.url, kind = "xtream", mac = "00:1A:79:00:00:02", username = "viewer", password = "secret")
        assertTrue(h.runUntil(15_000) { acks(h, code).isNotEmpty() })
        assertTrue(shows(h, "Phone TV"))
        assertEquals("Phone TV", activity.portalStorage.loadActivePortal()?.name)
        // The hidden MAC pattern leaves the stored portal without its MAC, so its connect stops there.
        assertTrue(acks(h, code).last().optString("message").startsWith("Portal \"Phone TV\" added and set as active"))
        // Settings › Update MAC shows the held code too.
        activity.navigationSection.selectNavDestination(NavDestination.SETTINGS)
        activity.navigationSection.selectSettingsPage(SettingsPage.UPDATE_MAC, false)
        assertTrue(h.runUntil(3_000) { (activity.binding.settingsUpdateMacQrImage.drawable as? BitmapDrawable)?.bitmap === activity.heldPairBitmap })
    }

    /** J9 rule: Settings › Update MAC opened while the app is busy shows the held code once the app is free. */
    @Test
    fun updateMacPageOpenedWhileBusyShowsTheHeldCodeOnceFree() = StartHarness().use { h ->
        val activity = h.launchConnected()
        val code = PortalPairingService().createPairing(PortalPairingCreateRequest(actionType = "device_update", deviceId = activity.buildActivationDeviceId()))
            .payload!!.optString("pair_id")
        h.app.getSharedPreferences("evnenix_held_pair", 0).edit().putString("pair_id", code)
            .putString("qr_url", "https://portal-service.example/p/$code").putLong("expires_at", System.currentTimeMillis() + 3_600_000).commit()
        activity.setBusy(true)
        activity.navigationSection.selectNavDestination(NavDestination.SETTINGS)
        activity.navigationSection.selectSettingsPage(SettingsPage.UPDATE_MAC, false)
        h.run(1_000)
        activity.setBusy(false)
        // The held code's QR is drawn twice (restored in the background, painted at once): compared by its pixels.
        assertTrue(h.runUntil(5_000) { activity.heldPairId == code && (activity.binding.settingsUpdateMacQrImage.drawable as? BitmapDrawable)?.bitmap?.sameAs(activity.heldPairBitmap) == true })
    }

    /** J6: another TV asks for this TV's portals by its code; Allow answers the backend and this TV shows it moved out. */
    @Test
    fun allowedMoveIsAnsweredAndShowsMovedOut() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        val activity = h.launch()
        val code = heldCode(h)
        PhoneClient().submitMove(otherTvCode(), code)
        assertTrue(h.runUntil(10_000) { h.windows().size == 2 })
        answer(h, android.R.id.button1)
        assertTrue(h.runUntil(10_000) { approvals(h, code).isNotEmpty() })
        assertTrue(approvals(h, code).single().optBoolean("approve"))
        assertTrue(h.runUntil(10_000) { shows(h, activity.getString(R.string.settings_device_update_qr_moved_out, "TV", "").trim()) })
        assertTrue(h.runUntil(10_000) { LicenceMoveNotice.load(h.app) != null })
    }

    /**
     * J6: "Move to this device" offers the account's other TVs and a code; with the other TV's code
     * and its Allow, its portals land here and connect, and the other TV hears the outcome.
     */
    @Test
    fun movedInPortalsLandOnTheServerPage() = StartHarness().use { h ->
        h.licensed()
        val activity = h.launch()
        val code = heldCode(h)
        val other = otherTvCode(PairingPortalSlot(1, "Moved TV", h.portal.url, "", true, true, "00:1A:79:00:00:09", "xtream", "viewer", "secret"))
        listOf(activity.buildActivationDeviceId(), OTHER_TV).forEach { PhoneClient().confirmLink(ActivationService().linkStart(it, "firetv").payload!!.optString("code")) }
        val rowId = PortalPairingService().accountMoveCandidates(activity.buildActivationDeviceId()).payload!!.optJSONArray("candidates")!!.getJSONObject(0).optString("row_id")
        click(h, activity.getString(R.string.service_setup_move_button))
        assertTrue(h.runUntil(5_000) { shows(h, rowId) })
        h.windows().last().let { top -> views(top).filterIsInstance<ListView>().single().let { it.performItemClick(it.getChildAt(0), 0, 0) } }
        h.run(300)
        views(h.windows().last()).filterIsInstance<EditText>().single().setText(other)
        answer(h, android.R.id.button1)
        assertTrue(h.runUntil(5_000) { PortalPairingService().getPairing(other).payload?.optString("status") == "move_requested" })
        PortalPairingService().approveMove(other, OTHER_TV, true)
        assertTrue(h.runUntil(15_000) { acks(h, code).isNotEmpty() })
        // The moved-in portal connects in this session with the MAC it came with; the first portal opens Live TV.
        assertEquals("applied", acks(h, code).single().optString("result"))
        assertEquals("Moved TV", activity.portalStorage.loadActivePortal()?.name)
        assertTrue(activity.allChannels.isNotEmpty())
    }

    /** J6 rule: an account move asked in the licence reply; Keep declines it, the backend hears it and the asking TV reads the refusal. */
    @Test
    fun keptPortalsDeclineTheAccountMove() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        listOf(THIS_TV, OTHER_TV).forEach { PhoneClient().confirmLink(ActivationService().linkStart(it, "firetv").payload!!.optString("code")) }
        val other = otherTvCode()
        val rowId = PortalPairingService().accountMoveCandidates(OTHER_TV).payload!!.optJSONArray("candidates")!!.getJSONObject(0).optString("row_id")
        assertTrue(PortalPairingService().accountMoveStart(OTHER_TV, rowId, other).ok)
        h.launch()
        assertTrue(h.runUntil(10_000) { h.windows().size == 2 })
        answer(h, android.R.id.button2)
        assertTrue(h.runUntil(10_000) { h.backend.received.any { it.path.endsWith("/move-approve") } })
        assertFalse(h.backend.received.single { it.path.endsWith("/move-approve") }.body.optBoolean("approve"))
        assertEquals("declined", PortalPairingService().getPairing(other).payload?.optString("move_state"))
    }

    /** J9 rule: with the licence refused, a portal from the phone is refused, nothing is saved, the phone hears why. */
    @Test
    fun blockedLicenceRefusesThePhonesPortal() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        val activity = h.launch()
        val code = heldCode(h)
        PhoneClient().submitPortal(code, "Phone TV", h.portal.url, kind = "xtream", username = "viewer", password = "secret")
        assertTrue(h.runUntil(15_000) { acks(h, code).isNotEmpty() })
        assertEquals("error", acks(h, code).single().optString("result"))
        assertEquals(activity.buildActivationRestrictionStatusMessage(), acks(h, code).single().optString("message"))
        assertFalse(activity.portalStorage.hasConfiguredPortal())
    }

    /** J9 rule: a held code that ran out while the box was off is not reused; "New code" makes another. */
    @Test
    fun expiredCodeIsReplacedOnRequest() = StartHarness().use { h ->
        h.app.getSharedPreferences("evnenix_held_pair", 0).edit().putString("pair_id", "OLDCODE1")
            .putString("qr_url", "https://portal-service.example/p/OLDCODE1").putLong("expires_at", System.currentTimeMillis() - 1).commit()
        LegalAcceptance.accept(h.app)
        val activity = h.launch()
        h.run(3_000)
        assertTrue(h.backend.arrived("portal-service.example", "/api/v1/roku/pairings").isEmpty())
        assertTrue(h.backend.arrived("portal-service.example", "/api/v1/roku/pairings/OLDCODE1").isEmpty())
        click(h, activity.getString(R.string.portal_qr_new_code))
        val code = heldCode(h)
        assertNotEquals("OLDCODE1", code)
    }

    /** The code the TV shows on the Server page (its link and time left) once the backend made it. */
    private fun heldCode(h: StartHarness): String {
        val timeLeft = h.activity.getString(R.string.service_setup_code_time_left, "")
        assertTrue(h.runUntil(10_000) { h.activity.heldPairId.isNotBlank() && shows(h, "portal-service.example") && shows(h, timeLeft) })
        return h.activity.heldPairId
    }

    /** A second TV showing a pairing code of its own, as its pairing page makes it. */
    private fun otherTvCode(vararg portals: PairingPortalSlot): String = PortalPairingService().createPairing(
        PortalPairingCreateRequest(actionType = "device_update", deviceId = OTHER_TV, tvPortals = portals.toList())
    ).payload!!.optString("pair_id")

    /** Allow (button1) or Keep (button2) in the dialog on top. */
    private fun answer(h: StartHarness, button: Int) = h.windows().last().findViewById<View>(button).performClick()

    private fun acks(h: StartHarness, code: String) = h.backend.arrived("portal-service.example", "/api/v1/roku/pairings/$code/ack")

    private fun approvals(h: StartHarness, code: String) = h.backend.arrived("portal-service.example", "/api/v1/roku/pairings/$code/move-approve")

    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun shows(h: StartHarness, text: String) = h.windows().flatMap { views(it) }.any { it.isShown && (it as? TextView)?.text?.contains(text) == true }

    private companion object {
        const val THIS_TV = "firetv:a1b2c3d4e5f60718"
        const val OTHER_TV = "firetv:0ther7v"
    }

    private fun click(h: StartHarness, text: String) = h.windows().flatMap { views(it) }.first { it.isShown && (it as? TextView)?.text?.toString() == text }.performClick()
}
