package com.evnenix.tv.network

import com.evnenix.tv.CrashReporter
import com.evnenix.tv.ErrorReporter
import com.evnenix.tv.SupportDiagnostics
import com.evnenix.tv.main.AccountMoveRequests
import com.evnenix.tv.main.Announcements
import com.evnenix.tv.main.ParentalPinStore
import com.evnenix.tv.main.ParentalSync
import com.evnenix.tv.main.PortalQrParsing
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test per backend job, through the app's clients against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest : BackendTestBase() {

    @Test
    fun licenceCheckIsRefusedAndItsSideChannelsReachTheirHandlers() {
        backend.announce("Maintenance", "The service pauses tonight.", link = "https://app.example/status")
        backend.publishUpdate("0.4.400", 400, byteArrayOf(1, 2, 3))
        // This TV shows a code; a phone at another TV's code asks to move this TV's portals there.
        val own = pairings.createPairing(PortalPairingCreateRequest(actionType = "device_update", deviceId = DEVICE)).payload!!.optString("pair_id")
        val other = pairings.createPairing(PortalPairingCreateRequest(actionType = "device_update", deviceId = "firetv:other")).payload!!.optString("pair_id")
        phone.submitMove(other, own)

        val reply = activation.checkLicense(checkRequest())

        assertTrue(reply.ok)
        assertEquals("inactive", reply.payload!!.optString("status"))
        assertFalse(reply.payload!!.optBoolean("is_valid"))
        assertTrue(reply.errorMessage, reply.errorMessage.contains("no active licence"))
        assertEquals(own, AccountMoveRequests.pending?.pairId)
        assertEquals("The service pauses tonight.", Announcements.pending?.message)
        assertEquals(400, reply.appUpdate?.latestBuild)
        assertTrue(reply.appUpdate!!.updateAvailable)
        assertTrue(reply.appUpdate!!.downloadUrl.startsWith("https://app.example/"))
    }

    @Test
    fun activationWithACodeIsRefused() {
        val reply = activation.activateLicense(ActivationRequest(DEVICE, "firetv", licenseCode = "ABCD-EFGH-IJKL-MNOP"))

        assertFalse(reply.ok)
        assertEquals("inactive", reply.payload?.optString("status"))
        assertTrue(reply.errorMessage, reply.errorMessage.endsWith("MNOP is not valid."))
    }

    @Test
    fun linkStartThenStatusFollowsThePhoneThenUnlinks() {
        val start = activation.linkStart(DEVICE, "firetv").payload!!
        val code = start.optString("code")
        assertFalse(start.optBoolean("linked"))
        assertEquals("pending", activation.linkStatus(code, DEVICE).payload?.optString("status"))

        phone.confirmLink(code)

        val status = activation.linkStatus(code, DEVICE).payload!!
        assertEquals("linked", status.optString("status"))
        assertEquals("viewer@example.com", status.optString("email"))
        assertEquals("viewer@example.com", activation.unlinkAccount(DEVICE, preview = true).payload?.optString("email"))
        assertTrue(activation.unlinkAccount(DEVICE, preview = false).ok)
        assertFalse(activation.linkStart(DEVICE, "firetv").payload!!.optBoolean("linked"))
        // A code from the account page links the TV when typed in.
        assertEquals("viewer@example.com", activation.linkClaim(DEVICE, phone.accountCode(), "firetv").payload?.optString("email"))
    }

    @Test
    fun pairingCreatedByTheDeviceAndFilledByThePhoneIsReadBackByThePoll() {
        val slot = PairingPortalSlot(1, "Home", "http://portal.example/c/", "p1", isActive = true, kind = "stalker")
        val created = pairings.createPairing(
            PortalPairingCreateRequest(sessionType = "device_update", actionType = "device_update", deviceId = DEVICE, tvPortals = listOf(slot)),
        )
        val pairId = created.payload!!.optString("pair_id")
        assertTrue(created.payload!!.optString("qr_url").endsWith(pairId))
        assertEquals("Home", phone.pairing(pairId).getJSONArray("tv_portals").getJSONObject(0).optString("name"))

        phone.submitPortal(pairId, "Sports", "http://sports.example/c/", username = "ann")
        val poll = pairings.getPairing(pairId).payload!!

        assertEquals("completed", poll.optString("status"))
        val completed = PortalQrParsing.parseCompletedDeviceUpdateQrPayload(poll.optJSONObject("payload"))!!
        assertEquals("portal_add", completed.actionType)
        assertEquals("Sports", completed.portalName)
        assertEquals("http://sports.example/c/", completed.portalUrl)
        assertTrue(pairings.acknowledgePairing(pairId, "applied", "Portal added").ok)
        assertEquals("applied", phone.pairing(pairId).getJSONObject("ack").optString("result"))
    }

    @Test
    fun parentalPinSyncsUpAndARemoteResetComesBackWithTheLicenceReply() {
        phone.confirmLink(activation.linkStart(DEVICE, "firetv").payload!!.optString("code"))
        ParentalPinStore.enable(app, ParentalPinStore.makeRecord("1234"), biometric = false)
        assertTrue(ParentalSync.syncNow(app))
        assertTrue(backend.arrived("service.example", "/api/v1/parental/sync").last().optString("pin_record").startsWith("pbkdf2$"))
        // Forgot PIN: the code mailed to the account resets it on the server.
        val resetId = ParentalSync.resetStart(app).body.optString("id")
        assertTrue(ParentalSync.resetEmail(app, resetId).ok)
        assertTrue(ParentalSync.resetVerify(app, resetId, backend.mails.last().optString("code")).ok)

        activation.checkLicense(checkRequest())

        assertFalse(ParentalPinStore.isEnabled(app))
        assertTrue(ParentalPinStore.multiDevice)
    }

    @Test
    fun supportFeedbackAndDiagnosticsArrive() {
        assertTrue(FeedbackService.send("Ann", "ann@example.com", "site", "The guide is empty").isSuccess)
        assertEquals("The guide is empty", backend.arrived("app.example", "/api/web/feedback").single().optString("message"))

        val code = arrayOfNulls<String>(1)
        val done = CountDownLatch(1)
        SupportDiagnostics.send(app, "requested") { reference, _ -> code[0] = reference; done.countDown() }

        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertTrue(code[0], code[0]!!.matches(Regex("D[0-9A-F]{6}")))
        assertEquals(DEVICE, backend.arrived("support.example", "/api/v1/diagnostics").single().optString("device_id"))
    }

    @Test
    fun errorReportsAndAPendingCrashArrive() {
        ErrorReporter.reportTamper("Signature differs", "cert abc")
        assertEquals("tamper", awaitArrival("reports.example", "/api/v1/app-errors").optString("kind"))

        val pending = File(app.filesDir, "crash-pending.txt").apply { writeText("java.lang.IllegalStateException: boom") }
        CrashReporter.install(app)

        val crash = awaitArrival("feedback.example", "/api/web/feedback")
        assertEquals("crash", crash.optString("category"))
        assertEquals("java.lang.IllegalStateException: boom", crash.optString("message"))
        // Delivered, so the next launch does not send it again.
        assertTrue((1..100).any { !pending.exists() || run { Thread.sleep(50); false } })
    }
}
