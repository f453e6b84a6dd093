package com.evnenix.tv

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.evnenix.tv.data.ActivationStorage
import com.evnenix.tv.data.LegalAcceptance
import com.evnenix.tv.data.PortalAccountStorage
import com.evnenix.tv.data.PortalStorage
import com.evnenix.tv.data.StbProfileStorage
import com.evnenix.tv.main.ActivationAuthorizationMode
import com.evnenix.tv.model.PortalConfig
import com.evnenix.tv.model.PortalKind
import com.evnenix.tv.model.ServerPortal
import com.evnenix.tv.network.M3uPortalClient
import com.evnenix.tv.network.StalkerPortalClient
import com.evnenix.tv.network.XtreamPortalClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

/**
 * Portals from the program's start: manage them on the Server page (J8), change the virtual MAC
 * (J10), connect and load the catalog (J11) and the per-portal STB identity (J25).
 * A MAC never survives storage (PortalStorage's MAC pattern is a hidden blank string), so every
 * connect here carries the MAC in memory: typed into the editor, or handed to the start's call.
 */
@RunWith(RobolectricTestRunner::class)
class PortalsJobsTest {

    /**
     * J8: next to a portal saved before, the add card's editor saves and connects a Stalker
     * portal (the new default); the older card is renamed and made the default, and the new one
     * is deleted, on the backend too.
     */
    @Test
    fun addEditMakeDefaultAndDeleteAPortal() = StartHarness().use { h ->
        h.licensed()
        val storage = PortalStorage(h.app)
        storage.addCustomPortal(ServerPortal(name = "Old", baseUrl = h.portal.url + "/old/", macAddress = ""))
        val a = h.launch()
        h.run(1_500)
        h.click("navServerButton")
        add(h, STALKER, "Mine", h.portal.url + "/stalker_portal/c/", mac = MAC)
        assertTrue(h.runUntil(15_000) { a.allChannels.isNotEmpty() })
        assertEquals("slot-2", storage.loadDefaultPortalId())
        openCard(h, "slot-1")
        field<EditText>(h, "serverPortalDialogNameEdit").setText("Living room")
        field<CompoundButton>(h, "serverPortalDialogDefaultCheck").isChecked = true
        h.click("serverPortalDialogSaveButton")
        h.run(500)
        assertEquals(listOf("Living room", "Mine"), storage.loadUserAddedCustomPortals().map { it.name })
        assertEquals("slot-1", storage.loadDefaultPortalId())
        openCard(h, "slot-2")
        h.click("serverPortalDialogDeleteButton")
        assertTrue(h.runUntil(5_000) { storage.loadUserAddedCustomPortals().size == 1 })
        assertEquals(h.portal.url + "/stalker_portal/c/", h.backend.arrived("activation.example", "/api/v1/devices/portals/delete").single().getString("portal_url"))
    }

    /** J8 rules: a URL with nothing after the scheme is refused in the editor; the fifth portal takes the add card away. */
    @Test
    fun blankUrlAndASixthPortalAreRefused() = StartHarness().use { h ->
        h.licensed()
        val storage = PortalStorage(h.app)
        repeat(PortalStorage.MAX_USER_CUSTOM_PORTALS - 1) { storage.addCustomPortal(ServerPortal(name = "P$it", baseUrl = h.portal.url + "/p$it/", macAddress = "")) }
        val a = h.launch()
        h.run(1_500)
        h.click("navServerButton")
        openCard(h, "__add_portal__")
        field<EditText>(h, "serverPortalDialogNameEdit").setText("Nowhere")
        h.click("serverPortalDialogSaveButton")
        h.run(300)
        assertEquals(a.getString(R.string.portal_url_required), field<EditText>(h, "serverPortalDialogUrlEdit").error)
        assertEquals(PortalStorage.MAX_USER_CUSTOM_PORTALS - 1, storage.loadUserAddedCustomPortals().size)
        h.click("serverPortalDialogCancelButton")
        add(h, STALKER, "Fifth", h.portal.url + "/stalker_portal/c/", mac = MAC)
        assertTrue(h.runUntil(15_000) { a.allChannels.isNotEmpty() })
        assertNull(cardView(h, "__add_portal__"))
        assertEquals(a.getString(R.string.server_portals_limit_warning), a.binding.serverPageSubtitleText.text.toString())
    }

