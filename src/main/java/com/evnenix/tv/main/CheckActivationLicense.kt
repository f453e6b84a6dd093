/*
 * Sends a license check request through the host's activation service and returns its response.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.ActivationRequest
import com.evnenix.tv.network.ActivationResponse

internal suspend fun checkActivationLicense(section: ActivationSection, request: ActivationRequest): ActivationResponse { return section.host.activationService.checkLicense(request) }
