/*
 * Exposes activation request building as a suspend extension on PlayerActivityBase.
 */
package com.evnenix.tv

import com.evnenix.tv.network.ActivationRequest

internal suspend fun PlayerActivityBase.licenseActivationRequest(): ActivationRequest = buildActivationRequest()