    /**
     * J8 gate: while the licence is refused the add card opens no editor and the demo portal is
     * forced (its connect then stops at "Enter a MAC address.", which overwrites the refusal's status line).
     */
    @Test
    fun lockedBoxRefusesToAddAPortal() = StartHarness().use { h ->
        LegalAcceptance.accept(h.app)
        PortalStorage(h.app).addCustomPortal(ServerPortal(name = "Mine", baseUrl = h.portal.url + "/stalker_portal/c/", macAddress = MAC))
        val a = h.launch()
        assertTrue(h.runUntil(8_000) { a.activationAuthorizationMode == ActivationAuthorizationMode.BLOCKED })
        h.click("navServerButton")
        h.run(500)
        openCard(h, "__add_portal__")
        assertEquals(1, h.windows().size)
        assertEquals(PortalStorage.DEMO_PORTAL_ID, PortalStorage(h.app).loadActivePortalId())
        assertEquals(1, PortalStorage(h.app).loadUserAddedCustomPortals().size)
    }

    /** J8 rule: a config saved while the demo portal is active is added beside the user's portal, not written over it. */
    @Test
    fun configSavedWhileTheDemoIsActiveIsAddedAsANewPortal() {
        val storage = PortalStorage(RuntimeEnvironment.getApplication())
        storage.addCustomPortal(ServerPortal(name = "Mine", baseUrl = "http://mine.test/stalker_portal/c/", macAddress = MAC))
        storage.setActivePortal(PortalStorage.DEMO_PORTAL_ID)
        storage.save(PortalConfig("http://other.test/stalker_portal/c/", MAC))
        assertEquals(listOf("http://mine.test/stalker_portal/c/", "http://other.test/stalker_portal/c/"), storage.loadUserAddedCustomPortals().map { it.baseUrl })
    }

    /** J10: the Update MAC page refuses a malformed MAC, sends a good one to the backend and keeps it. */
    @Test
    fun updateMacPageSendsAndKeepsTheNewMac() = StartHarness().use { h ->
        val a = h.launch()
        h.run(1_500)
        h.click("navSettingsButton")
        h.click("settingsMenuUpdateMacButton")
        h.run(300)
        a.binding.settingsMacAddressEdit.setText("00:1A:79:12:34")
        h.click("settingsUpdateMacActionButton")
        assertEquals(a.getString(R.string.settings_update_mac_invalid), a.binding.statusText.text.toString())
        a.binding.settingsMacAddressEdit.setText("00:1a:79:12:34:56")
        h.click("settingsUpdateMacActionButton")
        assertTrue(h.runUntil(5_000) { ActivationStorage(h.app).load().backendVirtualMac == "00:1A:79:12:34:56" })
        assertEquals("00:1A:79:12:34:56", h.backend.arrived("activation.example", "/api/v1/devices/virtual-mac/update").single().getString("new_virtual_mac"))
        assertEquals(a.getString(R.string.settings_update_mac_saved), a.binding.statusText.text.toString())
        assertEquals("00:1A:79:12:34:56", a.resolvedCurrentVirtualMac())
    }

