package com.evnenix.tv

import com.evnenix.tv.network.ActivationRequest
import com.evnenix.tv.network.ActivationResponse

/**
 * Exceptions from activationService reach the caller; nothing here turns them into null.
 */
internal suspend fun Settings2ActivityBase.activateLicense(
    request: ActivationRequest,
): ActivationResponse = activationService.activateLicense(request)
