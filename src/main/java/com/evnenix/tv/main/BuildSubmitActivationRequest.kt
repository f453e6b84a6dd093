/*
 * Builds an activation request from the host with the entered code and reassign flag.
 */
package com.evnenix.tv.main

import com.evnenix.tv.network.ActivationRequest

internal fun buildSubmitActivationRequest(section: ActivationSection, code: String, forceReassign: Boolean, ): ActivationRequest { return section.host.buildActivationRequest(code, forceReassign) }
