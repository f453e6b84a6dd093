package com.evnenix.tv

import com.evnenix.tv.network.ActivationRequest

/** Baut die Aktivierungsanfrage mit den Standardwerten auf. */
internal class ActivationRequestProvider(private val base: Settings2ActivityBase) {
    suspend operator fun invoke(): ActivationRequest = with(base) {
        // No try/catch here, so any failure reaches the suspending caller.
        buildActivationRequest()
    }
}
