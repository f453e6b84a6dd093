/*
 * Builds the ensure-time activation request from the host with no arguments.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.ActivationRequest

internal fun buildEnsureActivationRequest(section: ActivationSection, ): ActivationRequest { return section.host.buildActivationRequest() }
