package com.evnenix.tv

import com.evnenix.tv.network.ActivationRequest
import com.evnenix.tv.network.ActivationResponse

// MARK: - License

internal suspend fun PlayerActivityBase.checkActivationLicense(request: ActivationRequest): ActivationResponse = activationService.checkLicense(request)