    /**
     * J11: Save & connect loads the live catalog of a Stalker, an Xtream and an M3U portal (the
     * last two take the MAC in force, here the Stalker one); the Xtream account's expiry is kept
     * and its card shows it as active, and each saved portal keeps its own address.
     */
    @Test
    fun editorConnectLoadsTheCatalogOfEachKind() = StartHarness().use { h ->
        h.licensed()
        val a = h.launch()
        h.run(1_500)
        val urls = listOf(h.portal.url + "/stalker_portal/c/", h.portal.url, h.portal.url + "/get.php?username=viewer&password=secret&type=m3u_plus")
        val clients = listOf(StalkerPortalClient::class, XtreamPortalClient::class, M3uPortalClient::class)
        urls.forEachIndexed { kind, url ->
            add(h, kind, "P$kind", url, mac = MAC, user = "viewer", pass = "secret")
            assertTrue(h.runUntil(15_000) { a.portalConnectionSection.connectSucceededSeq == kind + 1 })
            assertTrue(clients[kind].isInstance(a.currentClient))
            assertEquals(7, a.allChannels.size)
        }
        assertEquals(urls, PortalStorage(h.app).loadUserAddedCustomPortals().map { it.baseUrl })
        val xtream = PortalConfig(h.portal.url, "", PortalKind.XTREAM, "viewer", "secret")
        assertTrue(h.runUntil(5_000) { PortalAccountStorage.load(h.app, xtream) != null })
        a.serverInfoSection.refreshServerPortalCards(a.selectedServerPortalCardId)
        h.run(300)
        assertTrue(PortalAccountStorage.load(h.app, xtream)!!.hasExpiry())
        // The card states the account as active or not rather than the date (phoneBuild is always true).
        assertTrue(texts(cardView(h, "slot-2")!!).contains(a.getString(R.string.server_portal_kind_xtream) + " · " + a.getString(R.string.portal_status_active)))
    }

    /**
     * J11 rules: an unreachable portal gives the code's message; a wrong password at the start's
     * connect gives the login message on the home stage, whose Retry tries again.
     */
    @Test
    fun failedConnectsExplainThemselvesAndRetry() = StartHarness().use { h ->
        h.licensed()
        val a = h.launch()
        h.run(1_500)
        val closedPort = ServerSocket(0).use { it.localPort }
        add(h, STALKER, "Gone", "http://127.0.0.1:$closedPort/stalker_portal/c/", mac = MAC)
        val refused = a.getString(R.string.portal_connect_error_refused)
        assertTrue(h.runUntil(10_000) { a.portalConnectionSection.lastConnectFailure == refused })
        // The start's own connect (PortalStorage cannot keep the MAC, so it is handed here).
        a.portalConnectionSection.connectPortal(PortalConfig(h.portal.url, MAC, PortalKind.XTREAM, "viewer", "wrong"), false, false, true, true)
        assertTrue(h.runUntil(8_000) { a.binding.homeStageButtons.visibility == View.VISIBLE })
        assertEquals(a.getString(R.string.portal_connect_error_login, "Invalid username or password"), a.binding.homeStageBodyText.text.toString())
        val started = a.portalConnectionSection.connectStartedSeq
        val failed = a.portalConnectionSection.connectFailedSeq
        h.click("homeStageRetryButton")
        assertTrue(h.runUntil(5_000) { a.portalConnectionSection.connectFailedSeq == failed + 1 })
        assertEquals(started + 1, a.portalConnectionSection.connectStartedSeq)
    }

    /**
     * J11 rules: at the next start the kept catalog paints while the portal still refuses; its
     * 429 is waited out for the Retry-After it names, and the retry loads the fresh catalog.
     */
    @Test
    fun nextStartPaintsTheKeptCatalogAndWaitsOutARateLimit() = StartHarness().use { h ->
        val config = h.launchConnected(PortalKind.STALKER).currentPortalConfig!!
        h.run(1_000)
        val next = h.relaunchRateLimited(config, navigateOnSuccess = false)
        assertTrue(h.runUntil(5_000) { next.allChannels.size == 7 })
        assertTrue(h.runUntil(3_000) { next.binding.homeStageBodyText.text.toString() == next.getString(R.string.status_portal_rate_limited, 2) })
        assertEquals(0, next.portalConnectionSection.connectSucceededSeq)
        h.portal.requestsPerMinute = 0
        assertTrue(h.runUntil(8_000) { next.portalConnectionSection.connectSucceededSeq == 1 })
    }

