package com.evnenix.tv

import com.evnenix.tv.network.ActivationResponse

/** Vorschau der Kontotrennung über den Aktivierungsdienst; bei Fehlern null. */
internal class AccountUnlinkPreviewCall(private val base: Settings2ActivityBase) {
    suspend operator fun invoke(): ActivationResponse? = with(base) {
        // Differs from AccountUnlinkCall only by passing true here; errors become null.
        try { activationService.unlinkAccount(buildActivationDeviceId(), true) } catch (discarded: Throwable) { null }
    }
}
