package com.evnenix.tv.main

/**
 * What applying a phone's change did on this TV: whether the portal and the virtual MAC were
 * changed, and the line to show for it.
 */
internal data class DeviceUpdateApplyResult(
    val portalApplied: Boolean,
    val macApplied: Boolean,
    val statusMessage: String,
    val isError: Boolean,
)