    /** J25: the editor's advanced STB fields refuse a malformed serial, are saved with the portal and reach the portal's get_profile. */
    @Test
    fun advancedStbIdentityIsCheckedSavedAndSent() = StartHarness().use { h ->
        h.licensed()
        val a = h.launch()
        h.run(1_500)
        openCard(h, "__add_portal__")
        field<EditText>(h, "serverPortalDialogNameEdit").setText("Box")
        field<EditText>(h, "serverPortalDialogUrlEdit").setText(h.portal.url + "/stalker_portal/c/")
        field<EditText>(h, "serverPortalDialogMacEdit").setText(MAC)
        h.click("serverPortalDialogAdvancedToggle")
        field<Spinner>(h, "serverPortalDialogAdvancedModelSpinner").setSelection(StbProfileStorage.MODELS.indexOfFirst { it.id == "MAG254" })
        val serial = field<EditText>(h, "serverPortalDialogAdvancedSerialEdit")
        serial.setText("SHORT")
        h.click("serverPortalDialogSaveButton")
        h.run(300)
        assertEquals(a.getString(R.string.settings2_advanced_invalid_value), serial.error)
        assertTrue(PortalStorage(h.app).loadUserAddedCustomPortals().isEmpty())
        serial.setText("ABC1234567890")
        field<EditText>(h, "serverPortalDialogAdvancedDeviceIdEdit").setText("a".repeat(64))
        field<EditText>(h, "serverPortalDialogAdvancedDeviceId2Edit").setText("B".repeat(64))
        field<EditText>(h, "serverPortalDialogAdvancedSignatureEdit").setText("C".repeat(64))
        h.click("serverPortalDialogSaveButton")
        assertTrue(h.runUntil(15_000) { a.allChannels.isNotEmpty() })
        val sent = mapOf("stb_type" to "MAG254", "sn" to "ABC1234567890", "device_id" to "A".repeat(64), "device_id2" to "B".repeat(64), "signature" to "C".repeat(64))
        assertEquals(sent, h.portal.lastProfile.filterKeys { it in sent })
        // Device id and device id 2 are stored under a hidden (blank) key, so only these come back.
        val saved = PortalStorage(h.app).loadUserAddedCustomPortals().single()
        assertEquals(listOf("MAG254", "ABC1234567890", "C".repeat(64)), listOf(saved.stbModel, saved.stbSerial, saved.stbSignature))
    }

    private fun <T : View> field(h: StartHarness, name: String): T {
        val id = h.app.resources.getIdentifier(name, "id", h.app.packageName)
        return h.windows().asReversed().firstNotNullOf { it.findViewById<T>(id) }
    }

    private fun cardView(h: StartHarness, id: String): View? =
        h.activity.binding.serverPortalRecycler.findViewHolderForItemId(id.hashCode().toLong())?.itemView

    /** OK on the card [id] of the Server page's grid. */
    private fun openCard(h: StartHarness, id: String) {
        check(h.runUntil(5_000) { cardView(h, id) != null && !h.activity.appBusy }) { "no card $id" }
        cardView(h, id)!!.performClick()
        h.run(300)
    }

    /** The add card's editor, filled for the kind at [kind] in its picker, then Save & connect. */
    private fun add(h: StartHarness, kind: Int, name: String, url: String, mac: String = "", user: String = "", pass: String = "") {
        openCard(h, "__add_portal__")
        field<Spinner>(h, "serverPortalDialogKindSpinner").setSelection(kind)
        h.run(100)
        field<EditText>(h, "serverPortalDialogNameEdit").setText(name)
        field<EditText>(h, "serverPortalDialogUrlEdit").setText(url)
        field<EditText>(h, "serverPortalDialogMacEdit").setText(mac)
        field<EditText>(h, "serverPortalDialogUserEdit").setText(user)
        field<EditText>(h, "serverPortalDialogPassEdit").setText(pass)
        h.click("serverPortalDialogSaveButton")
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private companion object {
        const val MAC = "00:1A:79:00:00:01"
        const val STALKER = 0
    }
}
