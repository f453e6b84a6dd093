/*
 * Sends the device id, base URL, portal name, expiry timestamp and expiry label to the activation
 * service.
 */
package com.evnenix.tv.main

import com.evnenix.tv.model.PortalAccountInfo
import com.evnenix.tv.model.PortalConfig

// Сообщает серверу активации срок действия аккаунта портала.
// Ошибки отчёта молча игнорируются.
internal fun reportAccountExpiry(
    section: PortalConnectionSection,
    config: PortalConfig,
    portalName: String,
    info: PortalAccountInfo,
) {
    // This wrapper also covers building the device id and label, so failures there are dropped
    // too.
    runCatching {
        section.host.activationService.reportPortalStatus(
            section.host.buildActivationDeviceId(),
            config.baseUrl,
            portalName,
            info.expiresAtMs,
            info.expiryLabel(),
        )
    }
}
