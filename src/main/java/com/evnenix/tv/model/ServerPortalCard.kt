/*
 * Carries the display data for one entry in the portal list: its text fields, a badge and its
 * state, and flags for an add-portal entry, the default portal or an expired one.
 */
package com.evnenix.tv.model

data class ServerPortalCard(
    val id: String,
    val title: String,
    val meta: String = "",
    val badge: String = "",
    val badgeState: BadgeState = BadgeState.NEUTRAL,
    val isAddPortal: Boolean = false,
    val isDefault: Boolean = false,
    val name: String = "",
    val kind: String = "",
    val url: String = "",
    val mac: String = "",
    val expiry: String = "",
    val expired: Boolean = false,
    val statusLine: Boolean = false
) {
    /**
     * NEUTRAL is the default state when none is given.
     */
    enum class BadgeState {
        NEUTRAL,
        OK,
        ERROR
    }
}
