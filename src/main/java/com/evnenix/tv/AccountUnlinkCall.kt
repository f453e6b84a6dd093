package com.evnenix.tv

import com.evnenix.tv.network.ActivationResponse

/** Trennt das Konto über den Aktivierungsdienst; bei Fehlern null. */
internal class AccountUnlinkCall(private val base: Settings2ActivityBase) {
    suspend operator fun invoke(): ActivationResponse? = with(base) {
        // Differs from AccountUnlinkPreviewCall only by passing false here; errors become null.
        try { activationService.unlinkAccount(buildActivationDeviceId(), false) } catch (discarded: Throwable) { null }
    }
}
