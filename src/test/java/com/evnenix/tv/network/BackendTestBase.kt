package com.evnenix.tv.network

import android.provider.Settings
import com.evnenix.tv.EvnenixApplication
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStandIn
import stubs.backend.PhoneClient

/** Runs each test against a fresh backend stand-in, as the app with its process state (reply handlers need it). */
abstract class BackendTestBase {
    protected lateinit var backend: BackendStandIn
    protected val app: EvnenixApplication get() = RuntimeEnvironment.getApplication() as EvnenixApplication
    protected val phone = PhoneClient()
    protected val activation = ActivationService()
    protected val pairings = PortalPairingService()

    @Before
    fun startBackend() {
        // The id the app's requests carry when a body names no device (DeviceSecretStorage.attach).
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        backend = BackendStandIn.start()
    }

    @After
    fun stopBackend() = backend.stop()

    protected fun checkRequest() = ActivationRequest(deviceId = DEVICE, platform = "firetv", deviceModel = "AFTMM")

    /** Waits for something the app sends from a background thread. */
    protected fun awaitArrival(host: String, path: String) =
        (1..100).firstNotNullOfOrNull { backend.arrived(host, path).lastOrNull() ?: run { Thread.sleep(50); null } }
            ?: throw AssertionError("nothing arrived at $host$path")

    companion object {
        const val DEVICE = "firetv:a1b2c3"
    }
}
