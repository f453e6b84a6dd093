package com.evnenix.tv

import com.evnenix.tv.network.ActivationResponse
import com.evnenix.tv.network.VirtualMacUpdateRequest

/**
 * Sends the previous and requested MACs with this device's vendor. Errors are not caught here.
 */
internal suspend fun Settings2ActivityBase.updateVirtualMac(
    deviceId: String,
    previousVirtualMac: String,
    requestedVirtualMac: String,
): ActivationResponse = activationService.updateVirtualMac(
    VirtualMacUpdateRequest(
        deviceId,
        buildActivationDeviceVendor(),
        previousVirtualMac,
        requestedVirtualMac,
    )
)
