/*
 * Runs the license check for one prebuilt activation request through the base's activation service
 * and returns the service's response.
 */
package com.evnenix.tv

import com.evnenix.tv.network.ActivationRequest
import com.evnenix.tv.network.ActivationResponse

/** Prüft die Lizenz über den Aktivierungsdienst. */
internal class ActivationResponseFetcher(private val base: Settings2ActivityBase, private val activationRequest: ActivationRequest) {
    suspend operator fun invoke(): ActivationResponse = with(base) {
        // Exceptions from checkLicense are not caught here, so they reach the caller rather than
        // turning into null.
        activationService.checkLicense(activationRequest)
    }
}
