package com.evnenix.tv

import com.evnenix.tv.network.ActivationRequest

/**
 * Passes both arguments unchanged to buildActivationRequest.
 */
internal suspend fun Settings2ActivityBase.loadActivationRequest(
    sanitizedCode: String,
    confirmTransfer: Boolean,
): ActivationRequest = buildActivationRequest(sanitizedCode, confirmTransfer)
