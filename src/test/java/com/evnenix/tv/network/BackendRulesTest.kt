package com.evnenix.tv.network

import com.evnenix.tv.data.DeviceSecretStorage
import com.evnenix.tv.main.AccountMoveRequests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the backend jobs rest on: error statuses, malformed replies and the device secret. */
@RunWith(RobolectricTestRunner::class)
class BackendRulesTest : BackendTestBase() {

    @Test
    fun deviceSecretFromTheFirstReplyIsSentBackAndAWrongOneIsRefused() {
        val secret = activation.checkLicense(checkRequest()).payload!!.optString("device_secret")
        assertEquals(secret, DeviceSecretStorage.get(app))

        activation.linkStart(DEVICE, "firetv")
        pairings.createPairing(PortalPairingCreateRequest(actionType = "device_update", deviceId = DEVICE))

        assertEquals(secret, backend.arrived("activation.example", "/api/v1/devices/link/start").single().optString("device_secret"))
        assertEquals(secret, backend.arrived("portal-service.example", "/api/v1/roku/pairings").single().optString("device_secret"))
        DeviceSecretStorage.set(app, "stolen")
        val refused = activation.checkLicense(checkRequest())
        assertEquals(401, refused.statusCode)
        assertFalse(refused.ok)
        assertEquals("The device secret does not match this device.", refused.errorMessage)
    }

    @Test
    fun errorStatusRepliesCarryTheServerMessage() {
        val pairing = pairings.getPairing("NOPE1234")
        assertFalse(pairing.ok)
        assertEquals(404, pairing.statusCode)
        assertEquals("Pairing not found.", pairing.errorMessage)
        assertEquals("Please write a message.", FeedbackService.send("Ann", "", "site", " ").exceptionOrNull()?.message)
        // A GET that is answered with an error status is a failure too, whatever its body says.
        assertFalse(activation.linkStatus("nope", DEVICE).ok)
    }

    @Test
    fun malformedRepliesReadAsFailuresWithoutAPayload() {
        activation.checkLicense(checkRequest())
        backend.outages += "activation.example"
        backend.outages += "portal-service.example"

        val check = activation.checkLicense(checkRequest())
        assertFalse(check.ok)
        assertEquals(502, check.statusCode)
        assertNull(check.payload)
        assertNull(check.appUpdate)
        assertTrue(check.errorMessage, check.errorMessage.startsWith("<html>"))
        // The reply handlers saw no payload: nothing is left pending from it.
        assertNull(AccountMoveRequests.pending)
        assertNull(pairings.getPairing("ANY12345").payload)
        assertFalse(activation.linkStatus("abc", DEVICE).ok)
    }
}
