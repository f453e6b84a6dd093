package com.evnenix.tv

import com.evnenix.tv.network.ActivationResponse

/** Löscht die Gerätedaten über den Aktivierungsdienst; bei Fehlern null. */
internal class DeleteMyDataCall(private val base: Settings2ActivityBase) {
    suspend operator fun invoke(): ActivationResponse? = with(base) {
        // Any thrown error, network or otherwise, is reported as a null response.
        try { activationService.eraseDeviceData(buildActivationDeviceId()) } catch (discarded: Throwable) { null }
    }
}
